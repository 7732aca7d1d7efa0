import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Winning stage 7 shows the ending; 5 goes back to the main menu. */
public class EndingTest {

    @Test
    public void lastStageWonShowsTheEnding() {
        Phone.newGame();
        GameCanvas.stageIndex = 7;
        Phone.press(Phone.SOFT1);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.storyThenTurn();
        assertEquals("stage 7's three enemies", 3, TileMap.enemies.size());
        assertEquals(23, ((Monster) TileMap.enemies.lastElement()).type);

        Phone.winStage();
        Phone.waitScreen(9);
        assertEquals(0, GameCanvas.stageIndex);
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.screen());
    }
}
