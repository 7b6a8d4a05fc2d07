import static org.junit.Assert.*;

import org.junit.Test;

/** Job 15: a tune plays while sound is on, stops at the next screen, and none plays with sound off. */
public class SoundTest {
    @Test
    public void aTuneStopsAtTheNextScreenAndNonePlaysWithSoundOff() throws Exception {
        Phone phone = Phone.start();
        phone.press(Phone.LEFT_SOFT);
        assertEquals(2, phone.screen());
        assertTrue(phone.playing(1));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, phone.screen());
        assertFalse(phone.playing(1));

        phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertEquals(12, phone.screen());
        phone.press('4', Phone.SELECT, Phone.UP);
        assertEquals(0, phone.getInt("soundEnabled"));
        assertEquals(2, phone.screen());
        for (int i = 0; i < 10; i++) {
            assertFalse("tune " + i, phone.playing(i));
        }
    }
}
