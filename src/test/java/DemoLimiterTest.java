/*
 * Checks DemoLimiter on its own, on a parked host. With no saved record it uses the time mode and
 * the ten minutes from the shipped descriptor. A saved record in the "demoMode" store for time,
 * launches, levels or unlimited play overrides that and changes what the limiter allows and shows.
 * noRecord deletes the store before each test, so only records written by the test or by saveState
 * are read back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The shipped descriptor turns the demo on with ten minutes; a saved record wins over it. */
public class DemoLimiterTest {

    @BeforeClass
    public static void host() {
        // Parked, the screen reads no keys, so the limiters built here are the only ones driven.
        Game.park();
    }

    @Before
    public void noRecord() {
        try {
            // The exception thrown when no store exists is ignored.
            RecordStore.deleteRecordStore("demoMode");
        } catch (Exception none) {
        }
    }

    static DemoLimiter limiter() {
        return new DemoLimiter(GameCanvas.instance.midlet);
    }

    static void record(int mode, int remaining) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("demoMode", true);
        // One mode byte, then the count in big-endian order: 3 is written as 0, 0, 0, 3.
        byte[] rec = {(byte) mode, (byte) (remaining >> 24), (byte) (remaining >> 16), (byte) (remaining >> 8), (byte) remaining};
        rs.addRecord(rec, 0, rec.length);
        rs.closeRecordStore();
    }

    @Test
    public void timeFromTheDescriptorRunsDownOnlyWhileStarted() {
        DemoLimiter limiter = limiter();
        assertEquals(DemoLimiter.MODE_TIME, limiter.mode);
        assertEquals("10:00", limiter.getStatusText());
        limiter.update();
        Game.sleep(300);
        limiter.update();
        // update before start leaves the time untouched.
        assertEquals("not started", "10:00", limiter.getStatusText());
        limiter.start();
        Game.sleep(1100);
        limiter.stop();
        // 600000 minus about 1100 milliseconds is 598.9 seconds, shown truncated as 9:58.
        assertEquals("9:58", limiter.getStatusText());
        long left = (Long) Game.field(limiter, "remaining");
        Game.sleep(300);
        limiter.update();
        // After stop, update must not change the remaining time.
        assertEquals(left, Game.field(limiter, "remaining"));
    }

    @Test
    public void savedTimeLoadsBackAndUsedUpTimeStopsPlay() throws Exception {
        DemoLimiter limiter = limiter();
        // 125000 milliseconds is shown as 2:05 once it is saved and loaded by a new limiter.
        Game.setField(limiter, "remaining", 125000L);
        assertTrue(limiter.saveState());
        assertEquals("2:05", limiter().getStatusText());
        noRecord();
        record(DemoLimiter.MODE_TIME, 0);
        assertFalse(limiter().isAllowed());
        assertEquals("Demo time expired|", limiter().getStatusText());
    }

    @Test
    public void launchesCountThisLaunchAndRunOut() throws Exception {
        record(DemoLimiter.MODE_LAUNCHES, 3);
        DemoLimiter limiter = limiter();
        assertTrue(limiter.isAllowed());
        // With 3 stored launches, this limiter shows 1 left. After saveState the next limiter
        // still allows play but shows it expired, and the one after that refuses.
        assertEquals("Demos left|1", limiter.getStatusText());
        assertTrue(limiter.saveState());
        DemoLimiter next = limiter();
        assertTrue(next.isAllowed());
        assertEquals("Demo expired|", next.getStatusText());
        next.saveState();
        assertFalse(limiter().isAllowed());
    }

    @Test
    public void levelAndUnlimitedRecordsAllowPlay() throws Exception {
        record(DemoLimiter.MODE_LEVELS, 0);
        assertTrue(limiter().isAllowed());
        assertEquals("Limited demo", limiter().getStatusText());
        noRecord();
        record(DemoLimiter.MODE_UNLIMITED, 0);
        assertTrue(limiter().isAllowed());
    }
}
