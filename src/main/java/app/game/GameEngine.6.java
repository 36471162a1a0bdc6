/*
 * Loads packed stage, map and table resources into the shared static tables of GameData, and
 * derives the player's combat numbers against each enemy type from those tables and the equipped
 * gear. It also runs scripted events tied to a group and an area, and moves the player through map
 * exits. It saves and restores the equipment and slot state as a fixed binary record. loadStage
 * must run before tryTriggerEvent reads GameData.exits and before computeStats reads
 * GameData.enemyStats. allocArrays must run before computeStats, readState and writeState, which
 * index the arrays it creates. Every resource reader expects the same layout: four bytes giving
 * the total length including those four, then a body that starts with an element count.
 */
package app.game;

import app.sms.SmsCallback;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * State is kept in public fields that other classes read and change directly, and the combat
 * methods work only on the values those fields hold when they are called.
 */
public class GameEngine implements SmsCallback {
    public GraphicsUtil graphicsUtil;

    public static final byte MENU_ITEMS_STATE = 24;
    public static final byte ACTION_ATTACK = 32;
    public static final byte ACTION_DEFEND = 33;

    public byte defaultScene;
    public byte subState;
    final byte initialStage;
    final byte initialArea;
    /**
     * Set by loadStage to the stage number; computeStats doubles damage taken above stage 1 and
     * uses stage - 1 as a row into GameData.weaponTable.
     */
    public byte stage;
    /**
     * First index into GameData.exits, and the area that script records must match for
     * advanceToNext to keep a chain going.
     */
    public int currentArea;
    public byte stageGroup;
    public byte stageGroupResource;
    /**
     * Shared by every loader, which assigns it, reads from it and sets it back to null, so two
     * loads must not overlap.
     */
    private InputStream inputStream;
    public boolean running;
    public Hero player;
    public Enemy[] npcs;
    public Enemy[] eventActors;
    public Enemy[][] actorGroups;
    public Vector enemies;
    public Vector actorList;
    public Vector effectList;
    /**
     * Number of shorts read per map tile entry, and per layer row in the next field; both must be
     * set before loadStage parses a map.
     */
    public byte mapRecordSize;
    public byte layerRecordSize;
    public boolean finished;
    public byte mode;
    public byte savedMode;
    public short energyLow;
    public final short MAX_HP;
    public short bonus2;
    public short[] bonusTable;
    public byte rowCount;
    /**
     * The per-enemy-type arrays are indexed from 1 and computeStats never writes entry 0, so each
     * needs one more entry than there are enemy types.
     */
    public int[] damageTaken;
    public int[] enemyBaseStat;
    public int attack;
    public int defense;
    public int health;
    public int damageBonus;
    public int[] damageDealt;
    public int[] boostedDamage;
    public int[] enemyReward;
    /**
     * While this is 0, loadStage records spawnTile after it parses a map.
     */
    public byte runed;
    /**
     * Target area and entry saved by tryTriggerEvent when it starts event 58 instead of moving the
     * player at once.
     */
    public byte pendingArea;
    public byte pendingEntry;
    public int eventId;
    public byte eventStep;
    public byte eventType;
    public byte eventTimer;
    public byte eventScene;
    public byte eventStepCount;
    public byte eventParam;
    /**
     * Record number in GameData.scriptTable, five ints per record, of the next event to play; -1
     * once the chain has ended.
     */
    public int scriptIndex;
    public boolean scriptDone;
    public byte[] weaponTypes;
    public byte[] weaponUpgrades;
    public int[] weaponEnchants;
    public int[] weaponAttack;
    public byte[] armorTypes;
    public byte[] armorUpgrades;
    public int[] armorEnchants;
    public int[] armorDefense;
    public int[] armorHealth;
    public byte[] accessoryTypes;
    public byte[] accessoryUpgrades;
    public int[] accessoryEnchants;
    public int[] accessoryDefense;
    public int[] accessoryEffects;
    /**
     * Slot numbers into the parallel equipment arrays; computeStats skips a piece whose index is
     * negative.
     */
    public byte weaponIndex;
    public byte armorIndex;
    public byte accessoryIndex;
    /**
     * Row into GameData.levelTable, whose rows are GameData.levelStride ints long.
     */
    public byte playerLevel;
    public int score;
    public int[] slotOrder;
    public byte[] slotFlags;
    /**
     * levelThreshold is the value in column 3 of the current level row, previousThreshold is the
     * same column for the level below (0 at level 0), and thresholdSpan is their difference.
     */
    public int levelThreshold;
    public int thresholdSpan;
    public int previousThreshold;
    public byte selectedSlot;
    public byte menuCursor;
    public byte mapSlot;
    public byte spawnTile;
    public byte transitCount;
    public int scriptGroup;
    public int[] inventory;
    public int[] slotValues;
    public long lastTick;
    public byte direction;
    public byte retryCount;
    public byte iconIndex;
    public boolean confirmTransit;
    public byte rewardBoost;
    public int elapsed;
    public byte difficulty;
    public byte keyState;
    public boolean paused;

