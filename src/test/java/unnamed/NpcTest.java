/*
 * Runs NpcMenu against a hand-built 3 by 3 CombatState with every tile open and the encounter
 * timing statics zeroed. processCommand consumes a queued command string, one character per call.
 * stepDirection moves a player's NPC and reports turns, moves, level events and encounters to the
 * simulated server. loadOptions and buildMenuText turn option data and raw text into the NPC's
 * menu markup.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** NPC movement on a level and the NPC's menu text. */
public class NpcTest {

    CombatState level;
    NpcMenu npc;

    @Before
    public void setUp() throws Exception {
        Client.start();
        level = new CombatState();
        level.width = 3;
        level.height = 3;
        // Four flag bytes per tile for 9 tiles, 9 × 4 = 36; the loop sets the fourth byte of each,
        // at i = 3, 7, ..., 35.
        level.tileFlags = new byte[36];
        for (int i = 3; i < 36; i += 4) level.tileFlags[i] = 15;  // every way open
        npc = new NpcMenu();
        // Position 2 is the middle column and row: the stepping test treats tile index 4 as the
        // middle, and one move changes pixelX or pixelY by 2.
        npc.pixelX = npc.prevTileX = 2;
        npc.pixelY = npc.prevTileY = 2;
        CombatState.lastEncounterFrame = 0;
        CombatState.encounterInterval = 0;
    }

    /**
     * Marks the NPC as arrived by copying its position into prevTileX and prevTileY;
     * processCommand takes nothing from the queue while the two differ.
     */
    private void settle() {
        npc.prevTileX = npc.pixelX;
        npc.prevTileY = npc.pixelY;
    }

    @Test
    public void queuedCommandsTurnMoveAndWalkOneACall() throws Exception {
        npc.commandQueue = "a5c22x5";
        assertEquals(2, npc.processCommand(level));     // 'a' turns up
        assertEquals(2, npc.facing);
        npc.processCommand(level);                      // '5' moves up
        assertEquals(0, npc.pixelY);
        assertEquals(2, npc.processCommand(level));     // still moving: nothing taken
        assertEquals("c22x5", npc.commandQueue);
        settle();
        npc.processCommand(level);                      // 'c' turns left
        assertEquals(4, npc.facing);
        npc.processCommand(level);                      // '2' in a new direction only turns
        assertEquals(0, npc.facing);
        assertEquals(0, npc.pixelY);
        npc.processCommand(level);                      // '2' walks down by the tile flags
        assertEquals(2, npc.pixelY);
        settle();
        npc.processCommand(level);                      // 'x' is dropped
        npc.pixelY = npc.prevTileY = 0;
        npc.processCommand(level);                      // '5' at the top edge stays
        assertEquals(0, npc.pixelY);
        npc.facing = 3;
        assertEquals(0, npc.processCommand(level));
        assertEquals(2, npc.facing);
        assertNull(Client.command());                   // a queued walk sends nothing
    }

    @Test
    public void aPlayersStepTurnsMovesSlidesAndStopsAtAnOccupiedTile() throws Exception {
        // The turn and the move come back as two separate commands, and the NPC ends at pixelX 0
        // facing 4.
        npc.stepDirection(2, level, true, true);        // left: turn, then move
        assertEquals("#13", Client.command());
        assertEquals("#3", Client.command());
        assertEquals(0, npc.pixelX);
        assertEquals(4, npc.facing);

        NpcMenu other = new NpcMenu();
        other.pixelX = 2;
        other.pixelY = 2;
        level.npcs.addElement(other);
        settle();
        // The other NPC stands at pixelX 2, so the step right is blocked: only the turn is sent
        // and pixelX stays 0.
        npc.stepDirection(5, level, true, true);        // right, onto the other NPC
        assertEquals("#16", Client.command());
        assertEquals(0, npc.pixelX);

        level.npcs.removeAllElements();
        npc.pixelX = npc.prevTileX = 2;
        level.tileFlags[4 * 4 + 3] = 15 | 16;           // the middle tile slides
        level.tileFlags[3 * 4 + 3] = 0;                 // the left tile is closed
        // The left tile is closed and the middle one slides, so after the turn the NPC ends at
        // (2,0) instead, sending "#11".
        npc.stepDirection(2, level, true, true);
        assertEquals("#13", Client.command());
        assertEquals("#11", Client.command());
        assertEquals(2, npc.pixelX);
        assertEquals(0, npc.pixelY);
    }

