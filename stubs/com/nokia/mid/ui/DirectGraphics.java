// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: draws an image
// flipped and turned counter-clockwise through MIDP 2.0's Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    /**
     * The Sprite transform for each count of counter-clockwise quarter turns, unflipped, then
     * flipped horizontally, then vertically. The turn is applied first and the flip after it.
     */
    private static final int[][] TRANSFORMS = {
        {Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90},
        {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270},
        {Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90},
    };

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int turns = (manipulation & 0x0FFF) % 360 / 90;
        int flip = manipulation & (FLIP_HORIZONTAL | FLIP_VERTICAL);
        // Both flips together are a half turn.
        if (flip == (FLIP_HORIZONTAL | FLIP_VERTICAL)) {
            turns += 2;
            flip = 0;
        }
        int row = flip == FLIP_HORIZONTAL ? 1 : flip == FLIP_VERTICAL ? 2 : 0;
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), TRANSFORMS[row][turns % 4], x, y,
                anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }
}
