package game.race;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;

import support.Phone;

/**
 * The jobs of the Nokia MIDlet, each started from the title screen and driven by the phone's key
 * codes in MicroEmulator at the game's own pace (about 12 frames a second). A whole race would
 * take minutes, so the player is put one crossing before the finish: the crossing, the finish,
 * the results and what follows them run as in play. The last tests drive a race to the rules the
 * race screen shows: steering and braking keys, skid marks and smoke, dust off the road, spins.
 */
public class NokiaJobsTest {

	private static final String CAR = "game.race.Car";
	private static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
	private static final int K2 = 50, K3 = 51, K4 = 52, K5 = 53, K6 = 54, K7 = 55, K8 = 56;
	/** The default best times of 3 laps: the four circuits and their total (defaultRecords x 3). */
	private static final int[] DEFAULTS_3 = { 345300, 440400, 435600, 403500, 1624800 };

	/** A home of its own for the emulator's files (the test that keeps its records in files). */
	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	@BeforeClass
	public static void emulatorHome() {
		System.setProperty("user.home", home.getRoot().getPath());
	}

	private MIDlet midlet;
	private Object game;

	private void start(String... extra) throws Exception {
		midlet = Phone.start("nokia", "game.race.MainClass", extra);
		game = Phone.screen();
	}

	/** run() stops calling itself. */
	@After
	public void stop() throws Exception {
		Phone.set(midlet, "midlet", null);
		Thread.sleep(200);
	}

	private int num(String name) throws Exception {
		return Phone.num(game, name);
	}

	private void waitFor(String name, int value, long millis) throws Exception {
		Phone.waitFor(() -> num(name) == value, millis);
	}

	/** Waits until the screen has been shown for the given number of frames. */
	private void frames(int count, long millis) throws Exception {
		Phone.waitFor(() -> num("stateTimer") >= count, millis);
	}

	private Object[] cars() throws Exception {
		return (Object[]) Phone.get(game, "cars");
	}

	/** Skips the title with a key and waits through the loading bar for the main menu. */
	private void toMenu() throws Exception {
		start();
		frames(4, 2000);
		Phone.press(K5);
		waitFor("gameState", 1, 5000);
	}

	/** The record the game keeps in the HiScore store: 15 best times, best score, sound, laps. */
	private static DataInputStream savedRecord() throws Exception {
		RecordStore store = RecordStore.openRecordStore("HiScore", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		assertEquals(66, record.length);
		return new DataInputStream(new ByteArrayInputStream(record));
	}

	/** The screen as the emulator shows it. */
	private static int[] screen() {
		int[] argb = new int[176 * 208];
		DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(argb, 0, 176, 0, 0, 176, 208);
		return argb;
	}

	/** Waits for the race to run, the player having been put one crossing before the finish. */
	private void finishRace() throws Exception {
		Object car = cars()[0];
		int laps = num("raceLaps");
		Phone.set(car, "lap", (byte) laps);
		Phone.waitFor(() -> Phone.num(car, "finished") == 1, 20000);
		assertEquals(laps + 1, Phone.num(car, "lap"));
		waitFor("gameState", 9, 10000);
		frames(4, 1000); // keys count from the fourth frame
	}

	/** A race after the lights, with the player at its top speed. */
	private Object training() throws Exception {
		toMenu();
		Phone.press(SOFT_LEFT, K4, SOFT_LEFT, SOFT_LEFT, SOFT_LEFT); // entrenar> Aceptar Terminar
		waitFor("gameState", 4, 3000);
		frames(50, 6000);
		Object car = cars()[0];
		Phone.set(car, "speed", Phone.num(car, "maxSpeed"));
		return car;
	}

	@Test
	public void titleLoadingBarMenuAndQuit() throws Exception {
		start();
		assertEquals(7, num("gameState"));
		Object tune = Phone.get(game, "titleSound");
		frames(6, 2000);
		assertEquals(0, Phone.num(tune, "state")); // playing
		int[] frame = screen();
		Phone.waitFor(() -> !Arrays.equals(frame, screen()), 1000); // the title moves
		// a first start writes the default record: best times of 3, 5 and 7 laps, sound on, 3 laps
		DataInputStream saved = savedRecord();
		for (int i = 0; i < 15; i++) {
			assertEquals(RaceText.defaultRecords[i % 5] * (3 + i / 5 * 2), saved.readInt());
		}
		assertEquals(20000, saved.readInt()); // the default best score: a total 9/5 of the default
		assertEquals(1, saved.readByte());
		assertEquals(3, saved.readByte());

		Phone.press(K5);
		waitFor("gameState", 1, 3000); // through the loading bar and its tune
		assertEquals(0, num("loadStep"));
		assertNull(Phone.get(game, "titleSound"));
		assertEquals(0, Phone.num(Phone.get(game, "introSound"), "state"));
		assertEquals(0, num("menuId"));
		assertEquals(2, num("menuIndex"));
		assertTrue(((short[]) Phone.get(game, "trailCounts"))[3] > 0);

		Phone.press(K6, K6, SOFT_LEFT); // salir>
		Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 3000);
		assertNull(Phone.get(midlet, "midlet"));
		assertNull(Phone.get(game, "cars"));
	}

