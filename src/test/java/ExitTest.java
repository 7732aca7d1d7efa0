import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Exit asks to confirm; back returns where it came from; on, then F2 quits. */
public class ExitTest {

    @Test
    public void exitConfirmsThenQuits() {
        Phone.mainMenu();
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertEquals(52, Phone.screen());
        Phone.press(Phone.SOFT2);
        assertEquals("back at the menu", 1, Phone.screen());
        Phone.press(Phone.FIRE);
        assertEquals(52, Phone.screen());
        Phone.press(Phone.FIRE);
        assertEquals(51, Phone.screen());
        assertFalse(Phone.quit());
        Phone.press(Phone.SOFT2);
        Phone.waitFor("the MIDlet to quit", new Phone.Check() {
            public boolean ok() {
                return Phone.quit();
            }
        });
    }
}
