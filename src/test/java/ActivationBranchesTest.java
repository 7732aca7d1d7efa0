import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** Activation's answers: a status with and without a table entry, test and final version, no network. */
public class ActivationBranchesTest {

    static boolean activate(ActivationCanvas canvas) {
        return canvas.activate(ActivationCanvas.getSender(), ActivationCanvas.getCpId(),
                ActivationCanvas.getCpServiceId(), ActivationCanvas.getPackageId(), ActivationCanvas.getChannelId());
    }

    static String top() {
        return (String) Phone.get(ActivationCanvas.class, "messageTop");
    }

    @Test
    public void answers() throws Exception {
        BillingServer billing = new BillingServer(8082);
        BehindSplash.trials = Integer.valueOf(0);
        Phone.mainMenu();
        Phone.press(Phone.FIRE);
        ActivationCanvas canvas = (ActivationCanvas) Phone.current();

        billing.answer(127);
        assertFalse(activate(canvas));
        assertEquals("\u60a8\u7684\u624b\u673a\u53f7\u7801", top());
        assertEquals("\u4f59\u989d\u4e0d\u8db3", Phone.get(ActivationCanvas.class, "messageMiddle"));
        billing.answer(999);
        assertFalse(activate(canvas));
        assertEquals("no table entry", "\u6fc0\u6d3b\u5931\u8d25:999", top());
        billing.answer(1301);
        assertTrue("activated before, not charged", activate(canvas));
        assertEquals("\u6fc0\u6d3b\u6210\u529f", top());

        Field version = ActivationCanvas.class.getDeclaredField("finalVersion");
        version.setAccessible(true);
        version.set(null, "false");
        billing.answer(115);
        assertTrue("a test version passes any answer", activate(canvas));
        assertEquals("\u6d4b\u8bd5\u6210\u529f:4\u5143:115", top());
        version.set(null, "true");
        assertFalse(activate(canvas));

        billing.close();
        assertFalse(activate(canvas));
        assertEquals("\u8054\u7f51\u5931\u8d25", top());

        Phone.press(-Phone.SOFT2);
        Phone.waitFor("the MIDlet to quit", new Phone.Check() {
            public boolean ok() {
                return Phone.quit();
            }
        });
    }
}
