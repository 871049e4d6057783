/*
 * Simulates one race car per instance, plus race bookkeeping shared by all cars in
 * RaceCanvas.cars. setup places a car and works out its top speed. tick then runs a fixed sequence
 * every frame: read the surface tiles, advance or end a spin, adjust the speed target, move in
 * 16.16 fixed point, measure the car against the track's curved segments and steer toward the
 * line, by key for carType 0 (the player) and automatically for the others. The static methods
 * work across all cars: resolveCollisions sets spin, push, blocking and hazard flags that
 * updateBlocked reads, while updateRanks and sortByRank order the cars by progress, time or score.
 * The painting methods draw the car sprite, smoke puffs and skid marks that stay put on the track,
 * clipped to the action area from 5,23 to 95,77.
 */
package rennera;

import com.siemens.mp.color_game.Layer;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Implements GameConfig, so frameSizes is reached unqualified. The per-car arrays below have six
 * slots, matching the six entries of sortedIndex and rankOrder, and every loop over them stops at
 * carCount.
 */
public class Car implements GameConfig {
    /**
     * Number of cars in play; every cross-car loop runs from 0 to carCount - 1 over
     * RaceCanvas.cars and the six-slot arrays, so it must not exceed 6.
     */
    public static byte carCount;
    public static byte[] sortedIndex = {0, 1, 2, 3, 4, 5};  // race position order
    public static byte[] rankOrder = {0, 1, 2, 3, 4, 5};    // score order
    public byte angleIndex; // sprite direction (0..31)
    /**
     * Movement direction 0..31 used by updateVelocity, where heading 12 maps to table angle 0;
     * angleIndex copies it except while spinning.
     */
    public byte heading;
    public byte carType; // 0 = player
    public static byte tyreChoice;
    public static byte gearChoice;
    public static byte aeroLoad;
    public static byte tyreGrip; // player steering scale, out of 31
    /**
     * Steering key for this tick: copied from RaceCanvas.lastKey for carType 0 and chosen by
     * chooseTurn for other cars. 54 or 57 makes applySteering lower angle10, 52 or 55 raises it,
     * and 0 leaves it unchanged.
     */
    public byte lastAction;
    /**
     * Grows by this track's lapTimeSteps entry each tick and is added to totalTime on every timed
     * crossing.
     */
    public int lapTime;
    public int lastLapTime;
    public int totalTime;
    /**
     * Starts at Integer.MAX_VALUE, so the first timed lap always becomes the best.
     */
    public int bestTime;
    /**
     * 1 when the shorter way from the current line point's angle to the next one goes downward,
     * else 0; updateSegment flips the normal when it is 0, and chooseTurn combines it with side.
     */
    public byte turnDir;
    public int ratio; // 0-100
    public int lateralGap; // lateral distance from the track line (0-54, clamped)
    public int aheadGap; // lateral distance measured while blocked
    public byte side; // side of the track line: 0 or 1
    /**
     * Which 768 by 1536 world block the car is in, counted three per row; for example x 800, y
     * 1600 gives 1 + 1 * 3 = 4.
     */
    public byte sectorIndex;
    public byte lapCount;
    public byte segmentPart; // sub-point inside current segment
    public short segment; // current segment on the track path
    public short segmentOffset; // segment * 2, index into RaceCanvas.lineControls
    public byte rank; // race position, 0 = leader
    public short score;
    public byte finished; // finished the complete race
    public byte pendingPop; // skid marks to queue on next paint
    /**
     * Ticks spent rotating in the current spin; at 42 the rotation ends and the 10-tick recovery
     * wait starts.
     */
    public byte stateTimer;
    /**
     * Spin direction for updateSpin: 1 turns angleIndex backward on each spin tick, and any other
     * value turns it forward.
     */
    public byte turnType;
    public byte spinning; // 1 = spinning
    public byte spinTimer; // countdown before recovering from a spin
    public byte turnRate; // spin step speed
    /**
     * Shared countdown set to 60 when the player finishes; while it is non-zero, other cars brake
     * and the player is slowed to 1152.
     */
    public static short penaltyTimer;
    /**
     * Divides the screen size into the extra margin that a car ahead of the player must pass
     * before it is held back; it must not be zero.
     */
    public static short trackDivisor;
    public byte cooldown; // blink ticks after recovering from a spin
    public byte[] blockedBy = new byte[6]; // 1 = blocked by the car at that index
    public byte blocked; // 1 = blocked by some car
    public byte[] hazardAhead = new byte[6]; // 1 = closing in on the car at that index
    public byte sideBlock; // 1 = closing in on some car
    public int xFixed, yFixed; // 16.16 fixed world position
    public int prevX, prevY; // 16.16 world position from previous frame
    public short screenX, screenY; // screen position
    public int dxPerTick, dyPerTick; // 16.16 per-tick deltas derived from speed and heading
    public short maxSpeed; // max speed (per-ticks)
    public int speed; // current per-ticks speed
    /**
     * Whole world units moved per tick, taken from dxPerTick and dyPerTick in tick and used as the
     * drift of new smoke puffs.
     */
    private short offsetX, offsetY;
    public short angle10; // heading * 10
    public short angle10Prev;
    /**
     * Tie-breaker in sortByRank: when scores are equal, the car with more wins comes first.
     */
    public byte wins;
    public static Vector markers = new Vector();  // skid marks on screen
    public static final short[] markerFrames = {12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 15, 14, 13};
    /**
     * Maps angleIndex to a slot in frameSizes; updateCell halves that slot's pair of values to
     * find the sprite's top-left corner.
     */
    public static final short[] spriteSlot = {0, 1, 2, 3, 4, 3, 2, 1, 0, 16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    private byte turnStage; // turn severity magnitude used to index gear table (0..8)
    private int velocityYBuf, velocityXBuf;
    private int lastGapA, lastGapB;
    /**
     * Line equation set by updateDirection; advance tests the car against it to detect leaving the
     * current segment.
     */
    private int dirCos, dirSin, dirOffset;
    private byte startFlag;
    private byte freshStart; // 1 until segment 1 is reached after the start
    private int cachedSegment;
    private int cachedX, cachedY;
    private int savedX, savedY; // road position saved when a spin starts
    private byte savedHeading; // road heading saved when a spin starts
    private short savedSegment; // segment saved when a spin starts
    private short savedOffset; // segmentOffset saved when a spin starts
    private byte savedPart; // segmentPart saved when a spin starts
    private byte crossedFlag; // lap already counted for this crossing
    private int lapProgress;
    /**
     * Turn amount in angle10 units (tenths of a heading step) that applySteering applies this
     * tick, taken from steerTable.
     */
    private byte steerStep;
    private final byte steerTable[][] = { // steering step tables, indexed by turnStage
        { 3, 3, 3, 2, 2, 1, 1, 1, 1 },
        { 3, 3, 3, 3, 3, 3, 4, 4, 4 },
        { 3, 3, 3, 4, 5, 6, 7, 8, 9 },
        { 3, 3, 3, 4, 6, 8, 11, 14, 17 },
        { 3, 3, 7, 11, 15, 19, 23, 24, 24 }
    };
    /**
     * Top speeds by carType; entry 6 is the catch-up speed in updateOvertake, and entry 3 is also
     * the player's top speed when gearChoice is 0.
     */
    private final short maxSpeedTable[] = {1632, 1627, 1623, 1614, 1605, 1596, 1854};
    /**
     * Signed per-tick speed change for computer cars: positive values are acceleration steps from
     * speedProfile and negative ones braking steps from brakeTable, both already scaled by 6/8.
     */
    private int targetSpeed;
    private int trackX, trackY; // result of computeTrackPos
    private int deltaX, deltaY;
    private static final short[][] speedProfile = {{35, 27, 20, 20, 16, 16, 16, 12, 12, 12}, // acceleration steps per car type
                                            {16, 16, 20, 20, 25, 25, 27, 27, 35, 35},
                                            {14, 14, 16, 16, 20, 20, 25, 25, 27, 35},
                                            {12, 14, 14, 16, 16, 20, 20, 25, 27, 27},
                                            {12, 12, 14, 14, 16, 16, 20, 25, 25, 27},
                                            {10, 12, 12, 14, 14, 16, 16, 20, 20, 25},
                                        };
    private static final short[] brakeTable = {70, 75, 80, 85, 90, 95, 100, 105, 110, 115}; // deceleration steps
    private short[][] effects = {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}}; // smoke puffs: [flags, x, y, dx, dy]
    /**
     * Set by hard braking; spawnEffects uses it up to emit one round of brake smoke.
     */
    private byte crashFlag;
    /**
     * Pairs of x,y offsets per heading, scaled by 6/8 where used, that place a skid mark or smoke
     * puff at one side of the car; markerOffsetB does the same for the other side.
     */
    private static final byte[] markerOffsetA = {9, 5, 8, 5, 6, 6, 5, 5, 4, 5, 10, 5, 10, 6, 8, 5, 8, 5, 5, 4, 3, 4, 2, 5, 1, 4, 1, 5, 1, 7, 2, 8, 2, 10, 3, 11, 3, 11, 4, 12, 11, 12, 11, 12, 12, 11, 12, 11, 13, 10, 13, 8, 13, 7, 14, 5, 14, 4, 13, 4, 12, 3, 10, 3};
    private static final byte[] markerOffsetB = {14, 8, 13, 7, 12, 7, 11, 6, 11, 5, 4, 6, 4, 7, 2, 7, 1, 8, 1, 7, 0, 7, 1, 9, 1, 9, 2, 10, 4, 11, 6, 12, 7, 12, 8, 12, 9, 12, 11, 13, 4, 12, 4, 13, 6, 12, 7, 12, 8, 12, 9, 12, 11, 11, 13, 10, 14, 9, 14, 9, 15, 8, 14, 7};
    /**
     * Priority of each surface type 0..20 when the four tiles under the car disagree; updateCell
     * keeps the one with the highest weight.
     */
    private static final byte[] typeWeight = {0, 2, 1, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 3, 1};
    /**
     * Heading a car is turned to when it hits obstacle type 3..18, indexed by type minus 3;
     * matchesHeading uses the B table for headings 4..20 and this table otherwise.
     */
    private static final byte[] targetHeadingA = {15, 1, 19, 5, 23, 9, 27, 13, 13, 31, 17, 3, 21, 7, 25, 11};
    private static final byte[] targetHeadingB = {15, 1, 19, 5, 23, 9, 29, 11, 13, 31, 17, 3, 21, 7, 25, 11};
    /**
     * Surface types of the four tiles sampled by updateCell, scanned in order by findNextType.
     */
    private byte[] candidateTypes = new byte[4];
    /**
     * Surface under the car, chosen by updateCell: 1 and 2 slow the car and can start a spin,
     * 3..18 are obstacles handled by checkSkid, and 19 makes the phone vibrate for the player.
     */
    public byte trackType;
    /**
     * Obstacle type that caused the last bounce; while the car is still spinning on it, checkSkid
     * moves on to a different candidate.
     */
    private byte lastTrackType;
    /**
     * Index where findNextType resumes scanning candidateTypes; checkSkid resets it to 0 on each
     * call.
     */
    private byte nextCandidate;
    private byte trackStreak; // consecutive ticks on surface 1 or 2
    /**
     * Heading chosen by matchesHeading for the current obstacle, which checkSkid may reverse by
     * half a circle.
     */
    private byte targetHeading;
    private byte skidStarted; // 1 = spin just started
    /**
     * 1 on alternate paints while the car is moving on surface 2, lifting the sprite by one pixel.
     */
    private byte flicker;
    private byte prevFlicker;
    private byte overtakeState; // 0 = normal, 1 = catching up, 2 = held back
    private static final int[] powersOfTwo = {0, 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288, 1048576};  // initial guesses for isqrt
    /**
     * Amount added to lapTime each tick, one entry per selectable track.
     */
    private final short[] lapTimeSteps = {0x131, 0x13a, 0x159, 0x156};

