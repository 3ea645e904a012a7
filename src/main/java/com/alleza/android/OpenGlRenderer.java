/*
 * Draws an ordered stack of image layers on a GL surface each frame, along with a few temporary
 * images used while the user cuts a polygon out of a layer. Other threads ask for work by setting
 * ApplicationSession flags. onDrawFrame checks each flag on the GL thread, clears it, and does the
 * GL work there, so texture creation and pixel reads happen while the context is current.
 * layerKeysArray holds draw order from bottom to top, and layersHash maps the same tags to their
 * Image objects. The public transform fields (positionX, positionY, angle, scaleFactor, flip) are
 * the live values for the selected layer: each frame either writes them into that layer or, when
 * the selection has changed, loads them from it.
 */
package com.alleza.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;

import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class OpenGlRenderer implements GLSurfaceView.Renderer {

	/**
	 * Keys into cropedTempHash: TO_CROP_LAYER holds the image being cut, CROPPED_BG_LAYER holds
	 * the screen capture taken inside the polygon, and TRANSLUCENT_LAYER holds a second copy of
	 * the image being cut, coloured with alpha 80.
	 */
	public final String TO_CROP_LAYER = "0";
	public final String CROPPED_BG_LAYER = "1"; // to drop polygon on this layer
	public final String TRANSLUCENT_LAYER = "2";
	public float imageWidth = 0;
	public float imageHeight = 0;
	/**
	 * The working transform starts at the screen centre as known when the renderer is built;
	 * onSurfaceChanged later updates the session sizes but not these fields.
	 */
	public float positionX = ApplicationSession.screenWidth / 2.0f;
	public float positionY = ApplicationSession.screenHeight / 2.0f;
	public float angle = 0;
	public boolean flip = false;
	public float scaleFactor = 1;

	/**
	 * Passed to the Utils crop helpers together with cropPolygonVerticesPx.size() as the vertex
	 * count; removeCroppingPoly sets both to null and clears that list at the same time.
	 */
	public float[] cropPolyVerticesX;
	public float[] cropPolyVerticesY;
	/**
	 * Tag whose transform was last loaded into the working fields; onDrawFrame compares it with
	 * the selected tag to decide which way to copy.
	 */
	public long prevSelectedLayer = 0;
	MatrixGrabber mg = new MatrixGrabber();
	boolean flagSynchronized = false;

	/**
	 * Index 0 is the bottom (background) layer and the last entry is the top; tags come from
	 * ApplicationSession.imageCount++, so each insertion gets a new tag.
	 */
	public ArrayList<Long> layerKeysArray = new ArrayList<Long>();
	/**
	 * Guarded by synchronizing on the map itself; the GL thread and removeCroppingPoly both change
	 * it.
	 */
	public HashMap<String, Image> cropedTempHash = new HashMap<String, Image>();
	/**
	 * Holds the same tags as layerKeysArray; every removal path in this class updates both.
	 */
	public HashMap<Long, Image> layersHash = new HashMap<Long, Image>();

	private boolean isDeletingLayers = false;
	/**
	 * While true, onDrawFrame skips drawing and leaves every request flag untouched until
	 * rendering resumes.
	 */
	public static boolean pauseRenderer = false;

	/**
	 * Crop polygon points, outlined every frame; onDrawFrame needs more than three of them before
	 * it captures the area.
	 */
	public ArrayList<CGPoint> cropPolygonVerticesPx = new ArrayList<CGPoint>();

	// variables to save state before cropping.
	public float prevPosX = 0;
	public float prevPosY = 0;
	public float prevAngle = 0;

	public float prevScaleFactor = 1;
	public boolean prevFlip = false;
	/**
	 * True until the first frame turns the constructor's bitmap into layer and locks it.
	 */
	private boolean backgroungImageFlag = true;
	Bitmap image;
	Context context;

	String imagePath;

	/**
	 * The context is cast to Editor in several methods, so it must be an Editor instance.
	 */
	public OpenGlRenderer(Context context, String imagePath) {
		this.context = context;
		this.imagePath = imagePath;
		// Only the bitmap is loaded here; building its Image takes a GL10, so that waits for the
		// first onDrawFrame.
		this.image = TextureManager.getTextureForBackGround(imagePath);
	}

	// to save state before crop operation
	public void saveState() {
		prevPosX = positionX;
		prevPosY = positionY;
		prevAngle = angle;
		prevScaleFactor = scaleFactor;
		prevFlip = flip;
	}

	// restore image state when crop operation get canceled
	public void restoreState() {
		// Only the working fields change; because prevSelectedLayer is left as it was, the next
		// frame writes these values back into the selected layer.
		positionX = prevPosX;
		positionY = prevPosY;
		angle = prevAngle;
		scaleFactor = prevScaleFactor;
		flip = prevFlip;
	}

	// removes the cropping polygon; a total clean also resets the crop state
	public void removeCroppingPoly(boolean istotalClean) {
		// Clearing isCropTempImageAdded lets the layer loop in onDrawFrame draw layers again on
		// the next frame.
		ApplicationSession.isCropPolyDrawn = false;
		ApplicationSession.isCropTempImageAdded = false;
		synchronized (cropedTempHash) {

			if (cropedTempHash.containsKey(CROPPED_BG_LAYER)) {
				Image img = cropedTempHash.get(CROPPED_BG_LAYER);
				img.remove();
				cropedTempHash.remove(CROPPED_BG_LAYER);
			}
		}

		synchronized (cropPolygonVerticesPx) {
			cropPolygonVerticesPx.clear();
		}

		cropPolyVerticesX = null;
		cropPolyVerticesY = null;
		// A partial clean keeps cropping mode and the image being cut, so a new polygon can be
		// drawn on it; a total clean also ends cropping and empties the temporary map.
		if (istotalClean) {
			ApplicationSession.isCroppingStarted = false;
			ApplicationSession.isCroppingEnable = false;
			ApplicationSession.toCropTexturePath = "";
			ApplicationSession.isToCropTextureImageAdded = false;
			ApplicationSession.addToCropTexture = false;
			ApplicationSession.addCroppedImageToLayer = false;

			synchronized (cropedTempHash) {

				if (cropedTempHash.containsKey(TRANSLUCENT_LAYER)) {
					Image img = cropedTempHash.get(TRANSLUCENT_LAYER);
					img.remove();
					cropedTempHash.remove(TRANSLUCENT_LAYER);
				}
				cropedTempHash.clear();

			}

		}

		// Dismisses the Editor's progress dialog if one is showing, for both partial and total
		// cleans.
		if (((Editor) context).pDialog != null
				&& ((Editor) context).pDialog.isShowing()) {
			((Editor) context).pDialog.dismiss();
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {

		if (ApplicationSession.isLoggingEnable)
			Log.e("Method", "onSurfaceCreated");
		// A new context: the textures of images removed under an earlier one went with it.
		synchronized (Image.removedTextures) {
			Image.removedTextures.clear();
		}
		// painting the screen black at first
		gl.glClearColor(0.0f, 0.0f, 0.0f, 0.5f);

		// enable smooth shading
		gl.glShadeModel(GL10.GL_SMOOTH);

		// specify clear value for the depth buffer
		gl.glClearDepthf(1.0f);

		// enables depth testing
		gl.glEnable(GL10.GL_DEPTH_TEST);

		// Specifies the value used for depth buffer comparisons.
		gl.glDepthFunc(GL10.GL_LEQUAL);

		// Specifies implementation-specific hints.
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
	}

	/**
	 * Wraps the bitmap in an Image and pushes it as the new top layer, which also becomes
	 * selected. A null bitmap returns null and leaves the layers unchanged.
	 */
	public Image addImage(Bitmap bitmap, String path, GL10 gl)

	{
		if (ApplicationSession.isLoggingEnable)
			Log.e("Method", "addImage");

		Image image = null;
		if (bitmap == null) {
			return null;
		} else {
			// A null path marks a cropped image; its bitmap is registered under "cropped_" plus
			// the tag so it can be fetched again later. Example: imageCount 3 gives TAG 3, the key
			// "cropped_3", and imageCount 4.
			if (path == null) {
				image = new Image(gl, bitmap, path, true);
				image.TAG = ApplicationSession.imageCount++;
				image.boundTextureImagePath = "cropped_" + image.TAG;
				TextureManager.addTexture(image.boundTextureImagePath, bitmap);
			} else {
				image = new Image(gl, bitmap, path, false);
				image.TAG = ApplicationSession.imageCount++;
			}
		}

		// by default added image will be at the top layer
		ApplicationSession.selectedLayer = image.TAG;
		ApplicationSession.topLayer = image.TAG;
		// Appending puts the new layer last in draw order, so it is drawn over every other layer.
		layerKeysArray.add(image.TAG);
		synchronized (layersHash) {
			layersHash.put(image.TAG, image);
		}
		return image;
	}

	// to add existing image as new top layer
	public Image addImage(Image image) {
		if (image == null) {
			return null;
		} else {
			// A new tag is assigned even if the image already had one; this is how the
			// TO_CROP_LAYER image is promoted to a real layer.
			image.TAG = ApplicationSession.imageCount++;
			ApplicationSession.selectedLayer = image.TAG;
			ApplicationSession.topLayer = image.TAG;
			layerKeysArray.add(image.TAG);
			synchronized (layersHash) {
				layersHash.put(image.TAG, image);
			}
		}
		return image;
	}

	// create an image from bitmap and path
	public void addCropedImage(Bitmap bitmap, String path, GL10 gl, String key) {
		// Builds an Image for one of the crop keys; a null bitmap stores nothing, and a second
		// call with the same key replaces the earlier entry.
		Image image = null;
		if (bitmap != null) {
			if (ApplicationSession.isLoggingEnable)
				Log.e("Method", "addImage");
			image = new Image(gl, bitmap, null, false);
			image.boundTextureImagePath = path;
			synchronized (cropedTempHash) {
				cropedTempHash.put(key, image);
			}
		}
	}

	/** delete the selected image layer */
	public void removeSelectedImage() {

		// A layer whose tag is 0 or less is never removed here. After a removal, the entry below
		// it becomes selected, the last entry becomes topLayer, and the selected entry's transform
		// is copied into the working fields. Without that copy, the next frame would write the
		// removed layer's values into it.
		if (ApplicationSession.selectedLayer > 0) {
			synchronized (layersHash) {

				layersHash.get(ApplicationSession.selectedLayer).remove();
				layersHash.remove(ApplicationSession.selectedLayer);

				// Linear search for the selected tag, then the entry below it is selected.
				// Example: order [0, 5, 3, 7] with 3 selected gives index 2 and order [0, 5, 7],
				// with 5 selected and 7 as topLayer.
				int index = -1;
				do {
					index++;
				} while (layerKeysArray.get(index) != ApplicationSession.selectedLayer);
				layerKeysArray.remove(index);
				ApplicationSession.selectedLayer = layerKeysArray.get(index - 1);
				ApplicationSession.topLayer = layerKeysArray.get(layerKeysArray.size() - 1);

				scaleFactor = layersHash.get(ApplicationSession.selectedLayer).scaleFactor;
				positionX = layersHash.get(ApplicationSession.selectedLayer).positionX;
				positionY = layersHash.get(ApplicationSession.selectedLayer).positionY;
				angle = layersHash.get(ApplicationSession.selectedLayer).angle;
				flip = layersHash.get(ApplicationSession.selectedLayer).isFliped;
			}
		}

	}

	/** clear all layers */
	public void clearLayers() {
		// With a single layer nothing happens. Otherwise each pass removes the selected layer,
		// which starts as the top; the entry below it then becomes both selected and last. The
		// loop therefore peels layers from the top until a tag of 0 or less is selected. Example:
		// [0, 4, 2] removes 2, then 4, and stops with 0 selected.
		if (layersHash.size() > 1) {
			// start from the top layer
			ApplicationSession.selectedLayer = layerKeysArray.get(layerKeysArray
					.size() - 1);

			// removes layers until the first layer is selected
			while (ApplicationSession.selectedLayer > 0) {
				synchronized (layersHash) {

					layersHash.get(ApplicationSession.selectedLayer).remove();
					layersHash.remove(ApplicationSession.selectedLayer);

					int index = -1;
					do {
						index++;
					} while (layerKeysArray.get(index) != ApplicationSession.selectedLayer);
					layerKeysArray.remove(index);
					ApplicationSession.selectedLayer = layerKeysArray
							.get(index - 1);

					scaleFactor = layersHash
							.get(ApplicationSession.selectedLayer).scaleFactor;
					positionX = layersHash
							.get(ApplicationSession.selectedLayer).positionX;
					positionY = layersHash
							.get(ApplicationSession.selectedLayer).positionY;
					angle = layersHash.get(ApplicationSession.selectedLayer).angle;
					flip = layersHash.get(ApplicationSession.selectedLayer).isFliped;

				}
			}
		}
	}

	/** moves the selected layer one step up; returns true if it can't move */
	public boolean moveLayerUp() {
		// if image is at the top then ignore the request
		boolean returnValue = false;
		// The request is refused when tag 0 is selected or the selection is already topLayer;
		// otherwise the selection swaps places with the entry just above it.
		if (ApplicationSession.selectedLayer != 0
				&& ApplicationSession.selectedLayer != ApplicationSession.topLayer) {

			int index = -1;
			do {
				index++;
			} while (layerKeysArray.get(index) != ApplicationSession.selectedLayer);
			long top = layerKeysArray.get(index);
			long previous = layerKeysArray.get(index + 1);
			layerKeysArray.set(index + 1, top);
			layerKeysArray.set(index, previous);

			// if top layer is reached
			if (index + 2 == layerKeysArray.size()) {
				ApplicationSession.topLayer = top;
			}
		} else
			returnValue = true;

		// Returns false after a move and true when refused, which is the stop signal
		// moveLayerToTop waits for.
		return returnValue;

	}

	/** moves the selected layer one step down; returns true if it can't move */
	public boolean moveLayerDown() {
		// if image is just above the first layer then ignore the request
		int index = -1;

		// The selected tag must be in layerKeysArray.
		do {
			index++;
		} while (layerKeysArray.get(index) != ApplicationSession.selectedLayer);

		boolean returnVal = false;
		// Index 0 is the background and index 1 is already directly above it, so the background
		// always stays at the bottom of the stack.
		if (index <= 1) {
			returnVal = true;
		}
		else {
			long bottom = layerKeysArray.get(index);
			long next = layerKeysArray.get(index - 1);
			layerKeysArray.set(index - 1, bottom);
			layerKeysArray.set(index, next);

			// If the selection was the top, the entry swapped up takes its place as topLayer.
			// Example: [0, 4, 2, 7] with 7 selected becomes [0, 4, 7, 2], and topLayer becomes 2.
			if (index + 1 == layerKeysArray.size()) {
				ApplicationSession.topLayer = next;
			}
		}
		return returnVal;
	}

	// move selected layer at top
	public void moveLayerToTop() {
		// Each pass swaps one step up; the loop ends once moveLayerUp refuses because the
		// selection is topLayer.
		while (!moveLayerUp()) {

		}
	}

	/* to move selected layer at bottom */
	public void moveLayerToBottom() {
		// Ends once the selection reaches index 1, just above the background.
		while (!moveLayerDown()) {

		}
	}

	@Override
	public void onDrawFrame(GL10 gl) {

		if (!pauseRenderer) {
			if (ApplicationSession.isLoggingEnable)
				Log.e("called method", "OnDrawFrame");

			if (!isDeletingLayers) {

				// Runs at the start of each frame while the context is current; onSurfaceCreated
				// empties the same queue when a new context is created.
				Image.deleteRemovedTextures(gl);
				gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
				gl.glMatrixMode(GL10.GL_MODELVIEW);

				gl.glLoadIdentity();

				float z = -4.0f;
				// The camera distance scales with aspect ratio: 480x800 gives (0.6 / 0.6) = 1, so
				// z = -4, while 800x480 gives 1.667 / 0.6 ≈ 2.78, so z ≈ -1.44.
				gl.glTranslatef(0, 0, z
						/ (((float) ApplicationSession.glScreenWidth / (float) ApplicationSession.glScreenHeight) / .6f));
				// Scaling z by 0 flattens every layer to one depth; with GL_LEQUAL, later draws
				// win, so draw order alone sets which layer is on top.
				gl.glScalef(1.0f,
						(float) ApplicationSession.glScreenHeight
								/ (float) ApplicationSession.glScreenWidth,
						0.0f); // for proper size

				mg.getCurrentState(gl);
				// at start initialize image from global image given by user
				if (backgroungImageFlag) {
					this.addImage(image, imagePath, gl);
					// The background layer added on the first frame is locked by default.
					if (layersHash != null
							&& layersHash.get(ApplicationSession.selectedLayer) != null) { // lock
																							// the
																							// first
																							// layer
																							// by
																							// default
						layersHash.get(ApplicationSession.selectedLayer).isLayerLocked = true;
					}
					backgroungImageFlag = false;
				}

				synchronized (layersHash) {
					for (int i = 0; i < layerKeysArray.size()
							&& !ApplicationSession.isCropTempImageAdded; i++) {
						Image img = layersHash.get(layerKeysArray.get(i));
						gl.glPushMatrix();

						if (!ApplicationSession.isCroppingStarted) {
							if (img.TAG == ApplicationSession.selectedLayer) {
								// When the selection has changed, the working fields are loaded
								// from the new layer instead of written into it; without this, the
								// new layer would take on the previous layer's transform.
								// Otherwise the working fields from user gestures are stored into
								// the layer.
								if (prevSelectedLayer != ApplicationSession.selectedLayer) {
									scaleFactor = img.scaleFactor;
									positionX = img.positionX;
									positionY = img.positionY;
									angle = img.angle;
									flip = img.isFliped;
									prevSelectedLayer = ApplicationSession.selectedLayer;
								} else {
									img.scaleFactor = scaleFactor;
									img.positionX = positionX;
									img.positionY = positionY;
									img.angle = angle;
									img.isFliped = flip;
								}
								// The selected layer is drawn at full colour, while the others are
								// dimmed to 150 whenever a layer is selected.
								img.setColor(255.0f, 255.0f, 255.0f, 255.0f);
							} else if (!ApplicationSession.isLayerSelected) {
								img.setColor(255.0f, 255.0f, 255.0f, 255.0f);
							} else {
								img.setColor(150.0f, 150.0f, 150.0f, 255.0f);
							}
						}

						// Each layer is drawn from its own stored transform, which for the
						// selected layer was just refreshed from the working fields.
						float[] pnt = { img.positionX, img.positionY };

						img.drawAtPoint(gl, pnt, img.scaleFactor, img.angle,
								true, -1, -1);

						gl.glLineWidth(3.0f);
						gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

						/*
						 * bounding box around the selected layer, not while
						 * cropping
						 */
						if (img.TAG == ApplicationSession.selectedLayer
								&& !ApplicationSession.isCroppingStarted
								&& ApplicationSession.isLayerSelected) {

							// Four edges joining the bounding box corners p1, p2, p4, p3 in that
							// order form a closed outline.
							DrawingPrimitives.ccDrawLine(gl,
									img.getBoundingBoxGL().p1,
									img.getBoundingBoxGL().p2);
							DrawingPrimitives.ccDrawLine(gl,
									img.getBoundingBoxGL().p2,
									img.getBoundingBoxGL().p4);
							DrawingPrimitives.ccDrawLine(gl,
									img.getBoundingBoxGL().p4,
									img.getBoundingBoxGL().p3);
							DrawingPrimitives.ccDrawLine(gl,
									img.getBoundingBoxGL().p3,
									img.getBoundingBoxGL().p1);

						}

						gl.glPopMatrix();

					}
				}

				// cut the polygon area out of the screen once it is drawn
				if (ApplicationSession.isCropPolyDrawn
						&& !ApplicationSession.isCropTempImageAdded) {

					// Fewer than four points drops the polygon, restores the saved transform, and
					// lets the user draw again. Otherwise the capture reads the frame drawn so
					// far, which contains only layers because the crop images are drawn below this
					// point.
					if (cropPolygonVerticesPx.size() > 3) {
						// Set before the capture so later frames skip the layer loop and draw the
						// image being cut instead.
						ApplicationSession.isCropTempImageAdded = true;
						Bitmap temp = Utils.CropSelected(
								cropPolygonVerticesPx.size(), cropPolyVerticesX,
								cropPolyVerticesY, 0, 0,
								ApplicationSession.glScreenWidth,
								ApplicationSession.glScreenHeight, gl);
						addCropedImage(temp, null, gl, CROPPED_BG_LAYER);

					} else {
						removeCroppingPoly(false);
						restoreState();
						ApplicationSession.isCroppingEnable = true;
					}
				}

				if (ApplicationSession.isCroppingStarted) {
					synchronized (cropedTempHash) {

						// code for drawing image of the selected layer which
						// will be
						// cropped
						if (cropedTempHash.containsKey(TO_CROP_LAYER)) {
							gl.glPushMatrix();

							if (ApplicationSession.isCropTempImageAdded) {
								// TO_CROP_LAYER and TRANSLUCENT_LAYER both follow the working
								// transform, so panning or zooming moves them together while the
								// captured area stays fixed.
								cropedTempHash.get(TO_CROP_LAYER).scaleFactor = scaleFactor;
								cropedTempHash.get(TO_CROP_LAYER).positionX = positionX;
								cropedTempHash.get(TO_CROP_LAYER).positionY = positionY;
								cropedTempHash.get(TO_CROP_LAYER).angle = angle;

								float[] pnt = {
										cropedTempHash.get(TO_CROP_LAYER).positionX,
										cropedTempHash.get(TO_CROP_LAYER).positionY };
								cropedTempHash.get(TO_CROP_LAYER)
										.drawAtPoint(gl, pnt,
												cropedTempHash
														.get(TO_CROP_LAYER).scaleFactor,
												cropedTempHash.get(TO_CROP_LAYER).angle,
												true, -1, -1);
							}
							gl.glPopMatrix();
						}

						// for drawing poly
						if (cropedTempHash.containsKey(CROPPED_BG_LAYER)) {
							gl.glPushMatrix();

							float[] pnt = {
									cropedTempHash.get(CROPPED_BG_LAYER).positionX,
									cropedTempHash.get(CROPPED_BG_LAYER).positionY };
							cropedTempHash.get(CROPPED_BG_LAYER).drawAtPoint(
									gl,
									pnt,
									cropedTempHash.get(CROPPED_BG_LAYER).scaleFactor,
									cropedTempHash.get(CROPPED_BG_LAYER).angle,
									true, -1, -1);
							gl.glPopMatrix();
						}

						// for drawing translucent layer
						if (cropedTempHash.containsKey(TRANSLUCENT_LAYER)) {
							gl.glPushMatrix();

							cropedTempHash.get(TRANSLUCENT_LAYER).scaleFactor = scaleFactor;
							cropedTempHash.get(TRANSLUCENT_LAYER).positionX = positionX;
							cropedTempHash.get(TRANSLUCENT_LAYER).positionY = positionY;
							cropedTempHash.get(TRANSLUCENT_LAYER).angle = angle;
							float[] pnt = {
									cropedTempHash.get(TRANSLUCENT_LAYER).positionX,
									cropedTempHash.get(TRANSLUCENT_LAYER).positionY };
							cropedTempHash.get(TRANSLUCENT_LAYER).drawAtPoint(
									gl,
									pnt,
									cropedTempHash.get(TRANSLUCENT_LAYER).scaleFactor,
									cropedTempHash.get(TRANSLUCENT_LAYER).angle,
									true, -1, -1);
							cropedTempHash.get(TRANSLUCENT_LAYER).setColor(
									255.0f, 255.0f, 255.0f, 80.0f);
							gl.glPopMatrix();
						}
					}
				}

				// The polygon outline is drawn last, over layers and crop images alike.
				synchronized (cropPolygonVerticesPx) {
					gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
					gl.glLineWidth(2.0f);
					DrawingPrimitives.ccDrawPoly(gl, cropPolygonVerticesPx,
							cropPolygonVerticesPx.size(),
							ApplicationSession.isCropPolyDrawn);

				}

				// Each helper acts only when its flag is set; it clears the screen and redraws the
				// scene its own way, so the frame left on screen is the one from the last helper
				// that ran.
				saveImage(gl);
				saveCurrentBitmap(gl);
				addCroppedImageToLayer(gl);
				// to save current screen on removal interrupt
				autoSaveImage(gl);

				// to add image from path as the layers to crop
				if (ApplicationSession.addToCropTexture) {
					ApplicationSession.addToCropTexture = false;
					ApplicationSession.isToCropTextureImageAdded = true;

					// The same path is loaded twice, giving two separate Images, one of which is
					// shown translucent.
					this.addCropedImage(TextureManager
							.getTextureFromPath(ApplicationSession.toCropTexturePath),
							ApplicationSession.toCropTexturePath, gl,
							TO_CROP_LAYER);
					this.addCropedImage(TextureManager
							.getTextureFromPath(ApplicationSession.toCropTexturePath),
							ApplicationSession.toCropTexturePath, gl,
							TRANSLUCENT_LAYER);
					// The working transform is reset to the screen centre with no rotation, scale
					// or flip, so the image being cut starts centred.
					scaleFactor = 1;
					positionX = ApplicationSession.glScreenWidth / 2;
					positionY = ApplicationSession.glScreenHeight / 2;
					flip = false;
					angle = 0;
					ApplicationSession.toCropTexturePath = "";
					// The progress view is hidden through the main looper because Android views
					// must be touched on the UI thread.
					new Handler(Looper.getMainLooper()).post(new Runnable() {

						@Override
						public void run() {
							SpinProgress.sharedSpinProgress().hideProgress();
						}
					});

				}

				// to add image from path as a new layer
				if (ApplicationSession.addImage) {
					ApplicationSession.addImage = false;

					// The new layer becomes selected and top, and the working transform is reset
					// below, so the next frame places it centred.
					this.addImage(TextureManager
							.getTextureFromPath(ApplicationSession.addImagePath),
							ApplicationSession.addImagePath, gl);
					ApplicationSession.IsDataBaseImageInserted = true;

					scaleFactor = 1;
					positionX = ApplicationSession.glScreenWidth / 2;
					positionY = ApplicationSession.glScreenHeight / 2;
					flip = false;
					angle = 0;
					ApplicationSession.addImagePath = "";
					new Handler(Looper.getMainLooper()).post(new Runnable() {

						@Override
						public void run() {
							SpinProgress.sharedSpinProgress().dismissProgress();
							ApplicationSession.currentContext = context;
						}
					});

				}

				// to duplicate selected layer
				if (ApplicationSession.duplicateLastLayer) {
					ApplicationSession.duplicateLastLayer = false;
					// A cropped layer's bitmap is fetched by its registered key and re-added with
					// a null path, so the copy gets its own key; other layers are reloaded from
					// their file path.
					if (layersHash.get(ApplicationSession.selectedLayer).isCroppedImage) {
						this.addImage(
								TextureManager
										.getTexture(layersHash
												.get(ApplicationSession.selectedLayer).boundTextureImagePath),
								null, gl);
					} else {
						this.addImage(
								TextureManager
										.getTextureFromPath(layersHash
												.get(ApplicationSession.selectedLayer).boundTextureImagePath),
								layersHash
										.get(ApplicationSession.selectedLayer).boundTextureImagePath,
								gl);
					}

					// addImage has selected the copy, and setting prevSelectedLayer to it makes
					// the next frame write the unchanged working transform into the copy, so it
					// appears exactly over the source layer.
					prevSelectedLayer = ApplicationSession.selectedLayer;
				}

			}
		}// pause check
	}

	/** to crop image area from layer */
	private void addCroppedImageToLayer(GL10 gl) {
		if (ApplicationSession.addCroppedImageToLayer) {
			ApplicationSession.addCroppedImageToLayer = false;

			// Only the image being cut is drawn on a cleared screen, so the crop reads that
			// image's pixels and not the layers below it.
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
			gl.glLoadIdentity();

			float z = -4.0f;

			gl.glTranslatef(0, 0, z
					/ (((float) ApplicationSession.glScreenWidth / (float) ApplicationSession.glScreenHeight) / .6f));
			gl.glScalef(1.0f,
					(float) ApplicationSession.glScreenHeight
							/ (float) ApplicationSession.glScreenWidth,
					0.0f); // for proper size

			gl.glPushMatrix();

			cropedTempHash.get(TO_CROP_LAYER).scaleFactor = scaleFactor;
			cropedTempHash.get(TO_CROP_LAYER).positionX = positionX;
			cropedTempHash.get(TO_CROP_LAYER).positionY = positionY;
			cropedTempHash.get(TO_CROP_LAYER).angle = angle;

			float[] pnt1 = { cropedTempHash.get(TO_CROP_LAYER).positionX,
					cropedTempHash.get(TO_CROP_LAYER).positionY };
			cropedTempHash.get(TO_CROP_LAYER).drawAtPoint(gl, pnt1,
					cropedTempHash.get(TO_CROP_LAYER).scaleFactor,
					cropedTempHash.get(TO_CROP_LAYER).angle, true, -1, -1);

			gl.glPopMatrix();

			synchronized (cropPolygonVerticesPx) {
				// take the cropped piece from layer

				if (cropPolygonVerticesPx.size() > 0) {
					CroppedImage cImg = Utils.getCroppedSelected(
							cropPolygonVerticesPx.size(), cropPolyVerticesX,
							cropPolyVerticesY,
							cropedTempHash.get(TO_CROP_LAYER), 0, 0,
							ApplicationSession.glScreenWidth,
							ApplicationSession.glScreenHeight, gl);

					// A null crop result ends cropping and restores the transform saved before it
					// started.
					if (cImg == null) {
						removeCroppingPoly(true);
						restoreState();
					} else {
						Image img = this.addImage(
								TextureManager.addTexture(
										Utils.getNewImageName(), cImg.image), null,
								gl);
						// The new layer is centred on the crop bounds, and the working transform
						// is reset to match. Setting prevSelectedLayer makes the next frame write
						// these values into the new layer, and saveState records them.
						Point newPos = getCroppedImagePos(cImg);
						img.positionX = newPos.x;
						img.positionY = newPos.y;

						scaleFactor = 1;
						positionX = newPos.x;
						positionY = newPos.y;
						flip = false;
						angle = 0;
						prevSelectedLayer = ApplicationSession.selectedLayer;

						saveState();
						removeCroppingPoly(true);
					}
				} else {
					// An empty polygon turns the whole image being cut into a new layer.
					this.addImage(cropedTempHash.get(TO_CROP_LAYER));
					saveState();
					removeCroppingPoly(true);
				}
			}
			Editor editorRef = (Editor) context;
			if (editorRef != null && editorRef.pDialog != null
					&& editorRef.pDialog.isShowing()) {
				editorRef.pDialog.dismiss();
			}

		}
	}

	/** to find the center of the cropped area's bounds */
	private Point getCroppedImagePos(CroppedImage img) {
		// Midpoint of the crop bounds, computed in int fields. Example: Xmin 100 and Xmax 301 give
		// 401 / 2 = 200.
		Point p = new Point(0, 0);

		p.x += img.Xmin;
		p.x += img.Xmax;
		p.y += img.Ymin;
		p.y += img.Ymax;
		p.x /= 2;
		p.y /= 2;

		return p;

	}

	/** render all layers and save them as a PNG image */
	private void saveImage(GL10 gl) {
		// All layers are redrawn at full colour, without dimming, bounding box or polygon, before
		// the framebuffer is written as a PNG. Like the display loop, this loop stops when a crop
		// capture is active.
		if (ApplicationSession.saveImage) {
			ApplicationSession.saveImage = false;
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
			gl.glLoadIdentity();

			float z = -4.0f;

			gl.glTranslatef(0, 0, z
					/ (((float) ApplicationSession.glScreenWidth / (float) ApplicationSession.glScreenHeight) / .6f));
			gl.glScalef(1.0f,
					(float) ApplicationSession.glScreenHeight
							/ (float) ApplicationSession.glScreenWidth,
					0.0f); // for proper size

			synchronized (layersHash) {
				for (int i = 0; i < layerKeysArray.size()
						&& !ApplicationSession.isCropTempImageAdded; i++) {
					Image img = layersHash.get(layerKeysArray.get(i));
					gl.glPushMatrix();

					img.setColor(255.0f, 255.0f, 255.0f, 255.0f);
					float[] pnt = { img.positionX, img.positionY };
					img.drawAtPoint(gl, pnt, img.scaleFactor, img.angle, true,
							-1, -1);
					gl.glPopMatrix();
				}
			}
			Utils.SavePNG(context, 0, 0, ApplicationSession.glScreenWidth,
					ApplicationSession.glScreenHeight,
					Utils.getNewImageName(), gl,
					ApplicationSession.saveExternal);

		}
	}

	/** render all layers and save them to internal storage for auto save */
	private void autoSaveImage(GL10 gl) {
		// Unlike the other save helpers, this loop draws every layer even during a crop; the
		// pixels go to "AutoSave/temp.png" in internal storage, and a preference records that the
		// file exists.
		if (ApplicationSession.autoSave) {
			ApplicationSession.autoSave = false;
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
			gl.glLoadIdentity();

			float z = -4.0f;

			gl.glTranslatef(
					0,
					0,
					z
							/ (((float) ApplicationSession.glScreenWidth / (float) ApplicationSession.glScreenHeight) / .6f));
			gl.glScalef(1.0f,
					(float) ApplicationSession.glScreenHeight
							/ (float) ApplicationSession.glScreenWidth, 0.0f); // for
																				// proper
																				// size

			synchronized (layersHash) {
				// In layerKeysArray order, as on screen: at equal depth the later draw is on top.
				for (Long key : layerKeysArray) {
					Image img = layersHash.get(key);
					gl.glPushMatrix();

					img.setColor(255.0f, 255.0f, 255.0f, 255.0f);
					float[] pnt = { img.positionX, img.positionY };
					img.drawAtPoint(gl, pnt, img.scaleFactor, img.angle, true,
							-1, -1);
					gl.glPopMatrix();
				}
			}
			Bitmap b = Utils.SavePixels(0, 0,
					ApplicationSession.glScreenWidth,
					ApplicationSession.glScreenHeight, gl);
			Utils.saveBitmapPNGInternal("AutoSave/temp.png", b, context);
			preferences.setBol(context, "isAutoSavedImageAvailable",
					true);
		}
	}

	/** render all layers and keep the result as the current surface bitmap */
	private void saveCurrentBitmap(GL10 gl) {
		// The rendered pixels are stored in ApplicationSession.currentGlSurface for other code to
		// read.
		if (ApplicationSession.saveCurrentGlSurface) {
			ApplicationSession.saveCurrentGlSurface = false;
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
			gl.glLoadIdentity();

			float z = -4.0f;

			gl.glTranslatef(0, 0, z
					/ (((float) ApplicationSession.glScreenWidth / (float) ApplicationSession.glScreenHeight) / .6f));
			gl.glScalef(1.0f,
					(float) ApplicationSession.glScreenHeight
							/ (float) ApplicationSession.glScreenWidth,
					0.0f); // for proper size

			synchronized (layersHash) {
				for (int i = 0; i < layerKeysArray.size()
						&& !ApplicationSession.isCropTempImageAdded; i++) {
					Image img = layersHash.get(layerKeysArray.get(i));
					gl.glPushMatrix();

					img.setColor(255.0f, 255.0f, 255.0f, 255.0f);
					float[] pnt = { img.positionX, img.positionY };
					img.drawAtPoint(gl, pnt, img.scaleFactor, img.angle, true,
							-1, -1);
					gl.glPopMatrix();
				}
			}
			ApplicationSession.currentGlSurface = Utils
					.SavePixels(0, 0, ApplicationSession.glScreenWidth,
							ApplicationSession.glScreenHeight, gl);

		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {

		if (ApplicationSession.isLoggingEnable)
			Log.e("Method", "onSurfaceChanged called  width:" + width
					+ "  : height : " + height);

		// The display size is stored separately from the GL surface size; the standard size is
		// 800x480 when the display is wider than tall and 480x800 otherwise.
		Display display = ((Editor) context).getWindowManager()
				.getDefaultDisplay();

		ApplicationSession.screenWidth = display.getWidth();
		ApplicationSession.screenHeight = display.getHeight();

		if (ApplicationSession.screenWidth > ApplicationSession.screenHeight) {
			ApplicationSession.standardScreenWidth = 800;
			ApplicationSession.standardScreenHeight = 480;
		} else {
			ApplicationSession.standardScreenWidth = 480;
			ApplicationSession.standardScreenHeight = 800;
		}

		float ar = (float) width / (float) height;

		// onDrawFrame and the crop and save helpers read these sizes.
		ApplicationSession.glScreenHeight = height;
		ApplicationSession.glScreenWidth = width;
		// sets the current view port to the new size.
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();

		gl.glOrthof(0, width, height, 0, 1, -1);

		// perspective projection
		GLU.gluPerspective(gl, 45.0f, ar, 1.0f, 100);

		// Leaves the modelview matrix current, which onDrawFrame depends on when it loads the
		// identity.
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();

	}
}
