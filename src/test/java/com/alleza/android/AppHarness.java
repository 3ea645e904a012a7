package com.alleza.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.Display;
import android.widget.FrameLayout;

import com.alleza.android.gl.StandInGL;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.microedition.khronos.opengles.GL10;

/** The host's part: starts the app as a user would and drives the renderer's frames with the GL stand-in. */
public class AppHarness {

	public final GL10 gl;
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
		main.get().findViewById(R.id.openPicture).performClick();
		ShadowActivity shadow = shadowOf(main.get());
		Intent pick = shadow.getNextStartedActivityForResult().intent;
		shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		return openEditor(shadow.getNextStartedActivity());
	}

	public Editor openEditor(Intent intent) {
		editor = Robolectric.buildActivity(Editor.class, intent).setup();
		Display display = editor.get().getWindowManager().getDefaultDisplay();
		renderer().onSurfaceCreated(gl, null);
		renderer().onSurfaceChanged(gl, display.getWidth(), display.getHeight());
		frame();
		return editor.get();
	}

	public MyGLSurfaceView glView() {
		return (MyGLSurfaceView) ((FrameLayout) editor.get().findViewById(R.id.frameLayout)).getChildAt(0);
	}

	public OpenGlRenderer renderer() {
		return glView().getRenderer();
	}

	/** One frame, then what it posted to the main thread. */
	public void frame() {
		renderer().onDrawFrame(gl);
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public void close() {
		if (editor != null) {
			editor.pause().stop().destroy();
		}
		if (main != null) {
			main.pause().stop().destroy();
		}
	}

}
