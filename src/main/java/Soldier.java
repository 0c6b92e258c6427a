import javax.microedition.lcdui.Graphics;

// Level item driven by a small state machine (states 0..5).
//
// Animation cell layout (6 cells per unitIndex):
//   0 = strike animation
//   1 = base sprite animation
//   2 = sprite used in state 2
//   3 = sprite used in state 5
//   4 = effect A (drawn in state 3)
//   5 = effect B (drawn in state 3)
public final class Soldier extends LevelItem {

    // Current state (0..5)
    public int state;

    // Vertical movement per tick in state 5 (fixed-point)
    public int moveSpeed = Fixed.toFixed(-10);

    // Drawing offsets of the sprite (fixed-point)
    public int offsetX;
    public int offsetY;

    // Sub-animation players:
    public AnimationPlayer idleAnim = getEngine().newSprite(1);   // drawn unless isSlideZone()
    public AnimationPlayer walkAnim = getEngine().newSprite(0);   // stepped in states 1 and 4
    public AnimationPlayer strikeAnim; // cell 0
    public AnimationPlayer effectA;    // cell 4
    public AnimationPlayer effectB;    // cell 5

    // Set when the last attack has been taken by onHit()
    public boolean finished;

    // Hits left before the unit goes down
    public int hitsLeft;

    // Slide step per tick for zones 3 and 4 (fixed-point)
    public static final int ACCEL = Fixed.toFixed(2);

    // Current slide offset (fixed-point)
    public int slide;

    public Soldier(UnitGroup group, int spawnZone, int unitIndex) {
        super(group, spawnZone, unitIndex);
        getEngine().newSprite(group.getPathData()[unitIndex]);
    }

    public final void setFrame(int cellIndex) {
        super.setFrame(cellIndex);
        select(findIndex());
    }

    // Loads the strike animation (cell 0), the base sprite (cell 1)
    // and the two non-looping effect players (cells 4 and 5).
    public final void refresh() {
        strikeAnim = getAnim(0);
        sprite = getAnim(1);
        effectA = getAnim(4);
        // The effects must not loop, because state 3 waits for effectA.finished.
        effectA.looping = false;
        effectB = getAnim(5);
        effectB.looping = false;
    }

    // Resets the unit: attack count, facing (right half of the screen faces left),
    // offsets, base sprite and starting slide offset.
    public final void onEnter() {
        hitsLeft = hitsNeeded(frame, super.slot);
        // In zone 4 this also sets the direction of the slide in getWorldPos().
        active = VecMath.fromFixed(getWorldPos())[0] > Stage.SCREEN_WIDTH / 2;
        offsetX = 0;
        offsetY = 0;
        sprite = getAnim(1);
        // Zones 3 and 4 start at their slide offset, and state 1 moves it up to 0.
        slide = isSlideZone() ? slideStart(frame) : 0;
    }

    // Enters the given state and sets up its animation.
    private void setState(int state) {
        this.state = state;
        switch (state) {
            case 0:
                release();
                if (hitsLeft == 0) {
                    if (isStandardType() && super.slot == 2) {
                        setFrame(2);
                        return;
                    }
                    if (frame == 2) {
                        setFrame(0);
                        return;
                    }
                }
                return;
            case 1:
                return;
            // Falls through to the line after the switch, so the state 2 sprite plays once.
            case 2:
                sprite = getAnim(2);
                break;
            case 3:
                if (frame == 1) {
                    sprite = getEngine().newSprite(4);
                }
                // Case 3 returns before the looping line, and only the effects are rewound.
                effectA.setFrame(0);
                effectB.setFrame(0);
                return;
            case 4:
                finished = false;
                if (!isSlideZone()) {
                    // Start the base sprite at its last frame so it can play backwards
                    sprite = getAnim(1);
                    // State 4 plays the base sprite backwards from its last frame to 0, then
                    // walkAnim back to 0, and then returns to state 0.
                    sprite.setFrame(sprite.getFrameCount() - 1);
                    return;
                }
                return;
            case 5:
                sprite = getAnim(3);
                // The state 5 sprite is made non-looping only for zones 2 and 4 and for sliding
                // units. Other units keep the looping flag their sprite already had.
                if (frame != 2 && !isSliding() && frame != 4) {
                    return;
                }
                break;
            default:
                return;
        }
        sprite.looping = false;
    }

