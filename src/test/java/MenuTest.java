/*
 * Drives the game's menus end to end through Phone, which boots the emulator and presses keys, and
 * checks the public GameCore fields that each screen sets. Each test starts with a fresh record
 * store from Phone.restart or Phone.mainMenu, then moves from screen to screen by pressing soft
 * keys or FIRE and waiting on activeMenuId. The game loop runs on its own thread, so every
 * transition is awaited rather than checked at once; only values set synchronously by the key
 * handlers are asserted right after a press. The static helpers quickPlay, gameMode, startPlay and
 * awaitTee chain into one another and PlayTest reuses them, so each must be called from the screen
 * it expects: gameMode from the main menu, startPlay from the controls text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The menus and screens, reached with the phone's keys. */
public class MenuTest {
    /**
     * Set by each test to the GameCore that Phone returned; the helpers read Phone.game, which is
     * the same object once restart has run.
     */
    static GameCore game;

    /** Quick play for one player, round row 0..4. */
    static void quickPlay(int round) {
        gameMode(0);
        // gameMode(0) ends on the round menu, id 9; choose then moves the cursor down to the
        // round's row and presses FIRE.
        Phone.await(() -> Phone.game.activeMenuId == 9, "the round menu");
        Phone.choose(round);
    }

    /** From the main menu through the quick play notice to game mode row 0..2. */
    static void gameMode(int mode) {
        // Row 1 of the main menu leads to notice 18, which FIRE dismisses before the game modes,
        // id 5, appear.
        Phone.choose(1);
        Phone.await(() -> Phone.game.activeMenuId == 18, "the quick play notice");
        Phone.press(Phone.FIRE);
        Phone.await(() -> Phone.game.activeMenuId == 5, "the game modes");
        Phone.choose(mode);
    }

    /** From the controls text before the first hole into play. */
    static void startPlay() {
        // Menu 14 also shows the help text "how to play" in helpShowsBothTextsAndReturns, so
        // controlsShown tells the pre-hole controls text apart from it.
        Phone.await(() -> Phone.game.activeMenuId == 14 && Phone.game.controlsShown, "the controls text");
        Phone.press(Phone.RIGHT_SOFT);
        awaitTee();
    }

    /** Past the fly-over, until the ball lies on the tee. */
    static void awaitTee() {
        // Either the ball is already on the tee (state 1) or the fly-over is running (state 50);
        // FIRE leaves the fly-over, and the second wait then catches state 1.
        Phone.await(() -> Phone.game.activeMenuId == 24 && (Phone.game.state == 1 || Phone.game.state == 50), "play");
        if (Phone.game.state == 50) {
            Phone.press(Phone.FIRE);
        }
        Phone.await(() -> Phone.game.state == 1, "the ball on the tee");
    }

    @Test
    public void startUpShowsSplashTitleThenMainMenu() throws Exception {
        // restart is used here instead of Phone.mainMenu because the test must watch the splash;
        // false wipes the record store so no tour or saved option carries over.
        game = Phone.restart(false);
        assertEquals(0, game.activeMenuId);
        Phone.press(Phone.FIRE);
        // FIRE pressed at once is ignored, so the splash stays on menu 0 until its own time moves
        // it on to the title, id 2.
        assertEquals("a key on the splash is taken only after half a second", 0, game.activeMenuId);
        Phone.await(() -> game.activeMenuId == 2, "the title screen after the splash's time");
        Phone.press(Phone.FIRE);
        Phone.await(() -> game.activeMenuId == 3, "the main menu");
        // With no tour in progress the main menu uses the six-row mainMenu table; the next test
        // shows the seven-row tourMainMenu.
        assertSame(FrameTables.mainMenu, game.menuEntries);
        assertEquals(6, game.itemCount);
    }

    @Test
    public void mainMenuOffersContinueWhileATourIsInProgress() throws Exception {
        game = Phone.mainMenu();
        // Row 0 starts a tour; quitting it through in-game menu row 3 and yes (LEFT_SOFT) keeps
        // the tour in progress, which switches the main menu table.
        Phone.choose(0);
        startPlay();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(() -> game.activeMenuId == 25, "the in-game menu");
        Phone.choose(3);
        Phone.press(Phone.LEFT_SOFT);
        Phone.await(() -> game.activeMenuId == 3, "the main menu");
        assertSame(FrameTables.tourMainMenu, game.menuEntries);
        assertEquals(7, game.itemCount);
    }

