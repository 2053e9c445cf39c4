import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCore
extends Canvas
implements Runnable, CommandListener, FrameTables, PlayerListener {
    public Display display;
    public boolean busy = false;
    public boolean paused = false;
    public CommandListener commandListener;
    public int menuIndex = 0;
    public boolean ready = false;
    private int cellSize = 17;
    public boolean loaded;
    public boolean active;
    public boolean musicOn;
    public boolean dirty;
    public boolean finished;
    public boolean hintsOn;
    public int avatarMode;
    public int bestTime;
    public int coinsEarned;
    public int hitCount2;
    public int energy;
    public int lineWidth;
    public int roundStep;
    public int[] history = new int[18];
    public int highScore = 0;
    public int elapsed = 0;
    public static byte[] charWidths = new byte[95];
    public int[][] courseLayout;
    public int flipState = 0;
    public byte[] textBuffer = new byte[2048];
    public byte[] arrowBuffer = new byte[8];
    public static byte[][] stringTable = (byte[][])null;
    public int cursorIndex;
    public int activeMenuId;
    public int angle;
    public int state;
    public int modeTimer;
    public int facing;
    public int choiceCount;
    public int lastLookAhead;
    public int currentScreen;
    public int cursorX;
    public int cursorY;
    public int posX;
    public int posY;
    public int spin;
    public int boundsMinX;
    public int boundsMaxX;
    public int boundsMinY;
    public int boundsMaxY;
    public int totalTime;
    public int hitCount;
    public int tick;
    public int animLength;
    public int animPhase;
    public int restX;
    public int restY;
    public int boxX;
    public int boxY;
    public int boxWidth;
    public int boxHeight;
    public int cameraY;
    public int dotStep;
    public int chunkShift;
    public int anchorX;
    public int anchorY;
    public int currentLevel;
    public int bonusState;
    public int editMode;
    public boolean autoMode;
    public boolean compactMode;
    public boolean exitFlag;
    public int animSpeed;
    public int[] holeLocked = new int[18];
    public int[] itemValueB = new int[18];
    public int difficulty = 0;
    public int dataOffset;
    public int dataCount;
    public byte[] dirtyFlags = null;
    public int bannerIndex;
    private Image images[] = null;
    public static int[] baselineScores = new int[18];
    public boolean[] cleared = new boolean[18];
    public short cameraX;
    public short cameraY2;
    public boolean cameraReady = false;
    private boolean errorLogged = false;
    public Paddle[] frames;
    public Level[] animations;
    public Explosion[] sprites;
    public int spriteCount;
    public int animCount;
    public int ammo;

    /**
     * Draws one frame: the course, sprites in two layers, aim line, ball, car, scroll arrows, the
     * top and bottom bars, and state messages. It also settles the score when the state is 40.
     */
    public final void drawFrame(Graphics g) {
        if (!this.cameraReady) {
            return;
        }
        // Clearing the flag means each prepared frame is drawn once; later calls return at once
        // until cameraReady is set again.
        this.cameraReady = false;
        // In states 90, 3 and 103 animPhase is held away from 0, so sprite frames and tick stop
        // advancing. Otherwise it wraps at animLength * 17; for example animLength 4 and animSpeed
        // 4 wrap every 17 calls.
        if (this.state != 90 && this.state != 3 && this.state != 103) {
            this.animPhase += this.animSpeed;
            if (this.animPhase >= this.animLength * this.cellSize) {
                this.animPhase = 0;
            }
        } else if (this.animPhase == 0) {
            ++this.animPhase;
        }
        this.drawClippedImage(g, 0, 8, 176, 184, 15, this.cameraX, this.cameraY2);
        // sprites with flag bit 0 set are drawn below the ball
        for (int i = 0; i < this.spriteCount; ++i) {
            // Frames are loaded only for indexes below ammo. Indexes at or above it are skipped,
            // and an empty animation uses frame 0.
            if ((this.sprites[i].flags & 1) == 0 || this.sprites[i].animation >= this.animCount) continue;
            if (this.animPhase == 0) {
                Explosion explosion = this.sprites[i];
                ++explosion.frame;
            }
            if (this.sprites[i].frame >= this.animations[this.sprites[i].animation].frameCount) {
                this.sprites[i].frame = 0;
            }
            int frameIndex = this.animations[this.sprites[i].animation].frameCount == 0 ? 0 : this.animations[this.sprites[i].animation].frames[this.sprites[i].frame] & 0x1FF;
            if (frameIndex >= this.ammo) continue;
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
                // posX and dirX are treated as 16.16 fixed point, so dirX * dist >> 16 is the
                // pixel offset dist pixels along the aim.
                g.fillRect(originX + (dirX * dist >> 16) + this.boxX, originY + (dirY * dist >> 16) + this.boxY, 2, 2);
            }
        }
        if (this.state == 1) {
            int frame;
            // (modeTimer >> 2) & 3 with 3 mapped to 1 plays frames 0, 1, 2, 1, holding each for 4
            // ticks.
            if ((frame = this.modeTimer >> 2 & 3) == 3) {
                frame = 1;
            }
            this.drawClipped(g, (this.posX >> 16) - this.cameraX - 7, (this.posY >> 16) - this.cameraY2 - 6, 16, 15, 16 * frame, 0, 10);
        }
        if (this.state == 20) {
            // spin grows with the squared cursor offsets, and spin >> 16 & 3 picks one of 4 ball
            // frames.
            this.spin += (this.cursorX >> 8) * (this.cursorX >> 8) + (this.cursorY >> 8) * (this.cursorY >> 8);
        }
        if (this.state != 21 && this.state != 22) {
            if (this.facing == 0) {
                // facing 0 uses the spinning frames 0..3. facing 1..3 use the fixed frames 4..6,
                // and any other facing draws no ball here.
                this.drawClipped(g, (this.posX >> 16) - this.cameraX - 1, (this.posY >> 16) - this.cameraY2 - 1, 4, 5, (this.spin >> 16 & 3) * 4, 0, 13);
            } else if (this.facing < 4) {
                this.drawClipped(g, (this.posX >> 16) - this.cameraX - 1, (this.posY >> 16) - this.cameraY2 - 1, 4, 5, (this.facing + 3) * 4, 0, 13);
            }
        }
        // The car is drawn at its anchor only outside the listed states and below 200.
        if (this.state != 1 && this.state != 2 && this.state != 3 && this.state != 4 && this.state != 5 && this.state != 6 && this.state != 7 && this.state != 8 && this.state != 40 && this.state != 50 && this.state != 101 && this.state != 102 && this.state != 103 && this.state < 200) {
            this.drawCar(g, this.anchorX, this.anchorY, this.cameraX, this.cameraY2, this.angle, false);
        }
        // remaining sprites are drawn above the ball
        for (int i = 0; i < this.spriteCount; ++i) {
            if ((this.sprites[i].flags & 1) != 0 || this.sprites[i].animation >= this.animCount) continue;
            if (this.animPhase == 0) {
                Explosion explosion = this.sprites[i];
                ++explosion.frame;
            }
            if (this.sprites[i].frame >= this.animations[this.sprites[i].animation].frameCount) {
                this.sprites[i].frame = 0;
            }
            int frameIndex = this.animations[this.sprites[i].animation].frameCount == 0 ? 0 : this.animations[this.sprites[i].animation].frames[this.sprites[i].frame] & 0x1FF;
            if (frameIndex >= this.ammo) continue;
            this.drawClipped(g, this.sprites[i].x - this.cameraX, this.sprites[i].y - this.cameraY2, this.frames[frameIndex].width, this.frames[frameIndex].height, 0, 0, 0x1000 | frameIndex);
        }
        if (this.animPhase == 0) {
            // tick stays in 0..255 and advances only on the calls where animPhase has wrapped.
            this.tick = ++this.tick & 0xFF;
        }
        if (this.state == 2 || this.state == 102 || this.state == 3 || this.state == 103 || this.state == 4) {
            this.drawCar(g, this.posX, this.posY, this.cameraX, this.cameraY2, this.angle, this.lastLookAhead <= 13);
            this.drawClipped(g, (this.posX >> 16) - this.cameraX - 1, (this.posY >> 16) - this.cameraY2 - 1, 4, 5, (this.spin >> 16 & 3) * 4, 0, 13);
        }
        int bob = this.abs(this.cosine(this.modeTimer << 3) >> 14);
        // scroll arrows at the view edges while the camera can still move that way
        if (this.state > 100 && this.state < 200) {
            // Shift binds looser than minus, so this is (boundsMaxX - boxWidth) << 16, the
            // rightmost camera position in the same 16.16 fixed point as restX. Each arrow shows
            // only while the camera can still move that way; a diagonal arrow shows if either of
            // its axes can move.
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
                // Tiles are 30 wide. The loop draws x = 0..120 and exits with tileX 150, so one
                // more tile at 150 covers 150..179, clipped at 176.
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
                // arrowBuffer has 8 bytes and is reused for each number, so every writeNumber must
                // come right before the drawText that shows it. The hole number is 1-based.
                this.writeNumber(this.arrowBuffer, holeNumber, 0);
                this.drawText(g, this.arrowBuffer, 12, 0, 17);
                this.drawText(g, stringTable[75], 60, 0, 18);
                this.writeNumber(this.arrowBuffer, baselineScores[this.currentLevel], 0);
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
                // totalTime must be nonzero while in states 23 and 24. The marker moves over 184
                // pixels as modeTimer goes from 0 to totalTime.
                this.drawClippedImage(g, this.modeTimer * 184 / this.totalTime - 4 - 1, 194, 4, 5, 13, 0, 0);
            }
            // The banner is left out while message boxes or menu 26 are shown.
            if (this.bannerIndex > 0 && this.activeMenuId != 26 && !this.compactMode && !this.exitFlag && this.state != 10 && this.state != 6 && this.state != 8) {
                this.drawText(g, stringTable[this.bannerIndex], 88, 191, 17);
            }
        }
        if (this.state == 10) {
            int messageId;
            if (this.difficulty == 1) {
                messageId = 96;
            } else {
                messageId = 95;
            }
            short textWidth = this.measureText(stringTable[messageId], 0, 1);
            g.setClip(0, 0, 176, 200);
            g.setColor(48, 103, 34);
            // This centres a box 10 wider than the text. For example, a width of 100 gives x = 33
            // and a box width of 110.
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
            // The filled part, 108 - powerWidth, equals 20 + (power * 88 >> 15), so it spans
            // 20..108 as computePower goes 0..32768. For example, 16384 gives a width of 64.
            int powerWidth = 108 - (this.computePower() * 88 >> 15) - 20;
            this.drawClipped(g, (this.boxWidth - 108) / 2, this.boxHeight - 20 - 2, 108 - powerWidth, 20, 0, 0, 8);
            this.drawClipped(g, (this.boxWidth - 108) / 2 + 108 - powerWidth, this.boxHeight - 20 - 2, powerWidth, 20, 108 - powerWidth, 20, 8);
            // boxHeight is raised by 5 only to place the marker and must be restored straight
            // after, because later code reads it.
            this.boxHeight += 5;
            this.drawClipped(g, (this.boxWidth - 108) / 2 + 108 - powerWidth - 8, this.boxHeight - 20 - 7, 16, 20, 0, 0, 11);
            this.boxHeight -= 5;
            // This forces the bottom bar to be redrawn on the next frame.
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
        // are one stroke, below baselineScores, equal to it, or above it.
        if (this.state == 40) {
            if (this.editMode == 1) {
                ++this.coinsEarned;
            }
            if (!this.autoMode) {
                if (this.editMode == 1) {
                    this.energy += this.hitCount - baselineScores[this.currentLevel];
                }
                if (this.hitCount == 1) {
                    if (this.editMode == 1) {
                        // lineWidth grows only on the last hole, and only if holeLocked is 1 for
                        // all of holes 0..16.
                        if (this.currentLevel == 17) {
                            int hole = 0;
                            while (hole < 17 && this.holeLocked[hole] == 1) {
                                ++hole;
                            }
                            if (hole == 17) {
                                ++this.lineWidth;
                            }
                        }
                        ++this.hitCount2;
                    }
                    this.setScore(2);
                } else if (this.hitCount < baselineScores[this.currentLevel]) {
                    this.setScore(3);
                } else if (this.hitCount == baselineScores[this.currentLevel]) {
                    this.setScore(5);
                } else {
                    this.setScore(4);
                }
            } else if (this.hitCount == 1) {
                this.playSoundEffect(2);
            } else if (this.hitCount < baselineScores[this.currentLevel]) {
                this.playSoundEffect(3);
            } else if (this.hitCount == baselineScores[this.currentLevel]) {
                this.playSoundEffect(5);
            } else {
                this.playSoundEffect(4);
            }
            // In autoMode the hole keeps dataOffset and dataCount instead of the stroke count.
            if (this.autoMode) {
                this.holeLocked[this.currentLevel] = this.dataOffset;
                this.itemValueB[this.currentLevel] = this.dataCount;
            } else {
                this.holeLocked[this.currentLevel] = this.hitCount;
            }
            if (this.editMode == 1) {
                this.highScore = 0;
                this.elapsed = 0;
                this.active = true;
                // roundStep is raised only so saveData stores the count including this hole, then
                // lowered again, so it has the same value after the save as before. It must be
                // below 18 on entry, or the history write goes out of range.
                this.history[this.roundStep] = this.hitCount;
                ++this.roundStep;
                if (this.roundStep >= 18) {
                    this.active = false;
                }
                this.saveData();
                --this.roundStep;
            }
            this.cleared[this.currentLevel] = true;
            this.state = 90;
            this.enterLevelSelect();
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
                    drawX += FrameTables.lengthTable[0];
                    continue;
                }
                if ((anchor & 0x10) != 0) {
                    // In the small font a space uses the upper bits of charWidths[0]. Every glyph
                    // width uses only the low 3 bits.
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
                    // Line heights are 12 for the large font, 6 for the small font and 9 for the
                    // default.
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
                    glyphWidth = FrameTables.lengthTable[ch - 32];
                    // The clip is one pixel wider than the glyph, so the next cell stays hidden.
                    g.setClip(drawX, y, glyphWidth + 1, 12);
                    // Glyphs sit in one strip starting at character 33, with 12-pixel cells here
                    // and 7-pixel cells in the small strip. Byte 1 has a fixed cell of its own.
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
                // Byte 98 counts 5 pixels in the large and small fonts and nothing in the default.
                if (ch == 98) {
                    if ((anchor & 0x20) != 0) {
                        width = (short)(width + 5);
                    } else if ((anchor & 0x10) != 0) {
                        width = (short)(width + 5);
                    }
                } else if ((anchor & 0x20) != 0) {
                    width = (short)(width + FrameTables.lengthTable[ch - 32]);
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

    /**
     * Copies into textBuffer up to the terminator or the end of text. It returns the new end, so
     * calls can be chained.
     */
    private int appendString(byte[] text, int offset) {
        int index;
        for (index = 0; index < text.length && text[index] != 0; ++index) {
            this.textBuffer[offset + index] = text[index];
        }
        this.textBuffer[offset + index] = 0;
        return offset + index;
    }

    public final void dispatchCommand(Command command) {
        // Commands are ignored unless busy is set.
        if (!this.busy) {
            return;
        }
        // The click sound is not played on screen 1, or on screen 2 while cursorIndex is 2 or
        // less.
        if (this.currentScreen != 1 && (this.currentScreen != 2 || this.cursorIndex > 2)) {
            this.playSoundEffect(1);
        }
        switch (this.currentScreen) {
            case 1: {
                this.handleNextCommand(command);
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
                this.handleSlotCommand(command);
                break;
            }
            case 6: {
                this.handleInfoCommand(command);
                break;
            }
            case 7: {
                this.handleTileCommand(command);
                break;
            }
            case 8: {
                this.handleExitCommand(command);
                break;
            }
            case 9: {
                this.handleLevelCommand(command);
                break;
            }
            case 10: {
                this.handleCancelCommand(command);
                break;
            }
            case 11: {
                this.handleAltCommand(command);
                break;
            }
            case 12: {
                this.handleMenuCommand(command);
                break;
            }
            case 13: {
                this.handleOkCommand(command);
                break;
            }
            case 14: {
                this.handleBackCommand(command);
                break;
            }
            case 15: {
                this.handleStartCommand(command);
                break;
            }
            // Screens 15 and 16 share one handler. Screens with no case ignore the command.
            case 16: {
                this.handleStartCommand(command);
                break;
            }
            case 18: {
                this.handleUndoCommand(command);
            }
        }
    }

}
