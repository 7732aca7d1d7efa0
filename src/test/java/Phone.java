import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/**
 * Test fixture: the phone. MicroEmulator runs the game headless in this JVM, behind the
 * protection (see BehindSplash); keys go through the display's event thread, between the
 * game's own paints, as a keypad's would.
 */
final class Phone {

    static final int UP = 1, DOWN = 2, LEFT = 3, RIGHT = 4, FIRE = 5, SOFT1 = 6, SOFT2 = 7, STAR = 42, POUND = 35;

    private static boolean started;

    /** Starts the game once: publisher logo, "sound?" answered yes, splash, opening, main menu. */
    static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "src/main/jad/warchess.jad",
                "BehindSplash" });
        waitFor("the sound question", new Check() {
            public boolean ok() {
                return current() instanceof LogoCanvas && LogoCanvas.menuActive;
            }
        });
        press(-SOFT1);
        waitScreen(1);
    }

    /** Back at the main menu on its first entry, as after the opening. */
    static void mainMenu() {
        start();
        if (screen() != 1) {
            GameCanvas.setScreen((byte) 1);
        }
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
        final Displayable d = current();
        final boolean[] done = new boolean[1];
        Display.getDisplay(BehindSplash.main).callSerially(new Runnable() {
            public void run() {
                try {
                    Method m = d.getClass().getMethod("keyPressed", new Class[] { int.class });
                    m.invoke(d, new Object[] { Integer.valueOf(key) });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            while (!done[0]) {
                try {
                    done.wait();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        frames(2);
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Lets the game paint about n frames (it paints every 80 ms). */
    static void frames(int n) {
        try {
            Thread.sleep(90L * n);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    interface Check {
        boolean ok();
    }

    static void waitFor(String what, Check check) {
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            frames(1);
        }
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
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
