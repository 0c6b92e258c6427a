/**
 * A countdown timer that tracks elapsed game time.
 */
public final class CountdownTimer
{

    /**
     * Remaining time in frames: whole seconds left times GameCanvas.fps, so it drops in steps of
     * fps.
     */
    public int ticks;
    private int duration;
    /**
     * -1 marks a timer not yet started; the first tick after reset takes the clock from there.
     */
    private long startMillis = -1;
    private long pauseStart;
    private boolean paused;

    public final void reset(int _duration)
    {
        duration = _duration;
        ticks = GameCanvas.fps * duration;
        startMillis = -1;
        paused = false;
    }

    public final void tick()
    {
        if (startMillis < 0)
        {
            startMillis = System.currentTimeMillis();
        }

        // Counts whole seconds since the start: with duration 60 and 2.5 s elapsed, elapsed is 2
        // and ticks becomes 58 * fps, never below 0.
        long elapsed = (System.currentTimeMillis() - startMillis) / 1000;
        long remaining = duration - elapsed;

        if (remaining < 0)
        {
            remaining = 0;
        }

        ticks = (int) (remaining * GameCanvas.fps);
    }

    public final void beginPause()
    {
        if (paused)
        {
            return;
        }
        pauseStart = System.currentTimeMillis();
    }

    public final void endPause()
    {
        if (paused)
        {
            return;
        }
        if (startMillis > 0)
        {
            // Pushes the start forward by the length of the pause, so tick does not count paused
            // time.
            startMillis += System.currentTimeMillis() - pauseStart;
        }
    }

    public final void pause()
    {
        beginPause();
        paused = true;
    }

    public final void resume()
    {
        // Only a paused timer resumes, once.
        if (!paused)
        {
            return;
        }
        paused = false;
        endPause();
    }

    /**
     * True once tick has clamped the time to 0, or right after reset with a duration of 0 or less.
     */
    public final boolean isExpired()
    {
        return ticks <= 0;
    }

    private int getRemainingSeconds()
    {
        return ticks / GameCanvas.fps;
    }

    public final String toString()
    {
        return formatTime(getRemainingSeconds());
    }

    /**
     * Formats seconds as two-digit minutes and seconds: 125 gives "02:05".
     */
    public static String formatTime(int duration)
    {
        int min = duration / 60;
        int sec = duration % 60;
        StringBuffer sb = new StringBuffer();
        sb.append(min < 10 ? "0" + min : "" + min);
        sb.append(":");
        sb.append((sec < 10 ? "0" + sec : "" + sec));
        return sb.toString();
    }
}
