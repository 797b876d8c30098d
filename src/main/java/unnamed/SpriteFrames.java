/*
 * Parses a packed animation table into per-name byte frames and draws one step of a named entry.
 * The constructor reads a count, 4-byte names, little-endian offsets and zero-terminated chunk
 * names, then cuts the data into slices by offset. drawFrame finds the named slice, computes a
 * position between source and target, skips to the step for the remaining count and passes each
 * 4-byte part to drawer. drawer must be set by the caller, otherwise nothing is drawn.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class SpriteFrames {
    static { MultiME.classLoaded("OO00O00"); }
    /**
     * Entry names in table order; frames uses the same index.
     */
    public String[] names;
    /**
     * Start offset of each entry within the whole data array.
     */
    public short[] offsets;
    /**
     * Chunk names read from the header, each with ".ch" appended.
     */
    public String[] chunkNames;
    public byte[][] frames;
    public AnimatedImage  drawer;


    /**
     * Byte 2 gives the entry count and byte 3 the chunk-name count. With 3 entries, names fill
     * bytes 4 to 15, offsets fill 16 to 21, and chunk names start at 24 after the padding.
     */
    public SpriteFrames(byte[] data, String fileBody) {
        // 帧数量
        byte len = data[2];

        // 使用的资源包
        byte bodyCount = data[3];

        // 各帧名字, 每个4字节
        this.names = new String[len];
        for(int i = 0; i < len; i++) {
            this.names[i] = new String(data, 4 + i * 4, 4).trim();
        }

        // 各帧数据的起始位置
        this.offsets = new short[len];
        // 偏移表起始位置
        int pos = 4 + len * 4;

        int index;
        for(index = 0; index < len; index++) {
            // Little-endian: the bytes 0x10 and 0x01 give 16 + 256 = 272. Values above 32767
            // become negative through the short cast.
            this.offsets[index] = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
            pos += 2;
        }

        // 资源名称串起始位置
        index = 4 + len * 4 + len * 2;
        // 如果是单数，额外空出2字节
        if(len % 2 == 1) {
            // Padding 2 bytes for an odd count keeps the chunk names on a 4-byte boundary.
            index += 2;
        }

        // 图片组暂存
        this.chunkNames = new String[bodyCount];

        int readSize = index;
        int imageIndex;
        // 读取以\x00结尾的资源名称
        for(imageIndex = 0; imageIndex < bodyCount; imageIndex++) {

            // \x00做分隔符
            while(data[readSize] != 0) readSize++;

            // The name runs up to the zero byte, so the bytes "ab\0" give "ab.ch". Decoding uses
            // the platform default charset.
            byte[] codes = new byte[readSize - index];
            System.arraycopy(data, index, codes, 0, readSize - index); // 复制给数组
            this.chunkNames[imageIndex] = new String(codes) + ".ch";
            index = readSize + 1;
            readSize = index;
        }

        // 按偏移量切出各帧数据
        this.frames = new byte[len][];
        // Each slice runs from its own offset to the next, so offsets must ascend. The last slice
        // runs to the end of the data.
        for(imageIndex = 0; imageIndex < len - 1; imageIndex++) {
            readSize = this.offsets[imageIndex + 1] - this.offsets[imageIndex];
            this.frames[imageIndex] = new byte[readSize];
            System.arraycopy(data, this.offsets[imageIndex],this.frames[imageIndex], 0, readSize);
        }

        // 最后1个 单独复制
        imageIndex = data.length - this.offsets[len - 1];
        this.frames[len - 1] = new byte[imageIndex];
        System.arraycopy(data, this.offsets[len - 1], this.frames[len - 1], 0, imageIndex);
    }

    public byte drawFrame(
            Graphics g,
            String bodyName,
            byte mirror, // 镜像翻转标志
            int srcX, // 原始坐标
            int srcY,
            int targetX, // 目标坐标
            int targetY,
            int firstFrame, // 播放开始帧
            int lastFrame) { // 播放结束帧

        // A negative remaining count returns -1 and draws nothing.
        int allSteps = lastFrame - firstFrame; // 剩的总帧数
        if (allSteps < 0) {
            return -1; // 超出范围, 放完了
        }

        // 当前要放第几个骨骼
        int step = 17;
        // If no name matches, the entry at index 17 is used.
        for(int i = 0; i < this.names.length; i++) {
            if (bodyName.equals(this.names[i])) {
                step = i; // 取目标骨骼
                break;
            }
        }

        byte[] frame = this.frames[step];

        // frame[0] is the entry's step count. A larger remaining count returns 1 and draws
        // nothing.
        if (allSteps > frame[0]) {
            return 1;
        }

        int startFrame = 2; // 起始帧 头多占2位
        int moveX = 0; // 插值后的坐标
        int moveY = 0;
        // With source x 0, target x 100, frame[0] = 4 and 2 steps left, x = 100 / 2 = 50. Integer
        // division truncates the result.
        if(allSteps != frame[0]) {
            // 按剩余帧数插值
            moveX = (targetX - srcX) / (frame[0] - allSteps) + srcX;
            moveY = (targetY - srcY) / (frame[0] - allSteps) + srcY;

        } else {
            moveX = targetX;
            moveY = targetY;
        }

        // 跳过前面的帧, 每帧以-1结尾
        for (int i = allSteps; i > 0; i--) {
            while (frame[startFrame] != -1) {
                startFrame += 4;
            }
            startFrame++;
        }

        // 绘制1帧骨骼图片
        if(startFrame < frame.length) {
            int index = startFrame;
            while(frame[index] != -1) {
                int destX = 0; // 镜像时x取反, 图片序号+1
                int imageIndex = 0;
                // Mirroring needs both the mirror argument at 1 and a nonzero frame[1]. It negates
                // the x offset and uses the next image index.
                if (mirror == 1 && frame[1] != 0) {
                    destX = moveX - frame[index + 2];
                    imageIndex = frame[index + 1] + 1;
                } else {
                    destX = moveX + frame[index + 2];
                    imageIndex = frame[index + 1];
                }
                int destY = moveY + frame[index + 3];

                // 调用图片画作类绘制
                if (this.drawer != null) {
                    this.drawer.drawFrameAt(g, destX, destY, imageIndex);
                }
                index += 4; // 跳到下一组
            }
        }
        return 0;
    }

    /**
     * Reports the class as loaded under the same tag its static initializer uses.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("OO00O00");
    }
    public static void staticSuperCleaningRoutine() {
    }
}
