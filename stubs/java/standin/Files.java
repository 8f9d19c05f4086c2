/*
 * Stand-in for the app's web service (the real one cannot be had): the uploaded-file store. Files
 * are kept in memory and served back at <base>files/<id> (and <base>files/<id>/<size> for images,
 * scaled on first request). Image sizes are read with ImageIO, video sizes from the MP4 track
 * header; a video's thumbnail is a plain image of the video's shape.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

final class Files {

	/** Longest side in pixels of each served image size. */
	static final Map<String, Integer> SIZES = new LinkedHashMap<String, Integer>();

	static {
		SIZES.put("tiny", 64);
		SIZES.put("small", 200);
		SIZES.put("medium", 640);
		SIZES.put("large", 1280);
	}

	static final class Stored {
		final String id;
		final byte[] data;
		final String contentType;
		final int width;
		final int height;
		final int rotate;
		final Map<String, byte[]> scaled = new ConcurrentHashMap<String, byte[]>();

		Stored(String id, byte[] data, String contentType, int width, int height, int rotate) {
			this.id = id;
			this.data = data;
			this.contentType = contentType;
			this.width = width;
			this.height = height;
			this.rotate = rotate;
		}

		boolean isImage() {
			return contentType.startsWith("image/");
		}

		String format() {
			int slash = contentType.indexOf('/');
			return slash >= 0 ? contentType.substring(slash + 1) : contentType;
		}
	}

	private static final SecureRandom RANDOM = new SecureRandom();
	private final Map<String, Stored> files = new ConcurrentHashMap<String, Stored>();
	private final String baseUrl;

	Files(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	static String newId(int length) {
		String alphabet = "abcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder sb = new StringBuilder(length);
		sb.append(alphabet.charAt(RANDOM.nextInt(26)));
		while (sb.length() < length) {
			sb.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
		}
		return sb.toString();
	}

	/** Stores an upload; the content type falls back to what the bytes look like. */
	Stored store(byte[] data, String contentType) {
		String type = contentType;
		if (type == null || type.isEmpty() || type.equals("application/octet-stream")) {
			type = sniff(data);
		}
		if (type.equals("image/jpg")) {
			type = "image/jpeg";
		}
		int w = 0;
		int h = 0;
		int rotate = 0;
		if (type.startsWith("image/")) {
			BufferedImage img = decode(data);
			if (img != null) {
				w = img.getWidth();
				h = img.getHeight();
			}
		} else if (type.startsWith("video/")) {
			int[] info = mp4Size(data);
			w = info[0];
			h = info[1];
			rotate = info[2];
		}
		Stored s = new Stored(newId(16), data, type, w, h, rotate);
		files.put(s.id, s);
		return s;
	}

	Stored get(String id) {
		return id == null ? null : files.get(id);
	}

	String url(Stored s) {
		return baseUrl + "files/" + s.id;
	}

	String url(Stored s, String size) {
		return baseUrl + "files/" + s.id + "/" + size;
	}

	/** URLs of every served size of an image, plus "fullsize" for the file as uploaded. */
	Map<String, Object> imageUrls(Stored s) {
		Map<String, Object> urls = new LinkedHashMap<String, Object>();
		for (String size : SIZES.keySet()) {
			urls.put(size, url(s, size));
		}
		urls.put("fullsize", url(s));
		return urls;
	}

	/** Makes a plain image with the given shape, used as a video's thumbnail. */
	Stored placeholderImage(int width, int height) {
		int w = width > 0 ? width : 320;
		int h = height > 0 ? height : 240;
		double scale = Math.min(1.0, 640.0 / Math.max(w, h));
		BufferedImage img = new BufferedImage(Math.max(1, (int) (w * scale)), Math.max(1, (int) (h * scale)),
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0x55, 0x6b, 0x2f));
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.setColor(Color.WHITE);
		int cx = img.getWidth() / 2;
		int cy = img.getHeight() / 2;
		int r = Math.max(4, Math.min(img.getWidth(), img.getHeight()) / 6);
		g.fillPolygon(new int[] { cx - r / 2, cx - r / 2, cx + r }, new int[] { cy - r, cy + r, cy }, 3);
		g.dispose();
		return store(encodeJpeg(img), "image/jpeg");
	}

	/** The bytes to serve for a file and size, or null when there is no such file. */
	Http.Response serve(String id, String size) {
		Stored s = files.get(id);
		if (s == null) {
			return null;
		}
		if (size == null || !s.isImage() || !SIZES.containsKey(size)) {
			return new Http.Response(200, s.contentType, s.data);
		}
		byte[] scaled = s.scaled.computeIfAbsent(size, k -> scale(s, SIZES.get(k)));
		return new Http.Response(200, scaled == s.data ? s.contentType : "image/jpeg", scaled);
	}

	private static byte[] scale(Stored s, int maxSide) {
		BufferedImage img = decode(s.data);
		if (img == null || Math.max(img.getWidth(), img.getHeight()) <= maxSide) {
			return s.data;
		}
		double f = (double) maxSide / Math.max(img.getWidth(), img.getHeight());
		int w = Math.max(1, (int) Math.round(img.getWidth() * f));
		int h = Math.max(1, (int) Math.round(img.getHeight() * f));
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(img, 0, 0, w, h, Color.WHITE, null);
		g.dispose();
		return encodeJpeg(out);
	}

	private static BufferedImage decode(byte[] data) {
		try {
			return ImageIO.read(new ByteArrayInputStream(data));
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	private static byte[] encodeJpeg(BufferedImage img) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "jpg", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String sniff(byte[] d) {
		if (d.length > 3 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8) {
			return "image/jpeg";
		}
		if (d.length > 8 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') {
			return "image/png";
		}
		if (d.length > 6 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') {
			return "image/gif";
		}
		if (d.length > 12 && d[4] == 'f' && d[5] == 't' && d[6] == 'y' && d[7] == 'p') {
			return "video/mp4";
		}
		return "application/octet-stream";
	}

	/**
	 * Width, height and rotation of the first video track of an MP4 file, read from its "tkhd"
	 * box; zeros when there is none.
	 */
	static int[] mp4Size(byte[] d) {
		for (int i = 4; i + 84 < d.length; i++) {
			if (d[i] == 't' && d[i + 1] == 'k' && d[i + 2] == 'h' && d[i + 3] == 'd') {
				int box = i - 4;
				int version = d[i + 4] & 0xff;
				int matrix = box + 8 + 4 + (version == 1 ? 32 : 20) + 8 + 2 + 2 + 2 + 2;
				int sizeAt = matrix + 36;
				if (sizeAt + 8 > d.length) {
					break;
				}
				int w = readInt(d, sizeAt) >>> 16;
				int h = readInt(d, sizeAt + 4) >>> 16;
				if (w == 0 || h == 0) {
					continue; // an audio track: look on for the video one
				}
				int a = readInt(d, matrix);
				int b = readInt(d, matrix + 4);
				int rotate = 0;
				if (a == 0 && b > 0) {
					rotate = 90;
				} else if (a < 0 && b == 0) {
					rotate = 180;
				} else if (a == 0 && b < 0) {
					rotate = 270;
				}
				return new int[] { w, h, rotate };
			}
		}
		return new int[] { 0, 0, 0 };
	}

	private static int readInt(byte[] d, int at) {
		return ((d[at] & 0xff) << 24) | ((d[at + 1] & 0xff) << 16) | ((d[at + 2] & 0xff) << 8) | (d[at + 3] & 0xff);
	}
}
