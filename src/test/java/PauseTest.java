/*
 * Checks the pause menu, reached by right soft during serve and rally or when the emulator pauses
 * the MIDlet. Each pause item opens its screen, and right soft returns to the pause screen, 15.
 * Continue resumes on the screen play was left on, and Quit goes to the title without writing the
 * points.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 13: the pause menu. */
public class PauseTest {
    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = Phone.start();
    }

    @Test
    public void rightSoftPausesServeAndRallyAndEachPauseItemComesBack() throws Exception {
        phone.play();
        phone.press(Phone.RIGHT_SOFT);
        assertTrue(phone.texts().startsWith("Continue|Instructions|Records|Options|About|Quit|"));
        int[] opened = {10, 11, 12, 13};
        for (int item = 0; item < opened.length; item++) {
            // The cursor is back on Continue after each return, so item + 1 Downs reach the item.
            for (int down = 0; down <= item; down++) {
                phone.press(Phone.DOWN);
            }
            phone.press(Phone.SELECT);
            assertEquals(opened[item], phone.screen());
            phone.press(Phone.RIGHT_SOFT);
            assertEquals(15, phone.screen());
        }
        phone.press(Phone.SELECT);
        assertEquals(4, phone.screen());

        // After this serve play is on screen 5, so the second pause checks that Continue returns
        // there rather than to 4.
        phone.serve('8');
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(15, phone.screen());
        phone.press(Phone.SELECT);
        assertEquals(5, phone.screen());
    }

    @Test
    public void pausingTheMidletOpensThePauseMenuAndQuitLeavesWithoutSaving() throws Exception {
        phone.play();
        // Pausing the MIDlet opens the pause screen, and starting it again stays there instead of
        // resuming play.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(15, phone.screen());
        MIDletBridge.getMIDletAccess().startApp();
        phone.frames(5);
        assertEquals(15, phone.screen());
        phone.set("points", 500);
        // Up from Continue wraps to Quit; the stored points stay 0 although points were set to
        // 500.
        phone.press(Phone.UP, Phone.SELECT);
        assertEquals(1, phone.screen());
        assertEquals(0, phone.records()[1]);
    }
}
