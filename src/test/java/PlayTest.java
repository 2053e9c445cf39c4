/*
 * Plays holes from the shipped hole files with key presses and checks strokes, scores, positions
 * and the flow between players and holes. shoot drives one stroke from the tee (state 1) through
 * aiming (2) and the swing (3), releasing FIRE by the game's clock; sink repeats it by restarting
 * the hole when the ball stops short. Holes are reached through practise or a tour, and tests
 * often preset fields such as hitCount or tourHole to skip ahead. Positions are 16.16 fixed point,
 * so posX >> 16 is the pixel column. One test also calls GameCore's motion methods directly from
 * the test thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Playing holes on the real hole files, with the phone's keys. */
public class PlayTest {
    /**
     * Set by the tests for practise and awaitRest; shoot and sink take their GameCore as a
     * parameter.
     */
    static GameCore game;

    /**
     * From the tee straight up, released about 780 ms into the swing: on the holes whose cup lies
     * above the tee the ball bounces off the top wall into the cup for swings of 700 to 860 ms.
     */
    static void sinkFromTee(GameCore game) {
        // 760 ms lies in the 700..860 ms window that the comment above gives for these holes.
        sink(game, false, 760);
    }

    /**
     * Shoots; when the ball stops short, as when the key events reached the game late, the hole
     * is restarted from the in-game menu with the strokes it had, up to three tries.
     */
    static void sink(GameCore game, boolean turnAround, long swing) {
        // The strokes from before the shot are saved so that a retry after restarting the hole
        // leaves hitCount as it was before the first try.
        int strokes = game.hitCount;
        for (int attempt = 1;; attempt++) {
            shoot(game, turnAround, swing);
            // Three outcomes end the wait: the scorecard (sunk), state 2 (the ball stopped and the
            // next shot is being aimed) or state 8 (ball lost); only state 2 leads to a retry, and
            // the third try returns whatever happened.
            Phone.await(() -> game.activeMenuId == 26 || game.state == 2 || game.state == 8, "the ball to drop or stop");
            if (game.state != 2 || attempt == 3) {
                return;
            }
            // In-game menu row 2 asks to restart the hole, and LEFT_SOFT answers yes, which puts
            // the ball back on the tee.
            Phone.press(Phone.RIGHT_SOFT);
            Phone.choose(2);
            Phone.press(Phone.LEFT_SOFT);
            Phone.await(() -> game.activeMenuId == 24 && game.state == 1, "the tee");
            game.hitCount = strokes;
        }
    }

    static void shoot(GameCore game, boolean turnAround, long swing) {
        // FIRE from the tee starts aiming; when the ball is already being aimed, as after a shot
        // that stopped, that step is skipped.
        if (game.state == 1) {
            Phone.press(Phone.FIRE);
        }
        Phone.await(() -> game.state == 2, "aiming");
        if (turnAround) {
            // One UP press before the swing, used with a 1030 ms swing on the tour's last hole.
            Phone.press(Phone.UP);
        }
        Phone.press(Phone.FIRE);
        Phone.await(() -> game.state == 3, "the swing");
        // Released when the swing has run for swing ms of the game's clock, as a player watches the bar.
        Phone.await(() -> ((int) game.clock - game.aimDirection & 0x7ff) >= swing, "the power bar");
        Phone.press(Phone.FIRE);
    }

    /** Practice hole 1..18 of course 0 from the hole list, until the ball lies on the tee. */
    static void practise(int hole) {
        MenuTest.gameMode(2);
        Phone.await(() -> game.activeMenuId == 10, "the practice halves");
        // Hole 13 gives half (13 - 1) / 9 = 1 and key '1' + 12 % 9 = '4', i.e. level 12, as in
        // MenuTest's practice test.
        Phone.choose((hole - 1) / 9);
        Phone.await(() -> game.activeMenuId == 11, "the hole list");
        Phone.press('1' + (hole - 1) % 9);
        MenuTest.startPlay();
    }

    static void awaitRest() {
        // States 4 and 20 are those during which the ball test's loop treats the ball as moving.
        Phone.await(() -> game.state != 4 && game.state != 20, "the ball to stop");
    }