    @Test
    public void anEventAbove2000ChangesLevelAndMayShowAHint() throws Exception {
        // The events come in groups of four: the first two values of each group match the NPC's
        // position (2,2), the third a direction, and the fourth is the value checked against 2000.
        level.events = new int[] {2, 2, 5, 4500, 2, 2, 6, 2500, 2, 2, 1, 1500};
        AppContext.pendingScene = "scene";
        npc.direction = 5;
        synchronized (AppContext.host) {
            npc.stepDirection(5, level, true, true);    // as the frame loop would call it
        }
        // 4500 sends "t l 4500" and keeps the NPC in place. It also sets levelChanging and
        // pauseState 1, clears pendingScene and shows one of the tokenizer's hint lines. 2500
        // later leaves pendingScene alone.
        assertEquals("t l 4500", Client.command());
        assertEquals(2, npc.pixelX);
        assertTrue(AppContext.levelChanging);
        assertEquals(1, AppContext.pauseState);
        assertNull(AppContext.pendingScene);
        assertTrue(AppContext.tokenizer.hintLines.contains(Client.message()));

        AppContext.pendingScene = "scene";
        npc.direction = 6;
        npc.stepDirection(6, level, true, true);
        assertEquals("t l 2500", Client.command());
        assertEquals("scene", AppContext.pendingScene);

        npc.direction = 1;
        npc.stepDirection(1, level, true, true);        // 1500 is no level change
        // The step therefore goes ahead as a normal move.
        assertEquals("#1", Client.command());
    }

    @Test
    public void anEncounterSendsKillEvenWithoutAMove() throws Exception {
        // With encounterRate 1, lastEncounterFrame far back and encounterInterval 0, this step
        // rolls an encounter.
        level.encounterRate = 1;
        CombatState.lastEncounterFrame = -1000;
        level.tileFlags[3 * 4 + 3] = 0;                 // the left tile is closed
        npc.direction = 2;
        npc.stepDirection(2, level, true, true);        // no move, but a roll
        // The encounter sets level.state to -1, sends "kill" and stamps lastEncounterFrame with a
        // positive frame, though the closed tile kept pixelX at 2.
        assertEquals(-1, level.state);
        assertEquals(2, npc.pixelX);
        assertEquals("kill", Client.command());
        assertTrue(CombatState.lastEncounterFrame > 0);
        level.state = 0;
        // A large interval counted from the stamped frame blocks the next roll.
        CombatState.encounterInterval = 100000;
        npc.stepDirection(2, level, true, true);        // too soon for another
        assertEquals(0, level.state);
    }

    @Test
    public void menuTextFromOptionsLettersAndCustomOptions() throws Exception {
        npc.npcId = 12;
        npc.ownerName = "owner";
        npc.loadOptions("title\u001eff0000\u001dsecond\u001dthird\u001dfourth", 12);
        assertArrayEquals(new String[] {"title", "second", "third"}, npc.optionTexts);
        assertArrayEquals(new int[] {0xff0000, 0xffffff, 0xffffff}, npc.optionColors);
        assertEquals(AppContext.font.stringWidth("second"), npc.optionWidths[1]);

        // The leading letter picks an actionLabels entry (a gives 0, r gives 17). The
        // ';'-separated [key]label parts follow, each key prefixed "npc 12 " and a leading '~'
        // kept in front.
        npc.rawText = "a;[x]Go;[~y]Run";
        assertEquals("<menu(g:a)>{.owner}title|[npc 12 a]" + AppContext.actionLabels[0] + "|[npc 12 x]Go|[~npc 12 y]Run",
                npc.buildMenuText());
        npc.rawText = "r;[x]Go;on";
        // A part that does not start with '[' stays joined to the item before it, ';' included.
        assertEquals("<menu(g:a)>{.owner}title|[npc 12 r]" + AppContext.actionLabels[17] + "|[npc 12 x]Go;on",
                npc.buildMenuText());
        // "as" builds nothing, text already starting with '<' comes back as it is, and "xyz" gives
        // just "x".
        npc.rawText = "as";
        assertNull(npc.buildMenuText());
        npc.rawText = "<pmg>hello";
        assertEquals("<pmg>hello", npc.buildMenuText());
        npc.rawText = "xyz";
        assertEquals("x", npc.buildMenuText());

        npc.loadOptions("boss\u001dextra", 1000);       // ids from 1000 take one option
        assertArrayEquals(new String[] {"boss"}, npc.optionTexts);
    }

    @Test
    public void withoutMenuDataTheFallbackLineIsUsed() throws Exception {
        npc.ownerName = "owner";
        npc.loadOptions("title", 12);
        NpcMenu.menuLines = null;
        assertEquals("<pmg>{.owner}title\u001a\u6211\u6b63\u5728\u601d\u8003\u95ee\u9898\uff0c\u4f60\u53bb\u627e\u522b\u4eba\u5427\u3002",
                npc.buildMenuText());
        NpcMenu.loadMenuLines("0123456789<pmg>one\u001f<qmsg>two");
        assertEquals(2, NpcMenu.menuLines.size());
        // With frameCount 1 the second line, a <qmsg>, is used and its tag leads the text; holding
        // the host lock keeps the frame loop from changing frameCount in between.
        synchronized (AppContext.host) {
            AppContext.frameCount = 1;
            assertEquals("<qmsg>{.owner}title\u001atwo", npc.buildMenuText());
        }
        NpcMenu.loadMenuLines("0123456789<pmg>only");
        assertEquals(1, NpcMenu.menuLines.size());
    }
}
