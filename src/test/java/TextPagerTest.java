/*
 * Drives TextPager on a parked game. A pager is 100 pixels wide, and each row takes the screen
 * font's height plus 2. Keys are fed by setting the canvas key state before handleInput. The
 * private lines and pageIndex fields are read through Game.field.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextPagerTest {

    @BeforeClass
    public static void host() {
        Game.park();
    }

    static TextPager pager(String text, int rows) {
        return new TextPager(text, 0, 0, 100, rows * (GameScreen.font.getHeight() + 2), GameScreen.font);
    }

    static String[] lines(TextPager pager) {
        return (String[]) Game.field(pager, "lines");
    }

    static int page(TextPager pager) {
        return (Integer) Game.field(pager, "pageIndex");
    }

    /**
     * These tests use 0x02 as down, 0x100 as fire and 0x01 as up.
     */
    static boolean key(TextPager pager, int keyState) {
        GameCanvas.keyState = keyState;
        return pager.handleInput();
    }

    @Test
    public void downOrFirePagesOnUpPagesBackAndPastTheLastPageEnds() {
        // Five lines at two rows per page give pages 0, 1 and 2.
        TextPager pager = pager("1^2^3^4^5", 2);
        assertFalse(key(pager, 0x02));
        assertEquals(1, page(pager));
        assertFalse(key(pager, 0x100));
        assertEquals(2, page(pager));
        // A further down press on the last page returns true and leaves the index at 2.
        assertTrue("past the last page", key(pager, 0x02));
        assertEquals(2, page(pager));
        key(pager, 0x01);
        assertEquals(1, page(pager));
        pager.upEnabled = false;
        pager.downEnabled = false;
        key(pager, 0x01);
        key(pager, 0x100);
        assertEquals("neither up nor fire move it now", 1, page(pager));
    }

    @Test
    public void splitsAtBreaksPutsInTheVersionAndDropsStars() {
        // The double ^ yields an empty line and the newline starts a new one. The star is dropped
        // and %s becomes GameCanvas.version.
        assertArrayEquals(new String[] {"a", "", "b", "vc" + GameCanvas.version}, lines(pager("a^^b\nv*c%s", 3)));
    }

    @Test
    public void wrapsAtSpacesWithinTheWidthAndCutsLongWords() {
        String text = "the quick brown fox jumps over the lazy dog and runs far away from here";
        String[] lines = lines(pager(text, 3));
        assertTrue(lines.length > 1);
        for (String line : lines) {
            assertTrue(line, GameScreen.font.stringWidth(line) < 100);
        }
        // Rejoining with single spaces restores the text, so wrapping only breaks at spaces.
        assertEquals(text, String.join(" ", lines));
        String[] cut = lines(pager("abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz", 3));
        // A word wider than 100 pixels is cut with a trailing hyphen, and removing the hyphens
        // rejoins it exactly.
        assertTrue(cut[0], cut[0].endsWith("-"));
        assertEquals("abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz", String.join("", cut).replace("-", ""));
    }
}
