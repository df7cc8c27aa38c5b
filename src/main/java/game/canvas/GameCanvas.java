package game.canvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import z.playw.bubbleboom.Mid;

public final class GameCanvas extends Canvas {
   public static MessageBox currentDialog = null;
   public static byte currentScreen = 0;
   public static byte gameMode = 0;
   public static byte gameState = 0;
   public static byte resumeFlag = 0;
   public static Image zedImage;
   public static int zedX;
   public static int zedY;
   public static int zedHeight;
   public static int zedWidth = 126;
   public static long logoStepTime;
   public static int logoStep = 0;
   public static Image splashImage;
   public static Image menuBackground;
   public static Image titleImage;
   public static String[] strings;
   public static KeyInput input = new KeyInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
   public static Sprite skinSprite;
   public static Sprite buttonSprite;
   public static String pause1Music = "Enter.mid";
   public static String mapMusic = "m_music.mid";
   public static String botMapMusic = "world13.mid";
   public static String topMapMusic = "world24.mid";
   public static String victoryMusic = "Win.mid";
   public static String gameOverMusic = "Lose.mid";
   public static Sprite ballSkinSprite;
   public static Sprite fireSprite;
   public static Sprite teleportSprite;
   public static Sprite flowerSprite;
   public static Sprite iceSpeederSprite;
   public static Sprite switchSprite;
   public static Sprite fadeSprite;
   public static byte enterFlags = 0;
   public static short[][] menuItemIds = {{1, 246, 4, 9, 17, 5, 19, 20}, {22, 21}, {3, 4}, {24, 25}, Mid.languageMenuItems,
         {28, 29, 120, 243}, {26, 27}, {34, 121, 35}, {24, 25}, {6, 10},
         {122, 123, 124, 125, 126, 127, 128, 129, 130, 131, 132, 133, 134, 135, 136, 137, 138, 139, 140, 141, 142,
         143, 144, 145, 146, 147, 148, 149, 150, 151, 152, 153, 154, 155, 156, 157, 158, 159, 160, 161, 162, 163,
         164, 165, 166, 167, 168, 169, 170, 171, 172, 173, 174, 175, 176, 177, 178, 179, 180, 181}, {12, 13, 14, 15},
         {76, 77, 78, 79, 80, 81, 82, 83, 84, 85}, {86, 87, 88, 89, 90, 91, 92, 93, 94, 95},
         {96, 97, 98, 99, 100, 101, 102, 103, 104, 105}, {106, 107, 108, 109, 110, 111, 112, 113, 114, 115}};
   public static short[] currentItems;
   public static int firstVisibleItem = 0;
   public static int lastVisibleItem = 0;
   public static int selectedItem = 0;
   public byte[] stackTypes = new byte[4];
   public byte[] stackFlags = new byte[4];
   public byte[] stackPositions = new byte[4];
   public int stackTop = -1;
   public static int headerHeight = 20;
   public static int visibleItemCount;
   public static int listTop = 0 + headerHeight;
   public static int listHeight = 304 - listTop - 20;
   public static int listStartY;
   public static int itemSpacing = 13;
   public static int arrowHeight;
   public static int menuCount = 0;
   public static int progressTarget = 0;
   public static boolean loading = false;
   public static Game game;
   public static StringBuffer textBuffer = new StringBuffer();
   public int shakeX = 0;
   public int shakeY = 0;
   public static Random random = new Random(System.currentTimeMillis());
   public static Image gameBackground;
   public int trackedX;
   public int trackedY;
   public static boolean auxFlag;
   public static String dialogText;
   public static String dialogTitle;
   public static boolean auxToggle = false;
   public static long timerStart = 0L;
   public static int coinX = 0;
   public static int coinY = 0;
   public static int coinFrame = 0;
   public static StringBuffer auxBuffer;
   public static BitmapFont bigFont;
   public static BitmapFont titleFont;
   public static BitmapFont smallFont;
   public static Sprite bonusSprite;
   public boolean menuAssetsLoaded = false;
   public static Sprite heroSprite;
   public static SpriteAnimator heroAnimator;
   public static Sprite coinSprite;
   public static Sprite itemSprite;
   public static Sprite breakEffectSprite;
   public static Sprite explosionSprite;
   public static SpriteAnimator explosionAnimator;
   public static boolean explosionActive;
   public static int explosionX;
   public static int explosionY;
   public static Sprite freezeEffectSprite;
   public static Sprite flatSprite;
   public static Sprite worldMapSprite;
   public static SpriteAnimator worldMapAnimator;
   public static Sprite dialogSprite;
   public static Sprite starEffectSprite;
   public static Sprite achievementSprite;
   public static Sprite arrowHintSprite;
   public static Sprite uiSprite;
   public static BitmapFont uiBigFont;
   public static BitmapFont uiSmallFont;
   public static Sprite colorChangerSprite;
   public static Sprite colorBombSprite;
   public static Sprite bombSprite;
   public static Sprite debrisSprite;
   // groups of 5 ints: x, y, (unused), frame, start time
   public static int[] starEffects = new int[50];
   // groups of 7 ints: x, y, (unused), frame, start time, speed, (unused)
   public static int[] debrisParticles = new int[350];
   public boolean gameAssetsLoaded = false;
   public Sprite cutsceneSprite;
   public SpriteAnimator cutsceneAnimator;
   public Sprite frameSprite;
   public boolean hidden = false;
   public boolean pauseOnResume = false;
   public boolean loadingGameAssets = false;
   public static Image backBuffer = Image.createImage(240, 304);
   public static Graphics backGraphics = backBuffer.getGraphics();
   public static MoreGame[] moreGames = null;
   public static int moreGamesIndex = 0;
   public static String rightSoftkeyLabel = "";
   public boolean logoDrawn = false;
   public static int worldTransitionFrame = -1;
   public static int currentWorldFrame = 0;
   public static int previousWorldFrame = 0;
   public static final int[][] worldFrames = {{0}, {1, 4}, {5, 8, 11}, {13, 16, 19, 22}};
   public static final int[] bandColors = {6248821, 7104387, 7630731, 8222872};
   public static long gameTime = 0L;
   public static long splashEndTime = 0L;
   public static String cutsceneFile;
   public static int cutscenePage = 0;
   public int cheatProgress = 0;
   public static boolean cheatActive = false;
   public char[] cheatCode = {'9', '7', '1', '0', '3'};
   public static boolean auxMarker = false;
   public static boolean running = false;
   public static boolean needsRepaint = false;
   public static long totalElapsed = 0L;
   public static long lastFrameTime;
   public static int frameAccumulator;

   public static final class MoreGame {
      public String title = null;
      public String text = null;
      public String url = null;
      public Image icon = null;
   }

   public static String formatString(int index, int number, String text) {
      return replace(replace(strings[index], "$0", Integer.toString(number)), "$1", text);
   }

