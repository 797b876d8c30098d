/*
 * Parses a packed binary map whose node positions are 4-bit grid coordinates into per-node and
 * per-edge byte arrays. It then shows the map as a screen in AppContext.host.displayables, where
 * the player moves a selection and picks map commands. loadMap must run first: it fills tileData,
 * tileLabels and edges, calls computeLayout for bounds and cell size, and registers the view.
 * handleKey moves selectedIndex or opens the host's map menu, and the chosen strings come back
 * through layout and handleCommand, which send a command carrying the selected node's ID. paint
 * draws the map and, outside overview, scrolls the offsets toward the selection.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class MapView implements MenuView {

    public String mapName;
    public String title;         // 地图名称
    public int targetIndex;      // 与目标ID匹配的节点索引，-1代表没有
    public int markedIndex;      // 标记节点的索引
    public int selectedIndex;    // 当前选择的格子索引
    public byte[] rawBytes;

    public int tileCount;        // 节点数目
    public byte[] tileData;      // 每节点6字节：x、y、标志、颜色、ID低位、ID高位
    public String[] tileLabels;
    public byte[] edges;         // 连通路径数据

    /**
     * A strip of 16x16 frames loaded once from "mp" and shared by all instances; drawMarker picks
     * a frame by its index.
     */
    public static Image markerImage;

    public MenuPanel popupMenu;

    /**
     * Cell size outside overview mode, FONT_HEIGHT*8/3, e.g. 32 for a 12-pixel font.
     */
    public int defaultScale;
    public int cellSize;         // 格子尺寸
    public int scrollStep;       // 滚动步长
    public boolean overview;     // 全图模式
    public int offsetX;          // 格子偏移(相对于实际画面)
    public int offsetY;          // 格子偏移(相对于实际画面)
    public int minX;             // 边界：最小X坐标
    public int minY;
    public int maxX;             // 边界：最大X坐标
    public int maxY;
    public int viewHeight;       // 可用绘制区域高度

    /**
     * Indexed by a node's color nibble, values 0 to 6 here; color 5 also marks an unexplored node
     * in handleCommand.
     */
    public int[] palette = new int[] {
        0xffffff,
        0x00ffff,
        0x00ff00,
        0xff0000,
        0xffff00,
        0xc0c0c0,
        0xff00ff,
    };

    static {
        MultiME.classLoaded("O0O00");
    }

    // 解析地图数据，并把地图加入主界面的菜单队列
    public final boolean loadMap(byte[] data, int targetID, int markedID) {
        int cur; // 地图数据当前指针
        int i;

        // 这里12只是滚动步长
        viewHeight = AppContext.SCREEN_RANGE_H - AppContext.FONT_HEIGHT - 22;
        scrollStep = 12;
        defaultScale = AppContext.FONT_HEIGHT * 8 / 3;

        // 节点数目
        tileCount = data[2] & 0xff;
        // 连线数目
        int edgeCount = data[3] & 0xff;

        // 初始化
        tileData = new byte[tileCount * 6];
        // Edges are unpacked to four bytes each, although the input holds two bytes per edge.
        edges = new byte[edgeCount * 4];
        tileLabels = new String[tileCount];

        byte[] dt;
        int len;
        try {
            cur = 4;
            // 地图名称，以0结尾
            for (i = cur; i < data.length; i++) {
                if (data[i] == 0) {
                    dt = new byte[i - cur];
                    // The literal 4 equals cur at this point, since the title starts right after
                    // the count bytes.
                    System.arraycopy(data, 4, dt, 0, dt.length);  // 4是偏移量

                    title = new String(dt, "UTF-8");

                    cur = i + 1;
                    break;
                }
            }

            targetIndex = -1;
            markedIndex = -1;
            for (i = 0; i < tileCount; i++) {
                // 节点数据: x | y | 标志 | 颜色 | ID(2字节)
                tileData[i * 6 + 0] = (byte) (data[cur + 0] & 0x0f);
                tileData[i * 6 + 1] = (byte) ((data[cur + 0] >> 4) & 0x0f);

                // The high nibble of byte 1 holds flags and the low nibble the color; flag bit 2
                // marks the node, but a later flagged node or a markedID match replaces it.
                tileData[i * 6 + 2] = (byte) ((data[cur + 1] >> 4) & 0x0f);
                if ((tileData[i * 6 + 2] & 2) > 0) {
                    markedIndex = i;
                }
                tileData[i * 6 + 3] = (byte) (data[cur + 1] & 0x0f);

                // Bytes 2 and 3 hold the node ID low byte first; it is rebuilt as low + (high <<
                // 8), e.g. 0x02,0x01 gives 258.
                tileData[i * 6 + 4] = (byte) (data[cur + 2]);
                tileData[i * 6 + 5] = (byte) (data[cur + 3]);
                cur += 4;

                // 节点名称，以0结尾
                for (len = cur; len < data.length; len++) {
                    if (data[len] == 0) {
                        dt = new byte[len - cur];
                        System.arraycopy(data, cur, dt, 0, dt.length);

                        tileLabels[i] = new String(dt, "UTF-8");

                        cur = len + 1;
                        break;
                    }
                }

                // 节点ID与目标ID相同
                if (((tileData[i * 6 + 4] & 0xff) + ((tileData[i * 6 + 5] & 0xff)
                    << 8)) == targetID
                    && targetID != 0xffff) {
                    // A targetID of 0xffff matches nothing; with duplicate IDs the last matching
                    // node wins.
                    targetIndex = i;
                }

                // Checked after the flag bit, so an ID match overrides a flag-based mark found on
                // the same or an earlier node.
                if (((tileData[i * 6 + 4] & 0xff) + ((tileData[i * 6 + 5] & 0xff)
                    << 8)) == markedID
                    && markedID != 0xffff) {
                    markedIndex = i;
                }
            }

            // 连线
            for (i = 0; i < edgeCount; i++) {
                // 连线数据： 起点x | 起点y | 终点x | 终点y
                edges[i * 4] = (byte) (data[cur + i * 2] & 0x0f);
                // Each edge byte packs one endpoint like a node position, with x low and y high:
                // the first byte is the start and the second the end.
                edges[i * 4 + 1] = (byte) ((data[cur + i * 2] >> 4) & 0x0f);

                edges[i * 4 + 2] = (byte) (data[cur + i * 2 + 1] & 0x0f);
                edges[i * 4 + 3] = (byte) ((data[cur + i * 2 + 1] >> 4) & 0x0f);
            }

            // If neither index was found, selectedIndex keeps whatever value it already had.
            if (markedIndex != -1) {
                // 第一优先级
                selectedIndex = markedIndex;
            } else if (targetIndex != -1) {
                // 第二优先级
                selectedIndex = targetIndex;
            }

            // Sets the bounds and tries overview mode; if cells would be under 5 pixels, it falls
            // back to defaultScale with overview off.
            computeLayout();

            if (markerImage == null) {
                markerImage = AppContext.loadImage("mp");
            }

            // Keeps at most one map view in the list by removing the previous one before adding
            // this one.
            if (AppContext.host.mapView != null) {
                AppContext.host.displayables.removeElement(AppContext.host.mapView);
            }
            AppContext.host.mapView = this;
            AppContext.host.displayables.addElement(this);

            AppContext.currentState = -1;

            return true;
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }
    }

    /**
     * Every path returns -1000; the value -1000 itself and any key pressed while a popup menu is
     * open are ignored. LEFT and RIGHT step through nodes in stored order with wraparound, e.g.
     * LEFT from index 0 goes to tileCount-1.
     */
    public final int handleKey(int key) {

        if (key == -1000 || popupMenu != null) {
            return -1000;
        }

        int gc = AppContext.toGameAction(key);

        if (gc == Canvas.LEFT) {

            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = tileCount - 1;
            }

        } else if (gc == Canvas.RIGHT) {

            selectedIndex++;
            if (selectedIndex > tileCount - 1) {
                selectedIndex = 0;
            }

        } else if (gc == Canvas.UP) {

            jumpSelection(true);

        } else if (gc == Canvas.DOWN) {

            jumpSelection(false);

        } else if (key == '*') {

            toggleOverview();

        } else if (gc == Canvas.FIRE || key == -6) { // 左软键

            // Any menu this view opened earlier is removed first; the new one stays in popupMenu
            // and blocks keys here until handleCommand clears it.
            if (popupMenu != null) {
                AppContext.host.displayables.removeElement(popupMenu);
            }
            popupMenu =
                AppContext.host.openMenu(AppContext.host.mapMenu,
                    true);
        } else if (key == -7) { // 右软键
            if (popupMenu != null) {
                AppContext.host.displayables.removeElement(popupMenu);
            }
            // Removing this view and clearing host.mapView leaves the slot empty for the next
            // loadMap.
            AppContext.host.displayables.removeElement(this);
            AppContext.host.mapView = null;
        }

        return -1000;
    }

    /**
     * Passes each String element to handleCommand and leaves array elements in place with result
     * 0. Because handleCommand returns 1, every String is removed without advancing i. A negative
     * result would stop the walk and be returned.
     */
    public final byte layout(Vector cmds) {
        int i = 0;
        while (i < cmds.size()) {
            Object cmd = cmds.elementAt(i);
            byte ret = 0;

            if (!cmd.getClass().isArray()) {
                ret = handleCommand((String) cmd);
            }

            if (ret != 0) {
                if (cmds.size() > i) {
                    cmds.removeElementAt(i); // 保证退出后再处理
                }
                if (ret < 0) {
                    return ret;
                }
            } else {
                i++;
            }
        }
        return 0;
    }

    /**
     * For "map move" on a node with color 5, a message is only queued to AppContext.messages.
     * Otherwise, and for other "map " commands not ending in " ?", it sends "~" + cmd + " " +
     * mapName + " " + ID, e.g. "~map move m 258" when mapName is "m". Other strings send nothing.
     * Every call clears popupMenu, which lets handleKey accept keys again.
     */
    public final byte handleCommand(String cmd) {

        if (cmd.startsWith("map move")) {
            if (tileData[selectedIndex * 6 + 3] == 5) {
                AppContext.messages.addElement("<pmg>那个地方您尚未探索，请探索过再试。");
            } else {
                int mid = ((tileData[selectedIndex * 6 + 4] & 0xff) + ((tileData
                    [selectedIndex * 6 + 5] & 0xff)
                    << 8));
                AppContext.sendCommand("~" + cmd + " " + (mapName + " " + mid));
            }
        } else if (cmd.startsWith("map ") && !cmd.endsWith(" ?")) {
            int mid = ((tileData[selectedIndex * 6 + 4] & 0xff) + ((tileData
                [selectedIndex * 6 + 5] & 0xff)
                << 8));
            AppContext.sendCommand("~" + cmd + " " + (mapName + " " + mid));
        }

        popupMenu = null;

        return 1;
    }

    // 切换大、小地图模式
    public final void toggleOverview() {
        // Turning overview on recomputes the layout, which can switch it back off; turning it off
        // only restores defaultScale and keeps the offsets, which paint then scrolls toward the
        // selection.
        overview = !overview;

        if (overview) {
            // 格子大小
            computeLayout();
        } else {
            cellSize = defaultScale;
        }
    }

    // 计算格子大小和偏移
    private boolean computeLayout() {
        // 计算边界，每个格子大小
        minX = 100;
        maxX = 0;
        minY = 100;
        maxY = 0;

        int i;

        for (i = 0; i < tileCount; i++) {
            if (minX > tileData[i * 6]) {
                minX = tileData[i * 6];
            }
            if (maxX < tileData[i * 6]) {
                maxX = tileData[i * 6];
            }

            if (minY > tileData[i * 6 + 1]) {
                minY = tileData[i * 6 + 1];
            }
            if (maxY < tileData[i * 6 + 1]) {
                maxY = tileData[i * 6 + 1];
            }
        }

        int gridWH = maxX - minX + 1; // 水平网格
        int gridHT = maxY - minY + 1; // 垂直网格

        // 网格不超过10*10时滚动步长较小
        if (gridWH <= 10 && gridHT <= 10) {
            scrollStep = 12;
        } else {
            scrollStep = 18;
        }

        cellSize = AppContext.SCREEN_RANGE_W / gridWH;
        if (cellSize > viewHeight / gridHT) {
            cellSize = viewHeight / gridHT;
        }

        if (cellSize > 20) {
            cellSize = 20;
        }
        if (cellSize < 5) {
            overview = false;
            cellSize = defaultScale;
            return false;
        }

        // Centers the grid on the screen width and on the screen height minus one font line.
        offsetX = AppContext.SCREEN_RANGE_W / 2 - gridWH * cellSize / 2;
        offsetY = (AppContext.SCREEN_RANGE_H - AppContext.FONT_HEIGHT) / 2 -
            gridHT * cellSize / 2;

        overview = true;
        return true;
    }

    // 上下移动选择：在其他行中找距离最近的格子
    private void jumpSelection(boolean upward) {
        int stepX;
        if (tileData[selectedIndex * 6 + 1] == minY && upward) {
            selectedIndex = tileCount - 1;
            return;
        }
        if (tileData[selectedIndex * 6 + 1] == maxY && !upward) {
            selectedIndex = 0;
            return;
        }

        int[] stepTable = new int[tileCount]; // 以选中的格子为中心计算距离的平方
        for (int si = 0; si < tileCount; si++) {
            stepTable[si] =
                (tileData[si * 6] - tileData[selectedIndex * 6])
                *
                (tileData[si * 6] - tileData[selectedIndex * 6])
                +
                (tileData[si * 6 + 1] - tileData[selectedIndex * 6 + 1])
                *
                (tileData[si * 6 + 1] - tileData[selectedIndex * 6 + 1]);
        }

        // 10000 exceeds the largest possible squared distance, 15*15+15*15 = 450, so any candidate
        // on another row beats it.
        int nextFit = 10000;
        int nextIdx = 0;
        int cur = selectedIndex; // 从选中的格子出发，沿一个方向前行
        while (true) {
            if (upward) {
                stepX = -1;
            } else {
                stepX = 1;
            }
            if ((cur += stepX) >= 0 && cur < tileCount) {
                if (nextFit > stepTable[cur]) {
                    if (tileData[cur * 6 + 1] != tileData[selectedIndex * 6 + 1]) {
                        // 和选中的不在一个高度上。
                        nextIdx = cur;
                        nextFit = stepTable[cur];
                    }
                }
            } else {
                break;
            }
        }

        selectedIndex = nextIdx;
    }

    /**
     * Draws edges under the cells, then the blinking selection, markers, title and soft keys on
     * top. It also changes offsetX and offsetY, so scrolling advances one scrollStep per painted
     * frame.
     */
    public final void paint(Graphics g) {
        int i;
        int xTmp, xTmp2, yTmp, yTmp2;

        // 背景
        AppContext.ui
            .drawFrame(g, "tou5", 0, 0, AppContext.SCREEN_RANGE_W,
                AppContext.SCREEN_RANGE_H);

        g.setClip(0, 0, AppContext.SCREEN_RANGE_W, AppContext.SCREEN_RANGE_H);

        // 画连接线
        g.setColor(0xffffff);
        // Edge ends sit one third of a cell from the top-left corner, inside the 3/4-cell square
        // drawn for each node.
        for (i = 0; i < edges.length / 4; i++) {
            xTmp = (edges[i * 4] - minX) * cellSize + cellSize / 3;
            yTmp = (edges[i * 4 + 1] - minY) * cellSize + cellSize / 3;

            xTmp2 = (edges[i * 4 + 2] - minX) * cellSize + cellSize / 3;
            yTmp2 = (edges[i * 4 + 3] - minY) * cellSize + cellSize / 3;

            g.drawLine(offsetX + xTmp, offsetY + yTmp, offsetX + xTmp2,
                offsetY + yTmp2);
        }

        for (i = 0; i < tileCount; i++) {
            // Flag bit 4 replaces the node's palette color with grey.
            if ((tileData[i * 6 + 2] & 4) > 0) {
                g.setColor(0xc0c0c0);
            } else {
                g.setColor(palette[tileData[i * 6 + 3] & 0x0f]);
            }

            xTmp = (tileData[i * 6] - minX) * cellSize + offsetX;
            yTmp = (tileData[i * 6 + 1] - minY) * cellSize + offsetY;
            g.fillRect(xTmp, yTmp, cellSize * 3 / 4, cellSize * 3 / 4);

            g.setColor(0);

            g.drawRect(xTmp, yTmp, cellSize * 3 / 4, cellSize * 3 / 4);

            // 标志位1的格子画标记
            if ((tileData[i * 6 + 2] & 1) > 0) {
                drawMarker(g, xTmp + cellSize / 2, yTmp + cellSize / 2, 1);
                // drawMarker leaves a 16x16 clip, so the full clip is restored before the next
                // node is drawn.
                g.setClip(0, 0, AppContext.SCREEN_RANGE_W,
                    AppContext.SCREEN_RANGE_H);
            }

            if (!overview) {
                g.setColor(0);
                // Labels longer than two characters break after the second character onto a line
                // one font height lower.
                if (tileLabels[i].length() < 3) {
                    g.drawString(tileLabels[i], xTmp, yTmp,
                        Graphics.TOP | Graphics.LEFT);
                } else { // 分两行显示
                    g.drawString(tileLabels[i].substring(0, 2), xTmp, yTmp,
                        Graphics.TOP | Graphics.LEFT);
                    yTmp += AppContext.FONT_HEIGHT;
                    g.drawString(tileLabels[i].substring(2), xTmp, yTmp,
                        Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        // 画被选中的格子
        xTmp = (tileData[selectedIndex * 6] - minX) * cellSize + offsetX;
        yTmp = (tileData[selectedIndex * 6 + 1] - minY) * cellSize + offsetY;

        // The selection frame shows on 3 of every 5 frames, which makes it blink.
        if (AppContext.frameCount % 5 < 3) {
            g.setClip(0, 0, AppContext.SCREEN_RANGE_W,
                AppContext.SCREEN_RANGE_H);
            g.setColor(0xa0ffa0);
            g.drawRect(xTmp - 2, yTmp - 2, cellSize * 3 / 4 + 4,
                cellSize * 3 / 4 + 4);
            g.drawRect(xTmp - 3, yTmp - 3, cellSize * 3 / 4 + 4 + 2,
                cellSize * 3 / 4 + 4 + 2);
        }

        if (!overview) {

            // Each paint shifts the offset one scrollStep until the selected cell lies within the
            // screen width and within the band from FONT_HEIGHT to FONT_HEIGHT + viewHeight.
            if (xTmp < 0) {
                offsetX += scrollStep;
            } else if (xTmp + cellSize > AppContext.SCREEN_RANGE_W) {
                offsetX -= scrollStep;
            }

            if (yTmp < AppContext.FONT_HEIGHT) {
                offsetY += scrollStep;
            } else if (yTmp + cellSize > AppContext.FONT_HEIGHT + viewHeight) {
                offsetY -= scrollStep;
            }
        }

        // The target gets marker frame 0 left of its cell, and the marked node gets frame 2 above
        // its center.
        if (targetIndex >= 0) {
            xTmp = (tileData[targetIndex * 6] - minX) * cellSize + offsetX;
            yTmp = (tileData[targetIndex * 6 + 1] - minY) * cellSize + offsetY;
            drawMarker(g, xTmp + cellSize / 4 - 12, yTmp + cellSize / 2, 0);
        }

        if (markedIndex >= 0) {
            xTmp = (tileData[markedIndex * 6] - minX) * cellSize + offsetX;
            yTmp = (tileData[markedIndex * 6 + 1] - minY) * cellSize + offsetY;
            drawMarker(g, xTmp + cellSize / 2, yTmp + cellSize / 2 - 8, 2);
        }

        g.setClip(0, 0, AppContext.SCREEN_RANGE_W, AppContext.SCREEN_RANGE_H);

        g.setColor(0);
        // Black text offset one pixel, then white text on top, gives the title a shadow.
        g.drawString(title, AppContext.SCREEN_RANGE_W / 2 + 1, 1,
            Graphics.TOP | Graphics.HCENTER);

        g.setColor(0xffffff);
        g.drawString(title, AppContext.SCREEN_RANGE_W / 2, 0,
            Graphics.TOP | Graphics.HCENTER);

        // Grid labels are hidden in overview, so the selected node's name is shown centered at the
        // bottom.
        if (overview) {
            yTmp =
                AppContext.SCREEN_RANGE_H - AppContext.FONT_HEIGHT - 2;
            g.setColor(0);
            g.drawString(tileLabels[selectedIndex],
                AppContext.SCREEN_RANGE_W / 2 + 1, yTmp + 1,
                Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xffffff);
            g.drawString(tileLabels[selectedIndex],
                AppContext.SCREEN_RANGE_W / 2, yTmp,
                Graphics.TOP | Graphics.HCENTER);
        }

        if (popupMenu == null) {
            AppContext.ui
                .drawSoftKeys(
                    g, "选择", "退出", false);
        }

        // Frame 4 of the strip is always drawn in the top-right corner.
        drawMarker(
            g, AppContext.SCREEN_RANGE_W - 24, 8, 4);
    }

    // 从标记图中截取第type帧（16x16）绘制
    private static void drawMarker(Graphics g, int x, int y, int type) {
        // Shifting the strip left by type*16 brings frame type into this box; the clip stays set
        // afterwards, so callers restore it.
        g.setClip(x, y, 16, 16);
        g.drawImage(markerImage, x - type * 16, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Makes the same call, with the same key, as the static initializer.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("O0O00");
    }

    /**
     * Dropping the shared image makes the next loadMap load it again.
     */
    public static void staticSuperCleaningRoutine() {
        markerImage = null;
    }
}
