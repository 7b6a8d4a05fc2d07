/*
 * Checks the rally after the serve by fixing the game's random rolls. With 500 the serve and the
 * opponent's return come back. Other rolls decide whether the human's forehand goes out or into
 * the net. shotCount counts strokes in the point, while currentSide and previousSide tell who is
 * to hit and who hit last.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Job 10: the rally after the serve. */
public class RallyTest {
    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = Phone.start();
        phone.play();
    }

    /** Serves, lets the opponent return, and holds a forehand until the human strikes. */
    private void returnTheReturn(int roll) throws Exception {
        phone.rolls(500);
        phone.serve('8');
        phone.until(() -> phone.getInt("shotCount") == 2, 100);
        assertEquals(0, phone.getInt("currentSide"));
        phone.rolls(roll);
        // Holding 8 until the third shot keeps the forehand ready until the ball arrives.
        phone.keyDown('8');
        phone.until(() -> phone.getInt("shotCount") == 3, 100);
        phone.keyUp('8');
        assertEquals(0, phone.getInt("previousSide"));
    }

    @Test
    public void forehandReturnsTheOpponentsReturnAndTheOpponentChasesIt() throws Exception {
        phone.rolls(500);
        phone.serve('8');
        phone.until(() -> phone.get("speedVisible").equals(true), 100);
        assertTrue(phone.texts().matches(".*\\|[0-9]+km\\|.*"));
        phone.untilScreen(4);
        returnTheReturn(500);
        phone.until(() -> phone.getInt("shotCount") == 4, 100);
        // The opponent's fourth shot sets previousSide to 1.
        assertEquals(1, phone.getInt("previousSide"));
    }

    @Test
    public void aBallOutOrInTheNetGivesThePointToTheOtherSide() throws Exception {
        // Roll 7 sends the human's shot out, rallyState 2, and roll 3 puts it in the net,
        // rallyState 1.
        returnTheReturn(7);
        assertEquals(2, phone.getInt("rallyState"));
        phone.until(() -> phone.get("rallyEnded").equals(true), 100);
        assertTrue(phone.texts().contains("|OUT|"));
        phone.untilScreen(4);
        returnTheReturn(3);
        assertEquals(1, phone.getInt("rallyState"));
        phone.untilScreen(4);
        // Each lost rally gives the opponent one point, so the score ends at 0-2.
        assertArrayEquals(new byte[] {0, 2}, (byte[]) phone.get("gamePoints"));
    }
}
