/*
 * Implements a Socket.IO transport by HTTP long polling on Android: a GET is issued repeatedly to
 * receive messages, while outgoing strings are queued and POSTed one at a time. connect starts the
 * first poll; when it returns a non-null body the transport counts as connected, hands the body to
 * the handler and polls again. A new POST starts only when no send task is recorded, and the next
 * queued message goes out after the previous POST succeeds while connected. Both kinds of request
 * target the base URI with a timestamp parameter appended, and disconnect cancels both tasks and
 * clears the state flags.
 */
package io.avocado.socketio.transports.xhrpolling;

import android.os.AsyncTask;
import android.util.Log;

import io.avocado.socketio.transports.SocketIOTransport;
import io.avocado.socketio.transports.SocketIOTransportHandler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;

public class XHRPollingTransport extends SocketIOTransport {
	
	private final String LOG_TAG = "XHRPollingTransport";
	private static int gGlobalXHRPollingInstanceCount = 0;
	
	private boolean isConnected = false;
	private boolean isConnecting = false;
	
	/**
	 * Passed unchanged to every XHRTask; when null, no extra headers are added.
	 */
	HashMap<String, String> optionalRequestHeaders = null;

	private XHRTask pollTask;
	private XHRTask sendTask;
	/**
	 * FIFO of strings not yet posted; the head is removed as its POST starts.
	 */
	private List<String> messagesToSend;
	
	public XHRPollingTransport(URI mURI, SocketIOTransportHandler mHandler, HashMap<String, String> optionalRequestHeaders) {
		super(mURI, mHandler);
		gGlobalXHRPollingInstanceCount++;
		
		messagesToSend = new ArrayList<String>(1);
		this.optionalRequestHeaders = optionalRequestHeaders;
	}

	public void connect() {
		// isConnecting marks that the next successful poll response completes the connection.
		if (!isConnecting) {
			isConnecting = true;
		}
		poll(); 
	}

	public void disconnect() {
		
		// cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so a cancelled
		// poll neither reports nor schedules another poll.
		if (pollTask != null) {
			pollTask.cancel(true);
			pollTask = null;
		}
		
		if (sendTask != null) {
			sendTask.cancel(true);
			sendTask = null;
		}
		
		isConnecting = false;
		isConnected = false;
	}

	public void send(String data) {
		Log.i(LOG_TAG, "SocketIO XHRPollingTransport send '" + data + "'");
		// Queued even before connecting; goes out at once if no POST is running.
		messagesToSend.add(data);
		sendNextMessageIfAvailable();
	}

	public void send(byte[] data) {
	}

	protected void poll() {
		URI uri = getCacheBustingURI();
		pollTask = new XHRTask(uri, "GET", null, optionalRequestHeaders, null){
			
			@Override
			protected void onPostExecute(String result) {
				// Cleared first so the task reference never points at a finished request.
				pollTask = null;
				if (result == null) {
					
					// A failed poll schedules no new poll, so the loop stops until connect is
					// called again.
					if (isConnecting) {
						isConnecting = false;
					}
					Log.e(XHRTask.LOG_TAG, "Error in poll task; no response received due to error");
					mHandler.onError(new Exception("Response empty due to some error in XHRTask"));
					
				} else {

					// Only the first successful response during a connect attempt switches the
					// state to connected.
					if (isConnecting) {
						isConnecting = false;
						isConnected = true; 
					}
					
					mHandler.onMessage(result);
					
					// After disconnect isConnected is false, so a late response does not restart
					// the loop.
					if (isConnected) {
						poll(); // poll again for infinite poll loop
					}
				}
			}
			
		};
		
		executeXHRTaskIndependentOfOtherTasks(pollTask);
	}
	
	protected void sendNextMessageIfAvailable() {
		if (sendTask == null && messagesToSend.size() > 0) {
			
			// Removed before sending, so a message whose POST fails is not retried.
			String msg = messagesToSend.remove(0);
			URI uri = getCacheBustingURI();
			sendTask = new XHRTask(uri, "POST", msg, optionalRequestHeaders, null) {

				@Override
				protected void onPostExecute(String result) {
					sendTask = null;
					
					// After a failure, or a success while not connected, remaining messages wait
					// until the next send call.
					if (result == null) {
						Log.e(XHRTask.LOG_TAG, "Error in send task; no response received due to error");
						mHandler.onError(new Exception("Response empty due to some error in XHRTask"));
					} else if (isConnected) {
						sendNextMessageIfAvailable();
					}
				}
			};
			
			executeXHRTaskIndependentOfOtherTasks(sendTask);
		}
	}
	
	// Runs the task on the thread pool executor via reflection so poll and send tasks don't block each other
	private void executeXHRTaskIndependentOfOtherTasks(XHRTask task) {
		try {
			// When these members are absent the lookup throws and the catch falls back to plain
			// execute().
			Method exec = AsyncTask.class.getMethod("executeOnExecutor", new Class[] { Executor.class, Object[].class });
			Field executor = AsyncTask.class.getField("THREAD_POOL_EXECUTOR");
			Object poolExecutor = executor.get(null);
			// A null varargs array passes no params; doInBackground ignores them anyway.
			exec.invoke(task, poolExecutor, null);
		} catch (Exception e) {
			task.execute();
		}
	}
		
	/**
	 * Example: a URI ending in /abc becomes /abc?t=<current ms>, and one ending in /abc?x=1
	 * becomes /abc?x=1&t=<current ms>.
	 */
	protected URI getCacheBustingURI() {      
		
		String withCacheBustingString = mURI.toString();
		if (withCacheBustingString.indexOf("?") > -1) {
			withCacheBustingString += "&";
		} else {
			withCacheBustingString += "?";
		}
		
		withCacheBustingString += "t=" + new Date().getTime();
		
		// If the built string does not parse, null is returned and the task is created with a null
		// URI.
		URI uri = null;
        try {
			uri = new URI(withCacheBustingString);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

        return uri;
    }
}
