/*
 * Plays the match ending on one-game sets: a lost match, a won early round, a won final, and the
 * last of the six tournaments. Each test reaches the deciding point through pauses. During a pause
 * it rewrites the score and round. Then either the opponent double faults or the human faults on
 * fixed rolls. The test then follows the screens that come up and, after a final, the values
 * written to the record store.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Job 12: the end of a match, a tournament and of all six, played on one-game sets. */
public class MatchEndTest {
    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = Phone.start();
        // With one game per set, the single game decides the match, so one won or lost game is
        // enough.
        phone.set("gamesPerSet", (byte) 1);
    }

    /** From the serve: the human wins the next point, and with it the game, in the given round. */
    private void winTheMatchInRound(final int round) throws Exception {
        phone.play();
        phone.whilePaused(() -> {
            // At 3-0 the human is one point from the game, and setting the round in the same pause
            // makes that game end the given round's match.
            phone.set("gamePoints", new byte[] {3, 0});
            phone.set("roundIndex", (byte) round);
        });
        // The opponent's two faults hand the human that point.
        phone.opponentDoubleFaults();
    }

    @Test
    public void aLostMatchPausesOnLeftSoftAndReplaysTheRoundOnRightSoft() throws Exception {
        phone.play();
        phone.whilePaused(() -> phone.set("gamePoints", new byte[] {0, 3}));
        // With every roll 0 the human's serves fault, so two serves lose the point and, at 0-3,
        // the game and the match.
        phone.rolls(0);
        phone.serve('8');
        phone.untilScreen(4);
        phone.serve('8');
        phone.untilScreen(6);
        assertTrue(phone.texts().contains("|YOU LOST|"));
        phone.press(Phone.LEFT_SOFT);
        assertEquals(15, phone.screen());
        phone.press(Phone.SELECT, Phone.RIGHT_SOFT);
        assertEquals(14, phone.screen());
        assertTrue(phone.texts().contains("|Leandro|Martinez|"));
        phone.press(Phone.SELECT);
        phone.untilScreen(4);
        // Replaying clears the set's games and keeps the first round.
        assertArrayEquals(new byte[] {0, 0}, (byte[]) phone.get("setGames"));
        assertEquals(0, phone.getInt("roundIndex"));
    }

    @Test
    public void aWonMatchShowsTheNextRoundsCard() throws Exception {
        winTheMatchInRound(0);
        phone.untilScreen(7);
        assertTrue(phone.texts().contains("|YOU WON|"));
        phone.press(Phone.SELECT);
        assertEquals(14, phone.screen());
        assertEquals(1, phone.getInt("roundIndex"));
        assertTrue(phone.texts().contains("|Marcelo|Padilla|"));
    }

    @Test
    public void aWonFinalSavesThePointsMarksTheTournamentAndUnlocksTheOthers() throws Exception {
        // Status 2 marks a won tournament; after the final, the played one is expected at 2 and
        // the 0 entries at 1.
        phone.set("tournamentStatus", new byte[] {2, 1, 0, 0, 0, 0});
        winTheMatchInRound(4);
        phone.untilScreen(8);
        // 2 for the point, 4 for winning by one game and the final's bonus of 45.
        assertEquals(51, phone.getInt("points"));
        String shown = phone.texts();
        assertTrue(shown, shown.contains("|Your new|position:  17|Winner|"));
        // The records hold the sound flag, the points, then the six tournament states.
        assertArrayEquals(new int[] {1, 51, 2, 2, 1, 1, 1, 1}, phone.records());
        phone.press(Phone.SELECT);
        assertEquals(14, phone.screen());
        assertEquals(1, phone.getInt("menuStage"));
        // Select returns to tournament choice with tournament 2 preselected.
        assertEquals(2, phone.getInt("selectedTournament"));
    }

    @Test
    public void winningAllSixShowsTheWorldChampionThenTheTitle() throws Exception {
        phone.set("tournamentStatus", new byte[] {2, 2, 2, 2, 2, 1});
        winTheMatchInRound(4);
        phone.untilScreen(8);
        phone.press(Phone.SELECT, Phone.SELECT);
        assertEquals(9, phone.screen());
        // The champion text is only checked once stateTimer has passed 50.
        phone.until(() -> phone.getInt("stateTimer") > 50, 100);
        assertTrue(phone.texts().contains("|You are|the WorldChampion|"));
        phone.press(Phone.SELECT);
        assertEquals(1, phone.screen());
    }
}
