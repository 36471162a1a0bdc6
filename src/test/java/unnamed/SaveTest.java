package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import app.game.GameData;
import app.game.GameEngine;
import app.sms.SmsCallback;
import app.sms.SmsSender;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/**
 * J3 (new game / continue) and J12 (saves, music). The stores live in MicroEmulator's file RMS under a
 * temporary user.home: memory RMS is a new, empty store on every boot, so only file RMS survives a
 * restart of the MIDlet.
 */
public class SaveTest {
    static final String HOME = System.getProperty("user.home");
    final AtomicInteger paidAnswers = new AtomicInteger();
    File home;

    @Before
    public void freshStore() throws Exception {
        home = Files.createTempDirectory("savetest").toFile();
        useHome(home.getPath());
    }

    @After
    public void tearDown() throws Exception {
        stop();
        delete(home);
    }

    static void delete(File f) {
        File[] in = f.listFiles();
        if (in != null) for (File g : in) delete(g);
        f.delete();
    }

    @AfterClass
    public static void restoreHome() throws Exception {
        useHome(HOME);
    }

    /** MicroEmulator caches its home folder (config and file RMS) on first use; point it at dir. */
    static void useHome(String dir) throws Exception {
        System.setProperty("user.home", dir);
        Field f = org.microemu.app.Config.class.getDeclaredField("meHome");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Boots on the file store, answers the sound prompt (BACK = off, OK = on), opens the main menu. */
    GameEngine toMenu(int soundKey) throws Exception {
        boot("file");
        waitState(0, 80);
        press(soundKey);
        waitState(3, 0);
        press(FIVE);
        waitState(4, 0);
        return engine;
    }

    /** The billing stand-in answers unpaid; here the test answers each sent SMS paid instead. */
    void paidBilling(final GameEngine e) throws Exception {
        Field f = GameEngine.class.getDeclaredField("sender");
        f.setAccessible(true);
        f.set(e, new SmsSender(new SmsCallback() {
            public void onBillingResult(String code, String tx, String id, boolean ok) {
                e.onBillingResult(code, tx, id, true);
                paidAnswers.incrementAndGet();
            }
        }));
    }

    /** Left soft in an offer sends one SMS; waits for its answer. */
    void sendSms() throws Exception {
        int n = paidAnswers.get();
        press(OK);
        long end = System.currentTimeMillis() + 5000;
        while (paidAnswers.get() == n && System.currentTimeMillis() < end) Thread.sleep(20);
        assertEquals(n + 1, paidAnswers.get());
    }

    static byte[] profile(GameEngine e) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        e.writeState(new DataOutputStream(b));
        return b.toByteArray();
    }

    /**
     * From the main menu, 新的开始 and campaign 0; in play, one of offer 0's two SMS is sent, then offer 3
     * (level cap, offered at level 13 by addExperience) is bought, which levels the hero up; the pause
     * menu's 返回菜单 saves and returns to the title.
     */
    void makeProgress(GameEngine e) throws Exception {
        press(FIVE);
        waitState(12, 0);
        int level = e.playerLevel;
        press(FIVE);
        press(FIVE);
        toFreePlay(e);
        paidBilling(e);
        e.selectOption(0);
        waitState(34, 0);
        sendSms();
        assertEquals(1, e.saveFlags[0]);
        press(BACK);
        waitState(22, 0);
        e.selectOption(3);
        waitState(34, 0);
        sendSms();
        waitState(35, 6);
        press(BACK);
        waitState(22, 0);
        assertEquals(level + 1, e.playerLevel);
        assertEquals(1, e.saveValues[3]);
        press(OK);
        waitState(18, 0);
        for (int i = 0; i < 4; i++) press(DOWN);
        press(OK); // 返回菜单
        waitState(3, 0);
        screen.paint(Image.createImage(240, 320).getGraphics()); // the title is drawn again
    }

    @Test
    public void newGameWithoutSaveOpensCampaignSelect() throws Exception {
        GameEngine e = toMenu(BACK);
        assertFalse(e.hasSaveGame);
        press(DOWN);
        press(FIVE); // 继续游戏 is refused without a save
        Thread.sleep(300);
        assertEquals(4, e.currentState);
        press(UP);
        press(FIVE);
        waitState(12, 0);
        assertEquals(0, e.currentLevel);
        assertEquals(0, e.campaignProgress[0]);
        assertEquals(-1, e.campaignProgress[1]);
    }

    @Test
    public void profileAndSmsCountersSurviveRestart() throws Exception {
        GameEngine e = toMenu(BACK);
        makeProgress(e);
        byte[] saved = profile(e);
        int[] bought = e.saveValues.clone();
        byte[] sent = e.saveFlags.clone();
        stop();

        e = toMenu(BACK);
        assertTrue(e.hasSaveGame);
        assertEquals(1, e.mainMenuIndex); // cursor starts on 继续游戏
        press(FIVE);
        waitState(12, 0);
        assertArrayEquals(saved, profile(e));
        assertEquals(GameData.playerInit[19] + 1, e.playerLevel);
        assertArrayEquals(bought, e.saveValues);
        assertArrayEquals(sent, e.saveFlags);
        assertEquals(1, e.saveFlags[0]);
        assertEquals(1, e.saveValues[3]);
    }

    @Test
    public void newGameWithSaveAsksAndErases() throws Exception {
        GameEngine e = toMenu(BACK);
        makeProgress(e);
        stop();

        e = toMenu(BACK);
        press(UP);
        press(FIVE);
        waitState(5, 0);
        assertEquals(0, e.confirmChoice); // 是
        press(RIGHT);
        assertEquals(1, e.confirmChoice); // 否
        press(OK);
        waitState(4, 0);
        press(FIVE);
        waitState(5, 0);
        press(BACK);
        waitState(4, 0);
        press(FIVE);
        waitState(5, 0);
        if (e.confirmChoice != 0) press(LEFT);
        assertEquals(0, e.confirmChoice);
        press(OK); // 是
        waitState(12, 0);
        assertEquals(GameData.playerInit[19], e.playerLevel);
        assertEquals(0, e.expPoints);
        assertEquals(0, e.currentLevel);
        byte[] fresh = profile(e);
        stop();

        e = toMenu(BACK);
        press(FIVE); // 继续游戏
        waitState(12, 0);
        assertArrayEquals(fresh, profile(e));
    }

    @Test
    public void soundOnStartsTheStateTrack() throws Exception {
        boot("file");
        waitState(0, 80);
        press(OK); // sound on
        waitState(3, 0);
        GameEngine e = engine;
        assertTrue(e.musicPlaying);
        Field f = GameEngine.class.getDeclaredField("musicPlayer");
        f.setAccessible(true);
        long end = System.currentTimeMillis() + 5000; // the first MIDI player is slow to create
        while (f.get(e) == null && System.currentTimeMillis() < end) Thread.sleep(20);
        Player p = (Player) f.get(e);
        assertNotNull(p);
        assertEquals(e.stateTracks[3], e.currentTrack);
        assertEquals(Player.STARTED, p.getState());
        screen.hideNotify(); // a phone interrupt stops the track, 5 resumes it
        assertEquals(Player.PREFETCHED, p.getState());
        press(FIVE);
        assertEquals(3, e.currentState);
        assertEquals(Player.STARTED, p.getState());
    }
}
