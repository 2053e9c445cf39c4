import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCore extends Canvas implements Runnable, CommandListener, FrameTables, PlayerListener {
    public CommandListener commandListener;
    public Display display;
    public boolean busy = false;
    public boolean paused = false;
    public int menuIndex = 0;
    private static final int[] shadeDeltas = {-3, -1, 1, 3, 2, -1, -2, -4};
    public boolean ready = false;
    public boolean loaded;
    public boolean active;
    public int cursorX2;
    public int cursorY2;
    public int cursorIndex;
    public int itemCount;
    public int visibleRows;
    public int activeMenuId;
    public int modeTimer;
    public int frame;
    private Image[] images = null;
    public Curve[] edges;
    public Curve[] curves;
    public Particle[] points;
    public Bullet[] bullets;
    public int edgeCount;
    public int doorCount;
    public int bonusPoints;
    public byte[] levelData;
    public int[] colors;
    public byte[] collisionMap = null;
    public byte[] cellShades = null;
    public int[] divTable = new int[512];
    public boolean cancelled = false;
    public int cheatCode;

    public final void paint(Graphics graphics) {
        try {
            // Mode 24 is tested ahead of the switch. Unlisted modes draw nothing but the soft
            // keys.
            if (this.activeMenuId == 24) {
                this.drawIntro(graphics);
                return;
            }

            switch(this.activeMenuId) {
            case 0:
                this.drawFrame(graphics);
                return;
            case 2:
                this.drawHud(graphics);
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
                this.drawOverlay(graphics);
                return;
            case 26:
                this.drawDialog(graphics);
                return;
            case 27:
                this.drawLevel(graphics);
                return;
            case 110:
            case 111:
            case 112:
            case 114:
                this.paintResult(graphics);
                return;
            default:
                return;
            }
        } catch (Exception e) {
            return;
        } finally {
            // This runs on every return and after a swallowed exception, so the soft keys are
            // always painted.
            this.drawSoftKeys(graphics);
        }
    }

    // Reads a little-endian 32-bit integer.
    private int readInt(InputStream stream) {
        try {
            // Little-endian: bytes 01 02 03 04 give 0x04030201. A thrown exception gives 0.
            return stream.read() | stream.read() << 8 | (stream.read() | stream.read() << 8) << 16;
        } catch (Exception e) {
            return 0;
        }
    }

    // Reads a little-endian signed 16-bit integer.
    private short readShort(InputStream stream) {
        int value;
        try {
            // Values above 32767 are shifted into the negative range, so 0xFFFF gives -1.
            if ((value = stream.read() | stream.read() << 8) > 32767) {
                value -= 65536;
            }
        } catch (Exception e) {
            return 0;
        }

        return (short)value;
    }

    // Converts a signed byte value to its unsigned form.
    public final int mapIndex(int value) {
        // For example, -1 becomes 255 and -128 becomes 128.
        if (value < 0) {
            value = 256 + value;
        }

        return value;
    }

    // Scan-converts a triangle into cellShades using 16.16 fixed-point edges.
    public final void fillTriangle(int x0, int y0, int x1, int y1, int x2, int y2, int value) {
        int secondSlope = 0;
        // These three conditional swaps order the vertices by y, so y0 <= y1 <= y2 holds from here
        // on.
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
                // A divTable entry stands in for the reciprocal of the row span. 65536 (1.0 in
                // 16.16) is used when the span would index zero or below.
                inverse = this.divTable[y2 - y0 - 1];
            }

            longSlope = (x2 - x0) * inverse;
            shortSlope = (x2 - x1) * inverse;
            shortEdge = middleEdge - shortSlope;
            // Edges start one slope step back because the loop advances them before drawing, so
            // the first row is drawn at the top vertex.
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
            // Rows outside 0..255 are stepped through but not written. Columns are clamped, so
            // cellShades is always indexed within its 256-wide rows.
            if (row >= 0 && row <= 255) {
                int left;
                int right;
                if (longEdge < shortEdge) {
                    left = longEdge >> 16;
                    // Left is rounded down and right is rounded up, so a span covers every cell
                    // its edges touch.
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
            // The counter is read before it is decremented, so a phase draws one more row than its
            // starting rowsLeft.
            int remaining = rowsLeft--;
            if (remaining == 0) {
                if (lastPhase != 0) {
                    return;
                }

                // Switch to the lower half of the triangle.
                lastPhase = 1;
                // The short edge keeps its current x and only changes slope. The long edge runs
                // unbroken from y0 to y2.
                rowsLeft = lowerRows - 1;
                shortSlope = secondSlope;
            }
        } while(true);
    }

    // Fills a quad as two triangles.
    public final void fillQuad(int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3, int value) {
        // The two triangles share the p1–p2 side, so p0 and p3 must be opposite corners. Callers
        // pass the two curves' start and end points in that order.
        this.fillTriangle(x0, y0, x1, y1, x2, y2, value);
        this.fillTriangle(x1, y1, x2, y2, x3, y3, value);
    }

    // Fills the area between two cubic Bezier curves (index and index + 1) in fixed-point steps.
    public final void subdivideCurve(int index, int segments, int value) {
        // Fixed point with 32768 as 1.0. segments must be at least 1, or this divides by zero. The
        // step is truncated, so t never quite reaches 1.0, for example 3 segments gives 10922 per
        // step.
        int step = 32768 / segments;
        int t = 0;
        int u = 32768;
        short startX = this.points[this.curves[index].start].x;
        short endX = this.points[this.curves[index].end].x;
        short startY = this.points[this.curves[index].start].y;
        short endY = this.points[this.curves[index].end].y;
        byte startDx = this.curves[index].startDx;
        byte endDx = this.curves[index].endDx;
        byte startDy = this.curves[index].startDy;
        byte endDy = this.curves[index].endDy;
        short nextStartX = this.points[this.curves[index + 1].start].x;
        short nextEndX = this.points[this.curves[index + 1].end].x;
        short nextStartY = this.points[this.curves[index + 1].start].y;
        short nextEndY = this.points[this.curves[index + 1].end].y;
        byte nextStartDx = this.curves[index + 1].startDx;
        byte nextEndDx = this.curves[index + 1].endDx;
        byte nextStartDy = this.curves[index + 1].startDy;
        byte nextEndDy = this.curves[index + 1].endDy;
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
            // The weights omit the Bernstein factor 3, which is applied here to the two control
            // points. The control points are each endpoint plus its byte offset.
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

        // Closing on the exact endpoints hides the truncation of step, leaving no gap before the
        // next piece.
        this.fillQuad(prevX, prevY, endX, endY, prevNextX, prevNextY, nextEndX, nextEndY, value);
    }

    public final void drawCurve(int index, int value) {
        if (this.curves[index].start != this.curves[index].end) {
            if (this.curves[index].startDx == 0 && this.curves[index].endDx == 0 && this.curves[index].startDy == 0 && this.curves[index].endDy == 0) {
                this.fillQuad(this.points[this.curves[index].start].x, this.points[this.curves[index].start].y, this.points[this.curves[index].end].x, this.points[this.curves[index].end].y, this.points[this.curves[index + 1].start].x, this.points[this.curves[index + 1].start].y, this.points[this.curves[index + 1].end].x, this.points[this.curves[index + 1].end].y, value);
            } else {
                this.subdivideCurve(index, this.curves[index].segments, value);
            }
        }
    }

    // Rasterizes an edge into collisionMap, using the fill value of the side the edge faces.
    public final void markLine(int x0, int y0, int x1, int y1, int leftFill, int rightFill) {
        if (y0 == y1) {
            return;
        }

        // Which fill goes to the marked cell depends on the edge's vertical direction, not on x.
        // It is chosen before the endpoint swap below, which would otherwise flip it.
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
        // Horizontal edges returned early, so the divTable index (|dy| - 1) is never negative.
        // After the swap x only moves right, and direction walks y up or down.
        int slope = (x1 - x0 + 1) * this.divTable[(y1 - y0) * direction - 1];

        for(int y = y0; direction == 1 ? y <= y1 : y >= y1; y += direction) {
            if (y >= 0 && y < 256 && x >> 16 >= 0 && x >> 16 < 256) {
                if (edgeValue == 2) {
                    // When the far side is 2, the edge cell itself becomes 2, and the fill value
                    // moves one step along the line so the carry-forward still starts the correct
                    // region.
                    this.collisionMap[y << 8 | x >> 16] = (byte)edgeValue;
                    this.collisionMap[y << 8 | x + slope >> 16] = (byte)value;
                } else {
                    this.collisionMap[y << 8 | x >> 16] = (byte)value;
                }
            }

            x += slope;
        }

        // Endpoints are written last with the plain fill value, overwriting any 2 placed there by
        // the loop.
        if (x0 >= 0 && x0 < 256 && y0 >= 0 && y0 < 256) {
            this.collisionMap[y0 << 8 | x0] = (byte)value;
        }

        if (x1 >= 0 && x1 < 256 && y1 >= 0 && y1 < 256) {
            this.collisionMap[y1 << 8 | x1] = (byte)value;
        }
    }

    // Rasterizes a cubic Bezier edge as a chain of straight lines.
    public final void addPos(int index, int segments) {
        int step = 32768 / segments;
        int t = 0;
        int u = 32768;
        short startX = this.points[this.edges[index].start].x;
        short endX = this.points[this.edges[index].end].x;
        short startY = this.points[this.edges[index].start].y;
        short endY = this.points[this.edges[index].end].y;
        int prevX = startX;
        int prevY = startY;

        for(int k = 1; k < segments; ++k) {
            t += step;
            u -= step;
            int weight3 = (t * t >> 15) * t >> 15;
            int weight2 = (t * t >> 15) * u >> 15;
            int weight1 = (t * u >> 15) * u >> 15;
            int weight0 = (u * u >> 15) * u >> 15;
            int x = endX * weight3 + 3 * (endX + this.edges[index].endDx) * weight2 + 3 * (startX + this.edges[index].startDx) * weight1 + startX * weight0 >> 15;
            int y = endY * weight3 + 3 * (endY + this.edges[index].endDy) * weight2 + 3 * (startY + this.edges[index].startDy) * weight1 + startY * weight0 >> 15;
            if (k != 0) {
                this.markLine(prevX, prevY, x, y, this.edges[index].leftFill, this.edges[index].rightFill);
            }

            prevX = x;
            prevY = y;
        }

        this.markLine(prevX, prevY, endX, endY, this.edges[index].leftFill, this.edges[index].rightFill);
    }

    public final void drawSegment(int index) {
        if (this.edges[index].start != this.edges[index].end) {
            if (this.edges[index].startDx == 0 && this.edges[index].endDx == 0 && this.edges[index].startDy == 0 && this.edges[index].endDy == 0) {
                this.markLine(this.points[this.edges[index].start].x, this.points[this.edges[index].start].y, this.points[this.edges[index].end].x, this.points[this.edges[index].end].y, this.edges[index].leftFill, this.edges[index].rightFill);
            } else {
                this.addPos(index, this.edges[index].segments);
            }
        }
    }

    // Builds the 256x256 collision map; returns true if cancelled.
    public final boolean buildCellMap() {
        // Both 64K buffers are cleared first, because every later step only overwrites some cells.
        for(int i = 0; i < 65536; ++i) {
            this.collisionMap[i] = 0;
            this.cellShades[i] = 0;
        }

        for(int i = 0; i < 256; ++i) {
            this.collisionMap[i << 8] = 1;
        }

        // Each edge marks the fill of the region that follows it in scan order. The forward copy
        // below therefore floods every region up to the next edge. Column 0 is preset to 1 so any
        // row with no edge mark there starts in region 1.
        for(int i = 0; i < this.edgeCount; ++i) {
            this.drawSegment(i);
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

        // Cancellation is checked between stages and before each bonus. A true result leaves the
        // map partly built.
        if (this.cancelled) {
            return true;
        } else {
            for(int i = 0; i < this.doorCount; i += 2) {
                this.drawCurve(i, 2);
            }

            for(int i = 0; i < this.bonusPoints; ++i) {
                if (this.cancelled) {
                    return true;
                }

                // Markers 64..127 tag bonus cells by index, which holds only while bonusPoints is
                // at most 64. Only cells of value 3 or an unsigned value above 127 are replaced.
                int marker = i + 64;
                int width;
                int height;
                switch(this.bullets[i].type) {
                case 1:
                case 10:
                case 11:
                case 12:
                case 13:
                    for(int y = this.bullets[i].y - 2; y <= this.bullets[i].y + 7; ++y) {
                        for(int x = this.bullets[i].x - 2; x <= this.bullets[i].x + 7; ++x) {
                            if (this.collisionMap[x + (y << 8)] == 3 || this.mapIndex(this.collisionMap[x + (y << 8)]) > 127) {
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
                        if (x >= 0 && x < 256 && y >= 0 && y < 256 && (this.collisionMap[x + (y << 8)] == 3 || this.mapIndex(this.collisionMap[x + (y << 8)]) > 127)) {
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
        // Garbage is collected before the 256x256 image is allocated. pixels holds one 16-row
        // strip of 256 x 16 = 4096 values.
        this.images[15] = Image.createImage(256, 256);
        int[] pixels = new int[4096];
        Graphics graphics;
        (graphics = this.images[15].getGraphics()).setClip(0, 0, 256, 256);

        for(int cell = 0; cell < 65536; ++cell) {
            int x = cell & 0xff;
            int y = cell >> 8;
            int type = this.mapIndex(this.collisionMap[cell]);
            int shade = 0;
            // cellShades rows are stored bottom-up relative to collisionMap, so row y here is row
            // 255 - y there. A door cell (value 2 from drawCurve) darkens the shade by two steps.
            if (this.cellShades[x | 255 - y << 8] == 2) {
                shade = -2;
            }

            // Types 48..55 draw as 3 and 56..63 as 6. Types matched by no branch keep the previous
            // cell's colorIndex.
            if (type < 64) {
                if (type >= 48) {
                    if (type < 56) {
                        type = 3;
                    } else {
                        type = 6;
                    }
                }

                if (type == 1) {
                    // The low nibbles of x and y pick a texel in a 16x16 tile, and 0x100 steps
                    // select the material page. Each shade step is 32 palette entries, so shade
                    // -4..3 spans indices 0..255. For example, texel 5 at shade -2 gives 5 + 2 *
                    // 32 = 69.
                    colorIndex = this.mapIndex(this.levelData[cell & 0xf | cell >> 4 & 0xf0]) + (shade + 4) * 32;
                } else if (type == 2) {
                    int edgeShade = 0;
                    // Cells outside the map read as 0, so they count as not 2 and shade the
                    // border. Any listed neighbour that is not 2 gives -1. The cell one row down
                    // and one right overrides this with -2.
                    if ((cell - 510 < 0 ? 0 : cell - 510 > 65535 ? 0 : this.mapIndex(this.collisionMap[cell - 510])) != 2) {
                        edgeShade = -1;
                    } else if ((cell + 510 < 0 ? 0 : cell + 510 > 65535 ? 0 : this.mapIndex(this.collisionMap[cell + 510])) != 2) {
                        edgeShade = -1;
                    } else if ((cell - 255 < 0 ? 0 : cell - 255 > 65535 ? 0 : this.mapIndex(this.collisionMap[cell - 255])) != 2) {
                        edgeShade = -1;
                    } else if ((cell + 255 < 0 ? 0 : cell + 255 > 65535 ? 0 : this.mapIndex(this.collisionMap[cell + 255])) != 2) {
                        edgeShade = -1;
                    } else if ((cell - 514 < 0 ? 0 : cell - 514 > 65535 ? 0 : this.mapIndex(this.collisionMap[cell - 514])) != 2) {
                        edgeShade = -1;
                    } else if ((cell - 257 < 0 ? 0 : cell - 257 > 65535 ? 0 : this.mapIndex(this.collisionMap[cell - 257])) != 2) {
                        edgeShade = -1;
                    } else if ((cell + 771 < 0 ? 0 : cell + 771 > 65535 ? 0 : this.mapIndex(this.collisionMap[cell + 771])) != 2) {
                        edgeShade = -1;
                    }

                    if ((cell + 257 < 0 ? 0 : cell + 257 > 65535 ? 0 : this.mapIndex(this.collisionMap[cell + 257])) != 2) {
                        edgeShade = -2;
                    }

                    colorIndex = this.mapIndex(this.levelData[cell & 0xf | cell >> 4 & 0xf0 | 0x100]) + (edgeShade + 4) * 32;
                } else if (type != 3 && type != 5) {
                    if (type != 4 && type != 7) {
                        if (type == 6) {
                            // A 2 three or four cells up-left lightens the shade to -1. A non-6
                            // one or two cells up-left darkens it to -2 and takes precedence.
                            if ((cell - 1028 < 0 ? 0 : cell - 1028 > 65535 ? 0 : this.mapIndex(this.collisionMap[cell - 1028])) == 2) {
                                shade = -1;
                            } else if ((cell - 771 < 0 ? 0 : cell - 771 > 65535 ? 0 : this.mapIndex(this.collisionMap[cell - 771])) == 2) {
                                shade = -1;
                            }

                            if ((cell - 514 < 0 ? 0 : cell - 514 > 65535 ? 0 : this.mapIndex(this.collisionMap[cell - 514])) != 6) {
                                shade = -2;
                            } else if ((cell - 257 < 0 ? 0 : cell - 257 > 65535 ? 0 : this.mapIndex(this.collisionMap[cell - 257])) != 6) {
                                shade = -2;
                            }

                            colorIndex = this.mapIndex(this.levelData[cell & 0xf | cell >> 4 & 0xf0 | 0x400]) + (shade + 4) * 32;
                        }
                    } else {
                        colorIndex = this.mapIndex(this.levelData[cell & 0xf | cell >> 4 & 0xf0 | 0x300]) + (shade + 4) * 32;
                    }
                } else {
                    colorIndex = this.mapIndex(this.levelData[cell & 0xf | cell >> 4 & 0xf0 | 0x200]) + (shade + 4) * 32;
                }
            } else if (type < 128) {
                colorIndex = this.mapIndex(this.levelData[cell & 0xf | cell >> 4 & 0xf0 | 0x200]) + (shade + 4) * 32;
            } else {
                int band;
                // Bands 8..15 (unsigned types 128..255) add a shadeDeltas offset. The shade is
                // clamped to -4..3 so colorIndex stays within the eight 32-entry bands.
                if ((band = type >> 4) > 7 && band < 16) {
                    shade += shadeDeltas[band - 8];
                }

                if (shade < -4) {
                    shade = -4;
                }

                if (shade > 3) {
                    shade = 3;
                }

                colorIndex = this.mapIndex(this.levelData[cell & 0xf | cell >> 4 & 0xf0 | 0x200]) + (shade + 4) * 32;
            }

            // cellShades is read at this same flipped index just above, so after the pass it holds
            // each cell's final palette index in place of the door marks.
            this.cellShades[x | 255 - y << 8] = (byte)colorIndex;
            pixels[cell & 0xfff] = this.colors[colorIndex];
            // A strip is flushed after the last cell of every 16th row. Cancellation is checked
            // here, so a cancelled image is only partly drawn.
            if (x == 255 && (y & 0xf) == 15) {
                if (this.cancelled) {
                    return true;
                }

                graphics.drawRGB(pixels, 0, 256, 0, y - 15, 256, 16, false);
            }
        }

        return false;
    }

    public final void resetState() {
        // Both references are cleared before collectGarbage so that the images can be reclaimed.
        this.images[4] = null;
        this.images[6] = null;
        this.collectGarbage();
        this.cheatCode = 0;
        this.setMode(28, 111);
        this.reloadBackground();
    }
}
