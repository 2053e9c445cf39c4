import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Game canvas holding the loaded level. loadLevel fills the arrays below from bundled resources,
 * and isBlocked answers collision queries against them.
 */
public final class GameCore extends Canvas implements Runnable, CommandListener, FrameTables, PlayerListener {

    public boolean busy = false;
    public boolean paused = false;
    public boolean loaded;
    public int menuIndex = 0;
    public boolean ready = false;
    public boolean musicOn;
    public boolean dirty;
    public boolean finished;
    public int bestTime;
    public int cursorIndex;
    public int itemCount;
    public int highScore = 0;
    public int savedX = 0;
    public int savedY = 0;
    public int tileCount = 0;
    public int screenId;
    public int facing;
    public int frame;
    public int cursorX2;
    public int roundStep;
    public int timer;
    public int fixedScale;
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
    public int stepSize;
    public int hitCount;
    public int animLength;
    public int animPhase;
    public int bufferSize;
    public int chunkSize;
    public int minLayer;
    public int maxLayer;
    public int dotStep;
    public int chunkShift;
    public boolean autoMode;
    private boolean hasCancel = false;
    public int difficulty = 0;
    public int brickCount;
    public int brickRows;
    public int dataOffset;
    public int dataCount;
    public byte[] collisionMap = null;
    public byte[] cellShades = null;
    public short shakeOffset = -1;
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
    public int doorCount;
    public int comboCount;
    public int spriteCount;
    public int bonusPoints;
    public int animCount;
    public int ammo;
    public int wallCount;
    public int checkpointCount;
    public byte[] levelData;
    public int[] colors;
    public byte[] paletteBytes;
    private Image[] images = null;
    private Image[] altImages = null;
    public CommandListener commandListener;
    public Display display;

    private int cellSize = 17;

    public int currentLevel;
    public int bonusState;
    public int editMode;

    public int mapWidth;
    public int mapHeight;
    public int powerScale;
    public int cameraW;
    public int cameraH;
    public int anchorIndex;
    public boolean choiceSelected;
    public int cheatCode;
    public boolean cancelled = false;

