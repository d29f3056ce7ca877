// Stand-in for the game's content server: serves the league files (*.bin) of FOLDER
// on the loopback interface only. Run: java stubs/server/ContentServer.java PORT FOLDER
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class ContentServer {
	static Path folder;

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		folder = Path.of(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", ContentServer::handle);
		server.start();
		System.out.println("ContentServer listening on " + port);
	}

	static List<Path> leagues() throws IOException {
		try (Stream<Path> s = Files.list(folder)) {
			return s.filter(p -> p.getFileName().toString().endsWith(".bin") && Files.isRegularFile(p)).sorted().toList();
		}
	}

	static String text(byte[] b, int off, int len) {
		int end = off;
		while (end < off + len && end < b.length && b[end] != 0) end++;
		return new String(b, off, end - off, StandardCharsets.ISO_8859_1).stripTrailing();
	}

	static void handle(HttpExchange ex) throws IOException {
		try (ex) {
			String path = ex.getRequestURI().getPath();
			String query = ex.getRequestURI().getQuery();
			List<Path> files = leagues();
			if (path.equals("/list")) {
				StringBuilder sb = new StringBuilder();
				for (Path p : files) {
					byte[] b = Files.readAllBytes(p);
					List<String> teams = new ArrayList<>();
					int count = b.length > 17 ? b[17] & 0xff : 0;
					for (int t = 0; t < count && 42 + 360 * t < b.length; t++) teams.add(text(b, 42 + 360 * t, 16));
					sb.append(text(b, 1, 16)).append('|').append(String.join(", ", teams)).append('\n');
				}
				send(ex, 200, "text/plain; charset=ISO-8859-1", sb.toString().getBytes(StandardCharsets.ISO_8859_1));
			} else if (path.equals("/get") && query != null && query.matches("n=\\d{1,9}") && Integer.parseInt(query.substring(2)) < files.size()) {
				send(ex, 200, "application/octet-stream", Files.readAllBytes(files.get(Integer.parseInt(query.substring(2)))));
			} else {
				send(ex, 404, "text/plain; charset=ISO-8859-1", "not found\n".getBytes(StandardCharsets.ISO_8859_1));
			}
		}
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
