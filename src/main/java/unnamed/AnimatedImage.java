/*
 * Decodes one packed animation record into a sprite size, per-frame runs of strip columns and an
 * image, then draws one sprite-wide column of that image through a clip. The constructor fills
 * every field the draw methods read. drawFrame picks a column from a frame index and a tick.
 * drawWithState takes the frame from an NpcMenu's facing and records the size there. drawFrameAt
 * indexes frameColumns directly and centres on x.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class AnimatedImage {
    public String name;
    public byte width;
    public byte height;
    public byte frameCount;
    public byte[] frameOffsets;
    public byte[] frameColumns;
    public Image image = null;

    static {
        MultiME.classLoaded("OOO0O");
    }

    /**
     * Bytes 2 and 3 give width and height and byte 6 gives the frame count n. Then n+1 offsets
     * start at byte 7, and the last of them also serves as the column count. The columns start at
     * byte 8+n and the image bytes fill the rest. For example, n=2 with offsets {0,3,5} puts the
     * columns in bytes 10..14 and the image from byte 15.
     */
    public AnimatedImage(byte[] data, String name) {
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
            // The tick wraps within this frame's run: offsets {0,3,5}, frame 1 and tick 7 give 7 %
            // 2 = 1, so column index 4 is used.
            i = tick % (this.frameOffsets[frameIndex + 1] - this.frameOffsets[frameIndex]);
            column = this.frameColumns[this.frameOffsets[frameIndex] + i];
        }

        // A column byte of 255 leaves the clipped area blank.
        if ((column & 255) < 255) {
            // Shifting the image left by width times column brings that column under the clip box
            // centred on npcX+8.
            i = npcX + (8 - this.width / 2 - this.width * column);
            g.drawImage(this.image, i, npcY, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    public final void drawSegment(Graphics g, int offsetX, int offsetY, int clipHeight) {
        g.setClip(offsetX, offsetY, this.width, clipHeight);
        g.drawImage(this.image, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawWithState(Graphics g, NpcMenu npc, int npcX, int npcY, int tick) {
        npc.npcWidth = (short)this.width;
        npc.npcHeight = (short)this.height;
        this.drawFrame(g, npcX, npcY, npc.facing, tick);
    }

    public final void drawFrameAt(Graphics g, int x, int y, int frameIdx) {
        int left = x - this.width / 2;
        g.setClip(left, y - this.height, this.width, this.height);
        if (frameIdx < this.frameColumns.length) {
            int frameOffset = left - this.width * this.frameColumns[frameIdx];
            g.drawImage(this.image, frameOffset, y, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("OOO0O");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
