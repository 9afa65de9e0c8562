package GP;

import static GP.Game.FIRE;
import static GP.Game.LOAD_GAME;
import static GP.Game.MINUTE;
import static GP.Game.UP;
import static GP.Game.choose;
import static GP.Game.press;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RaceTest {

    /**
     * Drives the player's car through a session (1 qualifying, 2 race) until the game shows the standings after it:
     * accelerate held, steering back towards the middle of the road.
     */
    private static void drive(MainPRG app, int phase) throws Exception {
        Game.waitAt(app, "MainGame", MINUTE);
        assertEquals(phase, app.phase);
        // Each session gets at most 15 minutes.
        long end = System.currentTimeMillis() + 15 * MINUTE;
        app.Cx.keyPressed(app.keyAccelerate);
        while (!"showStandings".equals(Game.screen(app))) {
            assertTrue("the session to end", System.currentTimeMillis() < end);
            // the steering keys also choose on the screens after the session: let them go once it is over
            boolean driving = app.waitFrames < 100;
            int x = app.carX[app.playerCar];
            // Inside ±1500 of the middle, both steering keys are let go.
            steer(app, app.keySteerLeft, driving && x > 1500);
            steer(app, app.keySteerRight, driving && x < -1500);
            Thread.sleep(20);
        }
        // Released, so the key is not still down on the next screen.
        app.Cx.keyReleased(app.keyAccelerate);
    }

    private static void steer(MainPRG app, int key, boolean held) {
        if (held)
            app.Cx.keyPressed(key);
        else
            app.Cx.keyReleased(key);
    }

    /** From the track screen: qualifying and the race, to the podium; in the race the player's car drives or stands. */
    private static void race(MainPRG app, boolean driveRace) throws Exception {
        press(app, "selectTrack", FIRE);
        press(app, "showStandings", FIRE);
        drive(app, 1);
        press(app, "showStandings", FIRE);
        if (driveRace) {
            drive(app, 2);
        } else {
            // With the car standing, the race ends only when the others finish, so the wait is
            // long.
            Game.waitAt(app, "MainGame", MINUTE);
            Game.waitAt(app, "showStandings", 15 * MINUTE);
        }
        press(app, "showStandings", FIRE);
        Game.waitAt(app, "showResults", MINUTE);
    }

    /** The podium of a first race: every position holds the car placed there once, and the points go by position. */
    private static void assertEveryCarPlacedOnceWithPoints(MainPRG app) {
        // Points for positions 1 to 5. More than five cars would run past this array.
        short[] points = {10, 8, 6, 5, 4};
        for (int pos = 1; pos <= app.carCount; pos++) {
            // Positions start at 1. carAtPosition and carPosition must be inverses.
            assertEquals(pos, app.carPosition[app.carAtPosition[pos]]);
            assertEquals(points[pos - 1], app.carScore[app.carAtPosition[pos]]);
        }
    }

    @Test
    public void singleRaceRunsFromNewGameToTheFinalResults() throws Exception {
        MainPRG app = Game.start();
        Game.newGame(app, 0);
        assertEquals(1, app.raceCount);
        // The track list starts at texts[61], with the first track there.
        assertEquals(app.texts[61], app.trackPath);
        race(app, true);
        assertEveryCarPlacedOnceWithPoints(app);
        press(app, "showResults", FIRE);
        press(app, "showStandings", FIRE);
        Game.waitAt(app, "showResults", MINUTE);
        assertEquals(1, app.raceNumber);
        press(app, "showResults", FIRE);
        Game.waitAt(app, "MainLoop", MINUTE);
    }

    @Test
    public void championshipIsSavedAfterARaceAndLoadGameGoesOnWithTheNextTrack() throws Exception {
        MainPRG app = Game.start();
        Game.newGame(app, 1);
        // A championship runs every track once.
        assertEquals(app.trackCount, app.raceCount);
        assertEquals(app.texts[61], app.trackPath);
        race(app, true);
        press(app, "showResults", FIRE);
        press(app, "showStandings", FIRE);
        // the save screen: slot 1
        for (int k = 0; k < 3; k++)
            press(app, "LoadSaveGame", UP);
        short car = app.humanCarIds[1];
        // Copied, since carScore is replaced with a fresh array before the load.
        short[] scores = app.carScore.clone();
        press(app, "LoadSaveGame", FIRE);
        Game.waitAt(app, "selectTrack", MINUTE);
        assertEquals(app.texts[62], app.trackPath);
        RecordStore saves = RecordStore.openRecordStore("SaveDB", false);
        // Two-character fields: 10 races, race 1 done, track index 1 next, 1 human.
        assertTrue(new String(saves.getRecord(1)).startsWith("10 1 1 1"));
        saves.closeRecordStore();
        press(app, "selectTrack", Canvas.KEY_POUND);

        // Cleared so that the asserts after the load can only pass on what the load restored.
        app.raceNumber = 0;
        app.raceIndex = 0;
        app.carScore = new short[11];
        choose(app, LOAD_GAME);
        for (int k = 0; k < 3; k++)
            press(app, "LoadSaveGame", UP);
        press(app, "LoadSaveGame", FIRE);
        Game.waitAt(app, "selectTrack", MINUTE);
        assertEquals(app.texts[62], app.trackPath);
        assertEquals(1, app.raceNumber);
        assertEquals(car, app.humanCarIds[1]);
        // Automatic gears, as chosen in newGame.
        assertEquals(1, app.carAutoGears[car]);
        assertArrayEquals(scores, app.carScore);
        press(app, "selectTrack", FIRE);
        press(app, "showStandings", FIRE);
        Game.waitAt(app, "MainGame", MINUTE);
        assertEquals(car, app.playerCar);
        press(app, "MainGame", Canvas.KEY_POUND);
        Game.waitAt(app, "MainLoop", MINUTE);
    }

    @Test
    public void threeRandomRacesWrapAroundTheTrackList() throws Exception {
        MainPRG app = Game.start();
        Game.newGame(app, 2);
        assertEquals(3, app.raceCount);
        // as if the game had come to the last track: the next race is drawn from the start of the list
        app.raceIndex = app.trackCount - 1;
        // the player's car stands on the grid: it is still running when the race ends, and takes the last place
        race(app, false);
        // A car that never moves finishes last.
        assertEquals(app.carCount, app.carPosition[app.humanCarIds[1]]);
        assertEveryCarPlacedOnceWithPoints(app);
        press(app, "showResults", FIRE);
        press(app, "showStandings", FIRE);
        press(app, "LoadSaveGame", FIRE);
        Game.waitAt(app, "selectTrack", MINUTE);
        assertEquals(1, app.raceNumber);
        // The index wrapped to the start of the list rather than running past the last track (9).
        assertTrue(app.raceIndex >= 0 && app.raceIndex <= 6);
        assertEquals(app.texts[61 + app.raceIndex], app.trackPath);
        assertTrue(app.segmentTotal >= 40);
        press(app, "selectTrack", Canvas.KEY_POUND);
        Game.waitAt(app, "MainLoop", MINUTE);
    }

    @Test
    public void loadGameOnAnEmptySlotGoesBackToTheMainMenu() throws Exception {
        MainPRG app = Game.start();
        choose(app, LOAD_GAME);
        press(app, "LoadSaveGame", UP);
        press(app, "LoadSaveGame", UP);
        press(app, "LoadSaveGame", FIRE);
        Game.waitAt(app, "MainLoop", MINUTE);
        RecordStore saves = RecordStore.openRecordStore("SaveDB", false);
        assertEquals("2", new String(saves.getRecord(2)));
        saves.closeRecordStore();
    }
}
