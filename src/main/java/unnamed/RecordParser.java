/*
 * Fills one record object from a comma-separated text record whose kind is the character at index
 * 6. parseFields starts the shared AppContext.tokenizer at index 8, so index 7 is skipped. It then
 * reads a start index relative to a caller's base, followed by the numbers and strings for that
 * kind in a fixed order.
 */
package unnamed;

import multime.MultiME;

public final class RecordParser {
    static {
        MultiME.classLoaded("b");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("b");
    }

    public static void staticSuperCleaningRoutine() {
    }

    /**
     * Fields not read for a record's type keep whatever an earlier parseFields call left in them.
     */
    public char type;
    public int startIndex;
    public int amount;
    public int level;
    public String label;
    public String description;
    public String subtitle;
    public String extra;

    public RecordParser() {
    }

    /**
     * A numeric token that is not an integer makes Integer.parseInt throw NumberFormatException
     * partway through, after some fields are already set.
     */
    public final void parseFields(String record, int baseIndex) {
        char recordType = record.charAt(6);
        this.type = recordType;
        AppContext.tokenizer.begin(record, 8, ",");
        // The first token is an offset from baseIndex: with baseIndex 100 and token "5",
        // startIndex is 105.
        this.startIndex = baseIndex + Integer.parseInt(AppContext.tokenizer.nextToken());
        // Token order differs by type. A type outside '0' to '8' stores only type and startIndex.
        if (recordType == '0') {
            this.amount = Integer.parseInt(AppContext.tokenizer.nextToken());
            this.subtitle = AppContext.tokenizer.nextToken();
            this.extra = AppContext.tokenizer.nextToken();
            this.description = AppContext.tokenizer.nextToken();
            this.label = AppContext.tokenizer.nextToken();
        } else if (recordType == '1') {
            this.amount = Integer.parseInt(AppContext.tokenizer.nextToken());
            this.level = Integer.parseInt(AppContext.tokenizer.nextToken());
            this.description = AppContext.tokenizer.nextToken();
        } else if (recordType == '2') {
            this.amount = Integer.parseInt(AppContext.tokenizer.nextToken());
            this.label = AppContext.tokenizer.nextToken();
            this.subtitle = AppContext.tokenizer.nextToken();
            this.extra = AppContext.tokenizer.nextToken();
            this.description = AppContext.tokenizer.nextToken();
        } else if (recordType == '3') {
            this.amount = Integer.parseInt(AppContext.tokenizer.nextToken());
            this.level = Integer.parseInt(AppContext.tokenizer.nextToken());
            this.label = AppContext.tokenizer.nextToken();
            this.description = AppContext.tokenizer.nextToken();
        } else if (recordType == '4') {
            this.amount = Integer.parseInt(AppContext.tokenizer.nextToken());
        } else if (recordType == '5') {
            this.amount = Integer.parseInt(AppContext.tokenizer.nextToken());
        } else if (recordType == '6') {
            this.amount = Integer.parseInt(AppContext.tokenizer.nextToken());
        } else if (recordType == '7') {
            this.description = AppContext.tokenizer.nextToken();
        } else if (recordType == '8') {
            this.description = AppContext.tokenizer.nextToken();
        }

        // Empty subtitle and extra tokens are stored as null, while an empty description or label
        // stays an empty string.
        if ("".equals(this.subtitle)) {
            this.subtitle = null;
        }

        if ("".equals(this.extra)) {
            this.extra = null;
        }

    }
}
