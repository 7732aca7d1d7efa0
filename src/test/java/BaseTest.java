import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The stage won, the base: repair a fallen unit, upgrades, save, on to the next stage. */
public class BaseTest {

    @Test
    public void stageWonThenBase() throws Exception {
        Phone.newGame();
        Hero mel = Phone.hero(0), rebecca = Phone.hero(1);
        rebecca.hp = 0;
        TileMap.removeObject(rebecca);
        Phone.winStage();
        assertEquals("the base is for the next stage", 1, GameCanvas.stageIndex);
        GameCanvas.money = 200;

        Phone.press(Phone.FIRE);
        assertEquals("repair list", 18, Phone.sub());
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(21, Phone.sub());
        Phone.press(Phone.FIRE);
        assertEquals("a level 5 unit costs 50", 150, GameCanvas.money);
        assertFalse(GameCanvas.repairList.contains(rebecca));
        assertTrue(TileMap.objects.contains(rebecca));
        Phone.press(Phone.SOFT2);
        assertEquals(17, Phone.sub());

        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("units to upgrade", 22, Phone.sub());
        Phone.press(Phone.FIRE);
        assertEquals(23, Phone.sub());
        short maxHp = mel.maxHp, maxAp = mel.maxAp, power = mel.skillPower[0];
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals("durability", maxHp + 15, mel.maxHp);
        assertEquals(135, GameCanvas.money);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals("fuel", maxAp + 3, mel.maxAp);
        assertEquals(125, GameCanvas.money);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals("weapon", power + 10, mel.skillPower[0]);
        assertEquals(mel.maxUses[1], Actor.ATTACK_CHARGES[1] + 3);
        assertEquals(105, GameCanvas.money);
        GameCanvas.money = 10;
        Phone.press(Phone.FIRE);
        assertEquals("too dear", 23, Phone.sub());
        Phone.press(Phone.SOFT2);
        Phone.press(Phone.SOFT2);
        assertEquals(17, Phone.sub());

        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue("saved", Main.game.saveDone);
        RecordStore store = RecordStore.openRecordStore("WarChess", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();

        Phone.press(Phone.SOFT2);
        assertTrue("on to stage 1: its story", GameCanvas.introShown);
        Phone.storyThenTurn();
        assertEquals(4, TileMap.objects.size());
    }
}
