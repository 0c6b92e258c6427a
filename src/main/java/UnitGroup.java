import javax.microedition.lcdui.Graphics;

// A group of level items created from one object spec of the level data.
// The group owns a pool of units, spawns them in waves with a delay between
// each unit, and draws an optional sprite of its own.
public final class UnitGroup {

    // Index into LevelData tables (collisionRects[], anchors[], pathData[])
    public int index;

    // Object spec index in the level list
    public int entryId;

    // World position of the group (fixed-point vector)
    public int[] position;

    // Units in this group (null until initUnits() runs)
    public LevelItem[] units;

    // True when the spec has no finish event; enables spawning in tick()
    public boolean finished;

    // True when the sprite is displayed mirrored
    public boolean mirrored;

    // Optional sprite drawn at the group's position
    public AnimationPlayer sprite;

    // Ticks until the next wave may start
    public int cooldown;

    // How many more units are queued to spawn this wave
    public int spawnCount;

    // Ticks until next individual unit spawn (staggers spawns within a wave)
    public int spawnTimer;

    public UnitGroup(int index) {
        position = VecMath.newVector();
        this.index = index;
    }

    // Copies the entry position, sets the finished flag and resets the counters.
    public final void refresh() {
        // The spec's finish value decides whether tick() may spawn units.
        VecMath.assign(position, getEntryPosition());
        // getFinish() == -1 means there is no finish event
        finished = (getFinish() == -1);
        resetCounters();
    }

    // Creates the unit pool if the entry index is valid.
    public final void initUnits() {
        int entryIdx = getEntryIndex();
        // With an entry index of -1 or no slots, units stays null. Every per-frame method then
        // returns early.
        if (entryIdx != -1 && unitCount() > 0) {
            createUnits(entryIdx, unitCount());
        }
    }

    // Allocates the units array of the given size and creates a unit for every slot.
    private void createUnits(int entryIdx, int count) {
        units = new LevelItem[count];
        // Every slot is filled here, so countBusy() and trySpawnStep() can index units[] without
        // null checks.
        for (int i = 0; i < units.length; i++) {
            units[i] = createUnit(entryIdx, i);
        }
    }

    // Resets the wave cooldown and the per-unit spawn timer.
    public final void resetCounters() {
        cooldown = 0;
        spawnTimer = 0;
    }

    // Returns the total number of unit slots for this group.
    // Prefers the number of anchor vectors; falls back to the spec's spawn rate.
    private int unitCount() {
        // Anchors take priority: a group with anchors has one slot per anchor, whatever its spawn
        // rate.
        if (anchorCount() > 0) {
            return anchorCount();
        }
        return getSpawnRate();
    }

    // Returns the anchor vector for a given unit slot index,
    // or a new vector when the group has no anchors.
    public final int[] anchorFor(int index) {
        if (anchorCount() > 0) {
            return getAnchor(index);
        }
        // A fresh vector is returned on each call, so callers may change it.
        return VecMath.newVector();
    }

