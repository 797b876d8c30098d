package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Menus and dialogs built from the server's markup. */
public class MenuTest {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    @Before
    public void setUp() throws Exception {
        Client.start();
    }

    @Test
    public void menuSelectionWrapsAndAPickIsSentWithThePrefix() throws Exception {
        // The title is the one header line, so selectedIndex counts items only: UP from item 0
        // wraps to item 2, and DOWN from 2 wraps to 0.
        Client.send("<menu(x:pick )>Title|[a]Alpha|[b]Beta|[c]Gamma");
        MenuPanel panel = Client.top();
        assertEquals(3, panel.kind);
        assertEquals(1, panel.headerCount);
        Client.key(UP);
        assertEquals(2, panel.selectedIndex);
        Client.key(DOWN);
        assertEquals(0, panel.selectedIndex);
        Client.key(DOWN);
        // FIRE on item 1 sends the prefix followed by the bracketed key, "pick " + "b", and closes
        // the panel.
        Client.key(FIRE);
        assertEquals("pick b", Client.command());
        assertNull(Client.top());

        Client.send("<menu(x:pick )>Title|[a]Alpha|[b]Beta|[c]Gamma");
        // Number keys pick by position: KEY_NUM3 is the third item, Gamma.
        Client.key(Canvas.KEY_NUM3);
        assertEquals("pick c", Client.command());
        Client.send("<menu(x:pick )>Title|[a]Alpha");
        Client.key(Canvas.KEY_NUM5);  // no fifth item: ignored
        assertNotNull(Client.top());
    }

    @Test
    public void rightAndLeftPageThroughALongMenu() throws Exception {
        StringBuffer markup = new StringBuffer("<menu>Title");
        for (int i = 0; i < 40; i++) markup.append("|[" + i + "]Item " + i);
        Client.send(markup.toString());
        MenuPanel panel = Client.top();
        // page is how many items fit at once; RIGHT moves the selection forward by exactly that
        // and scrolls firstItem past the header, and LEFT undoes both.
        int page = panel.lastItem - panel.firstItem + 1;
        Client.key(RIGHT);
        assertEquals(page, panel.selectedIndex);
        assertTrue(panel.firstItem > panel.headerCount);
        Client.key(LEFT);
        assertEquals(0, panel.selectedIndex);
        assertEquals(panel.headerCount, panel.firstItem);
    }

    @Test
    public void anItemWithOptionsOpensThemAndSendsItemAndOption() throws Exception {
        Client.send("<menu(x:do )(c:[ x]Look|[ y]Take|[ z]Drop)>Bag|[s1]Sword\u0018z|[s2]Shield\u001802");
        Client.key(FIRE);
        MenuPanel options = Client.top().submenu;
        assertEquals(3, options.items.size());
        Client.key(DOWN);
        Client.key(FIRE);
        // The sent text joins prefix, item key and option key: "do " + "s1" + " y".
        assertEquals("do s1 y", Client.command());

        Client.send("<menu(x:do )(c:[ x]Look|[ y]Take|[ z]Drop)>Bag|[s1]Sword\u0018z|[s2]Shield\u001802");
        Client.key(Canvas.KEY_NUM2);
        options = Client.top().submenu;
        assertEquals(2, options.items.size());
        Client.key(DOWN);
        // SOFT1 confirms the selected option like FIRE and closes the whole menu.
        Client.key(SOFT1);
        assertEquals("do s2 z", Client.command());
        assertNull(Client.top());
    }

    @Test
    public void linkItemsQueueTheirMenuOrASelect() throws Exception {
        Client.send("<menu(x:go )(g:c)>People|[n1]Smith\u0018ab;[talk]Talk;[buy]Buy|[n2]Shop\u0018s7");
        Client.key(FIRE);
        // A further settle gives the frame loop time to build the queued link panel.
        Client.settle();
        MenuPanel link = Client.top();
        assertEquals('d', link.lastKey);
        assertEquals("Smith", Client.text((RichTextRenderer) link.items.elementAt(0)));
        assertEquals(AppContext.actionLabels[1], Client.text((RichTextRenderer) link.items.elementAt(2)));
        assertEquals(5, link.items.size());
        Client.key(Canvas.KEY_NUM3);
        assertEquals("go n1 talk", Client.command());

        // With no links, the "s7" item sends "select7" before the prefixed key.
        Client.send("<menu(x:go )>People|[n1]Smith\u0018ab|[n2]Shop\u0018s7");
        Client.key(Canvas.KEY_NUM2);
        assertEquals("select7 go n2", Client.command());
    }

