/*
 * Static helpers for network checks, files and screen capture. SavePixels reads a screen rectangle
 * from GL into a bitmap with the top row first, and SavePNG and the write helpers store bitmaps as
 * PNG files inside the app or in the external folder. Cutting first runs polygonBounds to get a
 * clipped pixel rectangle and boundsPixels to blank pixels according to pointInPolygon.
 * CropSelected then punches the shape out of the screen, while getCroppedSelected returns just the
 * shape as a CroppedImage.
 */
package com.alleza.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;

public class Utils {

	/**
	 * A shared counter, so names made in the same millisecond still differ.
	 */
	private static final AtomicInteger imageNumber = new AtomicInteger();

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives false rather than an exception.
		return info != null && info.isConnected();
	}

	public static Float[] floatToObject(float[] values) {
		Float[] objects = new Float[values.length];
		for (int i = 0; i < values.length; i++) {
			// Autoboxes each value; the result keeps the same length and order.
			objects[i] = values[i];
		}
		return objects;
	}

	/**
	 * False outside the given bounds; inside them, the even-odd rule: a ray from the point crosses
	 * the polygon's edges an odd number of times.
	 */
	public static boolean pointInPolygon(int polySides, float x, float y, float[] polyX, float[] polyY, float Xmin,
			float Xmax, float Ymin, float Ymax) {
		// A quick reject before the loop over the edges.
		if (x < Xmin || x > Xmax || y < Ymin || y > Ymax) {
			return false;
		}
		boolean inside = false;
		// j trails i, so each pass tests the edge from vertex j to vertex i, starting with the
		// closing edge from the last vertex to the first.
		for (int i = 0, j = polySides - 1; i < polySides; j = i++) {
			// The first test asks whether the edge straddles the horizontal line through y, which
			// also guarantees polyY[j] != polyY[i], so the division is never by zero; the second
			// asks whether the crossing lies to the right of x. For the square 0..10 and the point
			// (5,5), the edges at x=0 and x=10 straddle y=5, only the crossing at 10 is right of
			// 5, so there is one toggle and the point is inside.
			if ((polyY[i] > y) != (polyY[j] > y)
					&& x < (polyX[j] - polyX[i]) * (y - polyY[i]) / (polyY[j] - polyY[i]) + polyX[i]) {
				inside = !inside;
			}
		}
		return inside;
	}

	public static Bitmap getRotatedImg(Bitmap bitmap, float degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// The output is resized to fit the rotation, so 90 degrees turns a 100x50 bitmap into
		// 50x100; true asks for filtered sampling.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	public static String getNewImageName() {
		// For example, image_<millis>_3.png for the third name made in this process.
		return "image_" + System.currentTimeMillis() + "_" + imageNumber.incrementAndGet() + ".png";
	}

	/** The folder outside the app that holds shared, saved and downloaded images. */
	public static File getExternalFolder() {
		// Not created here; the write helpers make any missing folders.
		return new File(Environment.getExternalStorageDirectory(), "imagefactory");
	}

	/** The pixels of the given screen area as an ARGB bitmap, top row first. */
	public static Bitmap SavePixels(int x, int y, int w, int h, GL10 gl) {
		// Four bytes per pixel, so a 2x2 area needs 16 bytes.
		ByteBuffer buffer = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
		// x and y are GL window coordinates, measured from the bottom-left.
		gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);
		int[] pixels = new int[w * h];
		// GL's rows start at the bottom, the bitmap's at the top.
		for (int row = 0; row < h; row++) {
			for (int col = 0; col < w; col++) {
				int i = (row * w + col) * 4;
				int r = buffer.get(i) & 0xff;
				int g = buffer.get(i + 1) & 0xff;
				int b = buffer.get(i + 2) & 0xff;
				int a = buffer.get(i + 3) & 0xff;
				// GL gives separate R, G, B and A bytes, and Android wants one ARGB int. The row
				// flip means that with h=3, GL row 0 (the bottom) lands in bitmap row 2.
				pixels[(h - 1 - row) * w + col] = (a << 24) | (r << 16) | (g << 8) | b;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/** Saves the screen area as a PNG named name, outside the app when external, else in its files. */
	public static void SavePNG(final Context context, int x, int y, int w, int h, String name, GL10 gl,
			boolean external) {
		// external picks the shared folder; otherwise the app's private files are used.
		File folder = external ? getExternalFolder() : context.getFilesDir();
		if (writePNG(new File(folder, name), SavePixels(x, y, w, h, gl))) {
			// Posting to the main looper lets the toast show even when the save runs on the GL
			// thread; nothing is shown on failure.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, context.getString(R.string.image_saved_successfully), Toast.LENGTH_SHORT)
							.show();
				}
			});
		}
	}

	public static void saveBitmapPNGInternal(String relPath, Bitmap bitmap, Context context) {
		// relPath may include folders, such as AutoSave/temp.png; writePNG creates them.
		writePNG(new File(context.getFilesDir(), relPath), bitmap);
	}

	private static boolean writePNG(File file, Bitmap bitmap) {
		// The parent is never null here because every caller builds the file inside a folder, and
		// mkdirs does nothing when the folder already exists.
		file.getParentFile().mkdirs();
		try {
			FileOutputStream fos = new FileOutputStream(file);
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
			return true;
		} catch (IOException e) {
			Log.e("Utils", "saving " + file + " failed", e);
			return false;
		}
	}

	/** Writes a downloaded image under the external folder, at '.' + relPath. */
	public static void saveBitmapPNGExternal(String relPath, byte[] data) {
		// The dot goes on the first path element, so relPath a/b.png becomes .a/b.png.
		File file = new File(getExternalFolder(), "." + relPath);
		file.getParentFile().mkdirs();
		try {
			FileOutputStream fos = new FileOutputStream(file);
			// The bytes are written as given, with no decoding or checking.
			fos.write(data);
			fos.close();
		} catch (IOException e) {
			Log.e("Utils", "saving " + file + " failed", e);
		}
	}

	/** How many files the external folder holds at relPath; 0 when none. */
	public static int isCategoryDownloaded(String relPath, Context context) {
		// listFiles returns null when the folder is missing or unreadable, and that counts as 0.
		File[] files = new File(getExternalFolder(), relPath).listFiles();
		return files == null ? 0 : files.length;
	}

	/** The screen with the polygon's inside made transparent: cut the polygon area out of the screen. */
	public static Bitmap CropSelected(int n, float[] xs, float[] ys, int x, int y, int w, int h, GL10 gl) {
		Bitmap screen = SavePixels(x, y, w, h, gl);
		int[] bounds = polygonBounds(n, xs, ys, w, h);
		// Null bounds mean the polygon misses the screen, and the capture is then returned whole.
		if (bounds != null) {
			int bw = bounds[1] - bounds[0];
			// Only the bounds rectangle is rewritten; for example, bounds {10,40,5,25} is a 30x20
			// block placed at (10,5).
			screen.setPixels(boundsPixels(screen, n, xs, ys, bounds, true), 0, bw, bounds[0], bounds[2], bw,
					bounds[3] - bounds[2]);
		}
		return screen;
	}

	/**
	 * The pixels inside the polygon, the rest transparent, cropped to the polygon's bounds; null
	 * when those bounds, clipped to the screen, are empty or miss the image's bounding box.
	 */
	public static CroppedImage getCroppedSelected(int n, float[] xs, float[] ys, Image image, int x, int y, int w,
			int h, GL10 gl) {
		int[] bounds = polygonBounds(n, xs, ys, w, h);
		if (bounds == null) {
			return null;
		}
		BoundingBox box = image.getBoundingBoxGL();
		float[] boxX = { box.p1.x, box.p2.x, box.p3.x, box.p4.x };
		float[] boxY = { box.p1.y, box.p2.y, box.p3.y, box.p4.y };
		// A rectangle overlap test that rejects the cut when the polygon's bounds lie wholly to
		// one side of the box's extent; for example, an xmax of 20 against a box spanning x 30 to
		// 60 gives null.
		if (bounds[1] < min(boxX) || bounds[0] > max(boxX) || bounds[3] < min(boxY) || bounds[2] > max(boxY)) {
			return null;
		}
		// The screen is read only after both rejects pass, so a miss costs no pixel read.
		Bitmap screen = SavePixels(x, y, w, h, gl);
		int bw = bounds[1] - bounds[0], bh = bounds[3] - bounds[2];
		int[] pixels = boundsPixels(screen, n, xs, ys, bounds, false);
		CroppedImage cropped = new CroppedImage();
		cropped.image = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
		cropped.image.setPixels(pixels, 0, bw, 0, 0, bw, bh);
		// Keeps the source rectangle, in screen pixels, alongside the bitmap.
		cropped.Xmin = bounds[0];
		cropped.Xmax = bounds[1];
		cropped.Ymin = bounds[2];
		cropped.Ymax = bounds[3];
		return cropped;
	}

	/** The screen's pixels within bounds, made transparent inside the polygon when clearInside, else outside it. */
	private static int[] boundsPixels(Bitmap screen, int n, float[] xs, float[] ys, int[] bounds, boolean clearInside) {
		int bw = bounds[1] - bounds[0], bh = bounds[3] - bounds[2];
		int[] pixels = new int[bw * bh];
		// Copies just the bounds rectangle from the screen, with a row stride of bw.
		screen.getPixels(pixels, 0, bw, bounds[0], bounds[2], bw, bh);
		for (int j = 0; j < bh; j++) {
			for (int i = 0; i < bw; i++) {
				// Each pixel is tested at its top-left integer corner. pointInPolygon is true
				// inside, so with clearInside true the inside pixels go transparent, and with
				// false the outside ones do.
				if (pointInPolygon(n, bounds[0] + i, bounds[2] + j, xs, ys, bounds[0], bounds[1], bounds[2],
						bounds[3]) == clearInside) {
					// 0 is a fully transparent ARGB pixel.
					pixels[j * bw + i] = 0;
				}
			}
		}
		return pixels;
	}

	/** The polygon's bounds in whole pixels, clipped to a w x h screen: {xmin, xmax, ymin, ymax}, or null when empty. */
	private static int[] polygonBounds(int n, float[] xs, float[] ys, int w, int h) {
		// Rounding outward takes in partly covered pixels, and clipping keeps the rectangle on
		// screen; for example, xs from 10.4 to 50.6 with w 40 give xmin 10 and xmax 40. min and
		// max run over the whole arrays, not only the first n entries.
		int xmin = Math.max(0, (int) Math.floor(min(xs)));
		int xmax = Math.min(w, (int) Math.ceil(max(xs)));
		int ymin = Math.max(0, (int) Math.floor(min(ys)));
		int ymax = Math.min(h, (int) Math.ceil(max(ys)));
		// An n of 0, or a polygon lying wholly off one side of the screen, gives an empty range
		// and null.
		if (n == 0 || xmax <= xmin || ymax <= ymin) {
			return null;
		}
		return new int[] { xmin, xmax, ymin, ymax };
	}

	private static float min(float[] values) {
		// An empty array gives Float.MAX_VALUE here and -Float.MAX_VALUE from max, which
		// polygonBounds turns into an empty range.
		float m = Float.MAX_VALUE;
		for (float v : values) {
			m = Math.min(m, v);
		}
		return m;
	}

	private static float max(float[] values) {
		// -Float.MAX_VALUE is used rather than Float.MIN_VALUE, which is the smallest positive
		// float.
		float m = -Float.MAX_VALUE;
		for (float v : values) {
			m = Math.max(m, v);
		}
		return m;
	}
}
