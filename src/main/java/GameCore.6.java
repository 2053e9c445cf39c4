import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.media.PlayerListener;

/**
 * Main game canvas: menu screens, command handling and round scoring.
 */
public final class GameCore extends Canvas implements Runnable, CommandListener, FrameTables, PlayerListener {
    public CommandListener commandListener;
    public Display display;
    public boolean busy = false;
    public boolean paused = false;
    public int choiceCount = 0;
    public boolean ready = false;
    public boolean loaded;
    public boolean active;
    public boolean musicOn;
    public boolean soundOn;
    public boolean finished;
    public boolean hintsOn;
    public int viewCount;
    public int anchorIndex;
    public int coinsEarned;
    public int hitCount2;
    public int heat;
    public int bestTime;
    public int energy;
    public int lineWidth;
    public int tourCourse;
    public int roundStep;
    /**
     * Strokes per hole of the current tour, indexed by hole 0..17.
     */
    public int[] history = new int[18];
    public int maxRound;
    public int hitCount = 0;
    public int elapsed = 0;
    public int savedX = 0;
    public int savedY = 0;
    public static boolean fastMode;
    public static byte[] charWidths = new byte[95];
    public boolean[] holeFlags = new boolean[18];
    public int[] workTable = new int[256];
    public int[][] courseLayout;
    public int[][] tileMarks = new int[9][5];
    public int flipState = 0;
    public int progress;
    public byte[] textBuffer = new byte[2048];
    public byte[] bufferB = new byte[2048];
    public static byte[][] stringTable = null;
    public int cursorRow;
    public int cursorIndex;
    public int itemCount;
    public int visibleRows;
    public int screenId;
    public int boxSpacing;
    public int scrollOffset;
    public int activeMenuId;
    public int previousScreen;
    public int tickCount;
    public int currentScreen;
    public int savedX2 = 0;
    public int savedY2 = 0;
    public int strokeCount;
    public int boxX;
    public int weights;
    public int boxY;
    public int viewMode;
    public int boxWidth;
    public int cmdIndex2;
    public int boxHeight;
    public int cmdIndex3;
    public int currentCourse;
    public int currentLevel;
    public int bonusLevel;
    public int inputMode;
    public int layoutKind;
    public int state;
    public int editMode;
    public boolean autoMode;
    public boolean dirty;
    public boolean exitFlag;
    public boolean helpVisible;
    /**
     * Level numbers to play, in order; layouts 0 and 1 end the list at the first -1.
     */
    public int[] holeCoverage = new int[18];
    public int[] holeLocked = new int[18];
    public int[] itemValueB = new int[18];
    private Command cmdSelect = null;
    private Command okCommand2 = null;
    private Command okCommand3 = null;
    private Command cancelCommand4 = null;
    private Command okCommand;
    private Command cancelCommand;
    private Command nextCommand;
    private Command backCommand;
    private Command commandBack;
    private Command cancelCommand2;
    private Command cancelCommand3;
    private Command cmdMenu;
    /**
     * Per-hole baseline, summed in advanceRound and compared with the history total.
     */
    public static int[] baselineScores = new int[18];
    private boolean hasCancel = false;
    public int lastKey = -1;

    public final void handleStartCommand(Command command) {
        if (command == this.backCommand) {
            switch (this.cursorIndex) {
                case 0:
                    unloadImages();
                    currentLevel = currentLevel;
                    // A one-level list: this level followed by the -1 terminator; with editMode 4
                    // the end of play leads to info screen 14.
                    holeCoverage[0] = currentLevel;
                    holeCoverage[1] = -1;
                    editMode = 4;
                    bonusLevel = 0;
                    resetState();
                    return;
                case 1:
                    setMode(28, 3);
                    showMainMenu();
                    break;
                default:
                    break;
            }
        }
    }

