/*
 * Runs the whole game on one MIDP Canvas. runGameLoop adds up wall-clock time and calls updateGame
 * in fixed 30 ms steps; each step reads queued keys through dispatchInput, advances the screen
 * chosen by gameState, and then paintCurrent draws once. Nearly all state is static and shared:
 * sprites, fonts, sounds, the string table, the current menu screen with its selection and scroll
 * window, and a small back stack of menu screens. Each loader raises the loading flag and calls
 * flushFrame between steps so a progress bar paints, and a matching unloader drops references
 * before the next mode loads.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import game.playw.bubbleboom.Mid;

/**
 * Only one instance drives the game, but most fields are static, so any method can change what the
 * next paint or update does.
 */
public final class GameCanvas extends Canvas 
{
  /**
   * While non-null, paintCurrent draws only this dialog, and drawSoftKeys shows the dialog's
   * select label; hideNotify sets its selection to -1.
   */
  public static Dialog dialog = null;
  
  /**
   * Top-level mode read by paintCurrent, updateGame and dispatchInput: 0 startup logo, 1 menus, 2
   * gameplay, 3 splash, 4 cutscene, 5 info screens. stopGame sets -1, which none of those switches
   * handle.
   */
  public static byte gameState = 0;
  
  /**
   * Index of the current menu screen: it selects the row of levelWordIds, and the header text is
   * strings[levelId], except that screens 12 to 15 share strings[257].
   */
  public static byte levelId = 0;
  
  /**
   * Sub-state of gameplay (gameState 2). drawState draws 3, 4, 5 and 8 in their own way and
   * everything else as normal play; hideNotify, showNotify and pointerReleased act only in phase
   * 2.
   */
  public static byte phase = 0;
  public static byte stage = 0;
  public static Image zedImage;
  /**
   * Only zedWidth has an initial value; when Mid.showLogo is set, loadGameImages replaces all four
   * with the logo's size and the position that centres it on the 320 by 213 screen.
   */
  public static int zedX, zedY, zedHeight, zedWidth = 85;
  public static long lastStateTime;
  /**
   * Step of the startup sequence (0 load logo, 1 show logo, 2 load main assets), advanced by
   * advanceState and read by drawMenuBackground.
   */
  public static int titleStep = 0;
  
  public static Image splashImage;
  public static Image splashBg;
  public static Image titleImage;

  /**
   * Text lines of the language file, addressed by fixed indices throughout this class. It stays
   * null until loadSplash or loadLanguage runs, and readStringTable returns null if reading fails.
   */
  public static String[] strings;
  
  /**
   * keyPressed and keyReleased feed this object, and the dispatchInput handlers drain it on the
   * loop thread through hasKeys and nextKey.
   */
  public static KeyInput input = new KeyInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");

  public static Sprite uiSprite, arrowSprite;
  
  public static String enterSong = "Enter.mid";
  public static String menuSong = "m_music.mid";
  public static int enterSongId, menuSongId;
  /**
   * Set once the menu music ids are valid, so loadMenuAssets does not load the menu song a second
   * time; the unloaders clear it when they stop playback.
   */
  public static boolean musicLoaded = false;
  
  public static String world1Song = "world13.mid";
  public static String world2Song = "world24.mid";
  public static String winSong = "Win.mid";
  public static String loseSong = "Lose.mid";
  public static int levelSongId, winSongId, loseSongId;
  public static boolean levelMusicLoaded = false;
  
  public static Sprite ballSprite;
  public static Sprite obsFireSprite;
  public static Sprite teleportSprite;
  public static Sprite flowerSprite;
  public static Sprite iceSprite;
  public static Sprite switchSprite;
  public static Sprite fadeSprite;

  public  static byte softKeys = 0;
  
  /**
   * One row per menu screen, indexed by levelId. Each entry is a string-table index and also the
   * action id passed to handleMenuAction. Row 4 is the language list (drawn from
   * Mid.languageNames), and rows 12 to 15 hold level entries 76 to 115, ten per page, where entry
   * minus 76 is the level index.
   */
  public static short[][] levelWordIds = {
    {1, 246, 2, 9, 17, 5, 19, 20}, {22, 21}, {3, 4}, {24, 25}, Mid.languageItems,
    {28, 29, 120, 243}, {26, 27}, {34, 121, 3, 35}, {24, 25}, {6, 10},
    {122, 123, 124, 125, 126, 127, 128, 129, 130, 131, 132, 133, 134, 135, 136, 137, 138, 139, 140, 141, 142,
     143, 144, 145, 146, 147, 148, 149, 150, 151, 152, 153, 154, 155, 156, 157, 158, 159, 160, 161, 162, 163,
     164, 165, 166, 167, 168, 169, 170, 171, 172, 173, 174, 175, 176, 177, 178, 179, 180, 181}, {12, 13, 14, 15},
    {76, 77, 78, 79, 80, 81, 82, 83, 84, 85}, {86, 87, 88, 89, 90, 91, 92, 93, 94, 95},
    {96, 97, 98, 99, 100, 101, 102, 103, 104, 105}, {106, 107, 108, 109, 110, 111, 112, 113, 114, 115}
  };
  public static short[] currentWords;
  /**
   * scrollStart and scrollEnd bound the visible rows inclusively, and selectedWord indexes
   * currentWords; clampScroll keeps scrollEnd at most currentWords.length - 1.
   */
  public static int scrollStart = 0;
  public static int scrollEnd = 0;
  public static int selectedWord = 0;
  /**
   * Back stack of menu screens, four entries deep; saveDepth -1 means empty. savePos packs
   * scrollStart into the high nibble and selectedWord into the low one, so both must stay below
   * 16. For example, scroll 2 and selection 5 store 0x25, and restoreLevel unpacks 37 >> 4 = 2 and
   * 37 & 0xF = 5.
   */
  public byte[] saveLevels = new byte[4];
  public byte[] saveFlags = new byte[4];
  public byte[] savePos = new byte[4];
  public int saveDepth = -1;
  public static int textBarHeight = 20;
  public static int visibleRows;
  /**
   * The initial values are replaced by layoutLevel every time a menu screen is opened or restored.
   */
  public static int menuTopY = 0 + (GameCanvas.textBarHeight);
  public static int listHeight = 213 - menuTopY - 16;
  public static int firstLineY;
  public int lineSpacing = 10;
  public static int arrowOffset;

  /**
   * drawProgressBar fills loadProgress / loadTotal of its width; flushFrame adds one step per
   * call, and loaders set loadProgress to loadTotal before their final flush so the bar ends full.
   */
  public static int loadProgress = 0;
  public static int loadTotal = 0;
  
  /**
   * While true, paintCurrent draws only the progress bar and stops sound, and flushFrame paints;
   * when it is false, flushFrame does nothing.
   */
  public static boolean loading = false;
  
  public static Level level;
  public static StringBuffer textBuffer = new StringBuffer();
  /**
   * Random offset applied to the Graphics during a screen shake; the next drawState removes it by
   * translating back whenever the translation is non-zero.
   */
  public int shakeX = 0;
  public int shakeY = 0;
  public static Random random = new Random(System.currentTimeMillis());
  public static Image backgroundImage;
  public int cameraX, cameraY;
  public static boolean unusedFlag;
  public static String levelName;
  public static String titleText;
  public static boolean unusedOption = false;
  public static long resumeTime = 0L;
  /**
   * tileX, tileY and animFrame are scratch values written by drawBackground; animFrame cycles 0 to
   * 4, one step per background draw.
   */
  public static int[] tempInts = new int[256];
  public static int tileX = 0, tileY = 0;
  public static int animFrame = 0;
  public static StringBuffer unusedBuffer;
  
  public static BitmapFont bigFont;
  public static BitmapFont smallFont;
  public static BitmapFont currentFont;
  
  public static Sprite bonusSprite;
  public boolean mainLoaded = false;
  public static Sprite heroSprite;
  public static Animation heroAnim;
  public static Sprite waycoinSprite;
  public static Sprite itemSprite;
  public static Sprite breakSprite;
  public static Sprite explosionSprite;
  public static Animation explosionAnim;
  public static boolean explosionPlaying;
  public static int explosionX, explosionY;
  public static Sprite freezeSprite;
  public static Sprite flatSprite;
  public static Sprite worldIconSprite;
  public static Animation worldIconAnim;
  public static Sprite dialogSprite;
  public static Sprite starSprite;
  public static Sprite achievementBg;
  public static Sprite arrowSprite1;
  public static Sprite hudSprite;
  public static BitmapFont scoreFont;
  public static BitmapFont timerFont;
  public static Sprite changerSprite;
  public static Sprite bombSprite;
  public static Sprite ballBombSprite;
  public static Sprite sparkSprite;
  /**
   * Particle records of five ints: [0] and [1] are positions in 1/1024 pixel, [3] is the sprite
   * frame (negative means inactive) and [4] is the start time. sparkParticles uses seven-int
   * records with the same fields plus [5], whose value >> 17 slows the animation.
   */
  public static int[] bubbleParticles = new int[50];
  public static int[] sparkParticles = new int[350];
  public boolean levelLoaded = false;
  public Sprite cutsceneBg;
  public Animation cutsceneAnim;
  public Sprite cutsceneFrame;
  public boolean hidden = false;
  public boolean resumePending = false;
  public boolean levelLoading = false;
  /**
   * Pages of the info mode. The last page is built in prepareInfoScreens and the others come from
   * Mid.getInfoScreen; infoIndex selects the one drawn.
   */
  public static InfoScreen[] infoScreens = null;
  public static int infoIndex = 0;
  public static String infoTitle = "";
  public boolean menuReady = false;
  /**
   * World-map animation state: currentIcon is the resting frame, previousIcon the one before the
   * last move, and pendingIcon the transition animation to play, or -1 for none.
   */
  public static int pendingIcon = -1;
  public static int currentIcon = 0;
  public static int previousIcon = 0;
  /**
   * One row per world (Level.unlockedLevel / 10) with the icon frame for each selectable world, so
   * world i offers i + 1 choices. moveSelection reads column selectedWord.
   */
  public static final int[][] levelNodeWays = {
    {0},
    {1, 4},
    {5, 8, 11},
    {13, 16, 19, 22}
  };
  public static final int[] stripeColors = {6248821, 7104387, 7630731, 8222872};
  /**
   * Game clock that advances exactly 30 ms per update step, not wall time, so timers and blinking
   * that use it stand still while updates are skipped. resumeGame sets it back to the saved time.
   */
  public static long nowMillis = 0L;
  public static long cutsceneEndTime = 0L;
  public static String cutsceneName;
  public static int cutsceneStep = 0;
  /**
   * cheatPos counts how many characters of cheatCode have matched so far in handleKey.
   */
  public int cheatPos = 0;
  public static boolean cheatOn = false;
  public char[] cheatCode = {'9', '7', '1', '0', '3'};
  public static boolean unusedSwitch = false;
  /**
   * Loop flag for runGameLoop. Setting it to false ends the loop, and paintCurrent then draws only
   * a black screen.
   */
  public static boolean running = false;
  public static boolean drewFrame = false;
  public static long lastKeyTime = 0L;
  public static long totalElapsed = 0L;
  /**
   * lastFrameTime is the wall-clock time of the previous frameDelta call; frameAccum holds
   * milliseconds not yet consumed by 30 ms update steps.
   */
  public static long lastFrameTime;
  public static int frameAccum;
  
  /**
   * Replaces "$0" with the number and then "$1" with the text. For example, a template "Level $0:
   * $1" with 3 and "Go" gives "Level 3: Go".
   */
  public static String formatText(int index, int number, String paramString)
  {
    return replaceAll(replaceAll(strings[index], "$0", Integer.toString(number)), "$1", paramString);
  }
  