    // Frame update for the group and all its units.
    // When finished and the entry count is zero, drives spawn logic.
    public final void tick() {
        if (units == null) return;

        // Spawning runs only while the group is finished and its spec's entry count is 0. A hit
        // with a wake event clears finished, and that stops spawning for good.
        if (finished && getEntryCount() == 0) {
            updateSpawning();
        }

        // Advance all units' state machines
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null) {
                units[i].tick();
            }
        }
    }

    // Renders the group's units and then its sprite on top.
    public final void paint(Graphics g) {
        paintUnits(g);
        paintSprite(g);
    }

    // Draws the group's own sprite.
    private void paintSprite(Graphics g) {
        GameCanvas.setClip(g);
        if (sprite != null) {
            int mirror = mirrored ? 1 : 0;
            sprite.drawFrame(g, Fixed.toInt(position[0]), Fixed.toInt(position[1]), mirror);
        }
    }

    // Renders all units in this group, skipping null slots.
    private void paintUnits(Graphics g) {
        GameCanvas.setClip(g);
        if (units != null) {
            for (int i = 0; i < units.length; i++) {
                if (units[i] != null) {
                    units[i].paint(g);
                }
            }
        }
    }

    // Tests the player against all units and the group's collision rect.
    // Returns true if any unit or the group's collision rect hit the player.
    public final boolean checkCollision(Mover player) {
        boolean hit = false;
        if (units != null) {
            for (int i = 0; i < units.length; i++) {
                if (units[i] != null) {
                    // The loop breaks at the first hit, so only one unit per call gets onHit().
                    hit |= units[i].collides(player);
                    if (hit) {
                        units[i].onHit();
                        // If this group has a wake event, pass it to the stage and stop spawning
                        if (getEvent() != -1) {
                            getRoot().wakeSprites(getEvent());
                            // Clearing finished stops updateSpawning() on later ticks until
                            // refresh() sets it again.
                            finished = false;
                        }
                        break;
                    }
                }
            }
        }
        // Also test against group-level collision rects (if any defined)
        if (hasCollisionRects()) {
            // The group rect is tested even after a unit hit, and both results are combined.
            hit |= collidesWith(player);
        }
        return hit;
    }

    // Tests the player against the group's bounding rect in world space.
    private boolean collidesWith(Mover player) {
        return Match.overlaps(player.getBounds(), currentRect());
    }

    // Returns the group's world-space bounding rect.
    private int[] currentRect() {
        // The rect offset is added straight to the position, so it is in the same units. Position
        // (100, 50) with offset (-8, -16, 16, 16) gives (92, 34, 16, 16).
        int gx = position[0] + collisionRect()[0];
        int gy = position[1] + collisionRect()[1];
        return new int[]{gx, gy, collisionRect()[2], collisionRect()[3]};
    }

    // Always false; spawn logic is never skipped.
    private static boolean shouldSkip() {
        return false;
    }

    // Spawn state machine logic:
    //   If spawnCount > 0: a wave is in progress — call trySpawnStep() to release units.
    //   If spawnCount == 0 and cooldown expired: start a new wave.
    //     Small groups (< 3 units): top up to full count.
    //     Large groups: only top up if count + minUnits <= maxUnits.
    private void updateSpawning() {
        if (units == null || shouldSkip()) return;

        if (spawnCount > 0) {
            trySpawnStep();
            if (spawnCount == 0) {
                // Wave complete — set cooldown for next wave
                cooldown = getWaveCooldown();
            }
        } else {
            // No wave in progress — check cooldown before starting next wave
            if (--cooldown > 0) return;

            // Counts units not in state 0, that is, units still in use.
            int busyCount = countBusy();
            if (units.length < 3) {
                if (busyCount < units.length) {
                    // A group of fewer than 3 units refills every slot that is back in state 0.
                    spawnCount = units.length - busyCount;
                }
            } else if (busyCount + getMinUnits() <= getMaxUnits()) {
                spawnCount = getMaxUnits() - busyCount;
            }
        }
    }

    // Spawns one more unit if the per-unit timer has expired.
    // Starts at a random slot and activates the first repeatable unit found.
    private void trySpawnStep() {
        if (spawnCount <= 0) return;

        // The first unit of a wave is released right away. Each later unit waits
        // randomSpawnDelay() calls.
        if (spawnTimer > 0) {
            // Still waiting for the per-unit stagger delay
            spawnTimer--;
            return;
        }

        spawnTimer = randomSpawnDelay();
        // The modulo below keeps each slot inside the array whatever start is.
        int start = DataReader.randomInRange(0, units.length);
        // If no unit is in state 0, spawnCount stays the same and the search repeats after the
        // next delay.
        for (int i = 0; i < units.length; i++) {
            int slot = (start + i) % units.length;
            if (units[slot].isRepeatable()) {
                units[slot].activate();
                spawnCount--;
                return;
            }
        }
    }

    // Counts units that are not available for respawning.
    private int countBusy() {
        int count = 0;
        for (int i = 0; i < units.length; i++) {
            if (!units[i].isRepeatable()) {
                count++;
            }
        }
        return count;
    }

    // Calls onEnd() on every blocking unit.
    public final void finishAttacks() {
        if (units == null) return;
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null && units[i].isBlocking()) {
                units[i].onEnd();
            }
        }
    }

    // Shorthand accessors for the stage and the level data.
    private static Stage getRoot() {
        return Match.instance.stage;
    }

    private static LevelData getAssets() {
        return Match.instance.levelList;
    }

    // True if this group's collision rect table has at least one entry.
    private boolean hasCollisionRects() {
        return getAssets().collisionRects[index].length > 0;
    }

    // First collision rect of this group, or an empty rect if there is none.
    private int[] collisionRect() {
        if (hasCollisionRects()) {
            return getAssets().collisionRects[index][0];
        }
        // A new zero-sized rect each call, so an overlap test against it covers no area.
        return new int[]{0, 0, 0, 0};
    }

    // Number of anchor vectors for this group.
    private int anchorCount() {
        return getAssets().anchors[index].length;
    }

    // Returns the anchor vector for unit slot [slot] of this group.
    private int[] getAnchor(int slot) {
        return getAssets().anchors[index][slot];
    }

    // Returns the per-slot bytes of this group from the path data table.
    public final byte[] getPathData() {
        return getAssets().pathData[index];
    }

    // Entry index from the object spec; -1 means no units are created.
    public final int getEntryIndex() {
        return Match.instance.levelList.getObjectSpec(entryId).entryIndex;
    }

    // Start position from the object spec.
    private int[] getEntryPosition() {
        return Match.instance.levelList.getObjectSpec(entryId).offset;
    }

    // Entry count from the object spec; spawning runs only while it is zero.
    private int getEntryCount() {
        return Match.instance.levelList.getObjectSpec(entryId).entryCount;
    }

    // How long a unit stands before it goes down, from the object spec, converted by
    // GameCanvas.secondsToFrames.
    public final int getStandTime() {
        return GameCanvas.secondsToFrames(Match.instance.levelList.getObjectSpec(entryId).standTime);
    }

    // Wave cooldown from the object spec, converted by GameCanvas.secondsToFrames.
    private int getWaveCooldown() {
        return GameCanvas.secondsToFrames(Match.instance.levelList.getObjectSpec(entryId).waveCooldown);
    }

    // Interval between individual unit spawns within a wave (fixed at 2).
    private static int randomSpawnDelay() {
        return GameCanvas.secondsToFrames(2);
    }

    // Maximum active units. -1 means "all units" (= units.length).
    private int getMaxUnits() {
        byte v = Match.instance.levelList.getObjectSpec(entryId).maxUnits;
        // units must already exist, since -1 maps to its length. The only caller checks units for
        // null first.
        return (v == -1) ? units.length : v;
    }

    // Minimum units for a respawn check. -1 means "all units".
    private int getMinUnits() {
        byte v = Match.instance.levelList.getObjectSpec(entryId).minUnits;
        return (v == -1) ? units.length : v;
    }

    // Spawn rate (used as unit count when no anchor vectors exist).
    private int getSpawnRate() {
        return Match.instance.levelList.getObjectSpec(entryId).spawnRate;
    }

    // Wake event index — -1 means no event fires when a unit of this group is hit.
    private int getEvent() {
        return Match.instance.levelList.getObjectSpec(entryId).wakeEvent;
    }

    // Finish event index — -1 means the group has no finish event.
    private int getFinish() {
        return Match.instance.levelList.getObjectSpec(entryId).finishEvent;
    }

    // Creates the unit for slot [slot] of the group.
    private LevelItem createUnit(int entryIdx, int slot) {
        return new Soldier(this, entryIdx, slot);
    }
}
