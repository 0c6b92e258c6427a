/*
 * Starts the game and records each distinct screen state until state 3, expecting the order 0,
 * 100, 3. Fire presses then show the demo notice and the six main menu entries.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartTest {

    @Test
    public void startShowsSplashesTitleThenMainMenu() {
        GameScreen screen = Game.start();
        List<Integer> seen = new ArrayList<>();
        Game.waitFor(() -> {
            if (seen.isEmpty() || seen.get(seen.size() - 1) != screen.state) {
                seen.add(screen.state);
            }
            return screen.state == 3;
        });
        // A leading -1 state, if recorded, is dropped before comparing.
        assertEquals("[0, 100, 3]", seen.toString().replace("[-1, ", "["));
        Game.press(Game.FIRE, 4);
        assertNotNull("the demo notice", Game.popup());
        assertEquals("[Play, Reset, Instructions, About, More games, Quit]", Game.menuItems());
    }
}