  private void drawState(Graphics g)
  {
    // Removes the shake offset from the previous frame; this relies on the only translation being
    // shakeX and shakeY.
    if ((g.getTranslateX() != 0) || (g.getTranslateY() != 0))
    {
      g.translate(-shakeX, -shakeY);
    }
    
    switch (phase)
    {
    // Phase 3 draws the play field frozen, without particles or chains, plus strings[45] blinking.
    case 3: 
      drawBackground(g);
      drawTopHud(g);
      drawHero(g);
      drawScore(g);
      drawScoreBox(g);
      drawHint(g);
      if (level != null) {
        Level.drawBalls(g);
      }
      drawMessages(g);
      if (level != null) {
        level.draw(g);
      }
      // Break markers are positions along the path in units of 15 per path segment. Only markers
      // already passed by Level.pathProgress are drawn, and only when there is no pathBlocker.
      if (Level.pathBlocker == null) {
        for (int m1 = 0; m1 < level.breakPositions.length; m1++)
        {
          int i2 = level.breakPositions[m1];
          if (i2 < Level.pathProgress)
          {
            // Splits the position into a segment and a 1/1024 fraction. Position 37 gives segment
            // 2, so i4 = 4 (the x,y pair of point 2), and the fraction is (7 << 10) / 15 = 477;
            // the marker sits 477/1024 of the way from point 2 to point 3.
            int i3 = (i2 % 15 << 10) / 15;
            int i4 = i2 / 15 << 1;
            int i5 = 0 + Level.interpolate(Level.path[i4], Level.path[(i4 + 2)], 0L, 1024L, i3);
            int i6 = 0 + Level.interpolate(Level.path[(i4 + 1)], Level.path[(i4 + 3)], 0L, 1024L, i3);
            breakSprite.draw(g, 0, nowMillis, i5, i6, 0, true);
          }
        }
      }
      // Wall-clock division by 500 makes the text visible during every other half second.
      if ((System.currentTimeMillis() / 500L & 1L) == 1L) {
        bigFont.drawText(g, strings[45], 10, 50, 300, 60, 3);
      }
      break;
    // Phase 4 is the result panel: labels on the left, values right-aligned at x 288, and the
    // level total at the bottom.
    case 4:  
      g.setClip(0, 0, 320, 213);
      g.drawImage(backgroundImage, 0, 0, 20);
      g.setClip(0, 0, 320, 213);
      g.setColor(1855075);
      g.fillRect(0, 0, 320, smallFont.height + 2);
      g.setColor(-1521393);
      g.drawLine(0, smallFont.height + 2, 320, smallFont.height + 2);
      drawSoftKeys(g, 16);
      drawPanel(g, 53, 129);
      smallFont.drawText(g, strings[18], 0, 0, 320, smallFont.height + 2, 3);
      int i = 53 + 2 * (currentFont.height + currentFont.spacing);
      
      currentFont.drawString(g, strings[116], 32, i, 36);
      currentFont.drawString(g, strings[117] + " " + Level.tenPointCounts[Level.currentLevel] + " * 10", 32, i + currentFont.height + currentFont.spacing, 36);
      currentFont.drawString(g, strings[118] + " " + Level.fivePointCounts[Level.currentLevel] + " * 5", 32, i + 2 * (currentFont.height + currentFont.spacing), 36);
      currentFont.drawString(g, strings[119] + " " + Level.levelTime / 1000L + " " + strings[259], 32, i + 3 * (currentFont.height + currentFont.spacing), 36);
      currentFont.drawString(g, strings[71], 32, i + 5 * (currentFont.height + currentFont.spacing), 36);
      
      // The level total is rebuilt from zero on every paint, so repeated paints give the same
      // value: score + ten-point count * 10 + five-point count * 5 + time bonus. For example, 1200
      // + 4 * 10 + 6 * 5 + 63 = 1333.
      Level.levelScores[Level.currentLevel] = 0;
      timerFont.drawString(g, "" + Level.score, 288, i, 40);
      Level.levelScores[Level.currentLevel] += Level.score;
      timerFont.drawString(g, "" + Level.tenPointCounts[Level.currentLevel] * 10, 288, i + currentFont.height + currentFont.spacing, 40);
      Level.levelScores[Level.currentLevel] += Level.tenPointCounts[Level.currentLevel] * 10;
      timerFont.drawString(g, "" + Level.fivePointCounts[Level.currentLevel] * 5, 288, i + 2 * (currentFont.height + currentFont.spacing), 40);
      Level.levelScores[Level.currentLevel] += Level.fivePointCounts[Level.currentLevel] * 5;
      // The time bonus is 100 minus whole seconds used, never below zero; 37 s gives 63, and 130 s
      // gives 0.
      int j = (int)(100L - Level.levelTime / 1000L);
      if (j < 0) {
        j = 0;
      }
      Level.levelScores[Level.currentLevel] += j;
      timerFont.drawString(g, "" + j, 288, i + 2 * (currentFont.height + currentFont.spacing), 24);
      scoreFont.drawString(g, "" + Level.levelScores[Level.currentLevel], 288, i + 5 * (currentFont.height + currentFont.spacing), 40);
      break;
    // Phase 5 draws the play field with item effects, and strings[44] when at most one life
    // remains.
    case 5: 
      drawBackground(g);
      drawTopHud(g);
      drawHero(g);
      drawScore(g);
      drawScoreBox(g);
      drawHint(g);
      drawEffects(g);
      if (level != null)
      {
        Level.drawBalls(g);
        level.draw(g);
      }
      if (Level.lives <= 1) {
        bigFont.drawText(g, strings[44], 10, 50, 300, 60, 3);
      }
      break;
    // Phase 8 is the level intro: the dialog frame over a background, the title, the level name,
    // and an icon or number for the goal.
    case 8: 
      g.drawImage(backgroundImage, 0, 0, 20);
      int k = 30 + (bigFont.height >> 1);
      int m = (bigFont.spacing << 1) + bigFont.height;
      int i1 = 160 - (dialogSprite.getWidth(0) >> 1) + 2;
      int i2 = k + m + (dialogSprite.getInset(0) - 1);
      int i3 = dialogSprite.getWidth(0) - 4;
      int i4 = dialogSprite.getHeight(0) - (dialogSprite.getInset(0) - 1);
      int i5 = i2;
      // Fills the dialog's inner area with seven bands, each i4 / 7 rows high; integer division
      // can leave up to six rows at the bottom unfilled.
      for (int i6 = 0; i6 < 7; i6++)
      {
        switch (i6)
        {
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
        }
        g.fillRect(i1, i5, i3, i4 / 7);
        i5 += i4 / 7;
      }
      // The goal icon sits 9/16 of the way down the inner area, and goal type 3 prints the target
      // value over it instead of an icon.
      i5 = i2 + i4 * 9 / 16;
      dialogSprite.draw(g, 0, nowMillis, 160 - (dialogSprite.getWidth(0) >> 1), k + m, 0, true);
      hudSprite.draw(g, 10, nowMillis, 160 - (hudSprite.getWidth(10) >> 1), i5, 0, true);
      switch (Level.goalType)
      {
      case 3: 
        currentFont.drawString(g, "" + level.goalValue, 160, i5 + currentFont.spacing, 3);
        break;
      case 0: 
        hudSprite.draw(g, 13 + Level.goalVariant, nowMillis, 160 - (hudSprite.getWidth(10) >> 1), i5, 0, true);
        break;
      case 1: 
        hudSprite.draw(g, 11, nowMillis, 160 - (hudSprite.getWidth(10) >> 1), i5, 0, true);
        break;
      case 2: 
        hudSprite.draw(g, 12, nowMillis, 160 - (hudSprite.getWidth(10) >> 1), i5, 0, true);
      }
      smallFont.drawText(g, titleText, 0, k, 320, m, 3);
      currentFont.drawText(g, levelName, i1 + 2, i2, i3 - 4, currentFont.height * 3 + currentFont.spacing * 3, 3);
      // When Level.letterbox is set, black bars with an edge line cover the screen above
      // letterboxTop and below letterboxBottom.
      if (Level.letterbox)
      {
        g.setColor(-16777216);
        g.fillRect(0, 0, 320, Level.letterboxTop);
        g.setColor(-1521393);
        g.drawLine(0, Level.letterboxTop, 320, Level.letterboxTop);
        g.setColor(-16777216);
        g.fillRect(0, Level.letterboxBottom, 320, 213 - Level.letterboxBottom);
        g.setColor(-1521393);
        g.drawLine(0, Level.letterboxBottom, 320, Level.letterboxBottom);
      }
      break;
    default: 
      // Both branches test the same condition, so play is drawn whenever Level.currentLevel is not
      // negative.
      if (Level.challengeMode ? Level.currentLevel >= 0 : Level.currentLevel >= 0)
      {
        if (Level.shakeUntil >= nowMillis)
        {
          // random.nextInt() % 3 can be negative, so each offset is between -2 and 2.
          shakeX = random.nextInt() % 3;
          shakeY = random.nextInt() % 3;
          g.translate(shakeX, shakeY);
        }
        drawBackground(g);
        drawTopHud(g);
        drawHero(g);
        drawScore(g);
        drawScoreBox(g);
        drawHint(g);
        
        long l1 = System.currentTimeMillis();
        // Steps through five-int records; [0] and [1] >> 10 turn fixed point into pixels, and the
        // frame time is measured from the record's start time [4].
        for (int i7 = 0; i7 < bubbleParticles.length; i7 += 5) {
          if (bubbleParticles[(i7 + 3)] >= 0) {
            starSprite.draw(g, bubbleParticles[(i7 + 3)], l1 - bubbleParticles[(i7 + 4)], bubbleParticles[i7] >> 10, bubbleParticles[(i7 + 1)] >> 10, 0, true);
          }
        }
        for (int i7 = 0; i7 < sparkParticles.length; i7 += 7) {
          if (sparkParticles[(i7 + 3)] >= 0)
          {
            // Elapsed time is divided by [5] >> 17, with a floor of 1 that avoids division by
            // zero, so larger values play the spark animation more slowly.
            long l2 = sparkParticles[(i7 + 5)] >> 17;
            sparkSprite.draw(g, sparkParticles[(i7 + 3)], (l1 - sparkParticles[(i7 + 4)]) / (l2 > 0L ? l2 : 1L), sparkParticles[i7] >> 10, sparkParticles[(i7 + 1)] >> 10, 0, true);
          }
        }
        g.setClip(0, 0, 320, 213);
        drawLasers(g);
        drawEffects(g);
        drawUpperObjects(g);
        if (Level.flashUntil >= nowMillis)
        {
          Level.updateFlash();
          Level.drawFlash(g);
        }
        Level.drawBalls(g);
        if (level != null) {
          level.draw(g);
        }
        // When the shooter has moved more than 15 pixels away, cameraX and cameraY jump to it,
        // with cameraY kept 10 pixels above.
        if ((Math.abs(Level.shooter.x - cameraX) > 15) || (Level.shooter.y - cameraY > 15))
        {
          cameraX = Level.shooter.x;
          cameraY = Level.shooter.y - 10;
        }
        drawChains(g);
        // A one-shot explosion: drawn each frame until the animation reports it is finished, then
        // reset and switched off until explosionPlaying is set again.
        if (explosionPlaying)
        {
          explosionAnim.draw(g, 0, System.currentTimeMillis(), explosionX, explosionY, false);
          if (explosionAnim.isFinished())
          {
            explosionPlaying = false;
            explosionAnim.reset();
          }
        }
        drawMessages(g);
        
        // The launcher side selects the HUD frame and its edge: 0 or 4 top centre, 1 left, 2
        // right, 3 bottom, matching the ball positions in drawLasers.
        if ((Launcher.side == 0) || (Launcher.side == 4)) {
          hudSprite.draw(g, 0, nowMillis, 160, 0, 0, true);
        } else if (Launcher.side == 1) {
          hudSprite.draw(g, 20, nowMillis, 0, 106, 0, true);
        } else if (Launcher.side == 2) {
          hudSprite.draw(g, 21, nowMillis, 320, 106, 0, true);
        } else if (Launcher.side == 3) {
          hudSprite.draw(g, 22, nowMillis, 160, 213, 0, true);
        }
        drawHelpButton(g);
      }
      break;
    }
    Overlay.draw(g);
  }
  
  private static void drawHelpButton(Graphics g)
  {
    // Places frame 19 in the bottom-right corner with a 1-pixel margin, using the width and height
    // of frame 20 to position it.
    hudSprite.draw(g, 19, nowMillis, 320 - hudSprite.getWidth(20) - 1, 213 - hudSprite.getHeight(20) - 1, 0, true);
  }
  
  /**
   * Draws a full-width framed band. For y 53 and height 129: edge lines at 53 and 182, 2-row
   * strips at 54 and 180, 5-row strips at 56 and 175, and an interior from 61 that is 114 rows
   * high. The pieces meet with no gaps.
   */
  public static void drawPanel(Graphics g, int y, int height)
  {
    g.setColor(16711680);
    g.drawLine(0, y, 320, y);
    g.drawLine(0, y + height, 320, y + height);
    g.setColor(16777215);
    g.fillRect(0, y + 1, 320, 2);
    g.fillRect(0, y + height - 2, 320, 2);
    g.setColor(10900402);
    g.fillRect(0, y + 3, 320, 5);
    g.fillRect(0, y + height - 2 - 5, 320, 5);
    g.setColor(8339340);
    g.fillRect(0, y + 3 + 5, 320, height - 1 - 4 - 10);
  }
  
  private static void drawFlashingBar(Graphics g)
  {
    // Shows strings[48] on a bar during the second half of every second counted from
    // Level.levelStartTime; the bar sits three font lines above the bottom of the screen.
    if ((nowMillis - Level.levelStartTime) % 1000L > 500L)
    {
      g.setColor(6370970);
      g.fillRect(0, 213 - bigFont.height * 3 - bigFont.spacing, 320, bigFont.height + bigFont.spacing);
      bigFont.drawText(g, strings[48], 0, 213 - bigFont.height * 3 - bigFont.spacing, 320, bigFont.height + bigFont.spacing, 3);
    }
  }
  
  public static void drawUpperObjects(Graphics g)
  {
    int count = Level.objects.size();
    for (int i = 0; i < count; i++)
    {
      GameObject object = (GameObject)Level.objects.elementAt(i);
      // Draws object types below 11 except 5 to 7; drawLowerObjects draws the rest, so together
      // they split the list and type 11 is drawn by neither.
      if ((object.type < 11) && ((object.type < 5) || (object.type > 7))) {
        object.draw(g);
      }
    }
  }
  
  public static void drawLowerObjects(Graphics g)
  {
    int count = Level.objects.size();
    for (int i = 0; i < count; i++)
    {
      GameObject object = (GameObject)Level.objects.elementAt(i);
      if ((object.type > 11) || ((object.type >= 5) && (object.type <= 7))) {
        object.draw(g);
      }
    }
  }
  
  public static void drawSecondaryObjects(Graphics g)
  {
    // Draws every entry of Level.overlays in list order, with no type filter.
    int count = Level.overlays.size();
    for (int i = 0; i < count; i++)
    {
      GameObject object = (GameObject)Level.overlays.elementAt(i);
      object.draw(g);
    }
  }
  
  private static void drawBackground(Graphics g)
  {
    // The background image is anchored top-left (TOP | LEFT = 20); lower objects are drawn over
    // it, then a waycoin at every path point, walking the x,y pairs from the last to the first.
    if (backgroundImage != null) {
      g.drawImage(backgroundImage, 0, 0, 20);
    }
    drawLowerObjects(g);
    for (int i = Level.path.length - 2; i >= 0; i -= 2)
    {
      tileX = (0 + Level.path[i]);
      tileY = (0 + Level.path[(i + 1)]);
      waycoinSprite.draw(g, 0, nowMillis, tileX, tileY, 0, true);
    }
    animFrame = (animFrame + 1) % 5;
  }
  
