/*
 * Exercises Match directly, without screens, on a round built by Game.round for a parked host. It
 * covers which bonus targets canThrow allows, how addPopup scores and starts multipliers, how a
 * freeze holds roundTimer, when the round counts as ended, and how getStarRating weighs points and
 * accuracy. Each test gets a fresh match with every prize state cleared.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Bonuses, multipliers, the round clock and the rating, on the first level (bonus type 0). */
public class MatchTest {

    Match match;
    LevelData level;

    @BeforeClass
    public static void host() {
        Game.park();
    }

    @Before
    public void round() {
        // A new match each time, so used types, timers and scores do not carry over.
        match = Game.round();
        level = match.levelList;
    }

    @Test
    public void bonusTargetsShowForTheLevelsTypeAndOwnedPrizes() {
        LevelItem unit = match.stage.sprites[0].units[0];
        // With nothing used, the unit's value is the level's own bonus code, encode(0).
        assertEquals("the level's own bonus comes first", TileCodes.encode(0), unit.valueAt(unit.findIndex()));
        // Once type 0 is used, the same unit shows a plain value below 10.
        match.usedTypes[0] = true;
        assertTrue(unit.valueAt(unit.findIndex()) < 10);
        match.usedTypes[0] = false;
        assertTrue(match.canThrow(0));
        assertFalse(match.canThrow(3));
        assertFalse(match.canThrow(6));
        // Prize types 3 and 6 are offered only once their level state is 2; before that, canThrow
        // refuses them.
        level.setLevelState(3, (byte) 2);
        level.setLevelState(6, (byte) 2);
        assertTrue(match.canThrow(3));
        match.usedTypes[0] = true;
        match.usedTypes[6] = true;
        assertFalse("a points or time bonus shows once a round", match.canThrow(0));
        assertTrue("a silver target shows again", match.canThrow(6));
        // A bonus target already up blocks type 3 but not the silver target 6.
        match.activeToss = match.stage.sprites[0].units[0];
        assertFalse("not while another bonus target is up", match.canThrow(3));
        assertTrue(match.canThrow(6));
    }

    @Test
    public void multipliersScaleHitsUntilTheirTimeRunsOut() {
        // Modes 0, 1 and 2 multiply by 2, 3 and 5: a plain hit of 1 scores 400, 600 and 1000.
        int[] modes = {0, 1, 2};
        int[] factors = {2, 3, 5};
        for (int m = 0; m < modes.length; m++) {
            match.score[0] = 0;
            match.addPopup(TileCodes.encode(modes[m]), 0, 0);
            assertEquals("a bonus scores nothing itself", 0, match.score[0]);
            match.addPopup(1, 0, 0);
            assertEquals(200 * factors[m], match.score[0]);
            // An expired mode timer sends the multiplier back to 1 on the next update.
            match.modeTimer.reset(0);
            match.update();
            assertEquals(1, match.multiplier);
        }
        match.addPopup(TileCodes.encode(6), 0, 0);
        match.addPopup(TileCodes.encode(7), 0, 0);
        // The last loop pass left 1000 points; silver adds 300 and gold 500.
        assertEquals("silver and gold targets", 200 * 5 + 300 + 500, match.score[0]);
        match.addPopup(TileCodes.encode(5), 0, 0);
        assertEquals("clearing all starts no mode", 1, match.multiplier);
    }

    @Test
    public void aTimeFreezeHoldsTheRoundClock() {
        // The first update settles the clock before its ticks are read.
        match.update();
        int ticks = match.roundTimer.ticks;
        match.addPopup(TileCodes.encode(4), 0, 0);
        // Over 2.1 seconds of freeze, the tick count must not move.
        Game.sleep(2100);
        match.update();
        assertEquals(ticks, match.roundTimer.ticks);
        match.modeTimer.reset(0);
        match.update();
        match.update();
        assertEquals("the frozen time is not charged", ticks, match.roundTimer.ticks);
        // Calling resume again must not add the frozen time back.
        match.roundTimer.resume();
        match.update();
        assertEquals("a second resume gains nothing", ticks, match.roundTimer.ticks);
    }

    @Test
    public void aNewBonusEndsTheOneBeforeIt() {
        match.update();
        int ticks = match.roundTimer.ticks;
        match.addPopup(TileCodes.encode(0), 0, 0);
        // A freeze started during double points ends them at once.
        match.addPopup(TileCodes.encode(3), 0, 0);
        assertEquals("the freeze ends the double points", 1, match.multiplier);
        Game.sleep(1100);
        // Double points end the freeze, and the second of frozen time is still not charged.
        match.addPopup(TileCodes.encode(0), 0, 0);
        match.update();
        assertEquals("double points end the freeze, and its time is not charged", ticks, match.roundTimer.ticks);
    }

    @Test(timeout = 5000)
    public void bonusTextsWrapToTheScreen() {
        // A word wider than the screen stays whole on a line of its own; the timeout fails a wrap
        // that never finishes.
        level.bonusTexts[0] = "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW points";
        assertArrayEquals(new String[] {"WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW", "points"}, level.getBonusText(0));
        // A trailing newline and space yield no extra line.
        level.bonusTexts[0] = "Double\n ";
        assertArrayEquals(new String[] {"Double"}, level.getBonusText(0));
    }

    @Test
    public void theRoundEndsOnlyOnceBallsAndTargetsHaveSettled() {
        match.thrower.ballsLeft = 0;
        Soldier falling = (Soldier) match.stage.sprites[0].units[0];
        // While this unit is finished, twelve updates with no balls left must not end the round;
        // once it is cleared, ten updates must.
        falling.finished = true;
        for (int i = 0; i < 12; i++) {
            match.update();
        }
        assertFalse("a target is still falling", match.isTimeUp());
        falling.finished = false;
        for (int i = 0; i < 10; i++) {
            match.update();
        }
        assertTrue(match.isTimeUp());
    }

    @Test
    public void theRatingNeedsPointsAndAccuracyThenCountsPoints() {
        // 3 hits from 10 attempts is exactly 30 percent.
        match.stage.hitCount = 3;
        match.stage.attemptCount = 10;
        match.score[0] = 800;
        // 800, 1200 and 1600 give one, two and three stars.
        assertEquals(1, level.getStarRating(800));
        assertEquals(2, level.getStarRating(1200));
        assertEquals(3, level.getStarRating(1600));
        // 2 of 10 falls below the accuracy floor and gives no stars even at 1600.
        match.stage.hitCount = 2;
        assertEquals("accuracy below 30%", 0, level.getStarRating(1600));
        match.stage.hitCount = 3;
        // score[0] of 799 is under the goal, so no stars, whatever points are passed in.
        match.score[0] = 799;
        assertEquals(0, level.getStarRating(1600));
    }
}
