/*
 * Keeps a fixed number of byte slots in a MIDP RecordStore named at construction. setArchiveAmount
 * sizes the store and fills each new record with a single -1 byte. setArchiveRecordByte and
 * getArchiveRecordByte then write and read slot index as record id index + 1, since record ids
 * start at 1. Each call opens and closes the store itself, and failures are printed, not thrown.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class ArchiveStore {
  private String recordName = null;

  public ArchiveStore(String name) { this.recordName = name; }

  public final void setArchiveAmount(byte value, boolean commit)
  {
    try {
      byte[] filler = { -1 };
      RecordStore store = RecordStore.openRecordStore(this.recordName, true);
      byte b1 = (byte)store.getNumRecords();
      // Too few records: add the difference, e.g. 3 existing records and value 5 add 2 filler
      // records.
      if ((b1 == 0) || (b1 < value)) {
        for (int i = 0; i < value - b1; i++) {
          store.addRecord(filler, 0, filler.length);
        }
        store.closeRecordStore();
      } else if (store.getNumRecords() != value) {
        // Too many records: with commit the store is deleted and rebuilt with exactly value
        // fillers; without it the count is only reported and the store is left as is.
        if (commit) {
          // recreate the store with exactly the requested number of records
          store.closeRecordStore();
          RecordStore.deleteRecordStore(this.recordName);
          RecordStore newStore = RecordStore.openRecordStore(this.recordName, true);
          for (int j = 0; j < value; j++) {
            newStore.addRecord(filler, 0, filler.length);
          }
          newStore.closeRecordStore();
        }
        else {
          System.out.println("Max=" + store.getNumRecords());
          System.out.println("SetArchiveAmount Error: RecordStore.getNumRecords() != " + value);
          store.closeRecordStore();
        }
      } else {
        store.closeRecordStore();
      }
    } catch (Exception e) {
      System.out.println("SetArchiveAmount Error:" + e.toString());
    }
  }

  public final boolean setArchiveRecordByte(byte[] bytes, byte index)
  {
    try
    {
      Object unused = null;

      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream dataStream = new DataOutputStream(byteStream);
      for (int i = 0; i < bytes.length; i++) {
        dataStream.writeByte(bytes[i]);
      }
      byte[] data = byteStream.toByteArray();
      dataStream.close();
      byteStream.close();

      // Opened without create, so a store that setArchiveAmount has not yet made throws here and
      // the method returns false.
      RecordStore store = RecordStore.openRecordStore(this.recordName, false);
      try {
        store.setRecord(index + 1, data, 0, data.length);
      } finally {
        store.closeRecordStore();
      }
      return true;
    }
    catch (Exception e) {
      System.out.println("SetArchiveRecordByte Error:" + e.toString() + " Index:" + index);
    }
    return false;
  }

  public final byte[] getArchiveRecordByte(byte index, short length)
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore(this.recordName, false);
      byte[] record;
      try {
        record = store.getRecord(index + 1);
      } finally {
        store.closeRecordStore();
      }

      // Copies only the first length bytes of the record; a record shorter than length throws and
      // the method returns null.
      byte[] result = new byte[length];
      for (int i = 0; i < result.length; i++) {
        result[i] = record[i];
        if (i == length - 1) {
          break;
        }
      }
      return result;
    }
    catch (Exception e) {
      System.out.println("GetArchiveRecordByte Error:" + e.toString() + " Index:" + index + " Length:" + length);
    }return null;
  }
}
