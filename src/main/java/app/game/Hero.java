/*
 * A fighting unit: the player and every soldier, general and duel opponent. The engine's AI and
 * input write action (the requested animation) and its AI fields; update()/forceAction() play the
 * actions from the unit sheet's tables, move the unit and keep the derived fields current. The
 * engine computes the boxes (computeHitboxes) from rowIndex.
 *
 * Data read here: GameData.unitStats[kind] = {typeIndex, classId, rank, power, gold, speed,
 * delayMax, horse, grade, skillIcon, attack weight, defence weight}; per sheet t = typeIndex,
 * animRanges[t][a*2], [a*2+1] = first step and step count of action a, stepFrames[t][step] = frame id
 * of that step (one step per tick); actionStates[a] = the moveState action a puts the unit in;
 * scriptRanges[a*2], [a*2+1] = first row and row count of action a in scriptData.
 */
package app.game;

public class Hero extends Entity {

    /** Unit kind, the row of GameData.unitStats; player kinds 3..6 ride (6 gallops). */
    public byte kind;
    /** Sprite sheet and enemy type: indexes the box tables and the per-type stat tables. */
    public int typeIndex;
    public int classId;
    /** Sub-type chosen by the spawner; selects the attack choices and ranges of the AI. */
    public byte variant;
    /** 0..3; 2 and 3 are officers and generals. */
    public byte rank;
    public int power;
    public int gold;
    /** Pixels per tick while walking. */
    public int speed;
    public int hp;
    public int maxHp;
    /** hp in percent of maxHp, kept current every tick. */
    public byte hpPercent;
    /** 0 riding, -1 on foot. */
    public int horse;
    /** Weapon grade 0..4: picks the attack and skill actions of the player. */
    public int grade;
    /** Frame of the current skill in bank 35, -1 for none. */
    public int skillIcon;
    /** 0 normal, 1 dead, 2 gains no energy, 4 intangible (boxes collapse). */
    public byte status;
    public boolean defeated;
    /** Gallop stamina: drains while galloping (kind 6), refills up to 100 otherwise. */
    public int energy;
    /** Non-zero while the guard action 20 plays; the horse takes no damage then. */
    public int guard;
    /** Ticks of intangibility left after a revive. */
    public int recoverTime;

    /** Requested action, written by input or AI every tick. */
    public int action;
    /** Action actually playing. */
    public int lastAction;
    /** AI state of the engine's decideAction/updateAi. */
    public byte state;
    /** AI timer, counted down every tick. */
    public int timer;
    /** Set for a new unit: it chases until its body box reaches the play rectangle. */
    public boolean entering;
    /** 0 left, 1 up, 2 right, 3 down. */
    public byte moveDir;
    /** 0 idle, 1 walking (moves along moveDir), 2 and up busy; taken from actionStates. */
    public byte moveState;
    public byte prevState;
    /** Knock-back push per tick while action 12 plays. */
    public byte speedX;
    public byte speedY;
    /** Step of the current action, its step count and the frame id (box row) of the step. */
    public int frame;
    public int frameCount;
    public int rowIndex;
    /** Ticks since the current action started; script steps fire when it equals scriptTick. */
    public int phaseTicks;
    public int scriptIndex;
    public int scriptEnd;
    public int scriptTick;
    public byte targetSlot;
    /** Hits taken since the last forced start; forceAction clears it. */
    public int hitCount;
    public int lastDamage;
    public int killCounted;
    public int waiting;
    /** Death countdown: starts at delayMax, the engine counts it down once the unit died. */
    public int delay;
    public int delayMax;
    /** Ticks since the last busy action started. */
    public int idleTicks;

    /** Boxes in world coordinates, written by the engine. */
    public int bodyLeft;
    public int bodyTop;
    public int bodyRight;
    public int bodyBottom;
    public int hitLeft;
    public int hitTop;
    public int hitRight;
    public int hitBottom;
    public boolean onScreen;
    public boolean attackFront;
    public boolean overlapping;

