/*
 * Limits a demo build by launches, playing time or levels, taking the mode from application
 * properties and a record store. The constructor loads state: a DemoMode of ON first tries a saved
 * record, then DemoLevel, DemoLaunch and DemoTime in that order, and any other DemoMode leaves
 * play unlimited. Launch mode spends one launch while loading; time mode spends the milliseconds
 * between start and stop or update calls while running. saveState writes the mode and remaining
 * count back so the next launch continues from them, and isAllowed and getStatusText report the
 * state.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Demo mode limiter that can restrict gameplay based on launches, time, or levels.
 */
public final class DemoLimiter
{

    public static final int MODE_UNLIMITED = 0;
    public static final int MODE_LAUNCHES = 1;
    public static final int MODE_LEVELS = 2;
    public static final int MODE_TIME = 3;

    /**
     * Holds one of the MODE_ constants after construction; -1 only while loadState is still
     * choosing.
     */
    public int mode;
    /**
     * Units depend on mode: launches plus one, milliseconds, or the highest level allowed.
     */
    private long remaining;
    /**
     * -1 until the clock is first read; in launch mode it also marks that this launch has been
     * counted.
     */
    private long lastTick;
    private boolean running;

    private MIDlet midlet;

    public DemoLimiter(MIDlet _midlet)
    {
        midlet = _midlet;
        mode = -1;
        remaining = -1;
        lastTick = -1;
        running = false;

        readProperty("DemoURL");

        loadState();
    }

    private void loadState()
    {
        String demoModeProp = readProperty("DemoMode");
        // readProperty yields an empty string when the property is absent, so a missing DemoMode
        // means unlimited play.
        if (demoModeProp.toUpperCase().equals("ON"))
        {
            mode = -1;
        }
        else
        {
            mode = MODE_UNLIMITED;
        }

        // Check saved record
        if (mode == -1)
        {
            RecordStore rs = null;
            try
            {
                rs = RecordStore.openRecordStore("demoMode", false);
                RecordEnumeration re = rs.enumerateRecords(null, null, false);
                // A saved record overrides the properties: byte 0 is the mode and bytes 1 to 4 are
                // the remaining count, most significant byte first.
                if (re.hasNextElement())
                {
                    byte[] rec = rs.getRecord(re.nextRecordId());
                    mode = rec[0];
                    remaining = readLong(rec, 1);
                }
            }
            catch (Exception e)
            {
            }
            try
            {
                rs.closeRecordStore();
            }
            catch (Exception e)
            {
            }
        }

        if (mode == -1)
        {
            long demoLevel = -1;
            try
            {
                demoLevel = Long.parseLong(readProperty("DemoLevel"));
            }
            catch (Exception e)
            {
            }
            if (demoLevel > 0)
            {
                remaining = demoLevel;
                mode = MODE_LEVELS;
            }
        }

        if (mode == -1)
        {
            long demoLaunch = -1;
            try
            {
                demoLaunch = Long.parseLong(readProperty("DemoLaunch"));
            }
            catch (Exception e)
            {
            }
            if (demoLaunch > 0)
            {
                // One extra launch is stored because loading this launch spends one: DemoLaunch 3
                // stores 4, and update leaves 3.
                remaining = demoLaunch + 1;
                mode = MODE_LAUNCHES;
            }
        }

        if (mode == -1)
        {
            long demoTime = -1;
            try
            {
                demoTime = Long.parseLong(readProperty("DemoTime"));
            }
            catch (Exception e)
            {
            }
            if (demoTime > 0)
            {
                // Minutes to milliseconds: DemoTime 5 gives 300000.
                remaining = demoTime * 60 * 1000;
                mode = MODE_TIME;
            }
        }

        if (mode == -1)
        {
            mode = MODE_UNLIMITED;
        }

        if (mode == MODE_LAUNCHES)
        {
            update();
        }
    }

