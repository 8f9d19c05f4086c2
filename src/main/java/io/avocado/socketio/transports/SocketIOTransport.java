/*
 * Abstract transport bound to one URI that reports connection events, incoming messages and errors
 * to a handler given at construction.
 */
package io.avocado.socketio.transports;

import java.net.URI;

public abstract class SocketIOTransport {

	protected URI mURI;
	protected SocketIOTransportHandler mHandler;
	
	public SocketIOTransport(URI mURI, SocketIOTransportHandler mHandler) {
		super();
		this.mURI = mURI;
		this.mHandler = mHandler;
	}
	
	public abstract void connect();
	public abstract void disconnect();
	
	public abstract void send(String data);
	public abstract void send(byte[] data);
}
