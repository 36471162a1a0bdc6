/*
 * Declares the shared state of a game engine as one class. It keeps storage, media and SMS
 * handles, a numbered set of byte state and action codes, and a large set of counters, tables and
 * entity collections. All of it is instance fields, apart from the state codes and one shared
 * random generator, which are static. Other code can read and change most fields directly because
 * they are public. Blank final fields get their values from construction.
 */
package app.game;
import app.sms.SmsCallback;
import app.sms.SmsSender;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.media.Manager;

/**
 * Implementing SmsCallback lets an SmsSender hand results back to this engine, so the object that
 * owns the game state also receives the SMS replies.
 */
public class GameEngine implements SmsCallback
{
    /**
     * Public and set from outside, so any code holding the engine can swap the Listener it reports
     * to.
     */
    public Listener renderer;
    /**
     * The two RecordStore handles are separate fields, so two record stores can be open at the
     * same time. Each should be closed when it is finished with, since the platform keeps an open
     * store until closeRecordStore has been called once for every time it was opened.
     */
    private RecordStore recordStore;
    private RecordStore recordStore2;
    private InputStream inputStream;
    /**
     * The Player and its VolumeControl belong together: a VolumeControl comes from a realized
     * Player, so it is only valid while that Player has not been closed.
     */
    private Player musicPlayer;
    private VolumeControl volumeControl;
    private SmsSender sender;

    /**
     * These counters start at -1, not 0, so code can tell a counter that has never been advanced
     * apart from one that has counted its first step.
     */
    public int tickCount = -1;
    public int frameCount2 = -1;
    public int levelTicks = -1;
    /**
     * Static, so one generator is shared by every engine instance. It starts as null and throws
     * NullPointerException if used before something assigns it.
     */
    public static Random random = null;
    public int viewWidth;
    public int viewHeight;
    public int viewCenterX;
    public int viewCenterY;
    /**
     * Blank finals. Java requires each one to be assigned exactly once on every constructor path,
     * and they cannot change afterwards.
     */
    public final int maxHeight;
    public final int maxWidth;
    public final int limitA;
    public final int screenWidth;
    public final int screenHeight;
    public final int startX;
    public final int startY;
    public final int speedLimit;
    public final int gridWidth;
    public final int gridHeight;
    public final int tickLimit;
    public final int frameWidth;
    public final int frameHeight;
    public final int colCount;
    public final int mapHeight;
    public final int tileCount;
    public final int stepSize;
    public final int stepCount;
    /**
     * These three fields have no access modifier, so only classes in app.game can reach them,
     * unlike the public fields around them.
     */
    int heldKey;
    boolean loopRunning;
    boolean inputLocked;

    /**
     * State, key and action codes share one numbering from 0 to 35, and no two codes share a
     * value. A field such as currentState can therefore be compared against any of them without
     * mixing one kind up with another. The largest code, 35, fits easily in a byte.
     */
    public static final byte STATE_NONE = 0;
    public static final byte STATE_MENU = 1;
    public static final byte STATE_INTRO = 2;
    public static final byte STATE_LOAD = 3;
    public static final byte STATE_SAVE = 4;
    public static final byte KEY_FIRE = 5;
    public static final byte KEY_CANCEL = 6;
    public static final byte ITEM_SLOT_LIMIT = 7;
    public static final byte STATE_PLAY = 8;
    public static final byte STATE_DEATH = 9;
    public static final byte STATE_PAUSE = 10;
    public static final byte STATE_WIN = 11;
    public static final byte STATE_OVER = 12;
    public static final byte STATE_SETUP = 13;
    public static final byte ACTION_CHEST = 14;
    public static final byte STATE_SHOP = 15;
    public static final byte STATE_EVENT = 16;
    public static final byte ACTION_NEXT = 17;
    public static final byte STATE_DIALOG = 18;
    public static final byte STATE_SCORE = 19;
    public static final byte ACTION_MAP = 20;
    public static final byte STATE_HELP = 21;
    public static final byte STATE_OPTIONS = 22;
    public static final byte STATE_ITEM = 23;
    public static final byte MENU_ITEMS_STATE = 24;
    public static final byte STATE_BOSS = 25;
    public static final byte STATE_ENDING = 26;
    public static final byte STATE_RESULT = 27;
    public static final byte STATE_MAP = 28;
    public static final byte STATE_TRANSIT = 29;
    public static final byte STATE_LEVEL = 30;
    public static final byte STATE_CREDITS = 31;
    public static final byte ACTION_ATTACK = 32;
    public static final byte ACTION_DEFEND = 33;
    public static final byte ACTION_USE = 34;
    public static final byte ACTION_WAIT = 35;
    /**
     * -1 lies outside the 0 to 35 range used above, so it can mark "no code" in any byte field
     * that holds one of these codes.
     */
    public static final byte NONE = -1;

    /**
     * Holds one of the byte codes declared above. returnState and pendingState are kept next to it so
     * the code being left and the code to go to can be stored along with the current one.
     */
    public byte currentState;
    public byte returnState;
    public byte pendingState;
    public byte resumeState;
    public int counter;
    public int purchaseReturnState;
    /**
     * aiStateChoices is private and attackRanges is public. Both are arrays of arrays, so each row is its own
     * array and rows can differ in length.
     */
    private byte[][] aiStateChoices;
    public byte[][] attackRanges;
    public int cameraX;
    public int cameraY;
    public int cameraMinX;
    public int cameraMinY;
    public int cameraFocusY;
    public int tmpInt;
    public int cursorX;
    public int spawnCount;
    public int stateMax;
    public int rowLimit;
    public int colLimit;
    public int mapLimit;
    /**
     * These final bytes are not static, so every engine instance carries its own copy. Even so,
     * they are fixed once construction ends.
     */
    final byte mode;
    final byte frameIdle;
    final byte turnCount;
    final byte dirLeft;
    final byte frameWalk;
    final byte dirRight;
    final byte keyDown;
    final byte lineGap;
    final byte keyLeft;
    final byte keyFire2;
    final byte cRange;
    final byte frameAttack;
    final byte frameHit;
    final byte pressCount;
    final byte holdFlag;
    final byte dirUp;
    final byte alertLevel;
    final byte dirDown;
    final byte moveCount;
    final byte xpBonus;
    final byte flashTimer;
    final byte actionRange;
    final byte minLevel;
    final byte levelCap;
    final byte rowTotal;
    final byte listIndex;
    final byte loopCount;
    final byte frameDeath;
    final byte tileHeight;
    final byte frameSpecial;
    final byte exitKey;
    final byte cellSize2;
    final byte cGroup;
    final byte keyFire;
    final byte keySoft;
    final byte countdown;
    final byte passCount;
    final byte keyBack;
    final byte warpFlag;
    final byte dirCount;
    final byte waitTicks;
    final byte dirFire;
    final byte gaugeValue;
    final byte gaugeMax;
    final byte gaugeStep;
    final byte keyMenu;
    /**
     * Arithmetic on byte and short fields is done in int, so storing a result back needs a cast. A
     * cast that overflows wraps around: 127 plus 1, cast to byte, becomes -128.
     */
    public int[] scoreTable;
    public byte currentStage;
    public int currentArea;
    public int dropChance;
    public byte gameMode;
    public int stageWidth;
    public int maxBoss;
    public int enemyMax;
    public int minX;
    public int maxX;
    public int minY;
    public int maxY;
    public byte stageTheme;
    public byte stageImageBank;
    public int hitCounter;
    public int rankBase;
    public int transitionStage;
    public int transitionTimer;
    public int extraLives;
    public int targetIndex;
    public boolean roundActive;
    public boolean roundPaused;
    public boolean battleActive;
    public byte idleTicks;
    public boolean hasSaveGame;
    private byte[] mainMenuStates;
    public byte mainMenuIndex;
    public byte mainMenuRow;
    public byte menuScroll;
    public byte menuDepth;
    private byte[] pauseMenuStates;
    public byte pauseMenuIndex;
    /**
     * player is the hero's unit, while enemyUnits holds the enemy units of the area: soldiers and
     * generals, a duel opponent, or a pursuit's sprites and boss.
     */
    public Hero player;
    public Hero[] enemyUnits;
    public byte textCol;
    public byte[] attackActions;
    public byte[] skillActions;
    public byte[] highKindSkillActions;
    public Enemy[] bossSprites;
    public Enemy[] eventActors;
    public byte swapFlag;
    public byte flag;
    public Enemy[] buttons;
    /**
     * These final byte sizes are fixed at construction, so array fields sized from them keep the
     * same length for the life of the engine.
     */
    public final byte partySize;
    public final byte bossSlots;
    public final byte allySlots;
    /**
     * layerSizes is final, but only the array reference is fixed. Its elements can still be
     * changed.
     */
    public final byte[] layerSizes;
    /**
     * An array of arrays of Enemy, so each row can hold a different number of entries.
     */
    public Enemy[][] cells;
    public final byte SPRITE_LIMIT;
    public final byte frameHeight2;
    public final byte layerCount;
    public final byte cellRows;
    public byte[][] cellCounts;
    /**
     * These Vector lists hold plain Object references, so each element has to be cast back to its
     * type when read. Vector methods are synchronized, which lets a separate thread add to a list
     * without the list's own structure getting corrupted.
     */
    public Vector enemies;
    public Vector bullets;
    public Vector drops;
    public Vector attackList;
    public Vector messages;
    public boolean menuSlideActive;
    public byte menuSlideOffset;
    public byte menuSlideTarget;
    public boolean fadeIn;
    public byte tileRangeStride;
    public byte mapLayerColumns;
    public byte health;
    public byte healthMax;
    public byte healthRegen;
    public boolean exitsEnabled;
    public final byte keyQueueSize;
    public byte savedPlayerKind;
    public final byte comboLimit;
    public final byte comboWindow;
    public byte comboStep;
    public byte prevState;
    public byte lastKey;
    public byte activeHint;
    public byte hintTimer;
    public byte hintDuration;
    public byte[] hintQueue;
    public byte keyRepeat;
    public byte keyDelay;
    public byte keyCode;
    /**
     * As shorts, these can hold values from -32768 to 32767, the same range as MAX_HP and
     * maxEnergy below.
     */
    public short energyLow;
    public short energyHigh;
    public final short MAX_HP;
    public final byte energyStep;
    public final byte energyRegen;
    public final byte energyCost;
    public final byte energyBonus;
    public final short maxEnergy;
    public byte ultimateAttack;
    public short steedStamina;
    public short steedMaxStamina;
    public final byte MAX_ITEMS;
    public short steedRegenDelay;
    public final short maxGold;
    public short steedRegen;
    public short comboHits;
    public short maxCombo;
    public byte comboTimer;
    public final byte comboMax;
    public byte comboCount;
    public final byte cellSize;
    public short killCount;
    public short generalKills;
    public byte modeFlag;
    public byte effectLife;
    public final byte effectCount;
    public final byte effectDuration;
    public int[] effectSlots;
    public byte slowMoTimer;
    public byte quakeTimer;
    public byte shakeTimer;
    public int effectTimer;
    public byte soloMoverIndex;
    public byte soloMoveTimer;
    public byte fireMode;
    public byte fireDelay;
    public byte pendingCount;
    public byte pendingIndex;
    public int chestCount;
    /**
     * These two fields are private bytes, so only this class can mark the engine as finished or
     * count down the delay before that.
     */
    private byte hintQueuePaused;
    private byte finishDelay;
    public byte cellIndex;
    public int wavesPlayed;
    public byte[] cellState;
    public byte miniMapShown;
    public short[] taskMapMarks;
    public int respawnsLeft;
    public byte nextState;
    public Enemy[] hotspots;
    public byte hotspotCount;
    public byte hotspotIndex;
    public byte hotspotFlag;
    public int returnStage;
    public byte rewardStep;
    public byte taskRewardShown;
    private byte phase;
    private byte prevFacing;
    private byte phaseNext;
    /**
     * Private final phase codes are fixed per instance. The phase, prevFacing and phaseNext fields
     * above hold the changeable part, kept beside these fixed codes.
     */
    private final byte phaseIdle;
    private final byte phaseStart;
    private final byte phaseRun;
    private final byte phaseWait;
    private final byte phaseFade;
    private final byte phaseShow;
    private final byte phaseHide;
    private final byte phaseMove;
    private final byte phaseStop;
    private final byte phaseBegin;
    private final byte phaseEnd;
    private final byte phaseLoop;
    private final byte phaseSkip;
    private final byte phaseResume;
    private final byte phaseDone;
    /**
     * Of these byte buffers, enemyHitStates, playerHitActions and dataFlags are public and powerThresholds is
     * private, so only this class can reach the cache.
     */
    public byte[] enemyHitStates;
    public byte[] playerHitActions;
    private byte[] powerThresholds;
    public byte[] dataFlags;
    public Vector drawList;
    private int drawCount;
    public byte menuCursor;
    public byte menuEntryCount;
    public byte[] menuItems;
    public byte subCursor;
    public byte equipTab;
    public byte[] equipCursor;
    public byte[] equipScroll;
    public byte equipPageRows;
    public byte equipSlotCount;
    public byte slotCount;
    public int[] enemyDamage;
    public int[] enemyMaxHp;
    public int attack;
    public int defense;
    public int playerMaxHp;
    public int critChance;
    public int[] baseDamage;
    public int[] critDamage;
    public int[] expRewards;
    public byte targetRow;
    public byte pendingExitArea;
    public byte pendingExitIndex;
    public int storyEventId;
    public byte storyStep;
    public byte storyEventType;
    public byte attackFrame;
    public final byte attackMax;
    public byte storyNextState;
    public byte storyStepCount;
    public byte counterParam;
    public int currentStep;
    public boolean scriptChainDone;

    public byte[] weaponIds;
    public byte[] slotCountsA;
    public int[] weaponSkills;
    public int[] weaponAttacks;
    public byte[] armorIds;
    public byte[] slotLevels;
    public int[] armorSkills;
    public int[] armorDefenses;
    public int[] armorHps;
    public byte[] steedIds;
    public byte[] slotCountsC;
    public int[] steedSkills;
    public int[] steedDefenses;
    public int[] steedStaminas;
    public byte weaponSlot;
    public byte armorSlot;
    public byte steedSlot;
    public byte playerLevel;
    public int expPoints;
    public int[] campaignProgress;
    public byte[] savedStages;
    public int levelEnd;
    public int levelLength;
    public int levelStart;
    public byte currentLevel;
    public byte stageListOpen;
    public byte campaignStage;
    public byte stageId;
    public byte[] stageIds;
    public byte onLastStage;
    public byte returnArea;
    public short returnX;
    public short returnY;
    public byte campaignScroll;
    public byte visibleRows;
    private byte stageCleared;
    public byte taskStatus;
    public byte taskEndTimer;
    public byte taskEndDelay;
    public int taskId;
    public int taskEnd;
    public final byte taskMax;
    public int[] taskCounters;
    public int[] taskMatchValues;
    public int hudCounterType;
    public int hudCounterGoal;
    public byte timerRow;
    public String message;
    public byte requiredArea;
    public byte timerRunState;
    public byte taskKind;
    public byte taskState;
    public byte hasSkip;
    public byte lastStep;
    public int taskReward;
    /**
     * An array of arrays of short, so each group of conditions can have its own length. Every
     * value must fit in a short.
     */
    public short[][] conditions;
    public byte autoRageRefill;
    public byte killAllHint;
    public byte lostSteedSlot;
    public byte cooldown;
    public final byte cooldownMax;
    public byte achievementLevel;
    public byte dialogTimer;
    public byte dialogKind;
    public int dialogArg;
    public final byte dialogWidth;
    public final byte dialogLines;
    private byte[] dialogMap;
    /**
     * A three-level short array. Each level is its own array, so any sub-array can be null or have
     * its own length, and every index has to be in range for the array it reaches.
     */
    public short[][][] hitboxes;
    public int[] bestStats;
    public int[] campaignRanks;
    public byte rankingPage;
    public int[] statValues;
    /**
     * A long gives room for a large starting count, while elapsed is an int. Storing a long
     * difference into elapsed needs a cast, which drops the high bits if the value is too large
     * for an int.
     */
    public long startTime;
    public int elapsed;
    public int damageTaken;
    public int damageRatio;
    public byte stageRank;
    public short[] spriteSnapshot;
    public byte pursuitCursor;
    public byte frameStep;
    public byte waveCount;
    public byte groupSpriteCount;
    public byte bossKind;
    public byte bossVariant;
    public byte wavePhase;
    public byte kindBeforePursuit;
    public byte pursuitScroll;
    public byte pursuitRows;
    private int mainTaskId;
    public byte pauseTimer;
    public final byte drawMax;
    public byte milestoneTimer;
    public final byte drawLimit;
    public byte killMilestone;
    public int duelOpponent;
    public int duelRound;
    public int duelStartTimer;
    public byte medalsShown;
    public byte medalTicks;
    public byte medalInterval;
    public boolean promptPending;
    public boolean controlHintsOff;
    public byte hintLevel;
    public byte specialHintDone;
    public byte rageHintDone;
    public byte superRageHintDone;
    public byte miniMapHintDone;
    public byte mountHintDone;
    public byte promptType;
    public byte promptCount;
    public byte[][] rawGroups;
    public byte scriptId;
    public byte[] scriptResults;
    public byte[][] scriptCodes;
    public Enemy[] campSpotSprites;
    public byte[] campSpotOpen;
    public short[][] campSpots;
    public byte campSpotIndex;
    public byte campMarkerSlot;
    public byte[] bossCount;
    public boolean inCamp;
    public byte hpRegenOn;
    public int hpRegenAmount;
    public byte rageRegenOn;
    public final byte animSpeed;
    public byte expBoost;
    public byte extraLoot;
    public byte newItemKind;
    public byte newItemId;
    public byte spawnFlag;
    public byte spawnDelay;
    public int newItemSkill;
    public int newItemMainStat;
    public int newItemSubStat;
    public int spawnRange;
    public byte difficulty;
    public byte steedHintShown;
    public byte weaponHintShown;
    public byte armorHintShown;
    public byte[] steedLost;
    public byte[] stateTracks;
    public byte currentTrack;
    public boolean musicPlaying;
    public int volume;
    public boolean musicUpdatePending;
    public byte[] musicStates;
    /**
     * rageRefillBought and saveData are private, while saveValues, saveFlags and saveName are public.
     * Other classes can therefore read and change the loaded save values but not the raw save
     * bytes.
     */
    private byte rageRefillBought;
    private byte[] saveData;
    public int[] saveValues;
    public byte[] saveFlags;
    public final byte saveSize;
    public byte dirFlag;
    public byte saveVersion;
    public int invincibleTicks;
    /**
     * Set to null by default until something assigns it, so any use before assignment must allow
     * for null.
     */
    public String saveName;
    public byte saveState;

    /** Fields only GameScreen and the dispatchers use; GameScreen reads them as engine.X. */
    public int[] loadOrder;
    public String launchParam;
    public int skinPalette = -1;
    public int terrainPalette;
    public int groundPalette = -1;
    public int menuFrom;
    public int confirmChoice;
    public int helpPage;
    public int helpPageCount;
    public int duelIndex = -1;
    public int duelResult;
    public int blinkTick;
    public boolean sceneReady = true;
    public int sceneLoadStep;
    public int sceneShown;
    public boolean overlayVisible;
    public Vector layerOverlay = new Vector();
    public int blinkingActor = -1;
    public int hintMode;
    public boolean suitPromptHidden;
    public int portraitIndex = -1;
    public int tutorialStep = 4;
    private static final String RECORD_NAME = "glue5_sms";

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

