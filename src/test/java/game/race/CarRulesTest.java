/*
 * Checks Car's lap counting, finishing, ranking, championship points and AI steering on a straight
 * circuit that buildCircuit writes into RaceCanvas's static tables. Each test calls updateRace
 * once per tick, which copies the game loop: every car advances, then placements and collisions
 * are updated, then the countdown is run. That countdown ends the race and settles times and
 * points. All of this state is static, so buildCircuit must run before each test and before any
 * later case inside one test.
 */
package game.race;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/**
 * Laps, finishing, ranking and points of game.race.Car, driven the way RaceCanvas.updateRace
 * drives it, on a straight circuit 0 built here: nine points from (2560, 2560) to (512, 512) in
 * racing-line units, heading north-west (direction byte 96, heading 24), so the last point is the
 * first one moved back by circuit 0's (2, 1) map copies. All tiles are road.
 */
public class CarRulesTest
{
	/**
	 * The points span 2048 racing-line units on each axis, and a pixel is 1.5 units, so one lap is
	 * about 4344.5 pixels.
	 */
	private static final double LAP = 2048 * 1.5 * Math.sqrt(2); // pixels along the line

	@Before
	public void buildCircuit()
	{
		// A fixed seed makes the time penalties and AI choices repeat from run to run.
		RaceCanvas.random = new Random(7);
		for (int i = 0; i < 256; ++i)
		{
			// Cosines and sines are interleaved in 14-bit fixed point over 256 steps of a full
			// turn. For example, i = 64 gives 0 and 16384.
			RaceCanvas.cosTable[i * 2] = (short)Math.round(16384 * Math.cos(i * Math.PI / 128));
			RaceCanvas.cosTable[i * 2 + 1] = (short)Math.round(16384 * Math.sin(i * Math.PI / 128));
		}
		for (int i = 0; i <= 128; ++i)
		{
			// Gives the arcsine of i/128 in whole degrees, from 0 up to 90. For example, i = 64
			// gives 30.
			RaceCanvas.arcTable[i] = (byte)Math.round(Math.toDegrees(Math.asin(i / 128.0)));
		}
		RaceCanvas.bezierTable = new int[80];
		// There are 20 steps of t, and 819 is about 16384/20. Each step stores the four cubic
		// Bezier weights, so t = 0 gives 16384, 0, 0, 0.
		for (int j = 0, t = 0; j < 80; j += 4, t += 819)
		{
			RaceCanvas.bezierTable[j] = ((16384 - t) * (16384 - t) >> 14) * (16384 - t) >> 14;
			RaceCanvas.bezierTable[j + 1] = (3 * t * (16384 - t) >> 14) * (16384 - t) >> 14;
			RaceCanvas.bezierTable[j + 2] = 3 * (t * t >> 14) * (16384 - t) >> 14;
			RaceCanvas.bezierTable[j + 3] = (t * t >> 14) * t >> 14;
		}
		RaceCanvas.trailCounts[0] = 9;
		RaceCanvas.trailPoints[0] = new short[40];
		RaceCanvas.trailSegments[0] = new short[40];
		for (int i = 0; i < 9; ++i)
		{
			short c = (short)(2560 - 256 * i);
			RaceCanvas.trailPoints[0][i * 4] = c;
			RaceCanvas.trailPoints[0][i * 4 + 1] = c;
			RaceCanvas.trailPoints[0][i * 4 + 2] = 96 << 8 | 100;
			// The ninth point has no segment after it, so the circuit has only eight segments.
			if (i < 8)
			{
				for (int k = 0; k < 4; ++k)
				{
					// The offsets 85 and 171 put the segment entries about a third and two thirds
					// of the way toward the next point, which is 256 back.
					RaceCanvas.trailSegments[0][i * 4 + k] = (short)(c - (k < 2 ? 85 : 171));
				}
			}
		}
		RaceCanvas.selectedTrack = 0;
		RaceCanvas.raceLaps = 3;
		RaceCanvas.keyCode = 0;
		Car.aheadMarginDivisor = 8;
		Car.tyreGrip = 31;
		Car.tyreChoice = 0;
		Car.gearChoice = 1;
		Car.aeroLoad = 1;
		Car.countdownTimer = 0;
		// Fresh cars and identity orders stop points, wins and places carrying over from an
		// earlier test.
		for (byte i = 0; i < 6; ++i)
		{
			RaceCanvas.cars[i] = new Car();
			Car.startOrder[i] = i;
			Car.resultOrder[i] = i;
		}
	}

