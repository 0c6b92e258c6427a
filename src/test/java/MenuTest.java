/*
 * Drives the screens reached from the main menu by key. It covers menu movement and wrapping, the
 * instructions pager and about text, the reset question, the more-games page built from the
 * descriptor, the first and later play stories, the ticket refill, and the prize cards. Each test
 * starts in state 4 and walks back there so the shared game carries on. selected, pagerLines and
 * page read private fields of the current menu and its textBox.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The screens outside the battle, reached from the main menu with keys. */
public class MenuTest {

    GameScreen screen;

    @Before
    public void mainMenu() {
        screen = Game.toMainMenu();
        assertEquals(4, screen.state);
    }

    static int selected() {
        // The highlighted item of the current menu.
        return (Integer) Game.field(Game.menu(), "selected");
    }

    static String[] pagerLines() {
        // The lines of the current page of the menu's text box.
        return (String[]) Game.field(Game.field(Game.menu(), "textBox"), "lines");
    }

    static int page() {
        return (Integer) Game.field(Game.field(Game.menu(), "textBox"), "pageIndex");
    }

    @Test
    public void mainMenuMovesPicksAndAsksToQuit() {
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        assertEquals(2, selected());
        Game.press(Game.UP);
        Game.press(Game.UP);
        Game.press(Game.UP);
        // From item 2, three UP presses go 1, 0, then wrap to 5, the last of six items.
        assertEquals("up from the first item wraps to the last", 5, selected());
        // Both soft keys lead from the main menu to state 9, and RIGHT_SOFT there returns.
        Game.press(Game.LEFT_SOFT, 9);
        Game.press(Game.RIGHT_SOFT, 4);
        Game.press(Game.RIGHT_SOFT, 9);
        Game.press(Game.RIGHT_SOFT, 4);
    }

    @Test
    public void instructionsPageOnAndBackThenAboutShowsTheVersion() {
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE, 7);
        // More than four lines, so the DOWN presses have pages to move through.
        assertTrue(pagerLines().length > 4);
        Game.press(Game.DOWN);
        assertEquals(1, page());
        Game.press(Game.DOWN);
        assertEquals(2, page());
        Game.press(Game.UP);
        assertEquals(1, page());
        Game.press(Game.RIGHT_SOFT, 4);
        // From item 2, three UP presses wrap to item 5, which opens state 6.
        Game.press(Game.UP);
        Game.press(Game.UP);
        Game.press(Game.UP);
        Game.press(Game.FIRE, 6);
        assertEquals("#Version " + GameCanvas.version, pagerLines()[0]);
        Game.press(Game.RIGHT_SOFT, 4);
    }

    @Test
    public void resetAsksBeforeClearingProgress() {
        LevelData player = screen.player;
        player.tickets = 9;
        player.highScores[1] = 4000;
        player.setLevelState(3, (byte) 2);
        Narrative.seen[0] = true;
        // The second item opens state 8, where FIRE asks a question.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE, 8);
        Game.press(Game.FIRE);
        assertNotNull(Game.popup());
        // RIGHT_SOFT answers no and nothing is cleared.
        Game.press(Game.RIGHT_SOFT);
        assertNull("no closes the question", Game.popup());
        assertEquals(9, player.tickets);
        // Asked again, FIRE answers yes and returns to the main menu with tickets, scores, level
        // states and seen flags cleared.
        Game.press(Game.FIRE);
        Game.press(Game.FIRE, 4);
        assertEquals(0, player.tickets);
        assertEquals(0, player.highScores[1]);
        assertEquals(0, player.getLevelState(3));
        assertFalse(Narrative.isSeen(0));
    }

    @Test
    public void moreGamesShowsTheDescriptorsNameAndAddress() {
        // Four DOWN presses reach item 4, which opens state 101.
        for (int i = 0; i < 4; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE, 101);
        String text = String.join(" ", pagerLines());
        // The page starts with string 36 followed by the descriptor's address and ends with string
        // 19.
        assertTrue(text, text.startsWith(StringTable.getString(36) + "http://localhost/"));
        assertTrue(text, text.endsWith(StringTable.getString(19)));
        assertEquals("More games", screen.moreGamesName);
        Game.press(Game.RIGHT_SOFT, 4);
    }

    @Test
    public void playWelcomesThenOffersTheNewGameMenu() {
        // Unseen first story and no tickets, so the first play grants 15.
        Narrative.seen[0] = false;
        screen.player.tickets = 0;
        Game.press(Game.FIRE, 11);
        assertEquals("the first play gives 15 tickets", 15, screen.player.tickets);
        assertTrue(Narrative.isSeen(0));
        Game.pageThrough(11);
        assertEquals("the continue story", 17, screen.state);
        Game.pageThrough(17);
        assertEquals(12, screen.state);
        assertEquals("[Play, Prizes]", Game.menuItems());
        Game.press(Game.RIGHT_SOFT, 4);
        // The second play shows story 1 and does not add tickets again.
        Game.press(Game.FIRE, 11);
        assertTrue("a later play welcomes back", Narrative.isSeen(1));
        assertEquals(15, screen.player.tickets);
        Game.pageThrough(11);
        Game.pageThrough(17);
        Game.press(Game.RIGHT_SOFT, 4);
    }

    @Test
    public void gameOverRefillsTicketsAndReturnsToTheNewGameMenu() {
        // With the first story already seen and no tickets, play leads to story 40, which refills
        // the tickets to 15.
        Narrative.seen[0] = true;
        screen.player.tickets = 0;
        Game.press(Game.FIRE, 11);
        Game.pageThrough(11);
        assertEquals(40, screen.state);
        assertTrue(Narrative.isSeen(3));
        Game.pageThrough(40);
        assertEquals(12, screen.state);
        assertEquals(15, screen.player.tickets);
        Game.press(Game.RIGHT_SOFT, 4);
    }

    @Test
    public void prizeCardsBrowseAndBuyANewlyWonPrize() {
        LevelData player = screen.player;
        Game.toNewGameMenu();
        Game.press(Game.DOWN);
        // The new-game menu's second item opens the prize cards in state 10.
        Game.press(Game.FIRE, 10);
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        assertEquals(2, selected());
        Game.press(Game.LEFT);
        Game.press(Game.LEFT);
        Game.press(Game.LEFT);
        // From card 0, three LEFT presses go 7, 6, 5 — no: from card 2 after two RIGHT, they go 1,
        // 0, then wrap to 7, the last of eight cards.
        assertEquals("left from the first card wraps", 7, selected());
        Game.press(Game.RIGHT);
        // Level state 1 marks the prize as won but not yet bought.
        player.setLevelState(0, (byte) 1);
        // One ticket short, buying shows subState -2, which FIRE dismisses.
        player.tickets = player.bonusCosts[0] - 1;
        Game.press(Game.LEFT_SOFT);
        assertEquals("not enough tickets", -2, screen.subState);
        Game.press(Game.FIRE);
        assertEquals(0, screen.subState);
        // One ticket over, buying asks first with subState -1, and FIRE buys, leaving 1 ticket and
        // level state 2.
        player.tickets = player.bonusCosts[0] + 1;
        Game.press(Game.LEFT_SOFT);
        assertEquals(-1, screen.subState);
        Game.press(Game.FIRE);
        assertEquals(2, player.getLevelState(0));
        assertEquals(1, player.tickets);
        // RIGHT_SOFT leaves through story 17 to the main menu.
        Game.press(Game.RIGHT_SOFT, 17);
        Game.pageThrough(17);
        Game.press(Game.RIGHT_SOFT, 4);
    }
}
