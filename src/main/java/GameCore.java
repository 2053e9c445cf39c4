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

public final class GameCore extends Canvas implements Runnable, CommandListener, FrameTables, PlayerListener {
    private Command leftCommand;
    private Command rightCommand;
    public CommandListener commandListener;
    private boolean commandsChanged=false;
    public Display display;
    public boolean busy = false;
    public boolean paused = false;
    public int menuIndex = 0;
    private static final int[] shadeDeltas = { -3, -1, 1, 3, 2, -1, -2, -4 };
    public boolean ready = false;
    private int cellSize = 17;
    public long frameStart;
    public int animFrame = 0;
    public boolean loaded, active, musicOn, dirty, finished, hintsOn;
    public int avatarMode, bestTime, coinsEarned, hitCount2, cursorX2, cursorY2, energy, lineWidth, heat, roundStep;
    public int[] history = new int[18];
    public int maxRound, highScore = 0, elapsed = 0;
    public int savedX = 0, savedY = 0;
    private final Random random = new Random();
    public static boolean fastMode;
    public static byte[] charWidths = new byte[95];
    public boolean[] cleared = new boolean[18];
    public int[] charIndex = new int[256];
    public int[][] courseLayout;
    public int[][] boardCells = new int[9][5];
    public int flipState = 0;
    public int gender;
    public byte[] textBuffer = new byte[2048];
    public byte[] bufferB = new byte[2048];
    public byte[] arrowBuffer = new byte[8];
    public static byte[][] stringTable = (byte[][])null;
    public static byte[][] altLabels = (byte[][])null;
    public static byte[] sharedBytes = null;
    public static byte[][] chapterData = (byte[][])null;
    public long frameStartTime;
    public int splashPhase, cursorRow, cursorIndex, itemCount, visibleRows, screenId, ballX, ballY, activeMenuId, angle, state;
    public int modeTimer, facing, frame, fixedScale, choiceCount, lastLookAhead, currentScreen, aimDirection;
    public int savedMode;
    public int moved, cursorX, cursorY, posX, posY, spin, savedX2 = 0, savedY2 = 0;
    public int boundsMinX, boundsMaxX, boundsMinY, boundsMaxY, flags;
    public int[] holeXs = new int[16];
    public int[] holeYs = new int[16];
    public int ballStartX, ballStartY, bounceCount = 0, stepSize, prevX, prevY, lastX, lastY, totalTime;
    public int hitCount, tick, animLength, animPhase, smoothX, smoothY, restX, restY;
    public int boxX, savedBoxX, boxY, savedBoxY, boxWidth, savedBoxWidth, boxHeight, savedBoxHeight, cameraY, bufferSize;
    public int chunkSize, minLayer, maxLayer, dotStep, chunkShift, anchorX, anchorY, mapWidth, mapHeight, powerScale, cameraW;
    public int cameraH, anchorIndex, currentLevel, bonusState, inputMode, layoutKind, savedMode2, editMode;
    public boolean autoMode, compactMode, exitFlag, helpVisible;
    public int levelTime;
    public long clock;
    public int frameDelta, animSpeed;
    public short[] cosTable = new short[256];
    public int[] holeCoverage = new int[18];
    public int[] holeLocked = new int[18];
    public int[] itemValueB = new int[18];
    public int difficulty = 0;
    public int brickCount, brickRows, brickCols, slot1X, slot0Y, slot1Y, slot0Angle, slot1Angle, dataOffset, dataCount;
    public byte[] dirtyFlags = null;
    public int bannerIndex;
    public int[] trailX = null;
    public int[] trailY = null;
    public int fadeStep, fadeTarget;
    private Image[] images = null;
    private Image[] altImages = null;
    public int fadeCounter;
    public static MG midletHost;
    private Command primaryCommand = null;
    private Command savedRightCommand = null;
    private Command pendingLeftCommand = null;
    private Command pendingRightCommand = null;
    private Command ok;
    private Command cancel;
    private Command cmdOptions;
    private Command back2;
    private Command back3;
    private Command back4;
    private Command back5;
    private Command back6;
    private Command back;
    private Command quit;
    private Command cmdMenu;
    public Player[] musicPlayers = null;
    private Player[] sfxPlayers = null;
    public static int[] baselineScores = new int[18];
    private boolean hasCancel = false;
    private long pauseStart;
    private boolean pausedByHide = false;
    private int pendingScreen = -1;
    public short cameraX,cameraY2;
    public boolean cameraReady=false;
    private boolean errorLogged = false;
    private final Image backgroundImage = loadImage("menuBackground.png");
    public int lastKey = -1;
    public int loopingMusic = -1;
    public MusicThread musicThread = new MusicThread();

