/*
 * Exercises the first level's units, with a fresh round before each test. Single Soldier units are
 * activated and ticked through numbered states. Balls are built as Movers at a unit's head, and
 * hits go through the unit, its UnitGroup or the Stage. The tests also check Fixed rounding and a
 * run-mode Mover.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The first level's pop-up targets: their rise, hits, fall and hiding, and their waves. */
public class UnitTest {

    Match match;
    UnitGroup group;

    @BeforeClass
    public static void host() {
        Game.park();
    }

    @Before
    public void round() {
        match = Game.round();
        // With the level's bonus used up, units show plain scores.
        match.usedTypes[0] = true;
        // The stage's first sprite group holds the units these tests drive.
        group = match.stage.sprites[0];
    }

    Soldier unit(int slot) {
        return (Soldier) group.units[slot];
    }

    /**
     * Ticks until the unit reaches the state and returns the count of ticks, which is 0 if it is
     * already there. It fails once more than most ticks pass.
     */
    static int tickUntil(Soldier unit, int state, int most) {
        int ticks = 0;
        while (unit.state != state) {
            unit.tick();
            assertTrue("state " + unit.state + ", waiting for " + state, ++ticks <= most);
        }
        return ticks;
    }

    /**
     * Activation puts the unit in state 1 at once; state 2 is standing.
     */
    Soldier standing(int slot) {
        Soldier unit = unit(slot);
        unit.activate();
        assertEquals(1, unit.state);
        tickUntil(unit, 2, 20);
        return unit;
    }

    /**
     * The offset dx is in the same fixed-point units as the world position, as the box test shows.
     * The point is raised by getFlags to the target's head, and both path points are the same.
     */
    static Mover ballAt(Soldier unit, int dx) {
        int[] head = unit.getWorldPos();
        head[0] += dx;
        head[1] -= unit.getFlags();
        return new Mover(1, new int[][] {head, head}, 1);
    }

    /**
     * A unit that is not repeatable counts as up, which the wave test relies on.
     */
    int busy() {
        int count = 0;
        for (int i = 0; i < group.units.length; i++) {
            count += group.units[i].isRepeatable() ? 0 : 1;
        }
        return count;
    }

    @Test
    public void aTargetRisesStandsForItsTimeAndHides() {
        Soldier unit = unit(0);
        unit.activate();
        assertTrue("it takes frames to rise", tickUntil(unit, 2, 20) > 3);
        // Without a hit the unit goes 1, 2, 4, then 0 and scores nothing.
        assertTrue(tickUntil(unit, 4, 40) > 15);
        tickUntil(unit, 0, 20);
        assertEquals(0, match.score[0]);
    }

    @Test
    public void aHitTargetFallsScoresItsValueAndHides() {
        Soldier unit = standing(0);
        int value = unit.currentValue();
        unit.onHit();
        assertEquals(3, unit.state);
        assertTrue(unit.finished);
        tickUntil(unit, 5, 10);
        // The score is (value + 1) * 100, so a current value of 1 scores 200.
        assertEquals((value + 1) * 100, match.score[0]);
        tickUntil(unit, 4, 30);
        assertFalse(unit.finished);
        tickUntil(unit, 0, 20);
    }

    @Test
    public void targetsInSlotsTwoAndThreeTakeTwoAndThreeHits() {
        for (int slot = 2; slot <= 3; slot++) {
            Soldier unit = standing(slot);
            // Slot s takes s hits. Each earlier hit returns the unit to state 2 with no score, and
            // the last one reaches state 5 and scores.
            for (int hit = 1; hit < slot; hit++) {
                unit.onHit();
                tickUntil(unit, 2, 10);
                assertEquals(0, match.score[0]);
            }
            unit.onHit();
            tickUntil(unit, 5, 10);
            assertTrue(match.score[0] > 0);
            // Cleared so the next slot's check starts from zero.
            match.score[0] = 0;
            tickUntil(unit, 0, 50);
        }
        assertEquals("a knocked down slot 2 target moves to the mirrored row", 2, unit(2).frame);
        assertEquals(0, unit(3).frame);
    }

