/*
 * Runs the game each tick and keeps a draw list of sprites ordered by posY. updateFrame2 steps the
 * phase counters and calls the per-tick sub-updates in a fixed order, and rebuildDrawList then
 * collects the player, sprites, layers, effects and bullets for drawing. Binary resources start
 * with a 4-byte length header and fill the static GameData tables, so allocateMapTables must run
 * before loadNpcData. The save profile is record 1 of the "glue5" record store; initRecordStore
 * creates that record before writeSaveRecord can replace it. The menu key handlers move cursors
 * with wraparound and change screens only through setState.
 */
package app.game;

import app.sms.SmsCallback;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Main game controller. Owns the world state, runs the update loop,
 * manages sprites/maps/assets, the menu system and the save store.
 */
public class GameEngine implements SmsCallback {

    /**
     * Used both for drawing (setSlot, flush, drawHud, endBatch) and for decoding resource length
     * headers, so it must be set before any loader or HUD call runs.
     */
    public Codec renderer;
    /**
     * rebuildDrawList reads the low two bits of this value while pauseTicks runs, so the player is
     * left out on every fourth value (0, 4, 8, ...).
     */
    public int tickCount = -1;
    /**
     * Stays null until assigned, and randomNonNegative and randomOffset dereference it, so it must
     * be set before either is called.
     */
    public static Random random = null;

    public int baseX;
    public final int frameWidth;
    public final int colCount;
    public final int tileCount;
    public static final byte ITEM_SLOT_LIMIT = 7;
    /**
     * Same value as the menu entry code that handleMenuKey2 treats as a slot pick, and as the
     * state that selectSlot enters.
     */
    public static final byte MENU_ITEMS_STATE = 24;
    public static final byte ACTION_ATTACK = 32;
    public static final byte ACTION_DEFEND = 33;

    public int level;

    public int frameCount;
    
    final byte dirLeft;
    final byte dirRight;
    final byte dirUp;
    final byte dirDown;
    final byte dirFire;
    
    /**
     * A value of 1 makes refreshMenu offer one reachable entry and reset the cursor to 0.
     */
    public byte gameMode;
    public int currentHp;

    /** Resource stream used while loading data files. */
    private InputStream inputStream;

    public int cursor;
    /** Record store holding the save data. */
    private RecordStore recordStore;
    public boolean roundActive;
    public boolean bossDefeated;
    public byte cameraBase;
    public Hero player;
    /**
     * rebuildDrawList draws only entries that are both active and visible; every entry must be
     * non-null.
     */
    public Hero[] sprites;
    public Enemy[] bossSprites;
    public Enemy[] allies;
    public byte flag;
    public Enemy[] buttons;
    /** Sprite counts per layer. */
    public final byte[] layerSizes;
    /** Sprite instances per layer. */
    public Enemy[][] frames;
    public final byte frameHeight2;
    /** Per-sprite flags; sprites with a nonzero flag are drawn. */
    public byte[][] cellCounts;
    public Vector enemies;
    public Vector bullets;
    public Vector messages;
    /**
     * Stays true until a stepFade call finds fadeLevel equal to fadeTarget.
     */
    public boolean fadeActive;
    public byte fadeLevel;
    public byte fadeTarget;
    public boolean hasSave;

