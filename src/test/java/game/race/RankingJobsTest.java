package game.race;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import support.Phone;
import support.Ranking;

/**
 * Sending a score to the ranking server from the Nokia MIDlet, against the stand-in on a free
 * local port. The race is skipped: its result is put in place, the rest goes by key codes.
 */
public class RankingJobsTest {

	/** Left soft key: yes, and it confirms a name; the right one (and select) confirm it too. */
	private static final int SI = -6, NO = -7, SELECT = -5, K2 = 50, K4 = 52, K5 = 53, K6 = 54, K8 = 56;

	private Ranking server;
	private MIDlet midlet;
	private Object game;

	/** The stand-in on a free port, the MIDlet pointed at it, and the main menu. */
	private void start(boolean serverUp) throws Exception {
		server = new Ranking();
		String jad = server.jad("race", "game.race.MainClass");
		if (serverUp) {
			server.start();
		}
		midlet = Phone.start("nokia", "game.race.MainClass", "--propertiesjad", jad);
		game = Phone.screen();
		Phone.waitFor(() -> num("stateTimer") > 3, 2000);
		Phone.press(K5);
		Phone.waitFor(() -> num("gameState") == 1, 10000);
		Phone.set(midlet, "bestScore", 1000);
	}

	@After
	public void stop() throws Exception {
		Phone.set(midlet, "midlet", null); // run() stops calling itself
		server.stop();
	}

	private int num(String name) throws Exception {
		return Phone.num(game, name);
	}

	/** As if a race had just given this score (better than the best): the offer to send it. */
	private void offer(int score) throws Exception {
		Phone.set(game, "currentScore", score);
		Phone.set(game, "onlineStatus", (byte) 0);
		Phone.set(game, "screenMode", (byte) 5);
	}

	@Test
	public void raceAndChampionshipBeatingTheBestOfferTheScore() throws Exception {
		start(true);
		// a race on circuit 1 of 3 laps in half the reference time
		Phone.set(game, "gameMode", (byte) 1);
		Phone.set(((Object[]) Phone.get(game, "cars"))[0], "totalTime", 115100 * 3 / 2);
		Phone.set(game, "gameState", (byte) 9);
		Phone.waitFor(() -> num("stateTimer") > 3, 2000);
		Phone.press(K5);
		assertEquals(5, num("screenMode"));
		assertEquals(0, num("onlineStatus"));
		assertEquals(150000, num("currentScore"));
		Phone.press(NO); // not sent: the new best time is shown
		assertEquals(0, num("screenMode"));
		assertEquals(0, server.posts.get());
		assertEquals(1000, Phone.num(midlet, "bestScore"));

		// two championships, each circuit in half the reference time: not sent, then sent
		Phone.set(game, "gameMode", (byte) 2);
		int[] times = (int[]) Phone.get(game, "trackTimes");
		for (int key : new int[] { NO, SI }) {
			System.arraycopy(new int[] { 172650, 220200, 217800, 201750 }, 0, times, 0, 4);
			Phone.set(game, "gameState", (byte) 8);
			Phone.waitFor(() -> num("stateTimer") > 3, 2000);
			Phone.press(K5);
			assertEquals(5, num("screenMode"));
			assertEquals(150000 * 6 / 5, num("currentScore"));
			Phone.press(key);
		}
		// the server does not know the player yet
		Phone.waitFor(() -> num("screenMode") == 3, 3000);
		assertEquals(1, server.posts.get());
	}

	@Test
	public void registeringSendsTheScoreAndShowsTheRank() throws Exception {
		start(true);
		offer(150000);
		Phone.press(SI);
		Phone.waitFor(() -> num("screenMode") == 3, 3000);
		Phone.press(K8, K6, K2, K4, K4); // B9AAA; the cursor goes round
		assertEquals(4, num("nameCursor"));
		Phone.press(SI);
		assertEquals(4, num("screenMode"));
		assertEquals("B9AAA", Phone.get(game, "playerName"));
		Phone.press(K6, K8, NO); // password 01000
		Phone.waitFor(() -> num("screenMode") == 1, 5000);
		assertEquals("01000", Phone.get(game, "playerCode"));
		assertEquals(5, num("onlineStatus"));
		Object reply = Phone.get(game, "scoreRecord");
		assertEquals("10000;user_rank=1;high_score=150000;", reply);
		assertEquals(3, server.posts.get()); // the score, the login, the score again
		assertEquals(150000, Phone.num(midlet, "bestScore"));
		RecordStore store = RecordStore.openRecordStore("HiScore", false);
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		saved.skipBytes(15 * 4);
		assertEquals(150000, saved.readInt());
	}

	@Test
	public void aWrongPasswordCanBeTriedAgain() throws Exception {
		start(true);
		server.register("AAAAA", "10000");
		offer(150000);
		Phone.press(SI);
		Phone.waitFor(() -> num("screenMode") == 3, 3000);
		Phone.press(SI, SELECT); // AAAAA, password 00000
		Phone.waitFor(() -> num("onlineStatus") == 3, 3000);
		assertEquals(4, num("screenMode"));
		assertNull(Phone.get(game, "scoreRecord"));
		Phone.press(K8, SI); // 10000
		Phone.waitFor(() -> num("onlineStatus") == 5, 5000);
		assertEquals(150000, Phone.num(midlet, "bestScore"));
	}

	@Test
	public void noServerGivesAnErrorAndTheOfferAgain() throws Exception {
		start(false);
		offer(150000);
		Phone.press(SI);
		Phone.waitFor(() -> num("onlineStatus") == 6, 5000);
		assertEquals(5, num("screenMode"));
		assertEquals(1000, Phone.num(midlet, "bestScore"));
		server.start();
		Phone.press(SI); // again: now the server answers
		Phone.waitFor(() -> num("screenMode") == 3, 3000);
		assertEquals(1, server.posts.get());
	}
}