    @Test
    public void optionsToggleEachValueAndResetAllDataAfterConfirming() throws Exception {
        game = Phone.mainMenu();
        Phone.choose(3);
        Phone.await(() -> game.activeMenuId == 4, "the options");
        assertTrue(game.musicOn);
        // choose ends with FIRE, which toggles the option row in place, so the menu stays on id 4
        // and the flag can be checked at once.
        Phone.choose(0);
        assertFalse(game.musicOn);
        Phone.choose(1);
        assertTrue(game.soundOn);
        // Turning music back on turns sound off, so after this press music is on and sound is off.
        Phone.choose(0);
        assertTrue("music on turns sound off", game.musicOn);
        assertFalse(game.soundOn);
        Phone.choose(2);
        assertFalse(game.vibrationOn);
        Phone.choose(3);
        assertFalse(game.hintsOn);
        Phone.choose(4);
        assertEquals(1, game.avatarMode);
        // Row 5 asks reset question 6; the first answer is no (RIGHT_SOFT), so hints stay off, and
        // the second is yes (LEFT_SOFT), which brings hints, vibration and avatarMode 0 back.
        Phone.choose(5);
        Phone.await(() -> game.activeMenuId == 18 && game.question == 6, "the reset question");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(() -> game.activeMenuId == 4, "the options after no");
        assertFalse(game.hintsOn);
        Phone.choose(5);
        Phone.await(() -> game.activeMenuId == 18, "the reset question");
        Phone.press(Phone.LEFT_SOFT);
        Phone.await(() -> game.activeMenuId == 19, "the reset notice");
        assertTrue(game.hintsOn);
        assertTrue(game.vibrationOn);
        assertEquals(0, game.avatarMode);
        Phone.press(Phone.FIRE);
        Phone.await(() -> game.activeMenuId == 4, "the options after the notice");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(() -> game.activeMenuId == 3, "the main menu");
    }

    /** From the statistics screen: asks to reset them, and answers yes or no. */
    static void resetStatistics(boolean yes) {
        // Must be called on the statistics screen, id 12; LEFT_SOFT asks question 5, yes goes on
        // to notice 19 and no goes back to 12.
        Phone.press(Phone.LEFT_SOFT);
        Phone.await(() -> Phone.game.activeMenuId == 18 && Phone.game.question == 5, "the reset question");
        Phone.press(yes ? Phone.LEFT_SOFT : Phone.RIGHT_SOFT);
        Phone.await(() -> Phone.game.activeMenuId == (yes ? 19 : 12), "the answer");
    }

    @Test
    public void statisticsShowAndResetAfterConfirming() throws Exception {
        game = Phone.mainMenu();
        // Written before the statistics open so the screen formats them; the check then looks for
        // " 7" in the first 40 chars of textBuffer.
        game.holesPlayed = 7;
        game.bestTour = -3;
        Phone.choose(2);
        Phone.await(() -> game.activeMenuId == 12, "the statistics");
        assertTrue(new String(game.textBuffer, 0, 40).contains(" 7"));
        resetStatistics(false);
        assertEquals(7, game.holesPlayed);
        resetStatistics(true);
        assertEquals(0, game.holesPlayed);
        // The reset leaves bestTour at 200 and holesPlayed at 0.
        assertEquals(200, game.bestTour);
        // The first RIGHT_SOFT leaves notice 19 for the statistics and the second leaves the
        // statistics for the main menu.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(() -> game.activeMenuId == 12, "the statistics again");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(() -> game.activeMenuId == 3, "the main menu");
    }

    @Test
    public void helpShowsBothTextsAndReturns() throws Exception {
        game = Phone.mainMenu();
        Phone.choose(4);
        Phone.await(() -> game.activeMenuId == 13, "the help menu");
        Phone.choose(0);
        Phone.await(() -> game.activeMenuId == 14, "how to play");
        // titleId 81 marks the first help text and 2 the second; more than 4 items lets DOWN
        // scroll, which moves cursorIndex from 0 to 1.
        assertEquals(81, game.titleId);
        assertTrue(game.itemCount > 4);
        Phone.press(Phone.DOWN);
        assertEquals("the text scrolls", 1, game.cursorIndex);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(() -> game.activeMenuId == 13, "the help menu again");
        Phone.choose(1);
        Phone.await(() -> game.activeMenuId == 15, "the second help text");
        assertEquals(2, game.titleId);
        // The second text closes with FIRE, the first with RIGHT_SOFT; both return to help menu
        // 13.
        Phone.press(Phone.FIRE);
        Phone.await(() -> game.activeMenuId == 13, "the help menu after the second text");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(() -> game.activeMenuId == 3, "the main menu");
    }

