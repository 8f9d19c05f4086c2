package io.avocado.socketio;

import android.os.AsyncTask;
import android.util.Log;

import io.avocado.socketio.transports.SocketIOTransport;
import io.avocado.socketio.transports.SocketIOTransportHandler;
import io.avocado.socketio.transports.xhrpolling.XHRPollingTransport;
import io.avocado.socketio.transports.xhrpolling.XHRTask;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Socket.IO 0.9 client. It handshakes at {uri}/{resource}/1/, then talks over the XHR polling
 * transport at {resource}/1/xhr-polling/{sid}. Packets are "type:id:endpoint:data"; a payload
 * holding several packets frames each as \ufffd[length]\ufffd[packet]. Heartbeats are answered,
 * events (type 5) reach the handler's on(). Callbacks arrive on the main thread, as the
 * transport's XHRTasks deliver them there.
 */
public class SocketIOClient {

	private static final String LOG_TAG = "SocketIOClient";

	private static final String PROTOCOL_VERSION = "1";
	private static final String TRANSPORT_NAME = "xhr-polling";
	private static final String FRAME = "\ufffd";
	private static final Pattern PACKET_PATTERN = Pattern.compile("([^:]+):([0-9]+)?(\\+)?:([^:]+)?:?([\\s\\S]*)?");

	private static final int PACKET_DISCONNECT = 0;
	private static final int PACKET_CONNECT = 1;
	private static final int PACKET_HEARTBEAT = 2;
	private static final int PACKET_EVENT = 5;
	private static final int PACKET_ERROR = 7;

	private static final String[] ERROR_REASONS = { "transport not supported", "client not handshaken", "unauthorized" };

	/**
	 * Receives the connection state and the server's events.
	 */
	public interface Handler {
		public void onConnect();
		public void on(String event, JSONArray arguments);
		public void onDisconnect(int code, String reason);
		public void onError(Exception error);
	}

	private final URI mURI;
	private final String mResource;
	private final Handler mHandler;

	private boolean isConnected = false;
	private Connection mConnection;

	public SocketIOClient(URI uri, String resource, Handler handler) {
		mURI = uri;
		mResource = resource;
		mHandler = handler;
	}

	public boolean getIsConnected() {
		return isConnected;
	}

	/**
	 * Handshakes and opens the transport. The headers (for example the Cookie) go with every
	 * request. Does nothing while a connection is already open or under way.
	 */
	public void connect(HashMap<String, String> requestHeaders) {
		if (mConnection != null) {
			Log.i(LOG_TAG, "connect: already connected or connecting");
			return;
		}

		mConnection = new Connection(requestHeaders);
		mConnection.handshake();
	}

	/**
	 * Stops the transport and tells the server with a disconnect packet. The handler hears nothing
	 * more from this connection.
	 */
	public void disconnect() {
		Connection connection = mConnection;
		boolean wasConnected = isConnected;
		close();

		if (connection != null && connection.transport != null) {
			connection.transport.disconnect();
			if (wasConnected) {
				// Sent after the transport stopped polling, so disconnecting does not cancel it.
				connection.transport.send(PACKET_DISCONNECT + "::");
			}
		}
	}

	private void close() {
		mConnection = null;
		isConnected = false;
	}

	/**
	 * Ends the connection on a failure and reports it.
	 */
	private void fail(Connection connection, Exception error) {
		close();
		if (connection.transport != null) {
			connection.transport.disconnect();
		}
		mHandler.onError(error);
	}

	private void drop(Connection connection, int code, String reason) {
		close();
		if (connection.transport != null) {
			connection.transport.disconnect();
		}
		mHandler.onDisconnect(code, reason);
	}

