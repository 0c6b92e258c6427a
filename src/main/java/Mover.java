/*
 * Moves a sprite along a stored path of fixed-point points, advancing pathIndex by step on each
 * update. paint draws the sprite at the current point, or at the target once past the end; the
 * target is the last path point. setState gives a sprite only in wait mode (sprite 23). There the
 * frame follows progress along the path, and after the end the animation plays out until running
 * is cleared. reset swaps in sprite 35 unless finished is set.
 */
import javax.microedition.lcdui.Graphics;

public final class Mover {
    public boolean        running = true;       // cleared to stop drawing the sprite
    public boolean        finished;
    /**
     * Set from the first path point.
     */
    public int[]          position = VecMath.newVector();
    /**
     * Last path point; paint draws here once the path is done, and getBounds centers the box here.
     */
    public int[]          target   = VecMath.newVector();
    public int            state;
    public AnimationPlayer sprite;

    // hit box in fixed-point coordinates
    public int            width;
    public int            height;

    // variable length array
    public int            capacity = 200;
    /**
     * At most capacity (200) points may be added; addPathPoint writes the next slot without
     * growing the array.
     */
    public int[][]        path = new int[capacity][2]; // X-Y pairs (fixed)
    public int            pathLength = 0;   
    public int            pathIndex = 0;
    public int            step = 1;
    
    private Mover(int state, int[] start, int[] target) {
        VecMath.assign(this.position, start);
        VecMath.assign(this.target, target);
        setState(state);
    }
    
    public Mover(int state, int[][] path, int length) {
        // The first and last given points become position and target, so length must be at least
        // 1.
        this(state, path[0], path[length - 1]);
        addPathPoints(path, length);
    }
    
    static final int MODE_RUN = 0;
    static final int MODE_WAIT = 1;
    
    private void setState(int newState) {
        this.state = newState;
        
        // update the animation based on new state
        switch (state) {
            case MODE_WAIT:
                this.sprite = Match.instance.newSprite(23);
                this.step = 1;
                break;
                
        }
        
        // hit box size in pixels, stored as fixed-point
        width  = Fixed.toFixed(getBoxWidth());
        height = Fixed.toFixed(getBoxHeight());        
    }
    
    public static int getBoxWidth() {
        return 22;
    }
    
    public static int getBoxHeight() {
        return 16;
    }
    
    public final void update() {
        this.advance();
        switch (this.state) {
        case MODE_RUN:
            break;
            
        case MODE_WAIT:
            
            // along the path, show the frame matching the progress
            if (!isAtEnd()) {
                // The frame follows progress: 10 points, 5 frames and pathIndex 4 give frame 2.
                int frame = this.pathIndex * sprite.getFrameCount() / this.pathLength;
                if (frame < sprite.getFrameCount()) {
                    sprite.setFrame(frame);
                }
                break;
            }

            // path done: play the animation out
            sprite.nextFrame();

            // Clearing running stops paint from drawing the sprite.
            if (sprite.finished) {
                running = false;
            }
            
            break;
        }        
    }
    
    public final void paint(Graphics g) {
        GameCanvas.setClip(g);
        // A run-mode mover has no sprite to draw.
        if (running && sprite != null) {
            int[] point = isAtEnd() ? target : currentPoint();
            sprite.draw(g, 
                Fixed.toInt(point[0]), 
                Fixed.toInt(point[1]));            
        }
        
        // A dotted ellipse the size of the hit box is drawn at the target whenever
        // GameCanvas.initialized is set, whether or not running is.
        if (GameCanvas.initialized) {
            g.setColor(0xFF0000);
            g.setStrokeStyle(Graphics.DOTTED);
            g.drawArc(
                Fixed.toInt(this.target[0] - this.width / 2), 
                Fixed.toInt(this.target[1] - this.height / 2), 
                Fixed.toInt(this.width), 
                Fixed.toInt(this.height), 
                0, 360);
            g.setStrokeStyle(Graphics.SOLID);
        }
        
    }
    
    public final int[] getBounds() {
        // x and y are the top-left of a box centered on the target, all in fixed point.
        int x = this.target[0] - this.width  / 2;
        int y = this.target[1] - this.height / 2;
        
        return new int[] { x, y, width, height };
    }
    
    private void addPathPoints(int[][] path, int length) {
        for (int i = 0; i < length; i++) {
            addPathPoint(path[i]);
        }
    }
    
    private void addPathPoint(int[] point) {
        VecMath.assign(path[pathLength], point);
        pathLength ++;
    }
    
    /**
     * Clamps so the last point is never skipped: with 5 points and step 3, index 3 moves to 4, the
     * last point, and the next update moves it to 5, past the end. With step 1 it goes 3, 4, 5.
     */
    private void advance() {
        int k = pathIndex;
        pathIndex += step;
        if (pathIndex > pathLength - 1) {
            pathIndex = k < pathLength - 1 ? pathLength - 1 : pathLength;
        }
    }
    
    private boolean isAtEnd() {
        return pathIndex >= pathLength;
    }

    private boolean isAtLastPoint() {
        return pathIndex == pathLength - 1;
    }

    /**
     * True only while the index rests on the last point, so it holds until the next advance moves
     * the index past the end.
     */
    public final boolean isFinished() {
        return isAtLastPoint();
    }
    
    private int[] currentPoint() {
        return path[pathIndex];
    }
    
    public final void reset() {
        // In wait mode, clears running if finished is set, and otherwise swaps in sprite 35 with
        // looping off; other modes are unaffected.
        switch (state) {
        case MODE_WAIT:
            if (finished) {
                running = false;
            } else {
                sprite  = Match.instance.newSprite(35);
                sprite.looping = false;
            }
            break;
        }
    }

}
