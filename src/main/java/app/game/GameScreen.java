/*
 * Runs one blocking, modal screen: a static entry point builds an instance, publishes it through a
 * MainCanvas static (mainScreen or activeScreen), and stays in loop() until running is cleared,
 * then hands cursorState back to the caller. The constructor derives the layout from kind and
 * wraps title into lines for the content width. loop() calls tick() on a fixed 30 ms step,
 * repaints when at least one step ran, and drains queued keys through handleKeys(), which sets
 * cursorState, the scroll direction or the statistics page, or ends the screen. The statistics
 * page state in subPage and pageFlags is static, so every instance shares it.
 */
package app.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

// Generic scrollable text/info screen, also used for the text entry screens.
public final class GameScreen {

    /**
     * Used for canvas size checks, rotation handling and redraw requests.
     */
    public MainCanvas canvas;
    /**
     * Captured from MainCanvas.activeScreen at construction; the back key on several screens
     * writes it back into activeScreen, so nested screens unwind one level at a time.
     */
    public GameScreen previousScreen;

    public int screenId = 0; // 3 and 8 = text entry, 10 = statistics pages

    /**
     * Chooses margins and header height in the constructor and the background in paint: 0 fills
     * black, 3 draws a panel, and any other value draws the shared background.
     */
    public int kind = 0;
    /**
     * Body text that is wrapped into lines and drawn in the content area; the bar text is held in
     * header.
     */
    public char[] title = new char[0];

    public TextRenderer renderer;
    /**
     * Cleared by key handling, by deleteChar on empty input, or by tick for screen 9, which ends
     * loop().
     */
    private boolean running;
    public int cursorState = 0; // result handed back to the caller

    public char[] header = new char[0];
    public int margin = 0, headerHeight = 0;
    /**
     * width is the screen width less both margins; topY and bottomY are where the up and down
     * scroll arrows are drawn.
     */
    public int width = 0, height = 0, topY = 0, bottomY = 0;
    /**
     * Holds the arrow sprite height, reserved once above and once below the content area.
     */
    public int itemWidth = 0;

    public int contentX = 0, contentY = 0, contentWidth = 0, contentHeight = 0;
    /**
     * Y of the input box; it is set only for kind 2.
     */
    public int labelY = 0;

    public int pendingScroll = -1; // 1 = scrolling up, 2 = scrolling down, -1 = none
    /**
     * scrollOffset is in pixels; visibleRows is the number of whole text rows that fit in
     * contentHeight.
     */
    public int scrollOffset = 0, visibleRows = 0;

    public boolean scrollable = false;

    /**
     * Makes the first tick request a full redraw; moving to the previous statistics page sets it
     * again.
     */
    public boolean firstFrame;
    /**
     * Wrapped line ranges of title from renderer.wrap; its length bounds scrolling for every
     * screen except 10.
     */
    public short[][] lines;

    /**
     * Bit 4 lets the back key close many screens and bit 1 lets the select key close screen 0;
     * tick rewrites the value on text entry screens.
     */
    public int softKeyMask;

    /**
     * Masked display copy of the typed text for screen 8; only that screen creates it.
     */
    public StringBuffer inputBuffer;
    /**
     * Drops by 1000 on each paint while the last typed character is shown unchanged: from 50000,
     * 51 such paints reach -1000 and the next paint masks it.
     */
    public long deleteTimer;

    /**
     * Statistics page 0 to 2; the constructor resets it to 0 for screen 10.
     */
    public static int subPage = 0;
    /**
     * Whether each statistics page scrolls; read whenever subPage changes.
     */
    public static boolean[] pageFlags = new boolean[3];
    /**
     * Input length at which tick switches the text entry soft keys to 9.
     */
    public static int maxInputLength = 0;