   private void drawGame(Graphics g) {
      if (g.getTranslateX() != 0 || g.getTranslateY() != 0) {
         g.translate(-this.shakeX, -this.shakeY);
      }

      switch(gameState) {
      case 3:
         drawBackgroundLayer(g);
         drawTopHud(g);
         drawPathEnd(g);
         drawGoalCounter(g);
         drawScore(g);
         drawHintArrow(g);
         if (game != null) {
            Game.drawOverlay(g);
         }

         drawFloatingTexts(g);
         if (game != null) {
            game.draw(g);
         }

         if (Game.flyingBall == null) {
            for(int i = 0; i < game.breakPositions.length; ++i) {
               int position = game.breakPositions[i];
               if (position < Game.pathLength) {
                  int progress = (position % 16 << 10) / 16;
                  int point = position / 16 << 1;
                  int x = 0 + Game.interpolate(Game.pathPoints[point], Game.pathPoints[point + 2], 0L, 1024L, progress);
                  int y = 0 + Game.interpolate(Game.pathPoints[point + 1], Game.pathPoints[point + 3], 0L, 1024L, progress);
                  breakEffectSprite.draw(g, 0, gameTime, x, y, 0, true);
               }
            }
         }

         if ((System.currentTimeMillis() / 500L & 1L) == 1L) {
            bigFont.drawText(g, strings[45], 10, 50, 220, 86, 3);
         }
         break;
      case 4: {
         g.setClip(0, 0, 240, 304);
         g.drawImage(gameBackground, 0, 0, 20);
         g.setClip(0, 0, 240, 304);
         g.setColor(1855075);
         g.fillRect(0, 0, 240, titleFont.height + 2);
         g.setColor(-1521393);
         g.drawLine(0, titleFont.height + 2, 240, titleFont.height + 2);
         drawSoftkeys(g, 16);
         drawBand(g, 76, 152);
         titleFont.drawText(g, strings[18], 0, 0, 240, titleFont.height + 2, 3);
         smallFont.drawString(g, strings[116], 24, 76 + (smallFont.height + smallFont.lineSpacing) * 2, 36);
         smallFont.drawString(g, strings[117] + " " + Game.comboCounts[Game.level] + " * 10", 24,
               76 + (smallFont.height + smallFont.lineSpacing) * 3, 36);
         smallFont.drawString(g, strings[118] + " " + Game.chainCounts[Game.level] + " * 5", 24,
               76 + (smallFont.height + smallFont.lineSpacing) * 4, 36);
         smallFont.drawString(g, strings[119] + " " + Game.levelTime / 1000L + " " + strings[259], 24,
               76 + (smallFont.height + smallFont.lineSpacing) * 5, 36);
         smallFont.drawString(g, strings[71], 24, 76 + (smallFont.height + smallFont.lineSpacing) * 7, 36);
         Game.levelScores[Game.level] = 0;
         uiSmallFont.drawString(g, "" + Game.score, 216, 76 + (smallFont.height + smallFont.lineSpacing) * 2, 40);
         Game.levelScores[Game.level] += Game.score;
         uiSmallFont.drawString(g, "" + Game.comboCounts[Game.level] * 10, 216,
               76 + (smallFont.height + smallFont.lineSpacing) * 3, 40);
         Game.levelScores[Game.level] += Game.comboCounts[Game.level] * 10;
         uiSmallFont.drawString(g, "" + Game.chainCounts[Game.level] * 5, 216,
               76 + (smallFont.height + smallFont.lineSpacing) * 4, 40);
         Game.levelScores[Game.level] += Game.chainCounts[Game.level] * 5;
         int timeBonus = (int)(100L - Game.levelTime / 1000L);
         if (timeBonus < 0) {
            timeBonus = 0;
         }

         Game.levelScores[Game.level] += timeBonus;
         uiSmallFont.drawString(g, "" + timeBonus, 216, 76 + (smallFont.height + smallFont.lineSpacing) * 4, 24);
         uiBigFont.drawString(g, "" + Game.levelScores[Game.level], 216,
               76 + (smallFont.height + smallFont.lineSpacing) * 7, 40);
         break;
      }
      case 5:
         drawBackgroundLayer(g);
         drawTopHud(g);
         drawPathEnd(g);
         drawGoalCounter(g);
         drawScore(g);
         drawHintArrow(g);
         drawItems(g);
         if (game != null) {
            Game.drawOverlay(g);
            game.draw(g);
         }

         if (Game.lives <= 1) {
            bigFont.drawText(g, strings[44], 10, 50, 220, 86, 3);
         }
         break;
      case 8: {
         g.drawImage(gameBackground, 0, 0, 20);
         int titleY = 76 + (bigFont.height >> 1);
         int titleHeight = (bigFont.lineSpacing << 1) + bigFont.height;
         int boxX = 120 - (dialogSprite.frameWidth(0) >> 1) + 2;
         int boxY = titleY + titleHeight + (dialogSprite.frameInset(0) - 1);
         int boxWidth = dialogSprite.frameWidth(0) - 4;
         int boxHeight = dialogSprite.frameHeight(0) - (dialogSprite.frameInset(0) - 1);
         int bandY = boxY;

         // vertical gradient behind the dialog text
         for(int band = 0; band < 7; ++band) {
            switch(band) {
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

            g.fillRect(boxX, bandY, boxWidth, boxHeight / 7);
            bandY += boxHeight / 7;
         }

         int iconY = boxY + boxHeight * 9 / 16;
         dialogSprite.draw(g, 0, gameTime, 120 - (dialogSprite.frameWidth(0) >> 1), titleY + titleHeight, 0, true);
         uiSprite.draw(g, 10, gameTime, 120 - (uiSprite.frameWidth(10) >> 1), iconY, 0, true);
         switch(Game.goalType) {
         case 0:
            uiSprite.draw(g, 13 + Game.goalVariant, gameTime, 120 - (uiSprite.frameWidth(10) >> 1), iconY, 0, true);
            break;
         case 1:
            uiSprite.draw(g, 11, gameTime, 120 - (uiSprite.frameWidth(10) >> 1), iconY, 0, true);
            break;
         case 2:
            uiSprite.draw(g, 12, gameTime, 120 - (uiSprite.frameWidth(10) >> 1), iconY, 0, true);
            break;
         case 3:
            smallFont.drawString(g, "" + game.targetCount, 120, iconY + smallFont.lineSpacing, 3);
            break;
         default:
            break;
         }

         titleFont.drawText(g, dialogTitle, 0, titleY, 240, titleHeight, 3);
         smallFont.drawText(g, dialogText, boxX + 2, boxY, boxWidth - 4, smallFont.height * 3 + smallFont.lineSpacing * 3, 3);
         if (Game.letterbox) {
            g.setColor(-16777216);
            g.fillRect(0, 0, 240, Game.letterboxTop);
            g.setColor(-1521393);
            g.drawLine(0, Game.letterboxTop, 240, Game.letterboxTop);
            g.setColor(-16777216);
            g.fillRect(0, Game.letterboxBottom, 240, 304 - Game.letterboxBottom);
            g.setColor(-1521393);
            g.drawLine(0, Game.letterboxBottom, 240, Game.letterboxBottom);
         }
         break;
      }
      default: {
         if (Game.level < 0) {
            break;
         }

         if (Game.shakeUntil >= gameTime) {
            this.shakeX = random.nextInt() % 3;
            this.shakeY = random.nextInt() % 3;
            g.translate(this.shakeX, this.shakeY);
         }

         drawBackgroundLayer(g);
         drawTopHud(g);
         drawPathEnd(g);
         drawGoalCounter(g);
         drawScore(g);
         drawHintArrow(g);
         long now = System.currentTimeMillis();

         for(int i = 0; i < starEffects.length; i += 5) {
            if (starEffects[i + 3] >= 0) {
               starEffectSprite.draw(g, starEffects[i + 3], now - starEffects[i + 4], starEffects[i] >> 10,
                     starEffects[i + 1] >> 10, 0, true);
            }
         }

         for(int i = 0; i < debrisParticles.length; i += 7) {
            if (debrisParticles[i + 3] >= 0) {
               long speed = debrisParticles[i + 5] >> 17;
               if (speed <= 0L) {
                  speed = 1L;
               }

               debrisSprite.draw(g, debrisParticles[i + 3], (now - debrisParticles[i + 4]) / speed, debrisParticles[i] >> 10,
                     debrisParticles[i + 1] >> 10, 0, true);
            }
         }

         g.setClip(0, 0, 240, 304);
         drawNextBall(g);
         drawItems(g);
         drawForegroundObjects(g);
         if (Game.specialUntil >= gameTime) {
            Game.updateSpecial();
            Game.drawSpecial(g);
         }

         Game.drawOverlay(g);
         if (game != null) {
            game.draw(g);
         }

         if (Math.abs(Game.hero.x - this.trackedX) > 15 || Game.hero.y - this.trackedY > 15) {
            this.trackedX = Game.hero.x;
            this.trackedY = Game.hero.y - 10;
         }

         drawBeams(g);
         if (explosionActive) {
            explosionAnimator.draw(g, 0, System.currentTimeMillis(), explosionX, explosionY, false);
            if (explosionAnimator.isFinished()) {
               explosionActive = false;
               explosionAnimator.reset();
            }
         }

         drawFloatingTexts(g);
         if (Orientation.direction != 0 && Orientation.direction != 4) {
            if (Orientation.direction == 1) {
               uiSprite.draw(g, 20, gameTime, 0, 152, 0, true);
            } else if (Orientation.direction == 2) {
               uiSprite.draw(g, 21, gameTime, 240, 152, 0, true);
            } else if (Orientation.direction == 3) {
               uiSprite.draw(g, 22, gameTime, 120, 304, 0, true);
            }
         } else {
            uiSprite.draw(g, 0, gameTime, 120, 0, 0, true);
         }

         drawCornerIcon(g);
         break;
      }
      }

      ScreenEffects.draw(g);
   }

   private static void drawCornerIcon(Graphics g) {
      uiSprite.draw(g, 19, gameTime, 240 - uiSprite.frameWidth(20) - 1, 304 - uiSprite.frameHeight(20) - 1, 0, true);
   }

   public static void drawBand(Graphics g, int y, int height) {
      g.setColor(16711680);
      g.drawLine(0, y, 240, y);
      g.drawLine(0, y + height, 240, y + height);
      g.setColor(16777215);
      g.fillRect(0, y + 1, 240, 2);
      g.fillRect(0, y + height - 2, 240, 2);
      g.setColor(10900402);
      g.fillRect(0, y + 3, 240, 7);
      g.fillRect(0, y + height - 2 - 7, 240, 7);
      g.setColor(8339340);
      g.fillRect(0, y + 3 + 7, 240, height - 1 - 4 - 14);
   }

   private static void drawPressKeyPrompt(Graphics g) {
      if ((gameTime - Game.levelStartTime) % 1000L > 500L) {
         g.setColor(6370970);
         g.fillRect(0, 304 - bigFont.height * 3 - bigFont.lineSpacing, 240, bigFont.height + bigFont.lineSpacing);
         bigFont.drawText(g, strings[48], 0, 304 - bigFont.height * 3 - bigFont.lineSpacing, 240,
               bigFont.height + bigFont.lineSpacing, 3);
      }
   }

   public static void drawForegroundObjects(Graphics g) {
      int size = Game.objects.size();

      for(int i = 0; i < size; ++i) {
         GameObject object = (GameObject)Game.objects.elementAt(i);
         if (object.type < 11 && (object.type < 5 || object.type > 7)) {
            object.draw(g);
         }
      }
   }

   public static void drawBackgroundObjects(Graphics g) {
      int size = Game.objects.size();

      for(int i = 0; i < size; ++i) {
         GameObject object = (GameObject)Game.objects.elementAt(i);
         if (object.type > 11 || object.type >= 5 && object.type <= 7) {
            object.draw(g);
         }
      }
   }

   public static void drawEffects(Graphics g) {
      int size = Game.effects.size();

      for(int i = 0; i < size; ++i) {
         ((GameObject)Game.effects.elementAt(i)).draw(g);
      }
   }

   private static void drawBackgroundLayer(Graphics g) {
      if (gameBackground != null) {
         g.drawImage(gameBackground, 0, 0, 20);
      }

      drawBackgroundObjects(g);

      for(int i = Game.pathPoints.length - 2; i >= 0; i -= 2) {
         coinX = 0 + Game.pathPoints[i];
         coinY = 0 + Game.pathPoints[i + 1];
         coinSprite.draw(g, 0, gameTime, coinX, coinY, 0, true);
      }

      coinFrame = (coinFrame + 1) % 5;
   }

   private static void drawTopHud(Graphics g) {
      g.setClip(0, 0, 240, 100);
      drawGoalIcon(g);
      drawLives(g);
      g.setClip(0, 0, 240, 304);
   }

   private static void drawPathEnd(Graphics g) {
      int x = Game.pathPoints[Game.pathPoints.length - 2];
      int y = Game.pathPoints[Game.pathPoints.length - 1];
      flatSprite.draw(g, 0, gameTime, x - (flatSprite.frameWidth(0) >> 1), y - 10, 0, true);
   }

   private static void drawGoalIcon(Graphics g) {
      if (Game.challengeMode) {
         try {
            uiSprite.draw(g, 23, gameTime, 5, 0, 0, true);
         } catch (Exception e) {
         }
         return;
      }

      switch(Game.goalType) {
      case 0:
         uiSprite.draw(g, Game.goalVariant + 2, gameTime, 5, 0, 0, true);
         return;
      case 1:
         uiSprite.draw(g, 8, gameTime, 5, 0, 0, true);
         break;
      case 2:
         uiSprite.draw(g, 1, gameTime, 5, 0, 0, true);
         return;
      case 3:
         uiSprite.draw(g, 9, gameTime, 5, 0, 0, true);
         return;
      default:
         break;
      }
   }

   private static void drawGoalCounter(Graphics g) {
      if (Game.challengeMode) {
         return;
      }

      switch(Game.goalType) {
      case 0: {
         String text = Integer.toString(Game.goalTarget - Game.goalProgress > 0 ? Game.goalTarget - Game.goalProgress : 0);
         uiSmallFont.drawString(g, text, 45, 27, 40);
         return;
      }
      case 1: {
         String text = Integer.toString(0L < Game.timeLimit - (gameTime - Game.levelStartTime)
               ? Game.timeLimit - (int)(gameTime - Game.levelStartTime) >> 10 : 0);
         if (gameState != 5) {
            uiSmallFont.drawString(g, text, 47, 22, 9);
         }
         break;
      }
      case 3: {
         String text = Integer.toString(Game.targetScore - Game.score > 0L ? (int)(Game.targetScore - Game.score) : 0);
         uiSmallFont.drawString(g, text, 43, 22, 9);
         return;
      }
      default:
         break;
      }
   }

   private static void drawHintArrow(Graphics g) {
      if (Game.challengeMode) {
         return;
      }

      if (Game.tutorialFlags[1] == -1 && Game.tutorialFlags[2] != -1) {
         arrowHintSprite.draw(g, 1, gameTime, 28, 47, 0, true);
      }
   }

   private static void drawNextBall(Graphics g) {
      int x = 0;
      int y = 0;
      if (Orientation.direction != 0 && Orientation.direction != 4) {
         if (Orientation.direction == 1) {
            y = 152;
            x = 21;
         } else if (Orientation.direction == 2) {
            y = 152;
            x = 218;
         } else if (Orientation.direction == 3) {
            y = 282;
            x = 120;
         }
      } else {
         y = 21;
         x = 120;
      }

      if (Game.hero.ballType < 0) {
         BallIcon.draw(g, x, y, Game.hero.ballType);
         return;
      }

      ballSkinSprite.setPalette(Game.hero.ballType);
      ballSkinSprite.draw(g, 0, System.currentTimeMillis(), x, y, 0, true);
   }

   private static void drawScore(Graphics g) {
      textBuffer.delete(0, textBuffer.length());
      int divisor = 100000;
      if (Game.score == 0) {
         textBuffer.append("000000");
      } else {
         // pad the score with leading zeros to six digits
         while(Game.score / divisor == 0) {
            divisor /= 10;
            textBuffer.append("0");
         }

         textBuffer.append(Game.score);
      }

      uiBigFont.drawString(g, textBuffer.toString(), 238, 36, 40);
   }

   private static void drawItems(Graphics g) {
      for(int i = 0; i < game.itemCount; ++i) {
         // items blink during their last five seconds
         if (game.itemExpiry[i] >= gameTime && (game.itemExpiry[i] - 5000L >= gameTime || (gameTime / 500L & 1L) == 1L)) {
            int index = i << 1;
            int x = game.itemPositions[index];
            int y = game.itemPositions[index + 1];
            itemSprite.draw(g, game.itemFrames[i], gameTime, x, y, 0, true);
         }
      }
   }

   private static void drawBeams(Graphics g) {
      for(int i = 0; i < game.beams.length; ++i) {
         if (game.beamTypes[i] != -1) {
            int[][] segments = game.beams[i];

            for(int j = 0; j < segments.length; ++j) {
               int[] segment = segments[j];
               int life = segment[4];
               if (life > 0) {
                  int x = (int)Game.toPixels(segment[0], 10);
                  int y = (int)Game.toPixels(segment[1], 10);
                  if (x > 0 && x < 239 && y > 0 && y < 303) {
                     switch(game.beamTypes[i]) {
                     case 0: {
                        if (j > 10) {
                           return;
                        }

                        int startX = x;
                        int startY = y;
                        int dx = segment[2];
                        int dy = segment[3];
                        int length = Game.sqrt(dx * dx + dy * dy);
                        int step = 0;
                        int color = 24831;
                        if (length != 0) {
                           // jagged lightning bolt along the segment direction
                           for(int k = 0; k < 3; ++k) {
                              if (step != 40) {
                                 step = Math.abs(random.nextInt() % (40 - step));
                              }

                              color += 12288;
                              g.setColor(color);
                              int jitterX;
                              while((jitterX = random.nextInt() % 10) == 0) {
                              }

                              int jitterY;
                              while((jitterY = random.nextInt() % 10) == 0) {
                              }

                              int endX = startX + step * dx / length + jitterX;
                              int endY = startY + step * dy / length + jitterY;
                              g.drawLine(startX, startY, endX, endY);
                              startX = endX;
                              startY = endY;
                           }
                        }
                        break;
                     }
                     default:
                        g.setColor(Game.interpolate(16776960, 16711680, 0L, 500L, 500 - life));
                        g.drawLine(x, y, x + (int)Game.toPixels(segment[2], 10), y + (int)Game.toPixels(segment[3], 10));
                        break;
                     }
                  }
               }
            }
         }
      }
   }

   private static void drawFloatingTexts(Graphics g) {
      g.setClip(0, 0, 240, 304);
      if (game.messageY > 0) {
         bigFont.drawText(g, game.messageText, game.messageX, game.messageY, game.messageWidth, 304, 17);
      }

      for(int i = 0; i < 5; ++i) {
         int x = game.popupX[i];
         int y = game.popupY[i];
         if (y > 0 && (y > 76 || (304 / y & 1) == 1)) {
            bigFont.drawString(g, game.popupTexts[i].toString(), x, y, 33);
         }
      }

      if (game.bonusY > 0) {
         bigFont.drawString(g, game.bonusText.toString(), game.bonusX, game.bonusY, 33);
      }
   }

   private static void drawLives(Graphics g) {
      if (Game.challengeMode) {
         return;
      }

      textBuffer.delete(0, textBuffer.length());
      textBuffer.append("*");
      textBuffer.append(Game.lives);
      uiSmallFont.drawString(g, textBuffer.toString(), 97, 36, 40);
   }

   public GameCanvas() {
      this.setFullScreen(true);
      gameState = 0;
      currentScreen = 0;
      gameMode = 0;
   }

   private void setFullScreen(boolean fullScreen) {
      super.setFullScreenMode(fullScreen);
   }

   public final void refresh() {
      if (loading) {
         this.repaint();
         this.serviceRepaints();
         ++menuCount;
      }
   }

   private void loadLogo() {
      loading = true;
      progressTarget = 3;
      menuCount = 0;
      this.refresh();
      this.refresh();
      if (Mid.showLogo) {
         zedImage = ResourceLoader.getInstance().loadImage("zed.png");

         zedWidth = zedImage.getWidth();
         zedHeight = zedImage.getHeight();
         zedX = 120 - (zedWidth >> 1);
         zedY = 152 - (zedHeight >> 1);
      }
      this.refresh();
      loading = false;
   }

   private static void releaseLogo() {
      zedImage = null;
      System.gc();
   }

   private void loadSplash() {
      input.clear();
      loading = true;
      progressTarget = 3;
      menuCount = 0;
      this.refresh();
      splashImage = ResourceLoader.getInstance().loadImage("splash.png");
      this.refresh();
      if (strings == null) {
         strings = loadStrings("langen.dat");
      }

      this.refresh();
      loading = false;
   }

   private static void releaseSplash() {
      zedImage = null;
      splashImage = null;
   }

   private void loadUiAssets() {
      loading = true;
      progressTarget = 12;
      menuCount = 0;
      this.refresh();
      String[] vSplashAssets = new String[]{"BBC2_smallfont240.ajo", "BBC2_bigfont240.ajo", "BBC2_Sbigfont240.ajo", "Ball_aubergine.ajo", "Bonus_items.ajo", "achievement_bg.ajo", "UI_menu.ajo"};
      ResourceLoader.getInstance().preload(vSplashAssets);
      this.refresh();
      skinSprite = new Sprite(readBytes("UI_menu.ajo"), -1, true);
      ResourceLoader.getInstance().release("UI_menu.ajo");
      this.refresh();
      achievementSprite = new Sprite(readBytes("achievement_bg.ajo"), -1, true);
      ResourceLoader.getInstance().release("achievement_bg.ajo");
      this.refresh();
      ballSkinSprite = new Sprite(readBytes("Ball_aubergine.ajo"), -1, true);
      ResourceLoader.getInstance().release("Ball_aubergine.ajo");
      this.refresh();
      bonusSprite = new Sprite(readBytes("Bonus_items.ajo"), -1, true);
      ResourceLoader.getInstance().release("Bonus_items.ajo");
      this.refresh();
      bigFont = new BitmapFont(readBytes("BBC2_bigfont240.ajo"), -1);
      ResourceLoader.getInstance().release("BBC2_bigfont240.ajo");
      this.refresh();
      smallFont = new BitmapFont(readBytes("BBC2_smallfont240.ajo"), -1);
      ResourceLoader.getInstance().release("BBC2_smallfont240.ajo");
      this.refresh();
      titleFont = new BitmapFont(readBytes("BBC2_Sbigfont240.ajo"), -1);
      ResourceLoader.getInstance().release("BBC2_Sbigfont240.ajo");
      this.refresh();
      buttonSprite = new Sprite(readBytes("Arrow.ajo"), -1, true);
      ResourceLoader.getInstance().release("Bonus_items.ajo");
      this.refresh();
      arrowHeight = buttonSprite.frameHeight(0) + 3;
      menuCount = progressTarget;
      this.refresh();
      loading = false;
   }

   public static Platform getPlatform() {
      return Platform.getInstance();
   }

   public final void loadMenuAssets() {
      input.clear();
      if (this.menuAssetsLoaded) {
         return;
      }

      loading = true;
      progressTarget = 6;
      menuCount = 0;
      this.refresh();
      String[] vLocaleAssets = new String[]{"UI_flat.ajo", "splash_bg.png", "title.png"};
      ResourceLoader.getInstance().preload(vLocaleAssets);
      this.refresh();
      menuBackground = ResourceLoader.getInstance().loadImage("splash_bg.png");
      this.refresh();
      titleImage = ResourceLoader.getInstance().loadImage("title.png");
      this.refresh();
      worldMapSprite = new Sprite(readBytes("UI_flat.ajo"), -1, true);
      worldMapAnimator = new SpriteAnimator(worldMapSprite);
      ResourceLoader.getInstance().release("UI_flat.ajo");
      this.refresh();
      this.refresh();
      fireSprite = new Sprite(readBytes("Obs_fire.ajo"), -1, true);
      flowerSprite = new Sprite(readBytes("CC_flower.ajo"), -1, true);
      iceSpeederSprite = new Sprite(readBytes("Speeder_Ice.ajo"), -1, true);
      this.refresh();
      switchSprite = new Sprite(readBytes("switch.ajo"), -1, true);
      fadeSprite = new Sprite(readBytes("Fade.ajo"), -1, true);
      teleportSprite = new Sprite(readBytes("Teleport.ajo"), -1, true);
      this.refresh();
      Game.init();
      this.refresh();
      menuCount = progressTarget;
      this.refresh();
      this.menuAssetsLoaded = true;
      loading = false;
   }

   private void releaseMenuAssets() {
      menuBackground = null;
      worldMapSprite = null;
      worldMapAnimator = null;
      titleImage = null;
      fireSprite = null;
      flowerSprite = null;
      iceSpeederSprite = null;
      switchSprite = null;
      fadeSprite = null;
      teleportSprite = null;
      System.gc();
      this.menuAssetsLoaded = false;
   }

   private void loadCutscene(String file) {
      input.clear();
      loading = true;
      progressTarget = 3;
      menuCount = 0;
      this.refresh();
      this.cutsceneSprite = new Sprite(readBytes(file), -1, true);
      ResourceLoader.getInstance().release(file);
      this.refresh();
      this.frameSprite = new Sprite(readBytes("frame.ajo"), -1, true);
      ResourceLoader.getInstance().release(file);
      this.refresh();
      this.cutsceneAnimator = new SpriteAnimator(this.cutsceneSprite);
      this.refresh();
      menuCount = progressTarget;
      this.refresh();
      loading = false;
   }

   private void releaseCutscene() {
      this.frameSprite = null;
      this.cutsceneSprite = null;
      this.cutsceneAnimator = null;
   }

   private void loadGameAssets(int level) {
      this.loadingGameAssets = true;
      input.clear();
      if (this.gameAssetsLoaded) {
         this.loadingGameAssets = false;
         return;
      }

      loading = true;
      progressTarget = 20;
      menuCount = 0;
      this.refresh();
      String[] vGameAssets = new String[]{"hero.ajo", "waycoins.ajo", "effect_break.ajo", "Ball_C_Changer.ajo", "Ball_C_Bomb.ajo", "Ball_Bomb.ajo", "Obs_fire.ajo", "effect_explosion.ajo", "effect_freeze.ajo", "effect_star.ajo", "UI.ajo", "UI_font_big.ajo", "UI_font_small.ajo", "flat_1.ajo", "flat_2.ajo", "flat_3.ajo", "flat_4.ajo", "Dialog.ajo", "Arrow_1.ajo"};
      ResourceLoader.getInstance().preload(vGameAssets);
      this.refresh();
      arrowHintSprite = new Sprite(readBytes("Arrow_1.ajo"), -1, true);
      ResourceLoader.getInstance().release("Arrow_1.ajo");
      this.refresh();
      dialogSprite = new Sprite(readBytes("Dialog.ajo"), -1, true);
      ResourceLoader.getInstance().release("Dialog.ajo");
      this.refresh();
      String flatFile;
      if (level <= 9) {
         flatSprite = new Sprite(readBytes("flat_1.ajo"), -1, true);
         flatFile = "flat_1.ajo";
      } else if (level <= 19) {
         flatSprite = new Sprite(readBytes("flat_2.ajo"), -1, true);
         flatFile = "flat_2.ajo";
      } else if (level <= 29) {
         flatSprite = new Sprite(readBytes("flat_3.ajo"), -1, true);
         flatFile = "flat_3.ajo";
      } else {
         flatSprite = new Sprite(readBytes("flat_4.ajo"), -1, true);
         flatFile = "flat_4.ajo";
      }

      ResourceLoader.getInstance().release(flatFile);
      this.refresh();
      heroSprite = new Sprite(readBytes("hero.ajo"), -1, true);
      ResourceLoader.getInstance().release("hero.ajo");
      this.refresh();
      heroAnimator = new SpriteAnimator(heroSprite);
      coinSprite = new Sprite(readBytes("waycoins.ajo"), -1, true);
      ResourceLoader.getInstance().release("waycoins.ajo");
      this.refresh();
      itemSprite = new Sprite(readBytes("items.ajo"), -1, true);
      ResourceLoader.getInstance().release("items.ajo");
      this.refresh();
      breakEffectSprite = new Sprite(readBytes("effect_break.ajo"), -1, true);
      ResourceLoader.getInstance().release("effect_break.ajo");
      this.refresh();
      freezeEffectSprite = new Sprite(readBytes("effect_freeze.ajo"), -1, true);
      ResourceLoader.getInstance().release("effect_freeze.ajo");
      this.refresh();
      explosionSprite = new Sprite(readBytes("effect_explosion.ajo"), -1, true);
      ResourceLoader.getInstance().release("effect_explosion.ajo");
      explosionAnimator = new SpriteAnimator(explosionSprite);
      this.refresh();
      uiSprite = new Sprite(readBytes("UI.ajo"), -1, true);
      ResourceLoader.getInstance().release("UI.ajo");
      this.refresh();
      colorChangerSprite = new Sprite(readBytes("Ball_C_Changer.ajo"), -1, true);
      ResourceLoader.getInstance().release("Ball_C_Changer.ajo");
      this.refresh();
      colorBombSprite = new Sprite(readBytes("Ball_C_Bomb.ajo"), -1, true);
      ResourceLoader.getInstance().release("Ball_C_Bomb.ajo");
      this.refresh();
      bombSprite = new Sprite(readBytes("Ball_Bomb.ajo"), -1, true);
      ResourceLoader.getInstance().release("Ball_Bomb.ajo");
      this.refresh();
      starEffectSprite = new Sprite(readBytes("effect_star.ajo"), -1, true);
      ResourceLoader.getInstance().release("effect_star.ajo");
      this.refresh();
      uiBigFont = new BitmapFont(readBytes("UI_font_big.ajo"), -1);
      ResourceLoader.getInstance().release("UI_font_big.ajo");
      this.refresh();
      uiSmallFont = new BitmapFont(readBytes("UI_font_small.ajo"), -1);
      ResourceLoader.getInstance().release("UI_font_small.ajo");
      this.refresh();
      menuCount = progressTarget;
      this.refresh();
      this.gameAssetsLoaded = true;
      loading = false;
      this.loadingGameAssets = false;
   }

   public final void releaseGameAssets() {
      if (game != null) {
         Game.hero = null;
      }

      flatSprite = null;
      heroSprite = null;
      heroAnimator = null;
      coinSprite = null;
      itemSprite = null;
      breakEffectSprite = null;
      uiSprite = null;
      arrowHintSprite = null;
      debrisSprite = null;
      explosionSprite = null;
      explosionAnimator = null;
      freezeEffectSprite = null;
      colorChangerSprite = null;
      colorBombSprite = null;
      bombSprite = null;
      fireSprite = null;
      flowerSprite = null;
      iceSpeederSprite = null;
      switchSprite = null;
      fadeSprite = null;
      teleportSprite = null;
      dialogSprite = null;
      uiBigFont = null;
      uiSmallFont = null;
      System.gc();
      this.gameAssetsLoaded = false;
   }

   private static void setLanguage(int language, boolean save) {
      if (save) {
         Mid.language = language;
         Mid.saveSettings();
      }

      strings = loadStrings("lang" + Mid.languageCodes[Mid.language] + ".dat");
   }

   public static final String replace(String x, String y, String z) {
      if (x.length() == 0) {
         return x;
      } else if (y.length() == 0) {
         return x;
      } else {
         StringBuffer buffer = new StringBuffer();

         int index;
         int length;
         for(length = y.length(); (index = x.indexOf(y)) != -1; x = x.substring(index + length)) {
            if (index != 0) {
               buffer.append(x.substring(0, index - length + y.length()) + z);
            } else {
               buffer.append(z);
            }
         }

         buffer.append(x);
         return buffer.toString();
      }
   }

   private static String[] loadStrings(String path) {
      try {
         byte[] data = ResourceLoader.getInstance().loadBytes(path);
         Vector lines = new Vector();
         ByteArrayInputStream in = new ByteArrayInputStream(data);
         ByteArrayOutputStream line = new ByteArrayOutputStream();

         int read;
         while((read = in.read()) != -1) {
            if (read != 10) {
               line.write(read);
            }

            if (read == 10) {
               lines.addElement(new String(line.toByteArray(), "UTF-8"));
               line.reset();
            }
         }

         if (line.size() > 0) {
            lines.addElement(new String(line.toByteArray(), "UTF-8"));
         }

         String[] result = new String[lines.size()];

         for(int i = 0; i < lines.size(); ++i) {
            result[i] = (String)lines.elementAt(i);
            result[i] = replace(result[i], "^", "\n");
            if (result[i].endsWith("\r")) {
               result[i] = result[i].substring(0, result[i].length() - 1);
            }
         }

         return result;
      } catch (Exception e) {
         return null;
      }
   }

   public static final byte[] readBytes(String name) {
      byte[] data = null;
      int attempts = 0;

      while(attempts < 10) {
         try {
            data = ResourceLoader.getInstance().loadBytes(name);
         } catch (Error | Exception e) {
            gcAndSleep();
            ++attempts;
            continue;
         }

         break;
      }

      return data;
   }

   public static final Image loadImage(String name) {
      Image image = null;
      int attempts = 0;

      while(attempts < 10) {
         try {
            image = ResourceLoader.getInstance().loadImage(name);
         } catch (Error | Exception e) {
            gcAndSleep();
            ++attempts;
            continue;
         }

         break;
      }

      return image;
   }

   private static void gcAndSleep() {
      System.gc();

      try {
         Thread.sleep(50L);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public final void showNotify() {
      this.hidden = false;
      if (input != null) {
         input.clear();
      }

      if (Mid.canvas != null && game != null && gameState == 2) {
         Game.pause();
      }
   }

   public final void hideNotify() {
      this.hidden = true;
      if (this.loadingGameAssets) {
         this.pauseOnResume = true;
      }

      if (input != null) {
         input.clear();
      }

      if (Mid.canvas != null && game != null && gameState == 2) {
         Game.pause();
      }

      if (currentDialog != null) {
         currentDialog.lastKey = -1;
      }
   }

   public final void paint(Graphics g) {
      this.render(backGraphics);
      g.drawImage(backBuffer, 0, 0, 0);
   }

   private void loadMoreGames() {
      if (Mid.moreGamesAllowBack) {
         if (Mid.moreGamesLinkEnabled) {
            rightSoftkeyLabel = strings[37];
         } else {
            rightSoftkeyLabel = strings[254];
         }
      } else if (Mid.moreGamesOnExit) {
         rightSoftkeyLabel = strings[20];
      } else {
         rightSoftkeyLabel = strings[38];
      }

      loading = true;
      menuCount = 0;
      progressTarget = 5;
      int count = Mid.moreGamesCount + 1;
      if (Mid.moreGamesPaging) {
         progressTarget += count;
         this.refresh();
      }

      moreGames = new MoreGame[count];
      // the last page describes the link to the full catalogue
      MoreGame linkPage = new MoreGame();
      moreGames[count - 1] = linkPage;
      linkPage.title = strings[17];
      if (!Mid.moreGamesLinkEnabled) {
         linkPage.text = replace(strings[271], "$MGINFOURL", Mid.moreGamesUrl);
      } else {
         if (Mid.linkMode.equals("off")) {
            linkPage.text = strings[272];
         } else {
            linkPage.text = strings[273];
         }

         if (!Mid.keepsRunningAfterLink) {
            linkPage.text = linkPage.text + strings[274];
         }

         linkPage.text = linkPage.text + strings[275];
      }

      linkPage.url = Mid.moreGamesUrl;
      this.refresh();

      for(int i = 0; i < count - 1; ++i) {
         moreGames[i] = Mid.getMoreGame(i);
         this.refresh();
      }

      moreGamesIndex = 0;
      loading = false;
   }

   private static void releaseMoreGames() {
      moreGames = null;
   }

   private static void drawTriangleArrow(Graphics g, int x, int y, int color, byte direction, int size) {
      int height = (size << 1) - 1;
      int step = 1;
      g.setColor(color);
      g.setClip(0, 0, 240, 304);
      if (direction == 1) {
         step = -1;
      }

      int top = y - size;
      if (lastFrameTime % 1000L > 500L) {
         while(height > 0) {
            g.drawLine(x, top, x, top + height - 1);
            height -= 2;
            ++top;
            x += step;
         }
      }
   }

   private void drawMoreGames(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 240, 304);
      titleFont.drawString(g, moreGames[moreGamesIndex].title.toUpperCase(), 120, 30, 3);
      int textY = 30 + titleFont.height;
      int textHeight = 304 - textY - 20;
      if (moreGames[moreGamesIndex].icon != null) {
         g.drawImage(moreGames[moreGamesIndex].icon, 120, 115, 3);
         textY = 182;
         textHeight = 91;
      }

      bigFont.drawText(g, moreGames[moreGamesIndex].text.toUpperCase(), 2, textY, 236, textHeight, 17);
      if (Mid.moreGamesPaging) {
         if (moreGamesIndex > 0) {
            drawTriangleArrow(g, 10, 152, 16777215, (byte)1, 5);
         }

         if (moreGamesIndex < moreGames.length - 1) {
            drawTriangleArrow(g, 230, 152, 16777215, (byte)0, 5);
         }
      }

      drawSoftkeys(g, enterFlags);
   }

   private void render(Graphics g) {
      if (!running) {
         g.setColor(-16777216);
         g.setColor(-16777216);
         g.fillRect(0, 0, 240, 304);
         return;
      }

      if (loading) {
         drawLoadingBar(g);
         return;
      }

      if (currentDialog != null) {
         currentDialog.draw(g);
         return;
      }

      switch(currentScreen) {
      case 0:
         this.drawLogo(g);
         return;
      case 1:
         drawMenuBackground(g);
         this.drawMenu(g);
         return;
      case 2:
         this.drawGame(g);
         return;
      case 3:
         this.drawSplash(g);
         return;
      case 4:
         this.drawCutscene(g);
         return;
      case 5:
         this.drawMoreGames(g);
         break;
      default:
         break;
      }
   }

   private void drawCutscene(Graphics g) {
      g.setColor(0);
      g.setClip(0, 0, 240, 304);
      g.fillRect(0, 0, 240, 304);
      this.frameSprite.draw(g, 0, gameTime, 120, 152, 0, true);
      int textId = cutsceneFile == "cg1.ajo" ? 260 : 264;
      switch(cutscenePage) {
      case 0:
         this.cutsceneSprite.draw(g, 0, gameTime, 120, 152, 0, true);
         g.setClip(0, 0, 240, 304);
         bigFont.drawText(g, strings[textId], 0, 202, 240, 101, 3);
         break;
      case 1:
         if (!this.cutsceneAnimator.isFinished()) {
            this.cutsceneAnimator.draw(g, 1, gameTime, 120, 152, false);
            break;
         }

         this.cutsceneSprite.draw(g, 2, gameTime, 120, 152, 0, true);
         g.setClip(0, 0, 240, 304);
         bigFont.drawText(g, strings[textId + 1], 0, 202, 240, 101, 3);
         break;
      case 2:
         if (!this.cutsceneAnimator.isFinished()) {
            this.cutsceneAnimator.draw(g, 3, gameTime, 120, 152, false);
            break;
         }

         this.cutsceneSprite.draw(g, 4, gameTime, 120, 152, 0, true);
         g.setClip(0, 0, 240, 304);
         bigFont.drawText(g, strings[textId + 2], 0, 202, 240, 71, 3);
         break;
      case 3:
         if (!this.cutsceneAnimator.isFinished()) {
            this.cutsceneAnimator.draw(g, 5, gameTime, 120, 152, false);
            break;
         }

         this.cutsceneSprite.draw(g, 6, gameTime, 120, 152, 0, true);
         g.setClip(0, 0, 240, 304);
         bigFont.drawText(g, strings[textId + 3], 0, 202, 240, 101, 3);
         break;
      default:
         break;
      }

      g.setClip(0, 0, 240, 304);
      this.frameSprite.draw(g, 1, gameTime, 120, 152, 0, true);
      enterFlags = 48;
      drawSoftkeys(g, enterFlags);
   }

   private void drawLogo(Graphics g) {
      this.logoDrawn = false;
      g.setColor(0);
      g.fillRect(0, 0, 240, 304);
      switch(logoStep) {
      case 0:
         g.setColor(1118481);
         g.fillRect(0, 0, 240, 304);
         break;
      case 1:
         if (Mid.showLogo) g.drawImage(zedImage, zedX, zedY, 20);
         break;
      case 2:
         g.setColor(1118481);
         g.fillRect(0, 0, 240, 304);
         break;
      default:
         break;
      }

      this.logoDrawn = true;
   }

   private void drawSplash(Graphics g) {
      if (splashImage != null) {
         g.drawImage(splashImage, 0, 0, 0);
         drawPressKeyPrompt(g);
      }
   }

   private void drawMenu(Graphics g) {
      if (cheatActive) {
         bigFont.drawText(g, ".", 0, 0 + headerHeight, 240, headerHeight, 3);
      }

      if (gameMode != 0) {
         if (gameMode != 12 && gameMode != 13 && gameMode != 14 && gameMode != 15) {
            g.setClip(0, 0, 240, 304);
            g.setColor(1855075);
            g.fillRect(0, 0, 240, headerHeight);
            g.setColor(-1521393);
            g.drawLine(0, headerHeight, 240, headerHeight);
            titleFont.drawText(g, strings[gameMode], 0, 0, 240, headerHeight, 3);
         } else {
            g.setClip(0, 0, 240, 304);
            g.setColor(1855075);
            g.fillRect(0, 0, 240, headerHeight);
            g.setColor(-1521393);
            g.drawLine(0, headerHeight, 240, headerHeight);
            titleFont.drawText(g, strings[257], 0, 0, 240, headerHeight, 3);
         }
      }

      int y = listStartY;
      if (gameMode == 11) {
         bigFont.drawString(g, strings[12 + selectedItem], 120, 152 - bigFont.height - bigFont.lineSpacing, 17);
         drawWorldSelect(g);
      } else {
         for(int index = firstVisibleItem; index <= lastVisibleItem; ++index) {
            if (index == selectedItem) {
               if (gameMode == 4) {
                  bigFont.wrap(Mid.languageNames[index].toCharArray(), 240);
               } else {
                  bigFont.wrap(strings[currentItems[index]].toCharArray(), 240);
               }

               drawSelection(g, selectedItem, y);
            }

            g.setClip(0, 0, 240, 304);
            if (gameMode == 4) {
               bigFont.drawString(g, Mid.languageNames[index], 120, y, 3);
            } else if (gameMode != 12 && gameMode != 13 && gameMode != 14 && gameMode != 15) {
               if (gameMode == 10) {
                  bigFont.setPalette(ScreenEffects.itemStates[index] == 2 ? 0 : 1);
                  bigFont.drawString(g, strings[currentItems[index]], 120, y, 3);
               } else {
                  bigFont.drawString(g, strings[currentItems[index]], 120, y, 3);
               }
            } else if (Game.challengeMode) {
               // locked levels use the second palette
               bigFont.setPalette(currentItems[index] - 76 <= Game.challengeUnlocked ? 0 : 1);
               bigFont.drawString(g, strings[currentItems[index]], 120, y, 3);
            } else {
               bigFont.setPalette(currentItems[index] - 76 <= Game.levelUnlocked ? 0 : 1);
               bigFont.drawString(g, strings[currentItems[index]], 120, y, 3);
            }

            y += bigFont.height + itemSpacing;
         }
      }

      drawScrollArrows(g);
      drawSoftkeys(g, enterFlags);
      if (gameMode == 10) {
         drawItemDescription(g);
      }
   }

   public static void resetWorldSelect() {
      worldTransitionFrame = -1;
      worldMapAnimator.reset();
      int world = Game.levelUnlocked / 10;
      previousWorldFrame = 0;
      currentWorldFrame = worldFrames[world][0];
      smallFont.resetScroll();
   }

   private static void drawWorldSelect(Graphics g) {
      if (worldTransitionFrame != -1) {
         worldMapAnimator.draw(g, worldTransitionFrame, gameTime, 120, 101, false);
         if (worldMapAnimator.isFinished()) {
            worldTransitionFrame = -1;
            worldMapSprite.draw(g, currentWorldFrame, gameTime, 120, 101, 0, true);
         }
      } else {
         worldMapSprite.draw(g, currentWorldFrame, gameTime, 120, 101, 0, true);
      }

      smallFont.drawChars(g, strings[249 + selectedItem].toCharArray(), 0, 162, 240, 106, 3);
      buttonSprite.draw(g, 3, gameTime, 30, 101 - (worldMapSprite.frameHeight(0) >> 1), 0, true);
      buttonSprite.draw(g, 2, gameTime, 210, 101 - (worldMapSprite.frameHeight(0) >> 1), 0, true);
   }

   public static void selectWorld(int index) {
      worldMapAnimator.reset();
      int world = Game.levelUnlocked / 10;
      previousWorldFrame = currentWorldFrame;
      currentWorldFrame = worldFrames[world][index];
      // pick the transition animation between the two world frames
      if (currentWorldFrame == 22 && previousWorldFrame == 13) {
         worldTransitionFrame = 12;
      } else if (currentWorldFrame == 13 && previousWorldFrame == 22) {
         worldTransitionFrame = 23;
      } else if (currentWorldFrame > previousWorldFrame) {
         worldTransitionFrame = previousWorldFrame + 1;
      } else if (currentWorldFrame < previousWorldFrame) {
         worldTransitionFrame = previousWorldFrame - 1;
      }

      smallFont.resetScroll();
   }

   private static void drawItemDescription(Graphics g) {
      drawBand(g, 208, 76);
      smallFont.drawText(g, strings[182 + selectedItem], 0, 208, 240, 76, 3);
   }

   private static void drawScrollArrows(Graphics g) {
      if (firstVisibleItem > 0) {
         if (gameMode == 0) {
            buttonSprite.draw(g, 1, gameTime, 230 - buttonSprite.frameWidth(0), headerHeight + 2, 0, true);
         } else {
            buttonSprite.draw(g, 1, gameTime, 120 - (buttonSprite.frameWidth(0) >> 1), headerHeight, 0, true);
         }
      }

      int length = currentItems.length;
      if (lastVisibleItem < length - 1) {
         if (gameMode == 0) {
            buttonSprite.draw(g, 0, gameTime, 230 - buttonSprite.frameWidth(0), 133 + (skinSprite.frameHeight(7) - 6), 0, true);
            return;
         }

         if (gameMode == 10) {
            buttonSprite.draw(g, 0, gameTime, 120 - (buttonSprite.frameWidth(0) >> 1), 208, 0, true);
            return;
         }

         buttonSprite.draw(g, 0, gameTime, 120 - (buttonSprite.frameWidth(0) >> 1), 284, 0, true);
      }
   }

   public static void drawMenuBackground(Graphics g) {
      int length = bandColors.length;
      int bandHeight = 304 / length / 2;

      int i;
      for(i = 0; i < length; ++i) {
         g.setColor(bandColors[i]);
         g.fillRect(0, i * bandHeight, 240, bandHeight);
         g.fillRect(0, 304 - (i + 1) * bandHeight, 240, bandHeight);
      }

      g.fillRect(0, (i - 1) * bandHeight, 240, bandHeight * 2);
      if (currentDialog != null) {
         if (menuBackground == null || smallFont != bigFont && currentDialog.font == smallFont) {
            return;
         }
      } else {
         if (gameMode == 7 || gameMode == 8 || currentScreen == 2) {
            g.drawImage(gameBackground, 0, 0, 20);
            return;
         }

         if (gameMode == 0) {
            g.drawImage(menuBackground, 0, 0, 0);
            g.drawImage(titleImage, 120, 0, 17);
            skinSprite.draw(g, 7, gameTime, 120, 130, 0, true);
            int boxX = (240 - skinSprite.frameWidth(7)) / 2 + 3;
            int boxWidth = skinSprite.frameWidth(7) - 6;
            int boxHeight = skinSprite.frameHeight(7) - 6;
            int bandY = 133;
            g.setClip(boxX, 133, boxWidth, boxHeight);

            // gradient behind the main menu list
            for(int band = 0; band < 9; ++band) {
               switch(band) {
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

               g.fillRect(boxX, bandY, boxWidth, boxHeight / 9 + 5);
               bandY += boxHeight / 9;
            }

            return;
         }

         if (gameMode == 11) {
            g.drawImage(menuBackground, 0, 0, 0);
            drawBand(g, 152, 126);
            return;
         }
      }

      g.drawImage(menuBackground, 0, 0, 0);
   }

   private static void drawSelection(Graphics g, int index, int y) {
      skinSprite.draw(g, index % 6 + 1, gameTime, (240 - skinSprite.frameWidth(1)) / 2, y - (skinSprite.frameHeight(1) >> 1), 0, true);
      ballSkinSprite.setPalette(index % 6);
      ballSkinSprite.draw(g, 0, gameTime, (240 - skinSprite.frameWidth(1)) / 2 + ballSkinSprite.frameWidth(0) / 2 + 1, y + 1, 0, true);
   }

   public static void drawSoftkeys(Graphics g, int flags) {
      g.setColor(1855075);
      g.fillRect(0, 284, 240, 20);
      g.setColor(-1521393);
      g.drawLine(0, 284, 240, 284);
      bigFont.setPalette(0);
      if (currentScreen == 5 && currentDialog == null) {
         if (Mid.moreGamesLinkEnabled) {
            bigFont.drawString(g, strings[24], 2, 294, 6);
         }

         bigFont.drawString(g, rightSoftkeyLabel, 238, 294, 10);
      } else if ((flags & 1) == 1) {
         if (currentDialog != null) {
            bigFont.drawString(g, strings[36], 2, 294, 6);
         } else if (gameMode != 12 && gameMode != 13 && gameMode != 14 && gameMode != 15) {
            bigFont.drawString(g, strings[36], 2, 294, 6);
         } else {
            int world = gameMode - 12;
            if (Game.challengeMode) {
               if (selectedItem + world * 10 <= Game.challengeUnlocked) {
                  bigFont.drawString(g, strings[36], 2, 294, 6);
               }
            } else if (selectedItem + world * 10 <= Game.levelUnlocked) {
               bigFont.drawString(g, strings[36], 2, 294, 6);
            }
         }
      } else if ((flags & 0x10) == 16) {
         bigFont.drawString(g, strings[254], 2, 294, 6);
      }

      if ((flags & 2) == 2) {
         bigFont.drawString(g, strings[37], 238, 294, 10);
         return;
      }

      if ((flags & 4) == 4) {
         bigFont.drawString(g, strings[38], 238, 294, 10);
         return;
      }

      if ((flags & 8) == 8) {
         bigFont.drawString(g, strings[39], 238, 294, 10);
         return;
      }

      if ((flags & 0x20) == 32) {
         bigFont.drawString(g, strings[269], 238, 294, 10);
      }
   }

   private static void drawLoadingBar(Graphics g) {
      g.setColor(-16777216);
      g.fillRect(0, 0, 240, 304);
      g.setColor(-26368);
      g.fillRect(4, 298, 232, 4);
      g.setColor(-16777216);
      g.fillRect(5, 299, 230, 2);
      g.setColor(-26368);
      g.fillRect(5, 299, menuCount * 230 / progressTarget, 2);
   }

   private void update() {
      gameTime += 30L;
      this.processInput();
      switch(currentScreen) {
      case 0:
         this.updateLogo();
         break;
      case 2:
         if (this.pauseOnResume && gameState == 2) {
            Game.pause();
            this.pauseOnResume = false;
            break;
         }

         game.update();
         break;
      case 3:
         this.updateSplash();
         break;
      default:
         break;
      }

      ScreenEffects.update();
   }

   private static void advanceLogoStep(int steps) {
      logoStepTime = gameTime;
      logoStep += steps;
   }

   private void updateLogo() {
      switch(logoStep) {
      case 0:
         this.loadLogo();
         advanceLogoStep(1);
         return;
      case 1:
         if (this.logoDrawn && gameTime - logoStepTime > 3000L) {
            advanceLogoStep(1);
            return;
         }
         break;
      case 2:
         this.loadUiAssets();
         input.clear();
         this.initLanguage();
         this.loadSplash();
         currentScreen = 3;
         splashEndTime = gameTime + 5000L;
         break;
      default:
         break;
      }
   }

   private void updateSplash() {
      if (gameTime > splashEndTime) {
         this.enterMainMenu();
      }
   }

   private void enterMainMenu() {
      releaseLogo();
      releaseSplash();
      input.clear();
      currentScreen = 1;
      this.openMenu((byte)0, (byte)1);
   }

   private void initLanguage() {
      this.loadMenuAssets();
      if (Mid.language != -1) {
         setLanguage(Mid.language, true);
         this.loadSplash();
         input.clear();
         currentScreen = 3;
         splashEndTime = gameTime + 5000L;
         return;
      }

      Mid.language = 0;
      setLanguage(Mid.language, false);
      this.openMenu((byte)4, (byte)1);
      input.clear();
      currentScreen = 1;
   }

   public final void openMenu(byte menu, byte flags) {
      if ((flags & 4) == 4) {
         if (menu == 11) {
            this.stackTop = 0;
            this.stackTypes[this.stackTop] = 0;
            this.stackFlags[this.stackTop] = 1;
            this.stackPositions[this.stackTop] = 0;
         } else {
            this.pushMenu();
         }
      } else {
         this.stackTop = -1;
      }

      selectedItem = 0;
      firstVisibleItem = 0;
      gameMode = menu;
      currentItems = menuItemIds[menu];
      enterFlags = flags;
      this.layoutMenu();
   }

   private static void setAppState(byte state) {
      currentScreen = state;
   }

   private static void setGameState(byte state) {
      gameState = state;
   }

   private void popMenu() {
      firstVisibleItem = this.stackPositions[this.stackTop] >> 4;
      gameMode = this.stackTypes[this.stackTop];
      selectedItem = gameMode == 2 ? 0 : this.stackPositions[this.stackTop] & 15;
      currentItems = menuItemIds[this.stackTypes[this.stackTop]];
      enterFlags = this.stackFlags[this.stackTop];
      this.layoutMenu();
      --this.stackTop;
   }

   private void layoutMenu() {
      headerHeight = gameMode == 0 ? 130 : (19 < titleFont.height + 2 ? titleFont.height + 2 : 19);
      if (gameMode == 0) {
         listTop = headerHeight;
         listHeight = skinSprite.frameHeight(7);
      } else if (gameMode == 10) {
         listTop = 0 + headerHeight + arrowHeight;
         listHeight = 304 - listTop - 20 - arrowHeight - 76;
      } else {
         listTop = 0 + headerHeight + arrowHeight;
         listHeight = 304 - listTop - 20 - arrowHeight;
      }

      visibleItemCount = listHeight / (bigFont.height + itemSpacing);
      if (visibleItemCount > currentItems.length) {
         visibleItemCount = currentItems.length;
      }

      int usedHeight = visibleItemCount * (bigFont.height + itemSpacing) - itemSpacing;
      listStartY = listTop + (listHeight - usedHeight >> 1) + bigFont.height / 2;
      updateVisibleRange(currentItems.length);
   }

   private void pushMenu() {
      ++this.stackTop;
      this.stackTypes[this.stackTop] = gameMode;
      this.stackFlags[this.stackTop] = enterFlags;
      // high nibble: first visible item, low nibble: selected item
      this.stackPositions[this.stackTop] = (byte)(firstVisibleItem << 4);
      this.stackPositions[this.stackTop] = (byte)(this.stackPositions[this.stackTop] | selectedItem & 15);
   }

   private static void updateVisibleRange(int itemCount) {
      lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
      if (lastVisibleItem > itemCount - 1) {
         lastVisibleItem = itemCount - 1;
      }
   }

   public final void keyPressed(int keyCode) {
      input.press(keyCode);
   }

   public final void keyReleased(int keyCode) {
      input.release(keyCode);
   }

   public final void pointerPressed(int x, int y) {
   }

   public final void pointerReleased(int x, int y) {
      if (gameState == 2) {
         Game.pointerState = 0;
      }
   }

   public final void pointerDragged(int x, int y) {
   }

   private void handleMenuKeys() {
      while(input.pending) {
         char key = input.poll();
         if (input.eventType == 1) {
            return;
         }

         this.checkCheatCode(key);
         switch(key) {
         case '\u0000':
         case '\u0002':
         case '5':
            this.selectMenuItem(currentItems[selectedItem]);
            break;
         case '\u0001':
            if (currentScreen == 1 && this.stackTop >= 0) {
               this.popMenu();
            }
            break;
         case '\u0003':
         case '4':
            if (gameMode == 11) {
               int world = Game.levelUnlocked / 10;
               --selectedItem;
               if (selectedItem < 0) {
                  selectedItem = world == 3 ? 3 : 0;
               }

               selectWorld(selectedItem);
            }
            break;
         case '\u0004':
         case '6':
            if (gameMode == 11) {
               int world = Game.levelUnlocked / 10;
               ++selectedItem;
               if (selectedItem > world) {
                  selectedItem = world == 3 ? 0 : world;
               }

               selectWorld(selectedItem);
            }
            break;
         case '\u0005':
         case '2':
            if (gameMode == 11) {
               return;
            }

            selectedItem = selectedItem - 1 >= 0 ? selectedItem - 1 : 0;
            if (selectedItem <= firstVisibleItem) {
               firstVisibleItem = firstVisibleItem - 1 >= 0 ? firstVisibleItem - 1 : 0;
               updateVisibleRange(currentItems.length);
            }
            break;
         case '\u0006':
         case '8': {
            if (gameMode == 11) {
               return;
            }

            int length = currentItems.length;
            if (length != 0) {
               selectedItem = selectedItem + 1 < length ? selectedItem + 1 : length - 1;
            }

            if (selectedItem >= lastVisibleItem && length > lastVisibleItem + 1) {
               firstVisibleItem = firstVisibleItem + 1 < length - visibleItemCount ? firstVisibleItem + 1 : length - visibleItemCount;
               updateVisibleRange(length);
            }
            break;
         }
         default:
            break;
         }
      }
   }

   private void handleCutsceneKeys() {
      while(input.pending) {
         char key = input.poll();
         if (input.eventType == 1) {
            return;
         }

         switch(key) {
         case '\u0000':
         case '\u0002':
         case '5':
            if (cutscenePage == 3) {
               if (cutsceneFile == "cg1.ajo") {
                  this.releaseCutscene();
                  this.startLevel(Game.level);
               } else {
                  MessageBox.show(0, 1, strings[49].toCharArray(), "".toCharArray(), bigFont, this, 1);
                  String version = replace(String.valueOf(strings[33]), "~", Mid.version);
                  MessageBox.show(0, 1, (String.valueOf(strings[32]) + version).toCharArray(), strings[19].toCharArray(), bigFont, this, 4);
                  this.releaseCutscene();
                  Mid.canvas.loadMenuAssets();
                  currentScreen = 1;
                  Mid.canvas.openMenu((byte)11, (byte)5);
               }
            } else {
               ++cutscenePage;
               this.cutsceneAnimator.reset();
            }

            input.clear();
            break;
         case '\u0001':
            this.releaseCutscene();
            this.startLevel(Game.level);
            break;
         default:
            break;
         }
      }
   }

   private void handleSplashKeys() {
      while(input.pending) {
         char key = input.poll();
         if (key == '\u0001') {
            return;
         }

         switch(key) {
         case '\u0002':
         case '5':
            this.enterMainMenu();
            break;
         default:
            break;
         }
      }
   }

   private void selectMenuItem(int item) {
      if (gameMode == 4) {
         setLanguage(selectedItem, true);
         if (this.stackTop < 0) {
            this.loadSplash();
            input.clear();
            currentScreen = 3;
            splashEndTime = gameTime + 5000L;
            return;
         }

         this.popMenu();
         return;
      }

      switch(item) {
      case 1:
         this.startPlay();
         return;
      case 2:
         this.openSettingsMenu();
         return;
      case 4:
         this.openLanguageMenu();
         return;
      case 5:
         this.openInfoMenu();
         return;
      case 6:
         this.showExtrasDialog();
         return;
      case 9:
         this.openExtrasMenu();
         return;
      case 10:
         this.openAchievementsMenu();
         return;
      case 12:
         this.openMenu((byte)12, (byte)5);
         return;
      case 13:
         this.openMenu((byte)13, (byte)5);
         return;
      case 14:
         this.openMenu((byte)14, (byte)5);
         return;
      case 15:
         this.openMenu((byte)15, (byte)5);
         return;
      case 16:
         this.openSoundMenu();
         return;
      case 17:
         this.openMoreGames();
         return;
      case 19:
         this.showAboutDialog();
         return;
      case 20:
         this.confirmExit();
         return;
      case 21:
         this.confirmNewGame();
         return;
      case 22:
         this.openWorldSelect();
         return;
      case 26:
         return;
      case 27:
         return;
      case 28:
         this.showHelpDialog();
         return;
      case 29:
         this.showRulesDialog();
         return;
      case 34:
         retryLevel();
         break;
      case 35:
         this.confirmQuitToMenu();
         return;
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
         // level entries; only unlocked levels can be started
         if (Game.challengeMode) {
            if (item - 76 <= Game.challengeUnlocked) {
               this.startChallengeLevel(item - 76);
               return;
            }
            break;
         }

         if (item - 76 <= Game.levelUnlocked) {
            this.startLevel(item - 76);
            return;
         }
         break;
      case 120:
         this.showOptionDialog();
         return;
      case 121:
         this.confirmResume();
         return;
      case 243:
         this.showInfoDialog();
         return;
      case 246:
         this.openChallengeWorlds();
         return;
      default:
         break;
      }
   }

   private void openInfoMenu() {
      this.openMenu((byte)5, (byte)5);
   }

   private void openExtrasMenu() {
      this.openMenu((byte)9, (byte)5);
   }

   private void showExtrasDialog() {
      MessageBox.show(10, 1, "".toCharArray(), strings[6].toCharArray(), bigFont, this, 4);
   }

   private void openAchievementsMenu() {
      this.openMenu((byte)10, (byte)4);
   }

   private void openSettingsMenu() {
      this.openMenu((byte)2, (byte)5);
   }

   private void showHelpDialog() {
      MessageBox.show(0, 1, strings[30].toCharArray(), strings[28].toCharArray(), bigFont, this, 4);
   }

   private void showOptionDialog() {
      MessageBox.show(6, 1, strings[47].toCharArray(), strings[46].toCharArray(), bigFont, this, 4);
   }

   private void showInfoDialog() {
      MessageBox.show(11, 1, strings[242].toCharArray(), strings[243].toCharArray(), bigFont, this, 4);
   }

   private void showRulesDialog() {
      MessageBox.show(0, 1, strings[31].toCharArray(), strings[29].toCharArray(), bigFont, this, 4);
   }

   private void showAboutDialog() {
      String version = replace(String.valueOf(strings[33]), "~", Mid.version);
      MessageBox.show(0, 1, (String.valueOf(strings[32]) + version).toCharArray(),
            strings[19].toCharArray(), smallFont, this, 4);
   }

   private void openSoundMenu() {
      this.openMenu((byte)6, (byte)5);
   }

   private void processInput() {
      if (input == null) {
         return;
      }

      switch(currentScreen) {
      case 1:
         this.handleMenuKeys();
         return;
      case 2:
         game.handleInput();
         return;
      case 3:
         this.handleSplashKeys();
         return;
      case 4:
         this.handleCutsceneKeys();
         return;
      case 5:
         while(input.pending) {
            char key = input.poll();
            switch(input.eventType) {
            case 0:
               this.handleMoreGamesKey(key);
               input.eventType = -100;
               break;
            case 1:
               input.eventType = -100;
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

   public static void stop() {
      input.clear();
      currentScreen = -1;
   }

   private void openUrl(String url) throws Exception {
      ((MIDlet)Mid.instance).platformRequest(url);
      if (!Mid.keepsRunningAfterLink) {
         running = false;
         needsRepaint = false;
         stop();
         Mid.instance.exit();
      }
   }

   private void handleMoreGamesKey(char key) {
      if (Mid.moreGamesPaging && (key == '4' || key == '\u0003')) {
         moreGamesIndex = Math.max(0, moreGamesIndex - 1);
         return;
      }

      if (Mid.moreGamesPaging && (key == '6' || key == '\u0004')) {
         moreGamesIndex = Math.min(moreGames.length - 1, moreGamesIndex + 1);
         return;
      }

      if (key != '5' && key != '\u0000' && key != '\u0002') {
         if (key == '\u0001') {
            if (Mid.moreGamesBackToMenu) {
               currentScreen = 1;
               releaseMoreGames();
               this.loadMenuAssets();
            } else {
               if (Mid.moreGamesOnExit) {
                  rightSoftkeyLabel = strings[25];
                  if (MessageBox.show(1, 1, strings[42].toCharArray(), null, titleFont, this, 3) == 1) {
                     running = false;
                     return;
                  }

                  releaseMoreGames();
                  currentScreen = 1;
                  this.loadMenuAssets();
                  this.openMenu((byte)0, (byte)1);
                  return;
               }

               if (!Mid.moreGamesAllowBack) {
                  return;
               }

               releaseMoreGames();
               currentScreen = 1;
               this.loadMenuAssets();
               if (this.stackTop >= 0) {
                  this.popMenu();
                  return;
               }
            }

            this.openMenu((byte)0, (byte)1);
         }
      } else if (Mid.moreGamesLinkEnabled) {
         try {
            this.openUrl(moreGames[moreGamesIndex].url);
         } catch (Exception e) {
         }
      }
   }

   private void openLanguageMenu() {
      this.openMenu((byte)4, (byte)5);
   }

   private void startPlay() {
      Game.challengeMode = false;
      if (Game.level == -1) {
         if (Game.tutorialFlags[0] != -1) {
            this.startCutscene("cg1.ajo");
            return;
         }

         this.startLevel(Game.level);
         return;
      }

      this.openMenu((byte)1, (byte)5);
   }

   public final void startCutscene(String file) {
      cutsceneFile = file;
      cutscenePage = 0;
      getPlatform().stopSound();
      this.releaseGameAssets();
      this.releaseMenuAssets();
      this.loadCutscene(cutsceneFile);
      setAppState((byte)4);
   }

   private void openChallengeWorlds() {
      Game.challengeMode = true;
      resetWorldSelect();
      this.openMenu((byte)11, (byte)5);
   }

   private void startChallengeLevel(int level) {
      getPlatform().stopSound();
      this.releaseMenuAssets();
      this.loadGameAssets(level);
      setAppState((byte)2);
      setGameState((byte)1);
      Game.levelStarting = true;
      game = new Game(this, level, true);
   }

   private void confirmNewGame() {
      if (MessageBox.show(1, 1, strings[23].toCharArray(), strings[22].toCharArray(), bigFont, this, 3) == 1) {
         Game.resetProgress();
         if (Game.tutorialFlags[0] != -1) {
            this.startCutscene("cg1.ajo");
            return;
         }

         Game.level = -1;
         this.startLevel(Game.level);
      }
   }

   private void openWorldSelect() {
      Game.challengeMode = false;
      resetWorldSelect();
      this.openMenu((byte)11, (byte)5);
   }

   private void openMoreGames() {
      this.pushMenu();
      currentScreen = 5;
      this.loadMoreGames();
   }

   private void confirmExit() {
      if (Mid.moreGamesOnExit) {
         currentScreen = 5;
         this.loadMoreGames();
         return;
      }

      if (MessageBox.show(1, 1, strings[42].toCharArray(), strings[20].toCharArray(), bigFont, this, 3) == 1) {
         running = false;
         return;
      }

      this.openMenu((byte)0, (byte)1);
   }

   private void confirmQuitToMenu() {
      if (MessageBox.show(1, 1, strings[256].toCharArray(), "".toCharArray(), bigFont, this, 3) == 1) {
         Game.clearState();
         Game.paused = false;
         Game.challengeMode = false;
         this.releaseGameAssets();
         this.loadMenuAssets();
         currentScreen = 1;
         this.stackTop = -1;
         this.openMenu((byte)0, (byte)1);
      }
   }

   private static void retryLevel() {
      Game.retry();
   }

   private void confirmResume() {
      if (MessageBox.show(1, 1, strings[255].toCharArray(), "".toCharArray(), bigFont, this, 3) == 1 && Game.paused) {
         Game.paused = false;
         gameTime = Game.pausedTime;
         currentScreen = 2;
         gameState = 2;
         Game.levelStartTime = gameTime;
         resumeFlag = 1;
         Game.resume();
         if (timerStart != 0L) {
            timerStart = gameTime - 500L;
         }

         Game.resumeAudio();
      }
   }

   private void startLevel(int level) {
      Game.level = level;
      getPlatform().stopSound();
      this.releaseMenuAssets();
      if (level == -1) {
         Game.resetProgress();
         Game.clearState();
      } else {
         --Game.level;
      }

      this.loadGameAssets(level);
      setAppState((byte)2);
      setGameState((byte)1);
      Game.levelStarting = true;
      game = new Game(this);
   }

   private void checkCheatCode(char key) {
      if (!cheatActive && Mid.cheatsEnabled) {
         if (key == this.cheatCode[this.cheatProgress]) {
            ++this.cheatProgress;
            if (this.cheatProgress == this.cheatCode.length) {
               // unlocks every level
               cheatActive = true;
               this.cheatProgress = 0;
               Game.levelUnlocked = 39;
            }
         } else {
            this.cheatProgress = 0;
         }
      }
   }

   public final void runLoop() {
      input.clear();
      lastFrameTime = System.currentTimeMillis();
      frameAccumulator = 0;
      running = true;

      while(running) {
         needsRepaint = false;

         // fixed 30 ms update steps
         for(frameAccumulator = (int)((long)frameAccumulator + getNextFrameTime()); frameAccumulator >= 30 && running; frameAccumulator -= 30) {
            needsRepaint = true;
            if (!this.hidden) {
               this.update();
            }
         }

         if (needsRepaint) {
            this.repaint();
            this.serviceRepaints();
         }

         try {
            Thread.sleep(5L);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }

      input.clear();
   }

   public static long getNextFrameTime() {
      long now = System.currentTimeMillis();
      long elapsed = now - lastFrameTime;
      lastFrameTime = now;
      totalElapsed += elapsed;
      // a long gap means the application was suspended
      if (elapsed > 4000L && Mid.canvas != null) {
         Mid.canvas.hideNotify();
         Mid.canvas.showNotify();
      }

      return elapsed < 60L ? elapsed : 60L;
   }

   public static String[] split(String text, char separator) {
      Vector parts = new Vector();
      int start = 0;
      int index = text.indexOf(separator);

      while(index >= 0) {
         String part = text.substring(start, index);
         if (part.equals("")) {
            part = null;
         }

         parts.addElement(part);
         start = index + 1;
         index = text.indexOf(separator, start);
      }

      String last = text.substring(start, text.length());
      if (last.equals("")) {
         last = null;
      }

      parts.addElement(last);
      String[] result = new String[parts.size()];

      for(int i = 0; i < result.length; ++i) {
         result[i] = (String)parts.elementAt(i);
      }

      return result;
   }
}
