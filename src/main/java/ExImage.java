/*
 * Draws single frames cut from one image, using the whole image when frameCount is 1 and a
 * rectangle from frames otherwise. Each draw saves the current clip into shared static fields,
 * narrows it to the frame's box intersected with that clip, draws the whole image shifted so the
 * frame lands at the target point, and then restores the saved clip. Flip requests go through
 * drawTransformed, which uses Nokia's DirectGraphics to flip or rotate the image and works out
 * where the flipped rectangle ends up.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ExImage
{

    /**
     * Clip saved by saveClip and read by setIntersectClip and restoreClip; being static, it is
     * shared by every instance, so draws must not nest.
     */
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;

    public Image image;
    /**
     * <p>Frame rectangles inside the image.<br>
     * Access format: <code>x = frames[frame][offset]</code><br>
     * Frame parameters:<br>
     * 0: Left X<br>
     * 1: Top Y<br>
     * 2: Width<br>
     * 3: Height</p>
     */
    public short[][] frames;
    /**
     * Total number of frames in this graph.
     */
    public short frameCount;

    /**
     * Release all allocated images & frames.
     */
    public final void dispose()
    {
        // disposing image;
        clearImage();

        // disposing frames
        frames = null;
    }

    private void clearImage()
    {
        image = null;
    }

    /**
     * Returns the width of a specified frame.
     */
    public final int getFrameWidth(int frame)
    {
        // Out-of-range frames give -1 rather than throwing; a single-frame image reports its full
        // size and ignores frames.
        if (frame < 0 || frame >= frameCount)
        {
            return -1;
        }
        if (frameCount == 1)
        {
            return image.getWidth();
        }
        return frames[frame][2];
    }

    /**
     * Returns the height of a specified frame.
     */
    public final int getFrameHeight(int frame)
    {
        if (frame < 0 || frame >= frameCount)
        {
            return -1;
        }
        if (frameCount == 1)
        {
            return image.getHeight();
        }
        return frames[frame][3];
    }

    private static final void saveClip(Graphics g)
    {
        // Copies the Graphics clip into the static fields so setIntersectClip and restoreClip can
        // use it.
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
    }

    private static final void restoreClip(Graphics g)
    {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Intersects the given box with the saved clip, so saveClip must run first: clip (0,0,100,100)
     * and box (90,10,20,20) give (90,10,10,20).
     */
    private static final void setIntersectClip(Graphics g, int x, int y, int width, int height)
    {  
        int aX = (x < clipX) ? clipX : x;
        int aY = (y < clipY) ? clipY : y;
        int aW = ((x + width) < (clipX + clipWidth)) ? ((x + width) - aX) : ((clipX + clipWidth) - aX);
        int aH = ((y + height) < (clipY + clipHeight)) ? ((y + height) - aY) : ((clipY + clipHeight) - aY);
        g.setClip(aX, aY, aW, aH);
    }

    /**
     * Draws a region of the image with a transform numbered like MIDP's Sprite.TRANS_* constants
     * (0: none, 1: mirror rot180, 2: mirror, 3: rot180, 4: mirror rot270, 5: rot90, 6: rot270, 7: mirror rot90).
     */
    private static void drawTransformed(Graphics g, Image image, int x, int y, int width, int height, 
        int transform, int drawX, int drawY)
    {
        saveClip(g);
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        switch (transform)
        {
            case 0:
            {
                setIntersectClip(g, drawX, drawY, width, height);
                // The whole image is shifted back by the frame's corner so frame pixel (x, y)
                // lands at (drawX, drawY) and the clip hides the rest: a frame at (16,0) drawn at
                // 50 puts the image at 34.
                dg.drawImage(image, drawX - x, drawY - y, 0, 0);
                break;
            }
            case 1:
            {
                setIntersectClip(g, drawX, drawY, width, height);
                dg.drawImage(image, drawX - x, drawY - (image.getHeight() - (y + height)),
                 0, DirectGraphics.FLIP_VERTICAL);
                break;
            }
            case 2:
            {
                setIntersectClip(g, drawX, drawY, width, height);
                // After a horizontal flip the frame's left edge sits at imageWidth - (x + width):
                // width 64 with a frame at x 16, width 16 gives 32, so the image is drawn at drawX
                // - 32.
                dg.drawImage(image, drawX - (image.getWidth() - (x + width)), drawY - y, 0, DirectGraphics.FLIP_HORIZONTAL);
                break;
            }
            case 3:
            {
                setIntersectClip(g, drawX, drawY, width, height);
                dg.drawImage(image, drawX - (image.getWidth() - (x + width)),
                 drawY - (image.getHeight() - (y + height)),
                 0, DirectGraphics.ROTATE_180);
                break;
            }
            case 4:
            {
                // Quarter turns swap the frame's sides, so the clip box is height wide and width
                // tall.
                setIntersectClip(g, drawX, drawY, height, width);
                dg.drawImage(image, drawY - y, drawX - x, 0, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270);
                break;
            }
            case 5:
            {
                setIntersectClip(g, drawX, drawY, height, width);
                dg.drawImage(image, drawX - (image.getHeight() - (y + height)), drawY - x,
                 0, DirectGraphics.ROTATE_270);
                break;
            }
            case 6:
            {
                setIntersectClip(g, drawX, drawY, height, width);
                dg.drawImage(image, drawX - y, drawY - (image.getWidth() - (x + width)),
                 0, DirectGraphics.ROTATE_90);
                break;
            }
            case 7:
            {
                setIntersectClip(g, drawX, drawY, height, width);
                dg.drawImage(image, drawX - (image.getHeight() - (y + height)), drawY - (image.getWidth() - (x + width)),
                 0, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90);
                break;
            }
            // Unknown transform codes draw untransformed, as in case 0.
            default:
            {
                setIntersectClip(g, drawX, drawY, width, height);
                dg.drawImage(image, drawX - x, drawY - y, 0, 0);
                break;
            }
        }
         // Puts back the clip saved at the start, leaving the caller's clip as it was.
         restoreClip(g);
    }

    /**
     * Draw a specified frame.
     * 
     * @param g      graphics object (on which graphic to display frames).
     * @param frame  frame index, starting from 0 to max frame count - 1.
     * @param x      x position (in pixel).
     * @param y      y position (in pixel).
     * @param transform flip flags (1: horizontal, 2: vertical, 3: both).
     */
    public final void drawFrame(Graphics g, int frame, int x, int y, int transform)
    {
        if (frame < 0 || frame >= frameCount)
        {
            // Unlike getFrameWidth, drawing an out-of-range frame throws.
            throw new IndexOutOfBoundsException("the index [" + frame + "] is not valid for this eximage with the total frame [" + frameCount + "].");
        }

        // Flip flags map to drawTransformed codes: 1 (horizontal) to 2 (mirror), 2 (vertical) to 1
        // (mirror rot180, a vertical flip), and 3 to 3 (rot180, both flips); any other value draws
        // nothing.
        switch (transform)
        {
            case 0:
            {
                saveClip(g);
                // A one-frame image ignores frames and draws at full size.
                if (frameCount == 1)
                {
                    setIntersectClip(g, x, y, image.getWidth(), image.getHeight());
                    g.drawImage(image, x, y, 0);
                }
                else
                {
                    setIntersectClip(g, x, y, frames[frame][2], frames[frame][3]);
                    // Uses the same offset trick as drawTransformed case 0, with plain Graphics
                    // since no flip is needed.
                    g.drawImage(image, x - frames[frame][0], y - frames[frame][1], 0);
                }
                restoreClip(g);
                break;
            }
            case 1:
            {
                if (frameCount == 1)
                {
                    drawTransformed(g, image, 0, 0, image.getWidth(), image.getHeight(), 2, x, y);
                }
                else
                {
                    drawTransformed(g, image, frames[frame][0], frames[frame][1], frames[frame][2], frames[frame][3], 2, x, y);
                }
                break;
            }
            case 2:
            {
                if (frameCount == 1)
                {
                    drawTransformed(g, image, 0, 0, image.getWidth(), image.getHeight(), 1, x, y);
                }
                else
                {
                    drawTransformed(g, image, frames[frame][0], frames[frame][1], frames[frame][2], frames[frame][3], 1, x, y);
                }
                break;
            }
            case 3:
            {
                if (frameCount == 1)
                {
                    drawTransformed(g, image, 0, 0, image.getWidth(), image.getHeight(), 3, x, y);
                }
                else
                {
                    drawTransformed(g, image, frames[frame][0], frames[frame][1], frames[frame][2], frames[frame][3], 3, x, y);
                }
                break;
            }
        }
    }
}
