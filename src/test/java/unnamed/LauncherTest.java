/*
 * Fills the static caches of NpcMenu, MapView and RichTextRenderer by sending a map and loading
 * menu lines. The cleaning hooks are then run to null them, and the clone hooks to bring them
 * back. After that the palette matches the saved one, and a second map loads its marker image
 * again.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The launcher's hooks: cleaning empties the static state, and the clone restores it. */
public class LauncherTest {

    @Before
    public void setUp() throws Exception {
        Client.start();
    }

    @Test
    public void cleaningThenCloningEmptiesAndRestoresTheCaches() throws Exception {
        Client.sendBinary("#bin map town 65535 65535", MapTest.map());
        assertNotNull(MapView.markerImage);
        int[] palette = RichTextRenderer.colorPalette;
        NpcMenu.loadMenuLines("0123456789<pmg>line");
        // Restarting empties the host's views, so no map is showing while the statics are cleared.
        Client.start();  // the map is no longer shown

        NpcMenu.staticSuperCleaningRoutine();
        MapView.staticSuperCleaningRoutine();
        RichTextRenderer.staticSuperCleaningRoutine();
        assertNull(MapView.markerImage);
        assertNull(RichTextRenderer.colorPalette);
        assertNull(NpcMenu.menuLines);

        NpcMenu.staticClinitSuperClone();
        MapView.staticClinitSuperClone();
        RichTextRenderer.staticClinitSuperClone();
        assertArrayEquals(palette, RichTextRenderer.colorPalette);
        // After cloning, asking for an unknown animation returns null and makes the client send a
        // request naming it, read back on the next line.
        assertNull(NpcMenu.getAnimation("gone"));
        assertEquals("#ch 60 gone", Client.command());
        Client.sendBinary("#bin map town 65535 65535", MapTest.map());
        assertNotNull(MapView.markerImage);
        assertTrue(multime.MultiME.loadedKeys.contains("O000OO"));
    }
}
