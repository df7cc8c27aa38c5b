package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.playw.bubbleboom.Mid;

public final class GameWorld
{
    public static Vector items;
    public static Vector specialItems;

    public static Ball ball;

    /*
     * Text ids of the hints that are shown once
     */
    public static final int DEFAULT_DECK[] =
        {       247,248,
                248,258};
    public static int[] deck = new int[DEFAULT_DECK.length];
    public static int levelIndex = -1;
    public static int maxLevel = 0;
    public static int unlockedLevel = 0;
    public static int lives;
    public static int trackLength;
    public static int[] pathPoints;
    public static int[] blockers;
    public static boolean restarting;
    public static int tier2Hits;
    public static int tier0Hits;
    public static int tier7Hits;
    public static int tier3Hits;
    public static int tier1Hits;
    public static int[] comboCounts = new int[40];
    public static int[] hitCounts = new int[40];
    public static int bonus;
    public static boolean nextLevelPending;
    public static boolean comboPending = false;
    public static ChainBall spriteHead;
    public Vector spritePool = new Vector();
    public static long phaseEnd;
    public static long pauseEnd;
    public static long levelStart;
    public static boolean waitingTap = false;
    public static boolean showIntro = false;
    public static int fadeStep = 0;
    public static int fadeLimit = 208;
    public long lastSpawn;
    public long effectEnd;
    public long[] enemyTimers;
    public byte[] enemyTypes;
    /*
     * Points earned for each kind of bonus item
     */
    public static final byte[] bombDamage =
    {
        10, 15, 20, 25, 30
    };
    public static long targetScore;
    public static boolean paused;
    public static int levelNumber;
    public static int timeLimitTicks;
    public static long lastTickTime;
    public static long switchTime;
    public static int levelType;
    public static int keyState;
    public long scrollTimer;
    public int scrollOffset;
    public int scrollSpeed;
    public int scrollDelta;
    public int visibleCount;
    public int cameraX;
    public int cameraY;
    public int baseSpeed;
    public int pointCount;
    public int blockerCount;
    public int minSpawn;
    public int spawnGoal;
    public int maxCount;
    public int messageX;
    public int messageY;
    public int messageFade;
    public int scoreLabelX;
    public int scoreLabelY;
    public int scoreFade;
    public int multiplier;
    public static int activeEffect;
    public static int levelKind;
    public static int targetHits;
    public static int hitTally;
    public int maxReached;
    public int targetKind;
    public int enemyCount;
    public int[] enemyPositions;
    /*
     * Track positions of the end-of-level bonus sweep
     */
    public int[] laneTimes = new int[5];
    public int textWidth;
    public static int score;
    public static int[] levelScores = new int[40];
    public static int[] highScores = new int[40];
    /* To keep track of score and combo */
    public int[] labelX = new int[5];
    public int[] labelY = new int[5];
    public int[] labelFade = new int[5];
    public StringBuffer[] labelBuffers = new StringBuffer[5];
    public StringBuffer comboText = new StringBuffer();
    public String messageText;
    public GameCanvas gameCanvas;
    public static boolean endless;
    public static long savedTime;
    public static long pauseDuration;
    public static long pauseStart;
    public static long bonusStart = -1;
    public static long timeDrift = 0;
    public static int windTarget = 0;
    public static int windTicks = 0;
    public int maxStep = 1024;
    public static ChainBall lastSprite = null;
    public static int sfxState;
    public static int[] cursor = new int[2];
    public static int[][] pathSegments = new int[4][2];
    public static int segmentIndex = 0;
    public static int slope = 0;

    public GameWorld(GameCanvas g)
    {
        gameCanvas = g;
        init();
    }

    public GameWorld(GameCanvas g, int idx, boolean en)
    {
        gameCanvas = g;
        endless = en;
        levelIndex = idx;
        init();
    }

    private void init()
    {
        items = new Vector();
        specialItems = new Vector();
        prepareLevel();
        resetPhase();
        GameCanvas.nextState = 1;
        ChainBall.activeCount = 0;
        ChainBall.spawnedCount = 0;
        for (int i = 0; i < 5; i++)
        {
            labelBuffers[i] = new StringBuffer();
        }
        GameCanvas.explosionActive = false;
    }

    public static final int interpolate(int from, int to, long start, long end, long current)
    {
        if (current >= end)
        {
            return to;
        }
        return (int)signedShift((from << 10) + (to - from) * (((current - start) << 10) / (end - start)), 10);
    }

    private static int isqrt(long x)
    {
        long temp = 0, g = 0, b = 0x8000, bshft = 15;
        do
        {
            if (x >= (temp = ((g << 1) + b) << bshft--))
            {
                g += b;
                x -= temp;
            }
        }
        while ((b >>= 1) > 0);
        return (int)g;
    }

    private static int wrapMod(int a, int n)
    {
        if (a < 0)
        {
            return -( -a & (n - 1));
        }
        return a & (n - 1);
    }

    private static long signedShift(long v, int amount)
    {
        if (v < 0)
        {
            return -( -v >> amount);
        }
        return v >> amount;
    }

    private static long distanceSq(int x1, int y1, int x2, int y2)
    {
        return ((x2 - x1) * (x2 - x1)) + ((y2 - y1) * (y2 - y1));
    }

    public static final void clearStats()
    {
        levelIndex = -1;
        maxLevel = 0;
        unlockedLevel = 0;
        lives = 6;
        score = 0;
        int[] comboCounts_ref = comboCounts;
        for (int i = 0; i < 40; i++)
        {
            comboCounts_ref[i] = 0;
        }
        int[] hitCounts_ref = hitCounts;
        for (int i = 0; i < 40; i++)
        {
            hitCounts_ref[i] = 0;
        }
        int[] levelScores_ref = levelScores;
        for (int i = 0; i < 40; i++)
        {
            levelScores_ref[i] = 0;
        }
        int[] highScores_ref = highScores;
        for (int i = 0; i < 40; i++)
        {
            highScores_ref[i] = 0;
        }
        bonus = 0;
        for (int i = 0; i < 60; i++)
        {
            Achievements.unlocked[i] = 0;
        }
        copyDefaultSlots();
    }

    private static void copyDefaultSlots()
    {
        for (int i = 0; i < DEFAULT_DECK.length; i++)
        {
            deck[i] = DEFAULT_DECK[i];
        }
    }

    public static void loadProgress()
    {
        try
        {
            DataInputStream din = Mid.openRecord("gdbbc2");
            if (din != null)
            {
                levelIndex = din.readInt();
                maxLevel = din.readInt();
                unlockedLevel = din.readInt();
                lives = din.readInt();
                int[] v_ref = levelScores;
                for (int idx = 0; idx < 40; idx++)
                {
                    v_ref[idx] = din.readInt();
                }
                int[] iv = highScores;
                for (int il = 0; il < 40; il++)
                {
                    iv[il] = din.readInt();
                }
                int[] sv = comboCounts;
                for (int l = 0; l < 40; l++)
                {
                    sv[l] = din.readInt();
                }
                int[] tv = hitCounts;
                for (int vidx = 0; vidx < 40; vidx++)
                {
                    tv[vidx] = din.readInt();
                }
                bonus = din.readInt();
                for (int vidx = 0; vidx < 60; vidx++)
                {
                    Achievements.unlocked[vidx] = (byte) din.readInt();
                }
                for (int idx = 0; idx < deck.length; idx++)
                {
                    deck[idx] = din.readInt();
                }
                return;
            }
            levelIndex = -1;
            maxLevel = 0;
            unlockedLevel = 0;
            lives = 6;
            for (int idx = 0; idx < 40; idx++)
            {
                levelScores[idx] = 0;
            }
            for (int idx = 0; idx < 40; idx++)
            {
                highScores[idx] = 0;
            }
            for (int idx = 0; idx < 40; idx++)
            {
                comboCounts[idx] = 0;
            }
            for (int idx = 0; idx < 40; idx++)
            {
                hitCounts[idx] = 0;
            }
            bonus = 0;
            for (int idx = 0; idx < 60; idx++)
            {
                Achievements.unlocked[idx] = 0;
            }
            copyDefaultSlots();
            saveProgress();
            return;
        }
        catch (Exception ex)
        {
            levelIndex = -1;
            maxLevel = 0;
            unlockedLevel = 0;
            lives = 6;
            score = 0;
            for (int idx = 0; idx < 40; idx++)
            {
                levelScores[idx] = 0;
            }
            for (int idx = 0; idx < 40; idx++)
            {
                highScores[idx] = 0;
            }
            for (int idx = 0; idx < 40; idx++)
            {
                comboCounts[idx] = 0;
            }
            for (int idx = 0; idx < 40; idx++)
            {
                hitCounts[idx] = 0;
            }
            bonus = 0;
            for (int idx = 0; idx < 60; idx++)
            {
                Achievements.unlocked[idx] = 0;
            }
            copyDefaultSlots();
            saveProgress();
        }
    }

