/*
 * Shows queued messages one at a time, and paint advances the queue itself, so display time is
 * counted in paint calls rather than clock time.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * System messages and hints, shown one at a time at the top of the screen.
 */
public final class MessagePanel {

    public Vector messages = new Vector();   // 等待显示的消息
    public RichTextRenderer textBlock;       // 正在显示的一行
    public int textIndex;
    public int scrollY;                      // 从 -lineHeight 滑到 0
    public int elapsed;                      // 已显示的帧数

    public final void paint(Graphics g) {
        // 显示够了就换下一条
        if (textBlock == null || elapsed > 60) {
            textBlock = null;
            if (messages.size() > 0) {
                textBlock = new RichTextRenderer();
                textBlock.layoutText((String) messages.elementAt(0), 0, 1000, '9', '9');
                messages.removeElementAt(0);
                textIndex++;
                // The line starts one line height above the screen and moves down 1 pixel per
                // paint until it rests at 0.
                scrollY = -textBlock.lineHeight;
                elapsed = 0;
            }
        }
        if (textBlock == null) return;
        g.setClip(0, 0, AppContext.SCREEN_RANGE_W, AppContext.SCREEN_RANGE_H);
        g.setColor(0x000000);
        g.fillRect(0, scrollY, AppContext.SCREEN_RANGE_W, textBlock.lineHeight);
        textBlock.maxLineWidth = AppContext.SCREEN_RANGE_W;
        // The last argument is true only when the laid-out line is wider than the screen.
        textBlock.drawText(g, 0xffffff, 0, scrollY, textBlock.lineWidth > AppContext.SCREEN_RANGE_W);
        if (scrollY < 0) scrollY++;
        elapsed++;
    }
}
