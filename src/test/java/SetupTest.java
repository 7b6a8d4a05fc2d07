/*
 * Walks tournament setup from the title. It checks the New Game and Continue choice, the
 * tournament, game and draw-rule stages, the opponent card, and the round intro before the first
 * serve. A second test stores progress first, then checks that Continue keeps it and that New Game
 * clears the stored records only after confirming.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Job 8: tournament setup from the title to the serve. */
public class SetupTest {
    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = Phone.start();
    }

    @Test
    public void newGameChoosesTournamentGamesAndDrawRuleThenShowsTheCardAndIntro() throws Exception {
        phone.press(Phone.SELECT);
        assertTrue(phone.texts().contains("New Game|Continue|"));
        // Up moves the choice to New Game.
        phone.press(Phone.UP);
        assertEquals(true, phone.get("newGameSelected"));
        phone.press(Phone.SELECT);
        assertEquals(1, phone.getInt("menuStage"));
        assertTrue(phone.texts().contains("|inSouthAfrica|"));
        // 6 moves to the next tournament.
        phone.press('6');
        assertTrue(phone.texts().contains("|in Corea|"));
        // Select confirms the tournament; 4 sets one game per set, and Down then 6 turns the draw
        // rule off.
        phone.press(Phone.SELECT, '4', Phone.DOWN, '6');
        assertEquals(2, phone.getInt("menuStage"));
        String options = phone.texts();
        assertTrue(options, options.contains("|1|game[s]|") && options.contains("|No|"));
        phone.press(Phone.SELECT);
        assertEquals(3, phone.getInt("menuStage"));
        // Stage 3 shows the first opponent's card with position and record.
        assertTrue(phone.texts().contains("|Jan|Zatloukal|Czech Rep.|Position  16|5won/ 9lost|"));
        phone.press(Phone.SELECT);
        assertEquals(3, phone.screen());
        assertTrue(phone.texts().contains("|1st round|"));
        phone.untilScreen(4);
        assertEquals(1, phone.getInt("gamesPerSet"));
        assertEquals(0, phone.getInt("drawEnabled"));
    }

    @Test
    public void continueKeepsProgressAndNewGameWipesItOnlyAfterConfirming() throws Exception {
        phone.set("tournamentStatus", new byte[] {2, 1, 0, 0, 0, 0});
        phone.set("points", 300);
        // Progress is stored first, so Continue and the confirm screen have values to keep or
        // wipe.
        phone.call("saveRecords");
        phone.press(Phone.SELECT);
        assertEquals(false, phone.get("newGameSelected"));
        phone.press(Phone.SELECT);
        assertEquals(1, phone.getInt("menuStage"));
        // Continue opens on tournament 1, the one at status 1.
        assertEquals(1, phone.getInt("selectedTournament"));
        // Right soft goes back, Up picks New Game, and Select asks for confirmation at stage 4.
        phone.press(Phone.RIGHT_SOFT, Phone.UP, Phone.SELECT);
        assertEquals(4, phone.getInt("menuStage"));
        assertTrue(phone.texts().contains("If you start a|"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, phone.getInt("menuStage"));
        // Declining with right soft keeps the stored 300 points.
        assertEquals(300, phone.records()[1]);
        phone.press(Phone.SELECT, Phone.LEFT_SOFT);
        assertEquals(1, phone.getInt("menuStage"));
        // Confirming with left soft rewrites the records: sound 1, points 0, the first two
        // tournaments at 1 and the rest at 0.
        assertArrayEquals(new int[] {1, 0, 1, 1, 0, 0, 0, 0}, phone.records());
    }
}
