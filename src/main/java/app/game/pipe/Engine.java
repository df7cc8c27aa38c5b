package app.game.pipe;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import app.game.pipe.playw.bubbleboom.Mid;

public final class Engine extends Canvas {
   public static MenuPanel overlay = null;
   public static byte state = 0;
   public static byte menuId = 0;
   public static byte screenMode = 0;
   public static byte level = 0;
   public static Image titleImage;
   public static int titleX;
   public static int titleY;
   public static int titleHeight;
   public static int titleWidth = 59;
   public static long stepStartTime;
   public static int splashStep = 0;
   public static Image splashImage;
   public static String[] texts;
   public static KeypadInput input = new KeypadInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
   public static Sprite2 menuCursor;
   public static Sprite2 arrowSprite;
   public static String musicEnter = "Enter.mid";
   public static String musicMenu = "m_music.mid";
   public static String musicWorld13 = "world13.mid";
   public static String musicWorld24 = "world24.mid";
   public static String musicWin = "Win.mid";
   public static String musicLose = "Lose.mid";
   public static Sprite2 ballSprite;
   public static Sprite2 fireSprite;
   public static Sprite2 starSprite;
   public static Sprite2 dialogSprite;
   public static Sprite2 bigFontSprite;
   public static Sprite2 smallFontSprite;
   public static Sprite2 flatOneSprite;
   public static byte softKeys = 0;
   public static short[][] menus = new short[][]{{1, 103, 4, 9, 16, 5, 18, 19}, {21, 20}, {3, 4}, {23, 24}, Mid.languageMenuItems, {27, 28, 97, 100}, {25, 26}, {33, 98, 34}, {23, 24}, {6}, {11, 12, 13, 14}, {73, 74, 75, 76, 77}, {78, 79, 80, 81, 82}, {83, 84, 85, 86, 87}, {88, 89, 90, 91, 92}};
   public static short[] menuItems;
   public static int firstVisible = 0;
   public static int lastVisible = 0;
   public static int selected = 0;
   // Menu history: menu id, soft keys and packed scroll position (first visible << 4 | selected)
   public byte[] stackMenu = new byte[4];
   public byte[] stackKeys = new byte[4];
   public byte[] stackPos = new byte[4];
   public int stackTop = -1;
   public static int titleBarHeight = 20;
   public static int visibleItemCount;
   public static int listTop = 0 + titleBarHeight;
   public static int listHeight = 149 - listTop - 12;
   public static int firstItemY;
   public int itemSpacing = 7;
   public static int lineHeight;
   public static int loadProgress = 0;
   public static int loadTotal = 0;
   public static boolean loading = false;
   public static GameLogic gameScene;
   public static StringBuffer textBuffer = new StringBuffer();
   public int shakeX = 0;
   public int shakeY = 0;
   public static Random random = new Random(System.currentTimeMillis());
   public static Image backgroundImage;
   public int cameraX;
   public int cameraY;
   public static boolean unusedFlag;
   public static String resultText;
   public static String resultTitle;
   public static boolean unusedToggle = false;
   public static long pauseTime = 0L;
   public static int pathX = 0;
   public static int pathY = 0;
   public static int coinFrame = 0;
   public static StringBuffer spareBuffer;
   public static Font font;
   public static Font titleFont;
   public static Font textFont;
   public static Sprite2 bonusSprite;
   public boolean commonLoaded = false;
   public static Sprite2 heroSprite;
   public static SpriteAnimation heroAnimation;
   public static Sprite2 coinSprite;
   public static Sprite2 itemSprite;
   public static Sprite2 breakSprite;
   public static Sprite2 explosionSprite;
   public static SpriteAnimation explosionAnimation;
   public static boolean explosionActive;
   public static int explosionX;
   public static int explosionY;
   public static Sprite2 freezeSprite;
   public static Sprite2 flatSprite;
   public static Sprite2 hintArrowSprite;
   public static Sprite2 uiSprite;
   public static Font scoreFont;
   public static Font hudFont;
   public static Sprite2 changerSprite;
   public static Sprite2 colorBombSprite;
   public static Sprite2 bombSprite;
   public static Sprite2 particleSprite;
   public static int[] spareValues = new int[50];
   // Seven ints per particle: x, y, ?, frame, start time, frame duration, ?
   public static int[] particles = new int[350];
   public boolean gameAssetsLoaded = false;
   public boolean hidden = false;
   public boolean pauseOnResume = false;
   public boolean loadingGameAssets = false;
   public static Image backBuffer = Image.createImage(128, 149);
   public static Graphics backGraphics = backBuffer.getGraphics();
   public static boolean redrawBackground = true;
   public static Page[] pages = null;
   public static int pageIndex = 0;
   public static String rightLabel = "";
   public boolean splashDrawn = false;
   public static final int[] gradientColors;
   public static long gameTime;
   public static long splashEndTime;
   public int cheatIndex = 0;
   public static boolean cheatActive;
   public char[] cheatCode = {'9', '7', '1', '0', '3'};
   public static boolean unusedState;
   public static boolean running;
   public static boolean needsRepaint;
   public static long totalTime;
   public static long lastFrameTime;
   public static int frameAccumulator;

   static {
      int[][] bandOffsets = {{0}, {1, 4}, {5, 8, 11}, {13, 16, 19, 22}};
      gradientColors = new int[]{6248821, 7104387, 7630731, 8222872};
      gameTime = 0L;
      splashEndTime = 0L;
      cheatActive = false;
      unusedState = false;
      running = false;
      needsRepaint = false;
      totalTime = 0L;
   }

   public static class Page {
      public String title = null;
      public String body = null;
      public String url = null;
      public Image image = null;
   }

   public static String formatText(int index, int value, String text) {
      return replaceAll(replaceAll(texts[index], "$0", Integer.toString(value)), "$1", text);
   }