    public static final void saveProgress()
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(levelIndex);
            if (!endless)
            {
                if (levelIndex > maxLevel)
                {
                    maxLevel = levelIndex;
                }
            }
            dos.writeInt(maxLevel);
            if (maxLevel > unlockedLevel)
            {
                unlockedLevel = maxLevel;
            }
            dos.writeInt(unlockedLevel);
            dos.writeInt(lives);
            int[] levelScores_ref = levelScores;
            for (int j = 0; j < 40; j++)
            {
                dos.writeInt(levelScores_ref[j]);
            }
            int[] highScores_ref = highScores;
            for (int j = 0; j < 40; j++)
            {
                dos.writeInt(highScores_ref[j]);
            }
            int[] comboCounts_ref = comboCounts;
            for (int j = 0; j < 40; j++)
            {
                dos.writeInt(comboCounts_ref[j]);
            }
            int[] hitCounts_ref = hitCounts;
            for (int j = 0; j < 40; j++)
            {
                dos.writeInt(hitCounts_ref[j]);
            }
            dos.writeInt(bonus);
            for (int j = 0; j < 60; j++)
            {
                dos.writeInt(Achievements.unlocked[j]);
            }
            for (int j = 0; j < deck.length; j++)
            {
                dos.writeInt(deck[j]);
            }
            Mid.saveRecord("gdbbc2", baos);
            dos.close();
            baos.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void startLevel(int n)
    {
        GameCanvas.loading = true;
        GameCanvas.loadSteps = 50;
        GameCanvas.loadProgress = 0;
        Mid.canvas.refresh();
        GameCanvas.fireAnimation = null;
        GameCanvas.flowerAnimation = null;
        GameCanvas.iceAnimation = null;
        GameCanvas.switchAnimation = null;
        GameCanvas.fadeAnimation = null;
        GameCanvas.teleportAnimation = null;
        GameCanvas.leavesAnimation = null;
        Ball.direction = LevelData.directions[n];
        if (Ball.direction == 4)
        {
            GameCanvas.leavesAnimation = new Animation(GameCanvas.loadResource("Leaves.ajo"), -1, true);
            LoadingProgress.step();
        }
        resetTimers();
        GameCanvas.darknessTime = 0;
        GameCanvas.goalText = null;
        minSpawn = 20;
        spawnGoal = 0;
        maxCount = -1;
        Mid.canvas.refresh();
        try
        {
            ByteArrayInputStream bais = new ByteArrayInputStream(GameCanvas.loadResource(new StringBuffer(
                                                                       "level").append(n).append(".dat").toString()));
            DataInputStream dis = new DataInputStream(bais);
            levelNumber = dis.readByte();
            levelType = dis.readByte();
            GameCanvas.levelTitle = new StringBuffer(GameCanvas.texts[43]).append(" ").append(
                n + 1).toString();
            Mid.canvas.refresh();
            switch (levelType)
            {
                case 0:
                    levelKind = dis.readByte();
                    targetHits = dis.readInt();
                    GameCanvas.goalText = GameCanvas.formatText(52, targetHits,
                                        GameCanvas.texts[61 +
                                                                  levelKind]);
                    break;
                case 1:
                    int seconds = dis.readInt();
                    timeLimitTicks = seconds * 1024;
                    GameCanvas.goalText = GameCanvas.formatText(50, seconds, null);
                    break;
                case 2:
                    maxCount = dis.readInt();
                    if (minSpawn > maxCount)
                    {
                        minSpawn = maxCount;
                    }
                    GameCanvas.goalText = GameCanvas.texts[51];
                    break;
                case 3:
                    spawnGoal = dis.readInt();
                    GameCanvas.goalText = GameCanvas.formatText(53, spawnGoal, null);
                    break;
                default:
                    break;
            }
            pointCount = dis.readShort();
            pathPoints = new int[pointCount << 1];
            for (int i = 0; i < pathPoints.length; i += 2)
            {
                pathPoints[i] = dis.readShort() * 176 / 176;
                pathPoints[i + 1] = (dis.readShort() - 24) * 184 / 184 + 24;
            }
            blockerCount = dis.readShort();
            if (blockerCount > 0)
            {
                GameCanvas.teleportAnimation = new Animation(GameCanvas.loadResource("Teleport.ajo"), -1, true);
                LoadingProgress.step();
            }
            blockers = new int[blockerCount];
            for (int i = 0; i < blockers.length; i++)
            {
                blockers[i] = dis.readShort();
            }
            Mid.canvas.refresh();
            enemyCount = dis.readShort();
            enemyPositions = new int[enemyCount << 1];
            enemyTimers = new long[enemyCount];
            enemyTypes = new byte[enemyCount];
            for (int i = 0, l = 0; i < enemyCount; i++, l += 2)
            {
                enemyPositions[l] = dis.readShort() * 176 / 176;
                enemyPositions[l + 1] = (dis.readShort() - 24) * 184 / 184 + 24;
            }
            GameCanvas.darkness = false;
            short itemCount = dis.readShort();
            for (int i = 0; i < itemCount; i++)
            {
                short kind = dis.readShort();
                int ax = dis.readShort() * 176 / 176;
                int ay = (dis.readShort() - 24) * 184 / 184 + 24;
                int bx = dis.readShort() * 176 / 176;
                int by = (dis.readShort() - 24) * 184 / 184 + 24;
                int vx = dis.readShort() * 176 / 176;
                int vy = (dis.readShort() - 24) * 184 / 184 + 24;
                short frame = dis.readShort();
                Obstacle item = null;
                switch (kind)
                {
                    case 1:
                        if (GameCanvas.fireAnimation == null)
                        {
                            GameCanvas.fireAnimation = new Animation(GameCanvas.loadResource("Obs_fire.ajo"), -1, true);
                            LoadingProgress.step();
                        }
                        item = new Obstacle(kind, ax, ay, bx, by, vx, vy, frame, GameCanvas.fireAnimation);
                        break;
                    case 4:
                        if (GameCanvas.fireAnimation == null)
                        {
                            GameCanvas.fireAnimation = new Animation(GameCanvas.loadResource("Obs_fire.ajo"), -1, true);
                            LoadingProgress.step();
                        }
                        item = new Obstacle(kind, ax, ay, bx, by, vx, vy, frame, GameCanvas.fireAnimation);
                        break;
                    case 8:
                        if (GameCanvas.flowerAnimation == null)
                        {
                            GameCanvas.flowerAnimation = new Animation(GameCanvas.loadResource("CC_flower.ajo"), -1, true);
                            LoadingProgress.step();
                        }
                        item = new Obstacle(kind, ax, ay, bx, by, vx, vy, frame, GameCanvas.flowerAnimation);
                        break;
                    case 9:
                        if (GameCanvas.iceAnimation == null)
                        {
                            GameCanvas.iceAnimation = new Animation(GameCanvas.loadResource("Speeder_Ice.ajo"), -1, true);
                            LoadingProgress.step();
                        }
                        item = new Obstacle(kind, ax, ay, bx, by, vx, vy, frame, GameCanvas.iceAnimation);
                        break;
                    case 10:
                        if (GameCanvas.switchAnimation == null)
                        {
                            GameCanvas.switchAnimation = new Animation(GameCanvas.loadResource("switch.ajo"), -1, true);
                            LoadingProgress.step();
                        }
                        item = new Obstacle(kind, ax, ay, bx, by, vx, vy, frame, GameCanvas.switchAnimation);
                        GameCanvas.darkness = false;
                        GameCanvas.darknessTime = GameCanvas.gameTime + 2000;
                        break;
                    case 11:
                        if (GameCanvas.fadeAnimation == null)
                        {
                            GameCanvas.fadeAnimation = new Animation(GameCanvas.loadResource("Fade.ajo"), -1, true);
                            LoadingProgress.step();
                        }
                        item = new Obstacle(kind, ax, ay, bx, by, vx, vy, frame, GameCanvas.fadeAnimation);
                        break;
                    default:
                        break;
                }
                if (item != null)
                {
                    if (item.type == 11)
                    {
                        specialItems.addElement(item);
                    }
                    items.addElement(item);
                }
                Mid.canvas.refresh();
            }
            dis.close();
            bais.close();
        }
        catch (IOException e2)
        {
            e2.printStackTrace();
        }
        trackLength = (pointCount - 1) * 11;
        visibleCount = trackLength / 15 + 2;
        scrollOffset = (8 + (n >> 3)) * 30;
        scrollTimer = lastTickTime;
        GameCanvas.loadProgress = GameCanvas.loadSteps;
        Mid.canvas.refresh();
        GameCanvas.loading = false;
    }

    public static void resetTimers()
    {
        int[] particles_ref = GameCanvas.particles;
        for (int i = 0; i < particles_ref.length; i++)
        {
            particles_ref[i] = -1;
        }
        int[] leaves_ref = GameCanvas.leaves;
        for (int i = 0; i < leaves_ref.length; i++)
        {
            leaves_ref[i] = -1;
        }
        windTarget = 0;
        windTicks = 0;
        GameCanvas.darkness = false;
        activeEffect = -1;
        bonusStart = -1;
        timeDrift = 0;
    }

    private void prepareLevel()
    {
        score = 0;
        tier2Hits = 0;
        tier0Hits = 0;
        tier7Hits = 0;
        tier3Hits = 0;
        tier1Hits = 0;
        for (int i = 0; i < spritePool.size(); i++)
        {
            ChainBall s = (ChainBall)spritePool.elementAt(i);
            s.release();
        }
        spritePool.removeAllElements();
        if (nextLevelPending)
        {
            restarting = true;
            GameCanvas.goalText = "";
            GameCanvas.levelTitle = "";
            if (endless)
            {
                // endless mode locked to current level
            }
            else
            {
                levelIndex++;
            }
            saveProgress();
            items.removeAllElements();
            specialItems.removeAllElements();
            if (endless)
            {
            }
            startLevel(levelIndex);
            resetBall();
            nextLevelPending = false;
            if (spritePool.capacity() < visibleCount)
            {
                int need = visibleCount - spritePool.size();
                for (int i = 0; i < need; i++)
                {
                    ChainBall s = new ChainBall(6, 0, 0, ball.x, ball.y, -1);
                    spritePool.insertElementAt(s, 0);
                }
            }
        }
        for (int i = 0; i < enemyCount; i++)
        {
            enemyTimers[i] = 0;
            enemyTypes[i] = 0;
        }
        targetScore = score + spawnGoal;
        hitTally = 0;
        scrollSpeed = 0;
        ChainBall.spawnedCount = 0;
        ChainBall.activeCount = 0;
        baseSpeed = 1200;
        spriteHead = null;
        activeEffect = -1;
        multiplier = 1;
        messageY = 0;
        messageFade = 0;
        scoreLabelY = 0;
        scoreFade = 0;
        for (int i = 0; i < labelY.length; i++)
        {
            labelY[i] = 0;
            labelFade[i] = 0;
        }
        textWidth = 0;
        GameCanvas.background = null;
        GameCanvas.backgroundName = new StringBuffer("bg_").append(levelNumber + 1).append(
                    ".png");
        GameCanvas.background = GameCanvas.loadImage(GameCanvas.backgroundName.toString());
        resetPhase();
        if (endless)
        {
            GameCanvas.nextState = 1;
            GameCanvas.state = 1;
        }
        else
        {
            GameCanvas.state = 8;
            GameCanvas.nextState = 8;
        }
        levelStart = GameCanvas.gameTime;
        fadeStep = 0;
        fadeLimit = 208;
    }

    private void maybeSpawnEnemy()
    {
        if (enemyCount > 0 && GameCanvas.random.nextInt() % 1000 >= 999)
        {
            int idx = Math.abs(GameCanvas.random.nextInt() % enemyCount);
            if (enemyTimers[idx] < GameCanvas.gameTime)
            {
                enemyTimers[idx] = GameCanvas.gameTime + 30000;
                enemyTypes[idx] = (byte)(Math.abs(GameCanvas.random.nextInt()) % 5);
            }
        }
    }

    public static final void resetBall()
    {
        if (ball == null)
        {
            ball = new Ball();
        }
        ball.reset();
        keyState = 0;
    }

    private boolean checkSprite(ChainBall s, int pos)
    {
        if (GameCanvas.nextState == 5)
        {
            return true;
        }
        if (pos < 0)
        {
            s.release();
            return false;
        }
        if (pos >= trackLength)
        {
            if (!GameCanvas.invincible)
            {
                GameCanvas.nextState = 5;
                GameCanvas.input.clear();
                setSfx(6);
                gameCanvas.playSound(GameCanvas.loseSound, 0, false);
            }
            else
            {
                s.release();
            }
            return false;
        }
        return true;
    }

    private static void chainSprites(ChainBall s, ChainBall prev, int adjust)
    {
        if (s.state == 5 || s.mode == 5)
        {
            return;
        }
        if (s.state == 6 || s.mode == 6)
        {
            return;
        }
        if (prev == null || (prev.color != s.color && prev.color != -1 && s.color != -1) || (prev.previous != null && (prev.previous.state == 5 || prev.previous.mode == 5)))
        {
            s.mode = 2;
            return;
        }
        s.mode = 3;
        bonusStart = System.currentTimeMillis();
        ChainBall.reverse = 1;
        int top = s.position;
        ChainBall p = s.next;
        while (p != null && p.state != 5 && p.mode != 5)
        {
            if (Math.abs(p.position - top) > 15 + adjust + 2)
            {
                break;
            }
            p.mode = 4;
            top = p.position;
            p = p.next;
        }
    }

