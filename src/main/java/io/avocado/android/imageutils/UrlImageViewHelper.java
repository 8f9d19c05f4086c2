package io.avocado.android.imageutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;

import io.avocado.android.concurrent.BlockingDeque;
import io.avocado.android.concurrent.LinkedBlockingDeque;
import io.avocado.android.concurrent.TimeUnit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import net.frakbot.imageviewex.ImageViewEx;

/**
 * Loads images from URLs into ImageViews through one shared instance. A memory LRU cache sits in
 * front of a file cache, and the file cache sits in front of the network. Requests for the same
 * URL are merged, so one fetch serves every view waiting on it.
 */
public final class UrlImageViewHelper {

    private static final String LOG_TAG = "AvocadoApp";

    /** cache directly Loadtime for a day */
    public static final int CACHE_DURATION_ONE_DAY = 24 * 60 * 60 * 1000;
    /** cache directly Loadtime for 2 days */
    public static final int CACHE_DURATION_TWO_DAYS = 2 * CACHE_DURATION_ONE_DAY;
    /** cache directly Loadtime for 3 days */
    public static final int CACHE_DURATION_THREE_DAYS = 3 * CACHE_DURATION_ONE_DAY;
    /** cache directly Loadtime for 4 days */
    public static final int CACHE_DURATION_FOUR_DAYS = 4 * CACHE_DURATION_ONE_DAY;
    /** cache directly Loadtime for 5 days */
    public static final int CACHE_DURATION_FIVE_DAYS = 5 * CACHE_DURATION_ONE_DAY;
    /** cache directly Loadtime for 6 days */
    public static final int CACHE_DURATION_SIX_DAYS = 6 * CACHE_DURATION_ONE_DAY;
    /** cache directly Loadtime for a week */
    public static final int CACHE_DURATION_ONE_WEEK = 7 * CACHE_DURATION_ONE_DAY;
    /** cache directly Loadtime for an infinite amount of time */
    public static final int CACHE_DURATION_INFINITE = Integer.MAX_VALUE;


    public static String sDrawerAvatarCacheTag = "DRAWER";
    public static String sAvatarCacheTag = "AVATAR";
    public static String sPhotoconCacheTag = "PHOTOCON";
    public static String sPhotoconLandscapeCacheTag = "PHOTOCON_LANDSCAPE";
    public static String sMediaItemMessagesCacheTag = "MEDIA_MESSAGES";
    public static String sMediaItemLightboxCacheTag = "MEDIA_LIGHTBOX";
    public static String sMediaItemCacheTag = "MEDIA";
    public static String sListCacheTag = "MEDIA";
    public static String sNoCacheTag = "NONE";

    private Downloader sDownloader[];
    private CachedImageSetter sImageSetter[];
    private static int NUM_DOWNLOAD_THREADS = 2;
    private static int NUM_SET_IMAGE_THREADS = 1;

    private LruCache<String, DownloadResult> sImageCache;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the instance. The
     * first getInstance call must therefore happen on the main thread, or the posted results will
     * not run there.
     */
    private Handler sHandler = new Handler();

    // the pending object for each imageview. useful for stale state in list views.
    private Hashtable<ImageView, QueueJob> mImageToOperations = new Hashtable<ImageView, QueueJob>();
    // the pending url, for when an imageview goes stale and we need to know what it was last waiting on
    private Hashtable<ImageView, String> mViewPendingUrl = new Hashtable<ImageView, String>();
    // the pending views waiting for a url to complete
    private Hashtable<String,Set<ImageView>> mUrlToPendingViews = new Hashtable<String,Set<ImageView>>();
    // the urls currently undergoing processing
    private Set<String> mFetchingUrls = new HashSet<String>();

    private BlockingDeque<QueueJob> sDownloadQueue = new LinkedBlockingDeque<QueueJob>(20);
    private BlockingDeque<QueueJob> sSetCacheImageQueue = new LinkedBlockingDeque<QueueJob>(25);

    private boolean sRunHelperThreads = true;

    private static int sThreadCount = 0;

    private boolean mHasCleaned = false;

    /**
     * Describes an image scaling operation to be performed on the image before it is assigned
     * to the ImageView.
     * Use this interface as a callback to implement custom cropping, etc for a specific need.
     */
    public interface ImageOperation {
        /**
         * Method for performing a custom image scale operation for this image view.
         * Do not rotate, crop, etc the image view here. No UI operations permitted!
         *
         * @param bitmap The fully downloaded bitmap
         * @return The Bitmap to assign to the ImageView
         */
        public Bitmap processBitmap(Bitmap bitmap);
    }

