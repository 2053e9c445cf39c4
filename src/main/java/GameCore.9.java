import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Game canvas that steps the ball against a 256x256 collision map, line walls, solid sprites and
 * round bumpers, and draws text panels.
 */
public final class GameCore extends Canvas implements Runnable, CommandListener, FrameTables, PlayerListener {
    public CommandListener commandListener;
    public Display display;
    public boolean busy = false;
    public boolean paused = false;
    public int menuIndex = 0;
    public boolean ready = false;
    public boolean active;
    public boolean pending;
    public int timer;
    public int frameCounter;
    public int viewX;
    public int viewY;
    public int tickCount;
    public int highScore = 0;
    public int elapsed = 0;
    public int savedX = 0;
    public int savedY = 0;
    public static byte[] charWidths = new byte[95];
    public int flipState = 0;
    public int gender;
    public static byte[] textData = null;
    public int levelNumber;
    public int attempts;
    public int stageIndex;
    public int state;
    public int cursorX;
    public int cursorY;
    public int posX;
    public int posY;
    public int hitCount;
    public int anchorX;
    public int anchorY;
    public int mapWidth;
    public int mapHeight;
    public int cameraW;
    public int cameraH;
    public int anchorIndex;
    public int editMode;
    public short[] cosTable = new short[256];
    private Image[] images = null;
    public int lastKey = -1;
    public Bumper[] balls;
    public Wall[] walls;
    public FrameSize[] frames;
    public Animation[] animations;
    public Sprite[] sprites;
    public MapObject[] bullets;
    public int spriteCount;
    public int animCount;
    public int wallCount;
    public int checkpointCount;
    /**
     * 256x256 tile codes, addressed as x + (y << 8).
     */
    public byte[] collisionMap = null;

