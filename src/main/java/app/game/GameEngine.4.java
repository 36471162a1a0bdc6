/*
 * Runs the per-tick combat loop for a side-scrolling fight: updateCamera places and clamps the
 * view, then updateFrame moves the player and checks trigger zones, and updateUnits advances,
 * moves and respawns each sprite. decideAction and updateAi are state machines that write each
 * unit's state, animId and timer, and both share checkEscape and applyTurnState. computeHitboxes
 * turns per-type offset tables into world boxes, which planAttacks and planMoves use to settle
 * hits both ways. pickValue and rankOf look up damage and reaction states in tables indexed by the
 * target's typeIndex. Camera fields, player, sprites and the frames cell grid are shared state
 * that all these methods read and write within one tick.
 */
package app.game;
import java.util.Vector;
import javax.microedition.rms.RecordStore;
import app.sms.SmsCallback;

public class GameEngine implements SmsCallback {

    /**
     * Starts at -1; updateTriggers fires its one-shot event only once this exceeds 20 while phase
     * is 1.
     */
    public int tickCount = -1;
    public int playerX;
    public int playerY;
    /**
     * Horizontal screen anchor for the player: updateCamera sets cameraX = baseX - player.x.
     */
    public int baseX;
    public static final byte ACTION_CHEST = 14;
    /**
     * One row per typeIndex listing candidate states; updateAi state 0 picks a random entry from
     * it.
     */
    private byte[][] tileMap;
    /**
     * Per-variant proximity thresholds: index 0 bounds dx and index 1 bounds dy in checkEscape.
     */
    public byte[][] mapData;
    public int cameraX;
    public int cameraY;
    /**
     * Lower clamp for cameraX; in gameMode 1, reaching it wraps the scroll back to 0 and loads the
     * next stage.
     */
    public int level;
    /**
     * Lower clamp for cameraY, paired with level for the horizontal axis.
     */
    public int frameCount;
    /**
     * Vertical screen anchor: cameraY = pointerY - player.y before clamping.
     */
    public int pointerY;
    public int cursorX;
    final byte frameIdle;
    final byte frameWalk;
    final byte frameAttack;
    final byte frameHurt;
    final byte frameDeath;
    final byte frameSpecial;
    public byte levelIndex;
    public int levelIndex2;
    public byte gameMode;
    public int scrollDeltaX;
    /**
     * hpLimit, atkLimit, maxX and defLimit form the play rectangle (left, top, right, bottom) used
     * by clampToBounds and by the wake test in updateAi.
     */
    public int hpLimit;
    public int maxX;
    public int atkLimit;
    public int defLimit;
    /**
     * Counts hits the player takes; every third hit resets it and uses fallbackStates instead of
     * animId 13.
     */
    public int hitCounter;
    /**
     * Index of the sprite last involved in a hit, or -1; cleared when that sprite respawns or the
     * stage scrolls.
     */
    public int cursor;
    public Player2 player;
    public Player2[] sprites;
    public Effect[] bossSprites;
    public final byte[] layerSizes;
    /**
     * Cell grids indexed [layer][slot]: layer 0 holds attack cells, layer 1 hit effects, layer 2
     * script actions and the trigger marker.
     */
    public Effect[][] frames;
    public byte[][] cellCounts;
    public Vector drops;
    public byte lockFlag;
    public final byte MAX_ITEMS;
    public short elapsedTicks;
    public short bonus2;
    public byte comboTimer;
    public byte comboCount;
    public final byte cellSize;
    public short hits;
    public short deathCount;
    public byte selectX;
    public byte eventFlag;
    public byte fireMode;
    private byte holdLimit;
    private byte phase;
    private final byte stateCode;
    private final byte colorB;
    private final byte colorC;
    /**
     * Reaction state given to a sprite when the player hits it, indexed by rankOf(player, sprite).
     */
    public byte[] dataBuffer;
    /**
     * Player animId used on every third hit taken, indexed by rankOf(sprite, player).
     */
    public byte[] fallbackStates;
    /**
     * Per-levelIndex power threshold that rank 0 and 1 units must exceed to get animId 2 in
     * applyTurnState.
     */
    private byte[] tempRecord;
    /**
     * Indexed both by kind and by animId; a 1 at a unit's kind keeps its targetSlot across script
     * steps and lets its death animation finish before it waits.
     */
    public byte[] saveRecord;
    public byte cameraFlag;
    /**
     * attackTable, baseDamage and attacks are all indexed by a sprite's typeIndex through
     * pickValue.
     */
    public int[] attackTable;
    /**
     * Percent chance: a hit is critical when randomOffset(0, 100) falls below it.
     */
    public int critChance;
    public int[] baseDamage;
    public int[] attacks;
    /**
     * Per-typeIndex kill reward passed to addProgress; drops spawned on death get three times this
     * value.
     */
    public int[] damageTable2;
    public int[] costs;
    public byte levelBase;
    public byte facing2;
    public byte phase2;
    /**
     * Per levelIndex2 snapshot of live attack cells, one row of [spriteId, x, y, slotKind] each,
     * rebuilt by updateLayers.
     */
    public short[][][] hitboxes;
    public int[] stepLog;
    public int lives;
    public byte alive;
    public int titleTicks;
    public byte frameTick;
    public Effect[] effects;
    /**
     * A trigger in attackTable2 counts only while its flag here is above 0.
     */
    public byte[] entityFlags;
    /**
     * Trigger points: [1] is x and [2] is y; the zone spans 15 px each side horizontally and 10 px
     * vertically.
     */
    public short[][] attackTable2;
    /**
     * Index of the trigger the player currently stands in, or -1.
     */
    public byte eventIndex2;
    /**
     * Layer 2 slot of the marker cell drawn above the active trigger, or -1 when none is shown.
     */
    public byte respawnFlag;
    public boolean autoMode;
    public int bonusTimer;
    public byte flagF;
    public byte difficulty;
    public byte flashStep;
    public boolean dirty;
    private RecordStore recordStore2;
    /**
     * The player can be hit only while this is negative.
     */
    public int pauseTicks;
    public String appId;

