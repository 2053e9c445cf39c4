import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Acts as the canvas, as its own command listener, as the Runnable of the game loop and as the
 * listener of every music and effect player, so input, drawing, timing and audio events all reach
 * this one object and its shared fields.
 */
public final class GameCore extends Canvas implements Runnable, CommandListener, FrameTables, PlayerListener {

    /**
     * The two soft-key commands drawn in the bottom bar. addCommand puts a command of priority 1
     * in leftCommand and any other command in rightCommand, whatever order the caller passes them
     * in.
     */
    private Command leftCommand;
    private Command rightCommand;
    public CommandListener commandListener;
    /**
     * Set by removeCommand and not cleared anywhere in this class. Once it is true, drawSoftKeys
     * paints the bar even when both commands are null, so a label that was removed gets painted
     * over.
     */
    private boolean commandsChanged=false;
    public Display display;
    /**
     * Set at the end of drawMenu; dispatchCommand drops every command until a menu has been
     * painted at least once.
     */
    public boolean menuDrawn = false;
    public boolean splashSkippable = false;
    /**
     * Last power computed by updatePower, 512 to 32767; the swing in handleKey reads it back from
     * here.
     */
    public int swingPower = 0;
    /**
     * Shade offsets for slope cells in buildTileImage, indexed by the cell's high nibble minus 8
     * (bands 8 to 15). The sum with the base shade is then clamped to -4..3.
     */
    private static final int[] shadeDeltas = { -3, -1, 1, 3, 2, -1, -2, -4 };
    public boolean ready = false;
    /**
     * Milliseconds per animation step. loadHole sets it to 350 / animLength, and animPhase wraps
     * once it reaches animLength * animStepTime, so a cycle lasts about 350 ms whatever its step
     * count.
     */
    private int animStepTime = 17;
    /**
     * drawMenu steps animFrame through 0..3 whenever more than 150 ms have passed since
     * frameStart; each value picks a 12-pixel frame of the menu cursor.
     */
    public long frameStart;
    public int animFrame = 0;
    /**
     * Holds the music setting while handleQuestionCommand restarts a hole with musicOn cleared, so
     * resetBall does not start the course track itself.
     */
    public boolean musicWasOn;
    public boolean tourActive;
    public boolean musicOn;
    public boolean soundOn;
    public boolean vibrationOn;
    public boolean hintsOn;
    /**
     * 0 picks the golfer at random, 2 gives gender 0 and any other value gender 1 (see
     * loadImages); the options menu cycles it through 0, 1 and 2.
     */
    public int avatarMode;
    public int gameType;
    /**
     * Statistics kept in the record. drawFrame adds a hole to holesPlayed and the strokes minus
     * par to totalVsPar on each tour hole, and counts one-stroke tour holes in holesInOne;
     * advanceTour updates bestTour.
     */
    public int holesPlayed;
    public int holesInOne;
    /**
     * Set to 50 on a reset and saved with the record.
     */
    public int heat;
    /**
     * Lowest strokes-minus-par of a finished tour. 200 stands for none, and showStatistics prints
     * a text instead of a number when the value is above 180.
     */
    public int bestTour;
    public int totalVsPar;
    public int perfectTours;
    /**
     * Tour progress: tourCourse is the course, tourHole the next hole to play (0..17) and
     * tourStrokes the strokes taken on each finished hole.
     */
    public int tourCourse;
    public int tourHole;
    public int[] tourStrokes = new int[18];
    /**
     * Raised in advanceTour when a tour on the newest unlocked course ends under par; saved with
     * the record.
     */
    public int coursesUnlocked;
    /**
     * Resume point of a tour hole: the strokes taken so far, a flag that nextTurn sets to 1 and
     * the first stroke, an out-of-bounds reset or a finished hole set to 0, and the 16.16 ball
     * position to restart from.
     */
    public int savedStrokes = 0;
    public int elapsed = 0;
    public int savedX = 0;
    public int savedY = 0;
    private final Random random = new Random();
    /**
     * Static so that any code can end the loop; handleQuestionCommand clears it when the exit
     * question is answered with yes.
     */
    public static boolean running;
    /**
     * One entry per printable byte 32..126. The low three bits are the small-font advance; for the
     * space (entry 0) the bits above them, read as >> 3, give the advance used with anchor 0x10.
     * Entries 0..63 come from data.bin, and initCharWidths then sets 62..94 to 6.
     */
    public static byte[] charWidths = new byte[95];
    /**
     * Per hole, set when drawFrame scores that hole.
     */
    public boolean[] cleared = new boolean[18];
    /**
     * Start offsets into textBuffer of each wrapped line from wrapText, followed by one end
     * offset; drawTextScreen reads each line as the span between two neighbouring entries.
     */
    public int[] lineOffsets = new int[256];
    /**
     * Rows of the current menu, five ints each: [0] the string id (the hole-name index in menu
     * 11), [1] the action number the main menu switches on while a tour is active, [2] the x of
     * the label and [4] its drawText anchor.
     */
    public int[][] menuEntries;
    public int[][] boardCells = new int[9][5];
    public int flipState = 0;
    public int gender;
    /**
     * Shared 2048-byte zero-terminated text: question, notice and statistics texts for wrapText,
     * the numbered labels of the hole list, and the dialogue script once finishHole copies one in.
     * Whatever one screen builds here is overwritten by the next.
     */
    public byte[] textBuffer = new byte[2048];
    /**
     * Scratch for a single line or number: a wrapped line copied out for drawing, scorecard
     * numbers, the intro captions and the next dialogue word being measured.
     */
    public byte[] bufferB = new byte[2048];
    /**
     * Eight-byte scratch for the top-bar numbers and the one-byte scroll markers.
     */
    public byte[] arrowBuffer = new byte[8];
    /**
     * Zero-terminated byte strings by id. drawText and measureText stop at the zero, and
     * decodeString leaves out the last byte.
     */
    public static byte[][] stringTable = null;
    /**
     * holeNames is indexed by level and quoted on the intro card; dialogueTexts holds the nine
     * scripts finishHole chooses from.
     */
    public static byte[][] holeNames = null;
    public static byte[] sharedBytes = null;
    public static byte[][] dialogueTexts = null;
    public long frameStartTime;
    /**
     * Counts updates while the title screen is shown; bit 4 blinks its prompt.
     */
    public int splashPhase;
    /**
     * List state: cursorRow is the first visible row, cursorIndex the selected row (on text
     * screens and the scorecard the first shown line), itemCount the rows or lines in all and
     * visibleRows how many are shown.
     */
    public int cursorRow;
    public int cursorIndex;
    public int itemCount;
    public int visibleRows;
    /**
     * String id of the screen title; -1 draws none.
     */
    public int titleId;
    /**
     * drawScorecard adds 6 pixels for the scroll markers when the list has more rows than this;
     * every screen that sets it sets 9.
     */
    public int ballX;
    /**
     * Decremented towards 0 by each list painter and reset to 0 by each screen setup.
     */
    public int ballY;
    /**
     * The mode written by setMode's first argument. paint, keyPressed and commandAction all switch
     * on it: 24 is play, 0 the splash, 2 the title, 26 the scorecard, 27 the dialogue scene, 111
     * to 114 the hole intro and loading, and 28 a pause in which keys are ignored.
     */
    public int activeMenuId;
    public int angle;
    /**
     * Play state used by updateFrame, handleKey and drawFrame: 1 placing the ball, 2 aiming, 3 the
     * power meter, 4 the swing, 5/6 too many strokes, 7/8 ball reset, 9/10 a change of player, 20
     * rolling, 21..23 an animated move, 30 the fast roll, 32/33 its rewind, 40 hole finished, 50
     * the hint flyover, 60..63 the pause before a move, 90 an overlay; 100 plus a state is its
     * look-around view.
     */
    public int state;
    /**
     * Ticks in the current state; updateFrame adds one per tick outside state 90, and most
     * transitions set it back to 0.
     */
    public int modeTimer;
    /**
     * Ball drawing choice: 0 shows the rolling frames picked by spin, 1..3 the fixed frames 4..6
     * during the pause, and 4 or more draws no ball.
     */
    public int facing;
    /**
     * Hold counter for turning: it grows while a turn key is held, which speeds the turn, and
     * clearInput zeroes it when the key is released.
     */
    public int frame;
    /**
     * 16.16 factor set to 49152 (0.75) by loadHole. The look-ahead turns its scan distance into
     * the dotted line length with it: a scan ending at 101 gives 101 * 49152 >> 16 = 75.
     */
    public int fixedScale;
    /**
     * Length of the dotted aim line, kept at 35 or more; lastLookAhead keeps the value before that
     * minimum, and drawFrame mirrors the golfer while it is 13 or less.
     */
    public int choiceCount;
    public int lastLookAhead;
    /**
     * Selects the command handler in dispatchCommand; each show method sets it.
     */
    public int currentScreen;
    /**
     * In state 3 the clock value when the power meter started; otherwise the modeTimer value that
     * the pause in state 63 hands on.
     */
    public int aimDirection;
    /**
     * State entered when the pause in state 63 ends: 21 or 22 for an animated move, 40 for the end
     * of the hole.
     */
    public int flingMode;
    /**
     * Set when the player moves or turns; updateBanner shows a different hint once it is set.
     */
    public int moved;
    /**
     * Ball velocity and position in 16.16 pixels on the 256 by 256 course map; updateFrame clamps
     * the position to 0..16777215, just under 256 pixels.
     */
    public int velocityX;
    public int velocityY;
    public int posX;
    public int posY;
    /**
     * Grows with the squared speed while rolling; bits 16 and 17 pick one of four 4-pixel ball
     * frames.
     */
    public int spin;
    public int teeX = 0;
    public int teeY = 0;
    /**
     * Course rectangle in pixels, unpacked by loadHole; the camera and the look-around scroll are
     * clamped inside it.
     */
    public int boundsMinX;
    public int boundsMaxX;
    public int boundsMinY;
    public int boundsMaxY;
    /**
     * Hint flyover path: waypointCount points of the 16 read by loadHole, in course pixels.
     */
    public int waypointCount;
    public int[] waypointXs = new int[16];
    public int[] waypointYs = new int[16];
    /**
     * Flyover point in 16.16 pixels, moving towards waypoint waypointIndex.
     */
    public int previewX;
    public int previewY;
    public int waypointIndex = 0;
    /**
     * Flyover step, the low 16 bits of the header word whose high half is animLength.
     */
    public int stepSize;
    /**
     * prevX/prevY are where an animated move starts and lastX/lastY where it ends; states 21..23
     * slide the ball between them.
     */
    public int prevX;
    public int prevY;
    public int lastX;
    public int lastY;
    /**
     * Ticks of the animated move, at least 8.
     */
    public int flingDuration;
    /**
     * Strokes on the current hole for the current player; 10 or more ends the hole through states
     * 5 and 6.
     */
    public int hitCount;
    /**
     * Counts completed animation cycles, 0..255.
     */
    public int tick;
    /**
     * animLength is the step count of the sprite animation cycle from the hole file; animPhase the
     * milliseconds into the cycle, back at 0 at its end, and sprites step to their next frame on
     * the pass where it is 0.
     */
    public int animLength;
    public int animPhase;
    /**
     * Camera target (restX/restY, 16.16 pixels of the view's top-left) and the eased position
     * (smoothX/smoothY) that becomes cameraX/cameraY2.
     */
    public int smoothX;
    public int smoothY;
    public int restX;
    public int restY;
    /**
     * Current view rectangle. Play uses resetBounds' 176 by 184 at y 8, while overlays set their
     * own; the saved copies keep the play rectangle so an overlay can redraw the game beneath it
     * and play can return to it.
     */
    public int boxX;
    public int savedBoxX;
    public int boxY;
    public int savedBoxY;
    public int boxWidth;
    public int savedBoxWidth;
    public int boxHeight;
    public int savedBoxHeight;
    /**
     * drawFrame draws the top bar only while this is not 1; resetBounds sets it to 0.
     */
    public int cameraY;
    /**
     * Look-ahead and dotted-line settings fixed by loadHole: bufferSize caps the sideways probe
     * offset, chunkSize widens it each step, minLayer and maxLayer are the start and step of the
     * scan distance, dotStep the first dot and chunkShift the dot spacing.
     */
    public int bufferSize;
    public int chunkSize;
    public int minLayer;
    public int maxLayer;
    public int dotStep;
    public int chunkShift;
    /**
     * Where the golfer stands: set at the swing and at a change of player, and where a frame
     * effect 2 puts the ball back.
     */
    public int anchorX;
    public int anchorY;
    /**
     * Hole physics from the hole file: bounceDamping scales velocity after a bounce and
     * rollDamping each substep, both as 16.16 factors, powerScale scales the swing, and cameraW
     * and cameraH are the two slope strengths blended by a slope cell's low nibble.
     */
    public int bounceDamping;
    public int rollDamping;
    public int powerScale;
    public int cameraW;
    public int cameraH;
    /**
     * courseIndex picks the cNN files and currentLevel the hole (0..17), which indexes holePars,
     * holeNames and the score arrays.
     */
    public int courseIndex;
    public int currentLevel;
    public int bonusState;
    /**
     * Number of the yes/no question on screen; handleQuestionCommand switches on it.
     */
    public int question;
    /**
     * Layout chosen in the round menu: 0 three random holes, 1 six random holes, 2 the first nine,
     * 3 the last nine, 4 all eighteen.
     */
    public int roundKind;
    public int stateBeforeMenu;
    /**
     * 1 tour, 2 round, 4 practice; afterHole decides what follows a hole by this value.
     */
    public int playMode;
    public boolean twoPlayers;
    /**
     * Overlay flags: inGameMenu while a menu covers a paused hole, controlsShown while the
     * controls text does, helpVisible decides where the reset notice returns to.
     */
    public boolean inGameMenu;
    public boolean controlsShown;
    public boolean helpVisible;
    public int levelTime;
    /**
     * System time of the last 30 ms update; the power meter's phase is measured against it.
     */
    public long clock;
    /**
     * Milliseconds since the last update, fixed to 30 once an update runs, which the flyover's
     * step uses.
     */
    public int frameDelta;
    /**
     * Real milliseconds of the last update, added to animPhase so animations keep real time.
     */
    public int animSpeed;
    /**
     * 256 entries for a full turn, read from data.bin; cosine and sine mask the angle to 8 bits.
     */
    public short[] cosTable = new short[256];
    /**
     * Holes of the round in order, ended by -1 when fewer than 18; the scorecard, nextRoundHole
     * and confirmSelection read it.
     */
    public int[] roundHoles = new int[18];
    /**
     * Strokes per hole of each side; 0 means not played, and the scorecard prints a dash for it.
     */
    public int[] player1Scores = new int[18];
    public int[] player2Scores = new int[18];
    /**
     * 0 or 1; saveState and restoreState pick the slot by it, and with two players loadImages
     * picks the golfer by it.
     */
    public int currentPlayer = 0;
    public int slot0AimStage;
    public int slot1AimStage;
    public int brickCols;
    public int slot1X;
    public int slot0Y;
    public int slot1Y;
    public int slot0Angle;
    public int slot1Angle;
    public int slot0Strokes;
    public int slot1Strokes;
    /**
     * Four redraw flags; [0] is the top bar with hole, par and strokes, [1] the bottom bar.
     */
    public byte[] dirtyFlags = null;
    /**
     * String id of the bottom-bar hint; 0 or less shows none.
     */
    public int bannerIndex;
    /**
     * Ring of the last 64 ball positions in whole pixels, written during the fast roll and walked
     * back by the rewind.
     */
    public int[] trailX = null;
    public int[] trailY = null;
    /**
     * fadeStep is the ring's next write slot and fadeTarget how many steps were recorded; the
     * rewind caps it at 64.
     */
    public int fadeStep;
    public int fadeTarget;
    /**
     * Image slots by index: 0 and 1 the large and small fonts, 3 the menu cursor, 4 the intro
     * background, 5 the postcard, 6 and 7 the golfer and its outline, 8 the power meter, 9 the
     * arrows, 11 the splash logo and later the power marker, 12 the flag, 13 the ball, 14 the bar
     * strip, 15 the course image. The dialogue scene reuses 7 to 10 for its own pictures.
     */
    private Image[] images = null;
    /**
     * Sprite tile images of the hole, reached through drawClippedImage with bit 0x1000 in the
     * index.
     */
    private Image[] tileImages = null;
    public int heldKey;
    /**
     * Host passed to the constructor; the Display comes from it, and run calls destroyApp and
     * notifyDestroyed on it when the loop ends.
     */
    public static MG midletHost;
    /**
     * The pair last passed to setSoftKeys; handleListKey, handleTextKey and handleScorecardKey
     * send savedRightCommand as the FIRE command.
     */
    private Command primaryCommand = null;
    private Command savedRightCommand = null;
    /**
     * Soft keys that were in force when the controls text opened during play, put back when it
     * closes.
     */
    private Command pendingLeftCommand = null;
    private Command pendingRightCommand = null;
    private Command menuCommand;
    private Command viewCommand;
    private Command exitCommand;
    private Command selectCommand;
    private Command backCommand;
    private Command noCommand;
    private Command continueCommand;
    private Command resetCommand;
    private Command okCommand;
    private Command yesCommand;
    private Command skipSceneCommand;
    /**
     * Six music tracks (0 menus, 1 course, 2..5 result jingles) and nine effect slots, of which
     * 2..5 never get a player.
     */
    public Player[] musicPlayers = null;
    private Player[] sfxPlayers = null;
    /**
     * Par of each hole, indexed by level; the top bar, the intro, scoring and the tour result read
     * it.
     */
    public static int[] holePars = new int[18];
    /**
     * True when the hole's bounds are larger than the 176 by 184 view; look-around and the view
     * soft key need it.
     */
    private boolean canLookAround = false;
    private long pauseStart;
    private boolean pausedByHide = false;
    private int musicToResume = -1;
    public short cameraX;
    public short cameraY2;
    public boolean cameraReady=false;
    private boolean errorLogged = false;
    private final Image backgroundImage = loadImage("menuBackground.png");
    public int lastKey = -1;
    public int loopingMusic = -1;
    public MusicThread musicThread = new MusicThread();

    /* Background worker that hands a queued value to startTrack. */
    public final class MusicThread extends Thread {
        public int pending; public Object lock;
        public boolean stopped;
        { this.pending = -1; this.lock = new Object(); start(); }
		public final void run() {
            while (!this.stopped) {
                synchronized (this) {
                    try { this.wait(); } catch (Exception e) {}
                    if (this.pending != -1)
                        GameCore.this.startTrack(this.pending);
                    this.pending = -1;
                }
            }
        }
		public final synchronized void wake() { this.notify(); }
    }

    private boolean exitRequested = false;
    public Brick[] bricks;
    public Ball[] balls;
    public Wall[] walls;
    public Edge[] edges;
    public Edge[] curves;
    public Vertex[] points;
    public FrameSize[] frames;
    public Animation[] animations;
    public SpriteInfo[] sprites;
    public Bullet[] bullets;
    public int edgeCount;
    public int curveCount;
    public int pointCount;
    public int spriteCount;
    public int bulletCount;
    public int animCount;
    public int frameCount;
    public int wallCount;
    public int ballCount;
    public byte[] levelData;
    public int[] colors;
    public byte[] paletteBytes;
    public byte[] collisionMap = null;
    public byte[] cellShades = null;
    public int[] divTable = new int[512];
    public short holeCourse = -1;
    public boolean cancelled = false;
    public int posX2;
    public int posY2;
    public int lineIndex;
    public int[] lineStarts = new int[8];
    public byte[] lineText = null;
    public int canvasOffsetX;
    public int canvasOffsetY;
    public int sceneWidth;
    public int sceneHeight;
    private boolean toggle = false;
    public int loadStep;
    public boolean choiceSelected;
	public Hashtable resourceIndex = null;
	public byte[] resourceData = null;

    public final void addCommand(Command c) {
        if(c.getPriority()==1) { leftCommand=c; return; }
        rightCommand=c;
    }

    public final void removeCommand(Command c) {
        if(c==leftCommand) leftCommand=null;
        else if(c==rightCommand) rightCommand=null;
        commandsChanged=true;
    }

    public final void setCommandListener(CommandListener l) { commandListener=l;}

    private void drawSoftKeys(Graphics g) {
    	if(leftCommand==null&&rightCommand==null&&!commandsChanged) return;
        g.setClip(0,200,176,20);
        g.setColor(48,103,34);
        g.fillRect(0,200,176,20);
        g.setColor(0);
        g.drawLine(0,200,176,200);
        if(leftCommand!=null)  drawText(g,LocaleStrings.toBytes(leftCommand.getLabel()),4,204,34);
        if(rightCommand!=null)
        	drawText(g,LocaleStrings.toBytes(rightCommand.getLabel()),172,204,36);
    }

    private boolean handleSoftKey(int keyCode) {
        switch(keyCode) {
            case -6:
                if(leftCommand==null) return false;
                String lLabel=leftCommand.getLabel();
                if(lLabel.equals("")) return false;
                try { commandListener.commandAction(leftCommand,this); return true; }
                catch(Exception e) { return false; }
            case -7:
                if(rightCommand==null) return false;
                String rLabel=rightCommand.getLabel();
                if(rLabel.equals("")) return false;
                try { commandListener.commandAction(rightCommand,this); return true; }
                catch(Exception e) { return false; }
        }
        return false;
    }

    private int nextRandom() { return random.nextInt()<<1>>>1;}
    public final void clearSoftKeys() {
        if (this.primaryCommand != null) {
            removeCommand(this.primaryCommand);
        }
        if (this.savedRightCommand != null) {
            removeCommand(this.savedRightCommand);
        }
        this.primaryCommand = null;
        this.savedRightCommand = null;
    }
    
    public final void setSoftKeys(Command leftCommand, Command rightCommand) {
        if (leftCommand != this.primaryCommand || rightCommand != this.savedRightCommand) {
            if (this.primaryCommand != null) {
                removeCommand(this.primaryCommand);
            }
            if (this.savedRightCommand != null) {
                removeCommand(this.savedRightCommand);
            }
            this.primaryCommand = leftCommand;
            this.savedRightCommand = rightCommand;
            if (this.primaryCommand != null) {
                addCommand(this.primaryCommand);
            }
            if (this.savedRightCommand != null) {
                addCommand(this.savedRightCommand);
            }
        }
    }
    
    public final void setMode(int stage,int itemsNum) { this.activeMenuId = stage; }

    public GameCore(MG ref) throws Exception {
        super();
        setFullScreenMode(true);
        setMode(28, 28);
        midletHost = ref;
        this.display = Display.getDisplay(ref);
        init();
    }

    public final void init() {
        setMode(28,28);
        LocaleStrings.getString(0);
        this.images=new Image[16];
        loadLogo();
        this.dirtyFlags = new byte[4];
        this.trailX = new int[64];
        this.trailY = new int[64];

        try {
            InputStream in;
            (in=getClass().getResourceAsStream("/data.bin")).read(charWidths, 0, 64);
            initCharWidths();
            for (int i = 0; i < 256; i++)
                this.cosTable[i] = (short)(in.read() | in.read() << 8);
    
            in.close();
            InputStream div = this.getClass().getResourceAsStream("/divtab16.bin");
            for (int i = 0; i < 512; i++) {
                int lo = div.read();
                int hi = div.read();
                this.divTable[i] = lo | (hi << 8);
            }
            div.close();
            // In this class running is set only after every table has loaded, and run() loops
            // only while it is true, so a failed load ends the game loop on its first check.
            running = true;
        } catch (Exception ex) { }

        this.menuCommand=new Command(decodeString(69),Command.BACK,0);
        this.viewCommand=new Command(decodeString(70),Command.SCREEN,1);
        this.exitCommand=new Command(decodeString(7),Command.EXIT,0);
        this.selectCommand =new Command(decodeString(8),Command.OK,1);
        this.backCommand =new Command(decodeString(9),Command.BACK,0);
        this.noCommand =new Command(decodeString(67),Command.CANCEL,0);
        this.continueCommand =new Command(decodeString(68),Command.OK,1);
        this.resetCommand =new Command(decodeString(38),Command.OK,1);
        this.okCommand =new Command(decodeString(37),Command.CANCEL,0);
        this.yesCommand =new Command(decodeString(34),Command.OK,1);
        this.nextCommand =new Command(decodeString(33),Command.SCREEN,1);
        this.skipSceneCommand =new Command(decodeString(33),Command.BACK,0);
        this.commandListener=this;
        loadMusicPlayers();
        System.gc();
        resetGame(false);
        showSplash();
    }

    public static final void initCharWidths()
    { for(int i=62;i<=94;i++) charWidths[i]=6;}

    private void loadMusicPlayers() {
        this.musicPlayers = new Player[6];
        this.sfxPlayers = new Player[9];
        try {
            this.musicPlayers[0] = Manager.createPlayer(getClass().getResourceAsStream("/ui_track.mid"),"audio/midi"); this.musicPlayers[0].realize(); this.musicPlayers[0].addPlayerListener(this);
            this.musicPlayers[1] = Manager.createPlayer(getClass().getResourceAsStream("/c0.mid"),"audio/midi"); this.musicPlayers[1].realize(); this.musicPlayers[1].addPlayerListener(this);
            this.musicPlayers[2] = Manager.createPlayer(getClass().getResourceAsStream("/h1.mid"),"audio/midi"); this.musicPlayers[2].realize(); this.musicPlayers[2].addPlayerListener(this);
            this.musicPlayers[3] = Manager.createPlayer(getClass().getResourceAsStream("/up.mid"),"audio/midi"); this.musicPlayers[3].realize(); this.musicPlayers[3].addPlayerListener(this);
            this.musicPlayers[4] = Manager.createPlayer(getClass().getResourceAsStream("/op.mid"),"audio/midi"); this.musicPlayers[4].realize(); this.musicPlayers[4].addPlayerListener(this);
            this.musicPlayers[5] = Manager.createPlayer(getClass().getResourceAsStream("/p.mid"),"audio/midi"); this.musicPlayers[5].realize(); this.musicPlayers[5].addPlayerListener(this);
            this.sfxPlayers[0] = Manager.createPlayer(getClass().getResourceAsStream("/balldrop.wav"),"audio/x-wav"); this.sfxPlayers[0].realize(); this.sfxPlayers[0].addPlayerListener(this);
            this.sfxPlayers[1] = Manager.createPlayer(getClass().getResourceAsStream("/ballhitwall.wav"),"audio/x-wav"); this.sfxPlayers[1].realize(); this.sfxPlayers[1].addPlayerListener(this);
            this.sfxPlayers[6] = Manager.createPlayer(getClass().getResourceAsStream("/ballwarp.wav"),"audio/x-wav"); this.sfxPlayers[6].realize(); this.sfxPlayers[6].addPlayerListener(this);
            this.sfxPlayers[7] = Manager.createPlayer(getClass().getResourceAsStream("/balltunnel.wav"),"audio/x-wav"); this.sfxPlayers[7].realize(); this.sfxPlayers[7].addPlayerListener(this);
            this.sfxPlayers[8] = Manager.createPlayer(getClass().getResourceAsStream("/ballhit.wav"),"audio/x-wav"); this.sfxPlayers[8].realize(); this.sfxPlayers[8].addPlayerListener(this);
            this.sfxPlayers[2] = null; this.sfxPlayers[3] = null; this.sfxPlayers[4] = null; this.sfxPlayers[5] = null;
        } catch(Exception e) { System.out.println(e.toString()); }
    }

    /* Remaps the packed character codes of the string table into the upper Latin-1 range. */
    private String decodeString(int index) {
        char[] chars=new char[(stringTable[index].length-1)];
        (new String(stringTable[index],0,stringTable[index].length-1)).getChars(0,stringTable[index].length-1,chars,0);
        for(int i=0;i<chars.length;i++) {
    		int c;
            if((c=chars[i])==1) c=193;
            if(c>=94&&c<=126) { if(c==98) c=195; else c=c-94+191;}
            chars[i]=(char)c;
        }
        return new String(chars);
    }

    public final int writeString(String txt,byte[] buffer,int offset) {
        for(int i=0;i<txt.length();i++) buffer[offset+i]=(byte)txt.charAt(i);
        buffer[offset+txt.length()]=0;
        return offset+txt.length();
    }

    public final int copyString(byte[] source,byte[] target,int offset) {
    	int i = 0;
        while(source[i]!=0) target[offset+i]=source[i++];
        target[offset+i]=0;
        return offset+i;
    }

    public final int writeDecimal(int num,byte[] buffer,int position) {
        int count=0;
        int absNum=(num>=0?num:-num);
        do {
            int digit=absNum%10;
            absNum=absNum/10;
            buffer[position+count]=(byte)(digit+48);
            count++;
        } while(absNum!=0);
        if(num<0) buffer[position+count++]=45;
        int start=position;
        int end=position+count-1;
        for(int i=start;i<end;i++,end--) {
            byte temp=buffer[end];
            buffer[end]=buffer[i];
            buffer[i]=temp;
        }
        buffer[position+count]=0;
        return position+count;
    }

