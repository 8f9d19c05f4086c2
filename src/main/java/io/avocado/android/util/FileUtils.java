package io.avocado.android.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class FileUtils {

	private static String LOG_TAG = "AvocadoApp";
	private static String AvocadoDirectory = "Avocado.io";

	/**
	 * Creates a new file containing the given bytes in a new,
	 * Avocado folder
	 * 
	 * @param bytes
	 *            data from the photo
	 * @param fileNamePrefix
	 *            may want to save separate files for separate pictures
	 * @param baseDirectory
	 *            ie Environment.getExternalStorageDirectory()
	 * @return photoFile
	 */
	public static File saveBytesToFile(byte[] bytes, String fileNamePrefix,
			File baseDirectory) {

		// Check that the Avocado directory is there, and if not, then make it!
		File avocadoDir = new File(baseDirectory, AvocadoDirectory);
		// mkdir creates only the last folder, so baseDirectory must already exist. Its result is
		// not checked.
		if (!avocadoDir.exists()) {
			avocadoDir.mkdir();
		}

		// The file name gets a timestamp so every save makes a new file
		File imageFile = new File(avocadoDir, fileNamePrefix + "_"
				+ new Date().getTime() + ".jpg");

		FileOutputStream fos = null;
		try {
			imageFile.createNewFile();

			fos = new FileOutputStream(imageFile);
			fos.write(bytes);
			fos.flush();
			fos.close();
		} catch (IOException e) {
			// Failures are only logged. The File is still returned, so it may be missing or empty.
			Log.e(LOG_TAG, "Could not copy new file from bitmap.", e);
		} finally {
			closeQuietly(fos);
		}

		return imageFile;
	}

	/**
	 * Copies the content at imageUri into a new, timestamped file in the
	 * externalCache folder.
	 * 
	 * @return the new file, or null if copying failed
	 */
	public static File newExternalCachedFileFromFile(Uri imageUri,
			String filePrefix, String extension, Context context) {

		// The millisecond timestamp keeps repeated copies with the same prefix from overwriting
		// each other.
		File outputFile = new File(context.getExternalCacheDir(), filePrefix
				+ "_" + new Date().getTime() + "." + extension);

		InputStream in = null;
		OutputStream out = null;
		try {

			ContentResolver cr = context.getContentResolver();
			in = cr.openInputStream(imageUri);

			out = new FileOutputStream(outputFile);

			byte[] buf = new byte[1024];
			int len;
			// Copies in 1 KB chunks until read reports no more data.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();

			return outputFile;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
		// Any failure, including a stream that could not be opened, ends here.
		return null;
	}

	public static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ignored) {
			}
		}
	}

}