    // State machine per tick.
    public final void tick() {
        switch (state) {
            case 1:
                if (isSlideZone()) {
                    // Slide toward 0
                    slide += ACCEL;
                    // Zone 3 starts at -80 and moves up by ACCEL, so at 2 per tick it reaches 0
                    // after 40 ticks and starts blocking.
                    if (slide >= 0) {
                        slide = 0;
                        setState(2);
                    }
                    break;
                }
                // Steps the walk animation to its last frame first. The strike and base sprite
                // then run until the sprite's last frame.
                if (!isWalkDone()) {
                    walkAnim.nextFrame();
                    break;
                }
                strikeAnim.nextFrame();
                sprite.nextFrame();
                if (sprite.frameIndex == sprite.getFrameCount() - 1) {
                    setState(2);
                }
                break;

            case 2:
                if (isStandardType()) {
                    sprite.setFrame(0);
                    break;
                }
                if (frame == 1) {
                    if (sprite.finished) {
                        if (DataReader.randomInRange(0, 20) == 5) {  // 1 in 20 chance per tick
                            if (DataReader.randomInRange(0, 3) == 0) {
                                // getLoopAnim has only 4 entries, so zone 1 units must have
                                // unitIndex 0 to 3.
                                sprite = getLoopAnim(super.slot);
                            } else {
                                sprite = getAnim(2);
                            }
                            sprite.looping = false;
                        }
                        break;
                    }
                    sprite.nextFrame();
                    break;
                }
                if (isSliding()) {
                    sprite.setFrame(0);
                }
                break;

            case 3:
                effectA.nextFrame();
                effectB.nextFrame();
                if (effectA.finished) {
                    if (hitsLeft == 0) {
                        // Sets state directly so the state 2 sprite is not reloaded. onEnd() acts
                        // only in state 2, so this line must come before the call.
                        state = 2;
                        onEnd();
                        break;
                    }
                    // Attacks remain, so the unit goes back to blocking and can be hit again.
                    setState(2);
                }
                break;

            case 4:
                release();
                if (isSlideZone()) {
                    // Slide back to the start offset
                    slide -= ACCEL;
                    // Slides back down to the start offset before returning to state 0, where it
                    // may be spawned again.
                    if (slide <= slideStart(frame)) {
                        slide = slideStart(frame);
                        setState(0);
                    }
                    break;
                }
                if (sprite.frameIndex != 0) {
                    // Play the animations backwards
                    strikeAnim.previousFrame();
                    sprite.previousFrame();
                    break;
                }
                walkAnim.previousFrame();
                if (walkAnim.frameIndex == 0) {
                    setState(0);
                }
                break;

            case 5:
                if (isSlideZone()) {
                    if (frame == 3) {
                        // On the way out, zone 3 slides at twice the incoming speed.
                        slide -= ACCEL * 2;
                        sprite.nextFrame();
                        if (slide <= slideStart(frame)) {
                            slide = slideStart(frame);
                            setState(0);
                        }
                        break;
                    }
                    if (frame == 4) {
                        // Zone 4 waits for its one-shot sprite to finish, and state 4 then slides
                        // it back.
                        if (sprite.finished) {
                            setState(4);
                            break;
                        }
                        sprite.nextFrame();
                    }
                    break;
                }
                if (isSliding()) {
                    sprite.nextFrame();
                    if (sprite.finished) {
                        wakeWorld();
                        setState(4);
                    }
                    break;
                }
                // Past the top of the screen
                if (offsetY < Fixed.toFixed(-Stage.SCREEN_HEIGHT - 20)) {
                    setState(4);
                    break;
                }
                if (isStandardType()) {
                    sprite.nextFrame();
                    offsetY += moveSpeed;
                    break;
                }
                if (frame == 2) {
                    offsetY += moveSpeed;
                    sprite.nextFrame();
                }
                break;

            default:
                break;
        }
        super.tick();
    }

    // Renders the unit. Outside states 3 and 5, and unless isSlideZone(),
    // drawing is clipped to a 60 pixel wide strip above the unit's position.
    // Draw order: idleAnim → effect A → sprite → effect B
    public final void paint(Graphics g) {
        int[] wpos = getWorldPos();
        int sx = Fixed.toInt(wpos[0]);
        int sy = Fixed.toInt(wpos[1]);
        int attackX = sx + Fixed.toInt(offsetX);
        int attackY = sy + Fixed.toInt(offsetY);

        if (state != 5 && state != 3 && !isSlideZone()) {
            // Clips to a 60 pixel strip centered on the unit, from the screen top to 4 pixels
            // below its position.
            g.setClip(sx - 30, 0, 60, sy + 4);
        } else {
            GameCanvas.setClip(g);
        }

        if (!isSlideZone()) {
            idleAnim.draw(g, sx, sy);
        }

        if (state == 3) {
            effectA.draw(g, sx, sy);
        }

        // Zone 2 sprites are mirrored unless active
        int mirror = (frame == 2 && !active) ? 1 : 0;
        if (state != 5 && state != 3 && !isSlideZone()) {
            // The sprite's clip stops at the unit's position, 4 pixels higher than idleAnim's
            // clip.
            g.setClip(sx - 30, 0, 60, sy);
        } else {
            GameCanvas.setClip(g);
        }
        sprite.drawFrame(g, attackX, attackY, mirror);
        // The full clip is restored before effectB, which is drawn unclipped.
        GameCanvas.setClip(g);

        if (state == 3) {
            effectB.draw(g, sx, sy);
        }
    }