    /**
     * Callback for when the image has been successfully set onto the ImageView
     */
    public interface ImageSetListener {
        /**
         * Called when the image has been set onto the ImageView
         * @param downloadResult The result of the request
         */
        public void onImageSet(DownloadResult downloadResult);
    }

    /**
     * Callback for when the image file has been downloaded
     */
    public interface FileDownloadedListener {
        public void onFileDownloaded(String url, String filePath);
    }

    /**
     * Holds the decoded result of a download. This can be Movie or Bitmap: check the
     * contained type to see what is present.
     */
    public static class DownloadResult<T> {
        public T result;

        public int getWidth() {
            if (result instanceof Bitmap) {
                return ((Bitmap)result).getWidth();
            }
            else if (result instanceof Movie) {
                return ((Movie)result).width();
            }
            return -1;
        }

        public int getHeight() {
            if (result instanceof Bitmap) {
                return ((Bitmap)result).getHeight();
            }
            else if (result instanceof Movie) {
                return ((Movie)result).height();
            }
            return -1;
        }
    }

    public static abstract class BitmapImageSetListener implements ImageSetListener {

        @Override
        public void onImageSet(DownloadResult downloadResult) {
            if(downloadResult.result instanceof Bitmap) {
                onImageSet((Bitmap)downloadResult.result);
            }
        }

        public abstract void onImageSet(Bitmap result);
    }

    /**
     * This callback is executed on the Main thread as the image is being set, and thus allows updates to
     * the UI. You may not perform lengthy operations in this callback.
     */
    private class ImageDownloadMainThreadRunnable implements Runnable {
        private DownloadResult mDownload;
        private QueueJob mDownloadJob;

        public void run() {
            // This runs on the main thread. Taking the whole waiting set means every view that
            // asked for this URL gets the same result once, and a later request builds a fresh
            // set.
            Set<ImageView> viewsWaitingOnUrl = mUrlToPendingViews.remove(mDownloadJob.url);
            if (viewsWaitingOnUrl != null) {
                for (ImageView imageView : viewsWaitingOnUrl) {
                    String expectedUrl = mViewPendingUrl.get(imageView);
                    mViewPendingUrl.remove(imageView);

                    // Removing the per-view operation here means a later request for the same view
                    // starts without the old listener or image operation.
                    QueueJob queueJob = mImageToOperations.remove(imageView);
                    boolean isDownloadOnly = queueJob != null && queueJob.isDownloadOnly;
                    ImageSetListener imageSetListener = queueJob == null ? null : queueJob.imageSetListener;
                    FileDownloadedListener fileDownloadedListener = queueJob == null ? null : queueJob.fileDownloadedListener;

                    if (isDownloadOnly) {
                        if (fileDownloadedListener != null && new File(mDownloadJob.filenameAbsolutePath).exists()) {
                            fileDownloadedListener.onFileDownloaded(mDownloadJob.url, mDownloadJob.filenameAbsolutePath);
                        }
                    }
                    else {
                        // a movie is set only on a view that can show one; warn otherwise.
                        // Save to cache regardless.
                        if (mDownload.result instanceof Movie) {
                            if (!(imageView instanceof ImageViewEx)) {
                                Log.w(LOG_TAG, "Trying to set Movie image onto non-ImageViewEx " + imageView.getId());
                            } else {
                                ((ImageViewEx) imageView).setMovieSource((Movie) mDownload.result);
                            }
                        } else {
                            // A failed download leaves result null, and setting a null bitmap
                            // clears the view.
                            imageView.setImageBitmap((Bitmap) mDownload.result);
                        }

                        if (imageSetListener != null) imageSetListener.onImageSet(mDownload);
                        addImageToLruCache(mDownloadJob.cacheToken, mDownload, mDownloadJob.url);
                    }
                }
            }

            // The URL is released only after the result is delivered. Until then, new requests for
            // it join the waiting set instead of starting a second fetch.
            mFetchingUrls.remove(mDownloadJob.url);
        }
    }


    private static class QueueJob {
        public static final int CODE_DOWNLOAD = 0;
        public static final int CODE_FILE_LOAD = 1;
        public static final int CODE_KILL = 2;
        int code;
        Context context;
        String filename;
        ImageOperation imageOperation;
        ImageSetListener imageSetListener;
        FileDownloadedListener fileDownloadedListener = null;
        boolean isDownloadOnly = false;
        String url;
        int scaledWidth;
        int scaledHeight;

        String filenameAbsolutePath;
        String cacheToken;
    }