    /**
     * previousScreen is read before runSubScreen stores the new instance, so a sub screen points
     * back to the screen it covers; GameState.moveState is also reset to 0.
     */
    private GameScreen(int screenId, int kind, char[] title, char[] header,
                       TextRenderer renderer, MainCanvas canvas, int softKeyMask) {
        GameState.moveState = 0;
        this.screenId = screenId;
        this.kind = kind;
        this.title = title;
        this.header = header;
        // The byte cast keeps only the low 8 bits, so 260 becomes 4.
        this.softKeyMask = (byte) softKeyMask;
        this.renderer = renderer;
        this.canvas = canvas;
        previousScreen = MainCanvas.activeScreen;
        firstFrame = true;
        scrollable = false;

        // Kinds not listed keep margin and headerHeight at 0; kind 3 reserves 160 px above the
        // content.
        switch (kind) {
            case 0:
                margin = 0;
                headerHeight = 0;
                break;
            case 1:
            case 2:
            case 6:
            case 11:
                margin = 2;
                headerHeight = MainCanvas.titleFont.fontHeight + 2;
                break;
            case 3:
                margin = 2;
                headerHeight = 160;
                break;
        }

        // Layout is fixed to 360x640 and leaves 40 px at the bottom. With kind 1 and a title font
        // 20 high: margin 2, headerHeight 22, width 356, height 578, topY 24, bottomY 598.
        width = 360 - (margin << 1);
        height = 640 - headerHeight - 40;
        topY = headerHeight + 2;
        bottomY = headerHeight + height - 2;
        itemWidth = MainCanvas.arrowHeight;
        contentX = margin + 2;
        // Content begins below the up arrow and loses both arrow rows plus padding; with an arrow
        // 16 high: contentY 42, contentWidth 352, contentHeight 538.
        contentY = topY + itemWidth + 2;
        contentWidth = width - 4;
        contentHeight = height - 4 - itemWidth * 2 - 4;
        // Wraps to the content width less a sixteenth, so 352 gives 330.
        lines = renderer.wrap(title, contentWidth - (contentWidth >> 4));

        // Each line takes fontHeight plus lineSpacing, minus the trailing spacing: 10 lines with
        // font 20 and spacing 4 give 236.
        int totalHeight = lines.length * (renderer.fontHeight + renderer.lineSpacing) - renderer.lineSpacing;
        pendingScroll = -1;

        // Only text taller than the content area scrolls; screen 10 overrides this below.
        if (totalHeight > contentHeight) {
            scrollable = true;
        }

        if (screenId == 10) {
            // One row fewer than fits, because the page heading occupies the first row at
            // contentY.
            visibleRows = contentHeight / (renderer.fontHeight + renderer.lineSpacing) - 1;
            if (4 > visibleRows) {
                pageFlags[0] = true;
            }
            if (40 > visibleRows) {
                pageFlags[1] = true;
            }
            if (40 > visibleRows) {
                pageFlags[2] = true;
            }
            // The statistics screen always opens on page 0 and takes its scroll flag from
            // pageFlags[0].
            subPage = 0;
            scrollable = pageFlags[0];
        } else {
            visibleRows = contentHeight / (renderer.fontHeight + renderer.lineSpacing);
        }

        switch (kind) {
            case 2:
                // Centres the text plus a 16 px input box and an 8 px gap: contentHeight 538 and
                // text 236 shift contentY by 139, and labelY sits 8 px under the text.
                contentY += ((contentHeight - totalHeight - 16 - 8) >> 1);
                labelY = contentY + totalHeight + 8;
                // Only screen 8 gets the masking buffer and timer that drawInput uses.
                if (screenId == 8) {
                    inputBuffer = new StringBuffer();
                    deleteTimer = 50000L;
                }
                break;
        }
    }

