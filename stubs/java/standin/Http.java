/*
 * Stand-in for the app's web service (the real one cannot be had): a very small HTTP/1.1 server
 * on plain java.net sockets. It reads one request per connection (fixed-length or chunked body,
 * form-encoded or multipart), hands it to the service and writes the answer with the header names
 * spelled exactly as given. (The JDK's com.sun.net.httpserver rewrites "Set-Cookie" to
 * "Set-cookie", and the app's API client only finds "Set-Cookie" or "set-cookie".)
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.BufferedInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Binds only to the loopback address, and one daemon thread accepts connections and hands each
 * socket to a daemon thread pool, where it is parsed, answered and closed. Request header names
 * are stored lower-cased, and a repeated header is joined into one value with ", ". A lookup by
 * field name takes the form body's values ahead of the query string's. An exception from the
 * handler becomes a JSON 500 response. Every response carries Content-Length and Connection:
 * close, and a HEAD request gets the headers without the body. Calling stop closes the listening
 * socket and interrupts the pool threads.
 */
final class Http {

	interface Handler {
		Response handle(Request request) throws Exception;
	}

	/** One uploaded file of a multipart body. */
	static final class Part {
		String name;
		String filename;
		String contentType;
		byte[] data;
	}

	static final class Request {
		String method;
		String path;
		final Map<String, List<String>> query = new LinkedHashMap<String, List<String>>();
		final Map<String, List<String>> form = new LinkedHashMap<String, List<String>>();
		final Map<String, String> headers = new LinkedHashMap<String, String>();
		final Map<String, String> cookies = new LinkedHashMap<String, String>();
		final List<Part> files = new ArrayList<Part>();
		byte[] body = new byte[0];

		/** A form field, else a query parameter, else null. */
		String param(String name) {
			List<String> values = params(name);
			return values.isEmpty() ? null : values.get(0);
		}

		List<String> params(String name) {
			if (form.containsKey(name)) {
				return form.get(name);
			}
			if (query.containsKey(name)) {
				return query.get(name);
			}
			return Collections.emptyList();
		}

		boolean has(String name) {
			return form.containsKey(name) || query.containsKey(name);
		}

		String header(String name) {
			return headers.get(name.toLowerCase(Locale.ROOT));
		}

		Part file() {
			return files.isEmpty() ? null : files.get(0);
		}

		String bodyText() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	static final class Response {
		final int status;
		final String contentType;
		final byte[] body;
		final List<String[]> headers = new ArrayList<String[]>();

		Response(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}

		static Response json(int status, Object value) {
			return new Response(status, "application/json; charset=utf-8",
					Json.write(value).getBytes(StandardCharsets.UTF_8));
		}

		static Response text(int status, String text) {
			return new Response(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
		}

		static Response html(int status, String html) {
			return new Response(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
		}

		static Response redirect(String location) {
			Response r = text(302, "Moved to " + location);
			r.header("Location", location);
			return r;
		}

		Response header(String name, String value) {
			headers.add(new String[] { name, value });
			return this;
		}
	}

	private final ServerSocket server;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "stand-in-http");
		t.setDaemon(true);
		return t;
	});
	private final Handler handler;
	private volatile boolean running = true;

