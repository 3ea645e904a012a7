/*
 * The result of Utils.getCroppedSelected; the bounds are whole-pixel values stored as floats.
 */
package com.alleza.android;

import android.graphics.Bitmap;

/** A piece cut out of the screen, with the screen bounds it came from. */
public class CroppedImage {
	public Bitmap image;
	public float Xmin, Xmax, Ymin, Ymax;
}