    // State 0 → state 1
    public final void onStart() {
        if (state == 0) {
            setState(1);
        }
    }

    // State 2 → state 4
    public final void onTimeout() {
        if (state == 2) {
            setState(4);
        }
    }

    // Ends the attack from state 2: zone 1 goes to state 4, others to state 5.
    public final void onEnd() {
        if (state == 2) {
            if (frame == 1) {
                setState(4);
            } else {
                setState(5);
            }
            // Clearing the count means a later onHit() in a reused state cannot act on leftover
            // attacks.
            hitsLeft = 0;
            spawn();
        }
    }

    private static void wakeWorld() {
        ObjectScene.instance.updateObjects();
    }

    // Blocking while in state 2 — can be struck.
    public final boolean isBlocking() {
        return state == 2;
    }

    // Can be reactivated by the spawn system only in state 0.
    public final boolean isRepeatable() {
        // UnitGroup's spawner picks only units for which this returns true, and counts all others
        // as busy.
        return state == 0;
    }

    // Tests whether the unit's head point (world position minus getFlags() in Y)
    // lies inside the player's box centered on player.target.
    // Only checked while the unit is blocking.
    public final boolean collides(Mover player) {
        if (!isBlocking()) return false;
        int[] soldierPos = getWorldPos();
        // The head point lies getFlags() above the world position.
        int[] head = VecMath.makeVector(soldierPos[0], soldierPos[1] - getFlags());
        int px0 = player.target[0] - (player.width / 2);
        int py0 = player.target[1] - (player.height / 2);
        // The comparisons are strict, so a point on the box edge does not hit. With target (100,
        // 50), width 20 and height 30, x must be between 90 and 110 and y between 35 and 65, both
        // exclusive.
        return (head[0] > px0 && head[0] < px0 + player.width
            && head[1] > py0 && head[1] < py0 + player.height);
    }

    // Computes this unit's world position.
    //   - zone 3: slide is added to Y
    //   - zone 4: slide is added to X (negated when active)
    public final int[] getWorldPos() {
        int[] basePos = super.computePosition();
        if (frame == 3) {
            basePos[1] += slide;
        } else if (frame == 4) {
            basePos[0] += active ? -slide : slide;
        }
        return basePos;
    }

    // Called when this unit is hit: takes one attack and enters state 3.
    // Marks finished when no attacks remain.
    public final void onHit() {
        // The caller tests collides() first, which needs state 2, so this runs only while
        // blocking.
        hitsLeft--;
        setState(3);
        if (hitsLeft == 0) {
            finished = true;
        }
    }

    // Hits needed: zone 0 with unitIndex 2 → 2, with unitIndex 3 → 3, otherwise 1.
    private static int hitsNeeded(int zone, int unitIndex) {
        int result = 1;
        if (zone == 0) {
            if (unitIndex == 2) {
                result = 2;
            } else if (unitIndex == 3) {
                result = 3;
            }
        }
        return result;
    }

    // True if the walk animation is at its final frame.
    private boolean isWalkDone() {
        return (walkAnim.frameIndex == walkAnim.getFrameCount() - 1);
    }

    // Zone 0 with a cell value other than TileCodes.encode(5).
    private boolean isStandardType() {
        return (frame == 0 && currentValue() != TileCodes.encode(5));
    }

    // Zone 0 with the cell value TileCodes.encode(5).
    private boolean isSliding() {
        return (frame == 0 && currentValue() == TileCodes.encode(5));
    }

    // True for the sliding zones 3 and 4.
    private boolean isSlideZone() {
        return frame == 3 || frame == 4;
    }

    // Slide start offset: -80 for zone 3, -40 otherwise (fixed-point).
    private static int slideStart(int zone) {
        return (zone == 3)
            ? Fixed.toFixed(-80)
            : Fixed.toFixed(-40);
    }

    // Each unitIndex occupies 6 consecutive entries in the cell byte table:
    //   [unitIndex * 6 + subIndex] → sprite index
    private AnimationPlayer getAnim(int subIndex) {
        // For unitIndex 2 and sub-index 4, this reads entry 16 of the cell byte table.
        return getSprite(getCellBytes()[super.slot * 6 + subIndex]);
    }

    // Fixed table of 4 sprite indices, indexed by unitIndex.
    private static AnimationPlayer getLoopAnim(int unitIndex) {
        int[] indices = {46, 47, 48, 49};
        return getSprite(indices[unitIndex]);
    }
}