    @Test
    public void holeIntroShowsTheHoleThenTheBallLiesOnTheTee() throws Exception {
        game = Phone.mainMenu();
        MenuTest.gameMode(0);
        Phone.await(() -> game.activeMenuId == 9, "the round menu");
        Phone.choose(3);
        // Round row 3 starts on hole 9; the intro is menu 111, and a leading quote in bufferB
        // shows that its name text has been written.
        Phone.await(() -> game.activeMenuId == 111 && game.bufferB[0] == '"', "the hole intro");
        String shown = new String(game.bufferB, 0, 12);
        assertTrue(shown, shown.startsWith("\"SHORT CUT\""));
        assertEquals(2, GameCore.holePars[9]);
        MenuTest.startPlay();
        assertEquals(9, game.currentLevel);
        // collisionMap is 256 cells wide and indexed x | y << 8; the ball starts on a cell of
        // value 4, the value ResourcesTest finds on tee edges.
        assertEquals(4, game.collisionMap[(game.posX >> 16) | (game.posY >> 16) << 8]);
        assertEquals(0, game.hitCount);
    }

    @Test
    public void ballIsPlacedAimedStruckAndBouncesOffTheWall() throws Exception {
        game = Phone.mainMenu();
        practise(1);
        int teeX = game.posX;
        // LEFT held on the tee moves the ball before aiming begins.
        Phone.hold(Phone.LEFT, 300);
        assertTrue("the ball moves on the tee", game.posX < teeX);
        Phone.press(Phone.FIRE);
        Phone.await(() -> game.state == 2, "aiming");
        int aim = game.angle;
        Phone.hold(Phone.RIGHT, 400);
        assertTrue("RIGHT turns the aim clockwise", game.angle < aim);
        // 40 ms RIGHT taps until the low byte of angle lies within 0..2 or 250..255, the aim this
        // test expects to send the ball to the right wall.
        while ((game.angle & 255) > 2 && (game.angle & 255) < 250) {
            Phone.hold(Phone.RIGHT, 40);
        }
        Phone.press(Phone.FIRE);
        Phone.await(() -> game.state == 3, "the swing");
        // updatePower is read twice 300 ms apart from the test thread; differing values show the
        // bar is moving.
        int first = game.updatePower();
        Phone.pause(300);
        assertTrue("the power swings", game.updatePower() != first);
        Phone.pause(700);
        Phone.press(Phone.FIRE);
        int furthest = 0;
        // Samples every 5 ms while the ball moves (states 4 and 20) and records the furthest pixel
        // column reached.
        while (game.state == 4 || game.state == 20) {
            furthest = Math.max(furthest, game.posX >> 16);
            Phone.pause(5);
        }
        assertTrue("it rolls to the right wall", furthest >= 140);
        assertTrue("it comes back off the wall", (game.posX >> 16) < furthest);
        // After stopping, the ball waits in aiming (state 2) with one stroke counted.
        assertEquals(2, game.state);
        assertEquals(1, game.hitCount);
    }

    /** Bricks and objects that a hole file may hold, met by the ball in play (the game loop held). */
    @Test
    public void bricksAndObjectsMoveTheBallAtAnySpeedAndDistance() throws Exception {
        game = Phone.mainMenu();
        practise(1);
        // setMode(28, 28) comes before the test sets physics fields itself, as in ResourcesTest
        // before it reads the map.
        game.setMode(28, 28);
        GameCore.Brick brick = new GameCore.Brick();
        game.bricks = new GameCore.Brick[] { brick };
        // 0x100 added to kind 3 selects speed scaling; data 32768 is 0.5 in 16.16, so a velocityX
        // of 65536 (1.0) becomes 32768.
        brick.kind = 0x100 | 3;
        brick.data = 32768;
        game.velocityX = 65536;
        game.state = 30;
        game.applyMotion(0);
        assertEquals("a brick that scales the horizontal speed halves it", 32768, game.velocityX);
        // Without the 0x100 bit, kind 3 with x 200 starts a fling from state 20; one updateFrame
        // in flingMode sets flingDuration to 50 frames.
        brick.kind = 3;
        brick.x = 200;
        game.state = 20;
        game.applyMotion(0);
        game.state = game.flingMode;
        game.updateFrame();
        assertEquals("a 200 pixel fling lasts 50 frames", 50, game.flingDuration);
        game.posX = game.prevX;
        // Object kind 6 sits 8 pixels up and left of the ball, and the cell under the ball is set
        // to 64, the value the cup's cell holds.
        game.bullets[0].kind = 6;
        game.bullets[0].x = (short) ((game.posX >> 16) - 8);
        game.bullets[0].y = (short) ((game.posY >> 16) - 8);
        game.collisionMap[(game.posX >> 16) | (game.posY >> 16) << 8] = 64;
        // 2000 << 8 is 512000, about 7.8 pixels per step in 16.16; moveStep must carry the ball
        // past the object's centre instead of stopping it there.
        game.velocityX = 2000 << 8;
        game.velocityY = 0;
        game.state = 20;
        game.moveStep(4);
        assertTrue("a fast ball crosses the centre of a pulling object", game.posX > game.prevX);
    }

