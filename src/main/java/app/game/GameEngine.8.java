/*
 * Runs the per-frame game logic: combat, pickups, wave and boss stages, task loading and
 * end-of-run scoring. Cells live in fixed-size per-layer slot arrays, and cellCounts marks which
 * slots are in use. Each frame the rebuild/tick methods advance every occupied cell, free dead
 * slots and sort live cells into the Vectors. The collision checks then read those Vectors, so the
 * rebuilds must run first. Stage progress is a small state machine: animPhase steps through waves,
 * a sprite group and a single final sprite, and phase2 reports the outcome to the rest of the
 * game.
 */
package app.game;

import app.sms.SmsCallback;
import java.util.Vector;
import javax.microedition.rms.RecordStore;

public class GameEngine implements SmsCallback {
    public Codec renderer;
    public int playerX;
    public final int frameWidth;
    public final int screenWidth;
    public final int screenHeight;
    public static final byte ITEM_SLOT_LIMIT = 7;
    public static final byte ACTION_ATTACK = 32;
    public static final byte ACTION_DEFEND = 33;
    public byte flag;
    public int cameraX;
    final byte dirLeft;
    final byte frameWalk;
    final byte keyFire2;
    final byte dirRight;
    final byte keyDown;
    final byte keyUp;
    final byte dirUp;
    final byte dirDown;
    public byte levelIndex;
    public int levelIndex2;
    public byte gameMode;
    public int scrollDeltaX;
    public int atkLimit;
    public int defLimit;
    public int cursor;
    public Hero player;
    public Hero[] sprites;
    public Cell[] allies;
    public Cell[] bossSprites;
    public byte layerMode;
    /**
     * Slot capacity of each layer; the same index also addresses the live-count entry in
     * cellCounts.
     */
    public final byte[] layerSizes;
    public Cell[][] layers;
    /**
     * One row per layer with one entry per slot (1 = occupied, 0 = free) plus one extra entry at
     * index layerSizes[layer] holding the number of occupied slots, so each row is one longer than
     * its layer.
     */
    public byte[][] cellCounts;
    /**
     * These five lists are cleared and refilled every frame from layers 0 and 2, so they only hold
     * cells that were live during the latest rebuild.
     */
    public Vector enemies;
    public Vector bullets;
    public Vector drops;
    public Vector attackList;
    public Vector messages;
    public byte fadeColor;
    public boolean dirty2;
    public byte layerStride;
    public short energyLow;
    public short energyHigh;
    public final byte maxLayers;
    public short elapsedTicks;
    public short bonus2;
    public final byte maxSlots;
    public short hits;
    public short deathCount;
    /**
     * Negative means idle: tryLock arms it only then. decrementFreeze stops at -1, so tryLock(3)
     * blocks further locks for four decrements (3, 2, 1, 0 to -1).
     */
    public byte freezeTimer;
    public byte hitTimer;
    public byte shakeTimer;
    public int shakeAmount;
    public byte castDirection;
    public byte selectX;
    public byte pendingIndex;
    public int itemBonus;
    public int frameCount3;
    public byte[] cellState;
    public int blockCount;
    private final byte paletteLow;
    private final byte paletteMid;
    private final byte paletteHigh;
    public int[] hitRate;
    public int menuOffset;
    public int baseFrame;
    public int[] baseDamage;
    public int[] damageTable2;
    public byte exitFlag;
    public int credits;
    public boolean paused;
    public int[] gridIndex;
    public byte activeSlot;
    public byte menuState;
    public byte[] flagBits;
    public byte currentLevel;
    public byte frameIndex;
    public byte currentFrame;
    public byte[] frameList;
    public byte heroAction;
    public byte fadeLevel;
    /**
     * Set to 1 by loadLevel, 2 when the single final sprite's hp runs out and 3 when a stage ends
     * with no further group. The value 1 also enables matchKey, matchProgress and findTileEntry.
     */
    public byte phase2;
    public int mapIndex;
    public byte overlayTimer;
    public String message;
    public byte requiredStep;
    public byte fixedStep;
    public byte difficulty;
    public short[][] hotspots;
    public short[][][] hitboxes;
    /**
     * Index 0 keeps the lowest elapsed seconds (0 means none recorded yet); indices 1 to 3 keep
     * the highest values seen.
     */
    public int[] bestTimes;
    public byte flashStep;
    /**
     * Filled by updateStats in the order elapsed, bonus2, hits, deathCount, bonus; every entry is
     * scored by getStatBracket.
     */
    public int[] statValues;
    public long startTime;
    public int elapsed;
    public int lives;
    public int bonus;
    public byte facing3;
    /**
     * Flat triples of kind, x, y per sprite, written by rebuildSpriteState and read back by
     * restoreSprites.
     */
    public short[] spriteState;
    public byte cursorIndex;
    public byte pendingLoad;
    public byte maxFrames;
    public byte spriteCount;
    public byte goalCount;
    public byte bossFrame;
    /**
     * Stage phase used by updateStage: 0 replays waves, 1 runs the sprite group from
     * createSprites2, 2 runs the single sprite from createBoss.
     */
    public byte animPhase;
    public byte savedHeroKind;
    public byte scrollIndex;
    public byte ammo2;
    private int baseTask;
    public byte cooldown;
    public byte stage;
    public int titleTicks;
    public byte step;
    public int titleWidth;
    public byte keyMenu;
    private RecordStore recordStore;
    public String appId;

