/*
 * Checks the rules that races rest on, calling MainPRG's methods straight on the running MIDlet at
 * its main menu, with no key presses. Each test either loads data, such as every track or a save
 * record, and checks the fields it fills, or writes scores, positions or best laps into the
 * arrays. It then runs a scoring, ranking or time-formatting method and compares the outcome with
 * worked values.
 */
package GP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the races rest on, run on the MIDlet that waits on its main menu. */
public class RulesTest {

    @Test
    public void everyShippedTrackLoadsWithItsPitStraightAndAClosedMap() throws Exception {
        MainPRG app = Game.start();
        // The ten track names sit at texts 61 to 70.
        assertEquals(10, app.trackCount);
        for (int track = 0; track < app.trackCount; track++) {
            String name = app.texts[61 + track];
            app.LoadTrack(name);
            // Every track needs a picture resource named after its track name.
            assertNotNull(name, getClass().getResourceAsStream("/pics/" + app.trackName + ".png"));
            assertTrue(name, app.skyColor != app.groundColor);
            int segments = app.segmentTotal;
            assertTrue(name, segments >= 40 && segments <= 150);
            // The 4000L literal makes the product a long: 150 segments times 4000 is already
            // 600000 before being multiplied by the steps per segment.
            assertEquals(segments * 4000L * app.stepsPerSegment, app.trackLength);
            int turn = 0;
            for (int seg = 0; seg < segments; seg++) {
                turn += app.trackCurve[seg];
                // The first 14 segments form the pit straight: no curve, and object 5 on the
                // right.
                if (seg < 14) {
                    assertEquals(name, 0, app.trackCurve[seg]);
                    assertEquals(name, 5, app.trackObjectRight[seg]);
                }
                assertTrue(name, app.trackWidth[seg] >= 0 && app.trackWidth[seg] <= 10);
            }
            // Whichever way a track turns, its curves add up to 36 in size.
            assertEquals(name, 36, Math.abs(turn));
            // the drawn map ends one step (two map units) from where it starts
            assertTrue(name, Math.abs(app.mapXs[segments - 1]) <= 3 && Math.abs(app.mapYs[segments - 1]) <= 3);
        }
    }

    @Test
    public void restoreGameReadsEveryFieldOfTheFixedWidthRecord() throws Exception {
        MainPRG app = Game.start();
        // Fields are fixed width: race count, race number, race index and player count take two
        // characters each. Each player's car id takes three, then a two-digit gears-and-throttle
        // pair per player ("10", "01", "11"), then five three-character scores (" 20", "  6", "
        // 18", "100", "  0").
        app.RestoreGame(" 3 2 9 3  4  0  2101011 20  6 18100  0");
        assertEquals(3, app.raceCount);
        assertEquals(2, app.raceNumber);
        assertEquals(9, app.raceIndex);
        assertEquals(3, app.humanCount);
        assertEquals(4, app.humanCarIds[1]);
        assertEquals(0, app.humanCarIds[2]);
        assertEquals(2, app.humanCarIds[3]);
        assertEquals(1, app.carAutoGears[4]);
        assertEquals(0, app.carAutoGears[0]);
        assertEquals(1, app.carAutoGears[2]);
        assertEquals(0, app.carAutoThrottle[4]);
        assertEquals(1, app.carAutoThrottle[0]);
        assertEquals(1, app.carAutoThrottle[2]);
        short[] scores = {20, 6, 18, 100, 0};
        for (int car = 0; car < 5; car++)
            assertEquals(scores[car], app.carScore[car]);
        // The player count is set back to 1, as the other tests on this shared MIDlet expect a
        // single player.
        app.humanCount = 1;
    }

    @Test
    public void updateScoresGivesTenEightSixFiveFourByPosition() throws Exception {
        MainPRG app = Game.start();
        short[] order = {3, 0, 4, 1, 2};
        for (int pos = 1; pos <= 5; pos++) {
            app.carAtPosition[pos] = order[pos - 1];
            app.carScore[order[pos - 1]] = 1;
        }
        // Position points 10, 8, 6, 5 and 4 are added to each car's score of 1, giving 11, 9, 7, 6
        // and 5.
        app.UpdateScores();
        short[] points = {11, 9, 7, 6, 5};
        for (int pos = 1; pos <= 5; pos++)
            assertEquals(points[pos - 1], app.carScore[order[pos - 1]]);
    }

    @Test
    public void computeRankingOrdersByScoreAndKeepsTiesInCarOrder() throws Exception {
        MainPRG app = Game.start();
        // Car 1 (20) is first and car 4 (13) second. Cars 0 and 2 tie on 5 and keep car order as
        // third and fourth, and car 3 (0) is last.
        short[] scores = {5, 20, 5, 0, 13};
        System.arraycopy(scores, 0, app.carScore, 0, 5);
        app.computeRanking();
        short[] positions = {3, 1, 4, 5, 2};
        for (int car = 0; car < 5; car++) {
            assertEquals(positions[car], app.carPosition[car]);
            assertEquals(car, app.carAtPosition[positions[car]]);
        }
    }

    @Test
    public void computeBestRankingOrdersByBestLapAndKeepsTiesInCarOrder() throws Exception {
        MainPRG app = Game.start();
        // The lowest best lap ranks first: car 4 (59000). Cars 1 and 3 tie on 59500 and rank
        // second and third in car order, then car 0 (61000), then car 2 (500000).
        long[] times = {61000, 59500, 500000, 59500, 59000};
        System.arraycopy(times, 0, app.carBestTime, 0, 5);
        app.computeBestRanking();
        short[] positions = {4, 2, 5, 3, 1};
        for (int car = 0; car < 5; car++) {
            assertEquals(positions[car], app.carPosition[car]);
            assertEquals(car, app.carAtPosition[positions[car]]);
        }
    }

    @Test
    public void convTimeShowsMinutesSecondsAndHundredths() throws Exception {
        MainPRG app = Game.start();
        // 83456 ms is 1 minute, 23 seconds and 456 ms; the hundredths are cut to 45, not rounded.
        assertEquals("1:23:45", app.ConvTime(83456L));
        assertEquals("0:05:07", app.ConvTime(5070L));
        assertEquals("8:20:00", app.ConvTime(500000L));
    }
}