    @Test
    public void theClearAllTargetKnocksEveryStandingTargetDown() {
        Soldier clearAll = standing(0);
        Soldier other = standing(1);
        byte[] values = match.levelList.tileTypes[0];
        int position = 0;
        // Finds the first position holding the encoded type 5 in the level's first tile-type list,
        // and selects it as the clear-all value.
        while (values[position] != TileCodes.encode(5)) {
            position++;
        }
        clearAll.select(position);
        clearAll.onHit();
        tickUntil(clearAll, 4, 20);
        // The other standing unit is knocked down and scores as if it had been hit.
        assertEquals(5, other.state);
        assertEquals((other.currentValue() + 1) * 100, match.score[0]);
    }

    @Test
    public void aBallHitsOnlyInsideItsBoxWhileTheTargetStands() {
        Soldier unit = unit(1);
        assertFalse(unit.collides(ballAt(unit, 0)));
        standing(1);
        assertTrue(unit.collides(ballAt(unit, 0)));
        // This is half the ball box width in fixed point. An offset of half - 1 is inside the box,
        // and half itself lies on the edge.
        int half = Fixed.toFixed(Mover.getBoxWidth()) / 2;
        assertTrue(unit.collides(ballAt(unit, half - 1)));
        assertFalse("the box edge misses", unit.collides(ballAt(unit, half)));
    }

    @Test
    public void aGroupPassesAHitToOneUnitAndItsWakeEventStopsSpawning() {
        standing(0);
        standing(1);
        match.levelList.getObjectSpec(0).wakeEvent = 0;
        // Only unit 1, under the ball, takes the hit; unit 0 keeps standing.
        assertTrue(group.checkCollision(ballAt(unit(1), 0)));
        assertEquals(3, unit(1).state);
        assertEquals(2, unit(0).state);
        assertFalse(group.finished);
        // Unit 2 was never raised, so a ball there misses.
        assertFalse(group.checkCollision(ballAt(unit(2), 0)));
    }

    @Test
    public void theStageCountsThrowsAndHitsForAccuracy() {
        Stage stage = match.stage;
        Mover hit = ballAt(standing(0), 0);
        stage.dispatchEvent(hit);
        assertTrue(hit.finished);
        Mover miss = ballAt(unit(3), 0);
        stage.dispatchEvent(miss);
        // A miss leaves the ball unfinished but still counts as a throw.
        assertFalse(miss.finished);
        // One hit in two throws gives 50; a further miss makes one in three, shown as 33.
        assertEquals(50, stage.getHitPercent());
        stage.dispatchEvent(ballAt(unit(3), 0));
        assertEquals(33, stage.getHitPercent());
    }

    @Test
    public void positionsRoundToTheNearestPixelOnEitherSideOfZero() {
        // Negative inputs mirror positive ones: 4915 gives 1 and -4915 gives -1, and toFixed(-1)
        // converts back to exactly -1.
        assertEquals(1, Fixed.toInt(4915));
        assertEquals(-1, Fixed.toInt(-4915));
        assertEquals(-2, Fixed.toInt(-6144));
        assertEquals(-1, Fixed.toInt(Fixed.toFixed(-1)));
    }

    @Test
    public void aRunModeMoverFollowsItsPathWithNoSpriteToDraw() {
        Mover mover = new Mover(Mover.MODE_RUN, new int[][] {{0, 0}, {Fixed.toFixed(5), 0}}, 2);
        mover.update();
        // Painting a run-mode mover on a scratch image must not fail, although it has no sprite.
        mover.paint(Image.createImage(128, 128).getGraphics());
        assertTrue(mover.isFinished());
    }

    @Test
    public void wavesRaiseTargetsUpToTheMostAllowedAndStopWhenWoken() {
        // The first tick starts a wave with no target up, and the second raises one. After 25 more
        // ticks the level's limit of two up holds.
        group.tick();
        assertEquals("a wave is counted first", 0, busy());
        group.tick();
        assertEquals("then its first target rises", 1, busy());
        for (int i = 0; i < 25; i++) {
            group.tick();
        }
        assertEquals("the level allows two up", 2, busy());
        // With finished reset, 120 more ticks leave every unit repeatable again.
        group.finished = false;
        for (int i = 0; i < 120; i++) {
            group.tick();
        }
        assertEquals(0, busy());
    }
}
