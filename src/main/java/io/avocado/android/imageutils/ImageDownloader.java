/*
 * Loads images from URLs into Android views through an in-memory cache, then a file cache in the
 * app's private files directory, then an HTTP download on an AsyncTask. download() reports through
 * the current Listener: it calls onDownloadStarted, checks the image cache from getImageCache
 * under the URL string, then checks a file named from the URL's hash if that file is under three
 * days old, and otherwise starts a DownloadTask. That task saves the response body to the same
 * file, decodes it and puts it in the image cache. The first download() in a process also deletes
 * cached files older than a week. The static blocking methods instead fetch a URL on the calling
 * thread and, depending on the write mode, save it under a name the caller chooses and decode it
 * back.
 */
package io.avocado.android.imageutils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ImageDownloader {

  private static final String LOG_TAG = "AvocadoApp";

  /**
   * Write modes for the blocking methods. Both SD card modes treat outputFilename as a file path,
   * while the private mode treats it as a name inside the app's files directory.
   */
  public static final int WRITE_SD_CARD_PUBLIC = 0;
  public static final int WRITE_SD_CARD_CACHE = 1;
  public static final int WRITE_PRIVATE_DATA_DIRECTORY = 2;

  /**
   * Durations are in milliseconds; one day is 1000*60*60*24 = 86,400,000. They are added to a long
   * lastModified, so even the Integer.MAX_VALUE duration cannot overflow the sum.
   */
  static final int CACHE_DURATION_INFINITE = Integer.MAX_VALUE;
  static final int CACHE_DURATION_ONE_DAY = 1000 * 60 * 60 * 24;
  static final int CACHE_DURATION_THREE_DAYS = CACHE_DURATION_ONE_DAY * 3;
  static final int CACHE_DURATION_ONE_WEEK = CACHE_DURATION_ONE_DAY * 7;

  final private Context context;
  /**
   * Only one listener is held per instance, and downloadUrlIntoImageView replaces it on every
   * call.
   */
  private Listener listener = null;
  private CropParams cropParams = null;

  static Hashtable<ImageView, String> pendingViews = new Hashtable<ImageView, String>();
  static Hashtable<String, ArrayList<ImageView>> pendingDownloads = new Hashtable<String, ArrayList<ImageView>>();

  // cleanup is only run once.
  private static boolean hasCleaned = false;
	
	
  /** 
	 * Blocking download of the image on a background thread.
	 * Only use this if you know what you're doing.
	 * @param context
	 * @param url
	 * @param outputFilename - if you pass in a filename, the bitmap will be force
   * 									 saved to that filename.  this means no automatic cache
   *                   invalidation.  this in turn means no automatic cache cleanup.
	 * @param writeMode - cache to SD card, cache to private data, or don't cache at all
	 * @param scaledWidth 
	 * @param scaledHeight
	 */
	public static Bitmap blockingDownloadImage(Context context, String url, String outputFilename, int writeMode, int scaledWidth, int scaledHeight) {								
	  Bitmap outBitmap = null;
	  // A null outBitmap comes back if the download failed, or if writeMode matches none of the
	  // three modes.
	  boolean worked = blockingDownloadFile(context, url, outputFilename, writeMode);
	   
      if (worked) {
        // private data directory: read the saved file back as a stream
        if (writeMode == WRITE_PRIVATE_DATA_DIRECTORY) {
          try {  
            // The name is resolved in the app's private files directory, so it must match the name
            // passed to openFileOutput.
            InputStream fis = context.openFileInput(outputFilename);
            outBitmap = UrlImageViewHelper.loadDrawableFromStream(context, fis,scaledWidth,scaledHeight);
            fis.close();
          }
          catch( Exception ex){
            Log.e(LOG_TAG, "Exception during Image creation of " + url ,ex);
          }
        }
        // otherwise, get a bitmap from a path
        else if (writeMode == WRITE_SD_CARD_PUBLIC ||
        		 writeMode == WRITE_SD_CARD_CACHE) {
          outBitmap = UrlImageViewHelper.loadDrawableFromPath(context, outputFilename, scaledWidth, scaledHeight);
        }
      }
	  return outBitmap;
	}
	 
    /** 
   	 * Blocking download of the image on a background thread.
   	 * Only use this if you know what you're doing.
   	 * @param context
   	 * @param url
   	 * @param outputFilename - if you pass in a filename, the bitmap will be force
     *                   saved to that filename.  this means no automatic cache
     *                   invalidation.  this in turn means no automatic cache cleanup.
   	 * @param writeMode - cache to SD card, cache to private data, or don't cache at all
   	 */	
	public static boolean blockingDownloadFile(Context context, String url, String outputFilename, int writeMode) {
	  // The client is created per call and closed in the finally block, whichever way the method
	  // exits.
	  AndroidHttpClient httpClient = AndroidHttpClient.newInstance(context.getPackageName());     
	  		
	  try {  
		HttpGet request = new HttpGet(url);
		HttpParams httpParams = new BasicHttpParams();
		// The connect timeout is 15 s and the socket read timeout is 35 s; DownloadTask sets
		// neither.
		HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
		HttpConnectionParams.setSoTimeout(httpParams, 35000);
		HttpClientParams.setRedirecting(httpParams, true);
		request.setParams(httpParams);
		HttpResponse response = httpClient.execute(request);
		int statusCode = response.getStatusLine().getStatusCode();

		// Any non-200 status, including other 2xx codes, counts as failure and nothing is written.
		if (HttpStatus.SC_OK != statusCode) {
		  Log.i(LOG_TAG,"Couldn't download image from Server: " + url + " Reason: " + response.getStatusLine().getReasonPhrase() + " / " + statusCode);
		  return false;
		}			 
		
		HttpEntity entity = response.getEntity();
		
		InputStream fis = entity.getContent();			
		// With no filename, success means only that the server answered 200; the body is not read.
		if (outputFilename == null) {
		  return true;
		}

		FileOutputStream fos = null;
		if (WRITE_PRIVATE_DATA_DIRECTORY == writeMode) {
	      fos = context.openFileOutput(outputFilename, Context.MODE_PRIVATE);
	      try {
	        copyStream(fis, fos);
	      } finally {
	        fos.close();
	        fis.close();
	      }
	      InputStream inStream = context.openFileInput(outputFilename);		 			 	  		        		 
		  inStream.close();
	    }

		else if (WRITE_SD_CARD_PUBLIC == writeMode || WRITE_SD_CARD_CACHE == writeMode) {
	      // The filename is opened as a path directly, so the directories in it must already
	      // exist.
	      fos = new FileOutputStream(outputFilename);
	      try {
	        copyStream(fis, fos);
	      } finally {
	        fos.close();
	        fis.close();
	      }
	      fos.flush();
	    }
				
		// fos stays null only when writeMode matched none of the modes, so that case returns
		// false.
		if (fos != null)
		  return true;			
		return false;	
			
	  }
	  catch (Exception exc) {
		Log.e(LOG_TAG,"Exception during Image download of " + url ,exc);
	  }
	  finally {
		httpClient.close();
	  }
	  return false;
	}

  
  public static void setImageResource(ImageView view, int resId)
  {  	
    view.setImageDrawable(view.getResources().getDrawable(resId));    
  }
  
  protected static String getFilenameForUrl(URL url)
  {
    // hashCode can be negative, giving names such as "-12345.urlimage". URLs whose strings hash
    // equal share one cache file.
    return ((Integer)url.toString().hashCode()).toString() + ".urlimage";
  }
  
  public static final UrlImageCache getImageCache()
  {
    return UrlImageCache.getInstance();
  }
  
  /**
   * The context is used for the files directory and HTTP clients. prepareResources also casts it
   * to Activity the first time a drawable is decoded.
   */
  public ImageDownloader(final Context context){
    this.context = context;
  }
  
  /**
   * Once set, crop params stay for the life of this instance and apply to every later
   * downloadUrlIntoImageView.
   */
  public void setCropParams(int width, int height){
    this.cropParams = new CropParams(width, height);
  }
  
  protected boolean hasCropParams(){
    return cropParams != null? true : false;
  }
  
  
  /**
   * The loop copies until end of stream, at most 1024 bytes per read, and returns the total. For
   * example, reads of 1024, 1024 and 452 return 2500. Neither stream is closed here.
   */
  protected static int copyStream(InputStream input, OutputStream output) throws IOException
  {
      byte[] stuff = new byte[1024];
      int read = 0;
      int total = 0;
      while ((read = input.read(stuff)) != -1)
      {
    	 output.write(stuff, 0, read);
         total += read;
      }
      return total;
  }

  public void setDownloadListener(Listener listener) {
    this.listener = listener;
  }
  
  /**
   * The default image shows immediately and stays if the download fails, because the listener
   * ignores null results.
   */
  public void downloadUrlIntoImageView(ImageView imageView, URL url, int defaultImageResourceId){
    setImageResource(imageView, defaultImageResourceId);
    downloadUrlIntoImageView(imageView, url); 
  }
  
  // download the file without setting the view to a default resource first.
  public void downloadUrlIntoImageView(final ImageView imageView, URL url){
    // This replaces any earlier listener. A DownloadTask already running keeps the listener it was
    // built with, so each earlier view still gets its own image.
    setDownloadListener( new Listener() {  
      public void onDownloadStarted() {}
      
      public void onDownloadFinished(BitmapDrawable downloadedImage) {
        // A null drawable means the download or decode failed, so the view is left as it was.
        if (downloadedImage == null) return;
        if(hasCropParams()){
          BitmapUtils.setCroppedBitmapToImageView(imageView, downloadedImage, cropParams.width, cropParams.height);
        } else {
          imageView.setImageBitmap(downloadedImage.getBitmap());
        }
      }
    });

    download(url);
  }

  
  /**
   * Listener callbacks for cache hits run synchronously inside this call. Only a network download
   * delivers onDownloadFinished later, through onPostExecute.
   */
  public void download(URL url) {
    
    if(hasListener()) listener.onDownloadStarted();
    
    // occasionally, clean up
    cleanup();
	
    final URL imageUrl = url;	
	    
    // retrieve from cache if possible
    BitmapDrawable cachedImage = getFromCache(imageUrl);

    // A memory hit skips both the file check and the network.
    if (cachedImage != null) {
      if(hasListener()) listener.onDownloadFinished(cachedImage);
      return;
    }
    
    // check to see if there's a cached file
    String cacheFileName = getFilenameForUrl(imageUrl);
    // The path is in the app's files directory, the same place DownloadTask writes with
    // openFileOutput.
    File cacheFile = context.getFileStreamPath(cacheFileName);
    
    // The file is fresh if now < lastModified + 259,200,000 ms (three days). A file between three
    // and seven days old is downloaded again, and the new copy overwrites it. Any exception here
    // is swallowed and also falls through to the download.
    if(cacheFile.exists()){
      try {
        // use the file unless it has expired; otherwise download again
        if(System.currentTimeMillis() < (cacheFile.lastModified() + ImageDownloader.CACHE_DURATION_THREE_DAYS)){
          FileInputStream fis = context.openFileInput(cacheFileName);
          BitmapDrawable fileCacheDrawable = getDrawableFromStream(fis);
          fis.close();
    
          if(fileCacheDrawable != null){
            // cache it again for quick retrieval
            getImageCache().put(imageUrl.toString(), fileCacheDrawable);
            if (hasListener()) listener.onDownloadFinished(fileCacheDrawable);
            return;
          } else {
            Log.i(LOG_TAG, "Found image file but no drawable? Super weird.");
          }
        } else {
          Log.i(LOG_TAG, "File cache has expired. Refreshing.");
        }
      } catch (Exception ignore){}
    }
    
    // The current listener is captured now, so changing it later does not redirect this download.
    new DownloadTask(imageUrl, listener).execute();
  }
  
  private BitmapDrawable getFromCache(URL url){
    return (BitmapDrawable) getImageCache().get(url.toString());
  }
  
  private boolean hasListener(){
    return listener != null? true : false;
  }
   
  static DisplayMetrics metrics;
  static Resources resources;
 
  /**
   * metrics and resources are static, so they are built once from the first instance's context and
   * shared by all instances. The cast needs that context to be an Activity.
   */
  private void prepareResources() {
    if (metrics == null) {
      metrics = new DisplayMetrics();
      ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
    }
    if (resources == null)
      resources = new Resources(context.getAssets(), metrics, context.getResources().getConfiguration());
  }

  /**
   * An inner class, so it uses the outer context and shares the same file-naming rule as
   * download().
   */
  protected class DownloadTask extends AsyncTask<Void, Void, BitmapDrawable> {
    
    private final URL remoteImageUrl;
    private final String filename;
    private final AndroidHttpClient httpClient;
    private final ImageDownloader.Listener listener;
        		
    public DownloadTask(URL remoteImageUrl, ImageDownloader.Listener listener) {
      super();
      this.remoteImageUrl = remoteImageUrl;
      this.filename = getFilenameForUrl(remoteImageUrl);
      // The client is created on the constructing thread and closed in doInBackground, so each
      // task instance should be executed only once.
      this.httpClient = AndroidHttpClient.newInstance(context.getPackageName());
      this.listener = listener;
    }
    
  	private HttpResponse getResponseFromUrl() throws IOException {
  	  HttpGet request = new HttpGet(this.remoteImageUrl.toString());
  	  HttpParams httpParams = new BasicHttpParams();
  	  HttpClientParams.setRedirecting(httpParams, true);
  	  request.setParams(httpParams);  	        
  	  
  	  HttpResponse response = httpClient.execute(request);

      int statusCode = response.getStatusLine().getStatusCode(); 
      // Throwing here sends control to doInBackground's catch, which logs and returns null.
      if (statusCode != HttpStatus.SC_OK) {  	    	
        Log.i(LOG_TAG, "Couldn't download " + remoteImageUrl + " Reason: " + response.getStatusLine().getReasonPhrase() + " / " + statusCode);	    	   
        throw new IOException(response.getStatusLine().getReasonPhrase());
      }      
      return response;
  	}

    @Override
    protected BitmapDrawable doInBackground(Void... params) {
      try {
        HttpResponse response = getResponseFromUrl();
  	    HttpEntity entity = response.getEntity();
  	    InputStream is = entity.getContent();
  	    // MODE_PRIVATE truncates any older copy, which is how an expired cache file gets
  	    // refreshed.
  	    FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
  	    try {
  	      copyStream(is, fos);
  	    } finally {
  	      fos.close();
  	      is.close();
  	    }
  	          			
  	    // The image is decoded from the saved file rather than the network stream, so the memory
  	    // cache and the file cache hold the same bytes.
  	    FileInputStream fis = context.openFileInput(filename); 
  	          	    	   		          	    	   		           	    	  
  	    BitmapDrawable downloadedDrawable;
  	    try {
  	      downloadedDrawable = getDrawableFromStream(fis);
  	    } finally {
  	      fis.close();
  	    }
  	          	          	          			
  	    if (null == downloadedDrawable)
  	      throw new IOException("Could not create drawable from stream");
  	           	          			
  	    // The image cache is filled on the background thread before onPostExecute runs.
  	    getImageCache().put(remoteImageUrl.toString(), downloadedDrawable);
  	    return downloadedDrawable;
      }
      catch (Exception exc) {
        Log.e(LOG_TAG,"Could not download " + remoteImageUrl,exc);
      }
      finally {
        httpClient.close();
      }
      return null;
    }

    /**
     * This runs on the UI thread, so the listener can touch views.
     */
    @Override
    protected void onPostExecute(BitmapDrawable result) {
  	  // result is null when the request or the copy threw, or the image could not be decoded.
  	  if (this.listener != null) {
  	   	this.listener.onDownloadFinished(result);
  	  }
    }    		    		
  }
	
  
  /**
   * Returns null when BitmapFactory cannot decode the stream. The drawable uses the shared
   * Resources for its display density.
   */
  public BitmapDrawable getDrawableFromStream(InputStream stream) {
    prepareResources();
    Bitmap bitmap;
    bitmap = BitmapFactory.decodeStream(stream);
    if (bitmap == null) return null;
    return new BitmapDrawable(resources, bitmap);
  }
  
  /**
   * remove images from the disk cache if they expire after a week
   */
  private void cleanup(){
    // The static flag makes cleanup run at most once per process across all instances, even if it
    // throws midway.
    if(hasCleaned) return;
    hasCleaned = true; 
    
    try {
      String[] files = context.getFilesDir().list();
      
      if(files == null) return;
      
      for(String file : files) {
        // Only files with the cache suffix are touched, so the app's other private files are kept.
        if (!file.endsWith(".urlimage")) continue;
        
        File f = new File(context.getFilesDir().getAbsolutePath() + "/" + file);
        // Files not modified within 604,800,000 ms (seven days) are deleted; the result of delete
        // is not checked.
        if(System.currentTimeMillis() > (f.lastModified() + ImageDownloader.CACHE_DURATION_ONE_WEEK)){
          f.delete();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Target size that downloadUrlIntoImageView passes to BitmapUtils when cropping.
   */
  class CropParams {
    public int width;
    public int height;
    
    CropParams(int width, int height){
      this.width = width;
      this.height = height;
    }
  }
  
  /**
   * onDownloadStarted fires on the thread that calls download(). onDownloadFinished fires either
   * in that same call, for a cache hit, or on the UI thread after a download, where a null
   * argument means failure.
   */
  public static interface Listener {
    void onDownloadStarted();
    void onDownloadFinished(BitmapDrawable downloadedImage);
  }
}
