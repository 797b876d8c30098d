/*
 * Fills one mutable record from a text line, using the shared AppContext.tokenizer. parse reads
 * the type character, then a timestamp offset, then the fields that type uses. Fields a type does
 * not read keep whatever an earlier parse stored, so a reused instance can carry stale values.
 */
package unnamed;

import multime.MultiME;

/**
 * Command record parsed from a comma-separated data line.
 */
public final class CommandRecord {
    /**
     * Only '0' to '8' read fields beyond the timestamp; any other character sets just the
     * timestamp.
     */
    public char   recordType; // type char '0'-'8'
    public int    timestamp;
    public int    amount;
    public int    count;
    public String label;
    public String text;
    public String name;
    public String tag;

    static {
        MultiME.classLoaded("O00O");
    }

    /**
     * Parse a command record; the type char is at index 6 and the fields
     * start at index 8. The first field is added to baseTimestamp.
     */
    public final void parse(String data, int baseTimestamp) {
        recordType = data.charAt(6);
        // The tokenizer is shared state, so no other code may call begin on it until the nextToken
        // calls below finish.
        AppContext.tokenizer.begin(data, 8, ",");
        // If the tokenizer yields 5, 10, 3 and hi from index 8 of a line whose type char is '1',
        // then with baseTimestamp 100 this gives timestamp 105, amount 10, count 3 and text hi.
        timestamp = baseTimestamp + Integer.parseInt(AppContext.tokenizer.nextToken());
        if (recordType == '0') {
            amount = Integer.parseInt(AppContext.tokenizer.nextToken());
            name   = AppContext.tokenizer.nextToken();
            tag    = AppContext.tokenizer.nextToken();
            text   = AppContext.tokenizer.nextToken();
            label  = AppContext.tokenizer.nextToken();
        } else if (recordType == '1') {
            amount = Integer.parseInt(AppContext.tokenizer.nextToken());
            count  = Integer.parseInt(AppContext.tokenizer.nextToken());
            text   = AppContext.tokenizer.nextToken();
        } else if (recordType == '2') {
            amount = Integer.parseInt(AppContext.tokenizer.nextToken());
            label  = AppContext.tokenizer.nextToken();
            name   = AppContext.tokenizer.nextToken();
            tag    = AppContext.tokenizer.nextToken();
            text   = AppContext.tokenizer.nextToken();
        } else if (recordType == '3') {
            amount = Integer.parseInt(AppContext.tokenizer.nextToken());
            count  = Integer.parseInt(AppContext.tokenizer.nextToken());
            label  = AppContext.tokenizer.nextToken();
            text   = AppContext.tokenizer.nextToken();
        } else if (recordType == '4') {
            amount = Integer.parseInt(AppContext.tokenizer.nextToken());
        } else if (recordType == '5') {
            amount = Integer.parseInt(AppContext.tokenizer.nextToken());
        } else if (recordType == '6') {
            amount = Integer.parseInt(AppContext.tokenizer.nextToken());
        } else if (recordType == '7') {
            text = AppContext.tokenizer.nextToken();
        } else if (recordType == '8') {
            text = AppContext.tokenizer.nextToken();
        }

        // An empty name or tag becomes null, so callers test for null only; only types '0' and '2'
        // assign these two fields.
        if ("".equals(name))  name = null;
        if ("".equals(tag))   tag  = null;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("O00O");
    }

    public static void staticSuperCleaningRoutine() {}
}