    public byte comboStep;
    public byte fireMode;
    public short energyLow;
    public short energyHigh;
    public final byte rowLimit;
    public byte lockFlag;
    public final byte colLimit;
    public byte stageFlag;
    public byte waveFlag;
    public byte countdown;
    public byte extraFlag;
    public int ammo;
    private byte phase;
    private final byte SLOT_COUNT;
    private final byte colorA;
    private final byte exitState;
    public byte[] dataBuffer;
    /** Depth-sorted list of the sprites drawn this frame. */
    public Vector drawList;
    private int drawCount;                  // size of the draw list during insertSorted
    /**
     * Wraps within [0, cameraFlag) on keys 2 and 3 in handleMenuKey2.
     */
    public byte menuCursor;
    /**
     * Number of menu entries the cursor can reach: 4 normally, and 1 when gameMode is 1 or
     * lockFlag is set.
     */
    public byte cameraFlag;
    /**
     * Entry code for each cursor position: 11 opens settings, 24 opens the slot sub-menu, and any
     * other code does nothing on select.
     */
    public byte[] menuItems2;
    public byte subCursor;
    /**
     * Always comboStep % 3 after selectSlot, so rows 0–2 and 3–5 share the same slot indices.
     */
    public byte selectedSlot;
    public byte[] slotFlags;
    public byte[] slotScroll;
    public byte rowCount;
    public int[] attackTable;
    public int[] baseDamage;
    public boolean completed;
    public byte[] itemIcons;
    public int[] itemFlags;
    public byte[] itemNames;
    public int[] itemCounts;
    /**
     * Values above 18 are used by updateHud: they can trigger selectOption(5) and give slot icon
     * value − 18.
     */
    public byte[] downKeys;
    public int[] gridIndex;
    public byte activeSlot;
    public byte slotIndex;
    public byte levelBase;
    /**
     * After a profile loads, a positive last entry raises difficulty to 1.
     */
    public int[] queue;
    public byte currentFrame;
    /**
     * Together with homeX and homeY, the place the player is returned to when phase 3 finishes.
     */
    public byte returnLevel;
    public short homeX;
    public short homeY;
    public byte auxFlag;
    private byte inputDebounce;
    public byte phase2;
    /**
     * Countdown of ticks until the pending phase completes; −1 means idle.
     */
    public byte nextPhase;
    public byte phaseDelay;
    public int[] abilityCounts;
    public byte castDirection;
    public short[][] conditions;
    public byte leaderReady;
    public short[][][] hitboxes;
    public long startTime;
    public int lives;
    public int bonus;
    public byte facing3;
    public byte alive;
    public byte frameTick;
    public Enemy[] effects;
    public byte[] entityFlags;
    public byte respawnFlag;
    public boolean autoMode;
    public byte animSpeed;
    public int credits;
    public byte difficulty;
    /** Audio output volume. */
    private VolumeControl volumeControl;
    private byte menuFlag;
    public int[] cooldowns;
    public byte dirFlag;
    public byte saveVersion;
    /**
     * While this is at least 0, each rebuildDrawList call decrements it and makes the player
     * blink. For example, 2 gives three blinking rebuilds (2→1→0→−1).
     */
    public int pauseTicks;
    public String statusText;

    /** Insert a sprite into the draw list, keeping it ordered by posY. */
    public void insertSorted(Mover mover) {
        drawCount = drawList.size();
        if (drawCount == 0) {
            drawList.addElement(mover);
            return;
        }
        // Fast path for a sprite lower than everything already queued. When this test fails, the
        // last entry has posY >= the new one, so the loop below always finds a place and returns.
        if (((Mover) drawList.elementAt(drawCount - 1)).posY < mover.posY) {
            drawList.addElement(mover);
            return;
        }
        // Insert before the first entry that is not above the new sprite.
        for (int i = 0; i < drawCount; i++) {
            if (((Mover) drawList.elementAt(i)).posY >= mover.posY) {
                drawList.insertElementAt(mover, i);
                return;
            }
        }
    }

    /** Add every flagged sprite on a layer to the draw list. */
    public void queueLayer(int layer) {
        // Skips the whole layer when layerCount reports nothing. Otherwise it checks every one of
        // the layerSizes[layer] slots, not only the flagged ones.
        if (layerCount(layer) > 0) {
            for (int i = 0; i < layerSizes[layer]; i++) {
                if (cellCounts[layer][i] != 0) {
                    insertSorted((Mover) frames[layer][i]);
                }
            }
        }
    }

    /** Add all current effect objects to the draw list. */
    public void queueEntities() {
        // entityFlags runs in parallel with effects and must be at least as long; only entries
        // with a positive flag are queued.
        for (int i = 0; i < effects.length; i++) {
            if (entityFlags[i] > 0) {
                insertSorted((Mover) effects[i]);
            }
        }
    }

    /** Append every element of a vector into the draw list. */
    public void appendAll(Vector o) {
        // Adds the elements in their own order with no posY sorting, so in rebuildDrawList these
        // elements end up after every sorted sprite.
        int len = o.size();
        for (int i = 0; i < len; i++) {
            drawList.addElement(o.elementAt(i));
        }
    }

