/*
 * Draws the shared parts with plain Graphics calls. Each method sets its own clip first, so a clip
 * left by an earlier call never cuts it off. Frame tiles load on first use and are cached by name.
 * The two icon strips load once when the Painter is built, and drawing from a strip that failed to
 * load does nothing.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the parts that every screen shares: backgrounds, frames, panels, arrows, soft keys,
 * wrapped text and the icon strips.
 */
public final class Painter {

    private Hashtable images = new Hashtable();
    private Image largeIcons = AppContext.loadImage("icons");
    private Image smallIcons = AppContext.loadImage("smallicons");

    public final void drawBackground(Graphics g) {
        g.setClip(0, 0, AppContext.SCREEN_RANGE_W, AppContext.SCREEN_RANGE_H);
        g.setColor(0x102030);
        g.fillRect(0, 0, AppContext.SCREEN_RANGE_W, AppContext.SCREEN_RANGE_H);
    }

    // 用图片平铺填满一个区域
    public final void drawFrame(Graphics g, String name, int x, int y, int w, int h) {
        Image img = (Image) images.get(name);
        // A name that fails to load is not cached, so it is tried again on every call.
        if (img == null && (img = AppContext.loadImage(name)) != null) {
            images.put(name, img);
        }
        g.setClip(x, y, w, h);
        g.setColor(0x102030);
        g.fillRect(x, y, w, h);
        if (img == null) return;
        // Tiles step by the image size from x and y, and the clip trims the last partial tile.
        // Width 50 with 16-pixel tiles draws at x, x+16, x+32 and x+48.
        for (int i = x; i < x + w; i += img.getWidth()) {
            for (int j = y; j < y + h; j += img.getHeight()) {
                g.drawImage(img, i, j, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public final void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        g.setColor(0x203850);
        g.fillRect(x, y, w, h);
        g.setColor(0x8098b0);
        g.drawRect(x, y, w - 1, h - 1);
    }

    // dir 2 向上, 3 向下
    public final void drawArrow(Graphics g, int x, int y, int dir) {
        // The 12 by 12 clip is centred on x. The up arrow has its tip at y+2, and the down arrow
        // has its base there.
        g.setClip(x - 6, y, 12, 12);
        g.setColor(0xffff00);
        if (dir == 2) {
            g.fillTriangle(x, y + 2, x - 5, y + 9, x + 5, y + 9);
        } else {
            g.fillTriangle(x, y + 9, x - 5, y + 2, x + 5, y + 2);
        }
    }

    public final void drawBox(Graphics g, int left, int top, int right, int bottom) {
        // The clip is one pixel wider and taller than right-left, because drawRect covers one
        // pixel more than its width and height.
        g.setClip(left, top, right - left + 1, bottom - top + 1);
        g.setColor(0xffffff);
        g.drawRect(left, top, right - left, bottom - top);
    }

    public final void drawSoftKeys(Graphics g, String left, String right, boolean highlight) {
        int y = AppContext.SCREEN_RANGE_H - AppContext.softKeyHeight;
        g.setClip(0, y, AppContext.SCREEN_RANGE_W, AppContext.softKeyHeight);
        g.setColor(highlight ? 0xc46b82 : 0x303030);
        g.fillRect(0, y, AppContext.SCREEN_RANGE_W, AppContext.softKeyHeight);
        g.setColor(0xffffff);
        if (left != null) g.drawString(left, 2, y + 1, Graphics.TOP | Graphics.LEFT);
        if (right != null) g.drawString(right, AppContext.SCREEN_RANGE_W - 2, y + 1, Graphics.TOP | Graphics.RIGHT);
    }

    // 按屏幕宽度折行绘制, align 为水平锚点
    public final void drawWrappedText(Graphics g, int x, int y, String text, int align) {
        // An align of 0 means left; any other value is used as the horizontal anchor bits.
        int anchor = Graphics.TOP | (align == 0 ? Graphics.LEFT : align);
        g.setClip(0, 0, AppContext.SCREEN_RANGE_W, AppContext.SCREEN_RANGE_H);
        g.setColor(0xffffff);
        int start = 0;
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            int cw = AppContext.font.charWidth(text.charAt(i));
            // Breaking only when i > start keeps at least one character on each line, so a
            // character too wide still gets drawn. Lines break at SCREEN_RANGE_W - x whatever the
            // anchor. At width 176, x 10 and 12-pixel characters, 13 fit (156) and the 14th would
            // reach 168 > 166.
            if (w + cw > AppContext.SCREEN_RANGE_W - x && i > start) {
                g.drawString(text.substring(start, i), x, y, anchor);
                y += AppContext.FONT_HEIGHT;
                start = i;
                w = 0;
            }
            w += cw;
        }
        g.drawString(text.substring(start), x, y, anchor);
    }

    public final void drawLargeIcon(Graphics g, int x, int y, int index) {
        drawCell(g, largeIcons, x, y, 16, index);
    }

    public final void drawSmallIcon(Graphics g, int x, int y, int index) {
        drawCell(g, smallIcons, x, y, 10, index);
    }

    private static void drawCell(Graphics g, Image strip, int x, int y, int size, int index) {
        if (strip == null) return;
        g.setClip(x, y, size, size);
        // Cells lie side by side in the strip. Shifting the strip left by index*size under a
        // size-square clip shows only that cell, so small icon 2 is drawn at x-20.
        g.drawImage(strip, x - index * size, y, Graphics.TOP | Graphics.LEFT);
    }
}