   private void drawGame(Graphics graphics) {
      if(graphics.getTranslateX() != 0 || graphics.getTranslateY() != 0) {
         graphics.translate(-this.shakeX, -this.shakeY);
      }

      switch(screenMode) {
      case 3:
         renderBackdrop();
         renderHudFrame();
         renderGoal();
         drawBackBuffer(graphics);
         drawHud(graphics);
         drawScore(graphics);
         drawHint(graphics);
         if(gameScene != null) {
            GameLogic.drawChain(graphics);
         }

         drawMessages(graphics);
         if(gameScene != null) {
            gameScene.paint(graphics);
         }

         if(GameLogic.headSprite == null) {
            for(int index = 0; index < gameScene.bonusItemsList.length; ++index) {
               int position;
               if((position = gameScene.bonusItemsList[index]) < GameLogic.trackLength) {
                  int progress = (position % 6 << 10) / 6;
                  int point = position / 6 << 1;
                  int x = 0 + GameLogic.interpolate(GameLogic.pathPoints[point], GameLogic.pathPoints[point + 2], 0L, 1024L, progress);
                  int y = 0 + GameLogic.interpolate(GameLogic.pathPoints[point + 1], GameLogic.pathPoints[point + 3], 0L, 1024L, progress);
                  breakSprite.draw(graphics, 0, gameTime, x, y, 0, true);
               }
            }
         }

         if((System.currentTimeMillis() / 500L & 1L) == 1L) {
            font.drawTextBox(graphics, texts[44], 10, 50, 108, 42, 3);
            return;
         }
         break;
      case 4:
         graphics.setClip(0, 0, 128, 149);
         graphics.drawImage(backgroundImage, 0, 0, 20);
         graphics.setClip(0, 0, 128, 149);
         graphics.setColor(1855075);
         graphics.fillRect(0, 0, 128, titleFont.height + 2);
         graphics.setColor(-1521393);
         graphics.drawLine(0, titleFont.height + 2, 128, titleFont.height + 2);
         drawFooter(graphics, 16);
         drawSeparators(graphics, 37, 89);
         titleFont.drawTextBox(graphics, texts[17], 0, 0, 128, titleFont.height + 2, 3);
         int row = 0;
         textFont.drawText(graphics, texts[93], 12, 37 + (textFont.height + textFont.spacing) * 2, 36);
         textFont.drawText(graphics, texts[94] + " " + GameLogic.attemptsPerLevel[GameLogic.currentLevel] + " * 10", 12, 37 + (textFont.height + textFont.spacing) * 3, 36);
         textFont.drawText(graphics, texts[95] + " " + GameLogic.clearsPerLevel[GameLogic.currentLevel] + " * 5", 12, 37 + (textFont.height + textFont.spacing) * 4, 36);
         textFont.drawText(graphics, texts[96] + " " + (GameLogic.levelTime / 1000L) + " " + texts[112], 12, 37 + (textFont.height + textFont.spacing) * 5, 36);
         textFont.drawText(graphics, texts[68], 12, 37 + (textFont.height + textFont.spacing) * 7, 36);
         GameLogic.levelScores[GameLogic.currentLevel] = 0;
         hudFont.drawText(graphics, "" + GameLogic.score, 116, 37 + (textFont.height + textFont.spacing) * 2, 40);
         GameLogic.levelScores[GameLogic.currentLevel] += GameLogic.score;
         hudFont.drawText(graphics, "" + GameLogic.attemptsPerLevel[GameLogic.currentLevel] * 10, 116, 37 + (textFont.height + textFont.spacing) * 3, 40);
         GameLogic.levelScores[GameLogic.currentLevel] += GameLogic.attemptsPerLevel[GameLogic.currentLevel] * 10;
         hudFont.drawText(graphics, "" + GameLogic.clearsPerLevel[GameLogic.currentLevel] * 5, 116, 37 + (textFont.height + textFont.spacing) * 4, 40);
         GameLogic.levelScores[GameLogic.currentLevel] += GameLogic.clearsPerLevel[GameLogic.currentLevel] * 5;
         int timeBonus;
         if((timeBonus = (int) (100L - GameLogic.levelTime / 1000L)) < 0) {
            timeBonus = 0;
         }

         GameLogic.levelScores[GameLogic.currentLevel] += timeBonus;
         hudFont.drawText(graphics, "" + timeBonus, 116, 37 + (textFont.height + textFont.spacing) * 4, 24);
         scoreFont.drawText(graphics, "" + GameLogic.levelScores[GameLogic.currentLevel], 116, 37 + (textFont.height + textFont.spacing) * 7, 40);
         return;
      case 5:
         renderBackdrop();
         renderHudFrame();
         renderGoal();
         drawBackBuffer(graphics);
         drawHud(graphics);
         drawScore(graphics);
         drawHint(graphics);
         drawItems(graphics);
         if(gameScene != null) {
            GameLogic.drawChain(graphics);
            gameScene.paint(graphics);
         }

         if(GameLogic.lives <= 1) {
            font.drawTextBox(graphics, texts[43], 10, 50, 108, 42, 3);
            return;
         }
         break;
      case 8:
         graphics.drawImage(backgroundImage, 0, 0, 20);
         int titleTop = 12 + (font.height >> 1);
         int frame = 0;
         uiSprite.draw(graphics, 10, gameTime, 64 - (uiSprite.frameWidth(10) >> 1), 92, 0, true);
         switch(GameLogic.levelType) {
         case 0:
            uiSprite.draw(graphics, 13 + GameLogic.levelVariant, gameTime, 64 - (uiSprite.frameWidth(10) >> 1), 92, 0, true);
            break;
         case 1:
            uiSprite.draw(graphics, 11, gameTime, 64 - (uiSprite.frameWidth(10) >> 1), 92, 0, true);
            break;
         case 2:
            uiSprite.draw(graphics, 12, gameTime, 64 - (uiSprite.frameWidth(10) >> 1), 92, 0, true);
            break;
         case 3:
            textFont.drawText(graphics, "" + gameScene.resultValue, 64, 92 + textFont.spacing, 3);
            break;
         default:
            break;
         }

         titleFont.drawTextBox(graphics, resultTitle, 0, titleTop, 128, 37, 3);
         textFont.drawTextBox(graphics, resultText, 0, 37, 128, textFont.height * 3 + textFont.spacing * 3, 3);
         if(GameLogic.warningActive) {
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, 128, GameLogic.warningTop);
            graphics.setColor(-1521393);
            graphics.drawLine(0, GameLogic.warningTop, 128, GameLogic.warningTop);
            graphics.setColor(-16777216);
            graphics.fillRect(0, GameLogic.warningBottom, 128, 149 - GameLogic.warningBottom);
            graphics.setColor(-1521393);
            graphics.drawLine(0, GameLogic.warningBottom, 128, GameLogic.warningBottom);
            return;
         }
         break;
      default:
         if(GameLogic.inGame) {
            if(GameLogic.currentLevel < 0) {
               return;
            }
         } else if(GameLogic.currentLevel < 0) {
            return;
         }

         if(GameLogic.nextSpawnTime >= gameTime) {
            this.shakeX = random.nextInt() % 3;
            this.shakeY = random.nextInt() % 3;
            graphics.translate(this.shakeX, this.shakeY);
         }

         renderBackdrop();
         renderHudFrame();
         renderGoal();
         drawBackBuffer(graphics);
         drawHud(graphics);
         drawScore(graphics);
         drawHint(graphics);
         long now = System.currentTimeMillis();

         for(int index = 0; index < particles.length; index += 7) {
            if(particles[index + 3] >= 0) {
               long frameTime;
               if((frameTime = particles[index + 5] >> 17) <= 0L) {
                  frameTime = 1L;
               }

               particleSprite.draw(graphics, particles[index + 3], (now - particles[index + 4]) / frameTime, particles[index] >> 10, particles[index + 1] >> 10, 0, true);
            }
         }

         graphics.setClip(0, 0, 128, 149);
         drawNextBall(graphics);
         drawItems(graphics);
         drawBehindSprites(graphics);
         if(GameLogic.flashUntil >= gameTime) {
            GameLogic.updateTrackScroll();
            GameLogic.drawFlash(graphics);
         }

         GameLogic.drawChain(graphics);
         if(gameScene != null) {
            gameScene.paint(graphics);
         }

         if(Math.abs(GameLogic.player.x - this.cameraX) > 15 || GameLogic.player.y - this.cameraY > 15) {
            this.cameraX = GameLogic.player.x;
            this.cameraY = GameLogic.player.y - 10;
         }

         drawEffects(graphics);
         if(explosionActive) {
            explosionAnimation.draw(graphics, 0, System.currentTimeMillis(), explosionX, explosionY, false);
            if(explosionAnimation.isFinished()) {
               explosionActive = false;
               explosionAnimation.reset();
            }
         }

         drawMessages(graphics);
         if(Popup.variant != 0 && Popup.variant != 4) {
            if(Popup.variant == 1) {
               uiSprite.draw(graphics, 20, gameTime, 0, 74, 0, true);
            } else if(Popup.variant == 2) {
               uiSprite.draw(graphics, 21, gameTime, 128, 74, 0, true);
            } else if(Popup.variant == 3) {
               uiSprite.draw(graphics, 22, gameTime, 64, 149, 0, true);
            }
         } else {
            uiSprite.draw(graphics, 0, gameTime, 64, 0, 0, true);
         }

         drawCorner(graphics);
         break;
      }

   }

   private static void drawCorner(Graphics graphics) {
      uiSprite.draw(graphics, 19, gameTime, 128 - uiSprite.frameWidth(20) - 1, 149 - uiSprite.frameHeight(20) - 1, 0, true);
   }

   public static void drawSeparators(Graphics graphics, int top, int height) {
      graphics.setColor(16711680);
      graphics.drawLine(0, top, 128, top);
      graphics.drawLine(0, top + height, 128, top + height);
      graphics.setColor(16777215);
      graphics.fillRect(0, top + 1, 128, 2);
      graphics.fillRect(0, top + height - 2, 128, 2);
      graphics.setColor(10900402);
      graphics.fillRect(0, top + 3, 128, 3);
      graphics.fillRect(0, top + height - 2 - 3, 128, 3);
      graphics.setColor(8339340);
      graphics.fillRect(0, top + 3 + 3, 128, height - 1 - 4 - 6);
   }

   private static void drawTimeBanner(Graphics graphics) {
      if((gameTime - GameLogic.levelStartTime) % 1000L > 500L) {
         graphics.setColor(6370970);
         graphics.fillRect(0, 149 - font.height * 3 - font.spacing, 128, font.height + font.spacing);
         font.drawTextBox(graphics, texts[47], 0, 149 - font.height * 3 - font.spacing, 128, font.height + font.spacing, 3);
      }

   }

   public static void drawBehindSprites(Graphics graphics) {
      int size = GameLogic.items.size();

      for(int index = 0; index < size; ++index) {
         Entry entry = (Entry) GameLogic.items.elementAt(index);
         if(entry.type < 11) {
            switch(entry.type) {
            case 5:
            case 6:
            case 7:
               break;
            default:
               entry.draw(graphics);
               break;
            }
         }
      }

   }

   public static void drawFrontSprites(Graphics graphics) {
      int size = GameLogic.items.size();

      for(int index = 0; index < size; ++index) {
         Entry entry = (Entry) GameLogic.items.elementAt(index);
         if(entry.type > 11 || entry.type >= 5 && entry.type <= 7) {
            entry.draw(graphics);
         }
      }

   }

   public static void drawPathSprites(Graphics graphics) {
      int size = GameLogic.pathEntries.size();

      for(int index = 0; index < size; ++index) {
         Entry entry = (Entry) GameLogic.pathEntries.elementAt(index);
         entry.draw(graphics);
      }

   }

   private static void renderBackdrop() {
      if(redrawBackground) {
         if(backgroundImage != null) {
            backGraphics.drawImage(backgroundImage, 0, 0, 20);
         }

         for(int index = GameLogic.pathPoints.length - 2; index >= 0; index -= 2) {
            pathX = 0 + GameLogic.pathPoints[index];
            pathY = 0 + GameLogic.pathPoints[index + 1];
            coinSprite.draw(backGraphics, 0, gameTime, pathX, pathY, 0, true);
         }

         coinFrame = (coinFrame + 1) % 5;
      }

   }

   private static void renderHudFrame() {
      if(redrawBackground) {
         drawHudFrame(backGraphics);
         drawLives(backGraphics);
      }

   }

   private static void renderGoal() {
      if(redrawBackground) {
         int x = GameLogic.pathPoints[GameLogic.pathPoints.length - 2];
         int y = GameLogic.pathPoints[GameLogic.pathPoints.length - 1];
         flatSprite.draw(backGraphics, 0, gameTime, x - (flatSprite.frameWidth(0) >> 1), y - 5, 0, true);
      }

   }

   private static void drawHudFrame(Graphics graphics) {
      if(GameLogic.inGame) {
         try {
            uiSprite.draw(graphics, 23, gameTime, 0, 0, 0, true);
            return;
         } catch (Exception e) {
            return;
         }
      }

      switch(GameLogic.levelType) {
      case 0:
         uiSprite.draw(graphics, GameLogic.levelVariant + 2, gameTime, 0, 0, 0, true);
         return;
      case 1:
         uiSprite.draw(graphics, 8, gameTime, 0, 0, 0, true);
         break;
      case 2:
         uiSprite.draw(graphics, 1, gameTime, 0, 0, 0, true);
         return;
      case 3:
         uiSprite.draw(graphics, 9, gameTime, 0, 0, 0, true);
         return;
      default:
         break;
      }

   }

   private static void drawHud(Graphics graphics) {
      if(GameLogic.inGame) {
         return;
      }

      switch(GameLogic.levelType) {
      case 0: {
         String text = Integer.toString(GameLogic.targetCount - GameLogic.clearedCount > 0 ? GameLogic.targetCount - GameLogic.clearedCount : 0);
         hudFont.drawText(graphics, text, 26, 17, 40);
         return;
      }
      case 1: {
         String text = Integer.toString(0L < GameLogic.timeLimit - (gameTime - GameLogic.levelStartTime) ? GameLogic.timeLimit - (int) (gameTime - GameLogic.levelStartTime) >> 10 : 0);
         if(screenMode != 5) {
            hudFont.drawText(graphics, text, 29, 12, 9);
         }
         break;
      }
      case 3: {
         String text = Integer.toString(GameLogic.targetScore - GameLogic.score > 0L ? (int) (GameLogic.targetScore - GameLogic.score) : 0);
         hudFont.drawText(graphics, text, 25, 12, 9);
         return;
      }
      default:
         break;
      }

   }

   private static void drawHint(Graphics graphics) {
      if(GameLogic.inGame) {
         return;
      }

      if(GameLogic.codeStates[1] == -1 && GameLogic.codeStates[2] != -1) {
         hintArrowSprite.draw(graphics, 1, gameTime, 13, 23, 0, true);
      }

   }

   private static void drawNextBall(Graphics graphics) {
      int x = 0;
      int y = 0;
      if(Popup.variant != 0 && Popup.variant != 4) {
         if(Popup.variant == 1) {
            y = 74;
            x = 11;
         } else if(Popup.variant == 2) {
            y = 74;
            x = 116;
         } else if(Popup.variant == 3) {
            y = 137;
            x = 64;
         }
      } else {
         y = 11;
         x = 64;
      }

      if(GameLogic.player.ballType < 0) {
         Drawing.drawBall(graphics, x, y, GameLogic.player.ballType);
         return;
      }

      ballSprite.setVariant(GameLogic.player.ballType);
      ballSprite.draw(graphics, 0, System.currentTimeMillis(), x, y, 0, true);
   }

   private static void drawScore(Graphics graphics) {
      textBuffer.delete(0, textBuffer.length());
      int divisor = 100000;
      if(GameLogic.score == 0) {
         textBuffer.append("000000");
      } else {
         // Pad with leading zeros to six digits
         while(GameLogic.score / divisor == 0) {
            divisor /= 10;
            textBuffer.append("0");
         }

         textBuffer.append(GameLogic.score);
      }

      scoreFont.drawText(graphics, textBuffer.toString(), 126, 18, 40);
   }

   private static void drawItems(Graphics graphics) {
      for(int index = 0; index < gameScene.itemCount; ++index) {
         // Items blink during their last five seconds
         if(gameScene.itemExpiry[index] >= gameTime && (gameScene.itemExpiry[index] - 5000L >= gameTime || (gameTime / 500L & 1L) == 1L)) {
            int offset = index << 1;
            int x = gameScene.itemPositions[offset];
            int y = gameScene.itemPositions[offset + 1];
            itemSprite.draw(graphics, gameScene.itemFrames[index], gameTime, x, y, 0, true);
         }
      }

   }

   private static void drawEffects(Graphics graphics) {
      for(int ring = 0; ring < gameScene.effectRings.length; ++ring) {
         if(gameScene.effectTypes[ring] != -1) {
            int[][] sparks = gameScene.effectRings[ring];

            for(int index = 0; index < sparks.length; ++index) {
               int[] spark = sparks[index];
               int life = spark[4];
               if(life > 0) {
                  int x = (int) GameLogic.shiftSigned(spark[0], 10);
                  int y = (int) GameLogic.shiftSigned(spark[1], 10);
                  if(x > 0 && x < 127 && y > 0 && y < 148) {
                     switch(gameScene.effectTypes[ring]) {
                     case 0: {
                        if(index > 10) {
                           return;
                        }

                        int fromX = x;
                        int fromY = y;
                        int dx = spark[2];
                        int dy = spark[3];
                        int length = GameLogic.integerSqrt(dx * dx + dy * dy);
                        int step = 0;
                        int color = 24831;
                        if(length != 0) {
                           // Lightning bolt of three jittered segments
                           for(int segment = 0; segment < 3; ++segment) {
                              if(step != 21) {
                                 step = Math.abs(random.nextInt() % (21 - step));
                              }

                              color += 12288;
                              graphics.setColor(color);
                              int jitterX;
                              while((jitterX = random.nextInt() % 10) == 0) {
                              }

                              int jitterY;
                              while((jitterY = random.nextInt() % 10) == 0) {
                              }

                              int toX = fromX + step * dx / length + jitterX;
                              int toY = fromY + step * dy / length + jitterY;
                              graphics.drawLine(fromX, fromY, toX, toY);
                              fromX = toX;
                              fromY = toY;
                           }
                        }
                        break;
                     }
                     default:
                        graphics.setColor(GameLogic.interpolate(16776960, 16711680, 0L, 500L, 500 - life));
                        graphics.drawLine(x, y, x + (int) GameLogic.shiftSigned(spark[2], 10), y + (int) GameLogic.shiftSigned(spark[3], 10));
                        break;
                     }
                  }
               }
            }
         }
      }

   }

   private static void drawMessages(Graphics graphics) {
      graphics.setClip(0, 0, 128, 149);
      if(gameScene.messageY > 0) {
         font.drawTextBox(graphics, gameScene.message, gameScene.messageX, gameScene.messageY, gameScene.messageWidth, 149, 17);
      }

      for(int index = 0; index < 5; ++index) {
         int x = gameScene.popupX[index];
         int y;
         if((y = gameScene.popupY[index]) > 0 && (y > 37 || (149 / y & 1) == 1)) {
            font.drawText(graphics, gameScene.popupTexts[index].toString(), x, y, 33);
         }
      }

      if(gameScene.bonusTextY > 0) {
         font.drawText(graphics, gameScene.bonusText.toString(), gameScene.bonusTextX, gameScene.bonusTextY, 33);
      }

   }

   private static void drawLives(Graphics graphics) {
      if(GameLogic.inGame) {
         return;
      }

      textBuffer.delete(0, textBuffer.length());
      textBuffer.append("*");
      textBuffer.append(GameLogic.lives);
      hudFont.drawText(graphics, textBuffer.toString(), 54, 24, 40);
   }

   public Engine() {
      this.setFullScreen(true);
      screenMode = 0;
      state = 0;
      menuId = 0;
   }

   private void setFullScreen(boolean fullScreen) {
      super.setFullScreenMode(fullScreen);
   }

   public final void repaintNow() {
      if(loading) {
         this.repaint();
         this.serviceRepaints();
         ++loadProgress;
      }

   }

   private void loadTitleImage() {
      loading = true;
      loadTotal = 3;
      loadProgress = 0;
      this.repaintNow();
      this.repaintNow();
      if(Mid.showLogo) {
         ResourceLoader.getInstance();
         titleImage = ResourceLoader.loadImage("zed.png");

         titleWidth = titleImage.getWidth();
         titleHeight = titleImage.getHeight();
         titleX = 64 - (titleWidth >> 1);
         titleY = 74 - (titleHeight >> 1);
      }
      this.repaintNow();
      loading = false;
   }

   private static void releaseTitleImage() {
      titleImage = null;
      System.gc();
   }

   private void loadSplash() {
      input.clear();
      loading = true;
      loadTotal = 3;
      loadProgress = 0;
      this.repaintNow();
      ResourceLoader.getInstance();
      splashImage = ResourceLoader.loadImage("splash.png");
      this.repaintNow();
      if(texts == null) {
         texts = loadStrings("langen.dat");
      }

      this.repaintNow();
      loading = false;
   }

   private static void releaseSplashImages() {
      titleImage = null;
      splashImage = null;
   }

   private void loadMenuAssets() {
      loading = true;
      loadTotal = 12;
      loadProgress = 0;
      this.repaintNow();
      String[] files = new String[]{"BBC2_bigfont240.ajo", "achievement_bg.ajo", "UI_menu.ajo"};
      ResourceLoader.getInstance();
      this.repaintNow();
      menuCursor = new Sprite2(loadBytes("UI_menu.ajo"), -1, true);
      ResourceLoader.getInstance();
      this.repaintNow();
      font = new Font(loadBytes("BBC2_bigfont240.ajo"), -1);
      ResourceLoader.getInstance();
      this.repaintNow();
      textFont = font;
      titleFont = font;
      arrowSprite = new Sprite2(loadBytes("Arrow.ajo"), -1, true);
      ResourceLoader.getInstance();
      this.repaintNow();
      lineHeight = arrowSprite.frameHeight(0) + 3;
      loadProgress = loadTotal;
      this.repaintNow();
      loading = false;
   }

   public static Menu currentMenu() {
      return Menu.getInstance();
   }

   public final void loadCommonAssets() {
      input.clear();
      if(this.commonLoaded) {
         return;
      }

      loading = true;
      loadTotal = 6;
      loadProgress = 0;
      this.repaintNow();
      String[] files = new String[]{"UI_flat.ajo", "splash_bg.png", "title.png"};
      ResourceLoader.getInstance();
      this.repaintNow();
      this.repaintNow();
      GameLogic.init();
      this.repaintNow();
      loadProgress = loadTotal;
      this.repaintNow();
      this.commonLoaded = true;
      loading = false;
   }

   private void releaseCommonAssets() {
      fireSprite = null;
      dialogSprite = null;
      bigFontSprite = null;
      smallFontSprite = null;
      flatOneSprite = null;
      starSprite = null;
      System.gc();
      this.commonLoaded = false;
   }

   private void loadGameAssets() {
      this.loadingGameAssets = true;
      input.clear();
      if(this.gameAssetsLoaded) {
         this.loadingGameAssets = false;
         return;
      }

      loading = true;
      loadTotal = 20;
      loadProgress = 0;
      this.repaintNow();
      String[] files = new String[]{"hero.ajo", "waycoins.ajo", "effect_break.ajo", "Ball_C_Changer.ajo", "Ball_C_Bomb.ajo", "Ball_Bomb.ajo", "Obs_fire.ajo", "effect_explosion.ajo", "effect_freeze.ajo", "effect_star.ajo", "UI.ajo", "UI_font_big.ajo", "UI_font_small.ajo", "flat_1.ajo", "flat_2.ajo", "flat_3.ajo", "flat_4.ajo", "Dialog.ajo", "Arrow_1.ajo", "Ball_aubergine.ajo", "Bonus_items.ajo"};
      ResourceLoader.getInstance();
      this.repaintNow();
      ballSprite = new Sprite2(loadBytes("Ball_aubergine.ajo"), -1, true);
      ResourceLoader.getInstance();
      this.repaintNow();
      bonusSprite = new Sprite2(loadBytes("Bonus_items.ajo"), -1, true);
      ResourceLoader.getInstance();
      this.repaintNow();
      hintArrowSprite = new Sprite2(loadBytes("Arrow_1.ajo"), -1, true);
      ResourceLoader.getInstance();
      this.repaintNow();
      flatSprite = new Sprite2(loadBytes("flat_3.ajo"), -1, true);
      this.repaintNow();
      heroSprite = new Sprite2(loadBytes("hero.ajo"), -1, true);
      ResourceLoader.getInstance();
      this.repaintNow();
      heroAnimation = new SpriteAnimation(heroSprite);
      coinSprite = new Sprite2(loadBytes("waycoins.ajo"), -1, true);
      ResourceLoader.getInstance();
      this.repaintNow();
      itemSprite = new Sprite2(loadBytes("items.ajo"), -1, true);
      ResourceLoader.getInstance();
      this.repaintNow();
      breakSprite = new Sprite2(loadBytes("effect_break.ajo"), -1, true);
      ResourceLoader.getInstance();
      this.repaintNow();
      freezeSprite = new Sprite2(loadBytes("effect_freeze.ajo"), -1, true);
      ResourceLoader.getInstance();
      this.repaintNow();
      explosionSprite = new Sprite2(loadBytes("effect_explosion.ajo"), -1, true);
      ResourceLoader.getInstance();
      explosionAnimation = new SpriteAnimation(explosionSprite);
      this.repaintNow();
      uiSprite = new Sprite2(loadBytes("UI.ajo"), -1, true);
      ResourceLoader.getInstance();
      this.repaintNow();
      changerSprite = new Sprite2(loadBytes("Ball_C_Changer.ajo"), -1, true);
      ResourceLoader.getInstance();
      this.repaintNow();
      colorBombSprite = new Sprite2(loadBytes("Ball_C_Bomb.ajo"), -1, true);
      ResourceLoader.getInstance();
      this.repaintNow();
      bombSprite = new Sprite2(loadBytes("Ball_Bomb.ajo"), -1, true);
      ResourceLoader.getInstance();
      this.repaintNow();
      scoreFont = font;
      hudFont = font;
      loadProgress = loadTotal;
      this.repaintNow();
      this.gameAssetsLoaded = true;
      loading = false;
      this.loadingGameAssets = false;
   }

   public final void releaseGameAssets() {
      if(gameScene != null) {
         GameLogic.player = null;
      }

      ballSprite = null;
      bonusSprite = null;
      flatSprite = null;
      heroSprite = null;
      heroAnimation = null;
      coinSprite = null;
      itemSprite = null;
      breakSprite = null;
      uiSprite = null;
      hintArrowSprite = null;
      particleSprite = null;
      explosionSprite = null;
      explosionAnimation = null;
      freezeSprite = null;
      changerSprite = null;
      colorBombSprite = null;
      bombSprite = null;
      fireSprite = null;
      dialogSprite = null;
      bigFontSprite = null;
      smallFontSprite = null;
      flatOneSprite = null;
      starSprite = null;
      System.gc();
      this.gameAssetsLoaded = false;
   }

   private static void setLanguage(int languageIndex, boolean save) {
      if(save) {
         Mid.languageIndex = languageIndex;
         Mid.saveSettings();
      }

      texts = loadStrings((new StringBuffer()).append("lang").append(Mid.languageCodes[Mid.languageIndex]).append(".dat").toString());
   }

   public static final String replaceAll(String text, String token, String replacement) {
      if(text.length() == 0) {
         return text;
      }

      int length = token.length();
      if(length == 0) {
         return text;
      }

      StringBuffer buffer = new StringBuffer();
      int index;

      for(; (index = text.indexOf(token)) != -1; text = text.substring(index + length)) {
         if(index != 0) {
            buffer.append((new StringBuffer()).append(text.substring(0, index - length + token.length())).append(replacement).toString());
         } else {
            buffer.append(replacement);
         }
      }

      buffer.append(text);
      return buffer.toString();
   }

   private static String[] loadStrings(String name) {
      try {
         byte[] data = ResourceLoader.getInstance().readBytes(name);
         Vector lines = new Vector();
         ByteArrayInputStream stream = new ByteArrayInputStream(data);
         ByteArrayOutputStream line = new ByteArrayOutputStream();

         int read;
         while((read = stream.read()) != -1) {
            if(read != 10) {
               line.write(read);
            }

            if(read == 10) {
               lines.addElement(new String(line.toByteArray(), "UTF-8"));
               line.reset();
            }
         }

         if(line.size() > 0) {
            lines.addElement(new String(line.toByteArray(), "UTF-8"));
         }

         String[] result = new String[lines.size()];

         for(int index = 0; index < lines.size(); ++index) {
            result[index] = (String) lines.elementAt(index);
            result[index] = replaceAll(result[index], "^", "\n");
            if(result[index].endsWith("\r")) {
               result[index] = result[index].substring(0, result[index].length() - 1);
            }
         }

         return result;
      } catch (Exception e) {
         return null;
      }
   }

   public static final byte[] loadBytes(String name) {
      byte[] data = null;
      int attempts = 0;

      while(attempts < 10) {
         try {
            data = ResourceLoader.getInstance().readBytes(name);
         } catch (Error e) {
            gcAndSleep();
            ++attempts;
            continue;
         } catch (Exception e) {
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
            ResourceLoader.getInstance();
            image = ResourceLoader.loadImage(name);
         } catch (Error e) {
            gcAndSleep();
            ++attempts;
            continue;
         } catch (Exception e) {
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
      if(input != null) {
         input.clear();
      }

      if(Mid.canvas != null && gameScene != null && screenMode == 2) {
         GameLogic.pause();
      }

   }

   public final void hideNotify() {
      this.hidden = true;
      if(this.loadingGameAssets) {
         this.pauseOnResume = true;
      }

      if(input != null) {
         input.clear();
      }

      if(Mid.canvas != null && gameScene != null && screenMode == 2) {
         GameLogic.pause();
      }

      if(overlay != null) {
         overlay.pendingAction = -1;
      }

   }

   private static void drawBackBuffer(Graphics graphics) {
      redrawBackground = false;
      graphics.drawImage(backBuffer, 0, 0, 0);
   }

   public final void paint(Graphics graphics) {
      this.drawFrame(graphics);
   }

   private void openPromoPages() {
      if(Mid.promoBackToPrevious) {
         if(Mid.linksEnabled) {
            rightLabel = texts[36];
         } else {
            rightLabel = texts[107];
         }
      } else if(Mid.promoOnExit) {
         rightLabel = texts[19];
      } else {
         rightLabel = texts[37];
      }

      loading = true;
      loadProgress = 0;
      loadTotal = 5;
      int count = Mid.pageCount + 1;
      if(Mid.pagingEnabled) {
         loadTotal += count;
         this.repaintNow();
      }

      pages = new Page[count];
      pages[count - 1] = new Page();
      pages[count - 1].title = texts[16];
      if(!Mid.linksEnabled) {
         pages[count - 1].body = replaceAll(texts[113], "$MGINFOURL", Mid.infoUrl);
      } else {
         if(Mid.linkSetting.equals("off")) {
            pages[count - 1].body = texts[114];
         } else {
            pages[count - 1].body = texts[115];
         }

         if(!Mid.browserInBackground) {
            pages[count - 1].body = (new StringBuffer()).append(pages[count - 1].body).append(texts[116]).toString();
         }

         pages[count - 1].body = (new StringBuffer()).append(pages[count - 1].body).append(texts[117]).toString();
      }

      pages[count - 1].url = Mid.infoUrl;
      this.repaintNow();

      for(int index = 0; index < count - 1; ++index) {
         pages[index] = Mid.getPage(index);
         this.repaintNow();
      }

      pageIndex = 0;
      loading = false;
   }

   private static void releasePages() {
      pages = null;
   }

   private static void drawArrow(Graphics graphics, int x, int y, int color, byte side, int size) {
      int height = (size << 1) - 1;
      int direction = 1;
      graphics.setColor(color);
      graphics.setClip(0, 0, 128, 149);
      if(side == 1) {
         direction = -1;
      }

      int top = y - size;
      if(lastFrameTime % 1000L > 500L) {
         while(height > 0) {
            graphics.drawLine(x, top, x, top + height - 1);
            height -= 2;
            ++top;
            x += direction;
         }
      }

   }

   private void drawPage(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 128, 149);
      titleFont.drawText(graphics, pages[pageIndex].title.toUpperCase(), 64, 14, 3);
      int top = 14 + titleFont.height;
      int height = 149 - top - 12;
      if(pages[pageIndex].image != null) {
         graphics.drawImage(pages[pageIndex].image, 64, 56, 3);
         top = 89;
         height = 44;
      }

      font.drawTextBox(graphics, pages[pageIndex].body.toUpperCase(), 2, top, 124, height, 17);
      if(Mid.pagingEnabled) {
         if(pageIndex > 0) {
            drawArrow(graphics, 10, 74, 16777215, (byte) 1, 5);
         }

         if(pageIndex < pages.length - 1) {
            drawArrow(graphics, 118, 74, 16777215, (byte) 0, 5);
         }
      }

      drawFooter(graphics, softKeys);
   }

   private void drawFrame(Graphics graphics) {
      if(!running) {
         graphics.setColor(-16777216);
         graphics.setColor(-16777216);
         graphics.fillRect(0, 0, 128, 149);
         return;
      }

      if(loading) {
         drawProgressBar(graphics);
         return;
      }

      if(overlay != null) {
         overlay.paint(graphics);
         return;
      }

      switch(state) {
      case 0:
         this.drawLogo(graphics);
         return;
      case 1:
         drawBackground(graphics);
         this.drawMenu(graphics);
         return;
      case 2:
         this.drawGame(graphics);
         return;
      case 3:
         this.drawSplashScreen(graphics);
         return;
      case 5:
         this.drawPage(graphics);
         break;
      default:
         break;
      }

   }

   private void drawLogo(Graphics graphics) {
      this.splashDrawn = false;
      graphics.setColor(0);
      graphics.fillRect(0, 0, 128, 149);
      switch(splashStep) {
      case 0:
         graphics.setColor(1118481);
         graphics.fillRect(0, 0, 128, 149);
         break;
      case 1:
         if(Mid.showLogo) graphics.drawImage(titleImage, titleX, titleY, 20);
         break;
      case 2:
         graphics.setColor(1118481);
         graphics.fillRect(0, 0, 128, 149);
         break;
      default:
         break;
      }

      this.splashDrawn = true;
   }

   private void drawSplashScreen(Graphics graphics) {
      if(splashImage != null) {
         graphics.drawImage(splashImage, 0, 0, 0);
         drawTimeBanner(graphics);
      }

   }

   private void drawMenu(Graphics graphics) {
      if(cheatActive) {
         font.drawTextBox(graphics, ".", 0, 0 + titleBarHeight, 128, titleBarHeight, 3);
      }

      graphics.setClip(0, 0, 128, 149);
      graphics.setColor(1855075);
      graphics.fillRect(0, 0, 128, titleBarHeight);
      graphics.setColor(-1521393);
      graphics.drawLine(0, titleBarHeight, 128, titleBarHeight);
      titleFont.drawTextBox(graphics, texts[menuId], 0, 0, 128, titleBarHeight, 3);
      int y = firstItemY;

      for(int item = firstVisible; item <= lastVisible; ++item) {
         if(item == selected) {
            if(menuId == 4) {
               font.layout(Mid.languageNames[item].toCharArray(), 128);
            } else {
               font.layout(texts[menuItems[item]].toCharArray(), 128);
            }

            drawMenuCursor(graphics, y);
         }

         graphics.setClip(0, 0, 128, 149);
         if(menuId == 4) {
            font.drawText(graphics, Mid.languageNames[item], 64, y, 3);
         } else if(menuId == 10) {
            int style;
            if(GameLogic.inGame) {
               if(menuItems[item] - 11 <= GameLogic.highestLevel / 5) {
                  style = 0;
               } else {
                  style = 1;
               }
            } else if(menuItems[item] - 11 <= GameLogic.bestLevel / 5) {
               style = 0;
            } else {
               style = 1;
            }

            font.setStyle(style);
            font.drawText(graphics, texts[menuItems[item]], 64, y, 3);
         } else if(menuId != 11 && menuId != 12 && menuId != 13 && menuId != 14) {
            font.drawText(graphics, texts[menuItems[item]], 64, y, 3);
         } else {
            int style;
            if(GameLogic.inGame) {
               if(menuItems[item] - 73 <= GameLogic.highestLevel) {
                  style = 0;
               } else {
                  style = 1;
               }
            } else if(menuItems[item] - 73 <= GameLogic.bestLevel) {
               style = 0;
            } else {
               style = 1;
            }

            font.setStyle(style);
            font.drawText(graphics, texts[menuItems[item]], 64, y, 3);
         }

         y += font.height + this.itemSpacing;
      }

      drawMenuArrows(graphics);
      drawFooter(graphics, softKeys);
   }

   private static void drawMenuArrows(Graphics graphics) {
      if(firstVisible > 0) {
         if(menuId == 0) {
            arrowSprite.draw(graphics, 1, gameTime, 64 - (arrowSprite.frameWidth(0) >> 1), titleBarHeight + 2, 0, true);
         } else {
            arrowSprite.draw(graphics, 1, gameTime, 64 - (arrowSprite.frameWidth(0) >> 1), titleBarHeight, 0, true);
         }
      }

      int length = menuItems.length;
      if(lastVisible < length - 1) {
         if(menuId == 0) {
            arrowSprite.draw(graphics, 0, gameTime, 64 - (arrowSprite.frameWidth(0) >> 1), 137, 0, true);
            return;
         }

         arrowSprite.draw(graphics, 0, gameTime, 64 - (arrowSprite.frameWidth(0) >> 1), 137, 0, true);
      }

   }

   public static void drawBackground(Graphics graphics) {
      int count = gradientColors.length;
      int band = 149 / count / 2;
      int offset = 0;
      int index;

      for(index = 0; index < count; ++index) {
         graphics.setColor(gradientColors[index]);
         graphics.fillRect(0, index * band, 128, band);
         graphics.fillRect(0, 149 - (index + 1) * band, 128, band);
      }

      graphics.fillRect(0, (index - 1) * band, 128, band * 2);
      if(overlay != null) {
         return;
      }

      if(menuId == 7 || menuId == 8 || state == 2) {
         graphics.drawImage(backgroundImage, 0, 0, 20);
      }

   }

   private static void drawMenuCursor(Graphics graphics, int y) {
      menuCursor.draw(graphics, 0, gameTime, (128 - menuCursor.frameWidth(0)) / 2, y - (menuCursor.frameHeight(0) >> 1), 0, true);
   }

   public static void drawFooter(Graphics graphics, int keys) {
      graphics.setColor(1855075);
      graphics.fillRect(0, 137, 128, 12);
      graphics.setColor(-1521393);
      graphics.drawLine(0, 137, 128, 137);
      font.setStyle(0);
      if(state == 5 && overlay == null) {
         if(Mid.linksEnabled) {
            font.drawText(graphics, texts[23], 2, 143, 6);
         }

         font.drawText(graphics, rightLabel, 126, 143, 10);
      } else if((keys & 1) == 1) {
         if(overlay != null) {
            font.drawText(graphics, texts[35], 2, 143, 6);
         } else if(menuId != 11 && menuId != 12 && menuId != 13 && menuId != 14) {
            if(menuId == 10) {
               if(GameLogic.inGame) {
                  if(selected <= GameLogic.highestLevel / 5) {
                     font.drawText(graphics, texts[35], 2, 143, 6);
                  }
               } else if(selected <= GameLogic.bestLevel / 5) {
                  font.drawText(graphics, texts[35], 2, 143, 6);
               }
            } else {
               font.drawText(graphics, texts[35], 2, 143, 6);
            }
         } else {
            int world = menuId - 11;
            if(GameLogic.inGame) {
               if(selected + world * 5 <= GameLogic.highestLevel) {
                  font.drawText(graphics, texts[35], 2, 143, 6);
               }
            } else if(selected + world * 5 <= GameLogic.bestLevel) {
               font.drawText(graphics, texts[35], 2, 143, 6);
            }
         }
      } else if((keys & 16) == 16) {
         font.drawText(graphics, texts[107], 2, 143, 6);
      }

      if((keys & 2) == 2) {
         font.drawText(graphics, texts[36], 126, 143, 10);
         return;
      }

      if((keys & 4) == 4) {
         font.drawText(graphics, texts[37], 126, 143, 10);
         return;
      }

      if((keys & 8) == 8) {
         font.drawText(graphics, texts[38], 126, 143, 10);
      }

   }

   private static void drawProgressBar(Graphics graphics) {
      graphics.setColor(-16777216);
      graphics.fillRect(0, 0, 128, 149);
      graphics.setColor(-26368);
      graphics.fillRect(4, 143, 120, 4);
      graphics.setColor(-16777216);
      graphics.fillRect(5, 144, 118, 2);
      graphics.setColor(-26368);
      graphics.fillRect(5, 144, loadProgress * 118 / loadTotal, 2);
   }

   private void updateTick() {
      gameTime += 30L;
      this.handleInput();
      switch(state) {
      case 0:
         this.updateLogo();
         return;
      case 1:
         return;
      case 2:
         if(this.pauseOnResume && screenMode == 2) {
            GameLogic.pause();
            this.pauseOnResume = false;
            return;
         }

         gameScene.update();
         break;
      case 3:
         this.updateSplashScreen();
         return;
      default:
         break;
      }

   }

   private static void nextSplashStep(int step) {
      stepStartTime = gameTime;
      splashStep += step;
   }

   private void updateLogo() {
      switch(splashStep) {
      case 0:
         this.loadTitleImage();
         nextSplashStep(1);
         return;
      case 1:
         if(this.splashDrawn && gameTime - stepStartTime > 3000L) {
            nextSplashStep(1);
            return;
         }
         break;
      case 2:
         this.loadMenuAssets();
         input.clear();
         this.chooseLanguage();
         break;
      default:
         break;
      }

   }

   private void updateSplashScreen() {
      if(gameTime > splashEndTime) {
         this.openMainMenu();
      }

   }

   private void openMainMenu() {
      releaseTitleImage();
      releaseSplashImages();
      input.clear();
      state = 1;
      this.setMenu((byte) 0, (byte) 1);
   }

   private void chooseLanguage() {
      this.loadCommonAssets();
      if(Mid.languageIndex != -1) {
         setLanguage(Mid.languageIndex, true);
         this.loadSplash();
         input.clear();
         state = 3;
         splashEndTime = gameTime + 5000L;
         return;
      }

      Mid.languageIndex = 0;
      setLanguage(Mid.languageIndex, false);
      this.setMenu((byte) 4, (byte) 1);
      input.clear();
      state = 1;
   }

   public final void setMenu(byte menu, byte keys) {
      if((keys & 4) == 4) {
         if(menu == 10) {
            this.stackTop = 0;
            this.stackMenu[this.stackTop] = 0;
            this.stackKeys[this.stackTop] = 1;
            this.stackPos[this.stackTop] = 0;
         } else {
            this.pushMenu();
         }
      } else {
         this.stackTop = -1;
      }

      selected = 0;
      firstVisible = 0;
      menuId = menu;
      menuItems = menus[menu];
      softKeys = keys;
      this.layoutMenu();
   }

   private static void setState(byte newState) {
      state = newState;
   }

   private static void setScreenMode(byte mode) {
      screenMode = mode;
   }

   private void popMenu() {
      firstVisible = this.stackPos[this.stackTop] >> 4;
      menuId = this.stackMenu[this.stackTop];
      selected = menuId == 2 ? 0 : this.stackPos[this.stackTop] & 15;
      menuItems = menus[this.stackMenu[this.stackTop]];
      softKeys = this.stackKeys[this.stackTop];
      this.layoutMenu();
      --this.stackTop;
   }

   private void layoutMenu() {
      titleBarHeight = menuId == 0 ? 30 : (9 < titleFont.height + 2 ? titleFont.height + 2 : 9);
      int height;
      int reserved;
      if(menuId == 0) {
         listTop = titleBarHeight + lineHeight;
         height = 149 - titleBarHeight - 12;
         reserved = lineHeight * 2;
      } else {
         listTop = 0 + titleBarHeight + lineHeight;
         height = 149 - listTop - 12;
         reserved = lineHeight;
      }

      listHeight = height - reserved;
      visibleItemCount = listHeight / (font.height + this.itemSpacing);
      if(visibleItemCount > menuItems.length) {
         visibleItemCount = menuItems.length;
      }

      int used = visibleItemCount * (font.height + this.itemSpacing) - this.itemSpacing;
      firstItemY = listTop + (listHeight - used >> 1) + font.height / 2;
      updateLastVisible(menuItems.length);
   }

   private void pushMenu() {
      ++this.stackTop;
      this.stackMenu[this.stackTop] = menuId;
      this.stackKeys[this.stackTop] = softKeys;
      this.stackPos[this.stackTop] = (byte) (firstVisible << 4);
      this.stackPos[this.stackTop] = (byte) (this.stackPos[this.stackTop] | selected & 15);
   }

   private static void updateLastVisible(int count) {
      lastVisible = firstVisible + visibleItemCount - 1;
      if(lastVisible > count - 1) {
         lastVisible = count - 1;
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
      if(screenMode == 2) {
         GameLogic.pointerState = 0;
      }

   }

   public final void pointerDragged(int x, int y) {
   }

   private void handleMenuKeys() {
      while(input.hasKey) {
         char key = input.nextKey();
         if(input.eventType == 1) {
            return;
         }

         this.checkCheatCode(key);
         switch(key) {
         case '\0':
         case '\u0002':
         case '5':
            if(menuId == 10) {
               int unlocked = (GameLogic.inGame ? GameLogic.highestLevel : GameLogic.bestLevel) / 5;
               if(selected > unlocked) {
                  return;
               }
            }

            this.runMenuAction(menuItems[selected]);
            continue;
         case '\u0001':
            if(state == 1 && this.stackTop >= 0) {
               this.popMenu();
            }
            continue;
         case '\u0003':
         case '4':
            if(menuId == 10) {
               return;
            }
            continue;
         case '\u0004':
         case '6':
            if(menuId == 10) {
               return;
            }
            continue;
         case '\u0005':
         case '2':
            selected = selected - 1 >= 0 ? selected - 1 : 0;
            if(selected <= firstVisible) {
               firstVisible = firstVisible - 1 >= 0 ? firstVisible - 1 : 0;
               updateLastVisible(menuItems.length);
            }
            continue;
         case '\u0006':
         case '8': {
            int length;
            if((length = menuItems.length) != 0) {
               selected = selected + 1 < length ? selected + 1 : length - 1;
            }

            if(selected >= lastVisible && length > lastVisible + 1) {
               firstVisible = firstVisible + 1 < length - visibleItemCount ? firstVisible + 1 : length - visibleItemCount;
               updateLastVisible(length);
            }
            continue;
         }
         default:
            continue;
         }
      }

   }

   private void handleSplashKeys() {
      while(input.hasKey) {
         char key;
         if((key = input.nextKey()) == '\u0001') {
            return;
         }

         switch(key) {
         case '\u0002':
         case '5':
            this.openMainMenu();
            continue;
         default:
            continue;
         }
      }

   }

   private void runMenuAction(int action) {
      if(menuId == 4) {
         setLanguage(selected, true);
         if(this.stackTop < 0) {
            this.loadSplash();
            input.clear();
            state = 3;
            splashEndTime = gameTime + 5000L;
            return;
         }

         this.popMenu();
         return;
      }

      switch(action) {
      case 1:
         this.startPlay();
         return;
      case 2:
         this.openOptionsMenu();
         return;
      case 4:
         this.openLanguageMenu();
         return;
      case 5:
         this.openHelpMenu();
         return;
      case 6:
         this.showRecordsDialog();
         return;
      case 9:
         this.openRecordsMenu();
         return;
      case 11:
         this.setMenu((byte) 11, (byte) 5);
         return;
      case 12:
         this.setMenu((byte) 12, (byte) 5);
         return;
      case 13:
         this.setMenu((byte) 13, (byte) 5);
         return;
      case 14:
         this.setMenu((byte) 14, (byte) 5);
         return;
      case 15:
         this.openSoundMenu();
         return;
      case 16:
         this.openPromo();
         return;
      case 18:
         this.showAboutDialog();
         return;
      case 19:
         this.confirmExit();
         return;
      case 20:
         this.confirmNewGame();
         return;
      case 21:
         this.openBonusWorlds();
         return;
      case 25:
         return;
      case 26:
         return;
      case 27:
         this.showHelpPageOne();
         return;
      case 28:
         this.showHelpPageTwo();
         return;
      case 33:
         resumeGame();
         break;
      case 34:
         this.confirmQuit();
         return;
      case 73:
      case 74:
      case 75:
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
         if(GameLogic.inGame) {
            if(action - 73 <= GameLogic.highestLevel) {
               this.startBonusLevel(action - 73);
               return;
            }
            break;
         }

         if(action - 73 <= GameLogic.bestLevel) {
            this.startLevel(action - 73);
            return;
         }
         break;
      case 97:
         this.showTipsDialog();
         return;
      case 98:
         this.confirmRestart();
         return;
      case 100:
         this.showItemsDialog();
         return;
      case 103:
         this.openBonusMode();
         return;
      default:
         break;
      }

   }

   private void openHelpMenu() {
      this.setMenu((byte) 5, (byte) 5);
   }

   private void openRecordsMenu() {
      this.setMenu((byte) 9, (byte) 5);
   }

   private void showRecordsDialog() {
      MenuPanel.show(10, 1, "".toCharArray(), texts[6].toCharArray(), font, this, 4);
   }

   private void openOptionsMenu() {
      this.setMenu((byte) 2, (byte) 5);
   }

   private void showHelpPageOne() {
      MenuPanel.show(0, 1, texts[29].toCharArray(), texts[27].toCharArray(), font, this, 4);
   }

   private void showTipsDialog() {
      MenuPanel.show(6, 1, texts[46].toCharArray(), texts[45].toCharArray(), font, this, 4);
   }

   private void showItemsDialog() {
      MenuPanel.show(11, 1, texts[99].toCharArray(), texts[100].toCharArray(), font, this, 4);
   }

   private void showHelpPageTwo() {
      MenuPanel.show(0, 1, texts[30].toCharArray(), texts[28].toCharArray(), font, this, 4);
   }

   private void showAboutDialog() {
      String info = replaceAll(String.valueOf(texts[32]), "~", Mid.aboutInfo);
      MenuPanel.show(0, 1, (new StringBuffer()).append(String.valueOf(texts[31])).append(info).toString().toCharArray(), texts[18].toCharArray(), textFont, this, 4);
   }

   private void openSoundMenu() {
      this.setMenu((byte) 6, (byte) 5);
   }

   private void handleInput() {
      if(input == null) {
         return;
      }

      switch(state) {
      case 1:
         this.handleMenuKeys();
         return;
      case 2:
         gameScene.handleInput();
         return;
      case 3:
         this.handleSplashKeys();
         return;
      case 5:
         while(input.hasKey) {
            char key = input.nextKey();
            switch(input.eventType) {
            case 0:
               this.handlePageKey(key);
               break;
            case 1:
               break;
            default:
               continue;
            }

            input.eventType = -100;
         }
         break;
      default:
         break;
      }

   }

   public static void halt() {
      input.clear();
      state = -1;
   }

   private void openUrl(String url) throws Exception {
      ((MIDlet) Mid.instance).platformRequest(url);
      if(!Mid.browserInBackground) {
         running = false;
         needsRepaint = false;
         halt();
         Mid.instance.quit();
      }

   }

   private void handlePageKey(char key) {
      if(Mid.pagingEnabled && (key == '4' || key == '\u0003')) {
         pageIndex = Math.max(0, pageIndex - 1);
         return;
      }

      if(Mid.pagingEnabled && (key == '6' || key == '\u0004')) {
         pageIndex = Math.min(pages.length - 1, pageIndex + 1);
         return;
      }

      if(key != '5' && key != '\0' && key != '\u0002') {
         if(key == '\u0001') {
            if(Mid.promoBackToMainMenu) {
               state = 1;
               releasePages();
               this.loadCommonAssets();
            } else {
               if(Mid.promoOnExit) {
                  rightLabel = texts[24];
                  if(MenuPanel.show(1, 1, texts[41].toCharArray(), null, titleFont, this, 3) == 1) {
                     running = false;
                     return;
                  }

                  releasePages();
                  state = 1;
                  this.loadCommonAssets();
                  this.setMenu((byte) 0, (byte) 1);
                  return;
               }

               if(!Mid.promoBackToPrevious) {
                  return;
               }

               releasePages();
               state = 1;
               this.loadCommonAssets();
               if(this.stackTop >= 0) {
                  this.popMenu();
                  return;
               }
            }

            this.setMenu((byte) 0, (byte) 1);
         }
      } else if(Mid.linksEnabled) {
         try {
            this.openUrl(pages[pageIndex].url);
         } catch (Exception e) {
         }
      }

   }

   private void openLanguageMenu() {
      this.setMenu((byte) 4, (byte) 5);
   }

   private void startPlay() {
      GameLogic.inGame = false;
      if(GameLogic.currentLevel == -1) {
         this.startLevel(GameLogic.currentLevel);
         return;
      }

      this.setMenu((byte) 1, (byte) 5);
   }

   private void openBonusMode() {
      GameLogic.inGame = true;
      this.setMenu((byte) 10, (byte) 5);
   }

   private void startBonusLevel(int levelIndex) {
      currentMenu().release();
      this.releaseCommonAssets();
      this.loadGameAssets();
      setState((byte) 2);
      setScreenMode((byte) 1);
      GameLogic.needsNewLevel = true;
      gameScene = new GameLogic(this, levelIndex, true);
   }

   private void confirmNewGame() {
      if(MenuPanel.show(1, 1, texts[22].toCharArray(), texts[21].toCharArray(), font, this, 3) == 1) {
         GameLogic.currentLevel = -1;
         this.startLevel(GameLogic.currentLevel);
      }

   }

   private void openBonusWorlds() {
      GameLogic.inGame = false;
      this.setMenu((byte) 10, (byte) 5);
   }

   private void openPromo() {
      this.pushMenu();
      state = 5;
      this.openPromoPages();
   }

   private void confirmExit() {
      if(Mid.promoOnExit) {
         state = 5;
         this.openPromoPages();
         return;
      }

      if(MenuPanel.show(1, 1, texts[41].toCharArray(), texts[19].toCharArray(), font, this, 3) == 1) {
         running = false;
         return;
      }

      this.setMenu((byte) 0, (byte) 1);
   }

   private void confirmQuit() {
      if(MenuPanel.show(1, 1, texts[109].toCharArray(), "".toCharArray(), font, this, 3) == 1) {
         GameLogic.saveProgress();
         GameLogic.hasSavedGame = false;
         GameLogic.inGame = false;
         this.releaseGameAssets();
         this.loadCommonAssets();
         state = 1;
         this.stackTop = -1;
         this.setMenu((byte) 0, (byte) 1);
      }

   }

   private static void resumeGame() {
      GameLogic.resumeGame();
   }

   private void confirmRestart() {
      if(MenuPanel.show(1, 1, texts[108].toCharArray(), "".toCharArray(), font, this, 3) == 1 && GameLogic.hasSavedGame) {
         GameLogic.hasSavedGame = false;
         gameTime = GameLogic.savedTime;
         state = 2;
         screenMode = 2;
         GameLogic.levelStartTime = gameTime;
         level = 1;
         GameLogic.resetTimers();
         if(pauseTime != 0L) {
            pauseTime = gameTime - 500L;
         }

         GameLogic.resetBall();
      }

   }

   private void startLevel(int levelIndex) {
      GameLogic.currentLevel = levelIndex;
      currentMenu().release();
      this.releaseCommonAssets();
      if(levelIndex == -1) {
         GameLogic.resetProgress();
         GameLogic.saveProgress();
      } else {
         --GameLogic.currentLevel;
      }

      this.loadGameAssets();
      setState((byte) 2);
      setScreenMode((byte) 1);
      GameLogic.needsNewLevel = true;
      gameScene = new GameLogic(this);
   }

   private void checkCheatCode(char key) {
      if(!cheatActive && Mid.cheatsEnabled) {
         if(key == this.cheatCode[this.cheatIndex]) {
            ++this.cheatIndex;
            if(this.cheatIndex == this.cheatCode.length) {
               cheatActive = true;
               this.cheatIndex = 0;
               GameLogic.bestLevel = 39;
            }
         } else {
            this.cheatIndex = 0;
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
         frameAccumulator = (int) ((long) frameAccumulator + frameDelta());

         // Fixed 30 ms logic steps
         while(frameAccumulator >= 30 && running) {
            needsRepaint = true;
            if(!this.hidden) {
               this.updateTick();
            }

            frameAccumulator -= 30;
         }

         if(needsRepaint) {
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

   public static long frameDelta() {
      long now = System.currentTimeMillis();
      long delta = now - lastFrameTime;
      lastFrameTime = now;
      totalTime += delta;
      if(delta > 4000L && Mid.canvas != null) {
         Mid.canvas.hideNotify();
         Mid.canvas.showNotify();
      }

      if(delta < 60L) {
         return delta;
      }

      return 60L;
   }

   public static String[] split(String text, char separator) {
      Vector parts = new Vector();
      int start = 0;
      int index = text.indexOf(separator);

      while(index >= 0) {
         String part = text.substring(start, index);
         if(part.equals("")) {
            part = null;
         }

         parts.addElement(part);
         start = index + 1;
         index = text.indexOf(separator, start);
      }

      String last = text.substring(start, text.length());
      if(last.equals("")) {
         last = null;
      }

      parts.addElement(last);
      String[] result = new String[parts.size()];

      for(int i = 0; i < result.length; ++i) {
         result[i] = (String) parts.elementAt(i);
      }

      return result;
   }
}