    public final void paint(Graphics g) {
        // Drawing uses fixed 360x640 coordinates; the clip is reset between sections because
        // content drawing narrows it.
        g.setClip(0, 0, 360, 640);

        if (kind == 0) {
            g.setColor(0x000000);
            // Screen 9 fills the real canvas size, since tick keeps it open only while the display
            // is rotated.
            if (screenId == 9) {
                g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
                g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
            } else {
                g.fillRect(0, 0, 360, 640);
            }
        } else if (kind == 3) {
            g.setColor(0x000000);
            MainCanvas.drawPanel(g, contentY - renderer.lineSpacing, contentHeight + renderer.lineSpacing * 2);
        } else {
            MainCanvas.drawBackground(g);
        }

        // The bar is titleFont height plus 2 tall, with a line along its lower edge; screen 9
        // never shows it.
        if (header != null && header.length != 0 && !header.equals("") && screenId != 9) {
            g.setClip(0, 0, 360, 640);
            g.setColor(0x1C4E63);
            g.fillRect(0, 0, 360, MainCanvas.titleFont.fontHeight + 2);
            g.setColor(0xE8C90F);
            g.drawLine(0, MainCanvas.titleFont.fontHeight + 2, 360, MainCanvas.titleFont.fontHeight + 2);
            MainCanvas.titleFont.drawBlock(g, header, 0, 0, 360, MainCanvas.titleFont.fontHeight, 3);
        }

        // Keeps scrolled text from drawing over the header and the arrow rows.
        g.setClip(contentX, contentY, contentWidth, contentHeight);

        switch (screenId) {
            case 0:
            case 1:
            case 2:
                if (scrollable) {
                    renderer.drawLines(g, title, lines, contentX,
                            contentY + 2 - (scrollOffset % (renderer.fontHeight + renderer.lineSpacing)),
                            contentWidth, 1, scrollOffset / (renderer.fontHeight + renderer.lineSpacing), visibleRows + 2);
                } else {
                    // Text that does not scroll is laid out in one block filling the content area.
                    renderer.drawBlock(g, title, contentX, contentY, contentWidth, contentHeight, 3);
                }
                break;
            case 3:
            case 8:
                // Prompt of a text entry screen, lowered by half the line spacing.
                renderer.drawBlock(g, title, contentX, contentY + (renderer.lineSpacing >> 1), contentWidth, contentHeight, 17);
                break;
            case 6:
                renderer.drawStyledLines(g, title, lines, contentX,
                        contentY - (scrollOffset % (renderer.fontHeight + renderer.lineSpacing)),
                        contentWidth, 1, scrollOffset / (renderer.fontHeight + renderer.lineSpacing), visibleRows + 2, 6);
                break;
            case 9:
                // Screen 9 widens both the clip and the text width to the whole canvas.
                g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
                renderer.drawLines(g, title, lines, contentX,
                        contentY + 2 - (scrollOffset % (renderer.fontHeight + renderer.lineSpacing)),
                        canvas.getWidth(), 1, scrollOffset / (renderer.fontHeight + renderer.lineSpacing), visibleRows + 2);
                break;
            case 10:
                int i;
                int sum;
                switch (subPage) {
                    case 0:
                        // Page 0: heading centred at x 180, four labels on rows 3 to 6, with
                        // totals right-aligned at contentX + contentWidth.
                        renderer.drawLabel(g, MainCanvas.texts[70], 180, contentY, 17);
                        renderer.drawLabel(g, MainCanvas.texts[71], contentX,
                                contentY + ((renderer.fontHeight + renderer.lineSpacing) * 3) - scrollOffset, 20);
                        renderer.drawLabel(g, MainCanvas.texts[72], contentX,
                                contentY + ((renderer.fontHeight + renderer.lineSpacing) << 2) - scrollOffset, 20);
                        renderer.drawLabel(g, MainCanvas.texts[73], contentX,
                                contentY + ((renderer.fontHeight + renderer.lineSpacing) * 5) - scrollOffset, 20);
                        renderer.drawLabel(g, MainCanvas.texts[74], contentX,
                                contentY + ((renderer.fontHeight + renderer.lineSpacing) * 6) - scrollOffset, 20);
                        sum = 0;
                        // Each total is summed again from the 40 per-level entries on every paint.
                        for (i = 0; i < 40; i++) {
                            sum += GameState.levelScores[i];
                        }
                        renderer.drawString(g, "" + sum, contentX + contentWidth,
                                contentY + ((renderer.fontHeight + renderer.lineSpacing) * 3) - scrollOffset, 24);
                        sum = 0;
                        for (i = 0; i < 40; i++) {
                            sum += GameState.levelCombos[i];
                        }
                        renderer.drawString(g, "" + sum, contentX + contentWidth,
                                contentY + ((renderer.fontHeight + renderer.lineSpacing) << 2) - scrollOffset, 24);
                        sum = 0;
                        for (i = 0; i < 40; i++) {
                            sum += GameState.levelChains[i];
                        }
                        renderer.drawString(g, "" + sum, contentX + contentWidth,
                                contentY + ((renderer.fontHeight + renderer.lineSpacing) * 5) - scrollOffset, 24);
                        renderer.drawString(g, "" + GameState.gamesPlayed, contentX + contentWidth,
                                contentY + ((renderer.fontHeight + renderer.lineSpacing) * 6) - scrollOffset, 24);
                        break;
                    case 1:
                        // The list starts one row below the heading, and the clip keeps scrolled
                        // rows off the heading.
                        int listTop = contentY + (renderer.fontHeight + renderer.lineSpacing);
                        int listHeight = contentHeight - (renderer.fontHeight + renderer.lineSpacing);
                        renderer.drawLabel(g, MainCanvas.texts[75], 180, contentY, 17);
                        g.setClip(contentX, listTop, contentWidth, listHeight);
                        for (i = 0; i < 40; i++) {
                            // Row i sits at listTop + (i + 1) rows - scrollOffset; rows entirely
                            // above the list are skipped, and the loop stops at the first row
                            // below it.
                            int itemTop = listTop + ((renderer.fontHeight + renderer.lineSpacing) * i)
                                    + (renderer.fontHeight + renderer.lineSpacing) - scrollOffset;
                            if (itemTop + renderer.fontHeight < listTop) {
                                continue;
                            }
                            if (itemTop > listTop + listHeight) {
                                break;
                            }
                            renderer.drawString(g, new StringBuffer().append(MainCanvas.texts[43]).append(" ")
                                            .append(i + 1).append(":").toString(),
                                    contentX, itemTop, 36);
                            renderer.drawString(g, "" + GameState.levelScores[i],
                                    contentX + contentWidth, itemTop, 40);
                        }
                        break;
                    case 2:
                        renderer.drawLabel(g, MainCanvas.texts[246], 180, contentY, 17);
                        g.setClip(contentX, contentY + (renderer.fontHeight + renderer.lineSpacing),
                                contentWidth, contentHeight - (renderer.fontHeight + renderer.lineSpacing));
                        // Same layout as page 1, but rows are tested against contentY and
                        // contentHeight rather than the list bounds.
                        for (i = 0; i < 40; i++) {
                            int itemTop = contentY + ((renderer.fontHeight + renderer.lineSpacing) * i)
                                    + (renderer.fontHeight + renderer.lineSpacing) - scrollOffset;
                            if (itemTop + renderer.fontHeight < contentY) {
                                continue;
                            }
                            if (itemTop > contentY + contentHeight) {
                                break;
                            }
                            renderer.drawString(g, new StringBuffer().append(MainCanvas.texts[43]).append(" ")
                                            .append(i + 1).append(":").toString(),
                                    contentX, itemTop, 20);
                            renderer.drawString(g, "" + GameState.levelRecords[i],
                                    contentX + contentWidth, itemTop, 24);
                        }
                        break;
                }
                g.setClip(0, 0, 360, 640);
                // Side arrows at x 45 and 315 appear only when a neighbouring page exists.
                if (subPage > 0) {
                    MainCanvas.arrowSprite.draw(g, 3, System.currentTimeMillis(),
                            45, contentY + 10, 0, true);
                }
                if (subPage < 2) {
                    MainCanvas.arrowSprite.draw(g, 2, System.currentTimeMillis(),
                            315, contentY + 10, 0, true);
                }
                break;
            case 11:
                renderer.drawStyledLines(g, title, lines, contentX,
                        contentY - (scrollOffset % (renderer.fontHeight + renderer.lineSpacing)),
                        contentWidth, 1, scrollOffset / (renderer.fontHeight + renderer.lineSpacing), visibleRows + 2, 11);
                break;
        }

        g.setClip(0, 0, 360, 640);

        switch (screenId) {
            case 3:
                // Screen 3 shows the typed text as entered; screen 8 shows it masked through
                // drawInput.
                g.drawRect(4, labelY, 351, 15);
                if (MainCanvas.input.text.toString().length() > 0) {
                    renderer.drawTextBlock(g, MainCanvas.input.text.toString(), 4, labelY,
                            contentWidth, contentHeight, 17);
                }
                break;
            case 8:
                g.drawRect(4, labelY, 351, 15);
                drawInput(g, MainCanvas.input.text.toString());
                break;
        }

        if (scrollable) {
            g.setClip(0, 0, 360, 640);
            // The scroll range is the rows beyond the visible ones times the row height: 30 lines,
            // 22 visible and rows of 24 give 192. The down arrow shows while more than 2 px
            // remain, and the up arrow shows once the offset is at least 2.
            int maxScroll = (lines.length - visibleRows) * (renderer.fontHeight + renderer.lineSpacing);
            if (screenId == 10) {
                maxScroll = (rowLimit() - visibleRows) * (renderer.fontHeight + renderer.lineSpacing);
            }
            if (scrollOffset + 2 < maxScroll) {
                MainCanvas.arrowSprite.draw(g, 0, System.currentTimeMillis(),
                        180 - (MainCanvas.arrowSprite.frameWidth(0) >> 1), bottomY, 0, true);
            }
            if (scrollOffset - 2 >= 0) {
                MainCanvas.arrowSprite.draw(g, 1, System.currentTimeMillis(),
                        180 - (MainCanvas.arrowSprite.frameWidth(0) >> 1), topY, 0, true);
            }
        }

        // Screens 2 and 9 draw no soft keys.
        if (screenId != 2 && screenId != 9) {
            g.setClip(0, 0, 360, 640);
            MainCanvas.drawSoftKeys(g, softKeyMask);
        }
    }

