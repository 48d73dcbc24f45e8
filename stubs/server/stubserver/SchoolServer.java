/*
 * A stand-in for the school's servers and the YouTube Data API, for running and testing the app
 * here (none of the real ones can be reached). It is a small local HTTP server: start() points the
 * JVM's HTTP and HTTPS proxy settings at it, so the app's fixed URLs reach it unchanged, and it
 * dispatches on host and path. HTTPS arrives as CONNECT and is served with a self-signed
 * certificate made at start, which the JVM is told to trust. Content comes from stubs/data/;
 * what the app changes (forum posts, statuses, push registrations) lives in memory while it runs.
 */
package stubserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.*;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

public final class SchoolServer {
	/** One request, parsed. */
	public static final class Req {
		public String method, host, path;
		public final Map<String, String> query = new LinkedHashMap<>(), form = new LinkedHashMap<>(), headers = new HashMap<>();
		public final Map<String, byte[]> files = new HashMap<>();
		public byte[] body = new byte[0];

		/** A parameter from the form or, failing that, the query. */
		public String p(String name) {
			return form.containsKey(name) ? form.get(name) : query.get(name);
		}

		/** A parameter that must be there. */
		public String need(String name) {
			String v = p(name);
			if (v == null || v.isEmpty()) throw new Fail(400, "missing " + name);
			return v;
		}
	}

	/** An answer. */
	public static final class Res {
		final int status;
		final String type;
		final byte[] body;
		final Map<String, String> headers = new LinkedHashMap<>();

