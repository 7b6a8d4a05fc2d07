/*
 * Sets sound off, 1000 points and the tournament states, then quits from the main menu and waits
 * for the MIDlet to end. One test reads the record store. The other restarts the MIDlet in the
 * same emulator and finds the values loaded back.
 */
import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 14 and 16: Quit saves the progress and ends the MIDlet, and a new start brings it back. */
public class ProgressTest {
    private Phone phone;

    @Before
    public void startAndQuit() throws Exception {
        phone = Phone.start();
        phone.set("soundEnabled", (byte) 0);
        phone.set("points", 1000);
        phone.set("tournamentStatus", new byte[] {2, 1, 0, 0, 0, 0});
        final MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // Up from Play wraps to Quit.
        phone.press(Phone.LEFT_SOFT, Phone.UP);
        // Select is sent straight to the display without waiting for a frame, since the MIDlet is
        // ending; the wait ends once its context is gone.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.SELECT);
        phone.until(() -> MIDletBridge.getMIDletContext(midlet) == null, 100);
    }

    @Test
    public void quitFromTheMenuSavesProgressAndEndsTheMidlet() throws Exception {
        // The order is sound 0, points 1000, then the six tournament states.
        assertArrayEquals(new int[] {0, 1000, 2, 1, 0, 0, 0, 0}, phone.records());
    }

    @Test
    public void aNewStartBringsBackSoundPointsRankingAndTournaments() throws Exception {
        phone.restart();
        assertEquals(0, phone.getInt("soundEnabled"));
        // The stored points come back as rank points.
        assertEquals(1000, phone.getInt("rankPoints"));
        assertArrayEquals(new byte[] {2, 1, 0, 0, 0, 0}, (byte[]) phone.get("tournamentStatus"));
        phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        // The Records screen shows the restored 1000 points, position 11, and one trophy for the
        // one won tournament.
        assertTrue(phone.texts().contains("|1000|Position  11|image@6,103|"));
    }
}