    /**
     * Rebuilds attack, defense, health and damageBonus from the base values and the level row,
     * then adds gear, then fills the per-enemy tables from them, so it must run again after any
     * change to level, gear, stage or difficulty.
     */
    private void computeStats() {
        this.attack = GameData.playerInit[1];
        this.defense = GameData.playerInit[2];
        this.health = GameData.playerInit[0];
        this.damageBonus = GameData.playerInit[3];
        // Columns 0 to 3 of a level row hold the attack, defense and health added at that level,
        // followed by the level threshold.
        this.attack += GameData.levelTable[this.playerLevel * GameData.levelStride];
        this.defense += GameData.levelTable[this.playerLevel * GameData.levelStride + 1];
        this.health += GameData.levelTable[this.playerLevel * GameData.levelStride + 2];
        this.levelThreshold = GameData.levelTable[this.playerLevel * GameData.levelStride + 3];

        if (this.playerLevel == 0) {
            this.previousThreshold = 0;
        }
        else {
            this.previousThreshold = GameData.levelTable[(this.playerLevel - 1) * GameData.levelStride + 3];
        }
        // For example, a threshold of 300 at this level and 100 at the level below gives a span of
        // 200.
        this.thresholdSpan = this.levelThreshold - this.previousThreshold;
        if (this.weaponIndex >= 0) {
            this.attack += this.weaponAttack[this.weaponIndex];
            // The weapon's enchant is turned into a percent by getItemBonus, so an enchant of 30
            // adds 20 to damageBonus.
            this.damageBonus += this.getItemBonus(this.weaponEnchants[this.weaponIndex]);
        }
        if (this.armorIndex >= 0) {
            this.defense += this.armorDefense[this.armorIndex];
            this.health += this.armorHealth[this.armorIndex];
        }
        if (this.accessoryIndex >= 0) {
            this.defense += this.accessoryDefense[this.accessoryIndex];
            this.loadUnitStats();
        }
        // Column 3 of each four-int enemy row is copied as that type's reward.
        for (int i = 1; i < this.enemyReward.length; ++i) {
            this.enemyReward[i] = GameData.enemyStats[(i - 1) * 4 + 3];
        }
        // each enemy type has four stats in enemyStats; index 0 is unused
        for (int type = 1; type < this.damageTaken.length; ++type) {
            int base = (type - 1) * 4;
            // Damage taken is the square of the enemy's column 1 divided by defense, truncated: 20
            // squared over a defense of 40 gives 10. When defense is 0 the division is skipped and
            // the full square is used.
            if (this.defense != 0) {
                this.damageTaken[type] = GameData.enemyStats[base + 1] * GameData.enemyStats[base + 1] / this.defense;
            }
            else {
                this.damageTaken[type] = GameData.enemyStats[base + 1] * GameData.enemyStats[base + 1];
            }

            this.enemyBaseStat[type] = GameData.enemyStats[base];
            // After this division, a stage above 1 doubles the result and a nonzero difficulty
            // doubles it again, so 10 becomes 20 and then 40.
            if (this.stage > 1) {
                this.damageTaken[type] *= 2;
            }
            if (this.difficulty > 0) {
                this.damageTaken[type] *= 2;
                this.enemyBaseStat[type] *= 2;
            }
            // Damage dealt is attack squared divided by the enemy's column 2, so that column must
            // be nonzero for every type or the division throws ArithmeticException.
            this.damageDealt[type] = this.attack * this.attack / GameData.enemyStats[base + 2];
            // A weapon of type 8 replaces the attack with the level's attack column plus column 3
            // of the weapon row for stage - 1, so here stage must be at least 1.
            if (this.weaponIndex >= 0 && this.weaponTypes[this.weaponIndex] == 8) {
                int levelAttack = GameData.levelTable[this.playerLevel * GameData.levelStride]
                        + GameData.weaponTable[(this.stage - 1) * GameData.weaponStride + 3];
                this.damageDealt[type] = levelAttack * levelAttack / GameData.enemyStats[base + 2];
            }
            // damageBonus is a percent: 50 damage with a bonus of 20 gives 50 * 120 / 100 = 60.
            this.boostedDamage[type] = this.damageDealt[type] * (100 + this.damageBonus) / 100;
        }
        this.updateScoreBonus();
        this.updateFlagC();
        this.noopInit();
        this.updateFlagA();
        this.updateFlagB();
        // Each reward is raised by half, truncated, so 7 becomes 10; this happens after the helper
        // calls above.
        if (this.rewardBoost > 0) {
            for (int i = 1; i < this.enemyReward.length; ++i) {
                this.enemyReward[i] += this.enemyReward[i] / 2;
            }
        }
    }

