import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Not registered, the trial counts plays down, then activation asks the billing stand-in. */
public class TrialActivationTest {

    static void waitActivation(final int state) {
        Phone.waitFor("activation state " + state, new Phone.Check() {
            public boolean ok() {
                // state is a private static Integer, read by reflection.
                return ((Integer) Phone.get(ActivationCanvas.class, "state")).intValue() == state;
            }
        });
    }

    @Test
    public void trialThenUnpaidThenPaid() throws Exception {
        // Listens on 8082, where the activation request is expected. It answers unpaid (115) until
        // answer is called.
        BillingServer billing = new BillingServer(8082);
        // One trial play: the first new game uses it up, and the second goes to activation.
        BehindSplash.trials = Integer.valueOf(1);
        Phone.mainMenu();
        assertFalse(GameCanvas.registered);

        Phone.press(Phone.FIRE);
        assertTrue("the trial screen", GameCanvas.showTrial);
        Phone.press(Phone.SOFT1);
        assertEquals("one play used", 0, GameCanvas.trialCount);
        assertEquals(2, Phone.screen());

        Phone.mainMenu();
        Phone.press(Phone.FIRE);
        assertTrue(Phone.current() instanceof ActivationCanvas);
        assertNull(ActivationCanvas.loadRecord("isBuy"));
        // The negated soft-key code, as for the logo canvas.
        Phone.press(-Phone.SOFT1);
        waitActivation(2);
        assertEquals("unpaid", "\u60a8\u8fd8\u6ca1\u6709\u8ba2\u8d2d\u672c\u4e1a\u52a1", Phone.get(ActivationCanvas.class, "messageTop"));
        Phone.press(-Phone.SOFT1);
        waitActivation(0);
        assertTrue(Phone.current() instanceof ActivationCanvas);

        // With 1300, the next activation stores isBuy and returns to the game.
        billing.answer(1300);
        Phone.press(-Phone.SOFT1);
        waitActivation(2);
        Phone.press(-Phone.SOFT1);
        assertNotNull("bought", ActivationCanvas.loadRecord("isBuy"));
        assertFalse(GameCanvas.isTrialExpired());
        assertTrue("the game goes on", Phone.current() == Main.game);
        assertEquals(2, Phone.screen());
        billing.close();
    }
}
