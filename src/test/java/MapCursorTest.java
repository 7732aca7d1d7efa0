import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The map cursor, the camera at the edges, * and # between heroes, the hover info bar. */
public class MapCursorTest {

    @Test
    public void cursorCameraHeroJumpsAndInfoBar() {
        Phone.newGame();
        Hero first = TileMap.getObjectAt(0);
        Phone.cursorTo(first.row, first.col);
        Phone.waitPainted("the hero's info bar", Hero.class, "hintImage");

        // Stage 0 has no unit at 12,8, so both info-bar pictures are expected to be null there.
        Phone.cursorTo(12, 8);
        assertNull("nothing under the cursor", Hero.hintImage);
        assertNull(Monster.jianyiImage);
        Monster enemy = (Monster) TileMap.enemies.elementAt(0);
        Phone.cursorTo(enemy.row, enemy.col);
        Phone.waitPainted("the enemy's info bar", Monster.class, "jianyiImage");

        Phone.cursorTo(0, TileMap.mapWidth - 1);
        // 24-pixel cells on a 240x320 screen: on stage 0's 15-wide, 18-high map the camera stops
        // at 15*24-240 = 120 across and 18*24-320 = 112 down.
        assertEquals(TileMap.mapWidth * 24 - 240, TileMap.cameraX);
        assertEquals(0, TileMap.cameraY);
        Phone.cursorTo(TileMap.mapHeight - 1, 0);
        assertEquals(0, TileMap.cameraX);
        assertEquals(TileMap.mapHeight * 24 - 320, TileMap.cameraY);

        // Hero 1 is marked as acted so # has one to skip. With three heroes a second # wraps to
        // the first, and * goes back past hero 1 to hero 2.
        TileMap.getObjectAt(1).acted = true;
        Phone.cursorTo(first.row, first.col);
        Phone.press(Phone.POUND);
        assertEquals("# skips the hero that has acted", TileMap.getObjectAt(2).row, TileMap.focusRow);
        assertEquals(TileMap.getObjectAt(2).col, TileMap.focusCol);
        Phone.press(Phone.POUND);
        assertEquals(first.col, TileMap.focusCol);
        Phone.press(Phone.STAR);
        assertEquals(TileMap.getObjectAt(2).col, TileMap.focusCol);
    }
}
