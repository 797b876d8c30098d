package unnamed;

import java.util.Vector;

/**
 * The level that NPCs step on: its size, four flag bytes a tile, the events on its exits, the
 * NPCs standing on it and the encounter settings.
 */
public final class CombatState {

    public static int lastEncounterFrame;
    public static int encounterInterval;

    public int width;
    public int height;
    public byte[] tileFlags;
    public int encounterRate;
    public int state;
    public int[] events = new int[0];  // 每个事件4项: x, y, 方向, 值 (x, y 为半格坐标)
    public Vector npcs = new Vector();

    public final int eventAt(int x, int y, int dir) {
        for (int i = 0; i + 3 < events.length; i += 4) {
            if (events[i] == x && events[i + 1] == y && events[i + 2] == dir) return events[i + 3];
        }
        return 0;
    }

    public final boolean isOccupied(int x, int y) {
        for (int i = 0; i < npcs.size(); i++) {
            NpcMenu npc = (NpcMenu) npcs.elementAt(i);
            if (npc.pixelX == x && npc.pixelY == y) return true;
        }
        return false;
    }
}