    /**
     * Player's braking stage: it starts from how fast the car is on the first braking tick and
     * grows by one per tick up to 9; 0 means not braking.
     */
    private byte brakeStep;

    /**
     * @param heading 0..31
     */
    public void setup(short x, short y, byte type, byte heading, byte index) {
        carType = type;
        // Positions are 16.16 fixed point, so the whole part is the world coordinate; x 100 is
        // stored as 100 << 16.
        xFixed = x << 16;
        yFixed = y << 16;
        sectorIndex = (byte) ((xFixed >> 16) / 768 + (yFixed >> 16) / 1536 * 3);
        prevX = xFixed;
        prevY = yFixed;
        angleIndex = heading;
        this.heading = angleIndex;
        // Keeping angle10 at heading * 10 makes the first syncHeading return the same heading.
        angle10 = (short) (this.heading * 10);
        angle10Prev = angle10;

        // random start speed, scaled by grid index
        speed = 768 + (5 - index) * RaceCanvas.randomBelow(5) * 20;
        // With gearChoice 0 the player always uses maxSpeedTable[3] (1614). At aeroLoad 0 that becomes
        // 1614 * 32 / 30 = 1721.
        maxSpeed = type == 0 && gearChoice == 0 ? maxSpeedTable[3] : maxSpeedTable[type];
        // Only the player's top speed depends on aeroLoad: 0 raises it, 2 and 3 lower it, and 1
        // leaves it alone; for example 1632 at aeroLoad 3 becomes 1632 * 28 / 30 = 1523.
        if (type == 0) {
            if (aeroLoad == 0) {
                maxSpeed = (short) (maxSpeed * 32 / 30);
            } else if (aeroLoad == 2) {
                maxSpeed = (short) (maxSpeed * 29 / 30);
            } else if (aeroLoad == 3) {
                maxSpeed = (short) (maxSpeed * 28 / 30);
            }
        }
        wins = 0;
        // dxPerTick and dyPerTick must match the new speed and heading before the first advance.
        updateVelocity();
        startFlag = 0;

        lapCount = 0;

        segment = (short) (RaceCanvas.linePointCount - 2);
        // segmentOffset always follows segment * 2 and indexes the two inner control points of
        // that segment.
        segmentOffset = (short) (segment * 2);
        segmentPart = 0;
        // updateTargetSpeed reads the line points of segment and segment + 1, so segment must be
        // set first; updateDirection then sets the line at the end of this segment that advance
        // tests.
        updateTargetSpeed();
        updateDirection((short) (segment + 1));
        lapTime = 0;
        totalTime = 0;
        bestTime = Integer.MAX_VALUE;

        blocked = 0;
        finished = 0;
        // Clears the blocking flags toward every car in play.
        for (byte i = 0; i < carCount; i++) {
            blockedBy[i] = 0;
        }
        // Frees all four smoke slots by clearing their active bit.
        for (int i = 0; i < 4; i++) {
            effects[i][0] = 0;
        }
        // Keeps computer steering straight until the car reaches segment 1 after the start.
        freshStart = 1;
        spinning = 0;
        trackType = 0;
        cooldown = 0;
    }

    /**
     * Worked example: 100 has four base-4 digits, so the first guess is powersOfTwo[4] = 8;
     * Newton's step gives 10, then 10 again, and 10 is returned. The loop stops once two
     * successive guesses differ by at most 1.
     */
    public static int isqrt(int num) {  // integer square root by Newton's method
        if (num == 0) {
            return 0;
        }
        int orig = num;
        int bits = 0;
        // Counting base-4 digits gives half the bit length, so powersOfTwo[bits] = 2^(bits-1) lies
        // at or below the root, within a factor of two of it.
        while (num > 0) { // count bit pairs
            bits++;
            num >>= 2;
        }
        if (bits > 21) {
            while (true) {
            }
        }
        int guess = powersOfTwo[bits];
        int next;
        do { // newton-raphson
            next = guess;
            guess = (orig / next + next) >> 1;
        } while ((Math.abs(next - guess) > 1));
        return guess;
    }

    public void updateVelocity() { // update per tick move from heading + speed
        // Heading 12 becomes table angle 0, and the 32 headings spread over 256 table angles in
        // steps of 8; for example heading 0 gives (20 << 8) / 32 = 160.
        short shiftedIndex = (short) (heading - 12);
        if (shiftedIndex < 0) {
            shiftedIndex += 32;
        }
        short deg = (short) ((shiftedIndex << 8) / 32);  // 0..255
        // sineTable stores two values per angle, the first scaling x and the second y; >> 5 brings
        // speed times table value down to the 16.16 per-tick step that advance adds.
        dxPerTick = (speed * RaceCanvas.sineTable[deg * 2]) >> 5;
        dyPerTick = -(speed * RaceCanvas.sineTable[deg * 2 + 1]) >> 5; // neg for flipped y
    }

    public void paintCar(Graphics g) {
        // On surface 2 a moving car alternates flicker on each paint, so it bobs by one pixel
        // every other frame, and the player's phone buzzes on the raised frames.
        if (trackType == 2 && speed != 0) {
            flicker = (byte) (prevFlicker ^ 1); // flicker 1px up
            if (flicker == 1 && speed != 0 && carType == 0) {
                RaceCanvas.vibrate(10);
            }
        } else {
            flicker = 0;
        }
        prevFlicker = flicker;
        // blink while cooldown runs: paint 2 of every 4 ticks
        if (cooldown % 4 >= 2) {
            return;
        }
        short width = RaceCanvas.carFrames[angleIndex][1];
        short height = RaceCanvas.carFrames[angleIndex][2];
        // Centres the sprite box on the car and moves it by 5,23, the top-left corner of the
        // action area used for clipping below.
        int left = screenX - width / 2 + 5;
        int top = screenY - height / 2 + 23 - flicker;
        // Each colour set has two images, one for angleIndex 0..15 and one for 16..31.
        int frame = angleIndex / 16; // image set by direction half

        // clip the car to the action area
        int clipX = left, clipY = top, clipW = width, clipH = height;
        // Trims the box to the action area from 5 to 95 across and 23 to 77 down, so only the
        // visible part is drawn.
        if (clipX < 5) {
            clipW = clipX + clipW - 5;
            clipX = 5;
        } else if (clipX + clipW > 95) {
            clipW = 95 - clipX;
        }
        if (clipY < 23) {
            clipH = clipY + clipH - 23;
            clipY = 23;
        } else if (clipY + clipH > 77) {
            clipH = 77 - clipY;
        }
        if (clipW <= 0 || clipH <= 0) {
            return; // fully outside the action area
        }
        g.setClip(clipX, clipY, clipW, clipH);

        // Drawing the image higher by carFrames[angleIndex][0] lines the wanted frame up with the
        // clip computed from the unshifted top, so only that frame shows.
        top -= RaceCanvas.carFrames[angleIndex][0];
        // The player uses image set 0, and so does carType 4 when playerMode is 0. In gameMode 2
        // with a non-zero playerMode no other car is drawn; otherwise types 1 and 3 use set 1 and
        // the rest use set 2.
        if (carType == 0 || carType == 4 && RaceCanvas.playerMode == 0) {
            // 0x14 is Graphics.TOP | Graphics.LEFT, so left and top give the image's top-left
            // corner.
            g.drawImage(RaceCanvas.carImages[0][frame], left, top, 0x14);
        } else if (RaceCanvas.gameMode != 2 || RaceCanvas.playerMode == 0) {
            if (carType == 1 || carType == 3) {
                g.drawImage(RaceCanvas.carImages[1][frame], left, top, 0x14);
            } else {
                g.drawImage(RaceCanvas.carImages[2][frame], left, top, 0x14);
            }
        }
    }

    /**
     * Turns each pending skid request into up to two markers that store the camera position at
     * creation, then draws every marker shifted by how far the camera has moved since.
     */
    public static void updateAndPaintMarkers(Graphics g) {
        for (byte index = 0; index < carCount; index++) {
            // A request stays pending while the car is on a surface other than 0 and is used once
            // the car is back on surface 0.
            if (RaceCanvas.cars[index].pendingPop != 1 || RaceCanvas.cars[index].trackType != 0) {
                continue;
            }
            // With a non-zero playerMode only car 0 leaves marks.
            if (index != 0 && RaceCanvas.playerMode != 0) {
                continue;
            }
            RaceCanvas.cars[index].pendingPop = 0;
            short width = RaceCanvas.carFrames[RaceCanvas.cars[index].angleIndex][1];
            short height = RaceCanvas.carFrames[RaceCanvas.cars[index].angleIndex][2];
            // Takes the wheel offset from markerOffsetA by heading, scales it by 6/8, centres it
            // by 8 pixels and moves it into the action area by 5,23.
            int x = RaceCanvas.cars[index].screenX - width / 2 - 8 + markerOffsetA[RaceCanvas.cars[index].heading * 2] * 6 / 8 + 5;
            int y = RaceCanvas.cars[index].screenY - height / 2 - 8 + markerOffsetA[RaceCanvas.cars[index].heading * 2 + 1] * 6 / 8 + 23;
            // A marker is kept only when x is positive and y is within 1..92.
            if (x > 0 && y < 111 && y > 0 && y < 93) {
                Counters marker = new Counters();
                // markerFrames picks the brakeImage frame that matches the car's heading.
                marker.frame = markerFrames[RaceCanvas.cars[index].heading];
                marker.x = x;
                marker.y = y;
                marker.cameraX = RaceCanvas.cameraX;
                marker.cameraY = RaceCanvas.cameraY;
                markers.addElement(marker);
            }
            x = RaceCanvas.cars[index].screenX - width / 2 - 8 + markerOffsetB[RaceCanvas.cars[index].heading * 2] * 6 / 8 + 5;
            y = RaceCanvas.cars[index].screenY - height / 2 - 8 + markerOffsetB[RaceCanvas.cars[index].heading * 2 + 1] * 6 / 8 + 23;
            if (x > 0 && y < 111 && y > 0 && y < 93) {
                Counters marker = new Counters();
                marker.frame = markerFrames[RaceCanvas.cars[index].heading];
                marker.x = x;
                marker.y = y;
                marker.cameraX = RaceCanvas.cameraX;
                marker.cameraY = RaceCanvas.cameraY;
                markers.addElement(marker);
            }
        }
        // Walking backward lets removeElementAt drop an entry without skipping the next one.
        for (int i = (markers.size() - 1); i >= 0; i--) {
            Counters q = (Counters) markers.elementAt(i);
            // Screen position is the stored one minus the camera movement since the marker was
            // made; a camera that has moved 10 to the right puts the marker 10 further left.
            int markerX = -(RaceCanvas.cameraX - q.cameraX) + q.x;
            int markerY = -(RaceCanvas.cameraY - q.cameraY) + q.y;
            // markerX,markerY can be negative, so clip manually for each one:
            int clipX = markerX, clipY = markerY, clipW = 16, clipH = 16;
            if (clipX < 5) {
                clipW = clipX + clipW - 5;
                clipX = 5;
            } else if (clipX + clipW > 95) {
                clipW = 95 - clipX;
            }
            if (clipY < 23) {
                clipH = clipY + clipH - 23;
                clipY = 23;
            } else if (clipY + clipH > 77) {
                clipH = 77 - clipY;
            }
            if (clipW > 0 && clipH > 0) {
                g.setClip(clipX, clipY, clipW, clipH);
                // brakeImage stacks 16-pixel frames vertically, so drawing it q.frame * 16 higher
                // shows only that frame through the 16 by 16 clip.
                g.drawImage(RaceCanvas.brakeImage, markerX, markerY - q.frame * 16, 0x14);
            }
            // Markers whose position leaves 0..111 across or 0..93 down are removed from the list.
            if (markerX >= 0 && markerX <= 111 && markerY >= 0 && markerY <= 93) {
                continue; // still on screen
            }
            q = null;
            markers.removeElementAt(i);
        }
    }