    /**
     * Blocks until the screen ends; the screen is published as mainScreen while it runs, and the
     * reference is dropped afterwards.
     */
    public static int runScreen(int screenId, int kind, char[] title, char[] header,
                                TextRenderer renderer, MainCanvas canvas, int softKeyMask) {
        MainCanvas.mainScreen = new GameScreen(screenId, kind, title, header, renderer, canvas, softKeyMask);
        canvas.requestFullRedraw();
        MainCanvas.mainScreen.loop();
        int result = MainCanvas.mainScreen.cursorState;
        MainCanvas.mainScreen = null;
        System.gc();
        return result;
    }

    /**
     * After the loop, the result comes from whichever screen activeScreen then holds, which is
     * previousScreen after the back key, or 0 when it is null; activeScreen is cleared either way.
     */
    public static int runSubScreen(int screenId, int kind, char[] title, char[] header,
                                   TextRenderer renderer, MainCanvas canvas, int softKeyMask) {
        MainCanvas.activeScreen = new GameScreen(screenId, kind, title, header, renderer, canvas, softKeyMask);
        MainCanvas.activeScreen.loop();
        int result = 0;
        if (MainCanvas.activeScreen != null) {
            result = MainCanvas.activeScreen.cursorState;
        }
        MainCanvas.activeScreen = null;
        return result;
    }

