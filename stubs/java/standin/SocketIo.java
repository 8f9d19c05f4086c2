/*
 * Stand-in for the app's web service (the real one cannot be had): its Socket.IO 0.9 channel over
 * XHR polling. Handshake GET <resource>/1/ answers "sid:60:60:xhr-polling" to a signed-in client
 * (session cookie); GET <resource>/1/xhr-polling/<sid> long-polls for queued packets (several are
 * framed \ufffd<length>\ufffd<packet>), POST to the same path takes the client's packets.
 * The resource is "api/stream" (what the app's API client asks for) or "socket.io".
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class SocketIo {

	static final int HEARTBEAT_TIMEOUT_S = 60;
	static final int CLOSE_TIMEOUT_S = 60;
	static final long HEARTBEAT_INTERVAL_MS = 25000;
	static final long POLL_HOLD_MS = 20000;
	private static final String FRAME = "\ufffd";

	static final class Session {
		final String sid;
		final String userId;
		final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<String>();
		volatile boolean connected;
		volatile boolean closed;
		volatile long lastSeen = System.currentTimeMillis();

		Session(String sid, String userId) {
			this.sid = sid;
			this.userId = userId;
		}
	}

	private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "stand-in-socketio");
		t.setDaemon(true);
		return t;
	});

	SocketIo() {
		timer.scheduleAtFixedRate(this::beat, HEARTBEAT_INTERVAL_MS, HEARTBEAT_INTERVAL_MS, TimeUnit.MILLISECONDS);
	}

	void stop() {
		timer.shutdownNow();
		for (Session s : sessions.values()) {
			close(s);
		}
	}

	/** True for a path this channel answers, e.g. /api/stream/1/ or /socket.io/1/xhr-polling/x. */
	static boolean handles(String path) {
		return path.startsWith("/api/stream/1") || path.startsWith("/socket.io/1");
	}

	/** userId is the signed-in user of the request's session cookie, or null. */
	Http.Response handle(Http.Request r, String userId) throws InterruptedException {
		String rest = path(r.path);
		if (rest.isEmpty() || rest.equals("/")) {
			if (userId == null) {
				return Http.Response.text(403, "handshake unauthorized");
			}
			Session s = new Session(Files.newId(20), userId);
			sessions.put(s.sid, s);
			return Http.Response.text(200, s.sid + ":" + HEARTBEAT_TIMEOUT_S + ":" + CLOSE_TIMEOUT_S + ":xhr-polling");
		}
		String[] parts = rest.substring(1).split("/");
		if (parts.length < 2 || !parts[0].equals("xhr-polling")) {
			return Http.Response.text(200, "7:::0");
		}
		Session s = sessions.get(parts[1]);
		if (s == null || s.closed) {
			return Http.Response.text(200, "7:::1+0");
		}
		s.lastSeen = System.currentTimeMillis();
		if ("POST".equals(r.method)) {
			for (String packet : decode(r.bodyText())) {
				if (packet.startsWith("0:")) {
					close(s);
				}
				// "2::" heartbeats only refresh lastSeen; client events carry nothing the
				// service takes.
			}
			return Http.Response.text(200, "1");
		}
		if (!s.connected) {
			s.connected = true;
			return Http.Response.text(200, "1::");
		}
		List<String> packets = new ArrayList<String>();
		String first = s.queue.poll(POLL_HOLD_MS, TimeUnit.MILLISECONDS);
		if (first != null) {
			packets.add(first);
			s.queue.drainTo(packets);
		}
		s.lastSeen = System.currentTimeMillis();
		if (packets.isEmpty()) {
			return Http.Response.text(200, s.closed ? "0::" : "8::");
		}
		return Http.Response.text(200, encode(packets));
	}

	private static String path(String p) {
		String prefix = p.startsWith("/api/stream/1") ? "/api/stream/1" : "/socket.io/1";
		return p.substring(prefix.length());
	}

	/** Queues an event for every open connection of the user. */
	void emit(String userId, String event, List<Object> args) {
		String packet = "5:::" + Json.write(Json.obj("name", event, "args", args));
		for (Session s : sessions.values()) {
			if (!s.closed && s.userId.equals(userId)) {
				s.queue.offer(packet);
			}
		}
	}

	/** Closes every connection of the user, e.g. when the user's sessions end. */
	void disconnectUser(String userId) {
		for (Session s : sessions.values()) {
			if (s.userId.equals(userId)) {
				close(s);
			}
		}
	}

	int openConnections(String userId) {
		int n = 0;
		for (Session s : sessions.values()) {
			if (!s.closed && s.connected && s.userId.equals(userId)) {
				n++;
			}
		}
		return n;
	}

	private void close(Session s) {
		s.closed = true;
		sessions.remove(s.sid);
		s.queue.offer("0::");
	}

	private void beat() {
		long now = System.currentTimeMillis();
		for (Session s : sessions.values()) {
			if (now - s.lastSeen > (CLOSE_TIMEOUT_S + POLL_HOLD_MS / 1000) * 1000L) {
				close(s);
			} else if (s.connected) {
				s.queue.offer("2::");
			}
		}
	}

	static String encode(List<String> packets) {
		if (packets.size() == 1) {
			return packets.get(0);
		}
		StringBuilder sb = new StringBuilder();
		for (String p : packets) {
			sb.append(FRAME).append(p.length()).append(FRAME).append(p);
		}
		return sb.toString();
	}

	static List<String> decode(String payload) {
		List<String> packets = new ArrayList<String>();
		if (!payload.startsWith(FRAME)) {
			if (!payload.isEmpty()) {
				packets.add(payload);
			}
			return packets;
		}
		int i = 0;
		while (i < payload.length() && payload.startsWith(FRAME, i)) {
			int lengthEnd = payload.indexOf(FRAME, i + 1);
			if (lengthEnd < 0) {
				break;
			}
			int length = Integer.parseInt(payload.substring(i + 1, lengthEnd));
			int start = lengthEnd + 1;
			packets.add(payload.substring(start, Math.min(start + length, payload.length())));
			i = start + length;
		}
		return packets;
	}
}
