// Stand-in for the messaging service the app talks to, which can't be had here: a small in-memory
// server for the commands MessageReader, MyUtils and ImageLoader use (accounts, messages, uploaded
// images, balance); every SMS it would send is one line "SMS <number> <text>" on its output.
// Start (from /work/main): java stubs/server/standin/StandInServer.java [port]   (default 8080),
// then point the app at it with -Dgsmclient.server=http://127.0.0.1:<port>/
// From code: StandInServer.start(0, out) ... port() ... stop().
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
	private static final Charset UTF8 = StandardCharsets.UTF_8;
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final Pattern IMAGE_PATH = Pattern.compile("/images/(\\d{1,9})\\.jpg");
	// Russian texts, escaped so that the single-file launcher reads them right in any locale.
	private static final String BAD_PHONE = "\u041d\u0435\u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043d\u044b\u0439 \u043d\u043e\u043c\u0435\u0440 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430."; // Некорректный номер телефона.
	private static final String PHONE_TAKEN = "\u041d\u043e\u043c\u0435\u0440 \u0443\u0436\u0435 \u0437\u0430\u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0438\u0440\u043e\u0432\u0430\u043d."; // Номер уже зарегистрирован.
	private static final String PHONE_UNKNOWN = "\u041d\u043e\u043c\u0435\u0440 \u043d\u0435 \u0437\u0430\u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0438\u0440\u043e\u0432\u0430\u043d."; // Номер не зарегистрирован.
	private static final String BAD_LOGIN = "\u041d\u0435\u0432\u0435\u0440\u043d\u044b\u0439 \u043b\u043e\u0433\u0438\u043d \u0438\u043b\u0438 \u043f\u0430\u0440\u043e\u043b\u044c."; // Неверный логин или пароль.
	private static final String BAD_CMD = "\u041d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043d\u0430\u044f \u043a\u043e\u043c\u0430\u043d\u0434\u0430."; // Неизвестная команда.
	private static final String NO_TO = "\u041d\u0435 \u0443\u043a\u0430\u0437\u0430\u043d \u043f\u043e\u043b\u0443\u0447\u0430\u0442\u0435\u043b\u044c."; // Не указан получатель.
	private static final String EMPTY = "\u041f\u0443\u0441\u0442\u043e\u0435 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435."; // Пустое сообщение.
	private static final String PASSWORD_SMS = "\u0412\u0430\u0448 \u043f\u0430\u0440\u043e\u043b\u044c: "; // "Ваш пароль: <password>"
	private static final String INVITE_SMS = " \u043f\u0440\u0438\u0433\u043b\u0430\u0448\u0430\u0435\u0442 \u0432\u0430\u0441 \u043e\u0431\u0449\u0430\u0442\u044c\u0441\u044f \u0432 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0438 GSM-\u043a\u043b\u0438\u0435\u043d\u0442."; // "<+login> приглашает вас общаться в приложении GSM-клиент."
	private static final String RUB = "\u0440\u0443\u0431."; // руб.
	private static final Set<String> USER_CMDS = Set.of("auth", "get_messages", "send_message_from_app",
			"send_hello_message_from_app", "get_use_app", "get_balance");

	private static class Account {
		String password;
		final int id;
		final String os = "android";

		Account(String password, int id) {
			this.password = password;
			this.id = id;
		}
	}

	private static class Message {
		final long id;
		final String from, to, text, date, imageUrl;

		Message(long id, String from, String to, String text, String imageUrl) {
			this.id = id;
			this.from = from;
			this.to = to;
			this.text = text;
			this.date = LocalDateTime.now().format(DATE);
			this.imageUrl = imageUrl;
		}
	}

	private final Map<String, Account> accounts = new HashMap<>();
	private final List<Message> messages = new ArrayList<>();
	private final Map<Integer, byte[]> images = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private final PrintStream smsOut;
	private int nextContract = 1001;
	private long nextMessage = 1;
	private int nextImage = 1;
	private HttpServer server;
	private ExecutorService executor;

	private StandInServer(PrintStream smsOut) {
		this.smsOut = smsOut;
	}

	public static StandInServer start(int port, PrintStream smsOut) throws IOException {
		StandInServer s = new StandInServer(smsOut == null ? System.out : smsOut);
		s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.server.createContext("/", s::handle);
		s.executor = Executors.newFixedThreadPool(4);
		s.server.setExecutor(s.executor);
		s.server.start();
		return s;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, UTF8);
		StandInServer s = start(port, out);
		out.println("Stand-in server on http://127.0.0.1:" + s.port() + "/");
	}

	private void handle(HttpExchange ex) throws IOException {
		try (ex) {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/images/")) {
				Matcher m = IMAGE_PATH.matcher(path);
				byte[] img = null;
				if (m.matches()) {
					synchronized (this) {
						img = images.get(Integer.valueOf(m.group(1)));
					}
				}
				if (img == null) {
					ex.sendResponseHeaders(404, -1);
				} else {
					send(ex, "image/jpeg", img);
				}
				return;
			}
			Map<String, String> p = new HashMap<>();
			Map<String, byte[]> files = new HashMap<>();
			parseQuery(ex.getRequestURI().getRawQuery(), p);
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			byte[] body = ex.getRequestBody().readAllBytes();
			if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
				parseMultipart(body, type, p, files);
			}
			String host = ex.getRequestHeaders().getFirst("Host");
			if (host == null) {
				host = "127.0.0.1:" + port();
			}
			String json;
			synchronized (this) {
				json = command(p, files.get("image"), host);
			}
			send(ex, "application/json; charset=utf-8", json.getBytes(UTF8));
		}
	}

	// Runs one command on the shared state; the caller holds the lock.
	private String command(Map<String, String> p, byte[] image, String host) {
		String cmd = p.getOrDefault("cmd", ""), login = p.getOrDefault("login", "");
		Account a = accounts.get(login);
		switch (cmd) {
		case "reg_user":
			if (!login.matches("7\\d{10}")) {
				return error(BAD_PHONE);
			}
			if (a != null) {
				return error(PHONE_TAKEN);
			}
			a = new Account(newPassword(), nextContract++);
			accounts.put(login, a);
			sms("+" + login, PASSWORD_SMS + a.password);
			return ok(",\"login\":" + q(login));
		case "reset_password":
		case "remind_password":
			if (a == null) {
				return error(PHONE_UNKNOWN);
			}
			if (cmd.equals("reset_password")) {
				a.password = newPassword();
			}
			sms("+" + login, PASSWORD_SMS + a.password);
			return ok(",\"login\":" + q(login));
		}
		if (!USER_CMDS.contains(cmd)) {
			return error(BAD_CMD);
		}
		if (a == null || !a.password.equals(p.getOrDefault("password", ""))) {
			return error(BAD_LOGIN);
		}
		String me = "+" + login, to = p.getOrDefault("to", "").trim();
		switch (cmd) {
		case "get_messages": {
			long lastId = 0;
			try {
				lastId = Long.parseLong(p.getOrDefault("last_id", "0").trim());
			} catch (NumberFormatException e) {
				// a bad last_id reads as 0
			}
			StringBuilder b = new StringBuilder(",\"messages\":[");
			for (Message m : messages) {
				if (m.id > lastId && (m.from.equals(me) || m.to.equals(me))) {
					b.append(b.charAt(b.length() - 1) == '[' ? "" : ",")
							.append("{\"id\":").append(m.id)
							.append(",\"from\":").append(q(m.from))
							.append(",\"to\":").append(q(m.to))
							.append(",\"message\":").append(q(m.text))
							.append(",\"date\":").append(q(m.date))
							.append(",\"user\":").append(q(login))
							.append(",\"image_url\":").append(q(m.imageUrl)).append('}');
				}
			}
			return ok(b.append(']').toString());
		}
		case "send_message_from_app": {
			String text = p.getOrDefault("message", "");
			boolean hasImage = image != null && image.length > 0;
			if (to.isEmpty()) {
				return error(NO_TO);
			}
			if (text.isEmpty() && !hasImage) {
				return error(EMPTY);
			}
			String url = "";
			if (hasImage) {
				images.put(nextImage, image);
				url = "http://" + host + "/images/" + nextImage++ + ".jpg";
			}
			messages.add(new Message(nextMessage++, me, to, text, url));
			return ok("");
		}
		case "send_hello_message_from_app":
			if (to.isEmpty()) {
				return error(NO_TO);
			}
			sms(to, me + INVITE_SMS);
			return ok("");
		case "get_use_app": {
			Map<String, String> users = new LinkedHashMap<>();
			for (String phone : p.getOrDefault("phones", "").split(",")) {
				phone = phone.trim();
				Account u = accounts.get(phone.startsWith("+") ? phone.substring(1) : phone);
				if (u != null) {
					users.put(phone, u.os);
				}
			}
			StringBuilder b = new StringBuilder(",\"phones\":{");
			for (Map.Entry<String, String> e : users.entrySet()) {
				b.append(b.charAt(b.length() - 1) == '{' ? "" : ",")
						.append(q(e.getKey())).append(':').append(q(e.getValue()));
			}
			return ok(b.append('}').toString());
		}
		case "get_balance":
			return ok(",\"balance\":\"0.00\",\"currency\":" + q(RUB) + ",\"id\":" + q(String.valueOf(a.id)));
		default: // auth
			return ok("");
		}
	}

	private String newPassword() {
		return String.format("%06d", random.nextInt(1_000_000));
	}

	private void sms(String number, String text) {
		smsOut.println("SMS " + number + " " + text);
		smsOut.flush();
	}

	private static String ok(String fields) {
		return "{\"status\":\"ok\"" + fields + "}";
	}

	private static String error(String text) {
		return "{\"status\":\"error\",\"error\":" + q(text) + "}";
	}

	// A JSON string literal.
	private static String q(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			switch (c) {
			case '"': b.append("\\\""); break;
			case '\\': b.append("\\\\"); break;
			case '\n': b.append("\\n"); break;
			case '\r': b.append("\\r"); break;
			case '\t': b.append("\\t"); break;
			default:
				if (c < 0x20) {
					b.append(String.format("\\u%04x", (int) c));
				} else {
					b.append(c);
				}
			}
		}
		return b.append('"').toString();
	}

	private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static void parseQuery(String raw, Map<String, String> p) {
		if (raw == null) {
			return;
		}
		for (String pair : raw.split("&")) {
			if (!pair.isEmpty()) {
				int i = pair.indexOf('=');
				p.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
			}
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, UTF8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	// multipart/form-data: text parts go to p, parts with a filename to files (as bytes).
	private static void parseMultipart(byte[] body, String type, Map<String, String> p, Map<String, byte[]> files) {
		Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
		if (!bm.find()) {
			return;
		}
		byte[] delim = ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0) - 2; // first one may lack CRLF
		while (pos >= -2) {
			int start = pos + delim.length;
			if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) {
				break;
			}
			start += 2; // CRLF after the delimiter
			int next = indexOf(body, delim, start);
			if (next < 0) {
				break;
			}
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headEnd >= 0 && headEnd + 4 <= next) {
				String head = new String(body, start, headEnd - start, UTF8);
				String name = attr(head, "name"), file = attr(head, "filename");
				if (name != null && file != null) {
					files.put(name, Arrays.copyOfRange(body, headEnd + 4, next));
				} else if (name != null) {
					p.put(name, new String(body, headEnd + 4, next - headEnd - 4, UTF8));
				}
			}
			pos = next;
		}
	}

	private static String attr(String head, String name) {
		Matcher m = Pattern.compile("(?i);\\s*" + name + "=(?:\"([^\"]*)\"|([^;\\s]+))").matcher(head);
		return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (data[i + j] != what[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
