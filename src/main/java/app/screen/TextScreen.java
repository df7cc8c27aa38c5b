package app.screen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class TextScreen {

    public int          mode                    = 0;
    public int          variant                 = TYPE_PLAIN;
    public TextRenderer textRenderer;
    public char[]       text                    = new char[0];
    public short[][]    wrappedText;
    public char[]  title   = new char[0];
    
    public int sideMargin = 0;
    public int topOffset = 0;
    public int pW = 0; // panel width
    public int pH = 0; // panel height
    
    public int     lstMrgnY        = 0;
    public int     lstMrgnH        = 0;
    public int     txtH            = 0;
    public int     vpX             = 0; // view port x
    public int     vpY             = 0; // view port y
    public int     vpWidth         = 0;
    public int     vpHeight        = 0;
    public int     ctrlY           = 0;
    public Game canvas;

    public int         nextState         = 0;
    private boolean    running;
    public TextScreen previous;
    public int     options = 0;
    public StringBuffer  inputBuffer;

    static final int TYPE_PLAIN       = 0;
    private static final int TYPE_PAUSE_MENU  = 1;
    static final int TYPE_HUD         = 2;
    private static final int TYPE_CUTSCENE    = 3;
    private static final int TYPE_TEXT_INPUT  = 3;
    private static final int TYPE_HELP        = 6;
    private static final int TYPE_TEXT_BOX    = 8;
    private static final int TYPE_FULL_SCREEN = 9;
    private static final int TYPE_STATS       = 10;
    static final int TYPE_CURS_CUTSCENE = 11;
    public int                     pendingAction           = -1;
    public boolean                 scrollable              = false;
    public int                     scrollOffset            = 0;
    public int                     numVisibleTextRows      = 0;
    public long  idleTimer           = 0L;  
    public static int               _minLength              = 0;          
    private static final int   STATS_HD_X       = 104;
    private static final int   STATS_MAX_PAGES  = 2;          
    private static final int   STATS_ROW_COUNT  = 40;
    public static int              subPage                 = 0;          
    public static boolean[] _pageFlags = new boolean[3];

    private TextScreen(int mode, int variant, char[] text, char[] title, TextRenderer textRenderer, Game canvas, int options) {
        GameState.movement = 0;
        this.mode        = mode;
        this.variant     = variant;
        this.text        = text;
        this.title       = title;
        this.options     = (byte) options;
        this.textRenderer    = textRenderer;
        this.canvas      = canvas;
        this.previous    = Game.activeScreen;
        this.scrollable  = false;
    switch (variant) {
        case TYPE_PLAIN: {
            sideMargin = 0;
            topOffset = 0;
            break;
        }

        case TYPE_PAUSE_MENU:
        case TYPE_HUD:
        case TYPE_HELP:
        case TYPE_CURS_CUTSCENE: {
            sideMargin = 2;
            topOffset = Game.titleFont.lineHeight + 2;
            break;
        }
        case TYPE_CUTSCENE: {
            sideMargin = 2;
            topOffset = 52;
            break;
        }
    }

        pW = 208 - (sideMargin << 1);
        pH = 208 - topOffset - 16;

        lstMrgnY          = topOffset + 2;
        lstMrgnH          = topOffset + pH - 2;
        this.txtH    = Game.barHeight;
        this.vpX    = sideMargin + 2;
        this.vpY = lstMrgnY + this.txtH + 2;
        this.vpWidth   = pW - 4;
        this.vpHeight      = pH - 4 - (this.txtH << 1) - 4;

        this.wrappedText = textRenderer.wrap(this.text, this.vpWidth - (this.vpWidth >> 4));

        // The text is scrollable when its total height exceeds the view port height.
        final int totalScrollText = (wrappedText.length * (textRenderer.lineHeight + textRenderer.lineGap)) - textRenderer.lineGap;
        pendingAction = -1;

        if (totalScrollText > this.vpHeight) {
            scrollable = true;
        }

     
        if (mode == TYPE_STATS) {
            this.numVisibleTextRows = (this.vpHeight / (textRenderer.lineHeight + textRenderer.lineGap)) - 1;
            if (4 > numVisibleTextRows) {
                _pageFlags[0] = true;
            }
            if (STATS_ROW_COUNT > numVisibleTextRows) {
                _pageFlags[1] = true;
            }
            if (STATS_ROW_COUNT > numVisibleTextRows) {
                _pageFlags[2] = true;
            }
            subPage = 0;
            scrollable = _pageFlags[subPage];
        } else
            this.numVisibleTextRows = this.vpHeight / (textRenderer.lineHeight + textRenderer.lineGap);

    switch (variant) {
        case TYPE_HUD:
                        this.vpY += this.vpHeight - totalScrollText  - 16 - 4 - 4 >> 1;

                        this.ctrlY = (this.vpY + totalScrollText) + 4  + 4;              

            if (mode == TYPE_TEXT_BOX) {
                this.inputBuffer = new StringBuffer();
                idleTimer = 50000L;
            }              
            break;
    }
    }

    public final void paint(Graphics graphics) {
        graphics.setClip(0, 0, 208, 208);
        if (variant == TYPE_PLAIN) {
            graphics.setColor(0xFF000000);
            if (mode == TYPE_FULL_SCREEN) {
                graphics.setClip(0, 0, ((Displayable) canvas).getWidth(), ((Displayable) canvas).getHeight());
                graphics.fillRect(0, 0, ((Displayable) canvas).getWidth(),
                        ((Displayable) canvas).getHeight());
            } else {
                graphics.fillRect(0, 0, 208, 208);
            }
        } else if (variant == TYPE_CUTSCENE) {
            // Set color and draw the backdrop behind the text
            graphics.setColor(0xFF000000);
            Game.drawBackdrop(graphics, this.vpY - textRenderer.lineGap, this.vpHeight + (textRenderer.lineGap * 2));
        } else {
            Game.drawBackground(graphics);
        }

        if (title != null && title.length != 0 && !title.equals("") && mode != TYPE_FULL_SCREEN) {
            graphics.setClip(0, 0, 208, 208);
            graphics.setColor(0x1C4E63);
            graphics.fillRect(0, 0, 208, Game.titleFont.lineHeight + 2);
            graphics.setColor(0xFFE8C90F);
            graphics.drawLine(0, Game.titleFont.lineHeight + 2, 208, Game.titleFont.lineHeight + 2);
            Game.titleFont.drawInBox(graphics, title, 0, 0, 208, Game.titleFont.lineHeight, Graphics.HCENTER | Graphics.VCENTER);
        }

        graphics.setClip(this.vpX, this.vpY, this.vpWidth, this.vpHeight);
        // Render multiline text scrolled

        switch (mode) {
            case TYPE_PLAIN:
            case TYPE_PAUSE_MENU:
            case TYPE_HUD: {
                if (scrollable) {
                    textRenderer.drawWrapped(
                            graphics,
                            text,
                            wrappedText,
                            this.vpX,
                            this.vpY + 2 - (scrollOffset % (textRenderer.lineHeight + textRenderer.lineGap)),
                            this.vpWidth,
                            1,
                            scrollOffset / (textRenderer.lineHeight + textRenderer.lineGap),
                            numVisibleTextRows + 2);
                } 
                else {
                    textRenderer.drawInBox(
                            graphics,
                            text,
                            this.vpX,
                            this.vpY,
                            this.vpWidth,
                            this.vpHeight,
                            Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
                }
            case TYPE_TEXT_BOX:
            case TYPE_TEXT_INPUT: {
                textRenderer.drawInBox(graphics, text, this.vpX, this.vpY + (textRenderer.lineGap >> 1), this.vpWidth, this.vpHeight, Graphics.HCENTER | Graphics.TOP);
                break;
            }
            case TYPE_HELP: {
                textRenderer.drawWrappedAs(graphics, text, wrappedText, this.vpX, this.vpY - (scrollOffset % (textRenderer.lineHeight + textRenderer.lineGap)), this.vpWidth, 1, scrollOffset / (textRenderer.lineHeight + textRenderer.lineGap), numVisibleTextRows + 2, 6);
                break;
            }
            case TYPE_CURS_CUTSCENE: {
                textRenderer.drawWrappedAs(graphics, text, wrappedText, this.vpX, this.vpY - (scrollOffset % (textRenderer.lineHeight + textRenderer.lineGap)), this.vpWidth, 1, scrollOffset / (textRenderer.lineHeight + textRenderer.lineGap), numVisibleTextRows + 2, 11);
                break;
            }
            case TYPE_FULL_SCREEN: {
                // Setup clipping extents to this screen's maximum
                graphics.setClip(0, 0, ((Displayable) canvas).getWidth(), ((Displayable) canvas).getHeight());
                // Render multiline text scrolled  
                textRenderer.drawWrapped(
                        graphics, 
                        text,
                        wrappedText,
                        this.vpX,
                        this.vpY + 2 - (scrollOffset % (textRenderer.lineHeight + textRenderer.lineGap)),
                        ((Displayable) canvas).getWidth(),
                        1 ,
                        scrollOffset / (textRenderer.lineHeight + textRenderer.lineGap),
                        numVisibleTextRows + 2);
                break;
            }
            case TYPE_STATS: {
                switch (subPage) {
                    case 0: {
                        // Display the stats summary text
                        textRenderer.drawChars(graphics, Game.strings[70], 
                        STATS_HD_X, this.vpY,
                        Graphics.HCENTER | Graphics.TOP);
                    
                        textRenderer.drawChars(graphics, Game.strings[71],
                                        this.vpX, this.vpY + ((textRenderer.lineHeight + textRenderer.lineGap) * 3) - scrollOffset,
                                        Graphics.LEFT | Graphics.TOP);
                    
                        textRenderer.drawChars(graphics, Game.strings[72],
                                        this.vpX, this.vpY + ((textRenderer.lineHeight + textRenderer.lineGap) * 4) - scrollOffset,
                                        Graphics.LEFT | Graphics.TOP);
                    
                        textRenderer.drawChars(graphics, Game.strings[73], 
                                        this.vpX, this.vpY + ((textRenderer.lineHeight + textRenderer.lineGap) * 5) - scrollOffset,
                                        Graphics.LEFT | Graphics.TOP);  
                        
                        textRenderer.drawChars(graphics, Game.strings[74], 
                            this.vpX, this.vpY + ((textRenderer.lineHeight + textRenderer.lineGap) * 6) - scrollOffset,
                                Graphics.LEFT | Graphics.TOP);  

                        int i = 0;
                        for (int row = 0; row < STATS_ROW_COUNT; row++) {
                            i += GameState.levelScores[row];
                        }

                        textRenderer.drawString(graphics, i + "", 
                                        this.vpX + this.vpWidth, this.vpY + ((textRenderer.lineHeight + textRenderer.lineGap) * 3) - scrollOffset,
                                        Graphics.RIGHT | Graphics.TOP);  

                        int i1 = 0;
                        for (int row = 0; row < STATS_ROW_COUNT; row++) {
                            i1 += GameState.levelCounts[row];
                        }

                        textRenderer.drawString(graphics, i1 + "", 
                                        this.vpX + this.vpWidth, this.vpY + ((textRenderer.lineHeight + textRenderer.lineGap) * 4) - scrollOffset,
                                        Graphics.RIGHT | Graphics.TOP);  

                        int i2 = 0;
                        for (int row = 0; row < STATS_ROW_COUNT; row++) {
                            i2 += GameState.levelBonuses[row];
                        }

                        textRenderer.drawString(graphics, i2 + "", 
                                        this.vpX + this.vpWidth, this.vpY + ((textRenderer.lineHeight + textRenderer.lineGap) * 5) - scrollOffset,
                                        Graphics.RIGHT | Graphics.TOP);                          

                        textRenderer.drawString(graphics, GameState.overallStat + "", 
                                        this.vpX + this.vpWidth, this.vpY + ((textRenderer.lineHeight + textRenderer.lineGap) * 6) - scrollOffset,
                                        Graphics.RIGHT | Graphics.TOP);    
                        break;
                    }

                    case 1: {
                        int spinnerRegionY = this.vpY + (textRenderer.lineHeight + textRenderer.lineGap);
                        int spinnerRegionHeight = this.vpHeight - (textRenderer.lineHeight + textRenderer.lineGap);

                        textRenderer.drawChars(graphics, Game.strings[75], 
                            STATS_HD_X, this.vpY,
                            Graphics.HCENTER | Graphics.TOP);

                        graphics.setClip(this.vpX, spinnerRegionY, this.vpWidth, spinnerRegionHeight);

                        for (int row = 0; row < STATS_ROW_COUNT; row++) {
                            final int rowBaseline = spinnerRegionY + 
                                            ((row) * (textRenderer.lineHeight + textRenderer.lineGap)) +
                                                                (textRenderer.lineHeight + textRenderer.lineGap) - scrollOffset;

                            if (rowBaseline + textRenderer.lineHeight < spinnerRegionY) {
                                continue;
                            } else if (rowBaseline > spinnerRegionY + spinnerRegionHeight) {
                                break;
                            }

                            // Display the stats text
                            textRenderer.drawString(graphics,
                                            new StringBuffer().append(Game.strings[43]).append(" ").append(row + 1).append(":").toString(),
                                            this.vpX, rowBaseline,
                                            Graphics.LEFT | Graphics.BOTTOM);

                            // Display rows quantity
                            textRenderer.drawString(graphics, GameState.levelScores[row] + "", 
                                            this.vpX + this.vpWidth, rowBaseline,
                                            Graphics.RIGHT | Graphics.BOTTOM);
                        }
                        break;
                    }
                    case 2: {
                        final int spinnerRegionY = this.vpY + (textRenderer.lineHeight + textRenderer.lineGap);
                        final int spinnerRegionHeight = this.vpHeight - (textRenderer.lineHeight + textRenderer.lineGap);

                        // Display the stats summary text
                        textRenderer.drawChars(graphics, Game.strings[246], 
                                            STATS_HD_X, this.vpY,
                                            Graphics.HCENTER | Graphics.TOP);

                        graphics.setClip(this.vpX, spinnerRegionY, this.vpWidth, spinnerRegionHeight);

                        for (int row = 0; row < STATS_ROW_COUNT; row++) {
                            final int rowBaseline = this.vpY + 
                                            ((row) * (textRenderer.lineHeight + textRenderer.lineGap)) + (textRenderer.lineHeight + textRenderer.lineGap) - scrollOffset;

                            if (rowBaseline + textRenderer.lineHeight < this.vpY) {
                                continue;
                            } else if (rowBaseline > this.vpY + this.vpHeight) {
                                break;
                            }

                            // Display the stats text
                            textRenderer.drawString(graphics,
                                                new StringBuffer().append(Game.strings[43]).append(" ").append(row + 1).append(":").toString(),
                                                this.vpX, rowBaseline,
                                                Graphics.LEFT | Graphics.TOP);

                            // Display rows quantity
                            textRenderer.drawString(graphics, GameState.levelRecords[row] + "", 
                                                this.vpX + this.vpWidth, rowBaseline,
                                                Graphics.RIGHT | Graphics.TOP);
                        }
                        break;
                    }
                }
                // Reset clipping extents to this screen's maximum
                graphics.setClip(0, 0, 208, 208);
                if (subPage > 0) {
                    Game.icons.draw(graphics, 3, System.currentTimeMillis(),
                                    26, this.vpY + 3, 0, true);
                }
                if (subPage < STATS_MAX_PAGES) {
                    Game.icons.draw(graphics, 2, System.currentTimeMillis(),
                                    182, this.vpY + 3, 0, true);
                }
                break;
            }
            default:
                break;
        }

        // Reset clipping extents to this screen's maximum
        graphics.setClip(0, 0, 208, 208);
        switch (mode) {
            case TYPE_TEXT_INPUT: {
                graphics.drawRect(4, this.ctrlY, 199, 15);   
                if (Game.input.typed.toString().length() > 0) {
                    textRenderer.drawStringInBox(graphics, 
                                    Game.input.typed.toString(), 
                                    4, this.ctrlY, 
                                    this.vpWidth, this.vpHeight,
                                    Graphics.HCENTER | Graphics.TOP);
                }
                break;
            }
            case TYPE_TEXT_BOX: {
                graphics.drawRect(4, this.ctrlY, 199, 15);  
                drawInput(graphics, Game.input.typed.toString());
                break;
            }
        }

        // Check if this screen is scrollable, 
        if (scrollable) {
            // Setup clipping extents to this screen's maximum
            graphics.setClip(0, 0, 208, 208);
            // Draw the scroll button graphics if
            // either end of the list has not been reached.
            int maxScroll = (wrappedText.length - numVisibleTextRows) * (textRenderer.lineHeight + textRenderer.lineGap);

            if (mode == TYPE_STATS) {
                maxScroll = (lineLimit() - numVisibleTextRows) * (textRenderer.lineHeight + textRenderer.lineGap);
            }

            // Show the down button while the scroll offset is more than 2 below the maximum.
            if (scrollOffset + 2 < maxScroll) {
                // Show scroll down button
                Game.icons.draw(graphics, 0, System.currentTimeMillis(),
                            STATS_HD_X - (Game.icons.frameWidth(0) >> 1), lstMrgnH,
                            0, true);
            }

            // Show the up button once the scroll offset is at least 2.
            if (scrollOffset - 2 >= 0) {
                // Show scroll up button
                Game.icons.draw(graphics, 1, System.currentTimeMillis(),
                            STATS_HD_X - (Game.icons.frameWidth(0) >> 1), lstMrgnY,
                            0, true);
            }
        }

        if (mode != TextScreen.TYPE_HUD && mode != TYPE_FULL_SCREEN) {
            graphics.setClip(0, 0, 208, 208);
            Game.drawSoftKeys(graphics, options);
        }
    }

    public static int run(int mode, int type, char[] text, char[] title, TextRenderer textRenderer, Game game, int options) {
        Game.activeScreen = new TextScreen(mode, type, text, title, textRenderer, game, options);
        Game.activeScreen.runLoop();
        int nextState = 0;
        if (Game.activeScreen != null) {
            nextState = Game.activeScreen.nextState;
        }
        Game.activeScreen = null;
        System.gc();
        return nextState;
    }

    private void updateState() {
        if (scrollable) {
            if (pendingAction == 1) {
                scrollUp(2);
            } else if (pendingAction == 2) {
                scrollDown(2);
            }
        }
        switch (mode) {
            case TYPE_TEXT_INPUT:
            case TYPE_TEXT_BOX: {
                if (Game.input.typed.length() == 0) {
                    options = 4;
                } 
                else if (Game.input.typed.length() < _minLength) {
                    options = 8;
                } 
                else {
                    if (Game.input.typed.length() < _minLength) {
                        break;
                    }
                    options = 9;
                }
                break;
            }
        }
    }

    private void handleKeys() {
        if (Game.input == null) {
            return;
        }
        while (Game.input.hasKeys) {
            pendingAction = -1;

            char keyCode = Game.input.nextKey();
            switch (Game.input.eventType) {
                case 0: {
                    switch (keyCode) {
                        // confirm
                        case '\0':
                        case '\u0002': 
                        case '5': {
                            switch (mode) {
                                case TYPE_PLAIN: {
                                    if ((options & 1) == 1) {
                                        running = false;
                                    }
                                    break;
                                }
                                case TYPE_PAUSE_MENU:
                                case TYPE_TEXT_INPUT:
                                case TYPE_TEXT_BOX: {
                                    nextState = 1;
                                    running = false;
                                    break;
                                }
                            }
                            break;
                        }
                        // back
                        case '\u0001': {
                            switch (mode) {
                                case TYPE_PLAIN:
                                case 4:
                                case 5:
                                case 7:
                                case TYPE_STATS:
                                case TYPE_HELP:
                                case TYPE_CURS_CUTSCENE: {
                                    if ((options & 4) == 4) {
                                        running = false;
                                        Game.activeScreen = previous;
                                    }
                                    break;
                                }
                                case TYPE_PAUSE_MENU: {
                                    nextState = 2;
                                    running = false;
                                    break;
                                }
                                case TYPE_TEXT_INPUT:
                                case TYPE_TEXT_BOX: {
                                    backspace();
                                    break;
                                }
                            }
                            break;
                        }
                        // previous stats page
                        case '\u0003': 
                        case '4': {
                            if (mode == TYPE_STATS) {
                                if (subPage > 0) {
                                    subPage--;
                                    scrollOffset = 0;
                                    scrollable = _pageFlags[subPage];
                                }
                            }
                            break;
                        }
                        // next stats page
                        case '\u0004': 
                        case '6': {
                            if (mode == TYPE_STATS) {
                                if (subPage < STATS_MAX_PAGES) {
                                    subPage++;
                                    scrollOffset = 0;
                                    scrollable = _pageFlags[subPage];
                                }
                            }
                            break;
                        }
                        // scroll up
                        case '\u0005': 
                        case '2': {
                            if (scrollable) {
                                pendingAction = 1;
                                scrollUp(2);
                            }
                            break;
                        }
                        // scroll down
                        case '\u0006': 
                        case '8': {
                            if (scrollable) {
                                pendingAction = 2;
                                scrollDown(2);
                            }
                            break;
                        }
                        // delete the last typed character
                        case '\t': {
                            if (mode == TYPE_TEXT_BOX || mode == TYPE_TEXT_INPUT) {
                                backspace();
                                break;
                            }
                            break;
                        }
                    }
                    break;
                }
                case 1: {
                    pendingAction = -1;
                    break;
                }
            }
        }
        Game.input.eventType = -100;
    }

    private void backspace() {
        if (Game.input.typed.length() > 0) {
            Game.input.typed.deleteCharAt(Game.input.typed.length() - 1);
        } 
        else {
            running = false;
        }
    }

    private static final int lineLimit() {
        switch (subPage) {
            case 0:
                return 4;
            case 1:
                return STATS_ROW_COUNT;
            case 2:
                return STATS_ROW_COUNT;
        }
        return 0;
    }

    private void scrollDown(final int offset) {
        if (mode == TYPE_STATS) {
            // Get line limit
            final int lineLimit = lineLimit();

            // Can only scroll when it is over the view limit for this page
            if (lineLimit > numVisibleTextRows) {
                scrollOffset += offset;

                // Limit range
                if (scrollOffset >= ((lineLimit - numVisibleTextRows) * (textRenderer.lineHeight + textRenderer.lineGap))) {
                    scrollOffset = ((lineLimit - numVisibleTextRows) * (textRenderer.lineHeight + textRenderer.lineGap));
                }
            }
        } 
        else {
            scrollOffset += offset;
            if (scrollOffset >= ((wrappedText.length - numVisibleTextRows) * (textRenderer.lineHeight + textRenderer.lineGap))) {
                scrollOffset = ((wrappedText.length - numVisibleTextRows) * (textRenderer.lineHeight + textRenderer.lineGap));
            }
        }
    }

    private void scrollUp(final int offset) {
        if (mode == TYPE_STATS) {
            int lineLimit = 0;
            switch (subPage) {
                case 0:
                    lineLimit = 4;
                    break;
                case 1:
                    lineLimit = STATS_ROW_COUNT;
                    break;
                case 2:
                    lineLimit = STATS_ROW_COUNT;
                    break;
            }

            // Can only scroll when it is over the view limit for this page
            if (lineLimit > numVisibleTextRows) {
                scrollOffset -= offset;

                // Limit range
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
            }
        } 
        else {
            scrollOffset -= offset;
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
        }
    }

    private void drawInput(final Graphics graphics, final String text) {
        int oldLen = inputBuffer.length();
        int newLen = text.length();

        if (newLen < oldLen) {
            // Handle deletion
            if (inputBuffer.length() > 0) {
                inputBuffer.deleteCharAt(oldLen - 1);
            }
        } 
        else if (oldLen + 1 == newLen) {
            if (inputBuffer.length() > 0) {
                inputBuffer.deleteCharAt(oldLen - 1);
                inputBuffer.insert(oldLen - 1, '*');
            }

            final char chr = text.charAt(newLen - 1);

            inputBuffer.append(chr);
            idleTimer = 50000L;
        } 
        else {

            // Once the idle timer runs out, the last character is masked
            if (idleTimer < 0) {
                // Get last character being displayed, and set it as masked
                if (inputBuffer.length() > 0) {
                    inputBuffer.deleteCharAt(oldLen - 1);
                    inputBuffer.insert(oldLen - 1, '*');
                }
                idleTimer = 50000L;
            } 
            else if (inputBuffer.length() > 0
                    && inputBuffer.charAt(oldLen - 1) != '*') {
                if (inputBuffer.charAt(oldLen - 1) != text.charAt(newLen - 1)) {
                    inputBuffer.deleteCharAt(oldLen - 1);
                    inputBuffer.insert(oldLen - 1, text.charAt(newLen - 1));
                    idleTimer = 50000L;
                } 
                else {
                    idleTimer -= 1000;
                }
            }
        }
        if (inputBuffer.length() > 0) {
            textRenderer.drawStringInBox(
                    graphics, 
                    inputBuffer.toString(), 
                    4, this.ctrlY, 
                    this.vpWidth, this.vpHeight,
                    Graphics.HCENTER | Graphics.TOP);
        }
    }


    private void runLoop() {
        Game.input.clear();
        Game.lastTick = System.currentTimeMillis();
        Game.frameTime = 0;
        // Start game loop
        running = true;
        while (running && Game.running) {
            // Update
            Game.needsRepaint = false;
            Game.frameTime += Game.tickDelta();

            while (Game.frameTime > 30) {
                if (!running) {
                    break;
                }
                Game.needsRepaint = true;
                updateState();
                Game.frameTime -= 30;
            }

            // Draw
            if (Game.needsRepaint) {
                ((Canvas) canvas).repaint();
                ((Canvas) canvas).serviceRepaints();
            }

            // Sleep
            try {
                Thread.sleep(5);
            } 
            catch (final InterruptedException e) {
                e.printStackTrace();
            }
            handleKeys();
        }
        Game.input.clear();
    }
}
