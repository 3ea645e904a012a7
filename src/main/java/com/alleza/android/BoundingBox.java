/*
 * A plain holder of four points that Utils.getCroppedSelected reads to find a layer's extent.
 */
package com.alleza.android;

/** The four corners of a drawn layer: p1 and p2 along one edge, p3 and p4 along the other. */
public class BoundingBox {
	public CGPoint p1 = new CGPoint();
	public CGPoint p2 = new CGPoint();
	public CGPoint p3 = new CGPoint();
	public CGPoint p4 = new CGPoint();
}