    public final void handleBackCommand(Command command) {
        if (command == this.commandBack) {
            dirty = false;
            // Same geometry restore as in handleCancelCommand.
            boxX = weights;
            boxY = viewMode;
            boxWidth = cmdIndex2;
            boxHeight = cmdIndex3;
            setMode(28, 24);
            previousScreen = state;
            resumeFromPause(false);
            setSoftKeys(this.okCommand, hasCancel ? this.cancelCommand : null);
            return;
        }
        switch (this.cursorIndex) {
            case 0:
                dirty = false;
                boxX = weights;
                boxY = viewMode;
                boxWidth = cmdIndex2;
                boxHeight = cmdIndex3;
                setMode(28, 24);
                previousScreen = state;
                resumeFromPause(false);
                setSoftKeys(this.okCommand, hasCancel ? this.cancelCommand : null);
                return;
            case 1:
                setMode(28, 26);
                enterLevelSelect();
                return;
            case 2:
                setMode(28, 18);
                enterInfoScreen(2);
                return;
            case 3:
                setMode(28, 18);
                enterInfoScreen(4);
                return;
            case 4:
                setMode(28, 13);
                showHelpScreen();
                return;
            case 5:
                setMode(28, 4);
                showLevelMenu();
                break;
            default:
                break;
        }
    }

    public final void handleOkCommand(Command command) {
        if (helpVisible) {
            setMode(28, 12);
            showStatusScreen();
        } else if (dirty ^ true) {
            setMode(28, 4);
            showLevelMenu();
            if (musicOn) {
                pauseGame();
                if (dirty) {
                    setScore(1);
                } else {
                    setScore(0);
                }
            }
        } else {
            dirty = false;
            setMode(28, 3);
            unloadImages();
            showMainMenu();
        }
    }

    public final void handleMenuCommand(Command command) {
        if (command == this.cmdMenu) {
            switch (inputMode) {
                case 1:
                    onRightKey();
                    return;
                case 2:
                    dirty = false;
                    resumeFromPause(false);
                    elapsed = 0;
                    // loaded keeps the music setting while resetLevel runs with musicOn cleared;
                    // inside the branch below it is put back before saveData.
                    this.loaded = musicOn;
                    if (this.loaded) {
                        musicOn = false;
                    }
                    resetLevel(true);
                    if (editMode == 1 || editMode == 2 || editMode == 4 || layoutKind == 0 || layoutKind == 1 || layoutKind == 2 || layoutKind == 3 || layoutKind == 4) {
                        if (editMode == 1) {
                            savedX = savedX2;
                            savedY = savedY2;
                        }
                        if (this.loaded) {
                            musicOn = true;
                        }
                        saveData();
                    }
                    setSoftKeys(this.okCommand, hasCancel ? this.cancelCommand : null);
                    return;
                case 3:
                    dirty = false;
                    return;
                case 4:
                    dirty = false;
                    setMode(28, 3);
                    unloadImages();
                    showMainMenu();
                    return;
                case 5:
                    // Statistics reset; bestTime 200 is above the 180 limit, so the status screen
                    // shows the text entry rather than a number.
                    bestTime = 200;
                    heat = 50;
                    hitCount2 = 0;
                    energy = 0;
                    coinsEarned = 0;
                    lineWidth = 0;
                    saveData();
                    setMode(28, 19);
                    setHelpVisible(true);
                    return;
                case 6:
                    resetGame(true);
                    active = false;
                    saveData();
                    setMode(28, 19);
                    setHelpVisible(false);
                    return;
                case 12:
                    setMode(28, 5);
                    showHighScores();
                    return;
                case 13:
                    setMode(28, 28);
                    fastMode = false;
                    return;
                case 14:
                    // Both per-hole arrays are cleared before the level restarts.
                    for (int i = 0; i < 18; i++) {
                        this.holeLocked[i] = 0;
                        this.itemValueB[i] = 0;
                    }
                    resetState();
                    return;
                default:
                    return;
            }
        }
        switch (inputMode) {
            case 1:
            case 13:
            case 14:
                setMode(28, 3);
                showMainMenu();
                return;
            case 2:
            case 3:
            case 4:
                setMode(28, 25);
                enterLargeLayout();
                return;
            case 5:
                setMode(28, 12);
                showStatusScreen();
                return;
            case 6:
                setMode(28, 4);
                showLevelMenu();
                return;
            case 12:
                setMode(28, 3);
                showMainMenu();
                return;
            default:
                return;
        }
    }

    public final void handleExitCommand(Command command) {
        setMode(28, 3);
        showMainMenu();
    }