    /**
     * Draws each active smoke slot: bit 0x8000 marks it active, bit 0x4000 picks the brake smoke
     * sprite, and the low 14 bits are the frame. World positions become screen positions by
     * subtracting the camera and adding 5,23.
     */
    public void paintEffects(Graphics g) {
        for (int i = 0; i < 4; i++) {
            if ((effects[i][0] & 0x8000) == 0) {
                continue;
            }
            if ((effects[i][0] & 0x4000) == 0) {
                ((Layer) RaceCanvas.smokeSprite).setPosition(effects[i][1] - RaceCanvas.cameraX + 5, effects[i][2] - RaceCanvas.cameraY + 23);
                RaceCanvas.smokeSprite.setFrame(effects[i][0] & 0x3fff);
                RaceCanvas.smokeSprite.paint(g);
            } else {
                ((Layer) RaceCanvas.brakeSmokeSprite).setPosition(effects[i][1] - RaceCanvas.cameraX + 5, effects[i][2] - RaceCanvas.cameraY + 23);
                RaceCanvas.brakeSmokeSprite.setFrame(effects[i][0] & 0x3fff);
                RaceCanvas.brakeSmokeSprite.paint(g);
            }
        }
    }

    /**
     * Bubble sorts the first carCount entries of rankOrder so that higher scores come first, with
     * more wins breaking a tie; cars equal in both keep their order. For example, scores 5 and 9
     * swap to 9 and 5.
     */
    public static void sortByRank() {
        byte last = (byte) (carCount - 1);
        for (byte i = 0; i < last; i++) {
            for (byte j = 0; j < (last - i); j++) {
                if (RaceCanvas.cars[rankOrder[j]].score < RaceCanvas.cars[rankOrder[j + 1]].score
                        || ((RaceCanvas.cars[rankOrder[j]].score == RaceCanvas.cars[rankOrder[j + 1]].score) && RaceCanvas.cars[rankOrder[j]].wins < RaceCanvas.cars[rankOrder[j + 1]].wins)) {
                    byte temp = rankOrder[j];
                    rankOrder[j] = rankOrder[j + 1];
                    rankOrder[j + 1] = temp;
                }
            }
        }
    }

    /**
     * Bubble sorts sortedIndex and stores each car's position in rank.
     *
     * @param sortMode 0 = by total time, else by race progress
     */
    public static void updateRanks(byte sortMode) {
        // Each pass moves the car furthest behind to the end, so afterwards sortedIndex[0] is the
        // leader.
        byte last = (byte) (carCount - 1);
        for (byte i = 0; i < last; i++) {
            for (byte j = 0; j < last - i; j++) {
                // ranksBefore returns true when the car at j is behind the car at j + 1, so the
                // two swap.
                if (ranksBefore(j, j + 1, sortMode)) {
                    byte temp = sortedIndex[j];
                    sortedIndex[j] = sortedIndex[j + 1];
                    sortedIndex[j + 1] = temp;
                }
            }
        }
        // rank is the car's position in sortedIndex, 0 for the leader.
        for (byte i = 0; i < carCount; i++) {
            RaceCanvas.cars[sortedIndex[i]].rank = i;
        }
    }

    /**
     * Compares each unordered pair once, car i with car j + i + 1, using distance in whole world
     * units. A squared distance under 52 (about 7 units) is contact; under 729 (27 units) only the
     * blocking and hazard flags change; beyond that all flags between the two cars are cleared.
     */
    public static void resolveCollisions() {
        for (byte i = 0; i < (carCount - 1); i++) {
            for (byte j = 0; j < (carCount - 1) - i; j++) {
                int dx = (RaceCanvas.cars[i].xFixed >> 16) - (RaceCanvas.cars[j + i + 1].xFixed >> 16);
                int dy = (RaceCanvas.cars[i].yFixed >> 16) - (RaceCanvas.cars[j + i + 1].yFixed >> 16);
                int distSq = dx * dx + dy * dy;
                // Contact is ignored in gameMode 2 with a non-zero playerMode, and whenever either
                // car is catching up or being held back by updateOvertake.
                if (distSq < 52 && (RaceCanvas.gameMode != 2 || RaceCanvas.playerMode == 0) && RaceCanvas.cars[i].overtakeState == 0 && RaceCanvas.cars[j + i + 1].overtakeState == 0) { // collision
                    // The threshold is half the player's speed range above 768: with a player
                    // maxSpeed of 1632, a speed gap over 432 makes both cars spin, unless either
                    // is still in its post-spin cooldown.
                    if (Math.abs(RaceCanvas.cars[i].speed - RaceCanvas.cars[j + i + 1].speed) > (RaceCanvas.cars[0].maxSpeed - 768) / 2
                            && RaceCanvas.cars[i].cooldown == 0 && RaceCanvas.cars[j + i + 1].cooldown == 0) { // large speed difference: both spin
                        // Car 0 can only appear as i, so this buzzes for every hard contact
                        // involving the player.
                        if (i == 0) {
                            RaceCanvas.vibrate(500);
                        }
                        if (RaceCanvas.cars[i].spinning == 0) {
                            RaceCanvas.cars[i].stateTimer = 0;
                            RaceCanvas.cars[i].spinning = 1;
                            RaceCanvas.cars[i].spinTimer = 0;
                            RaceCanvas.cars[i].skidStarted = 1;
                        }
                        if (RaceCanvas.cars[j + i + 1].spinning == 0) {
                            RaceCanvas.cars[j + i + 1].stateTimer = 0;
                            RaceCanvas.cars[j + i + 1].spinning = 1;
                            RaceCanvas.cars[j + i + 1].spinTimer = 0;
                            RaceCanvas.cars[j + i + 1].skidStarted = 1;
                        }
                        // A higher rank means car i is behind: the rear car loses a third of its
                        // speed (but stays at or above 768), and the front car gains a third,
                        // capped at its own maxSpeed.
                        if (RaceCanvas.cars[i].rank > RaceCanvas.cars[j + i + 1].rank) {
                            // turnRate grows with speed above 768, measured against the player's
                            // range; speed 1632 with a player maxSpeed of 1632 gives 864 * 2 / 864
                            // = 2, so the spin turns 3 steps per tick. The rear car's rate is
                            // taken before it slows and the front car's after it speeds up.
                            RaceCanvas.cars[i].turnRate = (byte) ((RaceCanvas.cars[i].speed - 768) * 2 / (RaceCanvas.cars[0].maxSpeed - 768));
                            slowDown(i, (byte) 2, (byte) 3);
                            speedUp((byte) (j + i + 1), (byte) 4, (byte) 3);
                            RaceCanvas.cars[j + i + 1].turnRate = (byte) ((RaceCanvas.cars[j + i + 1].speed - 768) * 2 / (RaceCanvas.cars[0].maxSpeed - 768));
                            if (RaceCanvas.cars[i].countStepsForward(RaceCanvas.cars[i].heading, RaceCanvas.cars[j + i + 1].heading) > 16) {
                                if (RaceCanvas.cars[i].spinning == 0) {
                                    RaceCanvas.cars[i].turnType = 2;
                                }
                                if (RaceCanvas.cars[j + i + 1].spinning == 0) {
                                    RaceCanvas.cars[j + i + 1].turnType = 1;
                                }
                            } else {
                                if (RaceCanvas.cars[i].spinning == 0) {
                                    RaceCanvas.cars[i].turnType = 1;
                                }
                                if (RaceCanvas.cars[j + i + 1].spinning == 0) {
                                    RaceCanvas.cars[j + i + 1].turnType = 2;
                                }
                            }
                        } else {
                            RaceCanvas.cars[j + i + 1].turnRate = (byte) ((RaceCanvas.cars[j + i + 1].speed - 768) * 2 / (RaceCanvas.cars[0].maxSpeed - 768));
                            slowDown((byte) (j + i + 1), (byte) 2, (byte) 3);
                            speedUp(i, (byte) 4, (byte) 3);
                            RaceCanvas.cars[i].turnRate = (byte) ((RaceCanvas.cars[i].speed - 768) * 2 / (RaceCanvas.cars[0].maxSpeed - 768));
                            if (RaceCanvas.cars[j + i + 1].countStepsForward(RaceCanvas.cars[j + i + 1].heading, RaceCanvas.cars[i].heading) > 16) {
                                if (RaceCanvas.cars[j + i + 1].spinning == 0) {
                                    RaceCanvas.cars[j + i + 1].turnType = 1;
                                }
                                if (RaceCanvas.cars[i].spinning == 0) {
                                    RaceCanvas.cars[i].turnType = 2;
                                }
                            } else {
                                if (RaceCanvas.cars[j + i + 1].spinning == 0) {
                                    RaceCanvas.cars[j + i + 1].turnType = 2;
                                }
                                if (RaceCanvas.cars[i].spinning == 0) {
                                    RaceCanvas.cars[i].turnType = 1;
                                }
                            }
                        }
                    } else { // small speed difference: push the car behind aside
                        // The gentler contact moves only the rear car, and only while it is not
                        // spinning and neither car is in cooldown.
                        if (RaceCanvas.cars[i].cooldown == 0 && RaceCanvas.cars[j + i + 1].cooldown == 0) {
                            if (i == 0) {
                                RaceCanvas.vibrate(100);
                            }
                            if (RaceCanvas.cars[i].rank > RaceCanvas.cars[j + i + 1].rank) {
                                if (RaceCanvas.cars[i].spinning == 0) {
                                    // The distance argument is at most 7
                                    // because distSq < 52. A gap of 3 pushes the rear car back for
                                    // one tick at (7 - 3) * 128 = 512.
                                    pushBack(i, isqrt(distSq));
                                    slowDown(i, (byte) 2, (byte) 3);
                                }
                            } else {
                                if (RaceCanvas.cars[j + i + 1].spinning == 0) {
                                    pushBack((byte) (j + i + 1), isqrt(distSq));
                                    slowDown((byte) (j + i + 1), (byte) 2, (byte) 3);
                                }
                            }
                        }
                    }
                } else if (distSq < 729) {
                    // A blocked car is measured by aheadGap, its distance to the line itself,
                    // because its lateralGap is then measured from a shifted reference.
                    int gapA = RaceCanvas.cars[i].blocked == 0 ? RaceCanvas.cars[i].lateralGap : RaceCanvas.cars[i].aheadGap;
                    int gapB = RaceCanvas.cars[j + i + 1].blocked == 0 ? RaceCanvas.cars[j + i + 1].lateralGap : RaceCanvas.cars[j + i + 1].aheadGap;
                    // When car i is behind, it is flagged as closing in if it is faster and either
                    // both cars are on the same side within 12 units of each other, or they are on
                    // opposite sides with a combined distance under 12.
                    if (RaceCanvas.cars[i].rank > RaceCanvas.cars[j + i + 1].rank) {
                        RaceCanvas.cars[i].hazardAhead[j + i + 1] = 0;
                        if (RaceCanvas.cars[j + i + 1].side != 0 && gapB >= 9) {
                            if (RaceCanvas.cars[j + i + 1].side == RaceCanvas.cars[i].side
                                    && Math.abs(gapA - gapB) < 12
                                    && RaceCanvas.cars[i].speed > RaceCanvas.cars[j + i + 1].speed) {
                                RaceCanvas.cars[i].hazardAhead[j + i + 1] = 1;
                            } else if (RaceCanvas.cars[j + i + 1].side != RaceCanvas.cars[i].side
                                    && (gapA + gapB) < 12
                                    && RaceCanvas.cars[i].speed > RaceCanvas.cars[j + i + 1].speed) {
                                RaceCanvas.cars[i].hazardAhead[j + i + 1] = 1;
                            }
                        } else {
                            // If the car ahead is on side 0 or within 9 units of the line, car i
                            // is marked as blocked by it.
                            RaceCanvas.cars[i].blockedBy[j + i + 1] = 1;
                        }
                        // The reverse flag, set when the roles were the other way round, is
                        // cleared only once the pair is more than 10 units apart, so blocking
                        // persists for squared distances 52..100.
                        if (distSq > 100) {
                            RaceCanvas.cars[j + i + 1].blockedBy[i] = 0;
                        }
                    } else {
                        // Mirror case with car j + i + 1 behind; here its hazard checks run even
                        // when it is also marked as blocked.
                        RaceCanvas.cars[j + i + 1].hazardAhead[i] = 0;
                        if (RaceCanvas.cars[i].side == 0 || gapA < 9) {
                            RaceCanvas.cars[j + i + 1].blockedBy[i] = 1;
                        }
                        if (RaceCanvas.cars[j + i + 1].side == RaceCanvas.cars[i].side
                                && Math.abs(gapA - gapB) < 12
                                && RaceCanvas.cars[j + i + 1].speed > RaceCanvas.cars[i].speed) {
                            RaceCanvas.cars[j + i + 1].hazardAhead[i] = 1;
                        } else if (RaceCanvas.cars[j + i + 1].side != RaceCanvas.cars[i].side
                                && (gapA + gapB) < 12
                                && RaceCanvas.cars[j + i + 1].speed > RaceCanvas.cars[i].speed) {
                            RaceCanvas.cars[j + i + 1].hazardAhead[i] = 1;
                        }
                        if (distSq > 100) {
                            RaceCanvas.cars[i].blockedBy[j + i + 1] = 0;
                        }
                    }
                } else { // far apart
                    RaceCanvas.cars[i].blockedBy[j + i + 1] = 0;
                    RaceCanvas.cars[j + i + 1].blockedBy[i] = 0;
                    RaceCanvas.cars[i].hazardAhead[j + i + 1] = 0;
                    RaceCanvas.cars[j + i + 1].hazardAhead[i] = 0;
                }
            }
        }
    }

