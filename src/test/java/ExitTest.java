/*
 * Checks that destroyApp(true) on the running MIDlet stores the player's tickets, a level state
 * and the demo mode, reading them back through QuitTest's helpers.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitTest {

    @Test
    public void appExitSavesProgressAndDemoState() throws Exception {
        GameScreen screen = Game.toMainMenu();
        screen.player.tickets = 12;
        screen.player.setLevelState(4, (byte) 2);
        ((GameMIDlet) GameCanvas.instance.midlet).destroyApp(true);
        LevelData saved = QuitTest.savedGame();
        assertEquals(12, saved.tickets);
        assertEquals(2, saved.getLevelState(4));
        assertEquals(DemoLimiter.MODE_TIME, QuitTest.savedDemoMode());
    }
}
