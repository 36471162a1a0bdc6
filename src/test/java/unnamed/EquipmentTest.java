package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import app.game.Enemy;
import app.game.GameEngine;
import app.game.Hero;
import app.sms.SmsSender;
import java.lang.reflect.Field;
import java.util.Random;
import org.junit.After;
import org.junit.Test;

/**
 * J7: the tab bar over play (信息/武器/铠甲/马匹), hero info, and a weapon won in play (task, the
 * general's chest) kept in the bag and equipped from the weapon tab.
 */
public class EquipmentTest {
    @After
    public void tearDown() throws Exception {
        stop();
    }

    @Test
    public void tabsHeroInfoAndAWonWeaponRaisingAttack() throws Exception {
        final GameEngine e = toPlay();

        // Right soft: the tab bar; 4/6 move along it and wrap. Tab 0: hero info; right soft back to the bar, then to play.
        press(BACK);
        waitState(19, 0);
        assertEquals(4, e.menuEntryCount);
        assertEquals(0, e.menuCursor);
        press(LEFT);
        assertEquals(3, e.menuCursor);
        press(RIGHT);
        assertEquals(0, e.menuCursor);
        press(FIVE);
        waitState(11, 0);
        assertEquals(0, e.weaponSlot);
        int weapon = e.weaponAttacks[0];
        assertTrue(e.attack > weapon);
        press(BACK);
        waitState(19, 0);
        press(BACK);
        waitState(22, 0);

        // Take the task at the board the hero stands by, and go to the next area.
        press(FIVE);
        until(e, 10);
        press(FIVE);
        waitState(22, 0);
        assertEquals(1, e.taskStatus);
        long end = System.currentTimeMillis() + 20000;
        while (e.currentArea == 0) {
            assertTrue(System.currentTimeMillis() < end);
            if (!dialog(e)) tap(RIGHT, 300);
        }

        // Kill the general, pick up the chest he drops, bring the task back to the board and open the chest.
        end = System.currentTimeMillis() + 120000;
        while (e.taskStatus != 2 || e.chestCount == 0) {
            assertTrue("task " + e.taskStatus + ", chests " + e.chestCount + ", state " + e.currentState, System.currentTimeMillis() < end);
            if (dialog(e)) continue;
            if (e.player.hp > 0) e.player.hp = e.player.maxHp; // death has its own test
            if (e.currentArea == 0) {
                tap(RIGHT, 300);
                continue;
            }
            Enemy chest = chest(e);
            Hero general = null;
            for (int i = 0; i < e.enemyUnits.length; i++) {
                if (e.enemyUnits[i] != null && e.enemyUnits[i].active && e.enemyUnits[i].hp > 0 && e.enemyUnits[i].rank == 3) general = e.enemyUnits[i];
            }
            if (chest != null) {
                stepToPickup(e, chest);
            } else if (general != null && (Math.abs(general.x - e.player.x) > 40 || Math.abs(general.y - e.player.y) > 6)) {
                walkTo(e, general.x + (general.x > e.player.x ? -30 : 30), general.y, 6);
            } else if (general != null) {
                press(FIVE);
            } else {
                Thread.sleep(100);
            }
        }
        end = System.currentTimeMillis() + 30000;
        while (e.currentState != 10) {
            assertTrue("state " + e.currentState, System.currentTimeMillis() < end);
            if (dialog(e)) continue;
            if (e.currentArea != 0) tap(LEFT, 300);
            else if (e.campSpotIndex == 1) press(FIVE);
            else walkTo(e, 120, 200, 8);
        }
        assertEquals(1, e.comboStep);
        press(FIVE);
        waitState(31, 0);
        press(FIVE);
        waitState(32, 0);
        assertEquals(3, e.rewardStep);
        // The chest's roll decides weapon, armor or horse: every roll is 20 while it opens, which gives a weapon.
        Random luck = GameEngine.random;
        GameEngine.random = new Random() {
            public int nextInt() {
                return 20;
            }
        };
        press(FIVE);
        GameEngine.random = luck;
        assertEquals(2, e.rewardStep);
        assertEquals(0, e.newItemKind);
        int won = e.newItemMainStat;
        assertTrue(won > weapon);

        // The won weapon is shown beside the equipped one; 5 keeps it, and with a weapon already held the bag
        // offer (2) comes up. The player pays (a billing client that answers paid), comes back to the
        // comparison and keeps the weapon: it goes into the bag once.
        press(FIVE);
        assertEquals(1, e.rewardStep);
        Field sender = GameEngine.class.getDeclaredField("sender");
        sender.setAccessible(true);
        sender.set(e, new SmsSender(e) {
            public void enqueue(String address, String code, Object extra) {
                e.onBillingResult(code, address, null, true);
            }
        });
        press(FIVE);
        waitState(34, 0);
        assertEquals(2, e.saveVersion);
        press(OK);
        waitState(35, 6);
        press(BACK);
        waitState(32, 0);
        assertEquals(1, e.rewardStep);
        // Then the stage is over: evaluation, campaign result and select, and play again.
        end = System.currentTimeMillis() + 30000;
        while (e.currentState != 22 || e.tickCount < 40) {
            assertTrue("state " + e.currentState, System.currentTimeMillis() < end);
            if (e.currentState == 32 || e.currentState == 12) press(FIVE);
            else if (e.currentState == 23 || e.currentState == 17) press(BACK);
            else if (!dialog(e)) Thread.sleep(50);
        }
        assertEquals(won, e.weaponAttacks[1]);
        assertEquals(-1, e.weaponIds[2]);
        assertEquals(0, e.weaponSlot);

        // Tab 0 shows the attack with the starting weapon; on tab 1 (武器) 6 moves to the won weapon and 5 equips
        // it; back on tab 0 the attack has risen by the difference.
        press(BACK);
        waitState(19, 0);
        assertEquals(0, e.menuCursor);
        press(FIVE);
        waitState(11, 0);
        int attack = e.attack;
        press(BACK);
        waitState(19, 0);
        press(RIGHT);
        press(FIVE);
        waitState(24, 0);
        assertEquals(0, e.equipTab);
        assertEquals(0, e.equipCursor[0]);
        press(RIGHT);
        assertEquals(1, e.equipCursor[0]);
        press(FIVE);
        assertEquals(1, e.weaponSlot);
        press(BACK);
        waitState(19, 0);
        press(LEFT);
        press(FIVE);
        waitState(11, 0);
        assertEquals(attack + won - weapon, e.attack);
        press(BACK);
        waitState(19, 0);
        press(BACK);
        waitState(22, 0);
    }

    private static void until(GameEngine e, int state) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (e.currentState != state) {
            assertTrue("state " + e.currentState, System.currentTimeMillis() < end);
            if (!dialog(e)) Thread.sleep(50);
        }
    }

    /** Answers story dialogs and the controls tutorial, and waits through freezes and loading. */
    private static boolean dialog(GameEngine e) throws Exception {
        if (e.currentState == 28) press(FIVE);
        else if (e.currentState == 29) press(ZERO);
        else if (e.currentState != 22) Thread.sleep(100);
        else return false;
        return true;
    }

    private static void walkTo(GameEngine e, int x, int y, int near) throws Exception {
        if (Math.abs(x - e.player.x) > near) tap(x > e.player.x ? RIGHT : LEFT, 120);
        else if (Math.abs(y - e.player.y) > 6) tap(y > e.player.y ? DOWN : UP, 100);
    }

    private static void tap(int key, int ms) throws Exception {
        screen.keyPressed(key);
        Thread.sleep(ms);
        screen.keyReleased(key);
    }
}
