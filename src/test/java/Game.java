import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, in this JVM, from the shipped descriptor,
 * and drives it with the key codes the emulator sends.
 */
public final class Game {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    public static GameScreen start() {
        if (GameCanvas.instance == null) {
            Thread host = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "GameMIDlet", "--propertiesjad", "src/main/jad/game.jad"}));
            host.setDaemon(true);
            host.start();
            waitFor(() -> GameCanvas.instance != null && GameScreen.instance != null);
        }
        return GameScreen.instance;
    }

    /**
     * Starts the MIDlet for the host's screens, fonts and record stores, then parks its screen in
     * a state that reads no keys, so that a test can drive the game's parts on its own.
     */
    public static GameScreen park() {
        GameScreen screen = start();
        waitFor(() -> screen.state == 3);
        screen.state = 2;
        return screen;
    }

    /**
     * A round of the first level, loaded as the loading screen does it, for a parked screen, with
     * no prize won or owned.
     */
    public static Match round() {
        Match match = new Match();
        while (!match.step()) {
        }
        for (int i = 0; i < 8; i++) {
            match.levelList.setLevelState(i, (byte) 0);
        }
        return match;
    }

    /** From a fresh start, on to the main menu with the demo notice closed. */
    public static GameScreen toMainMenu() {
        GameScreen screen = start();
        if (screen.state != 4) {
            waitState(3);
            press(FIRE, 4);
            press(FIRE);
        }
        return screen;
    }

    /** From the main menu, through the welcome and continue stories to the new-game menu. */
    public static void toNewGameMenu() {
        press(FIRE, 11);
        pageThrough(11);
        if (GameScreen.instance.state == 17) {
            pageThrough(17);
        }
        assertState(12);
    }

    /** From the main menu, through a new game's stories and stats into the battle. */
    public static Match toBattle() {
        GameScreen screen = GameScreen.instance;
        toNewGameMenu();
        press(FIRE, 1);
        waitFor(() -> screen.state != 1);
        pageThrough(screen.state);
        if (screen.state == 15) {
            pageThrough(15);
        }
        pageThrough(16);
        assertState(30);
        return screen.battle;
    }

    /** From the battle, through the pause menu to the main menu. */
    public static void leaveBattle() {
        press(RIGHT_SOFT, 50);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        press(FIRE, 4);
    }

    /** Ends the round now with the points and the hit percentage, on to the results. */
    public static void endRound(Match battle, int points, int hitPercent) {
        battle.score[0] = points;
        battle.stage.hitCount = hitPercent;
        battle.stage.attemptCount = 100;
        battle.roundTimer.reset(0);
        waitState(31);
    }

    public static void assertState(int state) {
        if (GameScreen.instance.state != state) {
            throw new AssertionError("state " + GameScreen.instance.state + ", not " + state);
        }
    }

    /** Pages through a story or message until the screen leaves the state. */
    public static void pageThrough(int state) {
        for (int i = 0; i < 10 && GameScreen.instance.state == state; i++) {
            press(FIRE);
        }
        if (GameScreen.instance.state == state) {
            throw new AssertionError("still in state " + state);
        }
    }

    /** In a battle the keys are read by the frame loop, so there they are held for a few frames. */
    public static void press(int key) {
        GameCanvas.instance.keyPressed(key);
        if (GameScreen.instance.state == 30) {
            sleep(300);
        }
        GameCanvas.instance.keyReleased(key);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses the key, then waits until the screen is in the state. */
    public static void press(int key, int state) {
        press(key);
        waitState(state);
    }

    public static void waitState(int state) {
        waitFor(() -> GameScreen.instance.state == state);
    }

    public static void setField(Object owner, String name, Object value) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A private field of the game, read as the screen shows it. */
    public static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The screen's current menu, or its open popup. */
    public static Balloon menu() {
        return (Balloon) field(GameScreen.instance, "currentMenu");
    }

    public static Balloon popup() {
        return (Balloon) field(GameScreen.instance, "popup");
    }

    /** The item labels of the screen's current menu. */
    public static String menuItems() {
        return java.util.Arrays.toString((String[]) field(menu(), "choices"));
    }

    public static void waitFor(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; screen state " + (GameScreen.instance == null ? "none" : "" + GameScreen.instance.state));
            }
            sleep(20);
        }
    }
}
