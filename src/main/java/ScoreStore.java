import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Record 1 of a named store holds each value, in the layouts FlowerGame reads and writes itself:
 * an int, one UTF string, or a count followed by that many longs or UTF strings. A read throws
 * when the record is missing; a failed write deletes the store.
 */
public final class ScoreStore {
  public static int readInt(String recordName) throws Exception {
    DataInputStream stream = readRecord(recordName);
    int number = stream.readInt();
    stream.close();
    return number;
  }

  public static String readString(String recordName) throws Exception {
    DataInputStream stream = readRecord(recordName);
    String text = stream.readUTF();
    stream.close();
    return text;
  }

  public static void readLongs(long[] values, String recordName) throws Exception {
    DataInputStream stream = readRecord(recordName);
    // Reads as many longs as the record's count says; values must have room for all of them.
    int count = stream.readInt();

    for (int n = 0; n < count; n++) {
      values[n] = stream.readLong();
    }

    stream.close();
  }

  public static void writeLongs(long[] values, String recordName, int unused) {
    try {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      DataOutputStream o = new DataOutputStream(stream);
      o.writeInt(values.length);

      for (int n = 0; n < values.length; n++) {
        o.writeLong(values[n]);
      }

      o.flush();
      writeRecord(stream.toByteArray(), recordName);
    } catch (Exception e) {
      // Any failure deletes the whole store, so a later read throws rather than returning the old
      // value.
      deleteStore(recordName);
    }
  }

  public static void writeStrings(String[] values, String recordName) {
    try {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      DataOutputStream o = new DataOutputStream(stream);
      o.writeInt(values.length);

      for (int n = 0; n < values.length; n++) {
        // A null string, or one over 65535 UTF-8 bytes, throws here, and that deletes the store.
        o.writeUTF(values[n]);
      }

      o.flush();
      writeRecord(stream.toByteArray(), recordName);
    } catch (Exception e) {
      deleteStore(recordName);
    }
  }

  /**
   * Reads record 1 whole and closes the store. Throws when the store has no record 1.
   */
  private static DataInputStream readRecord(String recordName) throws Exception {
    // Opening with create set makes an empty store when none exists, so a missing value throws
    // from getRecord, not here.
    RecordStore store = RecordStore.openRecordStore(recordName, true);
    byte[] record;

    try {
      record = store.getRecord(1);
    } finally {
      try {
        store.closeRecordStore();
      } catch (Exception e) {}
    }

    Runtime.getRuntime().gc();
    // The record bytes are held in memory, so the stream can still be read after the store is
    // closed.
    return new DataInputStream(new ByteArrayInputStream(record));
  }

  private static void writeRecord(byte[] dataToStore, String recordName) throws Exception {
    RecordStore store = RecordStore.openRecordStore(recordName, true);

    try {
      // Only record 1 is used: a fresh store's first record gets id 1, and later writes replace
      // it.
      if (store.getNumRecords() == 0) {
        store.addRecord(dataToStore, 0, dataToStore.length);
      } else {
        store.setRecord(1, dataToStore, 0, dataToStore.length);
      }
    } finally {
      try {
        store.closeRecordStore();
      } catch (Exception e) {}
    }

    Runtime.getRuntime().gc();
  }

  private static void deleteStore(String recordName) {
    try {
      // Fails silently, e.g. when there is no such store.
      RecordStore.deleteRecordStore(recordName);
    } catch (Exception e) {}
  }
}
