package z;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import z.playw.bubbleboom.Mid;

public final class GameLevel
{
  public static Vector objects;
  public static Vector fadeObjects;
  public static Player2 player;
  public static final int[] initialValues = { 69, 248, 248, 258 };
  public static int[] values = new int[initialValues.length];
  public static int levelIndex = -1;
  public static int checkpointLevel = 0;
  public static int unlockedLevel = 0;
  public static int lives;
  public static int finishX;
  public static int[] pathPoints;
  public static int[] hazardIndices;
  public static boolean wasReset;
  public static int typeTwoCount;
  public static int typeZeroCount;
  public static int typeSevenCount;
  public static int typeThreeCount;
  public static int typeOneCount;
  public static int[] comboCounts = new int[40];
  public static int[] killCounts = new int[40];
  public static int extraCounter;
  public static boolean needsNewLevel;
  public static boolean comboActive = false;
  public static Sprite headEnemy;
  public Vector enemyList = new Vector();
  public static long deadlineTime;
  public static long nextRespawnTime;
  public static long introEndTime;
  public static boolean transitionDone = false;
  public static boolean reloadPending = false;
  public static int fadeLevel = 0;
  public static int horizonY = 800;
  public long lastSpawnTime;
  public long effectEndTime;
  public long[] enemyCooldowns;
  public byte[] enemyKinds;
  public static final byte[] damageSteps = { 10, 15, 20, 25, 30 };
  public static long targetScore;
  public static boolean soundStarted;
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
  public int numTargets;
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
  public static int eventState;
  public static int targetType;
  public static int targetCount;
  public static int targetHits;
  public int furthestPos;
  public int focusKind;
  public int pathSegments;
  public int[] pickupPos;
  public int[] spawnTimers = new int[5];
  public int textWidth;
  public static int score;
  public static int[] levelProgress = new int[40];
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
  public static long pausedGameTime;
  public static long pauseDuration;
  public static long pauseStartMillis;
  public static long moveStartMillis = -1L;
  public static long trailSpeed = 0L;
  public static int turnAngle = 0;
  public static int phaseTimer = 0;
  public int friction = 1024;
  public static Sprite lastEnemy = null;
  public static int sceneId;
  public static int[] pathPoint = new int[2];
  public static int[][] pathCorners = new int[4][2];
  public static int pathStep = 0;
  public static int pathSlope = 0;

  static
  {
    // quarter sine table in 1/1024 steps, not read anywhere
    int[] sineTable = { 0, 17, 34, 53, 70, 89, 106, 123, 142, 159, 177, 194, 211, 229, 246, 264, 281, 299, 316, 332, 350,
        366, 382, 399, 415, 432, 448, 463, 480, 495, 510, 527, 541, 557, 572, 586, 601, 615, 629, 644, 657, 671,
        685, 697, 710, 723, 736, 748, 760, 772, 784, 795, 806, 817, 828, 838, 848, 858, 868, 877, 886, 894, 903,
        912, 919, 927, 934, 942, 949, 955, 961, 967, 973, 978, 984, 988, 993, 997, 1001, 1004, 1007, 1010, 1013,
        1015, 1017, 1019, 1020, 1021, 1022, 1022, 1024 };
  }

  public GameLevel(GameContext context)
  {
    this.context = context;
    initialize();
  }

  public GameLevel(GameContext context, int levelIndex, boolean endlessMode)
  {
    this.context = context;
    GameLevel.endlessMode = endlessMode;
    GameLevel.levelIndex = levelIndex;
    initialize();
  }

