/*
 * Runs the in-game task flow, together with the timers, meters and object pools it needs.
 * startTask prepares the task list. handleMenu and beginStep pick a level and step, and
 * prepareStep loads its stage data. loadTask and loadTaskData then read the task's condition rows
 * and build paired counters in itemCounts2 and abilityCounts. During play, matchProgress, matchKey
 * and advanceProgress bump those counters, and checkCompletion folds them into phase2. Key presses
 * go through a small queue: queueKey appends, and updateKeyQueue promotes the head into queuedKey
 * each tick. Energy, unit HP, combo, dialog and floating-number effects each keep their own
 * counters, advanced by the tick methods.
 */
package app.game;
import app.sms.SmsCallback;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class GameEngine implements SmsCallback
{
    public Listener renderer;
    public int tickCount = -1;
    public final int sceneHeight;
    public final int sceneWidth;
    public static final byte STATE_HELP = 21;
    public static final byte STATE_EXTRA = 32;
    public static final byte STATE_EXTRA_DETAIL = 33;
    /**
     * Negative entries in keyQueue mark empty positions; clearKeys sets every entry to -1 and
     * queuedKey to -1.
     */
    public byte layer;
    public int seed;
    public int cameraX;
    public int cameraY;
    public int worldIndex;
    public int levelColor;
    final byte dirUp;
    final byte dirDown;
    final byte dirLeft;
    final byte dirRight;
    final byte keyFire;
    final byte keyBack;
    final byte keyMenu;
    public byte levelIndex;
    public int levelIndex2;
    public byte gameMode;
    public int hudIndex;
    public byte keyState;
    public Hero player;
    public Hero[] sprites;
    public Enemy[] bossSprites;
    public final byte[] MAX_FRAMES;
    public Enemy[][] frames;
    public byte[][] colliderGrid;
    public Vector carryItems;
    public Vector dropItems;
    public boolean slash;
    public byte attackCount;
    public byte comboStep;
    public byte queuedKey;
    public byte keyHold;
    public byte keyHoldMax;
    /**
     * Pending keys in arrival order; index 0 is the next key updateKeyQueue promotes into
     * queuedKey.
     */
    public byte[] keyQueue;
    /**
     * energyLow fills to 1000 first, and only then does energyHigh fill, also capped at 1000 by
     * addEnergy.
     */
    public short energyLow;
    public short energyHigh;
    public final short MAX_DAMAGE;
    public final byte MAX_STAT;
    public byte lockFlag;
    public short curHp;
    public short goldAmount;
    public final byte GRID_COLS;
    public short respawnTimer;
    public short regenRate;
    public short elapsedTicks;
    public short hitCount;
    public byte comboTimer;
    public byte comboCount;
    public final byte PICKUP_RADIUS;
    public byte mode2;
    /**
     * Groups of four ints per effect, scanned over the first 60 entries, so 15 effects at most; a
     * negative time marks a free group.
     */
    public int[] effectSlots;
    public byte facing;
    public byte pendingCount;
    public byte pendingIndex;
    public int effectTimer;
    private byte finished;
    private byte holdLimit;
    public byte[] cellState;
    /**
     * Holds the two arguments of each type-11 condition side by side, so pair n sits at indexes 2n
     * and 2n+1.
     */
    public short[] targetPairs;
    public int blockCount;
    public byte nextState;
    public byte redrawFlag;
    public int cursorX;
    public int[] stageScores;
    public int baseFrame;
    public int[] statValues;
    public byte exitFlag;
    public byte nextAction;
    public int currentStep;
    public boolean completed;
    public byte[] itemIcons;
    public int[] slotValues;
    public byte[] itemNames;
    public byte[] downKeys;
    public int[] slotLevels;
    public int[] slotExtraC2;
    public byte activeSlot;
    public byte selectedSlot;
    public int[] queue;
    public byte[] flagBits;
    public byte currentLevel;
    public byte menuMode;
    public byte frameIndex;
    public byte currentFrame;
    public byte[] frameList;
    public byte facing2;
    public byte entryCount;
    public short startX;
    public short startY;
    public byte hpTier;
    public byte visibleRows;
    private byte inputDebounce;
    public byte phase2;
    public byte nextPhase;
    public byte phaseDuration;
    public int mapIndex;
    public int taskEnd;
    /**
     * Progress counter per condition type (18 types); -1 means the current task does not track
     * that type, and 0 or more is the count so far.
     */
    public int[] itemCounts2;
    /**
     * Target value per condition type, compared against incoming values by the match methods; a
     * negative target lets advanceProgress count any value.
     */
    public int[] abilityCounts;
    public int startTrigger;
    public int startArg;
    public byte overlayTimer;
    public String message;
    public byte requiredStep;
    public byte fixedStep;
    public byte taskKind;
    public byte castDirection;
    public byte hasSkip;
    public byte lastStep;
    public int nextLevel;
    /**
     * One row per task condition: type, first argument, second argument, copied from
     * condition.data.
     */
    public short[][] conditions;
    public byte leaderReady;
    public byte passFlag;
    public byte cooldown;
    public byte stateFlag;
    public byte dialogTimer;
    public byte dialogKind;
    public int dialogArg;
    private byte[] dialogMap;
    public byte heroAction;
    private int baseTask;
    public byte reviveFlag;
    public byte retryFlag;
    public byte loadFlag;
    public byte itemIndex;
    public int npcCount;
    public byte[] mapFlags;
    private byte menuFlag;
    public int[] cooldowns;
    public final byte maxLevelCount;
    public String statusText;


    /**
     * Writes each value as a 4-byte int in array order; the length is not written, so a reader
     * must already know how many values to read.
     */
    public void writeInts(DataOutputStream stream, int[] values) throws IOException{
        for (int idx = 0; idx < values.length; idx++) {
            stream.writeInt(values[idx]);
        }
    }

    /**
     * Overwrites every element; loadTaskData uses it with -1 to mark all condition types as
     * untracked.
     */
    public void fillInts(int[] values, int value) {
        for (int idx = 0; idx < values.length; idx++) {
            values[idx] = value;
        }
    }
    /**
     * The value is cast to byte, so only its low 8 bits are stored.
     */
    public void fillBytes(byte[] values, int value) {
        for (int idx = 0; idx < values.length; idx++) {
            values[idx] = (byte) value;
        }
    }

    /**
     * Routes a menu action: action 10 usually starts an event, and otherwise falls through to the
     * switch below. With action 10 and phase2 not 2, target stays 2 unless type 12 is tracked, in
     * which case its target becomes the event. With phase2 2 the target is -1, so loadTask runs
     * instead. Actions 13 and 15 always reach the switch.
     */
    public void handleAction2(int action) {
        // A target of -1 means no event, which sends control to the action switch.
        byte target;
        if (action == 10) {
            target = 2;
            if (phase2 == 1 && hasSkip != 0) {
                queueKey(28);
                return;
            }
            if (mapIndex == 4 && cooldowns[0] == 0 && currentLevel == 0 && frameIndex == 1) {
                selectOption(0);
                return;
            }
            if (phase2 != 2) {
				// The task text is reloaded here because entries 2 and 3 are copied into the
				// shared menu and hint tables right after.
				Tables.taskText = readTextLines("/data/task/task" + formatTaskId(mapIndex) + ".xtx");
                Tables.menuText[6] = Tables.taskText[2];
                Tables.hintText[10] = Tables.taskText[3];

                // itemCounts2[12] being 0 or more means the task has a type-12 condition, whose
                // first argument is stored in abilityCounts[12].
                if (phase2 == 1 && itemCounts2[12] >= 0) {
                    target = (byte) abilityCounts[12];
                    startEvent(target);
                    nextAction = 22;
                }

            } else {
                target = -1;
            }
        } else {
            target = -1;
        }
        if (target >= 0) {
            startEvent(target);
        } else {
            cursorX = levelIndex;
            switch (action) {
                case 10:
                    loadTask();
                    break;
                case 13: {
                    saveAndExit();
                    break;
                }
                case 15:
                    resetSelection2();
                    break;
                default:
            }
        }
    }

    public byte findLeftFree() {
        return firstFreeIndex(itemIcons);
    }

    public byte findDownFree() {
        return firstFreeIndex(downKeys);
    }

    /**
     * A negative entry marks a free position; for {3,-1,-1} the result is 1, and -1 comes back
     * when every entry is in use.
     */
    public byte firstFreeIndex(byte[] values) {
        for (byte idx = 0; idx < values.length; idx++) {
            if (values[idx] < 0) {
                return idx;
            }
        }
        return -1;
    }

    public byte findRightFree() {
        return firstFreeIndex(itemNames);
    }

    public void setQueuedKey(byte queuedKey) {
        // Resetting keyHold restarts the hold count, so the new key is held for the full
        // keyHoldMax window.
        this.queuedKey = queuedKey;
        keyHold = 0;
    }

    /**
     * Stores the key in the first empty position, unless the entry just before it holds the same
     * key. If every position is taken, the key is dropped. Example: with {10,-1,-1}, queueKey(10)
     * finds position 1, sees 10 before it and stores nothing.
     */
    public void queueKey(int key) {
        for (int idx = 0; idx < keyQueue.length; idx++) {
            if (keyQueue[idx] >= 0) {
                continue;
            }
            // a key is not queued twice in a row
            if (idx == 0) {
                keyQueue[idx] = (byte) key;
            } else if (idx > 0 && keyQueue[idx - 1] != key) {
                keyQueue[idx] = (byte) key;
            }
            break;
        }
    }

    public void clearKeys() {
        for (int idx = 0; idx < keyQueue.length; idx++) {
            keyQueue[idx] = -1;
        }
        queuedKey = -1;
    }

    /**
     * Called once per tick. A promoted key stays in queuedKey until keyHold passes keyHoldMax; the
     * next call then promotes the following key. With keyHoldMax 2, a key is active for three
     * calls, cleared on the fourth, and the next key appears on the fifth.
     */
    public void updateKeyQueue() {

        // Once finished is set, the queue stops advancing whenever keyHold equals holdLimit.
        if (finished > 0 && keyHold == holdLimit) {
            return;
        }

        if (queuedKey >= 0) {
            if (++keyHold > keyHoldMax) {
                keyHold = 0;
                queuedKey = -1;
            }
        } else if (keyQueue[0] >= 0) {
            setQueuedKey(keyQueue[0]);
            // Shifts the rest forward one place and frees the last position, so arrival order is
            // kept.
            for (int idx = 0; idx < keyQueue.length - 1; idx++) {
                keyQueue[idx] = keyQueue[idx + 1];
            }
            keyQueue[keyQueue.length - 1] = -1;
        }

        // finished is set only on the tick key 13 is promoted, because keyHold is 0 only then.
        if (queuedKey == 13 && keyHold == 0) {
            finished = 1;
        }
    }

    /**
     * Loads saved data before building the menu, because handleMenu reads queue and flagBits.
     * Moving the cursor up and then down leaves currentLevel where it was, with wraparound
     * included. It also pulls the scroll offset hpTier back inside the visible window. mapIndex
     * and phase2 of -1 mark that no task is loaded yet.
     */
    public void startTask() {
        loadSaveRecord();
        loadRecordStore();
        clearKeys();
        menuMode = 0;
        handleMenu(0);
        handleMenu(1);
        setState(12, 2);
        mapIndex = -1;
        phase2 = -1;
		Tables.fightText = readTextLines("/data/task/fight1.xtx");
    }

    public void endTask() {
        Tables.fightText = null;
        setState(4, 2);
    }

    /**
     * In menuMode 0, ops 0 and 1 move through the task list with wraparound, and hpTier keeps the
     * cursor inside visibleRows. Example: 10 tasks, 4 rows, cursor 5, hpTier 2; op 1 gives cursor
     * 6, and since 2 is below 6-4+1, hpTier becomes 3. Ops 4 and 5 open the chosen task, and op 6
     * ends the task list. In menuMode 1, ops 4 and 5 start the step and op 6 returns to the list.
     */
    private void handleMenu(int op) {
        if (menuMode == 0) {
            switch (op) {
                case 6:
                    endTask();
                    break;
                case 0:
                    if (--currentLevel < 0) {
                        currentLevel = (byte) (Tables.taskNames.length - 1);
                        hpTier = (byte) (Tables.taskNames.length - visibleRows);
                    } else {
                        if (hpTier > currentLevel) {
                            hpTier = currentLevel;
                        }
                    }
                    break;
                case 1:
                    if (++currentLevel >= Tables.taskNames.length) {
                        currentLevel = 0;
                        hpTier = 0;
                    } else {
                        if (hpTier < currentLevel - visibleRows + 1) {
                            hpTier = (byte) (currentLevel - visibleRows + 1);
                        }
                    }
                    break;
                default:
                    if (op == 4 || op == 5) {
                        // A negative queue entry marks a task that cannot be opened; key 9 is
                        // queued instead of entering it.
                        if (queue[currentLevel] < 0) {
                            queueKey(9);
                            return;
                        }
                        menuMode = 1;
                        frameList = null;
                        // stageRanges holds a (first frame, count) pair per level; a pair of 12
                        // and 3 gives frameList {12,13,14}.
                        frameList = new byte[Tables.stageRanges[currentLevel * 2 + 1]];
                        for (int j = 0; j < frameList.length; j++) {
                            frameList[j] = (byte) (Tables.stageRanges[currentLevel * 2] + j);
                        }
                        frameIndex = flagBits[currentLevel];
                        tickCount = 50;
                    }
            }
        } else {
            switch (op) {
                default:
                    if (op == 4 || op == 5) {
                        redrawFlag = 0;
                        beginStep();
                        setMenuItem(1);
                        exitFlag = 0;
                    }
                    break;
                case 6:
                    menuMode = 0;
            }
        }
    }

    /**
     * frameIndex is clamped to the last frame, and facing2 1 marks that the last frame was
     * reached. Progress state is then reset before the stage loads. The player is placed at
     * startPoint entries 7, 8 and 9 (x, y, direction), and startX and startY keep the same spot.
     */
    private void beginStep() {
        if (frameIndex >= frameList.length - 1) {
            facing2 = 1;
            frameIndex = (byte) (frameList.length - 1);
        } else {
            facing2 = 0;
        }
        inputDebounce = 0;
        currentFrame = frameList[frameIndex];
        prepareStep(currentLevel, frameIndex);
        phase2 = 0;
        castDirection = -1;
        completed = false;
        currentStep = -1;
        updateHud(0);
        resetStats();
        computeStats();
        player.setMaxValue(baseFrame);
        lastStep = -1;
        startX = Tables.startPoint[7];
        startY = Tables.startPoint[8];
        player.posX = Tables.startPoint[7];
        player.posY = Tables.startPoint[8];
        player.dir = (byte) Tables.startPoint[9];
    }

    /**
     * The stage number is level plus one. stageData holds three shorts per frame; the first is the
     * task index, and the first plus the second gives taskEnd. Example: entries 40 and 5 give
     * mapIndex 40 and taskEnd 45.
     */
    private void prepareStep(int level, int index) {
        loadStage(level + 1);
        int base = frameList[index] * 3;
        computeStats();
        enterLevel(entryCount);
        mapIndex = Tables.stageData[base];
        taskEnd = Tables.stageData[base] + Tables.stageData[base + 1];
    }

    /**
     * Condition data is reloaded only when phase2 is not 2, so a task whose conditions were all
     * met keeps its counters. comboStep is 0 by default, 1 when phase2 is 2, and 2 when phase2 is
     * 1 or 3.
     */
    public void loadTask() {
        exitFlag = 0;
        entryCount = (byte) levelIndex2;
        baseTask = mapIndex;
        if (phase2 != 2) {
            loadTaskData();
        }

		Tables.taskText = readTextLines("/data/task/task" + formatTaskId(mapIndex) + ".xtx");

        // While phase2 is 1, the completion check is rerun on re-entry using the current
        // levelIndex2.
        if (phase2 == 1) {
            checkCompletion();
        }
        comboStep = 0;
        if (phase2 == 2) {
            comboStep = 1;
        }
        if (phase2 == 1 || phase2 == 3) {
            comboStep = 2;
        }
        setState(10, 2);
    }

    // pads the task number to three digits
    public String formatTaskId(int id) {
        if (id < 10) {
            return "00" + id;
        } else if (id >= 10 && id < 100) {
            return "0" + id;
        } else {
            return String.valueOf(id);
        }
    }

    /**
     * The entry after the matched tile in the taskTiles row for mapIndex becomes nextState; it is
     * -1 when levelIndex2 has no tile entry.
     */
    public void enterStep() {
        setState(22, 2);
        if (phase2 == 1) {
            queueKey(10);

            if (mapIndex == 5 || mapIndex == 134) {
                leaderReady = 1;
                applyHitPause();
                queueKey(11);
            }
        }

        if (findTileEntry(levelIndex2) >= 0) {
            nextState = Tables.taskTiles[mapIndex][findTileEntry(levelIndex2) + 1];
        } else {
            nextState = -1;
        }
    }

    /**
     * task.data holds four shorts per task: kind, first condition row, row count and next level.
     * condition.data holds three shorts per row. Example: with mapIndex 2, taskData[9] set to 30
     * and taskData[10] set to 2, rows 30 and 31 are copied from condData[90..95]. The counters are
     * rebuilt with -1 before initConditions, which starts tracking only the types listed.
     */
    public void loadTaskData() {
        completed = false;
        currentStep = -1;
        short[] taskData = loadShortArray("/data/task/task.data");
        short[] condData = loadShortArray("/data/task/condition.data");
        int stride = 4;
        int width = 3;
        itemCounts2 = null;
        abilityCounts = null;
        itemCounts2 = new int[18];
        abilityCounts = new int[18];
        fillInts(itemCounts2, -1);
        conditions = (short[][]) null;
        conditions = new short[taskData[mapIndex * stride + 2]][width];
        short firstRow = taskData[mapIndex * stride + 1];
        for (int row = 0; row < conditions.length; row++) {
            for (int col = 0; col < conditions[row].length; col++) {
                conditions[row][col] = condData[(firstRow + row) * width + col];
            }
        }
        taskKind = (byte) taskData[mapIndex * stride];
        nextLevel = taskData[mapIndex * stride + 3];
        updateLeaderFlag();
        initConditions();
        buildTileFlags();
        renderer.refresh();
    }

    /**
     * Every task variable goes back to its sentinel first. Each condition row then starts its
     * counter at 0 and stores its first argument as the target; a later row of the same type
     * overwrites an earlier one. The code reads conditions[0] below, so a task must have at least
     * one row.
     */
    private void initConditions() {
        startTrigger = -1;
        startArg = -1;
        overlayTimer = -1;
        message = "";
        requiredStep = -1;
        fixedStep = 0;
        hasSkip = -1;
        pendingIndex = -1;
        facing = -1;
        pendingCount = -1;
        int multiCount = 0;
        // taskTiles rows are pairs, with the cell index at even positions; cells still at 0 are
        // raised to 1.
        for (int idx = 0; idx < Tables.taskTiles[mapIndex].length; idx += 2) {
            if (cellState[Tables.taskTiles[mapIndex][idx]] == 0) {
                cellState[Tables.taskTiles[mapIndex][idx]] = 1;
            }
        }
        for (int idx = 0; idx < conditions.length; idx++) {
            itemCounts2[conditions[idx][0]] = 0;
            abilityCounts[conditions[idx][0]] = conditions[idx][1];
            if (conditions[idx][0] == 4) {
                if (cellState[conditions[idx][1]] == 3) {
                    cellState[conditions[idx][1]] = 5;
                }
                cellState[conditions[idx][1]] = 2;
                // A second argument of 0 pins the task to one step: the match methods ignore input
                // unless levelIndex2 equals requiredStep.
                if (conditions[idx][2] == 0) {
                    requiredStep = (byte) conditions[idx][1];
                }
            }
            if (conditions[idx][0] == 7) {
                if (findTaskRow() >= 0) {
                    castDirection = 1;
                } else {
                    System.out.println("data error");
                }
            }
            if (conditions[idx][0] == 11) {
                multiCount++;
            }
            if (conditions[idx][0] == 12) {
                hasSkip = 0;
            }
            if (conditions[idx][0] == 14) {
                Tables.tileStates[conditions[idx][1]][conditions[idx][2]][0] = 0;
            }
            if (conditions[idx][0] == 9) {
                pendingIndex = (byte) conditions[idx][1];
                pendingCount = Tables.npcCounts[conditions[idx][2]];
                facing = Tables.npcFacings[conditions[idx][2]];
            }
            // Type 17 takes its target from the second argument instead of the first.
            if (conditions[idx][0] == 17) {
                abilityCounts[conditions[idx][0]] = conditions[idx][2];
            }
        }
        // collects the two arguments of every type-11 condition
        targetPairs = new short[multiCount * 2];
        int pairIdx = 0;
        for (int idx = 0; idx < conditions.length; idx++) {
            if (conditions[idx][0] == 11) {
                targetPairs[pairIdx * 2] = conditions[idx][1];
                targetPairs[pairIdx * 2 + 1] = conditions[idx][2];
                pairIdx++;
            }
        }
        // startTrigger is set only when the first row's type is in this list, and it records that
        // row's second argument.
        if (indexOfKey(conditions[0][0], new byte[]{1, 2, 3, 5, 6, 8, 10, 15}) >= 0) {
            startTrigger = conditions[0][0];
            startArg = conditions[0][2];
        }
        // overlayTimer holds the row index (0 or 1) of a type-13 timer condition. A first argument
        // of 1 sets fixedStep -1, which stops the countdown in checkCompletion. The second
        // argument seeds itemCounts2[13] as the countdown.
        if (conditions[0][0] == 13) {
            overlayTimer = 0;
        }
        if (conditions.length >= 2 && conditions[1][0] == 13) {
            overlayTimer = 1;
        }
        if (overlayTimer >= 0) {
            if (conditions[overlayTimer][1] == 1) {
                fixedStep = -1;
            }
            itemCounts2[13] = conditions[overlayTimer][2];
        }
    }

    /**
     * Scans taskRows in blocks of taskRowSize and compares the first entry of each block with
     * mapIndex; with a size of 5 it checks indexes 0, 5, 10 and so on. It returns the block start,
     * or -1 if no block matches.
     */
    public int findTaskRow() {
        int offset = 0;
        for (int base = 0; base < Tables.taskRows.length; base += Tables.taskRowSize) {
            if (Tables.taskRows[base + offset] == mapIndex) {
                return base;
            }
        }
        return -1;
    }

    /**
     * Counts only when the type is tracked and value equals its target. Example: with target 7 for
     * type 3, matchProgress(3, 7) raises the counter and returns true.
     */
    public boolean matchProgress(int index, int value) {
        if (requiredStep >= 0 && requiredStep != levelIndex2) {
            return false;
        }

        if (itemCounts2[index] >= 0 && value == abilityCounts[index]) {
            itemCounts2[index]++;
            return true;
        }

        return false;
    }

    /**
     * Handles type 6, where key 1 counts as key 0. If the target is 4 or 22 and the key is one of
     * those, a matching key adds one and the other key subtracts one; with target 4, key 22 lowers
     * the count. It returns true whenever type 6 is tracked, even if the count did not change.
     */
    public boolean matchKey(int key) {
        if (requiredStep >= 0 && requiredStep != levelIndex2) {
            return false;
        }

        if (itemCounts2[6] >= 0) {
            if (key == 1) {
                key = 0;
            }
            if ((abilityCounts[6] == 4 || abilityCounts[6] == 22) && (key == 4 || key == 22)) {
                if (key == abilityCounts[6]) {
                    itemCounts2[6]++;
                } else {
                    itemCounts2[6]--;
                }
            } else {
                if (key == abilityCounts[6]) {
                    itemCounts2[6]++;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * A negative target turns any value into a match, so every call adds one to a tracked counter.
     */
    public void advanceProgress(int index, int value) {
        if (requiredStep >= 0 && requiredStep != levelIndex2) {
            return;
        }

        if (itemCounts2[index] >= 0) {
            if (abilityCounts[index] < 0) {
                value = abilityCounts[index];
            }
            if (value == abilityCounts[index]) {
                itemCounts2[index]++;
            }
        }
    }

    /**
     * Builds one flag per condition, and flags[0] becomes the running product of all flags, so it
     * stays 1 only if every flag is 1. Non-special types pass when their counter reaches the
     * second argument; condition {3,7,2} needs two matchProgress(3,7) calls. When everything
     * passes, phase2 becomes 2 and nextPhase is loaded from phaseDuration.
     */
    public void checkCompletion() {
        byte[] flags = new byte[conditions.length];
        passFlag = 0;
        for (int idx = 0; idx < conditions.length; idx++) {
            switch (conditions[idx][0]) {
                case 0:
                    // Type 0 passes only when no sprite is still alive and active and blockCount
                    // is 0 or less.
                    if (requiredStep == levelIndex2) {
                        passFlag = 1;
                    } else {
                        passFlag = 0;
                    }
                    if (canProgress() && blockCount <= 0) {
                        flags[idx] = 1;
                        passFlag = 0;
                    }
                    break;
                case 4:
                    // A second argument of 2 is turned into -1 the first time the step is reached.
                    // From then on the check below passes even after leaving that step.
                    if (levelIndex2 == conditions[idx][1]) {
                        if (conditions[idx][2] == 2) {
                            conditions[idx][2] = -1;
                        } else {
                            flags[idx] = 1;
                        }
                        if (conditions[idx][2] == 1 && !completed) {
                            flags[idx] = 0;
                        }
                    }
                    if (conditions[idx][2] == -1) {
                        flags[idx] = 1;
                    }

                    break;
                case 7:
                    flags[idx] = 1;
                    break;
                case 9:
                    flags[idx] = 1;
                    break;
                case 11:
                    flags[idx] = 1;
                    break;
                case 13:
                    // The countdown runs only while fixedStep is 0. Once it drops below 0, the
                    // flag takes the first argument. A first argument of 0 fails the task: phase2
                    // becomes 3, key 25 is queued, and the remaining rows are not checked.
                    if (fixedStep == 0) {
                        if (--itemCounts2[13] < 0) {
                            flags[idx] = (byte) conditions[idx][1];
                            if (flags[idx] == 0) {
                                phase2 = 3;
                                queueKey(25);
                                return;
                            }
                        } else {
                            if (conditions[idx][1] == 0) {
                                flags[idx] = 1;
                            }
                        }
                    }

                    break;
                case 14:
                    flags[idx] = 1;
                    break;
                case 12:
                case 16:
                case 17:
                    break;
                case 15:
                    // Type 15 mirrors elapsedTicks into its counter and passes once the ticks
                    // reach the second argument.
                    itemCounts2[15] = elapsedTicks;
                    if (elapsedTicks >= conditions[idx][2]) {
                        flags[idx] = 1;
                    }
                    break;
                default:
                    if (itemCounts2[conditions[idx][0]] >= conditions[idx][2]) {
                        flags[idx] = 1;
                    }
                    break;
            }
            flags[0] *= flags[idx];
        }
        if (flags[0] > 0) {
            phase2 = 2;
            nextPhase = phaseDuration;
            System.out.println("ok");
        }
    }

    /**
     * Returns true when there is no sprites array, or when no sprite has lives left while active.
     */
    public boolean canProgress() {
        if (sprites == null) {
            return true;
        }
        for (int idx = 0; idx < sprites.length; idx++) {
            if (sprites[idx].lives > 0 && sprites[idx].active) {
                return false;
            }
        }
        return true;
    }

    public void resetEnergy() {
        energyHigh = 0;
        energyLow = 0;
    }

    /**
     * Energy is ignored while player.status is 2 or hp is 0 or less. energyLow fills first and any
     * overflow spills into energyHigh. Example: energyLow 950 plus 80 gives energyLow 1000 and
     * energyHigh 30. Once energyLow is full, energyHigh is capped at 1000.
     */
    public void addEnergy(int amount) {
        if (player.status != 2 && player.hp > 0) {
            if (energyLow < 1000) {
                energyLow += amount;
                if (energyLow > 1000) {
                    energyHigh += (short) (energyLow - 1000);
                    energyLow = 1000;
                }
            } else {
                energyHigh += amount;
                if (energyHigh > 1000) {
                    energyHigh = 1000;
                }
            }
        }
    }

    /**
     * A spend costs 225, taken from energyHigh first and then from energyLow. Example: energyHigh
     * 100 leaves energyHigh 0 and takes 125 from energyLow. With energyHigh at 0, it succeeds only
     * while energyLow is at least 225 and below 1000. On failure applyHitPause runs, and a
     * positive menuFlag refills both meters to 1000.
     */
    public boolean trySpendEnergy() {
        if (player.form != 6 && lockFlag == 0 && player.hp > 0) {
            if (energyHigh > 0) {
                if (energyHigh < 225) {
                    energyLow -= 225 - energyHigh;
                    energyHigh = 0;
                } else {
                    energyHigh -= 225;
                }
                return true;
            } else {
                if (energyLow < 1000 && energyLow >= 225) {
                    energyLow -= 225;
                    return true;
                } else {
                    applyHitPause();
                    if (menuFlag > 0) {
                        energyHigh = 1000;
                        energyLow = 1000;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The active slot's value becomes both the maximum and the current HP, and regen is 1% of the
     * maximum per tick; 1500 gives 15.
     */
    public void loadUnitStats() {
        if (activeSlot < 0) {
            return;
        }
        goldAmount = (short) slotExtraC2[activeSlot];
        curHp = goldAmount;
        regenRate = (short) (goldAmount / 100);
    }

    /**
     * Damage is ignored without an active slot or while the player guards. Reaching 0 HP puts a
     * cell in pool 2 at the player, draws the player according to gameMode, gives up the slot and
     * moves the unit. In mode 1 it also changes state and deactivates the player.
     */
    public void damageUnit(int amount) {
        if (activeSlot < 0 || player.guard != 0) {
            return;
        }
        curHp -= amount;
        if (curHp <= 0) {
            curHp = 0;
            configureCell(2, findFreeSlot(2), 25, 22, player.posX, player.posY, 1, player.dir);
            if (gameMode == 1) {
                if (heroAction >= 3) {
                    drawPlayer(heroAction - 3, player.posX, player.posY, 1);
                } else {
                    drawPlayer(heroAction, player.posX, player.posY, 1);
                }
            } else if (gameMode == 7) {
                if (player.form >= 3) {
                    // In mode 7 the player's form is lowered by 3 before drawing, and that change
                    // stays on the player.
                    player.form -= 3;
                }
                drawPlayer(player.form, player.posX, player.posY, 1);
            } else {
                drawPlayer(attackCount - 3, player.posX, player.posY, 1);
            }
            if (activeSlot >= 0) {
                markVisited(activeSlot);
            }
            activeSlot = -1;
            player.action = 12;
            moveUnit(player, -1);
            if (gameMode == 1) {
                setState(26, 0);
                player.active = false;
            }
        }
        // Every hit restarts the delay: regenUnit heals only after the timer drops below 100,
        // which is 101 ticks after the hit.
        respawnTimer = 200;
    }

    
    /**
     * Each tick lowers respawnTimer. Below 100 it adds regenRate until curHp reaches goldAmount,
     * then sets the timer to -1 to stop.
     */
    public void regenUnit() {
        if (activeSlot < 0) {
            return;
        }
        if (respawnTimer >= 0) {
            respawnTimer--;
            if (respawnTimer < 100) {
                curHp += regenRate;
                if (curHp >= goldAmount) {
                    curHp = goldAmount;
                    respawnTimer = -1;
                }
            }
        }
    }

    /**
     * Each new stage also starts a 40-tick cooldown, which tickCooldown counts down to -1.
     */
    private void setLevel(int level) {
        stateFlag = (byte) level;
        cooldown = 40;
    }

    private void tickCooldown() {
        if (cooldown >= 0) {
            cooldown--;
        }
    }

    
    /**
     * Thresholds are checked only on multiples of 100. Each one advances stateFlag only from the
     * stage just before it, so stages are reached in order. Example: elapsedTicks 200 with
     * stateFlag 0 gives stage 1.
     */
    public void tickTime() {
        elapsedTicks++;
        if (elapsedTicks % 100 != 0) {
            return;
        }
        if (elapsedTicks == 100 && stateFlag == -1) {
            setLevel(0);
        } else if (elapsedTicks == 200 && stateFlag == 0) {
            setLevel(1);
        } else if (elapsedTicks == 500 && stateFlag == 1) {
            setLevel(2);
        } else if (elapsedTicks == 1000 && stateFlag == 2) {
            setLevel(3);
        } else if (elapsedTicks == 2000 && stateFlag == 3) {
            setLevel(4);
        } else if (elapsedTicks == 5000 && stateFlag == 4) {
            setLevel(5);
        } else if (elapsedTicks == 1000 && stateFlag == 5) {
            setLevel(6);
        }
    }

    /**
     * comboTimer counts down even while comboCount is still running. When comboCount is 0 and
     * comboTimer has reached 0, the timer parks at -1 and elapsedTicks resets, so tickTime's
     * thresholds start over.
     */
    public void tickCombo() {
        if (comboTimer > 0) {
            comboTimer--;
        }
        if (comboCount > 0) {
            comboCount--;
        } else if (comboTimer == 0) {
            comboTimer = -1;
            elapsedTicks = 0;
        }
    }

    // each effect takes four ints: remaining time, amount, x, y
    public void tickEffects() {
        // An effect starts at mode2 and its y drops by 2 per tick once its time falls below
        // mode2-2. With mode2 10 the time goes 9, 8, 7, and movement starts at 7.
        for (int idx = 0; idx < 60; idx += 4) {
            if (effectSlots[idx] >= 0) {
                effectSlots[idx]--;
                if (effectSlots[idx] < mode2 - 2) {
                    effectSlots[idx + 3] -= 2;
                }
            }
        }
    }

    /**
     * Every group is decremented, free ones too, so a free group's time only moves further below
     * zero and it stays free.
     */
    public void tickEffectTimers() {
        for (int idx = 0; idx < 60; idx += 4) {
            effectSlots[idx]--;
        }
    }

    /**
     * Amounts of 10 or more get a random bonus based on the tens value; 57 uses a tens value of 5.
     * The first free group is used, and slot 0 is overwritten when all 15 are busy. Stored
     * positions include the camera offset, and x is shifted 10 to the left.
     */
    public void addEffect(int amount, int x, int y) {
        int tens = amount / 10;
        if (tens > 0) {
            amount += randomOffset(0, tens);
        }
        int slot;
        for (slot = 0; slot < 60 && effectSlots[slot] >= 0; slot += 4) {
        }

        if (slot >= 60) {
            slot = 0;
        }

        effectSlots[slot] = mode2;
        effectSlots[slot + 1] = amount;
        effectSlots[slot + 2] = x - 10 + cameraX;
        effectSlots[slot + 3] = y + cameraY;
    }

    public void setDialog(int kind, int arg) {
        dialogKind = (byte) kind;
        dialogArg = arg;
        dialogTimer = 28;
    }

    /**
     * kind and arg are always replaced. A finished dialog restarts at 28. In its last four ticks
     * (0 to 3) the timer is mirrored to 28 minus its value, so 2 becomes 26. Any other running
     * timer goes back to 24.
     */
    public void showDialog(int kind, int arg) {
        dialogKind = (byte) kind;
        dialogArg = arg;
        if (dialogTimer < 0) {
            setDialog(kind, arg);
        } else if (dialogTimer < 4 && dialogTimer >= 0) {
            dialogTimer = (byte) (28 - dialogTimer);
        } else {
            dialogTimer = 24;
        }
    }

    public void tickDialog() {
        if (dialogTimer >= 0) {
            dialogTimer--;
        }
    }

    /**
     * Only counts above 1 spawn anything, using kind count minus 18 in pool 3.
     */
    public void maybeSpawn(int x, int y, int dir, int count) {
        if (count > 1) {
            spawnUnit(count - 18, x, y, dir, 0);
        }
    }

    /**
     * The roll comes from randomOffset(0, 101). Phases 0, 1, 4 and 5 drop kind 38 below a roll of
     * 20, and phase 2 below a roll of 40. In phase 2, hpPercent of 20 or less picks from
     * randomOffset(40, 3) instead. Phase 3 always drops kind 43. The drop is shifted 20 units
     * along the unit's x direction.
     */
    public void spawnRandom(int phase, int x, int y, int unit, int dir) {
        byte kind = -1;
        int roll = randomOffset(0, 101);
        switch (phase) {
            case 0:
            case 1:
                if (roll < 20) {
                    kind = 38;
                }
                break;
            case 2:
                if (roll < 40) {
                    kind = 38;
                    if (player.hpPercent <= 20) {
                        kind = (byte) randomOffset(40, 3);
                    }
                }
                break;
            case 3:
                kind = 43;
                break;
            case 4:
            case 5:
                if (roll < 20) {
                    kind = 38;
                }
                break;
            default:
                break;
        }
        if (kind != -1) {
            spawnUnit(kind, x + Hero.dirX[unit] * 20, y, unit, dir);
        }
    }

    /**
     * Pool 3 uses findFreeSlot, which returns 0 when the pool is full, so slot 0 is reused then.
     * Kind 38 is replaced through dialogMap once levelIndex is above 2.
     */
    public void spawnUnit(int kind, int x, int y, int group, int depth) {
        byte slot = findFreeSlot(3);
        if (kind == 38 && levelIndex > 2) {
            kind = dialogMap[levelIndex];
        }
        configureCell(3, slot, 26, Tables.itemFrames[kind], x, y, -1, group);
        frames[3][slot].kind = kind;
        frames[3][slot].depth = depth;
    }

    /**
     * Each slot gets a new Enemy marked fresh, which replaces any object left from earlier use of
     * this pool.
     */
    public void allocSlots(int index) {
        frames[index] = null;
        frames[index] = new Enemy[MAX_FRAMES[index]];

        for (int j = 0; j < MAX_FRAMES[index]; j++) {
            frames[index][j] = null;
            frames[index][j] = new Enemy();
            frames[index][j].fresh = true;
        }
        // the last cell holds the number of used slots
        colliderGrid[index] = new byte[MAX_FRAMES[index] + 1];
    }

    /**
     * A 0 in the grid marks a free slot. When none is free, the result is 0, so callers overwrite
     * slot 0.
     */
    private byte findFreeSlot(int type) {
        for (int j = 0; j < MAX_FRAMES[type]; j++) {
            if (colliderGrid[type][j] == 0) {
                return (byte) j;
            }
        }
        return 0;
    }

    /**
     * Only occupied pool-1 slots are advanced. A slot whose hit is active is tested against every
     * sprite by index, then against the player with index -1, so sprites must be set whenever such
     * hits occur. A slot that is no longer alive is freed, and the count kept in the last grid
     * cell is lowered.
     */
    public void updateSlots() {
        if (frames[1] == null) {
            return;
        }

        for (int slot = 0; slot < MAX_FRAMES[1]; slot++) {
            if (colliderGrid[1][slot] <= 0) {
                continue;
            }
            frames[1][slot].tick();
            updateSpriteBounds(frames[1][slot]);
            Enemy enemy = frames[1][slot];
            if (enemy.hitActive) {
                for (int other = 0; other < sprites.length; other++) {
                    applyHit(enemy, sprites[other], other);
                }

                applyHit(enemy, player, -1);
            }

            if (!frames[1][slot].alive) {
                colliderGrid[1][slot] = 0;
                colliderGrid[1][MAX_FRAMES[1]]--;
            }
        }
    }

}
