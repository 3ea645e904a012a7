/*
 * Draws 2D lines with GL ES 1.x client-side vertex arrays. ccDrawLine wraps its two points in a
 * list for ccDrawPoly, which packs x and y into a direct buffer and issues one draw call.
 */
package com.alleza.android;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/** Lines drawn with vertex arrays, in the current colour and line width. */
public class DrawingPrimitives {

	public static void ccDrawLine(GL10 gl, CGPoint origin, CGPoint destination) {
		ArrayList<CGPoint> points = new ArrayList<CGPoint>();
		points.add(origin);
		points.add(destination);
		ccDrawPoly(gl, points, 2, false);
	}

	/** Draws the first count points as a line strip, or a closed loop when close is true. */
	public static void ccDrawPoly(GL10 gl, ArrayList<CGPoint> points, int count, boolean close) {
		if (count < 2) {
			return;
		}
		// Each point takes two floats of four bytes, so three points need 24 bytes;
		// glVertexPointer reads from this direct, native-order buffer.
		FloatBuffer vertices = ByteBuffer.allocateDirect(count * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		for (int i = 0; i < count; i++) {
			vertices.put(points.get(i).x).put(points.get(i).y);
		}
		// Rewinds the buffer so that GL reads from the first vertex rather than from the end of
		// what was written.
		vertices.position(0);

		// Texturing and the colour and texture-coordinate arrays are switched off so the lines
		// come out plain and no stale array is read; they stay off afterwards.
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices);
		gl.glDrawArrays(close ? GL10.GL_LINE_LOOP : GL10.GL_LINE_STRIP, 0, count);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}
}