    public final void handleAltCommand(Command command) {
        if (this.editMode == 4) {
            setMode(28, 23);
            enterHoleMenu();
            return;
        }
        setMode(28, 5);
        showMainMenu();
    }

    public final void handleCancelCommand(Command command) {
        if (!exitFlag && !dirty) {
            setMode(28, 3);
            showMainMenu();
            return;
        }
        dirty = false;
        // Put back the box geometry kept by showSaveScreen.
        boxX = weights;
        boxY = viewMode;
        boxWidth = cmdIndex2;
        boxHeight = cmdIndex3;
        exitFlag = false;
        setMode(28, 24);
        previousScreen = state;
        resumeFromPause(false);
    }

    public final void handleUndoCommand(Command command) {
        if (exitFlag) {
            dirty = false;
            boxX = weights;
            boxY = viewMode;
            boxWidth = cmdIndex2;
            boxHeight = cmdIndex3;
            exitFlag = false;
            setMode(28, 24);
            previousScreen = state;
            // Restore the soft keys stashed by showSaveScreen, then clear them so they are applied
            // only once.
            setSoftKeys(okCommand3, cancelCommand4);
            okCommand3 = null;
            cancelCommand4 = null;
            resumeFromPause(false);
            return;
        }
        setMode(28, 13);
        showHelpScreen();
    }

    public final void handleLevelCommand(Command command) {
        if (command == this.commandBack) {
            if (dirty) {
                setMode(28, 25);
                enterLargeLayout();
                return;
            }
            setMode(28, 3);
            showMainMenu();
            return;
        }
        switch (this.cursorIndex) {
            case 0:
                setMode(28, 14);
                showSaveScreen();
                return;
            case 1:
                setMode(28, 15);
                showDetailScreen();
                break;
            default:
                break;
        }
    }

    public final void handleModeCommand(Command command) {
        if (command == this.commandBack) {
            setMode(28, 3);
            showMainMenu();
            return;
        }
        switch (this.cursorIndex) {
            case 0:
                editMode = 2;
                autoMode = false;
                anchorIndex = 0;
                for (int i = 0; i < 18; i++) {
                    this.holeLocked[i] = 0;
                    this.itemValueB[i] = 0;
                }
                setMode(28, 9);
                showResultMenu();
                return;
            case 1:
                editMode = 2;
                // With autoMode set, finishRound compares the holeLocked and itemValueB totals
                // instead of returning to the result menu.
                autoMode = true;
                anchorIndex = 1;
                for (int i = 0; i < 18; i++) {
                    this.holeLocked[i] = 0;
                    this.itemValueB[i] = 0;
                }
                setMode(28, 9);
                showResultMenu();
                return;
            case 2:
                editMode = 4;
                autoMode = false;
                // Every slot is set to -1 so handleTileCommand fills the list from index 0.
                for (int i = 0; i < 18; i++) {
                    this.holeLocked[i] = 0;
                    this.holeCoverage[i] = -1;
                }
                setMode(28, 10);
                showDifficultyMenu();
                break;
            default:
                break;
        }
    }

    public final void handleOptionCommand(Command command) {
        if (command == this.commandBack) {
            if (dirty) {
                if (ready) {
                    setScore(1);
                }
                setMode(28, 25);
                enterLargeLayout();
            } else {
                setMode(28, 3);
                showMainMenu();
            }
            ready = false;
            return;
        }
        switch (this.cursorIndex) {
            case 0:
                lastKey = -1;
                // Music and sound effects exclude each other: turning music on turns sound off.
                if (musicOn) {
                    musicOn = false;
                } else {
                    musicOn = true;
                    soundOn = false;
                }
                // With music on, setScore gets 1 while dirty and 0 otherwise; with music off the
                // player is paused.
                if (musicOn) {
                    if (dirty) {
                        setScore(1);
                    } else {
                        setScore(0);
                    }
                } else {
                    pauseGame();
                }
                saveData();
                repaint();
                return;
            case 1:
                // Turning sound on also turns music off and pauses it before effect 0 plays.
                if (soundOn) {
                    soundOn = false;
                } else {
                    soundOn = true;
                    musicOn = false;
                    pauseGame();
                    playSoundEffect(0);
                }
                if (musicOn) {
                    if (dirty) {
                        setScore(1);
                    } else {
                        setScore(0);
                    }
                } else {
                    pauseGame();
                }
                saveData();
                repaint();
                return;
            case 2:
                if (finished) {
                    finished = false;
                } else {
                    finished = true;
                }
                // Turning this on sets ready, which the back command reads to call setScore(1)
                // before leaving; back always clears ready.
                if (finished) {
                    ready = true;
                    pauseGame();
                    startVibration(250, true);
                }
                if (musicOn) {
                    if (dirty) {
                        setScore(1);
                    } else {
                        setScore(0);
                    }
                } else {
                    pauseGame();
                }
                saveData();
                repaint();
                return;
            case 3:
                if (hintsOn) {
                    hintsOn = false;
                } else {
                    hintsOn = true;
                }
                saveData();
                repaint();
                return;
            case 4:
                // While dirty this entry opens info screen 6 instead of changing viewCount.
                if (dirty) {
                    setMode(28, 18);
                    enterInfoScreen(6);
                    return;
                }
                // viewCount cycles 0, 1, 2, then back to 0.
                viewCount++;
                viewCount %= 3;
                saveData();
                repaint();
                return;
            case 5:
                setMode(28, 18);
                enterInfoScreen(6);
                break;
            default:
                break;
        }
    }