    /**
     * One 30 ms step. Screen 9 runs only while the display is rotated, and every other screen
     * passes rotation on to the canvas.
     */
    private void tick() {
        if (!MainCanvas.isRotated(canvas.getWidth(), canvas.getHeight()) && screenId == 9) {
            running = false;
        } else if (MainCanvas.isRotated(canvas.getWidth(), canvas.getHeight()) && screenId != 9) {
            canvas.handleRotation();
        }

        canvas.updateFrame();

        if (firstFrame) {
            canvas.requestFullRedraw();
            firstFrame = false;
        }

        // A held scroll key keeps moving 2 px per tick until a release event clears pendingScroll.
        if (scrollable) {
            if (pendingScroll == 1) {
                scrollUp(2);
            } else if (pendingScroll == 2) {
                scrollDown(2);
            }
        }

        switch (screenId) {
            case 3:
            case 8:
                // Soft keys follow the input length: 4 when empty, 8 below maxInputLength, 9 at or
                // above it.
                if (MainCanvas.input.text.length() == 0) {
                    softKeyMask = 4;
                } else if (MainCanvas.input.text.length() < maxInputLength) {
                    softKeyMask = 8;
                } else if (MainCanvas.input.text.length() >= maxInputLength) {
                    softKeyMask = 9;
                }
                break;
        }
    }

