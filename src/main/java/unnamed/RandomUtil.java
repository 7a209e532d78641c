package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;

/**
 * Static helpers: the RMS records that keep options, cards and high scores, and the random numbers
 * of the levels.
 */
public final class RandomUtil {
    /** The one random source shared by every caller. */
    private static final Random random = new Random();

    /**
     * Returns record id of the store as a stream, or null when the store or the record does not
     * exist or the record is empty.
     */
    public static DataInputStream readRecord(String store, int id) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(store, false);
            byte[] data = recordStore.getRecord(id);
            if (data == null || data.length == 0) {
                return null;
            }
            return new DataInputStream(new ByteArrayInputStream(data));
        } catch (Exception e) {
            return null;
        } finally {
            close(recordStore);
        }
    }

    /**
     * Makes record id of the store hold data, creating the store and adding empty records below id
     * as needed, since RMS numbers records in the order they are added.
     */
    public static boolean writeRecord(String store, int id, byte[] data) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(store, true);
            // getNextRecordID is one above the highest record ever added.
            while (recordStore.getNextRecordID() <= id) {
                recordStore.addRecord(new byte[0], 0, 0);
            }
            recordStore.setRecord(id, data, 0, data.length);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            close(recordStore);
        }
    }

    /**
     * Deletes the whole store; a store that does not exist is no error.
     */
    public static void deleteRecord(String store) {
        try {
            RecordStore.deleteRecordStore(store);
        } catch (Exception e) {
        }
    }

    /**
     * Returns a number from 0 to n - 1.
     */
    public static int nextInt(int n) {
        return random.nextInt(n);
    }

    /**
     * Returns a number from low to high - 1.
     */
    public static int nextInRange(int low, int high) {
        return low + random.nextInt(high - low);
    }

    /**
     * Closes the store if it was opened.
     */
    private static void close(RecordStore recordStore) {
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
