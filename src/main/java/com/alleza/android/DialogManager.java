/*
 * Builds and shows a two-button alert that back presses and outside taps cannot dismiss, so the
 * user has to press a button. The shorter overload passes a null negative listener.
 */
package com.alleza.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogManager {

	/** Without a negative listener the negative button just dismisses. */
	public void showAlertDialog(Context context, String title, String message, String positiveText, String negativeText,
			DialogInterface.OnClickListener positiveListener) {
		showAlertDialog(context, title, message, positiveText, negativeText, positiveListener, null);
	}

	public void showAlertDialog(Context context, String title, String message, String positiveText, String negativeText,
			DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(positiveText, positiveListener);
		builder.setNegativeButton(negativeText, negativeListener);
		// show does not block: the method returns at once and the listeners run later, when a
		// button is pressed.
		builder.create().show();
	}
}
