/*
 * Runs a flower-growing game on a MIDP canvas. update advances one frame of logic and paint draws
 * the current screen, and both switch on the state field. update first walks a loading sequence
 * one step per frame: text, digits, images, then saved progress. After that the plant grows from
 * timestamps kept in the record store, where the day start, the last watering and up to eight
 * hourly visits set a growth rate. Time that passed between sessions is replayed on a catch-up
 * screen before live growth resumes; after saving, the score is sent to a web service and a cached
 * top-ten table is shown. Screen changes are queued by showScreen and applied at the next update,
 * and soft-key presses arrive through markPressed into keysPressed, which clearKeys wipes after
 * each frame.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * All game state lives here; most key, text and layout fields are static, so any instances share
 * them.
 */
public final class FlowerGame {
  /**
   * Base address for score submission and retrieval; handleScores appends the scores path to it.
   */
  private String siteUrl = "http://bloomsite.example";

  /**
   * Growth in 10-bit units at which the flower reaches full size: 46 << 10 is 46 units. Leaf
   * thresholds are spread over it in eighths, and the head percentage divides scoreDisplay by it.
   */
  private static int leafRange = 46 << 10;

  /**
   * Scales milliseconds of weighted growth to 20-bit plant units, so a full day at rate 1 yields
   * about twelve. Worked: ((12 << 20) + 1024) << 20 is 13,195,213,275,136, and dividing by
   * 86,400,000 gives 152,722; then 86,400,000 * 152,722 >> 20 is 12,583,905, just over 12 << 20.
   */
  private static final long dayFactor = ((long)(12 << 20) + (1 << 10) << 20) / (24 * 60 * 60 * 1000);

  /**
   * One flag per MenuItem id, set by markPressed and wiped by clearKeys at the end of each update,
   * so a press is seen for one frame only.
   */
  private static boolean[] keysPressed = new boolean[26];

  /**
   * Indexed by item id; slot 0 stays null, so a commandMap entry of 0 means no soft key on that
   * side.
   */
  private static MenuItem[] menuItems = new MenuItem[26];

  /**
   * Each row is a screen code, and columns 0 and 1 hold the menuItems indices offered as soft keys
   * for that screen. Rows that are never assigned stay 0, which maps to the null item, so screens
   * 1, 3, 7 and 10 show no keys. A code of 11 or more would index past the array.
   */
  private static int[][] commandMap = new int[11][2];

  static {
    commandMap[0][0] = 0; //Nothing, Nothing
    commandMap[0][1] = 0;

    commandMap[2][0] = 0; //Nothing, Save
    commandMap[2][1] = 1;

    commandMap[4][0] = 1; //Save, Nothing
    commandMap[4][1] = 0;

    commandMap[5][0] = 9; //Back, Nothing
    commandMap[5][1] = 0;

    commandMap[6][0] = 0; //Nothing, Save
    commandMap[6][1] = 1;

    commandMap[8][0] = 0; //Nothing, No
    commandMap[8][1] = 4;

    commandMap[9][0] = 0; //Nothing, No
    commandMap[9][1] = 4;

  }

  /**
   * Filled from the canvas in the constructor; centerX and centerY are the halves, used to centre
   * panels, the stem and the sun path.
   */
  private static int screenWidth = -1;
  private static int screenHeight = -1;
  private static int centerX = -1;
  private static int centerY = -1;
  /**
   * The state that was active before the last switch; a queued switch to screen -1 returns to it.
   */
  private int savedState = 0;

  /**
   * Start and end offsets into textData for each text entry, filled while loading; textChars
   * copies one entry out by index.
   */
  private static int[]  textStarts;
  private static int[]  textEnds; //string indices
  /**
   * Instruction pages, one string per page, with words separated by '$'.
   */
  private static String[] phrases;
  private static String textData = null;
  /**
   * Width of text entry 3, measured at the last loading step; used as padding inside panels and
   * between fields.
   */
  private static int labelPad;

  /**
   * Two-character forms of 0..100 for the loading percentage: 7 becomes 07, 42 stays 42, and 100
   * keeps only its first two characters, 10.
   */
  private static char[][] digitPairs = new char[100 + 1][2];

  /**
   * Milliseconds per frame, set by setTickLength; live growth adds this much simulated time per
   * frame.
   */
  private static long tickRate = 0;
  private int state;
  private int screen = -1;
  /**
   * Set by showScreen; update applies the new screen on its next run, so a change never takes
   * effect halfway through a frame's logic.
   */
  private boolean switchPending;
  private GameView canvas;

  /**
   * Frame counter passed to update; it drives the glow pulse.
   */
  private long frameNumber;
  private static Command softLeft = null;
  private static Command softRight = null;
  private static int frameRate = 0;
  private static int halfCycle = 8;
  private static int cycle = 16;
  private static int stepScale = 32;
  /**
   * Turns true at the last loading step; the next loading frame then reads the launch count and
   * leaves the loading screen.
   */
  protected static boolean gameLoaded = false;
  /**
   * Loading progress in percent, shown through digitPairs; paint caps it at 99.
   */
  private int loadStep = 0;
  /**
   * Launch count read at startup before it is incremented; 0 marks the first run, which goes
   * through the instructions and seeds two visit slots.
   */
  private int tapValue = 0;
  private static Random random;
  private Font font;
  private int fontHeight;
  private int halfFontHeight;

  private int sunX = 0;
  private int sunY = 0;
  /**
   * Millisecond times saved in the allst store. Slot 0 is the last save, 1 the save before this
   * session, 2 the start of the current day, 3 the last watering, 4 to 11 the eight visit slots
   * and 12 a session slot; -1 means unset.
   */
  private long[] timestamps = null;

  /**
   * Index names into timestamps; slotFirst through slotEnd bound the eight visit slots that
   * growthRateAt, recordSlot and the visitor drawing scan.
   */
  private int slotPrevious = 1;
  private int slotDay = 2;
  private int slotWatered = 3;
  private int slotFirst = 4;
  private int slotSecond = 5;
  private int slotThird = 6;
  private int slotFourth = 7;
  private int slotFifth = 8;
  private int slotSixth = 9;
  private int slotSeventh = 10;
  private int slotEnd = 11;
  private int slotSession = 12;

  /**
   * Row of flowerImages used for the head; kept in the flowert store.
   */
  private int flowerIndex;

  /**
   * Milliseconds of growth weighted by the growth rate, clamped at zero after each update; toScore
   * turns it into scoreDisplay.
   */
  private long totalScore = 0;
  /**
   * Plant size in 20-bit fixed point, where 1 << 20 is one unit; derived from totalScore each
   * frame and also stored on its own.
   */
  private long scoreDisplay = 0;
  /**
   * Toggled on the catch-up screen; when false, the soil label and the score panel are hidden.
   */
  private boolean infoOn = true;
  /**
   * Wall time captured at load and on each catch-up frame; live growth counts frames forward from
   * it.
   */
  private long nowMs = -1;
  /**
   * Time since the last save, computed at load; only a gap under an hour records a visit when
   * catch-up ends.
   */
  private long elapsedMs = -1;

  /**
   * Head images by stage, one row per flower kind; the row length sets how many stages the range
   * from 85% to 100% is split into.
   */
  private String[][] frameNames = new String[][] {
    {"/a_24.png", "/b_32.png", "/c_64.png",},
  };

  private String[] leafNames = {"/LeafMiddleA.png", "/LeafRightA.png", "/Leaf364.png" };
  /**
   * Side each leaf kind points to, -1 or 1; the leaf shadow is nudged toward that side.
   */
  private int[] leafDirs = { -1, 1, -1};

  private String[][] pinkNames = new String[][] {
    { "/PinkRO32.png", "/PinkRC32.png",  }
  };

  private Image sunImage = null;
  private Image[][] pinkImages = null;
  private Image[][] flowerImages = null;
  private Image[] leafImages = null;

  /**
   * Frames since live growth started or catch-up ended; multiplied by tickRate it gives the
   * simulated time offset.
   */
  private long liveFrames = 0;
  /**
   * Pixels the view is scrolled back toward the base, kept between 0 and -hudTop.
   */
  private int scrollOffset = 0;
  private int growthRate = 1; //1 for growth, -1 for collapse
  /**
   * Set once after 20 live frames, when the measured frame rate replaces the default tick.
   */
  private boolean rateMeasured = false;

  /**
   * Simulated clock in milliseconds; catch-up runs it from the previous save up to now.
   */
  private long simTime = 0;
  /**
   * Simulated milliseconds per catch-up step, at 60 steps per frame. Each night step adds 100 to
   * it and 50 to halfStepMs, which is the loss per step while the soil is dry.
   */
  private long stepMs = 1000;
  private long halfStepMs = stepMs / 2;
  private int sunAngle = 0;

  /**
   * Fraction of the 12-hour day in 10-bit fixed point, 0 to 1024. The value -(50 << 10) marks
   * night and makes sunAngle -9000 << 10, which every daytime check treats as below the horizon.
   */
  private long dayPhase = -(50 << 10);
  private long sunTime;
  /**
   * Milliseconds since each of the first seven visit slots; leafPhases holds the same ages as
   * 10-bit hours.
   */
  private long[] leafAges = null;
  private long[] leafPhases;
  /**
   * Degrees from the horizon over which sky and clouds change colour; horizonBand is the inner
   * part of that band.
   */
  private int horizonEdge = 4;
  private int horizonBand = 2;
  /**
   * Shared output of textChars; charCount is the length of the last entry copied, and both are
   * overwritten by the next call.
   */
  private static char[] charBuf = new char[256];
  private static int charCount = 0;

  /**
   * Converts a whole number to 10-bit fixed point: 3 becomes 3072.
   */
  protected static int toFixed(int x) {
    return x << 10;
  }

  protected static long toFixedLong(long x) {
    return x << 10;
  }

  /**
   * Converts to 20-bit fixed point, the scale of scoreDisplay: 1 becomes 1,048,576.
   */
  protected static long toScaled(long x) {
    return x << 20;
  }

  /**
   * Rounds 10-bit fixed point to the nearest whole, with halves rounding up: 1535 gives 1, 1536
   * gives 2, -512 gives 0 and -513 gives -1.
   */
  protected static int fromFixed(int x) {
    x += 512;
    return x >> 10;
  }

  /**
   * Same rounding as fromFixed, on longs, for products that do not fit in an int.
   */
  private static long fromFixedLong(long x) {
    return  (x + 512L) >> 10;
  }

  /**
   * Grey levels recomputed every update from the frame number; accentColor2 runs half a cycle
   * behind accentColor.
   */
  private static int accentColor;
  private static int accentColor2;
  private int glowA;
  private int glowB;

  protected static boolean paused = false;
  /**
   * The soft keys, state and screen captured by pause and put back by resume.
   */
  private Command savedLeft = null;
  private Command savedRight = null;
  private int prevState = 0;
  private int savedScreen = 0;
  protected static boolean pauseFlag = false;
  /**
   * True while the pause screen asks for confirmation; Yes then quits and Cancel returns to the
   * plain pause menu.
   */
  private boolean menuOpen = false;
  /**
   * Holds one word of an instruction page; a word longer than 32 characters makes getChars throw,
   * and that frame's paint is abandoned.
   */
  private static char[] wordBuf = new char[32];

  /**
   * A single saved clip rectangle; saveClip overwrites it, so a second save before restoreClip
   * loses the first one.
   */
  private int clipX;
  private int clipY;
  private int clipW;
  private int clipH;

  /**
   * Vertical offset of the scene: 0 while the plant fits, and negative once the stem height plus
   * 96 pixels of headroom exceeds the screen.
   */
  private int hudTop = 0;
  /**
   * Layout sizes in pixels for hills, soil and ground; baseOffset is the gap from the screen
   * bottom to the stem base.
   */
  private int barHeight = 40;
  private int soilHeight = 16;
  private int baseOffset = 16;
  private int soilWidth = 16;
  /**
   * Colours as 0xRRGGBB values; the night sky and the hills are ANDed with a grey mask to darken
   * them.
   */
  private int skyColor = 4491519;
  private int nightColor = 255;
  private int nearHillColor = 34816;
  private int midHillColor = 65280;
  private int farHillColor = 8978312;
  private int hillColor = skyColor;
  private int labelColor = 16746632;
  private int shadowSize = 8;
  private int borderWidth = 2;
  /**
   * Pixels per plant unit in 10-bit fixed point. The constructor sets it to 10240, so each unit of
   * scoreDisplay is 10 pixels of stem.
   */
  private static int heightScale = 3072;
  private int barColorA = 2263040;
  private int barColorB = 17408;
  private int iconColor = 4500036;
  /**
   * Stem width in 10-bit pixels before heightScale is applied: 341 * 10240 >> 20 is 3, which is
   * raised to the minimum of 4.
   */
  private int barWidth = 341;
  private int alertColorA = 16776960;
  private int alertColorB = 8947712;
  private int[] leafHeights = null;
  /**
   * Image index for each of the seven leaves.
   */
  private int[] leafKinds = {0, 1, 2, 0, 1, 2, 0, 1};
  private int warnColor = 16711680;
  /**
   * Scale between the head fraction and its radius, applied in drawBackground before heightScale.
   */
  private static final int fillScale = 512;

  /**
   * Held flags mirror the key state, while the Pressed and Changed flags below latch any press or
   * release since the last clearKeys.
   */
  private static boolean upHeld;
  private static boolean downHeld;
  private static boolean leftHeld;
  private static boolean rightHeld;
  private static boolean downPressed = false;
  private static boolean upPressed = false;
  private static boolean leftPressed = false;
  private static boolean rightPressed = false;
  /**
   * Unlike the arrow held flags, this one latches a press and is cleared every frame, so it reads
   * as a one-frame select press.
   */
  private static boolean selectHeld = false;
  private static boolean downChanged = false;
  private static boolean upChanged = false;
  private static boolean leftChanged = false;
  private static boolean rightChanged = false;
  private static boolean selectChanged = false;

