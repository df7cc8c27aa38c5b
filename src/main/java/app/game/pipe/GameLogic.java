package app.game.pipe;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import z.playw.bubbleboom.Mid;

// The entire game world lives here. Every frame, updateFrame() figures out what moved, what collided, and what the player did.
public final class GameLogic {
    public static Vector items;
    public static Vector specialItems;

    public static Popup player;

    // Text indices of the one-time hints. codeStates holds -1 for every hint already shown.
    public static final int[] codeKeys = {104, 105, 105, 111};
    public static int[] codeStates = new int[codeKeys.length];
    public static int currentLevel   = -1; // starts at -1 so the first level load bumps it to 0
    public static int bestLevel      =  0;
    public static int highestLevel   =  0;
    public static int lives;
    public static int trackLength;
    // Even indices are x, odds are y. Keeps x/y pairs together without a Point[] object per node.
    public static int[] pathPoints;
    // Points into pathPoints. A teleporter carries sprites from one point to the next instantly.
    public static int[] obstacleIndices;
    public static boolean restarting;
    public static int greenHits;
    public static int redHits;
    public static int yellowHits;
    public static int blueHits;
    public static int speedHits;
    // Lifetime stats, not just this session. Persisted to RMS by saveProgress()/loadProgress().
    public static int[] attemptsPerLevel = new int[20];
    public static int[] clearsPerLevel = new int[20];
    public static int roundBonus;
    public static boolean needsNewLevel;
    public static boolean comboActive = false;
    public static Drawing headSprite;
    public Vector spritePool = new Vector();
    public static long nextSpawnTime;
    public static long nextEffectTime;
    public static long warningStartTime;
    public static boolean warningActive = false;
    public static int warningLevel = 0;
    public static int warningY = 149;

    public long lastSpawnTime; // tracks when the last sprite was added to the chain
    public long teleportTime;  // end timestamp of the active bonus item
    public long[] spawnTimes;
    public byte[] spawnTypes;

    public static final byte[] pointValues = {10, 15, 20, 25, 30};

    public static long targetScore;
    public static boolean paused;

    public static int timeLimit;
    public static long levelStartTime;
    public static long clearTime;
    public static int levelType;
    public static int inputFlags;

    public long lastScoreTick;
    public int  scoreAccumulator;
    public int  scrollSpeed;   // signed offset in path steps. negative = backtracking. divide by 1024 for actual steps.
    public int  scrollDelta;   // integer steps per frame, derived from scrollSpeed each update
    public int horizontalVelocity;
    public int verticalVelocity;
    public int gravity;
    public int pathCount;
    public int obstacleCount;
    public int attemptLimit;
    public int stageTimer;
    public int maxLandings;
    public int messageX;
    public int messageY;
    public int messageStep;
    public int effectX;
    public int effectY;
    public int effectStep;
    public int comboMultiplier;
    public static int activeLevelMode;
    public static int bonusType;
    public static int targetLandings;
    public static int landedCount;
    public int lastFrontX; // furthest track position any sprite has reached
    public int ignoreKind;
    public int spawnCount;
    public int[] spritePositions;
    // Track positions of the end-of-level bonus markers.
    public int[] spawnSlots = new int[5];
    public int textWidth;
    public static int score;
    public static int[] roundScores = new int[20];
    public static int[] highScores = new int[20]; // best score per level in practice mode
    public int[] popupXs = new int[5];
    public int[] popupYs = new int[5];
    public int[] popupTimers = new int[5];
    public StringBuffer[] scoreBuffers = new StringBuffer[5];
    public StringBuffer messageBuilder = new StringBuffer();
    public String currentMessage;
    // Three particle bursts of 100 particles each: x, y, dx, dy, remaining life.
    public int[][][] eventTable2 = new int[3][100][5];
    public int[] eventTable1 = new int[3]; // burst type per slot, -1 when free
    public Engine canvasHost;   // passed to MenuPanel.open() on death and game end
    public static boolean practice;
    public static long pauseStart; // gameTime at the moment pauseGame() was called. restored by resumeGame().
    public static long pausedDuration; // how long the player was away. 0 until resumeGame().
    public static long pauseWall;    // wall clock at pause
    public static long recoilStart = -1L;
    public static long recoilSpeed = 0L;
    public static int steerAngle = 0;
    public static int cycleTicks = 0;
    public int turnSpeed = 1024;
    public static Drawing lastRing = null;
    public static int visualMode;
    public static int[] pointerPos = new int[2];
    public static int[][] pointerPath = new int[4][2];
    public static int pointerSegment = 0;
    public static int pointerSlope = 0;

    static {
        // Sine of 0 to 90 degrees in 1/1024 units; not read anywhere.
        int[] sineTable = {0, 17, 34, 53, 70, 89, 106, 123, 142, 159, 177, 194, 211, 229, 246, 264, 281, 299, 316,
                332, 350, 366, 382, 399, 415, 432, 448, 463, 480, 495, 510, 527, 541, 557, 572, 586, 601, 615, 629,
                644, 657, 671, 685, 697, 710, 723, 736, 748, 760, 772, 784, 795, 806, 817, 828, 838, 848, 858, 868,
                877, 886, 894, 903, 912, 919, 927, 934, 942, 949, 955, 961, 967, 973, 978, 984, 988, 993, 997, 1001,
                1004, 1007, 1010, 1013, 1015, 1017, 1019, 1020, 1021, 1022, 1022, 1024};
    }

    public GameLogic(Engine host) {
        canvasHost = host;
        initializeGame();
    }

    public GameLogic(Engine host, int levelIdx, boolean practiceMode) {
        canvasHost = host;
        practice = practiceMode;
        currentLevel = levelIdx;
        initializeGame();
    }

    private void initializeGame() {
        items = new Vector();
        specialItems = new Vector();
        resetRound();
        resetLevelState();
        Engine.nextState = 1;
        Drawing.activeCount = 0;
        Drawing.spawnedCount = 0;
        for (int i = 0; i < 5; i++) {
            scoreBuffers[i] = new StringBuffer();
        }
        Engine.shockwaveActive = false;
    }

    // Integer lerp. Fixed-point keeps it on integers so the division at the end lands correctly.
    public static final int interpolate(int from, int to, long start, long end, long now) {
        if (now >= end) return to;
        long fixedPoint = (from << 10) + (to - from) * (((now - start) << 10) / (end - start));
        return (int) shiftSigned(fixedPoint, 10);
    }

    // Integer square root, bit by bit. Avoids floating point entirely.
    public static final int integerSqrt(long value) {
        long result = 0;
        long bit = 32768L;
        long shift = 15L;
        do {
            long candidate;
            if (value >= (candidate = (result << 1) + bit << (int) shift--)) {
                result += bit;
                value -= candidate;
            }
        } while ((bit >>= 1) > 0L);
        return (int) result;
    }

    private static int wrapIndex(int index, int arrayLength) {
        return (index < 0) ? -(-index & (arrayLength - 1)) : index & (arrayLength - 1);
    }

    // Arithmetic right shift. Java's >> on a negative int floors toward negative infinity, this rounds toward zero.
    public static final long shiftSigned(long value, int shift) {
        return (value < 0L) ? -(-value >> shift) : value >> shift;
    }

    // Squared Euclidean distance. Skips the sqrt since every caller just compares against a threshold.
    private static long distanceSquared(int x1, int y1, int x2, int y2) {
        return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    }

    public static final void restart() {
        currentLevel = -1;
        bestLevel = 0;
        highestLevel = 0;
        lives = 6;
        score = 0;
        for (int i = 0; i < 20; i++)
            attemptsPerLevel[i] = 0;
        for (int i = 0; i < 20; i++)
            clearsPerLevel[i] = 0;
        for (int i = 0; i < 20; i++)
            roundScores[i] = 0;
        for (int i = 0; i < 20; i++)
            highScores[i] = 0;
        roundBonus = 0;
        copyCodeTable();
    }

    // Marks every hint as not yet shown.
    private static void copyCodeTable() {
        for (int i = 0; i < codeKeys.length; i++) {
            codeStates[i] = codeKeys[i];
        }
    }

    /* Reads the saved progress, or resets and saves fresh progress when there is none */
    public static void loadProgress() {
        try {
            DataInputStream dataInputStream;
            if ((dataInputStream = Mid.openRecord("gdbbc2")) != null) {
                currentLevel = dataInputStream.readInt();
                bestLevel = dataInputStream.readInt();
                highestLevel = dataInputStream.readInt();
                lives = dataInputStream.readInt();
                for (int i = 0; i < 20; i++) {
                    roundScores[i] = dataInputStream.readInt();
                }
                for (int i = 0; i < 20; i++) {
                    highScores[i] = dataInputStream.readInt();
                }
                for (int i = 0; i < 20; i++) {
                    attemptsPerLevel[i] = dataInputStream.readInt();
                }
                for (int i = 0; i < 20; i++) {
                    clearsPerLevel[i] = dataInputStream.readInt();
                }
                roundBonus = dataInputStream.readInt();
                for (int i = 0; i < codeStates.length; i++) {
                    codeStates[i] = dataInputStream.readInt();
                }
            } else {
                currentLevel = -1;
                bestLevel = 0;
                highestLevel = 0;
                lives = 6;
                for (int i = 0; i < 20; i++)
                    roundScores[i] = 0;
                for (int i = 0; i < 20; i++)
                    highScores[i] = 0;
                for (int i = 0; i < 20; i++)
                    attemptsPerLevel[i] = 0;
                for (int i = 0; i < 20; i++)
                    clearsPerLevel[i] = 0;
                roundBonus = 0;
                copyCodeTable();
                saveProgress();
            }
            return;
        } catch (Exception e) {
            currentLevel = -1;
            bestLevel = 0;
            highestLevel = 0;
            lives = 6;
            score = 0;
            for (int i = 0; i < 20; i++)
                roundScores[i] = 0;
            for (int i = 0; i < 20; i++)
                highScores[i] = 0;
            for (int i = 0; i < 20; i++)
                attemptsPerLevel[i] = 0;
            for (int i = 0; i < 20; i++)
                clearsPerLevel[i] = 0;
            roundBonus = 0;
            copyCodeTable();
            saveProgress();
        }
    }

