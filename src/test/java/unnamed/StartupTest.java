/*
 * Boots the game engine and steps it through its first states with key presses, checking the state
 * reached after each one; the teardown calls stop() after every test.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import org.junit.After;
import org.junit.Test;

public class StartupTest {
    @After
    public void tearDown() throws Exception {
        stop();
    }

    @Test
    public void soundPromptLoadingTitleAndMainMenu() throws Exception {
        boot("memory");
        waitState(0, 80);
        // The state and volume are checked right after this press, with no wait, so the test
        // expects OK to take effect at once.
        press(OK);
        assertEquals(1, engine.currentState);
        assertEquals(4, engine.volume);
        waitState(3, 0);
        assertNotNull(engine.player);
        press(FIVE);
        waitState(4, 0);
    }
}
