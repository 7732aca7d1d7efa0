import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the battle rests on, on stage 0's board while the heroes' turn waits. */
public class BattleRulesTest {

    static Hero mel, rebecca, kasi;

    @BeforeClass
    public static void board() {
        Phone.newGame();
        mel = Phone.hero(0);
        rebecca = Phone.hero(1);
        kasi = Phone.hero(4);
    }

    static Monster enemy(int type, int row, int col) {
        Monster m = new Monster((byte) type, row, col);
        m.defense = 50;
        return m;
    }

    @Test
    public void damageAndHitChanceBothWays() {
        Monster small = enemy(0, 1, 1), boss = enemy(23, 1, 3);
        mel.skillIndex = 0;
        assertEquals("basic 120 less armor 5", 115, mel.calcDamage(small));
        assertEquals("a boss takes 80%: (120 - 25) * 80 / 100", 76, mel.calcDamage(boss));
        assertEquals("attack 127 less defense 50", 77, mel.hitChance(small));
        assertEquals(61, mel.hitChance(boss));

        small.attackIndex = 0;
        assertEquals("the hero's armor 25 stands against it", 120 - 25, small.computeDamage(mel));
        small.attackPower = 120;
        assertEquals("attack 120 less defense 58", 62, small.hitRate(mel));
        GameCanvas.defendBonus = 15;
        assertEquals("defending adds 15", 47, small.hitRate(mel));
        GameCanvas.defendBonus = 0;

        Phone.dice(0);
        assertTrue(mel.rollHit(small));
        assertTrue(mel.hit);
        Phone.dice(1000);
        assertFalse(mel.rollHit(small));
        assertFalse(small.rollHit(mel));
        assertFalse(small.hit);
    }

    @Test
    public void experienceMoneyAndLevelUp() {
        Hero hero = new Hero((byte) 3, 0, 0);
        Monster boss = enemy(23, 1, 1);
        short money = GameCanvas.money;
        hero.awardKill(boss);
        assertEquals("level 140 at 85% for a level 5 hero", 119, hero.xpGain);
        assertEquals(200 - 119, hero.xpNeeded);
        assertEquals(5, hero.level);
        assertEquals(money + 30, GameCanvas.money);
        hero.awardKill(boss);
        assertEquals(6, hero.level);
        assertEquals(134 + 3, hero.attack);
        assertEquals(62 + 5, hero.defense);
        assertEquals(200, hero.xpNeeded);

        Hero rookie = new Hero((byte) 3, 0, 0);
        Monster small = enemy(0, 1, 1);
        rookie.awardKill(small);
        rookie.awardKill(small);
        assertEquals("each kill counts once: 40 at 85%, twice", 200 - 2 * 34, rookie.xpNeeded);
    }

    @Test
    public void pathGoesAroundRocksAndEachStepCostsAp() {
        Vector path = new Vector();
        PathFinder.findPath(9, 5, 7, 5, path);
        assertTrue("around the rocks of row 8, not through them", path.size() > 3);
        Node last = null;
        for (int i = 0; i < path.size(); i++) {
            Node n = (Node) path.elementAt(i);
            assertEquals(-1, TileMap.flagLayer[n.x][n.y]);
            if (last != null) {
                assertTrue(Math.abs(n.x - last.x) <= 1 && Math.abs(n.y - last.y) <= 1);
            }
            last = n;
        }
        assertEquals(7, last.x);
        assertEquals(5, last.y);

        Hero hero = new Hero((byte) 2, 0, 0);
        hero.setPosition(9, 5);
        hero.pathNodes = path;
        hero.pathLength = path.size();
        while (hero.walkPath() == 0) {
        }
        assertEquals(7, hero.row);
        assertEquals(5, hero.col);
        assertEquals("one AP a step", hero.maxAp - (path.size() - 1), hero.ap);
        TileMap.setFlag(7, 5);

        hero.setPosition(9, 5);
        hero.ap = 2;
        while (hero.walkPath() == 0) {
        }
        assertEquals("out of AP after two steps", 0, hero.ap);
        assertEquals(((Node) path.elementAt(2)).x, hero.row);
        TileMap.setFlag(hero.row, hero.col);
    }

