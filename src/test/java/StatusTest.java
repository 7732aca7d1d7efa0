import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The status screens of a hero ("ability"), of an enemy, of a hero that has acted. */
public class StatusTest {

    @Test
    public void statusScreens() {
        Phone.newGame();
        Hero mel = Phone.hero(0);
        Phone.cursorTo(mel.row, mel.col);
        Phone.press(Phone.FIRE);
        // Two down in the hero menu opens the status screen, state 12. Two SOFT2 presses close it
        // and then the hero menu.
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        assertEquals(12, Phone.sub());
        Phone.waitPainted("the hero's status screen", Hero.class, "statusImage");
        Phone.press(Phone.SOFT2);
        Phone.press(Phone.SOFT2);
        assertEquals(0, Phone.sub());

        Monster enemy = (Monster) TileMap.enemies.elementAt(0);
        Phone.cursorTo(enemy.row, enemy.col);
        // FIRE on an enemy goes straight to its status, with no menu.
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.sub());
        Phone.waitPainted("the enemy's status screen", Monster.class, "statusPanel");
        Phone.press(Phone.SOFT2);
        assertEquals(0, Phone.sub());

        // A hero that has acted gets its status screen (25) on FIRE instead of the menu.
        mel.acted = true;
        Phone.cursorTo(mel.row, mel.col);
        Phone.press(Phone.FIRE);
        assertEquals(25, Phone.sub());
        Phone.waitPainted("the acted hero's status screen", Hero.class, "statusImage");
        Phone.press(Phone.SOFT2);
        assertEquals(0, Phone.sub());
    }
}
