import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCore extends Canvas implements Runnable, CommandListener, FrameTables, PlayerListener {

    public final void clearInput(int i) {
        frame = 0;
        fadeCounter = 65535;
    }
    public Display display;
    public CommandListener commandListener;
    public boolean loaded;
    public boolean active;
    public boolean musicOn;
    public boolean dirty;
    public boolean finished;
    public boolean hintsOn;
    public boolean busy = false;
    public boolean paused = false;
    public int menuIndex = 0;
    public boolean ready = false;
    public int avatarMode;
    public int bestTime;
    public int hitCount2;
    public int energy;
    public int highScore = 0;
    public int elapsed = 0;
    public int savedX = 0;
    public int savedY = 0;
    public int charIndex = 0;
    public int[] cosTable2 = new int[256];
    public int gender;
    public int angle;
    public int state;
    public int stateTimer;
    public int frame;
    public int choiceCount;
    public int aimDirection;
    public int savedMode;
    public int moved;
    public int cursorX;
    public int cursorY;
    public int posX;
    public int posY;
    public int savedX2 = 0;
    public int savedY2 = 0;
    public int flags;
    public int[] holeXs = new int[16];
    public int[] holeYs = new int[16];
    public int ballStartX;
    public int ballStartY;
    public int bounceCount = 0;
    public int prevX;
    public int prevY;
    public int lastX;
    public int lastY;
    public int hitCount;
    public int restX;
    public int restY;
    public int boxX;
    public int boxY;
    public int boxWidth;
    public int boxHeight;
    public int cameraY;
    public int anchorX;
    public int anchorY;
    public int powerScale;
    public int currentLevel;
    public int savedMode2;
    public int editMode;
    public boolean autoMode;
    public boolean exitFlag;
    public int canGoBack;
    public long clock;
    public short[] cosTable = new short[256];
    public int difficulty = 0;
    public int brickCount;
    public int brickRows;
    public int slot0X;
    public int slot1X;
    public int slot0Y;
    public int slot1Y;
    public int slot0Angle;
    public int slot1Angle;
    public int dataOffset;
    public int dataCount;
    public byte[] dirtyFlags = null;
    public int[] trailX = null;
    public int[] trailY = null;
    public int fadeStep;
    public int fadeTarget;
    private Image[] images = null;
    public int fadeCounter;
    private Command okCommand;
    private Command cancelCommand;
    private Command backCommand2;
    private Command menuCommand;
    public static int[] baselineScores = new int[18];
    private boolean hasCancel = false;
    public Ball[] bricks;
    public Curve[] edges;
    public Particle[] points;
    public int edgeCount;

    /**
     * Overlay states 101–199 only switch to stage 74 and keep the current bounds.
     */
    public final void updateState() {
        switch (state) {
            case 1 -> {
                if (moved != 0) {
                    setStage(73);
                    resetBounds();
                    return;
                }
                setStage(71);
                resetBounds();
                return;
            }
            case 2 -> {
                if (moved != 0) {
                    setStage(72);
                    resetBounds();
                    return;
                }
                setStage(79);
                resetBounds();
                return;
            }
            case 3 -> {
                setStage(72);
                resetBounds();
                return;
            }
            case 4, 20 -> {
                setStage(-1);
                resetBounds();
                return;
            }
            case 50 -> {
                setStage(78);
                resetBounds();
                return;
            }
            default -> {
                if (state > 100 && state < 200) {
                    setStage(74);
                }
            }
        }
    }

    public final int randomBits() {
        int i = 0;
        int i1 = 0;
        // Speed squared in units of cursor >> 8. Each threshold is a doubled speed (512, 1024,
        // 2048, 4096) and doubles the passes, from 1 up to 16. Example: cursorX = 1536 << 8 gives
        // 2359296, so i1 = 2 and four passes run.
        int i2 = (cursorX >> 8) * (cursorX >> 8) + (cursorY >> 8) * (cursorY >> 8);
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
            i |= tileAt(i1);
        }

        // Pass results are ORed, so a hit in any pass counts. No sound is played in states 30, 32
        // and 60.
        if (i != 0 && state != 60 && state != 32 && state != 30) {
            playSoundEffect(1);
        }
        return i;
    }

    public final int isStuck() {
        int i = posX;
        int j = posY;
        // One step is run with zero velocity. If the position is unchanged, nothing moved the ball
        // and 1 is returned.
        cursorX = cursorY = 0;
        tileAt(255);
        if (i == posX && j == posY) {
            cursorX = cursorY = 0;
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
     * Slot 0 keeps its stroke count in dataOffset and slot 1 in dataCount. swapAvatar reads these
     * as the per-slot counts.
     */
    public final void saveState() {
        if (difficulty == 0) {
            slot0X = posX;
            slot0Y = posY;
            slot0Angle = angle;
            dataOffset = hitCount;
            return;
        }
        slot1X = posX;
        slot1Y = posY;
        slot1Angle = angle;
        dataCount = hitCount;
    }

    public final void restoreState() {
        if (difficulty == 0) {
            posX = slot0X;
            posY = slot0Y;
            angle = slot0Angle;
            hitCount = dataOffset;
        } else {
            posX = slot1X;
            posY = slot1Y;
            angle = slot1Angle;
            hitCount = dataCount;
        }
        dirtyFlags[0] = 1;
    }

    /**
     * brickCount (slot 0) and brickRows (slot 1) track progress. 0 means first aim: state 1, going
     * back allowed. 1 means aimed before: straight to state 2. swapAvatar sets 2 when the hole is
     * done, and resetBall clears the current slot's value.
     */
    public final void beginAim() {
        if (difficulty == 1) {
            if (brickRows != 0) {
                state = 2;
                canGoBack = 0;
            } else {
                state = 1;
                canGoBack = 1;
                brickRows = 1;
            }
        } else if (brickCount != 0) {
            state = 2;
            canGoBack = 0;
        } else {
            state = 1;
            canGoBack = 1;
            brickCount = 1;
        }
        setSoftKeys(okCommand, hasCancel ? cancelCommand : null);
        if (musicOn) {
            setScore(1);
        }
    }

    public final void loadImages() {
        // avatarMode 0 picks at random, 2 forces gender 0 and anything else gender 1. autoMode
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

        if (autoMode) {
            gender = difficulty;
        }
        images[6] = null;
        images[7] = null;
        images[8] = null;
        images[9] = null;
        images[10] = null;
        images[11] = null;
        images[12] = null;
        images[13] = null;
        // Old images are released before new ones are created. A failed load is only printed,
        // leaving later entries null.
        freeResources();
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
     * In edit mode, progress is saved first. In autoMode the current slot is then stored and play
     * switches to the other slot, unless that slot is done (flag 2) or has reached ten strokes.
     */
    public final void swapAvatar() {
        if (editMode == 1) {
            highScore = hitCount;
            savedX = posX;
            savedY = posY;
            elapsed = 1;
            active = true;
            saveData();
        }

        if (autoMode == false) {
            return;
        }

        saveState();

        if (difficulty == 0) {
            if (brickRows == 2 || dataCount >= 10) {
                return;
            }
            difficulty = 1;
            // State 40 marks the hole done for this slot and picks a score sound: 2 for one
            // stroke, 3 below the baseline, 5 equal to it, 4 above. currentLevel must be within
            // 0..17.
            if (state == 40) {
                brickCount = 2;
                if (hitCount == 1) {
                    setScore(2);
                } else if (hitCount < baselineScores[currentLevel]) {
                    setScore(3);
                } else if (hitCount == baselineScores[currentLevel]) {
                    setScore(5);
                } else {
                    setScore(4);
                }
            }
            state = 9;
            restoreState();
            try {
                // The old avatar is dropped and collected before loading, so both are never held
                // at once. A load failure is ignored and leaves the images null.
                images[6] = null;
                images[7] = null;
                System.gc();
                // In autoMode, gender started equal to difficulty, so this loads the other slot's
                // avatar.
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
        if (brickCount == 2 || dataOffset >= 10) {
            return;
        }
        difficulty = 0;
        if (state == 40) {
            brickRows = 2;
            if (hitCount == 1) {
                setScore(2);
            } else if (hitCount < baselineScores[currentLevel]) {
                setScore(3);
            } else if (hitCount == baselineScores[currentLevel]) {
                setScore(5);
            } else {
                setScore(4);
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
        // Unlike the other direction, state 50 survives the switch back to slot 0.
        if (state != 50) {
            state = 9;
        }
    }

    // bitwise integer square root
    public final int integerSqrt(long i) {
        int j = 0;
        // Digit-by-digit floor square root: j holds the root found so far. Inputs must stay below
        // 2^32, so the root fits in 16 bits. 2^30 settles bit 15, the loop tries bits 14 down to
        // 1, and bit 0 is settled last. Example: 25, where bit 2 takes 16 and leaves 9; 9 > 2*4
        // sets bit 0, giving 5.
        if (i >= 1073741824L) {
            i -= 1073741824L;
            j = 32768;
        }
        for (byte byte0 = 14; byte0 > 0; byte0--) {
            // Taking (2j + 2^b)·2^b, written as (j + 2^(b-1)) << (b+1), adds bit b to the root.
            // With j at most 32768 at this point, it stays within int.
            int k = j + (1 << byte0 - 1) << byte0 + 1;
            if (i >= k) {
                i -= (long) k;
                j |= 1 << byte0;
            }
        }

        // Bit 0 costs 2j + 1, so it is set when the remainder exceeds 2j.
        if (i > j << 1) {
            j |= 1;
        }
        return j;
    }

    /**
     * In state 30, a mode-40 fling only moves to state 32. Anything else enters state 60 and
     * records the mode and direction.
     */
    public final void beginFling(int mode, int direction) {
        if (state == 30 && mode == 40) {
            state = 32;
            return;
        }
        state = 60;
        savedMode = mode;
        aimDirection = direction;
    }

    public final int cosine(int i) {
        return cosTable[i & 255] << 1;
    }

    /**
     * + binds tighter than &, so the index is (i + 64) & 255, a quarter turn past cosine.
     */
    public final int sine(int i) {
        return cosTable[i + 64 & 255] << 1;
    }

    public final void applyMotion(int i) {
        prevX = posX;
        prevY = posY;

        // Brick flag bits decide what survives contact. Bits 1 and 2 keep the position axes, bits
        // 4 and 8 keep the velocity axes, and 0x10 and 0x20 reverse them.
        if ((bricks[i].flags & 1) == 0) {
            posX = 0;
        }
        if ((bricks[i].flags & 2) == 0) {
            posY = 0;
        }

        if ((bricks[i].flags & 4) == 0 && (bricks[i].flags & 0x200) == 0) {
            cursorX = 0;
        }
        if ((bricks[i].flags & 8) == 0 && (bricks[i].flags & 0x200) == 0) {
            cursorY = 0;
        }

        if ((bricks[i].flags & 0x10) != 0) {
            cursorX = -cursorX;
        }
        if ((bricks[i].flags & 32) != 0) {
            cursorY = -cursorY;
        }

        if ((bricks[i].flags & 0x100) != 0) {
            // Here speedX is a 16.16 factor: 65536 keeps the velocity and 32768 halves it (cursorX
            // 65536 becomes 256*32768>>8 = 32768).
            cursorX = (cursorX >> 8) * bricks[i].speedX >> 8;
        } else {
            cursorX += bricks[i].speedX;
        }
        if ((bricks[i].flags & 0x200) != 0) {
            cursorY = (cursorY >> 8) * bricks[i].speedY >> 8;
        } else {
            cursorY += bricks[i].speedY;
        }

        // Offsets are whole pixels, shifted into the 16.16 position.
        posX += bricks[i].offsetX << 16;
        posY += bricks[i].offsetY << 16;

        if (state == 30) {
            resetTrail();
            return;
        }

        if ((bricks[i].flags & 0x80) != 0) {
            playSoundEffect(6);
            return;
        }

        // Otherwise the moved position is parked in lastX/lastY and the ball stays put while the
        // fling runs (mode 22 with flag 0x40, else 21).
        lastX = posX;
        lastY = posY;
        posX = prevX;
        posY = prevY;

        if ((bricks[i].flags & 0x40) != 0) {
            beginFling(22, 0);
            playSoundEffect(7);
            return;
        }

        beginFling(21, 0);
        playSoundEffect(7);
    }

    /**
     * Clips to the boxWidth × boxHeight area, which sits 8 pixels down, hence the +8. Rectangles
     * fully outside draw nothing. Partial ones are trimmed per side, and the destination shifts by
     * the left and top trim.
     */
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
        // 176 by 184 pixels (23 rows of 8), 8 pixels from the top.
        boxWidth = 176;
        boxHeight = 23 * 8;
        boxX = 0;
        boxY = 8;
        cameraY = 0;
    }

    /**
     * Maps negative raw key codes onto the game actions handleKey expects. Other codes pass
     * through unchanged.
     */
    public final int getTile(int i) {
        switch (i) {
            case -1:
                return 1;

            case -2:
                return 6;

            case -3:
                return 2;

            case -5:
            case -7:
                return 8;

            case -4:
                return 5;
        }
        return i;
    }

    /**
     * Key codes are Canvas values: game actions UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8, and digits,
     * '*' (42) and '#' (35) as character codes.
     */
    public final void handleKey(int keyCode) {
        // arrow keys are ignored in state 102
        if (state == 102) {
            switch (keyCode) {
                case 1:
                case 2:
                case 5:
                case 6:
                    return;
                default:
                    break;
            }
        }
        // fadeCounter remembers the last direction or digit key. 65535 means none, the same value
        // clearInput sets.
        switch (keyCode) {
            case 1:
            case 2:
            case 5:
            case 6:
            case 49:
            case 50:
            case 51:
            case 52:
            case 54:
            case 55:
            case 56:
            case 57:
                fadeCounter = keyCode;
                break;
            default:
                fadeCounter = 65535;
                break;
        }
        switch (keyCode) {
            case 1:
            case 6:
                frame = 0;
                if (state != 2 && state != 102) {
                    break;
                }
                // 128 is half of the 256-step turn, so UP and DOWN reverse the aim.
                angle += 128;
                break;
            case 8:
                switch (state) {
                    case 1:
                        state = 2;
                        moved = 0;
                        updateState();
                        break;
                    case 2:
                        state = 3;
                        updateState();
                        stateTimer = 0;
                        // updatePower measures the power swing from this aim start.
                        aimDirection = (int) clock;
                        break;
                    case 3: {
                        state = 4;
                        releaseShot();
                        int power = this.menuIndex;
                        stateTimer = 0;
                        // Power is cut to 8 bits and scaled by powerScale/128; 32767 with
                        // powerScale 128 gives 127. Each factor is shifted down by 4 before
                        // multiplying so the velocity stays within int.
                        int strength = (power >> 8) * powerScale >> 7;
                        cursorX = (sine(angle) >> 4) * (strength >> 4) >> 8;
                        cursorY = (-cosine(angle) >> 4) * (strength >> 4) >> 8;
                        anchorX = posX;
                        anchorY = posY;
                        canGoBack = 0;
                        playSoundEffect(8);
                        updateState();
                        // The stroke is counted after updateState. In edit mode it is saved at
                        // once, and the first stroke also stores the tee position.
                        hitCount++;
                        if (editMode == 1) {
                            highScore = hitCount;
                            if (hitCount == 1) {
                                elapsed = 0;
                                savedX = savedX2;
                                savedY = savedY2;
                            }
                            active = true;
                            saveData();
                        }
                        dirtyFlags[0] = 1;
                        break;
                    }
                    case 6:
                        state = 40;
                        swapAvatar();
                        // swapAvatar may already have moved the state to 9. 39 is used only if it
                        // left 40 as is.
                        if (state == 40) {
                            state = 39;
                        }
                        break;
                    case 8:
                        resetBall(true);
                        setSoftKeys(okCommand, hasCancel ? cancelCommand : null);
                        swapAvatar();
                        break;
                    case 10:
                        beginAim();
                        break;
                    case 50:
                        stateTimer = 0;
                        state = 1;
                        if (autoMode) {
                            state = 9;
                        }
                        moved = 0;
                        updateState();
                        setSoftKeys(okCommand, hasCancel ? cancelCommand : null);
                        break;
                    case 101:
                    case 102:
                    case 103:
                    case 107:
                    case 108:
                        // States 101–199 are a +100 overlay on the base state, and FIRE drops back
                        // to it.
                        state -= 100;
                        updateState();
                        break;
                    default:
                        break;
                }
                break;
            case 35:
                dirtyFlags[1] = 1;
                break;
            case 42:
                savedMode2 = state;
                state = 90;
                exitFlag = true;
                pauseGame();
                showDialog(28, 14);
                showExitMenu();
                break;
            case 48:
                switch (state) {
                    case 2:
                        if (canGoBack == 1) {
                            state = 1;
                            moved = 0;
                            updateState();
                        }
                        break;
                    case 3:
                        state = 2;
                        moved = 0;
                        updateState();
                        break;
                    default:
                        break;
                }
                break;
            case 49:
            case 50:
            case 51:
            case 52:
            case 54:
            case 55:
            case 56:
            case 57:
                switch (state) {
                    case 1:
                    case 2:
                    case 3:
                        if (hasCancel) {
                            state += 100;
                            updateState();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 53:
                // Key 5 toggles the overlay. States 4 and 20 never enter it.
                if (state < 100 && state != 20 && state != 4 && hasCancel) {
                    state += 100;
                } else if (state >= 100) {
                    state -= 100;
                }
                updateState();
                break;
            default:
                break;
        }
        // State 20 never outlasts a key: it always moves on to 30 with a fresh trail.
        if (state == 20) {
            resetTrail();
            state = 30;
            updateState();
        }
    }

    /**
     * OK saves the state in savedMode2 and opens the menu in state 90. Back acts as key '0'. The
     * menu command acts as FIRE only in states 6, 8 and 10. Any other command toggles the overlay
     * like key 5, but without the hasCancel check.
     */
    public final void handleCommand(Command command) {
        if (command == okCommand) {
            savedMode2 = state;
            state = 90;
            showDialog(28, 25);
            showGameMenu();
            return;
        }
        if (command == backCommand2) {
            handleKey(48);
            return;
        }
        if (command == menuCommand) {
            if (state == 6 || state == 8 || state == 10) {
                handleKey(8);
                return;
            }
        } else {
            if (state < 100 && state != 20 && state != 4) {
                state += 100;
            } else if (state >= 100) {
                state -= 100;
            }
            updateState();
        }
    }

    // power swings with the clock since aiming started
    public final int updatePower() {
        // The time since aiming began is wrapped to 0..2047, then divided by 16 into a 0..127
        // index. That is half of the 256-step table, so power rises and falls once every 2048
        // clock units. The shift applies to the whole difference: an abs term of 0 gives
        // 32768*270>>8 = 34560, which is clamped to 32767.
        int power = (65536 - abs(cosine((((int) (clock - aimDirection) & 0x7ff) >> 4) + 64)) >> 1) * 270 >> 8;
        if (power < 512) {
            power = 512;
        }
        if (power > 32767) {
            power = 32767;
        }
        // The FIRE handler in state 3 reads the power back from menuIndex.
        menuIndex = power;
        return power;
    }

    public final void resetTrail() {
        fadeTarget = 0;
        fadeStep = 0;
        // trailX and trailY must hold at least 64 entries.
        for (int i = 0; i < 64; i++) {
            trailX[i] = posX >> 16;
            trailY[i] = posY >> 16;
        }
    }

    public final void resetBall(boolean withMusic) {
        posX = 0;
        posY = 0;
        posX = 0;
        posY = 0;
        int count = 0;
        // start at the centre of all edges touching surface 4
        for (int k = 0; k < edgeCount; k++) {
            if (edges[k].rightSurface == 4 || edges[k].leftSurface == 4) {
                posX += points[edges[k].startPoint].x;
                posY += points[edges[k].startPoint].y;
                posX += points[edges[k].endPoint].x;
                posY += points[edges[k].endPoint].y;
                count += 2;
            }
        }
        if (count != 0) {
            // Every edge touching surface 4 adds both endpoints, so a shared point counts once per
            // edge. The pixel sum becomes a 16.16 average: endpoints summing to 240 with count 2
            // give 120 << 16. The sum must stay below 32768 for the shift to fit. With no such
            // edge the ball stays at 0, 0.
            posX = (posX << 16) / count;
            posY = (posY << 16) / count;
        }
        // The first shot in edit mode copies this tee position into savedX/savedY.
        savedX2 = posX;
        savedY2 = posY;
        cursorX = 0;
        cursorY = 0;
        for (int k = 0; k < 4; k++) {
            dirtyFlags[k] = 1;
        }
        state = 1;
        // Edit mode resumes a saved hole straight at state 2, and going back is not allowed.
        // elapsed is set to 1 by swapAvatar.
        if (editMode == 1 && highScore != 0 && elapsed == 1) {
            state = 2;
        } else {
            canGoBack = 1;
        }
        moved = 0;
        stateTimer = 0;
        restX = posX;
        restY = posY;
        if (hintsOn && flags >= 2 && hitCount == 0) {
            state = 50;
            ballStartX = holeXs[0] << 16;
            ballStartY = holeYs[0] << 16;
            restX = ballStartX;
            restY = ballStartY;
            bounceCount = 0;
        }
        if (difficulty == 0) {
            brickCount = 0;
        } else {
            brickRows = 0;
        }
        angle = 64;
        updateState();
        resetBounds();
        if (withMusic && musicOn) {
            playMusic(1);
        }
        // Set after updateState, so the stage still matches the earlier state.
        if (hitCount >= 10) {
            state = 6;
        }
    }
}