  private static void drawTopHud(Graphics g)
  {
    // Limits drawing to the top 100 rows for the title and lives, then restores the full 320 by
    // 213 clip that later drawing expects.
    g.setClip(0, 0, 320, 100);
    drawTitleText(g);
    drawLevelNumber(g);
    g.setClip(0, 0, 320, 213);
  }
  
  private static void drawLevelNumber(Graphics g) {
    if (Level.challengeMode) return;
    // Reuses the shared textBuffer, so it is emptied first; the result reads "*" followed by the
    // number of lives, for example "*3". Nothing is drawn in challenge mode.
    textBuffer.delete(0, textBuffer.length());
    textBuffer.append("*");
    textBuffer.append(Level.lives);
    timerFont.drawString(g, textBuffer.toString(), 100, 30, 40);
  }
  
  private static void drawHero(Graphics g)
  {
    // The hero stands at the last path point: flatSprite is centred horizontally on it and drawn
    // 15 pixels above it.
    int x = Level.path[(Level.path.length - 2)];
    int y = Level.path[(Level.path.length - 1)];
    flatSprite.draw(g, 0, nowMillis, x - (flatSprite.getWidth(0) >> 1), y - 15, 0, true);
  }
  
  private static void drawTitleText(Graphics g)
  {
    // In challenge mode frame 23 is drawn, and any exception from that draw is ignored so the rest
    // of the HUD still appears.
    if (Level.challengeMode) {
      try
      {
        hudSprite.draw(g, 23, nowMillis, 0, 0, 0, true);
      }
      catch (Exception localException) {}
    } else {
      // Goal type chooses the title frame: type 0 uses frame 2 + goalVariant, type 1 frame 8, type
      // 2 frame 1, type 3 frame 9.
      switch (Level.goalType)
      {
      case 0: 
        hudSprite.draw(g, Level.goalVariant + 2, nowMillis, 0, 0, 0, true);
        break;
      case 3: 
        hudSprite.draw(g, 9, nowMillis, 0, 0, 0, true);
        break;
      case 1: 
        hudSprite.draw(g, 8, nowMillis, 0, 0, 0, true);
        break;
      case 2: 
        hudSprite.draw(g, 1, nowMillis, 0, 0, 0, true);
      }
    }
  }
  
  private static void drawScore(Graphics g)
  {
    if (Level.challengeMode) return;
    switch (Level.goalType)
    {
    case 0: 
      // Goal 0 shows targets still to clear, never below zero.
      int i = Level.targetCount - Level.clearedCount > 0 ? Level.targetCount - Level.clearedCount : 0;
      String remaining = Integer.toString(i);
      timerFont.drawString(g, remaining, 32, 21, 40);
      break;
    case 1: 
      // Goal 1 shows remaining time as milliseconds >> 10, close to seconds. With a 30000 ms limit
      // and 5000 ms elapsed, 25000 >> 10 = 24. The value is hidden in phase 5.
      int j = 0L < Level.timeLimit - (nowMillis - Level.levelStartTime) ? Level.timeLimit - (int)(nowMillis - Level.levelStartTime) >> 10 : 0;
      String timeLeft = Integer.toString(j);
      if (phase != 5) {
        timerFont.drawString(g, timeLeft, 34, 15, 9);
      }
      break;
    case 3: 
      // Goal 3 shows the points still needed to reach targetScore, never below zero.
      long l = Level.targetScore - Level.score > 0L ? Level.targetScore - Level.score : 0L;
      String s = Integer.toString((int)l);
      timerFont.drawString(g, s, 30, 15, 9);
    }
  }
  
  private static void drawHint(Graphics g)
  {
    if (Level.challengeMode) return;
    // The arrow hint appears only while tutorial flag 1 is -1 and flag 2 is not -1.
    if ((Level.tutorialFlags[1] == -1) && (Level.tutorialFlags[2] != -1)) {
      arrowSprite1.draw(g, 1, nowMillis, 19, 33, 0, true);
    }
  }
  
  /** Draws the next ball at the launcher position for the current side. */
  private static void drawLasers(Graphics g)
  {
    // The ball position is fixed for each launcher side and matches the HUD indicator edges used
    // in drawState; an unknown side leaves it at 0,0.
    int i = 0;
    int y = 0;
    if ((Launcher.side == 0) || (Launcher.side == 4))
    {
      y = 20;
      i = 160;
    }
    else if (Launcher.side == 1)
    {
      y = 106;
      i = 20;
    }
    else if (Launcher.side == 2)
    {
      y = 106;
      i = 299;
    }
    else if (Launcher.side == 3)
    {
      y = 192;
      i = 160;
    }
    // A negative color marks a special ball, which SpecialBall draws; otherwise the color picks
    // the palette of the normal ball sprite.
    if (Level.shooter.color < 0)
    {
      SpecialBall.draw(g, i, y, Level.shooter.color);
    }
    else
    {
      ballSprite.setPalette(Level.shooter.color);
      ballSprite.draw(g, 0, System.currentTimeMillis(), i, y, 0, true);
    }
  }
  
  private static void drawScoreBox(Graphics g)
  {
    textBuffer.delete(0, textBuffer.length());
    // Pads the score to six digits by adding a "0" for each leading power of ten the score does
    // not reach. For 4321: /100000 and /10000 give 0, /1000 gives 4, so the text is "004321". A
    // score of 0 is handled apart, because the loop would reach a divisor of 0. Scores of a
    // million or more get no padding.
    int i = 100000;
    if (Level.score == 0) {
      textBuffer.append("000000");
    } else {
      while (Level.score / i == 0)
      {
        i /= 10;
        textBuffer.append("0");
      }
      textBuffer.append(Level.score);
    }
    scoreFont.drawString(g, textBuffer.toString(), 318, 27, 40);
  }
  
  private static void drawEffects(Graphics g)
  {
    for (int i = 0; i < level.itemCount; i++) {
      // An item shows until its expiry time; in its last 5000 ms it blinks, visible only in odd
      // 500 ms slices of nowMillis.
      if ((level.itemExpiry[i] >= nowMillis) && ((level.itemExpiry[i] - 5000L >= nowMillis) || (nowMillis / 500L & 1L) == 1L))
      {
        int index = i << 1;
        int j = level.itemPositions[index];
        int k = level.itemPositions[(index + 1)];
        itemSprite.draw(g, level.itemFrames[i], nowMillis, j, k, 0, true);
      }
    }
  }
  
  private static void drawChains(Graphics g)
  {
    // Each chain is a list of segments [x, y, dx, dy, life]; x and y are fixed point with 10
    // fractional bits. Chains of type -1 are skipped, and so are segments with no life left or not
    // strictly inside the screen.
    for (int i = 0; i < level.chains.length; i++)
    {
      if (level.chainTypes[i] != -1)
      {
        int[][] arrayOfInt1 = level.chains[i];
        for (int j = 0; j < arrayOfInt1.length; j++)
        {
          int[] arrayOfInt2;
          int k;
          if ((k = (arrayOfInt2 = arrayOfInt1[j])[4]) > 0)
          {
            int i1 = (int)Level.shiftDown(arrayOfInt2[0], 10);
            int i2 = (int)Level.shiftDown(arrayOfInt2[1], 10);
            if ((i1 > 0) && (i1 < 319) && (i2 > 0) && (i2 < 212)) {
              switch (level.chainTypes[i])
              {
              case 0: 
                // For type 0, reaching a segment index above 10 returns from the whole method, so
                // later chains are not drawn in that frame.
                if (j > 10) return;
                int i3 = i1;
                int i4 = i2;
                int i5 = arrayOfInt2[2];
                int i6 = arrayOfInt2[3];
                // Type 0 draws three random connected line pieces from the segment start along its
                // dx,dy direction; a zero-length direction draws nothing.
                int i7 = Level.sqrt(i5 * i5 + i6 * i6);
                int i8 = 0;
                int i9 = 24831;
                if (i7 != 0) {
                  for (int i10 = 0; i10 < 3; i10++)
                  {
                    if (i8 != 30) {
                      // Each piece's length along the direction is random, below 30 minus the
                      // previous length, so the pieces tend to get shorter.
                      i8 = Math.abs(random.nextInt() % (30 - i8));
                    }
                    i9 += 12288;
                    g.setColor(i9);
                    int i13;
                    // Loops again until the remainder is non-zero, so each jitter is between -9
                    // and 9 but never 0.
                    while ((i13 = random.nextInt() % 10) == 0) {}
                    int i14;
                    while ((i14 = random.nextInt() % 10) == 0) {}
                    int i11 = i3 + (i8 * i5 / i7) + i13;
                    int i12 = i4 + (i8 * i6 / i7) + i14;
                    
                    g.drawLine(i3, i4, i11, i12);
                    i3 = i11;
                    i4 = i12;
                  }
                }
                break;
              default: 
                // Other chain types draw the segment as a line whose color is interpolated over
                // its remaining life out of 500.
                g.setColor(Level.interpolate(16776960, 16711680, 0L, 500L, 500 - k));
                g.drawLine(i1, i2, i1 + (int)Level.shiftDown(arrayOfInt2[2], 10), i2 + (int)Level.shiftDown(arrayOfInt2[3], 10));
                break;
              }
            }
          }
        }
      }
    }
  }
  
  private static void drawMessages(Graphics g)
  {
    g.setClip(0, 0, 320, 213);
    // The main message is drawn only while its y is positive.
    if (level.messageY > 0) {
      bigFont.drawText(g, level.messageText, level.messageX, level.messageY, level.messageWidth, 213, 17);
    }
    for (int i = 0; i < 5; i++)
    {
      int x = level.popupX[i];
      int j = level.popupY[i];
      // Popups below row 53 always draw. Higher up they draw only when 213 / y is odd, so they
      // flicker as they rise: y 40 gives 5 (drawn), y 50 gives 4 (hidden).
      if ((j > 0) && ((j > 53) || ((213 / j & 1) == 1))) {
        bigFont.drawString(g, level.popupTexts[i].toString(), x, j, 33);
      }
    }
    if (level.bonusTextY > 0) {
      bigFont.drawString(g, level.bonusText.toString(), level.bonusTextX, level.bonusTextY, 33);
    }
  }
  
  public GameCanvas()
  {
    // Starts in full-screen mode on the startup logo state with menu screen 0.
    setFullScreen(true);
    phase = 0;
    gameState = 0;
    levelId = 0;
  }
  
  private void setFullScreen(boolean flag) {
    super.setFullScreenMode(flag);
  }
  
  public final void flushFrame()
  {
    // Called between loading steps to paint the progress bar straight away and count one step;
    // outside loading it does nothing.
    if (loading)
    {
      repaint();
      serviceRepaints();
      loadProgress += 1;
    }
  }
  

  private void loadGameImages()
  {
    loading = true;
    loadTotal = 3;
    loadProgress = 0;
    flushFrame();
    flushFrame();
    

    // The logo is loaded, measured and placed only when Mid.showLogo is set; when the flag is
    // off, zedImage is not read here.
    if (Mid.showLogo) {
      ResourceLoader.getInstance();
      zedImage = ResourceLoader.loadImage("zed.png");
      zedWidth = zedImage.getWidth();
      zedHeight = zedImage.getHeight();
    

      zedX = (160 - (zedWidth >> 1));
      zedY = (106 - (zedHeight >> 1)); }
    flushFrame();
    loading = false;
  }
  
  private static void unloadTitleImages()
  {
    zedImage = null;
  }
  
  private void loadSplash()
  {
    // Clears keys left from the menu, then loads the splash picture and, if no string table exists
    // yet, the langen.dat table.
    input.clear();
    loading = true;
    loadTotal = 3;
    loadProgress = 0;
    flushFrame();
    ResourceLoader.getInstance();
    splashImage = ResourceLoader.loadImage("splash.png");
    flushFrame();
    if (strings == null) {
      strings = readStringTable("langen.dat");
    }
    flushFrame();
    loading = false;
  }
  
  private static void unloadSplash()
  {
    // Drops the logo as well as the splash picture, so unloadTitleImages before it has no extra
    // effect.
    zedImage = null;
    splashImage = null;
  }
  
  private void loadMainAssets()
  {
    loading = true;
    loadTotal = 12;
    loadProgress = 0;
    flushFrame();
    String[] arrayOfString = { "BBC2_bigfont240.ajo", "BBC2_Sbigfont240.ajo", "Ball_aubergine.ajo", "Bonus_items.ajo", menuSong, "achievement_bg.ajo", "UI_menu.ajo" };
    
    ResourceLoader.getInstance();
    flushFrame();
    // Each asset is followed by a flush so the progress bar moves one step per file, in the order
    // the bar expects.
    uiSprite = new Sprite(readResource("UI_menu.ajo"), -1, true);
    ResourceLoader.getInstance();
    flushFrame();
    achievementBg = new Sprite(readResource("achievement_bg.ajo"), -1, true);
    ResourceLoader.getInstance();
    flushFrame();
    ballSprite = new Sprite(readResource("Ball_aubergine.ajo"), -1, true);
    ResourceLoader.getInstance();
    flushFrame();
    bonusSprite = new Sprite(readResource("Bonus_items.ajo"), -1, true);
    ResourceLoader.getInstance();
    flushFrame();
    bigFont = new BitmapFont(readResource("BBC2_bigfont240.ajo"), -1);
    ResourceLoader.getInstance();
    flushFrame();
    currentFont = bigFont;
    smallFont = new BitmapFont(readResource("BBC2_Sbigfont240.ajo"), -1);
    ResourceLoader.getInstance();
    flushFrame();
    // Sound ids come from SoundManager.load and are used later by playMusicIfAllowed.
    getStorage();enterSongId = SoundManager.load(enterSong);
    getStorage();menuSongId = SoundManager.load(menuSong);
    musicLoaded = true;
    flushFrame();
    arrowSprite = new Sprite(readResource("Arrow.ajo"), -1, true);
    ResourceLoader.getInstance();
    flushFrame();
    // layoutLevel uses arrowOffset to leave room for the scroll arrows above and below a list.
    arrowOffset = (arrowSprite.getHeight(0) + 3);
    loadProgress = loadTotal;
    flushFrame();
    loading = false;
  }
  

