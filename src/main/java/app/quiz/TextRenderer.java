/*
 * Renders text in a bitmap font whose glyphs are frames of an Animation built from the same data.
 * A header then gives line metrics and a character-to-frame table, sorted by character so
 * binarySearch can find any glyph. Each glyph is drawn with font.drawFrame and advances x by its
 * frame's bounds width plus spacing; spaces advance by spaceWidth, and characters missing from the
 * table draw nothing and take no width. wrapLines breaks text into line records of first index,
 * last index (inclusive) and pixel width, which the block, cached, tagged and scrolling draw
 * methods consume. Anchor bits follow the Graphics constants: 1 HCENTER, 2 VCENTER, 8 RIGHT, 0x10
 * TOP, 0x20 BOTTOM.
 */
package app.quiz;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** Bitmap font text renderer with scrolling support */
public final class TextRenderer {

    public Animation font;
    /**
     * Pixels scrolled by drawScrolling; it can be negative while text re-enters from below.
     */
    public int scrollOffset = 0;
    public long scrollStartTime = 0L;
    /**
     * Sorted ascending after loading; glyphIndex holds the matching frame numbers at the same
     * positions.
     */
    private char[] glyphChars;
    private short[] glyphIndex;
    public int spacing;
    public int ascent;
    public int descent;
    public int spaceWidth;
    public static short letterSpacing = 2;

    public TextRenderer(byte[] data, int frameIndex) {
        this.font = new Animation(data, frameIndex, true);
        loadFont(data);
    }

    /** Reads font header and glyph table, then sorts the glyphs */
    private void loadFont(byte[] data) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            // The header starts after four leading bytes, which are skipped here.
            dis.skipBytes(4);
            readHeader(dis);
            sortGlyphs();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readHeader(DataInputStream dis) throws IOException {
        // Four signed bytes, then a short count and count pairs of (char, short frame index), read
        // in that order.
        ascent = dis.readByte();
        descent = dis.readByte();
        spacing = dis.readByte();
        spaceWidth = dis.readByte();
        short count = dis.readShort();
        glyphChars = new char[count];
        glyphIndex = new short[count];
        for (int i = 0; i < count; i++) {
            glyphChars[i] = dis.readChar();
            glyphIndex[i] = dis.readShort();
        }
    }

    private void sortGlyphs() {
        quickSort(0, glyphChars.length - 1);
    }

    /**
     * Sorts both arrays together, so every character keeps its frame index through each swap.
     */
    private void quickSort(int lo, int hi) {
        int i = lo;
        int j = hi;
        char pivot = glyphChars[(lo + hi) / 2];
        while (true) {
            if (glyphChars[i] < pivot && i < hi) {
                i++;
            } else {
                while (pivot < glyphChars[j] && j > lo) {
                    j--;
                }
                if (i <= j) {
                    char tmpChar = glyphChars[i];
                    short tmpIdx = glyphIndex[i];
                    glyphChars[i] = glyphChars[j];
                    glyphIndex[i] = glyphIndex[j];
                    glyphChars[j] = tmpChar;
                    glyphIndex[j] = tmpIdx;
                    i++;
                    j--;
                }
                if (i > j) {
                    if (lo < j) quickSort(lo, j);
                    if (i < hi) quickSort(i, hi);
                    break;
                }
            }
        }
    }

    /** Selects sub-animation by track index */
    public final void selectFont(int track) {
        font.setFrame(track);
    }

    /** Converts string to char array and calls layoutAndDraw */
    public final short[][] layoutAndDraw(Graphics g, String text, int x, int y, int maxWidth, int maxHeight, int anchor) {
        return layoutAndDraw(g, text.toCharArray(), x, y, maxWidth, maxHeight, anchor);
    }

    /** Wraps text into lines, draws with alignment, returns line data */
    public final short[][] layoutAndDraw(Graphics g, char[] text, int x, int y, int maxWidth, int maxHeight, int anchor) {
        short[][] lines = wrapLines(text, maxWidth);
        drawBlock(g, text, x, y, maxWidth, maxHeight, anchor, lines);
        return lines;
    }

    /** Converts string to char array and calls drawText */
    public final int drawString(Graphics g, String text, int x, int y, int anchor) {
        return drawText(g, text.toCharArray(), x, y, anchor);
    }