    /** Initialize game state and navigate to the active screen. */
    public final void onRightKey() {
        this.autoMode = false;
        this.active = true;
        this.tourCourse = 0;
        this.roundStep = 0;
        this.hitCount = 0;
        this.elapsed = 0;
        this.savedX = 0;
        this.savedY = 0;
        for (int i = 0; i < 18; i++) {
            this.history[i] = 0;
        }
        for (int j = 0; j < 18; j++) {
            // Identity order: level i is hole i.
            this.holeCoverage[j] = j;
        }
        for (int k = 0; k < 18; k++) {
            this.holeLocked[k] = 0;
            this.itemValueB[k] = 0;
        }
        this.anchorIndex = 1;
        this.currentCourse = 0;
        this.currentLevel = 0;
        // saveData runs here, before editMode is set to 1 and before resetState.
        saveData();
        // editMode 1 makes updateEffects call advanceRound after each hole.
        this.editMode = 1;
        resetState();
    }

    public final void handleNextCommand(Command command) {
        if (command == this.nextCommand) {
            enterInfoScreen(13);
            return;
        }
        if (this.active) {
            // During a tour the menu row is translated through column 1 of the table, and the
            // switch below acts on that id rather than on the row position.
            this.cursorIndex = this.courseLayout[this.cursorIndex][1];
        }
        switch (this.cursorIndex) {
            case 0:
                onRightKey();
                return;
            case 1:
                enterInfoScreen(12);
                return;
            case 2:
                setMode(28, 12);
                showStatusScreen();
                return;
            case 3:
                setMode(28, 4);
                showLevelMenu();
                return;
            case 4:
                setMode(28, 13);
                showHelpScreen();
                return;
            case 5:
                setMode(28, 16);
                enterTitleScreen();
                return;
            case 16:
                autoMode = false;
                if (this.active) {
                    for (int i = 0; i < 18; i++) {
                        // Resuming a tour: holes already played get their recorded strokes back,
                        // and every hole from roundStep on is cleared.
                        this.holeLocked[i] = this.history[i];
                        this.itemValueB[i] = 0;
                    }
                    for (int j = this.roundStep; j < 18; j++) {
                        this.holeLocked[j] = 0;
                    }
                    for (int loop = 0; loop < 18; loop++) {
                        this.holeCoverage[loop] = loop;
                    }
                    this.anchorIndex = 1;
                    // Continue on the tour's course at the first unplayed hole.
                    this.currentCourse = this.tourCourse;
                    this.currentLevel = this.roundStep;
                    this.editMode = 1;
                    resetState();
                    return;
                }
                return;
            case 17:
                enterInfoScreen(1);
                return;
            default:
                return;
        }
    }