    /**
     * Loads level anchorIndex, part currentLevel, from "cNN.bin", "hudN.png", "hNN_LL.bin" and
     * per-tile PNGs. Returns true as soon as cancelled is seen set, or when buildCellMap or
     * buildTileImage returns true. Otherwise it returns false, even when a step throws, because
     * the catch below only prints the exception and the closing calls still run.
     */
    public final boolean loadLevel() {
        this.setMode(111, 111);
        // Cleared here so that only a cancel raised during this load stops it at the checks
        // further down.
        cancelled = false;
        images[4] = null;

        // References are dropped before estimateFreeMemory and the large allocations below, so the
        // previous level's arrays can be reclaimed first.
        walls = null;
        edges = null;
        curves = null;
        points = null;
        sprites = null;
        bullets = null;

        estimateFreeMemory();

        this.difficulty = 0;
        loadImages();
        ++this.cheatCode;

        System.gc();
        levelData = new byte[1280];
        this.paletteBytes = new byte[1024];
        this.colors = new int[256];
        this.cellShades = new byte[256 * 256];
        this.hitCount = 0;
        this.dataOffset = 0;
        this.dataCount = 0;

        if (this.editMode == 1) {
            this.hitCount = this.highScore;
        }
        this.pauseGame();

        try {
            // Uses two digits of anchorIndex, so anchor 5 reads "c05.bin". The first four bytes
            // are skipped, then 1024 palette bytes and 1280 level bytes follow.
            byte[] tmp = this.loadResource(new StringBuffer().append("c").append(this.anchorIndex / 10).append(this.anchorIndex % 10).append(".bin").toString());
            DataInputStream in;
            (in = new DataInputStream(new ByteArrayInputStream(tmp))).skip(4L);
            in.read(this.paletteBytes, 0, 1024);
            in.read(this.levelData, 0, 1280);

            // palette entries take four bytes each, blue first
            for (int i = 0; i < 256; i++) {

                // Bytes 2, 1 and 0 become red, green and blue of a 0xRRGGBB value. The fourth byte
                // of each entry is not used.
                this.colors[i] =
                        (this.mapIndex(this.paletteBytes[i * 4 + 2]) << 16) | (this.mapIndex(this.paletteBytes[i * 4 + 1]) << 8) | this.mapIndex(this.paletteBytes[i * 4 + 0]);
            }

            this.paletteBytes = null;
            ++this.cheatCode;

            this.animations = null;
            this.altImages = null;
            this.frames = null;

            this.collectGarbage();

            // An animation count, then for each animation a short length followed by that many
            // short tile entries.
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

            // tileCount held the highest index seen, so one is added to size the arrays. With the
            // 9-bit mask it stays between 1 and 512.
            ++this.tileCount;
            this.altImages = null;
            this.altImages = new Image[this.tileCount];
            this.frames = new FrameSize[this.tileCount];
            // Carries anchorIndex into the "h" file name, so anchor 3 with level 12 gives
            // "h03_12.bin".
            this.shakeOffset = (short) this.anchorIndex;
            in.close();
            this.images[14] = this.loadImage(new StringBuffer().append("hud").append(this.anchorIndex).append(".png").toString());

            ++this.cheatCode;
            tmp = this.loadResource(new StringBuffer().append("h").append(this.shakeOffset / 10).append(this.shakeOffset % 10).append("_").append(this.currentLevel / 10).append(this.currentLevel % 10).append(".bin").toString());
            in = new DataInputStream(new ByteArrayInputStream(tmp));
            // Header length in bytes, counting this int. 104 covers this int, the nine ints read
            // next and the 16 holes: 4 + 36 + 64.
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
            this.mapHeight = this.readInt(in);
            this.mapWidth = this.readInt(in);
            this.cameraW = this.readInt(in);
            this.cameraH = this.readInt(in);

            this.stepSize = this.readInt(in);

            int packed = this.readInt(in);
            // The low half is masked as unsigned, while >> 16 keeps the sign, so the Y half may
            // come out negative.
            this.boundsMinX = packed & '\uffff';
            this.boundsMinY = packed >> 16;

            packed = this.readInt(in);
            this.boundsMaxX = packed & '\uffff';
            this.boundsMaxY = packed >> 16;

            // Set when the bounds span more than 176 wide or 184 high.
            this.hasCancel = this.boundsMaxX - this.boundsMinX > 176 || this.boundsMaxY - this.boundsMinY > 184;

            this.flags = this.readInt(in);
            for (int i = 0; i < 16; ++i) {
                int hole;
                hole = this.readInt(in);
                this.holeXs[i] = hole & '\uffff';
                this.holeYs[i] = hole >> 16;
            }

            // stepSize packs animLength in its high half and the step in its low half. An
            // animLength of 10 gives cellSize 35; 0 throws and ends the load in the catch.
            this.animLength = this.stepSize >> 16;
            this.cellSize = 350 / this.animLength;
            this.stepSize &= '\uffff';
            this.animPhase = 0;

            ++this.cheatCode;
            // the fixed header is 104 bytes; skip whatever a longer one adds
            if (headerSize > 104) {
                in.skip((long) (headerSize - 104));
            }

            // Each section starts with its byte length, including that int. Vertices take 4 bytes
            // each, so a length of 44 gives 10.
            this.comboCount = (this.readInt(in) - 4) / 4;
            this.points = new Vertex[this.comboCount];
            for (int i = 0; i < this.comboCount; ++i) {
                this.points[i] = new Vertex();
                this.points[i].x = this.readShort(in);
                this.points[i].y = this.readShort(in);
            }

            ++this.cheatCode;
            // 12 bytes per edge: two shorts, six single bytes, one skipped byte and the tile
            // index.
            this.edgeCount = (this.readInt(in) - 4) / 12;
            this.edges = new Edge[this.edgeCount];
            for (int i = 0; i < this.edgeCount; ++i) {
                this.edges[i] = new Edge();
                this.edges[i].from = this.readShort(in);
                this.edges[i].to = this.readShort(in);
                // in.read() gives 0..255, so values above 127 wrap negative in these byte fields.
                // At end of stream it gives -1.
                this.edges[i].u0 = (byte) in.read();
                this.edges[i].v0 = (byte) in.read();
                this.edges[i].u1 = (byte) in.read();
                this.edges[i].v1 = (byte) in.read();
                this.edges[i].frontType = (short) in.read();
                this.edges[i].backType = (short) in.read();
                // Skipped byte, read only to keep the record at 12 bytes.
                in.read();
                this.edges[i].tileIndex = (short) in.read();
            }

            ++this.cheatCode;
            this.doorCount = (this.readInt(in) - 4) / 12;
            this.curves = new Edge[this.doorCount];
            for (int i = 0; i < this.doorCount; ++i) {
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

            ++this.cheatCode;
            // 8 bytes each: four shorts.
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

            ++this.cheatCode;
            // 8 bytes each: two shorts and an int.
            this.bonusPoints = (this.readInt(in) - 4) / 8;
            this.bullets = new Bullet[this.bonusPoints];
            for (int i = 0; i < this.bonusPoints; ++i) {
                this.bullets[i] = new Bullet();
                this.bullets[i].x = this.readShort(in);
                this.bullets[i].y = this.readShort(in);
                this.bullets[i].kind = this.readInt(in);
            }

            ++this.cheatCode;
            // 16 bytes each: two shorts and three ints.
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

            ++this.cheatCode;
            // a wall is an edge with type 2 on exactly one side and no 1, 2 or 6 on the other
            int count = 0;

            // An edge passes at most one of the two tests, so it yields at most one wall. This
            // counting pass and the filling pass below must use the same conditions, or walls
            // overflows or keeps null slots.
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

            // A wall runs from→to when the type-2 side is in front and to→from when it is behind,
            // so every normal points the same way relative to that side.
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
                // length comes out as 256 times the wall length, giving nx and ny a length of
                // about 256. A wall from (0,0) to (3,4) gives length 1280, nx 204 and ny -153
                // after truncation. The end points must differ, or the division throws.
                int dy = this.walls[i].y2 - this.walls[i].y1;
                int dx = this.walls[i].x1 - this.walls[i].x2;
                int length = this.integerSqrt((long)(dy * dy + dx * dx << 16));
                this.walls[i].nx = (dy << 16) / length;
                this.walls[i].ny = (dx << 16) / length;
            }

            ++this.cheatCode;

            short[] states = new short[this.comboCount * 2];
            int waitValue = 0;
            for (int i = 0; i < this.comboCount; ++i) {
                states[i] = 0;
            }

            // Same wall test as above. Every vertex ending a wall is marked 1, only once even when
            // several walls share it.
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

            ++this.cheatCode;
            for (int i = 0; i < this.comboCount; ++i) {
                if (states[i] == 1) {
                    ++waitValue;
                }
            }

            // One Ball per marked vertex, in vertex order, with its normal starting at 0 for the
            // sums below.
            this.checkpointCount = waitValue;
            this.balls = new Ball[waitValue];
            waitValue = 0;
            for (int i = 0; i < this.comboCount; ++i) {
                if (states[i] == 1) {
                    this.balls[waitValue] = new Ball();
                    this.balls[waitValue].x = this.points[i].x;
                    this.balls[waitValue].y = this.points[i].y;
                    this.balls[waitValue].nx = 0;
                    this.balls[waitValue].ny = 0;
                    ++waitValue;
                }
            }

            ++this.cheatCode;

            // each wall end point sums the normals of the walls that meet there
            for (int i = 0; i < this.checkpointCount; ++i) {
                for (int j = 0; j < this.wallCount; ++j) {
                    // Matched by coordinates, not vertex index, so walls meeting at the same
                    // position count even through different vertices.
                    if (this.balls[i].x == this.walls[j].x1 && this.balls[i].y == this.walls[j].y1 || this.balls[i].x == this.walls[j].x2 && this.balls[i].y == this.walls[j].y2) {
                        this.balls[i].nx += this.walls[j].nx;
                        this.balls[i].ny += this.walls[j].ny;
                    }
                }
            }

            ++this.cheatCode;

            for (int i = 0; i < this.checkpointCount; ++i) {
                int nx = this.balls[i].nx;
                int ny = this.balls[i].ny;
                int length;
                // The sums are rescaled to length 256. When normals cancel to zero length, the
                // result is set to zero instead of dividing.
                if ((length = this.integerSqrt((long)(nx * nx + ny * ny))) == 0) {
                    this.balls[i].nx = 0;
                    this.balls[i].ny = 0;
                } else {
                    this.balls[i].nx = (nx << 8) / length;
                    this.balls[i].ny = (ny << 8) / length;
                }
            }

            ++this.cheatCode;
            this.cursorX = 0;
            this.cursorY = 0;

            // Cancel checks sit between the costly stages. Each returns true with the level only
            // partly built.
            if (this.cancelled) {
                return true;
            }

            this.collectGarbage();
            // 256 by 256 cells, indexed x + (y << 8) as isBlocked reads it.
            this.collisionMap = new byte[256 * 256];

            if (this.buildCellMap() || this.cancelled) {
                return true;
            }

            ++this.cheatCode;

            if (this.buildTileImage() || this.cancelled) {
                return true;
            }

            ++this.cheatCode;

            // Dropped only after the cell map and tile image are built from them.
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

            if (this.editMode == 1) {
                this.hitCount = this.highScore;
            }

            resetLevel(false);

            this.difficulty = 0;
            // saveState runs once with difficulty 0 and once with 1, leaving difficulty at 1.
            if (this.autoMode) {
                this.difficulty = 0;
                this.saveState();
                this.difficulty = 1;
                this.saveState();

                brickCount = 0;
                brickRows = 0;
                swapAvatar();
            }

            // Set after resetLevel(false), so any position that call assigns is replaced by the
            // saved one.
            if (this.editMode == 1 && this.highScore != 0) {
                this.posX = this.savedX;
                this.posY = this.savedY;
            }

            ++this.cheatCode;
            // load only the tile images that some sprite's animation uses
            boolean[] used = new boolean[this.tileCount];
            for (int i = 0; i < this.tileCount; ++i) {
                used[i] = false;
            }

            for (int i = 0; i < this.spriteCount; ++i) {

                // Sprites whose animIndex is at or past animCount are skipped.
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
                    // Tile numbers below 10 get a leading zero: for anchor 3, tile 7 loads
                    // "c03_07.png" and tile 12 loads "c03_12.png".
                    if (i < 10) {
                        this.altImages[i] = this.loadImage(new StringBuffer().append("c").append(this.anchorIndex / 10).append(this.anchorIndex % 10).append("_0").append(i).append(".png").toString());
                    } else {
                        this.altImages[i] = this.loadImage(new StringBuffer().append("c").append(this.anchorIndex / 10).append(this.anchorIndex % 10).append("_").append(i).append(".png").toString());
                    }

                    // frames and altImages stay null for tiles no sprite uses.
                    this.frames[i] = new FrameSize();
                    this.frames[i].width = (short) this.altImages[i].getWidth();
                    this.frames[i].height = (short) this.altImages[i].getHeight();
                } else {
                    this.altImages[i] = null;
                    this.frames[i] = null;
                }
            }

            this.ammo = this.tileCount;

            if (this.musicOn) {
                this.setScore(1);
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }

        // Runs after success and after a caught exception alike, but not after the early returns
        // on cancel.
        this.clearResourceData();
        this.choiceSelected = true;
        this.confirmSelection(0);
        return false;
    }

