/*
 * Walks the hero right from area 0 until the engine moves him into area 1 or 30 seconds pass.
 * Story dialogs (28) and the tutorial (29) are answered as in the harness. Each 300 ms hold of
 * RIGHT must raise the hero's x unless play has left state 22.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import app.game.GameEngine;
import org.junit.After;
import org.junit.Test;

public class PlayTest {
    @After
    public void tearDown() throws Exception {
        stop();
    }

    @Test
    public void heroWalksToTheExitAndEntersTheNextArea() throws Exception {
        GameEngine e = toPlay();
        int x = e.player.x;
        assertEquals(0, e.currentArea);
        long end = System.currentTimeMillis() + 30000;
        while (e.currentArea == 0 && System.currentTimeMillis() < end) {
            if (e.currentState == 28) press(FIVE);
            else if (e.currentState == 29) press(ZERO);
            else {
                screen.keyPressed(RIGHT);
                Thread.sleep(300);
                screen.keyReleased(RIGHT);
                // A dialog or area change can stop the walk, so the check only applies while still
                // in free play.
                assertTrue(e.player.x > x || e.currentState != 22);
                x = e.player.x;
            }
        }
        assertEquals(1, e.currentArea);
        waitState(22, 0);
    }
}