  private void initialize()
  {
    objects = new Vector();
    fadeObjects = new Vector();
    startLevel();
    resetTimers();
    GameContext.nextState = 1;
    Sprite.activeCount = 0;
    Sprite.spawnedCount = 0;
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

  public static final void resetSession()
  {
    levelIndex = -1;
    checkpointLevel = 0;
    unlockedLevel = 0;
    lives = 6;
    score = 0;
    for (int i = 0; i < 40; i++) {
      comboCounts[i] = 0;
    }
    for (int i = 0; i < 40; i++) {
      killCounts[i] = 0;
    }
    for (int i = 0; i < 40; i++) {
      levelProgress[i] = 0;
    }
    for (int i = 0; i < 40; i++) {
      highScores[i] = 0;
    }
    extraCounter = 0;
    for (int i = 0; i < 60; i++) {
      MessageBanner.states[i] = 0;
    }
    copyInitialValues();
  }

  private static void copyInitialValues()
  {
    for (int i = 0; i < initialValues.length; i++)
      values[i] = initialValues[i];
  }

  public static void loadProgress()
  {
    try
    {
      DataInputStream input;
      if ((input = Mid.readSave("gdbbc2")) != null) {
        levelIndex = input.readInt();
        checkpointLevel = input.readInt();
        unlockedLevel = input.readInt();
        lives = input.readInt();
        for (int i = 0; i < 40; i++) {
          levelProgress[i] = input.readInt();
        }
        for (int i = 0; i < 40; i++) {
          highScores[i] = input.readInt();
        }
        for (int i = 0; i < 40; i++) {
          comboCounts[i] = input.readInt();
        }
        for (int i = 0; i < 40; i++) {
          killCounts[i] = input.readInt();
        }
        extraCounter = input.readInt();
        for (int i = 0; i < 60; i++) {
          MessageBanner.states[i] = (byte)input.readInt();
        }
        for (int i = 0; i < values.length; i++) {
          values[i] = input.readInt();
        }
      }
      else {
        levelIndex = -1;
        checkpointLevel = 0;
        unlockedLevel = 0;
        lives = 6;
        for (int j = 0; j < 40; j++) {
          levelProgress[j] = 0;
        }
        for (int j = 0; j < 40; j++) {
          highScores[j] = 0;
        }
        for (int j = 0; j < 40; j++) {
          comboCounts[j] = 0;
        }
        for (int j = 0; j < 40; j++) {
          killCounts[j] = 0;
        }
        extraCounter = 0;
        for (int j = 0; j < 60; j++) {
          MessageBanner.states[j] = 0;
        }
        copyInitialValues();
        saveProgress();
      }
    } catch (Exception exception) {
      levelIndex = -1;
      checkpointLevel = 0;
      unlockedLevel = 0;
      lives = 6;
      score = 0;
      for (int k = 0; k < 40; k++) {
        levelProgress[k] = 0;
      }
      for (int k = 0; k < 40; k++) {
        highScores[k] = 0;
      }
      for (int k = 0; k < 40; k++) {
        comboCounts[k] = 0;
      }
      for (int k = 0; k < 40; k++) {
        killCounts[k] = 0;
      }
      extraCounter = 0;
      for (int k = 0; k < 60; k++) {
        MessageBanner.states[k] = 0;
      }
      copyInitialValues();
      saveProgress();
    }
  }

  public static final void saveProgress()
  {
    try {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream output;
      (output = new DataOutputStream(buffer)).writeInt(levelIndex);
      if ((!endlessMode) && (levelIndex > checkpointLevel)) checkpointLevel = levelIndex;
      output.writeInt(checkpointLevel);
      if (checkpointLevel > unlockedLevel) unlockedLevel = checkpointLevel;
      output.writeInt(unlockedLevel);
      output.writeInt(lives);
      for (int i = 0; i < 40; i++) {
        output.writeInt(levelProgress[i]);
      }
      for (int i = 0; i < 40; i++) {
        output.writeInt(highScores[i]);
      }
      for (int i = 0; i < 40; i++) {
        output.writeInt(comboCounts[i]);
      }
      for (int i = 0; i < 40; i++) {
        output.writeInt(killCounts[i]);
      }
      output.writeInt(extraCounter);
      for (int i = 0; i < 60; i++) {
        output.writeInt(MessageBanner.states[i]);
      }
      for (int i = 0; i < values.length; i++)
        output.writeInt(values[i]);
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
    GameContext.loadingTotal = 50;
    GameContext.loadingProgress = 0;
    Mid.music.tick();

    GameContext.fireAnim = null;
    GameContext.flowerAnim = null;
    GameContext.iceAnim = null;
    GameContext.switchAnim = null;
    GameContext.fadeAnim = null;
    GameContext.teleportAnim = null;
    GameContext.leavesAnim = null;

    Player2.direction = LevelType.directions[level];

    if (Player2.direction == 4) {
      GameContext.leavesAnim = new SpriteAnimation(GameContext.loadResource("Leaves.ajo"), -1, true);
      ResourceLoader.getInstance();
    }

    resetLevelState();
    GameContext.lightsTime = 0L;
    GameContext.goalText = null;
    this.spawnQuota = 20;
    this.bonusThreshold = 0;
    this.maxKills = -1;
    Mid.music.tick();
    try
    {
      ByteArrayInputStream bytes = new ByteArrayInputStream(GameContext.loadResource(new StringBuffer("level").append(level).append(".dat").toString()));
      DataInputStream input = new DataInputStream(bytes);
      levelNumber = input.readByte();
      levelType = input.readByte();
      GameContext.levelTitle = new StringBuffer(GameContext.strings[43]).append(" ").append(level + 1).toString();
      Mid.music.tick();
      switch (levelType)
      {
      case 0:
        targetType = input.readByte();
        targetCount = input.readInt();
        GameContext.goalText = GameContext.formatString(52, targetCount, GameContext.strings[(61 + targetType)]);
        break;
      case 1:
      {
        int seconds = input.readInt();
        timeLimit = seconds * 1024;
        GameContext.goalText = GameContext.formatString(50, seconds, null);
        break;
      }
      case 2:
        this.maxKills = input.readInt();
        if (this.spawnQuota > this.maxKills) this.spawnQuota = this.maxKills;
        GameContext.goalText = GameContext.strings[51];
        break;
      case 3:
        this.bonusThreshold = input.readInt();
        GameContext.goalText = GameContext.formatString(53, this.bonusThreshold, null);
        break;
      default:
        break;
      }

      this.numSpawnPoints = input.readShort();
      pathPoints = new int[this.numSpawnPoints << 1];
      for (int k = 0; k < pathPoints.length; k += 2) {
        pathPoints[k] = (input.readShort() * 480 / 176);
        pathPoints[(k + 1)] = ((input.readShort() - 24) * 776 / 184 + 24);
      }

      this.numTargets = input.readShort();
      if (this.numTargets > 0) {
        GameContext.teleportAnim = new SpriteAnimation(GameContext.loadResource("Teleport.ajo"), -1, true);
        ResourceLoader.getInstance();
      }

      hazardIndices = new int[this.numTargets];
      for (int k = 0; k < hazardIndices.length; k++) {
        hazardIndices[k] = input.readShort();
      }
      Mid.music.tick();
      this.pathSegments = input.readShort();
      this.pickupPos = new int[this.pathSegments << 1];
      this.enemyCooldowns = new long[this.pathSegments];
      this.enemyKinds = new byte[this.pathSegments];

      int k = 0;
      for (int m = 0; k < this.pathSegments; k++) {
        this.pickupPos[m] = (input.readShort() * 480 / 176);
        this.pickupPos[(m + 1)] = ((input.readShort() - 24) * 776 / 184 + 24);
        m += 2;
      }

      GameContext.lightsOff = false;
      GameContext.pixelBuffer[0] = -1;
      short hazardCount = input.readShort();
      for (int n = 0; n < hazardCount; n++) {
        short kind = input.readShort();
        int startX = input.readShort() * 480 / 176;
        int startY = (input.readShort() - 24) * 776 / 184 + 24;
        int midX = input.readShort() * 480 / 176;
        int midY = (input.readShort() - 24) * 776 / 184 + 24;
        int endX = input.readShort() * 480 / 176;
        int endY = (input.readShort() - 24) * 776 / 184 + 24;
        short parameter = input.readShort();
        Hazard hazard = null;

        switch (kind) {
        case 1:
          if (GameContext.fireAnim == null) {
            GameContext.fireAnim = new SpriteAnimation(GameContext.loadResource("Obs_fire.ajo"), -1, true);
            ResourceLoader.getInstance();
          }
          hazard = new Hazard(kind, startX, startY, midX, midY, endX, endY, parameter, GameContext.fireAnim);
          break;
        case 4:
          if (GameContext.fireAnim == null) {
            GameContext.fireAnim = new SpriteAnimation(GameContext.loadResource("Obs_fire.ajo"), -1, true);
            ResourceLoader.getInstance();
          }
          hazard = new Hazard(kind, startX, startY, midX, midY, endX, endY, parameter, GameContext.fireAnim);
          break;
        case 8:
          if (GameContext.flowerAnim == null) {
            GameContext.flowerAnim = new SpriteAnimation(GameContext.loadResource("CC_flower.ajo"), -1, true);
            ResourceLoader.getInstance();
          }
          hazard = new Hazard(kind, startX, startY, midX, midY, endX, endY, parameter, GameContext.flowerAnim);
          break;
        case 9:
          if (GameContext.iceAnim == null) {
            GameContext.iceAnim = new SpriteAnimation(GameContext.loadResource("Speeder_Ice.ajo"), -1, true);
            ResourceLoader.getInstance();
          }
          hazard = new Hazard(kind, startX, startY, midX, midY, endX, endY, parameter, GameContext.iceAnim);
          break;
        case 10:
          if (GameContext.switchAnim == null) {
            GameContext.switchAnim = new SpriteAnimation(GameContext.loadResource("switch.ajo"), -1, true);
            ResourceLoader.getInstance();
          }
          hazard = new Hazard(kind, startX, startY, midX, midY, endX, endY, parameter, GameContext.switchAnim);
          GameContext.lightsOff = false;
          GameContext.lightsTime = (GameContext.gameTime + 2000L);
          break;
        case 11:
          if (GameContext.fadeAnim == null) {
            GameContext.fadeAnim = new SpriteAnimation(GameContext.loadResource("Fade.ajo"), -1, true);
            ResourceLoader.getInstance();
          }
          hazard = new Hazard(kind, startX, startY, midX, midY, endX, endY, parameter, GameContext.fadeAnim);
          break;
        default:
          break;
        }

        if (hazard != null) {
          if (hazard.type == 11) {
            fadeObjects.addElement(hazard);
          }
          objects.addElement(hazard);
        }
        Mid.music.tick();
      }
      input.close();
      bytes.close();
    } catch (IOException exception) {
      exception.printStackTrace();
    }

    finishX = ((this.numSpawnPoints - 1) * 37);
    this.maxSlots = (finishX / 32 + 2);
    this.scrollSpeed = ((24 + (level >> 3)) * 30);
    this.lastScrollTick = levelStartTime;
    GameContext.loadingProgress = GameContext.loadingTotal;
    Mid.music.tick();
    GameContext.loading = false;
  }

  public static void resetLevelState() {
    for (int i = 0; i < GameContext.particles.length; i++)
      GameContext.particles[i] = -1;
    for (int i = 0; i < GameContext.leaves.length; i++)
      GameContext.leaves[i] = -1;
    turnAngle = 0;
    phaseTimer = 0;
    GameContext.lightsOff = false;

    eventState = -1;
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
    for (int i = 0; i < this.enemyList.size(); i++) {
      ((Sprite)this.enemyList.elementAt(i)).remove();
    }
    this.enemyList.removeAllElements();
    if (needsNewLevel) {
      wasReset = true;
      GameContext.goalText = "";
      GameContext.levelTitle = "";
      if (!endlessMode) levelIndex += 1;

      saveProgress();

      objects.removeAllElements();
      fadeObjects.removeAllElements();

      if (endlessMode) {}

      loadLevel(levelIndex);
      resetPlayer();
      needsNewLevel = false;
      if (this.enemyList.capacity() < this.maxSlots) {
        int missing = this.maxSlots - this.enemyList.size();
        for (int j = 0; j < missing; j++) {
          Sprite sprite = new Sprite(6, 0, 0, player.posX, player.posY, -1);
          this.enemyList.insertElementAt(sprite, 0);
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
    Sprite.spawnedCount = 0;
    Sprite.activeCount = 0;
    this.gameSpeed = 1200;
    headEnemy = null;
    eventState = -1;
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
    GameContext.background = null;
    GameContext.backgroundName = new StringBuffer("bg_").append(levelNumber + 1).append(".png");
    GameContext.background = GameContext.loadImage(GameContext.backgroundName.toString());
    resetTimers();
    if (endlessMode) {
      GameContext.nextState = 1;
      GameContext.state = 1;
    } else {
      GameContext.state = 8;
      GameContext.nextState = 8;
    }

    introEndTime = GameContext.gameTime;
    fadeLevel = 0;
    horizonY = 800;
  }

  private void maybeSpawnPickup()
  {
    if (this.pathSegments > 0 && GameContext.random.nextInt() % 1000 >= 999)
    {
      int index = Math.abs(GameContext.random.nextInt() % this.pathSegments);

      if (this.enemyCooldowns[index] < GameContext.gameTime) {
        this.enemyCooldowns[index] = (GameContext.gameTime + 30000L);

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
        int startLife = life;
        for (int k = 0; k < parts.length; k++) {
          parts[k][0] = (x << 10);
          parts[k][1] = (y << 10);
          parts[k][2] = ((int)shiftSigned(GameContext.random.nextInt() % 1024 * 1000 * 30, 10));
          parts[k][3] = ((int)shiftSigned(GameContext.random.nextInt() % 1024 * 1000 * 30, 10));
          parts[k][4] = startLife;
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
    if (player == null) player = new Player2();
    player.reset();
    keyFlags = 0;
  }

  private boolean handleBounds(Sprite sprite, int pathPos) {
    if (GameContext.nextState == 5) return true;
    if (pathPos < 0) {
      sprite.remove();
      return false;
    }
    if (pathPos >= finishX) {
      if (GameContext.godMode) {
        sprite.remove();
      } else {
        GameContext.nextState = 5;
        GameContext.inputQueue.clear();
        setScene(6);

        this.context.showScene(GameContext.failedScene, 0, false);
      }
      return false;
    }
    return true;
  }

  private static void chainCombo(Sprite sprite, Sprite previous, int slack) {
    if ((sprite.state == 5) || (sprite.status == 5) || (sprite.state == 6) || (sprite.status == 6)) {
      return;
    }
    if ((previous != null) && ((previous.color == sprite.color) || (previous.color == -1) || (sprite.color == -1))
        && ((previous.prev == null) || ((previous.prev != null) && (previous.prev.state != 5) && (previous.prev.status != 5))))
    {
      sprite.status = 3;
      moveStartMillis = System.currentTimeMillis();
      Sprite.moveDirection = 1;
      int lastPos = sprite.pathPos;
      while (((sprite = sprite.next) != null) && (sprite.state != 5) && (sprite.status != 5))
      {
        int pos = sprite.pathPos;
        if (Math.abs(pos - lastPos) > 32 + slack + 10) {
          return;
        }
        sprite.status = 4;
        lastPos = pos;
      }
      return;
    }
    sprite.status = 2;
  }

  private int applyEnemyEffect(Sprite sprite, boolean withPowerUp)
  {
    int effect = -1;
    sprite.state = 5;
    sprite.status = 5;

    sprite.popAnim.restart();

    if ((withPowerUp) && (sprite.powerUp != -1)) {
      switch (effect = sprite.powerUp) {
      case 0:
        eventState = effect;
        this.effectEndTime = (GameContext.gameTime + 10000L);
        this.currentText = GameContext.strings[55];
        this.textX = centerText(this.currentText, sprite.posX, true);
        this.textY = sprite.posY;
        if (!endlessMode) {
          killCounts[levelIndex] += 1;
          typeZeroCount += 1;
          if (typeZeroCount == 5) MessageBanner.trigger(174);
        }
        break;

      case 1:
        this.currentText = GameContext.strings[56];
        this.textX = centerText(this.currentText, sprite.posX, true);
        this.textY = sprite.posY;
        if (lives < 9) lives += 1;
        if (!endlessMode) {
          killCounts[levelIndex] += 1;
          typeOneCount += 1;
          if (typeOneCount == 5) MessageBanner.trigger(177);
        }
        break;

      case 2:
        eventState = effect;
        this.effectEndTime = (GameContext.gameTime + 10000L);
        this.currentText = GameContext.strings[57];
        this.textX = centerText(this.currentText, sprite.posX, true);
        this.textY = sprite.posY;
        if (!endlessMode) {
          killCounts[levelIndex] += 1;
          typeTwoCount += 1;
          if (typeTwoCount == 5) MessageBanner.trigger(173);
        }
        break;

      case 3:
        player.dirX = -1;
        if (!endlessMode) {
          killCounts[levelIndex] += 1;
          typeThreeCount += 1;
          if (typeThreeCount == 5) MessageBanner.trigger(176);
        }
        break;

      case 4:
        if (this.comboMultiplier < 2) this.comboMultiplier = 2;
        if (!endlessMode) killCounts[levelIndex] += 1;
        break;

      case 5:
        if (this.comboMultiplier < 3) this.comboMultiplier = 3;
        if (!endlessMode) killCounts[levelIndex] += 1;
        break;

      case 6:
        if (this.comboMultiplier < 4) this.comboMultiplier = 4;
        if (!endlessMode) killCounts[levelIndex] += 1;
        break;

      case 7:
        this.currentText = GameContext.strings[58];
        this.textX = centerText(this.currentText, sprite.posX, true);
        this.textY = sprite.posY;
        player.dirX = -2;
        if (!endlessMode) {
          killCounts[levelIndex] += 1;
          typeSevenCount += 1;
          if (typeSevenCount == 5) MessageBanner.trigger(175);
        }
        break;

      case 8:
        this.currentText = GameContext.strings[59];
        this.textX = centerText(this.currentText, sprite.posX, true);
        this.textY = sprite.posY;
        player.dirX = -3;
        if (!endlessMode) killCounts[levelIndex] += 1;
        break;

      default:
        break;
      }
    }

    if (sprite.color == targetType) {
      targetHits += 1;
    }
    return effect;
  }

  private int centerText(String text, int centerX, boolean multiLine) {
    if (multiLine) {
      short[][] lines = GameContext.textBox.layout(text.toCharArray(), 480);

      short widest = lines[0][GlyphMetrics.widthIndex];
      for (int j = 1; j < lines.length; j++) {
        short width;
        if ((width = lines[j][GlyphMetrics.widthIndex]) > widest) widest = width;
      }
      this.textWidth = widest;
      int left;
      if ((left = centerX - (widest >> 1)) < 0)
        return 0;
      if (widest > 479 - left)
        return 479 - widest;
      return left;
    }
    short[][] lines = GameContext.textBox.layout(text.toCharArray(), Integer.MAX_VALUE);

    short width = lines[0][GlyphMetrics.widthIndex];
    int half = width >> 1;
    if (centerX - half < 0)
      return half;
    if (width > 479 - centerX - half)
      return 479 - half;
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

  private void onKillChain(Sprite sprite, boolean byPlayer)
  {
    Sprite forward = sprite;
    Sprite backward = sprite;
    int color = sprite.color;
    int points = 0;
    int count = 0;
    if (!byPlayer) {
      this.comboMultiplier = 1;
    } else {
      comboActive = true;
      this.comboMultiplier += 1;
      if (!endlessMode) {
        comboCounts[levelIndex] += 1;

        if (comboCounts[levelIndex] == 2) {
          MessageBanner.trigger(164);
        }
        else if (comboCounts[levelIndex] == 4) {
          MessageBanner.trigger(165);
        }
        else if (comboCounts[levelIndex] == 6) {
          MessageBanner.trigger(166);
        }
        else if (comboCounts[levelIndex] == 10) {
          MessageBanner.trigger(167);
        }
      }
    }
    while (((forward = forward.next) != null) && ((forward.color == color) || (forward.color == -1)))
    {
      applyEnemyEffect(forward, true);
      points += comboBonus(count++);
    }
    if ((forward != null) && (forward.state == 4))
      forward.state = 0;
    while (((backward = backward.prev) != null) && ((backward.color == color) || (backward.color == -1)))
    {
      applyEnemyEffect(backward, true);
      points += comboBonus(count++);
    }
    applyEnemyEffect(sprite, true);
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
      setScene(8);
      comboActive = false;
    }
    if (eventState == 0)
      for (Sprite other = headEnemy; other != null; other = other.next)
        if ((other.state != 5) && (other.status != 5))
        {
          other.state = 8;
          other.frozenUntil = this.effectEndTime;
          other.frame = 0;
        }
  }

  private void dispatchEnemy(Sprite sprite, boolean byPlayer)
  {
    Sprite other;
    switch (sprite.color)
    {
    case -3:
      for (other = headEnemy; other != null; other = other.next) {
        if (((other == sprite) || (other.color == this.focusKind)) && (other.state != 5) && (other.status != 5)) {
          applyEnemyEffect(other, false);
        }
      }
      deadlineTime = GameContext.gameTime + 1000L;
      nextRespawnTime = GameContext.gameTime + 750L;
      resetPath();
      setScene(8);
      return;

    case -2:
      for (other = headEnemy; other != null; other = other.next)
        if ((distanceSquared(sprite.posX, sprite.posY, other.posX, other.posY) < 3600L) && (other.state != 5) && (other.status != 5)) {
          applyEnemyEffect(other, false);
        }
      deadlineTime = GameContext.gameTime + 1000L;
      GameContext.explosionActive = true;
      GameContext.explosionX = sprite.posX;
      GameContext.explosionY = sprite.posY;
      this.comboText.delete(0, this.comboText.length());
      this.comboText.append(GameContext.strings[60]);
      this.popupX = centerText(this.comboText.toString(), sprite.posX, false);
      this.popupY = sprite.posY;
      return;

    case -1:
      if ((other = sprite.next) != null) {
        sprite.color = other.color;
        if (tryCombo(sprite, byPlayer)) return;
      }
      if ((other = sprite.prev) != null) {
        sprite.color = other.color;
        if (tryCombo(sprite, byPlayer)) return;
      }
      sprite.color = -1;
      return;
    default:
      tryCombo(sprite, byPlayer);
    }
  }

  // path distance with 37 subtracted for every teleport jump between the two positions
  private static int adjustedDistance(int fromPos, int toPos)
  {
    int distance = fromPos - toPos;

    int fromSegment = fromPos / 37 << 1;
    int toSegment;
    if ((toSegment = toPos / 37 << 1) >= 0 && fromSegment < pathPoints.length - 2) {
      for (int m = 0; m < hazardIndices.length; m++)
        if ((fromSegment >= hazardIndices[m]) && (toSegment <= hazardIndices[m])) {
          distance -= 37;
        }
    }
    return distance;
  }

  private boolean tryCombo(Sprite sprite, boolean byPlayer)
  {
    int count = 1;
    int color = sprite.color;
    int lastPos = sprite.pathPos;
    int slack = Math.abs(this.scrollDelta) + 16 + 20;

    Sprite other = sprite;
    while (((other = other.next) != null) && ((other.color == color) || (other.color == -1)) && count < 3)
    {
      int pos = other.pathPos;
      if (adjustedDistance(pos, lastPos) > 32 + slack) break;
      count++;
      lastPos = pos;
    }

    lastPos = sprite.pathPos;
    other = sprite;
    while (((other = other.prev) != null) && ((other.color == color) || (other.color == -1)) && count < 3)
    {
      int pos = other.pathPos;
      if (adjustedDistance(lastPos, pos) > 32 + slack) break;
      count++;
      lastPos = pos;
    }

    if (count >= 3) {
      onKillChain(sprite, byPlayer);
      return true;
    }
    return false;
  }

  private int findInactiveEnemy() {
    for (int i = 0; i < this.enemyList.size(); i++) {
      Sprite sprite;
      if ((sprite = (Sprite)this.enemyList.elementAt(i)).state == 6) return i;
    }
    return -1;
  }

  private void spawnEnemy(int color, int pathPos) {
    if (Sprite.activeCount >= this.maxSlots) return;
    int index;
    Sprite sprite;
    if ((index = findInactiveEnemy()) == -1) {
      sprite = new Sprite(1, color, pathPos, player.posX, player.posY, -1);
      this.enemyList.insertElementAt(sprite, 0);
    } else {
      (sprite = (Sprite)this.enemyList.elementAt(index)).init(1, color, pathPos, player.posX, player.posY, -1);
    }

    Sprite cursor;
    if ((cursor = headEnemy) == null) {
      headEnemy = sprite;
    } else if (cursor.pathPos >= pathPos) {
      sprite.next = cursor;
      cursor.prev = sprite;
      headEnemy = sprite;
    } else {
      while (cursor.next != null && cursor.next.pathPos < pathPos) {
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

  private static boolean rollChance()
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

  private void spawnRandomEnemy() {
    int color;
    if ((headEnemy != null) && (rollChance())) {
      color = headEnemy.color;
    } else {
      int colors = colorCount();
      color = Math.abs(GameContext.random.nextInt() % colors);
    }
    spawnEnemyAt(color);
  }

  public static int colorCount() {
    int colors = 6;
    if (!endlessMode) {
      if (levelIndex <= 2) colors -= 2;
      else if (levelIndex <= 5) colors--;
    }
    return colors;
  }

  private void spawnEnemyAt(int color)
  {
    if (Sprite.activeCount < this.maxSlots - 1 && (endlessMode || this.maxKills == -1 || Sprite.spawnedCount < this.maxKills)) {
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
      Sprite sprite;
      if ((index = findInactiveEnemy()) == -1) {
        sprite = new Sprite(0, color, 0, 0, 0, powerUp);
        this.enemyList.insertElementAt(sprite, 0);
      } else {
        (sprite = (Sprite)this.enemyList.elementAt(index)).init(0, color, 0, 0, 0, powerUp);
      }

      if (headEnemy != null) {
        headEnemy.prev = sprite;
        sprite.next = headEnemy;
      }
      headEnemy = sprite;
      this.lastSpawnTime = GameContext.gameTime;
    }
  }

  public static void pause()
  {
    if ((GameContext.musicState != 2) || (soundStarted)) return;
    pauseStartMillis = System.currentTimeMillis();
    pausedGameTime = GameContext.gameTime;
    if (GameContext.musicState != 1) {
      GameContext.musicState = 1;
      Mid.music.play((byte)7, (byte)1);
    }
    soundStarted = true;
  }

  public static final void resume()
  {
    if (!soundStarted) return;
    soundStarted = false;
    keyFlags = 0;
    pauseDuration = (System.currentTimeMillis() - pauseStartMillis);
    GameContext.gameTime = pausedGameTime;
    GameContext.musicState = 2;
    GameContext.state = 2;
    GameContext.nextState = 2;
  }

  public final void handleInput()
  {
    int handled = 0;
    while (GameContext.inputQueue.hasMore) {
      if (++handled <= 3)
      {
        char key = GameContext.inputQueue.nextKey();

        switch (GameContext.inputQueue.kind)
        {
        case 0:
          if (GameContext.state == 3)
          {
            if (key != '\u0002' && key != '5') continue;
            while (headEnemy != null) {
              headEnemy.remove();
            }
            for (int pos = this.spawnTimers[(this.spawnTimers.length - 1)]; pos < finishX; pos++) {
              if (pos >= this.furthestPos + 64) {
                this.furthestPos = pos;
                addScore(10);
              }
            }
            MessageBanner.trigger(163);
            GameContext.nextState = 4;
            continue;
          }
          if (GameContext.state == 5) {
            if (key != '\u0002' && key != '5') continue;
            while (headEnemy != null)
              headEnemy.remove();
            continue;
          }
          if (GameContext.state == 8)
          {
            if ((key != '\u0002' && key != '5') || !transitionDone) continue;
            GameContext.nextState = 1;
            GameContext.state = 1;
            transitionDone = false;
            reloadPending = true;
            continue;
          }
          if (GameContext.nextState == 4)
          {
            if (key != '\0' && key != '5' && key != '\u0002') continue;
            if ((levelIndex != 9) && (levelIndex != 19) && (levelIndex != 29))
            {
              if (levelIndex >= 39) {
                GameContext.nextState = 6;
                continue;
              }
              needsNewLevel = true;
              reloadPending = true;
              GameContext.nextState = 1;
              continue;
            }
            checkpointLevel = (levelIndex + 1);
            saveProgress();
            Mid.music.stopAll();
            resetTimers();
            Mid.music.resumeAll();
            GameContext.musicState = 1;
            Mid.music.play((byte)11, (byte)5);
            GameContext.selectedWorld = (checkpointLevel / 10);
            GameContext.resetGame();
            GameContext.loadScreen(GameContext.selectedWorld);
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
            pause();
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
            if (GameContext.debugMode) {
              player.dirX = player.nextRandomCoord();
              player.aimY = player.nextRandomCoord();
            }
            continue;
          case '*':
            keyFlags |= 0x800;
            if (GameContext.debugMode) GameContext.godMode = true;
            continue;
          case '0':
            keyFlags |= 0x20;
            continue;
          case '1':
            if (GameContext.debugMode) GameContext.debugOverlay = !GameContext.debugOverlay;
            continue;
          case '7':
            if (GameContext.debugMode) {
              GameContext.nextState = 3;
              this.context.showScene(GameContext.clearedScene, 0, false);
            }
            continue;
          case '9':
            if (GameContext.debugMode) {
              GameContext.nextState = 5;
              setScene(6);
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
      GameContext.inputQueue.clear();
      break;
    }

    // held keys push the player, except along the level's scroll direction
    for (int bit = 1; bit <= 2048; bit <<= 1) {
      if ((keyFlags & bit) != 0) {
        switch (bit) {
        case 1:
          if ((Player2.direction != 0) && (Player2.direction != 4)) this.subPixelY = -9000;
          break;
        case 2:
          if (Player2.direction != 2) this.subPixelX = 6000;
          break;
        case 4:
          if (Player2.direction != 3) this.subPixelY = 9000;
          break;
        case 8:
          if (Player2.direction != 1) this.subPixelX = -6000;
          break;
        default:
          break;
        }
      }
    }
  }

  private void updateTargets() {
    long nearest = Long.MAX_VALUE;
    Sprite target = null;

    for (Sprite sprite = headEnemy; sprite != null; sprite = sprite.next)
      if ((sprite.state != 5) && (sprite.status != 5)) {
        int x = sprite.posX;
        int y = sprite.posY;
        long distance;
        if ((distance = distanceSquared(player.posX, player.posY, x, y)) < 1024L && nearest > distance) {
          target = sprite;
          nearest = distance;
        }
      }
    if (target != null) {
      this.focusKind = target.color;
      int ahead = target.pathPos + 16;
      int behind = target.pathPos - 16;
      if (ahead < finishX) {
        if (behind > 0) {
          int aheadFraction = (ahead % 37 << 10) / 37;
          int aheadSegment = ahead / 37 << 1;
          int aheadX = lerp(pathPoints[aheadSegment], pathPoints[(aheadSegment + 2)], 0L, 1024L, aheadFraction);
          int aheadY = lerp(pathPoints[(aheadSegment + 1)], pathPoints[(aheadSegment + 3)], 0L, 1024L, aheadFraction);
          int behindFraction = (behind % 37 << 10) / 37;
          int behindSegment = behind / 37 << 1;
          int behindX = lerp(pathPoints[behindSegment], pathPoints[(behindSegment + 2)], 0L, 1024L, behindFraction);
          int behindY = lerp(pathPoints[(behindSegment + 1)], pathPoints[(behindSegment + 3)], 0L, 1024L, behindFraction);
          if (distanceSquared(player.posX, player.posY, aheadX, aheadY) > distanceSquared(player.posX, player.posY, behindX, behindY)) {
            ahead = behind;
          }
        }
      } else {
        ahead = behind;
      }

      spawnEnemy(player.dirX, ahead);
      resetPlayer();
    }

    for (int i = 0; i < this.pathSegments; i++)
    {
      if (this.enemyCooldowns[i] < GameContext.gameTime)
        continue;
      int j = i << 1;
      short[] rect = GameContext.pickupAnim.frameRects[GameContext.pickupAnim.frameIndex(this.enemyKinds[i], 0L, true)];
      if (rectsOverlap(player.posX - 16, player.posY - 16, 32, 32, this.pickupPos[j] + rect[0], this.pickupPos[(j + 1)] + rect[1], rect[2], rect[3])) {
        this.enemyCooldowns[i] = 0L;
        addScore(damageSteps[this.enemyKinds[i]]);
        int slot = findFreePopupSlot();
        StringBuffer buffer = this.popupTexts[slot];
        buffer.delete(0, buffer.length());
        buffer.append(new StringBuffer().append("").append(damageSteps[this.enemyKinds[i]]).toString());
        this.popupWidths[slot] = centerText(buffer.toString(), this.pickupPos[j], false);
        this.popupTimers[slot] = this.pickupPos[(j + 1)];
        spawnShockwave(this.pickupPos[j], this.pickupPos[(j + 1)], 1);
        player.hitState = 1;
      }
    }
    checkObjectCollisions();
  }

  private void checkObjectCollisions() {
    int count = objects.size();
    for (int i = 0; i < count; i++) {
      Hazard hazard;
      if (((hazard = (Hazard)objects.elementAt(i)).type == 1) && (player.hitState != 1) && collidesWithPlayer(hazard)) {
        player.hitState = 1;
        return;
      }
      if (hazard.type == 8) {
        if (collidesWithPlayer(hazard)) {
          player.dirX = hazard.baseFrame;
          hazard.frame = (hazard.baseFrame + 6);
        } else {
          hazard.frame = hazard.baseFrame;
        }
      }
      else if ((hazard.type == 9) && collidesWithPlayer(hazard)) {
        player.speedFactor = 5000;
      }
      else if ((hazard.type == 10) && collidesWithPlayer(hazard)) {
        if (GameContext.lightsOff) GameContext.lightsTime = GameContext.gameTime;
        GameContext.lightsOff = false;
      }
    }
  }

  private static boolean collidesWithPlayer(Hazard hazard) {
    return intersectAnimated(player.animation, player.posX, player.posY, Sprite.moveDirection, hazard.anim, hazard.posX, hazard.posY, hazard.frame);
  }

  public static boolean intersectAnimated(AnimationFrames first, int firstX, int firstY, int firstFrame, AnimationFrames second, int secondX, int secondY, int secondFrame)
  {
    short[] firstRect = first.frameRect(System.currentTimeMillis(), firstFrame, true);

    short[] secondRect = second.frameRect(System.currentTimeMillis(), secondFrame, true);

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
    if (player.hitState != 0) return;
    int stepX = (int)shiftSigned(this.subPixelX, 10);
    int stepY = (int)shiftSigned(this.subPixelY, 10);
    if (Player2.direction != 0) {
      if (Player2.direction == 1)
      {
        this.subPixelX += this.gameSpeed * player.speedFactor / 1000;
      } else if (Player2.direction == 2)
      {
        this.subPixelX -= this.gameSpeed * player.speedFactor / 1000;
      } else if (Player2.direction == 3)
      {
        this.subPixelY -= this.gameSpeed * player.speedFactor / 1000;
      } else if (Player2.direction == 4)
      {
        // wind gusts sway the player sideways while falling
        if ((phaseTimer >= 550) && (phaseTimer < 700)) {
          int divisor;
          if ((divisor = (700 - phaseTimer) / 100) == 0) divisor = 1;
          this.subPixelX += this.gameSpeed * player.speedFactor / 500 / divisor;
        } else if ((phaseTimer >= 700) && (phaseTimer < 1000)) {
          this.subPixelX += this.gameSpeed * player.speedFactor / 500;
        } else if ((phaseTimer >= 1000) && (phaseTimer < 1100)) {
          int divisor;
          if ((divisor = (phaseTimer - 1000) * 5 / 100) == 0) divisor = 1;
          this.subPixelX += this.gameSpeed * player.speedFactor / 500 / divisor;
        } else if ((phaseTimer >= 1550) && (phaseTimer < 1700)) {
          int divisor;
          if ((divisor = (1700 - phaseTimer) / 100) == 0) divisor = 1;
          this.subPixelX -= this.gameSpeed * player.speedFactor / 500 / divisor;
        } else if ((phaseTimer >= 1700) && (phaseTimer < 2000)) {
          this.subPixelX -= this.gameSpeed * player.speedFactor / 500;
        } else if ((phaseTimer >= 2000) && (phaseTimer < 2100)) {
          int divisor;
          if ((divisor = (phaseTimer - 2000) * 5 / 100) == 0) divisor = 1;
          this.subPixelX -= this.gameSpeed * player.speedFactor / 500 / divisor;
        }

        this.subPixelY += this.gameSpeed * player.speedFactor / 1000;
      }
    } else this.subPixelY += this.gameSpeed * player.speedFactor / 1000;

    if (stepX != 0) {
      this.subPixelX %= 1024;
      player.posX += stepX;
      if ((Player2.direction == 0) || (Player2.direction == 3) || (Player2.direction == 4)) {
        if (player.posX < 16) { player.posX = 16; this.subPixelX = 0; }
        else if (player.posX >= 463) { player.posX = 463; this.subPixelX = 0; }
      }
      else if (((Player2.direction == 1) && (player.posX >= 495)) ||
        ((Player2.direction == 2) && (player.posX <= -16))) {
        resetPlayer();
      }
    }

    if (stepY != 0) {
      this.subPixelY = modPow2(this.subPixelY, 1024);
      player.posY += stepY;
      if ((Player2.direction == 1) || (Player2.direction == 2)) {
        if (player.posY < 70) { player.posY = 70; this.subPixelY = 0; }
        else if (player.posY >= 783) { player.posY = 783; this.subPixelY = 0; }
      }
      else if (((Player2.direction == 0) && (player.posY >= 815)) ||
        ((Player2.direction == 3) && (player.posY <= 70)) ||
        ((Player2.direction == 4) && (player.posY >= 815))) {
        resetPlayer();
      }
    }
    updateTargets();
  }

  private int updateEnemyPath(Sprite sprite, int pathPos) {
    int oldX = sprite.posX;
    int oldY = sprite.posY;
    int target = pathPos + 32;
    Sprite previous = sprite.prev;

    if (!handleBounds(sprite, target))
      return target;
    int fraction = (target % 37 << 10) / 37;
    int segment = target / 37 << 1;
    int pathX = lerp(pathPoints[segment], pathPoints[(segment + 2)], 0L, 1024L, fraction);
    int pathY = lerp(pathPoints[(segment + 1)], pathPoints[(segment + 3)], 0L, 1024L, fraction);
    boolean teleport = false;
    for (int i = 0; i < hazardIndices.length; i++) {
      if (hazardIndices[i] == segment) {
        teleport = true;
        break;
      }
    }

    int dx = pathX - oldX;
    int dy = pathY - oldY;

    sprite.moveTo(target);

    if ((sprite.moveTime > this.lastSpawnTime) && ((Math.abs(dx) > 16) || (Math.abs(dy) > 16)))
    {
      if (!teleport)
      {
        if (dx > 7) dx = 7; else if (dx < -7) dx = -7;
        if (dy > 7) dy = 7; else if (dy < -7) dy = -7;
      }
      sprite.posX += dx;
      sprite.posY += dy;

      if ((previous != null) && (Math.abs(target - previous.pathPos) <= 48)) {
        previous.interpolatePos();
        int offsetX = sprite.posX - previous.posX;
        int offsetY = sprite.posY - previous.posY;
        long distance = distanceSquared(sprite.posX, sprite.posY, previous.posX, previous.posY);
        int snapX = 0;
        int snapY = 0;
        if (distance < 1024L)
        {
          int length;
          if ((length = isqrt(offsetX * offsetX + offsetY * offsetY)) == 0) length = 1;
          snapX = previous.posX + offsetX * 32 / length;
          snapY = previous.posY + offsetY * 32 / length;
          offsetX = snapX - previous.posX;
          offsetY = snapY - previous.posY;
        }
        int segmentX = pathPoints[(segment + 2)] - pathPoints[segment];
        int segmentY = pathPoints[(segment + 3)] - pathPoints[(segment + 1)];

        // how far the pushed offset reaches along the path segment
        int along = (offsetX * segmentX + offsetY * segmentY) / isqrt(segmentX * segmentX + segmentY * segmentY);

        if ((distance < 1024L) && (along > 0)) {
          sprite.posX = snapX;
          sprite.posY = snapY;
          sprite.moveTo(pathPos + along);
        }
      }
      Sprite next;
      if ((next = sprite.next) != null) {
        next.interpolatePos();
        if (distanceSquared(sprite.posX, sprite.posY, next.posX, next.posY) < 1024L)
        {
          if (next.pathPos < sprite.pathPos) next.moveTo(sprite.pathPos - 1);

          do
          {
            next.moveTo(next.pathPos + 1);
            if (next.pathPos >= finishX) break;
            next.interpolatePos();
          } while (distanceSquared(sprite.posX, sprite.posY, next.posX, next.posY) < 1024L);

          next.moveTo(next.pathPos - 1);
          return next.pathPos - 32;
        }
      }
    } else {
      sprite.status = (
        (previous != null) && (Math.abs(target - previous.pathPos) <= 48) ? 0 : 2);
      dispatchEnemy(sprite, false);
    }
    return sprite.pathPos;
  }

  private static long scaleFixed(int speed, long time)
  {
    return (speed * time + 1500L * time * time / 2000L) / 1000L;
  }

  private void updateEnemies() {
    Sprite sprite = headEnemy;
    Sprite.moveDirection = 0;
    if (sprite != null) {
      if ((sprite.pathPos >= 32) && (eventState != 2)) {
        spawnRandomEnemy();
        sprite = headEnemy;
      }
      if (moveStartMillis != -1L) {
        if (pauseDuration != 0L) {
          moveStartMillis += pauseDuration;
          pauseDuration = 0L;
        }
        long travelled = scaleFixed(5000, System.currentTimeMillis() - moveStartMillis);
        trailSpeed = (int)shiftSigned(this.scrollAccum - travelled - 1024L, 10);
      }
      else if (pauseDuration != 0L)
      {
        pauseDuration = 0L;
      }
      if (eventState == 2) {
        Sprite.moveDirection = 1;
        this.scrollAccum -= this.scrollSpeed;
      } else if ((moveStartMillis == -1L) && (trailSpeed < 0L)) {
        this.scrollAccum = ((int)(this.scrollAccum + (trailSpeed << 10)));
        trailSpeed += 1L;
      } else if (eventState != 0) this.scrollAccum += this.scrollSpeed;

      this.scrollDelta = ((int)shiftSigned(this.scrollAccum, 10));

      if (this.scrollDelta != 0) {
        this.scrollAccum = modPow2(this.scrollAccum, 1024);
        sprite.moveTo(sprite.pathPos + this.scrollDelta);
        if (sprite.state == 1) {
          sprite.moveTime = (GameContext.gameTime + 60L);
          updateEnemyPath(sprite, sprite.pathPos - 32);
        }
        while (!handleBounds(sprite, sprite.pathPos)) {
          if ((sprite = headEnemy) == null) {
            spawnRandomEnemy();
            updatePlayerMovement();
            return;
          }
          sprite.moveTo(sprite.pathPos + this.scrollDelta);
        }
      }

      this.furthestPos = sprite.pathPos;
      int lastPos = sprite.pathPos;
      boolean halted = false;
      while ((sprite = sprite.next) != null) {
        int pos = sprite.pathPos;

        if (sprite.pathPos > this.furthestPos) this.furthestPos = sprite.pathPos;
        int slack = Math.abs(this.scrollDelta) + 16;
        if (spawnerNear(lastPos, pos, slack)) {
          switch (sprite.state)
          {
          case 0:
          case 2:
            chainCombo(sprite, sprite.prev, slack);
            if (sprite.state == 2) halted = true;
            lastPos = sprite.pathPos;
            break;
          case 1:
          {
            int targetPos = lastPos;
            Sprite ahead;
            if ((ahead = sprite.next) != null) targetPos = ahead.pathPos - 64;
            sprite.moveTime = (GameContext.gameTime + 120L);
            lastPos = updateEnemyPath(sprite, targetPos);
            break;
          }
          case 3:
            sprite.moveTo(sprite.pathPos + (int)trailSpeed);
            this.scrollDelta = (this.scrollDelta < trailSpeed ? this.scrollDelta : (int)trailSpeed);
            if (sprite.pathPos < lastPos + 32) {
              sprite.moveTo(lastPos + 32);
            }
            lastPos = sprite.pathPos;
            if (moveStartMillis == -1L)
              chainCombo(sprite, sprite.prev, slack);
            break;
          case 4:
            sprite.moveTo(lastPos + 32);
            // falls through
          default:
            lastPos = sprite.pathPos;
            break;
          case 5:
          case 6:
            break;
          case 7:
            chainCombo(sprite, sprite.prev, slack);
            sprite.moveTo(lastPos + 32);
            this.scrollDelta = (this.scrollDelta < trailSpeed ? this.scrollDelta : (int)trailSpeed);
            if (sprite.pathPos < lastPos + 32) {
              sprite.moveTo(lastPos + 32);
            }
            lastPos = sprite.pathPos;
            if (trailSpeed >= 0L)
              sprite.status = 0;
            break;
          }
        }
        else {
          switch (sprite.state)
          {
          case 1:
            sprite.moveTime = (GameContext.gameTime + 120L);
            lastPos = updateEnemyPath(sprite, lastPos);
            break;
          case 3:
          {
            Sprite chained = sprite;
            while ((chained != null) && ((chained.state == 4) || (chained.state == 3)) &&
              (chained.status != 5) && (chained.status != 6)) {
              chained.status = 7;
              moveStartMillis = -1L;
              Sprite.moveDirection = 0;
              chained = chained.next;
            }

            Sprite previous;
            if (((previous = sprite.prev).status != 5) && (previous.state != 5)) {
              dispatchEnemy(sprite, true);
            }
            sprite.moveTo(lastPos + 32);
            lastPos = sprite.pathPos;
            break;
          }
          case 5:
          case 6:
            break;
          case 7:
            sprite.moveTo(lastPos + 32);
            this.scrollDelta = (this.scrollDelta < trailSpeed ? this.scrollDelta : (int)trailSpeed);
            if (sprite.pathPos < lastPos + 32) {
              sprite.moveTo(lastPos + 32);
            }
            lastPos = sprite.pathPos;
            if (trailSpeed >= 0L) {
              sprite.status = 0;
            }
            break;
          default:
            if ((sprite.prev != null) && (sprite.prev.posX > -32) && (sprite.prev.posX < 511) && (sprite.prev.posY > -32) && (sprite.prev.posY < 831))
            {
              sprite.savedPos = sprite.pathPos;

              long distance = distanceSquared(sprite.posX, sprite.posY, sprite.prev.posX, sprite.prev.posY);
              long gap = isqrt(distance);

              sprite.moveTo(lastPos + 32);
              sprite.interpolatePos();
              Sprite probe = sprite;
              while (true) {
                long probeDistance = distanceSquared(probe.posX, sprite.posY, sprite.prev.posX, sprite.prev.posY);
                long probeGap = isqrt(probeDistance);
                if (32L - probeGap <= 1L) break;
                long step = 32L - probeGap > 1L ? 1L : 32L - probeGap;

                sprite.moveTo(sprite.pathPos + ((int)step - 1));

                int lastX = sprite.posX;
                int lastY = sprite.posY;
                sprite.interpolatePos();
                if ((lastX == sprite.posX) && (lastY == sprite.posY)) break;
                probe = sprite;
              }

              if (!halted && ((moveStartMillis != -1L) || ((moveStartMillis == -1L) && (trailSpeed >= 0L))))
              {
                if ((Sprite.moveDirection == 0) && (this.scrollDelta >= 0)) {
                  if (gap - 32L < 1L) {
                    if (sprite.pathPos < sprite.savedPos + this.scrollDelta)
                      sprite.moveTo(sprite.savedPos + this.scrollDelta);
                  } else if (sprite.pathPos < sprite.savedPos) {
                    sprite.moveTo(sprite.savedPos);
                  }
                } else if (Sprite.moveDirection == 1) {
                  if (gap - 32L > 0L) {
                    if (sprite.pathPos > sprite.savedPos + this.scrollDelta)
                      sprite.moveTo(sprite.savedPos + this.scrollDelta);
                  } else if (sprite.pathPos > sprite.savedPos) {
                    sprite.moveTo(sprite.savedPos);
                  }
                }
              }
              sprite.interpolatePos();
              lastPos = sprite.pathPos;
              break;
            }
            sprite.moveTo(lastPos + 32);
            lastPos = sprite.pathPos;
            break;
          }
        }

        handleBounds(sprite, sprite.pathPos);
      }
    } else {
      spawnRandomEnemy();
      this.furthestPos = 0;
    }
    updatePlayerMovement();
  }

  // true when the gap between two neighbours is larger than a bubble plus slack
  private static boolean spawnerNear(int fromPos, int toPos, int slack)
  {
    slack += 15;
    boolean near = false;
    if (toPos - fromPos > 32 + slack) {
      near = true;
      int segment;
      if ((segment = toPos / 37 << 1) >= 0 && segment < pathPoints.length - 2) {
        for (int m = 0; m < hazardIndices.length; m++) {
          if (hazardIndices[m] == segment - 2) {
            return toPos - fromPos - 37 > 32 + slack;
          }
        }
        return near;
      }
    }
    return near;
  }

  private static void updateEnemyAnimations()
  {
    Sprite sprite = headEnemy;
    while (sprite != null) {
      try {
        sprite.update();
        sprite = sprite.next;
      }
      catch (Exception exception) {
      }
    }
  }

  private void updateTimers()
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
    if (!GameContext.debugMode) lives -= 1;

    if (lives <= 0) {
      if (levelIndex != 0) needsNewLevel = true;
      resetProgressToLevelStart();

      int choice;
      if ((choice = TextBox.showDialog(1, 1, GameContext.strings[245].toCharArray(), GameContext.strings[244].toCharArray(), GameContext.textBox, this.context, 3)) == 1) {
        startNextLevel();
        reloadPending = true;
      } else {
        saveProgress();
        GameContext.musicState = 1;
        Mid.music.stopAll();
        Mid.music.resumeAll();
        Mid.music.play((byte)0, (byte)1);
      }
    } else {
      wasReset = false;
      levelStartTime = GameContext.gameTime;
      GameContext.nextState = 1;
      reloadPending = true;
      resetLevelState();
      if (GameContext.lightsTime != 0L) GameContext.lightsTime = (GameContext.gameTime - 500L);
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
      killCounts[i] = 0;
    }
    for (int i = levelIndex; i < 40; i++) {
      levelProgress[i] = 0;
    }
    checkpointLevel = levelIndex;
    levelIndex -= 1;
    lives = 6;
    score = 0;
  }

  private void startNextLevel()
  {
    saveProgress();
    GameContext.getInstance().reset();
    needsNewLevel = true;
    initialize();
  }

  public final void update() {
    if (soundStarted) return;

    common: {
      switch (GameContext.state) {
      case 1:
      {
        levelStartTime = GameContext.gameTime;
        if (Sprite.spawnedCount < this.spawnQuota) {
          if (this.lastSpawnTime <= GameContext.gameTime) {
            spawnRandomEnemy();
          }
          break;
        }
        GameContext.nextState = 2;
        GameContext.state = 2;
        if (GameContext.lightsTime != 0L) GameContext.lightsTime = (GameContext.gameTime - 500L);
        int hint;
        if (levelIndex == 0) hint = 0;
        else if (levelIndex == 7) hint = 3;
        else break;
        showHint(hint, true);
        break;
      }
      case 3:
        setScene(5);
        if (headEnemy != null) {
          Sprite sprite = headEnemy;
          while ((sprite != null) && (sprite.status != 6)) sprite = sprite.next;
          if ((sprite == null) && (headEnemy.status != 5)) {
            headEnemy.status = 5;
            headEnemy.popAnim.restart();
          }
          updateEnemyAnimations();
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
              MessageBanner.trigger(163);
              GameContext.nextState = 4;
            }
          } else if (last >= this.furthestPos + 64) {
            this.furthestPos = last;
            addScore(10);
            int fraction = (last % 37 << 10) / 37;
            int segment = last / 37 << 1;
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
        updateTimers();
        break common;
      case 4:
        break common;
      case 5:
        if (headEnemy != null) {
          Sprite sprite = headEnemy;
          while ((sprite != null) && (sprite.color == 6)) sprite = sprite.next;
          if (sprite != null) {
            sprite.color = 6;
            break common;
          }
          int drop = 10;
          Sprite falling = headEnemy;
          while ((falling != null) && (drop > 0)) {
            falling.posY += drop;
            if (falling.posY >= 831) falling.remove();
            drop--;
            falling = falling.next;
          }
          if (headEnemy == null) deadlineTime = (GameContext.gameTime + 2000L);
          break common;
        }
        if (endlessMode) {
          if (score > highScores[levelIndex])
            highScores[levelIndex] = score;
          if (deadlineTime <= GameContext.gameTime) {
            saveProgress();
            Mid.music.stopAll();
            resetTimers();
            Mid.music.resumeAll();
            GameContext.musicState = 1;
            Mid.music.play((byte)11, (byte)5);
            return;
          }
          break common;
        }
        if (deadlineTime <= GameContext.gameTime) {
          onPlayerDeath();
        }
        break common;
      case 6:
        endlessMode = false;
        saveProgress();
        this.context.loadScene("cg2.ajo");
        break common;
      case 8:
        if (introEndTime < GameContext.gameTime) {
          transitionDone = true;
          if (fadeLevel < 133) fadeLevel += 2;
          if (horizonY > 667) horizonY -= 2;
        }
        if (introEndTime + 3000L < GameContext.gameTime) {
          transitionDone = false;
          GameContext.nextState = 1;
          GameContext.state = 1;
        }
        break common;
      default:
        break;
      }

      if ((eventState != -1) && (
        (this.effectEndTime < GameContext.gameTime) || (Sprite.activeCount <= 1))) {
        eventState = -1;
        Sprite.moveDirection = 0;
      }

      if (endlessMode) {
        long speedUp = (GameContext.gameTime - this.lastScrollTick) / 30000L * 30L;
        this.scrollSpeed = ((int)(this.scrollSpeed + speedUp));
        if (speedUp > 0L) this.lastScrollTick = GameContext.gameTime;
      }
      updateObjects();
      updateTimers();
      updateEnemies();
      updateEnemyAnimations();
      player.update();
      updateShockwaves();
      maybeSpawnPickup();

      if ((Player2.direction != 1) && (Player2.direction != 2) && (Player2.direction != 3))
      {
        if (Player2.direction == 4) {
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
          for (int k = 0; k < GameContext.leaves.length; k += 7) {
            if ((GameContext.leaves[k] != -1) && (GameContext.leaves[(k + 1)] <= 829440)) {
              GameContext.leaves[k] += GameContext.leaves[(k + 2)];
              if (GameContext.leaves[(k + 6)] < 0) {
                int sway = GameContext.leaves[(k + 6)] < -10 ? -10 : GameContext.leaves[(k + 6)];
                GameContext.leaves[(k + 1)] += Math.abs(GameContext.random.nextInt()) % 20 * sway;
                GameContext.leaves[(k + 6)] += 1;
                if (GameContext.leaves[(k + 6)] >= 0) {
                  GameContext.leaves[(k + 6)] = (Math.abs(GameContext.random.nextInt()) % 100 - 20);
                  if (GameContext.leaves[(k + 6)] < 0) GameContext.leaves[(k + 6)] -= 10;
                }
              }
              else {
                int fall = GameContext.leaves[(k + 6)] > 20 ? 20 : GameContext.leaves[(k + 6)];
                GameContext.leaves[(k + 1)] += (Math.abs(GameContext.random.nextInt()) % 70 + 10) * fall;
                GameContext.leaves[(k + 6)] -= 1;
                if (GameContext.leaves[(k + 6)] < 0) {
                  GameContext.leaves[(k + 6)] = (Math.abs(GameContext.random.nextInt()) % 100 - 20);
                }
              }
              int steer = (turnAngle - GameContext.leaves[(k + 2)] << 10) / GameContext.leaves[(k + 5)];
              GameContext.leaves[(k + 2)] += steer;
              if (GameContext.leaves[(k + 2)] > 0) {
                GameContext.leaves[(k + 2)] -= (this.friction << 10) / GameContext.leaves[(k + 5)];
                if (GameContext.leaves[(k + 2)] >= 0) continue;
              } else {
                if (GameContext.leaves[(k + 2)] >= 0) continue;
                GameContext.leaves[(k + 2)] += (this.friction << 10) / GameContext.leaves[(k + 5)];
                if (GameContext.leaves[(k + 2)] <= 0) continue;
              }
              // friction overshot past zero
              GameContext.leaves[(k + 2)] = 0;
            } else {
              if (GameContext.leaves[k] == -1) {
                GameContext.leaves[k] = ((Math.abs(GameContext.random.nextInt()) % 480 << 12) - 983040);
                GameContext.leaves[(k + 1)] = (Math.abs(GameContext.random.nextInt()) % 800 << 10);
              }
              else {
                GameContext.leaves[k] = ((Math.abs(GameContext.random.nextInt()) % 480 << 12) - 491520 - 245760);
                GameContext.leaves[(k + 1)] = -10240;
              }

              GameContext.leaves[(k + 2)] = 0;
              GameContext.leaves[(k + 3)] = 0;
              GameContext.leaves[(k + 4)] = (Math.abs(GameContext.random.nextInt()) % 10000);
              GameContext.leaves[(k + 5)] = (Math.abs(GameContext.random.nextInt()) % 512000 + 10240);
              GameContext.leaves[(k + 6)] = (Math.abs(GameContext.random.nextInt()) % 100 - 20);
              if (GameContext.leaves[(k + 6)] >= 0) continue;
              GameContext.leaves[(k + 6)] = GameContext.leaves[(k + 6)] - 10;
            }
          }
        }
      } else {
        for (int k = 0; k < GameContext.particles.length; k += 5) {
          if ((GameContext.particles[k] != -1) && (GameContext.particles[k] >= -10240) && (GameContext.particles[k] <= 501760) && (GameContext.particles[(k + 1)] >= -10240))
          {
            if (Player2.direction == 1) {
              GameContext.particles[k] += GameContext.particles[(k + 2)];
            } else if (Player2.direction == 2) {
              GameContext.particles[k] -= GameContext.particles[(k + 2)];
            } else if (Player2.direction == 3) {
              GameContext.particles[(k + 1)] -= GameContext.particles[(k + 2)];
            }
          }
          else {
            if (GameContext.particles[k] == -1) {
              GameContext.particles[k] = (Math.abs(GameContext.random.nextInt()) % 480 << 10);
              GameContext.particles[(k + 1)] = (Math.abs(GameContext.random.nextInt()) % 800 << 10);
            }
            else if (Player2.direction == 1) {
              GameContext.particles[k] = -10240;
              GameContext.particles[(k + 1)] = (Math.abs(GameContext.random.nextInt()) % 800 << 10);
            }
            else if (Player2.direction == 2) {
              GameContext.particles[k] = 501760;
              GameContext.particles[(k + 1)] = (Math.abs(GameContext.random.nextInt()) % 800 << 10);
            }
            else if (Player2.direction == 3) {
              GameContext.particles[k] = (Math.abs(GameContext.random.nextInt()) % 480 << 10);
              GameContext.particles[(k + 1)] = 829440;
            }

            GameContext.particles[(k + 2)] = (Math.abs(GameContext.random.nextInt()) % 1024 + 2048);
            GameContext.particles[(k + 3)] = (Math.abs(GameContext.random.nextInt()) % 4);
            GameContext.particles[(k + 4)] = (Math.abs(GameContext.random.nextInt()) % 10000);
          }
        }
      }
      if (!endlessMode) checkLevelGoal();
      awardScoreMilestones();
    }
    updateScene();
    applyPendingState();
  }

  private void checkLevelGoal() {
    if (levelIndex < 0) {
      return;
    }

    goal: switch (GameContext.state) {
    case 2:
      switch (levelType) {
      case 0:
        if (targetHits >= targetCount) {
          GameContext.nextState = 3;
          this.context.showScene(GameContext.clearedScene, 0, false);
          clearTime = (GameContext.gameTime - levelStartTime);
          if (wasReset) {
            break;
          }
        }
        break goal;
      case 1:
        if (levelStartTime + timeLimit <= GameContext.gameTime) {
          GameContext.nextState = 3;
          this.context.showScene(GameContext.clearedScene, 0, false);
          clearTime = (GameContext.gameTime - levelStartTime);
          if (wasReset) {
            break;
          }
        }
        break goal;
      case 2:
        if ((Sprite.spawnedCount == this.maxKills) && (Sprite.activeCount <= 0)) {
          GameContext.nextState = 3;
          this.context.showScene(GameContext.clearedScene, 0, false);
          clearTime = (GameContext.gameTime - levelStartTime);
          if (wasReset) {
            break;
          }
        }
        break goal;
      case 3:
        if (score >= targetScore) {
          GameContext.nextState = 3;
          this.context.showScene(GameContext.clearedScene, 0, false);
          clearTime = (GameContext.gameTime - levelStartTime);
          if (wasReset) {
            break;
          }
        }
        break goal;
      default:
        break goal;
      }
      MessageBanner.trigger(123 + levelIndex);
      break;
    default:
      break;
    }
  }

  private static void awardScoreMilestones()
  {
    if (endlessMode) {
      if (score > 500) MessageBanner.trigger(178);
      if (score > 1500) MessageBanner.trigger(179);
      if (score > 3000) MessageBanner.trigger(180);
      if (score > 5000)
        MessageBanner.trigger(181);
    }
    else {
      if (score > 100) MessageBanner.trigger(168);
      if (score > 500) MessageBanner.trigger(169);
      if (score > 1000) MessageBanner.trigger(170);
      if (score > 2500) MessageBanner.trigger(171);
      if (score > 5000)
        MessageBanner.trigger(172);
    }
  }

  public final void render(Graphics graphics) {
    switch (GameContext.state) {
    case 3:
      renderEnemies(graphics, true);
      return;
    case 5:
      renderEnemies(graphics, false);
      if (endlessMode) {
        graphics.setClip(0, 0, 480, 800);
        GameContext.textBox.draw(graphics, new StringBuffer().append(GameContext.strings[18]).append(" ").append(score).toString(), 240, 400, 3);

        if (score > highScores[levelIndex]) {
          GameContext.textBox.draw(graphics, "NEW SCORE", 240, 400 + GameContext.textBox.lineHeight + GameContext.textBox.lineGap, 3);
          return;
        }
      }
      break;
    default:
      renderEnemies(graphics, true);

      long now = GameContext.gameTime;

      // darkness while the lights are off, flickering twice after they switch
      if ((GameContext.lightsOff) || ((now - GameContext.lightsTime > 100L) && (now - GameContext.lightsTime < 200L)) || ((now - GameContext.lightsTime > 300L) && (now - GameContext.lightsTime < 400L)))
      {
        if (GameContext.pixelBuffer[0] != -1)
          for (int i = 0; i < 480; i += 16)
            for (int j = 0; j < 800; j += 16)
              graphics.drawRGB(GameContext.pixelBuffer, 0, 16, i, j, 16, 16, true);
        GameContext.drawDarkness(graphics);
        GameContext.drawLitObjects(graphics);
      }

      renderPlayer(graphics);
      break;
    }
  }

  private static void renderPlayer(Graphics graphics)
  {
    try {
      if ((!endlessMode) && (values[1] != -1)) {
        GameContext.groundAnim.draw(graphics, 0, GameContext.gameTime, player.posX, player.posY, 0, true);
      }
      player.draw(graphics);

      GameContext.drawEffects(graphics);
    } catch (Exception exception) {
    }
  }

  private static void renderEnemies(Graphics graphics, boolean active)
  {
    for (int i = 0; i < hazardIndices.length; i++) {
      int x = 0 + lerp(pathPoints[hazardIndices[i]], pathPoints[(hazardIndices[i] + 2)], 0L, 1024L, 0L);
      int y = 0 + lerp(pathPoints[(hazardIndices[i] + 1)], pathPoints[(hazardIndices[i] + 3)], 0L, 1024L, 0L);
      GameContext.teleportAnim.draw(graphics, 0, System.currentTimeMillis(), x, y, 0, true);
      int exitX = 0 + lerp(pathPoints[(hazardIndices[i] + 2)], pathPoints[(hazardIndices[i] + 4)], 0L, 1024L, 0L);
      int exitY = 0 + lerp(pathPoints[(hazardIndices[i] + 3)], pathPoints[(hazardIndices[i] + 5)], 0L, 1024L, 0L);
      GameContext.teleportAnim.draw(graphics, 0, System.currentTimeMillis(), exitX, exitY, 0, true);
    }
    Sprite sprite = headEnemy;
    while (sprite != null)
      try {
        sprite.draw(graphics, active);
        sprite = sprite.next;
      } catch (Exception exception) {
      }
  }

  private static void updateObjects() {
    int count = objects.size();
    for (int i = 0; i < count; i++) {
      ((Hazard)objects.elementAt(i)).update();
    }
  }

  private void resetTimers()
  {
    setScene(0);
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

  private static void setScene(int scene) {
    if (sceneId != scene) {
      sceneId = scene;
      if (GameContext.sceneEffect != null)
        GameContext.sceneEffect.restart();
    }
  }

  private static void updateScene() {
    int next;
    switch (sceneId) {
    case 5:
      return;
    case 6:
      if (GameContext.sceneEffect.isFinished()) {
        next = 7;
        break;
      }
      return;
    case 7:
      return;
    case 8:
      if (GameContext.sceneEffect.isFinished()) {
        next = 0;
        break;
      }
      return;
    case 9:
      return;
    default:
      if (headEnemy != null) {
        Sprite sprite = headEnemy;
        while (sprite.next != null) sprite = sprite.next;
        lastEnemy = sprite;
        // danger level from how close the last bubble is to the end of the path
        int percent;
        int level;
        if (((percent = (lastEnemy.pathPos + 1) * 100 / finishX) <= 100) && (percent > 90)) {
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
        setScene(level);
        return;
      }
      next = 0;
      break;
    }
    setScene(next);
  }

  public static void drawSceneEffect(Graphics graphics)
  {
    int x = pathPoints[(pathPoints.length - 2)];
    int y = pathPoints[(pathPoints.length - 1)];
    switch (sceneId) {
    case 6:
    case 8:
      GameContext.sceneEffect.draw(graphics, sceneId, GameContext.gameTime, x, y, 0, false);
      return;
    default:
      GameContext.sceneEffect.draw(graphics, sceneId, GameContext.gameTime, x, y, 0, true);
      return;
    }
  }

  private void applyPendingState() {
    if (GameContext.state == GameContext.nextState) return;
    GameContext.inputQueue.clear();
    GameContext.prevState = GameContext.state;
    GameContext.state = GameContext.nextState;
    switch (GameContext.state) {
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
      values[2] = -1;
      break;
    default:
      break;
    }
  }

  public static void showHint(int hint, boolean once) {
    if (!endlessMode) {
      if (values[hint] != -1) {
        TextBox.showDialog(0, 3, GameContext.strings[values[hint]].toCharArray(), GameContext.strings[253].toCharArray(), GameContext.textBoxAlt, Mid.music, 1);
      }

      if (once) values[hint] = -1;
    }
  }

  private static void resetPath() {
    if (GameContext.markerAnim != null) {
      pathPoint[0] = pathPoints[(pathPoints.length - 2)];
      pathPoint[1] = pathPoints[(pathPoints.length - 1)];
      pathCorners[0][0] = pathPoint[0];
      pathCorners[0][1] = pathPoint[1];

      pathCorners[1][0] = (pathPoint[0] > 240 ? 10 : 260);
      pathCorners[1][1] = pathPoint[1];
      pathCorners[2][0] = pathPoint[0];
      pathCorners[2][1] = (pathPoint[1] + 400);
      pathCorners[3][0] = pathCorners[1][0];
      pathCorners[3][1] = (pathPoint[1] + 400);

      pathSlope = ((pathCorners[1][1] - pathPoint[1]) / (pathCorners[1][0] - pathPoint[0]));
    } else {
      pathPoint[1] = 0;
      pathPoint[0] = 0;
    }
    pathStep = 1;
  }

  public static void advancePath() {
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

  public static void drawMarker(Graphics graphics)
  {
    GameContext.markerAnim.draw(graphics, 9, GameContext.gameTime, pathPoint[0], pathPoint[1], 0, true);
  }
}
