/*
 * Runs a pseudo-3D racing game: startApp makes a GameCanvas the current display and starts one
 * thread whose run calls MainLoop, which loads assets, shows the main menu and passes a chosen
 * game to GameStruct. GameStruct runs a championship in which each race is a one-lap qualifying
 * phase (phase 1, humans driving in turn) followed by a race phase (phase 2) gridded by the
 * qualifying times. Each phase is one call to MainGame, whose frame loop ranks cars, moves them
 * with updateDriverInput and advanceCar, and draws road, cars and HUD from per-car windows of
 * upcoming road slices. State lives in public arrays indexed by car number or track segment.
 */
package GP;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * Serves as both the MIDlet and the Runnable of the game thread; every screen loop below runs on
 * that thread and blocks it until its screen is left.
 */
public class MainPRG extends MIDlet implements Runnable {
    /**
     * String table read from /lang0N.txt; code reads it by fixed index, e.g. texts[12 + car] for
     * driver names, texts[32 + car] for car names, texts[61 + raceIndex] for the track folder, and
     * texts[0] as the language name and help-file prefix.
     */
    public String texts[] = new String[100];
    /**
     * Slots 1 to 3 mirror records 1 to 3 of the SaveDB store; slot 0 is never touched.
     */
    public String saveSlots[] = new String[4];
    public Thread gameThread;
    /**
     * 1 once registered, 0 otherwise; with 0 the menus refuse the second game type, the second
     * save slot, cars other than 0 and tracks other than the first, and advanceCar hands a car to
     * computer control after its first lap.
     */
    public short keyMode = 1;
    /**
     * Added to the skill term in updateAi; GameStruct sets it before each race and updateLeader
     * recomputes it on every drawn frame from the best-placed human's rank.
     */
    public short aiLevel = 2;
    /**
     * Key codes for the three driving actions; MainLoop sets NUM4, NUM5 and NUM6 as defaults and
     * LoadSaveOption then replaces them with stored values.
     */
    public int keyAccelerate = 0;
    public int keySteerLeft = 0;
    public int keySteerRight = 0;
    /**
     * Drawn per race by randomRange(3); above 0 it sets the dark sky and the blinking red rear
     * lights, above 1 it adds rain streaks and lightning, and updateDriverInput divides a human's
     * turn rate by 10 + 2 * weather.
     */
    public short weather = 0;
    public short screenX, screenY;
    public String trackName = "";
    public int menuY = 0;
    public int skyColor = 0;
    public int groundColor = 0;
    /**
     * Index of the current track, 0 to trackCount - 1; selects texts[61 + raceIndex] as the track
     * folder and the trackRecord entries.
     */
    public int raceIndex = 0;
    /**
     * Each map segment spans this many 4000-unit steps, so a lap is segmentTotal * 4000 *
     * stepsPerSegment units long (see LoadTrack).
     */
    public int stepsPerSegment = 2;
    /**
     * Frames counted in MainGame after all humans, or all cars, have finished; at 100 the race
     * view stops drawing.
     */
    public int waitFrames = 0;
    /**
     * Races in the championship as returned by selectMenu: 1, trackCount or 3.
     */
    public int raceCount = 0;
    public short raceNumber = 0;
    public String trackPath = "";
    public short humanCount = 1;
    public short langIndex = 1;
    public short langCount = 4;
    public short trackCount = 10;
    /**
     * Car index for each player number 1 to 3; index 0 is unused, and entries beyond humanCount
     * keep whatever they last held, which LoadSaveGame still writes out.
     */
    public short humanCarIds[] = new short[10];
    /**
     * Per-track record lap time in milliseconds and the car credited with it, regenerated at
     * random by InitTracksData each time selectTrack runs.
     */
    public long trackRecordTime[] = new long[20];
    public short trackRecordCar[] = new short[20];
    /**
     * Per-segment track data read by LoadMap, one entry per map line, with room for 210 segments.
     */
    public short trackCurve[] = new short[210];
    public short trackSlope[] = new short[210];
    public short trackWidth[] = new short[210];
    public short trackObjectLeft[] = new short[210];
    public short trackObjectRight[] = new short[210];
    public short trackSideLeft[] = new short[210];
    public short trackSideRight[] = new short[210];
    /**
     * Smallest map coordinate found by PreTrackSub minus one, used to shift the outline onto the
     * screen; centerMapX and centerMapY hold the mean point and set the preview's view distance.
     */
    public short minMapX = 0;
    public short minMapY = 0;
    public short centerMapX = 0;
    public short centerMapY = 0;
    /**
     * Map outline points, one per segment at 1/50 of PreTrackSub's walk; entries from the segment
     * count up to 199 are zero, and Draw3DMap reads up to three entries past the last segment.
     */
    public short mapXs[] = new short[210];
    public short mapYs[] = new short[210];
    public short wallOffset = 0;
    /**
     * During DrawRoad, the next car drawCarIfVisible should try; carCount means no car is left.
     */
    public short leaderCar = 0;
    public short segmentTotal = 0;
    public long trackLength = 0L;
    /**
     * Car the view follows and the only one whose engine sounds play.
     */
    public short playerCar = 0;
    public short turnIndex = 1;
    /**
     * cameraX is lateral and cameraY lies on the same axis as carZ, the distance along the track.
     */
    public int cameraX;
    public int cameraY;
    /**
     * 0, 1 or 2; only mode 1 draws neither cockpit nor nose in drawCarHud, and only in mode 1 does
     * drawCarIfVisible draw the followed car itself.
     */
    public short cameraMode = 0;
    public short savedCameraMode = 0;
    /**
     * Frames left to show the camera-mode name; also debounces key 9 in MainGame.
     */
    public short flashTimer = 10;
    /**
     * Frames left to show the car card instead of lap data; also debounces key 8 in MainGame.
     */
    public short infoTimer = 0;
    /**
     * Hot-seat message timer: positive values count down the hand-over shown with texts[31],
     * negative ones the warning shown with texts[30]; MainGame moves it one step toward zero per
     * frame.
     */
    public short turnCountdown = 0;
    /**
     * Frames left in a hot-seat turn; reset to 1000 by MainGame and ChangeTurn.
     */
    public int turnTimer = 0;
    /**
     * Set to 50 after a best lap and to -50 after a slower lap, choosing which banner drawCarHud
     * shows until it reaches zero.
     */
    public short bannerTimer = 0;
    /**
     * Blink counter stepping 0, 2, ... 10; the loops treat values above 5 as the visible half.
     */
    public short animFrame = 0;
    public short camTurn = 1;
    /**
     * Curvature and slope of the followed car's slices summed over all nearer slices, written by
     * DrawRoad and read at index seg + 1 by drawCarIfVisible and drawObject so sprites bend with
     * the road.
     */
    public int segCurveSum[] = new int[15];
    public int segSlopeSum[] = new int[15];
    /**
     * Each car's window of road slices, index 0 nearest and segmentsVisible farthest: X curvature,
     * Y slope, Z road half-width, Tag and TagB the right and left objects, Side and SideB the
     * right and left roadside kinds. advanceCar shifts it one slice per 4000 units travelled.
     */
    public short carSegX[][] = new short[11][15];
    public short carSegY[][] = new short[11][15];
    public short carSegZ[][] = new short[11][15];
    public short carSegTag[][] = new short[11][15];
    public short carSegTagB[][] = new short[11][15];
    public short carSegSide[][] = new short[11][15];
    public short carSegSideB[][] = new short[11][15];
    /**
     * Screen position of each slice, written by DrawRoad's first pass and read by its second.
     */
    public short roadLeftX[] = new short[15];
    public short roadRightX[] = new short[15];
    public short roadLeftY[] = new short[15];
    public short roadRightY[] = new short[15];
    public short edgeLeftX[] = new short[15];
    public short edgeRightX[] = new short[15];
    public short edgeLeftY[] = new short[15];
    public short edgeRightY[] = new short[15];
    /**
     * Screen row of each slice projected 10000 units up; the three arrays always hold the same
     * value.
     */
    public short ribTopY[] = new short[15];
    public short ribMidY[] = new short[15];
    public short ribBottomY[] = new short[15];
    /**
     * Data of the map segment a car is in, loaded by advanceCar on entering a segment and eased
     * into the farthest slice step by step.
     */
    public short carNextCurve[] = new short[11];
    public short carNextSlope[] = new short[11];
    public short carNextHalfWidth[] = new short[11];
    public short carNextObjectRight[] = new short[11];
    public short carNextObjectLeft[] = new short[11];
    public short carNextSideRight[] = new short[11];
    public short carNextSideLeft[] = new short[11];
    /**
     * Per-gear tables, index 1 to 6: speed = rpm * gearSpeeds / 800, and gearRatios divides both
     * throttle gain and rpm decay, so low gears rev faster.
     */
    public short gearSpeeds[] = new short[7];
    public short gearRatios[] = new short[7];
    public String carNames[] = new String[11];
    public String driverNames[] = new String[11];
    /**
     * Pit box occupancy indexed by box: 0 when free, otherwise the occupying car index + 1.
     */
    public short boxFree[] = new short[11];
    /**
     * Offset inside a model's 30-slot image block used as the portrait in drawRaceInfo; InitCar
     * sets 28 for every car.
     */
    public short carModel[] = new short[11];
    public short carThrottleOn[] = new short[11];
    public short carCoastTime[] = new short[11];
    public short carSound[] = new short[11];
    /**
     * Camera mode each car was last viewed with, restored when the view switches to it.
     */
    public short carCameraMode[] = new short[11];
    /**
     * Fuel and tyre levels, 9000 when full; the Prev arrays are snapshots taken at the last lap
     * line and the Used arrays the amounts spent over the last lap.
     */
    public short fuelLevel[] = new short[11];
    public short tyreLevel[] = new short[11];
    public short fuelPrev[] = new short[11];
    public short tyrePrev[] = new short[11];
    public short fuelUsed[] = new short[11];
    public short tyreUsed[] = new short[11];
    public boolean needsPit[] = new boolean[11];
    public short carBoxIndex[] = new short[11];
    public short carStepsLeft[] = new short[11];
    /**
     * Player number while a human drives the car, 0 while updateAi drives it; allFinished sets
     * every entry to 1 when it returns true.
     */
    public short carRaceState[] = new short[11];
    /**
     * Player number owning the car, 0 for computer cars; unlike carRaceState it does not change
     * during a phase.
     */
    public short carPlayer[] = new short[11];
    public short carTrackSegment[] = new short[11];
    public short carBoxState[] = new short[11];
    /**
     * Live rank by carZ from computeGridOrder, 1 for the car farthest along.
     */
    public short carRank[] = new short[11];
    public short startPosition[] = new short[11];
    /**
     * Car at each live rank, the inverse of carRank; it has 12 entries so index carCount + 1 can
     * hold a sentinel.
     */
    public short rankOrder[] = new short[12];
    public short carDistance[] = new short[11];
    /**
     * Per-frame draw state for DrawRoad: 0 not yet tried, 1 tried but waiting for a nearer slice,
     * 2 handled.
     */
    public short carDone[] = new short[11];
    public short carSteer[] = new short[11];
    public short carSpeed[] = new short[11];
    public short carRpm[] = new short[11];
    public short carRpmSmooth[] = new short[11];
    public short carGear[] = new short[11];
    public short carShiftDir[] = new short[11];
    public short carAutoGears[] = new short[11];
    public short carAutoThrottle[] = new short[11];
    /**
     * Pit stop stage 0 to 5 run by updateDriverInput; pitTimerA and pitTimerB time the stages and
     * also raise the camera and spread the HUD wheels, pitAnim is the crew animation angle and
     * pitSlide the crew's horizontal slide.
     */
    public int pitStage[] = new int[11];
    public int pitTimerA[] = new int[11];
    public int pitTimerB[] = new int[11];
    public int pitAnim[] = new int[11];
    public int pitSlide[] = new int[11];
    public boolean carPitFlag[] = new boolean[11];
    public boolean carInPit[] = new boolean[11];
    public boolean carOnPitStraight[] = new boolean[11];
    public boolean carPitDone[] = new boolean[11];
    public short carShiftFlash[] = new short[11];
    public short carShiftTime[] = new short[11];
    public short carRpmFallTime[] = new short[11];
    /**
     * Final order: carPosition is each car's place and carAtPosition the car at each place,
     * counted from 1; every writer keeps the two as inverses.
     */
    public short carPosition[] = new short[11];
    public short carAtPosition[] = new short[11];
    /**
     * 1 when the car has finished; idle humans in qualifying are also set to 1 every frame.
     */
    public short carFinishedRace[] = new short[11];
    public short carScore[] = new short[11];
    /**
     * -1 before a car's first crossing of the line, because every car starts the phase just behind
     * it.
     */
    public short carLapDone[] = new short[11];
    public long carLapTime[] = new long[11];
    public long carBestTime[] = new long[11];
    public long carStartTime[] = new long[11];
    /**
     * Parity of the followed car's steps; DrawRoad alternates stripe colours by comparing seg % 2
     * with it.
     */
    public short carDirX[] = new short[11];
    public short carTargetX[] = new short[11];
    /**
     * carX is lateral position; carZ is distance along the track, starting near trackLength on the
     * grid and never wrapped, so gaps between cars are taken modulo trackLength; carZLast is the
     * part of the current 4000-unit step that advanceCar consumes.
     */
    public int carX[] = new int[11];
    public int carZ[] = new int[11];
    public int carZLast[] = new int[11];
    public short carModelId[] = new short[11];
    /**
     * Vertical wheel offsets: alternate 0 and 1 on the road and take random larger values near the
     * road edge, making the HUD wheels bounce.
     */
    public short carLeftWheel[] = new short[11];
    public short carRightWheel[] = new short[11];
    /**
     * Heading in fixed point, >> 8 gives degrees; clamped to plus or minus 15000.
     */
    public int carYaw[] = new int[11];
    public short objType[] = new short[11];
    /**
     * Stripe colour per model id 1 to 5, set in MainLoop.
     */
    public int carColor[] = new int[11];

    public short horizonY;
    /**
     * Number of cars in play; MainLoop sets 5, and the per-car arrays have room for 11.
     */
    public short carCount = 1;
    public short totalLaps = 1;
    /**
     * 0 while a track is chosen, 1 qualifying, 2 race, 3 championship standings; showStandings
     * titles use texts[5 + phase].
     */
    public short phase = 1;
    /**
     * Aid choice made in selectCar, copied into carAutoGears and carAutoThrottle of the player's
     * car.
     */
    public short autoGears = 0;
    public short autoThrottle = 0;
    public String phaseTitle = "";
    public String bestLapText;
    /**
     * Horizontal scroll of the background strip above the horizon.
     */
    public int roadOffset = 0;
    /**
     * Accumulated road slope under the followed car, clamped to plus or minus 1000; MainGame
     * shifts horizonY by it.
     */
    public int steerAngle = 0;
    /**
     * Index of the farthest road slice; slice arrays have 15 entries and slice seg + 1 is read, so
     * it must stay below 14.
     */
    public short segmentsVisible = 8;
    public short mapShiftX = 0;
    public short mapShiftY = 0;
    public short AuxHud = 1;
    public short MainYBoard = 0;
    /**
     * Base slot numbers in the image table: BaseOth for screens, BaseCar with 30 slots per car
     * model, BaseAcc for HUD and backgrounds, BaseObj with 15 slots per roadside object.
     */
    public short BaseAcc = 350;
    public short BaseCar = 50;
    public short BaseObj = 450;
    public short BaseOth = 0;

    public int nExec = 0;
    private Display display;

    public GameCanvas Cx;

    /**
     * Loading bar progress; drawLoadingBar increments loadDone and clamps it to loadTotal.
     */
    public short loadTotal = 0;
    public short loadDone = 0;
    /**
     * Grows by 5 per frame in MainGame up to 220; drawCarHud turns it into start lights and sets
     * startReady to 10 once it passes 200.
     */
    public int startLightTimer = 0;
    public short startReady = 0;

    public boolean raceOver = false;

    /**
     * Entry point of gameThread; the whole game runs inside this call.
     */
    public void run() {
        MainLoop();
    }

