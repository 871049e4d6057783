/*
 * Runs the whole game on one Canvas: run() advances the state with updateState, queues a paint,
 * sleeps 80 ms and re-queues itself with Display.callSerially, while key events only record the
 * last key or soft key for the next tick to act on. updateState and renderState both switch on
 * screenState, and setState performs the transitions, with 127 meaning "the successor of the
 * current screen" and pendingState deferring a change to the start of the next tick. Most
 * renderers paint their static parts only on the frame where stateTimer is 0 or 1 and later paint
 * just what changes. Race data lives in static fields shared with Car: the tile map built from
 * resource files, the camera position and the cars array, whose element 0 is the car the camera
 * and HUD follow. Scores are posted to a ranking server as HTTP requests of key-value lines.
 */
package rennera;

import com.siemens.mp.color_game.LayerManager;
import com.siemens.mp.color_game.Sprite;
import com.siemens.mp.color_game.TiledLayer;
import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;
import com.siemens.mp.game.Vibrator;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so the same object can be handed to callSerially every frame; GameConfig
 * supplies the arrays used below such as menuLabels, trackWraps, lapTimes, pointsPerPlace and
 * charWidths.
 */
public class RaceCanvas extends Canvas implements Runnable, GameConfig {
	public static Random random;
	public static int screenWidth;
	public static int screenHeight;
	public static short[] mapParams = { 128, 1 };
	public static byte gameMode;
	public static byte playerMode;
	/**
	 * Current screen, as dispatched by updateState and renderState: 7 title, 2 image loading, 1
	 * menu sub-screens chosen by subState, 3 track select, 5 car setup, 11 track loading, 4 race,
	 * 9 results, 8 championship end.
	 */
	private byte screenState;
	/**
	 * Screen to switch to at the start of the next updateState call; 0 means none and 127 means
	 * the successor chosen by setState. The tick that applies it does nothing else.
	 */
	private byte pendingState;
	/**
	 * Countdown of loading steps: setState sets 9 for image loading and 6 for track loading, and
	 * each tick handles the current value and then decrements it, so the starting value itself
	 * loads nothing.
	 */
	private byte loadStep;
	/**
	 * Ticks since the last setState, counted only while not paused. Renderers treat 0 (or 1 on
	 * menu sub-screens) as the frame for painting the static background, and several handlers zero
	 * it to force such a repaint.
	 */
	private int stateTimer;
	/**
	 * Set to 1 when the track preview or the setup values must be repainted; the renderer clears
	 * it after drawing.
	 */
	private byte redrawFlag;
	public static byte selectedTrack;
	/**
	 * Track shown on the select screen, kept in 0..3 with wrap; it is copied into selectedTrack
	 * only on confirmation in game modes 0 and 1.
	 */
	private byte trackCursor;
	/**
	 * Current help page; the results screen also steps it between 0 and 1.
	 */
	private byte scrollIndex;
	/**
	 * Set by openBestTimes; 0 gives the best-times frame title label 11 and any other value label
	 * 6.
	 */
	private byte returnFlag;
	public static int initFlag;
	/**
	 * Key code of the held key, with direction keys normalised to the digit codes 50, 56, 52 and
	 * 54; cleared on release or when a handler consumes it.
	 */
	public static byte lastKey;
	/**
	 * Última tecla blanda pulsada (-1 o -4).
	 */
	private byte softKey;

	public static MelodyComposer melodyMenu = null;
	public static MelodyComposer melodyIntro = null;
	public static MelodyComposer melodyWin = null;
	public static MelodyComposer melodyLose = null;
	public static MelodyComposer melodyScores = null;
	/**
	 * -1 while the race pause menu is open, 0 otherwise; while non-zero stateTimer does not
	 * advance and playMelody plays nothing.
	 */
	public static byte paused;
	public static byte menuSelection; // Para el menu de pausa
	public static byte lapCount;

	private Image menuBackground;
	private Image bannerBackground;
	private Image flagImage; // Flag emblem
	private Image[] circuitPreviews = new Image[4];

	private Image carBoxesImage;
	private Image selectorImage;

	private Image panelImage;
	private Sprite numberSprite;
	private Image barColorImage;
	private Image barGrayImage;

	/**
	 * Three 16x10 layers of 6-pixel tiles; each map code is put on layer code / 375, so together
	 * they show up to 1125 distinct tiles.
	 */
	private TiledLayer[] trackLayers;
	private LayerManager layerManager;
	private short[][] pointsGrid = new short[16][10];
	/**
	 * Tile code for every cell of the 128-column by 256-row map, indexed [column][row]; filled by
	 * buildTrackRows and read with wrap-around by drawTrack.
	 */
	private short[][] trackMap = new short[128][256];
	private Image lightOffImage;
	private Image lightOnImage;

	private boolean centeredText = false;

	private static final int MAGIC_VALUE = 209196;

	private final byte[][] optionCounts = {
			{ 4, 18, 42, 18, 56, 51, 42, 51, 56 }, { 1, 48, 49 },
			{ 2, 12, 49, 56, 49 } };

	/**
	 * Per track, six x,y pairs that startRace scales by 6/8 into map pixels; pairs 0..3 are the
	 * grid for multi-car races and pair 5 is the single start spot.
	 */
	private final short[][] carStartPositions = {
			{ 480, 1668, 536, 1684, 544, 1732, 600, 1748, 608, 1796, 664, 1812 },
			{ 1384, 1556, 1376, 1604, 1320, 1620, 1312, 1668, 1256, 1684, 1248, 1732 },
			{ 2280, 1268, 2272, 1316, 2216, 1332, 2208, 1380, 2152, 1396, 2144, 1444 },
			{ 1352, 1332, 1344, 1380, 1288, 1396, 1280, 1444, 1224, 1460, 1216, 1508 } };
	private final byte[] startHeadings = { 24, 16, 16, 16 };
	/**
	 * Each array is a permutation of the 16 cells of a 4x4 grid stored row by row: the first turns
	 * the grid a quarter turn, the second reverses the order of the rows and the third reverses
	 * each row.
	 */
	private final byte[] rotateMap = { 3, 7, 11, 15, 2, 6, 10, 14, 1, 5, 9, 13, 0, 4, 8, 12 };
	private final byte[] flipVerticalMap = { 12, 13, 14, 15, 8, 9, 10, 11, 4, 5, 6, 7, 0, 1, 2, 3 };
	private final byte[] flipHorizontalMap = { 3, 2, 1, 0, 7, 6, 5, 4, 11, 10, 9, 8, 15, 14, 13, 12 };

	/**
	 * Championship total per track in indices 0..3, recorded when the race's times table is first
	 * painted, and their sum in index 4, computed by updateBestTimes.
	 */
	private static int[] trackTimes = new int[5];
	/**
	 * 1 where the last updateBestTimes beat the stored best for that track, index 4 standing for
	 * the summed total; the best-times screen marks those rows with a blue bar.
	 */
	private static byte[] newRecordFlags = new byte[5];

	// Datos de partida
	public static byte attemptState;
	/**
	 * Five editable characters each for the ranking name and the PIN, cycled through A..Z and 0..9
	 * by handleNameInput.
	 */
	public static char[] playerInitials = { 'A', 'A', 'A', 'A', 'A' };
	public static char[] pinInitials = { '0', '0', '0', '0', '0' };
	public static int finalScore;
	public static byte submitDone;
	/**
	 * Ranking screen phase: 0 prompt, 1 sending the score, 2 waiting on login, 3 login failed, 4
	 * sending failed, 5 reply received.
	 */
	public static byte uploadStatus;
	public static String enteredName;
	public static String enteredPin;
	public static Object rankingResponse;
	public static byte inputCursor;

	/**
	 * 80 fixed-point cubic weights, four per sample, filled by buildCurves.
	 */
	public static int[] curveTable;
	/**
	 * Route data of the current track read by loadTrackData: four shorts per point and four per
	 * gap between points, so 140 entries allow at most 35 points.
	 */
	public static short[] linePoints = new short[128 + 12];
	public static short[] lineControls = new short[128 + 12];
	public static short linePointCount;
	/**
	 * While non-zero the HUD shows the last lap time instead of the running one; renderHud counts
	 * it down each frame until the player car finishes.
	 */
	public static short lastLapTimer;
	/**
	 * Per car sprite frame: a running offset and two sizes taken from frameSizes, built by
	 * loadCarFrames.
	 */
	public static short[][] carFrames = new short[32][3];
	/**
	 * Block number per 24-pixel block of the map, 32 blocks across and 64 down, read as unsigned
	 * bytes.
	 */
	public static byte[] trackData = new byte[2048];
	/**
	 * Translates a byte of trackData into a block number in blockTiles.
	 */
	public static short[] trackTiles = new short[256];
	/**
	 * 322 blocks of 4x4 tile codes stored row by row; only the low 11 bits of an entry are used.
	 */
	public static short[] blockTiles = new short[5152];

	public static Image[] backgroundImages = new Image[4];
	public static Image overlayImageA;
	public static Image overlayImageB;
	public static Image backdropImage;
	public static Sprite[] letterSprites = new Sprite[4];
	public static Sprite[] letterSpritesAlt = new Sprite[4];

	private short offsetX;
	private short offsetY;

	public static Car[] cars = new Car[6];
	public static Image[][] carImages = new Image[3][2];

	public static Sprite smokeSprite;
	public static Sprite brakeSmokeSprite;
	public static Image brakeImage;
	/**
	 * Set at race start so the next frame repaints the HUD panel and the black frame round the
	 * 90x54 track viewport; cleared after that frame.
	 */
	public static boolean repaintAll;

	public static int cameraX; // Coordenada X en el mapa
	public static int cameraY; // Coordenada Y en el mapa
	/**
	 * Camera position of the previous tick, used by updateCamera to compute the scroll deltas.
	 */
	public static int prevCameraX;
	public static int prevCameraY;
	public static byte[] arcTable = new byte[129];
	public static short[] sineTable = new short[512];

	/**
	 * Opción elegida en la configuración de carrera: 0 neumáticos, 1 cambio,
	 * 2 agresividad.
	 */
	private byte optionIndex;

	/**
	 * Zero-based place of the player car in the last table drawn by drawRankRows; the championship
	 * end screen shows it plus one.
	 */
	private byte rankCursor;

	private Font f1;
	private Font f2;

	/**
	 * Labels of the current menu joined into one strip and then repeated three times, drawn as a
	 * single scrolling line.
	 */
	private String menuText;
	private short menuX;

	private byte menuIndex; // 0-4
	private byte menuId; // 0-2

	private byte subState; // 0-5

	/**
	 * Pixel width of each menu item as measured by textWidth.
	 */
	private byte[] itemWidths;
	private boolean newRecord;

	private String appId = "YOUR_APP_ID";
	/**
	 * Host, port and path of the ranking server; the constructor replaces it with the
	 * Ranking-Server application property when that is set.
	 */
	private String serverAddress = "203.0.113.1:2261/io/sc";

	private String uploadAction = "UP";
	/**
	 * Session returned in field S of the first successful exchange; while set, requests go to the
	 * session URL with command NS.
	 */
	private String sessionId;

	private int spare1;
	private int spare2;
	private int spare6;
	private int spare3;
	private int spare4;
	private int spare5;
	/**
	 * Change in camera tile column and row since the previous tick, set by updateCamera and zeroed
	 * by startRace.
	 */
	private int scrollDeltaX;
	private int scrollDeltaY;
	/**
	 * Scratch for drawTrack: the camera wrapped into the map, first in pixels and then in tiles.
	 */
	static int trackOffsetX;
	static int trackOffsetY;

	/**
	 * Reads the server override before jbInit, which builds the cars and starts the frame loop; an
	 * exception from setup is dropped, leaving the canvas in whatever state it reached.
	 */
	protected RaceCanvas() {
		String rankingServer = MainClass.instance.getAppProperty("Ranking-Server");
		if (rankingServer != null) {
			serverAddress = rankingServer;
		}
		try {
			jbInit();
		} catch (Exception ex) {
		}
	}

