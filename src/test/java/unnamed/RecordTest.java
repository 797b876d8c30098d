/*
 * Feeds comma-separated records to CommandRecord.parse and RecordParser.parseFields and checks
 * which fields each record type fills. The type is the character after "record". The first field
 * plus the second argument gives timestamp or startIndex, and later fields depend on the type.
 * Fields a type does not read keep their earlier values, so the assertions rely on the order of
 * the calls.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Command records: CommandRecord.parse and RecordParser.parseFields. */
public class RecordTest {

    @Before
    public void setUp() throws Exception {
        Client.start();
    }

    @Test
    public void commandRecordReadsTheFieldsOfEachType() {
        CommandRecord r = new CommandRecord();
        // Type '0' with base 100 gives timestamp 100 + 1 = 101 and amount 2, then name, tag, text
        // and label in that order.
        r.parse("record0,1,2,nm,tg,tx,lb", 100);
        assertEquals('0', r.recordType);
        assertEquals(101, r.timestamp);
        assertEquals(2, r.amount);
        assertEquals("nm", r.name);
        assertEquals("tg", r.tag);
        assertEquals("tx", r.text);
        assertEquals("lb", r.label);
        // Type 1 reads amount, count and text only.
        r.parse("record1,1,3,4,t1", 0);
        assertEquals(3, r.amount);
        assertEquals(4, r.count);
        assertEquals("t1", r.text);
        assertEquals("nm", r.name);                     // kept from the earlier parse
        // Type 2 reads amount, label, name, tag and text in that order.
        r.parse("record2,1,5,l2,,,t2", 0);
        assertEquals("l2", r.label);
        assertNull(r.name);                             // empty name and tag become null
        assertNull(r.tag);
        assertEquals("t2", r.text);
        // Type 3 reads amount, count, label and text.
        r.parse("record3,1,6,7,l3,t3", 0);
        assertEquals(7, r.count);
        assertEquals("l3", r.label);
        assertEquals("t3", r.text);
        // Types 4 to 6 read only the time and the amount: 100 + 30 = 130.
        for (char type = '4'; type <= '6'; type++) {
            r.parse("record" + type + ",30,7", 100);
            assertEquals(130, r.timestamp);
            assertEquals(7, r.amount);
        }
        r.parse("record7,1,seven", 0);
        assertEquals("seven", r.text);
        r.parse("record8,1,eight", 0);
        assertEquals("eight", r.text);
        r.parse("record9,9", 0);                         // other types set the time only
        assertEquals(9, r.timestamp);
        assertEquals("eight", r.text);
        // A non-numeric amount comes out of parse as NumberFormatException.
        try {
            r.parse("record1,1,x,2,t", 0);
            fail();
        } catch (NumberFormatException e) {
            // a numeric field that is not a number
        }
    }

    @Test
    public void recordParserReadsTheFieldsOfEachType() {
        RecordParser r = new RecordParser();
        // The same layout in RecordParser: startIndex 10 + 1 = 11, amount, then subtitle, extra,
        // description and label.
        r.parseFields("record0,1,2,sub,ext,desc,lab", 10);
        assertEquals(11, r.startIndex);
        assertEquals(2, r.amount);
        assertEquals("sub", r.subtitle);
        assertEquals("ext", r.extra);
        assertEquals("desc", r.description);
        assertEquals("lab", r.label);
        r.parseFields("record1,1,3,4,d1", 0);
        assertEquals(4, r.level);
        assertEquals("d1", r.description);
        // Empty subtitle and extra become null, unlike the description.
        r.parseFields("record2,1,5,l2,,,", 0);
        assertEquals("l2", r.label);
        assertNull(r.subtitle);
        assertNull(r.extra);
        assertEquals("", r.description);                // description may stay empty
        r.parseFields("record3,1,6,7,l3,d3", 0);
        assertEquals(7, r.level);
        assertEquals("l3", r.label);
        for (char type = '4'; type <= '6'; type++) {
            r.parseFields("record" + type + ",2,8", 0);
            assertEquals(8, r.amount);
        }
        r.parseFields("record7,1,d7", 0);
        assertEquals("d7", r.description);
        r.parseFields("record8,1,d8", 0);
        assertEquals("d8", r.description);
        // Types 7 and 8 set only the description, so label keeps "l3" from type 3.
        assertEquals("l3", r.label);
        try {
            // Even with the unknown type 'x' the first field is still parsed, so "one" throws.
            r.parseFields("recordx,one", 0);
            fail();
        } catch (NumberFormatException e) {
            // the first field must be a number
        }
    }
}