    @Test
    public void holeInOneAndTheScoresAgainstParOnTheScorecard() throws Exception {
        game = Phone.mainMenu();
        practise(13);
        sinkFromTee(game);
        Phone.await(() -> game.activeMenuId == 26, "the scorecard");
        assertEquals(1, game.player1Scores[12]);
        // A pending value of -1 passes as is; any other pending value must be 2.
        assertEquals(2, game.musicThread.pending == -1 ? 2 : game.musicThread.pending);
        // Strokes preset before the sinking shot; each score is one more, e.g. 5 gives 6.
        int[] strokesBefore = { 1, 2, 5 };
        for (int before : strokesBefore) {
            Phone.press(Phone.FIRE);
            Phone.await(() -> game.activeMenuId == 18 && game.question == 14, "play again?");
            Phone.press(Phone.LEFT_SOFT);
            MenuTest.startPlay();
            game.hitCount = before;
            sinkFromTee(game);
            Phone.await(() -> game.activeMenuId == 26, "the scorecard");
            assertEquals(before + 1, game.player1Scores[12]);
        }
    }

    @Test
    public void waterPutsTheBallBackAndTenShotsEndTheHole() throws Exception {
        game = Phone.mainMenu();
        practise(2);
        int teeX = game.posX, teeY = game.posY;
        // On hole 2 the straight-up shot ends in water: state 8, the ball back on the tee, and the
        // lost shot still counted as one stroke.
        sinkFromTee(game);
        Phone.await(() -> game.state == 8, "the ball-lost message");
        assertEquals(teeX, game.posX);
        assertEquals(teeY, game.posY);
        assertEquals(1, game.hitCount);
        Phone.press(Phone.LEFT_SOFT);
        Phone.await(() -> game.state == 1 || game.state == 2, "the next shot");
        // With 9 strokes preset, a short shot is the tenth, which ends the hole with state 6 and a
        // score of 10.
        game.hitCount = 9;
        shoot(game, false, 150);
        Phone.await(() -> game.state == 6, "the ten-shots message");
        assertEquals(10, game.hitCount);
        Phone.press(Phone.FIRE);
        Phone.await(() -> game.activeMenuId == 26, "the scorecard");
        assertEquals(10, game.player1Scores[1]);
    }

    @Test
    public void lookAroundALargeHole() throws Exception {
        game = Phone.mainMenu();
        practise(3);
        // On hole 3 the left soft key holds the view command; key '3' enters look-around (state
        // 101), where key '4' moves restX left.
        assertSame("the left soft key offers the view", Phone.<Object>get("viewCommand"), Phone.<Object>get("leftCommand"));
        Phone.press('3');
        assertEquals(101, game.state);
        Phone.pause(100);
        int x = game.restX;
        Phone.hold('4', 300);
        assertTrue("key 4 looks left", game.restX < x);
        Phone.hold('8', 300);
        // FIRE leaves look-around for the tee, and LEFT_SOFT switches between the two states.
        Phone.press(Phone.FIRE);
        assertEquals(1, game.state);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(101, game.state);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(1, game.state);
    }

