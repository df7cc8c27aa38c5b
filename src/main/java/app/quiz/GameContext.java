/*
 * Runs the game's single full-screen canvas. run is a fixed-step loop that moves a logic clock
 * forward 30 ms per tick, routes queued key input by gameState, and repaints. paint then picks the
 * splash, menu, gameplay, story or more-games renderer. Nearly all state is static and shared with
 * Game, Board, Banner, GameScreen and Mid, so screens talk through fields such as gameState,
 * menuState, screenState and the loaded sprites. Each asset set is loaded by a load method that
 * drives a progress bar through synchronous repaints and is dropped by a matching release method.
 * Menus are table-driven: menuItemIds rows give string ids that activateItem maps to actions, and
 * a small stack remembers the menus to go back to.
 */
package app.quiz;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.bubbleboom.Mid;

/**
 * Most shared state is static so gameplay and dialog code can read and change it directly;
 * instance fields cover only the camera, the shake offset, the menu back stack and the per-canvas
 * load and visibility flags.
 */
public final class GameContext extends Canvas {
    /**
     * Dialog shown on top of everything. While non-null, renderFrame paints it instead of any
     * screen, and drawStripedBackground and drawSoftKeys change their output for it.
     */
    public static GameScreen currentScreen = null;
    
    /**
     * Top-level screen used by renderFrame, tick and processKeys: 0 startup logo, 1 menus, 2
     * gameplay, 3 intro image, 4 story pages, 5 more games. resetInputState sets -1, which matches no
     * case.
     */
    public static byte gameState = 0;
    
    /**
     * Current menu. It is also the menuItemIds row in use and the langStrings index of the
     * title-bar text, except menus 12 to 15, which share one title.
     */
    public static byte menuState = 0;
    
    /**
     * Gameplay sub-screen chosen in renderCurrentScreen. 3, 4, 5 and 8 have their own layouts and
     * every other value draws the running level; 2 is the value that the pause checks test.
     */
    public static byte screenState = 0;
    
    public static byte pendingScreenState = 0;
    
    public static Image splashImage;
    
    /**
     * splashX and splashY put splashImage in the centre of the 240 by 300 screen; loadGameAssets
     * computes them from the image size.
     */
    public static int splashX;
    
    public static int splashY;
    
    public static int splashHeight;
    
    public static int splashWidth = 126;
    
    /**
     * Logic-clock time of the last menuPhase change; tickStartup measures its 3000 ms logo wait
     * from here.
     */
    public static long phaseStart;
    
    /**
     * Startup step run by tickStartup: 0 loads the logo, 1 shows it, 2 loads the frontend assets
     * and opens the first menu.
     */
    public static int menuPhase = 0;
    
    public static Image introImage;
    
    public static Image menuBackground;
    
    public static Image titleImage;
    
    public static String[] langStrings;
    
