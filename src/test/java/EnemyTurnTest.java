import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The enemies' turn: one attacks a hero in range, one walks toward the weakest it sees. */
public class EnemyTurnTest {

    @Test
    public void enemiesAttackAndApproachThenTheHeroesTurnComesBack() {
        Phone.newGame();
        Hero mel = Phone.hero(0), rebecca = Phone.hero(1), kasi = Phone.hero(4);
        Monster a = (Monster) TileMap.enemies.elementAt(0), b = (Monster) TileMap.enemies.elementAt(1);
        Phone.place(mel, 5, 1);
        Phone.place(a, 4, 1);
        Phone.place(b, 11, 3);
        rebecca.hp = 50;
        int melHp = mel.hp;
        Phone.dice(0);

        mel.acted = true;
        rebecca.acted = true;
        Phone.cursorTo(kasi.row, kasi.col);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.cursorTo(kasi.row - 1, kasi.col);
        Phone.press(Phone.FIRE);
        Phone.waitSub(4);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("all heroes done: the enemies' turn", 13, Phone.sub());

        Phone.waitSub(15);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("no counter-attack", 34, Phone.sub());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitSub(0);
        assertTrue(mel.hp < melHp);
        assertEquals("b walked up to the weakest hero", rebecca.row - 1, b.row);
        assertEquals(rebecca.col, b.col);
        assertFalse(mel.acted || rebecca.acted || kasi.acted);
    }
}