    /* Writes the progress record */
    public static final void saveProgress() {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(currentLevel);
            if (!practice && currentLevel > bestLevel) {
                bestLevel = currentLevel;
            }
            dataOutputStream.writeInt(bestLevel);
            if (bestLevel > highestLevel) {
                highestLevel = bestLevel;
            }
            dataOutputStream.writeInt(highestLevel);
            dataOutputStream.writeInt(lives);
            for (int i = 0; i < 20; i++) {
                dataOutputStream.writeInt(roundScores[i]);
            }
            for (int i = 0; i < 20; i++) {
                dataOutputStream.writeInt(highScores[i]);
            }
            for (int i = 0; i < 20; i++) {
                dataOutputStream.writeInt(attemptsPerLevel[i]);
            }
            for (int i = 0; i < 20; i++) {
                dataOutputStream.writeInt(clearsPerLevel[i]);
            }
            dataOutputStream.writeInt(roundBonus);
            for (int i = 0; i < codeStates.length; i++) {
                dataOutputStream.writeInt(codeStates[i]);
            }
            Mid.saveRecord("gdbbc2", byteArrayOutputStream);
            dataOutputStream.close();
            byteArrayOutputStream.close();
            return;
        } catch (Exception ioException) {
            ioException.printStackTrace();
        }
    }

    private void loadLevel(int levelNumber) {
        Engine.loading = true;
        Engine.progressMax = 50;
        Engine.progress = 0;
        Mid.canvas.updateLoading();
        Engine.fireAnimation = null;
        Engine.flowerAnimation = null;
        Engine.iceAnimation = null;
        Engine.switchAnimation = null;
        Engine.fadeAnimation = null;
        Engine.teleportAnimation = null;
        Engine.leavesAnimation = null;
        if (Popup.variant == 4) {
            Engine.leavesAnimation = new AnimatedSprite(Engine.loadResource("Leaves.ajo"), -1, true);
            Loader.step();
        }
        resetTimers();
        Engine.blackoutStart = 0L;
        Engine.goalText = null;
        attemptLimit = 20;
        stageTimer = 0;
        maxLandings = -1;
        Mid.canvas.updateLoading();
        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(Engine.loadResource(
                    new StringBuffer("level").append(levelNumber).append(".dat").toString()));
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            dataInputStream.readByte(); // header byte
            levelType = dataInputStream.readByte();
            Engine.levelTitle = new StringBuffer(Engine.texts[42]).append(" ").append(levelNumber + 1)
                    .toString();
            Mid.canvas.updateLoading();
            switch (levelType) {
                case 0:
                    bonusType = dataInputStream.readByte();
                    targetLandings = dataInputStream.readInt();
                    Engine.goalText = Engine.formatText(51, targetLandings, Engine.texts[60 + bonusType]);
                    break;
                case 1: {
                    int seconds;
                    timeLimit = (seconds = dataInputStream.readInt()) * 1024;
                    Engine.goalText = Engine.formatText(49, seconds, null);
                    break;
                }
                case 2:
                    maxLandings = dataInputStream.readInt();
                    if (attemptLimit > maxLandings)
                        attemptLimit = maxLandings;
                    Engine.goalText = Engine.texts[50];
                    break;
                case 3:
                    stageTimer = dataInputStream.readInt();
                    Engine.goalText = Engine.formatText(52, stageTimer, null);
                    break;
                default:
                    break;
            }
            pathCount = dataInputStream.readShort();
            pathPoints = new int[(pathCount << 1)];
            for (int i = 0; i < pathPoints.length; i += 2) {
                pathPoints[i] = (dataInputStream.readShort() * 128) / 176;
                pathPoints[i + 1] = ((dataInputStream.readShort() - 24) * 125) / 184 + 24;
            }
            obstacleCount = dataInputStream.readShort();
            if (obstacleCount > 0) {
                Engine.teleportAnimation = new AnimatedSprite(Engine.loadResource("Teleport.ajo"), -1, true);
                Loader.step();
            }
            obstacleIndices = new int[obstacleCount];
            for (int i = 0; i < obstacleIndices.length; i++) {
                obstacleIndices[i] = dataInputStream.readShort();
            }
            Mid.canvas.updateLoading();
            spawnCount = dataInputStream.readShort();
            spritePositions = new int[(spawnCount << 1)];
            spawnTimes = new long[spawnCount];
            spawnTypes = new byte[spawnCount];
            int j;
            int i;
            for (i = 0, j = 0; i < spawnCount; i++, j += 2) {
                spritePositions[j] = (dataInputStream.readShort() * 128) / 176;
                spritePositions[j + 1] = ((dataInputStream.readShort() - 24) * 125) / 184 + 24;
            }
            Engine.darkActive = false;
            short numberOfEvents = dataInputStream.readShort();
            for (i = 0; i < numberOfEvents; i++) {
                short eventType = dataInputStream.readShort();
                int startX = (dataInputStream.readShort() * 128) / 176;
                int startY = ((dataInputStream.readShort() - 24) * 125) / 184 + 24;
                int endX = (dataInputStream.readShort() * 128) / 176;
                int endY = ((dataInputStream.readShort() - 24) * 125) / 184 + 24;
                int middleX = (dataInputStream.readShort() * 128) / 176;
                int middleY = ((dataInputStream.readShort() - 24) * 125) / 184 + 24;
                short userValue = dataInputStream.readShort();
                Entry newEvent = null;
                switch (eventType) {
                    case 1:
                        if (Engine.fireAnimation == null) {
                            Engine.fireAnimation = new AnimatedSprite(
                                    Engine.loadResource("Obs_fire.ajo"),
                                    -1, true);
                            Loader.step();
                        }
                        newEvent = new Entry(eventType, startX, startY, endX, endY, middleX, middleY, userValue,
                                Engine.fireAnimation);
                        break;
                    case 4:
                        if (Engine.fireAnimation == null) {
                            Engine.fireAnimation = new AnimatedSprite(
                                    Engine.loadResource("Obs_fire.ajo"),
                                    -1, true);
                            Loader.step();
                        }
                        newEvent = new Entry(eventType, startX, startY, endX, endY, middleX, middleY, userValue,
                                Engine.fireAnimation);
                        break;
                    case 8:
                        if (Engine.flowerAnimation == null) {
                            Engine.flowerAnimation = new AnimatedSprite(Engine.loadResource("CC_flower.ajo"),
                                    -1, true);
                            Loader.step();
                        }
                        newEvent = new Entry(eventType, startX, startY, endX, endY, middleX, middleY, userValue,
                                Engine.flowerAnimation);
                        break;
                    case 9:
                        if (Engine.iceAnimation == null) {
                            Engine.iceAnimation = new AnimatedSprite(Engine.loadResource("Speeder_Ice.ajo"),
                                    -1, true);
                            Loader.step();
                        }
                        newEvent = new Entry(eventType, startX, startY, endX, endY, middleX, middleY, userValue,
                                Engine.iceAnimation);
                        break;
                    case 10:
                        if (Engine.switchAnimation == null) {
                            Engine.switchAnimation = new AnimatedSprite(Engine.loadResource("switch.ajo"),
                                    -1, true);
                            Loader.step();
                        }
                        newEvent = new Entry(eventType, startX, startY, endX, endY, middleX, middleY, userValue,
                                Engine.switchAnimation);
                        Engine.darkActive = false;
                        Engine.blackoutStart = Engine.gameTime + 2000L;
                        break;
                    case 11:
                        if (Engine.fadeAnimation == null) {
                            Engine.fadeAnimation = new AnimatedSprite(Engine.loadResource("Fade.ajo"),
                                    -1, true);
                            Loader.step();
                        }
                        newEvent = new Entry(eventType, startX, startY, endX, endY, middleX, middleY, userValue,
                                Engine.fadeAnimation);
                        break;
                    default:
                        break;
                }
                if (newEvent != null) {
                    if (newEvent.type == 11) {
                        specialItems.addElement(newEvent);
                    }
                    items.addElement(newEvent);
                }
                Mid.canvas.updateLoading();
            }
            dataInputStream.close();
            byteArrayInputStream.close();
        }

        catch (IOException ioException) {
            ioException.printStackTrace();
        }
        trackLength = (pathCount - 1) * 6;
        maxSprites = ((trackLength) / 9) + 2;
        scoreAccumulator = ((7 + (levelNumber >> 3)) * 30);
        lastScoreTick = levelStartTime;
        Engine.progress = Engine.progressMax;
        Mid.canvas.updateLoading();
        Engine.loading = false;
        return;
    }

    public int maxSprites;

    public static void resetTimers() {
        for (int i = 0; i < Engine.driftParticles.length; i++)
            Engine.driftParticles[i] = -1;
        for (int i = 0; i < Engine.leafParticles.length; i++)
            Engine.leafParticles[i] = -1;
        steerAngle = 0;
        cycleTicks = 0;
        Engine.darkActive = false;
        activeLevelMode = -1;
        recoilStart = -1L;
        recoilSpeed = 0L;
    }

    // Clears per-round counters. Also rebuilds the pool and kicks off level load if needed.
    private void resetRound() {
        score = 0;
        greenHits = 0;
        redHits = 0;
        yellowHits = 0;
        blueHits = 0;
        speedHits = 0;
        for (int i = 0; i < spritePool.size(); i++) {
            Drawing sprite;
            (sprite = (Drawing) spritePool.elementAt(i)).remove();
        }
        spritePool.removeAllElements();
        if (needsNewLevel) {

            restarting = true;
            Engine.goalText = "";
            Engine.levelTitle = "";
            if (!practice)
                currentLevel++;
            saveProgress();
            items.removeAllElements();
            specialItems.removeAllElements();
            if (practice) {
            }
            loadLevel(currentLevel);
            resetBall();
            needsNewLevel = false;
            if (spritePool.capacity() < maxSprites) {
                int missing = maxSprites - spritePool.size();
                for (int i = 0; i < missing; i++) {
                    Drawing sprite;
                    sprite = new Drawing(6, 0, 0, player.x, player.y, -1);
                    spritePool.insertElementAt(sprite, 0);
                }
            }
        }
        for (int i = 0; i < spawnCount; i++) {

            spawnTimes[i] = 0L;
            spawnTypes[i] = 0;
        }
        targetScore = score + stageTimer;
        landedCount = 0;
        scrollSpeed = 0;
        Drawing.spawnedCount = 0;
        Drawing.activeCount = 0;
        gravity = 1200;
        headSprite = null;
        activeLevelMode = -1;
        comboMultiplier = 1;
        messageY = 0;
        messageStep = 0;
        effectY = 0;
        effectStep = 0;
        for (int timerIndex = 0; timerIndex < popupYs.length; timerIndex++) {

            popupYs[timerIndex] = 0;
            popupTimers[timerIndex] = 0;
        }
        textWidth = 0;
        for (int i = 0; i < 3; i++) {
            eventTable1[i] = -1;
        }

        Engine.background = null;
        Engine.backgroundName = new StringBuffer("bg_").append(3).append(".png");
        Engine.background = Engine.loadImage(Engine.backgroundName.toString());
        resetLevelState();
        if (practice) {
            Engine.nextState = 1;
            Engine.state = 1;

        } else {
            Engine.state = 8;
            Engine.nextState = 8;
        }
        warningStartTime = Engine.gameTime;
        warningLevel = 0;
        warningY = 149;
        Engine.hudDirty = true;
    }

    // Rarely arms a random point pickup for 30 seconds if that slot is idle.
    private void maybeSpawnItem() {
        if (spawnCount > 0 && Engine.random.nextInt() % 1000 >= 999) {
            int slot = Math.abs(Engine.random.nextInt() % spawnCount);
            if (spawnTimes[slot] < Engine.gameTime) {
                spawnTimes[slot] = Engine.gameTime + 30000L;
                spawnTypes[slot] = 0;
            }
        }
    }

    // Burst of 100 particles at (x,y) in a free slot. Type 0 particles stay in place, others drift.
    private void spawnEffectRing(int x, int y, int type) {
        for (int iter = 0; iter < eventTable2.length; iter++) {

            if (eventTable1[iter] == -1) {
                int[][] entry = eventTable2[iter];
                int lifespan = type == 0 ? 1000 : 500;
                for (int j = 0; j < entry.length; j++) {

                    entry[j][0] = x << 10;
                    entry[j][1] = y << 10;
                    entry[j][2] = (int) shiftSigned(
                            (long) ((Engine.random.nextInt() % 1024) * 1000 * 30), 10);
                    entry[j][3] = (int) shiftSigned(
                            (long) ((Engine.random.nextInt() % 1024) * 1000 * 30), 10);
                    entry[j][4] = lifespan;
                }
                eventTable1[iter] = type;
                return;
            }
        }
        return;
    }

    // Tick down particle lifetimes. Move the drifting ones every frame. Free the slot when all particles die.
    private void updateEffects() {
        for (int i = 0; i < eventTable2.length; i++) {
            int type;
            if ((type = eventTable1[i]) != -1) {

                int[][] particles = eventTable2[i];
                boolean allDone = true;

                for (int j = 0; j < particles.length; j++)
                    if (particles[j][4] > 0) {
                        particles[j][4] -= 30;
                        if (particles[j][4] > 0) {
                            allDone = false;
                            switch (type) {

                                case 0:
                                    break;
                                default:
                                    particles[j][0] += particles[j][2];
                                    particles[j][1] += particles[j][3];
                                    break;
                            }
                        }
                    }
                if (allDone)
                    eventTable1[i] = -1;
            }
        }

        return;
    }

    public static final void resetBall() {
        if (player == null)
            player = new Popup();
        player.reset();
        inputFlags = 0;
    }

    private static boolean isOnTrack(Drawing sprite, int index) {
        if (Engine.nextState == 5) {
            return true;
        }
        if (index < 0) {
            sprite.remove();
            return false;
        } else if (index >= trackLength) {
            if (!Engine.invincible) {
                Engine.nextState = 5;
                Engine.input.clear();
                setVisualMode(6);
            } else {

                sprite.remove();
            }
            return false;
        }
        return true;
    }

    private static void linkAdjacent(Drawing sprite, Drawing target, int investedScore) {
        if (sprite.state == 5 || sprite.pendingState == 5 || sprite.state == 6 || sprite.pendingState == 6) {
            return;
        }
        if (target != null && (target.color == sprite.color
                || (target.color == -1 || sprite.color == -1))) {
            if (target.prev == null || (target.prev != null && target.prev.state != 5 && target.prev.pendingState != 5)) {
                sprite.pendingState = 3;
                recoilStart = System.currentTimeMillis();
                Drawing.animationMode = 1;
                int lastKey = sprite.position;
                while ((sprite = sprite.next) != null && sprite.state != 5 && sprite.pendingState != 5) {
                    int currentKey = sprite.position;
                    if ((Math.abs(currentKey - lastKey) > 9 + investedScore + 1))
                        break;

                    sprite.pendingState = 4;
                    lastKey = currentKey;
                }
                return;
            }
        }
        sprite.pendingState = 2;
        return;

    }

    // Pops one sprite. When isChain is set, the item the sprite carries takes effect.
    private int updateSpriteState(Drawing sprite, boolean isChain) {
        int randomItem = -1;
        sprite.state = 5;
        sprite.pendingState = 5;
        sprite.popAnimation.reset();
        if (isChain && sprite.item != -1) {

            switch (randomItem = sprite.item) {

                case 0:
                    activeLevelMode = randomItem;
                    teleportTime = Engine.gameTime + 10000L;
                    currentMessage = Engine.texts[54];
                    messageX = centerText(currentMessage, sprite.x, true);
                    messageY = sprite.y;
                    if (!practice) {
                        clearsPerLevel[currentLevel]++;
                        redHits++;
                        if (redHits == 5) {
                        }
                    }
                    break;
                case 1:
                    currentMessage = Engine.texts[55];
                    messageX = centerText(currentMessage, sprite.x, true);
                    messageY = sprite.y;
                    if (lives < 9) {
                        lives++;
                        Engine.hudDirty = true;
                    }
                    if (!practice) {
                        clearsPerLevel[currentLevel]++;
                        speedHits++;
                        if (speedHits == 5) {

                        }
                    }
                    break;
                case 2:
                    activeLevelMode = randomItem;
                    teleportTime = Engine.gameTime + 10000L;
                    currentMessage = Engine.texts[56];
                    messageX = centerText(currentMessage, sprite.x, true);
                    messageY = sprite.y;

                    if (!practice) {
                        clearsPerLevel[currentLevel]++;
                        greenHits++;
                        if (greenHits == 5) {

                        }
                    }
                    break;
                case 3:
                    player.choice = -1;

                    if (!practice) {
                        clearsPerLevel[currentLevel]++;
                        blueHits++;
                        if (blueHits == 5) {

                        }
                    }
                    break;
                case 4:
                    if (comboMultiplier < 2)
                        comboMultiplier = 2;
                    if (!practice)
                        clearsPerLevel[currentLevel]++;
                    break;
                case 5:
                    if (comboMultiplier < 3)
                        comboMultiplier = 3;
                    if (!practice)
                        clearsPerLevel[currentLevel]++;
                    break;
                case 6:
                    if (comboMultiplier < 4)
                        comboMultiplier = 4;
                    if (!practice)
                        clearsPerLevel[currentLevel]++;
                    break;
                case 7:
                    currentMessage = Engine.texts[57];
                    messageX = centerText(currentMessage, sprite.x, true);
                    messageY = sprite.y;
                    player.choice = -2;

                    if (!practice) {
                        clearsPerLevel[currentLevel]++;
                        yellowHits++;
                        if (yellowHits == 5) {

                        }
                    }
                    break;
                case 8:
                    currentMessage = Engine.texts[58];
                    messageX = centerText(currentMessage, sprite.x, true);
                    messageY = sprite.y;
                    player.choice = -3;

                    if (!practice)
                        clearsPerLevel[currentLevel]++;
                    break;
                default:
                    break;
            }
        }
        if (sprite.color == ignoreKind) {
            landedCount++;
        }
        return randomItem;
    }

    // Computes an x position for text near pivotX that keeps it inside the 128 pixel wide screen.
    private int centerText(String text, int pivotX, boolean isCombo) {
        if (isCombo) {

            short[][] measurements = Engine.font.wrapLines(text.toCharArray(),
                    128);
            short overallWidth = measurements[0][TextRenderer.WIDTH];
            for (int i = 1; i < measurements.length; i++) {

                short eachWidth;
                if ((eachWidth = measurements[i][TextRenderer.WIDTH]) > overallWidth)
                    overallWidth = eachWidth;
            }
            textWidth = overallWidth;
            int outerWidth;
            if ((outerWidth = pivotX - (overallWidth >> 1)) < 0)
                return 0;
            if (overallWidth > (127) - outerWidth) {

                return (127) - overallWidth;
            }
            return outerWidth;
        }
        short[][] measurements = Engine.font.wrapLines(text.toCharArray(),
                Integer.MAX_VALUE);
        short overallWidth = measurements[0][TextRenderer.WIDTH];
        int halfWidth = overallWidth >> 1;
        if (pivotX - halfWidth < 0) {

            return halfWidth;
        } else if (overallWidth > 127 - pivotX - halfWidth) {

            return 127 - halfWidth;
        }
        return pivotX;
    }

    // Returns the popup slot with the lowest y, which is the one closest to expiring. Used to steal a slot for a new popup.
    private int findLowestSlot() {
        int lowestTimer = popupYs[0];
        int lowestIndex = 0;
        for (int i = 1; i < 5; i++) {

            if (lowestTimer <= 0)
                break;
            int value;
            if ((value = popupYs[i]) < lowestTimer) {

                lowestTimer = value;
                lowestIndex = i;
            }
        }
        return lowestIndex;
    }

    // Returns the point value for the Nth sprite in a combo. The first three score 1 point, then it doubles.
    private static int comboStep(int combo) {
        if (combo < 3) {

            return 1;
        }
        return 1 << combo - 2;
    }

    private static void addRoundScore(int earned) {
        score += earned;
        if (score > 999999) {

            score = 999999;
        }
    }

    // Pops the run of matching sprites around match in both directions and scores it.
    private void resolveChain(Drawing match, boolean isFallingMatch) {
        Drawing head = match;
        Drawing tail = match;
        int matchKind = match.color;
        int creditedScore = 0;
        int comboCount = 0;
        if (!isFallingMatch) {

            comboMultiplier = 1;
        } else {

            comboActive = true;
            comboMultiplier++;
            if (!practice)
                attemptsPerLevel[currentLevel]++;
        }

        while ((head = head.next) != null
                && (head.color == matchKind || head.color == -1)) {

            updateSpriteState(head, true);
            creditedScore += comboStep(comboCount++);

        }

        if (head != null && head.state == 4)
            head.state = 0;
        while ((tail = tail.prev) != null
                && (tail.color == matchKind || tail.color == -1)) {

            updateSpriteState(tail, true);
            creditedScore += comboStep(comboCount++);

        }

        updateSpriteState(match, true);
        creditedScore += comboStep(comboCount);
        int finalRoundScore;
        addRoundScore(finalRoundScore = (creditedScore) * comboMultiplier);
        int slotIndexall = findLowestSlot();
        StringBuffer sbbux;

        (sbbux = scoreBuffers[slotIndexall])
                .delete(0, sbbux.length());
        sbbux.append(finalRoundScore);
        popupXs[slotIndexall] = centerText(sbbux.toString(), match.x, false);
        popupYs[slotIndexall] = match.y;
        if (comboMultiplier > 1) {

            messageBuilder.delete(0, messageBuilder.length());
            messageBuilder.append("x").append(comboMultiplier);
            effectX = popupXs[slotIndexall];
            effectY = popupYs[slotIndexall];
            spawnEffectRing(effectX, effectY, 1);
        }
        if (comboActive) {

            setVisualMode(8);
            comboActive = false;
        }
        if (activeLevelMode == 0) {

            Drawing current = headSprite;
            while (current != null) {

                if (current.state != 5 && current.pendingState != 5) {
                    current.state = 8;
                    current.effectEnd = teleportTime;
                    current.frame = 0;
                }
                current = current.next;
            }
        }
        return;
    }

    // Resolves a sprite that just landed. Color -1 is a wildcard, -2 pops everything near it,
    // -3 pops every sprite of the touched color.
    private void handleSpecial(Drawing diamond, boolean neighborsOnly) {
        switch (diamond.color) {

            case -3: {

                Drawing move = headSprite;
                while (move != null) {

                    if ((move == diamond || move.color == ignoreKind)) {

                        if ((move.state != 5 && move.pendingState != 5))
                            updateSpriteState(move, false);
                    }
                    move = move.next;
                }

                nextSpawnTime = Engine.gameTime + 1000L;
                nextEffectTime = Engine.gameTime + 750L;
                setupLayout();
                setVisualMode(8);
                return;
            }
            case -2: {

                Drawing move2 = headSprite;
                while (move2 != null) {

                    if (distanceSquared(diamond.x, diamond.y, move2.x,
                            move2.y) < 441L)
                        if ((move2.state != 5 && move2.pendingState != 5))

                            updateSpriteState(move2, false);
                    move2 = move2.next;
                }

                nextSpawnTime = Engine.gameTime + 1000L;
                Engine.shockwaveActive = true;
                Engine.shockwaveX = diamond.x;
                Engine.shockwaveY = diamond.y;
                messageBuilder.delete(0, messageBuilder.length());
                messageBuilder.append(Engine.texts[59]);
                effectX = centerText(messageBuilder.toString(), diamond.x, false);
                effectY = diamond.y;
                return;
            }
            case -1: {

                Drawing neighbor;
                if ((neighbor = diamond.next) != null) {

                    diamond.color = neighbor.color;
                    if (tryLinkSprites(diamond, neighborsOnly))
                        return;
                }

                Drawing prev;
                if ((prev = diamond.prev) != null) {

                    diamond.color = prev.color;
                    if (tryLinkSprites(diamond, neighborsOnly))
                        return;
                }

                diamond.color = -1;

                return;
            }
            default:

                tryLinkSprites(diamond, neighborsOnly);
                return;
        }
    }

    private static int trackDistance(int key1, int key2) {
        int diff = key1 - key2;
        int segment = key1 / 6 << 1;
        int otherX;
        if ((otherX = key2 / 6 << 1) < 0 || segment >= pathPoints.length - 2) {

            return diff;
        }
        for (int i = 0; i < obstacleIndices.length; i++)
            if (segment >= obstacleIndices[i]
                    && otherX <= obstacleIndices[i])
                diff -= 6;
        return diff;
    }

    // Scans in both directions for a contiguous matching run. Accepts the run if it spans >= 3 contiguous sprites.
    private boolean tryLinkSprites(Drawing sprite, boolean special)
    {
        int combo = 1;
        int kind = sprite.color;
        int previousStep = sprite.position;

        int maxStep = Math.abs(scrollDelta) + 4 + 2;
        Drawing ahead = sprite;
        while ((ahead = ahead.next) != null
                && (ahead.color == kind || ahead.color == -1))
        {
            int currentStep = ahead.position;
            if (trackDistance(currentStep, previousStep) > 9 + maxStep)
                break;
            if (combo >= 3)
                break;

            previousStep = currentStep;
            combo++;
        }

        Drawing behind = sprite;
        int nextStep = sprite.position;
        while ((behind = behind.prev) != null
                && (behind.color == kind || behind.color == -1))
        {
            previousStep = behind.position;
            if (trackDistance(nextStep, previousStep) >
                    9 + maxStep)
                break;

            if (combo >= 3)
                break;
            combo++;
            nextStep = previousStep;
        }
        if (combo >= 3) {

            resolveChain(sprite, special);
            return true;
        }
        return false;
    }

    // Linear scan of spritePool to find a hidden slot to reuse instead of allocating a new Drawing.
    private int findFreeSprite() {
        for (int i = 0; i < spritePool.size(); i++) {

            Drawing sprite;
            if ((sprite = (Drawing) spritePool.elementAt(i)).state == 6) {

                return i;
            }
        }
        return -1;
    }

    // Allocates or recycles a sprite for the shot ball and links it into the chain at its track position.
    private void insertSprite(int atKey, int playerKey) {
        if (Drawing.activeCount < maxSprites) {
            int slot;
            Drawing marker;
            if ((slot = findFreeSprite()) == -1) {

                marker = new Drawing(1, atKey, playerKey,
                        player.x, player.y, -1);
                spritePool.insertElementAt(marker, 0);
            } else {

                (marker = (Drawing) spritePool.elementAt(slot))
                        .init(1, atKey, playerKey,
                                player.x, player.y, -1);
            }
            Drawing current;
            if ((current = headSprite) == null) {

                headSprite = marker;
            } else {

                if (current.position >= playerKey) {

                    marker.next = current;
                    current.prev = marker;
                    headSprite = marker;
                    return;
                }
                while (current.next != null && current.next.position < playerKey) {

                    current = current.next;
                }
                marker.next = current.next;
                if (current.next != null)
                    current.next.prev = marker;
                marker.prev = current;
                current.next = marker;
                return;
            }
        }
        return;
    }

    private static boolean shouldAimAtHead() {
        switch (currentLevel / 5) {

            case 0:
                if (Math.abs(Engine.random.nextInt()) % 100 <= 30)
                    return true;
                else
                    return false;
            case 1:
                if (Math.abs(Engine.random.nextInt()) % 100 <= 25)
                    return true;
                else
                    return false;
            case 2:
                if (Math.abs(Engine.random.nextInt()) % 100 <= 20)
                    return true;
                else
                    return false;
            case 3:
                if (Math.abs(Engine.random.nextInt()) % 100 <= 19)
                    return true;
                else
                    return false;
            case 4:
                if (Math.abs(Engine.random.nextInt()) % 100 <= 18)
                    return true;
                else
                    return false;
            case 5:
                if (Math.abs(Engine.random.nextInt()) % 100 <= 17)
                    return true;
                else
                    return false;
            case 6:
                if (Math.abs(Engine.random.nextInt()) % 100 <= 16)
                    return true;
                else
                    return false;
            default:
                if (Math.abs(Engine.random.nextInt()) % 100 <= 15)
                    return true;
                else
                    return false;

        }
    }

    private void updateAim() {
        GameLogic target;
        int kind;
        if (headSprite != null && shouldAimAtHead()) {

            target = this;
            kind = headSprite.color;
        } else {

            int maxRange = getMaxAimRange();
            target = this;
            kind = Math.abs(Engine.random.nextInt() % maxRange);
        }
        target.spawnSprite(kind);
    }

    // Caps which colors can spawn based on level band and whether we're in practice mode.
    public static int getMaxAimRange() {
        int MAX_AIM_KIND = 6;
        if (!practice) {

            if (currentLevel <= 2) {

                MAX_AIM_KIND -= 2;
            } else if (currentLevel <= 5) {

                MAX_AIM_KIND--;
            }
        }
        return MAX_AIM_KIND;

    }

    // Creates or reuses a sprite of the given color and puts it at the front of the chain.
    private void spawnSprite(int kind) {

        if (Drawing.activeCount < maxSprites - 1
                && (practice || maxLandings == -1 || Drawing.spawnedCount < maxLandings)) {

            int itemRand = -1;
            if (Math.abs(Engine.random.nextInt() % 100) <= 5) {

                int r;
                if ((r = Math.abs(Engine.random.nextInt() % 100)) < 17)
                    itemRand = 2;
                else if (r < 34)
                    itemRand = 0;
                else if (r > 38 && r < 40) {

                    if (!practice)
                        itemRand = 1;
                } else if (r < 53)
                    itemRand = 4;
                else if (r < 60)
                    itemRand = 5;
                else if (r < 65)
                    itemRand = 6;
                else if (r < 80)
                    itemRand = 3;
                else if (r < 82)
                    itemRand = 7;
                else
                    itemRand = 8;
            }
            int freeSlot;
            Drawing newSprite;
            if ((freeSlot = findFreeSprite()) == -1) {

                newSprite = new Drawing(0, kind, 0, 0, 0, itemRand);
                spritePool.insertElementAt(newSprite, 0);
            } else {
                (newSprite = (Drawing) spritePool
                        .elementAt(freeSlot)).init(0, kind, 0, 0, 0,
                                itemRand);
            }
            if (headSprite != null) {
                headSprite.prev = newSprite;
                newSprite.next = headSprite;
            }
            headSprite = newSprite;
            lastSpawnTime = Engine.gameTime;
            return;
        }
        return;
    }

    public static void pauseGame() {
        if (Engine.screen == 2 && !paused) {
            pauseWall = System.currentTimeMillis();
            pauseStart = Engine.gameTime;
            if (Engine.screen != 1) {
                Engine.screen = 1;
                Mid.canvas.changeScreen((byte) 7, (byte) 1);
            }
            paused = true;
            return;
        }
    }

    public static final void resumeGame() {
        if (paused) {
            paused = false;
            inputFlags = 0;
            pausedDuration = System.currentTimeMillis() - pauseWall;

            Engine.gameTime = pauseStart;
            Engine.screen = 2;
            Engine.state = 2;
            Engine.nextState = 2;
        }
    }

    public final void processInput() {
        char numberOfKey;
        int eventCount = 0;
        while (Engine.input.hasEvents) { // Reads the queued key events, at most three per frame
            if (++eventCount > 3) {
                Engine.input.clear();
                break;
            }
            numberOfKey = Engine.input.readKey(); // Reading the key
            switch (Engine.input.eventType) { // 0 = key pressed, 1 = key released

                case 0: { // If is pressing

                    if (Engine.state == 3) { // If the level is cleared

                        if (numberOfKey != '\u0002' && numberOfKey != '5')
                            continue;

                        // Empty the track
                        while (headSprite != null)
                            headSprite.remove();
                        // Give score for the rest of the track
                        for (int i = spawnSlots[spawnSlots.length
                                                - 1]; i < trackLength; i++) {
                            if (i >= lastFrontX + 18) {

                                lastFrontX = i;
                                addRoundScore(10);
                            }
                        }
                        Engine.nextState = 4;
                        continue;
                    }
                    if (Engine.state == 5) { // If the chain reached the end

                        if (numberOfKey != '\u0002' && numberOfKey != '5')
                            continue;
                        // Empty the track
                        while (headSprite != null)
                            headSprite.remove();
                        continue;
                    }
                    if (Engine.state == 8) { // If the level intro is showing

                        if (numberOfKey != '\u0002' && numberOfKey != '5' || !warningActive)
                            continue;

                        Engine.nextState = 1;
                        Engine.state = 1;
                        warningActive = false;
                        continue;
                    }
                    if (Engine.nextState == 4) { // If the level result is showing
                        if (numberOfKey != '\0' && numberOfKey != '5' && numberOfKey != '\u0002')
                            continue;

                        if (currentLevel != 4 && currentLevel != 9 && currentLevel != 14) {
                            /*
                             * A normal level: load the next level and keep going.
                             */

                            if (currentLevel >= 19) {

                                Engine.nextState = 6;
                                continue;
                            }
                            needsNewLevel = true;
                            Engine.nextState = 1;
                            continue;
                        }
                        /*
                         * The last level of a world: return to the menu.
                         */

                        bestLevel = currentLevel + 1;
                        saveProgress();
                        Mid.canvas.stopGame();
                        resetLevelState();
                        Mid.canvas.unloadLevel();
                        Engine.screen = 1;
                        Mid.canvas.changeScreen((byte) 10, (byte) 5);
                        Engine.unlockedWorld = bestLevel / 5;
                        continue;
                    }

                    /*
                     * NORMAL GAMEPLAY
                     * Set the direction bits for the arrow keys the player is pressing.
                     */
                    switch (numberOfKey) {

                        case '\u0001':
                            inputFlags &= ~1;
                            inputFlags &= ~2;
                            inputFlags &= ~4;
                            inputFlags &= ~8;
                            inputFlags &= ~0x10;
                            inputFlags &= ~0x20;
                            inputFlags &= ~0x400;
                            inputFlags &= ~0x800;
                            pauseGame();
                            continue;
                        case '\u0002': // On pressing fire
                        case '5': // On pressing 5
                            inputFlags |= 16;
                            inputFlags &= -5;
                            inputFlags &= -9;
                            inputFlags &= -3;
                            inputFlags &= -2;
                            // Reset other input flags
                            continue;
                        case '\u0003': // On pressing LEFT
                        case '4': // On pressing 4
                            inputFlags |= 8;
                            inputFlags &= -3;
                            inputFlags &= -5;
                            // Reset other input flags
                            continue;
                        case '\u0004': // On pressing RIGHT
                        case '6': // On pressing 6
                            inputFlags |= 2;
                            inputFlags &= -9;
                            inputFlags &= -5;
                            // Reset other input flags
                            continue;

                        case '\u0005': // On pressing UP
                        case '2': // On pressing 2
                            inputFlags |= 1;
                            inputFlags &= -5;
                            // Reset other input flags
                            continue;
                        case '\u0006': // On pressing DOWN
                        case '8': // On pressing 8
                            inputFlags |= 4;
                            inputFlags &= -2;
                            // Reset other input flags
                            continue;
                        case '#': // Cheat: reroll the ball colors.
                            inputFlags |= 1024;

                            if (Engine.cheatsEnabled) {
                                player.choice = player.pickRandom();
                                player.lastChoice = player.pickRandom();
                            }
                            continue;
                        case '*': // Cheat: invincibility.
                            inputFlags |= 2048;

                            if (Engine.cheatsEnabled)
                                Engine.invincible = true;

                            continue;
                        case '0':
                            inputFlags |= 32;
                            continue;
                        case '1':
                            if (Engine.cheatsEnabled)
                                Engine.debugMode = !Engine.debugMode;
                            continue;
                        case '7':
                            if (Engine.cheatsEnabled)
                                Engine.nextState = 3; // Cheat: clear the level.
                            continue;
                        case '9':
                            if (Engine.cheatsEnabled) { // Cheat: lose the round directly.
                                Engine.nextState = 5;
                                setVisualMode(6);
                            }
                            continue;
                        default:

                            continue;

                    }
                }

                case 1: { // If a pressed key is released
                    switch (numberOfKey) {

                        case '\u0002':
                        case '5':
                            inputFlags &= -17;
                            continue;
                        case '\u0003':
                        case '4':
                            inputFlags &= -9;
                            continue;
                        case '\u0004':
                        case '6':
                            inputFlags &= -3;
                            continue;
                        case '\u0005':
                        case '2':
                            inputFlags &= -2;
                            continue;
                        case '\u0006':
                        case '8':
                            inputFlags &= -5;
                            continue;
                        case '#':
                            inputFlags &= -1025;
                            continue;
                        case '*':
                            inputFlags &= -2049;
                            continue;
                        case '0':
                            inputFlags &= -33;
                            continue;
                        case '1': // UP + LEFT.
                            inputFlags &= ~1;
                            inputFlags &= -9;
                            continue;
                        case '3': // UP + RIGHT.
                            inputFlags &= ~1;
                            inputFlags &= -3;
                            continue;
                        case '7': // DOWN + LEFT.
                            inputFlags &= ~4;
                            inputFlags &= -9;
                            continue;
                        case '9': // DOWN + RIGHT.
                            inputFlags &= ~4;
                            inputFlags &= -3;
                            continue;
                        default:

                            continue;
                    }
                }
                default: {

                    continue;
                }
            }
        }
        /*
         * Apply each direction set in the bitset
         * 0x1 = UP
         * 0x2 = RIGHT
         * 0x4 = DOWN
         * 0x8 = LEFT
         */
        for (int actions = 1; actions <= 2048; actions <<= 1) {

            if ((inputFlags & actions) == 0)
                continue;
            switch (actions) {

                case 1:
                    if (Popup.variant != 0 && Popup.variant != 4)
                        verticalVelocity = -4500;
                    break;

                case 2:
                    if (Popup.variant != 2)
                        horizontalVelocity = 3000;
                    break;

                case 4:
                    if (Popup.variant != 3)
                        verticalVelocity = 4500;
                    break;

                case 8:
                    if (Popup.variant != 1)
                        horizontalVelocity = -3000;
                    break;
                default:
                    break;
            }
        }
        return;
    }

    /**
     * Checks the ball against the chain and inserts it next to the closest sprite it touches,
     * then collects point pickups and checks the level items.
     */
    private void updateGameplay() {
        Drawing bestMatch = null;
        long minDistance = Long.MAX_VALUE;
        for (Drawing current = headSprite; current != null; current = current.next) {
            if (current.state == 5 || current.pendingState == 5)
                continue;

            int spawnX = current.x;
            int spawnY = current.y;
            long distSq = distanceSquared(player.x, player.y, spawnX, spawnY);

            // Within 9 pixels of the ball and closer than any other sprite so far
            if (distSq < 81L && minDistance > distSq) {
                bestMatch = current;
                minDistance = distSq;
            }
        }

        if (bestMatch != null) {
            ignoreKind = bestMatch.color;

            int start = bestMatch.position + 4;
            int end = bestMatch.position - 4;

            if (start < trackLength) {
                if (end > 0) {
                    int startFrac = ((start % 6) << 10) / 6;
                    int startIdx = (start / 6) << 1;
                    int startX = interpolate(pathPoints[startIdx], pathPoints[startIdx + 2], 0, 1024, startFrac);
                    int startY = interpolate(pathPoints[startIdx + 1], pathPoints[startIdx + 3], 0, 1024, startFrac);

                    int endFrac = ((end % 6) << 10) / 6;
                    int endIdx = (end / 6) << 1;
                    int endX = interpolate(pathPoints[endIdx], pathPoints[endIdx + 2], 0, 1024, endFrac);
                    int endY = interpolate(pathPoints[endIdx + 1], pathPoints[endIdx + 3], 0, 1024, endFrac);

                    long distToStart = distanceSquared(player.x, player.y, startX, startY);
                    long distToEnd = distanceSquared(player.x, player.y, endX, endY);
                    if (distToStart > distToEnd) {
                        start = end;
                    }
                }
            } else {
                start = end;
            }

            insertSprite(player.choice, start);
            resetBall();
        }

        for (int i = 0; i < spawnCount; i++) {
            if (spawnTimes[i] >= Engine.gameTime) {
                int pos = i << 1;
                short[] rect = Engine.pointSprite.frames[Engine.pointSprite.getFrameIndex(spawnTypes[i], 0L, true)];
                if (rectsOverlap(player.x - 4, player.y - 4, 9, 9, spritePositions[pos] + rect[0],
                        spritePositions[pos + 1] + rect[1], rect[2], rect[3])) {
                    spawnTimes[i] = 0L;
                    addRoundScore(pointValues[spawnTypes[i]]);
                    int slot = findLowestSlot();
                    StringBuffer buffer;
                    (buffer = scoreBuffers[slot]).delete(0, buffer.length());
                    buffer.append(new StringBuffer().append("").append(pointValues[spawnTypes[i]]).toString());
                    popupXs[slot] = centerText(buffer.toString(), spritePositions[pos], false);
                    popupYs[slot] = spritePositions[pos + 1];
                    spawnEffectRing(spritePositions[pos], spritePositions[pos + 1], 1);
                    player.stopped = 1;
                }
            }
        }
        checkItemCollisions();
        return;
    }

    private void checkItemCollisions() {
        int size = items.size();
        Entry item;
        for (int i = 0; i < size; i++) {
            if ((item = (Entry) items.elementAt(i)).type == 1 && player.stopped != 1 && checkSpriteHit(item)) {
                player.stopped = 1;
                return;
            }
            if (item.type == 8) {
                if (checkSpriteHit(item)) {
                    player.choice = item.color;
                    item.frame = item.color + 6;
                } else {
                    item.frame = item.color;
                }
            } else if (item.type == 9 && checkSpriteHit(item)) {
                player.speedFactor = 5000;
            } else if (item.type == 10 && checkSpriteHit(item)) {
                if (Engine.darkActive) {
                    Engine.blackoutStart = Engine.gameTime;
                }
                Engine.darkActive = false;
            }
        }
    }

    private static boolean checkSpriteHit(Entry item) {

        return spritesOverlap(
                player.sprite, player.x,
                player.y,
                Drawing.animationMode, item.sprite, item.x, item.y, item.frame);

    }

    public static boolean spritesOverlap(Sprite sprite1, int x1, int y1, int frame1, Sprite sprite2, int x2, int y2,
            int frame2) {
        short[] rect1 = sprite1.getFrameRect(System.currentTimeMillis(), frame1, true);
        short[] rect2 = sprite2.getFrameRect(System.currentTimeMillis(), frame2, true);
        return rectsOverlap(x1 + rect1[0], y1 + rect1[1], rect1[2], rect1[3], x2 + rect2[0], y2 + rect2[1], rect2[2],
                rect2[3]);
    }

    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return 0 != w1 && 0 != h1 && 0 != w2 && 0 != h2 && y2 + h2 >= y1 && y2 <= y1 + h1
                && x2 + w2 >= x1 && x2 <= x1 + w1;
    }

    private void moveBall() {
        if (player.stopped != 0) // A stopped ball does not move
        {
            return;

        }
        int stepX = (int) shiftSigned((long) this.horizontalVelocity, 10);
        int stepY = (int) shiftSigned((long) this.verticalVelocity, 10);

        if (Popup.variant != 0) {
            if (Popup.variant == 1) {
                this.horizontalVelocity += this.gravity * player.speedFactor / 1000; // gravity pulls right
            } else if (Popup.variant == 2) {
                this.horizontalVelocity -= this.gravity * player.speedFactor / 1000; // gravity pulls left
            } else if (Popup.variant == 3) {
                this.verticalVelocity -= this.gravity * player.speedFactor / 1000; // gravity pulls up
            } else if (Popup.variant == 4) {
                // Wind: pushes sideways in phases of the cycle, easing in and out
                int aux;
                if (cycleTicks >= 550 && cycleTicks < 700) {
                    if ((aux = (700 - cycleTicks) / 100) == 0)
                        aux = 1;
                    this.horizontalVelocity += this.gravity * player.speedFactor / 500 / aux;

                } else if (cycleTicks >= 700 && cycleTicks < 1000) {
                    this.horizontalVelocity += this.gravity * player.speedFactor / 500;

                } else if (cycleTicks >= 1000 && cycleTicks < 1100) {
                    if ((aux = (cycleTicks - 1000) * 5 / 100) == 0)
                        aux = 1;
                    this.horizontalVelocity += this.gravity * player.speedFactor / 500 / aux;

                }

                else if (cycleTicks >= 1550 && cycleTicks < 1700) {
                    if ((aux = (1700 - cycleTicks) / 100) == 0)
                        aux = 1;
                    this.horizontalVelocity -= this.gravity * player.speedFactor / 500 / aux;

                } else if (cycleTicks >= 1700 && cycleTicks < 2000) {
                    this.horizontalVelocity -= this.gravity * player.speedFactor / 500;

                } else if (cycleTicks >= 2000 && cycleTicks < 2100) {
                    if ((aux = (cycleTicks - 2000) * 5 / 100) == 0)
                        aux = 1;
                    this.horizontalVelocity -= this.gravity * player.speedFactor / 500 / aux;
                }

                this.verticalVelocity += this.gravity * player.speedFactor / 1000;

            }

        } else {
            this.verticalVelocity += this.gravity * player.speedFactor / 1000; // gravity pulls down

        }

        if (stepX != 0) {
            this.horizontalVelocity %= 1024;
            player.x += stepX;

            if (Popup.variant == 0 || Popup.variant == 3 || Popup.variant == 4) // walls on both sides
            {
                if (player.x < 4) {
                    player.x = 4;
                    this.horizontalVelocity = 0;

                } else if (player.x >= 123) {

                    player.x = 123;
                    this.horizontalVelocity = 0;
                }
            } else if (Popup.variant == 1 && player.x >= 131 || Popup.variant == 2 && player.x <= -4) {
                // The ball left the screen, take a new one
                resetBall();
            }

        }
        if (stepY != 0) {
            this.verticalVelocity = wrapIndex(this.verticalVelocity, 1024);

            player.y += stepY;
            if (Popup.variant == 1 || Popup.variant == 2) {

                if (player.y < 20) {

                    player.y = 20;
                    this.verticalVelocity = 0;
                } else if (player.y >= 144) {

                    player.y = 144;
                    this.verticalVelocity = 0;
                }

            } else if ((Popup.variant == 0 && player.y >= 152)
                    || (Popup.variant == 3 && player.y <= 20) || (Popup.variant == 4 && player.y >= 152)) {

                resetBall(); // If the ball passed the limits, we then reset
            }

        }
        updateGameplay();
        return;
    }

    /**
     * Moves a shot sprite that is sliding into the chain toward its track position,
     * pushing away the neighbours it overlaps. Returns the track position the next
     * sprite should follow.
     */
    private int advanceSprite(Drawing sprite, int at) {
        int prevFx = sprite.x;
        int prevFy = sprite.y;

        int target = at + 9;
        Drawing behind = sprite.prev;
        if (isOnTrack(sprite, target)) {
            int fraction = ((target % 6) << 10) / 6;
            int idx = (target / 6) << 1;
            int fx = interpolate(pathPoints[idx], pathPoints[idx + 2], 0, 1024, fraction);
            int fy = interpolate(pathPoints[idx + 1], pathPoints[idx + 3], 0, 1024, fraction);

            boolean onObstacle = false;
            for (int i = 0; i < obstacleIndices.length; i++) {
                if (obstacleIndices[i] == idx) {
                    onObstacle = true;
                    break;
                }
            }

            int dx = fx - prevFx;
            int dy = fy - prevFy;

            sprite.setPosition(target);

            if (sprite.moveUntil > lastSpawnTime && (Math.abs(dx) > 4 || Math.abs(dy) > 4)) {

                // On teleporters the full delta applies.
                if (!onObstacle) {
                    if (dx > 3) {
                        dx = 3;
                    } else if (dx < -3) {
                        dx = -3;
                    }
                    if (dy > 3) {
                        dy = 3;
                    } else if (dy < -3) {
                        dy = -3;
                    }
                }

                sprite.x += dx;
                sprite.y += dy;

                if (behind != null && Math.abs(target - behind.position) <= 13) {

                    behind.updatePosition();
                    int ldx = sprite.x - behind.x;
                    int ldy = sprite.y - behind.y;
                    long distSq = distanceSquared(sprite.x, sprite.y, behind.x, behind.y);

                    int bumpX = 0;
                    int bumpY = 0;
                    if (distSq < 81L) {
                        // Overlapping: push this sprite out to 9 pixels from the one behind.
                        int dist;
                        if ((dist = integerSqrt((long) (ldx * ldx + ldy * ldy))) == 0)
                            dist = 1;

                        bumpX = behind.x + ldx * 9 / dist;
                        bumpY = behind.y + ldy * 9 / dist;
                        ldx = bumpX - behind.x;
                        ldy = bumpY - behind.y;
                    }

                    // Project onto the path segment to get the number of steps gained
                    int sdx = pathPoints[idx + 2] - pathPoints[idx];
                    int sdy = pathPoints[idx + 3] - pathPoints[idx + 1];
                    int stepDelta = (ldx * sdx + ldy * sdy) / integerSqrt((long) (sdx * sdx + sdy * sdy));

                    if (distSq < 81L && stepDelta > 0) {
                        sprite.x = bumpX;
                        sprite.y = bumpY;
                        sprite.setPosition(at + stepDelta);
                    }
                }

                Drawing ahead;
                if ((ahead = sprite.next) != null) {

                    ahead.updatePosition();
                    if (distanceSquared(sprite.x, sprite.y, ahead.x, ahead.y) < 81L) {
                        if (ahead.position < sprite.position) {
                            ahead.setPosition(sprite.position - 1);
                        }
                        // Push the sprite ahead forward until it no longer overlaps.
                        do {
                            ahead.setPosition(ahead.position + 1);
                            if (ahead.position >= trackLength) {
                                break;
                            }
                            ahead.updatePosition();
                        } while (distanceSquared(sprite.x, sprite.y, ahead.x, ahead.y) < 81L);
                        ahead.setPosition(ahead.position - 1);
                        return ahead.position - 9;
                    }
                }
            } else {
                // Arrived: settle into the chain and check for matches.
                if (behind != null && Math.abs(target - behind.position) <= 13) {
                    sprite.pendingState = 0;
                } else {
                    sprite.pendingState = 2;
                }
                handleSpecial(sprite, false);
            }
            return sprite.position;
        }
        return target;

    }

    private static long applyGravity(int g, long speed) {
        return (g * speed + 1500L * speed * speed / 2000L) / 1000L;
    }

    /**
     * Moves the chain along the track each frame, closes gaps, resolves pushes between
     * neighbours, then moves the ball.
     */
    private void updateMovement() {
        Drawing leading = headSprite;
        Drawing.animationMode = 0;
        if (leading == null) {
            updateAim();
            lastFrontX = 0;
        } else {

            if (leading.position >= 9 && activeLevelMode != 2) {
                updateAim();
                leading = headSprite;
            }
            if (recoilStart != -1L) {

                if (pausedDuration != 0L) {
                    recoilStart += pausedDuration;
                    pausedDuration = 0L;
                }
                long matchVel = applyGravity(5000, System.currentTimeMillis() - recoilStart);
                recoilSpeed = (int) shiftSigned(scrollSpeed - matchVel - 1024L, 10);
            } else if (pausedDuration != 0L) {

                pausedDuration = 0L;
            }
            if (activeLevelMode == 2) {

                Drawing.animationMode = 1;
                scrollSpeed -= scoreAccumulator;
            } else if (recoilStart == -1L && recoilSpeed < 0L) {
                scrollSpeed = (int) (scrollSpeed + (recoilSpeed << 10));
                recoilSpeed += 1L;
            } else if (activeLevelMode != 0) {

                scrollSpeed += scoreAccumulator;
            }
            scrollDelta = (int) shiftSigned((long) scrollSpeed, 10);

            if (scrollDelta != 0) {
                scrollSpeed = wrapIndex(scrollSpeed, 1024);

                leading.setPosition(leading.position + scrollDelta);

                if (leading.state == 1) {
                    leading.moveUntil = Engine.gameTime + 60L;
                    advanceSprite(leading, leading.position - 9);
                }

                while (!isOnTrack(leading, leading.position)) {
                    if ((leading = headSprite) == null) {
                        updateAim();
                        moveBall();
                        return;

                    }
                    leading.setPosition(leading.position + scrollDelta);
                }
            }
            lastFrontX = leading.position;
            int prevAt = leading.position;

            while ((leading = leading.next) != null) {
                int at = leading.position;
                if (leading.position > lastFrontX) {

                    lastFrontX = leading.position;
                }
                int ammountprojectile = Math.abs(scrollDelta) + 4;

                if (isGapAhead(prevAt, at, ammountprojectile)) {

                    switch (leading.state) {
                        case 0:
                        case 2:
                            linkAdjacent(leading, leading.prev, ammountprojectile);
                            prevAt = leading.position;
                            break;
                        case 1: {

                            int advanceTarget = prevAt;
                            Drawing ahead;
                            if ((ahead = leading.next) != null) {
                                advanceTarget = ahead.position - 18;
                            }

                            leading.moveUntil = Engine.gameTime + 120L;
                            prevAt = advanceSprite(leading, advanceTarget);
                            break;
                        }
                        case 3:
                            leading.setPosition(leading.position + (int) recoilSpeed);
                            scrollDelta = scrollDelta < recoilSpeed ? scrollDelta : (int) recoilSpeed;
                            if (leading.position < prevAt + 9) {
                                leading.setPosition(prevAt + 9);
                            }
                            prevAt = leading.position;
                            if (recoilStart == -1L) {
                                linkAdjacent(leading, leading.prev, ammountprojectile);
                            }
                            break;
                        case 4:
                            leading.setPosition(prevAt + 9);
                            prevAt = leading.position;
                            break;
                        case 5:
                        case 6:

                            break;
                        case 7:
                            linkAdjacent(leading, leading.prev, ammountprojectile);
                            leading.setPosition(prevAt + 9);
                            scrollDelta = scrollDelta < recoilSpeed ? scrollDelta : (int) recoilSpeed;
                            if (leading.position < prevAt + 9) {

                                leading.setPosition(prevAt + 9);
                            }
                            prevAt = leading.position;

                            if ((recoilSpeed >= 0L)) {

                                leading.pendingState = 0;
                            }
                            break;
                        default: {
                            prevAt = leading.position;

                            break;
                        }
                    }
                } else {
                    switch (leading.state) {
                        case 1:

                            leading.moveUntil = Engine.gameTime + 120L;
                            prevAt = advanceSprite(leading, prevAt);

                            break;
                        case 3: {
                            Drawing var16 = leading;
                            while (var16 != null && (var16.state == 4 || var16.state == 3)
                                    && var16.pendingState != 5 && var16.pendingState != 6) {
                                var16.pendingState = 7;
                                recoilStart = -1L;
                                Drawing.animationMode = 0;
                                var16 = var16.next;
                            }
                            Drawing behind;
                            if ((behind = leading.prev).pendingState != 5 && behind.state != 5) {

                                handleSpecial(leading, true);
                            }

                            leading.setPosition(prevAt + 9);
                            prevAt = leading.position;

                            break;
                        }
                        case 5:
                        case 6:
                            break;
                        case 7:
                            leading.setPosition(prevAt + 9);

                            scrollDelta = scrollDelta < recoilSpeed ? scrollDelta : (int) recoilSpeed;

                            if (leading.position < prevAt + 9) {

                                leading.setPosition(prevAt + 9);
                            }
                            prevAt = leading.position;

                            if ((recoilSpeed >= 0L)) {

                                leading.pendingState = 0;
                            }
                            break;
                        default:
                            leading.setPosition(prevAt + 9);
                            prevAt = leading.position;

                            break;
                    }
                }
                isOnTrack(leading, leading.position);

            }

        }

        moveBall();
        return;
    }

    private static boolean isGapAhead(int prevAt, int currAt, int radius) {
        radius += 2;
        boolean result = false;
        if ((currAt - prevAt) > 9 + radius) {

            result = true;
            // Across a teleporter the gap counts one segment (6 steps) less.
            int idx;
            if ((idx = currAt / 6 << 1) < 0 || idx >= pathPoints.length - 2)
                return result;
            for (int i = 0; i < obstacleIndices.length; i++) {

                if (obstacleIndices[i] == idx - 2) {

                    return (currAt - prevAt - 6) > 9 + radius;
                }
            }
        }
        return result;
    }

    private static void updateLevelSprites() {
        Drawing instance = headSprite;
        while (instance != null) {

            instance.update();
            instance = instance.next;
        }

    }

    private void updateTimers() {
        if (messageY > 0) {

            messageStep += 650;
            if (messageStep > 1024) {

                messageStep = wrapIndex(messageStep, 1024);
                messageY--;
            }
        }
        for (int i = 0; i < 5; i++) {

            if (popupYs[i] > 0) {

                int step = popupTimers[i] = popupTimers[i] + 1905;
                if (step > 1024) {

                    popupTimers[i] = wrapIndex(step, 1024);
                    popupYs[i]--;
                }
            }
        }
        if (effectY > 0) {
            effectStep += 800;
            if (effectStep > 1024) {
                effectStep = wrapIndex(effectStep, 1024);
                effectY--;
            }
        }

    }

    private void handleLifeLost() {
        if (!Engine.cheatsEnabled)
            lives--;
        if (lives <= 0) {

            if (currentLevel != 0)
                needsNewLevel = true;
            advanceWorld();
            int resultDeadState;
            if ((resultDeadState = MenuPanel.open(1, 1, Engine.texts[102].toCharArray(),
                    Engine.texts[101].toCharArray(), Engine.font, canvasHost,
                    3)) == 1) {
                restartGame();

            } else {

                saveProgress();
                Engine.screen = 1;
                Mid.canvas.stopGame();
                Mid.canvas.unloadLevel();
                Mid.canvas.changeScreen((byte) 0, (byte) 1);
            }
        } else {

            restarting = false;
            levelStartTime = Engine.gameTime;
            Engine.nextState = 1;
            resetTimers();
            if (Engine.blackoutStart != 0L)
                Engine.blackoutStart = Engine.gameTime - 500L;
            resetBall();
        }
        resetLevelState();
        return;
    }

    // Goes back to the first level of the current world with full lives.
    private static void advanceWorld() {

        currentLevel /= 5;
        switch (currentLevel) {

            case 0:
                currentLevel = 0;
                break;
            case 1:
                currentLevel = 5;
                break;
            case 2:
                currentLevel = 10;
                break;
            case 3:

                currentLevel = 15;
                break;
            default:
                break;
        }
        for (int i = currentLevel; i < 20; i++)
            attemptsPerLevel[i] = 0;
        for (int i = currentLevel; i < 20; i++)
            clearsPerLevel[i] = 0;
        for (int i = currentLevel; i < 20; i++)
            roundScores[i] = 0;
        bestLevel = currentLevel;
        currentLevel--;
        lives = 6;
        score = 0;
        return;
    }

    private void restartGame() {
        saveProgress();
        Engine.getSession().restart();
        needsNewLevel = true;
        initializeGame();
    }

    /**
     * Main execution phase of the loop. Refreshes timers, controls spawning speeds,
     * progresses the events on screen and handles the end-of-round states.
     */
    public final void updateFrame() {
        if (paused)
            return;
        frame: {
            switch (Engine.state) {

                case 1:

                    levelStartTime = Engine.gameTime;
                    if (Drawing.spawnedCount >= attemptLimit) {
                        Engine.nextState = 2;
                        Engine.state = 2;
                        if (Engine.blackoutStart != 0L)
                            Engine.blackoutStart = Engine.gameTime - 500L;
                        if ((currentLevel == 0))
                            playVoice(0, true);
                        break;
                    }
                    if (lastSpawnTime <= Engine.gameTime)
                        updateAim();
                    break;
                case 3:
                    setVisualMode(5);
                    if (headSprite != null) {

                        Drawing evolucion = headSprite;
                        Drawing hijo = evolucion;
                        while (hijo != null && hijo.pendingState != 6)
                            hijo = hijo.next;
                        if ((hijo == null) && (headSprite.pendingState != 5)) {

                            headSprite.pendingState = 5;
                            headSprite.popAnimation.reset();
                        }
                        updateLevelSprites();
                    } else {

                        int avance = spawnSlots.length;

                        for (int i = 0; i < spawnSlots.length; i++) {
                            if (spawnSlots[i] < trackLength)
                                spawnSlots[i] += avance;
                            avance--;
                        }
                        int end;
                        if ((end = spawnSlots[spawnSlots.length - 1]) >= trackLength) {

                            int maxIdx = 0;
                            for (int i = 1; i < popupYs.length; i++) {

                                if (popupYs[i] > popupYs[i - 1])
                                    maxIdx = i;

                            }
                            if (maxIdx <= 0) {

                                Engine.nextState = 4;
                            }
                        } else if (end >= lastFrontX + 18) {
                            lastFrontX = end;
                            addRoundScore(10);

                            int pathLerp = ((end % 6) << 10) / 6;
                            int pathIdx = (end / 6) << 1;
                            int pScreenX = interpolate(pathPoints[pathIdx], pathPoints[pathIdx + 2], 0, 1024,
                                    pathLerp);
                            int pScreenY = interpolate(pathPoints[pathIdx + 1], pathPoints[pathIdx + 3], 0, 1024,
                                    pathLerp);
                            int msgSlot = findLowestSlot();
                            StringBuffer sb2;

                            (sb2 = scoreBuffers[msgSlot]).delete(0, sb2.length());
                            sb2.append("10");
                            popupXs[msgSlot] = centerText(sb2.toString(), pScreenX, false);
                            popupYs[msgSlot] = pScreenY;
                        }

                    }
                    updateTimers();
                    break frame;
                case 4:
                    break frame;
                case 5:
                    if (headSprite != null) {

                        Drawing muerte = headSprite;
                        Drawing sobreviviente = muerte;
                        while (sobreviviente != null
                                && sobreviviente.color == 6)
                            sobreviviente = sobreviviente.next;
                        if (sobreviviente != null) {
                            sobreviviente.color = 6;
                            break frame;
                        }
                        int drop = 10;
                        Drawing enterrador = headSprite;
                        while (enterrador != null && drop > 0) {
                            enterrador.y += drop;
                            if (enterrador.y >= 157) {
                                enterrador.remove();
                            }
                            drop--;
                            enterrador = enterrador.next;
                        }

                        if (headSprite == null) {

                            nextSpawnTime = Engine.gameTime + 2000L;
                        }
                        break frame;
                    }
                    if (practice) {
                        if (nextSpawnTime <= Engine.gameTime) {

                            if (score > highScores[currentLevel]) {

                                highScores[currentLevel] = score;
                            }
                            saveProgress();
                            Mid.canvas.stopGame();
                            resetLevelState();
                            Mid.canvas.unloadLevel();
                            Engine.screen = 1;
                            Mid.canvas.changeScreen((byte) 10, (byte) 5);
                            return;
                        }
                        break frame;
                    }
                    if (nextSpawnTime <= Engine.gameTime)
                        handleLifeLost();
                    break frame;
                case 6: {
                    practice = false;
                    saveProgress();
                    GameRecord.getInstance().complete();
                    MenuPanel.open(
                            0, 1, Engine.texts[48].toCharArray(),
                            "".toCharArray(),
                            Engine.font, canvasHost, 1);
                    String txt = Engine.replaceToken(String.valueOf(Engine.texts[32]), "~", Mid.gameName);
                    MenuPanel.open(
                            0, 1, new StringBuffer().append(String.valueOf(Engine.texts[31])).append(txt)
                                    .toString().toCharArray(),
                            Engine.texts[18].toCharArray(),
                            Engine.font, canvasHost,
                            4);
                    Mid.canvas.unloadLevel();
                    Engine.screen = 1;
                    Mid.canvas.changeScreen((byte) 10, (byte) 5);
                    break frame;
                }
                case 8:
                    if (warningStartTime < Engine.gameTime) {
                        warningActive = true;
                        if (warningLevel < 12) {
                            warningLevel += 2;
                        }
                        if (warningY > 137) {
                            warningY -= 2;
                        }
                    }
                    if (warningStartTime + 3000L < Engine.gameTime) {
                        warningActive = false;
                        Engine.nextState = 1;
                        Engine.state = 1;
                    }
                    break frame;
                default:
                    break;
            }
            if (activeLevelMode != -1 && (teleportTime < Engine.gameTime || Drawing.activeCount <= 1)) {
                activeLevelMode = -1;
                Drawing.animationMode = 0;
            }
            if (practice) {

                long scoreIncrement = (Engine.gameTime - lastScoreTick)
                        / 30000L * 30L;
                scoreAccumulator = (int) (scoreAccumulator + scoreIncrement);
                if (scoreIncrement > 0L) {

                    lastScoreTick = Engine.gameTime;
                }
            }
            updateItems();
            updateTimers();
            updateMovement();
            updateLevelSprites();
            player.update();
            updateEffects();
            maybeSpawnItem();
            if (Popup.variant == 1 || Popup.variant == 2 || Popup.variant == 3) {

                for (int k = 0; k < Engine.driftParticles.length; k += 5) {

                    if (Engine.driftParticles[k] == -1 || (Engine.driftParticles[k] < -10240
                            || Engine.driftParticles[k] > 141312
                            || Engine.driftParticles[k + 1] < -10240)) {

                        if (Engine.driftParticles[k] == -1) {

                            Engine.driftParticles[k] = (Math.abs(Engine.random.nextInt()) % 128) << 10;
                            Engine.driftParticles[k + 1] = (Math.abs(Engine.random.nextInt()) % 149) << 10;
                        } else if (Popup.variant == 1) {

                            Engine.driftParticles[k] = -10240;
                            Engine.driftParticles[k + 1] = (Math.abs(Engine.random.nextInt()) % 149) << 10;
                        } else if (Popup.variant == 2) {

                            Engine.driftParticles[k] = 141312;
                            Engine.driftParticles[k + 1] = (Math
                                    .abs(Engine.random.nextInt()) % 149) << 10;
                        } else if (Popup.variant == 3) {

                            Engine.driftParticles[k] = (Math.abs(Engine.random.nextInt()) % 128) << 10;
                            Engine.driftParticles[k + 1] = 162816;
                        }
                        Engine.driftParticles[k + 2] = Math.abs(Engine.random.nextInt()) % 1024 + 2048;
                        Engine.driftParticles[k + 3] = Math.abs(Engine.random.nextInt()) % 4;
                        Engine.driftParticles[k + 4] = Math.abs(Engine.random.nextInt()) % 10000;

                    } else {

                        if (Popup.variant == 0) {
                            continue;
                        }
                        if (Popup.variant == 1) {

                            Engine.driftParticles[k] += Engine.driftParticles[k + 2];
                        } else if (Popup.variant == 2) {
                            Engine.driftParticles[k] -= Engine.driftParticles[k + 2];
                        } else {
                            if (Popup.variant != 3)
                                continue;
                            Engine.driftParticles[k + 1] -= Engine.driftParticles[k + 2];
                        }

                    }
                }
            } else if (Popup.variant == 4) {

                cycleTicks++;

                if (cycleTicks >= 0 && cycleTicks < 500) {
                    steerAngle = -1536;

                } else if (cycleTicks >= 500 && cycleTicks < 1000) {

                    steerAngle = 6144;
                } else if (cycleTicks >= 1000 && cycleTicks < 1500) {
                    steerAngle = 1536;
                } else if (cycleTicks >= 1500 && cycleTicks < 2000) {
                    steerAngle = -6144;

                } else if (cycleTicks >= 2100) {

                    steerAngle = -2048;

                    cycleTicks = 0;
                }
                for (int l = 0; l < Engine.leafParticles.length; l += 7) {

                    if (Engine.leafParticles[l] != -1 && Engine.leafParticles[l + 1] <= 162816) {

                        Engine.leafParticles[l] += Engine.leafParticles[l + 2];
                        if (Engine.leafParticles[l + 6] < 0) {
                            int sway = Engine.leafParticles[l + 6] < -10 ? -10 : Engine.leafParticles[l + 6];
                            Engine.leafParticles[l + 1] += Math.abs(Engine.random.nextInt()) % 20 * sway;
                            Engine.leafParticles[l + 6]++;
                            if ((Engine.leafParticles[l + 6] >= 0)) {

                                Engine.leafParticles[l + 6] = Math.abs(Engine.random.nextInt()) % 100 - 20;
                                if ((Engine.leafParticles[l + 6] < 0))
                                    Engine.leafParticles[l + 6] -= 10;
                            }
                        } else {
                            int sway = Engine.leafParticles[l + 6] > 20 ? 20 : Engine.leafParticles[l + 6];
                            Engine.leafParticles[l + 1] += (Math.abs(Engine.random.nextInt()) % 70 + 10) * sway;
                            Engine.leafParticles[l + 6]--;
                            if ((Engine.leafParticles[l + 6] < 0)) {

                                Engine.leafParticles[l + 6] = Math.abs(Engine.random.nextInt()) % 100 - 20;
                            }
                        }
                        int metodofusion = ((steerAngle - Engine.leafParticles[l + 2]) << 10)
                                / Engine.leafParticles[l + 5];
                        Engine.leafParticles[l + 2] += metodofusion;
                        if (Engine.leafParticles[l + 2] > 0) {
                            Engine.leafParticles[l + 2] -= (turnSpeed << 10) / Engine.leafParticles[l + 5];
                            if (Engine.leafParticles[l + 2] >= 0)
                                continue;
                        } else {
                            if (Engine.leafParticles[l + 2] >= 0)
                                continue;
                            Engine.leafParticles[l + 2] += (turnSpeed << 10) / Engine.leafParticles[l + 5];
                            if (Engine.leafParticles[l + 2] <= 0)
                                continue;
                        }
                        Engine.leafParticles[l + 2] = 0;
                    } else {

                        if (Engine.leafParticles[l] == -1) {

                            Engine.leafParticles[l] = ((Math.abs(Engine.random.nextInt()) % 128) << 12) - 262144;
                            Engine.leafParticles[l + 1] = (Math.abs(Engine.random.nextInt()) % 149) << 10;
                        } else {
                            Engine.leafParticles[l] = ((Math.abs(Engine.random.nextInt()) % 128) << 12) - 131072
                                    - 65536;
                            Engine.leafParticles[l + 1] = -10240;
                        }
                        Engine.leafParticles[l + 2] = 0;
                        Engine.leafParticles[l + 3] = 0;
                        Engine.leafParticles[l + 4] = Math.abs(Engine.random.nextInt()) % 10000;
                        Engine.leafParticles[l + 5] = Math.abs(Engine.random.nextInt()) % 512000 + 10240;
                        Engine.leafParticles[l + 6] = Math.abs(Engine.random.nextInt()) % 100 - 20;
                        if (Engine.leafParticles[l + 6] >= 0)
                            continue;
                        Engine.leafParticles[l + 6] -= 10;
                    }
                }

            }
            if (!practice)
                checkWinCondition();
        }
        updateScoreLevel();
        applyModeChange();
    }

    // Checks the level goal and moves to the cleared state when it is met.
    private void checkWinCondition() {
        if (currentLevel < 0)
            return;
        switch (Engine.state) {

            case 2:
                switch (levelType) {

                    case 0:
                        if (landedCount >=
                                targetLandings) {

                            Engine.nextState = 3;
                            clearTime = Engine.gameTime - levelStartTime;
                            if (restarting)
                                return;
                        }
                        break;
                    case 1:

                        if (levelStartTime + timeLimit <= Engine.gameTime) {

                            Engine.nextState = 3;
                            clearTime = Engine.gameTime - levelStartTime;
                            if (restarting)
                                return;
                        }
                        break;
                    case 2:

                        if (Drawing.spawnedCount == maxLandings && Drawing.activeCount <= 0) {

                            Engine.nextState = 3;
                            clearTime = Engine.gameTime - levelStartTime;
                            if (restarting)
                                return;
                        }
                        break;
                    case 3:

                        if (score >= targetScore) {

                            Engine.nextState = 3;
                            clearTime = Engine.gameTime - levelStartTime;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        return;
    }

    public final void paint(Graphics g) {
        int high;
        switch (Engine.state) {

            case 3:
                drawTrackSprites(g, true);
                return;

            case 5:

                drawTrackSprites(g, false);
                if (practice) {

                    g.setClip(0, 0, 128, 149);
                    Engine.font.drawString(
                            g,
                            new StringBuffer().append(Engine.texts[17]).append(" ").append(score)
                                    .toString(),
                            64, 74, 3);

                    if (score > highScores[currentLevel]) {

                        Engine.font.drawString(g, "NEW SCORE", 64,
                                74 + Engine.font.lineHeight + Engine.font.lineGap,
                                3);
                        return;
                    }
                }
                break;
            default:
                drawTrackSprites(g, true);
                high = 100;

                long time = Engine.gameTime;
                if (Engine.darkActive
                        || (time - Engine.blackoutStart > high && time
                                - Engine.blackoutStart < high * 2)
                        || (time - Engine.blackoutStart > high * 3
                                && time
                                        - Engine.blackoutStart < high * 4)) {

                    long i = time - Engine.blackoutStart
                            - ((long) 50 * high);
                    if (!Engine.darkActive
                            || (i < high)
                            || (i > high * 2 && i < high * 3)
                            || (i > high * 4)) {

                        g.setColor(0x000000);
                        g.fillRect(0, 0, 128, 149);
                    }
                    Engine.drawShade(g);
                    Engine.drawLights(g);
                }
                drawBackground(g);
                break;
        }
    }

    private static void drawBackground(Graphics g) {
        if (!practice && codeStates[1] != -1) {

            Engine.hintArrow.draw(g, 0, Engine.gameTime,
                    player.x, player.y, 0, true);
        }
        player.draw(g);
        Engine.drawEffects(g);
        return;
    }

    private static void drawTrackSprites(Graphics g, boolean left) {
        for (int i = 0; i < obstacleIndices.length; i++) {
            int x = 0 + interpolate(pathPoints[obstacleIndices[i]],
                    pathPoints[obstacleIndices[i] + 2], 0, 1024, 0);
            int y = 0 + interpolate(pathPoints[obstacleIndices[i] + 1],
                    pathPoints[obstacleIndices[i] + 3], 0, 1024, 0);
            Engine.teleportAnimation.draw(g, 0, System.currentTimeMillis(),
                    x, y, 0, true);
            x = 0 + interpolate(pathPoints[obstacleIndices[i] + 2],
                    pathPoints[obstacleIndices[i] + 4], 0, 1024, 0);
            y = 0 + interpolate(pathPoints[obstacleIndices[i] + 3],
                    pathPoints[obstacleIndices[i] + 5], 0, 1024, 0);
            Engine.teleportAnimation.draw(g, 0, System.currentTimeMillis(),
                    x, y, 0, true);
        }

        for (Drawing current = headSprite; current != null; current = current.next) {

            current.draw(g, left);
        }
        return;
    }

    // Advances the animation of every level item.
    private static void updateItems() {
        int size = items.size();
        Entry item;
        for (int i = 0; i < size; i++) {

            (item = (Entry) items.elementAt(i)).update();
        }
        return;
    }

    // Resets the goal animation, timers and pickups used within a level. Called between levels and on death.
    private void resetLevelState() {
        setVisualMode(0);
        nextSpawnTime = -10000L;
        nextEffectTime = -10000L;
        setupLayout();
        if (spawnTimes != null) {

            for (int i = 0; i < spawnCount; i++)
                spawnTimes[i] = -10000L;
        }
        inputFlags = 0;
    }

    // Changes the goal animation row and restarts it. Safe to call every frame.
    private static void setVisualMode(int mode) {
        if (visualMode != mode) {

            visualMode = mode;
            if (Engine.goalSprite != null)
                Engine.goalSprite.restart();
        }
    }

    // Picks the goal animation from how close the last sprite of the chain is to the end of the track.
    private static void updateScoreLevel() {
        int mode;
        switch (visualMode) {

            case 5:
                return;
            case 6:
                if (Engine.goalSprite.isFinished()) {
                    mode = 7;
                    break;
                }
                return;
            case 7:
                return;
            case 8:
                if (Engine.goalSprite.isFinished()) {
                    mode = 0;
                    break;
                }
                return;
            case 9:
                return;
            default:
                if (headSprite != null) {

                    Drawing node2;
                    for (node2 = headSprite; node2.next != null;) {

                        node2 = node2.next;
                    }
                    lastRing = node2;
                    int integerPercent;
                    if ((integerPercent = (lastRing.position + 1) * 100 / trackLength) <= 100
                            && integerPercent > 90) {
                        mode = 4;

                    } else if (integerPercent <= 90
                            && integerPercent > 80) {

                        mode = 3;
                    } else if (integerPercent <= 80
                            && integerPercent > 70) {
                        mode = 2;
                    } else if (integerPercent <= 70
                            && integerPercent > 50) {

                        mode = 1;
                    } else {
                        if (integerPercent > 50)
                            return;
                        mode = 0;
                    }

                    setVisualMode(mode);
                    return;
                }
                mode = 0;
                break;
        }
        setVisualMode(mode);
    }

    public static void drawHud(Graphics g) {
        int startX = pathPoints[pathPoints.length - 2];
        int startY = pathPoints[pathPoints.length - 1];
        switch (visualMode) {
            case 6:
            case 8:
                Engine.goalSprite.draw(g, visualMode, Engine.gameTime,
                        startX, startY, 0, false);
                return;
            default:
                Engine.goalSprite.draw(g, visualMode, Engine.gameTime,
                        startX, startY, 0, true);
                return;
        }
    }

    private void applyModeChange() {
        if (Engine.state != Engine.nextState) {
            Engine.input.clear();
            Engine.state = Engine.nextState;
            switch (Engine.state) {

                case 1:
                    resetRound();
                    return;
                case 3:
                    messageY = 0;
                    effectY = 0;
                    for (int i = 0; i < spawnSlots.length; i++)
                        spawnSlots[i] = lastFrontX;
                    return;
                case 4:
                    codeStates[2] = -1;
                    break;
                default:
                    break;
            }
        }
        return;
    }

    // Shows the hint for entry once, outside practice mode.
    public static void playVoice(int entry, boolean probala) {
        if (!practice) {
            if (codeStates[entry] != -1)
                MenuPanel.open(
                        0, 3, Engine.texts[codeStates[entry]].toCharArray(),
                        Engine.texts[106].toCharArray(), Engine.smallFont,
                        Mid.canvas, 1);
            if (probala)
                codeStates[entry] = -1;
        }
    }

    // Puts the pointer at the end of the path and builds the four corners of its route.
    private static void setupLayout() {
        if (Engine.pointerSprite != null) {
            pointerPos[0] = pathPoints[pathPoints.length - 2];
            pointerPos[1] = pathPoints[pathPoints.length - 1];
            pointerPath[0][0] = pointerPos[0];
            pointerPath[0][1] = pointerPos[1];
            pointerPath[1][0] = ((pointerPos[0] > 64) ? (10) : (84));
            pointerPath[1][1] = pointerPos[1];
            pointerPath[2][0] = pointerPos[0];
            pointerPath[2][1] = pointerPos[1] + 74;
            pointerPath[3][0] = pointerPath[1][0];
            pointerPath[3][1] = pointerPos[1] + 74;
            pointerSlope = (pointerPath[1][1] - pointerPos[1]) / ((pointerPath[1][0] - pointerPos[0]));
        } else {

            pointerPos[1] = 0;
            pointerPos[0] = 0;
        }
        pointerSegment = 1;
    }

    public static void updateTrackScroll() {
        int l = pointerSegment - 1;

        int m = (pointerSegment) == 4 ? 0 : pointerSegment;
        if (pointerPath[m][0] > pointerPath[l][0]) {

            pointerPos[0] += 24;
            pointerPos[1] = pointerPath[l][1]
                    + ((pointerPos[0] - pointerPath[l][0]) * pointerSlope);
            if (pointerPos[0] < pointerPath[m][0] || (pointerSegment) >= 4)
                return;
            pointerSegment++;
            if ((pointerSegment) == 4) {

                pointerSlope = (pointerPath[0][1] - pointerPath[pointerSegment - 1][1])
                        / (pointerPath[0][0] - pointerPath[pointerSegment - 1][0]);
            } else {
                if ((pointerSegment) >= 4)
                    return;
                pointerSlope = (pointerPath[pointerSegment][1] - pointerPath[pointerSegment - 1][1])
                        / (pointerPath[pointerSegment][0] - pointerPath[pointerSegment - 1][0]);
            }

        } else {
            pointerPos[0] -= 24;
            pointerPos[1] = pointerPath[l][1]
                    + ((pointerPos[0] - pointerPath[l][0]) * pointerSlope);

            if (pointerPos[0] > pointerPath[m][0] || (pointerSegment) >= 4)
                return;
            pointerSegment++;
            if ((pointerSegment) == 4) {

                pointerSlope = (pointerPath[0][1] - pointerPath[pointerSegment - 1][1])
                        / (pointerPath[0][0] - pointerPath[pointerSegment - 1][0]);
            } else {
                if ((pointerSegment) >= 4)
                    return;
                pointerSlope = (pointerPath[pointerSegment][1] - pointerPath[pointerSegment - 1][1])
                        / (pointerPath[pointerSegment][0] - pointerPath[pointerSegment - 1][0]);
            }

        }
        return;
    }

    public static void drawHudPoints(Graphics g) {

        Engine.pointerSprite.draw(g, 9, Engine.gameTime, pointerPos[0],
                pointerPos[1], 0, true);
    }

}
