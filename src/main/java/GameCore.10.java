import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCore extends Canvas implements Runnable, CommandListener, FrameTables, PlayerListener {
    public CommandListener commandListener;
    public Display display;
    public boolean busy = false;
    public boolean started = false;
    public int heat = 0;
    public boolean active;
    public int avatarMode;
    public int lineWidth;
    public int roundStep;
    public int cursorX;
    public int cursorY;
    public int savedY = 0;

    public byte[] textBuffer = new byte[2048];
    public byte[] bufferB = new byte[2048]; // scratch for composed strings and single words

    public static byte[][] stringTable = (byte[][]) null;

    public static byte[][] altLabels = (byte[][]) null;

    public static byte[] scriptBytes = null; // active dialogue script

    public static byte[][] chapterData = (byte[][]) null;

    public int ballX;
    public int activeMenuId;
    public int angle;
    public int state;
    public int modeTimer;
    public int facing;
    public int frame;
    public int fixedScale;
    public int choiceCount;
    public int currentScreen;
    public int hitCount;
    public int currentLevel;
    public int bonusState;
    public int inputMode;
    public int savedMode2;
    public int editMode;
    public boolean compactMode;
    public boolean exitFlag;
    public long clock;
    public int[] holeCoverage = new int[18];

    private Image[] images = null; // loaded image cache

    public int fadeCounter;

    private Command okCommand;
    private Command cancelCommand;
    private Command cmdExit;
    private Command cmdMenu;

    public static int[] baselineScores = new int[18];
    private boolean hasCancel = false;

    public int posX2; // read position in the script

    public int posY2; // speaking side: 0 = left, 1 = right

    public int lineIndex;

    /**
     * Start offsets of the page's lines in lineText; -1 marks the slot after the last line.
     */
    public int[] lineStarts = new int[8];

    public byte[] lineText = null;

    public int canvasOffsetX;

    public int canvasOffsetY;

    public int mapPitch;

    public int mapOffset;

    private boolean toggle = false;

    public boolean choiceSelected;

    public Hashtable resourceIndex = null;

    public byte[] resourceData = null;

    /**
     * Advances the dialogue scene by one tick through states 1 slide in, 2 type, 3 pause, 4 next
     * page, 6 slide out and 100 release. Cases fall through, so a phase that ends continues into
     * the next one in the same tick.
     */
    public final void tickPaused() {
        if (state == 100) {
            releaseResources();
            return;
        }
        switch (state) {
            // modeTimer starts at 108 from loadLevel, so the slide takes 54 ticks.
            case 1: // characters slide in
                modeTimer -= 2;
                if (modeTimer > 0) {
                    return;
                }
                state = 2;
                modeTimer = 0;
            case 2: // text is typed out every second tick
                // Only every second call types, so text appears at one byte per two ticks.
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
                    // Marks the slot after the current line as unused. lineStarts has 8 slots, so
                    // lineIndex + 1 stays in range for lineIndex up to 5.
                    lineStarts[lineIndex + 1] = -1;
                    // l is the index of the 0 that ends the current line. Lines are stored back to
                    // back in lineText, each ending in a 0, so the next line starts at l + 1.
                    l = lineStarts[lineIndex] + textLength(lineStarts[lineIndex]);
                    switch (scriptBytes[posX2]) {
                        // Returning without resetting modeTimer ends the page on the next typing
                        // tick, and state 4 then handles the 0 or 38.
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
                                i1 = stringWidth(bufferB, 0, 0);
                            else
                                i1 = 0;
                            // A line wraps when its width plus the next word exceeds mapPitch -
                            // 40, which is 136 px at width 176. A 120 px line and a 20 px word
                            // give 140, so the word moves down and the space itself is skipped,
                            // not stored.
                            if (width + i1 > mapPitch - 40) {
                                // At lineIndex 5 the page already holds six lines and is full.
                                // Returning with modeTimer still 1 makes the next typing tick move
                                // to state 3, and the space stays at posX2 for state 4 to consume.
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
                    // Stores the byte and keeps a 0 right after it, since textLength and textWidth
                    // read the line up to that 0. A space whose next word fits is stored here too.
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
                // The pause lasts 25 ticks, one per call, since this state is not halved by
                // toggle.
                if (modeTimer < 25) {
                    return;
                }
                state = 4;
                modeTimer = 0;
            case 4:
                switch (scriptBytes[posX2]) {
                    // End of script falls through into the slide-out below in the same tick.
                    case 0:
                        state = 6;
                        modeTimer = 0;
                        lineIndex = 0;
                        break;
                    // The separator that ended the page is skipped, and a new page starts with the
                    // same speaker.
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
            // modeTimer grows from 0 to 108, the portrait width, over 54 ticks. State 100 releases
            // resources on the following call.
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

    /**
     * Draws the background and the two 108x96 portraits along the bottom edge. While typing or
     * pausing it also draws the speech bubble on the speaking side.
     */
    public final void drawLevel(Graphics graphics) {
        drawClipped2(graphics, 0, 0, 176, 200, 0, 0, 10);
        switch (state) {
            case 1:
                // As modeTimer goes from 108 to 0, the left portrait moves from x = -108 to 0 and
                // the right one from 176 to 68 at width 176.
                drawClipped2(graphics, -modeTimer, mapOffset - 96, 108, 96, 0, 0, 7);
                drawClipped2(graphics, mapPitch - 108 + modeTimer, mapOffset - 96, 108, 96, 0, 0, 8);
                break;
            case 2:
            case 3:
            case 4:
                drawClipped2(graphics, 0, mapOffset - 96, 108, 96, 0, 0, 7);
                drawClipped2(graphics, mapPitch - 108, mapOffset - 96, 108, 96, 0, 0, 8);
                break;
            case 6:
                drawClipped2(graphics, -modeTimer, mapOffset - 96, 108, 96, 0, 0, 7);
                drawClipped2(graphics, mapPitch - 108 + modeTimer, mapOffset - 96, 108, 96, 0, 0, 8);
                break;
        }
        // The bubble anchor is x = 20 or mapPitch - 20, and y = mapOffset - 84.
        if (state > 1 && state < 4 && posY2 == 0)
            drawPopupMenu(graphics, 20, mapOffset - 84);
        if (state > 1 && state < 4 && posY2 == 1)
            drawPopupMenu(graphics, mapPitch - 20, mapOffset - 84);
    }

    /**
     * Sets up the dialogue scene only when editMode is 1 and hitCount is 1; otherwise
     * updateEffects runs.
     */
    public final void loadLevel() {
        setMode(28, 27);
        unloadImages();
        images[10] = null;
        images[11] = null;
        images[12] = null;
        images[9] = null;
        images[7] = null;
        images[8] = null;
        collectGarbage();
        if (editMode == 1 && hitCount == 1) {
            try {
                images[10] = loadImage("csBg.png");
                clearResourceData();
                canvasOffsetY = 0;
                canvasOffsetX = 0;
                // The view is the full 176x200 canvas with no offset, and drawClipped2 clips
                // against these values.
                mapPitch = 176;
                mapOffset = 200;
                images[9] = Image.createImage("/speechbubble.png");
                images[7] = Image.createImage("/bob_happy.png");
                images[8] = Image.createImage("/connie_happy.png");
                int i2 = 0;
                int i1 = 0;
                int l = 0;
                int pick;
                if ((pick = nextRandom() % 9) < 3) {
                    // The chapter is copied into textBuffer with a 0 after it, so a chapter must
                    // be shorter than 2048 bytes.
                    textBuffer[chapterData[pick].length] = 0;
                    System.arraycopy(chapterData[pick], 0, textBuffer, 0, chapterData[pick].length);
                } else {
                    textBuffer[chapterData[pick].length] = 0;
                    System.arraycopy(chapterData[pick], 0, textBuffer, 0, chapterData[pick].length);
                }
                scriptBytes = null;
                try {
                    // scriptBytes refers to textBuffer itself, so writing textBuffer while the
                    // scene runs changes the script.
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
            // A leading 38 makes the right side speak first; it is consumed so it is not typed.
            if (scriptBytes[posX2] == 38) { // script starts with the right side speaking
                posX2++;
                posY2 = 1;
            }
            lineIndex = 0;
            // All eight slots start unused, and the first typing tick sets lineStarts[0] to 0.
            lineStarts[0] = -1;
            lineStarts[1] = -1;
            lineStarts[2] = -1;
            lineStarts[3] = -1;
            lineStarts[4] = -1;
            lineStarts[5] = -1;
            lineStarts[6] = -1;
            lineStarts[7] = -1;
            // State 1 with modeTimer 108 starts with both portraits fully off-screen.
            state = 1;
            modeTimer = 108;
            clock = 0L;
            setScore(1);
            setSoftKeys(cmdMenu, null);
            setMode(27, 27);
            return;
        }
        updateEffects();
    }

    /**
     * The exit command skips ahead. In state 2 it completes the page, then state++ moves on, so 1
     * becomes 2 (no slide-in) and 3 becomes 4 (no pause), while 6 and 100 become 100. Any other
     * command ends the scene at once.
     */
    public final void handleCommand3(Command command) {
        if (command == cmdExit) {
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
                                        l1 = stringWidth(bufferB, 0, 0);
                                    else
                                        l1 = 0;
                                    if (j1 + l1 > mapPitch - 40) {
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
                    // The state++ below turns this into 100.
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
     * Draws a k by l region of image k1, taken from (i1, j1), at (i, j) inside the mapPitch by
     * mapOffset view shifted by canvasOffsetX/Y. Parts outside the view are trimmed.
     */
    public final void drawClipped2(Graphics graphics, int i, int j, int k, int l, int i1, int j1, int k1) {
        if (i + k < 0 || j + l < 0 || i >= mapPitch || j >= mapOffset)
            return;
        if (i >= 0 && j >= 0 && i + k <= mapPitch && j + l <= mapOffset) {
            drawClippedImage(graphics, i + canvasOffsetX, j + canvasOffsetY, k, l, k1, i1, j1);
            return;
        }
        // These trim the left, top, right and bottom overhang. For i = -30 and k = 108, l1 = 30,
        // so 78 px are drawn at x = 0 starting from source x 30.
        int l1 = i >= 0 ? 0 : -i;
        int i2 = j >= 0 ? 0 : -j;
        int j2 = i + k <= mapPitch ? 0 : (i + k) - mapPitch;
        int k2 = j + l <= mapOffset ? 0 : (j + l) - mapOffset;
        drawClippedImage(graphics, i + l1 + canvasOffsetX, j + i2 + canvasOffsetY, k - j2 - l1, l - k2 - i2, k1, i1 + l1, j1 + i2);
    }

    public final void reloadBackground() {
        setSoftKeys(null, null);
        try {
            // The background is reloaded only if not cached. A failed load is ignored and leaves
            // it null.
            if (images[4] == null) {
                images[4] = null;
                collectGarbage();
                images[4] = Image.createImage("/bg.png");
            }
        } catch (Exception exception) {
        }
        // paintResult changes mode 112 to 114 after its first paint.
        setMode(112, 112);
        inputMode = 0;
        loadPostcardImage();
        choiceSelected = false;
        repaint();
        // Blocks until the pending paint is done, so the result screen is shown before returning.
        serviceRepaints();
    }

    public final void paintResult(Graphics graphics) {
        // Builds "<label 157> <level> - <label 158> <score>" in bufferB. The level is shown
        // 1-based, and currentLevel must be 0..17 to index baselineScores.
        int i = copyString(stringTable[157], bufferB, 0);
        int j = writeString(" ", bufferB, i);

        int k = writeDecimal(currentLevel + 1, bufferB, j);

        int l = writeString(" - ", bufferB, k);

        int i1 = copyString(stringTable[158], bufferB, l);

        int j1 = writeString(" ", bufferB, i1);
        writeDecimal(baselineScores[currentLevel], bufferB, j1);
        if (images[4] == null)
            try {
                images[4] = Image.createImage("/bg.png");
            } catch (Exception exception) {
            }
        drawBackground(graphics);
        drawPanel(graphics, bufferB, 88, 60, 33);

        // level name in quotes
        bufferB[0] = 34;
        int i2 = copyString(altLabels[currentLevel],
                bufferB, 1);
        bufferB[i2] = 34;
        bufferB[i2 + 1] = 0;
        drawPanel(graphics, bufferB, 88, 75, 1);
        graphics.setClip(0, 0, 176, 200);

        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        graphics.drawImage(images[5], 41, 85, 20);
        drawPanel(graphics, choiceSelected ? stringTable[163] : stringTable[162], 88, 165, 1);
        if (activeMenuId == 112)
            setMode(114, 114);
    }

    public final void confirmSelection(int i) {
        if (choiceSelected) {
            frame = 0;
            fadeCounter = 65535;
            // Keeps the current state so it can be restored when play resumes below.
            savedMode2 = state;
            if (state != 50)
                setSoftKeys(okCommand, hasCancel ? cancelCommand : null);
            // Reaching the level stored in holeCoverage[0] ends play and opens the save screen
            // instead of resuming.
            if (holeCoverage[0] == currentLevel) {
                state = 90;
                exitFlag = true;
                updateFrame();
                setMode(28, 14);
                showSaveScreen();
                return;
            }
            compactMode = false;
            exitFlag = false;
            setMode(28, 24);
            state = savedMode2;
            resumeFromPause(false);
        }
    }

    /**
     * Names are relative to the jar root. Returns null when the image cannot be read.
     */
    private Image loadImage(String s) {
        Image image = null;
        try {
            image = Image.createImage(new StringBuffer().append("/").append(s).toString());
        } catch (IOException ioexception) {
        }
        return image;
    }

    private byte[] loadResource(String s) {
        byte abyte0[] = null;
        InputStream inputstream;
        try {
            inputstream = ((Object) this).getClass()
                    .getResourceAsStream((new StringBuffer()).append("/").append(s).toString());
        } catch (Exception exception) {
            inputstream = null;
        }
        try {
            if (inputstream != null) {
                // the size of the resource is measured by skipping through it
                int i = (int) inputstream.skip(1000000L);
                abyte0 = new byte[i];
                inputstream.close();
                // An empty resource yields null.
                if (i >= 1) {
                    inputstream = ((Object) this).getClass()
                            .getResourceAsStream((new StringBuffer()).append("/").append(s).toString());
                    inputstream.read(abyte0, 0, i);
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

        // Every failure is swallowed. The result is null if the failure came before the array was
        // allocated, otherwise an array whose unread bytes stay 0.
        return abyte0;
    }

    public final void clearResourceData() {
        resourceData = null;
    }

    /**
     * Two collection passes with two 100 ms sleeps each, so this blocks for about 400 ms. The
     * free-memory readings are discarded.
     */
    public final void collectGarbage() {
        gcAndReadMemory();
        gcAndReadMemory();
    }

    private static long gcAndReadMemory() {
        long l = 0L;
        try {
            System.gc();
            Thread.currentThread();
            Thread.sleep(100L);

            l = Runtime.getRuntime().freeMemory();

            Thread.currentThread();
            Thread.sleep(100L);
        } catch (InterruptedException e) {
        }
        return l;
    }

    /**
     * Returns bytes as a percentage of the free memory measured after collection; it is 0 when
     * that amount is 100 bytes or less.
     */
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
}