    /**
     * startApp can be called again after pauseApp, so the canvas and the thread are created only
     * on the first call while the display is set on every call.
     */
    public void startApp() {
        System.out.println("..StartApp");

        if (Cx == null) {
            display = Display.getDisplay(this);
            Cx = new GameCanvas(this);
            Cx.ensureAppCode("007");
        }

        // Any exception from setCurrent is ignored.
        try {
            display.setCurrent(Cx);
        } catch (Exception e) {
        }

        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    public void pauseApp() {
        System.out.println("..PauseApp");
    }

    /**
     * Ignores the unconditional flag and always reports destruction.
     */
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public static void quitApp() {
    }

    public void exitApp() {
        notifyDestroyed();
    }

    /**
     * Resets one car for the start of a phase or turn and puts it on the grid. The window,
     * next-segment data and step counters are reset first because the advanceCar loop below reads
     * them; that loop walks carZLast down in 4000-unit steps so slices and carTrackSegment match
     * the grid spot. Lap fields are reset only after the loop, so nothing it sets there survives.
     */
    public void InitCar(int carIdx) {
        // Half-width 8000 serves until real track data eases into the slices.
        for (int seg = 0; seg <= segmentsVisible; seg++) {
            carSegX[carIdx][seg] = 0;
            carSegY[carIdx][seg] = 0;
            carSegZ[carIdx][seg] = 8000;
            carSegTag[carIdx][seg] = 0;
            carSegTagB[carIdx][seg] = 0;
            carSegSide[carIdx][seg] = 0;
            carSegSideB[carIdx][seg] = 0;
        }

        carNextCurve[carIdx] = 0;
        carNextSlope[carIdx] = 0;
        carNextHalfWidth[carIdx] = 8000;
        carNextObjectRight[carIdx] = 0;
        carNextObjectLeft[carIdx] = 0;
        carNextSideRight[carIdx] = 0;
        carNextSideLeft[carIdx] = 0;
        carBoxIndex[carIdx] = 0;
        carStepsLeft[carIdx] = 0;
        carBoxState[carIdx] = 0;
        // Both levels start full at 9000; the two calls below set the snapshots to that value and
        // the last-lap usage to 0.
        fuelLevel[carIdx] = 9000;
        tyreLevel[carIdx] = 9000;
        carRaceState[carIdx] = 0;
        UpdateFuelTyre(carIdx);
        UpdateConsFuelTyre(carIdx);
        carSpeed[carIdx] = 0;
        pitStage[carIdx] = 0;
        pitTimerA[carIdx] = 0;
        pitTimerB[carIdx] = 0;
        carPitFlag[carIdx] = false;
        carInPit[carIdx] = false;
        carOnPitStraight[carIdx] = false;
        carPitDone[carIdx] = false;
        pitAnim[carIdx] = 0;
        pitSlide[carIdx] = 0;
        if (phase == 1) {
            // Qualifying: every car sits carCount * 4000 units before the line, 20000 with 5 cars,
            // one at a time on the road; startPosition counts down from 11 by index.
            carZ[carIdx] = (int) (-carCount * 4000 + trackLength);
            carX[carIdx] = 0;
            startPosition[carIdx] = (short) (11 - carIdx);
        }
        if (phase == 2) {
            // grid slots alternate left and right
            startPosition[carIdx] = carPosition[carIdx];
            // Example: startPosition 3 gives carZ = trackLength - 12000 and carX = (1 * 2 - 1) *
            // 3000 = +3000; position 2 gives trackLength - 8000 and -3000. carPosition is read
            // here from the previous ranking, which is why it is overwritten only further down.
            carZ[carIdx] = (int) (-startPosition[carIdx] * 4000 + trackLength);
            carX[carIdx] = 0 + ((startPosition[carIdx] % 2) * 2 - 1) * 3000;
        }
        carZLast[carIdx] = carZ[carIdx];
        carTrackSegment[carIdx] = 0;
        // advanceCar consumes a step only while carZLast is above 4000, so this loop runs until at
        // most one step remains.
        while (carZLast[carIdx] > 4000)
            advanceCar(carIdx);
        // Parity of whole steps to the grid spot, so the stripe pattern starts in step with the
        // position.
        carDirX[carIdx] = (short) GameCanvas.positiveMod(carZ[carIdx] / 4000, 2);
        carDistance[carIdx] = 0;
        carCoastTime[carIdx] = 0;
        carSound[carIdx] = 0;
        carZLast[carIdx] = 0;
        // Cars 0 to 4 get models 1 to 5, the blocks filled by LoadCar; car 5 would wrap back to
        // model 1.
        carModelId[carIdx] = (short) ((carIdx % 5) + 1);
        carLeftWheel[carIdx] = 0;
        carRightWheel[carIdx] = 0;
        carYaw[carIdx] = 0;
        carRpm[carIdx] = 0;
        carGear[carIdx] = 1;
        carShiftTime[carIdx] = 0;
        carRpmFallTime[carIdx] = 0;
        // The grid is before the line, so the first crossing in advanceCar makes this 0 and starts
        // lap timing.
        carLapDone[carIdx] = -1;
        carLapTime[carIdx] = 0L;
        carStartTime[carIdx] = System.currentTimeMillis();
        carFinishedRace[carIdx] = 0;
        // Default places follow the car index; the phase 2 start position has already been copied
        // above.
        carPosition[carIdx] = (short) (carIdx + 1);
        carAtPosition[carPosition[carIdx]] = (short) carIdx;
        driverNames[carIdx] = texts[carIdx + 12];
        carNames[carIdx] = texts[carIdx + 32];
        carModel[carIdx] = 28;
    }

    /**
     * Snapshots the current levels as the base for the next lap's usage.
     */
    public void UpdateFuelTyre(int carIdx) {
        fuelPrev[carIdx] = fuelLevel[carIdx];
        tyrePrev[carIdx] = tyreLevel[carIdx];
    }

    /**
     * Usage since the last snapshot; advanceCar calls this before UpdateFuelTyre, so it measures
     * the lap just ended. Example: snapshot 9000 and level 7600 give fuelUsed 1400.
     */
    public void UpdateConsFuelTyre(int carIdx) {
        fuelUsed[carIdx] = (short) (fuelPrev[carIdx] - fuelLevel[carIdx]);
        tyreUsed[carIdx] = (short) (tyrePrev[carIdx] - tyreLevel[carIdx]);
    }

    /**
     * Each object owns 15 image slots from BaseObj + objIdx * 15. Kind 0 fills frames 4 and 5, the
     * only frames drawObject picks for objType 0; any other kind fills frame 0, the only frame it
     * uses otherwise. Object 5 is the one DrawRoad draws on slices tagged 5 or 6.
     */
    public void LoadObj(int objIdx, String folder, int kind) {
        objType[objIdx] = (short) kind;
        if (kind == 0) {
            Cx.loadImage(BaseObj + objIdx * 15 + 4, folder + "/obj_09");
            Cx.loadImage(BaseObj + objIdx * 15 + 5, folder + "/obj_10");
            return;
        }
        Cx.loadImage(BaseObj + objIdx * 15 + 0, folder + "/obj_01");
    }

    /**
     * Car model blocks are 30 slots from BaseCar + carIdx * 30: offset 18 is the near body sprite
     * (frame 3 + 15 in drawCarIfVisible) and offset 28 the portrait that drawRaceInfo picks
     * through carModel = 28.
     */
    public void LoadCar(int carIdx, String folder) {
        Cx.loadImage(BaseCar + carIdx * 30 + 18, folder + "/CR_07");
        Cx.loadImage(BaseCar + carIdx * 30 + 28, folder + "/pilot_01");
    }

    /**
     * Fills block 9, which drawCarIfVisible uses for every car at frames 4 and 5 (offsets 19 and
     * 20); PutSilCar and the dashboards use its offsets 15 and 13 through BaseCar + 270.
     */
    public void LoadFar(int carIdx, String folder) {
        Cx.loadImage(BaseCar + carIdx * 30 + 13, folder + "/specdx");
        Cx.loadImage(BaseCar + carIdx * 30 + 15, folder + "/sil");
        Cx.loadImage(BaseCar + carIdx * 30 + 18, folder + "/CR_07");
        Cx.loadImage(BaseCar + carIdx * 30 + 19, folder + "/CR_09");
        Cx.loadImage(BaseCar + carIdx * 30 + 20, folder + "/CR_11");
    }

    /**
     * Wheel sprites go to slots BaseCar + 3 to 5, matching the frame numbers 3 to 5 that
     * drawCarIfVisible adds to BaseCar.
     */
    public void LoadWhl(String folder) {
        Cx.loadImage(BaseCar + 3, folder + "/wh_07");
        Cx.loadImage(BaseCar + 4, folder + "/wh_09");
        Cx.loadImage(BaseCar + 5, folder + "/wh_11");
    }

    /**
     * Runs on the game thread for the life of the app: sets up screen and tables, loads language,
     * sounds and images while advancing the loading bar, loops the main menu until exit, then
     * saves options and ends the MIDlet. Every game started from the menu runs nested inside this
     * loop through GameStruct.
     */
    public void MainLoop() {
        Cx.setFullScreenMode(true);
        Cx.repaint();
        Thread.yield();
        Cx.initScreen(128, 160);
        Cx.initTrigTables();
        // The language index becomes part of the file name, e.g. langIndex 2 reads /lang02.txt;
        // the menu's language entry repeats this call.
        Cx.readPage("/lang0" + langIndex + ".txt", -1, -1, texts, 0, Cx.bufferWidth << 1);
        // Default driving keys, replaced by LoadSaveOption(false) below when stored values parse.
        keyAccelerate = GameCanvas.KEY_NUM4;
        keySteerLeft = GameCanvas.KEY_NUM5;
        keySteerRight = GameCanvas.KEY_NUM6;
        Cx.clearKeys();
        Cx.active = true;
        Cx.clearScreen();
        Cx.flushFrame();

        Cx.loadImage(BaseOth + 2, "/pics/loading");
        // The bar shows loadDone / loadTotal, and drawLoadingBar clamps loadDone, so more than 15
        // calls leave it full.
        loadTotal = 15;
        loadDone = 0;
        drawLoadingBar();
        Cx.loadSound(1, "/sound/salita01.mid", "audio/midi");
        Cx.loadSound(2, "/sound/discesa01.mid", "audio/midi");
        Cx.playerPriorities[1] = 10;
        Cx.playerPriorities[2] = 10;
        Cx.soundEnabled = true;
        Cx.loadImage(BaseOth + 5, "/pics/wallpaper_01");
        Cx.loadImage(BaseAcc + 1, "/pics/car_01/wheel");
        drawLoadingBar();
        Cx.loadImage(BaseOth + 5, "/pics/wallpaper_01");
        Cx.loadImage(BaseAcc + 5, "/pics/car_01/signaloff");
        drawLoadingBar();
        Cx.loadImage(BaseAcc + 7, "/pics/car_01/revs");
        Cx.loadImage(BaseAcc + 8, "/pics/car_01/cockpit");
        drawLoadingBar();
        Cx.loadImage(BaseAcc + 14, "/pics/car_01/start");
        drawLoadingBar();
        Cx.loadImage(BaseAcc + 50, "/pics/sole");
        Cx.loadImage(BaseAcc + 51, "/pics/nuvolo");
        Cx.loadImage(BaseAcc + 52, "/pics/pioggia");
        Cx.loadImage(BaseAcc + 53, "/pics/cambio");
        Cx.loadImage(BaseAcc + 54, "/pics/acceleratore");
        drawLoadingBar();
        // Block 9 holds the distant and silhouette sprites shared by all cars.
        LoadFar(9, "/pics/ecar_01");
        drawLoadingBar();
        LoadCar(1, "/pics/ecar_01");
        carColor[1] = 15394529;
        drawLoadingBar();
        LoadCar(2, "/pics/ecar_02");
        carColor[2] = 14230295;
        drawLoadingBar();
        LoadCar(3, "/pics/ecar_03");
        carColor[3] = 1663768;
        drawLoadingBar();
        LoadCar(4, "/pics/ecar_04");
        carColor[4] = 13944129;
        drawLoadingBar();
        LoadCar(5, "/pics/ecar_05");
        carColor[5] = 7256784;
        drawLoadingBar();
        LoadWhl("/pics/wheel_01");
        drawLoadingBar();
        carCount = 5;
        segmentsVisible = 8;
        // Worked example of the tables: at 8000 rpm gear 1 gives speed 8000 * 48 / 800 = 480,
        // shown as 480 / 5 = 96 on the HUD, and gear 6 gives 2000.
        gearSpeeds[1] = 48;
        gearSpeeds[2] = 100;
        gearSpeeds[3] = 140;
        gearSpeeds[4] = 170;
        gearSpeeds[5] = 190;
        gearSpeeds[6] = 200;
        gearRatios[1] = 18;
        gearRatios[2] = 26;
        gearRatios[3] = 35;
        gearRatios[4] = 50;
        gearRatios[5] = 65;
        gearRatios[6] = 90;
        drawLoadingBar();
        LoadObj(1, "/pics/road_01/obj_01", 0);
        drawLoadingBar();
        LoadObj(5, "/pics/box_01", 0);
        drawLoadingBar();
        LoadObj(2, "/pics/road_01/obj_02", 0);
        drawLoadingBar();

        int exitFlag = 0;
        short selection = 0;
        short angle1 = 0;
        short angle2 = 90;
        short angle3 = 180;
        System.out.println("abcde");
        Cx.initialized = true | false & Cx.isRegistered();
        if (!Cx.initialized) {
            Cx.showAppCode();
        }
        if (Cx.initialized) {
            keyMode = 1;
        } else {
            keyMode = 0;
        }
        drawStripes(0, 0, 0);
        Cx.startTiming();
        Cx.setClip(Cx.clipX, Cx.clipY, Cx.bufferWidth, Cx.bufferHeight);
        // Loads the sound flag and keys from OptionDB, creating default records on first run.
        LoadSaveOption(false);
        menuY = 1;

        while (exitFlag == 0) {
            animFrame += 2;
            if (animFrame > 10)
                animFrame = 0;
            WallPaper(BaseOth + 5);
            menuY = 1;

            // Eight entries spaced bufferHeight / 7 - 2 apart, 20 pixels on a 160-high buffer;
            // entry 6 blinks only while unregistered and entry 7 sits 5 pixels higher.
            int lineStep = Cx.bufferHeight / 7 - 2;
            int textX = Cx.bufferWidth >> 2;

            Cx.drawText(0, textX, menuY + lineStep * 0, texts[23], 1);
            Cx.drawText(0, textX, menuY + lineStep * 1, texts[79], 1);
            Cx.drawText(0, textX, menuY + lineStep * 2, texts[25] + " " + humanCount, 1);

            if (Cx.soundEnabled) {
                Cx.drawText(0, textX, menuY + lineStep * 3, texts[26] + "(*)", 1);
            } else {
                Cx.drawText(0, textX, menuY + lineStep * 3, texts[26], 1);
            }

            Cx.drawText(0, textX, menuY + lineStep * 4, texts[27] + " " + texts[0], 1);
            Cx.drawText(0, textX, menuY + lineStep * 5, texts[28], 1);

            if ((animFrame > 5) & (keyMode == 0)) {
                Cx.drawText(0, textX, menuY + lineStep * 6, texts[22], 1);
            }

            Cx.drawText(1, textX, menuY + lineStep * 7 - 5, texts[29], 1);
            Cx.drawText(0, Cx.bufferWidth - 5, Cx.bufferHeight - Cx.fontHeight, texts[86], -1);
            Cx.drawText(0, Cx.bufferWidth - 2, 1 + lineStep * 0, texts[87], -1);

            // Three phases give the silhouette cars beside the selected entry a staggered sideways
            // wobble; one car is drawn per human player.
            angle1 = (short) GameCanvas.positiveMod(angle1 + 10, 360);
            angle2 = (short) GameCanvas.positiveMod(angle2 + 10, 360);
            angle3 = (short) GameCanvas.positiveMod(angle3 + 10, 360);

            if (humanCount > 2)
                PutSilCar(3, Cx.getSin(angle1) / 30 + textX - Cx.getBobWidth(BaseCar + 270 + 15) - 10, menuY - 1 + lineStep * selection + Cx.graphicsUnused);
            if (humanCount > 0)
                PutSilCar(1, Cx.getSin(angle3) / 30 + textX - Cx.getBobWidth(BaseCar + 270 + 15) - 6, menuY + 2 + lineStep * selection + Cx.graphicsUnused);
            if (humanCount > 1)
                PutSilCar(2, Cx.getSin(angle2) / 30 + textX - Cx.getBobWidth(BaseCar + 270 + 15) - 8, menuY + 4 + lineStep * selection + Cx.graphicsUnused);

            flushFrame();
            Cx.throttle(130);

            if (Cx.isUpPressed()) {
                Cx.resetKeys();
                // the register entry (6) is skipped once registered
                if ((--selection == 6) & (keyMode != 0))
                    selection--;
                if (selection < 0)
                    selection = 0;
            }
            // Down skips entry 6 the same way, so from 5 it lands on 7, the last entry.
            if (Cx.isDownPressed()) {
                Cx.resetKeys();
                if ((++selection == 6) & (keyMode != 0))
                    selection++;
                if (selection >= 8)
                    selection = 7;
            }

            if (Cx.isSelectPressed()) {
                Cx.resetKeys();
                // New game: after GameStruct returns, sound stops, race images are freed and the
                // loading image reloaded, because the new-game path of GameStruct drops its slot.
                if (selection == 0) {
                    GameStruct(true);
                    Cx.stopPlayer(1);
                    Cx.stopPlayer(2);
                    freeImages();
                    Cx.loadImage(BaseOth + 2, "/pics/loading");
                    drawStripes(0, 0, 0);
                    Cx.startTiming();
                }
                // Load game: the loading image slot is dropped only on the new-game path, so it is
                // not reloaded here.
                if (selection == 1) {
                    GameStruct(false);
                    Cx.stopPlayer(1);
                    Cx.stopPlayer(2);
                    freeImages();
                    drawStripes(0, 0, 0);
                    Cx.startTiming();
                }
                if (selection == 2) {
                    humanCount++;
                    if (humanCount > 3)
                        humanCount = 1;
                }
                if (selection == 3) {
                    Cx.soundEnabled = !Cx.soundEnabled;
                }
                // Cycles 1 to langCount and rereads texts at once so the menu redraws in the new
                // language.
                if (selection == 4) {
                    langIndex++;
                    if (langIndex > langCount)
                        langIndex = 1;
                    Cx.readPage("/lang0" + langIndex + ".txt", -1, -1, texts, 0, Cx.bufferWidth << 1);
                }
                if (selection == 5)
                    SelectControls();
                if ((selection == 6) & (keyMode == 0))
                    Register();
                if (selection == 7)
                    exitFlag = 1;
            }
            if (Cx.isKeyDown(GameCanvas.KEY_POUND))
                exitFlag = 1;

            // The help file name uses the first three characters of texts[0], e.g. a name starting
            // "Eng" gives /help_Eng.txt.
            if (Cx.isKeyDown(GameCanvas.KEY_STAR))
                showHelpText("/help_" + texts[0].substring(0, 3) + ".txt", 1);
        }

        // Options are written back only on a normal exit through # or the exit entry.
        LoadSaveOption(true);
        drawStripes(255, 255, 255);
        notifyDestroyed();
    }

    public void PutSilCar(int carIdx, int posX, int posY) {
        Cx.drawBob(BaseCar + 270 + 15, posX, posY);
        Cx.graphics.setColor(carColor[carIdx]);
        Cx.graphics.drawLine(posX + 6, posY + 2, posX + Cx.getBobWidth(BaseCar + 270 + 15) - 5, posY + 2);
    }

    /**
     * Shows a text file scrolling up one pixel per frame; rows are 13 pixels apart and the first
     * visible line advances every 14 frames, when scroll passes 13. firstLine starts at -2, so two
     * empty rows come first. Down keys jump ahead, up keys step back, and #, 5 or the listed
     * select codes leave; it also ends once the last lines have scrolled past. Mode 1 draws lines
     * left-aligned at x 8, other modes centred.
     */
    public final void showHelpText(String path, int mode) {
        int done = 0;
        String lines[] = new String[100];

        drawStripes(0, 0, 0);
        Cx.clearKeys();
        Cx.startTiming();
        Cx.readPage(path, -1, -1, lines, 0, Cx.bufferWidth - 12);
        int firstLine = -2;
        int scroll = 0;

        while (done == 0) {
            WallPaper(BaseOth + 5);

            int visible;
            // Rows that fit below a 40-pixel margin, at least 3; e.g. (160 - 40) / 13 = 9.
            if ((visible = (Cx.bufferHeight - 40) / 13) < 3)
                visible = 3;

            Cx.graphics.setColor(255, 255, 255);

            int row = 0;
            for (int line = firstLine; line < firstLine + visible + 2; line++) {
                row++;
                if ((line >= 0) & (line < Cx.lineCount)) {
                    if (mode == 1) {
                        Cx.drawText(0, 8, 10 + row * 13 - scroll, lines[line], 1);
                    } else {
                        Cx.drawText(0, Cx.bufferWidth >> 1, 10 + row * 13 - scroll, lines[line], 0);
                    }
                }
            }

            if (++scroll > 13) {
                scroll = 0;
                firstLine++;
                // Ends once the text has scrolled out: with lineCount 20 and 9 rows, when
                // firstLine reaches 13.
                if (firstLine >= Cx.lineCount - visible + 2)
                    done = 1;
            }

            // Jumps ahead: firstLine steps at once, bounded by lineCount - visible, and scroll is
            // set to a full row.
            if (Cx.isKeyDown(-2) | Cx.isKeyDown(GameCanvas.KEY_NUM8)) {
                scroll = 13;
                Cx.releaseKey(-2);
                Cx.releaseKey(GameCanvas.KEY_NUM8);
                if (firstLine < Cx.lineCount - visible)
                    firstLine++;
            }
            if (Cx.isKeyDown(-1) | Cx.isKeyDown(GameCanvas.KEY_NUM2)) {
                scroll = 0;
                Cx.releaseKey(-1);
                Cx.releaseKey(GameCanvas.KEY_NUM2);
                if (firstLine > 0)
                    firstLine--;
            }
            if (Cx.isKeyDown(GameCanvas.KEY_POUND) | Cx.isKeyDown(GameCanvas.KEY_NUM5) | Cx.isKeyDown(-5) | Cx.isKeyDown(32) | Cx.isKeyDown(-32) | Cx.isKeyDown(13)) {
                done = 1;
                Cx.clearKeys();
            }

            flushFrame();
            Cx.throttle(130);
        }

        Cx.loadImage(BaseAcc + 10, "/pics/menu.png");
        Cx.clearKeys();
        drawStripes(0, 0, 0);
    }

    public final void flushFrame() {
        Cx.flushFrame();
    }

    /**
     * Runs the registration step, then recomputes keyMode from the registered state so locked
     * entries open at once.
     */
    public void Register() {
        Cx.registerApp();
        Cx.initialized = Cx.isRegistered();
        if (Cx.initialized) {
            keyMode = 1;
        } else
            keyMode = 0;

        Cx.resetKeys();
        Cx.startTiming();
        Cx.active = true;
    }

    /**
     * Shows text centred on the wallpaper; with once true it draws a single frame and returns, as
     * before each LoadTrack and at a phase's end, otherwise it waits for select. Always returns 1.
     */
    public final short showMessage(String text, boolean once) {
        drawStripes(0, 0, 0);
        Cx.startTiming();
        boolean confirmed = false;
        Cx.resetKeys();

        do {
            WallPaper(BaseOth + 5);
            Cx.drawText(0, Cx.bufferWidth >> 1, (Cx.bufferHeight >> 1) - 5, text, 0);
            drawFrameLines();
            flushFrame();
            Cx.throttle(130);
            if (Cx.isSelectPressed()) {
                Cx.resetKeys();
                confirmed = true;
            }
        } while (!(confirmed | once));
        return 1;
    }

    /**
     * Game-type menu with three entries returning 1, trackCount or 3 races, or -1 on #; GameStruct
     * stores the result in raceCount. Entry 1 cannot be confirmed while keyMode is 0, and the loop
     * is only left through a return.
     */
    public final int selectMenu() {
        // On buffers over 120 pixels high the loading image is shown as a header and the entries
        // start below its height.
        if (Cx.bufferHeight > 120) {
            menuY = Cx.getBobHeight(BaseOth + 2);
        } else {
            menuY = 1;
        }

        int lineStep = (Cx.bufferHeight - menuY) / 5;
        int textX = Cx.bufferWidth >> 2;
        short angle1 = 0;
        short angle2 = 45;
        short angle3 = 90;
        short selection = 0;

        drawStripes(0, 0, 0);
        Cx.startTiming();
        int done = 0;
        Cx.resetKeys();

        while (done == 0) {
            // entry 1 is locked in the unregistered version
            boolean locked = (keyMode == 0) & (selection == 1);

            animFrame += 2;
            if (animFrame > 10)
                animFrame = 0;
            WallPaper(BaseOth + 5);

            if (Cx.bufferHeight > 120) {
                Cx.drawBobTopLeft(BaseOth + 2, Cx.bufferWidth >> 1, 18);
            }

            Cx.drawText(0, textX, menuY + 5 + lineStep * 1, texts[47], 1);
            Cx.drawText(0, textX, menuY + 5 + lineStep * 2, texts[48], 1);
            Cx.drawText(0, textX, menuY + 5 + lineStep * 3, texts[77], 1);

            angle1 = (short) GameCanvas.positiveMod(angle1 + 10, 360);
            angle2 = (short) GameCanvas.positiveMod(angle2 + 10, 360);
            angle3 = (short) GameCanvas.positiveMod(angle3 + 10, 360);

            if (humanCount > 2) {
                PutSilCar(3, Cx.getSin(angle1) / 30 + textX - Cx.getBobWidth(BaseCar + 270 + 15) - 10, menuY + 3 + lineStep * (selection + 1) + Cx.graphicsUnused);
            }
            if (humanCount > 0) {
                PutSilCar(1, Cx.getSin(angle3) / 30 + textX - Cx.getBobWidth(BaseCar + 270 + 15) - 6, menuY + 6 + lineStep * (selection + 1) + Cx.graphicsUnused);
            }
            if (humanCount > 1) {
                PutSilCar(2, Cx.getSin(angle2) / 30 + textX - Cx.getBobWidth(BaseCar + 270 + 15) - 8, menuY + 8 + lineStep * (selection + 1) + Cx.graphicsUnused);
            }
            if ((animFrame > 5) & locked) {
                Cx.drawText(0, Cx.bufferWidth >> 1, Cx.bufferHeight >> 1, texts[46], 0);
            }
            if ((animFrame > 5) & (keyMode == 0)) {
                Cx.drawText(0, Cx.bufferWidth >> 1, Cx.clipHeight - Cx.fontHeight, texts[54], 0);
            }
            flushFrame();
            Cx.throttle(130);

            if (Cx.isUpPressed()) {
                Cx.resetKeys();
                if (--selection < 0)
                    selection = 0;
            }
            if (Cx.isDownPressed()) {
                Cx.resetKeys();
                if (++selection >= 3)
                    selection = 2;
            }
            if (Cx.isKeyDown(GameCanvas.KEY_POUND)) {
                Cx.resetKeys();
                return -1;
            }
            if (Cx.isSelectPressed() & !locked) {
                done = 1;
                Cx.resetKeys();
                if (selection == 0) {
                    return 1;
                }
                if (selection == 1) {
                    return trackCount;
                }
                if (selection == 2) {
                    return 3;
                }
            }
        }
        return 1;
    }

    /**
     * Right-aligns value in exactly width characters: width - 1 spaces are prefixed and the last
     * width characters kept. NChars(7, 3) gives "  7"; a value wider than width loses its leading
     * digits, so NChars(1234, 3) gives "234".
     */
    public String NChars(int value, int width) {
        String padding = "";

        for (short k = 1; k < width; k++)
            padding += " ";

        String padded = padding + "" + value;

        return padded.substring(padded.length() - width, padded.length());
    }

    /**
     * Keeps four OptionDB records: 1 the sound flag ("1" or "0"), 2 to 4 the accelerate, left and
     * right key codes. Absent records are added with current values first so the ids exist. Saving
     * writes all four; loading parses them, and a NumberFormatException stops the remaining parses
     * while keeping values already set. Always returns 0.
     */
    public int LoadSaveOption(boolean save) {
        Cx.openStore("OptionDB");
        if (Cx.getRecord(1) == "") {
            Cx.addRecord("1");
        }
        if (Cx.getRecord(2) == "") {
            Cx.addRecord(Integer.toString(keyAccelerate));
        }
        if (Cx.getRecord(3) == "") {
            Cx.addRecord(Integer.toString(keySteerLeft));
        }
        if (Cx.getRecord(4) == "") {
            Cx.addRecord(Integer.toString(keySteerRight));
        }

        if (save) {
            if (Cx.soundEnabled) {
                Cx.setRecord("1", 1);
            } else {
                Cx.setRecord("0", 1);
            }
            Cx.setRecord(Integer.toString(keyAccelerate), 2);
            Cx.setRecord(Integer.toString(keySteerLeft), 3);
            Cx.setRecord(Integer.toString(keySteerRight), 4);
        } else {
            try {
                Cx.soundEnabled = Integer.parseInt(Cx.getRecord(1)) == 1;
                keyAccelerate = Integer.parseInt(Cx.getRecord(2));
                keySteerLeft = Integer.parseInt(Cx.getRecord(3));
                keySteerRight = Integer.parseInt(Cx.getRecord(4));
            } catch (NumberFormatException ex) {
            }
        }

        Cx.closeStore();
        return 0;
    }

    /**
     * Slot picker for saving or loading the championship in SaveDB records 1 to 3; the cursor
     * starts on the fourth, back entry. Empty records get placeholders "1", "2", "3". Returns 1
     * after a restore, 0 after a save or back; slot 2 is refused while keyMode is 0.
     */
    public int LoadSaveGame(boolean save, String title) {
        int lineStep = Cx.bufferHeight / 5;
        int textX = Cx.bufferWidth >> 2;
        short angle1 = 0;
        short angle2 = 45;
        short angle3 = 90;
        short selection = 3;

        drawStripes(0, 0, 0);
        Cx.startTiming();

        int done = 0;
        Cx.resetKeys();
        saveSlots[1] = "";
        saveSlots[2] = "";
        saveSlots[3] = "";

        Cx.openStore("SaveDB");
        saveSlots[1] = Cx.getRecord(1);
        saveSlots[2] = Cx.getRecord(2);
        saveSlots[3] = Cx.getRecord(3);

        if (saveSlots[1] == "") {
            Cx.addRecord("1");
        }
        if (saveSlots[2] == "") {
            Cx.addRecord("2");
        }
        if (saveSlots[3] == "") {
            Cx.addRecord("3");
        }

        // fixed-width record: races, race number, track, humans, cars, options, scores
        String record = NChars(raceCount, 2) + "" + NChars(raceNumber, 2) + "" + NChars(raceIndex, 2) + "" + NChars(humanCount, 2);
        // Layout, 23 fixed characters then 3 per car: 0-1 raceCount, 2-3 raceNumber, 4-5
        // raceIndex, 6-7 humanCount, 8-16 the three player car ids, 17-19 auto-gear flags, 20-22
        // auto-throttle flags. With 5 cars a record is 38 characters; each flag takes one
        // character, so flags must stay single digits.
        record = record + NChars(humanCarIds[1], 3) + "" + NChars(humanCarIds[2], 3) + "" + NChars(humanCarIds[3], 3);
        record = record + "" + carAutoGears[humanCarIds[1]] + "" + carAutoGears[humanCarIds[2]] + "" + carAutoGears[humanCarIds[3]];
        record = record + "" + carAutoThrottle[humanCarIds[1]] + "" + carAutoThrottle[humanCarIds[2]] + "" + carAutoThrottle[humanCarIds[3]];

        // The record is built on both paths; on load it is replaced by the stored one.
        for (short k = 0; k < carCount; k++) {
            record += NChars(carScore[k], 3);
        }
        while (done == 0) {
            boolean locked = (keyMode == 0) & (selection == 1);

            animFrame += 2;
            if (animFrame > 10)
                animFrame = 0;
            WallPaper(BaseOth + 5);
            drawFrameLines();

            Cx.drawText(0, Cx.clipX + 10, 0, title, 1);
            Cx.drawText(0, textX, Cx.clipY + menuY + 15 + lineStep * 0, texts[80] + " 1", 1);
            Cx.drawText(0, textX, Cx.clipY + menuY + 15 + lineStep * 1, texts[80] + " 2", 1);
            Cx.drawText(0, textX, Cx.clipY + menuY + 15 + lineStep * 2, texts[80] + " 3", 1);
            Cx.drawText(0, textX, Cx.clipY + menuY + 15 + lineStep * 3, texts[29], 1);

            angle1 = (short) GameCanvas.positiveMod(angle1 + 10, 360);
            angle2 = (short) GameCanvas.positiveMod(angle2 + 10, 360);
            angle3 = (short) GameCanvas.positiveMod(angle3 + 10, 360);

            if (humanCount > 2) {
                PutSilCar(3, Cx.getSin(angle1) / 30 + textX - Cx.getBobWidth(BaseCar + 270 + 15) - 10, Cx.clipY + menuY + 14 + lineStep * selection);
            }
            if (humanCount > 0) {
                PutSilCar(1, Cx.getSin(angle3) / 30 + textX - Cx.getBobWidth(BaseCar + 270 + 15) - 6, Cx.clipY + menuY + 17 + lineStep * selection);
            }
            if (humanCount > 1) {
                PutSilCar(2, Cx.getSin(angle2) / 30 + textX - Cx.getBobWidth(BaseCar + 270 + 15) - 8, Cx.clipY + menuY + 19 + lineStep * selection);
            }

            Cx.flushFrame();
            Cx.throttle(130);

            if (Cx.isUpPressed()) {
                Cx.resetKeys();
                if (--selection < 0)
                    selection = 0;
            }
            if (Cx.isDownPressed()) {
                Cx.resetKeys();
                if (++selection >= 4)
                    selection = 3;
            }
            if (Cx.isSelectPressed() & !locked) {
                done = 1;
                Cx.resetKeys();
                // A save writes the slot, then continue ends the loop because done is already 1,
                // falling through to the 0 return.
                if (selection != 3) {
                    if (save) {
                        saveSlots[selection + 1] = record;
                        Cx.setRecord(saveSlots[selection + 1], selection + 1);
                        record = Cx.getRecord(selection + 1);
                        continue;
                    }
                    // Placeholders are one character long, so only a real save restores.
                    if ((record = Cx.getRecord(selection + 1)).length() > 2) {
                        RestoreGame(record);
                        Cx.closeStore();
                        return 1;
                    }
                }
            }
        }

        Cx.closeStore();
        return 0;
    }

    /**
     * Removes every space, not only leading ones; NChars pads with spaces, so this recovers the
     * digits, e.g. " 7" becomes "7".
     */
    public String Trim(String text) {
        String result = "";

        for (short k = 0; k < text.length(); k++) {
            char ch;
            if ((ch = text.charAt(k)) != ' ') {
                result += ch;
            }
        }

        return result;
    }

    /**
     * Parses the layout written by LoadSaveGame. Scores are read for the current carCount, so the
     * record must come from a game with the same number of cars, and a malformed field throws
     * NumberFormatException to the caller. Player car ids are restored before the flags that are
     * indexed by them.
     */
    public void RestoreGame(String record) {
        raceCount = Integer.parseInt(Trim(record.substring(0, 2)));
        raceNumber = (short) Integer.parseInt(Trim(record.substring(2, 4)));
        raceIndex = Integer.parseInt(Trim(record.substring(4, 6)));
        humanCount = (short) Integer.parseInt(Trim(record.substring(6, 8)));
        humanCarIds[1] = (short) Integer.parseInt(Trim(record.substring(8, 11)));
        humanCarIds[2] = (short) Integer.parseInt(Trim(record.substring(11, 14)));
        humanCarIds[3] = (short) Integer.parseInt(Trim(record.substring(14, 17)));
        carAutoGears[humanCarIds[1]] = (short) Integer.parseInt(Trim(record.substring(17, 18)));
        carAutoGears[humanCarIds[2]] = (short) Integer.parseInt(Trim(record.substring(18, 19)));
        carAutoGears[humanCarIds[3]] = (short) Integer.parseInt(Trim(record.substring(19, 20)));
        carAutoThrottle[humanCarIds[1]] = (short) Integer.parseInt(Trim(record.substring(20, 21)));
        carAutoThrottle[humanCarIds[2]] = (short) Integer.parseInt(Trim(record.substring(21, 22)));
        carAutoThrottle[humanCarIds[3]] = (short) Integer.parseInt(Trim(record.substring(22, 23)));

        for (short k = 0; k < carCount; k++) {
            carScore[k] = (short) Integer.parseInt(Trim(record.substring(23 + k * 3, 23 + (k + 1) * 3)));
        }
    }

    /**
     * Asks for the accelerate, left and right keys in turn. Each key is first set to KEY_NUM8,
     * which UsedKeys rejects, so each prompt loop runs at least once and repeats until a key other
     * than 8, 9, # and * is pressed; MainGame uses those four for switching car, camera, quitting
     * and pausing.
     */
    public void SelectControls() {
        drawStripes(0, 0, 0);
        Cx.startTiming();
        Cx.resetKeys();
        keyAccelerate = GameCanvas.KEY_NUM8;

        while (UsedKeys(keyAccelerate)) {
            Cx.startTiming();
            WallPaper(BaseOth + 5);
            Cx.drawText(0, Cx.clipX + 10, Cx.clipY + 30 - 15, texts[55], 1);
            Cx.drawText(0, Cx.clipX + 10, Cx.clipY + Cx.bufferHeight / 3, texts[56], 1);
            Cx.drawText(0, Cx.clipX + 10, Cx.clipY + Cx.bufferHeight / 3 + 20, texts[43], 1);
            drawFrameLines();
            Cx.flushFrame();
            Cx.throttle(130);
            keyAccelerate = Cx.waitForKey();
            if (UsedKeys(keyAccelerate)) {
                showMessage(texts[57], false);
            }
        }
        Cx.resetKeys();
        keySteerLeft = GameCanvas.KEY_NUM8;

        while (UsedKeys(keySteerLeft)) {
            Cx.startTiming();
            WallPaper(BaseOth + 5);
            Cx.drawText(0, Cx.clipX + 10, Cx.clipY + 30 - 15, texts[55], 1);
            Cx.drawText(0, Cx.clipX + 10, Cx.clipY + Cx.bufferHeight / 3, texts[56], 1);
            Cx.drawText(0, Cx.clipX + 10, Cx.clipY + Cx.bufferHeight / 3 + 20, texts[45], 1);
            drawFrameLines();
            Cx.flushFrame();
            Cx.throttle(130);
            keySteerLeft = Cx.waitForKey();
            if (UsedKeys(keySteerLeft)) {
                showMessage(texts[57], false);
            }
        }
        Cx.resetKeys();
        keySteerRight = GameCanvas.KEY_NUM8;

        while (UsedKeys(keySteerRight)) {
            Cx.startTiming();
            WallPaper(BaseOth + 5);
            Cx.drawText(0, Cx.clipX + 10, Cx.clipY + 30 - 15, texts[55], 1);
            Cx.drawText(0, Cx.clipX + 10, Cx.clipY + Cx.bufferHeight / 3, texts[56], 1);
            Cx.drawText(0, Cx.clipX + 10, Cx.clipY + Cx.bufferHeight / 3 + 20, texts[44], 1);
            drawFrameLines();
            Cx.flushFrame();
            Cx.throttle(130);
            keySteerRight = Cx.waitForKey();
            if (UsedKeys(keySteerRight)) {
                showMessage(texts[57], false);
            }
        }
        Cx.resetKeys();
    }

    public boolean UsedKeys(int key) {
        return key == GameCanvas.KEY_NUM8 | key == GameCanvas.KEY_NUM9 | key == GameCanvas.KEY_POUND | key == GameCanvas.KEY_STAR;
    }

    /**
     * Runs one championship from setup to final results. It clears per-car aids, best times and
     * human control, then either restores a save, resuming at the saved raceNumber, or asks for
     * the game type and one car per player. Each race: track and weather, qualifying turns,
     * standings, race, points and standings, next track and, in multi-race games, a save. A -10000
     * or -1 from any screen returns straight to the main menu.
     */
    public void GameStruct(boolean isNewGame) {
        drawStripes(0, 0, 0);
        Cx.startTiming();

        for (short k = 0; k < carCount; k++) {
            carCameraMode[k] = 0;
            carAutoGears[k] = 0;
            carAutoThrottle[k] = 0;
        }
        ResetBestTime();
        InitCars();

        for (short k = 0; k < carCount; k++) {
            carRaceState[k] = 0;
            carPlayer[k] = carRaceState[k];
        }
        int loaded = 0;
        // Load path: a back or empty slot gives 0 and leaves; a restore gives 1 with raceCount,
        // raceNumber and players taken from the record.
        if (!isNewGame && (loaded = LoadSaveGame(false, texts[79])) == 0)
            return;

        if (loaded == 1) {
            for (int player = 1; player <= humanCount; player++) {
                carRaceState[humanCarIds[player]] = (short) player;
                carPlayer[humanCarIds[player]] = (short) player;
            }
        } else {
            raceCount = selectMenu();
            if (raceCount == -1)
                return;

            // The loading image slot is dropped here to free memory; MainLoop reloads it after a
            // new game.
            Cx.bobImages[BaseOth + 2] = null;
            System.gc();
            ResetScores();
            // Cars are picked one player at a time and owned at once, so selectCar skips cars
            // chosen by earlier players.
            for (int player = 1; player <= humanCount; player++) {
                short car;
                if ((car = selectCar(texts[24] + " " + player)) == -10000)
                    return;

                humanCarIds[player] = (short) car;
                carRaceState[humanCarIds[player]] = (short) player;
                carPlayer[humanCarIds[player]] = (short) player;
                carAutoGears[humanCarIds[player]] = autoGears;
                carAutoThrottle[humanCarIds[player]] = autoThrottle;
            }
            raceIndex = 0;
            // The three-race game starts on a random track and steps randomly onward after each
            // race.
            if (raceCount == 3) {
                raceIndex = Cx.randomRange(4L);
            }
            raceNumber = 0;
        }
        while (raceNumber < raceCount) {
            aiLevel = (short) (3 + GameCanvas.positiveMod(raceCount, 1));
            phase = 0;
            weather = (short) Cx.randomRange(3L);
            // Only a single-race game lets the player change track; otherwise raceIndex decides.
            if (selectTrack(raceCount == 1) == -10000)
                return;

            // qualifying: each human drives alone
            InitCars();
            showStandings(texts[5 + phase]);
            phaseTitle = texts[5 + phase];
            // Qualifying is one timed lap per human; best times are reset once here and not per
            // turn, and InitCars leaves carBestTime alone, so each human's lap survives the later
            // turns.
            totalLaps = 1;
            phase = 1;
            ResetBestTime();
            turnIndex = 1;
            while (turnIndex <= humanCount) {
                InitCars();
                playerCar = humanCarIds[turnIndex];
                carRaceState[humanCarIds[turnIndex]] = carPlayer[humanCarIds[turnIndex]];
                if (MainGame() == -10000) {
                    return;
                }
                turnIndex++;
            }
            // Grid order from best laps becomes carPosition, which InitCar reads in phase 2 to
            // place the cars.
            computeBestRanking();
            showStandings(texts[5 + phase]);
            phaseTitle = texts[5 + phase];

            // race
            totalLaps = (short) (4 + humanCount);
            // Race length is 4 + humanCount laps, e.g. 6 with two players.
            phase = 2;
            InitCars();
            ResetBestTime();
            // Control starts with the human placed highest on the grid.
            turnIndex = (short) FirstHumanPlayer();
            playerCar = humanCarIds[turnIndex];
            carRaceState[humanCarIds[turnIndex]] = carPlayer[humanCarIds[turnIndex]];
            if (MainGame() == -10000)
                return;

            showStandings(texts[5 + phase]);
            phaseTitle = texts[5 + phase];
            // Points are given by race order first; computeRanking then reorders carPosition by
            // total points for the standings.
            UpdateScores();
            showResults(texts[50], 3);
            computeRanking();
            phase = 3;
            showStandings(texts[5 + phase]);
            phaseTitle = texts[5 + phase];
            raceNumber++;

            if (raceCount == 3) {
                // Example with 10 tracks: from track 7 with a random 4 the next is (7 + 1 + 4) %
                // 10 = 2.
                raceIndex = (raceIndex + 1 + Cx.randomRange(6L)) % trackCount;
            } else {
                raceIndex++;
            }
            // After each race of a multi-race game the player is offered a save.
            if ((raceNumber > 0) & (raceCount > 1)) {
                LoadSaveGame(true, texts[78]);
            }
        }

        showResults(texts[49] + " " + texts[48], 1);
    }

    /**
     * Finds the lowest carPosition among cars owned by a player and returns that player's number;
     * carAtPosition must be the inverse of carPosition.
     */
    public int FirstHumanPlayer() {
        short bestPosition = 100;

        for (int car = 0; car < carCount; car++) {
            if ((carPosition[car] < bestPosition) & (carPlayer[car] != 0)) {
                bestPosition = carPosition[car];
            }
        }
        return PlayerOnCar(carAtPosition[bestPosition]);
    }

    /**
     * Player number owning car, or 1 when no player owns it.
     */
    public int PlayerOnCar(short car) {
        for (short player = 1; player <= humanCount; player++) {
            if (humanCarIds[player] == car) {
                return player;
            }
        }
        return 1;
    }

    public void ResetScores() {
        for (short k = 0; k < carCount; k++) {
            carScore[k] = 0;
        }
    }

    /**
     * 500000 ms shows as 8:20:00 in ConvTime; any lap under it replaces it as the best.
     */
    public void ResetBestTime() {
        for (short k = 0; k < carCount; k++) {
            carBestTime[k] = 500000L;
        }
    }

    /**
     * Awards 10, 8, 6, 5, 4, 3, 2 and 1 points to places 1 to 8, each only when that many cars
     * race; carAtPosition must hold the finished order.
     */
    public void UpdateScores() {
        if (carCount > 0) {
            carScore[carAtPosition[1]] += 10;
        }
        if (carCount > 1) {
            carScore[carAtPosition[2]] += 8;
        }
        if (carCount > 2) {
            carScore[carAtPosition[3]] += 6;
        }
        if (carCount > 3) {
            carScore[carAtPosition[4]] += 5;
        }
        if (carCount > 4) {
            carScore[carAtPosition[5]] += 4;
        }
        if (carCount > 5) {
            carScore[carAtPosition[6]] += 3;
        }
        if (carCount > 6) {
            carScore[carAtPosition[7]] += 2;
        }
        if (carCount > 7) {
            carScore[carAtPosition[8]]++;
        }
    }

    /**
     * Gives every track a record of 80000 ms plus randomRange(10000), from 1:20:00 upward in
     * ConvTime, credited to car k % carCount.
     */
    public void InitTracksData() {
        for (int k = 0; k < trackCount; k++) {
            trackRecordTime[k] = 80000 + Cx.randomRange(10000L);
            trackRecordCar[k] = (short) (k % carCount);
        }
    }

    /**
     * Searches from the highest box down and returns the first free one, or 0 when all are taken.
     */
    public short FirstBoxFree() {
        for (short box = (short) (carCount - 1); box >= 0; box--) {
            if (boxFree[box] == 0) {
                return box;
            }
        }
        return 0;
    }

    /**
     * Resets every car and frees every pit box before a phase or a qualifying turn.
     */
    public void InitCars() {
        for (short car = 0; car < carCount; car++) {
            InitCar(car);
        }
        for (short car = 0; car < carCount; car++) {
            boxFree[car] = 0;
        }
    }

    /**
     * Runs one phase of driving until raceOver and returns 1, or -10000 when # quits. Per frame:
     * rank cars, resolve contacts in the race, update and advance cars, draw, then tick timers,
     * hot-seat turns, finish detection and keys. The start lights run through drawCarHud, which
     * sets startReady once startLightTimer passes 200 (41 frames at +5), and updateDriverInput
     * gives cars input only after that.
     */
    public int MainGame() {
        Cx.wasShown = true;
        drawStripes(0, 0, 0);
        Cx.startTiming();

        cameraX = carX[playerCar];
        cameraY = carZ[playerCar];
        cameraMode = carCameraMode[playerCar];
        raceOver = false;
        startReady = 0;
        turnCountdown = 0;
        startLightTimer = 0;
        bannerTimer = 0;
        infoTimer = 50;
        turnTimer = 1000;
        waitFrames = 0;
        int frame = 0;
        savedCameraMode = cameraMode;

        while (!raceOver) {
            animFrame += 2;
            if (animFrame > 10)
                animFrame = 0;
            // steerAngle holds accumulated road slope and tilts the horizon, shifted by the same
            // fixedShift as the trig values.
            horizonY = (short) (Cx.centerY + (steerAngle >> Cx.fixedShift));
            Cx.graphics.setColor(skyColor);
            Cx.fillRect(Cx.clipX, Cx.clipY, Cx.bufferWidth, horizonY);

            // Ranks must be current before collisions, AI and drawing, which all read carRank or
            // rankOrder.
            computeGridOrder();

            if (phase == 2)
                resolveCollisions();

            // Each moving car gets input and physics first, then advanceCar consumes at most one
            // step of the distance moved.
            for (short car = 0; car < carCount; car++) {
                // in qualifying only the active human and the computer cars move
                if ((phase != 1) | (phase == 1) & (carPlayer[car] == 0) | (phase == 1) & (car == humanCarIds[turnIndex])) {
                    updateDriverInput(car);
                    advanceCar(car);
                } else {
                    // Idle humans in qualifying count as finished, so humansFinished and
                    // allFinished can end the turn.
                    carFinishedRace[car] = 1;
                }
            }

            if (Cx.active) {
                DrawRoad(playerCar);
                DrawTrack(playerCar);
                if (weather > 1)
                    drawSky(playerCar);
                drawCarHud(playerCar);
                // Runs after drawing, so aiLevel follows this frame's ranking in the next update.
                updateLeader();
            }

            if (startLightTimer < 220) {
                startLightTimer += 5;
            }
            // Key 8 cycles the followed car outside qualifying; infoTimer is set to 30 and must
            // fall below 20 first, so switches are at least 11 frames apart.
            if (Cx.isKeyDown(GameCanvas.KEY_NUM8) & infoTimer < 20 & phase != 1) {
                playerCar++;
                infoTimer = 30;
                if (playerCar > carCount - 1)
                    playerCar = 0;
                cameraX = carX[playerCar];
                cameraY = carZ[playerCar];
                cameraMode = carCameraMode[playerCar];
            }
            if (flashTimer > 0)
                flashTimer--;

            // Star or the canvas's hidden flag pauses; tick first holds the start time, then the
            // pause length.
            if (Cx.isKeyDown(GameCanvas.KEY_STAR) || Cx.hidden) {
                Cx.resetKeys();
                Cx.tick = System.currentTimeMillis();
                showMessage(texts[42], false);
                Cx.tick = System.currentTimeMillis() - Cx.tick;
                // pause time is not counted in lap times
                for (short car = 0; car < carCount; car++) {
                    carStartTime[car] += Cx.tick;
                }
                Cx.hidden = false;
                Cx.tick = 0L;
            }
            if (bannerTimer != 0) {
                // Signed timers move one step toward zero per frame.
                bannerTimer -= GameCanvas.signOf(bannerTimer);
            }
            if (turnCountdown != 0) {
                turnCountdown -= GameCanvas.signOf(turnCountdown);
            }
            if (infoTimer > 0)
                infoTimer--;

            // The hot-seat timer only runs in a race with several humans; 100 frames before the
            // change turnCountdown -50 shows a warning, and at 0 ChangeTurn runs once the lights
            // are out.
            if (turnTimer > 0) {
                if ((phase == 2) & (humanCount > 1)) {
                    turnTimer--;
                }
                if (turnTimer == 100) {
                    turnCountdown = -50;
                }
            } else if ((startReady == 10) & (phase == 2)) {
                ChangeTurn();
            }
            // Engine sound is updated every third frame, and not after the finish wait has ended.
            if ((frame == 0) & (waitFrames < 100)) {
                updateEngineSound(playerCar);
            }
            if (++frame > 2) {
                frame = 0;
            }

            // Both checks use a plain |, so allFinished runs every frame and, when true, also sets
            // every carRaceState to 1. At waitFrames 100 sound stops, the finish message shows on
            // that frame only and drawing is switched off; the phase ends when all cars are done.
            if (humansFinished() | allFinished()) {
                waitFrames++;
                if (waitFrames >= 100) {
                    Cx.stopPlayer(1);
                    Cx.stopPlayer(2);
                    if (waitFrames == 100) {
                        showMessage(texts[85], true);
                    }
                    Cx.active = false;
                    if (allFinished())
                        raceOver = true;
                }
            }
            // From the 100th wait frame nothing is flushed or throttled, so remaining cars are
            // simulated as fast as the loop runs.
            if (waitFrames < 100) {
                Cx.flushFrame();
                Cx.throttle(130);
            }

            // Key 9 cycles cameraMode 0 to 2 and stores it for this car; flashTimer debounces it
            // for 5 frames and shows the mode name. It is ignored while the car is in the pit
            // lane.
            if (Cx.isKeyDown(GameCanvas.KEY_NUM9) & flashTimer < 1 & !carInPit[playerCar]) {
                flashTimer = 5;
                cameraMode++;
                if (cameraMode > 2)
                    cameraMode = 0;
                carCameraMode[playerCar] = cameraMode;
            }

            if (Cx.isKeyDown(GameCanvas.KEY_POUND)) {
                Cx.resetKeys();
                Cx.stopPlayer(1);
                Cx.stopPlayer(2);
                return -10000;
            }
        }
        // cars still running when the race ends take their places by distance, behind every finisher
        for (short car = 0; car < carCount; car++) {
            if (carFinishedRace[car] != 1) {
                carPosition[car] = carRank[car];
                carAtPosition[carPosition[car]] = car;
            }
        }
        Cx.wasShown = false;
        Cx.stopPlayer(1);
        Cx.stopPlayer(2);
        // Restores the view chosen before the finish switched it to mode 1.
        cameraMode = savedCameraMode;
        Cx.resetKeys();
        return 1;
    }

    /**
     * Drops the track image and the road background; selectTrack loads both again for the next
     * race.
     */
    public final void freeImages() {
        Cx.bobImages[BaseAcc + 32] = null;
        Cx.bobImages[BaseAcc + 10] = null;
        System.gc();
    }

    /**
     * Only the followed car makes sound; carSound remembers which clip it last started.
     */
    public final void playEngineSound(short car, int sound, int loopCount) {
        if (car == playerCar) {
            carSound[car] = (short) sound;
            Cx.playSound(carSound[car], loopCount);
        }
    }

    /**
     * Picks the engine clip from the trend of rpm against its smoothed value: (rpm - smooth) >> 1,
     * e.g. 5000 against 4800 gives +100. Rising rpm starts clip 1 unless it already plays; rpm
     * falling for more than two calls in a row switches to clip 2. Nothing changes in the 20
     * frames after a shift, when playShiftSound chose the clip.
     */
    public final void updateEngineSound(short car) {
        int rpmDelta = carRpm[car] - carRpmSmooth[car] >> 1;
        if (carShiftTime[car] <= 0) {
            if (rpmDelta < 0) {
                carRpmFallTime[car]++;
                if (carRpmFallTime[car] > 2 && carSound[car] != 0) {
                    if (carSound[car] == 1) {
                        playEngineSound(car, 2, 100);
                    } else if (carSound[car] == 3) {
                        playEngineSound(car, 2, 100);
                    }
                }
            }
            if (rpmDelta > 0) {
                carRpmFallTime[car] = 0;
                if (carSound[car] == 0) {
                    playEngineSound(car, 1, 100);
                } else if (carSound[car] == 2) {
                    playEngineSound(car, 1, 100);
                } else if (carSound[car] == 4) {
                    playEngineSound(car, 1, 100);
                }
            }
            if (rpmDelta == 0) {
                carRpmFallTime[car] = 0;
            }
        }
    }

    /**
     * Sets aiLevel from the best live rank held by any human: 1 + ((10 - rank) >> 2), so rank 1
     * gives 3, rank 3 gives 2 and rank 7 gives 1; computer cars thus push harder when a human
     * leads. With no human in the ranking it is left unchanged.
     */
    public final void updateLeader() {
        for (short rank = 1; rank <= carCount; rank++) {
            if (carPlayer[rankOrder[rank]] != 0) {
                aiLevel = (short) (1 + (10 - rank >> 2));
                return;
            }
        }
    }

    /**
     * True when every car not driven by a human (carRaceState 0) has finished; humans return to 0
     * at their own finish. On true it sets every carRaceState to 1, so later calls find no car to
     * check and return true again.
     */
    public final boolean allFinished() {
        for (int car = 0; car < carCount; car++) {
            if (carRaceState[car] == 0 && carFinishedRace[car] != 1) {
                return false;
            }
        }
        for (int car = 0; car < carCount; car++) {
            carRaceState[car] = 1;
        }
        return true;
    }

    /**
     * True when every player-owned car is marked finished.
     */
    public final boolean humansFinished() {
        for (int car = 0; car < carCount; car++) {
            if (carPlayer[car] != 0 && carFinishedRace[car] == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Track screen: loads the map for raceIndex, sets up the projection for a spinning 3D preview
     * and waits for confirmation, letting the player change track when canChoose. Each change
     * reloads the map behind a one-frame message. After confirming it sets the bad-weather sky and
     * loads the track image named in the map header and the road background. Returns raceIndex, or
     * -10000 on #.
     */
    public final int selectTrack(boolean canChoose) {
        drawStripes(0, 0, 0);
        Cx.startTiming();
        showMessage(texts[85], true);
        // Records are re-randomised on every visit.
        InitTracksData();
        Cx.cameraX = 0;
        Cx.cameraY = 1000;
        Cx.cameraZ = -1000;
        Cx.projScaleX = 1000;
        Cx.projScaleY = 1000;
        Cx.perspectiveFactor = 48;
        Cx.perspectiveOffset = 9500;
        Cx.centerX = (short) (-1 + (Cx.bufferWidth >> 1));
        Cx.centerY = (short) (Cx.clipHeight - 5 - 64);
        trackPath = texts[61 + raceIndex];
        LoadTrack(trackPath);
        short angle = 0;
        short marker = 0;
        int done = 0;
        Cx.startTiming();
        Cx.active = true;

        while (done == 0) {
            // While unregistered only the first track can be confirmed.
            boolean locked = (keyMode == 0) & (raceIndex > 0);

            animFrame += 2;
            if (animFrame > 10)
                animFrame = 0;
            WallPaper(BaseOth + 5);
            if (Cx.isKeyDown(GameCanvas.KEY_POUND)) {
                return -10000;
            }
            if (Cx.isSelectPressed() & !locked) {
                done = 1;
                Cx.resetKeys();
            }
            Cx.graphics.setClip(0, 10, Cx.bufferWidth, Cx.bufferHeight - 5);
            Cx.graphics.setColor(255, 255, 255);
            Cx.drawRect(9, Cx.fontHeight, 11, 11);
            Cx.drawBob(BaseAcc + 50 + weather, 10, Cx.fontHeight + 1);
            mapShiftX = 0;
            // The map spins 10 degrees per frame and the white marker walks one segment per frame.
            if ((angle += 10) > 360)
                angle = 0;

            // centerY is moved up for the map and back down for the record card, since both
            // project through the same state.
            Cx.centerY = (short) (Cx.bufferHeight >> 2);
            if (++marker > segmentTotal)
                marker = 0;

            if (Cx.active)
                Draw3DMap(angle, marker);

            Cx.centerY = (short) (-5 + (Cx.bufferHeight >> 1));
            short recordCar = trackRecordCar[raceIndex];
            // Record holder card and record time sit above the bottom rule.
            int infoY = Cx.clipHeight - (Cx.fontHeight << 1) - 2;
            drawRaceInfo(recordCar, Cx.bufferWidth - 100 >> 1, infoY);
            Cx.drawText(0, Cx.bufferWidth - 10, Cx.fontHeight + 1, "" + ConvTime(trackRecordTime[raceIndex]), -1);
            Cx.graphics.setClip(0, 0, Cx.bufferWidth, Cx.bufferHeight);
            drawFrameLines();
            Cx.drawText(0, 10, 0, trackPath, 1);
            if (canChoose) {
                if (Cx.isUpPressed() | Cx.isLeftPressed()) {
                    Cx.resetKeys();
                    raceIndex--;
                    if (raceIndex < 0)
                        raceIndex = trackCount - 1;
                    showMessage(texts[85], true);
                    trackPath = texts[61 + raceIndex];
                    LoadTrack(trackPath);
                    Cx.startTiming();
                    Cx.active = true;
                }
                if (Cx.isDownPressed() | Cx.isRightPressed()) {
                    Cx.resetKeys();
                    raceIndex++;
                    if (raceIndex >= trackCount)
                        raceIndex = 0;
                    showMessage(texts[85], true);
                    trackPath = texts[61 + raceIndex];
                    LoadTrack(trackPath);
                    Cx.startTiming();
                    Cx.active = true;
                }
            }
            if ((animFrame > 5) & locked) {
                Cx.drawText(0, Cx.bufferWidth >> 1, (Cx.bufferHeight >> 1) - 5, texts[46], 0);
            }
            Cx.flushFrame();
            Cx.throttle(130);
        }
        // Any weather above 0 replaces the map's sky colour; the ground colour stays.
        if (weather > 0) {
            skyColor = 5263472;
        }
        // trackName is token 1 of the map header read by LoadMap.
        Cx.loadImage(BaseAcc + 32, "/pics/" + trackName);
        Cx.loadImage(BaseAcc + 10, "/pics/road_01/fondo_02");
        Cx.resetKeys();
        return raceIndex;
    }

    /**
     * Scrolls the car list up 2 pixels per frame from mid-screen, one 47-pixel row per place in
     * carAtPosition order, until select or until scrollY passes -450, 265 frames on a 160-high
     * buffer. Human cars blink; phases 1 and 2 show best laps and phase 3 points.
     */
    public final void showStandings(String title) {
        int scrollY = Cx.bufferHeight >> 1;

        drawStripes(0, 0, 0);
        Cx.startTiming();

        int done = 0;
        while (done == 0) {
            animFrame += 2;
            if (animFrame > 10)
                animFrame = 0;
            WallPaper(BaseOth + 5);
            if (Cx.isSelectPressed()) {
                done = 1;
                Cx.resetKeys();
            }

            Cx.graphics.setClip(0, 10, Cx.bufferWidth, Cx.bufferHeight - 15);
            if (scrollY > -450) {
                scrollY -= 2;
            } else {
                done = 1;
            }
            for (int pos = 1; pos <= carCount; pos++) {
                int boxX = Cx.bufferWidth - 100 >> 1;
                short car = carAtPosition[pos];
                int boxY;
                // A row is drawn only while its box lies between the top and 15 pixels below the
                // buffer.
                if (((boxY = 47 * pos + scrollY) < Cx.bufferHeight + 15) & (boxY > 0)) {
                    if (animFrame > 5 || carPlayer[car] == 0) {
                        drawRaceInfo(car, boxX, boxY);
                    }
                    if (phase == 1) {
                        Cx.drawText(0, boxX + 40, boxY - 25, texts[4] + ": " + ConvTime(carBestTime[car]), 0);
                    }
                    if (phase == 2) {
                        Cx.drawText(0, boxX + 40, boxY - 25, texts[4] + ": " + ConvTime(carBestTime[car]), 0);
                    }
                    if (phase == 3) {
                        Cx.drawText(0, boxX + 40, boxY - 25, texts[11] + ": " + carScore[car], 0);
                        Cx.graphics.setColor(240, 230, 0);
                    } else {
                        Cx.graphics.setColor(240, 100, 0);
                    }
                    Cx.fillRect(boxX + 87, boxY - 15, 13, 13);
                    Cx.drawText(1, boxX + 94, boxY - Cx.fontHeight, "" + pos, 0);
                }
            }
            Cx.graphics.setClip(0, 0, Cx.bufferWidth, Cx.bufferHeight);
            Cx.drawText(0, 10, 0, title, 1);
            drawFrameLines();
            Cx.flushFrame();
            Cx.throttle(130);
        }
        Cx.resetKeys();
    }

    /**
     * Shows the first shown places with their points, sliding up to a stop, until select. stopY is
     * 35 for 1, -17 for 2 and 35 * 0 - 35 + 15 = -20 for 3; rows sit at 35 * pos + scrollY, so
     * with three places the first stops at 15. Even places are shifted 8 pixels right.
     */
    public final void showResults(String title, int shown) {
        int scrollY = Cx.bufferHeight >> 1;
        int stopY = 0;

        if (shown == 1) {
            stopY = 35 * (2 - shown);
        }
        if (shown == 2) {
            stopY = 35 * (2 - shown) - 17;
        }
        if (shown == 3) {
            stopY = 35 * (3 - shown) - 35 + 15;
        }

        drawStripes(0, 0, 0);
        Cx.startTiming();
        System.gc();
        int done = 0;
        while (done == 0) {
            animFrame += 2;
            if (animFrame > 10)
                animFrame = 0;
            WallPaper(BaseOth + 5);

            if (Cx.isSelectPressed()) {
                done = 1;
                Cx.resetKeys();
            }
            Cx.graphics.setClip(0, 12, Cx.bufferWidth, Cx.bufferHeight - 12);

            if (scrollY > stopY) {
                scrollY -= 2;
            }

            for (int pos = 1; pos <= shown; pos++) {
                int boxX = (Cx.bufferWidth - 100 >> 1) + (GameCanvas.positiveMod(pos + 1, 2) << 3);
                short car = carAtPosition[pos];
                int boxY = 35 * pos + scrollY;
                if (animFrame > 5 || carPlayer[car] == 0) {
                    drawRaceInfo(car, boxX, boxY);
                }

                Cx.drawText(0, boxX + 110, boxY - 12, "pts.:" + carScore[car], -1);

                if (shown == 1) {
                    Cx.graphics.setColor(0, 190, 200);
                } else {
                    Cx.graphics.setColor(100, 100, 200);
                }
            }
            Cx.graphics.setClip(0, 0, Cx.bufferWidth, Cx.bufferHeight);
            Cx.drawText(0, 5, 1, title, 1);
            drawFrameLines();
            flushFrame();
            Cx.throttle(130);
        }
        Cx.resetKeys();
    }

    public final void drawBox(int x, int y) {
        Cx.graphics.setColor(40, 40, 150);
        Cx.fillRect(x, y, 100, 15);
        Cx.graphics.setColor(240, 240, 240);
        Cx.drawRect(x, y, 100, 15);
    }

    /**
     * Two gold rules, one font height from the top and from the bottom, framing title and footer
     * text.
     */
    public final void drawFrameLines() {
        Cx.graphics.setColor(200, 190, 0);
        Cx.drawClippedLine(10, Cx.fontHeight, Cx.clipWidth - 10, Cx.fontHeight);
        Cx.drawClippedLine(10, Cx.bufferHeight - Cx.fontHeight, Cx.clipWidth - 10, Cx.bufferHeight - Cx.fontHeight);
    }

    /**
     * Card for one car: a panel at (x, y) with a silhouette stripe in the car's colour, the
     * portrait BaseCar + 30 * model + carModel in a frame above the panel, and car and driver
     * names.
     */
    public final void drawRaceInfo(int car, int x, int y) {
        short modelOffset = (short) (30 * carModelId[car]);
        drawBox(x, y);
        PutSilCar(carModelId[car], x + 70, y + 5);
        Cx.graphics.setColor(255, 255, 255);
        Cx.drawRect(x + 4, y - 11, 16, 19);
        Cx.drawBob(BaseCar + modelOffset + carModel[car], x + 5, y - 10);
        Cx.drawText(0, x + 25, y - 12, "" + carNames[car], 1);
        Cx.drawText(0, x + 25, y + 2, "" + driverNames[car], 1);
    }

    /**
     * Lets one player pick a car and driving aids, returning the car index or -10000 on #. Left
     * and right step over cars already owned, wrapping around; up or down cycles (gears, throttle)
     * through (0,0), (1,0), (0,1), (1,1). The skipping loops end only while at least one car is
     * unowned, which holds for up to 3 humans among 5 cars.
     */
    public final short selectCar(String title) {
        drawStripes(0, 0, 0);
        Cx.startTiming();
        System.gc();
        int done = 0;
        autoGears = 0;
        autoThrottle = 0;
        int car = 0;

        // skip cars already taken by other players
        while (carPlayer[car] != 0) {
            // Starts on the lowest-indexed car no earlier player owns.
            car++;
            if (car > carCount - 1)
                car = 0;
        }

        while (done == 0) {
            animFrame += 2;
            if (animFrame > 10)
                animFrame = 0;
            // While unregistered only car 0 can be confirmed.
            boolean locked = (keyMode == 0) & (car > 0);

            WallPaper(BaseOth + 5);
            if (Cx.isKeyDown(GameCanvas.KEY_POUND)) {
                return -10000;
            }
            if (Cx.isSelectPressed() & !locked) {
                done = 1;
                Cx.resetKeys();
            }
            if (Cx.isUpPressed() | Cx.isDownPressed()) {
                Cx.resetKeys();
                if ((autoGears == 1) & (autoThrottle == 1)) {
                    autoGears = 0;
                    autoThrottle = 0;
                } else if ((autoGears == 0) & (autoThrottle == 1)) {
                    autoGears = 1;
                    autoThrottle = 1;
                } else if ((autoGears == 0) & (autoThrottle == 0)) {
                    autoGears = 1;
                    autoThrottle = 0;
                } else if ((autoGears == 1) & (autoThrottle == 0)) {
                    autoGears = 0;
                    autoThrottle = 1;
                }
            }

            if (Cx.isLeftPressed()) {
                Cx.resetKeys();
                if (--car < 0)
                    car = carCount - 1;
                while (carPlayer[car] != 0) {
                    if (--car < 0)
                        car = carCount - 1;
                }
            }
            if (Cx.isRightPressed()) {
                Cx.resetKeys();
                car++;
                if (car > carCount - 1)
                    car = 0;
                while (carPlayer[car] != 0) {
                    car++;
                    if (car > carCount - 1)
                        car = 0;
                }
            }
            Cx.setClip(Cx.clipX, Cx.clipY + 12, Cx.bufferWidth, Cx.bufferHeight - 12);
            drawDashboard(car);
            Cx.setClip(Cx.clipX, Cx.clipY + 12, Cx.bufferWidth, Cx.bufferHeight - 12);
            drawRaceInfo(car, (Cx.bufferWidth - 100 >> 1) + Cx.clipX, (Cx.bufferHeight >> 2) + 10);
            Cx.setClip(Cx.clipX, Cx.clipY, Cx.bufferWidth, Cx.bufferHeight);
            Cx.drawText(0, Cx.clipX + 5, Cx.clipY + 1, title, 1);
            drawFrameLines();
            if ((animFrame > 5) & (keyMode == 0)) {
                Cx.drawText(0, Cx.clipX + (Cx.bufferWidth >> 1), Cx.clipHeight - 20, texts[54], 0);
            }
            if ((animFrame > 5) & locked) {
                Cx.drawText(0, Cx.clipX + (Cx.bufferWidth >> 1), Cx.bufferHeight >> 1, texts[46], 0);
            }
            // Labels come from adjacent entries: autoThrottle 0 or 1 picks texts[84] or texts[83],
            // autoGears texts[82] or texts[81].
            Cx.drawText(0, Cx.clipX + (Cx.bufferWidth >> 1), (Cx.bufferHeight >> 1) + 10, texts[84 - autoThrottle], 0);
            Cx.drawText(0, Cx.clipX + (Cx.bufferWidth >> 1), (Cx.bufferHeight >> 1) + 20, texts[82 - autoGears], 0);
            flushFrame();
            Cx.throttle(130);
        }
        Cx.resetKeys();
        return (short) car;
    }

    /**
     * Live ranking: each car's rank is 1 plus the number of cars with larger carZ, and rankOrder
     * maps rank back to car. Example: carZ 900, 500, 700 gives ranks 1, 3, 2 and rankOrder[1..3] =
     * 0, 2, 1. Equal carZ values share a rank, and rankOrder keeps the higher car index for it.
     * rankOrder[carCount + 1] is set to carCount + 1 after the last rank.
     */
    public final void computeGridOrder() {
        for (int car = 0; car < carCount; car++) {
            carRank[car] = 1;
        }
        for (int car = 0; car < carCount; car++) {
            for (int other = 0; other < carCount; other++) {
                if (car != other && carZ[car] < carZ[other]) {
                    carRank[car]++;
                }
            }
        }
        for (int car = 0; car < carCount; car++)
            rankOrder[carRank[car]] = (short) car;

        rankOrder[carCount + 1] = (short) (carCount + 1);
    }

    /**
     * Orders cars by championship points into carPosition by repeated selection: each pass takes
     * the highest unplaced score not above the previous pass's, lowest index first on ties.
     * Example: scores 10, 18, 10 give places 2, 1, 3. carAtPosition is rebuilt as the inverse.
     */
    public final void computeRanking() {
        for (int car = 0; car < carCount; car++) {
            carPosition[car] = 0;
        }
        short lastScore = 1000;
        int best = 0;

        for (short pos = 1; pos <= carCount; pos++) {
            short bestScore = -1;

            for (int car = 0; car < carCount; car++) {
                if ((carScore[car] > bestScore) & (carScore[car] <= lastScore) & (carPosition[car] == 0)) {
                    best = car;
                    bestScore = carScore[best];
                }
            }

            carPosition[best] = pos;
            lastScore = bestScore;
        }

        for (int car = 0; car < carCount; car++) {
            carAtPosition[carPosition[car]] = (short) car;
        }
    }

    /**
     * Qualifying order: a car's place is 1 plus the cars with a smaller best time, or an equal
     * time and lower index, so every place is distinct. Example: times 70000, 65000, 70000 give
     * places 2, 1, 3.
     */
    public final void computeBestRanking() {
        for (int car = 0; car < carCount; car++) {
            carPosition[car] = 1;
        }
        for (int car = 0; car < carCount; car++) {
            for (int other = 0; other < carCount; other++) {
                if (car != other && (carBestTime[car] > carBestTime[other] || carBestTime[car] == carBestTime[other] && other < car)) {
                    carPosition[car]++;
                }
            }
        }
        for (int car = 0; car < carCount; car++)
            carAtPosition[carPosition[car]] = (short) car;
    }

    /**
     * Only neighbours in live rank order are tested, rank 1 with 2 up to rank carCount - 1 with
     * carCount.
     */
    public final void resolveCollisions() {
        for (short rank = 1; rank < carCount; rank++) {
            collideCars(rankOrder[rank], rankOrder[rank + 1]);
        }
    }

    /**
     * Called by DrawRoad from the farthest slice to the nearest with car = leaderCar, starting at
     * rankOrder[1]. It draws the car at slice seg when its distance ahead of the viewer fits that
     * slice, then moves leaderCar to the next car down the ranking; true tells DrawRoad to try
     * that car at the same slice, false to go nearer. Distances compare directly with DrawRoad's
     * slice depth, which grows as the square of 40 * seg.
     */
    public final boolean drawCarIfVisible(short car, short seg) {
        if (carDone[car] == 2)
            return true;
        int dist = 0;
        int extraDepth = 0;
        int sizeBias = 1;

        // Camera modes differ in depth added to the sprite and in frame bias; mode 1 measures from
        // the chasing cameraY and adds 5500.
        if (cameraMode == 0) {
            extraDepth = 3000;
            sizeBias = 1;
            dist = GameCanvas.positiveMod(carZ[car] - carZ[playerCar], (int) trackLength);
        }
        if (cameraMode == 1) {
            extraDepth = 5500;
            sizeBias = 2;
            dist = GameCanvas.positiveMod(carZ[car] - cameraY, (int) trackLength) + 5500;
        }
        if (cameraMode == 2) {
            extraDepth = 2000;
            sizeBias = 1;
            dist = GameCanvas.positiveMod(carZ[car] - carZ[playerCar], (int) trackLength);
        }

        carDone[car] = 1;

        // Visible range is up to (40 * (segmentsVisible - 1))², 78400 with 8 slices. A car is
        // drawn at the first slice whose square comes within 1000 of its distance: at dist 30000
        // slice 5 (40000) passes it on and slice 4 (25600) draws it. In qualifying only the active
        // human's car counts.
        if (dist >= 0 && dist <= 40 * (segmentsVisible - 1) * 40 * (segmentsVisible - 1) && (phase != 1 || car == humanCarIds[turnIndex])) {
            // the car belongs to a nearer road segment
            if (dist + 1000 < seg * 40 * seg * 40)
                return false;

            // in cockpit views the player's own car is not drawn
            if (cameraMode != 2 && cameraMode != 0 || car != playerCar) {
                short steer = carSteer[car];
                int depth = dist + extraDepth;
                short model = carModelId[car];
                short frame;
                // Sprite frame from distance, 3 to 5: dist 12000 in mode 0 gives 12500 / 5000 + 1
                // = 3 and the car's own model; frames 4 and 5 switch to the shared far model 9.
                if ((frame = (short) ((dist + 500) / 5000 + sizeBias)) > 5)
                    frame = 5;
                if (frame < 3)
                    frame = 3;
                if (frame > 3)
                    model = 9;

                // The sprite bends with the road like slice edges: half = depth >> 6, scale = half
                // * (half >> 1), offset = scale * sum >> 15. Example: depth 6400 and curve sum 64
                // give half 100, scale 5000, offsetX 9.
                int half = depth >> 6;
                int scale = half * (half >> 1);
                int offsetX = scale * segCurveSum[seg + 1] >> 8 >> 7;
                int offsetY = scale * segSlopeSum[seg + 1] >> 8 >> 7;
                Cx.computeOffset(carX[car] + offsetX + (steer >> 2), -500 + offsetY, depth);
                screenX = Cx.screenPos[0];
                screenY = (short) (Cx.clipY + Cx.screenPos[1]);
                short body = (short) (BaseCar + model * 30 + frame + 15);
                short wheel = (short) (BaseCar + frame);
                Cx.drawBob(body, screenX - (Cx.getBobWidth(body) >> 1), screenY - Cx.getBobHeight(body));
                Cx.drawBob(wheel, screenX - (Cx.getBobWidth(body) >> 1) - Cx.getBobWidth(wheel), screenY - Cx.getBobHeight(wheel));
                Cx.drawBob(wheel, screenX + (Cx.getBobWidth(body) >> 1), screenY - Cx.getBobHeight(wheel));
                if ((carPlayer[car] > 0) & (car != playerCar)) {
                    // Other humans' cars carry a label with their player number.
                    Cx.drawText(0, screenX, screenY - (Cx.getBobHeight(wheel) << 1), "" + carPlayer[car] + "up", 0);
                }
                // In bad weather a red dot blinks on cars in groups of four indices, lit when
                // animFrame >> 2 equals car >> 2.
                if (weather > 0 && animFrame >> 2 == car >> 2) {
                    Cx.graphics.setColor(255, 0, 0);
                    Cx.fillRect(screenX, screenY - (Cx.getBobHeight(wheel) >> 2), 2, 1);
                }
                // A downshift sets carShiftFlash to -1: one frame shows the right dot and sets 1,
                // the next shows the left dot and clears it; upshifts set 0, so only downshifts
                // flash.
                if (depth < 20000 && carShiftFlash[car] != 0) {
                    Cx.graphics.setColor(200, 200, 0);
                    if (carShiftFlash[car] == 1) {
                        Cx.fillRect(screenX - (Cx.getBobWidth(wheel) >> 1), screenY, 1, 1);
                        carShiftFlash[car] = 0;
                    }
                    if (carShiftFlash[car] == -1) {
                        Cx.fillRect(screenX + (Cx.getBobWidth(wheel) >> 1), screenY, 1, 1);
                        carShiftFlash[car] = 1;
                    }
                }
            }
            carDone[car] = 2;
            // Once drawn, leaderCar passes to the car ranked behind; the last-ranked car ends the
            // chain with carCount.
            if (carRank[car] < carCount) {
                leaderCar = rankOrder[carRank[car] + 1];
                return true;
            }
            leaderCar = carCount;
            return false;
        }
        // Cars out of range are marked handled without drawing and still pass leaderCar on, so
        // DrawRoad reaches the cars behind them.
        carDone[car] = 2;
        if (carRank[car] <= carCount) {
            if (carRank[car] < carCount) {
                leaderCar = rankOrder[carRank[car] + 1];
            } else {
                leaderCar = rankOrder[carRank[car]];
            }
            return true;
        }
        leaderCar = carCount;
        return false;
    }

    /**
     * Draws roadside object obj at slice seg, lateral x and height y. Distance is rel * |rel| with
     * rel = (seg * 4000 - carZLast) / 100 of the followed car, the square DrawRoad uses; objects
     * nearer than 1500 or past the far limit are skipped. Type 0 picks frame (dist >> 13) + 2 kept
     * within 4..5: 10000 gives 3, raised to 4, 40000 gives 6, cut to 5; other types use frame 0.
     */
    public final void drawObject(short obj, short seg, int x, int y) {
        int rel;
        int dist;
        if ((dist = (rel = (seg * 4000 - carZLast[playerCar]) / 100) * rel * GameCanvas.sign(rel)) < 1500)
            return;
        if (dist > 40 * (segmentsVisible - 1) * 40 * (segmentsVisible - 1))
            return;

        int frame;
        if (objType[obj] == 0) {
            if ((frame = (dist >> 8 >> 5) + 2) > 5)
                frame = 5;
            if (frame < 4)
                frame = 4;
        } else {
            frame = 0;
        }
        int image = BaseObj + obj * 15 + frame;
        int half = dist >> 6;
        int scale = half * (half >> 1);
        int offsetX = scale * segCurveSum[seg + 1] >> 8 >> 7;
        int offsetY = scale * segSlopeSum[seg + 1] >> 8 >> 7;
        Cx.computeOffset(x + offsetX, y + offsetY, dist);
        Cx.drawBob(image, Cx.screenPos[0] - (Cx.getBobWidth(image) >> 1), Cx.clipY + Cx.screenPos[1] - Cx.getBobHeight(image));
    }

    /**
     * Separates two cars whose centres are within 3000 in both x and z. More than 1000 apart
     * sideways, each moves half the overlap, e.g. dx 2000 moves each 500. carZ and carZLast change
     * together so the slice window stays in step, and the camera follows the player's car. When
     * the car behind is faster, speeds swap and both rpms are recomputed and clamped to 0..8500 as
     * updateDriverInput does.
     */
    public final void collideCars(short first, short second) {
        if (carInPit[first] & carInPit[second]) {
            return;
        }
        int dx;
        int dz;
        if (GameCanvas.absolute(dx = carX[first] - carX[second]) < 3000 && GameCanvas.absolute(dz = carZ[first] - carZ[second]) < 3000) {
            if (GameCanvas.absolute(dx) > 1000) {
                carX[first] += (3000 - GameCanvas.absolute(dx) >> 1) * GameCanvas.sign(dx);
                carX[second] -= (3000 - GameCanvas.absolute(dx) >> 1) * GameCanvas.sign(dx);
            }
            if (carZ[first] > carZ[second]) {
                // Precedence makes this (3000 - dz) >> 1, e.g. dz 1000 moves the car 1000.
                carZ[first] += 3000 - dz >> 1;
                carZLast[first] += 3000 - dz >> 1;
            }
            if (carZ[second] > carZ[first]) {
                carZ[second] -= 3000 - dz >> 1;
                carZLast[second] -= 3000 - dz >> 1;
            }
            if (first == playerCar)
                cameraY = carZ[first];
            if (second == playerCar)
                cameraY = carZ[second];

            // the faster car behind hands its speed to the one in front
            if (GameCanvas.sign(dz) != GameCanvas.sign(carSpeed[first] - carSpeed[second])) {
                short speed = carSpeed[first];
                carSpeed[first] = carSpeed[second];
                carSpeed[second] = speed;
                updateEngineRpm(first);
                updateEngineRpm(second);
                if (carRpm[first] < 100) {
                    carRpm[first] = 0;
                }
                if (carRpm[first] > 8500) {
                    carRpm[first] = 8500;
                }
                if (carRpm[second] < 100) {
                    carRpm[second] = 0;
                }
                if (carRpm[second] > 8500) {
                    carRpm[second] = 8500;
                }
            }
        }
    }

    /**
     * Consumes one 4000-unit step of carZLast per call, so one call per frame moves the window at
     * most one slice. Each step eases the farthest slice halfway toward carNext and shifts every
     * slice one nearer. Every stepsPerSegment steps the car enters the next map segment; wrapping
     * past segmentTotal completes a lap, handling times, fuel use, pit need, lap banners and the
     * finish. carNext is then loaded from the new segment.
     */
    public final void advanceCar(int car) {
        if (carZLast[car] > 4000) {
            carZLast[car] -= 4000;
            if (car == playerCar) {
                // Only the followed car's stripe parity flips, since DrawRoad shows only that
                // car's view.
                carDirX[car] = (short) (1 - carDirX[car]);
            }
            carSegTag[car][segmentsVisible] = carNextObjectRight[car];
            carSegTagB[car][segmentsVisible] = carNextObjectLeft[car];
            carSegSide[car][segmentsVisible] = carNextSideRight[car];
            carSegSideB[car][segmentsVisible] = carNextSideLeft[car];
            // Halfway easing: a slice at 0 heading for 1280 becomes 640, then 960, smoothing
            // sudden map changes.
            carSegX[car][segmentsVisible] += carNextCurve[car] - carSegX[car][segmentsVisible] >> 1;
            carSegY[car][segmentsVisible] += carNextSlope[car] - carSegY[car][segmentsVisible] >> 1;
            carSegZ[car][segmentsVisible] += carNextHalfWidth[car] - carSegZ[car][segmentsVisible] >> 1;
            for (int seg = 0; seg < segmentsVisible; seg++) {
                // Adding next minus current assigns the next slice; running nearest first reads
                // each value before it is overwritten.
                carSegX[car][seg] += carSegX[car][seg + 1] - carSegX[car][seg];
                carSegY[car][seg] += carSegY[car][seg + 1] - carSegY[car][seg];
                carSegZ[car][seg] += carSegZ[car][seg + 1] - carSegZ[car][seg];
                carSegTag[car][seg] = carSegTag[car][seg + 1];
                carSegTagB[car][seg] = carSegTagB[car][seg + 1];
                carSegSide[car][seg] = carSegSide[car][seg + 1];
                carSegSideB[car][seg] = carSegSideB[car][seg + 1];
            }
            // carStepsLeft counts from stepsPerSegment - 1 down to -1, so with 2 steps a new
            // segment starts every second step.
            carStepsLeft[car]--;
            if (carStepsLeft[car] < 0) {
                carStepsLeft[car] = (short) (stepsPerSegment - 1);
                carTrackSegment[car]++;
                if (carTrackSegment[car] >= segmentTotal) {
                    // lap completed
                    carLapTime[car] = (int) (System.currentTimeMillis() - carStartTime[car]);
                    carStartTime[car] = System.currentTimeMillis();
                    carTrackSegment[car] = 0;
                    carLapDone[car]++;
                    // While unregistered, a car is handed to computer control after its first
                    // completed lap.
                    if ((carLapDone[car] > 0) & (keyMode == 0)) {
                        carRaceState[car] = 0;
                    }
                    // Usage is taken before the new snapshot, so fuelUsed covers the lap just
                    // driven.
                    UpdateConsFuelTyre(car);
                    UpdateFuelTyre(car);
                    if (carPlayer[car] != 0) {
                        // Humans are flagged when either level is within 2000 of another lap's
                        // use; computer cars use a random margin of 500 * randomRange(4). Example:
                        // fuel 3000 after using 1500 per lap gives 3000 < 3500, so a human is
                        // flagged.
                        needsPit[car] = fuelLevel[car] < fuelUsed[car] + 2000 | tyreLevel[car] < tyreUsed[car] + 2000;
                    } else {
                        needsPit[car] = fuelLevel[car] < fuelUsed[car] + 500 * Cx.randomRange(4L) | tyreLevel[car] < tyreUsed[car] + 500 * Cx.randomRange(4L);
                    }
                    if (carLapDone[car] > 0) {
                        if (carLapTime[car] < carBestTime[car]) {
                            // In the race, laps completed after the 100-frame wait are not kept as
                            // best laps.
                            if (((phase == 2) & (waitFrames > 100)) == false) {
                                carBestTime[car] = carLapTime[car];
                            }
                            if (car == playerCar) {
                                bestLapText = ConvTime(carBestTime[car]);
                                bannerTimer = 50;
                            }
                        } else if (car == playerCar) {
                            bestLapText = ConvTime(carLapTime[car]);
                            bannerTimer = -50;
                        }
                    }
                    // Finishing makes the live rank the final place and returns the car to
                    // computer control; the followed car's view switches to mode 1.
                    if ((carLapDone[car] >= totalLaps) & (carFinishedRace[car] != 1)) {
                        if (car == playerCar) {
                            savedCameraMode = cameraMode;
                            cameraMode = 1;
                        }
                        carFinishedRace[car] = 1;
                        carRaceState[car] = 0;
                        carPosition[car] = carRank[car];
                        carAtPosition[carPosition[car]] = (short) car;
                        // keep finish times in finishing order
                        if (carRank[car] > 1 && carLapTime[car] <= carLapTime[carAtPosition[carPosition[car] - 1]]) {
                            // Example: the car placed just ahead has 95000 and this one 94800, so
                            // this one gets 95000 plus randomRange(500).
                            carLapTime[car] = carLapTime[carAtPosition[carPosition[car] - 1]] + Cx.randomRange(500L);
                        }
                    }
                }
                // Map units are scaled to slice units: curve << 7, slope >> 6, half-width = width
                // << 11 plus 10000, e.g. width 2 gives 14096. The half-width is a short, so map
                // widths must stay at 11 or below to fit.
                carNextCurve[car] = (short) (trackCurve[carTrackSegment[car]] << 7);
                carNextHalfWidth[car] = (short) ((trackWidth[carTrackSegment[car]] << 8 << 3) + 10000);
                carNextSlope[car] = (short) (trackSlope[carTrackSegment[car]] >> 6);
                carNextSideRight[car] = trackSideRight[carTrackSegment[car]];
                carNextSideLeft[car] = trackSideLeft[carTrackSegment[car]];
                carNextObjectRight[car] = trackObjectRight[carTrackSegment[car]];
                carNextObjectLeft[car] = trackObjectLeft[carTrackSegment[car]];
            }
        }
    }

    /**
     * Hands the hot-seat turn to the next player number, wrapping to 1. The outgoing car goes to
     * computer control; the incoming car gets human control, the view, its saved camera mode and
     * turnCountdown 100, during which updateDriverInput still drives it with updateAi. The timer
     * restarts at 1000 frames.
     */
    public void ChangeTurn() {
        turnTimer = 1000;
        short next;
        if ((next = (short) (turnIndex + 1)) > humanCount)
            next = 1;

        carRaceState[humanCarIds[turnIndex]] = 0;

        if (next != turnIndex) {
            turnIndex = next;
            playerCar = humanCarIds[turnIndex];
            carRaceState[humanCarIds[turnIndex]] = carPlayer[humanCarIds[turnIndex]];
            cameraX = carX[playerCar];
            cameraY = carZ[playerCar];
            cameraMode = carCameraMode[playerCar];
            infoTimer = 50;
            turnCountdown = 100;
        }
    }

    /**
     * Draws the track image at the top left and one dot per car on it, three map points behind the
     * car's segment, at half map scale from minMap. Red marks the followed car, orange other
     * humans, blue computer cars; in qualifying only the active human is shown.
     */
    public void DrawTrack(int car) {
        Cx.drawBob(BaseAcc + 32, Cx.clipX, Cx.clipY);
        Cx.graphics.setColor(0, 0, 255);

        for (int other = 0; other < carCount; other++) {
            if ((phase == 2) | (other == humanCarIds[turnIndex])) {
                int point;
                // Wraps backwards, e.g. segment 1 of 100 uses point 98.
                if ((point = carTrackSegment[other] - 3) < 0)
                    point += segmentTotal;

                if (playerCar == other) {
                    Cx.graphics.setColor(255, 0, 0);
                } else if (carPlayer[other] != 0) {
                    Cx.graphics.setColor(255, 155, 0);
                } else {
                    Cx.graphics.setColor(0, 0, 255);
                }
                Cx.fillRect(Cx.clipX + (mapXs[point] - minMapX >> 1), Cx.clipY + (mapYs[point] - minMapY >> 1) - 1, 1, 1);
            }
        }
    }

    /**
     * Builds the map outline by walking the first limit segments: the heading turns by curve * 10
     * degrees, then a step of 100 units goes along its sin and cos. Each segment stores the
     * position before its step at 1/50 scale, so point 0 is the origin; minima and the mean point
     * are gathered on the way. Example: nine segments of curve 1 turn 90 degrees. It needs at
     * least one segment, since the mean divides by count.
     */
    public void PreTrackSub(int limit) {
        int angle = 0;
        int posX = 0;
        int posY = 0;
        minMapX = 10000;
        minMapY = 10000;
        centerMapX = 0;
        centerMapY = 0;
        Cx.startTiming();
        Cx.active = true;
        Cx.graphics.setColor(0, 0, 0);
        Cx.fillRect(0, 0, Cx.bufferWidth, Cx.bufferHeight);
        Cx.graphics.setColor(255, 255, 255);

        int count;
        if ((count = segmentTotal) > limit)
            count = limit;

        for (int seg = 0; seg < count; seg++) {
            int prevX = posX;
            int prevY = posY;
            angle = GameCanvas.positiveMod(angle + trackCurve[seg] * 10, 360);
            if (posX / 50 - 1 < minMapX)
                minMapX = (short) (posX / 50 - 1);
            if (posY / 50 - 1 < minMapY)
                minMapY = (short) (posY / 50 - 1);
            posX += Cx.getSin(angle) * 100 >> Cx.fixedShift;
            posY += Cx.getCos(angle) * 100 >> Cx.fixedShift;
            mapXs[seg] = (short) (prevX / 50);
            mapYs[seg] = (short) (prevY / 50);
            centerMapX += mapXs[seg];
            centerMapY += mapYs[seg];
        }

        // Unused points are zeroed up to 200 because Draw3DMap reads up to three entries past the
        // last segment.
        for (int seg = count; seg < 200; seg++) {
            mapXs[seg] = 0;
            mapYs[seg] = 0;
        }
        centerMapX /= count;
        centerMapY /= count;
    }

    public void PreCalcTrack() {
        PreTrackSub(segmentTotal);
    }

    /**
     * Two rain streaks per frame at random points in a band from an eighth of the height down.
     * Each slants outward from the centre in proportion to speed: speed 1024 gives factor 2, so a
     * streak 32 pixels right of centre ends 4 pixels further right.
     */
    public final void drawSky(int car) {
        // rain streaks, slanted by speed
        for (short k = 1; k <= 2; k++) {
            short x1 = (short) Cx.randomRange(Cx.bufferWidth);
            short y1 = (short) (Cx.randomRange(Cx.bufferHeight >> 1) + (Cx.bufferHeight >> 3));
            short x2 = (short) (x1 + ((carSpeed[car] >> 9) * (x1 - (Cx.bufferWidth >> 1)) >> 4));
            short y2 = (short) (y1 + 5);
            short shade = (short) (200 + Cx.randomRange(20L));
            Cx.graphics.setColor(shade, shade, shade + 10);
            Cx.drawClippedLine(x1, y1, x2, y2);
        }
    }

    /**
     * Draws the outline up to segment upTo in white and the segment ending at upTo in red, offset
     * by minMap so it starts at the clip corner; upTo must be at least 1.
     */
    public void DrawMap(int upTo) {
        Cx.graphics.setColor(255, 255, 255);
        int last;
        if ((last = segmentTotal - 1) > upTo)
            last = upTo;

        for (int seg = 0; seg < last; seg++) {
            Cx.drawClippedLine(-minMapX + Cx.clipX + mapXs[seg], -minMapY + Cx.clipY + mapYs[seg], -minMapX + Cx.clipX + mapXs[seg + 1], -minMapY + Cx.clipY + mapYs[seg + 1]);
        }

        Cx.graphics.setColor(255, 0, 0);
        int seg = upTo - 1;
        Cx.drawClippedLine(-minMapX + Cx.clipX + mapXs[seg], -minMapY + Cx.clipY + mapYs[seg], -minMapX + Cx.clipX + mapXs[seg + 1], -minMapY + Cx.clipY + mapYs[seg + 1]);
    }

    /**
     * Projects the outline around its mean point, every third segment, rotated by angle; the view
     * distance is 16 times the larger mean coordinate plus 1000. Lines are shaded by screen height
     * and drawn 10 pixels higher. A white marker spans two segments from marker, and the start
     * image stands on segment 0.
     */
    public void Draw3DMap(short angle, short marker) {
        int distance;
        if (centerMapX > centerMapY) {
            distance = (centerMapX << 4) + 1000;
        } else {
            distance = (centerMapY << 4) + 1000;
        }
        for (int seg = 0; seg < segmentTotal; seg += 3) {
            int px = mapXs[seg] - centerMapX << 5;
            int pz = -(mapYs[seg] - centerMapY << 5);
            Cx.projectPoint(0, 0, distance, px, 0, pz, mapShiftX, mapShiftY, angle);
            short x1 = Cx.screenPos[0];
            short y1 = Cx.screenPos[1];
            int nx = mapXs[seg + 3] - centerMapX << 5;
            int nz = -(mapYs[seg + 3] - centerMapY << 5);
            Cx.projectPoint(0, 0, distance, nx, 0, nz, mapShiftX, mapShiftY, angle);
            short x2 = Cx.screenPos[0];
            short y2 = Cx.screenPos[1];
            // nearer parts of the track are brighter
            int shade;
            // (y1 + y2) >> 2 kept within 0..32 scales the colour, e.g. rows 40 and 60 give 25 and
            // red 250 * 25 >> 5 = 195.
            if ((shade = y1 + y2 >> 2) > 32)
                shade = 32;
            if (shade < 0)
                shade = 0;
            Cx.graphics.setColor(250 * shade >> 5, 50 * shade >> 5, 50 * shade >> 5);
            Cx.drawClippedLine(x1, y1 - 10, x2, y2 - 10);
        }
        int px = mapXs[marker] - centerMapX << 5;
        int pz = -(mapYs[marker] - centerMapY << 5);
        Cx.projectPoint(0, 0, distance, px, 0, pz, mapShiftX, mapShiftY, angle);
        short x1 = Cx.screenPos[0];
        short y1 = Cx.screenPos[1];
        int nx = mapXs[marker + 2] - centerMapX << 5;
        int nz = -(mapYs[marker + 2] - centerMapY << 5);
        Cx.projectPoint(0, 0, distance, nx, 0, nz, mapShiftX, mapShiftY, angle);
        short x2 = Cx.screenPos[0];
        short y2 = Cx.screenPos[1];
        Cx.graphics.setColor(250, 250, 250);
        Cx.drawClippedLine(x1, y1 - 10, x2, y2 - 10);
        int sx = mapXs[0] - centerMapX << 5;
        int sz = -(mapYs[0] - centerMapY << 5);
        Cx.projectPoint(0, 0, distance, sx, 0, sz, mapShiftX, mapShiftY, angle);
        short startX = Cx.screenPos[0];
        short startY = Cx.screenPos[1];
        Cx.drawBob(BaseAcc + 14, startX, -10 + startY - Cx.getBobHeight(BaseAcc + 14));
    }

    /**
     * Formats milliseconds as m:ss:hh with hundredths, e.g. 83456 gives 1:23:45; minutes are not
     * padded.
     */
    public String ConvTime(long time) {
        long minutes = time / 60000L;
        long rest = time - minutes * 60000L;
        long seconds = rest / 1000L;
        long hundredths = (rest - seconds * 1000L) / 10L;

        String minuteText = "" + minutes;
        String secondText;
        if (seconds < 10L) {
            secondText = "0" + seconds;
        } else {
            secondText = "" + seconds;
        }
        String hundredthText;
        if (hundredths < 10L) {
            hundredthText = "0" + hundredths;
        } else {
            hundredthText = "" + hundredths;
        }
        return "" + minuteText + ":" + secondText + ":" + hundredthText;
    }

    /**
     * Redraws the loading screen and advances the bar one step; loadDone is clamped to loadTotal,
     * so extra calls leave it full. Example: step 5 of 15 on a 128-wide buffer fills (108 * 5) /
     * 15 = 36 pixels.
     */
    private void drawLoadingBar() {
        Cx.active = true;
        Cx.graphics.setColor(0, 0, 0);
        Cx.fillRect(Cx.clipX, Cx.clipY, Cx.bufferWidth, Cx.bufferHeight);
        Cx.drawBobTopLeft(BaseOth + 2, Cx.clipX + (Cx.bufferWidth >> 1), Cx.clipY + (Cx.bufferHeight >> 1));
        Cx.graphics.setColor(250, 170, 0);
        Cx.drawRect(5 + Cx.clipX, 5 + Cx.clipY, Cx.bufferWidth - 10, Cx.bufferHeight - 10);

        loadDone++;
        if (loadDone > loadTotal)
            loadDone = loadTotal;

        Cx.setClip(10 + Cx.clipX, Cx.clipHeight - 30, (Cx.bufferWidth - 20) * loadDone / loadTotal, 20);
        Cx.graphics.setColor(250, 100, 100);
        Cx.fillRect(10 + Cx.clipX, Cx.clipHeight - 20, (Cx.bufferWidth - 20) * loadDone / loadTotal, 10);
        Cx.setClip(Cx.clipX, Cx.clipY, Cx.bufferWidth, Cx.bufferHeight);
        Cx.graphics.setColor(200, 200, 200);
        Cx.drawRect(10 + Cx.clipX, Cx.clipHeight - 20, Cx.bufferWidth - 20, 10);
        Cx.drawText(1, Cx.clipX + (Cx.bufferWidth >> 1), Cx.clipHeight - 25, "Loading...", 0);
        Cx.flushFrame();
    }

    /**
     * Wipes the screen to one colour in four passes, each drawing every fourth row starting one
     * row lower, throttled to 200 ms per pass. Timing and the active flag are reset afterwards for
     * the next loop.
     */
    private void drawStripes(int red, int green, int blue) {
        Cx.startTiming();
        Cx.active = true;

        for (int pass = 0; pass <= 3; pass++) {
            Cx.graphics.setColor(red, green, blue);
            for (int lineY = pass; lineY <= Cx.bufferHeight; lineY += 4)
                Cx.graphics.drawLine(0, lineY, Cx.bufferWidth, lineY);

            Cx.flushFrame();
            Cx.throttle(200);
        }
        Cx.startTiming();
        Cx.active = true;
    }

    /**
     * Human driving input. The throttle is the accelerate key, inverted when auto-throttle is on,
     * and adds 10000 / gearRatio rpm per frame (555 in gear 1, 111 in gear 6). Manually, an
     * upshift needs the key pressed again after a release above 2500 + gear * 800 rpm (4100 in
     * gear 2); downshifts happen by themselves below 2000 + (gear - 1) * 800. Auto gears shift up
     * above 8000 - gear * 200 and down below 3000 + (gear - 1) * 700. Steering adds plus or minus
     * 75 per frame.
     */
    public final void updateCarPhysics(int car) {
        // accelerate on key, or inverted when the auto-throttle option is on
        boolean throttle = Cx.isKeyDown(keyAccelerate) & carAutoThrottle[car] == 0 | !Cx.isKeyDown(keyAccelerate) & carAutoThrottle[car] == 1;
        if (throttle & !carInPit[car]) {
            carCoastTime[car] = 0;
            if (carAutoGears[car] == 0 && carThrottleOn[car] == 0 && carRpm[car] > 2500 + carGear[car] * 800) {
                carShiftDir[car] = 1;
            }
            carThrottleOn[car] = 1;
            carRpm[car] += 10000 / gearRatios[carGear[car]];
        } else {
            carCoastTime[car]++;
            carThrottleOn[car] = 0;
            // Coasting below speed 50 stops the car outright.
            if (GameCanvas.absolute(carSpeed[car]) < 50) {
                carSpeed[car] = 0;
            }
        }
        if (carAutoGears[car] == 1) {
            if (carRpm[car] > 8000 - carGear[car] * 200) {
                carShiftDir[car] = 1;
            }
            if (carRpm[car] < 3000 + (carGear[car] - 1) * 700) {
                carShiftDir[car] = -1;
            }
        } else if (carRpm[car] < 2000 + (carGear[car] - 1) * 800) {
            carShiftDir[car] = -1;
        }
        if (Cx.isKeyDown(keySteerLeft)) {
            carSteer[car] += 75;
        }
        if (Cx.isKeyDown(keySteerRight)) {
            carSteer[car] -= 75;
        }
    }

    /**
     * Computer driving. It picks a lateral target, turns toward it with steer -(offset >> 7)
     * capped at plus or minus 200 (a target 12800 away gives -100), then adds rpm from skill over
     * gear ratio plus curvature, so curves slow it. Shifting uses the auto-gear thresholds.
     */
    public final void updateAi(int car) {
        short ahead = -1;
        if (carRank[car] > 1) {
            ahead = rankOrder[carRank[car] - 1];
        }
        if (GameCanvas.absolute(carSegX[car][3]) > 2) {
            // take the inside of the coming curve
            if (carSegX[car][3] > 0) {
                // Aims 4000 in from the far slice's edge on the side matching the sign of the
                // curvature three slices ahead.
                carTargetX[car] = (short) (carSegZ[car][segmentsVisible] - 4000);
            } else {
                carTargetX[car] = (short) (-carSegZ[car][segmentsVisible] + 4000);
            }
        } else {
            if (ahead >= 0) {
                if (carSpeed[ahead] < carSpeed[car] - 200) {
                    // Passing a car ahead slower by more than 200: the positive side when that car
                    // aims negative and is within 5000, otherwise the negative side.
                    if (carTargetX[ahead] < 0 && carZ[ahead] - carZ[car] < 5000) {
                        carTargetX[car] = (short) (carSegZ[car][segmentsVisible] - 4000);
                    } else {
                        carTargetX[car] = (short) (-carSegZ[car][segmentsVisible] + 4000);
                    }
                }
            } else if (carOnPitStraight[car]) {
                // A computer car leading on the pit straight keeps to the negative side, away from
                // the positive edge where the pit lane is entered.
                carTargetX[car] = (short) (-carSegZ[car][2] + 4000);
            }
            if (needsPit[car]) {
                // A flagged car aims 2000 inside the positive edge, within the 7000 band that
                // enters the pit lane.
                carTargetX[car] = (short) (carSegZ[car][2] - 2000);
            }
        }
        int offset = carTargetX[car] - carX[car];
        carSteer[car] = (short) -(offset >> 7);
        if (GameCanvas.absolute(carSteer[car]) > 200) {
            carSteer[car] = (short) (200 * GameCanvas.signOf(carSteer[car]));
        }
        // No throttle while in the pit lane and flagged for a stop; updateDriverInput then sets
        // its speed.
        if (!(carInPit[car] & needsPit[car])) {
            int skill;
            // Skill: computer cars and qualifying use car index + aiLevel; a human's car under
            // computer control in the race uses 11 - rank + aiLevel. Example, race, skill 5, gear
            // 1, straight: (7250 + 1250) / 18 = 472 rpm per frame.
            if ((carPlayer[car] == 0) | (phase == 1)) {
                skill = car + aiLevel;
            } else {
                skill = 11 - carRank[car] + aiLevel;
            }
            if (phase == 1) {
                carRpm[car] += (8000 + skill * 300) / (gearRatios[carGear[car]] + (GameCanvas.absolute(carSegX[car][3] + carSegX[car][segmentsVisible]) >> 9));
            }
            if (phase == 2) {
                carRpm[car] += (7250 + skill * 250) / (gearRatios[carGear[car]] + (GameCanvas.absolute(carSegX[car][3] + carSegX[car][segmentsVisible]) >> 9));
            }
        }
        if (carRpm[car] > 8000 - carGear[car] * 200) {
            carShiftDir[car] = 1;
        }
        if (carRpm[car] < 3000 + (carGear[car] - 1) * 700) {
            carShiftDir[car] = -1;
        }
    }

    /**
     * Inverse of the speed formula: rpm = 800 * speed / gearSpeed, e.g. speed 240 in gear 1 (48)
     * gives 4000.
     */
    public final void updateEngineRpm(short car) {
        carRpm[car] = (short) (800 * carSpeed[car] / gearSpeeds[carGear[car]]);
    }

    /**
     * One frame of a car, run before advanceCar. Input comes only after the lights (startReady
     * 10): updateCarPhysics for a human-driven car, updateAi otherwise and during the incoming
     * hot-seat car's countdown. It then clamps rpm, shifts gears, derives speed, handles road
     * edges, runs the pit stop, wears tyres and fuel, turns steering and curvature into heading
     * and moves the car. For the followed car it also places the camera and scrolls the
     * background.
     */
    public final void updateDriverInput(short car) {
        carShiftDir[car] = 0;
        if (startReady == 10) {
            if (carRaceState[car] != 0) {
                if ((turnCountdown > 0) & (car == humanCarIds[turnIndex])) {
                    updateAi(car);
                } else {
                    updateCarPhysics(car);
                }
            } else {
                updateAi(car);
            }
        }
        // Rpm is kept within 0..8500 before it feeds speed.
        if (carRpm[car] < 100)
            carRpm[car] = 0;
        if (carRpm[car] > 8500)
            carRpm[car] = 8500;
        if (carShiftTime[car] > 0)
            carShiftTime[car]--;

        // At most one gear per frame; each shift recomputes rpm for the new gear from current
        // speed and holds engine sound changes for 20 frames.
        if (carGear[car] < 6 && carShiftDir[car] == 1) {
            carGear[car]++;
            updateEngineRpm(car);
            playShiftSound(car, (short) 1, (short) 100);
            carShiftTime[car] = 20;
            carShiftFlash[car] = 0;
        }
        if (carGear[car] > 1 && carShiftDir[car] == -1) {
            carGear[car]--;
            updateEngineRpm(car);
            playShiftSound(car, (short) 2, (short) 100);
            carShiftTime[car] = 20;
            carShiftFlash[car] = -1;
        }
        // Engine braking: rpm loses rpm / gearRatio + 1 per frame, e.g. 5000 in gear 1 loses 277 +
        // 1.
        carRpm[car] -= carRpm[car] / gearRatios[carGear[car]] + GameCanvas.signOf(carRpm[car]);
        carSteer[car] -= carSteer[car] >> 1;
        // Speed follows rpm, then steering costs speed * |steer| / 4850, about 4 percent at the
        // 200 cap.
        carSpeed[car] = (short) (carRpm[car] * gearSpeeds[carGear[car]] / 800);
        carSpeed[car] -= carSpeed[car] * GameCanvas.absolute(carSteer[car]) / 4850;

        // road edges slow the car down and shake the wheels
        if (carX[car] > carSegZ[car][2] - 1000) {
            // Within 1000 of the edge the car loses 1/40 of speed and its wheel shakes; past the
            // edge it loses another 1/40 and is put back 100 inside.
            carSpeed[car] -= carSpeed[car] / 40;
            carRightWheel[car] = (short) (Cx.randomRange(GameCanvas.signOf(carSpeed[car]) << 1) + 3);
            if (carX[car] > carSegZ[car][2]) {
                carSpeed[car] -= carSpeed[car] / 40;
                carX[car] = carSegZ[car][2] - 100;
            }
        } else {
            carRightWheel[car] = (short) GameCanvas.positiveMod(carZ[car] >> 8, 2);
        }
        if (carX[car] < -carSegZ[car][2] + 1000) {
            carSpeed[car] -= carSpeed[car] / 40;
            carLeftWheel[car] = (short) (Cx.randomRange(GameCanvas.signOf(carSpeed[car]) << 1) + 3);
            if (carX[car] < -carSegZ[car][2]) {
                carSpeed[car] -= carSpeed[car] / 40;
                carX[car] = -carSegZ[car][2] + 100;
            }
        } else {
            carLeftWheel[car] = (short) GameCanvas.positiveMod(carZ[car] >> 7, 2);
        }
        // Rpm is recomputed so edge losses carry back into rpm.
        updateEngineRpm(car);
        // camTurn picks whose slice curvature and slope act on the car: slice 2 for the followed
        // car in camera mode 1, slice 1 otherwise. It is one shared field reset for every car.
        camTurn = 1;
        if (car == playerCar) {
            if (cameraMode == 0) {
                camTurn = 1;
            }
            if (cameraMode == 1) {
                camTurn = 2;
            }
            if (cameraMode == 2) {
                camTurn = 1;
            }
        }
        // The first 14 map segments form the pit straight. A car there within 7000 of the positive
        // edge is in the pit lane until its stop is done (stage 5); it takes the highest free box,
        // is pushed toward box segment + 3 while slower than 400 and brakes by a fifth of speed
        // per frame otherwise.
        carOnPitStraight[car] = carTrackSegment[car] < 14;
        carInPit[car] = false;
        if (carOnPitStraight[car]) {
            if ((carX[car] > carSegZ[car][2] - 7000) & (pitStage[car] != 5)) {
                carInPit[car] = true;
                if (carBoxIndex[car] == 0) {
                    carBoxIndex[car] = FirstBoxFree();
                    boxFree[carBoxIndex[car]] = (short) (car + 1);
                }
                if (carTrackSegment[car] < carBoxIndex[car] + 3 && carSpeed[car] < 400) {
                    carRpm[car] += 10000 / gearRatios[carGear[car]];
                } else {
                    carSpeed[car] -= carSpeed[car] / 5 + (GameCanvas.signOf(carSpeed[car]) << 1);
                }
                carTargetX[car] = (short) (carSegZ[car][2] - 4000);
                int offset = carTargetX[car] - carX[car];
                carSteer[car] = (short) -(offset >> 7);
                if (carTrackSegment[car] >= carBoxIndex[car] + 3) {
                    // pit stop: stop, crew in, refuel and change tyres, crew out
                    if (pitStage[car] == 0) {
                        // Stage 0 waits until speed drops below 10, then stops the car. Stage 1:
                        // crew slides in while pitTimerA rises to 40 by 2, 20 frames. Stage 2:
                        // pitTimerB rises to 50 by 4. Stage 3: tyres full, fuel +100 per frame,
                        // pitTimerB falls by 3. Stage 4: fuel continues, crew slides out and
                        // pitTimerA falls by 2.
                        pitAnim[car] = 0;
                        pitSlide[car] = Cx.bufferWidth;
                        if (carSpeed[car] < 10) {
                            if (car == playerCar) {
                                savedCameraMode = cameraMode;
                                cameraMode = 0;
                            }
                            carSpeed[car] = 0;
                            pitStage[car] = 1;
                        }
                    }
                    if (pitStage[car] == 1) {
                        if (pitSlide[car] > 0) {
                            pitSlide[car] -= 10;
                        }
                        if (pitAnim[car] < 90) {
                            pitAnim[car] += 10;
                        }
                        if (pitTimerA[car] < 40) {
                            pitTimerA[car] += 2;
                        } else {
                            pitStage[car] = 2;
                        }
                    }
                    if (pitStage[car] == 2) {
                        if (pitAnim[car] < 90) {
                            pitAnim[car] += 10;
                        }
                        if (pitTimerB[car] < 50) {
                            pitTimerB[car] += 4;
                        } else {
                            pitStage[car] = 3;
                        }
                    }
                    if (pitStage[car] == 3) {
                        tyreLevel[car] = 9000;
                        fuelLevel[car] += 100;
                        if (fuelLevel[car] > 9000) {
                            fuelLevel[car] = 9000;
                        }
                        if (pitAnim[car] < 270) {
                            pitAnim[car] += 10;
                        }
                        if (pitTimerB[car] > 0) {
                            pitTimerB[car] -= 3;
                        } else {
                            pitStage[car] = 4;
                        }
                    }
                    if (pitStage[car] == 4) {
                        fuelLevel[car] += 100;
                        if (fuelLevel[car] > 9000) {
                            fuelLevel[car] = 9000;
                        }
                        if (pitSlide[car] < Cx.bufferWidth) {
                            pitSlide[car] += 10;
                        }
                        if (pitAnim[car] < 270) {
                            pitAnim[car] += 10;
                        }
                        if (pitTimerA[car] > 0) {
                            pitTimerA[car] -= 2;
                        } else if (Cx.isKeyDown(keyAccelerate) | fuelLevel[car] > 7000 + Cx.randomRange(1500L) & carRaceState[car] == 0) {
                            if (car == playerCar) {
                                cameraMode = savedCameraMode;
                            }
                            fuelPrev[car] = fuelLevel[car];
                            tyrePrev[car] = tyreLevel[car];
                            pitStage[car] = 5;
                            needsPit[car] = false;
                            boxFree[carBoxIndex[car]] = 0;
                            carBoxIndex[car] = 0;
                        }
                    }
                }
            }
        } else {
            pitStage[car] = 0;
        }
        int speedFactor = GameCanvas.absolute(carSpeed[car]) >> 3;
        int curve = carSegX[car][camTurn] * speedFactor;
        int slope = carSegY[car][camTurn] * speedFactor;
        // Tyres wear by |steer >> 3| per frame; grip is the tyre level >> 11, 4 when full at 9000.
        if (tyreLevel[car] > 0) {
            tyreLevel[car] -= GameCanvas.absolute(carSteer[car] >> 3);
        } else {
            tyreLevel[car] = 0;
        }
        short grip = (short) (tyreLevel[car] >> 8 >> 3);
        // Computer control turns at the full rate; a human's turn rate is scaled by (5 + grip) /
        // (10 + 2 * weather): 9/10 on full tyres in dry weather, 5/14 on worn tyres at weather 2.
        if (carRaceState[car] == 0) {
            carYaw[car] += carSteer[car] << 9;
        } else {
            carYaw[car] += (carSteer[car] << 9) * (5 + grip) / (10 + (weather << 1));
        }
        if (fuelLevel[car] > 0) {
            // Fuel use per frame is (speed >> 9) + sign(speed >> 2), e.g. 2 at speed 1000; an
            // empty tank bleeds rpm by 1/16 per frame.
            fuelLevel[car] -= (carSpeed[car] >> 8 >> 1) + GameCanvas.sign(carSpeed[car] >> 2);
        } else {
            carRpm[car] -= carRpm[car] >> 4;
            fuelLevel[car] = 0;
        }
        // Curvature times speed pushes the heading, which self-centres by a quarter per frame and
        // is clamped to plus or minus 15000, 58 degrees after >> 8.
        carYaw[car] += (curve >> 1) - (carYaw[car] >> 2) - GameCanvas.sign(carYaw[car]);
        if (carYaw[car] > 15000) {
            carYaw[car] = 15000;
        }
        if (carYaw[car] < -15000) {
            carYaw[car] = -15000;
        }
        short heading = (short) GameCanvas.positiveMod(carYaw[car] >> 8, 360);
        int lateral = carSpeed[car] * Cx.getCos(heading);
        int forward = carSpeed[car] * Cx.getSin(heading);
        // carZ and carZLast advance together so advanceCar's steps follow distance; the sign terms
        // add 2 units whenever the product is non-zero.
        carX[car] -= lateral >> 7;
        carZLast[car] += forward >> 6;
        carZ[car] += forward >> 6;
        carX[car] -= GameCanvas.sign(lateral) << 1;
        carZLast[car] += GameCanvas.sign(forward) << 1;
        carZ[car] += GameCanvas.sign(forward) << 1;
        if (car == playerCar) {
            // Slope under the followed car accumulates into steerAngle, which MainGame uses to
            // tilt the horizon.
            steerAngle += slope >> 6;
            if (steerAngle > 1000) {
                steerAngle = 1000;
            }
            if (steerAngle < -1000) {
                steerAngle = -1000;
            }
            mapShiftY = 0;
            mapShiftX = 0;
            if (cameraMode == 0) {
                cameraX = carX[car];
                cameraY = carZ[car];
                Cx.centerY = (short) (Cx.clipHeight - 40 - (Cx.clipY >> 1));
                // pitTimerA raises the camera during a stop, e.g. 40 lifts it from 3000 to 3640.
                Cx.cameraY = 3000 + (pitTimerA[car] << 4);
                Cx.cameraX = carX[car];
                Cx.cameraZ = -1000;
            }
            if (cameraMode == 1) {
                // Mode 1 eases cameraX halfway to the car each frame and sets cameraY to its carZ.
                cameraX += carX[car] - cameraX >> 1;
                cameraY += carZ[car] - cameraY;
                Cx.centerY = (short) (Cx.clipHeight - 35 - (Cx.clipY >> 1));
                Cx.cameraY = 4000;
                Cx.cameraX = cameraX;
                Cx.cameraZ = -1000;
            }
            if (cameraMode == 2) {
                cameraX = carX[car];
                cameraY = carZ[car];
                Cx.centerY = (short) (Cx.clipHeight - 30 - (Cx.clipY >> 1));
                Cx.cameraY = 3000 + (pitTimerA[car] << 4);
                Cx.cameraX = carX[car];
                Cx.cameraZ = -1000;
            }
            // The background scrolls against curvature, wrapped to the background image width.
            roadOffset -= curve / 10000 + GameCanvas.sign(curve);
            roadOffset = GameCanvas.positiveMod(roadOffset, Cx.getBobWidth(BaseAcc + 10));
        }
    }

    /**
     * Draws three lamp images side by side from x, with red squares in the first lit lamps.
     */
    public final void drawStartLights(int x, int y, int lit) {
        for (int k = 0; k < 3; k++) {
            Cx.drawBob(BaseAcc + 5, x + Cx.getBobWidth(BaseAcc + 5) * k, y);
        }
        Cx.graphics.setColor(255, 0, 0);
        for (int k = 0; k < lit; k++) {
            Cx.fillRect(x + Cx.getBobWidth(BaseAcc + 5) * k + 3, y + 3, 5, 5);
        }
    }

    /**
     * Cockpit preview for selectCar at the bottom of the screen: wheels, side parts in the car's
     * colour and the cockpit, shifted by steering only while the car moves (sign of |speed|), and
     * bounced by the wheel offsets.
     */
    public final void drawDashboard(int car) {
        int steerShift = -(carSteer[car] * 5 * GameCanvas.sign(GameCanvas.absolute(carSpeed[car])) >> Cx.fixedShift);
        int cockpit = BaseAcc + 8;
        int cockpitHeight = Cx.getBobHeight(cockpit) * 4 / 10;
        int halfWidth = Cx.getBobWidth(cockpit) >> 1;
        int leftSide = BaseCar + 270 + 13;
        int rightSide = BaseCar + 270 + 13;
        int baseY = Cx.clipHeight - cockpitHeight - 5;
        int bounce = carLeftWheel[car] + carRightWheel[car] >> 2;
        int centerX = (Cx.bufferWidth >> 1) + steerShift;
        Cx.graphics.setColor(0, 0, 0);
        Cx.fillRect(0, baseY, Cx.bufferWidth, Cx.clipHeight - baseY);
        Cx.drawBobTopLeft(BaseAcc + 1, centerX + (steerShift << 1) - halfWidth - 10 - pitTimerB[car], baseY - carLeftWheel[car] - 7);
        Cx.drawBobTopLeft(BaseAcc + 1, centerX + (steerShift << 1) + halfWidth + 10 + pitTimerB[car], baseY - carRightWheel[car] - 7);
        Cx.graphics.setColor(carColor[carModelId[car]]);
        Cx.drawBobTopLeft(leftSide, centerX - halfWidth + 10, baseY - cockpitHeight - bounce);
        Cx.drawBobTopLeft(rightSide, centerX + halfWidth - 10, baseY - cockpitHeight - bounce);
        Cx.drawClippedLine(centerX - 15, baseY - cockpitHeight - 4 - bounce, centerX + 15, baseY - cockpitHeight - 4 - bounce);
        Cx.drawClippedLine(centerX - 10, baseY - cockpitHeight - 5 - bounce, centerX + 10, baseY - cockpitHeight - 5 - bounce);
        Cx.graphics.setColor(0, 0, 0);
        Cx.drawClippedLine(centerX, baseY - cockpitHeight - 3 - bounce, centerX, baseY - cockpitHeight - 7 - bounce);
        Cx.drawBobTopLeft(cockpit, centerX, baseY - bounce);
    }

    /**
     * Draws everything over the road for the followed car: cockpit (mode 0) or nose (mode 2), pit
     * crew, start lights, rev gauge, lap and place text, aid icons, banners, hot-seat countdown,
     * pit prompt and fuel and tyre bars. It also updates state: startReady is set here when the
     * lights go out, carRpmSmooth eases toward rpm and the running lap time is refreshed, so the
     * race only starts and times while drawing is on.
     */
    public final void drawCarHud(int car) {
        int steerShift = -((carSteer[car] << 1) * GameCanvas.sign(GameCanvas.absolute(carSpeed[car])) >> Cx.fixedShift);
        int cockpit = BaseAcc + 8;
        int cockpitHeight = (Cx.getBobHeight(cockpit) << 1) / 5;
        int halfWidth = Cx.getBobWidth(cockpit) >> 1;
        int leftSide = BaseCar + 270 + 13;
        int rightSide = BaseCar + 270 + 13;
        int baseY = Cx.clipHeight - (cockpitHeight >> 1) - 2;
        int bounce = carLeftWheel[car] + carRightWheel[car] >> 2;
        int centerX = (Cx.bufferWidth >> 1) + steerShift;
        if (cameraMode == 0) {
            Cx.graphics.setColor(0, 0, 0);
            Cx.fillRect(0, Cx.clipHeight - 15, Cx.bufferWidth, 15);
            Cx.drawBobTopLeft(BaseAcc + 1, centerX + (steerShift << 1) - halfWidth - 10 - pitTimerB[car], baseY - carLeftWheel[car] - 7);
            Cx.drawBobTopLeft(BaseAcc + 1, centerX + (steerShift << 1) + halfWidth + 10 + pitTimerB[car], baseY - carRightWheel[car] - 7);
            Cx.graphics.setColor(carColor[carModelId[car]]);
            Cx.drawBobTopLeft(leftSide, centerX - halfWidth + 10, baseY - cockpitHeight - bounce);
            Cx.drawBobTopLeft(rightSide, centerX + halfWidth - 10, baseY - cockpitHeight - bounce);
            Cx.graphics.setColor(0, 0, 0);
            Cx.drawClippedLine(centerX, baseY - 3 - bounce, centerX, baseY - 1 - cockpitHeight - bounce);
            Cx.drawBobTopLeft(cockpit, centerX, baseY - bounce);
            Cx.graphics.setColor(carColor[carModelId[car]]);
            Cx.drawClippedLine(centerX - 15, baseY - 3 - cockpitHeight - bounce, centerX + 15, baseY - 3 - cockpitHeight - bounce);
            Cx.drawClippedLine(centerX - 10, baseY - 4 - cockpitHeight - bounce, centerX + 10, baseY - 4 - cockpitHeight - bounce);
        }
        if (cameraMode == 2) {
            Cx.graphics.setColor(carColor[carModelId[car]]);
            Cx.drawClippedLine(centerX - 15, baseY + 8 - bounce, centerX + 15, baseY + 8 - bounce);
            Cx.drawClippedLine(centerX - 10, baseY + 7 - bounce, centerX + 10, baseY + 7 - bounce);
            Cx.graphics.setColor(0, 0, 0);
            Cx.drawClippedLine(centerX, baseY + 3 - bounce, centerX, baseY + 5 - bounce);
            Cx.drawBobTopLeft(BaseAcc + 1, centerX + (steerShift << 1) - halfWidth - 10 - pitTimerB[car], baseY + 5 - carLeftWheel[car]);
            Cx.drawBobTopLeft(BaseAcc + 1, centerX + (steerShift << 1) + halfWidth + 10 + pitTimerB[car], baseY + 5 - carRightWheel[car]);
        }
        if (carOnPitStraight[car]) {
            // pit crew animation
            if ((pitStage[car] == 1) | (pitStage[car] == 2)) {
                // The crew sprite rises and falls with the cosine of pitAnim and slides in from
                // the right by pitSlide.
                int lift = Cx.getCos(pitAnim[car]) >> 4;
                int crewY = baseY - 64 - (pitSlide[car] >> 2);
                int crewX = centerX + pitSlide[car];
                Cx.graphics.setColor(100, 100, 110);
                Cx.fillRect(crewX, crewY - 1, Cx.bufferWidth, 3);
                if (pitAnim[car] < 180) {
                    Cx.graphics.setColor(255, 0, 0);
                    Cx.fillRect(crewX - 8, crewY - lift, 16, lift << 1);
                } else {
                    Cx.graphics.setColor(255, 255, 0);
                    Cx.fillRect(crewX - 8, crewY + lift, 16, GameCanvas.absolute(lift << 1));
                }
            }
            if ((pitStage[car] == 3) | (pitStage[car] == 4)) {
                int lift = Cx.getCos(pitAnim[car]) >> 4;
                int crewY = baseY - 64 - (pitSlide[car] >> 2);
                int crewX = centerX + pitSlide[car];
                Cx.graphics.setColor(100, 100, 110);
                Cx.fillRect(crewX, crewY - 1, Cx.bufferWidth, 3);
                if (pitAnim[car] < 180) {
                    Cx.graphics.setColor(255, 0, 0);
                    Cx.fillRect(crewX - 8, crewY - lift, 16, lift << 1);
                } else {
                    Cx.graphics.setColor(255, 255, 0);
                    Cx.fillRect(crewX - 8, crewY + lift, 16, GameCanvas.absolute(lift << 1));
                }
            }
        }
        // Lights: one lit up to 100, two to 150, three to 200, then all off with startReady 10
        // until 220.
        if (startLightTimer < 220) {
            if (startLightTimer > 200) {
                drawStartLights(0, Cx.centerY - 22, 0);
                startReady = 10;
            } else if (startLightTimer > 150) {
                drawStartLights(0, Cx.centerY - 22, 3);
            } else if (startLightTimer > 100) {
                drawStartLights(0, Cx.centerY - 22, 2);
            } else {
                drawStartLights(0, Cx.centerY - 22, 1);
            }
        }
        // Smoothed rpm moves halfway each frame; the needle angle is smooth / 37 + 100 degrees,
        // 100 at 0 rpm and 329 at 8500.
        carRpmSmooth[car] += carRpm[car] - carRpmSmooth[car] >> 1;
        Cx.graphics.setColor(255, 0, 0);
        int gaugeX = Cx.clipWidth - 10;
        int needle = carRpmSmooth[car] / 37 + 100;
        Cx.drawBob(BaseAcc + 7, gaugeX - 10, 0);
        // Shift light above 3000 + gear * 800 rpm, lit on animFrame 0 and 6.
        if (carRpm[car] > 3000 + carGear[car] * 800 && animFrame % 3 == 0) {
            Cx.graphics.setColor(255, 0, 0);
            Cx.fillRect(gaugeX - 9, 1, 2, 2);
        }
        Cx.drawClippedLine(gaugeX, 10, gaugeX + (Cx.getSin(needle) >> 4), 10 + (Cx.getCos(needle) >> 4));
        Cx.drawText(0, gaugeX + 6, 14, "" + carGear[car], 0);
        Cx.drawText(0, gaugeX + 9, 14 + Cx.fontHeight, "" + carSpeed[car] / 5, -1);
        if ((waitFrames > 0) & (phase == 2) & (carFinishedRace[car] == 1)) {
            Cx.drawText(0, Cx.bufferWidth >> 1, (Cx.bufferHeight >> 1) - 12, texts[1] + carPosition[car], 0);
        }
        if (infoTimer > 0) {
            drawRaceInfo(car, 5, Cx.clipHeight - 20);
        } else {
            if (carLapDone[car] >= 0) {
                Cx.drawText(0, 0, 5 + (Cx.getBobHeight(BaseAcc + 32) >> 3 << 3), texts[3] + ConvTime(carLapTime[car]), 1);
                // Shows the lap being driven, held at totalLaps after the finish.
                if (1 + carLapDone[car] <= totalLaps) {
                    Cx.drawText(0, Cx.clipWidth - 2, Cx.clipHeight - Cx.fontHeight, texts[2] + (1 + carLapDone[car]) + "/" + totalLaps, -1);
                } else {
                    Cx.drawText(0, Cx.clipWidth - 2, Cx.clipHeight - Cx.fontHeight, texts[2] + carLapDone[car] + "/" + totalLaps, -1);
                }
            } else {
                Cx.drawText(0, 0, 5 + (Cx.getBobHeight(BaseAcc + 32) >> 3 << 3), texts[3] + ConvTime(0L), 1);
                Cx.drawText(0, Cx.clipWidth - 2, Cx.clipHeight - Cx.fontHeight, texts[2] + 0 + "/" + totalLaps, -1);
            }
            if (phase == 1) {
                Cx.drawText(0, 2, Cx.clipHeight - Cx.fontHeight, phaseTitle, 1);
            } else {
                Cx.drawText(0, 0, Cx.clipHeight - Cx.fontHeight, texts[1], 1);
                Cx.drawText(0, 40, Cx.clipHeight - Cx.fontHeight, "" + carRank[car], -1);
            }
            if ((carAutoGears[car] == 1) & (carAutoThrottle[car] == 0)) {
                Cx.drawBob(BaseAcc + 53, 5, Cx.clipHeight - 20);
            } else if ((carAutoGears[car] == 0) & (carAutoThrottle[car] == 1)) {
                Cx.drawBob(BaseAcc + 54, 5, Cx.clipHeight - 20);
            } else if ((carAutoGears[car] == 1) & (carAutoThrottle[car] == 1)) {
                Cx.drawBob(BaseAcc + 53, 5, Cx.clipHeight - 20);
                Cx.drawBob(BaseAcc + 54, 25, Cx.clipHeight - 20);
            }
        }
        // Lap time runs only until the finish, so it freezes there.
        if (carLapDone[car] < totalLaps) {
            carLapTime[car] = (int) (System.currentTimeMillis() - carStartTime[car]);
        }
        if (bannerTimer > 0) {
            Cx.drawText(0, Cx.bufferWidth >> 1, Cx.bufferHeight >> 1, texts[4] + bestLapText, 0);
        }
        if (bannerTimer < 0) {
            Cx.drawText(0, Cx.bufferWidth >> 1, Cx.bufferHeight >> 1, texts[3] + bestLapText, 0);
        }
        if ((flashTimer > 0) & (infoTimer <= 0)) {
            Cx.drawText(0, Cx.bufferWidth >> 1, (Cx.bufferHeight >> 1) + 10, texts[cameraMode + 51], 0);
        }
        if (turnCountdown != 0) {
            if (turnCountdown > 0) {
                Cx.drawText(1, Cx.bufferWidth >> 1, Cx.clipHeight - 40, texts[31] + " " + GameCanvas.absolute(turnCountdown >> 3), 0);
            } else {
                Cx.drawText(1, Cx.bufferWidth >> 1, Cx.clipHeight - 40, texts[30] + " " + GameCanvas.absolute(turnCountdown >> 3), 0);
            }
        }
        if (carOnPitStraight[car] & needsPit[car] & animFrame > 5) {
            Cx.graphics.setColor(0, 0, 0);
            Cx.fillRect(5, 25, 39, 28);
            Cx.graphics.setColor(255, 200, 0);
            Cx.drawRect(5, 25, 39, 28);
            Cx.graphics.drawString("to Pit", 25, 35, 17);
        }
        // fuel and tyre bars, green when full
        int fuelBar = fuelLevel[car] >> 8 >> 1;
        // Bars are level >> 9 pixels high, 17 when full, shading from red to green: 17 gives red
        // 114 and green 136.
        Cx.graphics.setColor(250 - (fuelBar << 3), fuelBar << 3, 0);
        Cx.fillRect(Cx.clipWidth - 40, 19 - fuelBar, 5, fuelBar);
        Cx.graphics.setColor(0, 0, 0);
        Cx.drawRect(Cx.clipWidth - 40, 1, 5, 17);
        int tyreBar = tyreLevel[car] >> 8 >> 1;
        Cx.graphics.setColor(250 - (tyreBar << 3), tyreBar << 3, 0);
        Cx.fillRect(Cx.clipWidth - 48, 19 - tyreBar, 5, tyreBar);
        Cx.graphics.setColor(0, 0, 0);
        Cx.drawRect(Cx.clipWidth - 48, 1, 5, 17);
        if (Cx.bufferHeight > 100) {
            if ((animFrame > 5) | (fuelBar > 10)) {
                Cx.drawText(0, Cx.clipWidth - 40, 20, "f", 1);
            }
            if ((animFrame > 5) | (tyreBar > 10)) {
                Cx.drawText(0, Cx.clipWidth - 48, 20, "t", 1);
            }
        }
    }

    /**
     * Draws the road seen from car. The first pass, slice 2 out to segmentsVisible, projects each
     * slice at depth rel * |rel| with rel = (4000 * seg - carZLast) / 100, e.g. 60 and 3600 at
     * slice 2 with carZLast 2000, bending it by curvature and slope summed over nearer slices. It
     * then fills ground, background or lightning and a grey base. The second pass paints far to
     * near: stripes by seg % 2 against carDirX, banks, walls, pit lane, kerbs, objects, and cars
     * through drawCarIfVisible.
     */
    public void DrawRoad(int car) {
        int topY = 100000;
        int curveSum = 0;
        int slopeSum = 0;
        // carDone has 11 entries, so resetting indices 0 to carCount needs carCount below 11.
        for (int k = 0; k <= carCount; k++) {
            carDone[k] = 0;
        }
        leaderCar = rankOrder[1];
        for (short seg = 2; seg <= segmentsVisible; seg++) {
            int rel = (4000 * seg - carZLast[car]) / 100;
            long depth = rel * rel * GameCanvas.sign(rel);
            long half = depth >> 6;
            long scale = half * (half >> 1);
            segCurveSum[seg] = curveSum;
            segSlopeSum[seg] = slopeSum;
            int offsetX = (int) (scale * segCurveSum[seg] >> 8 >> 7);
            int offsetY = (int) (scale * segSlopeSum[seg] >> 8 >> 7);
            // Three projections per slice: a point 10000 up for the rib rows, then the two road
            // edges at minus and plus the half-width.
            Cx.computeOffset(-carSegZ[car][seg] + offsetX, offsetY + 10000, (int) depth);
            ribTopY[seg] = Cx.screenPos[1];
            ribMidY[seg] = ribTopY[seg];
            ribBottomY[seg] = ribMidY[seg];
            Cx.computeOffset(-carSegZ[car][seg] + offsetX, offsetY, (int) depth);
            roadRightX[seg] = Cx.screenPos[0];
            roadRightY[seg] = Cx.screenPos[1];
            Cx.computeOffset(carSegZ[car][seg] + offsetX, offsetY, (int) depth);
            roadLeftX[seg] = Cx.screenPos[0];
            roadLeftY[seg] = roadRightY[seg];
            if (Cx.screenPos[1] < topY) {
                topY = Cx.screenPos[1];
            }
            // Edges are pulled in by 2 pixels per slice nearer than the farthest, e.g. 12 at slice
            // 2 with 8 slices.
            edgeLeftX[seg] = (short) (roadLeftX[seg] + (segmentsVisible - seg << 1));
            edgeLeftY[seg] = roadLeftY[seg];
            edgeRightX[seg] = (short) (roadRightX[seg] - (segmentsVisible - seg << 1));
            edgeRightY[seg] = roadRightY[seg];
            curveSum += carSegX[car][seg];
            slopeSum += carSegY[car][seg];
        }
        Cx.graphics.setColor(groundColor);
        Cx.fillRect(Cx.clipX, Cx.clipY + horizonY, Cx.bufferWidth, topY - (horizonY + Cx.clipY));
        // lightning flash in rainy weather, else the scrolling background
        if ((Cx.randomRange(20L) == 9) & (weather > 1)) {
            Cx.graphics.setColor(240, 240, 250);
            Cx.fillRect(Cx.clipX, Cx.clipY, Cx.bufferWidth, horizonY + Cx.clipY);
        } else {
            int tiles = Cx.bufferWidth / Cx.getBobWidth(BaseAcc + 10) + 1;
            for (int tile = -1; tile < tiles; tile++) {
                Cx.drawBob(BaseAcc + 10, roadOffset + tile * Cx.getBobWidth(BaseAcc + 10), Cx.clipY + horizonY - Cx.getBobHeight(BaseAcc + 10));
            }
        }
        Cx.graphics.setColor(150, 150, 150);
        Cx.fillRect(0, topY, Cx.bufferWidth, Cx.bufferHeight - topY);
        // Far to near, so nearer slices paint over farther ones.
        for (short seg = segmentsVisible; seg >= 2; seg--) {
            if (seg < segmentsVisible) {
                // Slices tagged 5 or 6 are pit lane: a strip two thirds across is filled and
                // object 5 drawn beside the road.
                boolean pitLane = (carSegTag[car][seg] == 5) | (carSegTag[car][seg] == 6);
                // Shade grows by 8 per unit of |left + right| side value, from 50.
                short shade = (short) ((GameCanvas.absolute(carSegSideB[car][seg] + carSegSide[car][seg]) << 3) + 50);
                if (seg % 2 == carDirX[car]) {
                    Cx.graphics.setColor(0, 0, 0);
                    // Side values below -8 draw vertical wall lines at the edge, -8 to -1 fill the
                    // strip between this slice's and the next slice's edge on the other stripe,
                    // and positive values fill a bank out to the screen side.
                    if (carSegSide[car][seg] < -8) {
                        Cx.drawClippedLine(edgeLeftX[seg + 1], ribBottomY[seg + 1], edgeLeftX[seg + 1], edgeLeftY[seg + 1]);
                    }
                    if (carSegSideB[car][seg] < -8) {
                        Cx.drawClippedLine(edgeRightX[seg + 1], ribBottomY[seg + 1], edgeRightX[seg + 1], edgeRightY[seg + 1]);
                    }
                    Cx.graphics.setColor(shade + 20, shade + 20, shade);
                    if (carSegSideB[car][seg] > 0) {
                        Cx.fillRect(0, ribBottomY[seg], edgeRightX[seg + 1], edgeRightY[seg + 1] - ribBottomY[seg]);
                    }
                    if (carSegSide[car][seg] > 0) {
                        Cx.fillRect(edgeLeftX[seg + 1], ribBottomY[seg], Cx.bufferWidth - edgeLeftX[seg + 1], edgeLeftY[seg + 1] - ribBottomY[seg]);
                    }
                    if (pitLane) {
                        Cx.fillRect(edgeRightX[seg + 1] + (edgeLeftX[seg + 1] - edgeRightX[seg + 1]) * 2 / 3, ribBottomY[seg], (edgeLeftX[seg + 1] - edgeRightX[seg + 1]) * 2 / 3, ribBottomY[seg + 1] - ribBottomY[seg]);
                    } else if ((carSegSide[car][seg] != 0) | (carSegSideB[car][seg] != 0)) {
                        Cx.fillRect(edgeRightX[seg + 1], ribBottomY[seg], edgeLeftX[seg + 1] - edgeRightX[seg + 1], ribBottomY[seg + 1] - ribBottomY[seg]);
                    }
                    if (seg < segmentsVisible - 2) {
                        Cx.graphics.setColor(170, 170, 170);
                        Cx.fillRect(0, roadRightY[seg + 1], Cx.bufferWidth, roadRightY[seg] - roadRightY[seg + 1]);
                        // Kerbs are white here, red on the other stripe, where |curvature| exceeds
                        // 10, and yellow otherwise.
                        if (GameCanvas.absolute(carSegX[car][seg]) > 10) {
                            Cx.graphics.setColor(250, 250, 250);
                        } else {
                            Cx.graphics.setColor(250, 200, 50);
                        }
                        if (edgeRightY[seg + 1] <= edgeRightY[seg]) {
                            Cx.drawClippedLine(edgeRightX[seg] - 1, edgeRightY[seg], edgeRightX[seg + 1] - 1, edgeRightY[seg + 1]);
                        }
                        if (edgeLeftY[seg + 1] <= edgeLeftY[seg]) {
                            Cx.drawClippedLine(edgeLeftX[seg] + 1, edgeLeftY[seg], edgeLeftX[seg + 1] + 1, edgeLeftY[seg + 1]);
                        }
                    }
                    if (GameCanvas.absolute(carSegX[car][seg]) > 10) {
                        Cx.graphics.setColor(250, 250, 250);
                    } else {
                        Cx.graphics.setColor(250, 200, 50);
                    }
                    if (edgeRightY[seg + 1] <= edgeRightY[seg]) {
                        Cx.drawClippedLine(edgeRightX[seg], edgeRightY[seg], edgeRightX[seg + 1], edgeRightY[seg + 1]);
                    }
                    if (edgeLeftY[seg + 1] <= edgeLeftY[seg]) {
                        Cx.drawClippedLine(edgeLeftX[seg], edgeLeftY[seg], edgeLeftX[seg + 1], edgeLeftY[seg + 1]);
                    }
                    if (carSegTag[car][seg] != 0) {
                        if (pitLane) {
                            drawObject((short) 5, seg, -1500 + carSegZ[car][seg], 50);
                        }
                        if (carSegTag[car][seg] != 0) {
                            drawObject(carSegTag[car][seg], seg, 4500 + carSegZ[car][seg], 50);
                        }
                    }
                } else {
                    Cx.graphics.setColor(shade + 20, shade + 20, shade);
                    if (carSegSideB[car][seg] > 0) {
                        Cx.fillRect(0, ribBottomY[seg], edgeRightX[seg + 1], edgeRightY[seg] - ribBottomY[seg]);
                    }
                    if (carSegSideB[car][seg] < 0 && carSegSideB[car][seg] >= -8) {
                        Cx.fillRect(edgeRightX[seg], ribBottomY[seg], edgeRightX[seg + 1] - edgeRightX[seg], edgeRightY[seg + 1] - ribBottomY[seg]);
                    }
                    if (carSegSide[car][seg] > 0) {
                        Cx.fillRect(edgeLeftX[seg + 1], ribBottomY[seg], Cx.bufferWidth - edgeLeftX[seg + 1], edgeLeftY[seg + 1] - ribBottomY[seg]);
                    }
                    if (carSegSide[car][seg] < 0 && carSegSide[car][seg] >= -8) {
                        Cx.fillRect(edgeLeftX[seg + 1], ribBottomY[seg], edgeLeftX[seg] - edgeLeftX[seg + 1], edgeLeftY[seg + 1] - ribBottomY[seg]);
                    }
                    Cx.graphics.setColor(20, 20, 20);
                    if (pitLane) {
                        Cx.fillRect(edgeRightX[seg + 1] + (edgeLeftX[seg + 1] - edgeRightX[seg + 1]) * 2 / 3, ribBottomY[seg], (edgeLeftX[seg + 1] - edgeRightX[seg + 1]) * 2 / 3, ribBottomY[seg + 1] - ribBottomY[seg]);
                    } else if (((carSegSideB[car][seg] != 0) | (carSegSide[car][seg] != 0)) && carSegSide[car][seg] >= -8 && carSegSideB[car][seg] >= -8) {
                        Cx.fillRect(edgeRightX[seg + 1], ribBottomY[seg], edgeLeftX[seg + 1] - edgeRightX[seg + 1], ribBottomY[seg + 1] - ribBottomY[seg]);
                    }
                    if (GameCanvas.absolute(carSegX[car][seg]) > 10) {
                        Cx.graphics.setColor(250, 50, 50);
                    } else {
                        Cx.graphics.setColor(250, 200, 50);
                    }
                    if (seg < segmentsVisible - 2) {
                        if (edgeRightY[seg + 1] <= edgeRightY[seg]) {
                            Cx.drawClippedLine(edgeRightX[seg] - 1, edgeRightY[seg], edgeRightX[seg + 1] - 1, edgeRightY[seg + 1]);
                        }
                        if (edgeLeftY[seg + 1] <= edgeLeftY[seg]) {
                            Cx.drawClippedLine(edgeLeftX[seg] + 1, edgeLeftY[seg], edgeLeftX[seg + 1] + 1, edgeLeftY[seg + 1]);
                        }
                    }
                    if (edgeRightY[seg + 1] <= edgeRightY[seg]) {
                        Cx.drawClippedLine(edgeRightX[seg], edgeRightY[seg], edgeRightX[seg + 1], edgeRightY[seg + 1]);
                    }
                    if (edgeLeftY[seg + 1] <= edgeLeftY[seg]) {
                        Cx.drawClippedLine(edgeLeftX[seg], edgeLeftY[seg], edgeLeftX[seg + 1], edgeLeftY[seg + 1]);
                    }
                    if (carSegTagB[car][seg] != 0) {
                        drawObject(carSegTagB[car][seg], seg, -4500 - carSegZ[car][seg], 50);
                    }
                }
            }
            // draw up to three cars that stand on this segment
            if (leaderCar < carCount) {
                // Up to three cars per slice, each try handing on to the next car in rank order.
                for (int tries = 0; drawCarIfVisible(leaderCar, seg) && tries < 3; tries++) {
                }
            }
        }
    }

    /**
     * Reads the map, sets the lap length, e.g. 100 segments at 2 steps give 800000 units, and
     * rebuilds the map outline.
     */
    public void LoadTrack(String name) {
        LoadMap("/tracks/" + name + "/map.txt");
        trackLength = segmentTotal * 4000 * stepsPerSegment;
        PreCalcTrack();
    }

    /**
     * Tiles image over the buffer with each row shifted by a sine of its y and wallOffset, which
     * grows by 5 per call so the rows wave; tiling starts one tile left of the screen and runs one
     * tile past both edges.
     */
    public void WallPaper(int image) {
        short tileWidth = Cx.getBobWidth(image);
        short tileHeight = Cx.getBobHeight(image);
        int maxX = Cx.bufferWidth + tileWidth;
        int maxY = Cx.bufferHeight + tileHeight;
        wallOffset += 5;
        // rows are shifted along a sine wave
        for (int rowY = 0; rowY <= maxY; rowY += tileHeight) {
            for (int colX = (Cx.getSin(GameCanvas.positiveMod((rowY << 5) + wallOffset, 360)) >> 3) - tileWidth; colX <= maxX; colX += tileWidth) {
                Cx.drawBob(image, colX, rowY);
            }
        }
    }

    /**
     * Reads a track map: a header with the track name in token 1 and sky and ground colours in
     * tokens 4 and 5 (2 and 3 are read and ignored), then one line per segment with seven tokens:
     * curve, slope, width, left and right objects, left and right side kinds. Reading stops at a
     * line starting with "#"; lines read after the end of text are not stored, and segmentTotal
     * ends as the count of stored lines.
     */
    public void LoadMap(String path) {
        segmentTotal = 0;
        Cx.openResource(path);
        String line = Cx.readLine();
        trackName = GameCanvas.getToken(line, 1);
        GameCanvas.getToken(line, 2);
        GameCanvas.getToken(line, 3);
        skyColor = Integer.parseInt(GameCanvas.getToken(line, 4));
        groundColor = Integer.parseInt(GameCanvas.getToken(line, 5));
        // one line per segment until a line starting with '#'
        while (!line.substring(0, 1).equals("#")) {
            line = Cx.readLine();
            if ((!Cx.endOfText) & (!line.substring(0, 1).equals("#"))) {
                trackCurve[segmentTotal] = (short) GameCanvas.parseNumber(GameCanvas.getToken(line, 1));
                trackSlope[segmentTotal] = (short) GameCanvas.parseNumber(GameCanvas.getToken(line, 2));
                trackWidth[segmentTotal] = (short) GameCanvas.parseNumber(GameCanvas.getToken(line, 3));
                trackObjectLeft[segmentTotal] = (short) GameCanvas.parseNumber(GameCanvas.getToken(line, 4));
                trackObjectRight[segmentTotal] = (short) GameCanvas.parseNumber(GameCanvas.getToken(line, 5));
                trackSideLeft[segmentTotal] = (short) GameCanvas.parseNumber(GameCanvas.getToken(line, 6));
                trackSideRight[segmentTotal] = (short) GameCanvas.parseNumber(GameCanvas.getToken(line, 7));
                segmentTotal++;
            }
        }
        Cx.closeResource();
    }

    /**
     * Same as playEngineSound; called on gear changes, which updateEngineSound then leaves alone
     * for 20 frames.
     */
    public final void playShiftSound(short car, short sound, short loopCount) {
        if (car == playerCar) {
            carSound[car] = sound;
            Cx.playSound(carSound[car], loopCount);
        }
    }
}
