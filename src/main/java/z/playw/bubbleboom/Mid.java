package z.playw.bubbleboom;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import app.quiz.GameContext;

/**
 * The MIDlet: holds the build's settings, starts the canvas loop on a thread of its own, keeps
 * the chosen language and the progress record, and ends the app when the loop ends.
 */
public class Mid extends MIDlet implements Runnable {
    public static Mid midletRef;
    
    public static GameContext gameCanvas;
    
    /** File codes of the languages: lang + code + .dat under /x/. */
    public static String[] langCodes = {"en"};
    
    /** Names drawn in the language menu, one for each code. */
    public static String[] languageNames = {"English"};
    
    /** Language menu rows; only the length counts. Set before GameContext is first touched. */
    public static final short[] languageItems = {0};
    
    /** Chosen language, or -1 before the first choice. */
    public static int currentLang = -1;
    
    public static boolean musicEnabled = false;
    
    public static boolean logoEnabled = true;
    
    public static boolean cheatEnabled = true;
    
    /** Version shown in the About dialog in place of ~. */
    public static String version = "1.0.0";
    
    /** More-games pages before the final info page. */
    public static int pageCount = 1;
    
    public static boolean hasPaging = true;
    
    public static boolean canOpenUrl = true;
    
    public static String adMode = "off";
    
    /** False: the app closes after opening a link. */
    public static boolean isPaid = false;
    
    /** Pages reachable as a normal screen after the sound prompt. */
    public static boolean isTouch = false;
    
    /** Exit goes through the more-games pages. */
    public static boolean hasExitMenu = false;
    
    /** Back from the more-games pages returns to the main menu. */
    public static boolean showsAbout = true;
    
    public static String infoUrl = "http://localhost/games";
    
    private static final String SETTINGS_STORE = "settings";
    
    private boolean destroyed;
    
    public Mid() {
        midletRef = this;
    }
    
    /**
     * The first call reads the saved language and starts the canvas loop; later calls only make
     * the canvas current again.
     */
    protected void startApp() {
        if (gameCanvas == null) {
            byte[] settings = readRecord(SETTINGS_STORE);
            currentLang = settings != null && settings[0] < langCodes.length ? settings[0] : -1;
            gameCanvas = new GameContext();
            Display.getDisplay(this).setCurrent(gameCanvas);
            new Thread(this).start();
        } else {
            Display.getDisplay(this).setCurrent(gameCanvas);
        }
    }
    
    protected void pauseApp() {
    }
    
    /**
     * Stops the loop and the music.
     */
    protected void destroyApp(boolean unconditional) {
        GameContext.running = false;
        GameContext.musicPlayer().stopAll();
    }
    
    /**
     * Runs the canvas loop and ends the app when it returns.
     */
    public void run() {
        gameCanvas.run();
        exitApp();
    }
    
    /**
     * Ends the app; a second call does nothing.
     */
    public void exitApp() {
        if (!destroyed) {
            destroyed = true;
            destroyApp(true);
            notifyDestroyed();
        }
    }
    
    /**
     * Stores currentLang in the MIDlet's own record store for the next start.
     */
    public static void applyLanguage() {
        writeRecord(SETTINGS_STORE, new byte[] {(byte) currentLang});
    }
    
    /**
     * Returns more-games page i.
     */
    public static GameContext.CreditLine loadMoreGamesPage(int i) {
        GameContext.CreditLine page = new GameContext.CreditLine();
        page.title = "More games";
        page.text = "New games every month";
        page.url = infoUrl;
        return page;
    }
    
    /**
     * Maps a key code that is not a digit, * or # to the handlers' chars: 0 select (left soft
     * key), 1 back (right soft key), 2 fire, 3 left, 4 right, 5 up, 6 down, tab clear, and
     * backspace for keys to ignore.
     */
    public static char keyToChar(int code) {
        if (code == -6) {
            return 0;
        } else if (code == -7) {
            return 1;
        } else if (code == -8) {
            return '\t';
        }
        try {
            switch (gameCanvas.getGameAction(code)) {
            case Canvas.FIRE:
                return 2;
            case Canvas.LEFT:
                return 3;
            case Canvas.RIGHT:
                return 4;
            case Canvas.UP:
                return 5;
            case Canvas.DOWN:
                return 6;
            }
        } catch (Exception e) {
        }
        return '\b';
    }
    
    /**
     * Returns a stream over the record last saved in store, or null when none was saved.
     */
    public static DataInputStream readSave(String store) {
        byte[] data = readRecord(store);
        return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
    }
    
    /**
     * Saves data as the one record of store.
     */
    public static void writeSave(String store, ByteArrayOutputStream data) {
        writeRecord(store, data.toByteArray());
    }
    
    private static byte[] readRecord(String store) {
        try {
            RecordStore records = RecordStore.openRecordStore(store, false);
            try {
                return records.getNumRecords() > 0 ? records.getRecord(1) : null;
            } finally {
                records.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }
    
    private static void writeRecord(String store, byte[] data) {
        try {
            RecordStore records = RecordStore.openRecordStore(store, true);
            if (records.getNumRecords() > 0) {
                records.setRecord(1, data, 0, data.length);
            } else {
                records.addRecord(data, 0, data.length);
            }
            records.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
