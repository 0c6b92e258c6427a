/*
 * Draws and drives a popup dialog in one of five modes: a list of choices, a free or message text
 * box, a card carousel, or a text line with an image above it. The constructors fix the box and
 * the mode. render dispatches on the mode to the paint helpers. handleInput reads GameCanvas keys
 * and returns a chosen index, Integer.MIN_VALUE for the back key, Integer.MAX_VALUE for action in
 * the free and message modes, -2147483647 when the line pager ends, or -1 when no key settles it.
 * In card mode, handleInput and paintCard share selected and the slide offsets, so a left or right
 * key starts a slide that the following paints shrink.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Represents a popup panel with multiple choices.
 */

public final class Balloon {
    /** Dialog modes. */
    static final int MODE_CHOICES = 0;
    static final int MODE_FREE    = 1;
    static final int MODE_MESSAGE = 2;
    static final int MODE_CARD    = 3;
    static final int MODE_LINE    = 4;
    
    
    /**
     * mode is one of the MODE constants. x, y, width and height are the box handed to the
     * drawing calls.
     */
    private int mode;
    private int x;
    private int y;
    private int width;
    private int height;
    
    /**
     * Labels for the choices mode; the card constructor instead creates eight empty slots, and
     * their count alone sets how many cards wrap around.
     */
    private String[] choices;
    /**
     * Created only by the text constructor; the free, message and line modes paint it and pass
     * keys to it, so those modes need that constructor.
     */
    private TextPager textBox;
    
    /**
     * Shared by every instance and loaded on the first construction; after releaseImages clears
     * it, the next construction loads it again.
     */
    private static Image pointerImage;
    /**
     * Supplies each card's state, cost, name, label and type, indexed by selected; read by
     * paintCard and refreshSoftkeys.
     */
    public LevelData world;
    /**
     * Card art; setSelectionIndex picks its frame before each draw in paintCard.
     */
    private AnimationPlayer sprite;
    /**
     * Current choice or card; handleInput wraps it at both ends of choices.
     */
    private int selected;
    /**
     * Loaded by the first line-mode construction and drawn above the box by paintBuzz.
     */
    private static Image buzzImage;

    /**
     * One static save slot for drawArrow, so saveClip and restoreClip must pair with no other save
     * between them.
     */
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    
    /**
     * Card-mode slide offsets: -100 means idle, and any value of 0 or more is a slide that
     * paintCard lowers by 6 per paint until it drops below 0.
     */
    private int shakeLeft;
    private int shakeRight;
    /**
     * One 98 by lineHeight+6 image shared by all instances and created on the first renderMessage;
     * hasBackBuffer says whether this instance paints it.
     */
    private static Image backBuffer;
    private boolean hasBackBuffer;

    /**
     * Shared setup that every public constructor calls first; the selection starts at 0, with no
     * slide and no back buffer.
     */
    private Balloon(int mode, int x, int y, int width, int height) {
        this.mode   = mode;
        this.x      = x;
        this.y      = y;
        this.width  = width;
        this.height = height;
        
        selected = 0;
        if (pointerImage == null) {
            pointerImage = GameScreen.loadImage("/balloon.png");           
        }
        resetShake();
        hasBackBuffer = false;
    }

    // AnimationPlayer constructor
    public Balloon(int mode, int x, int y, int width, int height, LevelData level, AnimationPlayer sprite) {
        this(mode, x, y, width, height);

        this.world   = level;
        this.sprite = sprite;
        
        // Eight card slots whose entries stay null; only the length matters, both for wrapping and
        // as the first state frame in setSelectionIndex.
        choices = new String[8];        
        // Must come after world is assigned, since it reads the state of card 0.
        refreshSoftkeys();
    }
    
    // Free-form choice constructor.
    public Balloon(int mode, int x, int y, int width, int height, String[] choices) {
        this(mode, x, y, width, height);
        this.choices = choices;
        
    }

