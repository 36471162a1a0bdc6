/*
 * Starts play with toPlay and checks two ways of pausing it. OK opens the pause menu (state 18)
 * with its cursor at 0, and FIVE resumes. hideNotify switches to state 9 at once and saves state
 * 22 as resumeState. It stays there on its own until FIVE returns to play.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import app.game.GameEngine;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** J10: the pause menu and the interrupt pause. */
public class PauseTest {
    GameEngine e;

    @Before
    public void setUp() throws Exception {
        e = toPlay();
    }

    @After
    public void tearDown() throws Exception {
        stop();
    }

    @Test
    public void okPausesAndResumeReturnsToPlay() throws Exception {
        press(OK);
        waitState(18, 0);
        assertEquals(0, e.pauseMenuIndex);
        press(FIVE);
        waitState(22, 2);
    }

    @Test
    public void interruptShowsReturnScreenAndFiveResumesPlay() throws Exception {
        screen.hideNotify();
        assertEquals(9, e.currentState);
        assertEquals(22, e.resumeState);
        // The pause must last without input; this checks it has not ended by itself.
        Thread.sleep(300);
        assertEquals(9, e.currentState);
        press(FIVE);
        waitState(22, 2);
    }
}
