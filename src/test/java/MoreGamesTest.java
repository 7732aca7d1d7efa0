import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** "More games" asks the phone to open the site, then the MIDlet quits. */
public class MoreGamesTest {

    @Test
    public void moreGamesOpensTheSiteThenQuits() {
        Phone.mainMenu();
        final Vector shown = new Vector();
        // The site request shows up as a MicroEmulator message, whose text the test collects.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                shown.addElement(text);
            }
        });
        // mainMenu put the cursor on entry 0, so four steps right reach entry 4.
        Phone.press(Phone.RIGHT, 4);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the MIDlet to quit", new Phone.Check() {
            public boolean ok() {
                return Phone.quit();
            }
        });
        assertEquals(1, shown.size());
        assertTrue((String) shown.elementAt(0), ((String) shown.elementAt(0)).endsWith("http://developer.example"));
    }
}