  /**
   * One image holding digits 0 to 9 and then text entry 0, each in a cell of its own width;
   * digitOffsets gives the left edge of each cell.
   */
  private static Image digitStrip;
  private static int[] digitWidths;
  private static int[] digitOffsets;
  /**
   * Shared scratch for splitting a number into digits, least significant first.
   */
  private static int[] digitBuf = new int[10];

  /**
   * Number of instruction pages read at load time.
   */
  public static int phraseCount = 0;
  public static int phraseIndex = 0; //Current index.
  /**
   * Instruction scroll in thousandths of a pixel, bounded by plus or minus scrollLimit pixels;
   * scrollLimit is the laid-out page height from the last paint.
   */
  private static int scrollY = -1;
  private static int scrollLimit = 0;

  /**
   * Set when submitting or fetching scores throws; the scores screen then waits for select or DONE
   * and moves on to the link screen.
   */
  private static boolean siteFailed = false;
  /**
   * Set after the cached table has been read; cleared when leaving the scores screen, so the next
   * visit reads it again.
   */
  private static boolean scoresLoaded = false;
  /**
   * Top ten entries; values are 20-bit fixed point, and -1 when no cache could be read.
   */
  private static String[] scoreNames = new String[10];
  private static long[] scoreValues = new long[10];
  /**
   * First visible row in 10-bit fixed point, 0 to 9 << 10; scrollTempo is its speed in 20-bit rows
   * per frame.
   */
  private static int scoreOffset = 0;
  private static int scrollTempo = 0;
  /**
   * Flipped by left or right on the scores screen.
   */
  private static boolean spacebar = false;
  /**
   * Set on a scores frame so that the next frame submits; paint shows a waiting panel while it is
   * set.
   */
  private static boolean sendPending = false;
  /**
   * Reward text from the last submission; while it is set it covers the score list, and select
   * dismisses it.
   */
  private String tokenMessage = null;
  /**
   * Keeps the score from being queued for submission more than once per game object.
   */
  private boolean scoreSent = false;

  /**
   * Lines of a full-screen text overlay; while any are present, update only scrolls the overlay
   * and paint draws nothing else.
   */
  private static Vector messages = new Vector();
  private static int messageX = 0;
  private static int messageY = 0;

  /**
   * Milliseconds before the post-save countdown screen moves on to the link screen.
   */
  private int countdown = 3000;
  private int linkTimeout = 2000;

  /**
   * Converts weighted milliseconds to 20-bit plant units through dayFactor. For example, 3,600,000
   * ms at rate 1 gives 3,600,000 * 152,722 >> 20 = 524,329, roughly half a unit.
   */
  private static long toScore(long o) {
    return (o * dayFactor) >> 20;
  }

  /**
   * Counts leaves whose height threshold has been reached. The argument must be in the same 10-bit
   * units as leafHeights (callers pass scoreDisplay >> 10). Only the first 7 entries are checked.
   */
  private int countDueLeaves(long o) {
    int q = 0;

    for (int r = 0; r < 7; r++ ) {
      if (o >= leafHeights[r]) {
        q++;
      }
    }

    return q;
  }

  /**
   * Reads the screen size, builds the two-digit table and the menu items, starts on the loading
   * screen and picks the small system font, falling back to the default font if that throws.
   */
  protected FlowerGame(GameView canvasIn) {
    // Static and reseeded from the clock; randomBelow draws from it for the flower row and the
    // leaf thresholds.
    random = new Random(System.currentTimeMillis());
    screenWidth = canvasIn.getScreenWidth();
    screenHeight = canvasIn.getScreenHeight();
    centerX = screenWidth / 2;
    centerY = screenHeight / 2;

    StringBuffer buffer = new StringBuffer();

    for (int n = 0; n < 100 + 1; n++) {
      buffer.setLength(0);
      if (n < 10) {
        buffer.append(0);
        buffer.append(n);
      } else {
        buffer.append(n);
      }
      buffer.getChars(0, 2, digitPairs[n], 0);
    }

    // Each item sits at the slot equal to its last constructor argument, and markPressed indexes
    // keysPressed by the item's getId(), so the two have to agree. setSoftKeys places OK-type
    // items left and EXIT-type items right.
    menuItems[0] = null;
    menuItems[1] = new MenuItem("Save", Command.OK, 1, 1);
    menuItems[2] = new MenuItem("Abort", Command.OK, 1, 2);
    menuItems[11] = new MenuItem("Help", Command.OK, 1, 11);
    menuItems[3] = new MenuItem("Cancel", Command.OK, 1, 3);
    menuItems[7] = new MenuItem("Snd:ON", Command.OK, 1, 7);
    menuItems[8] = new MenuItem("Snd:OFF", Command.OK, 1, 8);
    menuItems[4] = new MenuItem("No", Command.EXIT, 2, 4);
    menuItems[14] = new MenuItem("DOWN", Command.OK, 1, 14);
    menuItems[9] = new MenuItem("Back", Command.OK, 1, 9);
    menuItems[6] = new MenuItem("Retry", Command.EXIT, 2, 6);
    menuItems[12] = new MenuItem("Pause", Command.EXIT, 2, 12);
    menuItems[5] = new MenuItem("Yes", Command.EXIT, 2, 5);
    menuItems[10] = new MenuItem("OK", Command.EXIT, 2, 10);
    menuItems[13] = new MenuItem("UP", Command.EXIT, 2, 13);
    menuItems[15] = new MenuItem("SCORES", Command.EXIT, 2, 15);
    menuItems[16] = new MenuItem("LOOK", Command.EXIT, 2, 16);
    menuItems[17] = new MenuItem("SHOOT", Command.EXIT, 2, 17);
    menuItems[18] = new MenuItem("Skip", Command.EXIT, 2, 18);
    menuItems[19] = new MenuItem("Info:ON", Command.EXIT, 2, 19);
    menuItems[20] = new MenuItem("Info:OFF", Command.EXIT, 2, 20);
    menuItems[25] = new MenuItem("Name", Command.OK, 1, 25);
    menuItems[24] = new MenuItem("DONE", Command.EXIT, 2, 24);
    menuItems[21] = new MenuItem("Retrieve", Command.EXIT, 2, 21);
    menuItems[22] = new MenuItem("Update", Command.EXIT, 2, 22);
    menuItems[23] = new MenuItem("Save", Command.EXIT, 2, 23);

    // softLeft and softRight are static, so they are reset here; otherwise setSoftKeys could see a
    // matching stale pair and skip installing the keys.
    softLeft = null;
    softRight = null;
    switchPending = false;

    screen = 0;
    state = 0;
    canvas = canvasIn;
    frameNumber = 0;

    // The key flags are static as well, so the new game starts with no latched presses.
    clearKeys();

    try {
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                          Font.SIZE_SMALL);
    } catch (Exception e) {
      font = Font.getDefaultFont();
    }

