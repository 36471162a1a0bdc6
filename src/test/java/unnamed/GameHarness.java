package unnamed;

import app.game.Enemy;
import app.game.GameEngine;
import org.microemu.app.Headless;

/** Boots the MIDlet in MicroEmulator's headless mode in this JVM and presses keys on its canvas. */
public class GameHarness {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -6, BACK = -7, FIVE = 53, ZERO = 48;

    public static GameScreen screen;
    public static GameEngine engine;

    public static GameScreen boot(final String rms) throws Exception {
        GameMIDlet.instance = null;
        new Thread() {
            public void run() {
                Headless.main(new String[] {"--appclassloader", "system", "--rms", rms,
                        "--resizableDevice", "240", "320", "unnamed.GameMIDlet"});
            }
        }.start();
        long end = System.currentTimeMillis() + 20000;
        while (GameMIDlet.instance == null || GameMIDlet.instance.gameScreen == null) {
            if (System.currentTimeMillis() > end) throw new AssertionError("MIDlet did not start");
            Thread.sleep(20);
        }
        screen = GameMIDlet.instance.gameScreen;
        engine = screen.engine;
        return screen;
    }

    /** Boots and answers the sound prompt with sound off, up to the title screen. */
    public static GameEngine toTitle() throws Exception {
        boot("memory");
        waitState(0, 80);
        press(BACK);
        waitState(3, 0);
        return engine;
    }

    /** From the title, starts a new game in the first campaign and plays past the opening dialogs. */
    public static GameEngine toPlay() throws Exception {
        toTitle();
        press(FIVE);
        waitState(4, 0);
        press(FIVE);
        waitState(12, 0);
        press(FIVE);
        press(FIVE);
        toFreePlay(engine);
        return engine;
    }

    /** New game from the title; in the campaign select, as a profile that has won the campaigns before it, starts campaign c. */
    public static GameEngine startCampaign(int c) throws Exception {
        GameEngine e = toTitle();
        press(FIVE);
        waitState(4, 0);
        press(FIVE);
        waitState(12, 0);
        // The profile's progress: campaigns before c won once, c open (what recordCampaignWin leaves).
        for (int i = 0; i < c; i++) e.campaignProgress[i] = 1;
        e.campaignProgress[c] = 0;
        while (e.currentLevel != c) press(UP);
        press(FIVE);
        press(FIVE);
        toFreePlay(e);
        return e;
    }

    /** The chest (item 43) lying in the area, or null. */
    public static Enemy chest(GameEngine e) {
        Enemy c = null;
        for (int i = 0; i < e.cells[3].length; i++) {
            if (e.cells[3][i] != null && e.cells[3][i].active && e.cells[3][i].power == 43) c = e.cells[3][i];
        }
        return c;
    }

    /** Waits for free play, advancing the dialogs on the way. */
    public static void toFreePlay(GameEngine e) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (e.currentState != 22 || e.tickCount < 40) {
            if (System.currentTimeMillis() > end) throw new AssertionError("stuck in state " + e.currentState);
            if (!dialog(e)) Thread.sleep(50);
        }
    }

    /** Advances a story dialog or the controls tutorial; false when neither is showing. */
    public static boolean dialog(GameEngine e) throws Exception {
        if (e.currentState == 28) press(FIVE);
        else if (e.currentState == 29) press(ZERO);
        else return false;
        return true;
    }

    /** Holds a direction key for a moment, as a player walking does. */
    public static void walk(int key) throws Exception {
        hold(key, 200);
    }

    public static void hold(int key, int ms) throws Exception {
        screen.keyPressed(key);
        Thread.sleep(ms);
        screen.keyReleased(key);
        Thread.sleep(60);
    }

    /** One short step of the hero towards the pickup's box (x touchLeft..touchRight, y touchTop..touchBottom). */
    public static void stepToPickup(GameEngine e, Enemy item) throws Exception {
        int dx = (item.touchLeft + item.touchRight) / 2 - e.player.x, dy = (item.touchTop + item.touchBottom) / 2 - e.player.y;
        if (e.player.y < item.touchTop || e.player.y > item.touchBottom) hold(dy > 0 ? DOWN : UP, 60);
        else hold(dx > 0 ? RIGHT : LEFT, 60);
    }

    public static void stop() throws Exception {
        if (screen != null) {
            screen.stopped = true;
            long end = System.currentTimeMillis() + 5000;
            while (GameMIDlet.instance != null && System.currentTimeMillis() < end) Thread.sleep(20);
        }
        screen = null;
        engine = null;
    }

    public static void press(int keyCode) throws Exception {
        screen.keyPressed(keyCode);
        Thread.sleep(150);
        screen.keyReleased(keyCode);
        Thread.sleep(150);
    }

    /** Waits until the engine is in the state with at least minTicks ticks spent in it. */
    public static void waitState(int state, int minTicks) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (engine.currentState != state || engine.tickCount < minTicks || engine.transitionStage > 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + engine.currentState + " tick " + engine.tickCount + ", wanted " + state);
            }
            Thread.sleep(20);
        }
    }
}
