package io.avocado.android.imageutils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import io.avocado.android.util.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

/**
 * Bitmap helpers: decoding scaled bitmaps, cropping, saving bitmaps to files and copying files.
 */
public class BitmapUtils {

    private static final String LOG_TAG = "AvocadoApp";
    private static final String AVOCADO_DIRECTORY = "Avocado.io";

    /** Request code the image cropper result comes back with. */
    public static final int CROP_REQUEST_CODE = 10;

    /**
     * Loads a bitmap from the app's assets, or null if it cannot be read.
     */
    public static Bitmap getBitmapFromAsset(Context context, String path) {
        InputStream is = null;
        try {
            is = context.getAssets().open(path);
            return BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not load asset " + path, e);
            return null;
        } finally {
            FileUtils.closeQuietly(is);
        }
    }

    /**
     * Downloads the image at url and decodes it, or returns null if that fails.
     */
    public static Bitmap getBitmapFromUrl(String url) {
        HttpURLConnection connection = null;
        InputStream is = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(true);
            connection.connect();
            is = connection.getInputStream();
            return BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not download bitmap from " + url, e);
            return null;
        } finally {
            FileUtils.closeQuietly(is);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns a copy of the bitmap cropped to the largest centred circle; outside it is transparent.
     */
    public static Bitmap getCircleBitmap(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawOval(new RectF(0, 0, size, size), paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }

    /**
     * The largest size with the image's aspect ratio that fits within the available area.
     */
    public static Point getMaxSizeInAvailableArea(int imageWidth, int imageHeight, int availableWidth, int availableHeight) {
        if (imageWidth <= 0 || imageHeight <= 0) {
            return new Point(availableWidth, availableHeight);
        }
        float scale = Math.min((float) availableWidth / imageWidth, (float) availableHeight / imageHeight);
        return new Point(Math.round(imageWidth * scale), Math.round(imageHeight * scale));
    }

    /**
     * Writes the bitmap as a PNG into the app's cache folder and returns the file, or null if it
     * could not be written.
     */
    public static File getNewCacheFileFromBitmap(Bitmap bmp, String fileName, Context context) {
        return writeBitmapToFile(bmp, new File(context.getCacheDir(), safeFileName(fileName) + ".png"));
    }

    /**
     * Writes the bitmap as a PNG into the app's external cache folder (readable by other apps) and
     * returns the file, or null if it could not be written.
     */
    public static File getNewExternalFileFromBitmap(Bitmap bmp, String fileName, Context context) {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return writeBitmapToFile(bmp, new File(dir, safeFileName(fileName) + ".png"));
    }

    /**
     * Copies the file into a timestamped file in the Avocado folder of the given directory.
     *
     * @return the path of the copy, or null if copying failed
     */
    public static String copyFileToDirectory(File file, File directory, String extension) {
        try {
            return copyStreamToDirectory(new FileInputStream(file), directory, extension);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not copy " + file + " to " + directory, e);
            return null;
        }
    }

    /**
     * Copies the open file into a timestamped file in the Avocado folder of the given directory.
     *
     * @return the path of the copy, or null if copying failed
     */
    public static String copyFileToDirectory(FileDescriptor fd, File directory, String extension) {
        try {
            return copyStreamToDirectory(new FileInputStream(fd), directory, extension);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not copy file descriptor to " + directory, e);
            return null;
        }
    }

    /**
     * Decodes the file at path, subsampled so it is no wider than the device and no larger than
     * the requested size (a size of 0 or less means no limit on that side).
     */
    public static Bitmap getScaledBitmapFromPath(String path, int deviceWidth, int scaledWidth, int scaledHeight) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        int maxWidth = scaledWidth > 0 ? Math.min(scaledWidth, deviceWidth > 0 ? deviceWidth : scaledWidth) : deviceWidth;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = getSampleSize(bounds.outWidth, bounds.outHeight, maxWidth, scaledHeight);
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Decodes the stream, subsampled to about the requested size (0 or less: no limit; the screen
     * width bounds the width when no width is asked for).
     */
    public static Bitmap getScaledBitmapFromStream(InputStream is, Context context, int scaledWidth, int scaledHeight) {
        try {
            byte[] bytes = readFully(is);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);

            int maxWidth = scaledWidth;
            if (maxWidth <= 0 && context != null) {
                maxWidth = context.getResources().getDisplayMetrics().widthPixels;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = getSampleSize(bounds.outWidth, bounds.outHeight, maxWidth, scaledHeight);
            return BitmapFactory.decodeStream(new ByteArrayInputStream(bytes), null, options);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not read bitmap stream", e);
            return null;
        }
    }

    /**
     * Decodes the image at uri, subsampled to about the requested size, or null if it can't be read.
     */
    public static Bitmap getScaledBitmapFromUri(Uri uri, ContentResolver resolver, int maxWidth, int maxHeight) {
        InputStream is = null;
        try {
            is = resolver.openInputStream(uri);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, bounds);
            FileUtils.closeQuietly(is);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = getSampleSize(bounds.outWidth, bounds.outHeight, maxWidth, maxHeight);
            is = resolver.openInputStream(uri);
            return BitmapFactory.decodeStream(is, null, options);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not read bitmap from " + uri, e);
            return null;
        } finally {
            FileUtils.closeQuietly(is);
        }
    }

    /**
     * Scales the bitmap to cover width x height and crops the centre to exactly that size.
     */
    public static Bitmap scaleCenterCrop(Bitmap source, int width, int height) {
        if (source == null || width <= 0 || height <= 0) {
            return source;
        }
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        float scale = Math.max((float) width / sourceWidth, (float) height / sourceHeight);
        float scaledWidth = scale * sourceWidth;
        float scaledHeight = scale * sourceHeight;
        float left = (width - scaledWidth) / 2;
        float top = (height - scaledHeight) / 2;
        RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

        Bitmap dest = Bitmap.createBitmap(width, height, source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dest);
        canvas.drawBitmap(source, null, targetRect, new Paint(Paint.FILTER_BITMAP_FLAG));
        return dest;
    }

    /**
     * Shows the downloaded image in the view, centre-cropped to width x height.
     */
    public static void setCroppedBitmapToImageView(ImageView imageView, BitmapDrawable drawable, int width, int height) {
        if (drawable == null || drawable.getBitmap() == null) {
            return;
        }
        imageView.setImageBitmap(scaleCenterCrop(drawable.getBitmap(), width, height));
    }

    /**
     * Opens the system image cropper on uri, asking for a width x height bitmap back in the
     * "data" extra; the result arrives in onActivityResult with request code 10.
     */
    public static void startImageCropper(Activity activity, Uri uri, int width, int height) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", width);
        intent.putExtra("aspectY", height);
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", true);
        try {
            activity.startActivityForResult(intent, CROP_REQUEST_CODE);
        } catch (android.content.ActivityNotFoundException e) {
            Log.e(LOG_TAG, "No image cropper available", e);
        }
    }

