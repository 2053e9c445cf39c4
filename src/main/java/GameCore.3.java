import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Game canvas that runs the frame state machine and the camera, and draws from image strips.
 * Positions are 16.16 fixed point, and collisionMap is indexed as x | y << 8.
 */
public final class GameCore extends Canvas implements Runnable, CommandListener, FrameTables, PlayerListener {
    public CommandListener commandListener;
    public Display display;
    public boolean busy = false;
    public boolean paused = false;
    public int menuIndex = 0;
    public boolean ready = false;
    private int cellSize = 17;
    public boolean loaded;
    public boolean musicOn;
    public boolean dirty;
    public int bestTime;
    public int hitCount2;
    public int gender;
    public int angle;
    public int state;
    public int modeTimer;
    public int facing;
    public int frame;
    public int fixedScale;
    public int choiceCount;
    public int lastLookAhead;
    public int aimDirection;
    public int savedMode;
    public int moved;
    public int cursorX;
    public int cursorY;
    public int posX;
    public int posY;
    public int boundsMinX;
    public int boundsMaxX;
    public int boundsMinY;
    public int boundsMaxY;
    public int flags;
    public int[] holeXs = new int[16];
    public int[] holeYs = new int[16];
    public int ballStartX;
    public int ballStartY;
    public int bounceCount = 0;
    public int stepSize;
    public int prevX;
    public int prevY;
    public int lastX;
    public int lastY;
    public int totalTime;
    public int hitCount;
    public int animLength;
    public int animPhase;
    public int smoothX;
    public int smoothY;
    public int restX;
    public int restY;
    public int boxWidth;
    public int boxHeight;
    public int bufferSize;
    public int chunkSize;
    public int minLayer;
    public int maxLayer;
    public int anchorX;
    public int anchorY;
    public boolean autoMode;
    public long clock;
    public int frameDelta;
    public int animSpeed;
    public byte[] dirtyFlags = null;
    public int[] trailX = null;
    public int[] trailY = null;
    public int fadeStep;
    public int fadeTarget;
    private Image[] images = null;
    private Image[] altImages = null;
    public int fadeCounter;
    private Command primaryCommand = null;
    private Command savedRightCommand = null;
    private Command okCommand;
    private Command cancelCommand;
    private Command menuCommand;
    private boolean hasCancel = false;
    private long pauseStart;
    private boolean pausedByHide = false;
    public short cameraX;
    public short cameraY2;
    public boolean cameraReady = false;
    public int lastKey = -1;
    public Level[] animations;
    public Explosion[] sprites;
    public int spriteCount;
    public int animCount;
    public byte[] collisionMap = null;