    public final boolean saveState()
    {
        boolean success = false;
        // Only time and launch modes change at runtime, so only they are written; other modes
        // report success without touching storage.
        if ((mode == MODE_TIME) || (mode == MODE_LAUNCHES))
        {
            RecordStore rs = null;
            byte[] rec = null;
            byte[] val = new byte[5];
            val = toBytes(remaining);
            rec = new byte[5];
            rec[0] = (byte) mode;
            rec[1] = val[0];
            rec[2] = val[1];
            rec[3] = val[2];
            rec[4] = val[3];
            try
            {
                // The store is deleted and recreated so it holds a single record, the one
                // loadState reads first.
                RecordStore.deleteRecordStore("demoMode");
            }
            catch (Exception e)
            {
            }
            try
            {
                rs = RecordStore.openRecordStore("demoMode", true);
                rs.addRecord(rec, 0, rec.length);
                success = true;
            }
            catch (Exception e)
            {
            }
            try
            {
                rs.closeRecordStore();
            }
            catch (Exception e)
            {
            }
        }
        else
        {
            success = true;
        }
        return success;
    }

    public final void stop()
    {
        update();
        running = false;
    }

    public final void start()
    {
        lastTick = System.currentTimeMillis();
        running = true;
    }

    public final void update()
    {
        long now = System.currentTimeMillis();
        switch (mode)
        {
            case MODE_TIME:
            {
                // The first reading only sets the reference time; nothing is spent until a later
                // call made while running.
                if (lastTick == -1)
                {
                    lastTick = now;
                    return;
                }
                if (running)
                {
                    remaining -= now - lastTick;
                    lastTick = now;
                    if (remaining < 0)
                    {
                        remaining = 0;
                    }
                }
                break;
            }
            case MODE_LAUNCHES:
            {
                // lastTick doubles as a flag, so one DemoLimiter spends at most one launch however
                // often update runs.
                if (lastTick == -1)
                {
                    --remaining;
                    lastTick = now;
                    if (remaining < 0)
                    {
                        remaining = 0;
                    }
                }
                break;
            }
        }
    }

    public final boolean isAllowed()
    {
        return isAvailable(0);
    }

    private boolean isAvailable(int rec)
    {
        boolean ok = false;
        switch (mode)
        {
            case MODE_TIME:
            case MODE_LAUNCHES:
            {
                ok = remaining > 0;
                break;
            }
            case MODE_LEVELS:
            {
                // In level mode rec is a level number, allowed while it does not exceed remaining;
                // isAllowed passes 0.
                ok = rec <= remaining;
                break;
            }
            case MODE_UNLIMITED:
            {
                ok = true;
                break;
            }
        }
        return ok;
    }

    public final String getStatusText()
    {
        String status = "Demo expired|";
        switch (mode)
        {
            case MODE_TIME:
            {
                if (remaining > 0)
                {
                    // Milliseconds to m:ss: 125000 gives 2 minutes and 5 seconds, shown as "2:05".
                    long min = remaining / 60000;
                    long sec = remaining / 1000 % 60;
                    String secs;
                    if (sec < 10)
                    {
                        secs = "0" + sec;
                    }
                    else
                    {
                        secs = "" + sec;
                    }
                    status = "" + min + ":" + secs;
                }
                else
                {
                    status = "Demo time expired|";
                }
                break;
            }
            case MODE_LEVELS:
            {
                status = "Limited demo";
                break;
            }
            case MODE_LAUNCHES:
            {
                // Shows the stored count minus one: with remaining 3 after loading, the text is
                // "Demos left|2".
                if (remaining - 1 > 0)
                {
                    status = "Demos left|" + (remaining - 1);
                }
                else
                {
                    status = "Demo expired|";
                }
                break;
            }
        }
        return status;
    }

    /**
     * Keeps only the low 32 bits of n, most significant byte first; readLong reverses it.
     */
    private static byte[] toBytes(long n)
    {
        byte[] b = new byte[4];
        b[0] = (byte) (n >> 24);
        b[1] = (byte) (n >> 16);
        b[2] = (byte) (n >> 8);
        b[3] = (byte) n;
        return b;
    }

    private static long readLong(byte[] buffer, int offset)
    {
        return ((buffer[offset + 0] & 0xFF) << 24) | ((buffer[offset + 1] & 0xFF) << 16) | ((buffer[offset + 2] & 0xFF) << 8) | ((buffer[offset + 3] & 0xFF) << 0);
    }

    public final String readProperty(String key)
    {
        String value = "";
        try
        {
            // Any failure, including a missing property, leaves the empty string.
            value = midlet.getAppProperty(key).trim();
        }
        catch (Exception e)
        {
        }
        return value;
    }
}
