import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A hero counter-attacks; the repair skill, no uses, out of area give their errors. */
public class CounterTest {

    static final Phone.Check NO_ERROR = new Phone.Check() {
        public boolean ok() {
            return Main.game.errorCode == 0;
        }
    };

    @Test
    public void counterAttackChecksTheSkillThenDuels() {
        Phone.newGame();
        Hero kasi = Phone.hero(4);
        Monster a = (Monster) TileMap.enemies.elementAt(0);
        Phone.place(kasi, 5, 1);
        Phone.place(a, 2, 1);
        kasi.uses[1] = 0;
        int heroHp = kasi.hp, enemyHp = a.hp;
        Phone.dice(0);
        Phone.endTurn();

        Phone.waitSub(15);
        Phone.press(Phone.FIRE);
        assertEquals("counter: choose the skill", 32, Phone.sub());
        Phone.press(Phone.FIRE);
        assertEquals("the repair skill cannot attack", 1, Main.game.errorCode);
        Phone.waitFor("the error's picture", new Phone.Check() {
            public boolean ok() {
                return Main.game.errorImage != null;
            }
        });
        Phone.waitFor("the error to go", NO_ERROR);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("no uses left", 2, Main.game.errorCode);
        Phone.waitFor("the error to go", NO_ERROR);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("out of its area", 3, Main.game.errorCode);
        assertEquals(32, Phone.sub());

        Phone.waitFor("the error to go", NO_ERROR);
        kasi.uses[1] = 3;
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(33, Phone.sub());
        Phone.press(Phone.FIRE);
        Phone.waitSub(0);
        assertTrue("hit", kasi.hp < heroHp);
        assertTrue("hit back", a.hp < enemyHp);
    }
}
