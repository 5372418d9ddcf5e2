/*
 * Every request goes to serve, which resolves the path under the canonical root, answers 404
 * outside it or for non-files, and sends the whole file typed by extension.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * The stub server that stands in for the app's remote content: it serves the files under
 * stubs/www on localhost:8089 (the port may be given as the first argument). A path that ends
 * with "/" serves that folder's index.mp3 (the live stream is live/index.mp3; its status page
 * is /7.html). Run from the project root: java stubs/Server.java
 */
public class Server {
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		File root = new File("stubs/www").getCanonicalFile();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> serve(root, exchange));
		server.start();
		System.out.println("Stub server: " + root + " on http://localhost:" + port + "/");
	}

	static void serve(File root, HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		File file = new File(root, path).getCanonicalFile();
		if (path.endsWith("/")) {
			file = new File(file, "index.mp3");
		}
		if (!file.getPath().startsWith(root.getPath()) || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		String name = file.getName();
		String type = name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".html") ? "text/html"
				: name.endsWith(".xml") ? "application/rss+xml" : "application/octet-stream";
		byte[] body = Files.readAllBytes(file.toPath());
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
		exchange.close();
	}
}
