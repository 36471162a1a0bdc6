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
    private Player player2;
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
    public int playerX;
    public int playerY;
    public int baseX;
    public int extra;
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
    int pendingTicks;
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
     * Holds one of the byte codes declared above. prevState2 and nextState2 are kept next to it so
     * the code being left and the code to go to can be stored along with the current one.
     */
    public byte currentState;
    public byte prevState2;
    public byte nextState2;
    public byte direction;
    public int counter;
    public int delay;
    /**
     * tileMap is private and mapData is public. Both are arrays of arrays, so each row is its own
     * array and rows can differ in length.
     */
    private byte[][] tileMap;
    public byte[][] mapData;
    public int cameraX;
    public int cameraY;
    public int level;
    public int frameCount;
    public int pointerY;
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
    public byte scrollDir;
    public int levelIndex2;
    public int dropChance;
    public byte gameMode;
    public int scrollDeltaX;
    public int maxBoss;
    public int enemyMax;
    public int hpLimit;
    public int maxX;
    public int atkLimit;
    public int defLimit;
    public byte actionCode;
    public byte selectedItem;
    public int hitCounter;
    public int rankBase;
    public int currentHp;
    public int transitionTimer;
    public int extraLives;
    public int cursor;
    public boolean roundActive;
    public boolean roundPaused;
    public boolean battleActive;
    public byte idleTicks;
    public boolean bossDefeated;
    private byte[] tempBuf;
    public byte fuel;
    public byte cursorMax;
    public byte menuScroll;
    public byte menuDepth;
    private byte[] loadBuffer;
    public byte textRow;
    /**
     * player is a single Hero, while heroes holds several. Nothing in the declarations links the
     * two, so player may or may not also appear in heroes.
     */
    public Hero player;
    public Hero[] heroes;
    public byte textCol;
    public byte[] stateTable;
    public byte[] cityTable;
    public byte[] castleTable;
    public Enemy[] bossSprites;
    public Enemy[] allies;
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
    public Enemy[][] frames;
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
    public boolean fadeActive;
    public byte fadeStep;
    public byte fadeTarget;
    public boolean fadeIn;
    public byte fadeSpeed;
    public byte fadeColor;
    public byte health;
    public byte healthMax;
    public byte healthRegen;
    public boolean hasSave;
    public final byte keyQueueSize;
    public byte keyQueueHead;
    public final byte comboLimit;
    public final byte comboWindow;
    public byte comboStep;
    public byte prevState;
    public byte lastKey;
    public byte queuedKey;
    public byte keyHold;
    public byte keyHoldMax;
    public byte[] keyQueue;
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
    public byte goldFlag;
    public short goldDelta;
    public short goldAmount;
    public final byte MAX_ITEMS;
    public short respawnTimer;
    public final short maxGold;
    public short respawnDelay;
    public short elapsedTicks;
    public short bonus2;
    public byte comboTimer;
    public final byte comboMax;
    public byte comboCount;
    public final byte cellSize;
    public short hits;
    public short eventType;
    public byte modeFlag;
    public byte mode2;
    public final byte effectCount;
    public final byte effectDuration;
    public int[] effectSlots;
    public byte effectIndex;
    public byte hitTimer;
    public byte shakeTimer;
    public int effectTimer;
    public byte eventIndex;
    public byte eventFlag;
    public byte fireMode;
    public byte fireDelay;
    public byte pendingCount;
    public byte pendingIndex;
    public int ammo;
    /**
     * These two fields are private bytes, so only this class can mark the engine as finished or
     * count down the delay before that.
     */
    private byte finished;
    private byte finishDelay;
    public byte cellIndex;
    public int frameCount3;
    public byte[] cellState;
    public byte confirmFlag;
    public short[] damageTable;
    public int damageBase;
    public byte nextState;
    public Enemy[] hotspots;
    public byte hotspotCount;
    public byte hotspotIndex;
    public byte hotspotFlag;
    public int savedDifficulty;
    public byte subState;
    public byte menuMode2;
    private byte phase;
    private byte phaseTimer;
    private byte phaseNext;
    /**
     * Private final phase codes are fixed per instance. The phase, phaseTimer and phaseNext fields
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
     * Of these byte buffers, dataBuffer, dataHeader and dataFlags are public and dataCache is
     * private, so only this class can reach the cache.
     */
    public byte[] dataBuffer;
    public byte[] dataHeader;
    private byte[] dataCache;
    public byte[] dataFlags;
    public Vector drawList;
    private int drawCount;
    public byte menuCursor;
    public byte cameraFlag;
    public byte[] menuItems;
    public byte subCursor;
    public byte subCursorMax;
    public byte[] slotItems;
    public byte[] slotData;
    public byte slotScroll;
    public byte slotWindow;
    public byte slotCount;
    public int[] hitTable;
    public int[] hitRate;
    public int attack;
    public int defense;
    public int baseFrame;
    public int critChance;
    public int[] baseDamage;
    public int[] attacks;
    public int[] damageTable2;
    public byte targetRow;
    public byte targetCol;
    public byte attackFlag;
    public int attackTimer;
    public byte attackType;
    public byte attackDir;
    public byte attackFrame;
    public final byte attackMax;
    public byte nextAction;
    public byte frameCount4;
    public byte counterParam;
    public int currentStep;
    public boolean attackReady;

    public byte[] itemIcons;
    public byte[] slotCountsA;
    public int[] itemCounts;
    public int[] slotAux;
    public byte[] slotCountsB;
    public byte[] slotLevels;
    public int[] itemPrices;
    public int[] itemValues;
    public int[] itemLimits;
    public byte[] slotTypes;
    public byte[] slotCountsC;
    public int[] costs;
    public int[] sellPrices;
    public int[] buyPrices;
    public byte weaponSlot;
    public byte armorSlot;
    public byte activeSlot;
    public byte levelBase;
    public int costValue;
    public int[] queue;
    public byte[] flagBits;
    public int levelEnd;
    public int levelLength;
    public int levelStart;
    public byte currentLevel;
    public byte levelNext;
    public byte levelMode;
    public byte levelFlag;
    public byte[] levelFlags;
    public byte levelState;
    public byte hpLevel;
    public short hpBarWidth;
    public short hpBarValue;
    public byte hpTier;
    public byte visibleRows;
    private byte rowOffset;
    public byte rowStep;
    public byte nextPhase;
    public byte phaseDuration;
    public int taskStart;
    public int taskEnd;
    public final byte taskMax;
    public int[] taskTargets;
    public int[] taskProgress;
    public int startValue;
    public int startArg;
    public byte messageType;
    public String message;
    public byte messageLine;
    public byte fixedStep;
    public byte taskKind;
    public byte taskState;
    public byte hasSkip;
    public byte lastStep;
    public int conditionValue;
    /**
     * An array of arrays of short, so each group of conditions can have its own length. Every
     * value must fit in a short.
     */
    public short[][] conditions;
    public byte leaderReady;
    public byte passFlag;
    public byte lastMarked;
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
    public int[] hitboxX;
    public int[] hitboxY;
    public byte musicOn;
    public int[] statValues;
    /**
     * A long gives room for a large starting count, while elapsed is an int. Storing a long
     * difference into elapsed needs a cast, which drops the high bits if the value is too large
     * for an int.
     */
    public long startTime;
    public int elapsed;
    public int lives;
    public int score;
    public byte lifeFlag;
    public short[] timeTable;
    public byte frameIndex;
    public byte frameStep;
    public byte maxFrames;
    public byte goalIndex;
    public byte goalCount;
    public byte animTimer;
    public byte animPhase;
    public byte heroAction;
    public byte scrollIndex;
    public byte ammo2;
    private int spawnTotal;
    public byte drawIndex;
    public final byte drawMax;
    public byte delayFrames;
    public final byte drawLimit;
    public byte delayCount;
    public int titleIndex;
    public int titleTicks;
    public int delayTimer;
    public byte hintIndex;
    public byte hintTicks;
    public byte frameTick;
    public boolean promptPending;
    public boolean hasStepsLeft;
    public byte hintLevel;
    public byte promptDone0;
    public byte promptDone1;
    public byte promptDone2;
    public byte promptDone3;
    public byte promptDone4;
    public byte promptType;
    public byte promptCount;
    public byte[][] rawGroups;
    public byte scriptId;
    public byte[] scriptResults;
    public byte[][] scriptCodes;
    public Enemy[] enemyList;
    public byte[] entityFlags;
    public short[][] attackTable2;
    public byte eventIndex2;
    public byte respawnFlag;
    public byte[] bossCount;
    public boolean bonusEnabled;
    public byte bonusActive;
    public int bonusTimer;
    public byte flagC;
    public final byte animSpeed;
    public byte bonusLevel;
    public byte flagF;
    public byte spawnKind;
    public byte spawnIndex;
    public byte spawnFlag;
    public byte spawnDelay;
    public int spawnTimer;
    public int spawnMinX;
    public int spawnMinY;
    public int spawnRange;
    public byte difficulty;
    public byte kindFlagA;
    public byte kindFlagB;
    public byte kindFlagC;
    public byte[] animFrames;
    public byte[] imageData;
    public byte imageIndex;
    public boolean musicPlaying;
    public int volume;
    public boolean dirtyKeys;
    public byte[] musicData;
    /**
     * saveSlot and saveData are private, while saveValues, saveFlags and saveName are public.
     * Other classes can therefore read and change the loaded save values but not the raw save
     * bytes.
     */
    private byte saveSlot;
    private byte[] saveData;
    public int[] saveValues;
    public byte[] saveFlags;
    public final byte saveSize;
    public byte dirFlag;
    public byte saveVersion;
    public int pauseTicks;
    /**
     * Set to null by default until something assigns it, so any use before assignment must allow
     * for null.
     */
    public String saveName;
    public byte saveState;
}