    public final void handleSlotCommand(Command command) {
        if (command == this.commandBack) {
            setMode(28, 5);
            showHighScores();
            return;
        }
        for (int i = 0; i < 18; i++) {
            this.holeLocked[i] = 0;
            this.itemValueB[i] = 0;
        }
        switch (this.cursorIndex) {
            case 0:
                int val = nextRandom();
                if (val < 0) {
                    // Folds a negative value to a non-negative one without overflow: -1 -
                    // Integer.MIN_VALUE is Integer.MAX_VALUE, where plain negation would stay
                    // negative. Example: -7 becomes 6.
                    val = -1 - val;
                }
                // rnd is 0..14, so the three holes rnd..rnd+2 stay within 0..16; the -1 at index 3
                // ends the list that moveCursor walks.
                int rnd = val % 15;
                this.currentLevel = rnd;
                this.holeCoverage[0] = rnd;
                this.holeCoverage[1] = rnd + 1;
                this.holeCoverage[2] = rnd + 2;
                this.holeCoverage[3] = -1;
                this.layoutKind = 0;
                this.bonusLevel = 0;
                resetState();
                return;
            case 1:
                int val2 = nextRandom();
                if (val2 < 0) {
                    val2 = -1 - val2;
                }
                // rnd2 is 0..11, so the six holes end at 16 or below; the -1 at index 6 ends the
                // list.
                int rnd2 = val2 % 12;
                this.currentLevel = rnd2;
                this.holeCoverage[0] = rnd2;
                this.holeCoverage[1] = rnd2 + 1;
                this.holeCoverage[2] = rnd2 + 2;
                this.holeCoverage[3] = rnd2 + 3;
                this.holeCoverage[4] = rnd2 + 4;
                this.holeCoverage[5] = rnd2 + 5;
                this.holeCoverage[6] = -1;
                this.layoutKind = 1;
                this.bonusLevel = 0;
                resetState();
                return;
            case 2:
                this.currentLevel = 0;
                this.layoutKind = 2;
                this.bonusLevel = 0;
                int i2 = 0;
                while (i2 < 9) {
                    this.holeCoverage[i2] = i2;
                    i2++;
                }
                // i2 is 9 after the loop, so the -1 lands right after the nine entries 0..8.
                this.holeCoverage[i2] = -1;
                resetState();
                return;
            case 3:
                this.currentLevel = 9;
                this.layoutKind = 3;
                this.bonusLevel = 0;
                int i3 = 0;
                while (i3 < 9) {
                    // Entries 9..17; currentLevel starts at 9 so moveCursor stops when it reaches
                    // 18.
                    this.holeCoverage[i3] = i3 + 9;
                    i3++;
                }
                this.holeCoverage[i3] = -1;
                resetState();
                return;
            case 4:
                this.currentLevel = 0;
                this.layoutKind = 4;
                this.bonusLevel = 0;
                // All 18 slots are filled and no -1 is written; layout 4 ends by counting
                // currentLevel to 18, not by a terminator.
                for (int i4 = 0; i4 < 18; i4++) {
                    this.holeCoverage[i4] = i4;
                }
                resetState();
                return;
            default:
                return;
        }
    }

    public final void handleInfoCommand(Command command) {
        if (command == this.commandBack) {
            setMode(28, 5);
            showHighScores();
            return;
        }
        setMode(28, 11);
        showSlotMenu(this.cursorIndex);
    }

    public final void handleTileCommand(Command command) {
        if (command == this.commandBack) {
            setMode(28, 10);
            showDifficultyMenu();
            return;
        }
        // On the tile screen courseLayout is tileMarks, whose column 1 holds the level number
        // built in showSlotMenu.
        this.currentLevel = this.courseLayout[this.cursorIndex][1];
        // The level goes into the first free slot (-1), or the loop stops at a slot already
        // holding it, so a level is never listed twice. If all 18 slots hold other levels, nothing
        // is stored.
        for (int i = 0; i < 18; i++) {
            if (this.holeCoverage[i] == -1 || this.holeCoverage[i] == this.currentLevel) {
                this.holeCoverage[i] = this.currentLevel;
                break;
            }
        }
        resetState();
    }

