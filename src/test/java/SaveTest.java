/*
 * Checks that settings, statistics and an unfinished tour outlive a restart that keeps the record
 * store. It also checks that a damaged or short record falls back to the defaults, and that both
 * kinds of reset stay reset. Each test drives the phone through menu choices and key presses,
 * saves, restarts with restartKeepingData and then reads the fields of the new GameCore.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** What the record store keeps across two starts of the game. */
public class SaveTest {
    /**
     * The lambdas passed to Phone.await read this field, so it must be reassigned after every
     * restart or they would poll the old game.
     */
    static GameCore game;

    /**
     * The true argument asks Phone.restart to keep the stored data, and toMainMenu then brings the
     * fresh game to its main menu.
     */
    private static GameCore restartKeepingData() throws Exception {
        Phone.restart(true);
        return game = Phone.toMainMenu();
    }

    @Test
    public void optionsAndStatisticsSurviveARestart() throws Exception {
        game = Phone.mainMenu();
        game.holesPlayed = 5;
        game.holesInOne = 2;
        game.bestTour = -4;
        game.totalVsPar = 7;
        // Menu 3 opens the options (activeMenuId 4), and the four choices below change the
        // settings whose restored values are asserted after the restart.
        Phone.choose(3);
        Phone.await(() -> game.activeMenuId == 4, "the options");
        Phone.choose(1);
        Phone.choose(2);
        Phone.choose(3);
        Phone.choose(4);
        restartKeepingData();
        assertFalse(game.musicOn);
        assertTrue(game.soundOn);
        assertFalse(game.vibrationOn);
        assertFalse(game.hintsOn);
        assertEquals(1, game.avatarMode);
        assertEquals(5, game.holesPlayed);
        assertEquals(2, game.holesInOne);
        assertEquals(-4, game.bestTour);
        assertEquals(7, game.totalVsPar);
    }

    @Test
    public void aTourLeftOnAHoleResumesThereWithItsStrokes() throws Exception {
        game = Phone.mainMenu();
        Phone.choose(0);
        MenuTest.startPlay();
        // One stroke, then waiting for state 2, so the saved tour holds a ball at rest after
        // exactly one hit.
        PlayTest.shoot(game, false, 150);
        Phone.await(() -> game.state == 2, "the ball to stop");
        int x = game.posX, y = game.posY;
        restartKeepingData();
        // A tour in progress brings up the tour variant of the main menu, where choice 0 resumes
        // it.
        assertSame(FrameTables.tourMainMenu, game.menuEntries);
        Phone.choose(0);
        // The controls text is shown before play resumes, and the right soft key skips it.
        Phone.await(() -> game.activeMenuId == 14 && game.controlsShown, "the controls text");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(() -> game.activeMenuId == 24, "play");
        assertEquals(0, game.currentLevel);
        assertEquals(1, game.hitCount);
        assertEquals(2, game.state);
        assertEquals(x, game.posX);
        assertEquals(y, game.posY);
    }

    @Test
    public void aMissingOrDamagedRecordStartsWithTheDefaults() throws Exception {
        game = Phone.mainMenu();
        assertTrue(game.musicOn);
        // 200 is the default best tour that a missing or rejected record leaves in place.
        assertEquals(200, game.bestTour);
        game.musicOn = false;
        game.holesPlayed = 3;
        game.saveData();
        RecordStore store = RecordStore.openRecordStore("minigolf", false);
        byte[] record = store.getRecord(1);
        // Flipping bits in one byte must make the whole record be rejected; the music switch and
        // the hole count both return to their defaults.
        record[2] ^= 0x55;
        store.setRecord(1, record, 0, record.length);
        store.closeRecordStore();
        restartKeepingData();
        assertTrue(game.musicOn);
        assertEquals(0, game.holesPlayed);
        store = RecordStore.openRecordStore("minigolf", false);
        // A three-byte record is too short to hold the data and must also give the defaults.
        store.setRecord(1, new byte[] { 1, 2, 3 }, 0, 3);
        store.closeRecordStore();
        restartKeepingData();
        assertTrue(game.musicOn);
        assertEquals(200, game.bestTour);
    }

    @Test
    public void resetsAreKeptAfterARestart() throws Exception {
        game = Phone.mainMenu();
        game.holesPlayed = 9;
        game.bestTour = -2;
        Phone.choose(2);
        Phone.await(() -> game.activeMenuId == 12, "the statistics");
        // The statistics reset alone must zero the counters and bring the best tour back to 200
        // without touching the options.
        MenuTest.resetStatistics(true);
        restartKeepingData();
        assertEquals(0, game.holesPlayed);
        assertEquals(200, game.bestTour);
        Phone.choose(3);
        Phone.await(() -> game.activeMenuId == 4, "the options");
        // Hints are switched off here so that the full reset below can be seen to restore them.
        Phone.choose(3);
        assertFalse(game.hintsOn);
        Phone.choose(5);
        Phone.await(() -> game.activeMenuId == 18, "reset all data?");
        // The left soft key confirms "reset all data?", and the notice after it shows the reset
        // was made before the restart.
        Phone.press(Phone.LEFT_SOFT);
        Phone.await(() -> game.activeMenuId == 19, "the notice");
        restartKeepingData();
        assertTrue(game.hintsOn);
    }
}
