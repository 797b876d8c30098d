/*
 * Drives the client through the Client helpers and checks the result in two ways: the
 * RichTextRenderer items of the top panel, and whether a colour appears on screen through
 * Client.shown. Each test restarts the client, then sends server text such as "<pmg>", "<menu>" or
 * "<smg>" messages. The tests cover colour escape codes, icon tags, a photo that arrives later as
 * a binary frame, outlined and blinking text, scrolling of the selected menu line, and a system
 * message followed by plain text.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;

/** Rich text in panels, and the message panel. */
public class RichTextTest {

    /**
     * Packed 0xRRGGBB values, compared with screen pixels through Client.shown.
     */
    static final int RED = 0xff0018, GREEN = 0x03b903, BLACK = 0;

    /**
     * Client.start runs before every test, so no test builds on what an earlier one sent.
     */
    @Before
    public void setUp() throws Exception {
        Client.start();
    }

    @Test
    public void colourCodesSwitchAndReturnToTheDefault() throws Exception {
        Client.send("<pmg>\u001b1Red\u001baPlain");
        RichTextRenderer line = (RichTextRenderer) Client.top().items.elementAt(0);
        assertEquals("\u001b9\t\t\u001b1\tRed\t\u001b9\tPlain\t", line.formattedText);
        assertTrue(Client.shown(RED, 0, 0));
    }

    @Test
    public void largeAndSmallIconsAreDrawnFromTheirStrips() throws Exception {
        Client.send("<pmg>{warn}Alert{nb}new");
        assertTrue(Client.shown(0xe63c3c, 0, 0));   // second large cell
        assertTrue(Client.shown(0xff7828, 0, 0));   // first small cell
        assertFalse(Client.shown(0xf0c850, 0, 0));  // {p} is not used
        Client.send("<pmg>{p}{b}{unknown}");
        RichTextRenderer line = (RichTextRenderer) Client.top().items.elementAt(0);
        assertEquals(26, line.lineWidth);
        assertTrue(Client.shown(0x787878, 0, 0));
    }

    @Test
    public void aMissingPhotoGivesTheNoticeUntilItArrives() throws Exception {
        Client.send("<pmg>{`face}Me");
        // The assertion accepts the notice in either place: still queued in messagePanel.messages,
        // or already shown by Client.message().
        Client.settle();
        assertTrue(AppContext.messagePanel.messages.contains("\u56e0\u4e3a\u7f51\u7edc\u539f\u56e0\uff0c\u6682\u65f6\u65e0\u6cd5\u83b7\u53d6\u7167\u7247\u3002")
                || Client.message().startsWith("\u56e0\u4e3a"));
        // The frame's name "face" matches the "{`face}" tag, so once the frame arrives the photo's
        // fill colour 0x12ab34 reaches the screen.
        Client.sendBinary("#bin photo face", png(0x12ab34));
        assertTrue(Client.shown(0x12ab34, 0, 0));
    }

    @Test
    public void outlinedAndBlinkingText() throws Exception {
        Client.send("<pmg>\u00141888zBold");
        assertTrue(Client.shown(RED, 0, 0));
        Client.send("<pmg>\u001613Blink");
        // frameCount is set by hand inside a block synchronized on AppContext.host, so the test
        // chooses the blink phase: at 0 the red text shows, and at 5 green replaces it.
        synchronized (AppContext.host) {
            AppContext.frameCount = 0;
            assertTrue(Client.shown(RED, 0, 0));
            AppContext.frameCount = 5;
            assertTrue(Client.shown(GREEN, 0, 0));
            assertFalse(Client.shown(RED, 0, 0));
        }
    }

    @Test
    public void onlyTheSelectedWideLineScrolls() throws Exception {
        Client.send("<menu>Title|[1]A very long line of text that is wider than this menu|[2]Another long line that is wider than the menu too");
        RichTextRenderer selected = (RichTextRenderer) Client.top().items.elementAt(1);
        RichTextRenderer other = (RichTextRenderer) Client.top().items.elementAt(2);
        // Twenty screen() calls give the scroll time to move; only the selected line's scrollX
        // goes below 0.
        for (int i = 0; i < 20; i++) Client.screen();
        assertTrue(selected.scrollX < 0);
        assertEquals(0, other.scrollX);
    }

    @Test
    public void systemMessagesAndPlainTextShowOneAfterAnother() throws Exception {
        Client.send("<smg>{warn}first");
        Client.send("second");
        Client.screen();
        assertEquals("first", Client.message());
        assertTrue(AppContext.messagePanel.messages.contains("second"));
        // Polls every 50 ms for at most 10 seconds until "second" replaces "first"; past that
        // deadline the final assert fails.
        long end = System.currentTimeMillis() + 10000;
        while (!"second".equals(Client.message()) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("second", Client.message());
    }

    /**
     * Encodes a 12 by 12 image of one colour as PNG bytes with ImageIO, to serve as a photo
     * payload.
     */
    static byte[] png(int colour) throws Exception {
        BufferedImage image = new BufferedImage(12, 12, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 12; x++) for (int y = 0; y < 12; y++) image.setRGB(x, y, colour);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }
}