    /**
     * Advances one frame of the state machine, then works out the camera target, eases toward it
     * and clamps it to the level.
     */
    public final void updateFrame() {
        // State 40 skips every update, including the camera.
        if (state == 40) {
            return;
        }
        // State 90 neither advances modeTimer nor resets facing.
        if (state != 90) {
            modeTimer++;
            facing = 0;
        }

        // leave placement mode once the ball is no longer on a placement cell
        if (state == 1 && collisionMap[posX >> 16 | posY >> 16 << 8] != 4) {
            state = 2;
            moved = 0;
            updateState();
        }
        switch (state) {
            case 1:
                // fadeCounter holds a Canvas game action (UP 1, LEFT 2, RIGHT 5, DOWN 6) or a
                // numeric key code (KEY_NUM0 is 48).
                switch (fadeCounter) {
                    case 1:
                        // Moves one cell at a time, only onto another placement cell. The probe is
                        // four cells above or to the left, but three cells to the right or below.
                        if (collisionMap[(posX >> 16) | (posY >> 16) - 4 << 8] == 4) {
                            posY -= 65536;
                            moved = 1;
                            updateState();
                        }
                        break;
                    case 2:
                        if (collisionMap[(posX >> 16) - 4 | (posY >> 16) << 8] == 4) {
                            posX -= 65536;
                            moved = 1;
                            updateState();
                        }
                        break;
                    case 5:
                        if (collisionMap[(posX >> 16) + 3 | (posY >> 16) << 8] == 4) {
                            posX += 65536;
                            moved = 1;
                            updateState();
                        }
                        break;
                    case 6:
                        if (collisionMap[(posX >> 16) | (posY >> 16) + 3 << 8] == 4) {
                            posY += 65536;
                            moved = 1;
                            updateState();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                // A pending pause from hiding is answered once, with the OK command, on the next
                // aiming frame.
                if (pausedByHide) {
                    pausedByHide = false;
                    handleCommand(okCommand);
                }
                switch (fadeCounter) {
                    case 2: {
                        // Turning speeds up while the key is held. Each frame adds 1, plus 2 for
                        // every 16 of frame, with at most 4 extra steps, so up to 9 per frame. At
                        // frame 32 the turn is 5.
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
                        updateState();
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
                        updateState();
                        break;
                    }
                    // KEY_NUM0 returns to placement.
                    case 48:
                        state = 1;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                if (fadeCounter == 48) {
                    state = 2;
                }
                break;
            case 5:
                // Falls through so state 5 also gets state 6's soft key setup.
                startTimer(250, false);
            case 6:
                if (savedRightCommand == cancelCommand) {
                    removeCommand(savedRightCommand);
                }
                if (primaryCommand == okCommand) {
                    removeCommand(primaryCommand);
                }
                setSoftKeys(menuCommand, null);
                state = 6;
                break;
            case 7:
                // Falls through into state 8's soft key and anchor setup.
                vibrate(150);
                startTimer(250, false);
            case 8:
                setSoftKeys(menuCommand, null);
                anchorX = posX;
                anchorY = posY;
                state = 8;
                break;
            case 9:
            case 10:
                anchorX = posX;
                anchorY = posY;
                if (savedRightCommand == cancelCommand) {
                    removeCommand(savedRightCommand);
                }
                if (primaryCommand == okCommand) {
                    removeCommand(primaryCommand);
                }
                state = 10;
                setSoftKeys(menuCommand, null);
                break;
            case 4:
                // The first pass over eight switches to 20. The resting check is only reached once
                // modeTimer reaches 10.
                if (modeTimer <= 8) {
                    break;
                }
                state = 20;
                updateState();
                if (modeTimer < 10) {
                    break;
                }
                modeTimer = 0;
                state = 20;
                // falls through to the resting check
            case 20:
                randomBits();
                // Any velocity component above 2048 restarts the quiet count.
                if (abs(cursorX) > 2048 || abs(cursorY) > 2048) {
                    modeTimer = 0;
                }
                // After more than ten quiet frames the ball is at rest if isStuck agrees;
                // otherwise the count restarts.
                if (modeTimer > 10) {
                    if (isStuck() != 0) {
                        state = 2;
                        if (musicOn) {
                            setScore(1);
                        }
                        moved = 0;
                        updateState();
                        setSoftKeys(okCommand, hasCancel ? cancelCommand : null);
                    } else {
                        modeTimer = 0;
                    }
                }
                if (state == 1 || state == 2 || state == 40) {
                    // Equivalent to autoMode or a state other than 40.
                    if (autoMode || !autoMode && state != 40) {
                        swapAvatar();
                    }
                    // Ten hits ends the hole through state 5.
                    if (hitCount >= 10) {
                        state = 5;
                    }
                }
                break;
            case 21:
            case 22:
                state = 23;
                modeTimer = 0;
                // Deltas are cut to 8.8 before squaring, so the root is an 8.8 distance. Shifting
                // it by 10 gives pixels divided by four, so a 100 pixel move lasts 25 frames.
                this.totalTime = integerSqrt((long) ((lastX - prevX >> 8) * (lastX - prevX >> 8)
                        + (lastY - prevY >> 8) * (lastY - prevY >> 8))) >> 10;
                // At least eight frames, which also keeps the divisor in state 23 above zero.
                if (this.totalTime < 8) {
                    this.totalTime = 8;
                }
            case 23: {
                dirtyFlags[1] = 1;
                if (this.modeTimer > this.totalTime) {
                    this.posX = this.lastX;
                    this.posY = this.lastY;
                    this.state = 20;
                    this.modeTimer = 0;
                    break;
                }
                int t = this.modeTimer;
                int tt = this.totalTime;
                // Linear blend from prev to last as t runs from 0 to tt. At t equal to tt the
                // result is exactly last.
                this.posX = (this.prevX * (tt - t) + this.lastX * t) / tt;
                this.posY = (this.prevY * (tt - t) + this.lastY * t) / tt;
                this.facing = 4;
                break;
            }
            case 30:
                // run the ball simulation until it leaves the rolling state
                do {
                    randomBits();
                    animPhase += animSpeed;
                    if (animPhase >= animLength * cellSize) {
                        animPhase = 0;
                    }
                    // When the phase wraps, each sprite with an animation index below animCount
                    // advances one frame, looping at that animation's frame count.
                    for (int i = 0; i < spriteCount; i++) {
                        if (sprites[i].e < animCount) {
                            if (animPhase == 0) {
                                sprites[i].d++;
                            }
                            if (sprites[i].d >= animations[sprites[i].e].a) {
                                sprites[i].d = 0;
                            }
                        }
                    }
                    trailX[fadeStep] = (short) (posX >> 16);
                    trailY[fadeStep] = (short) (posY >> 16);
                    // 64-slot ring buffer, so trailX and trailY need at least 64 entries.
                    fadeStep = fadeStep + 1 & 0x3f;
                    fadeTarget++;
                    modeTimer++;
                    if (abs(cursorX) > 2048 || abs(cursorY) > 2048) {
                        modeTimer = 0;
                    }
                    if (modeTimer > 10) {
                        state = 2;
                        if (musicOn) {
                            setScore(1);
                        }
                        moved = 0;
                        updateState();
                        setSoftKeys(okCommand, hasCancel ? cancelCommand : null);
                        if (hitCount >= 10) {
                            state = 5;
                        }
                    }
                } while (state == 30);
                updateState();
                if ((state == 1 || state == 2 || state == 40) && (autoMode || !autoMode && state != 40)) {
                    swapAvatar();
                }
                // Only a roll that left state at 32 continues into the replay.
                if (state != 32) {
                    break;
                }
            case 32:
                // The ring holds 64 entries, so no more than 64 frames can be replayed.
                if (fadeTarget > 64) {
                    fadeTarget = 64;
                }
                // fadeStep points at the next free slot. Stepping back fadeTarget + 1 lets the
                // increment in state 33 land on the oldest kept entry. The mask absorbs negative
                // values: fadeStep 10 and fadeTarget 20 give -11, then -10 & 63 = 54.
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
                    setReturnState(40, 0);
                    resetBall();
                    setPhase(0);
                }
                break;
            case 39:
                this.state = 40;
                break;
            case 50: {
                clearSoftKeys();
                if (this.bounceCount >= this.flags) {
                    this.modeTimer = 0;
                    this.state = 1;
                    if (this.autoMode) {
                        this.state = 9;
                    }
                    this.moved = 0;
                    updateState();
                    setSoftKeys(this.okCommand, this.hasCancel ? this.cancelCommand : null);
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
                int oldBounceCount = this.bounceCount;
                // Minimum view movement per frame in 8.8 units, kept squared to avoid a root.
                int stepShifted = this.stepSize * (this.frameDelta << 3) >> 8;
                int minMoveSq = stepShifted * stepShifted;
                int dx;
                int dy;
                do {
                    // Waypoints are whole pixels. Both sides are brought to 8.8, so dist is in 8.8
                    // as well.
                    long deltaX = (this.holeXs[this.bounceCount] << 8) - (this.ballStartX >> 8);
                    long deltaY = (this.holeYs[this.bounceCount] << 8) - (this.ballStartY >> 8);
                    int dist = integerSqrt(deltaX * deltaX + deltaY * deltaY);
                    // A zero distance would divide by zero on the next line.
                    if (dist == 0) {
                        dist = 1;
                    }
                    int s = (this.frameDelta << 11) / dist;
                    // A step of at least 1 keeps the point moving even on short frames.
                    if (s == 0) {
                        s = 1;
                    }
                    // Close enough, so snap onto the waypoint and aim at the next. flags must not
                    // exceed the 16 waypoint slots.
                    if (dist <= this.stepSize) {
                        this.ballStartX = this.holeXs[this.bounceCount] << 16;
                        this.ballStartY = this.holeYs[this.bounceCount] << 16;
                        this.bounceCount++;
                    } else {
                        long unitX = deltaX * s >> 8;
                        long unitY = deltaY * s >> 8;
                        this.ballStartX = (int) (this.ballStartX + unitX * this.stepSize);
                        this.ballStartY = (int) (this.ballStartY + unitY * this.stepSize);
                    }
                    // 5767168 and 6029312 are 88 and 92 pixels, half of the 176 by 184 view used
                    // in the clamps, so the view centres on the point.
                    this.restX = this.ballStartX - 5767168;
                    this.restY = this.ballStartY - 6029312;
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
                } while (oldBounceCount == this.bounceCount && dx * dx + dy * dy < minMoveSq);
                break;
            }
            // States 60 to 62 fall through, so entering at 60 reaches 63 in one call, with facing
            // 3 and the pause clock started.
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
                // Holds for one second of clock, then restores the saved state, and modeTimer from
                // aimDirection.
                if (this.clock - this.pauseStart < 1000L) {
                    break;
                }
                this.state = this.savedMode;
                this.modeTimer = this.aimDirection;
                if (this.state == 40 && this.autoMode) {
                    swapAvatar();
                }
                break;
            case 102:
                switch (fadeCounter) {
                    case 2:
                        // Gentler than state 2: the turn grows from 1 to 5 as frame climbs to its
                        // cap of 32.
                        frame++;
                        if (frame > 32) {
                            frame = 32;
                        }
                        angle += (frame >> 3) + 1;
                        moved = 1;
                        updateState();
                        break;
                    case 5:
                        frame++;
                        if (frame > 32) {
                            frame = 32;
                        }
                        angle -= (frame >> 3) + 1;
                        moved = 1;
                        updateState();
                        break;
                    default:
                        break;
                }
            // State 102 falls through, so turning and numeric scrolling both apply in the same
            // frame.
            case 101:
            case 103:
            case 107:
            case 108:
                // numeric keys scroll the view
                switch (fadeCounter) {
                    // Keys 1 to 9 act as a compass, with 5 unused. Straight moves are 8 pixels
                    // (524288); diagonals are 6 pixels per axis (393216), which gives about the
                    // same length.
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
                // Keeps the view box inside the level bounds.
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
                // Centres the view box on the ball and drops the sub-pixel part.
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
                // Perpendicular to the aim, scaled down by 64. It is used to test both edges of a
                // widening corridor.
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
                    // The corridor widens by chunkSize per step, up to bufferSize.
                    if ((off += this.chunkSize) > this.bufferSize) {
                        off = this.bufferSize;
                    }
                }
                // choiceCount is at least 35, and the far point lies at most 80 beyond it. The
                // camera aims at their midpoint, since addition binds tighter than the shift.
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
                // Leads the view 25 units along the aim and drops it 10 pixels (655360).
                this.restX = (((this.posX >> 16) - (this.boxWidth / 2)) << 16) + (sine(this.angle) * 25);
                this.restY = ((((this.posY >> 16) - (this.boxHeight / 2)) << 16) - (cosine(this.angle) * 25)) + 655360;
                break;
            default:
                break;
        }
        // Keeps the position non-negative and within 256 cells in 16.16.
        if (this.posX < 0) {
            this.posX = 0;
        }
        if (this.posY < 0) {
            this.posY = 0;
        }
        if (this.posX >= 16777216) {
            this.posX = 16777216;
        }
        if (this.posY >= 16777216) {
            this.posY = 16777216;
        }
        // State 90 freezes the smoothed view.
        if (this.state != 90) {
            if (this.state < 50) {
                // Eases a quarter of the remaining gap each frame, and snaps once both axes are
                // within 2 pixels (131072). For example, 16 pixels away becomes 12, then 9.
                this.smoothX = ((this.smoothX * 3) + this.restX) >> 2;
                this.smoothY = ((this.smoothY * 3) + this.restY) >> 2;
                if (abs(this.smoothX - this.restX) < 131072 && abs(this.smoothY - this.restY) < 131072) {
                    this.smoothX = this.restX;
                    this.smoothY = this.restY;
                }
            } else {
                // States 50 and above follow the target with no easing.
                this.smoothX = this.restX;
                this.smoothY = this.restY;
            }
        }
        this.cameraX = (short) (this.smoothX >> 16);
        this.cameraY2 = (short) (this.smoothY >> 16);
        // The camera is in whole pixels, clipped to the level bounds minus the view box.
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

    /**
     * Draws one rectangle out of a strip image. Without bit 0x1000, imageIndex indexes images
     * directly. The clip is left set for the caller.
     */
    public final void drawClippedImage(Graphics graphics, int x, int y, int width, int height, int imageIndex, int offsetX, int offsetY) {
        graphics.setClip(x, y, width, height);
        // bit 0x1000 selects the alternate image set
        graphics.drawImage((imageIndex & 4096) != 0 ? this.altImages[imageIndex & 4095] : this.images[imageIndex], x - offsetX, y - offsetY, 20);
    }
}
