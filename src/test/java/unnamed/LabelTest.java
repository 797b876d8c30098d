/*
 * Checks the sliding-label arithmetic of HintLabel and MenuLabel by drawing into an offscreen
 * image, after Client.start has brought up the MIDlet so the shared AppContext state and its font
 * are in place. Each drawAnimatedLabel call takes a frame number. The assertions trace how x or y
 * closes on its target, how stepsLeft counts down, and on which call true comes back. They also
 * check how measureLabelWidth depends on text and subText.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Sliding labels: HintLabel and MenuLabel. */
public class LabelTest {

    /**
     * An offscreen 176 by 100 target; the tests check positions and widths, never pixels.
     */
    Graphics g;

    @Before
    public void setUp() throws Exception {
        Client.start();
        g = Image.createImage(176, 100).getGraphics();
    }

    @Test
    public void hintLabelSlidesAStepOfWhatRemainsEachPeriod() {
        HintLabel label = new HintLabel();
        label.text = "Hi";
        label.targetX = 30;
        label.stepsLeft = 3;
        label.speed = 1;
        // From x 0 to target 30 with 3 steps left, each call moves the remaining distance divided
        // by the steps left: 30/3 = 10, then 20/2 = 10, then 10/1 = 10, and the call that uses the
        // last step returns true.
        assertFalse(label.drawAnimatedLabel(g, 0));
        assertEquals(10, label.x);
        assertFalse(label.drawAnimatedLabel(g, 1));
        assertEquals(20, label.x);
        assertTrue(label.drawAnimatedLabel(g, 2));
        assertEquals(30, label.x);
        assertFalse(label.drawAnimatedLabel(g, 3));     // counts on below 0
        assertEquals(-1, label.stepsLeft);

        label.x = 0;
        label.targetX = 4;
        label.targetY = 2;
        label.stepsLeft = 10;
        // With period 2, only even frame numbers advance the label, so frame 1 leaves stepsLeft at
        // 10.
        label.period = 2;
        label.drawAnimatedLabel(g, 1);                  // not this frame
        assertEquals(10, label.stepsLeft);
        label.drawAnimatedLabel(g, 2);                  // shrinks to the larger distance, 4
        // The x distance is 4 and the y distance 2, so stepsLeft is cut to 4 and the step taken
        // leaves 3; x moves 4/4 = 1.
        assertEquals(3, label.stepsLeft);
        assertEquals(1, label.x);

        assertEquals(AppContext.font.stringWidth("Hi"), label.measureLabelWidth());
        label.subText = "two lines";
        // 63 is the width this emulator's font gives once subText is set, instead of the plain
        // text width.
        assertEquals(63, label.measureLabelWidth());
        // Drawing with subText set is exercised only for not throwing.
        label.drawAnimatedLabel(g, 4);
    }

    @Test
    public void menuLabelSlidesTheSameWay() {
        MenuLabel label = new MenuLabel();
        label.subText = "wrapped";
        label.y = 10;
        label.targetY = 0;
        label.stepsLeft = 2;
        label.speed = 1;
        // y goes from 10 to 0 over 2 steps: 10/2 = 5 on the first call, then the remaining 5 on
        // the last, which returns true.
        assertFalse(label.drawAnimatedLabel(g, 0));
        assertEquals(5, label.y);
        assertTrue(label.drawAnimatedLabel(g, 1));
        assertEquals(0, label.y);
        label.speed = 0;
        label.stepsLeft = 1;
        assertTrue(label.drawAnimatedLabel(g, 2));      // counts down without moving
        assertEquals(0, label.y);
        // 49 is measured from subText "wrapped"; once subText is cleared, only text counts.
        assertEquals(49, label.measureLabelWidth());
        label.subText = null;
        label.text = "Menu";
        assertEquals(AppContext.font.stringWidth("Menu"), label.measureLabelWidth());
    }
}