    /**
     * Returns 1 if (x, y) is blocked, else 0. Anything outside 0..255 on either axis is blocked
     * before the map is read.
     */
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
        if ((cell = this.mapIndex(this.collisionMap[x + (y << 8)])) == 2) {
            return 1;
        }
        // Cell values 2 and 48..63 always block.
        if (cell >= 48 && cell < 64) {
            return 1;
        }
        // cells 64..127 refer to the bullets table; kind 1 blocks a small circle around its entry
        if (cell >= 64 && cell < 128) {
            int distSq;
            // Only kind 1 is handled; other kinds fall through to the wall test. A squared
            // distance of 20 from the entry's position plus 4 gives a radius of about 4.5.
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
        // Wall normals have length 256, so dist is 256 times the signed distance. The test accepts
        // points from 2 units behind (-512) to just under 2.125 units in front (544).
        int nearestDist = 544;

        // blocked when close to a wall and between its two end points
        for (int i = 0; i < this.wallCount; ++i) {
            int dist;
            // The two dot products require the point to project strictly between the end points.
            // Points at or beyond either end are not caught by that wall.
            if ((dist = this.walls[i].nx * (x - this.walls[i].x1) + this.walls[i].ny * (y - this.walls[i].y1)) > -512 && dist < nearestDist && (x - this.walls[i].x1) * (this.walls[i].x2 - this.walls[i].x1) + (y - this.walls[i].y1) * (this.walls[i].y2 - this.walls[i].y1) > 0 && (x - this.walls[i].x2) * (this.walls[i].x1 - this.walls[i].x2) + (y - this.walls[i].y2) * (this.walls[i].y1 - this.walls[i].y2) > 0) {

                nearest = i;
                nearestDist = dist;
            }
        }

        // Only whether some wall matched is used; nearest itself is not returned.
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
     * Pixel size of a loaded tile image, indexed like altImages.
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

    /**
     * Entry referred to by collision cells 64..127, at index cell - 64.
     */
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

    /**
     * Directed wall from (x1, y1) to (x2, y2); (nx, ny) is its normal scaled to length 256.
     */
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
}
