/*
 * Opens a 120 x 80 blue PNG in the Editor and checks that the renderer holds it as its only layer,
 * under key 0 and locked. The layer must sit centred on the display to within half a pixel, with a
 * GL bounding box of the picture's own size. resetSession runs before the harness is built so
 * statics from other tests in the JVM don't carry over, and close runs in finally even when an
 * assertion fails.
 */
package com.alleza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.Display;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void openedPictureBecomesTheLockedBackgroundLayer() throws Exception {
		File picture = AppHarness.writePicture(new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png"),
				120, 80, Color.BLUE);
		AppHarness.resetSession();
		AppHarness app = new AppHarness();
		try {
			Editor editor = app.openPicture(picture);
			assertEquals(picture.getPath(), editor.imagPath);
			OpenGlRenderer renderer = app.renderer();
			assertEquals(1, renderer.layerKeysArray.size());
			Image background = renderer.layersHash.get(0L);
			assertTrue(background.isLayerLocked);
			Display display = editor.getWindowManager().getDefaultDisplay();
			assertEquals(display.getWidth() / 2f, background.positionX, 0.5f);
			assertEquals(display.getHeight() / 2f, background.positionY, 0.5f);
			BoundingBox box = background.getBoundingBoxGL();
			assertEquals(120, box.p2.x - box.p1.x, 0.5f);
			assertEquals(80, box.p3.y - box.p1.y, 0.5f);
		} finally {
			app.close();
		}
	}
}
