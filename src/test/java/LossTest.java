import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A hero killed goes to the repair list; with no hero left the battle is lost, and a new game sets the stage up again. */
public class LossTest {

    @Test
    public void lastHeroDiesAndTheBattleIsLost() {
        Phone.newGame();
        Hero mel = Phone.hero(0);
        Hero[] others = { Phone.hero(1), Phone.hero(4) };
        for (int i = 0; i < others.length; i++) {
            TileMap.setFlag(others[i].row, others[i].col);
            TileMap.objects.removeElement(others[i]);
        }
        Monster a = (Monster) TileMap.enemies.elementAt(0);
        Phone.place(mel, 5, 1);
        Phone.place(a, 4, 1);
        mel.hp = 1;
        Phone.dice(0);
        Phone.endTurn();

        Phone.waitSub(15);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the loss", new Phone.Check() {
            public boolean ok() {
                return GameCanvas.lostBattle;
            }
        });
        assertTrue("to be repaired", GameCanvas.repairList.contains(mel));
        assertEquals(0, TileMap.objects.size());
        Phone.waitScreen(1);

        Phone.newGame();
        assertEquals(3, TileMap.objects.size());
        assertTrue("a hero again", Phone.hero(0) != null && !GameCanvas.repairList.contains(Phone.hero(0)));
    }
}
