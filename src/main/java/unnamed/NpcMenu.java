/*
 * Holds map entities that walk a grid of tile flags, plus a static two-tier cache of animations.
 * getAnimation looks in entryCache, then AppContext.loadAnimation, then recentEntries, and queues
 * one request for a missing name. storeEntry fills recentEntries and sends the list of held names.
 * Each instance drains commandQueue through processCommand, which turns, steps without checks, or
 * walks through stepDirection; stepDirection reads level.tileFlags, may change level and rolls
 * encounters. buildMenuText turns rawText or a line from loadMenuLines into menu markup, and it
 * reads optionTexts[0], so loadOptions must have run first.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import multime.MultiME;

/**
 * NPC entity: map position, queued movement commands and dialogue menu text.
 * Also keeps a small static cache of animation images.
 */
public final class NpcMenu {

    /**
     * Keyed by name and filled only from AppContext.loadAnimation; trimCache empties it, so later
     * lookups load again.
     */
    private static Hashtable entryCache;
    /**
     * Kept oldest first: findRecent moves each hit to the end, and trimming always removes index
     * 0.
     */
    private static Vector    recentEntries;
    public  static Vector    menuLines;
    /**
     * While this holds any name, getAnimation queues no further requests.
     */
    public  static String    lastMissingName;

    static {
        MultiME.classLoaded("O000OO");
        entryCache = new Hashtable();
        recentEntries = new Vector();
    }


    /**
     * The lookup order is entryCache, the loader (a hit is cached), then recentEntries. A miss in
     * all three returns null and may queue "#ch 60 " plus the name on AppContext.requestQueue.
     */
    public static AnimatedImage getAnimation(String name) {
        AnimatedImage aimg;
        if ((aimg = (AnimatedImage) entryCache.get(name)) != null) return aimg;
        if ((aimg = AppContext.loadAnimation(name)) != null) {
            entryCache.put(name, aimg);
            return aimg;
        }
        if ((aimg = findRecent(name)) != null) return aimg;
        // request a missing image only once at a time
        if (!name.equals(lastMissingName) &&
                recentEntries.size() < 30 && lastMissingName == null) {
            lastMissingName = name;
            AppContext.requestQueue.addElement("#ch 60 " + name);
        }
        return null;
    }

    /**
     * Drops the oldest entry only when more than 30 are held, then replaces a same-named entry or
     * appends a new one. It then sends "#chs" with the names. With A and B held, storing C sends
     * "#chs A,B,C"; storing B sends "#chs A,B,", with a trailing comma, since every existing name
     * gets one.
     */
    public static void storeEntry(String name, byte[] data) {
        if (recentEntries.size() > 30)
            recentEntries.removeElementAt(0);
        StringBuffer sb = new StringBuffer();
        boolean found = false;
        for (int i = 0; i < recentEntries.size(); i++) {
            AnimatedImage aimg = (AnimatedImage) recentEntries.elementAt(i);
            if (name.equals(aimg.name)) {
                found = true;
                recentEntries.setElementAt(new AnimatedImage(data, name), i);
            }
            sb.append(aimg.name);
            sb.append(",");
        }
        if (!found) {
            recentEntries.addElement(new AnimatedImage(data, name));
            sb.append(name);
        }
        AppContext.sendCommand("#chs " + sb.toString());
    }

    private static AnimatedImage findRecent(String name) {
        // Searches newest first and moves a hit to the end, so entries in use stay clear of index
        // 0, which trimming removes.
        for (int i = recentEntries.size() - 1; i >= 0; i--) {
            AnimatedImage aimg = (AnimatedImage) recentEntries.elementAt(i);
            if (name.equals(aimg.name)) {
                recentEntries.removeElementAt(i);
                recentEntries.addElement(aimg);
                return aimg;
            }
        }
        return null;
    }

    public static void trimCache() {
        // Clearing entryCache makes the next getAnimation call for each name go back to
        // AppContext.loadAnimation.
        entryCache.clear();
        for (int i = recentEntries.size() - 1; i >= 0; i--) {
            AnimatedImage aimg = (AnimatedImage) recentEntries.elementAt(i);
            recentEntries.setElementAt(aimg, i);
        }
        // Once 30 or more entries are held, the oldest one is dropped.
        if (recentEntries.size() >= 30)
            recentEntries.removeElementAt(0);
    }