  public static SoundManager getStorage()
  {
    // Returns the shared SoundManager; some callers call it only for that effect and then use
    // static SoundManager methods.
    return SoundManager.getInstance();
  }
  
  public final void loadMenuAssets()
  {
    input.clear();
    // Returns early when the menu assets are already loaded; input is still cleared so keys from
    // the previous screen are not acted on.
    if (mainLoaded) return;
    loading = true;
    loadTotal = 6;
    loadProgress = 0;
    flushFrame();
    String[] arrayOfString = { enterSong, menuSong, "UI_flat.ajo", "splash_bg.png", "title.png" };

    ResourceLoader.getInstance();
    flushFrame();
    ResourceLoader.getInstance();splashBg = ResourceLoader.loadImage("splash_bg.png");
    flushFrame();
    ResourceLoader.getInstance();titleImage = ResourceLoader.loadImage("title.png");
    flushFrame();
    worldIconSprite = new Sprite(readResource("UI_flat.ajo"), -1, true);
    worldIconAnim = new Animation(worldIconSprite);
    ResourceLoader.getInstance();
    flushFrame();
    // The menu song is loaded here only if loadMainAssets has not already done it, or if an
    // unloader has stopped the music since.
    if (!musicLoaded)
    {
      getStorage();menuSongId = SoundManager.load(menuSong);
      musicLoaded = true;
    }
    lastKeyTime = 0L;
    ResourceLoader.getInstance();
    flushFrame();
    obsFireSprite = new Sprite(readResource("Obs_fire.ajo"), -1, true);
    flowerSprite = new Sprite(readResource("CC_flower.ajo"), -1, true);
    iceSprite = new Sprite(readResource("Speeder_Ice.ajo"), -1, true);
    flushFrame();
    switchSprite = new Sprite(readResource("switch.ajo"), -1, true);
    fadeSprite = new Sprite(readResource("Fade.ajo"), -1, true);
    teleportSprite = new Sprite(readResource("Teleport.ajo"), -1, true);
    flushFrame();
    
    // Level.loadResources runs as part of the menu load, so level resources are in memory before
    // any level starts.
    Level.loadResources();
    flushFrame();
    loadProgress = loadTotal;
    flushFrame();
    mainLoaded = true;
    loading = false;
  }
  
  /**
   * Stops music only if menu assets were loaded, and clears mainLoaded so the next loadMenuAssets
   * reloads everything.
   */
  private void unloadGameImages()
  {
    splashBg = null;
    if (mainLoaded)
    {
      getStorage().stop();
      getStorage();musicLoaded = false;
      levelMusicLoaded = false;
    }
    worldIconSprite = null;
    worldIconAnim = null;
    titleImage = null;
    obsFireSprite = null;
    flowerSprite = null;
    iceSprite = null;
    switchSprite = null;
    fadeSprite = null;
    teleportSprite = null;
    mainLoaded = false;
  }
  
  private void loadLevelMap(String paramString)
  {
    input.clear();
    loading = true;
    loadTotal = 3;
    loadProgress = 0;
    flushFrame();
    // Loads the cutscene pictures from the given file, the surrounding frame, and an animation
    // over the pictures that drawCutscene steps through.
    cutsceneBg = new Sprite(readResource(paramString), -1, true);
    ResourceLoader.getInstance();
    flushFrame();
    cutsceneFrame = new Sprite(readResource("frame.ajo"), -1, true);
    ResourceLoader.getInstance();
    flushFrame();
    cutsceneAnim = new Animation(cutsceneBg);
    flushFrame();
    loadProgress = loadTotal;
    flushFrame();
    loading = false;
  }
  
  private void unloadLevelMap()
  {
    cutsceneFrame = null;
    cutsceneBg = null;
    cutsceneAnim = null;
  }
  
  private void loadLevelAssets(int i)
  {
    // levelLoading is set at the start and cleared on the early return and at the end, so
    // hideNotify can mark a pending resume if the canvas is hidden mid-load.
    levelLoading = true;
    input.clear();
    if (levelLoaded) {
      levelLoading = false;
      return;
    }
    loading = true;
    loadTotal = 20;
    loadProgress = 0;
    flushFrame();
    String[] arrayOfString = { "hero.ajo", "waycoins.ajo", "effect_break.ajo", "Ball_C_Changer.ajo", "Ball_C_Bomb.ajo", "Ball_Bomb.ajo", world1Song, world2Song, "Obs_fire.ajo", "effect_explosion.ajo", "effect_freeze.ajo", "effect_star.ajo", "UI.ajo", "UI_font_big.ajo", "UI_font_small.ajo", "flat_1.ajo", "flat_2.ajo", "flat_3.ajo", "flat_4.ajo", "Dialog.ajo", "Arrow_1.ajo" };

    ResourceLoader.getInstance();
    flushFrame();
    arrowSprite1 = new Sprite(readResource("Arrow_1.ajo"), -1, true);
    ResourceLoader.getInstance();
    flushFrame();
    dialogSprite = new Sprite(readResource("Dialog.ajo"), -1, true);
    ResourceLoader.getInstance();
    flushFrame();
    // The ground sprite depends on the tens of the level index: 0 to 9 use flat_1, 10 to 19
    // flat_2, 20 to 29 flat_3, and 30 or more flat_4; a negative index also uses flat_1.
    if (i <= 9)
    {
      flatSprite = new Sprite(readResource("flat_1.ajo"), -1, true);
      ResourceLoader.getInstance();
    }
    else if (i <= 19)
    {
      flatSprite = new Sprite(readResource("flat_2.ajo"), -1, true);
      ResourceLoader.getInstance();
    }
    else if (i <= 29)
    {
      flatSprite = new Sprite(readResource("flat_3.ajo"), -1, true);
      ResourceLoader.getInstance();
    }
    else
    {
      flatSprite = new Sprite(readResource("flat_4.ajo"), -1, true);
      ResourceLoader.getInstance();
    }
    flushFrame();
    heroSprite = new Sprite(readResource("hero.ajo"), -1, true);
    ResourceLoader.getInstance();
    flushFrame();
    heroAnim = new Animation(heroSprite);
    waycoinSprite = new Sprite(readResource("waycoins.ajo"), -1, true);
    ResourceLoader.getInstance();
    flushFrame();
    itemSprite = new Sprite(readResource("items.ajo"), -1, true);
    ResourceLoader.getInstance();
    flushFrame();
    breakSprite = new Sprite(readResource("effect_break.ajo"), -1, true);
    ResourceLoader.getInstance();
    flushFrame();
    freezeSprite = new Sprite(readResource("effect_freeze.ajo"), -1, true);
    ResourceLoader.getInstance();
    flushFrame();
    explosionSprite = new Sprite(readResource("effect_explosion.ajo"), -1, true);
    ResourceLoader.getInstance();
    explosionAnim = new Animation(explosionSprite);
    flushFrame();
    hudSprite = new Sprite(readResource("UI.ajo"), -1, true);
    ResourceLoader.getInstance();
    flushFrame();
    changerSprite = new Sprite(readResource("Ball_C_Changer.ajo"), -1, true);
    ResourceLoader.getInstance();
    flushFrame();
    bombSprite = new Sprite(readResource("Ball_C_Bomb.ajo"), -1, true);
    ResourceLoader.getInstance();
    flushFrame();
    ballBombSprite = new Sprite(readResource("Ball_Bomb.ajo"), -1, true);
    ResourceLoader.getInstance();
    flushFrame();
    starSprite = new Sprite(readResource("effect_star.ajo"), -1, true);
    ResourceLoader.getInstance();
    flushFrame();
    
    scoreFont = new BitmapFont(readResource("UI_font_big.ajo"), -1);
    ResourceLoader.getInstance();
    flushFrame();
    timerFont = new BitmapFont(readResource("UI_font_small.ajo"), -1);
    ResourceLoader.getInstance();
    flushFrame();
    if (!levelMusicLoaded)
    {
      String paramString;
      // Even tens use world1Song and odd tens world2Song: level 23 gives 2 (world1Song), level 15
      // gives 1 (world2Song). Win and lose songs load alongside.
      if (i / 10 % 2 == 0)
      {
        getStorage();paramString = world1Song;
      }
      else
      {
        getStorage();paramString = world2Song;
      }
      levelSongId = SoundManager.load(paramString);
      getStorage();winSongId = SoundManager.load(winSong);
      getStorage();loseSongId = SoundManager.load(loseSong);
      levelMusicLoaded = true;
    }
    lastKeyTime = 0L;
    ResourceLoader.getInstance();
    ResourceLoader.getInstance();
    flushFrame();
    loadProgress = loadTotal;
    flushFrame();
    levelLoaded = true;
    loading = false;
    levelLoading = false;
  }
  
  public final void unloadLevelAssets()
  {
    // Drops all level sprites and fonts, stops music only if level assets were loaded, and clears
    // levelLoaded so the next loadLevelAssets reloads everything.
    if (level != null) {
      Level.shooter = null;
    }
    flatSprite = null;
    heroSprite = null;
    heroAnim = null;
    waycoinSprite = null;
    itemSprite = null;
    breakSprite = null;
    hudSprite = null;
    arrowSprite1 = null;
    sparkSprite = null;
    if (levelLoaded)
    {
      getStorage().stop();
      getStorage();musicLoaded = false;
      levelMusicLoaded = false;
    }
    explosionSprite = null;
    explosionAnim = null;
    freezeSprite = null;
    changerSprite = null;
    bombSprite = null;
    ballBombSprite = null;
    obsFireSprite = null;
    flowerSprite = null;
    iceSprite = null;
    switchSprite = null;
    fadeSprite = null;
    teleportSprite = null;
    dialogSprite = null;
    scoreFont = null;
    timerFont = null;
    levelLoaded = false;
  }
  
  private static void loadLanguage(int paramInt, boolean paramBoolean)
  {
    // Saves the chosen index to settings only when asked to, then loads "lang" + language code +
    // ".dat" for the stored index.
    if (paramBoolean)
    {
      Mid.languageIndex = paramInt;
      Mid.saveSettings();
    }
    strings = readStringTable("lang" + Mid.languageCodes[Mid.languageIndex] + ".dat");
  }
  
  public static final String replaceAll(String paramString1, String paramString2, String paramString3)
  {
    // Returns the source unchanged when it or the search text is empty.
    if (paramString1.length() == 0) return paramString1;
    int i = paramString2.length();
    if (i == 0) { return paramString1;
    }
    StringBuffer localStringBuffer;
    
    int index = paramString1.indexOf(paramString2);
    // Appends the text before each match plus the replacement, then keeps only the remainder after
    // the match. For example, "a^b^" with "^" and "\n" gives "a\nb\n".
    for (localStringBuffer = new StringBuffer(); index != -1; index = paramString1.indexOf(paramString2)) {
      if (index != 0) {
        localStringBuffer.append(paramString1.substring(0, index - i + paramString2.length()) + paramString3);
      } else
        localStringBuffer.append(paramString3);
      paramString1 = paramString1.substring(index + i);
    }
    localStringBuffer.append(paramString1);
    return localStringBuffer.toString();
  }
  
  private static String[] readStringTable(String paramString)
  {
    try
    {
      byte[] arrayOfByte1 = ResourceLoader.getInstance().readBytes(paramString);
      Vector localVector = new Vector();
      ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(arrayOfByte1);
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
      int j;
      // Splits the bytes on line feeds and decodes each line as UTF-8; bytes after the last line
      // feed are added after the loop.
      while ((j = localByteArrayInputStream.read()) != -1)
      {
        if (j != 10)
          localByteArrayOutputStream.write(j);
        if (j == 10)
        {
          localVector.addElement(new String(localByteArrayOutputStream.toByteArray(), "UTF-8"));
          localByteArrayOutputStream.reset();
        }
      }
      if (localByteArrayOutputStream.size() > 0)
        localVector.addElement(new String(localByteArrayOutputStream.toByteArray(), "UTF-8"));
      String[] arrayOfString = new String[localVector.size()];
      for (int k = 0; k < localVector.size(); k++)
      {
        arrayOfString[k] = ((String)localVector.elementAt(k));
        // "^" marks a line break inside an entry, and a trailing carriage return from CRLF files
        // is removed.
        arrayOfString[k] = replaceAll(arrayOfString[k], "^", "\n");
        if (arrayOfString[k].endsWith("\r")) {
          arrayOfString[k] = arrayOfString[k].substring(0, arrayOfString[k].length() - 1);
        }
      }
      return arrayOfString;
    }
    catch (Exception localException) {}
    // Any failure while reading or decoding returns null instead of a partial table.
    return null;
  }

  /** Reads a resource, retrying up to ten times after freeing memory. */
  public static final byte[] readResource(String paramString)
  {
    // Returns null if all ten tries fail; catching Error as well means an OutOfMemoryError also
    // leads to garbage collection and another try.
    byte[] arrayOfByte = null;
    
    int j = 0;
    while (j < 10) {
      try
      {
        arrayOfByte = ResourceLoader.getInstance().readBytes(paramString);
      }
      catch (Error localError) {
        gcAndPause();
        j++;
        continue;
      }
      catch (Exception localException)
      {
        gcAndPause();
        j++;
        continue;
      }
      break;
    }
    return arrayOfByte;
  }

