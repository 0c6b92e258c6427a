import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Scrollable multi-line text box with optional scroll arrows.
// The text string can contain:
//   ^  or  \n  — explicit line break
//   %s         — replaced by GameCanvas.version
//   *          — suppressed (ignored)
//   #          — prefix on a line indicating center alignment
//   [  ]  #    — take no width when wrapping
public final class TextPager {

    // Font used to measure and render text
    private Font font;

    // Processed array of line strings built from the raw text
    private String[] lines;

    // Number of text rows that fit inside the pager's height
    private int linesPerPage;

    // Total number of lines parsed from the text
    private int lineCount;

    // Total number of pages (= ceil(lineCount / linesPerPage))
    private int pageCount;

    // Current page index (0-based)
    private int pageIndex;

    // Current top-visible line in "line scroll" mode
    private int scrollOffset;

    // Pixel height of a single line of text (font height + 2)
    private int lineHeight;

    // Bounding rectangle of the pager in screen space
    private int x;
    private int y;
    private int width;
    private int height;

    // When true: show one chunk of linesPerPage at a time (paging mode).
    // When false: show a sliding window that advances one line per key press.
    private boolean paged;

    // Enables the idle timer handling in handleInput()
    private boolean animated;

    // Frame counter incremented by paint() and used by handleInput()
    private int idleTimer;

    // Enable the up arrow / up key and the action key for moving down
    public boolean upEnabled;
    public boolean downEnabled;

    // Text alignment set by Balloon
    public int align;

    // Text color used by paint()
    public int highlightColor = 0xffff00;

    // Constructs the pager:
    //   text      — raw text string (^ for newlines, %s for version, * to suppress)
    //   x, y      — screen position of the pager's top-left corner
    //   width     — usable width for text lines
    //   height    — total height of the pager (scroll arrows are drawn just outside)
    //   font      — font to use for rendering
    public TextPager(String text, int x, int y, int width, int height, Font font) {
        this.font = font;
        // Each row takes the font height plus 2 pixels of spacing, so a 12 pixel font gives a 14
        // pixel row.
        lineHeight = font.getHeight() + 2;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        splitLines(text);
        lineCount = lines.length;
        linesPerPage = computeLinesPerPage();
        // Works out the page count, so 23 lines at 5 per page give 5 pages. Empty text gives 0
        // lines and 0 pages.
        pageCount = ceilDiv(lines.length, linesPerPage);
        pageIndex = 0;
        scrollOffset = 0;
        paged = true;
        animated = false;
        upEnabled = true;
        downEnabled = true;
    }

    // Renders the visible lines and scroll arrows.
    //   graphics — target Graphics context
    public final void paint(Graphics graphics) {
        idleTimer++;

        // Draw text in the highlight color
        graphics.setColor(highlightColor);

        // Vertically center the block of visible lines
        int textY = y + (height - linesPerPage * lineHeight) / 2;

        // Determine line range to draw based on paging vs. sliding window mode
        int lineBegin = paged ? 0 : scrollOffset;
        // In paged mode the loop index is relative to the page start. In sliding mode it is an
        // absolute line index, capped at lineCount.
        int lineEnd = paged ? linesPerPage : Math.min(scrollOffset + linesPerPage, lineCount);

        for (int li = lineBegin; li < lineEnd; li++) {
            // Compute the absolute line index into the lines[] array
            int lineIdx = paged ? pageIndex * linesPerPage + li : li;

            // The last page may be only partly filled, so drawing stops at the end of lines[].
            if (lineIdx >= lines.length) break;

            String str = lines[lineIdx];

            int strLen = str.length();
            if (strLen > 0) {
                int drawX = x;

                // '#' prefix means center-align this line
                if (str.charAt(0) == '#') {
                    // Only a sub-line that still starts with '#' is centered. When a '#' line
                    // wraps, the later sub-lines lose the prefix and are drawn left-aligned.
                    str = str.substring(1, strLen);
                    int strWidth = font.stringWidth(str);
                    // A line wider than the box gets a negative offset and starts left of x.
                    drawX += (width - strWidth) >> 1;  // center horizontally
                    strLen = str.length();
                }

                // Anchor 0 is treated by MIDP as TOP|LEFT, so textY is the top of the row.
                graphics.drawString(str, drawX, textY, 0);
            }
            // Advance to next line
            textY += lineHeight;
        }

        // Draw scroll arrows only when there are multiple pages
        if (pageCount <= 1) return;

        // Up arrow: active if there are pages above, inactive otherwise
        if (upEnabled) {
            boolean canScrollUp = (paged && pageIndex > 0) || (!paged && scrollOffset > 0);
            if (canScrollUp) {
                Balloon.drawArrow(graphics, x + (width >> 1), y - 5, 0, true);
            } else {
                Balloon.drawArrow(graphics, x + (width >> 1), y - 5, 0, false);
            }
        }

        // Down arrow: active if there are more pages/lines below
        boolean canScrollDown = (paged && pageIndex < pageCount - 1) ||
                                (!paged && (scrollOffset + linesPerPage) < lineCount);
        // The down arrow is drawn whether or not downEnabled is set.
        if (canScrollDown) {
            Balloon.drawArrow(graphics, x + (width >> 1), y + height, 1, true);
        } else {
            Balloon.drawArrow(graphics, x + (width >> 1), y + height, 1, false);
        }
    }

