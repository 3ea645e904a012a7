/*
 * Keeps one shared, non-cancelable ProgressDialog in static fields. It is built on
 * ApplicationSession.currentContext whenever it is missing. dismissProgress and onDestroy clear
 * both fields, so the next call builds a fresh dialog on whatever context is current then.
 * hideProgress keeps the same dialog for reuse.
 */
package com.alleza.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

public class SpinProgress {
	
	private static SpinProgress spinProgress=null;
	private static ProgressDialog pDialog=null;
	private SpinProgress(Context mContext)
	{
		pDialog = new ProgressDialog(mContext);
		pDialog.setCancelable(false);
		spinProgress=this;
	}

	private static void initSpinProgress()
	{
		spinProgress=new SpinProgress(ApplicationSession.currentContext);
	}
	public static SpinProgress sharedSpinProgress()
	{
		// The two statics are reset and rebuilt together, so a null in either one forces a new
		// dialog.
		if(spinProgress==null || pDialog==null)
		{
			spinProgress=null;
			pDialog=null;
			initSpinProgress();
		}
		return spinProgress;
	}

	public void setMessage(String txt)
	{
		if(pDialog!=null)
			pDialog.setMessage(txt);
		else
		{
			spinProgress=null;
			pDialog=null;
			initSpinProgress();
			pDialog.setMessage(txt);
		}
	}

	public void hideProgress()
	{
		if(pDialog!=null)
		{
			if(pDialog.isShowing())
				pDialog.hide();
		}
	}

	public boolean isProgressShowing()
	{
		if(pDialog!=null)
			return pDialog.isShowing();
		else
			return false;
	}

	public void showProgress()
	{
		try
		{
			if(pDialog!=null)
				pDialog.show();
			else
			{
				spinProgress=null;
				pDialog=null;
				initSpinProgress();
				// A dialog rebuilt here gets a default message, since the earlier text was lost
				// with the old dialog.
				pDialog.setMessage("Please wait...");
				pDialog.show();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	public void dismissProgress()
	{
		try{
			if(pDialog!=null)
			{
				if(pDialog.isShowing())
					pDialog.dismiss();
			}
			spinProgress=null;
			pDialog=null;
		}
		catch(Exception e)
		{
			Log.d("Error::SpinProgress",e.getMessage());
		}
	}

	public void onDestroy()
	{
		spinProgress=null;
		pDialog=null;
	}
}
