package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import multime.MultiME;

/**
 * Leaderboard state: a header of four fields followed by rows of three
 * fields, all stored as zero-terminated UTF-8 strings.
 */
public final class HighScores {

    public int    format;
    public boolean loaded;
    public String playerName;
    public String playerTag;
    public String extra = "";
    public int    score;
    public Vector rows;
    public long   maxScore;
    public long   minScore;

    static {
        MultiME.classLoaded("O00OOOO");
    }

    /**
     * Parse leaderboard data.
     * Returns true on success.
     */
    public final boolean parseData(byte[] data, int fmt) throws Exception {
        // Each field ends at a zero byte, and bytes after the last zero are ignored. Order is
        // name, tag, decimal score and extra, then rows of three fields.
        format   = fmt;
        rows     = new Vector();
        maxScore = minScore = 0;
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
                    // Leaderboard rows: groups of 3 fields
                    if (field % 3 == 0) {
                        if (current != null) rows.addElement(current);
                        current = new String[3];
                    }
                    current[field % 3] = s;
                    if (field % 3 == 0) {
                        // Column 0 of every row must be a decimal long.
                        long v = Long.parseLong(current[0]);
                        if (rows.isEmpty() || v > maxScore) maxScore = v;
                        if (rows.isEmpty() || v < minScore) minScore = v;
                    }
                } else if (field == 0) {
                    playerName = s;
                } else if (field == 1) {
                    playerTag = s;
                } else if (field == 2) {
                    score = Integer.parseInt(s);
                } else if (field == 3) {
                    extra = s;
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
                // a zero byte. Name "A", tag "T", score 5 and empty extra give A 0 T 0 5 0 0. rows
                // itself is cut to its last 22 entries.
                bos.write(playerName.getBytes("UTF-8"));
                bos.write(0);
                bos.write(playerTag.getBytes("UTF-8"));
                bos.write(0);
                bos.write(String.valueOf(score).getBytes("UTF-8"));
                bos.write(0);
                bos.write(extra.getBytes("UTF-8"));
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