  /** Loads an image, retrying up to ten times after freeing memory. */
  public static final Image loadImage(String paramString)
  {
    // Uses the same ten-try scheme as readResource and returns null if every try fails.
    Image localImage = null;

    int j = 0;
    while (j < 10) {
      try
      {
        ResourceLoader.getInstance();localImage = ResourceLoader.loadImage(paramString);
      }
      catch (Error localError) {
        gcAndPause();
        j++;
        continue;
      }
      catch (Exception localException)
      {
        gcAndPause();
        j++;
        continue;
      }
      break;
    }
    return localImage;
  }

  private static void gcAndPause()
  {
    // Asks for garbage collection and waits 50 ms to give it time before the next try.
    System.gc();
    try
    {
      Thread.sleep(50L);
    }
    catch (Exception localObject)
    {
      localObject.printStackTrace();
    }
  }
  
  public final void showNotify()
  {
    // Clears keys pressed while hidden and pauses an active level. Resetting lastKeyTime lets the
    // next non-looping playMusicIfAllowed call start at once.
    hidden = false;
    if (input != null) {
      input.clear();
    }
    if ((Mid.canvas != null) && (level != null) && (phase == 2)) {
      Level.pause();
    }
    lastKeyTime = 0L;
  }
  
  public final void hideNotify()
  {
    // If a level is still loading, resumePending makes updateGame pause it once it reaches phase
    // 2; music stops and any open dialog gets selection -1.
    hidden = true;
    if (levelLoading) {
      resumePending = true;
    }
    getStorage().stop();
    if (input != null) {
      input.clear();
    }
    if ((Mid.canvas != null) && (level != null) && (phase == 2)) {
      Level.pause();
    }
    if (dialog != null) {
      dialog.selection = -1;
    }
  }
  
  public final void paint(Graphics g)
  {
    paintCurrent(g);
  }
  
  private void prepareInfoScreens()
  {
    // The soft-key title depends on infoFirst, linksEnabled and exitViaInfo, in that order.
    infoTitle = (Mid.infoFirst ? Mid.linksEnabled ? strings[37] : strings[254] : Mid.exitViaInfo ? strings[20] : strings[38]);
    loading = true;
    loadProgress = 0;
    loadTotal = 5;
    // There is one page per configured info screen plus a final page built here; the progress bar
    // counts those pages only when paging is enabled.
    int i = Mid.infoCount + 1;
    if (Mid.pagesEnabled)
    {
      loadTotal += i;
      flushFrame();
    }
    infoScreens = new InfoScreen[i];
    infoScreens[(i - 1)] = new InfoScreen();
    infoScreens[(i - 1)].title = strings[17];
    // Without links, the last page shows strings[271] with "$MGINFOURL" replaced by the info URL;
    // with links, its text depends on Mid.linkState and keepRunningAfterLink.
    if (!Mid.linksEnabled) {
      infoScreens[(i - 1)].body = replaceAll(strings[271], "$MGINFOURL", Mid.infoUrl);
    } else {
      infoScreens[(i - 1)].body = (Mid.linkState.equals("off") ? strings[272] : strings[273]);
      if (!Mid.keepRunningAfterLink)
      {
        infoScreens[(i - 1)].body = infoScreens[(i - 1)].body + strings[274];
      }
      infoScreens[(i - 1)].body = infoScreens[(i - 1)].body + strings[275];
    }
    infoScreens[(i - 1)].url = Mid.infoUrl;
    flushFrame();
    for (int j = 0; j < i - 1; j++)
    {
      infoScreens[j] = Mid.getInfoScreen(j);
      flushFrame();
    }
    infoIndex = 0;
    loading = false;
  }
  
  private static void clearInfoScreens()
  {
    infoScreens = null;
  }
  
  /** Draws a blinking triangle arrow pointing left (direction 1) or right. */
  private static void drawWipe(Graphics g, int x, int y, int color, byte direction, int size)
  {
    // Draws vertical lines that shrink by two each column toward the tip. Size 5 gives lines of 9,
    // 7, 5, 3 and 1 rows centred on y, and the arrow shows only in the second half of each second.
    int k = (size << 1) - 1;
    int m = 1;
    g.setColor(color);
    g.setClip(0, 0, 320, 213);
    if (direction == 1) {
      m = -1;
    }
    int top = y - size;
    if (lastFrameTime % 1000L > 500L) {
      while (k > 0)
      {
        g.drawLine(x, top, x, top + k - 1);
        k -= 2;
        top++;
        x += m;
      }
    }
  }
  