    private int updateSprite(ChainBall s, boolean collision)
    {
        int a = -1;
        s.state = 5;
        s.mode = 5;
        s.animation.reset();
        if (collision && s.bonus != -1)
        {
            a = s.bonus;
            switch (s.bonus)
            {
                case 0:
                    activeEffect = a;
                    effectEnd = GameCanvas.gameTime + 10000;
                    messageText = GameCanvas.texts[55];
                    messageX = calculateDamageOffset(messageText, s.x, true);
                    messageY = s.y;
                    if (!endless)
                    {
                        hitCounts[levelIndex]++;
                        tier0Hits++;
                        if (tier0Hits == 5)
                        {
                            Achievements.unlock(174);
                        }
                    }
                    break;
                case 1:
                    messageText = GameCanvas.texts[56];
                    messageX = calculateDamageOffset(messageText, s.x, true);
                    messageY = s.y;
                    if (lives < 9)
                    {
                        lives++;
                    }
                    if (!endless)
                    {
                        hitCounts[levelIndex]++;
                        tier1Hits++;
                        if (tier1Hits == 5)
                        {
                            Achievements.unlock(177);
                        }
                    }
                    break;
                case 2:
                    activeEffect = a;
                    effectEnd = GameCanvas.gameTime + 10000;
                    messageText = GameCanvas.texts[57];
                    messageX = calculateDamageOffset(messageText, s.x, true);
                    messageY = s.y;
                    if (!endless)
                    {
                        hitCounts[levelIndex]++;
                        tier2Hits++;
                        if (tier2Hits == 5)
                        {
                            Achievements.unlock(173);
                        }
                    }
                    break;
                case 3:
                    ball.color = -1;
                    if (!endless)
                    {
                        hitCounts[levelIndex]++;
                        tier3Hits++;
                        if (tier3Hits == 5)
                        {
                            Achievements.unlock(176);
                        }
                    }
                    break;
                case 4:
                    if (multiplier < 2)
                    {
                        multiplier = 2;
                    }
                    if (!endless)
                    {
                        hitCounts[levelIndex]++;
                    }
                    break;
                case 5:
                    if (multiplier < 3)
                    {
                        multiplier = 3;
                    }
                    if (!endless)
                    {
                        hitCounts[levelIndex]++;
                    }
                    break;
                case 6:
                    if (multiplier < 4)
                    {
                        multiplier = 4;
                    }
                    if (!endless)
                    {
                        hitCounts[levelIndex]++;
                    }
                    break;
                case 7:
                    messageText = GameCanvas.texts[58];
                    messageX = calculateDamageOffset(messageText, s.x, true);
                    messageY = s.y;
                    ball.color = -2;
                    if (!endless)
                    {
                        hitCounts[levelIndex]++;
                        tier7Hits++;
                        if (tier7Hits == 5)
                        {
                            Achievements.unlock(175);
                        }
                    }
                    break;
                case 8:
                    messageText = GameCanvas.texts[59];
                    messageX = calculateDamageOffset(messageText, s.x, true);
                    messageY = s.y;
                    ball.color = -3;
                    if (!endless)
                    {
                        hitCounts[levelIndex]++;
                    }
                    break;
                default:
                    break;
            }
        }
        if (s.color == levelKind)
        {
            hitTally++;
        }
        return a;
    }

    private int calculateDamageOffset(String str, int centerX, boolean removeDigits)
    {
        int total;
        if (removeDigits)
        {
            short[][] info = GameCanvas.font.wrap(str.toCharArray(), 176);
            total = info[0][LineMetrics.WIDTH];
            for (int i = 1; i < info.length; i++)
            {
                if (info[i][LineMetrics.WIDTH] > total)
                {
                    total = info[i][LineMetrics.WIDTH];
                }
            }
            textWidth = total;
            int x = centerX - (total >> 1);
            if (x < 0)
            {
                x = 0;
            }
            else if (total > 175 - x)
            {
                x = 175 - total;
            }
            return x;
        }
        short[][] info = GameCanvas.font.wrap(str.toCharArray(),
                                  Integer.MAX_VALUE);
        total = info[0][LineMetrics.WIDTH];
        int half = total >> 1;
        if (centerX - half < 0)
        {
            return half;
        }
        if (half > 175 - centerX)
        {
            return 175 - half;
        }
        return centerX;
    }

    private int findFreeLabel()
    {
        int[] labelY_ref = labelY;
        int smallest = labelY_ref[0];
        int idx = 0;
        for (int i = 1; i < 5 && smallest > 0; i++)
        {
            int v = labelY_ref[i];
            if (v < smallest)
            {
                smallest = v;
                idx = i;
            }
        }
        return idx;
    }

    private static int comboWeight(int index)
    {
        if (index < 3)
        {
            return 1;
        }
        return 1 << (index - 2);
    }

    private static void addScore(int delta)
    {
        score += delta;
        if (score > 999999)
        {
            score = 999999;
        }
    }

    private void onSpriteHit(ChainBall s, boolean allowCombo)
    {
        ChainBall hi = s;
        ChainBall lo = s;
        int kind = s.color;
        int subScore = 0;
        int len = 0;
        if (!allowCombo)
        {
            multiplier = 1;
        }
        else
        {
            comboPending = true;
            multiplier++;
            if (!endless)
            {
                comboCounts[levelIndex]++;
                if (comboCounts[levelIndex] == 2)
                {
                    Achievements.unlock(164);
                }
                else if (comboCounts[levelIndex] == 4)
                {
                    Achievements.unlock(165);
                }
                else if (comboCounts[levelIndex] == 6)
                {
                    Achievements.unlock(166);
                }
                else if (comboCounts[levelIndex] == 10)
                {
                    Achievements.unlock(167);
                }
            }
        }
        while ((lo = lo.next) != null && (lo.color == kind || lo.color == -1))
        {
            updateSprite(lo, true);
            subScore += comboWeight(len++);
        }
        if (lo != null && lo.state == 4)
        {
            lo.state = 0;
        }
        while ((hi = hi.previous) != null && (hi.color == kind || hi.color == -1))
        {
            updateSprite(hi, true);
            subScore += comboWeight(len++);
        }
        updateSprite(s, true);
        int delta = subScore + comboWeight(len);
        int points = delta * multiplier;
        addScore(points);
        int idx = findFreeLabel();
        StringBuffer buf = labelBuffers[idx];
        buf.delete(0, buf.length());
        buf.append(points);
        labelX[idx] = calculateDamageOffset(buf.toString(), s.x,
                                            false);
        labelY[idx] = s.y;
        if (multiplier > 1)
        {
            comboText.delete(0, comboText.length());
            comboText.append("x").append(multiplier);
            scoreLabelX = labelX[idx];
            scoreLabelY = labelY[idx];
        }
        if (comboPending)
        {
            setSfx(8);
            comboPending = false;
        }
        if (activeEffect == 0)
        {
            s = spriteHead;
            while (s != null)
            {
                if (s.state != 5 && s.mode != 5)
                {
                    s.state = 8;
                    s.effectEnd = effectEnd;
                    s.effectFrame = 0;
                }
                s = s.next;
            }
        }
    }

    private void handleSpriteEvent(ChainBall s, boolean shadowHit)
    {
        ChainBall p;
        ChainBall p0;
        switch (s.color)
        {
            case -3:
                p = spriteHead;
                while (p != null)
                {
                    if ((p == s || p.color == targetKind) &&
                            p.state != 5 &&
                            p.mode != 5)
                    {
                        updateSprite(p, false);
                    }
                    p = p.next;
                }
                phaseEnd = GameCanvas.gameTime + 1000;
                pauseEnd = GameCanvas.gameTime + 750;
                resetCursor();
                setSfx(8);
                break;
            case -2:
                p0 = spriteHead;
                while (p0 != null)
                {
                    if (distanceSq(s.x, s.y, p0.x, p0.y) <
                            900 &&
                            p0.state != 5 &&
                            p0.mode != 5)
                    {
                        updateSprite(p0, false);
                    }
                    p0 = p0.next;
                }
                phaseEnd = GameCanvas.gameTime + 1000;
                GameCanvas.explosionActive = true;
                GameCanvas.explosionX = s.x;
                GameCanvas.explosionY = s.y;
                comboText.delete(0, comboText.length());
                comboText.append(GameCanvas.texts[60]);
                scoreLabelX = calculateDamageOffset(comboText.toString(),
                                                    s.x, false);
                scoreLabelY = s.y;
                break;
            case -1:
                p = s.next;
                if (p != null)
                {
                    s.color = p.color;
                    if (tryChain(s, shadowHit))
                    {
                        return;
                    }
                }
                p = s.previous;
                if (p != null)
                {
                    s.color = p.color;
                    if (tryChain(s, shadowHit))
                    {
                        return;
                    }
                }
                s.color = -1;
                break;
            default:
                tryChain(s, shadowHit);
                break;
        }
    }

    private static int adjustForBlockers(int fromIdx, int toIdx)
    {
        int dist = fromIdx - toIdx;
        int entrance = (fromIdx / 11) << 1;
        int exit = (toIdx / 11) << 1;
        if (exit < 0 || entrance >= pathPoints.length - 2)
        {
            return dist;
        }
        for (int i = 0; i < blockers.length; i++)
        {
            if (entrance < blockers[i])
            {
                continue;
            }
            if (exit > blockers[i])
            {
                continue;
            }
            dist -= 11;
        }
        return dist;
    }

    private boolean tryChain(ChainBall s, boolean shadowHit)
    {
        int len = 1;
        int kind = s.color;
        int prev = s.position;
        int adjust = Math.abs(scrollDelta) + 7 + 3;
        ChainBall p = s.next;
        while (p != null && (p.color == kind || p.color == -1))
        {
            int cur = p.position;
            if (adjustForBlockers(cur, prev) > 15 + adjust)
            {
                break;
            }
            if (len >= 3)
            {
                break;
            }
            prev = cur;
            p = p.next;
            len++;
        }
        prev = s.position;
        p = s.previous;
        while (p != null && (p.color == kind || p.color == -1))
        {
            int cur = p.position;
            if (adjustForBlockers(prev, cur) > 15 + adjust)
            {
                break;
            }
            if (len >= 3)
            {
                break;
            }
            prev = cur;
            p = p.previous;
            len++;
        }
        if (len >= 3)
        {
            onSpriteHit(s, shadowHit);
            return true;
        }
        return false;
    }

    private int findPooledSprite()
    {
        for (int i = 0; i < spritePool.size(); i++)
        {
            ChainBall p = (ChainBall)spritePool.elementAt(i);
            if (p.state == 6)
            {
                return i;
            }
        }
        return -1;
    }

    private void spawnSprite(int typeKind, int pos)
    {
        if (ChainBall.activeCount >= visibleCount)
        {
            return;
        }
        int idx = findPooledSprite();
        ChainBall s;
        if (idx == -1)
        {
            s = new ChainBall(1, typeKind, pos, ball.x, ball.y, -1);
            spritePool.insertElementAt(s, 0);
        }
        else
        {
            s = (ChainBall)spritePool.elementAt(idx);
            s.init(1, typeKind, pos, ball.x, ball.y, -1);
        }
        ChainBall p = spriteHead;
        if (p == null)
        {
            spriteHead = s;
            return;
        }
        if (p.position >= pos)
        {
            s.next = p;
            p.previous = s;
            spriteHead = s;
            return;
        }
        while (p.next != null)
        {
            if (p.next.position >= pos)
            {
                break;
            }
            p = p.next;
        }
        s.next = p.next;
        if (p.next != null)
        {
            p.next.previous = s;
        }
        s.previous = p;
        p.next = s;
    }

