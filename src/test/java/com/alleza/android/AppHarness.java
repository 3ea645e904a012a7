/*
 * Runs the app under Robolectric the way a user would: it builds MainActivity, answers its picture
 * picker and builds the Editor that it starts. The harness then calls the renderer's surface and
 * frame callbacks itself against the GL10 that StandInGL provides, running the main looper after
 * each frame. The main and editor controllers are kept in fields so that glView, renderer, frame,
 * touch and close reach the current Editor, and openEditor must therefore run before any of them.
 * resetSession exists because ApplicationSession's fields are static and outlive a test.
 */
package com.alleza.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.Display;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.alleza.android.gl.StandInGL;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

/** The host's part: starts the app as a user would and drives the renderer's frames with the GL stand-in. */
public class AppHarness {

	/** A surface whose lower half (GL's first rows) is red and upper half blue. */
	public static class HalfRed extends StandInGL {
		@Override
		protected void readPixels(int x, int y, int w, int h, Buffer pixels) {
			// Writes RGBA bytes at absolute offsets, so the buffer's position is unchanged and the
			// green byte keeps whatever the buffer held. The row is i / w: with w = 2 and h = 4,
			// pixels 0 to 3 (rows 0 and 1) are red and pixels 4 to 7 are blue.
			ByteBuffer b = (ByteBuffer) pixels;
			for (int i = 0; i < w * h; i++) {
				boolean red = i / w < h / 2;
				b.put(i * 4, (byte) (red ? 255 : 0)).put(i * 4 + 2, (byte) (red ? 0 : 255)).put(i * 4 + 3, (byte) 255);
			}
		}
	}

	/**
	 * The GL10 that the given StandInGL's gl() returns, shared by every frame and surface call
	 * this harness makes.
	 */
	public final GL10 gl;
	/**
	 * Null until startMain or openPicture runs; close skips it while null.
	 */
	public ActivityController<MainActivity> main;
	public ActivityController<Editor> editor;

	public AppHarness() {
		this(new StandInGL());
	}

	public AppHarness(StandInGL gl) {
		this.gl = gl.gl();
	}

	/** A picture file of one colour. */
	public static File writePicture(File file, int width, int height, int color) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		FileOutputStream out = new FileOutputStream(file);
		// The quality argument has no effect on PNG, which is lossless.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	public MainActivity startMain() {
		main = Robolectric.buildActivity(MainActivity.class).setup();
		return main.get();
	}

	/** From MainActivity: openPicture, the picker's answer, then the Editor it starts, with its surface and first frame. */
	public Editor openPicture(File picture) {
		if (main == null) {
			startMain();
		}
		// The button must start an activity for result. Its recorded intent is handed back with
		// RESULT_OK and the picture's file Uri, and the Editor that MainActivity starts in answer
		// is read as the next started activity.
		main.get().findViewById(R.id.openPicture).performClick();
		ShadowActivity shadow = shadowOf(main.get());
		Intent pick = shadow.getNextStartedActivityForResult().intent;
		shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		return openEditor(shadow.getNextStartedActivity());
	}

	public Editor openEditor(Intent intent) {
		// setup runs create, start and resume, but no GL thread draws here. The surface callbacks
		// therefore run by hand in the order a GL thread would use: created, changed with the
		// display's size, then one frame.
		editor = Robolectric.buildActivity(Editor.class, intent).setup();
		Display display = editor.get().getWindowManager().getDefaultDisplay();
		renderer().onSurfaceCreated(gl, null);
		renderer().onSurfaceChanged(gl, display.getWidth(), display.getHeight());
		frame();
		return editor.get();
	}

	public MyGLSurfaceView glView() {
		// Expects the GL view to be the first child of frameLayout; the cast fails otherwise.
		return (MyGLSurfaceView) ((FrameLayout) editor.get().findViewById(R.id.frameLayout)).getChildAt(0);
	}

	public OpenGlRenderer renderer() {
		return glView().getRenderer();
	}

	/** One frame, then what it posted to the main thread. */
	public void frame() {
		// The frame runs on the test thread. Anything the renderer posts to the main thread waits
		// in the looper until idle runs it.
		renderer().onDrawFrame(gl);
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A touch on the GL view: the action, then x, y of each pointer. */
	public void touch(int action, float... xy) {
		// Pairs of values become pointers with ids 0, 1 and so on in order; an odd last value is
		// ignored because of the integer division.
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[ids.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
		}
		// Both times are 0, precision is 1 and the remaining fields are 0, so only the action and
		// the pointers' ids and positions differ between events.
		glView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** One finger down at the first point, through the others, up at the last: a tap when given one. */
	public void drag(float... xy) {
		// Needs at least one x, y pair. With three points, the finger goes down at the first,
		// moves to the second and third, and lifts at the third, so the lift repeats the last
		// move's point.
		touch(MotionEvent.ACTION_DOWN, xy[0], xy[1]);
		for (int i = 2; i < xy.length; i += 2) {
			touch(MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
		}
		touch(MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
	}

	/** A layer as the database's result adds it: on the next frame, selected by the GL view's thread, then one more frame. */
	public Image addLayer(File picture) throws InterruptedException {
		// The renderer picks up these two requests on the next frame.
		ApplicationSession.addImagePath = picture.getPath();
		ApplicationSession.addImage = true;
		frame();
		// Polls at most 500 times, 10 ms apart (5 s in all), while IsDataBaseImageInserted stays
		// true; if the flag is already false after the frame, no wait happens.
		for (int i = 0; i < 500 && ApplicationSession.IsDataBaseImageInserted; i++) {
			Thread.sleep(10);
		}
		Thread.sleep(50);
		frame();
		// The new layer is looked up under whatever ApplicationSession.selectedLayer holds after
		// the second frame.
		return renderer().layersHash.get(ApplicationSession.selectedLayer);
	}

	/** Drops the requests, crop state and screen size that an earlier test may have left in ApplicationSession. */
	public static void resetSession() {
		// Each chained assignment gives both fields the same value.
		ApplicationSession.screenWidth = ApplicationSession.screenHeight = 0;
		ApplicationSession.isCroppingMenuOpen = ApplicationSession.isCroppingStarted = false;
		ApplicationSession.isCroppingEnable = ApplicationSession.isCropPolyDrawn = false;
		ApplicationSession.isCropTempImageAdded = ApplicationSession.isToCropTextureImageAdded = false;
		ApplicationSession.addToCropTexture = ApplicationSession.addCroppedImageToLayer = false;
		ApplicationSession.addImage = ApplicationSession.duplicateLastLayer = false;
		ApplicationSession.autoSave = ApplicationSession.IsDataBaseImageInserted = false;
	}

	public void close() {
		// The Editor is torn down before MainActivity, the reverse of the order they were built
		// in.
		if (editor != null) {
			editor.pause().stop().destroy();
		}
		if (main != null) {
			main.pause().stop().destroy();
		}
	}

}
