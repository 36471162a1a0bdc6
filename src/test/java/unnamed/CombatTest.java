package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import app.game.Enemy;
import app.game.GameEngine;
import app.game.Hero;
import org.junit.After;
import org.junit.Test;

/** J5 beyond walking: in area 1 the hero fights, the HUD follows, 1 shows the mini map, 7 mounts, critical hits float. */
public class CombatTest {
    static final int ONE = 49, SEVEN = 55;

    @After
    public void tearDown() throws Exception {
        stop();
    }

    /** From the camp, walks right through the exit into area 1 (as PlayTest does). */
    static GameEngine toArea1() throws Exception {
        GameEngine e = toPlay();
        long end = System.currentTimeMillis() + 30000;
        while (e.currentArea == 0) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no area 1, state " + e.currentState);
            if (e.currentState == 28) press(FIVE);
            else if (!answerPrompt(e)) hold(RIGHT, 300);
        }
        waitState(22, 0);
        return e;
    }

    /** Answers dialogs (5; an exit question is declined with right soft) and the controls prompt (0). */
    static boolean answerPrompt(GameEngine e) throws Exception {
        if (e.currentState == 28) press(e.storyEventId == 58 ? BACK : FIVE);
        else if (e.currentState == 29) press(ZERO);
        else if (e.currentState != 22) Thread.sleep(50);
        else return false;
        return true;
    }

    /**
     * Walks next to the unit, faces it and presses 5 until it dies (or, toCritical, with its life
     * and the horse's kept full, until a critical hit); returns false on time-out. seen: damage,
     * combo, hero hit, critical.
     */
    static boolean fight(GameEngine e, Hero h, int[] seen, boolean toCritical) throws Exception {
        long end = System.currentTimeMillis() + 40000;
        short horse = e.steedStamina;
        while ((toCritical ? seen[3] == 0 : h.hp > 0) && System.currentTimeMillis() < end) {
            if (toCritical) {
                h.hp = h.maxHp;
                e.steedStamina = horse; // the hero stays mounted
            }
            if (answerPrompt(e)) continue;
            int dx = h.x - e.player.x, dy = h.y - e.player.y;
            if (Math.abs(dy) > 20) hold(dy > 0 ? DOWN : UP, 80);
            else if (Math.abs(dx) > 40) hold(dx > 0 ? RIGHT : LEFT, 80);
            else if ((dx > 0) != (e.player.facing == 0) && dx != 0) hold(dx > 0 ? RIGHT : LEFT, 40);
            else {
                press(FIVE);
                if (h.hp < h.maxHp) seen[0] = Math.max(seen[0], h.maxHp - h.hp);
                seen[1] = Math.max(seen[1], e.comboHits);
                // Only a critical hit (the hero's 重击 chance) adds a floating number.
                for (int i = 1; i < e.effectSlots.length; i += 4) seen[3] |= e.effectSlots[i] > 0 ? 1 : 0;
            }
            if (e.player.hp < e.player.maxHp) seen[2] = 1;
            if (e.player.hp > 0) e.player.hp = e.player.maxHp; // death has its own test
        }
        return h.hp <= 0;
    }

    static Enemy pickup(GameEngine e) {
        for (int i = 0; i < e.cells[3].length; i++) {
            if (e.cellCounts[3][i] > 0 && e.cells[3][i].active && e.cells[3][i].kind >= 0) return e.cells[3][i];
        }
        return null;
    }

    @Test
    public void attacksDamageAndKillTheGeneralForExpLevelAndPickup() throws Exception {
        GameEngine e = toArea1();
        Hero general = null;
        for (int i = 0; i < e.enemyUnits.length; i++) {
            assertTrue("enemy " + i + " (kind " + e.enemyUnits[i].kind + ") starts alive", e.enemyUnits[i].hp > 0);
            if (e.enemyUnits[i].active && e.enemyUnits[i].hp > 0 && (general == null || e.enemyUnits[i].rank > general.rank)) general = e.enemyUnits[i];
        }
        assertNotNull("an enemy in area 1", general);
        int x = general.x, y = general.y;
        int exp = e.expPoints, level = e.playerLevel, levelEnd = e.levelEnd, rage = e.energyLow, chests = e.chestCount;
        boolean walked = false;
        long end = System.currentTimeMillis() + 10000;
        while (!walked && System.currentTimeMillis() < end) {
            walked = general.moveState == 1 && (general.x != x || general.y != y);
            if (!answerPrompt(e)) Thread.sleep(20);
        }
        assertTrue("the enemy walks", walked);

        int[] seen = new int[4];
        assertTrue("killed within the time", fight(e, general, seen, false));
        assertTrue("hits take its hp down", seen[0] > 0);
        assertTrue("hits count a combo", seen[1] > 0);
        assertTrue("the enemy's attacks take the hero's HP down", seen[2] > 0);
        assertTrue("rage rises", e.energyLow > rage || e.energyHigh > 0);
        assertTrue("the kill gives the type's EXP", e.expPoints >= exp + e.expRewards[general.typeIndex]);
        assertTrue("EXP passes the level table", e.expPoints >= levelEnd);
        assertEquals("level up", level + 1, e.playerLevel);

        // The level-up panel (hint 13) stops the hint queue until 5 is pressed; prompts come first.
        end = System.currentTimeMillis() + 15000;
        while ((e.activeHint != 13 || e.hintTimer < 16 || e.currentState != 22) && System.currentTimeMillis() < end) {
            if (!answerPrompt(e)) Thread.sleep(20);
        }
        assertEquals("level-up panel", 13, e.activeHint);
        Thread.sleep(500);
        assertEquals("the panel stays until 5", 13, e.activeHint);
        end = System.currentTimeMillis() + 10000;
        while (e.activeHint == 13 && System.currentTimeMillis() < end) {
            if (!answerPrompt(e)) {
                press(FIVE);
                for (int i = 0; i < 60 && e.activeHint == 13 && e.currentState == 22; i++) Thread.sleep(50);
            }
        }
        assertTrue("5 closes the panel", e.activeHint != 13);

        // The general leaves a chest pickup (item 43); walking over it adds to the chest counter.
        end = System.currentTimeMillis() + 20000;
        while (e.chestCount == chests && System.currentTimeMillis() < end) {
            Enemy item = pickup(e);
            if (answerPrompt(e)) continue;
            if (item == null) {
                Thread.sleep(50);
                continue;
            }
            stepToPickup(e, item);
        }
        assertEquals("the pickup adds a chest", chests + 1, e.chestCount);
        assertEquals("pickup popup", 43, e.dialogKind);
    }

    @Test
    public void holdingOneShowsTheMiniMapSevenTogglesTheHorseAndCriticalHitsShowNumbers() throws Exception {
        GameEngine e = toArea1();
        assertEquals(0, e.miniMapShown);
        screen.keyPressed(ONE);
        Thread.sleep(400);
        assertEquals("mini map while 1 is held", 1, e.miniMapShown);
        screen.keyReleased(ONE);
        Thread.sleep(300);
        assertEquals("gone on release", 0, e.miniMapShown);

        assertTrue("the hero starts with a horse", e.steedSlot >= 0);
        assertEquals("mounted", 0, e.player.horse);
        int maxHp = e.player.maxHp;
        press(SEVEN);
        assertEquals("7 dismounts", -1, e.player.horse);
        int foot = e.player.kind;
        assertTrue("a kind on foot", foot < 3);
        assertEquals("the hero keeps his life", maxHp, e.player.maxHp);
        press(SEVEN);
        assertEquals("7 mounts again", 0, e.player.horse);
        assertEquals(foot + 3, e.player.kind);
        assertEquals(maxHp, e.player.maxHp);

        // The general, kept alive, is fought until a critical hit (the hero's 重击 chance) shows
        // its floating number.
        assertTrue(e.critChance > 0);
        int[] seen = new int[4];
        for (int i = 0; i < e.enemyUnits.length; i++) {
            if (e.enemyUnits[i].rank == 3) fight(e, e.enemyUnits[i], seen, true);
        }
        assertTrue("a critical hit shows its floating number", seen[3] > 0);
        // Its digits (anchor 36) step by the digit frame's width.
        assertEquals(screen.tile_def[34][10][2], screen.nextX(34, 10, 0, 36));
    }
}
