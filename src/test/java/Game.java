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

    public static void press(int key) {
        GameCanvas.instance.keyPressed(key);
        GameCanvas.instance.keyReleased(key);
    }

    /** Presses the key, then waits until the screen is in the state. */
    public static void press(int key, int state) {
        press(key);
        waitState(state);
    }

    public static void waitState(int state) {
        waitFor(() -> GameScreen.instance.state == state);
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

    /** The item labels of the screen's current menu. */
    public static String menuItems() {
        return java.util.Arrays.toString((String[]) field(field(GameScreen.instance, "currentMenu"), "choices"));
    }

    public static void waitFor(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; screen state " + (GameScreen.instance == null ? "none" : "" + GameScreen.instance.state));
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