    private void addImageToLruCache(String cacheToken, DownloadResult bitmap, String url) {
        if (!cacheToken.equals(sNoCacheTag) && bitmap != null && bitmap.result != null) {
            sImageCache.put(createCacheKey(url, cacheToken), bitmap);
        }
    }

    private static UrlImageViewHelper urlImageViewHelper;
    public static UrlImageViewHelper getInstance() {
        if (urlImageViewHelper == null) {
            urlImageViewHelper = new UrlImageViewHelper();
        }
        return urlImageViewHelper;
    }

    private void cachedImageSetter(QueueJob dj) {
        DownloadResult download = null;

        // prevent race conditions where an image has been scrolled away from already and
        // doesn't need a set!
        if(mUrlToPendingViews.get(dj.url) == null) {

        } else {
            download = null;
            try {
                download = loadDownloadResult(dj);
            } catch (IOException e) {
                Log.w(LOG_TAG, "Error decoding cached image " + dj.url);
            }

            // delete the file, it is no good!
            if (download == null || download.result == null) {
                File f = new File(dj.filenameAbsolutePath);
                f.delete();
            }
        }

        // This is posted on success and on failure alike, because the main-thread runnable is what
        // clears the in-flight URL.
        ImageDownloadMainThreadRunnable mtr = new ImageDownloadMainThreadRunnable();
        mtr.mDownloadJob = dj;
        mtr.mDownload = download != null ? download : new DownloadResult();
        if (!sHandler.post(mtr)) {
            Log.i(LOG_TAG, "ERROR: posting message to the main thread");
        }
    }

    private static InputStream openStream(QueueJob newThreadDownloadJob) throws FileNotFoundException {
        // An absolute path takes precedence. Without one, the name is resolved in the app's
        // private files directory.
        return newThreadDownloadJob.filenameAbsolutePath != null ? new FileInputStream(newThreadDownloadJob.filenameAbsolutePath) : newThreadDownloadJob.context.openFileInput(newThreadDownloadJob.filename);
    }

    private DownloadResult loadDownloadResult(QueueJob newThreadDownloadJob) throws IOException {
        DownloadResult download = new DownloadResult();
        Bitmap bitmap = null;
        InputStream fis = openStream(newThreadDownloadJob);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int bytesRead;
        byte[] b = new byte[8192];
        // The whole file is read into memory so it can first be tried as a Movie. The stream is
        // spent afterwards, which is why the bitmap path reopens the file.
        while ( (bytesRead = fis.read(b)) != -1) {
            bos.write(b, 0, bytesRead);
        }
        byte[] bytes = bos.toByteArray();

        Movie movie = Movie.decodeByteArray(bytes, 0, bytes.length);

        fis.close();

        if (movie == null) {
            try {
                fis = openStream(newThreadDownloadJob);
                bitmap = loadDrawableFromStream(newThreadDownloadJob.context, fis, newThreadDownloadJob.scaledWidth, newThreadDownloadJob.scaledHeight);
                fis.close();
            }
            catch (Exception ex) {
                // just a precaution
                Log.e(LOG_TAG, "Exception during Image creation of " + newThreadDownloadJob.url, ex);
            }

            if (bitmap != null) {
                // Run image processing callback if it is available. All waiting views share the
                // one result, so only the first view's operation is applied.
                Set<ImageView> viewsWaitingOnUrl = mUrlToPendingViews.get(newThreadDownloadJob.url);
                if (viewsWaitingOnUrl != null) {
                    synchronized (viewsWaitingOnUrl) {
                        viewsWaitingOnUrl = new HashSet<ImageView>(viewsWaitingOnUrl);
                    }
                    for (ImageView imageView : viewsWaitingOnUrl) {
                        QueueJob viewOperation = mImageToOperations.get(imageView);
                        if (viewOperation != null && viewOperation.imageOperation != null) {
                            bitmap = viewOperation.imageOperation.processBitmap(bitmap);
                            break;
                        }
                    }
                }
            }
            download.result = bitmap;
        }
        else {
            download.result = movie;
        }
        return download;
    }

