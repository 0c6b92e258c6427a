/*
 * Checks the quit path from the main menu. With the player's tickets set to 7, it presses the
 * right soft key with a count of 9 and then fire. It then reads the saved game and the demoMode
 * record store back, and checks the canvas asks to stop only after a second fire press.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class QuitTest {

    static LevelData savedGame() {
        LevelData saved = new LevelData();
        assertTrue(saved.loadGame());
        return saved;
    }

    static int savedDemoMode() throws Exception {
        // Opens the existing store without creating it; the mode is the first byte of record 1,
        // read after the store is closed.
        RecordStore rs = RecordStore.openRecordStore("demoMode", false);
        byte[] record = rs.getRecord(1);
        rs.closeRecordStore();
        return record[0];
    }

    @Test
    public void quitSavesProgressAndDemoStateThenStops() throws Exception {
        GameScreen screen = Game.toMainMenu();
        screen.player.tickets = 7;
        Game.press(Game.RIGHT_SOFT, 9);
        Game.press(Game.FIRE);
        assertEquals(7, savedGame().tickets);
        assertEquals(DemoLimiter.MODE_TIME, savedDemoMode());
        assertFalse("the demo message comes first", GameCanvas.instance.stopRequested);
        Game.press(Game.FIRE);
        assertTrue(GameCanvas.instance.stopRequested);
    }
}
