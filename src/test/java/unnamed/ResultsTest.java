package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import app.game.Enemy;
import app.game.GameEngine;
import app.game.Hero;
import org.junit.After;
import org.junit.Test;

/** J8 results (death, game over, retry; stage end, evaluation, campaign victory) and J9 duels. */
public class ResultsTest {
    @After
    public void tearDown() throws Exception {
        stop();
    }

    /** One step (move or strike) against the living general, rank 3; the hero is healed first. */
    private static void attackGeneral(GameEngine e) throws Exception {
        if (e.player.hp > 0) e.player.hp = e.player.maxHp;
        if (dialog(e)) return;
        Hero g = null;
        for (int i = 0; i < e.enemyUnits.length; i++) {
            Hero h = e.enemyUnits[i];
            if (h.active && h.hp > 0 && h.rank == 3) g = h;
        }
        if (g == null || e.currentState != 22) {
            Thread.sleep(50);
            return;
        }
        int dx = g.x - e.player.x, dy = g.y - e.player.y;
        if (Math.abs(dy) > 16) hold(dy > 0 ? DOWN : UP, 80);
        else if (Math.abs(dx) > 50 || (e.player.facing == 0) != (dx > 0)) walk(dx > 0 ? RIGHT : LEFT);
        else press(FIVE);
    }

    /**
     * Death in area 1: the enemies there bring the hero's HP to 0 (the test leaves him 3 HP to keep
     * it short), the revive offer (1) follows and is declined, then game over, the failure screen,
     * and the retry rebuilds the stage at its entry with full HP.
     */
    @Test
    public void deathLeadsToGameOverAndRetry() throws Exception {
        GameEngine e = toPlay();
        long end = System.currentTimeMillis() + 30000;
        while (e.currentArea == 0 && System.currentTimeMillis() < end) {
            if (!dialog(e)) walk(RIGHT);
        }
        assertEquals(1, e.currentArea);
        waitState(22, 0);
        e.player.hp = 3;
        end = System.currentTimeMillis() + 30000;
        while (e.currentState != 34 && System.currentTimeMillis() < end) {
            if (!dialog(e)) Thread.sleep(50);
        }
        assertTrue(e.player.hp <= 0);
        assertEquals("revive offer", 34, e.currentState);
        assertEquals(1, e.saveVersion);
        int tries = e.saveFlags[1];

        press(BACK);
        waitState(26, 0);
        assertEquals("nothing is granted", tries, e.saveFlags[1]);
        assertEquals(0, e.saveValues[1]);
        press(BACK);
        assertEquals("failure screen", 27, e.currentState);
        assertEquals(0, e.duelResult);

        press(BACK);
        waitState(22, 0);
        assertEquals(0, e.currentArea);
        assertEquals(e.player.maxHp, e.player.hp);
        assertTrue(e.player.active);
        assertEquals(0, e.gameMode);
    }

    /**
     * The duel building (camp building 0, open after campaign 7): the intro, the 3-2-1 countdown,
     * the fight, the next opponent after a kill; a loss then shows the streak record and returns
     * to the camp with the record kept.
     */
    @Test
    public void duelCountdownFightNextOpponentAndStreakRecord() throws Exception {
        GameEngine e = startCampaign(7);
        assertTrue("camp", e.inCamp);
        assertEquals(1, e.campSpotOpen[0]);

        long end = System.currentTimeMillis() + 10000;
        while (e.campSpotIndex != 0 && System.currentTimeMillis() < end) {
            if (!dialog(e)) walk(LEFT);
        }
        assertEquals(0, e.campSpotIndex);
        press(FIVE);
        assertEquals("duel intro", 21, e.currentState);

        press(OK);
        assertEquals(7, e.gameMode);
        waitState(15, 0);
        int countdown = e.duelStartTimer;
        assertTrue(countdown > 0);
        Thread.sleep(500);
        assertTrue("counts down", e.duelStartTimer < countdown);
        waitState(22, 0);
        assertEquals(1, e.enemyUnits.length);
        assertEquals(e.duelOpponent, e.duelIndex);
        int opponent = e.enemyUnits[0].kind;
        int fights = e.duelRound;

        end = System.currentTimeMillis() + 60000;
        while (e.duelRound == fights && System.currentTimeMillis() < end) attackGeneral(e);
        assertEquals("next opponent", fights + 1, e.duelRound);
        waitState(15, 0);
        assertEquals(opponent, e.enemyUnits[0].kind);
        assertTrue(e.enemyUnits[0].hp > 0);
        waitState(22, 0);

        // The loss: the opponent finishes the hero (left with 1 HP), the revive offer is declined.
        e.player.hp = 1;
        end = System.currentTimeMillis() + 30000;
        while (e.currentState != 34 && System.currentTimeMillis() < end) Thread.sleep(50);
        assertEquals(34, e.currentState);
        press(BACK);
        waitState(26, 0);
        press(BACK);
        assertEquals("streak record", 27, e.currentState);
        assertEquals(1, e.duelResult);
        press(BACK);
        assertEquals("one general beaten", 1, e.bestStats[4]);
        toFreePlay(e);
        assertEquals(0, e.gameMode);
        assertTrue("back in the camp", e.inCamp);
    }

