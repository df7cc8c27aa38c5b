/*
 * Shows a modal text panel on a 128 by 149 screen and blocks the caller until it closes: open
 * builds the panel, makes it Engine.currentPanel and runs runLoop, which alternates fixed 30 ms
 * updates, a synchronous repaint and key handling. The constructor fixes the whole layout once
 * from type (frame and title area) and from the wrapped text height, which decides whether
 * scrolling is enabled. The kind value then selects how paint draws the body and how processInput
 * treats confirm, back and scroll keys. Kind 10 shows three statistics pages read from GameLogic,
 * and kinds 3 and 8 edit Engine.textInput.buffer. The close result is left in state and returned
 * by open.
 */
package app.game.pipe;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class MenuPanel {
    public char[] text = new char[0];
    public StringBuffer inputBuffer;
    public int type;
    public TextRenderer font;
    /**
     * Wrapped line ranges produced by font.wrapLines in the constructor; drawLines and the scroll
     * limits index into it.
     */
    public short[][] lines;
    public char[] title = new char[0];
    public int topOffset = 0;

    public int borderSize = 0;

    /**
     * Held scroll direction: 1 means up, 2 means down, -1 means none; updateFlags repeats the
     * scroll every 30 ms tick while it is set.
     */
    public int pendingAction = -1;

    /**
     * Passed to Engine.drawHud. Bit 1 lets confirm close a kind 0 panel and bit 4 lets back close
     * the kinds handled together in processInput; input kinds overwrite it with 4, 8 or 9.
     */
    public int flags;
    public int contentX = 0;
    public int contentY = 0;

    public int contentWidth, contentHeight, contentTop, bottomEdge;

    public int padding;
    public int innerWidth = 0;

    public int innerHeight = 0;
    /**
     * Holds the number of text rows that fit in contentHeight, not an index; it also bounds how
     * far scrolling can go.
     */
    public int firstRow = 0;

    /**
     * Set only for type 2, where it sits 8 pixels below the vertically centred text.
     */
    public int footerY;//the y pos of the input box
    public Engine displayable;

    /**
     * Pixel scroll amount, moved 2 pixels per step and clamped to zero and the row overflow.
     */
    public int scrollOffset = 0;
    /**
     * Countdown in drawMaskedText; it is reset to 50000 on each change and drops by 1000 per
     * paint.
     */
    public long idleTimer;
    /**
     * Input length at which updateFlags switches the input-kind HUD flags from 8 to 9.
     */
    public static int maxLength;
    /**
     * The panel that was current when this one was built; back on the closable kinds makes it
     * current again.
     */
    public MenuPanel previous;
    public int kind = 0;
    /**
     * Statistics page shown by kind 10: 0 is the summary and 1 and 2 are the 20-row per-level
     * lists. It is static, so it is shared by all panels.
     */
    public static int subMode = 0;
    public static boolean[] subModeDone = new boolean[3];
    /**
     * Close result returned by open: 0 by default, 1 on confirm for kinds 1, 3 and 8, and 2 on
     * back for kind 1.
     */
    public int state = 0;
    private boolean running;

    /**
     * Computes every layout value once, so paint and the scroll methods only read fields. Steps
     * run in order because contentHeight depends on topOffset, and scrolling depends on the
     * wrapped lines.
     */
    private MenuPanel(int kind, int type, char[] text, char[] title, TextRenderer font,
            Engine displayable, int flags) {
        GameLogic.pendingBonus = 0;
        this.kind = kind;
        this.type = type;
        this.text = text;
        this.title = title;
        // The cast keeps only the low 8 bits of the given flags.
        this.flags = (byte) flags;
        this.font = font;
        this.displayable = displayable;
        previous = Engine.currentPanel;
        this.scrollable = false;
        // Types 1, 2, 6 and 11 reserve the title bar height, and type 3 reserves a fixed 37
        // pixels. Type 0 and other values keep no border and no top offset.
        switch (this.type) {
            case 0:
                break;
            case 1:
            case 2:
            case 6:
            case 11: {
                borderSize = 2;
                this.topOffset = Engine.titleFont.rowHeight + 2;
                break;
            }
            case 3:
            {
                borderSize = 2;
                this.topOffset = 20 + 1 + 16;
                break;
            }
        }
        // With a border of 2 the inner area is 124 wide. The 12 pixels taken off the height leave
        // a bottom strip below the panel.
        this.innerWidth = 128 - (borderSize << 1);
        this.innerHeight = 149 - this.topOffset - 12;

        this.contentTop = topOffset + 2;
        this.bottomEdge = topOffset + innerHeight - 2;

        padding = Engine.padding;
        contentX = borderSize + 2;
        contentY = contentTop + padding + 2;

        contentWidth = (innerWidth - 4);
        // Example: innerHeight 110 and padding 3 give 110 - 4 - 6 - 4 = 96 pixels of text height.
        contentHeight = (innerHeight - 4 - (padding * 2) - 4);

        // Wraps to contentWidth minus one sixteenth of it; for 120 that is 120 - 7 = 113, which
        // leaves a right margin.
        lines = font.wrapLines(text, contentWidth - (contentWidth >> 4));

        // The last row needs no trailing gap. For example, 5 rows of height 10 with gap 2 give 5 *
        // 12 - 2 = 58.
        final int totalHeight = lines.length
                * (font.rowHeight + font.rowGap) - font.rowGap;

        this.pendingAction = -1;

        if (totalHeight > contentHeight) {
            this.scrollable = true;
        }

        // firstRow still holds its initial 0 here, so each comparison holds and all three pages
        // are marked scrollable. Page 0 is then selected.
        if (kind == 10) {
            if (4 > firstRow) {
                subModeDone[0] = true;
            }
            if (20 > firstRow) {
                subModeDone[1] = true;
            }
            if (20 > firstRow) {
                subModeDone[2] = true;
            }
            subMode = 0;
            this.scrollable = subModeDone[0];
            // One row fewer than fits, because each statistics page spends its first row on a
            // header.
            firstRow = (contentHeight / (font.rowHeight + font.rowGap)) - 1;
        } else {
            // Example: 96 pixels with a 12-pixel row pitch give 8 visible rows.
            firstRow = contentHeight
                    / (font.rowHeight + font.rowGap);
        }

        switch (type) {
            case 0: {
                break;
            }
            case 6:
            case 1:
            case 11:
                break;
            case 2: {
                // Centres the text block vertically, leaving 24 pixels for the input box below it.
                // Example: (96 - 58 - 24) >> 1 moves contentY down 7.
                contentY += (((contentHeight - totalHeight)
                        - ((8 << 1)) - 8) >> 1);

                footerY = contentY + totalHeight + 8;
                if (kind == 8) {
                    // Only kind 8 on type 2 gets the masked copy that drawMaskedText needs. A kind
                    // 8 panel of any other type would reach that method with inputBuffer still
                    // null.
                    this.inputBuffer = new StringBuffer();
                    this.idleTimer = 50000;
                }
                break;
            }
            case 3: {
                break;
            }

        }
    }

    /**
     * Draws layer by layer: background or frame, title bar, body clipped to the content rectangle,
     * input box, scroll arrows and finally the HUD. Each layer resets the clip it needs before
     * drawing.
     */
    public final void paint(Graphics g) {
        g.setClip(0, 0, 128, 149);
        if (type == 0) {
            g.setColor(0xff000000);
            if (kind == 9) {
                // Kind 9 fills and clips to the real canvas size instead of the fixed 128 by 149
                // area.
                g.setClip(0, 0, ((Displayable) displayable).getWidth(), ((Displayable) displayable).getHeight());
                g.fillRect(0, 0, ((Displayable) displayable).getWidth(), ((Displayable) displayable).getHeight());
            } else {
                g.fillRect(0, 0, 128, 149);
            }
        } else if (type == 3) {
            g.setColor(0xff000000);
            // Type 3 draws a box that covers the content area plus one row gap above and below.
            Engine.drawBox(g
                    , contentY - font.rowGap, contentHeight
                    + (font.rowGap << 1));
        } else {
            Engine.drawFrame(g);
        }
        // Kind 9 never shows a title; other panels get a coloured band the height of a title row,
        // underlined in yellow.
        if (title != null && title.length != 0 && !title.equals("") && kind != 9) {
            g.setClip(0, 0, 128, 149);
            g.setColor(0x001c4e63);
            g.fillRect(0, 0, 128, Engine.titleFont.rowHeight + 2);
            g.setColor(0xffe8c90f);
            g.drawLine(0, Engine.titleFont.rowHeight + 2, 128, Engine.titleFont.rowHeight + 2);
            Engine.titleFont.drawText(g, title
                    , 0, 0, 128, Engine.titleFont.rowHeight, 3);
        }
        g.setClip(contentX, contentY, contentWidth, contentHeight);
        switch (kind) {
            case 0:
            case 1: {
                if (scrollable) {
                    // Draws from the row scrolled to, shifted up by the leftover pixels, and draws
                    // firstRow + 2 rows to cover partly visible rows at both ends. Example: offset
                    // 14 and pitch 12 start at row 1, 2 pixels higher.
                    font.drawLines(g, text, lines, contentX
                            , (contentY + 2) - (scrollOffset % (font.rowHeight + font.rowGap))
                            , contentWidth, 1
                            , scrollOffset
                            / (font.rowHeight + font.rowGap)
                            , firstRow + 2
                    );
                } else {
                    font.drawText(g, text
                            , contentX
                            , contentY, contentWidth
                            , contentHeight, 3);
                }
                break;
            }
            case 2: {
                if (scrollable) {
                    font.drawLines(g, text, lines, contentX
                            , (contentY + 2) - (scrollOffset % (font.rowHeight + font.rowGap))
                            , contentWidth, 1
                            , scrollOffset
                            / (font.rowHeight + font.rowGap)
                            , firstRow + 2
                    );
                } else {
                    font.drawText(g, text
                            , contentX
                            , contentY, contentWidth
                            , contentHeight, 3);
                }
                break;
            }
            case 3: {
                font.drawText(g, text
                        , contentX
                        , contentY + (font.rowGap >> 1), contentWidth
                        , contentHeight, 17);
                break;
            }
            case 11:
            case 6: {
                // Kinds 6 and 11 pass kind to drawLines as an extra argument and start without the
                // 2-pixel inset.
                font.drawLines(g, text, lines, contentX
                        , contentY - (scrollOffset % (font.rowHeight + font.rowGap))
                        , contentWidth, 1
                        , scrollOffset
                        / (font.rowHeight + font.rowGap)
                        , firstRow + 2
                        , kind);
                break;
            }
            case 9: {
                g.setClip(0, 0, ((Displayable) displayable).getWidth(), ((Displayable) displayable).getHeight());
                font.drawLines(g, text, lines, contentX
                        , (contentY + 2) - (scrollOffset % (font.rowHeight + font.rowGap))
                        , ((Displayable) displayable).getWidth(), 1
                        , scrollOffset
                        / (font.rowHeight + font.rowGap)
                        , firstRow + 2
                );
                break;
            }
            case 8: {
                font.drawText(g, text
                        , contentX
                        , contentY + (font.rowGap >> 1), contentWidth
                        , contentHeight, 17);
                break;
            }
            // Pages 1 and 2 draw a centred header, then clip below it so scrolled rows cannot
            // overwrite the header. Arrows then show which pages lie to the left and right.
            case 10: {
                switch (subMode) {
                    case 2:
                        font.drawString(g, Engine.strings[103], 64, contentY, 17);
                        g.setClip(contentX, contentY + (font.rowHeight + font.rowGap), contentWidth,
                                contentHeight - (font.rowHeight + font.rowGap));
                        int x = 0;
                        // y is recomputed from x at the top of each pass, so the loop step on y
                        // has no effect. Row x sits one pitch per index below the header, minus
                        // scrollOffset.
                        for (int y = contentY; x < 20; y += (font.rowHeight + font.rowGap)) {
                            y = (contentY + (x * (font.rowHeight + font.rowGap))
                                    + (font.rowHeight + font.rowGap)) - scrollOffset;

                            // Rows wholly above the clip are skipped, and the loop stops at the
                            // first row that starts below the content area.
                            if ((y + (font.rowHeight)) >= contentY) {
                                if (y > (contentY + contentHeight)) {
                                    break;
                                }
                                font.drawString(g, new StringBuffer().append(Engine.strings[42]).append(" ")
                                        .append(x + 1).append(":").toString()
                                        , contentX, y
                                        , 20);
                                font.drawString(g, "" + GameLogic.levelBests[x], contentX + contentWidth, y, 24);
                            }
                            x++;
                        }
                        break;
                    case 1:
                        final int objectHeight = contentHeight
                                - (font.rowHeight + font.rowGap);
                        font.drawString(g, Engine.strings[72], 64, contentY, 17);
                        int row1Y = contentY + (font.rowHeight + font.rowGap);
                        g.setClip(contentX, row1Y, contentWidth, objectHeight);
                        x = 0;
                        // Same layout as page 2, but the rows are measured from row1Y, so the
                        // first row starts two pitches below contentY.
                        for (int y = row1Y; x < 20; y += (font.rowHeight + font.rowGap)) {
                            y = (row1Y + (x * (font.rowHeight + font.rowGap))
                                    + (font.rowHeight + font.rowGap)) - scrollOffset;

                            if ((y + (font.rowHeight)) >= row1Y) {
                                if (y > (row1Y + objectHeight)) {
                                    break;
                                }
                                font.drawString(g, new StringBuffer().append(Engine.strings[42]).append(" ")
                                        .append(x + 1).append(":").toString()
                                        , contentX, y
                                        , 36);
                                font.drawString(g, "" + GameLogic.levelScores[x], contentX + contentWidth, y, 40);
                            }
                            x++;
                        }
                        break;
                    case 0:
                        // Summary page: four labels on rows 3 to 6, each with a right-aligned
                        // total on the same row.
                        font.drawString(g, Engine.strings[67], 64, contentY, 17);
                        font.drawString(g, Engine.strings[68]
                                , contentX, contentY
                                + (font.rowHeight + font.rowGap) * 3 - scrollOffset
                                , 20);
                        font.drawString(g, Engine.strings[69]
                                , contentX, contentY
                                + (font.rowHeight + font.rowGap) * 4 - scrollOffset
                                , 20);
                        font.drawString(g, Engine.strings[70]
                                , contentX, contentY
                                + (font.rowHeight + font.rowGap) * 5 - scrollOffset
                                , 20);
                        font.drawString(g, Engine.strings[71]
                                , contentX, contentY
                                + (font.rowHeight + font.rowGap) * 6 - scrollOffset
                                , 20);

                        // Totals are summed over all 20 levels at every paint, so they always
                        // reflect the current GameLogic arrays.
                        int totalScoreInc = 0;
                        for (int i = 0; i < 20; i++) {
                            totalScoreInc += GameLogic.levelScores[i];
                        }
                        font.drawString(g, "" + totalScoreInc, contentX + contentWidth
                                , contentY + (font.rowHeight + font.rowGap) * 3 - scrollOffset, 24);
                        int totalGamesInc = 0;
                        for (int i = 0; i < 20; i++) {
                            totalGamesInc += GameLogic.attemptsPerLevel[i];
                        }
                        font.drawString(g, "" + totalGamesInc, contentX + contentWidth
                                , contentY + (font.rowHeight + font.rowGap) * 4 - scrollOffset, 24);
                        int totalClearsInc = 0;
                        for (int i = 0; i < 20; i++) {
                            totalClearsInc += GameLogic.clearsPerLevel[i];
                        }
                        font.drawString(g, "" + totalClearsInc, contentX + contentWidth
                                , contentY + (font.rowHeight + font.rowGap) * 5 - scrollOffset, 24);

                        font.drawString(g, "" + GameLogic.totalScore, contentX + contentWidth
                                , contentY + (font.rowHeight + font.rowGap) * 6 - scrollOffset, 24);
                        break;
                }
                g.setClip(0, 0, 128, 149);
                // The left arrow is shown on pages 1 and 2 and the right arrow on pages 0 and 1,
                // matching the limits in processInput.
                if (subMode > 0) {
                    Engine.arrowSprite.draw(g, 3
                            , System.currentTimeMillis(), 16, contentY + 2, 0, true);
                }
                if (subMode < 2) {
                    Engine.arrowSprite.draw(g, 2
                            , System.currentTimeMillis(), 112, contentY + 2, 0, true);
                }
                break;
            }
        }
        g.setClip(0, 0, 128, 149);
        switch (kind) {
            case 8: {
                // Kind 8 shows the masked copy of the typed text, while kind 3 shows
                // Engine.textInput.buffer as typed.
                g.drawRect(4, footerY, 119, 15);
                drawMaskedText(g, Engine.textInput.buffer.toString());
                break;

            }
            case 3: {
                g.drawRect(4, footerY, 119, 15);
                if (Engine.textInput.buffer.toString().length()
                        > 0) {
                    font.drawText(g
                            , Engine.textInput.buffer.toString(), 4
                            , footerY, contentWidth
                            , contentHeight, 17);
                }
                break;
            }
        }
        // The computed value is the maximum scroll offset, not a height. The down arrow stays
        // while more than 2 pixels remain, and the up arrow appears once at least 2 pixels are
        // scrolled.
        if (scrollable) {
            int visibleHeight = (lines.length - firstRow)
                    * (font.rowHeight + font.rowGap);
            if (kind == 10) {
                visibleHeight = (maxRows() - firstRow)
                        * (font.rowHeight + font.rowGap);
            }
            g.setClip(0, 0, 128, 149);
            if (scrollOffset + 2 < visibleHeight) {
                Engine.arrowSprite.draw(g, 0, System.currentTimeMillis()
                        , 64 - (Engine.arrowSprite.getFrameWidth(0) >> 1), bottomEdge, 0, true
                );
            }
            if (scrollOffset - 2 >= 0) {
                Engine.arrowSprite.draw(g, 1, System.currentTimeMillis()
                        , 64 - (Engine.arrowSprite.getFrameWidth(0) >> 1), contentTop, 0, true
                );
            }
        }
        // Kinds 2 and 9 end without the HUD.
        if (kind == 2 || kind == 9) {
            return;
        }
        g.setClip(0, 0, 128, 149);
        Engine.drawHud(g, flags);
    }

    /**
     * Blocks until the panel's loop ends, then clears Engine.currentPanel and requests garbage
     * collection. If back restored the previous panel, the state read is that panel's; a null
     * previous panel gives 0.
     */
    public static int open(int kind, int type, char[] text, char[] title, TextRenderer font
            , Engine displayable, int flags) {
        Engine.currentPanel = new MenuPanel(kind, type, text, title, font, displayable, flags);
        Engine.currentPanel.runLoop();
        int state = 0;
        if (Engine.currentPanel != null) {
            state = Engine.currentPanel.state;
        }
        Engine.currentPanel = null;
        System.gc();
        return state;
    }

    /**
     * Runs once per 30 ms tick: it repeats a held scroll and, for input kinds, maps the buffer
     * length to HUD flags. Example: with maxLength 8, an empty buffer gives 4, three characters
     * give 8 and eight give 9.
     */
    private void updateFlags() {
        if (this.scrollable) {
            if (this.pendingAction == 1) {
                this.scrollUp(2);
            } else if (this.pendingAction == 2) {
                this.scrollDown(2);
            }
        }
        switch (this.kind) {
            case 8:
            case 3: {
                if (Engine.textInput.buffer.length() == 0) {
                    this.flags = 4;
                } else if (Engine.textInput.buffer.length()
                        < maxLength) {
                    this.flags = 8;
                } else if (Engine.textInput.buffer.length()
                        >= maxLength) {
                    this.flags = 9;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Drains every queued input event. Each event first clears the held scroll, and a type 1 event
     * only clears it, so scrolling repeats just while a press is the latest event. Both numeric
     * codes and digit characters are matched for each action.
     */
    private void processInput() {
        if (Engine.textInput == null) {
            return;
        }
        while (Engine.textInput.hasEvent) {
            this.pendingAction = -1;
            final char keyCode = Engine.textInput.nextKey();
            switch (Engine.textInput.eventType) {
                case 0: {
                    switch (keyCode) {
                        // Left and right change the kind 10 page, reset the scroll and restore
                        // that page's scrollable setting.
                        case 3:
                        case '4': {
                            if (kind == 10) {
                                if (subMode > 0) {
                                    subMode--;
                                    this.scrollOffset = 0;
                                    this.scrollable = subModeDone[subMode];
                                }
                            }
                            break;
                        }
                        case 4:
                        case '6': {
                            if (kind == 10) {
                                if (subMode < 2) {
                                    subMode++;
                                    this.scrollOffset = 0;
                                    this.scrollable = subModeDone[subMode];
                                }
                            }
                            break;
                        }
                        // Up and down scroll once right away and leave pendingAction set so
                        // updateFlags keeps repeating.
                        case 5:
                        case '2': {
                            if (scrollable) {
                                pendingAction = 1;
                                this.scrollUp(2);
                            }
                            break;
                        }
                        case 6:
                        case '8': {
                            if (scrollable) {
                                pendingAction = 2;
                                this.scrollDown(2);
                            }
                            break;
                        }
                        // Confirm closes kind 0 only when flags bit 1 is set. Kinds 1, 3 and 8
                        // close with state 1, and other kinds ignore it.
                        case 0:
                        case 2:
                        case '5': {
                            switch (kind) {
                                case 0: {
                                    if ((flags & 1) == 1) {
                                        running = false;
                                    }
                                    break;
                                }
                                case 1: {
                                    state = 1;
                                    running = false;
                                    break;
                                }
                                case 3:
                                case 8: {
                                    running = false;
                                    state = 1;
                                    break;
                                }
                            }
                            break;
                        }
                        // Back closes the listed kinds only when flags bit 4 is set, and kind 1
                        // closes with state 2. For input kinds it deletes a character, which
                        // closes the panel once the buffer is empty.
                        case 1: {
                            switch (kind) {
                                case 0:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 10:
                                case 11: {
                                    if ((flags & 4) == 4) {
                                        running = false;
                                        Engine.currentPanel = previous;
                                    }
                                    break;
                                }
                                case 1: {
                                    state = 2;
                                    running = false;
                                    break;
                                }
                                case 3:
                                case 8: {
                                    deleteChar();
                                    break;
                                }
                            }
                            break;
                        }
                        case '\t': {
                            switch (kind) {
                                case 3:
                                case 8: {
                                    deleteChar();
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
                case 1:
                    this.pendingAction = -1;
                    break;
            }
        }
        // Leaves an event type that matches no case once the queue is empty.
        Engine.textInput.eventType = -100;
    }

    /**
     * Removes the last typed character. On an empty buffer it ends the loop instead, leaving state
     * unchanged.
     */
    private void deleteChar() {
        if (Engine.textInput.buffer.length()
                > 0) {
            Engine.textInput.buffer.deleteCharAt(
                    Engine.textInput.buffer.length()
                    - 1);
        } else {
            running = false;
        }
    }

    /**
     * Row counts of the kind 10 pages: 4 summary lines and 20 per-level lines.
     */
    private static int maxRows() {
        switch (subMode) {
            case 1:
                return 20;
            case 2:
                return 20;
            case 0:
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Adds the step and clamps to the overflow of rows beyond the visible ones. Example: 20 rows,
     * 7 visible and a pitch of 12 give at most 156. Kind 10 pages with no overflow do not move.
     */
    private void scrollDown(int direction) {
        if (kind == 10) {
            int maxRows;
            if ((maxRows = maxRows()) > firstRow) {
                scrollOffset += direction;
                if (scrollOffset >= (maxRows - firstRow)
                        * (font.rowHeight + font.rowGap)) {
                    scrollOffset = (maxRows - firstRow)
                            * (font.rowHeight + font.rowGap);
                }
            }
            return;
        }
        scrollOffset += direction;
        if (scrollOffset >= (lines.length - firstRow)
                * (font.rowHeight + font.rowGap)) {
            scrollOffset = (lines.length - firstRow)
                    * (font.rowHeight + font.rowGap);
        }
    }

    /**
     * Subtracts the step and clamps at 0. For kind 10 it uses the same page row counts as maxRows
     * and leaves pages that fit unmoved.
     */
    private void scrollUp(int direction) {
        if (kind == 10) {
            int maxRows = 0;
            switch (subMode) {
                case 0:
                    maxRows = 4;
                    break;
                case 1:
                    maxRows = 20;
                    break;
                case 2:
                    maxRows = 20;
                    break;
            }
            if (maxRows > firstRow) {
                scrollOffset -= direction;
                if (scrollOffset < (0)) {
                    scrollOffset = (0);
                }
            }
            return;
        }
        scrollOffset -= direction;
        if (scrollOffset < (0)) {
            scrollOffset = (0);
        }
    }

    /**
     * Kind 10 also resets it from subModeDone whenever the page changes.
     */
    public boolean scrollable = false;//true if the text is taller than the content area

    /**
     * Keeps inputBuffer as a copy of the typed text in which every character but the last shows as
     * '*'. The last character stays visible until the next key or until idleTimer runs out.
     * Example: after typing "a" then "b" the copy reads "*b". It runs at each paint, so the reveal
     * time depends on the repaint rate.
     */
    private void drawMaskedText(Graphics g, String currentText) {
        final int oldLen = this.inputBuffer.length();
        final int currentLen = currentText.length();
        if (currentLen < oldLen) { //Then backspace
            if (this.inputBuffer.length() > 0) {
                this.inputBuffer.deleteCharAt(oldLen - 1);
            }
        } else if (oldLen + 1 == currentLen) { //Then key pressed
            if (this.inputBuffer.length() > 0) {
                this.inputBuffer.deleteCharAt(oldLen - 1);
                this.inputBuffer.insert(oldLen - 1, '*');
            }
            this.inputBuffer.append(currentText.charAt(currentLen - 1));
            this.idleTimer = 50000;
        } else if (idleTimer < 0) {
            if (this.inputBuffer.length() > 0) {
                this.inputBuffer.deleteCharAt(oldLen - 1);
                this.inputBuffer.insert(oldLen - 1, '*');
            }
            this.idleTimer = 50000;
        } else if (this.inputBuffer.length() > 0 && this.inputBuffer.charAt(oldLen - 1) != '*') {
            if (this.inputBuffer.charAt(oldLen - 1) != currentText.charAt(currentLen - 1)) {
                this.inputBuffer.deleteCharAt(oldLen - 1);
                this.inputBuffer.insert(oldLen - 1, currentText.charAt(currentLen - 1));
                this.idleTimer = 50000;
            } else {
                this.idleTimer -= 1000;
            }
        }

        if (this.inputBuffer.length()
                > 0) {
            font.drawText(g
                    , this.inputBuffer.toString(), 4
                    , footerY, contentWidth
                    , contentHeight, 17);
        }
    }

    /**
     * Resets text input before and after so that keys from outside do not carry into the panel or
     * out of it. The loop ends when running is cleared or Engine.running stops.
     */
    private void runLoop() {
        app.game.pipe.Engine.textInput.reset();

        Engine.frameStart = System.currentTimeMillis();
        Engine.elapsed = 0;
        running = true;
        while (running && Engine.running) {
            Engine.needsRepaint = false;

            // run fixed 30 ms update steps for the accumulated time
            int elapsedX = (int) (Engine.elapsed + Engine.frameDelta());
            // Catches up in whole 30 ms steps and keeps the remainder. Example: 10 left over plus
            // a delta of 75 gives 85, so there are two updates and 25 is carried over.
            while (true) {
                Engine.elapsed = elapsedX;
                if (Engine.elapsed <= 30 || !running) {
                    break;
                }
                Engine.needsRepaint = true;
                this.updateFlags();
                elapsedX = Engine.elapsed - 30;
            }
            // Repaints only after at least one update, and serviceRepaints waits until paint has
            // finished before input is read.
            if (Engine.needsRepaint) {
                ((Canvas) displayable).repaint();
                ((Canvas) displayable).serviceRepaints();
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException f) {
                f.printStackTrace();
            }
            this.processInput();
        }
        app.game.pipe.Engine.textInput.reset();
    }
}