	/**
	 * Plays only when MainClass.instance.vibrationSetting is 1 and the race is not paused; a null
	 * composer or a playback error is ignored.
	 */
	private void playMelody(MelodyComposer program) {
		if (program == null) {
			return;
		}

		if (MainClass.instance.vibrationSetting == 1 && paused == 0) {
			try {
				Melody melody = program.getMelody();
				melody.play();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Stops playback through the static Melody.stop, so the composer only has to be non-null.
	 */
	private void stopMelody(MelodyComposer program) {
		if (program == null) {
			return;
		}

		try {
			Melody melody = program.getMelody();
			Melody.stop();
		} catch (Exception ex) {
		}
	}

	/**
	 * Activa el vibrador durante los milisegundos dados, si está habilitado.
	 */
	public static void vibrate(int millis) {
		// Gated by MainClass.instance.soundSetting; if triggering throws, the vibrator is stopped
		// instead.
		if (MainClass.instance.soundSetting == 1) {
			try {
				Vibrator.triggerVibrator(millis);
			} catch (Exception e) {
				Vibrator.stopVibrator();
			}
		}
	}

	/**
	 * Returns 200000 - 100000 * a / b floored at 0: a equal to b gives 100000, a half of b gives
	 * 150000 and a of twice b or more gives 0. b must be non-zero, and the long arithmetic keeps
	 * 200000 * b from overflowing for millisecond totals.
	 */
	public static int computeRatio(long a, long b) {
		long ratio = 200000 * b - 100000 * a;
		ratio = ratio / b;
		if (ratio < 0) {
			ratio = 0;
		}

		return (int) ratio;
	}

	/**
	 * Método que se ejecuta constantemente y que actualiza el estado del
	 * juego y dibuja el fotograma actual.
	 */
	public void run() {
		// One frame: advance the state first so the queued paint shows the new state.
		updateState();

		repaint();
		// callSerially below runs after this repaint; serviceRepaints on the emulator's event thread would paint the frame twice
		// Hold the loop to a phone's pace, about 12 frames a second.
		try { Thread.sleep(80); } catch (InterruptedException e) { }
		// Re-queues itself on the event thread, so the loop keeps running while MainClass.instance
		// is set; the direct call to run in jbInit starts it.
		if (MainClass.instance != null) {
			Display.getDisplay(MainClass.instance).callSerially(this);
		}
	}

	/**
	 * Maps a draw in 0..99 onto 0..n in buckets of 101 / (n + 1), clamping the top bucket to n.
	 * For n = 15 the bucket is 6, so draws 96..99 give 16, clamped to 15; for n = 50 the bucket is
	 * 1 and every draw from 50 up gives 50. n must stay at or below 100 or the bucket size is 0.
	 */
	public static int randomBelow(int n) {
		
		int value = Math.abs(random.nextInt()) % 100;
		int interval = 101 / (n + 1);
		value = value / interval;

		if (value > n) {
			value = n;
		}

		return value;
	}

	/**
	 * Runs once from the constructor: creates the random source and the six cars, reads the canvas
	 * size, picks the fonts and enters the title screen (7) before the first run call starts the
	 * frame loop.
	 */
	private void jbInit() throws Exception {
		System.gc();
		random = new Random();

		for (int i = 0; i < 6; i++) {
			cars[i] = new Car();
		}
		initFlag = 0;
		lastKey = 0;
		softKey = 0;
		stateTimer = 0;
		paused = 0;
		screenWidth = getWidth();
		screenHeight = getHeight();

		// Face 0 is the system face, style 1 bold and size 0 medium; the second font is the small
		// bold variant used for tables and banners.
		f1 = Font.getFont(0, 1, 0);
		f2 = Font.getFont(0, 1, Font.SIZE_SMALL);
		setState((byte) 7);
		pendingState = 0;
		trackCursor = 0;

		run();
	}

	/**
	 * Synchronized with keyPressed and renderState so key flags and state fields are not changed
	 * in the middle of an update or a paint.
	 */
	private synchronized void updateState() {
		// A pending transition takes the whole tick; no other state logic runs until the next one.
		if (pendingState != 0) {
			setState(pendingState);
			pendingState = 0;
			return;
		}

		if (paused == 0) {
			stateTimer = stateTimer + 1;
			// After an overflow the counter jumps to 5000 rather than 0, so screens that paint
			// their static parts at 0 are not repainted by the wrap.
			if (stateTimer == 0) {
				stateTimer = 5000;
			}
		}

		// Title: the intro melody starts on tick 5 and the screen moves on after 60 ticks, about
		// 4.8 seconds at 80 ms per tick.
		if (screenState == 7) {
			if (stateTimer == 5) {
				playMelody(melodyIntro);
			}
			if (stateTimer > 60) {
				pendingState = 127;
			}
		} else if (screenState == 2) {
			if (stateTimer == 1) {
				playMelody(melodyMenu);
			}

			// One loadImages step per tick; when loadStep reaches 0 the successor state is queued.
			if (loadStep != 0) {
				loadImages();
			} else {
				pendingState = 127;
			}
		} else if (screenState == 11) {
			// One updateLoad step per tick, then on to the race.
			if (loadStep != 0) {
				updateLoad();
			} else {
				pendingState = 127;
			}
		} else if (screenState == 1) {
			updateSubState();
		} else if (screenState == 4) {
			// The first 30 race ticks run no updates and take no pause keys while the start lights
			// are shown.
			if (stateTimer > 30) {
				updatePause();
				if (paused == 0) {
					updateRace();
				}
			}
		} else if (screenState == 3) {
			// Keys 8 and 2 step the preview through tracks 0..3 with wrap; in the championship
			// (gameMode 2) the track is fixed and only the soft keys act.
			if (lastKey == 56 && gameMode < 2) {
				redrawFlag = 1;
				lastKey = 0;
				trackCursor = (byte) (trackCursor + 1);
				if (trackCursor == 4) {
					trackCursor = 0;
				}
			} else if (lastKey == 50 && gameMode < 2) {
				redrawFlag = 1;
				lastKey = 0;
				trackCursor = (byte) (trackCursor - 1);
				if (trackCursor == -1) {
					trackCursor = 3;
				}
			} else if (softKey == -1) {
				if (gameMode < 2) {
					selectedTrack = trackCursor;
				}
				softKey = 0;
				setState((byte) 127);
			} else if (softKey == -4) {
				softKey = 0;
				pendingState = 1;
			}
		} else if (screenState == 5) {
			// Keys 2 and 8 move between the three options with wrap; the right soft key cycles the
			// value of the chosen option and the left soft key goes on to track loading.
			if (lastKey == 50) {
				lastKey = 0;
				optionIndex = (byte) (optionIndex - 1);
				if (optionIndex < 0) {
					optionIndex = 2;
				}
				redrawFlag = 1;
			} else if (lastKey == 56) {
				lastKey = 0;
				optionIndex = (byte) (optionIndex + 1);
				if (optionIndex > 2) {
					optionIndex = 0;
				}
				redrawFlag = 1;
			} else if (softKey == -1) {
				softKey = 0;
				setState((byte) 127);
			} else if (softKey == -4) {
				softKey = 0;
				if (optionIndex == 0) {
					// Tyres cycle 0..2, gear 0..1 through the mask and aero load 0..3, which the
					// setup screen shows as 25% to 100%.
					Car.tyreChoice++;
					if (Car.tyreChoice == 3) {
						Car.tyreChoice = 0;
					}
				} else if (optionIndex == 1) {
					Car.gearChoice++;
					Car.gearChoice &= 1;
				} else {
					Car.aeroLoad++;
					if (Car.aeroLoad == 4) {
						Car.aeroLoad = 0;
					}
				}
			}
		} else if (screenState == 9) {
			// Keys 2 and 8 move scrollIndex between 0 and 1; each move zeroes stateTimer so
			// renderResults paints its table again.
			if (lastKey == 50) {
				if (scrollIndex != 0) {
					scrollIndex = (byte) (scrollIndex - 1);
					stateTimer = 0;
				}
			} else if (lastKey == 56) {
				if (scrollIndex < 1) {
					scrollIndex = (byte) (scrollIndex + 1);
					stateTimer = 0;
				}
			}
		}
	}

	/**
	 * Moves every raced car, re-ranks them, resolves collisions, runs the end-of-race countdown
	 * and finally re-aims the camera at cars[0].
	 */
	private void updateRace() {
		for (int i = 0; i < Car.carCount; i++) {
			cars[i].tick();
		}

		Car.updateRanks((byte) 1);
		Car.resolveCollisions();

		// Car.penaltyTimer, once Car makes it non-zero, counts down one per tick here; at 0 the
		// race closes: each car still running gets its current lap time plus a random 0 to 5000 ms
		// added to its total, ranks are recomputed and the results screen is queued.
		if (Car.penaltyTimer != 0) {
			Car.penaltyTimer--;
			if (Car.penaltyTimer == 0) {
				for (byte i = 0; i < Car.carCount; i++) {
					if (cars[i].finished == 0) {
						cars[i].totalTime += (cars[i].lapTime + randomBelow(50)
								* 100);
					}
				}
				Car.updateRanks((byte) 0);
				// Only a full championship race (gameMode 2, playerMode 0) gives the winner a win
				// and each place its pointsPerPlace entry, then sorts by rank.
				if (gameMode == 2 && playerMode == 0) {
					cars[Car.sortedIndex[0]].wins++;
					for (byte i = 0; i < Car.carCount; i++) {
						cars[Car.sortedIndex[i]].score += pointsPerPlace[i];
					}

					Car.sortByRank();
				}

				scrollIndex = 0;
				pendingState = 9;
			}
		}

		updateCamera();
	}

	/**
	 * Runs whenever the main menu opens: back to track 0, the default setup of aero 1, gear 1 and
	 * tyres 0, and zero scores and record flags for indices 0..4.
	 */
	private void resetProgress() {
		selectedTrack = 0;
		Car.aeroLoad = 1;
		Car.gearChoice = 1;
		Car.tyreChoice = 0;
		optionIndex = 0;

		for (byte i = 0; i < 5; i++) {
			newRecordFlags[i] = 0;
			cars[i].score = 0;
		}
	}

	/**
	 * Sets laps, car count, grid and camera for a new race; called at step 5 of track loading and
	 * directly for a championship race, whose track is already loaded.
	 */
	private void startRace() {
		int i;

		// The one-lap championship session (gameMode 2, playerMode 1) always runs 1 lap; every
		// other race uses the lap setting of 3, 5 or 7.
		lapCount = (gameMode == 2 && playerMode == 1) ? (byte) 1
				: MainClass.instance.lapSetting;

		// 8 for 3 laps and the one-lap session, 4 for 5 laps, 2 for 7 laps; the value is used by
		// Car.
		Car.trackDivisor = 8;

		if (lapCount == 5) {
			Car.trackDivisor = 4;
		} else if (lapCount == 7) {
			Car.trackDivisor = 2;
		}

		// Mode 0 races a single car and every other mode races four.
		if (gameMode == 0) {
			Car.carCount = 1;
		} else {
			Car.carCount = 4;
		}

		repaintAll = true;

		Car.markers.removeAllElements();

		// Grid order: gameMode 1 puts cars 1, 2 and 3 in slots 0..2 and car 0 in slot 3; mode 0
		// and the one-lap session use identity order; a full championship race leaves
		// Car.sortedIndex as the previous ranking left it, so that ranking sets the grid.
		for (i = 0; i < Car.carCount; i++) {
			if (gameMode == 1) {
				Car.sortedIndex[i] = (byte) (i == 3 ? 0 : i + 1);
			} else if (gameMode != 2 || playerMode == 1) {
				Car.sortedIndex[i] = (byte) i;
			}

			// Multi-car races place the car in slot i on grid pair i; mode 0 and the one-lap
			// session put every car on pair 5 with grid slot 0. Coordinates are scaled by 6/8, so
			// 480 becomes 360 and 1668 becomes 1251.
			if (gameMode != 0 && (gameMode != 2 || playerMode != 1)) {
				cars[Car.sortedIndex[i]].setup(
						(short) (carStartPositions[selectedTrack][i * 2] * 6 / 8),
						(short) (carStartPositions[selectedTrack][i * 2 + 1] * 6 / 8),
						Car.sortedIndex[i], startHeadings[selectedTrack], (byte) i);
			} else {
				cars[i].setup(
						(short) (carStartPositions[selectedTrack][10] * 6 / 8),
						(short) (carStartPositions[selectedTrack][11] * 6 / 8),
						(byte) i, startHeadings[selectedTrack], (byte) 0);
			}
		}

		// Camera history starts at the new position so the first scroll delta is 0.
		updateCameraPosition();
		prevCameraX = cameraX;
		prevCameraY = cameraY;
		scrollDeltaX = 0;
		scrollDeltaY = 0;
		lastLapTimer = 0;
		Car.penaltyTimer = 0;
		// Grip defaults to 31; outside gameMode 1, tyre choice 1 or 2 lowers it to 30 or 29 in
		// races of 3 or fewer laps, and tyre 2 lowers it to 30 in 5-lap races.
		Car.tyreGrip = 31;

		if (gameMode != 1 || gameMode == 2 && playerMode == 0) {
			if (lapCount <= 3) {
				if (Car.tyreChoice == 1) {
					Car.tyreGrip = 30;
				} else if (Car.tyreChoice == 2) {
					Car.tyreGrip = 29;
				}
			} else if (lapCount == 5 && Car.tyreChoice == 2) {
				Car.tyreGrip = 30;
			}
		}
	}

	/**
	 * Deltas are counted in 6-pixel tiles: a camera move from x 11 to x 13 gives 13 / 6 - 11 / 6 =
	 * 2 - 1 = 1.
	 */
	private void updateCamera() {
		updateCameraPosition();

		scrollDeltaX = cameraX / 6 - prevCameraX / 6;
		scrollDeltaY = cameraY / 6 - prevCameraY / 6;
		prevCameraX = cameraX;
		prevCameraY = cameraY;
	}

	/**
	 * Eases a lagged heading toward cars[0].angle10, derives from it where the player car sits in
	 * the viewport, then converts every raced car to coordinates relative to the camera.
	 */
	private void updateCameraPosition() {
		int i5;
		int turnUp;
		int i4;

		// Headings run 0..319, and the difference is folded to the short way round. Angle 10 with
		// lagged 310 gives -300: flagged, folded to 20, and the flag stays set, so the lagged
		// value rises by 6 to 316 and later wraps through 0. Angle 100 with lagged 90 gives 10;
		// the flag is toggled on and the lagged value rises to 96.
		i5 = cars[0].angle10 - cars[0].angle10Prev;
		turnUp = 0;

		if (i5 < 0) {
			turnUp = 1;
			i5 = -i5;
		}
		if (i5 > 160) {
			i5 = 320 - i5;
		} else {
			turnUp ^= 1;
		}

		// Within 6 units it snaps to the heading; otherwise it moves 6 per tick, wrapped into
		// 0..319.
		if (i5 < 6) {
			cars[0].angle10Prev = cars[0].angle10;
		} else if (turnUp != 0) {
			cars[0].angle10Prev += 6;
			if (cars[0].angle10Prev >= 320) {
				cars[0].angle10Prev -= 320;
			}
		} else {
			cars[0].angle10Prev -= 6;
			if (cars[0].angle10Prev < 0) {
				cars[0].angle10Prev += 320;
			}
		}
		computeOffsets(cars[0].angle10Prev);
		// The player car sits 12 + offset pixels from the camera corner, so its screen position
		// ranges over 12..78 across and 12..41 down as the lagged heading sweeps the rectangle
		// computeOffsets traces.
		i4 = 18 + offsetX - 6;
		i5 = 18 + offsetY - 6;
		cameraX = (cars[0].xFixed >> 16) - i4;
		cameraY = (cars[0].yFixed >> 16) - i5;

		// When one car is in the player's seam sector and the other in its partner sector, the
		// other car is shifted by the map width (768) and height (1536) times the track's
		// trackWraps factors, so it is drawn beside the player instead of a map away. trackWraps
		// holds four entries per track: two factors and two sector indices.
		for (int itemIdx = 0; itemIdx < Car.carCount; itemIdx++) {
			i4 = cars[itemIdx].xFixed >> 16;
			i5 = cars[itemIdx].yFixed >> 16;

			// The empty branch covers car 0 itself and every pair not split across the two seam
			// sectors.
			if (itemIdx == 0
					|| !(cars[0].sectorIndex == trackWraps[selectedTrack * 4 + 2]
							&& cars[itemIdx].sectorIndex == trackWraps[selectedTrack
									* 4 + 3] || cars[0].sectorIndex == trackWraps[selectedTrack * 4 + 3]
							&& cars[itemIdx].sectorIndex == trackWraps[selectedTrack
									* 4 + 2])) {
			} else {
				if (cars[0].sectorIndex == trackWraps[selectedTrack * 4 + 2]) {
					i4 -= (128 * 6 * trackWraps[selectedTrack * 4]);
					i5 -= (256 * 6 * trackWraps[selectedTrack * 4 + 1]);
				} else {
					i4 += (128 * 6 * trackWraps[selectedTrack * 4]);
					i5 += (256 * 6 * trackWraps[selectedTrack * 4 + 1]);
				}
			}
			cars[itemIdx].screenX = (short) (i4 - cameraX);
			cars[itemIdx].screenY = (short) (i5 - cameraY);
		}
	}

	/**
	 * Traces a rectangle 66 wide and 29 tall as the heading goes from 0 to 319 in four quarters of
	 * 80, with scale factors 83 and 37 per 100: heading 0 gives (66, 0), 100 gives (0, 7), 200
	 * gives (33, 29) and 300 gives (65, 7).
	 */
	private void computeOffsets(short a) {
		int i = 80;
		short sx = (short) (6700 / i);
		short sy = (short) (3000 / i);
		int itemIdx = 0;

		// The loop yields the quarter a / 80; headings of 240 and above all take the final branch.
		while (itemIdx < 4 && a >= (itemIdx + 1) * i) {
			itemIdx++;
		}

		a = (short) (a % i);
		if (itemIdx == 0) {
			offsetX = (short) ((i - a) * sx / 100);
			offsetY = 0;
		} else if (itemIdx == 1) {
			offsetX = 0;
			offsetY = (short) (a * sy / 100);
		} else if (itemIdx == 2) {
			offsetX = (short) (a * sx / 100);
			offsetY = (short) ((i - 1) * sy / 100);
		} else {
			offsetX = (short) ((i - 1) * sx / 100);
			offsetY = (short) ((i - a) * sy / 100);
		}
	}

	/**
	 * Dispatches the paint to the renderer of the current screen; states 11 and 4 share HUD
	 * drawing through renderHud.
	 */
	private synchronized void renderState(Graphics g) {
		if (screenState == 7) {
			renderTitleScreen(g);
		} else if (screenState == 2) {
			renderLoading(g);
		} else if (screenState == 1) {
			renderSubState(g);
		} else if (screenState == 3) {
			renderTrackSelect(g);
		} else if (screenState == 5) {
			renderPitSetup(g);
		} else if (screenState == 11) {
			renderProgress(g);
		} else if (screenState == 9) {
			renderResults(g);
		} else if (screenState == 8) {
			renderChampionshipEnd(g);
		} else if (screenState == 4) {
			renderRace(g);
		}

		g.setColor(0xffffff);
	}

	// Not used
	private void renderHeader(Graphics g) {
		// Grey footer from y 66 down with a black top line and label 10 centred on it.
		g.setColor(0x555555);
		g.fillRect(0, 66, screenWidth, screenHeight - 66);

		g.setColor(0x000000);
		g.fillRect(0, 66, screenWidth, 1);

		drawText(g, menuLabels[10], screenWidth / 2, 69, 1);
	}

	/** Dibuja la carrera. */
	private void renderRace(Graphics g) {
		// While paused only the pause box is painted.
		if (paused != 0) {
			renderPause(g);
		} else {
			// Paint order: tile layers refilled for the camera, the layers inside the 90x54
			// viewport at (5, 23), markers, each car with its effects, then the HUD outside the
			// clip.
			drawTrack(g);

			g.setClip(5, 23, 90, 54);
			layerManager.paint(g, 5, 23);

			Car.updateAndPaintMarkers(g);
			for (int i = 0; i < Car.carCount; i++) {
				cars[i].paintCar(g);
				cars[i].paintEffects(g);
			}
			g.setClip(0, 0, screenWidth, screenHeight);

			renderHud(g);

			if (repaintAll) {
				g.setColor(0x000000);
				g.fillRect(0, 20, screenWidth, 3); // Fill black upper banner
				g.fillRect(0, 77, screenWidth, 3); // Fill black lower banner
				g.fillRect(0, 23, 5, 54); // Fill black left-hand wall
				g.fillRect(95, 23, 6, 54); // Fill black right-hand wall
			}

			repaintAll = false;
			// Lights while stateTimer is below 34; afterwards banners follow Car.penaltyTimer's
			// countdown: above 50 a finish banner, then from 50 down to 31 the player's best lap
			// outside the one-lap session.
			if (stateTimer < 34) { // Semáforo de salida
				renderLights (g);
			} else if (Car.penaltyTimer > 50) {
				if (playerMode == 1) {
					drawBanner (String.valueOf (menuLabels[38]), g, 0x0088CE,
							(short) 69, (short) 28);
				} else {
					drawBanner(String.valueOf (menuLabels[16]) + " "
							+ menuLabels[13], g, 0x0088CE, (short) 75, (short) 28);
				}
			} else if (Car.penaltyTimer > 30 && Car.penaltyTimer <= 50 && playerMode == 0) {
				drawBanner (menuLabels[47], g, 0x0088CE, (short) 77, (short) 28);
				String aux = "";
				// Formats minutes'seconds''tenths with a zero pad below 10 seconds: 65432 ms gives
				// 1'05''4.
				if (cars[0].bestTime % 60000 < 10000) {
					aux = "0";
				}
				aux = Integer.toString(cars[0].bestTime / 60000) + "'" + aux
						+ Integer.toString(cars[0].bestTime % 60000 / 1000) +"''" + Integer.toString(cars[0].bestTime % 1000 / 100);
				drawBanner(String.valueOf(aux), g, 0xFFFFFF, (short) 77,
						(short) 40);
			}
		}
	}

	/**
	 * Panel, total laps and car count are painted only on repaintAll frames; the speed bar,
	 * current lap, position and time every frame.
	 */
	private void renderHud(Graphics g) {
		int sum;
		int i;
		int lap;
		int lapTime;
		int aux;

		if (repaintAll) {
			g.drawImage (panelImage, 0, 0, 20);
			drawHudDigit(g, lapCount, (short) 23, (short) 5);
			drawHudDigit(g, Car.carCount, (short) 45, (short) 5);
		}

		// Speed maps to 0..20 steps above a floor of 768, so halfway to maxSpeed gives 10. The
		// coloured bar is drawn whole, then the grey bar is clipped over everything right of x =
		// 34 + 3 * steps, so 10 steps leave colour up to x 64.
		sum = cars[0].speed;
		if (sum < 768) {
			sum = 768;
		}
		i = (byte) ((sum - 768) * 20 / (cars[0].maxSpeed - 768));

		// Barrilla de gasolina
		g.drawImage (barColorImage, 0, 15, 20);
		g.setClip(34 + i * 3, 15, 64 - i * 3, 5);
		g.drawImage (barGrayImage, 30, 15, 20);
		g.setClip(0, 0, screenWidth, screenHeight);

		// The lap shown is 1 before the first line crossing and never above the race length.
		lap = cars[0].lapCount == 0 ? 1 : cars[0].lapCount;
		if (lap > lapCount) {
			lap = lapCount;
		}
		drawHudDigit(g, (byte) lap, (short) 15, (short) 5);

		// Posición del jugador en la clasificación
		for (i = 0; i < Car.carCount && Car.sortedIndex[i] != 0; i++) {
		}

		// The empty loop above stops at the grid place holding car 0, giving the player's 1-based
		// position.
		drawHudDigit(g, (byte) (i + 1), (short) 37, (short) 5);

		lapTime = cars[0].lapTime;

		if (lastLapTimer != 0) {
			lapTime = cars[0].lastLapTime;
			if (cars[0].finished == 0) {
				lastLapTimer--;
			}
		}
		// Digits: minutes at x 59, tens and units of seconds at 66 and 71, tenths at 80; 83456 ms
		// gives 1, 2, 3 and 4.
		drawHudDigit(g, (byte) (lapTime % 1000 / 100), (short) 80, (short) 5);
		drawHudDigit(g, (byte) (lapTime / 60000), (short) 59, (short) 5);
		aux = lapTime % 60000;
		drawHudDigit(g, (byte) (aux / 10000), (short) 66, (short) 5);
		drawHudDigit(g, (byte) (aux % 10000 / 1000), (short) 71, (short) 5);
	}

	/**
	 * Dibuja el dígito value en (x,y).
	 */
	private void drawHudDigit(Graphics g, byte value, short x, short y) {
		// On the track-loading screen every digit is forced to 0, so the HUD painted by
		// renderProgress shows zeros.
		if (screenState == 11) {
			value = 0;
		}
		numberSprite.setPosition(x, y);
		numberSprite.setFrame(value);
		numberSprite.paint(g);
	}

	/**
	 * Ticks 4..27 light one more lamp every 6 ticks, lit lamps filling from x 58 leftward and
	 * unlit ones from x 34: ticks 4..9 show three off and one on, 22..27 all four on, and before
	 * tick 4 or from tick 28 all four are off.
	 */
	private void renderLights(Graphics g) {
		byte count;
		byte i;

		count = 4;
		if (stateTimer >= 4 && stateTimer <= 27) {
			count = (byte) (4 - ((stateTimer - 4) / 6 + 1));
		}

		for (i = 0; i < count; i++) {
			g.drawImage (lightOffImage, 34 + i * 8, 24, 20);
		}

		count = (byte) (4 - count);
		for (i = 0; i < count; i++) {
			g.drawImage (lightOnImage, 58 - i * 8, 24, 20);
		}
	}

	/** Dibuja la tabla con resultados y el tiempo de vuelta. */
	private void renderResults(Graphics g) {
		// The table is painted once, when stateTimer is 0: mode 0 shows one row with the best lap,
		// mode 1, the one-lap session and the championship race four rows of times, and the second
		// championship screen four rows of points with a different frame colour.
		byte itemIdx;
		byte rowCount;
		int strLabel;
		int color;

		if (stateTimer == 0) {
			drawAt(g, flagImage, (short) 0, (short) -3);

			g.setColor(0xffffff);
			g.fillRect(12, 11, 89, 52);

			g.setFont(f2);

			strLabel = 0;
			color = -0x4000;
			itemIdx = 0;
			rowCount = 4;

			if (gameMode == 0) {
				strLabel = 31;
				itemIdx = 0;
				rowCount = 1;
				drawRankRows(g, (byte) 0, (short) 37, itemIdx, rowCount);
			} else if (gameMode == 1) {
				strLabel = 33;
				drawRankRows(g, (byte) 0, (short) 17, itemIdx, rowCount);
			} else {
				if (playerMode == 1) {
					strLabel = 32;
					drawRankRows(g, (byte) 0, (short) 17, itemIdx, rowCount);
				} else {
					if (attemptState == 0) {
						strLabel = 33;
						drawRankRows(g, (byte) 0, (short) 17, itemIdx, rowCount);
						// The championship race's total for this track is recorded here, on the
						// first paint of its times table, and summed later by updateBestTimes.
						trackTimes[selectedTrack] = cars[0].totalTime;
					} else {
						strLabel = 34;
						color = 0x00A0FF;
						drawRankRows(g, (byte) 1, (short) 17, itemIdx, rowCount);
					}
				}
			}

			drawText(g, menuLabels[strLabel], 1, 1, 4);

			g.setColor(color);
			g.fillRect(0, 11, 11, 52);
			g.fillRect(0, 64, 101, 16);
			g.setColor(0x000000);
			g.drawLine(11, 11, 11, 80);
			g.drawLine(0, 63, 101, 63);
			g.drawString(menuLabels[10], 98, 67, 24);
		}

		// The win melody starts on tick 5 of the results screen.
		if (stateTimer == 5) {
			playMelody(melodyWin);
		}
	}

	/**
	 * Imprime los resultados en la tabla.
	 * @param valueType tipo de valor: 0 tiempos, 1 puntos.
	 */
	private void drawRankRows(Graphics g, byte valueType, short y, byte first,
			byte count) {
		// Rows sit 10 pixels apart from y; times follow Car.sortedIndex and points follow
		// Car.rankOrder, starting at place first.
		int value;
		byte itemIdx;
		byte row;

		row = 0;
		while (row < count) {
			itemIdx = 0;
			if (valueType == 0) {
				itemIdx = Car.sortedIndex[row + first];

				if (gameMode == 0) {
					value = cars[itemIdx].bestTime;
				} else {
					value = cars[itemIdx].totalTime;
				}
			} else {
				itemIdx = Car.rankOrder[row + first];
				value = cars[itemIdx].score;
			}

			// The player car's row is red and its place is kept in rankCursor.
			if (itemIdx == 0) {
				g.setColor(0xEE3322);
				rankCursor = (byte) (row + first);
			} else {
				g.setColor(0x000000);
			}

			// Place numbers are left out in mode 0, where only one row is drawn.
			String aux = Integer.toString(row + first + 1) + " ";
			if (gameMode == 0) {
				aux = String.valueOf("");
			}

			g.drawString(String.valueOf (aux) + pilotNames[itemIdx], 13, y
					+ row * 10, 20);
			drawTimeRow((short) 100, (short) (y + row * 10), value, g,
					valueType);

			row = (byte) (row + 1);
		}
	}

	/** Dibuja la lista. */
	private void renderTrackSelect(Graphics g) {
		// Static frame and labels on tick 0; the preview image is repainted whenever redrawFlag is
		// set, using the cursor in modes 0 and 1 and the fixed championship track otherwise.
		if (stateTimer == 0) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);
			drawAt(g, flagImage, (short) 0, (short) -3);

			if (gameMode < 2) {
				drawText(g, menuLabels[14], 1, 1, 4);
			} else {
				if (playerMode == 1) {
					drawText(g, menuLabels[30], 1, 1, 4);
				} else {
					drawText(g, menuLabels[29], 1, 1, 4);
				}
			}

			if (gameMode < 2) {
				drawText (g, "^", 48, 67, 1); // Up arrow
				drawText (g, "_", 48, 74, 1); // Down arrow
			}

			drawText(g, menuLabels[4], 99, 70, 8);
			drawText(g, menuLabels[15], 1, 70, 4);
		}

		if (redrawFlag == 1) {
			redrawFlag = 0;
			byte track = 0;
			if (gameMode < 2) {
				track = trackCursor;
			} else {
				track = selectedTrack;
			}

			drawAt (g, circuitPreviews[track], (short) 16, (short) 20);
			g.setClip(0, 0, screenWidth, screenHeight);
		}
	}

	/** Pantalla final del campeonato con la posición del jugador. */
	private void renderChampionshipEnd(Graphics g) {
		// Tick 0 paints the final place from rankCursor, with message 45 for first place and 44
		// otherwise; the headline blinks, shown 4 ticks and blanked 4.
		g.setFont(f2);

		if (stateTimer == 0) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);
			drawAt (g, flagImage, (short) 0, (short) -3); // Logo

			drawText(g, menuLabels[39], 1, 1, 4);

			g.setColor(0x000000);
			g.drawString(
					String.valueOf (menuLabels[41]) + Integer.toString(rankCursor + 1) + ".",
					screenWidth / 2, 32, 17);

			String message = rankCursor == 0 ? menuLabels[45] : menuLabels[44];

			g.drawString(menuLabels[43], screenWidth / 2, 42, 17);

			g.drawString(message, screenWidth / 2, 52, 17);

			g.setColor(0x5555EE);
			g.drawString(menuLabels[10], screenWidth / 2, 65, 17);
		}

