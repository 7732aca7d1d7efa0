import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The start, the main menu and the screens it opens, a new game. */
public class StartMenuTest {

    /**
     * Every test shares the one game, so each starts back at the main menu on entry 0.
     */
    @Before
    public void menu() {
        Phone.mainMenu();
    }

    @Test
    public void startRunsLogoSoundQuestionSplashAndOpeningToTheMenu() {
        assertTrue("the sound question was answered yes", GameCanvas.soundEnabled);
        assertFalse(LogoCanvas.running);
        Phone.waitFor("the opening to let its pictures go", new Phone.Check() {
            public boolean ok() {
                return Main.game.introImages == null;
            }
        });
        assertEquals(1, Phone.screen());
        assertTrue(Phone.current() == Main.game);
    }

    @Test
    public void menuCursorWrapsBothWays() {
        // Seven entries: seven steps right from 0 come back to 0, and left from 0 wraps to 6.
        Phone.press(Phone.RIGHT, 7);
        assertEquals(0, Main.game.menuIndex);
        Phone.press(Phone.LEFT);
        assertEquals(6, Main.game.menuIndex);
        Phone.press(Phone.RIGHT, 2);
        assertEquals(1, Main.game.menuIndex);
    }

    @Test
    public void helpScrollsAndGoesBack() {
        textScreen(2, 3, "helpLines");
    }

    @Test
    public void aboutScrollsAndGoesBack() {
        textScreen(3, 4, "aboutLines");
    }

    /**
     * entry is the menu position reached by that many RIGHT presses; screen is the state it opens.
     */
    private void textScreen(int entry, int screen, String lines) {
        Phone.press(Phone.RIGHT, entry);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(screen);
        String[] text = (String[]) Phone.get(GameCanvas.class, lines);
        assertTrue(text[0].startsWith("-"));
        Phone.waitFor("the text laid out, longer than a screen", new Phone.Check() {
            public boolean ok() {
                return Main.game.scrollMax > 0;
            }
        });
        // Scrolling stops at 0: three UP presses from 1 leave it at 0 instead of wrapping.
        Phone.press(Phone.DOWN, 2);
        assertEquals(2, Main.game.scrollPos);
        Phone.press(Phone.UP);
        assertEquals(1, Main.game.scrollPos);
        Phone.press(Phone.UP, 3);
        assertEquals(0, Main.game.scrollPos);
        Phone.press(Phone.SOFT2);
        assertEquals(1, Phone.screen());
    }

    @Test
    public void soundSettingTogglesMusic() {
        Phone.press(Phone.RIGHT, 5);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(5);
        boolean before = GameCanvas.soundEnabled;
        // FIRE flips the setting; SOFT1 leaves it as it was before FIRE.
        Phone.press(Phone.FIRE);
        assertEquals(!before, GameCanvas.soundEnabled);
        Phone.press(Phone.SOFT1);
        assertEquals(before, GameCanvas.soundEnabled);
        Phone.press(Phone.SOFT2);
        assertEquals(1, Phone.screen());
    }

    @Test
    public void newGameTellsTheStoryThenShowsStageZero() {
        Phone.press(Phone.FIRE);
        Phone.waitScreen(2);
        assertTrue(GameCanvas.introShown);
        // DOWN does not end the story; only one FIRE per message line does.
        Phone.press(Phone.DOWN);
        for (int i = 0; i < GameCanvas.messages[0].length; i++) {
            assertTrue(GameCanvas.introShown);
            Phone.press(Phone.FIRE);
        }
        assertFalse(GameCanvas.introShown);
        Phone.waitFor("the turn to start", new Phone.Check() {
            public boolean ok() {
                return ((Boolean) Phone.get(GameCanvas.class, "turnStarted")).booleanValue();
            }
        });
        assertEquals(0, GameCanvas.stageIndex);
        assertEquals(3, TileMap.objects.size());
        assertEquals(3, TileMap.enemies.size());
        assertEquals(18, TileMap.mapHeight);
        assertEquals(15, TileMap.mapWidth);
        Hero first = TileMap.getObjectAt(0);
        assertEquals("the camera is on a hero", first.row, TileMap.focusRow);
        assertEquals(first.col, TileMap.focusCol);
    }
}