    public  String   ownerName;
    public  String   labelText;
    public  short    npcId;
    public  short    npcWidth;
    public  short    npcHeight;
    /**
     * stepDirection and setFacingFromChar set only 0, 2, 4 or 6; processCommand lowers any odd
     * value by one when idle.
     */
    public  byte     facing;
    public  String[] optionTexts;
    public  int[]    optionWidths;
    public  int[]    optionColors;

    public  int tileX, tileY;
    /**
     * Holds the half-tile position from before the last step; processCommand treats equality with
     * pixelX/pixelY as "no step in progress".
     */
    public  int prevTileX, prevTileY;
    public  int pixelX, pixelY;           // position in half tiles
    public  int widthPx, heightPx;
    public  String commandQueue;          // movement command chars
    public  String rawText;               // menu data string
    public  boolean hasTarget;
    /**
     * Holds 1 for up (tileY decreasing), 6 for down, 2 for left and 5 for right, as stepDirection
     * and applyStep use them.
     */
    public  int direction;
    public  int lastDirection;
    public  byte walkCooldown;
    public  byte attackCooldown;
    public  byte stepCooldown;
    public  byte idleTicks;
    public  boolean hidden;
    public  boolean locked;
    public  boolean selected;
    public  boolean visited;

    /**
     * Returns 2 while commands are queued or a step is unfinished, and 0 when idle. Only one
     * command is consumed per call, and only when prevTileX/prevTileY equal pixelX/pixelY. 'a' to
     * 'd' set facing, '5' to '8' move through applyStep, and '1' to '4' go to stepDirection.
     */
    public final int processCommand(CombatState level) {
        if (commandQueue != null && commandQueue.length() > 0) {
            if (prevTileX == pixelX && prevTileY == pixelY) {
                char cmd = commandQueue.charAt(0);
                if (cmd >= 'a' && cmd <= 'd') {
                    setFacingFromChar(cmd);
                } else if (cmd >= '5' && cmd <= '8') {
                    int dirIdx = directionForIndex(cmd - '0');
                    applyStep(dirIdx, level);
                } else if (cmd >= '1' && cmd <= '4') {
                    int dirIdx = directionForIndex(cmd - '0');
                    // byPlayer is false here, so no events, occupancy checks, messages or
                    // encounters apply. Because of the rule on moveOnTurn, a command in a new
                    // direction only turns.
                    stepDirection(dirIdx, level, false, true);
                }
                commandQueue = commandQueue.substring(1);
            }
            return 2;
        } else {
            if (prevTileX == pixelX && prevTileY == pixelY) {
                // An odd facing is lowered to the even value below it once the queue is empty and
                // no step is pending.
                if (facing % 2 == 1) facing--;
                return 0;
            }
            return 2;
        }
    }

