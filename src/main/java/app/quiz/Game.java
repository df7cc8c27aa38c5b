package app.quiz;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import z.playw.bubbleboom.Mid;

public final class Game
{
  public static Vector objects;
  public static Vector switches;
  public static Board player;
  public static final int[] initialHintTextIds = { 69, 248, 248, 258 };
  public static int[] hintTextIds = new int[initialHintTextIds.length];
  public static int levelIndex = -1;
  public static int lastLevel = 0;
  public static int unlockedLevel = 0;
  public static int lives;
  public static int finishX;
  public static int[] pathPoints;
  public static int[] teleportIndices;
  public static boolean wasReset;
  public static int typeTwoCount;
  public static int typeZeroCount;
  public static int typeSevenCount;
  public static int typeThreeCount;
  public static int typeOneCount;
  public static int[] comboCounts = new int[40];
  public static int[] powerUpCounts = new int[40];
  public static int extraCounter;
  public static boolean needsNewLevel;
  public static boolean comboActive = false;
  public static Unit headBall;
  public Vector ballPool = new Vector();
  public static long deadlineTime;
  public static long nextRespawnTime;
  public static long introEndTime;
  public static boolean letterboxOn = false;
  public static boolean reloadPending = false;
  public static int letterboxTop = 0;
  public static int letterboxBottom = 300;
  public long lastSpawnTime;
  public long effectEndTime;
  public long[] enemyCooldowns;
  public byte[] enemyKinds;
  public static final byte[] damageSteps = { 10, 15, 20, 25, 30 };
  public static long targetScore;
  public static boolean paused;
  public static int levelNumber;
  public static int timeLimit;
  public static long levelStartTime;
  public static long clearTime;
  public static int levelType;
  public static int keyFlags;
  public long lastScrollTick;
  public int scrollSpeed;
  public int scrollAccum;
  public int scrollDelta;
  public int maxSlots;
  public int subPixelX;
  public int subPixelY;
  public int gameSpeed;
  public int numSpawnPoints;
  public int teleportCount;
  public int spawnQuota;
  public int bonusThreshold;
  public int maxKills;
  public int textX;
  public int textY;
  public int boostAccum;
  public int popupX;
  public int popupY;
  public int flashAccum;
  public int comboMultiplier;
  public static int activePowerUp;
  public static int objectiveBall;
  public static int targetCount;
  public static int targetHits;
  public int furthestPos;
  public int focusKind;
  public int pathSegments;
  public int[] pickupPos;
  public int[] spawnTimers = new int[5];
  public int textWidth;
  public static int score;
  public static int[] slotScores = new int[40];
  public static int[] highScores = new int[40];
  public int[] popupWidths = new int[5];
  public int[] popupTimers = new int[5];
  public int[] popupOffsets = new int[5];
  public StringBuffer[] popupTexts = new StringBuffer[5];
  public StringBuffer comboText = new StringBuffer();
  public String currentText;
  public int[][][] shockwaves = new int[3][100][5];
  public int[] shockwaveTypes = new int[3];
  public GameContext context;
  public static boolean endlessMode;
  public static long pauseStart;
  public static long pauseDuration;
  public static long pauseStartMillis;
  public static long moveStartMillis = -1L;
  public static long trailSpeed = 0L;
  public static int turnAngle = 0;
  public static int phaseTimer = 0;
  public int friction = 1024;
  public static Unit lastEnemy = null;
  public static int heroAnimId;
  public static int[] pathPoint = new int[2];
  public static int[][] pathCorners = new int[4][2];
  public static int pathStep = 0;
  public static int pathSlope = 0;
  /** One 16x16 tile of translucent black, laid over the screen while the lights are off; [0] is -1 until a switch is loaded. */
  public static int[] darknessTile = new int[256];

  static
  {
    // quarter sine table in 1/1024 steps, not read anywhere
    int[] sineTable = { 0, 17, 34, 53, 70, 89, 106, 123, 142, 159, 177, 194, 211, 229, 246, 264, 281, 299, 316, 332, 350,
        366, 382, 399, 415, 432, 448, 463, 480, 495, 510, 527, 541, 557, 572, 586, 601, 615, 629, 644, 657, 671,
        685, 697, 710, 723, 736, 748, 760, 772, 784, 795, 806, 817, 828, 838, 848, 858, 868, 877, 886, 894, 903,
        912, 919, 927, 934, 942, 949, 955, 961, 967, 973, 978, 984, 988, 993, 997, 1001, 1004, 1007, 1010, 1013,
        1015, 1017, 1019, 1020, 1021, 1022, 1022, 1024 };
  }

  public Game(GameContext context)
  {
    this.context = context;
    initialize();
  }

  public Game(GameContext context, int levelIndex, boolean endlessMode)
  {
    this.context = context;
    Game.endlessMode = endlessMode;
    Game.levelIndex = levelIndex;
    initialize();
  }

  private void initialize()
  {
    objects = new Vector();
    switches = new Vector();
    startLevel();
    resetTimers();
    GameContext.pendingScreenState = 1;
    Unit.liveCount = 0;
    Unit.activeCount = 0;
    for (int i = 0; i < 5; i++)
      this.popupTexts[i] = new StringBuffer();
    GameContext.explosionActive = false;
  }

  // linear interpolation in 10-bit fixed point
  public static final int lerp(int from, int to, long start, long end, long current)
  {
    if (current >= end) return to;
    long elapsed = current - start;
    return (int)shiftSigned((from << 10) + (to - from) * ((elapsed << 10) / (end - start)), 10);
  }

  // integer square root, bit by bit
  public static final int isqrt(long value)
  {
    long remainder = value;
    long root = 0L;
    long bit = 32768L;
    long shift = 15L;
    do {
      long trial = (root << 1) + bit << (int)shift;
      shift--;
      if (remainder >= trial) {
        root += bit;
        remainder -= trial;
      }
    } while ((bit >>= 1) > 0L);
    return (int)root;
  }

  // remainder for a power of two, keeping the sign
  private static int modPow2(int value, int powerOfTwo)
  {
    if (value < 0) return -(-value & powerOfTwo - 1);
    return value & powerOfTwo - 1;
  }

  // arithmetic shift that rounds toward zero
  public static final long shiftSigned(long value, int bits)
  {
    if (value < 0L) return -(-value >> bits);
    return value >> bits;
  }

  private static long distanceSquared(int x1, int y1, int x2, int y2)
  {
    return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
  }

  public static final void resetProgress()
  {
    levelIndex = -1;
    lastLevel = 0;
    unlockedLevel = 0;
    lives = 6;
    score = 0;
    for (int i = 0; i < 40; i++) {
      comboCounts[i] = 0;
    }
    for (int i = 0; i < 40; i++) {
      powerUpCounts[i] = 0;
    }
    for (int i = 0; i < 40; i++) {
      slotScores[i] = 0;
    }
    for (int i = 0; i < 40; i++) {
      highScores[i] = 0;
    }
    extraCounter = 0;
    for (int i = 0; i < 60; i++) {
      Banner.flags[i] = 0;
    }
    resetHints();
  }

  private static void resetHints()
  {
    for (int i = 0; i < initialHintTextIds.length; i++)
      hintTextIds[i] = initialHintTextIds[i];
  }

  public static void loadProgress()
  {
    try
    {
      DataInputStream input;
      if ((input = Mid.readSave("gdbbc2")) != null) {
        levelIndex = input.readInt();
        lastLevel = input.readInt();
        unlockedLevel = input.readInt();
        lives = input.readInt();
        for (int i = 0; i < 40; i++) {
          slotScores[i] = input.readInt();
        }
        for (int i = 0; i < 40; i++) {
          highScores[i] = input.readInt();
        }
        for (int i = 0; i < 40; i++) {
          comboCounts[i] = input.readInt();
        }
        for (int i = 0; i < 40; i++) {
          powerUpCounts[i] = input.readInt();
        }
        extraCounter = input.readInt();
        for (int i = 0; i < 60; i++) {
          Banner.flags[i] = (byte)input.readInt();
        }
        for (int i = 0; i < hintTextIds.length; i++) {
          hintTextIds[i] = input.readInt();
        }
      }
      else {
        levelIndex = -1;
        lastLevel = 0;
        unlockedLevel = 0;
        lives = 6;
        for (int j = 0; j < 40; j++) {
          slotScores[j] = 0;
        }
        for (int j = 0; j < 40; j++) {
          highScores[j] = 0;
        }
        for (int j = 0; j < 40; j++) {
          comboCounts[j] = 0;
        }
        for (int j = 0; j < 40; j++) {
          powerUpCounts[j] = 0;
        }
        extraCounter = 0;
        for (int j = 0; j < 60; j++) {
          Banner.flags[j] = 0;
        }
        resetHints();
        saveProgress();
      }
    } catch (Exception exception) {
      levelIndex = -1;
      lastLevel = 0;
      unlockedLevel = 0;
      lives = 6;
      score = 0;
      for (int k = 0; k < 40; k++) {
        slotScores[k] = 0;
      }
      for (int k = 0; k < 40; k++) {
        highScores[k] = 0;
      }
      for (int k = 0; k < 40; k++) {
        comboCounts[k] = 0;
      }
      for (int k = 0; k < 40; k++) {
        powerUpCounts[k] = 0;
      }
      extraCounter = 0;
      for (int k = 0; k < 60; k++) {
        Banner.flags[k] = 0;
      }
      resetHints();
      saveProgress();
    }
  }

