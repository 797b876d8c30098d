package multime;

import java.io.PrintStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Stand-in for the MultiME launcher's runtime, which no registry serves. It holds only the
 * members that this suite calls: class keys are recorded, record stores are handed on to the
 * MIDP RecordStore, and out is the standard output.
 */
public final class MultiME {

    public static PrintStream out = System.out;
    public static Vector loadedKeys = new Vector();

    public static void classLoaded(String key) {
        loadedKeys.addElement(key);
    }

    public static RecordStore openRecordStore(String name, boolean create, String key)
            throws RecordStoreException {
        return RecordStore.openRecordStore(name, create);
    }

    public static void deleteRecordStore(String name, String key) throws RecordStoreException {
        RecordStore.deleteRecordStore(name);
    }
}
