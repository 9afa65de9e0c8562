/*
 * Tests of the main menu, run on the one GP MIDlet that Game.start keeps running in this JVM. Each
 * test reaches the menu, drives it with Game.choose and Game.press as a player would, then reads
 * the MIDlet's and its canvas's fields to check the result. Since the MIDlet and its options carry
 * over from test to test, some tests first force an option to a known value, and some cycle an
 * option back to where it started.
 */
package GP;

import static GP.Game.CONTROLS;
import static GP.Game.DOWN;
import static GP.Game.EXIT;
import static GP.Game.FIRE;
import static GP.Game.LANGUAGE;
import static GP.Game.MINUTE;
import static GP.Game.PLAYERS;
import static GP.Game.SOUND;
import static GP.Game.choose;
import static GP.Game.press;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.GameCanvas;

public class MainMenuTest {
    /** New game, single race, first car on automatic gears, first track, into qualifying. */
    private static void enterQualifying(MainPRG app) throws Exception {
        // Mode 0 is a single race; FIRE on the track screen takes the first track, and FIRE on the
        // standings starts qualifying.
        Game.newGame(app, 0);
        press(app, "selectTrack", FIRE);
        press(app, "showStandings", FIRE);
        Game.waitAt(app, "MainGame", MINUTE);
    }

    /**
     * KEY_POUND during a session leaves the race, and the game returns to the main menu.
     */
    private static void leaveRace(MainPRG app) throws Exception {
        press(app, "MainGame", Canvas.KEY_POUND);
        Game.waitAt(app, "MainLoop", MINUTE);
    }

    /**
     * True if any player slot of the canvas holds a Player in the STARTED state; empty slots are
     * skipped.
     */
    private static boolean playing(GameCanvas cx) {
        for (Player player : cx.players)
            if (player != null && player.getState() == Player.STARTED)
                return true;
        return false;
    }

    @Test
    public void startsAtTheMainMenuWithTheTextsOfLanguageOne() throws Exception {
        MainPRG app = Game.start();
        // The main menu is only reached once loading has counted up to its total.
        assertEquals(app.loadTotal, app.loadDone);
        assertEquals("English", app.texts[0]);
        assertEquals("New game", app.texts[23]);
        assertEquals("GP", app.texts[87]);
    }

    @Test
    public void playersCycleFromOneToThree() throws Exception {
        MainPRG app = Game.start();
        // choose already presses FIRE once on the entry, so the count moves from 1 to 2; two more
        // presses go to 3 and then wrap to 1.
        choose(app, PLAYERS);
        assertEquals(2, app.humanCount);
        press(app, "MainLoop", FIRE);
        assertEquals(3, app.humanCount);
        press(app, "MainLoop", FIRE);
        assertEquals(1, app.humanCount);
    }

    @Test
    public void languageCyclesThroughTheFourTextFiles() throws Exception {
        MainPRG app = Game.start();
        String[] names = {"Italiano", "Deutsch", "Fran\u00e7ais", "English"};
        // The FIRE inside choose moves to the first file, Italiano; each later FIRE moves to the
        // next, and the fourth brings English back as language index 1.
        choose(app, LANGUAGE);
        for (int k = 0; k < names.length; k++) {
            if (k > 0)
                press(app, "MainLoop", FIRE);
            Game.waitAt(app, "MainLoop", MINUTE);
            assertEquals(names[k], app.texts[0]);
            // Every language file has 88 lines, one per entry of texts.
            assertEquals(88, app.Cx.lineCount);
        }
        assertEquals(1, app.langIndex);
        assertEquals("Load game", app.texts[79]);

        // lines ended by a bare line feed, and a last line with no line break, are read whole
        for (String file : new String[] {"/text/lf.txt", "/text/nobreak.txt"}) {
            String[] lines = new String[4];
            app.Cx.readPage(file, -1, -1, lines, 0, 1000);
            assertEquals(file, 3, app.Cx.lineCount);
            assertArrayEquals(file, new String[] {"one", "two", "three", null}, lines);
        }
        // a stream that hands over fewer bytes than asked for, as a packed resource can, gives the same lines
        app.Cx.openResource("/lang01.txt");
        // The wrapper caps each read(byte[]) at 100 bytes, so readLine must keep reading until it
        // has a whole line; all 88 lines of /lang01.txt must still match the English texts.
        app.Cx.inputStream = new FilterInputStream(app.Cx.inputStream) {
            public int read(byte[] buffer) throws IOException {
                return super.read(buffer, 0, 100);
            }
        };
        for (int k = 0; k < 88; k++)
            assertEquals(app.texts[k], app.Cx.readLine());
        app.Cx.closeResource();
    }

    @Test
    public void starShowsTheHelpOfTheLanguageAndFireOrPoundCloseIt() throws Exception {
        MainPRG app = Game.start();
        // The star key opens the help of the current language from the main menu.
        press(app, "MainLoop", Canvas.KEY_STAR);
        Game.waitAt(app, "showHelpText", MINUTE);
        int englishLines = app.Cx.lineCount;
        assertTrue(englishLines > 10);
        // DOWN is taken without leaving the help; KEY_NUM5 then closes it.
        press(app, "showHelpText", DOWN);
        press(app, "showHelpText", Canvas.KEY_NUM5);
        Game.waitAt(app, "MainLoop", MINUTE);

        // choose presses FIRE on the language entry, which switches from English to Italiano, so
        // the help is read from another file with a different line count.
        choose(app, LANGUAGE);
        press(app, "MainLoop", Canvas.KEY_STAR);
        Game.waitAt(app, "showHelpText", MINUTE);
        assertTrue(englishLines != app.Cx.lineCount);
        press(app, "showHelpText", Canvas.KEY_POUND);
        Game.waitAt(app, "MainLoop", MINUTE);
        // The marker still stands on the language entry: three presses go through Deutsch and
        // Français back to English for the tests that follow.
        for (int k = 0; k < 3; k++)
            press(app, "MainLoop", FIRE);
        assertEquals("English", app.texts[0]);
    }

