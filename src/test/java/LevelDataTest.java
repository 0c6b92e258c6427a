/*
 * Checks LevelData's save and load on a parked host, including Narrative's seen flags saved with
 * it. Also checks that DataReader.skipBytes passes bytes across a stream with a two-byte buffer,
 * and that with no store, loadGame returns false and leaves tickets at zero.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class LevelDataTest {

    @BeforeClass
    public static void host() {
        Game.park();
    }

    @Test
    public void aSavedGameLoadsBackTheSame() {
        LevelData game = new LevelData();
        game.saveGame();
        game.totalScore = 31000;
        game.tickets = 22;
        game.highScores[1] = 5600;
        game.setLevelState(2, (byte) 1);
        game.setLevelState(7, (byte) 2);
        // The flag is set only for the save and cleared right after, so a true isSeen afterwards
        // can only come from loadGame.
        Narrative.seen[5] = true;
        game.saveGame();
        Narrative.seen[5] = false;
        LevelData loaded = new LevelData();
        assertTrue(loaded.loadGame());
        assertEquals(31000, loaded.totalScore);
        assertEquals(22, loaded.tickets);
        assertArrayEquals(game.highScores, loaded.highScores);
        assertArrayEquals(game.levelStates, loaded.levelStates);
        assertTrue(Narrative.isSeen(5));
    }

    @Test
    public void aSkipPassesEveryByteOfABufferedStream() {
        // With a two-byte buffer, skipping 3 after reading 1 must cross a refill and land on 5.
        DataInputStream in = new DataInputStream(new BufferedInputStream(new ByteArrayInputStream(new byte[] {1, 2, 3, 4, 5, 6}), 2));
        assertEquals(1, DataReader.readByte(in));
        DataReader.skipBytes(in, 3);
        assertEquals(5, DataReader.readByte(in));
    }

    @Test
    public void withNoSaveNothingLoads() throws Exception {
        LevelData game = new LevelData();
        try {
            RecordStore.deleteRecordStore(game.recordStoreName);
        } catch (Exception none) {
        }
        assertFalse(game.loadGame());
        assertEquals(0, game.tickets);
    }
}