    /**
     * Records the finished hole and moves the tour on; after the 18th hole it scores the whole
     * tour instead of loading the next level.
     */
    public final void advanceRound() {
        // Store this hole's strokes before roundStep advances, so history[i] holds the strokes for
        // hole i; roundStep must be in 0..17 here.
        this.history[this.roundStep] = this.strokeCount;
        this.active = true;
        this.roundStep++;
        this.active = true;
        // After hole 18 the tour closes: roundStep wraps to 0 and the stroke total is compared
        // with the baseline total.
        if (this.roundStep >= 18) {
            this.roundStep = 0;
            int dan = 0;
            int seki = 0;
            for (int i = 0; i < 18; i++) {
                dan += baselineScores[i];
                seki += this.history[i];
            }
            // Difference from the baseline, negative when under. Example: a baseline total of 72
            // and 70 strokes give -2. bestTime keeps the lowest difference, and any tour below the
            // reset value 200 replaces it.
            int tai = seki - dan;
            if (tai < this.bestTime) {
                this.bestTime = tai;
            }
            this.active = false;
            if (seki < dan) {
                // finishing under the baseline unlocks the next course
                if (this.tourCourse >= this.maxRound) {
                    // maxRound only grows here; finishing under the baseline on an earlier course
                    // never lowers it.
                    this.maxRound = this.tourCourse + 1;
                }
                saveData();
                enterTextScreen(112);
            } else if (seki <= dan) {
                saveData();
                enterTextScreen(159);
            } else {
                saveData();
                enterTextScreen(111);
            }
            return;
        }
        // Mid-tour the next level is the hole index itself, so tour holes run 0..17 in order on
        // tourCourse.
        this.currentCourse = this.tourCourse;
        this.currentLevel = this.roundStep;
        saveData();
        resetState();
    }

    public final void finishRound() {
        if (this.autoMode) {
            int seki = 0;
            int dan = 0;
            for (int i = 0; i < 18; i++) {
                // The side with the lower total picks the message: 168 when holeLocked sums lower,
                // 169 when itemValueB sums lower, 170 on a tie.
                seki += this.holeLocked[i];
                dan += this.itemValueB[i];
            }
            if (seki < dan) {
                enterTextScreen(168);
                return;
            } else if (dan < seki) {
                enterTextScreen(169);
                return;
            } else {
                enterTextScreen(170);
                return;
            }
        }
        // Without autoMode the round ends back on the result menu.
        setMode(28, 9);
        showResultMenu();
    }

    public final void moveCursor() {
        // Layouts 0 and 1 walk holeCoverage by bonusLevel until the -1 terminator; layouts 2, 3
        // and 4 count currentLevel up to a fixed end, 9 or 18.
        switch (this.layoutKind) {
            case 0:
            case 1:
                // bonusLevel points at the entry just played, so it is moved first; the list needs
                // a -1 within the array for this walk to stop.
                this.bonusLevel++;
                if (this.holeCoverage[this.bonusLevel] == -1) {
                    finishRound();
                    return;
                } else {
                    this.currentLevel = this.holeCoverage[this.bonusLevel];
                    resetState();
                    return;
                }
            case 2:
                this.currentLevel++;
                if (this.currentLevel >= 9) {
                    finishRound();
                    return;
                } else {
                    resetState();
                    return;
                }
            case 3:
            case 4:
                this.currentLevel++;
                if (this.currentLevel >= 18) {
                    finishRound();
                    return;
                } else {
                    resetState();
                    return;
                }
            default:
                return;
        }
    }

    public final void updateEffects() {
        unloadImages();
        loadBackgroundImages();
        // editMode picks what follows a level: 1 advances the tour, 4 shows info screen 14, and 0,
        // 2 and 3 step through the current layout.
        switch (this.editMode) {
            case 0:
            case 2:
            case 3:
                moveCursor();
                return;
            case 1:
                advanceRound();
                return;
            case 4:
                enterInfoScreen(14);
                return;
            default:
                return;
        }
    }

    public final void showMainMenu() {
        loadBackgroundImages();
        this.currentScreen = 1;
        // An active tour uses the 7-entry entriesC table, otherwise the 6-entry entriesB.
        if (this.active) {
            this.courseLayout = FrameTables.entriesC;
            this.itemCount = 7;
            this.visibleRows = 7;
        } else {
            this.courseLayout = FrameTables.entriesB;
            this.itemCount = 6;
            this.visibleRows = 6;
        }
        this.screenId = 0;
        int cursorRow = (this.cursorRow = 0);
        this.cursorIndex = cursorRow;
        if (this.itemCount > 8) {
            this.visibleRows = 8;
        }
        setSoftKeys(this.nextCommand, this.backCommand);
        this.inputMode = 0;
        this.scrollOffset = 0;
        setMode(3, 3);
        repaint();
        setScore(0);
    }

