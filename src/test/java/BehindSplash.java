import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

/**
 * Test only: starts the game from behind the protection. It puts GameCanvas's splash wrapper in
 * the state a genuine splash leaves it (the MIDlet, the decoded strings its checks compare, the
 * elapsed splash time, the run state after the hand-over), then does what the wrapper does next:
 * Main.init() and Main.resumeGame().
 */
public final class BehindSplash extends MIDlet {

    // A decoded string whose hash, less the 2048 ms a genuine splash lasts, is checkValue5.
    static final String DECODED = "3360236054";

    static Main main;

    /** When set, the purchase record is seeded first: not registered, this many trial plays left. */
    static Integer trials;

    protected void startApp() {
        if (main != null) {
            return;
        }
        try {
            main = new Main();
            String[] decoded = new String[20];
            for (int i = 0; i < decoded.length; i++) {
                decoded[i] = DECODED;
            }
            set("midlet", main);
            set("decodedStrings", decoded);
            set("elapsedTime", Long.valueOf(2048L));
            set("runState", Integer.valueOf(2));
            if (trials != null) {
                GameCanvas.registered = false;
                GameCanvas.trialCount = trials.intValue();
                GameCanvas.saveRecord();
            }
            main.init();
            main.resumeGame();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    protected void pauseApp() {}

    protected void destroyApp(boolean unconditional) {}
}
