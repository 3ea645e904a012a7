/*
 * Start screen that sets up shared services, then lets the user pick a picture and opens the
 * Editor on it. onCreate records the contexts and display size in ApplicationSession, initialises
 * the image loader once per process, sets up Parse and creates the billing helper. A picked
 * picture goes through onActivityResult and getPicturePath to become a file path the Editor can
 * read. If a stored flag says an auto-saved image exists, a dialog offers to reopen it, and
 * declining clears the flag.
 */
package com.alleza.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.inapp.utils.IabHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.Parse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** The start screen: sets the app up and opens a picture in the Editor. */
public class MainActivity extends Activity {

	/**
	 * Static so that other screens can reach the billing helper; it is replaced each time this
	 * activity is created.
	 */
	public static IabHelper mHelper;
	static final int PICK_PICTURE = 1001;
	/**
	 * Relative to the app's files folder, the same folder Utils uses for internal PNGs.
	 */
	static final String AUTO_SAVED_IMAGE = "AutoSave/temp.png";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Must be set before anything calls DatabaseHandler.getInstance.
		ApplicationSession.mainContext = this;
		ApplicationSession.currentContext = this;
		// Read once here; a later rotation does not update these values.
		ApplicationSession.screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		ApplicationSession.screenHeight = getWindowManager().getDefaultDisplay().getHeight();

		// ImageLoader is a process-wide singleton, and recreating this activity runs onCreate
		// again, so isInited guards against a second init.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		}
		initParse();
		mHelper = new IabHelper(this);

		findViewById(R.id.openPicture).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, PICK_PICTURE);
			}
		});

		// Accepting opens the editor on the saved file and leaves the flag set; only No clears it.
		if (preferences.getBol(this, "isAutoSavedImageAvailable", false)) {
			new DialogManager().showAlertDialog(this, getString(R.string.confirmation), getString(R.string.auto_saved),
					getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							openEditor(new File(getFilesDir(), AUTO_SAVED_IMAGE).getPath());
						}
					}, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							preferences.setBol(MainActivity.this, "isAutoSavedImageAvailable", false);
						}
					});
		}
	}

	/** The image database's server and keys are the manifest's meta-data. */
	private void initParse() {
		try {
			Bundle settings = getPackageManager().getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			Parse.initialize(new Parse.Configuration.Builder(getApplicationContext())
					.applicationId(settings.getString("com.parse.APPLICATION_ID"))
					.clientKey(settings.getString("com.parse.CLIENT_KEY"))
					.server(settings.getString("com.parse.SERVER_URL")).build());
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("MainActivity", "no settings", e);
		} catch (IllegalStateException e) {
			// Parse is set up once a process; a later start keeps that setup.
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// All conditions must hold: the right request, an OK result and a non-null URI. Otherwise
		// the pick is ignored.
		if (requestCode == PICK_PICTURE && resultCode == RESULT_OK && data != null && data.getData() != null) {
			String path = getPicturePath(data.getData());
			if (path != null) {
				openEditor(path);
			}
		}
	}

	/** A readable file with the picture: the file itself, or a copy of what a content provider gives. */
	private String getPicturePath(Uri uri) {
		// A file URI already names a readable path, so no copy is made.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		// A single fixed cache name, so each pick overwrites the previous copy.
		File copy = new File(getCacheDir(), "picture");
		try {
			InputStream in = getContentResolver().openInputStream(uri);
			OutputStream out = new FileOutputStream(copy);
			byte[] buffer = new byte[8192];
			// Copies in 8 KB chunks; the loop ends when read returns -1 at end of stream, and a
			// read of 0 would also end it.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			out.close();
			in.close();
			return copy.getPath();
		} catch (Exception e) {
			Log.e("MainActivity", "can't read " + uri, e);
			return null;
		}
	}

	void openEditor(String path) {
		Intent intent = new Intent(this, Editor.class);
		intent.putExtra("imagePath", path);
		startActivity(intent);
	}
}