    /* Background worker that hands a queued value to runQueued. */
    public final class MusicThread extends Thread {
        public int pending; public Object lock;
        public boolean stopped;
        { this.pending = -1; this.lock = new Object(); start(); }
		public final void run() {
            while (!this.stopped) {
                synchronized (this) {
                    try { this.lock.wait(); } catch (Exception e) {}
                    // A pending value of -1 means nothing is queued; it is reset after each call
                    // so a queued value runs once.
                    if (this.pending != -1)
                        GameCore.this.runQueued(this.pending);
                    this.pending = -1;
                }
            }
        }
		public final synchronized void wake() { this.notify(); }
    }

    private boolean exitRequested = false;
    public Ball[] bricks;
    public Brick[] balls;
    public Powerup[] walls;
    public Curve[] edges, curves;
    public Particle[] points;
    public Paddle[] frames; public Level[] animations; public Explosion[] sprites; public Bullet[] bullets;
    public int edgeCount, doorCount, comboCount, spriteCount, bonusPoints, animCount, ammo, wallCount, checkpointCount;
    public byte[] levelData;
    public int[] colors;
    public byte[] paletteBytes;
    public byte[] collisionMap = null;
    public byte[] cellShades = null;
    public int[] divTable = new int[512];
    public short shakeOffset = -1;
    public boolean cancelled = false;
    public int posX2, posY2, lineIndex;
    public int[] lineStarts = new int[8];
    public byte[] lineText = null;
    public int canvasOffsetX, canvasOffsetY, mapPitch, mapOffset;
    private boolean toggle = false;
    public int cheatCode;
    public boolean choiceSelected;
	public Hashtable resourceIndex = null;
	public byte[] resourceData = null;

    public final void addCommand(Command c) {
        // The slot is chosen by priority, not by call order: priority 1 takes the left key,
        // anything else the right, replacing what was there.
        if(c.getPriority()==1) { leftCommand=c; return; }
        rightCommand=c;
    }

    public final void removeCommand(Command c) {
        // Only the exact instance held in a slot is cleared; removing any other command still
        // marks the bar as changed.
        if(c==leftCommand) leftCommand=null;
        else if(c==rightCommand) rightCommand=null;
        commandsChanged=true;
    }

    public final void setCommandListener(CommandListener l) { commandListener=l;}

    private void drawSoftKeys(Graphics g) {
    	// Once a removal has set commandsChanged, the bar is painted even with both slots empty,
    	// so a blank bar replaces the old labels.
    	if(leftCommand==null&&rightCommand==null&&!commandsChanged) return;
        // The strip is 176 by 20 at y 200; the clip keeps labels inside it.
        g.setClip(0,200,176,20);
        g.setColor(48,103,34);
        g.fillRect(0,200,176,20);
        g.setColor(0);
        g.drawLine(0,200,176,200);
        if(leftCommand!=null)  drawLabel(g,TextUtil.toBytes(leftCommand.getLabel()),4,204,34);
        if(rightCommand!=null)
        	drawLabel(g,TextUtil.toBytes(rightCommand.getLabel()),172,204,36);
    }