    /**
     * (Re)builds the unit as kind at x, y and starts the idle action at step frame; index is the
     * slot, -1 for the player. hp is left to setMaxHp.
     */
    public void init(int kind, int facing, int frame, int x, int y, int variant, int index) {
        byte[] s = GameData.unitStats[kind];
        this.kind = (byte) kind;
        this.facing = (byte) facing;
        this.x = x;
        this.y = y;
        this.variant = (byte) variant;
        typeIndex = s[0];
        classId = s[1];
        rank = s[2];
        power = s[3];
        gold = s[4];
        speed = s[5];
        delay = delayMax = s[6];
        horse = s[7];
        grade = s[8];
        skillIcon = s[9];
        active = visible = true;
        entering = index >= 0;
        defeated = false;
        status = state = speedX = speedY = 0;
        targetSlot = -1;
        action = timer = hitCount = killCounted = waiting = recoverTime = 0;
        start(0);
        this.frame = frame % frameCount;
        rowIndex = row();
    }

    public void setMaxHp(int v) {
        maxHp = hp = v;
        hpPercent = 100;
    }

    /**
     * One tick with action a requested. While moveState is 0 or 1 (idle, walking) the current
     * action gives way at once, a reaction (actionStates 5) interrupts a living unit, anything
     * else waits for the current action to end. A finished action requested again restarts,
     * except a hold action (actionStates 7), which keeps its last step.
     */
    public void update(int a) {
        // A dead unit lies down (14) once its knock-back (12) has played.
        if (hp <= 0 && a == 12 && lastAction == 12 && frame + 1 >= frameCount) {
            action = a = 14;
        }
        if (frame + 1 < frameCount && (a == lastAction || moveState > 1 && (GameData.actionStates[a] != 5 || hp <= 0))) {
            frame++;
            phaseTicks++;
        } else if (a != lastAction || GameData.actionStates[a] != 7) {
            start(a);
        }
        step();
    }

    /** One tick that starts action a at once (the unit was hit) and clears hitCount. */
    public void forceAction(int a) {
        start(a);
        hitCount = 0;
        step();
    }

    /** Starts action a at its first step, with its script and move state. */
    private void start(int a) {
        lastAction = a;
        frame = phaseTicks = 0;
        frameCount = GameData.animRanges[typeIndex][a * 2 + 1];
        prevState = moveState;
        moveState = GameData.actionStates[a];
        guard = a == 20 ? 1 : 0;
        if (moveState >= 2) {
            idleTicks = 0;
        }
        scriptIndex = GameData.scriptRanges[a * 2];
        scriptEnd = scriptIndex + GameData.scriptRanges[a * 2 + 1];
        scriptTick = scriptIndex < scriptEnd ? GameData.scriptData[scriptIndex * 5] : -1;
    }

    /** Per-tick bookkeeping after the step is chosen: frame row, timers, motion, derived state. */
    private void step() {
        rowIndex = row();
        timer--;
        idleTicks++;
        if (moveState == 1) {
            x += moveDir == 0 ? -speed : moveDir == 2 ? speed : 0;
            y += moveDir == 1 ? -speed : moveDir == 3 ? speed : 0;
        }
        if (lastAction == 12) {
            x -= STEP_X[facing] * speedX;
            y += speedY;
        }
        if (recoverTime > 0) {
            status = --recoverTime > 0 ? (byte) 4 : 0;
        }
        energy += kind == 6 ? -1 : energy < 100 ? 1 : 0;
        hpPercent = (byte) (maxHp > 0 ? hp * 100 / maxHp : 0);
        defeated = hp <= 0;
    }

    /** Frame id of the current step. */
    private int row() {
        return GameData.stepFrames[typeIndex][GameData.animRanges[typeIndex][lastAction * 2] + frame];
    }

    public int[] getBodyBox() {
        return new int[] {bodyLeft, bodyTop, bodyRight, bodyBottom};
    }

    public int[] getAttackBox() {
        return new int[] {hitLeft, hitTop, hitRight, hitBottom};
    }

    /**
     * Cell of the current script step, in setParams order: {sheet 25, id, x, y, loop, facing,
     * 0}; a scriptData row is {tick, id, dx, dy, loop}, dx counted along the facing. The caller
     * may change the returned array; [6] is free for it.
     */
    public int[] getScriptCell() {
        int r = scriptIndex * 5;
        short[] d = GameData.scriptData;
        return new int[] {25, d[r + 1], x + STEP_X[facing] * d[r + 2], y + d[r + 3], d[r + 4], facing, 0};
    }

    public int[] frameAt(int ox, int oy) {
        return record(typeIndex, rowIndex, ox, oy);
    }
}
