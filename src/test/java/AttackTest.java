import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The weapon's area shows; attacks with the animation off and on, hits and misses, counters, kills and rewards. */
public class AttackTest {

    @Test
    public void attackKillHitAndMiss() {
        Phone.newGame();
        Hero mel = Phone.hero(0), rebecca = Phone.hero(1), kasi = Phone.hero(4);
        Monster a = (Monster) TileMap.enemies.elementAt(0), b = (Monster) TileMap.enemies.elementAt(1),
                c = (Monster) TileMap.enemies.elementAt(2);

        // the target screen shows the weapon's area, an enemy in reach (1~3) among it; the repair skill's in its own colour
        Phone.place(c, kasi.row - 3, kasi.col);
        Phone.target(kasi, 1);
        Phone.cursorTo(kasi.row, kasi.col);
        boolean[][] area = Phone.marks("/afw.png");
        assertTrue("the enemy in reach", area[c.row][c.col]);
        assertTrue(area[kasi.row - 1][kasi.col]);
        assertFalse("beyond the reach", area[kasi.row - 4][kasi.col]);
        Phone.press(Phone.SOFT2);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.cursorTo(kasi.row, kasi.col);
        area = Phone.marks("/upfw.png");
        assertTrue("the repair skill reaches 1", area[kasi.row - 1][kasi.col]);
        assertFalse(area[kasi.row - 2][kasi.col]);
        Phone.press(Phone.SOFT2, 3);

        // animation off, a hit that kills: the enemy goes, money and experience come
        Phone.place(a, mel.row - 1, mel.col);
        a.hp = 1;
        Phone.dice(0);
        Phone.attack(mel, 0, a.row, a.col, false);
        assertFalse(TileMap.enemies.contains(a));
        assertEquals(-1, TileMap.flagLayer[a.row][a.col]);
        assertEquals(20, GameCanvas.money);
        assertEquals(a.level * (100 - mel.level * 3) / 100, mel.xpGain);
        assertTrue(mel.acted);

        // animation on: the duel; both hit, the enemy counters
        Phone.place(b, rebecca.row, rebecca.col + 1);
        int enemyHp = b.hp, heroHp = rebecca.hp, uses = rebecca.uses[0];
        int damage = rebecca.calcDamage(b);
        Phone.attack(rebecca, 0, b.row, b.col, true);
        assertEquals("the duel takes damage in tens", enemyHp - damage / 10 * 10, b.hp);
        assertTrue("countered", rebecca.hp < heroHp);
        assertEquals(uses - 1, rebecca.uses[0]);
        assertTrue(rebecca.acted);

        // animation off, both miss; the last hero done, the enemies' turn begins
        Phone.place(c, kasi.row - 2, kasi.col);
        Phone.dice(1000);
        enemyHp = c.hp;
        heroHp = kasi.hp;
        Phone.attack(kasi, 1, c.row, c.col, false);
        assertEquals(enemyHp, c.hp);
        assertEquals(heroHp, kasi.hp);
        assertEquals(13, Phone.sub());
    }
}
