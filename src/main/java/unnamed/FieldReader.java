/*
 * Splits a string into fields on successive nextToken calls and keeps its position between calls.
 * begin must come before nextToken, and each user of the shared instance in AppContext restarts
 * it. The constructor fills hintLines from a resource.
 */
package unnamed;

import java.util.Vector;

/**
 * Splits a text at a delimiter, one field a call, and holds the hint lines.
 */
public final class FieldReader {

    public Vector hintLines = new Vector();
    private String text;
    private int pos;
    private String delim;

    public FieldReader() {
        // 提示语资源: UTF-8, 每行一条
        try {
            begin(new String(AppContext.readResource("/hints.txt"), "UTF-8"), 0, "\n");
            String line;
            while ((line = nextToken()) != null) {
                if (line.length() > 0) hintLines.addElement(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void begin(String text, int pos, String delim) {
        this.text = text;
        this.pos = pos;
        this.delim = delim;
    }

    // 返回到下一个分隔符为止的字段, 位置移到分隔符首字符之后
    public final String nextToken() {
        // A position past the end means the last field has been given. A trailing delimiter still
        // yields one empty field, so "a|" gives "a", then "", then null.
        if (pos > text.length()) return null;
        int end = text.indexOf(delim, pos);
        if (end < 0) end = text.length();
        String s = text.substring(pos, end);
        pos = end + 1;
        return s;
    }
}
