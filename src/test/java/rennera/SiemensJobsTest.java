package rennera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import support.Phone;

/**
 * The jobs of the Siemens MIDlet, each started from the title screen and driven by the phone's
 * key codes in MicroEmulator at the game's own pace (about 12 frames a second). A whole race
 * would take minutes, so the player is put one crossing before the finish: the crossing, the
 * finish, the results and what follows them run as in play.
 */
public class SiemensJobsTest {

	private static final int SOFT_LEFT = -1, SOFT_RIGHT = -4;
	private static final int K2 = 50, K4 = 52, K5 = 53, K6 = 54, K8 = 56;
	/** The default best times of 3 laps: the four circuits and their total (lapTimes x 3). */
	private static final int[] DEFAULTS_3 = { 345300, 440400, 435600, 403500, 1624800 };

	private MIDlet midlet;
	private Object game;

	@Before
	public void start() throws Exception {
		midlet = Phone.start("siemens", "rennera.MainClass");
		game = Phone.screen();
	}

	/** Leaves as salir> does, on the event thread; run() stops calling itself then. */
	@After
	public void stop() throws Exception {
		Method exit = midlet.getClass().getMethod("exitGame");
		if (Phone.get(midlet, "instance") != null) {
			Display.getDisplay(midlet).callSerially(() -> {
				try {
					exit.invoke(null);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			});
		}
		Phone.waitFor(() -> Phone.get(midlet, "instance") == null, 2000);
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

	private Object player() throws Exception {
		return ((Object[]) Phone.get(game, "cars"))[0];
	}

	/** Skips the title with a key and waits through the loading bar for the main menu. */
	private void toMenu() throws Exception {
		frames(3, 2000);
		Phone.press(K5);
		waitFor("screenState", 1, 5000);
	}

	/** The record the game keeps in the HiScore store. */
	private static DataInputStream savedRecord(int length) throws Exception {
		RecordStore store = RecordStore.openRecordStore("HiScore", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		assertEquals(length, record.length);
		return new DataInputStream(new ByteArrayInputStream(record));
	}

	/** Waits for the race to run, the player having been put one crossing before the finish. */
	private void finishRace() throws Exception {
		Object car = player();
		Phone.set(car, "lapCount", Phone.get(game, "lapCount"));
		frames(32, 5000);
		Phone.waitFor(() -> Phone.num(car, "finished") == 1, 15000);
		assertEquals(Phone.num(game, "lapCount") + 1, Phone.num(car, "lapCount"));
		waitFor("screenState", 9, 8000);
		frames(3, 1000); // keys count from the third frame
	}

	@Test
	public void titleLoadingBarMenuAndQuit() throws Exception {
		assertEquals(7, num("screenState"));
		Object intro = Phone.get(Phone.get(game, "melodyIntro"), "melody");
		Phone.waitFor(() -> Phone.get("com.siemens.mp.game.Melody", "playing") == intro, 2000);
		// the title goes on by itself after 60 frames, into the loading bar
		waitFor("screenState", 2, 8000);
		int step = num("loadStep");
		Phone.waitFor(() -> num("screenState") != 2 || num("loadStep") < step, 2000);
		Object menuTune = Phone.get(Phone.get(game, "melodyMenu"), "melody");
		waitFor("screenState", 1, 3000);
		assertEquals(menuTune, Phone.get("com.siemens.mp.game.Melody", "playing"));
		assertNotNull(Phone.get(game, "flagImage"));
		assertNotNull(Phone.get(game, "layerManager"));
		assertEquals(0, num("menuId"));
		assertEquals(2, num("menuIndex"));
		// a first start writes the default record, with the default best score: a total 9/5 of
		// the default
		DataInputStream saved = savedRecord(67);
		saved.skipBytes(60);
		assertEquals(20000, saved.readInt());

		Phone.press(K6, K6, SOFT_LEFT); // salir>
		Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 3000);
		assertNull(Phone.get(midlet, "instance"));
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
		assertEquals(1, num("subState"));
	}

	@Test
	public void recordsShowAndReset() throws Exception {
		toMenu();
		Phone.press(K4, K4, SOFT_LEFT); // records>
		assertEquals(0, num("subState"));
		int[][] best = (int[][]) Phone.get(midlet, "bestTimes");
		assertArrayEquals(DEFAULTS_3, best[0]);
		best[0][1] = 1000;
		((byte[]) Phone.get(game, "newRecordFlags"))[1] = 1;
		Phone.set(midlet, "hiScore", 777);

		Phone.press(SOFT_LEFT); // Borrar
		assertArrayEquals(DEFAULTS_3, best[0]);
		assertArrayEquals(new byte[5], (byte[]) Phone.get(game, "newRecordFlags"));
		DataInputStream saved = savedRecord(67);
		for (int i = 0; i < 15; i++) {
			assertEquals(best[i / 5][i % 5], saved.readInt());
		}
		assertEquals(777, saved.readInt());

		Phone.press(SOFT_RIGHT);
		assertEquals(1, num("subState"));
		assertEquals(0, num("menuId"));
	}

	@Test
	public void helpPagesScroll() throws Exception {
		toMenu();
		Phone.press(K4, SOFT_LEFT); // controles>
		assertEquals(2, num("subState"));
		assertEquals(0, num("scrollIndex"));
		Phone.press(K8, K8, K8, K8, K8, K8);
		assertEquals(5, num("scrollIndex"));
		Phone.press(K2);
		assertEquals(4, num("scrollIndex"));
		Phone.press(SOFT_RIGHT);
		assertEquals(1, num("subState"));
	}

	@Test
	public void optionsAreSavedAndLoadedBack() throws Exception {
		toMenu();
		Phone.press(K6, SOFT_LEFT); // opciones>
		assertEquals(1, num("menuId"));
		Phone.press(SOFT_LEFT); // vibracion
		assertEquals(0, Phone.num(midlet, "soundSetting"));
		Phone.press(K6, SOFT_LEFT); // sonido
		assertEquals(0, Phone.num(midlet, "vibrationSetting"));
		Phone.press(K4, SOFT_LEFT, K6, K6, SOFT_LEFT, SOFT_LEFT); // vibracion again, 5 and 7 laps
		assertEquals(1, Phone.num(midlet, "soundSetting"));
		assertEquals(7, Phone.num(midlet, "lapSetting"));
		Phone.press(K6, SOFT_LEFT); // menu> saves
		assertEquals(0, num("menuId"));

		// 15 times, hiScore, then vibration, sound and laps
		DataInputStream saved = savedRecord(67);
		int[][] best = (int[][]) Phone.get(midlet, "bestTimes");
		for (int i = 0; i < 15; i++) {
			assertEquals(best[i / 5][i % 5], saved.readInt());
		}
		assertEquals(Phone.num(midlet, "hiScore"), saved.readInt());
		assertEquals(0, saved.readByte());
		assertEquals(1, saved.readByte());
		assertEquals(7, saved.readByte());

		// what the next start reads
		Phone.set(midlet, "lapSetting", (byte) 3);
		Phone.set(midlet, "soundSetting", (byte) 0);
		Phone.set(midlet, "vibrationSetting", (byte) 1);
		Method load = midlet.getClass().getDeclaredMethod("loadScores");
		load.setAccessible(true);
		load.invoke(midlet);
		assertEquals(7, Phone.num(midlet, "lapSetting"));
		assertEquals(1, Phone.num(midlet, "soundSetting"));
		assertEquals(0, Phone.num(midlet, "vibrationSetting"));
	}

	@Test
	public void trainingOnAChosenCircuit() throws Exception {
		toMenu();
		Phone.press(SOFT_LEFT, K4, SOFT_LEFT); // jugar> entrenar>
		assertEquals(3, num("screenState"));
		Phone.press(K8, K8, K2); // circuit 2
		Phone.press(SOFT_LEFT); // Aceptar
		assertEquals(1, num("selectedTrack"));
		assertEquals(5, num("screenState"));
		Phone.press(SOFT_LEFT); // Ok: the car as it is
		waitFor("screenState", 4, 3000);
		Object car = player();
		assertEquals(1, Phone.num(car, "carCount"));
		assertEquals(3, num("lapCount"));

		Phone.set(car, "lapCount", (byte) 3);
		frames(36, 5000);
		int heading = Phone.num(car, "angle10");
		Phone.hold(K6, 160);
		int right = Phone.num(car, "angle10");
		assertNotEquals(heading, right);
		Phone.hold(K4, 160);
		assertNotEquals(right, Phone.num(car, "angle10"));
		int speed = Phone.num(car, "speed");
		Phone.hold(K5, 250);
		assertTrue(Phone.num(car, "speed") < speed);
		// hard braking at top speed leaves skid marks, which stay while they are on the screen
		Phone.set(car, "speed", Phone.num(car, "maxSpeed"));
		Vector<?> marks = (Vector<?>) Phone.get("rennera.Car", "markers");
		Display.getDisplay(midlet).callSerially(() -> Phone.display().keyPressed(K5));
		Phone.waitFor(() -> !marks.isEmpty(), 2000);
		Display.getDisplay(midlet).callSerially(() -> Phone.display().keyReleased(K5));

		Phone.waitFor(() -> Phone.num(car, "finished") == 1, 15000);
		assertEquals(4, Phone.num(car, "lapCount"));
		int lap = Phone.num(car, "bestTime");
		assertTrue(lap > 0);
		assertEquals(lap, Phone.num(car, "lastLapTime"));
		waitFor("screenState", 9, 8000);
		frames(3, 1000);
		Phone.press(K5);
		assertEquals(1, num("screenState"));
	}

	@Test
	public void raceAgainstTheOthers() throws Exception {
		toMenu();
		Phone.press(SOFT_LEFT, SOFT_LEFT, SOFT_LEFT); // jugar> carrera> Aceptar
		waitFor("screenState", 4, 3000);
		Object[] cars = (Object[]) Phone.get(game, "cars");
		assertEquals(4, Phone.num(cars[0], "carCount"));
		// the lights: nobody moves before the start
		int x = Phone.num(cars[1], "xFixed");
		frames(21, 3000);
		assertEquals(x, Phone.num(cars[1], "xFixed"));
		Phone.set(midlet, "hiScore", Integer.MAX_VALUE); // no offer to send the score
		finishRace();
		assertNotEquals(x, Phone.num(cars[1], "xFixed"));
		byte[] order = (byte[]) Phone.get(cars[0], "sortedIndex");
		for (int i = 1; i < 4; i++) {
			assertTrue(Phone.num(cars[order[i - 1]], "totalTime") <= Phone.num(cars[order[i]], "totalTime"));
		}

		int time = Phone.num(cars[0], "totalTime");
		Phone.press(K5);
		// a new record: marked, saved and shown
		assertEquals(1, num("screenState"));
		assertEquals(0, num("subState"));
		assertEquals(1, ((byte[]) Phone.get(game, "newRecordFlags"))[0]);
		assertEquals(time, ((int[][]) Phone.get(midlet, "bestTimes"))[0][0]);
		assertEquals(time, savedRecord(67).readInt());
	}

	@Test
	public void championshipQualifyingPitRaceAndPoints() throws Exception {
		toMenu();
		Phone.press(SOFT_LEFT, K6, SOFT_LEFT); // jugar> campeonato>
		assertEquals(2, num("gameMode"));
		Phone.set(midlet, "hiScore", Integer.MAX_VALUE); // no offer to send the score
		Phone.press(SOFT_LEFT); // qualifying on the first circuit
		assertEquals(5, num("screenState"));
		// pit: medium tyres, short gearing, 75% downforce
		Phone.press(SOFT_RIGHT, K8, SOFT_RIGHT, K8, SOFT_RIGHT, SOFT_LEFT);
		waitFor("screenState", 4, 3000);
		Object[] cars = (Object[]) Phone.get(game, "cars");
		assertEquals(1, num("lapCount"));
		// short gearing takes the top speed of 1614, more downforce 29/30 of it; medium tyres
		// steer at 30/31
		assertEquals(1614 * 29 / 30, Phone.num(cars[0], "maxSpeed"));
		assertEquals(30, Phone.num(cars[0], "tyreGrip"));
		finishRace();
		assertEquals(1, num("playerMode"));
		byte[] grid = ((byte[]) Phone.get(cars[0], "sortedIndex")).clone();

		Phone.press(K5, SOFT_LEFT); // the grid, then the race
		waitFor("screenState", 4, 3000);
		assertEquals(0, num("playerMode"));
		short[] starts = ((short[][]) Phone.get(game, "carStartPositions"))[0];
		for (int i = 0; i < 4; i++) {
			assertEquals(starts[i * 2] * 6 / 8, Phone.num(cars[grid[i]], "xFixed") >> 16);
		}
		assertEquals(1614 * 29 / 30, Phone.num(cars[0], "maxSpeed"));
		finishRace();
		byte[] order = (byte[]) Phone.get(cars[0], "sortedIndex");
		int[] points = { 10, 8, 6, 5 };
		for (int i = 0; i < 4; i++) {
			assertEquals(points[i], Phone.num(cars[order[i]], "score"));
		}
		assertEquals(1, Phone.num(cars[order[0]], "wins"));

		// the phone's font (device description) fits the layouts: rows 10 pixels apart, each
		// name from x 13 clear of its value right-aligned at 100, the pit choices in their box
		// from x 51 to 96 (text at 53)
		Font font = (Font) Phone.get(game, "f2");
		assertTrue(font.getHeight() <= 10);
		for (String name : (String[]) Phone.get("rennera.GameConfig", "pilotNames")) {
			assertTrue(13 + font.stringWidth("4 " + name + " ") + font.stringWidth("9'59''9") <= 100);
		}
		for (String choice : Arrays.copyOfRange((String[]) Phone.get("rennera.GameConfig", "menuLabels"), 21, 26)) {
			assertTrue(53 + font.stringWidth(choice) <= 96);
		}

		Phone.press(K5); // standings
		assertEquals(9, num("screenState"));
		assertEquals(1, num("attemptState"));
		assertArrayEquals(Arrays.copyOf(order, 4), Arrays.copyOf((byte[]) Phone.get(cars[0], "rankOrder"), 4));
		// as if these were the standings after the fourth circuit: the final screen
		Phone.set(game, "selectedTrack", (byte) 3);
		frames(3, 1000);
		Phone.press(K5);
		assertEquals(8, num("screenState"));
		frames(3, 1000);
		Phone.press(K5);
		assertEquals(1, num("screenState"));
	}

	@Test
	public void pauseResumesOrLeaves() throws Exception {
		toMenu();
		Phone.press(SOFT_LEFT, K4, SOFT_LEFT, SOFT_LEFT, SOFT_LEFT); // a training run
		waitFor("screenState", 4, 3000);
		frames(32, 5000);
		Phone.press(SOFT_RIGHT);
		assertNotEquals(0, num("paused"));
		int frame = num("stateTimer");
		Phone.press(K8);
		assertEquals(1, num("menuSelection"));
		Phone.press(K2);
		assertEquals(0, num("menuSelection"));
		assertEquals(frame, num("stateTimer"));
		Phone.press(SOFT_LEFT); // Continuar
		assertEquals(0, num("paused"));
		assertTrue(num("stateTimer") > frame);

		Phone.press(SOFT_LEFT, K8, SOFT_LEFT); // Menu
		assertEquals(1, num("screenState"));
		assertEquals(0, num("menuId"));
	}
}