    /** Draws text with alignment anchor, returns the text width */
    private int drawText(Graphics g, char[] text, int x, int y, int anchor) {
        // Glyphs are drawn at y as their baseline, so TOP moves down by ascent, BOTTOM moves up by
        // descent, and VCENTER moves down by half the ascent.
        if ((anchor & 0x10) != 0) {
            y += ascent;
        } else if ((anchor & 0x20) != 0) {
            y -= descent;
        } else if ((anchor & 2) != 0) {
            y += ascent / 2;
        }
        int width = 0;
        if ((anchor & 8) != 0) {
            width = measureText(text);
            x -= width;
        } else if ((anchor & 1) != 0) {
            width = measureText(text);
            x -= width / 2;
        }
        // When no horizontal centering or right alignment was asked for, width stays 0 and is
        // summed while drawing, including the spacing after the last glyph. Two glyphs of widths 5
        // and 6 with spacing 2 return 15 here but 13 from measureText.
        if (width == 0) {
            for (int i = 0; i < text.length; i++) {
                width += drawGlyph(g, text[i], x + width, y) + spacing;
            }
        } else {
            for (int i = 0; i < text.length; i++) {
                x += drawGlyph(g, text[i], x, y) + spacing;
            }
        }
        return width;
    }

    /** Draws a block of multi-line text with layout info */
    private short[][] drawBlock(Graphics g, char[] text, int x, int y, int maxWidth, int maxHeight, int anchor, short[][] lines) {
        // The visible line count divides by ascent alone, then is capped at the number of wrapped
        // lines.
        int lineCount = maxHeight / ascent;
        if (lines.length < lineCount) lineCount = lines.length;
        // lineHeight is used only to place the block vertically; the loop below always steps by
        // ascent plus descent. With maxHeight 60, ascent 10, descent 2 and 3 lines, VCENTER starts
        // at y + 10 + (60 - 36) / 2 = y + 22.
        int lineHeight = (lineCount == 1) ? ascent : ascent + descent;
        int startY = y;
        if ((anchor & 0x20) != 0) {
            startY -= lineCount * lineHeight;
        } else if ((anchor & 2) != 0) {
            startY += ascent + ((maxHeight - lineCount * lineHeight) >> 1);
        } else {
            startY += ascent;
        }
        int curY = startY;
        // x moves to the box's right edge or center, and drawLine then subtracts each line's own
        // width or half of it.
        if ((anchor & 8) != 0) {
            x += maxWidth;
        } else if ((anchor & 1) != 0) {
            x += maxWidth / 2;
        }
        for (int j = 0; j < lineCount; j++) {
            // Lines of zero width are skipped but still take up a row.
            if (lines[j][2] != 0) {
                drawLine(g, text, x, curY, anchor, lines[j]);
            }
            curY += descent + ascent;
        }
        return lines;
    }

    /** Draws cached line data */
    public final void drawLines(Graphics g, char[] text, short[][] lines, int x, int y, int maxWidth, int anchor, int offset, int count) {
        int end = offset + count;
        if (end > lines.length) {
            end = lines.length;
        }
        int curY = y + ascent;
        if ((anchor & 8) != 0) {
            x += maxWidth;
        } else if ((anchor & 1) != 0) {
            x += maxWidth / 2;
        }
        for (int i = offset; i < end; i++) {
            // Negative indices are skipped but still advance y, which drawScrolling relies on when
            // it passes a negative offset.
            if (i >= 0 && lines[i][2] != 0) {
                drawLine(g, text, x, curY, anchor, lines[i]);
            }
            curY += descent + ascent;
        }
    }

    /** Draws a single line at (x, y) aligned per anchor */
    private void drawLine(Graphics g, char[] text, int x, int y, int anchor, short[] line) {
        if ((anchor & 8) != 0) {
            x -= line[2];
        } else if ((anchor & 1) != 0) {
            x -= line[2] / 2;
        }
        // Draws the characters from line[0] through line[1], both included.
        for (int i = line[0]; i < line[1] + 1; i++) {
            x += drawGlyph(g, text[i], x, y) + spacing;
        }
    }

