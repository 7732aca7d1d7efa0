import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The repair skill on a hero in its area heals 80 and refills AP, or refills the weapons. */
public class RepairTest {

    @Test
    public void repairHealsThenRefillsWeapons() {
        Phone.newGame();
        Hero mel = Phone.hero(0), kasi = Phone.hero(4);
        // Mel is moved next to Kasi so that she is in the repair's area.
        Phone.place(mel, kasi.row, kasi.col - 1);
        mel.hp = 100;
        mel.ap = 2;
        mel.uses[1] = 0;
        Phone.attack(kasi, 0, mel.row, mel.col, true);
        assertEquals(180, mel.hp);
        assertEquals(mel.maxAp, mel.ap);
        assertTrue(kasi.acted);
        assertEquals(0, mel.uses[1]);

        // Reset so Kasi can act again this turn. With hp 10 short of full, repair refills uses[1]
        // and leaves hp alone.
        kasi.acted = false;
        mel.hp = (short) (mel.maxHp - 10);
        Phone.attack(kasi, 0, mel.row, mel.col, false);
        assertEquals(mel.maxUses[1], mel.uses[1]);
        assertEquals("heal stops at the maximum", mel.maxHp - 10, mel.hp);
    }
}
