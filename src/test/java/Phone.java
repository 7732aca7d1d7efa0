import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Test fixture: the phone. MicroEmulator runs the game headless in this JVM, on the 240x320
 * device (and so the fonts) the README runs it on, behind the protection (see BehindSplash);
 * keys go through the display's event thread, between the game's own paints, as a keypad's would.
 */
final class Phone {

    /**
     * STAR and POUND equal the MIDP Canvas codes KEY_STAR and KEY_POUND, 42 and 35.
     */
    static final int UP = 1, DOWN = 2, LEFT = 3, RIGHT = 4, FIRE = 5, SOFT1 = 6, SOFT2 = 7, STAR = 42, POUND = 35;

    /**
     * One headless MicroEmulator per JVM, so every test shares the same running game and begins
     * with mainMenu or newGame.
     */
    private static boolean started;

    /** Starts the game once: publisher logo, "sound?" answered yes, splash, opening, main menu. */
    static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "--propertiesjad",
                "src/main/jad/warchess.jad", "BehindSplash" });
        waitFor("the sound question", new Check() {
            public boolean ok() {
                return current() instanceof LogoCanvas && LogoCanvas.menuActive;
            }
        });
        // Negated, -6, for the logo canvas rather than the game's own SOFT1; this answers the
        // sound question yes.
        press(-SOFT1);
        waitScreen(1);
    }

    /** Back at the main menu on its first entry, as after the opening. */
    static void mainMenu() {
        start();
        if (screen() != 1) {
            GameCanvas.setScreen((byte) 1);
        }
        // Tests count RIGHT presses from entry 0, so the cursor is reset whatever an earlier test
        // left there.
        Main.game.menuIndex = 0;
    }

    /** The MIDlet has quit: MicroEmulator has let its context go. */
    static boolean quit() {
        return org.microemu.MIDletBridge.getMIDletContext(BehindSplash.main) == null;
    }

    static Displayable current() {
        return Display.getDisplay(BehindSplash.main).getCurrent();
    }

    /** One key press on whatever is on the screen, handled on the event thread. */
    static void press(final int key) {
        // Taken before the event runs, so the key goes to the screen that was showing when press
        // was called.
        final Displayable d = current();
        onEventThread(new Runnable() {
            public void run() {
                try {
                    // Reflection, since the current screen may be any canvas class.
                    Method m = d.getClass().getMethod("keyPressed", new Class[] { int.class });
                    m.invoke(d, new Object[] { Integer.valueOf(key) });
                    if (d instanceof GameCanvas) {
                        ((GameCanvas) d).keyReleased(key);
                    }
                } catch (Exception e) {
                    // A failing key only prints; the test then fails on its own asserts.
                    e.printStackTrace();
                }
            }
        });
        // Two frames, so the key's effect is painted before the caller looks.
        frames(2);
    }

    /** Runs the event on the display's event thread, between the game's paints, and waits for it. */
    static void onEventThread(final Runnable event) {
        // Never call this from the event thread itself, or it would wait for an event queued
        // behind it.
        final boolean[] done = new boolean[1];
        Display.getDisplay(BehindSplash.main).callSerially(new Runnable() {
            public void run() {
                try {
                    event.run();
                } finally {
                    // Inside finally, so the waiting thread wakes even when the event throws.
                    synchronized (done) {
                        done[0] = true;
                        done.notifyAll();
                    }
                }
            }
        });
        synchronized (done) {
            // The loop rides out spurious wake-ups.
            while (!done[0]) {
                try {
                    done.wait();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /** A new game from the menu: the story of stage 0 read through, the heroes' turn begun. */
    static void newGame() {
        mainMenu();
        press(FIRE);
        waitScreen(2);
        storyThenTurn();
    }

    /** Reads the stage's story through and waits for the heroes' turn to begin. */
    static void storyThenTurn() {
        // One FIRE per story line of the current stage.
        press(FIRE, GameCanvas.messages[GameCanvas.stageIndex].length);
        waitFor("the heroes' turn", new Check() {
            public boolean ok() {
                return ((Boolean) get(GameCanvas.class, "turnStarted")).booleanValue() && GameCanvas.fadeOut == 0
                        && GameCanvas.fadeIn == 0;
            }
        });
    }

    /** Holds the arrow keys, one step at a time, until the map cursor is on the cell. */
    static void cursorTo(int row, int col) {
        // Moves rows first, then columns, one key at a time, for at most 30 s.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && (TileMap.focusRow != row || TileMap.focusCol != col)) {
            final int r = TileMap.focusRow, c = TileMap.focusCol;
            final int key = row < r ? UP : row > r ? DOWN : col < c ? LEFT : RIGHT;
            onEventThread(new Runnable() {
                public void run() {
                    Main.game.keyPressed(key);
                }
            });
            // Holds the key until the cursor leaves the cell, or for 500 ms, then releases it so
            // the next step is a fresh press.
            long held = System.currentTimeMillis() + 500;
            while (TileMap.focusRow == r && TileMap.focusCol == c && System.currentTimeMillis() < held) {
                Thread.yield();
            }
            onEventThread(new Runnable() {
                public void run() {
                    Main.game.keyReleased(key);
                }
            });
        }
        if (TileMap.focusRow != row || TileMap.focusCol != col) {
            throw new AssertionError("the cursor did not reach " + row + "," + col + " (state " + sub() + ")");
        }
        frames(2);
    }

    /** The hero of that role on the map. */
    static Hero hero(int role) {
        for (int i = 0; i < TileMap.objects.size(); i++) {
            if (TileMap.getObjectAt(i).role == role) {
                return TileMap.getObjectAt(i);
            }
        }
        // No hero of that role gives null.
        return null;
    }

    /** Test set-up: one enemy left, at 1 hp next to Mel (role 0); the hero's hit wins the stage. */
    static void winStage() {
        while (TileMap.enemies.size() > 1) {
            Monster m = (Monster) TileMap.enemies.lastElement();
            // Frees the removed enemy's cell, as place does for the cell a unit leaves.
            TileMap.setFlag(m.row, m.col);
            TileMap.enemies.removeElement(m);
        }
        Hero hero = hero(0);
        Monster last = (Monster) TileMap.enemies.elementAt(0);
        place(last, hero.row - 1, hero.col);
        last.hp = 1;
        dice(0);
        attack(hero, 0, last.row, last.col, false);
        waitSub(17);
    }

    /** System menu, first tab, "end turn": the enemies' turn begins. */
    static void endTurn() {
        press(SOFT1);
        press(FIRE);
        waitSub(13);
    }

    /** Test set-up only: loaded dice, every GameCanvas.randomInt(0, 1000) gives this roll. */
    static void dice(final int roll) {
        // Only nextInt() is loaded; other Random methods still give random values.
        GameCanvas.random = new java.util.Random() {
            public int nextInt() {
                return roll;
            }
        };
    }

    /** From the hero's menu: attack with its skill number skill, at the cell, animation on or off. */
    static void attack(Hero hero, int skill, int row, int col, boolean animation) {
        target(hero, skill);
        cursorTo(row, col);
        press(FIRE);
        // DOWN before the second FIRE picks animation off.
        if (!animation) {
            press(DOWN);
        }
        press(FIRE);
        waitFor("the attack to end", new Check() {
            public boolean ok() {
                // Ends when the game is back in state 0, the enemies' turn (13) has begun, or the
                // battle is won.
                return sub() == 0 || sub() == 13 || GameCanvas.wonBattle;
            }
        });
    }

    /** From the hero's menu, "attack" with its skill number skill: the target screen. */
    static void target(Hero hero, int skill) {
        cursorTo(hero.row, hero.col);
        press(FIRE);
        press(UP, 2);
        press(DOWN);
        press(FIRE);
        press(UP, 2);
        // skill counts down from the first skill in the list.
        press(DOWN, skill);
        press(FIRE);
    }

    /** One frame of the game painted off screen: the map cells that show that picture's colour at their middle. */
    static boolean[][] marks(String png) {
        final Image frame = Image.createImage(240, 320);
        onEventThread(new Runnable() {
            public void run() {
                Main.game.paint(frame.getGraphics());
            }
        });
        int[] pixel = new int[1];
        // The picture's top-left pixel gives the colour, with alpha dropped.
        GameCanvas.loadImage(png).getRGB(pixel, 0, 1, 0, 0, 1, 1);
        int colour = pixel[0] & 0xFFFFFF;
        boolean[][] marks = new boolean[TileMap.flagLayer.length][TileMap.flagLayer[0].length];
        for (int r = 0; r < marks.length; r++) {
            for (int c = 0; c < marks[r].length; c++) {
                // The cell's centre on screen: with 24-pixel cells and cameraX 0, column 3 is at x
                // = 72 + 12 = 84. Cells off the screen stay false.
                int x = c * TileMap.tileWidth - TileMap.cameraX + TileMap.tileWidth / 2;
                int y = r * TileMap.tileHeight - TileMap.cameraY + TileMap.tileHeight / 2;
                if (x >= 0 && y >= 0 && x < 240 && y < 320) {
                    frame.getRGB(pixel, 0, 1, x, y, 1, 1);
                    marks[r][c] = (pixel[0] & 0xFFFFFF) == colour;
                }
            }
        }
        return marks;
    }

    /** Test set-up only: puts a unit on another free cell, as the map's flags have it. */
    static void place(Actor unit, int row, int col) {
        // setFlag goes on the cell left and clearFlag on the cell taken; nothing checks that the
        // new cell is free.
        TileMap.setFlag(unit.row, unit.col);
        unit.row = row;
        unit.col = col;
        TileMap.clearFlag(row, col);
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Lets the game paint about n frames (it paints every 80 ms). */
    static void frames(int n) {
        try {
            // 90 ms a frame, a little over the game's 80.
            Thread.sleep(90L * n);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    interface Check {
        boolean ok();
    }

    static void waitFor(String what, Check check) {
        waitFor(what, check, 90);
    }

    static void waitFor(String what, Check check, long pollMillis) {
        // After 30 s it fails, naming the screen, state and cursor so the message shows where the
        // game stuck.
        long end = System.currentTimeMillis() + 30000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + screen() + ", state " + sub()
                        + ", cursor " + TileMap.focusRow + "," + TileMap.focusCol + ")");
            }
            try {
                Thread.sleep(pollMillis);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for a frame to have loaded the picture that only paint loads into that static field. */
    static void waitPainted(String what, final Class c, final String field) {
        waitFor(what, new Check() {
            public boolean ok() {
                return get(c, field) != null;
            }
        });
    }

    static void waitScreen(final int screen) {
        waitFor("screen " + screen, new Check() {
            public boolean ok() {
                return screen() == screen;
            }
        });
    }

    static void waitSub(final int sub) {
        waitFor("battle state " + sub, new Check() {
            public boolean ok() {
                return sub() == sub;
            }
        });
    }

    static int screen() {
        return ((Number) get(GameCanvas.class, "screenState")).intValue();
    }

    static int sub() {
        return ((Number) get(GameCanvas.class, "subState")).intValue();
    }

    static Object get(Class c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            // Static fields only; setAccessible reaches private ones, and any failure comes out as
            // a RuntimeException.
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