    /**
     * Shared key queue that every screen reads through processKeys. Most transitions call
     * clearBuffer so a key pressed on one screen is not replayed on the next.
     */
    public static MultiTapInput keyInput = new MultiTapInput(
            "0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
    
    public static Animation frameSprite;
    
    public static Animation arrowSprite;
    
    public static String enterMusicFile = "Enter.mid";
    
    public static String menuMusicFile = "m_music.mid";
    
    public static int enterMusicId;
    
    public static int menuMusicId;
    
    /**
     * Guards the menu music lookup so it is done only once; the release methods clear it after
     * stopping playback, so the ids are looked up again on the next load.
     */
    public static boolean musicLoaded = false;
    
    public static String world13MusicFile = "world13.mid";
    
    public static String world24MusicFile = "world24.mid";
    
    public static String winMusicFile = "Win.mid";
    
    public static String loseMusicFile = "Lose.mid";
    
    public static int worldMusicId;

    public static int winMusicId;

    public static int loseMusicId;

    /**
     * Same guard for the world, win and lose ids looked up in loadLevelAssets.
     */
    public static boolean worldMusicLoaded = false;
    
    public static Animation ballSprite;
    
    public static Animation obstacleSprite;
    
    public static Animation teleportSprite;
    
    public static Animation flowerSprite;
    
    public static Animation iceSprite;
    
    public static Animation switchSprite;
    
    public static Animation fadeSprite;
    
    /**
     * Soft-key bit mask passed to drawSoftKeys and saved with each stacked menu. Bit 1 shows the
     * left select label and 0x10 an alternative left label; 2, 4, 8 and 0x20 pick the right label,
     * tested in that order. Bit 4 given to enterState also pushes the current menu.
     */
    public static byte pageFlags = 0;
    
    /**
     * Indexed by menuState. Each entry is both the langStrings index of the row text and the
     * action code passed to activateItem. Rows 12 to 15 hold ten level entries each, and their
     * codes 76 to 115 map to levels 0 to 39. Row 4 comes from Mid.languageItems.
     */
    public static short[][] menuItemIds = {
            { 1, 246, 2, 9, 17,
                    5, 19, 20 },
            { 22, 21 },
            { 3, 4 },
            { 24, 25 },
            Mid.languageItems,
            { 28, 29, 120, 243 },
            { 26, 27 },
            { 34, 121, 3, 35 },
            { 24, 25 },
            { 6, 10 },
            { 122, 123, 124, 125, 126,
                    127, 128, 129, 130,
                    131, 132, 133, 134,
                    135, 136, 137, 138,
                    139, 140, 141, 142,
                    143, 144, 145, 146,
                    147, 148, 149, 150,
                    151, 152, 153, 154,
                    155, 156, 157, 158,
                    159, 160, 161, 162,
                    163, 164, 165, 166,
                    167, 168, 169, 170,
                    171, 172, 173, 174,
                    175, 176, 177, 178,
                    179, 180, 181 },
            { 12, 13, 14, 15 },
            { 76, 77, 78, 79, 80,
                    81, 82, 83, 84, 85 },
            { 86, 87, 88, 89, 90,
                    91, 92, 93, 94, 95 },
            { 96, 97, 98, 99, 100,
                    101, 102, 103, 104,
                    105 },
            { 106, 107, 108, 109, 110,
                    111, 112, 113, 114,
                    115 } };
    
    /**
     * Row of menuItemIds for the current menuState; enterState and restoreMenuState always set it
     * together with menuState.
     */
    public static short[] currentMenuItems;
    
    /**
     * firstVisibleItem to lastVisibleItem is the inclusive range of rows drawn; updateVisibleRange
     * keeps the upper end inside the item count.
     */
    public static int firstVisibleItem = 0;
    
    public static int lastVisibleItem = 0;
    
    /**
     * Highlighted row. On the map screen (menuState 11) it is the map node index instead.
     */
    public static int selectedItem = 0;
    
    /**
     * Back stack of up to four menus. savedMenuDepth points at the top entry, and -1 means empty.
     * Each entry stores menuState, pageFlags, and the scroll and selection byte packed by
     * saveMenuState.
     */
    public byte[] savedMenuStates = new byte[4];
    
    public byte[] savedMenuFlags = new byte[4];
    
    public byte[] savedMenuScroll = new byte[4];
    
    public int savedMenuDepth = -1;
    
    /**
     * Default layout values; layoutMenu recomputes titleBarHeight, menuTop, menuHeight,
     * visibleRows and firstRowY every time a menu is entered.
     */
    public static int titleBarHeight = 20;
    
    public static int visibleRows;
    
    public static int menuTop = 0 + titleBarHeight;
    
    public static int menuHeight = 300 - menuTop - 20;
    
    public static int firstRowY;
    
    public static int rowGap = 13;
    
    /**
     * Scroll arrow height plus 3 pixels, set once Arrow.ajo has loaded. Every menu except the main
     * menu reserves this space above its list.
     */
    public static int arrowHeight;
    
    /**
     * The loading bar fills loadProgress out of loadTotal while loading is true. Every load method
     * sets loadTotal before it sets loading, so the bar never divides by zero.
     */
    public static int loadProgress = 0;
    
    public static int loadTotal = 0;
    
    public static boolean loading = false;
    
    public static Game gameplay;
    
    /**
     * Reused by drawScore and drawLives so that no new buffer is created on each frame.
     */
    public static StringBuffer scoreBuffer = new StringBuffer();
    
    /**
     * Offset applied with g.translate in the last shaken frame; renderCurrentScreen removes it at
     * the start of the next gameplay paint.
     */
    public int shakeX = 0;
    
    public int shakeY = 0;
    
    public static Random random = new Random(System.currentTimeMillis());
    
    public static Image backgroundImage;
    
    /**
     * Follows Game.player, but only moves after the player gets more than 15 pixels away on x or moves
     * down past 15.
     */
    public int cameraX;
    
    public int cameraY;
    
    public static boolean invincible;
    
    public static String dialogText;
    
    public static String titleText;
    
    public static boolean lightsOff = false;
    
    public static long resumeTime = 0L;
    
    public static int bgX = 0;
    
    public static int bgY = 0;
    
    public static int bgFrame = 0;
    
    public static StringBuffer textBuilder;
    
    public static TextRenderer fontBig;
    
    public static TextRenderer fontSmall;
    
    public static TextRenderer fontMedium;
    
    public static Animation bonusSprite;
    
    /**
     * Makes loadTitleAssets do nothing until releaseTitleAssets clears it.
     */
    public boolean titleAssetsLoaded = false;
    
    public static Animation heroSprite;

    public static AnimationPlayer heroPlayer;

    public static Animation waycoinSprite;

    public static Animation itemSprite;

    public static Animation breakEffectSprite;

    public static Animation explosionSprite;

    public static AnimationPlayer explosionPlayer;

    /**
     * While true, explosionPlayer plays at explosionX, explosionY on each gameplay frame; the
     * frame that sees it finish clears this flag and rewinds the player.
     */
    public static boolean explosionActive;

    public static int explosionX;

    public static int explosionY;
    
    public static Animation freezeSprite;
    
    public static Animation flatSprite;
    
    public static Animation uiFlatSprite;
    
    public static AnimationPlayer uiFlatPlayer;
    
    public static Animation dialogSprite;
    
    public static Animation starSprite;
    
    public static Animation achievementSprite;
    
    public static Animation arrowIconSprite;
    
    public static Animation uiSprite;
    
    public static TextRenderer fontScoreBig;
    
    public static TextRenderer fontScoreSmall;
    
    public static Animation changerSprite;
    
    public static Animation bombSprite;
    public static Animation ballBombSprite;
    public static Animation spareSprite;
    
    /**
     * Flat pool of 10 records of five ints. Fields 0 and 1 are x and y in 1/1024 pixel, field 2 is
     * not read here, field 3 is the starSprite frame (a negative value means the slot is free) and
     * field 4 is the start time.
     */
    public static int[] effectSlots = new int[50];
    
    /**
     * 50 records of seven ints. Fields 0 and 1 are x and y in 1/1024 pixel, field 3 is the
     * spareSprite frame (negative means free), field 4 is the start time, and field 5 shifted
     * right by 17 slows the animation clock.
     */
    public static int[] particleSlots = new int[350];
    
    public boolean gameAssetsLoaded = false;
    
    public Animation introSprite;
    
    public AnimationPlayer introPlayer;
    
    public Animation storySprite;
    
    /**
     * Set by hideNotify. While true, run skips tick and playMusic does nothing.
     */
    public boolean hidden = false;
    
    /**
     * Set when the canvas is hidden during a level load, so the first gameplay tick after it
     * pauses the game instead of running it.
     */
    public boolean resumePending = false;
    
    /**
     * True during loadLevelAssets; hideNotify reads it to decide whether a pause is owed.
     */
    public boolean levelLoading = false;
    
    /**
     * Static layer of the level: background, path coins, mode icon, lives and the path-end marker.
     * It is redrawn only while drawOffscreen is true and copied to the screen on every frame.
     */
    public static Image offscreenImage = Image.createImage(240, 300);
    
    public static Graphics offscreenGraphics = offscreenImage.getGraphics();
    
    /**
     * blitOffscreen clears this flag, so the cached layer is rebuilt only after something sets it
     * back to true.
     */
    public static boolean drawOffscreen = true;
    
    public static CreditLine[] moreGamesPages = null;
    
    public static int moreGamesIndex = 0;
    
    public static String softKeyLabel = "";
    
    /**
     * Set once drawBlankScreen has painted, so the 3000 ms logo wait starts only after the logo
     * has actually been shown.
     */
    public boolean introReady = false;
    
    /**
     * uiFlatSprite frame being played as the move between two map nodes, or -1 when the current
     * node is simply drawn.
     */
    public static int pendingItem = -1;
    
    public static int mapNodeId = 0;
    
    public static int prevMapNodeId = 0;
    
    /**
     * One row per map, chosen by Game.lastLevel / 10. Each row has one more node than the one
     * before it, and its values are uiFlatSprite frame numbers.
     */
    public static final int[][] mapLevelIds = { { 0 }, { 1, 4 },
            { 5, 8, 11 }, { 13, 16, 19, 22 } };
    
    public static final int[] stripeColors = { 6248821, 7104387, 7630731,
            8222872 };
    
    /**
     * Logic clock. tick adds exactly 30 to it per step, so animations and timers stop while the
     * canvas is hidden. actionRestartLevel rewinds it to Game.pauseStart.
     */
    public static long gameTimeMillis = 0L;
    
    public static long introEndTime = 0L;
    
    /**
     * Story file currently shown. cg1.ajo selects the opening captions, and its last page leads
     * into a level instead of the map.
     */
    public static String currentLevelFile;
    
    /**
     * Story page from 0 to 3; handleStoryKeys moves it forward.
     */
    public static int storyPage = 0;
    
    /**
     * Number of cheatCode characters matched so far by handleCheat.
     */
    public int cheatIndex = 0;
    
    public static boolean cheatActivated = false;
    
    public char[] cheatCode = { 0x0039, 0x0037, 0x0031, 0x0030, 0x0033 };
    
    public static boolean keyRepeat = false;
    
    public static boolean running = false;
    
    public static boolean frameDirty = false;
    
    public static long lastSoundCheck = 0L;
    
    public static long totalFrameTime = 0L;
    
    /**
     * Wall-clock time of the last elapsedFrameTime call; drawPageArrow also uses it as its blink
     * clock.
     */
    public static long lastFrameTime;
    
    /**
     * Milliseconds left over from the last loop because they did not fill a whole 30 ms step.
     */
    public static int frameRemainder;
    
    /**
     * One more-games page. title and text are drawn in upper case; if image is set it goes above a
     * shorter text box; url is what the select key opens.
     */
    public static class CreditLine {
        public String title = null;
        
        public String text = null;
        
        public String url = null;
        
        public Image image = null;
    }
    
    /**
     * Fills $0 with value and then $1 with name in the string at row. For example, "$1 got $0"
     * with value 5 gives the name followed by " got 5".
     */
    public static String formatLangString(int row, int value, String name) {
        String v1 = langStrings[row];
        String v2 = replaceAll(v1, "$0", Integer.toString(value));
        return replaceAll(v2, "$1", name);
    }
    
    /**
     * Draws one gameplay frame for the current screenState. Screens that show the level build the
     * cached layer first and blit it, then paint HUD text and moving layers over it, so the
     * drawing order is also the stacking order.
     */
    private void renderCurrentScreen(Graphics g) {
        // A non-zero translation is left over from a shaken frame. It is undone here so the shake
        // never adds up across frames; subtracting shakeX and shakeY assumes nothing else
        // translated g.
        if (g.getTranslateX() != 0 || g.getTranslateY() != 0) {
            g.translate(-shakeX, -shakeY);
        }
        switch (screenState) {
            // Level-cleared screen, shown once the level's goal is met and waiting for 5: the full
            // scene plus a caption that blinks every 500 ms, and,
            // while no balls are on the path, a break effect at each spawn point.
            case 3:
                drawCachedBackground();
                drawTopIcons();
                drawPlayerMarker();
                blitOffscreen(g);
                drawModeCounter(g);
                drawScore(g);
                drawObjectiveHint(g);
                if (gameplay != null) {
                    Game.renderOverlay(g);
                }
                drawAnnouncements(g);
                if (gameplay != null) {
                    gameplay.render(g);
                }
                
                if (Game.headBall == null) {
                    for (int i = 0; i < gameplay.spawnTimers.length; i++) {
                        int row = gameplay.spawnTimers[i];
                        if (row < Game.finishX) {
                            // Each path segment is split into 16 steps. phase is the position
                            // inside the segment in 1/1024 units, and idx is the x index of the
                            // segment start. For row 37, phase = (5 << 10) / 16 = 320 and idx = 4,
                            // so the point is 320/1024 of the way from (pathPoints[4],
                            // pathPoints[5]) to (pathPoints[6], pathPoints[7]).
                            int phase = (row % 16 << 10) / 16;
                            int idx = row / 16 << 1;
                            int px = 0 + Game.lerp(Game.pathPoints[idx],
                                    Game.pathPoints[idx + 2], 0L, 1024L, phase);
                            int py = 0 + Game.lerp(Game.pathPoints[idx + 1],
                                    Game.pathPoints[idx + 3], 0L, 1024L, phase);
                            breakEffectSprite.paintFrame(g, 0, gameTimeMillis,
                                    px, py, 0, true);
                        }
                    }
                }
                // System time split into 500 ms halves; the caption shows only on odd halves, so
                // it blinks.
                if ((System.currentTimeMillis() / 500L & 1L) == 1L) {
                    fontBig.layoutAndDraw(g, langStrings[45], 10, 50, 220, 86, 3);
                }
                break;
            // Level result table. Labels go on the left at x 24 and values on the right at x 216,
            // all on rows spaced by the medium font's line height.
            case 4: {
                g.setClip(0, 0, 240, 300);
                g.drawImage(backgroundImage, 0, 0, 20);
                g.setClip(0, 0, 240, 300);
                g.setColor(1855075);
                g.fillRect(0, 0, 240, fontSmall.ascent + 2);
                g.setColor(-1521393);
                g.drawLine(0, fontSmall.ascent + 2, 240, fontSmall.ascent + 2);
                drawSoftKeys(g, 16);
                drawFrameBand(g, 75, 150);
                fontSmall.layoutAndDraw(g, langStrings[18], 0, 0, 240,
                        fontSmall.ascent + 2, 3);
                fontMedium.drawString(g, langStrings[116], 24,
                        75 + (fontMedium.ascent + fontMedium.spacing) * 2, 36);
                fontMedium.drawString(g,
                        langStrings[117] + " "
                                + Game.comboCounts[Game.levelIndex] + " * 10",
                        24, 75 + (fontMedium.ascent + fontMedium.spacing) * 3, 36);
                fontMedium.drawString(g, langStrings[118] + " "
                        + Game.powerUpCounts[Game.levelIndex] + " * 5",
                        24, 75 + (fontMedium.ascent + fontMedium.spacing) * 4, 36);
                fontMedium.drawString(g, langStrings[119] + " "
                        + Game.clearTime / 1000L + " "
                        + langStrings[259],
                        24, 75 + (fontMedium.ascent + fontMedium.spacing) * 5, 36);
                fontMedium.drawString(g, langStrings[71], 24,
                        75 + (fontMedium.ascent + fontMedium.spacing) * 7, 36);
                // The level's slot score is rebuilt on every paint: it is reset to zero, then
                // score, slot value times 10, bonus count times 5 and the time bonus are added.
                // With slot value 3, 2 bonuses and 40 seconds, that is score + 30 + 10 + 60.
                Game.slotScores[Game.levelIndex] = 0;
                fontScoreSmall.drawString(g, "" + Game.score, 216,
                        75 + (fontMedium.ascent + fontMedium.spacing) * 2, 40);
                Game.slotScores[Game.levelIndex] += Game.score;
                fontScoreSmall.drawString(g, "" + Game.comboCounts[Game.levelIndex] * 10, 216,
                        75 + (fontMedium.ascent + fontMedium.spacing) * 3, 40);
                Game.slotScores[Game.levelIndex] += Game.comboCounts[Game.levelIndex] * 10;
                fontScoreSmall.drawString(g, "" + Game.powerUpCounts[Game.levelIndex] * 5, 216,
                        75 + (fontMedium.ascent + fontMedium.spacing) * 4, 40);
                Game.slotScores[Game.levelIndex] += Game.powerUpCounts[Game.levelIndex] * 5;
                // One point for each whole second under 100. For example, 40 s gives 60, and
                // anything at or above 100 s is floored to 0.
                int timeBonus = (int) (100L - Game.clearTime / 1000L);
                if (timeBonus < 0) {
                    timeBonus = 0;
                }
                Game.slotScores[Game.levelIndex] += timeBonus;
                fontScoreSmall.drawString(g, "" + timeBonus, 216,
                        75 + (fontMedium.ascent + fontMedium.spacing) * 4, 24);
                fontScoreBig.drawString(g, "" + Game.slotScores[Game.levelIndex], 216,
                        75 + (fontMedium.ascent + fontMedium.spacing) * 7, 40);
                break;
            }
            // Level-lost screen: the scene plus messages. The caption appears only when at most
            // one life is left.
            case 5:
                drawCachedBackground();
                drawTopIcons();
                drawPlayerMarker();
                blitOffscreen(g);
                drawModeCounter(g);
                drawScore(g);
                drawObjectiveHint(g);
                drawMessages(g);
                if (gameplay != null) {
                    Game.renderOverlay(g);
                    gameplay.render(g);
                }
                if (Game.lives <= 1) {
                    fontBig.layoutAndDraw(g, langStrings[44], 10, 50, 220, 86, 3);
                }
                break;
            // Objective card: a title, a panel of seven colour stripes under the dialog frame, and
            // an icon or a number that depends on the level type.
            case 8: {
                g.drawImage(backgroundImage, 0, 0, 20);
                int titleY = 75 + (fontBig.ascent >> 1);
                int titleH = (fontBig.spacing << 1) + fontBig.ascent;
                int panelX = 120 - (dialogSprite.getBoundsWidth(0) >> 1) + 2;
                int panelY = titleY + titleH + (dialogSprite.getBoundsY(0) - 1);
                int panelW = dialogSprite.getBoundsWidth(0) - 4;
                int panelH = dialogSprite.getBoundsHeight(0)
                        - (dialogSprite.getBoundsY(0) - 1);
                int py = panelY;
                // Panel background as seven colour stripes
                for (int pi = 0; pi < 7; pi++) {
                    switch (pi) {
                        case 0:
                            g.setColor(5517055);
                            break;
                        case 1:
                            g.setColor(6631423);
                            break;
                        case 2:
                            g.setColor(8073215);
                            break;
                        case 3:
                            g.setColor(8990719);
                            break;
                        case 4:
                            g.setColor(9908479);
                            break;
                        case 5:
                            g.setColor(10957055);
                            break;
                        case 6:
                            g.setColor(11546623);
                            break;
                        default:
                            break;
                    }
                    g.fillRect(panelX, py, panelW, panelH / 7);
                    py += panelH / 7;
                }
                
                // The icon row sits 9/16 of the way down the panel.
                int counterY = panelY + panelH * 9 / 16;
                dialogSprite.paintFrame(g, 0, gameTimeMillis,
                        120 - (dialogSprite.getBoundsWidth(0) >> 1),
                        titleY + titleH, 0, true);
                uiSprite.paintFrame(g, 10, gameTimeMillis,
                        120 - (uiSprite.getBoundsWidth(10) >> 1),
                        counterY, 0, true);
                
                // Level type 0 shows a frame offset by Game.objectiveBall, types 1 and 2 show
                // fixed frames, and type 3 writes gameplay.scoreBonus as text.
                switch (Game.levelType) {
                    case 0:
                        uiSprite.paintFrame(g, 13 + Game.objectiveBall, gameTimeMillis,
                                120 - (uiSprite.getBoundsWidth(10) >> 1),
                                counterY, 0, true);
                        break;
                    case 1:
                        uiSprite.paintFrame(g, 11, gameTimeMillis,
                                120 - (uiSprite.getBoundsWidth(10) >> 1),
                                counterY, 0, true);
                        break;
                    case 2:
                        uiSprite.paintFrame(g, 12, gameTimeMillis,
                                120 - (uiSprite.getBoundsWidth(10) >> 1),
                                counterY, 0, true);
                        break;
                    case 3:
                        fontMedium.drawString(g, "" + gameplay.bonusThreshold, 120,
                                counterY + fontMedium.spacing, 3);
                        break;
                    default:
                        break;
                }
                
                fontSmall.layoutAndDraw(g, titleText, 0, titleY, 240, titleH, 3);
                fontMedium.layoutAndDraw(g, dialogText, panelX + 2, panelY,
                        panelW - 4,
                        fontMedium.ascent * 3 + fontMedium.spacing * 3, 3);
                // While Game.letterboxOn is set, everything above Game.letterboxTop and below
                // Game.letterboxBottom is filled black, with a line on each inner edge.
                if (Game.letterboxOn) {
                    g.setColor(-16777216);
                    g.fillRect(0, 0, 240, Game.letterboxTop);
                    g.setColor(-1521393);
                    g.drawLine(0, Game.letterboxTop, 240, Game.letterboxTop);
                    g.setColor(-16777216);
                    g.fillRect(0, Game.letterboxBottom, 240, 300 - Game.letterboxBottom);
                    g.setColor(-1521393);
                    g.drawLine(0, Game.letterboxBottom, 240, Game.letterboxBottom);
                }
                break;
            }
            // Running level: the scene, effects, HUD and the level's own overlay.
            default: {
                // Both branches draw nothing while Game.levelIndex is negative, whichever mode is on.
                if (!Game.endlessMode) {
                    if (Game.levelIndex < 0) {
                        break;
                    }
                } else if (Game.levelIndex < 0) {
                    break;
                }
                
                // Until Game.deadlineTime passes, every frame moves by a random -2 to 2 pixels on
                // each axis.
                if (Game.deadlineTime >= gameTimeMillis) {
                    shakeX = random.nextInt() % 3;
                    shakeY = random.nextInt() % 3;
                    g.translate(shakeX, shakeY);
                }
                
                drawCachedBackground();
                drawTopIcons();
                drawPlayerMarker();
                blitOffscreen(g);
                drawModeCounter(g);
                drawScore(g);
                drawObjectiveHint(g);
                
                long now = System.currentTimeMillis();
                // Active star effects. The stored position is in 1/1024 pixel, so >> 10 gives the
                // pixel, and the animation time counts from the slot's start.
                for (int i = 0; i < effectSlots.length; i += 5) {
                    if (effectSlots[i + 3] >= 0) {
                        starSprite.paintFrame(g, effectSlots[i + 3],
                                now - effectSlots[i + 4],
                                effectSlots[i] >> 10,
                                effectSlots[i + 1] >> 10, 0, true);
                    }
                }
                for (int i = 0; i < particleSlots.length; i += 7) {
                    if (particleSlots[i + 3] >= 0) {
                        // Animation time is divided by the upper bits of field 5, with a minimum
                        // of 1, so a larger value plays slower. A field of 3 << 17 plays at one
                        // third of real time.
                        long delta = particleSlots[i + 5] >> 17;
                        if (delta <= 0L) {
                            delta = 1L;
                        }
                        spareSprite.paintFrame(g, particleSlots[i + 3],
                                (now - particleSlots[i + 4]) / delta,
                                particleSlots[i] >> 10,
                                particleSlots[i + 1] >> 10, 0, true);
                    }
                }
                
                // The clip is reset to the whole screen before the HUD layers are drawn.
                g.setClip(0, 0, 240, 300);
                drawAimPointer(g);
                drawMessages(g);
                drawPlayfield(g);
                if (Game.nextRespawnTime >= gameTimeMillis) {
                    Game.updateHeroFlight();
                    Game.drawHeroFlight(g);
                }
                
                Game.renderOverlay(g);
                if (gameplay != null) {
                    gameplay.render(g);
                }
                // The camera jumps to the hero only after a gap of more than 15 pixels, and then
                // sits 10 pixels above it.
                if (Math.abs(Game.player.posX - cameraX) > 15
                        || Game.player.posY - cameraY > 15) {
                    cameraX = Game.player.posX;
                    cameraY = Game.player.posY - 10;
                }
                
                drawLasers(g);
                // The explosion plays once on wall-clock time; after its last frame the flag is
                // cleared and the player rewinds for the next one.
                if (explosionActive) {
                    explosionPlayer.draw(g, 0, System.currentTimeMillis(),
                            explosionX, explosionY, false);
                    if (explosionPlayer.isFinished()) {
                        explosionActive = false;
                        explosionPlayer.reset();
                    }
                }
                drawAnnouncements(g);
                // Board.mode 1, 2 and 3 put uiSprite frames 20, 21 and 22 at the left, right and
                // bottom edges; modes 0 and 4 show frame 0 at the top centre. drawAimPointer uses
                // matching anchors.
                if (Board.mode != 0 && Board.mode != 4) {
                    if (Board.mode == 1) {
                        uiSprite.paintFrame(g, 20, gameTimeMillis, 0, 150, 0, true);
                    } else if (Board.mode == 2) {
                        uiSprite.paintFrame(g, 21, gameTimeMillis, 240, 150, 0, true);
                    } else if (Board.mode == 3) {
                        uiSprite.paintFrame(g, 22, gameTimeMillis, 120, 300, 0, true);
                    }
                } else {
                    uiSprite.paintFrame(g, 0, gameTimeMillis, 120, 0, 0, true);
                }
                drawCornerIcon(g);
                break;
            }
        }
        
        // Banner is painted after every gameplay screen, so it sits above all other layers.
        Banner.draw(g);
    }
    
    /**
     * Frame 19 is placed using frame 20's bounds, one pixel in from the bottom-right corner.
     */
    private static void drawCornerIcon(Graphics g) {
        uiSprite.paintFrame(g, 19, gameTimeMillis,
                240 - uiSprite.getBoundsWidth(20) - 1,
                300 - uiSprite.getBoundsHeight(20) - 1,
                0, true);
    }
    
    /**
     * Draws a horizontal band from yPos to yPos + height: a line at each edge, then 2-pixel and
     * 7-pixel strips inward, then a fill. With height 150 the fill runs from yPos + 10 to yPos +
     * 141, and the lower strips end exactly on the bottom line.
     */
    public static void drawFrameBand(Graphics g, int yPos, int height) {
        g.setColor(16711680);
        g.drawLine(0, yPos, 240, yPos);
        g.drawLine(0, yPos + height, 240, yPos + height);
        g.setColor(16777215);
        g.fillRect(0, yPos + 1, 240, 2);
        g.fillRect(0, yPos + height - 2, 240, 2);
        g.setColor(10900402);
        g.fillRect(0, yPos + 3, 240, 7);
        g.fillRect(0, yPos + height - 2 - 7, 240, 7);
        g.setColor(8339340);
        int bandY = yPos + 3 + 7;
        g.fillRect(0, bandY, 240, height - 1 - 4 - 14);
    }
    
    /**
     * The prompt bar shows only in the second half of each second counted from
     * Game.levelStartTime, so it blinks once a second.
     */
    private static void drawFlashBar(Graphics g) {
        long elapsed = (gameTimeMillis - Game.levelStartTime) % 1000L;
        if (elapsed > 500L) {
            g.setColor(6370970);
            g.fillRect(0, 300 - fontBig.ascent * 3 - fontBig.spacing,
                    240, fontBig.ascent + fontBig.spacing);
            fontBig.layoutAndDraw(g, langStrings[48], 0,
                    300 - fontBig.ascent * 3 - fontBig.spacing,
                    240, fontBig.ascent + fontBig.spacing, 3);
        }
    }
    
    /**
     * Draws the Game.objects whose kind is below 11 and outside 5 to 7. drawOverlayItems takes kinds
     * 5 to 7 and above 11, so kind 11 is drawn by neither.
     */
    public static void drawPlayfield(Graphics g) {
        int count = Game.objects.size();
        int i = 0;
        while (i < count) {
            MovingSprite spr = (MovingSprite) Game.objects.elementAt(i);
            if (spr.kind < 11 && (spr.kind < 5 || spr.kind > 7)) {
                spr.render(g);
            }
            i++;
        }
    }
    
    public static void drawOverlayItems(Graphics g) {
        int count = Game.objects.size();
        int i = 0;
        while (i < count) {
            MovingSprite spr = (MovingSprite) Game.objects.elementAt(i);
            if (spr.kind > 11 || spr.kind >= 5 && spr.kind <= 7) {
                spr.render(g);
            }
            ++i;
        }
    }
    
    /**
     * Renders every MovingSprite in Game.switches in list order.
     */
    public static void drawParticles(Graphics g) {
        int count = Game.switches.size();
        int i = 0;
        while (i < count) {
            MovingSprite spr = (MovingSprite) Game.switches.elementAt(i);
            spr.render(g);
            ++i;
        }
    }
    
    /**
     * Rebuilds the static layer in offscreenGraphics only while drawOffscreen is set. It draws the
     * background, then a waycoinSprite at every path point, walking the pathPoints x,y pairs from
     * last to first.
     */
    private static void drawCachedBackground() {
        if (drawOffscreen) {
            if (backgroundImage != null) {
                offscreenGraphics.drawImage(backgroundImage, 0, 0, 20);
            }
            
            for (int i = Game.pathPoints.length - 2; i >= 0; i -= 2) {
                bgX = 0 + Game.pathPoints[i];
                bgY = 0 + Game.pathPoints[i + 1];
                waycoinSprite.paintFrame(offscreenGraphics, 0, gameTimeMillis,
                        bgX, bgY, 0, true);
            }
            
            // Cycles 0 to 4 once for each rebuild of the cache.
            bgFrame = (bgFrame + 1) % 5;
        }
    }
    
    private static void drawTopIcons() {
        if (drawOffscreen) {
            drawModeIcon(offscreenGraphics);
            drawLives(offscreenGraphics);
        }
    }
    
    /**
     * Marks the end of the path, which is the last x,y pair in pathPoints, with flatSprite centred
     * on x and raised 10 pixels.
     */
    private static void drawPlayerMarker() {
        if (drawOffscreen) {
            int x = Game.pathPoints[Game.pathPoints.length - 2];
            int y = Game.pathPoints[Game.pathPoints.length - 1];
            flatSprite.paintFrame(offscreenGraphics, 0, gameTimeMillis,
                    x - (flatSprite.getBoundsWidth(0) >> 1), y - 10, 0, true);
        }
    }
    
    /**
     * Endless mode shows frame 23 and swallows any exception from it. Otherwise the icon follows
     * Game.levelType, and type 0 is offset by Game.objectiveBall.
     */
    private static void drawModeIcon(Graphics g) {
        if (Game.endlessMode) {
            try {
                uiSprite.paintFrame(g, 23, gameTimeMillis, 5, 0, 0, true);
                return;
            } catch (Exception e) {
                return;
            }
        }
        switch (Game.levelType) {
            case 0:
                uiSprite.paintFrame(g, Game.objectiveBall + 2, gameTimeMillis, 5, 0, 0, true);
                return;
            case 1:
                uiSprite.paintFrame(g, 8, gameTimeMillis, 5, 0, 0, true);
                break;
            case 2:
                uiSprite.paintFrame(g, 1, gameTimeMillis, 5, 0, 0, true);
                return;
            case 3:
                uiSprite.paintFrame(g, 9, gameTimeMillis, 5, 0, 0, true);
                return;
            default:
                break;
        }
    }
    
    /**
     * Writes the level-type counter; nothing is written in endless mode or for level type 2.
     */
    private static void drawModeCounter(Graphics g) {
        if (!Game.endlessMode) {
            int remaining;
            switch (Game.levelType) {
                case 0: {
                    // Type 0: objectives still to reach, floored at zero.
                    remaining = Game.targetCount - Game.targetHits;
                    if (remaining <= 0) {
                        remaining = 0;
                    }
                    String text = Integer.toString(remaining);
                    fontScoreSmall.drawString(g, text, 45, 27, 40);
                    break;
                }
                case 1: {
                    // Type 1: time left. The >> 10 divides by 1024, not 1000, so 30000 ms shows
                    // 29. The value is hidden on screenState 5.
                    remaining = Game.timeLimit - (int) (gameTimeMillis - Game.levelStartTime);
                    if (Game.timeLimit - (gameTimeMillis - Game.levelStartTime) <= 0L) {
                        remaining = 0;
                    } else {
                        remaining >>= 10;
                    }
                    String text = Integer.toString(remaining);
                    if (screenState != 5) {
                        fontScoreSmall.drawString(g, text, 47, 22, 9);
                    }
                    break;
                }
                case 3: {
                    // Type 3: points still needed to reach Game.targetScore, floored at zero.
                    remaining = (int) (Game.targetScore - Game.score);
                    if (Game.targetScore - Game.score <= 0L) {
                        remaining = 0;
                    }
                    String text = Integer.toString(remaining);
                    fontScoreSmall.drawString(g, text, 43, 22, 9);
                    break;
                }
                default:
                    break;
            }
        }
    }
    
    private static void drawObjectiveHint(Graphics g) {
        if (!Game.endlessMode) {
            // The hint arrow shows only when hint 1 of Game.hintTextIds is shown (-1) and hint 2
            // is not.
            if (Game.hintTextIds[1] == -1 && Game.hintTextIds[2] != -1) {
                arrowIconSprite.paintFrame(g, 1, gameTimeMillis, 28, 46, 0, true);
            }
        }
    }
    
    /**
     * Draws the next ball at the anchor that matches Board.mode. A negative Game.player.nextChoice
     * is drawn by Unit.draw instead of as a ballSprite frame.
     */
    private static void drawAimPointer(Graphics g) {
        int anchorX = 0;
        int anchorY = 0;
        if (Board.mode != 0 && Board.mode != 4) {
            if (Board.mode == 1) {
                anchorY = 150;
                anchorX = 21;
            } else if (Board.mode == 2) {
                anchorY = 150;
                anchorX = 218;
            } else if (Board.mode == 3) {
                anchorY = 278;
                anchorX = 120;
            }
        } else {
            anchorY = 21;
            anchorX = 120;
        }
        // Negative choices are handed to Unit.draw together with the anchor; no ballSprite frame
        // is set for them.
        if (Game.player.nextChoice < 0) {
            Unit.drawIndicator(g, anchorX, anchorY, Game.player.nextChoice);
            return;
        }
        ballSprite.setFrame(Game.player.nextChoice);
        ballSprite.paintFrame(g, 0, System.currentTimeMillis(), anchorX, anchorY, 0, true);
    }
    
    /**
     * Writes Game.score padded with zeros to six digits, right-aligned at x 238.
     */
    private static void drawScore(Graphics g) {
        scoreBuffer.delete(0, scoreBuffer.length());
        int divisor = 100000;
        // Zero is handled separately because the padding loop would shrink the divisor to 0 and
        // then divide by zero.
        if (Game.score == 0) {
            scoreBuffer.append("000000");
        } else {
            // Pad with leading zeros to six digits
            while (Game.score / divisor == 0) {
                // Adds one zero for each leading digit position the score does not reach. 1234 is
                // below 100000 and 10000 and stops at 1000, giving 001234. Scores of six or more
                // digits get no padding.
                divisor /= 10;
                scoreBuffer.append("0");
            }
            scoreBuffer.append(Game.score);
        }
        fontScoreBig.drawString(g, scoreBuffer.toString(), 238, 36, 40);
    }
    
    /**
     * Draws each gameplay bubble until it expires. In its last 5000 ms it is drawn only in odd 500
     * ms periods, so it blinks before it disappears.
     */
    private static void drawMessages(Graphics g) {
        for (int i = 0; i < gameplay.pathSegments; ++i) {
            if (gameplay.enemyCooldowns[i] >= gameTimeMillis
                    && (gameplay.enemyCooldowns[i] - 5000L >= gameTimeMillis
                    || (gameTimeMillis / 500L & 1L) == 1L)) {
                // bubblePos stores x,y pairs, so bubble i starts at index 2i.
                int bubbleIdx = i << 1;
                int bubbleX = gameplay.pickupPos[bubbleIdx];
                int bubbleY = gameplay.pickupPos[bubbleIdx + 1];
                itemSprite.paintFrame(g, gameplay.enemyKinds[i],
                        gameTimeMillis, bubbleX, bubbleY, 0, true);
            }
        }
    }
    
    /**
     * Draws each particle group whose mode is not -1, one particle at a time, for particles still
     * alive and inside the screen. Mode 0 draws a jagged bolt; any other mode draws a line along
     * the velocity, scaled down by 10 bits, with its colour blended between two values as life
     * drops from 500.
     */
    private static void drawLasers(Graphics g) {
        for (int p = 0; p < gameplay.shockwaves.length; ++p) {
            if (gameplay.shockwaveTypes[p] != -1) {
                int[][] particles = gameplay.shockwaves[p];
                for (int i = 0; i < particles.length; ++i) {
                    int[] particle = particles[i];
                    int life = particle[4];
                    if (life > 0) {
                        int px = (int) Game.shiftSigned(particle[0], 10);
                        int py = (int) Game.shiftSigned(particle[1], 10);
                        if (px > 0 && px < 239 && py > 0 && py < 299) {
                            switch (gameplay.shockwaveTypes[p]) {
                                case 0: {
                                    // In mode 0, the twelfth particle returns from the whole
                                    // method, so later groups are not drawn in that frame.
                                    if (i > 10) {
                                        return;
                                    }
                                    int curX = px;
                                    int curY = py;
                                    int dx = particle[2];
                                    int dy = particle[3];
                                    // dist is the length of the velocity vector; the zero check
                                    // below protects the divisions by it.
                                    int dist = Game.isqrt(dx * dx + dy * dy);
                                    int offset = 0;
                                    int color = 24831;
                                    if (dist != 0) {
                                        // Jagged three-segment bolt along the direction
                                        for (int step = 0; step < 3; ++step) {
                                            // Each segment's length is random and below 40 minus
                                            // the previous length, so two neighbouring segments
                                            // share that 40-pixel budget.
                                            if (offset != 40) {
                                                offset = Math.abs(random.nextInt() % (40 - offset));
                                            }
                                            color += 12288;
                                            g.setColor(color);
                                            int jitterX;
                                            // Retries until the jitter is non-zero, from -9 to 9,
                                            // so every joint moves off the straight line on both
                                            // axes.
                                            while ((jitterX = random.nextInt() % 10) == 0) {
                                            }
                                            int jitterY;
                                            while ((jitterY = random.nextInt() % 10) == 0) {
                                            }
                                            int nextX = curX + offset * dx / dist + jitterX;
                                            int nextY = curY + offset * dy / dist + jitterY;
                                            g.drawLine(curX, curY, nextX, nextY);
                                            curX = nextX;
                                            curY = nextY;
                                        }
                                    }
                                    break;
                                }
                                default:
                                    // life 500 gives the first colour and life 0 the second;
                                    // values in between are blended by Game.lerp.
                                    g.setColor(Game.lerp(16776960,
                                            16711680, 0L, 500L, 500 - life));
                                    g.drawLine(px, py, px + (int) Game.shiftSigned(particle[2], 10),
                                            py + (int) Game.shiftSigned(particle[3], 10));
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Draws the level's text popups: the main caption, five floating score texts, and the combo
     * text.
     */
    private static void drawAnnouncements(Graphics g) {
        g.setClip(0, 0, 240, 300);
        // popupFrames is used as the caption's y position, so the caption moves as it counts down.
        if (gameplay.textY > 0) {
            fontBig.layoutAndDraw(g, gameplay.currentText, gameplay.textX,
                    gameplay.textY, gameplay.textWidth, 300, 17);
        }
        
        for (int i = 0; i < 5; ++i) {
            int px = gameplay.popupWidths[i];
            int py = gameplay.popupTimers[i];
            // Floating texts below y 75 are drawn fully. Above it, they show only when 300 / py is
            // odd, so they flicker as they rise: py 60 gives 5 and is shown, py 50 gives 6 and is
            // hidden.
            if (py > 0 && (py > 75 || (300 / py & 1) == 1)) {
                fontBig.drawString(g, gameplay.popupTexts[i].toString(), px, py, 33);
            }
        }
        // Combo text is likewise placed at y comboFrames and drawn only while that value is
        // positive.
        if (gameplay.popupY > 0) {
            fontBig.drawString(g, gameplay.comboText.toString(), gameplay.popupX,
                    gameplay.popupY, 33);
        }
    }
    
    /**
     * Skipped in endless mode. Otherwise writes an asterisk and Game.lives at (97, 36).
     */
    private static void drawLives(Graphics g) {
        if (Game.endlessMode) {
            return;
        }
        
        scoreBuffer.delete(0, scoreBuffer.length());
        scoreBuffer.append("*");
        scoreBuffer.append(Game.lives);
        fontScoreSmall.drawString(g, scoreBuffer.toString(), 97, 36, 40);
    }
    
    /**
     * Switches to full screen and sets gameState, screenState and menuState to 0, so the first
     * ticks run the startup logo sequence.
     */
    public GameContext() {
        setFullScreen(true);
        screenState = 0;
        gameState = 0;
        menuState = 0;
    }
    
    private void setFullScreen(boolean enabled) {
        super.setFullScreenMode(enabled);
    }
    
    /**
     * During a load, paints the progress bar at once with serviceRepaints, because the blocking
     * load holds up the loop that would normally repaint, and then counts one step of progress.
     */
    public final void repaintIfReady() {
        if (loading) {
            repaint();
            serviceRepaints();
            ++loadProgress;
        }
    }
    
    /**
     * Startup step one: loads the logo image and centres it for drawBlankScreen.
     */
    private void loadGameAssets() {
        loading = true;
        loadTotal = 3;
        loadProgress = 0;
        repaintIfReady();
        repaintIfReady();
        if (Mid.logoEnabled) {
            splashImage = ResourceLoader.getInstance().loadImage("zed.png");
            splashWidth = splashImage.getWidth();
            splashHeight = splashImage.getHeight();
            // For example, a logo 126 pixels wide gets splashX = 120 - 63 = 57.
            splashX = 120 - (splashWidth >> 1);
            splashY = 150 - (splashHeight >> 1);
        }
        repaintIfReady();
        loading = false;
    }
    
    /**
     * Drops the logo and asks the VM to reclaim memory before the menu assets are loaded.
     */
    private static void releaseSplash() {
        splashImage = null;
        System.gc();
    }
    
    /**
     * Loads the intro image for gameState 3 and, if none are loaded yet, the default langen.dat
     * strings.
     */
    private void loadMenuAssets() {
        keyInput.clearBuffer();
        loading = true;
        loadTotal = 3;
        loadProgress = 0;
        repaintIfReady();
        introImage = ResourceLoader.getInstance().loadImage("splash.png");
        repaintIfReady();
        // Strings that are already loaded, for example by selectLanguage, are kept.
        if (langStrings == null) {
            langStrings = loadLangStrings("langen.dat");
        }
        repaintIfReady();
        loading = false;
    }
    
    private static void releaseMenuAssets() {
        splashImage = null;
        introImage = null;
    }

    /**
     * Loads the fonts and menu sprites that every menu needs and resolves the enter and menu music
     * ids. Called once from the startup sequence, before the first menu opens.
     */
    private void loadFrontendSprites() {
        loading = true;
        loadTotal = 12;
        loadProgress = 0;
        repaintIfReady();
        String[] assetNames = { "BBC2_smallfont240.ajo", "BBC2_bigfont240.ajo",
                "BBC2_Sbigfont240.ajo", "Ball_aubergine.ajo", "Bonus_items.ajo", menuMusicFile, "achievement_bg.ajo", "UI_menu.ajo" };
        ResourceLoader.getInstance();
        repaintIfReady();
        frameSprite = new Animation(readAssetBytes("UI_menu.ajo"), -1, true);
        ResourceLoader.getInstance();
        repaintIfReady();
        achievementSprite = new Animation(readAssetBytes("achievement_bg.ajo"), -1, true);
        ResourceLoader.getInstance();
        repaintIfReady();
        ballSprite = new Animation(readAssetBytes("Ball_aubergine.ajo"), -1, true);
        ResourceLoader.getInstance();
        repaintIfReady();
        bonusSprite = new Animation(readAssetBytes("Bonus_items.ajo"), -1, true);
        ResourceLoader.getInstance();
        repaintIfReady();
        fontBig = new TextRenderer(readAssetBytes("BBC2_bigfont240.ajo"), -1);
        ResourceLoader.getInstance();
        repaintIfReady();
        fontMedium = new TextRenderer(readAssetBytes("BBC2_smallfont240.ajo"), -1);
        ResourceLoader.getInstance();
        repaintIfReady();
        fontSmall = new TextRenderer(readAssetBytes("BBC2_Sbigfont240.ajo"), -1);
        ResourceLoader.getInstance();
        repaintIfReady();
        // musicPlayer only returns the MusicPlayer instance; the id lookups are static calls on
        // MusicPlayer.
        musicPlayer();
        enterMusicId = MusicPlayer.indexOfPath(enterMusicFile);
        musicPlayer();
        menuMusicId = MusicPlayer.indexOfPath(menuMusicFile);
        musicLoaded = true;
        repaintIfReady();
        arrowSprite = new Animation(readAssetBytes("Arrow.ajo"), -1, true);
        ResourceLoader.getInstance();
        repaintIfReady();
        // layoutMenu reads arrowHeight, so it must be set here, before the first menu is laid out.
        arrowHeight = arrowSprite.getBoundsHeight(0) + 3;
        loadProgress = loadTotal;
        repaintIfReady();
        loading = false;
    }
    
    public static MusicPlayer musicPlayer() {
        return MusicPlayer.getInstance();
    }
    
    /**
     * Loads the title images, the map sprite, and the level object sprites, then calls
     * Game.loadProgress. Any further call does nothing until releaseTitleAssets runs, but it still
     * clears the key queue.
     */
    public final void loadTitleAssets() {
        keyInput.clearBuffer();
        if (titleAssetsLoaded) {
            return;
        }
        loading = true;
        loadTotal = 6;
        loadProgress = 0;
        repaintIfReady();
        String[] assetNames = { enterMusicFile, menuMusicFile, "UI_flat.ajo",
                "splash_bg.png", "title.png" };
        ResourceLoader.getInstance();
        repaintIfReady();
        menuBackground = ResourceLoader.getInstance()
                .loadImage("splash_bg.png");
        repaintIfReady();
        titleImage = ResourceLoader.getInstance().loadImage("title.png");
        repaintIfReady();
        uiFlatSprite = new Animation(readAssetBytes("UI_flat.ajo"), -1, true);
        uiFlatPlayer = new AnimationPlayer(uiFlatSprite);
        ResourceLoader.getInstance();
        repaintIfReady();
        if (!musicLoaded) {
            musicPlayer();
            menuMusicId = MusicPlayer.indexOfPath(menuMusicFile);
            musicLoaded = true;
        }
        // Resetting lastSoundCheck lets the next non-forced playMusic call play straight away.
        lastSoundCheck = 0L;
        ResourceLoader.getInstance();
        repaintIfReady();
        obstacleSprite = new Animation(readAssetBytes("Obs_fire.ajo"), -1, true);
        flowerSprite = new Animation(readAssetBytes("CC_flower.ajo"), -1, true);
        iceSprite = new Animation(readAssetBytes("Speeder_Ice.ajo"), -1, true);
        repaintIfReady();
        switchSprite = new Animation(readAssetBytes("switch.ajo"), -1, true);
        fadeSprite = new Animation(readAssetBytes("Fade.ajo"), -1, true);
        teleportSprite = new Animation(readAssetBytes("Teleport.ajo"), -1, true);
        repaintIfReady();
        Game.loadProgress();
        repaintIfReady();
        loadProgress = loadTotal;
        repaintIfReady();
        titleAssetsLoaded = true;
        loading = false;
    }
    
    /**
     * Drops everything loadTitleAssets created and lets the next call load it again.
     */
    private void releaseTitleAssets() {
        menuBackground = null;
        // Music is stopped and both music flags cleared only when the title set was loaded, so the
        // ids are looked up again next time.
        if (titleAssetsLoaded) {
            musicPlayer().stopAll();
            musicPlayer();
            musicLoaded = false;
            worldMusicLoaded = false;
        }
        uiFlatSprite = null;
        uiFlatPlayer = null;
        titleImage = null;
        obstacleSprite = null;
        flowerSprite = null;
        iceSprite = null;
        switchSprite = null;
        fadeSprite = null;
        teleportSprite = null;
        System.gc();
        titleAssetsLoaded = false;
    }
    
    /**
     * Loads the story animation named by storyFile, the shared frame overlay, and a player for the
     * story's transition animations.
     */
    private void loadStory(String storyFile) {
        keyInput.clearBuffer();
        loading = true;
        loadTotal = 3;
        loadProgress = 0;
        repaintIfReady();
        introSprite = new Animation(readAssetBytes(storyFile), -1, true);
        ResourceLoader.getInstance();
        repaintIfReady();
        storySprite = new Animation(readAssetBytes("frame.ajo"), -1, true);
        ResourceLoader.getInstance();
        repaintIfReady();
        introPlayer = new AnimationPlayer(introSprite);
        repaintIfReady();
        loadProgress = loadTotal;
        repaintIfReady();
        loading = false;
    }
    
    private void releaseStoryAssets() {
        storySprite = null;
        introSprite = null;
        introPlayer = null;
    }
    
    /**
     * Loads gameplay sprites, fonts and the level music ids. levelLoading stays true while this
     * runs, so hideNotify can arrange a pause.
     */
    private void loadLevelAssets(int level) {
        levelLoading = true;
        keyInput.clearBuffer();
        if (gameAssetsLoaded) {
            levelLoading = false;
            return;
        }
        loading = true;
        loadTotal = 20;
        loadProgress = 0;
        repaintIfReady();
        String[] assetNames = { "hero.ajo", "waycoins.ajo", "effect_break.ajo",
                "Ball_C_Changer.ajo", "Ball_C_Bomb.ajo", "Ball_Bomb.ajo",
                world13MusicFile, world24MusicFile, "Obs_fire.ajo",
                "effect_explosion.ajo", "effect_freeze.ajo",
                "effect_star.ajo", "UI.ajo", "UI_font_big.ajo",
                "UI_font_small.ajo", "flat_1.ajo", "flat_2.ajo",
                "flat_3.ajo", "flat_4.ajo", "Dialog.ajo", "Arrow_1.ajo" };
        ResourceLoader.getInstance();
        repaintIfReady();
        arrowIconSprite = new Animation(readAssetBytes("Arrow_1.ajo"), -1, true);
        ResourceLoader.getInstance();
        repaintIfReady();
        dialogSprite = new Animation(readAssetBytes("Dialog.ajo"), -1, true);
        ResourceLoader.getInstance();
        repaintIfReady();
        // Scenery is chosen by level: 0 to 9 use flat_1, 10 to 19 flat_2, 20 to 29 flat_3, and
        // anything higher flat_4.
        if (level <= 0x9) {
            flatSprite = new Animation(readAssetBytes("flat_1.ajo"), -1, true);
            ResourceLoader.getInstance();
        } else if (level <= 0x13) {
            flatSprite = new Animation(readAssetBytes("flat_2.ajo"), -1, true);
            ResourceLoader.getInstance();
        } else if (level <= 0x1d) {
            flatSprite = new Animation(readAssetBytes("flat_3.ajo"), -1, true);
            ResourceLoader.getInstance();
        } else {
            flatSprite = new Animation(readAssetBytes("flat_4.ajo"), -1, true);
            ResourceLoader.getInstance();
        }
        repaintIfReady();
        heroSprite = new Animation(readAssetBytes("hero.ajo"), -1, true);
        ResourceLoader.getInstance();
        repaintIfReady();
        heroPlayer = new AnimationPlayer(heroSprite);
        waycoinSprite = new Animation(readAssetBytes("waycoins.ajo"), -1, true);
        ResourceLoader.getInstance();
        repaintIfReady();
        itemSprite = new Animation(readAssetBytes("items.ajo"), -1, true);
        ResourceLoader.getInstance();
        repaintIfReady();
        breakEffectSprite = new Animation(readAssetBytes("effect_break.ajo"), -1, true);
        ResourceLoader.getInstance();
        repaintIfReady();
        freezeSprite = new Animation(readAssetBytes("effect_freeze.ajo"), -1, true);
        ResourceLoader.getInstance();
        repaintIfReady();
        explosionSprite = new Animation(readAssetBytes("effect_explosion.ajo"), -1, true);
        ResourceLoader.getInstance();
        explosionPlayer = new AnimationPlayer(explosionSprite);
        repaintIfReady();
        uiSprite = new Animation(readAssetBytes("UI.ajo"), -1, true);
        ResourceLoader.getInstance();
        repaintIfReady();
        changerSprite = new Animation(readAssetBytes("Ball_C_Changer.ajo"), -1, true);
        ResourceLoader.getInstance();
        repaintIfReady();
        bombSprite = new Animation(readAssetBytes("Ball_C_Bomb.ajo"), -1, true);
        ResourceLoader.getInstance();
        repaintIfReady();
        ballBombSprite = new Animation(readAssetBytes("Ball_Bomb.ajo"), -1, true);
        ResourceLoader.getInstance();
        repaintIfReady();
        starSprite = new Animation(readAssetBytes("effect_star.ajo"), -1, true);
        ResourceLoader.getInstance();
        repaintIfReady();
        fontScoreBig = new TextRenderer(readAssetBytes("UI_font_big.ajo"), -1);
        ResourceLoader.getInstance();
        repaintIfReady();
        fontScoreSmall = new TextRenderer(readAssetBytes("UI_font_small.ajo"), -1);
        ResourceLoader.getInstance();
        repaintIfReady();
        // The music ids are fixed by the first load after a release, so going to another level
        // without a release keeps the old world tune.
        if (!worldMusicLoaded) {
            String musicFile;
            // Even tens (levels 0 to 9 and 20 to 29, and also -1) use world13MusicFile and odd
            // tens use world24MusicFile. The win and lose ids are looked up at the same time.
            if (level / 10 % 2 == 0) {
                musicPlayer();
                musicFile = world13MusicFile;
            } else {
                musicPlayer();
                musicFile = world24MusicFile;
            }
            worldMusicId = MusicPlayer.indexOfPath(musicFile);
            musicPlayer();
            winMusicId = MusicPlayer.indexOfPath(winMusicFile);
            musicPlayer();
            loseMusicId = MusicPlayer.indexOfPath(loseMusicFile);
            worldMusicLoaded = true;
        }
        lastSoundCheck = 0L;
        ResourceLoader.getInstance();
        ResourceLoader.getInstance();
        repaintIfReady();
        loadProgress = loadTotal;
        repaintIfReady();
        gameAssetsLoaded = true;
        loading = false;
        levelLoading = false;
    }
    
    /**
     * Drops the gameplay sprites and fonts, and clears Game.player when a level exists, so the next
     * loadLevelAssets rebuilds them all.
     */
    public final void releaseGameAssets() {
        if (gameplay != null) {
            Game.player = null;
        }
        flatSprite = null;
        heroSprite = null;
        heroPlayer = null;
        waycoinSprite = null;
        itemSprite = null;
        breakEffectSprite = null;
        uiSprite = null;
        arrowIconSprite = null;
        spareSprite = null;
        // Stops music and clears both flags only if the gameplay set was loaded, so the world
        // music id is chosen again for the next level.
        if (gameAssetsLoaded) {
            musicPlayer().stopAll();
            musicPlayer();
            musicLoaded = false;
            worldMusicLoaded = false;
        }
        explosionSprite = null;
        explosionPlayer = null;
        freezeSprite = null;
        changerSprite = null;
        bombSprite = null;
        ballBombSprite = null;
        obstacleSprite = null;
        flowerSprite = null;
        iceSprite = null;
        switchSprite = null;
        fadeSprite = null;
        teleportSprite = null;
        dialogSprite = null;
        fontScoreBig = null;
        fontScoreSmall = null;
        System.gc();
        gameAssetsLoaded = false;
    }
    
    /**
     * Loads lang plus the code for Mid.currentLang plus .dat. With updatePrefs, the choice is
     * first stored and applied through Mid.
     */
    private static void selectLanguage(int langId, boolean updatePrefs) {
        if (updatePrefs) {
            Mid.currentLang = langId;
            Mid.applyLanguage();
        }
        String langFile = "lang" + Mid.langCodes[Mid.currentLang] + ".dat";
        langStrings = loadLangStrings(langFile);
    }
    
    /**
     * Replaces every occurrence of target, scanning the rest of the string after each match, so
     * replacement text is never scanned again. replaceAll("a~b~", "~", "X") gives "aXbX".
     */
    public static final String replaceAll(String source, String target, String replacement) {
        // An empty source, or an empty target that would match at every index forever, is returned
        // unchanged.
        if (source.length() == 0) {
            return source;
        }
        int length;
        if ((length = target.length()) == 0) {
            return source;
        }
        StringBuffer buffer = new StringBuffer();
        int index;
        for (; (index = source.indexOf(target)) != -1; source = source.substring(index + length)) {
            if (index != 0) {
                // index - length + target.length() equals index, so this appends the text before
                // the match and then the replacement.
                buffer.append(source.substring(0, index - length + target.length()) + replacement);
            } else {
                buffer.append(replacement);
            }
        }
        buffer.append(source);
        return buffer.toString();
    }
    
    /**
     * Splits the file at newline bytes and decodes each line as UTF-8. Each ^ becomes a line break
     * and a trailing carriage return is removed. The result's indices are the langStrings ids used
     * everywhere, and any failure returns null.
     */
    private static String[] loadLangStrings(String filename) {
        try {
            byte[] rawData = ResourceLoader.getInstance().loadBytes(filename);
            Vector lines = new Vector();
            ByteArrayInputStream stream = new ByteArrayInputStream(rawData);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            
            int ch;
            while ((ch = stream.read()) != -1) {
                if (ch != 10) {
                    buffer.write(ch);
                }
                
                // A line is stored when a newline arrives; text after the last newline is stored
                // after the loop.
                if (ch == 10) {
                    lines.addElement(new String(buffer.toByteArray(), "UTF-8"));
                    buffer.reset();
                }
            }
            if (buffer.size() > 0) {
                lines.addElement(new String(buffer.toByteArray(), "UTF-8"));
            }
            
            String[] result = new String[lines.size()];
            
            for (int i = 0; i < lines.size(); ++i) {
                result[i] = (String) lines.elementAt(i);
                result[i] = replaceAll(result[i], "^", "\n");
                // Removes the carriage return left by files with CR LF line ends.
                if (result[i].endsWith("\r")) {
                    result[i] = result[i].substring(0, result[i].length() - 1);
                }
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }
    
    public static final byte[] readAssetBytes(String name) {
        byte[] data = ResourceLoader.getInstance().loadBytes(name);
        return data;
    }
    
    public static final Image readAssetImage(String name) {
        Image image = ResourceLoader.getInstance().loadImage(name);
        return image;
    }
    
    /**
     * When the canvas comes back into view, queued keys are cleared, active play (screenState 2)
     * is paused so the player resumes on purpose, and the next music call may play at once.
     */
    public final void showNotify() {
        hidden = false;
        if (keyInput != null) {
            keyInput.clearBuffer();
        }
        
        // Same pause condition as hideNotify, so a game hidden mid-play is always shown paused.
        if (Mid.gameCanvas != null && gameplay != null && screenState == 2) {
            Game.pauseGame();
        }
        
        lastSoundCheck = 0L;
    }
    
    /**
     * When the canvas leaves view, music stops, keys are cleared, active play is paused, and the
     * open dialog's key state is reset.
     */
    public final void hideNotify() {
        hidden = true;
        // If a level is still loading, play cannot be paused yet, so tick does it on its first
        // gameplay step.
        if (levelLoading) {
            resumePending = true;
        }
        musicPlayer().stopAll();
        if (keyInput != null) {
            keyInput.clearBuffer();
        }
        if (Mid.gameCanvas != null && gameplay != null && screenState == 2) {
            Game.pauseGame();
        }
        if (currentScreen != null) {
            currentScreen.pendingKey = -1;
        }
    }
    
    /**
     * Copies the cached layer and clears drawOffscreen, so the layer is not redrawn until that
     * flag is set again.
     */
    private static void blitOffscreen(Graphics g) {
        drawOffscreen = false;
        g.drawImage(offscreenImage, 0, 0, 0);
    }
    
    public final void paint(Graphics g) {
        renderFrame(g);
    }
    
    /**
     * Builds the more-games pages and the right soft-key label, showing load progress as each page is
     * added.
     */
    private void startMoreGames() {
        // The right label depends on the platform flags: touch builds use 37 or 254 depending on
        // URL support, other builds use 20 with an exit menu and 38 without.
        if (Mid.isTouch) {
            if (Mid.canOpenUrl) {
                softKeyLabel = langStrings[37];
            } else {
                softKeyLabel = langStrings[254];
            }
        } else if (Mid.hasExitMenu) {
            softKeyLabel = langStrings[20];
        } else {
            softKeyLabel = langStrings[38];
        }
        loading = true;
        loadProgress = 0;
        loadTotal = 5;
        // One page for each Mid.pageCount plus a final info page. With paging, the bar gets one
        // extra step per page.
        int count = Mid.pageCount + 1;
        if (Mid.hasPaging) {
            loadTotal += count;
            repaintIfReady();
        }
        moreGamesPages = new CreditLine[count];
        moreGamesPages[count - 1] = new CreditLine();
        moreGamesPages[count - 1].title = langStrings[17];
        // Without URL support the info text names Mid.infoUrl in place of $MGINFOURL. Otherwise it
        // is chosen by Mid.adMode, gets an extra line for unpaid builds, and always ends with
        // string 275.
        if (!Mid.canOpenUrl) {
            moreGamesPages[count - 1].text = replaceAll(langStrings[271],
                    "$MGINFOURL", Mid.infoUrl);
        } else {
            if (Mid.adMode.equals("off")) {
                moreGamesPages[count - 1].text = langStrings[272];
            } else {
                moreGamesPages[count - 1].text = langStrings[273];
            }
            
            if (!Mid.isPaid) {
                moreGamesPages[count - 1].text = moreGamesPages[count - 1].text
                        + langStrings[274];
            }
            
            moreGamesPages[count - 1].text = moreGamesPages[count - 1].text
                    + langStrings[275];
        }
        
        moreGamesPages[count - 1].url = Mid.infoUrl;
        repaintIfReady();
        
        // The first count - 1 pages come from Mid.loadMoreGamesPage, in order.
        for (int i = 0; i < count - 1; ++i) {
            moreGamesPages[i] = Mid.loadMoreGamesPage(i);
            repaintIfReady();
        }
        
        moreGamesIndex = 0;
        loading = false;
    }
    
    private static void clearMoreGames() {
        moreGamesPages = null;
    }
    
    // Blinking triangle pointing left (direction 1) or right (direction 0)
    private static void drawPageArrow(Graphics g, int x, int y, int color, byte direction, int size) {
        // length is the tallest column; each next column is 2 shorter and starts 1 lower. Size 5
        // draws columns of 9, 7, 5, 3 and 1 pixels, a centred triangle that narrows in the step
        // direction.
        int length = (size << 1) - 1;
        int step = 1;
        g.setColor(color);
        g.setClip(0, 0, 240, 300);
        if (direction == 1) {
            step = -1;
        }
        int top = y - size;
        // The arrow is drawn only in the second half of each wall-clock second, so it blinks.
        if (lastFrameTime % 1000L > 500L) {
            while (length > 0) {
                g.drawLine(x, top, x, top + length - 1);
                length -= 2;
                top++;
                x += step;
            }
        }
    }
    
    /**
     * Draws more-games page moreGamesIndex on black, with paging arrows where a page exists on that
     * side.
     */
    private void drawMoreGamesPage(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 300);
        fontSmall.drawString(g, moreGamesPages[moreGamesIndex].title.toUpperCase(), 120, 30, 3);
        int paragraphY = 30 + fontSmall.ascent;
        int paragraphH = 300 - paragraphY - 20;
        
        // A page with an image shows it at y 114 and moves the text into a box from y 180, 90
        // pixels high.
        if (moreGamesPages[moreGamesIndex].image != null) {
            g.drawImage(moreGamesPages[moreGamesIndex].image, 120, 114, 3);
            paragraphY = 180;
            paragraphH = 90;
        }
        
        fontBig.layoutAndDraw(g, moreGamesPages[moreGamesIndex].text.toUpperCase(), 2, paragraphY,
                236, paragraphH, 17);
        // The left arrow is hidden on the first page and the right arrow on the last.
        if (Mid.hasPaging) {
            if (moreGamesIndex > 0) {
                drawPageArrow(g, 10, 150, 16777215, (byte) 1, 5);
            }
            
            if (moreGamesIndex < moreGamesPages.length - 1) {
                drawPageArrow(g, 230, 150, 16777215, (byte) 0, 5);
            }
        }
        
        drawSoftKeys(g, pageFlags);
    }
    
    /**
     * Paint priority: black before run starts or after it stops, the loading bar while loading,
     * any open dialog, and finally the screen for gameState.
     */
    private void renderFrame(Graphics g) {
        if (!running) {
            g.setColor(-16777216);
            g.setColor(-16777216);
            g.fillRect(0, 0, 240, 300);
        } else if (loading) {
            // Sound is stopped on every loading frame, so no music plays during a load.
            musicPlayer().stopAll();
            drawLoadingBar(g);
        } else if (currentScreen != null) {
            currentScreen.paint(g);
        } else {
            switch (gameState) {
                case 0:
                    drawBlankScreen(g);
                    break;
                case 1:
                    drawStripedBackground(g);
                    drawMenuScreen(g);
                    break;
                case 2:
                    renderCurrentScreen(g);
                    break;
                case 3:
                    drawSplashScreen(g);
                    break;
                case 4:
                    drawMoreGamesScreen(g);
                    break;
                case 5:
                    drawMoreGamesPage(g);
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * Story page: frame 0 of storySprite as the backdrop, then the page art and caption, then
     * frame 1 of storySprite as the overlay.
     */
    private void drawMoreGamesScreen(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, 240, 300);
        g.fillRect(0, 0, 240, 300);
        storySprite.paintFrame(g, 0, gameTimeMillis, 120, 150, 0, true);
        // The caption base differs between the cg1.ajo story and any other; each page adds its
        // number to it.
        int storyTextBase = currentLevelFile == "cg1.ajo" ? 0x104 : 0x108;
        switch (storyPage) {
            case 0:
                introSprite.paintFrame(g, 0, gameTimeMillis, 120, 150, 0, true);
                g.setClip(0, 0, 240, 300);
                fontBig.layoutAndDraw(g, langStrings[storyTextBase], 0, 200, 240, 100, 3);
                break;
            case 1:
                // Pages 1 to 3 first play transition animation 1, 3 or 5. Once it has finished,
                // still frame 2, 4 or 6 and the caption are shown.
                if (!introPlayer.isFinished()) {
                    introPlayer.draw(g, 1, gameTimeMillis, 120, 150, false);
                } else {
                    introSprite.paintFrame(g, 2, gameTimeMillis, 120, 150, 0, true);
                    g.setClip(0, 0, 240, 300);
                    fontBig.layoutAndDraw(g, langStrings[storyTextBase + 1], 0, 200, 240, 100, 3);
                }
                break;
            case 2:
                if (!introPlayer.isFinished()) {
                    introPlayer.draw(g, 3, gameTimeMillis, 120, 150, false);
                } else {
                    introSprite.paintFrame(g, 4, gameTimeMillis, 120, 150, 0, true);
                    g.setClip(0, 0, 240, 300);
                    fontBig.layoutAndDraw(g, langStrings[storyTextBase + 2], 0, 200, 240, 70, 3);
                }
                break;
            case 3:
                if (!introPlayer.isFinished()) {
                    introPlayer.draw(g, 5, gameTimeMillis, 120, 150, false);
                } else {
                    introSprite.paintFrame(g, 6, gameTimeMillis, 120, 150, 0, true);
                    g.setClip(0, 0, 240, 300);
                    fontBig.layoutAndDraw(g, langStrings[storyTextBase + 3], 0, 200, 240, 100, 3);
                }
                break;
            default:
                break;
        }
        
        g.setClip(0, 0, 240, 300);
        storySprite.paintFrame(g, 1, gameTimeMillis, 120, 150, 0, true);
        // 0x30 sets bit 0x10 for the alternative left label and 0x20 for the right label.
        pageFlags = 0x30;
        drawSoftKeys(g, pageFlags);
    }
    
    /**
     * Startup screen: a plain fill before and after the logo phase, and the centred logo during
     * phase 1.
     */
    private void drawBlankScreen(Graphics g) {
        introReady = false;
        g.setColor(0);
        g.fillRect(0, 0, 240, 300);
        switch (menuPhase) {
            case 0:
                g.setColor(1118481);
                g.fillRect(0, 0, 240, 300);
                break;
            case 1:
                if (Mid.logoEnabled) {
                    g.drawImage(splashImage, splashX, splashY, 20);
                }
                break;
            case 2:
                g.setColor(1118481);
                g.fillRect(0, 0, 240, 300);
                break;
            default:
                break;
        }
        
        // Set only after drawing, so tickStartup does not time the logo before it has been painted.
        introReady = true;
    }
    
    /**
     * Intro image with the blinking prompt bar. Nothing is drawn until loadMenuAssets has loaded
     * the image.
     */
    private void drawSplashScreen(Graphics g) {
        if (introImage != null) {
            g.drawImage(introImage, 0, 0, 0);
            drawFlashBar(g);
        }
    }
    
    /**
     * Draws the title bar, the list or the map, the scroll arrows and the soft keys for menuState.
     */
    private void drawMenuScreen(Graphics g) {
        if (cheatActivated) {
            fontBig.layoutAndDraw(g, ".", 0, 0 + titleBarHeight, 240,
                    titleBarHeight, 3);
        }
        // The main menu (0) has no bar; its titleBarHeight of 128 leaves room for the title image
        // instead.
        if (menuState != 0) {
            if (menuState != 0xc && menuState != 0xd && menuState != 0xe && menuState != 0xf) {
                g.setClip(0, 0, 240, 300);
                g.setColor(1855075);
                g.fillRect(0, 0, 240, titleBarHeight);
                g.setColor(-1521393);
                g.drawLine(0, titleBarHeight, 240, titleBarHeight);
                fontSmall.layoutAndDraw(g, langStrings[menuState], 0,
                        0, 240, titleBarHeight, 3);
            } else {
                g.setClip(0, 0, 240, 300);
                g.setColor(1855075);
                g.fillRect(0, 0, 240, titleBarHeight);
                g.setColor(-1521393);
                g.drawLine(0, titleBarHeight, 240, titleBarHeight);
                fontSmall.layoutAndDraw(g, langStrings[257], 0, 0,
                        240, titleBarHeight, 3);
            }
        }
        
        int y = firstRowY;
        // The map shows the map name for selectedItem above the node view; all other menus show
        // rows.
        if (menuState == 11) {
            fontBig.drawString(g, langStrings[12 + selectedItem], 120,
                    150 - fontBig.ascent - fontBig.spacing, 17);
            drawMapNodes(g);
        } else {
            for (int i = firstVisibleItem; i <= lastVisibleItem; ++i) {
                // The highlight is drawn before the row text, so the text sits on top of it.
                if (i == selectedItem) {
                    if (menuState == 4) {
                        fontBig.wrapLines(Mid.languageNames[i].toCharArray(), 240);
                    } else {
                        fontBig.wrapLines(langStrings[currentMenuItems[i]].toCharArray(), 240);
                    }
                    drawSelection(g, selectedItem, y);
                }

                g.setClip(0, 0, 240, 300);
                if (menuState == 4) {
                    fontBig.drawString(g, Mid.languageNames[i], 120, y, 3);
                } else if (menuState == 0xc || menuState == 0xd || menuState == 0xe || menuState == 0xf) {
                    // Locked levels are drawn in the second font style
                    if (Game.endlessMode) {
                        // The level code minus 76 is the level number. Levels up to Game.unlockedLevel
                        // in endless mode, or up to Game.lastLevel otherwise, use font style 0;
                        // the rest use style 1.
                        fontBig.selectFont(currentMenuItems[i] - 76 <= Game.unlockedLevel ? 0 : 1);
                        fontBig.drawString(g, langStrings[currentMenuItems[i]], 120, y, 3);
                    } else {
                        fontBig.selectFont(currentMenuItems[i] - 76 <= Game.lastLevel ? 0 : 1);
                        fontBig.drawString(g, langStrings[currentMenuItems[i]], 120, y, 3);
                    }
                } else if (menuState == 10) {
                    // In menu 10, each row's style follows Banner.flags for that row, where 2
                    // means style 0.
                    fontBig.selectFont(Banner.flags[i] == 2 ? 0 : 1);
                    fontBig.drawString(g, langStrings[currentMenuItems[i]], 120, y, 3);
                } else {
                    fontBig.drawString(g, langStrings[currentMenuItems[i]], 120, y, 3);
                }
                // Row pitch is the big font's height plus rowGap, the same value layoutMenu used
                // to fit the rows.
                y += fontBig.ascent + rowGap;
            }
        }

        drawScrollArrows(g);
        drawSoftKeys(g, pageFlags);
        if (menuState == 10) {
            drawMenuHint(g);
        }
    }
    
    /**
     * Points the map at the first node of map Game.lastLevel / 10 and cancels any transition;
     * called before menu 11 is entered.
     */
    public static void resetMapFocus() {
        pendingItem = -1;
        uiFlatPlayer.reset();
        int map = Game.lastLevel / 10;
        prevMapNodeId = 0;
        mapNodeId = mapLevelIds[map][0];
        fontMedium.resetScroll();
    }
    
    /**
     * Plays transition frame pendingItem until it finishes, then shows the node. Below that it
     * scrolls the text for selectedItem, and arrows are drawn on both sides level with the top of
     * the node.
     */
    private static void drawMapNodes(Graphics g) {
        if (pendingItem != -1) {
            uiFlatPlayer.draw(g, pendingItem, gameTimeMillis, 120, 100, false);
            if (uiFlatPlayer.isFinished()) {
                pendingItem = -1;
                uiFlatSprite.paintFrame(g, mapNodeId, gameTimeMillis, 120, 100, 0, true);
            }
        } else {
            uiFlatSprite.paintFrame(g, mapNodeId, gameTimeMillis, 120, 100, 0, true);
        }
        fontMedium.drawScrolling(g, langStrings[249 + selectedItem].toCharArray(),
                0, 160, 240, 104, 3);
        arrowSprite.paintFrame(g, 3, gameTimeMillis, 30,
                100 - (uiFlatSprite.getBoundsHeight(0) >> 1), 0, true);
        arrowSprite.paintFrame(g, 2, gameTimeMillis, 210,
                100 - (uiFlatSprite.getBoundsHeight(0) >> 1), 0, true);
    }
    
    /**
     * Moves to node selectedId of the current map and picks the transition to play. selectedId
     * must be no larger than the map index, because row n of mapLevelIds has n + 1 entries.
     */
    public static void selectMapNode(int selectedId) {
        uiFlatPlayer.reset();
        int map = Game.lastLevel / 10;
        prevMapNodeId = mapNodeId;
        mapNodeId = mapLevelIds[map][selectedId];
        // Transition frame between the previous and the new node
        if (mapNodeId == 22 && prevMapNodeId == 13) {
            // Nodes 13 and 22, the ends of the last map, are joined by frames 12 and 23. Otherwise
            // a move up plays prev + 1 and a move down plays prev - 1, so going from 5 to 8 plays
            // frame 6.
            pendingItem = 12;
        } else if (mapNodeId == 13 && prevMapNodeId == 22) {
            pendingItem = 23;
        } else if (mapNodeId > prevMapNodeId) {
            pendingItem = prevMapNodeId + 1;
        } else if (mapNodeId < prevMapNodeId) {
            pendingItem = prevMapNodeId - 1;
        }
        fontMedium.resetScroll();
    }
    
    /**
     * Help band under the list in menu 10, showing text 182 plus the selected row.
     */
    private static void drawMenuHint(Graphics g) {
        drawFrameBand(g, 205, 75);
        fontMedium.layoutAndDraw(g, langStrings[182 + selectedItem], 0, 205, 240, 75, 3);
    }
    
    /**
     * The up arrow shows while rows are hidden above and the down arrow while rows remain below.
     * Their positions depend on the menu.
     */
    private static void drawScrollArrows(Graphics g) {
        int itemCount;
        if (firstVisibleItem > 0) {
            if (menuState == 0) {
                arrowSprite.paintFrame(g, 1, gameTimeMillis,
                        230 - arrowSprite.getBoundsWidth(0),
                        titleBarHeight + 2, 0, true);
            } else {
                arrowSprite.paintFrame(g, 1, gameTimeMillis,
                        120 - (arrowSprite.getBoundsWidth(0) >> 1),
                        titleBarHeight, 0, true);
            }
        }
        
        itemCount = currentMenuItems.length;
        // The down arrow goes under the main menu panel, above the hint band in menu 10, and just
        // over the soft keys elsewhere.
        if (lastVisibleItem < itemCount - 1) {
            if (menuState == 0) {
                arrowSprite.paintFrame(g, 0, gameTimeMillis,
                        230 - arrowSprite.getBoundsWidth(0),
                        131 + (frameSprite.getBoundsHeight(7) - 6),
                        0, true);
            } else if (menuState == 10) {
                arrowSprite.paintFrame(g, 0, gameTimeMillis,
                        120 - (arrowSprite.getBoundsWidth(0) >> 1),
                        205, 0, true);
            } else {
                arrowSprite.paintFrame(g, 0, gameTimeMillis,
                        120 - (arrowSprite.getBoundsWidth(0) >> 1),
                        280, 0, true);
            }
        }
    }
    
    /**
     * Fills the screen with colour stripes, then lays the image for the current state on top. The
     * main menu also gets its title and a striped panel.
     */
    public static void drawStripedBackground(Graphics g) {
        int count = stripeColors.length;
        // With four colours each stripe is 300 / 4 / 2 = 37 pixels, painted in pairs from the top
        // and from the bottom.
        int stripeH = 300 / count / 2;
        int i;

        for (i = 0; i < count; ++i) {
            g.setColor(stripeColors[i]);
            g.fillRect(0, i * stripeH, 240, stripeH);
            g.fillRect(0, 300 - (i + 1) * stripeH, 240, stripeH);
        }

        // i is 4 here, so this repaints 111 to 185 in the last colour. That covers the 4-pixel gap
        // from 148 to 152 left by integer division.
        g.fillRect(0, (i - 1) * stripeH, 240, stripeH * 2);
        // When a dialog is open, the menu background is skipped if it is missing, or if the dialog
        // uses fontMedium while that differs from fontBig.
        if (currentScreen != null) {
            if (menuBackground == null || fontMedium != fontBig && currentScreen.textRenderer == fontMedium) {
                return;
            }
            g.drawImage(menuBackground, 0, 0, 0);
        } else if (menuState == 7 || menuState == 8 || gameState == 2) {
            g.drawImage(backgroundImage, 0, 0, 20);
        } else if (menuState == 0) {
            g.drawImage(menuBackground, 0, 0, 0);
            g.drawImage(titleImage, 120, 0, 17);
            frameSprite.paintFrame(g, 7, gameTimeMillis, 120, 128, 0, true);
            int panelX = (240 - frameSprite.getBoundsWidth(7)) / 2 + 3;
            int panelW = frameSprite.getBoundsWidth(7) - 6;
            int panelH = frameSprite.getBoundsHeight(7) - 6;
            int stripeY = 131;
            g.setClip(panelX, 131, panelW, panelH);

            // Nine stripes, symmetric about the middle. Each is 5 pixels taller than its step so
            // rounding leaves no gaps, and the clip cuts off the overflow.
            for (int s = 0; s < 9; ++s) {
                switch (s) {
                    case 0:
                        g.setColor(3723992);
                        break;
                    case 1:
                        g.setColor(2672848);
                        break;
                    case 2:
                        g.setColor(2146504);
                        break;
                    case 3:
                        g.setColor(1618616);
                        break;
                    case 4:
                        g.setColor(1088176);
                        break;
                    case 5:
                        g.setColor(1618616);
                        break;
                    case 6:
                        g.setColor(2146504);
                        break;
                    case 7:
                        g.setColor(2672848);
                        break;
                    case 8:
                        g.setColor(3723992);
                        break;
                    default:
                        break;
                }

                g.fillRect(panelX, stripeY, panelW, panelH / 9 + 5);
                stripeY += panelH / 9;
            }
        } else if (menuState == 11) {
            g.drawImage(menuBackground, 0, 0, 0);
            drawFrameBand(g, 150, 124);
        } else {
            g.drawImage(menuBackground, 0, 0, 0);
        }
    }
    
    /**
     * The highlight frame and the ball frame cycle through six variants by row index; row 7 uses
     * frame 2 and ball frame 1.
     */
    private static void drawSelection(Graphics g, int pos, int row) {
        frameSprite.paintFrame(g, pos % 6 + 1, gameTimeMillis,
                (240 - frameSprite.getBoundsWidth(1)) / 2,
                row - (frameSprite.getBoundsHeight(1) >> 1), 0, true);
        ballSprite.setFrame(pos % 6);
        ballSprite.paintFrame(g, 0, gameTimeMillis,
                (240 - frameSprite.getBoundsWidth(1)) / 2
                        + ballSprite.getBoundsWidth(0) / 2 + 1,
                row + 1, 0, true);
    }
    
    /**
     * Draws the 20-pixel soft-key bar. The more-games screen has its own labels; elsewhere mask
     * chooses the left and right labels.
     */
    public static void drawSoftKeys(Graphics g, int mask) {
        g.setColor(1855075);
        g.fillRect(0, 280, 240, 20);
        g.setColor(-1521393);
        g.drawLine(0, 280, 240, 280);
        fontBig.selectFont(0);
        // On more games, the left label appears only when URLs can be opened, and the right label is
        // softKeyLabel from startMoreGames.
        if (gameState == 5 && currentScreen == null) {
            if (Mid.canOpenUrl) {
                fontBig.drawString(g, langStrings[24], 2, 290, 6);
            }
            
            fontBig.drawString(g, softKeyLabel, 238, 290, 10);
        } else if ((mask & 1) == 1) {
            if (currentScreen != null) {
                fontBig.drawString(g, langStrings[36], 2, 290, 6);
            } else if (menuState == 0xc || menuState == 0xd
                    || menuState == 0xe || menuState == 0xf) {
                // Level pages 12 to 15 cover ten levels each, and the select label shows only for
                // unlocked levels. Menu 13, row 3 is level 13.
                int page = menuState - 0xc;
                if (Game.endlessMode) {
                    if (selectedItem + page * 10 <= Game.unlockedLevel) {
                        fontBig.drawString(g, langStrings[36], 2, 290, 6);
                    }
                } else if (selectedItem + page * 10 <= Game.lastLevel) {
                    fontBig.drawString(g, langStrings[36], 2, 290, 6);
                }
            } else {
                fontBig.drawString(g, langStrings[36], 2, 290, 6);
            }
        } else if ((mask & 0x10) == 16) {
            fontBig.drawString(g, langStrings[254], 2, 290, 6);
        }
        
        if ((mask & 2) == 2) {
            fontBig.drawString(g, langStrings[37], 238, 290, 10);
        } else if ((mask & 4) == 4) {
            fontBig.drawString(g, langStrings[38], 238, 290, 10);
        } else if ((mask & 8) == 8) {
            fontBig.drawString(g, langStrings[39], 238, 290, 10);
        } else if ((mask & 32) == 32) {
            fontBig.drawString(g, langStrings[269], 238, 290, 10);
        }
    }
    
    /**
     * Draws the loading bar frame and its fill. At 3 of 12 steps the fill is 3 * 230 / 12 = 57
     * pixels.
     */
    private static void drawLoadingBar(Graphics g) {
        g.setColor(-16777216);
        g.fillRect(0, 0, 240, 300);
        g.setColor(-26368);
        g.fillRect(4, 294, 232, 4);
        g.setColor(-16777216);
        g.fillRect(5, 295, 230, 2);
        g.setColor(-26368);
        g.fillRect(5, 295, loadProgress * 230 / loadTotal, 2);
    }
    
    /**
     * One 30 ms logic step: advances the clock, handles keys, runs the step for the current
     * screen, then updates Banner.
     */
    private void tick() {
        gameTimeMillis += 30L;
        processKeys();
        switch (gameState) {
            case 0:
                tickStartup();
                break;
            case 1:
                if (menuState != 7 && !loading) {
                    // With no active player, the music timer is reset. Menu music is then
                    // requested with force, which starts it only when the player reports it is
                    // stopped.
                    int currentPlaying = musicPlayer().getCurrentPlayer();
                    musicPlayer();
                    if (currentPlaying == -1) {
                        lastSoundCheck = 0L;
                    }
                    
                    playMusic(menuMusicId, 23000, true);
                } else if (menuState == 7 && !loading) {
                    musicPlayer().stopAll();
                    Game.reloadPending = true;
                }
                break;
            case 2:
                // A pause owed from being hidden during a load takes the place of that tick's
                // gameplay step.
                if (resumePending && screenState == 2) {
                    Game.pauseGame();
                    resumePending = false;
                } else {
                    // World music is requested only on play screens below 3 and only when no load
                    // or pending pause is in progress.
                    gameplay.update();
                    if (!resumePending && !loading && screenState < 3) {
                        if (!Game.reloadPending) {
                            playMusic(worldMusicId, 22000, true);
                        } else {
                            playMusic(worldMusicId, 0, true);
                            Game.reloadPending = false;
                        }
                    }
                }
                break;
            case 3:
                tickSplashTimer();
                break;
            default:
                break;
        }
        Banner.update();
    }
    
    /**
     * Records the time of the phase change, so a phase can wait a set time from its start.
     */
    private static void advanceMenuPhase(int step) {
        phaseStart = gameTimeMillis;
        menuPhase += step;
    }
    
    private void tickSplashTimer() {
        if (gameTimeMillis > introEndTime) {
            openMainMenu();
        }
    }
    
    /**
     * Startup sequence: load the logo, hold it for 3000 ms once it is shown, then load the
     * frontend and open the first menu.
     */
    private void tickStartup() {
        switch (menuPhase) {
            case 0:
                loadGameAssets();
                advanceMenuPhase(1);
                break;
            case 1:
                // introReady keeps the wait from starting before the logo has been painted once.
                if (introReady && gameTimeMillis - phaseStart > 3000L) {
                    advanceMenuPhase(1);
                }
                break;
            case 2:
                loadFrontendSprites();
                keyInput.clearBuffer();
                openFirstMenu();
                break;
            default:
                break;
        }
    }
    
    /**
     * Leaves the intro image: frees the logo and intro assets and opens the main menu with an
     * empty back stack.
     */
    private void openMainMenu() {
        releaseSplash();
        releaseMenuAssets();
        keyInput.clearBuffer();
        gameState = 1;
        enterState((byte) 0, (byte) 1);
    }
    
    /**
     * If a language is already chosen, it is applied and menu 3 opens. Otherwise language 0 is set
     * and the language list (menu 4) opens.
     */
    private void openFirstMenu() {
        loadTitleAssets();
        if (Mid.currentLang != -1) {
            selectLanguage(Mid.currentLang, true);
            enterState((byte) 3, (byte) 1);
        } else {
            Mid.currentLang = 0;
            selectLanguage(Mid.currentLang, false);
            enterState((byte) 4, (byte) 1);
        }
        keyInput.clearBuffer();
        gameState = 1;
    }
    
    /**
     * Opens menu state with flags as its soft-key mask. The selection and scroll start at the top,
     * and the layout is recomputed.
     */
    public final void enterState(byte state, byte flags) {
        if ((flags & 0x4) == 4) {
            // The map (menu 11) always gets a one-entry stack that leads back to menu 0 with flags
            // 1, whatever was open before.
            if (state == 11) {
                savedMenuDepth = 0;
                savedMenuStates[savedMenuDepth] = 0;
                savedMenuFlags[savedMenuDepth] = 1;
                savedMenuScroll[savedMenuDepth] = 0;
            } else {
                saveMenuState();
            }
        } else {
            // Without bit 4 the stack is emptied, so back does nothing in the new menu.
            savedMenuDepth = -1;
        }
        
        selectedItem = 0;
        firstVisibleItem = 0;
        menuState = state;
        currentMenuItems = menuItemIds[state];
        pageFlags = flags;
        layoutMenu();
    }
    
    private static void setGameState(byte state) {
        gameState = state;
    }
    
    private static void setScreenState(byte state) {
        screenState = state;
    }
    
    /**
     * Pops the top back-stack entry: scroll comes from the high nibble and selection from the low
     * nibble.
     */
    private void restoreMenuState() {
        firstVisibleItem = (savedMenuScroll[savedMenuDepth] >> 4);
        menuState = savedMenuStates[savedMenuDepth];
        // Menu 2 always reopens at its first row.
        selectedItem = menuState == 2 ? 0
                : (savedMenuScroll[savedMenuDepth] & 15);
        currentMenuItems = menuItemIds[savedMenuStates[savedMenuDepth]];
        pageFlags = savedMenuFlags[savedMenuDepth];
        layoutMenu();
        --savedMenuDepth;
    }
    
    /**
     * Fits as many rows as the menu area allows, up to the item count, and centres them
     * vertically.
     */
    private void layoutMenu() {
        // The main menu keeps 128 pixels for its title. Other menus get a bar 2 pixels taller than
        // the small font, never less than 18.
        titleBarHeight = menuState == 0 ? 128
                : (18 < fontSmall.ascent + 2 ? fontSmall.ascent + 2 : 18);
        if (menuState == 0) {
            menuTop = titleBarHeight;
            menuHeight = frameSprite.getBoundsHeight(7);
        } else if (menuState == 10) {
            menuTop = 0 + titleBarHeight + arrowHeight;
            menuHeight = 300 - menuTop - 20 - arrowHeight - 75;
        } else {
            menuTop = 0 + titleBarHeight + arrowHeight;
            menuHeight = 300 - menuTop - 20 - arrowHeight;
        }
        
        // With fontBig.ascent 14 and rowGap 13, rows take 27 pixels, so a 200-pixel area fits 7
        // rows.
        visibleRows = menuHeight / (fontBig.ascent + rowGap);
        if (visibleRows > currentMenuItems.length) {
            visibleRows = currentMenuItems.length;
        }
        
        int blockHeight = visibleRows * (fontBig.ascent + rowGap) - rowGap;
        // Continuing that example: the block is 7 * 27 - 13 = 176 pixels, so the first row centre
        // is menuTop + 12 + 7.
        firstRowY = menuTop + (menuHeight - blockHeight >> 1)
                + fontBig.ascent / 2;
        updateVisibleRange(currentMenuItems.length);
    }
    
    /**
     * Pushes the current menu onto the four-slot back stack.
     */
    private void saveMenuState() {
        savedMenuDepth++;
        savedMenuStates[savedMenuDepth] = menuState;
        savedMenuFlags[savedMenuDepth] = pageFlags;
        // Scroll offset in the high nibble, selection in the low nibble
        savedMenuScroll[savedMenuDepth] = (byte) (firstVisibleItem << 4);
        // First visible row 2 and selected row 5 pack to 0x25. Only the low four bits of the
        // selection are kept.
        savedMenuScroll[savedMenuDepth] = (byte) (savedMenuScroll[savedMenuDepth] | (selectedItem & 15));
    }
    
    /**
     * Derives the last drawn row from the first one and visibleRows, clamped to the last item.
     */
    private static void updateVisibleRange(int totalItems) {
        lastVisibleItem = firstVisibleItem + visibleRows - 1;
        if (lastVisibleItem > totalItems - 1) {
            lastVisibleItem = totalItems - 1;
        }
    }
    
    /**
     * Does nothing while music is off or the canvas is hidden. With force, musicId starts looping
     * only when the player reports it is stopped, and minDelay is ignored.
     */
    public final void playMusic(int musicId, int minDelay, boolean force) {
        if (Mid.musicEnabled && !hidden) {
            if (force) {
                if (musicPlayer().stopped) {
                    musicPlayer().stopAll();
                    musicPlayer().play(musicId, true);
                    musicPlayer().stopped = false;
                }
            } else if (System.currentTimeMillis() - lastSoundCheck > minDelay) {
                musicPlayer().stopAll();
                musicPlayer().play(musicId, false);
                lastSoundCheck = System.currentTimeMillis();
            }
        }
    }
    
    /**
     * Key codes are queued in keyInput and read later by processKeys on the logic step.
     */
    public final void keyPressed(int keyCode) {
        keyInput.keyPressed(keyCode);
    }
    
    /**
     * Key releases go to keyInput.keyPressedAlt.
     */
    public final void keyReleased(int keyCode) {
        keyInput.keyPressedAlt(keyCode);
    }
    
    public final void pointerPressed(int x, int y) {
    }
    
    /**
     * Lifting a pointer during play clears Game.keyFlags.
     */
    public final void pointerReleased(int x, int y) {
        if (screenState == 2) {
            Game.keyFlags = 0;
        }
    }
    
    public final void pointerDragged(int x, int y) {
    }
    
    /**
     * Reads queued keys for the menus. A key read while keyInput.mode is 1 ends handling for this
     * tick. Each action accepts two codes, and every key also goes to the cheat matcher.
     */
    private void handleMenuKeys() {
        while (keyInput.hasPending) {
            char ch = keyInput.nextChar();
            if (keyInput.mode == 1) {
                return;
            }
            
            // The cheat matcher sees every key before it is handled as a menu action.
            handleCheat(ch);
            switch (ch) {
                case 0:
                case 2:
                case 53:
                    activateItem(currentMenuItems[selectedItem]);
                    break;
                case 1:
                    switch (gameState) {
                        case 1:
                            if (savedMenuDepth >= 0) {
                                restoreMenuState();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                case 52:
                    // Map left: the node index is limited by the number of open maps,
                    // Game.lastLevel / 10.
                    if (menuState == 11) {
                        int maxNodes = Game.lastLevel / 10;
                        --selectedItem;
                        if (selectedItem < 0) {
                            // Below node 0, it wraps to the last node only when all four maps are
                            // open (maxNodes 3); otherwise it stays on node 0.
                            selectedItem = maxNodes == 3 ? 3 : 0;
                        }
                        
                        selectMapNode(selectedItem);
                    }
                    break;
                case 4:
                case 54:
                    if (menuState == 11) {
                        int maxNodes = Game.lastLevel / 10;
                        ++selectedItem;
                        if (selectedItem > maxNodes) {
                            // Past the last open node, it wraps to node 0 when all four maps are
                            // open; otherwise it stays on the last open node.
                            selectedItem = maxNodes == 3 ? 0 : maxNodes;
                        }
                        
                        selectMapNode(selectedItem);
                    }
                    break;
                case 5:
                case 50:
                    if (menuState == 11) {
                        return;
                    }
                    
                    // Up: the selection stops at row 0, and the view scrolls when the selection
                    // reaches the first visible row.
                    selectedItem = selectedItem - 1 >= 0 ? selectedItem - 1 : 0;
                    // The view scrolls when the selection reaches the top visible row, not only
                    // when it leaves the window.
                    if (selectedItem <= firstVisibleItem) {
                        firstVisibleItem = firstVisibleItem - 1 >= 0
                                ? firstVisibleItem - 1
                                : 0;
                        updateVisibleRange(currentMenuItems.length);
                    }
                    break;
                case 6:
                case 56: {
                    if (menuState == 11) {
                        return;
                    }
                    
                    int itemCount = currentMenuItems.length;
                    if (itemCount != 0) {
                        selectedItem = selectedItem + 1 < itemCount ? selectedItem + 1
                                : itemCount - 1;
                    }
                    // Down: the selection stops at the last item, and the view scrolls once the
                    // selection reaches the bottom visible row while more items remain.
                    if (selectedItem >= lastVisibleItem && itemCount > lastVisibleItem + 1) {
                        // The first visible row never goes past itemCount - visibleRows, so the
                        // last page stays full.
                        if (firstVisibleItem + 1 < itemCount - visibleRows) {
                            ++firstVisibleItem;
                        } else {
                            firstVisibleItem = itemCount - visibleRows;
                        }
                        
                        updateVisibleRange(itemCount);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }
    
    /**
     * Story keys: select moves to the next page and back skips the story.
     */
    private void handleStoryKeys() {
        while (keyInput.hasPending) {
            char ch = keyInput.nextChar();
            if (keyInput.mode == 1) {
                return;
            }
            
            switch (ch) {
                case 0:
                case 2:
                case 53:
                    // On the last page, cg1.ajo starts the level. Any other story opens two
                    // dialogs, reloads the title assets and goes to the map, which leads back to
                    // the main menu.
                    if (storyPage == 3) {
                        if (currentLevelFile == "cg1.ajo") {
                            releaseStoryAssets();
                            startLevelIndex(Game.levelIndex);
                        } else {
                            GameScreen.open(0, 1,
                                    langStrings[49].toCharArray(),
                                    "".toCharArray(), fontBig, this, 1);
                            String name = replaceAll(String.valueOf(langStrings[33]), "~", Mid.version);
                            GameScreen.open(0, 1,
                                    (String.valueOf(langStrings[32]) + name)
                                            .toCharArray(),
                                    langStrings[19].toCharArray(),
                                    fontBig, this, 4);
                            releaseStoryAssets();
                            Mid.gameCanvas.loadTitleAssets();
                            gameState = 1;
                            Mid.gameCanvas.enterState((byte) 11,
                                    (byte) 5);
                        }
                    } else {
                        ++storyPage;
                        introPlayer.reset();
                    }
                    keyInput.clearBuffer();
                    break;
                // Skipping frees the story and starts the level at Game.levelIndex.
                case 1:
                    releaseStoryAssets();
                    startLevelIndex(Game.levelIndex);
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * Select skips the intro image. Code 1 stops reading for this tick and leaves later keys
     * queued.
     */
    private void handleSplashKeys() {
        while (keyInput.hasPending) {
            char ch = keyInput.nextChar();
            if (ch == 1) {
                return;
            }

            switch (ch) {
                case 2:
                case 53:
                    openMainMenu();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Carries out the action code of the selected row. The language list is handled first because
     * its codes are not action codes.
     */
    private void activateItem(int action) {
        // Language list: pick the language and go back
        if (menuState == 4) {
            // The row index is the language id. The app then returns to the previous menu, or goes
            // to menu 3 when nothing is stacked.
            selectLanguage(selectedItem, true);
            if (savedMenuDepth < 0) {
                enterState((byte) 3, (byte) 1);
            } else {
                restoreMenuState();
            }
            return;
        }
        // Codes with no case, including 26 and 27, do nothing.
        switch (action) {
            case 1:
                actionPlay();
                break;
            case 2:
                actionOptions();
                break;
            case 3:
                actionSoundMenu();
                break;
            case 4:
                actionLanguages();
                break;
            case 5:
                actionHelp();
                break;
            case 6:
                actionStatistics();
                break;
            case 9:
                actionRecords();
                break;
            case 10:
                actionAchievements();
                break;
            case 12:
            case 13:
            case 14:
            case 15:
                // Level pages open with the current menu pushed, so back returns to the page list.
                enterState((byte) action, (byte) 5);
                break;
            case 16:
                actionMenu6();
                break;
            case 17:
                actionMoreGames();
                break;
            case 19:
                actionAbout();
                break;
            case 20:
                actionExit();
                break;
            case 21:
                actionNewGame();
                break;
            case 22:
                actionContinue();
                break;
            case 24:
                actionSoundOn();
                break;
            case 25:
                actionSoundOff();
                break;
            case 26:
            case 27:
            default:
                break;
            case 28:
                actionHowToPlay();
                break;
            case 29:
                actionControls();
                break;
            case 34:
                actionResume();
                break;
            case 35:
                actionQuitToMenu();
                break;
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
            case 93:
            case 94:
            case 95:
            case 96:
            case 97:
            case 98:
            case 99:
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
            case 108:
            case 109:
            case 110:
            case 111:
            case 112:
            case 113:
            case 114:
            case 115:
                // Level entries; only unlocked levels can be started
                if (Game.endlessMode) {
                    // The level number is action - 76. Endless mode allows levels up to
                    // Game.unlockedLevel; story mode allows levels up to Game.lastLevel and starts them
                    // through startLevelIndex.
                    if (action - 76 <= Game.unlockedLevel) {
                        startLevel(action - 76);
                    }
                } else {
                    if (action - 76 <= Game.lastLevel) {
                        startLevelIndex(action - 76);
                    }
                }
                break;
            case 120:
                actionBonusItems();
                break;
            case 121:
                actionRestartLevel();
                break;
            case 243:
                actionObstacles();
                break;
            case 246:
                actionSecondCampaign();
                break;
        }
    }

    /**
     * Turns music on. Touch builds go to more games. Other builds return to the saved menu,
     * restarting menu music unless they return into play; with nothing saved, they show the intro
     * image for 5000 ms with the enter tune.
     */
    private void actionSoundOn() {
        Mid.musicEnabled = true;
        if (Mid.isTouch) {
            gameState = 5;
            startMoreGames();
            return;
        }
        // A stacked menu means this was reached from inside the menus, so it goes back instead of
        // replaying the intro.
        if (savedMenuDepth >= 0) {
            restoreMenuState();
            if (gameState != 2 && menuState != 8) {
                playMusic(menuMusicId, 0, true);
            }
        } else {
            loadMenuAssets();
            keyInput.clearBuffer();
            gameState = 3;
            introEndTime = gameTimeMillis + 5000L;
            playMusic(enterMusicId, 0, false);
        }
        
        // Coming back into play or into menu 8 requests world music.
        if (gameState == 2 || menuState == 8) {
            playMusic(worldMusicId, 0, false);
        }
    }
    
    /**
     * Same flow as actionSoundOn, but turns music off and stops playback first, so no tune is
     * requested.
     */
    private void actionSoundOff() {
        Mid.musicEnabled = false;
        musicPlayer().stopAll();
        if (Mid.isTouch) {
            gameState = 5;
            startMoreGames();
            return;
        }
        if (savedMenuDepth >= 0) {
            restoreMenuState();
        } else {
            loadMenuAssets();
            keyInput.clearBuffer();
            gameState = 3;
            introEndTime = gameTimeMillis + 5000L;
        }
    }
    
    private void actionHelp() {
        enterState((byte) 5, (byte) 5);
    }
    
    private void actionRecords() {
        enterState((byte) 9, (byte) 5);
    }
    
    private void actionStatistics() {
        GameScreen.open(10, 1, "".toCharArray(), langStrings[6].toCharArray(),
                fontBig, this, 4);
    }
    
    private void actionAchievements() {
        enterState((byte) 10, (byte) 4);
    }
    
    private void actionOptions() {
        enterState((byte) 2, (byte) 5);
    }
    
    private void actionHowToPlay() {
        GameScreen.open(0, 1, langStrings[30].toCharArray(),
                langStrings[28].toCharArray(), fontBig, this, 4);
    }
    
    private void actionBonusItems() {
        GameScreen.open(6, 1, langStrings[47].toCharArray(),
                langStrings[46].toCharArray(), fontBig, this, 4);
    }
    
    private void actionObstacles() {
        GameScreen.open(11, 1, langStrings[242].toCharArray(),
                langStrings[243].toCharArray(), fontBig, this, 4);
    }
    
    private void actionControls() {
        GameScreen.open(0, 1, langStrings[31].toCharArray(),
                langStrings[29].toCharArray(), fontBig, this, 4);
    }
    
    private void actionAbout() {
        String name = replaceAll(String.valueOf(langStrings[33]), "~", Mid.version);
        GameScreen.open(0, 1,
                (String.valueOf(langStrings[32]) + name).toCharArray(),
                langStrings[19].toCharArray(), fontMedium, this, 4);
    }
    
    private void actionMenu6() {
        enterState((byte) 6, (byte) 5);
    }
    
    /**
     * Sends queued keys to the handler for gameState. Gameplay keys go to the Game instance.
     */
    private void processKeys() {
        if (keyInput == null) {
            return;
        }
        
        switch (gameState) {
            case 1:
                handleMenuKeys();
                break;
            case 2:
                gameplay.handleKeys();
                break;
            case 3:
                handleSplashKeys();
                break;
            case 4:
                handleStoryKeys();
                break;
            case 5:
                while (keyInput.hasPending) {
                    char ch = keyInput.nextChar();
                    switch (keyInput.mode) {
                        case 0:
                            // Falls through, so after a soft key the mode is set to -100 as well.
                            handleSoftKey(ch);
                        case 1:
                            keyInput.mode = -100;
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * Clears keys and sound. gameState -1 matches no case, so later ticks and paints handle no
     * screen.
     */
    public static void resetInputState() {
        keyInput.clearBuffer();
        musicPlayer().stopAll();
        gameState = -1;
    }
    
    /**
     * Asks the platform to open url. Unpaid builds then stop the loop and exit the app.
     */
    private void openPlatformUrl(String url) throws Exception {
        Mid.midletRef.platformRequest(url);
        if (!Mid.isPaid) {
            running = false;
            frameDirty = false;
            resetInputState();
            Mid.midletRef.exitApp();
        }
    }
    
    /**
     * More-games keys: left and right page through when paging is on, select opens the page's url
     * when allowed, and back leaves by the path the platform flags choose.
     */
    private void handleSoftKey(char ch) {
        // Paging is clamped to the first and last page; it does not wrap.
        if (Mid.hasPaging && (ch == 52 || ch == 3)) {
            moreGamesIndex = Math.max(0, moreGamesIndex - 1);
        } else if (Mid.hasPaging && (ch == 54 || ch == 4)) {
            moreGamesIndex = Math
                    .min(moreGamesPages.length - 1, moreGamesIndex + 1);
        } else if (ch == 53 || ch == 0 || ch == 2) {
            if (Mid.canOpenUrl) {
                try {
                    openPlatformUrl(moreGamesPages[moreGamesIndex].url);
                } catch (Exception e) {
                }
            }
        } else if (ch == 1) {
            // Back returns to the main menu and its music, asks to quit when there is an exit
            // menu, or on touch builds returns to the saved menu.
            if (Mid.showsAbout) {
                gameState = 1;
                clearMoreGames();
                loadTitleAssets();
                enterState((byte) 0, (byte) 1);
                playMusic(menuMusicId, -1, true);
            } else if (Mid.hasExitMenu) {
                softKeyLabel = langStrings[25];
                if (GameScreen.open(1, 1,
                        langStrings[42].toCharArray(), null,
                        fontSmall, this, 3) != 1) {
                    clearMoreGames();
                    gameState = 1;
                    loadTitleAssets();
                    enterState((byte) 0, (byte) 1);
                    playMusic(menuMusicId, -1, true);
                } else {
                    running = false;
                }
            } else if (Mid.isTouch) {
                clearMoreGames();
                gameState = 1;
                loadTitleAssets();
                if (savedMenuDepth >= 0) {
                    restoreMenuState();
                } else {
                    enterState((byte) 0, (byte) 1);
                }
            }
        }
    }
    
    /**
     * From menu 7 this goes to menu 8; from any other menu it goes to menu 3. The current menu is
     * pushed either way.
     */
    private void actionSoundMenu() {
        enterState(menuState == 7 ? (byte) 8 : (byte) 3, (byte) 5);
    }
    
    private void actionLanguages() {
        enterState((byte) 4, (byte) 5);
    }
    
    /**
     * Story mode. Game.levelIndex -1 means no level has started yet: cg1.ajo is shown first when
     * Game.hintTextIds[0] is set, otherwise the level starts directly. Any other value opens
     * menu 1.
     */
    private void actionPlay() {
        Game.endlessMode = false;
        if (Game.levelIndex == -1) {
            if (Game.hintTextIds[0] != -1) {
                startStory("cg1.ajo");
            } else {
                startLevelIndex(Game.levelIndex);
            }
        } else {
            enterState((byte) 1, (byte) 5);
        }
    }
    
    /**
     * Shows a story: frees the gameplay and title assets, loads the story, and switches to
     * gameState 4 on page 0.
     */
    public final void startStory(String story) {
        currentLevelFile = story;
        storyPage = 0;
        musicPlayer().stopAll();
        releaseGameAssets();
        releaseTitleAssets();
        loadStory(currentLevelFile);
        setGameState((byte) 4);
    }
    
    /**
     * Endless mode map. Unlike actionContinue, it sets endless mode before focusing the map.
     */
    private void actionSecondCampaign() {
        Game.endlessMode = true;
        resetMapFocus();
        enterState((byte) 11, (byte) 5);
    }
    
    /**
     * Endless start. Unlike startLevelIndex, Game.levelIndex is not set here, and the index goes to the
     * three-argument Game constructor.
     */
    private void startLevel(int levelIndex) {
        musicPlayer().stopAll();
        releaseTitleAssets();
        loadLevelAssets(levelIndex);
        setGameState((byte) 2);
        setScreenState((byte) 1);
        Game.needsNewLevel = true;
        gameplay = new Game(this, levelIndex, true);
    }
    
    /**
     * After confirmation, progress is wiped and a new game starts, with the opening story first
     * when Game.hintTextIds[0] is set.
     */
    private void actionNewGame() {
        if (GameScreen.open(1, 1,
                langStrings[23].toCharArray(), langStrings[22].toCharArray(),
                fontBig, this, 3) == 1) {
            Game.resetProgress();
            if (Game.hintTextIds[0] != -1) {
                startStory("cg1.ajo");
            } else {
                Game.levelIndex = -1;
                startLevelIndex(Game.levelIndex);
            }
        }
    }
    
    /**
     * Story-mode map, focused on the first node of the highest open map.
     */
    private void actionContinue() {
        Game.endlessMode = false;
        resetMapFocus();
        enterState((byte) 11, (byte) 5);
    }
    
    /**
     * Pushes the current menu before switching to more games, so the back handling can restore it.
     */
    private void actionMoreGames() {
        saveMenuState();
        gameState = 5;
        musicPlayer().stopAll();
        startMoreGames();
    }
    
    /**
     * With an exit menu this goes to more games. Otherwise a confirm dialog either stops the main
     * loop or returns to the main menu.
     */
    private void actionExit() {
        if (Mid.hasExitMenu) {
            gameState = 5;
            startMoreGames();
        } else {
            if (GameScreen.open(1, 1,
                    langStrings[42].toCharArray(), langStrings[20].toCharArray(),
                    fontBig, this, 3) == 1) {
                running = false;
            } else {
                enterState((byte) 0, (byte) 1);
            }
        }
    }
    
    /**
     * After confirmation, progress is saved, pause and endless mode are cleared, gameplay assets
     * are swapped for title assets, and the main menu opens with an empty stack.
     */
    private void actionQuitToMenu() {
        if (GameScreen.open(1, 1,
                langStrings[256].toCharArray(), "".toCharArray(), fontBig, this,
                3) == 1) {
            Game.saveProgress();
            Game.paused = false;
            Game.endlessMode = false;
            releaseGameAssets();
            loadTitleAssets();
            gameState = 1;
            savedMenuDepth = -1;
            enterState((byte) 0, (byte) 1);
        }
    }
    
    /**
     * Calls Game.resumeGame and stays in the current menu.
     */
    private static void actionResume() {
        Game.resumeGame();
    }
    
    /**
     * After confirmation, and only if the game is paused, play resumes on screenState 2 with the
     * logic clock rewound.
     */
    private void actionRestartLevel() {
        if (GameScreen.open(1, 1,
                langStrings[255].toCharArray(), "".toCharArray(), fontBig, this,
                3) == 1 && Game.paused) {
            Game.paused = false;
            // Rewinding to Game.pauseStart and restarting the level timer from there keeps
            // time-limited levels from losing the paused time.
            gameTimeMillis = Game.pauseStart;
            gameState = 2;
            screenState = 2;
            Game.levelStartTime = gameTimeMillis;
            pendingScreenState = 1;
            Game.resetLevelState();
            // resumeTime is moved 500 ms before now only if it was already set.
            if (resumeTime != 0L) {
                resumeTime = gameTimeMillis - 500L;
            }
            Game.resetPlayer();
        }
    }
    
    /**
     * Story start. Index -1 wipes and saves progress first; any other index is stored in
     * Game.levelIndex as one less before Game is built.
     */
    private void startLevelIndex(int levelIndex) {
        Game.levelIndex = levelIndex;
        musicPlayer().stopAll();
        releaseTitleAssets();
        // Game.levelIndex is assigned before the release and load, so the -1 case keeps -1 while
        // progress is reset.
        if (levelIndex == -1) {
            Game.resetProgress();
            Game.saveProgress();
        } else {
            --Game.levelIndex;
        }
        
        loadLevelAssets(levelIndex);
        setGameState((byte) 2);
        setScreenState((byte) 1);
        Game.needsNewLevel = true;
        gameplay = new Game(this);
    }
    
    /**
     * Matches keys against cheatCode one at a time, only while Mid.cheatEnabled is set and before
     * the code has matched. A full match sets Game.lastLevel to 39 and marks the main menu with a
     * dot.
     */
    private void handleCheat(char ch) {
        if (!cheatActivated && Mid.cheatEnabled) {
            // A wrong key restarts the match without checking it again as the first character.
            if (ch == cheatCode[cheatIndex]) {
                ++cheatIndex;
                if (cheatIndex == cheatCode.length) {
                    cheatActivated = true;
                    cheatIndex = 0;
                    Game.lastLevel = 39;
                }
            } else {
                cheatIndex = 0;
            }
        }
    }
    
    /**
     * Main loop. It runs until running is false, then clears the key queue.
     */
    public final void run() {
        keyInput.clearBuffer();
        lastFrameTime = System.currentTimeMillis();
        frameRemainder = 0;
        running = true;
        while (running) {
            frameDirty = false;
            int delta;
            // Fixed 30 ms logic steps
            for (delta = (int) (frameRemainder + elapsedFrameTime()); delta >= 30 && running; delta -= 30) {
                // Logic runs in whole 30 ms steps, and the leftover time carries over to the next
                // pass. A remainder of 10 plus 55 elapsed gives two ticks and keeps 5.
                frameDirty = true;
                if (!hidden) {
                    tick();
                }
            }
            
            frameRemainder = delta;
            // Repaints only when at least one step ran, so no frame is drawn between steps.
            if (frameDirty) {
                repaint();
                serviceRepaints();
            }
            
            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        
        keyInput.clearBuffer();
    }
    
    /**
     * Returns wall-clock ms since the last call, adds it to totalFrameTime, and stores now as the
     * new reference.
     */
    public static long elapsedFrameTime() {
        long now = System.currentTimeMillis();
        long elapsed = now - lastFrameTime;
        lastFrameTime = now;
        totalFrameTime += elapsed;
        // A gap over four seconds is treated as a suspend: a hide and show cycle pauses play and
        // clears the key queue.
        if (elapsed > 4000L && Mid.gameCanvas != null) {
            Mid.gameCanvas.hideNotify();
            Mid.gameCanvas.showNotify();
        }
        
        // The cap of 60 ms means one pass runs at most two catch-up ticks, even after a long
        // stall.
        return elapsed < 60L ? elapsed : 60L;
    }
    
    /**
     * Splits str at each delimiter, keeping empty pieces as null entries, so the result always has
     * one more element than there are delimiters. For example, "a,,b," gives a, null, b, null.
     */
    public static String[] splitString(String str, char delimiter) {
        Vector result = new Vector();
        int start = 0;
        int index = str.indexOf(delimiter);
        while (index >= 0) {
            String segment = str.substring(start, index);
            if (segment.equals("")) {
                segment = null;
            }
            result.addElement(segment);
            start = index + 1;
            index = str.indexOf(delimiter, start);
        }
        
        String segment = str.substring(start, str.length());
        if (segment.equals("")) {
            segment = null;
        }
        
        result.addElement(segment);
        String[] array = new String[result.size()];
        for (int i = 0; i < array.length; ++i) {
            array[i] = (String) result.elementAt(i);
        }
        
        return array;
    }
}