	@Test
	public void mainMenuScrollsAndSubmenusReturn() throws Exception {
		toMenu();
		Phone.press(K4);
		assertEquals(1, num("menuIndex"));
		Phone.press(K4, K4);
		assertEquals(4, num("menuIndex"));
		Phone.press(K6);
		assertEquals(0, num("menuIndex"));
		Phone.press(K6, K6, K6, SOFT_LEFT); // opciones>
		assertEquals(1, num("menuId"));
		assertEquals(0, num("menuIndex"));
		Phone.press(K4, SOFT_RIGHT); // menu>
		assertEquals(0, num("menuId"));
		assertEquals(2, num("menuIndex"));
		Phone.press(SOFT_LEFT); // jugar>
		assertEquals(2, num("menuId"));
		assertEquals(1, num("menuIndex"));
		Phone.press(K6, K6, SOFT_LEFT); // menu>
		assertEquals(0, num("menuId"));
		assertEquals(1, num("screenMode"));
	}

	@Test
	public void recordsShowAndReset() throws Exception {
		toMenu();
		Phone.press(K4, K4, SOFT_LEFT); // records>
		assertEquals(0, num("screenMode"));
		int[][] best = (int[][]) Phone.get(midlet, "scores");
		assertArrayEquals(DEFAULTS_3, best[0]);
		best[0][1] = 1000;
		best[2][4] = 1000;
		((byte[]) Phone.get(game, "newRecordFlags"))[1] = 1;
		Phone.set(midlet, "bestScore", 777);

		Phone.press(SOFT_LEFT); // Borrar
		assertArrayEquals(DEFAULTS_3, best[0]);
		assertEquals(RaceText.defaultRecords[4] * 7, best[2][4]);
		assertArrayEquals(new byte[5], (byte[]) Phone.get(game, "newRecordFlags"));
		DataInputStream saved = savedRecord();
		for (int i = 0; i < 15; i++) {
			assertEquals(best[i / 5][i % 5], saved.readInt());
		}
		assertEquals(777, saved.readInt());

		Phone.press(SOFT_RIGHT); // Volver
		assertEquals(1, num("screenMode"));
		assertEquals(0, num("menuId"));
	}

	@Test
	public void helpPagesScroll() throws Exception {
		toMenu();
		Phone.press(K4, SOFT_LEFT); // controles>
		assertEquals(2, num("screenMode"));
		assertEquals(0, num("listIndex"));
		Phone.press(K8, K8, K8, K8);
		assertEquals(3, num("listIndex"));
		Phone.press(K2);
		assertEquals(2, num("listIndex"));
		Phone.press(SOFT_RIGHT); // Volver
		assertEquals(1, num("screenMode"));
		assertEquals(0, num("menuId"));
	}

