/*
 * Sets up the central game state and loads the game's data tables. The constructor fills screen
 * geometry, dozens of fixed code constants, menu and party tables, empty work lists and counters.
 * It then loads static tables from bundled resources and creates an SMS sender, passing itself in
 * as the SmsCallback. Most state sits in public fields that other classes read and write directly,
 * so this object is shared working memory rather than an encapsulated service. The Tables fields
 * and the Random are static, so all engine instances share them and each new engine reloads or
 * replaces them. Construction order matters: tables are allocated from Tables.npcIds.length before
 * a per-NPC load loop over that same length.
 */
package app.game;

import app.sms.SmsCallback;
import app.sms.SmsSender;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.rms.RecordStore;

public class GameEngine implements SmsCallback { // 游戏引擎类，实现回调接口
    public Listener renderer;
    /**
     * Starts at -1; the constructor sets it to 0 after the geometry and the random generator are
     * ready and before any data loading starts.
     */
    public int phase = -1;
    /**
     * Static, so every engine shares one generator. Each constructor call replaces it with a fresh
     * Random, which affects every other live instance too.
     */
    public static Random random = null;

    public int width; // 屏幕宽
    public int height; // 屏幕高
    public int baseX; // 屏幕中心X
    public int baseY; // 屏幕中心Y

    /**
     * These instance finals are blank finals, so the constructor must assign each exactly once or
     * compilation fails. Because they are not compile-time constants, they cannot serve as switch
     * case labels, unlike the static final bytes below.
     */
    public final int MENU_MINUS_0;
    public final int MENU_0;
    public final int MENU_1;
    public final int MENU_2;
    public final int MENU_3;
    public final int STATE_4;
    public final int MENU_5;
    public final int MENU_6;
    public final int MENU_7;
    public final int STATE_8;
    public final int MENU_9;
    public final int STATE_A;
    public final int STATE_B;
    public final int STATE_C;
    public final int STATE_D;
    public final int STATE_E;
    public final int STATE_F;
    public final int STATE_10;

