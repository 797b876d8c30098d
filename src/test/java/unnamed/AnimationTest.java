/*
 * Checks through Client that a sprite missing when a message names it is requested once with "#ch
 * 60 NAME" and drawn once its "#bin ch" data arrives. It also checks that the name list in "#chs"
 * drops its oldest entry once it grows past thirty.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;

/** Animations asked for on demand and kept in NpcMenu's cache. */
public class AnimationTest {

    @Before
    public void setUp() throws Exception {
        Client.start();
        NpcMenu.staticSuperCleaningRoutine();
        NpcMenu.staticClinitSuperClone();
    }

    // one frame of one 12 by 12 column in a colour
    static byte[] strip(int colour) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {0, 0, 12, 12, 0, 0, 1, 0, 1, 0});
        // The header bytes are followed by a PNG of one colour from RichTextTest.png.
        out.write(RichTextTest.png(colour));
        return out.toByteArray();
    }

    @Test
    public void aMissingSpriteIsAskedForOnceThenStoredAndDrawn() throws Exception {
        Client.send("<pmg>{.hero}Hi");
        assertEquals("#ch 60 hero", Client.command());
        Client.send("<pmg>{.hero}again");
        // A second message for the same name sends nothing while the first request is outstanding.
        assertNull(Client.command());
        Client.sendBinary("#bin ch hero", strip(0x5a7a9a));
        assertEquals("#chs hero", Client.command());
        assertNull(NpcMenu.lastMissingName);
        // The sprite's colour must show up at 0,0 after the data arrives.
        assertTrue(Client.shown(0x5a7a9a, 0, 0));
    }

    @Test
    public void pastThirtyHeldTheOldestGoes() throws Exception {
        byte[] data = strip(0x102030);
        for (int i = 0; i <= 30; i++) {
            Client.sendBinary("#bin ch n" + i, data);
        }
        String held = null;
        // held ends as the last command before the first one ending in "n30".
        for (String s; (s = Client.command()) != null && !s.endsWith("n30"); ) held = s;
        assertTrue(held.startsWith("#chs n0,n1,"));
        Client.sendBinary("#bin ch n31", data);
        String last = Client.command();
        // After n31 the list starts at n1 and ends with n30,n31, so only n0 was dropped.
        assertTrue(last.startsWith("#chs n1,n2,"));
        assertTrue(last.endsWith(",n30,n31"));
    }
}