    private void handleKeys() {
        if (MainCanvas.input == null) {
            return;
        }
        // Every queued key first clears pendingScroll, so only the last held direction carries
        // into the next tick.
        while (MainCanvas.input.hasKey) {
            pendingScroll = -1;
            char key = MainCanvas.input.nextKey();
            switch (MainCanvas.input.eventType) {
                case 0:
                    switch (key) {
                        // Back key: screens with mask bit 4 close and restore previousScreen,
                        // screen 1 returns 2, and text entry deletes a character.
                        case 1:
                            switch (screenId) {
                                default:
                                    break;
                                case 0:
                                case 4:
                                case 5:
                                case 6:
                                case 10:
                                case 11:
                                    if ((softKeyMask & 4) == 4) {
                                        running = false;
                                        MainCanvas.activeScreen = previousScreen;
                                    }
                                    break;
                                case 1:
                                    cursorState = 2;
                                    running = false;
                                    break;
                                case 3:
                                case 8:
                                    deleteChar();
                                    break;
                                case 7:
                                    if ((softKeyMask & 4) == 4) {
                                        running = false;
                                        MainCanvas.activeScreen = previousScreen;
                                    }
                                    break;
                            }
                            break;
                        // Confirm keys: continue moves on to the next queued key without closing;
                        // screen 0 closes only with mask bit 1, and screens 1, 3 and 8 close with
                        // cursorState 1.
                        case 0:
                        case 2:
                        case 53: // '5'
                            switch (screenId) {
                                default:
                                    continue;
                                case 0:
                                    if ((softKeyMask & 1) == 1) {
                                        break;
                                    }
                                    continue;
                                case 1:
                                    cursorState = 1;
                                    break;
                                case 3:
                                case 8:
                                    cursorState = 1;
                                    break;
                            }
                            running = false;
                            break;
                        case 3:
                        case 52: // '4'
                            // Earlier statistics page; the scroll is reset and a full redraw
                            // requested.
                            if (screenId == 10) {
                                if (subPage > 0) {
                                    subPage--;
                                    scrollOffset = 0;
                                    scrollable = pageFlags[subPage];
                                }
                                firstFrame = true;
                            }
                            break;
                        case 4:
                        case 54: // '6'
                            // Next statistics page, up to page 2, with the scroll reset.
                            if (screenId == 10 && subPage < 2) {
                                subPage++;
                                scrollOffset = 0;
                                scrollable = pageFlags[subPage];
                            }
                            break;
                        case 6:
                        case 56: // '8'
                            // Scrolls at once and marks the direction so tick keeps scrolling
                            // while the key is held.
                            if (scrollable) {
                                pendingScroll = 2;
                                scrollDown(2);
                            }
                            break;
                        case 5:
                        case 50: // '2'
                            if (scrollable) {
                                pendingScroll = 1;
                                scrollUp(2);
                            }
                            break;
                        case 9: // '\t'
                            if (screenId == 8 || screenId == 3) {
                                deleteChar();
                            }
                            break;
                    }
                    break;
                // A release event stops continuous scrolling.
                case 1:
                    pendingScroll = -1;
                    break;
            }
        }
        // Marks the last event type as handled so it is not acted on again.
        MainCanvas.input.eventType = -100;
    }

    /**
     * Removes the last character of the shared input text; on empty text it ends the screen with
     * cursorState left unchanged.
     */
    private void deleteChar() {
        if (MainCanvas.input.text.length() > 0) {
            MainCanvas.input.text.deleteCharAt(MainCanvas.input.text.length() - 1);
        } else {
            running = false;
        }
    }

    /**
     * Row count of each statistics page: 4 on page 0, 40 on the list pages, 0 for any other value.
     */
    private static int rowLimit() {
        switch (subPage) {
            case 0:
                return 4;
            default:
                return 0;
            case 1:
                return 40;
            case 2:
                return 40;
        }
    }