  public static final void saveProgress()
  {
    try {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream output;
      (output = new DataOutputStream(buffer)).writeInt(levelIndex);
      if ((!endlessMode) && (levelIndex > lastLevel)) lastLevel = levelIndex;
      output.writeInt(lastLevel);
      if (lastLevel > unlockedLevel) unlockedLevel = lastLevel;
      output.writeInt(unlockedLevel);
      output.writeInt(lives);
      for (int i = 0; i < 40; i++) {
        output.writeInt(slotScores[i]);
      }
      for (int i = 0; i < 40; i++) {
        output.writeInt(highScores[i]);
      }
      for (int i = 0; i < 40; i++) {
        output.writeInt(comboCounts[i]);
      }
      for (int i = 0; i < 40; i++) {
        output.writeInt(powerUpCounts[i]);
      }
      output.writeInt(extraCounter);
      for (int i = 0; i < 60; i++) {
        output.writeInt(Banner.flags[i]);
      }
      for (int i = 0; i < hintTextIds.length; i++)
        output.writeInt(hintTextIds[i]);
      Mid.writeSave("gdbbc2", buffer);
      output.close();
      buffer.close();
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  private void loadLevel(int level)
  {
    GameContext.loading = true;
    GameContext.loadTotal = 50;
    GameContext.loadProgress = 0;
    Mid.gameCanvas.repaintIfReady();

    GameContext.obstacleSprite = null;
    GameContext.flowerSprite = null;
    GameContext.iceSprite = null;
    GameContext.switchSprite = null;
    GameContext.fadeSprite = null;
    GameContext.teleportSprite = null;
    GameContext.spareSprite = null;

    Board.mode = LevelType.directions[level];

    if (Board.mode == 4) {
      GameContext.spareSprite = new Animation(GameContext.readAssetBytes("Leaves.ajo"), -1, true);
      ResourceLoader.getInstance();
    }

    resetLevelState();
    GameContext.resumeTime = 0L;
    GameContext.dialogText = null;
    this.spawnQuota = 20;
    this.bonusThreshold = 0;
    this.maxKills = -1;
    Mid.gameCanvas.repaintIfReady();
    try
    {
      ByteArrayInputStream bytes = new ByteArrayInputStream(GameContext.readAssetBytes(new StringBuffer("level").append(level).append(".dat").toString()));
      DataInputStream input = new DataInputStream(bytes);
      levelNumber = input.readByte();
      levelType = input.readByte();
      GameContext.titleText = new StringBuffer(GameContext.langStrings[43]).append(" ").append(level + 1).toString();
      Mid.gameCanvas.repaintIfReady();
      switch (levelType)
      {
      case 0:
        objectiveBall = input.readByte();
        targetCount = input.readInt();
        GameContext.dialogText = GameContext.formatLangString(52, targetCount, GameContext.langStrings[(61 + objectiveBall)]);
        break;
      case 1:
      {
        int seconds = input.readInt();
        timeLimit = seconds * 1024;
        GameContext.dialogText = GameContext.formatLangString(50, seconds, null);
        break;
      }
      case 2:
        this.maxKills = input.readInt();
        if (this.spawnQuota > this.maxKills) this.spawnQuota = this.maxKills;
        GameContext.dialogText = GameContext.langStrings[51];
        break;
      case 3:
        this.bonusThreshold = input.readInt();
        GameContext.dialogText = GameContext.formatLangString(53, this.bonusThreshold, null);
        break;
      default:
        break;
      }

      this.numSpawnPoints = input.readShort();
      pathPoints = new int[this.numSpawnPoints << 1];
      for (int k = 0; k < pathPoints.length; k += 2) {
        pathPoints[k] = (input.readShort() * 240 / 176);
        pathPoints[(k + 1)] = ((input.readShort() - 24) * 276 / 184 + 24);
      }

      this.teleportCount = input.readShort();
      if (this.teleportCount > 0) {
        GameContext.teleportSprite = new Animation(GameContext.readAssetBytes("Teleport.ajo"), -1, true);
        ResourceLoader.getInstance();
      }

      teleportIndices = new int[this.teleportCount];
      for (int k = 0; k < teleportIndices.length; k++) {
        teleportIndices[k] = input.readShort();
      }
      Mid.gameCanvas.repaintIfReady();
      this.pathSegments = input.readShort();
      this.pickupPos = new int[this.pathSegments << 1];
      this.enemyCooldowns = new long[this.pathSegments];
      this.enemyKinds = new byte[this.pathSegments];

      int k = 0;
      for (int m = 0; k < this.pathSegments; k++) {
        this.pickupPos[m] = (input.readShort() * 240 / 176);
        this.pickupPos[(m + 1)] = ((input.readShort() - 24) * 276 / 184 + 24);
        m += 2;
      }

      GameContext.lightsOff = false;
      darknessTile[0] = -1;
      short objectCount = input.readShort();
      for (int n = 0; n < objectCount; n++) {
        short kind = input.readShort();
        int startX = input.readShort() * 240 / 176;
        int startY = (input.readShort() - 24) * 276 / 184 + 24;
        int midX = input.readShort() * 240 / 176;
        int midY = (input.readShort() - 24) * 276 / 184 + 24;
        int endX = input.readShort() * 240 / 176;
        int endY = (input.readShort() - 24) * 276 / 184 + 24;
        short parameter = input.readShort();
        MovingSprite object = null;

        switch (kind) {
        case 1:
          if (GameContext.obstacleSprite == null) {
            GameContext.obstacleSprite = new Animation(GameContext.readAssetBytes("Obs_fire.ajo"), -1, true);
            ResourceLoader.getInstance();
          }
          object = new MovingSprite(kind, startX, startY, midX, midY, endX, endY, parameter, GameContext.obstacleSprite);
          break;
        case 4:
          if (GameContext.obstacleSprite == null) {
            GameContext.obstacleSprite = new Animation(GameContext.readAssetBytes("Obs_fire.ajo"), -1, true);
            ResourceLoader.getInstance();
          }
          object = new MovingSprite(kind, startX, startY, midX, midY, endX, endY, parameter, GameContext.obstacleSprite);
          break;
        case 8:
          if (GameContext.flowerSprite == null) {
            GameContext.flowerSprite = new Animation(GameContext.readAssetBytes("CC_flower.ajo"), -1, true);
            ResourceLoader.getInstance();
          }
          object = new MovingSprite(kind, startX, startY, midX, midY, endX, endY, parameter, GameContext.flowerSprite);
          break;
        case 9:
          if (GameContext.iceSprite == null) {
            GameContext.iceSprite = new Animation(GameContext.readAssetBytes("Speeder_Ice.ajo"), -1, true);
            ResourceLoader.getInstance();
          }
          object = new MovingSprite(kind, startX, startY, midX, midY, endX, endY, parameter, GameContext.iceSprite);
          break;
        case 10:
          if (GameContext.switchSprite == null) {
            GameContext.switchSprite = new Animation(GameContext.readAssetBytes("switch.ajo"), -1, true);
            ResourceLoader.getInstance();
          }
          object = new MovingSprite(kind, startX, startY, midX, midY, endX, endY, parameter, GameContext.switchSprite);
          GameContext.lightsOff = false;
          GameContext.resumeTime = (GameContext.gameTimeMillis + 2000L);
          for (int p = 0; p < darknessTile.length; p++) darknessTile[p] = 0xE0000000;
          break;
        case 11:
          if (GameContext.fadeSprite == null) {
            GameContext.fadeSprite = new Animation(GameContext.readAssetBytes("Fade.ajo"), -1, true);
            ResourceLoader.getInstance();
          }
          object = new MovingSprite(kind, startX, startY, midX, midY, endX, endY, parameter, GameContext.fadeSprite);
          break;
        default:
          break;
        }

        if (object != null) {
          if (object.kind == 11) {
            switches.addElement(object);
          }
          objects.addElement(object);
        }
        Mid.gameCanvas.repaintIfReady();
      }
      input.close();
      bytes.close();
    } catch (IOException exception) {
      exception.printStackTrace();
    }

    finishX = ((this.numSpawnPoints - 1) * 16);
    this.maxSlots = (finishX / 16 + 2);
    this.scrollSpeed = ((10 + (level >> 3)) * 30);
    this.lastScrollTick = levelStartTime;
    GameContext.loadProgress = GameContext.loadTotal;
    Mid.gameCanvas.repaintIfReady();
    GameContext.loading = false;
  }

  public static void resetLevelState() {
    for (int i = 0; i < GameContext.effectSlots.length; i++)
      GameContext.effectSlots[i] = -1;
    for (int i = 0; i < GameContext.particleSlots.length; i++)
      GameContext.particleSlots[i] = -1;
    turnAngle = 0;
    phaseTimer = 0;
    GameContext.lightsOff = false;

    activePowerUp = -1;
    moveStartMillis = -1L;
    trailSpeed = 0L;
  }

  private void startLevel()
  {
    score = 0;
    typeTwoCount = 0;
    typeZeroCount = 0;
    typeSevenCount = 0;
    typeThreeCount = 0;
    typeOneCount = 0;
    for (int i = 0; i < this.ballPool.size(); i++) {
      ((Unit)this.ballPool.elementAt(i)).destroy();
    }
    this.ballPool.removeAllElements();
    if (needsNewLevel) {
      wasReset = true;
      GameContext.dialogText = "";
      GameContext.titleText = "";
      if (!endlessMode) levelIndex += 1;

      saveProgress();

      objects.removeAllElements();
      switches.removeAllElements();

      if (endlessMode) {}

      loadLevel(levelIndex);
      resetPlayer();
      needsNewLevel = false;
      if (this.ballPool.capacity() < this.maxSlots) {
        int missing = this.maxSlots - this.ballPool.size();
        for (int j = 0; j < missing; j++) {
          Unit sprite = new Unit(6, 0, 0, player.posX, player.posY, -1);
          this.ballPool.insertElementAt(sprite, 0);
        }
      }
    }

    for (int i = 0; i < this.pathSegments; i++) {
      this.enemyCooldowns[i] = 0L;
      this.enemyKinds[i] = 0;
    }
    targetScore = score + this.bonusThreshold;
    targetHits = 0;
    this.scrollAccum = 0;
    Unit.activeCount = 0;
    Unit.liveCount = 0;
    this.gameSpeed = 1200;
    headBall = null;
    activePowerUp = -1;
    this.comboMultiplier = 1;
    this.textY = 0;
    this.boostAccum = 0;
    this.popupY = 0;
    this.flashAccum = 0;
    for (int i = 0; i < this.popupTimers.length; i++) {
      this.popupTimers[i] = 0;
      this.popupOffsets[i] = 0;
    }
    this.textWidth = 0;
    for (int i = 0; i < 3; i++)
      this.shockwaveTypes[i] = -1;
    GameContext.backgroundImage = null;
    GameContext.textBuilder = new StringBuffer("bg_").append(levelNumber + 1).append(".png");
    GameContext.backgroundImage = GameContext.readAssetImage(GameContext.textBuilder.toString());
    GameContext.drawOffscreen = true;
    resetTimers();
    if (endlessMode) {
      GameContext.pendingScreenState = 1;
      GameContext.screenState = 1;
    } else {
      GameContext.screenState = 8;
      GameContext.pendingScreenState = 8;
    }

    introEndTime = GameContext.gameTimeMillis;
    letterboxTop = 0;
    letterboxBottom = 300;
  }

  private void maybeSpawnPickup()
  {
    if (this.pathSegments > 0 && GameContext.random.nextInt() % 1000 >= 999)
    {
      int index = Math.abs(GameContext.random.nextInt() % this.pathSegments);

      if (this.enemyCooldowns[index] < GameContext.gameTimeMillis) {
        this.enemyCooldowns[index] = (GameContext.gameTimeMillis + 30000L);

        this.enemyKinds[index] = ((byte)(Math.abs(GameContext.random.nextInt()) % 5));
      }
    }
  }

  private void spawnShockwave(int x, int y, int type)
  {
    for (int i = 0; i < this.shockwaves.length; i++)
      if (this.shockwaveTypes[i] == -1)
      {
        int[][] parts = this.shockwaves[i];
        int life;
        switch (type) {
        case 0:
          life = 1000;
          break;
        default:
          life = 500;
        }
        for (int k = 0; k < parts.length; k++) {
          parts[k][0] = (x << 10);
          parts[k][1] = (y << 10);
          parts[k][2] = ((int)shiftSigned(GameContext.random.nextInt() % 1024 * 1000 * 30, 10));
          parts[k][3] = ((int)shiftSigned(GameContext.random.nextInt() % 1024 * 1000 * 30, 10));
          parts[k][4] = life;
        }
        this.shockwaveTypes[i] = type;
        return;
      }
  }

  private void updateShockwaves()
  {
    for (int i = 0; i < this.shockwaves.length; i++) {
      int type;
      if ((type = this.shockwaveTypes[i]) != -1) {
        int[][] parts = this.shockwaves[i];
        int finished = 1;
        for (int m = 0; m < parts.length; m++) {
          if (parts[m][4] > 0) {
            parts[m][4] -= 30;
            if (parts[m][4] > 0) {
              finished = 0;
              switch (type) {
              case 0:
                break;
              default:
                parts[m][0] += parts[m][2];
                parts[m][1] += parts[m][3];
              }
            }
          }
        }
        if (finished != 0) this.shockwaveTypes[i] = -1;
      }
    }
  }

  public static final void resetPlayer() {
    if (player == null) player = new Board();
    player.reset();
    keyFlags = 0;
  }

  private boolean handleBounds(Unit sprite, int pathPos) {
    if (GameContext.pendingScreenState == 5) return true;
    if (pathPos < 0) {
      sprite.destroy();
      return false;
    }
    if (pathPos >= finishX) {
      if (GameContext.invincible) {
        sprite.destroy();
      } else {
        GameContext.pendingScreenState = 5;
        GameContext.keyInput.clearBuffer();
        setHeroAnim(6);

        this.context.playMusic(GameContext.loseMusicId, 0, false);
      }
      return false;
    }
    return true;
  }

  private static void handleGap(Unit sprite, Unit previous, int slack) {
    if ((sprite.kind == 5) || (sprite.nextKind == 5) || (sprite.kind == 6) || (sprite.nextKind == 6)) {
      return;
    }
    if ((previous != null) && ((previous.mode == sprite.mode) || (previous.mode == -1) || (sprite.mode == -1))
        && ((previous.prev == null) || ((previous.prev != null) && (previous.prev.kind != 5) && (previous.prev.nextKind != 5))))
    {
      sprite.nextKind = 3;
      moveStartMillis = System.currentTimeMillis();
      Unit.frame = 1;
      int lastPos = sprite.progress;
      while (((sprite = sprite.next) != null) && (sprite.kind != 5) && (sprite.nextKind != 5))
      {
        int pos = sprite.progress;
        if (Math.abs(pos - lastPos) > 16 + slack + 5) {
          return;
        }
        sprite.nextKind = 4;
        lastPos = pos;
      }
      return;
    }
    sprite.nextKind = 2;
  }

  private int popBall(Unit sprite, boolean withPowerUp)
  {
    int powerUp = -1;
    sprite.kind = 5;
    sprite.nextKind = 5;

    sprite.breakAnim.reset();

    if ((withPowerUp) && (sprite.overlayIndex != -1)) {
      switch (powerUp = sprite.overlayIndex) {
      case 0:
        activePowerUp = powerUp;
        this.effectEndTime = (GameContext.gameTimeMillis + 10000L);
        this.currentText = GameContext.langStrings[55];
        this.textX = centerText(this.currentText, sprite.posX, true);
        this.textY = sprite.posY;
        if (!endlessMode) {
          powerUpCounts[levelIndex] += 1;
          typeZeroCount += 1;
          if (typeZeroCount == 5) Banner.activate(174);
        }
        break;

      case 1:
        this.currentText = GameContext.langStrings[56];
        this.textX = centerText(this.currentText, sprite.posX, true);
        this.textY = sprite.posY;
        if (lives < 9) lives += 1;
        GameContext.drawOffscreen = true;
        if (!endlessMode) {
          powerUpCounts[levelIndex] += 1;
          typeOneCount += 1;
          if (typeOneCount == 5) Banner.activate(177);
        }
        break;

      case 2:
        activePowerUp = powerUp;
        this.effectEndTime = (GameContext.gameTimeMillis + 10000L);
        this.currentText = GameContext.langStrings[57];
        this.textX = centerText(this.currentText, sprite.posX, true);
        this.textY = sprite.posY;
        if (!endlessMode) {
          powerUpCounts[levelIndex] += 1;
          typeTwoCount += 1;
          if (typeTwoCount == 5) Banner.activate(173);
        }
        break;

      case 3:
        player.choice = -1;
        if (!endlessMode) {
          powerUpCounts[levelIndex] += 1;
          typeThreeCount += 1;
          if (typeThreeCount == 5) Banner.activate(176);
        }
        break;

      case 4:
        if (this.comboMultiplier < 2) this.comboMultiplier = 2;
        if (!endlessMode) powerUpCounts[levelIndex] += 1;
        break;

      case 5:
        if (this.comboMultiplier < 3) this.comboMultiplier = 3;
        if (!endlessMode) powerUpCounts[levelIndex] += 1;
        break;

      case 6:
        if (this.comboMultiplier < 4) this.comboMultiplier = 4;
        if (!endlessMode) powerUpCounts[levelIndex] += 1;
        break;

      case 7:
        this.currentText = GameContext.langStrings[58];
        this.textX = centerText(this.currentText, sprite.posX, true);
        this.textY = sprite.posY;
        player.choice = -2;
        if (!endlessMode) {
          powerUpCounts[levelIndex] += 1;
          typeSevenCount += 1;
          if (typeSevenCount == 5) Banner.activate(175);
        }
        break;

      case 8:
        this.currentText = GameContext.langStrings[59];
        this.textX = centerText(this.currentText, sprite.posX, true);
        this.textY = sprite.posY;
        player.choice = -3;
        if (!endlessMode) powerUpCounts[levelIndex] += 1;
        break;

      default:
        break;
      }
    }

    if (sprite.mode == objectiveBall) {
      targetHits += 1;
    }
    return powerUp;
  }

  private int centerText(String text, int centerX, boolean multiLine) {
    if (multiLine) {
      short[][] lines = GameContext.fontBig.wrapLines(text.toCharArray(), 240);

      short widest = lines[0][2];
      for (int j = 1; j < lines.length; j++) {
        short width;
        if ((width = lines[j][2]) > widest) widest = width;
      }
      this.textWidth = widest;
      int left;
      if ((left = centerX - (widest >> 1)) < 0)
        return 0;
      if (widest > 239 - left)
        return 239 - widest;
      return left;
    }
    short[][] lines = GameContext.fontBig.wrapLines(text.toCharArray(), Integer.MAX_VALUE);

    short width = lines[0][2];
    int half = width >> 1;
    if (centerX - half < 0)
      return half;
    if (half > 239 - centerX)
      return 239 - half;
    return centerX;
  }

  // picks the popup slot with the lowest timer, or slot 0 while it is idle
  private int findFreePopupSlot() {
    int lowest = this.popupTimers[0];
    int slot = 0;
    for (int j = 1; (j < 5) && (lowest > 0); j++) {
      int timer;
      if ((timer = this.popupTimers[j]) < lowest) {
        lowest = timer;
        slot = j;
      }
    }
    return slot;
  }

  private static int comboBonus(int index) {
    if (index < 3) return 1;
    return 1 << index - 2;
  }

  private static void addScore(int points) {
    score += points;
    if (score > 999999) score = 999999;
  }

  private void popMatchingGroup(Unit sprite, boolean chainReaction)
  {
    Unit forward = sprite;
    Unit backward = sprite;
    int color = sprite.mode;
    int points = 0;
    int count = 0;
    if (!chainReaction) {
      this.comboMultiplier = 1;
    } else {
      comboActive = true;
      this.comboMultiplier += 1;
      if (!endlessMode) {
        comboCounts[levelIndex] += 1;

        if (comboCounts[levelIndex] == 2) {
          Banner.activate(164);
        }
        else if (comboCounts[levelIndex] == 4) {
          Banner.activate(165);
        }
        else if (comboCounts[levelIndex] == 6) {
          Banner.activate(166);
        }
        else if (comboCounts[levelIndex] == 10) {
          Banner.activate(167);
        }
      }
    }
    while (((forward = forward.next) != null) && ((forward.mode == color) || (forward.mode == -1)))
    {
      popBall(forward, true);
      points += comboBonus(count++);
    }
    if ((forward != null) && (forward.kind == 4))
      forward.kind = 0;
    while (((backward = backward.prev) != null) && ((backward.mode == color) || (backward.mode == -1)))
    {
      popBall(backward, true);
      points += comboBonus(count++);
    }
    popBall(sprite, true);
    points += comboBonus(count);
    points *= this.comboMultiplier;

    addScore(points);

    int slot = findFreePopupSlot();
    StringBuffer buffer = this.popupTexts[slot];
    buffer.delete(0, buffer.length());
    buffer.append(points);
    this.popupWidths[slot] = centerText(buffer.toString(), sprite.posX, false);
    this.popupTimers[slot] = sprite.posY;
    if (this.comboMultiplier > 1) {
      this.comboText.delete(0, this.comboText.length());
      this.comboText.append("x").append(this.comboMultiplier);

      this.popupX = this.popupWidths[slot];
      this.popupY = this.popupTimers[slot];
      spawnShockwave(this.popupX, this.popupY, 1);
    }
    if (comboActive) {
      setHeroAnim(8);
      comboActive = false;
    }
    if (activePowerUp == 0)
      for (Unit other = headBall; other != null; other = other.next)
        if ((other.kind != 5) && (other.nextKind != 5))
        {
          other.kind = 8;
          other.phaseEnd = this.effectEndTime;
          other.stage = 0;
        }
  }

  private void resolveSettledBall(Unit sprite, boolean chainReaction)
  {
    Unit other;
    switch (sprite.mode)
    {
    case -3:
      for (other = headBall; other != null; other = other.next) {
        if (((other == sprite) || (other.mode == this.focusKind)) && (other.kind != 5) && (other.nextKind != 5)) {
          popBall(other, false);
        }
      }
      deadlineTime = GameContext.gameTimeMillis + 1000L;
      nextRespawnTime = GameContext.gameTimeMillis + 750L;
      resetPath();
      setHeroAnim(8);
      return;

    case -2:
      for (other = headBall; other != null; other = other.next)
        if ((distanceSquared(sprite.posX, sprite.posY, other.posX, other.posY) < 900L) && (other.kind != 5) && (other.nextKind != 5)) {
          popBall(other, false);
        }
      deadlineTime = GameContext.gameTimeMillis + 1000L;
      GameContext.explosionActive = true;
      GameContext.explosionX = sprite.posX;
      GameContext.explosionY = sprite.posY;
      this.comboText.delete(0, this.comboText.length());
      this.comboText.append(GameContext.langStrings[60]);
      this.popupX = centerText(this.comboText.toString(), sprite.posX, false);
      this.popupY = sprite.posY;
      return;

    case -1:
      if ((other = sprite.next) != null) {
        sprite.mode = other.mode;
        if (tryCombo(sprite, chainReaction)) return;
      }
      if ((other = sprite.prev) != null) {
        sprite.mode = other.mode;
        if (tryCombo(sprite, chainReaction)) return;
      }
      sprite.mode = -1;
      return;
    default:
      tryCombo(sprite, chainReaction);
    }
  }

  // path distance with 16 subtracted for every teleport jump between the two positions
  private static int adjustedDistance(int fromPos, int toPos)
  {
    int distance = fromPos - toPos;

    int fromSegment = fromPos / 16 << 1;
    int toSegment;
    if ((toSegment = toPos / 16 << 1) >= 0 && fromSegment < pathPoints.length - 2) {
      for (int m = 0; m < teleportIndices.length; m++)
        if ((fromSegment >= teleportIndices[m]) && (toSegment <= teleportIndices[m])) {
          distance -= 16;
        }
    }
    return distance;
  }

  private boolean tryCombo(Unit sprite, boolean chainReaction)
  {
    int count = 1;
    int color = sprite.mode;
    int lastPos = sprite.progress;
    int slack = Math.abs(this.scrollDelta) + 8 + 10;

    Unit other = sprite;
    while (((other = other.next) != null) && ((other.mode == color) || (other.mode == -1)) && count < 3)
    {
      int pos = other.progress;
      if (adjustedDistance(pos, lastPos) > 16 + slack) break;
      count++;
      lastPos = pos;
    }

    lastPos = sprite.progress;
    other = sprite;
    while (((other = other.prev) != null) && ((other.mode == color) || (other.mode == -1)) && count < 3)
    {
      int pos = other.progress;
      if (adjustedDistance(lastPos, pos) > 16 + slack) break;
      count++;
      lastPos = pos;
    }

    if (count >= 3) {
      popMatchingGroup(sprite, chainReaction);
      return true;
    }
    return false;
  }

  private int findFreeBall() {
    for (int i = 0; i < this.ballPool.size(); i++) {
      if (((Unit)this.ballPool.elementAt(i)).kind == 6) return i;
    }
    return -1;
  }

  private void insertBall(int color, int pathPos) {
    if (Unit.liveCount >= this.maxSlots) return;
    int index;
    Unit sprite;
    if ((index = findFreeBall()) == -1) {
      sprite = new Unit(1, color, pathPos, player.posX, player.posY, -1);
      this.ballPool.insertElementAt(sprite, 0);
    } else {
      (sprite = (Unit)this.ballPool.elementAt(index)).initialize(1, color, pathPos, player.posX, player.posY, -1);
    }

    Unit cursor;
    if ((cursor = headBall) == null) {
      headBall = sprite;
    } else if (cursor.progress >= pathPos) {
      sprite.next = cursor;
      cursor.prev = sprite;
      headBall = sprite;
    } else {
      while (cursor.next != null && cursor.next.progress < pathPos) {
        cursor = cursor.next;
      }
      sprite.next = cursor.next;
      if (cursor.next != null) {
        cursor.next.prev = sprite;
      }
      sprite.prev = cursor;
      cursor.next = sprite;
    }
  }

  private static boolean rollHeadColor()
  {
    switch (levelIndex / 5)
    {
    case 0:
      if (Math.abs(GameContext.random.nextInt()) % 100 <= 30) return true; break;
    case 1:
      if (Math.abs(GameContext.random.nextInt()) % 100 <= 25) return true; break;
    case 2:
      if (Math.abs(GameContext.random.nextInt()) % 100 <= 20) return true; break;
    case 3:
      if (Math.abs(GameContext.random.nextInt()) % 100 <= 19) return true; break;
    case 4:
      if (Math.abs(GameContext.random.nextInt()) % 100 <= 18) return true; break;
    case 5:
      if (Math.abs(GameContext.random.nextInt()) % 100 <= 17) return true; break;
    case 6:
      if (Math.abs(GameContext.random.nextInt()) % 100 <= 16) return true; break;
    default:
      if (Math.abs(GameContext.random.nextInt()) % 100 <= 15) return true; break;
    }
    return false;
  }

  private void spawnRandomBall() {
    int color;
    if ((headBall != null) && (rollHeadColor())) {
      color = headBall.mode;
    } else {
      int colors = colorCount();
      color = Math.abs(GameContext.random.nextInt() % colors);
    }
    spawnBall(color);
  }

  public static int colorCount() {
    int colors = 6;
    if (!endlessMode) {
      if (levelIndex <= 2) colors -= 2;
      else if (levelIndex <= 5) colors--;
    }
    return colors;
  }

  private void spawnBall(int color)
  {
    if (Unit.liveCount < this.maxSlots - 1 && (endlessMode || this.maxKills == -1 || Unit.activeCount < this.maxKills)) {
      int powerUp = -1;
      if (Math.abs(GameContext.random.nextInt() % 100) <= 5) {
        int roll;
        if ((roll = Math.abs(GameContext.random.nextInt() % 100)) < 17) {
          powerUp = 2;
        } else if (roll < 34) {
          powerUp = 0;
        } else if (roll > 38 && roll < 40) {
          if (!endlessMode) powerUp = 1;
        } else {
          powerUp = roll < 53 ? 4 : roll < 60 ? 5 : roll < 65 ? 6 : roll < 80 ? 3 : roll < 82 ? 7 : 8;
        }
      }

      int index;
      Unit sprite;
      if ((index = findFreeBall()) == -1) {
        sprite = new Unit(0, color, 0, 0, 0, powerUp);
        this.ballPool.insertElementAt(sprite, 0);
      } else {
        (sprite = (Unit)this.ballPool.elementAt(index)).initialize(0, color, 0, 0, 0, powerUp);
      }

      if (headBall != null) {
        headBall.prev = sprite;
        sprite.next = headBall;
      }
      headBall = sprite;
      this.lastSpawnTime = GameContext.gameTimeMillis;
    }
  }

  public static void pauseGame()
  {
    if ((GameContext.gameState != 2) || (paused)) return;
    pauseStartMillis = System.currentTimeMillis();
    pauseStart = GameContext.gameTimeMillis;
    if (GameContext.gameState != 1) {
      GameContext.gameState = 1;
      Mid.gameCanvas.enterState((byte)7, (byte)1);
    }
    paused = true;
  }

  public static final void resumeGame()
  {
    if (!paused) return;
    paused = false;
    keyFlags = 0;
    pauseDuration = (System.currentTimeMillis() - pauseStartMillis);
    GameContext.gameTimeMillis = pauseStart;
    GameContext.gameState = 2;
    GameContext.screenState = 2;
    GameContext.pendingScreenState = 2;
  }

  public final void handleKeys()
  {
    int handled = 0;
    while (GameContext.keyInput.hasPending) {
      if (++handled <= 3)
      {
        char key = GameContext.keyInput.nextChar();

        switch (GameContext.keyInput.mode)
        {
        case 0:
          if (GameContext.screenState == 3)
          {
            if (key != '\u0002' && key != '5') continue;
            while (headBall != null) {
              headBall.destroy();
            }
            for (int pos = this.spawnTimers[(this.spawnTimers.length - 1)]; pos < finishX; pos++) {
              if (pos >= this.furthestPos + 32) {
                this.furthestPos = pos;
                addScore(10);
              }
            }
            Banner.activate(163);
            GameContext.pendingScreenState = 4;
            continue;
          }
          if (GameContext.screenState == 5) {
            if (key != '\u0002' && key != '5') continue;
            while (headBall != null)
              headBall.destroy();
            continue;
          }
          if (GameContext.screenState == 8)
          {
            if ((key != '\u0002' && key != '5') || !letterboxOn) continue;
            GameContext.pendingScreenState = 1;
            GameContext.screenState = 1;
            letterboxOn = false;
            reloadPending = true;
            continue;
          }
          if (GameContext.pendingScreenState == 4)
          {
            if (key != '\0' && key != '5' && key != '\u0002') continue;
            if ((levelIndex != 9) && (levelIndex != 19) && (levelIndex != 29))
            {
              if (levelIndex >= 39) {
                GameContext.pendingScreenState = 6;
                continue;
              }
              needsNewLevel = true;
              reloadPending = true;
              GameContext.pendingScreenState = 1;
              continue;
            }
            lastLevel = (levelIndex + 1);
            saveProgress();
            Mid.gameCanvas.releaseGameAssets();
            resetTimers();
            Mid.gameCanvas.loadTitleAssets();
            GameContext.gameState = 1;
            Mid.gameCanvas.enterState((byte)11, (byte)5);
            GameContext.selectedItem = (lastLevel / 10);
            GameContext.resetMapFocus();
            GameContext.selectMapNode(GameContext.selectedItem);
            continue;
          }
          switch (key) {
          case '\u0001':
            keyFlags &= ~1;
            keyFlags &= ~2;
            keyFlags &= ~4;
            keyFlags &= ~8;
            keyFlags &= ~0x10;
            keyFlags &= ~0x20;
            keyFlags &= ~0x400;
            keyFlags &= ~0x800;
            pauseGame();
            continue;
          case '\u0002':
          case '5':
            keyFlags |= 0x10;
            keyFlags &= ~4;
            keyFlags &= ~8;
            keyFlags &= ~2;
            keyFlags &= ~1;
            continue;
          case '\u0003':
          case '4':
            keyFlags |= 8;
            keyFlags &= ~2;
            keyFlags &= ~4;
            continue;
          case '\u0004':
          case '6':
            keyFlags |= 2;
            keyFlags &= ~8;
            keyFlags &= ~4;
            continue;
          case '\u0005':
          case '2':
            keyFlags |= 1;
            keyFlags &= ~4;
            continue;
          case '\u0006':
          case '8':
            keyFlags |= 4;
            keyFlags &= ~1;
            continue;
          case '#':
            keyFlags |= 0x400;
            if (GameContext.cheatActivated) {
              player.choice = player.pickRandom();
              player.nextChoice = player.pickRandom();
            }
            continue;
          case '*':
            keyFlags |= 0x800;
            if (GameContext.cheatActivated) GameContext.invincible = true;
            continue;
          case '0':
            keyFlags |= 0x20;
            continue;
          case '1':
            if (GameContext.cheatActivated) GameContext.keyRepeat = !GameContext.keyRepeat;
            continue;
          case '7':
            if (GameContext.cheatActivated) {
              GameContext.pendingScreenState = 3;
              this.context.playMusic(GameContext.winMusicId, 0, false);
            }
            continue;
          case '9':
            if (GameContext.cheatActivated) {
              GameContext.pendingScreenState = 5;
              setHeroAnim(6);
            }
            continue;
          default:
            continue;
          }
        case 1:
          switch (key) {
          case '\u0002':
          case '5':
            keyFlags &= -17;
            break;
          case '\u0003':
          case '4':
            keyFlags &= -9;
            break;
          case '\u0004':
          case '6':
            keyFlags &= -3;
            break;
          case '\u0005':
          case '2':
            keyFlags &= -2;
            break;
          case '\u0006':
          case '8':
            keyFlags &= -5;
            break;
          case '#':
            keyFlags &= -1025;
            break;
          case '*':
            keyFlags &= -2049;
            break;
          case '0':
            keyFlags &= -33;
            break;
          case '1':
            keyFlags &= ~1;
            keyFlags &= -9;
            break;
          case '3':
            keyFlags &= ~1;
            keyFlags &= -3;
            break;
          case '7':
            keyFlags &= ~4;
            keyFlags &= -9;
            break;
          case '9':
            keyFlags &= ~4;
            keyFlags &= -3;
            break;
          default:
            break;
          }
          continue;
        default:
          continue;
        }
      }
      GameContext.keyInput.clearBuffer();
      break;
    }

    // held keys push the player, except along the level's scroll direction
    for (int bit = 1; bit <= 2048; bit <<= 1) {
      if ((keyFlags & bit) != 0) {
        switch (bit) {
        case 1:
          if ((Board.mode != 0) && (Board.mode != 4)) this.subPixelY = -9000;
          break;
        case 2:
          if (Board.mode != 2) this.subPixelX = 6000;
          break;
        case 4:
          if (Board.mode != 3) this.subPixelY = 9000;
          break;
        case 8:
          if (Board.mode != 1) this.subPixelX = -6000;
          break;
        default:
          break;
        }
      }
    }
  }

  private void checkPlayerHits() {
    long nearest = Long.MAX_VALUE;
    Unit target = null;

    for (Unit sprite = headBall; sprite != null; sprite = sprite.next)
      if ((sprite.kind != 5) && (sprite.nextKind != 5)) {
        int x = sprite.posX;
        int y = sprite.posY;
        long distance;
        if ((distance = distanceSquared(player.posX, player.posY, x, y)) < 256L && nearest > distance) {
          target = sprite;
          nearest = distance;
        }
      }
    if (target != null) {
      this.focusKind = target.mode;
      int ahead = target.progress + 8;
      int behind = target.progress - 8;
      if (ahead < finishX) {
        if (behind > 0) {
          int aheadFraction = (ahead % 16 << 10) / 16;
          int aheadSegment = ahead / 16 << 1;
          int aheadX = lerp(pathPoints[aheadSegment], pathPoints[(aheadSegment + 2)], 0L, 1024L, aheadFraction);
          int aheadY = lerp(pathPoints[(aheadSegment + 1)], pathPoints[(aheadSegment + 3)], 0L, 1024L, aheadFraction);
          int behindFraction = (behind % 16 << 10) / 16;
          int behindSegment = behind / 16 << 1;
          int behindX = lerp(pathPoints[behindSegment], pathPoints[(behindSegment + 2)], 0L, 1024L, behindFraction);
          int behindY = lerp(pathPoints[(behindSegment + 1)], pathPoints[(behindSegment + 3)], 0L, 1024L, behindFraction);
          if (distanceSquared(player.posX, player.posY, aheadX, aheadY) > distanceSquared(player.posX, player.posY, behindX, behindY)) {
            ahead = behind;
          }
        }
      } else {
        ahead = behind;
      }

      insertBall(player.choice, ahead);
      resetPlayer();
    }

    for (int i = 0; i < this.pathSegments; i++)
    {
      if (this.enemyCooldowns[i] < GameContext.gameTimeMillis)
        continue;
      int j = i << 1;
      short[] rect = GameContext.itemSprite.hitBoxes[GameContext.itemSprite.frameIndex(this.enemyKinds[i], 0L, true)];
      if (rectsOverlap(player.posX - 8, player.posY - 8, 16, 16, this.pickupPos[j] + rect[0], this.pickupPos[(j + 1)] + rect[1], rect[2], rect[3])) {
        this.enemyCooldowns[i] = 0L;
        addScore(damageSteps[this.enemyKinds[i]]);
        int slot = findFreePopupSlot();
        StringBuffer buffer = this.popupTexts[slot];
        buffer.delete(0, buffer.length());
        buffer.append(new StringBuffer().append("").append(damageSteps[this.enemyKinds[i]]).toString());
        this.popupWidths[slot] = centerText(buffer.toString(), this.pickupPos[j], false);
        this.popupTimers[slot] = this.pickupPos[(j + 1)];
        spawnShockwave(this.pickupPos[j], this.pickupPos[(j + 1)], 1);
        player.phase = 1;
      }
    }
    checkObjectCollisions();
  }

  private void checkObjectCollisions() {
    int count = objects.size();
    for (int i = 0; i < count; i++) {
      MovingSprite object;
      if (((object = (MovingSprite)objects.elementAt(i)).kind == 1) && (player.phase != 1) && collidesWithPlayer(object)) {
        player.phase = 1;
        return;
      }
      if (object.kind == 8) {
        if (collidesWithPlayer(object)) {
          player.choice = object.animTick;
          object.frame = (object.animTick + 6);
        } else {
          object.frame = object.animTick;
        }
      }
      else if ((object.kind == 9) && collidesWithPlayer(object)) {
        player.delay = 5000;
      }
      else if ((object.kind == 10) && collidesWithPlayer(object)) {
        if (GameContext.lightsOff) GameContext.resumeTime = GameContext.gameTimeMillis;
        GameContext.lightsOff = false;
      }
    }
  }

  private static boolean collidesWithPlayer(MovingSprite object) {
    return animHits(player.ballAnim, player.posX, player.posY, Unit.frame, object.behavior, object.curX, object.curY, object.frame);
  }

  public static boolean animHits(AnimationPlayer first, int firstX, int firstY, int firstFrame, AnimationPlayer second, int secondX, int secondY, int secondFrame)
  {
    short[] firstRect = first.getHitBox(System.currentTimeMillis(), firstFrame, true);

    short[] secondRect = second.getHitBox(System.currentTimeMillis(), secondFrame, true);

    return rectsOverlap(firstRect[0] + firstX, firstRect[1] + firstY, firstRect[2], firstRect[3], secondRect[0] + secondX, secondRect[1] + secondY, secondRect[2], secondRect[3]);
  }

  public static boolean rectsOverlap(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
    if ((0 == width1) || (0 == height1) || (0 == width2) || (0 == height2)) {
      return false;
    }
    if ((y2 + height2 >= y1) && (y2 <= y1 + height1) && (x2 + width2 >= x1) && (x2 <= x1 + width1)) {
      return true;
    }
    return false;
  }

  private void updatePlayerMovement()
  {
    if (player.phase != 0) return;
    int stepX = (int)shiftSigned(this.subPixelX, 10);
    int stepY = (int)shiftSigned(this.subPixelY, 10);
    if (Board.mode != 0) {
      if (Board.mode == 1)
      {
        this.subPixelX += this.gameSpeed * player.delay / 1000;
      } else if (Board.mode == 2)
      {
        this.subPixelX -= this.gameSpeed * player.delay / 1000;
      } else if (Board.mode == 3)
      {
        this.subPixelY -= this.gameSpeed * player.delay / 1000;
      } else if (Board.mode == 4)
      {
        // wind gusts sway the player sideways while falling
        if ((phaseTimer >= 550) && (phaseTimer < 700)) {
          int divisor;
          if ((divisor = (700 - phaseTimer) / 100) == 0) divisor = 1;
          this.subPixelX += this.gameSpeed * player.delay / 500 / divisor;
        } else if ((phaseTimer >= 700) && (phaseTimer < 1000)) {
          this.subPixelX += this.gameSpeed * player.delay / 500;
        } else if ((phaseTimer >= 1000) && (phaseTimer < 1100)) {
          int divisor;
          if ((divisor = (phaseTimer - 1000) * 5 / 100) == 0) divisor = 1;
          this.subPixelX += this.gameSpeed * player.delay / 500 / divisor;
        } else if ((phaseTimer >= 1550) && (phaseTimer < 1700)) {
          int divisor;
          if ((divisor = (1700 - phaseTimer) / 100) == 0) divisor = 1;
          this.subPixelX -= this.gameSpeed * player.delay / 500 / divisor;
        } else if ((phaseTimer >= 1700) && (phaseTimer < 2000)) {
          this.subPixelX -= this.gameSpeed * player.delay / 500;
        } else if ((phaseTimer >= 2000) && (phaseTimer < 2100)) {
          int divisor;
          if ((divisor = (phaseTimer - 2000) * 5 / 100) == 0) divisor = 1;
          this.subPixelX -= this.gameSpeed * player.delay / 500 / divisor;
        }

        this.subPixelY += this.gameSpeed * player.delay / 1000;
      }
    } else this.subPixelY += this.gameSpeed * player.delay / 1000;

    if (stepX != 0) {
      this.subPixelX %= 1024;
      player.posX += stepX;
      if ((Board.mode == 0) || (Board.mode == 3) || (Board.mode == 4)) {
        if (player.posX < 8) { player.posX = 8; this.subPixelX = 0; }
        else if (player.posX >= 231) { player.posX = 231; this.subPixelX = 0; }
      }
      else if (((Board.mode == 1) && (player.posX >= 247)) ||
        ((Board.mode == 2) && (player.posX <= -8))) {
        resetPlayer();
      }
    }

    if (stepY != 0) {
      this.subPixelY = modPow2(this.subPixelY, 1024);
      player.posY += stepY;
      if ((Board.mode == 1) || (Board.mode == 2)) {
        if (player.posY < 35) { player.posY = 35; this.subPixelY = 0; }
        else if (player.posY >= 291) { player.posY = 291; this.subPixelY = 0; }
      }
      else if (((Board.mode == 0) && (player.posY >= 307)) ||
        ((Board.mode == 3) && (player.posY <= 35)) ||
        ((Board.mode == 4) && (player.posY >= 307))) {
        resetPlayer();
      }
    }
    checkPlayerHits();
  }

  private int updateInsertingBall(Unit sprite, int pathPos) {
    int oldX = sprite.posX;
    int oldY = sprite.posY;
    int target = pathPos + 16;
    Unit previous = sprite.prev;

    if (!handleBounds(sprite, target))
      return target;
    int fraction = (target % 16 << 10) / 16;
    int segment = target / 16 << 1;
    int pathX = lerp(pathPoints[segment], pathPoints[(segment + 2)], 0L, 1024L, fraction);
    int pathY = lerp(pathPoints[(segment + 1)], pathPoints[(segment + 3)], 0L, 1024L, fraction);
    boolean teleport = false;
    for (int i = 0; i < teleportIndices.length; i++) {
      if (teleportIndices[i] == segment) {
        teleport = true;
        break;
      }
    }

    int dx = pathX - oldX;
    int dy = pathY - oldY;

    sprite.setProgress(target);

    if ((sprite.readyTime > this.lastSpawnTime) && ((Math.abs(dx) > 8) || (Math.abs(dy) > 8)))
    {
      if (!teleport)
      {
        if (dx > 4) dx = 4; else if (dx < -4) dx = -4;
        if (dy > 4) dy = 4; else if (dy < -4) dy = -4;
      }
      sprite.posX += dx;
      sprite.posY += dy;

      if ((previous != null) && (Math.abs(target - previous.progress) <= 24)) {
        previous.updatePosition();
        int offsetX = sprite.posX - previous.posX;
        int offsetY = sprite.posY - previous.posY;
        long distance = distanceSquared(sprite.posX, sprite.posY, previous.posX, previous.posY);
        int snapX = 0;
        int snapY = 0;
        if (distance < 256L)
        {
          int length;
          if ((length = isqrt(offsetX * offsetX + offsetY * offsetY)) == 0) length = 1;
          snapX = previous.posX + offsetX * 16 / length;
          snapY = previous.posY + offsetY * 16 / length;
          offsetX = snapX - previous.posX;
          offsetY = snapY - previous.posY;
        }
        int segmentX = pathPoints[(segment + 2)] - pathPoints[segment];
        int segmentY = pathPoints[(segment + 3)] - pathPoints[(segment + 1)];

        // how far the pushed offset reaches along the path segment
        int along = (offsetX * segmentX + offsetY * segmentY) / isqrt(segmentX * segmentX + segmentY * segmentY);

        if ((distance < 256L) && (along > 0)) {
          sprite.posX = snapX;
          sprite.posY = snapY;
          sprite.setProgress(pathPos + along);
        }
      }
      Unit next;
      if ((next = sprite.next) != null) {
        next.updatePosition();
        if (distanceSquared(sprite.posX, sprite.posY, next.posX, next.posY) < 256L)
        {
          if (next.progress < sprite.progress) next.setProgress(sprite.progress - 1);

          do
          {
            next.setProgress(next.progress + 1);
            if (next.progress >= finishX) break;
            next.updatePosition();
          } while (distanceSquared(sprite.posX, sprite.posY, next.posX, next.posY) < 256L);

          next.setProgress(next.progress - 1);
          return next.progress - 16;
        }
      }
    } else {
      sprite.nextKind = (
        (previous != null) && (Math.abs(target - previous.progress) <= 24) ? 0 : 2);
      resolveSettledBall(sprite, false);
    }
    return sprite.progress;
  }

  private static long acceleratedDistance(int speed, long time)
  {
    return (speed * time + 1500L * time * time / 2000L) / 1000L;
  }

  private void updateChain() {
    Unit sprite = headBall;
    Unit.frame = 0;
    if (sprite != null) {
      if ((sprite.progress >= 16) && (activePowerUp != 2)) {
        spawnRandomBall();
        sprite = headBall;
      }
      if (moveStartMillis != -1L) {
        if (pauseDuration != 0L) {
          moveStartMillis += pauseDuration;
          pauseDuration = 0L;
        }
        long travelled = acceleratedDistance(5000, System.currentTimeMillis() - moveStartMillis);
        trailSpeed = (int)shiftSigned(this.scrollAccum - travelled - 1024L, 10);
      }
      else if (pauseDuration != 0L)
      {
        pauseDuration = 0L;
      }
      if (activePowerUp == 2) {
        Unit.frame = 1;
        this.scrollAccum -= this.scrollSpeed;
      } else if ((moveStartMillis == -1L) && (trailSpeed < 0L)) {
        this.scrollAccum = ((int)(this.scrollAccum + (trailSpeed << 10)));
        trailSpeed += 1L;
      } else if (activePowerUp != 0) this.scrollAccum += this.scrollSpeed;

      this.scrollDelta = ((int)shiftSigned(this.scrollAccum, 10));

      if (this.scrollDelta != 0) {
        this.scrollAccum = modPow2(this.scrollAccum, 1024);
        sprite.setProgress(sprite.progress + this.scrollDelta);
        if (sprite.kind == 1) {
          sprite.readyTime = (GameContext.gameTimeMillis + 60L);
          updateInsertingBall(sprite, sprite.progress - 16);
        }
        while (!handleBounds(sprite, sprite.progress)) {
          if ((sprite = headBall) == null) {
            spawnRandomBall();
            updatePlayerMovement();
            return;
          }
          sprite.setProgress(sprite.progress + this.scrollDelta);
        }
      }

      this.furthestPos = sprite.progress;
      int lastPos = sprite.progress;
      boolean halted = false;
      while ((sprite = sprite.next) != null) {
        int pos = sprite.progress;

        if (sprite.progress > this.furthestPos) this.furthestPos = sprite.progress;
        int slack = Math.abs(this.scrollDelta) + 8;
        if (hasGap(lastPos, pos, slack)) {
          switch (sprite.kind)
          {
          case 0:
          case 2:
            handleGap(sprite, sprite.prev, slack);
            if (sprite.kind == 2) halted = true;
            lastPos = sprite.progress;
            break;
          case 1:
          {
            int targetPos = lastPos;
            Unit ahead;
            if ((ahead = sprite.next) != null) targetPos = ahead.progress - 32;
            sprite.readyTime = (GameContext.gameTimeMillis + 120L);
            lastPos = updateInsertingBall(sprite, targetPos);
            break;
          }
          case 3:
            sprite.setProgress(sprite.progress + (int)trailSpeed);
            this.scrollDelta = (this.scrollDelta < trailSpeed ? this.scrollDelta : (int)trailSpeed);
            if (sprite.progress < lastPos + 16) {
              sprite.setProgress(lastPos + 16);
            }
            lastPos = sprite.progress;
            if (moveStartMillis == -1L)
              handleGap(sprite, sprite.prev, slack);
            break;
          case 4:
            sprite.setProgress(lastPos + 16);
            // falls through
          default:
            lastPos = sprite.progress;
            break;
          case 5:
          case 6:
            break;
          case 7:
            handleGap(sprite, sprite.prev, slack);
            sprite.setProgress(lastPos + 16);
            this.scrollDelta = (this.scrollDelta < trailSpeed ? this.scrollDelta : (int)trailSpeed);
            if (sprite.progress < lastPos + 16) {
              sprite.setProgress(lastPos + 16);
            }
            lastPos = sprite.progress;
            if (trailSpeed >= 0L)
              sprite.nextKind = 0;
            break;
          }
        }
        else {
          switch (sprite.kind)
          {
          case 1:
            sprite.readyTime = (GameContext.gameTimeMillis + 120L);
            lastPos = updateInsertingBall(sprite, lastPos);
            break;
          case 3:
          {
            Unit chained = sprite;
            while ((chained != null) && ((chained.kind == 4) || (chained.kind == 3)) &&
              (chained.nextKind != 5) && (chained.nextKind != 6)) {
              chained.nextKind = 7;
              moveStartMillis = -1L;
              Unit.frame = 0;
              chained = chained.next;
            }

            Unit previous;
            if (((previous = sprite.prev).nextKind != 5) && (previous.kind != 5)) {
              resolveSettledBall(sprite, true);
            }
            sprite.setProgress(lastPos + 16);
            lastPos = sprite.progress;
            break;
          }
          case 5:
          case 6:
            break;
          case 7:
            sprite.setProgress(lastPos + 16);
            this.scrollDelta = (this.scrollDelta < trailSpeed ? this.scrollDelta : (int)trailSpeed);
            if (sprite.progress < lastPos + 16) {
              sprite.setProgress(lastPos + 16);
            }
            lastPos = sprite.progress;
            if (trailSpeed >= 0L) {
              sprite.nextKind = 0;
            }
            break;
          default:
            if ((sprite.prev != null) && (sprite.prev.posX > -16) && (sprite.prev.posX < 255) && (sprite.prev.posY > -16) && (sprite.prev.posY < 315))
            {
              int savedPos = sprite.progress;

              long gap = isqrt(distanceSquared(sprite.posX, sprite.posY, sprite.prev.posX, sprite.prev.posY));

              sprite.setProgress(lastPos + 16);
              sprite.updatePosition();
              Unit probe = sprite;
              while (true) {
                long probeGap = isqrt(distanceSquared(probe.posX, sprite.posY, sprite.prev.posX, sprite.prev.posY));
                if (16L - probeGap <= 1L) break;
                long step = 16L - probeGap > 1L ? 16L - probeGap : 1L;

                sprite.setProgress(sprite.progress + ((int)step - 1));

                int lastX = sprite.posX;
                int lastY = sprite.posY;
                sprite.updatePosition();
                if ((lastX == sprite.posX) && (lastY == sprite.posY)) break;
                probe = sprite;
              }

              if (!halted && ((moveStartMillis != -1L) || ((moveStartMillis == -1L) && (trailSpeed >= 0L))))
              {
                if ((Unit.frame == 0) && (this.scrollDelta >= 0)) {
                  if (gap - 16L < 1L) {
                    if (sprite.progress < savedPos + this.scrollDelta)
                      sprite.setProgress(savedPos + this.scrollDelta);
                  } else if (sprite.progress < savedPos) {
                    sprite.setProgress(savedPos);
                  }
                } else if (Unit.frame == 1) {
                  if (gap - 16L > 0L) {
                    if (sprite.progress > savedPos + this.scrollDelta)
                      sprite.setProgress(savedPos + this.scrollDelta);
                  } else if (sprite.progress > savedPos) {
                    sprite.setProgress(savedPos);
                  }
                }
              }
              sprite.updatePosition();
              lastPos = sprite.progress;
              break;
            }
            sprite.setProgress(lastPos + 16);
            lastPos = sprite.progress;
            break;
          }
        }

        handleBounds(sprite, sprite.progress);
      }
    } else {
      spawnRandomBall();
      this.furthestPos = 0;
    }
    updatePlayerMovement();
  }

  // true when the gap between two neighbours is larger than a bubble plus slack
  private static boolean hasGap(int fromPos, int toPos, int slack)
  {
    slack += 8;
    boolean gap = false;
    if (toPos - fromPos > 16 + slack) {
      gap = true;
      int segment;
      if ((segment = toPos / 16 << 1) >= 0 && segment < pathPoints.length - 2) {
        for (int m = 0; m < teleportIndices.length; m++) {
          if (teleportIndices[m] == segment - 2) {
            return toPos - fromPos - 16 > 16 + slack;
          }
        }
        return gap;
      }
    }
    return gap;
  }

  private static void updateBallAnimations()
  {
    Unit sprite = headBall;
    while (sprite != null) {
      try {
        sprite.updateState();
      }
      catch (Exception exception) {
      }
      sprite = sprite.next;
    }
  }

  private void updatePopups()
  {
    if (this.textY > 0) {
      this.boostAccum += 650;
      if (this.boostAccum > 1024) {
        this.boostAccum = modPow2(this.boostAccum, 1024);
        this.textY -= 1;
      }
    }

    for (int i = 0; i < 5; i++) {
      if (this.popupTimers[i] > 0) {
        this.popupOffsets[i] += 1905;
        if (this.popupOffsets[i] > 1024) {
          this.popupOffsets[i] = modPow2(this.popupOffsets[i], 1024);
          this.popupTimers[i] -= 1;
        }
      }
    }

    if (this.popupY > 0) {
      this.flashAccum += 800;
      if (this.flashAccum > 1024) {
        this.flashAccum = modPow2(this.flashAccum, 1024);
        this.popupY -= 1;
      }
    }
  }

  private void onPlayerDeath() {
    if (!GameContext.cheatActivated) lives -= 1;

    if (lives <= 0) {
      if (levelIndex != 0) needsNewLevel = true;
      resetProgressToLevelStart();

      if (GameScreen.open(1, 1, GameContext.langStrings[245].toCharArray(), GameContext.langStrings[244].toCharArray(), GameContext.fontBig, this.context, 3) == 1) {
        startNextLevel();
        reloadPending = true;
      } else {
        saveProgress();
        GameContext.gameState = 1;
        Mid.gameCanvas.releaseGameAssets();
        Mid.gameCanvas.loadTitleAssets();
        Mid.gameCanvas.enterState((byte)0, (byte)1);
      }
    } else {
      wasReset = false;
      levelStartTime = GameContext.gameTimeMillis;
      GameContext.pendingScreenState = 1;
      reloadPending = true;
      resetLevelState();
      if (GameContext.resumeTime != 0L) GameContext.resumeTime = (GameContext.gameTimeMillis - 500L);
      resetPlayer();
    }
    resetTimers();
  }

  private static void resetProgressToLevelStart()
  {
    levelIndex /= 10;
    switch (levelIndex) {
    case 0:
      levelIndex = 0;
      break;
    case 1:
      levelIndex = 10;
      break;
    case 2:
      levelIndex = 20;
      break;
    case 3:
      levelIndex = 30;
      break;
    default:
      break;
    }
    for (int i = levelIndex; i < 40; i++) {
      comboCounts[i] = 0;
    }
    for (int i = levelIndex; i < 40; i++) {
      powerUpCounts[i] = 0;
    }
    for (int i = levelIndex; i < 40; i++) {
      slotScores[i] = 0;
    }
    lastLevel = levelIndex;
    levelIndex -= 1;
    lives = 6;
    score = 0;
  }

  private void startNextLevel()
  {
    saveProgress();
    GameContext.musicPlayer().stopAll();
    needsNewLevel = true;
    initialize();
  }

  public final void update() {
    if (paused) return;

    common: {
      switch (GameContext.screenState) {
      case 1:
      {
        levelStartTime = GameContext.gameTimeMillis;
        if (Unit.activeCount < this.spawnQuota) {
          if (this.lastSpawnTime <= GameContext.gameTimeMillis) {
            spawnRandomBall();
          }
          break;
        }
        GameContext.pendingScreenState = 2;
        GameContext.screenState = 2;
        if (GameContext.resumeTime != 0L) GameContext.resumeTime = (GameContext.gameTimeMillis - 500L);
        int hint;
        if (levelIndex == 0) hint = 0;
        else if (levelIndex == 7) hint = 3;
        else break;
        showHint(hint, true);
        break;
      }
      case 3:
        setHeroAnim(5);
        if (headBall != null) {
          Unit sprite = headBall;
          while ((sprite != null) && (sprite.nextKind != 6)) sprite = sprite.next;
          if ((sprite == null) && (headBall.nextKind != 5)) {
            headBall.nextKind = 5;
            headBall.breakAnim.reset();
          }
          updateBallAnimations();
        } else {
          int step = this.spawnTimers.length;
          for (int j = 0; j < this.spawnTimers.length; j++) {
            if (this.spawnTimers[j] < finishX) this.spawnTimers[j] += step;
            step--;
          }
          int last;
          if ((last = this.spawnTimers[(this.spawnTimers.length - 1)]) >= finishX) {
            int busy = 0;
            for (int k = 1; k < this.popupTimers.length; k++) {
              if (this.popupTimers[k] > this.popupTimers[(k - 1)]) busy = k;
            }
            if (busy <= 0) {
              Banner.activate(163);
              GameContext.pendingScreenState = 4;
            }
          } else if (last >= this.furthestPos + 32) {
            this.furthestPos = last;
            addScore(10);
            int fraction = (last % 16 << 10) / 16;
            int segment = last / 16 << 1;
            int x = 0 + lerp(pathPoints[segment], pathPoints[(segment + 2)], 0L, 1024L, fraction);
            int y = 0 + lerp(pathPoints[(segment + 1)], pathPoints[(segment + 3)], 0L, 1024L, fraction);
            int slot = findFreePopupSlot();
            StringBuffer buffer = this.popupTexts[slot];
            buffer.delete(0, buffer.length());
            buffer.append("10");
            this.popupWidths[slot] = centerText(buffer.toString(), x, false);
            this.popupTimers[slot] = y;
          }
        }
        updatePopups();
        break common;
      case 4:
        break common;
      case 5:
        if (headBall != null) {
          Unit sprite = headBall;
          while ((sprite != null) && (sprite.mode == 6)) sprite = sprite.next;
          if (sprite != null) {
            sprite.mode = 6;
            break common;
          }
          int drop = 10;
          Unit falling = headBall;
          while ((falling != null) && (drop > 0)) {
            falling.posY += drop;
            if (falling.posY >= 315) falling.destroy();
            drop--;
            falling = falling.next;
          }
          if (headBall == null) deadlineTime = (GameContext.gameTimeMillis + 2000L);
          break common;
        }
        if (endlessMode) {
          if (deadlineTime <= GameContext.gameTimeMillis) {
            if (score > highScores[levelIndex])
              highScores[levelIndex] = score;
            saveProgress();
            Mid.gameCanvas.releaseGameAssets();
            resetTimers();
            Mid.gameCanvas.loadTitleAssets();
            GameContext.gameState = 1;
            Mid.gameCanvas.enterState((byte)11, (byte)5);
            return;
          }
          break common;
        }
        if (deadlineTime <= GameContext.gameTimeMillis) {
          onPlayerDeath();
        }
        break common;
      case 6:
        endlessMode = false;
        saveProgress();
        this.context.startStory("cg2.ajo");
        break common;
      case 8:
        if (introEndTime < GameContext.gameTimeMillis) {
          letterboxOn = true;
          if (letterboxTop < 50) letterboxTop += 2;
          if (letterboxBottom > 250) letterboxBottom -= 2;
        }
        if (introEndTime + 3000L < GameContext.gameTimeMillis) {
          letterboxOn = false;
          GameContext.pendingScreenState = 1;
          GameContext.screenState = 1;
        }
        break common;
      default:
        break;
      }

      if ((activePowerUp != -1) && (
        (this.effectEndTime < GameContext.gameTimeMillis) || (Unit.liveCount <= 1))) {
        activePowerUp = -1;
        Unit.frame = 0;
      }

      if (endlessMode) {
        long speedUp = (GameContext.gameTimeMillis - this.lastScrollTick) / 30000L * 30L;
        this.scrollSpeed = ((int)(this.scrollSpeed + speedUp));
        if (speedUp > 0L) this.lastScrollTick = GameContext.gameTimeMillis;
      }
      updateObjects();
      updatePopups();
      updateChain();
      updateBallAnimations();
      player.tick();
      updateShockwaves();
      maybeSpawnPickup();

      if ((Board.mode != 1) && (Board.mode != 2) && (Board.mode != 3))
      {
        if (Board.mode == 4) {
          phaseTimer += 1;
          if ((phaseTimer >= 0) && (phaseTimer < 500)) {
            turnAngle = -1536;
          } else if ((phaseTimer >= 500) && (phaseTimer < 1000)) {
            turnAngle = 6144;
          } else if ((phaseTimer >= 1000) && (phaseTimer < 1500)) {
            turnAngle = 1536;
          } else if ((phaseTimer >= 1500) && (phaseTimer < 2000)) {
            turnAngle = -6144;
          } else if (phaseTimer >= 2100) {
            turnAngle = -2048;
            phaseTimer = 0;
          }
          for (int k = 0; k < GameContext.particleSlots.length; k += 7) {
            if ((GameContext.particleSlots[k] != -1) && (GameContext.particleSlots[(k + 1)] <= 317440)) {
              GameContext.particleSlots[k] += GameContext.particleSlots[(k + 2)];
              if (GameContext.particleSlots[(k + 6)] < 0) {
                int sway = GameContext.particleSlots[(k + 6)] < -10 ? -10 : GameContext.particleSlots[(k + 6)];
                GameContext.particleSlots[(k + 1)] += Math.abs(GameContext.random.nextInt()) % 20 * sway;
                GameContext.particleSlots[(k + 6)] += 1;
                if (GameContext.particleSlots[(k + 6)] >= 0) {
                  GameContext.particleSlots[(k + 6)] = (Math.abs(GameContext.random.nextInt()) % 100 - 20);
                  if (GameContext.particleSlots[(k + 6)] < 0) GameContext.particleSlots[(k + 6)] -= 10;
                }
              }
              else {
                int fall = GameContext.particleSlots[(k + 6)] > 20 ? 20 : GameContext.particleSlots[(k + 6)];
                GameContext.particleSlots[(k + 1)] += (Math.abs(GameContext.random.nextInt()) % 70 + 10) * fall;
                GameContext.particleSlots[(k + 6)] -= 1;
                if (GameContext.particleSlots[(k + 6)] < 0) {
                  GameContext.particleSlots[(k + 6)] = (Math.abs(GameContext.random.nextInt()) % 100 - 20);
                }
              }
              int steer = (turnAngle - GameContext.particleSlots[(k + 2)] << 10) / GameContext.particleSlots[(k + 5)];
              GameContext.particleSlots[(k + 2)] += steer;
              if (GameContext.particleSlots[(k + 2)] > 0) {
                GameContext.particleSlots[(k + 2)] -= (this.friction << 10) / GameContext.particleSlots[(k + 5)];
                if (GameContext.particleSlots[(k + 2)] >= 0) continue;
              } else {
                if (GameContext.particleSlots[(k + 2)] >= 0) continue;
                GameContext.particleSlots[(k + 2)] += (this.friction << 10) / GameContext.particleSlots[(k + 5)];
                if (GameContext.particleSlots[(k + 2)] <= 0) continue;
              }
              // friction overshot past zero
              GameContext.particleSlots[(k + 2)] = 0;
            } else {
              if (GameContext.particleSlots[k] == -1) {
                GameContext.particleSlots[k] = ((Math.abs(GameContext.random.nextInt()) % 240 << 12) - 491520);
                GameContext.particleSlots[(k + 1)] = (Math.abs(GameContext.random.nextInt()) % 300 << 10);
              }
              else {
                GameContext.particleSlots[k] = ((Math.abs(GameContext.random.nextInt()) % 240 << 12) - 245760 - 122880);
                GameContext.particleSlots[(k + 1)] = -10240;
              }

              GameContext.particleSlots[(k + 2)] = 0;
              GameContext.particleSlots[(k + 3)] = 0;
              GameContext.particleSlots[(k + 4)] = (Math.abs(GameContext.random.nextInt()) % 10000);
              GameContext.particleSlots[(k + 5)] = (Math.abs(GameContext.random.nextInt()) % 512000 + 10240);
              GameContext.particleSlots[(k + 6)] = (Math.abs(GameContext.random.nextInt()) % 100 - 20);
              if (GameContext.particleSlots[(k + 6)] >= 0) continue;
              GameContext.particleSlots[(k + 6)] = GameContext.particleSlots[(k + 6)] - 10;
            }
          }
        }
      } else {
        for (int k = 0; k < GameContext.effectSlots.length; k += 5) {
          if ((GameContext.effectSlots[k] != -1) && (GameContext.effectSlots[k] >= -10240) && (GameContext.effectSlots[k] <= 256000) && (GameContext.effectSlots[(k + 1)] >= -10240))
          {
            if (Board.mode == 1) {
              GameContext.effectSlots[k] += GameContext.effectSlots[(k + 2)];
            } else if (Board.mode == 2) {
              GameContext.effectSlots[k] -= GameContext.effectSlots[(k + 2)];
            } else if (Board.mode == 3) {
              GameContext.effectSlots[(k + 1)] -= GameContext.effectSlots[(k + 2)];
            }
          }
          else {
            if (GameContext.effectSlots[k] == -1) {
              GameContext.effectSlots[k] = (Math.abs(GameContext.random.nextInt()) % 240 << 10);
              GameContext.effectSlots[(k + 1)] = (Math.abs(GameContext.random.nextInt()) % 300 << 10);
            }
            else if (Board.mode == 1) {
              GameContext.effectSlots[k] = -10240;
              GameContext.effectSlots[(k + 1)] = (Math.abs(GameContext.random.nextInt()) % 300 << 10);
            }
            else if (Board.mode == 2) {
              GameContext.effectSlots[k] = 256000;
              GameContext.effectSlots[(k + 1)] = (Math.abs(GameContext.random.nextInt()) % 300 << 10);
            }
            else if (Board.mode == 3) {
              GameContext.effectSlots[k] = (Math.abs(GameContext.random.nextInt()) % 240 << 10);
              GameContext.effectSlots[(k + 1)] = 317440;
            }

            GameContext.effectSlots[(k + 2)] = (Math.abs(GameContext.random.nextInt()) % 1024 + 2048);
            GameContext.effectSlots[(k + 3)] = (Math.abs(GameContext.random.nextInt()) % 4);
            GameContext.effectSlots[(k + 4)] = (Math.abs(GameContext.random.nextInt()) % 10000);
          }
        }
      }
      if (!endlessMode) checkLevelGoal();
      awardScoreMilestones();
    }
    updateHeroAnim();
    applyPendingState();
  }

  private void checkLevelGoal() {
    if (levelIndex < 0) {
      return;
    }

    goal: switch (GameContext.screenState) {
    case 2:
      switch (levelType) {
      case 0:
        if (targetHits >= targetCount) {
          GameContext.pendingScreenState = 3;
          this.context.playMusic(GameContext.winMusicId, 0, false);
          clearTime = (GameContext.gameTimeMillis - levelStartTime);
          if (wasReset) {
            break;
          }
        }
        break goal;
      case 1:
        if (levelStartTime + timeLimit <= GameContext.gameTimeMillis) {
          GameContext.pendingScreenState = 3;
          this.context.playMusic(GameContext.winMusicId, 0, false);
          clearTime = (GameContext.gameTimeMillis - levelStartTime);
          if (wasReset) {
            break;
          }
        }
        break goal;
      case 2:
        if ((Unit.activeCount == this.maxKills) && (Unit.liveCount <= 0)) {
          GameContext.pendingScreenState = 3;
          this.context.playMusic(GameContext.winMusicId, 0, false);
          clearTime = (GameContext.gameTimeMillis - levelStartTime);
          if (wasReset) {
            break;
          }
        }
        break goal;
      case 3:
        if (score >= targetScore) {
          GameContext.pendingScreenState = 3;
          this.context.playMusic(GameContext.winMusicId, 0, false);
          clearTime = (GameContext.gameTimeMillis - levelStartTime);
          if (wasReset) {
            break;
          }
        }
        break goal;
      default:
        break goal;
      }
      Banner.activate(123 + levelIndex);
      break;
    default:
      break;
    }
  }

  private static void awardScoreMilestones()
  {
    if (endlessMode) {
      if (score > 500) Banner.activate(178);
      if (score > 1500) Banner.activate(179);
      if (score > 3000) Banner.activate(180);
      if (score > 5000)
        Banner.activate(181);
    }
    else {
      if (score > 100) Banner.activate(168);
      if (score > 500) Banner.activate(169);
      if (score > 1000) Banner.activate(170);
      if (score > 2500) Banner.activate(171);
      if (score > 5000)
        Banner.activate(172);
    }
  }

  public final void render(Graphics graphics) {
    switch (GameContext.screenState) {
    case 3:
      renderChain(graphics, true);
      return;
    case 5:
      renderChain(graphics, false);
      if (endlessMode) {
        graphics.setClip(0, 0, 240, 300);
        GameContext.fontBig.drawString(graphics, new StringBuffer().append(GameContext.langStrings[18]).append(" ").append(score).toString(), 120, 150, 3);

        if (score > highScores[levelIndex]) {
          GameContext.fontBig.drawString(graphics, "NEW SCORE", 120, 150 + GameContext.fontBig.ascent + GameContext.fontBig.descent, 3);
          return;
        }
      }
      break;
    default:
      renderChain(graphics, true);

      long now = GameContext.gameTimeMillis;

      // darkness while the lights are off, flickering twice after they switch
      if ((GameContext.lightsOff) || ((now - GameContext.resumeTime > 100L) && (now - GameContext.resumeTime < 200L)) || ((now - GameContext.resumeTime > 300L) && (now - GameContext.resumeTime < 400L)))
      {
        if (darknessTile[0] != -1)
          for (int i = 0; i < 240; i += 16)
            for (int j = 0; j < 300; j += 16)
              graphics.drawRGB(darknessTile, 0, 16, i, j, 16, (j + 16 > 300 ? 300 - j : 16), true);
        GameContext.drawPlayfield(graphics);
        GameContext.drawParticles(graphics);
      }

      renderPlayer(graphics);
      break;
    }
  }

  private static void renderPlayer(Graphics graphics)
  {
    try {
      if ((!endlessMode) && (hintTextIds[1] != -1)) {
        GameContext.arrowIconSprite.paintFrame(graphics, 0, GameContext.gameTimeMillis, player.posX, player.posY, 0, true);
      }
      player.paint(graphics);

      GameContext.drawOverlayItems(graphics);
    } catch (Exception exception) {
    }
  }

  private static void renderChain(Graphics graphics, boolean move)
  {
    for (int i = 0; i < teleportIndices.length; i++) {
      int x = 0 + lerp(pathPoints[teleportIndices[i]], pathPoints[(teleportIndices[i] + 2)], 0L, 1024L, 0L);
      int y = 0 + lerp(pathPoints[(teleportIndices[i] + 1)], pathPoints[(teleportIndices[i] + 3)], 0L, 1024L, 0L);
      GameContext.teleportSprite.paintFrame(graphics, 0, System.currentTimeMillis(), x, y, 0, true);
      int exitX = 0 + lerp(pathPoints[(teleportIndices[i] + 2)], pathPoints[(teleportIndices[i] + 4)], 0L, 1024L, 0L);
      int exitY = 0 + lerp(pathPoints[(teleportIndices[i] + 3)], pathPoints[(teleportIndices[i] + 5)], 0L, 1024L, 0L);
      GameContext.teleportSprite.paintFrame(graphics, 0, System.currentTimeMillis(), exitX, exitY, 0, true);
    }
    Unit sprite = headBall;
    while (sprite != null) {
      try {
        sprite.draw(graphics, move);
      } catch (Exception exception) {
      }
      sprite = sprite.next;
    }
  }

  private static void updateObjects() {
    int count = objects.size();
    for (int i = 0; i < count; i++) {
      ((MovingSprite)objects.elementAt(i)).update();
    }
  }

  private void resetTimers()
  {
    setHeroAnim(0);
    deadlineTime = -10000L;
    nextRespawnTime = -10000L;
    resetPath();

    if (this.enemyCooldowns != null) {
      for (int i = 0; i < this.pathSegments; i++) {
        this.enemyCooldowns[i] = -10000L;
      }
    }
    keyFlags = 0;
  }

  private static void setHeroAnim(int anim) {
    if (heroAnimId != anim) {
      heroAnimId = anim;
      if (GameContext.heroPlayer != null)
        GameContext.heroPlayer.reset();
    }
  }

  private static void updateHeroAnim() {
    int next;
    switch (heroAnimId) {
    case 5:
      return;
    case 6:
      if (GameContext.heroPlayer.isFinished()) {
        next = 7;
        break;
      }
      return;
    case 7:
      return;
    case 8:
      if (GameContext.heroPlayer.isFinished()) {
        next = 0;
        break;
      }
      return;
    case 9:
      return;
    default:
      if (headBall != null) {
        Unit sprite = headBall;
        while (sprite.next != null) sprite = sprite.next;
        lastEnemy = sprite;
        // danger level from how close the last bubble is to the end of the path
        int percent;
        int level;
        if (((percent = (lastEnemy.progress + 1) * 100 / finishX) <= 100) && (percent > 90)) {
          level = 4;
        } else if ((percent <= 90) && (percent > 80)) {
          level = 3;
        } else if ((percent <= 80) && (percent > 70)) {
          level = 2;
        } else if ((percent <= 70) && (percent > 50)) {
          level = 1;
        } else {
          if (percent > 50) return;
          level = 0;
        }
        setHeroAnim(level);
        return;
      }
      next = 0;
      break;
    }
    setHeroAnim(next);
  }

  public static void renderOverlay(Graphics graphics)
  {
    int x = pathPoints[(pathPoints.length - 2)];
    int y = pathPoints[(pathPoints.length - 1)];
    switch (heroAnimId) {
    case 6:
    case 8:
      GameContext.heroPlayer.drawAt(graphics, heroAnimId, GameContext.gameTimeMillis, x, y, 0, false);
      return;
    default:
      GameContext.heroPlayer.drawAt(graphics, heroAnimId, GameContext.gameTimeMillis, x, y, 0, true);
      return;
    }
  }

  private void applyPendingState() {
    if (GameContext.screenState == GameContext.pendingScreenState) return;
    GameContext.keyInput.clearBuffer();
    GameContext.screenState = GameContext.pendingScreenState;
    switch (GameContext.screenState) {
    case 1:
      startLevel();
      return;
    case 3:
      this.textY = 0;
      this.popupY = 0;
      for (int i = 0; i < this.spawnTimers.length; i++)
        this.spawnTimers[i] = this.furthestPos;
      return;
    case 4:
      hintTextIds[2] = -1;
      break;
    default:
      break;
    }
  }

  public static void showHint(int hint, boolean once) {
    if (!endlessMode) {
      if (hintTextIds[hint] != -1) {
        GameScreen.open(0, 3, GameContext.langStrings[hintTextIds[hint]].toCharArray(), GameContext.langStrings[253].toCharArray(), GameContext.fontMedium, Mid.gameCanvas, 1);
      }

      if (once) hintTextIds[hint] = -1;
    }
  }

  private static void resetPath() {
    if (GameContext.heroSprite != null) {
      pathPoint[0] = pathPoints[(pathPoints.length - 2)];
      pathPoint[1] = pathPoints[(pathPoints.length - 1)];
      pathCorners[0][0] = pathPoint[0];
      pathCorners[0][1] = pathPoint[1];

      pathCorners[1][0] = (pathPoint[0] > 120 ? 10 : 140);
      pathCorners[1][1] = pathPoint[1];
      pathCorners[2][0] = pathPoint[0];
      pathCorners[2][1] = (pathPoint[1] + 150);
      pathCorners[3][0] = pathCorners[1][0];
      pathCorners[3][1] = (pathPoint[1] + 150);

      pathSlope = ((pathCorners[1][1] - pathPoint[1]) / (pathCorners[1][0] - pathPoint[0]));
    } else {
      pathPoint[1] = 0;
      pathPoint[0] = 0;
    }
    pathStep = 1;
  }

  public static void updateHeroFlight() {
    int from = pathStep - 1;
    int to;
    if ((to = pathStep) == 4) to = 0;
    if (pathCorners[to][0] > pathCorners[from][0]) {
      pathPoint[0] += 24;
      pathPoint[1] = (pathCorners[from][1] + (pathPoint[0] - pathCorners[from][0]) * pathSlope);
      if ((pathPoint[0] >= pathCorners[to][0]) && (pathStep < 4)) {
        pathStep += 1;
        if (pathStep == 4) {
          pathSlope = ((pathCorners[0][1] - pathCorners[(pathStep - 1)][1]) / (pathCorners[0][0] - pathCorners[(pathStep - 1)][0]));
        }
        else if (pathStep < 4)
          pathSlope = ((pathCorners[pathStep][1] - pathCorners[(pathStep - 1)][1]) / (pathCorners[pathStep][0] - pathCorners[(pathStep - 1)][0]));
      }
    }
    else
    {
      pathPoint[0] -= 24;
      pathPoint[1] = (pathCorners[from][1] + (pathPoint[0] - pathCorners[from][0]) * pathSlope);
      if ((pathPoint[0] <= pathCorners[to][0]) && (pathStep < 4)) {
        pathStep += 1;
        if (pathStep == 4) {
          pathSlope = ((pathCorners[0][1] - pathCorners[(pathStep - 1)][1]) / (pathCorners[0][0] - pathCorners[(pathStep - 1)][0]));
        }
        else if (pathStep < 4)
          pathSlope = ((pathCorners[pathStep][1] - pathCorners[(pathStep - 1)][1]) / (pathCorners[pathStep][0] - pathCorners[(pathStep - 1)][0]));
      }
    }
  }

  public static void drawHeroFlight(Graphics graphics)
  {
    GameContext.heroSprite.paintFrame(graphics, 9, GameContext.gameTimeMillis, pathPoint[0], pathPoint[1], 0, true);
  }
}
