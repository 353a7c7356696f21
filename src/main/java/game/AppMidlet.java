/*
 * The MIDlet entry point and shared hub of the game. On first start it restores saved settings and
 * progress from a record store, loads locale texts (saved locale, then device locale, then
 * English), reads device properties from the application descriptor, and starts the canvas thread
 * with a progress screen. The staged onStep callback then loads images, per-level time limits,
 * high-score tables, a demo level and all menus before switching to the main menu. Menu choices
 * arrive in onOptionSelected, which maps option ids to screen ids for switchScreen. Static fields
 * hold the state the screens share, and saveGameState/loadGameState persist it in one fixed field
 * order.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import mm3d.InputHandler;
import mm3d.Stage;
import mm3d.TaskTimer;

public class AppMidlet extends MIDlet implements OptionListener, CommandListener, InputHandler {

    /**
     * Set in the constructor; static helpers such as switchScreen, readDeviceProperties and
     * unlockWorld reach the instance through it, so it must be set before any of them run.
     */
    public static AppMidlet app;
    public static GameScreen2 gameCanvas;
    public static Display display;
    public static int canvasWidth;
    public static int canvasHeight;
    public static int clipWidth;
    public static int clipHeight;
    public static Font[] fonts;
    /**
     * True only until the first startApp; later calls come after pauseApp and take the resume
     * branch instead of building everything again.
     */
    private boolean firstStart = true;
    /**
     * Set when neither the saved nor the device locale had a text file; onStep then opens screen
     * 2, the language list, instead of the main menu and starts no music.
     */
    private boolean usingFallbackLocale = false;
    /**
     * Default key codes; readDeviceProperties assigns these same values again.
     */
    public static int keyLeftSoft = -6;
    public static int keyRightSoft = -7;
    public static int keyLeft = -3;
    public static int keyRight = -4;
    public static int keyUp = -1;
    public static int keyDown = -2;
    public static int keySelect = -5;
    public static int keyClear = -8;
    public static int keyBack = -11;
    /**
     * Holds every built Screen; findScreen searches it in order, and a locale change replaces it
     * with a new Vector that buildMenus fills again.
     */
    public static Vector screens;
    /**
     * Each device field keeps its default here unless the matching descriptor property parses as
     * an int in readDeviceProperties; deviceType also picks the record sizes and the progress bar
     * offset.
     */
    public static int deviceType = 1;
    public static int deviceMemory = 1;
    public static int deviceSpeed = 1;
    public static int deviceNeedsCommands = 0;
    public static int deviceSound = 0;
    public static int deviceVibration = 0;
    public static int deviceSensor = 0;
    public static String localeCode = "unknown";
    /**
     * Levels per world, used by the screen-building loops and the cursor helpers; the record,
     * unlock and time-limit code assumes three worlds of six levels.
     */
    public static final int[] levelSizes = {6, 6, 6};
    public static boolean unlockAll = false;
    /**
     * Of this table only the first entry is read, by startLevel, to build the demo timeline path
     * "/res/l1.pb".
     */
    public static final String[][] resourceTable = {{"l1", "l2", "l3", "l4", "l5", "l6"}, {"l7", "l13", "l9", "l10", "l11", "l12"}, {"l14", "l17", "l8", "l18", "l15", "l16"}};
    /**
     * The one shared player; playMusic and stopMusic tear it down according to its current state
     * and leave it null afterwards.
     */
    public static Player musicPlayer = null;
    public static int currentMusic = -1;
    /**
     * Images loaded in step 0 of onStep; any of them may be null when its file is missing, and
     * only some get a fallback there.
     */
    public static Image imgGo;
    public static Image imgClear;
    public static Image imgExit;
    public static Image imgOk;
    public static Image imgPause;
    public static Image imgBack;
    public static Image imgArrowTextEnabled;
    public static Image imgArrowTextDisabled;
    public static Image imgArrowBarEnabled;
    public static Image imgArrowBarDisabled;
    public static Image imgClouds;
    public static Image imgDither;
    /**
     * The demo stage; non-null only between startLevel and stopLevel, which is what isLevelActive
     * reports.
     */
    private Stage renderer;
    private long startTime;
    /**
     * Demo replay rows of {time in ms since start, packed key flags}, read by startLevel; null
     * when no replay is running.
     */
    private int[][] timeline;
    private int timelineIndex;
    /**
     * Key states handed to the demo stage each update; cleared every frame and refilled from the
     * current timeline row.
     */
    private boolean[] activeFlags = new boolean[15];
    public Command cmdSelect;
    public Command cmdBack;
    public Command cmdOk;
    public Command cmdCancel;
    public Command cmdHelp;
    public Command cmdExit;
    public Command cmdAlt;
    public static int menuBarHeight;
    public static boolean soundOn = true;
    public static boolean effectsOn = true;
    public static boolean vibrationOn = false;
    public static boolean tiltOn = true;
    public static boolean widescreen = false;
    /**
     * Frame clock values read by the replay and the scrolling background; elapsed times are taken
     * as differences from startTime or runStartTime.
     */
    public static long lastFrameTime;
    public static long now;
    public static long runStartTime;
    /**
     * Furthest saved progress; the unlock methods compare every menu entry against this pair.
     */
    public static int savedWorld;
    public static int savedLevel;
    public static boolean gameCompleted;
    /**
     * Position that option 1 reloads when a game is resumed.
     */
    public static int resumeWorld;
    public static int resumeLevel;
    /**
     * Carried totals shown on the classic loader screens; options 62, 64 and 66 reset both to 0
     * before a new classic run.
     */
    public static int carriedScore;
    public static int carriedTime;
    /**
     * 0 means no resumable game; option 1 treats 1 as a classic game and 2 as a level game, and
     * refreshModeItem enables the resume entry for any nonzero value.
     */
    public static int gameMode;
    public static boolean[] worldUnlocked = {false, false, false};
    /**
     * These arrays are the very item rows handed to the menus, so writing element 2 (the 1/0 flag)
     * or element 4 (the chosen index) here changes what the menus show without rebuilding them.
     */
    private Object[] modeItem;
    private Object[] soundItem;
    private Object[] effectsItem;
    private Object[] vibrationItem;
    private Object[] tiltItem;
    private Object[][] world1Levels;
    private Object[][] world2Levels;
    private Object[][] world3Levels;
    private Object[][] worldItems;
    public static int levelPoints;
    /**
     * levelTimes[world][level][0] holds the level's time limit in seconds as an Integer, filled by
     * makeTimeLimitEntry during onStep.
     */
    public Object[][][] levelTimes = new Object[3][6][1];
    /**
     * levelRecords[world][level][rank] is {name, Integer score}, best first;
     * classicRecords[world][rank] has the same rows, and only its first three worlds are filled
     * and used.
     */
    public static Object[][][][] levelRecords;
    public static Object[][][] classicRecords;
    /**
     * Ranks per table; readRecords also demands exactly this many stored entries, so a store
     * written with a different count is ignored.
     */
    public static int recordCount = 5;
    public static int recordNameLength = 5;
    private static String resourcePrefix;
    private static String resourceSuffix;
    private static int scrollSpeed;
    /**
     * Each row is {bundled resource path, device file path, Integer 0 or 1 choosing the success
     * and failure texts}; copyResourceAsync reads the row by index.
     */
    private static final Object[][] resourceEntries;

    public AppMidlet() {
        app = this;
    }

    protected void startApp()
            throws MIDletStateChangeException {
        // Loads the saved state before any texts because that is where localeCode is restored.
        if (firstStart) {
            firstStart = false;

            display = Display.getDisplay(this);

            loadGameState();

            // Short-circuit order: the saved locale first, then the device locale (which saves the
            // state when it works), and English only when both fail.
            if (!loadLocaleTexts(localeCode) && !loadDeviceLocale()) {
                loadLocaleTexts("en");

                usingFallbackLocale = true;
                initScreens();
            } else {
                initScreens();
            }
        } else if (gameCanvas != null) {
            gameCanvas.resume();
            gameCanvas.paint(gameCanvas.canvasGraphics);
            gameCanvas.flushGraphics();
        }
    }

    private void initScreens() {
        // Runs after the texts are loaded because the commands it may build take their labels from
        // Strings.texts, and it must set recordCount before onStep reaches loadRecords.
        readDeviceProperties();

        screens = new Vector();
        gameCanvas = new GameScreen2();

        // The first screen is the loading screen, id 1, with this MIDlet as its listener; onStep
        // below is keyed to progress values in steps of 10.
        screens.addElement(new ProgressScreen(1, this, 10, widescreen ? "title_w.jpg" : "title.jpg", "menu_title.png", null, -1));

        // The canvas drives itself on its own thread from here on.
        new Thread(gameCanvas).start();
    }

    /**
     * Tries the full lowercased locale, then its first two letters. Example: "en-US" tries
     * "/en-us.loc", then "/en.loc", and stores the code that loaded. With a null property the
     * first path becomes "/null.loc" and the second attempt is skipped.
     */
    private boolean loadDeviceLocale() {
        Class cls = (new Strings()).getClass();
        String locale = System.getProperty("microedition.locale");

        if ((locale != null) && (locale.length() >= 2)) {
            locale = locale.toLowerCase();
        }

        if (Strings.loadTexts(cls.getResourceAsStream(resourcePrefix
                + locale + resourceSuffix))) {
            localeCode = locale;
            saveGameState();

            return true;
        } else if ((locale != null) && (locale.length() >= 2)
                && Strings.loadTexts(cls.getResourceAsStream(
                resourcePrefix + locale.substring(0, 2) + resourceSuffix))) {
            localeCode = locale.substring(0, 2);
            saveGameState();

            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds the path from prefix, code and suffix, e.g. "de" gives "/de.loc", and reports whether
     * Strings.loadTexts accepted it.
     */
    private static boolean loadLocaleTexts(String locale) {
        Class cls = (new Strings()).getClass();

        if (Strings.loadTexts(cls.getResourceAsStream(resourcePrefix
                + locale + resourceSuffix))) {
            return true;
        } else {
            return false;
        }
    }

    protected void pauseApp() {
        gameCanvas.pause();
    }

    protected void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
        // Errors from stopping timers or the canvas are swallowed so the display is still cleared.
        try {
            try {
                TaskTimer.stopAll();

                if (gameCanvas != null) {
                    gameCanvas.stop();
                }
            } catch (Throwable e) {
            }

            display.setCurrent(null);
        } catch (Exception e) {
        }
    }

    public static Image loadImage(String filename) {
        return loadImageFromDir("res", filename);
    }

    /**
     * Tries a localized name before the plain one. Example: with localeCode "de", "go.png" in
     * "res" tries "/res/go_de.png", then "/res/go.png"; null comes back when neither loads. A null
     * dir looks in the resource root; a name without an extension is tried twice unchanged.
     */
    public static Image loadImageFromDir(String dir, String filename) {
        String tempFilename = filename;
        int i = filename.lastIndexOf('.');

        // Try the localized variant "name_<locale>.ext" first.
        if ((i >= 0) && ((i + 1) < filename.length())) {
            String ext = filename.substring(i + 1);

            filename = filename.substring(0, i)
                    + "_" + localeCode + "." + ext;
        }

        Image image = null;

        try {
            if (dir == null) {
                image = Image.createImage("/" + filename);
            } else {
                image = Image.createImage("/" + dir + "/" + filename);
            }
        } catch (IOException ioe) {
            // The image was not loaded successfully
        }

        if (image != null) {
            return image;
        } else {
            try {
                if (dir == null) {
                    image = Image.createImage("/" + tempFilename);
                } else {
                    image = Image.createImage("/" + dir + "/" + tempFilename);
                }
            } catch (IOException ioe) {
                // The image was not loaded successfully
            }

            return image;
        }
    }

    public static void sleepMillis(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
        }
    }

    /**
     * Loading is split into steps keyed by progress value; values below 100 that have no case do
     * nothing, and the work of each step relies on what earlier steps loaded.
     */
    public final void onStep(int progress) {
        switch (progress) {
            case 0:
                imgGo = loadImage("go.png");
                imgClear = loadImage("clear.png");
                imgExit = loadImage("exit.png");
                imgOk = loadImage("ok.png");
                imgBack = loadImage("exit.png");
                imgPause = loadImage("pause.png");
                imgArrowTextEnabled = loadImage("tarrow_en.png");
                imgArrowTextDisabled = loadImage("tarrow_di.png");
                imgArrowBarEnabled = loadImage("barrow_en.png");
                imgArrowBarDisabled = loadImage("barrow_di.png");
                imgClouds = loadImage("clouds.jpg");
                imgDither = loadImage("dither.png");

                //Fallback images for missing resources:
                if (imgOk == null) {
                    // imgBack is loaded from the same file as imgExit, so these fallbacks reuse
                    // that image.
                    imgOk = imgGo;
                }

                if (imgExit == null) {
                    imgExit = imgBack;
                }

                if (imgPause == null) {
                    imgPause = imgBack;
                }

                if (imgClear == null) {
                    imgClear = imgBack;
                }

                if (imgArrowTextDisabled == null) {
                    imgArrowTextDisabled = imgArrowTextEnabled;
                }

                if (imgArrowBarDisabled == null) {
                    imgArrowBarDisabled = imgArrowBarEnabled;
                }
                break;

            case 10:
                // Each time-limit entry builds and partly loads a Stage, so the eighteen entries
                // are spread over several steps.
                levelTimes[0][0] = makeTimeLimitEntry(0, 0);
                levelTimes[0][1] = makeTimeLimitEntry(0, 1);
                break;

            case 20:
                levelTimes[0][2] = makeTimeLimitEntry(0, 2);
                levelTimes[0][3] = makeTimeLimitEntry(0, 3);
                // Needs recordCount and recordNameLength from readDeviceProperties and the default
                // names from Strings.texts.
                loadRecords();
                break;

            case 30:
                levelTimes[0][4] = makeTimeLimitEntry(0, 4);
                levelTimes[0][5] = makeTimeLimitEntry(0, 5);
                levelTimes[1][0] = makeTimeLimitEntry(1, 0);
                break;

            case 40:
                levelTimes[1][1] = makeTimeLimitEntry(1, 1);
                levelTimes[1][2] = makeTimeLimitEntry(1, 2);
                levelTimes[1][3] = makeTimeLimitEntry(1, 3);
                break;

            case 50:
                levelTimes[1][4] = makeTimeLimitEntry(1, 4);
                levelTimes[1][5] = makeTimeLimitEntry(1, 5);
                break;

            case 60:
                levelTimes[2][0] = makeTimeLimitEntry(2, 0);
                levelTimes[2][1] = makeTimeLimitEntry(2, 1);
                break;

            case 70:
                levelTimes[2][2] = makeTimeLimitEntry(2, 2);
                levelTimes[2][3] = makeTimeLimitEntry(2, 3);
                break;

            case 80:
                levelTimes[2][4] = makeTimeLimitEntry(2, 4);
                levelTimes[2][5] = makeTimeLimitEntry(2, 5);
                // Starts the demo level silently; music, if on, starts at progress 100.
                startLevel(false);
                break;

            case 90:
                // Menu building needs imgOk and imgBack from step 0, and the level loader screens
                // read levelTimes filled above.
                buildMenus();

                // imgGo must have loaded here, since it has no fallback.
                menuBarHeight = imgGo.getHeight() + (UiMetrics.margin * 2);
                break;

            default:
                // Any value of 100 or more ends loading: target 2 is the language list after a
                // locale fallback, target 3 the main menu.
                if (progress >= 100) {
                    int target;

                    if (usingFallbackLocale) {
                        target = 2;
                    } else {
                        if (soundOn) {
                            playMusic(0);
                        }

                        target = 3;
                    }

                    switchScreen(target);
                }
                break;
        }
    }

    /**
     * The id comes from the chosen menu item; for toggle items param is the chosen index. The
     * sound, effects, vibration and tilt lists put their "on" text first, so index 0 means on,
     * while the widescreen list is reversed.
     */
    public final void onOptionSelected(int id, int param) {
        // -1 means no screen switch for this event
        int screenId = -1;

        // Ids carrying the 0x100000 or 0x400000 flag match no case here, so screenId stays -1 and the
        // flag checks below do the work.
        switch (id) {
            // Returns before the flag checks below, so -1 never switches anything.
            case -1:
                return;

            case 0:
                screenId = 8;
                break;

            // Resume: stops the demo and opens the loader of the saved position; with gameMode 0
            // nothing switches.
            case 1:
                switch (gameMode) {
                    case 1:
                        stopLevel();
                        screenId = classicLoaderId(resumeWorld, resumeLevel);
                        break;

                    case 2:
                        stopLevel();
                        screenId = levelLoaderId(resumeWorld, resumeLevel);
                        break;

                    default:
                        break;
                }
                break;

            case 2:
                screenId = 19;
                break;

            case 3:
                screenId = 4;
                break;

            case 4:
                screenId = 7;
                break;

            // 255 makes switchScreen end the MIDlet.
            case 6:
                screenId = 255;
                break;

            case 10:
                soundOn = param == 0;

                if (soundOn) {
                    playMusic(0);
                } else {
                    stopMusic();
                }
                break;

            case 11:
                effectsOn = param == 0;
                break;

            case 12:
                vibrationOn = param == 0;
                break;

            case 13:
                screenId = 6;
                break;

            case 14:
                tiltOn = param == 0;
                break;

            case 15:
                screenId = 14;
                break;

            // Switches to the options screen directly and reselects item 16 so the cursor stays on
            // the toggle just changed; screenId stays -1.
            case 16:
                widescreen = param != 0;
                gameCanvas.resizeBuffer();
                switchScreen(4);
                ((OptionMenu) findScreen(4)).selectById(16);
                break;

            // Leaving the options screen saves all settings.
            case 17:
                saveGameState();
                screenId = 3;
                break;

            case 20:
                screenId = 255;
                break;

            case 21:
            case 54:
            case 85:
                screenId = 3;
                break;

            case 31:
                screenId = 4;
                break;

            case 41:
                screenId = 3;
                break;

            case 51:
                screenId = 16;
                break;

            case 52:
                screenId = 17;
                break;

            case 53:
                screenId = 18;
                break;

            case 61:
                screenId = 9;
                break;

            // Starts a classic run at level 0 of world 0 with fresh carried score and time; cases
            // 64 and 66 do the same for worlds 1 and 2.
            case 62:
                stopLevel();
                carriedTime = 0;
                carriedScore = 0;
                screenId = classicLoaderId(0, 0);
                break;

            case 63:
                screenId = 10;
                break;

            case 64:
                stopLevel();
                carriedTime = 0;
                carriedScore = 0;
                screenId = classicLoaderId(1, 0);
                break;

            case 65:
                screenId = 11;
                break;

            case 66:
                stopLevel();
                carriedTime = 0;
                carriedScore = 0;
                screenId = classicLoaderId(2, 0);
                break;

            case 67:
                screenId = 8;
                break;

            case 71:
                screenId = 16;
                break;

            case 72:
                screenId = 17;
                break;

            case 73:
                screenId = 18;
                break;

            case 81:
                screenId = 20;
                break;

            case 82:
                screenId = 21;
                break;

            case 83:
                screenId = 22;
                break;

            case 84:
                screenId = 27;
                break;

            case 86:
                screenId = 23;
                break;

            case 87:
                // The table's Back id is 98, which case 98 below turns into screen 20, the world's
                // record menu.
                showRecordTable(Strings.texts[42], classicRecords[0], 98);
                break;

            case 88:
                screenId = 19;
                break;

            case 89:
                screenId = 24;
                break;

            case 90:
                showRecordTable(Strings.texts[44], classicRecords[1], 99);
                break;

            case 91:
                screenId = 19;
                break;

            case 92:
                screenId = 25;
                break;

            case 93:
                showRecordTable(Strings.texts[46], classicRecords[2], 100);
                break;

            case 94:
                screenId = 19;
                break;

            case 95:
                screenId = 20;
                break;

            case 96:
                screenId = 21;
                break;

            case 97:
                screenId = 22;
                break;

            case 98:
                screenId = 20;
                break;

            case 99:
                screenId = 21;
                break;

            case 100:
                screenId = 22;
                break;

            case 101:
                screenId = 23;
                break;

            case 102:
                screenId = 24;
                break;

            case 103:
                screenId = 25;
                break;

            case 104:
                // Deleting every score store first makes loadRecords fall back to the generated
                // default tables.
                deleteRecordStores();
                loadRecords();
                screenId = 3;
                break;

            case 105:
                screenId = 19;
                break;

            case 111:
                // The copy runs on its own thread; the screen switches at once and the result
                // appears later as a message.
                copyResourceAsync(0);
                screenId = 9;
                break;

            case 112:
                copyResourceAsync(1);
                screenId = 10;
                break;

            case 113:
                copyResourceAsync(2);
                screenId = 11;
                break;

            case 114:
                screenId = 28;
                break;

            case 115:
                screenId = 29;
                break;

            case 116:
                screenId = 30;
                break;

            case 117:
                screenId = 9;
                break;

            case 118:
                screenId = 10;
                break;

            case 119:
                screenId = 11;
                break;

            // One choice sets both sound and effects, then updates the options items so they show
            // the new values.
            case 121:
            case 122: {
                boolean enabled;

                if (id == 121) {
                    soundOn = true;
                    enabled = true;
                } else {
                    soundOn = false;
                    enabled = false;
                }

                effectsOn = enabled;
                refreshSoundItem();

                if (soundOn) {
                    playMusic(0);
                } else {
                    stopMusic();
                }

                screenId = 3;
            }
            break;

            case 131:
                screenId = 4;
                break;

            case 132:
            // Reads the language list (screen 14); when the texts load, every menu is rebuilt with
            // the new strings and the options screen is shown again. An unknown index or a failed
            // load changes nothing on screen.
            case 133: {
                int index = ((OptionMenu) findScreen(14)).getSelectedIndex();

                if ((0 <= index) && (index < Strings.locales.length)) {
                    localeCode = Strings.locales[index][0];

                    if (loadLocaleTexts(localeCode)) {
                        saveGameState();
                        screens = new Vector();
                        buildMenus();
                        switchScreen(4);
                    }
                }
            }
            break;

            // Same as above for the first-run language list (screen 2), then starts music and
            // opens the main menu.
            case 141: {
                int index = ((OptionMenu) findScreen(2)).getSelectedIndex();

                if ((0 <= index) && (index < Strings.locales.length)) {
                    localeCode = Strings.locales[index][0];

                    if (loadLocaleTexts(localeCode)) {
                        saveGameState();
                        screens = new Vector();
                        buildMenus();

                        if (soundOn) {
                            playMusic(0);
                        }

                        switchScreen(3);
                    }
                }
            }
            break;

            default:
                break;
        }

        if (screenId != -1) {
            switchScreen(screenId);
        }

        // Level entries: stop the demo and open the screen in the low bits
        if ((id & 0x100000) != 0) {
            // 0x100000 is larger than any screen id, so clearing it gives back exactly the
            // levelLoaderId the entry was built with.
            int target = id & ~0x100000;
            stopLevel();
            switchScreen(target);
        }

        // High score entries: show the records of the packed world/level
        if ((id & 0x400000) != 0) {
            // Example: a record entry built as 0x400000 | packCell(1, 3) gives index 1003, which
            // unpacks to {1, 3}; the title is text 55 + 3 = 58 and the Back id is 102, which opens
            // screen 24.
            int index = id & ~0x400000;
            int levelNameTexts[] = {48, 55, 62};
            int[] cellXY = unpackCell(index);
            showRecordTable(Strings.texts[levelNameTexts[cellXY[0]] + cellXY[1]],
                    levelRecords[cellXY[0]][cellXY[1]], 101 + cellXY[0]);
        }
    }

    /**
     * Linear search returning the first screen with the id, or null when none has it.
     */
    public static Screen findScreen(int id) {
        Enumeration e = screens.elements();

        while (e.hasMoreElements()) {
            Screen scr = (Screen) e.nextElement();

            if (scr.id == id) {
                return scr;
            }
        }

        return null;
    }

    /**
     * Id 0xFF ends the MIDlet; any other id sets the text first so a record loader shows current
     * numbers, then hands the found screen, possibly null, to the canvas.
     */
    public static void switchScreen(int id) {
        if (id == 0xFF) {
            try {
                app.destroyApp(true);
            } catch (Exception e) {
            }

            app.notifyDestroyed();
        } else {
            app.updateScoreText(id);
            gameCanvas.setScene(findScreen(id));
        }
    }

    /**
     * Only record screens (ids of 2000 and above) get text. The matching cell is found by
     * comparing against classicLoaderId.
     */
    private void updateScoreText(int id) {
        if (id >= 2000) {
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 6; col++) {
                    if (classicLoaderId(row, col) == id) {
                        int levelInfoTexts[] = {69, 75, 81};

                        UiMetrics sc = (UiMetrics) findScreen(id);
                        // The base text is the level's info line: 69, 75 or 81 per world, plus the
                        // level index.
                        String text = Strings.texts[levelInfoTexts[row] + col];
                        String scoreTxt;

                        // Level 0 shows only the time limit; later levels add the carried score,
                        // carried time and levelPoints. Example: a limit of 95 s gives min 1 and
                        // "35"; 5 s gives min 0 and "05".
                        if (col == 0) {
                            int s = (Integer) levelTimes[row][col][0];
                            int min = s / 60;
                            s = s % 60;
                            String sec = s < 10 ? "0" + s : "" + s;
                            scoreTxt = text + "\n\n"
                                    + Strings.texts[102]
                                    + ": " + min
                                    + Strings.texts[8] + " "
                                    + sec + Strings.texts[7];
                        } else {
                            int s = (Integer) levelTimes[row][col][0];
                            int min = s / 60;
                            s = s % 60;
                            scoreTxt = text + "\n\n"
                                    + Strings.texts[102]
                                    + ": " + min
                                    + Strings.texts[8] + " "
                                    + (s < 10 ? "0" + s : "" + s) + Strings.texts[7]
                                    + "\n" + Strings.texts[101]
                                    + ": " + carriedScore;

                            s = carriedTime;
                            min = s / 60;
                            s = s % 60;
                            String sec = s < 10 ? "0" + s : "" + s;
                            scoreTxt = scoreTxt + "\n"
                                    + Strings.texts[100]
                                    + ": " + min
                                    + Strings.texts[8] + " "
                                    + sec + Strings.texts[7]
                                    + "\n" + Strings.texts[103]
                                    + ": " + levelPoints;
                        }

                        sc.setText(scoreTxt);
                        // Leaves only the level loop, but no other cell can match since every
                        // world and level pair gets its own id.
                        break;
                    }
                }
            }
        }
    }

    public static void showScreen(Screen screen) {
        gameCanvas.setScene(screen);
    }

    /**
     * Does nothing while sound is off or for index -1; otherwise stops any current player, then
     * builds a looping MIDI player. Index 0 plays "/sound/intro.mid" and 1 "/sound/outro.mid"; any
     * other index leaves the name as ".mid". Any failure is swallowed, leaving musicPlayer null or
     * not started.
     */
    public final void playMusic(int index) {
        if (soundOn != true) {
            return;
        }

        if (index == -1) {
            return;
        }

        String filename = "";
        // Recorded before the attempt, so it holds the index even when playback fails.
        currentMusic = index;

        try {
            if (musicPlayer != null) {
                // Teardown follows the player state: a started player is stopped, a prefetched or
                // started one deallocated, and then closed.
                switch (musicPlayer.getState()) {
                    case Player.CLOSED:
                        musicPlayer = null;
                        break;

                    case Player.UNREALIZED:
                        musicPlayer.close();
                        musicPlayer = null;
                        break;

                    case Player.REALIZED:
                        musicPlayer.close();
                        musicPlayer = null;
                        break;

                    case Player.PREFETCHED:
                        musicPlayer.deallocate();
                        musicPlayer.close();
                        musicPlayer = null;
                        break;

                    case Player.STARTED:
                        musicPlayer.stop();
                        musicPlayer.deallocate();
                        musicPlayer.close();
                        musicPlayer = null;
                        break;
                }
            }

            // Asks for a collection after releasing the old player, before a new one is allocated.
            System.gc();

            switch (index) {
                case 0:
                    filename = "/sound/intro";
                    break;

                case 1:
                    filename = "/sound/outro";
                    break;
            }

            filename = filename + ".mid";
            musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(filename),
                    "audio/midi");
            // A large loop count keeps the track repeating.
            musicPlayer.setLoopCount(99999);
            musicPlayer.start();
        } catch (MediaException me) {
        } catch (Exception e) {
        }
    }

    /**
     * Same state-based teardown as in playMusic; a null player returns at once and errors are
     * swallowed.
     */
    public static void stopMusic() {
        try {
            if (musicPlayer == null) {
                return;
            }

            switch (musicPlayer.getState()) {
                case Player.CLOSED:
                    musicPlayer = null;
                    break;

                case Player.UNREALIZED:
                    musicPlayer.close();
                    musicPlayer = null;
                    break;

                case Player.REALIZED:
                    musicPlayer.close();
                    musicPlayer = null;
                    break;

                case Player.PREFETCHED:
                    musicPlayer.deallocate();
                    musicPlayer.close();
                    musicPlayer = null;
                    break;

                case Player.STARTED:
                    musicPlayer.stop();
                    musicPlayer.deallocate();
                    musicPlayer.close();
                    musicPlayer = null;
                    break;
            }
        } catch (Exception e2) {
        }
    }

    public static void drawText(Graphics g, int fontId, String txt, int x, int y, int clr, int align) {
        g.setFont(fonts[fontId]);
        g.setColor(clr);
        g.drawString(txt, x, y, align);
    }

    /**
     * Draws in white (0xFFFFFF) through drawTextClipped; the position and anchor come from the
     * caller.
     */
    public static void drawTextCentered(Graphics g, int fontId, String txt, int x, int y, int width, int align) {
        drawTextClipped(g, fontId, txt, x, y, width, 16777215, align);
    }

    /**
     * Draws text that fits as is; wider text is cut and given "...". A width of 0 or less draws
     * nothing, though font and colour are still set.
     */
    public static void drawTextClipped(Graphics g, int fontId, String txt, int x, int y, int width, int clr, int align) {
        g.setFont(fonts[fontId]);
        g.setColor(clr);

        if (textWidth(fontId, txt) <= width) {
            g.drawString(txt, x, y, align);
        } else if (width <= 0) {
            return;
        } else {
            String dots = "...";
            int dw = fonts[fontId].stringWidth(dots);
            int i = txt.length();

            // Drops characters from the end until the prefix plus "..." fits, or no prefix is left.
            // Example: with a width of 50 and a 9 px ellipsis, the longest prefix up to 41 px is kept.
            while ((i > 0) && ((fonts[fontId].substringWidth(txt, 0, i) + dw) > width)) {
                i--;
            }

            // When no prefix fits, i ends at 0 and only "..." is drawn.
            g.drawString(txt.substring(0, i) + dots, x, y, align);
        }
    }

    public static int fontHeight(int fontId) {
        return fonts[fontId].getHeight();
    }

    public static int textWidth(int fontId, String txt) {
        return fonts[fontId].stringWidth(txt);
    }

    /**
     * Splits text into lines no wider than width. Each pass finds the next space or newline,
     * measures the line so far, and either keeps going, breaks before the last word, or cuts a
     * single over-long word. Example: if "ab cd" fits but "ab cd ef" does not, "ab cd ef gh" gives
     * "ab cd" and "ef gh" (when that fits).
     */
    public static String[] wrapText(int fontId, String txt, int width) {
        Vector lines = new Vector(3, 2);

        if (textWidth(fontId, txt) <= width) {
            return new String[]{txt};
        }

        int pos = 0;
        int offset = 0;
        int prevPos = 0;
        int len = 0;
        int numWords = 0;
        boolean newLine;

        do {
            newLine = false;

            int i = pos;

            // Stops at a space, a newline or the last character; len marks that stop, so the
            // measured line excludes the stopping character.
            while (i < txt.length()) {
                char ch = txt.charAt(i);

                if ((ch != ' ') && (ch != '\n')
                        && (i != (txt.length() - 1))) {
                    i++;

                    continue;
                } else {
                    if (ch == '\n') {
                        newLine = true;
                    }

                    len = i;

                    break;
                }
            }

            numWords++;

            String strSub = txt.substring(offset, len);
            int wid = textWidth(fontId, strSub);

            if (wid > width) { // Line is too long.
                int next;

                // A single word too wide for a line is cut by characters: part grows until its
                // width reaches the limit, and the line keeps one character fewer than that
                // prefix.
                if (numWords == 1) { // Only one word.
                    int seed = offset + 1;
                    String part = "";

                    while (seed < txt.length()) {
                        if (textWidth(fontId, part) >= width) {
                            break;
                        } else {
                            part = txt.substring(offset, seed);
                        }

                        seed++;
                    }

                    lines.addElement(txt.substring(offset, seed - 2));
                    next = seed - 2;
                } else {
                    // Breaks before the current word at the end of the previous word; the next
                    // line starts after the space.
                    lines.addElement(txt.substring(offset, prevPos));
                    next = prevPos + 1;
                }

                offset = next;
                pos = next;
                prevPos = offset;
                numWords = 0;
            } else if (newLine) {
                numWords = 0;

                lines.addElement(strSub);
                offset = len + 1;
                pos = offset;
                prevPos = offset;
            } else {
                // Remember where this word ends as the fallback break point.
                prevPos = len;
                pos = len + 1;
            }
        } while (pos < txt.length());

        // Whatever is left after the last break becomes the final line.
        lines.addElement(txt.substring(offset, txt.length()));

        if (lines.size() > 0) {
            String[] text = new String[lines.size()];

            lines.copyInto(text);

            return text;
        } else {
            return null;
        }
    }

    /**
     * Packs a world and level as row * 1000 + col, e.g. (2, 5) gives 2005; col must stay below
     * 1000 for unpackCell to return the same pair.
     */
    private static int packCell(int row, int col) {
        return (row * 1000) + col;
    }

    private static int[] unpackCell(int index) {
        return new int[]{index / 1000, index % 1000};
    }

    /**
     * Loader screen id for a level: 1000 + 12 * world + 2 * level. Each world spans 12 ids (six
     * levels, two ids each), so level must stay below 6. Example: levelLoaderId(1, 2) = 1016 and
     * levelScreenId(1, 2) = 1017. The largest value, levelScreenId(2, 5) = 1035, stays below 2000,
     * which keeps these ids apart from the classic ones.
     */
    public static int levelLoaderId(int world, int level) {
        int base = 1000;

        for (int i = 0; i < world; i++) {
            base += 12;
        }

        return base + (level * 2);
    }

    /**
     * The odd id right after levelLoaderId, used for the playing screen of the same level.
     */
    public static int levelScreenId(int world, int level) {
        int base = 1000;

        for (int i = 0; i < world; i++) {
            base += 12;
        }

        return base + (level * 2) + 1;
    }

    /**
     * Same layout as levelLoaderId, starting at 2000. Example: classicLoaderId(2, 5) = 2034.
     * updateScoreText relies on every id at or above 2000 being one of these.
     */
    public static int classicLoaderId(int world, int level) {
        int base = 2000;

        for (int i = 0; i < world; i++) {
            base += 12;
        }

        return base + (level * 2);
    }

    /**
     * The odd id right after classicLoaderId; the largest, classicScreenId(2, 5), is 2035.
     */
    public static int classicScreenId(int world, int level) {
        int base = 2000;

        for (int i = 0; i < world; i++) {
            base += 12;
        }

        return base + (level * 2) + 1;
    }

    /**
     * Draws a framed track and a thumb. The thumb height is height * (height - 4) / low, clamped
     * between the height of font 1 and height - 4; high, in 1/1024 units, places it along the
     * remaining travel. Example: height 100, low 400 gives 24 px; with high 512 the offset is 72 *
     * 512 >> 10 = 36. low must be nonzero.
     */
    public static void drawProgressBar(Graphics g, int x, int y, int low, int high, int width, int height, Image pattern) {
        int rangeY = 0;
        int rangeHeight = height - rangeY;
        int progHeight = rangeHeight - 4;
        int progY = (rangeHeight * progHeight) / low;

        if (progY < fontHeight(1)) {
            progY = fontHeight(1);
        }

        if (progY > progHeight) {
            progY = progHeight;
        }

        int diffY = progHeight - progY;

        // Without a pattern the track is filled flat; with one the inner area is tiled with it
        // under a clip.
        if (pattern == null) {
            g.setColor(4486351);
            g.fillRect(x, y + rangeY, width, rangeHeight);
            g.setColor(10603502);
            g.drawRect(x + 1, y + rangeY + 1, width - 3, rangeHeight - 3);
            g.setColor(4420298);
            g.fillRect(x + 2, y + rangeY + 2, width - 4, rangeHeight - 4);
        } else {
            g.setColor(4486351);
            g.drawRect(x, y + rangeY, width, rangeHeight);
            g.setColor(10603502);
            g.drawRect(x + 1, y + rangeY + 1, width - 3, rangeHeight - 3);
            g.setClip(x + 2, y + rangeY + 2, width - 4, rangeHeight - 4);

            for (int ty = y + rangeY + 2; ty <= (y + rangeY + 2 + rangeHeight - 4);
                    ty += pattern.getHeight()) {
                for (int tx = x + 2; tx <= (x + 2 + width - 4); tx += pattern.getWidth()) {
                    g.drawImage(pattern, tx, ty, Graphics.TOP | Graphics.LEFT);
                }
            }

            // Resets the clip to the full screen, so any clip the caller had set is lost.
            g.setClip(0, 0, clipWidth, clipHeight);
        }

        if (diffY >= 0) {
            int offsetY = (high * diffY) >> 10;
            g.setColor(16777215);
            int progWidth = width - 4;

            if (progWidth < 1) {
                progWidth = 1;
            }

            int txo;

            if (deviceType == 0) {
                txo = 1;
            } else {
                txo = 2;
            }

            // A one-pixel-wide thumb is drawn one pixel wider, further left and in another colour.
            if (progWidth == 1) {
                g.setColor(2259455);
                g.fillRect(x + txo - 1,
                        y + offsetY + rangeY + 2, progWidth + 1, progY);
            } else {
                g.fillRect(x + txo,
                        y + offsetY + rangeY + 2, progWidth, progY);
            }
        }
    }

    /**
     * Reads each descriptor property on its own; a missing, empty or non-numeric value keeps the
     * default.
     */
    private static void readDeviceProperties() {
        String type = app.getAppProperty("device_type");
        String mem = app.getAppProperty("device_mem");
        String speed = app.getAppProperty("device_speed");
        String needsCmd = app.getAppProperty("device_needs_commands");
        String sound = app.getAppProperty("device_sound");
        String vibration = app.getAppProperty("device_vibration");
        String sensor = app.getAppProperty("device_sensor");

        try {
            if ((type != null) && (type.length() > 0)) {
                deviceType = Integer.parseInt(type);
            }
        } catch (Exception e) {
        }

        try {
            if ((mem != null) && (mem.length() > 0)) {
                deviceMemory = Integer.parseInt(mem);
            }
        } catch (Exception e) {
        }

        try {
            if ((speed != null) && (speed.length() > 0)) {
                deviceSpeed = Integer.parseInt(speed);
            }
        } catch (Exception e) {
        }

        try {
            if ((needsCmd != null) && (needsCmd.length() > 0)) {
                deviceNeedsCommands = Integer.parseInt(needsCmd);
            }
        } catch (Exception e) {
        }

        try {
            if ((sound != null) && (sound.length() > 0)) {
                deviceSound = Integer.parseInt(sound);
            }
        } catch (Exception e) {
        }

        try {
            if ((vibration != null) && (vibration.length() > 0)) {
                deviceVibration = Integer.parseInt(vibration);
            }
        } catch (Exception e) {
        }

        try {
            if ((sensor != null) && (sensor.length() > 0)) {
                deviceSensor = Integer.parseInt(sensor);
            }
        } catch (Exception e) {
        }

        // Device types 0, 1 and 2 set name length and rank count to 4/5, 6/6 and 7/7; any other
        // type keeps 5/5.
        switch (deviceType) {
            case 0:
                recordNameLength = 4;
                recordCount = 5;
                break;

            case 1:
                recordNameLength = 6;
                recordCount = 6;
                break;

            case 2:
                recordNameLength = 7;
                recordCount = 7;
                break;
        }

        // Commands are built only for values 1 and 2; otherwise all command fields stay null and
        // the menus are given null commands. Value 1 uses localized labels for four of them, value
        // 2 blank labels for all.
        if (deviceNeedsCommands == 1) {
            app.cmdSelect = new Command(Strings.texts[3], Command.OK, 1);
            app.cmdBack = new Command(Strings.texts[5], Command.BACK, 2);
            app.cmdOk = new Command(Strings.texts[2], Command.OK, 1);
            app.cmdCancel = new Command(Strings.texts[1], Command.BACK, 2);
            app.cmdHelp = new Command(" ", Command.BACK, 2);
            app.cmdExit = new Command(" ", Command.OK, 1);
            app.cmdAlt = new Command(" ", Command.BACK, 2);
        } else if (deviceNeedsCommands == 2) {
            app.cmdSelect = new Command(" ", Command.OK, 1);
            app.cmdBack = new Command(" ", Command.BACK, 2);
            app.cmdOk = new Command(" ", Command.OK, 1);
            app.cmdCancel = new Command(" ", Command.BACK, 2);
            app.cmdHelp = new Command(" ", Command.BACK, 2);
            app.cmdExit = new Command(" ", Command.OK, 1);
            app.cmdAlt = new Command(" ", Command.BACK, 2);
        }

        keyLeftSoft = -6;
        keyRightSoft = -7;
        keyLeft = -3;
        keyRight = -4;
        keyUp = -1;
        keyDown = -2;
        keySelect = -5;
        keyClear = -8;
        keyBack = -11;
    }

    /**
     * Persists immediately, so the new progress survives a crash before the next save.
     */
    public final void setSavedPosition(int world, int level) {
        savedWorld = world;
        savedLevel = level;
        saveGameState();
    }

    /**
     * Writes into the resume entry of the main menu so it follows gameMode without rebuilding.
     */
    public final void refreshModeItem() {
        modeItem[2] = new Integer((gameMode != 0) ? 1 : 0);
    }

    public final int recordScore(String name, int score, int world, int level) {
        // Only updates memory; saveLevelRecords persists the table.
        return insertRecord(name, score, levelRecords[world][level]);
    }

    /**
     * Same insertion on a world's classic table; only saveClassicRecords persists it.
     */
    public final int recordScoreForWorld(String name, int score, int world) {
        return insertRecord(name, score, classicRecords[world]);
    }

    /**
     * Finds the first rank with a strictly lower score, shifts lower ranks down one (dropping the
     * last) and puts the new entry there; returns that rank or -1. Example: 1000, 900, 800, 700,
     * 600 with 850 gives index 2; a tie with 900 also lands at index 2, below the older 900.
     */
    private static int insertRecord(String name, int newRecord, Object[][] rank) {
        int insertIndex = -1;
        boolean inc = false;

        for (int i = 0; i < recordCount; i++) {
            int oldRecord = ((Integer) rank[i][1]).intValue();

            if (newRecord > oldRecord) {
                inc = true;
                insertIndex = i;

                break;
            }
        }

        if (inc) {
            for (int i = recordCount - 1; (i > insertIndex) && (i > 0); i--) {
                rank[i] = rank[i - 1];
            }

            rank[insertIndex] = new Object[]{name, new Integer(newRecord)};
        }

        return insertIndex;
    }

    /**
     * Removes all eighteen level stores and three classic stores; a store that does not exist
     * throws, and that is ignored.
     */
    public static void deleteRecordStores() {
        String rsName;

        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 6; j++) {
                rsName = "MM3D.SCO_" + i + "_" + j;

                try {
                    RecordStore.deleteRecordStore(rsName);
                } catch (Exception e) {
                }
            }

            rsName = "MM3D.CSCO_" + i;

            try {
                RecordStore.deleteRecordStore(rsName);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Fills every table with defaults, then lets each store that reads in full replace its table.
     * Default names are texts 9 to 18 cut to recordNameLength; scores start at 1000 and fall by
     * 100 per rank, so seven ranks run from 1000 to 400.
     */
    public final void loadRecords() {
        String names[] = {Strings.texts[9], Strings.texts[10],
            Strings.texts[11], Strings.texts[12],
            Strings.texts[13], Strings.texts[14],
            Strings.texts[15], Strings.texts[16],
            Strings.texts[17], Strings.texts[18]};
        int world;
        int level;

        // New arrays replace the old ones; record screens read the tables when they are shown, so
        // nothing else holds the old arrays.
        levelRecords = new Object[3][6][recordCount][];
        classicRecords = new Object[6][recordCount][];

        //Initialize records in memory:
        for (world = 0; world < 3; world++) {
            for (level = 0; level < 6; level++) {
                int score = 1000;

                for (int i = 0; (i < names.length) && (i < recordCount); i++) {
                    levelRecords[world][level][i] = new Object[]{names[i].substring(0,
                                Math.min(recordNameLength, names[i].length())), new Integer(
                                score)};

                    score -= 100;

                    if (score < 100) {
                        score = 100;
                    }
                }
            }

            int score = 1000;

            for (int i = 0; (i < names.length) && (i < recordCount); i++) {
                classicRecords[world][i] = new Object[]{names[i].substring(0,
                            Math.min(recordNameLength, names[i].length())), new Integer(
                            score)};

                score -= 100;

                if (score < 100) {
                    score = 100;
                }
            }
        }

        //Override the in-memory defaults with persistent records:
        for (world = 0; world < 3; world++) {
            readRecords("MM3D.CSCO_" + world, classicRecords[world]);

            for (level = 0; level < 6; level++) {
                readRecords("MM3D.SCO_" + world + "_" + level,
                        levelRecords[world][level]);
            }
        }
    }

    /**
     * Opening without create throws for a missing store, keeping the defaults. Each record is a
     * rank byte, a UTF name and an int score. All records are read before any is copied, so a
     * store with the wrong count or a bad record leaves the table unchanged.
     */
    private static void readRecords(String rsName, Object[][] records) {
        RecordStore rs = null;
        RecordEnumeration rcen = null;

        try {
            try {
                Vector storedRecords;
                int i;
                rs = RecordStore.openRecordStore(rsName,
                        false);
                storedRecords = new Vector();

                rcen = rs.enumerateRecords(null, null, false);

                while (rcen.hasNextElement()) {
                    byte[] rda = rcen.nextRecord();
                    ByteArrayInputStream rba = new ByteArrayInputStream(rda);
                    DataInputStream read = new DataInputStream(rba);
                    int index = read.readByte();
                    String name = read.readUTF();
                    int record = read.readInt();

                    read.close();
                    rba.close();
                    storedRecords.addElement(new Object[]{
                                new Integer(index), name, new Integer(record)
                            });
                }

                if (storedRecords.size() != recordCount) {
                    throw new RecordStoreException();
                }

                for (i = 0; i < storedRecords.size(); i++) {
                    Object[] srcRecord = (Object[]) storedRecords.elementAt(i);

                    // Places each entry by its stored rank rather than by enumeration order, which
                    // the record store does not guarantee.
                    records[((Integer) srcRecord[0]).intValue()] = new Object[]{
                                srcRecord[1], srcRecord[2]
                            };
                }
            } catch (Exception e) {
                //Using pre-loaded data!
            }
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Opening with create and then deleting the store empties it even when it did not exist, so
     * reopening starts with no records. Writes one record per rank in the format readRecords
     * expects; errors are swallowed and may leave the store partly written.
     */
    private static void writeRecords(String rsName, Object[][] records) {
        RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore(rsName, true);

            rs.closeRecordStore();
            RecordStore.deleteRecordStore(rsName);
            rs = RecordStore.openRecordStore(rsName,
                    true);

            for (int i = 0; i < recordCount; i++) {
                ByteArrayOutputStream wba = new ByteArrayOutputStream();
                DataOutputStream write = new DataOutputStream(wba);

                write.writeByte(i);
                write.writeUTF((String) records[i][0]);
                write.writeInt(((Integer) records[i][1]).intValue());

                byte[] rda = wba.toByteArray();

                write.close();
                wba.close();
                rs.addRecord(rda, 0, rda.length);
            }

            rs.closeRecordStore();
            rs = null;
        } catch (Exception e) {
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Persists the in-memory table that recordScore changed.
     */
    public final void saveLevelRecords(int world, int level) {
        writeRecords("MM3D.SCO_" + world + "_" + level,
                levelRecords[world][level]);
    }

    public final void saveClassicRecords(int world) {
        writeRecords("MM3D.CSCO_" + world, classicRecords[world]);
    }

    /**
     * Resets progress fields first so a missing store keeps fresh defaults; localeCode is not
     * reset and keeps its current value. Only the first record is read, field by field in
     * saveGameState's order; a short record leaves the fields read before the failure set.
     */
    public static void loadGameState() {
        RecordStore rs = null;
        RecordEnumeration re;

        savedWorld = 0;
        savedLevel = 0;
        resumeWorld = 0;
        resumeLevel = 0;
        carriedScore = 0;
        carriedTime = 0;
        gameMode = 0;
        gameCompleted = false;

        try {
            rs = RecordStore.openRecordStore("MM3D.GEN",
                    false);

            re = rs.enumerateRecords(null, null, false);

            if (re.hasNextElement()) {
                byte[] rda = re.nextRecord();
                ByteArrayInputStream rba = new ByteArrayInputStream(rda);
                DataInputStream read = new DataInputStream(rba);

                savedWorld = read.readInt();
                savedLevel = read.readInt();
                resumeWorld = read.readInt();
                resumeLevel = read.readInt();
                carriedScore = read.readInt();
                carriedTime = read.readInt();
                gameMode = read.readInt();
                localeCode = read.readUTF();

                for (int i = 0; i < 3; i++) {
                    worldUnlocked[i] = read.readBoolean();
                }

                gameCompleted = read.readBoolean();
                soundOn = read.readBoolean();
                effectsOn = read.readBoolean();
                vibrationOn = read.readBoolean();
                tiltOn = read.readBoolean();
                widescreen = read.readBoolean();
                read.close();
                rba.close();
            }
        } catch (Exception e) {
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Rewrites the general store as one record, using the same empty-then-recreate step as
     * writeRecords. Field order must stay in step with loadGameState, so any new field belongs at
     * the same place in both.
     */
    public static void saveGameState() {
        RecordStore rs = null;
        String rsName = "MM3D.GEN";

        try {
            rs = RecordStore.openRecordStore(rsName, true);

            rs.closeRecordStore();
            RecordStore.deleteRecordStore(rsName);
            rs = RecordStore.openRecordStore(rsName,
                    true);

            ByteArrayOutputStream wba = new ByteArrayOutputStream();
            DataOutputStream write = new DataOutputStream(wba);

            write.writeInt(savedWorld);
            write.writeInt(savedLevel);
            write.writeInt(resumeWorld);
            write.writeInt(resumeLevel);
            write.writeInt(carriedScore);
            write.writeInt(carriedTime);
            write.writeInt(gameMode);
            write.writeUTF(localeCode);

            for (int i = 0; i < 3; i++) {
                write.writeBoolean(worldUnlocked[i]);
            }

            write.writeBoolean(gameCompleted);
            write.writeBoolean(soundOn);
            write.writeBoolean(effectsOn);
            write.writeBoolean(vibrationOn);
            write.writeBoolean(tiltOn);
            write.writeBoolean(widescreen);

            byte[] rda = wba.toByteArray();

            write.close();
            wba.close();
            rs.addRecord(rda, 0, rda.length);
            rs.closeRecordStore();
            rs = null;
        } catch (Exception e) {
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Builds every menu and game screen. Item rows are {Integer id, label, Integer 1/0 flag} with,
     * for toggles, a choices Vector and the chosen index. Some rows are kept in fields so later
     * updates reach the live menus.
     */
    private void buildMenus() {
        // The main menu; its item with id 3 gets flag 0 when the device has neither sound nor
        // vibration, and the menu's Back id is 6, which quits.
        screens.addElement(new OptionMenu(3, this, null, null, null, "menu_title.png", null, imgOk,
                keySelect, imgBack, 6, app.cmdOk, app.cmdBack,
                new Object[][]{{new Integer(0), Strings.texts[19], new Integer(1)},
                    modeItem = new Object[]{new Integer(1), Strings.texts[20], new Integer((gameMode != 0) ? 1 : 0)},
                    {new Integer(2), Strings.texts[22], new Integer(1)},
                    {new Integer(3), Strings.texts[21], new Integer(((deviceSound == 0) && (deviceVibration == 0)) ? 0 : 1)},
                    {new Integer(4), Strings.texts[23], new Integer(1)},
                    {new Integer(6), Strings.texts[26], new Integer(1)}}));

        Vector soundChoices = new Vector();
        soundChoices.addElement(Strings.texts[33]);
        soundChoices.addElement(Strings.texts[34]);

        Vector effectsChoices = new Vector();
        effectsChoices.addElement(Strings.texts[33]);
        effectsChoices.addElement(Strings.texts[34]);

        Vector vibrationChoices = new Vector();
        vibrationChoices.addElement(Strings.texts[33]);
        vibrationChoices.addElement(Strings.texts[34]);

        Vector tiltChoices = new Vector();
        tiltChoices.addElement(Strings.texts[33]);
        tiltChoices.addElement(Strings.texts[34]);

        Vector widescreenChoices = new Vector();
        // "On" is listed second here, so index 1 means widescreen; case 16 and the initial index
        // use the same order.
        widescreenChoices.addElement(Strings.texts[34]);
        widescreenChoices.addElement(Strings.texts[33]);

        Vector items = new Vector();

        // Sound, vibration and tilt rows exist only when the device reports them; otherwise their
        // fields stay null and the refresh methods skip them.
        if (deviceSound != 0) {
            soundItem = new Object[]{new Integer(10), Strings.texts[27], new Integer(1), soundChoices,
                new Integer(soundOn ? 0 : 1)};
            effectsItem = new Object[]{new Integer(11), Strings.texts[28], new Integer(1), effectsChoices,
                new Integer(effectsOn ? 0 : 1)};
            items.addElement(soundItem);
            items.addElement(effectsItem);
        }

        if (deviceVibration != 0) {
            vibrationItem = new Object[]{new Integer(12), Strings.texts[29], new Integer(1), vibrationChoices,
                new Integer(vibrationOn ? 0 : 1)};
            items.addElement(vibrationItem);
        }

        if (deviceSensor != 0) {
            tiltItem = new Object[]{new Integer(14), Strings.texts[30], new Integer(1), tiltChoices,
                new Integer(tiltOn ? 0 : 1)};
            items.addElement(tiltItem);
        }

        items.addElement(new Object[]{new Integer(16), Strings.texts[31], new Integer(1), widescreenChoices,
            new Integer(widescreen ? 1 : 0)});
        items.addElement(new Object[]{new Integer(13), Strings.texts[24], new Integer(1)});
        items.addElement(new Object[]{new Integer(15), Strings.texts[32], new Integer(1)});

        Object[][] entities = new Object[items.size()][];

        items.copyInto(entities);
        // The options menu; its Back id 17 saves the settings and returns to the main menu.
        screens.addElement(new OptionMenu(4, this, null, null, null, "menu_title.png", null, imgOk,
                keySelect, imgBack, 17, app.cmdOk, app.cmdCancel, entities));

        // The same locale rows serve screen 14 (reached from options) and screen 2 (first-run
        // list); both read the selection from their own screen.
        Object[][] cbItems = new Object[Strings.locales.length][];

        for (int i = 0; i < Strings.locales.length; i++) {
            cbItems[i] = new Object[]{new Integer(133),
                        Strings.locales[i][1], new Integer(1)
                    };
        }

        // Here 132 takes the place of keySelect, and every row carries id 133; both reach the same
        // case. Back id 131 returns to options.
        screens.addElement(new OptionMenu(14, this, null, null, null, "menu_title.png",
                Strings.texts[104], imgOk, 132,
                imgBack, 131, app.cmdOk, app.cmdCancel, cbItems));

        // The first-run list has no Back image or id, so a language must be chosen.
        screens.addElement(new OptionMenu(2, this, null, null, null, "menu_title.png",
                Strings.texts[104], imgOk, 141,
                null, -1, app.cmdOk, null, cbItems));

        // Record menus: screen 19 lists the worlds (20 to 22) and the delete choice (27); each
        // world offers its classic table or its level list (23 to 25).
        screens.addElement(new OptionMenu(19, this, null, null, null, "menu_title.png",
                Strings.texts[22], imgOk, keySelect,
                imgBack, 85, app.cmdSelect, app.cmdCancel, new Object[][]{
            {new Integer(81), Strings.texts[39], new Integer(1)}, {new Integer(82), Strings.texts[40], new Integer(1)},
            {new Integer(83), Strings.texts[41], new Integer(1)}, {new Integer(84), Strings.texts[105], new Integer(1)}}));

        screens.addElement(new OptionMenu(20, this, null, null, null, "menu_title.png",
                Strings.texts[39], imgOk, keySelect,
                imgBack, 88, app.cmdSelect, app.cmdCancel, new Object[][]{
            {new Integer(86), Strings.texts[43], new Integer(1)}, {new Integer(87), Strings.texts[42], new Integer(1)}}));

        screens.addElement(new OptionMenu(21, this, null, null, null, "menu_title.png",
                Strings.texts[40], imgOk, keySelect,
                imgBack, 91, app.cmdSelect, app.cmdCancel, new Object[][]{
            {new Integer(89), Strings.texts[45], new Integer(1)}, {new Integer(90), Strings.texts[44], new Integer(1)}}));

        screens.addElement(new OptionMenu(22, this, null, null, null, "menu_title.png",
                Strings.texts[41], imgOk, keySelect,
                imgBack, 94, app.cmdSelect, app.cmdCancel, new Object[][]{
            {new Integer(92), Strings.texts[47], new Integer(1)}, {new Integer(93), Strings.texts[46], new Integer(1)}}));

        // Entries carry 0x400000 with the packed world and level, which onOptionSelected unpacks
        // to pick the table.
        screens.addElement(new OptionMenu(23, this, null, null, null, "menu_title.png",
                Strings.texts[43], imgOk, keySelect,
                imgBack, 95, app.cmdSelect, app.cmdCancel, new Object[][]{
            {new Integer(0x400000 | packCell(0, 0)), Strings.texts[48], new Integer(1)}, {new Integer(0x400000 | packCell(0, 1)), Strings.texts[49], new Integer(1)},
            {new Integer(0x400000 | packCell(0, 2)), Strings.texts[50], new Integer(1)}, {new Integer(0x400000 | packCell(0, 3)), Strings.texts[51], new Integer(1)},
            {new Integer(0x400000 | packCell(0, 4)), Strings.texts[52], new Integer(1)}, {new Integer(0x400000 | packCell(0, 5)), Strings.texts[53], new Integer(1)}}));

        screens.addElement(new OptionMenu(24, this, null, null, null, "menu_title.png",
                Strings.texts[45], imgOk, keySelect,
                imgBack, 96, app.cmdSelect, app.cmdCancel, new Object[][]{
            {new Integer(0x400000 | packCell(1, 0)), Strings.texts[55], new Integer(1)}, {new Integer(0x400000 | packCell(1, 1)), Strings.texts[56], new Integer(1)},
            {new Integer(0x400000 | packCell(1, 2)), Strings.texts[57], new Integer(1)}, {new Integer(0x400000 | packCell(1, 3)), Strings.texts[58], new Integer(1)},
            {new Integer(0x400000 | packCell(1, 4)), Strings.texts[59], new Integer(1)}, {new Integer(0x400000 | packCell(1, 5)), Strings.texts[60], new Integer(1)}}));

        screens.addElement(new OptionMenu(25, this, null, null, null, "menu_title.png",
                Strings.texts[47], imgOk, keySelect,
                imgBack, 97, app.cmdSelect, app.cmdCancel, new Object[][]{
            {new Integer(0x400000 | packCell(2, 0)), Strings.texts[62], new Integer(1)}, {new Integer(0x400000 | packCell(2, 1)), Strings.texts[63], new Integer(1)},
            {new Integer(0x400000 | packCell(2, 2)), Strings.texts[64], new Integer(1)}, {new Integer(0x400000 | packCell(2, 3)), Strings.texts[65], new Integer(1)},
            {new Integer(0x400000 | packCell(2, 4)), Strings.texts[66], new Integer(1)}, {new Integer(0x400000 | packCell(2, 5)), Strings.texts[67], new Integer(1)}}));

        screens.addElement(new OptionMenu(27, this, null, null, null, "menu_title.png",
                Strings.texts[105], imgOk, keySelect,
                imgBack, 105, app.cmdOk, app.cmdCancel, new Object[][]{
            {new Integer(104), Strings.texts[2], new Integer(1)},
            {new Integer(105), Strings.texts[6], new Integer(1)}}));

        // Two text-only screens, 6 and 7, whose Back ids 31 and 41 lead to the options and main
        // menus.
        screens.addElement(new UiMetrics(6, this, "menu_title.png",
                null, Strings.texts[24], Strings.texts[37], -1, null, -1,
                imgBack, 31, null, app.cmdCancel));
        screens.addElement(new UiMetrics(7, this, "menu_title.png",
                null, Strings.texts[23], Strings.texts[38], -1, null, -1,
                imgBack, 41, null, app.cmdCancel));

        screens.addElement(new OptionMenu(8, this, null, null, null, "menu_title.png",
                Strings.texts[19], imgOk, keySelect,
                imgBack, 54, app.cmdOk, app.cmdCancel,
                worldItems = new Object[][]{
            {new Integer(51), Strings.texts[39], new Integer(1)}, {new Integer(52), Strings.texts[40], new Integer(1)},
            {new Integer(53), Strings.texts[41], new Integer(1)}}));

        // Flags follow savedWorld as soon as the world menu exists.
        updateWorldUnlocks(worldItems);

        screens.addElement(new OptionMenu(16, this, null, null, null, "menu_title.png",
                Strings.texts[39], imgOk, keySelect,
                imgBack, 67, app.cmdOk, app.cmdCancel, new Object[][]{
            {new Integer(61), Strings.texts[43], new Integer(1)}, {new Integer(62), Strings.texts[42], new Integer(1)}}));

        screens.addElement(new OptionMenu(17, this, null, null, null, "menu_title.png",
                Strings.texts[40], imgOk, keySelect,
                imgBack, 67, app.cmdOk, app.cmdCancel, new Object[][]{
            {new Integer(63), Strings.texts[45], new Integer(1)}, {new Integer(64), Strings.texts[44], new Integer(1)}}));

        screens.addElement(new OptionMenu(18, this, null, null, null, "menu_title.png",
                Strings.texts[41], imgOk, keySelect,
                imgBack, 67, app.cmdOk, app.cmdCancel, new Object[][]{
            {new Integer(65), Strings.texts[47], new Integer(1)}, {new Integer(66), Strings.texts[46], new Integer(1)}}));

        // Screens 28 to 30 offer the file copies; their OK ids 111 to 113 start copy 0, 1 or 2.
        screens.addElement(new UiMetrics(28, this, "menu_title.png",
                null, null, Strings.texts[94], -1, imgOk, 111,
                imgBack, 117, app.cmdOk, app.cmdAlt));
        screens.addElement(new UiMetrics(29, this, "menu_title.png",
                null, null, Strings.texts[96], -1, imgOk, 112,
                imgBack, 118, app.cmdOk, app.cmdAlt));
        screens.addElement(new UiMetrics(30, this, "menu_title.png",
                null, null, Strings.texts[95], -1, imgOk, 113,
                imgBack, 119, app.cmdOk, app.cmdAlt));

        OptionMenu levelMenu;

        // Level menus 9 to 11: each level row carries 0x100000 with its loader id, and the sixth
        // level and the extra entry (114 to 116) start with flag 0; updateLevelUnlocks sets the
        // real flags below.
        screens.addElement(levelMenu = new OptionMenu(9, this, null, null, null, "menu_title.png",
                Strings.texts[43], imgOk, keySelect,
                imgBack, 71, app.cmdOk, app.cmdCancel, world1Levels = new Object[][]{
            {new Integer(0x100000 | levelLoaderId(0, 0)), Strings.texts[48], new Integer(1)}, {new Integer(0x100000 | levelLoaderId(0, 1)), Strings.texts[49], new Integer(1)},
            {new Integer(0x100000 | levelLoaderId(0, 2)), Strings.texts[50], new Integer(1)}, {new Integer(0x100000 | levelLoaderId(0, 3)), Strings.texts[51], new Integer(1)},
            {new Integer(0x100000 | levelLoaderId(0, 4)), Strings.texts[52], new Integer(1)}, {new Integer(0x100000 | levelLoaderId(0, 5)), Strings.texts[53], new Integer(0)},
            {new Integer(114), Strings.texts[54], new Integer(0)}}));

        levelMenu.setForceReset(false);

        screens.addElement(levelMenu = new OptionMenu(10, this, null, null, null, "menu_title.png",
                Strings.texts[45], imgOk, keySelect,
                imgBack, 72, app.cmdOk, app.cmdCancel, world2Levels = new Object[][]{
            {new Integer(0x100000 | levelLoaderId(1, 0)), Strings.texts[55], new Integer(1)}, {new Integer(0x100000 | levelLoaderId(1, 1)), Strings.texts[56], new Integer(1)},
            {new Integer(0x100000 | levelLoaderId(1, 2)), Strings.texts[57], new Integer(1)}, {new Integer(0x100000 | levelLoaderId(1, 3)), Strings.texts[58], new Integer(1)},
            {new Integer(0x100000 | levelLoaderId(1, 4)), Strings.texts[59], new Integer(1)}, {new Integer(0x100000 | levelLoaderId(1, 5)), Strings.texts[60], new Integer(0)},
            {new Integer(115), Strings.texts[61], new Integer(0)}}));

        levelMenu.setForceReset(false);

        screens.addElement(levelMenu = new OptionMenu(11, this, null, null, null, "menu_title.png",
                Strings.texts[47], imgOk, keySelect,
                imgBack, 73, app.cmdOk, app.cmdCancel, world3Levels = new Object[][]{
            {new Integer(0x100000 | levelLoaderId(2, 0)), Strings.texts[62], new Integer(1)}, {new Integer(0x100000 | levelLoaderId(2, 1)), Strings.texts[63], new Integer(1)},
            {new Integer(0x100000 | levelLoaderId(2, 2)), Strings.texts[64], new Integer(1)}, {new Integer(0x100000 | levelLoaderId(2, 3)), Strings.texts[65], new Integer(1)},
            {new Integer(0x100000 | levelLoaderId(2, 4)), Strings.texts[66], new Integer(1)}, {new Integer(0x100000 | levelLoaderId(2, 5)), Strings.texts[67], new Integer(0)},
            {new Integer(116), Strings.texts[68], new Integer(0)}}));

        levelMenu.setForceReset(false);

        updateLevelUnlocks(world1Levels, 0);
        updateLevelUnlocks(world2Levels, 1);
        updateLevelUnlocks(world3Levels, 2);

        int[] levelInfoTexts = {69, 75, 81};
        int[] levelNameTexts = {48, 55, 62};

        // For level mode each level gets a loader and a game screen. The fourth GameScreen
        // argument is the world's level menu (9 + world), or the next world's menu after the last
        // level of worlds 0 and 1. Example: world 0 level 5 gives 10, world 2 level 5 gives 11.
        for (int world = 0; world < levelSizes.length; world++) {
            for (int level = 0; level < levelSizes[world]; level++) {
                int clearedTarget = 9 + world;

                if (world < ((levelSizes.length) - 1)) {
                    if (level == (levelSizes[world] - 1)) {
                        clearedTarget = 9 + world + 1;
                    }
                }

                GameScreen levelScreen = new GameScreen(levelScreenId(world, level),
                        world, level, clearedTarget, 9 + world, false);
                screens.addElement(new ProgressScreen(levelLoaderId(world, level),
                        levelScreen, 2, null, "menu_title.png",
                        Strings.texts[levelNameTexts[world] + level], levelScreen.id));
                screens.addElement(levelScreen);
            }
        }

        // For classic mode the fourth argument is the next level's classic loader, or the world
        // menu 8 after the world's last level. Example: (0, 2) gives classicLoaderId(0, 3) = 2006.
        for (int world = 0; world < levelSizes.length; world++) {
            for (int level = 0; level < levelSizes[world]; level++) {
                int clearedTarget = 8;

                if (level < (levelSizes[world] - 1)) {
                    clearedTarget = classicLoaderId(world, level + 1);
                }

                GameScreen levelScreen = new GameScreen(classicScreenId(world, level),
                        world, level, clearedTarget, 8, true);
                // The loader text set here is replaced by updateScoreText each time the screen is
                // opened.
                screens.addElement(new UiMetrics(classicLoaderId(world, level), levelScreen, "menu_title.png",
                        null, null, Strings.texts[levelInfoTexts[world] + level], 2,
                        imgOk, 4, imgBack, 5 + world, app.cmdOk, app.cmdCancel));
                screens.addElement(levelScreen);
            }
        }
    }

    /**
     * The score screen (id 26) is shown through showScreen only, so it is never added to screens
     * and findScreen(26) returns null.
     */
    private void showRecordTable(String text, Object[][] entries, int prevId) {
        Vector items = new Vector();

        for (int i = 0; i < entries.length; i++) {
            // Each row is {0, name, 0, null, null, score}: a zero id and zero flag, with the score
            // placed sixth.
            items.addElement(new Object[]{new Integer(0),
                        entries[i][0], new Integer(0), null, null,
                        entries[i][1]});
        }

        Object[][] entities = new Object[items.size()][];

        items.copyInto(entities);

        OptionMenu sc = new OptionMenu(26, this, null, null, null,
                null, text, null, -1, imgBack, prevId,
                app.cmdSelect, app.cmdCancel, entities);

        sc.setAlignMode(1);
        showScreen(sc);
    }

    /**
     * Copies one bundled resource to a device file on a new thread and reports the outcome as a
     * message for 4000 ms. Entry element 2 picks the text: success 147 or 148, failure 145 or 146.
     */
    public final void copyResourceAsync(final int index) {
        final int successes[] = {147, 148};
        final int failures[] = {145, 146};

        (new Thread(new Runnable() {
            private final int workerIndex;
            private final int[] workerSuccesses;
            private final int[] workerFailures;

            {
                workerIndex = index;
                workerSuccesses = successes;
                workerFailures = failures;
            }

            public final void run() {
                FileConnection fCon = null;
                DataInputStream read = null;
                DataOutputStream write = null;

                try {
                    fCon =
                            (FileConnection) Connector.open(
                            "file:///" + AppMidlet.getResourceEntries()[workerIndex][1]);

                    // Creates the target file when absent; an existing file is opened and written
                    // as is.
                    if (!fCon.exists()) {
                        fCon.create();
                    }

                    // Resource paths are absolute, so looking them up through the anonymous class
                    // finds the same files; a missing resource fails on the first read and ends in
                    // the failure message.
                    read = new DataInputStream(getClass().getResourceAsStream((String) AppMidlet.
                            getResourceEntries()[workerIndex][0]));
                    write = fCon.openDataOutputStream();

                    // Copies one byte at a time until the end of the stream.
                    for (int b = read.read(); b != -1; b = read.read()) {
                        write.writeByte(b);
                    }

                    write.flush();
                    write.close();
                    read.close();
                    fCon.close();

                    AppMidlet.gameCanvas.showMessage(Strings.texts[workerSuccesses[((Integer) AppMidlet.getResourceEntries()[
                            workerIndex][2]).intValue()]], 4000L);
                } catch (Exception ioe) {
                    AppMidlet.gameCanvas.showMessage(Strings.texts[workerFailures[((Integer) AppMidlet.getResourceEntries()[
                            workerIndex][2]).intValue()]], 4000L);
                } finally {
                    // Closes what the error path left open; closing a closed stream or connection does nothing.
                    try {
                        if (write != null) {
                            write.close();
                        }
                    } catch (IOException e) {
                    }
                    try {
                        if (read != null) {
                            read.close();
                        }
                    } catch (IOException e) {
                    }
                    try {
                        if (fCon != null) {
                            fCon.close();
                        }
                    } catch (IOException e) {
                    }
                }
            }
        })).start();
    }

    /**
     * Handles a plain language List: any command but EXIT takes the selected locale and, when its
     * texts load, saves and builds the screens; EXIT or a failed load ends the MIDlet.
     */
    public void commandAction(Command c, Displayable d) {
        int index = -1;

        if (c.getCommandType() != Command.EXIT) {
            List locales = (List) d;

            index = locales.getSelectedIndex();
            localeCode = Strings.locales[index][0];

            Class cls = (new Strings()).getClass();

            if (Strings.loadTexts(cls.getResourceAsStream(resourcePrefix
                    + localeCode + resourceSuffix))) {
                saveGameState();
                initScreens();

                return;
            }
        }

        switchScreen(255);
    }

    /**
     * Builds the demo stage at world 0, level 0, without enemies, with this MIDlet as callback so
     * goal and time-up events restart the replay. All load steps run at once, then the key
     * timeline is read: an int count followed by count pairs of ints.
     */
    public final void startLevel(boolean startSound) {
        String filename;

        renderer = new Stage(0, 0, false);
        renderer.enableEnemies = false;
        renderer.callback = this;
        for (int progress = 0; progress <= 100; progress += 10) {
            renderer.loadStep(progress);
        }

        renderer.begin(false);
        // Replay times are measured from this frame clock value.
        startTime = now;
        filename = new StringBuffer().append("/res/").append(resourceTable[0][0]).append(".pb").toString();
        timeline = null;

        int count;

        try {
            DataInputStream read = new DataInputStream(getClass().getResourceAsStream(filename));
            count = read.readInt();
            timeline = new int[count][2];
            for (int i = 0; i < count; i++) {
                timeline[i][0] = read.readInt();
                timeline[i][1] = read.readInt();
            }
            read.close();
        } catch (IOException e) {
        }
        // Clears held keys so the replay starts with none pressed.
        for (int i = 0; i < 15; i++) {
            activeFlags[i] = false;
        }
        timelineIndex = 0;
        if (startSound) {
            playMusic(0);
        }
    }

    public final boolean isLevelActive() {
        if (renderer != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Dropping the stage and timeline stops updateLevel and paintLevel from doing anything until
     * startLevel runs again.
     */
    public final void stopLevel() {
        renderer = null;
        timeline = null;
        stopMusic();
    }

    /**
     * Replays the demo: finds the last timeline row whose time is before the elapsed time and
     * applies its keys. Example: rows at 0, 100 and 250 ms with 180 ms elapsed apply row 1. The
     * scan starts from the last index so each frame only moves forward.
     */
    public final void updateLevel() {
        if (timeline != null) { //Replaying demo
            int timestamp = (int) (now - startTime);
            int i;

            // Flags are cleared every frame so keys absent from the current row count as released;
            // before the first row no keys are held.
            for (i = 0; i < 15; i++) {
                activeFlags[i] = false;
            }
            for (i = timelineIndex; ((i < timeline.length) && (timeline[i][0] < timestamp)); i++) {
            }

            if (i <= timeline.length) {
                if (i > 0) {
                    i--;
                    GameScreen.unpackKeys(activeFlags, timeline[i][1]);
                }
            }

            timelineIndex = i;
            if (renderer != null) {
                // The stage gets both the previous and the current elapsed time of the replay.
                renderer.update(activeFlags, lastFrameTime - startTime, now - startTime);
            }

            // Reaching the last row restarts the stage and the replay clock, so the demo loops.
            if (timelineIndex == (timeline.length - 1)) {
                resetTimeline();
            }
        }
    }

    /**
     * Draws the demo stage and covers it with the dither tiles so menus drawn on top stand out.
     */
    public final void paintLevel(Graphics g) {
        if (renderer != null) {
            renderer.render(g, lastFrameTime - startTime);
            drawDither(g);
        }
    }

    /**
     * Restarts the stage and the replay from its first row; does nothing when no demo is loaded.
     */
    private void resetTimeline() {
        if (renderer != null) {
            renderer.begin(false);
            timelineIndex = 0;
            startTime = now;
        }
    }

    /**
     * Either end of a demo run restarts the replay.
     */
    public final void onGoalReached() {
        resetTimeline();
    }

    public final void onTimeUp(int result) {
        resetTimeline();
    }

    /**
     * Score, sound and vibration callbacks from the demo stage do nothing here; isSoundPlaying
     * always reports true.
     */
    public final void addScore(int points) {
    }

    public final void playSound(int sound, int priority) {
    }

    public final boolean isSoundPlaying(int sound) {
        return true;
    }

    public final void vibrateDevice() {
    }

    /**
     * Builds a throwaway Stage just to read the level's value. Note the constructor takes level
     * before world. Example: getTimeLeft() of 95000 stores 95, shown as 1 min 35 s.
     */
    private static Object[] makeTimeLimitEntry(int world, int level) {
        Object[] record = new Object[1];
        Stage stage;

        stage = new Stage(level, world, false);
        stage.loadStep(0);
        stage.loadStep(10);
        record[0] = new Integer(stage.getTimeLeft() / 1000);

        return record;
    }

    static Object[][] getResourceEntries() {
        return resourceEntries;
    }

    /**
     * Element 4 is the chosen index; 0 means on, matching the choice order built in buildMenus.
     */
    public final void refreshSoundItem() {
        if (soundItem != null) {
            soundItem[4] = new Integer(soundOn ? 0 : 1);
        }

        if (effectsItem != null) {
            effectsItem[4] = new Integer(effectsOn ? 0 : 1);
        }
    }

    public final void refreshVibrationItem() {
        if (vibrationItem != null) {
            vibrationItem[4] = new Integer(vibrationOn ? 0 : 1);
        }
    }

    public final void refreshTiltItem() {
        if (tiltItem != null) {
            tiltItem[4] = new Integer(tiltOn ? 0 : 1);
        }
    }

    /**
     * Recomputes every level and world flag from the current progress; needs the menus from
     * buildMenus, since the item fields are null before that.
     */
    public final void refreshLevelItems() {
        updateLevelUnlocks(world1Levels, 0);
        updateLevelUnlocks(world2Levels, 1);
        updateLevelUnlocks(world3Levels, 2);

        updateWorldUnlocks(worldItems);
    }

    /**
     * Sets flags in three bands. Levels 0 to 4 open when the world is before savedWorld, or it is
     * savedWorld and the level is at most savedLevel; level 5 opens only with
     * worldUnlocked[world]; the extra entry opens when the world is before savedWorld or the saved
     * position is the game's last level. unlockAll opens everything.
     */
    static void updateLevelUnlocks(Object[][] items, int world) {
        int level = 0;

        for (; (level < items.length) && (level < 5); level++) {
            // Example: savedWorld 1, savedLevel 2 opens levels 0 to 4 of world 0 and levels 0 to 2
            // of world 1, and the extra entry of world 0 but not of world 1.
            if (((world < savedWorld) && (level < levelSizes[world]))
                    || ((world == savedWorld) && (level <= savedLevel))) {
                items[level][2] = new Integer(1);
            } else {
                items[level][2] = new Integer(0);

                if (unlockAll) {
                    items[level][2] = new Integer(1);
                }
            }
        }

        for (; (level < items.length) && (level < 6); level++) {
            if (worldUnlocked[world]) {
                items[level][2] = new Integer(1);
            } else {
                items[level][2] = new Integer(0);

                if (unlockAll) {
                    items[level][2] = new Integer(1);
                }
            }
        }

        if (level < items.length) {
            if ((world < savedWorld) || isLastLevel(savedWorld, savedLevel)) {
                items[level][2] = new Integer(1);
            } else {
                items[level][2] = new Integer(0);

                if (unlockAll) {
                    items[level][2] = new Integer(1);
                }
            }
        }
    }

    /**
     * A world opens when its index is at most savedWorld, or always with unlockAll.
     */
    static void updateWorldUnlocks(Object[][] items) {
        for (int world = 0; (world < items.length) && (world < 3); world++) {
            if (world <= savedWorld) {
                items[world][2] = new Integer(1);
            } else {
                items[world][2] = new Integer(0);
            }

            if (unlockAll) {
                items[world][2] = new Integer(1);
            }
        }
    }

    /**
     * Writes the position after cursor into targetPos and returns false when it equals cursor. The
     * level moves up by one, but reaching the world's last index moves to level 0 of the next
     * world, clamped at the game's last level. Example: {0, 3} gives {0, 4}, {0, 4} gives {1, 0},
     * {2, 4} gives {2, 5}, and {2, 5} gives itself and false.
     */
    public static boolean advanceCursor(int[] cursor, int[] targetPos) {
        targetPos[1] = cursor[1] + 1;
        targetPos[0] = cursor[0];

        if (targetPos[1] >= (levelSizes[cursor[0]] - 1)) {
            targetPos[1] = 0;
            targetPos[0]++;

            if (targetPos[0] >= 3) {
                targetPos[0] = 2;
                targetPos[1] = levelSizes[targetPos[0]] - 1;
            }
        }

        if ((cursor[0] == targetPos[0]) && (cursor[1] == targetPos[1])) {
            return false;
        }

        return true;
    }

    /**
     * True for world 2 at level 5 or beyond.
     */
    public static boolean isLastLevel(int world, int level) {
        if ((world == 2) && (level >= (levelSizes[2] - 1))) {
            return true;
        }

        return false;
    }

    /**
     * True when cursor comes strictly after targetPos in world-then-level order; equal positions
     * give false.
     */
    public static boolean isBeforeCursor(int[] cursor, int[] targetPos) {
        if ((cursor[0] > targetPos[0])
                || ((cursor[0] == targetPos[0]) && (cursor[1] > targetPos[1]))) {
            return true;
        }

        return false;
    }

    public static void vibrate() {
        // Vibrates for 200 ms only when the device value is exactly 1 and the setting is on;
        // errors are ignored.
        if ((deviceVibration == 1) && vibrationOn) {
            try {
                AppMidlet.display.vibrate(200);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Mixes two RGB colours with scl in 1/1024 units, clamped to 0..1024: 0 gives clr1, 1024 gives
     * clr2. Example: 0xFF0000 and 0x0000FF at 512 give 255 * 512 >> 10 = 127 per side, so
     * 0x7F007F. The alpha byte is dropped.
     */
    public static int blendColor(int clr1, int clr2, int scl) {
        int r0 = (clr1 & 0x00FF0000) >> 16;
        int g0 = (clr1 & 0x0000FF00) >> 8;
        int b0 = clr1 & 0x000000FF;

        int r1 = (clr2 & 0x00FF0000) >> 16;
        int g1 = (clr2 & 0x0000FF00) >> 8;
        int b1 = clr2 & 0x000000FF;

        if (scl < 0) {
            scl = 0;
        }

        if (scl > 1024) {
            scl = 1024;
        }

        int omscl = 1024 - scl;

        if (omscl < 0) {
            omscl = 0;
        }

        r0 = ((r0 * omscl) + (r1 * scl)) >> 10;
        g0 = ((g0 * omscl) + (g1 * scl)) >> 10;
        b0 = ((b0 * omscl) + (b1 * scl)) >> 10;

        return (r0 << 16) | (g0 << 8) | b0;
    }

    public static void drawBackground(Graphics g) {
        drawTiledBackground(g, AppMidlet.imgClouds);
    }

    /**
     * Scrolls the image at scrollSpeed pixels per second. Example: 2000 ms at 15 px/s gives dx 30,
     * so with a 240 px clip the seam sits at x 30 and tiles fill both ways from it. clipWidth must
     * be nonzero, and a negative dx is wrapped back into the width.
     */
    public static void drawTiledBackground(Graphics g, Image img) {
        int left;
        int right;

        if (img == null) {
            return;
        }

        int dx = (int) (((now - runStartTime) * scrollSpeed) / 1000L);
        left = dx % clipWidth;

        if (left < 0) {
            left += clipWidth;
        }

        right = left;

        // Anchored TOP|RIGHT, these tiles extend leftwards from the seam. The TOP|LEFT anchor
        // below fills rightwards from the same x.
        while (left >= 0) {
            g.drawImage(img, left, 0, Graphics.TOP | Graphics.RIGHT);
            left -= img.getWidth();
        }

        while (right < clipWidth) {
            g.drawImage(img, right, 0, Graphics.TOP | Graphics.LEFT);
            right += img.getWidth();
        }
    }

    /**
     * Tiles the dither image over the whole clip area from the top-left; imgDither must have
     * loaded.
     */
    public static void drawDither(Graphics g) {
        int x, y;

        x = 0;
        y = 0;
        while (y < clipHeight) {
            x = 0;
            while (x < clipWidth) {
                g.drawImage(AppMidlet.imgDither, x, y, Graphics.TOP | Graphics.LEFT);
                x += AppMidlet.imgDither.getWidth();
            }
            y += AppMidlet.imgDither.getHeight();
        }
    }

    /**
     * Shows changed unlocks in the level menus and persists them.
     */
    public final void saveSettings() {
        refreshLevelItems();
        saveGameState();
    }

    /**
     * world must be 0 to 2; refreshes the level menus, so it needs buildMenus to have run, and
     * saves at once.
     */
    public static void unlockWorld(int world) {
        worldUnlocked[world] = true;
        app.refreshLevelItems();
        saveGameState();
    }

    static {
        // Loads the locale list from "/lang.loc" as the class loads; an Error there is swallowed,
        // leaving whatever Strings holds.
        Class cls = (new Strings()).getClass();

        try {
            Strings.load(cls.getResourceAsStream("/lang.loc"));
        } catch (Error e) {
        }

        // Locale text files are named "/" + code + ".loc", and the background scrolls at 15 pixels
        // per second.
        resourcePrefix = "/";
        resourceSuffix = ".loc";
        scrollSpeed = 15;

        // Each row copies a bundled picture or tune to a fixed device path; element 2 picks the
        // message texts used by copyResourceAsync.
        resourceEntries = new Object[][]{
            {"/res/title.jpg", "c:/pictures/MarbleMadness_1.jpg", new Integer(0)},
            {"/sound/intro.mid", "c:/music/MarbleMadness.mid", new Integer(1)},
            {"/res/mm_reward.jpg", "c:/pictures/MarbleMadness_2.jpg", new Integer(0)}};
    }
}