    public final void stepDirection(int dir, CombatState level, boolean byPlayer, boolean moveOnTurn) {
        // The old direction is saved first so that the turn test below can compare the two.
        lastDirection = direction;
        direction = dir;
        // On a change of direction only facing changes, plus a turn command when byPlayer is set. The
        // call moves on only if both byPlayer and moveOnTurn are true, so a queued '1'-'4' in a new
        // direction just turns.
        if (direction != lastDirection) {
            // Up faces 2, down 0, left 4 and right 6, the same values setFacingFromChar gives 'a',
            // 'b', 'c' and 'd'.
            if (direction == 1) facing = 2;
            else if (direction == 6) facing = 0;
            else if (direction == 2) facing = 4;
            else if (direction == 5) facing = 6;
            if (byPlayer) {
                if (direction == 2) AppContext.sendCommand("#13");
                else if (direction == 5) AppContext.sendCommand("#16");
                else if (direction == 1) AppContext.sendCommand("#7");
                else if (direction == 6) AppContext.sendCommand("#10");
            }
            if (!moveOnTurn || !byPlayer) return;
        }
        prevTileX = pixelX;
        prevTileY = pixelY;
        // The tile is half the half-tile position; pixelX 7 gives tileX 3.
        tileX = (byte) (prevTileX / 2);
        tileY = (byte) (prevTileY / 2);
        // tileFlags holds four bytes per tile in row order, and the movement bits are in the
        // fourth. With width 10 and tile (3,2), baseIdx is (2*10+3)*4+3 = 95. The left neighbour
        // is then at 91, the right at 99, the one above at 55 and the one below at 135.
        int baseIdx = (tileY * level.width + tileX) * 4 + 3;

        int val;
        // The event is checked only with byPlayer. A value above 2000 changes level and makes no
        // move, and 4000 to 19999 also clears the pending scene and may show a hint.
        if (byPlayer && (val = level.eventAt(prevTileX, prevTileY, direction)) > 2000) {
            // The level change is reported with "t l " and the event value, and pauseState 1 is
            // set. No move is made.
            AppContext.levelChanging = true;
            AppContext.sendCommand("t l " + val);
            AppContext.pauseState = 1;
            if (val >= 4000 && val < 20000) {
                AppContext.pendingScene = null;
                AppContext.pendingSceneData = null;
                int count;
                if ((count = AppContext.tokenizer.hintLines.size()) > 0 && AppContext.messagePanel.messages.size() == 0) {
                    // The hint shown is picked by frameCount modulo the hint count, and only when
                    // the message panel holds no messages.
                    String s = (String) AppContext.tokenizer.hintLines.elementAt(AppContext.frameCount % count);
                    RichTextRenderer doc = new RichTextRenderer();
                    doc.layoutText(s, 0, 1000, (char) 57, (char) 57);
                    AppContext.messagePanel.textBlock = doc;
                    AppContext.messagePanel.textIndex = 0;
                    // The panel restarts on its first entry, with the scroll offset one line
                    // height negative and zero elapsed time.
                    AppContext.messagePanel.scrollY = -doc.lineHeight;
                    AppContext.messagePanel.elapsed = 0;
                }
            }
            return;
        }

        String msg = null;
        // A neighbour's bit 4 allows moving left into it, bit 2 right, bit 8 up and bit 1 down. If
        // the straight move is blocked, bit 16 on the current tile slides toward the lower
        // coordinate on the other axis, and bit 32 toward the higher, tried in that order. Map
        // edges stop the step. With byPlayer an occupied straight target also stops it, but sideways
        // slides are not checked for occupancy.
        if (direction == 2) {
            if (tileX == 0) return;
            if (byPlayer && level.isOccupied(prevTileX - 2, prevTileY)) return;
            // Each move changes pixelX or pixelY by 2, one whole tile. msg records which of the
            // three tries succeeded, and each later try runs only while msg is still null.
            if ((level.tileFlags[baseIdx - 4] & 4) > 0) { pixelX -= 2; msg = "#3"; }
            if (msg == null && (level.tileFlags[baseIdx] & 16) > 0 && tileY > 0 &&
                    (level.tileFlags[baseIdx - level.width * 4] & 8) > 0) { pixelY -= 2; msg = "#11"; }
            if (msg == null && (level.tileFlags[baseIdx] & 32) > 0 && tileY < level.height - 1 &&
                    (level.tileFlags[baseIdx + level.width * 4] & 1) > 0) { pixelY += 2; msg = "#12"; }
        } else if (direction == 5) {
            if (tileX == level.width - 1) return;
            if (byPlayer && level.isOccupied(prevTileX + 2, prevTileY)) return;
            if ((level.tileFlags[baseIdx + 4] & 2) > 0) { pixelX += 2; msg = "#4"; }
            if (msg == null && (level.tileFlags[baseIdx] & 16) > 0 && tileY > 0 &&
                    (level.tileFlags[baseIdx - level.width * 4] & 8) > 0) { pixelY -= 2; msg = "#14"; }
            if (msg == null && (level.tileFlags[baseIdx] & 32) > 0 && tileY < level.height - 1 &&
                    (level.tileFlags[baseIdx + level.width * 4] & 1) > 0) { pixelY += 2; msg = "#15"; }
        } else if (direction == 1) {
            if (tileY == 0) return;
            if (byPlayer && level.isOccupied(prevTileX, prevTileY - 2)) return;
            if ((level.tileFlags[baseIdx - level.width * 4] & 8) > 0) { pixelY -= 2; msg = "#1"; }
            if (msg == null && (level.tileFlags[baseIdx] & 16) > 0 && tileX > 0 &&
                    (level.tileFlags[baseIdx - 4] & 4) > 0) { pixelX -= 2; msg = "#5"; }
            if (msg == null && (level.tileFlags[baseIdx] & 32) > 0 && tileX < level.width - 1 &&
                    (level.tileFlags[baseIdx + 4] & 2) > 0) { pixelX += 2; msg = "#6"; }
        } else if (direction == 6) {
            if (tileY == level.height - 1) return;
            if (byPlayer && level.isOccupied(prevTileX, prevTileY + 2)) return;
            if ((level.tileFlags[baseIdx + level.width * 4] & 1) > 0) { pixelY += 2; msg = "#2"; }
            if (msg == null && (level.tileFlags[baseIdx] & 16) > 0 && tileX > 0 &&
                    (level.tileFlags[baseIdx - 4] & 4) > 0) { pixelX -= 2; msg = "#8"; }
            if (msg == null && (level.tileFlags[baseIdx] & 32) > 0 && tileX < level.width - 1 &&
                    (level.tileFlags[baseIdx + 4] & 2) > 0) { pixelX += 2; msg = "#9"; }
        }

        // Move messages and the encounter roll happen only with byPlayer, and the roll runs even when
        // no move was made. An encounter needs more than encounterInterval frames since the last
        // one, and nextInt() % encounterRate must be zero.
        if (byPlayer) {
            if (msg != null) AppContext.sendCommand(msg);
            // The encounter roll uses the static CombatState.lastEncounterFrame, so all entities
            // share the interval. Because the remainder can be negative, only an exact zero
            // triggers.
            if (level.encounterRate > 0 && AppContext.frameCount - CombatState.lastEncounterFrame > CombatState.encounterInterval &&
                    AppContext.random.nextInt() % level.encounterRate == 0) {
                CombatState.lastEncounterFrame = AppContext.frameCount;
                AppContext.sendCommand("kill");
                AppContext.pauseState = 1;
                level.state = -1;
            }
        }
    }

