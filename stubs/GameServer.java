/*
 * Stand-in for the game's server, which is not rebuilt here. A plain HTTP server on
 * 127.0.0.1 that the game reaches through the JVM's http.proxyHost/http.proxyPort, so the
 * addresses it is asked for keep their host. It reads each body as ServerRequest writes it
 * and answers as ServerRequest reads it. Start: java -cp "target/lib/*" stubs/GameServer.java [port]
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import org.kxml2.wap.WbxmlSerializer;
import org.kxml2.wap.wml.Wml;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class GameServer {
	private static final Map<String, String> passwords = new HashMap<>();
	private static final Map<String, byte[]> saved = new HashMap<>();
	private static final Map<String, Integer> saves = new HashMap<>();
	private static final Map<String, String> relayKeys = new HashMap<>();
	private static final SecureRandom random = new SecureRandom();

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/gs/gameserver.do", exchange -> {
			reply(exchange, redirect('s', 0, "", address(exchange, "/gs/page.wml"), freshKey()),
					"application/octet-stream");
		});
		server.createContext("/gs/page.wml", exchange -> reply(exchange, page(exchange),
				"application/vnd.wap.wmlc"));
		server.createContext("/gs/game.do", exchange -> reply(exchange, game(exchange),
				"application/octet-stream"));
		server.createContext("/gs/relay.do", exchange -> reply(exchange, relay(exchange),
				"application/octet-stream"));
		server.createContext("/gs/report.do", exchange -> {
			DataInputStream in = new DataInputStream(exchange.getRequestBody());
			StringBuilder line = new StringBuilder("report " + in.readInt() + " " + in.readInt()
					+ " failed=" + in.readInt());
			while (in.available() > 0) {
				byte[] item = new byte[in.readUnsignedShort()];
				in.readFully(item);
				line.append(" | ").append(new String(item, "ISO-8859-1").replaceAll("[^\\x20-\\x7e]", "."));
			}
			System.out.println(line);
			reply(exchange, new byte[0], "text/plain");
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9080;
		start(port);
		System.out.println("game server stand-in on 127.0.0.1:" + port);
	}

	private static synchronized byte[] game(HttpExchange exchange) throws IOException {
		DataInputStream in = new DataInputStream(exchange.getRequestBody());
		in.readFully(new byte[16]); // a, b, c, sequence
		int state = in.readInt();
		in.readInt(); // sessionId
		String id = in.readUTF();
		String password = in.readUTF();
		byte[] payload = in.readAllBytes();
		if (id.isEmpty()) {
			return redirect('8', 1, "Enter your ID and password", "", freshKey());
		}
		if (passwords.putIfAbsent(id, password) != null && !passwords.get(id).equals(password)) {
			return redirect('8', 2, "Wrong password for " + id, "", freshKey());
		}
		int count = saves.getOrDefault(id, 0);
		if (state == 2) {
			saved.put(id, payload);
			saves.put(id, count + 1);
			return ok(new byte[0]);
		} else if (state == 4) {
			return ok(String.valueOf(count).getBytes());
		} else if (state == 1 && saved.containsKey(id)) {
			return ok(saved.get(id));
		} else if (state == 3 && saved.containsKey(id)) {
			byte[] key = freshKey();
			relayKeys.put(HexFormat.of().formatHex(key), id);
			return redirect('8', 0, "", address(exchange, "/gs/relay.do"), key);
		}
		return message(state == 1 || state == 3 ? "Nothing saved for " + id : "Unknown state " + state);
	}

	/** The posted key, less its last byte (the key version), names the ID whose save goes back as hex. */
	private static synchronized byte[] relay(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		String id = relayKeys.remove(HexFormat.of().formatHex(body, 0, Math.max(body.length - 1, 0)));
		if (id == null) {
			return message("Unknown key");
		}
		return ok(HexFormat.of().formatHex(saved.get(id)).getBytes());
	}

	/** A WML page whose go posts MISC_U, the game address, sent as WBXML. */
	private static byte[] page(HttpExchange exchange) throws IOException {
		String game = address(exchange, "/gs/game.do");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		WbxmlSerializer wml = Wml.createSerializer();
		wml.setOutput(bytes, null);
		wml.startDocument(null, null);
		wml.startTag(null, "wml").startTag(null, "card").startTag(null, "do").attribute(null, "type", "accept");
		wml.startTag(null, "go").attribute(null, "href", game).attribute(null, "method", "post");
		wml.startTag(null, "postfield").attribute(null, "name", "MISC_U").attribute(null, "value", game);
		wml.endTag(null, "postfield").endTag(null, "go").endTag(null, "do").endTag(null, "card").endTag(null, "wml");
		wml.endDocument();
		return bytes.toByteArray();
	}

	private static String address(HttpExchange exchange, String path) {
		return "http://" + exchange.getRequestHeaders().getFirst("Host") + path;
	}

	private static byte[] freshKey() {
		byte[] key = new byte[8];
		random.nextBytes(key);
		return key;
	}

	/** Code '8' or 's': action, text, miscData, the key, its version, then the retry mode: 's' asks
	 * for reports of failed hops only (1), '8' for a report of every hop (2). */
	private static byte[] redirect(char code, int action, String text, String misc, byte[] key)
			throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(code);
		out.writeByte(0);
		out.writeByte(action);
		out.writeUTF(text);
		out.writeUTF(misc);
		out.writeByte(key.length);
		out.write(key);
		out.writeByte(1);
		out.writeByte(code == 's' ? 1 : 2);
		out.writeByte(0);
		return bytes.toByteArray();
	}

	private static byte[] message(String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte('M');
		out.writeUTF(text);
		return bytes.toByteArray();
	}

	/** Code '1', then the answer's bytes. */
	private static byte[] ok(byte[] answer) {
		byte[] all = new byte[answer.length + 1];
		all[0] = '1';
		System.arraycopy(answer, 0, all, 1, answer.length);
		return all;
	}

	private static void reply(HttpExchange exchange, byte[] body, String type) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
