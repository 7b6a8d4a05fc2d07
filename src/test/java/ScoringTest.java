/*
 * Checks the scoring rules inside the running game, both through played points and by setting
 * fields and calling the scoring methods directly. Played points start from a pause that rewrites
 * the score. Then either the human faults on rolls of 0 or the opponent double faults. The banner
 * shown after each verdict is then read. The direct calls check serve sides, match and break point
 * flags, rank points and the rank table.
 */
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

    /** Waits for the score banner that follows a point's verdict and returns what it shows. */
    private String banner() throws Exception {
        // The banner is read only after the verdict, once stateTimer has passed 12.
        phone.until(() -> phone.get("rallyEnded").equals(true) && phone.getInt("stateTimer") > 12, 300);
        return phone.texts();
    }

    @Test
    public void aGameGoesToTheSideWithFourPointsAndTheSidesChange() throws Exception {
        phone.play();
        // At 0-3, rolls of 0 make the human double fault, giving the opponent, Martinez, the
        // fourth point and the game.
        phone.whilePaused(() -> score(0, 3));
        phone.rolls(0);
        phone.serve('8');
        phone.untilScreen(4);
        phone.serve('8');
        String shown = banner();
        assertTrue(shown, shown.contains("|Game  Martinez|Change of side|"));
        assertArrayEquals(new byte[] {0, 1}, (byte[]) phone.get("setGames"));
        phone.untilScreen(4);
        // After the game, the game count is 2, serve passes to the opponent and both point counts
        // restart at 0.
        assertEquals(2, phone.getInt("gameNumber"));
        assertEquals(1, phone.getInt("servingSide"));
        assertArrayEquals(new int[] {0, 0}, points());
    }

    @Test
    public void theDrawRuleNeedsTwoPointsAheadWhileWithoutItFourPointsWin() throws Exception {
        phone.play();
        // From 2-3 an opponent double fault levels at 3-3, shown as DRAW; the next point gives the
        // human, Lewis, the advantage.
        phone.whilePaused(() -> score(2, 3));
        phone.opponentDoubleFaults();
        assertTrue(banner().contains("|DRAW|"));
        phone.untilScreen(4);
        phone.opponentDoubleFaults();
        assertTrue(banner().contains("|To    Lewis|"));
        phone.untilScreen(4);
        // No game has been won yet, since the draw rule needs two points ahead.
        assertArrayEquals(new byte[] {0, 0}, (byte[]) phone.get("setGames"));
        phone.whilePaused(() -> {
            score(3, 3);
            // With the draw rule off, the fourth point wins the game at 4-3.
            phone.set("drawEnabled", (byte) 0);
        });
        phone.opponentDoubleFaults();
        assertTrue(banner().contains("|Game  Lewis|"));
        assertArrayEquals(new byte[] {1, 0}, (byte[]) phone.get("setGames"));
    }

    @Test
    public void gameElevenCountsPlainPointsAndSwapsTheServerAfterOddTotals() throws Exception {
        phone.play();
        // From game 11 the banner shows plain point counts.
        phone.whilePaused(() -> phone.set("gameNumber", (byte) 11));
        phone.opponentDoubleFaults();
        assertTrue(banner().contains("|0-1|"));
        phone.untilScreen(4);
        // After the odd total of one point, serve passes to the human, from serveSide 1.
        assertEquals(0, phone.getInt("servingSide"));
        assertEquals(1, phone.getInt("serveSide"));
    }

    @Test
    public void serveSideAlternatesPerPointKeepsItAfterAFirstFaultAndFollowsTheGameElevenCycle() throws Exception {
        phone.set("serveSide", 1);
        // In mode 0, serveSide 1 switches to 0.
        phone.call("updateServeRule", 0);
        assertEquals(0, phone.getInt("serveSide"));
        // rallyState 3 with one fault keeps the side, as after a first fault.
        phone.set("rallyState", 3);
        phone.set("faultCount", (byte) 1);
        phone.call("updateServeRule", 0);
        assertEquals(0, phone.getInt("serveSide"));
        phone.set("servingSide", (byte) 1);
        phone.call("updateServeRule", 1);
        assertEquals(0, phone.getInt("serveSide"));
        int[] side = {1, 1, 0, 0, 1, 0, 1, 1};
        for (int total = 0; total < side.length; total++) {
            score(total, 0);
            // In mode 2 the side follows the point total: totals 0 to 7 give 1, 1, 0, 0, 1, 0, 1,
            // 1.
            phone.call("updateServeRule", 2);
            assertEquals("total " + total, side[total], phone.getInt("serveSide"));
        }
    }

    @Test
    public void matchAndBreakPointBannersAndRankPointsForACleanWinner() throws Exception {
        phone.set("drawEnabled", (byte) 0);
        phone.set("setGames", new byte[] {1, 0});
        phone.set("previousSide", (byte) 0);
        score(2, 0);
        // updateScore(0) gives side 0 the point: one game up at 3-0 is match point, and the
        // human's winner adds 2 rank points.
        phone.call("updateScore", 0);
        assertEquals(true, phone.get("matchPoint"));
        assertEquals(false, phone.get("breakPoint"));
        assertEquals(2, phone.getInt("rankPoints"));
        phone.call("resetPoint");
        phone.set("setGames", new byte[] {0, 0});
        score(0, 2);
        // At 1-2, break point is set, match point is cleared and rank points stay at 2.
        phone.call("updateScore", 0);
        assertEquals(false, phone.get("matchPoint"));
        assertEquals(true, phone.get("breakPoint"));
        assertEquals(2, phone.getInt("rankPoints"));
    }

    @Test
    public void rankTableAtItsEdges() throws Exception {
        // Each pair is rank points and the expected index: 2600 gives 0, 2599 gives 1, 900 gives
        // 10, 899 gives 11, 100 gives 15, and 99 or 0 give 16.
        int[][] edges = {{2600, 0}, {2599, 1}, {900, 10}, {899, 11}, {100, 15}, {99, 16}, {0, 16}, {2600, 0}, {-1, 0}};
        for (int[] edge : edges) {
            phone.set("rankPoints", edge[0]);
            phone.call("updateRank");
            assertEquals("points " + edge[0], edge[1], ((int[]) phone.get("rankIndex"))[0]);
        }
    }

    @Test
    public void rankPointsForAPointWonOnTheOpponentsErrorCountTheHumansPoints() throws Exception {
        phone.set("drawEnabled", (byte) 1);
        // rallyState 1 with the opponent hitting last means the human wins on the opponent's
        // error.
        phone.set("rallyState", 1);
        phone.set("currentSide", (byte) 0);
        phone.set("previousSide", (byte) 1);
        score(4, 4);
        phone.call("updateScore", 0);
        assertArrayEquals(new int[] {5, 4}, points());
        // At 4-4 the point, giving 5-4, adds no rank points.
        assertEquals(0, phone.getInt("rankPoints"));
        score(2, 1);
        phone.call("updateScore", 0);
        // At 2-1 the point, giving 3-1, adds 2.
        assertEquals(2, phone.getInt("rankPoints"));
    }
}