    /**
     * Counts single forward steps from a to b around the 32 headings, giving 0..31; for example 30
     * to 2 takes 4. A count over 16 means turning backward is shorter.
     */
    public byte countStepsForward(byte a, byte b) {
        byte steps = 0;
        while (a != b) {
            a = rotateForward(a, (byte) 1);
            steps++;
        }
        return steps;
    }

    /**
     * Order matters. The surface is read before the skid check. offsetX/offsetY must be set before
     * spawnEffects uses them. advance() moves the car before updateSegment measures it. chooseTurn
     * reads deltaX, deltaY and side from updateSegment, and applySteering uses its result.
     */
    public void tick() {
        updateCell();
        updateSpin();
        checkSkid();
        offsetX = (short) (dxPerTick >> 16);
        offsetY = (short) (dyPerTick >> 16);
        updateOvertake(); // update maxSpeed and targetSpeed
        updateBlocked();
        animateEffects();
        spawnEffects();
        advanceLapTime();
        advance();
        updateSegment();
        chooseTurn();
        applySteering();
        updateSpeed();

        // While spinning, updateSpin animates angleIndex on its own, so the sprite follows heading
        // again only after recovery.
        if (spinning == 0) {
            angleIndex = heading;
        }
    }

    /**
     * Scales speed by mul / div with a floor of 768, then refreshes the per-tick deltas; for
     * example 1200 * 2 / 3 = 800.
     */
    private static void slowDown(byte index, byte mul, byte div) {
        RaceCanvas.cars[index].speed = RaceCanvas.cars[index].speed * mul / div;
        if (RaceCanvas.cars[index].speed < 768) {
            RaceCanvas.cars[index].speed = 768;
        }
        RaceCanvas.cars[index].updateVelocity();
    }

    /**
     * Same scaling, capped at the car's own maxSpeed; 1500 * 4 / 3 = 2000 becomes 1632 for a
     * maxSpeed of 1632.
     */
    private static void speedUp(byte index, byte mul, byte div) {
        RaceCanvas.cars[index].speed = RaceCanvas.cars[index].speed * mul / div;
        if (RaceCanvas.cars[index].speed > RaceCanvas.cars[index].maxSpeed) {
            RaceCanvas.cars[index].speed = RaceCanvas.cars[index].maxSpeed;
        }
        RaceCanvas.cars[index].updateVelocity();
    }

    /**
     * Moves the car one tick backward at (7 - distance) * 128 by turning heading half a circle,
     * then restores speed and heading. dxPerTick and dyPerTick keep the reversed values until
     * updateVelocity runs again, which the slowDown call that follows each use here does.
     */
    private static void pushBack(byte index, int distance) {
        int savedSpeed = RaceCanvas.cars[index].speed;
        byte savedHeading = RaceCanvas.cars[index].heading;
        RaceCanvas.cars[index].speed = (7 - distance) * 128;
        RaceCanvas.cars[index].heading -= 16; // push backwards
        if (RaceCanvas.cars[index].heading < 0) {
            RaceCanvas.cars[index].heading += 32;
        }
        RaceCanvas.cars[index].updateVelocity();
        RaceCanvas.cars[index].xFixed += RaceCanvas.cars[index].dxPerTick;
        RaceCanvas.cars[index].yFixed += RaceCanvas.cars[index].dyPerTick;
        RaceCanvas.cars[index].speed = savedSpeed;
        RaceCanvas.cars[index].heading = savedHeading;
    }

    /**
     * Returns true when the car at i should come after the car at j. Mode 0 puts the larger total
     * time later. Otherwise, a finished car on either side prevents the swap, and progress is
     * compared by lapCount, then segment, then segmentPart, with the more advanced car going
     * first.
     */
    private static boolean ranksBefore(int i, int j, byte mode) {
        if (mode == 0) { // sort by total time
            if (RaceCanvas.cars[sortedIndex[i]].totalTime > RaceCanvas.cars[sortedIndex[j]].totalTime) {
                return true;
            } else {
                return false;
            }
        }
        if (RaceCanvas.cars[sortedIndex[i]].finished == 1 || RaceCanvas.cars[sortedIndex[j]].finished == 1) {
            return false;
        } else if (RaceCanvas.cars[sortedIndex[i]].lapCount < RaceCanvas.cars[sortedIndex[j]].lapCount) {
            return true;
        } else if (RaceCanvas.cars[sortedIndex[i]].lapCount > RaceCanvas.cars[sortedIndex[j]].lapCount) {
            return false;
        } else if (RaceCanvas.cars[sortedIndex[i]].segment < RaceCanvas.cars[sortedIndex[j]].segment) {
            return true;
        } else if (RaceCanvas.cars[sortedIndex[i]].segment > RaceCanvas.cars[sortedIndex[j]].segment) {
            return false;
        } else if (RaceCanvas.cars[sortedIndex[i]].segmentPart < RaceCanvas.cars[sortedIndex[j]].segmentPart) {
            return true;
        }  // all equal, keep order
        else {
            return false;
        }
    }

    private void updateTargetSpeed() {
        // Each line point's low byte, a value 0..255, maps to the speed 768 + (v + 100) * range /
        // 330; the step is the change from this point's speed to the next point's.
        short nextIndex = (short) ((segment + 1) * 4);  // each segment has 4 entries in RaceCanvas.linePoints
        targetSpeed = 768 + (((RaceCanvas.linePoints[nextIndex + 2] & 0xff) + 100) * (maxSpeed - 768) / 330)
                - (768 + (((RaceCanvas.linePoints[segment * 4 + 2] & 0xff) + 100) * (maxSpeed - 768) / 330));
        // Worked with maxSpeed 1632: values 100 and 200 give 1291 and 1553, a rise of 262, so the
        // column is 9 * 262 / 864 = 2 of this car type's speedProfile row, times 6/8. The change
        // is at most 255/330 of the range, so the column stays below 9.
        if (targetSpeed >= 0) {
            targetSpeed = speedProfile[carType][(byte) (9 * targetSpeed
                     / (maxSpeed - 768))] * 6 / 8;
            // Catching up replaces the step with 30 - rank; a car held back in playerMode 0 loses
            // rank + 1 instead, for example 4 at rank 3.
            if (overtakeState == 1) {
                targetSpeed = 30 - rank;
            } else if (overtakeState == 2 && RaceCanvas.playerMode == 0) {
                targetSpeed -= 1 * (rank + 1);
            }
        } else {
            // A drop in line speed picks a braking step from brakeTable on the same scale and
            // stores it as a negative value.
            targetSpeed = -(brakeTable[(byte) (-9 * targetSpeed
                     / (maxSpeed - 768))] * 6 / 8);
        }
    }

