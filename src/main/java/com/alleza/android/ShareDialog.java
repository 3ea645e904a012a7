/*
 * Offers four sharing choices for the current image and turns the user's pick into flags on
 * ApplicationSession plus delayed work. Save to album only sets a flag and closes the dialog.
 * Facebook and email set saveCurrentGlSurface, then post a delayed task on the main looper that
 * reads ApplicationSession.currentGlSurface at that later moment. The email task writes that
 * bitmap as a PNG to a fixed file, imagefactory/image.png on external storage, and opens a send
 * chooser with the file attached. The dialog closes right after the task is posted, so the task
 * runs with the dialog already gone.
 */
package com.alleza.android;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;

public class ShareDialog extends Dialog implements View.OnClickListener {

	Context context;
	Button saveToAlbum;
	Button shareUsingFB;
	Button emailImage;
	Button cancel;

	public ShareDialog(Context context) {
		super(context);
		this.context = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.share_dialog);
		saveToAlbum = (Button) findViewById(R.id.saveToAlbum);
		shareUsingFB = (Button) findViewById(R.id.shareUsingFB);
		emailImage = (Button) findViewById(R.id.emailImage);
		cancel = (Button) findViewById(R.id.cancel);
		saveToAlbum.setOnClickListener(this);
		shareUsingFB.setOnClickListener(this);
		emailImage.setOnClickListener(this);
		cancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		// Dispatches on the clicked view's id, so only the four buttons wired in the constructor
		// lead anywhere.
		switch (v.getId()) {
		case R.id.saveToAlbum:
			ApplicationSession.saveImage = true;
			cancel();
			break;
		case R.id.shareUsingFB:
			ApplicationSession.saveCurrentGlSurface = true;
			// The task waits 2000 ms, and the bitmap is read only when it runs, not at click time.
			Handler handler = new Handler(context.getMainLooper());
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					FacebookShare fbShare = new FacebookShare(context);
					fbShare.sharePhoto(ApplicationSession.currentGlSurface);
				}
			}, 2000);
			cancel();
			break;
		case R.id.emailImage:
			// send an email
			ApplicationSession.saveCurrentGlSurface = true;
			Handler emailHandler = new Handler(context.getMainLooper());
			// Waits 1000 ms before reading the bitmap, half the Facebook delay.
			emailHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						File sdCard = Environment.getExternalStorageDirectory();
						File dir = new File(sdCard.getAbsolutePath()+ "/imagefactory");
						if (!dir.exists())
							dir.mkdirs();
						// Uses the same fixed path every time, so each email overwrites the
						// previous image.png.
						FileOutputStream fos = new FileOutputStream(
								Environment.getExternalStorageDirectory()+"/imagefactory/image.png");
						try {
							ApplicationSession.currentGlSurface.compress(
									Bitmap.CompressFormat.PNG, 100, fos);
						} finally {
							// Closes the stream even if compress throws; that exception then
							// reaches the outer catch.
							fos.close();
						}
						String root = Environment.getExternalStorageDirectory()
								.toString() + "/imagefactory";
						File f = new File(root, "image.png");
						Uri uri = Uri.fromFile(f);
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/html");
						intent.putExtra(Intent.EXTRA_STREAM, uri);
						context.startActivity(Intent.createChooser(intent,
								ApplicationSession.mainContext
										.getString(R.string.send_email_using)));
					} catch (Exception e) {
						// Any failure is only printed, so the user sees no chooser and no error.
						e.printStackTrace();
					}
				}
			}, 1000);
			cancel();
			break;
		case R.id.cancel:
			cancel();
			break;
		}

	}

}
