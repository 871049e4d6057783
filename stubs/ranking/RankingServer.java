package ranking;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the ranking server that both RaceCanvas classes post to; it runs on the desktop
 * JVM, not on the phone. Start: java -cp target/classes ranking.RankingServer [port] (default
 * 8080, bound to 127.0.0.1), and point the MIDlet's Ranking-Server property at
 * 127.0.0.1:PORT/io/sc. Players, sessions and best scores live in memory until it stops.
 *
 * Requests are POSTs to /io/sc[;jsessionid=S] with "key: value" lines and a blank line; replies
 * are "key=value;" pairs: S and u after a login, user_rank and high_score after a score,
 * "message=User Not Registered" for a score without a session, PEC_ERR for a wrong password and
 * PEC_ERC=NS for a session it does not know.
 */
public class RankingServer implements HttpHandler {
	private final Map<String, String> passwords = new HashMap<String, String>();
	private final Map<String, Integer> bestScores = new HashMap<String, Integer>();
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/io/sc", new RankingServer());
		server.start();
		System.out.println("Ranking server on http://127.0.0.1:" + port + "/io/sc");
	}

	public synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		BufferedReader in = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), "ISO-8859-1"));
		for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine()) {
			int colon = line.indexOf(": ");
			fields.put(line.substring(0, colon), line.substring(colon + 2));
		}
		String path = exchange.getRequestURI().getPath();
		int mark = path.indexOf(";jsessionid=");
		String session = mark == -1 ? null : path.substring(mark + ";jsessionid=".length());
		String user = session == null ? null : sessions.get(session);

		String reply;
		if (session != null && user == null) {
			reply = "PEC_ERC=NS;";
		} else if (fields.containsKey("U_u")) {
			reply = login(fields.get("U_u"), fields.get("U_p"));
		} else if (user == null) {
			reply = "message=User Not Registered;";
		} else {
			reply = score(user, Integer.parseInt(fields.get("U_score").substring("N:".length())));
		}

		byte[] body = reply.getBytes("ISO-8859-1");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** A new name is registered with its password; a known one must bring the same password. */
	private String login(String user, String password) {
		if (!passwords.containsKey(user)) {
			passwords.put(user, password);
		} else if (!passwords.get(user).equals(password)) {
			return "PEC_ERR=Wrong password;";
		}
		String session = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
		sessions.put(session, user);
		return "S=" + session + ";u=" + user + ";";
	}

	/** Keeps the player's best score; the rank counts the players with a better one. */
	private String score(String user, int points) {
		Integer best = bestScores.get(user);
		if (best == null || points > best.intValue()) {
			bestScores.put(user, Integer.valueOf(points));
		}
		int own = bestScores.get(user).intValue();
		int rank = 1;
		int top = own;
		for (Integer other : bestScores.values()) {
			if (other.intValue() > own) {
				rank++;
			}
			top = Math.max(top, other.intValue());
		}
		return "user_rank=" + rank + ";high_score=" + top + ";";
	}
}