	/** RaceCanvas.updateRace without the camera; true once the race is over. */
	private static boolean updateRace()
	{
		for (int i = 0; i < Car.carCount; ++i)
		{
			RaceCanvas.cars[i].advance();
		}
		Car.updatePlacements((byte)1);
		Car.updateCollisions();
		// Finishing sets the countdown. The tick on which it reaches zero ends the race.
		if (Car.countdownTimer != 0 && --Car.countdownTimer == 0)
		{
			for (byte b = 0; b < Car.carCount; ++b)
			{
				if (RaceCanvas.cars[b].finished == 0)
				{
					// A car that has not finished is charged its current lap time plus a random
					// multiple of 100.
					RaceCanvas.cars[b].totalTime += RaceCanvas.cars[b].lapTime + RaceCanvas.randomBelow(50) * 100;
				}
			}
			Car.updatePlacements((byte)0);
			// Points and wins are given only in a championship race, not in qualifying.
			if (RaceCanvas.gameMode == 2 && RaceCanvas.timeTrial == 0)
			{
				++RaceCanvas.cars[Car.startOrder[0]].wins;
				for (byte b = 0; b < Car.carCount; ++b)
				{
					RaceCanvas.cars[Car.startOrder[b]].points += RaceText.pointsPerPlace[b];
				}
				Car.sortStandings();
			}
			return true;
		}
		return false;
	}

	/** Laps done plus the distance along the line from the first point, in pixels. */
	private static double progressOf(Car car)
	{
		// The first point lies at 3840 pixels on each axis. The drop in x + y divided by √2 is the
		// distance along the diagonal, so a car at (3840, 3840) has 0 progress.
		return car.lap * LAP + (3840 * 2 - (car.posX >> 16) - (car.posY >> 16)) / Math.sqrt(2);
	}

	@Test
	public void theFirstCrossingStartsTheTimerAndLapDifficultyPlusOneFinishes()
	{
		RaceCanvas.gameMode = 0;
		RaceCanvas.timeTrial = 1; // lap timer waits for the first crossing
		Car.carCount = 1;
		Car player = RaceCanvas.cars[0];
		player.setup((short)1050, (short)1050, (byte)0, (byte)24, (byte)0);
		int crossings = 0;
		int ticks = 0;
		int startTick = -1;
		int tickTime = 0;
		int x = player.posX;
		while (player.finished == 0)
		{
			assertTrue("the race ends only once the player has finished", !updateRace());
			++ticks;
			// Cars move toward smaller coordinates, so a jump up in posX means a wrap by one map
			// copy.
			if (player.posX > x) // moved back a map copy: crossed the line
			{
				++crossings;
				if (startTick < 0)
				{
					startTick = ticks;
					assertEquals(0, player.lapTime);
				}
			}
			else if (startTick >= 0 && tickTime == 0)
			{
				tickTime = player.lapTime;
			}
			x = player.posX;
			assertEquals("lap shown", crossings, player.lap);
			assertTrue(ticks < 5000);
		}
		// The first crossing only starts the timer. The three laps of raceLaps then add three more
		// crossings.
		assertEquals(4, crossings);
		assertTrue("the race-over message shows", Car.countdownTimer > 75);
		assertTrue(RaceCanvas.bannerTimer != 0);
		// The lap timer stays at zero until the first crossing. After that it grows by tickTime
		// each tick.
		assertEquals((ticks - startTick) * tickTime, player.totalTime);
		// Over three laps the best lap must be at least a third of the total time and no more than
		// a quarter of it.
		assertTrue("best lap", player.bestLap <= player.lastLap && player.bestLap * 3 <= player.totalTime && player.bestLap * 4 > player.totalTime);
		int total = player.totalTime;
		int left = Car.countdownTimer;
		int more = 1;
		while (!updateRace())
		{
			++more;
		}
		// Counting starts at 1, so the loop runs exactly as many updates as the countdown had
		// left.
		assertEquals("the race ends as the countdown runs out", left, more);
		assertEquals(4, player.lap);
		assertEquals(0, player.lapTime);
		assertEquals(total, player.totalTime);
	}