  private void drawInfoScreen(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, 320, 213);
    smallFont.drawString(g, infoScreens[infoIndex].title.toUpperCase(), 160, 21, 3);
    int top = 21 + smallFont.height;
    int height = 213 - top - 16;
    // A page with an image centres it at row 80 and narrows the text area to rows 127 to 190.
    if (infoScreens[infoIndex].image != null)
    {
      g.drawImage(infoScreens[infoIndex].image, 160, 80, 3);
      top = 127;
      height = 63;
    }
    bigFont.drawText(g, infoScreens[infoIndex].body.toUpperCase(), 2, top, 316, height, 17);
    // Page arrows appear only when paging is enabled and there is a page in that direction.
    if (Mid.pagesEnabled)
    {
      if (infoIndex > 0) {
        drawWipe(g, 10, 106, 16777215, (byte)1, 5);
      }
      if (infoIndex < infoScreens.length - 1) {
        drawWipe(g, 310, 106, 16777215, (byte)0, 5);
      }
    }
    drawSoftKeys(g, softKeys);
  }
  
  private void paintCurrent(Graphics g)
  {
    // Draws by priority: black when not running, the progress bar while loading, only the dialog
    // when one is open, otherwise the screen for gameState.
    if (!running)
    {
      g.setColor(-16777216);
      g.setColor(-16777216);
      g.fillRect(0, 0, 320, 213);
      return;
    }
    if (loading)
    {
      getStorage().stop();
      drawProgressBar(g);
      return;
    }
    if (dialog != null)
    {
      dialog.draw(g);
      return;
    }
    switch (gameState)
    {
    case 0: 
      drawMenuBackground(g);
      break;
    case 3: 
      drawSplash(g);
      break;
    case 1: 
      drawBackdrop(g);
      drawLevelSelect(g);
      break;
    case 4: 
      drawCutscene(g);
      break;
    case 5: 
      drawInfoScreen(g);
      break;
    case 2: 
      try
      {
        // Exceptions in the gameplay draw are ignored, so a failed frame does not stop painting.
        drawState(g);
      }
      catch (Exception localException) {}
    }
  }
  
  /** Renders the cutscene viewer: frame, current picture or its transition, and caption. */
  private void drawCutscene(Graphics g)
  {
    // The frame is drawn under and over the picture. The caption strings start at 260 for cg1.ajo
    // and at 264 otherwise, plus the step. The == test works because callers pass the same
    // interned string literal.
    g.setColor(0);
    g.setClip(0, 0, 320, 213);
    g.fillRect(0, 0, 320, 213);
    cutsceneFrame.draw(g, 0, nowMillis, 160, 106, 0, true);
    
    int s = cutsceneName == "cg1.ajo" ? 260 : 264;
    switch (cutsceneStep)
    {
    // Step 0 shows still frame 0; steps 1 to 3 first play transition frames 1, 3 and 5, then show
    // still frames 2, 4 and 6 with their captions.
    case 0: 
      cutsceneBg.draw(g, 0, nowMillis, 160, 106, 0, true);
      g.setClip(0, 0, 320, 213);
      bigFont.drawText(g, strings[s], 0, 142, 320, 71, 3);
      break;
    case 1: 
      if (cutsceneAnim.isFinished()) {
        cutsceneBg.draw(g, 2, nowMillis, 160, 106, 0, true);
        g.setClip(0, 0, 320, 213);
        bigFont.drawText(g, strings[(s + 1)], 0, 142, 320, 71, 3);
      } else {
        cutsceneAnim.draw(g, 1, nowMillis, 160, 106, false);
      }
      break;
    case 2: 
      if (cutsceneAnim.isFinished()) {
        cutsceneBg.draw(g, 4, nowMillis, 160, 106, 0, true);
        g.setClip(0, 0, 320, 213);
        bigFont.drawText(g, strings[(s + 2)], 0, 142, 320, 71, 3);
      } else {
        cutsceneAnim.draw(g, 3, nowMillis, 160, 106, false);
      }
      break;
    case 3: 
      if (cutsceneAnim.isFinished()) {
        cutsceneBg.draw(g, 6, nowMillis, 160, 106, 0, true);
        g.setClip(0, 0, 320, 213);
        bigFont.drawText(g, strings[(s + 3)], 0, 142, 320, 71, 3);
      } else {
        cutsceneAnim.draw(g, 5, nowMillis, 160, 106, false);
      }
      break;
    }
    g.setClip(0, 0, 320, 213);
    cutsceneFrame.draw(g, 1, nowMillis, 160, 106, 0, true);
    // Flags 0x10 and 0x20 make drawSoftKeys show strings[254] on the left and strings[269] on the
    // right.
    softKeys = 48;
    drawSoftKeys(g, softKeys);
  }
  
  /** Startup logo screen: dark fill, then the logo image, then dark fill again. */
  private void drawMenuBackground(Graphics g)
  {
    // menuReady becomes true only after a draw, so updateMenu starts timing the logo only once a
    // frame has been painted.
    menuReady = false;
    g.setColor(0);
    g.fillRect(0, 0, 320, 213);
    switch (titleStep)
    {
    case 0: 
      g.setColor(1118481);
      g.fillRect(0, 0, 320, 213);
      break;
    case 1: 
      if (Mid.showLogo) g.drawImage(zedImage, zedX, zedY, 20);
      break;
    case 2: 
      g.setColor(1118481);
      g.fillRect(0, 0, 320, 213);
    }
    menuReady = true;
  }
  
  private void drawSplash(Graphics g)
  {
    if (splashImage != null)
    {
      // The splash is drawn at its top-left corner with the flashing bar over it; nothing is drawn
      // until the image is loaded.
      g.drawImage(splashImage, 0, 0, 0);
      drawFlashingBar(g);
    }
  }
  
  private void drawLevelSelect(Graphics g)
  {
    // While the cheat is active, a marker is drawn under the header.
    if (cheatOn) {
      bigFont.drawText(g, ".", 0, 0 + textBarHeight, 320, textBarHeight, 3);
    }
    if (levelId != 0)
      if ((levelId == 12) || (levelId == 13) || (levelId == 14) || (levelId == 15))
      {
        g.setClip(0, 0, 320, 213);
        g.setColor(1855075);
        g.fillRect(0, 0, 320, textBarHeight);
        g.setColor(-1521393);
        g.drawLine(0, textBarHeight, 320, textBarHeight);
        smallFont.drawText(g, strings[257], 0, 0, 320, textBarHeight, 3);
      }
      else
      {
        g.setClip(0, 0, 320, 213);
        g.setColor(1855075);
        g.fillRect(0, 0, 320, textBarHeight);
        g.setColor(-1521393);
        g.drawLine(0, textBarHeight, 320, textBarHeight);
        smallFont.drawText(g, strings[levelId], 0, 0, 320, textBarHeight, 3);
      }
    int i = firstLineY;
    // Screen 11 is the world map: one centred title for the selected world plus the animated icon,
    // instead of a list.
    if (levelId == 11)
    {
      bigFont.drawString(g, strings[(12 + selectedWord)], 160, 106 - bigFont.height - bigFont.spacing, 17);
      
      drawWorldIcon(g);
    }
    else
    {
      for (int j = scrollStart; j <= scrollEnd; j++)
      {
        // The selected row first prepares the font with its text, then draws the highlight behind
        // it.
        if (j == selectedWord)
        {
          if (levelId == 4)
          {
            bigFont.prepare(Mid.languageNames[j].toCharArray(), 320);
          }
          else
          {
            bigFont.prepare(strings[currentWords[j]].toCharArray(), 320);
          }
          drawSelectedLevel(g, selectedWord, i);
        }
        g.setClip(0, 0, 320, 213);
        if (levelId == 4)
        {
          bigFont.drawString(g, Mid.languageNames[j], 160, i, 3);
        }
        else if ((levelId == 12) || (levelId == 13) || (levelId == 14) || (levelId == 15))
        {
          if (Level.challengeMode)
          {
            // Level entries beyond the unlocked limit use font style 1. With unlockedLevel 12,
            // entry 90 is level 14, which is greater than 12, so it is styled as locked.
            if (currentWords[j] - 76 <= Level.unlockedChallenge) {
              bigFont.setStyle(0);
            } else {
              bigFont.setStyle(1);
            }
            bigFont.drawString(g, strings[currentWords[j]], 160, i, 3);
          }
          else
          {
            if (currentWords[j] - 76 <= Level.unlockedLevel) {
              bigFont.setStyle(0);
            } else {
              bigFont.setStyle(1);
            }
            bigFont.drawString(g, strings[currentWords[j]], 160, i, 3);
          }
        }
        else if (levelId == 10)
        {
          // On screen 10, rows whose Overlay.itemStates value is 2 use style 0 and the others
          // style 1.
          bigFont.setStyle(Overlay.itemStates[j] == 2 ? 0 : 1);
          bigFont.drawString(g, strings[currentWords[j]], 160, i, 3);
        }
        else
        {
          bigFont.drawString(g, strings[currentWords[j]], 160, i, 3);
        }
        // Rows are bigFont.height + lineSpacing apart, starting at firstLineY from layoutLevel.
        i += bigFont.height + lineSpacing;
      }
    }
    drawArrows(g);
    drawSoftKeys(g, softKeys);
    
    // Screen 10 also shows a text panel for the selected entry under the list.
    if (levelId == 10) drawInfoText(g);
  }
  
  /** Resets the world-map animation to the first node of the player's world. */
  public static void resetWorldIcon()
  {
    // The starting frame is the first entry of the player's world row, and the font state is reset
    // along with the animation.
    pendingIcon = -1;
    worldIconAnim.reset();
    int i = Level.unlockedLevel / 10;
    previousIcon = 0;
    currentIcon = levelNodeWays[i][0];
    currentFont.reset();
  }
  
  private static void drawWorldIcon(Graphics g)
  {
    // While a transition is pending, its animation plays; when it finishes, the resting frame for
    // the new world is drawn in the same paint.
    if (pendingIcon != -1)
    {
      worldIconAnim.draw(g, pendingIcon, nowMillis, 160, 71, false);
      if (worldIconAnim.isFinished())
      {
        pendingIcon = -1;
        worldIconSprite.draw(g, currentIcon, nowMillis, 160, 71, 0, true);
      }
    }
    else
    {
      worldIconSprite.draw(g, currentIcon, nowMillis, 160, 71, 0, true);
    }
    // The caption under the icon is strings[249 + selectedWord]; arrows on both sides line up with
    // the icon's top edge.
    currentFont.drawChars(g, strings[(249 + selectedWord)].toCharArray(), 0, 114, 320, 72, 3);
    arrowSprite.draw(g, 3, nowMillis, 40, 71 - (worldIconSprite.getHeight(0) >> 1), 0, true);
    arrowSprite.draw(g, 2, nowMillis, 280, 71 - (worldIconSprite.getHeight(0) >> 1), 0, true);
  }
  
  public static void moveSelection(int paramInt)
  {
    worldIconAnim.reset();
    int i = Level.unlockedLevel / 10;
    previousIcon = currentIcon;
    currentIcon = levelNodeWays[i][paramInt];
    // Chooses the transition animation. Moving between frames 13 and 22 uses 12 or 23; otherwise
    // it is the frame one step from previousIcon toward the new one. From 5 to 8 plays 6, and an
    // unchanged icon keeps pendingIcon as it was.
    pendingIcon = ((currentIcon == 22) && (previousIcon == 13) ? 12 : (currentIcon == 13) && (previousIcon == 22) ? 23 : currentIcon > previousIcon ? previousIcon + 1 : currentIcon < previousIcon ? previousIcon - 1 : pendingIcon);
    currentFont.reset();
  }
  
  private static void drawInfoText(Graphics g)
  {
    drawPanel(g, 144, 53);
    // The panel text is strings[182 + selectedWord].
    currentFont.drawText(g, strings[(182 + selectedWord)], 0, 144, 320, 53, 3);
  }
  
  private static void drawArrows(Graphics g)
  {
    // The up arrow appears once the list has scrolled, and the down arrow while rows remain below
    // scrollEnd; x and y depend on the screen.
    if (scrollStart > 0) {
      int i;
      if (levelId == 0)
      {
        i = 235 - arrowSprite.getWidth(0);
        arrowSprite.draw(g, 1, nowMillis, i, textBarHeight + 2, 0, true);
      }
      else
      {
        i = 160 - (arrowSprite.getWidth(0) >> 1);
        arrowSprite.draw(g, 1, nowMillis, i, textBarHeight, 0, true);
      }
    }
    int j = currentWords.length;
    if (scrollEnd < j - 1)
    {
      int k;
      if (levelId == 0)
      {
        k = 235 - arrowSprite.getWidth(0);
        arrowSprite.draw(g, 0, nowMillis, k, 94 + (uiSprite.getHeight(7) - 6), 0, true);
      }
      else if (levelId == 10)
      {
        k = 160 - (arrowSprite.getWidth(0) >> 1);
        arrowSprite.draw(g, 0, nowMillis, k, 144, 0, true);
      }
      else
      {
        k = 160 - (arrowSprite.getWidth(0) >> 1);
        arrowSprite.draw(g, 0, nowMillis, k, 197, 0, true);
      }
    }
  }
  

  public static void drawBackdrop(Graphics g)
  {
    int j = stripeColors.length;
    // Four stripes come in from both the top and bottom, each 213 / 4 / 2 = 26 rows high; the last
    // fill covers rows 78 to 129 between the innermost stripes.
    int i = 213 / j / 2;
    int m;
    for (m = 0; m < j; m++)
    {
      g.setColor(stripeColors[m]);
      g.fillRect(0, m * i, 320, i);
      g.fillRect(0, 213 - (m + 1) * i, 320, i);
    }
    g.fillRect(0, (m - 1) * i, 320, i * 2);
    if (dialog != null)
    {
      // With a dialog open, the splash picture is skipped when it is not loaded or when the dialog
      // uses a font other than bigFont.
      if ((splashBg == null) || ((currentFont != bigFont) && (dialog.font == currentFont))) {
        return;
      }
      g.drawImage(splashBg, 0, 0, 0);
    }
    else if ((levelId == 7) || (levelId == 8) || (gameState == 2))
    {
      g.drawImage(backgroundImage, 0, 0, 20);
    }
    else if (levelId == 0)
    {
      g.drawImage(splashBg, 0, 0, 0);
      g.drawImage(titleImage, 160, 0, 17);
      uiSprite.draw(g, 7, nowMillis, 160, 91, 0, true);

      // On the main menu, the inside of frame 7 (3-pixel border) is filled with nine clipped
      // bands; each is drawn 5 rows taller than its step so rounding leaves no gaps.
      int x = (320 - uiSprite.getWidth(7)) / 2 + 3;
      int i2 = uiSprite.getWidth(7) - 6;
      int i3 = uiSprite.getHeight(7) - 6;
      int i1 = 94;
      g.setClip(x, 94, i2, i3);

      for (int stripe = 0; stripe < 9; stripe++)
      {
        switch (stripe)
        {
          case 0: g.setColor(3723992);
            break;
          case 1: g.setColor(2672848);
            break;
          case 2: g.setColor(2146504);
            break;
          case 3: g.setColor(1618616);
            break;
          case 4: g.setColor(1088176);
            break;
          case 5: g.setColor(1618616);
            break;
          case 6: g.setColor(2146504);
            break;
          case 7: g.setColor(2672848);
            break;
          case 8: g.setColor(3723992);
        }
        g.fillRect(x, i1, i2, i3 / 9 + 5);
        i1 += i3 / 9;
      }
    }
    else if (levelId == 11)
    {
      g.drawImage(splashBg, 0, 0, 0);
      drawPanel(g, 106, 88);
    }
    else
    {
      g.drawImage(splashBg, 0, 0, 0);
    }
  }
  

  private static void drawSelectedLevel(Graphics g, int index, int y)
  {
    // The highlight frame cycles 1 to 6 and the ball palette 0 to 5 by row index, so row 7 uses
    // frame 2 and palette 1.
    uiSprite.draw(g, index % 6 + 1, nowMillis, (320 - uiSprite.getWidth(1)) / 2, y - (uiSprite.getHeight(1) >> 1), 0, true);

    ballSprite.setPalette(index % 6);
    ballSprite.draw(g, 0, nowMillis, (320 - uiSprite.getWidth(1)) / 2 + ballSprite.getWidth(0) / 2 + 2, y + 0, 0, true);
  }
  

  public static void drawSoftKeys(Graphics g, int paramInt)
  {
    // The flags choose the labels. Left: 0x1 strings[36], else 0x10 strings[254]. Right, first
    // match wins: 0x2 strings[37], 0x4 strings[38], 0x8 strings[39], 0x20 strings[269].
    // loadLevel(12, 5) shows strings[36] and strings[38].
    g.setColor(1855075);
    g.fillRect(0, 197, 320, 16);
    g.setColor(-1521393);
    g.drawLine(0, 197, 320, 197);

    bigFont.setStyle(0);
    // Info mode without a dialog has its own labels: the link label only when links are enabled,
    // and infoTitle on the right.
    if ((gameState == 5) && (dialog == null))
    {
      if (Mid.linksEnabled) bigFont.drawString(g, strings[24], 2, 205, 6);
      bigFont.drawString(g, infoTitle, 318, 205, 10);
    }
    else if ((paramInt & 0x1) == 1)
    {
      if (dialog != null)
        bigFont.drawString(g, strings[36], 2, 205, 6);
      else if ((levelId == 12) || (levelId == 13) || (levelId == 14) || (levelId == 15))
      {
        // On level pages the select label shows only for unlocked entries: page * 10 +
        // selectedWord must not exceed the unlocked index for the current mode.
        int page = levelId - 12;
        if (Level.challengeMode)
        {
          if (selectedWord + page * 10 <= Level.unlockedChallenge) {
            bigFont.drawString(g, strings[36], 2, 205, 6);
          }
        }
        else if (selectedWord + page * 10 <= Level.unlockedLevel) {
          bigFont.drawString(g, strings[36], 2, 205, 6);
        }
      }
      else
      {
        bigFont.drawString(g, strings[36], 2, 205, 6);
      }
    }
    else if ((paramInt & 0x10) == 16) {
      bigFont.drawString(g, strings[254], 2, 205, 6);
    }
    if ((paramInt & 0x2) == 2) {
      bigFont.drawString(g, strings[37], 318, 205, 10);
    } else if ((paramInt & 0x4) == 4) {
      bigFont.drawString(g, strings[38], 318, 205, 10);
    } else if ((paramInt & 0x8) == 8) {
      bigFont.drawString(g, strings[39], 318, 205, 10);
    } else if ((paramInt & 0x20) == 32) {
      bigFont.drawString(g, strings[269], 318, 205, 10);
    }
  }
  
  private static void drawProgressBar(Graphics g)
  {
    g.setColor(-16777216);
    g.fillRect(0, 0, 320, 213);
    g.setColor(-26368);
    g.fillRect(4, 207, 320 - 8, 4);
    g.setColor(-16777216);
    g.fillRect(5, 208, 320 - 10, 2);
    g.setColor(-26368);
    // The filled width is loadProgress * 310 / loadTotal, so 3 of 12 gives 77 pixels; loaders set
    // loadTotal above zero before any flush.
    g.fillRect(5, 208, loadProgress * (320 - 10) / loadTotal, 2);
  }
  
  private void updateGame()
  {
    // Advances the fixed clock before input and state updates, so everything in this step sees the
    // same nowMillis.
    nowMillis += 30L;
    dispatchInput();
    switch (gameState)
    {
    case 0: 
      updateMenu();
      break;
    case 3: 
      updateSplash();
      break;
    case 1: 
      // Outside screen 7 the menu song keeps playing; resetting lastKeyTime when nothing is
      // playing lets it restart. Screen 7 stops music and marks the level music to restart.
      if ((levelId != 7) && (!loading))
      {
        getStorage();
        int current = SoundManager.currentSound();
        getStorage();
        if (current == -1) {
          lastKeyTime = 0L;
        }
        playMusicIfAllowed(menuSongId, 23000, true);
      }
      else if ((levelId == 7) && (!loading))
      {
        getStorage().stop();
        Level.restartMusic = true;
      }
      break;
    case 2: 
      // A resume delayed by hiding during a load is handled here: the level is paused once and is
      // not updated in that step.
      if (resumePending && (phase == 2))
      {
        Level.pause();
        resumePending = false;
      }
      else
      {
        try
        {
          level.update();
        }
        catch (Exception localException) {}
        // Level music runs only while the phase is below 3 and no load or resume is pending;
        // restartMusic forces a fresh start once.
        if ((!resumePending) && (!loading) && (phase < 3))
        {
          if (Level.restartMusic)
          {
            playMusicIfAllowed(levelSongId, 0, true);
            Level.restartMusic = false;
          }
          else
          {
            playMusicIfAllowed(levelSongId, 22000, true);
          }
        }
      }
      break;
    }
    Overlay.update();
  }
  
  /** Records a sub-state timestamp and advances the title step. */
  private static void advanceState(int paramInt)
  {
    // lastStateTime is taken from the fixed clock, so the logo hold is measured in update steps.
    lastStateTime = nowMillis;
    titleStep += paramInt;
  }
  
  /** Startup sequence: load and show the logo, hold it for three seconds, then load the game. */
  private void updateMenu()
  {
    // Step 2 ends by moving gameState to 1, so it runs only once.
    switch (titleStep)
    {
    case 0: 
      loadGameImages();
      advanceState(1);
      break;
    case 1: 
      if ((menuReady) && (nowMillis - lastStateTime > 3000L)) {
        advanceState(1);
      }
      break;
    case 2: 
      loadMainAssets();
      input.clear();
      startLevelSkipped();
      cutsceneEndTime = (nowMillis + 5000L);
    }
  }
  
  private void updateSplash()
  {
    // cutsceneEndTime is set 5000 ms ahead before this mode starts, so the splash closes by itself
    // after five seconds.
    if (nowMillis > cutsceneEndTime) {
      startGameSplash();
    }
  }
  
  /** Transitions from the splash screen into the main menu. */
  private void startGameSplash()
  {
    // Opens menu screen 0 with soft-key flag 0x1.
    unloadTitleImages();
    unloadSplash();
    input.clear();
    gameState = 1;
    loadLevel((byte)0, (byte)1);
  }
  
  /** Loads the menu assets and the language, then opens the sound or language menu. */
  private void startLevelSkipped()
  {
    // A language index of -1 means none chosen yet: language 0 is loaded without saving and screen
    // 4 opens; otherwise the saved language is loaded and screen 3 opens.
    loadMenuAssets();
    byte j;
    if (Mid.languageIndex != -1)
    {
      loadLanguage(Mid.languageIndex, true);
      j = 3;
    } else {
      Mid.languageIndex = 0;
      loadLanguage(Mid.languageIndex, false);
      j = 4;
    }
    loadLevel(j, (byte)1);
    input.clear();
    gameState = 1;
  }
  
  public final void loadLevel(byte paramByte1, byte paramByte2)
  {
    // Flag 0x4 pushes the current screen so Back returns to it, except that opening screen 11
    // resets the stack to a single entry for screen 0. Without 0x4 the stack is emptied.
    if ((paramByte2 & 0x4) == 4)
    {
      if (paramByte1 == 11)
      {
        saveDepth = 0;
        saveLevels[saveDepth] = 0;
        saveFlags[saveDepth] = 1;
        savePos[saveDepth] = 0;
      }
      else
      {
        saveLevel();
      }
    } else
      saveDepth = -1;
    selectedWord = 0;
    scrollStart = 0;
    levelId = paramByte1;
    currentWords = levelWordIds[paramByte1];
    // The same flags become the soft-key mask used by drawSoftKeys.
    softKeys = paramByte2;
    layoutLevel();
  }
  

  private static void setMode(byte paramByte)
  {
    gameState = paramByte;
  }
  
  private static void setPhase(byte paramByte)
  {
    phase = paramByte;
  }
  
  private void restoreLevel()
  {
    // Pops one entry and unpacks scroll and selection; screen 2 always reopens at its first row.
    scrollStart = savePos[saveDepth] >> 4;
    levelId = saveLevels[saveDepth];
    selectedWord = levelId == 2 ? 0 : savePos[saveDepth] & 0xF;
    currentWords = levelWordIds[saveLevels[saveDepth]];
    softKeys = saveFlags[saveDepth];
    layoutLevel();
    saveDepth -= 1;
  }
  

  private void layoutLevel()
  {
    // The main menu uses a 91-row header; other screens use smallFont.height + 2 with a floor of
    // 13.
    textBarHeight = (levelId == 0 ? 91 : 13 < smallFont.height + 2 ? smallFont.height + 2 : 13);
    int i;
    if (levelId == 0)
    {
      menuTopY = textBarHeight;
      i = uiSprite.getHeight(7);
    }
    else if (levelId == 10)
    {
      menuTopY = 0 + textBarHeight + arrowOffset;
      i = 213 - menuTopY - 16 - arrowOffset;
      i -= 53;
    }
    else
    {
      menuTopY = 0 + textBarHeight + arrowOffset;
      i = 213 - menuTopY - 16;
      i -= arrowOffset;
    }
    listHeight = i;
    // Sizes and centres the list. With header 16 and arrowOffset 10, menuTopY is 26 and listHeight
    // 161; rows of 16 + 10 give 6 rows, a 146-row block, and firstLineY = 26 + 7 + 8 = 41.
    visibleRows = (listHeight / (bigFont.height + lineSpacing));
    if (visibleRows > currentWords.length) {
      visibleRows = currentWords.length;
    }
    int j = visibleRows * (bigFont.height + lineSpacing) - lineSpacing;
    firstLineY = (menuTopY + ((listHeight - j) >> 1) + bigFont.height / 2);
    clampScroll(currentWords.length);
  }
  
  private void saveLevel()
  {
    // Pushes the current screen. The byte cast and the & 0xF mask keep only the low nibble of the
    // selection, and scrollStart must stay below 8 to remain positive.
    saveDepth += 1;
    saveLevels[saveDepth] = levelId;
    saveFlags[saveDepth] = softKeys;
    savePos[saveDepth] = ((byte)(scrollStart << 4));
    savePos[saveDepth] |= (byte)(selectedWord & 0xF);
  }
  

  private static void clampScroll(int paramInt)
  {
    // The window ends visibleRows - 1 past scrollStart but never past the last entry.
    scrollEnd = (scrollStart + visibleRows - 1);
    if (scrollEnd > paramInt - 1) {
      scrollEnd = paramInt - 1;
    }
  }
  
  public final void playMusicIfAllowed(int paramInt1, int paramInt2, boolean paramBoolean)
  {
    // Nothing plays while sound is off or the canvas is hidden.
    if ((!Mid.soundOn) || (hidden)) {
      return;
    }
    // Looping requests start only when the player is idle, so repeated calls each update do not
    // restart the song. One-shot requests replay only after paramInt2 ms since the last one, and 0
    // or -1 passes whenever at least 1 ms has elapsed.
    if (paramBoolean)
    {
      if (getStorage().idle)
      {
        getStorage().stop();
        getStorage().play(paramInt1, true);
        getStorage().idle = false;
      }
    }
    else if (System.currentTimeMillis() - lastKeyTime > paramInt2)
    {
      getStorage().stop();
      getStorage().play(paramInt1, false);
      
      lastKeyTime = System.currentTimeMillis();
    }
  }
  
  public final void keyPressed(int paramInt)
  {
    input.keyPressed(paramInt);
  }
  
  public final void keyReleased(int paramInt) {
    input.keyReleased(paramInt);
  }
  
  public final void pointerPressed(int x, int y) {}
  
  public final void pointerReleased(int x, int y) {
    // Releasing the pointer during phase 2 resets Level.pointerState to 0.
    if (phase == 2) {
      Level.pointerState = 0;
    }
  }
  
  public final void pointerDragged(int x, int y) {}
  
  /** Handles queued keys on the menu screens. */
  private void processInput()
  {
    // State 1 in KeyInput stops handling for this step. Characters \000 to \006 come from KeyInput
    // as navigation keys alongside the digit keys; every key also feeds the cheat detector.
    while (input.hasKeys)
    {
      char key = input.nextKey();
      if (input.state == 1) break;
      handleKey(key);
      switch (key)
      {
      case '\000': 
      case '\002': 
      case '5': 
        // Select runs the action whose id is the selected string index.
        handleMenuAction(currentWords[selectedWord]);
        break;
      case '\001': 
        switch (gameState)
        {
        case 1: 
          if (saveDepth >= 0)
          {
            restoreLevel();
          }
          break;
        }
        break;
      case '\005': 
      case '2': 
        // On the world map, up and down return at once, and any remaining keys wait for the next
        // step.
        if (levelId == 11) {
          return;
        }
        selectedWord -= 1;
        if (selectedWord < 0) {
          selectedWord = 0;
        }
        // Scrolls up when the selection reaches the top visible row.
        if (selectedWord <= scrollStart)
        {
          scrollStart -= 1;
          if (scrollStart < 0) { scrollStart = 0;
          }
          clampScroll(currentWords.length);
        }
        break;
      case '\006': 
      case '8': 
        if (levelId == 11) {
          return;
        }
        int j = currentWords.length;
        if (j != 0) selectedWord = ((selectedWord + 1 < j ? selectedWord + 1 : j - 1));
        // Scrolls down when the selection reaches the last visible row and more entries follow.
        // With 10 entries and 6 rows, moving to row 5 gives scrollStart 1 and scrollEnd 6.
        if ((selectedWord >= scrollEnd) && (j > scrollEnd + 1))
        {
          scrollStart = ((scrollStart + 1 < j - visibleRows ? scrollStart + 1 : j - visibleRows));
          clampScroll(j);
        }
        break;
      case '\003': 
      case '4': 
        if (levelId == 11)
        {
          // Left steps back through the unlocked worlds, wrapping to world 3 only when all four
          // are open, since row i of levelNodeWays has i + 1 columns.
          int i = Level.unlockedLevel / 10;

          selectedWord -= 1;
          if (selectedWord < 0) {
            selectedWord = (i == 3 ? 3 : 0);
          }
          moveSelection(selectedWord);
        }
        break;
      case '\004': 
      case '6': 
        if (levelId == 11)
        {
          int k = Level.unlockedLevel / 10;

          selectedWord += 1;
          // Right past the last unlocked world wraps to 0 only when all four are open; otherwise
          // it stays on the last one.
          if (selectedWord > k) {
            selectedWord = (k == 3 ? 0 : k);
          }
          moveSelection(selectedWord);
        }
        break;
      }
    }
  }
  

  private void handleDialogKeys()
  {
    while (input.hasKeys)
    {
      char key = input.nextKey();
      if (input.state == 1) { break;
      }
      switch (key)
      {
      case '\000': 
      case '\002': 
      case '5': 
        // Select moves to the next picture; after step 3, cg1.ajo starts the current level, and
        // any other cutscene shows two dialogs and returns to the world map with menu assets
        // reloaded.
        if (cutsceneStep == 3)
        {
          if (cutsceneName == "cg1.ajo")
          {
            unloadLevelMap();
            startLevelIndex(Level.currentLevel);
          }
          else
          {
            Dialog.show(0, 1, strings[49].toCharArray(), "".toCharArray(), bigFont, this, 1);
            String str1 = replaceAll(String.valueOf(strings[33]), "~", Mid.versionText);
            Dialog.show(0, 1, (String.valueOf(strings[32]) + str1).toCharArray(), strings[19].toCharArray(), bigFont, this, 4);
            unloadLevelMap();
            Mid.canvas.loadMenuAssets();
            gameState = 1;
            Mid.canvas.loadLevel((byte)11, (byte)5);
          }
        }
        else
        {
          cutsceneStep += 1;
          cutsceneAnim.reset();
        }
        input.clear();
        break;
      case '\001': 
        // Back skips the rest of the cutscene and starts the current level.
        unloadLevelMap();
        startLevelIndex(Level.currentLevel);
      }
    }
  }
  
  private void handleWaitKeys()
  {
    while (input.hasKeys) {
      char key = input.nextKey();
      // Key 1 stops reading keys; select keys end the splash at once.
      if (key == 1) {
        break;
      }
      switch (key)
      {
      case '\002': 
      case '5': 
        startGameSplash();
      }
    }
  }
  
  /** Runs the action bound to the selected menu item. */
  private void handleMenuAction(int actionId)
  {
    // On the language screen, select loads and saves that language, then returns to the previous
    // screen, or opens screen 3 if there is none.
    if (levelId == 4)
    {
      loadLanguage(selectedWord, true);
      if (saveDepth < 0) {
        loadLevel((byte)3, (byte)1);
        return;
      }
      restoreLevel();
      return;
    }
    switch (actionId)
    {
    case 1: 
      openWorldMap();
      return;
    case 2: 
      openHelp();
      return;
    case 3: 
      openStore();
      return;
    case 4: 
      openSettings();
      return;
    case 5: 
      openMode5();
      return;
    case 6: 
      openQuit();
      return;
    case 9: 
      openMode9();
      return;
    case 10: 
      openMode10();
      return;
    case 12: 
      loadLevel((byte)12, (byte)5);
      return;
    case 13: 
      loadLevel((byte)13, (byte)5);
      return;
    case 14: 
      loadLevel((byte)14, (byte)5);
      return;
    case 15: 
      loadLevel((byte)15, (byte)5);
      return;
    case 16: 
      openMode6();
      return;
    case 17: 
      openInfoScreens();
      return;
    case 19: 
      openLevelInfo();
      return;
    case 20: 
      confirmQuit();
      return;
    case 21: 
      openInfo();
      return;
    case 22: 
      openTeaser();
      return;
    case 24: 
      onPlayAction();
      return;
    case 25: 
      onResume();
      return;
    case 26: 
      return;
    case 27: 
      return;
    case 28: 
      openTipsA();
      return;
    case 29: 
      openTipsB();
      return;
    case 34: 
      resetGame();
      break;
    case 35: 
      resetGame2();
      return;
    case 76: case 77: case 78: case 79: case 80: case 81: case 82: case 83: case 84: case 85: 
    case 86: case 87: case 88: case 89: case 90: case 91: case 92: case 93: case 94: case 95: 
    case 96: case 97: case 98: case 99: case 100: case 101: case 102: case 103: case 104: case 105: 
    case 106: case 107: case 108: case 109: case 110: case 111: case 112: case 113: case 114: case 115: 
      // Entries 76 to 115 are levels 0 to 39. Unlocked ones start in the current mode, and locked
      // ones do nothing.
      if (Level.challengeMode) {
        if (actionId - 76 <= Level.unlockedChallenge) {
          startLevelFromSave(actionId - 76);
          return;
        }
        break;
      }
      if (actionId - 76 <= Level.unlockedLevel) {
        startLevelIndex(actionId - 76);
        return;
      }
      break;
    case 120: 
      openCredits();
      return;
    case 121: 
      resumeGame();
      return;
    case 243: 
      openTeaserTwo();
      return;
    case 246: 
      openSettingsAlt();
      return;
    default: 
      break;
    }
  }
  

  private void onPlayAction()
  {
    // Sets sound on; the matching action in onResume is the same except that it turns sound off
    // and stops playback.
    Mid.soundOn = true;
    if (Mid.infoFirst)
    {
      gameState = 5;
      prepareInfoScreens();
      return;
    }
    // Returns to the stacked screen when there is one; otherwise the splash starts with the entry
    // song.
    if (saveDepth >= 0)
    {
      restoreLevel();
      if ((gameState != 2) && (levelId != 8)) {
        playMusicIfAllowed(menuSongId, 0, true);
      }
    } else {
      loadSplash();
      input.clear();
      gameState = 3;
      cutsceneEndTime = (nowMillis + 5000L);
      playMusicIfAllowed(enterSongId, 0, false);
    }
    // Back in gameplay or on screen 8, the level song plays as a one-shot.
    if ((gameState == 2) || (levelId == 8)) {
      playMusicIfAllowed(levelSongId, 0, false);
    }
  }
  
  private void onResume()
  {
    Mid.soundOn = false;
    getStorage().stop();
    if (Mid.infoFirst)
    {
      gameState = 5;
      prepareInfoScreens();
      return;
    }
    if (saveDepth >= 0) {
      restoreLevel();
      return;
    }
    loadSplash();
    input.clear();
    gameState = 3;
    cutsceneEndTime = (nowMillis + 5000L);
  }
  
  private void openMode5() {
    loadLevel((byte)5, (byte)5);
  }
  
  private void openMode9() {
    loadLevel((byte)9, (byte)5);
  }
  
  private void openQuit()
  {
    // Dialog.show takes a selection of layout codes, the title and body text, the font and this
    // canvas; elsewhere a return of 1 is treated as confirmation.
    Dialog.show(10, 1, "".toCharArray(), strings[6].toCharArray(), bigFont, this, 4);
  }
  
  private void openMode10()
  {
    // Screen 10 opens with flag 0x4, so Back returns to the screen that opened it.
    loadLevel((byte)10, (byte)4);
  }
  
  private void openHelp()
  {
    loadLevel((byte)2, (byte)5);
  }
  
  private void openTipsA()
  {
    Dialog.show(0, 1, strings[30].toCharArray(), strings[28].toCharArray(), bigFont, this, 4);
  }
  
  private void openCredits()
  {
    Dialog.show(6, 1, strings[47].toCharArray(), strings[46].toCharArray(), bigFont, this, 4);
  }
  

  private void openTeaserTwo()
  {
    Dialog.show(11, 1, strings[242].toCharArray(), strings[243].toCharArray(), bigFont, this, 4);
  }
  

  private void openTipsB()
  {
    Dialog.show(0, 1, strings[31].toCharArray(), strings[29].toCharArray(), bigFont, this, 4);
  }
  
  private void openLevelInfo()
  {
    // "~" in strings[33] is replaced by the version text, and strings[32] is put in front.
    String str1 = replaceAll(String.valueOf(strings[33]), "~", Mid.versionText);
    Dialog.show(0, 1, (String.valueOf(strings[32]) + str1).toCharArray(), strings[19].toCharArray(), currentFont, this, 4);
  }
  
  private void openMode6()
  {
    loadLevel((byte)6, (byte)5);
  }
  
  /** Runs the input handler of the current game state. */
  private void dispatchInput()
  {
    if (input == null) {
      return;
    }
    // Exceptions from level input handling are ignored, like those from the level update and draw.
    switch (gameState)
    {
    case 1: 
      processInput();
      return;
    case 2: 
      try
      {
        level.handleInput();
      }
      catch (Exception localException) {}
      return;
    case 3: 
      handleWaitKeys();
      return;
    case 4: 
      handleDialogKeys();
      return;
    case 5: 
      // Each info key in state 0 is handled, and keys in state 0 or 1 are marked -100 once seen.
      while (input.hasKeys)
      {
        char key = input.nextKey();
        switch (input.state)
        {
        case 0: 
          handleKeyCode(key);
          input.state = -100;
          break;
        case 1: 
          input.state = -100;
          break;
        default: 
          break;
        }
      }
      break;
    }
  }
  
  public static void stopGame()
  {
    // -1 matches no case in the update, draw or input switches, so after this the loop only sleeps
    // until running is false.
    input.clear();
    getStorage().stop();
    gameState = -1;
  }
  
  private void launchUrl(String paramString) throws Exception
  {
    ((MIDlet)Mid.instance).platformRequest(paramString);
    if (!Mid.keepRunningAfterLink)
    {
      running = false;
      drewFrame = false;
      stopGame();
      Mid.instance.exitApp();
    }
  }
  
  private void handleKeyCode(char paramChar)
  {
    // With paging enabled, left and right move between pages, clamped to the first and last page.
    if ((Mid.pagesEnabled) && ((paramChar == '4') || (paramChar == '\003')))
    {
      infoIndex = Math.max(0, infoIndex - 1);
      return;
    }
    if ((Mid.pagesEnabled) && ((paramChar == '6') || (paramChar == '\004')))
    {
      infoIndex = Math.min(infoScreens.length - 1, infoIndex + 1);
      return;
    }
    // Select opens the current page's URL when links are enabled, and failures are ignored.
    if ((paramChar == '5') || (paramChar == 0) || (paramChar == 2)) {
      if (Mid.linksEnabled) {
        try
        {
          launchUrl(infoScreens[infoIndex].url);
        }
        catch (Exception localException) {}
      }
    }
    else if (paramChar == '\001') {
      // Back leads to the main menu, to a quit question (exitViaInfo), or back to the stacked
      // screen (infoFirst), checked in that order.
      if (Mid.infoBackToMenu)
      {
        gameState = 1;
        clearInfoScreens();
        loadMenuAssets();
        loadLevel((byte)0, (byte)1);
        playMusicIfAllowed(menuSongId, -1, true);
      }
      else if (Mid.exitViaInfo)
      {
        infoTitle = strings[25];
        if (Dialog.show(1, 1, strings[42].toCharArray(), null, smallFont, this, 3) != 1)
        {
          clearInfoScreens();
          gameState = 1;
          loadMenuAssets();
          loadLevel((byte)0, (byte)1);
          playMusicIfAllowed(menuSongId, -1, true);
        }
        else
        {
          running = false;
        }
      }
      else if (Mid.infoFirst)
      {
        clearInfoScreens();
        gameState = 1;
        loadMenuAssets();
        if (saveDepth >= 0)
        {
          restoreLevel();
        }
        else
        {
          loadLevel((byte)0, (byte)1);
        }
      }
    }
  }
  
  private void openStore()
  {
    // Screen 7 leads to screen 8, and any other screen to screen 3.
    loadLevel(levelId == 7 ? (byte)8 : (byte)3, (byte)5);
  }
  
  private void openSettings()
  {
    loadLevel((byte)4, (byte)5);
  }
  
  private void openWorldMap()
  {
    Level.challengeMode = false;
    // Level -1 means no level played yet: the cg1.ajo cutscene runs first while tutorial flag 0 is
    // not -1, otherwise level -1 starts directly.
    if (Level.currentLevel == -1)
    {
      if (Level.tutorialFlags[0] != -1)
      {
        loadCutscene("cg1.ajo");
        return;
      }
      startLevelIndex(Level.currentLevel);
      return;
    }
    loadLevel((byte)1, (byte)5);
  }
  
  /** Frees the level and menu assets and shows the given cutscene. */
  public final void loadCutscene(String str_)
  {
    // Level and menu assets are unloaded before the cutscene loads, so only the cutscene pictures
    // are held.
    cutsceneName = str_;
    cutsceneStep = 0;
    getStorage().stop();
    unloadLevelAssets();
    unloadGameImages();
    loadLevelMap(cutsceneName);
    setMode((byte)4);
  }
  
  private void openSettingsAlt()
  {
    Level.challengeMode = true;
    resetWorldIcon();
    loadLevel((byte)11, (byte)5);
  }
  
  private void startLevelFromSave(int paramInt)
  {
    // Starts a level in challenge mode, building the Level with the extra true argument and the
    // raw index.
    getStorage().stop();
    unloadGameImages();
    loadLevelAssets(paramInt);
    setMode((byte)2);
    setPhase((byte)1);
    Level.freshStart = true;
    level = new Level(this, paramInt, true);
  }
  
  private void openInfo()
  {
    // Confirming resets progress and starts from the beginning, through the opening cutscene if
    // tutorial flag 0 is not -1.
    if (Dialog.show(1, 1, strings[23].toCharArray(), strings[22].toCharArray(), bigFont, this, 3) == 1) {
      Level.resetProgress();
      if (Level.tutorialFlags[0] != -1)
      {
        loadCutscene("cg1.ajo");
        return;
      }
      Level.currentLevel = -1;
      startLevelIndex(Level.currentLevel);
    }
  }
  
  private void openTeaser()
  {
    Level.challengeMode = false;
    resetWorldIcon();
    loadLevel((byte)11, (byte)5);
  }
  
  private void openInfoScreens()
  {
    // Pushes the current screen so Back can return to it through restoreLevel.
    saveLevel();
    gameState = 5;
    getStorage().stop();
    prepareInfoScreens();
  }
  
  private void confirmQuit()
  {
    // When exiting goes through the info pages, those pages open instead of the quit question.
    if (Mid.exitViaInfo)
    {
      gameState = 5;
      prepareInfoScreens();
      return;
    }
    if (Dialog.show(1, 1, strings[42].toCharArray(), strings[20].toCharArray(), bigFont, this, 3) == 1) {
      running = false;
      return;
    }
    loadLevel((byte)0, (byte)1);
  }
  
  private void resetGame2()
  {
    // Confirming clears the saved game and challenge mode, unloads level assets and returns to a
    // fresh main menu with an empty back stack.
    if (Dialog.show(1, 1, strings[256].toCharArray(), "".toCharArray(), bigFont, this, 3) == 1)
    {
      Level.clearSave();
      Level.hasSavedGame = false;
      Level.challengeMode = false;
      unloadLevelAssets();
      loadMenuAssets();
      gameState = 1;
      saveDepth = -1;
      loadLevel((byte)0, (byte)1);
    }
  }
  
  private static void resetGame()
  {
    Level.clearRecords();
  }
  
  private void resumeGame()
  {
    // Runs only if confirmed and a saved game exists. The fixed clock and level start time return
    // to the saved time, play resumes in phase 2, and resumeTime is moved 500 ms back only if it
    // was set.
    if ((Dialog.show(1, 1, strings[255].toCharArray(), "".toCharArray(), bigFont, this, 3) == 1) && (Level.hasSavedGame))
    {
      Level.hasSavedGame = false;
      nowMillis = Level.savedTime;
      gameState = 2;
      phase = 2;
      Level.levelStartTime = nowMillis;
      stage = 1;
      Level.restoreState();
      if (resumeTime != 0L) {
        resumeTime = nowMillis - 500L;
      }
      Level.resume();
    }
  }
  
  private void startLevelIndex(int paramInt)
  {
    Level.currentLevel = paramInt;
    getStorage().stop();
    unloadGameImages();
    // Index -1 resets progress and the save; other indices are stored one less before the Level is
    // built (choosing 5 stores 4). loadLevelAssets gets the original index.
    if (paramInt == -1) {
      Level.resetProgress();
      Level.clearSave();
    } else {
      Level.currentLevel -= 1;
    }
    loadLevelAssets(paramInt);
    setMode((byte)2);
    setPhase((byte)1);
    Level.freshStart = true;
    level = new Level(this);
  }
  
  /** Cheat-code detector: a full match of the key sequence unlocks all levels. */
  private void handleKey(char paramChar)
  {
    // Matching runs only while cheats are enabled and not yet active; a wrong key restarts from
    // the first character without checking that key again. A full match unlocks up to index 39.
    if ((cheatOn) || (!Mid.cheatsEnabled))
      return;
    if (paramChar == cheatCode[cheatPos])
    {
      cheatPos += 1;
      if (cheatPos == cheatCode.length)
      {
        cheatOn = true;
        cheatPos = 0;
        Level.unlockedLevel = 39;
      }
    } else {
      cheatPos = 0;
    }
  }
  
  public final void runGameLoop()
  {
    input.clear();
    
    lastFrameTime = System.currentTimeMillis();
    frameAccum = 0;
    
    running = true;
    while (running)
    {
      drewFrame = false;
      frameAccum = ((int)(frameAccum + frameDelta()));
      while ((frameAccum >= 30) && (running))
      {
        drewFrame = true;
        if (!hidden) {
          try
          {
            updateGame();
          }
          catch (Exception localException) {}
        }
        frameAccum -= 30;
      }
      if (drewFrame)
      {
        repaint();
        serviceRepaints();
      }
      try
      {
        // The short sleep keeps the loop from using the whole CPU between steps.
        Thread.sleep(5L);
      }
      catch (InterruptedException localException)
      {
        localException.printStackTrace();
      }
    }
    input.clear();
  }
  
  /**
   * Computes the frame delta, clamped to 60 ms; after a gap of more than four
   * seconds the canvas is hidden and shown again.
   */
  public static long frameDelta()
  {
    // totalElapsed adds the unclamped delta, while the returned value is capped at 60 ms, so at
    // most two steps run after a stall.
    long j;
    
    long l1 = (j = System.currentTimeMillis()) - lastFrameTime;
    
    lastFrameTime = j;
    
    totalElapsed += l1;
    if ((l1 > 4000L) && (Mid.canvas != null))
    {
      Mid.canvas.hideNotify();
      Mid.canvas.showNotify();
    }
    return l1 < 60L ? l1 : 60L;
  }
  
  public static String[] split(String paramString, char paramChar)
  {
    Vector localVector = new Vector();
    String str = null;
    int index;
    int i = 0;
    
    // Splits on every separator and turns empty fields into null; "a,,b" gives {"a", null, "b"},
    // and a trailing separator adds a final null.
    for (index = paramString.indexOf(paramChar); index >= 0; index = paramString.indexOf(paramChar, i)) {
      str = paramString.substring(i, index);
      if (str.equals("")) str = null;
      localVector.addElement(str);
      i = index + 1;
    }
    str = paramString.substring(i, paramString.length());
    if (str.equals("")) str = null;
    localVector.addElement(str);
    
    String[] arrayOfString = new String[localVector.size()];
    for (int j = 0; j < arrayOfString.length; j++) {
      arrayOfString[j] = ((String)localVector.elementAt(j));
    }
    return arrayOfString;
  }
  
  /**
   * One info page: title and body are upper-cased when drawn, image is optional and changes the
   * layout, and url is what select opens.
   */
  public static final class InfoScreen {
    public String title = null;
    public String body = null;
    public String url = null;
    public Image image = null;
  }
}
