import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The move range shows; a hero walks its path around the rocks, AP drops per step; cancel walks back. */
public class MoveTest {

    @Test
    public void moveThenCancelThenWait() {
        Phone.newGame();
        Hero hero = TileMap.getObjectAt(0);
        int row = hero.row, col = hero.col, ap = hero.ap;
        Phone.cursorTo(row, col);
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.sub());
        Phone.press(Phone.FIRE);
        assertEquals("move: pick a cell", 2, Phone.sub());
        boolean[][] range = Phone.marks("/mfw.png");
        int reach = hero.moveRange;
        // Checks only the rows above the hero, one row and column past its reach so the unmarked
        // edge is tested too. The hero must stand more than reach rows from the top, or r goes
        // negative.
        for (int r = row - reach - 1; r < row; r++) {
            for (int c = Math.max(0, col - reach - 1); c <= col + reach + 1 && c < range[r].length; c++) {
                boolean free = TileMap.flagLayer[r][c] == -1;
                assertEquals("the move range, free cells only: " + r + "," + c,
                        free && Math.abs(r - row) + Math.abs(c - col) <= reach, range[r][c]);
            }
        }
        Phone.cursorTo(11, 1);
        Phone.press(Phone.FIRE);
        Phone.waitSub(4);
        assertEquals(11, hero.row);
        assertEquals(1, hero.col);
        // The path counts the start cell, so a path of 5 cells is 4 steps and costs 4 AP.
        int steps = hero.pathLength - 1;
        assertTrue("one step a cell", steps >= 4);
        assertEquals(ap - steps, hero.ap);

        // Two down in the action menu is cancel, which puts back the cell and the AP.
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        assertEquals("cancel", 2, Phone.sub());
        assertEquals(row, hero.row);
        assertEquals(col, hero.col);
        assertEquals(ap, hero.ap);

        Phone.cursorTo(row - 2, col + 1);
        Phone.press(Phone.FIRE);
        Phone.waitSub(4);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue("wait: the hero has acted", hero.acted);
        assertEquals(0, Phone.sub());
    }
}
