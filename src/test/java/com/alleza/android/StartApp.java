/*
 * Launcher run through JUnit. It starts MainActivity, opens the picture given by the picture
 * property (an empty path when unset) and prints the screen reached. It then prints the surface
 * size and, for each layer key in renderer order, the layer's lock state, its rounded size and its
 * texture's source file.
 */
package com.alleza.android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Starts the app from MainActivity under Robolectric, its host here, opens the picture named by
 * -Dpicture in the Editor, draws the first frame with the GL stand-in and prints what it reached.
 * Not a test: run it with mvn test -Dtest=StartApp -Dpicture=FILE (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		File picture = new File(System.getProperty("picture", ""));
		AppHarness app = new AppHarness();
		app.startMain();
		System.out.println("screen: " + app.main.get().getClass().getSimpleName());
		Editor editor = app.openPicture(picture);
		System.out.println("screen: " + editor.getClass().getSimpleName() + " on " + editor.imagPath);
		OpenGlRenderer renderer = app.renderer();
		System.out.println("surface: " + ApplicationSession.glScreenWidth + "x" + ApplicationSession.glScreenHeight);
		// The width is p2.x - p1.x and the height p3.y - p1.y, the same corners StartTest
		// measures.
		for (long tag : renderer.layerKeysArray) {
			Image layer = renderer.layersHash.get(tag);
			BoundingBox box = layer.getBoundingBoxGL();
			System.out.println("layer " + tag + ": " + (layer.isLayerLocked ? "locked" : "unlocked") + ", "
					+ Math.round(box.p2.x - box.p1.x) + "x" + Math.round(box.p3.y - box.p1.y) + ", from "
					+ layer.boundTextureImagePath);
		}
		app.close();
	}
}