    this.fontHeight = font.getHeight();
    this.halfFontHeight =  this.fontHeight / 2;
    canvas.setFont(font);
    // Replaces the static default of 3072 with 10240, that is 10 pixels per unit, for every later
    // layout calculation.
    heightScale = 10240;
  }

  /**
   * Takes the measured rate in thousandths of a frame per second and clamps it to 10..60 frames
   * per second. For 60000: tickRate = 16 ms, frameRate = 60, halfCycle = 60, stepScale = 4,
   * cycle = 120 frames. frameRate starts at 0, so the scroll code that divides by it throws until
   * this has run once.
   */
  private void setTickLength(long o) {
    //Between ten and sixty frames per second
    long r = Math.min( 1000 * 60, Math.max( 1000 * 10, o));
    // r is in thousandths of frames per second, so 1,000,000 / r is milliseconds per frame: 60000
    // gives 16 and 10000 gives 100.
    tickRate = 1000000 / r;
    canvas.setTickRate(tickRate);
    frameRate = (int)(r / 1000);
    // Shifting left then halving leaves halfCycle equal to frameRate. With r clamped to at least
    // 10000 it is never below 10, so the division by it on the next line cannot hit zero.
    halfCycle =  (frameRate << 1) / 2;
    stepScale = 255 / halfCycle;
    cycle = halfCycle << 1;
  }

  /**
   * Queues displayCode for the next update and sets its soft keys at once from commandMap;
   * displayCode must be below 11.
   */
  private void showScreen(int displayCode) {
    screen = displayCode;
    switchPending = true;
    setSoftKeys(menuItems[commandMap[displayCode][0]],
                menuItems[commandMap [displayCode][1]]);
  }

  /**
   * Reads the launch count from the ttp store; a missing or unreadable record counts as 0, and 0
   * is written back.
   */
  private int readTapCount() {
    try {
      tapValue = readIntRecord("ttp");
    } catch(Exception e) {
      tapValue = 0;
      saveInt(tapValue, "ttp");
    }

    return tapValue;
  }

  /**
   * Writes one int as record 1 of the named store, adding it when the store is empty and
   * overwriting it otherwise. On any failure the whole store is deleted, so the next read throws
   * and the reader falls back to its default.
   */
  private static void saveInt(int value, String recordName) {
    try {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      DataOutputStream o = new DataOutputStream(stream);
      o.writeInt(value);
      o.flush();
      byte[] dataToStore = stream.toByteArray();
      RecordStore store = RecordStore.openRecordStore(recordName, true);
      try {
        // A store opened with create set to true may be empty, and the first record added gets id
        // 1, which every reader here fetches.
        if (store.getNumRecords() == 0) {
          store.addRecord(dataToStore, 0, dataToStore.length);
        }
        else {
          store.setRecord(1, dataToStore, 0, dataToStore.length);
        }
      } catch (Exception e) {
        store.closeRecordStore();
        throw e;
      }

      try {o.close();} catch (Exception e) {}
      try {store.closeRecordStore(); } catch (Exception e) {}
    } catch (Exception e) {
      try {
        RecordStore.deleteRecordStore(recordName);
      } catch (Exception ee) {}
    }

    Runtime.getRuntime().gc();
  }

  /**
   * Reads the int in record 1 of the named store. Opening with create set to true turns a missing
   * store into an empty one, so getRecord throws, and the exception reaches the caller after the
   * store is closed.
   */
  private static int readIntRecord(String recordName) throws Exception {
    RecordStore store = null;

    try {
      store = RecordStore.openRecordStore(recordName, true);
      byte[] test;

      try {
        test = store.getRecord(1);
      } catch (Exception e) {
        store.closeRecordStore();
        throw e;
      }

      ByteArrayInputStream bytes
          = new ByteArrayInputStream(test);
      DataInputStream stream = new DataInputStream(bytes);
      int number = stream.readInt();

      try {
        stream.close();
        store.closeRecordStore();
      } catch (Exception e) {}

      store = null;
      Runtime.getRuntime().gc();
      return number;
    } catch (Exception e) {
      if (store != null) {
        try {
          store.closeRecordStore();
        } catch(Exception ee) {}
      }
      throw e;
    }
  }

  /**
   * Picks a value below number by taking a remainder; number must not be zero.
   */
  private static int randomBelow(int number) {
    return Math.abs(random.nextInt()) % number;
  }

  private void quit() {
    canvas.quit();
  }

  /**
   * Installs a pair of soft commands and does nothing when the same two are already shown in
   * either order. An OK-type left or an EXIT-type right keeps the order given; otherwise the two
   * are swapped. For example, Info:ON (EXIT) with Save (OK) ends up as Save on the left and
   * Info:ON on the right.
   */
  private void setSoftKeys(Command left, Command right) {
    if ((softLeft != left || softRight != right)
        && (softLeft != right || softRight != left)) {
      canvas.removeCommand(softRight);
      canvas.removeCommand(softLeft);

      if ((left != null && left.getCommandType() == Command.OK) ||
          (right != null && right.getCommandType() == Command.EXIT)) {
        softLeft = left;
        softRight = right;
      } else {
        softLeft = right;
        softRight = left;
      }

      if (softLeft != null) {
        canvas.addSoftCommand(softLeft);
      }

      if (softRight != null) {
        canvas.addSoftCommand(softRight);
      }
    }
  }

  /**
   * Restores the saved timestamps, leaf thresholds, scores and flower row. If any read throws,
   * everything is reset to a fresh game: random leaf thresholds, a zero score, and a day start and
   * last watering set far enough back that the plant begins at night and dry.
   */
  private void loadProgress() {
    boolean load = false;

    nowMs = System.currentTimeMillis();
    timestamps = new long[13];
    leafHeights = new int[7];
    try {
      RecordStore store = null;

      try {
        store = RecordStore.openRecordStore("allst", true);
        byte[] record;

        try {
          record = store.getRecord(1);
        } catch (Exception e) {
          store.closeRecordStore();
          throw e;
        }

        ByteArrayInputStream bytes = new ByteArrayInputStream(record);
        DataInputStream stream = new DataInputStream(bytes);
        // The count comes from the store; more than 13 entries would overrun timestamps and send
        // the load down the fresh-game path.
        int count = stream.readInt();

        for (int n = 0; n < count; n++) {
          timestamps[n] = stream.readLong();
        }

        try {
          stream.close();
          store.closeRecordStore();
        } catch (Exception e) {}

        store = null;
        Runtime.getRuntime().gc();
      } catch (Exception e) {
        if (store != null) {
          try {
            store.closeRecordStore();
          } catch (Exception ee) {}
        }
        throw e;
      }

      loadIntArray(leafHeights, "leafh");
      totalScore = readLongRecord("grms");
      scoreDisplay = readLongRecord("grcmkk");
      flowerIndex = readIntRecord("flowert");
      // elapsedMs measures the gap since the last save. The old save time moves to slotPrevious,
      // where the catch-up screen starts simulating, and slot 0 becomes now.
      elapsedMs = nowMs - timestamps[0];
      timestamps[slotPrevious] = timestamps[0];
      timestamps[0] = nowMs;
    } catch(Exception e) {
      load = true;
    }

    if (load) { //Nothing stored yet
      totalScore = 0;
      scoreDisplay = 0;
      flowerIndex = randomBelow(5);

      // Leaf r gets r * 5888 plus 2048 to 6143 in 10-bit units, so leaf 0 appears between 2 and 6
      // units and leaf 6 between 36.5 and 40.5.
      for (int r = 0 ; r < 7; r++) {
        leafHeights[r] = r * (leafRange / 8);
        leafHeights[r] += randomBelow(4096) +  2048;
      }

      // Every slot starts at -1 before the fixed offsets below overwrite all of them except the
      // session slot.
      for (int p = 0; p < timestamps.length; p++) {
        timestamps[p] = -1;
      }

      saveInt(flowerIndex, "flowert");
      saveIntArray(leafHeights, "leafh", -1);

      elapsedMs = 0;
      timestamps[slotSession] = 0;
      // With slotPrevious at now, a later catch-up from this save has nothing old to replay.
      timestamps[slotPrevious] = nowMs;
      timestamps[0] = nowMs;
      // 43,210,000 ms back is 12 hours and 10 seconds, just past the 12-hour day, so growth starts
      // at rate 0. 20,800,000 ms since watering is beyond 3 hours, and visit slots 13,600,000 ms
      // back are over an hour old, so recordSlot can reuse each of them.
      timestamps[slotDay] = nowMs - 43210000L;
      timestamps[slotWatered] = nowMs - 20800000L;
      timestamps[slotFirst] = nowMs - 13600000L;
      timestamps[slotSecond] = nowMs - 13600000L;
      timestamps[slotThird] = nowMs - 13600000L;
      timestamps[slotFourth] = nowMs - 13600000L;
      timestamps[slotFifth] = nowMs - 13600000L;
      timestamps[slotSixth] = nowMs - 13600000L;
      timestamps[slotSeventh] = nowMs - 13600000L;
      timestamps[slotEnd] = nowMs - 13600000L;

      // Saving at once means the next launch finds a complete allst record together with the score
      // stores.
      saveTimestamps(nowMs);
    }

    flowerIndex = 0;
  }

  /**
   * Loads one image group per call, in a fixed order, so the loading screen can show progress
   * between frames. A missing resource quits the game.
   */
  private void loadImages() {
    if (flowerImages == null) {
      flowerImages = new Image[frameNames.length][frameNames[0].length];

      for (int f = 0; f < frameNames.length; f++) {
        for (int g = 0; g < frameNames[f].length; g++) {
          try {
            flowerImages[f][g] = Image.createImage(frameNames[f][g]);
          } catch (Exception e) {
            flowerImages[f][g] = null;
            quit();
          }
        }
      }
    } else if (leafImages == null) {
      leafImages = new Image[leafNames.length];

      for (int g = 0; g < leafImages.length; g++) {
        try {
          leafImages[g] = Image.createImage(leafNames[g]);
        } catch (Exception e) {
          leafImages[g] = null;
          quit();
        }
      }
    } else if (pinkImages == null) {
      pinkImages = new Image[pinkNames.length][2];

      for (int f = 0; f < pinkNames.length; f++) {
        for (int g = 0; g < 2; g++) {
          try {
            pinkImages[f][g] = Image.createImage(pinkNames[f][g]);
          } catch (Exception e) {
            pinkImages[f][g] = null;
            quit();
          }
        }
      }
    } else if (sunImage == null) {
      try {
        sunImage = Image.createImage("/sun64.png");
      } catch (Exception e) {
        sunImage = null;
        quit();
      }
    }
  }

  /**
   * Stamps slot 0 with the given time and writes the count and all 13 longs to allst. It then
   * saves scoreDisplay and totalScore to their own stores; loadProgress reads the same store names
   * back.
   */
  private void saveTimestamps(long nowMs) {
    timestamps[0] = nowMs ;

    try {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      DataOutputStream o = new DataOutputStream(stream);
      int length = timestamps.length;
      o.writeInt(length);

      for (int n = 0; n < length; n++) {
        o.writeLong(timestamps[n]);
      }

      o.flush();
      byte[] dataToStore = stream.toByteArray();
      RecordStore store = RecordStore.openRecordStore("allst", true);
      try {
        if (store.getNumRecords() == 0) {
          store.addRecord(dataToStore, 0, dataToStore.length);
        } else {
          store.setRecord(1, dataToStore, 0, dataToStore.length);
        }
      } catch (Exception e) {
        store.closeRecordStore();
        throw e;
      }

      try {o.close();} catch (Exception e) {}
      try {store.closeRecordStore(); } catch (Exception e) {}
    } catch (Exception e) {
      try {
        RecordStore.deleteRecordStore("allst");
      } catch (Exception ee) {}
    }

    Runtime.getRuntime().gc();
    saveLong(scoreDisplay, "grcmkk");
    saveLong(totalScore, "grms");
  }

  /**
   * Returns the growth rate at simulated time n. Once 12 hours have passed since the day start the
   * rate is 0, so night wins over dryness. Otherwise more than 3 hours since watering gives -1,
   * and anything else gives 1 plus the number of visit slots set within the last hour, so 1 to 9.
   * For example, two slots set 10 and 40 minutes ago give 3.
   */
  private int growthRateAt(long n) {
    long dE = sinceDayStart(n);
    long wE = sinceWatered(n);

    if (dE > (1000 * 60 * 60 * 12)) {
      return 0;
    } else if (wE > (1000 * 60 * 60 * 3)) {
      return -1;
    }

    int count = 0, q = slotFirst;

    for (; q <= slotEnd; q++) {
      if (n - timestamps[q] < 1000 * 60 * 60) { //same hour
        count++;
      }
    }

    return count + 1;
  }

  /**
   * Replays offline time on the catch-up screen, up to 60 steps per frame, with the same growth
   * rules as live play but in steps of stepMs. When simTime reaches the time read at the start of
   * the frame, the clock is resynced, a visit may be recorded, and the game switches to live
   * growth.
   */
  private void advanceSimulation() {
    liveFrames++;
    nowMs = System.currentTimeMillis();
    growthRate = 1;

    //Catch up with the real time, at most 60 steps per frame
    for (int p = 0; p < 60; p++) {
      simTime += stepMs;

      growthRate = growthRateAt(simTime);

      // A positive rate adds the step times the rate, and while dry half a step is lost. At night
      // nothing grows and each step lengthens by 100 ms, so a 10-hour night takes about 840 steps
      // instead of 36,000.
      if (growthRate > 0) {
        totalScore += stepMs * growthRate;
      } else if (growthRate < 0) {
        totalScore -= halfStepMs;
      } else {
        stepMs += 100;
        halfStepMs += 50;
      }
      // Catch-up is done: the score is clamped and converted, simTime restarts from the real clock
      // and liveFrames from zero.
      if (simTime >= nowMs) {
        simTime = System.currentTimeMillis();
        liveFrames = 0;
        totalScore =  Math.max(totalScore, 0);
        scoreDisplay = toScore(totalScore);
        updateSun(simTime);

        canvas.resetTiming();

        // Only a gap shorter than an hour since the last save counts as a visit.
        if (elapsedMs < (60 * 60 * 1000)) {
          recordSlot(simTime);
        }

        showScreen(2);

        return;
      }
    }

    totalScore = Math.max(totalScore, 0);
    scoreDisplay = toScore(totalScore);
    updateSun(simTime);

    // Each frame moves 100 / frameRate pixels, which is about 100 pixels per second at any rate.
    if (upHeld) {
      scrollOffset += (100 / frameRate);
    } else if (downHeld) {
      scrollOffset -= (100 / frameRate);
    }

    // The offset never goes below 0, the base view, nor beyond -hudTop, where the top of the scene
    // meets the top of the screen.
    scrollOffset = Math.max(0, scrollOffset);
    scrollOffset = Math.min(scrollOffset, - hudTop);

    // Stem height in pixels: scoreDisplay * heightScale >> 20 is in 10-bit pixels and the extra >>
    // 10 gives whole pixels. At 30 units with heightScale 10240 that is 300, so on a 320-pixel
    // screen hudTop becomes 320 - 16 - 300 - 96 = -92.
    long rY = ((scoreDisplay * heightScale) >> 20) >> 10;
    hudTop = (int)(screenHeight - baseOffset - rY  - 96L);

    hudTop = Math.min(0, hudTop);

    // Only the catch-up screen offers the info toggle; Info:ON or Info:OFF flips it, and the label
    // shown follows the new value.
    if (screen == 6) {
      if (keysPressed[19] || keysPressed[20]) {
        infoOn = !infoOn;
      }

      if (infoOn) {
        setSoftKeys(menuItems[19], menuItems[1]);
      } else {
        setSoftKeys(menuItems[20], menuItems[1]);
      }
    }

    // Save during catch-up stores the progress reached so far and quits.
    if (keysPressed[1]) {
      saveTimestamps(simTime);
      quit();
    }
  }

  private long sinceSlot(long mt, int index) {
    return mt - timestamps[index];
  }

  /**
   * Marks a visit at mt in the first visit slot whose time is at least an hour old. If all eight
   * were set within the hour, nothing changes, so at most eight visits count toward the rate.
   */
  private void recordSlot(long mt) {
    int index = -1, q = slotFirst;

    for (; q <= slotEnd; q++) {
      if (mt - timestamps[q] >= 1000 * 60 * 60) {
        index = q;
        break;
      }
    }

    if (index >= slotFirst) {
      timestamps[index] = mt;
    }
  }

  private long sinceDayStart(long mt) {
    return mt - timestamps[slotDay];
  }

  private long sinceWatered(long mt) {
    return mt - timestamps[slotWatered];
  }

  /**
   * Derives the sun position and the per-slot ages at mt. The day fraction maps to an angle from 0
   * to 180 degrees in 10-bit fixed point. The sun moves on a path centred on the middle column,
   * with horizontal radius centerX and a vertical stretch of 2 * screenHeight / screenWidth, above
   * a horizon 2 * barHeight from the bottom.
   */
  private void updateSun(long mt) {
    long dE = 0;
    sunTime = mt;

    if (leafAges == null) {
      leafAges = new long[7];
      leafPhases = new long[7];
    }

    dE = sinceDayStart(mt);

    leafAges[0] = sinceSlot(mt, slotFirst);
    leafAges[1] = sinceSlot(mt, slotSecond);
    leafAges[2] = sinceSlot(mt, slotThird);
    leafAges[3] = sinceSlot(mt, slotFourth);
    leafAges[4] = sinceSlot(mt, slotFifth);
    leafAges[5] = sinceSlot(mt, slotSixth);
    leafAges[6] = sinceSlot(mt, slotSeventh);

    // 12 hours (43,200,000 ms) map to 1024: six hours in gives 512, which makes sunAngle 90 << 10.
    dayPhase = toFixedLong(dE) / 43200000L;

    int w = 0;

    for (; w < 7; w++) {
      leafPhases[w] = toFixedLong(leafAges[w]) / 3600000L;
    }

    // Times before the day start or past its end count as night.
    if (dayPhase < 0 || dayPhase > 1024) {
      dayPhase = - (50 << 10);
    }

    int horizonY = screenHeight - (barHeight << 1);
    int a = centerX;
    int b = centerX;
    // Vertical stretch in 10-bit fixed point: a 320 by 240 screen gives 2 * 327,680 / 240 = 2730,
    // about 2.67.
    int bb = 2 * (screenHeight << 10) / screenWidth;
    sunAngle = (int)(180L * dayPhase);
    sunX = a + fromFixed(FixedTrig.cos(sunAngle) * b);
    sunY = horizonY -
        fromFixed(bb * fromFixed(FixedTrig.sin(sunAngle) * b));
  }

  /**
   * Copies text entry index into the shared charBuf and sets charCount. The returned array is the
   * same buffer every time, so it must be used before the next call, and an entry longer than 256
   * characters would overflow it.
   */
  private static char[] textChars(int index) {
    textData.getChars( textStarts[index], textEnds[index], charBuf, 0);
    charCount = textEnds[index] - textStarts[index];
    return charBuf;
  }

  /**
   * Runs one frame. It handles the text overlay if one is present, recomputes the glow colours,
   * applies any queued screen change, runs the current state's logic, and finally clears the key
   * latches so each press is handled once. Exceptions are swallowed.
   */
  public final void update(long frame) {
    try {
      // While messages exist, the arrows move the overlay 10 pixels per frame and select clears
      // it; the game itself does not advance.
      if (messages.size() > 0) {
        if (upHeld) {
          messageY  -= 10;
        } else if (downHeld) {
          messageY  += 10;
        } else if (leftHeld) {
          messageX += 10;
        } else if (rightHeld) {
          messageX -= 10;
        }

        if (selectHeld) {
          messages.removeAllElements();
          messageX  = 0;
          messageY  = 0;
        }

        clearKeys();
        return;
      }

      frameNumber = frame;

      // Triangle wave from 0 up to about 255 and back over `cycle` frames. glowB is half a cycle
      // out of phase, so the two accents pulse alternately.
      glowA = (int)(frameNumber % cycle);
      if (glowA > halfCycle) {
        // With frameRate 60, stepScale is 4 and halfCycle is 60, so the level peaks at 240 on
        // frame 60 and is back at 0 on frame 120.
        glowA = (cycle - glowA) * stepScale;
      } else {
        glowA = glowA * stepScale;
      }

      glowB = (int)((frameNumber + halfCycle) % cycle);
      if (glowB > halfCycle) {
        glowB = (cycle - glowB) * stepScale;
      } else {
        glowB = glowB * stepScale;
      }

      // Puts the same level in the low three bytes of the colour, which gives a grey pulse.
      accentColor = glowA + (glowA << 8) + (glowA << 16);

      accentColor2 = glowB + (glowB << 8) + (glowB << 16);

      // A change queued by showScreen takes effect here, before the switch below, so the new
      // screen's logic runs in the same update; the old state is kept in savedState.
      if (this.switchPending) {
        switchPending = false;

        if (screen == -1) {
          screen = savedState;
        }

        savedState = state;
        state = screen;
      }

      switch (state) {
      case 2: { //Growing screen
        liveFrames++;

        // After 20 live frames, the measured frame rate sets the tick length.
        if (!rateMeasured && liveFrames >= 20) {
          rateMeasured = true;
          long o = canvas.getMeasuredRate();
          canvas.setActive(true);
          setTickLength(o);
        }

        // Live growth takes simulated time as nowMs plus liveFrames ticks instead of reading the
        // clock.
        simTime = nowMs + (liveFrames * tickRate);
        growthRate = growthRateAt(simTime);

        // Same rules as catch-up: each frame adds tickRate ms times the rate, or loses half a tick
        // while dry.
        if (growthRate > 0) {
          totalScore += tickRate * growthRate;
        } else if (growthRate < 0) {
          totalScore -= (tickRate / 2);
        }

        totalScore =  Math.max(totalScore, 0);
        scoreDisplay = toScore(totalScore);
        updateSun(simTime);

        // Select starts a new day if the current one has ended, and otherwise waters if the last
        // watering is more than 1.5 hours old; earlier presses do nothing. drawBackground shows a
        // prompt for whichever action applies.
        if (selectHeld) {
          if (sinceDayStart(simTime) > (1000 * 60 * 60 * 12)) {
            long dE = sinceDayStart(simTime);

            if ( (dE/1000 < 0) || ((dE/1000) > (3600 * 12))) {
              timestamps[slotDay] = simTime;
            }
          } else if (sinceWatered(simTime) > (1000 * 60 * 60 * 1.5)) {
            timestamps[slotWatered] = simTime;
          }
        }

        if (upHeld) {
          scrollOffset += (100 / frameRate);
        } else if (downHeld) {
          scrollOffset -= (100 / frameRate);
        }

        // Here hudTop is recomputed before the offset is clamped, so the bound uses this frame's
        // stem height.
        long rY = ((scoreDisplay * heightScale) >> 20) >> 10;
        hudTop = (int)(screenHeight - baseOffset - rY - 96L);
        hudTop = Math.min(0, hudTop);

        scrollOffset = Math.max(0, scrollOffset);
        scrollOffset = Math.min(scrollOffset, - hudTop);

        // Save writes the progress and moves to the saved screen.
        if (keysPressed[1]) {
          saveTimestamps(simTime);
          showScreen(10);
        }
        break;
      }
      case 9: { //Web link screen
        if (linkTimeout <= 0) {
          quit();
        }

        // Above platform level 1 the screen waits for a choice: select or Yes opens the account
        // page in the browser, No falls through to quit, and anything else breaks and waits. At
        // level 1 or below it quits at once.
        if (canvas.getPlatformLevel() > 1) {
          if (!selectHeld && !keysPressed[5]) {
            if (!keysPressed[4]) {
              break;
            }
          } else {
            try {
              WebClient client = new WebClient();
              MIDlet midlet = canvas.getMidlet();
              // The query carries the subscriber id and the hash from WebClient when each is
              // present, joined with &.
              StringBuffer query = new StringBuffer("https://bloomsite.example/Phone/index.asp?");

              if (client.subscriberId != null) {
                query.append("sub_id=").append(client.subscriberId).append('&');
              }

              if (client.hash != null) {
                query.append("hash=").append(client.hash);
              }

              try {
                // platformRequest returns true when the MIDlet has to exit before the request can
                // be served, which is why the alert asks the user to exit.
                boolean success = midlet.platformRequest(
                                      query.toString());

                if (success) {
                  Alert alert = new Alert("Info", "Please exit this app and your browser will take you to your BloomSite account.", null, AlertType.INFO);
                  alert.setTimeout(Alert.FOREVER);
                  Display display = Display.getDisplay(midlet);
                  display.setCurrent(alert, display.getCurrent());
                }
              } catch (Exception e) {
                Alert alert = new Alert("Info", "Cannot open browser, please visit http://www.bloomsite.example to log on to your account.", null, AlertType.INFO);
                alert.setTimeout(Alert.FOREVER);
                Display display = Display.getDisplay(midlet);
                display.setCurrent(alert, display.getCurrent());
              }

              quit();
              break;
            } catch (Exception e) {}
          }
        }

        // Reached after No, on lower platform levels, or when building the request throws.
        quit();
        break;
      }
      case 10: //Game saved screen
        if (0  > frameRate * 3 || selectHeld) {
          showScreen(8);
        }
        break;
      case 6: //Catch-up screen
        advanceSimulation();
        break;
      case 5: //Instructions screen
        // A negative phraseIndex restarts at the first page with scrolling reset.
        if (phraseIndex < 0) {
          phraseIndex = 0;
          scrollLimit = fontHeight;
          scrollY = 0;
        }

        if (selectHeld) {
          phraseIndex++;
          scrollLimit = fontHeight;
          scrollY = 0;
        } else if (keysPressed[9]) {
          phraseIndex--;
          scrollLimit = fontHeight;
          scrollY = 0;
          phraseIndex = Math.max(0, phraseIndex);
        } else if (keysPressed[1]) {
          quit();
        }

        if (downHeld) {
          // scrollY is in thousandths of a pixel and getMeasuredRate in thousandths of frames per
          // second, so holding a key scrolls three lines per second. Example: fontHeight 12 at a
          // rate of 30000 gives 1200 per frame, which is 1.2 pixels, or 36 pixels over 30 frames.
          scrollY = (int)(scrollY + fontHeight * 3000 * 1000 / canvas.getMeasuredRate());
        } else if (upHeld) {
          scrollY = (int)(scrollY - fontHeight * 3000 * 1000 / canvas.getMeasuredRate());
        }

        // The bounds use scrollLimit from the last paint, which is the height of the laid-out
        // page.
        scrollY = Math.max(scrollY, - 1000 * scrollLimit);
        scrollY = Math.min(scrollY, 1000 * scrollLimit);

        // Paging past the last page keeps it as the current one and moves on to screen 1, which
        // starts play.
        if (phraseIndex >= phraseCount) {
          phraseIndex = phraseCount - 1;
          showScreen(1);
        }
        break;
      case 4: //Scores screen
        handleScores();
        break;

      case 8:
        // countdown starts at 3000 ms and drops by tickRate per frame; select or Yes goes to the
        // scores, while No or the end of the count goes to the link screen.
        countdown -= tickRate;
        if (selectHeld || keysPressed[5]) {
          showScreen(4);
        } else if (keysPressed[4] || countdown <= 0) {
          showScreen(9);
        }
        break;
      case 3://Paused Screen
        // With the confirmation open, Yes resumes and then quits, and Cancel closes it. Otherwise
        // select or Back resumes, and Abort or Save open the confirmation with Cancel and Yes.
        if (menuOpen) {
          if (keysPressed[5]) {
            resume();
            quit();
          } else if (keysPressed[3]) {
            menuOpen = false;
            setSoftKeys(menuItems[9], menuItems[1]);
          }
        } else if (selectHeld || keysPressed[9]) {
          resume();
        } else if (keysPressed[2]) {
          menuOpen = true;
          setSoftKeys(menuItems[3], menuItems[5]);
        } else if (keysPressed[1]) {
          menuOpen = true;
          setSoftKeys(menuItems[3], menuItems[5]);
        }
        break;
      case 1:
        // On the first run, visits are recorded at now and a minute earlier and play starts live.
        // On a fresh save the visit slots are over an hour old, so these take slots 4 and 5, and
        // the rate becomes 3 once the day is started. Later runs replay from the previous save on
        // the catch-up screen.
        if (tapValue == 0) {
          recordSlot(nowMs);
          recordSlot(nowMs - 60000);
          showScreen(2);
        } else {
          canvas.setActive(false);
          simTime = timestamps[slotPrevious];
          showScreen(6);
        }

        break;
      case 0: { //Loading
        Runtime r = Runtime.getRuntime();

        // Loading is finished, and t is the launch count before this run; 0 or less shows the
        // instructions first. The count is stored incremented, and the tick length starts at 60
        // frames per second until a measured rate replaces it.
        if (gameLoaded) {
          int t;
          if ((t = readTapCount()) <= 0) {
            showScreen(5); //First time
          } else {
            showScreen(1);
          }

          t++;
          saveInt(t, "ttp");
          canvas.resetTiming();
          canvas.setActive(false);

          setTickLength(60000);
        } else {
          // Does one loading step per frame, and each step sets the progress that paint shows. The
          // order matters because buildDigits measures text entry 0 and the final step measures
          // entry 3, and both need textData.
          try {
            if (textData == null) {
              try {
                InputStream istream
                    = Startup.instance.getClass().getResourceAsStream("/allstr.dat");
                DataInputStream stream = new DataInputStream(istream);
                textStarts = new int[stream.readInt()];
                textEnds = new int[textStarts.length];
                textData = stream.readUTF();
                // Entries start after the first character, and each '^' ends one entry and begins
                // the next. For ^ab^c the starts are 1 and 4 and the ends 3 and 5, giving ab and
                // c.
                textStarts[0] = 1;
                int offset = 1;

                for (int ff = 1; ff < textData.length(); ff++) {
                  if (textData.charAt(ff) == '^') {
                    textStarts[offset] = ff + 1;
                    textEnds[offset - 1] = ff;
                    offset++;
                  }
                }

                textEnds[offset - 1] = textData.length();
                phrases = new String[phraseCount = stream.readByte()];

                for (int q = 0; q < phraseCount; q++) {
                  phrases[q] = stream.readUTF();
                }

                stream.close();
              } catch (Exception e) {
              }

              loadStep = 5;
              buildDigits();
              loadStep = 10;
            } else if (!FixedTrig.isLoaded()) {
              FixedTrig.load();
              TextLoader.init();
              loadStep = 13;
            } else if (!AssetLoader.isLoaded()) {
              AssetLoader.load();
              loadStep = 16;
            } else if (flowerImages == null) {
              loadImages();
              loadStep = 30;
            } else if (leafImages == null) {
              loadImages();
              loadStep = 45;
            } else if (pinkImages == null) {
              loadImages();
              loadStep = 60;
            } else if (sunImage == null) {
              loadImages();
              loadStep = 75;
            } else if (timestamps == null) {
              loadProgress();

              loadStep = 85;
            } else {
              r.gc();
              gameLoaded = true;
              this.loadStep = 100;
              // The padding is measured only now, since it needs the loaded text and the chosen
              // font.
              labelPad = measureText(3);
            }
          } catch (Exception e) {}
        }

        r.gc();
        break;
      }
      default:
        break;
      }

      clearKeys();
    } catch (Exception e) {
    }
  }

  /**
   * Enters the pause screen and remembers the state, screen and soft keys so resume can restore
   * them. A second call while paused does nothing, and a call while already on the pause screen
   * only sets the flag.
   */
  public final void pause() {
    if (state == 3) {
      paused = true;
      return;
    }

    if (paused) {
      return;
    }

    pauseFlag = false;
    prevState = state;
    savedScreen = screen;
    paused = true;
    savedLeft = softLeft;
    savedRight = softRight;
    this.menuOpen = false;
    setSoftKeys(menuItems[9], menuItems[1]);
    state = 3;
    clearKeys();
    downChanged = true;
    upChanged = true;
    leftChanged = true;
    rightChanged = true;
    selectChanged = true;
  }

  /**
   * Restores what pause saved without going through showScreen, so no queued switch runs and
   * savedState is left as it was.
   */
  private void resume() {
    paused = false;
    state = prevState;
    screen = savedScreen;
    setSoftKeys(savedLeft, savedRight);
    pauseFlag = false;
  }

  /**
   * Width of text entry index in the current font.
   */
  private int measureText(int index) {
    char[] chars = textChars(index);
    return font.charsWidth(chars, 0, charCount);
  }

  /**
   * Draws text entry index and returns its width, so callers can chain x positions.
   */
  private int drawText(Graphics g, int index, int x, int y,
                       int anchor) {
    char[] chars = textChars(index);
    g.drawChars(chars, 0, charCount, x, y, anchor);
    return font.charsWidth(chars, 0, charCount);
  }

  private void saveClip(Graphics g) {
    clipX = g.getClipX();
    clipY = g.getClipY();
    clipW = g.getClipWidth();
    clipH = g.getClipHeight();
  }

  private void restoreClip(Graphics g) {
    g.setClip(clipX, clipY, clipW, clipH);
  }

  /**
   * Draws the whole growing scene in this order: sky, sun, clouds, hills, soil, shadows, stem,
   * leaves, head with its info panel, visitors, and finally any prompt. Everything after the sky
   * is shifted by the scroll, and resetGraphics clears that shift before the prompt, which stays
   * centred on screen.
   */
  private void drawBackground(Graphics g) {
    //Paint sky color, dimmed while the sun is near the horizon
    int skyFill;

    // Full sky colour while the sun is more than horizonEdge degrees above the horizon. Near it,
    // the night colour is masked down to a level between 64 and 255 per channel.
    if (sunAngle > horizonEdge << 10 && sunAngle < (180 - horizonEdge) << 10) {
      skyFill = skyColor;
    } else {
      int rY = fromFixed(Math.min(1024, 256 + 4 * Math.abs(FixedTrig.sin(sunAngle))) * 255);
      skyFill = nightColor & (rY | (rY << 8) | (rY << 16));
    }

    g.setColor(skyFill);
    g.fillRect(0, 0,
               screenWidth,
               screenHeight);
    // Moves the scene down by -(hudTop + scrollOffset); with hudTop -92 and no scroll, the base
    // goes 92 pixels below the screen so that the top is visible.
    g.translate(0, -(hudTop + scrollOffset));

    //Draw the sun
    if (sunAngle >= 0 && sunAngle <= (180 << 10) ) {
      int rad = (sunImage.getWidth() << 1) / 3;
      g.setColor(accentColor);
      g.fillArc(sunX  - rad, sunY  - rad, rad << 1, rad << 1, 0, 360);
    }

    g.drawImage(sunImage, sunX , sunY , Graphics.HCENTER | Graphics.VCENTER);

    int cloudColorA = 0;
    int cloudColorB = 0;

    // Cloud colours follow the sun's height. They are black at night. In the first horizonBand
    // degrees the body is grey and the rim rises from black toward yellow; up to horizonEdge the
    // body brightens from grey 136 and the rim moves from yellow toward white. Sunset mirrors
    // this, and the clouds are white in between.
    if (sunAngle >= 0) {
      if (sunAngle <= (horizonBand << 10)) {
        int hex = fromFixed((sunAngle << 10) / (horizonBand << 10) * 255);
        cloudColorA = 0x888888;
        cloudColorB = (hex << 16) | (hex << 8);
      } else if
          (sunAngle <= (horizonEdge << 10)) {
        int hex = fromFixed(((sunAngle - (horizonBand << 10)) << 10) / (horizonBand << 10) * 255);
        int grey = Math.max(hex, 136);
        cloudColorA = grey | (grey << 8) | (grey << 16);
        cloudColorB = 0xffff00 | hex;
      } else if
          (sunAngle >= ((180 - horizonEdge) << 10)) {
        if (sunAngle <= ((180 - horizonBand) << 10)) {
          int hex = 255 - fromFixed( ((sunAngle - ((180 - horizonEdge) << 10)) << 10)
                                     / (horizonBand << 10) * 255);
          int grey = Math.max(hex, 136);
          cloudColorA = grey | (grey << 8) | (grey << 16);
          cloudColorB = 0xffff00 | hex;
        } else if  (sunAngle <= (180 << 10)) {
          int hex = 255 - fromFixed( ((sunAngle - ( (180 - horizonBand) << 10)) << 10)
                                     / (horizonBand << 10) * 255);
          cloudColorA = 0x888888;
          cloudColorB = (hex << 16) | (hex << 8);
        }
      } else {
        cloudColorA = 0xffffff;
        cloudColorB = 0xffffff;
      }
    }

    // Each cloud drifts from x = screenWidth to twice its own width past the left edge over its
    // own period, using a 10-bit fraction of that period. For cloudA's 30-second period, at 15 s
    // the fraction is 512 and x is screenWidth - (screenWidth + 512) / 2.
    int cloudA = screenWidth - (int)fromFixedLong((screenWidth + 512)
                                         * (((this.sunTime % 30000) << 10) / 30000));
    g.setColor(cloudColorB);
    g.fillArc(cloudA - 2, - 7, 260, 20, 0, 360);
    g.setColor(cloudColorA);
    g.fillArc(cloudA, - 9, 256, 18, 0, 360);

    int cloudB = screenWidth - (int)fromFixedLong( ( screenWidth + 320)
                                          * ((((this.sunTime + 15000) % 45000) << 10) / 45000));
    g.setColor(cloudColorB);
    g.fillArc(cloudB - 2, 36, 164, 14, 0, 360);
    g.setColor(cloudColorA);
    g.fillArc(cloudB, 34, 160, 12, 0, 360);

    int cloudC = screenWidth - (int)fromFixedLong( ( screenWidth + 256)
                                          * ((((this.sunTime + 50000) % 70000) << 10) / 70000));
    g.setColor(cloudColorB);
    g.fillArc(cloudC - 2, 62, 132, 10, 0, 360);
    g.setColor(cloudColorA);
    g.fillArc(cloudC, 60, 128, 8, 0, 360);

    int cloudD = screenWidth - (int)fromFixedLong( ( screenWidth + 128)
                                          * ((((this.sunTime + 10000) % 128000) << 10) / 128000));
    g.setColor(cloudColorB);
    g.fillArc(cloudD - 2, 96, 68, 6, 0, 360);
    g.setColor(cloudColorA);
    g.fillArc(cloudD, 94, 64, 4, 0, 360);

    int cloudE = screenWidth - (int)fromFixedLong( ( screenWidth + 64)
                                          * ((((this.sunTime + 90000) % 225000) << 10) / 225000));
    g.setColor(cloudColorB);
    g.fillArc(cloudE - 2, 113, 36, 5, 0, 360);
    g.setColor(cloudColorA);
    g.fillArc(cloudE, 111, 32, 3, 0, 360);

    //Hills, dimmed like the sky
    int colorA = Math.min(1024, 256 + 4 * Math.abs(FixedTrig.sin(sunAngle)));
    if (sunAngle <= 0) {
      colorA = 256;
    }
    int rY = fromFixed(colorA * 255);
    int shade = rY | (rY << 8) | (rY << 16);

    g.setColor(hillColor & shade);
    g.fillRect(0, screenHeight - (barHeight << 2) / 2, screenWidth, barHeight * 3);

    g.setColor(farHillColor & shade);
    g.fillArc(-screenWidth - centerX, screenHeight - barHeight * 3,
              screenWidth << 1, barHeight * 3, 0, 360);

    g.setColor(midHillColor & shade);
    g.fillArc(0, screenHeight - (barHeight << 1),
              screenWidth * 3, barHeight * 3, 0, 360);

    g.setColor(nearHillColor & shade);
    g.fillArc(-centerX, screenHeight - barHeight,
              screenWidth * 3, barHeight << 1, 0, 360);

    //Soil color follows the time since the last watering
    long dryness = Math.min(toFixedLong(sinceWatered(simTime)) / 10800000L, 1024L);
    g.setColor(0x880000 | ((32 + (int)fromFixedLong(128L * dryness)) << 8));

    // The soil width scales with heightScale: 16 * 10240 in 10-bit is 160 pixels.
    int arcWidth = fromFixed(soilWidth * heightScale);
    g.fillArc(centerX - arcWidth / 2, screenHeight - baseOffset - soilHeight / 2,
              arcWidth, soilHeight, 0, 360);

    if (infoOn) {
      int msgColor;
      int msgId;

      // The label switches to entry 40 in red once 3 hours have passed, at about the point where
      // growthRateAt turns negative.
      if (dryness >= 0 && dryness < 1024) {
        msgColor = 65280;
        msgId = 41;
      } else {
        msgColor = 16711680;
        msgId = 40;
      }

      int centerYY2 = screenHeight - baseOffset;
      int textHeight = fontHeight << 1;
      int rectY = centerYY2 - textHeight / 2;
      int rectw2 = measureText(msgId) + (labelPad << 1);
      // The label panel sits at the left edge, with its centre half its width plus 8 pixels from
      // the edge.
      int rectx2 = rectw2 / 2 + 8;

      drawPanel(g, rectx2, rectY, rectw2, textHeight,
                16777215, 0, labelColor, borderWidth, shadowSize);

      int textx2 = rectx2 - rectw2 / 2 + labelPad;
      int texty2 = rectY - halfFontHeight;
      g.setColor(msgColor);
      drawText(g, msgId, textx2, texty2, Graphics.TOP | Graphics.LEFT);
    }

    //Shadow of the stem and the leaves
    if (sunAngle >= 0 && sunAngle <= (180 << 10)) {
      int treeRadius = (int)(scoreDisplay * heightScale >> 20);
      int g2 = sunAngle + (180 << 10);
      int half = Math.abs(fromFixed(treeRadius << 9));
      int dx = fromFixed(half * FixedTrig.cos(g2));
      int dy = fromFixed(-half * FixedTrig.sin(g2)) / 2;

      g.setColor(0);
      int baseX = centerX;
      int baseY = screenHeight - baseOffset;
      g.drawLine(baseX, baseY, baseX + fromFixed(dx), baseY + fromFixed(dy));

      int leafCount = this.countDueLeaves(this.scoreDisplay >> 10);

      for (int u = 0; u < leafCount; u++) {
        // Each leaf's place along the shadow is its threshold height over the stem height, as a
        // 10-bit fraction. Its shadow is an ellipse a quarter of the leaf's width by half its
        // height, shifted an eighth of the width toward the leaf's side.
        int leafBaseDistance = (leafHeights[u] * heightScale >> 10 << 10) / treeRadius;
        int kind = leafKinds[u];
        int leafLength = leafImages[kind].getWidth() << 10;
        int leafHeight2 = leafImages[kind].getHeight() << 10;
        int shift = leafLength / 2 * leafDirs[kind];
        int ox = fromFixed(leafBaseDistance * dx);
        int oy = fromFixed(leafBaseDistance * dy);
        int arcW = (leafLength << 9 >> 20) / 2;
        int arcH = leafHeight2 << 9 >> 20;
        g.fillArc(baseX + fromFixed(ox) - arcW / 2 + (shift << 9 >> 20) / 2,
                  baseY + fromFixed(oy) - arcH / 2, arcW, arcH, 0, 360);
      }
    }

    //Stem
    int ww = (int)(scoreDisplay * heightScale >> 20 >> 10);
    // The stem is ww pixels tall and width2 wide, which is 4 pixels with the default sizes. By day
    // a shaded strip as wide as the sine of the sun angle allows lies on the left before noon and
    // on the right after.
    int width3 = Math.max(4, barWidth * heightScale >> 20) / 2;
    int width2 = width3 << 1;

    int stemColor = barColorA;
    int stemShade = barColorB;

    if (sunAngle < 0 || sunAngle > (180 << 10)) {
      stemColor = barColorA;
      stemShade = barColorA;
    }

    if (growthRate < 0) {
      stemColor = alertColorA;
      stemShade = alertColorB;
    }

    g.setColor(stemColor);
    g.fillRect(centerX - width3,
               screenHeight - baseOffset - ww, width2, ww);
    // The strip is skipped when both colours match, which is the case at night.
    if (stemColor != stemShade) {
      g.setColor(stemShade);
      int elapsedW =
        Math.max(1, fromFixed(Math.abs(FixedTrig.sin(sunAngle)) * width2));
      if (sunAngle <= (90 << 10)) {
        g.fillRect(centerX - width3,
                   screenHeight - baseOffset - ww, elapsedW , ww);
      } else {
        g.fillRect(centerX + width3 - elapsedW,
                   screenHeight - baseOffset - ww, elapsedW , ww);
      }
    }

    //Leaves
    g.setColor(iconColor);
    // Leaves are drawn at the stem centre, lY pixels above the base, where lY is the stem height
    // minus the leaf's threshold height, both taken at heightScale pixels per unit.
    int leafCount = this.countDueLeaves(this.scoreDisplay >> 10);
    int stemTop = (int)(this.scoreDisplay * heightScale >> 20 >> 10);

    for (int q = 0; q < leafCount; q++) {
      int lY = stemTop - (leafHeights[q] * heightScale >> 20);
      Image leafImage = leafImages[leafKinds[q]];
      g.drawImage(leafImage, centerX, screenHeight - baseOffset
                  - lY
                  - leafImage.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    }

    //Flower head and score panel
    g.setColor(warnColor);
    int headTop = (int)(this.scoreDisplay * heightScale >> 20 >> 10);
    // Head size as a 10-bit percentage of leafRange, held between 30 and 100; 23 units gives 50 <<
    // 10. ww2 turns it into a 10-bit fraction from 307 to 1024.
    int percent = Math.max(30720, Math.min(100 << 10, (int)(this.scoreDisplay / leafRange * 100L)));
    int ww2 = percent / 100;

    if (infoOn) {
      int centerY2 = screenHeight - baseOffset - headTop - 48;
      int textHeight2 = fontHeight * 3;
      int rectY2 = centerY2 - textHeight2 / 2;
      // The panel width is the larger of the score line and the growth line plus padding. Each
      // line is measured with the same arguments used to draw it below, so the text stays centred.
      int scoreWidth = (labelPad << 1) + measureFixed(scoreDisplay, 6, 5, false) + measureText(39);
      int growthWidth = measureDigits(this.growthRate, 1, false, false, false);
      growthWidth += measureText(33);
      growthWidth += 3;
      growthWidth += measureText(34);
      growthWidth += 3;
      growthWidth += measureText(45);

      // Growth per hour in 20-bit units: at rate 1, 152,722 * 3,600,000 >> 20 is about 524,329,
      // which drawFixed shows as 0.500. While dry the loss shown is half that, matching the
      // half-step penalty; drawFixed drops the sign, and the rate before it carries the minus.
      long perHour = dayFactor * this.growthRate * 1000L * 60L * 60L;
      long growthDisplay = fromFixedLong(perHour >> 10);

      if (this.growthRate < 0 ) {
        growthDisplay = fromFixedLong(perHour / 2L >> 10);
      }

      growthWidth += measureFixed(growthDisplay, 3, 3, false);
      int panelWidth = Math.max(scoreWidth, growthWidth + (labelPad << 1));
      drawPanel(g, centerX, rectY2, panelWidth,
                textHeight2, 16777215, 0, labelColor,
                borderWidth, shadowSize);

      int textX = centerX - panelWidth / 2 + labelPad;
      g.setColor(0);
      int lineY = rectY2 - fontHeight;
      drawText(g, 39, textX + drawFixed(g, textX, lineY, scoreDisplay, 6, 5, false),
               lineY, Graphics.TOP | Graphics.LEFT);
      lineY += fontHeight;
      int lineX = centerX - growthWidth / 2;
      lineX += drawNumber(g, lineX, lineY, this.growthRate, 1, false, false, false);
      lineX += drawText(g, 33, lineX, lineY, Graphics.TOP | Graphics.LEFT) + labelPad;
      lineX += drawText(g, 34, lineX, lineY, Graphics.TOP | Graphics.LEFT) + labelPad;
      lineX += drawFixed(g, lineX, lineY, growthDisplay, 3, 3, false);
      drawText(g, 45, lineX, lineY, Graphics.TOP | Graphics.LEFT);
    }

    // Head radius in pixels: at 100%, fromFixed(512 * 1024) is 512 and 512 * 10240 >> 20 is 5; at
    // 30% the radius is 1.
    int ww3 = fromFixed(fillScale * ww2) * heightScale >> 20;
    int width4 = Math.max(1, fromFixed(Math.abs(FixedTrig.sin(sunAngle)) * ww3 << 1));
    int headY = screenHeight - baseOffset - headTop - (ww3 << 1);

    g.setColor(barColorB);
    g.fillArc(centerX - ww3, headY,
              ww3 << 1, ww3 << 1, 0, 360);

    // The lit part of the head is a smaller disc shifted by width4, right before noon and left
    // after; at night the whole head is drawn in the lit colour.
    g.setColor(barColorA);
    if (sunAngle < 0) {
      g.fillArc(centerX - ww3, headY,
                ww3 << 1, ww3 << 1, 0, 360);
    } else if (sunAngle <= (90 << 10)) {
      g.fillArc(centerX - ww3 + width4, headY + (width4 / 2),
                (ww3 << 1) - width4, (ww3 << 1) - width4, 0, 360);
    } else {
      g.fillArc(centerX - ww3, headY + (width4 / 2),
                (ww3 << 1) - width4, (ww3 << 1) - width4, 0, 360);
    }

    g.setColor(barColorA);
    // The top half is then refilled with the lit colour by clipping to the upper half of the
    // head's box, and the previous clip is restored afterwards.
    saveClip(g);
    g.setClip(centerX - ww3, headY, ww3 << 1, ww3);
    g.fillArc(centerX - ww3, headY,
              ww3 << 1, ww3 << 1, 0, 360);
    restoreClip(g);

    int c;
    // From 85% up, the head image is picked among the flower row's stages: with three images, 85%
    // gives 0, 92.5% gives 1 and 100% gives 2.
    if ((c = (percent - (85 << 10)) / 15 * (flowerImages[flowerIndex].length - 1) >> 10) >= 0) {
      c = Math.min(flowerImages[flowerIndex].length, c);
      Image flowerImage = flowerImages[flowerIndex][c];
      int height = flowerImage.getHeight();
      g.drawImage(flowerImage,
                  centerX, screenHeight - baseOffset - headTop
                  - height / 2 - ww3, Graphics.TOP | Graphics.HCENTER);
    }

    //Flying visitors for the recorded hours
    long dia = 5000;
    // Each visit slot set within the last hour shows a visitor in its own row, 32 pixels apart
    // upward from the bottom. It bobs by 18 pixels over 5 seconds, adds two faster 16-pixel
    // wiggles over 400 ms and 200 ms, and its image alternates every 100 ms.
    long flDia = 400;
    long flYY = 200;
    long flUp = (18L << 20) / 1000L;

    for (int q = slotFirst; q <= slotEnd; q++) {
      int row = q - slotFirst;
      int s = row % this.pinkImages.length;
      long qd = Math.max(0, sinceSlot(simTime, q));

      if (qd < (1000 * 60 * 60)) {
        int rd = ((screenHeight - ((row + 1) << 5)) << 10)
                 + (FixedTrig.sin((int)((toFixedLong(qd % dia) / dia) * 360L)) * 18432 >> 10);

        long flap = toFixedLong(qd % flDia) / flDia;
        rd = rd + (FixedTrig.sin((int)(flap * -180L)) << 14 >> 10);

        long assess = toFixedLong(qd % flYY) / flYY;
        int rd2 = FixedTrig.sin((int)(assess * -180L)) << 14 >> 10;
        int oo = 0;

        if (assess > 512) {
          oo = 1;
        }

        rd = rd + rd2;

        // The visitor moves right at 18 pixels per second and wraps at the screen width; 10
        // seconds after the visit it is at x = 180.
        long xd = (flUp * qd >> 20) % screenWidth;
        int drawY = fromFixed(rd);
        g.setColor(0xff0000);
        g.drawImage(pinkImages[s][oo],
                    (int)xd, drawY, Graphics.HCENTER | Graphics.VCENTER);
      }
    }

    // Prompts are drawn in screen coordinates, outside the scroll translation.
    resetGraphics(g);
    int msgWidth = Math.max(measureText(42), measureText(43)) + (labelPad << 1);

    // During live growth a prompt appears once the day is over, using entry 42, or else once the
    // last watering is more than 1.5 hours old, using entry 43; these are the same thresholds that
    // select acts on.
    if (state == 2) {
      if (sinceDayStart(simTime) > (1000 * 60 * 60 * 12)) {
        drawPanel(g, centerX, centerY,
                  msgWidth, fontHeight * 3, 16777215, accentColor2, accentColor,
                  borderWidth, shadowSize);
        g.setColor(accentColor2);
        int textY = centerY - fontHeight;
        drawText(g, 6, centerX, textY, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0);
        drawText(g, 42, centerX, textY + fontHeight, Graphics.TOP | Graphics.HCENTER);
        return;
      }

      if (sinceWatered(simTime) > 5400000L) {
        drawPanel(g, centerX, centerY,
                  msgWidth, fontHeight * 3, 16777215, accentColor2, accentColor,
                  borderWidth, shadowSize);
        g.setColor(accentColor2);
        int textY = centerY - fontHeight;
        drawText(g, 6, centerX, textY, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0);
        drawText(g, 43, centerX, textY + fontHeight, Graphics.TOP | Graphics.HCENTER);
      }
    }
  }

  /**
   * Draws a rounded panel centred on x, y. A shadow goes first, offset right by half of shadowSize
   * (at least 1) and down by shadowSize; then a border borderSize wider on each side; then the
   * fill. A size of 0 skips that layer.
   */
  private static void drawPanel(Graphics g, int x, int y, int width, int height, int fillColor,
                                int shadowColor, int borderColor, int borderSize, int shadowSize) {
    int halfHeight = height / 2;
    int left = x - width / 2;
    int top = y - halfHeight;

    if (shadowSize > 0) {
      int floor = Math.max(1, shadowSize / 2);
      g.setColor(shadowColor);
      g.fillRoundRect(left + floor, top + shadowSize,
                 width, height, 6, 6);
    }

    if (borderSize > 0) {
      g.setColor(borderColor);
      g.fillRoundRect(left - borderSize, top - borderSize,
          width + (borderSize << 1), height + (borderSize << 1), 6, 6);
    }

    g.setColor(fillColor);
    g.fillRoundRect(left, top, width, height, 6, 6);
  }

  /**
   * Undoes any translation and restores the full-screen clip; each screen's paint relies on it to
   * start from a clean origin, including after drawBackground's scroll shift.
   */
  private static void resetGraphics(Graphics g) {
    g.translate(- g.getTranslateX(), -  g.getTranslateY());
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * Draws the overlay if there is one, and otherwise the current state's screen. Exceptions are
   * swallowed, so a failing frame keeps whatever was drawn before the error.
   */
  public final void paint(Graphics g) {
    try {
      resetGraphics(g);

      if (messages.size() > 0) {
        g.setColor(16777215);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        int y = 5 * 4;

        for (int h = 0; h < messages.size(); h++) {
          g.drawString((String)messages.elementAt(h), messageX, y + messageY, Graphics.TOP | Graphics.LEFT);
          y += 25;
        }

        return;
      }

      switch (state) {
      case 10: { //Game saved screen
        // The saved screen draws over the last growing scene, with the scroll translation cleared
        // before the panel.
        drawBackground(g);
        resetGraphics(g);
        int msgHeight = fontHeight * 5;
        drawPanel(g, centerX, centerY, screenWidth,
                  msgHeight, 16777215, 0, 255, 3, 6);
        g.setColor(accentColor);
        int textY = centerY - msgHeight / 2 + halfFontHeight;
        this.drawText(g, 6, centerX, textY,
                      Graphics.TOP | Graphics.HCENTER);
        textY += fontHeight;
        g.setColor(34816);
        g.drawString("Game saved",
                     centerX, textY,
                     Graphics.TOP | Graphics.HCENTER);
        textY += fontHeight;
        g.drawString("Come back before",
                     centerX, textY,
                     Graphics.TOP | Graphics.HCENTER);
        g.drawString("your flower dries up!",
                     centerX, textY + fontHeight,
                     Graphics.TOP | Graphics.HCENTER);
        return;
      }
      case 9: { //Web link screen
        g.setColor(16711680);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int msgHeight = fontHeight * 3 + fontHeight;
        drawPanel(g, centerX, centerY, screenWidth,
                  msgHeight, 0, accentColor, accentColor2, 3, 6);
        int textY = centerY - fontHeight;
        g.setColor(accentColor2);
        textY -= halfFontHeight;
        this.drawText(g, 63, centerX, textY,
                      Graphics.TOP | Graphics.HCENTER);
        textY += fontHeight;
        g.setColor(16777215);
        this.drawText(g, 64, centerX, textY,
                      Graphics.TOP | Graphics.HCENTER);
        textY += fontHeight;
        this.drawText(g, 62, centerX, textY,
                      Graphics.TOP | Graphics.HCENTER);
        break;
      }
      case 8: { //Countdown screen
        g.setColor(16711680);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawPanel(g, centerX, centerY, screenWidth,
                  fontHeight * 3, 16777215, 0, 0, 3, 6);
        int textY = centerY - fontHeight;
        g.setColor(accentColor);
        this.drawText(g, 63, centerX, textY,
                      Graphics.TOP | Graphics.HCENTER);
        textY += fontHeight;
        g.setColor(0);
        this.drawText(g, 61, centerX, textY,
                      Graphics.TOP | Graphics.HCENTER);
        return;
      }
      case 6: { //Catch-up screen
        drawBackground(g);
        resetGraphics(g);

        // The remaining catch-up time is split into fields: 90,061,000 ms is 1 day, 1 hour, 1
        // minute and 1 second.
        long up = nowMs - simTime;
        long lS = up / 1000;
        long lM = lS / 60;
        long lH = lM / 60;
        long lD = lH / 24;
        int lS2 = (int)(lS % 60);
        int lM2 = (int)(lM % 60);
        int lH2 = (int)(lH % 24);
        // The widths are measured with the same arguments used to draw, so the line is centred.
        int msgWidth = measureDigits(lD, 4, false, false, false) + measureText(15) + labelPad
            + measureDigits(lH2, 2, false, true, true) + measureText(16) + labelPad
            + measureDigits(lM2, 2, false, true, true) + measureText(17) + labelPad
            + measureDigits(lS2, 2, false, true, true) + measureText(18);

        int panelHeight = fontHeight * 3;
        int panelWidth = Math.max(msgWidth, measureText(38)) + (labelPad << 1);
        drawPanel(g, centerX, centerY, panelWidth, panelHeight, 16777215, 0, labelColor,
                  borderWidth, shadowSize);
        g.setColor(accentColor);
        int textY = centerY - fontHeight;
        drawText(g, 38, centerX, textY, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0);
        textY += fontHeight;
        int textX = centerX - msgWidth / 2;
        textX += drawNumber(g, textX, textY, lD, 4, false, false, false);
        textX += drawText(g, 15, textX, textY, Graphics.TOP | Graphics.LEFT) + labelPad;
        textX += drawNumber(g, textX, textY, lH2, 2, false, true, true);
        textX += drawText(g, 16, textX, textY, Graphics.TOP | Graphics.LEFT) + labelPad;
        textX += drawNumber(g, textX, textY, lM2, 2, false, true, true);
        textX += drawText(g, 17, textX, textY, Graphics.TOP | Graphics.LEFT) + labelPad;
        textX += drawNumber(g, textX, textY, lS2, 2, false, true, true);
        drawText(g, 18, textX, textY, Graphics.TOP | Graphics.LEFT);
        return;
      }
      case 5: { //Instructions screen
        resetGraphics(g);
        g.setColor(16777215);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0);

        // The header reads current page, entry 36, page count, with the width measured first so it
        // is centred.
        int w = measureDigits(phraseIndex + 1, 2, false, false, true);
        w += measureText(36);
        w += measureDigits(phraseCount, 2, false, false, true);
        int headerX = centerX - (w / 2);
        headerX += drawNumber(g, headerX, 0, phraseIndex + 1, 2, false, false, true);
        headerX += drawText(g, 36, headerX, 0, Graphics.TOP | Graphics.LEFT);
        drawNumber(g, headerX, 0, phraseCount, 2, false, false, true);

        int top = fontHeight;
        // The page is clipped between the header and the footer and shifted by the scroll;
        // getClipY afterwards returns the clip in shifted coordinates, so the visibility test
        // below compares in text space.
        g.setClip(0, top, screenWidth, screenHeight - (fontHeight << 1));
        g.setColor(labelColor);
        g.translate(0, scrollY / 1000);

        String allText = phrases[phraseIndex];
        int textMaxX = screenWidth - 6;
        int maxLength = phrases[phraseIndex].length();
        int textX = 0;
        int textW = 0;
        int textY = top;
        int clipTop = g.getClipY();
        int clipBottom = clipTop + g.getClipHeight();
        int textHeight = font.getHeight() + 1;
        int height = font.getHeight();
        boolean next = true;

        int length = allText.length();

        if (maxLength > 0) {
          length = Math.min(length, maxLength);
        }

        //Words are separated by '$', a word equal to text 7 breaks the line
        while (textW < length) {
          int prev = textW;

          // Each word runs from the character after the current '$' to the next '$' or the end of
          // the page, so character 0 is never drawn: $Hi$there yields Hi and there.
          if ( (textW = allText.indexOf('$', prev + 1))
               == -1) {
            textW = length;
          }

          if (textW > length) {
            textW = length;
          }

          int cW3 = textW - (prev + 1);

          allText.getChars(prev + 1,
                           textW, wordBuf, 0);
          int cW = font.charsWidth(wordBuf, 0, cW3);
          boolean newLine = false;

          // Only words starting with '/' are compared in full against marker entry 7.
          if (wordBuf[0] == '/') {
            char[] marker = textChars(7);
            boolean same;

            if (cW3 == charCount) {
              same = true;

              for (int k = 0; k < cW3; k++) {
                if (wordBuf[k] != marker[k]) {
                  same = false;
                  break;
                }
              }
            } else {
              same = false;
            }

            if (same) {
              newLine = true;
            }
          }

          // A word wraps only when it is not the first on its line, so a word wider than the line
          // is still drawn, past the right margin.
          if (newLine || (!next && (textX + cW > textMaxX))) {
            textX = 0;
            textY += textHeight;
            textHeight = height + 2;
            next = true;
          }

          if (!newLine) {
            // Words outside the visible band are not drawn but still advance the layout, so
            // scrollLimit covers the whole page.
            if (textY + textHeight > clipTop
                && textY < clipBottom) {
              g.drawChars(wordBuf, 0, cW3, textX, textY, Graphics.TOP | Graphics.LEFT);
            }

            textX += cW;
            next = false;

            int spaceWidth = font.charsWidth(textChars(3), 0, charCount);

            // The space is added only if it fits; otherwise textX is already near the margin and
            // the next word wraps.
            if (textX + spaceWidth <= textMaxX) {
              if (textY + textHeight > clipTop
                  && textY < clipBottom)  {
                g.drawChars(textChars(3), 0, charCount, textX, textY, Graphics.TOP | Graphics.LEFT);
              }

              textX += spaceWidth;
            }
          }
        }

        scrollLimit = textY + textHeight - top;

        resetGraphics(g);
        g.setColor(16777215);
        g.fillRect(0, screenHeight - fontHeight, screenWidth, fontHeight);
        g.setColor(accentColor);
        drawText(g, 6, centerX, screenHeight - fontHeight,
                 Graphics.TOP | Graphics.HCENTER);
        return;
      }
      case 2: //Growing screen
        drawBackground(g);
        return;
      case 4: { //Scores screen
        int msgWidth = screenWidth - 10;
        int c = fontHeight * 3;
        int centerX2 = centerX;
        int centerY2 = centerY;

        // While a submission is pending, a plain panel with entry 5 covers the list; the next
        // update performs the network call.
        if (sendPending) {
          g.setColor(0);
          g.fillRoundRect(centerX2 - msgWidth / 2 + 5, centerY2 - c / 2 + 5, msgWidth, c, 6, 6);
          g.fillRoundRect(centerX2 - msgWidth / 2 - 1, centerY2 - c / 2 - 1, msgWidth, c, 6, 6);
          g.setColor(16777215);
          g.fillRoundRect(centerX2 - msgWidth / 2, centerY2 - c / 2, msgWidth, c, 6, 6);
          g.setColor(0);
          drawText(g, 5, centerX, centerY - halfFontHeight,
                   Graphics.TOP | Graphics.HCENTER);
          return;
        }

        if (siteFailed) {
          g.setColor(0);
          g.fillRoundRect(centerX2 - msgWidth / 2 + 5, centerY2 - c / 2 + 5, msgWidth, c, 6, 6);
          g.fillRoundRect(centerX2 - msgWidth / 2 - 1, centerY2 - c / 2 - 1, msgWidth, c, 6, 6);
          g.setColor(16777215);
          g.fillRoundRect(centerX2 - msgWidth / 2, centerY2 - c / 2, msgWidth, c, 6, 6);
          g.setColor(0);
          drawText(g, 47, centerX, centerY - fontHeight,
                   Graphics.TOP | Graphics.HCENTER);
          g.setColor(accentColor);
          drawText(g, 6, centerX, centerY,
                   Graphics.TOP | Graphics.HCENTER);
          return;
        }

        g.setColor(16777215);
        g.fillRect(0, 0, screenWidth, screenHeight);

        g.setColor(accentColor2);
        drawText(g, 55, centerX, 0, Graphics.TOP | Graphics.HCENTER);
        g.setColor(accentColor);
        g.fillArc(- 10, 0, 20, fontHeight, 315, 90);
        g.fillArc(screenWidth - 10, 0, 20, fontHeight, 135, 90);
        int offsetY = fontHeight;

        g.setColor(0);

        try {
          int totalWidth = measureText(56) + labelPad + measureFixed(scoreDisplay, 4, 5, false);
          centerX2 = centerX - totalWidth / 2;
          int offsetX = centerX2
                        + drawText(g, 56, centerX2, offsetY, Graphics.TOP | Graphics.LEFT) + labelPad;
          drawText(g, 39, offsetX + drawFixed(g, offsetX, offsetY, scoreDisplay, 4, 5, false),
                   offsetY, Graphics.TOP | Graphics.LEFT);

          offsetY += fontHeight;
          g.drawLine(0, offsetY + 2, screenWidth, offsetY + 2);
          offsetY += 4;

          // Rows are chosen so that the last visible row can reach row 9. With fontHeight 16 on a
          // 320-pixel screen, listVisible is (320 - 48) / 35 + 1 = 8, so offsetRow 0 shows rows 0
          // to 8 and offsetRow 5 shows rows 3 to 9.
          int offsetRow = scoreOffset >> 10;
          final int listVisible = (screenHeight - fontHeight * 3) / ((fontHeight << 1) + 3) + 1;
          int last = Math.min(9, offsetRow + listVisible);
          int firstRow = Math.min(Math.min(offsetRow, 10 - listVisible + 1), 9);
          int end = Math.max(last, firstRow);

          for (int row = firstRow; row <= end; row++) {
            g.setColor(0);
            // Each entry takes two lines: rank and name, then the value below the name.
            offsetX = drawNumber(g, 0, offsetY, row + 1, 2, false, true, true);
            offsetX += drawText(g, 1, offsetX, offsetY, Graphics.TOP | Graphics.LEFT) + labelPad;
            g.setColor(255);
            g.drawString(scoreNames[row], offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
            int lineY = offsetY + fontHeight;
            drawText(g, 39, offsetX + drawFixed(g, offsetX, lineY,
                                                scoreValues[row], 4, 5, false),
                     lineY, Graphics.TOP | Graphics.LEFT);
            offsetY = lineY + (fontHeight + 3);
          }
        } catch (Exception e) {}

        // The reward panel is drawn last, over the list, in screen coordinates.
        if (tokenMessage != null) {
          resetGraphics(g);
          drawPanel(g, centerX, centerY,
                    screenWidth, fontHeight * 3, 16777215, accentColor2, accentColor, 3, 6);
          g.setColor(34816);
          int textY = centerY - fontHeight;
          g.drawString(tokenMessage,
                       centerX, textY,
                       Graphics.TOP | Graphics.HCENTER);
          textY += fontHeight;
          g.setColor(accentColor2);
          drawText(g, 6, centerX, textY,
                   Graphics.TOP | Graphics.HCENTER);
        }

        return;
      }
      case 3: { //Paused
        int msgW = Math.max(measureText(23), measureText(22)) + (labelPad << 1);
        int c = fontHeight << 1;
        int msgX = centerX - msgW / 2;
        int msgY = centerY - fontHeight;
        int rows = screenHeight / 10;
        int cols = screenWidth / 10;

        g.setColor(0);

        for (int y = 0; y < rows; y++) {
          g.drawLine(0, 5 + y * 5, screenWidth, 5 + y * 5);
        }

        for (int x = 0; x < cols; x++) {
          g.drawLine(5 + x * 5, 0, 5 + x * 5, screenHeight);
        }

        //Panel shadow
        g.setColor(0);
        g.fillRoundRect(msgX + 10, msgY + 10, msgW, c, 6, 6);
        //Panel border
        g.setColor(0);
        g.fillRoundRect(msgX - 1, msgY - 1, msgW + 2, c + 2, 6, 6);
        g.setColor(0xffffff);
        g.fillRoundRect(msgX, msgY, msgW, c, 6, 6);

        msgY = centerY - halfFontHeight;
        msgX = centerX;

        if (menuOpen) {
          g.setColor(16711680);
          this.drawText(g, 22, msgX, msgY,
                        Graphics.TOP | Graphics.HCENTER);
          return;
        }

        g.setColor(accentColor);
        this.drawText(g, 10, msgX, msgY,
                      Graphics.TOP | Graphics.HCENTER);
        return;
      }
      case 0: { //Loading Screen
        g.setColor(16777215);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // The text lines appear only once textData has been read. The progress line is centred
        // using the width of 99, so it does not shift as the digits change.
        if (textData != null) {
          int msgWidth = centerX;
          int c = font.getHeight() * 5;
          int msgY = centerY - c / 2;
          g.setColor(255);
          g.drawChars(textChars(9), 0, charCount, msgWidth, msgY, Graphics.TOP | Graphics.HCENTER);
          msgY += font.getHeight() + 2;
          g.setColor(47872);
          g.drawChars(textChars(8), 0, charCount, msgWidth, msgY, Graphics.TOP | Graphics.HCENTER);
          msgY += font.getHeight() + 2;
          g.drawChars(textChars(11), 0, charCount, msgWidth, msgY, Graphics.TOP | Graphics.HCENTER);
          msgY += font.getHeight() + 2;
          g.setColor(0);
          c = font.charsWidth(textChars(5), 0, charCount);
          c += font.charsWidth(digitPairs[99], 0, 2);
          c += font.charsWidth(textChars(4), 0, charCount);

          int msgX = centerX - c / 2;
          g.drawChars(textChars(5), 0, charCount, msgX, msgY, Graphics.TOP | Graphics.LEFT);
          msgX += font.charsWidth(textChars(5), 0, charCount);
          loadStep = Math.min(99, loadStep);
          g.drawChars(digitPairs[loadStep], 0, 2, msgX, msgY, Graphics.TOP | Graphics.LEFT);
          msgX += font.charsWidth(digitPairs[99], 0, 2);
          g.drawChars(textChars(4), 0, charCount, msgX, msgY, Graphics.TOP | Graphics.LEFT);
        }
        return;
      }
      default:
        break;
      }
    } catch (Exception e) {}
  }

  /**
   * Records the arrow's state: a press latches downPressed and a release latches downChanged until
   * the next clearKeys; the other arrows work the same way.
   */
  public static void setDownHeld(boolean keyDown) {
    downPressed = downPressed || keyDown;
    downChanged = downChanged || !keyDown;
    downHeld = keyDown;
  }

  public static void setUpHeld(boolean keyDown) {
    upPressed = upPressed || keyDown;
    upChanged = upChanged || !keyDown;
    upHeld = keyDown;
  }

  public static void setLeftHeld(boolean keyDown) {
    leftPressed = leftPressed || keyDown;
    leftChanged = leftChanged || !keyDown;
    leftHeld = keyDown;
  }

  public static void setRightHeld(boolean keyDown) {
    rightPressed = rightPressed || keyDown;
    rightChanged = rightChanged || !keyDown;
    rightHeld = keyDown;
  }

  /**
   * Only latches: selectHeld stays true after release until clearKeys, and there is no separate
   * held state for select.
   */
  public static void setSelectHeld(boolean keyDown) {
    selectHeld = selectHeld || keyDown;
    selectChanged = selectChanged || !keyDown;
  }

  /**
   * Resets the latches and the soft-key flags after each processed frame; the held arrow states
   * are kept because they follow the keys themselves.
   */
  private static void clearKeys() {
    downPressed = false;
    upPressed = false;
    leftPressed = false;
    rightPressed = false;
    selectHeld = false;

    downChanged = false;
    upChanged = false;
    leftChanged = false;
    rightChanged = false;
    selectChanged = false;

    for (int k = 25; k >= 0; k--) {
      keysPressed[k] = false;
    }
  }

  /**
   * Flags the item's id for the next update; ids must be below 26.
   */
  public static void markPressed(MenuItem option) {
    keysPressed[option.getId()] = true;
  }

  //Renders the digits and the decimal point into one strip image
  private void buildDigits() {
    // The strip is static and built once; later calls return at once.
    if (digitStrip != null) {
      return;
    }

    int offsetX = 0;
    digitWidths = new int[10 + 1];
    digitOffsets = new int[10 + 1];

    for (int z = 0; z < 10; z++) {
      // Cells are one pixel wider than the glyph, which leaves a gap between digits.
      digitWidths[z] = font.charWidth((char)('0' + z)) + 1;
      digitOffsets[z] = offsetX;
      offsetX += digitWidths[z];
    }

    digitOffsets[10] = offsetX;
    digitWidths[10] = measureText(0) + 1;
    offsetX += digitWidths[10];
    int height = font.getHeight();
    digitStrip = Image.createImage(offsetX, height);
    Graphics g = digitStrip.getGraphics();
    g.setFont(font);

    for (int n = 0; n < 10; n++) {
      g.setColor(0xffffff);
      g.fillRect(0, 0, digitWidths[n], height);
      g.setColor(0);
      g.drawChar((char)('0' + n), 0, 0,
                 Graphics.LEFT | Graphics.TOP);
      // Translating after each digit lets every glyph be drawn at 0, 0 in its own white cell.
      g.translate(digitWidths[n], 0);
    }

    g.setColor(0xffffff);
    g.fillRect(0, 0, digitWidths[10], height);
    g.setColor(0);
    drawText(g, 0, 0, 0, Graphics.LEFT | Graphics.TOP);
  }

  /**
   * Draws a 20-bit fixed point value as the whole part, text entry 1, a one-pixel gap and then
   * decimals digits of the fraction, zero padded, and returns the width. The sign is dropped.
   * Example: 12.5 units with 5 decimals draws 12, the separator and 50000.
   */
  private int drawFixed(Graphics g, int startX, int y, long value, int digits, int decimals, boolean flag) {
    long whole = Math.abs(value) >> 10 >> 10;
    long maxScale = 1;

    for (int q = 0; q < decimals; q++) {
      maxScale *= 10;
    }

    long fraction = Math.min(maxScale, (maxScale * (Math.abs(value) % (1 << 20))) >> 10 >> 10);
    int x = startX;
    x += drawNumber(g, x, y, whole, digits, false, false, false);
    x += drawText(g, 1, x, y, Graphics.TOP | Graphics.LEFT);
    x++;

    return x + drawNumber(g, x, y, fraction, decimals, false, true, true) - startX;
  }

  /**
   * Returns the width drawFixed would use for the same arguments.
   */
  private int measureFixed(long value, int digits, int decimals, boolean flag) {
    long whole = Math.abs(value) >> 10 >> 10;
    long maxScale = 1;

    for (int q = 0; q < decimals; q++) {
      maxScale *= 10;
    }

    long fraction = Math.min(maxScale, (maxScale * (Math.abs(value) % (1 << 20))) >> 10 >> 10);
    int width = measureDigits(whole, digits, false, false, false) + measureText(1);
    width++;

    return width + measureDigits(fraction, decimals, false, true, true);
  }

  /**
   * Returns the width drawNumber would use. Only the lowest digits places are shown, at most 10,
   * so 123 with 2 places gives 23. Leading zeros are drawn with zeroPad, left as blank space with
   * blankPad alone, and dropped otherwise; the units digit is always counted. A negative value
   * adds the width of entry 12 first.
   */
  private int measureDigits(long value, int digits, boolean compact, boolean zeroPad, boolean blankPad) {
    int width = 0;

    if (value < 0) {
      value = Math.abs(value);
      width = measureText(12);
    }

    int count = Math.min(digits, 10);
    for (int q = 0; q < count; q++) {
      digitBuf[q] = (int)(value % 10);
      value = value / 10;
    }

    boolean skip = true;

    for (int q = count - 1; q > 0; q--) {
      if (digitBuf[q] != 0) {
        skip = false;
      }

      if (zeroPad || !skip) {
        width += digitWidths[digitBuf[q]];
      }

      if (skip && blankPad && !zeroPad) {
        width += digitWidths[digitBuf[q]];
      }
    }

    return width + digitWidths[digitBuf[0]];
  }

  /**
   * Draws each digit by clipping to one cell and drawing the whole strip shifted left by that
   * digit's offset, so only that glyph shows. The caller's clip is saved and restored, and the
   * result is the width including any leading sign.
   */
  private int drawNumber(Graphics g, int startX, int offsetY, long value, int digits, boolean compact, boolean zeroPad, boolean blankPad) {
    int offsetX = startX;

    if (value < 0) {
      value = Math.abs(value);
      offsetX += drawText(g, 12, startX, offsetY, Graphics.LEFT | Graphics.TOP);
    }

    int count = Math.min(digits, 10);
    for (int q = 0; q < count; q++) {
      digitBuf[q] = (int)(value % 10);
      value = value / 10;
    }

    saveClip(g);

    boolean skip = true;

    for (int q = count - 1; q > 0; q--) {
      if (digitBuf[q] != 0) {
        skip = false;
      }

      if (zeroPad || !skip) {
        g.setClip(offsetX, offsetY, digitWidths[digitBuf[q]], fontHeight);
        g.drawImage(digitStrip, offsetX - digitOffsets[digitBuf[q]], offsetY,
                    Graphics.LEFT | Graphics.TOP);
        offsetX += digitWidths[digitBuf[q]];
      }

      if (skip && blankPad && !zeroPad) {
        offsetX += digitWidths[digitBuf[q]];
      }
    }

    g.setClip(offsetX, offsetY, digitWidths[digitBuf[0]], fontHeight);
    g.drawImage(digitStrip, offsetX - digitOffsets[digitBuf[0]], offsetY,
                Graphics.LEFT | Graphics.TOP);
    int end = offsetX + digitWidths[digitBuf[0]];
    restoreClip(g);
    return end - startX;
  }

  /**
   * Same pattern as saveInt, for one long.
   */
  private static void saveLong(long value, String recordName) {
    try {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      DataOutputStream o = new DataOutputStream(stream);
      o.writeLong(value);
      o.flush();
      byte[] dataToStore = stream.toByteArray();
      RecordStore store = RecordStore.openRecordStore(recordName, true);
      try {
        if (store.getNumRecords() == 0) {
          store.addRecord(dataToStore, 0, dataToStore.length);
        } else {
          store.setRecord(1, dataToStore, 0, dataToStore.length);
        }
      } catch (Exception e) {
        store.closeRecordStore();
        throw e;
      }

      try {o.close();} catch (Exception e) {}
      try {store.closeRecordStore(); } catch (Exception e) {}
    } catch (Exception e) {
      try {
        RecordStore.deleteRecordStore(recordName);
      } catch (Exception ee) {}
    }

    Runtime.getRuntime().gc();
  }

  /**
   * Writes a count followed by each int as record 1 of the store, replacing any previous record; a
   * failure deletes the store.
   */
  private static void saveIntArray(int[] values, String recordName, int unused) {
    try {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      DataOutputStream o = new DataOutputStream(stream);
      int length = values.length;
      o.writeInt(length);

      for (int n = 0; n < length; n++) {
        o.writeInt(values[n]);
      }

      o.flush();
      byte[] dataToStore = stream.toByteArray();
      RecordStore store = RecordStore.openRecordStore(recordName, true);
      try {
        if (store.getNumRecords() == 0) {
          store.addRecord(dataToStore, 0, dataToStore.length);
        } else {
          store.setRecord(1, dataToStore, 0, dataToStore.length);
        }
      } catch (Exception e) {
        store.closeRecordStore();
        throw e;
      }

      try {o.close();} catch (Exception e) {}
      try {store.closeRecordStore(); } catch (Exception e) {}
    } catch (Exception e) {
      try {
        RecordStore.deleteRecordStore(recordName);
      } catch (Exception ee) {}
    }

    Runtime.getRuntime().gc();
  }

  /**
   * Reads the long in record 1 of the named store; a missing record throws to the caller after the
   * store is closed.
   */
  private static long readLongRecord(String recordName) throws Exception {
    RecordStore store = null;

    try {
      store = RecordStore.openRecordStore(recordName, true);
      byte[] record;

      try {
        record = store.getRecord(1);
      } catch (Exception e) {
        store.closeRecordStore();
        throw e;
      }

      ByteArrayInputStream bytes = new ByteArrayInputStream(record);
      DataInputStream stream = new DataInputStream(bytes);
      long number = stream.readLong();

      try {
        stream.close();
        store.closeRecordStore();
      } catch (Exception e) {}

      store = null;
      Runtime.getRuntime().gc();
      return number;
    } catch (Exception e) {
      if (store != null) {
        try {
          store.closeRecordStore();
        } catch (Exception ee) {}
      }
      throw e;
    }
  }

  /**
   * Fills values from a count-prefixed record; a stored count larger than values.length throws
   * ArrayIndexOutOfBoundsException, which loadProgress treats as no save.
   */
  private static void loadIntArray(int[] values, String recordName) throws Exception {
    RecordStore store = null;

    try {
      store = RecordStore.openRecordStore(recordName, true);
      byte[] record;

      try {
        record = store.getRecord(1);
      } catch (Exception e) {
        store.closeRecordStore();
        throw e;
      }

      ByteArrayInputStream bytes = new ByteArrayInputStream(record);
      DataInputStream stream = new DataInputStream(bytes);
      int count = stream.readInt();

      for (int n = 0; n < count; n++) {
        values[n] = stream.readInt();
      }

      try {
        stream.close();
        store.closeRecordStore();
      } catch (Exception e) {}

      store = null;
      Runtime.getRuntime().gc();
    } catch (Exception e) {
      if (store != null) {
        try {
          store.closeRecordStore();
        } catch (Exception ee) {}
      }
      throw e;
    }
  }

  /**
   * Score screen logic. The first entry reads the cached table and resets scrolling. The next
   * frame sets sendPending, which submits the score and fetches the table. A failure sets
   * siteFailed and leads to the link screen.
   */
  private void handleScores() {
    // A reward message holds the rest of the screen until select dismisses it.
    if (tokenMessage != null) {
      if (selectHeld) {
        tokenMessage = null;
      }

      return;
    }

    if (!scoresLoaded) {
      setSoftKeys(null, null);
      scoreOffset = 0;
      scrollTempo = 0;

      try {
        // If either of these reads throws, the cached table is left as it is; only a failure while
        // reading the cache itself fills the table with UNKNOWN and -1.
        ScoreStore.readInt("uid");
        ScoreStore.readString("uname");

        try {
          RecordStore store = null;

          try {
            store = RecordStore.openRecordStore("sccn", true);
            byte[] record;

            try {
              record = store.getRecord(1);
            } catch (Exception e) {
              store.closeRecordStore();
              throw e;
            }

            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            DataInputStream stream = new DataInputStream(bytes);
            int count = stream.readInt();

            // Names are count-prefixed UTF strings; more than 10 would overrun scoreNames and lead
            // to the UNKNOWN defaults.
            for (int p = 0; p < count; p++) {
              scoreNames[p] = stream.readUTF();
            }

            try {
              stream.close();
              store.closeRecordStore();
            } catch (Exception e) {}

            store = null;
            Runtime.getRuntime().gc();
          } catch (Exception e) {
            if (store != null) {
              try {
                store.closeRecordStore();
              } catch (Exception ee) {}
            }
            throw e;
          }

          ScoreStore.readLongs(scoreValues, "scc");
        } catch (Exception e) {
          for (int p = 0; p < 10; p++) {
            scoreNames[p] = "UNKNOWN";
            scoreValues[p] = -1;
          }
        }
      } catch (Exception e) {}

      sendPending = false;
      scoresLoaded = true;
    } else if (sendPending) {
      setSoftKeys(null, null);

      try {
        WebClient client = new WebClient();
        // The server works in hundredths: 12.5 units are sent as 1250, and scoreDisplay is then
        // set from that rounded value as (1250 << 20) / 100.
        int units = (int)(scoreDisplay * 100 >> 20);
        client.submitScore(siteUrl + "/site/Scores/",
                           "YOUR_GAME_ID", units);
        if (client.tokens > 0) {
          tokenMessage = "+" + client.tokens + " tokens!";
        }

        client.fetchScores(siteUrl + "/site/Scores/",
                           "YOUR_GAME_ID");
        String[] names = client.names;
        int[] values = client.scores;
        scoreDisplay = units;
        scoreDisplay = (scoreDisplay << 20) / 100;

        for (int k = 0; k < names.length && k < 10; k++) {
          // Fetched hundredths are converted back to 20-bit units; at most ten are kept, and the
          // table is cached for later visits.
          scoreValues[k] = ((long)values[k] << 20) / 100;
          scoreNames[k] = names[k];
        }

        ScoreStore.writeLongs(scoreValues, "scc", -1);
        ScoreStore.writeStrings(scoreNames, "sccn");
      } catch (Exception e) {
        siteFailed = true;
      }

      sendPending = false;
    }

    // After a failure no soft keys are shown, and select or DONE moves on to the link screen.
    if (siteFailed) {
      setSoftKeys(null, null);

      if (keysPressed[24] || selectHeld) {
        siteFailed = false;
        showScreen(9);
      }

      return;
    }

    setSoftKeys(menuItems[24], menuItems[0]);

    if (downHeld) {
      if (scrollTempo >= 0) {
        // Holding a direction starts at 5 rows per second and speeds up by 1 row per second each
        // frame. scrollTempo is in 20-bit rows per frame, scoreOffset in 10-bit rows.
        scrollTempo = (int)(- (5L << 20) / canvas.getFrameRate());
      }

      scrollTempo = (int)(scrollTempo - (1L << 20) / canvas.getFrameRate());
    } else if (upHeld) {
      if (scrollTempo <= 0) {
        scrollTempo = (int)((5L << 20) / canvas.getFrameRate());
      }

      scrollTempo = (int)(scrollTempo + (1L << 20) / canvas.getFrameRate());
    } else {
      // Left or right flips spacebar and jumps back to the top of the list.
      if (leftPressed || rightPressed) {
        spacebar = !spacebar;
        scoreOffset = 0;
      }

      scrollTempo = 0;
    }

    // scrollTempo >> 10 converts the speed to the 10-bit offset, which is then held within rows 0
    // to 9.
    scoreOffset += scrollTempo >> 10;
    scoreOffset = Math.min(9 << 10, scoreOffset);
    scoreOffset = Math.max(0, scoreOffset);

    // DONE resets the score flags, so the next visit reads the cache again, and goes to the link
    // page.
    if (keysPressed[24]) {
      sendPending = false;
      siteFailed = false;
      scoresLoaded = false;
      showScreen(9); //show link page
      return;
    }

    // A score is queued only once; the submit runs in the sendPending branch on the next update,
    // so a paint can show the waiting panel in between.
    if (!scoreSent) {
      sendPending = true;
      scoreSent = true;
    }
  }
}
