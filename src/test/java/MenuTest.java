/*
 * Checks the title and main menu by pressing keys on the running game: where each soft key and
 * Select lead, how the cursor wraps, and what the Instructions, Records, Options and About screens
 * draw. Screens are compared by number and by the strings and image positions the harness records
 * from one paint. One test calls the static text wrapper directly with a small monospace font.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.Test;

/** Jobs 2 to 7: the title, the main menu and the screens it opens. */
public class MenuTest {
    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = Phone.start();
    }

    @Test
    public void titleOpensTheMenuOrTournamentSetup() throws Exception {
        phone.press(Phone.LEFT_SOFT);
        assertEquals(2, phone.screen());
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, phone.screen());
        // Select, the 5 key and right soft each open tournament setup at stage 0 from the title,
        // and right soft brings the title back.
        for (int key : new int[] {Phone.SELECT, '5', Phone.RIGHT_SOFT}) {
            phone.press(key);
            assertEquals(14, phone.screen());
            assertEquals(0, phone.getInt("menuStage"));
            phone.press(Phone.RIGHT_SOFT);
            assertEquals(1, phone.screen());
        }
    }

    @Test
    public void mainMenuWrapsAndOpensEachItem() throws Exception {
        phone.press(Phone.LEFT_SOFT);
        assertTrue(phone.texts().startsWith("Play|Instructions|Records|Options|About|Quit|"));
        // Up from the first of six items wraps to the last, index 5, and 8 moves down past it back
        // to 0.
        phone.press(Phone.UP);
        assertEquals(5, phone.getInt("menuCursor"));
        phone.press('8');
        assertEquals(0, phone.getInt("menuCursor"));
        int[] opened = {14, 10, 11, 12, 13};
        for (int item = 0; item < opened.length; item++) {
            // Even items open with Select and odd ones with left soft, so both keys are shown to
            // open an item.
            phone.press(item % 2 == 0 ? Phone.SELECT : Phone.LEFT_SOFT);
            assertEquals(opened[item], phone.screen());
            phone.press(Phone.RIGHT_SOFT);
            assertEquals(2, phone.screen());
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, phone.screen());
    }

    @Test
    public void instructionsTurnPagesOfEightLinesAndWrapAtBothEnds() throws Exception {
        phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.SELECT);
        assertEquals(10, phone.screen());
        String[] lines = (String[]) phone.get("helpLines");
        int last = phone.getInt("maxHelpPage");
        // Pages hold eight lines, so the last page index is (length - 1) / 8; 17 lines give 16 / 8
        // = 2, pages 0 to 2.
        assertEquals((lines.length - 1) / 8, last);
        assertTrue(phone.texts().contains(lines[7].trim() + "|< 1 >|"));
        // 4 from the first page wraps to the last, shown as last + 1.
        phone.press('4');
        assertTrue(phone.texts().contains("< " + (last + 1) + " >"));
        phone.press('6', Phone.RIGHT);
        assertTrue(phone.texts().contains("|" + lines[8].trim() + "|"));
        assertTrue(phone.texts().contains("< 2 >"));
        phone.press(Phone.SELECT);
        assertEquals(2, phone.screen());
    }

    @Test
    public void helpTextBreaksAtAmpersandsAndCutsLongWordsToTheWidth() {
        Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // The ampersand forces a break and is not kept in either line.
        assertArrayEquals(new String[] {"one two", "three"}, TennisCanvas.wrapText(font, "one two&three", 115));
        String word = "abcdefghijklmnopqrstuvwxyz";
        String[] cut = TennisCanvas.wrapText(font, word, 60);
        assertTrue(cut.length > 1);
        // A word wider than the limit is cut into pieces, and the first piece is expected to fit
        // in 50 pixels.
        assertTrue(font.stringWidth(cut[0]) <= 50);
        StringBuffer joined = new StringBuffer();
        for (String line : cut) {
            assertTrue(line, font.stringWidth(line) <= 60);
            joined.append(line);
        }
        // Joined again, the pieces give back the whole word, so cutting drops no letter.
        assertEquals(word, joined.toString());
    }

    @Test
    public void recordsShowNamePointsRankingAndOneTrophyPerWonTournament() throws Exception {
        phone.set("rankPoints", 1000);
        phone.set("points", 1000);
        // updateRank turns the 1000 rank points into the position the Records screen shows as 11.
        phone.call("updateRank");
        // Two tournaments at status 2 give two trophy images, 20 pixels apart at x 6 and 26, and
        // none at 46.
        phone.set("tournamentStatus", new byte[] {2, 2, 1, 1, 1, 1});
        phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertEquals(11, phone.screen());
        String shown = phone.texts();
        assertTrue(shown, shown.contains("|Robert|Lewis|1000|Position  11|image@6,103|image@26,103|"));
        assertFalse(shown, shown.contains("image@46,103"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, phone.screen());
    }

    @Test
    public void optionsSwitchSoundAndSaveItOnLeaving() throws Exception {
        // Three Ups from Play wrap through Quit and About to Options.
        phone.press(Phone.LEFT_SOFT, Phone.UP, Phone.UP, Phone.UP, Phone.SELECT);
        assertEquals(12, phone.screen());
        assertTrue(phone.texts().contains("Sound|Yes|"));
        phone.press('4');
        assertTrue(phone.texts().contains("Sound|No|"));
        // Two presses of 6 also end on No.
        phone.press('6', '6');
        assertTrue(phone.texts().contains("Sound|No|"));
        // The stored sound flag stays 1 until Select leaves the screen, and then it becomes 0.
        assertEquals(1, phone.records()[0]);
        phone.press(Phone.SELECT);
        assertEquals(2, phone.screen());
        assertEquals(0, phone.records()[0]);
    }

    @Test
    public void aboutShowsTheContactLinesAndTheLogo() throws Exception {
        // Two Ups from Play reach About.
        phone.press(Phone.LEFT_SOFT, Phone.UP, Phone.UP, Phone.SELECT);
        assertEquals(13, phone.screen());
        assertTrue(phone.texts().contains("E-mail|support@bluefin.example|Homepage|www.bluefin.example|image@10,90|"));
        phone.press(Phone.SELECT);
        assertEquals(2, phone.screen());
    }
}