    public final void showLevelMenu() {
        this.currentScreen = 2;
        this.ready = false;
        this.screenId = 4;
        int cursorRow = (this.cursorRow = 0);
        this.cursorIndex = cursorRow;
        this.itemCount = 6;
        this.visibleRows = 6;
        setSoftKeys(this.commandBack, this.backCommand);
        this.inputMode = 0;
        this.scrollOffset = 0;
        if (this.dirty) {
            this.courseLayout = FrameTables.entriesE;
            this.itemCount = 5;
            this.visibleRows = 5;
        } else {
            this.courseLayout = FrameTables.entriesD;
        }
        if (this.itemCount > 8) {
            this.visibleRows = 8;
        }
        this.activeMenuId = 4;
        repaint();
    }

    public final void showHighScores() {
        this.currentScreen = 3;
        this.screenId = 15;
        int cursorRow = (this.cursorRow = 0);
        this.cursorIndex = cursorRow;
        this.itemCount = 3;
        this.visibleRows = 3;
        if (this.itemCount > 8) {
            this.visibleRows = 8;
        }
        setSoftKeys(this.commandBack, this.backCommand);
        this.inputMode = 0;
        this.scrollOffset = 0;
        this.courseLayout = FrameTables.entriesF;
        this.activeMenuId = 5;
        repaint();
    }

    public final void showResultMenu() {
        this.currentScreen = 5;
        this.screenId = 103;
        int cursorRow = (this.cursorRow = 0);
        this.cursorIndex = cursorRow;
        this.itemCount = 5;
        this.visibleRows = 5;
        if (this.itemCount > 8) {
            this.visibleRows = 8;
        }
        setSoftKeys(this.commandBack, this.backCommand);
        this.inputMode = 0;
        this.scrollOffset = 0;
        this.courseLayout = FrameTables.entriesI;
        this.activeMenuId = 9;
        repaint();
    }

    public final void showDifficultyMenu() {
        this.currentScreen = 6;
        this.screenId = 104;
        int cursorRow = (this.cursorRow = 0);
        this.cursorIndex = cursorRow;
        this.itemCount = 2;
        this.visibleRows = 2;
        if (this.itemCount > 8) {
            this.visibleRows = 8;
        }
        setSoftKeys(this.commandBack, this.backCommand);
        this.inputMode = 0;
        this.scrollOffset = 0;
        this.courseLayout = FrameTables.entriesH;
        this.activeMenuId = 10;
        repaint();
    }

    public final void showSlotMenu(int slot) {
        this.currentScreen = 7;
        this.screenId = 104;
        int cursorRow = (this.cursorRow = 0);
        this.cursorIndex = cursorRow;
        this.itemCount = 9;
        this.visibleRows = 9;
        setSoftKeys(this.commandBack, this.backCommand);
        this.inputMode = 0;
        this.scrollOffset = 0;
        for (int i = 0; i < 9; i++) {
            // Columns 0 and 1 hold the level number slot * 9 + row; for example slot 1, row 2
            // gives 11. handleTileCommand reads column 1.
            this.tileMarks[i][0] = (slot * 9) + i;
            this.tileMarks[i][1] = (slot * 9) + i;
            this.tileMarks[i][2] = 3;
            // Rows are 11 apart from 66: row 0 at 66, row 8 at 154.
            this.tileMarks[i][3] = 66 + (i * 11);
            this.tileMarks[i][4] = 130;
        }
        this.courseLayout = this.tileMarks;
        this.activeMenuId = 11;
        repaint();
    }

