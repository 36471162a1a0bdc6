/*
 * The game's static tables. The engine's loaders fill them at start-up (loadCoreData,
 * loadTextData, loadNpcData, loadUiData) and per stage or task (loadStage, readTextLines); the few
 * with no resource file are built here. All are public and not final: the engine and GameScreen
 * replace or patch several of them at run time.
 */
package app.game;

public final class GameData {

    /** Base names of the sheet files /data/npc/<name>.data: 0 the hero, 1..24 enemy types, 25 effects, 26 objects and pickups, 27 buttons and camp buildings. */
    public static String[] npcIds = new String[28];

    static {
        for (int i = 0; i < npcIds.length; i++) {
            npcIds[i] = "npc" + i;
        }
    }

    // Per sheet (loadNpcData): boxes {left, top, right, bottom} per frame id, attackBoxes being the
    // attack box and bodyBoxes the body box of a unit; parts {bank, frame, dx, dy, orientation};
    // first part offset per frame id; {first step, step count} per animation; frame id per step.
    public static short[][] attackBoxes;
    public static short[][] bodyBoxes;
    public static short[][] frameData;
    public static short[][] frameStarts;
    public static short[][] animRanges;
    public static short[][] stepFrames;

    /** UI groups (loadUiData): parts of 5 shorts and the start offset of every group. */
    public static short[] groupParts;
    public static short[] groupRanges;

    // Stage data (loadStage): enemy stats, 4 per type; per area 5 layer ranges [start, end) of
    // the tile rows; the map's layers, tile rows {x, y, image, -}, flags, image sizes {w, h};
    // exits [area][exit][11]; unit and object records [area][n][10]; extras ([7..9] start x, y,
    // direction).
    public static int[] enemyStats;
    public static short[] tileRanges;
    public static short[][] mapLayers;
    public static short[] tileIndices;
    public static byte[] tileFlags;
    public static short[] tileProps;
    public static short[][][] exits;
    public static short[][][] spawnGroups;
    public static short[][][] itemGroups;
    public static short[] mapExtras;

    // Start-up tables (loadCoreData). Weapons, armour, horses and levels are rows of the strides
    // below; itemIcons, itemTypes and itemFrames are per item code.
    public static int[] weaponStats;
    public static int[] armorStats;
    public static int[] horseStats;
    public static int[] levelStats;
    public static byte[] itemIcons;
    public static byte[] itemTypes;
    public static byte[] itemFrames;
    /** Frame id an object of kind k shows once hit: [k * 4]. */
    public static byte[] hitFrames;
    /** [kind + 8] > 2: the area holds an enemy general. */
    public static byte[] tileTypes;
    /** Per campaign {first stage, stage count}; per stage {first task, task count, map}. */
    public static byte[] stageRanges;
    public static short[] stageData;
    /** Per task, pairs {area, next}. */
    public static byte[][] path_map;
    /** Duel opponents: kind and variant. */
    public static byte[] duel;
    public static byte[] duel1;
    /** [0] life, [1] attack, [2] defence, [3] damage bonus, [4..6] slots, [10+3i..12+3i] camp building i, [19] level. */
    public static short[] playerInit;
    /** Events, 5 per record {type, group, area, param, scene}, and their story lines. */
    public static short[] scriptTable;
    public static short[][] storyScripts;
    public static int[] statThresholds;
    public static byte[] timeThresholds;
    public static byte[] npcCounts;
    public static byte[] npcFacings;
    /** Bank 36 frame of a general's portrait, by kind. */
    public static byte[] portraits;
    /** Per unit kind: see Hero. */
    public static byte[][] unitStats;
    /** moveState of each action: 0 idle, 1 walking, 2..4 attacks, 5 reaction, 6 skill, 7 hold last step. */
    public static byte[] actionStates;
    /** Per action {first row, row count} in scriptData, whose rows are {tick, id, dx, dy, loop}. */
    public static short[] scriptRanges;
    public static short[] scriptData;
    /** Per cell animation id {kind, extra, lock, group, frameKind, speed}: see Enemy. */
    public static short[] cellProps;
    /** Loaded, read by nothing. */
    public static byte[] m_attack_active;
    public static byte[] man_skill;
    public static byte[] nameStrs;
    public static String[] war1_txt;

    // Texts (loadTextData, readTextLines) and the pursuit table, rows of followStride.
    public static String[] taskText;
    public static String[] storyTexts;
    public static String[] hintTitles;
    public static String[] hints;
    public static String[] itemNames;
    public static String[] campaignNames;
    public static String[] campaignIntros;
    public static String[] stageNames;
    public static String[] generalNames;
    public static String[] markerNames;
    public static String[] markerTexts;
    public static String[] helpLines;
    public static String[] followNames;
    public static short[] followData;

    public static final int levelStride = 4;
    public static final int weaponStride = 5;
    public static final int armorStride = 5;
    public static final int horseStride = 5;
    public static final int followStride = 10;

    /** SMS needed per purchase offer (2 yuan each), and where they go. */
    public static byte[] smsCounts = {2, 1, 1, 1, 4, 1};
    public static String[] smsTargets = {"10660000"};
    public static byte[] smsTargetIndex = {0, 0, 0, 0, 0, 0};

    /** Hit weight 0..4 of an attacking unit of this kind. */
    public static int weightOf(int classId, int kind) {
        return unitStats[kind][10];
    }

    /** Weight 0..4 a defending unit of this kind reacts with. */
    public static int typeWeightOf(int classId, int kind, int typeIndex) {
        return unitStats[kind][11];
    }
}
