package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import app.game.GameData;
import app.game.GameEngine;
import org.junit.After;
import org.junit.Test;

/** J11: offers 3, 4 and 5 open from their places and, answered unpaid, grant nothing. */
public class SmsTest {
    @After
    public void tearDown() throws Exception {
        stop();
    }

    /** In the offer: left soft sends, the stand-in's unpaid answer shows the failure, right soft leaves. */
    private static void sendUnpaid(GameEngine e, int offer, int back) throws Exception {
        assertEquals("offer", 34, e.currentState);
        assertEquals(offer, e.saveVersion);
        int sent = e.saveFlags[offer];
        press(OK);
        assertEquals(35, e.currentState);
        assertEquals("failed", 2, e.dirFlag);
        assertEquals("a failed send is not counted", sent, e.saveFlags[offer]);
        waitState(35, 6);
        press(BACK);
        waitState(back, 0);
        assertEquals("nothing granted", 0, e.saveValues[offer]);
    }

    /** The EXP that ends level 13 (given by the test) opens offer 3; unpaid, the level stays and the EXP goes back. */
    @Test
    public void levelCapOffer() throws Exception {
        GameEngine e = toPlay();
        e.playerLevel = 13;
        e.levelEnd = GameData.levelStats[13 * GameData.levelStride + 3];
        e.expPoints = e.levelEnd;
        waitState(34, 0);
        sendUnpaid(e, 3, 22);
        assertEquals(13, e.playerLevel);
        assertEquals(GameData.levelStats[12 * GameData.levelStride + 3], e.expPoints);
    }

    /** Choosing a horse better than id 18 (put in the free bag slot by the test, as a won chest does) opens offer 5. */
    @Test
    public void betterHorseOffer() throws Exception {
        GameEngine e = toPlay();
        e.steedIds[0] = 19;
        press(BACK);
        waitState(19, 0);
        press(LEFT);
        press(FIVE);
        waitState(24, 0);
        press(FIVE);
        sendUnpaid(e, 5, 24);
    }

    /**
     * Offer 4 (key 0, pause menu item) past stage 2 is the code's sales rule: refused until offers
     * 0 and 2 are bought (set by the test), then offered from both places.
     */
    @Test
    public void strongestSuitOfferAfterOffersZeroAndTwo() throws Exception {
        GameEngine e = startCampaign(2);
        assertTrue(e.currentStage > 2);
        press(ZERO);
        assertEquals("refused", 22, e.currentState);
        e.saveValues[0] = e.saveValues[2] = 1;
        press(ZERO);
        sendUnpaid(e, 4, 22);
        press(OK);
        waitState(18, 0);
        press(DOWN);
        press(OK);
        sendUnpaid(e, 4, 18);
    }
}
