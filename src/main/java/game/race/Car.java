package game.race;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One car of the race: car 0 follows the keys, the others the racing line. The rules are those of
 * rennera.Car at this phone's scale: racing-line units x12/8, 12-pixel tiles in 48-pixel blocks, a
 * 1536 x 3072 map, and speeds x16/9 of the Siemens ones, so the slowest pace is 1365.
 */
public class Car implements RaceText
{
	public static byte carCount;
	public static byte[] startOrder = { 0, 1, 2, 3, 4, 5 }; // race position order
	public static byte[] resultOrder = { 0, 1, 2, 3, 4, 5 }; // championship order
	public static short countdownTimer; // runs down to the end of the race once the player has finished
	public static byte tyreChoice;
	public static byte gearChoice;
	public static byte aeroLoad;
	public static byte tyreGrip; // player steering scale, out of 31
	public static short aheadMarginDivisor; // a car ahead that runs 168 / this past the play area is held back
	public int posX, posY; // 16.16 fixed world position
	public short targetAngle; // heading * 10
	public short renderAngle; // heading * 10 as the camera turns after it
	public byte sector; // which 1536 x 3072 copy of the map the car is in
	public short screenDx, screenDy; // position in the play area
	public int speed; // current per-tick speed
	public short maxSpeed; // max speed
	public byte lap; // line crossings: lap shown in the HUD
	public int lapTime;
	public int lastLap; // the player's last lap
	public int bestLap; // best lap
	public int totalTime;
	public short points;
	public byte wins;
	public byte finished; // finished the complete race
	private byte angleIndex; // sprite direction (0..31)
	private byte heading;
	private byte carType; // 0 = player
	private byte lastAction;
	private byte turnDir;
	private int ratio; // 0-100
	private int lateralGap; // lateral distance from the track line (0-108, clamped)
	private int aheadGap; // lateral distance measured while blocked
	private byte side; // side of the track line: 0 or 1
	private byte segmentPart; // sub-point inside current segment
	private short segment; // current segment on the track path
	private short segmentOffset; // segment * 2, index into trailSegments
	private byte rank; // race position, 0 = leader
	private byte skidMarkPending; // skid marks to lay on the next frame
	private byte spinTicks;
	private byte spinDirection;
	private byte spinning; // 1 = spinning
	private byte spinTimer; // countdown before recovering from a spin
	private byte turnRate; // spin step speed
	private byte cooldown; // blink ticks after recovering from a spin
	private byte[] blockedBy = new byte[6]; // 1 = blocked by the car at that index
	private byte blocked; // 1 = blocked by some car
	private byte[] hazardAhead = new byte[6]; // 1 = closing in on the car at that index
	private byte sideBlock; // 1 = closing in on some car
	private int dxPerTick, dyPerTick; // 16.16 per-tick deltas derived from speed and heading
	private short offsetX, offsetY; // whole pixels of the last step
	private static final short[] spriteSlot = { 0, 1, 2, 3, 4, 3, 2, 1, 0, 16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
	/**
	 * Skid mark frame (trackSprites 22-26) and its entry in RaceCanvas.rotationAngles per heading.
	 * Frame 22 + k is a mark turned k * 11.25 degrees clockwise from the horizontal; the other
	 * directions are those five turned or flipped.
	 */
	private static final byte[] markerFrames = { 4, 3, 2, 1, 0, 1, 2, 3, 4, 3, 2, 1, 0, 1, 2, 3, 4, 3, 2, 1, 0, 1, 2, 3, 4, 3, 2, 1, 0, 1, 2, 3 };
	private static final byte[] markerFlips = { 4, 4, 4, 4, 4, 5, 5, 5, 0, 0, 0, 0, 0, 1, 1, 1, 4, 4, 4, 4, 4, 5, 5, 5, 0, 0, 0, 0, 0, 1, 1, 1 };
	private byte turnStage; // turn severity magnitude used to index steerTable (0..8)
	private int dirCos, dirSin, dirOffset;
	private byte freshStart; // 1 until segment 1 is reached after the start
	private int savedX, savedY; // road position saved when a spin starts
	private byte savedHeading; // road heading saved when a spin starts
	private short savedSegment; // segment saved when a spin starts
	private short savedOffset; // segmentOffset saved when a spin starts
	private byte savedPart; // segmentPart saved when a spin starts
	private byte crossedFlag; // lap already counted for this crossing
	private byte steerStep;
	/**
	 * Values are added to targetAngle, where 10 equals one heading step.
	 */
	private final byte steerTable[][] = { // steering step tables, indexed by turnStage
		{ 3, 3, 3, 2, 2, 1, 1, 1, 1 },
		{ 3, 3, 3, 3, 3, 3, 4, 4, 4 },
		{ 3, 3, 3, 4, 5, 6, 7, 8, 9 },
		{ 3, 3, 3, 4, 6, 8, 11, 14, 17 },
		{ 3, 3, 7, 11, 15, 19, 23, 24, 24 }
	};
	// rennera's {1632, 1627, 1623, 1614, 1605, 1596, 1854} x16/9
	private final short maxSpeedTable[] = { 2901, 2892, 2885, 2869, 2853, 2837, 3296 };
	private int targetSpeed;
	private int trackX, trackY; // result of computeTrackPos
	private int deltaX, deltaY;
	private static final short[][] speedProfile = { { 35, 27, 20, 20, 16, 16, 16, 12, 12, 12 }, // acceleration steps per car type
		{ 16, 16, 20, 20, 25, 25, 27, 27, 35, 35 },
		{ 14, 14, 16, 16, 20, 20, 25, 25, 27, 35 },
		{ 12, 14, 14, 16, 16, 20, 20, 25, 27, 27 },
		{ 12, 12, 14, 14, 16, 16, 20, 25, 25, 27 },
		{ 10, 12, 12, 14, 14, 16, 16, 20, 20, 25 }
	};
	private static final short[] brakeTable = { 70, 75, 80, 85, 90, 95, 100, 105, 110, 115 }; // deceleration steps
	private short[][] effects = { { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 } }; // smoke puffs: [flags, x, y, dx, dy]
	private byte brakeSmoke;
	private static final byte[] markerOffsetA = { 9, 5, 8, 5, 6, 6, 5, 5, 4, 5, 10, 5, 10, 6, 8, 5, 8, 5, 5, 4, 3, 4, 2, 5, 1, 4, 1, 5, 1, 7, 2, 8, 2, 10, 3, 11, 3, 11, 4, 12, 11, 12, 11, 12, 12, 11, 12, 11, 13, 10, 13, 8, 13, 7, 14, 5, 14, 4, 13, 4, 12, 3, 10, 3 };
	private static final byte[] markerOffsetB = { 14, 8, 13, 7, 12, 7, 11, 6, 11, 5, 4, 6, 4, 7, 2, 7, 1, 8, 1, 7, 0, 7, 1, 9, 1, 9, 2, 10, 4, 11, 6, 12, 7, 12, 8, 12, 9, 12, 11, 13, 4, 12, 4, 13, 6, 12, 7, 12, 8, 12, 9, 12, 11, 11, 13, 10, 14, 9, 14, 9, 15, 8, 14, 7 };
	private static final byte[] typeWeight = { 0, 2, 1, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 3, 1 };
	private static final byte[] targetHeadingA = { 15, 1, 19, 5, 23, 9, 27, 13, 13, 31, 17, 3, 21, 7, 25, 11 };
	private static final byte[] targetHeadingB = { 15, 1, 19, 5, 23, 9, 29, 11, 13, 31, 17, 3, 21, 7, 25, 11 };
	private byte[] candidateTypes = new byte[4];
	private byte surface; // 0 road, 1-2 off the road, 3-18 walls, 19 kerb
	private byte lastSurface;
	private byte nextCandidate;
	private byte surfaceStreak; // consecutive ticks on surface 1 or 2
	private byte targetHeading;
	private byte skidStarted; // 1 = spin just started
	private byte flicker;
	private byte prevFlicker;
	private byte overtakeState; // 0 = normal, 1 = catching up, 2 = held back
	private static final int[] powersOfTwo = { 0, 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288, 1048576 }; // initial guesses for isqrt
	// Milliseconds of lap time per tick on each circuit, as in rennera: with tabCosSen.bin at 9/8
	// of the Siemens scale, 16/9 of the speed covers twice the distance, so a lap takes as many
	// ticks.
	private final short[] lapTickTime = { 0x131, 0x13a, 0x159, 0x156 };
	private byte brakeStep;

	/**
	 * @param heading 0..31
	 */
	public void setup(short x, short y, byte type, byte heading, byte index)
	{
		carType = type;
		posX = x << 16;
		posY = y << 16;
		sector = (byte)((posX >> 16) / 1536 + (posY >> 16) / 3072 * 3);
		angleIndex = heading;
		this.heading = angleIndex;
		targetAngle = (short)(this.heading * 10);
		renderAngle = targetAngle;
		// random start speed, scaled by grid index
		speed = 1365 + (5 - index) * RaceCanvas.randomBelow(5) * 35;
		maxSpeed = type == 0 && gearChoice == 0 ? maxSpeedTable[3] : maxSpeedTable[type];
		if (type == 0)
		{
			if (aeroLoad == 0)
			{
				maxSpeed = (short)(maxSpeed * 32 / 30);
			}
			else if (aeroLoad == 2)
			{
				maxSpeed = (short)(maxSpeed * 29 / 30);
			}
			else if (aeroLoad == 3)
			{
				maxSpeed = (short)(maxSpeed * 28 / 30);
			}
		}
		// Only a win of this race breaks a tie of points in sortStandings.
		wins = 0;
		updateVelocity();
		lap = 0;
		// Starts on the second-last segment, so the first wrap in move() counts lap 1.
		segment = (short)(RaceCanvas.trailCounts[RaceCanvas.selectedTrack] - 2);
		segmentOffset = (short)(segment * 2);
		segmentPart = 0;
		updateTargetSpeed();
		updateDirection((short)(segment + 1));
		lapTime = 0;
		totalTime = 0;
		// Starting at Integer.MAX_VALUE makes any completed lap the best.
		bestLap = Integer.MAX_VALUE;
		blocked = 0;
		finished = 0;
		for (byte i = 0; i < carCount; ++i)
		{
			blockedBy[i] = 0;
		}
		for (int i = 0; i < 4; ++i)
		{
			effects[i][0] = 0;
		}
		freshStart = 1;
		spinning = 0;
		surface = 0;
		cooldown = 0;
	}

	/**
	 * Callers must pass num >= 0.
	 */
	private static int isqrt(int num) // integer square root by Newton's method
	{
		if (num == 0)
		{
			return 0;
		}
		int orig = num;
		int bits = 0;
		while (num > 0) // count bit pairs
		{
			++bits;
			num >>= 2;
		}
		// powersOfTwo[bits] is at or above the root; the result can be one off.
		int guess = powersOfTwo[bits];
		int next;
		do
		{
			next = guess;
			guess = (orig / next + next) >> 1;
		}
		while (Math.abs(next - guess) > 1);
		return guess;
	}

	private void updateVelocity() // update per tick move from heading + speed
	{
		short shiftedIndex = (short)(heading - 12);
		if (shiftedIndex < 0)
		{
			shiftedIndex += 32;
		}
		// Heading 12 is table angle 0 (east); each heading step is 8 of the 256 angles, stored as
		// (cos, sin) pairs.
		short angle = (short)((shiftedIndex << 8) / 32);
		dxPerTick = (speed * RaceCanvas.cosTable[angle * 2]) >> 5;
		// negated because screen y grows downward
		dyPerTick = -(speed * RaceCanvas.cosTable[angle * 2 + 1]) >> 5;
	}

	public void draw(Graphics g)
	{
		if (surface == 2 && speed != 0)
		{
			// On surface 2 the car is lifted 1 pixel every other frame, with the crash sound for
			// the player.
			flicker = (byte)(prevFlicker ^ 1);
			if (flicker == 1 && carType == 0)
			{
				RaceCanvas.playSound(RaceCanvas.engineSound, 1);
			}
		}
		else
		{
			flicker = 0;
		}
		prevFlicker = flicker;
		// blink while cooldown runs: paint 2 of every 4 ticks
		if (cooldown % 4 >= 2)
		{
			return;
		}
		short slot = spriteSlot[angleIndex];
		int width = sizes4Bit[slot * 2];
		int height = sizes4Bit[slot * 2 + 1];
		int left = screenDx - width / 2 + 4;
		int top = screenDy - height / 2 + 40 - flicker;
		// Headings 5-8 and 21-31 show the frame of their mirror heading, flipped left to right.
		int flip = angleIndex >= 5 && angleIndex <= 8 || angleIndex >= 21 ? RaceCanvas.rotationAngles[1] : 0;
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
		if (carType == 0 || carType == 4 && RaceCanvas.timeTrial == 0)
		{
			directGraphics.drawImage(RaceCanvas.trackSprites.images[slot], left, top, 20, flip);
		}
		else if (RaceCanvas.gameMode != 2 || RaceCanvas.timeTrial == 0)
		{
			SpriteSheet sheet = carType == 1 || carType == 3 ? RaceCanvas.rivalSpritesA : RaceCanvas.rivalSpritesB;
			directGraphics.drawPixels(sheet.tiles[slot], true, 0, width, left, top, width, height, flip, 4444);
		}
	}

	/**
	 * Lays the skid marks of the cars that braked hard into the map buffer, where they scroll
	 * with the road until the map is drawn anew.
	 */
	public static void laySkidMarks()
	{
		for (byte index = 0; index < carCount; ++index)
		{
			Car car = RaceCanvas.cars[index];
			// Marks are only laid on surface 0, and in a time trial only by car 0.
			if (car.skidMarkPending != 1 || car.surface != 0)
			{
				continue;
			}
			if (index != 0 && RaceCanvas.timeTrial != 0)
			{
				continue;
			}
			car.skidMarkPending = 0;
			short slot = spriteSlot[car.angleIndex];
			int left = car.screenDx - sizes4Bit[slot * 2] / 2 - 8;
			int top = car.screenDy - sizes4Bit[slot * 2 + 1] / 2 - 8;
			Image mark = RaceCanvas.trackSprites.images[22 + markerFrames[car.heading]];
			int flip = RaceCanvas.rotationAngles[markerFlips[car.heading]];
			RaceCanvas.mapDirect.drawImage(mark, left + markerOffsetA[car.heading * 2] * 12 / 8, top + markerOffsetA[car.heading * 2 + 1] * 12 / 8, 20, flip);
			RaceCanvas.mapDirect.drawImage(mark, left + markerOffsetB[car.heading * 2] * 12 / 8, top + markerOffsetB[car.heading * 2 + 1] * 12 / 8, 20, flip);
		}
	}

	/**
	 * Paints the smoke puffs: dust from trackSprites 18-21, brake smoke from sideSprites 1-4.
	 */
	public void drawPuffs()
	{
		for (int i = 0; i < 4; ++i)
		{
			// Bit 15 marks the slot in use, bit 14 selects brake smoke and the low bits are the
			// frame.
			if ((effects[i][0] & 0x8000) == 0)
			{
				continue;
			}
			Image puff;
			if ((effects[i][0] & 0x4000) == 0)
			{
				puff = RaceCanvas.trackSprites.images[18 + (effects[i][0] & 0x3fff)];
			}
			else
			{
				puff = RaceCanvas.sideSprites.images[1 + (effects[i][0] & 0x3fff)];
			}
			RaceCanvas.directGraphics.drawImage(puff, effects[i][1] - RaceCanvas.cameraX + 4, effects[i][2] - RaceCanvas.cameraY + 40, 20, 0);
		}
	}

	/**
	 * Bubble sort of resultOrder, most points first; equal points go to the car with more wins.
	 */
	public static void sortStandings()
	{
		byte last = (byte)(carCount - 1);
		for (byte i = 0; i < last; ++i)
		{
			for (byte j = 0; j < last - i; ++j)
			{
				Car a = RaceCanvas.cars[resultOrder[j]];
				Car b = RaceCanvas.cars[resultOrder[j + 1]];
				if (a.points < b.points || a.points == b.points && a.wins < b.wins)
				{
					byte temp = resultOrder[j];
					resultOrder[j] = resultOrder[j + 1];
					resultOrder[j + 1] = temp;
				}
			}
		}
	}

	/**
	 * Bubble sorts startOrder and stores each car's position in rank.
	 *
	 * @param sortMode 0 = by total time, else by race progress
	 */
	public static void updatePlacements(byte sortMode)
	{
		byte last = (byte)(carCount - 1);
		for (byte i = 0; i < last; ++i)
		{
			for (byte j = 0; j < last - i; ++j)
			{
				// Finished cars never swap, so they keep their finishing order.
				if (ranksBefore(j, j + 1, sortMode))
				{
					byte temp = startOrder[j];
					startOrder[j] = startOrder[j + 1];
					startOrder[j + 1] = temp;
				}
			}
		}
		for (byte i = 0; i < carCount; ++i)
		{
			RaceCanvas.cars[startOrder[i]].rank = i;
		}
	}

	/**
	 * Collisions and blocking between every pair of cars.
	 */
	public static void updateCollisions()
	{
		for (byte i = 0; i < carCount - 1; ++i)
		{
			for (byte j = 0; j < carCount - 1 - i; ++j)
			{
				Car a = RaceCanvas.cars[i];
				Car b = RaceCanvas.cars[j + i + 1];
				int dx = (a.posX >> 16) - (b.posX >> 16);
				int dy = (a.posY >> 16) - (b.posY >> 16);
				int distSq = dx * dx + dy * dy;
				if (distSq < 208 && (RaceCanvas.gameMode != 2 || RaceCanvas.timeTrial == 0) && a.overtakeState == 0 && b.overtakeState == 0) // collision
				{
					if (Math.abs(a.speed - b.speed) > (RaceCanvas.cars[0].maxSpeed - 1365) / 2 && a.cooldown == 0 && b.cooldown == 0) // large speed difference: both spin
					{
						if (i == 0)
						{
							RaceCanvas.playSound(RaceCanvas.engineSound, 1);
						}
						boolean freshA = a.spinning == 0;
						boolean freshB = b.spinning == 0;
						a.startSpin();
						b.startSpin();
						// The car behind drops to 2/3 speed, the car ahead goes to 4/3, capped at
						// its max speed. turnRate is 0..2, so a spin turns 1..3 steps per tick.
						Car rear = a.rank > b.rank ? a : b;
						Car front = rear == a ? b : a;
						rear.turnRate = (byte)((rear.speed - 1365) * 2 / (RaceCanvas.cars[0].maxSpeed - 1365));
						rear.slowDown();
						front.speedUp();
						front.turnRate = (byte)((front.speed - 1365) * 2 / (RaceCanvas.cars[0].maxSpeed - 1365));
						// The relative heading decides which way each car spins: spinDirection 1 rotates
						// backward, 2 forward. A car that was already spinning keeps its direction.
						boolean crossed = rear.countStepsForward(rear.heading, front.heading) > 16;
						if (freshA)
						{
							a.spinDirection = (byte)(crossed ? 2 : 1);
						}
						if (freshB)
						{
							b.spinDirection = (byte)(crossed ? 1 : 2);
						}
					}
					else if (a.cooldown == 0 && b.cooldown == 0) // small speed difference: push the car behind back
					{
						if (i == 0)
						{
							RaceCanvas.playSound(RaceCanvas.engineSound, 1);
						}
						Car rear = a.rank > b.rank ? a : b;
						if (rear.spinning == 0)
						{
							// The distance is at most 14 because distSq < 208.
							rear.pushBack(isqrt(distSq));
							rear.slowDown();
						}
					}
				}
				else if (distSq < 2916)
				{
					int gapA = a.blocked == 0 ? a.lateralGap : a.aheadGap;
					int gapB = b.blocked == 0 ? b.lateralGap : b.aheadGap;
					if (a.rank > b.rank)
					{
						a.hazardAhead[j + i + 1] = 0;
						if (b.side != 0 && gapB >= 18)
						{
							if (b.side == a.side && Math.abs(gapA - gapB) < 24 && a.speed > b.speed)
							{
								a.hazardAhead[j + i + 1] = 1;
							}
							else if (b.side != a.side && gapA + gapB < 24 && a.speed > b.speed)
							{
								a.hazardAhead[j + i + 1] = 1;
							}
						}
						else
						{
							a.blockedBy[j + i + 1] = 1;
						}
						// The front car's own blockedBy on the rear car is only released once they
						// are more than 20 pixels apart.
						if (distSq > 400)
						{
							b.blockedBy[i] = 0;
						}
					}
					else
					{
						b.hazardAhead[i] = 0;
						if (a.side == 0 || gapA < 18)
						{
							b.blockedBy[i] = 1;
						}
						if (b.side == a.side && Math.abs(gapA - gapB) < 24 && b.speed > a.speed)
						{
							b.hazardAhead[i] = 1;
						}
						else if (b.side != a.side && gapA + gapB < 24 && b.speed > a.speed)
						{
							b.hazardAhead[i] = 1;
						}
						if (distSq > 400)
						{
							a.blockedBy[j + i + 1] = 0;
						}
					}
				}
				else // far apart
				{
					a.blockedBy[j + i + 1] = 0;
					b.blockedBy[i] = 0;
					a.hazardAhead[j + i + 1] = 0;
					b.hazardAhead[i] = 0;
				}
			}
		}
	}

	private void startSpin()
	{
		if (spinning == 0)
		{
			spinTicks = 0;
			spinning = 1;
			spinTimer = 0;
			skidStarted = 1;
		}
	}

	/**
	 * Both arguments must be in 0..31, otherwise the loop never meets b. The result is 0..31.
	 */
	private byte countStepsForward(byte a, byte b)
	{
		byte steps = 0;
		while (a != b)
		{
			a = rotateForward(a, (byte)1);
			++steps;
		}
		return steps;
	}

	/**
	 * One tick. Order matters: the surface is read before the skid check, offsetX/offsetY before
	 * spawnEffects, the car moves before updateSegment measures it, and chooseTurn reads what
	 * updateSegment found.
	 */
	public void advance()
	{
		updateSurface();
		updateSpin();
		checkSkid();
		offsetX = (short)(dxPerTick >> 16);
		offsetY = (short)(dyPerTick >> 16);
		updateOvertake(); // update maxSpeed and targetSpeed
		updateBlocked();
		animateEffects();
		spawnEffects();
		countLapTime();
		move();
		updateSegment();
		chooseTurn();
		applySteering();
		updateSpeed();
		// While spinning, updateSpin rotates the sprite on its own.
		if (spinning == 0)
		{
			angleIndex = heading;
		}
	}

	private void slowDown() // to 2/3 speed, never below 1365
	{
		speed = speed * 2 / 3;
		if (speed < 1365)
		{
			speed = 1365;
		}
		updateVelocity();
	}

	private void speedUp() // to 4/3 speed, capped at maxSpeed
	{
		speed = speed * 4 / 3;
		if (speed > maxSpeed)
		{
			speed = maxSpeed;
		}
		updateVelocity();
	}

	private void pushBack(int distance)
	{
		// Only the position moves, by 14 - distance pixels backwards. Speed and heading are
		// restored afterwards.
		int savedSpeed = speed;
		byte savedDirection = heading;
		speed = (14 - distance) * 128;
		heading -= 16;
		if (heading < 0)
		{
			heading += 32;
		}
		updateVelocity();
		posX += dxPerTick;
		posY += dyPerTick;
		speed = savedSpeed;
		heading = savedDirection;
	}

	private static boolean ranksBefore(int i, int j, byte mode)
	{
		Car a = RaceCanvas.cars[startOrder[i]];
		Car b = RaceCanvas.cars[startOrder[j]];
		if (mode == 0) // sort by total time
		{
			return a.totalTime > b.totalTime;
		}
		if (a.finished == 1 || b.finished == 1)
		{
			return false;
		}
		else if (a.lap != b.lap)
		{
			return a.lap < b.lap;
		}
		else if (a.segment != b.segment)
		{
			return a.segment < b.segment;
		}
		return a.segmentPart < b.segmentPart; // all equal: keep order
	}

	private void updateTargetSpeed()
	{
		short[] points = RaceCanvas.trailPoints[RaceCanvas.selectedTrack];
		// The low byte of each point's third entry is a speed hint, 1365 + (hint + 100) *
		// (maxSpeed - 1365) / 330; the target is the change from this point to the next.
		targetSpeed = ((points[(segment + 1) * 4 + 2] & 0xff) + 100) * (maxSpeed - 1365) / 330
				- ((points[segment * 4 + 2] & 0xff) + 100) * (maxSpeed - 1365) / 330;
		if (targetSpeed >= 0)
		{
			// The change picks a step of 0..9, x4/3 (rennera's x6/8 at 16/9 of its speed).
			targetSpeed = speedProfile[carType][(byte)(9 * targetSpeed / (maxSpeed - 1365))] * 4 / 3;
			if (overtakeState == 1)
			{
				// While catching up, the step is a flat one whatever the road.
				targetSpeed = (30 - rank) * 16 / 9;
			}
			else if (overtakeState == 2 && RaceCanvas.timeTrial == 0)
			{
				targetSpeed -= (rank + 1) * 16 / 9;
			}
		}
		else
		{
			targetSpeed = -(brakeTable[(byte)(-9 * targetSpeed / (maxSpeed - 1365))] * 4 / 3);
		}
	}

	private void computeTrackPos(byte part, short segIdx, short offset) // interpolated track point, result in trackX and trackY
	{
		short[] points = RaceCanvas.trailPoints[RaceCanvas.selectedTrack];
		short[] inner = RaceCanvas.trailSegments[RaceCanvas.selectedTrack];
		int curveBase = part * 4;
		int pointBase = segIdx * 4;
		int innerBase = offset * 2;
		// The two end points and the two inner points of the segment, blended with row part of
		// bezierTable (2^14 fixed point), rounded to the nearest unit.
		trackX = points[pointBase] * RaceCanvas.bezierTable[curveBase]
				+ inner[innerBase] * RaceCanvas.bezierTable[curveBase + 1]
				+ inner[innerBase + 2] * RaceCanvas.bezierTable[curveBase + 2]
				+ points[pointBase + 4] * RaceCanvas.bezierTable[curveBase + 3];
		if (trackX > 0)
		{
			trackX += 0x2000;
		}
		else
		{
			trackX -= 0x2000;
		}
		trackX >>= 14;
		trackY = points[pointBase + 1] * RaceCanvas.bezierTable[curveBase]
				+ inner[innerBase + 1] * RaceCanvas.bezierTable[curveBase + 1]
				+ inner[innerBase + 3] * RaceCanvas.bezierTable[curveBase + 2]
				+ points[pointBase + 5] * RaceCanvas.bezierTable[curveBase + 3];
		if (trackY > 0)
		{
			trackY += 0x2000;
		}
		else
		{
			trackY -= 0x2000;
		}
		trackY >>= 14;
		trackX = trackX * 12 / 8;
		trackY = trackY * 12 / 8;
	}

	private void updateOvertake()
	{
		if (carType == 0)
		{
			return; // player
		}
		// out of the play area behind the player: raise the max speed; far out ahead: lower it
		if (rank > RaceCanvas.cars[0].rank && (screenDx > 168 || screenDx < -24 || screenDy > 168 || screenDy < -24))
		{
			overtakeState = 1;
			maxSpeed = (short)(maxSpeedTable[6] - 53 * rank);
			updateTargetSpeed();
		}
		else if (rank < RaceCanvas.cars[0].rank && (screenDx > 168 + 168 / aheadMarginDivisor || screenDx < -24 - 168 / aheadMarginDivisor
				|| screenDy > 168 + 168 / aheadMarginDivisor || screenDy < -24 - 168 / aheadMarginDivisor))
		{
			overtakeState = 2;
			int penalty = RaceCanvas.timeTrial == 0 ? 30 : 15;
			maxSpeed = (short)(maxSpeedTable[carType] - (rank + 1) * (penalty * 4 / 3));
			updateTargetSpeed();
		}
		else if (overtakeState == 2 || blocked == 0)
		{
			overtakeState = 0;
			maxSpeed = maxSpeedTable[carType];
			updateTargetSpeed();
		}
	}

	private void updateSpeed()
	{
		if (spinning == 1)
		{
			decelerateTo((byte)(surface == 2 ? 5 : 0), (short)0);
		}
		else if (surface == 2 || surface == 1)
		{
			decelerateTo((byte)9, (short)1365);
		}
		else if (carType != 0)
		{
			if (countdownTimer != 0)
			{
				targetSpeed = speed < 2048 ? 0 : -71;
			}
			else if (sideBlock == 1)
			{
				targetSpeed = -brakeTable[9] * 16 / 9;
			}
			int step = targetSpeed;
			// Braking is halved while blocked. Only an unhalved sideBlock step (-204) passes -195.
			if (targetSpeed < 0 && blocked == 1)
			{
				step /= 2;
			}
			speed += step * 6 / 8;
			if (step < -195 && speed > 1365 + (maxSpeed - 1365) / 3)
			{
				brakeSmoke = 1;
				skidMarkPending = 1;
			}
			// AI cars never stop outside a spin.
			if (targetSpeed >= 0)
			{
				if (speed > maxSpeed)
				{
					speed = maxSpeed;
				}
			}
			else if (speed < 1365)
			{
				speed = 1365;
			}
			updateVelocity();
		}
		else if ((RaceCanvas.keyCode == 53 || RaceCanvas.keyCode == 55 || RaceCanvas.keyCode == 57) && speed >= 1365) // player braking
		{
			if (brakeStep == 0)
			{
				// The first brake step follows the speed within 0..5, then grows by one per tick
				// up to 9. Holding 9 above a third of the range leaves skid marks and brake smoke.
				brakeStep = (byte)((speed - 1365) * 5 / (maxSpeed - 1365));
			}
			decelerateTo(brakeStep, (short)1365);
			++brakeStep;
			if (brakeStep > 9)
			{
				brakeStep = 9;
				if (speed > 1365 + (maxSpeed - 1365) / 3)
				{
					brakeSmoke = 1;
					skidMarkPending = 1;
				}
			}
		}
		else if (countdownTimer != 0)
		{
			decelerateTo((byte)0, (short)2048);
		}
		else
		{
			brakeStep = 0;
			if (speed < maxSpeed)
			{
				short gain = (short)(speedProfile[0][(speed - 1365) * 9 / (maxSpeed - 1365)] * 4 / 3);
				if (gearChoice == 0)
				{
					gain = (short)(gain * 8 / 7);
				}
				if (RaceCanvas.keyCode == 54 || RaceCanvas.keyCode == 52)
				{
					gain = (short)(gain * 8 / 10);
				}
				speed += gain;
				if (speed > maxSpeed)
				{
					speed = maxSpeed;
				}
				updateVelocity();
			}
		}
	}

	private void decelerateTo(byte brakeIndex, short minSpeed)
	{
		speed -= brakeTable[brakeIndex] * 4 / 3;
		if (speed < minSpeed)
		{
			speed = minSpeed;
		}
		updateVelocity();
	}

	private void updateSegment()
	{
		short[] points = RaceCanvas.trailPoints[RaceCanvas.selectedTrack];
		int x = posX >> 16;
		int y = posY >> 16;
		// distances to the current point and to the next point
		int ax = x - points[segment * 4] * 12 / 8;
		int ay = y - points[segment * 4 + 1] * 12 / 8;
		int bx = x - points[(segment + 1) * 4] * 12 / 8;
		int by = y - points[(segment + 1) * 4 + 1] * 12 / 8;
		int dist1 = isqrt(ax * ax + ay * ay);
		int total = dist1 + isqrt(bx * bx + by * by);
		if (total != 0)
		{
			// how far the car sits between the two points, in percent
			ratio = 100 * dist1 / total;
		}
		byte part = (byte)(ratio * 20 / 100);
		segmentPart = part;
		computeTrackPos(part, segment, segmentOffset);
		int x1 = trackX;
		int y1 = trackY;
		if (skidStarted == 1) // remember the road position where the spin starts
		{
			savedX = x1;
			savedY = y1;
			savedSegment = segment;
			savedOffset = segmentOffset;
			savedPart = segmentPart;
		}
		byte nextPart = (byte)(part + 1);
		short nextSeg = segment;
		short nextOff = segmentOffset;
		if (nextPart == 20) // crossed segment boundary
		{
			nextPart = 0;
			++nextSeg;
			nextOff += 2;
		}
		computeTrackPos(nextPart, nextSeg, nextOff);
		int x2 = trackX;
		int y2 = trackY;
		deltaX = x2 - x1;
		deltaY = y1 - y2;
		// normal of the track direction, scaled to 128; the two samples must differ
		int dxUnit = y1 - y2;
		int dyUnit = x2 - x1;
		int len = isqrt(dxUnit * dxUnit + dyUnit * dyUnit << 14);
		dxUnit = (dxUnit << 14) / len;
		dyUnit = (dyUnit << 14) / len;
		// Flipping the normal makes side and lateralGap relative to the coming turn.
		if (turnDir == 0)
		{
			dxUnit = -dxUnit;
			dyUnit = -dyUnit;
		}
		// blocked: measure from a reference point shifted sideways
		if (blocked == 1 && overtakeState != 1)
		{
			aheadGap = dxUnit * x + dyUnit * y + (-(y1 * dyUnit) - x1 * dxUnit) >> 7;
			x1 += dxUnit * 16 * 12 / 8 >> 7;
			y1 += dyUnit * 16 * 12 / 8 >> 7;
		}
		// Signed pixel distance from the line through (x1, y1); the sign picks the side.
		lateralGap = dxUnit * x + dyUnit * y + (-(y1 * dyUnit) - x1 * dxUnit) >> 7;
		side = (byte)(lateralGap < 0 ? 0 : 1);
		lateralGap = Math.abs(lateralGap);
		if (lateralGap > 108)
		{
			lateralGap = 108;
		}
	}

	private void chooseTurn() // compare heading to the track direction and pick a steering action
	{
		if (carType == 0)
		{
			lastAction = RaceCanvas.keyCode;
		}
		byte vecHeading = headingFromVector(deltaX, deltaY);
		if (skidStarted == 1) // save road heading for spin recovery
		{
			savedHeading = vecHeading;
			skidStarted = 0;
		}
		// The look point is the road heading turned by 1 to 4 steps, growing with the distance
		// from the line.
		byte lookSteps = (byte)(1 + lateralGap * 3 / 108);
		boolean back = side == 0 ? turnDir == 1 : turnDir != 1;
		byte look = back ? rotateBack(vecHeading, lookSteps) : rotateForward(vecHeading, lookSteps);
		byte steps = turnDir == 1 ? stepsBackward(heading, look) : countStepsForward(heading, look);
		// The key (AI: action) that turns toward the coming turn, the other one, and the key that
		// does the same while braking.
		byte toward = (byte)(turnDir == 1 ? 54 : 52);
		byte away = (byte)(turnDir == 1 ? 52 : 54);
		byte held = (byte)(turnDir == 1 ? 57 : 55);
		byte outer = (byte)(side == 0 ? 4 : blocked == 1 ? 4 : 3);
		if (carType == 0)
		{
			if (lastAction == toward || RaceCanvas.keyCode == held)
			{
				setSteerStepIntoTurn(steps, outer);
			}
			else
			{
				setSteerStep(steps);
			}
			return;
		}
		boolean other = setTurnStage(steps);
		// The AI leaves the wheel alone when nearly aligned and close to the line, and before
		// segment 1 is first reached after the start.
		if (turnStage < 2 && lateralGap < 12 || freshStart == 1)
		{
			steerStep = 0;
			lastAction = 0;
		}
		else if (other)
		{
			lastAction = away;
			steerStep = steerTable[2][turnStage];
		}
		else
		{
			lastAction = toward;
			steerStep = steerTable[side != 0 && (blocked != 1 || overtakeState == 1) ? 3 : 4][turnStage];
		}
	}

	private void setSteerStep(byte toTarget)
	{
		if (setTurnStage(toTarget))
		{
			steerStep = steerTable[1][turnStage];
		}
		else
		{
			steerStep = steerTable[0][turnStage];
		}
	}

	private void setSteerStepIntoTurn(byte toTarget, byte sideIndex)
	{
		if (setTurnStage(toTarget))
		{
			steerStep = steerTable[0][turnStage];
		}
		else
		{
			steerStep = steerTable[sideIndex][turnStage];
		}
	}

	/**
	 * Steps past 16 mean the other way round is shorter. turnStage is always 0..8.
	 */
	private boolean setTurnStage(byte magnitude) // true when the shorter way is the other direction
	{
		boolean other = magnitude > 16;
		turnStage = other ? (byte)(32 - magnitude) : magnitude;
		if (turnStage > 8)
		{
			turnStage = 8;
		}
		return other;
	}

	private byte stepsBackward(byte a, byte b)
	{
		byte steps = 0;
		while (a != b)
		{
			a = rotateBack(a, (byte)1);
			++steps;
		}
		return steps;
	}

	private byte rotateBack(byte idx, byte steps) // -steps, wrapping at 32
	{
		for (int i = 0; i < steps; ++i)
		{
			if (--idx < 0)
			{
				idx += 32;
			}
		}
		return idx;
	}

	private byte rotateForward(byte idx, byte steps) // +steps, wrapping at 32
	{
		for (int i = 0; i < steps; ++i)
		{
			if (++idx >= 32)
			{
				idx = 0;
			}
		}
		return idx;
	}

	/**
	 * 1 when the shorter way from a to b (0..255) runs downward, across the wrap if needed.
	 */
	private byte turnDirection(short a, short b)
	{
		short d = (short)Math.abs(b - a);
		if (a > b)
		{
			return (byte)(d < 128 ? 1 : 0);
		}
		return (byte)(d > 128 ? 1 : 0);
	}

	private void updateBlocked()
	{
		blocked = 0;
		sideBlock = 0;
		for (byte i = 0; i < carCount; ++i)
		{
			if (blockedBy[i] != 0 && overtakeState == 0)
			{
				blocked = 1;
			}
			if (hazardAhead[i] != 0 && overtakeState == 0 && RaceCanvas.timeTrial == 0)
			{
				sideBlock = 1;
			}
		}
	}

	/**
	 * Samples the four tiles under the car and keeps the surface with the highest weight.
	 */
	private void updateSurface()
	{
		// Positions wrap into one 1536 x 3072 map. A single addition only covers values down to
		// -1536.
		short slot = spriteSlot[angleIndex];
		short px = (short)((posX >> 16) - sizes4Bit[slot * 2] / 2);
		if (px >= 1536)
		{
			px -= 1536 * (px / 1536);
		}
		else if (px < 0)
		{
			px += 1536;
		}
		short py = (short)((posY >> 16) - sizes4Bit[slot * 2 + 1] / 2);
		if (py >= 3072)
		{
			py -= 3072 * (py / 3072);
		}
		else if (py < 0)
		{
			py += 3072;
		}
		byte inTileX = (byte)(px % 12);
		byte inTileY = (byte)(py % 12);
		px = (short)(px / 12 * 12);
		py = (short)(py / 12 * 12);
		if (inTileY >= 6)
		{
			py = (short)RaceCanvas.addWrapped3072(py, 12);
		}
		if (inTileX >= 6)
		{
			px = (short)RaceCanvas.addWrapped1536(px, 12);
		}
		short nextX = (short)RaceCanvas.addWrapped1536(px, 12);
		short nextY = (short)RaceCanvas.addWrapped3072(py, 12);
		candidateTypes[0] = lookupSurface(px, py);
		candidateTypes[1] = lookupSurface(nextX, py);
		candidateTypes[2] = lookupSurface(px, nextY);
		candidateTypes[3] = lookupSurface(nextX, nextY);
		surface = 0;
		// Ties keep the earlier candidate. Walls (3..18) beat the kerb (19), which beats 1 and 2.
		for (int i = 0; i < 4; ++i)
		{
			if (typeWeight[candidateTypes[i]] > typeWeight[surface])
			{
				surface = candidateTypes[i];
			}
		}
		if (surface == 1 || surface == 2)
		{
			++surfaceStreak;
		}
		else
		{
			surfaceStreak = 0;
		}
	}

	private byte lookupSurface(short px, short py)
	{
		int block = RaceCanvas.trackBytes[RaceCanvas.selectedTrack * 32 * 64 + py / 48 * 32 + px / 48];
		if (block < 0)
		{
			block += 256;
		}
		block = RaceCanvas.trackTable[RaceCanvas.selectedTrack * 256 + block];
		// Each block holds 4 x 4 tiles of 12 pixels. RaceCanvas draws bits 5-15 of an entry
		// (transform and tile); the low 5 bits are the surface.
		int type = RaceCanvas.blockData[block * 4 * 4 + py % 48 / 12 * 4 + px % 48 / 12] & 0x1f;
		// 11 is read as 19, outside the 3..18 range that checkSkid treats as a wall.
		if (type == 11)
		{
			type = 19;
		}
		return (byte)type;
	}

	private void checkSkid()
	{
		nextCandidate = 0;
		if (surface >= 3 && surface < 19 && overtakeState != 1 && (carType == 0 || RaceCanvas.timeTrial == 0))
		{
			// A car still spinning against the same wall tries another candidate first.
			if (spinning == 1 && surface == lastSurface && !findNextType(nextCandidate))
			{
				return;
			}
			// Tries candidates until one faces the car within 16 steps; if none does, there is
			// no bounce.
			while (!matchesHeading())
			{
				if (!findNextType(nextCandidate))
				{
					return;
				}
			}
			lastSurface = surface;
			boolean fresh = spinning == 0;
			startSpin();
			// At 8 steps (90 degrees) or more from the wall's heading, the car bounces back.
			byte diff = (byte)Math.abs(heading - targetHeading);
			if (diff >= 16)
			{
				diff = (byte)(32 - diff);
			}
			if (diff >= 8)
			{
				targetHeading = (byte)(targetHeading + 16);
				if (targetHeading >= 32)
				{
					targetHeading -= 32;
				}
			}
			byte turnDelta = (byte)(targetHeading - heading);
			if (turnDelta < 0)
			{
				turnDelta += 32;
			}
			// A car that was already spinning keeps its turn.
			if (fresh)
			{
				spinDirection = (byte)(turnDelta >= 16 ? 1 : 2);
				turnRate = (byte)((speed - 1365) * 2 / (maxSpeed - 1365));
			}
			heading = targetHeading;
			targetAngle = (short)(heading * 10);
			// Every bounce costs a third of the speed.
			speed = speed * 2 / 3;
			if (carType == 0)
			{
				RaceCanvas.playSound(RaceCanvas.engineSound, 1);
			}
			updateVelocity();
		}
		else if ((surface == 2 || surface == 1) && surfaceStreak > 2 && (speed > maxSpeed * 2 / 3 && spinning == 0
				&& lastAction != 0 && lastAction != 53 && overtakeState != 1
				&& (carType == 0 || RaceCanvas.timeTrial == 0) || surfaceStreak > 6 && spinning == 0))
		{
			surfaceStreak = 0;
			startSpin();
			spinDirection = (byte)(lastAction != 54 && lastAction != 57 ? 2 : 1);
			turnRate = (byte)((speed - 1365) * 2 / (maxSpeed - 1365));
		}
	}

	private boolean findNextType(byte startIndex) // next candidate tile with a different wall
	{
		int i = startIndex;
		for (; i < 4; ++i)
		{
			byte type = candidateTypes[i];
			if (type == surface || type < 3 || type >= 19)
			{
				continue;
			}
			surface = type;
			nextCandidate = (byte)(i + 1);
			return true;
		}
		nextCandidate = (byte)i;
		return false;
	}

	private boolean matchesHeading()
	{
		byte hd = heading;
		if (heading >= 4 && heading < 21)
		{
			targetHeading = targetHeadingB[surface - 3];
		}
		else
		{
			targetHeading = targetHeadingA[surface - 3];
		}
		if (hd < targetHeading)
		{
			hd += 32;
		}
		return hd - targetHeading < 16;
	}

	private void updateSpin()
	{
		if (cooldown != 0)
		{
			--cooldown;
		}
		if (carType == 0 && surface == 19 && speed != 0)
		{
			RaceCanvas.playSound(RaceCanvas.engineSound, 1);
		}
		if (spinning != 1)
		{
			return;
		}
		// spinTimer is armed with 10 when the spin has run 42 ticks or the car stops. The car
		// returns to the road once it runs out and no other car is within 54 pixels of the saved
		// spot. The entry whose index equals carType is skipped.
		if (spinTimer != 0)
		{
			--spinTimer;
			if (spinTimer > 0 || spinTimer <= -40)
			{
				return;
			}
			for (byte j = 0; j < carCount; ++j)
			{
				if (j == carType)
				{
					continue;
				}
				int dx = savedX - (RaceCanvas.cars[j].posX >> 16);
				int dy = savedY - (RaceCanvas.cars[j].posY >> 16);
				if (dx * dx + dy * dy < 2916)
				{
					return;
				}
			}
			spinTicks = 0; // put the car back on the road
			spinning = 0;
			segment = savedSegment;
			segmentOffset = savedOffset;
			segmentPart = savedPart;
			posX = savedX << 16;
			posY = savedY << 16;
			angleIndex = savedHeading;
			heading = savedHeading;
			targetAngle = (short)(heading * 10);
			renderAngle = targetAngle;
			speed = 1365;
			updateVelocity();
			updateSurface();
			// 36 ticks of cooldown: draw hides the car 2 ticks of every 4, and collisions are
			// ignored until it runs out.
			cooldown = 36;
			updateDirection((short)(segment + 1));
			// The camera jumps with the player, so the whole map is drawn anew, without the old
			// skid marks.
			if (carType == 0)
			{
				RaceCanvas.redrawAll = true;
			}
		}
		else
		{
			// Turns turnRate + 1 steps per tick, so 1..3.
			if (spinDirection == 1)
			{
				angleIndex = rotateBack(angleIndex, (byte)(turnRate + 1));
			}
			else
			{
				angleIndex = rotateForward(angleIndex, (byte)(turnRate + 1));
			}
			++spinTicks;
			if (spinTicks == 42 || speed == 0)
			{
				spinTimer = 10;
			}
		}
	}

	private void spawnEffects()
	{
		byte spawn = 0;
		if (speed > 0 && (surface == 2 || surface == 1) && (carType == 0 || RaceCanvas.gameMode != 2 || RaceCanvas.timeTrial == 0))
		{
			spawn = 2; // dust
		}
		else if (brakeSmoke == 1)
		{
			brakeSmoke = 0;
			if (carType == 0 || RaceCanvas.timeTrial == 0)
			{
				spawn = 1; // brake smoke
			}
		}
		if (spawn == 0)
		{
			return;
		}
		// One puff per side, each in the first free slot of four; with all slots busy, nothing
		// is added.
		for (int layer = 0; layer < 2; ++layer)
		{
			for (int slot = 0; slot < 4; ++slot)
			{
				if ((effects[slot][0] & 0x8000) != 0)
				{
					continue;
				}
				effects[slot][0] = RaceCanvas.randomBelow(1) == 0 ? (short)0x8000 : (short)0x8002;
				if (spawn == 1)
				{
					effects[slot][0] |= 0x4000;
				}
				byte[] offsets = layer == 0 ? markerOffsetA : markerOffsetB;
				effects[slot][1] = (short)((posX >> 16) - 12 + offsets[angleIndex * 2] * 12 / 8 - 4);
				effects[slot][2] = (short)((posY >> 16) - 12 + offsets[angleIndex * 2 + 1] * 12 / 8 - 4);
				// The puff drifts at 2/3 of the car's whole-pixel movement per tick.
				effects[slot][3] = (short)(offsetX * 2 / 3);
				effects[slot][4] = (short)(offsetY * 2 / 3);
				effects[slot][1] += offsetX * 2 / 3;
				effects[slot][2] += offsetY * 2 / 3;
				break;
			}
		}
	}

	private void animateEffects()
	{
		for (int i = 0; i < 4; ++i)
		{
			if ((effects[i][0] & 0x8000) == 0)
			{
				continue;
			}
			++effects[i][0];
			effects[i][1] += effects[i][3];
			effects[i][2] += effects[i][4];
			// A puff started at frame 0 shows 0 and 1, one started at 2 shows 2 and 3.
			if ((effects[i][0] & 7) == 2 || (effects[i][0] & 7) == 4)
			{
				effects[i][0] = 0;
			}
		}
	}

	private void countLapTime()
	{
		// In a time trial the timer waits for the player's first crossing; it stops
		// once this car has finished.
		if (RaceCanvas.timeTrial != 0 && RaceCanvas.cars[0].lap == 0 || finished != 0)
		{
			return;
		}
		lapTime += lapTickTime[RaceCanvas.selectedTrack];
	}

	private void move()
	{
		posX += dxPerTick;
		posY += dyPerTick;
		short[] points = RaceCanvas.trailPoints[RaceCanvas.selectedTrack];
		// passed the line at the end of the current segment
		if ((dirCos * (posX >> 16) + dirSin * (6144 - (posY >> 16)) + dirOffset >> 14) >= 0)
		{
			++segment;
			segmentOffset += 2;
			// The last point repeats the first one a map copy away: wrapping to segment 0 moves
			// the car by 1536 x 3072 pixels times the circuit's trackWraps entries.
			if (segment == RaceCanvas.trailCounts[RaceCanvas.selectedTrack] - 1)
			{
				segment = 0;
				segmentOffset = 0;
				int dx = trackWraps[RaceCanvas.selectedTrack * 4];
				int dy = trackWraps[RaceCanvas.selectedTrack * 4 + 1];
				if (carType == 0)
				{
					// The camera moves with the player, so the map scrolls on as before.
					RaceCanvas.prevCameraX += 1536 * dx;
					RaceCanvas.prevCameraY += 3072 * dy;
				}
				posX += (1536 << 16) * dx;
				posY += (3072 << 16) * dy;
				// crossedFlag is only cleared on reaching segment 1, so a car that wraps again
				// before then does not count another lap.
				if (finished == 0 && crossedFlag == 0)
				{
					crossedFlag = 1;
					++lap;
					// The first crossing only starts the race; the race is finished on crossing
					// number raceLaps + 1 (RaceCanvas.raceLaps is the laps of the race).
					if (lap != 1)
					{
						totalTime += lapTime;
						if (lapTime < bestLap)
						{
							bestLap = lapTime;
						}
						if (carType == 0)
						{
							lastLap = lapTime;
							RaceCanvas.bannerTimer = 22;
							// Past 3 laps on the first tyres, or past 5 on the second, each lap
							// lowers the steering scale by one.
							if ((tyreChoice == 0 && lap > 3 || tyreChoice == 1 && lap > 5) && RaceCanvas.gameMode != 1)
							{
								--tyreGrip;
							}
						}
						if (lap == RaceCanvas.raceLaps + 1)
						{
							finished = 1;
							if (carType == 0)
							{
								countdownTimer = 90;
							}
						}
						lapTime = 0;
					}
				}
			}
			else if (segment == 1)
			{
				freshStart = 0;
				crossedFlag = 0;
			}
			updateDirection((short)(segment + 1));
			if (carType != 0)
			{
				updateTargetSpeed();
			}
			// Both angles are the high byte of the packed third entry, on a 0..255 circle.
			turnDir = turnDirection((short)(points[segment * 4 + 2] >> 8 & 0xff), (short)(points[(segment + 1) * 4 + 2] >> 8 & 0xff));
		}
		sector = (byte)((posX >> 16) / 1536 + (posY >> 16) / 3072 * 3);
	}

	/**
	 * Converts a direction vector (y up) to a heading index 0..31.
	 */
	private byte headingFromVector(int x, int y)
	{
		byte result = heading;
		boolean right = true;
		boolean up = true;
		if (x < 0)
		{
			right = false;
			x = -x;
		}
		if (y < 0)
		{
			up = false;
			y = -y;
		}
		// A zero vector keeps the current heading.
		if (x + y > 0)
		{
			// 128 * y / length indexes arcTable, the angle in degrees.
			int deg = RaceCanvas.arcTable[(y << 11) / isqrt(x * x + y * y << 8)];
			if (right)
			{
				if (!up)
				{
					deg = 360 - deg;
				}
			}
			else if (up)
			{
				deg = 180 - deg;
			}
			else
			{
				deg += 180;
			}
			// degrees to 32 steps, rounded, plus the 12 of updateVelocity
			result = (byte)((deg << 14) / 1440 + 64 >> 7);
			result += 12;
			if (result > 31)
			{
				result -= 32;
			}
		}
		return result;
	}

	/**
	 * Builds the line through point `before`, at right angles to that point's direction byte. The
	 * last point takes its direction from point 0, because the track wraps there.
	 */
	private void updateDirection(short before) // line equation at the end of the given segment
	{
		short[] points = RaceCanvas.trailPoints[RaceCanvas.selectedTrack];
		int base = before * 4;
		short x = (short)(points[base] * 12 / 8);
		short y = (short)(6144 - points[base + 1] * 12 / 8);
		if (before == RaceCanvas.trailCounts[RaceCanvas.selectedTrack] - 1)
		{
			base = 0;
		}
		dirCos = RaceCanvas.cosTable[(points[base + 2] >> 8 & 0xff) * 2];
		dirSin = RaceCanvas.cosTable[(points[base + 2] >> 8 & 0xff) * 2 + 1];
		dirOffset = -(y * dirSin) - x * dirCos;
	}

	private void applySteering()
	{
		if (carType == 0 && steerStep > 3)
		{
			// Steering above 3 is scaled by tyreGrip / 31.
			steerStep = (byte)(steerStep * tyreGrip / 31);
		}
		if (carType == 0 && steerStep > 3)
		{
			if (aeroLoad == 0)
			{
				steerStep = (byte)(steerStep * 30 / 31);
			}
			else if (aeroLoad == 2)
			{
				steerStep = (byte)(steerStep * 21 / 20);
			}
			else if (aeroLoad == 3)
			{
				steerStep = (byte)(steerStep * 22 / 20);
			}
		}
		if (speed == 0 || spinning != 0)
		{
			return;
		}
		if (lastAction == 54 || lastAction == 57)
		{
			steer(-steerStep);
		}
		else if (lastAction == 52 || lastAction == 55)
		{
			steer(steerStep);
		}
	}

	/**
	 * Adds to targetAngle (wrapping at 320), then syncs heading and the velocity.
	 */
	private void steer(int turnDelta)
	{
		targetAngle += turnDelta;
		if (targetAngle < 0)
		{
			targetAngle += 320;
		}
		else if (targetAngle >= 320)
		{
			targetAngle -= 320;
		}
		// Rounding 315..319 gives 32, which is wrapped to 0.
		heading = (byte)((targetAngle + 5) / 10);
		if (heading >= 32)
		{
			heading = 0;
		}
		angleIndex = heading;
		updateVelocity();
	}
}