    /**
     * Handles queued '5' to '8'. It moves one tile, checking only the map edges and ignoring
     * tileFlags, events and occupancy. Facing stays the same, and lastDirection is set equal to
     * direction.
     */
    private void applyStep(int dir, CombatState level) {
        lastDirection = dir;
        direction = dir;
        prevTileX = pixelX;
        prevTileY = pixelY;
        tileX = (byte) (prevTileX / 2);
        tileY = (byte) (prevTileY / 2);
        if (direction == 2) { if (tileX > 0) pixelX -= 2; }
        else if (direction == 5) { if (tileX < level.width - 1) pixelX += 2; }
        else if (direction == 1) { if (tileY > 0) pixelY -= 2; }
        else if (direction == 6) { if (tileY < level.height - 1) pixelY += 2; }
    }

    /**
     * Any character other than 'a', 'b' or 'c' gives 6; processCommand passes only 'a' to 'd'.
     */
    private void setFacingFromChar(char c) {
        if (c == 'a') facing = 2;
        else if (c == 'b') facing = 0;
        else if (c == 'c') facing = 4;
        else facing = 6;
    }

    /**
     * Maps the index modulo 4, so both '1' and '5' give up (1), '2' and '6' give down (6), '3' and
     * '7' give left (2), and '4' and '8' give right (5).
     */
    private static int directionForIndex(int idx) {
        if (idx % 4 == 1) return 1;
        if (idx % 4 == 2) return 6;
        if (idx % 4 == 3) return 2;
        return 5;
    }