    @Test
    public void soundPlaysOnGearChangesOnlyWhenOn() throws Exception {
        final MainPRG app = Game.start();
        final GameCanvas cx = app.Cx;
        // The option is toggled by choose, and the sound's state is not known in advance; one more
        // FIRE if it came on makes sure it ends off.
        choose(app, SOUND);
        if (cx.soundEnabled)
            press(app, "MainLoop", FIRE);
        assertFalse(cx.soundEnabled);
        enterQualifying(app);
        // The condition asserts on every poll that no player is playing. It holds accelerate until
        // the player's car is above gear 2.
        Game.hold(app, app.keyAccelerate, "a gear change", MINUTE, new Callable<Boolean>() {
            public Boolean call() {
                assertFalse(playing(cx));
                return app.carGear[app.playerCar] > 2;
            }
        });
        leaveRace(app);

        // A second toggle turns sound back on.
        choose(app, SOUND);
        assertTrue(cx.soundEnabled);
        enterQualifying(app);
        Game.hold(app, app.keyAccelerate, "a player to start", MINUTE, new Callable<Boolean>() {
            public Boolean call() {
                return playing(cx);
            }
        });
        leaveRace(app);
        // Leaving the race must stop every player.
        assertFalse(playing(cx));
        // the host closes a sound that plays to its end: a race's end stops it again and goes on
        cx.playSound(1, 1);
        Game.waitFor("the sound to end", MINUTE, new Callable<Boolean>() {
            public Boolean call() {
                return cx.players[1].getState() == Player.CLOSED;
            }
        });
        cx.stopPlayer(1);
    }

    @Test
    public void controlsRefuseReservedKeysAndTheChosenKeysDrive() throws Exception {
        final MainPRG app = Game.start();
        choose(app, CONTROLS);
        // KEY_NUM8 is refused with a message that FIRE dismisses, and so is KEY_STAR further on.
        // Only the accepted keys 1, 2 and 3 are taken, in order, as accelerate, steer left and
        // steer right.
        press(app, "SelectControls", Canvas.KEY_NUM8);
        press(app, "showMessage", FIRE);
        press(app, "SelectControls", Canvas.KEY_NUM1);
        press(app, "SelectControls", Canvas.KEY_STAR);
        press(app, "showMessage", FIRE);
        press(app, "SelectControls", Canvas.KEY_NUM2);
        press(app, "SelectControls", Canvas.KEY_NUM3);
        Game.waitAt(app, "MainLoop", MINUTE);
        assertEquals(Canvas.KEY_NUM1, app.keyAccelerate);
        assertEquals(Canvas.KEY_NUM2, app.keySteerLeft);
        assertEquals(Canvas.KEY_NUM3, app.keySteerRight);

        enterQualifying(app);
        // Each hold releases its key before the next starts, so steering is checked after
        // accelerating has stopped.
        Game.hold(app, Canvas.KEY_NUM1, "the car to drive on key 1", MINUTE, new Callable<Boolean>() {
            public Boolean call() {
                return app.carSpeed[app.playerCar] > 200;
            }
        });
        Game.hold(app, Canvas.KEY_NUM2, "key 2 to steer", MINUTE, new Callable<Boolean>() {
            public Boolean call() {
                return app.carSteer[app.playerCar] > 0;
            }
        });
        leaveRace(app);
        // Before the test ends, the controls are set again to keys 4, 5 and 6.
        choose(app, CONTROLS);
        press(app, "SelectControls", Canvas.KEY_NUM4);
        press(app, "SelectControls", Canvas.KEY_NUM5);
        press(app, "SelectControls", Canvas.KEY_NUM6);
        Game.waitAt(app, "MainLoop", MINUTE);
    }

    @Test
    public void exitStoresSoundAndKeysThatTheNextStartReadsBack() throws Exception {
        MainPRG app = Game.start();
        choose(app, SOUND);
        if (app.Cx.soundEnabled)
            press(app, "MainLoop", FIRE);
        choose(app, CONTROLS);
        press(app, "SelectControls", Canvas.KEY_NUM7);
        press(app, "SelectControls", Canvas.KEY_NUM0);
        press(app, "SelectControls", Canvas.KEY_NUM3);
        // EXIT is entry 7, but with the register entry skipped it lies six DOWN presses from the
        // top.
        choose(app, EXIT);
        Game.waitFor("GP to end", MINUTE, new Callable<Boolean>() {
            public Boolean call() {
                return !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof MainPRG);
            }
        });
        // OptionDB keeps each option as decimal text. Record 1 holds the sound flag, off here;
        // records 2 to 4 hold the key codes, and 55, 48 and 51 are Canvas.KEY_NUM7, KEY_NUM0 and
        // KEY_NUM3.
        RecordStore options = RecordStore.openRecordStore("OptionDB", false);
        assertEquals("0", new String(options.getRecord(1)));
        assertEquals("55", new String(options.getRecord(2)));
        assertEquals("48", new String(options.getRecord(3)));
        assertEquals("51", new String(options.getRecord(4)));
        options.closeRecordStore();

        // The restart runs in the same host with in-memory record stores, so the new start reads
        // back what Exit stored.
        app = Game.restart();
        assertFalse(app.Cx.soundEnabled);
        assertEquals(Canvas.KEY_NUM7, app.keyAccelerate);
        assertEquals(Canvas.KEY_NUM0, app.keySteerLeft);
        assertEquals(Canvas.KEY_NUM3, app.keySteerRight);
    }
}