	Http(int port, Handler handler) throws IOException {
		this.handler = handler;
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread(this::acceptLoop, "stand-in-accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	int port() {
		return server.getLocalPort();
	}

	void stop() {
		running = false;
		try {
			server.close();
		} catch (IOException e) {
			// already closed
		}
		pool.shutdownNow();
	}

	private void acceptLoop() {
		while (running) {
			try {
				final Socket socket = server.accept();
				try {
					pool.execute(() -> serve(socket));
				} catch (RejectedExecutionException e) {
					socket.close(); // stopped between the accept and the hand-over: the client must not wait
				}
			} catch (IOException e) {
				if (running) {
					System.err.println("[stand-in] accept failed: " + e);
				}
			}
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			s.setSoTimeout(120000);
			InputStream in = new BufferedInputStream(s.getInputStream());
			Request request = read(in);
			if (request == null) {
				return;
			}
			Response response;
			try {
				response = handler.handle(request);
			} catch (Exception e) {
				e.printStackTrace();
				response = Response.json(500, Json.obj("message", "Stand-in error: " + e));
			}
			write(s.getOutputStream(), request, response);
		} catch (IOException e) {
			// the client went away
		}
	}

	private static Request read(InputStream in) throws IOException {
		String requestLine = line(in);
		if (requestLine == null || requestLine.isEmpty()) {
			return null;
		}
		String[] parts = requestLine.split(" ");
		if (parts.length < 2) {
			return null;
		}
		Request r = new Request();
		r.method = parts[0].toUpperCase(Locale.ROOT);
		String target = parts[1];
		int q = target.indexOf('?');
		r.path = decode(q >= 0 ? target.substring(0, q) : target);
		if (q >= 0) {
			parseForm(target.substring(q + 1), r.query);
		}
		String h;
		while ((h = line(in)) != null && !h.isEmpty()) {
			int colon = h.indexOf(':');
			if (colon > 0) {
				String name = h.substring(0, colon).trim().toLowerCase(Locale.ROOT);
				String value = h.substring(colon + 1).trim();
				r.headers.put(name, r.headers.containsKey(name) ? r.headers.get(name) + ", " + value : value);
			}
		}
		String cookie = r.header("cookie");
		if (cookie != null) {
			for (String pair : cookie.split(";")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					r.cookies.put(pair.substring(0, eq).trim(), decode(pair.substring(eq + 1).trim()));
				}
			}
		}
		if ("chunked".equalsIgnoreCase(r.header("transfer-encoding"))) {
			r.body = readChunked(in);
		} else if (r.header("content-length") != null) {
			r.body = readFully(in, Integer.parseInt(r.header("content-length").trim()));
		}
		String type = r.header("content-type");
		if (type != null && type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
			parseForm(r.bodyText(), r.form);
		} else if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
			int b = type.indexOf("boundary=");
			if (b >= 0) {
				String boundary = type.substring(b + 9).trim();
				if (boundary.startsWith("\"") && boundary.endsWith("\"")) {
					boundary = boundary.substring(1, boundary.length() - 1);
				}
				parseMultipart(r.body, boundary, r);
			}
		}
		return r;
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1) {
			if (c == '\n') {
				break;
			}
			if (c != '\r') {
				buf.write(c);
			}
		}
		if (c == -1 && buf.size() == 0) {
			return null;
		}
		return new String(buf.toByteArray(), StandardCharsets.UTF_8);
	}

	private static byte[] readFully(InputStream in, int length) throws IOException {
		byte[] data = new byte[length];
		int off = 0;
		while (off < length) {
			int n = in.read(data, off, length - off);
			if (n < 0) {
				throw new IOException("Body cut short");
			}
			off += n;
		}
		return data;
	}

	private static byte[] readChunked(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while (true) {
			String sizeLine = line(in);
			if (sizeLine == null) {
				throw new IOException("Chunked body cut short");
			}
			int semi = sizeLine.indexOf(';');
			int size = Integer.parseInt((semi >= 0 ? sizeLine.substring(0, semi) : sizeLine).trim(), 16);
			if (size == 0) {
				String trailer;
				while ((trailer = line(in)) != null && !trailer.isEmpty()) {
					// trailers are ignored
				}
				return out.toByteArray();
			}
			out.write(readFully(in, size));
			line(in);
		}
	}

	static void parseForm(String text, Map<String, List<String>> into) {
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = decode(eq >= 0 ? pair.substring(0, eq) : pair);
			String value = eq >= 0 ? decode(pair.substring(eq + 1)) : "";
			into.computeIfAbsent(key, k -> new ArrayList<String>()).add(value);
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static void parseMultipart(byte[] body, String boundary, Request r) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start = skipLineEnd(body, start);
			int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), start);
			int end = next >= 0 ? next : body.length;
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headerEnd < 0 || headerEnd > end) {
				break;
			}
			String headerText = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
			byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, end);
			String name = null;
			String filename = null;
			String contentType = null;
			for (String h : headerText.split("\r\n")) {
				String lower = h.toLowerCase(Locale.ROOT);
				if (lower.startsWith("content-disposition:")) {
					name = attribute(h, "name");
					filename = attribute(h, "filename");
				} else if (lower.startsWith("content-type:")) {
					contentType = h.substring(h.indexOf(':') + 1).trim();
				}
			}
			if (name != null) {
				if (filename != null) {
					Part part = new Part();
					part.name = name;
					part.filename = filename;
					part.contentType = contentType;
					part.data = content;
					r.files.add(part);
				} else {
					r.form.computeIfAbsent(name, k -> new ArrayList<String>())
							.add(new String(content, StandardCharsets.UTF_8));
				}
			}
			pos = next >= 0 ? next + 2 : -1;
		}
	}

	/** Reads name="value" out of a Content-Disposition line; "filename" is not taken for "name". */
	private static String attribute(String header, String attr) {
		int i = 0;
		while ((i = header.indexOf(attr + "=\"", i)) >= 0) {
			char before = i > 0 ? header.charAt(i - 1) : ' ';
			if (before == ' ' || before == ';') {
				int start = i + attr.length() + 2;
				int end = header.indexOf('"', start);
				return end >= 0 ? header.substring(start, end) : null;
			}
			i += attr.length();
		}
		return null;
	}

	private static int skipLineEnd(byte[] b, int pos) {
		if (pos < b.length && b[pos] == '\r') {
			pos++;
		}
		if (pos < b.length && b[pos] == '\n') {
			pos++;
		}
		return pos;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static void write(OutputStream out, Request request, Response response) throws IOException {
		StringBuilder head = new StringBuilder();
		head.append("HTTP/1.1 ").append(response.status).append(' ').append(reason(response.status)).append("\r\n");
		head.append("Content-Type: ").append(response.contentType).append("\r\n");
		head.append("Content-Length: ").append(response.body.length).append("\r\n");
		head.append("Connection: close\r\n");
		for (String[] h : response.headers) {
			head.append(h[0]).append(": ").append(h[1]).append("\r\n");
		}
		head.append("\r\n");
		out.write(head.toString().getBytes(StandardCharsets.UTF_8));
		if (!"HEAD".equals(request.method)) {
			out.write(response.body);
		}
		out.flush();
	}

	private static String reason(int status) {
		switch (status) {
		case 200: return "OK";
		case 302: return "Found";
		case 400: return "Bad Request";
		case 401: return "Unauthorized";
		case 403: return "Forbidden";
		case 404: return "Not Found";
		case 405: return "Method Not Allowed";
		case 502: return "Bad Gateway";
		default: return "Status";
		}
	}
}
