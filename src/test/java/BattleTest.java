/*
 * Plays rounds through the running MIDlet, driven by Game's key presses, and checks ticket
 * spending, aiming and throwing, scoring, pausing, and where the result screens lead after a goal
 * is met or missed and after bonus and last levels. Every test starts in state 4 through mainMenu,
 * and most walk back there so the next test finds the shared game where it expects it. The helper
 * standing finds a live target and throwAt sends one ball at a point. hitUntil repeats both until
 * a round condition holds, and declineRetry walks the missed-goal pages back to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;

/** A round of the game played through the running MIDlet, and where its results lead. */
public class BattleTest {

    /**
     * The one GameScreen of the running MIDlet, so player changes made by one test remain for the
     * next.
     */
    GameScreen screen;

    @Before
    public void mainMenu() {
        // Only the first call starts the host; later tests reuse the game already on the main
        // menu.
        screen = Game.toMainMenu();
        Game.assertState(4);
    }

    /**
     * Scans groups, then their units, in order and returns the first unit in state 2 that the
     * predicate accepts, or null. Groups whose units array is null are skipped, and every unit is
     * cast to Soldier.
     */
    static Soldier standing(Match battle, Predicate<Soldier> which) {
        for (UnitGroup group : battle.stage.sprites) {
            for (int i = 0; group.units != null && i < group.units.length; i++) {
                Soldier unit = (Soldier) group.units[i];
                if (unit.state == 2 && which.test(unit)) {
                    return unit;
                }
            }
        }
        return null;
    }

    /** Throws a ball straight at the point; it has hit when it comes back finished. */
    static Mover throwAt(Match battle, int[] point) {
        // The ball's path is two points, from the thrower's position to the target point.
        Mover ball = new Mover(1, new int[][] {battle.thrower.position, point}, 2);
        battle.stage.addEvent(ball);
        // Ends when the stage drops the event; waitFor fails the test after 20 seconds if it never
        // does.
        Game.waitFor(() -> !battle.stage.events.contains(ball));
        return ball;
    }

    /** Throws at the hit points of standing units until the round shows it is done. */
    static Soldier hitUntil(Match battle, Predicate<Soldier> which, BooleanSupplier done) {
        Soldier unit = null;
        // At most 20 throws, and none once done already holds.
        for (int tries = 0; tries < 20 && !done.getAsBoolean(); tries++) {
            // Waits for the condition or a standing target, so no try is spent while the stage has
            // nothing to aim at.
            Game.waitFor(() -> done.getAsBoolean() || standing(battle, which) != null);
            Soldier next = standing(battle, which);
            if (next != null) {
                // getWorldPos is taken as a fresh array here, since its y is changed in place.
                int[] head = next.getWorldPos();
                // Aims above the unit's position by getFlags: for example, y 100 with flags 12 is
                // aimed at y 88.
                head[1] -= next.getFlags();
                // The result changes only on a finished ball, so it is the last unit hit, or null
                // if every throw missed.
                unit = throwAt(battle, head).finished ? next : unit;
            }
        }
        // After the tries run out, this still waits up to 20 seconds, so a round that never
        // reaches the condition fails by timeout.
        Game.waitFor(done);
        return unit;
    }

    /** From the results of a missed goal, declines the retry and goes back to the main menu. */
    static void declineRetry() {
        // The same three result pages that a missed goal shows, ending on state 38.
        Game.pageThrough(31);
        Game.pageThrough(34);
        Game.pageThrough(35);
        Game.assertState(38);
        // RIGHT_SOFT on 38 turns down the retry and leads to story 17, then RIGHT_SOFT leaves for
        // the main menu.
        Game.press(Game.RIGHT_SOFT, 17);
        Game.pageThrough(17);
        Game.press(Game.RIGHT_SOFT, 4);
    }