    private void createImageCache() {
        // use one-ninth of the available memory for this memory cache.
        int memClass = (int) Runtime.getRuntime().maxMemory();
        if (memClass == Long.MAX_VALUE) {
            memClass = 64 * 1024 * 1024;
        }
        else if (memClass <= 32 * 1024 * 1024) {
            Log.i(LOG_TAG, "No image cache for you");
            memClass = 10;
        }
        int cacheSize = memClass / 9;
        sImageCache = new LruCache<String, DownloadResult>(cacheSize) {
            @Override
            protected int sizeOf(String key, DownloadResult res) {
                int size;
                if (res.result instanceof Bitmap) {
                    DownloadResult<Bitmap> bm = res;
                    // A bitmap costs its pixel bytes. For example, 100x100 at 4 bytes per pixel
                    // gives rowBytes 400 × height 100 = 40,000.
                    size = bm.result.getRowBytes() * bm.result.getHeight();
                } else if (res.result instanceof Movie) {
                    DownloadResult<Movie> m = res;
                    // A movie is weighted by width × height × duration. For example, 100 × 100 ×
                    // 2000 ms = 20,000,000.
                    size = (int) Math.min(Integer.MAX_VALUE, (long) m.result.width()
                            * m.result.height()
                            * m.result.duration());
                }
                else {
                    size = 1;
                }
                return size;
            }
        };
    }

    public static Bitmap loadDrawableFromStream(Context context, InputStream bitmapIs, int scaledWidth, int scaledHeight) {
        return BitmapUtils.getScaledBitmapFromStream(bitmapIs, context, scaledWidth, scaledHeight);
    }

    public static Bitmap loadDrawableFromPath(Context context, String path, int scaledWidth, int scaledHeight) {
        int deviceWidth = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        return BitmapUtils.getScaledBitmapFromPath(path, deviceWidth, scaledWidth, scaledHeight);
    }

    /**
     * Asynchronously downloads the target URL image into the specified
     * ImageView.
     *
     * @param imageView
     * @param url
     * @param defaultResource
     */
    public void setUrlDrawable(ImageView imageView, String url, int defaultResource, int scaledWidth, int scaledHeight, String cacheToken) {
        setUrlDrawable(imageView.getContext(), imageView, url, defaultResource, CACHE_DURATION_THREE_DAYS, scaledWidth, scaledHeight, cacheToken, null, null);
    }

    /**
     * Asynchronously downloads the target URL image into the specified
     * ImageView, and then Bitmap scales the downloaded image.
     *
     * @param imageView
     * @param url
     * @param defaultResource
     * @param imageOperation
     */
    public void setUrlDrawable(ImageView imageView, String url, int defaultResource, int scaledWidth, int scaledHeight, String cacheToken, ImageOperation imageOperation) {
        setUrlDrawable(imageView.getContext(), imageView, url, defaultResource, CACHE_DURATION_THREE_DAYS, scaledWidth, scaledHeight, cacheToken, imageOperation, null);
    }

    /**
     * Asynchronously downloads the target URL image into the specified
     * ImageView, and then Bitmap scales the downloaded image. The
     * ImageSetCallback is then called when the view has been set.
     *
     * @param imageView
     * @param url
     * @param defaultResource
     * @param imageOperation
     * @param imageSetListener
     */
    public void setUrlDrawable(ImageView imageView, String url, int defaultResource, int scaledWidth, int scaledHeight, String cacheToken, ImageOperation imageOperation, ImageSetListener imageSetListener) {
        setUrlDrawable(imageView.getContext(), imageView, url, defaultResource, CACHE_DURATION_THREE_DAYS, scaledWidth, scaledHeight, cacheToken, imageOperation, imageSetListener);
    }

    /**
     * Asynchronously downloads the target URL image into the specified
     * ImageView, and then Bitmap scales the downloaded image.
     *
     * @param imageView
     * @param url
     * @param defaultResource
     * @param durationMsec
     * @param imageOperation
     */
    private void setUrlDrawable(Context context, ImageView imageView, final String url, int defaultResource, long durationMsec, int scaledWidth, int scaledHeight, String cacheToken, ImageOperation imageOperation, ImageSetListener imageSetListener) {
        if (imageView == null) return;
        // Location 2 stores the file in the app-private files directory. The drawable passed on is
        // null, and the view is untouched until a result arrives.
        setUrlDrawable(context, imageView, url, null, durationMsec, scaledWidth, scaledHeight, 2, cacheToken, imageOperation, imageSetListener, null);
    }

    /**
     * Asynchronously downloads the target URL file into the external cache folder.
     * This can later be referenced by your application, if it requires cached music, videos, etc
     * @param context The Context to use
     * @param url The URL to cache
     */
    public void downloadUrlToExternalCachedFile(Context context, String url, ImageView dummyImageView, final FileDownloadedListener fileDownloadedListener) {

        // Location 1 is the external cache directory. sNoCacheTag keeps the result out of the
        // memory cache. The dummy view is only a key for the pending-request bookkeeping, and the
        // listener marks the request as download-only.
        setUrlDrawable(context, dummyImageView, url, null, CACHE_DURATION_THREE_DAYS, -1, -1, 1, sNoCacheTag, null, null, fileDownloadedListener);
    }

