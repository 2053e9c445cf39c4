import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Music, effects and vibration. The phone here has no sound device, so the game's players are
 * observed through recording wrappers: they log each call the game makes and do nothing else.
 */
public class SoundTest {
    static GameCore game;
    /**
     * The game's own threads write to this list, so every read and write locks on it.
     */
    static final List<String> calls = new ArrayList<>();

    private static Player recording(String name) {
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] { Player.class },
                (proxy, method, args) -> {
                    synchronized (calls) {
                        calls.add(name + "." + method.getName());
                    }
                    // Player.getState returns an int, so every int-returning call reports
                    // PREFETCHED; long-returning calls get 0, and all others get null.
                    if (method.getReturnType() == int.class) {
                        return Player.PREFETCHED;
                    }
                    return method.getReturnType() == long.class ? (Object) 0L : null;
                });
    }

    /** Records music track i as "m<i>" and effect i as "s<i>". */
    private static void recordPlayers() {
        for (int i = 0; i < 6; i++) {
            game.musicPlayers[i] = recording("m" + i);
        }
        // The effect array is reached through Phone.get, and only slots 0, 1, 6, 7 and 8 are
        // replaced, so calls to any other effect are not logged.
        Player[] effects = Phone.get("sfxPlayers");
        for (int i : new int[] { 0, 1, 6, 7, 8 }) {
            effects[i] = recording("s" + i);
        }
        clear();
    }

    private static void recordVibration() {
        Device device = DeviceFactory.getDevice();
        // The device stays wrapped from one test to the next, so this check keeps a second wrapper
        // from being stacked on the first.
        if (!Proxy.isProxyClass(device.getClass())) {
            DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                    new Class<?>[] { Device.class }, (proxy, method, args) -> {
                        if (method.getName().equals("vibrate")) {
                            synchronized (calls) {
                                // The first argument of vibrate is logged with it, so a 250 and a
                                // 150 can be told apart.
                                calls.add("vibrate" + args[0]);
                            }
                        }
                        // Every call, vibrate included, is still passed on to the wrapped device.
                        return method.invoke(device, args);
                    }));
        }
    }

    private static void clear() {
        // The pause lets calls already in progress land before the list is emptied, so they are
        // not counted against the next step.
        Phone.pause(200);
        synchronized (calls) {
            calls.clear();
        }
    }

    private static boolean made(String call) {
        synchronized (calls) {
            return calls.contains(call);
        }
    }

    private static void awaitCall(String call) {
        // On a timeout the message shows the calls made so far.
        Phone.await(() -> made(call), call + " among " + calls);
    }

    @Test
    public void menuMusicCourseMusicAndTheResultJingleUnlessMusicIsOff() throws Exception {
        game = Phone.restart(false);
        recordPlayers();
        Phone.toMainMenu();
        awaitCall("m0.start");
        // After the menu track starts, loopingMusic holds its index 0.
        assertEquals(0, game.loopingMusic);
        clear();
        PlayTest.game = game;
        PlayTest.practise(13);
        awaitCall("m1.start");
        // Starting the course track must first stop the menu track.
        assertTrue(made("m0.stop"));
        PlayTest.sinkFromTee(game);
        Phone.await(() -> game.activeMenuId == 26, "the scorecard");
        awaitCall("m2.start");
        Phone.press(Phone.FIRE);
        Phone.await(() -> game.activeMenuId == 18, "play again?");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(() -> game.activeMenuId == 3, "the main menu");
        // The option chosen here must switch the music off, since neither the menu track nor the
        // course track may start after it.
        Phone.choose(3);
        Phone.choose(0);
        clear();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(() -> game.activeMenuId == 3, "the main menu");
        PlayTest.practise(13);
        Phone.pause(300);
        assertTrue(calls.toString(), !made("m0.start") && !made("m1.start"));
    }

    @Test
    public void strokeWallAndDropSoundsOnlyWithSoundOn() throws Exception {
        game = Phone.mainMenu();
        Phone.choose(3);
        Phone.choose(1);
        assertTrue(game.soundOn);
        Phone.press(Phone.RIGHT_SOFT);
        PlayTest.game = game;
        PlayTest.practise(13);
        recordPlayers();
        PlayTest.sinkFromTee(game);
        // Effect 8 plays while the ball goes in, and effect 0 plays once the scorecard is up.
        awaitCall("s8.start");
        Phone.await(() -> game.activeMenuId == 26, "the scorecard");
        awaitCall("s0.start");
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT_SOFT);
        MenuTest.startPlay();
        // New players are put in again because the game may have replaced them during the new
        // round.
        recordPlayers();
        PlayTest.shoot(game, true, 450);
        awaitCall("s1.start");
        // Sound is switched off while the ball is still rolling, and after a clear the next full
        // stroke must log no calls at all.
        game.soundOn = false;
        PlayTest.awaitRest();
        clear();
        PlayTest.shoot(game, false, 450);
        PlayTest.awaitRest();
        assertTrue(calls.toString(), calls.isEmpty());
    }

    @Test
    public void vibrationWhenSwitchedOnAndWhenTheBallIsLostUnlessOff() throws Exception {
        game = Phone.mainMenu();
        recordVibration();
        Phone.choose(3);
        Phone.choose(2);
        // Switching vibration on gives a 250 pulse at once.
        Phone.choose(2);
        awaitCall("vibrate250");
        Phone.press(Phone.RIGHT_SOFT);
        PlayTest.game = game;
        // On course 2 a shot from the tee loses the ball (state 8), and that gives a 150 pulse.
        PlayTest.practise(2);
        clear();
        PlayTest.sinkFromTee(game);
        Phone.await(() -> game.state == 8, "the ball-lost message");
        assertTrue(made("vibrate150"));
        game.vibrationOn = false;
        Phone.press(Phone.LEFT_SOFT);
        clear();
        PlayTest.sinkFromTee(game);
        Phone.await(() -> game.state == 8, "the ball-lost message");
        assertTrue(calls.toString(), calls.isEmpty());
    }

    @Test
    public void pausingThePhoneStopsTheMusicAndOpensTheMenuOnReturn() throws Exception {
        game = Phone.mainMenu();
        PlayTest.game = game;
        PlayTest.practise(13);
        recordPlayers();
        game.playMusic(1);
        awaitCall("m1.start");
        Phone.press(Phone.FIRE);
        Phone.await(() -> game.state == 2, "aiming");
        clear();
        MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        midlet.pauseApp();
        assertTrue(made("m1.stop"));
        // Pausing stops the looping track and sets loopingMusic to -1, yet the track starts again
        // once play resumes.
        assertEquals(-1, game.loopingMusic);
        midlet.startApp();
        // On return the game opens the in-game menu (activeMenuId 25) rather than resuming play,
        // and choice 0 goes back to play.
        Phone.await(() -> game.activeMenuId == 25, "the in-game menu");
        clear();
        Phone.choose(0);
        Phone.await(() -> game.activeMenuId == 24, "play");
        awaitCall("m1.start");
    }
}