    // Processes keyboard input for paging or scrolling.
    // Returns true if the user moves past the last page (or last line in scroll mode).
    public final boolean handleInput() {
        boolean lastPage = false;

        // When animated and idleTimer is below 1000, a key press only sets idleTimer to 1000
        if (animated && (GameCanvas.isKeyDown(2) ||
            (upEnabled && GameCanvas.isKeyDown(1)) ||
            (downEnabled && GameCanvas.isKeyDown(256))) &&
            idleTimer < 1000) {
            idleTimer = 1000;
            return false;
        }

        // Key 2 or action key → advance page/line
        if (GameCanvas.isKeyDown(2) || (downEnabled && GameCanvas.isActionDown())) {
            // The timer is reset only when a later page exists. A press on the last page leaves it
            // alone.
            if (animated && pageIndex < pageCount - 1) {
                resetIdleTimer();
            }
            // Both counters move in both modes. The clamps below keep them in range, so switching
            // modes never leaves an index outside lines[].
            pageIndex++;
            scrollOffset++;
            // Return true when paging past the last page
            if (pageIndex > pageCount - 1 && paged) {
                lastPage = true;
            } else if (scrollOffset > lineCount - linesPerPage && !paged) {
                lastPage = true;
            }
        } else if (upEnabled && GameCanvas.isKeyDown(1)) {
            // Key 1 → go back one page/line
            if (animated && pageIndex > 0) {
                resetIdleTimer();
            }
            pageIndex--;
            scrollOffset--;
        }

        // Clamp indices to valid range
        pageIndex = Math.min(pageIndex, pageCount - 1);
        pageIndex = Math.max(pageIndex, 0);
        // If all lines fit, lineCount - linesPerPage is negative, and the next line pins
        // scrollOffset to 0.
        scrollOffset = Math.min(scrollOffset, lineCount - linesPerPage);
        scrollOffset = Math.max(scrollOffset, 0);

        return lastPage;
    }

    // Parses the raw text string into the lines[] array.
    // Splits on ^ and \n, substitutes %s and drops * characters.
    private final void splitLines(String text) {
        StringBuffer lineBuf = new StringBuffer();
        Vector lineVec = new Vector();

        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);

