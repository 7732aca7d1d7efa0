import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The battle system menu's two tabs; pause. */
public class SystemMenuTest {

    @Test
    public void systemMenuAndPause() {
        Phone.newGame();
        Monster a = (Monster) TileMap.enemies.elementAt(0);
        int row = a.row, col = a.col;
        // Moved off its start cell, so the test can see the restart put it back.
        Phone.place(a, 6, 6);

        Phone.press(Phone.SOFT1);
        // Restart is the second entry of the first tab.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue("restart tells the story again", GameCanvas.introShown);
        Monster again = (Monster) TileMap.enemies.elementAt(0);
        assertEquals(row, again.row);
        assertEquals(col, again.col);
        assertEquals(3, TileMap.enemies.size());
        Phone.storyThenTurn();

        Phone.press(Phone.SOFT1);
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        assertEquals("exit game asks to confirm", 52, Phone.screen());
        // SOFT2 declines the exit and leaves the system menu open.
        Phone.press(Phone.SOFT2);
        assertEquals(2, Phone.screen());
        assertTrue("back in the system menu", ((Boolean) Phone.get(GameCanvas.class, "menuInputActive")).booleanValue());

        // On the second tab, DOWN 1 is sound, DOWN 2 is controls help and DOWN 3 is main menu.
        Phone.press(Phone.RIGHT);
        boolean sound = GameCanvas.soundEnabled;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(!sound, GameCanvas.soundEnabled);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("controls help", 7, Phone.screen());
        Phone.press(Phone.SOFT2);
        assertEquals(2, Phone.screen());
        Phone.press(Phone.SOFT2);
        assertFalse("closed", ((Boolean) Phone.get(GameCanvas.class, "menuInputActive")).booleanValue());

        // With the menu closed, SOFT2 toggles pause.
        Phone.press(Phone.SOFT2);
        assertTrue("paused", ((Boolean) Phone.get(GameCanvas.class, "paused")).booleanValue());
        Phone.press(Phone.SOFT2);
        assertFalse(((Boolean) Phone.get(GameCanvas.class, "paused")).booleanValue());

        Phone.press(Phone.SOFT1);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.FIRE);
        assertTrue("main menu asks first", Main.game.confirmExit);
        Phone.press(Phone.SOFT2);
        assertFalse(Main.game.confirmExit);
        // The first FIRE asks again and the second confirms, leading back to the main menu.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.screen());
    }
}
