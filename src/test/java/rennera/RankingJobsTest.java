package rennera;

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
 * Sending a score to the ranking server from the Siemens MIDlet, against the stand-in on a free
 * local port. The race is skipped: its result is put in place, the rest goes by key codes.
 */
public class RankingJobsTest {

	private static final int SI = -1, NO = -4, K2 = 50, K5 = 53, K8 = 56;

	private Ranking server;
	private MIDlet midlet;
	private Object game;

	/** The stand-in on a free port, the MIDlet pointed at it, and the main menu. */
	private void start(boolean serverUp) throws Exception {
		server = new Ranking();
		String jad = server.jad("rennera", "rennera.MainClass");
		if (serverUp) {
			server.start();
		}
		midlet = Phone.start("siemens", "rennera.MainClass", "--propertiesjad", jad);
		game = Phone.screen();
		Phone.waitFor(() -> num("stateTimer") > 2, 2000);
		Phone.press(K5);
		Phone.waitFor(() -> num("screenState") == 1, 5000);
		Phone.set(midlet, "hiScore", 1000);
	}

	@After
	public void stop() throws Exception {
		Phone.set(midlet, "instance", null);
		server.stop();
	}

	private int num(String name) throws Exception {
		return Phone.num(game, name);
	}

	/** As if a race had just given this score (better than the best): the offer to send it. */
	private void offer(int score) throws Exception {
		Phone.set(game, "finalScore", score);
		Phone.set(game, "uploadStatus", (byte) 0);
		Phone.set(game, "subState", (byte) 5);
	}

	@Test
	public void raceAndChampionshipBeatingTheBestOfferTheScore() throws Exception {
		start(true);
		// a race on circuit 1 of 3 laps in half the reference time
		Phone.set(game, "gameMode", (byte) 1);
		Phone.set(((Object[]) Phone.get(game, "cars"))[0], "totalTime", 115100 * 3 / 2);
		Phone.set(game, "screenState", (byte) 9);
		Phone.waitFor(() -> num("stateTimer") > 2, 2000);
		Phone.press(K5);
		assertEquals(5, num("subState"));
		assertEquals(0, num("uploadStatus"));
		assertEquals(150000, num("finalScore"));
		Phone.press(NO);
		assertEquals(1, num("subState"));
		assertEquals(0, server.posts.get());
		assertEquals(1000, Phone.num(midlet, "hiScore"));

		// two championships, each circuit in half the reference time: not sent, then sent
		Phone.set(game, "gameMode", (byte) 2);
		int[] times = (int[]) Phone.get(game, "trackTimes");
		for (int key : new int[] { NO, SI }) {
			System.arraycopy(new int[] { 172650, 220200, 217800, 201750 }, 0, times, 0, 4);
			Phone.set(game, "screenState", (byte) 8);
			Phone.waitFor(() -> num("stateTimer") > 2, 2000);
			Phone.press(K5);
			assertEquals(5, num("subState"));
			assertEquals(150000 * 6 / 5, num("finalScore"));
			Phone.press(key);
		}
		// the server does not know the player yet
		Phone.waitFor(() -> num("subState") == 3, 3000);
		assertEquals(1, server.posts.get());
	}

	@Test
	public void registeringSendsTheScoreAndShowsTheRank() throws Exception {
		start(true);
		offer(150000);
		Phone.press(SI);
		Phone.waitFor(() -> num("subState") == 3, 3000);
		Phone.press(K8, NO, K2, NO, NO, NO, NO); // B9AAA; the cursor goes round
		assertEquals(0, num("inputCursor"));
		Phone.press(SI);
		assertEquals(4, num("subState"));
		assertEquals("B9AAA", Phone.get(game, "enteredName"));
		Phone.press(NO, K8, SI); // password 01000
		Phone.waitFor(() -> num("subState") == 1, 5000);
		assertEquals("01000", Phone.get(game, "enteredPin"));
		assertEquals(5, num("uploadStatus"));
		Object reply = Phone.get(game, "rankingResponse");
		assertEquals("10000;user_rank=1;high_score=150000;", reply);
		assertEquals(3, server.posts.get()); // the score, the login, the score again
		assertEquals(150000, Phone.num(midlet, "hiScore"));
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
		Phone.waitFor(() -> num("subState") == 3, 3000);
		Phone.press(SI, SI); // AAAAA, password 00000
		Phone.waitFor(() -> num("uploadStatus") == 3, 3000);
		assertEquals(4, num("subState"));
		assertNull(Phone.get(game, "rankingResponse"));
		Phone.press(K8, SI); // 10000
		Phone.waitFor(() -> num("uploadStatus") == 5, 5000);
		assertEquals(150000, Phone.num(midlet, "hiScore"));
	}

	@Test
	public void noServerGivesAnErrorAndTheOfferAgain() throws Exception {
		start(false);
		offer(150000);
		Phone.press(SI);
		Phone.waitFor(() -> num("uploadStatus") == 4, 5000);
		assertEquals(5, num("subState"));
		assertEquals(1000, Phone.num(midlet, "hiScore"));
		server.start();
		Phone.press(SI); // again: now the server answers
		Phone.waitFor(() -> num("subState") == 3, 3000);
		assertEquals(1, server.posts.get());
	}
}
