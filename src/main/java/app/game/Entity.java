/*
 * Common base of the units (Hero) and the cells (Enemy): a world position, a facing, the two
 * liveness flags and the frame record GameScreen draws from. The engine's draw list keeps Entity
 * objects ordered by y, so a larger y is drawn later.
 */
package app.game;

public abstract class Entity {

    /**
     * x step per facing: facing 0 looks right (art as drawn), facing 1 looks left (mirrored).
     */
    public static final int[] STEP_X = {1, -1};

    /** World position; the camera offsets turn it into screen coordinates. */
    public int x;
    public int y;
    /** 0 facing right, 1 facing left; GameScreen mirrors the parts for 1. */
    public byte facing;
    /** Slot in use; the engine frees or respawns slots whose entity is no longer active. */
    public boolean active;
    public boolean visible;

    /**
     * Returns the frame record {sheet, first part, end part, x + ox, y + oy, facing} that
     * GameScreen.drawSpriteFrames draws; ox and oy are the caller's camera offsets.
     */
    public abstract int[] frameAt(int ox, int oy);

    /**
     * Frame record of frame f of a sheet: frameStarts holds the first part offset (in shorts) of
     * every frame, so the next frame's offset, or the end of frameData, closes the range.
     */
    protected int[] record(int sheet, int f, int ox, int oy) {
        short[] link = GameData.frameStarts[sheet];
        return new int[] {sheet, link[f], f + 1 < link.length ? link[f + 1] : GameData.frameData[sheet].length, x + ox, y + oy, facing};
    }
}
