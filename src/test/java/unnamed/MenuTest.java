package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {

    @Before
    public void setUp() throws Exception {
        Client.start();
    }

    @Test
    public void pmgShowsAndClosesOnAnyKey() throws Exception {
        Client.send("<pmg>hello");
        MenuPanel panel = Client.top();
        assertEquals(2, panel.kind);
        assertEquals("hello", Client.text((RichTextRenderer) panel.items.elementAt(0)));
        Client.key(Canvas.KEY_NUM0);
        assertNull(Client.top());
    }

    @Test
    public void menuItemPickedIsSentWithPrefix() throws Exception {
        Client.send("<menu(x:pick )>Title|[a]Alpha|[b]Beta|[c]Gamma");
        MenuPanel panel = Client.top();
        assertEquals(1, panel.headerCount);
        Client.key(-2);  // down
        Client.key(-5);  // fire
        assertEquals("pick b", Client.command());
        assertNull(Client.top());
    }
}
