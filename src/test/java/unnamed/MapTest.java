/*
 * Sends map bytes over the loopback link and checks the MapView the program opens. The checks
 * cover which tile starts selected and how arrow keys move the selection with wrap-around. They
 * also cover how '*' switches between the overview and the default scale, what the FIRE popup
 * sends, and that truncated data opens nothing. The map helper builds the payload that
 * LauncherTest uses as well.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;

/** The map screen, opened by a map the server sends. */
public class MapTest {

    /**
     * Negative key codes passed to Client.key for the arrows, fire and the two soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    @Before
    public void setUp() throws Exception {
        Client.start();
    }

    // four tiles: A (1,1) id 10, B (3,1) id 11, an unexplored one (2,3) id 12, D (0,3) id 13
    static byte[] map() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {0, 0, 4, 1});
        out.write("Town\0".getBytes("UTF-8"));
        // Each tile's first byte packs its position as in the comment above: 0x30 is (0,3), low
        // nibble the column and high nibble the row. The third byte is the tile id.
        int[][] tiles = {{0x11, 0, 10}, {0x13, 0, 11}, {0x32, 5, 12}, {0x30, 2, 13}};
        String[] labels = {"A", "B", "Far away", "D"};
        for (int i = 0; i < tiles.length; i++) {
            out.write(new byte[] {(byte) tiles[i][0], (byte) tiles[i][1], (byte) tiles[i][2], 0});
            out.write((labels[i] + "\0").getBytes("UTF-8"));
        }
        // The two trailing bytes repeat the packed positions of tiles A and B.
        out.write(new byte[] {0x11, 0x13});
        return out.toByteArray();
    }

    @Test
    public void aMapSentOpensAndItsKeysMoveTheSelection() throws Exception {
        // 65535 in the tile slot selects the first tile; the popup test passes 11 and gets tile B,
        // whose id is 11.
        Client.sendBinary("#bin map town 65535 65535", map());
        MapView view = AppContext.host.mapView;
        assertSame(view, AppContext.host.displayables.lastElement());
        assertEquals("Town", view.title);
        assertEquals(0, view.selectedIndex);
        // LEFT from the first tile wraps to the last, index 3.
        Client.key(LEFT);
        assertEquals(3, view.selectedIndex);
        Client.key(RIGHT);
        assertEquals(0, view.selectedIndex);
        Client.key(DOWN);   // nearest tile of another row
        assertEquals(2, view.selectedIndex);
        Client.key(DOWN);   // from the bottom row back to the first tile
        assertEquals(0, view.selectedIndex);
        Client.key(UP);     // from the top row to the last tile
        assertEquals(3, view.selectedIndex);
        // The map opens in overview; '*' switches to the zoomed view with cellSize at
        // defaultScale, and a second '*' switches back.
        assertTrue(view.overview);
        Client.key('*');
        assertFalse(view.overview);
        assertEquals(view.defaultScale, view.cellSize);
        Client.key('*');
        assertTrue(view.overview);
        // Painting once in overview mode is exercised only for not throwing.
        Client.screen();
        // The right soft key closes the map, clearing host.mapView and taking the view off the
        // stack.
        Client.key(SOFT2);
        assertNull(AppContext.host.mapView);
        assertFalse(AppContext.host.displayables.contains(view));
    }

    @Test
    public void thePopupMovesLooksOrWarnsOfAnUnexploredTile() throws Exception {
        Client.sendBinary("#bin map town 11 65535", map());
        MapView view = AppContext.host.mapView;
        assertEquals(1, view.selectedIndex);  // the target tile
        // The first FIRE opens the popup and the second picks its first entry, sending a move for
        // the selected tile id; only the popup closes, the map stays on top.
        Client.key(FIRE);
        assertNotNull(view.popupMenu);
        Client.key(FIRE);
        assertEquals("~map move town 11", Client.command());
        assertNull(view.popupMenu);
        assertSame(view, AppContext.host.displayables.lastElement());

        // SOFT1 reopens the popup; DOWN then FIRE picks its second entry, a look.
        Client.key(SOFT1);
        Client.key(DOWN);
        Client.key(FIRE);
        assertEquals("~map look town 11", Client.command());

        Client.key(RIGHT);                    // the unexplored tile
        Client.key(FIRE);
        Client.key(FIRE);
        // For the unexplored tile nothing is sent; a warning panel is pushed on top instead.
        assertNull(Client.command());
        assertEquals("\u90a3\u4e2a\u5730\u65b9\u60a8\u5c1a\u672a\u63a2\u7d22\uff0c\u8bf7\u63a2\u7d22\u8fc7\u518d\u8bd5\u3002",
                Client.text(Client.top()));

        Client.key(FIRE);                     // close the warning; the popup's back key closes it too
        Client.key(FIRE);
        Client.key(SOFT2);
        assertNull(view.popupMenu);
        assertNull(Client.command());
    }

    @Test
    public void aCutMapIsNotShown() throws Exception {
        byte[] whole = map();
        // Twelve bytes hold the 4-byte header, the 5 bytes of "Town\0" and only 3 of the first
        // tile's 4, so reading runs out before a tile is complete.
        byte[] cut = new byte[12];
        System.arraycopy(whole, 0, cut, 0, cut.length);
        Client.sendBinary("#bin map town 65535 65535", cut);
        assertNull(AppContext.host.mapView);
        assertTrue(AppContext.host.displayables.isEmpty());
    }
}
