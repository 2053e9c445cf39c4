/*
 * Boots MG in MicroEmulator's headless phone, takes hold of its GameCore by reflection on MG's
 * static gameLoop field, and sends key events to the emulator display. press and hold queue the
 * events and then call settle, which blocks until the display's event thread has run them; await
 * polls a condition from the test thread every 20 ms. The static game field is replaced on each
 * restart, and choose, await, get and set all read it, so restart must run before any of them.
 */
import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MG in MicroEmulator's headless phone as the README does, with the record store on file
 * under user.home, and presses the phone's keys.
 */
final class Phone {
    /**
     * Negative codes for the arrows, fire and soft keys; digit keys are passed as their char
     * codes, such as '4'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static GameCore game;

    private Phone() {
    }

    /** A new start of the game; unless keepData, the record store is removed first. */
    static GameCore restart(boolean keepData) throws Exception {
        // A MIDlet still running from an earlier test is destroyed and given 300 ms to stop before
        // a new one starts in the same JVM.
        MIDlet running = MIDletBridge.getCurrentMIDlet();
        if (running != null) {
            ((MG) running).destroyApp(true);
            Thread.sleep(300);
        }
        if (!keepData) {
            // Removes the emulator's file record store under user.home/.microemulator, so options,
            // statistics and tours start over.
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        }
        Field loop = MG.class.getDeclaredField("gameLoop");
        loop.setAccessible(true);
        // The earlier value is kept so that a gameLoop left over from the last start, and not
        // replaced by this one, fails here.
        Object before = loop.get(null);
        Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "MG" });
        game = (GameCore) loop.get(null);
        if (game == null || game == before) {
            throw new AssertionError("MG did not create its GameCore");
        }
        return game;
    }

    /** A fresh game on the main menu, past the splash and the title screen. */
    static GameCore mainMenu() throws Exception {
        restart(false);
        return toMainMenu();
    }

    static GameCore toMainMenu() throws Exception {
        // The splash ignores keys for a while, so FIRE is pressed only once splashSkippable is
        // set.
        await(() -> game.splashSkippable, "the splash to accept a key");
        press(FIRE);
        await(() -> game.activeMenuId == 2, "the title screen");
        press(FIRE);
        await(() -> game.activeMenuId == 3, "the main menu");
        return game;
    }

    static void press(int key) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        display.keyReleased(key);
        // Releases right after pressing, then settle returns only once the display thread has
        // handled both events.
        settle(display);
    }

    /** Key events are queued to the display's event thread; waits until it has handled them. */
    private static void settle(DisplayAccess display) {
        CountDownLatch handled = new CountDownLatch(1);
        // callSerially runs after the events already queued, so the countdown marks them as
        // handled; the wait gives up after 5 s.
        display.getDisplay().callSerially(handled::countDown);
        try {
            handled.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Holds key down for millis, as a player keeps a key pressed. */
    static void hold(int key, long millis) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        // The test thread sleeps while the key stays down, so the game sees it held for about
        // millis.
        pause(millis);
        display.keyReleased(key);
        settle(display);
    }

    /** Presses DOWN until the cursor stands on row, then FIRE. */
    static void choose(int row) {
        // Only DOWN is pressed, so row must be one that moving down from the current cursor
        // reaches.
        while (game.cursorIndex != row) {
            press(DOWN);
        }
        press(FIRE);
    }

    static void await(BooleanSupplier condition, String what) {
        // 20 s limit per wait; the timeout message reports menu, screen and state to show where
        // the game stopped.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (menu " + game.activeMenuId
                        + ", screen " + game.currentScreen + ", state " + game.state + ")");
            }
            pause(20);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T get(String name) {
        try {
            Field field = GameCore.class.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(game);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(String name, Object value) {
        try {
            Field field = GameCore.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(game, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static String label(String command) {
        return ((Command) get(command)).getLabel();
    }

    private static void delete(File file) {
        // listFiles returns null for a plain file or a missing path, so delete goes depth first
        // over directories and ends on any path.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
