/*
 * Draws a label as shadowed single-line text or as wrapped subText and, while speed is positive,
 * moves x and y toward targetX and targetY in shrinking steps. measureLabelWidth sets width, which
 * bounds the single-line clip. drawAnimatedLabel is then called once per frame until it returns
 * true.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class MenuLabel {

    public String text;
    public int width;           // 文字宽度
    public int x;               // 当前X坐标
    public int y;               // 当前Y坐标
    public int targetX;         // 目标X坐标
    public int targetY;         // 目标Y坐标
    public int stepsLeft;       // 剩余步数
    public int speed = 0;       // 大于0时向目标移动
    public int period = 1;      // 每隔几帧更新一次
    public String subText;      // 分为多行显示的文字
    public byte align;

    static {
        MultiME.classLoaded("O0O0O0O");
    }

    // 绘制文本
    public final boolean drawAnimatedLabel(Graphics g, int frame) {
        if (subText != null) {
            AppContext.ui.drawWrappedText(
                g, x, y, subText, align);
        } else {
            g.setClip(x, y, width, 30);
            g.setColor(0);
            g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xffffff);
            g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        }

        // Only frames that are multiples of period update position and the countdown, so period 3
        // moves the label on every third frame.
        if (frame % period == 0) {
            if (speed > 0) {
                int curDistanceX = Math.abs(targetX - x);
                int curDistanceY = Math.abs(targetY - y);

                // The step count drops to the larger remaining distance, giving at least one pixel
                // per update on that axis; e.g. from (0,0) to (6,2) with 9 steps left it becomes
                // 6, x moves 1 and y moves 2/6=0.
                if (stepsLeft > curDistanceX && stepsLeft > curDistanceY) {
                    stepsLeft =
                        curDistanceX > curDistanceY ? curDistanceX :
                        curDistanceY;
                }
                if (stepsLeft > 0) {
                    x += (targetX - x) / stepsLeft;
                    y += (targetY - y) / stepsLeft;
                }
            }

            // The countdown also runs when speed is 0, and only the update that reaches exactly 0
            // returns true.
            stepsLeft--;
        }

        return (stepsLeft == 0);
    }

    // 测量文字宽度
    public final int measureLabelWidth() {
        if (subText != null) {
            // Wrapped text is estimated at 7 pixels per character instead of being measured.
            width = 7 * subText.length();
        } else {
            width = AppContext.font.stringWidth(text);
        }
        return width;
    }

    /**
     * Makes the same MultiME.classLoaded call, with the same key, as the static initializer.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("O0O0O0O");
    }

    public static void staticSuperCleaningRoutine() {}
}
