/*
 * Checks the shipped texts and hole files as the game loads them. One test restarts the game and
 * checks the sizes of the text tables and that command labels are not empty. The other parses each
 * hole file itself in little-endian order to find the tee edges and the cup, then loads the same
 * hole through startHole and compares the game's collision map and start position with them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

/** The shipped texts and holes, read by the game's own loaders. */
public class ResourcesTest {

    /**
     * DataInputStream reads big-endian, so the bytes are reversed to read little-endian; bytes 10
     * 00 00 00 read as 16.
     */
    private static int readInt(DataInputStream in) throws IOException {
        return Integer.reverseBytes(in.readInt());
    }

    private static short readShort(DataInputStream in) throws IOException {
        return Short.reverseBytes(in.readShort());
    }

    @Test
    public void textsLoadIntoTheGameTables() throws Exception {
        Phone.restart(false);
        // Table sizes after loading: 175 strings, 18 hole names with pars 2..5 and 9 dialogue
        // texts.
        assertEquals(175, GameCore.stringTable.length);
        for (int i = 0; i < 18; i++) {
            assertTrue(GameCore.holeNames[i].length > 1);
            assertTrue(GameCore.holePars[i] >= 2 && GameCore.holePars[i] <= 5);
        }
        for (int i = 0; i < 9; i++) {
            assertTrue(GameCore.dialogueTexts[i].length > 1);
        }
        for (String command : new String[] { "menuCommand", "viewCommand", "exitCommand", "selectCommand", "backCommand",
                "noCommand", "continueCommand", "resetCommand", "okCommand", "yesCommand", "nextCommand",
                "skipSceneCommand" }) {
            assertFalse(command, Phone.label(command).isEmpty());
        }
    }

    @Test
    public void everyHoleLoadsWithItsTeeWallsAndCup() throws Exception {
        GameCore game = Phone.mainMenu();
        for (int hole = 0; hole < 18; hole++) {
            // Files h00_00.bin to h00_17.bin.
            String name = "/h00_" + (hole < 10 ? "0" : "") + hole + ".bin";
            int[] vertex = new int[64];
            int teeX = 0, teeY = 0, teeEnds = 0, cupX, cupY;
            try (InputStream file = getClass().getResourceAsStream(name)) {
                DataInputStream in = new DataInputStream(file);
                // Each section starts with its length, which counts the 4-byte length itself; the
                // first section is skipped, and the second holds vertices of 4 bytes, x in the low
                // and y in the high half.
                in.skipBytes(readInt(in) - 4);
                int vertices = (readInt(in) - 4) / 4;
                for (int i = 0; i < vertices; i++) {
                    vertex[i] = readShort(in) | readShort(in) << 16;
                }
                // Edges take 12 bytes: from and to vertex, 4 skipped bytes, front and back values,
                // 2 skipped; edges with 4 on either side are tee edges, and their endpoints are
                // summed to find the tee's centre.
                int edges = (readInt(in) - 4) / 12;
                for (int i = 0; i < edges; i++) {
                    int from = readShort(in), to = readShort(in);
                    in.skipBytes(4);
                    int front = in.read(), back = in.read();
                    in.skipBytes(2);
                    if (front == 4 || back == 4) {
                        teeX += (short) vertex[from] + (short) vertex[to];
                        teeY += (vertex[from] >> 16) + (vertex[to] >> 16);
                        teeEnds += 2;
                    }
                }
                // Two more sections and an int are skipped; the cup's x and y follow, and the
                // object's kind after them must be 1.
                in.skipBytes(readInt(in) - 4);
                in.skipBytes(readInt(in) - 4);
                readInt(in);
                cupX = readShort(in);
                cupY = readShort(in);
                assertEquals("the first object is the cup", 1, readInt(in));
            }
            game.currentLevel = hole;
            // The hole is chosen with currentLevel and roundHoles starting with the -1 end marker,
            // then loaded directly.
            game.roundHoles[0] = -1;
            game.startHole();
            Phone.await(() -> game.activeMenuId == 24, name + " to load");
            game.setMode(28, 28);
            // The average of the tee endpoints must lie on a cell of value 4, and posX must equal
            // its x in 16.16; the cell 2 pixels past the cup's corner holds 64, and the cell 2
            // before the first wall's start holds 2.
            assertEquals(name, 4, game.collisionMap[teeX / teeEnds | teeY / teeEnds << 8]);
            assertEquals(name, (teeX / teeEnds) << 16, game.posX);
            assertEquals(name, 64, game.collisionMap[cupX + 2 | cupY + 2 << 8]);
            assertTrue(name, game.wallCount >= 4);
            assertEquals(name, 2, game.collisionMap[game.walls[0].x1 - 2 | game.walls[0].y1 - 2 << 8]);
            assertNotNull(name, game.walls[0]);
        }
        // Object 0 is moved to 0,0, so the cup lies in the map's corner, and a fresh cellShades
        // map is built; buildCellMap must then return false.
        game.bullets[0].x = 0;
        game.bullets[0].y = 0;
        game.cellShades = new byte[256 * 256];
        assertFalse("a cup in the map's corner is marked inside the map", game.buildCellMap());
    }
}
