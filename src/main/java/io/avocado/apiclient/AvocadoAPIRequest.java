/*
 * Builds and sends one HTTP request to the Avocado API and wraps the reply in an
 * AvocadoAPIResponse. A caller constructs it with a base URI, method and path, then adds query
 * parameters, post fields, cookies and headers, and at most one upload source, before calling
 * getAPIResponse. That call opens a connection through getConnection and, for POST, writes the
 * body as a form-encoded string or as a multipart form. It then reads the reply from the input or
 * error stream and maps auth failures, stale sessions and IO errors onto a response or an
 * AvocadoAPIException. A static field records the offset between the server's X-Now header and the
 * local clock after each reply.
 */
package io.avocado.apiclient;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import io.avocado.android.AvocadoApplication;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class AvocadoAPIRequest {
    private final String LOG_TAG = "AvocadoAPI";

    // CONSTANTS
    private final String MULTIPART_LINE_END = "\r\n";
    private final String MULTIPART_TWO_HYPHENS = "--";
    /**
     * Boundary token used both in the Content-Type header set by getConnection and in every part
     * delimiter of the body; the two must match for the parts to be split.
     */
    private final String MULTIPART_BOUNDARY = "*****";
	/**
	 * Set once by the static block from the SDK level; getResponse uses it to retry replies whose
	 * status is -1.
	 */
	private static boolean isFroyoAndEarlier = false;

	// VARIABLES
    private final String method;
    private final URI uri;
    private HashMap<String,Object> parameters;
    private HashMap<String,String> headers;
    private HashMap<String,String> cookies;
    /**
     * Values are a String or a String[]; an array becomes one repeated field, both in the
     * multipart body and in the form-encoded string.
     */
    private HashMap<String,Object> postData;
    /**
     * When a file is also set, the file replaces this stream as the upload source, and only the
     * file path reports progress.
     */
    private InputStream inputStreamForUploading = null;
    private File fileForUploading = null;
    private UploadListener uploadListener;
    /**
     * Built as mediaType/extension, e.g. "image" and "jpg" give "image/jpg"; sent as the file
     * part's Content-Type.
     */
    private String fileForUploadingContentType;
    private String extension;

    // This is global variable, shared by all instances of this class, and is used
    // to keep track of any time offset between the client clock and the server.
	private static long serverTimeDrift = 0;

    public AvocadoAPIRequest(URI baseUri, String method, String appName,
			int appVersion, String pathAndQuery) throws URISyntaxException {
        // Uppercased so the equals("POST") checks elsewhere match whatever casing the caller used,
        // e.g. "post".
        this.method = method.toUpperCase();
        // The base and pathAndQuery are joined by plain string concatenation, so any slash and
        // escaping must already be in pathAndQuery; bad syntax surfaces as URISyntaxException.
        uri = new URI(baseUri.toString() + pathAndQuery);
        headers = new HashMap<String,String>();
        // headers is created first because setLanguage and setAppNameAndVersion do nothing while
        // it is null.
        if (Locale.getDefault() != null) {
        	String language = Locale.getDefault().getLanguage();
        	setLanguage(language);                	
        }
        if (appName != null) {
            setAppNameAndVersion(appName, appVersion);            	
        }
    }

    public static long getServerTimeDrift() {
        return serverTimeDrift;
    }

    /**
     * Later puts replace earlier values for the same key.
     */
    public void addQueryParameters(Map<String,String> params) {
        initializeQueryData();
        parameters.putAll(params);
    }

    public void addQueryParameter(String key, String value) {
        initializeQueryData();
        parameters.put(key, value);
    }

    /**
     * postData is only created when the method is POST, so post fields belong only on POST
     * requests.
     */
    public void addPostParameter(String key, String value) {
        initializePostData();
        postData.put(key, value);
    }

    public void addPostParameter(String key, String[] value) {
        initializePostData();
        postData.put(key, value);
    }

    /**
     * Sent as the X-AvoSig header; a second call replaces the first signature.
     */
    public void setSignature(String signature) {
        headers.put("X-AvoSig", signature);
    }

    public void setLanguage(String language) {
        if (language != null && !TextUtils.isEmpty(language) && headers != null) {
            headers.put("Accept-language", language);        	
        }
    }

    public void setAppNameAndVersion(String appName, int appVersion) {
        if (appName != null && !TextUtils.isEmpty(appName) && headers != null) {
            headers.put("X-AvoAppName", appName);
            headers.put("X-AvoAppVersion", String.valueOf(appVersion));
        }
    }

    public void addUploadStream(InputStream inputStreamForUploading) {
        this.inputStreamForUploading = inputStreamForUploading;
    }

    public void addUploadFile(File fileForUploading, String mediaType, String fileExtension) {
        this.fileForUploading = fileForUploading;
        this.fileForUploadingContentType = mediaType + "/" + fileExtension;
        this.extension = fileExtension;
    }

    public void addUploadListener(UploadListener listener) {
        this.uploadListener = listener;
    }

    /**
     * Decides both the body format, multipart or form-encoded, and whether getConnection switches
     * to chunked streaming.
     */
    public boolean isFileUploadRequest() {
        return this.inputStreamForUploading != null || this.fileForUploading != null;
    }

    /**
     * Cookie names whose values are placed in the Cookie header without URL-encoding; values of
     * all other names are encoded.
     */
    private static final Set<String> RAW_COOKIE_KEYS;

    static {
        RAW_COOKIE_KEYS = new TreeSet<String>();
        RAW_COOKIE_KEYS.add("user_email");
    }

	static {
        // Disable connection reuse on Froyo and earlier
		isFroyoAndEarlier = Integer.parseInt(Build.VERSION.SDK) <= 8;
		
	    if (isFroyoAndEarlier) {
	    	System.setProperty("http.keepAlive", "false");
	    }
	}

    /**
     * Lazy creation keeps parameters null until a query parameter is added; mapAsQueryString turns
     * null into an empty string.
     */
    private void initializeQueryData() {
        if (parameters == null) {
            parameters = new HashMap<String,Object>();
        }
    }

    /**
     * For any other method postData stays null, which getConnection and writeFileToMultipartForm
     * treat as no fields.
     */
    private void initializePostData() {
        if (postData == null && this.method.equals("POST")) {
        	postData = new HashMap<String,Object>();
        }
    }

    /**
     * Writes one text part: boundary line, disposition and type headers, a blank line, then the
     * UTF-8 value. Write errors are logged and thrown, so no request goes on with a part cut short.
     */
    private void addMultipartKeyValuePairToOutput(String key, String value, DataOutputStream outputStream) throws IOException {
        try {
            outputStream.writeBytes(MULTIPART_TWO_HYPHENS + MULTIPART_BOUNDARY + MULTIPART_LINE_END);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + MULTIPART_LINE_END);
            outputStream.writeBytes("Content-Type: text/plain; charset=UTF-8" + MULTIPART_LINE_END);
            outputStream.writeBytes(MULTIPART_LINE_END);
            // Concatenating with "" turns a null value into the text "null" instead of throwing.
            outputStream.write(("" + value).getBytes("UTF8"));
            outputStream.writeBytes(MULTIPART_LINE_END);
            outputStream.flush();
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not add text data to multipart form.", e);
            throw e;
        }
    }

    /**
     * Dispatches on the runtime type: a String array writes one part per element under the same
     * key, and any other type is logged and writes nothing.
     */
    private void addMultipartKeyValuePairToOutput(String key, Object value, DataOutputStream outputStream) throws IOException {
        if (value instanceof String) {
            addMultipartKeyValuePairToOutput(key, (String) value, outputStream);
        } else if (value instanceof String[]) {
            for (String eachValue : (String[]) value) {
                addMultipartKeyValuePairToOutput(key, eachValue, outputStream);
            }
        } else {
            Log.e(LOG_TAG, "Invalid input for multipart form...");
        }
    }

    /**
     * Body order is all post fields, then the file part, then the closing boundary ending in "--".
     * Both streams are closed. An IO error is logged and thrown, so no reply answers an incomplete
     * body.
     */
    private void writeFileToMultipartForm(HttpURLConnection connection, DataOutputStream outputStream) throws IOException {
        // writePostToConnection calls this only when isFileUploadRequest is true, so this guards
        // direct misuse.
        if (!isFileUploadRequest()) {
            throw new FileNotFoundException("File upload failed because file was missing.");
        }

        int bytesRead;
        int bytesAvailable;
        int bufferSize;
        byte[] buffer;
        int totalSize = 0;

        InputStream fileStream = this.inputStreamForUploading;

        // The file takes precedence over the stream; the FileInputStream is opened before the try,
        // so a missing file throws FileNotFoundException straight from here.
        if (this.fileForUploading != null) {
            fileStream = new FileInputStream(this.fileForUploading);
        }

        try {
            if (postData != null) {
                for (Map.Entry<String, Object> postPair : postData.entrySet()) {
                    addMultipartKeyValuePairToOutput(postPair.getKey(), postPair.getValue(), outputStream);
                }
            }

            int maxBufferSize;
            // Uses a larger read buffer on Honeycomb and later and a smaller one on older
            // releases.
            if (AvocadoApplication.isHoneycombAndUp()) {
                maxBufferSize = 4096;
            } else {
                maxBufferSize = 512;
            }

            outputStream.writeBytes(MULTIPART_TWO_HYPHENS + MULTIPART_BOUNDARY + MULTIPART_LINE_END);
            // The file is always sent under the field name media, with a fixed name apart from the
            // extension, e.g. extension "png" gives foo.png.
            outputStream.writeBytes("Content-Disposition: form-data; name=\"media\";filename=\"foo." + this.extension + "\"" + MULTIPART_LINE_END);
            if (! TextUtils.isEmpty(this.fileForUploadingContentType)) {
                outputStream.writeBytes("Content-Type: " + this.fileForUploadingContentType + MULTIPART_LINE_END);
            }
            outputStream.writeBytes(MULTIPART_LINE_END);
            buffer = new byte[maxBufferSize];

            if (this.fileForUploading != null) {
                // File length is the divisor for progress, e.g. 2048 of 8192 bytes read reports
                // 25; the long multiply keeps totalSize * 100 from overflowing int before the
                // division.
                long totalAmountOfData = this.fileForUploading.length();

                // Read file
                bytesAvailable = fileStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);

                while ((bytesRead = fileStream.read(buffer)) != -1) {
                    totalSize += bytesRead;
                    if (uploadListener != null) {
                        uploadListener.onUploadProgress((int) (totalSize * 100L / totalAmountOfData));
                    }
                    outputStream.write(buffer, 0, bytesRead);
                }

                Log.i(LOG_TAG, "Uploaded file of size: " + Integer.toString(totalSize));
            } else {
                // Read stream
                while ((bytesRead = fileStream.read(buffer)) != -1) {
                    totalSize += bytesRead;
                    outputStream.write(buffer, 0, bytesRead);
                }
            }

            // Ends the file part, then writes the closing delimiter with a trailing "--", which
            // marks the end of the multipart body.
            outputStream.writeBytes(MULTIPART_LINE_END);
            outputStream.writeBytes(MULTIPART_TWO_HYPHENS + MULTIPART_BOUNDARY + MULTIPART_TWO_HYPHENS + MULTIPART_LINE_END);

            fileStream.close();
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not make output stream of file for uploading.", e);
            // Both streams are closed quietly so that the original IOException, not a close error,
            // is what reaches the caller.
            try { fileStream.close(); } catch (IOException closeError) { }
            try { outputStream.close(); } catch (IOException closeError) { }
            throw e;
        }
    }

    /**
     * Set by getConnection and read by writePostToConnection, so Content-Length and the written
     * body come from the same string.
     */
    private String postBodyAsQueryString;

    /**
     * Same precondition as addPostParameter: postData exists only for POST requests.
     */
    public void addPostData(Map<String,String> params) {
        initializePostData();
        postData.putAll(params);
    }

    /**
     * Cookies accumulate across calls; a later value for the same name replaces the earlier one.
     */
    public void addCookies(Map<String,String> params) {
        if (cookies == null) {
            cookies = new HashMap<String,String>();
        }
        cookies.putAll(params);
    }

    /**
     * Starts the first attempt with the retry count at 0.
     */
    private AvocadoAPIResponse getResponse(final long sessionKey) throws IOException,
            AvocadoAuthFailedException, AvocadoSessionInvalidException {
        return getResponse(sessionKey, 0);
    }

    /**
     * Merges query text already in the URI with the added parameters, e.g. existing "a=1" and
     * parameters {b=2} give path?a=1&b=2; with neither, the URL has no '?'.
     */
    private URL getAPIUrl() throws MalformedURLException {
        String additionalQuery = AvocadoAPIUtils.mapAsQueryString(parameters);
        String existingQuery = uri.getRawQuery();
        String query;
        if (existingQuery != null && existingQuery.length() > 0) {
            if (additionalQuery.length() > 0) {
                query = existingQuery + "&" + additionalQuery;
            } else {
                query = existingQuery;
            }
        } else {
            query = additionalQuery;
        }
        String path = uri.getRawPath();
        if (query.length() > 0) { // if there are query params...
            path = path + "?" + query;
        }
        // Rebuilding from scheme, host, port and raw path leaves any fragment and user info out of
        // the URL; a port of -1 means the scheme's default.
        URL url = new URL(uri.getScheme(), uri.getHost(), uri.getPort(), path);
        
        return url;
    }

    private HttpURLConnection getConnection() throws MalformedURLException, IOException {
        URL url = getAPIUrl();
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setDoInput(true);
        // Computed for every method; it is the empty string when postData is null.
        postBodyAsQueryString = AvocadoAPIUtils.mapAsQueryString(postData);
        if (this.method.equals("POST")) {
            connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
            connection.setUseCaches(false);
            connection.setDoOutput(true);
        }

        // Chunked mode streams a body of unknown length and replaces the form Content-Type set
        // above; otherwise Content-Length is the byte count of the form string, e.g. "a=1&b=2"
        // gives 7.
        if (this.isFileUploadRequest()) {
            connection.setChunkedStreamingMode(1024);
            connection.setRequestProperty("Content-Type","multipart/form-data;boundary=" +
                    MULTIPART_BOUNDARY);
        } else {
            connection.setRequestProperty("Content-Length",
                                          "" + Integer.toString(postBodyAsQueryString.getBytes().length));
        }
        // Stored headers are added after the defaults, so the language, app name, version and
        // signature headers go on every request that has them.
        for (String header : headers.keySet()) {
            connection.addRequestProperty(header, headers.get(header));
        }
        // An empty or missing cookie map yields "" and so no Cookie header.
        String cookies = AvocadoAPIUtils.mapAsCookieString(this.cookies, RAW_COOKIE_KEYS);
        if (cookies != null && cookies.length() > 0) {
            connection.setRequestProperty("Cookie", cookies);
        }

        return connection;
    }

    private void writePostToConnection(HttpURLConnection connection) throws IOException {
        // Getting the output stream starts the request, so every header must already be set by
        // getConnection before this line.
        DataOutputStream writeStream = new DataOutputStream(connection.getOutputStream());

        if (this.isFileUploadRequest()) {
            writeFileToMultipartForm(connection, writeStream);
        } else {
            // writeBytes keeps only the low byte of each char; URL-encoded text is ASCII, so
            // nothing is lost.
            writeStream.writeBytes(postBodyAsQueryString);
            writeStream.flush();
            writeStream.close();
        }
    }

    private AvocadoAPIResponse getResponse(final long sessionKey, int attempt) throws IOException,
            AvocadoAuthFailedException,
            AvocadoSessionInvalidException {
        HttpURLConnection connection = getConnection();

        if (this.method.equals("POST")) {
            writePostToConnection(connection);
        }

        // Read all the text returned by the server
        BufferedReader responseReader;
        try {
            responseReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        } catch (IOException e) {
            // Outside Android, statuses other than 404 and 410 throw a plain IOException here.
            if (connection.getErrorStream() == null) throw e;
            // Error replies are read from the error stream so their body reaches
            // AvocadoAPIResponse just as a success body does.
            responseReader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
        }

        String str;
        // A '\n' is appended after every line, so a non-empty body always ends with a newline and
        // any \r\n endings become \n.
        StringBuffer response = new StringBuffer();
        while ((str = responseReader.readLine()) != null) {
            response.append(str);
            response.append('\n');
        }
        responseReader.close();

        int responseCode = connection.getResponseCode();

        // 401 and 403 become AvocadoAuthFailedException, which getAPIResponse turns into a 401
        // response with an empty body.
        if (responseCode == 401 || responseCode == 403) {
            Log.e(LOG_TAG, "Request failed with response code: " + responseCode);
            throw new AvocadoAuthFailedException();
        } else if (responseCode == -1) {
            // -1 means no valid HTTP status was read; on Froyo and earlier the whole request, body
            // included, is rebuilt and sent again, so attempts 0 through 4 retry and up to six
            // sends happen before the IOException.
            if (isFroyoAndEarlier && attempt < 5) {
                attempt++;
                Log.i(LOG_TAG, " => Returned -1 (but it's Froyo, so try again [attempt " + attempt + "])");
                return getResponse(sessionKey, attempt);
            } else {
                throw new IOException("Unknown server error. Response code is -1, even after " + attempt + " attempts");
            }
        }

        Map<String, List<String>> responseHeaders = connection.getHeaderFields();

        // When neither spelling is present, cookies stays null and the response gets an empty
        // cookie map.
        List<String> cookies = responseHeaders.get("Set-Cookie");
        if (cookies == null) {
            cookies = responseHeaders.get("set-cookie");
        }

        long now = System.currentTimeMillis();
        List<String> serverTime = responseHeaders.get("X-Now");

        if (serverTime != null) {
            String strServerTime = responseHeaders.get("X-Now").get(0);
            // X-Now is compared with local milliseconds and only its first value is used; e.g.
            // X-Now 1000500 with local time 1000000 gives a drift of 500, meaning the server is
            // ahead.
            serverTimeDrift = Long.valueOf(strServerTime) - now;
        } else {
            serverTimeDrift = 0;
        }

        // Checked only after the reply is fully read: if AvocadoAPIClient.sessionKey changed while
        // the request was in flight, the result is discarded instead of returned.
        if (sessionKey != AvocadoAPIClient.sessionKey) {
            Log.i(LOG_TAG, "Response dropped on the ground due to invalid session");
            throw new AvocadoSessionInvalidException();
        }

        AvocadoAPIResponse avoResponse = new AvocadoAPIResponse(responseCode, response.toString(), cookies);
        if (!avoResponse.wasSuccess()) {
            Log.w(LOG_TAG, "Unsuccessful API response: " + avoResponse);
        }
        return avoResponse;
    }

    /**
     * Turns checked failures into AvocadoAPIException, except an auth failure, which comes back as
     * a 401 response so callers can branch on the code.
     */
    public AvocadoAPIResponse getAPIResponse(final long sessionKey) throws AvocadoAPIException {
        AvocadoAPIResponse avoResponse = null;
        try {
            avoResponse = getResponse(sessionKey);
        } catch (MalformedURLException e) {
            Log.e(LOG_TAG, "Malformed URL:", e);
            throw new AvocadoAPIException("Unknown Avocado API error due to a malformed URL.");
        } catch (IOException e) {
            Log.e(LOG_TAG, "Unknown IO exception when calling the Avocado API:", e);
            throw new AvocadoAPIException("Unknown Avocado API error.");
        } catch (AvocadoAuthFailedException e) {
            Log.e(LOG_TAG, "Login failed.", e);
            avoResponse = new AvocadoAPIResponse(401, "", null);
        } catch (AvocadoSessionInvalidException e) {
            throw new AvocadoAPIException("Invalid Session");
        }
        return avoResponse;
    }

    /**
     * Interface used by callers to implement a callback for updating upload completion percentage.
     */
    public interface UploadListener {
        void onUploadProgress(Integer progress);
    }

}
