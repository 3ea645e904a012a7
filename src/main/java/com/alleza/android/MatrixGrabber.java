/*
 * Copies GL's current model-view and projection matrices into two 16-float arrays, in the
 * column-major order GL returns them; call it on the GL thread after the matrices are set up.
 */
package com.alleza.android;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/** Reads GL's current projection and model-view matrices. */
public class MatrixGrabber {
	public float[] mModelView = new float[16];
	public float[] mProjection = new float[16];

	/** Only a GL11 context can be read; with a plain GL10 the fields keep their last values. */
	public void getCurrentState(GL10 gl) {
		if (gl instanceof GL11) {
			((GL11) gl).glGetFloatv(GL11.GL_MODELVIEW_MATRIX, mModelView, 0);
			((GL11) gl).glGetFloatv(GL11.GL_PROJECTION_MATRIX, mProjection, 0);
		}
	}
}
