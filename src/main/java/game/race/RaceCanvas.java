/*
 * Runs the whole game on one full-screen canvas: run advances the state machine with updateState,
 * repaints, then requeues itself with callSerially, and paint hands the frame to the renderer for
 * the current gameState. Key handlers only record a normalised key in keyCode or a soft key in
 * softKey, which the next updateState consumes. State changes go through pendingState and
 * setGameState, where 127 means "move to whatever follows the current state". During a race it
 * moves the cars, keeps a camera on car 0, scrolls a double-buffered tile map and redraws only the
 * HUD digits that changed. After a race it compares times with the stored records, and it may post
 * the score to a ranking server over HTTP on the same thread.
 */
package game.race;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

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
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RaceCanvas extends FullCanvas implements Runnable, RaceText
{
	/**
	 * Shared by randomBelow, the race finish penalty and the title screen jitter; created in
	 * initGame.
	 */
	public static Random random;
	public static int screenWidth;
	public static int screenHeight;
	public static DirectGraphics directGraphics;
	public static short[] defaultPair = { 128, 1 };
	/**
	 * Tile-block map for all four tracks: 4 × 32 columns × 64 rows of unsigned block numbers,
	 * filled once by loadTrackData and indexed from selectedTrack * 2048.
	 */
	public static byte[] trackBytes = new byte[8192];
	/**
	 * Four tables of 256 entries, one per track, that turn an unsigned byte from trackBytes into
	 * an index into blockData.
	 */
	public static short[] trackTable = new short[1024];
	/**
	 * 322 blocks of 16 entries each, a 4 × 4 grid of 12-pixel tiles that covers one 48-pixel map
	 * cell; each entry packs a tile index and a transform.
	 */
	public static short[] blockData = new short[5152];
	public static SpriteSheet charSprites;
	public static SpriteSheet charSpritesHigh;
	/**
	 * Per-track arrays sized from trailCounts when loadTrails reads them.
	 */
	public static short[][] trailPoints = new short[4][];
	public static short[][] trailSegments = new short[4][];
	/**
	 * Shared buffer: the records screen unpacks four 16 × 12 flags into it, and the pit screen
	 * saves the pixels under each blinking cursor into it, so each screen overwrites what the
	 * other left.
	 */
	public static short[] flagPixels = new short[2304];
	public static byte[] flagBytes = new byte[288];
	public static Image bottomImage;
	public static Image sideImage;
	/**
	 * Two off-screen images the track is drawn into; mapImage and mapImageBack take turns pointing
	 * at them so each frame can copy the previous one shifted.
	 */
	public static Image trackImageA;
	public static Image trackImageB;
	public static Graphics bufferGraphicsA;
	public static Graphics bufferGraphicsB;
	public static DirectGraphics bufferDirectA;
	public static DirectGraphics bufferDirectB;
	public static Image mapImage;
	public static Image mapImageBack;
	/**
	 * Front and back references that swapBuffers exchanges; drawTrack draws into
	 * mapGraphics/mapDirect and copies from mapImageBack.
	 */
	public static Graphics mapGraphics;
	public static Graphics mapGraphicsBack;
	public static DirectGraphics mapDirect;
	public static DirectGraphics mapDirectBack;
	public static SpriteSheet titleSprites;
	public static SpriteSheet menuSprites;
	public static Sound introSound;
	public static Sound titleSound;
	public static Sound engineSound;
	public static Sound resultSound;
	public static Sound rankSound;
	public static Sound menuSound;
	public static short[] palettes;
	/**
	 * 0 while running, -1 while paused; any nonzero value stops playSound, the race update and the
	 * stateTimer count.
	 */
	public static byte pauseState;
	/**
	 * Highlighted pause menu row, 0 or 1; confirming with row 1 leaves the race for the menu.
	 */
	public static byte pauseChoice;
	public static byte raceLaps;
	public static SpriteSheet fontSprites;
	public static SpriteSheet spareSprites;
	public static SpriteSheet panelSprites;
	public static int stateCounter;
	/**
	 * Last held key, normalised by keyPressed to the character code of a keypad digit ('2', '8',
	 * '4', '6', '5', '1') or 55/57 for the two steering keys; 0 means none.
	 */
	public static byte keyCode;
	public static byte selectedTrack;
	/**
	 * Selected mode from the mode menu: 0 runs a single car, 1 a six-car race, 2 a championship of
	 * qualifying plus race on each of four tracks.
	 */
	public static byte gameMode;
	public static byte timeTrial; // 1 = practice or qualifying against the clock, 0 = a race
	public static byte showStandings; // championship results: 0 = this race, 1 = the standings
	/**
	 * Five characters edited on the name screen; each cycles through A–Z then 0–9.
	 */
	public static char[] nameLetters = { 'A', 'A', 'A', 'A', 'A' };
	public static char[] scoreDigits = { '0', '0', '0', '0', '0' };
	public static int currentScore;
	public static byte submitDone;
	/**
	 * Progress of the online submission as shown by renderOnlineStatus: 1 sending, 2 logging in, 3
	 * login failed, 5 sent, 6 send failed, 0 waiting for the player.
	 */
	public static byte onlineStatus;
	public static String playerName;
	public static String playerCode;
	/**
	 * Reply string of the last score post, read with extractValue for the rank and high score
	 * lines.
	 */
	public static Object scoreRecord;
	public static byte nameCursor;
	public static int[] bezierTable;
	public static short[] trailCounts = new short[4];
	/**
	 * While nonzero the HUD shows car 0's last lap time instead of the running lap; it counts down
	 * once per HUD draw until car 0 finishes.
	 */
	public static short bannerTimer;
	public static Car[] cars = new Car[6];
	public static SpriteSheet trackSprites;
	public static SpriteSheet sideSprites;
	public static SpriteSheet rivalSpritesA;
	public static SpriteSheet rivalSpritesB;
	public static SpriteSheet digitSprites;
	/**
	 * Forces drawTrack to paint the whole visible map instead of scrolling the previous frame;
	 * setupRace sets it so a new race never scrolls from stale pixels.
	 */
	public static boolean redrawAll;
	/**
	 * World pixel position of the top-left corner of the 168-pixel track view; the previous values
	 * give the per-frame scroll deltas.
	 */
	public static int cameraX;
	public static int cameraY;
	public static int prevCameraX;
	public static int prevCameraY;
	public static byte[] arcTable = new byte[129];
	public static short[] cosTable = new short[512];
	/**
	 * 7 title, 2 loading, 1 menu screens, 3 track choice, 5 pit settings, 4 race, 9 results, 8
	 * championship end, matching the dispatch in renderFrame.
	 */
	private byte gameState;
	/**
	 * State to enter at the start of the next updateState, or 0; deferring the change lets key
	 * handlers and race code request a switch without changing state mid-frame.
	 */
	private byte pendingState;
	/**
	 * Counts down from 5 as loadNextStage loads one group of resources per frame; the loading bar
	 * fills one fifth per step.
	 */
	private byte loadStep;
	/**
	 * Frames since the last state change; renderers compare it with 0 or 1 to draw a screen's
	 * static parts only once.
	 */
	private int stateTimer;
	/**
	 * Last values drawn in the HUD; setupRace sets them to -1 so the first race frame draws every
	 * digit.
	 */
	private byte hundredsDigit;
	private byte tensSecondsDigit;
	private byte unitsSecondsDigit;
	private byte minutesDigit;
	private byte shownLap;
	private byte shownPosition;
	/**
	 * Row of car 0 in the last result list drawn; the championship end screen reports it as the
	 * final position.
	 */
	private byte playerRow;
	private Font smallFont;
	private Font labelFont;
	private String menuText;
	private short menuCursorX;
	private byte menuIndex;
	/**
	 * 0 main menu, 1 options, 2 mode select; indexes RaceText.menuOptions and menuDefaults.
	 */
	private byte menuId;
	/**
	 * Sub-screen shown while gameState is 1: 0 records, 1 menu strip, 2 help, 3 name entry, 4 code
	 * entry, 5 online submission.
	 */
	private byte screenMode;
	/**
	 * Pixel width of each option in the current menu, used to position the scrolling strip.
	 */
	private byte[] menuWidths;
	private byte listIndex;
	/**
	 * 0 when records follow a finished race, 1 when opened from the menu; picks the records header
	 * title.
	 */
	private byte resultMode;
	private boolean recordBeaten;
	private byte trackChoice;
	/**
	 * Soft key waiting to be handled: -6, -7 or -5; 0 when none.
	 */
	private byte softKey;
	/**
	 * Pit setting row under the cursor: 0 tyres, 1 gears, 2 aero load.
	 */
	private byte optionRow;
	private byte redrawRequested;
	/**
	 * Transform index left by the last lookupBlockValue call; the tile drawing loops read it right
	 * after each lookup.
	 */
	private byte tileAttr;
	/**
	 * Scroll bookkeeping written by the prepare methods and read by drawTrack in the same frame.
	 */
	private int spriteOffsetX;
	private int spriteOffsetY;
	private int maxOffsetY;
	private int maxOffsetX;
	private int tileOffsetX;
	private int tileCountX;
	private int tileStartX;
	private int tileOffsetY;
	private int tileCountY;
	private int tileStartY;
	private int cameraDeltaX;
	private int cameraDeltaY;
	/**
	 * Camera position reduced into the 1536 × 3072 world so map lookups stay in range.
	 */
	private int wrappedX;
	private int wrappedY;
	/**
	 * Per pit row: the number of cursors, then an x, y pair for each.
	 */
	private final short[][] cursorPositions;
	private boolean needsSetup;
	/**
	 * Per track, six grid slots as x, y pairs; setupRace scales them by 12/8 into world units.
	 */
	private final short[][] startGridPositions;
	private final byte[] gridHeadings;
	/**
	 * Indexed by the three-bit tileAttr; passed as the DirectGraphics manipulation argument when
	 * tiles are drawn.
	 */
	public static final short[] rotationAngles = { 0, 8192, 16384, 180, 90, 8282, 16474, 270 };
	private final byte[] permutationA;
	private final byte[] permutationB;
	private final byte[] permutationC;
	private static final int scoreCeiling = 209196;
	/**
	 * Race totals of the four championship tracks, with slot 4 holding their sum once checkRecord
	 * runs.
	 */
	private static int[] trackTimes = new int[5];
	/**
	 * One flag per records row; 1 makes that row blink on the records screen.
	 */
	private static byte[] newRecordFlags = new byte[5];
	private short[] spriteSlots;
	private final byte[] carOrderA;
	private final byte[] carOrderB;
	private final byte[] carOrderC;
	private final byte[] directionOrder;
	/**
	 * Offset of car 0 inside the view, from computeTrackOffset, so the camera leads in the
	 * direction the car faces.
	 */
	private short trackOffsetX;
	private short trackOffsetY;
	private String appId;
	private String serverAddress;
	private String actionCode;
	/**
	 * Server session id; null until a first reply supplies the S field, reset when the server
	 * reports the session gone.
	 */
	private String sessionId;

	/**
	 * Builds the fixed tables, lets the Ranking-Server application property replace the default
	 * server address, then calls initGame, whose final run call starts the frame loop; any
	 * exception from that setup is discarded.
	 */
	public RaceCanvas()
	{
		this.cursorPositions = new short[][] { { 4, 25, 101, 25, 149, 128, 101, 128, 149 }, { 1, 121, 125 }, { 2, 6, 125, 146, 125 } };
		this.startGridPositions = new short[][] { { 480, 1668, 536, 1684, 544, 1732, 600, 1748, 608, 1796, 664, 1812 }, { 1384, 1556, 1376, 1604, 1320, 1620, 1312, 1668, 1256, 1684, 1248, 1732 }, { 2280, 1268, 2272, 1316, 2216, 1332, 2208, 1380, 2152, 1396, 2144, 1444 }, { 1352, 1332, 1344, 1380, 1288, 1396, 1280, 1444, 1224, 1460, 1216, 1508 } };
		this.gridHeadings = new byte[] { 24, 16, 16, 16 };
		this.permutationA = new byte[] { 3, 7, 11, 15, 2, 6, 10, 14, 1, 5, 9, 13, 0, 4, 8, 12 };
		this.permutationB = new byte[] { 12, 13, 14, 15, 8, 9, 10, 11, 4, 5, 6, 7, 0, 1, 2, 3 };
		this.permutationC = new byte[] { 3, 2, 1, 0, 7, 6, 5, 4, 11, 10, 9, 8, 15, 14, 13, 12 };
		this.spriteSlots = new short[16];
		this.carOrderA = new byte[] { 0, 1, 2, 7, 8, 9, 10, 4, 3, 6, 5, 15, 16, 17, 18, 12, 11, 14, 13, 19, 20 };
		this.carOrderB = new byte[] { 0, 1, 2, 7, 8, 5, 6, 3, 4, 10, 9, 17, 18, 15, 16, 13, 14, 11, 12, 19, 20 };
		this.carOrderC = new byte[] { 0, 1, 2, 8, 7, 6, 5, 4, 3, 9, 10, 18, 17, 16, 15, 14, 13, 12, 11, 19, 20 };
		this.directionOrder = new byte[] { 4, 6, 5, 7, 3, 1, 2, 0 };
		this.appId = "YOUR_APP_ID";
		this.serverAddress = "203.0.113.10:2261/io/sc";
		final String rankingServer = MainClass.midlet.getAppProperty("Ranking-Server");
		if (rankingServer != null)
		{
			this.serverAddress = rankingServer;
		}
		this.actionCode = "UP";
		try
		{
			this.initGame();
		}
		catch (Exception ex) {}
	}

	/**
	 * Starts a sound only when the sound option is on, the game is not paused and the Sound
	 * reports state 1, so a sound already playing is not restarted.
	 */
	public static void playSound(final Sound sound, final int loops)
	{
		if (MainClass.midlet.sound == 1 && RaceCanvas.pauseState == 0 && sound.getState() == 1)
		{
			sound.play(loops);
		}
	}

	/**
	 * One frame: update, request a paint, wait, then queue itself again on the display's serial
	 * event queue.
	 */
	public void run()
	{
		this.updateState();
		this.repaint();
		// callSerially below runs after this repaint; serviceRepaints on the emulator's event thread would paint the frame twice
		// Hold the loop to a phone's pace, about 12 frames a second.
		try { Thread.sleep(80); } catch (InterruptedException e) { }
		// Requeuing ends once MainClass.midlet is null, which stops the loop.
		if (MainClass.midlet != null)
		{
			Display.getDisplay(MainClass.midlet).callSerially(this);
		}
	}

	/**
	 * Returns a value from 0 to n. Example n = 3: a number 0–99 divided by 101/4 = 25 gives 0–3.
	 * For n = 15 the divisor is 6 and 99/6 = 16, so the clamp below brings it back to 15.
	 */
	public static int randomBelow(final int n)
	{
		int n2 = Math.abs(RaceCanvas.random.nextInt()) % 100 / (101 / (n + 1));
		if (n2 > n)
		{
			n2 = n;
		}
		return n2;
	}

	/**
	 * Scores a time against a reference: equal times give 100000, half the reference gives 150000,
	 * and twice the reference or slower gives 0 after the clamp.
	 */
	public static int computeRating(final long time, final long referenceTime)
	{
		long rating = (200000L * referenceTime - 100000L * time) / referenceTime;
		if (rating < 0L)
		{
			rating = 0L;
		}
		return (int)rating;
	}

	/**
	 * Resets the shared state, creates six cars, starts on the title state and runs the first
	 * frame, which queues the rest.
	 */
	private void initGame() throws Exception
	{
		System.gc();
		RaceCanvas.random = new Random();
		for (int i = 0; i < 6; ++i)
		{
			RaceCanvas.cars[i] = new Car();
		}
		RaceCanvas.stateCounter = 0;
		RaceCanvas.keyCode = 0;
		this.softKey = 0;
		this.stateTimer = 0;
		RaceCanvas.pauseState = 0;
		RaceCanvas.screenWidth = this.getWidth();
		RaceCanvas.screenHeight = this.getHeight();
		this.smallFont = Font.getFont(0, 1, 0);
		this.labelFont = Font.getFont(0, 1, 8);
		this.setGameState((byte)7);
		this.pendingState = 0;
		this.trackChoice = 0;
		this.run();
	}

	/**
	 * Advances the current state by one frame; it and renderFrame are synchronized on the canvas,
	 * so an update never runs in the middle of a paint.
	 */
	private synchronized void updateState()
	{
		// A pending change uses the whole frame, so the new state's first update sees stateTimer
		// at 0 after setGameState resets it.
		if (this.pendingState != 0)
		{
			this.setGameState(this.pendingState);
			this.pendingState = 0;
			return;
		}
		if (RaceCanvas.pauseState == 0)
		{
			// If the count wraps to 0 it jumps to 5000, so checks for stateTimer 0 never fire a
			// second time.
			if (++this.stateTimer == 0)
			{
				this.stateTimer = 5000;
			}
		}
		if (this.gameState == 7)
		{
			if (this.stateTimer == 5)
			{
				playSound(RaceCanvas.titleSound, 1);
			}
			// After about 90 frames the title moves on even without a key press.
			if (this.stateTimer > 90)
			{
				this.pendingState = 127;
			}
		}
		else if (this.gameState == 2)
		{
			if (this.stateTimer == 1)
			{
				playSound(RaceCanvas.introSound, 1);
			}
			// One resource group per frame lets the loading bar repaint between steps.
			if (this.loadStep != 0)
			{
				this.loadNextStage();
			}
			else
			{
				this.pendingState = 127;
			}
		}
		else if (this.gameState == 1)
		{
			this.updateMenu();
		}
		else if (this.gameState == 4)
		{
			this.handlePause();
			// The race waits 47 frames for the start lights before cars move.
			if (this.stateTimer > 47 && RaceCanvas.pauseState == 0)
			{
				this.updateRace();
			}
		}
		else if (this.gameState == 3)
		{
			// Up and down cycle the four tracks only in modes 0 and 1; the championship always
			// uses selectedTrack.
			if (RaceCanvas.keyCode == 56 && RaceCanvas.gameMode < 2)
			{
				this.redrawRequested = 1;
				RaceCanvas.keyCode = 0;
				if (++this.trackChoice == 4)
				{
					this.trackChoice = 0;
				}
			}
			else if (RaceCanvas.keyCode == 50 && RaceCanvas.gameMode < 2)
			{
				this.redrawRequested = 1;
				RaceCanvas.keyCode = 0;
				if (--this.trackChoice == -1)
				{
					this.trackChoice = 3;
				}
			}
			else if (this.softKey == -6 || this.softKey == -5)
			{
				if (RaceCanvas.gameMode < 2)
				{
					RaceCanvas.selectedTrack = this.trackChoice;
				}
				this.softKey = 0;
				// Called directly rather than through pendingState, so the race or pit screen
				// starts in this same frame.
				this.setGameState((byte)127);
			}
			else if (this.softKey == -7)
			{
				this.softKey = 0;
				this.pendingState = 1;
			}
		}
		else if (this.gameState == 5)
		{
			// Pit settings: up and down move between the three rows with wraparound.
			if (RaceCanvas.keyCode == 50)
			{
				RaceCanvas.keyCode = 0;
				if (--this.optionRow < 0)
				{
					this.optionRow = 2;
				}
				this.redrawRequested = 1;
			}
			else if (RaceCanvas.keyCode == 56)
			{
				RaceCanvas.keyCode = 0;
				if (++this.optionRow > 2)
				{
					this.optionRow = 0;
				}
				this.redrawRequested = 1;
			}
			else if (this.softKey == -6 || this.softKey == -5)
			{
				this.softKey = 0;
				this.setGameState((byte)127);
			}
			else if (this.softKey == -7)
			{
				// The right soft key changes the value in the current row: tyres cycle 0–2, gears
				// 0–1, aero 0–3.
				this.softKey = 0;
				if (this.optionRow == 0)
				{
					if (++Car.tyreChoice == 3)
					{
						Car.tyreChoice = 0;
					}
				}
				else if (this.optionRow == 1)
				{
					++Car.gearChoice;
					Car.gearChoice &= 1;
				}
				else if (++Car.aeroLoad == 4)
				{
					Car.aeroLoad = 0;
				}
			}
		}
	}

	/**
	 * Moves every car, reorders placements and resolves collisions, then follows car 0 with the
	 * camera.
	 */
	private void updateRace()
	{
		for (int i = 0; i < Car.carCount; ++i)
		{
			RaceCanvas.cars[i].advance();
		}
		Car.updatePlacements((byte)1);
		Car.updateCollisions();
		// Car.countdownTimer counts down after the race end is reached; at 0 the race is closed
		// and results follow.
		if (Car.countdownTimer != 0)
		{
			if (--Car.countdownTimer == 0)
			{
				for (byte b = 0; b < Car.carCount; ++b)
				{
					if (RaceCanvas.cars[b].finished == 0)
					{
						// Cars still running get their current lap time plus 0–5000 ms
						// (randomBelow(50) × 100) added, so every car has a total for the final
						// order.
						RaceCanvas.cars[b].totalTime += RaceCanvas.cars[b].lapTime + randomBelow(50) * 100;
					}
				}
				Car.updatePlacements((byte)0);
				// In a championship race the winner gets a win and each place gets its points from
				// pointsPerPlace before the standings are sorted.
				if (RaceCanvas.gameMode == 2 && RaceCanvas.timeTrial == 0)
				{
					++RaceCanvas.cars[Car.startOrder[0]].wins;
					for (byte b2 = 0; b2 < Car.carCount; ++b2)
					{
						RaceCanvas.cars[Car.startOrder[b2]].points += RaceText.pointsPerPlace[b2];
					}
					Car.sortStandings();
				}
				this.pendingState = 9;
			}
		}
		this.updateCamera();
	}

	/**
	 * Restores default car settings, clears the new-record flags and zeroes all six cars'
	 * championship points; setMenu calls it whenever the main menu is built.
	 */
	private void resetRace()
	{
		RaceCanvas.selectedTrack = 0;
		Car.aeroLoad = 1;
		Car.gearChoice = 1;
		Car.tyreChoice = 0;
		this.optionRow = 0;
		for (byte b = 0; b < 5; ++b)
		{
			RaceCanvas.newRecordFlags[b] = 0;
			RaceCanvas.cars[b].points = 0;
		}
		RaceCanvas.cars[5].points = 0;
	}

	/**
	 * Prepares cars, camera and HUD for a race on selectedTrack.
	 */
	private void setupRace()
	{
		// Championship qualifying is a single lap; everything else uses the configured 3, 5 or 7
		// laps.
		RaceCanvas.raceLaps = ((RaceCanvas.gameMode == 2 && RaceCanvas.timeTrial == 1) ? 1 : MainClass.midlet.lapCount);
		// Longer races get a smaller divisor: 8 for 3 laps, 4 for 5, 2 for 7.
		Car.aheadMarginDivisor = 8;
		if (RaceCanvas.raceLaps == 5)
		{
			Car.aheadMarginDivisor = 4;
		}
		else if (RaceCanvas.raceLaps == 7)
		{
			Car.aheadMarginDivisor = 2;
		}
		if (RaceCanvas.gameMode == 0)
		{
			Car.carCount = 1;
		}
		else
		{
			Car.carCount = 6;
		}
		RaceCanvas.redrawAll = true;
		this.needsSetup = true;
		for (byte b = 0; b < Car.carCount; ++b)
		{
			// Mode 1 starts the player last: order 1, 2, 3, 4, 5, 0. In a championship race
			// startOrder keeps the order left by qualifying.
			if (RaceCanvas.gameMode == 1)
			{
				Car.startOrder[b] = (byte)((b == 5) ? 0 : (b + 1));
			}
			else if (RaceCanvas.gameMode != 2 || RaceCanvas.timeTrial == 1)
			{
				Car.startOrder[b] = b;
			}
			// Single-car runs and qualifying put every car on grid slot 5 (entries 10 and 11).
			// Example on track 0: 664 × 12 / 8 = 996 and 1812 × 12 / 8 = 2718.
			if (RaceCanvas.gameMode == 0 || (RaceCanvas.gameMode == 2 && RaceCanvas.timeTrial == 1))
			{
				RaceCanvas.cars[b].setup((short)(this.startGridPositions[RaceCanvas.selectedTrack][10] * 12 / 8), (short)(this.startGridPositions[RaceCanvas.selectedTrack][11] * 12 / 8), b, this.gridHeadings[RaceCanvas.selectedTrack], (byte)0);
			}
			else
			{
				RaceCanvas.cars[Car.startOrder[b]].setup((short)(this.startGridPositions[RaceCanvas.selectedTrack][b * 2] * 12 / 8), (short)(this.startGridPositions[RaceCanvas.selectedTrack][b * 2 + 1] * 12 / 8), Car.startOrder[b], this.gridHeadings[RaceCanvas.selectedTrack], b);
			}
		}
		this.updateCameraTrack();
		// Setting the previous camera to the current one makes the first scroll delta 0.
		RaceCanvas.prevCameraX = RaceCanvas.cameraX;
		RaceCanvas.prevCameraY = RaceCanvas.cameraY;
		this.cameraDeltaX = 0;
		this.cameraDeltaY = 0;
		// -1 never matches a real digit, so the HUD draws every value on the first frame.
		this.hundredsDigit = -1;
		this.tensSecondsDigit = -1;
		this.unitsSecondsDigit = -1;
		this.minutesDigit = -1;
		this.shownLap = -1;
		this.shownPosition = -1;
		RaceCanvas.bannerTimer = 0;
		Car.countdownTimer = 0;
		Car.tyreGrip = 31;
		// Outside mode 1 softer tyre choices lower grip below 31: with up to 3 laps choice 1 gives
		// 30 and choice 2 gives 29; with 5 laps choice 2 gives 30.
		if (RaceCanvas.gameMode != 1 || (RaceCanvas.gameMode == 2 && RaceCanvas.timeTrial == 0))
		{
			if (RaceCanvas.raceLaps <= 3)
			{
				if (Car.tyreChoice == 1)
				{
					Car.tyreGrip = 30;
				}
				else if (Car.tyreChoice == 2)
				{
					Car.tyreGrip = 29;
				}
			}
			else if (RaceCanvas.raceLaps == 5 && Car.tyreChoice == 2)
			{
				Car.tyreGrip = 30;
			}
		}
	}

	/**
	 * Moves the camera and records how far it moved, which drawTrack uses to scroll the previous
	 * frame.
	 */
	private void updateCamera()
	{
		this.updateCameraTrack();
		this.cameraDeltaX = RaceCanvas.cameraX - RaceCanvas.prevCameraX;
		this.cameraDeltaY = RaceCanvas.cameraY - RaceCanvas.prevCameraY;
		RaceCanvas.prevCameraX = RaceCanvas.cameraX;
		RaceCanvas.prevCameraY = RaceCanvas.cameraY;
	}

	/**
	 * Turns car 0's drawn angle toward its target angle, places the camera and computes each car's
	 * position relative to the view.
	 */
	private void updateCameraTrack()
	{
		// Angles run 0–319 for a full turn; a difference over 160 is taken the other way round.
		// Example: target 10, drawn 300: difference -290 becomes 30, and the angle rises by 6 to
		// 306 rather than falling.
		int i = RaceCanvas.cars[0].targetAngle - RaceCanvas.cars[0].renderAngle;
		byte b = 0;
		if (i < 0)
		{
			i = -i;
			b = 1;
		}
		if (i > 160)
		{
			i = 320 - i;
		}
		else
		{
			b ^= 0x1;
		}
		// Within 6 units the angle snaps to the target, so it cannot step past and oscillate.
		if (i < 6)
		{
			RaceCanvas.cars[0].renderAngle = RaceCanvas.cars[0].targetAngle;
		}
		else if (b != 0)
		{
			RaceCanvas.cars[0].renderAngle += 6;
			if (RaceCanvas.cars[0].renderAngle >= 320)
			{
				RaceCanvas.cars[0].renderAngle -= 320;
			}
		}
		else
		{
			RaceCanvas.cars[0].renderAngle -= 6;
			if (RaceCanvas.cars[0].renderAngle < 0)
			{
				RaceCanvas.cars[0].renderAngle += 320;
			}
		}
		this.computeTrackOffset(RaceCanvas.cars[0].renderAngle);
		final int n = 36 + this.trackOffsetX;
		final int n2 = 36 + this.trackOffsetY;
		// Car positions are 16.16 fixed point; the shift gives world pixels, and 36 plus the
		// offset places the car inside the view.
		RaceCanvas.cameraX = (RaceCanvas.cars[0].posX >> 16) - n;
		RaceCanvas.cameraY = (RaceCanvas.cars[0].posY >> 16) - n2;
		for (int j = 0; j < Car.carCount; ++j)
		{
			int n3 = RaceCanvas.cars[j].posX >> 16;
			int n4 = RaceCanvas.cars[j].posY >> 16;
			if (j != 0)
			{
				// When car 0 and another car sit in the two sectors on either side of the track's
				// wrap seam, the other car is moved by whole world widths and heights (trackWraps
				// entries 0 and 1) so it is drawn next to car 0 instead of a world away.
				if ((RaceCanvas.cars[0].sector == RaceText.trackWraps[RaceCanvas.selectedTrack * 4 + 2] && RaceCanvas.cars[j].sector == RaceText.trackWraps[RaceCanvas.selectedTrack * 4 + 3]) || (RaceCanvas.cars[0].sector == RaceText.trackWraps[RaceCanvas.selectedTrack * 4 + 3] && RaceCanvas.cars[j].sector == RaceText.trackWraps[RaceCanvas.selectedTrack * 4 + 2]))
				{
					if (RaceCanvas.cars[0].sector == RaceText.trackWraps[RaceCanvas.selectedTrack * 4 + 2])
					{
						n3 -= 1536 * RaceText.trackWraps[RaceCanvas.selectedTrack * 4];
						n4 -= 3072 * RaceText.trackWraps[RaceCanvas.selectedTrack * 4 + 1];
					}
					else
					{
						n3 += 1536 * RaceText.trackWraps[RaceCanvas.selectedTrack * 4];
						n4 += 3072 * RaceText.trackWraps[RaceCanvas.selectedTrack * 4 + 1];
					}
				}
			}
			RaceCanvas.cars[j].screenDx = (short)(n3 - RaceCanvas.cameraX);
			RaceCanvas.cars[j].screenDy = (short)(n4 - RaceCanvas.cameraY);
		}
	}

	/**
	 * Splits the 0–319 angle into four quarters of 80 and slides the car's place in the view along
	 * a square path, each offset being at most 96 (80 × 120 / 100). Example angle 100: quarter 1,
	 * 20 into it, so X offset 0 and Y offset 20 × 120 / 100 = 24.
	 */
	private void computeTrackOffset(final short n)
	{
		final short b = 80;
		final short n2 = (short)(9600 / b);
		final short n3 = (short)(9600 / b);
		int i;
		for (i = 0; i < 4 && n >= (i + 1) * b; ++i) {}
		final short n4 = (short)(n % b);
		if (i == 0)
		{
			this.trackOffsetX = (short)((b - n4) * n2 / 100);
			this.trackOffsetY = 0;
		}
		else if (i == 1)
		{
			this.trackOffsetX = 0;
			this.trackOffsetY = (short)(n4 * n3 / 100);
		}
		else if (i == 2)
		{
			this.trackOffsetX = (short)(n4 * n2 / 100);
			this.trackOffsetY = (short)((b - 1) * n3 / 100);
		}
		else
		{
			this.trackOffsetX = (short)((b - 1) * n2 / 100);
			this.trackOffsetY = (short)((b - n4) * n3 / 100);
		}
	}

	private synchronized void renderFrame(final Graphics graphics)
	{
		// Static helpers draw through RaceCanvas.directGraphics, so it is refreshed from each
		// paint's Graphics before any renderer runs.
		RaceCanvas.directGraphics = DirectUtils.getDirectGraphics(graphics);
		if (this.gameState == 7)
		{
			this.renderTitleScreen(graphics);
		}
		else if (this.gameState == 2)
		{
			this.renderLoadingBar(graphics);
		}
		else if (this.gameState == 1)
		{
			this.renderScreen(graphics);
		}
		else if (this.gameState == 3)
		{
			this.renderTrackChoice(graphics);
		}
		else if (this.gameState == 5)
		{
			this.renderPitSettings(graphics);
		}
		else if (this.gameState == 9)
		{
			this.renderResults(graphics);
		}
		else if (this.gameState == 8)
		{
			this.renderChampionshipEnd(graphics);
		}
		else if (this.gameState == 4)
		{
			this.renderRace(graphics);
		}
	}

	/**
	 * Grey strip below y 188 with a black top line and a centred label.
	 */
	private void drawBottomPanel(final Graphics graphics, final DirectGraphics directGraphics)
	{
		graphics.setColor(-11184811);
		graphics.fillRect(0, 188, RaceCanvas.screenWidth, RaceCanvas.screenHeight - 188);
		graphics.setColor(0);
		graphics.fillRect(0, 188, RaceCanvas.screenWidth, 1);
		this.drawText(RaceText.messages[10], RaceCanvas.screenWidth / 2, 191, 1);
	}

	private void renderRace(final Graphics graphics)
	{
		if (RaceCanvas.pauseState == 0)
		{
			// The top panel with the lap count and number of cars is drawn once per race.
			if (this.needsSetup)
			{
				this.drawSpriteRows(RaceCanvas.panelSprites, (short)1, (short)0, (short)0, (short)0, RaceCanvas.panelSprites.sizes[2], RaceCanvas.panelSprites.sizes[3]);
				this.drawDigit(RaceCanvas.raceLaps, (short)34, (short)10);
				this.drawDigit(Car.carCount, (short)67, (short)10);
				this.needsSetup = false;
			}
			this.drawTrack(graphics);
			// Cars are clipped to the 168 × 168 track view at (4, 40).
			graphics.setClip(4, 40, 168, 168);
			for (int i = 0; i < Car.carCount; ++i)
			{
				RaceCanvas.cars[i].draw(graphics);
				RaceCanvas.cars[i].drawPuffs();
			}
			graphics.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
			this.drawHud(graphics);
			if (this.stateTimer < 51)
			{
				this.drawCountdown(graphics);
			}
			else if (Car.countdownTimer > 75)
			{
				if (RaceCanvas.timeTrial == 1)
				{
					this.drawMessageBox(RaceText.messages[38], graphics, -16742194, (short)106, (short)70);
				}
				else
				{
					this.drawMessageBox(RaceText.messages[13] + " " + RaceText.messages[16], graphics, -16742194, (short)130, (short)70);
				}
			}
			else if (Car.countdownTimer > 45 && Car.countdownTimer <= 75 && RaceCanvas.timeTrial == 0)
			{
				this.drawMessageBox(RaceText.messages[47], graphics, -16742194, (short)96, (short)60);
				final String str = (RaceCanvas.cars[0].bestLap % 60000 < 10000) ? "0" : "";
				this.drawMessageBox(Integer.toString(RaceCanvas.cars[0].bestLap / 60000) + "'" + str + Integer.toString(RaceCanvas.cars[0].bestLap % 60000 / 1000) + "''" + Integer.toString(RaceCanvas.cars[0].bestLap % 1000 / 100), graphics, -1, (short)96, (short)83);
			}
			// The black strips are drawn last so car sprites that spill past the view edges are
			// covered.
			graphics.drawImage(RaceCanvas.sideImage, 172, 40, 0);
			graphics.drawImage(RaceCanvas.sideImage, 0, 40, 0);
			graphics.drawImage(RaceCanvas.bottomImage, 0, 204, 0);
		}
		else
		{
			this.drawPauseMenu(graphics);
		}
	}

	/**
	 * Draws the speed bar and only the lap, position and time digits that changed, since the HUD
	 * area is not cleared each frame.
	 */
	private void drawHud(final Graphics graphics)
	{
		int progress = RaceCanvas.cars[0].speed;
		if (progress < 1365)
		{
			progress = 1365;
		}
		// Speed between 1365 and maxSpeed maps to 0–40 bar steps of 3 pixels. Example n = 40: the
		// first clip is 176 wide and the second starts at 168, so almost all of the first image
		// shows; n = 0 leaves the first 56 pixels of it.
		final byte n = (byte)((progress - 1365) * 40 / (RaceCanvas.cars[0].maxSpeed - 1365));
		graphics.setClip(0, 28, 176 - (40 - n) * 3, 12);
		graphics.drawImage(RaceCanvas.trackSprites.images[17], 0, 28, 20);
		graphics.setClip(48 + n * 3, 28, 128 - n * 3, 12);
		graphics.drawImage(RaceCanvas.sideSprites.images[0], 48, 28, 20);
		graphics.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
		// A lap of 0 shows as 1 and the value is capped at raceLaps, so a finished car never shows
		// one lap too many.
		byte lap = (RaceCanvas.cars[0].lap == 0) ? (byte)1 : RaceCanvas.cars[0].lap;
		if (lap > RaceCanvas.raceLaps)
		{
			lap = RaceCanvas.raceLaps;
		}
		if (lap != this.shownLap)
		{
			this.drawDigit(lap, (short)19, (short)10);
			this.shownLap = lap;
		}
		byte position;
		// The position is car 0's index in startOrder, which Car.updatePlacements keeps in race
		// order.
		for (position = 0; position < Car.carCount && Car.startOrder[position] != 0; ++position) {}
		if (position != this.shownPosition)
		{
			this.drawDigit((byte)(position + 1), (short)52, (short)10);
			this.shownPosition = position;
		}
		int lapTime = RaceCanvas.cars[0].lapTime;
		if (RaceCanvas.bannerTimer != 0)
		{
			lapTime = RaceCanvas.cars[0].lastLap;
			if (RaceCanvas.cars[0].finished == 0)
			{
				--RaceCanvas.bannerTimer;
			}
		}
		// Time digits sit at x 148 (tenths), 116 (minutes), 127 (tens of seconds) and 136
		// (seconds), all from lapTime in milliseconds.
		final int n3 = 148;
		final byte b = (byte)(lapTime % 1000 / 100);
		if (b != this.hundredsDigit)
		{
			this.drawDigit(b, (short)n3, (short)10);
		}
		this.hundredsDigit = b;
		final byte b2 = (byte)(lapTime / 60000);
		final short n4 = (short)(n3 - 32);
		if (b2 != this.minutesDigit)
		{
			this.drawDigit(b2, n4, (short)10);
		}
		this.minutesDigit = b2;
		final short n5 = (short)(n4 + 11);
		final int n6 = lapTime % 60000;
		final byte b3 = (byte)(n6 / 10000);
		if (b3 != this.tensSecondsDigit)
		{
			this.drawDigit(b3, n5, (short)10);
		}
		this.tensSecondsDigit = b3;
		final byte b4 = (byte)(n6 % 10000 / 1000);
		final short n7 = (short)(n5 + 9);
		if (b4 != this.unitsSecondsDigit)
		{
			this.drawDigit(b4, n7, (short)10);
		}
		this.unitsSecondsDigit = b4;
	}

	/**
	 * Decodes frame digit + 3 of the digit sheet into tile 0 and blits it, so digits 0–9 are
	 * frames 3–12.
	 */
	private void drawDigit(final byte digit, final short x, final short y)
	{
		RaceCanvas.digitSprites.decodeFrames((byte)(digit + 3), (byte)1);
		RaceCanvas.directGraphics.drawPixels(RaceCanvas.digitSprites.tiles[0], RaceText.transparency3Bit[8], 0, RaceText.sizes3Bit[16], x, y, RaceText.sizes3Bit[16], RaceText.sizes3Bit[17], 0, 4444);
	}

	/**
	 * Start lights: four slots, frame 1 filling from the left and frame 2 from the right. From
	 * frame 6 one slot changes every 9 frames: 6–14 give 3, 15–23 give 2, 24–32 give 1, 33–40 give
	 * 0; before 6 and after 40 all four use frame 1.
	 */
	private void drawCountdown(final Graphics graphics)
	{
		byte b;
		if (this.stateTimer >= 6 && this.stateTimer <= 40)
		{
			b = (byte)(4 - ((this.stateTimer - 6) / 9 + 1));
		}
		else
		{
			b = 4;
		}
		RaceCanvas.digitSprites.decodeFrames((byte)1, (byte)1);
		for (byte b2 = 0; b2 < b; ++b2)
		{
			RaceCanvas.directGraphics.drawPixels(RaceCanvas.digitSprites.tiles[0], RaceText.transparency3Bit[6], 0, RaceText.sizes3Bit[12], RaceCanvas.screenWidth / 2 - 16 + b2 * 8, 40, RaceText.sizes3Bit[12], RaceText.sizes3Bit[13], 0, 4444);
		}
		final byte b3 = (byte)(4 - b);
		RaceCanvas.digitSprites.decodeFrames((byte)2, (byte)1);
		for (byte b4 = 0; b4 < b3; ++b4)
		{
			RaceCanvas.directGraphics.drawPixels(RaceCanvas.digitSprites.tiles[0], RaceText.transparency3Bit[6], 0, RaceText.sizes3Bit[12], RaceCanvas.screenWidth / 2 + 8 - b4 * 8, 40, RaceText.sizes3Bit[12], RaceText.sizes3Bit[13], 0, 4444);
		}
	}

	/**
	 * Draws the whole results page once when the state begins and plays the result sound at frame
	 * 5.
	 */
	private void renderResults(final Graphics graphics)
	{
		if (this.stateTimer == 0)
		{
			this.drawSpriteRows(RaceCanvas.digitSprites, (short)13, (short)0, (short)0, (short)0, RaceCanvas.digitSprites.sizes[26], RaceCanvas.digitSprites.sizes[27]);
			graphics.setColor(-1);
			graphics.fillRect(49, 63, 127, 105);
			graphics.setFont(this.labelFont);
			int n8 = -16384;
			byte b = 36;
			byte b2 = 33;
			switch (RaceCanvas.gameMode)
			{
			case 0:
			{
				b2 = 31;
				this.drawResultList(graphics, (byte)0, (short)105);
				break;
			}
			case 1:
			{
				b2 = 33;
				this.drawResultList(graphics, (byte)0, (short)71);
				break;
			}
			default:
			{
				if (RaceCanvas.timeTrial == 1)
				{
					b2 = 32;
					this.drawResultList(graphics, (byte)0, (short)71);
					break;
				}
				// The first page of a championship race result lists the finish and stores car 0's
				// total for the track, which checkRecord later sums.
				if (RaceCanvas.showStandings == 0)
				{
					b2 = 33;
					this.drawResultList(graphics, (byte)0, (short)71);
					RaceCanvas.trackTimes[RaceCanvas.selectedTrack] = RaceCanvas.cars[0].totalTime;
					break;
				}
				// The second page shows standings by points under a blue band and a points column
				// heading.
				n8 = -16736001;
				b2 = 34;
				b = 37;
				this.drawResultList(graphics, (byte)1, (short)71);
				break;
			}
			}
			this.drawText(RaceText.messages[b2], 6, 6, 4);
			graphics.setColor(n8);
			graphics.fillRect(0, 24, RaceCanvas.screenWidth, 38);
			graphics.fillRect(0, 169, RaceCanvas.screenWidth, 39);
			graphics.setColor(-16777216);
			graphics.drawLine(0, 62, RaceCanvas.screenWidth, 62);
			graphics.drawLine(0, 168, RaceCanvas.screenWidth, 168);
			graphics.drawLine(48, 24, 48, RaceCanvas.screenHeight);
			graphics.drawString(RaceText.messages[10], 169, 195, 24);
			graphics.drawString(RaceText.messages[35], 61, 50, 20);
			graphics.drawString(RaceText.messages[b], 129, 50, 20);
			graphics.setClip(0, 63, 48, 105);
			this.drawSpriteRows(RaceCanvas.menuSprites, (short)0, (short)0, (short)63, (short)(15 * RaceCanvas.screenWidth + 75), (short)48, (short)105);
			graphics.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
		}
		if (this.stateTimer == 5)
		{
			playSound(RaceCanvas.resultSound, 0);
		}
	}

	/**
	 * Kind 0 lists cars in finishing order with best lap (mode 0) or total time; kind 1 lists
	 * resultOrder with points. Rows are 16 pixels apart and car 0 is drawn in red and remembered
	 * in playerRow.
	 */
	private void drawResultList(final Graphics graphics, final byte b, final short n)
	{
		for (byte b2 = 0; b2 < Car.carCount; ++b2)
		{
			byte b4;
			int n2;
			if (b == 0)
			{
				b4 = Car.startOrder[b2];
				if (RaceCanvas.gameMode == 0)
				{
					n2 = RaceCanvas.cars[b4].bestLap;
				}
				else
				{
					n2 = RaceCanvas.cars[b4].totalTime;
				}
			}
			else
			{
				b4 = Car.resultOrder[b2];
				n2 = RaceCanvas.cars[b4].points;
			}
			if (b4 == 0)
			{
				graphics.setColor(-1166558);
				this.playerRow = b2;
			}
			else
			{
				graphics.setColor(-16777216);
			}
			String str = Integer.toString(b2 + 1) + " ";
			if (RaceCanvas.gameMode == 0)
			{
				str = "";
			}
			graphics.drawString(str + RaceText.driverNames[b4], 61, n + b2 * 16, 20);
			this.drawResultEntry((short)129, (short)(n + b2 * 16), n2, graphics, b);
		}
	}

	/**
	 * The frame is drawn once; the track preview is redrawn only when redrawRequested is set by a
	 * selection change or a state change.
	 */
	private void renderTrackChoice(final Graphics graphics)
	{
		if (this.stateTimer == 0)
		{
			this.drawSpriteRows(RaceCanvas.digitSprites, (short)13, (short)0, (short)0, (short)0, RaceCanvas.digitSprites.sizes[26], RaceCanvas.digitSprites.sizes[27]);
			if (RaceCanvas.gameMode < 2)
			{
				this.drawText(RaceText.messages[14], 6, 6, 4);
			}
			else if (RaceCanvas.timeTrial == 1)
			{
				this.drawText(RaceText.messages[30], 6, 6, 4);
			}
			else
			{
				this.drawText(RaceText.messages[29], 6, 6, 4);
			}
			graphics.setColor(-1);
			graphics.fillRect(0, 24, RaceCanvas.screenWidth, RaceCanvas.screenHeight - 24);
			if (RaceCanvas.gameMode < 2)
			{
				this.drawText("^", 85, 40, 1);
				this.drawText("_", 85, 170, 1);
			}
			this.drawText(RaceText.messages[4], 174, 190, 8);
			this.drawText(RaceText.messages[15], 2, 190, 4);
		}
		if (this.redrawRequested == 1)
		{
			this.redrawRequested = 0;
			// Modes 0 and 1 preview the highlighted choice, the championship its fixed track;
			// preview frames start at 14.
			final byte b = (byte)((RaceCanvas.gameMode < 2) ? this.trackChoice : RaceCanvas.selectedTrack);
			this.drawSpriteRows(RaceCanvas.digitSprites, (short)(14 + b), (short)8, (short)50, (short)0, RaceCanvas.digitSprites.sizes[28], RaceCanvas.digitSprites.sizes[29]);
		}
	}

	/**
	 * Shows the player's final standing, a message for winning or not, and a title that blinks
	 * with a 14-frame period.
	 */
	private void renderChampionshipEnd(final Graphics graphics)
	{
		graphics.setFont(this.labelFont);
		if (this.stateTimer == 0)
		{
			graphics.setColor(-1);
			graphics.fillRect(0, 24, RaceCanvas.screenWidth, RaceCanvas.screenHeight - 24);
			this.drawSpriteRows(RaceCanvas.digitSprites, (short)13, (short)0, (short)0, (short)0, RaceCanvas.digitSprites.sizes[26], RaceCanvas.digitSprites.sizes[27]);
			this.drawText(RaceText.messages[39], 6, 6, 4);
			graphics.setColor(-16777216);
			final String s = RaceText.messages[41] + Integer.toString(this.playerRow + 1);
			graphics.drawString(s, RaceCanvas.screenWidth / 2, 64, 17);
			graphics.drawString(RaceText.messages[42], RaceCanvas.screenWidth / 2, 76, 17);
			final String s2 = (this.playerRow == 0) ? RaceText.messages[45] : RaceText.messages[44];
			graphics.drawString(RaceText.messages[43], RaceCanvas.screenWidth / 2, 90, 17);
			graphics.drawString(s2, RaceCanvas.screenWidth / 2, 102, 17);
			graphics.setColor(-11184658);
			graphics.drawString(RaceText.messages[10], RaceCanvas.screenWidth / 2, 190, 17);
		}
		if (this.stateTimer == 5)
		{
			playSound(RaceCanvas.rankSound, 0);
		}
		if (this.stateTimer % 14 < 7)
		{
			graphics.setColor(-43691);
			graphics.drawString(RaceText.messages[40], RaceCanvas.screenWidth / 2, 43, 17);
		}
		else
		{
			graphics.setColor(-1);
			graphics.fillRect(0, 40, RaceCanvas.screenWidth, 14);
		}
	}

	/**
	 * Static labels are drawn once; each frame the value column and the blinking cursors are
	 * redrawn.
	 */
	private void renderPitSettings(final Graphics graphics)
	{
		graphics.setFont(this.labelFont);
		if (this.stateTimer == 0)
		{
			graphics.setColor(-1);
			graphics.fillRect(0, 24, RaceCanvas.screenWidth, RaceCanvas.screenHeight - 24);
			this.drawSpriteRows(RaceCanvas.digitSprites, (short)13, (short)0, (short)0, (short)0, RaceCanvas.digitSprites.sizes[26], RaceCanvas.digitSprites.sizes[27]);
			this.drawText(RaceText.messages[17], 6, 6, 4);
			RaceCanvas.digitSprites.decodeFrames((byte)0, (byte)1);
			graphics.setColor(-16777216);
			graphics.drawString(RaceText.messages[18], 6, 40, 20);
			graphics.drawString(RaceText.messages[19], 6, 54, 20);
			graphics.drawString(RaceText.messages[20], 6, 68, 20);
			graphics.drawString(RaceText.messages[28], 6, 78, 20);
			graphics.setColor(-1199343);
			this.drawText("^", RaceCanvas.screenWidth / 2, 190, 1);
			this.drawText("_", RaceCanvas.screenWidth / 2, 196, 1);
			this.drawText(RaceText.messages[26], 174, 190, 8);
			this.drawText(RaceText.messages[27], 2, 190, 4);
		}
		// After a row change the panel is redrawn first, then the pixels under each new cursor are
		// saved, so the blink can restore them.
		if (this.redrawRequested == 1)
		{
			this.redrawRequested = 0;
			this.drawSpriteRows(RaceCanvas.panelSprites, (short)0, (short)6, (short)106, (short)0, RaceCanvas.panelSprites.sizes[0], RaceCanvas.panelSprites.sizes[1]);
			// Saves the background under each cursor so it can blink.
			for (byte b = 0; b < this.cursorPositions[this.optionRow][0]; ++b)
			{
				RaceCanvas.directGraphics.getPixels(RaceCanvas.flagPixels, RaceText.sizes3Bit[10] * RaceText.sizes3Bit[11] * b, RaceText.sizes3Bit[10], this.cursorPositions[this.optionRow][1 + b * 2], this.cursorPositions[this.optionRow][2 + b * 2], RaceText.sizes3Bit[10], RaceText.sizes3Bit[11], 4444);
			}
			graphics.setColor(-1);
			graphics.fillRect(118, 24, 60, 64);
		}
		graphics.setColor(-1);
		graphics.fillRect(25, 101, 127, 5);
		// Cursors blink with a 6-frame period: 3 frames sprite, 3 frames the saved background from
		// flagPixels.
		for (byte b2 = 0; b2 < this.cursorPositions[this.optionRow][0]; ++b2)
		{
			if (this.stateTimer % 6 < 3)
			{
				RaceCanvas.directGraphics.drawPixels(RaceCanvas.digitSprites.tiles[0], RaceText.transparency3Bit[5], 0, RaceText.sizes3Bit[10], this.cursorPositions[this.optionRow][1 + b2 * 2], this.cursorPositions[this.optionRow][2 + b2 * 2], RaceText.sizes3Bit[10], RaceText.sizes3Bit[11], 0, 4444);
			}
			else
			{
				RaceCanvas.directGraphics.drawPixels(RaceCanvas.flagPixels, RaceText.opaqueFlags[0], RaceText.sizes3Bit[10] * RaceText.sizes3Bit[11] * b2, RaceText.sizes3Bit[10], this.cursorPositions[this.optionRow][1 + b2 * 2], this.cursorPositions[this.optionRow][2 + b2 * 2], RaceText.sizes3Bit[10], RaceText.sizes3Bit[11], 0, 4444);
			}
		}
		graphics.setColor(-4144960);
		// Rows 0 and 1 sit 14 pixels apart from y 39; the aero row is lower, at 77.
		graphics.fillRect(118, (this.optionRow < 2) ? (39 + this.optionRow * 14) : 77, 58, 11);
		graphics.setColor(-1166558);
		graphics.drawString(RaceText.messages[21 + Car.tyreChoice], 120, 40, 20);
		graphics.drawString(RaceText.messages[24 + Car.gearChoice], 120, 54, 20);
		// Aero load 0–3 shows as 25%–100%.
		graphics.drawString(Integer.toString((Car.aeroLoad + 1) * 25) + "%", 120, 78, 20);
	}

	/**
	 * Kind 0 formats milliseconds as minutes'seconds''tenths with a zero-padded seconds field;
	 * kind 1 prints points with their suffix.
	 */
	private void drawResultEntry(final short x, final short y, final int value, final Graphics graphics, final byte kind)
	{
		if (kind == 0)
		{
			final String str = (value % 60000 < 10000) ? "0" : "";
			graphics.drawString(Integer.toString(value / 60000) + "'" + str + Integer.toString(value % 60000 / 1000) + "''" + Integer.toString(value % 1000 / 100), x, y, 20);
		}
		else
		{
			graphics.drawString(Integer.toString(value) + " " + RaceText.messages[37], x, y, 20);
		}
	}

	/**
	 * Shared by name entry (mode 3) and code entry (mode 4); static parts on frame 1, then the
	 * five character boxes every frame with the cursor box in orange.
	 */
	private void renderNameEntry(final Graphics graphics, final char[] array)
	{
		final int n = 40;
		final int n2 = 40;
		if (this.stateTimer == 1)
		{
			final int n3 = (this.screenMode == 3) ? 50 : 67;
			this.drawHeaderRow(graphics, (byte)n3, (byte)8, (byte)9);
			this.drawText(RaceText.messages[n3 + 1], RaceCanvas.screenWidth / 2, n + 20, 1);
			graphics.setColor(-33024);
			graphics.fillRect(n2, n + 55, 96, 20);
			this.drawText("<", n2 - 8, n + 56, 1);
			this.drawText(">", n2 + 103, n + 56, 1);
			this.drawText("^", RaceCanvas.screenWidth / 2, n + 38, 1);
			this.drawText("_", RaceCanvas.screenWidth / 2, n + 76, 1);
			this.drawText(RaceText.messages[69], RaceCanvas.screenWidth / 2, n + 98, 1);
			this.drawText(RaceText.messages[70], RaceCanvas.screenWidth / 2, n + 110, 1);
			this.drawText(RaceText.messages[71], RaceCanvas.screenWidth / 2, n + 122, 1);
		}
		else if (this.stateTimer >= 1)
		{
			for (int i = 0; i < 5; ++i)
			{
				int n4 = -11184811;
				if (i == RaceCanvas.nameCursor)
				{
					n4 = -33024;
				}
				graphics.setColor(n4);
				graphics.fillRect(n2 + 1 + i * 19, n + 56, 18, 18);
				this.drawText(new String(array, i, 1), n2 + 6 + i * 19, n + 58, 4);
			}
		}
		// During code entry it also shows the login progress or failure text.
		if (this.screenMode == 4)
		{
			if (RaceCanvas.onlineStatus == 2)
			{
				this.drawHeaderRow(graphics, (byte)11, (byte)8, (byte)8);
				this.drawText(RaceText.messages[56], RaceCanvas.screenWidth / 2, 140, 1);
			}
			else if (RaceCanvas.onlineStatus == 3)
			{
				this.drawHeaderRow(graphics, (byte)11, (byte)48, (byte)49);
				this.drawText(RaceText.messages[57], RaceCanvas.screenWidth / 2, 110, 1);
				this.drawText(RaceText.messages[73], RaceCanvas.screenWidth / 2, 140, 1);
			}
		}
	}

	/**
	 * Runs every frame on the submission screen. It acts only in statuses 0, 2, 3 and 6, so it
	 * does nothing while a result is shown (5). The network calls block the game thread, so a
	 * repaint is forced before and after each one to show progress.
	 */
	private void trySubmitScore()
	{
		RaceCanvas.submitDone = 0;
		if (RaceCanvas.onlineStatus != 0 && RaceCanvas.onlineStatus != 2 && RaceCanvas.onlineStatus != 3 && RaceCanvas.onlineStatus != 6)
		{
			return;
		}
		// Status 2 means a login has just succeeded, so the score is sent without waiting for a
		// key.
		if (this.softKey == -6 || this.softKey == -5 || RaceCanvas.onlineStatus == 2)
		{
			this.softKey = 0;
			if (RaceCanvas.onlineStatus == 3)
			{
				this.showNameEntry();
				return;
			}
			if (RaceCanvas.onlineStatus == 6)
			{
				RaceCanvas.onlineStatus = 0;
			}
			try
			{
				RaceCanvas.onlineStatus = 1;
				this.repaint();
				this.serviceRepaints();
				RaceCanvas.scoreRecord = this.sendScore(RaceCanvas.currentScore);
				// After a successful post the local best becomes this score, so the next result
				// only offers a submission if it is higher.
				MainClass.bestScore = RaceCanvas.currentScore;
				MainClass.midlet.saveScores((byte)0);
				RaceCanvas.onlineStatus = 5;
				this.repaint();
				this.serviceRepaints();
				this.busyWait(10000000);
			}
			catch (Exception ex)
			{
				final String message = ex.getMessage();
				// An unregistered player is sent to name entry to log in; any other failure shows
				// status 6 and waits for a key to retry.
				if (message == null || !message.equals("User Not Registered"))
				{
					RaceCanvas.onlineStatus = 6;
					this.repaint();
					this.serviceRepaints();
				}
				else
				{
					this.showNameEntry();
				}
				return;
			}
			// After submission or skipping, a beaten record is shown first; otherwise it returns
			// to the menu.
			if (this.recordBeaten)
			{
				this.showRecords((byte)0);
			}
			else
			{
				this.screenMode = 1;
				this.setGameState((byte)1);
			}
		}
		else if (this.softKey == -7)
		{
			this.softKey = 0;
			if (this.recordBeaten)
			{
				this.showRecords((byte)0);
			}
			else
			{
				this.screenMode = 1;
				this.setGameState((byte)1);
			}
		}
	}

	// Spins for the given number of iterations.
	private void busyWait(final int n)
	{
		// The count below took seconds on the phone; hold the same pause on a fast host.
		try { Thread.sleep(n / 3000); } catch (InterruptedException e) { }
		for (int i = 0; i < n; ++i)
		{
		}
	}

	/**
	 * Edits the name or code characters and confirms them; confirming the code logs in
	 * synchronously.
	 */
	private void updateNameEntry()
	{
		if (this.softKey == -7 || this.softKey == -5 || this.softKey == -6)
		{
			this.softKey = 0;
			// Confirming the name stores it and moves on to the code screen.
			if (this.screenMode == 3)
			{
				RaceCanvas.playerName = new String(RaceCanvas.nameLetters);
				this.showCodeEntry();
			}
			else
			{
				RaceCanvas.playerCode = new String(RaceCanvas.scoreDigits);
				try
				{
					RaceCanvas.onlineStatus = 2;
					this.repaint();
					this.serviceRepaints();
					this.busyWait(600000);
					this.login(RaceCanvas.playerName, RaceCanvas.playerCode);
					// On success the status stays at 2 and the submission screen returns, where
					// trySubmitScore sends the score on the next frame.
					this.screenMode = 5;
					this.setGameState((byte)1);
					RaceCanvas.submitDone = 1;
				}
				catch (Exception ex)
				{
					RaceCanvas.onlineStatus = 3;
					this.repaint();
					this.serviceRepaints();
				}
			}
		}
		else if (RaceCanvas.keyCode == 52)
		{
			RaceCanvas.keyCode = 0;
			if (--RaceCanvas.nameCursor < 0)
			{
				RaceCanvas.nameCursor = 4;
			}
		}
		else if (RaceCanvas.keyCode == 54)
		{
			RaceCanvas.keyCode = 0;
			if (++RaceCanvas.nameCursor > 4)
			{
				RaceCanvas.nameCursor = 0;
			}
		}
		else if (RaceCanvas.keyCode == 50)
		{
			RaceCanvas.keyCode = 0;
			if (this.screenMode == 3)
			{
				// Down steps backward round the 36-character ring: 'A' - 1 wraps to '9', '0' - 1
				// wraps to 'Z'.
				--RaceCanvas.nameLetters[RaceCanvas.nameCursor];
				if (RaceCanvas.nameLetters[RaceCanvas.nameCursor] == '@')
				{
					RaceCanvas.nameLetters[RaceCanvas.nameCursor] = '9';
				}
				else if (RaceCanvas.nameLetters[RaceCanvas.nameCursor] == '/')
				{
					RaceCanvas.nameLetters[RaceCanvas.nameCursor] = 'Z';
				}
			}
			else
			{
				--RaceCanvas.scoreDigits[RaceCanvas.nameCursor];
				if (RaceCanvas.scoreDigits[RaceCanvas.nameCursor] == '@')
				{
					RaceCanvas.scoreDigits[RaceCanvas.nameCursor] = '9';
				}
				else if (RaceCanvas.scoreDigits[RaceCanvas.nameCursor] == '/')
				{
					RaceCanvas.scoreDigits[RaceCanvas.nameCursor] = 'Z';
				}
			}
		}
		else if (RaceCanvas.keyCode == 56)
		{
			RaceCanvas.keyCode = 0;
			if (this.screenMode == 3)
			{
				// Up steps forward: 'Z' + 1 wraps to '0', '9' + 1 wraps to 'A'.
				++RaceCanvas.nameLetters[RaceCanvas.nameCursor];
				if (RaceCanvas.nameLetters[RaceCanvas.nameCursor] == '[')
				{
					RaceCanvas.nameLetters[RaceCanvas.nameCursor] = '0';
				}
				else if (RaceCanvas.nameLetters[RaceCanvas.nameCursor] == ':')
				{
					RaceCanvas.nameLetters[RaceCanvas.nameCursor] = 'A';
				}
			}
			else
			{
				++RaceCanvas.scoreDigits[RaceCanvas.nameCursor];
				if (RaceCanvas.scoreDigits[RaceCanvas.nameCursor] == '[')
				{
					RaceCanvas.scoreDigits[RaceCanvas.nameCursor] = '0';
				}
				else if (RaceCanvas.scoreDigits[RaceCanvas.nameCursor] == ':')
				{
					RaceCanvas.scoreDigits[RaceCanvas.nameCursor] = 'A';
				}
			}
		}
	}

	/**
	 * Frame 1 draws the panel with the score; each frame then overlays the text for the current
	 * onlineStatus.
	 */
	private void renderOnlineStatus(final Graphics graphics)
	{
		if (this.stateTimer == 1)
		{
			this.drawHeaderRow(graphics, (byte)11, (byte)48, (byte)49);
			this.drawText(RaceText.messages[59], RaceCanvas.screenWidth / 2, 120, 1);
			this.drawText(RaceText.messages[60], RaceCanvas.screenWidth / 2, 134, 1);
			this.drawText(RaceText.messages[72], RaceCanvas.screenWidth / 2, 160, 1);
			this.drawText(RaceText.messages[62], RaceCanvas.screenWidth / 2, 60, 1);
			this.drawText(Integer.toString(RaceCanvas.currentScore), RaceCanvas.screenWidth / 2, 80, 1);
		}
		if (RaceCanvas.onlineStatus == 1)
		{
			this.drawHeaderRow(graphics, (byte)11, (byte)8, (byte)8);
			this.drawText(RaceText.messages[55], RaceCanvas.screenWidth / 2, 140, 1);
		}
		else if (RaceCanvas.onlineStatus == 2)
		{
			this.drawHeaderRow(graphics, (byte)11, (byte)8, (byte)8);
			this.drawText(RaceText.messages[56], RaceCanvas.screenWidth / 2, 140, 1);
		}
		else if (RaceCanvas.onlineStatus == 3)
		{
			this.drawHeaderRow(graphics, (byte)11, (byte)48, (byte)49);
			this.drawText(RaceText.messages[57], RaceCanvas.screenWidth / 2, 110, 1);
			this.drawText(RaceText.messages[73], RaceCanvas.screenWidth / 2, 140, 1);
		}
		else if (RaceCanvas.onlineStatus == 4)
		{
			this.drawHeaderRow(graphics, (byte)11, (byte)8, (byte)8);
			this.drawText(RaceText.messages[58], RaceCanvas.screenWidth / 2, 140, 1);
		}
		else if (RaceCanvas.onlineStatus == 5)
		{
			this.drawHeaderRow(graphics, (byte)11, (byte)8, (byte)8);
			this.drawText(RaceText.messages[74], RaceCanvas.screenWidth / 2, 60, 1);
			this.drawText(RaceText.messages[75] + this.extractValue(RaceCanvas.scoreRecord, "user_rank"), RaceCanvas.screenWidth / 2, 110, 1);
			this.drawText(RaceText.messages[76], RaceCanvas.screenWidth / 2, 130, 1);
			this.drawText(this.extractValue(RaceCanvas.scoreRecord, "high_score"), RaceCanvas.screenWidth / 2, 150, 1);
		}
		else if (RaceCanvas.onlineStatus == 6)
		{
			this.drawHeaderRow(graphics, (byte)11, (byte)48, (byte)49);
			this.drawText(RaceText.messages[66], RaceCanvas.screenWidth / 2, 110, 1);
			this.drawText(RaceText.messages[73], RaceCanvas.screenWidth / 2, 140, 1);
		}
	}

	// Posts the fields as "key: value" lines; starts a new session when the server drops the old one.
	private Object postRequest(final Hashtable hashtable) throws Exception
	{
		// The C field asks for a new session (NH) or continues one (NS).
		if (this.sessionId != null)
		{
			hashtable.put("C", "NS");
		}
		else
		{
			hashtable.put("C", "NH");
		}
		while (true)
		{
			HttpConnection connection = null;
			InputStream inputStream = null;
			OutputStream outputStream = null;
			Object o = null;
			try
			{
				if (this.sessionId == null)
				{
					// Without a session the U and P fields are sent as the literal text "null".
					connection = (HttpConnection)Connector.open(new StringBuffer().append("http://").append(this.serverAddress).toString());
					hashtable.put("U", "null");
					hashtable.put("P", "null");
				}
				else
				{
					connection = (HttpConnection)Connector.open(new StringBuffer().append("http://").append(this.serverAddress).append(";jsessionid=").append(this.sessionId).toString());
				}
				connection.setRequestMethod("POST");
				connection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
				final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				final Enumeration keys = hashtable.keys();
				while (keys.hasMoreElements())
				{
					final String str = (String)keys.nextElement();
					// The body is one "key: value" line per entry in Hashtable order, ended by an
					// empty line.
					byteArrayOutputStream.write(new StringBuffer().append(str).append(": ").append(hashtable.get(str)).append("\n").toString().getBytes());
				}
				byteArrayOutputStream.write("\n".getBytes());
				final byte[] byteArray = byteArrayOutputStream.toByteArray();
				connection.setRequestProperty("Content-Length", Integer.toString(byteArray.length));
				outputStream = ((OutputConnection)connection).openOutputStream();
				outputStream.write(byteArray);
				outputStream.close();
				// Any status other than 200 becomes an IOException carrying the server's message.
				if (connection.getResponseCode() != 200)
				{
					throw new IOException(connection.getResponseMessage());
				}
				inputStream = ((InputConnection)connection).openInputStream();
				final ByteArrayOutputStream byteArrayOutputStream2 = new ByteArrayOutputStream();
				final byte[] array = new byte[1024];
				for (int read = 0; (read = inputStream.read(array)) != -1; byteArrayOutputStream2.write(array, 0, read)) {}
				final byte[] byteArray2 = byteArrayOutputStream2.toByteArray();
				// The reply is prefixed with "10000;" so extractValue's ";key=" search also
				// matches the reply's first field.
				o = new StringBuffer().append("10000;").append(new String(byteArray2)).toString();
			}
			finally
			{
				if (outputStream != null)
				{
					outputStream.close();
				}
				if (inputStream != null)
				{
					inputStream.close();
				}
				if (connection != null)
				{
					connection.close();
				}
			}
			if (this.sessionId == null)
			{
				if (!this.checkResponse(o))
				{
					continue;
				}
				// A new session's id comes from the S field of the reply.
				this.sessionId = this.extractValue(o, "S");
				return o;
			}
			else
			{
				if ("NS".equals(this.extractValue(o, "PEC_ERC")))
				{
					hashtable.put("C", "NH");
					this.sessionId = null;
					continue;
				}
				return o;
			}
		}
	}

	/**
	 * Returns the trimmed text between ";key=" and the next ';', or null when the key is absent.
	 * Example reply "10000;S=ab12;u=5;" with key "S" gives "ab12".
	 */
	private String extractValue(final Object o, final String str)
	{
		final String string = o.toString();
		final String string2 = ";" + str + "=";
		final int n = string.indexOf(string2);
		if (n == -1)
		{
			return null;
		}
		final int index = string.indexOf(";", n + string2.length());
		return string.substring(n + string2.length(), index).trim();
	}

	/**
	 * Turns a "User Not Registered" message or any PEC_ERR field into an exception whose message
	 * callers inspect.
	 */
	private boolean checkResponse(final Object o) throws Exception
	{
		final String value = this.extractValue(o, "message");
		if (value != null && value.equals("User Not Registered"))
		{
			throw new Exception(value);
		}
		final String value2 = this.extractValue(o, "PEC_ERR");
		if (value2 != null)
		{
			throw new Exception(value2);
		}
		return true;
	}

	/**
	 * Posts the name and code with the action code and returns the u field; a reply without it
	 * throws, which updateNameEntry treats as a failed login.
	 */
	private String login(final String s, final String s2) throws Exception
	{
		final Hashtable hashtable = new Hashtable();
		hashtable.put("U_u", s);
		hashtable.put("U_p", s2);
		hashtable.put("A", this.actionCode);
		final String value = this.extractValue(this.postRequest(hashtable), "u");
		if (value == null)
		{
			throw new Exception();
		}
		return value;
	}

	/**
	 * Posts the score as "N:" plus the number, asking the server to create the player if needed.
	 */
	private Object sendScore(final int n) throws Exception
	{
		final Hashtable hashtable = new Hashtable();
		hashtable.put("U_score", new StringBuffer().append("N:").append(Integer.toString(n)).toString());
		hashtable.put("U_command", "SCOREH");
		hashtable.put("A", this.appId);
		hashtable.put("U_G_CREATEPLAYER", "true");
		return this.postRequest(hashtable);
	}

	/**
	 * Exchanges front and back map buffers so the frame just drawn becomes the source for the next
	 * scroll.
	 */
	private void swapBuffers()
	{
		final Graphics mapGraphics = RaceCanvas.mapGraphics;
		RaceCanvas.mapGraphics = RaceCanvas.mapGraphicsBack;
		RaceCanvas.mapGraphicsBack = mapGraphics;
		final Image mapImage = RaceCanvas.mapImage;
		RaceCanvas.mapImage = RaceCanvas.mapImageBack;
		RaceCanvas.mapImageBack = mapImage;
		final DirectGraphics mapDirect = RaceCanvas.mapDirect;
		RaceCanvas.mapDirect = RaceCanvas.mapDirectBack;
		RaceCanvas.mapDirectBack = mapDirect;
	}

	private void drawTrack(final Graphics graphics)
	{
		this.wrappedX = RaceCanvas.cameraX;
		this.wrappedY = RaceCanvas.cameraY;
		// Reduces the camera into the 1536 × 3072 world; a negative value is corrected by a single
		// period only.
		if (this.wrappedX >= 1536)
		{
			this.wrappedX -= 1536 * (this.wrappedX / 1536);
		}
		else if (this.wrappedX < 0)
		{
			this.wrappedX += 1536;
		}
		if (this.wrappedY >= 3072)
		{
			this.wrappedY -= 3072 * (this.wrappedY / 3072);
		}
		else if (this.wrappedY < 0)
		{
			this.wrappedY += 3072;
		}
		// A full redraw paints 15 × 15 tiles of 12 pixels (180 pixels) from the tile-aligned
		// corner, starting up to 11 pixels off-screen. Example wrappedX 100: tiles from x 96,
		// drawn from -4.
		if (RaceCanvas.redrawAll)
		{
			RaceCanvas.mapGraphics = RaceCanvas.bufferGraphicsA;
			RaceCanvas.mapGraphicsBack = RaceCanvas.bufferGraphicsB;
			RaceCanvas.mapDirect = RaceCanvas.bufferDirectA;
			RaceCanvas.mapDirectBack = RaceCanvas.bufferDirectB;
			RaceCanvas.mapImage = RaceCanvas.trackImageA;
			RaceCanvas.mapImageBack = RaceCanvas.trackImageB;
			this.drawTileMap(this.wrappedX - this.wrappedX % 12, this.wrappedY - this.wrappedY % 12, 15, 15, -this.wrappedX % 12, -this.wrappedY % 12, graphics);
			graphics.drawImage(RaceCanvas.mapImage, 4, 40, 20);
			this.swapBuffers();
			RaceCanvas.redrawAll = false;
		}
		else
		{
			// Scrolls the previous frame and redraws only the uncovered tile strips.
			this.maxOffsetY = 168 - Math.abs(this.cameraDeltaY);
			this.maxOffsetX = 168 - Math.abs(this.cameraDeltaX);
			// A zero delta takes the left and up path, whose strips then cover only the partial
			// tile at the edge.
			if (this.cameraDeltaX <= 0)
			{
				this.prepareColumnTilesLeft();
				if (this.cameraDeltaY <= 0)
				{
					this.prepareRowTilesUp();
					this.drawMapBackBuffer();
					this.drawTileMapColumns(this.tileStartX, this.tileStartY, this.tileCountX, 15, this.tileOffsetX, this.tileOffsetY, graphics);
					this.drawTileMap(addWrapped1536(this.tileStartX, this.tileCountX * 12), this.tileStartY, 15 - this.tileCountX, this.tileCountY, this.tileOffsetX + this.tileCountX * 12, this.tileOffsetY, graphics);
					Car.laySkidMarks();
				}
				else if (this.cameraDeltaY > 0)
				{
					this.prepareRowTilesDown();
					this.drawMapBackBuffer();
					this.drawTileMapColumns(this.tileStartX, this.wrappedY - this.wrappedY % 12, this.tileCountX, 15, this.tileOffsetX, -this.wrappedY % 12, graphics);
					this.drawTileMap(addWrapped1536(this.tileStartX, this.tileCountX * 12), this.tileStartY, 15 - this.tileCountX, this.tileCountY, this.tileOffsetX + this.tileCountX * 12, this.tileOffsetY, graphics);
					Car.laySkidMarks();
				}
				else
				{
					this.spriteOffsetY = 0;
					this.drawMapBackBuffer();
					this.drawTileMapColumns(this.tileStartX, this.wrappedY - this.wrappedY % 12, this.tileCountX, 15, this.tileOffsetX, -this.wrappedY % 12, graphics);
					Car.laySkidMarks();
				}
			}
			else if (this.cameraDeltaX > 0)
			{
				this.prepareColumnTilesRight();
				if (this.cameraDeltaY < 0)
				{
					this.prepareRowTilesUp();
					this.drawMapBackBuffer();
					this.drawTileMapColumns(this.tileStartX, this.tileStartY, this.tileCountX, 15, this.tileOffsetX, this.tileOffsetY, graphics);
					this.drawTileMap(this.wrappedX - this.wrappedX % 12, this.tileStartY, 15 - this.tileCountX, this.tileCountY, -this.wrappedX % 12, this.tileOffsetY, graphics);
					Car.laySkidMarks();
				}
				else if (this.cameraDeltaY > 0)
				{
					this.prepareRowTilesDown();
					this.drawMapBackBuffer();
					this.drawTileMapColumns(this.tileStartX, this.wrappedY - this.wrappedY % 12, this.tileCountX, 15, this.tileOffsetX, -this.wrappedY % 12, graphics);
					this.drawTileMap(this.wrappedX - this.wrappedX % 12, this.tileStartY, 15 - this.tileCountX, this.tileCountY, -this.wrappedX % 12, this.tileOffsetY, graphics);
					Car.laySkidMarks();
				}
				else
				{
					this.spriteOffsetY = 0;
					this.drawMapBackBuffer();
					this.drawTileMapColumns(this.tileStartX, this.wrappedY - this.wrappedY % 12, this.tileCountX, 15, this.tileOffsetX, -this.wrappedY % 12, graphics);
					Car.laySkidMarks();
				}
			}
			else if (this.cameraDeltaY < 0)
			{
				this.prepareRowTilesUp();
				this.spriteOffsetX = 0;
				this.drawMapBackBuffer();
				this.drawTileMap(this.wrappedX - this.wrappedX % 12, this.tileStartY, 15, this.tileCountY, -this.wrappedX % 12, this.tileOffsetY, graphics);
				Car.laySkidMarks();
			}
			else if (this.cameraDeltaY > 0)
			{
				this.prepareRowTilesDown();
				this.spriteOffsetX = 0;
				this.drawMapBackBuffer();
				this.drawTileMap(this.wrappedX - this.wrappedX % 12, this.tileStartY, 15, this.tileCountY, -this.wrappedX % 12, this.tileOffsetY, graphics);
				Car.laySkidMarks();
			}
			graphics.setClip(4, 40, 168, 168);
			graphics.drawImage(RaceCanvas.mapImage, 4, 40, 20);
			this.swapBuffers();
			graphics.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
		}
	}

	/**
	 * For a scroll left or none, the exposed strip is on the left. Example wrappedX 100, delta -5:
	 * offset -4, count (4 + 5 + 11) / 12 = 1 column, world x 96.
	 */
	private void prepareColumnTilesLeft()
	{
		this.spriteOffsetX = -this.cameraDeltaX;
		this.tileOffsetX = -this.wrappedX % 12;
		this.tileCountX = (-this.tileOffsetX - this.cameraDeltaX + 11) / 12;
		this.tileStartX = subtractWrapped1536(this.wrappedX, -this.tileOffsetX);
	}

	/**
	 * For a scroll right, the exposed strip starts at 168 - delta, rounded down to a tile
	 * boundary. Example wrappedX 100, delta 5: n = 8, offset 8 + 155 / 12 × 12 = 152, two columns
	 * from world x 252.
	 */
	private void prepareColumnTilesRight()
	{
		this.spriteOffsetX = -this.cameraDeltaX;
		final int n = 12 - this.wrappedX % 12;
		this.tileOffsetX = n + (this.maxOffsetX - n) / 12 * 12;
		this.tileCountX = (168 - this.tileOffsetX + 11) / 12;
		this.tileStartX = addWrapped1536(this.wrappedX, this.tileOffsetX);
	}

	/**
	 * Same as the left case along Y: tile rows covering the strip exposed at the top.
	 */
	private void prepareRowTilesUp()
	{
		this.spriteOffsetY = -this.cameraDeltaY;
		this.tileOffsetY = -this.wrappedY % 12;
		this.tileCountY = (-this.tileOffsetY - this.cameraDeltaY + 11) / 12;
		this.tileStartY = addWrapped3072(this.wrappedY, this.tileOffsetY);
	}

	/**
	 * Same as the right case along Y: tile rows from the last boundary before 168 - delta to the
	 * bottom.
	 */
	private void prepareRowTilesDown()
	{
		this.spriteOffsetY = -this.cameraDeltaY;
		final int n = 12 - this.wrappedY % 12;
		this.tileOffsetY = n + (this.maxOffsetY - n) / 12 * 12;
		this.tileCountY = (168 - this.tileOffsetY + 11) / 12;
		this.tileStartY = addWrapped3072(this.wrappedY, this.tileOffsetY);
	}

	/**
	 * Copies the previous frame shifted against the camera motion; the strips drawn afterwards
	 * cover what the shift exposed.
	 */
	private void drawMapBackBuffer()
	{
		RaceCanvas.mapGraphics.drawImage(RaceCanvas.mapImageBack, this.spriteOffsetX, this.spriteOffsetY, 20);
	}

	/**
	 * Draws a rectangle of tiles row by row: y / 48 picks the map row, and the row inside the
	 * block (times 4) picks the block entry. Tiles under 64 are images drawn with the block's
	 * transform; higher ones are raw pixel tiles. World coordinates wrap at 1536 and 3072.
	 */
	private void drawTileMap(final int tileX, final int tileY, final int columns, final int rows, final int screenX, final int screenY, final Graphics graphics)
	{
		int x = tileX;
		int y = tileY;
		int drawX = screenX;
		int drawY = screenY;
		for (int i = 0; i < rows; ++i)
		{
			final int rowStartX = x;
			final int rowStartDrawX = drawX;
			final int cell = y / 48;
			final int blockRow = y % 48 / 12 * 4;
			for (int j = 0; j < columns; ++j)
			{
				final int tile = this.lookupBlockValue(x, blockRow, this.lookupTileA(x, cell));
				if (tile < 64)
				{
					RaceCanvas.mapDirect.drawImage(RaceCanvas.charSprites.images[tile], drawX, drawY, 0, RaceCanvas.rotationAngles[this.tileAttr]);
				}
				else
				{
					RaceCanvas.mapDirect.drawPixels(RaceCanvas.charSpritesHigh.tiles[tile - 64], false, 0, 12, drawX, drawY, 12, 12, RaceCanvas.rotationAngles[this.tileAttr], 4444);
				}
				drawX += 12;
				x = addWrapped1536(x, 12);
			}
			drawY += 12;
			y = addWrapped3072(y, 12);
			drawX = rowStartDrawX;
			x = rowStartX;
		}
	}

	/**
	 * The same drawing column by column, so vertical strips look up the map column only once per
	 * column.
	 */
	private void drawTileMapColumns(final int tileX, final int tileY, final int columns, final int rows, final int screenX, final int screenY, final Graphics graphics)
	{
		int x = tileX;
		int y = tileY;
		int drawX = screenX;
		int drawY = screenY;
		for (int i = 0; i < columns; ++i)
		{
			final int columnStartY = y;
			final int columnStartDrawY = drawY;
			final int cell = x / 48;
			final int blockColumn = x % 48 / 12;
			for (int j = 0; j < rows; ++j)
			{
				final int tile = this.lookupBlockValueB(blockColumn, y, this.lookupTileB(cell, y));
				if (tile < 64)
				{
					RaceCanvas.mapDirect.drawImage(RaceCanvas.charSprites.images[tile], drawX, drawY, 0, RaceCanvas.rotationAngles[this.tileAttr]);
				}
				else
				{
					RaceCanvas.mapDirect.drawPixels(RaceCanvas.charSpritesHigh.tiles[tile - 64], false, 0, 12, drawX, drawY, 12, 12, RaceCanvas.rotationAngles[this.tileAttr], 4444);
				}
				drawY += 12;
				y = addWrapped3072(y, 12);
			}
			drawX += 12;
			x = addWrapped1536(x, 12);
			drawY = columnStartDrawY;
			y = columnStartY;
		}
	}

	/**
	 * Map entry for pixel x and map row: the signed byte is made unsigned, then mapped through the
	 * track's 256-entry table. Example x 100, row 2: byte index track × 2048 + 66.
	 */
	private int lookupTileA(final int n, final int n2)
	{
		int n3 = RaceCanvas.trackBytes[RaceCanvas.selectedTrack * 32 * 64 + (n2 * 32 + n / 48)];
		if (n3 < 0)
		{
			n3 += 256;
		}
		return RaceCanvas.trackTable[RaceCanvas.selectedTrack * 256 + n3];
	}

	/**
	 * As lookupTileA, with the map column given directly and the row taken from pixel y.
	 */
	private int lookupTileB(final int n, final int n2)
	{
		int n3 = RaceCanvas.trackBytes[RaceCanvas.selectedTrack * 32 * 64 + (n2 / 48 * 32 + n)];
		if (n3 < 0)
		{
			n3 += 256;
		}
		return RaceCanvas.trackTable[RaceCanvas.selectedTrack * 256 + n3];
	}

	// The low three bits of a block entry select the tile transform, the rest the tile index.
	private int lookupBlockValue(final int n, final int n2, final int n3)
	{
		// Entry address: block × 16 + tile row × 4 + tile column. Example entry 3872: shifted
		// right by 5 gives 121, so transform 1 and tile 15.
		final int n4 = n % 48 / 12;
		final short s = (short)(RaceCanvas.blockData[n3 * 4 * 4 + n2 + n4] >> 5);
		this.tileAttr = (byte)(s & 7);
		return (short)(s >> 3) & 0xff;
	}

	private int lookupBlockValueB(final int n, final int n2, final int n3)
	{
		final int n4 = n2 % 48 / 12 * 4;
		final short s = (short)(RaceCanvas.blockData[n3 * 4 * 4 + n4 + n] >> 5);
		this.tileAttr = (byte)(s & 7);
		return (short)(s >> 3) & 0xff;
	}

	/**
	 * These wrap by a single period, so arguments must keep the result within one world width or
	 * height.
	 */
	public static int addWrapped1536(final int n, final int n2)
	{
		int n3 = n + n2;
		if (n3 >= 1536)
		{
			n3 -= 1536;
		}
		return n3;
	}

	public static int subtractWrapped1536(final int n, final int n2)
	{
		int n3 = n - n2;
		if (n3 < 0)
		{
			n3 += 1536;
		}
		return n3;
	}

	public static int addWrapped3072(final int n, final int n2)
	{
		int n3 = n + n2;
		if (n3 >= 3072)
		{
			n3 -= 3072;
		}
		return n3;
	}

	public static int subtractWrapped3072(final int n, final int n2)
	{
		int n3 = n - n2;
		if (n3 < 0)
		{
			n3 += 3072;
		}
		return n3;
	}

	/**
	 * Enters a state: 127 picks the follower of the current state, anything else is entered
	 * directly. The timer restarts at 0 so the new screen's one-time drawing runs.
	 */
	private void setGameState(final byte gameState)
	{
		System.gc();
		this.stateTimer = 0;
		if (gameState != 127)
		{
			this.gameState = gameState;
		}
		else if (this.gameState == 7)
		{
			this.gameState = 2;
		}
		else if (this.gameState == 2)
		{
			this.gameState = 1;
			this.screenMode = 1;
		}
		else if (this.gameState == 1)
		{
			if (RaceCanvas.introSound != null)
			{
				RaceCanvas.introSound.stop();
				RaceCanvas.introSound = null;
			}
			this.redrawRequested = 1;
			this.gameState = 3;
		}
		else if (this.gameState == 3)
		{
			// Mode 1 and championship races go straight to racing; single runs and qualifying
			// visit the pit settings first.
			if (RaceCanvas.gameMode == 1 || RaceCanvas.timeTrial != 1)
			{
				this.setupRace();
				this.gameState = 4;
			}
			else
			{
				this.redrawRequested = 1;
				this.gameState = 5;
			}
		}
		else if (this.gameState == 5)
		{
			this.setupRace();
			this.gameState = 4;
		}
		else if (this.gameState == 9)
		{
			this.screenMode = 1;
			RaceCanvas.resultSound.stop();
			// After results: mode 0 returns to the menu; mode 1 checks records and may offer
			// submission or show records; the championship goes qualifying → race result →
			// standings → next track, ending after the fourth track.
			if (RaceCanvas.gameMode == 0)
			{
				this.gameState = 1;
			}
			else if (RaceCanvas.gameMode == 1)
			{
				this.gameState = 1;
				this.recordBeaten = this.checkRecord();
				if (RaceCanvas.currentScore > MainClass.bestScore)
				{
					this.stateTimer = 0;
					RaceCanvas.onlineStatus = 0;
					this.screenMode = 5;
				}
				else if (this.recordBeaten)
				{
					this.showRecords((byte)0);
				}
			}
			else if (RaceCanvas.gameMode == 2)
			{
				if (RaceCanvas.timeTrial == 1)
				{
					RaceCanvas.timeTrial = 0;
					RaceCanvas.showStandings = 0;
					this.redrawRequested = 1;
					this.gameState = 3;
				}
				else if (RaceCanvas.showStandings == 0)
				{
					RaceCanvas.showStandings = 1;
				}
				else
				{
					final byte selectedTrack = (byte)(RaceCanvas.selectedTrack + 1);
					RaceCanvas.selectedTrack = selectedTrack;
					if (selectedTrack == 4)
					{
						this.stateTimer = 0;
						this.gameState = 8;
					}
					else
					{
						RaceCanvas.timeTrial = 1;
						this.redrawRequested = 1;
						this.gameState = 3;
					}
				}
			}
		}
		else if (this.gameState == 8)
		{
			this.gameState = 1;
			this.screenMode = 1;
			RaceCanvas.rankSound.stop();
			this.recordBeaten = this.checkRecord();
			if (RaceCanvas.currentScore > MainClass.bestScore)
			{
				this.stateTimer = 0;
				RaceCanvas.onlineStatus = 0;
				this.screenMode = 5;
			}
			else if (this.recordBeaten)
			{
				this.showRecords((byte)0);
			}
		}
		// Entering loading drops the title sound and sprites before loading the menu backdrop,
		// then arms five load steps.
		if (this.gameState == 2)
		{
			RaceCanvas.titleSound.stop();
			RaceCanvas.titleSound = null;
			RaceCanvas.titleSprites = null;
			System.gc();
			RaceCanvas.menuSprites = new SpriteSheet(null, "/f1/Resources/alonso_scr.bin", (short)1, (short)0, RaceText.backdropPalette, RaceText.opaqueFlags, (byte)11, RaceText.backdropSize);
			this.loadStep = 5;
		}
		else if (this.gameState == 1 && this.screenMode == 1)
		{
			this.setMenu((byte)0, RaceText.menuDefaults[0]);
		}
	}

	/**
	 * Records are kept per lap setting: (lapCount >> 1) - 1 maps 3, 5, 7 laps to rows 0, 1, 2. A
	 * lower time replaces the record and marks the row; any change is saved.
	 */
	private boolean checkRecord()
	{
		boolean b = false;
		if (RaceCanvas.gameMode != 1)
		{
			// Outside mode 1 the four track times are summed into slot 4 and all five are
			// compared; the score rates the sum against the total record, multiplied by 6/5.
			RaceCanvas.trackTimes[4] = 0;
			for (byte b2 = 0; b2 < 5; ++b2)
			{
				if (b2 < 4)
				{
					RaceCanvas.trackTimes[4] += RaceCanvas.trackTimes[b2];
				}
				if (RaceCanvas.trackTimes[b2] < MainClass.scores[(MainClass.midlet.lapCount >> 1) - 1][b2])
				{
					b = true;
					MainClass.scores[(MainClass.midlet.lapCount >> 1) - 1][b2] = RaceCanvas.trackTimes[b2];
					RaceCanvas.newRecordFlags[b2] = 1;
				}
			}
			RaceCanvas.currentScore = computeRating(RaceCanvas.trackTimes[4], RaceText.defaultRecords[4] * MainClass.midlet.lapCount) * 6 / 5;
		}
		else
		{
			if (RaceCanvas.cars[0].totalTime < MainClass.scores[(MainClass.midlet.lapCount >> 1) - 1][RaceCanvas.selectedTrack])
			{
				b = true;
				MainClass.scores[(MainClass.midlet.lapCount >> 1) - 1][RaceCanvas.selectedTrack] = RaceCanvas.cars[0].totalTime;
				RaceCanvas.newRecordFlags[RaceCanvas.selectedTrack] = 1;
			}
			RaceCanvas.currentScore = computeRating(RaceCanvas.cars[0].totalTime, RaceText.defaultRecords[RaceCanvas.selectedTrack] * MainClass.midlet.lapCount);
		}
		if (b)
		{
			MainClass.midlet.saveScores((byte)0);
		}
		return b;
	}

	/**
	 * Step 5 loads nothing, so the first frame shows the empty bar; steps 4 to 1 each load one
	 * group of resources.
	 */
	private void loadNextStage()
	{
		if (this.loadStep == 4)
		{
			this.loadCharacterSprites();
		}
		else if (this.loadStep == 3)
		{
			this.loadBlockData();
			RaceCanvas.digitSprites = new SpriteSheet(null, "/f1/Resources/imag_3bit.bin", (short)18, (short)5, RaceText.palettes3Bit, RaceText.transparency3Bit, (byte)9, RaceText.sizes3Bit);
		}
		else if (this.loadStep == 2)
		{
			this.loadTrackData();
			RaceCanvas.panelSprites = new SpriteSheet(null, "/f1/Resources/imag_4bit.bin", (short)2, (short)27, RaceText.palettes4Bit, RaceText.opaqueFlags, (byte)10, RaceText.sizes4Bit);
			RaceCanvas.trackSprites = new SpriteSheet(null, "/f1/Resources/imag_4bit.bin", (short)27, (short)0, RaceText.palettes4Bit, RaceText.transparentFlags, (byte)6, RaceText.sizes4Bit);
			this.loadTrails();
			RaceCanvas.sideImage = DirectUtils.createImage(4, RaceCanvas.screenHeight - 40, -16777216);
			RaceCanvas.bottomImage = DirectUtils.createImage(RaceCanvas.screenWidth, 4, -16777216);
		}
		else if (this.loadStep == 1)
		{
			RaceCanvas.sideSprites = new SpriteSheet(null, "/f1/Resources/imag_3bit.bin", (short)5, (short)0, RaceText.palettes3Bit, RaceText.transparency3Bit, (byte)5, RaceText.sizes3Bit);
			RaceCanvas.rivalSpritesA = new SpriteSheet(null, "/f1/Resources/imag_4bit.bin", (short)17, (short)0, RaceText.rivalPaletteA, RaceText.transparentFlags, (byte)18, RaceText.sizes4Bit);
			RaceCanvas.rivalSpritesB = new SpriteSheet(null, "/f1/Resources/imag_4bit.bin", (short)17, (short)0, RaceText.rivalPaletteB, RaceText.transparentFlags, (byte)18, RaceText.sizes4Bit);
			this.buildBezierTable();
			this.loadSinCosTables();
		}
		--this.loadStep;
	}

	/**
	 * Per track: a count, count × 4 point values and (count - 1) × 4 segment values; the arrays
	 * are sized with room for one more entry.
	 */
	private void loadTrails()
	{
		try
		{
			final DataInputStream dataInputStream = new DataInputStream(new Object().getClass().getResourceAsStream("/f1/Resources/trazadas.bin"));
			for (byte b = 0; b < 4; ++b)
			{
				RaceCanvas.trailCounts[b] = dataInputStream.readShort();
				RaceCanvas.trailPoints[b] = new short[(RaceCanvas.trailCounts[b] + 1) * 4];
				RaceCanvas.trailSegments[b] = new short[(RaceCanvas.trailCounts[b] + 1) * 2 * 2];
				for (int i = 0; i < RaceCanvas.trailCounts[b] * 4; ++i)
				{
					RaceCanvas.trailPoints[b][i] = dataInputStream.readShort();
				}
				for (int j = 0; j < (RaceCanvas.trailCounts[b] - 1) * 2 * 2; ++j)
				{
					RaceCanvas.trailSegments[b][j] = dataInputStream.readShort();
				}
			}
			dataInputStream.close();
		}
		catch (IOException ex) {}
	}

	// Cubic Bezier weights in 14-bit fixed point, 20 steps.
	private void buildBezierTable()
	{
		RaceCanvas.bezierTable = new int[80];
		int i = 0;
		final int n = 819;
		for (int j = 0; j < 80; j += 4)
		{
			RaceCanvas.bezierTable[j] = ((16384 - i) * (16384 - i) >> 14) * (16384 - i) >> 14;
			RaceCanvas.bezierTable[j + 1] = (3 * i * (16384 - i) >> 14) * (16384 - i) >> 14;
			RaceCanvas.bezierTable[j + 2] = 3 * (i * i >> 14) * (16384 - i) >> 14;
			RaceCanvas.bezierTable[j + 3] = (i * i >> 14) * i >> 14;
			i += n;
		}
	}

	/**
	 * Reads 129 arc bytes and 512 cosine shorts.
	 */
	private void loadSinCosTables()
	{
		try
		{
			final DataInputStream arcStream = new DataInputStream(new Object().getClass().getResourceAsStream("/f1/Resources/tabArcSen.bin"));
			arcStream.readFully(RaceCanvas.arcTable);
			arcStream.close();
			final DataInputStream dataInputStream = new DataInputStream(new Object().getClass().getResourceAsStream("/f1/Resources/tabCosSen.bin"));
			for (int i = 0; i < 512; ++i)
			{
				RaceCanvas.cosTable[i] = dataInputStream.readShort();
			}
			dataInputStream.close();
		}
		catch (IOException ex) {}
	}

	private void loadTrackData()
	{
		try
		{
			final DataInputStream resourceAsStream = new DataInputStream(new Object().getClass().getResourceAsStream("/f1/Resources/tracks.bin"));
			final DataInputStream dataInputStream = new DataInputStream(new Object().getClass().getResourceAsStream("/f1/Resources/trackst.bin"));
			resourceAsStream.readFully(RaceCanvas.trackBytes);
			for (int i = 0; i < 1024; ++i)
			{
				RaceCanvas.trackTable[i] = dataInputStream.readShort();
			}
			resourceAsStream.close();
			dataInputStream.close();
		}
		catch (IOException ex) {}
	}

	/**
	 * The same character file feeds two sheets: 64 image tiles and 152 raw pixel tiles starting at
	 * 64, matching the tile index split in the map drawing loops.
	 */
	private void loadCharacterSprites()
	{
		try
		{
			final InputStream resourceAsStream = new Object().getClass().getResourceAsStream("/f1/Resources/PALTABLE.BIN");
			final byte[] array = new byte[216];
			final short[] array2 = { 12, 12 };
			for (int i = 0; i < 216; ++i)
			{
				array[i] = (byte)(resourceAsStream.read() + 6);
			}
			resourceAsStream.close();
			RaceCanvas.charSprites = new SpriteSheet(null, "/f1/Resources/CARACTER.BIN", (short)64, (short)0, array, RaceText.opaqueFlags, (byte)6, array2);
			RaceCanvas.charSpritesHigh = new SpriteSheet(null, "/f1/Resources/CARACTER.BIN", (short)152, (short)64, array, RaceText.opaqueFlags, (byte)18, array2);
		}
		catch (IOException ex) {}
	}

	private void loadBlockData()
	{
		try
		{
			final InputStream resourceAsStream = new Object().getClass().getResourceAsStream("/f1/Resources/BLOQUES.BIN");
			final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
			for (int i = 0; i < 5152; ++i)
			{
				RaceCanvas.blockData[i] = dataInputStream.readShort();
			}
			resourceAsStream.close();
			dataInputStream.close();
		}
		catch (IOException ex) {}
	}

	/**
	 * The backdrop and label are drawn once; the bar is redrawn each frame, growing a fifth per
	 * completed step.
	 */
	private void renderLoadingBar(final Graphics graphics)
	{
		if (this.stateTimer == 0)
		{
			this.drawSpriteRows(RaceCanvas.menuSprites, (short)0, (short)0, (short)0, (short)0, RaceCanvas.menuSprites.sizes[0], RaceCanvas.menuSprites.sizes[1]);
			graphics.setColor(-11184811);
			graphics.fillRect(0, 188, RaceCanvas.screenWidth, RaceCanvas.screenHeight - 188);
			graphics.setColor(0);
			graphics.fillRect(0, 188, RaceCanvas.screenWidth, 1);
			RaceCanvas.fontSprites.paletteIndex[0] = 3;
			this.drawText(RaceText.messages[2], 4, 190, 4);
		}
		graphics.setColor(0);
		graphics.fillRect(this.measureText(RaceText.messages[2]) + 8, 194, RaceText.loadBarSize[0] + 2, RaceText.loadBarSize[1] + 2);
		graphics.setColor(-65536);
		graphics.fillRect(this.measureText(RaceText.messages[2]) + 9, 195, RaceText.loadBarSize[0] / 5 * (5 - this.loadStep), RaceText.loadBarSize[1]);
	}

	/**
	 * Tiles a 6 × 7 grid of animated background frames, draws scanlines on every other row and
	 * jitters the two logos.
	 */
	private void renderTitleScreen(final Graphics graphics)
	{
		final int n = this.stateTimer % 4;
		final int n2 = randomBelow(15) + 1;
		// n3 is 0 or 1, so each logo moves only on some frames and by at most a few pixels.
		final int n3 = this.stateTimer % n2 * 2 / n2;
		int n4 = 0;
		for (short n5 = 0; n5 < 7; ++n5)
		{
			int n6 = n + n5 % 2 * 2;
			if (n6 >= 4)
			{
				n6 = 0;
			}
			int n7 = 0;
			for (short n8 = 0; n8 < 6; ++n8)
			{
				graphics.drawImage(RaceCanvas.titleSprites.images[2 + n6], n7, n4, 0);
				if (++n6 >= 4)
				{
					n6 = 0;
				}
				n7 += RaceCanvas.titleSprites.sizes[4];
			}
			n4 += RaceCanvas.titleSprites.sizes[5];
		}
		graphics.setColor(153, 170, 0);
		for (int i = 0; i < RaceCanvas.screenHeight / 2; ++i)
		{
			graphics.fillRect(0, i * 2, RaceCanvas.screenWidth, 1);
		}
		// A logo is skipped when the timer is a multiple of a random 30–34 (or 20–25), which makes
		// it flicker.
		if (this.stateTimer % (30 + randomBelow(5)) != 0)
		{
			RaceCanvas.directGraphics.drawImage(RaceCanvas.titleSprites.images[0], 0 + randomBelow(4) * n3, 88 + randomBelow(3) * n3, 0, 0);
		}
		if (this.stateTimer % (20 + randomBelow(6)) != 0)
		{
			RaceCanvas.directGraphics.drawImage(RaceCanvas.titleSprites.images[1], 70 + randomBelow(2) * n3, 138 + randomBelow(1) * n3, 0, 0);
		}
	}

	/**
	 * Unpacks one source row at a time into a screen-wide buffer and draws it, so width must not
	 * exceed screenWidth.
	 */
	private void drawSpriteRows(final SpriteSheet spriteSheet, final short frame, final short x, final short y, final short sourceOffset, final short width, final short rows)
	{
		final short[] array = new short[RaceCanvas.screenWidth];
		for (int i = 0; i < rows; ++i)
		{
			SpriteSheet.unpackRows(spriteSheet.packedData[frame], array, spriteSheet.paletteIndex[frame], width, sourceOffset + i * spriteSheet.sizes[frame * 2], 0, spriteSheet.format);
			RaceCanvas.directGraphics.drawPixels(array, false, 0, width, x, y + i, width, 1, 0, 4444);
		}
		System.gc();
	}

	/**
	 * Draws a 22-pixel-high translucent box centred on the screen with the text centred in it.
	 */
	private void drawMessageBox(final String text, final Graphics graphics, final int colour, final short width, final short y)
	{
		final int[] xs = { RaceCanvas.screenWidth / 2 - width / 2, RaceCanvas.screenWidth / 2 + width / 2, RaceCanvas.screenWidth / 2 + width / 2, RaceCanvas.screenWidth / 2 - width / 2 };
		final int[] ys = { y, y, y + 22, y + 22 };
		RaceCanvas.directGraphics.fillPolygon(xs, 0, ys, 0, 4, -1269476011);
		graphics.setColor(colour);
		graphics.setFont(this.labelFont);
		graphics.drawString(text, RaceCanvas.screenWidth / 2, y + 7, 17);
	}

	/**
	 * Any soft key opens the pause menu; while paused a soft key closes it and, with row 1 chosen,
	 * returns to the menu on the next frame.
	 */
	private void handlePause()
	{
		if (this.softKey != 0)
		{
			if (RaceCanvas.pauseState == 0)
			{
				RaceCanvas.pauseState = -1;
				RaceCanvas.pauseChoice = 0;
			}
			else
			{
				if (RaceCanvas.pauseChoice != 0)
				{
					this.pendingState = 1;
					RaceCanvas.pauseState = 0;
				}
				RaceCanvas.pauseState = 0;
			}
			this.softKey = 0;
		}
		else if (RaceCanvas.keyCode == 50 && RaceCanvas.pauseState != 0 && RaceCanvas.pauseChoice != 0)
		{
			RaceCanvas.pauseChoice = 0;
			RaceCanvas.keyCode = 0;
		}
		else if (RaceCanvas.keyCode == 56 && RaceCanvas.pauseState != 0 && RaceCanvas.pauseChoice != 1)
		{
			RaceCanvas.pauseChoice = 1;
			RaceCanvas.keyCode = 0;
		}
	}

	/**
	 * Two-row box with the chosen row highlighted in orange.
	 */
	private void drawPauseMenu(final Graphics graphics)
	{
		final int n = 64;
		if (RaceCanvas.pauseState != 0)
		{
			graphics.setColor(0);
			graphics.fillRect(31, n, 112, 26);
			graphics.setColor(-11184811);
			graphics.fillRect(32, n + 1, 110, 24);
			graphics.setColor(-33024);
			graphics.fillRect(32, n + 1 + RaceCanvas.pauseChoice * 12, 110, 12);
			graphics.setFont(this.labelFont);
			graphics.setColor(-1);
			graphics.drawString(RaceText.messages[0], RaceCanvas.screenWidth / 2, n + 3, 17);
			graphics.drawString(RaceText.messages[1], RaceCanvas.screenWidth / 2, n + 15, 17);
		}
	}

	/**
	 * Builds menu text and option widths; item 127 keeps the current index. The text is joined
	 * three times so the scrolling strip has copies on either side of the selection.
	 */
	private void setMenu(final byte menu, final byte item)
	{
		if (item != 127)
		{
			this.menuIndex = item;
		}
		this.menuId = menu;
		if (this.menuId == 0)
		{
			this.resetRace();
		}
		this.screenMode = 1;
		this.menuText = "";
		this.menuWidths = new byte[RaceText.menuOptions[this.menuId].length];
		for (int i = 0; i < RaceText.menuOptions[this.menuId].length; ++i)
		{
			String s = RaceText.menuOptions[this.menuId][i];
			if (this.menuId == 1)
			{
				if (i == 0)
				{
					s += RaceText.yesNoOptions[MainClass.midlet.sound];
				}
				else if (i == 1)
				{
					s = s + " " + Integer.toString(MainClass.midlet.lapCount) + ">";
				}
			}
			this.menuText += s;
			this.menuWidths[i] = (byte)this.measureText(s);
		}
		this.menuText = this.menuText + this.menuText + this.menuText;
	}

	private void showRecords(final byte resultMode)
	{
		this.resultMode = resultMode;
		this.screenMode = 0;
		this.stateTimer = 0;
	}

	private void showNameEntry()
	{
		this.screenMode = 3;
		RaceCanvas.nameCursor = 0;
		this.stateTimer = 0;
		this.setGameState((byte)1);
	}

	private void showCodeEntry()
	{
		this.screenMode = 4;
		RaceCanvas.nameCursor = 0;
		this.stateTimer = 0;
	}

	private void showHelp()
	{
		this.screenMode = 2;
		this.stateTimer = 0;
		this.listIndex = 0;
	}

	/**
	 * Handles menu navigation or passes the frame to the active sub-screen.
	 */
	private void updateMenu()
	{
		if (this.screenMode == 1)
		{
			if (this.softKey != 0)
			{
				this.activateMenuItem();
				this.softKey = 0;
			}
			else if (RaceCanvas.keyCode == 52)
			{
				if (--this.menuIndex < 0)
				{
					this.menuIndex = (byte)(RaceText.menuOptions[this.menuId].length - 1);
				}
				this.menuCursorX += this.menuWidths[this.menuIndex];
				if (RaceText.menuDefaults[this.menuId] == this.menuIndex)
				{
					this.setMenu(this.menuId, RaceText.menuDefaults[this.menuId]);
				}
				RaceCanvas.keyCode = 0;
			}
			else if (RaceCanvas.keyCode == 54)
			{
				this.menuCursorX -= this.menuWidths[this.menuIndex];
				if (++this.menuIndex > RaceText.menuOptions[this.menuId].length - 1)
				{
					this.menuIndex = 0;
				}
				if (RaceText.menuDefaults[this.menuId] == this.menuIndex)
				{
					this.setMenu(this.menuId, RaceText.menuDefaults[this.menuId]);
				}
				RaceCanvas.keyCode = 0;
			}
		}
		else if (this.screenMode == 0 && this.softKey != 0)
		{
			this.updateRecords();
			this.softKey = 0;
		}
		else if (this.screenMode == 2)
		{
			this.updateHelp();
		}
		else if (this.screenMode == 5)
		{
			this.trySubmitScore();
		}
		else if (this.screenMode == 3 || this.screenMode == 4)
		{
			this.updateNameEntry();
		}
	}

	/**
	 * Main menu: 0 records, 1 help, 2 modes, 3 options, 4 exit. Options: sound toggle, laps 3 → 5
	 * → 7 → 3, then back with saving. Mode menu: the index becomes gameMode, 3 goes back.
	 */
	private void activateMenuItem()
	{
		if (this.menuId == 0)
		{
			if (this.menuIndex == 0)
			{
				this.showRecords((byte)1);
			}
			else if (this.menuIndex == 1)
			{
				this.showHelp();
			}
			else if (this.menuIndex == 2)
			{
				this.setMenu((byte)2, RaceText.menuDefaults[2]);
			}
			else if (this.menuIndex == 3)
			{
				this.setMenu((byte)1, RaceText.menuDefaults[1]);
			}
			else if (this.menuIndex == 4)
			{
				MainClass.exit();
			}
		}
		else if (this.menuId == 1)
		{
			if (this.menuIndex == 0)
			{
				MainClass.midlet.sound = (byte)(~MainClass.midlet.sound & 0x1);
				this.setMenu((byte)1, Byte.MAX_VALUE);
			}
			else if (this.menuIndex == 1)
			{
				// Laps step by 2 and wrap from 9 back to 3.
				MainClass.midlet.lapCount += 2;
				if (MainClass.midlet.lapCount > 7)
				{
					MainClass.midlet.lapCount = 3;
				}
				this.setMenu((byte)1, Byte.MAX_VALUE);
			}
			else
			{
				this.setMenu((byte)0, RaceText.menuDefaults[0]);
				MainClass.midlet.saveScores((byte)0);
			}
		}
		else if (this.menuId == 2)
		{
			RaceCanvas.gameMode = this.menuIndex;
			if (RaceCanvas.gameMode == 1)
			{
				RaceCanvas.timeTrial = 0;
			}
			else
			{
				RaceCanvas.timeTrial = 1;
			}
			if (this.menuIndex == 3)
			{
				this.setMenu((byte)0, RaceText.menuDefaults[0]);
			}
			else
			{
				this.pendingState = Byte.MAX_VALUE;
			}
		}
	}

	/**
	 * Back leaves the records screen; -6 resets all three tables to the default times multiplied
	 * by 3, 5 and 7 laps.
	 */
	private void updateRecords()
	{
		if (this.softKey == -7 || this.softKey == -5)
		{
			this.setMenu((byte)0, RaceText.menuDefaults[0]);
			RaceCanvas.menuSound.stop();
		}
		else if (this.softKey == -6)
		{
			for (byte b = 0; b < 3; ++b)
			{
				for (int i = 0; i < 5; ++i)
				{
					RaceCanvas.newRecordFlags[i] = 0;
					MainClass.scores[b][i] = RaceText.defaultRecords[i] * (3 + b * 2);
				}
			}
			MainClass.midlet.saveScores((byte)0);
		}
		this.stateTimer = 0;
	}

	/**
	 * Up and down move through help pages, stopping at the ends; resetting stateTimer makes
	 * renderHelp redraw the page.
	 */
	private void updateHelp()
	{
		if (this.softKey == -7 || this.softKey == -5)
		{
			this.setMenu((byte)0, RaceText.menuDefaults[0]);
			this.softKey = 0;
			this.stateTimer = 0;
		}
		else if (RaceCanvas.keyCode == 50 && this.listIndex != 0)
		{
			--this.listIndex;
			RaceCanvas.keyCode = 0;
			this.stateTimer = 0;
		}
		else if (RaceCanvas.keyCode == 56 && this.listIndex < RaceText.helpScreens.length - 1)
		{
			++this.listIndex;
			RaceCanvas.keyCode = 0;
			this.stateTimer = 0;
		}
	}

	private void renderScreen(final Graphics graphics)
	{
		if (this.screenMode == 1)
		{
			this.renderMenu(graphics);
		}
		else if (this.screenMode == 0)
		{
			this.renderRecords(graphics);
		}
		else if (this.screenMode == 2)
		{
			this.renderHelp(graphics);
		}
		else if (this.screenMode == 3)
		{
			this.renderNameEntry(graphics, RaceCanvas.nameLetters);
		}
		else if (this.screenMode == 4)
		{
			this.renderNameEntry(graphics, RaceCanvas.scoreDigits);
		}
		else if (this.screenMode == 5)
		{
			this.renderOnlineStatus(graphics);
		}
	}

	/**
	 * The strip starts at half width minus all option widths and the widths before the selection,
	 * so in the middle copy the selected item is centred; it is then drawn again in the highlight
	 * palette.
	 */
	private void renderMenu(final Graphics graphics)
	{
		if (this.stateTimer == 1)
		{
			this.drawSpriteRows(RaceCanvas.menuSprites, (short)0, (short)0, (short)0, (short)0, RaceCanvas.menuSprites.sizes[0], RaceCanvas.menuSprites.sizes[1]);
		}
		else if (this.stateTimer >= 1)
		{
			if (this.softKey == 0)
			{
				this.menuCursorX = (short)(RaceCanvas.screenWidth / 2);
				for (int i = 0; i < RaceText.menuOptions[this.menuId].length; ++i)
				{
					this.menuCursorX -= this.menuWidths[i];
				}
				for (int j = 0; j < this.menuIndex; ++j)
				{
					this.menuCursorX -= this.menuWidths[j];
				}
				this.menuCursorX -= this.menuWidths[this.menuIndex] / 2 - this.measureText(">") / 2;
				graphics.setColor(-11184811);
				graphics.fillRect(0, 188, RaceCanvas.screenWidth, RaceCanvas.screenHeight - 188);
				RaceCanvas.fontSprites.paletteIndex[0] = 4;
				this.drawText(this.menuText, this.menuCursorX, 191, 4);
				RaceCanvas.fontSprites.paletteIndex[0] = 3;
				String str = "<" + RaceText.menuOptions[this.menuId][this.menuIndex];
				if (this.menuId == 1)
				{
					if (this.menuIndex == 0)
					{
						str += RaceText.yesNoOptions[MainClass.midlet.sound];
					}
					else if (this.menuIndex == 1)
					{
						str = str + " " + Integer.toString(MainClass.midlet.lapCount) + ">";
					}
				}
				this.drawText(str, RaceCanvas.screenWidth / 2 - this.menuWidths[this.menuIndex] / 2 - this.measureText(">") / 2 - 1, 191, 4);
			}
			graphics.setColor(0);
			graphics.fillRect(0, 188, RaceCanvas.screenWidth, 1);
			graphics.fillRect(0, 188, 20, RaceCanvas.screenHeight - 188);
			// A soft key box is lit while keyPressed has a soft key stored, since keyPressed
			// repaints at once in this state.
			if (this.softKey == -6 || this.softKey == -5)
			{
				graphics.setColor(-33024);
				graphics.fillRect(1, 189, 18, RaceCanvas.screenHeight - 188 - 2);
			}
			graphics.setColor(0);
			graphics.fillRect(RaceCanvas.screenWidth - 20, 188, 20, RaceCanvas.screenHeight - 188);
			if (this.softKey == -7 || this.softKey == -5)
			{
				graphics.setColor(-33024);
				graphics.fillRect(RaceCanvas.screenWidth - 19, 189, 18, RaceCanvas.screenHeight - 188 - 2);
			}
			this.drawText(RaceText.messages[9], 3, 191, 4);
			this.drawText(RaceText.messages[9], RaceCanvas.screenWidth - 17, 191, 4);
		}
	}

	/**
	 * Header every frame; flags are read and unpacked on the first frame; rows with a new record
	 * blink when stateTimer % 4 is 3.
	 */
	private void renderRecords(final Graphics graphics)
	{
		this.drawHeaderRow(graphics, (this.resultMode == 0) ? ((byte)11) : ((byte)6), (byte)5, (byte)4);
		if (this.stateTimer == 0)
		{
			playSound(RaceCanvas.menuSound, 1);
			final DataInputStream resourceAsStream = new DataInputStream(this.getClass().getResourceAsStream("/f1/Resources/banderas.bin"));
			try
			{
				resourceAsStream.readFully(RaceCanvas.flagBytes);
				resourceAsStream.close();
			}
			catch (Exception ex) {}
			SpriteSheet.unpackRows(RaceCanvas.flagBytes, RaceCanvas.flagPixels, RaceText.flagPalette[0], 768, 0, 0, (byte)1);
		}
		for (int i = 0; i < 5; ++i)
		{
			if (RaceCanvas.newRecordFlags[i] == 1 && this.stateTimer % 4 > 2)
			{
				graphics.setColor(-11184641);
				graphics.fillRect(20, 58 + 16 * i, RaceCanvas.screenWidth - 40, 14);
			}
			final String str = (MainClass.scores[(MainClass.midlet.lapCount >> 1) - 1][i] % 60000 < 10000) ? "0" : "";
			this.drawText(Integer.toString(MainClass.scores[(MainClass.midlet.lapCount >> 1) - 1][i] / 60000) + "'" + str + Integer.toString(MainClass.scores[(MainClass.midlet.lapCount >> 1) - 1][i] % 60000 / 1000) + "''" + Integer.toString(MainClass.scores[(MainClass.midlet.lapCount >> 1) - 1][i] % 1000 / 100), 96, 58 + 16 * i, 4);
			// Four track rows show flags, each taking 16 × 12 pixels of flagPixels; the fifth row
			// is the total.
			if (i < 4)
			{
				RaceCanvas.directGraphics.drawPixels(RaceCanvas.flagPixels, false, i * 16 * 12, 16, 28, 59 + i * 16, 16, 12, 0, 4444);
			}
			else
			{
				this.drawText(RaceText.messages[46], 28, 58 + 16 * i, 4);
			}
		}
	}

	/**
	 * Page text is drawn once on frame 1; the arrows show only where another page exists.
	 */
	private void renderHelp(final Graphics graphics)
	{
		final int n = 56;
		if (this.stateTimer == 1)
		{
			this.drawHeaderRow(graphics, (byte)7, (byte)8, (byte)4);
			this.drawText(RaceText.helpScreens[this.listIndex][0], RaceCanvas.screenWidth / 2, n, 1);
			for (int i = 0; i < RaceText.helpScreens[this.listIndex].length - 1; ++i)
			{
				this.drawText(RaceText.helpScreens[this.listIndex][i + 1], 30, n + 15 * (i + 1), 4);
			}
		}
		if (this.listIndex > 0)
		{
			this.drawText("^", RaceCanvas.screenWidth / 2, 188, 1);
		}
		if (this.listIndex < RaceText.helpScreens.length - 1)
		{
			this.drawText("_", RaceCanvas.screenWidth / 2, 193, 1);
		}
	}

	/**
	 * Draws the backdrop, a translucent panel (wider on online sub-screens), the title bar and the
	 * two soft key labels.
	 */
	private void drawHeaderRow(final Graphics graphics, final byte title, final byte leftLabel, final byte rightLabel)
	{
		this.drawSpriteRows(RaceCanvas.menuSprites, (short)0, (short)0, (short)0, (short)0, RaceCanvas.menuSprites.sizes[0], RaceCanvas.menuSprites.sizes[1]);
		final int[] array = { 20, 20, RaceCanvas.screenHeight - 20, RaceCanvas.screenHeight - 20 };
		if (this.screenMode == 5 || this.screenMode == 3 || this.screenMode == 4)
		{
			final int[] array2 = { 4, RaceCanvas.screenWidth - 4 + 1, RaceCanvas.screenWidth - 4 + 1, 4 };
			RaceCanvas.directGraphics.fillPolygon(array2, 0, array, 0, 4, -816491179);
		}
		else
		{
			final int[] array3 = { 20, RaceCanvas.screenWidth - 20 + 1, RaceCanvas.screenWidth - 20 + 1, 20 };
			RaceCanvas.directGraphics.fillPolygon(array3, 0, array, 0, 4, -816491179);
		}
		RaceCanvas.fontSprites.paletteIndex[0] = 3;
		graphics.setColor(-33024);
		graphics.fillRect(20, 20, RaceCanvas.screenWidth - 40, 17);
		this.drawText(RaceText.messages[title], RaceCanvas.screenWidth / 2, 22, 1);
		graphics.setColor(-11184811);
		graphics.fillRect(0, 188, RaceCanvas.screenWidth, RaceCanvas.screenHeight - 188);
		graphics.setColor(0);
		graphics.fillRect(0, 188, RaceCanvas.screenWidth, 1);
		this.drawText(RaceText.messages[leftLabel], 2, 191, 4);
		this.drawText(RaceText.messages[rightLabel], RaceCanvas.screenWidth - 2, 191, 8);
	}

	/**
	 * Bitmap text from printable ASCII: each character is glyph code - 32. Anchor 8 right-aligns,
	 * 1 centres, anything else draws from x.
	 */
	private void drawText(final String s, int x, final int y, final int anchor)
	{
		final byte[] bytes = s.getBytes();
		final int measureText = this.measureText(s);
		if (anchor == 8)
		{
			x -= measureText;
		}
		else if (anchor == 1)
		{
			x -= measureText / 2;
		}
		final short[] glyph = new short[RaceCanvas.fontSprites.sizes[0] * RaceCanvas.fontSprites.sizes[1]];
		for (int i = 0; i < s.length(); ++i)
		{
			if (x > -10 || x < RaceCanvas.screenWidth)
			{
				RaceCanvas.fontSprites.unpackTile(glyph, (byte)(bytes[i] - 32));
				RaceCanvas.directGraphics.drawPixels(glyph, true, 0, RaceCanvas.fontSprites.sizes[0], x, y, RaceCanvas.fontSprites.sizes[0], RaceCanvas.fontSprites.sizes[1], 0, 4444);
			}
			x += RaceText.charWidths[bytes[i] - 32];
		}
	}

	/**
	 * Sums per-character widths from the same table drawText advances by.
	 */
	private int measureText(final String str)
	{
		final byte[] bytes = str.getBytes();
		final int length = str.length();
		int i = 0;
		int n = 0;
		while (i < length)
		{
			n += RaceText.charWidths[bytes[i] - 32];
			++i;
		}
		return n;
	}

	/**
	 * On title or loading the sounds are released; a race or the title is paused while hidden.
	 */
	protected void hideNotify()
	{
		if (this.gameState == 7 || this.gameState == 2)
		{
			if (RaceCanvas.titleSound != null)
			{
				RaceCanvas.titleSound.release();
			}
			if (RaceCanvas.introSound != null)
			{
				RaceCanvas.introSound.release();
			}
		}
		if (this.gameState == 4 || this.gameState == 7)
		{
			RaceCanvas.pauseState = -1;
			RaceCanvas.pauseChoice = 0;
		}
	}

	/**
	 * Only the title resumes by itself; a race stays paused until the player acts.
	 */
	protected void showNotify()
	{
		if (this.gameState == 7 && RaceCanvas.pauseState != 0)
		{
			RaceCanvas.pauseState = 0;
		}
	}

	/**
	 * Clears keyCode only when the released key maps to it, so releasing another key does not
	 * cancel a held one.
	 */
	protected synchronized void keyReleased(final int n)
	{
		if (n == -4 && RaceCanvas.keyCode == 54)
		{
			RaceCanvas.keyCode = 0;
		}
		else if (n == -3 && RaceCanvas.keyCode == 52)
		{
			RaceCanvas.keyCode = 0;
		}
		else if (n == -5 && RaceCanvas.keyCode == 53)
		{
			RaceCanvas.keyCode = 0;
		}
		else if (n == MainClass.leftKey && RaceCanvas.keyCode == 55)
		{
			RaceCanvas.keyCode = 0;
		}
		else if (n == MainClass.rightKey && RaceCanvas.keyCode == 57)
		{
			RaceCanvas.keyCode = 0;
		}
		else if (n == RaceCanvas.keyCode)
		{
			RaceCanvas.keyCode = 0;
		}
	}

	protected synchronized void keyPressed(final int n)
	{
		// Select (-5) is treated as a soft key except during an unpaused race, where it is the key
		// '5'.
		if (n == -6 || n == -7 || (n == -5 && (this.gameState != 4 || RaceCanvas.pauseState != 0)))
		{
			// In the menu the soft key is shown pressed at once by an immediate repaint.
			if (this.gameState == 1)
			{
				this.softKey = (byte)n;
				this.repaint();
				this.serviceRepaints();
			}
			else if (RaceCanvas.pauseState == 0 && this.gameState != 3 && this.gameState != 5 && (this.gameState != 4 || RaceCanvas.pauseState != 0))
			{
				// On title, results and championship end a soft key after three frames advances
				// the state.
				if ((this.gameState == 9 || this.gameState == 8 || this.gameState == 7) && this.stateTimer > 3)
				{
					this.pendingState = Byte.MAX_VALUE;
				}
			}
			else
			{
				this.softKey = (byte)n;
			}
		}
		else
		{
			if (n == -1 || n == 50)
			{
				RaceCanvas.keyCode = 50;
			}
			else if (n == -2 || n == 56)
			{
				RaceCanvas.keyCode = 56;
			}
			else if (n == -3 || n == 52)
			{
				RaceCanvas.keyCode = 52;
			}
			else if (n == -4 || n == 54)
			{
				RaceCanvas.keyCode = 54;
			}
			else if (n == 53 || n == -5)
			{
				RaceCanvas.keyCode = 53;
			}
			else if (n == 49)
			{
				RaceCanvas.keyCode = 49;
			}
			else if (n == MainClass.leftKey)
			{
				RaceCanvas.keyCode = 55;
			}
			else if (n == MainClass.rightKey)
			{
				RaceCanvas.keyCode = 57;
			}
			// Any other key also advances those three screens once they have shown for three
			// frames.
			if (RaceCanvas.pauseState == 0 && this.stateTimer > 3 && (this.gameState == 7 || this.gameState == 9 || this.gameState == 8))
			{
				this.pendingState = Byte.MAX_VALUE;
			}
		}
	}

	protected void paint(final Graphics graphics)
	{
		this.renderFrame(graphics);
	}
}