    /**
     * Loads the enemy table and the map for a stage. On any failure to open or read the file it
     * returns with mapTiles, mapLayers and exits left null.
     */
    private void loadStage(int stageIndex) {
        this.stage = (byte)stageIndex;
        byte[] array = new byte[4];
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
        GameData.mapTiles = null;
        GameData.mapLayers = null;
        GameData.exits = null;
        // The group table has ten entries, so a stage index outside 0 to 9 throws
        // ArrayIndexOutOfBoundsException here.
        this.stageGroup = (new byte[] {2, 0, 1, 2, 1, 0, 3, 3, 2, 3})[stageIndex];
        this.stageGroupResource = (byte)(this.stageGroup + 28);

        DataInputStream dataInputStream;
        try {
            String string = stageIndex + "";
            // Stages 0 and 9 name their map file by stage number; stages 1 to 8 take the number
            // from column 2 of the mapIds row for mapSlot.
            if (stageIndex > 0 && stageIndex < 9) {
                string = "" + GameData.mapIds[this.mapSlot * 3 + 2];
            }
            System.out.println("ss = " + string);
            // A missing resource makes getResourceAsStream return null, and the
            // NullPointerException on the next read is caught below like any other failure.
            this.inputStream = this.getClass().getResourceAsStream("/data/map/m" + string + ".data");

            // the first four bytes hold the file length, header included
            this.inputStream.read(array);
            // The body buffer is the stored length minus the four header bytes already read.
            byte[] body = new byte[new DataInputStream(new ByteArrayInputStream(array)).readInt() - 4];
            this.inputStream.read(body);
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
            // order; the tile block holds count times mapRecordSize shorts.
            GameData.mapTiles = new short[dataInputStream.readShort() * this.mapRecordSize];
            for (int i = 0; i < GameData.mapTiles.length; ++i) {
                GameData.mapTiles[i] = dataInputStream.readShort();
            }

            GameData.mapLayers = new short[dataInputStream.readShort()][this.layerRecordSize];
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
                    GameData.exits[i][j][0] = (short)1;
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
            System.out.println("_runed = " + this.runed);
            if (this.runed == 0) {
                // remember the first tile record whose eighth value is 8
                for (int i = 0; i < GameData.mapTiles.length; i += 10) {
                    if (GameData.mapTiles[i + 7] == 8) {
                        this.spawnTile = (byte)(i / 10);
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
     * Moves the player through an exit when the player's actionState is 1 and the probe touches an
     * enabled exit on the facing side. Only the first matching exit in the current area is used.
     */
    private void tryTriggerEvent() {
        if (!this.running || !this.finished) {
            return;
        }
        if (this.player.actionState == 1) {
            for (int i = 0; i < GameData.exits[this.currentArea].length; ++i) {
                // Skips exits whose target entry is below -1.
                if (GameData.exits[this.currentArea][i][5] >= -1) {
                    if (GameData.exits[this.currentArea][i][0] != 0) {
                        if (this.player.direction == GameData.exits[this.currentArea][i][8]) {
                            // The probe is a 3-by-3 box centred on the player, checked against the
                            // exit's rectangle from columns 1 to 4.
                            if (this.rectsOverlap(this.player.x - 1, this.player.y - 1, this.player.x + 1, this.player.y + 1, GameData.exits[this.currentArea][i][1], GameData.exits[this.currentArea][i][2], GameData.exits[this.currentArea][i][3], GameData.exits[this.currentArea][i][4])) {
                                final byte nextA = (byte)GameData.exits[this.currentArea][i][6];
                                final byte nextB = (byte)GameData.exits[this.currentArea][i][5];
                                // While confirmTransit is set and transitCount is below 1, the
                                // move is deferred: event 58 starts and the target is saved in
                                // pendingArea and pendingEntry.
                                if (this.confirmTransit && this.transitCount < 1) {
                                    this.startEvent(58);
                                    this.pendingArea = nextA;
                                    this.pendingEntry = nextB;
                                }
                                else {
                                    // Otherwise the player is placed using the target exit's own
                                    // record, then enterLevel and stopRound run in that order.
                                    this.setRegion(GameData.exits[nextA][nextB]);
                                    this.enterLevel(nextA);
                                    this.stopRound();
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    // places the player at the middle of the exit's side given by regionData[8]
    private void setRegion(final short[] regionData) {
    	// Side 0 puts the player on the left edge (x1) and side 2 on the right edge (x2), with y
    	// at the vertical middle. Sides 1 and 3 use the horizontal middle with y1 or y2. The new
    	// direction is always the opposite side, (side + 2) mod 4.
    	switch (regionData[8]) {
    	case 0:
    		this.player.x = regionData[1];
    		// Shift binds looser than minus, so this is y1 plus half the height: y1 = 40 and y2 =
    		// 80 give 60.
    		this.player.y = regionData[2] + (regionData[4] - regionData[2] >> 1);
    		this.player.direction = 2;
    		this.player.facing = 0;
    		break;
    	// Sides 1 and 3 do not set facing, so the player keeps the facing it already had; a side
    	// outside 0 to 3 changes nothing.
    	case 1:
    		this.player.x = regionData[1] + (regionData[3] - regionData[1] >> 1);
    		this.player.y = regionData[2];
    		this.player.direction = 3;
    		break;
    	case 2:
    		this.player.x = regionData[3];
    		this.player.y = regionData[2] + (regionData[4] - regionData[2] >> 1);
    		this.player.direction = 0;
    		this.player.facing = 1;
    		break;
    	case 3:
    		this.player.x = regionData[1] + (regionData[3] - regionData[1] >> 1);
    		this.player.y = regionData[4];
    		this.player.direction = 1;
    		break;
    	}
    }

    /**
     * Reads a body holding an int count followed by that many bytes. It returns null on
     * IOException, and in that case finishLoading is not called.
     */
    public byte[] loadByteArray(final String s) {
        final byte[] header = new byte[4];
        byte[] result;
        try {
            // Only IOException is caught, so a missing resource gives a null stream whose
            // NullPointerException reaches the caller.
            this.inputStream = this.getClass().getResourceAsStream(s);
            this.inputStream.read(header);
            byte[] body = new byte[this.graphicsUtil.toInt(header) - 4];
            this.inputStream.read(body);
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
        this.graphicsUtil.finishLoading();
        return result;
    }

    /**
     * Each row is prefixed by a single signed byte, so a row can hold at most 127 entries.
     */
    public byte[][] loadByteMatrix(final String s) {
        final byte[] header = new byte[4];
        byte[][] result;
        try {
            this.inputStream = this.getClass().getResourceAsStream(s);
            this.inputStream.read(header);
            byte[] body = new byte[this.graphicsUtil.toInt(header) - 4];
            this.inputStream.read(body);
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
        this.graphicsUtil.finishLoading();
        return result;
    }

    /**
     * Same layout as loadByteArray, with the count followed by four-byte ints; loadStage uses this
     * for GameData.enemyStats.
     */
    public int[] loadIntArray(final String s) {
        final byte[] header = new byte[4];
        int[] result;
        try {
            this.inputStream = this.getClass().getResourceAsStream(s);
            this.inputStream.read(header);
            byte[] body = new byte[this.graphicsUtil.toInt(header) - 4];
            this.inputStream.read(body);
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
        this.graphicsUtil.finishLoading();
        return result;
    }

    /**
     * Same layout, with the count followed by two-byte shorts.
     */
    public short[] loadShortArray(final String s) {
        final byte[] header = new byte[4];
        short[] result;
        try {
            this.inputStream = this.getClass().getResourceAsStream(s);
            this.inputStream.read(header);
            byte[] body = new byte[this.graphicsUtil.toInt(header) - 4];
            this.inputStream.read(body);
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
        this.graphicsUtil.finishLoading();
        return result;
    }

    /**
     * As in loadByteMatrix, rows carry a one-byte length prefix, here followed by shorts.
     */
    public short[][] loadShortMatrix(final String s) {
        final byte[] header = new byte[4];
        short[][] result;
        try {
            this.inputStream = this.getClass().getResourceAsStream(s);
            this.inputStream.read(header);
            byte[] body = new byte[this.graphicsUtil.toInt(header) - 4];
            this.inputStream.read(body);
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
        this.graphicsUtil.finishLoading();
        return result;
    }

    // reads the int table from the resource; the values are not kept
    public void verifyIntArray(final String s, final int[] array) {
        final byte[] header = new byte[4];
        try {
            this.inputStream = this.getClass().getResourceAsStream(s);
            this.inputStream.read(header);
            byte[] body = new byte[this.graphicsUtil.toInt(header) - 4];
            this.inputStream.read(body);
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
        // Unlike the loaders, this calls finishLoading even when the read failed.
        this.graphicsUtil.finishLoading();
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
        if (this.scriptDone || this.scriptIndex < 0) {
            return;
        }
        int n = -1;
        switch (GameData.scriptTable[this.scriptIndex * 5]) {
            case 0: {
                if (hero.defeated) {
                    n = this.scriptIndex;
                    break;
                }
                break;
            }
            case 2: {
                if (hero.hpPercent <= 50) {
                    n = this.scriptIndex;
                    break;
                }
                break;
            }
            case 3: {
                if (hero.hpPercent <= 20) {
                    n = this.scriptIndex;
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
        if (this.scriptDone || this.scriptIndex < 0) {
            return;
        }
        this.advanceToNext();
    }

    /**
     * Starts the current record's event, then keeps the chain only if the next record has the same
     * group (scriptGroup) and the same area (currentArea). For example, records 4 and 5 both for
     * group 2 and area 1 let 5 follow 4, and a differing record 6 ends the chain at -1.
     */
    public void advanceToNext() {
        this.startEvent(this.scriptIndex);
        ++this.scriptIndex;
        if (this.scriptIndex * 5 < GameData.scriptTable.length) {
            if (GameData.scriptTable[this.scriptIndex * 5 + 1] != this.scriptGroup || GameData.scriptTable[this.scriptIndex * 5 + 2] != this.currentArea) {
                this.scriptDone = true;
                this.scriptIndex = -1;
            }
        }
        else {
            this.scriptDone = true;
            this.scriptIndex = -1;
        }
    }

    /**
     * Resets the event's step, timer and actors, and takes its type and param from the script
     * record. The step count comes from the number of lines in GameData.scriptLines for that id,
     * so that table needs an entry for every id started, including 58.
     */
    public void startEvent(final int eventId) {
        this.eventId = eventId;
        this.eventType = (byte)GameData.scriptTable[this.eventId * 5];
        this.eventActors = null;
        this.eventStep = 0;
        this.eventTimer = 0;
        this.eventStepCount = (byte)GameData.scriptLines[this.eventId].length;
        this.eventScene = this.defaultScene;
        this.eventParam = (byte)GameData.scriptTable[this.eventId * 5 + 3];
        // Event 58, which tryTriggerEvent starts, is played as type 1 whatever its record holds.
        if (this.eventId == 58) {
            this.eventType = 1;
        }
        // A type 4 event gets scene 22 and one freshly set-up actor; a type 5 event takes its
        // scene from field 4 of the record; every other type keeps defaultScene.
        if (this.eventType == 4) {
            this.eventScene = 22;
            this.eventActors = new Enemy[1];
            for (int i = 0; i < this.eventActors.length; ++i) {
                this.eventActors[i] = new Enemy();
            }
            this.eventActors[0].setup(27, 3, -110, 5, -1, 0, 4);
        }
        if (this.eventType == 5) {
            this.eventScene = (byte)GameData.scriptTable[this.eventId * 5 + 4];
        }
        this.setState(28, 2);
    }

    public boolean isFinished() {
        // Holds once eventStep has reached eventStepCount; eventStep is advanced outside these
        // methods.
        return this.eventStep >= this.eventStepCount;
    }

    public boolean isLastFrame() {
        // With three steps this holds only at step 2, and only for type 4 events.
        return this.eventType == 4 && this.eventStep == this.eventStepCount - 1;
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
     * Turns an enchant kind into a percent added to damageBonus: kinds 29, 30 and 31 give 10, 20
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
    	this.savedMode = this.mode;
        this.mode = (byte)state;
    }

    public void popState() {
        this.mode = this.savedMode;
    }

    /**
     * Creates ten slots per equipment kind, eight for slot order, values and flags, and ten for
     * inventory. The type arrays and slotOrder are passed to the fill helpers with -1, and
     * slotOrder[0] is then set to 0.
     */
    public void allocArrays() {
        this.weaponTypes = new byte[10];
        this.fillBytes(this.weaponTypes, -1);
        this.weaponUpgrades = new byte[10];
        this.weaponEnchants = new int[10];
        this.weaponAttack = new int[10];
        this.armorTypes = new byte[10];
        this.fillBytes(this.armorTypes, -1);
        this.armorUpgrades = new byte[10];
        this.armorEnchants = new int[10];
        this.armorDefense = new int[10];
        this.armorHealth = new int[10];
        this.accessoryTypes = new byte[10];
        this.fillBytes(this.accessoryTypes, -1);
        this.accessoryUpgrades = new byte[10];
        this.accessoryEnchants = new int[10];
        this.accessoryDefense = new int[10];
        this.accessoryEffects = new int[10];
        this.weaponIndex = (byte)GameData.playerInit[4];
        this.armorIndex = (byte)GameData.playerInit[5];
        this.accessoryIndex = (byte)GameData.playerInit[6];
        // initFirstSlot sets all three equipment indices to 0, so the playerInit values read just
        // above do not survive this method.
        this.initFirstSlot();
        this.playerLevel = (byte)GameData.playerInit[19];
        this.score = 0;
        this.slotOrder = new int[8];
        this.fillInts(this.slotOrder, -1);
        this.slotOrder[0] = 0;
        this.inventory = new int[10];
        this.slotValues = new int[8];
        this.slotFlags = new byte[8];
        this.selectedSlot = 0;
    }

    public void initFirstSlot() {
        this.weaponIndex = 0;
        this.armorIndex = 0;
        this.accessoryIndex = 0;
        // The loop runs once and fills slot 0 from row 0 of each gear table: column 0 gives the
        // type, column 1 the main value, and column 3 the armor health or accessory effect. Column
        // 2 is not read.
        for (int i = 0; i < 1; ++i) {
            int slot = i;
            this.weaponTypes[slot] = (byte)GameData.weaponTable[i * GameData.weaponStride];
            this.weaponUpgrades[slot] = 0;
            this.weaponEnchants[slot] = 0;
            this.weaponAttack[slot] = GameData.weaponTable[i * GameData.weaponStride + 1];
            this.armorTypes[slot] = (byte)GameData.armorTable[i * GameData.armorStride + 0];
            this.armorUpgrades[slot] = 0;
            this.armorEnchants[slot] = 0;
            this.armorDefense[slot] = GameData.armorTable[i * GameData.armorStride + 1];
            this.armorHealth[slot] = GameData.armorTable[i * GameData.armorStride + 3];
            this.accessoryTypes[slot] = (byte)GameData.accessoryTable[i * GameData.accessoryStride + 0];
            this.accessoryUpgrades[slot] = 0;
            this.accessoryEnchants[slot] = 0;
            this.accessoryDefense[slot] = GameData.accessoryTable[i * GameData.accessoryStride + 1];
            this.accessoryEffects[slot] = GameData.accessoryTable[i * GameData.accessoryStride + 3];
        }
    }

    /**
     * Fills the existing arrays in the exact order writeState writes them, with no lengths stored.
     * The arrays must already have the sizes allocArrays gives them, which makes the record 501
     * bytes long.
     */
    public void readState(final DataInputStream dataInputStream) throws IOException {
        this.readByteArray(dataInputStream, this.weaponTypes);
        this.readByteArray(dataInputStream, this.weaponUpgrades);
        this.readIntArray(dataInputStream, this.weaponEnchants);
        this.readIntArray(dataInputStream, this.weaponAttack);
        this.readByteArray(dataInputStream, this.armorTypes);
        this.readByteArray(dataInputStream, this.armorUpgrades);
        this.readIntArray(dataInputStream, this.armorEnchants);
        this.readIntArray(dataInputStream, this.armorDefense);
        this.readIntArray(dataInputStream, this.armorHealth);
        this.readByteArray(dataInputStream, this.accessoryTypes);
        this.readByteArray(dataInputStream, this.accessoryUpgrades);
        this.readIntArray(dataInputStream, this.accessoryEnchants);
        this.readIntArray(dataInputStream, this.accessoryDefense);
        this.readIntArray(dataInputStream, this.accessoryEffects);
        this.weaponIndex = dataInputStream.readByte();
        this.armorIndex = dataInputStream.readByte();
        this.accessoryIndex = dataInputStream.readByte();
        this.playerLevel = dataInputStream.readByte();
        this.score = dataInputStream.readInt();
        this.readIntArray(dataInputStream, this.slotOrder);
        this.readIntArray(dataInputStream, this.inventory);
        this.readIntArray(dataInputStream, this.slotValues);
        this.readByteArray(dataInputStream, this.slotFlags);
        this.selectedSlot = dataInputStream.readByte();
    }

    public void writeState(final DataOutputStream dataOutputStream) throws IOException {
        this.writeByteArray(dataOutputStream, this.weaponTypes);
        this.writeByteArray(dataOutputStream, this.weaponUpgrades);
        this.writeInts(dataOutputStream, this.weaponEnchants);
        this.writeInts(dataOutputStream, this.weaponAttack);
        this.writeByteArray(dataOutputStream, this.armorTypes);
        this.writeByteArray(dataOutputStream, this.armorUpgrades);
        this.writeInts(dataOutputStream, this.armorEnchants);
        this.writeInts(dataOutputStream, this.armorDefense);
        this.writeInts(dataOutputStream, this.armorHealth);
        this.writeByteArray(dataOutputStream, this.accessoryTypes);
        this.writeByteArray(dataOutputStream, this.accessoryUpgrades);
        this.writeInts(dataOutputStream, this.accessoryEnchants);
        this.writeInts(dataOutputStream, this.accessoryDefense);
        this.writeInts(dataOutputStream, this.accessoryEffects);
        dataOutputStream.writeByte(this.weaponIndex);
        dataOutputStream.writeByte(this.armorIndex);
        dataOutputStream.writeByte(this.accessoryIndex);
        dataOutputStream.writeByte(this.playerLevel);
        dataOutputStream.writeInt(this.score);
        this.writeInts(dataOutputStream, this.slotOrder);
        this.writeInts(dataOutputStream, this.inventory);
        this.writeInts(dataOutputStream, this.slotValues);
        this.writeByteArray(dataOutputStream, this.slotFlags);
        dataOutputStream.writeByte(this.selectedSlot);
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
}
