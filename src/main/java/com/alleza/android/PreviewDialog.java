/*
 * Modal preview dialog that decodes the image at a path off the UI thread, shows it, and only then
 * enables its buttons. Select dismisses the dialog and tells the context, which must implement
 * IDbItems, that the image was chosen; cancel just dismisses. Any dismissal recycles the decoded
 * bitmap.
 */
package com.alleza.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class PreviewDialog extends Dialog implements DialogInterface.OnDismissListener {
	Context context;
	Button select,cancel;
	Bitmap bitmap;
	Drawable drawable;
	ImageView imagePreview;
	String path;
	ProgressBar progress;
	public PreviewDialog(Context context, String path) {
		super(context);
		this.context = context;
		this.path = path;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.preview_dialog);
		// Not cancelable, so only the two buttons close the dialog.
		setCancelable(false);
		setOnDismissListener(this);

		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		select = (Button)findViewById(R.id.previewSelect);
		// Both buttons stay disabled until loading finishes in onPostExecute.
		select.setEnabled(false);
		select.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissing runs onDismiss, recycling the bitmap, before the posted callback
				// reaches the context.
				dismiss();
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						((IDbItems) PreviewDialog.this.context).onImageSelected();
					}
				});
			}
		});

		cancel = (Button)findViewById(R.id.previewCancel);
		cancel.setEnabled(false);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});



		imagePreview = (ImageView)findViewById(R.id.previewImage);
		progress = (ProgressBar)findViewById(R.id.progressBar);

		// Loading starts as soon as the dialog is built.
		new PreviewAsync().execute(path);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if(bitmap != null && !bitmap.isRecycled()){
			bitmap.recycle();
			bitmap = null;
		}
		drawable = null;
		
	}
	class PreviewAsync extends AsyncTask<String, String, String>
	{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {
			long t = System.currentTimeMillis()/1000;
			Log.e("doInBackground start", t+"");
			
			// The bitmap field is written on the background thread and handed to the ImageView
			// through a post to the main looper.
			bitmap = TextureManager.getTextureFromPath(params[0]);
			
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					imagePreview.setImageBitmap(bitmap);
					long t = System.currentTimeMillis()/1000;
					Log.e("doInBackground end", t+"");
				}
			});

			return null;

		}

		/**
		 * Swaps the progress bar for the image and enables both buttons.
		 */
		protected void onPostExecute(final String msg) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					progress.setVisibility(View.GONE);
					imagePreview.setVisibility(View.VISIBLE);
					cancel.setEnabled(true);
					select.setEnabled(true);
				}
			});

			super.onPostExecute(msg);
		}

	}


}