	@Test
	public void placesFollowProgressThenTimeAndScoreChampionshipPoints()
	{
		RaceCanvas.gameMode = 2;
		RaceCanvas.timeTrial = 0;
		Car.carCount = 3;
		// the player 60 pixels beside the line, between two cars on it
		RaceCanvas.cars[1].setup((short)900, (short)900, (byte)1, (byte)24, (byte)0);
		// This car has the same x + y as a car on the line at (1000, 1000). Car 1 at 900 is
		// therefore ahead of it and car 2 at 1140 behind it.
		RaceCanvas.cars[0].setup((short)1042, (short)958, (byte)0, (byte)24, (byte)1);
		RaceCanvas.cars[2].setup((short)1140, (short)1140, (byte)2, (byte)24, (byte)2);
		byte[] finishOrder = new byte[3];
		int finishers = 0;
		boolean overtaken = false;
		while (!updateRace())
		{
			for (byte i = 0; i < 3; ++i)
			{
				if (RaceCanvas.cars[i].finished != 0 && !contains(finishOrder, finishers, i))
				{
					finishOrder[finishers++] = i;
				}
			}
			for (int i = 0; i < finishers; ++i)
			{
				assertEquals("finished cars keep their order", finishOrder[i], Car.startOrder[i]);
			}
			for (int i = 0; i < 2 && finishers == 0; ++i)
			{
				Car ahead = RaceCanvas.cars[Car.startOrder[i]];
				Car behind = RaceCanvas.cars[Car.startOrder[i + 1]];
				// The 100-pixel slack covers the player's offset from the line and the moves made
				// after the last ranking.
				assertTrue("ranked by progress", progressOf(ahead) > progressOf(behind) - 100);
			}
			overtaken |= Car.startOrder[0] == 0;
		}
		assertTrue("the player passed car 1", overtaken);
		assertTrue(finishers >= 1);
		for (int i = 0; i < 2; ++i)
		{
			// Once the race is over, startOrder is ranked by total time.
			assertTrue("ranked by time", RaceCanvas.cars[Car.startOrder[i]].totalTime <= RaceCanvas.cars[Car.startOrder[i + 1]].totalTime);
		}
		for (int i = 0; i < finishers; ++i)
		{
			assertEquals(finishOrder[i], Car.startOrder[i]);
		}
		for (int i = 0; i < 3; ++i)
		{
			assertEquals(RaceText.pointsPerPlace[i], RaceCanvas.cars[Car.startOrder[i]].points);
			assertEquals(Car.startOrder[i], Car.resultOrder[i]);
		}
		assertEquals(1, RaceCanvas.cars[Car.startOrder[0]].wins);
	}

	private static boolean contains(byte[] list, int length, byte value)
	{
		for (int i = 0; i < length; ++i)
		{
			if (list[i] == value)
			{
				return true;
			}
		}
		return false;
	}

	@Test
	public void equalPointsGoToTheCarWithMoreWins()
	{
		Car.carCount = 3;
		short[] points = { 16, 16, 20 };
		byte[] wins = { 0, 1, 0 };
		for (int i = 0; i < 3; ++i)
		{
			RaceCanvas.cars[i].points = points[i];
			RaceCanvas.cars[i].wins = wins[i];
		}
		Car.resultOrder[0] = 2;
		Car.resultOrder[1] = 0;
		Car.resultOrder[2] = 1;
		Car.sortStandings();
		// Car 2 leads with 20 points. Cars 0 and 1 tie on 16, and car 1's single win puts it
		// ahead.
		assertArrayEquals(new byte[] { 2, 1, 0 }, new byte[] { Car.resultOrder[0], Car.resultOrder[1], Car.resultOrder[2] });
	}

	/** An AI car's heading after it has turned onto the line while the player holds the key. */
	private static int aiHeadingWhileHolding(int key)
	{
		Car.carCount = 1;
		Car car = RaceCanvas.cars[0];
		// Heading 22 is two off the line's 24, so the AI car has to turn to follow the line.
		car.setup((short)1050, (short)1050, (byte)1, (byte)22, (byte)0);
		car.speed = 2000;
		RaceCanvas.keyCode = (byte)key;
		for (int i = 0; i < 60; ++i)
		{
			car.advance();
		}
		RaceCanvas.keyCode = 0;
		return car.targetAngle;
	}

	@Test
	public void aiCarsSteerTheirOwnWayWhateverThePlayerHolds()
	{
		int own = aiHeadingWhileHolding(0);
		// Resets the car and the static state so that the second run starts exactly like the
		// first.
		buildCircuit();
		// 9 brakes and turns the player's car as 6 does; the AI car is turning the other way
		assertEquals(own, aiHeadingWhileHolding(57));
	}
}