    // Text box constructor.
    public Balloon(int mode, int x, int y, int width, int height, String text) {
        this(mode, x, y, width, height);
        // The pager sits 5 pixels inside each edge, so a 100 by 60 box at (10, 20) puts the text
        // area at (15, 25), 90 by 50.
        textBox = new TextPager(text, x + 5, y + 5, 
            width - 10, height - 10, GameScreen.font);
        // Line mode pages downward with up disabled; the other text modes do the reverse.
        if (mode == MODE_LINE) {
            textBox.downEnabled = true;
            textBox.upEnabled   = false;
            textBox.align = 0;
            if (buzzImage == null) {
                buzzImage = GameScreen.loadImage("/buzz.png");
            }
        }
        else {
            textBox.align = 0;
            textBox.downEnabled = false;
            textBox.upEnabled = true;
        }
    }
    
    /**
     * A mode outside the five constants draws nothing.
     */
    public final void render(Graphics g) {
        switch (mode) {
            case MODE_CHOICES: 
                paintChoices(g);
                break;
                
            case MODE_FREE:
                GameScreen.drawBox(g, x, y, width, height);
                textBox.paint(g);
                // Painted after the text so the rotated message panel lies on top of it.
                if (hasBackBuffer) {
                    paintBackBuffer(g);
                }
                break;
                
            case MODE_MESSAGE:
                GameScreen.drawBox(g, x, y, width, height);
                textBox.paint(g);
                break;

            case MODE_CARD:
                paintCard(g);
                break;

            case MODE_LINE:
                paintBuzz(g);
                GameScreen.drawBox(g, x, y, width, height);
                textBox.paint(g);
                break;
        }
    }
    
    // Processes dialog input and returns 
    // the index of the selected option
    public final int handleInput() {
        // Every exit clears the keys first, whether it returns a result or falls through to -1.
        switch (mode) {
            case MODE_CHOICES:            
                if (GameCanvas.isKeyDown(1)) {
                    // Pre-decrement, then wrap: with 3 choices, 0 becomes -1 and wraps to 2.
                    selected = --selected < 0 ? choices.length-1 : selected;
                } else
                // Scroll down
                if (GameCanvas.isKeyDown(2)) {
                    // With 3 choices, 2 becomes 3, which is past the last index 2, so it wraps to
                    // 0.
                    selected = ++selected > choices.length-1 ? 0 : selected;
                } else
                // Dialog Choices
                if (GameCanvas.isKeyDown(256) || GameCanvas.isKeyDown(1024)) {
                    GameCanvas.clearKeys();
                    return selected;
                } else
                if (GameCanvas.isKeyDown(2048)) {
                    GameCanvas.clearKeys();
                    // The back key returns Integer.MIN_VALUE, which no index can equal.
                    return Integer.MIN_VALUE;
                }
                break;
                
            case MODE_MESSAGE:
            case MODE_FREE: 
                if (GameCanvas.isActionDown()) {
                    GameCanvas.clearKeys();
                    // These modes have no choices, so the action key returns Integer.MAX_VALUE in
                    // place of an index.
                    return Integer.MAX_VALUE;                    
                } else if (GameCanvas.isKeyDown(2048)) {
                    GameCanvas.clearKeys();
                    return Integer.MIN_VALUE;
                }
                // Other keys go to the pager; its return value is not used in these modes.
                textBox.handleInput();
                break;
                
            case MODE_CARD: 
                if (GameCanvas.isKeyDown(4)) {
                    // Both offsets are cleared first so that only the new direction animates;
                    // paintCard tests shakeLeft before shakeRight.
                    resetShake();
                    // Starts a slide of half the box width, shrinking by 6 per paint. With width
                    // 96 it starts at 48 and lasts 9 paints.
                    shakeLeft = this.width >> 1;
                    
                    selected = --selected < 0 ? choices.length - 1 : selected;                    
                    // Runs after each change of selected so the softkeys match the new card's
                    // state.
                    refreshSoftkeys();
                } else if (GameCanvas.isKeyDown(8)) {
                    resetShake();
                    shakeRight = this.width >> 1;
                    
                    selected = ++selected > choices.length - 1 ? 0 : selected;
                    refreshSoftkeys();
                } else if (GameCanvas.isKeyDown(256) 
                    || GameCanvas.isKeyDown(1024)) {
                    resetShake();
                    GameCanvas.clearKeys();
                    return selected;
                } else if (GameCanvas.isKeyDown(2048)) {
                    resetShake();
                    GameCanvas.clearKeys();
                    return Integer.MIN_VALUE;
                }
                break;
                
            case MODE_LINE: 
                // A true return from the pager ends the line; -2147483647 is one above
                // Integer.MIN_VALUE, so callers can tell it from the back key.
                if (this.textBox.handleInput()) {
                    GameCanvas.clearKeys();
                    return -2147483647;
                }
                break;
        }
        GameCanvas.clearKeys();
        return -1;
    }
    