    public final void showStatusScreen() {
        this.currentScreen = 8;
        this.textBuffer[0] = 0;
        // each entry: label, a 32 byte, the value; entries are separated by two 96 bytes
        int val = writeLabel(stringTable[62], 0);
        // Offsets are threaded: writeLabel and readBytes each return the position after what they
        // wrote, where the next write starts.
        this.textBuffer[val++] = 32;
        int val2 = readBytes(this.textBuffer, coinsEarned, val);
        this.textBuffer[val2++] = 96;
        this.textBuffer[val2++] = 96;
        int val3 = writeLabel(stringTable[63], val2);
        this.textBuffer[val3++] = 32;
        int val4 = readBytes(this.textBuffer, hitCount2, val3);
        this.textBuffer[val4++] = 96;
        this.textBuffer[val4++] = 96;
        int val5 = writeLabel(stringTable[64], val4);
        this.textBuffer[val5++] = 32;
        int val6;
        // Values above 180, such as the reset value 200, show the text at stringTable[65] instead
        // of a number.
        if (bestTime > 180) {
            val6 = writeLabel(stringTable[65], val5);
        } else {
            val6 = readBytes(this.textBuffer, bestTime, val5);
        }
        this.textBuffer[val6++] = 96;
        this.textBuffer[val6++] = 96;
        int val7 = writeLabel(stringTable[66], val6);
        this.textBuffer[val7++] = 32;
        readBytes(this.textBuffer, energy, val7);
        // The dirty-state geometry matches the one showSaveScreen uses for the same state.
        if (this.dirty) {
            this.boxX = 4;
            this.boxY = 64;
            this.boxWidth = 168;
            this.boxHeight = 86;
            this.boxSpacing = 9;
        } else {
            this.boxX = 1;
            this.boxY = 78;
            this.boxWidth = 174;
            this.boxHeight = 81;
            this.boxSpacing = 9;
        }
        this.screenId = 3;
        int cursorRow = (this.cursorRow = 0);
        this.cursorIndex = cursorRow;
        this.itemCount = getStatus();
        this.visibleRows = getStatus();
        // Lists longer than 8 entries show 8 rows at a time, starting from scrollOffset 0.
        if (this.itemCount > 8) {
            this.visibleRows = 8;
        }
        setSoftKeys(this.cancelCommand2, this.cancelCommand3);
        this.inputMode = 0;
        this.scrollOffset = 0;
        this.activeMenuId = 12;
        repaint();
    }

    public final void showHelpScreen() {
        this.currentScreen = 9;
        this.screenId = 5;
        int cursorRow = (this.cursorRow = 0);
        this.cursorIndex = cursorRow;
        this.itemCount = 2;
        this.visibleRows = 2;
        if (this.itemCount > 8) {
            this.visibleRows = 8;
        }
        setSoftKeys(this.commandBack, this.backCommand);
        this.inputMode = 0;
        this.scrollOffset = 0;
        this.courseLayout = FrameTables.entriesJ;
        this.activeMenuId = 13;
        repaint();
    }

    public final void showSaveScreen() {
        if (exitFlag) {
            // The commands are stashed so handleUndoCommand can put them back as soft keys when
            // this screen closes.
            this.okCommand3 = this.cmdSelect;
            this.cancelCommand4 = this.okCommand2;
            writeLabel(stringTable[160], 0);
        } else {
            writeLabel(stringTable[82], 0);
        }
        this.currentScreen = 18;
        if (dirty || exitFlag) {
            if (exitFlag) {
                // Keep the current box geometry in weights, viewMode, cmdIndex2 and cmdIndex3
                // before it is overwritten below; the cancel, undo and back handlers copy it back.
                // It is kept only when exitFlag is set.
                this.weights = this.boxX;
                this.viewMode = this.boxY;
                this.cmdIndex2 = this.boxWidth;
                this.cmdIndex3 = this.boxHeight;
            }
            this.boxX = 4;
            this.boxY = 64;
            this.boxWidth = 168;
            this.boxHeight = 86;
            this.boxSpacing = 9;
        } else {
            this.boxX = 1;
            this.boxY = 78;
            this.boxWidth = 174;
            this.boxHeight = 81;
            this.boxSpacing = 9;
        }
        this.screenId = 81;
        int cursorRow = (this.cursorRow = 0);
        this.cursorIndex = cursorRow;
        this.itemCount = getStatus();
        this.visibleRows = getStatus();
        if (this.itemCount > 8) {
            this.visibleRows = 8;
        }
        // Only the right soft key is set on this screen.
        setSoftKeys(null, this.cancelCommand3);
        this.inputMode = 0;
        this.scrollOffset = 0;
        this.activeMenuId = 14;
        repaint();
    }
}