    private static boolean isNullOrEmpty(CharSequence str) {
        // The literal strings "null" and "NULL" are rejected as well as empty text.
        return (str == null || str.equals("") || str.equals("null") || str.equals("NULL"));
    }

    public static String getFilenameForUrl(String url) {
        // keep a short known extension from the url if there is one
        String extension = ".urlimage";
        int lastDot = url.lastIndexOf(".");
        if (lastDot != -1) {
            String proposedExtension = url.substring(lastDot);
            // The suffix includes the dot, so it must be at most four characters. For example,
            // ".png" fits, while ".jpeg" has five and falls back to ".urlimage".
            if (proposedExtension.length() < 5) {
                if (proposedExtension.equalsIgnoreCase(".jpg") ||
                        (proposedExtension.equalsIgnoreCase(".jpeg")) ||
                        (proposedExtension.equalsIgnoreCase(".png")) ||
                        (proposedExtension.equalsIgnoreCase(".mp4"))) {
                    extension = proposedExtension;
                }
            }
        }

        // The name depends only on url.hashCode(), so URLs with the same hash share one file. The
        // hash can be negative, giving names such as "-123456.png".
        String filename = url.hashCode() + extension;
        return filename;
    }

    private String createCacheKey(String url, String cacheToken) {
        // A URL is cached once per tag. For example, "u-AVATAR" and "u-DRAWER" are separate
        // entries, so differently scaled copies do not replace each other.
        return String.format("%s-%s", url, cacheToken);
    }

    private void cleanup(Context context) {
        // This runs once per helper instance, on the first request.
        if (mHasCleaned)
            return;
        mHasCleaned = true;

        // clean up any files older than a week
        try {
            String filelist[] = context.getFilesDir().list();
            if (filelist != null) {
                for (String file : filelist) {
                    // Only files with these suffixes are considered for removal. Files with any
                    // other suffix in the directory are left alone.
                    if (!file.endsWith(".jpg") && !file.endsWith(".png") && !file.endsWith(".gif") && !file.endsWith(".mp4") && !file.endsWith(".urlimage"))
                        continue;
                    File f = new File(context.getFilesDir().getAbsolutePath() + "/" + file);
                    // 604800000 ms is 7 × 24 × 60 × 60 × 1000, which is one week since the last
                    // modification.
                    if (System.currentTimeMillis() > f.lastModified() + 604800000L) {
                        f.delete();
                    }
                }
            }
        } catch (Exception e) {
            // absorb
            e.printStackTrace();
        }
    }

    /**
     * This detaches the view from its pending URL so a download finishing later does not overwrite
     * whatever the view shows now. The download itself is not cancelled.
     */
    public void removeImage(ImageView imageView) {
        String pendingURL = mViewPendingUrl.get(imageView);
        if (pendingURL != null) {
            mViewPendingUrl.remove(imageView);
            Set<ImageView> viewsWaitingOnDownloadingUrl = mUrlToPendingViews.get(pendingURL);
            if (viewsWaitingOnDownloadingUrl != null) {
                viewsWaitingOnDownloadingUrl.remove(imageView);
            }
        }
        mImageToOperations.remove(imageView);
    }

    private class Downloader implements Runnable {
        private int mThreadCount;

        public Downloader() {
            // The static counter only numbers threads for log lines.
            mThreadCount = ++sThreadCount;
        }