	/**
	 * Splits a payload into its packets.
	 */
	static List<String> decodePayload(String payload) {
		List<String> packets = new ArrayList<String>();
		if (!payload.startsWith(FRAME)) {
			if (payload.length() > 0) {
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

	/**
	 * One handshake and the transport opened with its session id. Callbacks from a connection
	 * that is no longer the client's current one are ignored.
	 */
	private class Connection implements SocketIOTransportHandler {

		final HashMap<String, String> requestHeaders;
		SocketIOTransport transport;

		Connection(HashMap<String, String> requestHeaders) {
			this.requestHeaders = requestHeaders;
		}

		void handshake() {
			URI handshakeURI;
			try {
				handshakeURI = new URI(mURI.toString() + "/" + mResource + "/" + PROTOCOL_VERSION + "/?t=" + new Date().getTime());
			} catch (URISyntaxException e) {
				fail(this, e);
				return;
			}

			XHRTask task = new XHRTask(handshakeURI, "GET", null, requestHeaders, null) {
				@Override
				protected void onPostExecute(String result) {
					onHandshake(result);
				}
			};
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		void onHandshake(String result) {
			if (mConnection != this) {
				return;
			}
			if (result == null) {
				fail(this, new Exception("Socket.IO handshake failed: no response"));
				return;
			}

			// sid:heartbeat timeout:close timeout:transports
			String[] parts = result.trim().split(":", -1);
			if (parts.length < 4 || parts[0].length() == 0) {
				fail(this, new Exception("Socket.IO handshake refused: " + result));
				return;
			}
			if (!Arrays.asList(parts[3].split(",")).contains(TRANSPORT_NAME)) {
				fail(this, new Exception("Socket.IO server does not offer " + TRANSPORT_NAME + ": " + parts[3]));
				return;
			}

			String sid = parts[0];
			URI transportURI;
			try {
				transportURI = new URI(mURI.toString() + "/" + mResource + "/" + PROTOCOL_VERSION + "/" + TRANSPORT_NAME + "/" + sid);
			} catch (URISyntaxException e) {
				fail(this, e);
				return;
			}

			Log.i(LOG_TAG, "Handshake done, session " + sid + ", opening " + transportURI);
			transport = new XHRPollingTransport(transportURI, this, requestHeaders);
			transport.connect();
		}

		@Override
		public void onConnect() {
			// The session counts as connected once the server's connect packet arrives.
		}

		@Override
		public void onDisconnect(int code, String reason) {
			if (mConnection == this) {
				drop(this, code, reason);
			}
		}

		@Override
		public void onMessage(String payload) {
			if (mConnection != this) {
				return;
			}
			for (String packet : decodePayload(payload)) {
				onPacket(packet);
				if (mConnection != this) {
					// A disconnect or error packet ended the connection.
					return;
				}
			}
		}

		@Override
		public void onMessage(byte[] payload) {
		}

		@Override
		public void onError(Exception error) {
			if (mConnection == this) {
				fail(this, error);
			}
		}

		private void onPacket(String packet) {
			Matcher m = PACKET_PATTERN.matcher(packet);
			if (!m.matches()) {
				Log.w(LOG_TAG, "Unreadable packet: " + packet);
				return;
			}

			int type;
			try {
				type = Integer.parseInt(m.group(1));
			} catch (NumberFormatException e) {
				Log.w(LOG_TAG, "Unreadable packet: " + packet);
				return;
			}
			String endpoint = m.group(4) != null ? m.group(4) : "";
			String data = m.group(5) != null ? m.group(5) : "";

			switch (type) {
			case PACKET_DISCONNECT:
				if (endpoint.length() == 0) {
					drop(this, 0, "disconnected by server");
				}
				break;

			case PACKET_CONNECT:
				if (endpoint.length() == 0 && !isConnected) {
					isConnected = true;
					mHandler.onConnect();
				}
				break;

			case PACKET_HEARTBEAT:
				transport.send(PACKET_HEARTBEAT + "::");
				break;

			case PACKET_EVENT:
				try {
					JSONObject event = new JSONObject(data);
					JSONArray args = event.optJSONArray("args");
					mHandler.on(event.getString("name"), args != null ? args : new JSONArray());
				} catch (JSONException e) {
					Log.w(LOG_TAG, "Unreadable event: " + data);
				}
				break;

			case PACKET_ERROR:
				if (endpoint.length() == 0) {
					fail(this, new Exception("Socket.IO error: " + describeError(data)));
				}
				break;

			default:
				// noop, message, json and ack packets carry nothing the handler takes
				break;
			}
		}

		private String describeError(String data) {
			String[] pieces = data.split("\\+", 2);
			String reason = pieces[0];
			try {
				int index = Integer.parseInt(pieces[0]);
				if (index >= 0 && index < ERROR_REASONS.length) {
					reason = ERROR_REASONS[index];
				}
			} catch (NumberFormatException e) {
			}
			return pieces.length > 1 ? reason + " (advice: reconnect)" : reason;
		}
	}
}