    @Test
    public void newGameSpendsATicketThenStoryStatsAndBattle() {
        Game.toNewGameMenu();
        // Read before pressing play, so the assertion proves exactly one ticket is taken.
        int tickets = screen.player.tickets;
        Game.press(Game.FIRE, 1);
        assertEquals(tickets - 1, screen.player.tickets);
        // The first new game passes story state 13; the second new game below waits for 14
        // instead.
        Game.waitState(13);
        Game.pageThrough(13);
        Game.assertState(16);
        assertEquals("[Level 1 goals, Points: 800, Accuracy: 30%, Balls: 20, Time: 00:45]",
            java.util.Arrays.toString(MenuTest.pagerLines()));
        Game.pageThrough(16);
        Game.assertState(30);
        // Back on the main menu, so toNewGameMenu can start its key sequence again.
        Game.leaveBattle();
        Game.toNewGameMenu();
        Game.press(Game.FIRE, 1);
        Game.waitState(14);
        Game.pageThrough(14);
        Game.pageThrough(16);
        Game.leaveBattle();
    }

    @Test
    public void aimSwingsFireChargesAndThrowsAndHitTargetsScore() {
        Match battle = Game.toBattle();
        Thrower thrower = (Thrower) battle.thrower;
        // A change with no key pressed shows that the aim swings on its own.
        int angle = thrower.swingAngle;
        Game.waitFor(() -> thrower.swingAngle != angle);
        // FIRE is held on the canvas, rather than through press, so power can charge past minPower
        // before release.
        GameCanvas.instance.keyPressed(Game.FIRE);
        Game.waitFor(() -> thrower.power > thrower.minPower);
        GameCanvas.instance.keyReleased(Game.FIRE);
        // One of the level's 20 balls has been thrown.
        Game.waitFor(() -> thrower.ballsLeft == 19);

        // The level's bonus type rises first: double points.
        hitUntil(battle, u -> u.currentValue() == TileCodes.encode(0), () -> battle.multiplier == 2);
        int before = battle.score[0];
        // A plain target with one hit left, so this hit scores under double points: a value of 2
        // must add 600.
        int value = hitUntil(battle, u -> u.currentValue() < 10 && u.hitsLeft == 1, () -> battle.score[0] > before).currentValue();
        assertEquals((value + 1) * 200, battle.score[0] - before);
        int hits = battle.stage.hitCount;
        // A fixed-point spot where no target is expected, so hitCount must not change.
        Mover miss = throwAt(battle, new int[] {Fixed.toFixed(64), Fixed.toFixed(5)});
        assertEquals(hits, battle.stage.hitCount);
        assertFalse("the miss sprite plays once", miss.sprite.looping);
        assertFalse(battle.popups.isEmpty());
        // score[1] catches up to score[0] over frames.
        Game.waitFor(() -> battle.score[1] == battle.score[0]);

        // Running out of balls, not time, ends this round.
        thrower.ballsLeft = 0;
        Game.waitState(31);
        assertFalse("the balls ran out, not the time", battle.roundTimer.isExpired());
        declineRetry();
    }

    @Test
    public void pauseHoldsTheClockAndOffersResumeInstructionsOrTheMenu() {
        Match battle = Game.toBattle();
        Game.sleep(1100);
        Game.press(Game.RIGHT_SOFT, 50);
        int ticks = battle.roundTimer.ticks;
        Game.sleep(1500);
        Game.press(Game.FIRE, 30);
        Game.sleep(200);
        // The paused 1.5 seconds may cost no more than one second's worth of frames.
        assertTrue(battle.roundTimer.ticks >= ticks - GameCanvas.fps);
        ((GameMIDlet) GameCanvas.instance.midlet).pauseApp();
        Game.waitState(50);
        // The pause menu's second item opens state 7, and RIGHT_SOFT there returns to the pause
        // menu.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE, 7);
        Game.press(Game.RIGHT_SOFT, 50);
        // The third item raises a popup, and FIRE on it leaves for the main menu.
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertNotNull(Game.popup());
        Game.press(Game.FIRE, 4);
    }