        @Override
        public void run() {
            try {
                // sRunHelperThreads is only checked between jobs. take() blocks until a job
                // arrives, and CODE_KILL is the only job that ends the loop from inside.
                while (sRunHelperThreads) {
                    QueueJob newThreadDownloadJob = sDownloadQueue.take();
                    try {
                    switch (newThreadDownloadJob.code) {
                        case QueueJob.CODE_DOWNLOAD:
                            Log.d(LOG_TAG, "Thread " + mThreadCount + " going to mDownload " + newThreadDownloadJob.url);
                            boolean success = false;
                            DownloadResult download = new DownloadResult();

                            // Determine which view this request was for
                            Set<ImageView> viewsWaitingOnUrl = mUrlToPendingViews.get(newThreadDownloadJob.url);
                            if (viewsWaitingOnUrl != null) {
                                synchronized (viewsWaitingOnUrl) {
                                    viewsWaitingOnUrl = new HashSet<ImageView>(viewsWaitingOnUrl);
                                }
                            }
                            // With no view waiting, nothing is downloaded. An empty result is
                            // still posted so the URL is released.
                            if (viewsWaitingOnUrl != null) {
                                for (ImageView imageView : viewsWaitingOnUrl) {
                                    QueueJob viewOperation = mImageToOperations.get(imageView);
                                    boolean isDownloadOnly = viewOperation != null && viewOperation.isDownloadOnly;
                                    if (isDownloadOnly) {
                                        Log.d(LOG_TAG, "Thread " + mThreadCount + " downloading " + newThreadDownloadJob.url);
                                        success = ImageDownloader.blockingDownloadFile(newThreadDownloadJob.context, newThreadDownloadJob.url, newThreadDownloadJob.filenameAbsolutePath, ImageDownloader.WRITE_SD_CARD_CACHE);

                                    } else {
                                        // actually download
                                        success = ImageDownloader.blockingDownloadFile(newThreadDownloadJob.context, newThreadDownloadJob.url, newThreadDownloadJob.filename, ImageDownloader.WRITE_PRIVATE_DATA_DIRECTORY);
                                        // Read the image from the downloaded file path which will trigger decoding to a Bitmap object
                                        if (success) {
                                            download = loadDownloadResult(newThreadDownloadJob);
                                        }
                                    }
                                }
                                // A download cut off partway leaves part of the file; it is no
                                // good, and kept it would pass as fresh.
                                if (!success) {
                                    new File(newThreadDownloadJob.filenameAbsolutePath).delete();
                                }
                            }

                            ImageDownloadMainThreadRunnable mtr = new ImageDownloadMainThreadRunnable();
                            mtr.mDownloadJob = newThreadDownloadJob;
                            mtr.mDownload = download;
                            sHandler.post(mtr);
                            break;
                        case QueueJob.CODE_FILE_LOAD:
                            cachedImageSetter(newThreadDownloadJob);
                            break;
                        case QueueJob.CODE_KILL:
                            return;
                        default:
                            break;
                    }
                    } catch (Exception e) {
                        e.printStackTrace();
                        postEmptyResult(newThreadDownloadJob);
                    }
                    // This drops the Context reference once the job is handled. The posted
                    // runnable only reads the URL, path and cache token.
                    newThreadDownloadJob.context = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Posts an empty result for a job that failed, so its URL is released. */
    private void postEmptyResult(QueueJob job) {
        ImageDownloadMainThreadRunnable failed = new ImageDownloadMainThreadRunnable();
        failed.mDownloadJob = job;
        failed.mDownload = new DownloadResult();
        sHandler.post(failed);
    }

    private class CachedImageSetter implements Runnable {

        @Override
        public void run() {
            try {
                while (sRunHelperThreads) {
                    QueueJob newThreadDownloadJob = sSetCacheImageQueue.take();
                    try {
                        cachedImageSetter(newThreadDownloadJob);
                    } catch (Exception e) {
                        e.printStackTrace();
                        postEmptyResult(newThreadDownloadJob);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asynchronously downloads the target URL image into the specified
     * ImageView, and then Bitmap scales the downloaded image.
     *
     * @param imageView
     * @param url
     * @param defaultDrawable
     * @param durationMsec
     * @param imageOperation
     */
    private void setUrlDrawable(Context context, ImageView imageView, final String url, Drawable defaultDrawable, long durationMsec, int scaledWidth, int scaledHeight, int location, String cacheToken, ImageOperation imageOperation, ImageSetListener imageSetListener, final FileDownloadedListener fileDownloadedListener) {
        // A download-only request is signalled solely by a non-null FileDownloadedListener.
        boolean isDownloadOnly = fileDownloadedListener != null;
        cleanup(context);
        if (sImageCache == null)
            createImageCache();
        // The worker threads start lazily on the first request. A non-null array means they are
        // already running.
        sRunHelperThreads = true;

        if (sDownloader == null) {
            sDownloader = new Downloader[NUM_DOWNLOAD_THREADS];
            for (int i = 0; i < NUM_DOWNLOAD_THREADS; i++) {
                sDownloader[i] = new Downloader();
                Thread t = new Thread(sDownloader[i]);
                t.setName("Download Thread " + i);
                t.start();
            }
        }

        if (sImageSetter == null) {
            sImageSetter = new CachedImageSetter[NUM_SET_IMAGE_THREADS];
            for (int i = 0; i < NUM_SET_IMAGE_THREADS; i++) {
                sImageSetter[i] = new CachedImageSetter();
                Thread t = new Thread(sImageSetter[i]);
                t.setName("Image Set Thread " + i);
                t.start();
            }
        }

        // The view's earlier request is cleared first, even when the new URL turns out to be
        // invalid and the method returns below.
        removeImage(imageView);

        // disallow invalid urls
        if (isNullOrEmpty(url)) {
            return;
        }

        // Check if we've already downloaded this bitmap
        final String cacheKey = createCacheKey(url, cacheToken);
        // A memory hit is applied synchronously on the calling thread, which must be the main
        // thread because it touches the view. A Movie on a plain ImageView is not set, but the
        // listener is still called.
        DownloadResult cachedValue = sImageCache.get(cacheKey);
        if (cachedValue != null) {
            if (cachedValue.result instanceof Bitmap) {
                imageView.setImageBitmap((Bitmap)cachedValue.result);
            }
            else if (cachedValue.result instanceof Movie) {
                if (imageView instanceof ImageViewEx) {
                    ((ImageViewEx)imageView).setMovieSource((Movie)cachedValue.result);
                }
            }
            if (imageSetListener != null) {
                imageSetListener.onImageSet(cachedValue);
            }
        }
        else {

            String filename = getFilenameForUrl(url);
            File f = null;
            // Location codes are 2 for the app files directory, 0 for an "Avocado.io" folder on
            // external storage, and 1 for the external cache directory. Any other value leaves f
            // null.
            if (location == 2) {
                f = context.getFileStreamPath(filename);
            }
            else if(location == 0) {
                final File baseDirectory = Environment.getExternalStorageDirectory();
                final File avocadoDirectory = new File(baseDirectory, "Avocado.io");
                if (!avocadoDirectory.exists()) {
                    avocadoDirectory.mkdir();
                }
                f = new File(avocadoDirectory, filename);
            } else if (location == 1) {
                final File baseDirectory = context.getExternalCacheDir();
                f = new File(baseDirectory, filename);
            }


            // The view is registered as waiting before any job is queued, so a worker thread
            // already sees it when the job runs.
            mViewPendingUrl.put(imageView, url);

            // register this view as waiting on the url
            Set<ImageView> viewsWaitingForUrl = mUrlToPendingViews.get(url);
            if (viewsWaitingForUrl == null) {
                viewsWaitingForUrl = Collections.synchronizedSet(new HashSet<ImageView>());
                mUrlToPendingViews.put(url, viewsWaitingForUrl);
            }
            viewsWaitingForUrl.add(imageView);

            // A per-view entry is kept only when there is something to run for that view.
            // Otherwise the main thread just sets the image.
            if (imageOperation != null || imageSetListener != null || isDownloadOnly) {
                QueueJob viewOperation =new QueueJob();
                viewOperation.imageOperation = imageOperation;
                viewOperation.imageSetListener = imageSetListener;
                viewOperation.fileDownloadedListener = fileDownloadedListener;
                viewOperation.isDownloadOnly = isDownloadOnly;
                mImageToOperations.put(imageView, viewOperation);
            }

            // If the URL is already in flight, the view has only been added to the waiting set
            // above, and the running fetch will deliver to it as well.
            if (!mFetchingUrls.contains(url)) {
                mFetchingUrls.add(url);
                // Integer.MAX_VALUE means the file never expires. Otherwise it is fresh for
                // durationMsec after its last modification. For example, with three days
                // (259,200,000 ms), a file written at T is reused until T + 259,200,000.
                if (f.exists()
                        && (durationMsec == Integer.MAX_VALUE || System.currentTimeMillis()
                        < f.lastModified() + durationMsec)) {
                    try {
                        // file is cached, just load it
                        if (isDownloadOnly) {
                            // A fresh file needs no work for a download-only request, so the
                            // listener is called at once on the calling thread.
                            mFetchingUrls.remove(url);
                            if (fileDownloadedListener != null) {
                                fileDownloadedListener.onFileDownloaded(url, f.getAbsolutePath());
                            }
                        }
                        else {
                            QueueJob dj = new QueueJob();
                            dj.code = QueueJob.CODE_FILE_LOAD;
                            dj.context = context;

                            dj.filename = null;
                            dj.filenameAbsolutePath = f.getAbsolutePath();
                            dj.url = url;
                            dj.cacheToken = cacheToken;
                            dj.scaledWidth = scaledWidth;
                            dj.scaledHeight = scaledHeight;


                            try {
                                // image setter busy and download threads idle: let a download thread load it
                                if (!sSetCacheImageQueue.isEmpty() && sDownloadQueue.isEmpty()) {
                                    // This waits at most 50 ms for room in the download queue
                                    // before falling back to the image-set queue.
                                    if (!sDownloadQueue.offerFirst(dj, 50, TimeUnit.MILLISECONDS)) {
                                        if (!sSetCacheImageQueue.offerFirst(dj)) {
                                            Log.i(LOG_TAG, "Tried adding an element to the image queue, but it's full!");
                                            // When the queue is full, the oldest half of the jobs
                                            // is dropped and the offer is retried. The URL is
                                            // marked again in case a dropped job carried the same
                                            // URL and removed it from mFetchingUrls.
                                            clearBottomEndOfDeque(sSetCacheImageQueue);
                                            mFetchingUrls.add(url);
                                            sSetCacheImageQueue.offerFirst(dj);
                                        }
                                    }
                                } else {
                                    if (!sSetCacheImageQueue.offerFirst(dj)) {
                                        Log.i(LOG_TAG, "Tried adding an element to the image queue, but it's full!");
                                        clearBottomEndOfDeque(sSetCacheImageQueue);
                                        mFetchingUrls.add(url);
                                        sSetCacheImageQueue.offerFirst(dj);
                                    }
                                }
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        QueueJob dj = new QueueJob();
                        dj.code = QueueJob.CODE_DOWNLOAD;
                        dj.context = context;
                        dj.filename = filename;
                        dj.filenameAbsolutePath = f.getAbsolutePath();
                        dj.url = url;
                        dj.cacheToken = cacheToken;
                        dj.scaledWidth = scaledWidth;
                        dj.scaledHeight = scaledHeight;

                        try {
                            // New jobs go to the head of the deque. When it is full, jobs are
                            // dropped from the tail, so the longest-waiting requests are discarded
                            // first. The queue holds at most 20 jobs.
                            if(!sDownloadQueue.offerFirst(dj)) {
                                Log.i(LOG_TAG, "Tried to add an image to the download thread pool, but it's full!");
                                clearBottomEndOfDeque(sDownloadQueue);
                                mFetchingUrls.add(url); // Only once the object are added will this be considered a valid url.
                                sDownloadQueue.offerFirst(dj);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            else {
                Log.i(LOG_TAG, "NOT adding image to download queue because it's already there");
            }
        }
    }

    private void clearBottomEndOfDeque(BlockingDeque<QueueJob> deque) {
        final int queueSize = deque.size();

        // Half is rounded down. A full queue of 20 loses 10 jobs, but a queue of 1 loses none, so
        // the retried offer can still fail.
        for (int i = 0; i < queueSize / 2; i++) {
            try {
                // drop the oldest half of the jobs so their urls can be requested again
                QueueJob qj = deque.removeLast();
                if (qj != null && qj.url != null) {
                    mFetchingUrls.remove(qj.url);
                }
            } catch (Exception e) {

            }
        }
    }

    public String getCachedFilenameFromUrl(String url, int location) {
        String filename = getFilenameForUrl(url);
        return filename;
    }

    /** removes all pending image requests. useful for canceling all requests on a listview that was scrolled */
    public void stopDownloads() {
        // This clears the bookkeeping, the queued jobs and the memory cache. A job already running
        // still finishes, but its result finds no waiting views.
        mViewPendingUrl.clear();
        mUrlToPendingViews.clear();
        mFetchingUrls.clear();

        sDownloadQueue.clear();
        sSetCacheImageQueue.clear();
        if (sImageCache != null)
            sImageCache.evictAll();
    }

    private void stopDownloadThreads() {
        sDownloadQueue.clear();
        sSetCacheImageQueue.clear();
    }

    public void clearImageCache() {
        if (sImageCache != null)
            sImageCache.evictAll();
        System.gc();
    }

    public static boolean doesFileExist(Context context, String url, int location) {
        String filename = getFilenameForUrl(url);
        File f = null;
        if (location == 2) {
            f = context.getFileStreamPath(filename);
        }
        else if (location == 0) {
            f = getExternalFileLocation(filename);
        }
        else if (location == 1) {
            f = getExternalCacheFileLocation(context, filename);
        }
        // An unknown location code reports false.
        return f == null ? false : f.exists();
    }

    public static File getExternalFileLocation(String filename) {
        final File baseDirectory = Environment.getExternalStorageDirectory();
        final File avocadoDirectory = new File(baseDirectory, "Avocado.io");
        return new File(avocadoDirectory, filename);
    }

    public static File getExternalCacheFileLocation(Context context, String filename) {
        final File baseDirectory = context.getExternalCacheDir();
        return new File(baseDirectory, filename);
    }
}