    private boolean handleSoftKey(int keyCode) {
        switch(keyCode) {
            case -6:
                if(leftCommand==null) return false;
                String lLabel=leftCommand.getLabel();
                // An empty label counts as no command; an exception from the listener is caught
                // and the key is reported unhandled.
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

    /**
     * Shifting left then unsigned right clears the sign bit, so the result is always 0..2^31-1;
     * for example -1 becomes 0x7FFFFFFF.
     */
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
        // Identical instances make this a no-op; otherwise both old commands are removed before
        // the new ones are added, and the slots follow each command's priority.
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
    
    /**
     * Only the stage is kept; itemsNum is ignored.
     */
    public final void setMode(int stage,int itemsNum) { this.activeMenuId = stage; }

    public GameCore(MG ref) throws Exception {
        super();
        // Full-screen mode hides the platform command bar; addCommand and removeCommand are
        // overridden, so commands are kept here and painted by drawSoftKeys.
        setFullScreenMode(true);
        setMode(28, 28);
        midletHost = ref;
        this.display = Display.getDisplay(ref);
        init();
    }

    public final void init() {
        setMode(28,28);
        TextUtil.getString(0);
        this.images=new Image[16];
        loadLevelData();
        this.dirtyFlags = new byte[4];
        this.trailX = new int[64];
        this.trailY = new int[64];

        try {
            InputStream in;
            (in=getClass().getResourceAsStream("/data.bin")).read(charWidths, 0, 64);
            initFTable();
            for (int i = 0; i < 256; i++)
                this.cosTable[i] = (short)((short)in.read() | (short)in.read() << 8);
    
            in.close();
            InputStream div = this.getClass().getResourceAsStream("/divtab16.bin");
            for (int i = 0; i < 512; i++) {
                int lo = div.read();
                int hi = div.read();
                // Division entries are combined in an int, so they stay unsigned 0..65535, unlike
                // the signed cosTable.
                this.divTable[i] = lo | (hi << 8);
            }
            div.close();
            // In this class fastMode is set only after every table has loaded, and run() loops
            // only while it is true, so a failed load ends the game loop on its first check.
            fastMode = true;
        } catch (Exception ex) { }

        this.ok=new Command(decodeString(69),Command.BACK,0);
        this.cancel=new Command(decodeString(70),Command.SCREEN,1);
        this.cmdOptions=new Command(decodeString(7),Command.EXIT,0);
        this.back2 =new Command(decodeString(8),Command.OK,1);
        this.back3 =new Command(decodeString(9),Command.BACK,0);
        this.back4 =new Command(decodeString(67),Command.CANCEL,0);
        this.back5 =new Command(decodeString(68),Command.OK,1);
        this.back6 =new Command(decodeString(38),Command.OK,1);
        this.back =new Command(decodeString(37),Command.CANCEL,0);
        this.quit =new Command(decodeString(34),Command.OK,1);
        new Command(decodeString(33),Command.SCREEN,1);
        this.cmdMenu =new Command(decodeString(33),Command.BACK,0);
        // Soft keys are routed back to this class's commandAction.
        this.commandListener=this;
        loadMusicPlayers();
        System.gc();
        resetGame(false);
        showMenu();
    }

    public static final void initFTable()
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
            // Slots 2 to 5 stay null, and a failure while creating any player leaves every later
            // slot null too, so callers must check for null.
            this.sfxPlayers[2] = null; this.sfxPlayers[3] = null; this.sfxPlayers[4] = null; this.sfxPlayers[5] = null;
        } catch(Exception e) { System.out.println(e.toString()); }
    }

    /* Remaps the packed character codes of the string table into the upper Latin-1 range. */
    private String decodeString(int index) {
        // The last byte of each table entry is dropped as its terminator.
        char[] chars=new char[(stringTable[index].length-1)];
        (new String(stringTable[index],0,stringTable[index].length-1)).getChars(0,stringTable[index].length-1,chars,0);
        for(int i=0;i<chars.length;i++) {
    		int c;
            // Code 1 becomes 193, and codes 94..126 move to 191..223 except 98, which becomes 195;
            // for example 100 becomes 197.
            if((c=(int)chars[i])==1) c=193;
            if(c>=94&&c<=126) { if(c==98) c=195; else c=c-94+191;}
            chars[i]=(char)c;
        }
        return new String(chars);
    }

    /**
     * Characters are truncated to their low byte, and the returned offset points at the
     * terminator, so the next write appends over it; the buffer needs length+1 bytes from offset.
     */
    public final int writeString(String txt,byte[] buffer,int offset) {
        for(int i=0;i<txt.length();i++) buffer[offset+i]=(byte)txt.charAt(i);
        buffer[offset+txt.length()]=0;
        return offset+txt.length();
    }

    /**
     * source must hold a 0 byte; the return points at the copied terminator, as in writeString.
     */
    public final int copyString(byte[] source,byte[] target,int offset) {
    	int i = 0;
        while(source[i]!=0) target[offset+i]=source[i++];
        target[offset+i]=0;
        return offset+i;
    }

