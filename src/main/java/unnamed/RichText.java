/*
 * Lays out and draws text with inline markup inside a rectangle, split into pages of whole lines,
 * with an optional typewriter reveal. setContent runs layoutText twice. The first pass counts
 * lines. The second records where each later page begins and which colour and style state is in
 * force there. paint runs it a third time to draw only the current page. nextPage and previousPage
 * move a line offset and a page number together, and layoutText reads the page number to pick the
 * stored start record. The static colour table must be set before any layout, since every
 * layoutText call indexes it.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class RichText {

    /**
     * Used when the constructor gets a null font; it also measures every ASCII word.
     */
    private Font font = Font.getFont(0, 0, 8);

    /**
     * Line count from the counting pass of setContent; hasNextPage and the page turns compare
     * scrollOffset against it.
     */
    private int totalLines = 0;

    /**
     * Index of the first line of the shown page, moved only in whole pages of linesPerPage lines.
     */
    private int scrollOffset = 0;

    private int linesPerPage = 0;

    /**
     * Characters of the current content including markup tags; null after release, which makes
     * paint draw nothing.
     */
    public char[] text;

    private int pageCount = 0;
    /**
     * 1-based number of the shown page; layoutText reads record currentPage - 1 for every page
     * after the first.
     */
    private int currentPage = 0;
    /**
     * Steps through colorTable once on every layoutText call, so highlighted words change colour
     * from one call to the next.
     */
    private int colorCursor = 0;
    /**
     * One row per page: start character, fill colour, underline flag, highlight flag, shadow fill
     * and shadow line colour, with -1 meaning unset. Row 0 is never filled, because page 1 starts
     * at character 0 in default style.
     */
    private int[][] pageStarts;
    /**
     * Shared by all instances; the digits in colour markup index it.
     */
    private static int colorTable[];
    /**
     * Fixed advance for each wide character and for a tab tag.
     */
    private int charWidth = 0;
    private int lineHeight = 0;
    /**
     * When true, each paint call reveals one more character instead of showing everything at once.
     */
    private boolean paginated = false;

    /**
     * How far the draw pass may read into text; reaching text.length marks the reveal as finished.
     */
    private int visibleChars = 0;
    /**
     * Page last shown by the reveal, so the reveal restarts only when the page changes.
     */
    private byte lastPage = -1;
    /**
     * Set when the last layout pass stopped at the bottom of the page; isTextFinished treats that
     * as finished.
     */
    private boolean overflowed = false;

    private int left = 0;
    private int top = 0;
    private int areaWidth = 0;
    private int areaHeight = 0;

    /**
     * A zero width falls back to the width of a wide CJK glyph, and a zero height falls back to
     * the font height. These become the wide-character advance and the line step.
     */
    public RichText(Font f, int w, int h) {

        if (f != null) {
            font = f;
        }
        if (w == 0) {
            w = font.charWidth('国');
        }
        if (h == 0) {
            h = font.getHeight();
        }

        charWidth = w;
        lineHeight = h;
    }

    /**
     * Replaces the table for every instance. It must be non-null before the first layout, and
     * every colour digit used in markup must be a valid index into it.
     */
    public static final void setColorTable(int colors[]) {
        colorTable = colors;
    }

    /**
     * Drops the page records and the text, after which paint returns at once. isTextFinished reads
     * text.length, so setContent must run again before it is used.
     */
    public final void release() {

        if (pageStarts != null) {
            for (int i = 0; i < pageStarts.length; i++) {
                if (pageStarts[i] != null) {
                    pageStarts[i] = null;
                }
            }
            pageStarts = null;
        }
        text = null;
    }

    /**
     * Must run before paint. The second layout pass needs linesPerPage and pageCount from the
     * first, so the order of steps matters. The area height must hold at least one line, because
     * linesPerPage is used as a divisor.
     */
    public final void setContent(String data, int x, int y, int w, int h, boolean paginate, int bullets) {
        //1. Get data
        text = data.toCharArray();
        left = x;
        top = y;
        areaWidth = w;
        areaHeight = h;

        paginated = paginate;

        //2. Calculate number of lines
        totalLines = (short) layoutText(null, x, y, w, h, 0, 0);

        //3. Calculate page size
        linesPerPage = (short) (h / lineHeight);
        //4. Calculate number of pages
        pageCount = (short) (totalLines / linesPerPage);
        // Rounds up: 7 lines at 3 per page give 2 whole pages plus 1 partial one, so 3 pages.
        pageCount += (totalLines % linesPerPage != 0 ? 1 : 0);
        currentPage = 1;
        scrollOffset = 0;

        // 5. Reset the per-page start records
        pageStarts = null;
        // Each field starts at -1, so a page whose boundary is never reached keeps the unset
        // markers.
        pageStarts = new int[pageCount][6];
        for (int i = 0; i < pageStarts.length; i++) {
            pageStarts[i][0] = -1;
            pageStarts[i][1] = -1;
            pageStarts[i][2] = -1;
            pageStarts[i][3] = -1;
            pageStarts[i][4] = -1;
            pageStarts[i][5] = -1;
        }

        //6. Paginate content
        layoutText(null, x, y, w, h, 0, 1);

        // Both layout passes leave visibleChars at the full length, so it is reset here to start
        // the reveal from the first character.
        visibleChars = 0;

    }

    /**
     * Draws the current page with the given default colour.
     */
    public final void paint(Graphics g, int color) {
        if (text == null) {
            return;
        }
        if (pageStarts == null) {
            return;
        }
        layoutText(g, left, top, areaWidth, areaHeight, color, 2);
    }

    /**
     * Draws the string in the outline colour four times, offset one pixel left, up, right and
     * down, then once on top in the main colour. The main colour stays set on g afterwards.
     */
    public static final void drawOutlinedString(Graphics g, String str, int x, int y, int color, int outlineColor, int anchor) {
        int[][] offsets = new int[][] {
            {-1, 0},
            {0, -1},
            {1, 0},
            {0, 1}
        };
        g.setColor(outlineColor);
        for (int i = 0; i < offsets.length; i++) {
            g.drawString(str, x + offsets[i][0], y + offsets[i][1], anchor);
        }
        g.setColor(color);
        g.drawString(str, x, y, anchor);
    }

    /**
     * True while the line after the shown page is still below totalLines.
     */
    public final boolean hasNextPage() {
        if (scrollOffset + linesPerPage < totalLines) {
            return true;
        }
        return false;
    }

    public final boolean hasPreviousPage() {
        if (scrollOffset > 0) {
            return true;
        }
        return false;
    }

    /**
     * While the reveal is running, a call only completes it. Once it is complete, a call advances
     * one page, and from the last page it wraps to page 1.
     */
    public final void nextPage() {
        if (isTextFinished()) {

            if (scrollOffset + linesPerPage < totalLines) {
                scrollOffset += linesPerPage;
                currentPage++;
            } else {
                scrollOffset = 0;
                currentPage = 1;
            }
        } else {
            finishText();
        }
    }

    /**
     * From page 1 it wraps to the last page. scrollOffset becomes totalLines rounded down to a
     * page multiple, less one page if that lands exactly on totalLines. With 3 lines per page, 7
     * lines give 6 and 6 lines give 3.
     */
    public final void previousPage() {
        if (scrollOffset > 0) {
            scrollOffset -= linesPerPage;
            currentPage--;
        } else if (scrollOffset == 0) {
            scrollOffset = (short) (totalLines / linesPerPage * linesPerPage);
            currentPage = pageCount;
            if (totalLines % linesPerPage == 0) {
                scrollOffset -= linesPerPage;
            }
        }
    }

    /**
     * Also true when the last draw pass ran past the page bottom, since the remaining text belongs
     * to later pages.
     */
    public final boolean isTextFinished() {
        if (visibleChars == text.length) {
            return true;
        }
        return overflowed;
    }

    public final void finishText() {
        visibleChars = text.length;
    }

    // mode 0 counts lines, 1 records where each page starts, 2 draws the current page,
    // 3 lays out the current page until the area height is exceeded
    private int layoutText(Graphics g, int xStart, int yStart, int w, int h, int fontColor, int mode) {
        // Returns the 1-based count of lines used. g is null in the counting and recording passes,
        // so every drawing call is guarded.
        if (g != null) {
            g.setFont(font);
        }
        if (g != null) {
            g.setColor(fontColor);
        }

        // Style state while walking the text; pages after the first restore it from their start
        // record below.
        boolean underline = false;
        boolean highlight = false;
        boolean shadow = false;
        int xOffset = 0;
        int lineIndex = 1;
        int fillColor = -1;
        int shadowFillColor = 0;
        int shadowLineColor = 0;
        // Wraps to index 0 once the cursor passes the end of the table.
        colorCursor++;
        if (colorCursor > colorTable.length - 1) {
            colorCursor = 0;
        }
        String word = "";
        byte storeIndex = 1;
        overflowed = false;

        // Typewriter effect: reveal one more character per drawn frame
        if (mode == 2 && paginated) {
            // Page 1 restarts the reveal at 0 when it is first shown again. Otherwise each draw
            // call lets one more character through, up to text.length.
            if (currentPage == 1 && lastPage != currentPage) {
                lastPage = (byte) currentPage;
                visibleChars = 0;
            }

            if (visibleChars < text.length) {
                visibleChars++;

            }

        } else {
            // Counting, recording and non-paginated drawing always cover the whole text.
            visibleChars = text.length;

        }

        // Pages after the first start at their recorded character and inherit the styles in force
        // there.
        int startPos = 0;
        if ((mode == 2 || mode == 3)
            && currentPage > 1) {
            storeIndex = (byte) (currentPage - 1);
            //remember current settings from this page
            startPos = pageStarts[storeIndex][0];

            // Entering a later page starts its reveal at that page's first character, so earlier
            // pages are not replayed.
            if (paginated && lastPage != currentPage) {
                lastPage = (byte) currentPage;
                visibleChars = startPos;
            }

            //Initial color
            if (pageStarts[storeIndex][1] != -1) {
                // Also stores the colour in fillColor, so ending a highlight falls back to it.
                g.setColor(fillColor = pageStarts[storeIndex][1]);
            }

            //Underline styling
            if (pageStarts[storeIndex][2] == 1) {
                underline = true;
            }

            //highlight styling
            if (pageStarts[storeIndex][3] == 1) {
                highlight = true;
            }

            if (pageStarts[storeIndex][4] != -1) {
                shadow = true;
                shadowFillColor = pageStarts[storeIndex][4];
                shadowLineColor = pageStarts[storeIndex][5];
            }

        }

        // The loop stops at visibleChars, but words are drawn whole, so a word appears completely
        // as soon as its first character is revealed.
        for (int pos = startPos; pos < visibleChars; pos++) {
            //Markup tags start with '#'
            if (text[pos] == '#') {
                char tag;
                // A c tag plus one digit selects colorTable[digit]. The two increments and the
                // loop's own step skip all three characters.
                if ((tag = text[pos + 1]) == 'c') {
                    if (g != null) {
                        g.setColor(colorTable[Integer.parseInt(text[pos + 2] + "")]);
                    }
                    fillColor = colorTable[Integer.parseInt(text[pos + 2] + "")];
                    ++pos;
                    ++pos;
                    continue;
                } else if (tag == 'u') {
                    // The u and b tags toggle their style. Turning highlight off restores the
                    // markup colour, or the default colour if none was set.
                    underline = (underline ? false : true);
                    ++pos;
                    continue;
                } else if (tag == 'b') {
                    highlight = (highlight ? false : true);
                    if (highlight == false && g != null) {
                        g.setColor(fillColor == -1 ? fontColor : fillColor);
                    }
                    ++pos;
                    continue;
                } else if (tag == 's') {
                    // The first s tag takes two digits, for the fill and outline colours, and
                    // skips four characters. The next s tag turns the shadow off, takes no digits
                    // and resets to the default colour.
                    if (shadow == false) {
                        shadow = true;
                        shadowFillColor = colorTable[Integer.parseInt(text[pos + 2] + "")];
                        shadowLineColor = colorTable[Integer.parseInt(text[pos + 3] + "")];
                        ++pos;
                        ++pos;
                        ++pos;
                    } else {
                        shadow = false;
                        if (g != null) {
                            g.setColor(fontColor);
                        }
                        ++pos;
                    }
                    continue;
                } else if (tag == 'n') {
                    if (g != null) {
                        g.setColor(fontColor);
                    }
                    underline = false;
                    shadow = false;
                    highlight = false;
                    // In the recording pass, an n tag also resets the records of the current and
                    // all later pages to -1. Any page boundary found afterwards writes its record
                    // again.
                    if (mode == 1) {
                        for (int i = storeIndex; i < pageStarts.length; i++) {
                            pageStarts[i][0] = -1;
                            pageStarts[i][1] = -1;
                            pageStarts[i][2] = -1;
                            pageStarts[i][3] = -1;
                            pageStarts[i][4] = -1;
                            pageStarts[i][5] = -1;
                        }
                    }
                    ++pos;
                    continue;
                } else if (tag == 't') {
                    // Moves the pen one wide-character width to the right without drawing.
                    xOffset = xOffset + charWidth;
                    ++pos;
                    continue;
                } else if (tag == 'r') {
                    // An r tag forces a line break.
                    xOffset = 0;
                    yStart = yStart + lineHeight;
                    lineIndex++;

                    if (mode == 1 && lineIndex % linesPerPage == 1) {

                        pageStarts[storeIndex][0] = pos + 2;
                        pageStarts[storeIndex][1] = (fillColor == -1 ? -1 : fillColor);
                        pageStarts[storeIndex][2] = (underline ? 1 : -1);
                        pageStarts[storeIndex][3] = (highlight ? 1 : -1);
                        pageStarts[storeIndex][4] = (shadow ? shadowFillColor : -1);
                        pageStarts[storeIndex][5] = (shadow ? shadowLineColor : -1);
                        ++storeIndex;
                    } else if (mode == 2) {
                        // The draw pass stops at the first line past the page and flags the
                        // overflow for isTextFinished.
                        if (lineIndex > linesPerPage) {
                            overflowed = true;
                            return lineIndex;
                        }
                    } else if (mode == 3) {
                        // This mode stops by pixel height rather than by line count, measured from
                        // the stored top.
                        if (yStart > top + areaHeight) {
                            return lineIndex;
                        }
                    }
                    ++pos;
                    continue;
                }
            }
            if (pos > text.length - 1) {
                return lineIndex;
            }

            // Characters below 127 form words; anything else takes the wide-character branch.
            if (text[pos] >= 0 && text[pos] < 127) {
                //Collect the whole word up to a space or a wide character
                int symbolWidth = 0;
                int search = pos;
                while (search < text.length) {
                    // A hash ends a word unless it is the word's first character or the last
                    // character of the text.
                    if (text[search] < 127 && text[search] != ' ' && (text[search] != '#' || search == pos || search == text.length - 1)) {
                        word = word + text[search];
                        search++;
                        continue;
                    }
                    // Steps back so the loop's increment lands on the wide character or tag that
                    // ended the word. A space is not stepped back over, so it is skipped and never
                    // drawn.
                    if (text[search] >= 127 || text[search] == '#') {
                        search--;
                    }
                    break;
                }
                symbolWidth = font.stringWidth(word);

                //Check if new line needed;
                if (xStart + xOffset + symbolWidth + 1 > xStart + w) {
                    // Wraps when the word plus its one-pixel gap would pass the right edge. With w
                    // 85 and the pen at 70, a 15-pixel word needs 86 and moves down. A word wider
                    // than w wraps even at a line start and is drawn past the edge.
                    xOffset = 0;
                    yStart = yStart + lineHeight;
                    lineIndex++;
                    if (mode == 1 && lineIndex % linesPerPage == 1) {
                        // Records pos rather than a tag offset, so the wrapped word begins the
                        // next page.
                        pageStarts[storeIndex][0] = pos;
                        pageStarts[storeIndex][1] = (fillColor == -1 ? -1 : fillColor);
                        pageStarts[storeIndex][2] = (underline ? 1 : -1);
                        pageStarts[storeIndex][3] = (highlight ? 1 : -1);
                        pageStarts[storeIndex][4] = (shadow ? shadowFillColor : -1);
                        pageStarts[storeIndex][5] = (shadow ? shadowLineColor : -1);
                        ++storeIndex;
                    } else if (mode == 2) {
                        if (lineIndex > linesPerPage) {
                            overflowed = true;
                            return lineIndex;
                        }
                    } else if (mode == 3) {
                        if (yStart > top + areaHeight) {
                            return lineIndex;
                        }
                    }
                }
                // Jumps to the end of the word; the loop's increment then moves on to the next
                // character.
                pos = search;

                if (g != null) {
                    // Highlight replaces the colour with the cycling table entry. A shadow draws
                    // the outline first and leaves its fill colour set for the plain draw that
                    // follows.
                    if (highlight) {
                        g.setColor(colorTable[colorCursor]);
                    }

                    if (g != null) {
                        if (shadow) {
                            drawOutlinedString(g, word, xStart + xOffset, yStart, shadowFillColor, shadowLineColor, 0);
                        }
                    }

                    g.drawString(word, xStart + xOffset, yStart, 0);

                    if (underline) {
                        // The underline sits on the bottom pixel row of the line.
                        g.drawLine(xStart + xOffset, yStart + lineHeight - 1,
                                   xStart + xOffset + font.stringWidth(word), yStart + lineHeight - 1);
                    }
                }
                // Each word is followed by a one-pixel gap; the space that ended the word adds no
                // width of its own.
                xOffset += symbolWidth + 1;
            } else {
                //Wide characters are laid out one at a time with a fixed width
                word = "" + text[pos];

                //Check if new line needed;
                if (xStart + xOffset + charWidth + 1 > xStart + w) {
                    // Wide characters wrap one at a time using the fixed charWidth, so a line can
                    // break between any two of them.
                    xOffset = 0;
                    yStart = yStart + lineHeight;
                    lineIndex++;
                    if (mode == 1 && lineIndex % linesPerPage == 1) {
                        // Records pos so this character opens the next page.
                        pageStarts[storeIndex][0] = pos;
                        pageStarts[storeIndex][1] = (fillColor == -1 ? -1 : fillColor);
                        pageStarts[storeIndex][2] = (underline ? 1 : -1);
                        pageStarts[storeIndex][3] = (highlight ? 1 : -1);
                        pageStarts[storeIndex][4] = (shadow ? shadowFillColor : -1);
                        pageStarts[storeIndex][5] = (shadow ? shadowLineColor : -1);
                        ++storeIndex;
                    } else if (mode == 2) {
                        if (lineIndex > linesPerPage) {
                            overflowed = true;
                            return lineIndex;
                        }

                    } else if (mode == 3) {
                        if (yStart > top + areaHeight) {
                            return lineIndex;
                        }

                    }
                }

                if (g != null) {
                    if (highlight) {
                        g.setColor(colorTable[colorCursor]);
                    }

                    if (g != null) {
                        if (shadow) {
                            drawOutlinedString(g, word, xStart + xOffset, yStart, shadowFillColor, shadowLineColor, 0);
                        }
                    }

                    g.drawString(word, xStart + xOffset, yStart, 0);

                    if (underline) {

                        g.drawLine(xStart + xOffset, yStart + lineHeight - 1, xStart + xOffset + charWidth,
                                   yStart + lineHeight - 1);
                    }

                }
                // Wide characters advance by charWidth plus the same one-pixel gap.
                xOffset += charWidth + 1;
            }
            // Cleared so the next word does not append to this one.
            word = "";
        }

        // Reached when the visible text ends before the page or area is full.
        return lineIndex;
    }
}
