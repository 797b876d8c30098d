/*
 * Checks three sprite readers against hand-built byte layouts. strip() writes header bytes
 * followed by a PNG of three 4-pixel coloured columns. AnimatedImage and SpriteAnimation parse
 * that strip and draw into a 64 by 64 off-screen Image, and pixel() reads single pixels back. The
 * SpriteFrames test builds a longer layout of animation names, offsets and parts, then uses an
 * AnimatedImage as its drawer. It checks both the values drawFrame returns and where the mirrored
 * and unmirrored images land. clear() paints the target white between draws, so a check cannot see
 * an earlier draw.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Sprite strips (AnimatedImage, SpriteAnimation) and skeletal animation (SpriteFrames). */
public class SpriteTest {

    /**
     * Colour of each 4-pixel strip column, looked up as x / 4: x 0 to 3 is red, 4 to 7 green and 8
     * to 11 blue.
     */
    static final int[] COLUMN = {0xff0000, 0x00ff00, 0x0000ff};
    /**
     * target and g are recreated before every test.
     */
    Image target;
    Graphics g;

    @Before
    public void setUp() throws Exception {
        Client.start();
        target = Image.createImage(64, 64);
        g = target.getGraphics();
    }

    // two frames: frame 0 shows columns 2 then 1, frame 1 column 0; a strip of three 4 by 4 columns
    static byte[] strip() throws Exception {
        BufferedImage image = new BufferedImage(12, 4, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 12; x++) for (int y = 0; y < 4; y++) image.setRGB(x, y, COLUMN[x / 4]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {0, 0, 4, 4, 0, 0, 2, 0, 2, 3, 2, 1, 0});
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private int pixel(int x, int y) {
        int[] rgb = new int[1];
        // Reads one pixel, then masks with 0xffffff to drop the alpha byte so the value compares
        // directly with COLUMN entries.
        target.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    private void clear() {
        // The clip is reset first, so the white fill covers the whole target whatever clip was set
        // last.
        g.setClip(0, 0, 64, 64);
        g.setColor(0xffffff);
        g.fillRect(0, 0, 64, 64);
    }

    @Test
    public void animatedImageReadsItsLayoutAndDrawsTheRightColumn() throws Exception {
        AnimatedImage strip = new AnimatedImage(strip(), "s");
        assertEquals(4, strip.width);
        assertArrayEquals(new byte[] {0, 2, 3}, strip.frameOffsets);
        assertArrayEquals(new byte[] {2, 1, 0}, strip.frameColumns);
        assertEquals(12, strip.image.getWidth());

        strip.drawFrame(g, 20, 30, 0, 0);               // column centred on 28, bottom at 30
        // With x 20 the +8 shift gives a centre of 28, so the 4-wide column spans x 26 to 29. The
        // bottom at 30 gives rows 26 to 29. Pixel (27, 28) falls inside it, and (23, 28) lies to
        // its left and stays white.
        assertEquals(COLUMN[2], pixel(27, 28));
        assertEquals(0xffffff, pixel(23, 28));
        strip.drawFrame(g, 20, 30, 0, 1);
        assertEquals(COLUMN[1], pixel(27, 28));
        strip.drawFrame(g, 20, 30, 5, 0);               // past the frames: the first value
        assertEquals(COLUMN[2], pixel(27, 28));
        // With facing 1 and the value 7, drawWithState draws column 0 and records the image width,
        // 4, in npc.npcWidth.
        NpcMenu npc = new NpcMenu();
        npc.facing = 1;
        strip.drawWithState(g, npc, 20, 30, 7);
        assertEquals(COLUMN[0], pixel(27, 28));
        assertEquals(4, npc.npcWidth);
        strip.drawFrameAt(g, 40, 30, 1);                // no +8 shift
        // Without the shift the column is centred on 40 and spans x 38 to 41, so pixel 39 is
        // inside.
        assertEquals(COLUMN[1], pixel(39, 28));
        strip.drawSegment(g, 50, 10, 4);
        assertEquals(COLUMN[0], pixel(51, 11));

        clear();
        // (byte) 255 is stored as -1. With it as entry 0, drawFrame leaves the pixel white after
        // clear().
        strip.frameColumns[0] = (byte) 255;
        strip.drawFrame(g, 20, 30, 0, 0);
        assertEquals(0xffffff, pixel(27, 28));
    }

    @Test
    public void spriteAnimationReadsTheSameLayout() throws Exception {
        SpriteAnimation sprite = new SpriteAnimation(strip(), "s");
        assertArrayEquals(new byte[] {2, 1, 0}, sprite.frameColumns);
        NpcMenu npc = new NpcMenu();
        npc.facing = 0;
        // With facing 0 and the value 1, this draws column 1 and stores the height, 4, in
        // npc.npcHeight.
        sprite.drawWithState(g, npc, 20, 30, 1);
        assertEquals(COLUMN[1], pixel(27, 28));
        assertEquals(4, npc.npcHeight);
        sprite.drawFrameAt(g, 40, 30, 2);
        assertEquals(COLUMN[0], pixel(39, 28));
        clear();
        // drawFrame(g, 20, 30, 0, 1) reads entry 1, as the AnimatedImage test shows, so that entry
        // is the one spoiled here.
        sprite.frameColumns[1] = (byte) 255;
        sprite.drawFrame(g, 20, 30, 0, 1);
        assertEquals(0xffffff, pixel(27, 28));
    }

    @Test
    public void spriteFramesReadsItsPartsAndStepsTowardTheTarget() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {0, 0, 3, 1});
        // The names sit in 4-byte fields; the asserts show that "run " loses its trailing space.
        out.write("run walkidle".getBytes("UTF-8"));
        // These three values come back as the shorts 29, 36 and 53. They are byte positions in the
        // buffer: 4 + 12 + 8 header bytes plus the 5 of "body\0" make 29, where run's 7-byte part
        // starts. Walk's 17 bytes then begin at 36, and idle's 7 bytes begin at 53.
        out.write(new byte[] {29, 0, 36, 0, 53, 0, 0, 0});
        out.write("body\0".getBytes("UTF-8"));
        out.write(new byte[] {0, 0, 1, 1, 0, 0, -1});
        out.write(new byte[] {2, 1, 1, 0, 0, 0, -1, 1, 1, 3, 0, -1, 1, 2, 0, 0, -1});
        out.write(new byte[] {0, 0, 1, 0, 0, 0, -1});
        SpriteFrames frames = new SpriteFrames(out.toByteArray(), "b");
        assertArrayEquals(new String[] {"run", "walk", "idle"}, frames.names);
        assertArrayEquals(new short[] {29, 36, 53}, frames.offsets);
        // The parsed chunk name gets ".ch" appended.
        assertArrayEquals(new String[] {"body.ch"}, frames.chunkNames);
        assertEquals(17, frames.frames[1].length);
        assertEquals(7, frames.frames[2].length);

        frames.drawer = new AnimatedImage(strip(), "body");
        // Only the call that returns 0 is followed by pixel checks.
        assertEquals(-1, frames.drawFrame(g, "walk", (byte) 0, 0, 30, 40, 30, 2, 1));
        assertEquals(1, frames.drawFrame(g, "walk", (byte) 0, 0, 30, 40, 30, 0, 3));
        assertEquals(0, frames.drawFrame(g, "walk", (byte) 0, 0, 30, 40, 30, 0, 1));
        assertEquals(COLUMN[1], pixel(42, 28));         // at 40 + 3, image 1
        clear();
        // With a facing byte of 1, walk is mirrored, and the earlier position, x 42, stays white
        // after clear().
        frames.drawFrame(g, "walk", (byte) 1, 0, 30, 40, 30, 0, 1);
        assertEquals(COLUMN[0], pixel(36, 28));         // mirrored: 40 - 3, image 2
        assertEquals(0xffffff, pixel(42, 28));
        clear();
        frames.drawFrame(g, "run", (byte) 1, 0, 30, 40, 30, 0, 0);
        assertEquals(COLUMN[1], pixel(39, 28));         // no mirroring allowed: image 1 at 40
    }
}
