import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Abstract base class for game stages (levels).
 */
public abstract class Stage
{

    /**
     * Read once when Stage is initialized.
     */
    public static final int SCREEN_WIDTH = GameCanvas.screenWidth;
    public static final int SCREEN_HEIGHT = GameCanvas.screenHeight;

    /** Tick counter, wraps to 0 after 0x0FFFFFFF */
    public int frameCount;
    /** Optional background animation */
    public AnimationPlayer animation;
    /** Sprite groups loaded for this stage */
    public UnitGroup[] sprites;
    /** Active events in this stage */
    public Vector events = new Vector();

    /** Fire accuracy metrics */
    public int hitCount;
    public int attemptCount;

    /** Hook for subclasses, empty by default */
    public void dispose()
    {
    }

    /** Reset event list and counters */
    public void reset()
    {
        events.removeAllElements();
        resetCounters();
    }

    /** Hook for subclasses, empty by default */
    public void onExit()
    {
    }

    public final boolean hasNoSprites()
    {
        return sprites == null;
    }

    public final void tick()
    {
        // Wrapping keeps the counter non-negative.
        if (++frameCount > 0x0FFFFFFF)
        {
            frameCount = 0;
        }

        // Sprites move before events are tested against them.
        updateSprites();
        processEvents();
    }

    public final void render(Graphics g)
    {
        // Draw order sets layering, later calls painting over earlier ones.
        GameCanvas.setClip(g);

        g.setColor(0x000000);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        drawBackground(g);
        drawSprites(g);
        Match.instance.thrower.paint(g);
        drawEvents(g);
    }

    public final void drawBackground(Graphics g)
    {
        g.setColor(0x2C9DDF);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0xFFFF00);
        g.fillArc(-10, 40, 50, 40, 0, 360);
        g.setColor(0X5CD678);
        g.fillArc(GameCanvas.screenWidth - 40, 35, 50, 40, 0, 360);
        g.setColor(0x651D86);
        g.fillRect(0, 60, GameCanvas.screenWidth, 30);
        g.setColor(0x8937B8);
        // The lower band runs from y 90 to the bottom of the screen.
        g.fillRect(0, 60 + 30, GameCanvas.screenWidth, GameCanvas.screenHeight - 60 - 30);

        if (animation != null)
        {
            animation.draw(g, 0, 0);
        }
    }

    public final void updateSprites()
    {
        if (hasNoSprites())
        {
            return;
        }

        for (int i = 0; i < sprites.length; i++)
        {
            sprites[i].tick();
        }
    }

    public final void drawSprites(Graphics g)
    {
        if (hasNoSprites())
        {
            return;
        }

        for (int i = 0; i < sprites.length; i++)
        {
            sprites[i].paint(g);
        }
    }

    /** Activate sprite groups matching entry index */
    public final void wakeSprites(int entryIndex)
    {
        // sprites must not be null here; there is no hasNoSprites check.
        for (int i = 0; i < sprites.length; i++)
        {
            if (sprites[i].getEntryIndex() == entryIndex)
            {
                // Activate sprite
                sprites[i].finished = true;
                sprites[i].resetCounters();
            }
        }
    }

    /** Queue a new event */
    public final void addEvent(Mover mover)
    {
        events.addElement(mover);
    }

    public final boolean isEventQueueEmpty()
    {
        return events.isEmpty();
    }

    /** Update all active events and handle collisions */
    public final void processEvents()
    {
        // All movers update before any is dispatched, so collisions see this tick's positions.
        for (int i = 0; i < events.size(); i++)
        {
            Mover e = (Mover) events.elementAt(i);
            e.update();
        }

        // Handle completed events - check collisions
        for (int i = 0; i < events.size(); i++)
        {
            Mover e = (Mover) events.elementAt(i);
            if (e.isFinished())
            {
                // Dispatch runs before reset so the hit test uses the mover's final state.
                dispatchEvent(e);
                e.reset();
            }
        }

        // Remove at most one stopped event per tick
        for (boolean pending = true; pending; pending = false)
        {
            for (int i = 0; i < events.size(); i++)
            {
                Mover e = (Mover) events.elementAt(i);
                if (!e.running)
                {
                    // Breaking right after the removal avoids skipping the element that shifts
                    // into slot i; further stopped movers go on later ticks.
                    events.removeElement((Object) e);
                    break;
                }
            }
        }
    }

    /** Check if a finished event hit any sprite */
    public final void dispatchEvent(Mover mover)
    {
        // Track attempt
        attemptCount++;

        // Check collision
        if (sprites != null)
        {
            // Walks backwards so the group painted last, on top, is tested first; a mover scores
            // at most one hit.
            for (int i = sprites.length - 1; i >= 0; i--)
            {
                if (sprites[i].checkCollision(mover))
                {
                    hitCount++;
                    mover.finished = true;
                    break;
                }
            }
        }
    }

    public final void drawEvents(Graphics g)
    {
        GameCanvas.setClip(g);
        for (int i = 0; i < events.size(); i++)
        {
            Mover e = (Mover) events.elementAt(i);
            e.paint(g);
        }
    }

    /** Reset accuracy metrics */
    public final void resetCounters()
    {
        hitCount = 0;
        attemptCount = 0;
    }

    /** Get fire accuracy percentage */
    public final int getHitPercent()
    {
        // Integer percent, truncated: 2 hits in 3 attempts give 66. Zero attempts give 0 rather
        // than dividing by zero.
        return attemptCount == 0 ? 0 : hitCount * 100 / attemptCount;
    }

    public static LevelData getContext()
    {
        return Match.instance.levelList;
    }
}
