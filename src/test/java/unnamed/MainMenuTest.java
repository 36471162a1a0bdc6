/*
 * Each test boots the MIDlet on the memory store, reaches the main menu (state 4) and opens one
 * item. It drives the engine only through key presses on the shared harness screen, reads the
 * engine's public fields to check the result, and steps back with BACK. The teardown stops the
 * MIDlet, so every test boots afresh.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import app.game.GameEngine;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MainMenuTest {
    GameEngine e;

    @Before
    public void toMenu() throws Exception {
        e = toTitle();
        press(FIVE);
        waitState(4, 0);
    }

    @After
    public void tearDown() throws Exception {
        stop();
    }

    /** Moves the main-menu cursor to item i and opens it. */
    void open(int item) throws Exception {
        // After each DOWN it waits for state 4 and for the menu slide to finish, so each press
        // starts from a settled cursor.
        for (int i = 0; i < item; i++) {
            press(DOWN);
            waitState(4, 0);
            while (e.menuSlideActive) Thread.sleep(20);
        }
        press(FIVE);
    }

    @Test
    public void menuScrollsAndBackReturnsToTitle() throws Exception {
        open(5);
        waitState(8, 0);
        // Item 5 is the lowest one reached here, so opening it must have scrolled the menu.
        assertTrue(e.menuScroll > 0);
        press(BACK);
        waitState(4, 0);
        press(BACK);
        waitState(3, 0);
    }

    @Test
    public void settingsChangeVolumeWithinZeroToNine() throws Exception {
        open(2);
        waitState(6, 0);
        int v = e.volume;
        // The volume is read after the press returns, so the change must already be made within
        // the press's two 150 ms pauses.
        press(RIGHT);
        assertEquals(v + 1, e.volume);
        // Twelve presses are more than the range needs: from 9 plus one step, for example, they
        // would go below zero if the volume had no floor at 0.
        for (int i = 0; i < 12; i++) press(LEFT);
        assertEquals(0, e.volume);
        press(BACK);
        waitState(4, 0);
    }

    @Test
    public void helpTurnsPagesAndWraps() throws Exception {
        open(3);
        waitState(7, 0);
        assertTrue(e.helpPageCount > 0);
        press(RIGHT);
        // With one page, RIGHT wraps to 0; with more, it goes to page 1.
        assertEquals(1 % e.helpPageCount, e.helpPage);
        press(LEFT);
        assertEquals(0, e.helpPage);
        press(BACK);
        waitState(4, 0);
    }

    @Test
    public void rankingHasTwoPages() throws Exception {
        open(4);
        waitState(16, 0);
        int page = e.rankingPage;
        press(RIGHT);
        assertNotEquals(page, e.rankingPage);
        press(BACK);
        waitState(4, 0);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        open(6);
        // The MIDlet clears its instance when it ends; this waits for that for up to 5 seconds.
        long end = System.currentTimeMillis() + 5000;
        while (GameMIDlet.instance != null && System.currentTimeMillis() < end) Thread.sleep(20);
        assertNull(GameMIDlet.instance);
    }
}