		Res(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	/** Thrown by a handler to answer with an error status. */
	public static final class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;

		public Fail(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	public interface Route {
		Res serve(Req q) throws Exception;
	}

	private static final Map<String, Route> ROUTES = new ConcurrentHashMap<>();
	private static final Map<String, byte[]> PNGS = new ConcurrentHashMap<>();
	private static final char[] PASS = "stubserver".toCharArray();
	private static SSLContext tls;
	private static KeyManager[] keys;
	private static KeyStore trusted;
	private static int port = -1;

	private SchoolServer() {
	}

	/** Starts the server once per JVM and points the JVM's traffic at it; returns its port. */
	public static synchronized int start() {
		if (port > 0) return port;
		String running = System.getProperty("stubserver.port");
		if (running != null) return port = Integer.parseInt(running);
		try {
			System.setProperty("java.awt.headless", "true");
			keys = makeTls();
			PublicFeeds.register();
			Users.register();
			Forum.register();
			Menus.register();
			final ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
			port = server.getLocalPort();
			daemon(() -> {
				while (true) {
					try {
						Socket s = server.accept();
						daemon(() -> serve(s, null));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			throw new IllegalStateException("stand-in server did not start", e);
		}
		String p = String.valueOf(port);
		System.setProperty("stubserver.port", p);
		for (String scheme : new String[] { "http", "https" }) {
			System.setProperty(scheme + ".proxyHost", "127.0.0.1");
			System.setProperty(scheme + ".proxyPort", p);
		}
		System.setProperty("http.nonProxyHosts", "");
		// The app's HTTPS takes HttpsURLConnection's default factory, and the JVM keeps its trust from the
		// first use, which may come before this start: a factory that trusts this server instead.
		HttpsURLConnection.setDefaultSSLSocketFactory(new LazyTls());
		return port;
	}

	/** The default TLS client factory, made at first use with the provider then in force; it trusts the server's certificate. */
	private static final class LazyTls extends SSLSocketFactory {
		private SSLSocketFactory f;

		private synchronized SSLSocketFactory f() {
			try {
				if (f == null) {
					TrustManagerFactory t = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					t.init(trusted);
					SSLContext c = SSLContext.getInstance("TLS");
					c.init(null, t.getTrustManagers(), null);
					f = c.getSocketFactory();
				}
				return f;
			} catch (java.security.GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public String[] getDefaultCipherSuites() {
			return f().getDefaultCipherSuites();
		}

		@Override
		public String[] getSupportedCipherSuites() {
			return f().getSupportedCipherSuites();
		}

		@Override
		public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
			return f().createSocket(s, host, port, autoClose);
		}

		@Override
		public Socket createSocket(String host, int port) throws IOException {
			return f().createSocket(host, port);
		}

		@Override
		public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException {
			return f().createSocket(host, port, local, localPort);
		}

		@Override
		public Socket createSocket(InetAddress host, int port) throws IOException {
			return f().createSocket(host, port);
		}

		@Override
		public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException {
			return f().createSocket(host, port, local, localPort);
		}
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "stubserver");
		t.setDaemon(true);
		t.start();
	}

	/** A key pair for the HTTPS hosts (keytool) and the JVM's trust store; returns the server's keys. */
	private static KeyManager[] makeTls() throws Exception {
		Path dir = Files.createTempDirectory("stubserver");
		Path keys = dir.resolve("server.p12"), trust = dir.resolve("trust.p12");
		Process kt = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
				"-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=www.googleapis.com",
				"-ext", "SAN=dns:www.googleapis.com,dns:i.ytimg.com,dns:forum.school.example,dns:school-forum.example,dns:cl.school.example,dns:cards.school.example,dns:eclass.school.example,dns:portal.school.example", "-storetype", "PKCS12", "-keystore", keys.toString(),
				"-storepass", new String(PASS), "-keypass", new String(PASS)).redirectErrorStream(true).start();
		String out = new String(kt.getInputStream().readAllBytes());
		if (kt.waitFor() != 0) throw new IOException("keytool: " + out);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keys)) {
			ks.load(in, PASS);
		}
		KeyStore ts = KeyStore.getInstance("PKCS12");
		ts.load(null, null);
		ts.setCertificateEntry("stubserver", ks.getCertificate("server"));
		trusted = ts;
		try (OutputStream o = Files.newOutputStream(trust)) {
			ts.store(o, PASS);
		}
		System.setProperty("javax.net.ssl.trustStore", trust.toString());
		System.setProperty("javax.net.ssl.trustStorePassword", new String(PASS));
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASS);
		return kmf.getKeyManagers();
	}

	/**
	 * The server's TLS context, made at the first CONNECT, so that it comes from the provider the app
	 * runs with (under Robolectric, Conscrypt: a SunJSSE context made before Conscrypt is installed,
	 * e.g. from a test's @BeforeClass, dies once it is).
	 */
	private static synchronized SSLContext tls() throws Exception {
		if (tls == null) {
			tls = SSLContext.getInstance("TLS");
			tls.init(keys, null, null);
		}
		return tls;
	}

	// ---- HTTP ----

	/** Serves one connection; tunnelHost is the CONNECT target once inside TLS. */
	private static void serve(Socket s, String tunnelHost) {
		try (Socket sock = s) {
			InputStream in = new BufferedInputStream(sock.getInputStream());
			OutputStream out = new BufferedOutputStream(sock.getOutputStream());
			String line = readLine(in);
			if (line == null || line.isEmpty()) return;
			String[] parts = line.split(" ");
			Req q = new Req();
			q.method = parts[0];
			for (String h; (h = readLine(in)) != null && !h.isEmpty();) {
				int c = h.indexOf(':');
				if (c > 0) q.headers.put(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
			}
			if (q.method.equals("CONNECT")) {
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				String host = parts[1].replaceFirst(":\\d+$", "");
				SSLSocket ssl = (SSLSocket) tls().getSocketFactory().createSocket(sock, host, sock.getPort(), true);
				ssl.setUseClientMode(false);
				serve(ssl, host);
				return;
			}
			String target = parts[1];
			if (target.startsWith("http://") || target.startsWith("https://")) {
				target = target.substring(target.indexOf("//") + 2);
				int slash = target.indexOf('/');
				q.host = slash < 0 ? target : target.substring(0, slash);
				target = slash < 0 ? "/" : target.substring(slash);
			} else {
				q.host = tunnelHost != null ? tunnelHost : q.headers.getOrDefault("host", "");
			}
			q.host = q.host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
			int qm = target.indexOf('?');
			q.path = qm < 0 ? target : target.substring(0, qm);
			if (qm >= 0) parseForm(target.substring(qm + 1), q.query);
			q.body = readBody(in, q.headers);
			parseBody(q);
			Res r = dispatch(q);
			StringBuilder head = new StringBuilder("HTTP/1.1 " + r.status + " " + (r.status < 300 ? "OK" : r.status < 400 ? "Found" : "Error") + "\r\n");
			head.append("Content-Type: ").append(r.type).append("\r\nContent-Length: ").append(r.body.length).append("\r\nConnection: close\r\n");
			for (Map.Entry<String, String> e : r.headers.entrySet()) head.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
			out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
			out.write(r.body);
			out.flush();
		} catch (Exception e) {
			if (!(e instanceof SocketException || e instanceof EOFException || e instanceof SSLException)) e.printStackTrace();
		}
	}

	private static Res dispatch(Req q) {
		Route r = ROUTES.get(q.host + q.path);
		for (int i = q.path.lastIndexOf('/'); r == null && i >= 0; i = q.path.lastIndexOf('/', i - 1))
			r = ROUTES.get(q.host + q.path.substring(0, i + 1) + "*");
		try {
			if (r == null) throw new Fail(404, "no such page: " + q.host + q.path);
			return r.serve(q);
		} catch (Fail f) {
			return text(f.status, f.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			return text(500, String.valueOf(e));
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != '\n') {
			if (c < 0) {
				if (b.size() == 0) return null;
				break;
			}
			if (c != '\r') b.write(c);
		}
		return b.toString(StandardCharsets.ISO_8859_1);
	}

	private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
		String len = headers.get("content-length");
		return len == null ? new byte[0] : in.readNBytes(Integer.parseInt(len.trim()));
	}

	private static void parseForm(String s, Map<String, String> into) {
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)"), NAME = Pattern.compile("name=\"([^\"]*)\""),
			FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

	/** Url-encoded forms and multipart/form-data (fields into form, files into files). */
	private static void parseBody(Req q) {
		String type = q.headers.getOrDefault("content-type", "");
		if (type.startsWith("application/x-www-form-urlencoded")) {
			parseForm(new String(q.body, StandardCharsets.UTF_8), q.form);
			return;
		}
		Matcher bm = BOUNDARY.matcher(type);
		if (!type.startsWith("multipart/form-data") || !bm.find()) return;
		byte[] sep = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(q.body, sep, 0);
		while (at >= 0) {
			int start = at + sep.length;
			if (start + 2 <= q.body.length && q.body[start] == '-' && q.body[start + 1] == '-') break;
			int headEnd = indexOf(q.body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(q.body, sep, start);
			if (headEnd < 0 || next < 0) break;
			String head = new String(q.body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(q.body, headEnd + 4, Math.max(headEnd + 4, next - 2));
			Matcher n = NAME.matcher(head);
			if (n.find()) {
				if (FILENAME.matcher(head).find()) q.files.put(n.group(1), content);
				else q.form.put(n.group(1), new String(content, StandardCharsets.UTF_8));
			}
			at = next;
		}
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer: for (int i = from; i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++)
				if (hay[i + j] != needle[j]) continue outer;
			return i;
		}
		return -1;
	}

	// ---- for the area files ----

	/** Registers a route on each of the comma-separated hosts; a path ending in "*" is a prefix. */
	static void route(String hosts, String path, Route r) {
		for (String h : hosts.split(",")) ROUTES.put(h.trim() + path, r);
	}

	static Res text(int status, String body) {
		return new Res(status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	static Res json(Object o) {
		return new Res(200, "application/json; charset=utf-8", Json.write(o).getBytes(StandardCharsets.UTF_8));
	}

	static Res xml(CharSequence x) {
		return new Res(200, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + x).getBytes(StandardCharsets.UTF_8));
	}

	static Res file(String name, String content) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		String type = ext.equals("pdf") ? "application/pdf" : ext.equals("doc") ? "application/msword" : "text/plain; charset=utf-8";
		return new Res(200, type, content.getBytes(StandardCharsets.UTF_8));
	}

	static Res redirect(String location) {
		Res r = new Res(302, "text/plain", new byte[0]);
		r.headers.put("Location", location);
		return r;
	}

	/** A solid PNG; colour "#rrggbb", or any other key for a mid-tone picked from it. */
	static Res png(String colour, int w, int h) throws IOException {
		String key = colour + w + "x" + h;
		byte[] b = PNGS.get(key);
		if (b == null) {
			Color c = colour.matches("#[0-9a-fA-F]{6}") ? Color.decode(colour)
					: Color.getHSBColor((colour.hashCode() & 0x7fffffff) % 360 / 360f, 0.45f, 0.8f);
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			int[] row = new int[w];
			Arrays.fill(row, c.getRGB());
			for (int y = 0; y < h; y++) img.setRGB(0, y, w, 1, row, 0, w);
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			ImageIO.write(img, "png", o);
			PNGS.put(key, b = o.toByteArray());
		}
		return new Res(200, "image/png", b);
	}

	/** Element with escaped text, for the XML feeds (no whitespace between elements: the parsers keep it). */
	static String el(String tag, Object text) {
		String t = String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<" + tag + ">" + t + "</" + tag + ">";
	}

	/** A data file under stubs/data, parsed. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> data(String name) {
		Path dir = Paths.get(System.getProperty("user.dir")).toAbsolutePath();
		while (dir != null && !Files.isDirectory(dir.resolve("stubs/data"))) dir = dir.getParent();
		if (dir == null) throw new IllegalStateException("stubs/data not found above " + System.getProperty("user.dir"));
		try {
			return (Map<String, Object>) Json.parse(Files.readString(dir.resolve("stubs/data").resolve(name)));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> list(Map<String, Object> m, String key) {
		return (List<Map<String, Object>>) m.get(key);
	}

	static String s(Map<String, Object> m, String key) {
		Object v = m.get(key);
		return v == null ? "" : v.toString();
	}

	/** The first item whose key equals value (ignoring case), or null. */
	static Map<String, Object> find(List<Map<String, Object>> items, String key, String value) {
		for (Map<String, Object> m : items)
			if (s(m, key).equalsIgnoreCase(value)) return m;
		return null;
	}

	/** An item's "day": days from today, e.g. "+3", "0", "-1". */
	static long day(Map<String, Object> m) {
		return Long.parseLong(s(m, "day").replace("+", ""));
	}

	/** The item's day at its "time" ("HH:mm", default 08:00). */
	static LocalDateTime at(Map<String, Object> m) {
		String time = s(m, "time");
		return LocalDate.now().plusDays(day(m)).atTime(time.isEmpty() ? LocalTime.of(8, 0) : LocalTime.parse(time));
	}

	static String fmt(LocalDateTime t, String pattern) {
		return t.atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern(pattern, Locale.US));
	}

	static long unix(LocalDateTime t) {
		return t.atZone(ZoneId.systemDefault()).toEpochSecond();
	}
}