    /**
     * Builds the engine in a fixed order. It sets every field to its starting value, stores the
     * renderer and screen size, and derives the screen centre. It then seeds the shared Random,
     * sets phase to 0, disables media, and loads the data. The SMS connection is opened last.
     */
    public GameEngine(Listener renderer, int width, int height) {
        maxHeight = -1;
        maxWidth = 0;
        limitA = 1;
        screenWidth = 2;
        screenHeight = 3;
        startX = 4;
        startY = 5;
        speedLimit = 6;
        gridWidth = 7;
        gridHeight = 8;
        tickLimit = 9;
        frameWidth = 10;
        frameHeight = 11;
        colCount = 12;
        mapHeight = 13;
        tileCount = 14;
        stepSize = 15;
        stepCount = 16;
        // No key is held yet, and inputLocked starts true.
        heldKey = 0;
        loopRunning = false;
        inputLocked = true;
        currentState = 0;
        // The selection and pending fields start at -1, so no item, target, slot or pending entry
        // is chosen after construction.
        returnState = -1;
        pendingState = -1;
        resumeState = -1;
        counter = -1;
        purchaseReturnState = -1;
        // Rows 1 through 9 are identical; the later rows vary per row, and the last five rows
        // repeat one pattern.
        aiStateChoices = new byte[][]{{1, 1, 0, 2, 2, 2, 0, 0, 0, 0}, {1, 1, 0, 2, 2, 5, 5, 5, 5, 0}, {1, 1, 0, 2, 2, 5, 5, 5, 5, 0},
                {1, 1, 0, 2, 2, 5, 5, 5, 5, 0}, {1, 1, 0, 2, 2, 5, 5, 5, 5, 0}, {1, 1, 0, 2, 2, 5, 5, 5, 5, 0},
                {1, 1, 0, 2, 2, 5, 5, 5, 5, 0}, {1, 1, 0, 2, 2, 5, 5, 5, 5, 0}, {1, 1, 0, 2, 2, 5, 5, 5, 5, 0},
                {1, 1, 0, 2, 2, 5, 5, 5, 5, 0}, {1, 5, 2, 5, 2, 5, 1, 5, 1, 2}, {5, 2, 1, 5, 2, 5, 2, 1, 5, 2},
                {1, 2, 5, 2, 1, 2, 2, 1, 5, 2}, {1, 1, 1, 5, 2, 2, 2, 5, 2, 2}, {1, 5, 2, 2, 2, 5, 2, 1, 1, 2},
                {1, 1, 2, 5, 2, 2, 2, 1, 2, 5}, {1, 1, 1, 5, 2, 2, 2, 2, 2, 5}, {5, 1, 2, 2, 1, 2, 5, 2, 1, 2},
                {2, 5, 1, 2, 1, 2, 2, 2, 5, 1}, {2, 1, 2, 5, 2, 1, 2, 2, 1, 5}, {1, 5, 2, 5, 2, 5, 1, 5, 1, 2},
                {1, 1, 1, 5, 2, 2, 2, 2, 2, 5}, {5, 1, 2, 2, 1, 2, 5, 2, 1, 2}, {2, 5, 1, 2, 1, 2, 2, 2, 5, 1},
                {2, 1, 2, 5, 2, 1, 2, 2, 1, 5}, {1, 5, 2, 5, 2, 5, 1, 5, 1, 2}, {1, 5, 2, 5, 2, 5, 1, 5, 1, 2},
                {1, 5, 2, 5, 2, 5, 1, 5, 1, 2}, {1, 5, 2, 5, 2, 5, 1, 5, 1, 2}, {1, 5, 2, 5, 2, 5, 1, 5, 1, 2}};
        attackRanges = new byte[][]{{40, 6}, {40, 6}, {60, 6}, {100, 6}, {30, 6}, {60, 6}, {70, 6}, {80, 6}, {100, 6}};
        cameraX = 0;
        cameraY = 0;
        cameraMinX = 0;
        cameraMinY = 0;
        cameraFocusY = 0;
        tmpInt = 0;
        cursorX = 0;
        // spawnCount starts at 4 while cursorX starts at 0.
        spawnCount = 4;
        stateMax = 0;
        rowLimit = 0;
        colLimit = 0;
        mapLimit = 0;
        mode = 0;
        frameIdle = 1;
        turnCount = 2;
        dirLeft = 3;
        frameWalk = 4;
        dirRight = 5;
        keyDown = 6;
        lineGap = 7;
        keyLeft = 8;
        keyFire2 = 9;
        cRange = 10;
        frameAttack = 11;
        frameHit = 12;
        pressCount = 13;
        holdFlag = 14;
        dirUp = 15;
        alertLevel = 16;
        dirDown = 17;
        moveCount = 18;
        xpBonus = 19;
        flashTimer = 20;
        actionRange = 21;
        minLevel = 22;
        levelCap = 23;
        rowTotal = 24;
        listIndex = 25;
        loopCount = 26;
        frameDeath = 27;
        tileHeight = 28;
        frameSpecial = 29;
        exitKey = 30;
        cellSize2 = 31;
        cGroup = 32;
        keyFire = 33;
        keySoft = 34;
        countdown = 35;
        passCount = 36;
        keyBack = 37;
        warpFlag = 38;
        dirCount = 39;
        waitTicks = 40;
        dirFire = 41;
        gaugeValue = 42;
        gaugeMax = 43;
        gaugeStep = 44;
        keyMenu = 45;
        scoreTable = null;
        currentStage = 0;
        currentArea = 0;
        dropChance = 0;
        gameMode = 0;
        stageWidth = 0;
        maxBoss = 0;
        enemyMax = 0;
        minX = 0;
        maxX = 0;
        minY = 0;
        maxY = 0;
        stageTheme = 0;
        stageImageBank = 0;
        hitCounter = 0;
        // The engine starts with three lives and zeroed combo and hit counters.
        rankBase = 3;
        transitionStage = 0;
        transitionTimer = 0;
        inputStream = null;
        extraLives = 0;
        // targetIndex uses -1 as its starting value, and returnStage below does the same.
        targetIndex = -1;
        roundActive = false;
        roundPaused = false;
        battleActive = false;
        hasSaveGame = false;
        // Seven entries, the last of which is -1 while the rest are positive codes; pauseMenuStates
        // below has five entries and no such trailing value.
        mainMenuStates = new byte[]{5, 22, 6, 7, 16, 8, -1};
        mainMenuIndex = 0;
        mainMenuRow = 0;
        menuScroll = 0;
        menuDepth = 0;
        pauseMenuStates = new byte[]{22, 34, 6, 7, 3};
        pauseMenuIndex = 0;
        player = null;
        enemyUnits = null;
        textCol = 0;
        // The five-entry party tables start with their first slot entry and slot limit at 0 and
        // the other four entries of each table filled.
        attackActions = new byte[]{2, 2, 3, 4, 5};
        skillActions = new byte[]{0, 6, 7, 8, 9};
        highKindSkillActions = new byte[]{0, 6, 6, 6, 6};
        bossSprites = null;
        eventActors = null;
        swapFlag = 0;
        flag = 0;
        buttons = null;
        partySize = 25;
        bossSlots = 26;
        allySlots = 27;
        layerSizes = new byte[]{20, 20, 20, 40};
        cells = null;
        SPRITE_LIMIT = 0;
        frameHeight2 = 1;
        layerCount = 2;
        cellRows = 3;
        // Only the outer array exists here; each of the four rows is null until filled.
        cellCounts = new byte[4][];
        enemies = new Vector();
        bullets = new Vector();
        drops = new Vector();
        attackList = new Vector();
        messages = new Vector();
        menuSlideActive = false;
        menuSlideOffset = 0;
        menuSlideTarget = 0;
        fadeIn = false;
        // Tuning values start at tileRangeStride 10, speed 7, range 5, step 4 and gap 2, with exitsEnabled
        // on.
        tileRangeStride = 10;
        mapLayerColumns = 7;
        health = 5;
        healthMax = 4;
        healthRegen = 2;
        exitsEnabled = true;
        keyQueueSize = 6;
        savedPlayerKind = 3;
        comboLimit = 1;
        comboWindow = 0;
        comboStep = 0;
        prevState = 0;
        lastKey = 0;
        activeHint = -1;
        hintTimer = 0;
        hintDuration = 32;
        hintQueue = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1};
        keyRepeat = 0;
        keyDelay = 0;
        keyCode = -1;
        energyLow = 0;
        energyHigh = 0;
        MAX_HP = 1000;
        energyStep = 40;
        energyRegen = 100;
        energyCost = 6;
        energyBonus = 20;
        maxEnergy = 225;
        ultimateAttack = 0;
        steedStamina = 0;
        steedMaxStamina = 0;
        MAX_ITEMS = 30;
        // steedRegenDelay and comboTimer start at -1; steedRegen, comboHits and maxCombo at 0.
        steedRegenDelay = -1;
        maxGold = 200;
        steedRegen = 0;
        comboHits = 0;
        maxCombo = 0;
        comboTimer = -1;
        comboMax = 60;
        comboCount = 0;
        cellSize = 3;
        killCount = 0;
        generalKills = 0;
        // modeFlag starts at 1 and effectLife at 6.
        modeFlag = 1;
        effectLife = 6;
        effectCount = 60;
        effectDuration = 4;
        // Allocated with a literal 60 that matches HISTORY_SIZE above.
        effectSlots = new int[60];
        slowMoTimer = -1;
        quakeTimer = -1;
        shakeTimer = -1;
        effectTimer = 0;
        soloMoverIndex = -1;
        soloMoveTimer = -1;
        fireMode = 0;
        fireDelay = -1;
        pendingCount = -1;
        pendingIndex = -1;
        chestCount = 0;
        hintQueuePaused = 0;
        // Scrolling starts at offset 0 with speed 16.
        finishDelay = 16;
        cellIndex = 0;
        wavesPlayed = 0;
        cellState = null;
        miniMapShown = 0;
        taskMapMarks = null;
        respawnsLeft = 0;
        nextState = -1;
        hotspots = null;
        hotspotCount = 0;
        hotspotIndex = 0;
        hotspotFlag = 0;
        returnStage = -1;
        // Four slots, cursor starting on the first.
        rewardStep = 4;
        taskRewardShown = 0;
        phase = 0;
        prevFacing = 0;
        phaseNext = 0;
        phaseIdle = 0;
        phaseStart = 1;
        phaseRun = 2;
        phaseWait = 5;
        phaseFade = 6;
        phaseShow = 9;
        phaseHide = 8;
        phaseMove = 7;
        phaseStop = 11;
        phaseBegin = 10;
        phaseEnd = 17;
        phaseLoop = 18;
        phaseSkip = 19;
        phaseResume = 20;
        phaseDone = 21;
        // Five-entry order and target tables of matching length, so one index selects a pair.
        enemyHitStates = new byte[]{9, 8, 7, 11, 10};
        playerHitActions = new byte[]{13, 18, 20, 12, 22};
        powerThresholds = new byte[]{8, 2, 1, 0, 0, 0, 0, 0, 0, 0};
        dataFlags = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 2, 0, 0, 0, 0, 0, 1, 0, 0, 0};
        drawList = new Vector();
        drawCount = 0;
        menuCursor = 0;
        menuEntryCount = 0;
        menuItems = new byte[]{11, 24, 24, 24};
        subCursor = 0;
        equipTab = 0;
        equipCursor = new byte[]{0, 0, 0};
        equipScroll = new byte[]{0, 0, 0};
        equipPageRows = 5;
        equipSlotCount = 10;
        slotCount = 0;
        enemyDamage = new int[25];
        enemyMaxHp = new int[25];
        attack = 0;
        defense = 0;
        playerMaxHp = 0;
        critChance = 0;
        baseDamage = new int[25];
        // The per-type stat and reward arrays all hold 25 entries, so a unit's typeIndex
        // must stay below 25.
        critDamage = new int[25];
        expRewards = new int[25];
        targetRow = 0;
        pendingExitArea = -1;
        pendingExitIndex = -1;
        storyEventId = -1;
        storyStep = -1;
        storyEventType = -1;
        attackFrame = -1;
        attackMax = 1;
        storyNextState = -1;
        storyStepCount = 0;
        counterParam = -1;
        currentStep = -1;
        scriptChainDone = false;
        // Ten-entry parallel unit tables; one index addresses a single unit across type, position,
        // hit points and the others, so all must keep length 10.
        weaponIds = new byte[10];
        slotCountsA = new byte[10];
        weaponSkills = new int[10];
        weaponAttacks = new int[10];
        armorIds = new byte[10];
        slotLevels = new byte[10];
        armorSkills = new int[10];
        armorDefenses = new int[10];
        armorHps = new int[10];
        steedIds = new byte[10];
        slotCountsC = new byte[10];
        steedSkills = new int[10];
        steedDefenses = new int[10];
        steedStaminas = new int[10];
        weaponSlot = -1;
        armorSlot = -1;
        steedSlot = -1;
        playerLevel = 0;
        expPoints = 0;
        // Eight slots: the first owner is 0 and the rest are -1, with all eight states at 0.
        campaignProgress = new int[]{0, -1, -1, -1, -1, -1, -1, -1};
        savedStages = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
        levelEnd = 0;
        levelLength = 0;
        levelStart = 0;
        currentLevel = 0;
        stageListOpen = 0;
        campaignStage = 0;
        stageId = 0;
        stageIds = null;
        onLastStage = 0;
        returnArea = 0;
        returnX = 0;
        returnY = 0;
        campaignScroll = 0;
        visibleRows = 5;
        stageCleared = 0;
        taskStatus = -1;
        taskEndTimer = 0;
        taskEndDelay = 100;
        taskId = -1;
        taskEnd = 0;
        taskMax = 18;
        taskCounters = null;
        taskMatchValues = null;
        hudCounterType = -1;
        hudCounterGoal = -1;
        timerRow = -1;
        message = "";
        requiredArea = -1;
        timerRunState = -1;
        taskKind = 0;
        taskState = -1;
        hasSkip = -1;
        lastStep = -1;
        taskReward = -1;
        conditions = null;
        autoRageRefill = 0;
        killAllHint = 0;
        lostSteedSlot = -1;
        cooldown = -1;
        cooldownMax = 40;
        achievementLevel = -1;
        dialogTimer = -1;
        dialogKind = 0;
        dialogArg = 0;
        dialogWidth = 24;
        dialogLines = 4;
        dialogMap = new byte[]{38, 38, 38, 44, 44, 45, 45, 46, 46, 46};
        hitboxes = null;
        bestStats = new int[10];
        campaignRanks = new int[8];
        rankingPage = 0;
        statValues = new int[5];
        startTime = 0L;
        elapsed = 0;
        damageTaken = 0;
        damageRatio = 0;
        stageRank = 0;
        spriteSnapshot = null;
        pursuitCursor = -1;
        frameStep = 0;
        waveCount = 1;
        groupSpriteCount = 3;
        bossKind = 40;
        bossVariant = 26;
        wavePhase = 0;
        kindBeforePursuit = 0;
        pursuitScroll = 0;
        pursuitRows = 5;
        mainTaskId = 0;
        pauseTimer = -1;
        drawMax = 40;
        milestoneTimer = -1;
        drawLimit = 40;
        killMilestone = -1;
        duelOpponent = 0;
        duelRound = 0;
        duelStartTimer = 0;
        medalsShown = 0;
        medalTicks = 0;
        this.medalInterval = 15;
        promptPending = false;
        controlHintsOff = false;
        hintLevel = 0;
        specialHintDone = 0;
        rageHintDone = 0;
        superRageHintDone = 0;
        miniMapHintDone = 0;
        mountHintDone = 0;
        promptType = 0;
        promptCount = 0;
        // Five one-entry rows of icon codes.
        rawGroups = new byte[][]{{11}, {13}, {13}, {10}, {12}};
        scriptId = 0;
        scriptResults = new byte[]{22, 22, 3, 15, 22, 12};
        // Six script rows of differing lengths, so a reader must bound each row by its own length.
        scriptCodes = new byte[][]{{0, 102, -32, -100, -101, 102, 102, 102, 30, 100, 41},
                {0, -32, -100, -41, -101, 102, 102, 102, 102, 101, 102, 102, 100},
                {-100, -41, -28, -29, -30, -31, 102, 102, 32, 102, 102, 41},
                {-100, -28, -29, -30, -31, -41, 102, 102, 102, 31}, {-100, -41, -101, 102, 102, 102, 102, 101, 100},
                {-100, -41, -28, -29, -30, -31, 102, 102, 32, 102, 102, 41}};
        campSpotSprites = new Enemy[3];
        campSpotOpen = new byte[]{0, 0, 0};
        campSpots = null;
        campSpotIndex = -1;
        campMarkerSlot = -1;
        bossCount = new byte[]{10, 13, 15};
        inCamp = false;
        hpRegenOn = 0;
        hpRegenAmount = 0;
        rageRegenOn = 0;
        animSpeed = 1;
        expBoost = 0;
        extraLoot = 0;
        newItemKind = 0;
        newItemId = 0;
        spawnFlag = 0;
        spawnDelay = 0;
        newItemSkill = 0;
        newItemMainStat = 0;
        newItemSubStat = 0;
        spawnRange = 0;
        difficulty = 0;
        steedHintShown = 0;
        weaponHintShown = 0;
        armorHintShown = 0;
        steedLost = new byte[10];
        stateTracks = null;
        currentTrack = -1;
        // Set true here but overwritten to false later in the constructor, so media always starts
        // disabled after construction.
        musicPlaying = true;
        volume = 4;
        musicUpdatePending = false;
        musicStates = new byte[]{3, 4, 22, 25, 12, 23, 17, 26};
        sender = null;
        rageRefillBought = 0;
        // SMS bookkeeping starts with no sender, empty buffers, a count of 0 and an index and
        // result of -1.
        saveData = new byte[8];
        saveValues = new int[6];
        saveFlags = new byte[6];
        saveSize = 15;
        dirFlag = 0;
        saveVersion = -1;
        invincibleTicks = -1;
        saveName = "";
        saveState = 30;
        currentState = 0;
        // The geometry is stored only after all defaults above, so the centre computed next uses
        // the real screen size.
        this.renderer = renderer;
        this.viewWidth = width;
        this.viewHeight = height;
        // A right shift by one halves non-negative sizes with rounding down: a width of 240 gives
        // 120, and 175 gives 87.
        viewCenterX = this.viewWidth >> 1;
        viewCenterY = this.viewHeight >> 1;
        // A new Random on every construction replaces the static generator for every instance.
        random = new Random();
        tickCount = 0;
        // Overrides the earlier true, so media is always off once the constructor returns.
        musicPlaying = false;
        // Allocation is sized from GameData.npcIds.length, and the loop below runs over the same
        // length. Both read the static table, so its length must not change between the two calls.
        allocateNpcTables(GameData.npcIds.length);
        // Fills the static GameData fields and stateTracks from resources before any per-NPC load
        // runs.
        loadCoreData();
        // One loadNpcData call per index from 0 up to GameData.npcIds.length minus one; an empty
        // npcIds array skips the loop entirely.
        for (int i = 0; i < GameData.npcIds.length; i++) {
            loadNpcData(i);
        }
        loadUiData();
        // Runs last, after all data is loaded. It hands this engine to the sender, so any callback
        // that arrives finds the tables already filled.
        openSmsConnection();
    }

    public void openSmsConnection() {
        try {
            sender = new SmsSender(this);
            sender.setPrefix("sms://");
        } catch (ClassNotFoundException ignored) {
        }
    }

    // 加载数据文件
    private void loadCoreData() {
        // Each resource goes through a loader matched to its element type: byte, short or int
        // arrays, or byte or short matrices. Reading a file with the wrong loader would mis-split
        // its contents, so the loader must match how each file is laid out.
        GameData.actionStates = loadByteArray("/data/npc/act.data");
        GameData.scriptRanges = loadShortArray("/data/npc/move.data");
        GameData.unitStats = loadByteMatrix("/data/npc/moveR.data");
        GameData.scriptData = loadShortArray("/data/npc/a_e_b.data");
        GameData.cellProps = loadShortArray("/data/npc/a_e_m.data");
        GameData.npcCounts = loadByteArray("/data/npc/a_e.data");
        GameData.npcFacings = loadByteArray("/data/npc/a_e_p.data");
        GameData.m_attack_active = loadByteArray("/data/npc/man_act.data");
        GameData.weaponStats = loadIntArray("/data/npc/s1.data");
        // Prints weaponStats right after loading it and before the next table loads.
        printArray(GameData.weaponStats);
        GameData.armorStats = loadIntArray("/data/npc/s2.data");
        GameData.horseStats = loadIntArray("/data/npc/s3.data");
        GameData.levelStats = loadIntArray("/data/npc/up.data");
        GameData.itemIcons = loadByteArray("/data/npc/icon.data");
        GameData.hitFrames = loadByteArray("/data/npc/s0.data");
        GameData.tileTypes = loadByteArray("/data/npc/s_1.data");
        GameData.stageRanges = loadByteArray("/data/task/war.data");
        GameData.stageData = loadShortArray("/data/task/fight.data");
        GameData.man_skill = loadByteArray("/data/npc/man_skill.data");
        GameData.itemFrames = loadByteArray("/data/npc/a2_id.data");
        GameData.itemTypes = loadByteArray("/data/npc/a2_prop.data");
        GameData.playerInit = loadShortArray("/data/npc/oneal.data");
        GameData.portraits = loadByteArray("/data/npc/manx.data");
        GameData.duel = loadByteArray("/data/npc/duel.data");
        GameData.duel1 = loadByteArray("/data/npc/duel1.data");
        GameData.nameStrs = loadByteArray("/data/npc/name.data");
        GameData.scriptTable = loadShortArray("/data/other/d1.data");
        GameData.storyScripts = loadShortMatrix("/data/other/d2.data");
        // Unlike the other loads, this result goes into an instance field of the engine rather
        // than into the shared GameData class.
        stateTracks = loadByteArray("/data/mid/mlist.data");
        GameData.statThresholds = loadIntArray("/data/task/g1.data");
        GameData.timeThresholds = loadByteArray("/data/task/g2.data");
        // Loaded last; the constructor's per-NPC loop runs only after this whole method has
        // returned.
        GameData.path_map = loadByteMatrix("/data/task/path.data");
    }

    // 加载文本资源
    private void loadTextData() {
        // Loads the run id table first, then reads every text resource as lines into the static
        // GameData fields. Each assignment replaces whatever array the field held before, so the
        // value a field keeps is the one from its last read in this method.
        GameData.followData = loadShortArray("/data/npc/run.data");
        GameData.followNames = readTextLines("/data/task/run.xtx");
        GameData.hints = readTextLines("/data/other/down.xtx");
        GameData.generalNames = readTextLines("/data/other/npc.xtx");
        GameData.markerTexts = readTextLines("/data/other/npc1.xtx");
        GameData.storyTexts = readTextLines("/data/other/dialog.xtx");
        GameData.itemNames = readTextLines("/data/other/name.xtx");
        GameData.helpLines = readTextLines("/data/other/desc.xtx");
        GameData.hintTitles = readTextLines("/data/other/tips.xtx");
        GameData.campaignNames = readTextLines("/data/task/war.xtx");
        GameData.war1_txt = readTextLines("/data/task/war1.xtx");
        GameData.stageNames = readTextLines("/data/task/fight.xtx");
        GameData.storyTexts = readTextLines("/data/other/dialog.xtx");
        GameData.itemNames = readTextLines("/data/other/name.xtx");
        GameData.helpLines = readTextLines("/data/other/desc.xtx");
        GameData.hintTitles = readTextLines("/data/other/tips.xtx");
        GameData.campaignNames = readTextLines("/data/task/war.xtx");
        GameData.war1_txt = readTextLines("/data/task/war1.xtx");
        GameData.stageNames = readTextLines("/data/task/fight.xtx");
        GameData.campaignIntros = readTextLines("/data/task/fight1.xtx");
        GameData.markerNames = readTextLines("/data/other/head.xtx");
    }

	/*
	 * Runs a game's state machine, where handlers take a key code and either call setState or change
	 * shared fields directly. setState switches state at once, or stores a target and starts a fade
	 * that commitPendingState completes once transitionStage reaches 2. It also manages three equipment
	 * categories, each a set of parallel arrays with a cursor and a scroll window, and fills slots
	 * from freshly rolled items. Level entry and turn ending move taskId forward. MIDI music plays
	 * through the MIDP media API. Each tick, player input becomes actions, and every active sprite
	 * gets hitboxes, a facing and an AI choice.
	 */

	/**
	 * axis 2 moves up and axis 3 moves down, wrapping at both ends. Example with slotCount 10 and
	 * equipSlotCount 4: up from 0 gives slot 9 and scroll 6; down from 5 with scroll 1 gives slot 6,
	 * and scroll rises to 6 - 4 + 1 = 3.
	 */
	private void stepCursor(final int pressedKey, final int cat)
	{
		switch(pressedKey) {
			case 2:
				if(--this.equipCursor[cat] < 0) {
					this.equipCursor[cat] = (byte)(this.equipSlotCount - 1);
					this.equipScroll[cat] = (byte)(this.equipSlotCount - this.equipPageRows);
				}
				else if(this.equipScroll[cat] > this.equipCursor[cat]) {
					this.equipScroll[cat] = this.equipCursor[cat];
				}
			break;

			case 3:
				if(++this.equipCursor[cat] >= this.equipSlotCount) {
					this.equipCursor[cat] = 0;
					this.equipScroll[cat] = 0;
				}
				else if(this.equipScroll[cat] < (this.equipCursor[cat] - this.equipPageRows + 1)) {
					this.equipScroll[cat] = (byte)(this.equipCursor[cat] - this.equipPageRows + 1);
				}
			break;
		}
	}

	/**
	 * Equips the selected slot of a category only when it holds an item (index 0 or more). A
	 * category 2 slot must also be unlocked. When saveValues[5] is 0, an item index above 18
	 * opens option 5 instead of being equipped.
	 */
	private void equipSelectedSlot(final int cat)
	{
		switch(cat) {
			case 0:
				if(this.weaponIds[this.equipCursor[0]] >= 0) {
					this.weaponSlot = this.equipCursor[0];
				}
			break;

			case 1:
				if(this.armorIds[this.equipCursor[1]] >= 0) {
					this.armorSlot = this.equipCursor[1];
				}
			break;

			case 2:
				if(this.steedIds[this.equipCursor[2]] >= 0 && this.steedLost[this.equipCursor[2]] == 0) {
					if(this.saveValues[5] == 0 && this.steedIds[this.equipCursor[2]] > 18) {
						this.selectOption(5);
						return;
					}
					else {
						this.steedSlot = this.equipCursor[2];
					}
				}
			break;
		}
	}

	/**
	 * Writes the spawn fields into the selected slot of the category, overwriting what was there;
	 * category 0 has no MinY array and leaves newItemSubStat out.
	 */
	private void storeSlot(final int cat)
	{
		final byte index = this.equipCursor[cat];

		switch(cat) {
			case 0:
				this.weaponIds[index] = this.newItemId;
				this.slotCountsA[index] = this.spawnFlag;
				this.weaponSkills[index] = this.newItemSkill;
				this.weaponAttacks[index] = this.newItemMainStat;
			break;

			case 1:
				this.armorIds[index] = this.newItemId;
				this.slotLevels[index] = this.spawnFlag;
				this.armorSkills[index] = this.newItemSkill;
				this.armorDefenses[index] = this.newItemMainStat;
				this.armorHps[index] = this.newItemSubStat;
			break;

			case 2:
				this.steedIds[index] = this.newItemId;
				this.slotCountsC[index] = this.spawnFlag;
				this.steedSkills[index] = this.newItemSkill;
				this.steedDefenses[index] = this.newItemMainStat;
				this.steedStaminas[index] = this.newItemSubStat;
			break;
		}
	}

	private void onIdle(final int cat)
	{
	}

	private void openSingleGeneral()
	{
		this.setState(21, 2);
	}

	/**
	 * Confirm keys return to the direction state immediately.
	 */
	private void handleConfirm(final int pressedKey)
	{
		if(pressedKey == 4 || pressedKey == KEY_FIRE) {
			this.setState(this.resumeState, 2);
		}
	}

	private void handleBack(final int pressedKey)
	{
		if(pressedKey == KEY_CANCEL) {
			this.restartLevel();
			this.hotspotCount = 0;
		}
	}

	/**
	 * Rebuilds the current level and puts the player back at its entry. The entry position and the
	 * mode are captured first, so the steps after loadStage use the values in force when this was
	 * called. The order is loadStage, then reinitPlayer at home, then enterLevel. Per-level
	 * counters restart at 0.
	 */
	public void restartLevel()
	{
		this.rageRefillBought = 0;
		byte playerKind = this.player.kind;
		int stageToLoad = this.currentStage;
		final byte entryArea = this.returnArea;
		final byte savedMode = this.gameMode;

		if(this.gameMode == 1) {
			playerKind = this.kindBeforePursuit;

			if(this.returnStage >= 0) {
				stageToLoad = this.returnStage;
			}
		}

		if(this.gameMode == 7) {
			// Example: duelRound 25 stores 24 in stats[4] and adds 4 chests; chests are added only
			// from duelRound 22 up.
			this.bestStats[4] = this.duelRound - 1;

			if((this.duelRound - 1) > 20) {
				this.chestCount += (this.duelRound - 21);
			}
			stageToLoad = this.returnStage;
		}

		this.loadStage(stageToLoad);
		this.reinitPlayer(playerKind, this.returnX, this.returnY, 0);
		this.taskStatus = 0;
		this.returnStage = -1;
		this.enterLevel(entryArea);
		this.player.action = 0;
		this.player.phaseTicks = 0;

		this.comboHits = 0;
		this.maxCombo = 0;
		this.killCount = 0;

		// Modes 1 and 7 continue through startLoadScript(1); every other mode goes straight to state
		// 22.
		if(savedMode == 1 || savedMode == 7) {
			this.startLoadScript(1);
		}
		else {
			this.setState(22, 2);
		}
	}

	private void handleNextKey(final int key)
	{
		if(key == KEY_CANCEL) {
			this.setState(27, 2);
		}
	}

	/**
	 * Keys 0 and 1 step pauseMenuIndex with wrapping and move cursor button 0 to y = 80 + 40 * index,
	 * for example y 160 for index 2.
	 */
	private void navigateMenu(final int key)
	{
		if(key == 0) {
			if(--this.pauseMenuIndex < 0) {
				this.pauseMenuIndex = (byte)(this.pauseMenuStates.length - 1);
			}

			this.buttons[0].setup(27, 0, this.viewCenterX, 80 + (this.pauseMenuIndex * 40), -1, 0, 1);
		}
		else if(key == 1) {
			if(++this.pauseMenuIndex >= this.pauseMenuStates.length) {
				this.pauseMenuIndex = 0;
			}

			this.buttons[0].setup(27, 0, this.viewCenterX, 80 + (this.pauseMenuIndex * 40), -1, 0, 1);
		}
		else if(key == KEY_FIRE || key == 4) {
			// Items 3, 7 and 34 run their own logic; any other item value is used directly as a
			// state id.
			switch(this.pauseMenuStates[this.pauseMenuIndex]) {
				case 3:
					this.prepareStage();
					this.hasSaveGame = true;
					this.startLoadScript(2);
					this.rageRefillBought = 0;
				break;

				case 7:
					this.loadHelp();
				break;

				case 34:
					this.checkBonus();
				break;

				default:
					this.setState(this.pauseMenuStates[this.pauseMenuIndex], 2);
				break;
			}
		}
		else if(key == KEY_CANCEL) {
			this.setState(this.pauseMenuStates[0], 2);
		}
	}

	/**
	 * Offers option 4 only when saveValues[0] and saveValues[2] are both non-zero,
	 * saveValues[4] is 0 and currentStage is above 2.
	 */
	private void checkBonus()
	{
		if(this.saveValues[0] * this.saveValues[2] == 0 || this.saveValues[4] > 0 || this.currentStage <= 2) {
			return;
		}

		this.selectOption(4);
	}

	/**
	 * Command 12 switches the player's form. It is refused in mode 1 and while moveState is above
	 * 1. With no equipped category 2 slot, or a locked one, it queues key 24. After the form
	 * changes, the stats are recomputed.
	 */
	private void handleCommand(final int cmd)
	{
		switch(cmd) {
			case KEY_FIRE:
				this.openPauseMenu();
			break;

			case KEY_CANCEL:
				this.openSelectBar();
			break;

			case 12:
				if(this.gameMode == 1) {
					return;
				}
				else if(this.player.moveState > 1) {
					return;
				}

				if(this.steedSlot < 0) {
					this.queueHint(24);
					return;
				}

				if(this.steedSlot >= 0 && this.steedLost[this.steedSlot] != 0) {
					this.queueHint(24);
					return;
				}

				if(this.player.horse == 0) {
					this.reinitPlayer((this.savedPlayerKind - 3), this.player.x, this.player.y, 1);
				}
				else {
					this.reinitPlayer(this.player.kind + 3, this.player.x, this.player.y, 1);
				}
				this.computeStats();
			break;

			case 14:
				if(this.saveValues[4] == 0) {
					this.checkBonus();
				}
			break;
		}
	}

	private void openTaskResult()
	{
		this.setState(31, 2);
		this.rewardStep = 4;
	}

	/**
	 * Only confirm keys act; the route, conditions and bonus of the finished step are cleared
	 * before the next step.
	 */
	private void handleResult(final int key)
	{
		if(key != KEY_FIRE && key != 4) {
			return;
		}

		this.taskStatus = 0;
		this.taskCounters = null;
		this.taskMatchValues = null;
		this.conditions = null;
		this.newItemSkill = 0;

		if(this.taskReward >= 0) {
			this.prepareItem(this.taskReward);
			this.taskRewardShown = 2;
			this.openGainItems();
			this.rewardStep = 2;
		}
		else {
			this.addExperience(-this.taskReward);

			if(this.chestCount > 0) {
				this.rewardStep = 3;
				this.taskRewardShown = 0;
				this.openGainItems();
			}
			else {
				this.rewardStep = 0;
				this.endTurn();
			}
		}
	}

	/**
	 * Values 0-8 pick weapons, 9-17 armor and 18-26 items, and index is rebased into its own
	 * table. For example, 11 reads armor row 2 at offset 2 * armorStride. Columns 1-2 (and 3-4)
	 * are the min and max given to lerp. Values above 26 set only newItemId.
	 */
	private void prepareItem(int itemId)
	{
		int index;
		this.newItemId = (byte)itemId;
		index = this.newItemId;

		if(itemId < 9) {
			this.newItemKind = 0;
			this.newItemMainStat = this.lerp(GameData.weaponStats[(index * GameData.weaponStride) + 1], GameData.weaponStats[(index * GameData.weaponStride) + 2]);
			this.announceFirstWeapon();
		}
		else if(itemId >= 9 && itemId < 18) {
			index -= 9;
			this.newItemMainStat = this.lerp(GameData.armorStats[(index * GameData.armorStride) + 1], GameData.armorStats[(index * GameData.armorStride) + 2]);
			this.newItemSubStat = this.lerp(GameData.armorStats[(index * GameData.armorStride) + 3], GameData.armorStats[(index * GameData.armorStride) + 4]);
			this.newItemKind = 1;
			this.announceFirstArmor();
		}
		else if(itemId >= 18 && itemId < 27) {
			index -= 18;
			this.newItemKind = 2;
			this.newItemMainStat = this.lerp(GameData.horseStats[(index * GameData.horseStride) + 1], GameData.horseStats[(index * GameData.horseStride) + 2]);
			this.newItemSubStat = this.lerp(GameData.horseStats[(index * GameData.horseStride) + 3], GameData.horseStats[(index * GameData.horseStride) + 4]);
			this.announceFirstHorse();
		}
	}

	/**
	 * Stores the rolled item in the first empty slot of its category. It points equipCursor at that
	 * slot for storeSlot and then restores the player's selection. When the category is full, menu
	 * item newItemKind + 3 is set instead.
	 */
	private void storeNewItem()
	{
		final byte emptyIndex = (byte)this.findEmptySlot(this.newItemKind);

		if(emptyIndex == -1) {
			this.selectSlot(this.newItemKind + 3);
		}
		else {
			final byte prevSelection = this.equipCursor[this.newItemKind];
			this.equipCursor[this.newItemKind] = emptyIndex;
			this.storeSlot(this.newItemKind);
			this.equipCursor[this.newItemKind] = prevSelection;
		}
	}

	// 40% of the way from a to b
	private int lerp(int a, int b)
	{
		// Integer division truncates toward zero: lerp(10, 60) is 30 and lerp(60, 10) is 40.
		return a + (((b  - a) * 40) / 100);
	}

	private int findEmptySlot(final int slotCategory)
	{
		switch(slotCategory) {
			case 0:
				return this.indexOfByte(this.weaponIds, -1);

			case 1:
				return this.indexOfByte(this.armorIds, -1);

			case 2:
				return this.indexOfByte(this.steedIds, -1);
		}

		return -1;
	}

	/**
	 * Returns the first matching index, or -1. A byte -1 equals the int -1 after widening, so
	 * empty slots are found.
	 */
	private int indexOfByte(final byte[] data, final int test)
	{
		for(int i = 0; i < data.length; i++) {
			if(data[i] == test) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Starts from mainTaskId and saves before advancing. A pending skip wins and returns at
	 * once to state 22, bypassing the end check. Otherwise the index moves by lastStep or by 1;
	 * for example, start 4 with lastStep 3 gives 7.
	 */
	private void endTurn()
	{
		this.taskId = this.mainTaskId;
		this.writeSaveRecord();

		if(this.hasSkip > 0) {
			this.taskId += this.hasSkip;
			this.hasSkip = -1;
			this.setState(22, 2);
			return;
		}

		if(this.lastStep > 0) {
			this.taskId += this.lastStep;
			this.lastStep = -1;
		}
		else {
			this.taskId++;
		}

		// On reaching taskEnd the index steps back to the last entry and damageRatio becomes lives *
		// 100 / hp; for example, 3 lives and hp 150 give 2.
		if(this.taskId == this.taskEnd) {
			this.damageRatio = (this.damageTaken * 100) / this.player.hp;
			this.stageCleared = 1;
			this.taskId--;
			this.targetRow = 0;
		}

		// A pending cast reloads the level. frame is read before player.kind is replaced in mode
		// 1.
		if(this.taskState > 0) {
			this.taskState = -1;
			this.stageCleared = 0; // a side task ends no stage
			byte playerKind = this.player.kind;
			int stageToLoad = this.currentStage;
			final byte entryArea = this.returnArea;

			if(this.gameMode == 1) {
				this.player.kind = this.kindBeforePursuit;

				if(this.returnStage >= 0) {
					stageToLoad = this.returnStage;
					this.returnStage = -1;
				}
			}

			if(this.taskStatus == 3) {
				this.taskStatus = 0;
			}

			this.loadStage(stageToLoad);
			this.reinitPlayer(playerKind, this.returnX, this.returnY, 0);
			this.enterLevel(entryArea);

			// With no pending load, control goes to startLoadScript(1) and taskId returns to
			// mainTaskId without entering state 22.
			if(this.frameStep == 0) {
				this.startLoadScript(1);
				this.taskId = this.mainTaskId;
				return;
			}
			this.taskReward = -1;
		}
		else {
			this.enterLevel(this.returnArea);
			this.player.x = this.returnX;
			this.player.y = this.returnY;
		}

		this.setState(22, 2);
	}

	/**
	 * The scroll changes only when the row clamps at 0 or 3, and that triggers a menu slide of -5 or 5.
	 * Example with 6 items, mainMenuIndex 3 and row 3: pressing down gives mainMenuIndex 4, row 3 and scroll 1, and
	 * starts the slide.
	 */
	private void handleMenuKey(final int pressedKey)
	{
		if(this.menuSlideActive) {
			return;
		}

		switch(pressedKey) {
			case 0:
				if(--this.mainMenuIndex < 0) {
					this.mainMenuIndex = 0;
				}

				if(--this.mainMenuRow < 0) {
					this.mainMenuRow = 0;

					if(this.menuScroll != this.mainMenuIndex - this.mainMenuRow) {
						this.menuScroll = (byte)(this.mainMenuIndex - this.mainMenuRow);
						this.startMenuSlide(0, -5);
					}
				}

				this.buttons[0].setup(27, 0, this.viewCenterX, 90 + (this.mainMenuRow * 50), -1, 0, 1);
			break;

			case 1:
				if(++this.mainMenuIndex >= this.mainMenuStates.length) {
					this.mainMenuIndex = (byte)(this.mainMenuStates.length - 1);
				}

				if(++this.mainMenuRow > 3) {
					this.mainMenuRow = 3;

					if(this.menuScroll != this.mainMenuIndex - this.mainMenuRow) {
						this.menuScroll = (byte)(this.mainMenuIndex - this.mainMenuRow);
						this.startMenuSlide(0, 5);
					}
				}

				this.buttons[0].setup(27, 0, this.viewCenterX, 90 + (this.mainMenuRow * 50), -1, 0, 1);
			break;

			case 4:
			case KEY_FIRE:
				// Items 5 and 22 behave differently depending on hasSaveGame; item 22 is refused
				// with queueHint(0) until it is set.
				switch(this.mainMenuStates[this.mainMenuIndex]) {
					case -1:
						this.renderer.stop();
					break;

					case 5:
						if(!this.hasSaveGame) {
							this.phase = 1;
							this.openCampaignList();
						}
						else {
							this.hasSaveGame = true;
							this.setState(this.mainMenuStates[this.mainMenuIndex], 2);
						}
					break;

					case 7:
						this.loadHelp();
					break;

					case 22:
						if(!this.hasSaveGame) {
							this.queueHint(0);
							return;
						}
						else {
							this.phase = 0;
							this.openCampaignList();
						}
					break;

					default:
						this.setState(this.mainMenuStates[this.mainMenuIndex], 2);
					break;
				}
			break;

			case KEY_CANCEL:
				// Uses mask 0, so state 3 arrives after a fade.
				this.setState(3, 0);
			break;
		}
	}

	private void handleSetup(final int key)
	{
		if(key == 4) {
			this.resetMenuCursor();
			this.openMainMenu();
		}
	}

	private void openMainMenu()
	{
		this.setState(4, 2);
		this.buttons = new Enemy[3];

		for(int i = 0; i < this.buttons.length; i++) {
			this.buttons[i] = new Enemy();
		}

		// Row y matches handleMenuKey's 90 + 50 * row; the other two buttons stay at fixed
		// heights.
		this.buttons[0].setup(27, 0, this.viewCenterX, 90 + (this.mainMenuRow * 50), -1, 0, 1);
		this.buttons[1].setup(27, 2, this.viewCenterX, 50, -1, 0, 1);
		this.buttons[2].setup(27, 4, this.viewCenterX, 270, -1, 0, 1);
	}

	private void resetMenuCursor()
	{
		this.mainMenuIndex = 0;
		this.mainMenuRow = 0;

		// After the boss is defeated, the cursor starts on item 1.
		if(this.hasSaveGame) {
			this.mainMenuIndex = 1;
			this.mainMenuRow = 1;
		}

		this.menuScroll = 0;
		this.menuDepth = 0;
	}

	/**
	 * Cancel starts with music off at volume 0; a confirm key starts with music on at volume 4.
	 * Other keys do nothing.
	 */
	private void startGame(final int key)
	{
		if(key != KEY_FIRE && key != 4) {
			if(key == KEY_CANCEL) {
				this.currentState = 1;
				this.tickCount = 0;
				this.volume = 0;
				this.musicPlaying = false;
				this.volume = 0;
				this.initRecordStore();
				this.initRecordStore2();
				this.renderer.collectGarbage();
			}
			return;
		}

		this.currentState = 1;
		this.tickCount = 0;
		this.musicPlaying = true;
		this.volume = 4;
		this.initRecordStore();
		this.initRecordStore2();
		this.renderer.collectGarbage();
	}

	/**
	 * mask 0 stores the target and starts a fade instead of switching. Any other mask switches at
	 * once. Requests made while a fade is active are dropped, not queued.
	 */
	private void setState(final int targetState, final int transitionMode)
	{
		if(this.transitionStage > 0) {
			return;
		}

		this.heldKey = -1;

		if(transitionMode == 0) {
			this.pendingState = (byte)targetState;
			this.transitionTimer = 0;
			this.transitionStage = 1;
			return;
		}

		if(this.currentState != 9) {
			this.returnState = this.currentState;
		}

		this.currentState = (byte)targetState;
		this.tickCount = 0;

		if(containsByte(this.currentState, this.musicStates)) {
			this.musicUpdatePending = true;
		}
	}

	/**
	 * Runs once transitionStage has reached 2 and advances it to 3, so the target is applied only once
	 * per fade.
	 */
	private void commitPendingState()
	{
		if(this.transitionStage == 2) {
			if(this.pendingState != this.currentState) {
				if(this.currentState != this.resumeState) {
					this.returnState = this.currentState;
				}
				this.currentState = this.pendingState;
			}
			this.transitionStage = 3;
			this.tickCount = 0;

			if(containsByte(this.currentState, this.musicStates)) {
				this.musicUpdatePending = true;
			}
		}
	}

	/**
	 * id -1 stops playback even when music is disabled. Otherwise, the old player is closed before
	 * a new one is built from /data/mid/<id>.mid, and the new one is realized and given the volume
	 * but not started; startMusic plays it. Exceptions are printed and leave the previous player
	 * closed.
	 */
	void playMusic(int id)
	{
		if(id == -1) {
			this.stopPlayer();
			return;
		}
		else if(!this.musicPlaying) {
			return;
		}

		try {
			InputStream is = this.getClass().getResourceAsStream(new StringBuffer().append("/data/mid/").append(id).append(".mid").toString());

			if(this.musicPlayer != null) {
				this.musicPlayer.close();
				this.musicPlayer = null;
				this.renderer.collectGarbage();
			}

			this.musicPlayer = Manager.createPlayer(is, "audio/midi");
			this.musicPlayer.realize();
			this.volumeControl = (VolumeControl)this.musicPlayer.getControl("VolumeControl");
			this.volumeControl.setLevel(this.volume * 10);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Must follow playMusic; a loop count of -1 repeats indefinitely, and failures are ignored.
	 */
	public void startMusic()
	{
		try {
			if(this.musicPlaying) {
				this.musicPlayer.setLoopCount(-1);
				this.musicPlayer.start();
			}
		}
		catch(Exception e) {
		}
	}

	/**
	 * No input is processed while the player is dead or no battle is running.
	 */
	private void applyHeldKey()
	{
		if(this.player.hp <= 0 || !this.battleActive) {
			 return;
		}

		if(this.gameMode != 1) {
			this.applyInputKey(this.heldKey);
		}
		else {
			this.applyMove(this.heldKey);
		}
	}

	private void applyInputKey(final int inputKey)
	{
		switch(inputKey) {
			// With no input, the idle action follows moveState: 2, 3 and 4 give 15, 16 and 17, and
			// any other value gives 0.
			case 0xFFFFFFFF:
				if(this.player.moveState == 2) {
					this.player.action = 15;
				}
				else if(this.player.moveState == 3) {
					this.player.action = 16;
				}
				else if(this.player.moveState == 4) {
					this.player.action = 17;
				}
				else {
					this.player.action = 0;
				}
			break;

			case 0:
				this.player.action = 1;
				this.player.moveDir = 1;
			break;

			case 1:
				this.player.action = 1;
				this.player.moveDir = 3;
			break;

			case 2:
				// Pressing toward the current facing while standing at moveState 1 with energy
				// saves the kind and switches to kind 6. Turning around while in kind 6 restores
				// the saved kind, plays action 21 and leaves moveDir unchanged.
				this.prevFacing = this.player.facing;

				if(this.player.moveState <= 1) {
					 this.player.facing = 1;
				}

				this.player.action = 1;

				if(this.player.horse == 0 && !this.inCamp) {
					if(this.prevFacing == 1) {
						if(this.player.kind != 6 && this.player.moveState == 1 && this.player.energy > 0) {
							this.savedPlayerKind = this.player.kind;
							this.reinitPlayer(6, this.player.x, this.player.y, 1);
						}
					}
					else if(this.player.kind == 6) {
						this.reinitPlayer(this.savedPlayerKind, this.player.x, this.player.y, 1);
						this.player.facing = 0;
						this.player.action = 21;
						break;
					}
				}
				 this.player.moveDir = 0;
			break;

			case 3:
				this.prevFacing = this.player.facing;

				if(this.player.moveState <= 1) {
					 this.player.facing = 0;
				}

				this.player.action = 1;

				if(this.player.horse == 0 && !this.inCamp) {
					if(this.prevFacing == 0) {
						if(this.player.kind != 6 && this.player.moveState == 1 && this.player.energy > 0) {
							this.savedPlayerKind = this.player.kind;
							this.reinitPlayer(6, this.player.x, this.player.y, 1);
						}
					}
					else if(this.player.kind == 6) {
						this.reinitPlayer(this.savedPlayerKind, this.player.x, this.player.y, 1);
						this.player.facing = 1;
						this.player.action = 21;
						break;
					}
				}
				 this.player.moveDir = 2;
			break;

			case 4:
				// inCamp handles key 4 through the current event only when one is set and no
				// debounce is pending.
				if(this.inCamp && this.campSpotIndex >= 0 && this.stageCleared == 0) {
					this.handleBuildingAction(this.campSpots[this.campSpotIndex][0]);
				}
				else {
					this.player.action = this.attackActions[this.player.grade];
				}
			break;

			case 10:
				// In mode 7 this returns before the clearing step at the end, so miniMapShown keeps
				// its value.
				if(this.gameMode == 7) {
					return;
				}
				this.miniMapShown = 1;
			break;

			case 11:
				if(this.player.moveState == 6) {
					 this.player.action = 0;
					 return;
				}

				if(this.player.kind <= 9) {
					this.player.action = this.skillActions[this.player.grade];
				}
				else {
					this.player.action = this.highKindSkillActions[this.player.grade];
				}

				// Action 6 requires spending energy; when trySpendEnergy fails, the player stays
				// idle.
				if(this.player.action == 6 && !this.trySpendEnergy()) {
					this.player.action = 0;
				}
			break;

			case 12:
			case 14:
			break;

			case 13:
				// Only acts while soloMoveTimer is negative. A full energyHigh takes precedence and
				// empties both counters. A full energyLow takes energyHigh's value, and energyHigh
				// resets to 0.
				if(this.soloMoveTimer >= 0) {
					return;
				}

				if(this.player.horse == 0 && this.player.kind == 6) {
					this.reinitPlayer(this.savedPlayerKind, this.player.x, this.player.y, 1);
				}

				if(this.energyHigh == 1000) {
					this.player.action = 11;
					this.energyHigh = 0;
					this.energyLow = 0;
					this.ultimateAttack = 2;
					this.player.moveState = 1;
					this.moveUnit(this.player, -1);
				}
				else if(this.energyLow == 1000) {
					this.player.action = 10;
					this.energyLow = this.energyHigh;
					this.energyHigh = 0;
					this.ultimateAttack = 1;
					this.player.moveState = 1;
					this.moveUnit(this.player, -1);
				}
				else {
					this.player.action = 0;
				}
			break;

			default:
				this.player.action = 0;
			break;
		}

		// Any other action clears miniMapShown, so it lasts only while key 10 is the current input.
		if(inputKey != 10) {
			this.miniMapShown = 0;
		}
	}

	public void updateCost(int levelGain)
	{
		// Row index playerLevel + a - 1, capped at 99; for example, playerLevel 98 with a = 5 gives
		// 102, capped to 99. The cost is column 3 of that row.
		levelGain = (this.playerLevel + levelGain) - 1;

		if(levelGain > 99) {
			 levelGain = 99;
		}

		this.expPoints = GameData.levelStats[(levelGain * GameData.levelStride) + 3];
	}

	public void applyMove(final int inputKey)
	{
		switch(inputKey) {
			case 0:
				// Keys 0 and 1 move at full speed only while moveState is at most 1; keys 2 and 3
				// always move at half speed, so speed 7 gives 3.
				if(this.player.moveState <= 1) {
					this.player.x += this.player.speed;
				}
				this.player.action = 1;
				this.player.moveDir = 1;
			break;

			case 1:
				if(this.player.moveState <= 1) {
					this.player.x += this.player.speed;
				}
				this.player.action = 1;
				this.player.moveDir = 3;
			break;

			case 2:
				this.player.x += this.player.speed >> 1;
				this.player.action = 1;
				this.player.moveDir = 0;
			break;

			case 3:
				this.player.action = 1;
				this.player.x += this.player.speed >> 1;
				this.player.moveDir = 2;
			break;


			case 4:
				this.player.action = this.attackActions[this.player.grade];
			break;

			default:
				this.player.action = 0;
			break;
		}
	}

	public static byte indexOfKey(final int key, final byte[] candidates)
	{
		for(int i = 0; i < candidates.length; i++) {
			if(key == candidates[i]) {
				return (byte)i;
			}
		}

		return -1;
	}

	/**
	 * Integer.MIN_VALUE stays negative, because negating it overflows back to itself.
	 */
	public static int absInt(int a)
	{
		if(a < 0) {
			a *= -1;
		}

		return a;
	}

	public int minInt(final int a, final int b)
	{
		return a > b ? b : a;
	}

	/**
	 * Player hitboxes are computed every tick. Sprite logic waits until a battle is active and
	 * levelTicks reaches 20, and it skips inactive sprites and those in action 14. r is compared
	 * against percent thresholds in the AI.
	 */
	private void updateActors()
	{
		if(!this.player.active) {
			return;
		}

		this.computeHitboxes(this.player, -1);

		if(!this.battleActive || this.levelTicks < 20) {
			return;
		}

		int percentRoll = 0;
		int dx = 0;
		int dy = 0;

		for(int i = 0; i < this.enemyUnits.length; i++) {
			if(this.enemyUnits[i].action == 14 || !this.enemyUnits[i].active) {
				continue;
			}

			this.computeHitboxes(this.enemyUnits[i], i);

			if(i == 0) {
				this.checkTriggerFor(this.enemyUnits[i]);
			}

			dx = absInt(this.enemyUnits[i].x - this.player.x);
			dy = absInt(this.enemyUnits[i].y - this.player.y);
			percentRoll = randomOffset(0, 100);

			// In mode 1 decideAction makes the whole choice, and the facing, cooldown and hit
			// rules below are skipped.
			if(this.gameMode == 1) {
				this.decideAction(this.enemyUnits[i], i, dx, dy, percentRoll);
				continue;
			}

			// A sprite turns only while it is not moving, and only when the player is outside its
			// left-right span.
			if(this.enemyUnits[i].moveState <= 1) {
				if(this.enemyUnits[i].bodyLeft > this.player.x) {
					this.enemyUnits[i].facing = 1;
				}
				else if(this.enemyUnits[i].bodyRight < this.player.x) {
					this.enemyUnits[i].facing = 0;
				}
			}

			if(this.enemyUnits[i].status == 4) {
				this.enemyUnits[i].action = 0;
				continue;
			}

			if(this.enemyUnits[i].timer < 0) {
				this.enemyUnits[i].state = 0;
			}

			if(this.tickCount < 10 && this.enemyUnits[i].state != 11) {
				this.enemyUnits[i].state = 0;
			}

			// A pending hit forces state 1 every tick, and the flag clears once the body box
			// overlaps the limit box.
			if(this.enemyUnits[i].entering) {
				if(boxesOverlap(new int[]{this.minX, this.minY, this.maxX, this.maxY}, this.enemyUnits[i].getBodyBox())) {
					this.enemyUnits[i].entering = false;
				}
				this.enemyUnits[i].state = 1;
			}

			// While ultimateAttack is set the animation choice is skipped, but updateAi still runs.
			if(this.ultimateAttack == 0) {
				this.chooseAttackState(this.enemyUnits[i], i, dx, dy, percentRoll);
			}
			this.updateAi(this.enemyUnits[i], i, dx, dy, percentRoll);
		}
	}

	/**
	 * Applies only to rank 3. In phase 0, a last action of 12 or 20 gives action 19. Otherwise,
	 * once the cooldown is negative, the action resets to 0 and the class decides. Example: class
	 * 6 with r 30, dy 3 and dx 70 gives 18. Classes 7 and 8 first give 21 when r is below 20 or
	 * 40. Other classes stay at 0.
	 */
	public void chooseAttackState(Hero hero, final int index, final int dx, final int dy, final int percentRoll)
	{
		if(hero.rank != 3) {
			return;
		}

		if(hero.phaseTicks == 0 && (hero.lastAction == 12 || hero.lastAction == 20)) {
			hero.state = 19;
		}
		else if(hero.timer < 0) {
			hero.state = 0;

			switch(hero.variant) {
				case 6:
					if(percentRoll < 60) {
						if(dy < 6 && dx < 60) {
							hero.state = 17;
						}
						else if(dy < 4 && dx >= 60) {
							hero.state = 18;
						}
					}
				break;

				case 7:
					if(percentRoll < 60) {
						if(percentRoll < 20) {
							hero.state = 21;
						}
						else if(dy < 6 && dx < 80) {
							hero.state = 17;
						}
						else if(dy < 4 && dx >= 80) {
							hero.state = 18;
						}
					}
				break;

				case 8:
					if(percentRoll < 70) {
						if(percentRoll < 40) {
							hero.state = 21;
						}
						else if(dy < 6 && dx < 80) {
							hero.state = 17;
						}
						else if(dy < 4 && dx >= 80) {
							hero.state = 18;
						}
					}
				break;
			}
		}
	}

	/*
	 * Runs the per-tick combat loop for a side-scrolling fight: updateCamera places and clamps the
	 * view, then updatePlayer moves the player and checks trigger zones, and updateUnits advances,
	 * moves and respawns each sprite. decideAction and updateAi are state machines that write each
	 * unit's state, animId and timer, and both share checkAttackRange and chooseAttackAction. computeHitboxes
	 * turns per-type offset tables into world boxes, which resolveScrollHits and resolveHits use to settle
	 * hits both ways. pickDamage and hitWeight look up damage and reaction states in tables indexed by the
	 * target's typeIndex. Camera fields, player, sprites and the frames cell grid are shared state
	 * that all these methods read and write within one tick.
	 */

    /**
     * Rank 2 and higher units either die, react, roam or close in before any boxes are computed;
     * lower ranks just face right (facing 1) and fall through to the shared hitbox, range check
     * and state switch.
     */
    public void decideAction(Hero unit, int index, int dx, int dy, int percentRoll) {
        if (unit.rank >= 2) {
            // A dead unit keeps animId 14 and skips all movement and box updates.
            if (unit.hp <= 0) {
                unit.action = 14;
                return;
            }
            unit.facing = 0;
            if (unit.hitCount > 0 && unit.kind != 13) {
                unit.state = 9;
            } else if (unit.timer < 0) {
                unit.state = (byte) randomOffset(13, 4);
                unit.timer = 20;
            } else {
                // Fixed close range here; checkAttackRange below uses the wider per-variant range.
                if (percentRoll < 10 && dx < 30 && dy < 20) {
                    unit.state = 6;
                } else {
                    // unit.x + cameraX is the screen x; viewWidth is also the right edge that
                    // computeHitboxes uses for visibility, so leaving either edge turns the unit
                    // back.
                    if (unit.x + cameraX < 0) {
                        unit.state = 14;
                    }
                    if (unit.x + cameraX > viewWidth) {
                        unit.state = 13;
                    }
                    // States other than 14 and 16 drift left 5 px per call; those two move right
                    // 10 px. For example, a unit at x=100 in state 13 ends at x=95 with y raised
                    // by 5.
                    if (unit.state != 14 && unit.state != 16) {
                        unit.x -= 5;
                    } else {
                        unit.x += 10;
                    }
                    if (unit.state == 15) {
                        unit.y -= 5;
                    } else if (unit.state == 13) {
                        unit.y += 5;
                    }
                    // Roaming returns early, so its boxes are not refreshed on this call.
                    return;
                }
            }
        } else {
            unit.facing = 1;
        }
        computeHitboxes(unit, index);
        checkAttackRange(unit, index, dx, dy, percentRoll);
        // States 0 to 4 collapse into 5; reaction states below park units in state 2, so on the
        // next call they fall back to the idle state 5.
        if (unit.state <= 5) {
            unit.state = 5;
        }
        switch (unit.state) {
            case 5:
                if (unit.rank < 2) {
                    unit.action = 0;
                    break;
                } else if (unit.rank == 2) {
                    unit.action = 21;
                    break;
                } else if (unit.rank == 3) {
                    unit.action = 21;
                    break;
                } else {
                    break;
                }
            case 6:
                chooseAttackAction(unit, index, percentRoll);
                break;
            // States 7 to 10 each start one reaction animation and park the unit in state 2 for 10
            // ticks.
            case 7:
                unit.action = 20;
                unit.state = 2;
                unit.timer = 10;
                break;
            case 8:
                unit.action = 18;
                unit.state = 2;
                unit.timer = 10;
                break;
            case 9:
                unit.action = 13;
                unit.state = 2;
                unit.timer = 10;
                break;
            case 10:
                unit.action = 22;
                unit.state = 2;
                unit.timer = 10;
                break;
            case 11:
                // Knockback: speedX is one of the four offsets, and speedY takes the sign that pushes
                // away from the player (negative when the player is lower on screen).
                byte[] offsets = {0, 3, 5, 7};
                unit.speedX = offsets[randomOffset(0, 4)];
                unit.speedY = (byte) ((player.y > unit.y ? -1 : 1) * offsets[randomOffset(0, 4)]);
                unit.action = 12;
                unit.state = 2;
                unit.timer = 10;
                break;
            case 12:
                unit.action = 21;
                break;
            case 13:
                unit.action = 21;
                break;
            case 14:
                unit.action = 21;
                break;
            case 15:
                unit.action = 21;
                break;
            case 16:
                unit.action = 21;
                break;
        }
    }

    /**
     * Unlike decideAction, this machine does not compute boxes itself; it relies on bodyLeft and
     * bodyRight already holding current values.
     */
    public void updateAi(Hero unit, int index, int dx, int dy, int percentRoll) {
        // An entering unit is forced to chase every tick and is released once its body box meets the
        // play rectangle; clampToBounds ignores entering units, so they can enter from outside.
        if (unit.entering) {
            if (boxesOverlap(new int[]{minX, minY, maxX, maxY}, unit.getBodyBox())) {
                unit.entering = false;
            }
            unit.state = 1;
        }
        switch (unit.state) {
            case 0:
                // randomNonNegative() % length keeps the index inside this type's row.
                unit.state = aiStateChoices[unit.typeIndex][randomNonNegative() % aiStateChoices[unit.typeIndex].length];
                unit.timer = 20;
                break;
            case 1:
                unit.action = 1;
                // Horizontal chase: moveDir 0 when the unit is right of the player's body, 2 when
                // left; overlapping bodies keep the previous direction.
                if (unit.bodyLeft > player.bodyRight) {
                    unit.moveDir = 0;
                } else if (unit.bodyRight < player.bodyLeft) {
                    unit.moveDir = 2;
                }
                checkAttackRange(unit, index, dx, dy, percentRoll);
                if (unit.action != 1) {
                    unit.state = 5;
                    unit.timer = 30;
                }
                // When the timer runs out, the unit returns to state 0 to draw a new state.
                if (unit.timer <= 0) {
                    unit.state = 0;
                }
                break;
            case 2:
                unit.action = 1;
                // Vertical alignment with a 6 px dead zone: unit.y=50 and player.y=40 give moveDir
                // 1; a gap of exactly 6 matches no branch, so both moveDir and state stay as they
                // are.
                if (unit.y - player.y > 6) {
                    unit.moveDir = 1;
                } else if (player.y - unit.y > 6) {
                    unit.moveDir = 3;
                } else if (absInt(unit.y - player.y) < 6) {
                    unit.state = 1;
                }
                checkAttackRange(unit, index, dx, dy, percentRoll);
                if (unit.action != 1) {
                    unit.state = 5;
                    unit.timer = 30;
                }
                if (unit.timer <= 0) {
                    unit.state = 0;
                }
                break;
            case 5:
                unit.action = 0;
                if (unit.state == 5 && unit.timer <= 0) {
                    unit.state = 0;
                    break;
                }
                break;
            case 6:
                chooseAttackAction(unit, index, percentRoll);
                // chooseAttackAction always leaves the timer at 0, so this branch runs on the same
                // call and the unit rests in state 5 for 30 ticks.
                if (unit.timer <= 0) {
                    unit.state = 5;
                    unit.timer = 30;
                    break;
                }
                break;
            case 7:
                unit.action = 20;
                unit.state = 2;
                unit.timer = 10;
                break;
            case 8:
                unit.action = 18;
                unit.state = 2;
                unit.timer = 10;
                break;
            case 9:
                unit.action = 13;
                unit.state = 2;
                unit.timer = 10;
                break;
            case 10:
                unit.action = 22;
                unit.state = 2;
                unit.timer = 10;
                break;
            case 11:
                byte[] offsets = {0, 3, 5, 7};
                unit.speedX = offsets[randomOffset(0, 4)];
                unit.speedY = (byte) ((player.y > unit.y ? -1 : 1) * offsets[randomOffset(0, 4)]);
                unit.action = 12;
                unit.state = 2;
                unit.timer = 10;
                break;
            case 17:
                if (unit.variant == 6) {
                    unit.action = randomOffset(2, 2);
                } else {
                    unit.action = 2;
                }
                unit.state = 2;
                unit.timer = 10;
                break;
            // A variant other than 6, 7 or 8 keeps its previous animId here.
            case 18:
                if (unit.variant == 6) {
                    unit.action = 4;
                } else if (unit.variant == 7) {
                    unit.action = 3;
                } else if (unit.variant == 8) {
                    unit.action = randomOffset(3, 2);
                }
                unit.state = 2;
                unit.timer = 10;
                break;
            case 19:
                unit.action = 7;
                unit.state = 2;
                unit.timer = 10;
                break;
            case 20:
                unit.action = 6;
                unit.state = 2;
                unit.timer = 10;
                break;
            case 21:
                if (unit.variant == 7) {
                    unit.action = 3;
                } else if (unit.variant == 8) {
                    unit.action = randomOffset(3, 2);
                }
                unit.state = 2;
                unit.timer = 10;
                break;
        }
    }

    /**
     * Chooses the attack animation by rank; ranks outside 0 to 3 keep their animId. Every caller
     * gets the timer reset to 0.
     */
    public void chooseAttackAction(Hero unit, int index, int percentRoll) {
        switch (unit.rank) {
            case 0:
            case 1:
                // Rank 0 and 1 units get animId 2 only when their power beats the current level's
                // threshold; variant 4 then overrides this with a random pick.
                if (unit.power > powerThresholds[currentStage]) {
                    unit.action = 2;
                }
                if (unit.variant == 4) {
                    unit.action = randomOffset(2, 2);
                }
                break;
            case 2:
                unit.action = 2;
                if (unit.variant == 4) {
                    unit.action = randomOffset(2, 2);
                }
                break;
            case 3:
                unit.action = randomOffset(2, 3);
                break;
        }
        unit.timer = 0;
    }

    /**
     * Only ever sets state 6, which is the attack state in both machines; it never clears it.
     */
    public void checkAttackRange(Hero unit, int index, int dx, int dy, int percentRoll) {
        if (percentRoll < 40 && dx < attackRanges[unit.variant][0] && dy < attackRanges[unit.variant][1]) {
            unit.state = 6;
        }
    }

    /**
     * Must run after the unit's position and rowIndex change, since both machines and the hit
     * checks read the boxes it writes.
     */
    private void computeHitboxes(Hero unit, int index) {
        if (!unit.active) {
            return;
        }
        // each animation row holds four offsets: left, top, right, bottom
        int row = unit.rowIndex * 4;
        // Facing 1 mirrors the box around x: body offsets left -10 and right 20 at x=100 give
        // bodyLeft 80 and bodyRight 110.
        if (unit.facing == 0) {
            unit.hitLeft = unit.x + GameData.attackBoxes[unit.typeIndex][row];
            unit.hitRight = unit.x + GameData.attackBoxes[unit.typeIndex][row + 2];
            unit.bodyLeft = unit.x + GameData.bodyBoxes[unit.typeIndex][row];
            unit.bodyRight = unit.x + GameData.bodyBoxes[unit.typeIndex][row + 2];
        } else {
            unit.bodyLeft = unit.x - GameData.bodyBoxes[unit.typeIndex][row + 2];
            unit.bodyRight = unit.x - GameData.bodyBoxes[unit.typeIndex][row];
            unit.hitLeft = unit.x - GameData.attackBoxes[unit.typeIndex][row + 2];
            unit.hitRight = unit.x - GameData.attackBoxes[unit.typeIndex][row];
        }
        unit.bodyTop = unit.y + GameData.bodyBoxes[unit.typeIndex][row + 1];
        unit.bodyBottom = unit.y + GameData.bodyBoxes[unit.typeIndex][row + 3];
        unit.hitTop = unit.y + GameData.attackBoxes[unit.typeIndex][row + 1];
        unit.hitBottom = unit.y + GameData.attackBoxes[unit.typeIndex][row + 3];
        // Mode 4 collapses the vertical extents, so attackFront and overlapping come out false and
        // the unit cannot hit or be hit.
        if (unit.status == 4) {
            unit.bodyBottom = 0;
            unit.bodyTop = 0;
            unit.hitBottom = 0;
            unit.hitTop = 0;
        }
        // Visible means within 32 px outside the view on every side.
        unit.onScreen = pointInRect(unit.x + cameraX, unit.y + cameraY, -32, -32, viewWidth + 32, viewHeight + 32);
        unit.attackFront = unit.hitTop != unit.hitBottom && unit.hitLeft != unit.hitRight;
        unit.overlapping = unit.bodyLeft != unit.bodyRight && unit.bodyTop != unit.bodyBottom;
    }

    /**
     * Order matters: the camera is settled first, so updateUnits computes onScreen against this
     * tick's view.
     */
    private void updateCamera() {
        // gameMode 1 scrolls the camera in moveUnit, so the player does not drive it here.
        if (gameMode != 1) {
            cameraX = viewCenterX - player.x;
        }
        cameraY = cameraFocusY - player.y;
        // cameraX is kept in [cameraMinX, 0]. With viewCenterX 60 and player.x 200 it would be -140; if cameraMinX
        // is -100, it is clamped to -100.
        if (cameraX > 0) {
            cameraX = 0;
        }
        if (cameraY > 0) {
            cameraY = 0;
        }
        if (cameraX < cameraMinX) {
            cameraX = cameraMinX;
        }
        if (cameraY < cameraMinY) {
            cameraY = cameraMinY;
        }
        updatePlayer();
        updateUnits();
    }

    private void updatePlayer() {
        // The player moves before the sprites, so hits planned this tick use the player's new
        // pose.
        moveUnit(player, -1);
        clampToBounds(player);
        updateTriggers();
        // addEnergy(6) is called only while player.idleTicks is 20 or less.
        if (player.idleTicks <= 20) {
            addEnergy(6);
        }
        regenUnit();
        tickCombo();
    }

    private void updateTriggers() {
        // Trigger zones work only in inCamp.
        if (inCamp) {
            // Resetting phase makes event 57 fire once.
            if (phase == 1 && tickCount > 20) {
                phase = 0;
                startEvent(57);
            }
            byte found = -1;
            int i = 0;
            while (i < campSpots.length) {
                if (!rectsOverlap(player.bodyLeft, player.bodyTop, player.bodyRight, player.bodyBottom, campSpots[i][1] - 15, campSpots[i][2] - 10, campSpots[i][1] + 15, campSpots[i][2] + 10)
                        || campSpotOpen[i] <= 0) {
                    i++;
                    continue;
                }
                found = (byte) i;
                // On entering a new trigger, the old marker is retired, a new marker goes 60 px
                // above the point, and the trigger's effect switches to frame 6 + 2i (i=1 gives
                // 8).
                if (i != campSpotIndex) {
                    if (campMarkerSlot >= 0) {
                        cells[2][campMarkerSlot].done = true;
                    }
                    campMarkerSlot = findFreeSlot(2);
                    configureCell(2, campMarkerSlot, 26, 31, campSpots[i][1], campSpots[i][2] - 60, -1, 0);
                    campSpotIndex = found;
                    campSpotSprites[campSpotIndex].setup(27, 6 + campSpotIndex * 2, campSpotSprites[campSpotIndex].x, campSpotSprites[campSpotIndex].y, -1, 0, 2);
                    campSpotSprites[campSpotIndex].power = GameData.playerInit[10 + campSpotIndex * 3];
                }
                break;
            }
            // Leaving all zones removes the marker and resets the effect to frame 5 + 2i, one
            // below its active frame.
            if (found == -1 && campMarkerSlot != -1) {
                cells[2][campMarkerSlot].done = true;
                campSpotSprites[campSpotIndex].setup(27, 5 + campSpotIndex * 2, campSpotSprites[campSpotIndex].x, campSpotSprites[campSpotIndex].y, -1, 0, 2);
                campSpotSprites[campSpotIndex].power = GameData.playerInit[10 + campSpotIndex * 3];
                campMarkerSlot = -1;
                campSpotIndex = -1;
            }
        }
    }

    /**
     * index is -1 for the player and the sprite slot otherwise; effects and dialog values use it
     * to tell the owners apart.
     */
    private void moveUnit(Hero unit, int index) {
        if (!unit.active) {
            return;
        }
        // While an event runs (soloMoveTimer >= 0), only the unit whose index equals soloMoverIndex moves.
        if (soloMoveTimer >= 0 && soloMoverIndex != index) {
            return;
        }
        if (unit.hitCount > 0) {
            unit.forceAction(unit.action);
        } else {
            unit.update(unit.action);
        }
        if (index < 0) {
            // gameMode 1 auto-scrolls: the camera moves 8 px left per tick while the player lives,
            // and on reaching level it wraps to 0, loads the next stage and shifts the player by
            // viewWidth - stageWidth.
            if (gameMode == 1) {
                unit.facing = 0;
                if (cameraX <= cameraMinX) {
                    cameraX = 0;
                    targetIndex = -1;
                    updateStage();
                    unit.x = (unit.x - stageWidth) + viewWidth;
                }
                if (unit.hp > 0) {
                    cameraX -= 8;
                }
                // Keeps the player inside the view: with cameraX -400 and viewWidth 240, x stays
                // within [400, 640].
                if (-unit.x > cameraX) {
                    unit.x = -cameraX;
                }
                if (-unit.x < cameraX - viewWidth) {
                    unit.x = viewWidth - cameraX;
                }
                if (cameraX < cameraMinX) {
                    cameraX = cameraMinX;
                }
            }
        } else if (taskStatus == 1 && unit.rank <= 1 && unit.phaseTicks == 0) {
            matchProgress(10, unit.action);
        }
        // run every script step scheduled for the current tick
        while (unit.scriptTick >= 0 && unit.phaseTicks == unit.scriptTick) {
            byte slot = findFreeSlot(2);
            int[] hitBox = unit.getScriptCell();
            setCellParams(2, slot, hitBox);
            // Unless dataFlags marks this kind, a follow-up cell from an earlier step is not
            // reused.
            if (dataFlags[unit.kind] != 1) {
                unit.targetSlot = -1;
            }
            // spriteId 24 and up are actions applied to the unit; spriteId 0 adds a second cell
            // with a modified box, reusing targetSlot when one is kept.
            if (cells[2][slot].spriteId >= 24) {
                applyScriptAction(unit, index, cells[2][slot].spriteId, hitBox[4]);
            } else if (cells[2][slot].spriteId == 0) {
                int[] extraBox = unit.getScriptCell();
                extraBox[1] = randomOffset(2, 2);
                extraBox[3] -= 25;
                extraBox[6] = 0;
                slot = findFreeSlot(2);
                if (unit.targetSlot >= 0) {
                    slot = unit.targetSlot;
                }
                setCellParams(2, slot, extraBox);
                unit.targetSlot = slot;
            }
            // A cell with a frameKind is turned off and replaced by a layer 1 effect owned by this
            // unit; the player's effect gets power 0, and a sprite's effect gets its
            // enemyDamage entry.
            if (cells[2][slot].frameKind >= 0) {
                cells[2][slot].active = false;
                byte effectSlot = findFreeSlot(1);
                setCellParams(1, effectSlot, unit.getScriptCell());
                if (index < 0) {
                    cells[1][effectSlot].power = 0;
                } else {
                    cells[1][effectSlot].power = pickDamage(index, index, 0);
                }
                cells[1][effectSlot].target = index;
            }
            unit.scriptIndex++;
            if (unit.scriptIndex >= unit.scriptEnd) {
                unit.scriptTick = -1;
            } else {
                // Script rows are five ints wide, and the first holds the tick of the step.
                unit.scriptTick = GameData.scriptData[unit.scriptIndex * 5];
            }
        }
    }

    /**
     * A sprite whose death sequence ends is replaced in the same slot and still moves on this
     * tick.
     */
    private void updateUnits() {
        for (int i = 0; i < enemyUnits.length; i++) {
            if (tickUnitDeath(enemyUnits[i])) {
                if (i == 0) {
                    tryAdvance();
                }
                enemyUnits[i].active = false;
                if (enemyUnits[i].rank == 3) {
                    // fireMode is lowered only when a rank 3 sprite finishes its death sequence.
                    fireMode--;
                }
                respawnAtRandomExit(enemyUnits[i], i);
                if (i == targetIndex) {
                    targetIndex = -1;
                }
                if (gameMode == 7) {
                    duelRound++;
                    startNextDuel();
                }
            }
            moveUnit(enemyUnits[i], i);
            clampToBounds(enemyUnits[i]);
        }
    }

    /**
     * Awake units are exempt so they can walk in from outside the rectangle.
     */
    private void clampToBounds(Hero unit) {
        if (unit.entering) {
            return;
        }
        if (unit.x < minX) {
            unit.x = minX;
        }
        if (unit.y < minY) {
            unit.y = minY;
        }
        if (unit.x > maxX) {
            unit.x = maxX;
        }
        if (unit.y > maxY) {
            unit.y = maxY;
        }
    }

    /**
     * gameMode 1 settles hits without recording them; other modes rebuild the hitboxes snapshot
     * for currentArea.
     */
    private void updateLayers() {
        if (gameMode == 1) {
            resolveScrollHits();
            for (int i = 0; i < layerSizes[0]; i++) {
                if (cellCounts[0][i] > 0) {
                    processAttackCell(i);
                }
            }
            checkAttackHits();
            return;
        }
        resolveHits();
        hitboxes[currentArea] = null;
        // The cell count for layer 0 is stored one past its last slot, at index layerSizes[0].
        hitboxes[currentArea] = new short[cellCounts[0][layerSizes[0]]][4];
        int row = 0;
        for (int i = 0; i < layerSizes[0]; i++) {
            if (cellCounts[0][i] > 0) {
                if (processAttackCell(i) >= 0) {
                    hitboxes[currentArea][row][0] = (short) cells[0][i].spriteId;
                    hitboxes[currentArea][row][1] = (short) cells[0][i].x;
                    hitboxes[currentArea][row][2] = (short) cells[0][i].y;
                    hitboxes[currentArea][row++][3] = cells[0][i].dropCode;
                } else {
                    hitboxes[currentArea][row][0] = -1;
                }
            }
        }
        checkAttackHits();
    }

    /**
     * Each on-screen sprite is tested both ways in turn: the player's attack box against the
     * sprite's body, then the sprite's attack box against the player's body.
     */
    public void resolveScrollHits() {
        int hit = 0;
        int target = -1;
        for (int i = 0; i < enemyUnits.length; i++) {
            if (enemyUnits[i].active && enemyUnits[i].onScreen) {
                if (player.attackFront && enemyUnits[i].overlapping && boxesOverlap(player.getAttackBox(), enemyUnits[i].getBodyBox())) {
                    // The highest-ranked sprite hit becomes the target; on a tie, the later one
                    // wins.
                    if (target == -1 || enemyUnits[i].rank >= enemyUnits[target].rank) {
                        target = i;
                    }
                    hit = 1;
                    enemyUnits[i].lastDamage = pickDamage(-1, i, -1);
                    // Player kinds 0 and 1 deal 1 damage and cannot harm rank 2 or higher sprites
                    // at all.
                    if (player.kind <= 1) {
                        enemyUnits[i].lastDamage = 1;
                    }
                    if (player.kind > 1 || enemyUnits[i].rank < 2) {
                        // A critical hit uses the attacks table and shows its value 40 px above the
                        // sprite.
                        if (randomOffset(0, 100) < critChance) {
                            enemyUnits[i].lastDamage = pickDamage(-1, i, 0);
                            addEffect(enemyUnits[i].lastDamage, enemyUnits[i].x, enemyUnits[i].y - 40);
                        }
                        enemyUnits[i].hp -= enemyUnits[i].lastDamage;
                        enemyUnits[i].state = enemyHitStates[hitWeight(player, enemyUnits[i])];
                        enemyUnits[i].hitCount++;
                        hit = 1;
                        countComboHit();
                    }
                }
                if (enemyUnits[i].attackFront && player.overlapping && boxesOverlap(enemyUnits[i].getAttackBox(), player.getBodyBox()) && invincibleTicks < 0) {
                    player.action = 13;
                    hitCounter++;
                    if (hitCounter > 2) {
                        hitCounter = 0;
                        player.action = playerHitActions[hitWeight(enemyUnits[i], player)];
                    }
                    // Moves the player at once so the hit animation starts on this tick.
                    moveUnit(player, -1);
                    player.hp -= pickDamage(i, i, 0);
                    hit = 1;
                    target = i;
                    addEnergy(100);
                    damageUnit(30);
                }
            }
        }
        // Any hit this tick records the longest comboHits in maxCombo, restarts the combo window
        // (60 ticks, 3 steps) and points cursor at the target.
        if (hit != 0) {
            if (comboHits > maxCombo) {
                maxCombo = comboHits;
            }
            comboTimer = 60;
            comboCount = 3;
            tryStartSlowdown(2);
            targetIndex = target;
            addEnergy(40);
            if (taskStatus == 1 && ultimateAttack == 0) {
                matchProgress(5, player.kind);
            }
        }
    }

    /**
     * Same two-way check as resolveScrollHits, with these differences: weak or already-dead targets
     * still take 1 damage, the player turns toward the attacker, damage taken adds to lives, and
     * tryStartSlowdown runs only for player kinds above 1.
     */
    private void resolveHits() {
        int hit = 0;
        int target = -1;
        for (int i = 0; i < enemyUnits.length; i++) {
            if (enemyUnits[i].active && enemyUnits[i].onScreen) {
                if (player.attackFront && enemyUnits[i].overlapping && boxesOverlap(player.getAttackBox(), enemyUnits[i].getBodyBox())) {
                    if (target < 0 || enemyUnits[i].rank >= enemyUnits[target].rank) {
                        target = i;
                    }
                    hit = 1;
                    enemyUnits[i].lastDamage = pickDamage(-1, i, -1);
                    if (player.kind <= 1 || enemyUnits[i].hp <= 0) {
                        enemyUnits[i].lastDamage = 1;
                    } else if (randomOffset(0, 100) < critChance) {
                        enemyUnits[i].lastDamage = pickDamage(-1, i, 0);
                        addEffect(enemyUnits[i].lastDamage, enemyUnits[i].x, enemyUnits[i].y - 40);
                    }
                    enemyUnits[i].hp -= enemyUnits[i].lastDamage;
                    enemyUnits[i].state = enemyHitStates[hitWeight(player, enemyUnits[i])];
                    enemyUnits[i].hitCount++;
                    countComboHit();
                }
                if (enemyUnits[i].attackFront && player.overlapping && boxesOverlap(enemyUnits[i].getAttackBox(), player.getBodyBox()) && invincibleTicks < 0) {
                    target = i;
                    player.action = 13;
                    hitCounter++;
                    if (hitCounter > 2) {
                        hitCounter = 0;
                        player.action = playerHitActions[hitWeight(enemyUnits[i], player)];
                    }
                    moveUnit(player, -1);
                    // (facing + 1) % 2 gives the opposite of the sprite's facing, so 0 maps to 1
                    // and 1 maps to 0.
                    player.facing = (byte) ((enemyUnits[i].facing + 1) % 2);
                    player.lastDamage = pickDamage(i, i, 0);
                    player.hp -= player.lastDamage;
                    damageTaken += player.lastDamage;
                    hit = 1;
                    addEnergy(100);
                    damageUnit(30);
                }
            }
        }
        if (hit != 0) {
            if (player.kind > 1) {
                tryStartSlowdown(2);
            }
            if (comboHits > maxCombo) {
                maxCombo = comboHits;
            }
            comboTimer = 60;
            comboCount = 3;
            targetIndex = target;
            addEnergy(40);
            if (taskStatus == 1 && ultimateAttack == 0) {
                matchProgress(5, player.kind);
            }
        }
    }

    /**
     * attacker < 0 means the player is attacking: mode 0 picks the critical value, and any other
     * mode picks base damage. A sprite attacking always reads enemyDamage, and callers pass its
     * own index, so it uses its own type's entry.
     */
    public int pickDamage(int attacker, int target, int mode) {
        if (attacker < 0) {
            if (mode == 0) {
                return critDamage[enemyUnits[target].typeIndex];
            }
            return baseDamage[enemyUnits[target].typeIndex];
        }
        return enemyDamage[enemyUnits[target].typeIndex];
    }

    /**
     * Returns the larger of the attacker's weight and the defender's type weight; the result
     * indexes enemyHitStates and playerHitActions.
     */
    public byte hitWeight(Hero attacker, Hero defender) {
        return (byte) maxOf(GameData.weightOf(attacker.classId, attacker.kind), GameData.typeWeightOf(defender.classId, defender.kind, defender.typeIndex));
    }

    public int maxOf(int first, int second) {
        return first >= second ? first : second;
    }

    /**
     * Prints every value followed by a comma, so {1, 2} prints as "{1,2,}".
     */
    public void printArray(int[] values) {
        System.out.print("{");
        for (int i = 0; i < values.length; i++) {
            System.out.print(values[i] + ",");
        }
        System.out.println("}");
    }

    private void tickAction() {
        tickPlayerDeath();
    }

    /**
     * A dead player plays animId 12 on the first tick, then animId 14 while delay counts down to
     * selectOption(1); kind 12 stops counting after that first tick.
     */
    private void tickPlayerDeath() {
        if (player.hp <= 0) {
            if (player.delay == player.delayMax) {
                player.action = 12;
                player.delay--;
            } else {
                if (player.kind != 12) {
                    player.delay--;
                }
                player.action = 14;
                if (player.delay <= 0) {
                    selectOption(1);
                }
            }
        }
    }

    /**
     * Returns true once the death sequence has run out, which tells updateUnits to deactivate and
     * respawn the slot.
     */
    private boolean tickUnitDeath(Hero unit) {
        // killCounted makes the kill rewards run only once per death.
        if (unit.hp <= 0 && unit.killCounted == 0) {
            unit.killCounted = 1;
            addExperience(expRewards[unit.typeIndex]);
            killCount++;
            // Each milestone also needs alive at the previous stage, so the 50, 100, 200 and 500
            // kill actions can only fire in order.
            if (killCount == 50 && killMilestone == -1) {
                setKillMilestone(0);
            } else if (killCount == 100 && killMilestone == 0) {
                setKillMilestone(1);
            } else if (killCount == 200 && killMilestone == 1) {
                setKillMilestone(2);
            } else if (killCount == 500 && killMilestone == 2) {
                setKillMilestone(3);
            }
            if (unit.rank == 3 && unit.gold > 0) {
                generalKills++;
                startPause();
            }
            if (taskStatus == 1) {
                advanceProgress(1, unit.classId);
                advanceProgress(2, unit.rank);
                advanceProgress(8, unit.variant - 1);
            }
        }
        // The unit waits only once it is no longer being hit; a kind flagged in dataFlags first
        // lets its current animation reach its last frame.
        if (unit.killCounted > 0 && unit.hitCount == 0 && dataFlags[unit.action] == 0) {
            if (dataFlags[unit.kind] != 1) {
                unit.waiting = 1;
                unit.action = 12;
            } else {
                unit.waiting = 0;
                if (unit.frame + 1 >= unit.frameCount) {
                    unit.waiting = 1;
                }
            }
        }
        if (unit.waiting == 1) {
            // The first waiting tick drops loot: one drop, a second if difficulty > 0, a third if
            // extraLoot > 0, and a fourth if both are set, each 20 px further toward the player. With
            // the player to the right of a unit at x=100, the drops land at 100, 120, 140 and 160.
            if (unit.delay == unit.delayMax) {
                if (unit.kind == 20 || unit.kind == 12) {
                    unit.action = 14;
                } else {
                    unit.action = 12;
                }
                if (gameMode != 7) {
                    int spawnX = unit.x;
                    spawnRandom(unit.rank, spawnX, unit.y, unit.facing, expRewards[unit.typeIndex] * 3);
                    if (difficulty > 0) {
                        spawnX += player.x - unit.x > 0 ? 20 : -20;
                        spawnRandom(unit.rank, spawnX, unit.y, unit.facing, expRewards[unit.typeIndex] * 3);
                    }
                    if (extraLoot > 0) {
                        spawnX += player.x - unit.x > 0 ? 20 : -20;
                        spawnRandom(unit.rank, spawnX, unit.y, unit.facing, expRewards[unit.typeIndex] * 3);
                        if (difficulty > 0) {
                            spawnX += player.x - unit.x > 0 ? 20 : -20;
                            spawnRandom(unit.rank, spawnX, unit.y, unit.facing, expRewards[unit.typeIndex] * 3);
                        }
                    }
                }
                unit.delay--;
            }
            // Units not showing animId 12 or 20 switch to 14 and lose an extra delay step each
            // tick.
            if (unit.action != 12 && unit.action != 20) {
                unit.action = 14;
                unit.delay--;
            }
            return unit.delay < 0;
        }
        return false;
    }

	/*
	 * Runs the game each tick and keeps a draw list of sprites ordered by y. updateWorld steps the
	 * phase counters and calls the per-tick sub-updates in a fixed order, and rebuildDrawList then
	 * collects the player, sprites, layers, effects and bullets for drawing. Binary resources start
	 * with a 4-byte length header and fill the static GameData tables, so allocateNpcTables must run
	 * before loadNpcData. The save profile is record 1 of the "glue5" record store; initRecordStore
	 * creates that record before writeSaveRecord can replace it. The menu key handlers move cursors
	 * with wraparound and change screens only through setState.
	 */

    /** Insert a sprite into the draw list, keeping it ordered by y. */
    public void insertSorted(Entity mover) {
        drawCount = drawList.size();
        if (drawCount == 0) {
            drawList.addElement(mover);
            return;
        }
        // Fast path for a sprite lower than everything already queued. When this test fails, the
        // last entry has y >= the new one, so the loop below always finds a place and returns.
        if (((Entity) drawList.elementAt(drawCount - 1)).y < mover.y) {
            drawList.addElement(mover);
            return;
        }
        // Insert before the first entry that is not above the new sprite.
        for (int i = 0; i < drawCount; i++) {
            if (((Entity) drawList.elementAt(i)).y >= mover.y) {
                drawList.insertElementAt(mover, i);
                return;
            }
        }
    }

    /** Add every flagged sprite on a layer to the draw list. */
    public void queueLayer(int layer) {
        // Skips the whole layer when activeCellCount reports nothing. Otherwise it checks every one of
        // the layerSizes[layer] slots, not only the flagged ones.
        if (activeCellCount(layer) > 0) {
            for (int i = 0; i < layerSizes[layer]; i++) {
                if (cellCounts[layer][i] != 0) {
                    insertSorted(cells[layer][i]);
                }
            }
        }
    }

    /** Add all current effect objects to the draw list. */
    public void queueEntities() {
        // campSpotOpen runs in parallel with effects and must be at least as long; only entries
        // with a positive flag are queued.
        for (int i = 0; i < campSpotSprites.length; i++) {
            if (campSpotOpen[i] > 0) {
                insertSorted(campSpotSprites[i]);
            }
        }
    }

    /** Append every element of a vector into the draw list. */
    public void appendAll(Vector sourceList) {
        // Adds the elements in their own order with no y sorting, so in rebuildDrawList these
        // elements end up after every sorted sprite.
        int len = sourceList.size();
        for (int i = 0; i < len; i++) {
            drawList.addElement(sourceList.elementAt(i));
        }
    }

    /** Rebuild the depth-sorted draw list for this frame. */
    private void rebuildDrawList() {
        // Queue order: player, active visible sprites, layers 0 and 1, effects only in inCamp,
        // then layer 3. Layer 2 is not queued here. Bullets are appended last without sorting.
        drawList.removeAllElements();
        if (invincibleTicks >= 0) {
            invincibleTicks--;
            // the player blinks while the pause runs
            if ((tickCount & 3) != 0) {
                insertSorted(player);
            }
        } else {
            // With no pause running (invincibleTicks below 0), the player is always queued.
            insertSorted(player);
        }
        if (enemyUnits != null) {
            for (int i = 0; i < enemyUnits.length; i++) {
                if (enemyUnits[i].active && enemyUnits[i].visible) {
                    insertSorted(enemyUnits[i]);
                }
            }
        }
        queueLayer(0);
        queueLayer(1);
        if (inCamp) {
            queueEntities();
        }
        queueLayer(3);
        appendAll(bullets);
    }

    /** One game tick: runs the sub-updates and the phase transitions. */
    private void updateWorld() {
        // One-shot step: it sends key 6 and advances the level once, then clears stageCleared so
        // the next tick does not repeat it.
        if (stageCleared > 0 && roundActive) {
            queueHint(6);
            onLevelAdvance();
            stageCleared = 0;
        }
        checkPrompts();
        addExperience(0);
        applyEnergyRegen();
        applyHpRegen();
        // Only phase 1 checks for completion. If checkCompletion moves taskStatus to 2 or 3, the
        // countdown starts from taskEndDelay; phase 3 also clears exitsEnabled and sends key 8.
        if (taskStatus == 1) {
            checkCompletion();
            if (taskStatus == 2) {
                taskEndTimer = taskEndDelay;
            }
            if (taskStatus == 3) {
                taskEndTimer = taskEndDelay;
                exitsEnabled = false;
                queueHint(8);
            }
        }
        // Decremented in the same tick it is set, so taskEndDelay 60 reaches 40 after 20 ticks and 0
        // after 60 ticks. taskEndDelay must exceed 40 for the key-7 step to happen, and must be at
        // least 1 for the phase to complete at all.
        if (taskEndTimer >= 0) {
            taskEndTimer--;
            if (taskEndTimer == 40 && taskStatus == 2) {
                queueHint(7);
                exitsEnabled = false;
                updateLeaderFlag();
            }
            if (taskEndTimer == 0) {
                rageRefillBought = 0;
                // Phase 3 goes back to phase 0, re-enters returnArea and puts the player at the
                // saved home position. prevState is synced so the old move state is not carried
                // over.
                if (taskStatus == 3) {
                    taskStatus = 0;
                    enterLevel(returnArea);
                    player.x = returnX;
                    player.y = returnY;
                    player.prevState = player.moveState;
                    queueHint(3);
                } else if (taskStatus == 2) {
                    openTaskResult();
                }
            }
        }
        // Runs down to −1 and then stays there.
        if (soloMoveTimer >= 0) {
            soloMoveTimer--;
        }
        // Fixed per-tick order: effects and the two enemy lists tick first, then the attack, slot
        // and special lists are rebuilt, then the timers run, and tickCampBuildings comes last.
        tickEffects();
        tickSprites(bossSprites);
        tickSprites(eventActors);
        rebuildAttackLists();
        updateSlots();
        tickPickups();
        rebuildSpecialLists();
        decrementFreeze();
        decrementHit();
        decrementShake();
        tickDialog();
        collectPickups();
        tryTakeExit();
        decayTimer();
        tickCooldown();
        tickCampBuildings();
        // Fires once, when a locked action in player state 10 or 11 reaches its last animation
        // frame (frame + 1 >= frameCount). Clearing ultimateAttack keeps it from firing again.
        if (ultimateAttack > 0 && (player.lastAction == 11 || player.lastAction == 10)
                && player.frame + 1 >= player.frameCount) {
            if (taskStatus == 1) {
                matchProgress(5, player.lastAction);
                // In state 11, a count of exactly 10 for ability 5 reports progress a second time,
                // with the count as the value.
                if (taskMatchValues[5] == 10 && player.lastAction == 11) {
                    matchProgress(5, taskMatchValues[5]);
                }
            }
            ultimateAttack = 0;
            refillEnergyIfReady();
            if (rageRefillBought > 0) {
                energyHigh = 1000;
                energyLow = 1000;
            }
        }
    }

    /** Refresh the leader flag from the active item slot. */
    private void updateLeaderFlag() {
        // 1 only when an item slot is active and its flag is 32; a weaponSlot of −1 means no item
        // and also keeps weaponSkills from being indexed.
        autoRageRefill = (byte) (weaponSlot >= 0 && weaponSkills[weaponSlot] == 32 ? 1 : 0);
    }

    /** Refill both energy values when the leader flag is set. */
    private void refillEnergyIfReady() {
        // Does nothing unless updateLeaderFlag has set autoRageRefill.
        if (autoRageRefill > 0) {
            energyHigh = 1000;
            energyLow = 1000;
        }
    }

    /** Recompute an enemy's two boxes from its shape and frame, mirrored when needed. */
    private void updateSpriteBounds(Enemy enemy) {
        // Each frame takes four entries per shape in attackBoxes and bodyBoxes, starting at frameNo *
        // 4. Entries f and f + 2 build the body fields from x, and f + 1 and f + 3 build the
        // hurt fields from y.
        int f = enemy.frameNo * 4;
        if (enemy.facing == 0) {
            enemy.hurtBoxLeft = enemy.x + GameData.attackBoxes[enemy.shape][f];
            enemy.hurtBoxRight = enemy.x + GameData.attackBoxes[enemy.shape][f + 2];
            enemy.touchLeft = enemy.x + GameData.bodyBoxes[enemy.shape][f];
            enemy.touchRight = enemy.x + GameData.bodyBoxes[enemy.shape][f + 2];
        } else {
            enemy.touchLeft = enemy.x - GameData.bodyBoxes[enemy.shape][f + 2];
            enemy.touchRight = enemy.x - GameData.bodyBoxes[enemy.shape][f + 0];
            enemy.hurtBoxLeft = enemy.x - GameData.attackBoxes[enemy.shape][f + 2];
            enemy.hurtBoxRight = enemy.x - GameData.attackBoxes[enemy.shape][f + 0];
        }
        enemy.touchTop = enemy.y + GameData.bodyBoxes[enemy.shape][f + 1];
        enemy.touchBottom = enemy.y + GameData.bodyBoxes[enemy.shape][f + 3];
        enemy.hurtBoxTop = enemy.y + GameData.attackBoxes[enemy.shape][f + 1];
        enemy.hurtBoxBottom = enemy.y + GameData.attackBoxes[enemy.shape][f + 3];
        // A pair of bounds that are equal marks a zero-size box, which clears the matching valid
        // flag.
        enemy.hurtBoxValid = enemy.hurtBoxTop == enemy.hurtBoxBottom
                || enemy.hurtBoxLeft == enemy.hurtBoxRight ? false : true;
        enemy.touchValid = enemy.touchLeft == enemy.touchRight
                || enemy.touchTop == enemy.touchBottom ? false : true;
    }

    /** Update a whole sprite list (enemies / allies). */
    private void tickSprites(Enemy[] spriteArray) {
        // A null list is skipped. Every element must be non-null, and all elements tick whether
        // active or not.
        if (spriteArray == null) {
            return;
        }
        for (int i = 0; i < spriteArray.length; i++) {
            spriteArray[i].tick();
        }
    }

    /** Notify renderer of a state slot. */
    private void notifyRenderer(int s) {
        renderer.noOpDraw(s);
    }

    /** Flush renderer with a code. */
    private void flushRenderer(int c) {
        renderer.noOpDraw(c);
    }

    /** Point-in-rect test (bounds inclusive). */
    public boolean pointInRect(int px, int py, int x, int y, int rectRight, int rectBottom) {
        // w and h are compared directly as the right and bottom edges, not as sizes. With x = 10
        // and w = 20, both px = 10 and px = 20 count as inside.
        if (px >= x && px <= rectRight && py >= y && py <= rectBottom) {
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

    public void resetProfile() {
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
            ByteArrayInputStream byteStream = new ByteArrayInputStream(recordStore.getRecord(1));
            DataInputStream dataStream = new DataInputStream(byteStream);
            readState(dataStream);
            // Only ever raises difficulty; a profile with a last entry of 0 leaves the current
            // value unchanged.
            if (campaignProgress[campaignProgress.length - 1] > 0) {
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
                resetProfile();
                writeSaveRecord();
            } else {
                // An existing store only sets this flag; the profile itself is read by
                // loadSaveRecord.
                hasSaveGame = true;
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
        byte[] readChunk = new byte[10240];
        try {
            InputStream resourceStream = getClass().getResourceAsStream(filename);
            if (resourceStream != null) {
                int count;
                while ((count = resourceStream.read(readChunk)) > 0) {
                    dataStream.write(readChunk, 0, count);
                }
                text = new String(byteStream.toByteArray(), "UTF-8");
                resourceStream.close();
            }
            dataStream.close();
            byteStream.close();
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("getTextByUTF Error:").append(ex.toString()).toString());
        }
        Vector lineVector = new Vector();
        int start = 0;
        // the character before each newline is dropped, as in CRLF text
        for (int end = text.indexOf("\n", start + 1); end != -1; end = text.indexOf("\n", start + 1)) {
            lineVector.addElement(text.substring(start, end - 1));
            start = end;
        }
        lineVector.addElement(text.substring(start, text.length()));
        String[] lines = new String[lineVector.size()];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = (String) lineVector.elementAt(i);
            if ((lines[i].length() != 0) && (lines[i].charAt(0) == '\n')) {
                lines[i] = lines[i].substring(1);
            }
        }
        return lines;
    }

    /** Switch the game to state 10. */
    public void openTaskMenu() {
        setState(10, 2);
    }

    /** Open the in-game menu and clamp its cursor. */
    private void openSelectBar() {
        // Only the cursor's upper bound against menuItems.length is corrected; a cursor within
        // that length but at or beyond menuEntryCount is kept until the next wrap.
        menuEntryCount = 4;
        if (gameMode == 1) {
            menuEntryCount = 1;
        }
        if (ultimateAttack > 0) {
            menuEntryCount = 1;
        }
        if (menuCursor >= menuItems.length) {
            menuCursor = 0;
        }
        setState(19, 2);
        // Runs after setState, so in gameMode 1 the cursor always opens on entry 0.
        if (gameMode == 1) {
            menuCursor = 0;
        }
    }

    /** Handle a game-menu key (cursor / select / sub-menu picks). */
    private void handleSelectBarKey(int key) {
        // Key 6 opens state 22. Keys 4 and 5 with an entry code other than 11 or 24 fall through
        // to the empty cases and do nothing.
        switch (key) {
            case 2:
                --menuCursor;
                if (menuCursor < 0) {
                    menuCursor = (byte) (menuEntryCount - 1);
                }
                break;
            case 3:
                ++menuCursor;
                if (menuCursor >= menuEntryCount) {
                    menuCursor = 0;
                }
                break;
            case 4:
            case 5:
                switch (menuItems[menuCursor]) {
                    case 11:
                        openHeroInfo();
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
                resumePlay();
        }
    }

    /** Switch the game to state 22. */
    private void resumePlay() {
        setState(22, 2);
    }

    /** Switch the game to state 11. */
    private void openHeroInfo() {
        setState(11, 2);
    }

    /** Handle settings/sub-menu keys. */
    private void handleHeroInfoKey(int key) {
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
    public int skillKindOffset(int key) {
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
    private void applyEquipment(int mode) {
        // The item flag picks a pose offset (27 gives 2, 28 gives 1, anything else 0), and a
        // selected slot adds 3 to it.
        int offset = 0;
        if (weaponSlot >= 0) {
            offset = skillKindOffset(weaponSkills[weaponSlot]);
        }
        // Only runs when cooldown 5 is at 0 and the selected slot's value is above 18.
        if (saveValues[5] == 0 && steedSlot >= 0 && steedIds[steedSlot] > 18) {
            selectOption(5);
        }
        if (steedSlot >= 0) {
            reinitPlayer(offset + 3, player.x, player.y, 1);
        } else {
            reinitPlayer(offset, player.x, player.y, 1);
        }
        // Mode 1 with slotCount 0 draws the player a second time with the plain offset, without the
        // +3.
        if (mode == 1 && slotCount == 0) {
            reinitPlayer(offset, player.x, player.y, 1);
        }
        byte weaponIcon = -1;
        if (weaponSlot >= 0) {
            weaponIcon = weaponIds[weaponSlot];
        }
        int horseIcon = -1;
        if (steedSlot >= 0) {
            // Converts the slot value to an icon index: 20 gives icon 2. −1 tells the renderer
            // there is no slot.
            horseIcon = steedIds[steedSlot] - 18;
        }
        renderer.setPalette(weaponIcon, horseIcon);
        loadUnitStats();
    }

    /** Apply a direction/confirm key while browsing a sub-menu slot list. */
    private void handleSlotAction(int key) {
        // When cooldown 2 is at 0, the slot's flag and scroll are cleared and the cursor does not
        // move.
        if (saveValues[2] == 0) {
            equipCursor[equipTab] = 0;
            equipScroll[equipTab] = 0;
        } else {
            stepCursor(key, equipTab);
        }
        switch (key) {
            // Rows 0–2 only move the highlight; rows 3 and up store the slot and end the
            // selection. comboStep 5 gives 5 % 3 = 2, which sets slotCount when a slot is selected.
            case 4:
                if (comboStep < 3) {
                    equipSelectedSlot(equipTab);
                } else {
                    storeSlot(equipTab);
                    finishSelection();
                }
                if (comboStep % 3 == 2 && steedSlot >= 0) {
                    slotCount = 1;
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
        equipTab = (byte) (comboStep % 3);
        setState(24, 2);
        // slotCount is 1 when player.horse is 0; handleSlotAction and applyEquipment read it later.
        if (player.horse == 0) {
            slotCount = 1;
        } else {
            slotCount = 0;
        }
    }

    /** Finish the current menu selection and return to the menu cycle. */
    private void finishSelection() {
        // The HUD is refreshed before the state changes. From state 32, an ammo value of 0 or less
        // ends the turn at once.
        applyEquipment(1);
        if (comboStep > 2) {
            setState(32, 2);
            if (chestCount <= 0) {
                endTurn();
            }
        } else {
            setState(19, 2);
        }
    }

    /** Switch the game to state 23. */
    public void openStageEvaluation() {
        setState(23, 2);
    }

    /** Enter state 18 and lay out the three start-menu buttons. */
    public void openPauseMenu() {
        setState(18, 2);
        // Reset before use, so the first button sits at y = 80 + 0 × 40 = 80. The others are fixed
        // at 50 and 260.
        pauseMenuIndex = 0;
        // Each call creates new button objects and drops the previous ones.
        buttons = new Enemy[3];
        for (int i = 0; i < buttons.length; i++) {
            buttons[i] = new Enemy();
        }
        buttons[0].setup(27, 0, viewCenterX, 80 + pauseMenuIndex * 40, -1, 0, 1);
        buttons[1].setup(27, 2, viewCenterX, 50, -1, 0, 1);
        buttons[2].setup(27, 4, viewCenterX, 260, -1, 0, 1);
    }

    /** Allocate the six per-NPC frame tables at size `count`. */
    public void allocateNpcTables(int count) {
        // Replaces all six static tables and drops any frame data already loaded. count must be
        // larger than every npc index passed to loadNpcData.
        GameData.attackBoxes = new short[count][];
        GameData.bodyBoxes = new short[count][];
        GameData.frameData = new short[count][];
        GameData.frameStarts = new short[count][];
        GameData.animRanges = new short[count][];
        GameData.stepFrames = new short[count][];
    }

    /** Load the frame tables of one NPC from /data/npc/<name>.data. */
    private void loadNpcData(int npc) {
        // a 4-byte header holds the total file length
        byte[] header = new byte[4];
        DataInputStream stream;
        try {
            // If the open or the body read fails, the error is printed and this NPC's table
            // entries are left as they were.
            inputStream = getClass().getResourceAsStream(new StringBuffer().append("/data/npc/").append(GameData.npcIds[npc]).append(".data").toString());
            new DataInputStream(inputStream).readFully(header);
            // readInt gives the total file length including the 4-byte header, so the body is
            // 4 bytes shorter.
            byte[] body = new byte[renderer.readInt(header) - 4];
            new DataInputStream(inputStream).readFully(body);
            inputStream.close();
            inputStream = null;
            stream = new DataInputStream(new ByteArrayInputStream(body));
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        try {
            // Each section starts with its count stored negated: a first short of −3 gives 3
            // frames, so 12 shorts in attackBoxes. Multipliers are 4, 4, 5, 1, 2 and 1 across the six
            // sections. An IOException partway leaves earlier sections filled.
            int count = -stream.readShort();
            GameData.attackBoxes[npc] = new short[count * 4];
            for (int i = 0; i < GameData.attackBoxes[npc].length; i++) {
                GameData.attackBoxes[npc][i] = stream.readShort();
            }
            count = -stream.readShort();
            GameData.bodyBoxes[npc] = new short[count * 4];
            for (int i = 0; i < GameData.bodyBoxes[npc].length; i++) {
                GameData.bodyBoxes[npc][i] = stream.readShort();
            }
            count = -stream.readShort();
            GameData.frameData[npc] = new short[count * 5];
            for (int i = 0; i < GameData.frameData[npc].length; i++) {
                GameData.frameData[npc][i] = stream.readShort();
            }
            count = -stream.readShort();
            GameData.frameStarts[npc] = new short[count];
            for (int i = 0; i < GameData.frameStarts[npc].length; i++) {
                GameData.frameStarts[npc][i] = stream.readShort();
            }
            count = -stream.readShort();
            GameData.animRanges[npc] = new short[count * 2];
            for (int i = 0; i < GameData.animRanges[npc].length; i++) {
                GameData.animRanges[npc][i] = stream.readShort();
            }
            count = -stream.readShort();
            GameData.stepFrames[npc] = new short[count];
            for (int i = 0; i < GameData.stepFrames[npc].length; i++) {
                GameData.stepFrames[npc][i] = stream.readShort();
            }
        } catch (IOException ex) {
        }
    }

    /** Load map table m<mapNumber>.data as rows of four shorts. */
    public short[][] loadMapData(int mapNumber) {
        byte[] header = new byte[4];
        DataInputStream stream;
        try {
            // Same header format as the NPC files. A failed open returns null without calling
            // collectGarbage.
            inputStream = getClass().getResourceAsStream(new StringBuffer().append("/data/other/m").append(mapNumber).append(".data").toString());
            new DataInputStream(inputStream).readFully(header);
            byte[] body = new byte[renderer.readInt(header) - 4];
            new DataInputStream(inputStream).readFully(body);
            inputStream.close();
            inputStream = null;
            stream = new DataInputStream(new ByteArrayInputStream(body));
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        short[][] rows = null;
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
        renderer.collectGarbage();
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
        // Cleared first, so a failed open leaves groupParts null; groupRanges keeps its old value.
        GameData.groupParts = null;
        DataInputStream stream;
        try {
            inputStream = getClass().getResourceAsStream("/data/other/ui.data");
            new DataInputStream(inputStream).readFully(header);
            DataInputStream headerStream = new DataInputStream(new ByteArrayInputStream(header));
            // Unlike the NPC and map loaders, the header is read as a big-endian int without the
            // renderer. The section counts that follow are positive ints, not negated shorts.
            byte[] body = new byte[headerStream.readInt() - 4];
            new DataInputStream(inputStream).readFully(body);
            inputStream.close();
            inputStream = null;
            stream = new DataInputStream(new ByteArrayInputStream(body));
        } catch (Exception ex) {
            ex.printStackTrace();
            inputStream = null;
            return;
        }
        try {
            GameData.groupParts = new short[stream.readInt()];
            for (int i = 0; i < GameData.groupParts.length; i++) {
                GameData.groupParts[i] = stream.readShort();
            }
            GameData.groupRanges = new short[stream.readInt()];
            for (int i = 0; i < GameData.groupRanges.length; i++) {
                GameData.groupRanges[i] = stream.readShort();
            }
        } catch (IOException ex) {
        }
    }

    /** Step the menu slide one tick toward its target offset. */
    public void stepMenuSlide() {
        // Moves one step per call and clears menuSlideActive on the call that finds the target reached:
        // a slide from 0 to 3 takes three steps plus one final call.
        if (menuSlideActive) {
            if (menuSlideOffset > menuSlideTarget) {
                menuSlideOffset--;
            } else if (menuSlideOffset < menuSlideTarget) {
                menuSlideOffset++;
            } else {
                menuSlideActive = false;
            }
        }
    }

    /** Begin a menu slide from `from` to `to`. */
    public void startMenuSlide(int from, int to) {
        menuSlideOffset = (byte) from;
        menuSlideTarget = (byte) to;
        // Equal endpoints never start a slide; both values are cut to bytes.
        menuSlideActive = from != to;
    }

    /** Update all on-screen button sprites when no menu slide runs. */
    public void tickButtons() {
        // Does nothing before openPauseMenu has created the buttons, and the buttons stay still
        // while a menu slide runs.
        if (buttons == null) {
            return;
        }
        if (menuSlideActive) {
            return;
        }
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].tick();
        }
    }

	/*
	 * Loads packed stage, map and table resources into the shared static tables of GameData, and
	 * derives the player's combat numbers against each enemy type from those tables and the equipped
	 * gear. It also runs scripted events tied to a group and an area, and moves the player through map
	 * exits. It saves and restores the equipment and slot state as a fixed binary record. loadStage
	 * must run before tryTakeExit reads GameData.exits and before computeStats reads
	 * GameData.enemyStats. allocArrays must run before computeStats, readState and writeState, which
	 * index the arrays it creates. Every resource reader expects the same layout: four bytes giving
	 * the total length including those four, then a body that starts with an element count.
	 */

    /**
     * Rebuilds attack, defense, health and critChance from the base values and the level row,
     * then adds gear, then fills the per-enemy tables from them, so it must run again after any
     * change to level, gear, stage or difficulty.
     */
    private void computeStats() {
        this.attack = GameData.playerInit[1];
        this.defense = GameData.playerInit[2];
        this.playerMaxHp = GameData.playerInit[0];
        this.critChance = GameData.playerInit[3];
        // Columns 0 to 3 of a level row hold the attack, defense and health added at that level,
        // followed by the level threshold.
        this.attack += GameData.levelStats[this.playerLevel * GameData.levelStride];
        this.defense += GameData.levelStats[this.playerLevel * GameData.levelStride + 1];
        this.playerMaxHp += GameData.levelStats[this.playerLevel * GameData.levelStride + 2];
        this.levelEnd = GameData.levelStats[this.playerLevel * GameData.levelStride + 3];

        if (this.playerLevel == 0) {
            this.levelStart = 0;
        }
        else {
            this.levelStart = GameData.levelStats[(this.playerLevel - 1) * GameData.levelStride + 3];
        }
        // For example, a threshold of 300 at this level and 100 at the level below gives a span of
        // 200.
        this.levelLength = this.levelEnd - this.levelStart;
        if (this.weaponSlot >= 0) {
            this.attack += this.weaponAttacks[this.weaponSlot];
            // The weapon's enchant is turned into a percent by getItemBonus, so an enchant of 30
            // adds 20 to critChance.
            this.critChance += this.getItemBonus(this.weaponSkills[this.weaponSlot]);
        }
        if (this.armorSlot >= 0) {
            this.defense += this.armorDefenses[this.armorSlot];
            this.playerMaxHp += this.armorHps[this.armorSlot];
        }
        if (this.steedSlot >= 0) {
            this.defense += this.steedDefenses[this.steedSlot];
            this.loadUnitStats();
        }
        // Column 3 of each four-int enemy row is copied as that type's reward.
        for (int i = 1; i < this.expRewards.length; ++i) {
            this.expRewards[i] = GameData.enemyStats[(i - 1) * 4 + 3];
        }
        // each enemy type has four stats in enemyStats; index 0 is unused
        for (int type = 1; type < this.enemyDamage.length; ++type) {
            int base = (type - 1) * 4;
            // Damage taken is the square of the enemy's column 1 divided by defense, truncated: 20
            // squared over a defense of 40 gives 10. When defense is 0 the division is skipped and
            // the full square is used.
            if (this.defense != 0) {
                this.enemyDamage[type] = GameData.enemyStats[base + 1] * GameData.enemyStats[base + 1] / this.defense;
            }
            else {
                this.enemyDamage[type] = GameData.enemyStats[base + 1] * GameData.enemyStats[base + 1];
            }

            this.enemyMaxHp[type] = GameData.enemyStats[base];
            // After this division, a stage above 1 doubles the result and a nonzero difficulty
            // doubles it again, so 10 becomes 20 and then 40.
            if (this.currentStage > 1) {
                this.enemyDamage[type] *= 2;
            }
            if (this.difficulty > 0) {
                this.enemyDamage[type] *= 2;
                this.enemyMaxHp[type] *= 2;
            }
            // Damage dealt is attack squared divided by the enemy's column 2, so that column must
            // be nonzero for every type or the division throws ArithmeticException.
            this.baseDamage[type] = this.attack * this.attack / GameData.enemyStats[base + 2];
            // A weapon of type 8 replaces the attack with the level's attack column plus column 3
            // of the weapon row for stage - 1, so here stage must be at least 1.
            if (this.weaponSlot >= 0 && this.weaponIds[this.weaponSlot] == 8) {
                int levelAttack = GameData.levelStats[this.playerLevel * GameData.levelStride]
                        + GameData.weaponStats[(this.currentStage - 1) * GameData.weaponStride + 3];
                this.baseDamage[type] = levelAttack * levelAttack / GameData.enemyStats[base + 2];
            }
            // critChance is a percent: 50 damage with a bonus of 20 gives 50 * 120 / 100 = 60.
            this.critDamage[type] = this.baseDamage[type] * (100 + this.critChance) / 100;
        }
        this.updateHpRegenSkill();
        this.updateEnergyRegenSkill();
        this.noopInit();
        this.updateExtraDropSkill();
        this.updateExpBonusSkill();
        // Each reward is raised by half, truncated, so 7 becomes 10; this happens after the helper
        // calls above.
        if (this.expBoost > 0) {
            for (int i = 1; i < this.expRewards.length; ++i) {
                this.expRewards[i] += this.expRewards[i] / 2;
            }
        }
    }

    /**
     * Loads the enemy table and the map for a stage. On any failure to open or read the file it
     * returns with tileRanges, mapLayers and exits left null.
     */
    private void loadStage(int stageIndex) {
        this.currentStage = (byte)stageIndex;
        byte[] lengthHeader = new byte[4];
        // Stages 0 and 1 share man0, stages 2 to 7 use the number one lower (stage 4 reads man3),
        // and stages 8 and 9 both use man7; any other index leaves enemyStats unchanged.
        switch (stageIndex) {
            case 0:
            case 1: {
                GameData.enemyStats = this.loadIntArray("/data/npc/man" + 0 + ".data");
                break;
            }

            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            {
                GameData.enemyStats = this.loadIntArray("/data/npc/man" + (stageIndex - 1) + ".data");
                break;
            }
            case 8: {
                GameData.enemyStats = this.loadIntArray("/data/npc/man7.data");
                break;
            }
            case 9: {
                GameData.enemyStats = this.loadIntArray("/data/npc/man7.data");
                break;
            }
        }
        // Only these three tables are cleared first, so after a failed load the tile, spawn and
        // item tables still hold the previous stage's data.
        GameData.tileRanges = null;
        GameData.mapLayers = null;
        GameData.exits = null;
        // The group table has ten entries, so a stage index outside 0 to 9 throws
        // ArrayIndexOutOfBoundsException here.
        this.stageTheme = (new byte[] {2, 0, 1, 2, 1, 0, 3, 3, 2, 3})[stageIndex];
        this.stageImageBank = (byte)(this.stageTheme + 28);

        DataInputStream dataInputStream;
        try {
            String mapFileId = stageIndex + "";
            // Stages 0 and 9 name their map file by stage number; stages 1 to 8 take the number
            // from column 2 of the stageData row for stageId.
            if (stageIndex > 0 && stageIndex < 9) {
                mapFileId = "" + GameData.stageData[this.stageId * 3 + 2];
            }
            System.out.println("ss = " + mapFileId);
            // A missing resource makes getResourceAsStream return null, and the
            // NullPointerException on the next read is caught below like any other failure.
            this.inputStream = this.getClass().getResourceAsStream("/data/map/m" + mapFileId + ".data");

            // the first four bytes hold the file length, header included
            new DataInputStream(this.inputStream).readFully(lengthHeader);
            // The body buffer is the stored length minus the four header bytes already read.
            byte[] body = new byte[new DataInputStream(new ByteArrayInputStream(lengthHeader)).readInt() - 4];
            new DataInputStream(this.inputStream).readFully(body);
            this.inputStream.close();
            this.inputStream = null;
            dataInputStream = new DataInputStream(new ByteArrayInputStream(body));
        }
        catch (Exception ex) {
            ex.printStackTrace();
            this.inputStream = null;
            return;
        }
        try {
            // Every block starts with a short count and the blocks must be read in exactly this
            // order; the tile block holds count times tileRangeStride shorts.
            GameData.tileRanges = new short[dataInputStream.readShort() * this.tileRangeStride];
            for (int i = 0; i < GameData.tileRanges.length; ++i) {
                GameData.tileRanges[i] = dataInputStream.readShort();
            }

            GameData.mapLayers = new short[dataInputStream.readShort()][this.mapLayerColumns];
            for (int i = 0; i < GameData.mapLayers.length; ++i) {
                for (int j = 0; j < GameData.mapLayers[i].length; ++j) {
                    GameData.mapLayers[i][j] = dataInputStream.readShort();
                }
            }
            GameData.tileIndices = new short[dataInputStream.readShort()];
            for (int i = 0; i < GameData.tileIndices.length; ++i) {
                GameData.tileIndices[i] = dataInputStream.readShort();
            }
            GameData.tileFlags = new byte[dataInputStream.readShort()];
            for (int i = 0; i < GameData.tileFlags.length; ++i) {
                GameData.tileFlags[i] = dataInputStream.readByte();
            }
            GameData.tileProps = new short[dataInputStream.readShort()];
            for (int i = 0; i < GameData.tileProps.length; ++i) {
                GameData.tileProps[i] = dataInputStream.readShort();
            }
            // Exits are grouped by area, and each exit is eleven shorts: column 0 is the enabled
            // flag, columns 1 to 4 a rectangle, column 5 the target entry, column 6 the target
            // area and column 8 a side or direction.
            GameData.exits = new short[dataInputStream.readShort()][][];
            for (int i = 0; i < GameData.exits.length; ++i) {
                GameData.exits[i] = new short[dataInputStream.readShort()][];
                for (int j = 0; j < GameData.exits[i].length; ++j) {
                    GameData.exits[i][j] = new short[11];
                    for (int k = 0; k < GameData.exits[i][j].length; ++k) {
                        GameData.exits[i][j][k] = dataInputStream.readShort();
                    }
                    // every exit starts out enabled
                    GameData.exits[i][j][0] = 1;
                }
            }
            // Spawn and item groups use the same nesting as exits, but with ten shorts per record
            // and no field overwritten.
            GameData.spawnGroups = new short[dataInputStream.readShort()][][];
            for (int i = 0; i < GameData.spawnGroups.length; ++i) {
                GameData.spawnGroups[i] = new short[dataInputStream.readShort()][];
                for (int j = 0; j < GameData.spawnGroups[i].length; ++j) {
                    GameData.spawnGroups[i][j] = new short[10];
                    for (int k = 0; k < GameData.spawnGroups[i][j].length; ++k) {
                        GameData.spawnGroups[i][j][k] = dataInputStream.readShort();
                    }
                }
            }
            GameData.itemGroups = new short[dataInputStream.readShort()][][];
            for (int i = 0; i < GameData.itemGroups.length; ++i) {
                GameData.itemGroups[i] = new short[dataInputStream.readShort()][];
                for (int j = 0; j < GameData.itemGroups[i].length; ++j) {
                    GameData.itemGroups[i][j] = new short[10];
                    for (int k = 0; k < GameData.itemGroups[i][j].length; ++k) {
                        GameData.itemGroups[i][j][k] = dataInputStream.readShort();
                    }
                }
            }
            GameData.mapExtras = null;
            GameData.mapExtras = new short[dataInputStream.readShort()];
            for (int i = 0; i < GameData.mapExtras.length; ++i) {
                GameData.mapExtras[i] = dataInputStream.readShort();
            }
            // These two steps run only after every block has parsed; an IOException part way
            // through skips them and the stage scan.
            this.buildTileFlags();
            this.buildSpawnTables();
            System.out.println("_runed = " + this.targetRow);
            if (this.targetRow == 0) {
                // remember the first tile record whose eighth value is 8
                for (int i = 0; i < GameData.tileRanges.length; i += 10) {
                    if (GameData.tileRanges[i + 7] == 8) {
                        this.returnArea = (byte)(i / 10);
                        return;
                    }
                }
                return;
            }
        }
        catch (IOException ex) {
        }
    }

    /**
     * Moves the player through an exit when the player's moveState is 1 and the probe touches an
     * enabled exit on the facing side. Only the first matching exit in the current area is used.
     */
    private void tryTakeExit() {
        if (!this.battleActive || !this.exitsEnabled) {
            return;
        }
        if (this.player.moveState == 1) {
            for (int i = 0; i < GameData.exits[this.currentArea].length; ++i) {
                // Skips exits whose target entry is below -1.
                if (GameData.exits[this.currentArea][i][5] >= -1) {
                    if (GameData.exits[this.currentArea][i][0] != 0) {
                        if (this.player.moveDir == GameData.exits[this.currentArea][i][8]) {
                            // The probe is a 3-by-3 box centred on the player, checked against the
                            // exit's rectangle from columns 1 to 4.
                            if (this.rectsOverlap(this.player.x - 1, this.player.y - 1, this.player.x + 1, this.player.y + 1, GameData.exits[this.currentArea][i][1], GameData.exits[this.currentArea][i][2], GameData.exits[this.currentArea][i][3], GameData.exits[this.currentArea][i][4])) {
                                final byte targetArea = (byte)GameData.exits[this.currentArea][i][6];
                                final byte targetEntry = (byte)GameData.exits[this.currentArea][i][5];
                                // While inCamp is set and taskStatus is below 1, the
                                // move is deferred: event 58 starts and the target is saved in
                                // pendingExitArea and pendingExitIndex.
                                if (this.inCamp && this.taskStatus < 1) {
                                    this.startEvent(58);
                                    this.pendingExitArea = targetArea;
                                    this.pendingExitIndex = targetEntry;
                                }
                                else {
                                    // Otherwise the player is placed using the target exit's own
                                    // record, then enterLevel and enterStep run in that order.
                                    this.placePlayerAtExit(GameData.exits[targetArea][targetEntry]);
                                    this.enterLevel(targetArea);
                                    this.enterStep();
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    // places the player at the middle of the exit's side given by exitRecord[8]
    private void placePlayerAtExit(final short[] exitRecord) {
    	// Side 0 puts the player on the left edge (x1) and side 2 on the right edge (x2), with y
    	// at the vertical middle. Sides 1 and 3 use the horizontal middle with y1 or y2. The new
    	// direction is always the opposite side, (side + 2) mod 4.
    	switch (exitRecord[8]) {
    	case 0:
    		this.player.x = exitRecord[1];
    		// Shift binds looser than minus, so this is y1 plus half the height: y1 = 40 and y2 =
    		// 80 give 60.
    		this.player.y = exitRecord[2] + (exitRecord[4] - exitRecord[2] >> 1);
    		this.player.moveDir = 2;
    		this.player.facing = 0;
    		break;
    	// Sides 1 and 3 do not set facing, so the player keeps the facing it already had; a side
    	// outside 0 to 3 changes nothing.
    	case 1:
    		this.player.x = exitRecord[1] + (exitRecord[3] - exitRecord[1] >> 1);
    		this.player.y = exitRecord[2];
    		this.player.moveDir = 3;
    		break;
    	case 2:
    		this.player.x = exitRecord[3];
    		this.player.y = exitRecord[2] + (exitRecord[4] - exitRecord[2] >> 1);
    		this.player.moveDir = 0;
    		this.player.facing = 1;
    		break;
    	case 3:
    		this.player.x = exitRecord[1] + (exitRecord[3] - exitRecord[1] >> 1);
    		this.player.y = exitRecord[4];
    		this.player.moveDir = 1;
    		break;
    	}
    }

    /**
     * Reads a body holding an int count followed by that many bytes. It returns null on
     * IOException, and in that case collectGarbage is not called.
     */
    public byte[] loadByteArray(final String resourcePath) {
        final byte[] header = new byte[4];
        byte[] result;
        try {
            // Only IOException is caught, so a missing resource gives a null stream whose
            // NullPointerException reaches the caller.
            this.inputStream = this.getClass().getResourceAsStream(resourcePath);
            new DataInputStream(this.inputStream).readFully(header);
            byte[] body = new byte[this.renderer.readInt(header) - 4];
            new DataInputStream(this.inputStream).readFully(body);
            this.inputStream.close();
            this.inputStream = null;
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(body));
            result = new byte[dataInputStream.readInt()];
            for (int i = 0; i < result.length; ++i) {
                result[i] = dataInputStream.readByte();
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        this.renderer.collectGarbage();
        return result;
    }

    /**
     * Each row is prefixed by a single signed byte, so a row can hold at most 127 entries.
     */
    public byte[][] loadByteMatrix(final String resourcePath) {
        final byte[] header = new byte[4];
        byte[][] result;
        try {
            this.inputStream = this.getClass().getResourceAsStream(resourcePath);
            new DataInputStream(this.inputStream).readFully(header);
            byte[] body = new byte[this.renderer.readInt(header) - 4];
            new DataInputStream(this.inputStream).readFully(body);
            this.inputStream.close();
            this.inputStream = null;
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(body));
            result = new byte[dataInputStream.readInt()][];
            for (int i = 0; i < result.length; ++i) {
                result[i] = new byte[dataInputStream.readByte()];
                for (int j = 0; j < result[i].length; ++j) {
                    result[i][j] = dataInputStream.readByte();
                }
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        this.renderer.collectGarbage();
        return result;
    }

    /**
     * Same layout as loadByteArray, with the count followed by four-byte ints; loadStage uses this
     * for GameData.enemyStats.
     */
    public int[] loadIntArray(final String resourcePath) {
        final byte[] header = new byte[4];
        int[] result;
        try {
            this.inputStream = this.getClass().getResourceAsStream(resourcePath);
            new DataInputStream(this.inputStream).readFully(header);
            byte[] body = new byte[this.renderer.readInt(header) - 4];
            new DataInputStream(this.inputStream).readFully(body);
            this.inputStream.close();
            this.inputStream = null;
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(body));
            result = new int[dataInputStream.readInt()];
            for (int i = 0; i < result.length; ++i) {
                result[i] = dataInputStream.readInt();
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        this.renderer.collectGarbage();
        return result;
    }

    /**
     * Same layout, with the count followed by two-byte shorts.
     */
    public short[] loadShortArray(final String resourcePath) {
        final byte[] header = new byte[4];
        short[] result;
        try {
            this.inputStream = this.getClass().getResourceAsStream(resourcePath);
            new DataInputStream(this.inputStream).readFully(header);
            byte[] body = new byte[this.renderer.readInt(header) - 4];
            new DataInputStream(this.inputStream).readFully(body);
            this.inputStream.close();
            this.inputStream = null;
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(body));
            result = new short[dataInputStream.readInt()];
            for (int i = 0; i < result.length; ++i) {
                result[i] = dataInputStream.readShort();
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        this.renderer.collectGarbage();
        return result;
    }

    /**
     * As in loadByteMatrix, rows carry a one-byte length prefix, here followed by shorts.
     */
    public short[][] loadShortMatrix(final String resourcePath) {
        final byte[] header = new byte[4];
        short[][] result;
        try {
            this.inputStream = this.getClass().getResourceAsStream(resourcePath);
            new DataInputStream(this.inputStream).readFully(header);
            byte[] body = new byte[this.renderer.readInt(header) - 4];
            new DataInputStream(this.inputStream).readFully(body);
            this.inputStream.close();
            this.inputStream = null;
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(body));
            result = new short[dataInputStream.readInt()][];
            for (int i = 0; i < result.length; ++i) {
                result[i] = new short[dataInputStream.readByte()];
                for (int j = 0; j < result[i].length; ++j) {
                    result[i][j] = dataInputStream.readShort();
                }
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        this.renderer.collectGarbage();
        return result;
    }

    // reads the int table from the resource; the values are not kept
    public void verifyIntArray(final String resourcePath, final int[] array) {
        final byte[] header = new byte[4];
        try {
            this.inputStream = this.getClass().getResourceAsStream(resourcePath);
            new DataInputStream(this.inputStream).readFully(header);
            byte[] body = new byte[this.renderer.readInt(header) - 4];
            new DataInputStream(this.inputStream).readFully(body);
            this.inputStream.close();
            this.inputStream = null;
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(body));
            final int[] values = new int[dataInputStream.readInt()];
            for (int i = 0; i < values.length; ++i) {
                values[i] = dataInputStream.readInt();
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        // Unlike the loaders, this calls collectGarbage even when the read failed.
        this.renderer.collectGarbage();
    }

    // script records are five ints long: type, group, area, param, scene
    public int findEntryIndex(final int group, final int area) {
        // Returns the record number, not the int offset: a match at offset 15 gives 3. It returns
        // -1 when no record has both the group and the area.
        int index = -1;
        for (int i = 0; i < GameData.scriptTable.length; i += 5) {
            if (GameData.scriptTable[i + 1] == group) {
                if (GameData.scriptTable[i + 2] == area) {
                    index = i / 5;
                    break;
                }
            }
        }
        return index;
    }

    /**
     * Plays the current script event only when its trigger holds for the hero. Type 0 fires on
     * defeat, type 2 at 50 percent health or less, and type 3 at 20 or less; any other type never
     * fires here.
     */
    public void checkTriggerFor(final Hero hero) {
        if (this.scriptChainDone || this.currentStep < 0) {
            return;
        }
        int n = -1;
        switch (GameData.scriptTable[this.currentStep * 5]) {
            case 0: {
                if (hero.defeated) {
                    n = this.currentStep;
                    break;
                }
                break;
            }
            case 2: {
                if (hero.hpPercent <= 50) {
                    n = this.currentStep;
                    break;
                }
                break;
            }
            case 3: {
                if (hero.hpPercent <= 20) {
                    n = this.currentStep;
                    break;
                }
                break;
            }
        }
        if (n >= 0) {
            this.advanceToNext();
        }
    }

    /**
     * Plays the current event whatever its type, as long as a chain is still active.
     */
    public void tryAdvance() {
        if (this.scriptChainDone || this.currentStep < 0) {
            return;
        }
        this.advanceToNext();
    }

    /**
     * Starts the current record's event, then keeps the chain only if the next record has the same
     * group (taskId) and the same area (currentArea). For example, records 4 and 5 both for
     * group 2 and area 1 let 5 follow 4, and a differing record 6 ends the chain at -1.
     */
    public void advanceToNext() {
        this.startEvent(this.currentStep);
        ++this.currentStep;
        if (this.currentStep * 5 < GameData.scriptTable.length) {
            if (GameData.scriptTable[this.currentStep * 5 + 1] != this.taskId || GameData.scriptTable[this.currentStep * 5 + 2] != this.currentArea) {
                this.scriptChainDone = true;
                this.currentStep = -1;
            }
        }
        else {
            this.scriptChainDone = true;
            this.currentStep = -1;
        }
    }

    /**
     * Resets the event's step, timer and actors, and takes its type and param from the script
     * record. The step count comes from the number of lines in GameData.storyScripts for that id,
     * so that table needs an entry for every id started, including 58.
     */
    public void startEvent(final int eventId) {
        this.storyEventId = eventId;
        this.storyEventType = (byte)GameData.scriptTable[this.storyEventId * 5];
        this.eventActors = null;
        this.storyStep = 0;
        this.attackFrame = 0;
        this.storyStepCount = (byte)GameData.storyScripts[this.storyEventId].length;
        this.storyNextState = this.currentState;
        this.counterParam = (byte)GameData.scriptTable[this.storyEventId * 5 + 3];
        // Event 58, which tryTakeExit starts, is played as type 1 whatever its record holds.
        if (this.storyEventId == 58) {
            this.storyEventType = 1;
        }
        // A type 4 event gets scene 22 and one freshly set-up actor; a type 5 event takes its
        // scene from field 4 of the record; every other type keeps currentState.
        if (this.storyEventType == 4) {
            this.storyNextState = 22;
            this.eventActors = new Enemy[1];
            for (int i = 0; i < this.eventActors.length; ++i) {
                this.eventActors[i] = new Enemy();
            }
            this.eventActors[0].setup(27, 3, -110, 5, -1, 0, 4);
        }
        if (this.storyEventType == 5) {
            this.storyNextState = (byte)GameData.scriptTable[this.storyEventId * 5 + 4];
        }
        this.setState(28, 2);
    }

    public boolean isFinished() {
        // Holds once storyStep has reached storyStepCount; storyStep is advanced outside these
        // methods.
        return this.storyStep >= this.storyStepCount;
    }

    public boolean isLastFrame() {
        // With three steps this holds only at step 2, and only for type 4 events.
        return this.storyEventType == 4 && this.storyStep == this.storyStepCount - 1;
    }

    public void resetState() {
        this.setState(22, 2);
    }

    // moves a cursor: 0/1 step back/forward wrapping over count, 2/3 step inside a row of length step
    public byte wrapIndex(int index, final int mode, final int step, final int count) {
        // With step 3 and count 9, mode 0 takes 1 to -2 and wraps it to 7, and mode 1 takes 8 to
        // 11 and wraps it to 2.
        switch (mode) {
            case 0: {
                index -= step;
                if (index < 0) {
                    index += count;
                    break;
                }
                break;
            }
            case 1: {
                index += step;
                if (index >= count) {
                    index -= count;
                    break;
                }
                break;
            }
            case 2: {
                // Moves within a row of length step: index 3 gives 3 + 2 = 5, the end of its row.
                // Only index 0 of row 0 yields -1, because Java's % keeps the sign, and that case
                // is set to step - 1.
                index = (byte)(index / step * step + (index - 1) % step);
                if (index < 0) {
                    index = step - 1;
                    break;
                }
                break;
            }
            case 3: {
                // Index 5 with step 3 gives 3 + 0 = 3, wrapping to the start of its row.
                index = (byte)(index / step * step + (index + 1) % step);
                break;
            }
        }
        return (byte)index;
    }

    /**
     * Changes the index only when it is above limit. Mode 0 steps back one row, mode 1 adds step
     * minus offset, mode 2 pins it to limit, and mode 3 drops it to the start of its row (7 with
     * step 3 becomes 6).
     */
    public byte clampIndex(int index, final int mode, final int step, final int offset, final int limit) {
        if (index > limit) {
            switch (mode) {
                case 0: {
                    index -= step;
                    break;
                }
                case 1: {
                    index += step - offset;
                    break;
                }
                case 2: {
                    index = limit;
                    break;
                }
                case 3: {
                    index = index / step * step;
                    break;
                }
            }
        }
        return (byte)index;
    }

    /**
     * Turns an enchant kind into a percent added to critChance: kinds 29, 30 and 31 give 10, 20
     * and 40, and every other kind gives 0.
     */
    public byte getItemBonus(final int kind) {
        if (kind <= 0) {
            return 0;
        }
        if (kind == 29) {
            return 10;
        }
        if (kind == 30) {
            return 20;
        }
        if (kind == 31) {
            return 40;
        }
        return 0;
    }

    public int lookupIndex(final int first, final int second, final int level) {
        // Packs the two values into an array and passes them with the level to
        // computeNextLevelCost.
        return this.computeNextLevelCost(level, new int[] { first, second });
    }

    /**
     * Only one earlier mode is kept, so a second push before a pop overwrites it and the first
     * saved mode is lost.
     */
    public void pushState(int state) {
    	this.prevState = this.comboStep;
        this.comboStep = (byte)state;
    }

    public void popState() {
        this.comboStep = this.prevState;
    }

    /**
     * Creates ten slots per equipment kind, eight for slot order, values and flags, and ten for
     * inventory. The type arrays and campaignProgress are passed to the fill helpers with -1, and
     * campaignProgress[0] is then set to 0.
     */
    public void allocArrays() {
        this.weaponIds = new byte[10];
        this.fillBytes(this.weaponIds, -1);
        this.slotCountsA = new byte[10];
        this.weaponSkills = new int[10];
        this.weaponAttacks = new int[10];
        this.armorIds = new byte[10];
        this.fillBytes(this.armorIds, -1);
        this.slotLevels = new byte[10];
        this.armorSkills = new int[10];
        this.armorDefenses = new int[10];
        this.armorHps = new int[10];
        this.steedIds = new byte[10];
        this.fillBytes(this.steedIds, -1);
        this.slotCountsC = new byte[10];
        this.steedSkills = new int[10];
        this.steedDefenses = new int[10];
        this.steedStaminas = new int[10];
        this.weaponSlot = (byte)GameData.playerInit[4];
        this.armorSlot = (byte)GameData.playerInit[5];
        this.steedSlot = (byte)GameData.playerInit[6];
        // initFirstSlot sets all three equipment indices to 0, so the playerInit values read just
        // above do not survive this method.
        this.initFirstSlot();
        this.playerLevel = (byte)GameData.playerInit[19];
        this.expPoints = 0;
        this.campaignProgress = new int[8];
        this.fillInts(this.campaignProgress, -1);
        this.campaignProgress[0] = 0;
        this.bestStats = new int[10];
        this.campaignRanks = new int[8];
        this.savedStages = new byte[8];
        this.currentLevel = 0;
    }

    public void initFirstSlot() {
        this.weaponSlot = 0;
        this.armorSlot = 0;
        this.steedSlot = 0;
        // The loop runs once and fills slot 0 from row 0 of each gear table: column 0 gives the
        // type, column 1 the main value, and column 3 the armor health or accessory effect. Column
        // 2 is not read.
        for (int i = 0; i < 1; ++i) {
            int slot = i;
            this.weaponIds[slot] = (byte)GameData.weaponStats[i * GameData.weaponStride];
            this.slotCountsA[slot] = 0;
            this.weaponSkills[slot] = 0;
            this.weaponAttacks[slot] = GameData.weaponStats[i * GameData.weaponStride + 1];
            this.armorIds[slot] = (byte)GameData.armorStats[i * GameData.armorStride + 0];
            this.slotLevels[slot] = 0;
            this.armorSkills[slot] = 0;
            this.armorDefenses[slot] = GameData.armorStats[i * GameData.armorStride + 1];
            this.armorHps[slot] = GameData.armorStats[i * GameData.armorStride + 3];
            this.steedIds[slot] = (byte)GameData.horseStats[i * GameData.horseStride + 0];
            this.slotCountsC[slot] = 0;
            this.steedSkills[slot] = 0;
            this.steedDefenses[slot] = GameData.horseStats[i * GameData.horseStride + 1];
            this.steedStaminas[slot] = GameData.horseStats[i * GameData.horseStride + 3];
        }
    }

    /**
     * Fills the existing arrays in the exact order writeState writes them, with no lengths stored.
     * The arrays must already have the sizes allocArrays gives them, which makes the record 501
     * bytes long.
     */
    public void readState(final DataInputStream dataInputStream) throws IOException {
        this.readByteArray(dataInputStream, this.weaponIds);
        this.readByteArray(dataInputStream, this.slotCountsA);
        this.readIntArray(dataInputStream, this.weaponSkills);
        this.readIntArray(dataInputStream, this.weaponAttacks);
        this.readByteArray(dataInputStream, this.armorIds);
        this.readByteArray(dataInputStream, this.slotLevels);
        this.readIntArray(dataInputStream, this.armorSkills);
        this.readIntArray(dataInputStream, this.armorDefenses);
        this.readIntArray(dataInputStream, this.armorHps);
        this.readByteArray(dataInputStream, this.steedIds);
        this.readByteArray(dataInputStream, this.slotCountsC);
        this.readIntArray(dataInputStream, this.steedSkills);
        this.readIntArray(dataInputStream, this.steedDefenses);
        this.readIntArray(dataInputStream, this.steedStaminas);
        this.weaponSlot = dataInputStream.readByte();
        this.armorSlot = dataInputStream.readByte();
        this.steedSlot = dataInputStream.readByte();
        this.playerLevel = dataInputStream.readByte();
        this.expPoints = dataInputStream.readInt();
        this.readIntArray(dataInputStream, this.campaignProgress);
        this.readIntArray(dataInputStream, this.bestStats);
        this.readIntArray(dataInputStream, this.campaignRanks);
        this.readByteArray(dataInputStream, this.savedStages);
        this.currentLevel = dataInputStream.readByte();
    }

    public void writeState(final DataOutputStream dataOutputStream) throws IOException {
        this.writeByteArray(dataOutputStream, this.weaponIds);
        this.writeByteArray(dataOutputStream, this.slotCountsA);
        this.writeInts(dataOutputStream, this.weaponSkills);
        this.writeInts(dataOutputStream, this.weaponAttacks);
        this.writeByteArray(dataOutputStream, this.armorIds);
        this.writeByteArray(dataOutputStream, this.slotLevels);
        this.writeInts(dataOutputStream, this.armorSkills);
        this.writeInts(dataOutputStream, this.armorDefenses);
        this.writeInts(dataOutputStream, this.armorHps);
        this.writeByteArray(dataOutputStream, this.steedIds);
        this.writeByteArray(dataOutputStream, this.slotCountsC);
        this.writeInts(dataOutputStream, this.steedSkills);
        this.writeInts(dataOutputStream, this.steedDefenses);
        this.writeInts(dataOutputStream, this.steedStaminas);
        dataOutputStream.writeByte(this.weaponSlot);
        dataOutputStream.writeByte(this.armorSlot);
        dataOutputStream.writeByte(this.steedSlot);
        dataOutputStream.writeByte(this.playerLevel);
        dataOutputStream.writeInt(this.expPoints);
        this.writeInts(dataOutputStream, this.campaignProgress);
        this.writeInts(dataOutputStream, this.bestStats);
        this.writeInts(dataOutputStream, this.campaignRanks);
        this.writeByteArray(dataOutputStream, this.savedStages);
        dataOutputStream.writeByte(this.currentLevel);
    }

    /**
     * Reads exactly array.length bytes into the given array, so the caller's array sets how much
     * of the stream is read.
     */
    public void readByteArray(final DataInputStream dataInputStream, final byte[] array) throws IOException {
        for (int i = 0; i < array.length; ++i) {
            array[i] = dataInputStream.readByte();
        }
    }

    public void readIntArray(final DataInputStream dataInputStream, final int[] array) throws IOException {
        for (int i = 0; i < array.length; ++i) {
            array[i] = dataInputStream.readInt();
        }
    }

    /**
     * Writes each byte with no length prefix, so the reader must already know the array size.
     */
    public void writeByteArray(final DataOutputStream dataOutputStream, final byte[] array) throws IOException {
        for (int i = 0; i < array.length; ++i) {
            dataOutputStream.writeByte(array[i]);
        }
    }

	/*
	 * Runs the in-game task flow, together with the timers, meters and object pools it needs.
	 * openCampaignList prepares the task list. handleCampaignKey and beginStep pick a level and step, and
	 * prepareStep loads its stage data. loadTask and loadTaskData then read the task's condition rows
	 * and build paired counters in taskCounters and taskMatchValues. During play, matchProgress, matchKey
	 * and advanceProgress bump those counters, and checkCompletion folds them into taskStatus. Key presses
	 * go through a small queue: queueHint appends, and updateHintQueue promotes the head into activeHint
	 * each tick. Energy, unit HP, combo, dialog and floating-number effects each keep their own
	 * counters, advanced by the tick methods.
	 */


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
     * switch below. With action 10 and taskStatus not 2, target stays 2 unless type 12 is tracked, in
     * which case its target becomes the event. With taskStatus 2 the target is -1, so loadTask runs
     * instead. Actions 13 and 15 always reach the switch.
     */
    public void handleBuildingAction(int action) {
        // A target of -1 means no event, which sends control to the action switch.
        byte target;
        if (action == 10) {
            target = 2;
            if (taskStatus == 1 && hasSkip != 0) {
                queueHint(28);
                return;
            }
            if (taskId == 4 && saveValues[0] == 0 && currentLevel == 0 && campaignStage == 1) {
                selectOption(0);
                return;
            }
            if (taskStatus != 2) {
				// The task text is reloaded here because entries 2 and 3 are copied into the
				// shared menu and hint tables right after.
				GameData.taskText = readTextLines("/data/task/task" + formatTaskId(taskId) + ".xtx");
                GameData.storyTexts[6] = GameData.taskText[2];
                GameData.hintTitles[10] = GameData.taskText[3];

                // taskCounters[12] being 0 or more means the task has a type-12 condition, whose
                // first argument is stored in taskMatchValues[12].
                if (taskStatus == 1 && taskCounters[12] >= 0) {
                    target = (byte) taskMatchValues[12];
                    startEvent(target);
                    storyNextState = 22;
                    return;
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
            returnStage = currentStage;
            switch (action) {
                case 10:
                    loadTask();
                    break;
                case 13: {
                    openFollowSelect();
                    break;
                }
                case 15:
                    openSingleGeneral();
                    break;
                default:
            }
        }
    }

    public byte findFreeWeaponSlot() {
        return firstFreeIndex(weaponIds);
    }

    public byte findFreeHorseSlot() {
        return firstFreeIndex(steedIds);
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

    public byte findFreeArmorSlot() {
        return firstFreeIndex(armorIds);
    }

    public void setActiveHint(byte hint) {
        // Resetting hintTimer restarts the hold count, so the new hint is held for the full
        // hintDuration window.
        this.activeHint = hint;
        hintTimer = 0;
    }

    /**
     * Stores the key in the first empty position, unless the entry just before it holds the same
     * key. If every position is taken, the key is dropped. Example: with {10,-1,-1}, queueHint(10)
     * finds position 1, sees 10 before it and stores nothing.
     */
    public void queueHint(int hint) {
        for (int idx = 0; idx < hintQueue.length; idx++) {
            if (hintQueue[idx] >= 0) {
                continue;
            }
            // a hint is not queued twice in a row
            if (idx == 0) {
                hintQueue[idx] = (byte) hint;
            } else if (idx > 0 && hintQueue[idx - 1] != hint) {
                hintQueue[idx] = (byte) hint;
            }
            break;
        }
    }

    public void clearHints() {
        for (int idx = 0; idx < hintQueue.length; idx++) {
            hintQueue[idx] = -1;
        }
        activeHint = -1;
    }

    /**
     * Called once per tick. A promoted key stays in activeHint until hintTimer passes hintDuration; the
     * next call then promotes the following key. With hintDuration 2, a key is active for three
     * calls, cleared on the fourth, and the next key appears on the fifth.
     */
    public void updateHintQueue() {

        // Once hintQueuePaused is set, the queue stops advancing whenever hintTimer equals finishDelay.
        if (hintQueuePaused > 0 && hintTimer == finishDelay) {
            return;
        }

        if (activeHint >= 0) {
            if (++hintTimer > hintDuration) {
                hintTimer = 0;
                activeHint = -1;
            }
        } else if (hintQueue[0] >= 0) {
            setActiveHint(hintQueue[0]);
            // Shifts the rest forward one place and frees the last position, so arrival order is
            // kept.
            for (int idx = 0; idx < hintQueue.length - 1; idx++) {
                hintQueue[idx] = hintQueue[idx + 1];
            }
            hintQueue[hintQueue.length - 1] = -1;
        }

        // hintQueuePaused is set only on the tick key 13 is promoted, because hintTimer is 0 only then.
        if (activeHint == 13 && hintTimer == 0) {
            hintQueuePaused = 1;
        }
    }

    /**
     * Loads saved data before building the menu, because handleCampaignKey reads campaignProgress and savedStages.
     * Moving the cursor up and then down leaves currentLevel where it was, with wraparound
     * included. It also pulls the scroll offset campaignScroll back inside the visible window. taskId
     * and taskStatus of -1 mark that no task is loaded yet.
     */
    public void openCampaignList() {
        loadSaveRecord();
        loadRecordStore();
        clearHints();
        stageListOpen = 0;
        handleCampaignKey(0);
        handleCampaignKey(1);
        setState(12, 2);
        taskId = -1;
        taskStatus = -1;
		GameData.campaignIntros = readTextLines("/data/task/fight1.xtx");
    }

    public void closeCampaignList() {
        GameData.campaignIntros = null;
        setState(4, 2);
    }

    /**
     * In stageListOpen 0, ops 0 and 1 move through the task list with wraparound, and campaignScroll keeps the
     * cursor inside visibleRows. Example: 10 tasks, 4 rows, cursor 5, campaignScroll 2; op 1 gives cursor
     * 6, and since 2 is below 6-4+1, campaignScroll becomes 3. Ops 4 and 5 open the chosen task, and op 6
     * ends the task list. In stageListOpen 1, ops 4 and 5 start the step and op 6 returns to the list.
     */
    private void handleCampaignKey(int op) {
        if (stageListOpen == 0) {
            switch (op) {
                case 6:
                    closeCampaignList();
                    break;
                case 0:
                    if (--currentLevel < 0) {
                        currentLevel = (byte) (GameData.campaignNames.length - 1);
                        campaignScroll = (byte) (GameData.campaignNames.length - visibleRows);
                    } else {
                        if (campaignScroll > currentLevel) {
                            campaignScroll = currentLevel;
                        }
                    }
                    break;
                case 1:
                    if (++currentLevel >= GameData.campaignNames.length) {
                        currentLevel = 0;
                        campaignScroll = 0;
                    } else {
                        if (campaignScroll < currentLevel - visibleRows + 1) {
                            campaignScroll = (byte) (currentLevel - visibleRows + 1);
                        }
                    }
                    break;
                default:
                    if (op == 4 || op == 5) {
                        // A negative queue entry marks a task that cannot be opened; key 9 is
                        // queued instead of entering it.
                        if (campaignProgress[currentLevel] < 0) {
                            queueHint(9);
                            return;
                        }
                        stageListOpen = 1;
                        stageIds = null;
                        // stageRanges holds a (first frame, count) pair per level; a pair of 12
                        // and 3 gives stageIds {12,13,14}.
                        stageIds = new byte[GameData.stageRanges[currentLevel * 2 + 1]];
                        for (int j = 0; j < stageIds.length; j++) {
                            stageIds[j] = (byte) (GameData.stageRanges[currentLevel * 2] + j);
                        }
                        campaignStage = savedStages[currentLevel];
                        tickCount = 50;
                    }
            }
        } else {
            switch (op) {
                default:
                    if (op == 4 || op == 5) {
                        hotspotCount = 0;
                        beginStep();
                        startLoadScript(1);
                        targetRow = 0;
                    }
                    break;
                case 6:
                    stageListOpen = 0;
            }
        }
    }

    /**
     * campaignStage is clamped to the last stage, and onLastStage 1 marks that the last stage was
     * reached. Progress state is then reset before the stage loads. The player is placed at
     * mapExtras entries 7, 8 and 9 (x, y, direction), and returnX and returnY keep the same spot.
     */
    private void beginStep() {
        if (campaignStage >= stageIds.length - 1) {
            onLastStage = 1;
            campaignStage = (byte) (stageIds.length - 1);
        } else {
            onLastStage = 0;
        }
        stageCleared = 0;
        stageId = stageIds[campaignStage];
        prepareStep(currentLevel, campaignStage);
        taskStatus = 0;
        taskState = -1;
        scriptChainDone = false;
        currentStep = -1;
        applyEquipment(0);
        resetStats();
        computeStats();
        player.setMaxHp(playerMaxHp);
        lastStep = -1;
        returnX = GameData.mapExtras[7];
        returnY = GameData.mapExtras[8];
        player.x = GameData.mapExtras[7];
        player.y = GameData.mapExtras[8];
        player.facing = (byte) GameData.mapExtras[9];
    }

    /**
     * The stage number is level plus one. stageData holds three shorts per frame; the first is the
     * task index, and the first plus the second gives taskEnd. Example: entries 40 and 5 give
     * taskId 40 and taskEnd 45.
     */
    private void prepareStep(int level, int index) {
        loadStage(level + 1);
        int base = stageIds[index] * 3;
        computeStats();
        enterLevel(returnArea);
        taskId = GameData.stageData[base];
        taskEnd = GameData.stageData[base] + GameData.stageData[base + 1];
    }

    /**
     * Condition data is reloaded only when taskStatus is not 2, so a task whose conditions were all
     * met keeps its counters. comboStep is 0 by default, 1 when taskStatus is 2, and 2 when taskStatus is
     * 1 or 3.
     */
    public void loadTask() {
        targetRow = 0;
        returnArea = (byte) currentArea;
        mainTaskId = taskId;
        if (taskStatus != 2) {
            loadTaskData();
        }

		GameData.taskText = readTextLines("/data/task/task" + formatTaskId(taskId) + ".xtx");

        // While taskStatus is 1, the completion check is rerun on re-entry using the current
        // currentArea.
        if (taskStatus == 1) {
            checkCompletion();
        }
        comboStep = 0;
        if (taskStatus == 2) {
            comboStep = 1;
        }
        if (taskStatus == 1 || taskStatus == 3) {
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
     * The entry after the matched tile in the path_map row for taskId becomes nextState; it is
     * -1 when currentArea has no tile entry.
     */
    public void enterStep() {
        setState(22, 2);
        if (taskStatus == 1) {
            queueHint(10);

            if (taskId == 5 || taskId == 134) {
                autoRageRefill = 1;
                refillEnergyIfReady();
                queueHint(11);
            }
        }

        if (findTileEntry(currentArea) >= 0) {
            nextState = GameData.path_map[taskId][findTileEntry(currentArea) + 1];
        } else {
            nextState = -1;
        }
    }

    /**
     * task.data holds four shorts per task: kind, first condition row, row count and next level.
     * condition.data holds three shorts per row. Example: with taskId 2, taskData[9] set to 30
     * and taskData[10] set to 2, rows 30 and 31 are copied from condData[90..95]. The counters are
     * rebuilt with -1 before initConditions, which starts tracking only the types listed.
     */
    public void loadTaskData() {
        scriptChainDone = false;
        currentStep = -1;
        short[] taskData = loadShortArray("/data/task/task.data");
        short[] condData = loadShortArray("/data/task/condition.data");
        int stride = 4;
        int width = 3;
        taskCounters = null;
        taskMatchValues = null;
        taskCounters = new int[18];
        taskMatchValues = new int[18];
        fillInts(taskCounters, -1);
        conditions = null;
        conditions = new short[taskData[taskId * stride + 2]][width];
        short firstRow = taskData[taskId * stride + 1];
        for (int row = 0; row < conditions.length; row++) {
            for (int col = 0; col < conditions[row].length; col++) {
                conditions[row][col] = condData[(firstRow + row) * width + col];
            }
        }
        taskKind = (byte) taskData[taskId * stride];
        taskReward = taskData[taskId * stride + 3];
        updateLeaderFlag();
        initConditions();
        buildTileFlags();
        renderer.collectGarbage();
    }

    /**
     * Every task variable goes back to its sentinel first. Each condition row then starts its
     * counter at 0 and stores its first argument as the target; a later row of the same type
     * overwrites an earlier one. The code reads conditions[0] below, so a task must have at least
     * one row.
     */
    private void initConditions() {
        hudCounterType = -1;
        hudCounterGoal = -1;
        timerRow = -1;
        message = "";
        requiredArea = -1;
        timerRunState = 0;
        hasSkip = -1;
        pendingIndex = -1;
        fireDelay = -1;
        pendingCount = -1;
        int multiCount = 0;
        // path_map rows are pairs, with the cell index at even positions; cells still at 0 are
        // raised to 1.
        for (int idx = 0; idx < GameData.path_map[taskId].length; idx += 2) {
            if (cellState[GameData.path_map[taskId][idx]] == 0) {
                cellState[GameData.path_map[taskId][idx]] = 1;
            }
        }
        for (int idx = 0; idx < conditions.length; idx++) {
            taskCounters[conditions[idx][0]] = 0;
            taskMatchValues[conditions[idx][0]] = conditions[idx][1];
            if (conditions[idx][0] == 4) {
                if (cellState[conditions[idx][1]] == 3) {
                    cellState[conditions[idx][1]] = 5;
                } else {
                    cellState[conditions[idx][1]] = 2;
                }
                // A second argument of 0 pins the task to one step: the match methods ignore input
                // unless currentArea equals requiredArea.
                if (conditions[idx][2] == 0) {
                    requiredArea = (byte) conditions[idx][1];
                }
            }
            if (conditions[idx][0] == 7) {
                if (findTaskRow() >= 0) {
                    taskState = 1;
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
                GameData.exits[conditions[idx][1]][conditions[idx][2]][0] = 0;
            }
            if (conditions[idx][0] == 9) {
                pendingIndex = (byte) conditions[idx][1];
                pendingCount = GameData.npcCounts[conditions[idx][2]];
                fireDelay = GameData.npcFacings[conditions[idx][2]];
            }
            // Type 17 takes its target from the second argument instead of the first.
            if (conditions[idx][0] == 17) {
                taskMatchValues[conditions[idx][0]] = conditions[idx][2];
            }
        }
        // collects the two arguments of every type-11 condition
        taskMapMarks = new short[multiCount * 2];
        int pairIdx = 0;
        for (int idx = 0; idx < conditions.length; idx++) {
            if (conditions[idx][0] == 11) {
                taskMapMarks[pairIdx * 2] = conditions[idx][1];
                taskMapMarks[pairIdx * 2 + 1] = conditions[idx][2];
                pairIdx++;
            }
        }
        // hudCounterType is set only when the first row's type is in this list, and it records that
        // row's second argument.
        if (indexOfKey(conditions[0][0], new byte[]{1, 2, 3, 5, 6, 8, 10, 15}) >= 0) {
            hudCounterType = conditions[0][0];
            hudCounterGoal = conditions[0][2];
        }
        // timerRow holds the row index (0 or 1) of a type-13 timer condition. A first argument
        // of 1 sets timerRunState -1, which stops the countdown in checkCompletion. The second
        // argument seeds taskCounters[13] as the countdown.
        if (conditions[0][0] == 13) {
            timerRow = 0;
        }
        if (conditions.length >= 2 && conditions[1][0] == 13) {
            timerRow = 1;
        }
        if (timerRow >= 0) {
            if (conditions[timerRow][1] == 1) {
                timerRunState = -1;
            }
            taskCounters[13] = conditions[timerRow][2];
        }
    }

    /**
     * Scans the pursuit table followData in rows of followStride and compares the first entry of
     * each row (its task id) with taskId. It returns the row start, or -1 if no row matches.
     */
    public int findTaskRow() {
        for (int base = 0; base < GameData.followData.length; base += GameData.followStride) {
            if (GameData.followData[base] == taskId) {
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
        if (requiredArea >= 0 && requiredArea != currentArea) {
            return false;
        }

        if (taskCounters[index] >= 0 && value == taskMatchValues[index]) {
            taskCounters[index]++;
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
        if (requiredArea >= 0 && requiredArea != currentArea) {
            return false;
        }

        if (taskCounters[6] >= 0) {
            if (key == 1) {
                key = 0;
            }
            if ((taskMatchValues[6] == 4 || taskMatchValues[6] == 22) && (key == 4 || key == 22)) {
                if (key == taskMatchValues[6]) {
                    taskCounters[6]++;
                } else {
                    taskCounters[6]--;
                }
            } else {
                if (key == taskMatchValues[6]) {
                    taskCounters[6]++;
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
        if (requiredArea >= 0 && requiredArea != currentArea) {
            return;
        }

        if (taskCounters[index] >= 0) {
            if (taskMatchValues[index] < 0) {
                value = taskMatchValues[index];
            }
            if (value == taskMatchValues[index]) {
                taskCounters[index]++;
            }
        }
    }

    /**
     * Builds one flag per condition, and flags[0] becomes the running product of all flags, so it
     * stays 1 only if every flag is 1. Non-special types pass when their counter reaches the
     * second argument; condition {3,7,2} needs two matchProgress(3,7) calls. When everything
     * passes, taskStatus becomes 2 and taskEndTimer is loaded from taskEndDelay.
     */
    public void checkCompletion() {
        byte[] flags = new byte[conditions.length];
        killAllHint = 0;
        for (int idx = 0; idx < conditions.length; idx++) {
            switch (conditions[idx][0]) {
                case 0:
                    // Type 0 passes only when no sprite is still alive and active and respawnsLeft
                    // is 0 or less.
                    if (requiredArea == currentArea) {
                        killAllHint = 1;
                    } else {
                        killAllHint = 0;
                    }
                    if (canProgress() && respawnsLeft <= 0) {
                        flags[idx] = 1;
                        killAllHint = 0;
                    }
                    break;
                case 4:
                    // A second argument of 2 is turned into -1 the first time the step is reached.
                    // From then on the check below passes even after leaving that step.
                    if (currentArea == conditions[idx][1]) {
                        if (conditions[idx][2] == 2) {
                            conditions[idx][2] = -1;
                        } else {
                            flags[idx] = 1;
                        }
                        if (conditions[idx][2] == 1 && !scriptChainDone) {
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
                    // The countdown runs only while timerRunState is 0. Once it drops below 0, the
                    // flag takes the first argument. A first argument of 0 fails the task: taskStatus
                    // becomes 3, key 25 is queued, and the remaining rows are not checked.
                    if (timerRunState == 0) {
                        if (--taskCounters[13] < 0) {
                            flags[idx] = (byte) conditions[idx][1];
                            if (flags[idx] == 0) {
                                taskStatus = 3;
                                queueHint(25);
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
                    // Type 15 mirrors comboHits into its counter and passes once the ticks
                    // reach the second argument.
                    taskCounters[15] = comboHits;
                    if (comboHits >= conditions[idx][2]) {
                        flags[idx] = 1;
                    }
                    break;
                default:
                    if (taskCounters[conditions[idx][0]] >= conditions[idx][2]) {
                        flags[idx] = 1;
                    }
                    break;
            }
            flags[0] *= flags[idx];
        }
        if (flags[0] > 0) {
            taskStatus = 2;
            taskEndTimer = taskEndDelay;
            System.out.println("ok");
        }
    }

    /**
     * Returns true when there is no sprites array, or when no sprite has lives left while active.
     */
    public boolean canProgress() {
        if (enemyUnits == null) {
            return true;
        }
        for (int idx = 0; idx < enemyUnits.length; idx++) {
            if (enemyUnits[idx].delay > 0 && enemyUnits[idx].active) {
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
                    energyHigh += energyLow - 1000;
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
     * while energyLow is at least 225 and below 1000. On failure refillEnergyIfReady runs, and a
     * positive rageRefillBought refills both meters to 1000.
     */
    public boolean trySpendEnergy() {
        if (player.kind != 6 && ultimateAttack == 0 && player.hp > 0) {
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
                    refillEnergyIfReady();
                    if (rageRefillBought > 0) {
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
        if (steedSlot < 0) {
            return;
        }
        steedMaxStamina = (short) steedStaminas[steedSlot];
        steedStamina = steedMaxStamina;
        steedRegen = (short) (steedMaxStamina / 100);
    }

    /**
     * Damage is ignored without an active slot or while the player guards. Reaching 0 HP puts a
     * cell in pool 2 at the player, draws the player according to gameMode, gives up the slot and
     * moves the unit. In mode 1 it also changes state and deactivates the player.
     */
    public void damageUnit(int amount) {
        if (steedSlot < 0 || player.guard != 0) {
            return;
        }
        steedStamina -= amount;
        if (steedStamina <= 0) {
            steedStamina = 0;
            configureCell(2, findFreeSlot(2), 25, 22, player.x, player.y, 1, player.facing);
            if (gameMode == 1) {
                if (kindBeforePursuit >= 3) {
                    reinitPlayer(kindBeforePursuit - 3, player.x, player.y, 1);
                } else {
                    reinitPlayer(kindBeforePursuit, player.x, player.y, 1);
                }
            } else if (gameMode == 7) {
                if (player.kind >= 3) {
                    // In mode 7 the player's form is lowered by 3 before drawing, and that change
                    // stays on the player.
                    player.kind -= 3;
                }
                reinitPlayer(player.kind, player.x, player.y, 1);
            } else {
                reinitPlayer(savedPlayerKind - 3, player.x, player.y, 1);
            }
            if (steedSlot >= 0) {
                markVisited(steedSlot);
            }
            steedSlot = -1;
            player.action = 12;
            moveUnit(player, -1);
            if (gameMode == 1) {
                setState(26, 0);
                player.active = false;
            }
        }
        // Every hit restarts the delay: regenUnit heals only after the timer drops below 100,
        // which is 101 ticks after the hit.
        steedRegenDelay = 200;
    }

    
    /**
     * Each tick lowers steedRegenDelay. Below 100 it adds steedRegen until steedStamina reaches steedMaxStamina,
     * then sets the timer to -1 to stop.
     */
    public void regenUnit() {
        if (steedSlot < 0) {
            return;
        }
        if (steedRegenDelay >= 0) {
            steedRegenDelay--;
            if (steedRegenDelay < 100) {
                steedStamina += steedRegen;
                if (steedStamina >= steedMaxStamina) {
                    steedStamina = steedMaxStamina;
                    steedRegenDelay = -1;
                }
            }
        }
    }

    /**
     * Each new stage also starts a 40-tick cooldown, which tickCooldown counts down to -1.
     */
    private void setComboMilestone(int milestone) {
        achievementLevel = (byte) milestone;
        cooldown = 40;
    }

    private void tickCooldown() {
        if (cooldown >= 0) {
            cooldown--;
        }
    }

    
    /**
     * Thresholds are checked only on multiples of 100. Each one advances achievementLevel only from the
     * stage just before it, so stages are reached in order. Example: comboHits 200 with
     * achievementLevel 0 gives stage 1.
     */
    public void countComboHit() {
        comboHits++;
        if (comboHits % 100 != 0) {
            return;
        }
        if (comboHits == 100 && achievementLevel == -1) {
            setComboMilestone(0);
        } else if (comboHits == 200 && achievementLevel == 0) {
            setComboMilestone(1);
        } else if (comboHits == 500 && achievementLevel == 1) {
            setComboMilestone(2);
        } else if (comboHits == 1000 && achievementLevel == 2) {
            setComboMilestone(3);
        } else if (comboHits == 2000 && achievementLevel == 3) {
            setComboMilestone(4);
        } else if (comboHits == 5000 && achievementLevel == 4) {
            setComboMilestone(5);
        } else if (comboHits == 1000 && achievementLevel == 5) {
            setComboMilestone(6);
        }
    }

    /**
     * comboTimer counts down even while comboCount is still running. When comboCount is 0 and
     * comboTimer has reached 0, the timer parks at -1 and comboHits resets, so countComboHit's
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
            comboHits = 0;
        }
    }

    // each effect takes four ints: remaining time, amount, x, y
    public void tickEffects() {
        // An effect starts at effectLife and its y drops by 2 per tick once its time falls below
        // effectLife-2. With effectLife 10 the time goes 9, 8, 7, and movement starts at 7.
        for (int idx = 0; idx < 60; idx += 4) {
            if (effectSlots[idx] >= 0) {
                effectSlots[idx]--;
                if (effectSlots[idx] < effectLife - 2) {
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

        effectSlots[slot] = effectLife;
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
    public void maybeSpawn(int x, int y, int dropFacing, int count) {
        if (count > 1) {
            spawnUnit(count - 18, x, y, dropFacing, 0);
        }
    }

    /**
     * The roll comes from randomOffset(0, 101). Phases 0, 1, 4 and 5 drop kind 38 below a roll of
     * 20, and phase 2 below a roll of 40. In phase 2, hpPercent of 20 or less picks from
     * randomOffset(40, 3) instead. Phase 3 always drops kind 43. The drop is shifted 20 units
     * along the unit's x direction.
     */
    public void spawnRandom(int dropSource, int x, int y, int dropFacing, int dropAmount) {
        byte kind = -1;
        int roll = randomOffset(0, 101);
        switch (dropSource) {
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
            spawnUnit(kind, x + Hero.STEP_X[dropFacing] * 20, y, dropFacing, dropAmount);
        }
    }

    /**
     * Pool 3 uses findFreeSlot, which returns 0 when the pool is full, so slot 0 is reused then.
     * Kind 38 is replaced through dialogMap once currentStage is above 2.
     */
    public void spawnUnit(int kind, int x, int y, int dropFacing, int dropAmount) {
        byte slot = findFreeSlot(3);
        if (kind == 38 && currentStage > 2) {
            kind = dialogMap[currentStage];
        }
        configureCell(3, slot, 26, GameData.itemFrames[kind], x, y, -1, dropFacing);
        cells[3][slot].power = kind;
        cells[3][slot].target = dropAmount;
    }

    /**
     * Each slot gets a new Enemy marked fresh, which replaces any object left from earlier use of
     * this pool.
     */
    public void allocSlots(int index) {
        cells[index] = null;
        cells[index] = new Enemy[layerSizes[index]];

        for (int j = 0; j < layerSizes[index]; j++) {
            cells[index][j] = null;
            cells[index][j] = new Enemy();
            cells[index][j].fresh = true;
        }
        // the last cell holds the number of used slots
        cellCounts[index] = new byte[layerSizes[index] + 1];
    }

    /**
     * A 0 in the grid marks a free slot. When none is free, the result is 0, so callers overwrite
     * slot 0.
     */
    private byte findFreeSlot(int type) {
        for (int j = 0; j < layerSizes[type]; j++) {
            if (cellCounts[type][j] == 0) {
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
        if (cells[1] == null) {
            return;
        }

        for (int slot = 0; slot < layerSizes[1]; slot++) {
            if (cellCounts[1][slot] <= 0) {
                continue;
            }
            cells[1][slot].tick();
            updateSpriteBounds(cells[1][slot]);
            Enemy enemy = cells[1][slot];
            if (enemy.hurtBoxValid) {
                for (int other = 0; other < enemyUnits.length; other++) {
                    applyHit(enemy, enemyUnits[other], other);
                }

                applyHit(enemy, player, -1);
            }

            if (!cells[1][slot].active) {
                cellCounts[1][slot] = 0;
                cellCounts[1][layerSizes[1]]--;
            }
        }
    }

	/*
	 * Runs the per-frame game logic: combat, pickups, wave and boss stages, task loading and
	 * end-of-run scoring. Cells live in fixed-size per-layer slot arrays, and cellCounts marks which
	 * slots are in use. Each frame the rebuild/tick methods advance every occupied cell, free dead
	 * slots and sort live cells into the Vectors. The collision checks then read those Vectors, so the
	 * rebuilds must run first. Stage progress is a small state machine: wavePhase steps through waves,
	 * a sprite group and a single final sprite, and taskStatus reports the outcome to the rest of the
	 * game.
	 */

    /**
     * A cell never affects the side whose flag equals its target. For a negative flag, the overlap
     * is tested on hero but the damage, action 12 and knock-back land on the player field. A
     * non-negative flag also needs hero to be collidable and active, and a cell with a negative
     * target deals an extra pickDamage(-1, flag, 0).
     */
    public void applyHit(Enemy cell, Hero hero, int victimIndex) {
        if (cell.target == victimIndex) {
            return;
        }
        if (victimIndex < 0) {
            if (hero.active && boxesOverlap(hero.getBodyBox(), cell.getHurtBox())) {
                player.hp -= cell.power;
                player.action = 12;
                moveUnit(player, -1);
            }
        } else if (hero.overlapping && hero.active && boxesOverlap(hero.getBodyBox(), cell.getHurtBox())) {
            hero.hp -= cell.power;
            if (cell.target < 0) {
                hero.hp -= pickDamage(-1, victimIndex, 0);
            }
            hero.state = 11;
        }
    }

    /**
     * Returns early until layer 0 exists. The lists are cleared first so stale cells from the
     * previous frame never reach checkAttackHits.
     */
    public void rebuildAttackLists() {
        if (cells[0] == null) {
            return;
        }
        attackList.removeAllElements();
        messages.removeAllElements();
        for (int i = 0; i < layerSizes[0]; i++) {
            if (cellCounts[0][i] > 0) {
                cells[0][i].tick();
                updateSpriteBounds(cells[0][i]);
                Enemy cell = cells[0][i];
                // This spawn happens before the liveness check, so a cell of this kind still
                // spawns once on the tick it dies. Power and target of the new layer-1 cell are
                // written after configureCell.
                if (cell.kind == 6 && cell.animStep == 30) {
                    byte slot = findFreeSlot(1);
                    configureCell(1, slot, 25, 20, cell.x, cell.y, 1, 1);
                    cells[1][slot].power = pickDamage(0, 0, 0);
                    cells[1][slot].target = 0;
                }
                // Freeing means clearing the slot flag and decrementing the count kept just past
                // the slots; markCellActive reverses both.
                if (!cell.active) {
                    cellCounts[0][i] = 0;
                    cellCounts[0][layerSizes[0]]--;
                } else {
                    // Only kinds 2 and 6 are listed; other live kinds are ticked but reach no
                    // list.
                    switch (cell.kind) {
                        case 2:
                            attackList.addElement(cells[0][i]);
                            break;
                        case 6:
                            messages.addElement(cells[0][i]);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Same slot sweep as rebuildAttackLists for layer 2, without updateSpriteBounds, sorting live
     * cells by group: 1 to drops, 2 to bullets, 3 to enemies.
     */
    public void rebuildSpecialLists() {
        if (cells[2] == null) {
            return;
        }
        enemies.removeAllElements();
        bullets.removeAllElements();
        drops.removeAllElements();
        for (int i = 0; i < layerSizes[2]; i++) {
            if (cellCounts[2][i] > 0) {
                cells[2][i].tick();
                if (!cells[2][i].active) {
                    cellCounts[2][i] = 0;
                    cellCounts[2][layerSizes[2]]--;
                } else {
                    switch (cells[2][i].group) {
                        case 1:
                            drops.addElement(cells[2][i]);
                            break;
                        case 2:
                            bullets.addElement(cells[2][i]);
                            break;
                        case 3:
                            enemies.addElement(cells[2][i]);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Layer 3 is only ticked and cleaned here; collectPickups scans its slots directly instead of
     * through a list.
     */
    public void tickPickups() {
        if (cells[3] == null) {
            return;
        }
        for (int i = 0; i < layerSizes[3]; i++) {
            if (cellCounts[3][i] > 0) {
                cells[3][i].tick();
                updateSpriteBounds(cells[3][i]);
                if (!cells[3][i].active) {
                    cellCounts[3][i] = 0;
                    cellCounts[3][layerSizes[3]]--;
                }
            }
        }
    }

    // the entry just past the last slot holds the number of active cells
    public int activeCellCount(int layer) {
        return cellCounts[layer][layerSizes[layer]];
    }

    /**
     * params must hold at least six values, in setParams order.
     */
    public void setCellParams(int layer, int slot, int[] params) {
        cells[layer][slot].setParams(params[0], params[1], params[2], params[3], params[4], params[5]);
        markCellActive(layer, slot);
    }

    public void configureCell(int layer, int slot, int cellSheet, int animId, int cellX, int cellY, int playCount, int cellFacing) {
        cells[layer][slot].setParams(cellSheet, animId, cellX, cellY, playCount, cellFacing);
        markCellActive(layer, slot);
    }

    /**
     * The live count rises only when the slot was free. Re-configuring an occupied slot, as
     * processAttackCell does on its own index, does not count it twice.
     */
    public void markCellActive(int layer, int slot) {
        if (cellCounts[layer][slot] == 0) {
            cellCounts[layer][slot] = 1;
            cellCounts[layer][layerSizes[layer]]++;
        }
    }

    /**
     * Reads attackList, so it must run after rebuildAttackLists in the same frame. A hit needs the
     * player's position inside the cell's x1..x2 and y1..y2 rectangle and the hurt and body boxes
     * to overlap, and it is skipped while player.state is 13.
     */
    private void checkAttackHits() {
        int count = attackList.size();
        for (int i = 0; i < count; i++) {
            Enemy cell = (Enemy) attackList.elementAt(i);
            if (player.lastAction != 13 && pointInRect(player.x, player.y, cell.hurtBoxLeft, cell.hurtBoxTop, cell.hurtBoxRight, cell.hurtBoxBottom) && boxesOverlap(cell.getHurtBox(), player.getBodyBox())) {
                // push the player back out of the obstacle on the side it entered from
                switch (player.moveDir) {
                    case 0:
                        player.x = cell.hurtBoxRight + 1;
                        break;
                    case 1:
                        player.y = cell.hurtBoxBottom + 1;
                        break;
                    case 2:
                        player.x = cell.hurtBoxLeft - 1;
                        break;
                    case 3:
                        player.y = cell.hurtBoxTop - 1;
                        break;
                    default:
                        break;
                }
                // flip becomes 1 when the player ends up right of the cell's x, 0 otherwise.
                player.facing = player.x > cell.x ? (byte) 1 : (byte) 0;
                player.action = 13;
                player.hp--;
                moveUnit(player, -1);
            }
        }
    }

    /**
     * Works like applyHit, but without the collidable/active checks. Both branches deal
     * pickDamage(cell.target, flag, 1) to hero itself: a negative flag sets action 12, otherwise
     * anim 11.
     */
    public void applyEffect(Hero hero, Enemy cell, int victimIndex) {
        if (victimIndex == cell.target) {
            return;
        }
        if (victimIndex < 0) {
            if (boxesOverlap(hero.getBodyBox(), cell.getHurtBox())) {
                hero.action = 12;
                hero.hp -= pickDamage(cell.target, victimIndex, 1);
            }
        } else if (boxesOverlap(hero.getBodyBox(), cell.getHurtBox())) {
            hero.state = 11;
            hero.hp -= pickDamage(cell.target, victimIndex, 1);
        }
    }

    /**
     * Acts only while player.attackFront is set, the cell kind is non-negative and the player's
     * attack box overlaps the cell's hurt box. Kinds 0 and 1 call spawnRandom with 4 and 5. Kind 3
     * passes its extra value to maybeSpawn. Kind 5 returns -1 at once and leaves the cell
     * untouched.
     */
    private int processAttackCell(int index) {
        Enemy cell = cells[0][index];
        if (player.attackFront && cell.kind >= 0 && boxesOverlap(player.getAttackBox(), cell.getHurtBox())) {
            if (cell.kind <= 1) {
                spawnRandom(4 + cell.kind, cell.x, cell.y, cell.facing, expRewards[1]);
            }
            if (cell.kind == 3) {
                maybeSpawn(cell.x, cell.y, cell.facing, cell.dropCode);
            }
            if (cell.kind == 5) {
                return -1;
            }
            if (taskStatus == 1) {
                matchKey(cell.lock);
            }
            // The same slot is reused for the hit frame taken from hitFrames at kind*4. The
            // seventh argument is -1 for kind 4 and 1 otherwise, because kind 5 has already
            // returned.
            configureCell(0, index, 26, GameData.hitFrames[cell.kind * 4], cell.x, cell.y, cell.kind != 4 && cell.kind != 5 ? 1 : -1, cell.facing);
        }
        // Read after the slot was reconfigured, so it reflects whatever setParams left in kind.
        return cell.kind;
    }

    /**
     * applyPickup always returns -1, so the trigger is decided by liveness, player hp >= 0 and the
     * player's position inside the left2..bottom2 rectangle. Because of short-circuit evaluation
     * the effect applies only once those pass.
     */
    private void collectPickups() {
        for (int i = 0; i < layerSizes[3]; i++) {
            if (cellCounts[3][i] > 0) {
                Enemy cell = cells[3][i];
                if (cell.active && player.hp >= 0 && pointInRect(player.x, player.y, cell.touchLeft, cell.touchTop, cell.touchRight, cell.touchBottom) && applyPickup(cell.power, cell.target) < 0) {
                    if (taskStatus == 1) {
                        // During taskStatus 1, matchProgress is credited once per unit of the cell's
                        // target.
                        for (int j = 0; j < cell.target; j++) {
                            matchProgress(3, cell.power);
                        }
                    }
                    showDialog(cell.power, cell.target);
                    // Marked dead here; tickPickups frees the slot on its next pass.
                    cells[3][i].active = false;
                    cells[3][i].kind = -1;
                }
            }
        }
    }

    /**
     * The effect code is taken from itemTypes at index i, offset by 32; j is only used by codes
     * 5 to 8.
     */
    private byte applyPickup(int pickupCode, int pickupAmount) {
        switch (GameData.itemTypes[pickupCode] - 32) {
            case 0:
                // Raises only one reserve per call: energyLow first, and energyHigh only when
                // energyLow is already at least 1000.
                if (energyLow < 1000) {
                    energyLow = 1000;
                    break;
                }
                if (energyHigh < 1000) {
                    energyHigh = 1000;
                }
                break;
            case 1:
                // Integer division comes first: maxValue 250 gives 25*3 = 75, while maxValue 19
                // gives 1*3 = 3.
                healPlayer(player.maxHp / 10 * 3);
                break;
            case 2:
                healPlayer(player.maxHp >> 1);
                break;
            case 3:
                player.hp = player.maxHp;
                break;
            case 4:
                chestCount++;
                break;
            case 5:
            case 6:
            case 7:
            case 8:
                addExperience(pickupAmount);
                break;
            default:
                break;
        }
        return -1;
    }

    /**
     * Clamps only at the top: a sum above maxValue is cut to maxValue, and there is no lower
     * bound.
     */
    public void healPlayer(int healAmount) {
        player.hp += healAmount;
        if (player.hp > player.maxHp) {
            player.hp = player.maxHp;
        }
    }

    public boolean tryStartSlowdown(int slowTicks) {
        if (slowMoTimer >= 0) {
            return false;
        }
        slowMoTimer = (byte) slowTicks;
        return true;
    }

    public void decrementFreeze() {
        if (slowMoTimer >= 0) {
            slowMoTimer--;
        }
    }

    public void setHitTimer(int timer) {
        quakeTimer = (byte) timer;
    }

    public void decrementHit() {
        if (quakeTimer >= 0) {
            quakeTimer--;
        }
    }

    public void setShake(byte timer, int amount) {
        shakeTimer = timer;
        effectTimer = amount;
    }

    public void decrementShake() {
        if (shakeTimer >= 0) {
            shakeTimer--;
        }
    }

    /**
     * d holds a rectangle in d[1]..d[4] (x1, y1, x2, y2) and an edge selector in d[8]. Because >>
     * binds looser than -, the midpoint is start + (end - start) / 2: y1 40 and y2 100 give y 70.
     * Edges 1 and 3 leave flip unchanged.
     */
    private void respawnAtExit(Hero sprite, int spriteIndex, short[] exitRecord) {
        switch (exitRecord[8]) {
            case 0:
                sprite.x = exitRecord[1];
                sprite.y = exitRecord[2] + (exitRecord[4] - exitRecord[2] >> 1);
                sprite.moveDir = 2;
                sprite.facing = 0;
                break;
            case 1:
                sprite.x = exitRecord[1] + (exitRecord[3] - exitRecord[1] >> 1);
                sprite.y = exitRecord[2];
                sprite.moveDir = 3;
                break;
            case 2:
                sprite.x = exitRecord[3];
                sprite.y = exitRecord[2] + (exitRecord[4] - exitRecord[2] >> 1);
                sprite.moveDir = 0;
                sprite.facing = 1;
                break;
            case 3:
                sprite.x = exitRecord[1] + (exitRecord[3] - exitRecord[1] >> 1);
                sprite.y = exitRecord[4];
                sprite.moveDir = 1;
                break;
            default:
                break;
        }
        sprite.init(sprite.kind, 0, sprite.frame, sprite.x, sprite.y, sprite.variant, spriteIndex);
        sprite.setMaxHp(enemyMaxHp[sprite.typeIndex]);
    }

    /**
     * Sprites at stage 2 or above never respawn. Each respawn consumes one respawnsLeft, so once it
     * reaches zero nothing more respawns.
     */
    public void respawnAtRandomExit(Hero sprite, int spriteIndex) {
        if (sprite.rank >= 2) {
            return;
        }
        if (respawnsLeft <= 0) {
            return;
        }
        respawnsLeft--;
        int idx = randomOffset(0, GameData.exits[currentArea].length);
        respawnAtExit(sprite, spriteIndex, GameData.exits[currentArea][idx]);
    }

    public void applyScriptAction(Hero caster, int casterIndex, int action, int actionArg) {
        // action is offset by 24. Offsets 2, 7, 8 and 9 do nothing.
        switch (action - 24) {
            case 0:
                soloMoverIndex = (byte) casterIndex;
                soloMoveTimer = (byte) actionArg;
                break;
            case 1:
                setHitTimer(actionArg);
                break;
            case 3:
                // Starts at 1, so sprites[0] survives.
                for (int i = 1; i < enemyUnits.length; i++) {
                    enemyUnits[i].hp = -1;
                }
                break;
            case 4:
                {
                    int entryFacing = 0;
                    // Cells enter at the view's left edge (-cameraX) or, when sp is flipped, at
                    // its right edge (+viewWidth); level 5 is reduced to 2 cells.
                    int entryX = -cameraX;
                    if (caster.facing != 0) {
                        entryFacing = 1;
                        entryX += viewWidth;
                    }
                    if (actionArg == 5) {
                        actionArg = 2;
                    }
                    for (int i = 0; i < actionArg; i++) {
                        byte cellSlot = findFreeSlot(1);
                        configureCell(1, cellSlot, 25, 21, entryX, randomOffset(minY, maxY - minY), 1, entryFacing);
                        // A negative strength produces zero-power cells but still records the
                        // negative value as their target.
                        if (casterIndex < 0) {
                            cells[1][cellSlot].power = 0;
                        } else {
                            cells[1][cellSlot].power = pickDamage(casterIndex, casterIndex, 0);
                        }
                        cells[1][cellSlot].target = casterIndex;
                    }
                    break;
                }
            case 5:
                {
                    if (actionArg == 1) {
                        byte cellSlot = findFreeSlot(1);
                        configureCell(1, cellSlot, 25, 26, player.x, player.y, 1, 0);
                        cells[1][cellSlot].power = pickDamage(casterIndex, casterIndex, 0);
                        cells[1][cellSlot].target = casterIndex;
                        break;
                    }
                    for (int i = 0; i < actionArg; i++) {
                        byte cellSlot = findFreeSlot(1);
                        configureCell(1, cellSlot, 25, 26, randomOffset(-cameraX, viewWidth), randomOffset(minY, maxY - minY), 1, 0);
                        cells[1][cellSlot].power = pickDamage(casterIndex, casterIndex, 0);
                        cells[1][cellSlot].target = casterIndex;
                    }
                    break;
                }
            case 6:
                if (actionArg == 1) {
                    caster.x = randomOffset(-cameraX, viewWidth);
                    caster.y = randomOffset(minY, maxY - minY);
                    break;
                }
                // Places sp level steps behind the player along the player's facing, and copies
                // that facing.
                caster.x = player.x - Hero.STEP_X[player.facing] * actionArg;
                caster.y = player.y;
                caster.facing = player.facing;
                break;
            case 10:
                for (int i = 0; i < enemyUnits.length; i++) {
                    enemyUnits[i].state = 11;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Two passes per spawn row: count the entries whose field 3 is 2, then copy their fields 0, 1,
     * 2 and 4, so each array is exactly sized. For example, entries with field 3 of 2, 1, 2 yield
     * two rows. itemGroups must have no more rows than tileRanges.length / tileRangeStride.
     */
    public void buildSpawnTables() {
        hitboxes = new short[GameData.tileRanges.length / tileRangeStride][][];
        for (int i = 0; i < GameData.itemGroups.length; i++) {
            int count = 0;
            for (int k = 0; k < GameData.itemGroups[i].length; k++) {
                if (GameData.itemGroups[i][k][3] == 2) {
                    count++;
                }
            }
            hitboxes[i] = new short[count][4];
            int idx = 0;
            for (int j = 0; j < GameData.itemGroups[i].length; j++) {
                if (GameData.itemGroups[i][j][3] == 2) {
                    hitboxes[i][idx][0] = GameData.itemGroups[i][j][0];
                    hitboxes[i][idx][1] = GameData.itemGroups[i][j][1];
                    hitboxes[i][idx][2] = GameData.itemGroups[i][j][2];
                    hitboxes[i][idx++][3] = GameData.itemGroups[i][j][4];
                }
            }
        }
    }

    /**
     * Counts entries across all rows whose first field equals id; the arrays come from
     * buildSpawnTables.
     */
    public int countSpawns(int id) {
        int count = 0;
        for (int i = 0; i < hitboxes.length; i++) {
            for (int j = 0; j < hitboxes[i].length; j++) {
                if (hitboxes[i][j][0] == id) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Rows whose first tile's type (read 8 past its id in tileTypes) exceeds 2, and the
     * pendingIndex row, get 3. The attackRanges check then overrides with 4.
     */
    public void buildTileFlags() {
        cellState = new byte[GameData.spawnGroups.length];
        for (int i = 0; i < GameData.spawnGroups.length; i++) {
            if (GameData.spawnGroups[i].length > 0) {
                if (GameData.tileTypes[GameData.spawnGroups[i][0][0] + 7 + 1] > 2) {
                    cellState[i] = 3;
                }
                if (pendingIndex == i) {
                    cellState[i] = 3;
                }
            }
            if (GameData.tileRanges[i * 10 + 7] == 8) {
                cellState[i] = 4;
            }
        }
        // Hotspots of type 4 turn a 3 into 5 and anything else, including 4, into 2. The one whose
        // third field is 0 becomes requiredArea.
        if (currentStage != 0 && conditions != null) {
            for (int i = 0; i < conditions.length; i++) {
                if (conditions[i][0] == 4) {
                    if (cellState[conditions[i][1]] == 3) {
                        cellState[conditions[i][1]] = 5;
                    } else {
                        cellState[conditions[i][1]] = 2;
                    }
                    if (conditions[i][2] == 0) {
                        requiredArea = (byte) conditions[i][1];
                    }
                }
            }
        }
        renderer.loadMapImage(currentStage);
    }

    /**
     * Only answers during taskStatus 1 with taskId inside path_map. Rows are scanned as pairs, so
     * only even positions are compared, and the returned value is that even index.
     */
    public byte findTileEntry(int areaIndex) {
        if (taskId < 0 || taskId >= GameData.path_map.length || taskStatus != 1) {
            return -1;
        }
        for (int i = 0; i < GameData.path_map[taskId].length; i += 2) {
            if (GameData.path_map[taskId][i] == areaIndex) {
                return (byte) i;
            }
        }
        return -1;
    }

    /**
     * The incremented pursuitCursor is recorded for currentLevel before scoring, so the stats screen
     * sees the new progress.
     */
    private void onLevelAdvance() {
        campaignStage++;
        savedStages[currentLevel] = campaignStage;
        updateStats();
        setState(23, 0);
    }

    private void continueAfterEvaluation() {
        if (onLastStage > 0) {
            savedStages[currentLevel] = 0;
            enterCampaignVictory();
        } else {
            beginStep();
            setState(22, 2);
        }
    }

    private void handleEvaluationKey(int key) {
        if (key == KEY_CANCEL) {
            continueAfterEvaluation();
        }
    }

    private void handleRankingKey(int key) {
        switch (key) {
            case 2:
            case 3:
            case 5:
                // Any non-zero value becomes 0, and 0 becomes 1.
                rankingPage = (byte) (rankingPage == 0 ? 1 : 0);
                break;
            case 6:
                setState(4, 2);
                break;
            default:
                break;
        }
    }

    /**
     * Captures startTime, which updateStats measures from, so this must run before updateStats.
     */
    private void resetStats() {
        elapsed = 0;
        startTime = System.currentTimeMillis();
        comboHits = 0;
        maxCombo = 0;
        killCount = 0;
        generalKills = 0;
        duelRound = 0;
        damageTaken = 0;
        damageRatio = 0;
        stageRank = 0;
    }

    private void updateStats() {
        // The millisecond difference is cast to int before dividing, so 95,400 ms gives 95
        // seconds.
        elapsed = (int) (System.currentTimeMillis() - startTime) / 1000;
        statValues[0] = elapsed;
        statValues[1] = maxCombo;
        statValues[2] = killCount;
        statValues[3] = generalKills;
        statValues[4] = damageRatio;
        if (bestStats[0] == 0 || bestStats[0] > statValues[0]) {
            bestStats[0] = statValues[0];
        }
        for (int i = 1; i < 4; i++) {
            if (bestStats[i] < statValues[i]) {
                bestStats[i] = statValues[i];
            }
        }
        // facing3 ends as the bracket of the summed stat scores, e.g. 10+5+1+1+2 = 19 is passed to
        // getRankBracket.
        int total = 0;
        for (int i = 0; i < statValues.length; i++) {
            total += getStatBracket(statValues[i], i);
        }
        stageRank = (byte) getRankBracket(total);
    }

    // a negative first threshold means lower values score better
    private int getStatBracket(int value, int stat) {
        // Four thresholds per stat, of which only the first three are read. With non-negative
        // thresholds 10, 20, 30, a value of 25 stops at i=2 and scores 5, 5 scores 1, and 40 runs
        // past all three and scores 10.
        int i = 0;
        int idx = stat * 4;
        byte[] bracketPoints = {1, 2, 5, 10};
        if (GameData.statThresholds[idx] >= 0) {
            for (i = 0; i < 3; i++) {
                if (value > GameData.statThresholds[idx + i]) {
                    continue;
                }
                break;
            }
        } else {
            // With thresholds -180, -120, -60, a value of 100 stays below 180 and 120 but not 60,
            // so i=2 and it scores 5.
            for (i = 0; i < 3; i++) {
                if (value < -GameData.statThresholds[idx + i]) {
                    continue;
                }
                break;
            }
        }
        return bracketPoints[i];
    }

    /**
     * Counts how many of the first three thresholds the value reaches; ascending thresholds 10,
     * 20, 30 give 2 for 25 and 3 for 30.
     */
    public int getRankBracket(int rankPoints) {
        int i;
        for (i = 0; i < 3 && rankPoints >= GameData.timeThresholds[i]; i++) {
        }
        return i;
    }

    /**
     * Resets wavePhase and drops any earlier snapshot; a new one is taken only in gameMode 1, with
     * coordinates narrowed to short.
     */
    private void snapshotSprites() {
        wavePhase = 0;
        spriteSnapshot = null;
        if (gameMode != 1) {
            return;
        }
        spriteSnapshot = new short[enemyUnits.length * 3];
        for (int i = 0; i < enemyUnits.length; i++) {
            spriteSnapshot[i * 3] = enemyUnits[i].kind;
            spriteSnapshot[i * 3 + 1] = (short) enemyUnits[i].x;
            spriteSnapshot[i * 3 + 2] = (short) enemyUnits[i].y;
        }
    }

    public void updateStage() {
        int i;
        switch (wavePhase) {
            case 0:
                // Each call replays one wave until waveCount are done: sprites are restored from
                // the snapshot and layer 0 gets a cell for every hitbox with a non-negative id.
                if (wavesPlayed < waveCount) {
                    wavesPlayed++;
                    restoreSprites();
                    allocSlots(0);
                    for (i = 0; i < hitboxes[currentArea].length; i++) {
                        if (hitboxes[currentArea][i][0] >= 0) {
                            configureCell(0, findFreeSlot(0), 26, hitboxes[currentArea][i][0], hitboxes[currentArea][i][1], hitboxes[currentArea][i][2], -1, 0);
                        }
                    }
                    break;
                }
                // With no sprite group configured the stage finishes at once (taskStatus 3). Otherwise
                // createSpriteGroup builds the group and itself moves wavePhase to 1.
                if (groupSpriteCount <= 0) {
                    taskStatus = 3;
                    return;
                }
                createSpriteGroup();
                wavePhase = 1;
                break;
            case 1:
                if (canProgress()) {
                    // With no final sprite configured the stage finishes (taskStatus 3); otherwise
                    // createBoss sets wavePhase 2.
                    if (bossKind <= 0) {
                        taskStatus = 3;
                        return;
                    }
                    createBoss();
                    wavePhase = 2;
                    break;
                }
                for (i = 0; i < enemyUnits.length; i++) {
                    // Positions shift by viewWidth - stageWidth each call. Sprites at zero hp or
                    // below are re-marked every call, not just once.
                    enemyUnits[i].x = enemyUnits[i].x - stageWidth + viewWidth;
                    if (enemyUnits[i].hp <= 0) {
                        enemyUnits[i].status = 1;
                        enemyUnits[i].killCounted = 1;
                        enemyUnits[i].action = 14;
                    }
                }
                break;
            case 2:
                // Finishing sets taskStatus 2 and parks the sprite at x -500.
                if (enemyUnits[0].hp <= 0) {
                    taskStatus = 2;
                    enemyUnits[0].x = -500;
                    break;
                }
                enemyUnits[0].x = enemyUnits[0].x - stageWidth + viewWidth;
                break;
            default:
                break;
        }
    }

    /**
     * Replaces the whole sprite array with one sprite whose kind is bossKind, placed viewWidth
     * ahead of the player at y 150, with bossVariant as its variant.
     */
    public void createBoss() {
        enemyUnits = null;
        enemyUnits = new Hero[1];
        enemyUnits[0] = new Hero();
        enemyUnits[0].init(bossKind, 0, 0, player.x + viewWidth, 150, bossVariant, 0);
        enemyUnits[0].setMaxHp(enemyMaxHp[enemyUnits[0].typeIndex]);
        targetIndex = 0;
        wavePhase = 2;
    }

    /**
     * Needs spriteSnapshot to hold three entries per sprite. Each sprite keeps its current frame and
     * gets back its saved kind and position.
     */
    public void restoreSprites() {
        for (int i = 0; i < enemyUnits.length; i++) {
            enemyUnits[i].init(spriteSnapshot[i * 3], 0, enemyUnits[i].frame, spriteSnapshot[i * 3 + 1], spriteSnapshot[i * 3 + 2], enemyUnits[i].variant, i);
        }
    }

    /**
     * Returns false for an empty array.
     */
    public boolean hasActiveSprites() {
        boolean status = false;
        for (int i = 0; i < enemyUnits.length; i++) {
            if (enemyUnits[i].hp > 0) {
                status = true;
                break;
            }
        }
        return status;
    }

    /**
     * Each new sprite starts off-screen at x -50. Its y comes from randomOffset with margins of 5
     * and 10 inside the minY..maxY band, and its maximum from enemyMaxHp by its typeIndex.
     */
    public void createSpriteGroup() {
        enemyUnits = null;
        enemyUnits = new Hero[groupSpriteCount];
        for (int i = 0; i < enemyUnits.length; i++) {
            enemyUnits[i] = new Hero();
            enemyUnits[i].init(randomOffset(20, 3), 0, 0, -50, randomOffset(minY + 5, maxY - minY - 10), 5, i);
            enemyUnits[i].state = 14;
            enemyUnits[i].setMaxHp(enemyMaxHp[enemyUnits[i].typeIndex]);
        }
        wavePhase = 1;
    }

    private void handleFollowSelectKey(int key) {
        switch (key) {
            case 0:
                // The cursor always stays inside the pursuitRows rows starting at pursuitScroll. With 10
                // tasks and pursuitRows 4, moving up from 0 wraps to 9 and scrolls to 6.
                pursuitCursor--;
                if (pursuitCursor < 0) {
                    pursuitCursor = (byte) (GameData.followNames.length - 1);
                    pursuitScroll = (byte) (GameData.followNames.length - pursuitRows);
                    break;
                }
                if (pursuitScroll > pursuitCursor) {
                    pursuitScroll = pursuitCursor;
                }
                break;
            case 1:
                pursuitCursor++;
                if (pursuitCursor >= GameData.followNames.length) {
                    pursuitCursor = 0;
                    pursuitScroll = 0;
                    break;
                }
                // With pursuitRows 4, moving down to row 5 from pursuitScroll 1 raises pursuitScroll to 2,
                // so row 5 is the last visible one.
                if (pursuitScroll < pursuitCursor - pursuitRows + 1) {
                    pursuitScroll = (byte) (pursuitCursor - pursuitRows + 1);
                }
                break;
            case 4:
            case 5:
                // Confirming without an active slot queues key 5 and leaves the menu instead of
                // loading.
                if (steedSlot < 0) {
                    queueHint(5);
                    setState(22, 2);
                    return;
                }
                mainTaskId = taskId;
                frameStep = 0;
                loadLevel(pursuitCursor);
                break;
            case 6:
                setState(22, 2);
                break;
            default:
                break;
        }
    }

    /**
     * Each task is followStride entries: 0 map id, 1 level, 2 frame index, 4 enterLevel argument, 5
     * waveCount, 6 groupSpriteCount, 7 bossKind, 8 bossVariant, 9 starting wavePhase.
     */
    private void loadLevel(int index) {
        int base = index * GameData.followStride;
        if (frameStep > 0) {
            loadTaskData();
        } else {
            taskId = GameData.followData[base];
            GameData.taskText = readTextLines(new StringBuffer().append("/data/task/task").append(formatTaskId(taskId)).append(".xtx").toString());
            GameData.storyTexts[6] = GameData.taskText[2];
            GameData.hintTitles[10] = GameData.taskText[3];
            kindBeforePursuit = player.kind;
            // currentLevel is switched to the task's level only to build its frame list from
            // stageRanges (start, count), then restored before loadTaskData. For example, start 12
            // and count 3 give {12, 13, 14}, and frame index 1 picks 13.
            byte savedLevel = currentLevel;
            byte savedFrame = campaignStage;
            currentLevel = (byte) GameData.followData[base + 1];
            byte[] campaignStageIds = new byte[GameData.stageRanges[currentLevel * 2 + 1]];
            for (int i = 0; i < campaignStageIds.length; i++) {
                campaignStageIds[i] = (byte) (GameData.stageRanges[currentLevel * 2] + i);
            }
            campaignStage = (byte) GameData.followData[base + 2];
            currentLevel = savedLevel;
            loadTaskData();
            stageId = campaignStageIds[campaignStage];
            campaignStage = savedFrame;
        }
        taskStatus = 1;
        if (timerRow >= 0) {
            timerRunState = 0;
        }
        // loadStage must run before stageIds is read, since stageId is taken from it right
        // after.
        reinitPlayer(6, player.x, 0, 0);
        loadStage(GameData.followData[base + 1] + 1);
        stageId = stageIds[campaignStage];
        computeStats();
        enterLevel(GameData.followData[base + 4]);
        wavesPlayed = 0;
        wavePhase = 0;
        waveCount = (byte) GameData.followData[base + 5];
        groupSpriteCount = (byte) GameData.followData[base + 6];
        bossKind = (byte) GameData.followData[base + 7];
        bossVariant = (byte) GameData.followData[base + 8];
        // The task's own starting phase replaces the 0 set above, and the switch builds the
        // matching sprites.
        wavePhase = (byte) GameData.followData[base + 9];
        switch (wavePhase) {
            case 0:
                restoreSprites();
                break;
            case 1:
                createSpriteGroup();
                break;
            case 2:
                createBoss();
                break;
            default:
                break;
        }
        player.setMaxHp(playerMaxHp);
        if (frameStep > 0) {
            setState(22, 2);
        } else {
            startLoadScript(4);
        }
    }

    private void openFollowSelect() {
        if (pursuitCursor < 0) {
            pursuitCursor = 0;
        }
        // currentArea is narrowed to a byte here.
        returnArea = (byte) currentArea;
        targetRow = 1;
        setState(13, 2);
    }

    private void startPause() {
        setState(20, 2);
        pauseTimer = 40;
    }

    /**
     * After startPause, the first 41 calls count 40 down to -1; the 42nd call, and every call
     * after it until cooldown is reset, shows screen 22.
     */
    private void tickPauseCooldown() {
        if (pauseTimer >= 0) {
            pauseTimer--;
        } else {
            setState(22, 2);
        }
    }

	/*
	 * Runs the game's state flow: tutorial prompts, byte-coded scripts that start and stop canvas
	 * entries, random spawn rolls, background music, and an SMS purchase flow whose counters persist
	 * in a record store. Most methods move between state ids through setState(id, 2) and report events
	 * through queueHint. A purchase starts with selectOption, which stores the option in saveVersion
	 * and enters state 34. handleMenuChoice then sends the SMS and onBillingResult sets dirFlag.
	 * confirmSelection applies the purchase when dirFlag is 3, saves both stores and returns to the
	 * state kept in purchaseReturnState.
	 */

	/**
	 * Stores the delay, cut to a byte, in alive and starts a 40-frame countdown that decayTimer
	 * lowers once per call until it reaches -1.
	 */
	private void setKillMilestone(int milestone) {
		killMilestone = (byte)milestone;
		milestoneTimer = 40;
	}


	private void decayTimer() {
		if (milestoneTimer >= 0) --milestoneTimer;
	}

	
	
	/**
	 * computeStats runs before init so that playerMaxHp is current when setMaxHp is called. hp,
	 * maxHp and steedStamina are captured first so that mode 1 can put them back after init has rebuilt
	 * the player.
	 */
	private void reinitPlayer(int type, int x, int y, int keepStats) {
		
		final int savedHp = player.hp;
		final int savedMaxHp = player.maxHp;
		final short savedCurHp = steedStamina;
		{
			computeStats();
			player.init(type, player.facing, 0, x, y, 0, -1);
			player.setMaxHp(playerMaxHp);

			// mode 1 keeps the player's current stats
			if (keepStats == 1) {
				player.hp = savedHp;
				player.maxHp = savedMaxHp;
				steedStamina = savedCurHp;
			}
		}
	}

	private void skipFrame(int amount) {
	}


	private void enterLevelIntro() {
		rebuildDrawList();
		startLoadScript(3);
	}

	private void resetSelection() {
		targetIndex=0;
		setState(22, 2);
	}

	/**
	 * Once duelStartTimer has reached zero, every later call resets the cursor and re-enters state 22
	 * until duelStartTimer is raised again.
	 */
	private void tickDelay() {
		if (duelStartTimer>0) duelStartTimer--;
		else resetSelection();
	}

	public void startDuelMode() {
		duelOpponent=0;
		duelRound=1;
		loadStage(9);
		
		computeStats();
		targetIndex=0;
		enterLevel(0);
	}
	public void startNextDuel() {
		// The title actor cycles with duelRound, so with 4 actor types and duelRound 6 the actor
		// at index 2 is shown.
		duelOpponent=duelRound % GameData.duel.length;
		
		duelStartTimer =100;
		

		enemyUnits[0]=null;
		// Slot 0 gets a fresh Hero, held in state 5 for 100 ticks with no speed, before it is
		// placed through moveUnit.
		enemyUnits[0] = new Hero();
		enemyUnits[0].init(GameData.duel[duelOpponent], 1, 0, 200, 180, GameData.duel1[duelOpponent], 0);
		enemyUnits[0].setMaxHp(enemyMaxHp[enemyUnits[0].typeIndex]);
		enemyUnits[0].state=5;
		enemyUnits[0].timer=100;
		enemyUnits[0].speedY=0;
		enemyUnits[0].speedX=0;
		
		moveUnit(enemyUnits[0], 0);
		
		
		
		player.x=29;
		player.y=178;
		player.facing=0;
		player.speedX=0;
		player.speedY=0;
		
		moveUnit(player, -1);
		// The camera and draw list must be rebuilt after both units have moved, or the intro
		// script would start on stale positions.
		updateCamera();
		rebuildDrawList();
		enterLevelIntro();

	}
	/**
	 * Logs facing3 and counts a step for the current level, then advances currentLevel. Every move
	 * is saved at once through writeSaveRecord.
	 */
	private void recordCampaignWin() {
		campaignRanks[currentLevel] = stageRank;
		campaignProgress[currentLevel++]++;
		// Keeps a window of visibleRows that ends at the new level: for example, with currentLevel
		// 7 and visibleRows 5, campaignScroll becomes at least 3.
		if (campaignScroll<currentLevel - visibleRows+1) campaignScroll = (byte) (currentLevel - visibleRows+1);
		// A negative queue entry marks a level not yet reached; it is set to 0 and key 12 is
		// queued the first time the level is reached.
		if (currentLevel<campaignProgress.length && campaignProgress[currentLevel]<0) {
			campaignProgress[currentLevel]=0;
			queueHint(12);
		}
		writeSaveRecord();
	}

	private void clearCounters() {
		medalsShown = 0;
		medalTicks = 0;
	}

	/**
	 * medalsShown rises once every medalInterval ticks and stops at 5. medalInterval must be nonzero,
	 * because int modulo by zero throws.
	 */
	private void updateTimer() {
		medalTicks++;
		if (medalsShown<5) {
			if (medalTicks%medalInterval==0) {
				medalsShown++;
				setHitTimer(5);
			}
		}
		decrementHit();
	}

	private void enterCampaignVictory() {
		recordCampaignWin();
		clearCounters();
		phase = 1;
		setState(17, 0);
	}

	private void handleVictoryKey(final int key) {


		// Key 6 is ignored until all five hints have been counted.
		if (key==KEY_CANCEL && medalsShown>=5) {
			// currentLevel equals the stage count only after the last stage; stepping it and the
			// list window back keeps both valid.
			if (currentLevel==GameData.campaignNames.length) {
				currentLevel--;
				campaignScroll--;
				setState(25, 2);
			}
			else {
				startLoadScript(5);
				stageListOpen=0;
			}
		}


	}

	private void showPrompt(int promptId) {
		promptType=(byte)promptId;
		promptPending=true;
		promptCount=0;
		setState(29, 2);
	}


	/**
	 * controlHintsOff is false only at level 0, so prompts are only considered there. The else-if
	 * chain sets priority: prompt 3 comes first, with inCamp after 60 ticks, and inCamp allows
	 * no other prompt. Then come 4, 0, 1 and 2. Each prompt is shown at most once, because
	 * completePrompt sets its done flag.
	 */
	private void checkPrompts() {

		if (currentLevel==0) {
			controlHintsOff=false;
		}
		else {
			controlHintsOff=true;
		}

		if (!controlHintsOff) {

			if (currentStage>0 && currentStage!=9 && battleActive && gameMode!=1) {

				if (miniMapHintDone==0 && tickCount>60 && inCamp) {
					showPrompt(3);
				}
				else {
					if (inCamp) return;
					if (mountHintDone==0 && steedSlot>0 && steedIds[steedSlot]>=0 && tickCount>80) {
						showPrompt(4);
					}
					else if (specialHintDone==0 && tickCount>100) {
						showPrompt(0);
					}
					else if (rageHintDone==0 && energyLow==1000) {
						showPrompt(1);
					}
					else if (superRageHintDone==0 && energyHigh==1000) {
						showPrompt(2);
					}
				}

			}
		}
	}

	private void completePrompt() {
		switch (promptType) {
		case 0:		specialHintDone=1; break;
		case 1:		rageHintDone=1; break;
		case 2:		superRageHintDone=1; break;
		case 3:		miniMapHintDone=1; break;
		case 4:		mountHintDone=1; break;
		}
		promptPending=false;
		// The product of the five byte flags is positive only when every prompt has been completed
		// once.
		if ( specialHintDone*rageHintDone*superRageHintDone*miniMapHintDone*mountHintDone>0) controlHintsOff=true;
		setState(22, 2);
	}
	
	private void handlePromptKey(final int key) {

		if (key==14) {
			promptCount++;
			completePrompt();
			applyInputKey(key);
		}


	}

	private void startLoadScript(final int id) {
		scriptId=(byte)id;
		setState(30, 2);
	}

	/**
	 * tickCount serves as the index into the script's code bytes. Once it passes the end, the
	 * state switches to that script's result state, and result 22 also rebuilds the draw list.
	 */
	private void runScript() {
		if (tickCount>=scriptCodes[scriptId].length) {
			setState(scriptResults[scriptId], 2);
			if (scriptResults[scriptId]==22) rebuildDrawList();
		}
		else {
			final byte code = scriptCodes[scriptId][tickCount];
			final int absCode = absInt(code);

			// codes below 100: positive starts, negative stops the entry
			if (absCode<100) {
				if (code>0) renderer.loadImageSet(absCode);
				else renderer.clearImage(absCode);
			}
			else {
				// Codes from 100 up are special. -101 lands here too, because absInt gives 101,
				// and it stops entries 28 to 31.
				switch (code) {
				case 101:
					renderer.loadImageSet(stageImageBank);
					break;

				case 102:
					renderer.collectGarbage();
					break;
				case -101:
					renderer.clearImage(28);
					renderer.clearImage(29); 
					renderer.clearImage(30);
					renderer.clearImage(31);
					break;
				}
			}
		}
	}
	


	public void initCampBuildings() {


		// Enemy i reads three consecutive effectSlots entries starting at 10+i*3: layer, x and y.
		// For example, i=1 reads entries 13, 14 and 15.
		for (int i=0; i<campSpotSprites.length; i++) {
			campSpotSprites[i]=new Enemy();
			campSpotSprites[i].setup(27, 5+i*2, GameData.playerInit[11+i*3], GameData.playerInit[12+i*3], -1, 0, 2);
			campSpotSprites[i].power=GameData.playerInit[10+i*3];
		}

		// campSpots has three rows, so effects may hold at most three entries. Each row copies
		// layer, x, y and the effect's index.
		campSpots=new short[3][4];
		for (int i=0; i<campSpotSprites.length; i++) {
			campSpots[i][0]=(short)campSpotSprites[i].power;
			campSpots[i][1]=(short)campSpotSprites[i].x;
			campSpots[i][2]=(short)campSpotSprites[i].y;
			campSpots[i][3]=(short)i;
		}
		
		
	}

	
	

	public void placeCampBuildings() {

		for (int i=0; i<campSpotSprites.length; i++) {
			// Centres each effect between the two limits, so 40 and 100 give 70. The table's y is
			// updated to match.
			campSpotSprites[i].y = minY+(maxY-minY)/2;
			campSpots[i][2]=(short)campSpotSprites[i].y;
		}

		// Entry 1 is always on, entry 2 is on after level 1, and entry 0 is on after level 6.
		campSpotOpen[1]=1; 
		campSpotOpen[2]=(byte)(currentLevel>1 ? 1 : 0);
		campSpotOpen[0]=(byte)(currentLevel>6 ? 1 : 0);

		

	}

	public void tickCampBuildings() {
		for (int i=0; i<campSpotSprites.length; i++) {
			campSpotSprites[i].tick();
		}
	}

	private void updateExtraDropSkill() {
		// A negative armorSlot means no armour, which leaves the flag at 0.
		extraLoot = (byte)(armorSlot>=0 && armorSkills[armorSlot]==33 ? 1 : 0);
	}


	private void updateExpBonusSkill() {
		expBoost=(byte)(armorSlot>=0 && armorSkills[armorSlot]==34 ? 1 : 0);
	}

	
	private void noopInit() {}
	
	
	
	private void updateHpRegenSkill() {
		hpRegenOn=(byte)((player.status==0 && steedSlot>=0 && steedSkills[steedSlot]==35) ? 1 : 0);
		// Integer division, so a maxHp of 2000 gives 2 and any maxHp below 800 gives 0.
		if (hpRegenOn>0) hpRegenAmount=player.maxHp/800;
	}

	private void updateEnergyRegenSkill() {
		rageRegenOn=(byte)((player.status==0 && steedSlot>=0 && steedSkills[steedSlot]==36) ? 1 : 0);
	}

	private void applyEnergyRegen() {
		if (rageRegenOn>0) addEnergy(1);
	}

	private void applyHpRegen() {
		if (hpRegenOn>0 && player.hp>0) healPlayer(hpRegenAmount);
	}


	/**
	 * playerLevel 98 is final, and later progress is ignored. When expPoints reaches levelEnd, level
	 * 13 first offers purchase option 3 while it is unbought. Otherwise the level rises and stats
	 * are recomputed. expPoints is not lowered here, and at 98 it is pinned to levelEnd.
	 */
	private void addExperience(int delta) {
		if (playerLevel==98) return;

		expPoints+=delta;
		
		if (expPoints>=levelEnd) {



			if (playerLevel==13 && saveValues[3]==0) {
				selectOption(3);
				return;
			}

			queueHint(13);
			playerLevel++;
			computeStats();

			if (playerLevel==98) expPoints = levelEnd;


		}
	}
	
	private void rollRandomItem(final int stageTier) {
		newItemKind=0;
		newItemId=0;
		newItemSkill=0;
		newItemMainStat=0;
		newItemSubStat=0;

		// The roll r is compared with one row of rollThresholds, chosen by difficulty, which therefore must be
		// 0 or 1.
		final byte itemRoll = (byte)randomOffset(0, 101);

		final byte[][] skillRanges={{27, 5},{33, 2},{35, 2},};
		spawnFlag=0;

		newItemId=(byte)(stageTier + difficulty);

		// roll thresholds per difficulty
		final byte[][] rollThresholds = {{35, 25, 65, 60, 90},{35, 5, 65, 40, 70},};

		// For difficulty 0: r up to 35 gives kind 0, with credits when r is above 25; up to 65
		// gives kind 1, with credits above 60; beyond that gives kind 2, with credits above 90. So
		// r=50 gives kind 1 with no credits.
		if (itemRoll<=rollThresholds[difficulty][0]) {
			newItemKind=0;

			if (itemRoll>rollThresholds[difficulty][1]) {
				newItemSkill= randomOffset(skillRanges[0][0], skillRanges[0][1]);
			}

			// Each table row holds an id and then min,max pairs, so randomOffset gets the minimum
			// and the width max-min+1. The id then replaces the row index in newItemId.
			newItemMainStat=randomOffset(GameData.weaponStats[newItemId*GameData.weaponStride+1]
					, GameData.weaponStats[newItemId*GameData.weaponStride+2]
					- GameData.weaponStats[newItemId*GameData.weaponStride+1] +1);
			newItemId=(byte)GameData.weaponStats[newItemId*GameData.weaponStride];
			


		}
		else if (itemRoll>rollThresholds[difficulty][0] && itemRoll<=rollThresholds[difficulty][2]) {
			newItemKind=1;
			if (itemRoll>rollThresholds[difficulty][3]) {
				newItemSkill= randomOffset(skillRanges[1][0], skillRanges[1][1]);
			}

			newItemMainStat=randomOffset(GameData.armorStats[newItemId*GameData.armorStride+1] ,
					GameData.armorStats[newItemId*GameData.armorStride+2] -GameData.armorStats[newItemId*GameData.armorStride+1] +1);
			newItemSubStat=randomOffset(GameData.armorStats[newItemId*GameData.armorStride+3] ,
					GameData.armorStats[newItemId*GameData.armorStride+4] -GameData.armorStats[newItemId*GameData.armorStride+3] +1);

			newItemId=(byte)GameData.armorStats[newItemId*GameData.armorStride];
			



		}
		else if (itemRoll>rollThresholds[difficulty][2]) {
			newItemKind=2;
			if (itemRoll>rollThresholds[difficulty][4]) {
				newItemSkill= randomOffset(skillRanges[2][0], skillRanges[2][1]);
			}

			newItemMainStat=randomOffset(GameData.horseStats[newItemId*GameData.horseStride+1]
					, GameData.horseStats[newItemId*GameData.horseStride+2] - GameData.horseStats[newItemId*GameData.horseStride+1] +1);
			newItemSubStat=randomOffset(GameData.horseStats[newItemId*GameData.horseStride+3]
					, GameData.horseStats[newItemId*GameData.horseStride+4] - GameData.horseStats[newItemId*GameData.horseStride+3] +1);

			newItemId=(byte)GameData.horseStats[newItemId*GameData.horseStride];
		
		}


		// Each kind queues its key only the first time it is spawned, because the latch flags are
		// never cleared here.
		announceFirstHorse();
	
		announceFirstWeapon();
	
		announceFirstArmor();

	}
	
	private void announceFirstHorse() {
		if (steedHintShown==0 && newItemKind==2) {
			queueHint(14);
			steedHintShown=1;
		}
	}
	



	private void announceFirstWeapon() {
		if (weaponHintShown==0 && newItemKind==0) {
			queueHint(15);
			weaponHintShown=1;
		}
	}

	private void announceFirstArmor() {
		if (armorHintShown==0 && newItemKind==1) {
			queueHint(16);
			armorHintShown=1;
		}
	}		
	
	
	private void resetMarks() {
		fillBytes(steedLost, 0);
		lostSteedSlot=-1;
	}

	
	/**
	 * lostSteedSlot records steedSlot, not index. confirmSelection case 1 uses it to restore the
	 * active slot.
	 */
	private void markVisited(final int index) {
		steedLost[index]=1;
		lostSteedSlot=steedSlot;
	}

	public boolean isUnmarked(final int index) {
		return steedLost[index]==0;
	}

	/**
	 * A track is chosen only when musicUpdatePending is set. In state 22 the track follows stageTheme: it
	 * becomes 6 for high ranks outside modes 1 and 7, and level 0 sets 5 last, which overrides
	 * both. Music restarts only when the track changes.
	 */
	public void updateMusic() {



		if (musicUpdatePending) {
			byte music = stateTracks[currentState];
			if (currentState == 22) {
				music = stageTheme;
				if (gameMode != 1 && gameMode != 7 && enemyUnits[0].rank > 2) music = 6;
				if (currentStage == 0) music = 5;
			}

			if (music != currentTrack) {
				currentTrack = music;
				playMusic(currentTrack);
				startMusic();
			}

			musicUpdatePending=false;
		}
	}

	public void stopPlayer() {
		if (musicPlayer!=null) {
			musicPlayer.close();
			musicPlayer=null;
			// Resetting currentTrack lets updateMusic start a track again, even the one that
			// was just playing.
			currentTrack=-1;

			renderer.collectGarbage();
		}
	}

	public void stopMusic() {
		try {
			if (musicPlayer!=null && musicPlayer.getState()==Player.STARTED) {
				musicPlayer.stop();
			}
		} catch (Exception ex) {}
	}


	void resumeMusic() {
		try {
			// Only a prefetched player is restarted, looping without end. Exceptions are dropped,
			// so music failures never stop the game.
			if (musicPlayer!=null && musicPlaying && musicPlayer.getState()==Player.PREFETCHED) {
				musicPlayer.setLoopCount(-1);
				musicPlayer.start();
			}
		} catch (Exception ex) {}
	}

	public void onBillingResult(String strCode, String txID,
			String ramdomID, boolean isOk) {
	
		dirFlag= (byte) (isOk ? 3 : 2);   // 1 waiting, 2 failed, 3 accepted
	
		// An acceptance before the option's SMS limit is reached goes back to waiting, so more
		// sends are needed. For example, with a limit of 2 and one send, the state returns to 1.
		// After the second send, an acceptance stays at 3.
		if (dirFlag==3 && saveFlags[saveVersion]<GameData.smsCounts[saveVersion]) {
			dirFlag=1;
			saveRecordStore();
		}
		
		if (dirFlag == 2) {
			// A failed send is taken back from the count, so it does not use up a try.
			--saveFlags[saveVersion];
			saveRecordStore();
		}
		
	}


	


	private void restartSession() {
		loadSaveRecord();
		setState(26, 2);
		player.active=false;
		clearHints();
	}
	
	private void handleMenuChoice(final int action) {
	
		switch (action) {
	
		case 5:
			if (dirFlag<3) {
				// The count wraps to 0 at the limit before it is incremented, so it always runs
				// from 1 to the limit.
				if (saveFlags[saveVersion]>=GameData.smsCounts[saveVersion]) saveFlags[saveVersion]=0;
				saveFlags[saveVersion]++;
				sendPurchaseSms();
				if (dirFlag==2 || saveFlags[saveVersion]>=GameData.smsCounts[saveVersion]) {
					setState(35, 2);
				}
			}
			break;
	
		case 6:
			confirmSelection();
			break;
		}
	}
	
	private void sendPurchaseSms() {
		dirFlag=1;
		
		// Gives a two-digit option number, such as "01" for saveVersion 0; option 9 gives "010".
		final String val = "0"+(saveVersion+1);
		String OEMString="";

		OEMString = "BILLING_APP_ID" + val+saveName;
					
		sender.enqueue(GameData.smsTargets[GameData.smsTargetIndex[saveVersion]], OEMString, null);
		
		
	}
	
	private void handleSoftKey(final int action) {
		switch (action) {
	
		case 6:
			// Confirming is ignored during the first five ticks in the state.
			if (tickCount>5) {
				confirmSelection();
				return;
			}
			break;
	
		}
	}
	
	
	public void selectOption(final int index) {
		saveVersion=(byte)index;
		dirFlag=0;
	
		// Options 1, 2 and 6 to 9 skip the cooldown check. The others are refused with key 26 once
		// bought, and indices 6 to 9 never touch the six-entry cooldowns array.
		switch (saveVersion) {
	    case 1: 
		case 2: 
		case 6:
		case 7:
		case 8:
		case 9:
			break;
			
		default:
			if (saveValues[saveVersion]>0) {
				queueHint(26);
				return;
			}
			break;
		}
		
		// Keeps the state to return to, unless selectOption is called again while already in the
		// purchase state.
		if (34 != currentState) purchaseReturnState=currentState;
		setState(34, 2);
	}
	
	public void retryLevel() {
		dirFlag=0;
		setState(counter, 2);
		// State 18 rebuilds the start menu but keeps pauseMenuIndex, then steps the menu through 0 and
		// 1.
		if (counter==18) {
			final byte k = pauseMenuIndex;
			openPauseMenu();
			pauseMenuIndex=k;
			navigateMenu(0);
			navigateMenu(1);
		}
	}
	
	public void confirmSelection() {
		// Without a purchase (dirFlag 0 or 2), the fallback for each option runs instead of the
		// bought effect.
		if (dirFlag==2 || dirFlag==0) {
			if (saveVersion==1) {
				restartSession();
				purchaseReturnState=currentState;
			}
	
			if (saveVersion==3) {
				// Reads column 3 of the previous level's row, so playerLevel must be at least 1
				// here.
				expPoints=GameData.levelStats[(playerLevel-1)*GameData.levelStride+3];
			}
	
			if (saveVersion==2) {
				endTurn();
				purchaseReturnState=22;
				chestCount=0;
			}
		}
	
	
		if (dirFlag==3) {
	
			switch (saveVersion) {
			case 0:
				saveValues[saveVersion]=1;
				applyInputKey(4);
				break;
	
			case 1:
	
				rageRefillBought=1;
	
				saveValues[saveVersion]++;
	
				{
					player.hp=player.maxHp;
					player.recoverTime=50;
					player.speedY=0;
					player.speedX=0;
					moveUnit(player, -1);
				}
				
				// Sets both energies to 1000, the values that prompts 1 and 2 check for.
				energyLow=1000;
				energyHigh=1000;
				updateCost(5*1);
				chestCount+=5*1;
				
				queueHint(27);
				
				// Makes the last marked slot active again and clears its mark before running
				// command 12.
				steedSlot=lostSteedSlot;
				if (steedSlot>=0 && steedLost[steedSlot]!=0) {
					steedLost[steedSlot]=0;
					handleCommand(12);
				}


				
				invincibleTicks=50;
				break;
	
			case 2:
				saveValues[saveVersion]=1;
				break;
			case 3:
				saveValues[saveVersion]=1;
	
	
				queueHint(13);
				playerLevel++;
				computeStats();
				break;
	
			case 4:
				saveValues[saveVersion]=1;
				rewardStep=2;
	
				{
					// For each kind 0 to 2, a negative findEmptySlot result is clamped to 0 and stored
					// in equipCursor. The kind's fixed tile is prepared and stored, and the cursor
					// is then stepped.
					byte[] tmp = new byte[] {0, 0, 0};
					for (int i=0; i<tmp.length; i++) {
	
						tmp[i]=(byte)findEmptySlot(i);
						prepareTopItem(i);
	
	
						if (tmp[i]<0) tmp[i]=0;
						equipCursor[i]=tmp[i];
	
						storeSlot(i);
	
						stepCursor(2, i);
						stepCursor(3, i);
	
					}
	
					weaponSlot=tmp[0];		
					armorSlot=tmp[1];		
					steedSlot=tmp[2];		
	
				}
	
	
				applyEquipment(0);
				purchaseReturnState=22;
	
				break;
	
	
			case 5:
				saveValues[saveVersion]=1;
				handleSlotAction(4);
				break;
			}
	
	
		}
	
		if (saveFlags[saveVersion]>=GameData.smsCounts[saveVersion]) {
			saveFlags[saveVersion]=0;
		}
		saveRecordStore();
		writeSaveRecord();
		setState(purchaseReturnState, 2);
		dirFlag=0;
		heldKey=-1;
		inputLocked=true;
		applyHeldKey();
	}

	
	/**
	 * Uses fixed rows instead of a roll. Kind 0 takes the minimum of item row 8, while kinds 1 and
	 * 2 take the upper bounds at elements 2 and 4 of row 8. A kind outside 0 to 2 throws on
	 * skillRanges.
	 */
	private void prepareTopItem(final int kind) {
		newItemKind=(byte)kind;
		final byte[][] skillRanges={{27, 5},{33, 2},{35, 2},};
		newItemSkill= randomOffset(skillRanges[kind][0], skillRanges[kind][1]);

		if (kind==0) {
			newItemId=8;

			newItemMainStat=GameData.weaponStats[8*GameData.weaponStride+1];

		}
		else if (kind==1) {
			newItemId=17;
			newItemMainStat=GameData.armorStats[8*GameData.armorStride+2];
			newItemSubStat=GameData.armorStats[8*GameData.armorStride+4];

		}
		else if (kind==2) {
			newItemId=26;
			newItemMainStat=GameData.horseStats[8*GameData.horseStride+2];
			newItemSubStat=GameData.horseStats[8*GameData.horseStride+4];

		}



	}

	/**
	 * Opens the store and, when it has no records, allocates the arrays: six ints, eight bytes and
	 * six bytes. It adds a one-byte placeholder so that record 1 exists, and saveRecordStore then
	 * overwrites it.
	 */
	public void initRecordStore2() {

		
		try {

			recordStore2 = RecordStore.openRecordStore(RECORD_NAME, true);

			if (recordStore2.getNumRecords() <= 0) {
				saveValues = new int[6];
				saveData = new byte[8];
				saveFlags = new byte[6];
				final byte[] bs = new byte[1];
				recordStore2.addRecord(bs, 0, bs.length);
				recordStore2.closeRecordStore();
				saveRecordStore();
				return;
			}
			recordStore2.closeRecordStore();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Writes cooldowns, then saveData, then saveFlags into record 1; with the sizes allocated
	 * at creation this comes to 38 bytes. loadRecordStore reads them back in the same order.
	 */
	public void saveRecordStore() {

		DataOutputStream dos=null;

		try {
			recordStore2 = RecordStore.openRecordStore(RECORD_NAME, true);

			ByteArrayOutputStream baos=null;
			baos=new ByteArrayOutputStream();
			dos=new DataOutputStream(baos);


			
			for (int i=0; i<saveValues.length; i++) {
				dos.writeInt(saveValues[i]);
			}
			
			for (int i=0; i<saveData.length; i++) {
				dos.writeByte(saveData[i]);
			}

			
			for (int i=0; i<saveFlags.length; i++) {
				dos.writeByte(saveFlags[i]);
			}


			byte[] b=baos.toByteArray();
			recordStore2.setRecord(1, b, 0, b.length);

			dos.close();
			baos.close();
			recordStore2.closeRecordStore();

		} catch (Exception e) {
			e.printStackTrace();
		}



	}

	/**
	 * Fills the existing arrays by their lengths, so they must already be allocated. A short or
	 * missing record leaves them partly filled, and the error is only printed.
	 */
	public void loadRecordStore() {
		DataInputStream dis=null;
		
		try {
			recordStore2 = RecordStore.openRecordStore(RECORD_NAME, true);


			byte[] b=recordStore2.getRecord(1);
		
			ByteArrayInputStream bais=new ByteArrayInputStream(b);
			dis=new DataInputStream(bais);


			for (int i=0; i<saveValues.length; i++) {
				saveValues[i]=dis.readInt();
			}
			
			for (int i=0; i<saveData.length; i++) {
				saveData[i]=dis.readByte();
			}
			
			for (int i=0; i<saveFlags.length; i++) {
				saveFlags[i]=dis.readByte();
			}

			dis.close();
			bais.close();
			recordStore2.closeRecordStore();

		} catch (Exception e) {
			e.printStackTrace();
		}



	}


	

	
	private void openGainItems() {
		setState(32, 2);
	}

	

	/**
	 * rewardStep cycles 3, 2, 1 and back to 3: a spawn is rolled, then checked. Running out of chests,
	 * or reaching state 0, ends the turn.
	 */
	private void updateSequence(int direction) {

		switch (rewardStep) {

		case 0: {


			endTurn();
		}
		break;


		case 1: {


			// If findEmptySlot(newItemKind) is not 0, play goes on only when option 2 has been bought;
			// otherwise option 2 is offered and the sequence waits.
			if (findEmptySlot(newItemKind)==0 || saveValues[2]>0) {

				storeNewItem();
				rewardStep=3;

				// A task reward (taskRewardShown 2) uses up no chest. An empty chest count ends the turn
				// except in state 24.
				if (taskRewardShown==0) chestCount--; 
				if (chestCount<=0 
						&& currentState!=24
						) {
					endTurn();
				}
				taskRewardShown=0;

			}
			else {
				selectOption(2);
				return;
			}

		}
		break;


		case 2:
			rewardStep=1;
			break;

		case 3: {
			taskRewardShown=0;

			if (chestCount<=0) {
				rewardStep=0;
				endTurn();
				return;
			}



			// currentStage-1 is the table row base, so currentStage must be at least 1.
			rollRandomItem(currentStage-1);

			rewardStep=2;


		}
		break;



		}

	}


	private void resetGame() {
		setState(22, 2);
	}

    /*
     * The dispatchers GameScreen drives (update, render, onKeyPressed, onKeyReleased, onPause), the
     * key rows of the states with no handler of their own, and the area set-up enterLevel(int).
     */
    public void update() {
        updateHintQueue();
        switch (currentState) {
            case 1:
                if (tickCount > loadOrder.length) {
                    loadTextData();
                    initCampBuildings();
                    player = new Hero();
                    setState(3, 2);
                } else if (tickCount > 0) {
                    renderer.loadImageSet(loadOrder[tickCount - 1]);
                }
                break;
            case 4: stepMenuSlide(); tickButtons(); menuFrom = menuScroll - menuSlideTarget / 5; break;
            case 15: tickDelay(); break;
            case 17: updateTimer(); break;
            case 18: tickButtons(); break;
            case 20: tickPauseCooldown(); break;
            case 22:
                applyHeldKey();
                updateCamera();
                updateActors();
                updateWorld();
                updateLayers();
                tickAction();
                rebuildDrawList();
                levelTicks++;
                break;
            case 28: tickSprites(eventActors); break;
            case 30: runScript(); break;
        }
        commitPendingState();
        updateMusic();
        tickCount++;
        blinkTick++;
    }

    public void render() {
        switch (currentState) {
            case 0: if (tickCount < 80) renderer.drawStartupLogos(); else renderer.drawSoundPrompt(); break;
            case 1: renderer.drawDataLoading(); break;
            case 3: renderer.clearScreen(); renderer.drawPressKeyHint(); break;
            case 4: renderer.drawMainMenu(); break;
            case 5: renderer.drawResetConfirm(); break;
            case 6: renderer.drawSettings(); break;
            case 7: renderer.drawHelp(); break;
            case 8: renderer.drawAbout(); break;
            case 9: renderer.drawKeyReturn(); break;
            case 10: renderer.drawTaskMenu(); break;
            case 11: renderer.drawMainInfo(); break;
            case 12: renderer.drawCampaign(); break;
            case 13: renderer.drawFollowSelect(); break;
            case 15: renderer.drawBattleStart(); break;
            case 16: renderer.drawRanking(); break;
            case 17: renderer.drawVictoryScreen(); break;
            case 18: renderer.drawPauseMenu(); break;
            case 19: renderer.drawSelectBar(); break;
            case 20:
            case 22: renderer.drawWorldMap(); break;
            case 21: renderer.drawSingleGeneral(); break;
            case 23: renderer.drawStageEvaluation(); break;
            case 24: renderer.drawEquipReplace(); break;
            case 25: renderer.drawGameCleared(); break;
            case 26: renderer.drawBattleField(); break;
            case 27: renderer.drawRecords(); break;
            case 28: renderer.drawStoryDialog(); break;
            case 29: renderer.drawControlsHelp(); break;
            case 30: renderer.drawLoadProgress(); break;
            case 31: renderer.drawTaskResult(); break;
            case 32: renderer.drawGainItems(); break;
            case 34: renderer.drawSmsText(); break;
            case 35: renderer.drawSmsStatus(); break;
        }
        // The level-up panel waits for 5 in play, so it is drawn only there; other hints in any state.
        if (activeHint >= 0 && (activeHint != 13 || currentState == 20 || currentState == 22)) renderer.drawActiveHint();
        renderer.updateTransition();
    }

    public void onKeyPressed(int pressedKey) {
        if (transitionStage > 0) return;
        boolean ok = pressedKey == 4 || pressedKey == KEY_FIRE;
        switch (currentState) {
            case 0: if (tickCount >= 80) startGame(pressedKey); break;
            case 3: handleSetup(pressedKey); break;
            case 4: handleMenuKey(pressedKey); break;
            case 5:
                if (pressedKey == 2 || pressedKey == 3) {
                    confirmChoice = 1 - confirmChoice;
                } else if (pressedKey == KEY_CANCEL || ok && confirmChoice == 1) {
                    setState(4, 2);
                } else if (ok) {
                    resetProfile();
                    difficulty = 0;
                    writeSaveRecord();
                    phase = 1;
                    openCampaignList();
                }
                break;
            case 6:
                if (pressedKey == 2 && volume > 0 || pressedKey == 3 && volume < 9) {
                    volume += pressedKey == 2 ? -1 : 1;
                    if (volumeControl != null) volumeControl.setLevel(volume * 10);
                } else if (pressedKey == KEY_CANCEL) {
                    setState(returnState, 2);
                }
                break;
            case 7:
                if (pressedKey == 2) helpPage = (helpPage + helpPageCount - 1) % helpPageCount;
                else if (pressedKey == 3) helpPage = (helpPage + 1) % helpPageCount;
                else if (pressedKey == KEY_CANCEL) setState(returnState, 2);
                break;
            case 8: if (pressedKey == KEY_CANCEL) setState(4, 2); break;
            case 9: handleConfirm(pressedKey); if (currentState != 9) resumeMusic(); break;
            case 10:
                if (ok && comboStep == 0) {
                    taskStatus = 1;
                    if (timerRow >= 0) timerRunState = 0;
                    enterStep();
                } else if (ok && comboStep == 1) {
                    openTaskResult();
                } else if (ok || pressedKey == KEY_CANCEL) {
                    setState(22, 2);
                }
                break;
            case 11: handleHeroInfoKey(pressedKey); break;
            case 12: handleCampaignKey(pressedKey); break;
            case 13: if (ok && steedSlot >= 0) gameMode = 1; handleFollowSelectKey(pressedKey); break;
            case 16: handleRankingKey(pressedKey); break;
            case 17: handleVictoryKey(pressedKey); break;
            case 18: navigateMenu(pressedKey); break;
            case 19: handleSelectBarKey(pressedKey); break;
            case 21:
                if (ok) {
                    gameMode = 7;
                    startDuelMode();
                    startNextDuel();
                } else if (pressedKey == KEY_CANCEL) {
                    setState(22, 2);
                }
                break;
            case 22:
                if (pressedKey == 4 && hintQueuePaused > 0) hintQueuePaused = 0;
                if (pressedKey == KEY_FIRE || pressedKey == KEY_CANCEL || pressedKey == 12 || pressedKey == 14) handleCommand(pressedKey);
                else if (pressedKey >= 0) heldKey = pressedKey;
                break;
            case 23: handleEvaluationKey(pressedKey); break;
            case 24: handleSlotAction(pressedKey); break;
            case 25:
                if (pressedKey == KEY_CANCEL) {
                    difficulty = 1;
                    stageListOpen = 0;
                    startLoadScript(5);
                }
                break;
            case 26: handleNextKey(pressedKey); break;
            case 27: handleBack(pressedKey); break;
            case 28:
                if (pressedKey == KEY_CANCEL && storyEventId == 58) {
                    setState(22, 2);
                } else if (ok && storyStep + 1 < storyStepCount) {
                    storyStep++;
                } else if (ok) {
                    if (storyEventId == 58) {
                        placePlayerAtExit(GameData.exits[pendingExitArea][pendingExitIndex]);
                        enterLevel(pendingExitArea);
                        enterStep();
                    } else if (storyEventId == 2) {
                        loadTask();
                    } else {
                        setState(storyNextState == 28 ? 22 : storyNextState, 2);
                    }
                }
                break;
            case 29: handlePromptKey(pressedKey); break;
            case 31: handleResult(pressedKey); break;
            case 32: if (ok) updateSequence(pressedKey); break;
            case 34: handleMenuChoice(pressedKey); break;
            case 35: handleSoftKey(pressedKey); break;
        }
    }

    public void onKeyReleased(int releasedKey) {
        if (releasedKey == heldKey) heldKey = -1;
    }

    public void onPause() {
        stopMusic();
    }

    public void enterLevel(int area) {
        currentArea = area;
        if (returnStage < 0) gameMode = 0;
        duelIndex = gameMode == 7 ? duelOpponent : -1;
        duelResult = gameMode == 7 ? 1 : 0;
        int areaWidth = viewWidth;
        int areaHeight = viewHeight;
        for (int i = GameData.tileRanges[area * 10]; i < GameData.tileRanges[area * 10 + 1]; i++) {
            int sizeIndex = GameData.tileIndices[i * 4 + 2] * 2;
            if (GameData.tileIndices[i * 4] + GameData.tileProps[sizeIndex] > areaWidth) areaWidth = GameData.tileIndices[i * 4] + GameData.tileProps[sizeIndex];
            if (GameData.tileIndices[i * 4 + 1] + GameData.tileProps[sizeIndex + 1] > areaHeight) areaHeight = GameData.tileIndices[i * 4 + 1] + GameData.tileProps[sizeIndex + 1];
        }
        cameraMinX = viewWidth - areaWidth;
        cameraMinY = viewHeight - areaHeight;
        cameraFocusY = viewCenterY;
        stageWidth = areaWidth;
        cameraX = cameraY = 0;
        minX = 0;
        maxX = areaWidth;
        minY = areaHeight - 200;
        maxY = areaHeight - 70;
        cells = new Enemy[4][];
        for (int i = 0; i < 4; i++) allocSlots(i);
        for (int i = 0; i < hitboxes[area].length; i++) {
            if (hitboxes[area][i][0] >= 0) {
                configureCell(0, findFreeSlot(0), 26, hitboxes[area][i][0], hitboxes[area][i][1], hitboxes[area][i][2], -1, 0);
            }
        }
        short[][] spawnRows = GameData.spawnGroups[area];
        enemyUnits = new Hero[spawnRows.length > 0 ? spawnRows.length : 1];
        enemyUnits[0] = new Hero();
        enemyUnits[0].setMaxHp(1);
        for (int i = 0; i < spawnRows.length; i++) {
            enemyUnits[i] = new Hero();
            enemyUnits[i].init(spawnRows[i][0], 1, 0, spawnRows[i][1], spawnRows[i][2], spawnRows[i][4], i);
            enemyUnits[i].setMaxHp(enemyMaxHp[enemyUnits[i].typeIndex]);
        }
        snapshotSprites();
        targetIndex = campSpotIndex = campMarkerSlot = -1;
        currentStep = findEntryIndex(taskId, area);
        scriptChainDone = currentStep < 0;
        battleActive = roundActive = exitsEnabled = true;
        levelTicks = 0;
        inCamp = GameData.tileRanges[area * 10 + 7] == 8;
        if (inCamp) {
            placeCampBuildings();
            resetMarks();
        }
    }

    private void loadHelp() {
        helpPage = 0;
        helpPageCount = (GameData.helpLines.length + 9) / 10;
        setState(7, 2);
    }

    private void prepareStage() {
        writeSaveRecord();
        gameMode = 0;
        returnStage = -1;
    }
}