    private void computeTrackPos(byte part, short segIdx, short offset) { // interpolated track point, result in trackX and trackY
        short curveBase = (short) (part * 4);
        short trackBase = (short) (segIdx * 4);  // each segment has 4 entries in RaceCanvas.linePoints
        short trackOff = (short) (offset * 2);
        // Blends four control points with the 20 weight rows of curveTable, which are in 2^14
        // fixed point. part selects the row (0..19). linePoints gives the two end points and lineControls
        // the two inner points of the segment.
        trackX = RaceCanvas.linePoints[trackBase] * RaceCanvas.curveTable[curveBase]
                 + RaceCanvas.lineControls[trackOff] * RaceCanvas.curveTable[curveBase + 1]
                 + RaceCanvas.lineControls[trackOff + 2] * RaceCanvas.curveTable[curveBase + 2]
                 + RaceCanvas.linePoints[trackBase + 4] * RaceCanvas.curveTable[curveBase + 3];
        // Adding half of 2^14, away from zero, before the shift rounds to the nearest unit; 1.5
        // units (0x6000) becomes 2.
        if (trackX > 0) {
            trackX += 0x2000;
        } else {
            trackX -= 0x2000;
        } // rounding
        trackX >>= 14;

        trackY = RaceCanvas.linePoints[trackBase + 1] * RaceCanvas.curveTable[curveBase]
                 + RaceCanvas.lineControls[trackOff + 1] * RaceCanvas.curveTable[curveBase + 1]
                 + RaceCanvas.lineControls[trackOff + 2 + 1] * RaceCanvas.curveTable[curveBase + 2]
                 + RaceCanvas.linePoints[trackBase + 4 + 1] * RaceCanvas.curveTable[curveBase + 3];
        if (trackY > 0) {
            trackY += 0x2000;
        } else {
            trackY -= 0x2000;
        } // rounding
        trackY >>= 14;
        // World coordinates are 6/8 of the table values. The same factor is applied wherever
        // linePoints is read.
        trackX = trackX * 6 / 8;
        trackY = trackY * 6 / 8;
    }

    private void updateOvertake() {
        if (carType == 0) {
            return; // player
        }
        // off screen behind the player: raise maxSpeed; off screen ahead: lower it
        if (rank > RaceCanvas.cars[0].rank && (screenX > RaceCanvas.screenWidth || screenX < -12
                 || screenY > RaceCanvas.screenHeight || screenY < -12)) {
            // Catching up uses the fastest table entry minus 30 per rank; at rank 3 that is 1854 -
            // 90 = 1764.
            overtakeState = 1;
            maxSpeed = (short) (maxSpeedTable[6] - 30 * rank);
            updateTargetSpeed();
        } else if (rank < RaceCanvas.cars[0].rank
                 && (screenX > RaceCanvas.screenWidth + RaceCanvas.screenWidth / trackDivisor || screenX < -12 - RaceCanvas.screenWidth / trackDivisor
                 || screenY > RaceCanvas.screenHeight + RaceCanvas.screenHeight / trackDivisor || screenY < -12 - RaceCanvas.screenHeight / trackDivisor)) {
            overtakeState = 2;
            int penalty = RaceCanvas.playerMode == 0 ? 30 : 15;
            maxSpeed = (short) (maxSpeedTable[carType] - (rank + 1) * (penalty * 6 / 8));
            updateTargetSpeed();
        } else if (overtakeState == 2 || blocked == 0) {
            overtakeState = 0;
            maxSpeed = maxSpeedTable[carType];
            updateTargetSpeed();
        }
    }

    private void updateSpeed() {
        int brake = 0;
        // A spinning car loses 70 * 6 / 8 = 52 per tick, or 95 * 6 / 8 = 71 on surface 2, down to
        // a stop.
        if (spinning == 1) {
            if (trackType == 2) {
                brake = 5;
            }
            decelerateTo((byte) brake, (short) 0);
        } else if (trackType == 2 || trackType == 1) {
            decelerateTo((byte) 9, (short) 768);
        } else {
            if (carType != 0) {
                // While penaltyTimer runs, computer cars brake by 40 * 6 / 8 = 30 per tick above
                // 1152 and keep their speed below it.
                if (penaltyTimer != 0) {
                    if (speed < 768 * 3 / 2) {
                        targetSpeed = 0;
                    } else {
                        targetSpeed = -40;
                    }
                } else if (sideBlock == 1) {
                    targetSpeed = -brakeTable[9];
                }
                int speedStep = targetSpeed;
                // Blocked cars brake half as hard.
                if (targetSpeed < 0 && blocked == 1) {
                    speedStep /= 2;
                }
                speed += speedStep * 6 / 8;
                // Only the unblocked side-block step of -115 is below -110, since steps from
                // updateTargetSpeed arrive already scaled to at most 86; above a third of the
                // range it also leaves skid marks and brake smoke.
                if (speedStep < -110 && speed > 768 + (maxSpeed - 768) / 3) {
                    crashFlag = 1;
                    pendingPop = 1;
                }
                // The clamp follows the sign of the step: an accelerating car above a lowered
                // maxSpeed is cut to it at once, and a braking car never drops below 768.
                if (targetSpeed >= 0) {
                    if (speed > maxSpeed) {
                        speed = maxSpeed;
                    }
                } else {
                    if (speed < 768) {
                        speed = 768;
                    }
                }
                updateVelocity();
            } else if ((RaceCanvas.lastKey == 53
                     || RaceCanvas.lastKey == 55
                     || RaceCanvas.lastKey == 57) && speed >= 768) { // player braking
                // The first braking tick sets the stage from the speed's share of the range; speed
                // 1200 with maxSpeed 1632 gives 432 * 5 / 864 = 2, a loss of 80 * 6 / 8 = 60 per
                // tick.
                if (brakeStep == 0) {
                    brakeStep = (byte) ((speed - 768) * 5 / (maxSpeed - 768));
                }
                decelerateTo(brakeStep, (short) 768);
                // Each further tick of braking moves one stage harder; at stage 9 a car still
                // above a third of its range skids.
                brakeStep++;
                if (brakeStep > 9) {
                    brakeStep = 9;
                    if (speed > 768 + (maxSpeed - 768) / 3) {
                        crashFlag = 1;
                        pendingPop = 1;
                    }
                }
            } else if (penaltyTimer != 0) {
                // After finishing, the player slows by 52 per tick down to 1152, and decelerateTo
                // lifts a slower car straight to 1152.
                decelerateTo((byte) 0, (short) (768 * 3 / 2));
            } else {
                // Releasing the brake keys resets the stage for the next braking.
                brakeStep = 0;
                if (speed < maxSpeed) {
                    // The index is 0..8 because speed < maxSpeed here. At 768 the gain is 35 * 6 /
                    // 8 = 26, raised to 29 with gearChoice 0 and lowered to 23 while key 4 or 6 is
                    // held.
                    short gain = (short) (speedProfile[0][(speed - 768) * 9 / (maxSpeed - 768)] * 6 / 8);
                    if (gearChoice == 0) {
                        gain = (short) (gain * 8 / 7);
                    }
                    if (RaceCanvas.lastKey == 54 || RaceCanvas.lastKey == 52) {
                        gain = (short) (gain * 8 / 10);
                    }
                    speed += gain;
                    if (speed > maxSpeed) {
                        speed = maxSpeed;
                    }
                    updateVelocity();
                }
            }
        }
    }

    /**
     * Subtracts brakeTable[brakeIndex] * 6 / 8, for example 86 at index 9, then floors the result
     * at minSpeed, so a car already slower than minSpeed is raised to it.
     */
    private void decelerateTo(byte brakeIndex, short minSpeed) {
        speed -= brakeTable[brakeIndex] * 6 / 8;
        if (speed < minSpeed) {
            speed = minSpeed;
        }
        updateVelocity();
    }

    private short angleDiff(short a, short b) { // not in use
        short d = (short) (b - a);
        if (d < 0) {
            d = (short) -d;
        }
        if (d > 128) {
            d = (short) -d;
        }
        return (short) (d & 0xff);
    }

    private void updateSegment() {
        // distances to the current point and to the next point
        int dist1 = isqrt(((xFixed >> 16) - RaceCanvas.linePoints[segment * 4] * 6 / 8) * ((xFixed >> 16) - RaceCanvas.linePoints[segment * 4] * 6 / 8) + ((yFixed >> 16) - RaceCanvas.linePoints[(segment * 4) + 1] * 6 / 8) * ((yFixed >> 16) - RaceCanvas.linePoints[(segment * 4) + 1] * 6 / 8));
        int total = dist1 + isqrt(((xFixed >> 16) - RaceCanvas.linePoints[(segment + 1) * 4] * 6 / 8) * ((xFixed >> 16) - RaceCanvas.linePoints[(segment + 1) * 4] * 6 / 8) + ((yFixed >> 16) - RaceCanvas.linePoints[((segment + 1) * 4) + 1] * 6 / 8) * ((yFixed >> 16) - RaceCanvas.linePoints[((segment + 1) * 4) + 1] * 6 / 8));
        // ratio is how far along the segment the car is, in percent: distances of 30 and 70 give
        // 30. When both distances are zero the previous ratio is kept.
        if (total != 0) {
            ratio = 100 * dist1 / total;
        }
        // The 20 parts split the segment into 5-percent steps, so 30 percent is part 6.
        byte part = (byte) (ratio * 20 / 100);
        segmentPart = part;
        computeTrackPos(part, segment, segmentOffset);
        int x1 = trackX;
        int y1 = trackY;
        // skidStarted is set by checkSkid or resolveCollisions, and chooseTurn clears it after
        // saving the road heading, so the saved position and heading come from the same tick.
        if (skidStarted == 1) { // remember the road position where the spin starts
            savedX = x1;
            savedY = y1;
            savedSegment = segment;
            savedOffset = segmentOffset;
            savedPart = segmentPart;
        }
        short nextSeg;
        short nextOff;
        byte nextPart = (byte) (part + 1);
        nextSeg = segment;
        nextOff = segmentOffset;
        // Past the last part, the next sample comes from part 0 of the following segment.
        if (nextPart == 20) { // crossed segment boundary
            nextPart = 0;
            nextSeg++;
            nextOff += 2;
        }
        computeTrackPos(nextPart, nextSeg, nextOff);
        int x2 = trackX;
        int y2 = trackY;
        // Track direction with y flipped, as in dyPerTick; chooseTurn turns it into a heading.
        deltaX = x2 - x1;
        deltaY = y1 - y2;
        // unit normal of the track direction, scaled by 2^14
        int dxUnit = y1 - y2;
        int dyUnit = x2 - x1;
        // len is the segment's length times 128, so each component becomes its share of the length
        // times 128, and the >> 7 below brings the dot product back to whole units.
        int len = isqrt(dxUnit * dxUnit + dyUnit * dyUnit << 14);
        dxUnit = (dxUnit << 14) / len;
        dyUnit = (dyUnit << 14) / len;

        // With turnDir 0 the normal is flipped, so side 1 lies on the opposite side of the line
        // from where it lies with turnDir 1.
        if (turnDir == 0) {
            dxUnit = -(dxUnit);
            dyUnit = -(dyUnit);
        }
        // blocked: measure from a reference point shifted sideways
        if (blocked == 1 && overtakeState != 1) {
            aheadGap = dxUnit * (xFixed >> 16) + dyUnit * (yFixed >> 16) + (-(y1 * dyUnit) - (x1 * dxUnit)) >> 7;
            x1 += dxUnit * 16 * 6 / 8 >> 7;
            y1 += dyUnit * 16 * 6 / 8 >> 7;
        }
        // Signed distance from the car to the line through the reference point, along the normal,
        // in whole units; a car 10 units along the normal gives 10 * 128 >> 7 = 10.
        lateralGap = dxUnit * (xFixed >> 16) + dyUnit * (yFixed >> 16) + (-(y1 * dyUnit) - (x1 * dxUnit)) >> 7;
        int sideSign = 1;
        if (lateralGap < 0) {
            sideSign = 0;
        }
        lateralGap = Math.abs(lateralGap);
        // The cap keeps lateralGap * 3 / 54 in chooseTurn at no more than 3.
        if (lateralGap > 54) {
            lateralGap = 54;
        }
        side = 1;
        if (sideSign == 0) {
            side = 0;
        }
    }

