/*
 * A cell: one animated object of the engine's pools and lists - attack effects, pickups,
 * breakable objects, markers, menu buttons, camp buildings and event actors. setParams/setup
 * start an animation of a sheet, tick() plays it and retires a finished one-shot play. The engine
 * computes the two boxes (updateSpriteBounds) from shape and frameNo, and writes power and target.
 *
 * Data read here: per sheet animRanges/stepFrames as for Hero (animation id = spriteId);
 * GameData.cellProps[id*6 ..] = {kind, dropCode, lock, group, frameKind, speed} of animation id.
 */
package app.game;

public class Enemy extends Entity {

    /** Not drawn although active. */
    public boolean hidden;
    /** Set by the engine: a looping cell retires at the end of its current play. */
    public boolean done;
    /** A pool slot not configured since it was allocated. */
    public boolean fresh;
    /** Damage of an effect, item code of a pickup, action code of a camp building. */
    public int power;
    /** Owner of an effect (-1 the player, otherwise the sprite index); amount of a pickup. */
    public int target;
    /** Object category: 0/1 drop loot, 2 obstacle, 3 spawner, 4 keeps looping when hit, 5 immune, 6 shooter; -1 used up. */
    public int kind;
    /** Animation id the cell was configured with. */
    public int spriteId;
    /** >= 0: a script cell that turns into a damaging effect. */
    public int frameKind;
    /** Step of the current animation; a shooter fires at step 30. */
    public int animStep;
    /** Item code + 18 of the pickup the object drops when hit (none below 2); kept in the layer 0 snapshot. */
    public short dropCode;
    /** Key id reported to the task conditions when the object is hit. */
    public int lock;
    /** Draw/list group of a layer 2 cell: 1 drops, 2 bullets, 3 enemies. */
    public int group;
    /** Sprite sheet (npc index). */
    public int shape;
    /** Frame id of the current step: the row of the box tables. */
    public int frameNo;
    /**
     * Box A {hurtBoxLeft, hurtBoxTop, hurtBoxRight, hurtBoxBottom} from attackBoxes and box B {touchLeft, touchTop,
     * touchRight, touchBottom} from bodyBoxes, as updateSpriteBounds writes them; the valid flags
     * tell which is non-empty.
     */
    public int hurtBoxLeft;
    public int touchLeft;
    public int hurtBoxRight;
    public int touchRight;
    public int hurtBoxTop;
    public int touchTop;
    public int hurtBoxBottom;
    public int touchBottom;
    public boolean hurtBoxValid;
    public boolean touchValid;
    /** Plays left: -1 loops until done, 1 plays once. */
    private int loop;
    /** Pixels per tick along the facing. */
    private int speed;

    /** setParams for a cell outside the pools; mode is its group. */
    public void setup(int sheet, int id, int x, int y, int loop, int facing, int cellGroup) {
        setParams(sheet, id, x, y, loop, facing);
        group = cellGroup;
    }

    /** Configures the cell and starts animation id of the sheet at its first step. */
    public void setParams(int sheet, int id, int x, int y, int loop, int facing) {
        short[] p = GameData.cellProps;
        int r = id * 6;
        shape = sheet;
        spriteId = id;
        this.x = x;
        this.y = y;
        this.loop = loop;
        this.facing = (byte) facing;
        kind = p[r];
        dropCode = p[r + 1];
        lock = p[r + 2];
        group = p[r + 3];
        frameKind = p[r + 4];
        speed = p[r + 5];
        active = visible = true;
        hidden = done = fresh = false;
        animStep = 0;
        frameNo = row();
    }

    /** One tick: moves along the facing and advances the animation, ending a finished play. */
    public void tick() {
        if (!active) {
            return;
        }
        x += STEP_X[facing] * speed;
        if (++animStep >= GameData.animRanges[shape][spriteId * 2 + 1]) {
            animStep = 0;
            if (done || loop > 0 && --loop == 0) {
                active = false;
            }
        }
        frameNo = row();
    }

    /** Frame id of the current step. */
    private int row() {
        return GameData.stepFrames[shape][GameData.animRanges[shape][spriteId * 2] + animStep];
    }

    /** Box A, the box that hurts and is hit. */
    public int[] getHurtBox() {
        return new int[] {hurtBoxLeft, hurtBoxTop, hurtBoxRight, hurtBoxBottom};
    }

    public int[] frameAt(int ox, int oy) {
        return record(shape, frameNo, ox, oy);
    }
}