    public final void commandAction(Command c, Displayable d) {
        if(activeMenuId==111||activeMenuId==114) return;
    	switch(activeMenuId)
        {
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
            case 10:
            case 11:
            case 13:
            case 22:
            case 23:
            case 25:
                dispatchCommand(c);
                repaint();
                break;
            case 12:
                handleStatisticsScreenCommand(c);
                repaint();
                break;
            case 14:
            case 15:
            case 16:
            case 18:
            case 19:
            case 20:
            case 21:
                handleTextScreenCommand(c);
                repaint();
                break;
            case 24:
            	handlePlayCommand(c);
            	break;
            case 26:
                handleScorecardCommand(c);
                repaint();
                break;
            case 27:
            	handleDialogueCommand(c);
            	break;
            default:
            	break;
        }
        repaint();
        serviceRepaints();
    }
 
    public final void keyPressed(int keyCode) {
        handleSoftKey(keyCode);
        if(activeMenuId==111||activeMenuId==114||activeMenuId==28) return;
        int gameAction;
        if((gameAction=getGameAction(keyCode))!=Canvas.UP&&gameAction!=Canvas.DOWN&&gameAction!=Canvas.LEFT&&gameAction!=Canvas.RIGHT&&gameAction!=Canvas.FIRE) gameAction=keyCode;
        switch(activeMenuId)
        {
            case 0:
                if(splashSkippable)
                {
                	showTitleScreen();
                	repaint();
                	return;
                }
                break;
            case 2:
	            handleTitleKey();
	            repaint();
	            return;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
            case 10:
            case 11:
            case 13:
            case 22:
            case 23:
            case 25:
            	 switch(keyCode)
                 {
	            	case Canvas.KEY_NUM1: case Canvas.KEY_NUM2: case Canvas.KEY_NUM3:
	                case Canvas.KEY_NUM4: case Canvas.KEY_NUM5: case Canvas.KEY_NUM6:
	                case Canvas.KEY_NUM7: case Canvas.KEY_NUM8: case Canvas.KEY_NUM9:
	                    handleListKey(keyCode); return;
	                default: handleListKey(gameAction); return;
	            }
            case 14:
            case 15:
            case 16:
            case 18:
            case 19:
            case 21:
        		handleTextKey(gameAction);
        		return;
            case 24: 
                switch(keyCode)
                {
                    case Canvas.KEY_NUM1: case Canvas.KEY_NUM2: case Canvas.KEY_NUM3: case Canvas.KEY_NUM4:
                    case Canvas.KEY_NUM6: case Canvas.KEY_NUM7: case Canvas.KEY_NUM8: case Canvas.KEY_NUM9:
                        handleKey(keyCode); return;
                    default: handleKey(gameAction); return;
                }
            case 26: handleScorecardKey(gameAction); return;
        	case 27:
                if(keyCode==-7) {state=100; return;}
                break;
            case 111:
                confirmSelection(keyCode);
                repaint();
                break;
            default:
                break;
        }
    }

    public final void keyReleased(int keyCode) 
    { if(activeMenuId==24) clearInput(toGameAction(keyCode));}
    
    public final void keyRepeated(int keyCode) {keyPressed(keyCode);}
    public final void resetInputState() { frame = 0; heldKey=65535;}
 
    public final void hideNotify() {
        resetInputState();
        // The hide counts as a pause only during play and when the left soft key is not
        // continueCommand.
        if(activeMenuId==24&&primaryCommand!=continueCommand) pausedByHide=true;
        // The looping track is remembered while hidden and restarted through playMusic in
        // showNotify.
        musicToResume=loopingMusic;
        stopMusic();
    }

    public final void showNotify() {
        resetInputState();
        loopingMusic=musicToResume;
        musicToResume=-1;
        if(loopingMusic!=-1) playMusic(loopingMusic);
    }
	
	public final void run() {
        while(running) {
            if(!isShown()) resetInputState();
            long time = System.currentTimeMillis();
            frameDelta=(int)(time-clock);
            if(frameDelta<=0||frameDelta>10000) frameDelta=30;
            if(activeMenuId==114) { cancelled=false; loadHole();}
            if(frameDelta>=30) {
                clock=time;
                animSpeed=frameDelta;
                frameDelta=30;
                if(activeMenuId==24) updateFrame();
                else if(activeMenuId==27) tickDialogue();
                else if(activeMenuId==2) tickTitleScreen();
                else if(activeMenuId==0) checkSplashTimeout();
            }
            try { Thread.sleep(10); } catch (Exception e) { System.out.println("Exception er: "+e); }
            repaint();
            serviceRepaints();
        }
        stopMusic();
        try { musicThread.stopped = true; musicThread.wake(); midletHost.destroyApp(true); }
        catch(Exception _ex){ return;}
       	finally {midletHost.notifyDestroyed();}
    }

    public final void resetGame(boolean force) {
        // Unless forced, loadData decides whether progress is wiped; saveData runs either
        // way.
        if(!force) force=loadData();
        if(force) {
            tourActive=false; musicOn=true; soundOn=false; vibrationOn=true; hintsOn=true; bestTour=200; heat=50;
            holesInOne=0; totalVsPar=0; holesPlayed=0; perfectTours=0; avatarMode=0; gameType=0; tourCourse=0; tourHole=0;
        	tourActive=false; elapsed=0; savedX=0; savedStrokes=0; savedY=0;
            for(int i=0; i<18; i++) tourStrokes[i]=0;
        }
        saveData();
    }

	public final void setBanner(int stage) { this.bannerIndex=stage; this.dirtyFlags[1]=1; }

    public final void clearInput(int i) {
        frame = 0;
        heldKey = 65535;
    }
    public boolean dirty;
    public int[] cosTable2 = new int[256];
    public int canGoBack;
    public int slot0X;

    public final void updateBanner() {
        switch (state) {
            case 1 -> {
                if (moved != 0) {
                    setBanner(73);
                    resetBounds();
                    return;
                }
                setBanner(71);
                resetBounds();
                return;
            }
            case 2 -> {
                if (moved != 0) {
                    setBanner(72);
                    resetBounds();
                    return;
                }
                setBanner(79);
                resetBounds();
                return;
            }
            case 3 -> {
                setBanner(72);
                resetBounds();
                return;
            }
            case 4, 20 -> {
                setBanner(-1);
                resetBounds();
                return;
            }
            case 50 -> {
                setBanner(78);
                resetBounds();
                return;
            }
            default -> {
                if (state > 100 && state < 200) {
                    setBanner(74);
                }
            }
        }
    }

    public final int moveBall() {
        int i = 0;
        int i1 = 0;
        // Speed squared in units of velocity >> 8. Each threshold is a doubled speed (512, 1024,
        // 2048, 4096) and doubles the passes, from 1 up to 16. Example: velocityX = 1536 << 8 gives
        // 2359296, so i1 = 2 and four passes run.
        int i2 = (velocityX >> 8) * (velocityX >> 8) + (velocityY >> 8) * (velocityY >> 8);
        // faster movement is split into more sub-steps
        if (i2 >= 262144) {
            i1 = 1;
        }
        if (i2 >= 1048576) {
            i1 = 2;
        }
        if (i2 >= 4194304) {
            i1 = 3;
        }
        if (i2 >= 16777216) {
            i1 = 4;
        }
        for (int j = 0; j < (1 << i1); j++) {
            i |= moveStep(i1);
        }

        if (i != 0 && state != 60 && state != 32 && state != 30) {
            playSoundEffect(1);
        }
        return i;
    }

    public final int isStuck() {
        int i = posX;
        int j = posY;
        velocityX = velocityY = 0;
        moveStep(255);
        if (i == posX && j == posY) {
            velocityX = velocityY = 0;
            return 1;
        }
        return 0;
    }

    public final int abs(int i) {
        if (i < 0) {
            return -i;
        } else {
            return i;
        }
    }

    /**
     * Slot 0 keeps its stroke count in slot0Strokes and slot 1 in slot1Strokes. nextTurn reads
     * these as the per-slot counts.
     */
    public final void saveState() {
        if (currentPlayer == 0) {
            slot0X = posX;
            slot0Y = posY;
            slot0Angle = angle;
            slot0Strokes = hitCount;
            return;
        }
        slot1X = posX;
        slot1Y = posY;
        slot1Angle = angle;
        slot1Strokes = hitCount;
    }

    public final void restoreState() {
        if (currentPlayer == 0) {
            posX = slot0X;
            posY = slot0Y;
            angle = slot0Angle;
            hitCount = slot0Strokes;
        } else {
            posX = slot1X;
            posY = slot1Y;
            angle = slot1Angle;
            hitCount = slot1Strokes;
        }
        dirtyFlags[0] = 1;
    }

    /**
     * slot0AimStage (slot 0) and slot1AimStage (slot 1) track progress. 0 means first aim: state 1,
     * going back allowed. 1 means aimed before: straight to state 2. nextTurn sets 2 when the
     * hole is done, and resetBall clears the current slot's value.
     */
    public final void beginAim() {
        if (currentPlayer == 1) {
            if (slot1AimStage != 0) {
                state = 2;
                canGoBack = 0;
            } else {
                state = 1;
                canGoBack = 1;
                slot1AimStage = 1;
            }
        } else if (slot0AimStage != 0) {
            state = 2;
            canGoBack = 0;
        } else {
            state = 1;
            canGoBack = 1;
            slot0AimStage = 1;
        }
        setSoftKeys(menuCommand, canLookAround ? viewCommand : null);
        if (musicOn) {
            playMusic(1);
        }
    }

    public final void loadImages() {
        // avatarMode 0 picks at random, 2 forces gender 0 and anything else gender 1. twoPlayers
        // overrides this with the current slot.
        if (avatarMode == 0) {
            gender = nextRandom() & 1;
            if (gender < 0) {
                gender = 1;
            }
        } else if (avatarMode == 2) {
            gender = 0;
        } else {
            gender = 1;
        }

        if (twoPlayers) {
            gender = currentPlayer;
        }
        images[6] = null;
        images[7] = null;
        images[8] = null;
        images[9] = null;
        images[10] = null;
        images[11] = null;
        images[12] = null;
        images[13] = null;
        collectGarbage();
        try {
            if (gender != 0) {
                images[6] = Image.createImage("/ingame_avatar_male.png");
                images[7] = Image.createImage("/ingame_avatar_male_outline.png");
            } else {
                images[6] = Image.createImage("/ingame_avatar_female.png");
                images[7] = Image.createImage("/ingame_avatar_female_outline.png");
            }

            images[8] = Image.createImage("/game_power.png");
            images[9] = Image.createImage("/game_arrows.png");
            images[10] = Image.createImage("/game_m.png");
            images[11] = Image.createImage("/p.png");
            images[12] = Image.createImage("/game_flag.png");
            images[13] = Image.createImage("/ball.png");

        } catch (Exception exception) {
            System.out.println(exception);
        }
    }

    /**
     * On a tour, progress is saved first. With two players the current slot is then stored and
     * play switches to the other slot, unless that slot is done (flag 2) or has reached ten strokes.
     */
    public final void nextTurn() {
        if (playMode == 1) {
            savedStrokes = hitCount;
            savedX = posX;
            savedY = posY;
            elapsed = 1;
            tourActive = true;
            saveData();
        }

        if (!twoPlayers) {
            return;
        }

        saveState();

        if (currentPlayer == 0) {
            if (slot1AimStage == 2 || slot1Strokes >= 10) {
                return;
            }
            currentPlayer = 1;
            // State 40 marks the hole done for this slot and picks a score sound: 2 for one
            // stroke, 3 below par, 5 at par, 4 above. currentLevel must be within
            // 0..17.
            if (state == 40) {
                slot0AimStage = 2;
                if (hitCount == 1) {
                    playMusic(2);
                } else if (hitCount < holePars[currentLevel]) {
                    playMusic(3);
                } else if (hitCount == holePars[currentLevel]) {
                    playMusic(5);
                } else {
                    playMusic(4);
                }
            }
            state = 9;
            restoreState();
            try {
                images[6] = null;
                images[7] = null;
                System.gc();
                // With two players, gender started equal to currentPlayer, so this loads the other
                // slot's avatar.
                if (gender != 0) {
                    images[6] = Image.createImage("/ingame_avatar_female.png");
                    images[7] = Image.createImage("/ingame_avatar_female_outline.png");
                } else {
                    images[6] = Image.createImage("/ingame_avatar_male.png");
                    images[7] = Image.createImage("/ingame_avatar_male_outline.png");
                }
            } catch (Exception exception) {
            }
            return;
        }
        if (slot0AimStage == 2 || slot0Strokes >= 10) {
            return;
        }
        currentPlayer = 0;
        if (state == 40) {
            slot1AimStage = 2;
            if (hitCount == 1) {
                playMusic(2);
            } else if (hitCount < holePars[currentLevel]) {
                playMusic(3);
            } else if (hitCount == holePars[currentLevel]) {
                playMusic(5);
            } else {
                playMusic(4);
            }
        }
        restoreState();
        try {
            images[6] = null;
            images[7] = null;
            System.gc();
            if (gender == 1) {
                images[6] = Image.createImage("/ingame_avatar_male.png");
                images[7] = Image.createImage("/ingame_avatar_male_outline.png");
            } else {
                images[6] = Image.createImage("/ingame_avatar_female.png");
                images[7] = Image.createImage("/ingame_avatar_female_outline.png");
            }
        } catch (Exception exception) {
        }
        if (state != 50) {
            state = 9;
        }
    }

    // bitwise integer square root
    public final int integerSqrt(long i) {
        int j = 0;
        if (i >= 1073741824L) {
            i -= 1073741824L;
            j = 32768;
        }
        for (byte byte0 = 14; byte0 > 0; byte0--) {
            int k = j + (1 << byte0 - 1) << byte0 + 1;
            if (i >= k) {
                i -= k;
                j |= 1 << byte0;
            }
        }

        if (i > j << 1) {
            j |= 1;
        }
        return j;
    }

    public final void beginFling(int mode, int direction) {
        if (state == 30 && mode == 40) {
            state = 32;
            return;
        }
        state = 60;
        flingMode = mode;
        aimDirection = direction;
    }

    public final int cosine(int i) {
        return cosTable[i & 255] << 1;
    }

    public final int sine(int i) {
        return cosTable[i + 64 & 255] << 1;
    }

    public final void applyMotion(int i) {
        prevX = posX;
        prevY = posY;

        if ((bricks[i].kind & 1) == 0) {
            posX = 0;
        }
        if ((bricks[i].kind & 2) == 0) {
            posY = 0;
        }

        if ((bricks[i].kind & 4) == 0 && (bricks[i].kind & 0x100) == 0) {
            velocityX = 0;
        }
        if ((bricks[i].kind & 8) == 0 && (bricks[i].kind & 0x200) == 0) {
            velocityY = 0;
        }

        if ((bricks[i].kind & 0x10) != 0) {
            velocityX = -velocityX;
        }
        if ((bricks[i].kind & 32) != 0) {
            velocityY = -velocityY;
        }

        if ((bricks[i].kind & 0x100) != 0) {
            // Here data is a 16.16 factor: 65536 keeps the velocity and 32768 halves it (velocityX
            // 65536 becomes 256*32768>>8 = 32768).
            velocityX = (velocityX >> 8) * bricks[i].data >> 8;
        } else {
            velocityX += bricks[i].data;
        }
        if ((bricks[i].kind & 0x200) != 0) {
            velocityY = (velocityY >> 8) * bricks[i].extra >> 8;
        } else {
            velocityY += bricks[i].extra;
        }

        posX += bricks[i].x << 16;
        posY += bricks[i].y << 16;

        if (state == 30) {
            resetTrail();
            return;
        }

        if ((bricks[i].kind & 0x80) != 0) {
            playSoundEffect(6);
            return;
        }

        lastX = posX;
        lastY = posY;
        posX = prevX;
        posY = prevY;

        if ((bricks[i].kind & 0x40) != 0) {
            beginFling(22, 0);
            playSoundEffect(7);
            return;
        }

        beginFling(21, 0);
        playSoundEffect(7);
    }

    public final void drawClipped(Graphics g, int sx, int sy, int sw, int sh, int dx, int dy, int dw) {
        if (sx + sw < 0 || sy + sh < 0) {
            return;
        }
        if (sx >= boxWidth || sy >= boxHeight) {
            return;
        }
        if (sx >= 0 && sy >= 0 && sx + sw <= boxWidth && sy + sh <= boxHeight) {
            drawClippedImage(g, sx + 0, sy + 8, sw, sh, dw, dx, dy);
        } else {
            int dl = 0;
            int dt = 0;
            int dr = 0;
            int db = 0;
            if (sx < 0) {
                dl = -sx;
            }
            if (sy < 0) {
                dt = -sy;
            }
            if (sx + sw > boxWidth) {
                dr = sx + sw - boxWidth;
            }
            if (sy + sh > boxHeight) {
                db = sy + sh - boxHeight;
            }
            drawClippedImage(g, sx + 0 + dl, sy + 8 + dt, sw - dl - dr, sh - db - dt, dw, dx + dl, dy + dt);
        }
    }

    public final void resetBounds() {
        boxWidth = 176;
        boxHeight = 23 * 8;
        boxX = 0;
        boxY = 8;
        cameraY = 0;
    }

    public final int toGameAction(int i) {
        switch (i) {
            case -1:
                return Canvas.UP;

            case -2:
                return Canvas.DOWN;

            case -3:
                return Canvas.LEFT;

            case -5:
            case -7:
                return Canvas.FIRE;

            case -4:
                return Canvas.RIGHT;
        }
        return i;
    }