    int fadeIn;
    boolean fadeOut;
    boolean setInput;
    /**
     * Static final with an initializer, so this is a compile-time constant usable in switch labels
     * without an instance.
     */
    public static final byte STATE_HELP = 21;
    public static final byte ACTION_DEFEND = 33;
    public byte menuIndex;
    public byte selectedItem;
    public byte selectedTarget;
    public byte selectedSlot;
    public int pendingIndex;
    public int pendingValue;
    /**
     * Thirty rows of ten small codes each, private to the engine. Code that indexes it must keep
     * the row below 30 and the column below 10.
     */
    private byte[][] tileLayouts;
    /**
     * Nine two-entry rows; every row's second entry is 6, and the first ranges from 30 to 100.
     */
    public byte[][] rangeTable;
    public int offsetLeft;
    public int offsetTop;
    public int offsetRight;
    public int offsetBottom;
    public int frameCount;
    public int levelIndex;
    public int rowCount;
    public int columnCount;
    public int scrollX;
    public int scrollY;
    public int moveX;
    public int moveY;
    final byte ACT_0;
    final byte ACT_1;
    final byte ACT_2;
    final byte ACT_3;
    final byte ACT_4;
    final byte ACT_5;
    final byte ACT_6;
    final byte ACT_7;
    final byte ACTION_FLEE;
    final byte ACT_9;
    final byte ACT_10;
    final byte ACT_11;
    final byte ACT_12;
    final byte ACT_13;
    final byte ACT_14;
    final byte ACTION_WAIT;
    final byte ACT_16;
    final byte ACT_17;
    final byte ACT_18;
    final byte ACT_19;
    final byte ACTION_GUARD;
    final byte ACT_21;
    final byte ACT_22;
    final byte ACT_23;
    final byte ACT_24;
    final byte ACT_25;
    final byte ACTION_OBSERVE;
    final byte ACT_27;
    final byte ACT_28;
    final byte ACT_29;
    final byte ACT_30;
    final byte ACT_31;
    final byte ACT_32;
    final byte ACTION_CONFIRM;
    final byte ACT_34;
    final byte ACT_35;
    final byte ACT_36;
    final byte ACT_37;
    final byte ACT_38;
    final byte ACT_39;
    final byte ACT_40;
    final byte ACTION_APPROACH;
    final byte ACT_42;
    final byte ACT_43;
    final byte ACT_44;
    final byte ACT_45;
    /**
     * Starts null and is not built here, so any reader must check for null or run after whatever
     * code fills it.
     */
    public int[] scoreTable;
    public byte flagState;
    public int elapsed;
    public int timer;
    public byte mode;
    public int totalScore;
    public int bonus;
    public int stepCount;
    public int delay;
    public int lastKey;
    public int keyHold;
    public int animFrame;
    public byte direction;
    public byte facing;
    public int waitTicks;
    public int lives;
    public int comboCount;
    public int hitCount;
    /**
     * Starts null; readOffset starts at 0 alongside it.
     */
    private InputStream input;
    public int readOffset;
    public int recordId;
    /**
     * Not assigned in the constructor, so it holds Java's default null until some other code opens
     * a store.
     */
    private RecordStore recordStore;
    public boolean saving;
    public boolean loading;
    public boolean soundOn;
    public boolean vibrateOn;
    private byte[] menuItems;
    public byte menuCursor;
    public byte menuTop;
    public byte subCursor;
    public byte subTop;
    private byte[] pauseItems;
    public byte pauseCursor;
    public Actor player;
    /**
     * Null after construction, with actorCount at 0; the array only exists once other code creates
     * it.
     */
    public Actor[] actors;
    public byte actorCount;
    /**
     * partySizes, partySlots and slotLimits are parallel five-entry tables, so one index selects
     * matching entries in all three and they must stay the same length.
     */
    public byte[] partySizes;
    public byte[] partySlots;
    public byte[] slotLimits;
    public Figure[] allies;
    public Figure[] enemies;
    public byte allyCount;
    public byte enemyCount;
    /**
     * Null after construction, like allies and enemies, whose counts start at 0.
     */
    public Figure[] reserves;
    public final byte CODE_25;
    public final byte CODE_26;
    public final byte CODE_27;
    /**
     * Four entries: three of 20 and a last one of 40.
     */
    public final byte[] costs;
    public Figure[][] groups;
    public final byte GROUP_0;
    public final byte GROUP_1;
    public final byte GROUP_2;
    public final byte GROUP_3;
    /**
     * Sized to four rows to match GROUP_0 through GROUP_3. The rows themselves stay null until
     * assigned, so indexing into a row before that throws.
     */
    public byte[][] groupData;
    /**
     * These five Vectors are created empty in the constructor, so after construction they are
     * never null, only possibly empty.
     */
    public Vector messages;
    public Vector effects;
    public Vector drops;
    public Vector events;
    public Vector queue;
    public boolean busy;
    public byte phaseStep;
    public byte subPhase;
    public boolean paused;
    public byte maxLevel;
    public byte speed;
    public byte range;
    public byte step;
    public byte gap;
    public boolean autoMode;
    /**
     * Party bounds: PARTY_MAX is 6, PARTY_MIN is 1 and PARTY_NONE is 0, while the mutable
     * partyLimit starts at 3, inside those bounds.
     */
    public final byte PARTY_MAX;
    public byte partyLimit;
    public final byte PARTY_MIN;
    public final byte PARTY_NONE;
    public byte selIndex;
    public byte selPage;
    public byte selCount;
    public byte lastChoice;
    public byte choiceCount;
    public byte lineWidth;
    /**
     * Nine entries, all starting at -1. That value can never be an array index, which keeps it
     * distinct from slot or item 0.
     */
    public byte[] equipped;
    public byte equipCursor;
    public byte equipTop;
    public byte equipTarget;
    public short attackBonus;
    public short defenseBonus;
    /**
     * Each LIMIT_ constant holds exactly the number in its name, from 6 up to 1000.
     */
    public final short LIMIT_1000;
    public final byte LIMIT_40;
    public final byte LIMIT_100;
    public final byte LIMIT_6;
    public final byte LIMIT_20;
    public final short LIMIT_225;
    public byte rank;
    public short exp;
    public short expNext;
    public final byte LIMIT_30;
    public short targetHp;
    public final short LIMIT_200;
    public short health;
    public short mana;
    public short stamina;
    public byte targetIndex;
    public final byte LIMIT_60;
    public byte attackCount;
    public final byte ATTACK_LIMIT;
    public short damageDealt;
    public short damageTaken;
    public byte speedFactor;
    public byte frameDelay;
    /**
     * HISTORY_SIZE is 60 and the history array is allocated with a literal 60, so changing one
     * without the other puts the bound and the buffer out of step.
     */
    public final byte HISTORY_SIZE;
    public final byte HISTORY_STEP;
    /**
     * Fixed 60-entry int buffer created once in the constructor and never null afterward.
     */
    public int[] history;
    public byte pathStart;
    public byte pathEnd;
    public byte pathStep;
    public int pathLength;
    public byte fromTile;
    public byte toTile;
    public byte tileState;
    public byte hint;
    public byte hintTarget;
    public byte hintSource;
    public int hintTimer;
    /**
     * scrollSpeed starts at 16 and scrollOffset at 0; both are private to the engine.
     */
    private byte scrollOffset;
    private byte scrollSpeed;
    public byte scrollLine;
    public int textLength;
    public byte[] textBuffer;
    public byte textIndex;
    public short[] valueList;
    public int valueCount;
    public byte focusIndex;
    public Figure[] visible;
    public byte viewX;
    public byte viewY;
    public byte viewMode;
    public int lastRecord;
    public byte slotCount;
    public byte slotCursor;
    private byte keyState;
    private byte keyRepeat;
    private byte keyDelay;
    private final byte SCENE_0;
    private final byte SCENE_1;
    private final byte SCENE_2;
    private final byte SCENE_5;
    private final byte SCENE_6;
    private final byte SCENE_9;
    private final byte SCENE_8;
    private final byte SCENE_7;
    private final byte SCENE_11;
    private int sceneTimer;

