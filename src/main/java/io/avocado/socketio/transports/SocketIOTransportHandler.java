/*
 * Callbacks through which a transport reports connect, disconnect, text or binary messages, and
 * errors.
 */
package io.avocado.socketio.transports;

public interface SocketIOTransportHandler {

	public void onDisconnect(int code, String reason);
	public void onConnect();
	public void onMessage(String payload);
	public void onMessage(byte[] payload);
	public void onError(Exception error);
}