    /**
     * A null rawText uses buildFallbackText, a "<pmg" prefix is returned as is, and a leading "x"
     * returns "x". Otherwise the text before the first ';' must be letters 'a' to 'r', each
     * becoming a link plus AppContext.actionLabels[c - 'a']. Any other character there returns
     * null. With npcId 7, ownerName Bo, optionTexts[0] Hi and rawText "ab", the result is
     * "<menu(g:a)>{.Bo}Hi|[npc 7 a]" plus label 0, then "|[npc 7 b]" plus label 1.
     */
    public final String buildMenuText() {
        int end;
        if (rawText == null) return buildFallbackText();
        if (rawText.startsWith("<pmg")) return rawText;
        if (rawText.startsWith("x")) return "x";

        StringBuffer sb = new StringBuffer("<menu(g:a)>{.");
        sb.append(ownerName);
        sb.append("}");
        sb.append(optionTexts[0]);

        if ((end = rawText.indexOf(";")) < 0) end = rawText.length();
        for (int i = 0; i < end; i++) {
            char c;
            if ((c = rawText.charAt(i)) >= 'a' && c < 's') {
                sb.append("|[npc ");
                sb.append((int) npcId);
                sb.append(" ");
                sb.append(c);
                sb.append("]");
                sb.append(AppContext.actionLabels[c - 'a']);
            } else return null;
        }

        // The rest is read as segments of the form ;[option]label. For "a;[go]Go;[~x]X" the first
        // pass gives "|[npc 7 go]Go" and the second gives "|[~npc 7 x]X". In the second pass end
        // becomes -1, and then the label runs to the end of the text.
        if (end < rawText.length()) {
            int optStart = 0, optEnd = -1;
            while (end >= 0) {
                optStart = rawText.indexOf("[", end);
                optEnd   = rawText.indexOf("]", end);
                end      = rawText.indexOf(";", end + 1);
                // A ';' not followed by '[' is skipped, so a label may itself contain ';'.
                while (!rawText.startsWith(";[", end) && end > 0) {
                    end = rawText.indexOf(";", end + 1);
                }
                String opt;
                if ((opt = rawText.substring(optStart + 1, optEnd)).charAt(0) == '~') {
                    sb.append("|[~npc ");
                    opt = opt.substring(1);
                } else {
                    sb.append("|[npc ");
                }
                sb.append((int) npcId);
                sb.append(" ");
                sb.append(opt);
                sb.append("]");
                if (end > 0) {
                    sb.append(rawText.substring(optEnd + 1, end));
                } else {
                    sb.append(rawText.substring(optEnd + 1));
                }
            }
        }
        return sb.toString();
    }

    public final void loadOptions(String text, int id) {
        // An id below 1000 allows three options; any other id allows one. Slots left unfilled stay
        // null with colour and width 0.
        int maxOpts = (id < 1000) ? 3 : 1;
        optionTexts  = new String[maxOpts];
        optionColors = new int[maxOpts];
        optionWidths = new int[maxOpts];
        int count = 0;
        AppContext.tokenizer.begin(text, 0, "\u001d");
        String tok;
        while ((tok = AppContext.tokenizer.nextToken()) != null) {
            optionTexts[count] = tok;
            int hashIdx;
            if ((hashIdx = tok.indexOf("\u001e")) > 0) {
                optionTexts[count] = tok.substring(0, hashIdx);
                optionColors[count] = Integer.parseInt(
                        tok.substring(hashIdx + 1), 16);
            } else {
                optionColors[count] = 0xffffff;
            }
            // Widths are measured with the shared AppContext.font when the options load, so a
            // later font change leaves them stale.
            optionWidths[count] = AppContext.font.stringWidth(optionTexts[count]);
            count++;
            if (count >= maxOpts) break;
        }
    }

    public static void loadMenuLines(String text) {
        // The vector is reused and emptied rather than replaced, so references to it held
        // elsewhere see the new lines.
        if (menuLines == null) menuLines = new Vector();
        menuLines.removeAllElements();
        AppContext.tokenizer.begin(text, 10, "\u001f");
        String tok;
        while ((tok = AppContext.tokenizer.nextToken()) != null) {
            menuLines.addElement(tok);
        }
    }

    private String buildFallbackText() {
        String line;
        if (menuLines == null) {
            line = "<pmg>我正在思考问题，你去找别人吧。";
        } else if (menuLines.size() == 0) {
            line = "<pmg>我正在思考问题，你去找别人吧。";
        } else {
            line = (String) menuLines.elementAt(AppContext.frameCount % menuLines.size());
        }
        int i = line.indexOf(">") + 1;
        StringBuffer sb = new StringBuffer();
        sb.append(line.substring(0, i));
        sb.append("{.");
        sb.append(ownerName);
        sb.append("}");
        sb.append(optionTexts[0]);
        sb.append("\u001a");
        sb.append(line.substring(i));
        return sb.toString();
    }

    /**
     * Repeats the static initialiser, giving both caches fresh empty containers; menuLines and
     * lastMissingName keep their values.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("O000OO");
        entryCache = new Hashtable();
        recentEntries = new Vector();
    }

    /**
     * Sets all four statics to null; staticClinitSuperClone must run before getAnimation,
     * storeEntry, findRecent or trimCache are used again.
     */
    public static void staticSuperCleaningRoutine() {
        entryCache = null;
        recentEntries = null;
        menuLines = null;
        lastMissingName = null;
    }

}