    /**
     * Clamps to (rows - visibleRows) times the row height: 40 rows, 21 visible and rows of 24 stop
     * at 456. On screen 10 a page whose rows all fit never scrolls.
     */
    public final void scrollDown(int amount) {
        if (screenId == 10) {
            if (rowLimit() > visibleRows) {
                scrollOffset += amount;
                if (scrollOffset >= (rowLimit() - visibleRows) * (renderer.fontHeight + renderer.lineSpacing)) {
                    scrollOffset = (rowLimit() - visibleRows) * (renderer.fontHeight + renderer.lineSpacing);
                }
                return;
            }
            return;
        }
        scrollOffset += amount;
        if (scrollOffset >= (lines.length - visibleRows) * (renderer.fontHeight + renderer.lineSpacing)) {
            scrollOffset = (lines.length - visibleRows) * (renderer.fontHeight + renderer.lineSpacing);
        }
    }

    /**
     * Uses the same page row limits as rowLimit and never goes below 0.
     */
    public final void scrollUp(int amount) {
        if (screenId == 10) {
            int limit = 0;
            switch (subPage) {
                case 0: limit = 4; break;
                case 1: limit = 40; break;
                case 2: limit = 40; break;
            }
            if (limit > visibleRows) {
                scrollOffset -= amount;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
                return;
            }
            return;
        }
        scrollOffset -= amount;
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
    }

    /**
     * Compares the input text with the masked copy on each paint; every character but possibly the
     * last is shown as '*'.
     */
    private void drawInput(Graphics g, String text) {
        int typedLength = inputBuffer.length();
        int newLength = text.length();

        if (newLength < typedLength) {
            // Text got shorter: drop the last shown char.
            if (inputBuffer.length() > 0) {
                inputBuffer.deleteCharAt(typedLength - 1);
            }
        } else if (typedLength < newLength) {
            // New characters were typed: mask the previous ones and show the last one.
            if (inputBuffer.length() > 0) {
                inputBuffer.deleteCharAt(typedLength - 1);
                inputBuffer.insert(typedLength - 1, '*');
            }
            while (inputBuffer.length() < newLength - 1) {
                inputBuffer.append('*');
            }
            inputBuffer.append(text.charAt(newLength - 1));
            deleteTimer = 50000L;
        } else if (deleteTimer < 0L) {
            if (inputBuffer.length() > 0) {
                inputBuffer.deleteCharAt(typedLength - 1);
                inputBuffer.insert(typedLength - 1, '*');
            }
            deleteTimer = 50000L;
        } else if (inputBuffer.length() > 0 && inputBuffer.charAt(typedLength - 1) != '*') {
            if (inputBuffer.charAt(typedLength - 1) != text.charAt(newLength - 1)) {
                inputBuffer.deleteCharAt(typedLength - 1);
                inputBuffer.insert(typedLength - 1, text.charAt(newLength - 1));
                deleteTimer = 50000L;
            } else {
                deleteTimer -= 1000L;
            }
        }

        if (inputBuffer.length() > 0) {
            renderer.drawTextBlock(g, inputBuffer.toString(), 4, labelY, contentWidth, contentHeight, 17);
        }
    }

    /**
     * Fixed-step loop: 75 ms elapsed gives two ticks and carries 15 ms, and exactly 30 waits for
     * the next pass. It ends when running is cleared or the application stops.
     */
    private void loop() {
        MainCanvas.input.clear();
        MainCanvas.lastTickTime = System.currentTimeMillis();
        MainCanvas.tickAccumulator = 0;
        running = true;

        while (running && MainCanvas.appRunning) {
            MainCanvas.frameUpdated = false;
            MainCanvas.tickAccumulator += MainCanvas.elapsedMillis();
            while (MainCanvas.tickAccumulator > 30 && running) {
                MainCanvas.frameUpdated = true;
                tick();
                MainCanvas.tickAccumulator -= 30;
            }
            if (MainCanvas.frameUpdated) {
                canvas.repaint();
                canvas.serviceRepaints();
            }
            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            handleKeys();
        }

        // Clearing input keeps keys pressed here from reaching the caller's screen.
        MainCanvas.returnedFromScreen = true;
        MainCanvas.input.clear();
    }
}