	@Test
	public void optionsAreSavedAndLoadedAtTheNextStart() throws Exception {
		// a record store in files, as on the phone, so that it outlives the MIDlet
		start("--rms", "file");
		frames(4, 2000);
		Phone.press(K5);
		waitFor("gameState", 1, 5000);
		Phone.press(K6, SOFT_LEFT, SOFT_LEFT); // opciones> sonido
		assertEquals(0, Phone.num(midlet, "sound"));
		Phone.press(K6, SOFT_LEFT);
		assertEquals(5, Phone.num(midlet, "lapCount"));
		Phone.press(SOFT_RIGHT, SOFT_LEFT);
		assertEquals(3, Phone.num(midlet, "lapCount"));
		Phone.press(SOFT_LEFT, SOFT_LEFT, K6, SOFT_LEFT); // 7 laps, menu> saves
		assertEquals(0, num("menuId"));
		DataInputStream saved = savedRecord();
		saved.skipBytes(64);
		assertEquals(0, saved.readByte());
		assertEquals(7, saved.readByte());

		stop();
		start("--rms", "file");
		assertEquals(0, Phone.num(midlet, "sound"));
		assertEquals(7, Phone.num(midlet, "lapCount"));
		// no tune with the sound off
		frames(6, 2000);
		assertEquals(1, Phone.num(Phone.get(game, "titleSound"), "state"));
	}

	@Test
	public void trainingOnAChosenCircuit() throws Exception {
		toMenu();
		Phone.press(SOFT_LEFT, K4, SOFT_LEFT); // jugar> entrenar>
		assertEquals(3, num("gameState"));
		assertEquals(0, num("gameMode"));
		frames(3, 1000);
		// the circuit's picture (160 x 107 at 8, 50) is there before any key
		int[] shown = screen();
		int white = 0;
		for (int y = 50; y < 157; y++) {
			for (int x = 8; x < 168; x++) {
				white += (shown[y * 176 + x] & 0xffffff) == 0xffffff ? 1 : 0;
			}
		}
		assertTrue("white: " + white, white < 160 * 107 / 2);
		Phone.press(K8, K8, K2); // circuit 2
		Phone.press(SOFT_LEFT); // Aceptar
		assertEquals(1, num("selectedTrack"));
		assertEquals(5, num("gameState")); // BOXES
		Phone.press(SOFT_LEFT); // Terminar: the car as it is
		waitFor("gameState", 4, 3000);
		assertEquals(1, Phone.num(CAR, "carCount"));
		assertEquals(3, num("raceLaps"));

		Object car = cars()[0];
		finishRace();
		int lap = Phone.num(car, "bestLap");
		assertTrue(lap > 0);
		assertEquals(lap, Phone.num(car, "totalTime"));
		Phone.press(K5);
		assertEquals(1, num("gameState"));
		assertEquals(1, num("screenMode"));
	}

	@Test
	public void raceAgainstTheOthers() throws Exception {
		toMenu();
		Phone.press(SOFT_LEFT, SOFT_LEFT, SOFT_LEFT); // jugar> carrera> Aceptar
		waitFor("gameState", 4, 3000);
		Object[] cars = cars();
		assertEquals(6, Phone.num(CAR, "carCount"));
		byte[] order = (byte[]) Phone.get(CAR, "startOrder");
		assertEquals(0, order[5]); // the player starts last
		// the lights: nobody moves before the start
		int x = Phone.num(cars[1], "posX");
		frames(40, 5000);
		assertEquals(x, Phone.num(cars[1], "posX"));
		Phone.set(midlet, "bestScore", Integer.MAX_VALUE); // no offer to send the score
		finishRace();
		assertNotEquals(x, Phone.num(cars[1], "posX"));
		for (int i = 1; i < 6; i++) {
			assertTrue(Phone.num(cars[order[i - 1]], "totalTime") <= Phone.num(cars[order[i]], "totalTime"));
		}

		int time = Phone.num(cars[0], "totalTime");
		Phone.press(K5);
		// a new record: marked, saved and shown
		assertEquals(1, num("gameState"));
		assertEquals(0, num("screenMode"));
		assertEquals(1, ((byte[]) Phone.get(game, "newRecordFlags"))[0]);
		assertEquals(time, ((int[][]) Phone.get(midlet, "scores"))[0][0]);
		assertEquals(time, savedRecord().readInt());
	}