    private void chooseTurn() { // compare heading to the track direction and pick a steering action
        byte vecHeading, look;
        if (carType == 0) {
            lastAction = RaceCanvas.lastKey;
        }
        // Heading of the track at the car's part, taken from the direction sampled in
        // updateSegment.
        vecHeading = headingFromVector(deltaX, deltaY); // 0..31
        if (skidStarted == 1) { // save road heading for spin recovery
            savedHeading = vecHeading;
            skidStarted = 0;
        }
        // The look-ahead heading is turned 1 + lateralGap * 3 / 54 steps from the track heading,
        // more the further the car is from the line: 0 units give 1 step, 18 give 2 and 54 give 4.
        // side and turnDir decide which way it turns and whether the steps to it are counted
        // forward or backward.
        if (side == 0) {
            if (turnDir == 1) {
                look = rotateBack(vecHeading, (byte) (1 + lateralGap * 3 / 54));
                byte steps = stepsBackward(heading, look);
                // For the player, keys 6 or 9 select setSteerB with row 4 here, and any other key
                // selects setSteerA; applySteering later acts on the key itself.
                if (carType == 0) {
                    if (lastAction == 54 || RaceCanvas.lastKey == 57) {
                        setSteerB(steps, (byte) 4);
                    } else {
                        setSteerA(steps);
                    }
                } else {
                    // Computer cars hold straight when nearly aligned (stage under 2) and within 6
                    // units of the line, or before segment 1 after the start. Otherwise, if
                    // turning the other way is shorter they steer that way with row 2, else this
                    // way with row 4; at stage 5 these give 6 and 19.
                    boolean bl = setTurnStage(steps);
                    if (turnStage < 2 && lateralGap < 6 || freshStart == 1) {
                        steerStep = 0;
                        lastAction = 0;
                    } else if (bl) {
                        lastAction = 52;
                        steerStep = steerTable[2][turnStage];
                    } else {
                        lastAction = 54;
                        steerStep = steerTable[4][turnStage];
                    }
                }
            } else {
                look = rotateForward(vecHeading, (byte) (1 + lateralGap * 3 / 54));
                byte steps = countStepsForward(heading, look);
                if (carType == 0) {
                    if (lastAction == 52 || RaceCanvas.lastKey == 55) {
                        setSteerB(steps, (byte) 4);
                    } else {
                        setSteerA(steps);
                    }
                } else {
                    boolean bl = setTurnStage(steps);
                    if (turnStage < 2 && lateralGap < 6 || freshStart == 1) {
                        steerStep = 0;
                        lastAction = 0;
                    } else if (bl) {
                        lastAction = 54;
                        steerStep = steerTable[2][turnStage];
                    } else {
                        lastAction = 52;
                        steerStep = steerTable[4][turnStage];
                    }
                }
            }
        } else {
            if (turnDir == 1) {
                look = rotateForward(vecHeading, (byte) (1 + lateralGap * 3 / 54));
                byte steps = stepsBackward(heading, look);
                if (carType == 0) {
                    if (lastAction == 54 || RaceCanvas.lastKey == 57) {
                        // On side 1, steering uses row 4 instead of row 3 while blocked, for
                        // computer cars only when not catching up; at stage 5 that is 19 instead
                        // of 8.
                        setSteerB(steps, (byte) (blocked == 1 ? 4 : 3));
                    } else {
                        setSteerA(steps);
                    }
                } else {
                    boolean bl = setTurnStage(steps);
                    if (turnStage < 2 && lateralGap < 6 || freshStart == 1) {
                        steerStep = 0;
                        lastAction = 0;
                    } else if (bl) {
                        lastAction = 52;
                        steerStep = steerTable[2][turnStage];
                    } else {
                        lastAction = 54;
                        int tableRow = blocked == 1 && overtakeState != 1 ? 4 : 3;
                        steerStep = steerTable[tableRow][turnStage];
                    }
                }
            } else {
                look = rotateBack(vecHeading, (byte) (1 + lateralGap * 3 / 54));
                byte steps = countStepsForward(heading, look);
                if (carType == 0) {
                    if (lastAction == 52 || RaceCanvas.lastKey == 55) {
                        setSteerB(steps, (byte) (blocked == 1 ? 4 : 3));
                    } else {
                        setSteerA(steps);
                    }
                } else {
                    boolean bl = setTurnStage(steps);
                    if (turnStage < 2 && lateralGap < 6 || freshStart == 1) {
                        steerStep = 0;
                        lastAction = 0;
                    } else if (bl) {
                        lastAction = 54;
                        steerStep = steerTable[2][turnStage];
                    } else {
                        lastAction = 52;
                        int tableRow = blocked == 1 && overtakeState != 1 ? 4 : 3;
                        steerStep = steerTable[tableRow][turnStage];
                    }
                }
            }
        }
    }

    /**
     * Player steering when the held key does not match this branch in chooseTurn: row 1 when the
     * other way round is shorter, row 0 otherwise; stage 5 gives 3 or 1.
     */
    private void setSteerA(byte toTarget) {
        if (setTurnStage(toTarget)) {
            steerStep = steerTable[1][turnStage];
        } else {
            steerStep = steerTable[0][turnStage];
        }
    }

    /**
     * Player steering with the matching key held: row 0 when the other way round is shorter,
     * otherwise the sideIndex row; stage 5 with row 4 gives 1 or 19.
     */
    private void setSteerB(byte toTarget, byte sideIndex) {
        if (setTurnStage(toTarget)) {
            steerStep = steerTable[0][turnStage];
        } else {
            steerStep = steerTable[sideIndex][turnStage];
        }
    }

    /**
     * Steps past 16 mean the other way round is shorter. For example, 20 gives stage 12, capped at
     * 8. turnStage is always 0..8, so it is a valid column of steerTable.
     */
    private boolean setTurnStage(byte magnitude) { // true when the shorter way is the other direction
        if (magnitude > 16) {
            turnStage = (byte) (32 - magnitude);
            if (turnStage > 8) {
                turnStage = 8;
            }
            return true;
        } else {
            turnStage = magnitude;
            if (turnStage > 8) {
                turnStage = 8;
            }
            return false;
        }
    }

    /**
     * Backward counterpart of countStepsForward: 2 to 30 takes 4 steps.
     */
    private byte stepsBackward(byte a, byte b) {
        byte steps = 0;
        while (a != b) {
            a = rotateBack(a, (byte) 1);
            steps++;
        }
        return steps;
    }

    private byte rotateBack(byte idx, byte steps) { // -steps, wrapping at 32
        for (int i = 0; i < steps; i++) {
            idx--;
            if (idx < 0) {
                idx += 32;
            }
        }
        return idx;
    }

    private byte rotateForward(byte idx, byte steps) { // +steps, wrapping at 32
        for (int i = 0; i < steps; i++) {
            idx++;
            if (idx >= 32) {
                idx = 0;
            }
        }
        return idx;
    }

