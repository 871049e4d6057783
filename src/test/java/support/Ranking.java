package support;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;

import ranking.RankingServer;

/**
 * Test helper: the ranking server stand-in on a free local port, counting the requests that reach
 * it, and a JAD that points a MIDlet's Ranking-Server property at it.
 */
public final class Ranking {

	public final AtomicInteger posts = new AtomicInteger();
	private final int port;
	private HttpServer server;

	public Ranking() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
	}

	/** A JAD for the MIDlet whose Ranking-Server is this stand-in. */
	public String jad(String name, String midlet) throws Exception {
		File jad = File.createTempFile(name, ".jad");
		jad.deleteOnExit();
		Files.write(jad.toPath(), ("MIDlet-1: " + name + ", , " + midlet + "\nRanking-Server: 127.0.0.1:" + port
				+ "/io/sc\n").getBytes("ISO-8859-1"));
		return jad.getPath();
	}

	public void start() throws Exception {
		RankingServer ranking = new RankingServer();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/io/sc", exchange -> {
			posts.incrementAndGet();
			ranking.handle(exchange);
		});
		server.start();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** A player that the server already knows. */
	public void register(String name, String password) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/io/sc").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("U_u: " + name + "\nU_p: " + password + "\n\n").getBytes("ISO-8859-1"));
		}
		assertEquals(200, c.getResponseCode());
		c.getInputStream().close();
	}
}
