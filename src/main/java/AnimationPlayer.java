/*
 * Plays one frame sequence of a SpriteSheet, where each step names a frame built from several
 * image parts, each with its own offset and transform. The constructor selects step 0 and adds up
 * the sequence length in ticks. nextFrame or previousFrame, called once per tick, count down the
 * step's delay and then move through setFrame, which checks the index and reloads the delay.
 * drawFrame paints every part of the current step, mirrored around the base point when the flags
 * ask for it.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimationPlayer
{

    /**
     * Read as parallel tables: sequenceFrames maps a step to a frame id, and partImages,
     * partFrames, partOffsetsX/Y and partTransforms are indexed by that id, then by part.
     */
    private SpriteSheet data;
    private int animIndex;
    /**
     * Index of the current step in the sequence, not a frame id; setFrame keeps it in range.
     */
    public short frameIndex;
    private int delay;

    public boolean looping = true;
    public boolean finished = false;

    public int totalTicks;

    public AnimationPlayer(SpriteSheet data, int sequenceIndex)
    {
        this.data = data;
        this.animIndex = sequenceIndex;

        setFrame(0);

        computeTotalTicks();

        applyFrame();
    }

    private void applyFrame()
    {
        int size = data.partImages[data.sequenceFrames[animIndex][0]].length;
        for (short i=0;i<size;++i)
        {
            data.sprites[data.partImages[data.sequenceFrames[animIndex][0]][i]].getFrameWidth(data.partFrames[data.sequenceFrames[animIndex][0]][i]);
        }
    }

    public final int getFrameCount()
    {
        return data.sequenceFrames[animIndex].length;
    }

    private void computeTotalTicks()
    {
        totalTicks = 0;
        for (int i = 0; i < getFrameCount(); i++)
        {
            // Each step shows for its delay plus one ticks: delays {0,2,1} give 1 + 3 + 2 = 6.
            totalTicks += data.sequenceDelays[animIndex][i] + 1;
        }
    }

    private boolean isFirstFrame()
    {
        return frameIndex == 0;
    }

    private boolean isLastFrame()
    {
        return frameIndex == data.sequenceFrames[animIndex].length - 1;
    }

    public final void drawFrame(Graphics g, int baseX, int baseY, int mirrorFlags)
    {
            
            // Number of parts in the current step's frame; parts are drawn in order, so later
            // parts paint over earlier ones.
            int size = data.partImages[data.sequenceFrames[animIndex][frameIndex]].length;

            for (short i=0;i<size;++i)
            {
                // Sprite sheet and frame used by this part
                ExImage sprite = data.sprites[data.partImages[data.sequenceFrames[animIndex][frameIndex]][i]];
                byte spriteFrame = data.partFrames[data.sequenceFrames[animIndex][frameIndex]][i];

                // Part offset
                int ox = data.partOffsetsX[data.sequenceFrames[animIndex][frameIndex]][i];
                int oy = data.partOffsetsY[data.sequenceFrames[animIndex][frameIndex]][i];

                // Combine the part's transform with the mirror flags
                int trans = mirrorFlags ^ data.partTransforms[data.sequenceFrames[animIndex][frameIndex]][i];

                // Adjust for horizontal / vertical mirroring
                if ((mirrorFlags & 1) != 0)
                {
                    // Mirrors the part's box around baseX: offset 5 with width 10 spans 5..15, and
                    // the new offset -15 spans -15..-5.
                    ox = -ox - sprite.getFrameWidth(spriteFrame);
                }

                if ((mirrorFlags & 2) != 0)
                {
                    oy = -oy - sprite.getFrameHeight(spriteFrame);
                }

                // Display frame
                sprite.drawFrame(g, spriteFrame, baseX + ox, baseY + oy, trans);
            }
        }
    
    public final void draw(Graphics g, int x, int y)
    {
        drawFrame(g, x, y, 0);
    }

    public final void nextFrame()
    {
        // The delay counts down first; the step changes when it reaches 0 and setFrame reloads it,
        // so each step lasts its delay plus one calls.
        if (delay == 0)
        {
            // At the end a looping player wraps to step 0; otherwise it stays on the last step,
            // and each later call sets finished again.
            if (isLastFrame())
            {
                if (looping)
                {
                    setFrame(0);
                }
                else
                {
                    finished = true;
                }
            }
            else
            {
                setFrame(frameIndex + 1);
            }
        }
        else
        {
            --delay;
        }
    }

    /**
     * Mirror of nextFrame: counts the delay down, then steps back, wrapping from step 0 to the
     * last step when looping.
     */
    public final void previousFrame()
    {
        if (delay == 0)
        {
            if (isFirstFrame())
            {
                if (looping)
                {
                    setFrame(data.sequenceFrames[animIndex].length - 1);
                }
                else
                {
                    finished = true;
                }
            }
            else
            {
                setFrame(frameIndex - 1);
            }
        }
        else
        {
            --delay;
        }
    }

    public final void setFrame(int frameIndex)
    {
        if (frameIndex < 0 || frameIndex >= getFrameCount())
        {
            throw new IndexOutOfBoundsException("the index [" + frameIndex + "] is not valid for this animation with the total frame [" + getFrameCount() + "].");
        }
        finished = false;
        this.frameIndex = (short) frameIndex;
        // Every move to a step, including a wrap, restarts that step's own delay.
        delay = data.sequenceDelays[animIndex][this.frameIndex];
    }
}
