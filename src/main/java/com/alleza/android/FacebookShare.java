/*
 * Posts a text status or a photo to the signed-in user's Facebook account, and signs the user in
 * first when no valid saved session exists. Text goes through shareMsg, which checks connectivity
 * and then actionStatusPost, which either posts to me/feed or starts a login that carries the
 * message. sharePhoto opens a preview dialog where the shared bitmap can be rotated on a worker
 * thread and re-encoded into image before upload to me/photos. After login, the session is saved
 * and the account name is fetched, and any pending text is posted. One ProgressDialog and one
 * bitmap are shared by all of these paths, and every request result goes to PhotoUploadListener,
 * which recycles the bitmap and closes the dialog.
 */
package com.alleza.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionStore;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONObject;
import org.json.JSONTokener;

public class FacebookShare {
	private Facebook mFacebook;
	/**
	 * Scopes requested at every authorize call, whether it starts from a text share or a photo
	 * upload.
	 */
	private static final String[] PERMISSIONS = new String[] {
		"publish_stream","read_stream","offline_access","photo_upload"};
	/**
	 * A no-argument Handler binds to the Looper of the thread that builds this object, so
	 * construction must happen on the UI thread for the posted callbacks to reach the UI.
	 */
	private Handler mRunOnUi = new Handler();
	/**
	 * A single dialog is reused for rotating, uploading, posting and the name lookup; each path
	 * sets its own message before showing it.
	 */
	ProgressDialog mProgress;
	Bitmap bitmap;
	Context context;
	/**
	 * JPEG bytes sent as the photo; they are rebuilt after every rotation so the upload matches
	 * the preview.
	 */
	byte[] image=null;
	ImageView pic;
	/**
	 * The context must be an Activity, because authorize casts it to one.
	 */
	public FacebookShare(Context cont) {
		context=cont;
		mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		SessionStore.restore(mFacebook, context);
		mProgress = new ProgressDialog(context);
		// Not cancelable, so it closes only through dismiss or cancel calls from the handlers and
		// listener below.
		mProgress.setCancelable(false);
	}
	public void shareMsg(String msg){
		if(Utils.isOnline(context)){
			actionStatusPost(msg);
		}
		else
		{
			Toast.makeText(context,context.getString(R.string.network_error), Toast.LENGTH_LONG).show();
		}
	}
	public void sharePhoto(Bitmap bitmap){
		try {

			this.bitmap=bitmap;
			// Encoded once up front, so an upload with no rotation still has bytes to send.
			image=getbyte(bitmap);
			final Dialog picture=new Dialog(context){
				@Override
		    public void onBackPressed() {
				super.onBackPressed();
				// Closing the dialog with back releases the bitmap, because no upload will run to
				// release it.
				if( FacebookShare.this.bitmap!=null && !FacebookShare.this.bitmap.isRecycled()){
			  	  FacebookShare.this.bitmap.recycle();
			  	  FacebookShare.this.bitmap=null;
				   }
				}
				
			};
			picture.setTitle("            "+context.getString(R.string.upload_picture)+"          ");

			picture.setCancelable(true);

			picture.setContentView(R.layout.fb_picture_share);

			pic=(ImageView)picture.findViewById(R.id.imageView_pic);
			final EditText text=(EditText)picture.findViewById(R.id.editText_pictext);
			Button upload=(Button)picture.findViewById(R.id.button_upload_pic);
			ImageView left=(ImageView)picture.findViewById(R.id.imageView_left);
			ImageView right=(ImageView)picture.findViewById(R.id.imageView_right);
			// Rotations replace this view's image through imgRotationHandler once the worker
			// thread finishes.
			pic.setImageBitmap(bitmap);

			left.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mProgress.setMessage(context.getString(R.string.rotating));


					// This only posts to mProgressHandler, which shows the progress dialog. It runs
					// here on the UI thread, so the show is queued before the rotation's dismiss.
					Thread thr=new Thread(){
						public void run(){

							mProgressHandler.sendEmptyMessage(0);
						}
					};
					thr.run();
					Thread th=new Thread(){
						public void run() {
							// Rotates the current bitmap, so turns add up: two left taps give -180
							// degrees.
							FacebookShare.this.bitmap=Utils.getRotatedImg(FacebookShare.this.bitmap, -90);
							image=getbyte(FacebookShare.this.bitmap);
							imgRotationHandler.sendEmptyMessage(0);
						}
					};
					th.start();
				}
				
			});
			

			right.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mProgress.setMessage(context.getString(R.string.rotating));

					
						Thread thr=new Thread(){
							public void run(){
								
								mProgressHandler.sendEmptyMessage(0);
							}
						};
						thr.run();

						Thread th=new Thread(){
							public void run() {
								// Same as the left button, with the angle reversed; a left tap
								// followed by a right tap returns the original orientation.
								FacebookShare.this.bitmap=Utils.getRotatedImg(FacebookShare.this.bitmap, 90);
								image=getbyte(FacebookShare.this.bitmap);
								imgRotationHandler.sendEmptyMessage(0);
							}
						};
						th.start();


				}
			});

			

			upload.setOnClickListener(new View.OnClickListener() {
				// Reset on each valid tap, so a caption from an earlier upload is never reused.
				String ms="";
				@Override
				public void onClick(View v) {
					
						InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
						// Restored again here because a login started from this dialog may have
						// saved a new session since the constructor ran.
						SessionStore.restore(mFacebook, context);
					if (mFacebook.isSessionValid()) {

						// The preview is dismissed only when the upload starts; otherwise it stays
						// open, so the photo is sent on a later tap once signed in.
						picture.dismiss();
						ms="";
						mProgress.setMessage(context.getString(R.string.upload_picture));


						Thread thr=new Thread(){
							public void run(){
								mProgressHandler.sendEmptyMessage(0);
							}
						};
						thr.run();

						// An empty text box leaves the message as "", so the photo is posted with
						// no caption.
						if(text.getText().length()>0)
							ms=text.getText().toString();
						AsyncFacebookRunner mAsyncFbRunner = new AsyncFacebookRunner(mFacebook);
						Bundle params = new Bundle();

						// Assign the binary data to params
						params.putByteArray("photo", image);
						params.putString("message", ms);
						mAsyncFbRunner.request("me/photos", params, "POST", new PhotoUploadListener(), null);



					}
					else {
						// The listener gets "", so a login from here only saves the session and
						// fetches the name; it posts nothing.
						mFacebook.authorize((Activity) context, PERMISSIONS, -1, new FbLoginDialogListener(""));
					}
				}
			});
			picture.show();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}
	/**
	 * Quality 50 of 100 trades image detail for a smaller upload.
	 */
	public byte[] getbyte(Bitmap bt){
		ByteArrayOutputStream stream=new ByteArrayOutputStream();
		bt.compress(Bitmap.CompressFormat.JPEG,50, stream);
		return stream.toByteArray();
	}
	// Shows the rotated image once rotation has finished
	private Handler imgRotationHandler = new Handler() {
        // Runs after the worker thread has assigned the rotated bitmap, so the preview shows the
        // new image.
        public void handleMessage(Message msg) {
        	mProgress.dismiss();
             if(pic!=null && bitmap!=null)
            	 pic.setImageBitmap(bitmap);
        }
  };
    // Shows the progress dialog on the UI thread
    private Handler mProgressHandler = new Handler() {
        public void handleMessage(Message msg) {
        	mProgress.show();
        }
  };

	/**
	 * With a valid session the message is posted at once; otherwise it is handed to the login
	 * listener and posted after login completes.
	 */
	private void actionStatusPost(String ms) {
		SessionStore.restore(mFacebook, context);
		if (mFacebook.isSessionValid()) {
			mProgress.setMessage(context.getString(R.string.sharing_on_facebook));
			mProgress.show();
			AsyncFacebookRunner mAsyncFbRunner = new AsyncFacebookRunner(mFacebook);
			Bundle params = new Bundle();
			params.putString("message", ms);
			mAsyncFbRunner.request("me/feed", params, "POST", new PhotoUploadListener(), null);

		} else {
			mFacebook.authorize((Activity) context, PERMISSIONS, -1, new FbLoginDialogListener(ms));
		}
	}

	/**
	 * Holds the text to post once login finishes; "" means nothing to post.
	 */
	private final class FbLoginDialogListener implements Facebook.DialogListener {
		String message="";
		public FbLoginDialogListener(String msg){
			message=msg;
		}
		public void onComplete(Bundle values) {
			SessionStore.save(mFacebook, context);
			//Get FaceBook Name
			getFbName();
			 // Posted together with the name lookup; both show the same progress dialog, so
			 // whichever finishes first closes it.
			 if(!(message.equals(""))) {
				mProgress.setMessage(context.getString(R.string.updating_on_facebook));
				mProgress.show();
				AsyncFacebookRunner mAsyncFbRunner = new AsyncFacebookRunner(mFacebook);
				Bundle params = new Bundle();
				params.putString("message", message);
				mAsyncFbRunner.request("me/feed", params, "POST", new PhotoUploadListener(), null);
			 }
		}

		public void onFacebookError(FacebookError error) {
			Toast.makeText(context, context.getString(R.string.error_in_facebook_login), Toast.LENGTH_SHORT).show();
		}

		public void onError(DialogError error) {
			Toast.makeText(context, context.getString(R.string.error_in_facebook_login), Toast.LENGTH_SHORT).show();
		}

		public void onCancel() {
		}
	}
	//Get Facebook name
	private void getFbName(){

			// The shared dialog is shown before the blocking Graph request starts on its own
			// thread.
			mProgress.setMessage(context.getString(R.string.finalizing));
		    mProgress.show();
		

		new Thread() {
			@Override
			public void run() {
				String name = "";
				// Stays 1 unless both the request and the JSON parsing succeed, which tells
				// mFbHandler not to save a name.
				int what = 1;
				try
				{
					String me = mFacebook.request("me");
					name=((JSONObject) new JSONTokener(me).nextValue()).getString("name");
					what = 0;	

				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
				// The name string travels as msg.obj, and the result code as msg.what.
				mFbHandler.sendMessage(mFbHandler.obtainMessage(what,name));
			}
		}.start();
	}
	private Handler mFbHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mProgress.dismiss();
			if (msg.what == 0) 
			{
				String name = (String) msg.obj;
				// An account that returns an empty name is saved as "No Name".
				if (name.equals("")) name = "No Name";
				SessionStore.saveName(name, context);
			}
			// Signed in either way; only the name may be missing.
			Toast.makeText(context, context.getString(R.string.connected_to_facebook), Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Handles results for photo uploads and text posts alike; each callback moves its work onto
	 * the UI thread through mRunOnUi, since toasts and the dialog must be touched there.
	 */
	public class PhotoUploadListener implements AsyncFacebookRunner.RequestListener {

		public void onComplete(final String response, final Object state) {
			mRunOnUi.post(new Runnable() {

				public void run() {
					
					// A response that names no error, such as the new post's id, counts as
					// success. Either branch releases the bitmap.
					if(!response.contains("\"error\"")){
						Toast.makeText(context, context.getString(R.string.share_success), Toast.LENGTH_SHORT).show();
						if(bitmap!=null && !bitmap.isRecycled()){
					    	bitmap.recycle();
					    	bitmap=null;
						}
					}
					else
					{
						Toast.makeText(context, context.getString(R.string.share_error), Toast.LENGTH_SHORT).show();
						if(bitmap!=null && !bitmap.isRecycled()){
					    	bitmap.recycle();
					    	bitmap=null;
						}
					}

					// Cancel also closes a dialog shown by the name lookup, because they share one
					// instance.
					mProgress.cancel();
				}
			});
		}

		public void onIOException(final IOException e, final Object state) {
			mRunOnUi.post(new Runnable() {

				public void run() {
						Toast.makeText(context, context.getString(R.string.share_error), Toast.LENGTH_SHORT).show();
						if(bitmap!=null && !bitmap.isRecycled()){
					    	bitmap.recycle();
					    	bitmap=null;
						}
						mProgress.cancel();
				}
			});

		}

		public void onFileNotFoundException(final FileNotFoundException e,
				final Object state) {
			mRunOnUi.post(new Runnable() {

				@Override
				public void run() {
					// Concatenating with "" turns a null exception message into the text "null"
					// instead of passing null to makeText.
					Toast.makeText(context, e.getMessage()+"", Toast.LENGTH_SHORT).show();
					if(bitmap!=null && !bitmap.isRecycled()){
				    	bitmap.recycle();
				    	bitmap=null;
					}
					mProgress.cancel();
				}
			});
		}

		public void onMalformedURLException(final MalformedURLException e,
				final Object state) {
			mRunOnUi.post(new Runnable() {
				public void run() {
					Toast.makeText(context, context.getString(R.string.share_error), Toast.LENGTH_SHORT).show();
					if(bitmap!=null && !bitmap.isRecycled()){
				    	bitmap.recycle();
				    	bitmap=null;
					}
					mProgress.cancel();
				}
			});

		}

		public void onFacebookError(final FacebookError e, final Object state) {
			mRunOnUi.post(new Runnable() {
				public void run() {
					Toast.makeText(context, context.getString(R.string.share_error), Toast.LENGTH_SHORT).show();
					if(bitmap!=null && !bitmap.isRecycled()){
				    	bitmap.recycle();
				    	bitmap=null;
					}
					mProgress.cancel();
				}
			});
		}

	}
}
