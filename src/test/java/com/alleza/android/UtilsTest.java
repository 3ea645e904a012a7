package com.alleza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	// an L: the square 0..40 with its top-right quarter 20..40 x 0..20 missing
	static final float[] L_X = { 0, 20, 20, 40, 40, 0 };
	static final float[] L_Y = { 0, 0, 20, 20, 40, 40 };
	// a triangle inside the top half of the screen
	static final float[] TRI_X = { 10, 50, 10 };
	static final float[] TRI_Y = { 10, 10, 40 };

	@Test
	public void pointInPolygonUsesBoundsThenTheEvenOddRule() {
		// The last four arguments bound x and then y. (10, 30) lies in the L's lower bar; (30, 10)
		// lies in the notch, where a ray crosses the outline an even number of times.
		assertTrue(Utils.pointInPolygon(6, 10, 30, L_X, L_Y, 0, 40, 0, 40));
		assertFalse("in the notch", Utils.pointInPolygon(6, 30, 10, L_X, L_Y, 0, 40, 0, 40));
		// A y range of 35..40 excludes y = 30, so the point is rejected before the polygon is
		// tested.
		assertFalse("outside the given bounds", Utils.pointInPolygon(6, 10, 30, L_X, L_Y, 0, 40, 35, 40));
	}

	@Test
	public void cropSelectedCutsThePolygonOutOfTheScreen() {
		GL10 gl = new AppHarness.HalfRed().gl();
		// (15, 15) lies inside the triangle and comes back transparent. (45, 35) lies past the
		// edge from (50, 10) to (10, 40), which at x = 45 sits at y = 13.75, so it keeps the
		// screen's blue.
		Bitmap screen = Utils.CropSelected(3, TRI_X, TRI_Y, 0, 0, 100, 100, gl);
		assertEquals(100, screen.getWidth());
		assertEquals(0, Color.alpha(screen.getPixel(15, 15)));
		assertEquals(Color.BLUE, screen.getPixel(45, 35));
		assertEquals("the screen's bottom rows are GL's first", Color.RED, screen.getPixel(15, 80));
	}

	@Test
	public void getCroppedSelectedKeepsTheInsideWithinTheBounds() {
		GL10 gl = new AppHarness.HalfRed().gl();
		Image image = layerAt(gl, 30, 30);
		// The layer spans 10..50 on both axes and the triangle's bounds are x 10..50 and y 10..40,
		// giving a 40 x 30 cut. Unlike CropSelected this keeps the inside: pixel (5, 5) is screen
		// (15, 15), in the triangle, and stays blue.
		CroppedImage cut = Utils.getCroppedSelected(3, TRI_X, TRI_Y, image, 0, 0, 100, 100, gl);
		assertEquals(10, cut.Xmin, 0);
		assertEquals(50, cut.Xmax, 0);
		assertEquals(10, cut.Ymin, 0);
		assertEquals(40, cut.Ymax, 0);
		assertEquals(40, cut.image.getWidth());
		assertEquals(30, cut.image.getHeight());
		assertEquals(Color.BLUE, cut.image.getPixel(5, 5));
		assertEquals(0, Color.alpha(cut.image.getPixel(35, 25)));
	}

	@Test
	public void getCroppedSelectedIsNullWhenNothingCanBeCut() {
		GL10 gl = new AppHarness.HalfRed().gl();
		Image image = layerAt(gl, 30, 30);
		// x 70..95 lies wholly right of the layer's 10..50, and the next triangle lies wholly left
		// of x = 0.
		float[] farX = { 70, 95, 70 };
		assertNull("misses the image", Utils.getCroppedSelected(3, farX, TRI_Y, image, 0, 0, 100, 100, gl));
		float[] offX = { -50, -10, -50 };
		assertNull("off the screen", Utils.getCroppedSelected(3, offX, TRI_Y, image, 0, 0, 100, 100, gl));
	}

	/** A 40 x 40 layer drawn centred at x, y. */
	private static Image layerAt(GL10 gl, float x, float y) {
		Image image = new Image(gl, Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888), null, false);
		image.drawAtPoint(gl, new float[] { x, y }, 1, 0, true, -1, -1);
		return image;
	}

	@Test
	public void downloadedFilesAreCountedWhereTheyAreSaved() {
		android.content.Context context = RuntimeEnvironment.getApplication();
		// The count starts at 0 before the folder exists. The files land under ".Tree Pack", so
		// the top folder gains a leading dot; the Oaks file sits in a sibling folder and isn't
		// counted.
		assertEquals(0, Utils.isCategoryDownloaded(".Tree Pack/.Palms", context));
		Utils.saveBitmapPNGExternal("Tree Pack/.Palms/.Palm 1.png", new byte[] { 1, 2, 3 });
		Utils.saveBitmapPNGExternal("Tree Pack/.Palms/.Palm 2.png", new byte[] { 4 });
		Utils.saveBitmapPNGExternal("Tree Pack/.Oaks/.Oak 1.png", new byte[] { 5 });
		assertEquals(2, Utils.isCategoryDownloaded(".Tree Pack/.Palms", context));
		assertTrue(new File(Utils.getExternalFolder(), ".Tree Pack/.Palms/.Palm 1.png").isFile());
	}
}
