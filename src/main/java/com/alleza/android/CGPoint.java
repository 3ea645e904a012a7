/*
 * A mutable point whose fields start at zero; DrawingPrimitives reads only x and y.
 */
package com.alleza.android;

public class CGPoint {
	public float x, y, z;

	public CGPoint() {
	}

	public CGPoint(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