	@Test
	public void championshipQualifyingPitRaceAndPoints() throws Exception {
		toMenu();
		Phone.press(SOFT_LEFT, K6, SOFT_LEFT); // jugar> campeonato>
		assertEquals(2, num("gameMode"));
		assertEquals(3, num("gameState")); // the first circuit
		Phone.set(midlet, "bestScore", Integer.MAX_VALUE); // no offer to send the score
		Phone.press(SOFT_LEFT); // qualifying: BOXES first
		assertEquals(5, num("gameState"));
		// medium tyres, short gearing, 75% downforce
		Phone.press(SOFT_RIGHT, K8, SOFT_RIGHT, K8, SOFT_RIGHT, SOFT_LEFT);
		waitFor("gameState", 4, 3000);
		Object[] cars = cars();
		assertEquals(1, num("raceLaps"));
		// short gearing takes the top speed of 2869, the downforce 29/30 of it; medium tyres
		// steer at 30/31
		assertEquals(2869 * 29 / 30, Phone.num(cars[0], "maxSpeed"));
		assertEquals(30, Phone.num(CAR, "tyreGrip"));
		finishRace();
		assertEquals(1, num("timeTrial"));
		byte[] grid = ((byte[]) Phone.get(CAR, "startOrder")).clone();

		Phone.press(K5, SOFT_LEFT); // the grid, then the race
		waitFor("gameState", 4, 3000);
		assertEquals(0, num("timeTrial"));
		short[] starts = ((short[][]) Phone.get(game, "startGridPositions"))[0];
		for (int i = 0; i < 6; i++) {
			assertEquals(starts[i * 2] * 12 / 8, Phone.num(cars[grid[i]], "posX") >> 16);
		}
		assertEquals(2869 * 29 / 30, Phone.num(cars[0], "maxSpeed"));
		finishRace();
		byte[] order = (byte[]) Phone.get(CAR, "startOrder");
		for (int i = 0; i < 6; i++) {
			assertEquals(RaceText.pointsPerPlace[i], Phone.num(cars[order[i]], "points"));
		}
		assertEquals(1, Phone.num(cars[order[0]], "wins"));

		Phone.press(K5); // standings
		assertEquals(9, num("gameState"));
		assertEquals(1, num("showStandings"));
		assertArrayEquals(order, (byte[]) Phone.get(CAR, "resultOrder"));
		frames(2, 1000);
		int place = num("playerRow");
		assertEquals(0, ((byte[]) Phone.get(CAR, "resultOrder"))[place]);
		// as if these were the standings after the fourth circuit: the final screen
		Phone.set(game, "selectedTrack", (byte) 3);
		frames(4, 1000);
		Phone.press(K5);
		assertEquals(8, num("gameState"));
		frames(4, 1000);
		Phone.press(K5);
		assertEquals(1, num("gameState"));
		assertEquals(0, num("screenMode")); // the new best times
		Phone.press(SOFT_RIGHT); // Volver
		assertEquals(0, num("menuId"));
		for (Object car : cars) {
			assertEquals(0, Phone.num(car, "points")); // the next championship starts from none
		}
	}