    /**
     * The pursuit building (camp building 2, open after campaign 2): the pursuit select, then a
     * pursuit on horseback (gameMode 1): the view scrolls on by itself and the pursuers fight.
     * Won, the pursuit (a side task, condition type 7) returns to the camp of its stage, whose
     * own task is still to take and ends the stage.
     */
    @Test
    public void pursuitSelectAndFight() throws Exception {
        GameEngine e = startCampaign(2);
        assertEquals(1, e.campSpotOpen[2]);
        long end = System.currentTimeMillis() + 10000;
        while (e.campSpotIndex != 2 && System.currentTimeMillis() < end) {
            if (!dialog(e)) walk(RIGHT);
        }
        press(FIVE);
        assertEquals("pursuit select", 13, e.currentState);
        press(FIVE);
        assertEquals(1, e.gameMode);
        waitState(22, 0);
        assertTrue(e.player.kind >= 3);

        boolean scrolled = false, seen = false;
        int horse = e.steedStamina;
        end = System.currentTimeMillis() + 90000;
        while (e.currentState != 31 && System.currentTimeMillis() < end) {
            seen |= e.steedStamina < horse;
            if (e.player.hp > 0) {
                e.player.hp = e.player.maxHp;
                e.steedStamina = (short) horse; // losing the horse loses the pursuit
            }
            scrolled |= e.cameraX < 0;
            for (int i = 0; i < e.enemyUnits.length; i++) seen |= e.enemyUnits[i].hp < e.enemyUnits[i].maxHp;
            Hero h = null;
            for (int i = 0; i < e.enemyUnits.length; i++) {
                if (e.enemyUnits[i].active && e.enemyUnits[i].hp > 0) h = e.enemyUnits[i];
            }
            if (dialog(e)) continue;
            if (e.currentState != 22 || h == null) {
                Thread.sleep(50);
                continue;
            }
            if (Math.abs(h.y - e.player.y) > 6) walk(h.y > e.player.y ? DOWN : UP);
            press(FIVE);
        }
        assertTrue("the view scrolls", scrolled);
        assertTrue("the pursuers fight", seen);
        while (e.gameMode == 1 && System.currentTimeMillis() < end) {
            if (e.currentState == 31 || e.currentState == 32) press(FIVE);
            else Thread.sleep(50);
        }
        toFreePlay(e);
        Thread.sleep(1000);
        assertEquals("back in normal play", 0, e.gameMode);
        assertEquals(22, e.currentState);
        assertTrue("in the camp", e.inCamp);
        assertEquals(2, e.currentLevel);
        assertEquals("the stage's task is still to take", 0, e.taskId);
        finishStage(e);
    }

    /**
     * Plays the stage's only task to its end, as TaskTest does: accept it at the board, defeat the
     * general in area 1, pick up his chest, take the rewards (declining the bag offer); the stage
     * evaluation follows. The hero is kept alive (death has its own test).
     */
    private static void finishStage(GameEngine e) throws Exception {
        long end = System.currentTimeMillis() + 180000;
        int generals = e.generalKills;
        while (e.campSpotIndex != 1 && System.currentTimeMillis() < end) walk(e.player.x < 120 ? RIGHT : LEFT);
        press(FIVE);
        while (e.currentState == 28) press(FIVE);
        assertEquals("task board", 10, e.currentState);
        press(FIVE);
        assertEquals(1, e.taskStatus);
        while (e.currentArea == 0 && System.currentTimeMillis() < end) {
            if (!dialog(e)) walk(RIGHT);
        }
        while (e.taskStatus == 1 && System.currentTimeMillis() < end) {
            attackGeneral(e);
        }
        assertEquals("task complete", 2, e.taskStatus);
        while (e.currentState != 31 && System.currentTimeMillis() < end) {
            Enemy c = chest(e);
            if (dialog(e)) continue;
            if (e.player.hp > 0) e.player.hp = e.player.maxHp;
            if (e.currentState != 22 || c == null) Thread.sleep(50);
            else stepToPickup(e, c);
        }
        while (e.currentState != 23 && System.currentTimeMillis() < end) {
            if (e.currentState == 31 || e.currentState == 32) press(FIVE);
            else if (e.currentState == 34) press(BACK);
            else if (!dialog(e)) Thread.sleep(50);
        }
        assertEquals("kills", e.killCount, e.statValues[2]);
        assertEquals("generals", generals + 1, e.statValues[3]);
        assertTrue("rank", e.stageRank >= 0 && e.stageRank <= 3);
    }

