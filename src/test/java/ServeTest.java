/*
 * Checks the serve for both players after play has reached the first serve. The human's moves are
 * held for a fixed number of frames and its serves aimed by key, with rolls fixed to make serves
 * land or fault. The opponent's serve is forced by a pause that hands it the serve with every roll
 * 0.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Job 9: the serve, by the human and by the opponent. */
public class ServeTest {
    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = Phone.start();
        phone.play();
    }

    private int x(int player) {
        return ((int[]) phone.get("playerX"))[player];
    }

    @Test
    public void humanMovesInsideTheServeLaneAndServesWhereTheKeyAimsFromAlternatingSides() throws Exception {
        assertEquals(0, phone.getInt("servingSide"));
        assertEquals(1, phone.getInt("serveSide"));
        phone.keyDown('4');
        phone.frames(40);
        phone.keyUp('4');
        // Forty frames of 4 move the human to the lane's left edge near 7000, and forty of 6 move
        // it to the right edge near 9900.
        assertEquals(7000, x(0), 100);
        phone.keyDown('6');
        phone.frames(40);
        phone.keyUp('6');
        assertEquals(9900, x(0), 100);

        phone.rolls(500);
        // 9 aims at cell 4; on the next point serveSide is 0, and 7 aims at cell 5.
        phone.serve('9');
        assertTrue(phone.get("powerBarVisible").equals(true));
        phone.until(() -> phone.getInt("shotCount") == 1, 50);
        assertEquals(4, phone.getInt("targetCell"));
        phone.untilScreen(4);
        assertEquals(0, phone.getInt("serveSide"));
        // On serveSide 0 the human starts left of 6500.
        assertTrue(x(0) < 6500);
        phone.serve('7');
        phone.until(() -> phone.getInt("shotCount") == 1, 50);
        assertEquals(5, phone.getInt("targetCell"));
    }

    @Test
    public void aFaultKeepsTheSideAndASecondOneLosesThePoint() throws Exception {
        // Rolls of 0 make every serve fault.
        phone.rolls(0);
        phone.serve('8');
        phone.until(() -> phone.get("rallyEnded").equals(true), 100);
        assertTrue(phone.texts().contains("|Fault|"));
        phone.untilScreen(4);
        // After one fault the count is 1 and the side stays.
        assertEquals(1, phone.getInt("faultCount"));
        assertEquals(1, phone.getInt("serveSide"));
        phone.serve('8');
        phone.until(() -> phone.get("rallyEnded").equals(true), 100);
        assertTrue(phone.texts().contains("|DoubleFault|"));
        phone.untilScreen(4);
        assertArrayEquals(new byte[] {0, 1}, (byte[]) phone.get("gamePoints"));
        // The second fault gives the point away, clears the fault count and switches the side.
        assertEquals(0, phone.getInt("faultCount"));
        assertEquals(0, phone.getInt("serveSide"));
    }

    @Test
    public void opponentWalksToItsSpotAndServesWithItsOwnBar() throws Exception {
        phone.opponentDoubleFaults();
        // The opponent first walks to opponentTargetPos and is standing there by the time its bar
        // shows in state 3.
        assertTrue(x(1) != phone.getInt("opponentTargetPos"));
        phone.until(() -> phone.get("powerBarVisible").equals(true), 200);
        assertEquals(3, ((int[]) phone.get("actionState"))[1]);
        assertEquals(phone.getInt("opponentTargetPos"), x(1));
        phone.untilScreen(5);
        phone.until(() -> phone.getInt("shotCount") == 1, 50);
        assertEquals(1, phone.getInt("previousSide"));
        phone.until(() -> phone.screen() == 4 && phone.getInt("faultCount") == 0, 500);
        // Both of its serves fault on rolls of 0, so the human gets the point.
        assertArrayEquals(new byte[] {1, 0}, (byte[]) phone.get("gamePoints"));
    }
}