    /**
     * Rank 2 and higher units either die, react, roam or close in before any boxes are computed;
     * lower ranks just face right (facing 1) and fall through to the shared hitbox, range check
     * and state switch.
     */
    public void decideAction(Player2 unit, int index, int dx, int dy, int dz) {
        if (unit.rank >= 2) {
            // A dead unit keeps animId 14 and skips all movement and box updates.
            if (unit.health <= 0) {
                unit.animId = 14;
                return;
            }
            unit.facing = 0;
            if (unit.hitCount > 0 && unit.kind != 13) {
                unit.state = 9;
            } else if (unit.timer < 0) {
                unit.state = (byte) randomOffset(13, 4);
                unit.timer = 20;
            } else {
                // Fixed close range here; checkEscape below uses the wider per-variant range.
                if (dz < 10 && dx < 30 && dy < 20) {
                    unit.state = 6;
                } else {
                    // unit.x + cameraX is the screen x; playerX is also the right edge that
                    // computeHitboxes uses for visibility, so leaving either edge turns the unit
                    // back.
                    if (unit.x + cameraX < 0) {
                        unit.state = 14;
                    }
                    if (unit.x + cameraX > playerX) {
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
        checkEscape(unit, index, dx, dy, dz);
        // States 0 to 4 collapse into 5; reaction states below park units in state 2, so on the
        // next call they fall back to the idle state 5.
        if (unit.state <= 5) {
            unit.state = 5;
        }
        switch (unit.state) {
            case 5:
                if (unit.rank < 2) {
                    unit.animId = 0;
                    break;
                } else if (unit.rank == 2) {
                    unit.animId = 21;
                    break;
                } else if (unit.rank == 3) {
                    unit.animId = 21;
                    break;
                } else {
                    break;
                }
            case 6:
                applyTurnState(unit, index, dz);
                break;
            // States 7 to 10 each start one reaction animation and park the unit in state 2 for 10
            // ticks.
            case 7:
                unit.animId = 20;
                unit.state = 2;
                unit.timer = 10;
                break;
            case 8:
                unit.animId = 18;
                unit.state = 2;
                unit.timer = 10;
                break;
            case 9:
                unit.animId = 13;
                unit.state = 2;
                unit.timer = 10;
                break;
            case 10:
                unit.animId = 22;
                unit.state = 2;
                unit.timer = 10;
                break;
            case 11:
                // Knockback: dirX is one of the four offsets, and dirY takes the sign that pushes
                // away from the player (negative when the player is lower on screen).
                byte[] offsets = {0, 3, 5, 7};
                unit.dirX = offsets[randomOffset(0, 4)];
                unit.dirY = (byte) ((player.y > unit.y ? -1 : 1) * offsets[randomOffset(0, 4)]);
                unit.animId = 12;
                unit.state = 2;
                unit.timer = 10;
                break;
            case 12:
                unit.animId = 21;
                break;
            case 13:
                unit.animId = 21;
                break;
            case 14:
                unit.animId = 21;
                break;
            case 15:
                unit.animId = 21;
                break;
            case 16:
                unit.animId = 21;
                break;
        }
    }

    /**
     * Unlike decideAction, this machine does not compute boxes itself; it relies on bodyLeft and
     * bodyRight already holding current values.
     */
    public void updateAi(Player2 unit, int index, int dx, int dy, int dz) {
        // An awake unit is forced to chase every tick and is released once its body box meets the
        // play rectangle; clampToBounds ignores awake units, so they can enter from outside.
        if (unit.awake) {
            if (boxesOverlap(new int[]{hpLimit, atkLimit, maxX, defLimit}, unit.getBodyBox())) {
                unit.awake = false;
            }
            unit.state = 1;
        }
        switch (unit.state) {
            case 0:
                // randomNonNegative() % length keeps the index inside this type's row.
                unit.state = tileMap[unit.typeIndex][randomNonNegative() % tileMap[unit.typeIndex].length];
                unit.timer = 20;
                break;
            case 1:
                unit.animId = 1;
                // Horizontal chase: moveDir 0 when the unit is right of the player's body, 2 when
                // left; overlapping bodies keep the previous direction.
                if (unit.bodyLeft > player.bodyRight) {
                    unit.moveDir = 0;
                } else if (unit.bodyRight < player.bodyLeft) {
                    unit.moveDir = 2;
                }
                checkEscape(unit, index, dx, dy, dz);
                if (unit.animId != 1) {
                    unit.state = 5;
                    unit.timer = 30;
                }
                // When the timer runs out, the unit returns to state 0 to draw a new state.
                if (unit.timer <= 0) {
                    unit.state = 0;
                }
                break;
            case 2:
                unit.animId = 1;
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
                checkEscape(unit, index, dx, dy, dz);
                if (unit.animId != 1) {
                    unit.state = 5;
                    unit.timer = 30;
                }
                if (unit.timer <= 0) {
                    unit.state = 0;
                }
                break;
            case 5:
                unit.animId = 0;
                if (unit.state == 5 && unit.timer <= 0) {
                    unit.state = 0;
                    break;
                }
                break;
            case 6:
                applyTurnState(unit, index, dz);
                // applyTurnState always leaves the timer at 0, so this branch runs on the same
                // call and the unit rests in state 5 for 30 ticks.
                if (unit.timer <= 0) {
                    unit.state = 5;
                    unit.timer = 30;
                    break;
                }
                break;
            case 7:
                unit.animId = 20;
                unit.state = 2;
                unit.timer = 10;
                break;
            case 8:
                unit.animId = 18;
                unit.state = 2;
                unit.timer = 10;
                break;
            case 9:
                unit.animId = 13;
                unit.state = 2;
                unit.timer = 10;
                break;
            case 10:
                unit.animId = 22;
                unit.state = 2;
                unit.timer = 10;
                break;
            case 11:
                byte[] offsets = {0, 3, 5, 7};
                unit.dirX = offsets[randomOffset(0, 4)];
                unit.dirY = (byte) ((player.y > unit.y ? -1 : 1) * offsets[randomOffset(0, 4)]);
                unit.animId = 12;
                unit.state = 2;
                unit.timer = 10;
                break;
            case 17:
                if (unit.variant == 6) {
                    unit.animId = randomOffset(2, 2);
                } else {
                    unit.animId = 2;
                }
                unit.state = 2;
                unit.timer = 10;
                break;
            // A variant other than 6, 7 or 8 keeps its previous animId here.
            case 18:
                if (unit.variant == 6) {
                    unit.animId = 4;
                } else if (unit.variant == 7) {
                    unit.animId = 3;
                } else if (unit.variant == 8) {
                    unit.animId = randomOffset(3, 2);
                }
                unit.state = 2;
                unit.timer = 10;
                break;
            case 19:
                unit.animId = 7;
                unit.state = 2;
                unit.timer = 10;
                break;
            case 20:
                unit.animId = 6;
                unit.state = 2;
                unit.timer = 10;
                break;
            case 21:
                if (unit.variant == 7) {
                    unit.animId = 3;
                } else if (unit.variant == 8) {
                    unit.animId = randomOffset(3, 2);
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
    public void applyTurnState(Player2 unit, int index, int dz) {
        switch (unit.rank) {
            case 0:
            case 1:
                // Rank 0 and 1 units get animId 2 only when their power beats the current level's
                // threshold; variant 4 then overrides this with a random pick.
                if (unit.power > tempRecord[levelIndex]) {
                    unit.animId = 2;
                }
                if (unit.variant == 4) {
                    unit.animId = randomOffset(2, 2);
                }
                break;
            case 2:
                unit.animId = 2;
                if (unit.variant == 4) {
                    unit.animId = randomOffset(2, 2);
                }
                break;
            case 3:
                unit.animId = randomOffset(2, 3);
                break;
        }
        unit.timer = 0;
    }

    /**
     * Only ever sets state 6, which is the attack state in both machines; it never clears it.
     */
    public void checkEscape(Player2 unit, int index, int dx, int dy, int dz) {
        if (dz < 40 && dx < mapData[unit.variant][0] && dy < mapData[unit.variant][1]) {
            unit.state = 6;
        }
    }

    /**
     * Must run after the unit's position and rowIndex change, since both machines and the hit
     * checks read the boxes it writes.
     */
    private void computeHitboxes(Player2 unit, int index) {
        if (!unit.active) {
            return;
        }
        // each animation row holds four offsets: left, top, right, bottom
        int row = unit.rowIndex * 4;
        // Facing 1 mirrors the box around x: body offsets left -10 and right 20 at x=100 give
        // bodyLeft 80 and bodyRight 110.
        if (unit.facing == 0) {
            unit.hitLeft = unit.x + GameData.hitOffsets[unit.typeIndex][row];
            unit.hitRight = unit.x + GameData.hitOffsets[unit.typeIndex][row + 2];
            unit.bodyLeft = unit.x + GameData.bodyOffsets[unit.typeIndex][row];
            unit.bodyRight = unit.x + GameData.bodyOffsets[unit.typeIndex][row + 2];
        } else {
            unit.bodyLeft = unit.x - GameData.bodyOffsets[unit.typeIndex][row + 2];
            unit.bodyRight = unit.x - GameData.bodyOffsets[unit.typeIndex][row];
            unit.hitLeft = unit.x - GameData.hitOffsets[unit.typeIndex][row + 2];
            unit.hitRight = unit.x - GameData.hitOffsets[unit.typeIndex][row];
        }
        unit.bodyTop = unit.y + GameData.bodyOffsets[unit.typeIndex][row + 1];
        unit.bodyBottom = unit.y + GameData.bodyOffsets[unit.typeIndex][row + 3];
        unit.hitTop = unit.y + GameData.hitOffsets[unit.typeIndex][row + 1];
        unit.hitBottom = unit.y + GameData.hitOffsets[unit.typeIndex][row + 3];
        // Mode 4 collapses the vertical extents, so attackFront and overlapping come out false and
        // the unit cannot hit or be hit.
        if (unit.mode == 4) {
            unit.bodyBottom = 0;
            unit.bodyTop = 0;
            unit.hitBottom = 0;
            unit.hitTop = 0;
        }
        // Visible means within 32 px outside the view on every side.
        unit.onScreen = pointInRect(unit.x + cameraX, unit.y + cameraY, -32, -32, playerX + 32, playerY + 32);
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
            cameraX = baseX - player.x;
        }
        cameraY = pointerY - player.y;
        // cameraX is kept in [level, 0]. With baseX 60 and player.x 200 it would be -140; if level
        // is -100, it is clamped to -100.
        if (cameraX > 0) {
            cameraX = 0;
        }
        if (cameraY > 0) {
            cameraY = 0;
        }
        if (cameraX < level) {
            cameraX = level;
        }
        if (cameraY < frameCount) {
            cameraY = frameCount;
        }
        updateFrame();
        updateUnits();
    }

    private void updateFrame() {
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
        // Trigger zones work only in autoMode.
        if (autoMode) {
            // Resetting phase makes event 57 fire once.
            if (phase == 1 && tickCount > 20) {
                phase = 0;
                startEvent(57);
            }
            byte found = -1;
            int i = 0;
            while (i < attackTable2.length) {
                if (!rectsOverlap(player.bodyLeft, player.bodyTop, player.bodyRight, player.bodyBottom, attackTable2[i][1] - 15, attackTable2[i][2] - 10, attackTable2[i][1] + 15, attackTable2[i][2] + 10)
                        || entityFlags[i] <= 0) {
                    i++;
                    continue;
                }
                found = (byte) i;
                // On entering a new trigger, the old marker is retired, a new marker goes 60 px
                // above the point, and the trigger's effect switches to frame 6 + 2i (i=1 gives
                // 8).
                if (i != eventIndex2) {
                    if (respawnFlag >= 0) {
                        frames[2][respawnFlag].done = true;
                    }
                    respawnFlag = findFreeSlot(2);
                    configureCell(2, respawnFlag, 26, 31, attackTable2[i][1], attackTable2[i][2] - 60, -1, 0);
                    eventIndex2 = found;
                    effects[eventIndex2].setup(27, 6 + eventIndex2 * 2, effects[eventIndex2].x, effects[eventIndex2].y, -1, 0, 2);
                    effects[eventIndex2].dialogKind = GameData.dialogKinds[10 + eventIndex2 * 3];
                }
                break;
            }
            // Leaving all zones removes the marker and resets the effect to frame 5 + 2i, one
            // below its active frame.
            if (found == -1 && respawnFlag != -1) {
                frames[2][respawnFlag].done = true;
                effects[eventIndex2].setup(27, 5 + eventIndex2 * 2, effects[eventIndex2].x, effects[eventIndex2].y, -1, 0, 2);
                effects[eventIndex2].dialogKind = GameData.dialogKinds[10 + eventIndex2 * 3];
                respawnFlag = -1;
                eventIndex2 = -1;
            }
        }
    }

    /**
     * index is -1 for the player and the sprite slot otherwise; effects and dialog values use it
     * to tell the owners apart.
     */
    private void moveUnit(Player2 unit, int index) {
        if (!unit.active) {
            return;
        }
        // While an event runs (eventFlag >= 0), only the unit whose index equals selectX moves.
        if (eventFlag >= 0 && selectX != index) {
            return;
        }
        if (unit.hitCount > 0) {
            unit.setState(unit.animId);
        } else {
            unit.update(unit.animId);
        }
        if (index < 0) {
            // gameMode 1 auto-scrolls: the camera moves 8 px left per tick while the player lives,
            // and on reaching level it wraps to 0, loads the next stage and shifts the player by
            // playerX - scrollDeltaX.
            if (gameMode == 1) {
                unit.facing = 0;
                if (cameraX <= level) {
                    cameraX = 0;
                    cursor = -1;
                    updateStage();
                    unit.x = (unit.x - scrollDeltaX) + playerX;
                }
                if (unit.health > 0) {
                    cameraX -= 8;
                }
                // Keeps the player inside the view: with cameraX -400 and playerX 240, x stays
                // within [400, 640].
                if (-unit.x > cameraX) {
                    unit.x = -cameraX;
                }
                if (-unit.x < cameraX - playerX) {
                    unit.x = playerX - cameraX;
                }
                if (cameraX < level) {
                    cameraX = level;
                }
            }
        } else if (phase2 == 1 && unit.rank <= 1 && unit.phaseTicks == 0) {
            matchProgress(10, unit.animId);
        }
        // run every script step scheduled for the current tick
        while (unit.scriptPos >= 0 && unit.phaseTicks == unit.scriptPos) {
            byte slot = findFreeSlot(2);
            int[] hitBox = unit.getHitBox();
            setCellParams(2, slot, hitBox);
            // Unless saveRecord marks this kind, a follow-up cell from an earlier step is not
            // reused.
            if (saveRecord[unit.kind] != 1) {
                unit.targetSlot = -1;
            }
            // spriteId 24 and up are actions applied to the unit; spriteId 0 adds a second cell
            // with a modified box, reusing targetSlot when one is kept.
            if (frames[2][slot].spriteId >= 24) {
                applyAction(unit, index, frames[2][slot].spriteId, hitBox[4]);
            } else if (frames[2][slot].spriteId == 0) {
                int[] extraBox = unit.getHitBox();
                extraBox[1] = randomOffset(2, 2);
                extraBox[3] -= 25;
                extraBox[6] = 0;
                slot = findFreeSlot(2);
                if (unit.targetSlot >= 0) {
                    slot = unit.targetSlot;
                }
                setCellParams(2, slot, extraBox);
                unit.targetSlot = (byte) slot;
            }
            // A cell with a frameKind is turned off and replaced by a layer 1 effect owned by this
            // unit; the player's effect gets dialogKind 0, and a sprite's effect gets its
            // attackTable entry.
            if (frames[2][slot].frameKind >= 0) {
                frames[2][slot].active = false;
                byte effectSlot = findFreeSlot(1);
                setCellParams(1, effectSlot, unit.getHitBox());
                if (index < 0) {
                    frames[1][effectSlot].dialogKind = 0;
                } else {
                    frames[1][effectSlot].dialogKind = pickValue(index, index, 0);
                }
                frames[1][effectSlot].dir = index;
            }
            unit.scriptIndex++;
            if (unit.scriptIndex >= unit.scriptLength) {
                unit.scriptPos = -1;
            } else {
                // Script rows are five ints wide, and the first holds the tick of the step.
                unit.scriptPos = GameData.scriptData[unit.scriptIndex * 5];
            }
        }
    }

    /**
     * A sprite whose death sequence ends is replaced in the same slot and still moves on this
     * tick.
     */
    private void updateUnits() {
        for (int i = 0; i < sprites.length; i++) {
            if (advanceUnit(sprites[i])) {
                if (i == 0) {
                    tryAdvance();
                }
                sprites[i].active = false;
                if (sprites[i].rank == 3) {
                    // fireMode is lowered only when a rank 3 sprite finishes its death sequence.
                    fireMode--;
                }
                spawnRandomSprite(sprites[i], i);
                if (i == cursor) {
                    cursor = -1;
                }
                if (gameMode == 7) {
                    titleTicks++;
                    startLevel();
                }
            }
            moveUnit(sprites[i], i);
            clampToBounds(sprites[i]);
        }
    }

    /**
     * Awake units are exempt so they can walk in from outside the rectangle.
     */
    private void clampToBounds(Player2 unit) {
        if (unit.awake) {
            return;
        }
        if (unit.x < hpLimit) {
            unit.x = hpLimit;
        }
        if (unit.y < atkLimit) {
            unit.y = atkLimit;
        }
        if (unit.x > maxX) {
            unit.x = maxX;
        }
        if (unit.y > defLimit) {
            unit.y = defLimit;
        }
    }

    /**
     * gameMode 1 settles hits without recording them; other modes rebuild the hitboxes snapshot
     * for levelIndex2.
     */
    private void updateLayers() {
        if (gameMode == 1) {
            planAttacks();
            for (int i = 0; i < layerSizes[0]; i++) {
                if (cellCounts[0][i] > 0) {
                    processAttackCell(i);
                }
            }
            checkAttackHits();
            return;
        }
        planMoves();
        hitboxes[levelIndex2] = null;
        // The cell count for layer 0 is stored one past its last slot, at index layerSizes[0].
        hitboxes[levelIndex2] = new short[cellCounts[0][layerSizes[0]]][4];
        int row = 0;
        for (int i = 0; i < layerSizes[0]; i++) {
            if (cellCounts[0][i] > 0) {
                if (processAttackCell(i) >= 0) {
                    hitboxes[levelIndex2][row][0] = (short) frames[0][i].spriteId;
                    hitboxes[levelIndex2][row][1] = (short) frames[0][i].x;
                    hitboxes[levelIndex2][row][2] = (short) frames[0][i].y;
                    hitboxes[levelIndex2][row++][3] = frames[0][i].slotKind;
                } else {
                    hitboxes[levelIndex2][row][0] = -1;
                }
            }
        }
        checkAttackHits();
    }

    /**
     * Each on-screen sprite is tested both ways in turn: the player's attack box against the
     * sprite's body, then the sprite's attack box against the player's body.
     */
    public void planAttacks() {
        int hit = 0;
        int target = -1;
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i].active && sprites[i].onScreen) {
                if (player.attackFront && sprites[i].overlapping && boxesOverlap(player.getAttackBox(), sprites[i].getBodyBox())) {
                    // The highest-ranked sprite hit becomes the target; on a tie, the later one
                    // wins.
                    if (target == -1 || sprites[i].rank >= sprites[target].rank) {
                        target = i;
                    }
                    hit = 1;
                    sprites[i].lastDamage = pickValue(-1, i, -1);
                    // Player kinds 0 and 1 deal 1 damage and cannot harm rank 2 or higher sprites
                    // at all.
                    if (player.kind <= 1) {
                        sprites[i].lastDamage = 1;
                        if (sprites[i].rank >= 2) {
                            continue;
                        }
                    }
                    // A critical hit uses the attacks table and shows its value 40 px above the
                    // sprite.
                    if (randomOffset(0, 100) < critChance) {
                        sprites[i].lastDamage = pickValue(-1, i, 0);
                        addEffect(sprites[i].lastDamage, sprites[i].x, sprites[i].y - 40);
                    }
                    sprites[i].health -= sprites[i].lastDamage;
                    sprites[i].state = dataBuffer[rankOf(player, sprites[i])];
                    sprites[i].hitCount++;
                    hit = 1;
                    target = i;
                    tickTime();
                }
                if (sprites[i].attackFront && player.overlapping && boxesOverlap(sprites[i].getAttackBox(), player.getBodyBox()) && pauseTicks < 0) {
                    player.animId = 13;
                    hitCounter++;
                    if (hitCounter > 2) {
                        hitCounter = 0;
                        player.animId = fallbackStates[rankOf(sprites[i], player)];
                    }
                    // Moves the player at once so the hit animation starts on this tick.
                    moveUnit(player, -1);
                    player.health -= pickValue(i, i, 0);
                    hit = 1;
                    target = i;
                    addEnergy(100);
                    damageUnit(30);
                }
            }
        }
        // Any hit this tick records the longest elapsedTicks in bonus2, restarts the combo window
        // (60 ticks, 3 steps) and points cursor at the target.
        if (hit != 0) {
            if (elapsedTicks > bonus2) {
                bonus2 = elapsedTicks;
            }
            comboTimer = 60;
            comboCount = 3;
            tryLock(2);
            cursor = target;
            addEnergy(40);
            if (phase2 == 1 && lockFlag == 0) {
                matchProgress(5, player.kind);
            }
        }
    }

    /**
     * Same two-way check as planAttacks, with these differences: weak or already-dead targets
     * still take 1 damage, the player turns toward the attacker, damage taken adds to lives, and
     * tryLock runs only for player kinds above 1.
     */
    private void planMoves() {
        int hit = 0;
        int target = -1;
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i].active && sprites[i].onScreen) {
                if (player.attackFront && sprites[i].overlapping && boxesOverlap(player.getAttackBox(), sprites[i].getBodyBox())) {
                    if (target < 0 || sprites[i].rank >= sprites[target].rank) {
                        target = i;
                    }
                    hit = 1;
                    sprites[i].lastDamage = pickValue(-1, i, -1);
                    if (player.kind <= 1 || sprites[i].health <= 0) {
                        sprites[i].lastDamage = 1;
                    } else if (randomOffset(0, 100) < critChance) {
                        sprites[i].lastDamage = pickValue(-1, i, 0);
                        addEffect(sprites[i].lastDamage, sprites[i].x, sprites[i].y - 40);
                    }
                    sprites[i].health -= sprites[i].lastDamage;
                    sprites[i].state = dataBuffer[rankOf(player, sprites[i])];
                    sprites[i].hitCount++;
                    tickTime();
                }
                if (sprites[i].attackFront && player.overlapping && boxesOverlap(sprites[i].getAttackBox(), player.getBodyBox()) && pauseTicks < 0) {
                    target = i;
                    player.animId = 13;
                    hitCounter++;
                    if (hitCounter > 2) {
                        hitCounter = 0;
                        player.animId = fallbackStates[rankOf(sprites[i], player)];
                    }
                    moveUnit(player, -1);
                    // (facing + 1) % 2 gives the opposite of the sprite's facing, so 0 maps to 1
                    // and 1 maps to 0.
                    player.facing = (byte) ((sprites[i].facing + 1) % 2);
                    player.lastDamage = pickValue(i, i, 0);
                    player.health -= player.lastDamage;
                    lives += player.lastDamage;
                    hit = 1;
                    addEnergy(100);
                    damageUnit(30);
                }
            }
        }
        if (hit != 0) {
            if (player.kind > 1) {
                tryLock(2);
            }
            if (elapsedTicks > bonus2) {
                bonus2 = elapsedTicks;
            }
            comboTimer = 60;
            comboCount = 3;
            cursor = target;
            addEnergy(40);
            if (phase2 == 1 && lockFlag == 0) {
                matchProgress(5, player.kind);
            }
        }
    }