    /** From the stage evaluation to the campaign victory, its medals shown one by one. */
    private static void toVictory(GameEngine e, int campaign) throws Exception {
        waitState(23, 0);
        press(BACK);
        waitState(17, 0);
        assertEquals("campaign won", campaign + 1, e.currentLevel);
        assertEquals(1, e.campaignProgress[campaign]);
        press(BACK);
        assertEquals("medals still coming", 17, e.currentState);
        long end = System.currentTimeMillis() + 10000;
        while (e.medalsShown < 5 && System.currentTimeMillis() < end) Thread.sleep(50);
        press(BACK);
    }

    /**
     * Stage end in campaign 2 (one stage): the evaluation (no key acts while it fades in), the
     * campaign victory, the campaign select with campaign 3 open, and campaign 3 starts.
     */
    @Test
    public void stageEndEvaluationVictoryAndNextCampaign() throws Exception {
        GameEngine e = startCampaign(1);
        finishStage(e);
        // A right soft while the evaluation still fades in changes nothing.
        assertTrue("fading in", e.transitionStage > 0);
        press(BACK);
        assertEquals(1, e.currentLevel);
        assertEquals(0, e.campaignProgress[1]);
        toVictory(e, 1);
        waitState(12, 0);
        assertEquals("campaign 3 open", 0, e.campaignProgress[2]);

        press(FIVE);
        press(FIVE);
        toFreePlay(e);
        assertEquals(2, e.currentLevel);
        assertTrue("camp of campaign 2", e.inCamp);
        assertEquals(0, e.currentArea);
    }

    /**
     * The last campaign's stage: evaluation, victory, game cleared, then the campaign select in
     * hard mode with its list window inside the campaign list.
     */
    @Test
    public void lastStageEndClearsTheGame() throws Exception {
        GameEngine e = startCampaign(7);
        finishStage(e);
        toVictory(e, 7);
        waitState(25, 0);
        assertEquals(7, e.currentLevel);
        press(BACK);
        waitState(12, 0);
        assertEquals("hard mode", 1, e.difficulty);
        assertTrue(e.campaignScroll >= 0 && e.campaignScroll + e.visibleRows <= e.campaignProgress.length);
    }

    /**
     * Stage end in campaign 1 (two stages): the evaluation leads to its second stage, whose task
     * board is the trial gate (J11 offer 0): sent and answered unpaid, play returns with the gate shut.
     */
    @Test
    public void firstCampaignsSecondStageEndsAtTheTrialGate() throws Exception {
        GameEngine e = toPlay();
        finishStage(e);
        waitState(23, 0);
        press(BACK);
        toFreePlay(e);
        assertEquals(0, e.currentLevel);
        assertEquals("second stage", 1, e.campaignStage);
        assertEquals(4, e.taskId);
        for (int i = 0; i < 2; i++) {
            long end = System.currentTimeMillis() + 30000;
            while (e.campSpotIndex != 1 && System.currentTimeMillis() < end) {
                if (!dialog(e)) walk(e.player.x < 120 ? RIGHT : LEFT);
            }
            int step = e.taskStatus;
            press(FIVE);
            assertEquals("trial gate", 34, e.currentState);
            assertEquals(0, e.saveVersion);
            press(OK);
            assertEquals(35, e.currentState);
            assertEquals("failed", 2, e.dirFlag);
            waitState(35, 6);
            press(BACK);
            toFreePlay(e);
            assertEquals("not granted", 0, e.saveValues[0]);
            assertEquals("no task taken", step, e.taskStatus);
        }
    }
}
