package game.bubble;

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
    //aquí defino las dimensiones logicas de la pantalla del juego
    private static final int LOGICAL_WIDTH = 240;
    private static final int LOGICAL_HEIGHT = 348;
    //duracion de un frame logico en ms
    private static final int MS_PER_FRAME = 30;

    //zonas tactiles: 11 enteros por zona (x, y, ancho, alto, comando, activo, indice, flags, -, valor, extra)
    public static int[] spriteSlots = new int[165];
    //copia de la ultima zona tocada
    public static int[] spriteSlotTemp = new int[11];
    public static int footerHeight; // esta es la altura del pie de pagina
    //fuerza recalcular las zonas tactiles en el siguiente frame
    public static boolean layoutDirty;
    //diálogo normal (popup)
    public static Dialog dialog;
    //diálogo superpuesto
    public static Dialog overlayDialog;
    //control de pantallas
    public static byte screenState;
    public static byte prevScreenState;
    public static byte stage; //etapa dentro del menú
    public static byte prevStage;
    public static byte mode; //modo de juego
    public static byte prevMode;
    public static byte subMode;
    public static Image zedImage;
    public static int zedX;
    public static int zedY;
    public static int zedHeight;
    public static int zedWidth;
    public static long stateStartTime;
    public static int loadPhase; //fase actual de carga
    public static Image splashImage;
    public static Image bgImage;
    public static Image titleImage;
    // Strings del juego cargados desde archivo de idioma
    public static String[] langStrings;
    public static KeyQueue keys;
    public static PointerQueue pointers;
    public static Sprite menuSprite;
    public static Sprite arrowSprite;
    //nombres de archivos de música
    public static String startMusicName;
    public static String menuMusicName;
    public static int startMusicId;
    public static int menuMusicId;
    public static boolean menuMusicLoaded;
    public static String worldMusic1;
    public static String worldMusic2;
    public static String winMusicName;
    public static String loseMusicName;
    public static int worldMusicId;
    public static int winMusicId;
    public static int loseMusicId;
    public static boolean musicLoaded;
    public static Sprite ballSprite;
    public static Sprite obsFireSprite;
    public static Sprite teleportSprite;
    public static Sprite flowerSprite;
    public static Sprite iceSprite;
    public static Sprite switchSprite;
    public static Sprite fadeSprite;
    // flags que se pintan en el pie de la pantalla
    public static byte barFlags;
    //regiones (IDs de textos) de cada etapa del menú
    public static short[][] rows;
    public static short[] currentRegions;
    public static int firstVisible;
    public static int lastVisible;
    public static int selectedIndex;
    //pila de pantallas para volver atrás
    public byte[] stackScreens = new byte[4];
    public byte[] stackFlags = new byte[4];
    public byte[] stackPositions = new byte[4];
    public int stackTop = -1;
    public static int topBarHeight;
    public static int visibleCount;
    public static int listTop;
    public static int listHeight;
    public static int listCenterY;
    public static int rowGap;
    public int defaultRowGap = rowGap;
    public static int arrowSpace;
    //progreso de carga visual
    public static int loadDone;
    public static int loadTotal;
    public static boolean loading;
    public static Game game;
    public static StringBuffer scoreBuffer;
    public int shakeX = 0;
    public int shakeY = 0;
    public static Random random;
    public static Image sceneImage;
    public int lastCamX;
    public int lastCamY;
    public static boolean sceneReady;
    public static String introText;
    public static String introTitle;
    public static boolean suspended;
    public static long resumeMark;
    public static int[] lookupTable;
    public static int coinX;
    public static int coinY;
    public static int coinFrame;
    public static StringBuffer buildBuffer;
    public static BitmapFont bigFont;
    public static BitmapFont titleFont;
    public static BitmapFont smallFont;
    public static Sprite bonusSprite;
    public boolean menuAssetsLoaded = false;
    public static Sprite heroSprite;
    public static Effect heroEffect;
    public static Sprite waycoinSprite;
    public static Sprite itemsSprite;
    public static Sprite breakSprite;
    public static Sprite explosionSprite;
    public static Effect explosionEffect;
    public static boolean explosionActive;
    public static int explosionX;
    public static int explosionY;
    public static Sprite freezeSprite;
    public static Sprite flatSprite;
    public static Sprite uiFlatSprite;
    public static Effect uiFlatEffect;
    public static Sprite dialogSprite;
    public static Sprite starSprite;
    public static Sprite achievementSprite;
    public static Sprite arrow1Sprite;
    public static Sprite uiSprite;
    public static BitmapFont scoreFont;
    public static BitmapFont hudFont;
    public static Sprite changerSprite;
    public static Sprite bombSprite;
    public static Sprite ballBombSprite;
    public static Sprite debrisSprite;
    //efectos de estrellas: 5 enteros por efecto
    public static int[] starEffects;
    //escombros: 7 enteros por pieza
    public static int[] debris;
    public boolean levelLoaded = false;
    public Sprite screenSprite;
    public Effect screenEffect;
    public Sprite frameSprite;
    public boolean paused = false;
    public boolean pendingResume = false;
    public boolean loadingLevel = false;
    public static PageInfo[] pages;
    public static int pageIndex;
    public static String statusText;
    public boolean canDraw = false;
    public static int selectedLevel;
    public static int CurrentSelectedWorldLevel;
    public static int lastSelected;
    public static final int[][] worldLevels;
    public static final int[] worldColors;
    public static long frameTime;
    public boolean firstRun = true;
    public static long nextActionTime;
    public static boolean pendingReturn;
    public static int lastPointerY;
    public static int dragSteps;
    public static String cgFile;
    public static int cgStep;
    public int cheatProgress = 0;
    public static boolean cheatActive;
    public char[] cheatCode = {'9', '7', '1', '0', '3'};
    public static boolean quitRequested;
    public static boolean running;
    public static boolean frameDrawn;
    public static long musicTime;
    public static long totalTime;
    public static long lastFrameTime;
    public static int frameAccum;
    public static boolean fitsScreen;

    static {
        spriteSlotTemp[4] = -1;
        for (int i = 0; i < spriteSlots.length; i++) {
            spriteSlots[i] = -1;
        }
        footerHeight = 20;
        layoutDirty = false;
        dialog = null;
        overlayDialog = null;
        screenState = 0;
        prevScreenState = 0;
        stage = 0;
        prevStage = 0;
        mode = 0;
        prevMode = 0;
        subMode = 0;
        zedWidth = 126;
        loadPhase = 0;
        keys = new KeyQueue("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
        pointers = new PointerQueue();
        startMusicName = "Enter.mid";
        menuMusicName = "m_music.mid";
        menuMusicLoaded = false;
        worldMusic1 = "world13.mid";
        worldMusic2 = "world24.mid";
        winMusicName = "Win.mid";
        loseMusicName = "Lose.mid";
        musicLoaded = false;
        barFlags = 0;
        rows = new short[][]{{1, 246, 2, 9, 17, 5, 19, 20}, {22, 21}, {3, 4}, {24, 25}, Mid.languageIds,
                {28, 29, 120, 243}, {26, 27}, {34, 121, 3, 35}, {24, 25}, {6, 10},
                {122, 123, 124, 125, 126, 127, 128, 129, 130, 131, 132, 133, 134, 135, 136, 137, 138, 139, 140, 141,
                142, 143, 144, 145, 146, 147, 148, 149, 150, 151, 152, 153, 154, 155, 156, 157, 158, 159, 160, 161, 162,
                163, 164, 165, 166, 167, 168, 169, 170, 171, 172, 173, 174, 175, 176, 177, 178, 179, 180, 181},
                {12, 13, 14, 15}, {76, 77, 78, 79, 80, 81, 82, 83, 84, 85}, {86, 87, 88, 89, 90, 91, 92, 93, 94, 95},
                {96, 97, 98, 99, 100, 101, 102, 103, 104, 105}, {106, 107, 108, 109, 110, 111, 112, 113, 114, 115}};
        firstVisible = 0;
        lastVisible = 0;
        selectedIndex = 0;
        topBarHeight = 20;
        listTop = 0 + topBarHeight;
        listHeight = 348 - listTop - 20;
        rowGap = 15;
        loadDone = 0;
        loadTotal = 0;
        loading = false;
        scoreBuffer = new StringBuffer();
        random = new Random(System.currentTimeMillis());
        suspended = false;
        resumeMark = 0L;
        lookupTable = new int[256];
        coinX = 0;
        coinY = 0;
        coinFrame = 0;
        starEffects = new int[50];
        debris = new int[350];
        pages = null;
        pageIndex = 0;
        statusText = "";
        selectedLevel = -1;
        CurrentSelectedWorldLevel = 0;
        lastSelected = 0;
        worldLevels = new int[][]{{0}, {1, 4}, {5, 8, 11}, {13, 16, 19, 22}};
        worldColors = new int[]{6248821, 7104387, 7630731, 8222872};
        frameTime = 0L;
        nextActionTime = 0L;
        pendingReturn = false;
        lastPointerY = 0;
        dragSteps = 0;
        cgStep = 0;
        cheatActive = false;
        quitRequested = false;
        running = false;
        frameDrawn = false;
        musicTime = 0L;
        totalTime = 0L;
        fitsScreen = false;
    }

    //recalcula las zonas tactiles de la pantalla actual
    public final void refreshView() {
        resetSlots();
        if (dialog != null) {
            addDialogSlots();
            return;
        }
        switch (screenState) {
            case 1:
                switch (stage) {
                    case 0:
                        addSlot(230 - arrowSprite.frameWidth(0) - 21, topBarHeight + 2 - 21, arrowSprite.frameWidth(0) + 42,
                                arrowSprite.frameHeight(0) + 42, 5, 1, -1, -1, -1, -1, -1);
                        addSlot(230 - arrowSprite.frameWidth(0) - 21,
                                151 + (menuSprite.frameHeight(0) - 6) - arrowSprite.frameHeight(0) - 21,
                                arrowSprite.frameWidth(0) + 42, arrowSprite.frameHeight(0) + 42, 6, 1, -1, -1, -1, -1, -1);
                        break;
                    case 10:
                        addSlot(120 - (arrowSprite.frameWidth(0) >> 1) - 21, topBarHeight - 21, arrowSprite.frameWidth(0) + 42,
                                arrowSprite.frameHeight(0) + 21, 5, 1, -1, -1, -1, -1, -1);
                        addSlot(120 - (arrowSprite.frameWidth(0) >> 1) - 21, 220, arrowSprite.frameWidth(0) + 42,
                                arrowSprite.frameHeight(0) + 21, 6, 1, -1, -1, -1, -1, -1);
                        break;
                    case 11:
                        addSlot(0, titleFont.height + 2, 60, 174 - titleFont.height + 2, 3, 1, -1, -1, -1, -1, -1);
                        addSlot(180, titleFont.height + 2, 60, 174 - titleFont.height + 2, 4, 1, -1, -1, -1, -1, -1);
                        break;
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                        addSlot(120 - (arrowSprite.frameWidth(0) >> 1) - 21, topBarHeight - 21, arrowSprite.frameWidth(0) + 42,
                                arrowSprite.frameHeight(0) + 21, 5, 1, -1, -1, -1, -1, -1);
                        addSlot(120 - (arrowSprite.frameWidth(0) >> 1) - 21, 328 - arrowSprite.frameHeight(0) - 21,
                                arrowSprite.frameWidth(0) + 42, arrowSprite.frameHeight(0) + 21, 6, 1, -1, -1, -1, -1, -1);
                        break;
                    default:
                        break;
                }
                addMenuSlots();
                return;
            case 2:
                switch (mode) {
                    case 3:
                    case 5:
                    case 6:
                    case 7:
                        addFullScreenSlot();
                        break;
                    case 4:
                        addLeftSoftkeySlot();
                        break;
                    default:
                        addPlaySlots();
                        break;
                }
                addPlaySlots();
                return;
            case 3:
                addFullScreenSlot();
                return;
            case 4:
                addLeftSoftkeySlot();
                break;
            case 5:
                addLeftSoftkeySlot();
                break;
            default:
                return;
        }
        addRightSoftkeySlot();
    }

    private static void addRightSoftkeySlot() {
        addSlot(180, 348 - footerHeight, 60, footerHeight, 1, 1, -1, -1, -1, -1, -1);
    }

    private static void addLeftSoftkeySlot() {
        addSlot(0, 348 - footerHeight, 60, footerHeight, 0, 1, -1, -1, -1, -1, -1);
    }

    private static void addDialogSlots() {
        switch (dialog.type) {
            case 10:
                addSlot(0, titleFont.height + 2, 60, dialog.buttonHeight, 3, 1, -1, -1, -1, -1, -1);
                addSlot(180, titleFont.height + 2, 60, dialog.buttonHeight, 4, 1, -1, -1, -1, -1, -1);
                break;
            default:
                break;
        }
        addSoftkeySlots();
        if (dialog.scrollable) {
            addSlot(120 - (arrowSprite.frameWidth(0) >> 1) - 21, dialog.top, 60, dialog.buttonHeight, 5, 1, -1, -1, -1, -1, -1);
            addSlot(120 - (arrowSprite.frameWidth(0) >> 1) - 21, dialog.top + dialog.height - dialog.buttonHeight, 60,
                    dialog.buttonHeight, 6, 1, -1, -1, -1, -1, -1);
        }
    }

    private static void addFullScreenSlot() {
        addSlot(0, 0, LOGICAL_WIDTH, LOGICAL_HEIGHT, 2, 1, -1, -1, -1, -1, -1);
    }

    //una zona por cada opción visible del menú
    private static void addMenuSlots() {
        addSoftkeySlots();
        int rowHeight = bigFont.height;
        int y = listCenterY - bigFont.height / 2;
        if (dialog == null) {
            for (int i = firstVisible; i <= lastVisible; i++) {
                if (stage == 4) {
                    int width = bigFont.stringWidth(Mid.languageNames[currentRegions[i]].toCharArray()) + 12;
                    addSlot(120 - (width >> 1), y - 6, width, rowHeight + 12, 27, 1, i, -1, -1, currentRegions[i], -1);
                } else {
                    int width = bigFont.stringWidth(langStrings[currentRegions[i]].toCharArray()) + 12;
                    int left = 120 - (width >> 1);
                    int top = y - 6;
                    int height = rowHeight + 12;
                    int region = currentRegions[i];
                    switch (region) {
                        case 1:
                            addSlot(left, top, width, height, 18, 1, i, 5, -1, -1, -1);
                            break;
                        case 2:
                            addSlot(left, top, width, height, 8, 1, 2, 5, -1, -1, -1);
                            break;
                        case 3:
                            addSlot(left, top, width, height, 9, 1, 2, 5, -1, -1, -1);
                            break;
                        case 4:
                            addSlot(left, top, width, height, 8, 1, 4, 5, -1, -1, -1);
                            break;
                        case 5:
                            addSlot(left, top, width, height, 8, 1, 5, 5, -1, -1, -1);
                            break;
                        case 6:
                            addSlot(left, top, width, height, 37, 1, i, -1, -1, -1, -1);
                            break;
                        case 9:
                            addSlot(left, top, width, height, 36, 1, i, -1, -1, -1, -1);
                            break;
                        case 10:
                            addSlot(left, top, width, height, 38, 1, i, -1, -1, -1, -1);
                            break;
                        case 17:
                            addSlot(left, top, width, height, 23, 1, i, -1, -1, -1, -1);
                            break;
                        case 19:
                            addSlot(left, top, width, height, 15, 1, i, -1, -1, -1, -1);
                            break;
                        case 20:
                            addSlot(left, top, width, height, 26, 1, i, -1, -1, -1, -1);
                            break;
                        case 21:
                            addSlot(left, top, width, height, 19, 1, i, -1, -1, -1, -1);
                            break;
                        case 22:
                            addSlot(left, top, width, height, 20, 1, i, -1, -1, -1, -1);
                            break;
                        case 24:
                            addSlot(left, top, width, height, 10, 1, i, -1, -1, -1, -1);
                            break;
                        case 25:
                            addSlot(left, top, width, height, 11, 1, i, -1, -1, -1, -1);
                            break;
                        case 26:
                            addSlot(left, top, width, height, 16, 1, i, -1, -1, -1, -1);
                            break;
                        case 27:
                            addSlot(left, top, width, height, 17, 1, i, -1, -1, -1, -1);
                            break;
                        case 28:
                            addSlot(left, top, width, height, 12, 1, i, -1, -1, -1, -1);
                            break;
                        case 29:
                            addSlot(left, top, width, height, 13, 1, i, -1, -1, -1, -1);
                            break;
                        case 34:
                            addSlot(left, top, width, height, 21, 1, i, -1, -1, -1, -1);
                            break;
                        case 35:
                            addSlot(left, top, width, height, 22, 1, i, -1, -1, -1, -1);
                            break;
                        case 120:
                            addSlot(left, top, width, height, 14, 1, 2, 5, -1, -1, -1);
                            break;
                        case 121:
                            addSlot(left, top, width, height, 140, 1, i, -1, -1, -1, -1);
                            break;
                        case 243:
                            addSlot(left, top, width, height, 99, 1, i, -1, -1, -1, -1);
                            break;
                        case 246:
                            addSlot(left, top, width, height, 35, 1, i, 5, -1, -1, -1);
                            break;
                        default:
                            if (region >= 76 && region <= 115) {
                                //solo los niveles desbloqueados son tocables
                                if (Game.secondCampaign) {
                                    if (region - 76 <= Game.unlockedSecond) {
                                        addSlot(left, top, width, height, 2, 1, i, -1, -1, -1, -1);
                                    }
                                    break;
                                }
                                if (region - 76 <= Game.unlockedLevel) {
                                    addSlot(left, top, width, height, 2, 1, i, -1, -1, -1, -1);
                                }
                            } else if (region >= 122 && region <= 181) {
                                addSlot(left, top, width, height, region - 122 + 39, 1, i, -1, -1, -1, -1);
                            } else {
                                System.out.println(new StringBuffer().append("Regi\u00f3n sin registrar: ").append(region)
                                        .toString());
                            }
                            break;
                    }
                }
                y += rowHeight + rowGap;
            }
        }
    }

    private static void addSoftkeySlots() {
        if (dialog == null) {
            if ((barFlags & 1) == 1) {
                addLeftSoftkeySlot();
            }
            if ((barFlags & 4) == 4 || (barFlags & 2) == 2 || (barFlags & 8) == 8) {
                addRightSoftkeySlot();
                return;
            }
        } else {
            if ((dialog.softkeys & 1) == 1) {
                addLeftSoftkeySlot();
            }
            if ((dialog.softkeys & 4) == 4 || (dialog.softkeys & 2) == 2 || (dialog.softkeys & 8) == 8) {
                addRightSoftkeySlot();
            }
        }
    }

    private static void addPlaySlots() {
        addSlot(240 - footerHeight, 348 - footerHeight, footerHeight, footerHeight, 1, 1, -1, -1, -1, -1, -1);
        addSlot(0, 0, LOGICAL_WIDTH, LOGICAL_HEIGHT, 141, 1, -1, -1, -1, -1, -1);
    }

    //sustituye $0 y $1 en el texto indicado
    public static String formatText(int textId, int value, String text) {
        return replaceAll(replaceAll(langStrings[textId], "$0", Integer.toString(value)), "$1", text);
    }

    private void paintFrame(Graphics g) {
        if (g.getTranslateX() != 0 || g.getTranslateY() != 0) {
            g.translate(-shakeX, -shakeY);
        }
        switch (mode) {
            case 3:
                drawBackground(g);
                drawTopHud(g);
                drawGoal(g);
                drawGoalCounter(g);
                drawScore(g);
                drawHint(g);
                if (game != null) {
                    Game.drawEffects(g);
                }
                drawMessages(g);
                if (game != null) {
                    game.draw(g);
                }
                if (Game.breakOverride == null) {
                    for (int i = 0; i < game.brokenTiles.length; i++) {
                        int tile;
                        if ((tile = game.brokenTiles[i]) < Game.tileCount) {
                            int progress = (tile % 16 << 10) / 16;
                            int point = tile / 16 << 1;
                            int x = 0 + Game.lerp(Game.pathPoints[point], Game.pathPoints[point + 2], 0L, 1024L, progress);
                            int y = 0 + Game.lerp(Game.pathPoints[point + 1], Game.pathPoints[point + 3], 0L, 1024L, progress);
                            breakSprite.draw(g, 0, frameTime, x, y, 0, true);
                        }
                    }
                }
                if ((System.currentTimeMillis() / 500L & 1L) == 1L) {
                    bigFont.drawBox(g, langStrings[45], 10, 50, 220, 100, 3);
                }
                break;
            case 4: {
                //pantalla de resultados
                g.setClip(0, 0, LOGICAL_WIDTH, LOGICAL_HEIGHT);
                g.drawImage(sceneImage, 0, 0, 20);
                g.setClip(0, 0, LOGICAL_WIDTH, LOGICAL_HEIGHT);
                g.setColor(1855075);
                g.fillRect(0, 0, 240, titleFont.height + 2);
                g.setColor(-1521393);
                g.drawLine(0, titleFont.height + 2, 240, titleFont.height + 2);
                drawFooter(g, 16);
                drawPanel(g, 87, 174);
                titleFont.drawBox(g, langStrings[18], 0, 0, 240, titleFont.height + 2, 3);
                smallFont.draw(g, langStrings[116], 24, 87 + (smallFont.height + smallFont.spacing) * 2, 36);
                smallFont.draw(g, langStrings[117] + " " + Game.combos[Game.currentLevel] + " * 10", 24,
                        87 + (smallFont.height + smallFont.spacing) * 3, 36);
                smallFont.draw(g, langStrings[118] + " " + Game.bonuses[Game.currentLevel] + " * 5", 24,
                        87 + (smallFont.height + smallFont.spacing) * 4, 36);
                smallFont.draw(g, langStrings[119] + " " + Game.elapsedTime / 1000L + " " + langStrings[259], 24,
                        87 + (smallFont.height + smallFont.spacing) * 5, 36);
                smallFont.draw(g, langStrings[71], 24, 87 + (smallFont.height + smallFont.spacing) * 7, 36);
                Game.levelScores[Game.currentLevel] = 0;
                hudFont.draw(g, "" + Game.score, 216, 87 + (smallFont.height + smallFont.spacing) * 2, 40);
                Game.levelScores[Game.currentLevel] += Game.score;
                hudFont.draw(g, "" + Game.combos[Game.currentLevel] * 10, 216,
                        87 + (smallFont.height + smallFont.spacing) * 3, 40);
                Game.levelScores[Game.currentLevel] += Game.combos[Game.currentLevel] * 10;
                hudFont.draw(g, "" + Game.bonuses[Game.currentLevel] * 5, 216,
                        87 + (smallFont.height + smallFont.spacing) * 4, 40);
                Game.levelScores[Game.currentLevel] += Game.bonuses[Game.currentLevel] * 5;
                int timeBonus;
                if ((timeBonus = (int) (100L - Game.elapsedTime / 1000L)) < 0) {
                    timeBonus = 0;
                }
                Game.levelScores[Game.currentLevel] += timeBonus;
                hudFont.draw(g, "" + timeBonus, 216, 87 + (smallFont.height + smallFont.spacing) * 4, 24);
                scoreFont.draw(g, "" + Game.levelScores[Game.currentLevel], 216,
                        87 + (smallFont.height + smallFont.spacing) * 7, 40);
                break;
            }
            case 5:
                drawBackground(g);
                drawTopHud(g);
                drawGoal(g);
                drawGoalCounter(g);
                drawScore(g);
                drawHint(g);
                drawItems(g);
                if (game != null) {
                    Game.drawEffects(g);
                    game.draw(g);
                }
                if (Game.lives <= 1) {
                    bigFont.drawBox(g, langStrings[44], 10, 50, 220, 100, 3);
                }
                break;
            case 8: {
                //presentación del nivel
                g.drawImage(sceneImage, 0, 0, 20);
                int titleY = 87 + (bigFont.height >> 1);
                int titleHeight = (bigFont.spacing << 1) + bigFont.height;
                int boxX = 120 - (dialogSprite.frameWidth(0) >> 1) + 2;
                int boxY = titleY + titleHeight + (dialogSprite.frameOffset(0) - 1);
                int boxWidth = dialogSprite.frameWidth(0) - 4;
                int boxHeight = dialogSprite.frameHeight(0) - (dialogSprite.frameOffset(0) - 1);
                int y = boxY;
                for (int i = 0; i < 7; i++) {
                    switch (i) {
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
                    g.fillRect(boxX, y, boxWidth, boxHeight / 7);
                    y += boxHeight / 7;
                }
                int iconY = boxY + boxHeight * 9 / 16;
                dialogSprite.draw(g, 0, frameTime, 120 - (dialogSprite.frameWidth(0) >> 1), titleY + titleHeight, 0, true);
                uiSprite.draw(g, 10, frameTime, 120 - (uiSprite.frameWidth(10) >> 1), iconY, 0, true);
                switch (Game.goalType) {
                    case 0:
                        uiSprite.draw(g, 13 + Game.goalColor, frameTime, 120 - (uiSprite.frameWidth(10) >> 1), iconY, 0, true);
                        break;
                    case 1:
                        uiSprite.draw(g, 11, frameTime, 120 - (uiSprite.frameWidth(10) >> 1), iconY, 0, true);
                        break;
                    case 2:
                        uiSprite.draw(g, 12, frameTime, 120 - (uiSprite.frameWidth(10) >> 1), iconY, 0, true);
                        break;
                    case 3:
                        smallFont.draw(g, "" + game.goalCount, 120, iconY + smallFont.spacing, 3);
                        break;
                    default:
                        break;
                }
                titleFont.drawBox(g, introTitle, 0, titleY, 240, titleHeight, 3);
                smallFont.drawBox(g, introText, boxX + 2, boxY, boxWidth - 4, smallFont.height * 3 + smallFont.spacing * 3, 3);
                if (Game.letterbox) {
                    g.setColor(-16777216);
                    g.fillRect(0, 0, 240, Game.letterboxTop);
                    g.setColor(-1521393);
                    g.drawLine(0, Game.letterboxTop, 240, Game.letterboxTop);
                    g.setColor(-16777216);
                    g.fillRect(0, Game.letterboxBottom, 240, 348 - Game.letterboxBottom);
                    g.setColor(-1521393);
                    g.drawLine(0, Game.letterboxBottom, 240, Game.letterboxBottom);
                }
                break;
            }
            default: {
                if (Game.currentLevel < 0) {
                    break;
                }
                //temblor de pantalla
                if (Game.shakeUntil >= frameTime) {
                    shakeX = random.nextInt() % 3;
                    shakeY = random.nextInt() % 3;
                    g.translate(shakeX, shakeY);
                }
                drawBackground(g);
                drawTopHud(g);
                drawGoal(g);
                drawGoalCounter(g);
                drawScore(g);
                drawHint(g);
                long now = System.currentTimeMillis();
                for (int i = 0; i < starEffects.length; i += 5) {
                    if (starEffects[i + 3] >= 0) {
                        starSprite.draw(g, starEffects[i + 3], now - starEffects[i + 4], starEffects[i] >> 10,
                                starEffects[i + 1] >> 10, 0, true);
                    }
                }
                for (int i = 0; i < debris.length; i += 7) {
                    if (debris[i + 3] >= 0) {
                        long speed;
                        if ((speed = debris[i + 5] >> 17) <= 0L) {
                            speed = 1L;
                        }
                        debrisSprite.draw(g, debris[i + 3], (now - debris[i + 4]) / speed, debris[i] >> 10,
                                debris[i + 1] >> 10, 0, true);
                    }
                }
                g.setClip(0, 0, LOGICAL_WIDTH, LOGICAL_HEIGHT);
                drawNextBall(g);
                drawItems(g);
                drawLowerEntities(g);
                if (Game.flashUntil >= frameTime) {
                    Game.updateFlash();
                    Game.drawFlash(g);
                }
                Game.drawEffects(g);
                if (game != null) {
                    game.draw(g);
                }
                if (Math.abs(Game.hero.x - lastCamX) > 15 || Game.hero.y - lastCamY > 15) {
                    lastCamX = Game.hero.x;
                    lastCamY = Game.hero.y - 10;
                }
                drawBeams(g);
                if (explosionActive) {
                    explosionEffect.draw(g, 0, System.currentTimeMillis(), explosionX, explosionY, false);
                    if (explosionEffect.isFinished()) {
                        explosionActive = false;
                        explosionEffect.reset();
                    }
                }
                drawMessages(g);
                //indicador de la dirección de la gravedad
                if (Gravity.direction != 0 && Gravity.direction != 4) {
                    if (Gravity.direction == 1) {
                        uiSprite.draw(g, 20, frameTime, 0, 174, 0, true);
                    } else if (Gravity.direction == 2) {
                        uiSprite.draw(g, 21, frameTime, 240, 174, 0, true);
                    } else if (Gravity.direction == 3) {
                        uiSprite.draw(g, 22, frameTime, 120, 348, 0, true);
                    }
                } else {
                    uiSprite.draw(g, 0, frameTime, 120, 0, 0, true);
                }
                drawCornerIcon(g);
                break;
            }
        }
        Achievements.drawPopup(g);
    }

    private static void drawCornerIcon(Graphics g) {
        uiSprite.draw(g, 19, frameTime, 240 - uiSprite.frameWidth(20) - 1, 348 - uiSprite.frameHeight(20) - 1, 0, true);
    }

    //panel con bordes de ancho completo
    public static void drawPanel(Graphics g, int y, int height) {
        g.setColor(16711680);
        g.drawLine(0, y, 240, y);
        g.drawLine(0, y + height, 240, y + height);
        g.setColor(16777215);
        g.fillRect(0, y + 1, 240, 2);
        g.fillRect(0, y + height - 2, 240, 2);
        g.setColor(10900402);
        g.fillRect(0, y + 3, 240, 8);
        g.fillRect(0, y + height - 2 - 8, 240, 8);
        g.setColor(8339340);
        g.fillRect(0, y + 3 + 8, 240, height - 1 - 4 - 16);
    }

    private static void drawBlinkingHint(Graphics g) {
        if ((frameTime - Game.startTime) % 1000L > 500L) {
            g.setColor(6370970);
            g.fillRect(0, 348 - smallFont.height * 3 - smallFont.spacing, 240, smallFont.height + smallFont.spacing);
            smallFont.drawBox(g, langStrings[268], 0, 348 - smallFont.height * 3 - smallFont.spacing, 240,
                    smallFont.height + smallFont.spacing, 3);
        }
    }

    public static void drawLowerEntities(Graphics g) {
        int size = Game.entities.size();
        for (int i = 0; i < size; i++) {
            Entity entity;
            if ((entity = (Entity) Game.entities.elementAt(i)).kind < 11 && (entity.kind < 5 || entity.kind > 7)) {
                entity.draw(g);
            }
        }
    }

    public static void drawUpperEntities(Graphics g) {
        int size = Game.entities.size();
        for (int i = 0; i < size; i++) {
            Entity entity;
            if ((entity = (Entity) Game.entities.elementAt(i)).kind > 11 || entity.kind >= 5 && entity.kind <= 7) {
                entity.draw(g);
            }
        }
    }

    public static void drawOverlayEntities(Graphics g) {
        int size = Game.overlayEntities.size();
        for (int i = 0; i < size; i++) {
            ((Entity) Game.overlayEntities.elementAt(i)).draw(g);
        }
    }

    private static void drawBackground(Graphics g) {
        if (sceneImage != null) {
            g.drawImage(sceneImage, 0, 0, 20);
        }
        drawUpperEntities(g);
        for (int i = Game.pathPoints.length - 2; i >= 0; i -= 2) {
            coinX = 0 + Game.pathPoints[i];
            coinY = 0 + Game.pathPoints[i + 1];
            waycoinSprite.draw(g, 0, frameTime, coinX, coinY, 0, true);
        }
        coinFrame = (coinFrame + 1) % 5;
    }

    private static void drawTopHud(Graphics g) {
        g.setClip(0, 0, 240, 100);
        drawGoalIcon(g);
        drawLives(g);
        g.setClip(0, 0, LOGICAL_WIDTH, LOGICAL_HEIGHT);
    }

    //meta al final del camino
    private static void drawGoal(Graphics g) {
        int x = Game.pathPoints[Game.pathPoints.length - 2];
        int y = Game.pathPoints[Game.pathPoints.length - 1];
        flatSprite.draw(g, 0, frameTime, x - (flatSprite.frameWidth(0) >> 1), y - 9, 0, true);
    }

    private static void drawGoalIcon(Graphics g) {
        if (Game.secondCampaign) {
            try {
                uiSprite.draw(g, 23, frameTime, 5, 0, 0, true);
                return;
            } catch (Exception e) {
                return;
            }
        }
        switch (Game.goalType) {
            case 0:
                uiSprite.draw(g, Game.goalColor + 2, frameTime, 5, 0, 0, true);
                return;
            case 1:
                uiSprite.draw(g, 8, frameTime, 5, 0, 0, true);
                break;
            case 2:
                uiSprite.draw(g, 1, frameTime, 5, 0, 0, true);
                return;
            case 3:
                uiSprite.draw(g, 9, frameTime, 5, 0, 0, true);
                return;
            default:
                break;
        }
    }

    private static void drawGoalCounter(Graphics g) {
        if (Game.secondCampaign) {
            return;
        }
        switch (Game.goalType) {
            case 0: {
                String text = Integer.toString(Game.targetCount - Game.collectedCount > 0
                        ? Game.targetCount - Game.collectedCount : 0);
                hudFont.draw(g, text, 45, 27, 40);
                return;
            }
            case 1: {
                String text = Integer.toString(0L < Game.timeLimit - (frameTime - Game.startTime)
                        ? Game.timeLimit - (int) (frameTime - Game.startTime) >> 10 : 0);
                if (mode != 5) {
                    hudFont.draw(g, text, 47, 22, 9);
                }
                break;
            }
            case 3: {
                String text = Integer.toString(Game.targetScore - Game.score > 0L ? (int) (Game.targetScore - Game.score) : 0);
                hudFont.draw(g, text, 43, 22, 9);
                return;
            }
            default:
                break;
        }
    }

    private static void drawHint(Graphics g) {
        if (Game.secondCampaign) {
            return;
        }
        if (Game.progressFlags[1] == -1 && Game.progressFlags[2] != -1) {
            arrow1Sprite.draw(g, 1, frameTime, 32, 54, 0, true);
        }
    }

    //bola siguiente, colocada según la dirección de la gravedad
    private static void drawNextBall(Graphics g) {
        int x = 0;
        int y = 0;
        if (Gravity.direction != 0 && Gravity.direction != 4) {
            if (Gravity.direction == 1) {
                y = 174;
                x = 23;
            } else if (Gravity.direction == 2) {
                y = 174;
                x = 216;
            } else if (Gravity.direction == 3) {
                y = 324;
                x = 120;
            }
        } else {
            y = 23;
            x = 120;
        }
        if (Game.hero.color < 0) {
            BallPainter.draw(g, x, y, Game.hero.color);
            return;
        }
        ballSprite.setPalette(Game.hero.color);
        ballSprite.draw(g, 0, System.currentTimeMillis(), x, y, 0, true);
    }

    //puntuación con ceros a la izquierda
    private static void drawScore(Graphics g) {
        scoreBuffer.delete(0, scoreBuffer.length());
        int divisor = 100000;
        if (Game.score == 0) {
            scoreBuffer.append("000000");
        } else {
            while (Game.score / divisor == 0) {
                divisor /= 10;
                scoreBuffer.append("0");
            }
            scoreBuffer.append(Game.score);
        }
        scoreFont.draw(g, scoreBuffer.toString(), 238, 37, 40);
    }

    //objetos; parpadean en sus últimos 5 segundos
    private static void drawItems(Graphics g) {
        for (int i = 0; i < game.itemCount; i++) {
            if (game.itemExpiry[i] >= frameTime && (game.itemExpiry[i] - 5000L >= frameTime || (frameTime / 500L & 1L) == 1L)) {
                int index = i << 1;
                int x = game.itemPositions[index];
                int y = game.itemPositions[index + 1];
                itemsSprite.draw(g, game.itemFrames[i], frameTime, x, y, 0, true);
            }
        }
    }

    private static void drawBeams(Graphics g) {
        for (int i = 0; i < game.beams.length; i++) {
            if (game.beamTypes[i] != -1) {
                int[][] segments = game.beams[i];
                for (int j = 0; j < segments.length; j++) {
                    int[] segment;
                    int life;
                    if ((life = (segment = segments[j])[4]) > 0) {
                        int x = (int) Game.fromFixed(segment[0], 10);
                        int y = (int) Game.fromFixed(segment[1], 10);
                        if (x > 0 && x < 239 && y > 0 && y < 347) {
                            switch (game.beamTypes[i]) {
                                case 0: {
                                    //rayo en zigzag
                                    if (j > 10) {
                                        return;
                                    }
                                    int fromX = x;
                                    int fromY = y;
                                    int dx = segment[2];
                                    int dy = segment[3];
                                    int length = Game.sqrt(dx * dx + dy * dy);
                                    int step = 0;
                                    int color = 24831;
                                    if (length != 0) {
                                        for (int k = 0; k < 3; k++) {
                                            if (step != 40) {
                                                step = Math.abs(random.nextInt() % (40 - step));
                                            }
                                            color += 12288;
                                            g.setColor(color);
                                            int jitterX;
                                            while ((jitterX = random.nextInt() % 10) == 0) {}
                                            int jitterY;
                                            while ((jitterY = random.nextInt() % 10) == 0) {}
                                            int toX = fromX + step * dx / length + jitterX;
                                            int toY = fromY + step * dy / length + jitterY;
                                            g.drawLine(fromX, fromY, toX, toY);
                                            fromX = toX;
                                            fromY = toY;
                                        }
                                    }
                                    break;
                                }
                                default:
                                    g.setColor(Game.lerp(16776960, 16711680, 0L, 500L, 500 - life));
                                    g.drawLine(x, y, x + (int) Game.fromFixed(segment[2], 10), y + (int) Game.fromFixed(segment[3], 10));
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    private static void drawMessages(Graphics g) {
        g.setClip(0, 0, LOGICAL_WIDTH, LOGICAL_HEIGHT);
        if (game.messageY > 0) {
            bigFont.drawBox(g, game.messageText, game.messageX, game.messageY, game.messageWidth, 348, 17);
        }
        for (int i = 0; i < 5; i++) {
            int x = game.floatX[i];
            int y;
            if ((y = game.floatY[i]) > 0 && (y > 87 || (348 / y & 1) == 1)) {
                bigFont.draw(g, game.floatTexts[i].toString(), x, y, 33);
            }
        }
        if (game.comboY > 0) {
            bigFont.draw(g, game.comboText.toString(), game.comboX, game.comboY, 33);
        }
    }

    private static void drawLives(Graphics g) {
        if (Game.secondCampaign) {
            return;
        }
        scoreBuffer.delete(0, scoreBuffer.length());
        scoreBuffer.append("*");
        scoreBuffer.append(Game.lives);
        hudFont.draw(g, scoreBuffer.toString(), 97, 37, 40);
    }

    public GameCanvas(boolean loadResources) {
        this.setFullScreen(true);
        fitsScreen = false;
        mode = 0;
        screenState = 0;
        stage = 0;
        if (loadResources) {
            loadCoreSprites();
        }
    }

    private void setFullScreen(boolean fullscreen) {super.setFullScreenMode(fullscreen);}

    //progreso de carga: pinta y avanza la barra
    public final void repaintNow()
    {
        if (loading)
        {
            repaint();
            serviceRepaints();
            loadDone++;
        }
    }

    private void loadSplashImages()
    {
        loading = true;
        loadTotal = 3;
        loadDone = 0;
        repaintNow();
        repaintNow();
        if(Mid.showPublisherLogo)
        {
            ResourceLoader.getInstance();
            zedImage = ResourceLoader.loadImage("zed.png");
            zedWidth = zedImage.getWidth();
            zedHeight = zedImage.getHeight();
            zedX = 120 - (zedWidth >> 1);
            zedY = 174 - (zedHeight >> 1);
        }
        repaintNow();
        loading = false;
    }

    private static void releaseSplashImages() {zedImage = null;}

    //carga la imagen de splash y los textos
    private void loadTextResources() {
        keys.clear();
        loading = true;
        loadTotal = 3;
        loadDone = 0;
        repaintNow();
        ResourceLoader.getInstance();
        splashImage = ResourceLoader.loadImage("splash.png");
        repaintNow();
        if(langStrings == null)
        {
            langStrings = loadPage("langen.dat");
        }
        repaintNow();
        loading = false;
    }

    private static void releaseSplashAssets()
    {
        zedImage = null;
        splashImage = null;
    }

    //sprites, fuentes y músicas comunes
    private void loadCoreSprites() {
        loading = true;
        loadTotal = 12;
        loadDone = 0;
        repaintNow();
        String[] soundFiles ={"BBC2_smallfont240.ajo","BBC2_bigfont240.ajo","BBC2_Sbigfont240.ajo", "Ball_aubergine.ajo","Bonus_items.ajo", menuMusicName, "achievement_bg.ajo", "UI_menu.ajo"};
        ResourceLoader.getInstance();
        repaintNow();
        menuSprite= new Sprite(loadBytesResource("UI_menu.ajo"), -1, true);
        ResourceLoader.getInstance();
        repaintNow();
        achievementSprite = new Sprite(loadBytesResource("achievement_bg.ajo"), -1, true);
        ResourceLoader.getInstance();
        repaintNow();
        ballSprite = new Sprite(loadBytesResource("Ball_aubergine.ajo"), -1, true);
        ResourceLoader.getInstance();
        repaintNow();
        bonusSprite = new Sprite(loadBytesResource("Bonus_items.ajo"), -1, true);
        ResourceLoader.getInstance();
        repaintNow();
        bigFont = new BitmapFont(loadBytesResource("BBC2_bigfont240.ajo"), -1);
        ResourceLoader.getInstance();
        repaintNow();
        smallFont = new BitmapFont(loadBytesResource("BBC2_smallfont240.ajo"), -1);
        ResourceLoader.getInstance();
        repaintNow();
        titleFont = new BitmapFont(loadBytesResource("BBC2_Sbigfont240.ajo"), -1);
        ResourceLoader.getInstance();
        repaintNow();
        platform();
        startMusicId = Platform.load(startMusicName);
        platform();
        menuMusicId = Platform.load(menuMusicName);
        menuMusicLoaded = true;
        repaintNow();
        arrowSprite = new Sprite(loadBytesResource("Arrow.ajo"), -1, true);
        ResourceLoader.getInstance();
        repaintNow();
        arrowSpace = arrowSprite.frameHeight(0) + 3;
        loadDone = loadTotal;
        repaintNow();
        loading = false;
    }

    public static Platform platform(){return Platform.getInstance();}

    //recursos del menú
    public final void loadGameSprites() {
        keys.clear();
        //si ya esta cargado se sale
        if(menuAssetsLoaded)
        {
            return;
        }
        loading = true;
        loadTotal =6;
        loadDone = 0;
        repaintNow();
        String[] gameSounds ={startMusicName,menuMusicName,"UI_flat.ajo","splash_bg.png","title.png"};
        ResourceLoader.getInstance();
        repaintNow();
        ResourceLoader.getInstance();
        bgImage=ResourceLoader.loadImage("splash_bg.png");
        repaintNow();
        ResourceLoader.getInstance();
        titleImage=ResourceLoader.loadImage("title.png");
        repaintNow();
        uiFlatSprite = new Sprite(loadBytesResource("UI_flat.ajo"), -1, true);
        uiFlatEffect = new Effect(uiFlatSprite);
        ResourceLoader.getInstance();
        repaintNow();
        if (!menuMusicLoaded) {
            platform();
            menuMusicId = Platform.load(menuMusicName);
            menuMusicLoaded = true;
        }
        musicTime =0;
        ResourceLoader.getInstance();
        repaintNow();
        obsFireSprite = new Sprite(loadBytesResource("Obs_fire.ajo"), -1, true);
        flowerSprite = new Sprite(loadBytesResource("CC_flower.ajo"), -1, true);
        iceSprite = new Sprite(loadBytesResource("Speeder_Ice.ajo"), -1, true);
        repaintNow();
        switchSprite = new Sprite(loadBytesResource("switch.ajo"), -1, true);
        fadeSprite = new Sprite(loadBytesResource("Fade.ajo"), -1, true);
        teleportSprite = new Sprite(loadBytesResource("Teleport.ajo"), -1, true);
        repaintNow();
        Game.preload();
        repaintNow();
        loadDone = loadTotal;
        repaintNow();
        menuAssetsLoaded = true;
        loading = false;
    }

    //aqui se liberan recursos del menú para reducir memoria
    private void releaseMenuSprites() {
        bgImage = null;
        if(menuAssetsLoaded)
        {
            platform().stop();
            platform();
            menuMusicLoaded = false;
            musicLoaded = false;
        }
        uiFlatSprite = null;
        uiFlatEffect = null;
        titleImage = null;
        obsFireSprite = null;
        flowerSprite = null;
        iceSprite = null;
        switchSprite = null;
        fadeSprite = null;
        teleportSprite = null;
        menuAssetsLoaded = false;
    }

    //recursos de una escena animada
    private void loadScreenAssets(String screenName) {
        resetSlots();
        keys.clear();
        loading = true;
        loadTotal = 3;
        loadDone = 0;
        repaintNow();
        screenSprite = new Sprite(loadBytesResource(screenName), -1, true);
        ResourceLoader.getInstance();
        repaintNow();
        //aqui se carga el marco
        frameSprite = new Sprite(loadBytesResource("frame.ajo"), -1, true);
        ResourceLoader.getInstance();
        repaintNow();
        screenEffect = new Effect(screenSprite);
        repaintNow();
        loadDone = loadTotal;
        repaintNow();
        loading = false;
    }

    private void releaseFrameSprites() {frameSprite = null;screenSprite = null;screenEffect = null;}

    //sprites, fuentes y músicas de un nivel
    private void loadLevelAssets(int level) {
        loadingLevel = true;
        resetSlots();
        keys.clear();
        //evita cargas repetidas
        if(levelLoaded)
        {
            loadingLevel = false;
            return;
        }
        loading = true;
        loadTotal = 20;
        loadDone = 0;
        repaintNow();
        String[] soundFiles = {"hero.ajo","waycoins.ajo","effect_break.ajo","Ball_C_Changer.ajo","Ball_C_Bomb.ajo","Ball_Bomb.ajo",worldMusic1,worldMusic2, "Obs_fire.ajo","effect_explosion.ajo", "effect_freeze.ajo", "effect_star.ajo", "UI.ajo", "UI_font_big.ajo", "UI_font_small.ajo", "flat_1.ajo", "flat_2.ajo", "flat_3.ajo", "flat_4.ajo", "Dialog.ajo", "Arrow_1.ajo"};
        ResourceLoader.getInstance();
        repaintNow();
        arrow1Sprite = new Sprite(loadBytesResource("Arrow_1.ajo"), -1, true);
        ResourceLoader.getInstance();
        repaintNow();
        dialogSprite = new Sprite(loadBytesResource("Dialog.ajo"), -1, true);
        ResourceLoader.getInstance();
        repaintNow();
        //se separan en bloques de 10
        if(level <= 9)
        {
            flatSprite = new Sprite(loadBytesResource("flat_1.ajo"), -1, true);
            ResourceLoader.getInstance();
        } else{
            if(level <= 19)
            {
                flatSprite = new Sprite(loadBytesResource("flat_2.ajo"), -1, true);
                ResourceLoader.getInstance();
            } else{
                if(level <= 29)
                {
                    flatSprite = new Sprite(loadBytesResource("flat_3.ajo"), -1, true);
                    ResourceLoader.getInstance();
                } else{
                    flatSprite = new Sprite(loadBytesResource("flat_4.ajo"), -1, true);
                    ResourceLoader.getInstance();
                }
            }
        }
        repaintNow();
        heroSprite = new Sprite(loadBytesResource("hero.ajo"), -1, true);
        ResourceLoader.getInstance();
        repaintNow();
        heroEffect = new Effect(heroSprite);
        waycoinSprite = new Sprite(loadBytesResource("waycoins.ajo"), -1, true);
        ResourceLoader.getInstance();
        repaintNow();
        itemsSprite = new Sprite(loadBytesResource("items.ajo"), -1, true);
        ResourceLoader.getInstance();
        repaintNow();
        breakSprite = new Sprite(loadBytesResource("effect_break.ajo"), -1, true);
        ResourceLoader.getInstance();
        repaintNow();
        freezeSprite = new Sprite(loadBytesResource("effect_freeze.ajo"), -1, true);
        ResourceLoader.getInstance();
        repaintNow();
        explosionSprite = new Sprite(loadBytesResource("effect_explosion.ajo"), -1, true);
        ResourceLoader.getInstance();
        explosionEffect = new Effect(explosionSprite);
        repaintNow();
        uiSprite = new Sprite(loadBytesResource("UI.ajo"), -1, true);
        ResourceLoader.getInstance();
        repaintNow();
        changerSprite = new Sprite(loadBytesResource("Ball_C_Changer.ajo"), -1, true);
        ResourceLoader.getInstance();
        repaintNow();
        bombSprite = new Sprite(loadBytesResource("Ball_C_Bomb.ajo"), -1, true);
        ResourceLoader.getInstance();
        repaintNow();
        ballBombSprite = new Sprite(loadBytesResource("Ball_Bomb.ajo"), -1, true);
        ResourceLoader.getInstance();
        repaintNow();
        starSprite = new Sprite(loadBytesResource("effect_star.ajo"), -1, true);
        ResourceLoader.getInstance();
        repaintNow();
        scoreFont = new BitmapFont(loadBytesResource("UI_font_big.ajo"), -1);
        ResourceLoader.getInstance();
        repaintNow();
        hudFont = new BitmapFont(loadBytesResource("UI_font_small.ajo"), -1);
        ResourceLoader.getInstance();
        repaintNow();
        //carga música del nivel (una sola vez)
        if(!musicLoaded){
            String nextWorld;
            if((level / 10) % 2 == 0)
            {
                platform();
                nextWorld = worldMusic1;
            } else{
                platform();
                nextWorld = worldMusic2;
            }
            worldMusicId = Platform.load(nextWorld);
            platform();
            winMusicId = Platform.load(winMusicName);
            platform();
            loseMusicId = Platform.load(loseMusicName);
            musicLoaded = true;
        }
        musicTime =0;
        ResourceLoader.getInstance();
        ResourceLoader.getInstance();
        repaintNow();
        loadDone = loadTotal;
        repaintNow();
        levelLoaded = true;
        loading = false;
        loadingLevel = false;
    }

    public final void releaseGameSprites()
    {
        if(game != null)
        {
            Game.hero = null;
        }
        flatSprite = null;
        heroSprite = null;
        heroEffect = null;
        waycoinSprite = null;
        itemsSprite = null;
        breakSprite = null;
        uiSprite = null;
        arrow1Sprite = null;
        debrisSprite = null;
        if(levelLoaded)
        {
            platform().stop();
            platform();
            menuMusicLoaded = false;
            musicLoaded = false;
        }
        explosionSprite = null;
        explosionEffect = null;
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
        hudFont = null;
        levelLoaded = false;
    }

    //carga los textos del idioma indicado; si restart, lo guarda en la configuración
    private static void playLevelMusic(int level, boolean restart)
    {
        if(restart)
        {
            Mid.languageIndex = level;
            Mid.saveSettings();
        }
        langStrings = loadPage("lang" + Mid.languageCodes[Mid.languageIndex] + ".dat");
    }

    public static final String replaceAll(String src, String pattern, String replace) {
        if (src.length() != 0) {
            int i = pattern.length();
            if (i == 0) {
                return src;
            } else {
                StringBuffer buf = new StringBuffer();

                int cbag;
                while ((cbag = src.indexOf(pattern)) != -1) {
                    if (cbag != 0) {
                        buf.append(src.substring(0, cbag - i + pattern.length()) + replace);
                    } else {
                        buf.append(replace);
                    }

                    src = src.substring(cbag + i);
                }

                buf.append(src);
                return buf.toString();
            }
        } else {
            return src;
        }
    }

    //lee un archivo de textos: una entrada por línea, "^" es salto de línea
    private static String[] loadPage(String pageId) {
        try {
            byte[] bagLastRead = ResourceLoader.getInstance().loadBytes(pageId);
            Vector vBundleDebugEntries = new Vector();
            ByteArrayInputStream is = new ByteArrayInputStream(bagLastRead);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int cbagLastRead;

            while ((cbagLastRead = is.read()) != -1) {
                if (cbagLastRead != '\n') {
                    baos.write(cbagLastRead);
                }
                if (cbagLastRead == '\n') {
                    vBundleDebugEntries.addElement(new String(baos.toByteArray(), "UTF-8"));
                    baos.reset();
                }
            }
            if (baos.size() > 0) {
                vBundleDebugEntries.addElement(new String(baos.toByteArray(), "UTF-8"));
            }
            String[] bundleEntries = new String[vBundleDebugEntries.size()];

            for (int i = 0; i < vBundleDebugEntries.size(); i++) {
                bundleEntries[i] = (String)vBundleDebugEntries.elementAt(i);
                bundleEntries[i] = replaceAll(bundleEntries[i], "^", "\n");
                if (bundleEntries[i].endsWith("\r")) {
                    bundleEntries[i] = bundleEntries[i].substring(0, bundleEntries[i].length() - 1);
                }
            }

            return bundleEntries;
        } catch (Exception e) {
            return null;
        }
    }

    //aqui se cargan los recursos en bytes y reintenta hasta 10 veces en caso de error
    public static final byte[] loadBytesResource(String s) {
        byte[] bytesObj = null;
        for (int i = 0; i < 10;i++) {
            try {
                bytesObj = ResourceLoader.getInstance().loadBytes(s);
                break;
            } catch (Error e) {

            } catch (Exception e) {

            }
            collectGarbage();
        }
        return bytesObj;
    }

    /**se carga en Image y reintenta hasta 10 veces*/
    public static final Image loadImageResource(String s) {
        Image img = null;
        for (int i = 0; i < 10; i++) {
            try {
                ResourceLoader.getInstance();
                img = ResourceLoader.loadImage(s);
                break;
            } catch (Error e) {

            } catch (Exception e) {

            }
            collectGarbage();
        }
        return img;
    }

    /** recolector de basura y breve pausa */
    private static void collectGarbage() {System.gc();try{Thread.sleep(50);return;}catch(Exception e){e.printStackTrace();}}

    //aqui se llama cuando se muestra la pantalla
    public final void showNotify() {
        this.paused = false;
        if(keys != null)
        {
            keys.clear();
        }
        if(Mid.canvas != null && game != null && mode == 2)
        {
            Game.togglePause();
        }
        pointers.clear();
        musicTime =0;
    }

    //aqui se llama cuando ya no se muestra el juego
    public final void hideNotify()
    {
        this.paused = true;
        if(this.loadingLevel)
        {
            this.pendingResume = true;
        }
        platform().stop();
        if(keys != null)
        {
            keys.clear();
        }
        if(Mid.canvas != null && game != null && mode == 2)
        {
            Game.togglePause();
        }
        if(dialog != null)
        {
            dialog.result = -1;
        }
        pointers.clear();
    }

    public final void paint(Graphics g) {
        paintRoot(g);
    }

    //loadPages: textos de las páginas informativas
    private void loadPages() {
        if(Mid.showPagesOnStart)
        {
            if(Mid.linksEnabled)
            {
                statusText = langStrings[37];
            } else{
                statusText = langStrings[254];
            }

        } else{
            if(Mid.demoMode)
            {
                statusText = langStrings[20];

            } else{
                statusText = langStrings[38];

            }
        }
        loading = true;
        loadDone =0;
        loadTotal =5;
        int loadCbag = Mid.pageCount + 1;
        if(Mid.browsablePages)
        {
            loadTotal += loadCbag;
            repaintNow();
        }
        pages = new PageInfo[loadCbag];
        //la última página es la informativa propia
        pages[loadCbag - 1] = new PageInfo();
        pages[loadCbag - 1].title = langStrings[17];
        if(!Mid.linksEnabled)
        {
            pages[loadCbag - 1].body = replaceAll(langStrings[271], "$MGINFOURL", Mid.infoUrl);
        } else{
            if (Mid.upgradeMode.equals("off")) {
                pages[loadCbag - 1].body = langStrings[272];
            } else {
                pages[loadCbag - 1].body = langStrings[273];
            }

            if (!Mid.keepRunningAfterLink) {
                StringBuffer var2 = new StringBuffer();
                pages[loadCbag - 1].body = var2.append(pages[loadCbag - 1].body).append(langStrings[274]).toString();
            }

            StringBuffer var3 = new StringBuffer();
            pages[loadCbag - 1].body = var3.append(pages[loadCbag - 1].body).append(langStrings[275]).toString();
        }
        pages[loadCbag - 1].url = Mid.infoUrl;
        repaintNow();
        int i = 0;
        //se cargan las demás páginas
        while(i < loadCbag - 1) {
            pages[i] = Mid.getPage(i);
            repaintNow();
            i++;
        }
        pageIndex =0;
        loading = false;
    }

    private static void releasePages()
    {
        pages = null;
    }

    //flecha triangular parpadeante; direction 1 apunta a la izquierda
    private static void drawStripes(Graphics g, int x, int y, int color, byte direction, int size)
    {
        int length = (size << 1) - 1;
        int step = 1;
        g.setColor(color);
        g.setClip(0,0,LOGICAL_WIDTH,LOGICAL_HEIGHT);
        if(direction == 1)
        {
            step = -1;
        }
        int top = y - size;
        if(lastFrameTime % 1000L >500)
        {
            while (length > 0)
            {
                g.drawLine(x, top, x, (top + length) -1);
                length -= 2;
                top++;
                x += step;
            }
        }
    }

    //dibuja la página informativa actual
    private void drawLoadingPage(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, LOGICAL_WIDTH, LOGICAL_HEIGHT);
        titleFont.draw(g, pages[pageIndex].title.toUpperCase(), 120, 34, 3);
        int i1 = 34 + titleFont.height;
        int i2 = 348 - i1 - 20;
        if(pages[pageIndex].image != null)
        {
            g.drawImage(pages[pageIndex].image, 120, 132, 3);
            i1=208;
            i2=104;
        }
        bigFont.drawBox(g, pages[pageIndex].body.toUpperCase(), 2, i1, 236, i2, 17);
        if(Mid.browsablePages)
        {
            if (pageIndex > 0) {
                drawStripes(g, 10, 174, 16777215, (byte)1, 5);
            }
            if (pageIndex < pages.length -1) {
                drawStripes(g, 230, 174, 16777215, (byte)0, 5);
            }
        }
        drawFooter(g, barFlags);
    }

    private void paintRoot(Graphics g) {
        if (!running) {
            g.setColor(-16777216);
            if (isWiderThan(getWidth(), getHeight())) {
                g.fillRect(0, 0, getWidth(), getHeight());
            } else {
                g.fillRect(0, 0, LOGICAL_WIDTH, LOGICAL_HEIGHT);
            }
            return;
        }
        if (loading) {
            platform().stop();
            drawLoadBar(g);
            return;
        }
        if (overlayDialog != null) {
            overlayDialog.paint(g);
            return;
        }
        if (dialog != null) {
            dialog.paint(g);
            return;
        }
        switch (screenState) {
            case 0:
                drawPlain(g);
                return;
            case 1:
                drawMenuBackground(g);
                drawMenu(g);
                return;
            case 2:
                try {paintFrame(g);} catch (Exception ex) {}
                return;
            case 3:
                drawSplash(g);
                return;
            case 4:
                drawCg(g);
                return;
            case 5:
                drawLoadingPage(g);
                break;
            default:
                break;
        }
    }

    //escena animada con su texto
    private void drawCg(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0,LOGICAL_WIDTH ,LOGICAL_HEIGHT);
        g.fillRect(0, 0, LOGICAL_WIDTH, LOGICAL_HEIGHT);
        frameSprite.draw(g, 0, frameTime, 120, 174, 0, true);
        int i0 = 0;
        int i = cgFile == "cg1.ajo" ? 260 : 264;
        switch (cgStep) {
            case 0:
                screenSprite.draw(g, i0, frameTime, 120, 174, 0, true);
                g.setClip(0,0,LOGICAL_WIDTH,LOGICAL_HEIGHT);
                bigFont.drawBox(g, langStrings[i], 0, 232, 240, 116, 3);
                break;
            case 1:
                if(!screenEffect.isFinished())
                {
                    screenEffect.draw(g, i0+1, frameTime, 120, 174, false);
                }
                else {
                    screenSprite.draw(g, i0+2, frameTime, 120, 174, 0, true);
                    g.setClip(0,0,LOGICAL_WIDTH,LOGICAL_HEIGHT);
                    bigFont.drawBox(g, langStrings[i+1], 0, 232, 240, 116, 3);
                }
                break;
            case 2:
                if(!screenEffect.isFinished())
                {
                    screenEffect.draw(g, i0+3, frameTime, 120, 174, false);
                }
                else {
                    screenSprite.draw(g, i0+4, frameTime, 120, 174, 0, true);
                    g.setClip(0,0,LOGICAL_WIDTH,LOGICAL_HEIGHT);
                    bigFont.drawBox(g, langStrings[i+2], 0, 232, 240, 86, 3);
                }
                break;
            case 3:
                if(!screenEffect.isFinished())
                {
                    screenEffect.draw(g, i0+5, frameTime, 120, 174, false);
                }
                else {
                    screenSprite.draw(g, i0+6, frameTime, 120, 174, 0, true);
                    g.setClip(0,0,LOGICAL_WIDTH,LOGICAL_HEIGHT);
                    bigFont.drawBox(g, langStrings[i+3], 0, 232, 240, 116, 3);
                }
                break;
            default:
                break;
        }
        g.setClip(0,0,LOGICAL_WIDTH,LOGICAL_HEIGHT);
        frameSprite.draw(g, 1, frameTime, 120, 174, 0, true);
        barFlags = 48;
        drawFooter(g, barFlags);
    }

    //drawPlain: pantalla de arranque con el logo
    private void drawPlain(Graphics g) {
        canDraw = false;
        g.setColor(0);
        g.fillRect(0, 0, LOGICAL_WIDTH, LOGICAL_HEIGHT);
        switch (loadPhase) {
            case 0:
                g.setColor(1118481);
                g.fillRect(0, 0, LOGICAL_WIDTH, LOGICAL_HEIGHT);
                break;
            case 1:
                if(Mid.showPublisherLogo) g.drawImage(zedImage, zedX, zedY, 20);
                break;
            case 2:
                g.setColor(1118481);
                g.fillRect(0, 0, LOGICAL_WIDTH, LOGICAL_HEIGHT);
                break;
            default:
                break;
        }
        canDraw = true;
    }

    private void drawSplash(Graphics g) {
        if (splashImage != null) {
            g.drawImage(splashImage, 0, 0, 0);
            drawBlinkingHint(g);
        }
    }

    //drawMenu: encabezado según etapa y opciones listadas
    private void drawMenu(Graphics g) {
        if (cheatActive) {
            bigFont.drawBox(g, ".", 0, 0 + topBarHeight, 240, topBarHeight, 3);
        }
        if (stage != 0) {
            if (stage != 12 && stage != 13 && stage != 14 && stage != 15) {
                g.setClip(0,0,LOGICAL_WIDTH,LOGICAL_HEIGHT);
                g.setColor(1855075);
                g.fillRect(0, 0, 240, topBarHeight);
                g.setColor(-1521393);
                g.drawLine(0, topBarHeight, 240, topBarHeight);
                titleFont.drawBox(g, langStrings[stage], 0, 0, 240, topBarHeight, 3);
            } else {
                g.setClip(0,0,LOGICAL_WIDTH,LOGICAL_HEIGHT);
                g.setColor(1855075);
                g.fillRect(0, 0, 240, topBarHeight);
                g.setColor(-1521393);
                g.drawLine(0, topBarHeight, 240, topBarHeight);
                titleFont.drawBox(g, langStrings[257], 0, 0, 240, topBarHeight, 3);
            }
        }
        int cursorY = listCenterY;
        if (stage == 11) {
            bigFont.draw(g, langStrings[12 + selectedIndex], 120, 174 - bigFont.height - bigFont.spacing, 17);
            drawWorldSelect(g);
        } else {
            for (int j = firstVisible; j <= lastVisible; j++) {
                if (j == selectedIndex) {
                    if (stage == 4) {
                        bigFont.layout(Mid.languageNames[j].toCharArray(), 240);
                    } else {
                        bigFont.layout(langStrings[currentRegions[j]].toCharArray(), 240);
                    }
                    drawSelectionBox(g, selectedIndex, cursorY);
                }
                g.setClip(0,0,LOGICAL_WIDTH,LOGICAL_HEIGHT);
                if (stage == 4) {
                    bigFont.draw(g, Mid.languageNames[j], 120, cursorY, 3);
                } else if (stage != 12 && stage != 13 && stage != 14 && stage != 15) {
                    if (stage == 10) {
                        //logros: estilo según si está conseguido
                        if (Achievements.states[j] == 2) {
                            bigFont.setStyle(0);
                        } else {
                            bigFont.setStyle(1);
                        }
                        bigFont.draw(g, langStrings[currentRegions[j]], 120, cursorY, 3);
                    } else {
                        bigFont.draw(g, langStrings[currentRegions[j]], 120, cursorY, 3);
                    }
                } else if (Game.secondCampaign) {
                    if (currentRegions[j] - 76 <= Game.unlockedSecond) {
                        bigFont.setStyle(0);
                    } else {
                        bigFont.setStyle(1);
                    }
                    bigFont.draw(g, langStrings[currentRegions[j]], 120, cursorY, 3);
                } else {
                    if (currentRegions[j] - 76 <= Game.unlockedLevel) {
                        bigFont.setStyle(0);
                    } else {
                        bigFont.setStyle(1);
                    }
                    bigFont.draw(g, langStrings[currentRegions[j]], 120, cursorY, 3);
                }
                cursorY += bigFont.height + rowGap;
            }
        }
        drawArrows(g);
        drawFooter(g, barFlags);
        if (stage == 10) {
            drawRightBar(g);
        }
    }

    //inicia la selección de mundo
    public static void resetWorldSelect() {
        selectedLevel = -1;
        uiFlatEffect.reset();
        int i = Game.unlockedLevel / 10;
        lastSelected = 0;
        CurrentSelectedWorldLevel = worldLevels[i][0];
        smallFont.reset();
    }

    //dibuja el mundo actual y, si hay, la animación de cambio
    private static void drawWorldSelect(Graphics g)
    {
        if (selectedLevel != -1)
        {
            uiFlatEffect.draw(g, selectedLevel, frameTime, 120, 116, false);
            if (uiFlatEffect.isFinished())
            {
                selectedLevel = -1;
                uiFlatSprite.draw(g, CurrentSelectedWorldLevel, frameTime, 120, 116, 0, true);
            }
        }
        else
        {
            uiFlatSprite.draw(g, CurrentSelectedWorldLevel, frameTime, 120, 116, 0, true);
        }
        smallFont.drawChars(g, langStrings[249 + selectedIndex].toCharArray(), 0, 185, 240, 122, 3);
        arrowSprite.draw(g, 3, frameTime, 30, 116 - (uiFlatSprite.frameHeight(0) >> 1), 0, true);
        arrowSprite.draw(g, 2, frameTime, 210, 116 - (uiFlatSprite.frameHeight(0) >> 1), 0, true);
    }

    /**Selección de mundo actual; prepara la animación de transición */
    public static void selectWorld(int selectedIndex) {
        uiFlatEffect.reset();
        int i = Game.unlockedLevel / 10;
        lastSelected = CurrentSelectedWorldLevel;
        CurrentSelectedWorldLevel = worldLevels[i][selectedIndex];
        if (CurrentSelectedWorldLevel == 22 && lastSelected == 13) {
            selectedLevel = 12;
        } else if (CurrentSelectedWorldLevel == 13 && lastSelected == 22) {
            selectedLevel = 23;
        } else if (CurrentSelectedWorldLevel > lastSelected) {
            selectedLevel = lastSelected + 1;
        } else if (CurrentSelectedWorldLevel < lastSelected) {
            selectedLevel = lastSelected - 1;
        }
        smallFont.reset();
    }

    //panel inferior con la descripción del logro seleccionado
    private static void drawRightBar(Graphics g) {
        drawPanel(g, 241, 87);
        smallFont.drawBox(g, langStrings[182 + selectedIndex], 0, 241, 240, 87, 3);
    }

    //flechas del menu (anterior y siguiente)
    private static void drawArrows(Graphics g) {
        if (selectedIndex > 0 && (firstVisible != 0 || lastVisible != currentRegions.length - 1))
        {
            if (stage == 0) {
                arrowSprite.draw(g, 1, frameTime, 230 - arrowSprite.frameWidth(0), topBarHeight + 2, 0, true);
            }
            else{
                arrowSprite.draw(g, 1, frameTime, 120 - (arrowSprite.frameWidth(0) >> 1), topBarHeight, 0, true);
            }
        }
        int length = currentRegions.length;
        if (selectedIndex < length - 1 && (firstVisible != 0 || lastVisible != currentRegions.length - 1))
        {
            if (stage == 0) {
                arrowSprite.draw(g, 0, frameTime, 230 - arrowSprite.frameWidth(0), 151 + (menuSprite.frameHeight(0) - 6), 0, true);
                return;
            }
            if (stage == 10) {
                arrowSprite.draw(g, 0, frameTime, 120 - (arrowSprite.frameWidth(0) >> 1), 241, 0, true);
                return;
            }
            arrowSprite.draw(g, 0, frameTime, 120 - (arrowSprite.frameWidth(0) >> 1), 328, 0, true);
        }
    }

    //fondo del menú según la etapa
    public static void drawMenuBackground(Graphics g) {
        int length = worldColors.length;
        int band = LOGICAL_HEIGHT / length / 2;
        int jer;
        for (jer = 0; jer < length; jer++) {
            g.setColor(worldColors[jer]);
            //arriba
            g.fillRect(0, jer * band, 240, band);
            //abajo
            g.fillRect(0, LOGICAL_HEIGHT - (jer + 1) * band, 240, band);
        }
        g.fillRect(0, (jer - 1) * band, 240, band * 2);
        if (dialog != null) {
            if (bgImage == null || smallFont != bigFont && dialog.font == smallFont) {
                return;
            }
            g.drawImage(bgImage, 0, 0, 0);
            return;
        }
        if (stage == 7 || stage == 8 || screenState == 2) {
            g.drawImage(sceneImage, 0, 0, 20);
            return;
        }
        if (stage == 0) {
            g.drawImage(bgImage, 0, 0, 0);
            g.drawImage(titleImage, 120, 0, 17);
            menuSprite.draw(g, 0, frameTime, 120, 148, 0, true);
            //degradado dentro del marco de la lista principal
            int listX = (240 - menuSprite.frameWidth(0)) / 2 + 3;
            int listW = menuSprite.frameWidth(0) - 6;
            int listH = menuSprite.frameHeight(0) - 6;
            int listY = 151;
            g.setClip(listX, 151, listW, listH);
            for (int line = 0; line < 9; line++) {
                switch (line) {
                    case 0: g.setColor(3723992); break;
                    case 1: g.setColor(2672848); break;
                    case 2: g.setColor(2146504); break;
                    case 3: g.setColor(1618616); break;
                    case 4: g.setColor(1088176); break;
                    case 5: g.setColor(1618616); break;
                    case 6: g.setColor(2146504); break;
                    case 7: g.setColor(2672848); break;
                    case 8: g.setColor(3723992); break;
                    default: break;
                }
                g.fillRect(listX, listY, listW, listH / 9 + 5);
                listY += listH / 9;
            }
            return;
        }
        if (stage == 11) {
            g.drawImage(bgImage, 0, 0, 0);
            drawPanel(g, 174, 144);
            return;
        }
        g.drawImage(bgImage, 0, 0, 0);
    }

    //marco de la opción seleccionada con una bola de color
    private static void drawSelectionBox(Graphics g, int index, int cursorY)
    {
        menuSprite.draw(g, index % 6 + 1, frameTime, (240 - menuSprite.frameWidth(1)) / 2, cursorY - (menuSprite.frameHeight(1) >> 1), 0, true);
        ballSprite.setPalette(index % 6);
        ballSprite.draw(g, 0, frameTime, (240 - menuSprite.frameWidth(1)) / 2 + ballSprite.frameWidth(0) / 2 + 1, cursorY + 1, 0, true);
    }

    //barra inferior con los textos de las teclas
    public static void drawFooter(Graphics g, int c) {
        int barTopY   = LOGICAL_HEIGHT - 20;
        int contentY  = barTopY + 10;

        g.setColor(1855075);
        g.fillRect(0, barTopY, 240, 20);
        g.setColor(-1521393);
        g.drawLine(0, barTopY, 240, barTopY);

        bigFont.setStyle(0);
        if(screenState == 5 && dialog == null)
        {
            if(Mid.linksEnabled)
            {
                bigFont.draw(g, langStrings[24], 2, contentY, 6);
            }
            bigFont.draw(g, statusText, 238, contentY, 10);
        }
        else if((c & 1) == 1)
        {
            if(dialog != null)
            {
                bigFont.draw(g, langStrings[36], 2, contentY, 6);
            }
            else if(stage != 12 && stage != 13 && stage != 14 && stage != 15)
            {
                bigFont.draw(g, langStrings[36], 2, contentY, 6);
            }
            else
            {
                int i10 = stage - 12;
                if(Game.secondCampaign){
                    if (selectedIndex + i10 * 10 <= Game.unlockedSecond){
                        bigFont.draw(g, langStrings[36], 2, contentY, 6);
                    }
                }
                else if (selectedIndex + i10 * 10 <= Game.unlockedLevel){
                    bigFont.draw(g, langStrings[36], 2, contentY, 6);
                }
            }
        }
        else if((c & 16) == 16)
        {
            bigFont.draw(g, langStrings[254], 2, contentY, 6);
        }
        if((c & 2) == 2)
        {
            bigFont.draw(g, langStrings[37], 238, contentY, 10);
            return;
        }
        if((c & 4) == 4)
        {
            bigFont.draw(g, langStrings[38], 238, contentY, 10);
            return;
        }
        if((c & 8) == 8)
        {
            bigFont.draw(g, langStrings[39], 238, contentY, 10);
            return;
        }
        if((c & 32) == 32)
        {
            bigFont.draw(g, langStrings[269], 238, contentY, 10);
        }
    }

    //barra de progreso de carga
    private static void drawLoadBar(Graphics g) {
        g.setColor(-16777216);
        g.fillRect(0, 0, LOGICAL_WIDTH, LOGICAL_HEIGHT);
        g.setColor(-26368);
        g.fillRect(4,342 , 232, 4);
        g.setColor(-16777216);
        g.fillRect(5,343, 230, 2);
        g.setColor(-26368);
        g.fillRect(5,343, loadDone *230/ loadTotal, 2);
    }

    //un paso lógico del juego
    private void tickFrame() {
        frameTime += MS_PER_FRAME;
        processPointerEvents();
        pollInput();
        if(screenState != prevScreenState || stage != prevStage || prevMode != mode || layoutDirty) {
            refreshView();
            prevScreenState = screenState;
            prevStage = stage;
            prevMode=mode;
            layoutDirty = false;
        }
        //en pantalla apaisada se muestra el aviso
        fitsScreen = isWiderThan(getWidth(), getHeight());
        if (fitsScreen) {
            if (langStrings == null) {
                if (Mid.languageIndex == -1) {
                    Mid.languageIndex = 0;
                    playLevelMusic(Mid.languageIndex, false);
                    Mid.languageIndex = -1;
                } else {
                    playLevelMusic(Mid.languageIndex, false);
                }
            }
            openQuitPrompt2();
        }
        switch (screenState) {
            case 0:
                updateLoadState();
                break;
            case 1:
                if (stage != 7 && !loading){
                    platform();
                    int sound = Platform.currentSound();
                    platform();
                    if (sound == -1) {
                        musicTime = 0;
                    }
                    playMusicIfDue(menuMusicId, 23000, true);
                    break;
                }
                if (stage == 7 && !loading) {
                    platform().stop();
                    Game.restartMusic = true;
                }
                break;
            case 2:
                if (pendingResume && mode == 2) {
                    Game.togglePause();
                    pendingResume = false;
                    break;
                }

                try {game.update();} catch (Exception ex) {}

                if (!pendingResume && !loading && mode < 3) {
                    if (Game.restartMusic) {
                        playMusicIfDue(worldMusicId, 0, true);
                        Game.restartMusic = false;
                        break;
                    }
                    playMusicIfDue(worldMusicId, 22000, true);
                }
                break;
            case 3:
                finishLoad();
                break;
            default:
                break;
        }
        Achievements.update();
    }

    private static void setStateTime(int phase) {stateStartTime = frameTime;loadPhase += phase;}

    //progreso por etapas del arranque
    private void updateLoadState() {
        switch (loadPhase) {
            case 0:
                loadSplashImages();
                setStateTime(1);
                return;
            case 1:
                //si ya puede pintar y pasaron 3s, continúa
                if (canDraw && frameTime - stateStartTime > 3000) {
                    setStateTime(1);
                    return;
                }
                break;
            case 2:
                keys.clear();
                startGame();
                nextActionTime = frameTime + 5000;
                break;
            default:
                break;
        }
    }

    //finishLoad: temporización para salir del splash
    private void finishLoad() {
        if (frameTime > nextActionTime) {
            releaseSplashAssetsAndSetState();
        }
    }

    //liberar y pasar al menu
    private void releaseSplashAssetsAndSetState() {
        releaseSplashImages();
        releaseSplashAssets();
        keys.clear();
        screenState = 1;
        setScreen((byte) 0, (byte) 1);
    }

    //carga el menú y el idioma; sin idioma guardado se abre la selección de idioma
    private void startGame() {
        loadGameSprites();
        if (Mid.languageIndex != -1) {
            playLevelMusic(Mid.languageIndex, true);
            setScreen((byte) 3, (byte) 1);
        } else {
            pendingReturn = true;
            Mid.languageIndex = 0;
            playLevelMusic(Mid.languageIndex, false);
            setScreen((byte) 4, (byte) 1);
        }
        keys.clear();
        screenState = 1;
    }

    /**
     * setScreen: cambia la etapa y maneja la pila
     */
    public final void setScreen(byte nextStage, byte flags) {
        if((flags & 4) == 4) {
            if(nextStage == 11) {
                stackTop  = 0;
                stackScreens[stackTop] = 0;
                stackFlags[stackTop] = 1;
                stackPositions[stackTop] = 0;
            } else {
                pushStack();
            }

        } else {
            stackTop  = -1;
        }
        selectedIndex = 0;
        firstVisible = 0;
        stage = nextStage;
        currentRegions = rows[nextStage];
        barFlags = flags;
        computeLayout();
    }

    private static void setScreenState(byte state) {
        screenState = state;
    }

    private static void setMode(byte newMode) {
        mode = newMode;
    }

    //popStack: vuelve a la pantalla anterior guardada
    private void popStack() {
        firstVisible = stackPositions[stackTop] >> 4;
        stage = stackScreens[stackTop];
        selectedIndex = stage == 2 ? 0 : stackPositions[stackTop] & 15;
        currentRegions = rows[stackScreens[stackTop]];
        barFlags = stackFlags[stackTop];
        computeLayout();
        stackTop --;
    }

    //computeLayout: calcula top/altura y cuántos ítems visibles
    private void computeLayout() {
        topBarHeight = stage == 0 ? 148 : 21 < titleFont.height + 2 ? titleFont.height + 2 : 21;
        rowGap = (stage == 4)?24:defaultRowGap;
        if(stage  == 0)
        {
            listTop = topBarHeight;
            listHeight = menuSprite.frameHeight(0);
        }else if(stage  == 10) {
            listTop = 0 + topBarHeight + arrowSpace;
            listHeight = 348 - listTop - 20 - arrowSpace - 87;
        } else {
            listTop = 0 + topBarHeight + arrowSpace;
            listHeight = 348 - listTop - 20 - arrowSpace;
        }

        visibleCount = listHeight / (bigFont.height + rowGap);
        if( visibleCount > currentRegions.length)
        {
            visibleCount = currentRegions.length;
        }
        int usedHeight = visibleCount * (bigFont.height + rowGap) - rowGap;
        listCenterY = listTop + (listHeight - usedHeight >> 1) + bigFont.height / 2;
        clampLastVisible(currentRegions.length);
    }

    //pushStack: guarda la etapa actual, primera fila visible y selección
    private void pushStack() {
        stackTop  ++;
        stackScreens[stackTop] = stage;
        stackFlags[stackTop] = barFlags;
        stackPositions[stackTop] = (byte)(firstVisible << 4);
        stackPositions[stackTop] = (byte)(stackPositions[stackTop] | selectedIndex & 15);
    }

    private static void clampLastVisible(int count)
    {
        lastVisible = firstVisible + visibleCount - 1;
        if(lastVisible > count - 1)
        {
            lastVisible = count - 1;
        }
    }

    public final void playMusicIfDue(int musicId, int intervalMs, boolean restart) {
        if(Mid.soundEnabled && !paused) {
            if(restart) {
                if(platform().ready) {
                    platform().stop();
                    platform().play(musicId, true);
                    platform().ready = false;
                }
            }
            else if(System.currentTimeMillis() - musicTime > intervalMs) {
                platform().stop();
                platform().play(musicId, false);
                musicTime =System.currentTimeMillis();
            }
        }
    }

    public final void keyPressed(int keyCode) {
        keys.press(keyCode);
    }

    public final void keyReleased(int keyCode) {
        keys.release(keyCode);
    }

    public final void pointerPressed(int x, int y)
    {
        pointers.press(x, y);
    }

    public final void pointerReleased(int x, int y)
    {
        if (mode == 2)
        {
            Game.dragState = 0;
        }
        pointers.release(x, y);
    }

    public final void pointerDragged(int x, int y)
    {
        pointers.drag(x, y);
    }

    //guarda la zona tocada en spriteSlotTemp si está activa
    private void handleFound(int x, int y, boolean visible, byte buttonAction) {
        int index;
        if ((index = findHitSlot(x, y, visible, buttonAction)) != -1 && spriteSlots[index+5] == 1) {
            for (int i = 0; i < spriteSlotTemp.length; i++) {
                spriteSlotTemp [i] = spriteSlots[index+i];
            }
        }
    }

    //devuelve el índice de la zona tocada; en arrastre busca las zonas 32 (arriba) o 33 (abajo)
    private static int findHitSlot(int x, int y, boolean visible, byte buttonAction) {
        int num = -1;
        for (int i = 0; i < spriteSlots.length && num == -1; i += 11) {
            if(visible && buttonAction == 0)
            {
                num = spriteSlots[i+4] == 32 ? i : -1;
            }
            else if(visible && buttonAction == 1)
            {
                num = spriteSlots[i+4] == 33 ? i : -1;
            }
            else
            {
                num = x >= spriteSlots[i] && x < spriteSlots[i] + spriteSlots[i+2] && y >= spriteSlots[i+1]
                        && y < spriteSlots[i+1] + spriteSlots[i+3] && spriteSlots[i+4] != -1 && spriteSlots[i+4] != 32
                        && spriteSlots[i+4] != 33 ? i : -1;
            }
        }
        return num;
    }

    // agrega un slot si hay espacio libre; devuelve true si lo agrego
    private static boolean addSlot(int x, int y, int w, int h, int onPress, int id, int buttonSet, int buttonKey, int onRelease, int drawTag, int param)
    {
        boolean added= false;

        for (int i = 0; i < spriteSlots.length && !added; i += 11) {
            if(spriteSlots[i+4] == -1)
            {
                added = true;
                spriteSlots[i+0] = x;
                spriteSlots[i+1] = y;
                spriteSlots[i+2] = w;
                spriteSlots[i+3] = h;
                spriteSlots[i+4] = onPress;
                spriteSlots[i+5] = id;
                spriteSlots[i + 6] = buttonSet;
                spriteSlots[i+7] = buttonKey;
                spriteSlots[i+8] = onRelease;
                spriteSlots[i+9] = drawTag;
                spriteSlots[i + 10] = param;
            }
        }
        return added;
    }

    // limpia todos los slots
    private static void resetSlots() {
        for (int i = 0; i < spriteSlots.length; i++)
        {
            spriteSlots[i] = -1;
        }
    }

    //al pulsar: en juego convierte el toque en dirección respecto al héroe
    private static void handleTouchEvent(int _mouseX, int _mouseY, int command) {
        if(screenState == 2){
            if(command == 141){
                int i5=Math.abs(_mouseX-Game.hero.x);
                int i6=Math.abs(_mouseY-Game.hero.y);
                if(i5 * 3 / 2 > i6){
                    if(_mouseX < Game.hero.x){
                        keys.push((byte) 0, '\u0003');
                    }
                    else if(_mouseX >= Game.hero.x){
                        keys.push((byte) 0, '\u0004');
                    }
                }
                else if (_mouseY < Game.hero.y){
                    keys.push((byte) 0, '\u0005');
                }
                else if (_mouseY >= Game.hero.y){
                    keys.push((byte) 0, '\u0006');
                }
            }
            else if(command == 2){
                keys.push((byte) 0, '\u0002');
            }
        }

        if (dialog != null)
        {
            switch(command){
                case 5:
                    keys.push((byte) 0, '\u0005');
                    break;
                case 6:
                    keys.push((byte) 0, '\u0006');
                    break;
                default:
                    return;
            }
        }
    }

    //ejecuta el comando de una zona tactil al soltar
    private void handleCommand(int commandId, int index, int flags, int value, int extra) {
        if(screenState == 2) {
            switch (commandId)
            {
                case 0:
                    keys.push((byte)0, '\0');
                    break;
                case 1:
                    keys.push((byte)0, '\u0001');
                    break;
                default:
                    break;
            }
            keys.push((byte)1, '\u0006');
            keys.push((byte)1, '\u0004');
            keys.push((byte)1, '\u0003');
            return;
        }
        if(index != -1 && commandId != 8)
        {
            selectedIndex = (byte)index;
            repaint();
            serviceRepaints();
        }
        switch (commandId) {
            case 0:
                keys.push((byte)0, '\0');
                return;
            case 1:
                keys.push((byte)0, '\u0001');
                return;
            case 2:
                keys.push((byte)0, '\u0002');
                return;
            case 3:
                keys.push((byte)0, '\u0003');
                return;
            case 4:
                keys.push((byte)0, '\u0004');
                return;
            case 5:
                if (dialog != null) {
                    dialog.result = -1;
                    return;
                }
                keys.push((byte)0, '\u0005');
                return;
            case 6:
                if (dialog != null) {
                    dialog.result = -1;
                    return;
                }
                keys.push((byte)0, '\u0006');
                return;
            case 7:
                keys.push((byte)0, '\t');
                return;
            case 8:
                setScreen((byte) index, (byte) flags);
                return;
            case 9:
                openSoundMenu();
                return;
            case 10:
                enableSound();
                return;
            case 11:
                disableSound();
                return;
            case 12:
                showRules();
                return;
            case 13:
                showControls();
                return;
            case 14:
                showScoring();
                return;
            case 15:
                showCredits();
                return;
            case 16:
                resetSlots();
                return;
            case 17:
                resetSlots();
                return;
            case 18:
                resetSlots();
                startPlay();
                return;
            case 19:
                resetSlots();
                confirmNewGame();
                return;
            case 20:
                resetSlots();
                openWorldSelect();
                return;
            case 21:
                resetSlots();
                quitLevel();
                return;
            case 22:
                resetSlots();
                confirmQuitLevel();
                return;
            case 23:
                resetSlots();
                openMorePages();
                return;
            case 26:
                resetSlots();
                confirmExit();
                return;
            case 27:
                resetSlots();
                playLevelMusic(value, true);
                if(pendingReturn)//vuelve al menú de sonido tras el primer arranque
                {
                    pendingReturn = false;
                    setScreen((byte) 3, (byte) 0);
                    return;
                }
                popStack();
                return;
            case 28:
                openSetupMenu();
                break;
            case 32:
                if (dialog != null)
                {
                    dialog.dragUp(6);
                    return;
                }
                break;
            case 33:
                if (dialog != null)
                {
                    dialog.dragDown(6);
                    return;
                }
                break;
            case 35:
                addSlot(0, 0, 60, 348, 3, 1, -1, -1, -1, -1, -1);
                addSlot(180, 0, 60, 348, 4, 1, -1, -1, -1, -1, -1);
                openSecondCampaign();
                return;
            case 36:
                openInfoMenu();
                return;
            case 37:
                showHelp();
                return;
            case 38:
                openAchievements();
                return;
            case 99:
                showAchievementHelp();
                return;
            case 140:
                confirmContinue();
                return;
            default:
                //selección directa de un logro
                if (commandId >= 39 && commandId <= 98) {
                    selectedIndex = commandId - 39;
                    return;
                }
                break;
        }
    }

    //procesa la cola de eventos del puntero
    public final void processPointerEvents() {
        if (pointers == null) {
            return;
        }
        while (pointers.hasEvents) {
            pointers.next();
            switch (pointers.type) {
                case 0:
                    if (dragSteps < 8) {
                        handleFound(pointers.x, pointers.y, false, (byte) 2);
                        dispatchPointer(pointers.type, pointers.x, pointers.y);
                    }
                    lastPointerY = pointers.y;
                    pointers.x = -1;
                    pointers.y = -1;
                    break;
                case 1:
                    if (dragSteps < 8) {
                        handleFound(pointers.x, pointers.y, false, (byte) 2);
                        dispatchPointer(pointers.type, pointers.x, pointers.y);
                    }
                    pointers.type = -1;
                    lastPointerY = pointers.y;
                    pointers.x = -1;
                    pointers.y = -1;
                    dragSteps = 0;
                    break;
                case 2:
                    if (screenState == 1) {
                        if (pointers.y > lastPointerY) {
                            handleFound(pointers.x, pointers.y, true, (byte) 1);
                        } else if (pointers.y < lastPointerY) {
                            handleFound(pointers.x, pointers.y, true, (byte) 0);
                        }
                        dispatchPointer(pointers.type, pointers.x, pointers.y);
                        pointers.type = -1;
                        dragSteps++;
                    }
                    lastPointerY = pointers.y;
                    pointers.x = -1;
                    pointers.y = -1;
                    break;
                default:
                    break;
            }
        }
    }

    private void dispatchPointer(int type, int x, int y) {
        int command = spriteSlotTemp[4];
        switch (type) {
            case 0:
                handleTouchEvent(x, y, command);
                return;
            case 1:
                if (spriteSlotTemp[4] != -1) {
                    break;
                }
                return;
            case 2:
                if (spriteSlotTemp[10] != -1 && spriteSlotTemp[4] != -1) {
                    break;
                }
                return;
            default:
                return;
        }
        spriteSlotTemp[4] = -1;
        handleCommand(command, spriteSlotTemp[6], spriteSlotTemp[7], spriteSlotTemp[9], spriteSlotTemp[10]);
    }

    private void handleMenuKeys() {
        while (keys.hasEvents) {
            char key = keys.next();
            if (keys.eventType == 1) {
                return;
            }
            checkCheatCode(key);
            switch (key) {
                case '\0':
                case '\u0002':
                case '5':
                    activateRegion(currentRegions[selectedIndex]);
                    break;
                case '\u0001':
                    if (screenState == 1 && stackTop >= 0) {
                        popStack();
                    }
                    break;
                case '\u0003':
                case '4':
                    if (stage == 11) {
                        int world = Game.unlockedLevel / 10;
                        selectedIndex--;
                        if (selectedIndex < 0) {
                            selectedIndex = world == 3 ? 3 : 0;
                        }
                        selectWorld(selectedIndex);
                    }
                    refreshView();
                    break;
                case '\u0004':
                case '6':
                    if (stage == 11) {
                        int world = Game.unlockedLevel / 10;
                        selectedIndex++;
                        if (selectedIndex > world) {
                            selectedIndex = world == 3 ? 0 : world;
                        }
                        selectWorld(selectedIndex);
                    }
                    refreshView();
                    break;
                case '\u0005':
                case '2':
                    if (stage == 11) {
                        return;
                    }
                    selectedIndex = selectedIndex - 1 >= 0 ? selectedIndex - 1 : 0;
                    if (selectedIndex <= firstVisible) {
                        firstVisible = firstVisible - 1 >= 0 ? firstVisible - 1 : 0;
                        clampLastVisible(currentRegions.length);
                    }
                    refreshView();
                    break;
                case '\u0006':
                case '8': {
                    if (stage == 11) {
                        return;
                    }
                    int length;
                    if ((length = currentRegions.length) != 0) {
                        selectedIndex = selectedIndex + 1 < length ? selectedIndex + 1 : length - 1;
                    }
                    if (selectedIndex >= lastVisible && length > lastVisible + 1) {
                        firstVisible = firstVisible + 1 < length - visibleCount ? firstVisible + 1 : length - visibleCount;
                        clampLastVisible(length);
                    }
                    refreshView();
                    break;
                }
                default:
                    break;
            }
        }
    }

    private void handleCgKeys() {
        while (keys.hasEvents) {
            char key = keys.next();
            if (keys.eventType == 1) {
                return;
            }
            switch (key) {
                case '\0':
                case '\u0002':
                case '5':
                    if (cgStep == 3) {
                        if (cgFile == "cg1.ajo") {
                            releaseFrameSprites();
                            startLevel(Game.currentLevel);
                        } else {
                            //final del juego: mensajes y créditos, luego selección de mundo
                            Dialog.ask(0, 1, langStrings[49].toCharArray(), "".toCharArray(), bigFont, this, 1);
                            String credits = replaceAll(String.valueOf(langStrings[33]), "~", Mid.version);
                            Dialog.ask(0, 1,
                                    new StringBuffer().append(String.valueOf(langStrings[32])).append(credits).toString()
                                    .toCharArray(), langStrings[19].toCharArray(), bigFont, this, 4);
                            releaseFrameSprites();
                            Mid.canvas.loadGameSprites();
                            screenState = 1;
                            Mid.canvas.setScreen((byte) 11, (byte) 5);
                        }
                    } else {
                        cgStep++;
                        screenEffect.reset();
                    }
                    keys.clear();
                    break;
                case '\u0001':
                    releaseFrameSprites();
                    startLevel(Game.currentLevel);
                    break;
                default:
                    continue;
            }
            refreshView();
        }
    }

    private void handleSplashKeys() {
        while (keys.hasEvents) {
            char key;
            if ((key = keys.next()) == '\u0001') {
                return;
            }
            switch (key) {
                case '\u0002':
                case '5':
                    releaseSplashAssetsAndSetState();
                    break;
                default:
                    break;
            }
        }
    }

    //acción de la opción de menú elegida
    private void activateRegion(int region) {
        if (stage == 4) {
            playLevelMusic(selectedIndex, true);
            if (stackTop < 0) {
                setScreen((byte) 3, (byte) 1);
                return;
            }
            popStack();
            return;
        }
        switch (region) {
            case 1:
                startPlay();
                return;
            case 2:
                openSetupMenu();
                return;
            case 3:
                openSoundMenu();
                return;
            case 4:
                openLanguageMenu();
                return;
            case 5:
                openSettingsMenu();
                return;
            case 6:
                showHelp();
                return;
            case 9:
                openInfoMenu();
                return;
            case 10:
                openAchievements();
                return;
            case 12:
                setScreen((byte) 12, (byte) 5);
                return;
            case 13:
                setScreen((byte) 13, (byte) 5);
                return;
            case 14:
                setScreen((byte) 14, (byte) 5);
                return;
            case 15:
                setScreen((byte) 15, (byte) 5);
                return;
            case 16:
                openExitMenu();
                return;
            case 17:
                openMorePages();
                return;
            case 19:
                showCredits();
                return;
            case 20:
                confirmExit();
                return;
            case 21:
                confirmNewGame();
                return;
            case 22:
                openWorldSelect();
                return;
            case 24:
                enableSound();
                return;
            case 25:
                disableSound();
                return;
            case 26:
                return;
            case 27:
                return;
            case 28:
                showRules();
                return;
            case 29:
                showControls();
                return;
            case 34:
                quitLevel();
                break;
            case 35:
                confirmQuitLevel();
                return;
            case 120:
                showScoring();
                return;
            case 121:
                confirmContinue();
                return;
            case 243:
                showAchievementHelp();
                return;
            case 246:
                openSecondCampaign();
                return;
            default:
                //niveles: solo se entra en los desbloqueados
                if (region >= 76 && region <= 115) {
                    if (Game.secondCampaign) {
                        if (region - 76 <= Game.unlockedSecond) {
                            startSecondCampaignLevel(region - 76);
                            return;
                        }
                        break;
                    }
                    if (region - 76 <= Game.unlockedLevel) {
                        startLevel(region - 76);
                        return;
                    }
                }
                break;
        }
    }

    private void enableSound() {
        Mid.soundEnabled = true;
        if (Mid.showPagesOnStart) {
            screenState = 5;
            loadPages();
            return;
        }
        if (stackTop >= 0) {
            popStack();
            if (screenState != 2 && stage != 8) {
                playMusicIfDue(menuMusicId, 0, true);
            }
        } else {
            loadTextResources();
            keys.clear();
            screenState = 3;
            nextActionTime = frameTime + 5000L;
            playMusicIfDue(startMusicId, 0, false);
        }
        if (screenState == 2 || stage == 8) {
            playMusicIfDue(worldMusicId, 0, false);
        }
    }

    private void disableSound() {
        Mid.soundEnabled = false;
        platform().stop();
        if (Mid.showPagesOnStart) {
            screenState = 5;
            loadPages();
            return;
        }
        if (stackTop >= 0) {
            popStack();
            return;
        }
        loadTextResources();
        keys.clear();
        screenState = 3;
        nextActionTime = frameTime + 5000L;
    }

    private void openSettingsMenu() {
        setScreen((byte) 5, (byte) 5);
    }

    private void openInfoMenu() {
        setScreen((byte) 9, (byte) 5);
    }

    private void showHelp() {
        Dialog.ask(10, 1, "".toCharArray(), langStrings[6].toCharArray(), bigFont, this, 4);
    }

    private void openAchievements() {
        setScreen((byte) 10, (byte) 4);
    }

    private void openSetupMenu() {
        setScreen((byte) 2, (byte) 5);
    }

    private void showRules() {
        Dialog.ask(0, 1, langStrings[30].toCharArray(), langStrings[28].toCharArray(), bigFont, this, 4);
    }

    private void showScoring() {
        Dialog.ask(6, 1, langStrings[47].toCharArray(), langStrings[46].toCharArray(), bigFont, this, 4);
    }

    private void showAchievementHelp() {
        Dialog.ask(11, 1, langStrings[242].toCharArray(), langStrings[243].toCharArray(), bigFont, this, 4);
    }

    private void showControls() {
        Dialog.ask(0, 1, langStrings[68].toCharArray(), langStrings[29].toCharArray(), bigFont, this, 4);
    }

    //créditos con la versión en lugar de "~"
    private void showCredits() {
        String credits = replaceAll(String.valueOf(langStrings[33]), "~", Mid.version);
        Dialog.ask(0, 1, new StringBuffer().append(String.valueOf(langStrings[32])).append(credits).toString().toCharArray(),
                langStrings[19].toCharArray(), smallFont, this, 4);
    }

    private void openExitMenu() {
        setScreen((byte) 6, (byte) 5);
    }

    //entrada de teclado según la pantalla actual
    private void pollInput() {
        if (keys == null) {
            return;
        }
        switch (screenState) {
            case 1:
                handleMenuKeys();
                return;
            case 2:
                try {
                    game.handleInput();
                    return;
                } catch (Exception e) {
                    return;
                }
            case 3:
                handleSplashKeys();
                return;
            case 4:
                handleCgKeys();
                return;
            case 5:
                while (keys.hasEvents) {
                    char key = keys.next();
                    switch (keys.eventType) {
                        case 0:
                            handlePageKey(key);
                            keys.eventType = -100;
                            break;
                        case 1:
                            keys.eventType = -100;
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

    public static void stopAll() {
        keys.clear();
        platform().stop();
        screenState = -1;
    }

    //abre el enlace; si la plataforma no sigue ejecutando, se cierra la aplicación
    private void openUrl(String url) throws Exception {
        ((MIDlet) Mid.midlet).platformRequest(url);
        if (!Mid.keepRunningAfterLink) {
            running = false;
            frameDrawn = false;
            stopAll();
            Mid.midlet.exit();
        }
    }

    //teclas en las páginas informativas
    private void handlePageKey(char key) {
        if (Mid.browsablePages && (key == '4' || key == '\u0003')) {
            pageIndex = Math.max(0, pageIndex - 1);
            return;
        }
        if (Mid.browsablePages && (key == '6' || key == '\u0004')) {
            pageIndex = Math.min(pages.length - 1, pageIndex + 1);
            return;
        }
        if (key != '5' && key != '\0' && key != '\u0002') {
            if (key == '\u0001') {
                if (Mid.pagesReturnToMenu) {
                    screenState = 1;
                    releasePages();
                    loadGameSprites();
                    setScreen((byte) 0, (byte) 1);
                    playMusicIfDue(menuMusicId, -1, true);
                    return;
                }
                if (Mid.demoMode) {
                    statusText = langStrings[25];
                    if (Dialog.ask(1, 1, langStrings[42].toCharArray(), null, titleFont, this, 3) != 1) {
                        releasePages();
                        screenState = 1;
                        loadGameSprites();
                        setScreen((byte) 0, (byte) 1);
                        playMusicIfDue(menuMusicId, -1, true);
                        return;
                    }
                    running = false;
                } else if (Mid.showPagesOnStart) {
                    releasePages();
                    screenState = 1;
                    loadGameSprites();
                    if (stackTop >= 0) {
                        popStack();
                        return;
                    }
                    setScreen((byte) 0, (byte) 1);
                }
            }
        } else if (Mid.linksEnabled) {
            try {
                openUrl(pages[pageIndex].url);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    private void openSoundMenu() {
        if (stage == 7) {
            setScreen((byte) 8, (byte) 5);
        } else {
            setScreen((byte) 3, (byte) 5);
        }
    }

    private void openLanguageMenu() {
        setScreen((byte) 4, (byte) 5);
    }

    //jugar: sin partida empezada se muestra la intro o se empieza el primer nivel
    private void startPlay() {
        Game.secondCampaign = false;
        if (Game.currentLevel == -1) {
            if (Game.progressFlags[0] != -1) {
                playCutscene("cg1.ajo");
                return;
            }
            startLevel(Game.currentLevel);
            return;
        }
        setScreen((byte) 1, (byte) 5);
    }

    public final void playCutscene(String file) {
        cgFile = file;
        cgStep = 0;
        platform().stop();
        releaseGameSprites();
        releaseMenuSprites();
        loadScreenAssets(cgFile);
        setScreenState((byte) 4);
    }

    private void openSecondCampaign() {
        Game.secondCampaign = true;
        resetWorldSelect();
        setScreen((byte) 11, (byte) 5);
    }

    private void startSecondCampaignLevel(int level) {
        platform().stop();
        releaseMenuSprites();
        loadLevelAssets(level);
        setScreenState((byte) 2);
        setMode((byte) 1);
        Game.newLevel = true;
        game = new Game(this, level, true);
        resetSlots();
    }

    private void confirmNewGame() {
        if (Dialog.ask(1, 1, langStrings[23].toCharArray(), langStrings[22].toCharArray(), bigFont, this, 3) == 1) {
            Game.resetProgress();
            if (Game.progressFlags[0] != -1) {
                playCutscene("cg1.ajo");
                return;
            }
            Game.currentLevel = -1;
            startLevel(Game.currentLevel);
        }
    }

    private void openWorldSelect() {
        Game.secondCampaign = false;
        resetWorldSelect();
        setScreen((byte) 11, (byte) 5);
    }

    private void openMorePages() {
        pushStack();
        screenState = 5;
        platform().stop();
        loadPages();
    }

    private void confirmExit() {
        if (Mid.demoMode) {
            screenState = 5;
            loadPages();
            return;
        }
        if (Dialog.ask(1, 1, langStrings[42].toCharArray(), langStrings[20].toCharArray(), bigFont, this, 3) == 1) {
            running = false;
            return;
        }
        setScreen((byte) 0, (byte) 1);
    }

    private void confirmQuitLevel() {
        if (Dialog.ask(1, 1, langStrings[256].toCharArray(), "".toCharArray(), bigFont, this, 3) == 1) {
            Game.clearSave();
            Game.canContinue = false;
            Game.secondCampaign = false;
            releaseGameSprites();
            loadGameSprites();
            screenState = 1;
            stackTop = -1;
            setScreen((byte) 0, (byte) 1);
        }
    }

    private static void quitLevel() {
        Game.endSession();
    }

    //reanuda la partida guardada
    private void confirmContinue() {
        if (Dialog.ask(1, 1, langStrings[255].toCharArray(), "".toCharArray(), bigFont, this, 3) == 1 && Game.canContinue) {
            Game.canContinue = false;
            frameTime = Game.savedTime;
            screenState = 2;
            mode = 2;
            Game.startTime = frameTime;
            subMode = 1;
            Game.restoreState();
            if (resumeMark != 0L) {
                resumeMark = frameTime - 500L;
            }
            Game.resume();
        }
    }

    private void startLevel(int level) {
        Game.currentLevel = level;
        platform().stop();
        releaseMenuSprites();
        if (level == -1) {
            Game.resetProgress();
            Game.clearSave();
        } else {
            Game.currentLevel--;
        }
        loadLevelAssets(level);
        setScreenState((byte) 2);
        setMode((byte) 1);
        Game.newLevel = true;
        game = new Game(this);
        resetSlots();
    }

    //la secuencia de teclas cheatCode desbloquea todos los niveles
    private void checkCheatCode(char key) {
        if (!cheatActive && Mid.cheatsEnabled) {
            if (key == cheatCode[cheatProgress]) {
                cheatProgress++;
                if (cheatProgress == cheatCode.length) {
                    cheatActive = true;
                    cheatProgress = 0;
                    Game.unlockedLevel = 39;
                }
            } else {
                cheatProgress = 0;
            }
        }
    }

    //runLoop: ciclo principal con pasos fijos de MS_PER_FRAME
    public final void runLoop() {
        keys.clear();
        pointers.clear();
        lastFrameTime = System.currentTimeMillis();
        frameAccum = 0;
        running = true;
        while (running) {
            frameDrawn = false;
            frameAccum = (int) (frameAccum + elapsedFrames());
            while (frameAccum >= MS_PER_FRAME && running) {
                frameDrawn = true;
                if (!paused) {
                    try {
                        tickFrame();
                    } catch (Exception ex) {}
                }
                frameAccum -= MS_PER_FRAME;
            }
            //dibujar solo si se ejecuto al menos un frame
            if (frameDrawn) {
                repaint();
                serviceRepaints();
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        keys.clear();
        pointers.clear();
    }

    //ms desde la última llamada, como máximo 60; una pausa larga se trata como ocultar/mostrar
    public static long elapsedFrames()
    {
        long current= System.currentTimeMillis();
        long cur= current - lastFrameTime;
        lastFrameTime=current;
        totalTime += cur;
        if (cur >4000 && Mid.canvas != null){
            Mid.canvas.hideNotify();
            Mid.canvas.showNotify();
        }
        if (cur < 60) {
            return cur;
        }
        return 60;
    }

    //divide el texto por el delimitador; los trozos vacíos quedan en null
    public static String[] splitLines(String text, char delimiter) {
        Vector tokenVec = new Vector();
        int pos = 0;
        int nextDelimiter = text.indexOf(delimiter);

        while(nextDelimiter >= 0) {
            String token = text.substring(pos, nextDelimiter);
            if (token.equals("")) {
                token = null;
            }

            tokenVec.addElement(token);
            pos = nextDelimiter + 1;
            nextDelimiter = text.indexOf(delimiter, pos);
        }

        String token;
        if ((token = text.substring(pos, text.length())).equals("")) {
            token = null;
        }

        tokenVec.addElement(token);
        String[] tokenArr = new String[tokenVec.size()];

        for(int i = 0; i < tokenArr.length; i++) {
            tokenArr[i] = (String)tokenVec.elementAt(i);
        }

        return tokenArr;
    }

    public static boolean isWiderThan(int width, int height)
    {
        if(width > height)
        {
            return true;
        }
        return false;
    }

    //guarda y muestra el aviso de pantalla apaisada, luego retoma la música
    public final void openQuitPrompt2()
    {
        SaveManager.getInstance().save();
        Dialog.show(9, 0, langStrings[67].toCharArray(), " ".toCharArray(), bigFont, this, -1);
        if (screenState != 2 && stage != 8) {
            playMusicIfDue(menuMusicId, 0, true);
        } else {
            playMusicIfDue(worldMusicId, 0, true);
        }
    }

    //datos de una página informativa
    public final static class PageInfo
    {
        public String title = null;
        public String body = null;
        public String url = null;
        public Image image = null;
    }
}
