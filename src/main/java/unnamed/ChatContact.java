package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import multime.MultiME;

/**
 * A private chat contact: a header of four fields followed by its messages as rows of three
 * fields, all stored as zero-terminated UTF-8 strings.
 */
public final class ChatContact {

    public int    recordId;
    public boolean loaded;
    public String account;
    public String nickname;
    public String flag = "";
    public int    unreadCount;
    public Vector rows;
    public long   maxTime;
    public long   minTime;

    static {
        MultiME.classLoaded("O00OOOO");
    }

    /**
     * Reads a contact back from its record.
     * Returns true on success.
     */
    public final boolean parseData(byte[] data, int id) throws Exception {
        // Each field ends at a zero byte, and bytes after the last zero are ignored. Order is
        // account, nickname, decimal unread count and flag, then rows of three fields.
        recordId = id;
        rows     = new Vector();
        maxTime = minTime = 0;
        String[] current = null;
        int i = 0;
        int field = 0;

        for (int j = 0; j < data.length; j++) {
            if (data[j] == 0) {
                byte[] tmp = new byte[j - i];
                System.arraycopy(data, i, tmp, 0, tmp.length);
                String s = new String(tmp, "UTF-8");

                // Row fields begin at a multiple of 3, so field % 3 gives the column and 0 starts
                // a new row.
                if (field >= 4) {
                    // Message rows: groups of 3 fields
                    if (field % 3 == 0) {
                        if (current != null) rows.addElement(current);
                        current = new String[3];
                    }
                    current[field % 3] = s;
                    if (field % 3 == 0) {
                        // Column 0 of every row must be a decimal long.
                        long v = Long.parseLong(current[0]);
                        if (rows.isEmpty() || v > maxTime) maxTime = v;
                        if (rows.isEmpty() || v < minTime) minTime = v;
                    }
                } else if (field == 0) {
                    account = s;
                } else if (field == 1) {
                    nickname = s;
                } else if (field == 2) {
                    unreadCount = Integer.parseInt(s);
                } else if (field == 3) {
                    flag = s;
                    field = 5; // rows start at field 6
                }

                i = j + 1;
                field++;
            }
        }

        // A final row with fewer than three fields is kept with null entries.
        if (current != null) rows.addElement(current);
        loaded = true;
        // Always returns true; bad data throws instead.
        return true;
    }

    /** Serialise the data in the format read by parseData, keeping at most 22 rows. */
    public final byte[] toBytes() {
        ByteArrayOutputStream bos = null;
        try {
            try {
                bos = new ByteArrayOutputStream();
                // Output is the four header fields, then each row's three fields, each followed by
                // a zero byte. Account "A", nickname "T", 5 unread and an empty flag give
                // A 0 T 0 5 0 0. rows itself is cut to its last 22 entries.
                bos.write(account.getBytes("UTF-8"));
                bos.write(0);
                bos.write(nickname.getBytes("UTF-8"));
                bos.write(0);
                bos.write(String.valueOf(unreadCount).getBytes("UTF-8"));
                bos.write(0);
                bos.write(flag.getBytes("UTF-8"));
                bos.write(0);
                while (rows.size() > 22) rows.removeElementAt(0);
                for (int i = 0; i < rows.size(); i++) {
                    String[] row = (String[]) rows.elementAt(i);
                    for (int j = 0; j < row.length; j++) {
                        if (row[j] != null) bos.write(row[j].getBytes("UTF-8"));
                        bos.write(0);
                    }
                }
                return bos.toByteArray();
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        } finally {
            if (bos != null) {
                try { bos.close(); } catch (IOException io) {}
            }
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("O00OOOO");
    }

    public static void staticSuperCleaningRoutine() {}
}