		if (stateTimer == 5) {
			playMelody(melodyLose);
		}

		if (stateTimer % 8 < 4) {
			g.setColor(0xFF5555);
			g.drawString(menuLabels[40], screenWidth / 2, 17, 17);
		} else {
			g.setColor (0xffffff);
			g.fillRect (0, 17, screenWidth, 10);
		}
	}

	/**
	 * Dibuja la pantalla de configuración de la carrera.
	 */
	private void renderPitSetup(Graphics g) {
		// Labels are painted on tick 0; every frame repaints the car image, the blinking selectors
		// for the chosen option and the three current values, with the chosen row on grey.
		g.setFont(f2);

		if (stateTimer == 0) {
			g.setColor (0xffffff);
			g.fillRect (0, 0, screenWidth, screenHeight);
			drawAt (g, flagImage, (short) 0, (short) -3);

			drawText(g, menuLabels[17], 1, 1, 4);

			g.setColor (0x000000);
			drawText (g, menuLabels[18], 1, 12, 4);
			drawText (g, menuLabels[19], 1, 22, 4);
			drawText (g, menuLabels[20] + " " + menuLabels[28], 1, 32, 4);

			g.setColor (0xEDB311);
			drawText (g, "^", screenWidth / 2, 68, 1);
			drawText (g, "_", screenWidth / 2, 74, 1);

			drawText (g, menuLabels[26], 99, 70, 8);
			drawText (g, menuLabels[27], 1, 70, 4);
		}

		drawAt(g, carBoxesImage, (short) 23, (short) 44);

		if (redrawFlag != 0) {
			redrawFlag = 0;
			g.setColor(0xffffff);
			g.fillRect(51, 11, 45, 31);
		}

		// Each optionCounts row holds a selector count followed by x,y pairs: for option 1 one
		// selector is drawn at (60, 51) after the +12 and +2 shifts. Selectors show for 3 ticks
		// out of every 6.
		for (byte j = 0; j < optionCounts[optionIndex][0]; j = (byte) (j + 1)) {
			if (stateTimer % 6 < 3) {
				drawAt(g, selectorImage,
						(short) (optionCounts[optionIndex][1 + j * 2] + 12),
						(short) (optionCounts[optionIndex][2 + j * 2] + 2));
			}
		}

		g.setColor(0x808080);
		g.fillRect(51, 11 + optionIndex * 10, 45, 11);

		g.setColor(0xEE3322);
		g.drawString(menuLabels[21 + Car.tyreChoice], 53, 12, 20);
		g.drawString(menuLabels[24 + Car.gearChoice], 53, 22, 20);
		g.drawString(Integer.toString((Car.aeroLoad + 1) * 25) + "%", 53, 32, 20);
	}

	/** Imprime un tiempo o unos puntos. */
	private void drawTimeRow(short col, short y, int value, Graphics g,
			byte infoType) {
		// Anchor 24 is TOP|RIGHT, so col is the right edge. Times format as m'ss''t, 125600 giving
		// 2'05''6; points get label 37 appended.
		if (infoType == 0) {
			String aux = "";

			if (value % 60000 < 10000) {
				aux = "0";
			}

			aux = Integer.toString(value / 60000) + "'" + aux
					+ Integer.toString(value % 60000 / 1000) + "''"
					+ Integer.toString(value % 1000 / 100);
			g.drawString(String.valueOf(aux), col, y, 24);
		} else {
			g.drawString(Integer.toString(value) + " " + menuLabels[37], col, y,
					24);
		}
	}

	/**
	 * Tick 1 paints the frame, title 50 for the name or 63 for the PIN, and an orange field; later
	 * ticks blink the prompt and redraw five 12-pixel boxes, orange at inputCursor. During PIN
	 * entry, statuses 2 and 3 then cover it with the waiting or failure frame.
	 */
	private void renderInitialsBox(Graphics g, char[] name) {
		byte i;
		byte boxX = 18;
		byte w = 12;
		byte title = 0;
		int color;

		if (stateTimer == 1) {
			if (subState == 3) {
				title = 50;
			} else {
				title = 63;
			}
			renderMenuFrame (g, title, (byte) 16, (byte) 57);
			drawText(g, menuLabels[title + 1], screenWidth / 2, w + 12, 1);
			g.setColor(0xff7f00);
			g.fillRect(boxX, w + 12 + 11, 61, 14);

			drawText(g, "^", screenWidth / 2, 69, 1);
			drawText(g, "_", screenWidth / 2, 73, 1);
		} else if (stateTimer >= 1) {
			if (stateTimer % 8 > 4) {
				drawText(g, menuLabels[65], screenWidth / 2, w + 2, 1);
			} else {
				g.setColor (0xCF555555);
				g.fillRect (0, 12, screenWidth, 12);
			}

			for (i = 0; i < 5; i++) {
				color = 0x555555;
				if (i == inputCursor) {
					color = 0xff7f00;
				}
				g.setColor (color);
				g.fillRect (boxX + 1 + i * 12, w + 11 + 12 + 1, 11, 12);
				drawText (g, new String(name, i, 1), boxX + 4 + i * 12,
						w + 11 + 12 + 2, 4);
			}
		}

		if (subState == 4) {
			if (uploadStatus == 2) {
				title = 11;
				i = 8;
				w = 8;

				renderMenuFrame (g, title, i, w);
				drawText (g, menuLabels[title + 42], screenWidth / 2, 37, 1);
			} else if (uploadStatus == 3) {
				title = 11;
				i = 48;
				w = 49;

				renderMenuFrame (g, title, i, w);
				drawText (g, menuLabels[title + 43], screenWidth / 2, 15, 1);
				drawText (g, menuLabels[title + 55], screenWidth / 2, 37, 1);
			}
		}
	}

	/**
	 * Sube (o intenta subir) la puntuación al servidor.
	 */
	private synchronized void submitScore() {
		// Runs every tick on sub-screen 5; statuses 1 and 5 return at once, so only the prompt,
		// post-login and failure states act.
		submitDone = 0;
		if (uploadStatus != 0 && uploadStatus != 2 && uploadStatus != 3
				&& uploadStatus != 4) {
			return;
		}

		// Status 2 means handleNameInput has just logged in, so the upload starts without waiting
		// for a key.
		if (softKey == -1 || uploadStatus == 2) {
			softKey = 0;

			// After a failed login the left key reopens name entry.
			if (uploadStatus == 3) {
				openNameEntry();
			} else {
				if (uploadStatus == 4) {
					uploadStatus = 0;
				}

				try {
					// Status 1 and an immediate serviceRepaints put the waiting frame on screen
					// before the blocking network call.
					uploadStatus = 1;
					this.repaint();
					this.serviceRepaints();
					// A successful reply makes this score the stored high score and saves it; the
					// reply frame then stays up through pause(600000), about 3 seconds of sleep
					// plus the count.
					rankingResponse = fetchRanking(finalScore);
					MainClass.hiScore = finalScore;

					MainClass.instance.saveScores((byte) 0);
					uploadStatus = 5;

					this.repaint();
					this.serviceRepaints();
					pause(600000);
				} catch (Exception ex) {
					// An unregistered user goes to name entry; any other failure shows status 4
					// and waits for the left key to retry.
					String message = ex.getMessage();
					if (message != null
							&& message.equals("User Not Registered")) {
						openNameEntry(); // Si no esta registrado, se registra
					} else {
						uploadStatus = 4; // Error, volver a subir
						this.repaint();
						this.serviceRepaints();
					}
					return;
				}

				// After the upload, a new record opens the best-times screen, otherwise the menu.
				if (newRecord) {
					openBestTimes((byte) 0);
				} else {
					subState = 1;
					setState((byte) 1);
				}
			}
		} else if (softKey == -4) {
			// The right soft key skips the upload and returns to the menu.
			softKey = 0;
			subState = 1;
			setState((byte) 1);
		}
	}

	private void pause(int i) {
		// The count below took seconds on the phone; hold the same pause on a fast host.
		try { Thread.sleep(i / 200); } catch (InterruptedException e) { }
		// Each pass adds one net, so the count runs exactly i times after the sleep of i / 200 ms.
		int a = 0;
		while (a < i) {
			a++;
			a--;
			a++;
		}
	}

	/**
	 * Introduce el nombre y el PIN del usuario.
	 */
	private void handleNameInput() {
		// The left soft key ends the current field: the name goes on to PIN entry and the PIN
		// triggers login. Status 2 is shown and held about 1.5 seconds first; success moves to
		// sub-screen 5 with the status still 2, which submitScore takes as the cue to upload, and
		// failure sets status 3.
		if (softKey == -1) {
			softKey = 0;
			if (subState == 3) {
				// Pasar del nombre al PIN
				enteredName = new String(playerInitials);
				openPinEntry();
			} else {
				enteredPin = new String(pinInitials);

				try {
					uploadStatus = 2;
					this.repaint();
					this.serviceRepaints();
					pause(300000);
					login(enteredName, enteredPin);
					subState = 5;
					setState((byte) 1);
					submitDone = 1;
				} catch (Exception ex) {
					uploadStatus = 3;
					this.repaint();
					this.serviceRepaints();
					return;
				}
			}
		} else if (softKey == -4) {
			softKey = 0;
			// The right soft key moves the cursor through boxes 0..4 with wrap.
			inputCursor = (byte) (inputCursor + 1);
			if (inputCursor > 4) {
				inputCursor = 0;
			}
		} else if (lastKey == 50) {
			lastKey = 0;

			if (subState == 3) {
				// Stepping down wraps A to 9 and 0 to Z, stepping up wraps Z to 0 and 9 to A, so
				// both fields cycle through A..Z then 0..9.
				playerInitials[inputCursor]--;
				if (playerInitials[inputCursor] == '@') {
					playerInitials[inputCursor] = '9';
				} else if (playerInitials[inputCursor] == '/') {
					playerInitials[inputCursor] = 'Z';
				}
			} else {
				pinInitials[inputCursor]--;
				if (pinInitials[inputCursor] == '@') {
					pinInitials[inputCursor] = '9';
				} else if (pinInitials[inputCursor] == '/') {
					pinInitials[inputCursor] = 'Z';
				}
			}
		} else if (lastKey == 56) {
			lastKey = 0;
			if (subState == 3) {
				playerInitials[inputCursor]++;
				if (playerInitials[inputCursor] == '[') {
					playerInitials[inputCursor] = '0';
				} else if (playerInitials[inputCursor] == ':') {
					playerInitials[inputCursor] = 'A';
				}
			} else {
				pinInitials[inputCursor]++;
				if (pinInitials[inputCursor] == '[') {
					pinInitials[inputCursor] = '0';
				} else if (pinInitials[inputCursor] == ':') {
					pinInitials[inputCursor] = 'A';
				}
			}
		}
	}

	/**
	 * One frame per upload status; status 5 shows the user_rank and high_score fields of the
	 * reply.
	 */
	private void renderRanking(Graphics g) {
		if (uploadStatus == 0) {
			renderMenuFrame(g, (byte) 11, (byte) 48, (byte) 49);
			drawText(g, Integer.toString(finalScore) + menuLabels[58], 48, 24, 1);
			drawText(g, menuLabels[59], 48, 36, 1);
			drawText(g, menuLabels[60], 48, 48, 1);
		}

		if (uploadStatus == 1) {
			renderMenuFrame(g, (byte) 11, (byte) 8, (byte) 8);
			drawText(g, menuLabels[52], screenWidth / 2, 47, 1);
		} else if (uploadStatus == 2) {
			renderMenuFrame(g, (byte) 11, (byte) 8, (byte) 8);
			drawText(g, menuLabels[53], screenWidth / 2, 47, 1);
		} else if (uploadStatus == 3) {
			renderMenuFrame(g, (byte) 11, (byte) 48, (byte) 49);
			drawText(g, menuLabels[54], screenWidth / 2, 25, 1);
			drawText(g, menuLabels[66], screenWidth / 2, 47, 1);
		} else if (uploadStatus == 4) {
			renderMenuFrame(g, (byte) 11, (byte) 48, (byte) 49);
			drawText(g, menuLabels[55], screenWidth / 2, 25, 1);
			drawText(g, menuLabels[66], screenWidth / 2, 47, 1);
		} else if (uploadStatus == 5) {
			renderMenuFrame(g, (byte) 11, (byte) 8, (byte) 8);
			drawText(g,
					String.valueOf (menuLabels[67])
							+ String.valueOf (extractField(rankingResponse, "user_rank")), screenWidth / 2,
					24, 1);
			drawText(g, menuLabels[68], screenWidth / 2, 36, 1);
			drawText(g, extractField(rankingResponse, "high_score"),
					screenWidth / 2, 48, 1);
		}
	}

	/**
	 * Posts the request as "key: value" lines ending with a blank line and returns the body behind
	 * a prefix ending in ';', so extractField also finds the body's first field. Without a session
	 * the reply must pass checkResponse and its S field becomes the session; with one, a reply
	 * whose PEC_ERC is NS drops the session and the loop resends as a new one. A non-200 status
	 * throws IOException with the server's message.
	 */
	private Object postRequest(Hashtable request) throws Exception {
		if (sessionId != null) {
			// C is NS with a session and NH without; the resend path switches it to NH.
			request.put("C", "NS");
		} else {
			request.put("C", "NH");
		}

		// Reintentar hasta obtener una respuesta valida
		while (true) {
			HttpConnection httpConn = null;
			InputStream httpIn = null;
			OutputStream httpOut = null;

			// The repaint and serviceRepaints calls between the blocking steps keep forcing paints
			// while the network work runs on this thread.
			this.repaint();
			this.serviceRepaints();

			String str = "";
			try {
				String url = null;
				if (sessionId == null) {
					url = "http://" + String.valueOf (serverAddress);
					// Without a session, U and P are sent as the literal text null.
					request.put("U", "null");
					request.put("P", "null");
				} else {
					url = "http://" + String.valueOf (serverAddress)
							+ ";jsessionid=" + String.valueOf (sessionId);
				}

				httpConn = (HttpConnection) Connector.open(url);

				this.repaint();
				this.serviceRepaints();
				httpConn.setRequestMethod(HttpConnection.POST);
				httpConn.setRequestProperty("User-Agent",
						"Profile/MIDP-1.0 Configuration/CLDC-1.0");

				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				// Lines follow the Hashtable's enumeration order, which need not match the order
				// of the put calls.
				Enumeration e = request.keys();
				while (e.hasMoreElements()) {
					String key = (String) e.nextElement();
					String out = String.valueOf (key) + ": "
							+ request.get(key) + "\n";
					baos.write(out.getBytes());
				}
				baos.write("\n".getBytes());
				byte[] data = baos.toByteArray();

				// Content-Length is the byte length of the whole body, including the closing blank
				// line.
				httpConn.setRequestProperty("Content-Length",
						Integer.toString(data.length));

				// Se escribe la peticion y se cierra.
				httpOut = ((OutputConnection) httpConn).openOutputStream();

				this.repaint();
				this.serviceRepaints();
				httpOut.write(data);

				this.repaint();
				this.serviceRepaints();
				httpOut.close();

				this.repaint();
				this.serviceRepaints();

				if (httpConn.getResponseCode() == HttpConnection.HTTP_OK) {
					httpIn = ((InputConnection) httpConn).openInputStream();

					this.repaint();
					this.serviceRepaints();
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] buf = new byte[1024];
					int n = 0;
					while ((n = httpIn.read(buf)) != -1) {
						this.repaint();
						this.serviceRepaints();
						bos.write(buf, 0, n);
					}
					this.repaint();
					this.serviceRepaints();
					byte[] b = bos.toByteArray();
					// The prefix ends in ';' so a body starting "S=x;" matches the tag ";S=".
					str = "10000;" + String.valueOf (new String(b));

				} else {
					throw new IOException(httpConn.getResponseMessage());
				}

			} finally {
				// Streams and connection are closed whether the exchange succeeded or threw.
				if (httpOut != null) {
					httpOut.close();
				}
				if (httpIn != null) {
					httpIn.close();
				}
				if (httpConn != null) {
					httpConn.close();
				}

				this.repaint();
				this.serviceRepaints();
			}

			// checkResponse either throws or returns true, so a first exchange that passes always
			// stores the session.
			if (sessionId == null) {
				if (checkResponse(str)) {
					sessionId = extractField(str, "S");
					return str;
				}
			} else {
				if ("NS".equals(extractField(str, "PEC_ERC"))) {
					request.put("C", "NH");
					sessionId = null;
					continue;
				}
				return str;
			}
		}
	}

	/**
	 * Finds ";key=" and returns the trimmed text up to the next ';', or null if the tag is absent:
	 * in "10000;u=7;" key u gives "7". The value must be followed by ';', or substring is given -1
	 * and throws.
	 */
	private String extractField(Object response, String key) {
		String str = response.toString();
		String tag = ";" + key + "=";
		int pos = str.indexOf(tag);
		if (pos == -1) {
			return null;
		}
		pos += tag.length();
		String value = str.substring(pos, str.indexOf(";", pos)).trim();
		return value;
	}

	/**
	 * Throws with the text "User Not Registered", which submitScore routes to name entry, or with
	 * the PEC_ERR text when that field is present; otherwise returns true.
	 */
	private boolean checkResponse(Object response) throws Exception {
		String messsage = extractField(response, "message");
		if (messsage != null && messsage.equals("User Not Registered")) {
			throw new Exception(messsage);
		} else {
			String error = extractField(response, "PEC_ERR");
			if(error != null) {
				throw new Exception(error);
			}
		}
		return true;
	}

	/**
	 * Sends the name and PIN as U_u and U_p with action uploadAction; the reply must contain field
	 * u, whose absence throws.
	 */
	private String login(String userId, String loginPwd) throws Exception {
		Hashtable httpRequest = new Hashtable();
		httpRequest.put("U_u", userId); // user id
		httpRequest.put("U_p", loginPwd); // pass
		httpRequest.put("A", uploadAction);

		String result = extractField(postRequest(httpRequest), "u");
		if (result == null) {
			throw new Exception();
		}

		return result;
	}

	/**
	 * Envia la puntuación al servidor y devuelve su respuesta.
	 */
	private Object fetchRanking(int score) throws Exception {
		Hashtable httpRequest = new Hashtable();

		String aux = "N:" + Integer.toString(score);

		httpRequest.put("U_score", aux);
		httpRequest.put("U_command", "SCOREH");
		httpRequest.put("A", appId);
		httpRequest.put("U_G_CREATEPLAYER", "true");
		return postRequest (httpRequest);
	}

	/**
	 * Rellena las capas de tiles con la parte visible del mapa.
	 */
	private void drawTrack(Graphics g) {
		// Wraps the camera into the 768 by 1536 pixel map; a negative value is corrected by one
		// map size only.
		trackOffsetX = cameraX;
		trackOffsetY = cameraY;

		if (trackOffsetX >= 128 * 6) {
			trackOffsetX = trackOffsetX - 128*6 * (trackOffsetX / (128*6));
		} else if (trackOffsetX < 0) {
			trackOffsetX += 128*6;
		}

		if (trackOffsetY >= 256*6) {
			trackOffsetY = trackOffsetY - 256*6 * (trackOffsetY / (256*6));
		} else if (trackOffsetY < 0) {
			trackOffsetY += 256*6;
		}

		// Layers are emptied first because each cell is set on exactly one layer; the negative
		// remainder shifts them left and up by the pixels already scrolled into the first tile,
		// and the 16th column and 10th row cover that shift.
		for (int i = 0; i < 3; i++) {
			trackLayers[i].fillCells(0, 0, 16, 10, 0);
			trackLayers[i].setPosition((-trackOffsetX % 6),
					(-trackOffsetY % 6));
		}

		trackOffsetY = trackOffsetY / 6;
		trackOffsetX = trackOffsetX / 6;

		for (int y = 0; y < 10; y++) { // Pinta 10 filas
			// Row and column wrap with masks, 256 rows and 128 columns.
			int row = (trackOffsetY + y) & 255;
			for (int x = 0; x < 16; x++) { // Pinta 16 columnas
				int col = (trackOffsetX + x) & 127;

				// A code of 400 goes to layer 1 as tile 26; TiledLayer tile numbers start at 1, 0
				// meaning empty.
				short aux = trackMap[col][row];
				trackLayers[aux / 375].setCell(x, y, aux % 375 + 1);
			}
		}

	}

	/**
	 * Construye filas de trackMap a partir de trackData, trackTiles y
	 * blockTiles.
	 */
	private void buildTrackRows(int firstRow) {
		// Builds 64 map rows starting at firstRow. Row r lies in block row r / 4 at offset (r % 4)
		// * 4 within the 4x4 block, and column c in block column c / 4: row 5, column 9 reads
		// trackData[34] and entry 5 of that block.
		int pixelY = firstRow * 6;
		for (int i = firstRow; i < (firstRow + 64); i++) {
			int blockRow = 0;
			int y = pixelY / 24;
			int blockCol = pixelY % 24 / 6 * 4;
			int col;
			
			for (col = 0; col < 128; col++) {
				// blockRow holds the column's pixel x, col * 6, which both helpers divide back
				// down.
				int aux = blockTileAt(blockRow, blockCol, tileIndexA(blockRow, y));
				trackMap[col][i] = (short) aux;
				blockRow += 6;
			}

			pixelY += 6;
		}

	}
	
	/**
	 * Takes a pixel x and a block row: pixel x / 24 is the block column, 32 per map row. The byte
	 * is read as unsigned and translated through trackTiles, so pixel x 54 in block row 1 reads
	 * trackData[34].
	 */
	private int tileIndexA(int col, int row){
		int aux = trackData[row * 32 + col / 24];
		if (aux < 0) {
			aux += 256;
		}
		return trackTiles[aux];
	}
	
	/**
	 * Same lookup with the roles swapped: a block column and a pixel y.
	 */
	private int tileIndexB(int col, int row){
		int aux = trackData[row / 24 * 32 + col];
		if (aux < 0) {
			aux += 256;
		}
		return trackTiles[aux];
	}
	
	/**
	 * Picks a tile from the block's 4x4 grid: row already holds the row offset times 4 and the
	 * column comes from pixel x, so pixel x 54 adds 1. Only the low 11 bits are the tile code.
	 */
	private int blockTileAt(int col, int row, int levelCode){
		int blockRow = col % 24 / 6;
		return blockTiles[levelCode * 4*4 + row + blockRow] & 0x7ff;
	}
	
	/**
	 * Same pick with the roles swapped: the row offset comes from pixel y and col is the tile
	 * column within the block.
	 */
	private int blockTileAlt(int col, int row, int levelCode){
		int blockCol = row % 24 / 6 * 4;
		return blockTiles[levelCode * 4*4 + blockCol + col] & 0x7ff;
	}
	
	
	/**
	 * Wraps once into the 768-pixel map width: 760 + 20 gives 12. The sum must stay below 1536.
	 */
	public static int wrapAdd(int a, int b) {
		int c = a + b;

		if (c >= 128 * 6) {
			c -= 128 * 6;
		}

		return c;
	}

	/**
	 * Wraps once below 0: 10 - 30 gives 748.
	 */
	public static int wrapSub768(int a, int b) {
		int c = a - b;
		if (c < 0) {
			c += 768;
		}

		return c;
	}
	/**
	 * Wraps once into the 1536-pixel map height: 1530 + 10 gives 4.
	 */
	public static int wrapAdd1536(int a, int b) {
		int c = a + b;
		if (c >= 256 * 6) {
			c -= 256 * 6;
		}
		return c;
	}
	
	/**
	 * Wraps once below 0 in the map height: 5 - 10 gives 1531.
	 */
	public static int wrapSub1536(int a, int b) {
		int c = a - b;
		if (c < 0) {
			c += 256 * 6;
		}
		return c;
	}

	/**
	 * Cambia de estado; 127 pasa al siguiente estado.
	 */
	private void setState(byte state) {
		// Every change runs the garbage collector, zeroes stateTimer and stops the vibrator; 127
		// picks the successor of the current screen.
		System.gc();
		stateTimer = 0;
		Vibrator.stopVibrator();

		if (state != 127) {
			screenState = state;
		} else if (screenState == 7) {
			screenState = 2;
		} else if (screenState == 2) {
			screenState = 1;
			subState = 1;
		} else if (screenState == 1) {
			// Leaving the menu stops the menu melody and sets its field to null.
			if (melodyMenu != null) {
				stopMelody(melodyMenu);
				melodyMenu = null;
			}

			redrawFlag = 1;
			screenState = 3;
		} else if (screenState == 3) {
			// From track select, mode 0 and the one-lap session go to setup, mode 1 goes straight
			// to track loading, and a full championship race starts at once on the track loaded
			// for its one-lap session.
			if ((gameMode != 1) && playerMode == 1) {
				redrawFlag = 1;
				screenState = 5;
			} else if (gameMode != 2) {
				screenState = 11;
			} else {
				startRace();
				screenState = 4;
			}
		} else if (screenState == 5) {
			screenState = 11;
		} else if (screenState == 11) {
			screenState = 4;
		} else if (screenState == 9) {
			stopMelody(melodyWin);
			subState = 1;

			// Mode 0 returns to the menu with no scoring.
			if (gameMode == 0) {
				screenState = 1;
			} else if (gameMode == 1) {
				screenState = 1;
				newRecord = updateBestTimes();

				if (finalScore > MainClass.hiScore) {
					stateTimer = 0;
					uploadStatus = 0;
					subState = 5;
				} else if (newRecord) {
					openBestTimes((byte) 0);
				}
			} else if (gameMode == 2) {
				// Championship rounds: after the one-lap session, back to track select for the
				// full race; after the race's times table, the points table (attemptState 1);
				// after that the next track's one-lap session, or the final screen once track 3 is
				// done.
				if (playerMode == 1) {
					playerMode = 0;
					attemptState = 0;
					redrawFlag = 1;
					screenState = 3;
				} else if (attemptState == 0) {
					attemptState = 1;
					scrollIndex = 0;
				} else {
					selectedTrack++;
					if (selectedTrack == 4) {
						stateTimer = 0;
						screenState = 8;
					} else {
						playerMode = 1;
						redrawFlag = 1;
						screenState = 3;
					}
				}
			}
		} else if (screenState == 8) {
			// The championship end scores the season the same way as a mode 1 race.
			screenState = 1;
			subState = 1;

			stopMelody(melodyLose);
			newRecord = updateBestTimes();

			if (finalScore > MainClass.hiScore) {
				stateTimer = 0;
				uploadStatus = 0;
				subState = 5;
			} else if (newRecord) {
				openBestTimes((byte) 0);
			}
		}

		// Entering image loading releases the title images and sets 9 steps; no transition here
		// leads back to the title screen, which could not be painted without them.
		if (screenState == 2) {
			stopMelody(melodyIntro);
			overlayImageA = null;
			overlayImageB = null;

			for (int i = 0; i < 4; i++) {
				backgroundImages[i] = null;
			}

			backgroundImages = null;
			System.gc();

			loadStep = 9;
		} else if (screenState == 1) {
			// Entering the menu on sub-screen 1 opens the main menu, which also resets progress.
			if (subState == 1) {
				openMenu((byte) 0, defaultItems[0]);
			}
		} else if (screenState == 11) {
			loadStep = 6;
		}
	}

	/**
	 * Actualiza los mejores tiempos y calcula la puntuación final.
	 */
	private boolean updateBestTimes() {
		// The row of MainClass.bestTimes follows the laps: 3, 5 and 7 map to rows 0, 1 and 2
		// through (laps >> 1) - 1.
		boolean newRecord = false;

		if (gameMode == 1) {
			if (cars[0].totalTime < MainClass.bestTimes[(MainClass.instance.lapSetting >> 1) - 1][selectedTrack]) {
				newRecord = true;
				MainClass.bestTimes[(MainClass.instance.lapSetting >> 1) - 1][selectedTrack] = cars[0].totalTime;
				newRecordFlags[selectedTrack] = 1;
			}

			// The score compares the total with lapTimes[track] per lap times the lap count:
			// matching it gives 100000, taking 1.5 times as long 50000.
			finalScore = computeRatio(cars[0].totalTime,
					lapTimes[selectedTrack] * MainClass.instance.lapSetting);
		} else {
			// Suma de los cuatro circuitos en trackTimes[4]
			trackTimes[4] = 0;
			// Tracks 0..3 come first in the loop, so the sum in index 4 is complete when it is
			// compared; each beaten best is replaced and flagged.
			for (byte track = 0; track < 5; track++) {
				if (track < 4) {
					trackTimes[4] += trackTimes[track];
				}

				if (trackTimes[track] < MainClass.bestTimes[(MainClass.instance.lapSetting >> 1) - 1][track]) {
					newRecord = true;
					MainClass.bestTimes[(MainClass.instance.lapSetting >> 1) - 1][track] = trackTimes[track];
					newRecordFlags[track] = 1;
				}
			}

			// The championship score is scaled by 6/5, so matching the reference total gives
			// 120000.
			finalScore = computeRatio(trackTimes[4],
					lapTimes[4] * MainClass.instance.lapSetting) * 6 / 5;
		}

		if (newRecord) {
			MainClass.instance.saveScores((byte) 0);
		}
		return newRecord;
	}

	/**
	 * Loads one group per tick as loadStep falls from 8 to 1. A failure is swallowed and the step
	 * still counts down, so the bar always completes.
	 */
	private void loadImages() {
		try {
			if (loadStep == 8) {
				menuBackground = Image.createImage("/f1/Resources/rejilla.png");
				bannerBackground = Image
						.createImage("/f1/Resources/banderas.png");
				flagImage = Image.createImage("/f1/Resources/flag.png");
			}

			if (loadStep == 7) {
				loadBlocks();
			}

			if (loadStep == 6) {
				// Layer 0 is created at step 6 and layers 1 and 2 at steps 5 and 4; the
				// LayerManager is built at step 1 after all three exist, and index 0, appended
				// first, is drawn topmost.
				trackLayers = new TiledLayer[3];
				Image auxImg = Image.createImage("/f1/Resources/caracter1.png");
				trackLayers[0] = new TiledLayer(16, 10, auxImg, 6, 6);
			}

			if (loadStep == 5) {
				Image auxImg = Image.createImage("/f1/Resources/caracter2.png");
				trackLayers[1] = new TiledLayer(16, 10, auxImg, 6, 6);
			}

			if (loadStep == 4) {
				Image auxImg = Image.createImage("/f1/Resources/caracter3.png");
				trackLayers[2] = new TiledLayer(16, 10, auxImg, 6, 6);
			} else if (loadStep == 3) {
				panelImage = Image.createImage("/f1/Resources/panel.png");
				Image numbers = Image.createImage("/f1/Resources/numeros.png"); // 8x8
				numberSprite = new Sprite(numbers, 8, 8);
				barColorImage = Image.createImage("/f1/Resources/BarColor.png");
				barGrayImage = Image.createImage("/f1/Resources/BarGris.png");
			} else if (loadStep == 2) {
				circuitPreviews[0] = Image
						.createImage("/f1/Resources/circuito1.png");
				circuitPreviews[1] = Image
						.createImage("/f1/Resources/circuito2.png");
				circuitPreviews[2] = Image
						.createImage("/f1/Resources/circuito3.png");
				circuitPreviews[3] = Image
						.createImage("/f1/Resources/circuito4.png");

				carBoxesImage = Image
						.createImage("/f1/Resources/car_boxes.png");
				selectorImage = Image
						.createImage("/f1/Resources/selector.png");
			} else if (loadStep == 1) {
				lightOnImage = Image
						.createImage("/f1/Resources/semaforo_encendido.png");
				lightOffImage = Image
						.createImage("/f1/Resources/semaforo_apagado.png");
				carImages[0][0] = Image
						.createImage("/f1/Resources/renault_t1.png");
				carImages[0][1] = Image
						.createImage("/f1/Resources/renault_t2.png");
				carImages[1][0] = Image
						.createImage("/f1/Resources/ferrari_t1.png");
				carImages[1][1] = Image
						.createImage("/f1/Resources/ferrari_t2.png");
				carImages[2][0] = Image
						.createImage("/f1/Resources/williams_t1.png");
				carImages[2][1] = Image
						.createImage("/f1/Resources/williams_t2.png");
				loadCarFrames();

				Image img = Image.createImage("/f1/Resources/Humo.png");
				smokeSprite = new Sprite(img, 8, 8);
				img = Image.createImage("/f1/Resources/Humo_freno.png");
				brakeSmokeSprite = new Sprite(img, 8, 8);
				brakeImage = Image.createImage("/f1/Resources/frenada.png");

				// Curve weights and trig tables are built once here, with the other race assets.
				buildCurves();
				loadSineTables();
				layerManager = new LayerManager();

				for (int j = 0; j < 3; j++) {
					layerManager.append(trackLayers[j]);
				}
			}
		} catch (Exception ex) {
		}

		loadStep--;
	}

	/**
	 * Step 5 reads the track files and sets up the race; steps 4 to 1 build the 256 map rows in
	 * four slices of 64, one slice per tick; step 6 does nothing.
	 */
	private void updateLoad() {
		if (loadStep == 5) {
			loadTrack(selectedTrack);
			startRace();
		} else if (loadStep == 4) {
			buildTrackRows(0);
		} else if (loadStep == 3) {
			buildTrackRows(64);
		} else if (loadStep == 2) {
			buildTrackRows(128);
		} else if (loadStep == 1) {
			buildTrackRows(192);
		}
		loadStep--;
	}

	private void loadTrack(byte trackNum) {
		System.gc();
		loadTrackTiles(trackNum);
		loadTrackData(trackNum);
		System.gc();
	}

	/**
	 * Skips earlier tracks by reading each count N and skipping 8N + 8(N - 1) bytes, then reads 4N
	 * point shorts and 4(N - 1) control shorts for the chosen track. A read error is ignored and
	 * leaves the arrays partly filled.
	 */
	private void loadTrackData(byte mapIndex) {
		try {
			InputStream is = null;
			DataInputStream s = null;

			is = (new Object()).getClass().getResourceAsStream(
					"/f1/Resources/trazadas.bin");
			s = new DataInputStream(is);

			for (byte i = 0; i < mapIndex; i++) {
				linePointCount = s.readShort();
				s.skip(linePointCount * 4 * 2 + (linePointCount - 1) * 2 * 2 * 2);
			}
			linePointCount = s.readShort();

			for (int i = 0; i < linePointCount * 4; i++) {
				linePoints[i] = s.readShort();
			}
			for (int i = 0; i < (linePointCount - 1) * 2 * 2; i++) {
				lineControls[i] = s.readShort();
			}
			s.close();

		} catch (IOException ex) {
		}
	}

	/**
	 * Cubic Bernstein weights in fixed point with 16384 as 1: (1-t)^3, 3t(1-t)^2, 3t^2(1-t) and
	 * t^3 for 20 values of t spaced 819 apart, from 0 to 15561; t = 0 gives 16384, 0, 0, 0. Each
	 * product is shifted back by 14 bits before the next multiply, keeping it below 2^31.
	 */
	private void buildCurves() {
		int i, time;

		curveTable = new int[256 / 16 * 5];
		time = 0;
		for (i = 0; i < 256 / 16 * 5; i += 4) {
			curveTable[i] = (((16384 - time) * (16384 - time)) >> 14)
					* (16384 - time) >> 14;
			curveTable[i + 1] = (((3 * time) * (16384 - time)) >> 14)
					* (16384 - time) >> 14;
			curveTable[i + 2] = ((3 * ((time * time) >> 14)) * (16384 - time)) >> 14;
			curveTable[i + 3] = (((time * time) >> 14) * time) >> 14;
			time += 819;
		}
	}

	/**
	 * Reads 129 bytes into arcTable and 512 shorts into sineTable; read errors are ignored.
	 */
	private void loadSineTables() {
		try {
			InputStream is = null;
			DataInputStream s = null;

			is = (new Object()).getClass().getResourceAsStream(
					"/f1/Resources/tabArcSen.bin");
			new DataInputStream(is).readFully(arcTable);
			is.close();

			is = (new Object()).getClass().getResourceAsStream(
					"/f1/Resources/tabCosSen.bin");
			s = new DataInputStream(is);
			for (int i = 0; i < 512; i++) {
				sineTable[i] = s.readShort();
			}
			s.close();

		} catch (IOException ex) {
		}
	}

	/**
	 * File names count from 1: track index 2 reads TRACK3.BIN (2048 block bytes) and TRACK3T.BIN
	 * (256 block numbers).
	 */
	private void loadTrackTiles(byte mapIndex) {
		try {
			InputStream trackStream = (new Object()).getClass()
					.getResourceAsStream(
							"/f1/Resources/TRACK"
									+ String.valueOf(mapIndex + 1) + ".BIN");
			new DataInputStream(trackStream).readFully(trackData);
			trackStream.close();

			trackStream = (new Object()).getClass().getResourceAsStream(
					"/f1/Resources/TRACK" + String.valueOf(mapIndex + 1)
							+ "T.BIN");

			DataInputStream trackDataStream = new DataInputStream(trackStream);

			for (int i = 0; i < 256; i++) {
				trackTiles[i] = trackDataStream.readShort();
			}
			trackDataStream.close();
		} catch (IOException ex) {

		}
	}

	/**
	 * Reads the 5152 tile codes of all blocks; a read error is ignored.
	 */
	private void loadBlocks() {
		try {
			InputStream is = null;
			DataInputStream s = null;

			is = (new Object()).getClass().getResourceAsStream(
					"/f1/Resources/BLOQUES.BIN");
			s = new DataInputStream(is);
			for (int i = 0; i < 5152; i++) {
				blockTiles[i] = s.readShort();
			}
			s.close();

		} catch (IOException ex) {
		}
	}

	/**
	 * Tick 0 paints the backdrop, footer and label; every tick redraws the bar, whose red part
	 * grows by barSize[0] / 9 per finished step, so a bar 45 wide grows 5 pixels a step.
	 */
	private void renderLoading(Graphics g) {
		if (stateTimer == 0) {
			drawBackdrop(g);

			g.setColor (0x555555);
			g.fillRect (0, 66, screenWidth, screenHeight - 66);
			g.setColor (0x000000);
			g.fillRect (0, 66, screenWidth, 1);
			centeredText = false;
			drawText (g, menuLabels[2], 4, 68, 4);
		}

		g.setColor(0x000000);
		g.fillRect(textWidth(menuLabels[2]) + 8, 70, barSize[0] + 2, barSize[1] + 2);

		g.setColor(0xff0000);
		g.fillRect(textWidth(menuLabels[2]) + 9, 71, barSize[0] / (9) * (9 - loadStep)
				, barSize[1]);

	}

	/** Dibuja la barra de carga del circuito. */
	private void renderProgress(Graphics g) {
		// Same bar over six steps, on a black panel below the HUD, which drawHudDigit fills with
		// zeros in this state.
		if (stateTimer == 0) {
			repaintAll = true;
			renderHud(g);

			g.setColor(0x000000);
			g.fillRect(0, 20, screenWidth, 60);

			centeredText = false;

			drawText (g, menuLabels[2], 4, 40, 4);
		}

		g.setColor(0xFFFFFF);
		g.fillRect(textWidth(menuLabels[2]) + 8, 42, barSize[0] + 2, barSize[1] + 2);

		g.setColor(0xff0000);
		g.fillRect(textWidth(menuLabels[2]) + 9, 43, barSize[0] / (6) * (6 - loadStep)
				, barSize[1]);
	}

	/** Dibuja banderas bamboleantes. */
	private void renderTitleScreen(Graphics g) {
		// A 3 by 4 grid of 32-pixel tiles, each showing one of four frames from backgroundImages;
		// the frame moves by one per tick and per column and alternate rows start two frames
		// apart, so the tiles ripple.
		int i, j, h;
		int phase;
		int i2;
		int jitter;
		int r;

		phase = (stateTimer % 4) * 90;
		i2 = randomBelow(15) + 1;
		// jitter is 0 or 1: with i2 = 4, ticks 0..3 give 0, 0, 1, 1.
		jitter = stateTimer % i2 * 2 / i2;
		h = 0;
		r = 0;
		while (h < 3) {
			j = phase + (h % 2) * 180;
			if (j >= 360) {
				j = 0;
			}

			i = 0;
			i2 = 0;
			while (i < 4) {
				g.drawImage(backgroundImages[j / 90], i2, r, 20);
				j += 90;
				if (j >= 360) {
					j = 0;
				}
				i++;
				i2 += 32;
			}
			h++;
			r += 32;
		}

		// Intermitent lines
		g.setColor(153, 170, 0);
		// A line on every other pixel row over the whole screen.
		for (int rq = 0; rq < screenHeight / 2; rq++) {
			g.drawLine(0, rq * 2, screenWidth, rq * 2);
		}

		// Each overlay vanishes on ticks divisible by a random period and is nudged by random
		// offsets when jitter is 1.
		if (stateTimer % (30 + randomBelow(5)) != 0) {
			g.drawImage (overlayImageA, 0 + randomBelow(4) * jitter, 
					28 + randomBelow(3) * jitter, 20);
		}

		if (stateTimer % (20 + randomBelow(6)) != 0) {
			g.drawImage (overlayImageB, 20 + randomBelow(2) * jitter, 
					52 + randomBelow(1) * jitter, 20);
		}
	}

	/** Dibuja la imagen de fondo. */
	private void drawBackdrop(Graphics g) {
		drawAt (g, backdropImage, (short) 0, (short) 0);
	}

	/** Dibuja una imagen en (x, y). */
	private void drawAt(Graphics g, Image img, short x, short y) {
		// Anchor 20 is TOP|LEFT, so (x, y) is the image's top-left corner.
		g.drawImage (img, x, y, 20);
	}

	/** Dibuja un texto sobre una banda gris centrada. */
	private void drawBanner(String text, Graphics g, int c, short width,
			short y) {
		// A 12-pixel grey band of the given width centred on the screen, the text centred on it
		// with anchor 17, TOP|HCENTER.
		g.setColor (0x555555);
		g.fillRect (screenWidth / 2 - width / 2, y, width, 12);
		g.setColor (c);
		g.setFont (f2);
		g.drawString (text, screenWidth / 2, y + 2, 17);
	}

	/** Controla el menú de pausa. */
	private void updatePause() {
		// Any soft key opens the pause menu on item 0, or closes it; closing with item 1 chosen
		// also queues the menu screen. Keys 2 and 8 choose item 0 or 1 and are consumed only when
		// they change the choice.
		if (softKey != 0) {
			if (paused == 0) {
				paused = -1;
				menuSelection = 0;
			} else {
				if (menuSelection != 0) {
					pendingState = 1;
					paused = 0;
				}
				paused = 0;

			}
			softKey = 0;
		} else if (lastKey == 50 && paused != 0) {
			if (menuSelection != 0) {
				menuSelection = 0;
				lastKey = 0;
			}
		} else if (lastKey == 56 && paused != 0) {
			if (menuSelection != 1) {
				menuSelection = 1;
				lastKey = 0;
			}
		}
	}

	/** Dibuja el menú de pausa. */
	private void renderPause(Graphics g) {
		// Black-edged grey box 82x26 at y 35, the chosen 12-pixel row in orange, items
		// menuLabels[0] and [1].
		int y = 35;
		if (paused != 0) {
			g.setColor(0x000000);
			g.fillRect (9, y, 82, 26);

			g.setColor (0x555555);
			g.fillRect (9 + 1, y + 1, 82 - 2, 26 - 2);

			g.setColor (0xff7f00);
			g.fillRect (9 + 1, y + 1 + menuSelection * 12, 80, 12);

			g.setFont (f2);
			g.setColor (0xffffff);
			g.drawString (menuLabels[0], screenWidth / 2, y + 2, 17);
			g.drawString (menuLabels[1], screenWidth / 2, y + 15, 17);
		}
	}

	/**
	 * Abre el menú id y selecciona la opción value (127 la mantiene).
	 */
	private void openMenu(byte id, byte value) {
		// Rebuilds the strip: options items get their current yes/no labels and lap count
		// appended, each item's pixel width is stored, and the joined text is tripled so
		// renderMenuList can centre the item in the middle copy with text on both sides.
		if (value != 127) {
			menuIndex = value;
		}

		menuId = id;

		if (menuId == 0) {
			resetProgress();
		}

		subState = 1;
		menuText = "";
		itemWidths = new byte[menuTable[menuId].length];

		for (int i = 0; i < menuTable[menuId].length; i++) {
			String item = menuTable[menuId][i];

			if (menuId == 1) {
				if (i == 0) {
					item += yesNoLabels[MainClass.instance.soundSetting];
				} else if (i == 1) {
					item += yesNoLabels[MainClass.instance.vibrationSetting];
				} else if (i == 2) {
					item = item
							+ " "
							+ Integer.toString(MainClass.instance.lapSetting)
							+ ">";
				}
			}

			menuText = String.valueOf(menuText) + String.valueOf(item);
			itemWidths[i] = (byte) textWidth(item);
		}

		menuText = String.valueOf(menuText) + menuText + menuText;
	}

	/**
	 * Switches to sub-screen 0; zeroing stateTimer makes it paint on the next tick, when the timer
	 * reaches 1.
	 */
	private void openBestTimes(byte option) {
		returnFlag = option;
		subState = 0;
		stateTimer = 0;
	}

	/**
	 * Unlike PIN entry it goes through setState(1), which also stops the vibrator; subState 3
	 * keeps setState from opening the main menu.
	 */
	private void openNameEntry() {
		subState = 3;
		inputCursor = 0;
		stateTimer = 0;
		setState((byte) 1);
	}

	private void openPinEntry() {
		subState = 4;
		inputCursor = 0;
		stateTimer = 0;
	}

	/**
	 * Help starts at page 0 and paints on the next tick.
	 */
	private void openHelp() {
		subState = 2;
		stateTimer = 0;
		scrollIndex = 0;
	}

	/**
	 * Menu keys: 4 steps left and 6 right with wrap, and any soft key activates the item. Landing
	 * on the menu's default item rebuilds it through openMenu, which for the main menu also resets
	 * progress.
	 */
	private void updateSubState() {
		if (subState == 1) {
			// Menu item activated
			if (softKey != 0) {
				activateMenuItem();
				softKey = 0;
			} else if (lastKey == 52) {
				menuIndex = (byte) (menuIndex - 1);
				if (menuIndex < 0) {
					menuIndex = (byte) (menuTable[menuId].length - 1);
				}

				menuX += itemWidths[menuIndex];
				if (defaultItems[menuId] == menuIndex) {
					openMenu (menuId, defaultItems[menuId]);
				}
				lastKey = 0;
			} else if (lastKey == 54) {
				menuX -= itemWidths[menuIndex];
				menuIndex = (byte) (menuIndex + 1);

				if (menuIndex > menuTable[menuId].length - 1) {
					menuIndex = 0;
				}

				if (defaultItems[menuId] == menuIndex) {
					openMenu (menuId, defaultItems[menuId]);
				}
				lastKey = 0;
			}
		} else if (subState == 0) {
			updateBestTimesMenu();
		} else if (subState == 2) {
			// Help screens
			updateHelp();
		} else if (subState == 5) {
			// Ranking
			submitScore();
		} else if (subState == 3 || subState == 4) {
			// Name entry or PIN entry
			handleNameInput();
		}
	}

	/**
	 * Activa la opción seleccionada del menú actual.
	 */
	private void activateMenuItem() {
		if (menuId == 0) {
			if (menuIndex == 0) {
				openBestTimes((byte) 1); // Best times
			} else if (menuIndex == 1) {
				openHelp(); // Help
			} else if (menuIndex == 2) {
				openMenu((byte) 2, defaultItems[2]); // Games
			} else if (menuIndex == 3) {
				openMenu((byte) 1, defaultItems[1]); // Options
			} else if (menuIndex == 4) {
				MainClass.exitGame(); // Quit
			}
		} else if (menuId == 1) { // Options
			if (menuIndex == 0) {
				MainClass.instance.soundSetting = (byte) (~MainClass.instance.soundSetting & 1); // switch
				openMenu((byte) 1, (byte) 127); // only update values
			} else if (menuIndex == 1) {
				MainClass.instance.vibrationSetting = (byte) (~MainClass.instance.vibrationSetting & 1); // switch
				openMenu((byte) 1, (byte) 127); // only update values
			} else if (menuIndex == 2) {
				// Laps cycle 3, 5, 7 and back to 3.
				MainClass.instance.lapSetting += 2;
				if (MainClass.instance.lapSetting > 7) {
					MainClass.instance.lapSetting = 3;
				}
				openMenu((byte) 1, (byte) 127); // only update values
			} else {
				// Leaving the options saves the settings through saveScores.
				openMenu((byte) 0, defaultItems[0]); // Return to main menu
				MainClass.instance.saveScores((byte) 0);
			}
		} else if (menuId == 2) { // Games
			// The game menu index is the mode: modes 0 and 2 start with playerMode 1, mode 1 with
			// playerMode 0; item 3 returns to the main menu.
			gameMode = menuIndex;

			if (gameMode == 1) {
				playerMode = 0;
			} else {
				playerMode = 1;
			}

			if (menuIndex == 3) {
				openMenu((byte) 0, defaultItems[0]); // Return to main menu
			} else {
				pendingState = 127;
			}
		}
	}

	/**
	 * Controla la pantalla de los mejores tiempos.
	 */
	private void updateBestTimesMenu() {
		// The left soft key resets every stored best to the lapTimes value times the lap count of
		// its row (3, 5 or 7) for the four tracks and the total in index 4, clears the flags and
		// saves; zeroing stateTimer repaints the table.
		byte n;
		byte a;

		if (softKey == -4) { // return
			stopMelody(melodyScores);

			openMenu((byte) 0, defaultItems[0]);
			stateTimer = 0;
			softKey = 0;
		} else if (softKey == -1) { // Left key to reset
			softKey = 0;
			stateTimer = 0;

			for (n = 0; n < 3; n++) {
				for (a = 0; a < 4; a++) {
					newRecordFlags[a] = 0;
					MainClass.bestTimes[n][a] = lapTimes[a] * (3 + n * 2);
				}
			}

			for (n = 0; n < 3; n++) {
				a = 4;
				newRecordFlags[a] = 0;
				MainClass.bestTimes[n][a] = lapTimes[a] * (3 + n * 2);
			}

			MainClass.instance.saveScores((byte) 0);
		}
	}

	/**
	 * Se mueve por las páginas de ayuda.
	 */
	private void updateHelp() {

		// Keys 2 and 8 move between help pages without wrapping; each move zeroes stateTimer so
		// the page is repainted.
		if (softKey == -4) { // return key
			openMenu((byte) 0, defaultItems[0]);
			softKey = 0;
			stateTimer = 0;
		} else if (lastKey == 50) {
			if (scrollIndex != 0) {
				scrollIndex = (byte) (scrollIndex - 1);
				lastKey = 0;
				stateTimer = 0;
			}
		} else if (lastKey == 56) {
			if (scrollIndex < helpPages.length - 1) {
				scrollIndex = (byte) (scrollIndex + 1);
				lastKey = 0;
				stateTimer = 0;
			}
		}
	}

	/**
	 * Dibuja el submenú actual.
	 */
	private void renderSubState(Graphics g) {
		if (subState == 1) {
			renderMenuList(g);
		} else if (subState == 0) {
			renderBestTimes(g);
		} else if (subState == 2) {
			renderHelp(g);
		} else if (subState == 3) {
			renderInitialsBox(g, playerInitials);
		} else if (subState == 4) {
			renderInitialsBox(g, pinInitials);
		} else if (subState == 5) {
			renderRanking(g);
		}
	}

	/** Dibuja el menú actual. */
	private void renderMenuList(Graphics g) {
		// Tick 1 paints the backdrop; later ticks redraw the strip only while no soft key is
		// pending, then always the two soft-key boxes, orange for the one just pressed.
		if (stateTimer == 1) {
			drawBackdrop(g);
		} else if (stateTimer >= 1) {
			if (softKey == 0) {
				// menuX starts at the centre and drops one full copy of the strip, the items
				// before the cursor, and half the current item less half a '>': with widths 30, 20
				// and 40 and the cursor on item 1, the strip starts 90 + 30 + (10 - w / 2) left of
				// centre, w being the width of '>'.
				menuX = (short) (screenWidth / 2);
				for (int i = 0; i < menuTable[menuId].length; i = i + 1) {
					menuX = (short) (menuX - itemWidths[i]);
				}
				for (int i = 0; i < menuIndex; i = i + 1) {
					menuX = (short) (menuX - itemWidths[i]);
				}
				menuX = (short) (menuX - (itemWidths[menuIndex] / 2
						- textWidth(">") / 2));

				g.setColor (0x555555);
				g.fillRect (0, 66, screenWidth, screenHeight - 66);

				centeredText = true;
				drawText (g, menuText, menuX, 69, 4);
				centeredText = false;
				// The current item is drawn again in the normal font with a leading '<' (and a '>'
				// after the lap count), over the strip drawn with the alternate sprites.
				String auxText = "<" + menuTable[menuId][menuIndex];

				if (menuId == 1) {
					if (menuIndex == 0) {
						auxText += yesNoLabels[MainClass.instance.soundSetting];
					} else if (menuIndex == 1) {
						auxText += yesNoLabels[MainClass.instance.vibrationSetting];
					} else if (menuIndex == 2) {
						auxText = auxText + " "
								+ Integer.toString(MainClass.instance.lapSetting)
								+ ">";
					}
				}

				drawText(g, auxText, screenWidth / 2 - itemWidths[menuIndex]
						/ 2 - textWidth(">") / 2 - 1, 69, 4);
			}

			g.setColor(0x000000);
			g.fillRect(0, 66, screenWidth, 1);
			g.fillRect(0, 66, 15, screenWidth - 66);

			if (softKey == -1) {
				g.setColor(0xff7f00);
				g.fillRect(1, 67, 13, (screenWidth - 66) - 2);
			}

			g.setColor(0x000000);
			g.fillRect(screenWidth - 15, 66, 15, screenWidth - 66);

			if (softKey == -4) {
				g.setColor(0xff7f00);
				g.fillRect(screenWidth - 14, 67, 13, (screenWidth - 66) - 2);
			}

			drawText(g, menuLabels[9], 3, 68, 4);
			drawText(g, menuLabels[9], screenWidth - 12, 68, 4);
		}
	}

	/**
	 * Dibuja la pantalla de los mejores tiempos, marcando los récords nuevos.
	 */
	private void renderBestTimes(Graphics g) {
		// Tick 1 paints four track rows 10 pixels apart and the total at y 54 from the best times
		// of the current lap setting, each on a blue bar when newly beaten.
		if (stateTimer == 1) {
			renderMenuFrame(g, returnFlag == 0 ? (byte) 11 : (byte) 6, (byte) 5, (byte) 4);

			int w = 10;
			for (int i = 0; i < 4; i++) {
				if (newRecordFlags[i] == 1) { // Raya azul debajo del récord
					g.setColor(0x5555FF);
					g.fillRect(0, w + 2 + i * w, screenWidth - 0, w - 1);
				}

				String aux = "";

				if (MainClass.bestTimes[(MainClass.instance.lapSetting >> 1) - 1][i] % 60000 < 10000) {
					aux = "0";
				}

				aux = Integer.toString(MainClass.bestTimes[(MainClass.instance.lapSetting >> 1) - 1][i] / 60000)
						+ "'" + aux
						+ Integer.toString(MainClass.bestTimes[(MainClass.instance.lapSetting >> 1) - 1][i] % 60000 / 1000)
						+ "''"
						+ Integer.toString(MainClass.bestTimes[(MainClass.instance.lapSetting >> 1) - 1][i] % 1000 / 100);
				drawText(g, String.valueOf(aux), 46, w + 2 + i * w, 4); // Tiempos
				g.setClip(16, 12 + i * w, 11, 9);
				g.drawImage (bannerBackground, 16, 12 + i * w - i * 9, 20);
				g.setClip(0, 0, screenWidth, screenHeight);
			}

			if (newRecordFlags[4] == 1) {
				g.setColor(0x5555FF);
				g.fillRect(0, 54, screenWidth - 0, 9);
			}

			String aux = "";
			if (MainClass.bestTimes[(MainClass.instance.lapSetting >> 1) - 1][4] % 60000 < 10000) {
				aux = "0";
			}

			aux = Integer.toString(MainClass.bestTimes[(MainClass.instance.lapSetting >> 1) - 1][4] / 60000)
					+ "'" + aux
					+ Integer.toString(MainClass.bestTimes[(MainClass.instance.lapSetting >> 1) - 1][4] % 60000 / 1000)
					+ "''"
					+ Integer.toString(MainClass.bestTimes[(MainClass.instance.lapSetting >> 1) - 1][4] % 1000 / 100);
			drawText (g, String.valueOf (aux), 46, 54, 4);
			drawText (g, menuLabels[46], 14, 54, 4);
		}

		if (stateTimer == 5) {
			playMelody(melodyScores);
		}
	}

	/** Dibuja la ayuda. */
	private void renderHelp(Graphics g) {
		int w = 12;

		if (stateTimer == 1) {
			renderMenuFrame(g, (byte) 7, (byte) 8, (byte) 4);

			drawText (g, helpPages[scrollIndex][0], screenWidth / 2, w, 1);
			for (int i = 0; i < helpPages[scrollIndex].length - 1; i = i + 1) {
				drawText (g, helpPages[scrollIndex][i + 1], 4, w + 10 * (i + 1), 4);
			}
		}
		if (scrollIndex > 0) {
			drawText (g, "^", screenWidth / 2, 66, 1); // Up arrow
		}
		if (scrollIndex < helpPages.length - 1) {
			drawText (g, "_", screenWidth / 2, 71, 1); // Down arrow
		}
	}

	/**
	 * Dibuja el marco de un menú con título y textos de las teclas blandas.
	 */
	private void renderMenuFrame(Graphics g, byte title, byte textLeft,
			byte textRight) {
		// Backdrop, menu image from y 11, orange 11-pixel title bar, grey footer from y 66 and
		// soft-key labels at the left and right edges; title and labels are menuLabels indices.
		drawBackdrop(g);

		g.drawImage (menuBackground, 0, 11, 20);
		centeredText = false;
		g.setColor (0xff7f00);
		g.fillRect (0, 0, screenWidth - 0, 11);
		
		drawText(g, menuLabels[title], screenWidth / 2, 1, 1);
		g.setColor(0x555555);
		g.fillRect(0, 66, screenWidth, screenHeight - 66);
		g.setColor(0x000000);
		g.fillRect(0, 66, screenWidth, 1);

		drawText(g, menuLabels[textLeft], 2, 69, 4);
		drawText(g, menuLabels[textRight], screenWidth - 2, 69, 8);
	}

	/**
	 * Dibuja un texto con la fuente de sprites.
	 */
	private void drawText(Graphics g, String text, int x, int y, int anchor) {
		// Glyphs come from four sprite sheets of 23 frames: the code minus 32 gives the sheet (c /
		// 23) and the frame (c % 23), so 'A' (65) is sheet 1, frame 10. Anchor 8 right-aligns, 1
		// centres and anything else is left. Only codes 32 to 123 have glyphs, and each advances x
		// by charWidths[code - 32].
		byte c = 0;
		byte j = 0;
		byte[] ch2 = text.getBytes();
		int width = textWidth(text);

		if (anchor == 8) { // Right
			x -= width;
		} else if (anchor == 1) { // center
			x -= width / 2;
		}

		for (int i = 0; i < text.length(); i++) {
			if (x > -10 || x < screenWidth) {
				c = (byte) (ch2[i] - 32);
				j = (byte) (c / 23);
				c = (byte) (c % 23);
				// The flag, set only around the menu strip, selects the letterSpritesAlt sheets.
				if (centeredText) {
					letterSpritesAlt[j].setPosition (x, y);
					letterSpritesAlt[j].setFrame (c);
					letterSpritesAlt[j].paint (g);
				} else {
					letterSprites[j].setPosition (x, y);
					letterSprites[j].setFrame (c);
					letterSprites[j].paint (g);
				}
			}
			x += charWidths[ch2[i] - 32];
		}
	}

	/** Longitud en píxeles del texto. */
	private int textWidth(String string) {
		// Sums charWidths over the string's bytes; it needs the same 32..123 range as drawText.
		int i = 0;
		int length = 0;
		byte[] k = string.getBytes();

		while (i < string.length()) {
			length += charWidths[k[i] - 32];
			i = i + 1;
		}
		return length;
	}

	/**
	 * Pausa la carrera cuando el juego queda oculto.
	 */
	protected void hideNotify() {
		// Hiding the canvas mid-race opens the pause menu on item 0, so play is held until a soft
		// key.
		if (screenState == 4) {
			paused = -1;
			menuSelection = 0;
		}
	}

	protected synchronized void keyReleased(int keyCode) {
		// Releasing any key clears lastKey, so handlers that do not consume it act only while it
		// is held.
		lastKey = 0;
	}

	protected synchronized void keyPressed(int keyCode) {
		// On the menu a soft key is stored and painted at once, lighting its box before the next
		// tick acts on it. The race, setup, track select and pause menu just store it; title,
		// results and championship end take it as continue once stateTimer passes 2.
		if (keyCode == -1 || keyCode == -4) {
			// Left or right soft key
			if (screenState == 1) {
				softKey = (byte) keyCode;
				repaint();
				this.serviceRepaints();
			} else if (paused != 0
					|| screenState == 3 || screenState == 5
					|| screenState == 4) {
				softKey = (byte) keyCode;
			} else if (screenState == 9 || screenState == 8 || screenState == 7) {
				if (stateTimer > 2) {
					pendingState = 127;
				}
			}
		} else {
			// Codes -59 to -62 become the digit codes for 2, 8, 4 and 6, so direction keys and
			// keypad drive the same handlers; other codes leave lastKey as it was.
			if (keyCode == -59 || keyCode == KEY_NUM2) {
				lastKey = KEY_NUM2;
			} else if (keyCode == -60 || keyCode == KEY_NUM8) {
				lastKey = KEY_NUM8;
			} else if (keyCode == -61 || keyCode == KEY_NUM4) {
				lastKey = KEY_NUM4;
			} else if (keyCode == -62 || keyCode == KEY_NUM6) {
				lastKey = KEY_NUM6;
			} else if (keyCode == KEY_NUM5) {
				lastKey = KEY_NUM5;
			} else if (keyCode == KEY_NUM1) {
				lastKey = KEY_NUM1;
			} else if (keyCode == KEY_NUM3) {
				lastKey = KEY_NUM3;
			} else if (keyCode == KEY_NUM7) {
				lastKey = KEY_NUM7;
			} else if (keyCode == KEY_NUM9) {
				lastKey = KEY_NUM9;
			}

			// In states 7, 8, 9 and 11 any other key queues the next state once stateTimer passes
			// 2, except keys 2 and 8 on the results screen, which scroll.
			if (paused == 0
					&& screenState != 3 && screenState != 5 && screenState != 4
					&& screenState != 1 && screenState != 2
					&& (screenState != 9 || lastKey != KEY_NUM2 && lastKey != KEY_NUM8)) {
				if (stateTimer > 2) {
					pendingState = 127;
				}
			}
		}
	}

	/**
	 * Entry 0 is a running offset summing the third entries of earlier frames and restarting at
	 * frame 16; entries 1 and 2 come from frameSizes at Car.spriteSlot[i] * 2 and * 2 + 1. With
	 * third entries 10 and 12 for frames 0 and 1, frame 2 starts at 22.
	 */
	void loadCarFrames(){
		int i;
		int accum;
		
		accum = 0;
		for (i = 0; i < 32; i++) {
			if (i == 16) {
				accum = 0;
			}
			carFrames[i][0] = (short) accum;
			carFrames[i][1] = frameSizes[Car.spriteSlot[i] * 2];
			carFrames[i][2] = frameSizes[Car.spriteSlot[i] * 2 + 1];

			accum += carFrames[i][2];
		}
	}

	public void paint(Graphics g) {
		// All painting goes through the synchronized renderState, so it never overlaps an
		// updateState call.
		renderState (g);
	}
}