    // ==========================================================================
    private final void paintChoices(Graphics g) {
        // Drawn first so the option boxes lie over the message panel.
        if (hasBackBuffer) {
            paintBackBuffer(g);                        
        }

        int N = this.choices.length;
        int optW = GameScreen.lineHeight + 8;
        int optH = GameScreen.lineHeight + 4;
        int oy = this.y + ((this.height - N*optW) >> 1);
        for (int i = 0; i < N; i++) {
            GameScreen.drawBox(g, 
                this.x + ((this.width - 98) >> 1), 
                oy,  98,  optH);
            String s = choices[i];
            
            // Text is centered on the dialog's width and set (optH - lineHeight) >> 1 below the
            // box top, which is 2 pixels because optH is lineHeight+4.
            GameScreen.drawText(g, s, x + (width >> 1), oy + ((optH - GameScreen.lineHeight) >> 1), 
                Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);

            // selection pointer at the left of the option box
            if (selected == i) {
                // The pointer's center sits 6 pixels in from the box's left edge, halfway down the
                // box.
                g.drawImage(pointerImage, this.x + ((this.width - 98) >> 1) + 6, 
                    oy + (optH >> 1), Graphics.HCENTER | Graphics.VCENTER);
            }
            oy += optW;
        }
    }    

    /**
     * Draws one arrow cut from a softkey sheet: directions 0 and 1 use sheet 0 with rectangles
     * from iconRectsA, and 2 and 3 use sheet 1 with iconRectsB. Each rectangle row gives the
     * source x, y, width and height; dark picks row 1 instead of row 0. The clip limits drawing to
     * that rectangle and is restored afterwards.
     */
    public static final void drawArrow(Graphics g, int x, int y, int dir, boolean dark) {
        saveClip(g);
        
        final byte[][] imagesA = GameScreen.iconRectsA;
        final byte[][] imagesB = GameScreen.iconRectsB;        
        
        // x is the arrow's center: the left edge comes from half the width in row 1, so a width of
        // 10 puts it 5 pixels left of x.
        int x2 = (dir == 0 || dir == 1) ? x - (imagesA[1][2] >> 1) : x - (imagesB[1][2] >> 1);
        int light = dark ? 1 : 0;
        Image i2; 
        DirectGraphics dg;
        
        switch (dir) {
            case 0:
                i2 = GameScreen.softkeyImages[0];
                g.setClip(x2, y, imagesA[light][2], imagesA[light][3]);
                g.drawImage(i2, x2 - imagesA[light][0], y - imagesA[light][1], Graphics.LEFT | Graphics.TOP);
                break;
                        
            case 1: // mirrored vertically
                i2 = GameScreen.softkeyImages[0];
                g.setClip(x2, y, imagesA[light][2], imagesA[light][3]);
                dg = DirectUtils.getDirectGraphics(g);
                dg.drawImage(i2, x2 - imagesA[light][0], y - imagesA[light][1], Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_VERTICAL);
                break;

            case 2: // left
                i2 = GameScreen.softkeyImages[1];
                g.setClip(x2, y, imagesB[light][2], imagesB[light][3]);
                g.drawImage(i2, x2 - imagesB[light][0], y - imagesB[light][1], Graphics.LEFT | Graphics.TOP);
                break;
            
            case 3: // right, mirrored horizontally
                i2 = GameScreen.softkeyImages[1];
                // For the same dark flag, direction 3 reads the other row than direction 2 does.
                light = light == 1 ? 0 : 1;
                dg = DirectUtils.getDirectGraphics(g);
                g.setClip(x2, y, imagesB[light][2], imagesB[light][3]);
                dg.drawImage(i2, x2 - imagesB[light][0], y - imagesB[light][1], Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
                break;
        }
        restoreClip(g);
    }    
    
    private static void saveClip(Graphics g) {
        clipX      = g.getClipX();
        clipY      = g.getClipY(); 
        clipWidth  = g.getClipWidth(); 
        clipHeight = g.getClipHeight();
    }
    
    private static void restoreClip(Graphics g) {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * -100 marks idle because paintCard animates only while an offset is 0 or more.
     */
    private final void resetShake() {
        shakeLeft = -100;
        shakeRight = -100;
    }
    
    /**
     * Draws the current card at the dialog center, or two cards ww = width/2 + 20 apart during a
     * slide, then the arrows, tag, title, cost and description. Each paint lowers the active
     * offset by 6 before drawing.
     */
    private final void paintCard(Graphics g) {
        final int cx = this.x + (this.width >> 1);
        final int cy = this.y + (this.height >> 1);

        int ww = (this.width >> 1) + 20;
        
        if (shakeLeft >= 0) {
            shakeLeft -= 6;
            
            // Left slide with width 96: ww is 68, and the first paint lowers shakeLeft to 42, so
            // off is 26. The card at selected+1 is drawn at cx+26 and selected at cx-42. At the
            // last paint (shakeLeft -6) they reach cx+74 and cx+6, and the next idle paint puts
            // selected at cx.
            int off = (ww  - shakeLeft);
            setSelectionIndex(selected + 1);
            sprite.draw(g, cx + off, cy);
            
            setSelectionIndex(selected);            
            sprite.draw(g, ((cx - ww) + off), cy);
        } else 
        if (shakeRight >= 0) {
            shakeRight -= 6;
            
            // Right slide with width 96: the first paint lowers shakeRight to 42, which puts the
            // card at selected-1 at cx-26 and selected at cx+42; at -6 they reach cx-74 and cx-6.
            setSelectionIndex(selected - 1);
            sprite.draw(g, (cx - ww) + shakeRight, cy);

            setSelectionIndex(selected);
            sprite.draw(g, cx + shakeRight, cy);
        } else {
            setSelectionIndex(selected);
            sprite.draw(g, cx, cy);
        }
        
        // The arrows sit 5 pixels in from each side at mid height, both in dark form.
        drawArrow(g, this.x + 5, this.y + (this.height >> 1), 2, true);
        drawArrow(g, this.x + this.width - 5, this.y + (this.height >> 1), 3, true);
        
        // dialog card text
        String title = null;
        String timeStr;
        String descr;
        String tag;
        
        // State 0 shows fixed strings and T:??? in place of the card's cost, name and label; state
        // 1 shows the cost and label under another fixed title; any other state uses the card's
        // own name.
        if (world.getLevelState(selected) == 0) {
            title   = StringTable.getString(48);
            timeStr = "T:???";
            descr   = StringTable.getString(37);
        } else
        if (world.getLevelState(selected) == 1) {
            title   = StringTable.getString(33);
            timeStr = "T:" + world.bonusCosts[selected];
            descr   = world.bonusLabels[selected];
        } else {
            title   = world.bonusNames[selected];
            timeStr = "T:" + world.bonusCosts[selected];
            descr   = world.bonusLabels[selected];
        }

        tag = null;
        byte bonusType = world.bonusTypes[selected];
        // Only bonus types 1 and 2 get a tag line; other types draw none.
        if (bonusType == 1) {
            tag = StringTable.getString(28);
        } else if (bonusType == 2) {
            tag = StringTable.getString(29);
        }
        if (tag != null) {
            GameScreen.drawText(g, tag, x + (width >> 1), y + GameScreen.lineHeight, Graphics.TOP | Graphics.HCENTER, 0xFBE503);
        }
        
        GameScreen.drawText(g, title, x + (width >> 1), y + (GameScreen.lineHeight << 1), Graphics.TOP | Graphics.HCENTER, 0xFBE503);
        
        g.setColor(0);
        // yy is two line heights above the bottom. A black band lineHeight+2 tall, starting at
        // yy-5, sits behind the scrolling description, and the cost line goes lineHeight+10 above
        // yy.
        int yy = y + height - (GameScreen.lineHeight << 1);
        g.fillRect(x, yy-5, width, GameScreen.lineHeight+2);
        GameScreen.drawScrollingText(g, descr, x, yy - 3, width, GameScreen.lineHeight);
        
        GameScreen.drawText(g, timeStr, x + (width >> 1), yy - GameScreen.lineHeight - 10, Graphics.TOP | Graphics.HCENTER, 0xFBE503);
    }
    
    /**
     * Maps a card index that may be one step past either end to a sprite frame, wrapping once:
     * with N = 8, -1 becomes 7 and 8 becomes 0. State 0 shows frame N, state 1 shows frame N+1,
     * and other states show frame index, so the sprite is read as N card frames followed by two
     * state frames.
     */
    private final void setSelectionIndex(int index) {
        try {
            int N = choices.length;        
            // special options (locked, etc)
            if (index < 0) {
                index += N;
            }
            if (index >= N) { 
                index -= N;
            }
            if (world.getLevelState(index) == 0) {
                sprite.setFrame(N);
            }
            else 
            if (world.getLevelState(index) == 1) {
                sprite.setFrame(N + 1);
            }
            else {
                sprite.setFrame(index);
            }
        } catch (RuntimeException re){
            System.out.println("Erro : "+index+" leftIndex :"+shakeLeft+" rightIndex:"+shakeRight);
            re.printStackTrace();
        }
    }

    /**
     * The left softkey is 3 when the selected card is in state 1 and -1 otherwise; the right one
     * is 8 in every case. Each call also resets GameCanvas.frameCount to 0.
     */
    public final void refreshSoftkeys() {
        int index = selected;
        byte state = world.getLevelState(index);
        if (state == 1) {
            GameScreen.instance.setSoftkeys(3, 8);
        }
        else {
            GameScreen.instance.setSoftkeys(-1, 8);
        }
        GameCanvas.frameCount = 0;
    }
    
    public final int getSelected() {
        // A negative selected is reported as 0.
        return (selected >= 0 ? selected : 0);
    }
    
    private final void paintBuzz(Graphics g) {
        // MIDP reads anchor 0 as top-left, so the image's bottom edge ends 5 pixels below y.
        g.drawImage(buzzImage, x, 
            y - (buzzImage.getHeight())+5, 0);
        
    }
    
    /**
     * Nulls both images: the pointer reloads on the next construction, and the buzz image on the
     * next line-mode construction. The back buffer is kept.
     */
    public static final void releaseImages() {
        buzzImage = null;
        pointerImage = null;
        System.gc();
    }
    
    /**
     * Paints the message once into the shared back buffer and marks this instance to show it.
     * Because the buffer is static, a later call from any instance replaces what every instance
     * with hasBackBuffer set paints.
     */
    public final void renderMessage(String message) {
        hasBackBuffer = true;
        int w = 98;
        int h = GameScreen.lineHeight + 6;
        
        if (backBuffer == null) {
            backBuffer = Image.createImage(w, h);
        }
        Graphics bg = backBuffer.getGraphics();
        bg.setFont(GameScreen.font);
        bg.setColor(0x000000);
        bg.fillRect(0, 0, w, h);
        GameScreen.drawPanel(bg, 0, 0, w - 1, h - 1);
        bg.setColor(0xFFFF00);
        // Shift binds more loosely than minus, so this is (h - lineHeight) >> 1, which is 3 since
        // h is lineHeight+6.
        int yy = h - GameScreen.lineHeight >> 1;
        bg.drawString(message, 
            w >> 1, 
            yy, Graphics.TOP | Graphics.HCENTER);
    }
    
    /**
     * Rotated by 90 degrees, so the buffer's 98-pixel width stands vertically at x 3 and is
     * centered in the dialog's height by (height - 98) >> 1.
     */
    private void paintBackBuffer(Graphics g) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.drawImage(backBuffer, 3, 
            y + ((height - 98) >> 1), Graphics.TOP | Graphics.LEFT, 
            DirectGraphics.ROTATE_90);
    }
    
    /**
     * Splits input into lines no wider than maxwidth where word breaks allow, dropping each line's
     * leading spaces. If "ab" fits and "ab cd" does not, "ab cd" gives "ab" and "cd". Empty input
     * gives an empty array.
     */
    public static String[] wrapText(String input, int maxwidth) {
        Vector lines = new Vector();
        
        int i = 0;
        while (i < input.length()) {
            int start = i;
            // consume prefixing spaces
            while (start < input.length() && input.charAt(start) == ' ') {
                start++;
                // A newline directly after a leading space is dropped with it, so it adds no empty
                // line.
                if (start < input.length() && input.charAt(start) == '\n')
                    start++;
            }
            // Spaces alone are left: they make no line.
            if (start == input.length())
                break;

            i = findLineEnd(input, start, maxwidth); 
            lines.addElement(input.substring(start, i));
            // The newline that ends a line is consumed so the next line starts after it.
            if (i < input.length() && input.charAt(i) == '\n')
                i++;
        }

        String[] list = new String[lines.size()];
        for (i = 0; i < list.length; i++) {
            list[i] = (String)lines.elementAt(i);
        }
        
        return list;
    }
    
    /**
     * Returns the exclusive end of a line that starts at i. A newline that comes before any space
     * ends the line there, whatever its width. With no space and no newline ahead, the rest of the
     * string is one line. Otherwise, words are added while the text up to the next break stays
     * narrower than maxwidth.
     */
    private static int findLineEnd(String input, int i, int maxwidth) {
        int start = i;
        int end = i;
        int nextLf  = input.indexOf('\n', i);
        int nextSpc = input.indexOf(' ', i);

        // end line at the newline
        if (nextLf != -1 && (nextLf < nextSpc || nextSpc == -1)) {
            end = nextLf;
        }

        // otherwise skip to next space
        else if (nextSpc != -1) {
            
            // split the string at the next space,
            // measure the increment
            while (measureWidth(input.substring(start, nextSpc)) < maxwidth) {
                end = nextSpc;
                
                // reached the newline?
                if (nextSpc == nextLf) {
                    break; 
                }
                
                // string consumed?
                if (nextSpc == input.length()) {
                    break; 
                }
                
                nextSpc = input.indexOf(' ', nextSpc + 1); 
                
                if (nextLf != -1 && (nextLf < nextSpc || nextSpc == -1)) {
                    nextSpc = nextLf;
                } else if (nextSpc == -1) {
                    nextSpc = input.length();
                }
            }

            // A first word as wide as maxwidth stands alone on its line.
            if (end == start)
                end = nextSpc;

         // otherwise consume the rest
        } else {
            end = input.length();
        }
        return end;
    }

    /**
     * Draws in the fixed yellow 0xFBE503 with anchor 0, which MIDP reads as top-left.
     */
    public static final void drawText(Graphics g, String text, 
        int left, int top) {
        g.setColor(0xFBE503);
        g.drawString(text, left, top, 0);
    }

    public static final void drawTextCentered(Graphics g, String text, int top) {
        // Shift binds after minus, so left is (screenWidth - width) >> 1: a 60-pixel text on a
        // 176-pixel screen starts at 58.
        Balloon.drawText(g, text, 
            GameCanvas.screenWidth - Balloon.measureText(text) >> 1, 
            top);
    }
    
    public static final int getLineHeight() {
        return GameScreen.lineHeight; 
    }
    
    public static final int measureText(String text) {
        return GameScreen.font.stringWidth(text); 
    }
 
    private static int measureWidth(String text) {
        return GameScreen.font.stringWidth(text); 
    }    

    
    public final int getChoiceCount() {
        // -1 means there is no choices array, as with the text constructor.
        return choices == null ? -1 : choices.length;
    }
}