    /**
     * Builds the engine in a fixed order. It sets every field to its starting value, stores the
     * renderer and screen size, and derives the screen centre. It then seeds the shared Random,
     * sets phase to 0, disables media, and loads the data. The SMS connection is opened last.
     */
    public GameEngine(Listener renderer, int width, int height) {
        MENU_MINUS_0 = -1;
        MENU_0 = 0;
        MENU_1 = 1;
        MENU_2 = 2;
        MENU_3 = 3;
        STATE_4 = 4;
        MENU_5 = 5;
        MENU_6 = 6;
        MENU_7 = 7;
        STATE_8 = 8;
        MENU_9 = 9;
        STATE_A = 10;
        STATE_B = 11;
        STATE_C = 12;
        STATE_D = 13;
        STATE_E = 14;
        STATE_F = 15;
        STATE_10 = 16;
        // The fade has not started yet, and setInput starts true.
        fadeIn = 0;
        fadeOut = false;
        setInput = true;
        menuIndex = 0;
        // The selection and pending fields start at -1, so no item, target, slot or pending entry
        // is chosen after construction.
        selectedItem = -1;
        selectedTarget = -1;
        selectedSlot = -1;
        pendingIndex = -1;
        pendingValue = -1;
        // Rows 1 through 9 are identical; the later rows vary per row, and the last five rows
        // repeat one pattern.
        tileLayouts = new byte[][]{{1, 1, 0, 2, 2, 2, 0, 0, 0, 0}, {1, 1, 0, 2, 2, 5, 5, 5, 5, 0}, {1, 1, 0, 2, 2, 5, 5, 5, 5, 0},
                {1, 1, 0, 2, 2, 5, 5, 5, 5, 0}, {1, 1, 0, 2, 2, 5, 5, 5, 5, 0}, {1, 1, 0, 2, 2, 5, 5, 5, 5, 0},
                {1, 1, 0, 2, 2, 5, 5, 5, 5, 0}, {1, 1, 0, 2, 2, 5, 5, 5, 5, 0}, {1, 1, 0, 2, 2, 5, 5, 5, 5, 0},
                {1, 1, 0, 2, 2, 5, 5, 5, 5, 0}, {1, 5, 2, 5, 2, 5, 1, 5, 1, 2}, {5, 2, 1, 5, 2, 5, 2, 1, 5, 2},
                {1, 2, 5, 2, 1, 2, 2, 1, 5, 2}, {1, 1, 1, 5, 2, 2, 2, 5, 2, 2}, {1, 5, 2, 2, 2, 5, 2, 1, 1, 2},
                {1, 1, 2, 5, 2, 2, 2, 1, 2, 5}, {1, 1, 1, 5, 2, 2, 2, 2, 2, 5}, {5, 1, 2, 2, 1, 2, 5, 2, 1, 2},
                {2, 5, 1, 2, 1, 2, 2, 2, 5, 1}, {2, 1, 2, 5, 2, 1, 2, 2, 1, 5}, {1, 5, 2, 5, 2, 5, 1, 5, 1, 2},
                {1, 1, 1, 5, 2, 2, 2, 2, 2, 5}, {5, 1, 2, 2, 1, 2, 5, 2, 1, 2}, {2, 5, 1, 2, 1, 2, 2, 2, 5, 1},
                {2, 1, 2, 5, 2, 1, 2, 2, 1, 5}, {1, 5, 2, 5, 2, 5, 1, 5, 1, 2}, {1, 5, 2, 5, 2, 5, 1, 5, 1, 2},
                {1, 5, 2, 5, 2, 5, 1, 5, 1, 2}, {1, 5, 2, 5, 2, 5, 1, 5, 1, 2}, {1, 5, 2, 5, 2, 5, 1, 5, 1, 2}};
        rangeTable = new byte[][]{{40, 6}, {40, 6}, {60, 6}, {100, 6}, {30, 6}, {60, 6}, {70, 6}, {80, 6}, {100, 6}};
        offsetLeft = 0;
        offsetTop = 0;
        offsetRight = 0;
        offsetBottom = 0;
        frameCount = 0;
        levelIndex = 0;
        rowCount = 0;
        // columnCount starts at 4 while rowCount starts at 0.
        columnCount = 4;
        scrollX = 0;
        scrollY = 0;
        moveX = 0;
        moveY = 0;
        ACT_0 = 0;
        ACT_1 = 1;
        ACT_2 = 2;
        ACT_3 = 3;
        ACT_4 = 4;
        ACT_5 = 5;
        ACT_6 = 6;
        ACT_7 = 7;
        ACTION_FLEE = 8;
        ACT_9 = 9;
        ACT_10 = 10;
        ACT_11 = 11;
        ACT_12 = 12;
        ACT_13 = 13;
        ACT_14 = 14;
        ACTION_WAIT = 15;
        ACT_16 = 16;
        ACT_17 = 17;
        ACT_18 = 18;
        ACT_19 = 19;
        ACTION_GUARD = 20;
        ACT_21 = 21;
        ACT_22 = 22;
        ACT_23 = 23;
        ACT_24 = 24;
        ACT_25 = 25;
        ACTION_OBSERVE = 26;
        ACT_27 = 27;
        ACT_28 = 28;
        ACT_29 = 29;
        ACT_30 = 30;
        ACT_31 = 31;
        ACT_32 = 32;
        ACTION_CONFIRM = 33;
        ACT_34 = 34;
        ACT_35 = 35;
        ACT_36 = 36;
        ACT_37 = 37;
        ACT_38 = 38;
        ACT_39 = 39;
        ACT_40 = 40;
        ACTION_APPROACH = 41;
        ACT_42 = 42;
        ACT_43 = 43;
        ACT_44 = 44;
        ACT_45 = 45;
        scoreTable = null;
        flagState = 0;
        elapsed = 0;
        timer = 0;
        mode = 0;
        totalScore = 0;
        bonus = 0;
        stepCount = 0;
        delay = 0;
        lastKey = 0;
        keyHold = 0;
        animFrame = 0;
        direction = 0;
        facing = 0;
        waitTicks = 0;
        // The engine starts with three lives and zeroed combo and hit counters.
        lives = 3;
        comboCount = 0;
        hitCount = 0;
        input = null;
        readOffset = 0;
        // recordId uses -1 as its starting value, and lastRecord below does the same.
        recordId = -1;
        saving = false;
        loading = false;
        soundOn = false;
        vibrateOn = false;
        // Seven entries, the last of which is -1 while the rest are positive codes; pauseItems
        // below has five entries and no such trailing value.
        menuItems = new byte[]{5, 22, 6, 7, 16, 8, -1};
        menuCursor = 0;
        menuTop = 0;
        subCursor = 0;
        subTop = 0;
        pauseItems = new byte[]{22, 34, 6, 7, 3};
        pauseCursor = 0;
        player = null;
        actors = null;
        actorCount = 0;
        // The five-entry party tables start with their first slot entry and slot limit at 0 and
        // the other four entries of each table filled.
        partySizes = new byte[]{2, 2, 3, 4, 5};
        partySlots = new byte[]{0, 6, 7, 8, 9};
        slotLimits = new byte[]{0, 6, 6, 6, 6};
        allies = null;
        enemies = null;
        allyCount = 0;
        enemyCount = 0;
        reserves = null;
        CODE_25 = 25;
        CODE_26 = 26;
        CODE_27 = 27;
        costs = new byte[]{20, 20, 20, 40};
        groups = null;
        GROUP_0 = 0;
        GROUP_1 = 1;
        GROUP_2 = 2;
        GROUP_3 = 3;
        // Only the outer array exists here; each of the four rows is null until filled.
        groupData = new byte[4][];
        messages = new Vector<>();
        effects = new Vector<>();
        drops = new Vector<>();
        events = new Vector<>();
        queue = new Vector<>();
        busy = false;
        phaseStep = 0;
        subPhase = 0;
        paused = false;
        // Tuning values start at maxLevel 10, speed 7, range 5, step 4 and gap 2, with autoMode
        // on.
        maxLevel = 10;
        speed = 7;
        range = 5;
        step = 4;
        gap = 2;
        autoMode = true;
        PARTY_MAX = 6;
        partyLimit = 3;
        PARTY_MIN = 1;
        PARTY_NONE = 0;
        selIndex = 0;
        selPage = 0;
        selCount = 0;
        lastChoice = -1;
        choiceCount = 0;
        lineWidth = 32;
        equipped = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1};
        equipCursor = 0;
        equipTop = 0;
        equipTarget = -1;
        attackBonus = 0;
        defenseBonus = 0;
        LIMIT_1000 = 1000;
        LIMIT_40 = 40;
        LIMIT_100 = 100;
        LIMIT_6 = 6;
        LIMIT_20 = 20;
        LIMIT_225 = 225;
        rank = 0;
        exp = 0;
        expNext = 0;
        LIMIT_30 = 30;
        // targetHp and targetIndex start at -1, and health, mana and stamina start at 0.
        targetHp = -1;
        LIMIT_200 = 200;
        health = 0;
        mana = 0;
        stamina = 0;
        targetIndex = -1;
        LIMIT_60 = 60;
        attackCount = 0;
        ATTACK_LIMIT = 3;
        damageDealt = 0;
        damageTaken = 0;
        // speedFactor starts at 1 and frameDelay at 6.
        speedFactor = 1;
        frameDelay = 6;
        HISTORY_SIZE = 60;
        HISTORY_STEP = 4;
        // Allocated with a literal 60 that matches HISTORY_SIZE above.
        history = new int[60];
        pathStart = -1;
        pathEnd = -1;
        pathStep = -1;
        pathLength = 0;
        fromTile = -1;
        toTile = -1;
        tileState = 0;
        hint = -1;
        hintTarget = -1;
        hintSource = -1;
        hintTimer = 0;
        scrollOffset = 0;
        // Scrolling starts at offset 0 with speed 16.
        scrollSpeed = 16;
        scrollLine = 0;
        textLength = 0;
        textBuffer = null;
        textIndex = 0;
        valueList = null;
        valueCount = 0;
        focusIndex = -1;
        visible = null;
        viewX = 0;
        viewY = 0;
        viewMode = 0;
        lastRecord = -1;
        // Four slots, cursor starting on the first.
        slotCount = 4;
        slotCursor = 0;
        keyState = 0;
        keyRepeat = 0;
        keyDelay = 0;
        SCENE_0 = 0;
        SCENE_1 = 1;
        SCENE_2 = 2;
        SCENE_5 = 5;
        SCENE_6 = 6;
        SCENE_9 = 9;
        SCENE_8 = 8;
        SCENE_7 = 7;
        SCENE_11 = 11;
        SCENE_10 = 10;
        SCENE_17 = 17;
        SCENE_18 = 18;
        SCENE_19 = 19;
        SCENE_20 = 20;
        SCENE_21 = 21;
        // Five-entry order and target tables of matching length, so one index selects a pair.
        sceneOrder = new byte[]{9, 8, 7, 11, 10};
        sceneTargets = new byte[]{13, 18, 20, 12, 22};
        sceneCounts = new byte[]{8, 2, 1, 0, 0, 0, 0, 0, 0, 0};
        tileFlags = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 2, 0, 0, 0, 0, 0, 1, 0, 0, 0};
        sceneQueue = new Vector<>();
        sceneTimer = 0;
        sceneIndex = 0;
        sceneStep = 0;
        sceneLimits = new byte[]{11, 24, 24, 24};
        sceneResult = 0;
        battleTurn = 0;
        battleFlags = new byte[]{0, 0, 0};
        battleCounts = new byte[]{0, 0, 0};
        battleRounds = 5;
        battleLimit = 10;
        waveIndex = 0;
        waveX = new int[25];
        waveY = new int[25];
        waveCount = 0;
        waveTimer = 0;
        spawnIndex = 0;
        spawnTimer = 0;
        spawnX = new int[25];
        // The wave and spawn coordinate arrays all hold 25 entries, so spawnIndex and waveIndex
        // must stay below 25.
        spawnY = new int[25];
        spawnType = new int[25];
        spawnCount = 0;
        lockTarget = -1;
        lockSource = -1;
        hoverIndex = -1;
        pressIndex = -1;
        releaseIndex = -1;
        dragIndex = -1;
        dragStep = 1;
        dropIndex = -1;
        dropCount = 0;
        swapFrom = -1;
        swapTo = -1;
        swapping = false;
        // Ten-entry parallel unit tables; one index addresses a single unit across type, position,
        // hit points and the others, so all must keep length 10.
        unitType = new byte[10];
        unitState = new byte[10];
        unitX = new int[10];
        unitY = new int[10];
        unitDir = new byte[10];
        unitFrame = new byte[10];
        unitHp = new int[10];
        unitMaxHp = new int[10];
        unitPower = new int[10];
        unitLevel = new byte[10];
        unitFlag = new byte[10];
        unitTimer = new int[10];
        unitTargetX = new int[10];
        unitTargetY = new int[10];
        activeUnit = -1;
        focusUnit = -1;
        leadUnit = -1;
        unitCount = 0;
        deadCount = 0;
        // Eight slots: the first owner is 0 and the rest are -1, with all eight states at 0.
        slotOwners = new int[]{0, -1, -1, -1, -1, -1, -1, -1};
        slotStates = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
        statAttack = 0;
        statDefense = 0;
        statSpeed = 0;
        statLuck = 0;
        statMagic = 0;
        statSpirit = 0;
        statBonus = 0;
        statSource = null;
        statMode = 0;
        cameraX = 0;
        cameraY = 0;
        cameraDx = 0;
        cameraDy = 0;
        cameraSpeed = 5;
        shakeTime = 0;
        shakeTarget = -1;
        shakePower = 0;
        volume = 100;
        musicId = -1;
        musicState = 0;
        fontHeight = 18;
        dialogLines = null;
        dialogSpeaker = null;
        dialogId = -1;
        dialogPage = -1;
        dialogChoice = -1;
        dialogText = "";
        dialogX = -1;
        dialogY = -1;
        dialogTimer = 0;
        dialogMode = -1;
        questId = -1;
        questStep = -1;
        questTarget = -1;
        questData = null;
        questCount = 0;
        questTimer = 0;
        mapId = -1;
        nextMapId = -1;
        mapWidth = 40;
        entryX = -1;
        entryY = -1;
        mapScrollX = 0;
        mapScrollY = 0;
        tileSize = 24;
        tileLayers = 4;
        levelTiles = new byte[]{38, 38, 38, 44, 44, 45, 45, 46, 46, 46};
        mapLayers = null;
        mapCounters = new int[10];
        mapFlags = new int[8];
        mapFrame = 0;
        mapMarks = new int[5];
        startTime = 0L;
        elapsedTime = 0;
        pauseTime = 0;
        lastTime = 0;
        tickTime = 0;
        timerLabel = null;
        shopId = -1;
        shopCursor = 0;
        shopPage = 1;
        shopColumns = 3;
        shopItemWidth = 40;
        shopItemHeight = 26;
        shopTop = 0;
        shopCount = 0;
        shopPrice = 0;
        shopRows = 5;
        shopTimer = 0;
        buyIndex = -1;
        buyWidth = 40;
        sellIndex = -1;
        sellWidth = 40;
        tradeIndex = -1;
        tradeCount = 0;
        tradeCost = 0;
        tradeStep = 0;
        tradeMode = 0;
        tradeTimer = 0;
        this.textSpeed = 15;
        textDone = false;
        textSkip = false;
        fxTimer = 0;
        fxFrame = 0;
        fxX = 0;
        fxY = 0;
        fxType = 0;
        fxCount = 0;
        fxAlpha = 0;
        fxStep = 0;
        // Five one-entry rows of icon codes.
        iconSets = new byte[][]{{11}, {13}, {13}, {10}, {12}};
        iconIndex = 0;
        menuIcons = new byte[]{22, 22, 3, 15, 22, 12};
        // Six script rows of differing lengths, so a reader must bound each row by its own length.
        scriptTable = new byte[][]{{0, 102, -32, -100, -101, 102, 102, 102, 30, 100, 41},
                {0, -32, -100, -41, -101, 102, 102, 102, 102, 101, 102, 102, 100},
                {-100, -41, -28, -29, -30, -31, 102, 102, 32, 102, 102, 41},
                {-100, -28, -29, -30, -31, -41, 102, 102, 102, 31}, {-100, -41, -101, 102, 102, 102, 102, 101, 100},
                {-100, -41, -28, -29, -30, -31, 102, 102, 32, 102, 102, 41}};
        scriptFigures = new Figure[3];
        scriptFlags = new byte[]{0, 0, 0};
        scriptData = null;
        scriptIndex = -1;
        scriptLine = -1;
        scriptDelays = new byte[]{10, 13, 15};
        scriptRunning = false;
        scriptTimer = 0;
        score = 0;
        highScore = 0;
        stage = 1;
        difficulty = 0;
        kills = 0;
        combo = 0;
        maxCombo = 0;
        hits = 0;
        misses = 0;
        bonusPoints = 0;
        itemCount = 0;
        potionCount = 0;
        coinCount = 0;
        gemCount = 0;
        keyCount = 0;
        rating = 0;
        ratingTimer = 0;
        ratingHistory = new byte[10];
        mediaList = null;
        mediaIndex = -1;
        // Set true here but overwritten to false later in the constructor, so media always starts
        // disabled after construction.
        mediaEnabled = true;
        mediaVolume = 4;
        mediaPlaying = false;
        mediaTracks = new byte[]{3, 4, 22, 25, 12, 23, 17, 26};
        sms = null;
        smsState = 0;
        // SMS bookkeeping starts with no sender, empty buffers, a count of 0 and an index and
        // result of -1.
        smsBuffer = new byte[8];
        smsCodes = new int[6];
        smsFlags = new byte[6];
        SMS_LIMIT = 15;
        smsCount = 0;
        smsIndex = -1;
        smsResult = -1;
        smsText = "";
        smsTimeout = 30;
        menuIndex = 0;
        // The geometry is stored only after all defaults above, so the centre computed next uses
        // the real screen size.
        this.renderer = renderer;
        this.width = width;
        this.height = height;
        // A right shift by one halves non-negative sizes with rounding down: a width of 240 gives
        // 120, and 175 gives 87.
        baseX = this.width >> 1;
        baseY = this.height >> 1;
        // A new Random on every construction replaces the static generator for every instance.
        random = new Random();
        phase = 0;
        // Overrides the earlier true, so media is always off once the constructor returns.
        mediaEnabled = false;
        // Allocation is sized from Tables.npcIds.length, and the loop below runs over the same
        // length. Both read the static table, so its length must not change between the two calls.
        allocateMapTables(Tables.npcIds.length);
        // Fills the static Tables fields and mediaList from resources before any per-NPC load
        // runs.
        loadCoreData();
        // One loadNpcData call per index from 0 up to Tables.npcIds.length minus one; an empty
        // npcIds array skips the loop entirely.
        for (int i = 0; i < Tables.npcIds.length; i++) {
            loadNpcData(i);
        }
        loadUiData();
        // Runs last, after all data is loaded. It hands this engine to the sender, so any callback
        // that arrives finds the tables already filled.
        openSmsConnection();
    }

    public void openSmsConnection() {
        try {
            sms = new SmsSender(this);
            sms.setPrefix("sms://");
        } catch (ClassNotFoundException ignored) {
        }
    }

    // 加载数据文件
    private void loadCoreData() {
        // Each resource goes through a loader matched to its element type: byte, short or int
        // arrays, or byte or short matrices. Reading a file with the wrong loader would mis-split
        // its contents, so the loader must match how each file is laid out.
        Tables.act1 = loadByteArray("/data/npc/act.data");
        Tables.attak_num = loadShortArray("/data/npc/move.data");
        Tables.data_t = loadByteMatrix("/data/npc/moveR.data");
        Tables.attak_types = loadShortArray("/data/npc/a_e_b.data");
        Tables.attak_twm = loadShortArray("/data/npc/a_e_m.data");
        Tables.npcact1 = loadByteArray("/data/npc/a_e.data");
        Tables.npcact = loadByteArray("/data/npc/a_e_p.data");
        Tables.m_attack_active = loadByteArray("/data/npc/man_act.data");
        Tables.ys_s1 = loadIntArray("/data/npc/s1.data");
        // Prints ys_s1 right after loading it and before the next table loads.
        printArray(Tables.ys_s1);
        Tables.ys_s2 = loadIntArray("/data/npc/s2.data");
        Tables.ys_s3 = loadIntArray("/data/npc/s3.data");
        Tables.ys_up = loadIntArray("/data/npc/up.data");
        Tables.s_a_icon = loadByteArray("/data/npc/icon.data");
        Tables.s_s0 = loadByteArray("/data/npc/s0.data");
        Tables.s_s_1 = loadByteArray("/data/npc/s_1.data");
        Tables.war = loadByteArray("/data/task/war.data");
        Tables.fight = loadShortArray("/data/task/fight.data");
        Tables.man_skill = loadByteArray("/data/npc/man_skill.data");
        Tables.a2_id = loadByteArray("/data/npc/a2_id.data");
        Tables.a2_prop = loadByteArray("/data/npc/a2_prop.data");
        Tables.oneal = loadShortArray("/data/npc/oneal.data");
        Tables.manx = loadByteArray("/data/npc/manx.data");
        Tables.duel = loadByteArray("/data/npc/duel.data");
        Tables.duel1 = loadByteArray("/data/npc/duel1.data");
        Tables.nameStrs = loadByteArray("/data/npc/name.data");
        Tables.data_d1 = loadShortArray("/data/other/d1.data");
        Tables.data_d2 = loadShortMatrix("/data/other/d2.data");
        // Unlike the other loads, this result goes into an instance field of the engine rather
        // than into the shared Tables class.
        mediaList = loadByteArray("/data/mid/mlist.data");
        Tables.g1 = loadIntArray("/data/task/g1.data");
        Tables.g2 = loadByteArray("/data/task/g2.data");
        // Loaded last; the constructor's per-NPC loop runs only after this whole method has
        // returned.
        Tables.path_map = loadByteMatrix("/data/task/path.data");
    }

    // 加载文本资源
    private void loadTextData() {
        // Loads the run id table first, then reads every text resource as lines into the static
        // Tables fields. Each assignment replaces whatever array the field held before, so the
        // value a field keeps is the one from its last read in this method.
        Tables.run_id = loadShortArray("/data/npc/run.data");
        Tables.run_txt = readTextLines("/data/task/run.xtx");
        Tables.down_txt = readTextLines("/data/other/down.xtx");
        Tables.npc_txt = readTextLines("/data/other/npc.xtx");
        Tables.npc1_txt = readTextLines("/data/other/npc1.xtx");
        Tables.dialog_txt = readTextLines("/data/other/dialog.xtx");
        Tables.name_txt = readTextLines("/data/other/name.xtx");
        Tables.desc_txt = readTextLines("/data/other/desc.xtx");
        Tables.tips_txt = readTextLines("/data/other/tips.xtx");
        Tables.war_txt = readTextLines("/data/task/war.xtx");
        Tables.war1_txt = readTextLines("/data/task/war1.xtx");
        Tables.fight_txt = readTextLines("/data/task/fight.xtx");
        Tables.dialog_txt = readTextLines("/data/other/dialog.xtx");
        Tables.name_txt = readTextLines("/data/other/name.xtx");
        Tables.desc_txt = readTextLines("/data/other/desc.xtx");
        Tables.tips_txt = readTextLines("/data/other/tips.xtx");
        Tables.war_txt = readTextLines("/data/task/war.xtx");
        Tables.war1_txt = readTextLines("/data/task/war1.xtx");
        Tables.fight_txt = readTextLines("/data/task/fight.xtx");
        Tables.fight1_txt = readTextLines("/data/task/fight1.xtx");
        Tables.head_txt = readTextLines("/data/other/head.xtx");
    }
}
