/*
 * Runs one HTTP request off the main thread as an Android AsyncTask and gives the response body,
 * or null on failure, to the subclass's onPostExecute. doInBackground builds a GET or a POST
 * carrying a UTF-8 text body, adds the optional headers and asks for gzip. downloadUriAsString
 * then runs it with a fresh AndroidHttpClient, rejects status 400 and above, unzips when the
 * server says gzip and reads the whole body. Exceptions from the download are caught, so a failure
 * reaches the callback only as null.
 */
package io.avocado.socketio.transports.xhrpolling;

import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.HashMap;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

public abstract class XHRTask extends AsyncTask<Void, Void, String> {

	protected static final String LOG_TAG = "XHRTask";
	
	/**
	 * numInstances gives each task an id for log lines; numActive counts tasks currently inside
	 * doInBackground.
	 */
	private static int numInstances = 0;	
	private static int numActive = 0;
	private int instanceId = 0;	
	String postData;
	String httpMethod;
	URI uri;
	HashMap<String, String> optionalRequestHeaders;
	Object context = null;
	long startTime = 0;
	
	public XHRTask(URI uri, String httpMethod, String postData, HashMap<String, String> optionalRequestHeaders, Object context) {
		super();
		
		instanceId = numInstances++;
		
		this.uri = uri;
		this.postData = postData;
		// GET only when the method is not "post" (any case) and there is no body: ("GET", "hi")
		// gives POST, ("post", null) gives POST, ("GET", null) gives GET.
		this.httpMethod = ((!httpMethod.equalsIgnoreCase("post") && this.postData == null)) ? "GET" : "POST";            
		this.optionalRequestHeaders = optionalRequestHeaders;
		this.context = context;
		
		// Logs the method as passed in, before normalisation.
		Log.i(LOG_TAG, "(" + instanceId + ") SocketIO XHRTask (" + httpMethod + ") created");
	}
	
	@Override
	protected String doInBackground(Void... params) {
		numActive++;

		Thread.currentThread().setName("XHRTask");
		startTime = System.currentTimeMillis();
		
	    HttpUriRequest request;
	    
	    // The identity check holds because the constructor stores one of the two literals "GET" or
	    // "POST".
	    if (this.httpMethod == "GET") {
	        request = new HttpGet(this.uri);
	    } else {
	        request = new HttpPost(this.uri);
	        // A POST with a null body goes out with no entity.
	        if (this.postData != null) {                
                StringEntity se = null; 
                try {
					// The body is sent as UTF-8 text with a matching Content-Type; if the entity
					// cannot be built, the POST goes out empty.
					se = new StringEntity(this.postData, "UTF-8");
				} catch (java.nio.charset.UnsupportedCharsetException e) {
					e.printStackTrace();
				}

                if (se != null) { 
                    ((HttpPost) request).setEntity(se);
                    request.setHeader("Content-Type", "text/plain;charset=UTF-8");
                }
            }
	    }

	    if (optionalRequestHeaders != null) {
			Set<String> headers = optionalRequestHeaders.keySet();
	    	for (String headerName : headers) {
	    		// addHeader appends, so caller headers add to Content-Type rather than replacing
	    		// it.
	    		request.addHeader(headerName, optionalRequestHeaders.get(headerName));
	    	}
	    }

	    // setHeader runs last, so it replaces any caller-supplied Accept-Encoding.
	    request.setHeader("Accept-Encoding", "gzip");
	    
	    String response = null;
        try {
			// Any failure, HTTP errors included, leaves response null.
			response = downloadUriAsString(request);
		} catch (Exception e) {
			e.printStackTrace();
		}
        
	    numActive--;
	    long durationMs = System.currentTimeMillis() - startTime;
	    // Integer division: 1999 ms logs as "1s".
	    Log.i(LOG_TAG, "(" + instanceId + ") SocketIO XHRTask (" + httpMethod + ") finished, num active: " + numActive + " (took " + durationMs / 1000 + "s)");
	    return response;		
	}
	
	protected abstract void onPostExecute(String result);

	
    private static String downloadUriAsString(HttpUriRequest req) throws IOException {
        // A new client per request, closed in finally even when execute or reading throws.
        AndroidHttpClient client = AndroidHttpClient.newInstance("android-xhr-task");
        try {
        	
            HttpResponse res = client.execute(req);
            int status = res.getStatusLine().getStatusCode();
            // A 4xx or 5xx status becomes an IOException, which doInBackground turns into null.
            if (status >= 400) {
            	throw new IOException("HTTP status " + status);
            }
            
            InputStream inStream = res.getEntity().getContent();
            
            Header encoding = res.getFirstHeader("Content-Encoding");
            // Asking for gzip does not oblige the server, so the body is decompressed only when
            // the response header says gzip.
            if (encoding != null && encoding.getValue().equalsIgnoreCase("gzip")) {
            	inStream = new GZIPInputStream(inStream);
            }
            return readToEnd(inStream);
            
        } finally {
            client.close();
        }
    }
    
    private static byte[] readToEndAsArray(InputStream input) throws IOException {
        DataInputStream dis = new DataInputStream(input);
        // Reads in 1 KB chunks until read returns -1.
        byte[] stuff = new byte[1024];
        ByteArrayOutputStream buff = new ByteArrayOutputStream();
        int read = 0;
        while ((read = dis.read(stuff)) != -1) {
            buff.write(stuff, 0, read);
        }
        
        return buff.toByteArray();
    }

    private static String readToEnd(InputStream input) throws IOException {
        byte[] bytes = readToEndAsArray(input);
        // Decoded with the platform default charset, not any charset from the response.
        return new String(bytes);
    }
}
