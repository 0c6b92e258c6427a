/*
 * Base for an item at one slot of a UnitGroup that picks an entry from its frame's row of tile
 * bytes and runs subclass hooks. activate first drops this item's hold on the match's active toss.
 * It then picks an index with findIndex and calls select, which runs refresh and then onEnter,
 * followed by onStart. It loads the timer from the group's stand time and registers the item as
 * the active toss when the chosen entry is a marker code. tick counts the timer down to onTimeout.
 * Level data and the match both come from the static Match.instance.
 */
import javax.microedition.lcdui.Graphics;

public class LevelItem {
    
    public UnitGroup         group;
    /**
     * Index into the level's bounds, tileIds and tileTypes arrays.
     */
    public int               frame;
    public int               slot;           // passed to the group's frame data lookup
    /**
     * Chosen position in the row, set by select and read by currentValue.
     */
    public int               index;
    public AnimationPlayer   sprite;
    public int               timer;          // counts down to onTimeout()

    public boolean           active;    
    //--------------------------------------------------------------------------
    public LevelItem(UnitGroup group, int frameIdx, int slot) {
        this.group = group;
        this.slot  = slot;
        setFrame(frameIdx);
    }
    
    public void setFrame(int frameIdx) {
        this.frame = frameIdx;
    }
    
    /**
     * Returns an index into this frame's row, or -1. canThrow is asked about each decoded entry
     * from the row's end down to the first marker code, and the first accepted entry wins. If none
     * is accepted and the first marker is not at index 0, the index comes from randomInRange(0,
     * markerIdx). A marker at 0 with no accepted entry gives -1.
     */
    public final int findIndex() {
        int unitId = -1;
        byte[] tileTypes = getRowBytes();
        int lastX = tileTypes.length;
        int markerIdx = -1;
        for (int i = 0; i < tileTypes.length; i++) {
            if (TileCodes.isMarker(valueAt(i))) {
                markerIdx = i;
                break;
            }
        }

        if (markerIdx != -1) {
            for (int i = lastX - 1; i >= markerIdx; i--) {
                int tile = TileCodes.decode(valueAt(i));
                
                // Scan from the right for a marker entry the match accepts:
                // the display type while unused, or any type passing its roll.
                if (getEngine().canThrow(tile)) {
    
                    if ((tile == getWorld().getDisplayType() && !getEngine().usedTypes[tile]) 
                        || DataReader.rollPercent(getWorld().getBonusParam(tile))) {
                        unitId = i;
                        break;
                    }
                }
            }
        }

        // Otherwise pick a random entry before the first marker.
        if (unitId == -1 && markerIdx != 0) {

            // Without any marker the whole row is eligible.
            unitId = DataReader.randomInRange(0, markerIdx == -1 ? lastX : markerIdx);
        }
        return unitId;
    }

    /**
     * Sets index, then runs refresh, then onEnter, in that order.
     */
    public final void select(int codeIdx) {
        index = codeIdx;
        refresh();
        onEnter();
    }
    
    public void refresh() {
        // subclass hook
    }
    
    public void onEnter() {
        // subclass hook
    }
    
    public void onExit() {
        // subclass hook
    }
    
    public void paint(Graphics g) {
        // subclass hook
    }
    
    /**
     * A timer of 0 or below does nothing; a timer of 3 calls onTimeout on the third tick, and the
     * timer then stays at 0.
     */
    public void tick() {
        if (this.timer > 0) {
            timer --;
            if (timer == 0) {
                onTimeout();
                return;
            }
        }
    }
    
    public final int getFlags() {
        // Element 3 of the frame's bounds entry.
        return getCellData()[3];
    }    

    public final int[] getPosition() {
        return computePosition();
    }
    
    /**
     * Overridable; getPosition delegates here. The sum is in fixed point via Fixed.add, and
     * spawnAt converts it to pixels.
     */
    public int[] computePosition() {
        return VecMath.addComponents(group.position, group.anchorFor(slot));
    }

    public boolean collides(Mover mover) {
        return false;
    }
    
    public void onHit() {
        // subclass hook
    }
    
    public final void activate() {
        // Clears this item's registration first, so it is dropped even when findIndex returns -1
        // and nothing else happens.
        release();
        int idx;
        if ((idx = findIndex()) != -1) {
            select(idx);
            onStart();
            // tick counts this down to onTimeout.
            this.timer = group.getStandTime();
            
            // a marker entry registers this item with the match
            if (TileCodes.isMarker(currentValue())) {
                Match.instance.setActiveToss(this);
            }
        }
    }
    
    public void onTimeout() {
        // subclass hook
    }
    
    public void onStart() {
        // subclass hook
    }
    
    public void onEnd() {
        // subclass hook
    }
    
    public boolean isBlocking() {
        // subclass hook
        return false;
    }
    
    public boolean isRepeatable() {
        // subclass hook
        return true;
    }
    
    public final void release() {
        // Leaves the match untouched when another item is the active toss.
        if (Match.instance.activeToss == this) {
            Match.instance.activeToss = null;
        }
    }
    
    // convenience accessors --------------------------------------------------
    public static Match getEngine() {
        return Match.instance;
    }
    public static LevelData getWorld() {
        return Match.instance.levelList;
    }
    
    public final int[] getCellData() {
        return getWorld().bounds[frame];
    }
    
    public final byte[] getCellBytes() {
        return getWorld().tileIds[frame];
    }

    public final byte[] getRowBytes() {
        return getWorld().tileTypes[frame];
    }
    
    public final void spawnAt(int unitType) {
        int[] pos = VecMath.fromFixed(getPosition());
        Match.instance.addPopup(unitType, pos[0], pos[1]);    
    }
    
    public final void spawn() {
        spawnAt(currentValue());
    }

    public final int currentValue() {
        return valueAt(index);
    }
    
    public final int valueAt(int idx) {
        // Bytes are sign-extended to int, so raw values of 128 and above read as negative and
        // never count as markers.
        return getRowBytes()[idx];
    }    

    public static AnimationPlayer getSprite(int id) {
        return Match.instance.newSprite(id);
    }    
    
}