    /** Draws a single glyph, returns advance width */
    private int drawGlyph(Graphics g, char ch, int x, int y) {
        if (ch == ' ') {
            return spaceWidth;
        }
        int idx = binarySearch(ch, 0, glyphChars.length - 1);
        if (idx == -1) return 0;
        font.drawFrame(g, glyphIndex[idx], x, y, 0);
        return font.getBoundsWidth(glyphIndex[idx]);
    }

    /** Measures total width of a char array with spacing */
    private int measureText(char[] text) {
        if (text.length < 1) return 0;
        int width = 0 + measureChar(text[0]);
        for (int i = 1; i < text.length; i++) {
            width += measureChar(text[i]) + spacing;
        }
        return width;
    }

    /** Measures width of a single character */
    private int measureChar(char ch) {
        if (ch == ' ') {
            return spaceWidth;
        }
        int idx = binarySearch(ch, 0, glyphChars.length - 1);
        if (idx < 0) {
            return 0;
        }
        return font.getBoundsWidth(glyphIndex[idx]);
    }

    /** Binary searches for a glyph character, returns index or -1 */
    private int binarySearch(char ch, int start, int end) {
        // Recursive halving over glyphChars; it depends on the table having been sorted by
        // sortGlyphs.
        if (end < start) return -1;
        int mid = (start + end) / 2;
        if (glyphChars[mid] == ch) return mid;
        if (ch < glyphChars[mid]) {
            return binarySearch(ch, start, mid - 1);
        }
        return binarySearch(ch, mid + 1, end);
    }

    /** Wraps text into word-wrapped lines within maxWidth */
    public final short[][] wrapLines(char[] text, int maxWidth) {
        Vector linesVec = new Vector();
        int pos = 0;
        short[] line = new short[3];
        line[0] = 0;
        line[1] = 0;
        line[2] = 0;
        for (; pos < text.length; pos++) {
            int wordWidth = 0;
            // A word ends at a space or a newline; each of its characters adds its width plus
            // spacing.
            for (; pos < text.length && text[pos] != '\n' && text[pos] != ' '; pos++) {
                wordWidth += measureChar(text[pos]) + spacing;
            }
            // A word is joined to the current line if the line has no width yet, or if the line
            // plus one space and the word stays strictly under maxWidth. A single word wider than
            // maxWidth therefore stays whole on its own line.
            if (line[2] == 0) {
                line[1] = (short) (pos - 1);
                line[2] += wordWidth;
            } else if (line[2] + spaceWidth + spacing + wordWidth < maxWidth) {
                line[1] = (short) (pos - 1);
                line[2] += spaceWidth + spacing + wordWidth;
            } else {
                linesVec.addElement(line);
                line = new short[3];
                // The new line starts two characters after the previous line's end, skipping the
                // one separator character between them.
                line[0] = (short) (((short[]) linesVec.elementAt(linesVec.size() - 1))[1] + 2);
                line[1] = (short) (pos - 1);
                line[2] = (short) wordWidth;
            }
            // A newline closes the current line, and the next one starts just after it, so blank
            // lines become zero-width records.
            if (pos < text.length && text[pos] == '\n') {
                linesVec.addElement(line);
                line = new short[3];
                line[0] = (short) (pos + 1);
                line[1] = (short) (pos + 1);
                line[2] = 0;
            }
        }
        // Clamps the final record's indices into the text, including for empty text.
        if (line[0] > text.length - 1) line[0] = (short) (text.length - 1);
        if (line[1] > text.length - 1) line[1] = (short) (text.length - 1);
        if (line[0] < 0) line[0] = 0;
        if (line[1] < 0) line[1] = 0;
        linesVec.addElement(line);
        short[][] result = new short[linesVec.size()][];
        for (int i = 0; i < linesVec.size(); i++) {
            short[] srcLine = (short[]) linesVec.elementAt(i);
            result[i] = new short[3];
            result[i][0] = srcLine[0];
            result[i][1] = srcLine[1];
            // Drops the spacing counted after each line's last glyph. With glyph width 5, spacing
            // 2 and spaceWidth 4, "ab cd" sums to 34 and is stored as 32, the drawn width.
            result[i][2] = (short) (srcLine[2] >= spacing ? srcLine[2] - spacing : 0);
        }
        return result;
    }