    @Test
    public void quickPlayListsTheHolesOfEachRound() throws Exception {
        game = Phone.mainMenu();
        // One row per quick-play round: {hole count, expected first hole, or -1 to leave it
        // unchecked}; e.g. {9, 9} expects holes 9..17, and with count 9 below 18 it expects
        // roundHoles[9] to be the -1 end marker.
        int[][] rounds = { { 3, -1 }, { 6, -1 }, { 9, 0 }, { 9, 9 }, { 18, 0 } };
        for (int round = 0; round < 5; round++) {
            // From the second round on, the round in play is quit through in-game menu row 3 and
            // yes, which returns to the main menu for the next quickPlay.
            if (round > 0) {
                Phone.press(Phone.RIGHT_SOFT);
                Phone.await(() -> game.activeMenuId == 25, "the in-game menu");
                Phone.choose(3);
                Phone.press(Phone.LEFT_SOFT);
                Phone.await(() -> game.activeMenuId == 3, "the main menu");
            }
            quickPlay(round);
            startPlay();
            int first = game.roundHoles[0];
            // i < 18 keeps the loop inside roundHoles when a round lists all 18 holes.
            for (int i = 0; i < rounds[round][0] && i < 18; i++) {
                assertEquals("round " + round + " hole " + i, first + i, game.roundHoles[i]);
            }
            if (rounds[round][0] < 18) {
                assertEquals(-1, game.roundHoles[rounds[round][0]]);
            }
            if (rounds[round][1] >= 0) {
                assertEquals(rounds[round][1], first);
            }
            // Play starts on the first hole the round lists.
            assertEquals(first, game.currentLevel);
        }
    }

    @Test
    public void twoPlayersTakeTheSecondMode() throws Exception {
        game = Phone.mainMenu();
        gameMode(1);
        Phone.await(() -> game.activeMenuId == 9, "the round menu");
        // Mode row 1 sets twoPlayers; round row 2 then starts on hole 0, as round 2 of the
        // quick-play table does.
        assertTrue(game.twoPlayers);
        Phone.choose(2);
        Phone.await(() -> game.activeMenuId == 14 && game.controlsShown, "the controls text");
        assertEquals(0, game.currentLevel);
    }

