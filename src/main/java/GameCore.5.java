import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Draws menus, the score table and wrapped text into a fixed 176x200 area. Each drawing step
 * resets the clip to the full area first, because steps such as the cursor frame narrow it.
 */
public final class GameCore extends Canvas
   implements Runnable, CommandListener, FrameTables, PlayerListener
{
   public CommandListener commandListener;
   public Display display;
   public boolean busy = false;
   public boolean paused = false;
   public int menuIndex = 0;
   public long frameStart;
   public int animFrame = 0;
   public boolean loaded;
   public boolean musicOn;
   public boolean dirty;
   public boolean finished;
   public boolean hintsOn;
   public int avatarMode;
   public int bestTime;
   public int coinsEarned;
   /**
    * Pixel widths for bytes 32..126; only the low three bits are used.
    */
   public static byte[] charWidths = new byte[95];
   /**
    * Line start offsets written by getStatus, followed by one end offset.
    */
   public int[] charIndex = new int[256];
   public int[][] courseLayout;
   public byte[] textBuffer = new byte[2048];
   public byte[] bufferB = new byte[2048];
   public byte[] arrowBuffer = new byte[8];
   public static byte[][] stringTable = (byte[][])null;
   public static byte[][] altLabels = (byte[][])null;
   public int cursorRow;
   public int cursorIndex;
   public int itemCount;
   public int visibleRows;
   public int screenId;
   public int ballX;
   public int ballY;
   public int activeMenuId;
   public int boxX;
   public int savedBoxX;
   public int boxY;
   public int savedBoxY;
   public int boxWidth;
   public int savedBoxWidth;
   public int boxHeight;
   public int savedBoxHeight;
   public int currentLevel;
   public boolean autoMode;
   public boolean compactMode;
   public boolean exitFlag;
   public int[] holeCoverage = new int[18];
   public int[] holeLocked = new int[18];
   public int[] itemValueB = new int[18];
   private javax.microedition.lcdui.Image[] images = (Image[])null;
   public static int[] baselineScores = new int[18];
   private final Image backgroundImage = loadImage("menuBackground.png");

   public final void drawDialog(Graphics graphics) {
        int flag = 0;
        int rows = visibleRows;
        int total = 0;
        int fmt = 0;
        int par = 0;
        int[] xs = new int[4];
        int locked = 0;
        int value = 0;
        int matched = 0;
        int[] keys = holeCoverage;
        int k = -1;
        // Sum the score columns over the listed holes; -1 ends the list
        do {
            k++;
            int hole;
            if ((hole = keys[k]) == -1) {
                break;
            }

            value += holeLocked[hole];
            locked += itemValueB[hole];
            // matched collects par only for holes with a score in either column. The bracketed
            // differences below therefore leave unscored holes out.
            if (holeLocked[hole] != 0 || itemValueB[hole] != 0) {
                matched += baselineScores[hole];
            }
        } while (keys[k] != -1 && k < 17);

        int width = 0;
        k = 0;
        do {
            // Unlike the first loop, this reads holeCoverage[0] before testing for -1, so the list
            // must hold at least one hole. ++k != 18 is tested before indexing, so index 18 is
            // never read. width totals par over every listed hole, scored or not.
            width += baselineScores[holeCoverage[k]];
        } while (++k != 18 && holeCoverage[k] != -1 && k < 18);

        // The saved box is restored before updateFrame and drawScene, and the dialog box is set
        // only after them. Those calls therefore never see the dialog values left by the previous
        // frame.
        boxX = savedBoxX;
        boxY = savedBoxY;
        boxWidth = savedBoxWidth;
        boxHeight = savedBoxHeight;
        updateFrame();
        drawScene(graphics);

        // This covers the rows plus a header and a footer at 9 pixels each, 12 pixels for the
        // title and 8 of margin. Example: 5 rows give 7 * 9 + 20 = 83, placed at boxTop (200 - 83)
        // / 2 = 58.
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
        if (screenId >= 0) {
            drawText(graphics, stringTable[screenId], centerX, rowY, 33);
            rowY += 12;
            short titleW = measureText(stringTable[screenId], 0, 33);
            graphics.setClip(0, 0, 176, 200);
            graphics.setColor(255, 255, 255);
            graphics.drawLine(centerX - titleW / 2, rowY, centerX - titleW / 2 + titleW, rowY);
            rowY += 2;
        }

        // Centres the 152-pixel table in the box: 3 + (166 - 152) / 2 = 10.
        int tableX = boxX + (boxWidth - 152) / 2;
        int panelTop = rowY;
        // xs hold column right edges 48, 86, 124 and 162, the last being the table's right edge.
        // xs[k] - 19 is the middle of a 38-pixel column; the first column spans 10..48 with its
        // middle at 29.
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
        if (autoMode) {
            drawText(graphics, stringTable[59], xs[2] - 19, rowY + 1, 1);
            drawText(graphics, stringTable[60], xs[3] - 19, rowY + 1, 1);
        } else {
            // With three columns the last one spans 86..162, so its middle is xs[2] itself.
            drawText(graphics, stringTable[58], xs[2], rowY + 1, 1);
        }

        rowY += 9;
        // Keeps the visible window inside the list. The lower clamp comes last, so a list shorter
        // than rows starts at 0.
        if (cursorIndex + rows > itemCount) {
            cursorIndex = itemCount - rows;
        }
        if (cursorIndex < 0) {
            cursorIndex = 0;
        }
        for (int hole = cursorIndex; hole < cursorIndex + rows; hole++) {
            int courseHole = holeCoverage[hole];

            int fillR;
            int fillG;
            int fillB;
            // Odd and even rows get different greens, and the row for currentLevel overrides both.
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
            int holePar = baselineScores[courseHole];
            bufferB[0] = 0;
            // Holes are numbered from 1 on screen.
            readBytes(bufferB, courseHole + 1, 0);
            drawText(graphics, bufferB, xs[0] - 19, rowY + 1, 1);
            bufferB[0] = 0;
            readBytes(bufferB, holePar, 0);
            drawText(graphics, bufferB, xs[1] - 19, rowY + 1, 1);
            if (holeLocked[courseHole] != 0) {
                readBytes(bufferB, holeLocked[courseHole], 0);
            } else {
                // A zero score is shown as byte 45 alone.
                bufferB[0] = 45;
                bufferB[1] = 0;
            }
            if (!autoMode) {
                drawText(graphics, bufferB, xs[2], rowY + 1, 1);
            } else {
                drawText(graphics, bufferB, xs[2] - 19, rowY + 1, 1);
                if (itemValueB[courseHole] != 0) {
                    readBytes(bufferB, itemValueB[courseHole], 0);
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
        // The width is 114 = 152 - 38, so the footer covers every column except the first.
        graphics.fillRect(footerX, footerTop, 114, 10);
        graphics.setColor(31, 64, 31);
        graphics.drawRect(footerX, footerTop, 114, 10);
        readBytes(bufferB, width, 0);
        drawText(graphics, bufferB, xs[1] - 19, rowY + 1, 1);
        int pos;
        int end;
        // Totals are written as "sum (sum - par)"
        if (autoMode) {
            // readBytes returns the position after what it wrote, and that position becomes the
            // next write offset.
            pos = readBytes(textBuffer, value, 0);
            textBuffer[pos++] = 32;
            textBuffer[pos++] = 40;
            // The bracket subtracts the par of scored holes only (matched), while the par column
            // total is width. Example: pars 4, 3, 5 with scores 5, 0, 6 give "11 (2)" and a par
            // total of 12.
            end = readBytes(textBuffer, value - matched, pos);
            textBuffer[end++] = 41;
            textBuffer[end] = 0;
            drawText(graphics, textBuffer, xs[2] - 19, rowY + 1, 1);
            pos = readBytes(textBuffer, locked, 0);
            textBuffer[pos++] = 32;
            textBuffer[pos++] = 40;
            end = readBytes(textBuffer, locked - matched, pos);
            textBuffer[end++] = 41;
            textBuffer[end] = 0;
            drawText(graphics, textBuffer, xs[3] - 19, rowY + 1, 1);
        } else {
            pos = readBytes(textBuffer, value, 0);
            textBuffer[pos++] = 32;
            textBuffer[pos++] = 40;
            end = readBytes(textBuffer, value - matched, pos);
            textBuffer[end++] = 41;
            textBuffer[end] = 0;
            drawText(graphics, textBuffer, xs[2], rowY + 1, 1);
        }

        graphics.setClip(0, 0, 176, 200);
        // The first divider stops at footerY, where the footer box's left edge takes over. The
        // second runs 10 pixels further, through the footer.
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
        if (autoMode) {
            int x1;
            int x2 = x1 = xs[2];
            int y1 = cellY;
            int y2 = footerY + 9 + 1;
            graphics.setColor(31, 64, 31);
            graphics.drawLine(x1, y1, x2, y2);
        }
        rowY += 9;
        // Byte 91 marks rows hidden above the window, and byte 93 marks rows hidden below.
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
        // ballY counts down by one per draw and stops at 0.
        if (ballY > 0) {
            ballY--;
        }
    }

   public final void drawOverlay(Graphics graphics) {
        int rowsFit = boxHeight / 9;
        int vLeft = exitFlag ? boxX + boxWidth / 2 : boxX;
        int y = boxY;
        if (!compactMode && !exitFlag) {
            drawBackground(graphics);
            if (screenId >= 0) {
                drawText(graphics, stringTable[screenId], 88, 60, 33);
                short titleW = measureText(stringTable[screenId], 0, 33);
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
            drawScene(graphics);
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
            if (screenId >= 0) {
                drawText(graphics, stringTable[screenId], 88, 50, 33);
                short titleW = measureText(stringTable[screenId], 0, 33);
                graphics.setClip(0, 0, 176, 200);
                graphics.setColor(255, 255, 255);
                graphics.drawLine(88 - titleW / 2, 62, 88 - titleW / 2 + titleW, 62);
            }
        }

        int rowsToDraw;
        // Callers must keep cursorIndex + rowsToDraw within the stored line count, since
        // charIndex[end] is read.
        if ((rowsToDraw = rowsFit) > itemCount) {
            rowsToDraw = itemCount;
        }
        int start = cursorIndex;
        int end = cursorIndex + rowsToDraw;
        int i = start;
        // Copy each wrapped line (offsets in charIndex) out of textBuffer and draw it
        while (i < end) {
            // Each line runs up to the next line's start, so it keeps the space or break byte that
            // ended it. This needs getStatus to have run on the current textBuffer.
            int off = charIndex[i];
            int len = charIndex[i + 1] - off;
            bufferB[0] = 0;
            int k = 0;
            while (k < len) {
                bufferB[k] = textBuffer[k + off];
                k++;
            }
            // bufferB holds 2048 bytes, so one line can be at most 2047 bytes plus this
            // terminator.
            bufferB[len] = 0;
            drawText(graphics, bufferB, vLeft, y, exitFlag ? 1 : 2);
            y += 9;
            i++;
        }
        if (compactMode || exitFlag) {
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
    * start offset of each line in charIndex. Byte 96 forces a line break, 116
    * advances to the next 16-pixel tab stop and 108, 114 and 99 take no width.
    * Returns the number of lines.
    */
   public final int getStatus() {
        int i = 0;
        // Cleared first so that offsets from a longer earlier text do not linger past the new line
        // count.
        while (i < charIndex.length) {
            charIndex[i] = 0;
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
                charIndex[row++] = lineStart;
                lineStart = cursor + 1;
                width = 0;
            } else if (ch == 116) {
                // Example: width 21 becomes 32, and width 32 becomes 48, so a tab already on a
                // stop moves a full 16 pixels.
                width += 16 - width % 16;
            } else if (ch != 108 && ch != 114 && ch != 99) {
                int charWidth = 0;
                if (ch == 1) {
                    charWidth += 7;
                } else {
                    // The low three bits cap a width at 7 pixels. ch must lie in 32..126, because
                    // the table has 95 entries starting at byte 32.
                    charWidth = charWidths[ch - 32] & 7;
                }

                // A line must stay narrower than boxWidth. A character that would bring it to
                // exactly boxWidth already forces a wrap.
                if (width + charWidth >= boxWidth) {
                    charIndex[row++] = lineStart;
                    // Back up to the last space or line break
                    cursor--;
                    while ((ch = textBuffer[cursor]) != 32 && ch != 96) {
                        cursor--;
                    }
                    // The next line starts just after that space, and the cursor++ below lands
                    // there. The cut-off word is therefore measured again from zero width.
                    lineStart = cursor + 1;
                    width = 0;
                } else {
                    width += charWidth;
                }
            }
            cursor++;
        }

        // Empty text skips this: the method returns 0 and charIndex stays all zero.
        if (cursor != 0) {
            charIndex[row++] = lineStart;
            // The entry after the last line start is an end offset one past the text. This lets
            // drawOverlay read charIndex[i + 1] for the last line too, and that copy also takes
            // the terminating zero.
            charIndex[row] = cursor + 1;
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
            // A negative difference means the clock went back. The frame still advances and
            // frameStart resyncs, so the animation cannot stall.
            frameStart = now;
        }

        if (compactMode) {
            boxX = savedBoxX;
            boxY = savedBoxY;
            boxWidth = savedBoxWidth;
            boxHeight = savedBoxHeight;
            updateFrame();
            drawScene(graphics);
            boxX = 4;
            boxY = 64;
            boxWidth = 168;
            boxHeight = 86;
            graphics.setClip(0, 0, 176, 200);
            graphics.setColor(48, 103, 34);
            graphics.fillRect(1, 48, 174, 104);
            graphics.setColor(255, 255, 255);
            graphics.drawRect(1, 48, 173, 104);
            if (screenId >= 0) {
                drawText(graphics, stringTable[screenId], 88, 50, 33);
                short titleW = measureText(stringTable[screenId], 0, 33);
                graphics.setClip(0, 0, 176, 200);
                graphics.setColor(255, 255, 255);
                graphics.drawLine(88 - titleW / 2, 62, 88 - titleW / 2 + titleW, 62);
            }
        } else {
            drawBackground(graphics);
            if (screenId >= 0) {
                drawText(graphics, stringTable[screenId], 88, 60, 33);
                short titleW = measureText(stringTable[screenId], 0, 33);
                graphics.setClip(0, 0, 176, 200);
                graphics.setColor(255, 255, 255);
                graphics.drawLine(88 - titleW / 2, 72, 88 - titleW / 2 + titleW, 72);
            }
        }
        int cy;
        if (compactMode) {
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
                int sq = courseLayout[k][0] + 1;
                // This covers numbers 1 to 19: byte 49 or a space, then the units digit. Example:
                // entry 11 gives sq 12, written as bytes 49 and 50.
                textBuffer[0] = (byte)(sq > 9 ? 49 : 32);
                textBuffer[1] = (byte)(48 + (sq > 9 ? sq - 10 : sq));
                textBuffer[2] = 46;
                textBuffer[3] = 32;
                copyString(altLabels[courseLayout[k][0]], textBuffer, 4);
                // textBuffer is rebuilt for each row before it is measured here and drawn below.
                boxW = measureText(textBuffer, 0, (byte)courseLayout[k][4]);
            } else {
                boxW = measureText(stringTable[courseLayout[k][0]], 0, (byte)courseLayout[k][4]);
            }
            if (k == cursorIndex) {
                int sq = courseLayout[k][2];
                // Anchor bit 1 moves the bar left by half the text width and bit 4 by the full
                // width, so the bar's left edge follows the anchor.
                if ((courseLayout[k][4] & 1) == 1) {
                    sq -= boxW >> 1;
                } else if ((courseLayout[k][4] & 4) == 4) {
                    sq -= boxW;
                }
                // In menu 4 the bar also covers the value drawn after the label. Entry 4 has a
                // value only outside compactMode, matching the drawing below.
                if (activeMenuId == 4) {
                    if (cursorIndex == 0) {
                        if (musicOn) {
                            boxW += measureText(stringTable[35], 0, 0);
                        } else {
                            boxW += measureText(stringTable[36], 0, 0);
                        }
                    } else if (cursorIndex == 1) {
                        if (dirty) {
                            boxW += measureText(stringTable[35], 0, 0);
                        } else {
                            boxW += measureText(stringTable[36], 0, 0);
                        }
                    } else if (cursorIndex == 2) {
                        if (finished) {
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
                    } else if (cursorIndex == 4 && !compactMode) {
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
                // images[3] is a strip of four 12-pixel frames, and the 12x12 clip shows only
                // frame animFrame. Example: frame 2 is drawn 24 pixels further left.
                graphics.setClip(sq - 16, cy, 12, 12);
                graphics.drawImage(images[3], sq - 16 - animFrame * 12, cy, Graphics.LEFT | Graphics.TOP);
            }
            if (activeMenuId == 11) {
                drawText(graphics, textBuffer, courseLayout[k][2], cy, courseLayout[k][4]);
            } else {
                drawText(graphics, stringTable[courseLayout[k][0]], courseLayout[k][2], cy, courseLayout[k][4]);
            }
            if (compactMode) {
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
                int vStartY = compactMode ? 67 : 78;
                int vStep = compactMode ? 14 : 15;
                if (0 >= cursorRow && 0 < cursorRow + visibleRows) {
                    int vy = vStartY + vStep * (0 - cursorRow);
                    short keylen = measureText(stringTable[FrameTables.entriesD[0][0]], 0, (byte)FrameTables.entriesD[0][4]);
                    if (musicOn) {
                        drawText(graphics, stringTable[35], courseLayout[0][2] + keylen + 5, vy, 18);
                    } else {
                        drawText(graphics, stringTable[36], courseLayout[0][2] + keylen + 5, vy, 18);
                    }
                }
                if (1 >= cursorRow && 1 < cursorRow + visibleRows) {
                    int vy = vStartY + vStep * (1 - cursorRow);
                    short keylen = measureText(stringTable[FrameTables.entriesD[1][0]], 0, (byte)FrameTables.entriesD[1][4]);
                    if (dirty) {
                        drawText(graphics, stringTable[35], courseLayout[1][2] + keylen + 5, vy, 18);
                    } else {
                        drawText(graphics, stringTable[36], courseLayout[1][2] + keylen + 5, vy, 18);
                    }
                }
                if (2 >= cursorRow && 2 < cursorRow + visibleRows) {
                    int vy = vStartY + vStep * (2 - cursorRow);
                    short keylen = measureText(stringTable[FrameTables.entriesD[2][0]], 0, (byte)FrameTables.entriesD[2][4]);
                    if (finished) {
                        drawText(graphics, stringTable[35], courseLayout[2][2] + keylen + 5, vy, 18);
                    } else {
                        drawText(graphics, stringTable[36], courseLayout[2][2] + keylen + 5, vy, 18);
                    }
                }
                if (3 >= cursorRow && 3 < cursorRow + visibleRows) {
                    int vy = vStartY + vStep * (3 - cursorRow);
                    short keylen = measureText(stringTable[FrameTables.entriesD[3][0]], 0, (byte)FrameTables.entriesD[3][4]);
                    if (hintsOn) {
                        drawText(graphics, stringTable[35], courseLayout[3][2] + keylen + 5, vy, 18);
                    } else {
                        drawText(graphics, stringTable[36], courseLayout[3][2] + keylen + 5, vy, 18);
                    }
                }
                if (4 >= cursorRow && 4 < cursorRow + visibleRows) {
                    int vy = vStartY + vStep * (4 - cursorRow);
                    short keylen = measureText(stringTable[FrameTables.entriesD[4][0]], 0, (byte)FrameTables.entriesD[4][4]);
                    if (!compactMode) {
                        if (avatarMode == 0) {
                            drawText(graphics, stringTable[88], courseLayout[4][2] + keylen + 5, vy, 18);
                        } else if (avatarMode == 1) {
                            drawText(graphics, stringTable[89], courseLayout[4][2] + keylen + 5, vy, 18);
                        } else {
                            drawText(graphics, stringTable[90], courseLayout[4][2] + keylen + 5, vy, 18);
                        }
                    }
                }
                break;
            }
            case 7:
            default:
                break;
        }
        // Here the window top is cursorRow, not cursorIndex as in the other screens.
        if (compactMode || exitFlag) {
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
        busy = true;
    }
}