    private byte turnDirection(short a, short b) { // 1 or 0 depending on the shorter way from a to b (0..255)
        // Worked: 10 to 250 is 240 apart with a < b, giving 1; 250 to 10 gives 0; 50 to 10 gives
        // 1; 10 to 50 gives 0. So 1 means the shorter way goes downward, and a gap of exactly 128
        // gives 0 either way.
        short d = (short) Math.abs(b - a);
        if (a > b) {
            if (d < 128) {
                return 1;
            } else {
                return 0;
            }
        } else if (d > 128) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Rebuilds the two summary flags from the per-car flags left by resolveCollisions; a car that
     * is catching up or held back is never blocked, and sideBlock applies only in playerMode 0.
     */
    private void updateBlocked() {
        blocked = 0;
        sideBlock = 0;
        for (byte i = 0; i < carCount; i++) {
            if (blockedBy[i] != 0 && overtakeState == 0) {
                blocked = 1;
            }
            if (hazardAhead[i] != 0 && overtakeState == 0 && RaceCanvas.playerMode == 0) {
                sideBlock = 1;
            }
        }
    }

    /**
     * Samples the four tiles around the car and picks the surface type with the highest weight.
     */
    private void updateCell() {
        // Top-left corner of the sprite box: half the frameSizes width and height for this angle
        // are taken off the centre, then the point is brought into the 768 by 1536 block.
        short px = (short) ((xFixed >> 16) - frameSizes[spriteSlot[angleIndex] * 2] / 2);
        if (px >= 768) {
            px -= 768 * (px / 768);
        } else if (px < 0) {
            px += 768;
        }
        short py = (short) ((yFixed >> 16) - frameSizes[spriteSlot[angleIndex] * 2 + 1] / 2);
        if (py >= 1536) {
            py -= 1536 * (py / 1536);
        } else if (py < 0) {
            py += 1536;
        }
        // Snaps to the 6-pixel tile grid, moving to the next tile when 3 or more pixels in; x 100
        // has offset 4 and becomes 102.
        byte offsetX = (byte) (px % 6);
        byte offsetY = (byte) (py % 6);
        px = (short) ((px / 6) * 6);
        py = (short) ((py / 6) * 6);
        if (offsetY >= 3) {
            py = (short) RaceCanvas.wrapAdd1536(py, 6);
        }
        if (offsetX >= 3) {
            px = (short) RaceCanvas.wrapAdd(px, 6);
        }
        // Samples the 2 by 2 tiles starting at the snapped corner, stepping with the wrap helpers.
        candidateTypes[0] = lookupTile(px, py);
        candidateTypes[1] = lookupTile((short) RaceCanvas.wrapAdd(px, 6), py);
        candidateTypes[2] = lookupTile(px, (short) RaceCanvas.wrapAdd1536(py, 6));
        candidateTypes[3] = lookupTile((short) RaceCanvas.wrapAdd(px, 6),
                 (short) RaceCanvas.wrapAdd1536(py, 6));
        // Starting from 0, a tile replaces the current choice only with a strictly higher
        // typeWeight, so ties keep the earlier tile.
        trackType = 0;
        for (int i = 0; i < 4; i++) {
            if (typeWeight[candidateTypes[i]]
                     > typeWeight[trackType]) {
                trackType = candidateTypes[i];
            }
        }
        // Counts consecutive ticks on surfaces 1 or 2; checkSkid needs more than 2 for a fast,
        // steering car and more than 6 for any car.
        if (trackType == 1 || trackType == 2) {
            trackStreak++;
        } else {
            trackStreak = 0;
        }
    }

    private byte lookupTile(short px, short py) {
        // The world is laid out in 24-pixel blocks of 4 by 4 six-pixel tiles, with 32 blocks per
        // row of the 768-wide area. Worked: x 100, y 50 is tile column 0, row 0 of block 4,2,
        // which is index 4 + 2 * 32 = 68 in trackData.
        int col = px % 24 / 6;
        int tyQ = py % 24 / 6 * 4; // row inside the block, times 4
        int tx = px / 24;
        int ty = py / 24;
        int cy = tx + ty * 32;
        int tmap = RaceCanvas.trackData[cy];
        // trackData bytes are signed, so 256 is added to get 0..255.
        if (tmap < 0) {
            tmap += 256;
        }
        tmap = RaceCanvas.trackTiles[tmap];
        // blockTiles holds 16 entries per block, and the surface type is bits 12..15 of the tile's
        // entry.
        tmap = RaceCanvas.blockTiles[tmap * 4 * 4 + tyQ + col] >> 12 & 15;
        // Type 11 is reported as 19, outside the 3..18 obstacle range of checkSkid.
        if (tmap == 11) {
            tmap = 19;
        }
        return (byte) tmap;
    }

    private void checkSkid() {
        nextCandidate = 0;
        // Types 3..18 are obstacles, matching the 16 entries of targetHeadingA and targetHeadingB.
        // Not applied while catching up, nor to computer cars when playerMode is non-zero.
        if (trackType >= 3 && trackType < 19 && overtakeState != 1 && (carType == 0
                || RaceCanvas.playerMode == 0)) {
            // A car still spinning against the same obstacle type moves on to another type among
            // the sampled tiles; when none is left, nothing happens.
            if (spinning == 1 && trackType == lastTrackType) {
                if (!findNextType(nextCandidate)) {
                    return;
                }
            }
            // Tries candidate types until one's target heading lies 0..15 steps behind the current
            // heading; findNextType advances nextCandidate, so this ends after at most four
            // candidates.
            while (!matchesHeading()) {
                if (!findNextType(nextCandidate)) {
                    return;
                }
            }
            lastTrackType = trackType;
            if (spinning == 0) {
                stateTimer = 0;
                spinning = 1;
                spinTimer = 0;
                skidStarted = 1;
            }
            // Shortest angular distance between heading and target; 30 and 2 give 28, folded to 4.
            byte diff = (byte) Math.abs(heading - targetHeading);
            if (diff >= 16) {
                diff = (byte) ((byte) (diff - 32) * -1);
            }
            // Worked: heading 10 and target 25 are 15 apart, so the target is turned half a
            // circle, to 9.
            if (diff >= 8) { // bounce back in the opposite direction
                targetHeading = (byte) (targetHeading + 16);
                if (targetHeading >= 32) {
                    targetHeading -= 32;
                }
            }
            byte turnDelta = (byte) (targetHeading - heading);
            if (turnDelta < 0) {
                turnDelta += 32;
            }
            if (spinning == 0) {
                if (turnDelta >= 16) {
                    turnType = 1;
                } else {
                    turnType = 2;
                }
                turnRate = (byte) ((speed - 768) * 2 / (maxSpeed
                         - 768));
            }
            // heading and angle10 jump to the target at once, while angleIndex is left to the spin
            // animation; the car also keeps only two thirds of its speed.
            heading = targetHeading;
            angle10 = (short) (heading * 10);
            speed *= 2;
            speed /= 3;
            if (speed < 0) {
                speed = 0;
            }
            if (carType == 0) {
                RaceCanvas.vibrate(500);
            }
            updateVelocity();
        } else if ((trackType == 2 || trackType == 1) && trackStreak > 2 && (speed > maxSpeed * 2 / 3 && spinning == 0
                && lastAction != 0 && lastAction != 53 && overtakeState != 1
                && (carType == 0 || RaceCanvas.playerMode == 0) || trackStreak > 6 && spinning == 0)) {
            trackStreak = 0;
            stateTimer = 0;
            spinning = 1;
            spinTimer = 0;
            skidStarted = 1;
            // Keys 6 and 9 spin one way (turnType 1), and anything else spins the other way.
            if (lastAction != 54 && lastAction != 57) {
                turnType = 2;
            } else {
                turnType = 1;
            }
            // Speed 1400 with maxSpeed 1632 gives 632 * 2 / 864 = 1, so the spin turns two steps
            // per tick.
            turnRate = (byte) ((speed - 768) * 2 / (maxSpeed - 768));
        }
    }

    /**
     * Scans candidateTypes from startIndex for an obstacle type 3..18 that differs from the
     * current one. On success it becomes trackType and nextCandidate points past it; on failure
     * nextCandidate is left where the scan stopped.
     */
    private boolean findNextType(byte startIndex) { // next candidate tile with a different obstacle type
        int i = startIndex;
        for (; i < 4; i++) {
            byte ntype = candidateTypes[i];
            if (ntype == trackType || ntype < 3 || ntype >= 19) {
                continue;
            }
            trackType = ntype;
            nextCandidate = (byte) (i + 1);
            return true;
        }
        nextCandidate = (byte) i;
        return false;
    }

    /**
     * Picks the obstacle's target heading from table B for headings 4..20 and from table A
     * otherwise, and returns true when the current heading is 0..15 steps ahead of it going
     * forward; heading 3 and target 31 are 4 apart, so the result is true.
     */
    private boolean matchesHeading() {
        byte hd = heading;
        if (heading >= 4 && heading < 21) {
            targetHeading = targetHeadingB[trackType - 3];
        } else {
            targetHeading = targetHeadingA[trackType - 3];
        }
        if (hd < targetHeading) {
            hd += 32;
        }
        byte hf = (byte) (hd - targetHeading);
        if (hf < 16) {
            return true;
        } else {
            return false;
        }
    }

    private void updateSpin() {
        // Counts down on every tick, spinning or not; until it reaches 0, paintCar blinks the car
        // and resolveCollisions ignores contact with it.
        if (cooldown != 0) {
            cooldown--;
        }
        if (carType == 0 && trackType == 19 && speed != 0) {
            RaceCanvas.vibrate(10);
        }
        if (spinning != 1) {
            return;
        }
        // After the rotation phase the car waits 10 ticks, then is put back only when no other car
        // is within 27 units of the saved road position; if one is, the next tick rotates again
        // and starts a fresh wait once speed is 0.
        if (spinTimer != 0) {
            spinTimer--;
            if (spinTimer > 0 || spinTimer <= -40) {
                return;
            }
            // wait until no other car is near the saved road position
            for (byte j = 0; j < carCount; j++) {
                if (j == carType) {
                    continue;
                }
                int dx = savedX - (RaceCanvas.cars[j].xFixed >> 16);
                int dy = savedY - (RaceCanvas.cars[j].yFixed >> 16);
                int distSq = dx * dx + dy * dy;
                if (distSq < 729) {
                    return;
                }

            }
            // The saved road position, segment and heading come from updateSegment and chooseTurn
            // on the tick the spin started.
            stateTimer = 0; // put the car back on the road
            spinning = 0;
            segment = savedSegment;
            segmentOffset = savedOffset;
            segmentPart = savedPart;
            xFixed = savedX << 16;
            yFixed = savedY << 16;
            prevX = xFixed;
            prevY = yFixed;
            angleIndex = savedHeading;
            heading = savedHeading;
            angle10 = (short) (heading * 10);
            angle10Prev = angle10;
            // Restarts at 768 with fresh deltas and surface, followed by 36 ticks of cooldown.
            speed = 768;
            updateVelocity();
            updateCell();
            cooldown = 36;
            // The segment-end line must match the restored segment, or advance would test the
            // wrong line.
            updateDirection((short) (segment + 1));
            if (carType == 0) {
                // For the player, the whole screen is repainted and all skid marks are dropped.
                RaceCanvas.repaintAll = true;
                markers.removeAllElements();
            }
        } else {
            // Rotation phase: the sprite turns turnRate + 1 steps per tick, and after 42 ticks, or
            // once speed reaches 0, the 10-tick wait starts. With turnRate 1 the car turns 84
            // steps, over two and a half circles, in 42 ticks.
            if (turnType == 1) {
                angleIndex = rotateBack(angleIndex, (byte) (turnRate + 1));
            } else {
                angleIndex = rotateForward(angleIndex, (byte) (turnRate + 1));
            }
            stateTimer++;
            if (stateTimer == (6 * 7) || speed == 0) {
                spinTimer = 10;
            }
        }
    }

    private void spawnEffects() {
        byte spawn = 0;
        // Moving on surfaces 1 or 2 gives ordinary smoke, except for computer cars in gameMode 2
        // with a non-zero playerMode. Otherwise a pending crashFlag gives one round of brake
        // smoke, for the player or for any car in playerMode 0.
        if (speed > 0 && (trackType == 2 || trackType == 1) && (carType == 0 || RaceCanvas.gameMode
                 != 2 || RaceCanvas.playerMode == 0)) {
            spawn = 2; // smoke
        } else if (crashFlag == 1) {
            crashFlag = 0;
            if (carType == 0 || RaceCanvas.playerMode == 0) {
                spawn = 1; // brake smoke
            }
        }
        if (spawn == 0) {
            return;
        }
        // Each side takes the first free slot; when all four are busy, that side gets no puff.
        for (int layer = 0; layer < 2; layer++) { // one puff per side
            for (int slot = 0; slot < 4; slot++) {
                if ((effects[slot][0] & 0x8000) != 0) {
                    continue;
                }
                // Starts at frame 0 when randomBelow(1) returns 0, and at frame 2 otherwise.
                effects[slot][0] = (RaceCanvas.randomBelow(1) == 0)
                         ? (short) 0x8000
                         : (short) 0x8002;
                if (spawn == 1) {
                    effects[slot][0] |= 0x4000;
                }
                if (layer == 0) {
                    // Placed at the wheel offset for angleIndex, scaled by 6/8, relative to the
                    // car's position minus 10.
                    effects[slot][1] = (short) ((xFixed >> 16) - 6 + markerOffsetA[angleIndex * 2] * 6 / 8 - 4);
                    effects[slot][2] = (short) ((yFixed >> 16) - 6 + markerOffsetA[angleIndex * 2 + 1] * 6 / 8 - 4);
                } else {
                    effects[slot][1] = (short) ((xFixed >> 16) - 6 + markerOffsetB[angleIndex * 2] * 6 / 8 - 4);
                    effects[slot][2] = (short) ((yFixed >> 16) - 6 + markerOffsetB[angleIndex * 2 + 1] * 6 / 8 - 4);
                }
                effects[slot][3] = (short) (offsetX * 2 / 3); // drift inherits the car's movement
                effects[slot][4] = (short) (offsetY * 2 / 3);
                // The puff starts one drift step ahead of the wheel.
                effects[slot][1] += offsetX * 2 / 3;
                effects[slot][2] += offsetY * 2 / 3;
                break;
            }
        }
    }

    private void animateEffects() {
        for (int i = 0; i < 4; i++) {
            if ((effects[i][0] & 0x8000) == 0) {
                continue;
            }
            // Advances the frame and drifts the puff; the slot is freed when the low three bits
            // reach 2 or 4, so a puff started at frame 0 or 2 ends on its second step. The brake
            // bit 0x4000 does not affect these bits.
            effects[i][0]++;
            effects[i][1] += effects[i][3];
            effects[i][2] += effects[i][4];
            if ((effects[i][0] & 7) == 2 || (effects[i][0] & 7) == 4) {
                effects[i][0] = 0;
            }

        }
    }

    private void advanceLapTime() {
        // In a non-zero playerMode, timing waits until the player has made the first crossing; it
        // stops for a car once it has finished. Each tick adds the selected track's step from
        // lapTimeSteps.
        if (RaceCanvas.playerMode != 0 && RaceCanvas.cars[0].lapCount == 0 || finished != 0) {
            return;
        } else {
            lapTime += lapTimeSteps[RaceCanvas.selectedTrack];
        }
    }

    private void advance() {
        // Moves by the 16.16 deltas, keeping the previous position in prevX and prevY.
        prevX = xFixed;
        prevY = yFixed;
        xFixed += dxPerTick;
        yFixed += dyPerTick;
        // passed the line at the end of the current segment
        if ((dirCos * (xFixed >> 16) + dirSin * (3072 - (yFixed >> 16)) + dirOffset >> 14) >= 0) {
            segment++;
            segmentOffset += 2;
            // Reaching the last point index wraps to segment 0, and the car jumps by whole blocks
            // from trackWraps; 50331648 and 100663296 are 768 << 16 and 1536 << 16.
            if (segment == RaceCanvas.linePointCount - 1) {
                segment = 0;
                segmentOffset = 0;
                if (carType == 0) {
                    // The player also shifts the shared track offset by the same blocks.
                    RaceCanvas.trackOffsetX += 768 * GameConfig.trackWraps[RaceCanvas.selectedTrack * 4];
                    RaceCanvas.trackOffsetY += 1536 * GameConfig.trackWraps[RaceCanvas.selectedTrack * 4 + 1];
                }
                xFixed += 50331648 * GameConfig.trackWraps[RaceCanvas.selectedTrack * 4];
                yFixed += 100663296 * GameConfig.trackWraps[RaceCanvas.selectedTrack * 4 + 1];
                // crossedFlag stops the same crossing being counted again before the car reaches
                // segment 1.
                if (finished == 0 && crossedFlag == 0) {
                    crossedFlag = 1;
                    lapCount++;
                    // The first crossing only starts the race, because setup places cars on the
                    // second-last segment. Times count from lap 2 on, and the race is finished on
                    // crossing number RaceCanvas.lapCount + 1.
                    if (lapCount != 1) {
                        totalTime += lapTime;
                        if (lapTime < bestTime) {
                            bestTime = lapTime;
                        }
                        if (carType == 0) {
                            lastLapTime = lapTime;
                            RaceCanvas.lastLapTimer = 15;
                            // Past 3 laps with tyreChoice 0, or past 5 with tyreChoice 1, each lap lowers tyreGrip by
                            // one. applySteering scales the player's steering by tyreGrip / 31.
                            if ((tyreChoice == 0 && lapCount > 3
                                     || tyreChoice == 1 && lapCount > 5) && RaceCanvas.gameMode != 1) {
                                tyreGrip--;
                            }
                        }
                        if (lapCount == RaceCanvas.lapCount + 1) {
                            finished = 1;
                            if (carType == 0) {
                                // The player finishing starts the shared penaltyTimer at 60, which
                                // makes updateSpeed slow every car.
                                penaltyTimer = 0x3c;
                            }
                        }
                        lapTime = 0;
                    }
                }
            } else if (segment == 1) {
                // Reaching segment 1 ends the start phase for computer steering and re-arms lap
                // counting.
                freshStart = 0;
                crossedFlag = 0;
            }
            // Each new segment needs its end line for the next test, a fresh speed step for
            // computer cars, and a turnDir from the angles of its two points.
            updateDirection((short) (segment + 1));
            if (carType != 0) {
                updateTargetSpeed();
            }
            turnDir = turnDirection((short) (RaceCanvas.linePoints[segment * 4 + 2] >> 8 & 0xff),
                     (short) (RaceCanvas.linePoints[(segment + 1) * 4 + 2] >> 8 & 0xff));
        }

        sectorIndex = (byte) ((xFixed >> 16) / 768 + (yFixed >> 16) / 1536 * 3);
    }

    /**
     * Converts a direction vector to a heading index 0..31.
     */
    private byte headingFromVector(int x, int y) {
        // A zero vector leaves the current heading.
        byte heading = this.heading;
        boolean rightUp = true;
        boolean leftDown = true;
        if (x < 0) {
            rightUp = false;
            x = -x;
        }
        if (y < 0) {
            leftDown = false;
            y = -y;
        }
        if (x + y > 0) {
            // (y << 11) / (16 * length) is y / length scaled to 0..128, the index into arcTable.
            int ta = y << 11;
            int qott = isqrt(x * x + y * y << 8);
            int ratio = ta / qott;
            int deg = RaceCanvas.arcTable[ratio];  // angle in degrees
            // Turns the first-quadrant angle into 0..359 using the signs of x and y.
            if (rightUp) {
                if (!leftDown) {
                    deg = 360 - deg;
                }
            } else if (leftDown) {
                deg = 180 - deg;
            } else {
                deg += 180;
            }
            // deg * 16384 / 1440 is deg * 32 / 360 scaled by 128, and + 64 >> 7 rounds it: 90
            // gives 8, then 20 after the shift of 12 that matches updateVelocity; 355 rounds to 32
            // and wraps to 12, the same as 0.
            heading = (byte) ((deg << 14) / 1440 + 64 >> 7); // round to nearest step
            heading += 12;
            if (heading > 31) {
                heading -= 32;
            }
        }
        return heading;
    }

    /**
     * The line passes through the given point, with y flipped as 3072 - y, and its orientation
     * comes from the high byte of that point's third entry, a 0..255 angle into sineTable. The
     * last point uses point 0's angle, and dirOffset makes the expression zero at the point
     * itself.
     */
    private void updateDirection(short before) { // line equation at the end of the given segment
        short base = (short) (before * 4);
        short x = (short) (RaceCanvas.linePoints[base] * 6 / 8);
        short y = (short) (3072 - RaceCanvas.linePoints[base + 1] * 6 / 8);
        if (before == RaceCanvas.linePointCount - 1) {
            base = 0;
        }
        dirCos = RaceCanvas.sineTable[(RaceCanvas.linePoints[base + 2] >> 8 & 0xff) * 2];
        dirSin = RaceCanvas.sineTable[(RaceCanvas.linePoints[base + 2] >> 8 & 0xff) * 2 + 1];
        dirOffset = -(y * dirSin) - x * dirCos;
    }

    private void applySteering() {
        if (carType == 0 && steerStep > 3) {
            // Steering above 3 is scaled by tyreGrip / 31: 24 with tyreGrip 28 becomes 21.
            steerStep = (byte) (steerStep * tyreGrip / 31);
        }
        if (carType == 0 && steerStep > 3) {
            // aeroLoad changes the player's steering above 3: 0 softens it by 1/31, while 2 and 3
            // sharpen it by 5 and 10 percent, so 24 becomes 23, 25 or 26.
            if (aeroLoad == 0) {
                steerStep = (byte) (steerStep * 30
                         / 31);
            } else if (aeroLoad == 2) {
                steerStep = (byte) (steerStep * 21
                         / 20);
            } else if (aeroLoad == 3) {
                steerStep = (byte) (steerStep * 22
                         / 20);
            }
        }
        // Stopped or spinning cars keep the computed step but do not turn.
        if (speed == 0 || spinning != 0) {
            return;
        }
        // Keys 6 and 9 lower angle10 and keys 4 and 7 raise it; any other action, such as 0 or 5,
        // leaves it unchanged.
        if (lastAction == 54 || lastAction == 57) {
            steerLeft(steerStep);
        } else if (lastAction == 52 || lastAction
                 == 55) {
            steerRight(steerStep);
        }
    }

    /**
     * Subtract from angle10, then sync heading.
     */
    private void steerLeft(short turnDelta0to320) {
        rotateLeft(turnDelta0to320);
        syncHeading();
    }

    /**
     * Add to angle10, then sync heading.
     */
    private void steerRight(short turnDelta0to320) {
        rotateRight(turnDelta0to320);
        syncHeading();
    }

    /**
     * Just the angle10 subtraction, wrapping at 320.
     */
    private void rotateLeft(short turnDelta0to320) {
        angle10 -= turnDelta0to320;
        if (angle10 < 0) {
            angle10 += 320;
        }
    }

    /**
     * Just the angle10 addition, wrapping at 320.
     */
    private void rotateRight(short turnDelta0to320) {
        angle10 += turnDelta0to320;
        if (angle10 >= 320) {
            angle10 -= 320;
        }
    }

    /**
     * Sync heading from angle10 and refresh velocity.
     */
    private void syncHeading() {
        // angle10 is rounded to the nearest whole heading: 14 gives heading 1, and 315..319 give
        // 32, which becomes 0.
        heading = (byte) ((angle10 + 5) / 10); // rounding
        if (heading >= 32) {
            heading = 0;
        }
        angleIndex = heading;
        updateVelocity();
    }
}