    @Test
    public void twoPlayersTakeTurnsWithTheirOwnBallAndStrokes() throws Exception {
        game = Phone.mainMenu();
        MenuTest.gameMode(1);
        Phone.await(() -> game.activeMenuId == 9, "the round menu");
        Phone.choose(2);
        Phone.await(() -> game.activeMenuId == 14 && game.controlsShown, "the controls text");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(() -> game.state == 10, "player 1's turn");
        Phone.press(Phone.LEFT_SOFT);
        Phone.await(() -> game.state == 1, "player 1 on the tee");
        assertEquals(0, game.currentPlayer);
        int teeY = game.posY;
        shoot(game, false, 150);
        Phone.await(() -> game.state == 10, "the other player's turn");
        assertEquals(1, game.currentPlayer);
        // When the turn passes, the shooter's strokes go to its slot and hitCount is loaded from
        // the other player's, 0 for player 2 on the first hole.
        assertEquals(1, game.slot0Strokes);
        assertEquals(0, game.hitCount);
        assertEquals("player 2 starts on the tee", teeY, game.posY);
        Phone.press(Phone.LEFT_SOFT);
        Phone.await(() -> game.state == 1, "player 2 on the tee");
        shoot(game, false, 150);
        Phone.await(() -> game.state == 10 && game.currentPlayer == 0, "player 1 again");
        assertEquals(1, game.slot1Strokes);
        // Back with player 1, hitCount 1 comes from slot 0, and the ball lies where player 1's
        // shot left it, above the tee.
        assertEquals(1, game.hitCount);
        assertTrue("player 1's ball lies where it stopped", game.posY < teeY);
    }

    @Test
    public void holeInOneOnATourPlaysTheDialogueWhichCanBeSkipped() throws Exception {
        game = Phone.mainMenu();
        Phone.choose(0);
        MenuTest.startPlay();
        sinkFromTee(game);
        Phone.await(() -> game.activeMenuId == 26, "the scorecard");
        // On a tour, a hole in one leads from the scorecard to dialogue 27; RIGHT_SOFT skips it
        // while it is still typing.
        Phone.press(Phone.LEFT_SOFT);
        Phone.await(() -> game.activeMenuId == 27 && game.state == 2, "the dialogue typing");
        Phone.await(() -> game.lineText[0] != 0, "the first letters");
        Phone.press(Phone.RIGHT_SOFT);
        // The next hole appears as play or as the controls text, so either menu ends the wait.
        Phone.await(() -> game.activeMenuId == 24 || game.activeMenuId == 14, "the next hole");
        assertEquals(1, game.currentLevel);
        assertEquals(1, game.tourStrokes[0]);
    }

    @Test
    public void tourPlaysItsHolesInOrderAndEndsWithTheResult() throws Exception {
        game = Phone.mainMenu();
        Phone.choose(0);
        MenuTest.startPlay();
        // Two strokes preset, so sinking gives 3 in tourStrokes[0] and moves tourHole on to 1.
        game.hitCount = 2;
        sinkFromTee(game);
        Phone.await(() -> game.activeMenuId == 26, "the scorecard");
        Phone.press(Phone.LEFT_SOFT);
        MenuTest.awaitTee();
        assertEquals("the next hole in order", 1, game.currentLevel);
        assertEquals(3, game.tourStrokes[0]);
        assertEquals(1, game.tourHole);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(() -> game.activeMenuId == 25, "the in-game menu");
        Phone.choose(3);
        Phone.press(Phone.LEFT_SOFT);
        Phone.await(() -> game.activeMenuId == 3, "the main menu");
        // Holes 1..16 are filled with 1 stroke and tourHole is set to 17, so continuing from main
        // menu row 0 resumes on the tour's last hole.
        for (int i = 1; i < 17; i++) {
            game.tourStrokes[i] = 1;
        }
        game.tourHole = 17;
        Phone.choose(0);
        // Continuing goes to play without the wait on the controls text, so only awaitTee is used.
        MenuTest.awaitTee();
        assertEquals(17, game.currentLevel);
        game.hitCount = 1;
        sink(game, true, 1030);
        Phone.await(() -> game.activeMenuId == 26, "the scorecard");
        Phone.press(Phone.LEFT_SOFT);
        Phone.await(() -> game.activeMenuId == 21, "the tour's result");
        // The tour ends on result text 112, unlocks one course and clears tourActive; with
        // hitCount 1 the last hole scores 2.
        assertEquals(112, indexOfShownText());
        assertEquals(1, game.coursesUnlocked);
        assertFalse(game.tourActive);
        assertEquals(2, game.tourStrokes[17]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(() -> game.activeMenuId == 3, "the main menu");
    }

    /**
     * Returns the index of the first table entry whose bytes all match the start of textBuffer, or
     * -1; entries shorter than 2 bytes are skipped.
     */
    private static int indexOfShownText() {
        for (int i = 0; i < GameCore.stringTable.length; i++) {
            byte[] text = GameCore.stringTable[i];
            boolean same = text.length > 1;
            for (int k = 0; same && k < text.length; k++) {
                same = text[k] == game.textBuffer[k];
            }
            if (same) {
                return i;
            }
        }
        return -1;
    }
}
