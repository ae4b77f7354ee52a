// Stand-in for the web server that a queued request's url points at: it listens on 127.0.0.1,
// prints each request's method, path, Cookie header and body (the submitted fields), and answers
// 200 with a short text/plain body. Run: java stubs/FormServer.java <port>
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class FormServer {
	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
					+ " Cookie: " + exchange.getRequestHeaders().getFirst("Cookie") + " body: " + body);
			byte[] answer = "received\n".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain");
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		System.out.println("FormServer listening on 127.0.0.1:" + args[0]);
	}
}