            // Each break flushes the buffer even when it is empty, so "a^^b" keeps a blank middle
            // line.
            if (ch == '^' || ch == '\n') {
                // End of current line — flush the line buffer
                lineVec.addElement(lineBuf.toString());
                lineBuf = new StringBuffer();
            } else if (ch == '%' && (i + 1) < text.length() && text.charAt(i + 1) == 's') {
                // %s substitution — insert the version string
                lineBuf.append(GameCanvas.version);
                i++;  // skip the 's'
            } else if (ch == '*') {
                // Suppressed character — ignore
            } else {
                lineBuf.append(ch);
            }
        }

        // Flush any remaining characters as the last line
        if (lineBuf.length() > 0) {
            lineVec.addElement(lineBuf.toString());
        }

        // Now word-wrap each line that is not narrower than the pager width
        Vector wrapped = new Vector();
        for (int i = 0; i < lineVec.size(); i++) {
            String line = (String) lineVec.elementAt(i);
            int lineWidth = font.stringWidth(line);
            // A line exactly as wide as the box is also sent through wrapping.
            if (lineWidth < width) {
                // Line fits — use it as-is
                wrapped.addElement(line);
            } else {
                // Line too long — word-wrap it
                Vector subLines = breakLine(line);
                for (int j = 0; j < subLines.size(); j++) {
                    wrapped.addElement(subLines.elementAt(j));
                }
            }
        }

        // Convert vector to array
        lines = new String[wrapped.size()];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = (String) wrapped.elementAt(i);
        }
    }

    // Returns how many full lines fit vertically in the pager bounds
    private final int computeLinesPerPage() {
        // Rounds down, so a height of 100 with 14 pixel rows holds 7 rows. Leftover pixels become
        // the centering margin in paint().
        return height / lineHeight;
    }

    // Integer ceiling division: ceil(a / b)
    private static int ceilDiv(int a, int b) {
        // ceilDiv(20, 5) gives 4 and ceilDiv(23, 5) gives 5. Both arguments come from the
        // constructor.
        if (a % b == 0) {
            return a / b;
        }
        return a / b + 1;
    }

    // Breaks a single long line into wrapped sub-lines.
    private final Vector breakLine(String line) {
        return wrapWords(line);
    }

    // Word-wrapping: breaks when the accumulated pixel width reaches the pager
    // width, preferring spaces and punctuation. Appends '-' if a word is cut.
    //   line — single string to wrap
    //   returns Vector of wrapped sub-lines (Strings)
    private final Vector wrapWords(String line) {
        int pixelsUsed = 0;
        Vector wrappedLines = new Vector();
        StringBuffer current = new StringBuffer();

        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            int chW = font.charWidth(ch);

            // Zero out width for bracket/hash control codes so they don't affect wrapping
            if (ch == '[' || ch == ']' || ch == '#') chW = 0;

            pixelsUsed += chW;

            // The break happens once this character brings the total to the width or beyond, so
            // each finished sub-line measures less than the width.
            if (pixelsUsed >= width) {
                // Character before this one
                char prevCh = line.charAt(i - 1);
                // The space is not appended, so a new sub-line never starts with it.
                if (ch == ' ') {
                    // Current char is a space — break here and drop the space
                    wrappedLines.addElement(current.toString());
                    current = new StringBuffer();
                    pixelsUsed = 0;
                    continue;
                } else if (prevCh == ',' || prevCh == '.' || prevCh == '!' || prevCh == '?') {
                    // Previous char was punctuation — break here
                    wrappedLines.addElement(current.toString());
                    current = new StringBuffer();
                    // This character opens the new sub-line, so its width is the new total.
                    pixelsUsed = chW;
                } else {
                    // Mid-word — find the last safe break point (space or punctuation)
                    boolean broke = false;
                    int scanIdx = current.length() - 1;
                    while (scanIdx >= 0) {
                        char back = current.charAt(scanIdx);
                        if (back == ' ') {
                            // Break at the space — backtrack i to this position
                            i -= current.length() - scanIdx;
                            current.delete(scanIdx, current.length());
                            wrappedLines.addElement(current.toString());
                            current = new StringBuffer();
                            pixelsUsed = 0;
                            broke = true;
                            break;
                        }
                        // This search also breaks after ';', which the previous-character check
                        // above does not.
                        if (back == '.' || back == ',' || back == '?' || back == ';' || back == '!') {
                            // Break after the punctuation
                            i -= current.length() - scanIdx;
                            current.delete(scanIdx + 1, current.length());
                            wrappedLines.addElement(current.toString());
                            current = new StringBuffer();
                            pixelsUsed = 0;
                            broke = true;
                            break;
                        }
                        scanIdx--;
                    }
                    if (broke) {
                        // Resume scanning after the break point
                        continue;
                    }
                    // No safe break found — cut mid-word with a hyphen
                    current.append('-');
                    wrappedLines.addElement(current.toString());
                    current = new StringBuffer();
                    // The cut character is appended below as the first character of the new
                    // sub-line.
                    pixelsUsed = chW;
                }
            }

            current.append(ch);
        }

        // Flush final partial line
        if (current.length() > 0) {
            wrappedLines.addElement(current.toString());
        }

        return wrappedLines;
    }

    // Resets the idle timer
    private final void resetIdleTimer() {
        idleTimer = 0;
    }
}
