/*
 * Tests that option choices survive a save and reload, that pausing the app holds the game and
 * resuming returns to play, and that music goes through the media API while track 3 also vibrates.
 * Each test first reaches a known screen or level through the GameHarness helpers. It then sets
 * GameCanvas fields directly inside quiet(..) blocks. It puts back the settings it changed, so
 * later tests see the values they started with. The music test swaps the emulator's Device for a
 * proxy that records vibrate calls and forwards every call to the real device.
 */
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** Options kept in "options", pause and resume, music and vibration. */
public class SettingsLifecycleTest extends GameHarness {

    @Test
    public void optionTogglesAreKeptAcrossAStart() {
        toMainMenu();
        GameCanvas g = game();
        // The starting values are kept so the test can invert each one and later restore it.
        boolean music = g.musicOn, vibration = g.vibrationOn, tips = g.tipsOn;
        choose(24);
        waitState(21, 1000);
        // each setting is a pair of items (on, off) with one shown; fire swaps them
        choose(music ? 35 : 36);
        assertEquals(music ? 36 : 35, item());
        choose(vibration ? 37 : 38);
        choose(tips ? 39 : 40);
        assertEquals(!music, g.musicOn);
        assertEquals(!vibration, g.vibrationOn);
        assertEquals(!tips, g.tipsOn);
        press(LEFT_SOFT);                             // back: leaving the options saves them
        waitState(1, 1000);

        // Setting the fields back to their old values before loading proves that the flipped
        // values come from storage, not from memory.
        quiet(() -> {                                 // the next start: load step 1 and 3
            g.musicOn = music;
            g.vibrationOn = vibration;
            g.tipsOn = tips;
            g.loadOptions();
            g.runLoadStep(3);
        });
        assertEquals(!music, g.musicOn);
        assertEquals(!vibration, g.vibrationOn);
        assertEquals(!tips, g.tipsOn);
        choose(24);
        waitState(21, 1000);
        // The options list must now match the stored values, with item 41 following the three
        // setting pairs.
        assertEquals(asList(music ? 36 : 35, vibration ? 38 : 37, tips ? 40 : 39, 41), shown());

        // Stores the original settings again and returns to the main menu (state 1), so later
        // tests start from unchanged options.
        quiet(() -> {
            g.musicOn = music;
            g.vibrationOn = vibration;
            g.tipsOn = tips;
            g.saveOptions();
            g.runLoadStep(3);
            g.setState(1);
        });
    }

    @Test
    public void pauseHoldsTheGameAndStartResumesIt() throws Exception {
        startLevel(1);
        GameCanvas g = game();
        // MIDletAccess lets the test drive pauseApp and startApp the way the emulator itself
        // would.
        MIDletAccess phone = MIDletBridge.getMIDletAccess(GameMIDlet.getInstance());
        phone.pauseApp();
        assertEquals(15, g.state);
        press(LEFT_SOFT);                             // keys do nothing while paused
        assertEquals(15, g.state);
        phone.startApp();
        assertEquals(5, g.state);                     // back in play, not restarted
        press(LEFT_SOFT);
        waitState(22, 1000);                          // the in-game menu opens again
    }

    @Test
    public void musicPlaysThroughTheMediaApiAndTrackThreeVibrates() {
        toMainMenu();
        GameCanvas g = game();
        boolean music = g.musicOn, vibration = g.vibrationOn;
        List<Integer> vibrations = new ArrayList<>();
        Device phone = DeviceFactory.getDevice();
        // The proxy records the duration of each vibrate call and then passes every call on to the
        // saved real device.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class<?>[] {Device.class}, (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        vibrations.add((Integer) args[0]);
                    }
                    try {
                        return method.invoke(phone, args);
                    } catch (InvocationTargetException e) {
                        // Unwrapping the reflection wrapper lets callers see the device's own
                        // exception.
                        throw e.getCause();
                    }
                }));
        try {
            quiet(() -> {
                // each call stands for one frame: the loop clears musicPlaying every frame
                g.musicOn = true;
                g.vibrationOn = true;
                g.musicPlaying = false;
                g.playMusic(1);
                Player first = g.musicPlayers[1];
                assertNotNull(first);
                g.musicPlaying = false;
                g.playMusic(3);
                assertEquals(3, g.currentTrack);
                assertNull("the previous track is released", g.musicPlayers[1]);
                // Switching to another track must close the old player, not just drop the
                // reference to it.
                assertEquals(Player.CLOSED, first.getState());
                // Track 3 is the only one shown here to vibrate, for 500 each time it starts.
                assertEquals(asList(500), vibrations);
                g.stopMusic(3);
                assertNotEquals(Player.STARTED, g.musicPlayers[3].getState());

                g.musicOn = false;                    // music off: no player, no track change,
                g.musicPlayers[5] = null;             // yet vibration stays for track 3 alone
                g.musicPlaying = false;
                g.playMusic(5);
                assertNull(g.musicPlayers[5]);
                assertEquals(3, g.currentTrack);
                assertEquals(asList(500), vibrations);
                g.musicPlaying = false;
                g.playMusic(3);
                assertEquals(asList(500, 500), vibrations);
                g.vibrationOn = false;
                g.musicPlaying = false;
                g.playMusic(3);
                assertEquals(asList(500, 500), vibrations);
            });
        } finally {
            // The finally block restores the real device and the settings even when an assertion
            // fails.
            DeviceFactory.setDevice(phone);
            g.musicOn = music;
            g.vibrationOn = vibration;
        }
    }
}