    private static int getSampleSize(int width, int height, int maxWidth, int maxHeight) {
        int sampleSize = 1;
        if (width <= 0 || height <= 0) {
            return sampleSize;
        }
        while ((maxWidth > 0 && width / (sampleSize * 2) >= maxWidth)
                || (maxHeight > 0 && height / (sampleSize * 2) >= maxHeight)) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    private static File writeBitmapToFile(Bitmap bmp, File file) {
        if (bmp == null) {
            return null;
        }
        OutputStream out = null;
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            return file;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not write bitmap to " + file, e);
            return null;
        } finally {
            FileUtils.closeQuietly(out);
        }
    }

    private static String copyStreamToDirectory(InputStream in, File directory, String extension) throws IOException {
        File avocadoDir = new File(directory, AVOCADO_DIRECTORY);
        if (!avocadoDir.exists()) {
            avocadoDir.mkdirs();
        }
        File outFile = new File(avocadoDir, "avocado_" + new Date().getTime() + "." + extension);
        OutputStream out = null;
        try {
            out = new FileOutputStream(outFile);
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            FileUtils.closeQuietly(in);
            FileUtils.closeQuietly(out);
        }
        return outFile.getAbsolutePath();
    }

    private static byte[] readFully(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int len;
        while ((len = is.read(buf)) > 0) {
            bos.write(buf, 0, len);
        }
        return bos.toByteArray();
    }

    private static String safeFileName(String name) {
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