    @Test
    public void goalReachedTalliesWinsAPrizeAndStartsTheNextLevel() {
        // Level 0's prize is cleared so that this win can award it again.
        screen.player.setLevelState(0, (byte) 0);
        Match battle = Game.toBattle();
        int tickets = screen.player.tickets;
        // 1600 points at 100 percent, which getStarRating rates at three stars.
        Game.endRound(battle, 1600, 100);
        Game.press(Game.FIRE);
        // Rows 0, 1 and 5 hold points, accuracy and tickets won.
        Tally[] rows = (Tally[]) Game.field(screen, "resultRows");
        assertEquals(1600, rows[0].value);
        assertEquals(100, rows[1].value);
        assertEquals("tickets won", 1, rows[5].value);
        assertEquals(tickets + 1, screen.player.tickets);
        Game.press(Game.FIRE, 32);
        assertEquals(1, screen.player.getLevelState(0));
        Game.press(Game.FIRE, 33);
        assertTrue("three stars", Narrative.isSeen(8));
        Game.pageThrough(33);
        Game.assertState(41);
        Game.pageThrough(41);
        Game.assertState(31);
        // FIRE on the results moves on to the second level, index 1.
        Game.press(Game.FIRE, 1);
        assertEquals(1, screen.player.currentIndex);
        Game.waitState(16);
        assertEquals("Level 2 goals", MenuTest.pagerLines()[0]);
        Game.pageThrough(16);
        Game.leaveBattle();
    }

    @Test
    public void goalMissedOffersARetryOfTheSameLevel() {
        Match battle = Game.toBattle();
        // 700 falls short of the level's 800-point goal.
        Game.endRound(battle, 700, 100);
        Game.pageThrough(31);
        Game.assertState(34);
        Game.pageThrough(34);
        Game.assertState(35);
        Game.pageThrough(35);
        Game.assertState(38);
        // Accepting the retry keeps currentIndex at 0.
        Game.press(Game.FIRE, 1);
        Game.waitState(16);
        assertEquals(0, screen.player.currentIndex);
        Game.pageThrough(16);
        // The retried round ends with nothing, so the missed-goal pages show again.
        Game.endRound(battle, 0, 0);
        declineRetry();
    }

    @Test
    public void bonusRoundsAndTheLastLevelLeadBackToTheStart() {
        Match battle = Game.toBattle();
        // 800 at 100 percent meets the goal exactly.
        Game.endRound(battle, 800, 100);
        Game.pageThrough(31);
        Game.assertState(32);
        Game.press(Game.FIRE, 33);
        Game.pageThrough(33);
        Game.pageThrough(41);
        // With index 4 set, the next round passes story state 15 before its stats.
        screen.player.currentIndex = 4;
        Game.press(Game.FIRE, 1);
        Game.waitState(15);
        // The pager breaks the string table's text where '^' stands. Joining the lines with spaces
        // and putting '^' back after "Bonus round!" rebuilds the original text.
        assertEquals(StringTable.getString(6), String.join(" ", MenuTest.pagerLines()).replace("Bonus round! ", "Bonus round!^"));
        Game.pageThrough(15);
        Game.pageThrough(16);
        // In this round the ball count is set high enough that it does not run out.
        assertTrue("balls are not counted", battle.thrower.ballsLeft >= 1000);
        Game.endRound(battle, 100, 0);
        Game.pageThrough(31);
        Game.assertState(37);
        Game.pageThrough(37);
        Game.assertState(31);
        // The first RIGHT_SOFT asks whether to quit, and the second answers no.
        Game.press(Game.RIGHT_SOFT);
        assertNotNull("quit to the menu?", Game.popup());
        Game.press(Game.RIGHT_SOFT);
        assertNull(Game.popup());
        // From index 10 the results lead through states 36 and 42 to the main menu, with the index
        // reset to 0.
        screen.player.currentIndex = 10;
        Game.press(Game.FIRE, 1);
        Game.waitState(15);
        Game.pageThrough(15);
        Game.pageThrough(16);
        Game.endRound(battle, 2500, 0);
        Game.pageThrough(31);
        Game.assertState(36);
        Game.pageThrough(36);
        Game.assertState(42);
        Game.pageThrough(42);
        Game.assertState(4);
        assertEquals(0, screen.player.currentIndex);
        assertNotEquals(0, screen.player.tickets);
    }
}
