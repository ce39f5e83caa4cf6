/*
 * Runs the game's front-end menus as a state machine driven one frame at a time. update samples
 * the keys, moves between byte-coded states and performs their actions; render draws the current
 * state plus its soft key labels. The states cover language choice, main menu, options, level
 * select, scrolling help and about text, the high score table, name entry, message boxes and an
 * operator promo screen. Menu texts are loaded per language from resource files, and the operator
 * entry is configured from application properties when a language is confirmed. The high score
 * table lives in static parallel arrays that are kept sorted after every change.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends Scene {
    /**
     * Scratch buffer shared by render, drawMenu, drawScores and drawNameEntry; each use starts
     * with setLength(0), so no text carries over from one draw to the next.
     */
    private StringBuffer textBuffer = new StringBuffer(12);
    private String version;

    private byte selectedLevel = 0;
    /**
     * Current screen code. The starting value -3 has no case in update or render, so only the
     * background, flakes and empty soft keys show until setState picks a real state.
     */
    private byte state = -3;
    /**
     * Overwritten by every setState call; the default back action returns here, and setState
     * restores savedSelection when the new state equals it.
     */
    private byte previousState;
    /**
     * Follow-up code stored by setPendingAction for states 42, 45 and 127; state 42 also reads -2,
     * 125 and 126 as exit, open URL then exit, and open URL then stay, and render uses 125 or 126
     * to pick the operator prompt text.
     */
    private byte pendingState;
    /**
     * Main-menu row that triggers the operator action. At 50 it can never equal a selection,
     * because the menu has at most six rows; it only becomes reachable when initLayout or a
     * language confirmation sets it to 3 and moves help and about to rows 4 and 5.
     */
    private static byte operatorItem = 50;
    private static byte helpItem = 3;
    private static byte aboutItem = 4;

    // Reference screen size the layout values below were designed for
    private int baseWidth = 1760;
    private int baseHeight = 2080;
    /**
     * Like the menu y positions, these are divided by the scale factors in scaleLayout, so they
     * start out in reference-screen units.
     */
    private int marginX = 200;
    private int marginY = 380;
    private int[] offsetsY = {1200, 300};
    /**
     * Guards scaleLayout so its integer divisions run only once; a second pass would shrink every
     * value again.
     */
    private boolean layoutScaled = false;

    /**
     * Pixels by which the message box in states 40 to 45 is lifted from its default position.
     */
    private int textBoxOffset = 5;
    // Per menu: {y position, item count, first item index}
    private int[][] menuLayout = {{750, 5, 0}, {1200, 2, 7}, {800, 5, -1}, {1000, 1, 9}, {1200, 2, 10}};
    private boolean dirty = false;

    /**
     * Scaled by scaleY together with the other reference values.
     */
    private int spacingY = 20;
    private byte subState = 0;
    /**
     * These five empty buffers are replaced by the table loaded in start; menu rows are read from
     * it at index menuLayout[menu][2] + row.
     */
    private StringBuffer[] menuItems = new StringBuffer[5];
    /**
     * The order matches the language code 0 to 4, which picks both the resource files and the en,
     * fr, it, de, es suffixes of the operator properties.
     */
    private String[] languageNames = new String[]{"english", "fran\u00e7ais", "italiano", "deutsch", "espa\u00f1ol"};
    /**
     * Highlighted row in the menus. In states 60 and 61 it is reused as the pixel scroll offset of
     * the text, clamped by scrollText.
     */
    private int selection = 0;
    /**
     * Selection of the screen that was left, put back by setState when the user returns to it.
     */
    private int savedSelection;
    /**
     * Set on every setState; name entry reads it to wipe the buffer on its first frame and then
     * clears it.
     */
    private boolean stateChanged;
    /**
     * One row per language. State 2 indexes it by the current selection, so the soft keys switch
     * language while the user browses, before any localized file is loaded.
     */
    private String[][] softKeyLabels = new String[][]{
        {"select", "exit"},
        {"s\u00e9lect.", "retour"},
        {"seleziona", "ind."},
        {"w\u00e4hlen", "zur\u00fcck"},
        {"seleccionar", "volver"}
    };
    private boolean ready = false;
    /**
     * Makes the next update call clearKeys once more, after a platform request has returned to the
     * menu.
     */
    private boolean clearKeysPending;
    // Multi-tap characters for the keys 0..9
    private static final byte[][] KEY_CHARS = {{48}, {49}, {97, 98, 99, 50}, {100, 101, 102, 51}, {103, 104, 105, 52},
            {106, 107, 108, 53}, {109, 110, 111, 54}, {112, 113, 114, 115, 55}, {116, 117, 118, 56},
            {119, 120, 121, 122, 57}};
    /**
     * Key code of the last digit pressed during name entry; comparing it with a new key decides
     * between cycling the same key's letters and committing the pending one.
     */
    private int lastKey;
    /**
     * Character shown at the cursor while it is still being cycled; '\0' means nothing is pending.
     */
    private char pendingChar;
    private long lastKeyTime;
    /**
     * Position in the pressed key's KEY_CHARS row; it wraps to 0 past the row's end and is reset
     * to 0 on commit.
     */
    private int charIndex;
    /**
     * Keeps the pending character from being written again on every later frame once the timeout
     * has passed.
     */
    private boolean charCommitted;
    /**
     * Twelve fixed slots where 0 marks an empty slot; insertScore skips the zeros when it builds
     * the stored name.
     */
    private byte[] nameChars = new byte[12];
    private boolean cursorVisible;
    /**
     * Slot being edited in nameChars, kept within 0 to 11 by the name-entry code.
     */
    private int cursor;
    /**
     * Six default high score names loaded per language by loadDefaultScores.
     */
    private StringBuffer[] defaultNames;
    private static final int SCORE_BOX_HEIGHT;
    // Falling sprites: {x, y, speed}
    private int[][] flakes = new int[10][3];

    static StringBuffer[] labels;
    static StringBuffer[] operatorTexts;
    static StringBuffer helpText;
    static StringBuffer aboutText;
    static byte language;
    /**
     * Six entries kept in descending order by sortScores. scores, scoreNames and scoreFlags are
     * parallel arrays indexed by rank and must always be changed together.
     */
    static long[] scores = new long[6];
    static StringBuffer[] scoreNames = {new StringBuffer(), new StringBuffer(), new StringBuffer(),
            new StringBuffer(), new StringBuffer(), new StringBuffer()};
    /**
     * True for entries made through name entry; loadDefaultScores keeps those and rebuilds the
     * others.
     */
    static boolean[] scoreFlags = new boolean[6];
    private Image background;
    private SpriteSheet sheet;
    /**
     * Read from the Operator-Mode property. 0 or a missing property disables the operator entry; 1
     * opens the URL and exits, 2 opens the URL and stays, and 3 shows the promo screen instead of
     * adding a menu entry.
     */
    static int operatorMode;
    static boolean operatorEnabled;
    /**
     * Set once the operator properties have been read during language confirmation, so start and
     * initLayout can rebuild the operator entry later.
     */
    static boolean operatorLoaded;
    /**
     * Set when neither a localized nor a generic prompt property exists; choosing the operator
     * entry then opens the URL at once, without the confirm screen.
     */
    static boolean noOperatorPrompt;
    static String operatorUrl;
    static String operatorLogo;
    static String operatorMenuText;
    static String operatorMessage;
    static Image operatorPromo;
    /**
     * Set by resume; while it is true, update does nothing but wait for a key that clears it.
     */
    static boolean menuOpen;
    private static Random random = new Random();

    static {
        // Room for six score rows plus 10 pixels of padding, matching drawScores, which insets its
        // text by 4 pixels.
        SCORE_BOX_HEIGHT = 6 * font.lineHeight + 10;
    }

    /**
     * Loads menu graphics and texts, calling GameLoop.pump between the slow steps so the loop
     * keeps running, then scales and lays out the menus. The progress counters are set to 0 of 7
     * before loading starts.
     */
    public final void start() {
        AppMain.progressTotal = 7;
        AppMain.progress = 0;
        clearDisplay();
        refresh();
        refresh();
        GameLoop.pump();

        try {
            background = Image.createImage("/m.png");
            clearDisplay();
            GameLoop.pump();
            sheet = new SpriteSheet("/menu.csp", true);
            GameLoop.pump();
            // All three loads share one try block, so if the background or sprite sheet fails, the
            // loads after it in the block are skipped without any error.
            labels = loadStrings("/m", 2);
        } catch (Exception e) {
        }

        // This load sits outside the try, so a missing menu file raises the RuntimeException from
        // readText.
        this.menuItems = loadStrings("/m", 1);
        GameLoop.pump();
        // The promo image is only needed when the operator entry is shown in the menu, which is
        // not the case in mode 3. Image.createImage throws on failure, and the null check also
        // covers a promo image that is still unset.
        if (operatorLoaded && operatorEnabled && operatorMode != 3) {
            try {
                operatorPromo = Image.createImage("/" + operatorLogo);
            } catch (Exception e) {
                operatorEnabled = false;
            }

            if (operatorPromo == null) {
                operatorEnabled = false;
            }
        }

        GameLoop.pump();
        // The reference values are divided only on the first start; later starts reuse the scaled
        // values.
        if (!this.layoutScaled) {
            this.scaleLayout();
        }

        GameLoop.pump();
        // Runs after scaling because it subtracts one unscaled font line height from the already
        // scaled main-menu y.
        this.initLayout();
        GameLoop.pump();
    }

    /**
     * Drops the menu images and texts so they can be reclaimed; start must run again before update
     * or render use them.
     */
    public final void stop() {
        background = null;
        this.menuItems = null;
        sheet.release();
        sheet = null;
        operatorPromo = null;
        refresh();
    }

    /**
     * Adds the operator row to the main menu when the operator configuration is loaded, rebuilds
     * the default scores, and parks every flake one screen height above the top. The flake speed
     * stays 0 until setState enters state 62.
     */
    private void initLayout() {
        // An operator menu entry shifts the help and about entries down by one
        if (operatorLoaded && operatorEnabled && operatorMode != 3 && this.menuLayout[0][1] != 6) {
            operatorItem = 3;
            helpItem = 4;
            aboutItem = 5;
            this.menuLayout[0][1] = 6;
            // Checking for a count of 6 first makes this run once: the box grows by a row and
            // moves up by one line, so it keeps roughly the same lower edge.
            this.menuLayout[0][0] -= font.lineHeight;
        }

        this.loadDefaultScores();

        for (int i = 0; i < this.flakes.length; ++i) {
            // Parked flakes sit at y = -height, so setState for state 62 finds y < 0 and respawns
            // each of them.
            this.flakes[i][0] = 0;
            this.flakes[i][1] = -height;
        }
    }

    /**
     * Pauses the manager before the midlet shuts down.
     */
    private static void exitApp() {
        manager.setPaused(true);
        midlet.shutdown();
    }

    private static String decodeUnicode(String text) {
        int pos = 0;
        int length = text.length();
        StringBuffer buffer = new StringBuffer();

        while (pos < length) {
            char ch;
            if ((ch = text.charAt(pos)) == '\\' && pos + 6 <= length && text.charAt(pos + 1) == 'u') {
                buffer.append((char) Integer.parseInt(text.substring(pos + 2, pos + 6), 16));
                pos += 6;
                continue;
            }
            buffer.append(ch);
            pos++;
        }

        return buffer.toString();
    }

    /**
     * Runs one frame: wakes the menu after resume, moves the flakes, handles navigation, then
     * back, then confirm and the state's own actions. Most branches return right after setState so
     * later code never sees the new state in the same frame.
     */
    public final void update() {
        // While the manager reports mode -1 and the menu is not waiting, the menu music is
        // restarted every frame.
        if (manager.mode == -1 && !menuOpen) {
            playMenuMusic();
        }

        boolean rightKey = keyDown(GameCanvas.RIGHT_PRESSED);
        boolean leftKey = keyDown(GameCanvas.LEFT_PRESSED);
        boolean upKey = keyDown(GameCanvas.UP_PRESSED);
        boolean downKey = keyDown(GameCanvas.DOWN_PRESSED);
        boolean confirm = keyDown(GameCanvas.FIRE_PRESSED) || keyDown(65536);
        boolean back = keyDown(131072);
        // Keys are sampled before clearKeys runs, so this frame still acts on them.
        if (this.clearKeysPending) {
            this.clearKeysPending = false;
            clearKeys();
        }

        if (menuOpen) {
            // Any key dismisses the waiting menu. The latches are cleared and confirm is dropped,
            // so the key that wakes the menu does not also pick a row.
            if (rightKey || leftKey || upKey || downKey || confirm || back || displayHolder.heldKeys != 0) {
                if (menuOpen) {
                    menuOpen = false;
                    playMenuMusic();
                    displayHolder.keyLatched = false;
                    displayHolder.softKeyLatched = false;
                    confirm = false;
                }
            }

            if (menuOpen) {
                return;
            }
        }

        // Every flake falls by its own speed. Once off the bottom, it respawns just above the top
        // at a random x with speed 1 to 3, but only while the score screen is shown.
        for (int i = 0; i < this.flakes.length; ++i) {
            this.flakes[i][1] += this.flakes[i][2];
            if (this.flakes[i][1] > height && this.state == 62) {
                this.flakes[i][2] = randomInt(3) + 1;
                this.flakes[i][0] = randomInt(width);
                this.flakes[i][1] = -sheet.getFrameHeight(0);
            }
        }

        // Movement keys are handled here, before back and confirm, so the selection already
        // reflects this frame's arrow press.
        switch (this.state) {
        case 0:
        case 1:
        case 4:
            if (upKey) {
                // Adding count - 1 instead of subtracting 1 keeps the modulo non-negative: with 5
                // rows, up from row 0 gives (0 + 4) % 5 = 4.
                this.selection = (this.selection + this.menuLayout[this.state][1] - 1) % this.menuLayout[this.state][1];
            } else if (downKey) {
                this.selection = (this.selection + this.menuLayout[this.state][1] + 1) % this.menuLayout[this.state][1];
            }
            break;
        case 3:
            // Level 0 plus levels 1 to 16 can be picked.
            if (leftKey && this.selectedLevel > 0) {
                --this.selectedLevel;
            } else if (rightKey && this.selectedLevel < 16) {
                ++this.selectedLevel;
            } else if (confirm && (this.selectedLevel == 0 || !locked[Config.order[this.selectedLevel - 1]])) {
                Config.selected = this.selectedLevel;
                screenManager.startGame(false);
                return;
            }
            break;
        case 60:
        case 61:
            // States 60 and 61 clamp their scroll offset before the keys move it again below.
            scrollText();
            break;
        default:
            break;
        }

        // Back on the main menu asks for confirmation through state 42 with the exit code -2. In
        // the language menu it exits at once, and on the state 127 screen it does nothing.
        if (back) {
            switch (this.state) {
            case 0:
                this.setPendingAction((byte) 42, (byte) -2);
                break;
            case 1:
                this.setState((byte) 0);
                break;
            case 2:
                exitApp();
                return;
            case 3:
                this.setState((byte) 0);
                break;
            case 4:
                this.setState((byte) 0);
                break;
            case 40:
                manager.setMode(0);
                this.setState((byte) 0);
                break;
            case 45:
                this.setState((byte) 4);
                break;
            case 62:
            case 63:
                this.setState((byte) 0);
                break;
            case 127:
                break;
            default:
                // Every state without its own case, including 41, 42, 60 and 61, returns to
                // whatever state came before it.
                this.setState(this.previousState);
            }
        }

        switch (this.state) {
        case 0:
            if (confirm) {
                // Rows 0 to 2 are fixed: play, options and scores. Help, about and the operator
                // entry are compared with the static row numbers, which move when the operator row
                // is added.
                if (this.selection == 0) {
                    // With a save, the player first picks between continuing and a new game in
                    // state 4; otherwise level select opens directly.
                    if (Config.hasSave) {
                        this.setState((byte) 4);
                        return;
                    }

                    this.setState((byte) 3);
                    return;
                }

                if (this.selection == 1) {
                    this.setState((byte) 1);
                    return;
                }

                if (this.selection == 2) {
                    this.setState((byte) 62);
                    return;
                }

                if (this.selection == helpItem) {
                    // Resetting the line count lets the next text draw recount it, so scrollLimit
                    // starts from the new text.
                    font.totalLines = 0;
                    this.setState((byte) 60);
                    return;
                }

                if (this.selection == aboutItem) {
                    font.totalLines = 0;
                    this.setState((byte) 61);
                    return;
                }

                if (this.selection == operatorItem) {
                    // Mode 3 shows the promo screen and then returns to the main menu.
                    if (operatorMode == 3) {
                        this.setPendingAction((byte) 127, (byte) 0);
                        return;
                    }

                    if (operatorMode == 1) {
                        // Without a prompt text the URL opens directly; if the platform request
                        // throws, the promo screen is shown instead. With a prompt, state 42 asks
                        // first and the pending code 125 tells it to exit afterwards.
                        if (noOperatorPrompt) {
                            try {
                                AppMain.midlet.platformRequest(operatorUrl);
                                exitApp();
                            } catch (Exception e) {
                                this.setPendingAction((byte) 127, (byte) 0);
                            }
                        } else {
                            this.setPendingAction((byte) 42, (byte) 125);
                        }
                        return;
                    }

                    if (operatorMode == 2) {
                        // Same as mode 1, except the game stays open after the request and the
                        // pending code is 126.
                        if (noOperatorPrompt) {
                            try {
                                AppMain.midlet.platformRequest(operatorUrl);
                                clearKeys();
                            } catch (Exception e) {
                                this.setPendingAction((byte) 127, (byte) 0);
                            }
                        } else {
                            this.setPendingAction((byte) 42, (byte) 126);
                        }
                        return;
                    }
                }
            }
            break;
        case 1:
            // Options menu: row 0 toggles the manager mode, row 1 opens the reset confirmation in
            // state 41.
            switch (this.selection) {
            case 0:
                if (!confirm && !leftKey && !rightKey) {
                    break;
                }

                // Confirm and either horizontal key all flip the mode between 0 and 1, and the
                // menu music restarts.
                if (manager.getMode() == 0) {
                    manager.setMode(1);
                } else {
                    manager.setMode(0);
                }

                playMenuMusic();
                return;
            case 1:
                if (confirm) {
                    this.setPendingAction((byte) 41, (byte) 1);
                }
                break;
            default:
                break;
            }
            // Every path through the options menu returns, so its confirm never reaches the code
            // after the switch.
            return;
        case 2:
            // Browsing sets the language right away, which changes the soft key labels drawn from
            // softKeyLabels before anything is loaded.
            if (upKey) {
                this.selection = (this.selection + this.menuLayout[this.state][1] - 1) % this.menuLayout[this.state][1];
                language = (byte) this.selection;
            }

            if (downKey) {
                this.selection = (this.selection + this.menuLayout[this.state][1] + 1) % this.menuLayout[this.state][1];
                language = (byte) this.selection;
            }

            // Confirming loads every localized text, rebuilds the default scores and then reads
            // the operator properties. Any exception ends the setup early but still moves on to
            // the next screen.
            if (confirm) {
                try {
                    language = (byte) this.selection;
                    labels = loadStrings("/m", 2);
                    operatorTexts = loadStrings("/m", 4);
                    this.menuItems = loadStrings("/m", 1);
                    this.version = "1.0.0";
                    helpText = this.loadText("h", 1);
                    aboutText = this.loadText("a", 1);
                    aboutText.append(this.version);
                    // The default names are per language, so the non-player score entries are
                    // rebuilt in the new language.
                    this.loadDefaultScores();
                    System.gc();
                    // The operator state is rebuilt from scratch on every confirmation; a missing
                    // Operator-Mode property leaves the mode at 0.
                    operatorMode = 0;
                    operatorEnabled = true;
                    String property;
                    if ((property = midlet.getAppProperty("Operator-Mode")) != null) {
                        operatorMode = Integer.parseInt(property.trim());
                    } else {
                        operatorEnabled = false;
                    }

                    if (operatorMode == 0) {
                        operatorEnabled = false;
                    } else {
                        if (operatorMode != 3) {
                            // The prompt buffer is emptied first so that confirming a second time
                            // does not append to the old prompt.
                            operatorTexts[9].setLength(0);

                            if (language == 0) {
                                if ((property = midlet.getAppProperty("Operator-Prompt-en")) != null) {
                                    operatorTexts[9].append(decodeUnicode(property.trim()));
                                } else {
                                    noOperatorPrompt = true;
                                }
                            } else if (language == 1) {
                                if ((property = midlet.getAppProperty("Operator-Prompt-fr")) != null) {
                                    operatorTexts[9].append(decodeUnicode(property.trim()));
                                } else {
                                    noOperatorPrompt = true;
                                }
                            } else if (language == 2) {
                                if ((property = midlet.getAppProperty("Operator-Prompt-it")) != null) {
                                    operatorTexts[9].append(decodeUnicode(property.trim()));
                                } else {
                                    noOperatorPrompt = true;
                                }
                            } else if (language == 3) {
                                if ((property = midlet.getAppProperty("Operator-Prompt-de")) != null) {
                                    operatorTexts[9].append(decodeUnicode(property.trim()));
                                } else {
                                    noOperatorPrompt = true;
                                }
                            } else if (language == 4) {
                                if ((property = midlet.getAppProperty("Operator-Prompt-es")) != null) {
                                    operatorTexts[9].append(decodeUnicode(property.trim()));
                                } else {
                                    noOperatorPrompt = true;
                                }
                            }

                            // Fall back to the generic prompt
                            if (noOperatorPrompt) {
                                // Cleared before the fallback so the flag ends up true only when
                                // the generic prompt is missing too.
                                noOperatorPrompt = false;
                                if ((property = midlet.getAppProperty("Operator-Prompt-gn")) != null) {
                                    operatorTexts[9].append(decodeUnicode(property.trim()));
                                } else {
                                    noOperatorPrompt = true;
                                }
                            }

                            // Without a URL the operator entry is disabled, because every operator
                            // action calls platformRequest with it.
                            if ((property = midlet.getAppProperty("Operator-URL")) != null) {
                                operatorUrl = property.trim();
                            } else {
                                operatorEnabled = false;
                            }

                            if (language == 0) {
                                if ((property = midlet.getAppProperty("Operator-Menu-en")) != null) {
                                    operatorMenuText = decodeUnicode(property.trim());
                                }
                            } else if (language == 1) {
                                if ((property = midlet.getAppProperty("Operator-Menu-fr")) != null) {
                                    operatorMenuText = decodeUnicode(property.trim());
                                }
                            } else if (language == 2) {
                                if ((property = midlet.getAppProperty("Operator-Menu-it")) != null) {
                                    operatorMenuText = decodeUnicode(property.trim());
                                }
                            } else if (language == 3) {
                                if ((property = midlet.getAppProperty("Operator-Menu-de")) != null) {
                                    operatorMenuText = decodeUnicode(property.trim());
                                }
                            } else if (language == 4) {
                                if ((property = midlet.getAppProperty("Operator-Menu-es")) != null) {
                                    operatorMenuText = decodeUnicode(property.trim());
                                }
                            }

                            // A missing or empty localized menu label falls back to the generic
                            // one; if that is missing too, the entry is disabled.
                            if (operatorMenuText == null || operatorMenuText.length() == 0) {
                                if ((property = midlet.getAppProperty("Operator-Menu-gn")) != null) {
                                    operatorMenuText = decodeUnicode(property.trim());
                                } else {
                                    operatorEnabled = false;
                                }
                            }
                        }

                        if ((property = midlet.getAppProperty("Operator-Logo")) != null) {
                            operatorLogo = decodeUnicode(property.trim());
                        }

                        // A missing or null logo makes createImage throw, which leaves
                        // operatorPromo null and selects the text message below.
                        try {
                            operatorPromo = Image.createImage("/" + operatorLogo);
                        } catch (Exception e) {
                        }

                        // Without a logo image the operator message is shown as text
                        if (operatorLogo == null || operatorLogo.length() == 0 || operatorPromo == null) {
                            // Same pattern as the menu text: the localized message, then the
                            // generic one, else the operator entry is disabled.
                            if (language == 0) {
                                if ((property = midlet.getAppProperty("Operator-Message-en")) != null) {
                                    operatorMessage = decodeUnicode(property.trim());
                                }
                            } else if (language == 1) {
                                if ((property = midlet.getAppProperty("Operator-Message-fr")) != null) {
                                    operatorMessage = decodeUnicode(property.trim());
                                }
                            } else if (language == 2) {
                                if ((property = midlet.getAppProperty("Operator-Message-it")) != null) {
                                    operatorMessage = decodeUnicode(property.trim());
                                }
                            } else if (language == 3) {
                                if ((property = midlet.getAppProperty("Operator-Message-de")) != null) {
                                    operatorMessage = decodeUnicode(property.trim());
                                }
                            } else if (language == 4) {
                                if ((property = midlet.getAppProperty("Operator-Message-es")) != null) {
                                    operatorMessage = decodeUnicode(property.trim());
                                }
                            }

                            if (operatorMessage == null || operatorMessage.length() == 0) {
                                if ((property = midlet.getAppProperty("Operator-Message-gn")) != null) {
                                    operatorMessage = decodeUnicode(property.trim());
                                } else {
                                    operatorEnabled = false;
                                }
                            }
                        }

                        // Same one-time menu resize as in initLayout, here applied as soon as the
                        // operator setup succeeds.
                        if (operatorEnabled && operatorMode != 3 && this.menuLayout[0][1] != 6) {
                            operatorItem = 3;
                            helpItem = 4;
                            aboutItem = 5;
                            this.menuLayout[0][1] = 6;
                            this.menuLayout[0][0] -= font.lineHeight;
                        }

                        // Set even when a later check disabled the operator entry, so start and
                        // initLayout can read the result.
                        operatorLoaded = true;
                    }
                } catch (Exception e) {
                }

                // In mode 3 the promo screen comes first and then leads to state 40.
                if (operatorMode == 3) {
                    this.setPendingAction((byte) 127, (byte) 40);
                    return;
                }

                this.setState((byte) 40);
                return;
            }
            break;
        case 4:
            // Row 0 continues the saved game; row 1 shows state 45 first and then leads on to
            // level select.
            if (confirm) {
                switch (this.selection) {
                case 0:
                    screenManager.startGame(true);
                    return;
                case 1:
                    this.setPendingAction((byte) 45, (byte) 3);
                    break;
                default:
                    break;
                }
                return;
            }
            break;
        case 40:
            // Confirm picks manager mode 1 and starts the menu music; back, handled above, picks
            // mode 0. Both end on the main menu.
            if (confirm) {
                manager.setMode(1);
                playMenuMusic();
                this.setState((byte) 0);
                return;
            }
            break;
        case 41:
            // Only this key bit confirms the reset; it wipes every score, locks every level from
            // index 2 up, drops the save and the current score, and then restores the default
            // table.
            if (keyDown(65536)) {
                this.setState((byte) 1);

                for (int i = 0; i < scoreNames.length; ++i) {
                    scoreNames[i].setLength(0);
                    scores[i] = 0L;
                    scoreFlags[i] = false;
                }

                for (int i = 0; i < locked.length; ++i) {
                    if (i >= 2) {
                        locked[i] = true;
                    } else {
                        locked[i] = false;
                    }
                }

                Config.hasSave = false;
                score = 0L;
                // After the wipe no entry is flagged, so all six rows become defaults again.
                this.loadDefaultScores();
                sortScores();
                return;
            }
            break;
        case 42:
            if (confirm) {
                // -2 comes from back on the main menu, and 125 and 126 come from the operator
                // entry; any other pending code is simply the next state.
                if (this.pendingState == -2) {
                    exitApp();
                    return;
                }

                if (this.pendingState == 126) {
                    try {
                        AppMain.midlet.platformRequest(operatorUrl);
                        clearKeys();
                        // Keys are cleared now and again on the next frame, so input that arrives
                        // around the platform request does not trigger a menu action.
                        this.clearKeysPending = true;
                        this.setState((byte) 0);
                        return;
                    } catch (Exception e) {
                        this.setPendingAction((byte) 127, (byte) 0);
                        return;
                    }
                }

                if (this.pendingState == 125) {
                    try {
                        AppMain.midlet.platformRequest(operatorUrl);
                        exitApp();
                        return;
                    } catch (Exception e) {
                        this.setPendingAction((byte) 127, (byte) 0);
                        return;
                    }
                }

                this.setState(this.pendingState);
                return;
            }
            break;
        case 45:
            if (confirm) {
                this.setState((byte) 3);
                return;
            }
            break;
        case 60:
        case 61:
            // Held keys scroll one pixel per frame; scrollText keeps the offset in range on the
            // next frame and when drawing.
            if (keyHeld(GameCanvas.UP_PRESSED)) {
                --this.selection;
            }

            if (keyHeld(GameCanvas.DOWN_PRESSED)) {
                ++this.selection;
                return;
            }
            break;
        case 62:
            // The score screen only reacts to back, handled above.
            return;
        case 63: {
            // Name entry with multi-tap input
            int key = keyInput;
            // Both key stores are emptied at once, so each key press is seen for only one frame.
            keyInput = 0;
            displayHolder.heldKeys = 0;
            // On the first frame after entering the state, the name buffer is wiped and the key is
            // ignored, so the key that opened the screen types nothing.
            if (this.stateChanged) {
                for (int i = 0; i < this.nameChars.length; ++i) {
                    this.nameChars[i] = 0;
                }

                this.cursor = 0;
                this.stateChanged = false;
                key = 0;
                keyInput = 0;
            }

            if (key != 0) {
                // Confirm needs a non-empty name: either the first slot is set or a character is
                // pending. KEY_NUM5 is excluded so that pressing 5 types a letter even if it also
                // reports fire. A pending character is stored first so it is not lost, then the
                // entry is added with its player flag and the table is shown.
                if ((keyDown(GameCanvas.FIRE_PRESSED) || keyDown(65536)) && key != Canvas.KEY_NUM5 && (this.nameChars[0] > 0 || this.pendingChar != '\0')) {
                    if (this.pendingChar != '\0') {
                        this.nameChars[this.cursor] = (byte) this.pendingChar;
                    }

                    insertScore(this.nameChars, score, true);
                    sortScores();
                    this.setState((byte) 62);
                }

                // Left works as backspace unless the key is KEY_NUM4, which types instead.
                if (keyDown(GameCanvas.LEFT_PRESSED) && key != Canvas.KEY_NUM4) {
                    // The cursor steps back only when nothing is pending, and either it is not on
                    // the last slot or the current slot is empty. So on a full last slot, left
                    // first clears that slot in place.
                    if (this.cursor > 0 && (this.cursor != this.nameChars.length - 1 && this.pendingChar == '\0'
                            || this.nameChars[this.cursor] == 0 && this.pendingChar == '\0')) {
                        --this.cursor;
                    }

                    this.pendingChar = '\0';
                    this.lastKey = 0;
                    this.nameChars[this.cursor] = 0;
                    if (this.cursor < 0) {
                        this.cursor = 0;
                    }

                    this.nameChars[this.cursor] = 0;
                }
            }

            // One second without a new key ends the cycling of the pending character.
            boolean timedOut = System.currentTimeMillis() - this.lastKeyTime > 1000L;
            // Commit the pending character after a timeout or when another key is pressed
            if ((timedOut || this.lastKey != key && key != 0)
                    && !this.charCommitted && this.lastKey - Canvas.KEY_NUM0 >= 0 && this.lastKey - Canvas.KEY_NUM0 <= 9) {
                // Commit runs before the new key is handled, so that pressing a different digit
                // first stores the old letter and resets charIndex to 0 for the new key. The
                // cursor stops at slot 11, where later letters overwrite each other.
                this.nameChars[this.cursor] = KEY_CHARS[this.lastKey - Canvas.KEY_NUM0][this.charIndex];
                this.charIndex = 0;
                this.pendingChar = '\0';
                if (this.cursor < this.nameChars.length - 1) {
                    ++this.cursor;
                }

                this.charCommitted = true;
            }

            // A digit starts or continues cycling. For example, pressing key 2 three times within
            // a second moves charIndex through 0, 1 and 2; key 2's row has four entries, so a
            // fifth quick press wraps it back to 0.
            if (key - Canvas.KEY_NUM0 >= 0 && key - Canvas.KEY_NUM0 <= 9) {
                this.charCommitted = false;
                if (this.lastKey != key) {
                    this.lastKeyTime -= 1000L;
                }

                this.pendingChar = (char) KEY_CHARS[key - Canvas.KEY_NUM0][this.charIndex];
                if (!timedOut && this.lastKey == key) {
                    ++this.charIndex;
                    if (KEY_CHARS[key - Canvas.KEY_NUM0].length - 1 < this.charIndex) {
                        this.charIndex = 0;
                    }

                    this.pendingChar = (char) KEY_CHARS[key - Canvas.KEY_NUM0][this.charIndex];
                }

                this.lastKey = key;
                this.lastKeyTime = System.currentTimeMillis();
            }

            // Name entry returns here every frame, so the shared confirm handling after the switch
            // never runs for this state.
            keyInput = 0;
            return;
        }
        // State 122 exits the application the next time update runs.
        case 122:
            exitApp();
            return;
        case 127:
            // Confirm leaves the promo screen for its pending state and clears input, so the
            // confirm press is not reused there.
            if (confirm) {
                this.setState(this.pendingState);
                clearKeys();
                refresh();
            }
            break;
        default:
            break;
        }

    }

    /**
     * Stores the follow-up before changing state because setState for 127 may jump straight to
     * pendingState.
     */
    private void setPendingAction(byte newState, byte pendingState) {
        this.pendingState = pendingState;
        this.setState(newState);
    }

    /**
     * Switches screens: it saves or restores the selection, records the previous state, and runs
     * the new state's setup. Entering -1 or a disabled 127 calls itself again, so previousState
     * ends up as the intermediate state.
     */
    public final void setState(byte newState) {
        // Returning to the previous screen restores its selection
        if (newState == this.previousState) {
            this.selection = this.savedSelection;
        } else {
            // For example, with selection 2 on the main menu, entering state 62 saves 2 and sets
            // 0. Going back to 0 matches previousState, so row 2 is highlighted again.
            this.savedSelection = this.selection;
            this.selection = 0;
        }

        this.stateChanged = true;
        this.previousState = this.state;
        this.state = newState;
        switch (this.state) {
        case -1:
            // State -1 goes straight to the language menu, starting on the first language.
            this.selection = 0;
            this.setState((byte) 2);
            refresh();
            return;
        case 3:
            // Level select always opens on level 0, which is always playable.
            this.selectedLevel = 0;
            return;
        case 60:
        case 61:
            // Both text screens reset the shared tick counter on entry.
            tickCount = 0;
            return;
        case 62:
            // Only flakes above the screen get new values. Their start height between -height -
            // frameHeight and -frameHeight staggers their entry, so they arrive one after another.
            for (int i = 0; i < this.flakes.length; ++i) {
                if (this.flakes[i][1] < 0) {
                    this.flakes[i][2] = randomInt(3) + 1;
                    this.flakes[i][0] = randomInt(width);
                    this.flakes[i][1] = -randomInt(height) - sheet.getFrameHeight(0);
                }
            }
            return;
        case 127:
            // With the operator entry disabled, the promo screen is skipped and setState moves on
            // to the pending state.
            if (!operatorEnabled) {
                this.setState(this.pendingState);
            }
            break;
        default:
            break;
        }

    }

    /**
     * Plays track 0 with -1 as its second argument; update, resume and the options menu call it to
     * restart the menu music.
     */
    private static void playMenuMusic() {
        manager.play(0, -1);
    }

    /**
     * Draws either a loading bar or the full menu frame: background, flakes, the current state's
     * content, then the left and right soft key labels.
     */
    public final void render(Graphics graphics) {
        // The loading bar shows only while progress is strictly between 0 and the total; for
        // example, 3 of 7 draws 3 * 100 / 7 = 42 percent.
        if (AppMain.progress < AppMain.progressTotal && AppMain.progress > 0) {
            drawProgress(graphics, AppMain.progress * 100 / AppMain.progressTotal);
        } else {
            graphics.setClip(left, top, width, height);
            graphics.setColor(bgColor);
            graphics.fillRect(left, top, width, height);
            graphics.drawImage(background, left, top, 0);

            // A flake is drawn only when part of its frame can be on screen, which skips the
            // parked flakes above the top.
            for (int i = 0; i < this.flakes.length; ++i) {
                if (this.flakes[i][0] > -sheet.getFrameWidth(0) && this.flakes[i][0] < width && this.flakes[i][1] > -sheet.getFrameHeight(0) && this.flakes[i][1] < height) {
                    sheet.drawFrame(graphics, 0, left + this.flakes[i][0], top + this.flakes[i][1]);
                }
            }

            switch (this.state) {
            case 0:
            case 1:
            case 2:
            case 4:
                this.drawMenu(graphics, this.state);
                break;
            case 3: {
                this.drawMenu(graphics, this.state);
                this.textBuffer.setLength(0);
                // Level 0 shows its own label; other levels show a label followed by the number,
                // for example "<label> 5".
                if (this.selectedLevel == 0) {
                    this.textBuffer.append(labels[20]);
                } else {
                    this.textBuffer.append(labels[15]).append(" ").append(this.selectedLevel);
                }

                // The level text sits two lines below the level-select menu's y; the lock icon and
                // arrows are placed relative to it.
                int textY = this.menuLayout[3][0] + (font.lineHeight << 1);
                font.measure(this.textBuffer);
                drawText(graphics, this.textBuffer, left + (width >> 1), top + textY, Graphics.TOP | Graphics.HCENTER, font, smallFont, true);
                textY += font.lineHeight >> 1;
                // The lock frame appears under the level text only for locked levels; level 0 has
                // no lock entry.
                if (this.selectedLevel > 0 && locked[Config.order[this.selectedLevel - 1]]) {
                    sheet.drawFrame(graphics, 9, left + (width >> 1) - (sheet.getFrameWidth(9) >> 1), top + textY + font.lineHeight);
                }

                // Each arrow is hidden at its end of the range, that is at level 0 and at level
                // 16.
                if (this.selectedLevel > 0) {
                    sheet.drawFrame(graphics, 1, left + width / 5, top + textY - (sheet.getFrameHeight(1) >> 1));
                }

                if (this.selectedLevel < 16) {
                    sheet.drawFrame(graphics, 2, left + width - width / 5, top + textY - (sheet.getFrameHeight(1) >> 1));
                }
                break;
            }
            case 40:
            case 41:
            case 42:
            case 45: {
                int textIndex;
                // operatorTexts holds triples of message, left label and right label. States 40,
                // 41, 42 and 45 map to indexes 0, 3, 6 and 15, and the operator prompt uses 9.
                if (this.pendingState != 126 && this.pendingState != 125) {
                    textIndex = (this.state - 40) * 3;
                } else {
                    textIndex = 9;
                }

                // First pass only counts the lines of the message
                font.totalLines = 0;
                drawText(graphics, operatorTexts[textIndex], left + width / 2, top + height * 5 / 7 - this.textBoxOffset, font, smallFont, false, width - width / 12, true, false);
                int lines;
                int boxY;
                // Up to three lines, the box sits at five sevenths of the height. Longer text is
                // moved up to end near the bottom: for example, with 5 lines, a 12-pixel line
                // height and height 208, boxY = top + 208 - 60 - offset.
                if ((lines = font.totalLines + 1) > 3) {
                    boxY = top + height - lines * font.lineHeight - this.textBoxOffset;
                } else {
                    boxY = top + height * 5 / 7 - this.textBoxOffset;
                }

                // The box spans the text width of width - width/12 plus 2 pixels on each side, and
                // is one line shorter than the counted lines plus 4.
                int boxX = left + width / 24 - 2;
                int boxWidth = width - width / 12 + 4;
                int boxHeight = (lines - 1) * font.lineHeight + 4;
                drawBox(graphics, boxX, boxY - 2, boxWidth, boxHeight, 15758507, -2, -2, -2, 6);
                graphics.setColor(0);
                graphics.drawRect(boxX, boxY - 2, boxWidth, boxHeight);
                drawText(graphics, operatorTexts[textIndex], left + width / 2, boxY, font, smallFont, true, width - width / 12, true);
                // The triple's second and third strings label the left and right soft keys; the
                // right one is measured so that it ends 5 pixels from the edge.
                drawText(graphics, operatorTexts[textIndex + 1], left + 5, top + height - font.lineHeight - 2, 0, font, smallFont, true);
                drawText(graphics, operatorTexts[textIndex + 2], left + width - font.measure(operatorTexts[textIndex + 2]) - 5, top + height - font.lineHeight - 2, 0, font, smallFont, true);
                break;
            }
            case 60:
                drawTextScreen(graphics, labels[8], helpText, 5, 6, 8, 7);
                break;
            case 61:
                drawTextScreen(graphics, labels[11], aboutText, 5, 6, 8, 7);
                break;
            case 62:
                this.drawScores(graphics);
                break;
            case 63:
                this.drawNameEntry(graphics);
                break;
            case 127:
                // The promo screen is drawn on black: the logo image if it loaded, otherwise the
                // operator message wrapped to nine tenths of the width.
                graphics.setColor(0);
                graphics.fillRect(left, top, width, height);
                if (operatorPromo != null) {
                    graphics.drawImage(operatorPromo, left + width / 2, top + height / 2, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    this.textBuffer.setLength(0);
                    this.textBuffer.append(operatorMessage);
                    font.drawWrapped(graphics, this.textBuffer, left + (width >> 1), top + 10, width - width / 10, 0, true, true);
                }
                break;
            default:
                break;
            }

            // Left soft key label
            this.textBuffer.setLength(0);
            switch (this.state) {
            case -1:
            case 0:
            case 1:
            case 3:
            case 4:
                this.textBuffer.append(labels[0]);
                break;
            case 2:
                this.textBuffer.append(this.softKeyLabels[this.selection][0]);
                break;
            case 63:
                // With nothing typed yet, name entry leaves the left label empty; otherwise it
                // falls through to the label used by the promo screen.
                if (this.nameChars[0] <= 0 && this.pendingChar == '\0') {
                    break;
                }
            case 127:
                this.textBuffer.append(labels[3]);
            }

            drawText(graphics, this.textBuffer, left + 2, top + height - font.lineHeight - 1, 0, font, smallFont, true);

            // Right soft key label
            this.textBuffer.setLength(0);
            switch (this.state) {
            case 0:
                this.textBuffer.append(labels[1]);
                break;
            case 1:
            case 3:
            case 4:
            case 60:
            case 61:
                this.textBuffer.append(labels[2]);
                break;
            case 2:
                this.textBuffer.append(this.softKeyLabels[this.selection][1]);
                break;
            case 62:
                // Reached from the main menu, the score screen shows the back label; otherwise, as
                // after name entry, it shows another label.
                if (this.previousState == 0) {
                    this.textBuffer.append(labels[2]);
                } else {
                    this.textBuffer.append(labels[22]);
                }
                break;
            case 63:
                this.textBuffer.append(labels[16]);
            }

            drawText(graphics, this.textBuffer, left + width - font.measure(this.textBuffer) - 2, top + height - font.lineHeight - 1, 0, font, smallFont, true);
        }
    }

    /**
     * The table is sorted in descending order, so comparing with the last entry is enough; equal
     * to the lowest score still counts as a high score.
     */
    public static boolean isHighScore(long value) {
        if (value < scores[scores.length - 1]) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Converts a name of up to 12 characters into a 12-slot byte array and adds it as a non-player
     * entry. Longer names are dropped, and the flag argument is ignored.
     */
    private void addScore(String name, long value, boolean flag) {
        if (name.length() > 12) {
            return;
        }

        byte[] chars = new byte[12];

        for (int i = 0; i < name.length(); ++i) {
            chars[i] = (byte) name.charAt(i);
        }

        insertScore(chars, value, false);
    }

    /**
     * Adds an entry unless it scores below the current lowest. It fills the first row with an
     * empty name, otherwise it replaces the lowest score seen, then sorts again.
     */
    private static void insertScore(byte[] chars, long value, boolean flag) {
        if (value < scores[scores.length - 1]) {
            return;
        }

        StringBuffer name = new StringBuffer();

        for (int i = 0; i < chars.length; ++i) {
            if (chars[i] != 0) {
                name.append((char) chars[i]);
            }
        }

        boolean freeSlot = false;
        long lowest = 999999L;
        int lowestIndex = 0;
        int slot;

        // Use the first empty slot, otherwise replace the lowest score
        for (slot = 0; slot < 6; ++slot) {
            // The lowest score is only tracked up to the first empty row, because the loop stops
            // there; the empty row is used whenever one exists.
            if (scores[slot] < lowest) {
                lowest = scores[slot];
                lowestIndex = slot;
            }

            if (scoreNames[slot].length() == 0) {
                freeSlot = true;
                break;
            }
        }

        if (freeSlot) {
            scoreNames[slot].append(name);
            scores[slot] = value;
            scoreFlags[slot] = flag;
        } else {
            // With all six names filled, the lowest row is overwritten. For example, in a table
            // whose last entry is 5000, a score of 7000 replaces it.
            scoreNames[lowestIndex].setLength(0);
            scoreNames[lowestIndex].append(name);
            scores[lowestIndex] = value;
            scoreFlags[lowestIndex] = flag;
        }

        // The new entry may have landed out of order, so the table is sorted again.
        sortScores();
    }

    /**
     * Bubble sort in descending order over the three parallel arrays. The name is swapped through
     * a temporary buffer, and equal scores keep their order because only a strictly lower score
     * moves down.
     */
    private static void sortScores() {
        StringBuffer name = new StringBuffer();

        // Sort descending by score
        int last = scores.length;
        // Each pass moves the smallest remaining score to index last, so the next pass can stop
        // one place earlier.
        while (--last >= 0) {
            for (int i = 1; i <= last; ++i) {
                if (scores[i - 1] < scores[i]) {
                    boolean flagTemp = scoreFlags[i - 1];
                    scoreFlags[i - 1] = scoreFlags[i];
                    scoreFlags[i] = flagTemp;
                    long scoreTemp = scores[i - 1];
                    scores[i - 1] = scores[i];
                    scores[i] = scoreTemp;
                    name.setLength(0);
                    name.append(scoreNames[i - 1]);
                    scoreNames[i - 1].setLength(0);
                    scoreNames[i - 1].append(scoreNames[i]);
                    scoreNames[i].setLength(0);
                    scoreNames[i].append(name);
                }
            }
        }
    }

    private static int randomInt(int n) {
        return random.nextInt(n);
    }

    /**
     * Reads a whole resource one byte at a time and decodes it as UTF-8. Any failure, including a
     * missing resource, whose null stream fails on read, becomes a RuntimeException carrying the
     * path.
     */
    private static String readText(String path) {
        try {
            InputStream in = GameScreen.class.getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) >= 0) {
                out.write(b);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(path);
        }
    }

    /**
     * Builds the file name from the prefix, table number and language code; for example, "/m", 2
     * and language 0 read "/m2_0.txt". The text is split into one buffer per line.
     */
    private static StringBuffer[] loadStrings(String path, int n) {
        String text = readText(path + n + "_" + language + ".txt");
        Vector lines = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf('\n', start)) >= 0) {
            lines.addElement(new StringBuffer(text.substring(start, end)));
            start = end + 1;
        }
        // The text after the last newline is always kept, so a file ending in a newline yields one
        // extra empty entry. A carriage return before a newline stays in its line.
        lines.addElement(new StringBuffer(text.substring(start)));
        StringBuffer[] table = new StringBuffer[lines.size()];
        lines.copyInto(table);
        return table;
    }

    /**
     * Loads a whole text as one buffer; for example, "h", 1 and language 3 read "/h1_3.txt".
     */
    private StringBuffer loadText(String name, int n) {
        return new StringBuffer(readText("/" + name + n + "_" + language + ".txt"));
    }

    /**
     * Text area height: the screen minus three lines, for the title above and the arrow row below.
     */
    private int textAreaHeight() {
        return height - 3 * font.lineHeight;
    }

    /**
     * Largest scroll offset in pixels: the counted text height minus the visible area. It is
     * negative when the text fits.
     */
    private int scrollLimit() {
        return font.totalLines * font.lineHeight - this.textAreaHeight();
    }

    /**
     * Clamps the scroll offset to the range 0 to scrollLimit. The lower bound is checked last, so
     * short text gives a negative limit that still ends at 0.
     */
    private void scrollText() {
        int max = this.scrollLimit();
        if (this.selection > max) {
            this.selection = max;
        }
        if (this.selection < 0) {
            this.selection = 0;
        }
    }

    /**
     * Draws a scrolling text page: a centred title, the text clipped to the area below it and
     * shifted up by the scroll offset, and two arrow frames. Each arrow uses its lit frame only
     * while scrolling in that direction is possible.
     */
    private void drawTextScreen(Graphics graphics, StringBuffer title, StringBuffer text, int up, int down, int upOff, int downOff) {
        this.scrollText();
        drawText(graphics, title, left + (width >> 1), top + 4, Graphics.HCENTER, font, smallFont, true);
        int areaTop = top + (font.lineHeight << 1);
        graphics.setClip(left, areaTop, width, this.textAreaHeight());
        drawText(graphics, text, left + 6, areaTop - this.selection, font, smallFont, true, width - 12, false);
        graphics.setClip(left, top, width, height);
        // Both arrows sit next to each other at the bottom centre, placed using the size of the
        // "up" frame.
        int arrowY = top + height - sheet.getFrameHeight(up) - 2;
        sheet.drawFrame(graphics, this.selection > 0 ? up : upOff, left + (width >> 1) - sheet.getFrameWidth(up) - 2, arrowY);
        sheet.drawFrame(graphics, this.selection < this.scrollLimit() ? down : downOff, left + (width >> 1) + 2, arrowY);
    }

    /**
     * Rebuilds the table: player entries stay, all other rows are emptied, then the six default
     * names are added with fixed scores and the table is sorted.
     */
    private void loadDefaultScores() {
        this.defaultNames = loadStrings("/m", 7);

        // Only rows whose flag is false are cleared, so scores entered by the player survive a
        // language change.
        for (int i = 0; i < 6; ++i) {
            if (!scoreFlags[i]) {
                scoreNames[i].setLength(0);
                scores[i] = 0L;
            }
        }

        // addScore drops any default that scores below the current lowest entry, so after six
        // player scores of 150000 or more no default appears.
        this.addScore(this.defaultNames[0].toString(), 150000L, false);
        this.addScore(this.defaultNames[1].toString(), 100000L, false);
        this.addScore(this.defaultNames[2].toString(), 80000L, false);
        this.addScore(this.defaultNames[3].toString(), 40000L, false);
        this.addScore(this.defaultNames[4].toString(), 20000L, false);
        this.addScore(this.defaultNames[5].toString(), 5000L, false);

        sortScores();
    }

    /**
     * Draws the table in a box just above the soft key line. Each row shows a right-aligned rank,
     * the name, and the score right-aligned to the box's inner edge.
     */
    private void drawScores(Graphics graphics) {
        int boxWidth = width - width / 9;
        int boxHeight = SCORE_BOX_HEIGHT;
        int x = left + (width >> 1) - (boxWidth >> 1);
        // The box ends 10 pixels plus one line above the bottom, leaving the soft key labels
        // clear.
        int y = top + height - 10 - boxHeight - font.lineHeight;
        drawGradientBox(graphics, x, y, boxWidth, boxHeight, 0, 110, 255, 4, 4, -3, 6);
        graphics.setColor(0);
        graphics.drawRect(x, y, boxWidth, boxHeight);
        x += 4;
        y += 4;
        boxWidth -= 8;

        for (int i = 0; i < 6; ++i) {
            // Sorted rows are filled from the top, so the first empty name ends the list.
            if (scoreNames[i].length() == 0) {
                return;
            }

            this.textBuffer.setLength(0);
            this.textBuffer.append(i + 1);
            // Rank digits end at x + 7 and names start at x + 10, which keeps single-digit ranks
            // aligned.
            drawText(graphics, this.textBuffer, x + 7 - font.measure(this.textBuffer), y + i * font.lineHeight, 0, font, smallFont, true);
            drawText(graphics, scoreNames[i], x + 10, y + i * font.lineHeight, 0, font, smallFont, true);
            this.textBuffer.setLength(0);
            this.textBuffer.append(scores[i]);
            drawText(graphics, this.textBuffer, x + boxWidth - font.measure(this.textBuffer), y + i * font.lineHeight, 0, font, smallFont, true);
        }

    }

    /**
     * Draws the name-entry panel: the title, measured first and then drawn, a gradient field and
     * twelve underscore slots. Each slot shows the pending character at the cursor, or the stored
     * character elsewhere.
     */
    private void drawNameEntry(Graphics graphics) {
        // First pass only counts the lines of the title
        font.totalLines = 0;
        drawText(graphics, operatorTexts[18], left + (width >> 1), top + 5, font, smallFont, false, width - 10, true);
        int halfWidth = width >> 1;
        int fieldHeight = font.lineHeight << 1;
        // The field starts below the counted title lines, so a longer title pushes it down.
        int fieldY = top + 10 + font.totalLines * font.lineHeight;
        graphics.setColor(bgColor);
        graphics.fillRect(left + 2, top + 2, width - 5, fieldY + fieldHeight - (top + 2));
        graphics.setColor(0);
        graphics.drawRect(left + 2, top + 2, width - 5, fieldY + fieldHeight - (top + 2));
        drawText(graphics, operatorTexts[18], left + (width >> 1), top + 5, font, smallFont, true, width - 10, true);
        // For example, width 176 gives 88 / 12 + 3 = 10 pixels per slot; twelve slots span 120
        // pixels, so startX = left + 88 - 60.
        int charWidth = halfWidth / this.nameChars.length + 3;
        int startX = left + (width >> 1) - ((charWidth * this.nameChars.length) >> 1);
        drawGradientBox(graphics, left + 5, fieldY - (font.lineHeight >> 1), width - 10, fieldHeight, 0, 110, 255, 10, 10, -10, 6);
        graphics.setColor(0);
        graphics.drawRect(left + 5, fieldY - (font.lineHeight >> 1), width - 10, fieldHeight);
        // The cursor underscore blinks by toggling on frames whose tick count is a multiple of 8.
        if (tickCount % 8 == 0) {
            this.cursorVisible = !this.cursorVisible;
        }

        this.textBuffer.setLength(0);
        this.textBuffer.append('_');
        int halfUnderscore = font.measure(this.textBuffer) >> 1;

        // Characters are centred on their underscore by offsetting half the underscore width minus
        // half the character width.
        for (int i = 0; i < 12; ++i) {
            if (i != this.cursor || this.cursorVisible) {
                smallFont.drawChar(graphics, '_', startX + i * charWidth, fieldY + 2);
            }

            if (i == this.cursor && this.pendingChar != '\0') {
                this.textBuffer.setLength(0);
                this.textBuffer.append(this.pendingChar);
                drawText(graphics, this.textBuffer, startX + i * charWidth + halfUnderscore - (font.measure(this.textBuffer) >> 1), fieldY, 0, font, smallFont, true);
            }

            if (this.nameChars[i] != 0 && (this.cursor != i || this.pendingChar == '\0')) {
                this.textBuffer.setLength(0);
                this.textBuffer.append((char) this.nameChars[i]);
                drawText(graphics, this.textBuffer, startX + i * charWidth + halfUnderscore - (font.measure(this.textBuffer) >> 1), fieldY, 0, font, smallFont, true);
            }
        }

    }

    /**
     * Draws a menu box sized to its widest row plus one line height and centred across the screen.
     * Every row is centred, and the selected row swaps the two fonts. Any exception during drawing
     * only triggers a flush of the graphics.
     */
    private void drawMenu(Graphics graphics, int menu) {
        try {
            int itemY = this.menuLayout[menu][0];
            int lineHeight = font.lineHeight;
            int boxHeight = lineHeight * this.menuLayout[menu][1] + font.lineHeight;
            int boxY = itemY - (font.lineHeight >> 1);
            int maxWidth = 0;
            // The box height is cut so it ends at the screen bottom.
            if (boxY + boxHeight > height) {
                boxHeight = height - boxY;
            }

            // The language menu measures the fixed language names instead of the table rows.
            if (this.state == 2) {
                int i = this.languageNames.length;

                while (--i >= 0) {
                    this.textBuffer.setLength(0);
                    this.textBuffer.append(this.languageNames[i]);
                    maxWidth = Math.max(maxWidth, font.measure(this.textBuffer));
                    this.textBuffer.setLength(0);
                }
            } else {
                for (int i = 0; i < this.menuLayout[menu][1]; ++i) {
                    maxWidth = Math.max(maxWidth, font.measure(this.menuItems[this.menuLayout[menu][2] + i]));
                }

                // The operator label is measured too, because it may replace row 3 of the main
                // menu.
                if (operatorEnabled && operatorMode != 3) {
                    this.textBuffer.setLength(0);
                    this.textBuffer.append(operatorMenuText);
                    maxWidth = Math.max(maxWidth, font.measure(this.textBuffer));
                    this.textBuffer.setLength(0);
                }
            }

            int boxWidth = maxWidth + font.lineHeight;
            // The subtraction binds tighter than the shift, so this is (width - boxWidth) / 2.
            int boxX = width - boxWidth >> 1;
            drawBox(graphics, left + boxX, top + boxY, boxWidth, boxHeight, 15758507, -2, -2, -2, 6);
            graphics.setColor(0);
            graphics.drawRect(left + boxX, top + boxY, boxWidth, boxHeight);

            for (int i = 0; i < this.menuLayout[menu][1]; ++i) {
                this.textBuffer.setLength(0);
                // The first options row appends one of two labels depending on the manager mode.
                if (menu == 1 && i == 0) {
                    this.textBuffer.append(this.menuItems[this.menuLayout[menu][2] + i]);
                    if (manager.getMode() == 0) {
                        this.textBuffer.append(": " + labels[7]);
                    } else {
                        this.textBuffer.append(": " + labels[6]);
                    }
                } else if (this.state == 2) {
                    this.textBuffer.append(this.languageNames[i]);
                } else if (this.state == 0) {
                    // The operator entry takes the fourth place in the main menu
                    if (i == 3) {
                        if (operatorEnabled && operatorMode != 3) {
                            this.textBuffer.append(operatorMenuText);
                        } else {
                            this.textBuffer.append(this.menuItems[this.menuLayout[menu][2] + i]);
                        }
                    } else if (i > 3) {
                        if (operatorEnabled && operatorMode != 3) {
                            this.textBuffer.append(this.menuItems[this.menuLayout[menu][2] + i - 1]);
                        } else {
                            this.textBuffer.append(this.menuItems[this.menuLayout[menu][2] + i]);
                        }
                    } else {
                        this.textBuffer.append(this.menuItems[this.menuLayout[menu][2] + i]);
                    }
                } else {
                    this.textBuffer.append(this.menuItems[this.menuLayout[menu][2] + i]);
                }

                // The selected row is drawn with the fonts in the opposite order from the other
                // rows.
                if (this.selection == i) {
                    drawText(graphics, this.textBuffer, left + width / 2 - font.measure(this.textBuffer) / 2 + 1, top + itemY + lineHeight * i, 0, font, smallFont, true);
                } else {
                    drawText(graphics, this.textBuffer, left + width / 2 - font.measure(this.textBuffer) / 2 + 1, top + itemY + lineHeight * i, 0, smallFont, font, true);
                }
            }
        } catch (Exception e) {
            // A failing draw, such as a missing table entry, still pushes the frame out.
            displayHolder.flushGraphics();
        }

    }

    /**
     * Converts the reference layout values to screen pixels by dividing them by a rounded integer
     * scale. For example, width 176 and height 208 give 1760 / 176 = 10 and 2080 / 208 = 10, so
     * the main menu's y of 750 becomes 75.
     */
    private void scaleLayout() {
        int scaleX = this.baseWidth / width;
        int scaleY = this.baseHeight / height;
        // Rounds to the nearest whole factor: a remainder of at least half the screen size adds
        // one, for example 1760 / 240 = 7 with remainder 80, which stays 7.
        if (this.baseWidth % width >= width / 2) {
            ++scaleX;
        }

        if (this.baseHeight % height >= height / 2) {
            ++scaleY;
        }

        // Only the y positions of menuLayout are scaled; the counts and first indexes stay as they
        // are.
        for (int i = 0; i < this.menuLayout.length; ++i) {
            this.menuLayout[i][0] /= scaleY;
        }

        this.marginX /= scaleX;
        this.marginY /= scaleY;
        this.offsetsY[0] /= scaleY;
        this.offsetsY[1] /= scaleY;
        this.spacingY /= scaleY;
        this.layoutScaled = true;
    }

    /**
     * Waits two seconds, pauses the manager, starts track 1 and holds the menu until a key press;
     * keys are cleared so a stale press does not wake it at once.
     */
    public final void resume() {
        try {
            Thread.sleep(2000L);
        } catch (Exception e) {
        }

        manager.setPaused(true);
        manager.play(1, -1);
        menuOpen = true;
        clearKeys();
    }
}
