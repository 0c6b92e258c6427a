/*
 * Runs the demo limit inside the running game. The ten minutes do not count down in menus but do
 * in battle. Once the time is set to zero, a popup stops play, and a new game is then refused
 * without spending a ticket.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The demo limiter, in force from the shipped descriptor. */
public class DemoTest {

    static long remaining() {
        // The remaining time is read through the screen's private config field.
        return (Long) Game.field(Game.field(GameScreen.instance, "config"), "remaining");
    }

    @Test
    public void timeCountsOnlyInBattleAndOnceUsedUpStopsPlay() throws Exception {
        GameScreen screen = Game.toMainMenu();
        DemoLimiter limiter = (DemoLimiter) Game.field(screen, "config");
        assertEquals("10:00", limiter.getStatusText());
        Thread.sleep(600);
        // Exactly 600000 means no milliseconds were charged while on the menus.
        assertEquals("menus take no time", 600000L, remaining());
        Match battle = Game.toBattle();
        Thread.sleep(1500);
        assertTrue(remaining() < 600000L - 1000);
        // Zero is written directly; the popup must come even though the round itself is not over.
        Game.setField(limiter, "remaining", 0L);
        Game.waitFor(() -> Game.popup() != null);
        assertTrue(Game.popup() != null && !battle.isTimeUp());
        Game.press(Game.FIRE, 4);
        Game.toNewGameMenu();
        int tickets = screen.player.tickets;
        Game.press(Game.FIRE);
        assertNotNull("a new game is refused", Game.popup());
        // The refused game leaves the screen in the new-game menu, with tickets unchanged.
        assertEquals(12, screen.state);
        assertEquals(tickets, screen.player.tickets);
        Game.press(Game.FIRE);
        assertEquals(12, screen.state);
    }
}
