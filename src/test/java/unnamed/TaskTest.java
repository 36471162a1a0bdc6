package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import app.game.Enemy;
import app.game.GameData;
import app.game.GameEngine;
import app.game.Hero;
import org.junit.After;
import org.junit.Test;

public class TaskTest {
    @After
    public void tearDown() throws Exception {
        stop();
    }

    @Test
    public void taskIsAcceptedFulfilledCompletedAndRewarded() throws Exception {
        GameEngine e = toPlay();
        assertTrue("camp", e.inCamp);

        // The task board is camp building 1; its trigger zone is around campSpots[1].
        long end = System.currentTimeMillis() + 10000;
        while (e.campSpotIndex == 1 && System.currentTimeMillis() < end) walk(LEFT);
        assertEquals(-1, e.campSpotIndex);
        while (e.campSpotIndex != 1 && System.currentTimeMillis() < end) walk(RIGHT);
        assertEquals(1, e.campSpotIndex);

        // 5 at the board: the task instructions (event 2), then the task board with "accept".
        press(FIVE);
        assertEquals(28, e.currentState);
        assertEquals(GameData.taskText[2], GameData.storyTexts[6]);
        for (int i = 0; i < 10 && e.currentState == 28; i++) press(FIVE);
        assertEquals(10, e.currentState);
        assertEquals(0, e.comboStep);
        assertEquals("讨伐敌将", GameData.taskText[0]);

        // Accept: the task runs, its HUD counter is kills of generals (type 2), 0 of 1.
        press(FIVE);
        assertEquals(22, e.currentState);
        assertEquals(1, e.taskStatus);
        assertEquals(2, e.hudCounterType);
        assertEquals(1, e.hudCounterGoal);
        assertEquals(0, e.taskCounters[2]);

        // Fulfil: go to the battlefield east of the camp and defeat the general there.
        end = System.currentTimeMillis() + 120000;
        while (e.currentArea == 0 && System.currentTimeMillis() < end) {
            if (!dialog(e)) walk(RIGHT);
        }
        assertEquals(1, e.currentArea);
        int exp = e.expPoints;
        int dir = RIGHT;
        while (e.taskStatus == 1 && System.currentTimeMillis() < end) {
            if (dialog(e)) continue;
            if (e.player.hp > 0) e.player.hp = e.player.maxHp; // death has its own test
            Hero g = null;
            for (int i = 0; i < e.enemyUnits.length; i++) {
                if (e.enemyUnits[i].active && e.enemyUnits[i].hp > 0 && e.enemyUnits[i].rank == 3) g = e.enemyUnits[i];
            }
            if (g == null) {
                Thread.sleep(50);
                continue;
            }
            int dx = g.x - e.player.x, dy = g.y - e.player.y;
            if (Math.abs(dy) > 16) {
                walk(dy > 0 ? DOWN : UP);
            } else if (Math.abs(dx) > 50 || (dx > 0 ? RIGHT : LEFT) != dir) {
                dir = dx > 0 ? RIGHT : LEFT;
                walk(dir);
            } else {
                press(FIVE);
            }
        }
        assertEquals("task complete", 2, e.taskStatus);
        assertEquals(1, e.taskCounters[2]);
        assertTrue("the kill gave EXP", e.expPoints > exp);

        // The general left a chest; pick it up.
        while (e.chestCount == 0 && e.currentState != 31 && System.currentTimeMillis() < end) {
            Enemy c = chest(e);
            if (dialog(e)) continue;
            if (e.player.hp > 0) e.player.hp = e.player.maxHp;
            if (e.currentState != 22 || c == null) Thread.sleep(50);
            else stepToPickup(e, c);
        }
        assertEquals(1, e.chestCount);

        // Complete: the task result follows; 5 takes the reward, 100 EXP, then the chest.
        while (e.currentState != 31 && System.currentTimeMillis() < end) {
            if (!dialog(e)) Thread.sleep(50);
        }
        waitState(31, 0);
        exp = e.expPoints;
        press(FIVE);
        assertEquals(exp + 100, e.expPoints);
        assertEquals(32, e.currentState);
        assertEquals(3, e.rewardStep);
        press(FIVE);
        assertEquals("chest opened: item card", 2, e.rewardStep);
        press(FIVE);
        assertEquals(1, e.rewardStep);
        // The free bag holds one item: the card leads to the bag offer (J11). Sending is answered
        // unpaid: the failure shows, the send count is taken back and nothing is granted; back
        // declines the offer, which ends the reward, and the stage's only task being done, the
        // stage evaluation follows.
        press(FIVE);
        assertEquals(34, e.currentState);
        assertEquals(2, e.saveVersion);
        int sent = e.saveFlags[2];
        press(OK);
        assertEquals(35, e.currentState);
        assertEquals(2, e.dirFlag);
        assertEquals(sent, e.saveFlags[2]);
        waitState(35, 6);
        press(BACK);
        assertEquals(0, e.saveValues[2]);
        assertEquals(0, e.chestCount);
        waitState(23, 0);
    }
}