    @Test
    public void dialogSoftKeysSendPrefixAndKey() throws Exception {
        // Dialogs react to soft keys only: SOFT1 sends the first choice's key and SOFT2 the
        // second, each after the prefix.
        Client.send("<pmg(x:ask )(c:[1]Yes|[0]No)>Sure?");
        Client.key(FIRE);  // not a soft key: the dialog stays
        assertNotNull(Client.top());
        Client.key(SOFT1);
        assertEquals("ask 1", Client.command());
        assertNull(Client.top());
        Client.send("<qmsg(x:ask )(c:[1]Yes|[0]No)>Sure?");
        assertEquals(7, Client.top().kind);
        Client.key(SOFT2);
        assertEquals("ask 0", Client.command());
        assertNull(Client.top());
    }

    @Test
    public void rightSoftKeyWalksBackTheGroupStackThenSendsQuestion() throws Exception {
        Client.send("<menu(g:b)>First|[1]One");
        Client.key(FIRE);
        assertEquals("1", Client.command());
        Client.send("<menu(x:m )(g:c)>Second|[2]Two");
        // Because the second menu carries (g:c) after a (g:b) menu, SOFT2 sends the prefix with
        // '?' and steps back to the first menu. A second SOFT2 then sends a bare '?' and empties
        // groupStack.
        Client.key(SOFT2);
        assertEquals("m ?", Client.command());
        Client.settle();
        MenuPanel first = Client.top();
        assertEquals("First", Client.text((RichTextRenderer) first.items.elementAt(0)));
        Client.key(SOFT2);
        assertEquals("?", Client.command());
        assertTrue(AppContext.groupStack.empty());
        assertNull(Client.top());
    }

    @Test
    public void aTextInputItemOpensTheTextBoxAndSendsTheAnswer() throws Exception {
        // (@) turns a key starting with '1' into text input: the rest of the key, "Your words",
        // titles the TextBox. OK then sends the prefix plus the typed text and returns to the host
        // canvas.
        Client.send("<menu(x:say )(@)>Talk|[1Your words]Speak|[2]Other");
        Client.key(Canvas.KEY_NUM2);  // not a "1" item: nothing happens
        assertNotNull(Client.top());
        Client.key(Canvas.KEY_NUM1);
        TextBox box = (TextBox) AppContext.display.getCurrent();
        assertEquals("Your words", box.getTitle());
        box.setString("hello there");
        // The command is fired through the emulator's display access, as a user choosing OK would.
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(new Command("OK", Command.OK, 1), box);
        assertEquals("say hello there", Client.command());
        assertSame(AppContext.host, AppContext.display.getCurrent());
    }

    @Test
    public void longTextScrollsWithItsArrows() throws Exception {
        StringBuffer markup = new StringBuffer("<pmg>");
        for (int i = 0; i < 30; i++) markup.append("line " + i + "\u001a");
        Client.send(markup.toString());
        MenuPanel panel = Client.top();
        assertTrue(panel.totalHeight > panel.bottom - panel.top);
        // The 0xffff00 arrow is painted near the bottom edge while more text follows, and is
        // absent at the top before any scrolling.
        assertTrue(Client.shown(0xffff00, panel.bottom - 12, panel.bottom));
        assertFalse(Client.shown(0xffff00, panel.top - 4, panel.top + 12));
        Client.key(DOWN);
        Client.key(DOWN);
        assertEquals(2, panel.firstItem);
        Client.key(UP);
        assertEquals(1, panel.firstItem);
        Client.key(RIGHT);
        Client.key(LEFT);             // a page back lands where the page began
        assertEquals(1, panel.firstItem);
        // KEY_NUM0 closes the text panel.
        Client.key(Canvas.KEY_NUM0);
        assertNull(Client.top());
    }
}