    @Test
    public void enemyTargetsTheWeakestInRangeElseWalksTowardTheWeakestItSees() {
        Monster m = (Monster) TileMap.enemies.elementAt(0);
        Phone.place(m, 12, 3);
        rebecca.hp = 40;
        kasi.hp = 30;
        Phone.place(rebecca, 14, 3);
        Phone.place(kasi, 13, 5);
        assertEquals("both in range: attack", 2, m.takeTurn());
        assertSame("the weakest", kasi, Phone.get(GameCanvas.class, "selectedUnit"));
        assertEquals(kasi.row, TileMap.focusRow);

        Phone.place(kasi, 14, 5);
        Phone.place(rebecca, 16, 3);
        Phone.place(m, 11, 3);
        rebecca.hp = 20;
        assertEquals("none in range, both in sight: walk", 1, m.takeTurn());
        assertEquals("up to the weakest, rebecca (kasi would stop at 13)", 15, m.targetRow);
        assertEquals(3, m.targetCol);
        TileMap.clearFlag(m.row, m.col);

        Phone.place(m, 1, 13);
        assertEquals("nobody in sight", 0, m.takeTurn());
        assertTrue(m.acted);
        m.acted = false;

        Phone.place(m, 8, 2);
        Phone.place(rebecca, 9, 6);
        assertEquals("in sight, but the rocks of row 8 leave no cell toward her: it stays", 0, m.takeTurn());
        assertTrue(m.acted);
        assertEquals(0, TileMap.flagLayer[8][2]);
        m.acted = false;
    }

    @Test
    public void theDuelTakesOffAllTheDamageItShows() {
        Hero konisha = new Hero((byte) 2, 0, 0);
        for (int i = 0; i < 3; i++) {
            konisha.upgradeStat(2);
        }
        konisha.skillIndex = 2;
        Monster small = enemy(0, 1, 1);
        small.attackPower = 0;
        int damage = konisha.calcDamage(small) / 10 * 10, heroHp = konisha.hp;
        assertTrue("more than 25 frames of 10", damage > 250);
        Phone.dice(0);
        duel(konisha, small);
        assertEquals("the enemy loses all the damage shown", 420 - damage, small.hp);
        assertEquals("its miss takes nothing off the hero", heroHp, konisha.hp);
    }

    /** Paints the duel off screen, a frame at a time between the game's own paints, until it ends. */
    static void duel(final Hero hero, final Monster monster) {
        final Graphics g = Image.createImage(240, 320).getGraphics();
        final boolean[] done = new boolean[1];
        for (int frames = 0; !done[0] && frames < 3000; frames++) {
            Phone.onEventThread(new Runnable() {
                public void run() {
                    done[0] = BattleView.updateBattle(g, hero, monster);
                }
            });
        }
    }

    @Test
    public void turnEndsWhenEveryHeroHasActed() {
        TileMap.updateObjectFlags();
        assertFalse(TileMap.allObjectsDone());
        mel.acted = true;
        rebecca.acted = true;
        assertFalse(TileMap.allObjectsDone());
        kasi.acted = true;
        assertTrue(TileMap.allObjectsDone());
        TileMap.updateObjectFlags();
        assertFalse(mel.acted || rebecca.acted || kasi.acted);

        for (int i = 0; i < TileMap.enemies.size(); i++) {
            ((Monster) TileMap.enemies.elementAt(i)).acted = true;
        }
        assertNull(TileMap.nextActingEnemy());
        TileMap.resetEnemyFlags();
        assertSame(TileMap.enemies.elementAt(0), TileMap.nextActingEnemy());
    }
}
