/*
 * Decodes a packed animation record into a sprite size, frame offsets, a column list and an image,
 * then draws single sprite-wide columns of the image through a clip rectangle. After construction,
 * drawFrame chooses a column from a frame and a tick. drawWithState also copies the size into an
 * NpcMenu and uses its facing as the frame, and drawFrameAt takes a column index straight from
 * frameColumns.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class SpriteAnimation {
    public String name;
    public byte width;
    public byte height;
    public byte frameCount;
    public byte[] frameOffsets;
    public byte[] frameColumns;
    public Image image = null;

    static {
        MultiME.classLoaded("bd");
    }

    /**
     * Byte 6 holds the frame count n and bytes 7..7+n hold n+1 offsets, so byte 7+n, the last
     * offset, is also the column count. With n=3 and a final offset of 6, the columns occupy bytes
     * 11..16 and the image data begins at byte 17.
     */
    public SpriteAnimation(byte[] data, String name) {
        this.name = name;
        this.width = data[2];
        this.height = data[3];
        this.frameCount = data[6];
        this.frameOffsets = new byte[this.frameCount + 1];
        System.arraycopy(data, 7, this.frameOffsets, 0, this.frameCount + 1);
        byte columnCount = data[7 + this.frameCount];
        this.frameColumns = new byte[this.frameOffsets[this.frameCount]];
        System.arraycopy(data, 8 + this.frameCount, this.frameColumns, 0, columnCount);
        this.image = Image.createImage(data, 8 + this.frameCount + columnCount, data.length - (8 + this.frameCount + columnCount));
    }

    public final void drawFrame(Graphics g, int npcX, int npcY, int frameIndex, int tick) {
        g.setClip(npcX + 8 - this.width / 2, npcY - this.height, this.width, this.height);
        byte column = this.frameColumns[0];
        int i;

        if (frameIndex < this.frameCount) {
            // The offset difference is the frame's column count. The tick modulo that count cycles
            // through the frame: a run of 4 columns and tick 10 select the third column.
            i = tick % (this.frameOffsets[frameIndex + 1] - this.frameOffsets[frameIndex]);
            column = this.frameColumns[this.frameOffsets[frameIndex] + i];
        }

        // A column byte of 255 draws nothing.
        if ((column & 255) < 255) {
            i = npcX + (8 - this.width / 2 - this.width * column);
            g.drawImage(this.image, i, npcY, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    public final void drawSegment(Graphics g, int offsetX, int offsetY, int clipHeight) {
        g.setClip(offsetX, offsetY, this.width, clipHeight);
        g.drawImage(this.image, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawWithState(Graphics g, NpcMenu state, int x, int y, int frame) {
        state.npcWidth = (short)this.width;
        state.npcHeight = (short)this.height;
        this.drawFrame(g, x, y, state.facing, frame);
    }

    public final void drawFrameAt(Graphics g, int x, int y, int frameIdx) {
        int left = x - this.width / 2;
        g.setClip(left, y - this.height, this.width, this.height);
        if (frameIdx < this.frameColumns.length) {
            // Unlike drawFrame, this adds no 8-pixel offset and skips the 255 check; the clip is
            // centred on x.
            int frameOffset = left - this.width * this.frameColumns[frameIdx];
            g.drawImage(this.image, frameOffset, y, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("bd");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
