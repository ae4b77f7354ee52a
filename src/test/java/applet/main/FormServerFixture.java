/*
 * Starts a loopback HTTP server on a free port that logs every request it gets, then empties and
 * recreates the queue directory. queue() writes a queue file as two XMLEncoder objects in order: a
 * header map holding the target url and request date, then a field map. Tests build one fixture,
 * queue files that point at its port, run the code under test, and then check received and whether
 * each queue file still exists.
 */
package applet.main;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A loopback form server that records what it receives, and the queue in $TMP/Gisa. */
class FormServerFixture {
	/**
	 * Built from the TMP environment variable; if TMP is unset, getenv gives null and the path is
	 * just the relative "Gisa".
	 */
	static final File QUEUE = new File(System.getenv("TMP"), "Gisa");

	/** "path|cookie|body" of each request, in order of arrival */
	final List<String> received = new CopyOnWriteArrayList<>();
	final HttpServer server;

	/** Answers 500 on /fail, 200 elsewhere */
	FormServerFixture() throws IOException {
		// Port 0 lets the system choose a free port; queue() reads the bound port back from
		// getAddress().
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// A request with no Cookie header is recorded with the text "null", which
			// TokenForwardingTest expects.
			received.add(path + "|" + exchange.getRequestHeaders().getFirst("Cookie") + "|"
					+ new String(exchange.getRequestBody().readAllBytes(), UTF_8));
			byte[] answer = "answer".getBytes(UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain");
			// The body length is fixed before writing, and closing the stream finishes the
			// exchange.
			exchange.sendResponseHeaders(path.equals("/fail") ? 500 : 200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		// Files left by an earlier run in the same TMP are removed first, so they cannot be picked
		// up by a new test.
		for (File f : QUEUE.exists() ? QUEUE.listFiles() : new File[0]) {
			f.delete();
		}
		QUEUE.mkdirs();
	}

	/** The date daysAgo days before today, as dd/MM/yyyy */
	static String day(int daysAgo) {
		// 24L makes the product long arithmetic, so large daysAgo values cannot overflow int;
		// day(3) subtracts 259,200,000 ms.
		return new SimpleDateFormat("dd/MM/yyyy")
				.format(new Date(System.currentTimeMillis() - daysAgo * 24L * 60 * 60 * 1000));
	}

	/** Queues a request for path, dated dataRichiesta, with the field nome=value */
	File queue(String name, String path, String dataRichiesta, String value) throws IOException {
		HashMap<String, String> header = new HashMap<>();
		header.put("url", "http://127.0.0.1:" + server.getAddress().getPort() + path);
		header.put("dataRichiesta", dataRichiesta);
		HashMap<String, ArrayList<String>> fields = new HashMap<>();
		// Each field maps to a list of values, held in a plain ArrayList that XMLEncoder can write
		// as a public class with a no-arg constructor.
		fields.put("nome", new ArrayList<>(List.of(value)));
		File file = new File(QUEUE, name);
		try (XMLEncoder encoder = new XMLEncoder(new FileOutputStream(file))) {
			encoder.writeObject(header);
			encoder.writeObject(fields);
		}
		return file;
	}
}