    /**
     * Advances the ball one substep and only runs in states 20 and 30. posX/posY are 16.16 tile
     * coordinates and cursorX/cursorY the velocity in the same units; each call moves by velocity
     * >> shift. Returns 1 when a wall or bumper bounced the ball.
     */
    public final int tileAt(int shift) {
        if (state == 30 || state == 20) {
            int x = posX >> 16;
            int y = posY >> 16;
            // Clamped so the collisionMap index stays within 0..65535.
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
            switch (tile = mapIndex(collisionMap[x + (y << 8)])) {
                case 0:
                case 1:
                case 6: {
                    // Tiles 0, 1 and 6 end the run; in edit mode 1 the hit count and position
                    // become the saved record.
                    resetLevel(true);
                    if (editMode == 1) {
                        highScore = hitCount;
                        savedX = posX;
                        savedY = posY;
                        elapsed = 0;
                        active = true;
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
                        int energy;
                        switch (bullets[tile - 64].kind) {
                            case 1:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                                // Speed and distance are in 1/256 tiles; a distance of 3 tiles
                                // gives sqrt(9 << 16) = 768.
                                speed = integerSqrt((long) ((cursorX >> 8) * (cursorX >> 8) + (cursorY >> 8)
                                        * (cursorY >> 8)));
                                min = integerSqrt((long) (((x - (bullets[tile - 64].x + 2))
                                        * (x - (bullets[tile - 64].x + 2)) + (y - (bullets[tile - 64].y + 2))
                                        * (y - (bullets[tile - 64].y + 2))) << 16));
                                // At 1792 (7 tiles per frame) or faster the object has no effect.
                                if (speed < (7 << 8)) {
                                    // Outside the capture radius (2.5 tiles at rest, shrinking as
                                    // speed grows) the ball is pulled toward the object within 4
                                    // tiles, harder the faster it moves.
                                    if (min >= 640 - (speed >> 3) && min >= 96) {
                                        if (min < (4 << 8)) {
                                            if (min == 0) {
                                                min = 1;
                                            }

                                            cursorX -= ((x - (bullets[tile - 64].x + 4)) << 16) / min
                                                    * (speed >> 4);
                                            cursorY -= ((y - (bullets[tile - 64].y + 4)) << 16) / min
                                                    * (speed >> 4);
                                        }
                                    } else if (bullets[tile - 64].kind == 1) {
                                        // Kind 1 captures the ball and returns before any
                                        // movement.
                                        beginFling(40, 0);
                                        if (state != 32 && state != 30) {
                                            lastKey = -1;
                                            pauseGame();
                                            playSoundEffect(0);
                                        }

                                        updateState();
                                        return 0;
                                    } else {
                                        // Kinds 10..13 map to motion tiles 59..56.
                                        tile = 48 + (11 - (bullets[tile - 64].kind - 10));
                                    }
                                }
                                break;
                            case 2:
                                centerX = (x - (bullets[tile - 64].x + 5))
                                        * (x - (bullets[tile - 64].x + 5));
                                min = (y - (bullets[tile - 64].y + 5))
                                        * (y - (bullets[tile - 64].y + 5));
                                energy = centerX + min;
                                // Within 5 tiles the ball is pushed outward by 1/8 of its offset
                                // per call.
                                if (energy < 25) {
                                    cursorX += ((x - (bullets[tile - 64].x + 5)) << 13);
                                    cursorY += ((y - (bullets[tile - 64].y + 5)) << 13);
                                }
                                break;
                            case 3:
                                centerX = (x - (bullets[tile - 64].x + 7))
                                        * (x - (bullets[tile - 64].x + 7));
                                min = (y - (bullets[tile - 64].y + 7))
                                        * (y - (bullets[tile - 64].y + 7));
                                energy = centerX + min;
                                // Within 7 tiles, pushed outward by 1/16 of its offset.
                                if (energy < 49) {
                                    cursorX += ((x - (bullets[tile - 64].x + 7)) << 12);
                                    cursorY += ((y - (bullets[tile - 64].y + 7)) << 12);
                                }
                                break;
                            case 4:
                                // The scale 1310/65536 maps a row offset of 0..50 onto 0..255;
                                // e.g. offset 10 gives 2560 * 1310 >> 16 = 51. A negative offset
                                // or one above 50 falls outside cosTable.
                                int row = ((y - bullets[tile - 64].y) << 8) * 1310 >> 16;
                                cursorY -= cosTable[row] >> 1;
                                break;
                            case 5:
                                speed = integerSqrt((long) ((cursorX >> 8) * (cursorX >> 8) + (cursorY >> 8)
                                        * (cursorY >> 8)));
                                centerX = (x - (bullets[tile - 64].x + 8));
                                centerY = (y - (bullets[tile - 64].y + 8));
                                // Velocity is pulled toward the centre on the dominant axis;
                                // within 2 tiles on that axis and below speed 1200 the ball goes
                                // to motion tile 63.
                                if (abs(centerX) < abs(centerY)) {
                                    if (abs(centerY) >= 2 || speed >= 1200) {
                                        cursorY -= centerY << 13;
                                    } else {
                                        tile = 63;
                                    }
                                } else if (abs(centerX) >= 2 || speed >= 1200) {
                                    cursorX -= centerX << 13;
                                } else {
                                    tile = 63;
                                }
                                break;
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                                speed = integerSqrt((long) ((cursorX >> 8) * (cursorX >> 8) + (cursorY >> 8)
                                        * (cursorY >> 8)));
                                min = integerSqrt((long) (((x - (bullets[tile - 64].x + 8))
                                        * (x - (bullets[tile - 64].x + 8)) + (y - (bullets[tile - 64].y + 8))
                                        * (y - (bullets[tile - 64].y + 8))) << 16));
                                // Capture radius is 3 tiles at rest, less half the speed; kinds
                                // 6..9 map to motion tiles 63..60. Otherwise the ball is pulled
                                // within 8 tiles.
                                if (min < 768 - (speed >> 1)) {
                                    tile = 48 + (15 - (bullets[tile - 64].kind - 6));
                                } else if (min < (8 << 8)) {
                                    cursorX -= ((x - (bullets[tile - 64].x + 8)) << 16) / min
                                            * (speed >> 3);
                                    cursorY -= ((y - (bullets[tile - 64].y + 8)) << 16) / min
                                            * (speed >> 3);
                                }
                                break;
                        }
                    }

                    // Motion tiles hand over to applyMotion and skip this substep's movement and
                    // collisions.
                    if (tile >= 48 && tile < 64) {
                        applyMotion(tile - 48);
                        return 0;
                    }

                    // slope tiles: high nibble is the direction, low nibble blends the two slope strengths
                    if (tile >= 128) {
                        // Low nibble 0 uses cameraW alone; e.g. nibble 4 gives (4 * cameraH + 12 *
                        // cameraW) >> 4. With shift 255 Java shifts by 31, so the push becomes 0
                        // or -1.
                        int step = (cameraH * (tile & 15) + cameraW * (16 - (tile & 15)) >> 4) >> shift;
                        // Directions run counterclockwise from +x (8) in 45 degree steps, y
                        // growing down; 181/256 is about 1/sqrt(2), so diagonal pushes keep the
                        // same length.
                        switch (tile >> 4) {
                            case 8:
                                cursorX += step;
                                break;
                            case 9:
                                cursorX += (step * 181) >> 8;
                                cursorY -= (step * 181) >> 8;
                                break;
                            case 10:
                                cursorY -= step;
                                break;
                            case 11:
                                cursorX -= (step * 181) >> 8;
                                cursorY -= (step * 181) >> 8;
                                break;
                            case 12:
                                cursorX -= step;
                                break;
                            case 13:
                                cursorX -= (step * 181) >> 8;
                                cursorY += (step * 181) >> 8;
                                break;
                            case 14:
                                cursorY += step;
                                break;
                            case 15:
                                cursorX += (step * 181) >> 8;
                                cursorY += (step * 181) >> 8;
                                break;
                        }
                    }
                }
            }

            // 255 applies tile forces only, with no move and no collision test.
            if (shift == 255) {
                return 0;
            } else {
                posX += cursorX >> shift;
                posY += cursorY >> shift;
                x = posX >> 16;
                y = posY >> 16;
                // Keeps (2^shift - 1 + mapHeight/65536) / 2^shift of the velocity; with shift 0
                // that is velocity * mapHeight / 65536.
                cursorX = ((cursorX << shift) - cursorX + ((cursorX * (mapHeight >> 8)) >> 8)) >> shift;
                cursorY = ((cursorY << shift) - cursorY + ((cursorY * (mapHeight >> 8)) >> 8)) >> shift;
                // Fixed drag along the velocity direction, proportional to 65536 - mapHeight.
                int distance = ((((1 << 16) - mapHeight) >> 2) * 400) >> 8;
                int length = integerSqrt((long) ((cursorX >> 8) * (cursorX >> 8) + (cursorY >> 8)
                        * (cursorY >> 8)));
                // Avoids dividing by zero when the ball is at rest.
                if (length == 0) {
                    length++;
                }

                cursorX -= cursorX / length * distance >> 8;
                cursorY -= cursorY / length * distance >> 8;
                int index = -1;
                // With normals of length 256, 544 is 2.125 tiles in front and -512 is 2 tiles
                // behind; walls outside that band are ignored.
                int min = 17 * 32;

                for (int i = 0; i < wallCount; i++) {
                    int energy = walls[i].normalX * (x - walls[i].x1) + walls[i].normalY * (y - walls[i].y1);
                    // Both dot products must be positive, so only segments spanning the ball's
                    // projection count; the nearest one wins.
                    if (energy > -512 && energy < min && (x - walls[i].x1) * (walls[i].x2 - walls[i].x1) + (y - walls[i].y1)
                            * (walls[i].y2 - walls[i].y1) > 0 && (x - walls[i].x2) * (walls[i].x1 - walls[i].x2) + (y - walls[i].y2)
                            * (walls[i].y1 - walls[i].y2) > 0) {
                        index = i;
                        min = energy;
                    }
                }

                if (index != -1) {
                    // reflect the velocity on the wall normal and push the ball out of the wall
                    length = walls[index].normalX * -cursorX + walls[index].normalY * -cursorY >> 8;
                    int bounceX = walls[index].normalX * length >> 8;
                    int bounceY = walls[index].normalY * length >> 8;
                    int sumX = bounceX + cursorX;
                    int sumY = bounceY + cursorY;
                    // Adds the normal component twice, giving v - 2(n.v)n.
                    cursorX = bounceX + sumX;
                    cursorY = bounceY + sumY;
                    // Pushes the ball back out to 2.125 tiles from the wall line.
                    int depth = (17 << 5) - min;
                    int pushX = walls[index].normalX * depth;
                    int pushY = walls[index].normalY * depth;
                    posX += pushX;
                    posY += pushY;
                    // Scales by mapWidth / 65536; shifting both factors by 4 first keeps the
                    // product within an int.
                    cursorX = (cursorX >> 4) * (mapWidth >> 4) >> 8;
                    cursorY = (cursorY >> 4) * (mapWidth >> 4) >> 8;
                    return 1;
                } else if (bounceOffWalls(x, y) != 0) {
                    return 1;
                } else if (applyPickups(x, y) != 0) {
                    return 0;
                } else {
                    // v is the squared distance times 256, so a bumper counts only within about 2
                    // tiles.
                    min = 34 * 34;
                    index = -1;

                    for (int i = 0; i < checkpointCount; i++) {
                        int v = ((balls[i].x - x) * (balls[i].x - x) + (balls[i].y - y) * (balls[i].y - y))
                                << 8;
                        if (v < min) {
                            min = v;
                            index = i;
                        }
                    }

                    if (index != -1) {
                        // Reflects on the bumper's stored normal, not on the direction to the
                        // ball.
                        length = balls[index].normalX * -cursorX + balls[index].normalY * -cursorY >> 8;
                        int bounceX = balls[index].normalX * length >> 8;
                        int bounceY = balls[index].normalY * length >> 8;
                        int sumX = bounceX + cursorX;
                        int sumY = bounceY + cursorY;
                        cursorX = bounceX + sumX;
                        cursorY = bounceY + sumY;
                        // sqrt(d^2 << 16) is the distance in 1/256 tiles, so the ball ends 2.125
                        // tiles from the bumper.
                        int depth = (17 << 5) - integerSqrt((long) (min << 8));
                        int pushX = balls[index].normalX * depth;
                        int pushY = balls[index].normalY * depth;
                        posX += pushX;
                        posY += pushY;
                        cursorX = (cursorX >> 4) * (mapWidth >> 4) >> 8;
                        cursorY = (cursorY >> 4) * (mapWidth >> 4) >> 8;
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

    /**
     * Applies every running sprite frame whose rectangle holds the ball; bits 11..13 of the frame
     * code select the effect, the low 9 bits the frames entry.
     */
    public final int applyPickups(int x, int y) {
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].animation < animCount && animations[sprites[i].animation].running != 0) {
                short v = animations[sprites[i].animation].frameCodes[sprites[i].frame];
                if ((v & 14336) != 0) {
                    short startX = sprites[i].x;
                    short startY = sprites[i].y;
                    short sizeX = frames[v & 511].width;
                    short sizeY = frames[v & 511].height;
                    if (x >= startX && y >= startY && x < startX + sizeX && y < startY + sizeY) {
                        // Codes 3..6 become motion 4..7; code 7 does nothing.
                        switch (v >> 11 & 7) {
                            case 1:
                                resetLevel(true);
                                break;
                            case 2:
                                posX = anchorX;
                                posY = anchorY;
                                cursorX = 0;
                                cursorY = 0;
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
     * tiles out, and the crossing velocity component is reversed and damped by mapWidth / 65536.
     */
    public final int bounceOffWalls(int x, int y) {
        for (int i = 0; i < spriteCount; i++) {
            if (animations[sprites[i].animation].running != 0) {
                short v = animations[sprites[i].animation].frameCodes[sprites[i].frame];
                if ((v & 1024) != 0) {
                    int frameIndex = v & 511;
                    short centerX = sprites[i].x;
                    short centerY = sprites[i].y;
                    short sizeX = frames[frameIndex].width;
                    short sizeY = frames[frameIndex].height;
                    // Top and bottom edges are tested first, so a corner hit reverses the vertical
                    // component.
                    if (x >= centerX && x < centerX + sizeX) {
                        if (y <= centerY && y >= centerY - 2) {
                            posY = ((centerY - 2) - 1) << 16;
                            cursorX = (cursorX >> 4) * (mapWidth >> 4) >> 8;
                            cursorY = -((cursorY >> 4) * (mapWidth >> 4)) >> 8;
                            return 1;
                        }

                        if (y >= centerY + sizeY && y <= centerY + sizeY + 2) {
                            posY = (centerY + sizeY + 2 + 1) << 16;
                            cursorX = (cursorX >> 4) * (mapWidth >> 4) >> 8;
                            cursorY = -((cursorY >> 4) * (mapWidth >> 4)) >> 8;
                            return 1;
                        }
                    }

                    if (y >= centerY && y < centerY + sizeY) {
                        if (x <= centerX && x >= centerX - 2) {
                            posX = ((centerX - 2) - 1) << 16;
                            cursorX = -((cursorX >> 4) * (mapWidth >> 4)) >> 8;
                            cursorY = (cursorY >> 4) * (mapWidth >> 4) >> 8;
                            return 1;
                        }

                        if (x >= centerX + sizeX && x <= centerX + sizeX + 2) {
                            posX = (centerX + sizeX + 2 + 1) << 16;
                            cursorX = -((cursorX >> 4) * (mapWidth >> 4)) >> 8;
                            cursorY = (cursorY >> 4) * (mapWidth >> 4) >> 8;
                            return 1;
                        }
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Cleared first so a failed load leaves null rather than the previous postcard.
     */
    public final void loadPostcardImage() {
        images[5] = null;

        try {
            images[5] = Image.createImage("/postcard" + anchorIndex + ".png");
        } catch (Exception e) {
        }
    }

    /**
     * A failed load is ignored and leaves slot 11 unchanged.
     */
    public final void loadLevelData() {
        try {
            images[11] = Image.createImage("/jamdat.png");
        } catch (Exception e) {
        }
    }

    public final void drawCar(Graphics graphics, int x, int y, int camX, int camY, int angle, boolean mirrored) {
        if (this.state != 7 && this.state != 8) {
            if (this.state == 90) {
                return;
            }

            // Adding 16 rounds the 0..255 angle to the nearest of 8 sectors of 32; offset is the
            // position within the sector, -8..7. E.g. angle 20 gives 36, sector 1, offset 2 - 8 =
            // -6.
            int rotatedAngle = angle + 16 & 255;
            int sector = rotatedAngle >> 5;
            int offset = rotatedAngle >> 1 & 15;
            offset -= 8;
            // Mirrored cars in sectors 3 and 4 use image 7, with columns counted from sector 3.
            if (mirrored && sector >= 3 && sector <= 4) {
                this.drawClipped(graphics, (x + FrameTables.sineTable[sector] * offset >> 16) - camX + FrameTables.codesA[sector],
                        (y + FrameTables.cosineTable[sector] * offset >> 16) - camY + FrameTables.codesB[sector],
                        24, this.gender == 0 ? 31 : 30, 24 * (sector - 3), 0, 7);
            } else {
                this.drawClipped(graphics, (x + FrameTables.sineTable[sector] * offset >> 16) - camX + FrameTables.codesA[sector],
                        (y + FrameTables.cosineTable[sector] * offset >> 16) - camY + FrameTables.codesB[sector],
                        24, this.gender == 0 ? 30 : 29, 24 * sector, 0, 6);
            }
        }
    }

    /**
     * Draws a bordered panel from 8-pixel pieces of image 9 with a tail on the bottom edge;
     * pointer places the tail relative to the left edge.
     */
    public final void drawPanel(Graphics graphics, int x, int y, int w, int h, int pointer) {
        graphics.setClip(0, 0, 176, 200);
        graphics.setColor(211, 226, 255);
        graphics.fillRect(x + 7 + this.canvasOffsetX, y + 7 + this.canvasOffsetY, w - 14, h - 14);

        int px;
        for (px = x + 8; px <= x + w - 16; px += 8) {
            this.drawClipped2(graphics, px, y, 8, 8, 8, 0, 9);
            this.drawClipped2(graphics, px, y + h - 8, 8, 8, 48, 0, 9);
        }

        // Fills the gap before the corner with a partial piece; e.g. w = 30 draws a full piece at
        // x+8 and a 6-pixel piece at x+16.
        if ((x + w - px & 7) != 0) {
            this.drawClipped2(graphics, px, y, x + w - px & 7, 8, 8, 0, 9);
            this.drawClipped2(graphics, px, y + h - 8, x + w - px & 7, 8, 48, 0, 9);
        }

        int py;
        for (py = y + 8; py <= y + h - 16; py += 8) {
            this.drawClipped2(graphics, x, py, 8, 8, 24, 0, 9);
            this.drawClipped2(graphics, x + w - 8, py, 8, 8, 32, 0, 9);
        }

        if ((y + h - py & 7) != 0) {
            this.drawClipped2(graphics, x, py, 8, y + h - py & 7, 24, 0, 9);
            this.drawClipped2(graphics, x + w - 8, py, 8, y + h - py & 7, 32, 0, 9);
        }

        this.drawClipped2(graphics, x, y, 8, 8, 0, 0, 9);
        this.drawClipped2(graphics, x + w - 8, y, 8, 8, 16, 0, 9);
        this.drawClipped2(graphics, x, y + h - 8, 8, 8, 40, 0, 9);
        this.drawClipped2(graphics, x + w - 8, y + h - 8, 8, 8, 56, 0, 9);
        // a negative pointer draws the speech tail pointing left, measured from the panel's left edge
        if (pointer < 0) {
            int tail = -pointer;
            if (tail < 15) {
                tail = 15;
            }

            if (tail > w - 8) {
                tail = w - 8;
            }

            // The tail starts 3 pixels above the bottom so it overlaps the border.
            this.drawClipped2(graphics, x + tail - 8, y + h - 3, 8, 8, 64, 0, 9);
        } else {
            if (pointer < 8) {
                pointer = 8;
            }

            if (pointer > w - 15) {
                pointer = w - 15;
            }

            this.drawClipped2(graphics, x + pointer, y + h - 3, 8, 8, 72, 0, 9);
        }
    }

    /**
     * Sums widths up to the zero terminator; each byte before it must be in 32..126 to index
     * charWidths.
     */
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

    /**
     * Offsets into lineText; a negative entry ends the list, so at most 7 lines fit.
     */
    public int[] lineStarts = new int[8];
    public byte[] lineText = null;
    public int canvasOffsetX;
    public int canvasOffsetY;

    /**
     * Draws a speech panel above (x, y) holding the lines listed in lineStarts.
     */
    public final void drawPopupMenu(Graphics graphics, int x, int y) {
        int maxWidth = 0;
        int spare = 0;

        int lines;
        for (lines = 0; this.lineStarts[lines] >= 0; ++lines) {
            int lineWidth;
            // A line starting with 0 or a negative byte still takes a row but adds no width.
            if (this.lineText[this.lineStarts[lines]] > 0) {
                lineWidth = this.textWidth(this.lineStarts[lines]);
            } else {
                lineWidth = 0;
            }

            if (lineWidth > maxWidth) {
                maxWidth = lineWidth;
            }
        }

        // 9 pixels per line plus 22 for the border; e.g. 3 lines give 40, and no lines give 13.
        int height = 22 + 9 * (lines - 1);
        int top = y - (5 + height);
        int width = maxWidth + 14;
        int left;
        // 88 is the middle of the 176-pixel screen; on the right half the panel grows leftward.
        if (x > 88) {
            left = x - width + 14;
        } else {
            left = x - 14;
        }

        // Width is kept in 24..174, and the panel at least 5 pixels from the left and top and
        // inside 175 on the right.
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
        // On the left half the pointer is negated so drawPanel draws the left-pointing tail.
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

    /**
     * lineText is null afterwards, so the text helpers need new text before use.
     */
    public final void releaseResources() {
        resetBounds();
        setMode(28, 28);
        textData = null;
        lineText = null;
        updateEffects();
    }
}