    /**
     * Digits are written least significant first, then '-' is added and the span reversed: -120
     * gives "021-", then "-120". num must be above Integer.MIN_VALUE, whose negation overflows.
     */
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
                dispatchCommand2(c);
                repaint();
                break;
            case 12:
                handleExitCommand2(c);
                repaint();
                break;
            case 14:
            case 15:
            case 16:
            case 18:
            case 19:
            case 20:
            case 21:
                handleCommand2(c);
                repaint();
                break;
            case 24:
            	handleCommand(c);
            	break;
            case 26:
                handleBackCommand2(c);
                repaint();
                break;
            case 27:
            	handleCommand3(c);
            	break;
            default:
            	break;
        }
        // Every command ends with a forced, immediate repaint whatever the screen.
        repaint();
        serviceRepaints();
    }
 
    public final void keyPressed(int keyCode) {
        // Soft keys are offered to the command listener before any menu filtering, so they still
        // act in screens that ignore other keys.
        handleSoftKey(keyCode);
        if(activeMenuId==111||activeMenuId==114||activeMenuId==28) return;
        int gameAction;
        // Only UP, DOWN, LEFT, RIGHT and FIRE are kept as game actions; every other key reaches
        // the handlers as its raw key code.
        if((gameAction=getGameAction(keyCode))!=1&&gameAction!=6&&gameAction!=2&&gameAction!=5&&gameAction!=8) gameAction=keyCode;
        switch(activeMenuId)
        {
            case 0:
                if(paused)
                {
                	showOptions();
                	repaint();
                	return;
                }
                break;
            case 2:
	            handleSelectKey();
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
	            	// Digit keys go through as raw codes so a handler sees the digit itself, not
	            	// the game action a device may map it to.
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
        		handleMenuKey(gameAction);
        		return;
            case 24: 
                switch(keyCode)
                {
                    // KEY_NUM5 and KEY_NUM0 are not listed here, so during play they go through
                    // the game-action mapping.
                    case Canvas.KEY_NUM1: case Canvas.KEY_NUM2: case Canvas.KEY_NUM3: case Canvas.KEY_NUM4:
                    case Canvas.KEY_NUM6: case Canvas.KEY_NUM7: case Canvas.KEY_NUM8: case Canvas.KEY_NUM9:
                        handleKey(keyCode); return;
                    default: handleKey(gameAction); return;
                }
            case 26: handlePauseKey(gameAction); return;
        	case 27:
                if(keyCode==-7) {state=100; return;}
                break;
            case 111:
                handleOverlayKey(keyCode);
                repaint();
                break;
            default:
                break;
        }
    }

    public final void keyReleased(int keyCode) 
    { if(activeMenuId==24) clearInput(getTile(keyCode));}
    
    /**
     * A held key repeats as a fresh press.
     */
    public final void keyRepeated(int keyCode) {keyPressed(keyCode);}
    public final void resetInputState() { frame = 0; fadeCounter=65535;}
 
    public final void hideNotify() {
        resetInputState();
        // The hide counts as a pause only during play and when the left soft key is not back5.
        if(activeMenuId==24&&primaryCommand!=back5) pausedByHide=true;
        // The looping track is remembered while hidden and restarted through setScore in
        // showNotify.
        pendingScreen=loopingMusic;
        pauseGame();
    }

    public final void showNotify() {
        resetInputState();
        loopingMusic=pendingScreen;
        pendingScreen=-1;
        if(loopingMusic!=-1) setScore(loopingMusic);
    }
	
	public final void run() {
        while(fastMode) {
            // While the canvas is hidden, input state is cleared on every pass so no key stays
            // held.
            if(!isShown()) resetInputState();
            long time = System.currentTimeMillis();
            frameDelta=(int)(time-clock);
            // A non-positive gap or one over ten seconds, as on the first pass when clock is 0, is
            // replaced by 30 so the step below runs at once.
            if(frameDelta<=0||frameDelta>10000) frameDelta=30;
            if(activeMenuId==114) { cancelled=false; isLevelDone();}
            // Logic steps only after at least 30 ms; animSpeed keeps the real gap while frameDelta
            // is capped, so a 45 ms gap gives animSpeed 45 and frameDelta 30.
            if(frameDelta>=30) {
                clock=time;
                animSpeed=frameDelta;
                frameDelta=30;
                if(activeMenuId==24) updateFrame();
                else if(activeMenuId==27) tickPaused();
                else if(activeMenuId==2) tickMenu();
                else if(activeMenuId==0) checkSplashTimeout();
            }
            try { Thread.sleep(10); } catch (Exception e) { System.out.println("Exception er: "+e); }
            repaint();
            serviceRepaints();
        }
        pauseGame();
        try { musicThread.stopped = true; musicThread.wake(); midletHost.destroyApp(true); }
        catch(Exception _ex){ return;}
       	finally {midletHost.notifyDestroyed();}
    }

    public final void resetGame(boolean force) {
        // Unless forced, checkHighScore decides whether progress is wiped; saveData runs either
        // way.
        if(!force) force=checkHighScore();
        if(force) {
            active=false; musicOn=true; dirty=false; finished=true; hintsOn=true; cursorY2=200; cursorX2=50;
            hitCount2=0; energy=0; coinsEarned=0; lineWidth=0; avatarMode=0; bestTime=0; heat=0; roundStep=0;
        	active=false; elapsed=0; savedX=0; highScore=0; savedY=0;
            for(int i=0; i<18; i++) history[i]=0;
        }
        saveData();
    }

	/**
	 * dirtyFlags is allocated in init, so this must not run before init.
	 */
	public final void setStage(int stage) { this.bannerIndex=stage; this.dirtyFlags[1]=1; }

}