    /** Rebuild the depth-sorted draw list for this frame. */
    private void rebuildDrawList() {
        // Queue order: player, active visible sprites, layers 0 and 1, effects only in autoMode,
        // then layer 3. Layer 2 is not queued here. Bullets are appended last without sorting.
        drawList.removeAllElements();
        if (pauseTicks >= 0) {
            pauseTicks--;
            // the player blinks while the pause runs
            if ((tickCount & 3) != 0) {
                insertSorted((Mover) player);
            }
        } else {
            // With no pause running (pauseTicks below 0), the player is always queued.
            insertSorted((Mover) player);
        }
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i].active && sprites[i].visible) {
                    insertSorted((Mover) sprites[i]);
                }
            }
        }
        queueLayer(0);
        queueLayer(1);
        if (autoMode) {
            queueEntities();
        }
        queueLayer(3);
        appendAll(bullets);
    }

    /** One game tick: runs the sub-updates and the phase transitions. */
    private void updateFrame2() {
        // One-shot step: it sends key 6 and advances the level once, then clears inputDebounce so
        // the next tick does not repeat it.
        if (inputDebounce > 0 && roundActive) {
            queueKey(6);
            onLevelAdvance();
            inputDebounce = 0;
        }
        checkEvents();
        addProgress(0);
        handleFlagC();
        handleRespawn();
        // Only phase 1 checks for completion. If checkCompletion moves phase2 to 2 or 3, the
        // countdown starts from phaseDelay; phase 3 also clears hasSave and sends key 8.
        if (phase2 == 1) {
            checkCompletion();
            if (phase2 == 2) {
                nextPhase = phaseDelay;
            }
            if (phase2 == 3) {
                nextPhase = phaseDelay;
                hasSave = false;
                queueKey(8);
            }
        }
        // Decremented in the same tick it is set, so phaseDelay 60 reaches 40 after 20 ticks and 0
        // after 60 ticks. phaseDelay must exceed 40 for the key-7 step to happen, and must be at
        // least 1 for the phase to complete at all.
        if (nextPhase >= 0) {
            nextPhase--;
            if (nextPhase == 40 && phase2 == 2) {
                queueKey(7);
                hasSave = false;
                updateLeaderFlag();
            }
            if (nextPhase == 0) {
                menuFlag = 0;
                // Phase 3 goes back to phase 0, re-enters returnLevel and puts the player at the
                // saved home position. prevState is synced so the old move state is not carried
                // over.
                if (phase2 == 3) {
                    phase2 = 0;
                    enterLevel(returnLevel);
                    player.posX = homeX;
                    player.posY = homeY;
                    player.prevState = player.moveState;
                    queueKey(3);
                } else if (phase2 == 2) {
                    openInventory2();
                }
            }
        }
        // Runs down to −1 and then stays there.
        if (countdown >= 0) {
            countdown--;
        }
        // Fixed per-tick order: effects and the two enemy lists tick first, then the attack, slot
        // and special lists are rebuilt, then the timers run, and updateSprites comes last.
        tickEffects();
        tickSprites(bossSprites);
        tickSprites(allies);
        rebuildAttackLists();
        updateSlots();
        tickLayerThree();
        rebuildSpecialLists();
        decrementFreeze();
        decrementHit();
        decrementShake();
        tickDialog();
        fireReadyCells();
        tickHotspots();
        decayTimer();
        tickCooldown();
        updateSprites();
        // Fires once, when a locked action in player state 10 or 11 reaches its last animation
        // frame (frame + 1 >= lastFrame). Clearing lockFlag keeps it from firing again.
        if (lockFlag > 0 && (player.state == 11 || player.state == 10)
                && player.frame + 1 >= player.lastFrame) {
            if (phase2 == 1) {
                matchProgress(5, player.state);
                // In state 11, a count of exactly 10 for ability 5 reports progress a second time,
                // with the count as the value.
                if (abilityCounts[5] == 10 && player.state == 11) {
                    matchProgress(5, abilityCounts[5]);
                }
            }
            lockFlag = 0;
            applyHitPause();
            if (menuFlag > 0) {
                energyHigh = 1000;
                energyLow = 1000;
            }
        }
    }

    /** Refresh the leader flag from the active item slot. */
    private void updateLeaderFlag() {
        // 1 only when an item slot is active and its flag is 32; an activeSlot of −1 means no item
        // and also keeps itemFlags from being indexed.
        leaderReady = (byte) (activeSlot >= 0 && itemFlags[activeSlot] == 32 ? 1 : 0);
    }

    /** Refill both energy values when the leader flag is set. */
    private void applyHitPause() {
        // Does nothing unless updateLeaderFlag has set leaderReady.
        if (leaderReady > 0) {
            energyHigh = 1000;
            energyLow = 1000;
        }
    }

    /** Recompute an enemy's two boxes from its shape and frame, mirrored when needed. */
    private void updateSpriteBounds(Enemy enemy) {
        // Each frame takes four entries per shape in xOffsets and yOffsets, starting at frameNo *
        // 4. Entries f and f + 2 build the body fields from posX, and f + 1 and f + 3 build the
        // hurt fields from posY.
        int f = enemy.frameNo * 4;
        if (enemy.mirror == 0) {
            enemy.bodyLeft = enemy.posX + GameData.xOffsets[enemy.shape][f];
            enemy.bodyRight = enemy.posX + GameData.xOffsets[enemy.shape][f + 2];
            enemy.bodyTop = enemy.posX + GameData.yOffsets[enemy.shape][f];
            enemy.bodyBottom = enemy.posX + GameData.yOffsets[enemy.shape][f + 2];
        } else {
            enemy.bodyTop = enemy.posX - GameData.yOffsets[enemy.shape][f + 2];
            enemy.bodyBottom = enemy.posX - GameData.yOffsets[enemy.shape][f + 0];
            enemy.bodyLeft = enemy.posX - GameData.xOffsets[enemy.shape][f + 2];
            enemy.bodyRight = enemy.posX - GameData.xOffsets[enemy.shape][f + 0];
        }
        enemy.hurtTop = enemy.posY + GameData.yOffsets[enemy.shape][f + 1];
        enemy.hurtBottom = enemy.posY + GameData.yOffsets[enemy.shape][f + 3];
        enemy.hurtLeft = enemy.posY + GameData.xOffsets[enemy.shape][f + 1];
        enemy.hurtRight = enemy.posY + GameData.xOffsets[enemy.shape][f + 3];
        // A pair of bounds that are equal marks a zero-size box, which clears the matching valid
        // flag.
        enemy.xValid = enemy.hurtLeft == enemy.hurtRight
                || enemy.bodyLeft == enemy.bodyRight ? false : true;
        enemy.yValid = enemy.bodyTop == enemy.bodyBottom
                || enemy.hurtTop == enemy.hurtBottom ? false : true;
    }

    /** Update a whole sprite list (enemies / allies). */
    private void tickSprites(Enemy[] s) {
        // A null list is skipped. Every element must be non-null, and all elements tick whether
        // active or not.
        if (s == null) {
            return;
        }
        for (int i = 0; i < s.length; i++) {
            s[i].tick();
        }
    }

    /** Notify renderer of a state slot. */
    private void notifyRenderer(int s) {
        renderer.setSlot(s);
    }

    /** Flush renderer with a code. */
    private void flushRenderer(int c) {
        renderer.flush(c);
    }

    /** Point-in-rect test (bounds inclusive). */
    public boolean pointInRect(int px, int py, int x, int y, int w, int h) {
        // w and h are compared directly as the right and bottom edges, not as sizes. With x = 10
        // and w = 20, both px = 10 and px = 20 count as inside.
        if (px >= x && px <= w && py >= y && py <= h) {
            return true;
        }
        return false;
    }

    /** AABB overlap test (8 coords). */
    public boolean rectsOverlap(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        // The first box is (x1, y1)–(x2, y2) and the second is (x3, y3)–(x4, y4). The comparisons
        // are strict, so boxes that only touch, such as x spans [0, 10] and [10, 20], do not
        // overlap.
        return x1 < x4 && x2 > x3 && y1 < y4 && y2 > y3;
    }

    /** AABB overlap with int[] boxes. */
    public boolean boxesOverlap(int[] a, int[] b) {
        // Boxes are {left, top, right, bottom}, with the same strict rule as rectsOverlap.
        return a[0] < b[2] && a[2] > b[0] && a[1] < b[3] && a[3] > b[1];
    }

    /** Is n present in the array? */
    public boolean containsInt(int n, int[] arr) {
        // A null array counts as not containing anything.
        if (arr == null) {
            return false;
        }
        for (int i = 0; i < arr.length; i++) {
            if (n == arr[i]) {
                return true;
            }
        }
        return false;
    }

    /** Is b present in the array? */
    public boolean containsByte(byte b, byte[] arr) {
        if (arr == null) {
            return false;
        }
        for (int i = 0; i < arr.length; i++) {
            if (b == arr[i]) {
                return true;
            }
        }
        return false;
    }

    public void restartSession2() {
        // Called by initRecordStore before the first write, so a new store holds the state
        // allocArrays produces.
        allocArrays();
    }

    /** Load a saved profile from RMS. */
    private void loadSaveRecord() {
        // Any failure, including a missing record 1, is ignored silently, and whatever readState
        // had already set stays in place.
        try {
            recordStore = RecordStore.openRecordStore("glue5", true);
            byte[] recordBuffer = new byte[recordStore.getRecordSize(1)];
            byte[] record = recordStore.getRecord(1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
            DataInputStream dataStream = new DataInputStream(byteStream);
            readState(dataStream);
            // Only ever raises difficulty; a profile with a last entry of 0 leaves the current
            // value unchanged.
            if (queue[queue.length - 1] > 0) {
                difficulty = 1;
            }
            dataStream.close();
            byteStream.close();
        } catch (Exception ex) {
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception closeError) {
            }
        }
    }

    /** Open the RMS record store and create its first record if it is empty. */
    private void initRecordStore() {
        // Opened with create = true, so the store exists after this call. writeSaveRecord opens it
        // again; each open is matched by its own close.
        try {
            recordStore = RecordStore.openRecordStore("glue5", true);
            if (recordStore.getNumRecords() <= 0) {
                // In a new store the first added record gets ID 1. This one-byte placeholder
                // exists only so that setRecord(1, ...) in writeSaveRecord has a record to
                // replace.
                byte[] firstRecord = new byte[1];
                firstRecord[0] = 0;
                recordStore.addRecord(firstRecord, 0, firstRecord.length);
                restartSession2();
                writeSaveRecord();
            } else {
                // An existing store only sets this flag; the profile itself is read by
                // loadSaveRecord.
                bossDefeated = true;
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("rms_Init_Record have error.").append(ex.toString()).toString());
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception closeError) {
            }
        }
    }

    /** Flush the current profile back to RMS. */
    private void writeSaveRecord() {
        try {
            // Serialises the whole state into memory with writeState and then replaces record 1 in
            // full. If record 1 does not exist, the error is printed and nothing is stored.
            recordStore = RecordStore.openRecordStore("glue5", true);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            writeState(dataStream);
            byte[] record = byteStream.toByteArray();
            recordStore.setRecord(1, record, 0, record.length);
            dataStream.close();
            byteStream.close();
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("rms_Write_RMS have error.").append(ex.toString()).toString());
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception closeError) {
            }
        }
    }

    /** Random absolute value. */
    public static int randomNonNegative() {
        return absInt(random.nextInt());
    }

    /** Random in [base, base+range). */
    public static int randomOffset(int base, int range) {
        // range must be positive or the modulo throws. Base 5 with range 3 gives 5, 6 or 7.
        return base + (randomNonNegative() % range);
    }

    /** linear index into a width×height grid. */
    public int linearIndex(int x, int y, int w) {
        // Row-major index: x = 3, y = 2, w = 10 gives 23.
        return x + y * w;
    }

    /** Read a text file and split into lines. */
    public String[] readTextLines(String filename) {
        // A missing resource, or a failure before decoding, leaves text empty, so the result is a
        // single empty string.
        String text = "";
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        byte[] bf = new byte[10240];
        try {
            InputStream resourceStream = getClass().getResourceAsStream(filename);
            if (resourceStream != null) {
                int count;
                while ((count = resourceStream.read(bf)) > 0) {
                    dataStream.write(bf, 0, count);
                }
                byte[] bytes = byteStream.toByteArray();
                text = new String(bytes, "UTF-8");
                resourceStream.close();
            }
            dataStream.close();
            byteStream.close();
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("getTextByUTF Error:").append(ex.toString()).toString());
        }
        Vector vl = new Vector();
        int start = 0;
        // the character before each newline is dropped, as in CRLF text
        for (int end = text.indexOf("\n", start + 1); end != -1; end = text.indexOf("\n", start + 1)) {
            vl.addElement(text.substring(start, end - 1));
            start = end;
        }
        vl.addElement(text.substring(start, text.length()));
        String[] lines = new String[vl.size()];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = (String) vl.elementAt(i);
            if ((lines[i].length() != 0) && (lines[i].charAt(0) == '\n')) {
                lines[i] = lines[i].substring(1);
            }
        }
        return lines;
    }

    /** Switch the game to state 10. */
    public void openShop() {
        setState(10, 2);
    }

    /** Open the in-game menu and clamp its cursor. */
    private void refreshMenu() {
        // Only the cursor's upper bound against menuItems2.length is corrected; a cursor within
        // that length but at or beyond cameraFlag is kept until the next wrap.
        cameraFlag = 4;
        if (gameMode == 1) {
            cameraFlag = 1;
        }
        if (lockFlag > 0) {
            cameraFlag = 1;
        }
        if (menuCursor >= menuItems2.length) {
            menuCursor = 0;
        }
        setState(19, 2);
        // Runs after setState, so in gameMode 1 the cursor always opens on entry 0.
        if (gameMode == 1) {
            menuCursor = 0;
        }
    }

    /** Handle a game-menu key (cursor / select / sub-menu picks). */
    private void handleMenuKey2(int key) {
        // Key 6 opens state 22. Keys 4 and 5 with an entry code other than 11 or 24 fall through
        // to the empty cases and do nothing.
        switch (key) {
            case 2:
                --menuCursor;
                if (menuCursor < 0) {
                    menuCursor = (byte) (cameraFlag - 1);
                }
                break;
            case 3:
                ++menuCursor;
                if (menuCursor >= cameraFlag) {
                    menuCursor = 0;
                }
                break;
            case 4:
            case 5:
                switch (menuItems2[menuCursor]) {
                    case 11:
                        openSettings();
                        return;
                    case 24:
                        // The slot is one less than the cursor: cursor 1 opens slot row 0.
                        selectSlot(menuCursor - 1);
                        return;
                }
            case 1:
            case 7:
            default:
                break;
            case 6:
                openInventory();
        }
    }

    /** Switch the game to state 22. */
    private void openInventory() {
        setState(22, 2);
    }

    /** Switch the game to state 11. */
    private void openSettings() {
        setState(11, 2);
    }

    /** Handle settings/sub-menu keys. */
    private void handleSubMenuKey(int key) {
        // Three entries wrap within 0..2; key 6 goes back to the menu state 19.
        switch (key) {
            case 2:
                --subCursor;
                if (subCursor < 0) {
                    subCursor = 2;
                }
                break;
            case 3:
                ++subCursor;
                if (subCursor > 2) {
                    subCursor = 0;
                }
                break;
            case 6:
                setState(19, 2);
                break;
            default:
                break;
        }
    }

    /** Map code 27 to 2 and code 28 to 1; anything else gives 0. */
    public int keyToDirection(int key) {
        int result = 0;
        if (key == 27) {
            result = 2;
        }
        if (key == 28) {
            result = 1;
        }
        return result;
    }

    /** Redraw the player and pass the active item and slot icons to the renderer. */
    private void updateHud(int mode) {
        // The item flag picks a pose offset (27 gives 2, 28 gives 1, anything else 0), and a
        // selected slot adds 3 to it.
        int offset = 0;
        if (activeSlot >= 0) {
            offset = keyToDirection(itemFlags[activeSlot]);
        }
        // Only runs when cooldown 5 is at 0 and the selected slot's value is above 18.
        if (cooldowns[5] == 0 && slotIndex >= 0 && downKeys[slotIndex] > 18) {
            selectOption(5);
        }
        if (slotIndex >= 0) {
            drawPlayer(offset + 3, player.posX, player.posY, 1);
        } else {
            drawPlayer(offset, player.posX, player.posY, 1);
        }
        // Mode 1 with rowCount 0 draws the player a second time with the plain offset, without the
        // +3.
        if (mode == 1 && rowCount == 0) {
            drawPlayer(offset, player.posX, player.posY, 1);
        }
        byte itemIcon = -1;
        if (activeSlot >= 0) {
            itemIcon = itemIcons[activeSlot];
        }
        int slotIcon = -1;
        if (slotIndex >= 0) {
            // Converts the slot value to an icon index: 20 gives icon 2. −1 tells the renderer
            // there is no slot.
            slotIcon = downKeys[slotIndex] - 18;
        }
        renderer.drawHud(itemIcon, slotIcon);
        loadUnitStats();
    }

    /** Apply a direction/confirm key while browsing a sub-menu slot list. */
    private void handleSlotAction(int key) {
        // When cooldown 2 is at 0, the slot's flag and scroll are cleared and the cursor does not
        // move.
        if (cooldowns[2] == 0) {
            slotFlags[selectedSlot] = 0;
            slotScroll[selectedSlot] = 0;
        } else {
            stepCursor(key, selectedSlot);
        }
        switch (key) {
            // Rows 0–2 only move the highlight; rows 3 and up store the slot and end the
            // selection. comboStep 5 gives 5 % 3 = 2, which sets rowCount when a slot is selected.
            case 4:
                if (comboStep < 3) {
                    updateHighlight(selectedSlot);
                } else {
                    storeSlot(selectedSlot);
                    finishSelection();
                }
                if (comboStep % 3 == 2 && slotIndex >= 0) {
                    rowCount = 1;
                }
                break;
            case 5:
            case 7:
            default:
                break;
            case 6:
                finishSelection();
                break;
        }
    }

    /** Open the sub-menu for a particular slot/item row. */
    private void selectSlot(int slot) {
        // comboStep holds the full row; finishSelection uses comboStep > 2 to pick state 32 over
        // the menu.
        comboStep = (byte) slot;
        selectedSlot = (byte) (comboStep % 3);
        setState(24, 2);
        // rowCount is 1 when player.ready is 0; handleSlotAction and updateHud read it later.
        if (player.ready == 0) {
            rowCount = 1;
        } else {
            rowCount = 0;
        }
    }

    /** Finish the current menu selection and return to the menu cycle. */
    private void finishSelection() {
        // The HUD is refreshed before the state changes. From state 32, an ammo value of 0 or less
        // ends the turn at once.
        updateHud(1);
        if (comboStep > 2) {
            setState(32, 2);
            if (ammo <= 0) {
                endTurn();
            }
        } else {
            setState(19, 2);
        }
    }

    /** Switch the game to state 23. */
    public void openOptions() {
        setState(23, 2);
    }

    /** Enter state 18 and lay out the three start-menu buttons. */
    public void initStartMenu() {
        setState(18, 2);
        // Reset before use, so the first button sits at y = 80 + 0 × 40 = 80. The others are fixed
        // at 50 and 260.
        cameraBase = 0;
        // Each call creates new button objects and drops the previous ones.
        buttons = new Enemy[3];
        for (int i = 0; i < buttons.length; i++) {
            buttons[i] = new Enemy();
        }
        buttons[0].setup(27, 0, baseX, 80 + cameraBase * 40, -1, 0, 1);
        buttons[1].setup(27, 2, baseX, 50, -1, 0, 1);
        buttons[2].setup(27, 4, baseX, 260, -1, 0, 1);
    }

    /** Allocate the six per-NPC frame tables at size `count`. */
    public void allocateMapTables(int count) {
        // Replaces all six static tables and drops any frame data already loaded. count must be
        // larger than every npc index passed to loadNpcData.
        GameData.xOffsets = new short[count][];
        GameData.yOffsets = new short[count][];
        GameData.frameBoxes = new short[count][];
        GameData.linkIndex = new short[count][];
        GameData.pathData = new short[count][];
        GameData.tileData = new short[count][];
    }

    /** Load the frame tables of one NPC from /data/npc/<name>.data. */
    private void loadNpcData(int npc) {
        // a 4-byte header holds the total file length
        byte[] header = new byte[4];
        DataInputStream stream;
        try {
            // If the open or the body read fails, the error is printed and this NPC's table
            // entries are left as they were.
            inputStream = getClass().getResourceAsStream(new StringBuffer().append("/data/npc/").append(GameData.npcFiles[npc]).append(".data").toString());
            inputStream.read(header);
            // decodeLength gives the total file length including the 4-byte header, so the body is
            // 4 bytes shorter.
            byte[] body = new byte[renderer.decodeLength(header) - 4];
            inputStream.read(body);
            inputStream.close();
            inputStream = null;
            stream = new DataInputStream(new ByteArrayInputStream(body));
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        try {
            // Each section starts with its count stored negated: a first short of −3 gives 3
            // frames, so 12 shorts in xOffsets. Multipliers are 4, 4, 5, 1, 2 and 1 across the six
            // sections. An IOException partway leaves earlier sections filled.
            int count = -stream.readShort();
            GameData.xOffsets[npc] = new short[count * 4];
            for (int i = 0; i < GameData.xOffsets[npc].length; i++) {
                GameData.xOffsets[npc][i] = stream.readShort();
            }
            count = -stream.readShort();
            GameData.yOffsets[npc] = new short[count * 4];
            for (int i = 0; i < GameData.yOffsets[npc].length; i++) {
                GameData.yOffsets[npc][i] = stream.readShort();
            }
            count = -stream.readShort();
            GameData.frameBoxes[npc] = new short[count * 5];
            for (int i = 0; i < GameData.frameBoxes[npc].length; i++) {
                GameData.frameBoxes[npc][i] = stream.readShort();
            }
            count = -stream.readShort();
            GameData.linkIndex[npc] = new short[count];
            for (int i = 0; i < GameData.linkIndex[npc].length; i++) {
                GameData.linkIndex[npc][i] = stream.readShort();
            }
            count = -stream.readShort();
            GameData.pathData[npc] = new short[count * 2];
            for (int i = 0; i < GameData.pathData[npc].length; i++) {
                GameData.pathData[npc][i] = stream.readShort();
            }
            count = -stream.readShort();
            GameData.tileData[npc] = new short[count];
            for (int i = 0; i < GameData.tileData[npc].length; i++) {
                GameData.tileData[npc][i] = stream.readShort();
            }
        } catch (IOException ex) {
        }
    }

    /** Load map table m<mapId>.data as rows of four shorts. */
    public short[][] loadMapData(int m) {
        byte[] header = new byte[4];
        DataInputStream stream;
        try {
            // Same header format as the NPC files. A failed open returns null without calling
            // endBatch.
            inputStream = getClass().getResourceAsStream(new StringBuffer().append("/data/other/m").append(m).append(".data").toString());
            inputStream.read(header);
            byte[] body = new byte[renderer.decodeLength(header) - 4];
            inputStream.read(body);
            inputStream.close();
            inputStream = null;
            stream = new DataInputStream(new ByteArrayInputStream(body));
        } catch (Exception ex) {
            ex.printStackTrace();
            return (short[][]) null;
        }
        short[][] rows = (short[][]) null;
        try {
            // A negated row count is followed by four shorts per row: −2 gives 8 shorts. A failed
            // read keeps the zeros in later rows, or returns null if the count itself could not be
            // read.
            int count = -stream.readShort();
            rows = new short[count][4];
            for (int i = 0; i < rows.length; i++) {
                for (int j = 0; j < rows[i].length; j++) {
                    rows[i][j] = stream.readShort();
                }
            }
        } catch (IOException ex) {
        }
        renderer.endBatch();
        return rows;
    }

    /** Advance the level counter in state[0] and return the cost for the new level (never negative). */
    public int computeNextLevelCost(int kind, int[] state) {
        // Only kind 0 changes state; other kinds return 0. With state[1] = 2 and state[0] going
        // from 2 to 3, the cost is 12 × 54 × 3 / 2 = 972, with integer division after all the
        // multiplication.
        int cost = 0;
        switch (kind) {
            case 0:
                state[0]++;
                cost = (state[1] + 10) * ((state[0] - 1) * (state[0] - 1) + 50) * state[0] / 2;
                // At level 8 a fixed table replaces the formula, indexed by state[1], which must
                // then be 0..9.
                if (state[0] == 8) {
                    cost = new int[]{5000, 5120, 5300, 5500, 6000, 6250, 6550, 6850, 7200, 8000}[state[1]];
                }
                break;
            default:
                break;
        }
        return cost > 0 ? cost : 0;
    }

    void clearHook() {
    }

    /** Load the global UI tables from /data/other/ui.data. */
    private void loadUiData() {
        byte[] header = new byte[4];
        // Cleared first, so a failed open leaves uiData null; uiIndex keeps its old value.
        GameData.uiData = null;
        DataInputStream stream;
        try {
            inputStream = getClass().getResourceAsStream("/data/other/ui.data");
            inputStream.read(header);
            DataInputStream headerStream = new DataInputStream(new ByteArrayInputStream(header));
            // Unlike the NPC and map loaders, the header is read as a big-endian int without the
            // renderer. The section counts that follow are positive ints, not negated shorts.
            byte[] body = new byte[headerStream.readInt() - 4];
            inputStream.read(body);
            inputStream.close();
            inputStream = null;
            stream = new DataInputStream(new ByteArrayInputStream(body));
        } catch (Exception ex) {
            ex.printStackTrace();
            inputStream = null;
            return;
        }
        try {
            GameData.uiData = new short[stream.readInt()];
            for (int i = 0; i < GameData.uiData.length; i++) {
                GameData.uiData[i] = stream.readShort();
            }
            GameData.uiIndex = new short[stream.readInt()];
            for (int i = 0; i < GameData.uiIndex.length; i++) {
                GameData.uiIndex[i] = stream.readShort();
            }
        } catch (IOException ex) {
        }
    }

    /** Step the fade effect one tick toward the target level. */
    public void stepFade() {
        // Moves one step per call and clears fadeActive on the call that finds the target reached:
        // a fade from 0 to 3 takes three steps plus one final call.
        if (fadeActive) {
            if (fadeLevel > fadeTarget) {
                fadeLevel--;
            } else if (fadeLevel < fadeTarget) {
                fadeLevel++;
            } else {
                fadeActive = false;
            }
        }
    }

    /** Begin a fade from `from` to `to`. */
    public void startFade(int from, int to) {
        fadeLevel = (byte) from;
        fadeTarget = (byte) to;
        // Equal endpoints never start a fade; both values are cut to bytes.
        fadeActive = from != to;
    }

    /** Update all on-screen button sprites when not mid-fade. */
    public void drawButtons() {
        // Does nothing before initStartMenu has created the buttons, and the buttons stay still
        // while a fade runs.
        if (buttons == null) {
            return;
        }
        if (fadeActive) {
            return;
        }
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].tick();
        }
    }

}