    /** Draws lines with ~digit markers replaced by icons or labels */
    public final void drawTaggedLines(Graphics g, char[] text, short[][] lines, int x, int y, int maxWidth, int anchor, int offset, int count, int mode) {
        // For each non-blank line, a '~' makes the next character be parsed as a decimal digit,
        // and the last tag in the line wins. A tagged line draws an icon in place of its text.
        // Unlike drawLines, offset must not be negative here.
        boolean foundToken = false;
        int tagValue = 0;
        int end = offset + count;
        if (end > lines.length) {
            end = lines.length;
        }
        int curY = y + ascent;
        if ((anchor & 8) != 0) {
            x += maxWidth;
        } else if ((anchor & 1) != 0) {
            x += maxWidth / 2;
        }
        for (int i = offset; i < end; i++) {
            if (lines[i][2] != 0) {
                for (int k = lines[i][0]; k < lines[i][1] + 1; k++) {
                    if (text[k] == '~') {
                        tagValue = Integer.valueOf("" + text[k + 1]).intValue();
                        foundToken = true;
                    }
                }
                if (foundToken) {
                    // Mode 11 maps tags 1 to 6 to one GameContext sprite each; other tag values
                    // draw nothing.
                    if (mode == 11) {
                        switch (tagValue) {
                            case 6:
                                GameContext.teleportSprite.paintFrame(g, 3, System.currentTimeMillis(), x, curY, 0, true);
                                break;
                            case 5:
                                GameContext.fadeSprite.paintFrame(g, 0, System.currentTimeMillis(), x, curY, 0, true);
                                break;
                            case 4:
                                GameContext.switchSprite.paintFrame(g, 0, System.currentTimeMillis(), x, curY, 0, true);
                                break;
                            case 3:
                                GameContext.iceSprite.paintFrame(g, 0, System.currentTimeMillis(), x, curY, 0, true);
                                break;
                            case 2:
                                GameContext.flowerSprite.paintFrame(g, 0, System.currentTimeMillis(), x, curY, 0, true);
                                break;
                            case 1:
                                GameContext.obstacleSprite.paintFrame(g, 0, System.currentTimeMillis(), x, curY, 0, true);
                                break;
                        }
                    } else if (mode == 6) {
                        // Mode 6 draws ball frame 0 at a fixed x, with the bonus frame chosen by
                        // the tag on top of it, both lowered by half the ball's width. In any
                        // other mode, a tagged line draws nothing.
                        GameContext.ballSprite.paintFrame(g, 0, System.currentTimeMillis(), 120, curY + (GameContext.ballSprite.getBoundsWidth(0) >> 1), 0, true);
                        GameContext.bonusSprite.paintFrame(g, tagValue, GameContext.gameTimeMillis, 120, curY + (GameContext.ballSprite.getBoundsWidth(0) >> 1), 0, true);
                    }
                    foundToken = false;
                } else {
                    drawLine(g, text, x, curY, anchor, lines[i]);
                }
            }
            curY += descent + ascent;
        }
    }

    /** Draws scrolling multi-line text with smooth scroll */
    public final void drawScrolling(Graphics g, char[] text, int x, int y, int maxWidth, int maxHeight, int anchor) {
        // Wraps 1/16 narrower than the box: 160 becomes 150.
        short[][] lines = wrapLines(text, maxWidth - (maxWidth >> 4));
        int lineCount = maxHeight / (ascent + descent);
        // Scrolling starts only when the lines outnumber the rows that fit and 2000 ms have passed
        // since resetScroll. The post-increment runs only when both hold, so the offset grows one
        // pixel per call. Past the total text height, it jumps to minus that height so the text
        // re-enters from below.
        if (lineCount < lines.length && System.currentTimeMillis() - this.scrollStartTime > 2000L
                && scrollOffset++ > lines.length * (ascent + descent)) {
            scrollOffset = -lines.length * (ascent + descent);
        }
        g.setClip(x, y, maxWidth, maxHeight);
        drawLines(g, text, lines, x, y - scrollOffset % (ascent + descent), maxWidth, anchor, scrollOffset / (ascent + descent), lineCount + 2);
        // The clip is set to a fixed rectangle afterwards, not to the clip in place before the
        // call.
        g.setClip(0, 0, 240, 300);
    }

    /** Resets scroll state */
    public final void resetScroll() {
        // Restarts the 2000 ms wait before drawScrolling begins moving the text.
        scrollStartTime = System.currentTimeMillis();
        scrollOffset = 0;
    }
}