    private static boolean rollChance()
    {
        switch (levelIndex / 5)
        {
            case 0:
                if (Math.abs(GameCanvas.random.nextInt()) % 100 > 30)
                {
                    return false;
                }
                else
                {
                    return true;
                }
            case 1:
                if (Math.abs(GameCanvas.random.nextInt()) % 100 > 25)
                {
                    return false;
                }
                else
                {
                    return true;
                }
            case 2:
                if (Math.abs(GameCanvas.random.nextInt()) % 100 > 20)
                {
                    return false;
                }
                else
                {
                    return true;
                }
            case 3:
                if (Math.abs(GameCanvas.random.nextInt()) % 100 > 19)
                {
                    return false;
                }
                else
                {
                    return true;
                }
            case 4:
                if (Math.abs(GameCanvas.random.nextInt()) % 100 > 18)
                {
                    return false;
                }
                else
                {
                    return true;
                }
            case 5:
                if (Math.abs(GameCanvas.random.nextInt()) % 100 > 17)
                {
                    return false;
                }
                else
                {
                    return true;
                }
            case 6:
                if (Math.abs(GameCanvas.random.nextInt()) % 100 > 16)
                {
                    return false;
                }
                else
                {
                    return true;
                }
        }
        if (Math.abs(GameCanvas.random.nextInt()) % 100 > 15)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    private void spawnNext()
    {
        int k;
        if (spriteHead != null && rollChance())
        {
            k = spriteHead.color;
        }
        else
        {
            k = kindCount();
            k = Math.abs(GameCanvas.random.nextInt() % k);
        }
        spawnKind(k);
    }

    public static int kindCount()
    {
        int kinds = 6;
        if (!endless)
        {
            if (levelIndex <= 2)
            {
                kinds -= 2;
            }
            else if (levelIndex <= 5)
            {
                kinds--;
            }
        }
        return kinds;
    }

    private void spawnKind(int typeKind)
    {
        if (ChainBall.activeCount >= visibleCount - 1)
        {
            return;
        }
        if (!endless && (maxCount != -1 && ChainBall.spawnedCount >= maxCount))
        {
            return;
        }
        int axis = -1;
        if (Math.abs(GameCanvas.random.nextInt() % 100) <= 5)
        {
            int roll = Math.abs(GameCanvas.random.nextInt() % 100);
            if (roll < 17)
            {
                axis = 2;
            }
            else if (roll < 34)
            {
                axis = 0;
            }
            else if (roll > 38 && roll < 40)
            {
                if (!endless)
                {
                    axis = 1;
                }
            }
            else
            {
                axis = roll < 53 ? 4 : (roll < 60 ? 5 : (roll < 65 ? 6 : (roll < 80 ? 3 : (roll < 82 ? 7 : 8))));
            }
        }
        int idx = findPooledSprite();
        ChainBall s;
        if (idx == -1)
        {
            s = new ChainBall(0, typeKind, 0, 0, 0, axis);
            spritePool.insertElementAt(s, 0);
        }
        else
        {
            s = (ChainBall)spritePool.elementAt(idx);
            s.init(0, typeKind, 0, 0, 0, axis);
        }
        if (spriteHead != null)
        {
            spriteHead.previous = s;
            s.next = spriteHead;
        }
        spriteHead = s;
        lastSpawn = GameCanvas.gameTime;
    }

    public static void pauseGame()
    {
        if (GameCanvas.appState != 2 || paused)
        {
            return;
        }
        pauseStart = System.currentTimeMillis();
        savedTime = GameCanvas.gameTime;
        if (GameCanvas.appState != 1)
        {
            GameCanvas.appState = 1;
            Mid.canvas.setScreen((byte)7, (byte)1);
        }
        paused = true;
    }

    public final static void resumeGame()
    {
        if (!paused)
        {
            return;
        }
        paused = false;
        keyState = 0;
        pauseDuration = System.currentTimeMillis() - pauseStart;
        GameCanvas.gameTime = savedTime;
        GameCanvas.appState = 2;
        GameCanvas.state = 2;
        GameCanvas.nextState = 2;
    }

    public final void processInput()
    {
        int count = 0;
        while (GameCanvas.input.hasKeys)
        {
            count++;
            if (count > 3)
            {
                GameCanvas.input.clear();
                break;
            }
            char key = GameCanvas.input.nextKey();
            switch (GameCanvas.input.eventType)
            {
                case 0:
                    if (GameCanvas.state == 3)
                    {
                        if (key == '\u0002' ||
                                key == '5')
                        {
                            while (spriteHead != null)
                            {
                                spriteHead.release();
                            }
                            for (int j = laneTimes[laneTimes.length - 1]; j < trackLength; j++)
                            {
                                if (j >= maxReached + 30)
                                {
                                    maxReached = j;
                                    addScore(10);
                                }
                            }
                            Achievements.unlock(163);
                            GameCanvas.nextState = 4;
                        }
                    }
                    else if (GameCanvas.state == 5)
                    {
                        if (key == '\u0002' ||
                                key == '5')
                        {
                            while (spriteHead != null)
                            {
                                spriteHead.release();
                            }
                        }
                    }
                    else if (GameCanvas.state == 8)
                    {
                        if (key == '\u0002' ||
                                key == '5')
                        {
                            if (waitingTap)
                            {
                                GameCanvas.nextState = 1;
                                GameCanvas.state = 1;
                                waitingTap = false;
                                showIntro = true;
                            }
                        }
                    }
                    else if (GameCanvas.nextState == 4)
                    {
                        if (key == '\0' ||
                                key == '5' ||
                                key == '\u0002')
                        {
                            if (levelIndex == 9 || levelIndex == 19 || levelIndex == 29)
                            {
                                maxLevel = levelIndex + 1;
                                saveProgress();
                                Mid.canvas.suspend();
                                resetPhase();
                                Mid.canvas.resetScreen();
                                GameCanvas.appState = 1;
                                Mid.canvas.setScreen((byte)11, (byte)5);
                                GameCanvas.chapter = maxLevel / 10;
                                GameCanvas.resetMenu();
                                GameCanvas.showChapter(GameCanvas.chapter);
                            }
                            else if (levelIndex >= 39)
                            {
                                GameCanvas.nextState = 6;
                            }
                            else
                            {
                                nextLevelPending = true;
                                showIntro = true;
                                GameCanvas.nextState = 1;
                            }
                        }
                    }
                    else
                    {
                        switch (key)
                        {
                            case '\u0001':
                                keyState &= ~0x1;
                                keyState &= ~0x2;
                                keyState &= ~0x4;
                                keyState &= ~0x8;
                                keyState &= ~0x10;
                                keyState &= ~0x20;
                                keyState &= ~0x400;
                                keyState &= ~0x800;
                                pauseGame();
                                break;
                            case '\u0002':
                            case '5':
                                keyState |= 0x10;
                                keyState &= ~0x4;
                                keyState &= ~0x8;
                                keyState &= ~0x2;
                                keyState &= ~0x1;
                                break;
                            case '\u0003':
                            case '4':
                                keyState |= 0x8;
                                keyState &= ~0x2;
                                keyState &= ~0x4;
                                break;
                            case '\u0004':
                            case '6':
                                keyState |= 0x2;
                                keyState &= ~0x8;
                                keyState &= ~0x4;
                                break;
                            case '\u0005':
                            case '2':
                                keyState |= 0x1;
                                keyState &= ~0x4;
                                break;
                            case '\u0006':
                            case '8':
                                keyState |= 0x4;
                                keyState &= ~0x1;
                                break;
                            case '#':
                                keyState |= 0x400;
                                if (GameCanvas.cheats)
                                {
                                    ball.color = ball.randomColor();
                                    ball.nextColor =
                                        ball.randomColor();
                                }
                                break;
                            case '*':
                                keyState |= 0x800;
                                if (GameCanvas.cheats)
                                {
                                    GameCanvas.invincible = true;
                                }
                                break;
                            case '0':
                                keyState |= 0x20;
                                break;
                            case '1':
                                if (GameCanvas.cheats)
                                {
                                    GameCanvas.debugMode =
                                        !GameCanvas.debugMode;
                                }
                                break;
                            case '7':
                                if (GameCanvas.cheats)
                                {
                                    GameCanvas.nextState = 3;
                                    gameCanvas.playSound(
                                        GameCanvas.winSound, 0,
                                        false);
                                }
                                break;
                            case '9':
                                if (GameCanvas.cheats)
                                {
                                    GameCanvas.nextState = 5;
                                    setSfx(6);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 1:
                    switch (key)
                    {
                        case '\u0002':
                        case '5':
                            keyState &= ~0x10;
                            break;
                        case '\u0003':
                        case '4':
                            keyState &= ~0x8;
                            break;
                        case '\u0004':
                        case '6':
                            keyState &= ~0x2;
                            break;
                        case '\u0005':
                        case '2':
                            keyState &= ~0x1;
                            break;
                        case '\u0006':
                        case '8':
                            keyState &= ~0x4;
                            break;
                        case '#':
                            keyState &= ~0x400;
                            break;
                        case '*':
                            keyState &= ~0x800;
                            break;
                        case '0':
                            keyState &= ~0x20;
                            break;
                        case '1':
                            keyState &= ~0x1;
                            keyState &= ~0x8;
                            break;
                        case '3':
                            keyState &= ~0x1;
                            keyState &= ~0x2;
                            break;
                        case '7':
                            keyState &= ~0x4;
                            keyState &= ~0x8;
                            break;
                        case '9':
                            keyState &= ~0x4;
                            keyState &= ~0x2;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        for (int bit = 1; bit <= 2048; bit <<= 1)
        {
            if ((keyState & bit) == 0)
            {
                continue;
            }
            switch (bit)
            {
                case 1:
                    if (Ball.direction != 0 && Ball.direction != 4)
                    {
                        cameraY = -9000;
                    }
                    break;
                case 2:
                    if (Ball.direction != 2)
                    {
                        cameraX = 6000;
                    }
                    break;
                case 4:
                    if (Ball.direction != 3)
                    {
                        cameraY = 9000;
                    }
                    break;
                case 8:
                    if (Ball.direction != 1)
                    {
                        cameraX = -6000;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void updateTargets()
    {
        long bestDist = Long.MAX_VALUE;
        ChainBall target = null;
        ChainBall s = spriteHead;
        while (s != null)
        {
            if (s.state != 5 && s.mode != 5)
            {
                int sx = s.x;
                int sy = s.y;
                long dist = distanceSq(ball.x, ball.y, sx, sy);
                if (dist < 225 && bestDist > dist)
                {
                    bestDist = dist;
                    target = s;
                }
            }
            s = s.next;
        }
        if (target != null)
        {
            targetKind = target.color;
            int ball2 = target.position + 7;
            int ball1 = target.position - 7;
            if (ball2 < trackLength)
            {
                if (ball1 > 0)
                {
                    int t = (ball2 % 11) << 10;
                    int idx = (ball2 / 11) << 1;
                    int ax = interpolate((pathPoints[idx]), (pathPoints[idx + 2]), 0, 1024, t / 11);
                    int ay = interpolate((pathPoints[idx + 1]), (pathPoints[idx + 3]), 0, 1024, t / 11);
                    t = (ball1 % 11) << 10;
                    idx = (ball1 / 11) << 1;
                    int bx = interpolate((pathPoints[idx]), (pathPoints[idx + 2]), 0, 1024, t / 11);
                    int by = interpolate((pathPoints[idx + 1]), (pathPoints[idx + 3]), 0, 1024, t / 11);
                    long dist1 = distanceSq(ball.x, ball.y, ax,
                                            ay);
                    long dist2 = distanceSq(ball.x, ball.y, bx,
                                            by);
                    if (dist1 > dist2)
                    {
                        ball2 = ball1;
                    }
                }
            }
            else
            {
                ball2 = ball1;
            }
            spawnSprite(ball.color, ball2);
            resetBall();
        }
        for (int i = 0; i < enemyCount; i++)
        {
            if (enemyTimers[i] < GameCanvas.gameTime)
            {
                continue;
            }
            int idx = i << 1;
            short[] size = GameCanvas.bonusAnimation.frames[GameCanvas.bonusAnimation.getFrame(enemyTypes[i],
                                          0L, true)];
            if (rectsOverlap(ball.x - 7, ball.y - 7, 15, 15, enemyPositions[idx] +
                               size[0], enemyPositions[idx + 1] +
                               size[1], size[2], size[3]))
            {
                enemyTimers[i] = 0;
                addScore(bombDamage[enemyTypes[i]]);
                int lbl = findFreeLabel();
                StringBuffer buf = labelBuffers[lbl];
                buf.delete(0, buf.length());
                buf.append(new StringBuffer().append("").append(
                               bombDamage[enemyTypes[i]]).toString());
                labelX[lbl] = calculateDamageOffset(buf.toString(),
                                                    enemyPositions[idx], false);
                labelY[lbl] = enemyPositions[idx + 1];
                ball.hitState = 1;
            }
        }
        updateItems();
    }

    private void updateItems()
    {
        int total = items.size();
        for (int t = 0; t < total; t++)
        {
            Obstacle s = (Obstacle)items.elementAt(t);
            if (s.type == 1)
            {
                if (ball.hitState != 1)
                    if (itemCollides(s))
                    {
                        ball.hitState = 1;
                        return;
                    }
            }
            if (s.type == 8)
            {
                if (itemCollides(s))
                {
                    ball.color = s.value;
                    s.animationIndex = s.value + 6;
                }
                else
                {
                    s.animationIndex = s.value;
                }
            }
            else if (s.type == 9 && itemCollides(s))
            {
                ball.speed = 5000;
            }
            else if (s.type == 10 && itemCollides(s))
            {
                if (GameCanvas.darkness)
                {
                    GameCanvas.darknessTime = GameCanvas.gameTime;
                }
                GameCanvas.darkness = false;
            }
        }
    }

    private static boolean itemCollides(Obstacle s)
    {
        return spritesCollide(ball.animation, ball.x,
                              ball.y, ChainBall.reverse, s.animation, s.x,
                              s.y, s.animationIndex);
    }

    public static boolean spritesCollide(SpriteSheet b1, int x1, int y1, int fr1, SpriteSheet b2, int x2, int y2, int fr2)
    {
        short[] t = b1.getFrameRect(System.currentTimeMillis(), fr1, true);
        short[] u = b2.getFrameRect(System.currentTimeMillis(), fr2, true);
        return rectsOverlap(t[0] + x1, t[1] + y1, t[2], t[3], u[0] + x2, u[1] + y2, u[2], u[3]);
    }

    public static boolean rectsOverlap(int ax1, int ay1, int aw, int ah, int bx1, int by1, int bw, int bh)
    {
        if (0 == aw || 0 == ah || 0 == bw || 0 == bh)
        {
            return false;
        }
        if (by1 + bh < ay1 ||
                by1 > ay1 +
                ah)
        {
            return false;
        }
        if (bx1 + bw < ax1 ||
                bx1 > ax1 +
                aw)
        {
            return false;
        }
        return true;
    }

    private void updateBall()
    {
        if (ball.hitState != 0)
        {
            return;
        }
        int prevX = (int)signedShift(cameraX, 10);
        int prevY = (int)signedShift(cameraY, 10);
        if (Ball.direction == 0)
        {
            cameraY += baseSpeed * ball.speed / 1000;
        }
        else if (Ball.direction == 1)
        {
            cameraX += baseSpeed * ball.speed / 1000;
        }
        else if (Ball.direction == 2)
        {
            cameraX -= baseSpeed * ball.speed / 1000;
        }
        else if (Ball.direction == 3)
        {
            cameraY -= baseSpeed * ball.speed / 1000;
        }
        else if (Ball.direction == 4)
        {
            // wind pushes the shot sideways in phases
            if (windTicks >= 550 && windTicks < 700)
            {
                int v = (700 - windTicks) / 100;
                if (v == 0)
                {
                    v = 1;
                }
                cameraX += baseSpeed * ball.speed / 500 / v;
            }
            else if (windTicks >= 700 && windTicks < 1000)
            {
                cameraX += baseSpeed * ball.speed / 500;
            }
            else if (windTicks >= 1000 && windTicks < 1100)
            {
                int v = 5 * (windTicks - 1000) / 100;
                if (v == 0)
                {
                    v = 1;
                }
                cameraX += baseSpeed * ball.speed / 500 / v;
            }
            else if (windTicks >= 1550 && windTicks < 1700)
            {
                int v = (1700 - windTicks) / 100;
                if (v == 0)
                {
                    v = 1;
                }
                cameraX -= baseSpeed * ball.speed / 500 / v;
            }
            else if (windTicks >= 1700 && windTicks < 2000)
            {
                cameraX -= baseSpeed * ball.speed / 500;
            }
            else if (windTicks >= 2000 && windTicks < 2100)
            {
                int v = 5 * (windTicks - 2000) / 100;
                if (v == 0)
                {
                    v = 1;
                }
                cameraX -= baseSpeed * ball.speed / 500 / v;
            }
            cameraY += baseSpeed * ball.speed / 1000;
        }
        if (prevX != 0)
        {
            cameraX %= 1024;
            ball.x += prevX;
            if (Ball.direction == 0 || Ball.direction == 3 || Ball.direction == 4)
            {
                if (ball.x < 7)
                {
                    ball.x = 7;
                    cameraX = 0;
                }
                else if (ball.x >= 168)
                {
                    ball.x = 168;
                    cameraX = 0;
                }
            }
            else if (Ball.direction == 1 && ball.x >= 182 || Ball.direction == 2 && ball.x <= -7)
            {
                resetBall();
            }
        }
        if (prevY != 0)
        {
            cameraY = wrapMod(cameraY, 1024);
            ball.y += prevY;
            if (Ball.direction == 1 || Ball.direction == 2)
            {
                if (ball.y < 35)
                {
                    ball.y = 35;
                    cameraY = 0;
                }
                else if (ball.y >= 200)
                {
                    ball.y = 200;
                    cameraY = 0;
                }
            }
            else if (Ball.direction == 0 && ball.y >= 214 || Ball.direction == 3 && ball.y <= 35 || Ball.direction == 4 && ball.y >= 214)
            {
                resetBall();
            }
        }
        updateTargets();
    }

    private int moveSprite(ChainBall s, int top)
    {
        int ox = s.x;
        int oy = s.y;
        int pos = top + 15;
        ChainBall prev = s.previous;
        if (checkSprite(s, pos))
        {
            int t = (pos % 11) << 10;
            int idx = (pos / 11) << 1;
            int ax = interpolate((pathPoints[idx]), (pathPoints[idx + 2]), 0, 1024, t / 11);
            int ay = interpolate((pathPoints[idx + 1]), (pathPoints[idx + 3]), 0, 1024, t / 11);
            boolean angular = false;
            for (int i = 0; i < blockers.length; i++)
            {
                if (blockers[i] == idx)
                {
                    angular = true;
                    break;
                }
            }
            int dx = ax - ox;
            int dy = ay - oy;
            s.setPosition(pos);
            if (s.moveTime > lastSpawn && (Math.abs(dx) > 7 ||
                                      Math.abs(dy) > 7))
            {
                if (!angular)
                {
                    if (dx > 3)
                    {
                        dx = 3;
                    }
                    else if (dx < -3)
                    {
                        dx = -3;
                    }
                    if (dy > 3)
                    {
                        dy = 3;
                    }
                    else if (dy < -3)
                    {
                        dy = -3;
                    }
                }
                s.x += dx;
                s.y += dy;
                if (prev != null && Math.abs(pos - prev.position) <= 22)
                {
                    prev.updatePoint();
                    dx = s.x - prev.x;
                    dy = s.y - prev.y;
                    long mag = distanceSq(s.x, s.y, prev.x, prev.y);
                    int x = 0;
                    int y = 0;
                    if (mag < 225)
                    {
                        int length = isqrt(dx * dx + dy * dy);
                        if (length == 0)
                        {
                            length = 1;
                        }
                        x = prev.x + (dx * 15 / length);
                        y = prev.y + (dy * 15 / length);
                        dx = x - prev.x;
                        dy = y - prev.y;
                    }
                    int ux = pathPoints[idx + 2] - pathPoints[idx];
                    int uy = pathPoints[idx + 3] - pathPoints[idx + 1];
                    int d = (dx * ux + dy * uy) / isqrt(ux * ux + uy * uy);
                    if (mag < 225 && d > 0)
                    {
                        s.x = x;
                        s.y = y;
                        s.setPosition(top + d);
                    }
                }
                prev = s.next;
                if (prev != null)
                {
                    prev.updatePoint();
                    if (distanceSq(s.x, s.y, prev.x, prev.y) < 225)
                    {
                        if (prev.position < s.position)
                        {
                            prev.setPosition(s.position - 1);
                        }
                        while (true)
                        {
                            prev.setPosition(prev.position + 1);
                            if (prev.position >= trackLength)
                            {
                                break;
                            }
                            prev.updatePoint();
                            if (distanceSq(s.x, s.y, prev.x, prev.y) >=
                                    225)
                            {
                                break;
                            }
                        }
                        prev.setPosition(prev.position - 1);
                        return prev.position - 15;
                    }
                }
            }
            else
            {
                if (prev != null && Math.abs(pos - prev.position) <= 22)
                {
                    s.mode = 0;
                }
                else
                {
                    s.mode = 2;
                }
                handleSpriteEvent(s, false);
            }
            return s.position;
        }
        return pos;
    }

    private static long scaleTime(int speed, long time)
    {
        return (speed * time + (1500 * time * time / 2000)) / 1000;
    }

    private void updateSprites()
    {
        ChainBall blocker = spriteHead;
        ChainBall.reverse = 0;
        if (blocker != null)
        {
            if (blocker.position >= 15 && activeEffect != 2)
            {
                spawnNext();
                blocker = spriteHead;
            }
            if (bonusStart != -1)
            {
                if (pauseDuration != 0)
                {
                    bonusStart += pauseDuration;
                    pauseDuration = 0;
                }
                long time = scaleTime(5000, System.currentTimeMillis() - bonusStart);
                time = scrollSpeed - time - 1024;
                timeDrift = (int)signedShift(time, 10);
            }
            else if (pauseDuration != 0)
            {
                pauseDuration = 0;
            }
            if (activeEffect == 2)
            {
                ChainBall.reverse = 1;
                scrollSpeed -= scrollOffset;
            }
            else if (bonusStart == -1 && timeDrift < 0)
            {
                scrollSpeed += (timeDrift << 10);
                timeDrift++;
            }
            else if (activeEffect != 0)
            {
                scrollSpeed += scrollOffset;
            }
            scrollDelta = (int)signedShift(scrollSpeed, 10);
            if (scrollDelta != 0)
            {
                scrollSpeed = wrapMod(scrollSpeed, 1024);
                blocker.setPosition(blocker.position + scrollDelta);
                if (blocker.state == 1)
                {
                    blocker.moveTime = GameCanvas.gameTime + 60;
                    moveSprite(blocker, blocker.position - 15);
                }
                while (!checkSprite(blocker, blocker.position))
                {
                    blocker = spriteHead;
                    if (blocker == null)
                    {
                        spawnNext();
                        updateBall();
                        return;
                    }
                    blocker.setPosition(blocker.position + scrollDelta);
                }
            }
            maxReached = blocker.position;
            int top = blocker.position;
            int depCounter = 0;
            while ((blocker = blocker.next) != null)
            {
                int current = blocker.position;
                if (blocker.position > maxReached)
                {
                    maxReached = blocker.position;
                }
                int adjust = Math.abs(scrollDelta) + 7;
                if (isInRange(top, current, adjust))
                {
                    switch (blocker.state)
                    {
                        case 0:
                        case 2:
                            chainSprites(blocker, blocker.previous, adjust);
                            if (blocker.state == 2)
                            {
                                depCounter = 1;
                            }
                            top = blocker.position;
                            break;
                        case 1:
                        {
                            int start = top;
                            if (blocker.next != null)
                            {
                                start = blocker.next.position - 30;
                            }
                            blocker.moveTime = GameCanvas.gameTime + 120;
                            top = moveSprite(blocker, start);
                            break;
                        }
                        case 3:
                            blocker.setPosition(blocker.position + (int)timeDrift);
                            scrollDelta =
                                scrollDelta < timeDrift ? scrollDelta : (int)
                                timeDrift;
                            if (blocker.position < top + 15)
                            {
                                blocker.setPosition(top +
                                                  15);
                            }
                            top =
                                blocker.position;
                            if (bonusStart == -1)
                            {
                                chainSprites(blocker, blocker.previous, adjust);
                            }
                            break;
                        case 4:
                            blocker.setPosition(top + 15);
                            // falls through
                        default:
                            top = blocker.position;
                            break;
                        case 5:
                        case 6:
                            break;
                        case 7:
                            chainSprites(blocker, blocker.previous, adjust);
                            blocker.setPosition(top + 15);
                            scrollDelta =
                                scrollDelta < timeDrift ? scrollDelta : (int)
                                timeDrift;
                            if (blocker.position < top + 15)
                            {
                                blocker.setPosition(top +
                                                  15);
                            }
                            top =
                                blocker.position;
                            if (timeDrift >= 0)
                            {
                                blocker.mode = 0;
                            }
                            break;
                    }
                }
                else
                {
                    switch (blocker.state)
                    {
                        case 1:
                            blocker.moveTime = GameCanvas.gameTime + 120;
                            top = moveSprite(blocker, top);
                            break;
                        case 3:
                        {
                            ChainBall link = blocker;
                            while (link != null && (link.state == 4 || link.state == 3) && link.mode != 5 &&
                                    link.mode != 6)
                            {
                                link.mode = 7;
                                bonusStart = -1;
                                ChainBall.reverse = 0;
                                link = link.next;
                            }
                            ChainBall before = blocker.previous;
                            if (before.mode != 5 && before.state != 5)
                            {
                                handleSpriteEvent(blocker, true);
                            }
                            blocker.setPosition(top + 15);
                            top = blocker.position;
                            break;
                        }
                        case 5:
                        case 6:
                            break;
                        case 7:
                            blocker.setPosition(top + 15);
                            scrollDelta =
                                scrollDelta < timeDrift ? scrollDelta : (int)
                                timeDrift;
                            if (blocker.position < top + 15)
                            {
                                blocker.setPosition(top +
                                                  15);
                            }
                            top =
                                blocker.position;
                            if (timeDrift >= 0)
                            {
                                blocker.mode = 0;
                            }
                            break;
                        default:
                            if (blocker.previous != null &&
                                    blocker.previous.x > -15 &&
                                    blocker.previous.x < 190 &&
                                    blocker.previous.y > -15 &&
                                    blocker.previous.y < 222)
                            {
                                blocker.savedPosition =
                                    blocker.position;
                                long gap = isqrt(distanceSq(blocker.x, blocker.y,
                                                            blocker.previous.x,
                                                            blocker.previous.y));
                                blocker.setPosition(top + 15);
                                blocker.updatePoint();
                                ChainBall p = blocker;
                                while (true)
                                {
                                    long dist = isqrt(distanceSq(p.x, blocker.y,
                                                                 blocker.previous.x,
                                                                 blocker.previous.y));
                                    if (15 - dist <= 1)
                                    {
                                        break;
                                    }
                                    long dp = 15 - dist > 1 ? 15 - dist : 1;
                                    blocker.setPosition(blocker.position + ((int)dp - 1));
                                    int ox = blocker.x;
                                    int oy = blocker.y;
                                    blocker.updatePoint();
                                    if (ox == blocker.x && oy == blocker.y)
                                    {
                                        break;
                                    }
                                    p = blocker;
                                }
                                if (depCounter == 0 && (bonusStart != -1 ||
                                                        (bonusStart == -1 && timeDrift >= 0)))
                                {
                                    if (ChainBall.reverse == 0 && scrollDelta >= 0)
                                    {
                                        if (gap - 15 < 1)
                                        {
                                            if (blocker.position < blocker.savedPosition +
                                                    scrollDelta)
                                            {
                                                blocker.setPosition(blocker.savedPosition +
                                                                  scrollDelta);
                                            }
                                        }
                                        else if (blocker.position < blocker.savedPosition)
                                        {
                                            blocker.setPosition(blocker.savedPosition);
                                        }
                                    }
                                    else if (ChainBall.reverse == 1)
                                    {
                                        if (gap - 15 > 0)
                                        {
                                            if (blocker.position > blocker.savedPosition +
                                                    scrollDelta)
                                            {
                                                blocker.setPosition(blocker.savedPosition +
                                                                  scrollDelta);
                                            }
                                        }
                                        else if (blocker.position > blocker.savedPosition)
                                        {
                                            blocker.setPosition(blocker.savedPosition);
                                        }
                                    }
                                }
                                blocker.updatePoint();
                                top = blocker.position;
                                break;
                            }
                            blocker.setPosition(top + 15);
                            top = blocker.position;
                            break;
                    }
                }
                checkSprite(blocker, blocker.position);
            }
        }
        else
        {
            spawnNext();
            maxReached = 0;
        }
        updateBall();
    }

    private static boolean isInRange(int a, int b, int adjust)
    {
        adjust += 2;
        if (b - a <= 15 + adjust)
        {
            return false;
        }
        int entrance = (b / 11) << 1;
        if (entrance < 0 || entrance >= pathPoints.length - 2)
        {
            return true;
        }
        for (int i = 0; i < blockers.length; i++)
        {
            if (entrance - 2 == blockers[i])
            {
                if (b - a - 11 <= 15 + adjust)
                {
                    return false;
                }
                break;
            }
        }
        return true;
    }

    private static void tickSprites()
    {
        ChainBall s = spriteHead;
        while (s != null)
        {
            s.update();
            s = s.next;
        }
    }

    private void tickEffects()
    {
        if (messageY > 0)
        {
            messageFade += 650;
            if (messageFade > 1024)
            {
                messageFade = wrapMod(messageFade, 1024);
                messageY--;
            }
        }
        for (int i = 0; i < 5; i++)
        {
            if (labelY[i] > 0)
            {
                labelFade[i] += 1905;
                if (labelFade[i] > 1024)
                {
                    labelFade[i] = wrapMod(labelFade[i], 1024);
                    labelY[i]--;
                }
            }
        }
        if (scoreLabelY > 0)
        {
            scoreFade += 800;
            if (scoreFade > 1024)
            {
                scoreFade = wrapMod(scoreFade, 1024);
                scoreLabelY--;
            }
        }
    }

    private void endLevel()
    {
        if (!GameCanvas.cheats)
        {
            lives--;
        }
        if (lives <= 0)
        {
            if (levelIndex != 0)
            {
                nextLevelPending = true;
            }
            advanceLevel();
            int choice = Dialog.show(1,
                                                1,
                                                GameCanvas.texts[245].toCharArray(), GameCanvas.texts[244].toCharArray(),
                                                GameCanvas.font, gameCanvas, 3);
            if (choice == 1)
            {
                restartGame();
                showIntro = true;
            }
            else
            {
                saveProgress();
                GameCanvas.appState = 1;
                Mid.canvas.suspend();
                Mid.canvas.resetScreen();
                Mid.canvas.setScreen((byte)0, (byte)1);
            }
        }
        else
        {
            restarting = false;
            lastTickTime = GameCanvas.gameTime;
            GameCanvas.nextState = 1;
            showIntro = true;
            resetTimers();
            if (GameCanvas.darknessTime != 0)
            {
                GameCanvas.darknessTime = GameCanvas.gameTime - 500;
            }
            resetBall();
        }
        resetPhase();
    }

    private static void advanceLevel()
    {
        levelIndex = levelIndex / 10;
        switch (levelIndex)
        {
            case 1:
                levelIndex = 10;
                break;
            case 2:
                levelIndex = 20;
                break;
            case 3:
                levelIndex = 30;
                break;
            case 0:
                levelIndex = 0;
                break;
        }
        int i = levelIndex;
        while (i < 40)
        {
            comboCounts[i] = 0;
            i++;
        }
        for (i = levelIndex; i < 40; i++)
        {
            hitCounts[i] = 0;
        }
        for (i = levelIndex; i < 40; i++)
        {
            levelScores[i] = 0;
        }
        maxLevel = levelIndex;
        levelIndex--;
        lives = 6;
        score = 0;
    }

    private void restartGame()
    {
        saveProgress();
        GameCanvas.getMenu().reset();
        nextLevelPending = true;
        init();
    }

    public final void update()
    {
        if (paused)
        {
            return;
        }
        long diff;
        frame:
        {
            switch (GameCanvas.state)
            {
                case 1:
                    lastTickTime = GameCanvas.gameTime;
                    if (ChainBall.spawnedCount < minSpawn)
                    {
                        if (lastSpawn <= GameCanvas.gameTime)
                        {
                            spawnNext();
                        }
                        break;
                    }
                    GameCanvas.nextState = 2;
                    GameCanvas.state = 2;
                    if (GameCanvas.darknessTime != 0)
                        GameCanvas.darknessTime = GameCanvas.gameTime - 500;
                    if (levelIndex == 0)
                    {
                        playLevelSound(0, true);
                        break;
                    }
                    if (levelIndex == 7)
                    {
                        playLevelSound(3, true);
                        break;
                    }
                    break;
                case 3:
                {
                    setSfx(5);
                    if (spriteHead != null)
                    {
                        ChainBall p = spriteHead;
                        while (p != null && p.mode !=
                                6)
                        {
                            p = p.next;
                        }
                        if (p == null && spriteHead.mode !=
                                5)
                        {
                            spriteHead.mode = 5;
                            spriteHead.animation.reset();
                        }
                        tickSprites();
                    }
                    else
                    {
                        int dropFrames = laneTimes.length;
                        for (int i = 0; i < laneTimes.length; i++)
                        {
                            if (laneTimes[i] < trackLength)
                            {
                                laneTimes[i] += dropFrames;
                            }
                            dropFrames--;
                        }
                        int last = laneTimes[laneTimes.length - 1];
                        if (last >= trackLength)
                        {
                            int max = 0;
                            for (int i = 1; i < labelY.length; i++)
                            {
                                if (labelY[i] > labelY[i - 1])
                                {
                                    max = i;
                                }
                            }
                            if (max <= 0)
                            {
                                Achievements.unlock(163);
                                GameCanvas.nextState = 4;
                            }
                        }
                        else if (last >= maxReached + 30)
                        {
                            maxReached = last;
                            addScore(10);
                            int t = (last % 11) << 10;
                            int idx = (last / 11) << 1;
                            int x = interpolate((pathPoints[idx]), (pathPoints[idx + 2]), 0, 1024, t / 11);
                            int y = interpolate((pathPoints[idx + 1]), (pathPoints[idx + 3]), 0, 1024, t / 11);
                            int lbl = findFreeLabel();
                            StringBuffer buf = labelBuffers[lbl];
                            buf.delete(0, buf.length());
                            buf.append("10");
                            labelX[lbl] = calculateDamageOffset(buf.toString(), x, false);
                            labelY[lbl] = y;
                        }
                    }
                    tickEffects();
                    break frame;
                }
                case 4:
                    break frame;
                case 5:
                    if (spriteHead != null)
                    {
                        ChainBall p = spriteHead;
                        while (p != null && (p.color == 6))
                        {
                            p = p.next;
                        }
                        if (p != null)
                        {
                            p.color = 6;
                            break frame;
                        }
                        int dropFrames = 10;
                        ChainBall drop = spriteHead;
                        while (drop != null && dropFrames > 0)
                        {
                            drop.y += dropFrames;
                            if (drop.y >= 222)
                            {
                                drop.release();
                            }
                            dropFrames--;
                            drop = drop.next;
                        }
                        if (spriteHead == null)
                        {
                            phaseEnd = GameCanvas.gameTime + 2000;
                        }
                        break frame;
                    }
                    if (endless)
                    {
                        if (phaseEnd <= GameCanvas.gameTime)
                        {
                            if (score > highScores[levelIndex])
                            {
                                highScores[levelIndex] = score;
                            }
                            saveProgress();
                            Mid.canvas.suspend();
                            resetPhase();
                            Mid.canvas.resetScreen();
                            GameCanvas.appState = 1;
                            Mid.canvas.setScreen((byte)11, (byte)5);
                            return;
                        }
                        break frame;
                    }
                    if (phaseEnd <= GameCanvas.gameTime)
                    {
                        endLevel();
                    }
                    break frame;
                case 6:
                    endless = false;
                    saveProgress();
                    Session.getInstance().finish();
                    Dialog.show(0, 1, GameCanvas.texts[49].toCharArray(),
                                    "".toCharArray(),
                                    GameCanvas.font, gameCanvas, 1);
                    String link = GameCanvas.replaceAll(String.valueOf(GameCanvas.texts[33]), "~", Mid.linkText);
                    Dialog.show(0, 1, new StringBuffer().append(String.valueOf(
                                                    GameCanvas.texts[32])).append(link).toString()
                                        .toCharArray(), GameCanvas.texts[19].toCharArray(), GameCanvas.font, gameCanvas, 4);
                    Mid.canvas.resetScreen();
                    GameCanvas.appState = 1;
                    Mid.canvas.setScreen((byte)11, (byte)5);
                    break frame;
                case 8:
                    if (levelStart < GameCanvas.gameTime)
                    {
                        waitingTap = true;
                        if (fadeStep < 29)
                        {
                            fadeStep += 2;
                        }
                        if (fadeLimit > 179)
                        {
                            fadeLimit -= 2;
                        }
                    }
                    if (levelStart + 3000 < GameCanvas.gameTime)
                    {
                        waitingTap = false;
                        GameCanvas.nextState = 1;
                        GameCanvas.state = 1;
                    }
                    break frame;
                default:
                    break;
            }
            if (activeEffect != -1)
            {
                if ((effectEnd < GameCanvas.gameTime) || (ChainBall.activeCount <= 1))
                {
                    activeEffect = -1;
                    ChainBall.reverse = 0;
                }
            }
            if (endless)
            {
                diff = GameCanvas.gameTime - scrollTimer;
                diff = (diff / 30000) * 30;
                scrollOffset += diff;
                if (diff > 0)
                {
                    scrollTimer = GameCanvas.gameTime;
                }
            }
            tickItems();
            tickEffects();
            updateSprites();
            tickSprites();
            ball.update();
            maybeSpawnEnemy();
            if (Ball.direction == 1 || Ball.direction == 2 || Ball.direction == 3)
            {
                int[] particles = GameCanvas.particles;
                for (int i = 0; i < particles.length; i += 5)
                {
                    if (particles[i] == -1 || particles[i] < -10240 || particles[i] > 190464 || particles[i + 1] < -10240)
                    {
                        if (particles[i] == -1)
                        {
                            particles[i] = Math.abs(GameCanvas.random.nextInt()) %
                                             176 << 10;
                            particles[i + 1] = Math.abs(GameCanvas.random.nextInt()) %
                                                 208 << 10;
                        }
                        else if (Ball.direction == 1)
                        {
                            particles[i] = -10240;
                            particles[i + 1] = Math.abs(GameCanvas.random.nextInt()) %
                                                 208 << 10;
                        }
                        else if (Ball.direction == 2)
                        {
                            particles[i] = 190464;
                            particles[i + 1] = Math.abs(GameCanvas.random.nextInt()) %
                                                 208 << 10;
                        }
                        else if (Ball.direction == 3)
                        {
                            particles[i] = Math.abs(GameCanvas.random.nextInt()) %
                                             176 << 10;
                            particles[i + 1] = 223232;
                        }
                        particles[i + 2] = Math.abs(GameCanvas.random.nextInt()) % 1024 +
                                         2048;
                        particles[i + 3] = Math.abs(GameCanvas.random.nextInt()) % 4;
                        particles[i + 4] = Math.abs(GameCanvas.random.nextInt()) %
                                         10000;
                    }
                    else
                    {
                        if (Ball.direction == 0)
                        {
                            continue;
                        }
                        else if (Ball.direction == 1)
                        {
                            particles[i] += particles[i + 2];
                        }
                        else if (Ball.direction == 2)
                        {
                            particles[i] -= particles[i + 2];
                        }
                        else if (Ball.direction == 3)
                        {
                            particles[i + 1] -= particles[i + 2];
                        }
                    }
                }
            }
            else if (Ball.direction == 4)
            {
                int n;
                windTicks++;
                if (windTicks >= 0 && windTicks < 500)
                {
                    windTarget = -1536;
                }
                else if (windTicks >= 500 && windTicks < 1000)
                {
                    windTarget = 6144;
                }
                else if (windTicks >= 1000 && windTicks < 1500)
                {
                    windTarget = 1536;
                }
                else if (windTicks >= 1500 && windTicks < 2000)
                {
                    windTarget = -6144;
                }
                else if (windTicks >= 2100)
                {
                    windTarget = -2048;
                    windTicks = 0;
                }
                int[] leaves = GameCanvas.leaves;
                for (int i = 0; i < leaves.length; i += 7)
                {
                    if (leaves[i] == -1 || leaves[i + 1] > 223232)
                    {
                        if (leaves[i] == -1)
                        {
                            leaves[i] = (Math.abs(GameCanvas.random.nextInt()) % 176 << 12) - 360448;
                            leaves[i + 1] = Math.abs(GameCanvas.random.nextInt()) % 208 << 10;
                        }
                        else
                        {
                            leaves[i] = (Math.abs(GameCanvas.random.nextInt()) % 176 << 12) - 180224 - 90112;
                            leaves[i + 1] = -10240;
                        }
                        leaves[i + 2] = 0;
                        leaves[i + 3] = 0;
                        leaves[i + 4] = Math.abs(GameCanvas.random.nextInt()) % 10000;
                        leaves[i + 5] = Math.abs(GameCanvas.random.nextInt()) % 512000 + 10240;
                        leaves[i + 6] = Math.abs(GameCanvas.random.nextInt()) % 100 - 20;
                        if (leaves[i + 6] < 0)
                        {
                            leaves[i + 6] -= 10;
                        }
                        continue;
                    }
                    leaves[i] += leaves[i + 2];
                    if (leaves[i + 6] < 0)
                    {
                        n = (leaves[i + 6] < -10) ? -10 : leaves[i + 6];
                        leaves[i + 1] += Math.abs(GameCanvas.random.nextInt()) %
                                         20 * n;
                        leaves[i + 6]++;
                        if (leaves[i + 6] >= 0)
                        {
                            leaves[i + 6] = Math.abs(GameCanvas.random.nextInt()) %
                                             100 - 20;
                            if (leaves[i + 6] < 0)
                            {
                                leaves[i + 6] -= 10;
                            }
                        }
                    }
                    else
                    {
                        n = (leaves[i + 6] > 20) ? 20 : leaves[i + 6];
                        leaves[i + 1] += (Math.abs(GameCanvas.random.nextInt()) %
                                               70 + 10) * n;
                        leaves[i + 6]--;
                        if (leaves[i + 6] < 0)
                        {
                            leaves[i + 6] = Math.abs(GameCanvas.random.nextInt()) %
                                             100 - 20;
                        }
                    }
                    leaves[i + 2] +=
                        (windTarget - leaves[i + 2] << 10)
                        /
                        leaves[i + 5];
                    if (leaves[i + 2] > 0)
                    {
                        leaves[i + 2] -= (maxStep << 10) /
                                         leaves[i + 5];
                        if (leaves[i + 2] < 0)
                        {
                            leaves[i + 2] = 0;
                        }
                        continue;
                    }
                    if (leaves[i + 2] < 0)
                    {
                        leaves[i + 2] += (maxStep << 10) /
                                         leaves[i + 5];
                        if (leaves[i + 2] > 0)
                        {
                            leaves[i + 2] = 0;
                        }
                    }
                }
            }
            if (!endless)
            {
                checkWinCondition();
            }
            awardMilestones();
        }
        updateSfx();
        applyPendingState();
    }

    private void checkWinCondition()
    {
        if (levelIndex < 0)
        {
            return;
        }
        switch (GameCanvas.state)
        {
            case 2:
                switch (levelType)
                {
                    case 0:
                        if (hitTally >= targetHits)
                        {
                            GameCanvas.nextState = 3;
                            gameCanvas.playSound(GameCanvas.winSound, 0, false);
                            switchTime = GameCanvas.gameTime - lastTickTime;
                            if (restarting)
                            {
                                Achievements.unlock(123 +
                                            levelIndex);
                            }
                        }
                        break;
                    case 1:
                        if (lastTickTime + timeLimitTicks <= GameCanvas.gameTime)
                        {
                            GameCanvas.nextState = 3;
                            gameCanvas.playSound(GameCanvas.winSound, 0, false);
                            switchTime = GameCanvas.gameTime - lastTickTime;
                            if (restarting)
                            {
                                Achievements.unlock(123 +
                                            levelIndex);
                            }
                        }
                        break;
                    case 2:
                        if (ChainBall.spawnedCount == maxCount && ChainBall.activeCount <= 0)
                        {
                            GameCanvas.nextState = 3;
                            gameCanvas.playSound(GameCanvas.winSound, 0, false);
                            switchTime = GameCanvas.gameTime - lastTickTime;
                            if (restarting)
                            {
                                Achievements.unlock(123 +
                                            levelIndex);
                            }
                        }
                        break;
                    case 3:
                        if (score >= targetScore)
                        {
                            GameCanvas.nextState = 3;
                            gameCanvas.playSound(GameCanvas.winSound, 0, false);
                            switchTime = GameCanvas.gameTime - lastTickTime;
                            if (restarting)
                            {
                                Achievements.unlock(123 +
                                            levelIndex);
                            }
                        }
                        break;
                }
        }
    }

    private static void awardMilestones()
    {
        if (endless)
        {
            if (score > 500)
            {
                Achievements.unlock(178);
            }
            if (score > 1500)
            {
                Achievements.unlock(179);
            }
            if (score > 3000)
            {
                Achievements.unlock(180);
            }
            if (score > 5000)
            {
                Achievements.unlock(181);
            }
        }
        else
        {
            if (score > 100)
            {
                Achievements.unlock(168);
            }
            if (score > 500)
            {
                Achievements.unlock(169);
            }
            if (score > 1000)
            {
                Achievements.unlock(170);
            }
            if (score > 2500)
            {
                Achievements.unlock(171);
            }
            if (score > 5000)
            {
                Achievements.unlock(172);
            }
        }
    }

    public final void render(Graphics g)
    {
        long diff;
        switch (GameCanvas.state)
        {
            case 3:
                renderPaths(g, true);
                return;
            case 5:
                renderPaths(g, false);
                if (endless)
                {
                    g.setClip(0, 0, 176, 208);
                    GameCanvas.font.drawString(g,
                                          new StringBuffer().append(GameCanvas.texts[18]).append(" ").append(
                                                  score).toString(),
                                          88, 104, 3);
                    if (score > highScores[levelIndex])
                    {
                        GameCanvas.font.drawString(g, "NEW SCORE", 88,
                                              104 +
                                              GameCanvas.font.lineHeight + GameCanvas.font.lineGap, 3);
                    }
                }
                return;
            default:
                renderPaths(g, true);
                diff = GameCanvas.gameTime;
                if (GameCanvas.darkness ||
                        (diff - GameCanvas.darknessTime) > 100 && (diff - GameCanvas.darknessTime) < 200 || (diff - GameCanvas.darknessTime) > 300 && (diff - GameCanvas.darknessTime) < 400)
                {
                    diff = diff - GameCanvas.darknessTime;
                    diff -= 5000;
                    if (!GameCanvas.darkness || diff < 100 || ((diff > 200 && diff < 300) || diff > 400))
                    {
                        g.setColor(0);
                        g.fillRect(0, 0, 176, 208);
                    }
                    GameCanvas.drawDarknessLayer(g);
                    GameCanvas.drawDarknessEffects(g);
                }
                renderBall(g);
        }
    }

    private static void renderBall(Graphics g)
    {
        if (!endless)
        {
            if (deck[1] != -1)
            {
                GameCanvas.hintAnimation.draw(g, 0, GameCanvas.gameTime, ball.x, ball.y, 0,
                                      true);
            }
        }
        ball.draw(g);
        GameCanvas.drawHud(g);
    }

    private static void renderPaths(Graphics g, boolean phaseLoop)
    {
        int x1, y1;
        for (int i = 0; i < blockers.length; i++)
        {
            x1 = interpolate(pathPoints[blockers[i]], pathPoints[blockers[i] + 2], 0, 1024, 0);
            y1 = interpolate(pathPoints[blockers[i] + 1], pathPoints[blockers[i] + 3], 0, 1024, 0);
            GameCanvas.teleportAnimation.draw(g, 0, System.currentTimeMillis(), x1, y1, 0, true);
            x1 = interpolate(pathPoints[blockers[i] + 2], pathPoints[blockers[i] + 4], 0, 1024, 0);
            y1 = interpolate(pathPoints[blockers[i] + 3], pathPoints[blockers[i] + 5], 0, 1024, 0);
            GameCanvas.teleportAnimation.draw(g, 0, System.currentTimeMillis(), x1, y1, 0, true);
        }
        ChainBall s = spriteHead;
        while (s != null)
        {
            s.draw(g, phaseLoop);
            s = s.next;
        }
    }

    private static void tickItems()
    {
        int total = items.size();
        for (int i = 0; i < total; i++)
        {
            Obstacle s = (Obstacle)items.elementAt(i);
            s.update();
        }
    }

    private void resetPhase()
    {
        setSfx(0);
        phaseEnd = -10000;
        pauseEnd = -10000;
        resetCursor();
        if (enemyTimers != null)
        {
            for (int i = 0; i < enemyCount; i++)
            {
                enemyTimers[i] = -10000;
            }
        }
        keyState = 0;
    }

    private static void setSfx(int v)
    {
        if (sfxState != v)
        {
            sfxState = v;
            if (GameCanvas.holeAnimation != null)
            {
                GameCanvas.holeAnimation.reset();
            }
        }
    }

    private static void updateSfx()
    {
        int seg;
        switch (sfxState)
        {
            case 5:
                return;
            case 6:
                if (!GameCanvas.holeAnimation.isFinished())
                {
                    return;
                }
                seg = 7;
                break;
            case 7:
                return;
            case 8:
                if (!GameCanvas.holeAnimation.isFinished())
                {
                    return;
                }
                seg = 0;
                break;
            case 9:
                return;
            default:
                if (spriteHead != null)
                {
                    ChainBall s = spriteHead;
                    while (s.next != null)
                    {
                        s = s.next;
                    }
                    lastSprite = s;
                    int ratio = (lastSprite.position + 1) * 100 / trackLength;
                    if (ratio <= 100 && ratio > 90)
                    {
                        seg = 4;
                    }
                    else if (ratio <= 90 && ratio > 80)
                    {
                        seg = 3;
                    }
                    else if (ratio <= 80 && ratio > 70)
                    {
                        seg = 2;
                    }
                    else if (ratio <= 70 && ratio > 50)
                    {
                        seg = 1;
                    }
                    else
                    {
                        if (ratio > 50)
                        {
                            return;
                        }
                        seg = 0;
                    }
                    setSfx(seg);
                    return;
                }
                seg = 0;
                break;
        }
        setSfx(seg);
    }

    public static void renderBanner(Graphics g)
    {
        int x = pathPoints[(pathPoints.length - 2)];
        int y = pathPoints[(pathPoints.length - 1)];
        switch (sfxState)
        {
            case 6:
            case 8:
            {
                GameCanvas.holeAnimation.draw(g, sfxState, GameCanvas.gameTime, x, y, 0, false);
                break;
            }
            default:
                GameCanvas.holeAnimation.draw(g, sfxState, GameCanvas.gameTime, x, y, 0, true);
        }
    }

    private void applyPendingState()
    {
        if (GameCanvas.state == GameCanvas.nextState)
        {
            return;
        }
        GameCanvas.input.clear();
        GameCanvas.state = GameCanvas.nextState;
        switch (GameCanvas.state)
        {
            case 1:
                prepareLevel();
                break;
            case 3:
                messageY = 0;
                scoreLabelY = 0;
                for (int i = 0; i < laneTimes.length; i++)
                {
                    laneTimes[i] = maxReached;
                }
                break;
            case 4:
                deck[2] = -1;
                break;
        }
    }

    public static void playLevelSound(int kind, boolean disable)
    {
        if (endless)
        {
            return;
        }
        if (deck[kind] != -1)
        {
            Dialog.show(
                0,
                                      3,
                                      GameCanvas.texts[deck[kind]].toCharArray(),
                                      GameCanvas.texts[253].toCharArray(),
                                      GameCanvas.dialogFont,
                                      Mid.canvas, 1);
        }
        if (disable)
        {
            deck[kind] = -1;
        }
    }

    private static void resetCursor()
    {
        if (GameCanvas.pointerAnimation != null)
        {
            cursor[0] = pathPoints[pathPoints.length - 2];
            cursor[1] = pathPoints[pathPoints.length - 1];
            pathSegments[0][0] = cursor[0];
            pathSegments[0][1] = cursor[1];
            pathSegments[1][0] =
                cursor[0] > 88 ? 10 : 108;
            pathSegments[1][1] = cursor[1];
            pathSegments[2][0] = cursor[0];
            pathSegments[2][1] = cursor[1] + 104;
            pathSegments[3][0] =
                pathSegments[1][0];
            pathSegments[3][1] = cursor[1] + 104;
            slope = (pathSegments[1][1] -
                      cursor[1]) /
                     (pathSegments[1][0] -
                      cursor[0]);
        }
        else
        {
            cursor[0] = cursor[1] = 0;
        }
        segmentIndex = 1;
    }

    public static void advanceCursor()
    {
        int prev = segmentIndex - 1;
        int curr = segmentIndex == 4 ? 0 : segmentIndex;
        if (pathSegments[curr][0] > pathSegments[prev][0])
        {
            cursor[0] += 24;
            cursor[1] = pathSegments[prev][1] +
                             (cursor[0] -
                                           pathSegments[prev][0]) * slope;
            if (cursor[0] >= pathSegments[curr][0])
            {
                if (segmentIndex < 4)
                {
                    segmentIndex++;
                    if (segmentIndex == 4)
                    {
                        slope = (pathSegments[0][1] -
                                  pathSegments[segmentIndex - 1][1]) /
                                 (pathSegments[0][0] -
                                  pathSegments[segmentIndex - 1][0]);
                    }
                    else if (segmentIndex < 4)
                    {
                        slope = (pathSegments[segmentIndex][1] -
                                  pathSegments[segmentIndex - 1][1]) /
                                 (pathSegments[segmentIndex][0] -
                                  pathSegments[segmentIndex - 1][0]);
                    }
                }
            }
        }
        else
        {
            cursor[0] -= 24;
            cursor[1] = pathSegments[prev][1] +
                             (cursor[0] -
                                           pathSegments[prev][0]) * slope;
            if (cursor[0] <= pathSegments[curr][0])
            {
                if (segmentIndex < 4)
                {
                    segmentIndex++;
                    if (segmentIndex == 4)
                    {
                        slope = (pathSegments[0][1] -
                                  pathSegments[segmentIndex - 1][1]) /
                                 (pathSegments[0][0] -
                                  pathSegments[segmentIndex - 1][0]);
                    }
                    else if (segmentIndex < 4)
                    {
                        slope = (pathSegments[segmentIndex][1] -
                                  pathSegments[segmentIndex - 1][1]) /
                                 (pathSegments[segmentIndex][0] -
                                  pathSegments[segmentIndex - 1][0]);
                    }
                }
            }
        }
    }

    public static void renderCursor(Graphics g)
    {
        GameCanvas.pointerAnimation.draw(g, 9, GameCanvas.gameTime, cursor[0], cursor[1], 0, true);
    }
}
