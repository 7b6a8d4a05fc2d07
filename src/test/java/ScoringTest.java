import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The score rules the serve and rally jobs rest on, run on the started game. */
public class ScoringTest {
    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = Phone.start();
    }

    private void score(int human, int opponent) {
        phone.set("gamePoints", new byte[] {(byte) human, (byte) opponent});
    }

    private int[] points() {
        byte[] points = (byte[]) phone.get("gamePoints");
        return new int[] {points[0], points[1]};
    }

    @Test
    public void rankPointsForAPointWonOnTheOpponentsErrorCountTheHumansPoints() throws Exception {
        phone.set("drawEnabled", (byte) 1);
        phone.set("rallyState", 1);
        phone.set("currentSide", (byte) 0);
        phone.set("previousSide", (byte) 1);
        score(4, 4);
        phone.call("updateScore", 0);
        assertArrayEquals(new int[] {5, 4}, points());
        assertEquals(0, phone.getInt("rankPoints"));
        score(2, 1);
        phone.call("updateScore", 0);
        assertEquals(2, phone.getInt("rankPoints"));
    }
}