	@Test
	public void steeringBrakingSkidMarksAndSmoke() throws Exception {
		Object car = training();
		int angle = Phone.num(car, "targetAngle");
		Phone.hold(K6, 200);
		int right = Phone.num(car, "targetAngle");
		assertTrue((angle - right + 320) % 320 > 0 && (angle - right + 320) % 320 < 160);
		Phone.hold(K4, 400);
		int left = (Phone.num(car, "targetAngle") - right + 320) % 320;
		assertTrue(left > 0 && left < 160);
		// 7 steers right and brakes, 3 left; hard braking at speed leaves skid marks and smoke
		short[][] puffs = (short[][]) Phone.get(car, "effects");
		for (int key : new int[] { K7, K3 }) {
			int speed = Phone.num(car, "maxSpeed");
			Phone.set(car, "speed", speed);
			angle = Phone.num(car, "targetAngle");
			Display.getDisplay(midlet).callSerially(() -> Phone.display().keyPressed(key));
			Phone.waitFor(() -> key == K7 ? Phone.num(car, "speed") < speed : smoke(puffs), 2000);
			Display.getDisplay(midlet).callSerially(() -> Phone.display().keyReleased(key));
			int turn = (Phone.num(car, "targetAngle") - angle + 320) % 320;
			assertTrue("turn " + turn, key == K3 ? turn > 0 && turn < 160 : turn > 160);
		}
		// the marks are laid in the map once drawn
		Phone.waitFor(() -> Phone.num(car, "skidMarkPending") == 0, 1000);
	}

	private static boolean smoke(short[][] puffs) {
		return Arrays.stream(puffs).anyMatch(puff -> (puff[0] & 0xc000) == 0xc000);
	}

	@Test
	public void offTheRoadTheCarSlowsAndRaisesDust() throws Exception {
		Object car = training();
		Phone.waitFor(() -> Phone.num(car, "surface") == 1 || Phone.num(car, "surface") == 2, 15000);
		short[][] puffs = (short[][]) Phone.get(car, "effects");
		Phone.waitFor(() -> (puffs[0][0] & 0xc000) == 0x8000, 1000);
		Phone.waitFor(() -> Phone.num(car, "speed") <= 1365, 3000);
	}

	@Test
	public void carsThatMeetAtDifferentSpeedsBothSpin() throws Exception {
		toMenu();
		Phone.press(SOFT_LEFT, SOFT_LEFT, SOFT_LEFT); // a race
		waitFor("gameState", 4, 3000);
		frames(50, 6000);
		Object[] cars = cars();
		Display.getDisplay(midlet).callSerially(() -> {
			try {
				// car 1 on the player, much slower: both spin
				for (String field : new String[] { "posX", "posY", "screenDx", "screenDy" }) {
					Phone.set(cars[1], field, Phone.get(cars[0], field));
				}
				Phone.set(cars[0], "speed", Phone.num(cars[0], "maxSpeed"));
				Phone.set(cars[1], "speed", 1365);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		Phone.waitFor(() -> Phone.num(cars[0], "spinning") == 1 && Phone.num(cars[1], "spinning") == 1, 1000);
	}

	@Test
	public void pauseResumesOrLeaves() throws Exception {
		Object car = training();
		Phone.press(SOFT_RIGHT);
		assertNotEquals(0, num("pauseState"));
		int frame = num("stateTimer");
		int x = Phone.num(car, "posX");
		Phone.press(K8);
		assertEquals(1, num("pauseChoice"));
		Phone.press(K2);
		assertEquals(0, num("pauseChoice"));
		assertEquals(frame, num("stateTimer"));
		assertEquals(x, Phone.num(car, "posX"));
		Phone.press(SOFT_LEFT); // Continuar
		assertEquals(0, num("pauseState"));
		assertTrue(num("stateTimer") > frame);
		assertNotEquals(x, Phone.num(car, "posX"));

		Phone.press(SOFT_LEFT, K8, SOFT_LEFT); // Menu
		assertEquals(1, num("gameState"));
		assertEquals(0, num("menuId"));
	}
}
