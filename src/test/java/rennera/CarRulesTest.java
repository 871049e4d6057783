package rennera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/**
 * Rules of rennera's Car, driven the way RaceCanvas drives them (setup, tick, updateRanks,
 * sortByRank), with small tables put in place of the track files.
 */
public class CarRulesTest {

	private final Car[] c = RaceCanvas.cars;

	@Before
	public void reset() {
		for (int i = 0; i < 6; i++) {
			c[i] = new Car();
			Car.sortedIndex[i] = Car.rankOrder[i] = (byte) i;
		}
		Car.carCount = 4;
		Car.penaltyTimer = 0;
		Arrays.fill(RaceCanvas.trackData, (byte) 0);
		Arrays.fill(RaceCanvas.trackTiles, (short) 0);
		Arrays.fill(RaceCanvas.blockTiles, (short) 0);
	}

	private static void assertOrder(byte[] order, int... expected) {
		byte[] want = new byte[expected.length];
		for (int i = 0; i < want.length; i++) {
			want[i] = (byte) expected[i];
		}
		assertArrayEquals(want, Arrays.copyOf(order, want.length));
	}

	/**
	 * One player car on track 0 of a straight line of 4 points (3 segments per lap). The
	 * direction table is all zero, so each tick crosses the end of one segment.
	 */
	private Car raceCar() {
		RaceCanvas.random = new Random(1);
		RaceCanvas.selectedTrack = 0;
		RaceCanvas.playerMode = 0;
		RaceCanvas.linePointCount = 4;
		for (int i = 0; i < 4; i++) {
			RaceCanvas.linePoints[i * 4] = (short) (i * 400);
		}
		RaceCanvas.curveTable = new int[80];
		for (int p = 0; p < 20; p++) {
			RaceCanvas.curveTable[p * 4] = 16384 * (20 - p) / 20;
			RaceCanvas.curveTable[p * 4 + 3] = 16384 * p / 20;
		}
		Car.carCount = 1;
		Car.tyreGrip = 31;
		c[0].setup((short) 0, (short) 0, (byte) 0, (byte) 24, (byte) 0);
		return c[0];
	}

	@Test
	public void raceOrderFollowsLapsThenSegmentThenPart() {
		c[0].lapCount = 2; c[0].segment = 3;
		c[1].lapCount = 3; c[1].segment = 1;
		c[2].lapCount = 2; c[2].segment = 3; c[2].segmentPart = 5;
		c[3].lapCount = 2; c[3].segment = 7;
		Car.updateRanks((byte) 1);
		assertOrder(Car.sortedIndex, 1, 3, 2, 0);
		assertEquals(3, c[0].rank);
	}

	@Test
	public void finishedCarsKeepTheirFinishingOrder() {
		Car.sortedIndex[0] = 2; Car.sortedIndex[1] = 0; Car.sortedIndex[2] = 3; Car.sortedIndex[3] = 1;
		c[2].finished = 1; c[2].lapCount = 4; c[2].segment = 1;
		c[0].finished = 1; c[0].lapCount = 4; c[0].segment = 5;
		c[3].lapCount = 3; c[3].segment = 2;
		c[1].lapCount = 3; c[1].segment = 9;
		Car.updateRanks((byte) 1);
		assertOrder(Car.sortedIndex, 2, 0, 1, 3);
	}

	@Test
	public void finalOrderIsByTotalTime() {
		int[] times = { 5000, 4000, 6000, 4500 };
		for (int i = 0; i < 4; i++) {
			c[i].totalTime = times[i];
		}
		c[0].finished = 1;
		Car.updateRanks((byte) 0);
		assertOrder(Car.sortedIndex, 1, 3, 0, 2);
	}

	@Test
	public void standingsArePointsThenWins() {
		c[0].score = 5; c[1].score = 10; c[2].score = 10; c[3].score = 0;
		c[2].wins = 1;
		Car.sortByRank();
		assertOrder(Car.rankOrder, 2, 1, 0, 3);
	}

	@Test
	public void raceEndsOnTheCrossingAfterTheLastLap() {
		Car car = raceCar();
		RaceCanvas.lapCount = 2;
		for (int i = 0; i < 6; i++) {
			car.tick();
		}
		assertEquals(0, car.finished);
		car.tick();
		// crossing 1 starts the race; lap 1 (4 ticks from the grid) and lap 2 (3 ticks) at 305 a tick
		assertEquals(3, car.lapCount);
		assertEquals(1, car.finished);
		assertEquals(7 * 305, car.totalTime);
		assertEquals(3 * 305, car.bestTime);
		assertEquals(0x3c, Car.penaltyTimer);
		for (int i = 0; i < 3; i++) {
			car.tick();
		}
		assertEquals(3, car.lapCount);
		assertEquals(7 * 305, car.totalTime);
	}

	/** An AI car's heading after a few ticks while the player holds the given key. */
	private short aiHeadingWhileHolding(int key) {
		Car car = raceCar();
		car.setup((short) 0, (short) 0, (byte) 1, (byte) 4, (byte) 0);
		car.speed = 1200;
		RaceCanvas.lastKey = (byte) key;
		for (int i = 0; i < 4; i++) {
			car.tick();
		}
		RaceCanvas.lastKey = 0;
		return car.angle10;
	}

	@Test
	public void aiCarsSteerTheirOwnWayWhateverThePlayerHolds() {
		// 9 brakes and turns the player's car as 6 does; the AI car is turning the other way
		assertEquals(aiHeadingWhileHolding(0), aiHeadingWhileHolding(57));
	}

	@Test
	public void surfaceIsTheHeaviestOfTheCellsRightAndBelow() {
		Car car = raceCar();
		RaceCanvas.trackData[4 * 32 + 2] = 1; // block column 2, row 4
		RaceCanvas.trackTiles[1] = 1;
		Arrays.fill(RaceCanvas.blockTiles, 16, 32, (short) (1 << 12)); // block 1: surface 1
		car.xFixed = 48 << 16; // sampled from x 42 (block column 1) and 48
		car.yFixed = 106 << 16;
		car.tick();
		assertEquals(1, car.trackType);
	}
}