    @Test
    public void twoPlayerRoundEndsOnItsResultText() throws Exception {
        game = Phone.mainMenu();
        gameMode(1);
        Phone.await(() -> game.activeMenuId == 9, "the round menu");
        Phone.choose(0);
        Phone.await(() -> game.activeMenuId == 14 && game.controlsShown, "the controls text");
        // Set while the controls text is still shown; the test then expects the round's result
        // after one hole for each player.
        game.roundIndex = 2;
        Phone.press(Phone.RIGHT_SOFT);
        for (int player = 0; player < 2; player++) {
            // Each player first gets turn screen 10, which LEFT_SOFT dismisses; with hitCount 9 a
            // short 150 ms swing is the tenth stroke, and after both players it leads to state 6.
            Phone.await(() -> game.state == 10, "the player's turn");
            Phone.press(Phone.LEFT_SOFT);
            Phone.await(() -> game.state == 1, "the tee");
            game.hitCount = 9;
            PlayTest.shoot(game, false, 150);
        }
        Phone.await(() -> game.state == 6, "ten shots for both");
        Phone.press(Phone.LEFT_SOFT);
        Phone.await(() -> game.activeMenuId == 26, "the scorecard");
        assertEquals(10, game.player1Scores[game.currentLevel]);
        assertEquals(10, game.player2Scores[game.currentLevel]);
        Phone.press(Phone.LEFT_SOFT);
        Phone.await(() -> game.activeMenuId == 21, "the round's result");
        // The result text is picked by its first byte, compared with the first byte of string 170.
        assertEquals(GameCore.stringTable[170][0], game.textBuffer[0]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(() -> game.activeMenuId == 3, "the main menu");
    }

    @Test
    public void practicePlaysTheChosenHoleThenOffersItAgain() throws Exception {
        game = Phone.mainMenu();
        gameMode(2);
        Phone.await(() -> game.activeMenuId == 10, "the practice halves");
        // Row 1 opens the second half of the holes; key '4' picks its fourth hole, so currentLevel
        // is 9 + 4 - 1 = 12, and playMode 4 marks practice.
        Phone.choose(1);
        Phone.await(() -> game.activeMenuId == 11, "the hole list");
        Phone.press('4');
        startPlay();
        assertEquals(12, game.currentLevel);
        assertEquals(4, game.playMode);
        PlayTest.sinkFromTee(game);
        Phone.await(() -> game.activeMenuId == 26, "the scorecard");
        Phone.press(Phone.FIRE);
        // After the scorecard, question 14 offers the hole again, and yes (LEFT_SOFT) leads back
        // to the controls text on the same hole.
        Phone.await(() -> game.activeMenuId == 18 && game.question == 14, "the play again question");
        Phone.press(Phone.LEFT_SOFT);
        startPlay();
        assertEquals(12, game.currentLevel);
    }

    @Test
    public void holeMenuPlaysTheHoleAgainOrLeaves() throws Exception {
        game = Phone.mainMenu();
        game.playMode = 4;
        game.currentLevel = 5;
        // The result handler is called directly with practice mode and level 5 preset, and the
        // null command opens hole menu 23 without playing the hole first.
        game.handleResultTextCommand(null);
        assertEquals(23, game.activeMenuId);
        Phone.choose(0);
        startPlay();
        assertEquals(5, game.currentLevel);
        // Row 0 replays hole 5 alone: roundHoles[1] is the -1 end marker right after it.
        assertEquals(-1, game.roundHoles[1]);
        game.playMode = 4;
        game.handleResultTextCommand(null);
        Phone.choose(1);
        Phone.await(() -> game.activeMenuId == 3, "the main menu");
    }

    @Test
    public void inGameMenuReachesEveryRowAndComesBack() throws Exception {
        game = Phone.mainMenu();
        quickPlay(2);
        startPlay();
        // Screen that each in-game menu row opens: row 0 returns straight to play (24), row 1 the
        // scorecard, rows 2 and 3 yes/no questions, row 4 help and row 5 options.
        int[] opens = { 24, 26, 18, 18, 13, 4 };
        for (int row = 0; row < 6; row++) {
            Phone.press(Phone.RIGHT_SOFT);
            Phone.await(() -> game.activeMenuId == 25, "the in-game menu");
            assertTrue(game.inGameMenu);
            final int expected = opens[row];
            Phone.choose(row);
            Phone.await(() -> game.activeMenuId == expected, "row's screen");
            // Every screen other than play goes back to the in-game menu with RIGHT_SOFT
            // (questions take it as no), and a second RIGHT_SOFT closes that menu.
            if (expected != 24) {
                Phone.press(Phone.RIGHT_SOFT);
                Phone.await(() -> game.activeMenuId == 25, "the in-game menu after row");
                Phone.press(Phone.RIGHT_SOFT);
            }
            Phone.await(() -> game.activeMenuId == 24, "play again");
            assertFalse(game.inGameMenu);
            // State 1 after each round trip shows that no menu row moved the ball or cost a
            // stroke.
            assertEquals("the ball waits on the tee as before", 1, game.state);
        }
    }

    @Test
    public void confirmationsAnswerYesAndNo() throws Exception {
        game = Phone.mainMenu();
        Phone.choose(0);
        startPlay();
        // FIRE enters aiming (state 2) first, so that restarting the hole has a state to undo: yes
        // puts the ball back to state 1.
        Phone.press(Phone.FIRE);
        Phone.await(() -> game.state == 2, "aiming");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(2);
        Phone.await(() -> game.activeMenuId == 18 && game.question == 2, "restart hole?");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(() -> game.activeMenuId == 25, "the in-game menu after no");
        Phone.choose(2);
        Phone.await(() -> game.activeMenuId == 18, "restart hole?");
        Phone.press(Phone.LEFT_SOFT);
        Phone.await(() -> game.activeMenuId == 24 && game.state == 1, "the ball back on the tee");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(3);
        Phone.await(() -> game.activeMenuId == 18 && game.question == 4, "quit?");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(() -> game.activeMenuId == 25, "the in-game menu after no");
        Phone.choose(3);
        Phone.press(Phone.LEFT_SOFT);
        Phone.await(() -> game.activeMenuId == 3, "the main menu after yes");
        // Quitting with yes keeps the tour, so the main menu keeps the tourMainMenu table.
        assertSame("the tour is still in progress", FrameTables.tourMainMenu, game.menuEntries);
        // Row 1 with a tour in progress asks question 1 before a new tour; RIGHT_SOFT on the main
        // menu itself asks exit question 13.
        Phone.choose(1);
        Phone.await(() -> game.activeMenuId == 18 && game.question == 1, "new tour?");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(() -> game.activeMenuId == 3, "the main menu after no");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(() -> game.activeMenuId == 18 && game.question == 13, "exit?");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(() -> game.activeMenuId == 3, "the main menu after no");
        // running stays true after the no to exit.
        assertTrue(GameCore.running);
        Phone.choose(1);
        Phone.await(() -> game.activeMenuId == 18 && game.question == 1, "new tour?");
        Phone.press(Phone.LEFT_SOFT);
        startPlay();
        // Yes to a new tour starts over on hole 0, with tourHole 0.
        assertEquals(0, game.currentLevel);
        assertEquals(0, game.tourHole);
    }

    @Test
    public void exitFromTheMainMenuEndsTheMidlet() throws Exception {
        game = Phone.mainMenu();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(() -> game.activeMenuId == 18 && game.question == 13, "exit?");
        Phone.press(Phone.LEFT_SOFT);
        // Yes to exit ends MG's game loop thread and clears running.
        Phone.await(() -> !MG.thread.isAlive(), "the game loop to end");
        assertFalse(GameCore.running);
    }
}