    /**
     * attacker < 0 means the player is attacking: mode 0 picks the critical value, and any other
     * mode picks base damage. A sprite attacking always reads attackTable, and callers pass its
     * own index, so it uses its own type's entry.
     */
    public int pickValue(int attacker, int target, int mode) {
        if (attacker < 0) {
            if (mode == 0) {
                return attacks[sprites[target].typeIndex];
            }
            return baseDamage[sprites[target].typeIndex];
        }
        return attackTable[sprites[target].typeIndex];
    }

    /**
     * Returns the larger of the attacker's weight and the defender's type weight; the result
     * indexes dataBuffer and fallbackStates.
     */
    public byte rankOf(Player2 attacker, Player2 defender) {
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
        tickIdle();
    }

    /**
     * A dead player plays animId 12 on the first tick, then animId 14 while delay counts down to
     * selectOption(1); kind 12 stops counting after that first tick.
     */
    private void tickIdle() {
        if (player.health <= 0) {
            if (player.delay == player.delayMax) {
                player.animId = 12;
                player.delay--;
            } else {
                if (player.kind != 12) {
                    player.delay--;
                }
                player.animId = 14;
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
    private boolean advanceUnit(Player2 unit) {
        // deadTicks makes the kill rewards run only once per death.
        if (unit.health <= 0 && unit.deadTicks == 0) {
            unit.deadTicks = 1;
            addProgress(damageTable2[unit.typeIndex]);
            hits++;
            // Each milestone also needs alive at the previous stage, so the 50, 100, 200 and 500
            // kill actions can only fire in order.
            if (hits == 50 && alive == -1) {
                scheduleAction(0);
            } else if (hits == 100 && alive == 0) {
                scheduleAction(1);
            } else if (hits == 200 && alive == 1) {
                scheduleAction(2);
            } else if (hits == 500 && alive == 2) {
                scheduleAction(3);
            }
            if (unit.rank == 3 && unit.gold > 0) {
                deathCount++;
                startPause();
            }
            if (phase2 == 1) {
                advanceProgress(1, unit.classId);
                advanceProgress(2, unit.rank);
                advanceProgress(8, unit.variant - 1);
            }
        }
        // The unit waits only once it is no longer being hit; a kind flagged in saveRecord first
        // lets its current animation reach its last frame.
        if (unit.deadTicks > 0 && unit.hitCount == 0 && saveRecord[unit.animId] == 0) {
            if (saveRecord[unit.kind] != 1) {
                unit.waiting = 1;
                unit.animId = 12;
            } else {
                unit.waiting = 0;
                if (unit.frameIndex + 1 >= unit.frameCount) {
                    unit.waiting = 1;
                }
            }
        }
        if (unit.waiting == 1) {
            // The first waiting tick drops loot: one drop, a second if difficulty > 0, a third if
            // flagF > 0, and a fourth if both are set, each 20 px further toward the player. With
            // the player to the right of a unit at x=100, the drops land at 100, 120, 140 and 160.
            if (unit.delay == unit.delayMax) {
                if (unit.kind == 20 || unit.kind == 12) {
                    unit.animId = 14;
                } else {
                    unit.animId = 12;
                }
                if (gameMode != 7) {
                    int spawnX = unit.x;
                    spawnRandom(unit.rank, spawnX, unit.y, unit.facing, damageTable2[unit.typeIndex] * 3);
                    if (difficulty > 0) {
                        spawnX += player.x - unit.x > 0 ? 20 : -20;
                        spawnRandom(unit.rank, spawnX, unit.y, unit.facing, damageTable2[unit.typeIndex] * 3);
                    }
                    if (flagF > 0) {
                        spawnX += player.x - unit.x > 0 ? 20 : -20;
                        spawnRandom(unit.rank, spawnX, unit.y, unit.facing, damageTable2[unit.typeIndex] * 3);
                        if (difficulty > 0) {
                            spawnX += player.x - unit.x > 0 ? 20 : -20;
                            spawnRandom(unit.rank, spawnX, unit.y, unit.facing, damageTable2[unit.typeIndex] * 3);
                        }
                    }
                }
                unit.delay--;
            }
            // Units not showing animId 12 or 20 switch to 14 and lose an extra delay step each
            // tick.
            if (unit.animId != 12 && unit.animId != 20) {
                unit.animId = 14;
                unit.delay--;
            }
            return unit.delay < 0;
        }
        return false;
    }
}
