import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of the base: upgrade costs and caps, repair cost by level, what a save holds, who is to repair. */
public class BaseRulesTest {

    @BeforeClass
    public static void game() {
        Phone.mainMenu();
    }

    @Test
    public void upgradeCostsAndCaps() {
        Hero rebecca = new Hero((byte) 1, 0, 0);
        GameCanvas.money = 1000;
        int[] hpCosts = { 30, 40, 50 };
        for (int i = 0; i < 3; i++) {
            assertEquals(hpCosts[i], rebecca.getUpgradeCost(0));
            assertTrue(rebecca.canUpgradeHp(GameCanvas.money));
            rebecca.upgradeStat(0);
        }
        assertEquals(450 + 30, rebecca.maxHp);
        assertEquals(1000 - 120, GameCanvas.money);
        assertFalse("three times at most", rebecca.canUpgradeHp(GameCanvas.money));
        assertEquals(0, rebecca.getUpgradeCost(0));

        assertFalse("fuel costs 10: not with 9", rebecca.canUpgradeAp((short) 9));
        assertTrue(rebecca.canUpgradeAp((short) 10));
        assertFalse("weapons cost 20", rebecca.canUpgradeSkill((short) 19));
        Hero mel = new Hero((byte) 0, 0, 0), asur = new Hero((byte) 3, 0, 0);
        Monster small = new Monster((byte) 0, 1, 1);
        mel.skillIndex = 2;
        int melDamage = mel.calcDamage(small), asurDamage = asur.calcDamage(small);
        rebecca.upgradeStat(2);
        assertEquals(Actor.ATTACK_CHARGES[3] + 3, rebecca.maxUses[0]);
        assertEquals(40, rebecca.getUpgradeCost(2));
        assertEquals("her weapons only: Mel's of the same type as before", melDamage, mel.calcDamage(small));
        asur.upgradeStat(2);
        assertEquals("two weapons of one type: each raised once", asurDamage + 10, asur.calcDamage(small));
    }

    @Test
    public void repairCostGrowsWithLevel() {
        int[][] levelCost = { { 5, 50 }, { 10, 50 }, { 11, 60 }, { 20, 60 }, { 21, 70 }, { 31, 80 }, { 40, 80 },
                { 41, 90 }, { 50, 90 } };
        for (int i = 0; i < levelCost.length; i++) {
            assertEquals("level " + levelCost[i][0], levelCost[i][1], Main.game.getLevelCost((short) levelCost[i][0]));
        }
    }

    @Test
    public void aSaveHoldsStageMoneyAndStats() {
        GameCanvas.stageIndex = 0;
        assertFalse("nothing is saved before the first stage is won", GameCanvas.saveGame());

        GameCanvas.stageIndex = 3;
        GameCanvas.money = 321;
        Hero mel = TileMap.heroes[0];
        mel.hp = 123;
        mel.maxHp = 505;
        mel.attack = 140;
        mel.defense = 70;
        mel.ap = 7;
        mel.maxAp = 26;
        mel.level = 9;
        mel.xpGain = 55;
        mel.xpNeeded = 145;
        mel.skillLevels[1] = 2;
        assertTrue(GameCanvas.saveGame());

        GameCanvas.stageIndex = 0;
        GameCanvas.money = 0;
        TileMap.initHeroes();
        assertTrue(GameCanvas.loadGame());
        Hero back = TileMap.heroes[0];
        assertEquals(3, GameCanvas.stageIndex);
        assertEquals(321, GameCanvas.money);
        assertEquals(123, back.hp);
        assertEquals(505, back.maxHp);
        assertEquals(140, back.attack);
        assertEquals(70, back.defense);
        assertEquals(7, back.ap);
        assertEquals(26, back.maxAp);
        assertEquals(9, back.level);
        assertEquals(55, back.xpGain);
        assertEquals(145, back.xpNeeded);
        assertEquals(2, back.skillLevels[1]);
        assertEquals("the others as they were", 450, TileMap.heroes[1].maxHp);
    }

    @Test
    public void aSaveHoldsWhoIsOnTheMapAndWhoIsToRepair() {
        GameCanvas.stageIndex = 2;
        TileMap.objects = new Vector();
        TileMap.objects.addElement(TileMap.heroes[0]);
        TileMap.objects.addElement(TileMap.heroes[4]);
        GameCanvas.repairList = new Vector();
        GameCanvas.repairList.addElement(TileMap.heroes[1]);
        assertTrue(GameCanvas.saveGame());
        assertTrue(GameCanvas.loadGame());
        assertEquals(2, TileMap.objects.size());
        assertEquals("the fallen unit alone to repair", 1, GameCanvas.repairList.size());
        assertSame(TileMap.heroes[1], GameCanvas.repairList.elementAt(0));

        TileMap.objects.removeElementAt(1);
        GameCanvas.repairList.removeAllElements();
        GameCanvas.money = 99;
        assertTrue(GameCanvas.saveGame());
        GameCanvas.stageIndex = 0;
        GameCanvas.money = 0;
        assertTrue("one on the map, none fallen", GameCanvas.loadGame());
        assertEquals(2, GameCanvas.stageIndex);
        assertEquals(99, GameCanvas.money);
        assertEquals(1, TileMap.objects.size());
        assertEquals(0, GameCanvas.repairList.size());
    }
}