    public final void handleKey(int keyCode) {
        // arrow keys are ignored in state 102
        if (state == 102) {
            switch (keyCode) {
                case Canvas.UP:
                case Canvas.LEFT:
                case Canvas.RIGHT:
                case Canvas.DOWN:
                    return;
                default:
                    break;
            }
        }
        // heldKey remembers the last direction or digit key. 65535 means none, the same value
        // clearInput sets.
        switch (keyCode) {
            case Canvas.UP:
            case Canvas.LEFT:
            case Canvas.RIGHT:
            case Canvas.DOWN:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM9:
                heldKey = keyCode;
                break;
            default:
                heldKey = 65535;
                break;
        }
        switch (keyCode) {
            case Canvas.UP:
            case Canvas.DOWN:
                frame = 0;
                if (state != 2 && state != 102) {
                    break;
                }
                angle += 128;
                break;
            case Canvas.FIRE:
                switch (state) {
                    case 1:
                        state = 2;
                        moved = 0;
                        updateBanner();
                        break;
                    case 2:
                        state = 3;
                        updateBanner();
                        modeTimer = 0;
                        aimDirection = (int) clock;
                        break;
                    case 3: {
                        state = 4;
                        updatePower();
                        int power = this.swingPower;
                        modeTimer = 0;
                        int strength = (power >> 8) * powerScale >> 7;
                        velocityX = (sine(angle) >> 4) * (strength >> 4) >> 8;
                        velocityY = (-cosine(angle) >> 4) * (strength >> 4) >> 8;
                        anchorX = posX;
                        anchorY = posY;
                        canGoBack = 0;
                        playSoundEffect(8);
                        updateBanner();
                        // The stroke is counted after updateBanner. On a tour it is saved at
                        // once, and the first stroke also stores the tee position.
                        hitCount++;
                        if (playMode == 1) {
                            savedStrokes = hitCount;
                            if (hitCount == 1) {
                                elapsed = 0;
                                savedX = teeX;
                                savedY = teeY;
                            }
                            tourActive = true;
                            saveData();
                        }
                        dirtyFlags[0] = 1;
                        break;
                    }
                    case 6:
                        state = 40;
                        nextTurn();
                        // nextTurn may already have moved the state to 9. 39 is used only if it
                        // left 40 as is.
                        if (state == 40) {
                            state = 39;
                        }
                        break;
                    case 8:
                        resetBall(true);
                        setSoftKeys(menuCommand, canLookAround ? viewCommand : null);
                        nextTurn();
                        break;
                    case 10:
                        beginAim();
                        break;
                    case 50:
                        modeTimer = 0;
                        state = 1;
                        if (twoPlayers) {
                            state = 9;
                        }
                        moved = 0;
                        updateBanner();
                        setSoftKeys(menuCommand, canLookAround ? viewCommand : null);
                        break;
                    case 101:
                    case 102:
                    case 103:
                    case 107:
                    case 108:
                        state -= 100;
                        updateBanner();
                        break;
                    default:
                        break;
                }
                break;
            case Canvas.KEY_POUND:
                dirtyFlags[1] = 1;
                break;
            case Canvas.KEY_STAR:
                stateBeforeMenu = state;
                state = 90;
                controlsShown = true;
                stopMusic();
                setMode(28, 14);
                showHelpText();
                break;
            case Canvas.KEY_NUM0:
                switch (state) {
                    case 2:
                        if (canGoBack == 1) {
                            state = 1;
                            moved = 0;
                            updateBanner();
                        }
                        break;
                    case 3:
                        state = 2;
                        moved = 0;
                        updateBanner();
                        break;
                    default:
                        break;
                }
                break;
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM9:
                switch (state) {
                    case 1:
                    case 2:
                    case 3:
                        if (canLookAround) {
                            state += 100;
                            updateBanner();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case Canvas.KEY_NUM5:
                if (state < 100 && state != 20 && state != 4 && canLookAround) {
                    state += 100;
                } else if (state >= 100) {
                    state -= 100;
                }
                updateBanner();
                break;
            default:
                break;
        }
        if (state == 20) {
            resetTrail();
            state = 30;
            updateBanner();
        }
    }

    /**
     * The menu command saves the state in stateBeforeMenu and opens the in-game menu in state 90.
     * The no command acts as key '0'. The continue command acts as FIRE only in states 6, 8 and 10.
     * Any other command toggles the overlay like key 5, but without the canLookAround check.
     */
    public final void handlePlayCommand(Command command) {
        if (command == menuCommand) {
            stateBeforeMenu = state;
            state = 90;
            setMode(28, 25);
            showGameMenu();
            return;
        }
        if (command == noCommand) {
            handleKey(Canvas.KEY_NUM0);
            return;
        }
        if (command == continueCommand) {
            if (state == 6 || state == 8 || state == 10) {
                handleKey(Canvas.FIRE);
                return;
            }
        } else {
            if (state < 100 && state != 20 && state != 4) {
                state += 100;
            } else if (state >= 100) {
                state -= 100;
            }
            updateBanner();
        }
    }

    // power swings with the clock since aiming started
    public final int updatePower() {
        int power = (65536 - abs(cosine((((int) (clock - aimDirection) & 0x7ff) >> 4) + 64)) >> 1) * 270 >> 8;
        if (power < 512) {
            power = 512;
        }
        if (power > 32767) {
            power = 32767;
        }
        // The FIRE handler in state 3 reads the power back from swingPower.
        swingPower = power;
        return power;
    }

    public final void resetTrail() {
        fadeTarget = 0;
        fadeStep = 0;
        for (int i = 0; i < 64; i++) {
            trailX[i] = posX >> 16;
            trailY[i] = posY >> 16;
        }
    }

    public final void resetBall(boolean withMusic) {
        posX = 0;
        posY = 0;
        int count = 0;
        // start at the centre of all edges touching surface 4
        for (int k = 0; k < edgeCount; k++) {
            if (edges[k].backType == 4 || edges[k].frontType == 4) {
                posX += points[edges[k].from].x;
                posY += points[edges[k].from].y;
                posX += points[edges[k].to].x;
                posY += points[edges[k].to].y;
                count += 2;
            }
        }
        if (count != 0) {
            posX = (posX << 16) / count;
            posY = (posY << 16) / count;
        }
        // The first shot on a tour copies this tee position into savedX/savedY.
        teeX = posX;
        teeY = posY;
        velocityX = 0;
        velocityY = 0;
        for (int k = 0; k < 4; k++) {
            dirtyFlags[k] = 1;
        }
        state = 1;
        // A tour resumes a saved hole straight at state 2, and going back is not allowed.
        // elapsed is set to 1 by nextTurn.
        if (playMode == 1 && savedStrokes != 0 && elapsed == 1) {
            state = 2;
        } else {
            canGoBack = 1;
        }
        moved = 0;
        modeTimer = 0;
        restX = posX;
        restY = posY;
        if (hintsOn && waypointCount >= 2 && hitCount == 0) {
            state = 50;
            previewX = waypointXs[0] << 16;
            previewY = waypointYs[0] << 16;
            restX = previewX;
            restY = previewY;
            waypointIndex = 0;
        }
        if (currentPlayer == 0) {
            slot0AimStage = 0;
        } else {
            slot1AimStage = 0;
        }
        angle = 64;
        updateBanner();
        resetBounds();
        if (withMusic && musicOn) {
            playMusic(1);
        }
        // Set after updateBanner, so the stage still matches the earlier state.
        if (hitCount >= 10) {
            state = 6;
        }
    }

    public final void updateFrame() {
        if (state == 40) {
            return;
        }
        if (state != 90) {
            modeTimer++;
            facing = 0;
        }

        // leave placement mode once the ball is no longer on a placement cell
        if (state == 1 && collisionMap[posX >> 16 | posY >> 16 << 8] != 4) {
            state = 2;
            moved = 0;
            updateBanner();
        }
        switch (state) {
            case 1:
                // heldKey holds a Canvas game action (UP 1, LEFT 2, RIGHT 5, DOWN 6) or a
                // numeric key code (KEY_NUM0 is 48).
                switch (heldKey) {
                    case 1:
                        if (collisionMap[(posX >> 16) | (posY >> 16) - 4 << 8] == 4) {
                            posY -= 65536;
                            moved = 1;
                            updateBanner();
                        }
                        break;
                    case 2:
                        if (collisionMap[(posX >> 16) - 4 | (posY >> 16) << 8] == 4) {
                            posX -= 65536;
                            moved = 1;
                            updateBanner();
                        }
                        break;
                    case 5:
                        if (collisionMap[(posX >> 16) + 3 | (posY >> 16) << 8] == 4) {
                            posX += 65536;
                            moved = 1;
                            updateBanner();
                        }
                        break;
                    case 6:
                        if (collisionMap[(posX >> 16) | (posY >> 16) + 3 << 8] == 4) {
                            posY += 65536;
                            moved = 1;
                            updateBanner();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                // A pending pause from hiding is answered once, with the menu command, on the next
                // aiming frame.
                if (pausedByHide) {
                    pausedByHide = false;
                    handlePlayCommand(menuCommand);
                }
                switch (heldKey) {
                    case 2: {
                        angle++;
                        frame += 2;
                        long steps;
                        if ((steps = frame >> 4) > 4L) {
                            steps = 4L;
                        }
                        for (long n = 0L; n < steps; n += 1L) {
                            angle += 2;
                        }
                        moved = 1;
                        updateBanner();
                        break;
                    }
                    case 5: {
                        angle--;
                        frame += 2;
                        long steps;
                        if ((steps = frame >> 4) > 4L) {
                            steps = 4L;
                        }
                        for (long n = 0L; n < steps; n += 1L) {
                            angle -= 2;
                        }
                        moved = 1;
                        updateBanner();
                        break;
                    }
                    case 48:
                        state = 1;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                if (heldKey == 48) {
                    state = 2;
                }
                break;
            case 5:
                startTimer(250, false);
            case 6:
                if (savedRightCommand == viewCommand) {
                    removeCommand(savedRightCommand);
                }
                if (primaryCommand == menuCommand) {
                    removeCommand(primaryCommand);
                }
                setSoftKeys(continueCommand, null);
                state = 6;
                break;
            case 7:
                vibrate(150);
                startTimer(250, false);
            case 8:
                setSoftKeys(continueCommand, null);
                anchorX = posX;
                anchorY = posY;
                state = 8;
                break;
            case 9:
            case 10:
                anchorX = posX;
                anchorY = posY;
                if (savedRightCommand == viewCommand) {
                    removeCommand(savedRightCommand);
                }
                if (primaryCommand == menuCommand) {
                    removeCommand(primaryCommand);
                }
                state = 10;
                setSoftKeys(continueCommand, null);
                break;
            case 4:
                if (modeTimer <= 8) {
                    break;
                }
                state = 20;
                updateBanner();
                if (modeTimer < 10) {
                    break;
                }
                modeTimer = 0;
                state = 20;
                // falls through to the resting check
            case 20:
                moveBall();
                if (abs(velocityX) > 2048 || abs(velocityY) > 2048) {
                    modeTimer = 0;
                }
                if (modeTimer > 10) {
                    if (isStuck() != 0) {
                        state = 2;
                        if (musicOn) {
                            playMusic(1);
                        }
                        moved = 0;
                        updateBanner();
                        setSoftKeys(menuCommand, canLookAround ? viewCommand : null);
                    } else {
                        modeTimer = 0;
                    }
                }
                if (state == 1 || state == 2 || state == 40) {
                    if (twoPlayers || state != 40) {
                        nextTurn();
                    }
                    if (hitCount >= 10) {
                        state = 5;
                    }
                }
                break;
            case 21:
            case 22:
                state = 23;
                modeTimer = 0;
                this.flingDuration = integerSqrt((long) (lastX - prevX >> 8) * (lastX - prevX >> 8)
                        + (long) (lastY - prevY >> 8) * (lastY - prevY >> 8)) >> 10;
                if (this.flingDuration < 8) {
                    this.flingDuration = 8;
                }
            case 23: {
                dirtyFlags[1] = 1;
                if (this.modeTimer > this.flingDuration) {
                    this.posX = this.lastX;
                    this.posY = this.lastY;
                    this.state = 20;
                    this.modeTimer = 0;
                    break;
                }
                int t = this.modeTimer;
                int tt = this.flingDuration;
                this.posX = (this.prevX * (tt - t) + this.lastX * t) / tt;
                this.posY = (this.prevY * (tt - t) + this.lastY * t) / tt;
                this.facing = 4;
                break;
            }
            case 30:
                // run the ball simulation until it leaves the rolling state
                do {
                    moveBall();
                    animPhase += animSpeed;
                    if (animPhase >= animLength * animStepTime) {
                        animPhase = 0;
                    }
                    for (int i = 0; i < spriteCount; i++) {
                        if (sprites[i].animIndex < animCount) {
                            if (animPhase == 0) {
                                sprites[i].state++;
                            }
                            if (sprites[i].state >= animations[sprites[i].animIndex].count) {
                                sprites[i].state = 0;
                            }
                        }
                    }
                    trailX[fadeStep] = (short) (posX >> 16);
                    trailY[fadeStep] = (short) (posY >> 16);
                    fadeStep = fadeStep + 1 & 0x3f;
                    fadeTarget++;
                    modeTimer++;
                    if (abs(velocityX) > 2048 || abs(velocityY) > 2048) {
                        modeTimer = 0;
                    }
                    if (modeTimer > 10) {
                        state = 2;
                        if (musicOn) {
                            playMusic(1);
                        }
                        moved = 0;
                        updateBanner();
                        setSoftKeys(menuCommand, canLookAround ? viewCommand : null);
                        if (hitCount >= 10) {
                            state = 5;
                        }
                    }
                } while (state == 30);
                updateBanner();
                if ((state == 1 || state == 2 || state == 40) && (twoPlayers || state != 40)) {
                    nextTurn();
                }
                if (state != 32) {
                    break;
                }
            case 32:
                if (fadeTarget > 64) {
                    fadeTarget = 64;
                }
                fadeStep -= fadeTarget + 1;
                state = 33;
            case 33:
                // walk back along the recorded trail
                fadeStep = fadeStep + 1 & 0x3f;
                this.posX = trailX[fadeStep] << 16;
                this.posY = trailY[fadeStep] << 16;
                fadeTarget--;
                if (fadeTarget <= 0) {
                    lastKey = -1;
                    beginFling(40, 0);
                    stopMusic();
                    playSoundEffect(0);
                }
                break;
            case 39:
                this.state = 40;
                break;
            case 50: {
                clearSoftKeys();
                if (this.waypointIndex >= this.waypointCount) {
                    this.modeTimer = 0;
                    this.state = 1;
                    if (this.twoPlayers) {
                        this.state = 9;
                    }
                    this.moved = 0;
                    updateBanner();
                    setSoftKeys(this.menuCommand, this.canLookAround ? this.viewCommand : null);
                    break;
                }
                int viewX = this.restX;
                int viewY = this.restY;
                if (viewX < this.boundsMinX << 16) {
                    viewX = this.boundsMinX << 16;
                }
                if (viewY < this.boundsMinY << 16) {
                    viewY = this.boundsMinY << 16;
                }
                if (viewX > this.boundsMaxX - 176 << 16) {
                    viewX = this.boundsMaxX - 176 << 16;
                }
                if (viewY > this.boundsMaxY - 184 << 16) {
                    viewY = this.boundsMaxY - 184 << 16;
                }
                int oldWaypointIndex = this.waypointIndex;
                int stepShifted = this.stepSize * (this.frameDelta << 3) >> 8;
                int minMoveSq = stepShifted * stepShifted;
                int dx;
                int dy;
                do {
                    long deltaX = (this.waypointXs[this.waypointIndex] << 8) - (this.previewX >> 8);
                    long deltaY = (this.waypointYs[this.waypointIndex] << 8) - (this.previewY >> 8);
                    int dist = integerSqrt(deltaX * deltaX + deltaY * deltaY);
                    if (dist == 0) {
                        dist = 1;
                    }
                    int s = (this.frameDelta << 11) / dist;
                    if (s == 0) {
                        s = 1;
                    }
                    // Close enough, so snap onto the waypoint and aim at the next. waypointCount must
                    // not exceed the 16 waypoint slots.
                    if (dist <= this.stepSize) {
                        this.previewX = this.waypointXs[this.waypointIndex] << 16;
                        this.previewY = this.waypointYs[this.waypointIndex] << 16;
                        this.waypointIndex++;
                    } else {
                        long unitX = deltaX * s >> 8;
                        long unitY = deltaY * s >> 8;
                        this.previewX = (int) (this.previewX + unitX * this.stepSize);
                        this.previewY = (int) (this.previewY + unitY * this.stepSize);
                    }
                    this.restX = this.previewX - 5767168;
                    this.restY = this.previewY - 6029312;
                    int newViewX = this.restX;
                    int newViewY = this.restY;
                    if (newViewX < this.boundsMinX << 16) {
                        newViewX = this.boundsMinX << 16;
                    }
                    if (newViewY < this.boundsMinY << 16) {
                        newViewY = this.boundsMinY << 16;
                    }
                    if (newViewX > this.boundsMaxX - 176 << 16) {
                        newViewX = this.boundsMaxX - 176 << 16;
                    }
                    if (newViewY > this.boundsMaxY - 184 << 16) {
                        newViewY = this.boundsMaxY - 184 << 16;
                    }
                    dx = viewX - newViewX >> 8;
                    dy = viewY - newViewY >> 8;
                } while (oldWaypointIndex == this.waypointIndex && dx * dx + dy * dy < minMoveSq);
                break;
            }
            case 60:
                this.state = 61;
                this.modeTimer = 0;
            case 61:
                this.facing = 1;
                this.state = 62;
                this.modeTimer = 0;
            case 62:
                this.facing = 2;
                this.state = 63;
                this.modeTimer = 0;
                this.pauseStart = this.clock;
            case 63:
                this.facing = 3;
                this.modeTimer++;
                if (this.clock - this.pauseStart < 1000L) {
                    break;
                }
                this.state = this.flingMode;
                this.modeTimer = this.aimDirection;
                if (this.state == 40 && this.twoPlayers) {
                    nextTurn();
                }
                break;
            case 102:
                switch (heldKey) {
                    case 2:
                        frame++;
                        if (frame > 32) {
                            frame = 32;
                        }
                        angle += (frame >> 3) + 1;
                        moved = 1;
                        updateBanner();
                        break;
                    case 5:
                        frame++;
                        if (frame > 32) {
                            frame = 32;
                        }
                        angle -= (frame >> 3) + 1;
                        moved = 1;
                        updateBanner();
                        break;
                    default:
                        break;
                }
            case 101:
            case 103:
            case 107:
            case 108:
                // numeric keys scroll the view
                switch (heldKey) {
                    case 49:
                        this.restX -= 393216;
                        this.restY -= 393216;
                        break;
                    case 50:
                        this.restY -= 524288;
                        break;
                    case 51:
                        this.restX += 393216;
                        this.restY -= 393216;
                        break;
                    case 52:
                        this.restX -= 524288;
                        break;
                    case 54:
                        this.restX += 524288;
                        break;
                    case 55:
                        this.restX -= 393216;
                        this.restY += 393216;
                        break;
                    case 56:
                        this.restY += 524288;
                        break;
                    case 57:
                        this.restX += 393216;
                        this.restY += 393216;
                        break;
                    default:
                        break;
                }
                if (this.restY < this.boundsMinY << 16) {
                    this.restY = this.boundsMinY << 16;
                }
                if (this.restY > (this.boundsMaxY - this.boxHeight) << 16) {
                    this.restY = (this.boundsMaxY - this.boxHeight) << 16;
                }
                if (this.restX < this.boundsMinX << 16) {
                    this.restX = this.boundsMinX << 16;
                }
                if (this.restX > (this.boundsMaxX - this.boxWidth) << 16) {
                    this.restX = (this.boundsMaxX - this.boxWidth) << 16;
                }
                break;
            default:
                break;
        }
        switch (this.state) {
            case 1:
            case 10:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 32:
            case 33:
            case 60:
            case 61:
            case 62:
            case 63:
                this.restX = ((this.posX >> 16) - (this.boxWidth / 2)) << 16;
                this.restY = ((this.posY >> 16) - (this.boxHeight / 2)) << 16;
                break;
            case 2:
            case 102: {
                // look ahead along the aim direction until a wall is hit
                int calcX = sine(this.angle);
                int calcY = -cosine(this.angle);
                int curX = this.posX;
                int curY = this.posY;
                int offVX = calcY >> 6;
                int offVY = -calcX >> 6;
                int off = 0;
                int camDist;
                for (camDist = this.minLayer; camDist < 128; camDist += this.maxLayer) {
                    int scanX = curX + calcX * camDist;
                    int scanY = curY + calcY * camDist;
                    if (isBlocked(scanX + (off * offVX >> 10) >> 16, scanY + (off * offVY >> 10) >> 16) != 0
                            || isBlocked(scanX - (off * offVX >> 10) >> 16, scanY - (off * offVY >> 10) >> 16) != 0) {
                        break;
                    }
                    if ((off += this.chunkSize) > this.bufferSize) {
                        off = this.bufferSize;
                    }
                }
                this.choiceCount = camDist * this.fixedScale >> 16;
                this.lastLookAhead = this.choiceCount;
                if (this.choiceCount < 35) {
                    this.choiceCount = 35;
                }
                if (camDist - this.choiceCount > 80) {
                    camDist = this.choiceCount + 80;
                }
                int midX = curX + calcX * camDist + (curX + calcX * this.choiceCount) >> 1;
                int midY = curY + calcY * camDist + (curY + calcY * this.choiceCount) >> 1;
                if (this.state == 2) {
                    this.restX = ((midX >> 16) - (this.boxWidth / 2)) << 16;
                    this.restY = ((midY >> 16) - (this.boxHeight / 2)) << 16;
                }
                break;
            }
            case 3:
                this.restX = (((this.posX >> 16) - (this.boxWidth / 2)) << 16) + (sine(this.angle) * 25);
                this.restY = ((((this.posY >> 16) - (this.boxHeight / 2)) << 16) - (cosine(this.angle) * 25)) + 655360;
                break;
            default:
                break;
        }
        if (this.posX < 0) {
            this.posX = 0;
        }
        if (this.posY < 0) {
            this.posY = 0;
        }
        if (this.posX >= 16777216) {
            this.posX = 16777215;
        }
        if (this.posY >= 16777216) {
            this.posY = 16777215;
        }
        if (this.state != 90) {
            if (this.state < 50) {
                this.smoothX = ((this.smoothX * 3) + this.restX) >> 2;
                this.smoothY = ((this.smoothY * 3) + this.restY) >> 2;
                if (abs(this.smoothX - this.restX) < 131072 && abs(this.smoothY - this.restY) < 131072) {
                    this.smoothX = this.restX;
                    this.smoothY = this.restY;
                }
            } else {
                this.smoothX = this.restX;
                this.smoothY = this.restY;
            }
        }
        this.cameraX = (short) (this.smoothX >> 16);
        this.cameraY2 = (short) (this.smoothY >> 16);
        if (this.cameraX < this.boundsMinX) {
            this.cameraX = (short) this.boundsMinX;
        }
        if (this.cameraY2 < this.boundsMinY) {
            this.cameraY2 = (short) this.boundsMinY;
        }
        if (this.cameraX > this.boundsMaxX - this.boxWidth) {
            this.cameraX = (short) (this.boundsMaxX - this.boxWidth);
        }
        if (this.cameraY2 > this.boundsMaxY - this.boxHeight) {
            this.cameraY2 = (short) (this.boundsMaxY - this.boxHeight);
        }
        this.cameraReady = true;
    }

    public final void drawClippedImage(Graphics graphics, int x, int y, int width, int height, int imageIndex, int offsetX, int offsetY) {
        graphics.setClip(x, y, width, height);
        // bit 0x1000 selects the alternate image set
        graphics.drawImage((imageIndex & 4096) != 0 ? this.tileImages[imageIndex & 4095] : this.images[imageIndex], x - offsetX, y - offsetY, 20);
    }

    /**
     * Draws one frame: the course, sprites in two layers, aim line, ball, golfer, scroll arrows,
     * the top and bottom bars, and state messages. It also settles the score when the state is 40.
     */
    public final void drawFrame(Graphics g) {
        if (!this.cameraReady) {
            return;
        }
        this.cameraReady = false;
        if (this.state != 90 && this.state != 3 && this.state != 103) {
            this.animPhase += this.animSpeed;
            if (this.animPhase >= this.animLength * this.animStepTime) {
                this.animPhase = 0;
            }
        } else if (this.animPhase == 0) {
            ++this.animPhase;
        }
        this.drawClippedImage(g, 0, 8, 176, 184, 15, this.cameraX, this.cameraY2);
        // sprites with flag bit 0 set are drawn below the ball
        for (int i = 0; i < this.spriteCount; ++i) {
            // Frames are loaded only for indexes below frameCount. Indexes at or above it are
            // skipped, and an empty animation uses frame 0.
            if ((this.sprites[i].param & 1) == 0 || this.sprites[i].animIndex >= this.animCount) continue;
            if (this.animPhase == 0) {
                SpriteInfo explosion = this.sprites[i];
                ++explosion.state;
            }
            if (this.sprites[i].state >= this.animations[this.sprites[i].animIndex].count) {
                this.sprites[i].state = 0;
            }
            int frameIndex = this.animations[this.sprites[i].animIndex].count == 0 ? 0 : this.animations[this.sprites[i].animIndex].tiles[this.sprites[i].state] & 0x1FF;
            if (frameIndex >= this.frameCount) continue;
            this.drawClipped(g, this.sprites[i].x - this.cameraX, this.sprites[i].y - this.cameraY2, this.frames[frameIndex].width, this.frames[frameIndex].height, 0, 0, 0x1000 | frameIndex);
        }
        if (this.state == 2 || this.state == 102 || this.state == 3 || this.state == 103) {
            g.setClip(this.boxX, this.boxY, this.boxWidth, this.boxHeight);
            int dirX = this.sine(this.angle);
            int dirY = -this.cosine(this.angle);
            int offsetX = 0;
            int offsetY = 0;
            int dotLength = this.choiceCount;
            int dotSpacing = this.chunkShift;
            int dotStart = this.dotStep;
            if (dotLength <= 35) {
                dotStart = 4;
                dotSpacing = 6;
            }
            int originX = (this.posX >> 16) - this.cameraX;
            int originY = (this.posY >> 16) - this.cameraY2;
            g.setColor(255, 255, 255);
            g.setClip(this.boxX, this.boxY, this.boxWidth, this.boxHeight);
            // dotted aiming line, scrolling with the mode timer
            for (int dist = dotStart + (this.modeTimer >> 2) % dotSpacing; dist < dotLength; dist += dotSpacing) {
                g.fillRect(originX + (dirX * dist >> 16) + this.boxX, originY + (dirY * dist >> 16) + this.boxY, 2, 2);
            }
        }
        if (this.state == 1) {
            int frame;
            if ((frame = this.modeTimer >> 2 & 3) == 3) {
                frame = 1;
            }
            this.drawClipped(g, (this.posX >> 16) - this.cameraX - 7, (this.posY >> 16) - this.cameraY2 - 6, 16, 15, 16 * frame, 0, 10);
        }
        if (this.state == 20) {
            // spin grows with the squared velocity, and spin >> 16 & 3 picks one of 4 ball
            // frames.
            this.spin += (this.velocityX >> 8) * (this.velocityX >> 8) + (this.velocityY >> 8) * (this.velocityY >> 8);
        }
        if (this.state != 21 && this.state != 22) {
            if (this.facing == 0) {
                this.drawClipped(g, (this.posX >> 16) - this.cameraX - 1, (this.posY >> 16) - this.cameraY2 - 1, 4, 5, (this.spin >> 16 & 3) * 4, 0, 13);
            } else if (this.facing < 4) {
                this.drawClipped(g, (this.posX >> 16) - this.cameraX - 1, (this.posY >> 16) - this.cameraY2 - 1, 4, 5, (this.facing + 3) * 4, 0, 13);
            }
        }
        // The golfer is drawn at its anchor only outside the listed states and below 200.
        if (this.state != 1 && this.state != 2 && this.state != 3 && this.state != 4 && this.state != 5 && this.state != 6 && this.state != 7 && this.state != 8 && this.state != 40 && this.state != 50 && this.state != 101 && this.state != 102 && this.state != 103 && this.state < 200) {
            this.drawGolfer(g, this.anchorX, this.anchorY, this.cameraX, this.cameraY2, this.angle, false);
        }
        // remaining sprites are drawn above the ball
        for (int i = 0; i < this.spriteCount; ++i) {
            if ((this.sprites[i].param & 1) != 0 || this.sprites[i].animIndex >= this.animCount) continue;
            if (this.animPhase == 0) {
                SpriteInfo explosion = this.sprites[i];
                ++explosion.state;
            }
            if (this.sprites[i].state >= this.animations[this.sprites[i].animIndex].count) {
                this.sprites[i].state = 0;
            }
            int frameIndex = this.animations[this.sprites[i].animIndex].count == 0 ? 0 : this.animations[this.sprites[i].animIndex].tiles[this.sprites[i].state] & 0x1FF;
            if (frameIndex >= this.frameCount) continue;
            this.drawClipped(g, this.sprites[i].x - this.cameraX, this.sprites[i].y - this.cameraY2, this.frames[frameIndex].width, this.frames[frameIndex].height, 0, 0, 0x1000 | frameIndex);
        }
        if (this.animPhase == 0) {
            this.tick = ++this.tick & 0xFF;
        }
        if (this.state == 2 || this.state == 102 || this.state == 3 || this.state == 103 || this.state == 4) {
            this.drawGolfer(g, this.posX, this.posY, this.cameraX, this.cameraY2, this.angle, this.lastLookAhead <= 13);
            this.drawClipped(g, (this.posX >> 16) - this.cameraX - 1, (this.posY >> 16) - this.cameraY2 - 1, 4, 5, (this.spin >> 16 & 3) * 4, 0, 13);
        }
        int bob = this.abs(this.cosine(this.modeTimer << 3) >> 14);
        // scroll arrows at the view edges while the camera can still move that way
        if (this.state > 100 && this.state < 200) {
            if (this.restX != this.boundsMaxX - this.boxWidth << 16) {
                this.drawClipped(g, this.boxWidth + 2 - 11 - bob, this.boxHeight / 2 - 6, 13, 13, 0, 0, 9);
            }
            if (this.restX != this.boundsMaxX - this.boxWidth << 16 || this.restY > this.boundsMinY << 16) {
                this.drawClipped(g, this.boxWidth + 2 - 11 - bob - 3, -2 + bob + 3, 13, 13, 13, 0, 9);
            }
            if (this.restY > this.boundsMinY << 16) {
                this.drawClipped(g, this.boxWidth / 2 - 6, -2 + bob, 13, 13, 26, 0, 9);
            }
            if (this.restX > this.boundsMinX << 16 || this.restY > this.boundsMinY << 16) {
                this.drawClipped(g, -2 + bob + 3, -2 + bob + 3, 13, 13, 39, 0, 9);
            }
            if (this.restX > this.boundsMinX << 16) {
                this.drawClipped(g, -2 + bob, this.boxHeight / 2 - 6, 13, 13, 52, 0, 9);
            }
            if (this.restX > this.boundsMinX << 16 || this.restY != this.boundsMaxY - this.boxHeight << 16) {
                this.drawClipped(g, -2 + bob + 3, this.boxHeight + 2 - 12 - bob - 3, 13, 13, 65, 0, 9);
            }
            if (this.restY != this.boundsMaxY - this.boxHeight << 16) {
                this.drawClipped(g, this.boxWidth / 2 - 6, this.boxHeight + 2 - 12 - bob, 13, 13, 78, 0, 9);
            }
            if (this.restX != this.boundsMaxX - this.boxWidth << 16 || this.restY != this.boundsMaxY - this.boxHeight << 16) {
                this.drawClipped(g, this.boxWidth + 2 - 11 - bob - 3, this.boxHeight + 2 - 12 - bob - 3, 13, 13, 91, 0, 9);
            }
        }
        g.setClip(0, 0, 176, 200);
        if (this.cameraY != 1) {
            if (this.dirtyFlags[0] != 0) {
                int holeNumber = this.currentLevel + 1;
                g.setClip(0, 0, 176, 200);
                int tileX = 0;
                while (tileX <= 146) {
                    this.drawClippedImage(g, tileX, 0, 30, 9, 14, 0, 0);
                    tileX += 30;
                }
                if (tileX != 176) {
                    this.drawClippedImage(g, tileX, 0, 30, 9, 14, 0, 0);
                }
                g.setClip(0, 0, 176, 200);
                this.drawClippedImage(g, 3, 0, 23, 8, 12, 0, 0);
                g.drawImage(this.images[12], 3, -1, 20);
                g.setClip(0, 0, 176, 200);
                this.writeNumber(this.arrowBuffer, holeNumber, 0);
                this.drawText(g, this.arrowBuffer, 12, 0, 17);
                this.drawText(g, stringTable[75], 60, 0, 18);
                this.writeNumber(this.arrowBuffer, holePars[this.currentLevel], 0);
                this.drawText(g, this.arrowBuffer, 84, 0, 17);
                this.writeNumber(this.arrowBuffer, this.hitCount, 0);
                this.drawText(g, stringTable[76], 100, 0, 18);
                this.drawText(g, this.arrowBuffer, 145, 0, 17);
            }
            this.drawClippedImage(g, 3, 8, 3, 1, 12, 0, 8);
        }
        if (this.dirtyFlags[1] != 0) {
            g.setColor(0, 0, 255);
            g.setClip(0, 0, 176, 200);
            int tileX = 0;
            while (tileX <= 146) {
                this.drawClippedImage(g, tileX, 191, 30, 9, 14, 0, 0);
                tileX += 30;
            }
            if (tileX != 176) {
                this.drawClippedImage(g, tileX, 191, 30, 9, 14, 0, 0);
            }
            g.setClip(0, 0, 176, 200);
            if (this.state == 23 || this.state == 24) {
                // flingDuration must be nonzero while in states 23 and 24. The marker moves over
                // 184 pixels as modeTimer goes from 0 to flingDuration.
                this.drawClippedImage(g, this.modeTimer * 184 / this.flingDuration - 4 - 1, 194, 4, 5, 13, 0, 0);
            }
            if (this.bannerIndex > 0 && this.activeMenuId != 26 && !this.inGameMenu && !this.controlsShown && this.state != 10 && this.state != 6 && this.state != 8) {
                this.drawText(g, stringTable[this.bannerIndex], 88, 191, 17);
            }
        }
        if (this.state == 10) {
            int messageId;
            if (this.currentPlayer == 1) {
                messageId = 96;
            } else {
                messageId = 95;
            }
            short textWidth = this.measureText(stringTable[messageId], 0, 1);
            g.setClip(0, 0, 176, 200);
            g.setColor(48, 103, 34);
            g.fillRect(0 + (176 - textWidth - 10 >> 1), 90, textWidth + 10, 20);
            g.setColor(255, 255, 255);
            g.drawRect(0 + (176 - textWidth - 10 >> 1), 90, textWidth + 10, 20);
            this.drawText(g, stringTable[messageId], 88, 95, 1);
        }
        if (this.state == 8) {
            short textWidth = this.measureText(stringTable[6], 0, 1);
            g.setClip(0, 0, 176, 200);
            g.setColor(48, 103, 34);
            g.fillRect(0 + (176 - textWidth - 10 >> 1), 90, textWidth + 10, 17);
            g.setColor(255, 255, 255);
            g.drawRect(0 + (176 - textWidth - 10 >> 1), 90, textWidth + 10, 17);
            this.drawText(g, stringTable[6], 88, 95, 1);
        }
        if (this.state == 3) {
            int powerWidth = 108 - (this.updatePower() * 88 >> 15) - 20;
            this.drawClipped(g, (this.boxWidth - 108) / 2, this.boxHeight - 20 - 2, 108 - powerWidth, 20, 0, 0, 8);
            this.drawClipped(g, (this.boxWidth - 108) / 2 + 108 - powerWidth, this.boxHeight - 20 - 2, powerWidth, 20, 108 - powerWidth, 20, 8);
            this.boxHeight += 5;
            this.drawClipped(g, (this.boxWidth - 108) / 2 + 108 - powerWidth - 8, this.boxHeight - 20 - 7, 16, 20, 0, 0, 11);
            this.boxHeight -= 5;
            this.dirtyFlags[1] = 1;
        }
        if (this.state == 6) {
            short textWidth = this.measureText(stringTable[173], 0, 1);
            g.setClip(0, 0, 176, 200);
            g.setColor(48, 103, 34);
            g.fillRect(0 + (176 - textWidth - 10 >> 1), 90, textWidth + 10, 30);
            g.setColor(255, 255, 255);
            g.drawRect(0 + (176 - textWidth - 10 >> 1), 90, textWidth + 10, 30);
            this.drawText(g, stringTable[173], 88, 95, 1);
        }
        // This runs once per finished hole, because the state becomes 90 at the end. The results
        // are one stroke, below par, at par, or above it.
        if (this.state == 40) {
            if (this.playMode == 1) {
                ++this.holesPlayed;
            }
            if (!this.twoPlayers) {
                if (this.playMode == 1) {
                    this.totalVsPar += this.hitCount - holePars[this.currentLevel];
                }
                if (this.hitCount == 1) {
                    if (this.playMode == 1) {
                        // perfectTours grows only on the last hole, and only if player1Scores is 1
                        // for all of holes 0..16.
                        if (this.currentLevel == 17) {
                            int hole = 0;
                            while (hole < 17 && this.player1Scores[hole] == 1) {
                                ++hole;
                            }
                            if (hole == 17) {
                                ++this.perfectTours;
                            }
                        }
                        ++this.holesInOne;
                    }
                    this.playMusic(2);
                } else if (this.hitCount < holePars[this.currentLevel]) {
                    this.playMusic(3);
                } else if (this.hitCount == holePars[this.currentLevel]) {
                    this.playMusic(5);
                } else {
                    this.playMusic(4);
                }
            } else if (this.hitCount == 1) {
                this.playSoundEffect(2);
            } else if (this.hitCount < holePars[this.currentLevel]) {
                this.playSoundEffect(3);
            } else if (this.hitCount == holePars[this.currentLevel]) {
                this.playSoundEffect(5);
            } else {
                this.playSoundEffect(4);
            }
            // With two players the hole keeps slot0Strokes and slot1Strokes, not the stroke count.
            if (this.twoPlayers) {
                this.player1Scores[this.currentLevel] = this.slot0Strokes;
                this.player2Scores[this.currentLevel] = this.slot1Strokes;
            } else {
                this.player1Scores[this.currentLevel] = this.hitCount;
            }
            if (this.playMode == 1) {
                this.savedStrokes = 0;
                this.elapsed = 0;
                this.tourActive = true;
                // tourHole is raised only so saveData stores the count including this hole, then
                // lowered again, so it has the same value after the save as before. It must be
                // below 18 on entry, or the tourStrokes write goes out of range.
                this.tourStrokes[this.tourHole] = this.hitCount;
                ++this.tourHole;
                if (this.tourHole >= 18) {
                    this.tourActive = false;
                }
                this.saveData();
                --this.tourHole;
            }
            this.cleared[this.currentLevel] = true;
            this.state = 90;
            this.showScorecard();
        }
        g.setClip(0, 0, 176, 200);
    }

    private void drawText(Graphics g, byte[] text, int x, int y, int anchor) {
        this.drawText(g, text, x, y, anchor, 0);
    }

    // Draws a zero-terminated byte string; byte 96 starts a new line, anchor bit 0x20 selects the large font.
    private void drawText(Graphics g, byte[] text, int x, int y, int anchor, int offset) {
        int ch = 0;
        int drawX = x;
        if ((anchor & 1) != 0) {
            drawX -= this.measureText(text, offset, anchor) / 2;
        } else if ((anchor & 4) != 0) {
            drawX -= this.measureText(text, offset, anchor);
        }
        for (int pos = offset; text[pos] != 0; ++pos) {
            if ((ch = text[pos]) == 32) {
                if ((anchor & 0x20) != 0) {
                    drawX += FrameTables.glyphWidths[0];
                    continue;
                }
                if ((anchor & 0x10) != 0) {
                    drawX += charWidths[0] >> 3;
                    continue;
                }
                drawX += charWidths[0] & 7;
                continue;
            }
            if (ch == 96) {
                if ((anchor & 1) != 0) {
                    drawX = this.alignedX(text, pos + 1, x, anchor);
                } else if ((anchor & 4) != 0) {
                    drawX = x - this.measureText(text, pos + 1, anchor);
                } else if ((anchor & 2) != 0) {
                    drawX = x;
                }
                if ((anchor & 0x20) != 0) {
                    y += 12;
                    continue;
                }
                if ((anchor & 0x10) != 0) {
                    y += 6;
                    continue;
                }
                y += 9;
                continue;
            }
            int glyphWidth = 0;
            if ((anchor & 0x20) != 0) {
                if (ch != 1) {
                    glyphWidth = FrameTables.glyphWidths[ch - 32];
                    g.setClip(drawX, y, glyphWidth + 1, 12);
                    g.drawImage(this.images[0], drawX - (ch - 33) * 12, y, 20);
                } else {
                    glyphWidth = 12;
                    g.setClip(drawX, y, 13, 12);
                    g.drawImage(this.images[0], drawX - 756, y, 20);
                }
            } else if ((anchor & 0x10) != 0) {
                if (ch != 1) {
                    glyphWidth = charWidths[ch - 32] & 7;
                    g.setClip(drawX, y, glyphWidth + 1, 9);
                    g.drawImage(this.images[1], drawX - (ch - 33) * 7, y, 20);
                } else {
                    glyphWidth = 5;
                    g.setClip(drawX, y, 7, 9);
                    g.drawImage(this.images[1], drawX - 441, y, 20);
                }
            } else if (ch != 1) {
                glyphWidth = charWidths[ch - 32] & 7;
                g.setClip(drawX, y, glyphWidth + 1, 9);
                g.drawImage(this.images[1], drawX - (ch - 33) * 7, y, 20);
            } else {
                glyphWidth = 5;
                g.setClip(drawX, y, 7, 9);
                g.drawImage(this.images[1], drawX - 441, y, 20);
            }
            drawX += glyphWidth;
        }
    }

    // Width of one line of text, up to the terminator or the next line break.
    private short measureText(byte[] text, int offset, int anchor) {
        short width = 0;
        try {
            int pos = offset;
            int ch = text[pos++];
            while (ch != 0 && ch != 96) {
                if (ch == 98) {
                    if ((anchor & 0x20) != 0) {
                        width = (short)(width + 5);
                    } else if ((anchor & 0x10) != 0) {
                        width = (short)(width + 5);
                    }
                } else if ((anchor & 0x20) != 0) {
                    width = (short)(width + FrameTables.glyphWidths[ch - 32]);
                } else if ((anchor & 0x10) != 0) {
                    width = (short)(width + (charWidths[ch - 32] & 7));
                } else {
                    width = (short)(width + (charWidths[ch - 32] & 7));
                }
                ch = text[pos++];
            }
        }
        catch (Exception exception) {
            if (!this.errorLogged) {
                exception.printStackTrace();
                this.errorLogged = true;
            }
        }
        return width;
    }

    private int alignedX(byte[] text, int offset, int centerX, int anchor) {
        return centerX - (this.measureText(text, offset, anchor) >> 1);
    }

    // Writes value as zero-terminated decimal digits at offset; returns the index of the terminator.
    private int writeNumber(byte[] buffer, int value, int offset) {
        int magnitude = value >= 0 ? value : -value;
        int length = 0;
        do {
            buffer[offset + length++] = (byte)(magnitude % 10 + 48);
        } while ((magnitude /= 10) > 0);
        if (value < 0) {
            buffer[offset + length++] = 45;
        }
        buffer[offset + length] = 0;
        int end = offset + length - 1;
        for (int start = offset; start < end; ++start, --end) {
            byte swap = buffer[start];
            buffer[start] = buffer[end];
            buffer[end] = swap;
        }
        return offset + length;
    }

    private int appendString(byte[] text, int offset) {
        int index;
        for (index = 0; index < text.length && text[index] != 0; ++index) {
            this.textBuffer[offset + index] = text[index];
        }
        this.textBuffer[offset + index] = 0;
        return offset + index;
    }

    public final void dispatchCommand(Command command) {
        // Commands are ignored until the menu has been drawn.
        if (!this.menuDrawn) {
            return;
        }
        if (this.currentScreen != 1 && (this.currentScreen != 2 || this.cursorIndex > 2)) {
            this.playSoundEffect(1);
        }
        switch (this.currentScreen) {
            case 1: {
                this.handleMainMenuCommand(command);
                break;
            }
            case 2: {
                this.handleOptionCommand(command);
                break;
            }
            case 3: {
                this.handleModeCommand(command);
                break;
            }
            case 5: {
                this.handleRoundCommand(command);
                break;
            }
            case 6: {
                this.handlePracticeCommand(command);
                break;
            }
            case 7: {
                this.handleHoleListCommand(command);
                break;
            }
            case 8: {
                this.handleStatisticsCommand(command);
                break;
            }
            case 9: {
                this.handleHelpMenuCommand(command);
                break;
            }
            case 10: {
                this.handleAboutCommand(command);
                break;
            }
            case 11: {
                this.handleResultTextCommand(command);
                break;
            }
            case 12: {
                this.handleQuestionCommand(command);
                break;
            }
            case 13: {
                this.handleResetNoticeCommand(command);
                break;
            }
            case 14: {
                this.handleGameMenuCommand(command);
                break;
            }
            case 15: {
                this.handlePracticeHoleCommand(command);
                break;
            }
            case 16: {
                this.handlePracticeHoleCommand(command);
                break;
            }
            case 18: {
                this.handleHelpTextCommand(command);
            }
        }
    }

   public final void drawScorecard(Graphics graphics) {
        int flag = 0;
        int rows = visibleRows;
        int total = 0;
        int fmt = 0;
        int par = 0;
        int[] xs = new int[4];
        int locked = 0;
        int value = 0;
        int matched = 0;
        int[] keys = roundHoles;
        int k = -1;
        // Sum the score columns over the listed holes; -1 ends the list
        do {
            k++;
            int hole;
            if ((hole = keys[k]) == -1) {
                break;
            }

            value += player1Scores[hole];
            locked += player2Scores[hole];
            if (player1Scores[hole] != 0 || player2Scores[hole] != 0) {
                matched += holePars[hole];
            }
        } while (keys[k] != -1 && k < 17);

        int width = 0;
        k = 0;
        do {
            // Unlike the first loop, this reads roundHoles[0] before testing for -1, so the list
            // must hold at least one hole. ++k != 18 is tested before indexing, so index 18 is
            // never read. width totals par over every listed hole, scored or not.
            width += holePars[roundHoles[k]];
        } while (++k != 18 && roundHoles[k] != -1 && k < 18);

        boxX = savedBoxX;
        boxY = savedBoxY;
        boxWidth = savedBoxWidth;
        boxHeight = savedBoxHeight;
        updateFrame();
        drawFrame(graphics);

        int bodyHeight = (rows + 2) * 9 + 12 + 8;
        if (itemCount > ballX) {
            bodyHeight += 6;
        }
        int boxTop = (200 - bodyHeight) / 2;
        boxX = 3;
        boxY = boxTop;
        boxWidth = 166;
        boxHeight = bodyHeight;
        graphics.setClip(0, 0, 176, 200);
        graphics.setColor(48, 103, 34);
        graphics.fillRect(3, boxTop, 166, bodyHeight);
        graphics.setColor(255, 255, 255);
        graphics.drawRect(3, boxTop, 166, bodyHeight);
        int centerX = boxX + boxWidth / 2;
        int rowY = boxY + 2;
        if (titleId >= 0) {
            drawText(graphics, stringTable[titleId], centerX, rowY, 33);
            rowY += 12;
            short titleW = measureText(stringTable[titleId], 0, 33);
            graphics.setClip(0, 0, 176, 200);
            graphics.setColor(255, 255, 255);
            graphics.drawLine(centerX - titleW / 2, rowY, centerX - titleW / 2 + titleW, rowY);
            rowY += 2;
        }

        int tableX = boxX + (boxWidth - 152) / 2;
        int panelTop = rowY;
        xs[0] = 48;
        xs[1] = xs[0] + 38;
        xs[2] = xs[1] + 38;
        xs[3] = xs[2] + 38;
        graphics.setClip(0, 0, 176, 200);
        graphics.setColor(130, 181, 130);
        graphics.fillRect(tableX, panelTop, 152, 10);
        graphics.setColor(31, 64, 31);
        graphics.drawRect(tableX, panelTop, 152, 10);
        int cellY = rowY;
        drawText(graphics, stringTable[56], xs[0] - 19, rowY + 1, 1);
        drawText(graphics, stringTable[57], xs[1] - 19, rowY + 1, 1);
        if (twoPlayers) {
            drawText(graphics, stringTable[59], xs[2] - 19, rowY + 1, 1);
            drawText(graphics, stringTable[60], xs[3] - 19, rowY + 1, 1);
        } else {
            drawText(graphics, stringTable[58], xs[2], rowY + 1, 1);
        }

        rowY += 9;
        if (cursorIndex + rows > itemCount) {
            cursorIndex = itemCount - rows;
        }
        if (cursorIndex < 0) {
            cursorIndex = 0;
        }
        for (int hole = cursorIndex; hole < cursorIndex + rows; hole++) {
            int courseHole = roundHoles[hole];

            int fillR;
            int fillG;
            int fillB;
            if ((hole & 0x1) != 0) {
                fillR = 82;
                fillG = 134;
                fillB = 66;
            } else {
                fillR = 80;
                fillG = 122;
                fillB = 80;
            }
            if (currentLevel == courseHole) {
                fillR = 154;
                fillG = 214;
                fillB = 154;
            }
            int rowTop = rowY;
            graphics.setClip(0, 0, 176, 200);
            graphics.setColor(fillR, fillG, fillB);
            graphics.fillRect(tableX, rowTop, 152, 10);
            graphics.setColor(31, 64, 31);
            graphics.drawRect(tableX, rowTop, 152, 10);
            int holePar = holePars[courseHole];
            bufferB[0] = 0;
            writeNumber(bufferB, courseHole + 1, 0);
            drawText(graphics, bufferB, xs[0] - 19, rowY + 1, 1);
            bufferB[0] = 0;
            writeNumber(bufferB, holePar, 0);
            drawText(graphics, bufferB, xs[1] - 19, rowY + 1, 1);
            if (player1Scores[courseHole] != 0) {
                writeNumber(bufferB, player1Scores[courseHole], 0);
            } else {
                bufferB[0] = 45;
                bufferB[1] = 0;
            }
            if (!twoPlayers) {
                drawText(graphics, bufferB, xs[2], rowY + 1, 1);
            } else {
                drawText(graphics, bufferB, xs[2] - 19, rowY + 1, 1);
                if (player2Scores[courseHole] != 0) {
                    writeNumber(bufferB, player2Scores[courseHole], 0);
                } else {
                    bufferB[0] = 45;
                    bufferB[1] = 0;
                }
                drawText(graphics, bufferB, xs[3] - 19, rowY + 1, 1);
            }
            rowY += 9;
        }

        int footerY = rowY;
        rowY++;
        drawText(graphics, stringTable[61], xs[0], rowY + 1, 4);

        int footerX = xs[0];
        int footerTop = rowY;
        graphics.setColor(130, 181, 130);
        graphics.setClip(0, 0, 176, 200);
        graphics.fillRect(footerX, footerTop, 114, 10);
        graphics.setColor(31, 64, 31);
        graphics.drawRect(footerX, footerTop, 114, 10);
        writeNumber(bufferB, width, 0);
        drawText(graphics, bufferB, xs[1] - 19, rowY + 1, 1);
        int pos;
        int end;
        // Totals are written as "sum (sum - par)"
        if (twoPlayers) {
            // writeNumber returns the position after what it wrote, and that position becomes the
            // next write offset.
            pos = writeNumber(textBuffer, value, 0);
            textBuffer[pos++] = 32;
            textBuffer[pos++] = 40;
            end = writeNumber(textBuffer, value - matched, pos);
            textBuffer[end++] = 41;
            textBuffer[end] = 0;
            drawText(graphics, textBuffer, xs[2] - 19, rowY + 1, 1);
            pos = writeNumber(textBuffer, locked, 0);
            textBuffer[pos++] = 32;
            textBuffer[pos++] = 40;
            end = writeNumber(textBuffer, locked - matched, pos);
            textBuffer[end++] = 41;
            textBuffer[end] = 0;
            drawText(graphics, textBuffer, xs[3] - 19, rowY + 1, 1);
        } else {
            pos = writeNumber(textBuffer, value, 0);
            textBuffer[pos++] = 32;
            textBuffer[pos++] = 40;
            end = writeNumber(textBuffer, value - matched, pos);
            textBuffer[end++] = 41;
            textBuffer[end] = 0;
            drawText(graphics, textBuffer, xs[2], rowY + 1, 1);
        }

        graphics.setClip(0, 0, 176, 200);
        for (int col = 0; col < 2; col++) {
            int x1;
            int x2 = x1 = xs[col];
            int y1 = cellY;
            int y2 = footerY;
            if (col != 0) {
                y2 += 10;
            }
            graphics.setColor(31, 64, 31);
            graphics.drawLine(x1, y1, x2, y2);
        }
        if (twoPlayers) {
            int x1;
            int x2 = x1 = xs[2];
            int y1 = cellY;
            int y2 = footerY + 9 + 1;
            graphics.setColor(31, 64, 31);
            graphics.drawLine(x1, y1, x2, y2);
        }
        rowY += 9;
        if (cursorIndex > 0) {
            textBuffer[0] = 91;
            textBuffer[1] = 0;
            drawText(graphics, textBuffer, footerX + 114 - 12, rowY, 4);
        }
        if (cursorIndex + rows < itemCount) {
            textBuffer[0] = 93;
            textBuffer[1] = 0;
            drawText(graphics, textBuffer, footerX + 114 - 9, rowY, 2);
        }
        if (ballY > 0) {
            ballY--;
        }
    }

   public final void drawTextScreen(Graphics graphics) {
        int rowsFit = boxHeight / 9;
        int vLeft = controlsShown ? boxX + boxWidth / 2 : boxX;
        int y = boxY;
        if (!inGameMenu && !controlsShown) {
            drawBackground(graphics);
            if (titleId >= 0) {
                drawText(graphics, stringTable[titleId], 88, 60, 33);
                short titleW = measureText(stringTable[titleId], 0, 33);
                graphics.setClip(0, 0, 176, 200);
                graphics.setColor(255, 255, 255);
                graphics.drawLine(88 - titleW / 2, 72, 88 - titleW / 2 + titleW, 72);
            }
        } else {
            boxX = savedBoxX;
            boxY = savedBoxY;
            boxWidth = savedBoxWidth;
            boxHeight = savedBoxHeight;
            updateFrame();
            drawFrame(graphics);
            boxX = 4;
            boxY = 64;
            boxWidth = 168;
            boxHeight = 86;
            graphics.setClip(0, 0, 176, 200);
            graphics.setColor(48, 103, 34);
            graphics.fillRect(1, 48, 174, 104);
            graphics.setColor(255, 255, 255);
            graphics.drawLine(1, 48, 174, 48);
            graphics.drawLine(1, 48, 1, 152);
            graphics.drawLine(174, 48, 174, 152);
            graphics.drawLine(1, 152, 175, 152);
            if (titleId >= 0) {
                drawText(graphics, stringTable[titleId], 88, 50, 33);
                short titleW = measureText(stringTable[titleId], 0, 33);
                graphics.setClip(0, 0, 176, 200);
                graphics.setColor(255, 255, 255);
                graphics.drawLine(88 - titleW / 2, 62, 88 - titleW / 2 + titleW, 62);
            }
        }

        int rowsToDraw;
        // Callers must keep cursorIndex + rowsToDraw within the stored line count, since
        // lineOffsets[end] is read.
        if ((rowsToDraw = rowsFit) > itemCount) {
            rowsToDraw = itemCount;
        }
        int start = cursorIndex;
        int end = cursorIndex + rowsToDraw;
        int i = start;
        // Copy each wrapped line (offsets in lineOffsets) out of textBuffer and draw it
        while (i < end) {
            // Each line runs up to the next line's start, so it keeps the space or break byte that
            // ended it. This needs wrapText to have run on the current textBuffer.
            int off = lineOffsets[i];
            int len = lineOffsets[i + 1] - off;
            bufferB[0] = 0;
            int k = 0;
            while (k < len) {
                bufferB[k] = textBuffer[k + off];
                k++;
            }
            bufferB[len] = 0;
            drawText(graphics, bufferB, vLeft, y, controlsShown ? 1 : 2);
            y += 9;
            i++;
        }
        if (inGameMenu || controlsShown) {
            if (cursorIndex > 0) {
                arrowBuffer[0] = 91;
                arrowBuffer[1] = 0;
                drawText(graphics, arrowBuffer, 158, 143, 2);
            }
            if (cursorIndex + rowsToDraw < itemCount) {
                arrowBuffer[0] = 93;
                arrowBuffer[1] = 0;
                drawText(graphics, arrowBuffer, 165, 143, 2);
            }
        } else {
            if (cursorIndex > 0) {
                arrowBuffer[0] = 91;
                arrowBuffer[1] = 0;
                drawText(graphics, arrowBuffer, 159, 184, 2);
            }
            if (cursorIndex + rowsToDraw < itemCount) {
                arrowBuffer[0] = 93;
                arrowBuffer[1] = 0;
                drawText(graphics, arrowBuffer, 166, 184, 2);
            }
        }
        if (ballY > 0) {
            ballY--;
        }
    }

   /**
    * Word-wraps the zero-terminated text in textBuffer to boxWidth, storing the
    * start offset of each line in lineOffsets. Byte 96 forces a line break, 116
    * advances to the next 16-pixel tab stop and 108, 114 and 99 take no width.
    * Returns the number of lines.
    */
   public final int wrapText() {
        int i = 0;
        while (i < lineOffsets.length) {
            lineOffsets[i] = 0;
            i++;
        }

        int length = 0;
        while (textBuffer[length] != 0) {
            length++;
        }

        int lineStart = 0;
        int row = 0;
        int width = 0;
        int cursor = 0;
        while (cursor < length) {
            byte ch = textBuffer[cursor];
            if (ch == 96) {
                lineOffsets[row++] = lineStart;
                lineStart = cursor + 1;
                width = 0;
            } else if (ch == 116) {
                width += 16 - width % 16;
            } else if (ch != 108 && ch != 114 && ch != 99) {
                int charWidth = 0;
                if (ch == 1) {
                    charWidth += 7;
                } else {
                    charWidth = charWidths[ch - 32] & 7;
                }

                if (width + charWidth >= boxWidth) {
                    lineOffsets[row++] = lineStart;
                    // Back up to the last space or line break
                    cursor--;
                    while ((ch = textBuffer[cursor]) != 32 && ch != 96) {
                        cursor--;
                    }
                    lineStart = cursor + 1;
                    width = 0;
                } else {
                    width += charWidth;
                }
            }
            cursor++;
        }

        // Empty text skips this: the method returns 0 and lineOffsets stays all zero.
        if (cursor != 0) {
            lineOffsets[row++] = lineStart;
            // The entry after the last line start is an end offset one past the text. This lets
            // drawTextScreen read lineOffsets[i + 1] for the last line too, and that copy also
            // takes the terminating zero.
            lineOffsets[row] = cursor + 1;
        }

        return row;
    }

   public final void drawBackground(Graphics graphics) {
        graphics.setClip(0, 0, 176, 200);
        graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

   public final void drawMenu(Graphics graphics) {

        long now;
        // Advance the cursor animation every 150 ms
        if ((now = System.currentTimeMillis()) - frameStart > 150L || now - frameStart < 0L) {
            if (++animFrame >= 4) {
                animFrame = 0;
            }
            frameStart = now;
        }

        if (inGameMenu) {
            boxX = savedBoxX;
            boxY = savedBoxY;
            boxWidth = savedBoxWidth;
            boxHeight = savedBoxHeight;
            updateFrame();
            drawFrame(graphics);
            boxX = 4;
            boxY = 64;
            boxWidth = 168;
            boxHeight = 86;
            graphics.setClip(0, 0, 176, 200);
            graphics.setColor(48, 103, 34);
            graphics.fillRect(1, 48, 174, 104);
            graphics.setColor(255, 255, 255);
            graphics.drawRect(1, 48, 173, 104);
            if (titleId >= 0) {
                drawText(graphics, stringTable[titleId], 88, 50, 33);
                short titleW = measureText(stringTable[titleId], 0, 33);
                graphics.setClip(0, 0, 176, 200);
                graphics.setColor(255, 255, 255);
                graphics.drawLine(88 - titleW / 2, 62, 88 - titleW / 2 + titleW, 62);
            }
        } else {
            drawBackground(graphics);
            if (titleId >= 0) {
                drawText(graphics, stringTable[titleId], 88, 60, 33);
                short titleW = measureText(stringTable[titleId], 0, 33);
                graphics.setClip(0, 0, 176, 200);
                graphics.setColor(255, 255, 255);
                graphics.drawLine(88 - titleW / 2, 72, 88 - titleW / 2 + titleW, 72);
            }
        }
        int cy;
        if (inGameMenu) {
            cy = 67;
        } else if (activeMenuId == 11) {
            cy = 78;
        } else {
            cy = 78;
        }

        int k = cursorRow;
        while (k < cursorRow + visibleRows) {
            int boxW;
            if (activeMenuId == 11) {
                // Numbered entry: two-character number, '.', space, label
                int sq = menuEntries[k][0] + 1;
                textBuffer[0] = (byte)(sq > 9 ? 49 : 32);
                textBuffer[1] = (byte)(48 + (sq > 9 ? sq - 10 : sq));
                textBuffer[2] = 46;
                textBuffer[3] = 32;
                copyString(holeNames[menuEntries[k][0]], textBuffer, 4);
                boxW = measureText(textBuffer, 0, menuEntries[k][4]);
            } else {
                boxW = measureText(stringTable[menuEntries[k][0]], 0, menuEntries[k][4]);
            }
            if (k == cursorIndex) {
                int sq = menuEntries[k][2];
                if ((menuEntries[k][4] & 1) == 1) {
                    sq -= boxW >> 1;
                } else if ((menuEntries[k][4] & 4) == 4) {
                    sq -= boxW;
                }
                // In menu 4 the bar also covers the value drawn after the label. Entry 4 has a
                // value only outside inGameMenu, matching the drawing below.
                if (activeMenuId == 4) {
                    if (cursorIndex == 0) {
                        if (musicOn) {
                            boxW += measureText(stringTable[35], 0, 0);
                        } else {
                            boxW += measureText(stringTable[36], 0, 0);
                        }
                    } else if (cursorIndex == 1) {
                        if (soundOn) {
                            boxW += measureText(stringTable[35], 0, 0);
                        } else {
                            boxW += measureText(stringTable[36], 0, 0);
                        }
                    } else if (cursorIndex == 2) {
                        if (vibrationOn) {
                            boxW += measureText(stringTable[35], 0, 0);
                        } else {
                            boxW += measureText(stringTable[36], 0, 0);
                        }
                    } else if (cursorIndex == 3) {
                        if (hintsOn) {
                            boxW += measureText(stringTable[35], 0, 0);
                        } else {
                            boxW += measureText(stringTable[36], 0, 0);
                        }
                    } else if (cursorIndex == 4 && !inGameMenu) {
                        if (avatarMode == 0) {
                            boxW += measureText(stringTable[88], 0, 0);
                        } else if (avatarMode == 1) {
                            boxW += measureText(stringTable[89], 0, 0);
                        } else {
                            boxW += measureText(stringTable[90], 0, 0);
                        }
                    }
                }
                graphics.setClip(0, 0, 176, 200);
                graphics.setColor(157, 48, 48);
                if (activeMenuId == 4) {
                    graphics.fillRect(sq - 2, cy - 1, boxW + 4 + 7, 13);
                } else if (activeMenuId == 11) {
                    graphics.fillRect(sq + 2 - 2, cy - 1, boxW + 4, 12);
                } else {
                    graphics.fillRect(sq - 2, cy - 1, boxW + 6, 15);
                }
                graphics.setClip(sq - 16, cy, 12, 12);
                graphics.drawImage(images[3], sq - 16 - animFrame * 12, cy, Graphics.LEFT | Graphics.TOP);
            }
            if (activeMenuId == 11) {
                drawText(graphics, textBuffer, menuEntries[k][2], cy, menuEntries[k][4]);
            } else {
                drawText(graphics, stringTable[menuEntries[k][0]], menuEntries[k][2], cy, menuEntries[k][4]);
            }
            if (inGameMenu) {
                cy += 14;
            } else if (activeMenuId != 11) {
                cy += 15;
            } else {
                cy += 11;
            }
            k++;
        }
        switch (activeMenuId) {
            case 4: {
                // Draw the current value next to each option label
                int vStartY = inGameMenu ? 67 : 78;
                int vStep = inGameMenu ? 14 : 15;
                if (0 >= cursorRow && 0 < cursorRow + visibleRows) {
                    int vy = vStartY + vStep * (0 - cursorRow);
                    short keylen = measureText(stringTable[FrameTables.optionsMenu[0][0]], 0, FrameTables.optionsMenu[0][4]);
                    if (musicOn) {
                        drawText(graphics, stringTable[35], menuEntries[0][2] + keylen + 5, vy, 18);
                    } else {
                        drawText(graphics, stringTable[36], menuEntries[0][2] + keylen + 5, vy, 18);
                    }
                }
                if (1 >= cursorRow && 1 < cursorRow + visibleRows) {
                    int vy = vStartY + vStep * (1 - cursorRow);
                    short keylen = measureText(stringTable[FrameTables.optionsMenu[1][0]], 0, FrameTables.optionsMenu[1][4]);
                    if (soundOn) {
                        drawText(graphics, stringTable[35], menuEntries[1][2] + keylen + 5, vy, 18);
                    } else {
                        drawText(graphics, stringTable[36], menuEntries[1][2] + keylen + 5, vy, 18);
                    }
                }
                if (2 >= cursorRow && 2 < cursorRow + visibleRows) {
                    int vy = vStartY + vStep * (2 - cursorRow);
                    short keylen = measureText(stringTable[FrameTables.optionsMenu[2][0]], 0, FrameTables.optionsMenu[2][4]);
                    if (vibrationOn) {
                        drawText(graphics, stringTable[35], menuEntries[2][2] + keylen + 5, vy, 18);
                    } else {
                        drawText(graphics, stringTable[36], menuEntries[2][2] + keylen + 5, vy, 18);
                    }
                }
                if (3 >= cursorRow && 3 < cursorRow + visibleRows) {
                    int vy = vStartY + vStep * (3 - cursorRow);
                    short keylen = measureText(stringTable[FrameTables.optionsMenu[3][0]], 0, FrameTables.optionsMenu[3][4]);
                    if (hintsOn) {
                        drawText(graphics, stringTable[35], menuEntries[3][2] + keylen + 5, vy, 18);
                    } else {
                        drawText(graphics, stringTable[36], menuEntries[3][2] + keylen + 5, vy, 18);
                    }
                }
                if (4 >= cursorRow && 4 < cursorRow + visibleRows) {
                    int vy = vStartY + vStep * (4 - cursorRow);
                    short keylen = measureText(stringTable[FrameTables.optionsMenu[4][0]], 0, FrameTables.optionsMenu[4][4]);
                    if (!inGameMenu) {
                        if (avatarMode == 0) {
                            drawText(graphics, stringTable[88], menuEntries[4][2] + keylen + 5, vy, 18);
                        } else if (avatarMode == 1) {
                            drawText(graphics, stringTable[89], menuEntries[4][2] + keylen + 5, vy, 18);
                        } else {
                            drawText(graphics, stringTable[90], menuEntries[4][2] + keylen + 5, vy, 18);
                        }
                    }
                }
                break;
            }
            case 7:
            default:
                break;
        }
        if (inGameMenu || controlsShown) {
            if (cursorRow > 0) {
                arrowBuffer[0] = 91;
                arrowBuffer[1] = 0;
                drawText(graphics, arrowBuffer, 158, 143, 2);
            }
            if (cursorRow + visibleRows < itemCount) {
                arrowBuffer[0] = 93;
                arrowBuffer[1] = 0;
                drawText(graphics, arrowBuffer, 165, 143, 2);
            }
        } else {
            if (cursorRow > 0) {
                arrowBuffer[0] = 91;
                arrowBuffer[1] = 0;
                drawText(graphics, arrowBuffer, 159, 184, 2);
            }
            if (cursorRow + visibleRows < itemCount) {
                arrowBuffer[0] = 93;
                arrowBuffer[1] = 0;
                drawText(graphics, arrowBuffer, 166, 184, 2);
            }
        }
        if (ballY > 0) {
            ballY--;
        }
        menuDrawn = true;
    }
    public boolean[] holeFlags = new boolean[18];
    public int[] workTable = new int[256];
    public int[][] holeListEntries = new int[9][5];
    public int progress;
    public int tickCount;
    public int roundIndex;

    public final void handlePracticeHoleCommand(Command command) {
        if (command == this.selectCommand) {
            switch (this.cursorIndex) {
                case 0:
                    unloadImages();
                    // A one-level list: this level followed by the -1 terminator; with playMode 4
                    // the end of play asks question 14.
                    roundHoles[0] = currentLevel;
                    roundHoles[1] = -1;
                    playMode = 4;
                    roundIndex = 0;
                    startHole();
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

    public final void handleGameMenuCommand(Command command) {
        if (command == this.backCommand) {
            inGameMenu = false;
            // Same geometry restore as in handleAboutCommand.
            boxX = savedBoxX;
            boxY = savedBoxY;
            boxWidth = savedBoxWidth;
            boxHeight = savedBoxHeight;
            setMode(28, 24);
            state = stateBeforeMenu;
            resumeFromPause(false);
            setSoftKeys(this.menuCommand, canLookAround ? this.viewCommand : null);
            return;
        }
        switch (this.cursorIndex) {
            case 0:
                inGameMenu = false;
                boxX = savedBoxX;
                boxY = savedBoxY;
                boxWidth = savedBoxWidth;
                boxHeight = savedBoxHeight;
                setMode(28, 24);
                state = stateBeforeMenu;
                resumeFromPause(false);
                setSoftKeys(this.menuCommand, canLookAround ? this.viewCommand : null);
                return;
            case 1:
                setMode(28, 26);
                showScorecard();
                return;
            case 2:
                setMode(28, 18);
                askQuestion(2);
                return;
            case 3:
                setMode(28, 18);
                askQuestion(4);
                return;
            case 4:
                setMode(28, 13);
                showHelpScreen();
                return;
            case 5:
                setMode(28, 4);
                showOptionsMenu();
                break;
            default:
                break;
        }
    }

    public final void handleResetNoticeCommand(Command command) {
        if (helpVisible) {
            setMode(28, 12);
            showStatistics();
        } else if (!inGameMenu) {
            setMode(28, 4);
            showOptionsMenu();
            if (musicOn) {
                stopMusic();
                if (inGameMenu) {
                    playMusic(1);
                } else {
                    playMusic(0);
                }
            }
        } else {
            inGameMenu = false;
            setMode(28, 3);
            unloadImages();
            showMainMenu();
        }
    }

    public final void handleQuestionCommand(Command command) {
        if (command == this.yesCommand) {
            switch (question) {
                case 1:
                    startNewTour();
                    return;
                case 2:
                    inGameMenu = false;
                    resumeFromPause(false);
                    elapsed = 0;
                    // musicWasOn keeps the music setting while resetBall runs with musicOn cleared;
                    // inside the branch below it is put back before saveData.
                    this.musicWasOn = musicOn;
                    if (this.musicWasOn) {
                        musicOn = false;
                    }
                    resetBall(true);
                    if (playMode == 1 || playMode == 2 || playMode == 4 || roundKind == 0 || roundKind == 1 || roundKind == 2 || roundKind == 3 || roundKind == 4) {
                        if (playMode == 1) {
                            savedX = teeX;
                            savedY = teeY;
                        }
                        if (this.musicWasOn) {
                            musicOn = true;
                        }
                        saveData();
                    }
                    setSoftKeys(this.menuCommand, canLookAround ? this.viewCommand : null);
                    return;
                case 3:
                    inGameMenu = false;
                    return;
                case 4:
                    inGameMenu = false;
                    setMode(28, 3);
                    unloadImages();
                    showMainMenu();
                    return;
                case 5:
                    // Statistics reset; bestTour 200 is above the 180 limit, so the status screen
                    // shows the text entry rather than a number.
                    bestTour = 200;
                    heat = 50;
                    holesInOne = 0;
                    totalVsPar = 0;
                    holesPlayed = 0;
                    perfectTours = 0;
                    saveData();
                    setMode(28, 19);
                    showResetNotice(true);
                    return;
                case 6:
                    resetGame(true);
                    tourActive = false;
                    saveData();
                    setMode(28, 19);
                    showResetNotice(false);
                    return;
                case 12:
                    setMode(28, 5);
                    showGameModeMenu();
                    return;
                case 13:
                    setMode(28, 28);
                    running = false;
                    return;
                case 14:
                    for (int i = 0; i < 18; i++) {
                        this.player1Scores[i] = 0;
                        this.player2Scores[i] = 0;
                    }
                    startHole();
                    return;
                default:
                    return;
            }
        }
        switch (question) {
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
                showGameMenu();
                return;
            case 5:
                setMode(28, 12);
                showStatistics();
                return;
            case 6:
                setMode(28, 4);
                showOptionsMenu();
                return;
            case 12:
                setMode(28, 3);
                showMainMenu();
                return;
            default:
                return;
        }
    }

    public final void handleStatisticsCommand(Command command) {
        setMode(28, 3);
        showMainMenu();
    }

    public final void handleResultTextCommand(Command command) {
        if (this.playMode == 4) {
            setMode(28, 23);
            enterHoleMenu();
            return;
        }
        setMode(28, 5);
        showMainMenu();
    }

    public final void handleAboutCommand(Command command) {
        if (!controlsShown && !inGameMenu) {
            setMode(28, 3);
            showMainMenu();
            return;
        }
        inGameMenu = false;
        // Put back the box geometry kept by showHelpText.
        boxX = savedBoxX;
        boxY = savedBoxY;
        boxWidth = savedBoxWidth;
        boxHeight = savedBoxHeight;
        controlsShown = false;
        setMode(28, 24);
        state = stateBeforeMenu;
        resumeFromPause(false);
    }

    public final void handleHelpTextCommand(Command command) {
        if (controlsShown) {
            inGameMenu = false;
            boxX = savedBoxX;
            boxY = savedBoxY;
            boxWidth = savedBoxWidth;
            boxHeight = savedBoxHeight;
            controlsShown = false;
            setMode(28, 24);
            state = stateBeforeMenu;
            // Restore the soft keys stashed by showHelpText, then clear them so they are applied
            // only once.
            setSoftKeys(pendingLeftCommand, pendingRightCommand);
            pendingLeftCommand = null;
            pendingRightCommand = null;
            resumeFromPause(false);
            return;
        }
        setMode(28, 13);
        showHelpScreen();
    }

    public final void handleHelpMenuCommand(Command command) {
        if (command == this.backCommand) {
            if (inGameMenu) {
                setMode(28, 25);
                showGameMenu();
                return;
            }
            setMode(28, 3);
            showMainMenu();
            return;
        }
        switch (this.cursorIndex) {
            case 0:
                setMode(28, 14);
                showHelpText();
                return;
            case 1:
                setMode(28, 15);
                showModesHelp();
                break;
            default:
                break;
        }
    }

    public final void handleModeCommand(Command command) {
        if (command == this.backCommand) {
            setMode(28, 3);
            showMainMenu();
            return;
        }
        switch (this.cursorIndex) {
            case 0:
                playMode = 2;
                twoPlayers = false;
                gameType = 0;
                for (int i = 0; i < 18; i++) {
                    this.player1Scores[i] = 0;
                    this.player2Scores[i] = 0;
                }
                setMode(28, 9);
                showRoundMenu();
                return;
            case 1:
                playMode = 2;
                // With twoPlayers set, finishRound compares the player1Scores and player2Scores
                // totals instead of returning to the result menu.
                twoPlayers = true;
                gameType = 1;
                for (int i = 0; i < 18; i++) {
                    this.player1Scores[i] = 0;
                    this.player2Scores[i] = 0;
                }
                setMode(28, 9);
                showRoundMenu();
                return;
            case 2:
                playMode = 4;
                twoPlayers = false;
                // Every slot is set to -1 so handleHoleListCommand fills the list from index 0.
                for (int i = 0; i < 18; i++) {
                    this.player1Scores[i] = 0;
                    this.roundHoles[i] = -1;
                }
                setMode(28, 10);
                showPracticeMenu();
                break;
            default:
                break;
        }
    }

    public final void handleOptionCommand(Command command) {
        if (command == this.backCommand) {
            if (inGameMenu) {
                if (ready) {
                    playMusic(1);
                }
                setMode(28, 25);
                showGameMenu();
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
                if (musicOn) {
                    musicOn = false;
                } else {
                    musicOn = true;
                    soundOn = false;
                }
                // With music on, playMusic gets 1 in the in-game menu and 0 otherwise; with music off
                // the player is paused.
                if (musicOn) {
                    if (inGameMenu) {
                        playMusic(1);
                    } else {
                        playMusic(0);
                    }
                } else {
                    stopMusic();
                }
                saveData();
                repaint();
                return;
            case 1:
                if (soundOn) {
                    soundOn = false;
                } else {
                    soundOn = true;
                    musicOn = false;
                    stopMusic();
                    playSoundEffect(0);
                }
                if (musicOn) {
                    if (inGameMenu) {
                        playMusic(1);
                    } else {
                        playMusic(0);
                    }
                } else {
                    stopMusic();
                }
                saveData();
                repaint();
                return;
            case 2:
                if (vibrationOn) {
                    vibrationOn = false;
                } else {
                    vibrationOn = true;
                }
                // Turning this on sets ready, which the back command reads to call playMusic(1)
                // before leaving; back always clears ready.
                if (vibrationOn) {
                    ready = true;
                    stopMusic();
                    startVibration(250, true);
                }
                if (musicOn) {
                    if (inGameMenu) {
                        playMusic(1);
                    } else {
                        playMusic(0);
                    }
                } else {
                    stopMusic();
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
                // In the in-game menu this entry asks question 6 instead of changing avatarMode.
                if (inGameMenu) {
                    setMode(28, 18);
                    askQuestion(6);
                    return;
                }
                // avatarMode cycles 0, 1, 2, then back to 0.
                avatarMode++;
                avatarMode %= 3;
                saveData();
                repaint();
                return;
            case 5:
                setMode(28, 18);
                askQuestion(6);
                break;
            default:
                break;
        }
    }

    /** Starts a new tour of all 18 holes from the first, dropping the one in progress. */
    public final void startNewTour() {
        this.twoPlayers = false;
        this.tourActive = true;
        this.tourCourse = 0;
        this.tourHole = 0;
        this.savedStrokes = 0;
        this.elapsed = 0;
        this.savedX = 0;
        this.savedY = 0;
        for (int i = 0; i < 18; i++) {
            this.tourStrokes[i] = 0;
        }
        for (int j = 0; j < 18; j++) {
            this.roundHoles[j] = j;
        }
        for (int k = 0; k < 18; k++) {
            this.player1Scores[k] = 0;
            this.player2Scores[k] = 0;
        }
        this.gameType = 1;
        this.courseIndex = 0;
        this.currentLevel = 0;
        // saveData runs here, before playMode is set to 1 and before startHole.
        saveData();
        // playMode 1 makes afterHole call advanceTour after each hole.
        this.playMode = 1;
        startHole();
    }

    public final void handleMainMenuCommand(Command command) {
        if (command == this.exitCommand) {
            askQuestion(13);
            return;
        }
        if (this.tourActive) {
            this.cursorIndex = this.menuEntries[this.cursorIndex][1];
        }
        switch (this.cursorIndex) {
            case 0:
                startNewTour();
                return;
            case 1:
                askQuestion(12);
                return;
            case 2:
                setMode(28, 12);
                showStatistics();
                return;
            case 3:
                setMode(28, 4);
                showOptionsMenu();
                return;
            case 4:
                setMode(28, 13);
                showHelpScreen();
                return;
            case 5:
                setMode(28, 16);
                showAbout();
                return;
            case 16:
                twoPlayers = false;
                if (this.tourActive) {
                    for (int i = 0; i < 18; i++) {
                        // Resuming a tour: holes already played get their recorded strokes back,
                        // and every hole from tourHole on is cleared.
                        this.player1Scores[i] = this.tourStrokes[i];
                        this.player2Scores[i] = 0;
                    }
                    for (int j = this.tourHole; j < 18; j++) {
                        this.player1Scores[j] = 0;
                    }
                    for (int loop = 0; loop < 18; loop++) {
                        this.roundHoles[loop] = loop;
                    }
                    this.gameType = 1;
                    this.courseIndex = this.tourCourse;
                    this.currentLevel = this.tourHole;
                    this.playMode = 1;
                    startHole();
                    return;
                }
                return;
            case 17:
                askQuestion(1);
                return;
            default:
                return;
        }
    }

    public final void handleRoundCommand(Command command) {
        if (command == this.backCommand) {
            setMode(28, 5);
            showGameModeMenu();
            return;
        }
        for (int i = 0; i < 18; i++) {
            this.player1Scores[i] = 0;
            this.player2Scores[i] = 0;
        }
        switch (this.cursorIndex) {
            case 0:
                int val = nextRandom();
                if (val < 0) {
                    val = -1 - val;
                }
                // rnd is 0..14, so the three holes rnd..rnd+2 stay within 0..16; the -1 at index 3
                // ends the list that nextRoundHole walks.
                int rnd = val % 15;
                this.currentLevel = rnd;
                this.roundHoles[0] = rnd;
                this.roundHoles[1] = rnd + 1;
                this.roundHoles[2] = rnd + 2;
                this.roundHoles[3] = -1;
                this.roundKind = 0;
                this.roundIndex = 0;
                startHole();
                return;
            case 1:
                int val2 = nextRandom();
                if (val2 < 0) {
                    val2 = -1 - val2;
                }
                int rnd2 = val2 % 12;
                this.currentLevel = rnd2;
                this.roundHoles[0] = rnd2;
                this.roundHoles[1] = rnd2 + 1;
                this.roundHoles[2] = rnd2 + 2;
                this.roundHoles[3] = rnd2 + 3;
                this.roundHoles[4] = rnd2 + 4;
                this.roundHoles[5] = rnd2 + 5;
                this.roundHoles[6] = -1;
                this.roundKind = 1;
                this.roundIndex = 0;
                startHole();
                return;
            case 2:
                this.currentLevel = 0;
                this.roundKind = 2;
                this.roundIndex = 0;
                int i2 = 0;
                while (i2 < 9) {
                    this.roundHoles[i2] = i2;
                    i2++;
                }
                this.roundHoles[i2] = -1;
                startHole();
                return;
            case 3:
                this.currentLevel = 9;
                this.roundKind = 3;
                this.roundIndex = 0;
                int i3 = 0;
                while (i3 < 9) {
                    // Entries 9..17; currentLevel starts at 9 so nextRoundHole stops when it
                    // reaches 18.
                    this.roundHoles[i3] = i3 + 9;
                    i3++;
                }
                this.roundHoles[i3] = -1;
                startHole();
                return;
            case 4:
                this.currentLevel = 0;
                this.roundKind = 4;
                this.roundIndex = 0;
                for (int i4 = 0; i4 < 18; i4++) {
                    this.roundHoles[i4] = i4;
                }
                startHole();
                return;
            default:
                return;
        }
    }

    public final void handlePracticeCommand(Command command) {
        if (command == this.backCommand) {
            setMode(28, 5);
            showGameModeMenu();
            return;
        }
        setMode(28, 11);
        showHoleList(this.cursorIndex);
    }

    public final void handleHoleListCommand(Command command) {
        if (command == this.backCommand) {
            setMode(28, 10);
            showPracticeMenu();
            return;
        }
        // On the hole list menuEntries is holeListEntries, whose column 1 holds the level number
        // built in showHoleList.
        this.currentLevel = this.menuEntries[this.cursorIndex][1];
        for (int i = 0; i < 18; i++) {
            if (this.roundHoles[i] == -1 || this.roundHoles[i] == this.currentLevel) {
                this.roundHoles[i] = this.currentLevel;
                break;
            }
        }
        startHole();
    }

    public final void advanceTour() {
        // Store this hole's strokes before tourHole advances, so tourStrokes[i] holds the strokes
        // for hole i; tourHole must be in 0..17 here.
        this.tourStrokes[this.tourHole] = this.hitCount;
        this.tourActive = true;
        this.tourHole++;
        // After hole 18 the tour closes: tourHole wraps to 0 and the stroke total is compared
        // with the par total.
        if (this.tourHole >= 18) {
            this.tourHole = 0;
            int dan = 0;
            int seki = 0;
            for (int i = 0; i < 18; i++) {
                dan += holePars[i];
                seki += this.tourStrokes[i];
            }
            // Difference from par, negative when under. Example: a par total of 72
            // and 70 strokes give -2. bestTour keeps the lowest difference, and any tour below the
            // reset value 200 replaces it.
            int tai = seki - dan;
            if (tai < this.bestTour) {
                this.bestTour = tai;
            }
            this.tourActive = false;
            if (seki < dan) {
                // finishing under par unlocks the next course
                if (this.tourCourse >= this.coursesUnlocked) {
                    // coursesUnlocked only grows here; finishing under par on an earlier course never
                    // lowers it.
                    this.coursesUnlocked = this.tourCourse + 1;
                }
                saveData();
                showResultText(112);
            } else if (seki <= dan) {
                saveData();
                showResultText(159);
            } else {
                saveData();
                showResultText(111);
            }
            return;
        }
        this.courseIndex = this.tourCourse;
        this.currentLevel = this.tourHole;
        saveData();
        startHole();
    }

    public final void finishRound() {
        if (this.twoPlayers) {
            int seki = 0;
            int dan = 0;
            for (int i = 0; i < 18; i++) {
                // The side with the lower total picks the message: 168 when player1Scores sums lower,
                // 169 when player2Scores sums lower, 170 on a tie.
                seki += this.player1Scores[i];
                dan += this.player2Scores[i];
            }
            if (seki < dan) {
                showResultText(168);
                return;
            } else if (dan < seki) {
                showResultText(169);
                return;
            } else {
                showResultText(170);
                return;
            }
        }
        // With one player the round ends back on the result menu.
        setMode(28, 9);
        showRoundMenu();
    }

    public final void nextRoundHole() {
        // Layouts 0 and 1 walk roundHoles by roundIndex until the -1 terminator; layouts 2, 3
        // and 4 count currentLevel up to a fixed end, 9 or 18.
        switch (this.roundKind) {
            case 0:
            case 1:
                // roundIndex points at the entry just played, so it is moved first; the list needs
                // a -1 within the array for this walk to stop.
                this.roundIndex++;
                if (this.roundHoles[this.roundIndex] == -1) {
                    finishRound();
                    return;
                } else {
                    this.currentLevel = this.roundHoles[this.roundIndex];
                    startHole();
                    return;
                }
            case 2:
                this.currentLevel++;
                if (this.currentLevel >= 9) {
                    finishRound();
                    return;
                } else {
                    startHole();
                    return;
                }
            case 3:
            case 4:
                this.currentLevel++;
                if (this.currentLevel >= 18) {
                    finishRound();
                    return;
                } else {
                    startHole();
                    return;
                }
            default:
                return;
        }
    }

    public final void afterHole() {
        unloadImages();
        loadCommonImages();
        // playMode picks what follows a level: 1 advances the tour, 4 asks question 14, and 0,
        // 2 and 3 step through the current layout.
        switch (this.playMode) {
            case 0:
            case 2:
            case 3:
                nextRoundHole();
                return;
            case 1:
                advanceTour();
                return;
            case 4:
                askQuestion(14);
                return;
            default:
                return;
        }
    }

    public final void showMainMenu() {
        loadCommonImages();
        this.currentScreen = 1;
        // An active tour uses the 7-entry tourMainMenu table, otherwise the 6-entry mainMenu.
        if (this.tourActive) {
            this.menuEntries = FrameTables.tourMainMenu;
            this.itemCount = 7;
            this.visibleRows = 7;
        } else {
            this.menuEntries = FrameTables.mainMenu;
            this.itemCount = 6;
            this.visibleRows = 6;
        }
        this.titleId = 0;
        this.cursorRow = this.cursorIndex = 0;
        if (this.itemCount > 8) {
            this.visibleRows = 8;
        }
        setSoftKeys(this.exitCommand, this.selectCommand);
        this.question = 0;
        this.ballY = 0;
        setMode(3, 3);
        repaint();
        playMusic(0);
    }

    public final void showOptionsMenu() {
        this.currentScreen = 2;
        this.ready = false;
        this.titleId = 4;
        this.cursorRow = this.cursorIndex = 0;
        this.itemCount = 6;
        this.visibleRows = 6;
        setSoftKeys(this.backCommand, this.selectCommand);
        this.question = 0;
        this.ballY = 0;
        if (this.inGameMenu) {
            this.menuEntries = FrameTables.gameOptionsMenu;
            this.itemCount = 5;
            this.visibleRows = 5;
        } else {
            this.menuEntries = FrameTables.optionsMenu;
        }
        if (this.itemCount > 8) {
            this.visibleRows = 8;
        }
        this.activeMenuId = 4;
        repaint();
    }

    public final void showGameModeMenu() {
        this.currentScreen = 3;
        this.titleId = 15;
        this.cursorRow = this.cursorIndex = 0;
        this.itemCount = 3;
        this.visibleRows = 3;
        if (this.itemCount > 8) {
            this.visibleRows = 8;
        }
        setSoftKeys(this.backCommand, this.selectCommand);
        this.question = 0;
        this.ballY = 0;
        this.menuEntries = FrameTables.gameModeMenu;
        this.activeMenuId = 5;
        repaint();
    }

    public final void showRoundMenu() {
        this.currentScreen = 5;
        this.titleId = 103;
        this.cursorRow = this.cursorIndex = 0;
        this.itemCount = 5;
        this.visibleRows = 5;
        if (this.itemCount > 8) {
            this.visibleRows = 8;
        }
        setSoftKeys(this.backCommand, this.selectCommand);
        this.question = 0;
        this.ballY = 0;
        this.menuEntries = FrameTables.roundMenu;
        this.activeMenuId = 9;
        repaint();
    }

    public final void showPracticeMenu() {
        this.currentScreen = 6;
        this.titleId = 104;
        this.cursorRow = this.cursorIndex = 0;
        this.itemCount = 2;
        this.visibleRows = 2;
        if (this.itemCount > 8) {
            this.visibleRows = 8;
        }
        setSoftKeys(this.backCommand, this.selectCommand);
        this.question = 0;
        this.ballY = 0;
        this.menuEntries = FrameTables.practiceMenu;
        this.activeMenuId = 10;
        repaint();
    }

    public final void showHoleList(int slot) {
        this.currentScreen = 7;
        this.titleId = 104;
        this.cursorRow = this.cursorIndex = 0;
        this.itemCount = 9;
        this.visibleRows = 9;
        setSoftKeys(this.backCommand, this.selectCommand);
        this.question = 0;
        this.ballY = 0;
        for (int i = 0; i < 9; i++) {
            // Columns 0 and 1 hold the level number slot * 9 + row; for example slot 1, row 2
            // gives 11. handleHoleListCommand reads column 1.
            this.holeListEntries[i][0] = (slot * 9) + i;
            this.holeListEntries[i][1] = (slot * 9) + i;
            this.holeListEntries[i][2] = 3;
            this.holeListEntries[i][3] = 66 + (i * 11);
            this.holeListEntries[i][4] = 130;
        }
        this.menuEntries = this.holeListEntries;
        this.activeMenuId = 11;
        repaint();
    }

    public final void showStatistics() {
        this.currentScreen = 8;
        this.textBuffer[0] = 0;
        // each entry: label, a 32 byte, the value; entries are separated by two 96 bytes
        int val = appendString(stringTable[62], 0);
        // Offsets are threaded: appendString and writeNumber each return the position after what
        // they wrote, where the next write starts.
        this.textBuffer[val++] = 32;
        int val2 = writeNumber(this.textBuffer, holesPlayed, val);
        this.textBuffer[val2++] = 96;
        this.textBuffer[val2++] = 96;
        int val3 = appendString(stringTable[63], val2);
        this.textBuffer[val3++] = 32;
        int val4 = writeNumber(this.textBuffer, holesInOne, val3);
        this.textBuffer[val4++] = 96;
        this.textBuffer[val4++] = 96;
        int val5 = appendString(stringTable[64], val4);
        this.textBuffer[val5++] = 32;
        int val6;
        if (bestTour > 180) {
            val6 = appendString(stringTable[65], val5);
        } else {
            val6 = writeNumber(this.textBuffer, bestTour, val5);
        }
        this.textBuffer[val6++] = 96;
        this.textBuffer[val6++] = 96;
        int val7 = appendString(stringTable[66], val6);
        this.textBuffer[val7++] = 32;
        writeNumber(this.textBuffer, totalVsPar, val7);
        // The in-game geometry matches the one showHelpText uses while inGameMenu is set.
        if (this.inGameMenu) {
            this.boxX = 4;
            this.boxY = 64;
            this.boxWidth = 168;
            this.boxHeight = 86;
            this.ballX = 9;
        } else {
            this.boxX = 1;
            this.boxY = 78;
            this.boxWidth = 174;
            this.boxHeight = 81;
            this.ballX = 9;
        }
        this.titleId = 3;
        this.cursorRow = this.cursorIndex = 0;
        this.itemCount = wrapText();
        this.visibleRows = wrapText();
        // Lists longer than 8 entries show 8 rows at a time.
        if (this.itemCount > 8) {
            this.visibleRows = 8;
        }
        setSoftKeys(this.resetCommand, this.okCommand);
        this.question = 0;
        this.ballY = 0;
        this.activeMenuId = 12;
        repaint();
    }

    public final void showHelpScreen() {
        this.currentScreen = 9;
        this.titleId = 5;
        this.cursorRow = this.cursorIndex = 0;
        this.itemCount = 2;
        this.visibleRows = 2;
        if (this.itemCount > 8) {
            this.visibleRows = 8;
        }
        setSoftKeys(this.backCommand, this.selectCommand);
        this.question = 0;
        this.ballY = 0;
        this.menuEntries = FrameTables.helpMenu;
        this.activeMenuId = 13;
        repaint();
    }

    public final void showHelpText() {
        if (controlsShown) {
            // The commands are stashed so handleHelpTextCommand can put them back as soft keys
            // when this screen closes.
            this.pendingLeftCommand = this.primaryCommand;
            this.pendingRightCommand = this.savedRightCommand;
            appendString(stringTable[160], 0);
        } else {
            appendString(stringTable[82], 0);
        }
        this.currentScreen = 18;
        if (inGameMenu || controlsShown) {
            if (controlsShown) {
                // Keep the current box geometry in savedBoxX, savedBoxY, savedBoxWidth and
                // savedBoxHeight before it is overwritten below; the about, help text and in-game
                // menu handlers copy it back.
                // It is kept only when controlsShown is set.
                this.savedBoxX = this.boxX;
                this.savedBoxY = this.boxY;
                this.savedBoxWidth = this.boxWidth;
                this.savedBoxHeight = this.boxHeight;
            }
            this.boxX = 4;
            this.boxY = 64;
            this.boxWidth = 168;
            this.boxHeight = 86;
            this.ballX = 9;
        } else {
            this.boxX = 1;
            this.boxY = 78;
            this.boxWidth = 174;
            this.boxHeight = 81;
            this.ballX = 9;
        }
        this.titleId = 81;
        this.cursorRow = this.cursorIndex = 0;
        this.itemCount = wrapText();
        this.visibleRows = wrapText();
        if (this.itemCount > 8) {
            this.visibleRows = 8;
        }
        setSoftKeys(null, this.okCommand);
        this.question = 0;
        this.ballY = 0;
        this.activeMenuId = 14;
        repaint();
    }
    public int cursorX2;
    public int cursorY2;

    public final void paint(Graphics graphics) {
        try {
            if (this.activeMenuId == 24) {
                this.drawFrame(graphics);
                return;
            }

            switch(this.activeMenuId) {
            case 0:
                this.drawSplash(graphics);
                return;
            case 2:
                this.drawTitleScreen(graphics);
                return;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
            case 10:
            case 11:
            case 13:
            case 22:
            case 23:
            case 25:
                this.drawMenu(graphics);
                return;
            case 12:
            case 14:
            case 15:
            case 16:
            case 18:
            case 19:
            case 21:
                this.drawTextScreen(graphics);
                return;
            case 26:
                this.drawScorecard(graphics);
                return;
            case 27:
                this.drawDialogueScene(graphics);
                return;
            case 110:
            case 111:
            case 112:
            case 114:
                this.drawHoleIntro(graphics);
                return;
            default:
                return;
            }
        } catch (Exception e) {
            return;
        } finally {
            this.drawSoftKeys(graphics);
        }
    }

    // Reads a little-endian 32-bit integer.
    private int readInt(InputStream stream) {
        try {
            return stream.read() | stream.read() << 8 | (stream.read() | stream.read() << 8) << 16;
        } catch (Exception e) {
            return 0;
        }
    }

    // Reads a little-endian signed 16-bit integer.
    private short readShort(InputStream stream) {
        int value;
        try {
            if ((value = stream.read() | stream.read() << 8) > 32767) {
                value -= 65536;
            }
        } catch (Exception e) {
            return 0;
        }

        return (short)value;
    }

    // Converts a signed byte value to its unsigned form.
    public final int toUnsigned(int value) {
        if (value < 0) {
            value = 256 + value;
        }

        return value;
    }

    // Scan-converts a triangle into cellShades using 16.16 fixed-point edges.
    public final void fillTriangle(int x0, int y0, int x1, int y1, int x2, int y2, int value) {
        int secondSlope = 0;
        if (y2 < y0) {
            y2 ^= y0;
            y0 ^= y2;
            y2 ^= y0;
            x2 ^= x0;
            x0 ^= x2;
            x2 ^= x0;
        }

        if (y2 < y1) {
            y2 ^= y1;
            y1 ^= y2;
            y2 ^= y1;
            x2 ^= x1;
            x1 ^= x2;
            x2 ^= x1;
        }

        if (y1 < y0) {
            y1 ^= y0;
            y0 ^= y1;
            y1 ^= y0;
            x1 ^= x0;
            x0 ^= x1;
            x1 ^= x0;
        }

        int row = y0;
        int lowerRows = 1;
        int startEdge;
        int shortEdge = startEdge = x0 << 16;
        int lastPhase;
        int rowsLeft;
        int longSlope;
        int shortSlope;
        int longEdge;
        int inverse;
        if (y0 == y1) {
            lastPhase = 1;
            rowsLeft = y2 - y1;
            int middleEdge = x1 << 16;
            if (y2 - y0 < 2) {
                inverse = 65536;
            } else {
                inverse = this.divTable[y2 - y0 - 1];
            }

            longSlope = (x2 - x0) * inverse;
            shortSlope = (x2 - x1) * inverse;
            shortEdge = middleEdge - shortSlope;
            longEdge = startEdge - longSlope;
        } else if (y1 == y2) {
            lastPhase = 1;
            rowsLeft = y2 - y0 + 1;
            inverse = y2 - y0 < 1 ? 65536 : this.divTable[y2 - y0];
            longSlope = (x2 - x0) * inverse;
            shortSlope = (x1 - x0) * inverse;
            longEdge = startEdge - longSlope;
        } else {
            lastPhase = 0;
            rowsLeft = y1 - y0 + 1;
            lowerRows = y2 - y1;
            inverse = y1 - y0 < 1 ? 65536 : this.divTable[y1 - y0];
            shortSlope = (x1 - x0) * inverse;
            inverse = y2 - y1 < 1 ? 65536 : this.divTable[y2 - y1];
            secondSlope = (x2 - x1) * inverse;
            inverse = y2 - y0 < 1 ? 65536 : this.divTable[y2 - y0];
            longSlope = (x2 - x0) * inverse;
            longEdge = startEdge - longSlope;
        }

        do {
            shortEdge += shortSlope;
            longEdge += longSlope;
            if (row >= 0 && row <= 255) {
                int left;
                int right;
                if (longEdge < shortEdge) {
                    left = longEdge >> 16;
                    right = shortEdge + 65535 >> 16;
                } else {
                    left = shortEdge >> 16;
                    right = longEdge + 65535 >> 16;
                }

                if (left < 0) {
                    left = 0;
                }

                if (right > 255) {
                    right = 255;
                }

                int count;
                if ((count = right - left + 1) > 0) {
                    int offset = (row << 8) + left;

                    for(int k = 0; k < count; ++k) {
                        this.cellShades[offset++] = (byte)value;
                    }
                }
            }

            ++row;
            int remaining = rowsLeft--;
            if (remaining == 0) {
                if (lastPhase != 0) {
                    return;
                }

                // Switch to the lower half of the triangle.
                lastPhase = 1;
                rowsLeft = lowerRows - 1;
                shortSlope = secondSlope;
            }
        } while(true);
    }

    // Fills a quad as two triangles.
    public final void fillQuad(int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3, int value) {
        this.fillTriangle(x0, y0, x1, y1, x2, y2, value);
        this.fillTriangle(x1, y1, x2, y2, x3, y3, value);
    }

    // Fills the area between two cubic Bezier curves (index and index + 1) in fixed-point steps.
    public final void subdivideCurve(int index, int segments, int value) {
        int step = 32768 / segments;
        int t = 0;
        int u = 32768;
        short startX = this.points[this.curves[index].from].x;
        short endX = this.points[this.curves[index].to].x;
        short startY = this.points[this.curves[index].from].y;
        short endY = this.points[this.curves[index].to].y;
        byte startDx = this.curves[index].u0;
        byte endDx = this.curves[index].u1;
        byte startDy = this.curves[index].v0;
        byte endDy = this.curves[index].v1;
        short nextStartX = this.points[this.curves[index + 1].from].x;
        short nextEndX = this.points[this.curves[index + 1].to].x;
        short nextStartY = this.points[this.curves[index + 1].from].y;
        short nextEndY = this.points[this.curves[index + 1].to].y;
        byte nextStartDx = this.curves[index + 1].u0;
        byte nextEndDx = this.curves[index + 1].u1;
        byte nextStartDy = this.curves[index + 1].v0;
        byte nextEndDy = this.curves[index + 1].v1;
        int prevX = startX;
        int prevY = startY;
        int prevNextX = nextStartX;
        int prevNextY = nextStartY;

        for(int k = 1; k < segments; ++k) {
            t += step;
            u -= step;
            int weight3 = (t * t >> 15) * t >> 15;
            int weight2 = (t * t >> 15) * u >> 15;
            int weight1 = (t * u >> 15) * u >> 15;
            int weight0 = (u * u >> 15) * u >> 15;
            int x = endX * weight3 + 3 * (endX + endDx) * weight2 + 3 * (startX + startDx) * weight1 + startX * weight0 >> 15;
            int y = endY * weight3 + 3 * (endY + endDy) * weight2 + 3 * (startY + startDy) * weight1 + startY * weight0 >> 15;
            int nextX = nextEndX * weight3 + 3 * (nextEndX + nextEndDx) * weight2 + 3 * (nextStartX + nextStartDx) * weight1 + nextStartX * weight0 >> 15;
            int nextY = nextEndY * weight3 + 3 * (nextEndY + nextEndDy) * weight2 + 3 * (nextStartY + nextStartDy) * weight1 + nextStartY * weight0 >> 15;
            if (k != 0) {
                this.fillQuad(prevX, prevY, x, y, prevNextX, prevNextY, nextX, nextY, value);
            }

            prevX = x;
            prevY = y;
            prevNextX = nextX;
            prevNextY = nextY;
        }

        this.fillQuad(prevX, prevY, endX, endY, prevNextX, prevNextY, nextEndX, nextEndY, value);
    }

    public final void drawCurve(int index, int value) {
        if (this.curves[index].from != this.curves[index].to) {
            if (this.curves[index].u0 == 0 && this.curves[index].u1 == 0 && this.curves[index].v0 == 0 && this.curves[index].v1 == 0) {
                this.fillQuad(this.points[this.curves[index].from].x, this.points[this.curves[index].from].y, this.points[this.curves[index].to].x, this.points[this.curves[index].to].y, this.points[this.curves[index + 1].from].x, this.points[this.curves[index + 1].from].y, this.points[this.curves[index + 1].to].x, this.points[this.curves[index + 1].to].y, value);
            } else {
                this.subdivideCurve(index, this.curves[index].tileIndex, value);
            }
        }
    }

    // Rasterizes an edge into collisionMap, using the fill value of the side the edge faces.
    public final void markLine(int x0, int y0, int x1, int y1, int leftFill, int rightFill) {
        if (y0 == y1) {
            return;
        }

        int value = y1 - y0 < 0 ? leftFill : rightFill;
        int edgeValue = 0;
        if ((y1 - y0 < 0 ? rightFill : leftFill) == 2) {
            edgeValue = 2;
        }

        if (x1 < x0) {
            x1 ^= x0;
            x0 ^= x1;
            x1 ^= x0;
            y1 ^= y0;
            y0 ^= y1;
            y1 ^= y0;
        }

        int x = x0 << 16;
        int direction = y0 < y1 ? 1 : -1;
        int slope = (x1 - x0 + 1) * this.divTable[(y1 - y0) * direction - 1];

        for(int y = y0; direction == 1 ? y <= y1 : y >= y1; y += direction) {
            if (y >= 0 && y < 256 && x >> 16 >= 0 && x >> 16 < 256) {
                if (edgeValue == 2) {
                    this.collisionMap[y << 8 | x >> 16] = (byte)edgeValue;
                    this.collisionMap[y << 8 | x + slope >> 16] = (byte)value;
                } else {
                    this.collisionMap[y << 8 | x >> 16] = (byte)value;
                }
            }

            x += slope;
        }

        if (x0 >= 0 && x0 < 256 && y0 >= 0 && y0 < 256) {
            this.collisionMap[y0 << 8 | x0] = (byte)value;
        }

        if (x1 >= 0 && x1 < 256 && y1 >= 0 && y1 < 256) {
            this.collisionMap[y1 << 8 | x1] = (byte)value;
        }
    }

    // Rasterizes a cubic Bezier edge as a chain of straight lines.
    public final void markCurve(int index, int segments) {
        int step = 32768 / segments;
        int t = 0;
        int u = 32768;
        short startX = this.points[this.edges[index].from].x;
        short endX = this.points[this.edges[index].to].x;
        short startY = this.points[this.edges[index].from].y;
        short endY = this.points[this.edges[index].to].y;
        int prevX = startX;
        int prevY = startY;

        for(int k = 1; k < segments; ++k) {
            t += step;
            u -= step;
            int weight3 = (t * t >> 15) * t >> 15;
            int weight2 = (t * t >> 15) * u >> 15;
            int weight1 = (t * u >> 15) * u >> 15;
            int weight0 = (u * u >> 15) * u >> 15;
            int x = endX * weight3 + 3 * (endX + this.edges[index].u1) * weight2 + 3 * (startX + this.edges[index].u0) * weight1 + startX * weight0 >> 15;
            int y = endY * weight3 + 3 * (endY + this.edges[index].v1) * weight2 + 3 * (startY + this.edges[index].v0) * weight1 + startY * weight0 >> 15;
            if (k != 0) {
                this.markLine(prevX, prevY, x, y, this.edges[index].frontType, this.edges[index].backType);
            }

            prevX = x;
            prevY = y;
        }

        this.markLine(prevX, prevY, endX, endY, this.edges[index].frontType, this.edges[index].backType);
    }

    public final void markEdge(int index) {
        if (this.edges[index].from != this.edges[index].to) {
            if (this.edges[index].u0 == 0 && this.edges[index].u1 == 0 && this.edges[index].v0 == 0 && this.edges[index].v1 == 0) {
                this.markLine(this.points[this.edges[index].from].x, this.points[this.edges[index].from].y, this.points[this.edges[index].to].x, this.points[this.edges[index].to].y, this.edges[index].frontType, this.edges[index].backType);
            } else {
                this.markCurve(index, this.edges[index].tileIndex);
            }
        }
    }

    // Builds the 256x256 collision map; returns true if cancelled.
    public final boolean buildCellMap() {
        for(int i = 0; i < 65536; ++i) {
            this.collisionMap[i] = 0;
            this.cellShades[i] = 0;
        }

        for(int i = 0; i < 256; ++i) {
            this.collisionMap[i << 8] = 1;
        }

        for(int i = 0; i < this.edgeCount; ++i) {
            this.markEdge(i);
        }

        // Empty cells take the last non-empty value before them.
        byte fill = 1;

        for(int i = 0; i < 65536; ++i) {
            if (this.collisionMap[i] != 0) {
                fill = this.collisionMap[i];
            } else {
                this.collisionMap[i] = (byte)fill;
            }
        }

        if (this.cancelled) {
            return true;
        } else {
            for(int i = 0; i < this.curveCount; i += 2) {
                this.drawCurve(i, 2);
            }

            for(int i = 0; i < this.bulletCount; ++i) {
                if (this.cancelled) {
                    return true;
                }

                // Markers 64..127 tag bonus cells by index, which holds only while bulletCount is
                // at most 64. Only cells of value 3 or an unsigned value above 127 are replaced.
                int marker = i + 64;
                int width;
                int height;
                switch(this.bullets[i].kind) {
                case 1:
                case 10:
                case 11:
                case 12:
                case 13:
                    for(int y = this.bullets[i].y - 2; y <= this.bullets[i].y + 7; ++y) {
                        for(int x = this.bullets[i].x - 2; x <= this.bullets[i].x + 7; ++x) {
                            if (x >= 0 && x < 256 && y >= 0 && y < 256 && (this.collisionMap[x + (y << 8)] == 3 || this.toUnsigned(this.collisionMap[x + (y << 8)]) > 127)) {
                                this.collisionMap[x + (y << 8)] = (byte)marker;
                            }
                        }
                    }

                    width = 0;
                    height = 0;
                    break;
                case 2:
                    width = 10;
                    height = 10;
                    break;
                case 3:
                    width = 14;
                    height = 14;
                    break;
                case 4:
                    width = 43;
                    height = 50;
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    width = 16;
                    height = 16;
                    break;
                default:
                    width = 0;
                    height = 0;
                }

                for(int y = this.bullets[i].y; y < this.bullets[i].y + height; ++y) {
                    for(int x = this.bullets[i].x; x < this.bullets[i].x + width; ++x) {
                        if (x >= 0 && x < 256 && y >= 0 && y < 256 && (this.collisionMap[x + (y << 8)] == 3 || this.toUnsigned(this.collisionMap[x + (y << 8)]) > 127)) {
                            this.collisionMap[x + (y << 8)] = (byte)marker;
                        }
                    }
                }
            }

            return false;
        }
    }

    // Renders the collision map into images[15] in 16-row strips; returns true if cancelled.
    public final boolean buildTileImage() {
        int colorIndex = 0;
        this.collectGarbage();
        this.images[15] = Image.createImage(256, 256);
        int[] pixels = new int[4096];
        Graphics graphics;
        (graphics = this.images[15].getGraphics()).setClip(0, 0, 256, 256);

        for(int cell = 0; cell < 65536; ++cell) {
            int x = cell & 0xff;
            int y = cell >> 8;
            int type = this.toUnsigned(this.collisionMap[cell]);
            int shade = 0;
            if (this.cellShades[x | 255 - y << 8] == 2) {
                shade = -2;
            }

            if (type < 64) {
                if (type >= 48) {
                    if (type < 56) {
                        type = 3;
                    } else {
                        type = 6;
                    }
                }

                if (type == 1) {
                    colorIndex = this.toUnsigned(this.levelData[cell & 0xf | cell >> 4 & 0xf0]) + (shade + 4) * 32;
                } else if (type == 2) {
                    int edgeShade = 0;
                    if ((cell - 510 < 0 ? 0 : cell - 510 > 65535 ? 0 : this.toUnsigned(this.collisionMap[cell - 510])) != 2) {
                        edgeShade = -1;
                    } else if ((cell + 510 < 0 ? 0 : cell + 510 > 65535 ? 0 : this.toUnsigned(this.collisionMap[cell + 510])) != 2) {
                        edgeShade = -1;
                    } else if ((cell - 255 < 0 ? 0 : cell - 255 > 65535 ? 0 : this.toUnsigned(this.collisionMap[cell - 255])) != 2) {
                        edgeShade = -1;
                    } else if ((cell + 255 < 0 ? 0 : cell + 255 > 65535 ? 0 : this.toUnsigned(this.collisionMap[cell + 255])) != 2) {
                        edgeShade = -1;
                    } else if ((cell - 514 < 0 ? 0 : cell - 514 > 65535 ? 0 : this.toUnsigned(this.collisionMap[cell - 514])) != 2) {
                        edgeShade = -1;
                    } else if ((cell - 257 < 0 ? 0 : cell - 257 > 65535 ? 0 : this.toUnsigned(this.collisionMap[cell - 257])) != 2) {
                        edgeShade = -1;
                    } else if ((cell + 771 < 0 ? 0 : cell + 771 > 65535 ? 0 : this.toUnsigned(this.collisionMap[cell + 771])) != 2) {
                        edgeShade = -1;
                    }

                    if ((cell + 257 < 0 ? 0 : cell + 257 > 65535 ? 0 : this.toUnsigned(this.collisionMap[cell + 257])) != 2) {
                        edgeShade = -2;
                    }

                    colorIndex = this.toUnsigned(this.levelData[cell & 0xf | cell >> 4 & 0xf0 | 0x100]) + (edgeShade + 4) * 32;
                } else if (type != 3 && type != 5) {
                    if (type != 4 && type != 7) {
                        if (type == 6) {
                            if ((cell - 1028 < 0 ? 0 : cell - 1028 > 65535 ? 0 : this.toUnsigned(this.collisionMap[cell - 1028])) == 2) {
                                shade = -1;
                            } else if ((cell - 771 < 0 ? 0 : cell - 771 > 65535 ? 0 : this.toUnsigned(this.collisionMap[cell - 771])) == 2) {
                                shade = -1;
                            }

                            if ((cell - 514 < 0 ? 0 : cell - 514 > 65535 ? 0 : this.toUnsigned(this.collisionMap[cell - 514])) != 6) {
                                shade = -2;
                            } else if ((cell - 257 < 0 ? 0 : cell - 257 > 65535 ? 0 : this.toUnsigned(this.collisionMap[cell - 257])) != 6) {
                                shade = -2;
                            }

                            colorIndex = this.toUnsigned(this.levelData[cell & 0xf | cell >> 4 & 0xf0 | 0x400]) + (shade + 4) * 32;
                        }
                    } else {
                        colorIndex = this.toUnsigned(this.levelData[cell & 0xf | cell >> 4 & 0xf0 | 0x300]) + (shade + 4) * 32;
                    }
                } else {
                    colorIndex = this.toUnsigned(this.levelData[cell & 0xf | cell >> 4 & 0xf0 | 0x200]) + (shade + 4) * 32;
                }
            } else if (type < 128) {
                colorIndex = this.toUnsigned(this.levelData[cell & 0xf | cell >> 4 & 0xf0 | 0x200]) + (shade + 4) * 32;
            } else {
                int band;
                if ((band = type >> 4) > 7 && band < 16) {
                    shade += shadeDeltas[band - 8];
                }

                if (shade < -4) {
                    shade = -4;
                }

                if (shade > 3) {
                    shade = 3;
                }

                colorIndex = this.toUnsigned(this.levelData[cell & 0xf | cell >> 4 & 0xf0 | 0x200]) + (shade + 4) * 32;
            }

            this.cellShades[x | 255 - y << 8] = (byte)colorIndex;
            pixels[cell & 0xfff] = this.colors[colorIndex];
            if (x == 255 && (y & 0xf) == 15) {
                if (this.cancelled) {
                    return true;
                }

                graphics.drawRGB(pixels, 0, 256, 0, y - 15, 256, 16, false);
            }
        }

        return false;
    }

    public final void startHole() {
        this.images[4] = null;
        this.images[6] = null;
        this.collectGarbage();
        this.loadStep = 0;
        this.setMode(28, 111);
        this.startHoleIntro();
    }
    public int tileCount = 0;
    public int timer;

    /**
     * Loads level courseIndex, part currentLevel, from "cNN.bin", "hudN.png", "hNN_LL.bin" and
     * per-tile PNGs. Returns true as soon as cancelled is seen set, or when buildCellMap or
     * buildTileImage returns true. Otherwise it returns false, even when a step throws, because
     * the catch below only prints the exception and the closing calls still run.
     */
    public final boolean loadHole() {
        this.setMode(111, 111);
        cancelled = false;
        images[4] = null;

        walls = null;
        edges = null;
        curves = null;
        points = null;
        sprites = null;
        bullets = null;

        estimateFreeMemory();

        this.currentPlayer = 0;
        loadImages();
        ++this.loadStep;

        System.gc();
        levelData = new byte[1280];
        this.paletteBytes = new byte[1024];
        this.colors = new int[256];
        this.cellShades = new byte[256 * 256];
        this.hitCount = 0;
        this.slot0Strokes = 0;
        this.slot1Strokes = 0;

        if (this.playMode == 1) {
            this.hitCount = this.savedStrokes;
        }
        this.stopMusic();

        try {
            // Uses two digits of courseIndex, so anchor 5 reads "c05.bin". The first four bytes
            // are skipped, then 1024 palette bytes and 1280 level bytes follow.
            byte[] tmp = this.loadResource("c" + this.courseIndex / 10 + this.courseIndex % 10 + ".bin");
            DataInputStream in;
            (in = new DataInputStream(new ByteArrayInputStream(tmp))).skip(4L);
            in.read(this.paletteBytes, 0, 1024);
            in.read(this.levelData, 0, 1280);

            // palette entries take four bytes each, blue first
            for (int i = 0; i < 256; i++) {

                this.colors[i] =
                        (this.toUnsigned(this.paletteBytes[i * 4 + 2]) << 16) | (this.toUnsigned(this.paletteBytes[i * 4 + 1]) << 8) | this.toUnsigned(this.paletteBytes[i * 4 + 0]);
            }

            this.paletteBytes = null;
            ++this.loadStep;

            this.animations = null;
            this.tileImages = null;
            this.frames = null;

            this.collectGarbage();

            int animTotal = this.readInt(in);

            this.animations = new Animation[animTotal];
            this.animCount = animTotal;
            this.tileCount = 0;

            for (int i = 0; i < animTotal; ++i) {
                short length = this.readShort(in);

                this.animations[i] = new Animation();
                this.animations[i].count = (short) length;
                this.animations[i].tiles = new short[this.animations[i].count];

                for (int j = 0; j < this.animations[i].count; ++j) {

                    this.animations[i].tiles[j] = this.readShort(in);
                    // the low 9 bits hold the tile image index
                    if ((this.animations[i].tiles[j] & 0x1FF) > this.tileCount) {
                        this.tileCount = this.animations[i].tiles[j] & 0x1FF;
                    }
                }
            }

            ++this.tileCount;
            this.tileImages = null;
            this.tileImages = new Image[this.tileCount];
            this.frames = new FrameSize[this.tileCount];
            // Carries courseIndex into the "h" file name, so anchor 3 with level 12 gives
            // "h03_12.bin".
            this.holeCourse = (short) this.courseIndex;
            in.close();
            this.images[14] = this.loadImage("hud" + this.courseIndex + ".png");

            ++this.loadStep;
            tmp = this.loadResource("h" + this.holeCourse / 10 + this.holeCourse % 10 + "_" + this.currentLevel / 10 + this.currentLevel % 10 + ".bin");
            in = new DataInputStream(new ByteArrayInputStream(tmp));
            int headerSize = this.readInt(in);

            this.points = null;
            this.edges = null;
            this.curves = null;
            this.sprites = null;
            this.bullets = null;
            this.bricks = null;
            this.balls = null;
            this.walls = null;

            this.collectGarbage();

            this.powerScale = this.readInt(in);
            this.rollDamping = this.readInt(in);
            this.bounceDamping = this.readInt(in);
            this.cameraW = this.readInt(in);
            this.cameraH = this.readInt(in);

            this.stepSize = this.readInt(in);

            int packed = this.readInt(in);
            this.boundsMinX = packed & 0xFFFF;
            this.boundsMinY = packed >> 16;

            packed = this.readInt(in);
            this.boundsMaxX = packed & 0xFFFF;
            this.boundsMaxY = packed >> 16;

            this.canLookAround = this.boundsMaxX - this.boundsMinX > 176 || this.boundsMaxY - this.boundsMinY > 184;

            this.waypointCount = this.readInt(in);
            for (int i = 0; i < 16; ++i) {
                int waypoint = this.readInt(in);
                this.waypointXs[i] = waypoint & 0xFFFF;
                this.waypointYs[i] = waypoint >> 16;
            }

            // stepSize packs animLength in its high half and the step in its low half. An
            // animLength of 10 gives animStepTime 35; 0 throws and ends the load in the catch.
            this.animLength = this.stepSize >> 16;
            this.animStepTime = 350 / this.animLength;
            this.stepSize &= 0xFFFF;
            this.animPhase = 0;

            ++this.loadStep;
            // the fixed header is 104 bytes; skip whatever a longer one adds
            if (headerSize > 104) {
                in.skip(headerSize - 104);
            }

            this.pointCount = (this.readInt(in) - 4) / 4;
            this.points = new Vertex[this.pointCount];
            for (int i = 0; i < this.pointCount; ++i) {
                this.points[i] = new Vertex();
                this.points[i].x = this.readShort(in);
                this.points[i].y = this.readShort(in);
            }

            ++this.loadStep;
            this.edgeCount = (this.readInt(in) - 4) / 12;
            this.edges = new Edge[this.edgeCount];
            for (int i = 0; i < this.edgeCount; ++i) {
                this.edges[i] = new Edge();
                this.edges[i].from = this.readShort(in);
                this.edges[i].to = this.readShort(in);
                this.edges[i].u0 = (byte) in.read();
                this.edges[i].v0 = (byte) in.read();
                this.edges[i].u1 = (byte) in.read();
                this.edges[i].v1 = (byte) in.read();
                this.edges[i].frontType = (short) in.read();
                this.edges[i].backType = (short) in.read();
                in.read();
                this.edges[i].tileIndex = (short) in.read();
            }

            ++this.loadStep;
            this.curveCount = (this.readInt(in) - 4) / 12;
            this.curves = new Edge[this.curveCount];
            for (int i = 0; i < this.curveCount; ++i) {
                this.curves[i] = new Edge();
                this.curves[i].from = this.readShort(in);
                this.curves[i].to = this.readShort(in);
                this.curves[i].u0 = (byte) in.read();
                this.curves[i].v0 = (byte) in.read();
                this.curves[i].u1 = (byte) in.read();
                this.curves[i].v1 = (byte) in.read();
                this.curves[i].frontType = (short) in.read();
                this.curves[i].backType = (short) in.read();
                in.read();
                this.curves[i].tileIndex = (short) in.read();
            }

            ++this.loadStep;
            this.spriteCount = (this.readInt(in) - 4) / 8;
            this.sprites = new SpriteInfo[this.spriteCount];
            for (int i = 0; i < this.spriteCount; ++i) {
                this.sprites[i] = new SpriteInfo();
                this.sprites[i].x = this.readShort(in);
                this.sprites[i].y = this.readShort(in);
                this.sprites[i].animIndex = this.readShort(in);
                this.sprites[i].param = this.readShort(in);
                this.sprites[i].state = 0;
            }

            ++this.loadStep;
            this.bulletCount = (this.readInt(in) - 4) / 8;
            this.bullets = new Bullet[this.bulletCount];
            for (int i = 0; i < this.bulletCount; ++i) {
                this.bullets[i] = new Bullet();
                this.bullets[i].x = this.readShort(in);
                this.bullets[i].y = this.readShort(in);
                this.bullets[i].kind = this.readInt(in);
            }

            ++this.loadStep;
            int brickTotal = (this.readInt(in) - 4) / 16;
            this.bricks = new Brick[brickTotal];

            for (int i = 0; i < brickTotal; ++i) {
                this.bricks[i] = new Brick();
                this.bricks[i].x = this.readShort(in);
                this.bricks[i].y = this.readShort(in);
                this.bricks[i].kind = this.readInt(in);
                this.bricks[i].data = this.readInt(in);
                this.bricks[i].extra = this.readInt(in);
            }

            ++this.loadStep;
            // a wall is an edge with type 2 on exactly one side and no 1, 2 or 6 on the other
            int count = 0;

            for (int i = 0; i < this.edgeCount; ++i) {
                if (this.edges[i].backType == 2 && this.edges[i].frontType != 2 && this.edges[i].frontType != 1 && this.edges[i].frontType != 6) {
                    ++count;
                }

                if (this.edges[i].frontType == 2 && this.edges[i].backType != 2 && this.edges[i].backType != 1 && this.edges[i].backType != 6) {
                    ++count;
                }
            }

            this.wallCount = count;
            this.walls = new Wall[count];
            count = 0;

            for (int i = 0; i < this.edgeCount; ++i) {
                if (this.edges[i].backType == 2 && this.edges[i].frontType != 2 && this.edges[i].frontType != 1 && this.edges[i].frontType != 6) {
                    this.walls[count] = new Wall();
                    this.walls[count].x1 = this.points[this.edges[i].to].x;
                    this.walls[count].y1 = this.points[this.edges[i].to].y;
                    this.walls[count].x2 = this.points[this.edges[i].from].x;
                    this.walls[count].y2 = this.points[this.edges[i].from].y;
                    ++count;
                }

                if (this.edges[i].frontType == 2 && this.edges[i].backType != 2 && this.edges[i].backType != 1 && this.edges[i].backType != 6) {
                    this.walls[count] = new Wall();
                    this.walls[count].x1 = this.points[this.edges[i].from].x;
                    this.walls[count].y1 = this.points[this.edges[i].from].y;
                    this.walls[count].x2 = this.points[this.edges[i].to].x;
                    this.walls[count].y2 = this.points[this.edges[i].to].y;
                    ++count;
                }
            }

            // wall normals scaled to a length of 256
            for (int i = 0; i < this.wallCount; ++i) {
                int dy = this.walls[i].y2 - this.walls[i].y1;
                int dx = this.walls[i].x1 - this.walls[i].x2;
                int length = this.integerSqrt((long)(dy * dy + dx * dx) << 16);
                this.walls[i].nx = (dy << 16) / length;
                this.walls[i].ny = (dx << 16) / length;
            }

            ++this.loadStep;

            short[] states = new short[this.pointCount * 2];
            int waitValue = 0;
            for (int i = 0; i < this.pointCount; ++i) {
                states[i] = 0;
            }

            for (int i = 0; i < this.edgeCount; ++i) {
                if (this.edges[i].backType == 2 && this.edges[i].frontType != 2 && this.edges[i].frontType != 1 && this.edges[i].frontType != 6) {
                    states[this.edges[i].from] = 1;
                    states[this.edges[i].to] = 1;
                }

                if (this.edges[i].frontType == 2 && this.edges[i].backType != 2 && this.edges[i].backType != 1 && this.edges[i].backType != 6) {
                    states[this.edges[i].from] = 1;
                    states[this.edges[i].to] = 1;
                }
            }

            ++this.loadStep;
            for (int i = 0; i < this.pointCount; ++i) {
                if (states[i] == 1) {
                    ++waitValue;
                }
            }

            this.ballCount = waitValue;
            this.balls = new Ball[waitValue];
            waitValue = 0;
            for (int i = 0; i < this.pointCount; ++i) {
                if (states[i] == 1) {
                    this.balls[waitValue] = new Ball();
                    this.balls[waitValue].x = this.points[i].x;
                    this.balls[waitValue].y = this.points[i].y;
                    this.balls[waitValue].nx = 0;
                    this.balls[waitValue].ny = 0;
                    ++waitValue;
                }
            }

            ++this.loadStep;

            // each wall end point sums the normals of the walls that meet there
            for (int i = 0; i < this.ballCount; ++i) {
                for (int j = 0; j < this.wallCount; ++j) {
                    if (this.balls[i].x == this.walls[j].x1 && this.balls[i].y == this.walls[j].y1 || this.balls[i].x == this.walls[j].x2 && this.balls[i].y == this.walls[j].y2) {
                        this.balls[i].nx += this.walls[j].nx;
                        this.balls[i].ny += this.walls[j].ny;
                    }
                }
            }

            ++this.loadStep;

            for (int i = 0; i < this.ballCount; ++i) {
                int nx = this.balls[i].nx;
                int ny = this.balls[i].ny;
                int length;
                if ((length = this.integerSqrt(nx * nx + ny * ny)) == 0) {
                    this.balls[i].nx = 0;
                    this.balls[i].ny = 0;
                } else {
                    this.balls[i].nx = (nx << 8) / length;
                    this.balls[i].ny = (ny << 8) / length;
                }
            }

            ++this.loadStep;
            this.velocityX = 0;
            this.velocityY = 0;

            if (this.cancelled) {
                return true;
            }

            this.collectGarbage();
            this.collisionMap = new byte[256 * 256];

            if (this.buildCellMap() || this.cancelled) {
                return true;
            }

            ++this.loadStep;

            if (this.buildTileImage() || this.cancelled) {
                return true;
            }

            ++this.loadStep;

            this.levelData = null;
            this.colors = null;
            this.cellShades = null;

            this.collectGarbage();
            in.close();
            this.resetBounds();

            this.fixedScale = 49152;
            this.bufferSize = 131072;
            this.chunkSize = 4096;
            this.minLayer = 1;
            this.maxLayer = 2;
            this.dotStep = 8;
            this.chunkShift = 9;

            if (this.playMode == 1) {
                this.hitCount = this.savedStrokes;
            }

            resetBall(false);

            this.currentPlayer = 0;
            // saveState runs once with currentPlayer 0 and once with 1, leaving currentPlayer at 1.
            if (this.twoPlayers) {
                this.currentPlayer = 0;
                this.saveState();
                this.currentPlayer = 1;
                this.saveState();

                slot0AimStage = 0;
                slot1AimStage = 0;
                nextTurn();
            }

            if (this.playMode == 1 && this.savedStrokes != 0) {
                this.posX = this.savedX;
                this.posY = this.savedY;
            }

            ++this.loadStep;
            // load only the tile images that some sprite's animation uses
            boolean[] used = new boolean[this.tileCount];
            for (int i = 0; i < this.tileCount; ++i) {
                used[i] = false;
            }

            for (int i = 0; i < this.spriteCount; ++i) {

                if (this.sprites[i].animIndex < this.animCount) {
                    for (int j = 0; j < this.animations[this.sprites[i].animIndex].count; ++j) {
                        used[this.animations[this.sprites[i].animIndex].tiles[j] & 0x1ff] = true;
                    }
                }
            }

            for (int i = 0; i < this.tileCount; ++i) {
                if (this.cancelled) {
                    return true;
                }

                if (used[i]) {
                    if (i < 10) {
                        this.tileImages[i] = this.loadImage("c" + this.courseIndex / 10 + this.courseIndex % 10 + "_0" + i + ".png");
                    } else {
                        this.tileImages[i] = this.loadImage("c" + this.courseIndex / 10 + this.courseIndex % 10 + "_" + i + ".png");
                    }

                    // frames and tileImages stay null for tiles no sprite uses.
                    this.frames[i] = new FrameSize();
                    this.frames[i].width = (short) this.tileImages[i].getWidth();
                    this.frames[i].height = (short) this.tileImages[i].getHeight();
                } else {
                    this.tileImages[i] = null;
                    this.frames[i] = null;
                }
            }

            this.frameCount = this.tileCount;

            if (this.musicOn) {
                this.playMusic(1);
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }

        this.clearResourceData();
        this.choiceSelected = true;
        this.confirmSelection(0);
        return false;
    }

    public final int isBlocked(int x, int y) {
        if (x < 0) {
            return 1;
        }
        if (y < 0) {
            return 1;
        }
        if (x > 255) {
            return 1;
        }
        if (y > 255) {
            return 1;
        }
        int cell;
        if ((cell = this.toUnsigned(this.collisionMap[x + (y << 8)])) == 2) {
            return 1;
        }
        if (cell >= 48 && cell < 64) {
            return 1;
        }
        // cells 64..127 refer to the bullets table; kind 1 blocks a small circle around its entry
        if (cell >= 64 && cell < 128) {
            int distSq;
            switch (this.bullets[cell - 64].kind) {
                case 1: {
                    if ((distSq = (x - (this.bullets[cell - 64].x + 4)) * (x - (this.bullets[cell - 64].x + 4)) + (y
                            - (this.bullets[cell - 64].y + 4)) * (y - (this.bullets[cell - 64].y + 4))) <= 20) {
                        return 1;
                    }
                    break;
                }
            }

        }

        int nearest = -1;
        int nearestDist = 544;

        // blocked when close to a wall and between its two end points
        for (int i = 0; i < this.wallCount; ++i) {
            int dist;
            if ((dist = this.walls[i].nx * (x - this.walls[i].x1) + this.walls[i].ny * (y - this.walls[i].y1)) > -512 && dist < nearestDist && (x - this.walls[i].x1) * (this.walls[i].x2 - this.walls[i].x1) + (y - this.walls[i].y1) * (this.walls[i].y2 - this.walls[i].y1) > 0 && (x - this.walls[i].x2) * (this.walls[i].x1 - this.walls[i].x2) + (y - this.walls[i].y2) * (this.walls[i].y1 - this.walls[i].y2) > 0) {

                nearest = i;
                nearestDist = dist;
            }
        }

        if (nearest == -1) {
            return 0;
        } else {
            return 1;
        }
    }

    /** Tile list of one animation; the low 9 bits of each entry are a tile image index. */
    public static class Animation {
        public short count;
        public short[] tiles;
    }

    /** Wall end point with the summed normal of the walls meeting there. */
    public static class Ball {
        public short x;
        public short y;
        public int nx;
        public int ny;
    }

    /**
     * Pixel size of a loaded tile image, indexed like tileImages.
     */
    public static class FrameSize {
        public short width;
        public short height;
    }

    public static class Vertex {
        public short x;
        public short y;
    }

    public static class Brick {
        public short x;
        public short y;
        public int kind;
        public int data;
        public int extra;
    }

    public static class Bullet {
        public short x;
        public short y;
        public int kind;
    }

    public static class SpriteInfo {
        public short x;
        public short y;
        public short param;
        public short state;
        public short animIndex;
    }

    public static class Wall {
        public short x1;
        public short y1;
        public short x2;
        public short y2;
        public int nx;
        public int ny;
    }

    /** Edge between two vertices, with the cell types on both of its sides. */
    public static class Edge {
        public short from;
        public short to;
        public byte u0;
        public byte v0;
        public byte u1;
        public byte v1;
        public short frontType;
        public short backType;
        public short tileIndex;
    }
    public boolean pending;
    public int frameCounter;
    public int viewX;
    public int viewY;
    public static byte[] scriptBytes = null;
    public int levelNumber;
    public int attempts;
    public int stageIndex;

    /**
     * Advances the ball one substep and only runs in states 20 and 30. posX/posY are 16.16 tile
     * coordinates and velocityX/velocityY the velocity in the same units; each call moves by
     * velocity >> shift. Returns 1 when a wall or bumper bounced the ball.
     */
    public final int moveStep(int shift) {
        if (state == 30 || state == 20) {
            int x = posX >> 16;
            int y = posY >> 16;
            if (x < 0) {
                x = 0;
            }

            if (y < 0) {
                y = 0;
            }

            if (x > 255) {
                x = 255;
            }

            if (y > 255) {
                y = 255;
            }

            int tile;
            switch (tile = toUnsigned(collisionMap[x + (y << 8)])) {
                case 0:
                case 1:
                case 6: {
                    // Tiles 0, 1 and 6 end the run; on a tour the hit count and position
                    // become the saved record.
                    resetBall(true);
                    if (playMode == 1) {
                        savedStrokes = hitCount;
                        savedX = posX;
                        savedY = posY;
                        elapsed = 0;
                        tourActive = true;
                        saveData();
                    }

                    state = 7;
                    if (hitCount >= 10) {
                        state = 5;
                    }
                    break;
                }
                case 2:
                case 3:
                case 4:
                case 5:
                    break;
                default: {
                    // tiles 64..127 refer to map objects that push, pull or capture the ball
                    if (tile >= 64 && tile < 128) {
                        int speed;
                        int centerX;
                        int centerY;
                        int min;
                        int distanceSquared;
                        switch (bullets[tile - 64].kind) {
                            case 1:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                                speed = integerSqrt((velocityX >> 8) * (velocityX >> 8) + (velocityY >> 8)
                                        * (velocityY >> 8));
                                min = integerSqrt(((x - (bullets[tile - 64].x + 2))
                                        * (x - (bullets[tile - 64].x + 2)) + (y - (bullets[tile - 64].y + 2))
                                        * (y - (bullets[tile - 64].y + 2))) << 16);
                                if (speed < (7 << 8)) {
                                    if (min >= 640 - (speed >> 3) && min >= 96) {
                                        if (min < (4 << 8)) {
                                            if (min == 0) {
                                                min = 1;
                                            }

                                            velocityX -= ((x - (bullets[tile - 64].x + 2)) << 16) / min
                                                    * (speed >> 4);
                                            velocityY -= ((y - (bullets[tile - 64].y + 2)) << 16) / min
                                                    * (speed >> 4);
                                        }
                                    } else if (bullets[tile - 64].kind == 1) {
                                        beginFling(40, 0);
                                        if (state != 32 && state != 30) {
                                            lastKey = -1;
                                            stopMusic();
                                            playSoundEffect(0);
                                        }

                                        updateBanner();
                                        return 0;
                                    } else {
                                        tile = 48 + (11 - (bullets[tile - 64].kind - 10));
                                    }
                                }
                                break;
                            case 2:
                                centerX = (x - (bullets[tile - 64].x + 5))
                                        * (x - (bullets[tile - 64].x + 5));
                                min = (y - (bullets[tile - 64].y + 5))
                                        * (y - (bullets[tile - 64].y + 5));
                                distanceSquared = centerX + min;
                                if (distanceSquared < 25) {
                                    velocityX += ((x - (bullets[tile - 64].x + 5)) << 13);
                                    velocityY += ((y - (bullets[tile - 64].y + 5)) << 13);
                                }
                                break;
                            case 3:
                                centerX = (x - (bullets[tile - 64].x + 7))
                                        * (x - (bullets[tile - 64].x + 7));
                                min = (y - (bullets[tile - 64].y + 7))
                                        * (y - (bullets[tile - 64].y + 7));
                                distanceSquared = centerX + min;
                                if (distanceSquared < 49) {
                                    velocityX += ((x - (bullets[tile - 64].x + 7)) << 12);
                                    velocityY += ((y - (bullets[tile - 64].y + 7)) << 12);
                                }
                                break;
                            case 4:
                                int row = ((y - bullets[tile - 64].y) << 8) * 1310 >> 16;
                                velocityY -= cosTable[row] >> 1;
                                break;
                            case 5:
                                speed = integerSqrt((velocityX >> 8) * (velocityX >> 8) + (velocityY >> 8)
                                        * (velocityY >> 8));
                                centerX = (x - (bullets[tile - 64].x + 8));
                                centerY = (y - (bullets[tile - 64].y + 8));
                                if (abs(centerX) < abs(centerY)) {
                                    if (abs(centerY) >= 2 || speed >= 1200) {
                                        velocityY -= centerY << 13;
                                    } else {
                                        tile = 63;
                                    }
                                } else if (abs(centerX) >= 2 || speed >= 1200) {
                                    velocityX -= centerX << 13;
                                } else {
                                    tile = 63;
                                }
                                break;
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                                speed = integerSqrt((velocityX >> 8) * (velocityX >> 8) + (velocityY >> 8)
                                        * (velocityY >> 8));
                                min = integerSqrt(((x - (bullets[tile - 64].x + 8))
                                        * (x - (bullets[tile - 64].x + 8)) + (y - (bullets[tile - 64].y + 8))
                                        * (y - (bullets[tile - 64].y + 8))) << 16);
                                if (min < 768 - (speed >> 1)) {
                                    tile = 48 + (15 - (bullets[tile - 64].kind - 6));
                                } else if (min < (8 << 8)) {
                                    if (min == 0) {
                                        min = 1;
                                    }

                                    velocityX -= ((x - (bullets[tile - 64].x + 8)) << 16) / min
                                            * (speed >> 3);
                                    velocityY -= ((y - (bullets[tile - 64].y + 8)) << 16) / min
                                            * (speed >> 3);
                                }
                                break;
                        }
                    }

                    if (tile >= 48 && tile < 64) {
                        applyMotion(tile - 48);
                        return 0;
                    }

                    // slope tiles: high nibble is the direction, low nibble blends the two slope strengths
                    if (tile >= 128) {
                        int step = (cameraH * (tile & 15) + cameraW * (16 - (tile & 15)) >> 4) >> shift;
                        switch (tile >> 4) {
                            case 8:
                                velocityX += step;
                                break;
                            case 9:
                                velocityX += (step * 181) >> 8;
                                velocityY -= (step * 181) >> 8;
                                break;
                            case 10:
                                velocityY -= step;
                                break;
                            case 11:
                                velocityX -= (step * 181) >> 8;
                                velocityY -= (step * 181) >> 8;
                                break;
                            case 12:
                                velocityX -= step;
                                break;
                            case 13:
                                velocityX -= (step * 181) >> 8;
                                velocityY += (step * 181) >> 8;
                                break;
                            case 14:
                                velocityY += step;
                                break;
                            case 15:
                                velocityX += (step * 181) >> 8;
                                velocityY += (step * 181) >> 8;
                                break;
                        }
                    }
                }
            }

            if (shift == 255) {
                return 0;
            } else {
                posX += velocityX >> shift;
                posY += velocityY >> shift;
                x = posX >> 16;
                y = posY >> 16;
                // Keeps (2^shift - 1 + rollDamping/65536) / 2^shift of the velocity; with shift 0
                // that is velocity * rollDamping / 65536.
                velocityX = ((velocityX << shift) - velocityX + ((velocityX * (rollDamping >> 8)) >> 8)) >> shift;
                velocityY = ((velocityY << shift) - velocityY + ((velocityY * (rollDamping >> 8)) >> 8)) >> shift;
                // Fixed drag along the velocity direction, proportional to 65536 - rollDamping.
                int distance = ((((1 << 16) - rollDamping) >> 2) * 400) >> 8;
                int length = integerSqrt((velocityX >> 8) * (velocityX >> 8) + (velocityY >> 8)
                        * (velocityY >> 8));
                if (length == 0) {
                    length++;
                }

                velocityX -= velocityX / length * distance >> 8;
                velocityY -= velocityY / length * distance >> 8;
                int index = -1;
                int min = 17 * 32;

                for (int i = 0; i < wallCount; i++) {
                    int wallDistance = walls[i].nx * (x - walls[i].x1) + walls[i].ny * (y - walls[i].y1);
                    if (wallDistance > -512 && wallDistance < min && (x - walls[i].x1) * (walls[i].x2 - walls[i].x1) + (y - walls[i].y1)
                            * (walls[i].y2 - walls[i].y1) > 0 && (x - walls[i].x2) * (walls[i].x1 - walls[i].x2) + (y - walls[i].y2)
                            * (walls[i].y1 - walls[i].y2) > 0) {
                        index = i;
                        min = wallDistance;
                    }
                }

                if (index != -1) {
                    // reflect the velocity on the wall normal and push the ball out of the wall
                    length = walls[index].nx * -velocityX + walls[index].ny * -velocityY >> 8;
                    int bounceX = walls[index].nx * length >> 8;
                    int bounceY = walls[index].ny * length >> 8;
                    int sumX = bounceX + velocityX;
                    int sumY = bounceY + velocityY;
                    velocityX = bounceX + sumX;
                    velocityY = bounceY + sumY;
                    int depth = (17 << 5) - min;
                    int pushX = walls[index].nx * depth;
                    int pushY = walls[index].ny * depth;
                    posX += pushX;
                    posY += pushY;
                    // Scales by bounceDamping / 65536; shifting both factors by 4 first keeps the
                    // product within an int.
                    velocityX = (velocityX >> 4) * (bounceDamping >> 4) >> 8;
                    velocityY = (velocityY >> 4) * (bounceDamping >> 4) >> 8;
                    return 1;
                } else if (bounceOffSprites(x, y) != 0) {
                    return 1;
                } else if (applySpriteEffects(x, y) != 0) {
                    return 0;
                } else {
                    min = 34 * 34;
                    index = -1;

                    for (int i = 0; i < ballCount; i++) {
                        int v = ((balls[i].x - x) * (balls[i].x - x) + (balls[i].y - y) * (balls[i].y - y))
                                << 8;
                        if (v < min) {
                            min = v;
                            index = i;
                        }
                    }

                    if (index != -1) {
                        length = balls[index].nx * -velocityX + balls[index].ny * -velocityY >> 8;
                        int bounceX = balls[index].nx * length >> 8;
                        int bounceY = balls[index].ny * length >> 8;
                        int sumX = bounceX + velocityX;
                        int sumY = bounceY + velocityY;
                        velocityX = bounceX + sumX;
                        velocityY = bounceY + sumY;
                        int depth = (17 << 5) - integerSqrt(min << 8);
                        int pushX = balls[index].nx * depth;
                        int pushY = balls[index].ny * depth;
                        posX += pushX;
                        posY += pushY;
                        velocityX = (velocityX >> 4) * (bounceDamping >> 4) >> 8;
                        velocityY = (velocityY >> 4) * (bounceDamping >> 4) >> 8;
                        return 1;
                    } else {
                        return 0;
                    }
                }
            }
        } else {
            return 0;
        }
    }

    public final int applySpriteEffects(int x, int y) {
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].animIndex < animCount && animations[sprites[i].animIndex].count != 0) {
                short v = animations[sprites[i].animIndex].tiles[sprites[i].state];
                if ((v & 14336) != 0) {
                    short startX = sprites[i].x;
                    short startY = sprites[i].y;
                    short sizeX = frames[v & 511].width;
                    short sizeY = frames[v & 511].height;
                    if (x >= startX && y >= startY && x < startX + sizeX && y < startY + sizeY) {
                        switch (v >> 11 & 7) {
                            case 1:
                                resetBall(true);
                                break;
                            case 2:
                                posX = anchorX;
                                posY = anchorY;
                                velocityX = 0;
                                velocityY = 0;
                                break;
                            case 3:
                                applyMotion(4);
                                break;
                            case 4:
                                applyMotion(5);
                                break;
                            case 5:
                                applyMotion(6);
                                break;
                            case 6:
                                applyMotion(7);
                                break;
                        }
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Frames with bit 10 set are solid. A ball in the 2-tile band outside an edge is placed 3
     * tiles out, and the crossing velocity component is reversed and damped by bounceDamping /
     * 65536.
     */
    public final int bounceOffSprites(int x, int y) {
        for (int i = 0; i < spriteCount; i++) {
            if (animations[sprites[i].animIndex].count != 0) {
                short v = animations[sprites[i].animIndex].tiles[sprites[i].state];
                if ((v & 1024) != 0) {
                    int frameIndex = v & 511;
                    short centerX = sprites[i].x;
                    short centerY = sprites[i].y;
                    short sizeX = frames[frameIndex].width;
                    short sizeY = frames[frameIndex].height;
                    if (x >= centerX && x < centerX + sizeX) {
                        if (y <= centerY && y >= centerY - 2) {
                            posY = ((centerY - 2) - 1) << 16;
                            velocityX = (velocityX >> 4) * (bounceDamping >> 4) >> 8;
                            velocityY = -((velocityY >> 4) * (bounceDamping >> 4)) >> 8;
                            return 1;
                        }

                        if (y >= centerY + sizeY && y <= centerY + sizeY + 2) {
                            posY = (centerY + sizeY + 2 + 1) << 16;
                            velocityX = (velocityX >> 4) * (bounceDamping >> 4) >> 8;
                            velocityY = -((velocityY >> 4) * (bounceDamping >> 4)) >> 8;
                            return 1;
                        }
                    }

                    if (y >= centerY && y < centerY + sizeY) {
                        if (x <= centerX && x >= centerX - 2) {
                            posX = ((centerX - 2) - 1) << 16;
                            velocityX = -((velocityX >> 4) * (bounceDamping >> 4)) >> 8;
                            velocityY = (velocityY >> 4) * (bounceDamping >> 4) >> 8;
                            return 1;
                        }

                        if (x >= centerX + sizeX && x <= centerX + sizeX + 2) {
                            posX = (centerX + sizeX + 2 + 1) << 16;
                            velocityX = -((velocityX >> 4) * (bounceDamping >> 4)) >> 8;
                            velocityY = (velocityY >> 4) * (bounceDamping >> 4) >> 8;
                            return 1;
                        }
                    }
                }
            }
        }

        return 0;
    }

    public final void loadPostcardImage() {
        images[5] = null;

        try {
            images[5] = Image.createImage("/postcard" + courseIndex + ".png");
        } catch (Exception e) {
        }
    }

    public final void loadLogo() {
        try {
            images[11] = Image.createImage("/jamdat.png");
        } catch (Exception e) {
        }
    }

    public final void drawGolfer(Graphics graphics, int x, int y, int camX, int camY, int angle, boolean mirrored) {
        if (this.state != 7 && this.state != 8) {
            if (this.state == 90) {
                return;
            }

            int rotatedAngle = angle + 16 & 255;
            int sector = rotatedAngle >> 5;
            int offset = rotatedAngle >> 1 & 15;
            offset -= 8;
            // Mirrored golfers in sectors 3 and 4 use image 7, with columns counted from sector 3.
            if (mirrored && sector >= 3 && sector <= 4) {
                this.drawClipped(graphics, (x + FrameTables.sineTable[sector] * offset >> 16) - camX + FrameTables.golferOffsetX[sector],
                        (y + FrameTables.cosineTable[sector] * offset >> 16) - camY + FrameTables.golferOffsetY[sector],
                        24, this.gender == 0 ? 31 : 30, 24 * (sector - 3), 0, 7);
            } else {
                this.drawClipped(graphics, (x + FrameTables.sineTable[sector] * offset >> 16) - camX + FrameTables.golferOffsetX[sector],
                        (y + FrameTables.cosineTable[sector] * offset >> 16) - camY + FrameTables.golferOffsetY[sector],
                        24, this.gender == 0 ? 30 : 29, 24 * sector, 0, 6);
            }
        }
    }

    public final void drawPanel(Graphics graphics, int x, int y, int w, int h, int pointer) {
        graphics.setClip(0, 0, 176, 200);
        graphics.setColor(211, 226, 255);
        graphics.fillRect(x + 7 + this.canvasOffsetX, y + 7 + this.canvasOffsetY, w - 14, h - 14);

        int px;
        for (px = x + 8; px <= x + w - 16; px += 8) {
            this.drawInScene(graphics, px, y, 8, 8, 8, 0, 9);
            this.drawInScene(graphics, px, y + h - 8, 8, 8, 48, 0, 9);
        }

        if ((x + w - px & 7) != 0) {
            this.drawInScene(graphics, px, y, x + w - px & 7, 8, 8, 0, 9);
            this.drawInScene(graphics, px, y + h - 8, x + w - px & 7, 8, 48, 0, 9);
        }

        int py;
        for (py = y + 8; py <= y + h - 16; py += 8) {
            this.drawInScene(graphics, x, py, 8, 8, 24, 0, 9);
            this.drawInScene(graphics, x + w - 8, py, 8, 8, 32, 0, 9);
        }

        if ((y + h - py & 7) != 0) {
            this.drawInScene(graphics, x, py, 8, y + h - py & 7, 24, 0, 9);
            this.drawInScene(graphics, x + w - 8, py, 8, y + h - py & 7, 32, 0, 9);
        }

        this.drawInScene(graphics, x, y, 8, 8, 0, 0, 9);
        this.drawInScene(graphics, x + w - 8, y, 8, 8, 16, 0, 9);
        this.drawInScene(graphics, x, y + h - 8, 8, 8, 40, 0, 9);
        this.drawInScene(graphics, x + w - 8, y + h - 8, 8, 8, 56, 0, 9);
        // a negative pointer draws the speech tail pointing left, measured from the panel's left edge
        if (pointer < 0) {
            int tail = -pointer;
            if (tail < 15) {
                tail = 15;
            }

            if (tail > w - 8) {
                tail = w - 8;
            }

            this.drawInScene(graphics, x + tail - 8, y + h - 3, 8, 8, 64, 0, 9);
        } else {
            if (pointer < 8) {
                pointer = 8;
            }

            if (pointer > w - 15) {
                pointer = w - 15;
            }

            this.drawInScene(graphics, x + pointer, y + h - 3, 8, 8, 72, 0, 9);
        }
    }

    public final int textWidth(int i) {
        int width = 0;

        for (int pos = i; this.lineText[pos] != 0; ++pos) {
            width += charWidths[this.lineText[pos] - 32] & 7;
        }

        return width;
    }

    public final int textLength(int i) {
        int j;
        for (j = 0; this.lineText[i++] != 0; ++j) {
        }

        return j;
    }

    public final void drawSpeechBubble(Graphics graphics, int x, int y) {
        int maxWidth = 0;
        int spare = 0;

        int lines;
        for (lines = 0; this.lineStarts[lines] >= 0; ++lines) {
            int lineWidth;
            if (this.lineText[this.lineStarts[lines]] > 0) {
                lineWidth = this.textWidth(this.lineStarts[lines]);
            } else {
                lineWidth = 0;
            }

            if (lineWidth > maxWidth) {
                maxWidth = lineWidth;
            }
        }

        int height = 22 + 9 * (lines - 1);
        int top = y - (5 + height);
        int width = maxWidth + 14;
        int left;
        if (x > 88) {
            left = x - width + 14;
        } else {
            left = x - 14;
        }

        if (width > 174) {
            width = 174;
        }

        if (width < 24) {
            width = 24;
        }

        if (left < 5) {
            left = 5;
        }

        if (top < 5) {
            top = 5;
        }

        if (left + width > 175) {
            left = 176 - width - 1;
        }

        int pointer = x - left;
        if (x <= 88) {
            pointer = -pointer;
        }

        this.drawPanel(graphics, left, top, width, height, pointer);

        for (int line = 0; line < lines; ++line) {
            if (this.lineText[this.lineStarts[line]] != 0) {
                this.drawText(graphics, this.lineText, this.canvasOffsetX + left + (width >> 1),
                        this.canvasOffsetY + top + 7 + line * 9, 1, this.lineStarts[line]);
            }
        }

    }

    public final void endDialogueScene() {
        resetBounds();
        setMode(28, 28);
        scriptBytes = null;
        lineText = null;
        afterHole();
    }
    public boolean started = false;
    private Command nextCommand;

    public final void tickDialogue() {
        if (state == 100) {
            endDialogueScene();
            return;
        }
        switch (state) {
            case 1: // characters slide in
                modeTimer -= 2;
                if (modeTimer > 0) {
                    return;
                }
                state = 2;
                modeTimer = 0;
            case 2: // text is typed out every second tick
                if (toggle) {
                    toggle = false;
                    return;
                }
                int l;
                int i1;
                toggle = true;
                modeTimer++;
                if (modeTimer < 2) {
                    lineStarts[0] = 0;
                    lineStarts[lineIndex + 1] = -1;
                    l = lineStarts[lineIndex] + textLength(lineStarts[lineIndex]);
                    switch (scriptBytes[posX2]) {
                        case 0:
                        case 38:
                            return;
                        case 32: {
                            // a space starts a new line when the next word does not fit
                            int width;
                            if (lineText[lineStarts[lineIndex]] != 0)
                                width = textWidth(lineStarts[lineIndex]);
                            else
                                width = 0;
                            int i2 = 0;
                            do {
                                bufferB[i2] = scriptBytes[posX2 + 1 + i2];
                                if (scriptBytes[posX2 + 1 + i2] == 32 || scriptBytes[posX2 + 1 + i2] == 94
                                        || scriptBytes[posX2 + 1 + i2] == 38 || scriptBytes[posX2 + 1 + i2] == 0)
                                    break;
                                i2++;
                            } while (true);
                            bufferB[i2] = 0;
                            if (bufferB[0] != 0)
                                i1 = measureText(bufferB, 0, 0);
                            else
                                i1 = 0;
                            // A line wraps when its width plus the next word exceeds sceneWidth -
                            // 40, which is 136 px at width 176. A 120 px line and a 20 px word
                            // give 140, so the word moves down and the space itself is skipped,
                            // not stored.
                            if (width + i1 > sceneWidth - 40) {
                                if (lineIndex < 5) {
                                    modeTimer = 0;
                                    lineIndex++;
                                    lineText[l] = 0;
                                    lineStarts[lineIndex] = l + 1;
                                    posX2++;
                                    lineText[lineStarts[lineIndex]] = 0;
                                    state = 2;
                                    modeTimer = 0;
                                    lineStarts[lineIndex + 1] = -1;
                                }
                                return;
                            }
                            break;
                        }
                        case 94: // forced line break
                            if (lineIndex < 5) {
                                modeTimer = 0;
                                lineIndex++;
                                lineText[l] = 0;
                                lineStarts[lineIndex] = l + 1;
                                posX2++;
                                state = 2;
                                modeTimer = 0;
                                lineText[lineStarts[lineIndex]] = 0;
                                lineStarts[lineIndex + 1] = -1;
                            }
                            return;
                        default:
                            break;
                    }
                    lineText[l] = scriptBytes[posX2];
                    l++;
                    lineText[l] = 0;
                    posX2++;
                    modeTimer = 0;
                    return;
                }
                state = 3;
                modeTimer = 0;
            case 3: // pause on the full page
                modeTimer++;
                if (modeTimer < 25) {
                    return;
                }
                state = 4;
                modeTimer = 0;
            case 4:
                switch (scriptBytes[posX2]) {
                    case 0:
                        state = 6;
                        modeTimer = 0;
                        lineIndex = 0;
                        break;
                    case 32:
                    case 94:
                        posX2++;
                        lineText[0] = 0;
                        state = 2;
                        modeTimer = 0;
                        lineIndex = 0;
                        lineText[lineStarts[lineIndex]] = 0;
                        lineStarts[lineIndex + 1] = -1;
                        break;
                    case 38:
                        posY2 ^= 1; // switch speaking side
                        posX2++;
                        lineText[0] = 0;
                        state = 2;
                        modeTimer = 0;
                        lineIndex = 0;
                        lineText[lineStarts[lineIndex]] = 0;
                        lineStarts[lineIndex + 1] = -1;
                        break;
                    default:
                        break;
                }
                if (state == 2) {
                    return;
                }
            case 6: // characters slide out
                modeTimer += 2;
                if (modeTimer < 108) {
                    return;
                }
                state = 100;
                modeTimer = 0;
                break;
            default:
                break;
        }
    }

    public final void drawDialogueScene(Graphics graphics) {
        drawInScene(graphics, 0, 0, 176, 200, 0, 0, 10);
        switch (state) {
            case 1:
                drawInScene(graphics, -modeTimer, sceneHeight - 96, 108, 96, 0, 0, 7);
                drawInScene(graphics, sceneWidth - 108 + modeTimer, sceneHeight - 96, 108, 96, 0, 0, 8);
                break;
            case 2:
            case 3:
            case 4:
                drawInScene(graphics, 0, sceneHeight - 96, 108, 96, 0, 0, 7);
                drawInScene(graphics, sceneWidth - 108, sceneHeight - 96, 108, 96, 0, 0, 8);
                break;
            case 6:
                drawInScene(graphics, -modeTimer, sceneHeight - 96, 108, 96, 0, 0, 7);
                drawInScene(graphics, sceneWidth - 108 + modeTimer, sceneHeight - 96, 108, 96, 0, 0, 8);
                break;
        }
        // The bubble anchor is x = 20 or sceneWidth - 20, and y = sceneHeight - 84.
        if (state > 1 && state < 4 && posY2 == 0)
            drawSpeechBubble(graphics, 20, sceneHeight - 84);
        if (state > 1 && state < 4 && posY2 == 1)
            drawSpeechBubble(graphics, sceneWidth - 20, sceneHeight - 84);
    }

    /**
     * Sets up the dialogue scene only when playMode is 1 and hitCount is 1; otherwise
     * afterHole runs.
     */
    public final void finishHole() {
        setMode(28, 27);
        unloadImages();
        images[10] = null;
        images[11] = null;
        images[12] = null;
        images[9] = null;
        images[7] = null;
        images[8] = null;
        collectGarbage();
        if (playMode == 1 && hitCount == 1) {
            try {
                images[10] = loadImage("csBg.png");
                clearResourceData();
                canvasOffsetY = 0;
                canvasOffsetX = 0;
                // The view is the full 176x200 canvas with no offset, and drawInScene clips
                // against these values.
                sceneWidth = 176;
                sceneHeight = 200;
                images[9] = Image.createImage("/speechbubble.png");
                images[7] = Image.createImage("/bob_happy.png");
                images[8] = Image.createImage("/connie_happy.png");
                int i2 = 0;
                int i1 = 0;
                int l = 0;
                int pick;
                if ((pick = nextRandom() % 9) < 3) {
                    textBuffer[dialogueTexts[pick].length] = 0;
                    System.arraycopy(dialogueTexts[pick], 0, textBuffer, 0, dialogueTexts[pick].length);
                } else {
                    textBuffer[dialogueTexts[pick].length] = 0;
                    System.arraycopy(dialogueTexts[pick], 0, textBuffer, 0, dialogueTexts[pick].length);
                }
                scriptBytes = null;
                try {
                    scriptBytes = textBuffer;
                } catch (Exception exception) {
                    System.out.println(" Exception at for :" + exception);
                }
                Object o = null;
            } catch (IOException ioexception) {
            }
            System.gc();
            lineText = new byte[1024];
            posX2 = 0;
            lineText[0] = 0;
            posY2 = 0;
            if (scriptBytes[posX2] == 38) { // script starts with the right side speaking
                posX2++;
                posY2 = 1;
            }
            lineIndex = 0;
            lineStarts[0] = -1;
            lineStarts[1] = -1;
            lineStarts[2] = -1;
            lineStarts[3] = -1;
            lineStarts[4] = -1;
            lineStarts[5] = -1;
            lineStarts[6] = -1;
            lineStarts[7] = -1;
            state = 1;
            modeTimer = 108;
            clock = 0L;
            playMusic(1);
            setSoftKeys(skipSceneCommand, null);
            setMode(27, 27);
            return;
        }
        afterHole();
    }

    public final void handleDialogueCommand(Command command) {
        if (command == nextCommand) {
            switch (state) {
                case 2:
                    // type out the rest of the current page at once
                    while (modeTimer < 2) {
                        int i1;
                        int j1;
                        int l1;
                        modeTimer++;
                        lineStarts[0] = 0;
                        lineStarts[lineIndex + 1] = -1;
                        i1 = lineStarts[lineIndex] + textLength(lineStarts[lineIndex]);
                        step: {
                            switch (scriptBytes[posX2]) {
                                case 0:
                                case 38:
                                    break step;
                                case 32: {
                                    if (lineText[lineStarts[lineIndex]] != 0)
                                        j1 = textWidth(lineStarts[lineIndex]);
                                    else
                                        j1 = 0;
                                    int k1 = 0;
                                    do {
                                        bufferB[k1] = scriptBytes[posX2 + 1 + k1];
                                        if (scriptBytes[posX2 + 1 + k1] == 32 || scriptBytes[posX2 + 1 + k1] == 94
                                                || scriptBytes[posX2 + 1 + k1] == 38 || scriptBytes[posX2 + 1 + k1] == 0)
                                            break;
                                        k1++;
                                    } while (true);
                                    bufferB[k1] = 0;
                                    if (bufferB[0] != 0)
                                        l1 = measureText(bufferB, 0, 0);
                                    else
                                        l1 = 0;
                                    if (j1 + l1 > sceneWidth - 40) {
                                        if (lineIndex < 5) {
                                            modeTimer = 0;
                                            lineIndex++;
                                            lineText[i1] = 0;
                                            lineStarts[lineIndex] = i1 + 1;
                                            posX2++;
                                            state = 2;
                                            modeTimer = 0;
                                            lineText[lineStarts[lineIndex]] = 0;
                                            lineStarts[lineIndex + 1] = -1;
                                        }
                                        break step;
                                    }
                                    break;
                                }
                                case 94:
                                    if (lineIndex < 5) {
                                        modeTimer = 0;
                                        lineIndex++;
                                        lineText[i1] = 0;
                                        lineStarts[lineIndex] = i1 + 1;
                                        posX2++;
                                        state = 2;
                                        modeTimer = 0;
                                        lineText[lineStarts[lineIndex]] = 0;
                                        lineStarts[lineIndex + 1] = -1;
                                    }
                                    break step;
                                default:
                                    break;
                            }
                            lineText[i1] = scriptBytes[posX2];
                            i1++;
                            lineText[i1] = 0;
                            posX2++;
                            modeTimer = 0;
                        }
                        if (state == 4) {
                            switch (scriptBytes[posX2]) {
                                case 0:
                                    state = 6;
                                    modeTimer = 0;
                                    lineIndex = 0;
                                    break;
                                case 32:
                                case 94:
                                    posX2++;
                                    lineText[0] = 0;
                                    state = 2;
                                    modeTimer = 0;
                                    lineIndex = 0;
                                    lineText[lineStarts[lineIndex]] = 0;
                                    lineStarts[lineIndex + 1] = -1;
                                    break;
                                case 38:
                                    posY2 ^= 1; // switch speaking side
                                    posX2++;
                                    lineText[0] = 0;
                                    state = 2;
                                    modeTimer = 0;
                                    lineIndex = 0;
                                    lineText[lineStarts[lineIndex]] = 0;
                                    lineStarts[lineIndex + 1] = -1;
                                    break;
                            }
                        }
                    }
                    break;
                case 6:
                case 100:
                    state = 99;
                    break;
                default:
                    break;
            }
            state++;
            modeTimer = 0;

            return;
        }
        state = 100;
    }

    /**
     * Draws a k by l region of image k1, taken from (i1, j1), at (i, j) inside the sceneWidth by
     * sceneHeight view shifted by canvasOffsetX/Y. Parts outside the view are trimmed.
     */
    public final void drawInScene(Graphics graphics, int i, int j, int k, int l, int i1, int j1, int k1) {
        if (i + k < 0 || j + l < 0 || i >= sceneWidth || j >= sceneHeight)
            return;
        if (i >= 0 && j >= 0 && i + k <= sceneWidth && j + l <= sceneHeight) {
            drawClippedImage(graphics, i + canvasOffsetX, j + canvasOffsetY, k, l, k1, i1, j1);
            return;
        }
        int l1 = i >= 0 ? 0 : -i;
        int i2 = j >= 0 ? 0 : -j;
        int j2 = i + k <= sceneWidth ? 0 : (i + k) - sceneWidth;
        int k2 = j + l <= sceneHeight ? 0 : (j + l) - sceneHeight;
        drawClippedImage(graphics, i + l1 + canvasOffsetX, j + i2 + canvasOffsetY, k - j2 - l1, l - k2 - i2, k1, i1 + l1, j1 + i2);
    }

    public final void startHoleIntro() {
        setSoftKeys(null, null);
        try {
            if (images[4] == null) {
                images[4] = null;
                collectGarbage();
                images[4] = Image.createImage("/bg.png");
            }
        } catch (Exception exception) {
        }
        // drawHoleIntro changes mode 112 to 114 after its first paint.
        setMode(112, 112);
        question = 0;
        loadPostcardImage();
        choiceSelected = false;
        repaint();
        serviceRepaints();
    }

    public final void drawHoleIntro(Graphics graphics) {
        // Builds "<label 157> <level> - <label 158> <score>" in bufferB. The level is shown
        // 1-based, and currentLevel must be 0..17 to index holePars.
        int i = copyString(stringTable[157], bufferB, 0);
        int j = writeString(" ", bufferB, i);

        int k = writeDecimal(currentLevel + 1, bufferB, j);

        int l = writeString(" - ", bufferB, k);

        int i1 = copyString(stringTable[158], bufferB, l);

        int j1 = writeString(" ", bufferB, i1);
        writeDecimal(holePars[currentLevel], bufferB, j1);
        if (images[4] == null)
            try {
                images[4] = Image.createImage("/bg.png");
            } catch (Exception exception) {
            }
        drawBackground(graphics);
        drawText(graphics, bufferB, 88, 60, 33);

        // level name in quotes
        bufferB[0] = 34;
        int i2 = copyString(holeNames[currentLevel],
                bufferB, 1);
        bufferB[i2] = 34;
        bufferB[i2 + 1] = 0;
        drawText(graphics, bufferB, 88, 75, 1);
        graphics.setClip(0, 0, 176, 200);

        graphics.drawImage(images[5], 41, 85, 20);
        drawText(graphics, choiceSelected ? stringTable[163] : stringTable[162], 88, 165, 1);
        if (activeMenuId == 112)
            setMode(114, 114);
    }

    public final void confirmSelection(int i) {
        if (choiceSelected) {
            frame = 0;
            heldKey = 65535;
            stateBeforeMenu = state;
            if (state != 50)
                setSoftKeys(menuCommand, canLookAround ? viewCommand : null);
            // Reaching the level stored in roundHoles[0] ends play and opens the save screen
            // instead of resuming.
            if (roundHoles[0] == currentLevel) {
                state = 90;
                controlsShown = true;
                updateFrame();
                setMode(28, 14);
                showHelpText();
                return;
            }
            inGameMenu = false;
            controlsShown = false;
            setMode(28, 24);
            state = stateBeforeMenu;
            resumeFromPause(false);
        }
    }

    private Image loadImage(String s) {
        Image image = null;
        try {
            image = Image.createImage("/" + s);
        } catch (IOException ioexception) {
        }
        return image;
    }

    private byte[] loadResource(String s) {
        byte abyte0[] = null;
        InputStream inputstream;
        try {
            inputstream = getClass().getResourceAsStream("/" + s);
        } catch (Exception exception) {
            inputstream = null;
        }
        try {
            if (inputstream != null) {
                // the size of the resource is measured by skipping through it
                int i = (int) inputstream.skip(1000000L);
                abyte0 = new byte[i];
                inputstream.close();
                if (i >= 1) {
                    inputstream = getClass().getResourceAsStream("/" + s);
                    new DataInputStream(inputstream).readFully(abyte0, 0, i);
                    inputstream.close();
                } else {
                    return null;
                }
            } else {
                // fall back to the packed resource data
                Point p = (Point) resourceIndex.get(s);
                abyte0 = new byte[p.posY];
                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(resourceData, p.posX, p.posY);
                bytearrayinputstream.read(abyte0, 0, p.posY);
                bytearrayinputstream.close();
            }
        } catch (Exception exception1) {
        }

        return abyte0;
    }

    public final void clearResourceData() {
        resourceData = null;
    }

    public final void collectGarbage() {
        gcAndReadMemory();
        gcAndReadMemory();
    }

    private static long gcAndReadMemory() {
        long l = 0L;
        try {
            System.gc();
            Thread.sleep(100L);

            l = Runtime.getRuntime().freeMemory();

            Thread.sleep(100L);
        } catch (InterruptedException e) {
        }
        return l;
    }

    public final int estimateFreeMemory() {
        collectGarbage();
        int totalMemory;
        int high = totalMemory = (int) Runtime.getRuntime().freeMemory();
        int low = 0;
        int bytes = 0;

        while (high - low > 100) {
            try {
                bytes = (high + low) / 2;
                Object probe = null;
                low = bytes;

            } catch (OutOfMemoryError ignored) {
                high = bytes;
            }
        }

        return bytes * 100 / totalMemory;
    }

    // Start-up: the splash (menu 0), then the title screen (menu 2), then the main menu.

    public final void showSplash() {
        loadCommonImages();
        setSoftKeys(null, null);
        this.frameStartTime = System.currentTimeMillis();
        this.splashPhase = 0;
        this.splashSkippable = false;
        setMode(0, 0);
        repaint();
    }

    /**
     * The splash can be skipped by a key after half a second and moves on by itself after 2.5
     * seconds.
     */
    public final void checkSplashTimeout() {
        long shown = System.currentTimeMillis() - this.frameStartTime;
        if (shown > 500L) {
            this.splashSkippable = true;
        }
        if (shown > 2500L) {
            showTitleScreen();
        }
    }

    public final void showTitleScreen() {
        this.splashSkippable = false;
        this.splashPhase = 0;
        setMode(2, 2);
        repaint();
    }

    public final void tickTitleScreen() {
        this.splashPhase++;
    }

    public final void handleTitleKey() {
        setMode(28, 3);
        showMainMenu();
    }

    /** Painter of menu 0: the logo of loadLogo on white. */
    public final void drawSplash(Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, 176, 220);
        if (this.images[11] != null) {
            graphics.drawImage(this.images[11], 88, 100, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /** Painter of menu 2: the menu background with a blinking prompt. */
    public final void drawTitleScreen(Graphics graphics) {
        drawBackground(graphics);
        if ((this.splashPhase & 16) == 0) {
            drawText(graphics, stringTable[10], 88, 170, 33);
        }
    }

    /**
     * UP and DOWN move the cursor, wrapping at either end; FIRE, or digit d for row d, selects
     * through the screen's select command.
     */
    public final void handleListKey(int key) {
        if (key == Canvas.UP) {
            this.cursorIndex = this.cursorIndex > 0 ? this.cursorIndex - 1 : this.itemCount - 1;
        } else if (key == Canvas.DOWN) {
            this.cursorIndex = this.cursorIndex < this.itemCount - 1 ? this.cursorIndex + 1 : 0;
        } else if (key == Canvas.FIRE) {
            dispatchCommand(this.savedRightCommand);
        } else if (key >= Canvas.KEY_NUM1 && key - Canvas.KEY_NUM1 < this.itemCount) {
            this.cursorIndex = key - Canvas.KEY_NUM1;
            dispatchCommand(this.savedRightCommand);
        }
        if (this.cursorIndex < this.cursorRow) {
            this.cursorRow = this.cursorIndex;
        } else if (this.cursorIndex >= this.cursorRow + this.visibleRows) {
            this.cursorRow = this.cursorIndex - this.visibleRows + 1;
        }
        repaint();
    }

    /** UP and DOWN scroll the wrapped lines; FIRE answers with the screen's positive command. */
    public final void handleTextKey(int key) {
        int last = this.itemCount - this.boxHeight / 9;
        if (key == Canvas.UP && this.cursorIndex > 0) {
            this.cursorIndex--;
        } else if (key == Canvas.DOWN && this.cursorIndex < last) {
            this.cursorIndex++;
        } else if (key == Canvas.FIRE) {
            handleTextScreenCommand(this.savedRightCommand);
        }
        repaint();
    }

    /** Scorecard keys; drawScorecard keeps cursorIndex inside the list. */
    public final void handleScorecardKey(int key) {
        if (key == Canvas.UP) {
            this.cursorIndex--;
        } else if (key == Canvas.DOWN) {
            this.cursorIndex++;
        } else if (key == Canvas.FIRE) {
            handleScorecardCommand(this.savedRightCommand);
        }
        repaint();
    }

    public final void handleTextScreenCommand(Command command) {
        dispatchCommand(command);
    }

    /** The statistics screen's left key asks to reset the statistics; the other one goes back. */
    public final void handleStatisticsScreenCommand(Command command) {
        if (command == this.resetCommand) {
            setMode(28, 18);
            askQuestion(5);
            return;
        }
        dispatchCommand(command);
    }

    /**
     * Leaves the scorecard: back to the in-game menu it was opened from, else on to what follows
     * the finished hole.
     */
    public final void handleScorecardCommand(Command command) {
        if (this.inGameMenu) {
            setMode(28, 25);
            showGameMenu();
            return;
        }
        finishHole();
    }

    /** In-game menu over the frozen game; the game's box is kept for the return to play. */
    public final void showGameMenu() {
        if (!this.inGameMenu) {
            keepGameBox();
            this.inGameMenu = true;
        }
        this.currentScreen = 14;
        this.menuEntries = FrameTables.gameMenu;
        this.titleId = 31;
        this.cursorRow = this.cursorIndex = 0;
        this.itemCount = 6;
        this.visibleRows = 6;
        setSoftKeys(this.backCommand, this.selectCommand);
        this.question = 0;
        this.ballY = 0;
        this.activeMenuId = 25;
        repaint();
    }

    /** Keeps the game's box for the overlays drawn over the frozen game and for the return to play. */
    private void keepGameBox() {
        this.savedBoxX = this.boxX;
        this.savedBoxY = this.boxY;
        this.savedBoxWidth = this.boxWidth;
        this.savedBoxHeight = this.boxHeight;
    }

    /** Practice menu after a hole: play the hole again, or the main menu. */
    public final void enterHoleMenu() {
        this.currentScreen = 15;
        this.menuEntries = FrameTables.practiceHoleMenu;
        this.titleId = 104;
        this.cursorRow = this.cursorIndex = 0;
        this.itemCount = 2;
        this.visibleRows = 2;
        setSoftKeys(null, this.selectCommand);
        this.question = 0;
        this.ballY = 0;
        this.activeMenuId = 23;
        repaint();
    }

    /**
     * Scorecard of the listed holes, over the game; at most nine rows show, ending at the
     * current hole.
     */
    public final void showScorecard() {
        if (!this.inGameMenu) {
            keepGameBox();
        }
        int count = 0;
        while (count < 18 && this.roundHoles[count] != -1) {
            count++;
        }
        this.itemCount = count;
        this.ballX = 9;
        this.visibleRows = count > 9 ? 9 : count;
        this.cursorIndex = 0;
        for (int i = 0; i < count; i++) {
            if (this.roundHoles[i] == this.currentLevel) {
                this.cursorIndex = i - this.visibleRows + 1;
            }
        }
        if (this.cursorIndex < 0) {
            this.cursorIndex = 0;
        }
        this.titleId = 29;
        if (this.inGameMenu) {
            setSoftKeys(null, this.backCommand);
        } else {
            // On the left: the right key would reach the dialogue scene that may follow and end it.
            setSoftKeys(this.nextCommand, null);
        }
        this.activeMenuId = 26;
        repaint();
    }

    /** Yes/no question n; handleQuestionCommand acts on the answer by question. */
    public final void askQuestion(int n) {
        int text = 104 + n;
        if (n == 12) {
            text = 114;
        } else if (n == 13) {
            text = 117;
        } else if (n == 14) {
            text = 118;
        }
        openTextScreen(12, text, -1, this.noCommand, this.yesCommand, 18);
        this.question = n;
    }

    /** Notice after a reset: of the statistics when visible is true, else of all data. */
    public final void showResetNotice(boolean visible) {
        this.helpVisible = visible;
        openTextScreen(13, visible ? 119 : 120, -1, null, this.okCommand, 19);
    }

    /** The round's result text, stringTable[n]. */
    public final void showResultText(int n) {
        openTextScreen(11, n, -1, null, this.okCommand, 21);
    }

    /** Text of the main menu's last row. */
    public final void showAbout() {
        openTextScreen(10, 86, 85, null, this.okCommand, 16);
    }

    /** The second help text, beside the instructions of showHelpText. */
    public final void showModesHelp() {
        openTextScreen(18, 83, 2, null, this.okCommand, 15);
    }

    /**
     * Wraps stringTable[text] into the text box, in the in-game geometry while inGameMenu is
     * set; title -1 shows none.
     */
    private void openTextScreen(int screen, int text, int title, Command left, Command right, int menu) {
        this.currentScreen = screen;
        this.textBuffer[0] = 0;
        appendString(stringTable[text], 0);
        if (this.inGameMenu) {
            this.boxX = 4;
            this.boxY = 64;
            this.boxWidth = 168;
            this.boxHeight = 86;
        } else {
            this.boxX = 1;
            this.boxY = 78;
            this.boxWidth = 174;
            this.boxHeight = 81;
        }
        this.ballX = 9;
        this.titleId = title;
        this.cursorRow = this.cursorIndex = 0;
        this.itemCount = wrapText();
        this.visibleRows = this.itemCount > 8 ? 8 : this.itemCount;
        setSoftKeys(left, right);
        this.question = 0;
        this.ballY = 0;
        this.activeMenuId = menu;
        repaint();
    }

    /**
     * Back to play; the course music restarts if stopMusic stopped it. Every caller passes false,
     * and the flag changes nothing.
     */
    public final void resumeFromPause(boolean unused) {
        setMode(24, 24);
        resetInputState();
        for (int k = 0; k < 4; k++) {
            this.dirtyFlags[k] = 1;
        }
        this.clock = System.currentTimeMillis();
        if (this.musicOn && this.loopingMusic != 1) {
            playMusic(1);
        }
    }

    /** Drops the hole's images; the fonts and the menu cursor stay. */
    public final void unloadImages() {
        this.images[4] = null;
        this.images[5] = null;
        for (int i = 6; i < 16; i++) {
            this.images[i] = null;
        }
        this.tileImages = null;
        this.frames = null;
        collectGarbage();
    }

    /** Loads the large font, the small font and the menu cursor unless they are held. */
    public final void loadCommonImages() {
        if (this.images[0] == null) {
            this.images[0] = loadImage("font_large.png");
        }
        if (this.images[1] == null) {
            this.images[1] = loadImage("font_small.png");
        }
        if (this.images[3] == null) {
            this.images[3] = loadImage("menu_cursor.png");
        }
    }

    private static final String STORE_NAME = "minigolf";
    private static final int STORE_MAGIC = 0x4D470001;
    private static final int STORE_SIZE = 141;

    /** Writes the options, statistics, tour and hole in progress as the store's one record. */
    public final void saveData() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(STORE_MAGIC);
            out.writeBoolean(this.musicOn);
            out.writeBoolean(this.soundOn);
            out.writeBoolean(this.vibrationOn);
            out.writeBoolean(this.hintsOn);
            out.writeInt(this.avatarMode);
            out.writeInt(this.holesPlayed);
            out.writeInt(this.holesInOne);
            out.writeInt(this.bestTour);
            out.writeInt(this.totalVsPar);
            out.writeInt(this.perfectTours);
            out.writeInt(this.heat);
            out.writeBoolean(this.tourActive);
            out.writeInt(this.tourHole);
            for (int i = 0; i < 18; i++) {
                out.writeInt(this.tourStrokes[i]);
            }
            out.writeInt(this.tourCourse);
            out.writeInt(this.gameType);
            out.writeInt(this.coursesUnlocked);
            out.writeInt(this.savedStrokes);
            out.writeInt(this.elapsed);
            out.writeInt(this.savedX);
            out.writeInt(this.savedY);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    /** Loads what saveData wrote; true when no valid record was found. */
    public final boolean loadData() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            if (data == null || data.length != STORE_SIZE) {
                return true;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            if (in.readInt() != STORE_MAGIC) {
                return true;
            }
            this.musicOn = in.readBoolean();
            this.soundOn = in.readBoolean();
            this.vibrationOn = in.readBoolean();
            this.hintsOn = in.readBoolean();
            this.avatarMode = in.readInt();
            this.holesPlayed = in.readInt();
            this.holesInOne = in.readInt();
            this.bestTour = in.readInt();
            this.totalVsPar = in.readInt();
            this.perfectTours = in.readInt();
            this.heat = in.readInt();
            this.tourActive = in.readBoolean();
            this.tourHole = in.readInt();
            for (int i = 0; i < 18; i++) {
                this.tourStrokes[i] = in.readInt();
            }
            this.tourCourse = in.readInt();
            this.gameType = in.readInt();
            this.coursesUnlocked = in.readInt();
            this.savedStrokes = in.readInt();
            this.elapsed = in.readInt();
            this.savedX = in.readInt();
            this.savedY = in.readInt();
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Plays music track n (0 menus, 1 course, 2 to 5 hole results) on the music thread, unless
     * music is off. Tracks 0 and 1 loop and are remembered for showNotify.
     */
    public final void playMusic(int track) {
        if (!this.musicOn || this.musicPlayers == null) {
            return;
        }
        this.loopingMusic = track <= 1 ? track : -1;
        synchronized (this.musicThread) {
            this.musicThread.pending = track;
            this.musicThread.wake();
        }
    }

    /** Runs on the music thread: stops the other tracks and starts track n from its start. */
    public final void startTrack(int track) {
        for (int i = 0; i < this.musicPlayers.length; i++) {
            if (i != track && this.musicPlayers[i] != null) {
                try {
                    this.musicPlayers[i].stop();
                } catch (Exception e) {
                }
            }
        }
        Player player = this.musicPlayers[track];
        if (player == null) {
            return;
        }
        try {
            player.stop();
            player.setMediaTime(0L);
            player.setLoopCount(track <= 1 ? -1 : 1);
            player.start();
        } catch (Exception e) {
        }
    }

    /** Stops the music; nothing is left queued or remembered as looping. */
    public final void stopMusic() {
        this.loopingMusic = -1;
        if (this.musicPlayers == null) {
            return;
        }
        synchronized (this.musicThread) {
            this.musicThread.pending = -1;
            for (int i = 0; i < this.musicPlayers.length; i++) {
                if (this.musicPlayers[i] != null) {
                    try {
                        this.musicPlayers[i].stop();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /** Plays effect n while the sound option is on; slots without a player stay silent. */
    public final void playSoundEffect(int n) {
        if (!this.soundOn || this.sfxPlayers == null || this.sfxPlayers[n] == null) {
            return;
        }
        try {
            this.sfxPlayers[n].stop();
            this.sfxPlayers[n].setMediaTime(0L);
            this.sfxPlayers[n].start();
        } catch (Exception e) {
        }
    }

    /** A looping track that ended anyway, as on a device ignoring the loop count, starts again. */
    public final void playerUpdate(Player player, String event, Object data) {
        if (PlayerListener.END_OF_MEDIA.equals(event) && this.loopingMusic != -1
                && player == this.musicPlayers[this.loopingMusic] && player.getState() != Player.STARTED) {
            playMusic(this.loopingMusic);
        }
    }

    /** Vibrates while the vibration option is on, or always when force is set. */
    public final void startVibration(int millis, boolean force) {
        if ((this.vibrationOn || force) && this.display != null) {
            this.display.vibrate(millis);
        }
    }

    public final void startTimer(int millis, boolean force) {
        startVibration(millis, force);
    }

    public final void vibrate(int millis) {
        startVibration(millis, false);
    }

    /**
     * The MIDlet is paused: as hideNotify, the looping track is stopped and remembered, and
     * play answers with the in-game menu.
     */
    public final void pause() {
        if (this.musicToResume == -1) {
            this.musicToResume = this.loopingMusic;
        }
        if (this.activeMenuId == 24 && this.primaryCommand != this.continueCommand) {
            this.pausedByHide = true;
        }
        stopMusic();
    }
}