    /**
     * A cell never affects the side whose flag equals its target. For a negative flag, the overlap
     * is tested on hero but the damage, action 12 and knock-back land on the player field. A
     * non-negative flag also needs hero to be collidable and active, and a cell with a negative
     * target deals an extra pickValue(-1, flag, 0).
     */
    public void applyHit(Cell cell, Hero hero, int flag) {
        if (cell.target == flag) {
            return;
        }
        if (flag < 0) {
            if (hero.active && boxesOverlap(hero.getBodyBox(), cell.getHurtBox())) {
                player.hp -= cell.power;
                player.action = 12;
                moveUnit(player, -1);
            }
        } else if (hero.collidable && hero.active && boxesOverlap(hero.getBodyBox(), cell.getHurtBox())) {
            hero.hp -= cell.power;
            if (cell.target < 0) {
                hero.hp -= pickValue(-1, flag, 0);
            }
            hero.anim = 11;
        }
    }

    /**
     * Returns early until layer 0 exists. The lists are cleared first so stale cells from the
     * previous frame never reach checkAttackHits.
     */
    public void rebuildAttackLists() {
        if (layers[0] == null) {
            return;
        }
        attackList.removeAllElements();
        messages.removeAllElements();
        for (int i = 0; i < layerSizes[0]; i++) {
            if (cellCounts[0][i] > 0) {
                layers[0][i].tick();
                updateSpriteBounds(layers[0][i]);
                Cell cell = layers[0][i];
                // This spawn happens before the liveness check, so a cell of this kind still
                // spawns once on the tick it dies. Power and target of the new layer-1 cell are
                // written after configureCell.
                if (cell.kind == 6 && cell.ident == 30) {
                    byte slot = findFreeSlot(1);
                    configureCell(1, slot, 25, 20, cell.x, cell.y, 1, 1);
                    layers[1][slot].power = pickValue(0, 0, 0);
                    layers[1][slot].target = 0;
                }
                // Freeing means clearing the slot flag and decrementing the count kept just past
                // the slots; markCellActive reverses both.
                if (!cell.live) {
                    cellCounts[0][i] = 0;
                    cellCounts[0][layerSizes[0]]--;
                } else {
                    // Only kinds 2 and 6 are listed; other live kinds are ticked but reach no
                    // list.
                    switch (cell.kind) {
                        case 2:
                            attackList.addElement(layers[0][i]);
                            break;
                        case 6:
                            messages.addElement(layers[0][i]);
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
        if (layers[2] == null) {
            return;
        }
        enemies.removeAllElements();
        bullets.removeAllElements();
        drops.removeAllElements();
        for (int i = 0; i < layerSizes[2]; i++) {
            if (cellCounts[2][i] > 0) {
                layers[2][i].tick();
                if (!layers[2][i].live) {
                    cellCounts[2][i] = 0;
                    cellCounts[2][layerSizes[2]]--;
                } else {
                    switch (layers[2][i].group) {
                        case 1:
                            drops.addElement(layers[2][i]);
                            break;
                        case 2:
                            bullets.addElement(layers[2][i]);
                            break;
                        case 3:
                            enemies.addElement(layers[2][i]);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Layer 3 is only ticked and cleaned here; fireReadyCells scans its slots directly instead of
     * through a list.
     */
    public void tickLayerThree() {
        if (layers[3] == null) {
            return;
        }
        for (int i = 0; i < layerSizes[3]; i++) {
            if (cellCounts[3][i] > 0) {
                layers[3][i].tick();
                updateSpriteBounds(layers[3][i]);
                if (!layers[3][i].live) {
                    cellCounts[3][i] = 0;
                    cellCounts[3][layerSizes[3]]--;
                }
            }
        }
    }

    // the entry just past the last slot holds the number of active cells
    public int layerCount(int layer) {
        return cellCounts[layer][layerSizes[layer]];
    }

    /**
     * params must hold at least six values, in setParams order.
     */
    public void setCellParams(int layer, int slot, int[] params) {
        layers[layer][slot].setParams(params[0], params[1], params[2], params[3], params[4], params[5]);
        markCellActive(layer, slot);
    }

    public void configureCell(int layer, int slot, int effect, int kind, int power, int target, int tox, int toy) {
        layers[layer][slot].setParams(effect, kind, power, target, tox, toy);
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
            Cell cell = (Cell) attackList.elementAt(i);
            if (player.state != 13 && pointInRect(player.x, player.y, cell.x1, cell.y1, cell.x2, cell.y2) && boxesOverlap(cell.getHurtBox(), player.getBodyBox())) {
                // push the player back out of the obstacle on the side it entered from
                switch (player.side) {
                    case 0:
                        player.x = cell.x2 + 1;
                        break;
                    case 1:
                        player.y = cell.y2 + 1;
                        break;
                    case 2:
                        player.x = cell.x1 - 1;
                        break;
                    case 3:
                        player.y = cell.y1 - 1;
                        break;
                    default:
                        break;
                }
                // flip becomes 1 when the player ends up right of the cell's x, 0 otherwise.
                player.flip = player.x > cell.x ? (byte) 1 : (byte) 0;
                player.action = 13;
                player.hp--;
                moveUnit(player, -1);
            }
        }
    }

    /**
     * Works like applyHit, but without the collidable/active checks. Both branches deal
     * pickValue(cell.target, flag, 1) to hero itself: a negative flag sets action 12, otherwise
     * anim 11.
     */
    public void applyEffect(Hero hero, Cell cell, int flag) {
        if (flag == cell.target) {
            return;
        }
        if (flag < 0) {
            if (boxesOverlap(hero.getBodyBox(), cell.getHurtBox())) {
                hero.action = 12;
                hero.hp -= pickValue(cell.target, flag, 1);
            }
        } else if (boxesOverlap(hero.getBodyBox(), cell.getHurtBox())) {
            hero.anim = 11;
            hero.hp -= pickValue(cell.target, flag, 1);
        }
    }

    /**
     * Acts only while player.hitTarget is set, the cell kind is non-negative and the player's
     * attack box overlaps the cell's hurt box. Kinds 0 and 1 call spawnRandom with 4 and 5. Kind 3
     * passes its extra value to maybeSpawn. Kind 5 returns -1 at once and leaves the cell
     * untouched.
     */
    private int processAttackCell(int index) {
        Cell cell = layers[0][index];
        if (player.hitTarget && cell.kind >= 0 && boxesOverlap(player.getAttackBox(), cell.getHurtBox())) {
            if (cell.kind <= 1) {
                spawnRandom(4 + cell.kind, cell.x, cell.y, cell.flip, damageTable2[1]);
            }
            if (cell.kind == 3) {
                maybeSpawn(cell.x, cell.y, cell.flip, cell.extra);
            }
            if (cell.kind == 5) {
                return -1;
            }
            if (phase2 == 1) {
                matchKey(cell.lock);
            }
            // The same slot is reused for the hit frame taken from hitFrames at kind*4. The
            // seventh argument is -1 for kind 4 and 1 otherwise, because kind 5 has already
            // returned.
            configureCell(0, index, 26, GameData.hitFrames[cell.kind * 4], cell.x, cell.y, cell.kind != 4 && cell.kind != 5 ? 1 : -1, cell.flip);
        }
        // Read after the slot was reconfigured, so it reflects whatever setParams left in kind.
        return cell.kind;
    }

    /**
     * doEffect always returns -1, so the trigger is decided by liveness, player hp >= 0 and the
     * player's position inside the left2..bottom2 rectangle. Because of short-circuit evaluation
     * the effect applies only once those pass.
     */
    private void fireReadyCells() {
        for (int i = 0; i < layerSizes[3]; i++) {
            if (cellCounts[3][i] > 0) {
                Cell cell = layers[3][i];
                if (cell.live && player.hp >= 0 && pointInRect(player.x, player.y, cell.left2, cell.top2, cell.right2, cell.bottom2) && doEffect(cell.power, cell.target) < 0) {
                    if (phase2 == 1) {
                        // During phase2 1, matchProgress is credited once per unit of the cell's
                        // target.
                        for (int j = 0; j < cell.target; j++) {
                            matchProgress(3, cell.power);
                        }
                    }
                    showDialog(cell.power, cell.target);
                    // Marked dead here; tickLayerThree frees the slot on its next pass.
                    layers[3][i].live = false;
                    layers[3][i].kind = -1;
                }
            }
        }
    }

    /**
     * The effect code is taken from effectCodes at index i, offset by 32; j is only used by codes
     * 5 to 8.
     */
    private byte doEffect(int i, int j) {
        switch (GameData.effectCodes[i] - 32) {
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
                addEnergy2(player.maxValue / 10 * 3);
                break;
            case 2:
                addEnergy2(player.maxValue >> 1);
                break;
            case 3:
                player.hp = player.maxValue;
                break;
            case 4:
                itemBonus++;
                break;
            case 5:
            case 6:
            case 7:
            case 8:
                addProgress(j);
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
    public void addEnergy2(int i) {
        player.hp += i;
        if (player.hp > player.maxValue) {
            player.hp = player.maxValue;
        }
    }

    public boolean tryLock(int i) {
        if (freezeTimer >= 0) {
            return false;
        }
        freezeTimer = (byte) i;
        return true;
    }

    public void decrementFreeze() {
        if (freezeTimer >= 0) {
            freezeTimer--;
        }
    }

    public void setHitTimer(int timer) {
        hitTimer = (byte) timer;
    }

    public void decrementHit() {
        if (hitTimer >= 0) {
            hitTimer--;
        }
    }

    public void setShake(byte timer, int amount) {
        shakeTimer = timer;
        shakeAmount = amount;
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
    private void applySpriteState(Hero sp, int id, short[] d) {
        switch (d[8]) {
            case 0:
                sp.x = d[1];
                sp.y = d[2] + (d[4] - d[2] >> 1);
                sp.side = 2;
                sp.flip = 0;
                break;
            case 1:
                sp.x = d[1] + (d[3] - d[1] >> 1);
                sp.y = d[2];
                sp.side = 3;
                break;
            case 2:
                sp.x = d[3];
                sp.y = d[2] + (d[4] - d[2] >> 1);
                sp.side = 0;
                sp.flip = 1;
                break;
            case 3:
                sp.x = d[1] + (d[3] - d[1] >> 1);
                sp.y = d[4];
                sp.side = 1;
                break;
            default:
                break;
        }
        sp.init(sp.kind, 0, sp.frame, sp.x, sp.y, sp.sizeClass, id);
        sp.setMaxValue(hitRate[sp.typeId]);
    }

    /**
     * Sprites at stage 2 or above never respawn. Each respawn consumes one blockCount, so once it
     * reaches zero nothing more respawns.
     */
    public void spawnRandomSprite(Hero sp, int id) {
        if (sp.stage >= 2) {
            return;
        }
        if (blockCount <= 0) {
            return;
        }
        blockCount--;
        int idx = randomOffset(0, GameData.spawnPoints[levelIndex2].length);
        applySpriteState(sp, id, GameData.spawnPoints[levelIndex2][idx]);
    }

    public void applyAction(Hero sp, int strength, int action, int level) {
        // action is offset by 24. Offsets 2, 7, 8 and 9 do nothing.
        switch (action - 24) {
            case 0:
                castDirection = (byte) strength;
                selectX = (byte) level;
                break;
            case 1:
                setHitTimer((byte) level);
                break;
            case 3:
                // Starts at 1, so sprites[0] survives.
                for (int i = 1; i < sprites.length; i++) {
                    sprites[i].hp = -1;
                }
                break;
            case 4:
                {
                    int flipMode = 0;
                    // Cells enter at the view's left edge (-cameraX) or, when sp is flipped, at
                    // its right edge (+playerX); level 5 is reduced to 2 cells.
                    int baseX = -cameraX;
                    if (sp.flip != 0) {
                        flipMode = 1;
                        baseX += playerX;
                    }
                    if (level == 5) {
                        level = 2;
                    }
                    for (int i = 0; i < level; i++) {
                        byte fx = findFreeSlot(1);
                        configureCell(1, fx, 25, 21, baseX, randomOffset(atkLimit, defLimit - atkLimit), 1, flipMode);
                        // A negative strength produces zero-power cells but still records the
                        // negative value as their target.
                        if (strength < 0) {
                            layers[1][fx].power = 0;
                        } else {
                            layers[1][fx].power = pickValue(strength, strength, 0);
                        }
                        layers[1][fx].target = strength;
                    }
                    break;
                }
            case 5:
                {
                    if (level == 1) {
                        byte fx2 = findFreeSlot(1);
                        configureCell(1, fx2, 25, 26, player.x, player.y, 1, 0);
                        layers[1][fx2].power = pickValue(strength, strength, 0);
                        layers[1][fx2].target = strength;
                        break;
                    }
                    for (int i = 0; i < level; i++) {
                        byte fx2 = findFreeSlot(1);
                        configureCell(1, fx2, 25, 26, randomOffset(-cameraX, playerX), randomOffset(atkLimit, defLimit - atkLimit), 1, 0);
                        layers[1][fx2].power = pickValue(strength, strength, 0);
                        layers[1][fx2].target = strength;
                    }
                    break;
                }
            case 6:
                if (level == 1) {
                    sp.x = randomOffset(-cameraX, playerX);
                    sp.y = randomOffset(atkLimit, defLimit - atkLimit);
                    break;
                }
                // Places sp level steps behind the player along the player's facing, and copies
                // that facing.
                sp.x = player.x - Hero.STEP_X[player.flip] * level;
                sp.y = player.y;
                sp.flip = player.flip;
                break;
            case 10:
                for (int i = 0; i < sprites.length; i++) {
                    sprites[i].anim = 11;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Two passes per spawn row: count the entries whose field 3 is 2, then copy their fields 0, 1,
     * 2 and 4, so each array is exactly sized. For example, entries with field 3 of 2, 1, 2 yield
     * two rows. spawnRows must have no more rows than mapData.length / layerStride.
     */
    public void buildSpawnTables() {
        hitboxes = new short[GameData.mapData.length / layerStride][][];
        for (int i = 0; i < GameData.spawnRows.length; i++) {
            int count = 0;
            for (int k = 0; k < GameData.spawnRows[i].length; k++) {
                if (GameData.spawnRows[i][k][3] == 2) {
                    count++;
                }
            }
            hitboxes[i] = new short[count][4];
            int idx = 0;
            for (int j = 0; j < GameData.spawnRows[i].length; j++) {
                if (GameData.spawnRows[i][j][3] == 2) {
                    hitboxes[i][idx][0] = GameData.spawnRows[i][j][0];
                    hitboxes[i][idx][1] = GameData.spawnRows[i][j][1];
                    hitboxes[i][idx][2] = GameData.spawnRows[i][j][2];
                    hitboxes[i][idx++][3] = GameData.spawnRows[i][j][4];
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
     * pendingIndex row, get 3. The mapData check then overrides with 4.
     */
    public void buildTileFlags() {
        cellState = new byte[GameData.tileRows.length];
        for (int i = 0; i < GameData.tileRows.length; i++) {
            if (GameData.tileRows[i].length > 0) {
                if (GameData.tileTypes[GameData.tileRows[i][0][0] + 7 + 1] > 2) {
                    cellState[i] = 3;
                }
                if (pendingIndex == i) {
                    cellState[i] = 3;
                }
            }
            if (GameData.mapData[i * 10 + 7] == 8) {
                cellState[i] = 4;
            }
        }
        // Hotspots of type 4 turn a 3 into 5 and anything else, including 4, into 2. The one whose
        // third field is 0 becomes requiredStep.
        if (levelIndex != 0 && hotspots != null) {
            for (int i = 0; i < hotspots.length; i++) {
                if (hotspots[i][0] == 4) {
                    if (cellState[hotspots[i][1]] == 3) {
                        cellState[hotspots[i][1]] = 5;
                    } else {
                        cellState[hotspots[i][1]] = 2;
                    }
                    if (hotspots[i][2] == 0) {
                        requiredStep = (byte) hotspots[i][1];
                    }
                }
            }
        }
        renderer.setMap(levelIndex);
    }

    /**
     * Only answers during phase2 1 with mapIndex inside exitTable. Rows are scanned as pairs, so
     * only even positions are compared, and the returned value is that even index.
     */
    public byte findTileEntry(int x) {
        if (mapIndex < 0 || mapIndex >= GameData.exitTable.length || phase2 != 1) {
            return -1;
        }
        for (int i = 0; i < GameData.exitTable[mapIndex].length; i += 2) {
            if (GameData.exitTable[mapIndex][i] == x) {
                return (byte) i;
            }
        }
        return -1;
    }

    /**
     * The incremented frameIndex is recorded for currentLevel before scoring, so the stats screen
     * sees the new progress.
     */
    private void onLevelAdvance() {
        frameIndex++;
        flagBits[currentLevel] = frameIndex;
        updateStats();
        showScreen(23, 0);
    }

    private void onGameOver() {
        if (heroAction > 0) {
            flagBits[currentLevel] = 0;
            beginRound();
        } else {
            beginStep();
            showScreen(22, 2);
        }
    }

    private void onKeyPress(int key) {
        if (key == 6) {
            onGameOver();
        }
    }

    private void handleKey2(int key) {
        switch (key) {
            case 2:
            case 3:
            case 5:
                // Any non-zero value becomes 0, and 0 becomes 1.
                flashStep = (byte) (flashStep == 0 ? 1 : 0);
                break;
            case 6:
                showScreen(4, 2);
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
        elapsedTicks = 0;
        bonus2 = 0;
        hits = 0;
        deathCount = 0;
        titleTicks = 0;
        lives = 0;
        bonus = 0;
        facing3 = 0;
    }

    private void updateStats() {
        // The millisecond difference is cast to int before dividing, so 95,400 ms gives 95
        // seconds.
        elapsed = (int) (System.currentTimeMillis() - startTime) / 1000;
        statValues[0] = elapsed;
        statValues[1] = bonus2;
        statValues[2] = hits;
        statValues[3] = deathCount;
        statValues[4] = bonus;
        if (bestTimes[0] == 0 || bestTimes[0] > statValues[0]) {
            bestTimes[0] = statValues[0];
        }
        for (int i = 1; i < 4; i++) {
            if (bestTimes[i] < statValues[i]) {
                bestTimes[i] = statValues[i];
            }
        }
        // facing3 ends as the bracket of the summed stat scores, e.g. 10+5+1+1+2 = 19 is passed to
        // getTimeBracket.
        int total = 0;
        for (int i = 0; i < statValues.length; i++) {
            total += getStatBracket(statValues[i], i);
        }
        facing3 = (byte) getTimeBracket(total);
    }

    // a negative first threshold means lower values score better
    private int getStatBracket(int value, int stat) {
        // Four thresholds per stat, of which only the first three are read. With non-negative
        // thresholds 10, 20, 30, a value of 25 stops at i=2 and scores 5, 5 scores 1, and 40 runs
        // past all three and scores 10.
        int i = 0;
        int idx = stat * 4;
        byte[] puntuaciones = {1, 2, 5, 10};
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
        return puntuaciones[i];
    }

    /**
     * Counts how many of the first three thresholds the value reaches; ascending thresholds 10,
     * 20, 30 give 2 for 25 and 3 for 30.
     */
    public int getTimeBracket(int time) {
        int i;
        for (i = 0; i < 3 && time >= GameData.timeThresholds[i]; i++) {
        }
        return i;
    }

    /**
     * Resets animPhase and drops any earlier snapshot; a new one is taken only in gameMode 1, with
     * coordinates narrowed to short.
     */
    private void rebuildSpriteState() {
        animPhase = 0;
        spriteState = null;
        if (gameMode != 1) {
            return;
        }
        spriteState = new short[sprites.length * 3];
        for (int i = 0; i < sprites.length; i++) {
            spriteState[i * 3] = (short) sprites[i].kind;
            spriteState[i * 3 + 1] = (short) sprites[i].x;
            spriteState[i * 3 + 2] = (short) sprites[i].y;
        }
    }

    public void updateStage() {
        int i;
        switch (animPhase) {
            case 0:
                // Each call replays one wave until maxFrames are done: sprites are restored from
                // the snapshot and layer 0 gets a cell for every hitbox with a non-negative id.
                if (frameCount3 < maxFrames) {
                    frameCount3++;
                    restoreSprites();
                    allocSlots(0);
                    for (i = 0; i < hitboxes[levelIndex2].length; i++) {
                        if (hitboxes[levelIndex2][i][0] >= 0) {
                            configureCell(0, findFreeSlot(0), 26, hitboxes[levelIndex2][i][0], hitboxes[levelIndex2][i][1], hitboxes[levelIndex2][i][2], -1, 0);
                        }
                    }
                    break;
                }
                // With no sprite group configured the stage finishes at once (phase2 3). Otherwise
                // createSprites2 builds the group and itself moves animPhase to 1.
                if (spriteCount <= 0) {
                    phase2 = 3;
                    return;
                }
                createSprites2();
                animPhase = 1;
                break;
            case 1:
                if (canProgress()) {
                    // With no final sprite configured the stage finishes (phase2 3); otherwise
                    // createBoss sets animPhase 2.
                    if (goalCount <= 0) {
                        phase2 = 3;
                        return;
                    }
                    createBoss();
                    animPhase = 2;
                    break;
                }
                for (i = 0; i < sprites.length; i++) {
                    // Positions shift by playerX - scrollDeltaX each call. Sprites at zero hp or
                    // below are re-marked every call, not just once.
                    sprites[i].x = sprites[i].x - scrollDeltaX + playerX;
                    if (sprites[i].hp <= 0) {
                        sprites[i].mode = 1;
                        sprites[i].dead = 1;
                        sprites[i].action = 14;
                    }
                }
                break;
            case 2:
                // Finishing sets phase2 2 and parks the sprite at x -500.
                if (sprites[0].hp <= 0) {
                    phase2 = 2;
                    sprites[0].x = -500;
                    break;
                }
                sprites[0].x = sprites[0].x - scrollDeltaX + playerX;
                break;
            default:
                break;
        }
    }

    /**
     * Replaces the whole sprite array with one sprite whose kind is goalCount, placed playerX
     * ahead of the player at y 150, with bossFrame as its frame.
     */
    public void createBoss() {
        sprites = null;
        sprites = new Hero[1];
        sprites[0] = new Hero();
        sprites[0].init(goalCount, 0, 0, player.x + playerX, 150, bossFrame, 0);
        sprites[0].setMaxValue(hitRate[sprites[0].typeId]);
        cursor = 0;
        animPhase = 2;
    }

    /**
     * Needs spriteState to hold three entries per sprite. Each sprite keeps its current frame and
     * gets back its saved kind and position.
     */
    public void restoreSprites() {
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].init(spriteState[i * 3], 0, sprites[i].frame, spriteState[i * 3 + 1], spriteState[i * 3 + 2], sprites[i].maxSpeed, i);
        }
    }

    /**
     * Returns false for an empty array.
     */
    public boolean hasActiveSprites() {
        boolean status = false;
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i].hp > 0) {
                status = true;
                break;
            }
        }
        return status;
    }

    /**
     * Each new sprite starts off-screen at x -50. Its y comes from randomOffset with margins of 5
     * and 10 inside the atkLimit..defLimit band, and its maximum from hitRate by its typeId.
     */
    public void createSprites2() {
        sprites = null;
        sprites = new Hero[spriteCount];
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = new Hero();
            sprites[i].init(randomOffset(20, 3), 0, 0, -50, randomOffset(atkLimit + 5, defLimit - atkLimit - 10), 5, i);
            sprites[i].anim = 14;
            sprites[i].setMaxValue(hitRate[sprites[i].typeId]);
        }
        animPhase = 1;
    }

    private void handleMenuKey4(int key) {
        switch (key) {
            case 0:
                // The cursor always stays inside the ammo2 rows starting at scrollIndex. With 10
                // tasks and ammo2 4, moving up from 0 wraps to 9 and scrolls to 6.
                cursorIndex--;
                if (cursorIndex < 0) {
                    cursorIndex = (byte) (GameData.taskList.length - 1);
                    scrollIndex = (byte) (GameData.taskList.length - ammo2);
                    break;
                }
                if (scrollIndex > cursorIndex) {
                    scrollIndex = cursorIndex;
                }
                break;
            case 1:
                cursorIndex++;
                if (cursorIndex >= GameData.taskList.length) {
                    cursorIndex = 0;
                    scrollIndex = 0;
                    break;
                }
                // With ammo2 4, moving down to row 5 from scrollIndex 1 raises scrollIndex to 2,
                // so row 5 is the last visible one.
                if (scrollIndex < cursorIndex - ammo2 + 1) {
                    scrollIndex = (byte) (cursorIndex - ammo2 + 1);
                }
                break;
            case 4:
            case 5:
                // Confirming without an active slot queues key 5 and leaves the menu instead of
                // loading.
                if (activeSlot < 0) {
                    queueKey(5);
                    showScreen(22, 2);
                    return;
                }
                baseTask = mapIndex;
                pendingLoad = 0;
                loadLevel(cursorIndex);
                break;
            case 6:
                showScreen(22, 2);
                break;
            default:
                break;
        }
    }

    /**
     * Each task is taskStride entries: 0 map id, 1 level, 2 frame index, 4 enterLevel argument, 5
     * maxFrames, 6 spriteCount, 7 goalCount, 8 bossFrame, 9 starting animPhase.
     */
    private void loadLevel(int index) {
        int base = index * GameData.taskStride;
        if (pendingLoad > 0) {
            loadTaskData();
        } else {
            mapIndex = GameData.taskEntries[base];
            GameData.taskText = readTextLines(new StringBuffer().append("/data/task/task").append(formatTaskId(mapIndex)).append(".xtx").toString());
            GameData.labels[6] = GameData.taskText[2];
            GameData.textSlots2[10] = GameData.taskText[3];
            savedHeroKind = player.kind;
            // currentLevel is switched to the task's level only to build its frame list from
            // frameRanges (start, count), then restored before loadTaskData. For example, start 12
            // and count 3 give {12, 13, 14}, and frame index 1 picks 13.
            byte savedLevel = currentLevel;
            byte savedFrame = frameIndex;
            currentLevel = (byte) GameData.taskEntries[base + 1];
            byte[] frames = new byte[GameData.frameRanges[currentLevel * 2 + 1]];
            for (int i = 0; i < frames.length; i++) {
                frames[i] = (byte) (GameData.frameRanges[currentLevel * 2] + i);
            }
            frameIndex = (byte) GameData.taskEntries[base + 2];
            currentLevel = savedLevel;
            loadTaskData();
            currentFrame = frames[frameIndex];
            frameIndex = savedFrame;
        }
        phase2 = 1;
        if (overlayTimer >= 0) {
            fixedStep = 0;
        }
        // loadStage must run before frameList is read, since currentFrame is taken from it right
        // after.
        drawPlayer(6, player.x, 0, 0);
        loadStage(GameData.taskEntries[base + 1] + 1);
        currentFrame = frameList[frameIndex];
        computeStats();
        enterLevel(GameData.taskEntries[base + 4]);
        frameCount3 = 0;
        animPhase = 0;
        maxFrames = (byte) GameData.taskEntries[base + 5];
        spriteCount = (byte) GameData.taskEntries[base + 6];
        goalCount = (byte) GameData.taskEntries[base + 7];
        bossFrame = (byte) GameData.taskEntries[base + 8];
        // The task's own starting phase replaces the 0 set above, and the switch builds the
        // matching sprites.
        animPhase = (byte) GameData.taskEntries[base + 9];
        switch (animPhase) {
            case 0:
                restoreSprites();
                break;
            case 1:
                createSprites2();
                break;
            case 2:
                createBoss();
                break;
            default:
                break;
        }
        player.setMaxValue(baseFrame);
        if (pendingLoad > 0) {
            showScreen(22, 2);
        } else {
            setMenuItem(4);
        }
    }

    private void saveAndExit() {
        if (cursorIndex < 0) {
            cursorIndex = 0;
        }
        // levelIndex2 is narrowed to a byte here.
        fadeLevel = (byte) levelIndex2;
        exitFlag = 1;
        showScreen(13, 2);
    }

    private void startPause() {
        showScreen(20, 2);
        cooldown = 40;
    }

    /**
     * After startPause, the first 41 calls count 40 down to -1; the 42nd call, and every call
     * after it until cooldown is reset, shows screen 22.
     */
    private void tickPauseCooldown() {
        if (cooldown >= 0) {
            cooldown--;
        } else {
            showScreen(22, 2);
        }
    }
}
