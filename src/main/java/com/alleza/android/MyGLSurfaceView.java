/*
 * Turns touch input on a GL surface into edits of the layered image held by OpenGlRenderer:
 * hit-testing layers to pick one, dragging, two-finger pinch-and-rotate, and tracing a crop
 * polygon. onTouchEvent picks an action mode on the down events and applies it on each move,
 * writing position, scale and angle straight into renderer fields. Single and double taps are told
 * apart by a background thread started in the constructor, which polls clickCount and
 * firstClickTime (shared through volatile fields) and posts menu changes to the main thread.
 * Selection state lives in ApplicationSession statics, and the context must be an Editor because
 * it is cast to one throughout.
 */
package com.alleza.android;

import android.content.Context;
import android.content.DialogInterface;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

/**
 * A view container where OpenGL ES graphics can be drawn on screen. This view
 * can also be used to capture touch events, such as a user interacting with
 * drawn objects.
 */
public class MyGLSurfaceView extends GLSurfaceView	
{
	private static final String TAG = "MyGLSurfaceView";
	/**
	 * Set on the first tap of a sequence; the polling thread compares it with the clock to decide
	 * that no second tap came.
	 */
	volatile long firstClickTime;
	
	
	private float mPreviousX;
	private float mPreviousY;
	
	private final float TRACKBALL_SCALE_FACTOR = 36.0f;
	/**
	 * Pinch moves with fingers closer than this are ignored, which also keeps the later division
	 * by curDistance away from zero.
	 */
	private final float MINIMUM_PINCH_DISTANCE = 10.0f;
	private final int 	_ACTION_NONE = 0;
	private final int 	_ACTION_MOVE = 1;
	private final int 	_ACTION_SCALE = 2;
	private final int 	_ACTION_DRAW = 3;
	
	/**
	 * Chosen on ACTION_DOWN or ACTION_POINTER_DOWN, applied on ACTION_MOVE, and reset to
	 * _ACTION_NONE on any up event.
	 */
	private int 		actionType = _ACTION_NONE;

	
	private float   prevDistance = 0;
	private float   curDistance = 0;
	/**
	 * prevAngle is the renderer's angle when the second finger lands and curAngle the finger angle
	 * at that moment; angle is the current finger angle.
	 */
	private float   prevAngle = 0 ;
	private float   curAngle = 0;
	private float   angle = 0;
	private double  delta_x = 0;
	private double  delta_y = 0;
	private double  radians = 0;
	private float	xx = 0, yy = 0;
	private float	x = 0, y = 0;
	private boolean selectableFlag=false;
	//drag scale rotate code
	float prevImagePosX=0;
	float prevImagePosY=0;

	float grabX=0;
	float grabY=0;
	boolean flagGrabPositions = false;
	
	
	//to draw the crop polygon
	private float	polyPrevX = 0.0f;
	private float	polyPrevY = 0.0f;


	private Context editorContext;
	private OpenGlRenderer renderer;
	
	private float	downX = 0.00f;
	private float	downY = 0.00f;

	/**
	 * Loop condition of the polling thread; cleared by onDestroy to end the loop.
	 */
	volatile boolean	runThread = true;
	Thread singleClickCheckThread;
	/**
	 * Taps in the current sequence; reset by any drag or pinch, by a double tap, by the single-tap
	 * timeout, or on reaching 3.
	 */
	volatile int clickCount = 0;
	
	final int doubleClickMaxDuration = 700;
	/**
	 * True while a layer is selected; decides whether a single tap unselects the layer or shows
	 * the bottom menu.
	 */
	private boolean hideTopToolbar = false;
	private boolean showBottomToolbar = true;

	public OpenGlRenderer getRenderer() {
		return renderer;
	}
	public void onUnSelectLayer(){
		ApplicationSession.isLayerSelected = false;
		hideTopToolbar  = false;
		((Editor)editorContext).hideTopMenu();
	}
	/**
	 * The lock button mirrors the selected layer's lock state, updated only when the renderer, its
	 * layer map and that layer all exist.
	 */
	public void onSelectLayer(){
		ApplicationSession.isLayerSelected = true;
		hideTopToolbar  = true;
		Editor editor = ((Editor)editorContext);
		if(editor!=null){
			editor.showTopMenu();
			if(renderer != null && renderer.layersHash != null && renderer.layersHash.get(ApplicationSession.selectedLayer) != null)
				editor.enableLock(renderer.layersHash.get(ApplicationSession.selectedLayer).isLayerLocked);
		}
	}
	public void onDestroy(){
		runThread = false;
	}
	public MyGLSurfaceView(Context context) {
		super(context);

		editorContext = context;
		// Set the Renderer for drawing on the GLSurfaceView
		renderer = new OpenGlRenderer(context, ((Editor)context).imagPath);
		setRenderer(renderer);
		// A single tap is recognised when clickCount stays 1 for more than doubleClickMaxDuration
		// while no tool menu shows; e.g. a tap at t=0 with no second tap is acted on at about
		// t=701 ms, with the UI change posted to the main looper.
		singleClickCheckThread = new Thread(new Runnable() {
			public void run() {
				while(runThread){
					if(!((Editor)editorContext).isToolMenuShowing()){
						if(clickCount == 1){
							if((System.currentTimeMillis() - firstClickTime)>doubleClickMaxDuration){
								clickCount = 0;
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										if(hideTopToolbar){
											onUnSelectLayer();
										}else{
											((Editor)editorContext).showBottomMenu();
										}

									}
								});

	
							}
						}
					}
					// The flag is cleared before posting, so each inserted image triggers one
					// selection.
					if(ApplicationSession.IsDataBaseImageInserted){
						ApplicationSession.IsDataBaseImageInserted = false;
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								onSelectLayer();
							}
						});
					}

				}
			}
		});
		singleClickCheckThread.start();

	}

	/**
	 * Trackball deltas move the renderer position scaled by 36, with y subtracted so its axis runs
	 * opposite to x.
	 */
	public boolean onTrackballEvent(MotionEvent e) {
		renderer.positionX += e.getX() * TRACKBALL_SCALE_FACTOR;
		renderer.positionY -= e.getY() * TRACKBALL_SCALE_FACTOR;
		return true;
	}
	public void removeSelectedImage(){
		renderer.removeSelectedImage();
	}
	public void flipSelected(){
		renderer.flip = !renderer.flip;
	}
	public void clearAllLayers(){
		renderer.clearLayers();
	}
	/**
	 * Each reordering call does nothing when the selected layer is locked.
	 */
	public void moveLayerDown(){
		if(!renderer.layersHash.get(ApplicationSession.selectedLayer).isLayerLocked)
			renderer.moveLayerDown();
	}
	public void moveLayerUp(){
		if(!renderer.layersHash.get(ApplicationSession.selectedLayer).isLayerLocked)
			renderer.moveLayerUp();
	}
	public void moveLayerToBottom(){
		if(!renderer.layersHash.get(ApplicationSession.selectedLayer).isLayerLocked)
			renderer.moveLayerToBottom();
	}
	public void moveLayerToTop(){
		if(!renderer.layersHash.get(ApplicationSession.selectedLayer).isLayerLocked)
			renderer.moveLayerToTop();
	}

	public OpenGlRenderer getGLRenderer() {
		return renderer;
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {	

		CGPoint imgCenterPoint = null;
		
		x = event.getX();
		y = event.getY();
		
		// Masking strips the pointer-index bits so ACTION_POINTER_DOWN and ACTION_POINTER_UP match
		// whichever finger caused them.
		final int action = event.getAction() & MotionEvent.ACTION_MASK;
		
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// With nothing selected and no crop menu, the down point picks a layer; keys are
			// walked from the end, so the layer latest in layerKeysArray wins where boxes overlap.
			if(!ApplicationSession.isLayerSelected && !ApplicationSession.isCroppingMenuOpen) {
				ArrayList<Long> keys = renderer.layerKeysArray;
				for (int i = keys.size()-1; i >=0; i--) {
					int polySides = 4;     
					// Box corners are taken in the order p1, p2, p4, p3 as the polygon's vertex
					// order for pointInPolygon.
					float[] polyX = {renderer.layersHash.get(keys.get(i)).getBoundingBoxGL().p1.x,renderer.layersHash.get(keys.get(i)).getBoundingBoxGL().p2.x, renderer.layersHash.get(keys.get(i)).getBoundingBoxGL().p4.x, renderer.layersHash.get(keys.get(i)).getBoundingBoxGL().p3.x};
					float[] polyY = {renderer.layersHash.get(keys.get(i)).getBoundingBoxGL().p1.y, renderer.layersHash.get(keys.get(i)).getBoundingBoxGL().p2.y , renderer.layersHash.get(keys.get(i)).getBoundingBoxGL().p4.y, renderer.layersHash.get(keys.get(i)).getBoundingBoxGL().p3.y};
					
					Float polygonXCoords[] = Utils.floatToObject(polyX);
					Float polygonYCoords[] = Utils.floatToObject(polyY);
					float Xmin = Collections.min(Arrays.asList(polygonXCoords));
					float Xmax = Collections.max(Arrays.asList(polygonXCoords));
					float Ymin = Collections.min(Arrays.asList(polygonYCoords));
					float Ymax = Collections.max(Arrays.asList(polygonYCoords));

					if(Utils.pointInPolygon(polySides, x, y, polyX, polyY, Xmin, Xmax, Ymin, Ymax)){
						ApplicationSession.selectedLayer = keys.get(i);
						break;
					}
				}

			}
			// In crop mode the drag moves the translucent copy if a texture was added and cropping
			// is off or the polygon is already drawn; otherwise, with cropping on and no polygon
			// yet, the touch starts drawing one.
			if(ApplicationSession.isCroppingMenuOpen) {
				if(ApplicationSession.isToCropTextureImageAdded && (!ApplicationSession.isCroppingEnable || ApplicationSession.isCropPolyDrawn)){
					actionType = _ACTION_MOVE;
					// In crop mode the drag moves the texture's translucent copy, not a layer.
					prevImagePosX = renderer.cropedTempHash.get(renderer.TRANSLUCENT_LAYER).positionX;
					prevImagePosY = renderer.cropedTempHash.get(renderer.TRANSLUCENT_LAYER).positionY;
					downX = x;
					downY = y;
					flagGrabPositions = true;
				}else if(!ApplicationSession.isCropPolyDrawn) {
					if(ApplicationSession.isCroppingEnable) {
						actionType = _ACTION_DRAW;
						polyPrevX = x;
						polyPrevY = y;
					}
				}
			} else {

				// If selectedLayer maps to no layer the lookup yields null; the exception is
				// caught and printed, leaving actionType unchanged.
				try {
					if(!renderer.layersHash.get(ApplicationSession.selectedLayer).isLayerLocked){
						actionType = _ACTION_MOVE;	
						prevImagePosX = renderer.layersHash.get(ApplicationSession.selectedLayer).positionX;
						prevImagePosY = renderer.layersHash.get(ApplicationSession.selectedLayer).positionY;
						downX = x;
						downY = y;
						flagGrabPositions = true;
					}					
				}catch(Exception err) {
					err.printStackTrace();
				}
			}
			// The touch counts as a tap unless a drag or pinch clears this before it ends.
			selectableFlag=true;

			if(ApplicationSession.isLoggingEnable)
				Log.e(TAG, "ACTION_DOWN" + event.getX()+" : "+event.getY());

			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger starts scale/rotate if a crop texture was added or the selected
			// layer exists and is unlocked; the finger midpoint replaces downX/downY while
			// prevImagePosX/Y keep their values from ACTION_DOWN.
			if(ApplicationSession.isToCropTextureImageAdded || (renderer.layersHash != null && renderer.layersHash.get(ApplicationSession.selectedLayer) != null && !renderer.layersHash.get(ApplicationSession.selectedLayer).isLayerLocked)) {
				actionType = _ACTION_SCALE;
				prevDistance = getDistance(event);
				prevAngle = renderer.angle;
				curAngle = rotation(event);
				imgCenterPoint = getImageCenterPoint(event);
				downX = imgCenterPoint.x;
				downY = imgCenterPoint.y;
			}

			if(ApplicationSession.isLoggingEnable)
				Log.e(TAG, "ACTION_POINTER_DOWN :" + event.getX(0)+" : "+event.getY(0) + "  :::  " + event.getX(1)+" : "+event.getY(1));
			
			break;
			
		case MotionEvent.ACTION_MOVE:
			
			if(ApplicationSession.isLoggingEnable)
				Log.e(TAG, "ACTION_MOVE" + event.getX()+" : "+event.getY());

			// Position is start position plus finger travel since down: a layer at 100 touched at
			// 50 and dragged to 80 goes to 130.
			if(actionType == _ACTION_MOVE) {
				float dx = x - mPreviousX;
				float dy = y - mPreviousY;
				
				if(dx != 0 || dy != 0){
					selectableFlag=false;
					clickCount = 0;
				}

				renderer.positionX = prevImagePosX-(downX - x);
				renderer.positionY = prevImagePosY-(downY - y);
				
				mPreviousX = x;
				mPreviousY = y;
				
				ApplicationSession.isImageSaved = false;

			}
			
			if(actionType == _ACTION_SCALE) {
				clickCount=0;
				curDistance = getDistance(event);
				
				if(curDistance > MINIMUM_PINCH_DISTANCE) {
					selectableFlag=false;
					// Dividing by prev/cur multiplies scale by cur/prev: fingers going from 200 to
					// 250 px apart scale by 1.25; prevDistance is then updated so each step is
					// relative to the last.
					float scaleDiff = prevDistance / curDistance;
					renderer.scaleFactor /= scaleDiff;
					prevDistance = curDistance;

					angle = rotation(event);
					// Rotation is the start angle plus the finger angle's change: prevAngle 30,
					// curAngle 10, angle 25 gives 45 degrees.
					renderer.angle = (prevAngle + angle) - curAngle;

					imgCenterPoint = getImageCenterPoint(event);
					// The layer follows the finger midpoint's shift since the pinch began.
					renderer.positionX = prevImagePosX-(downX - imgCenterPoint.x);
					renderer.positionY = prevImagePosY-(downY - imgCenterPoint.y);
					
					ApplicationSession.isImageSaved = false;
				}
			}
			
			
			if(actionType == _ACTION_DRAW) {
				CGPoint polyPrevPoint;
				float polyDistance = getDistance(polyPrevX, polyPrevY, x, y);
				
				// Spacing scales with the larger screen side against the larger standard side: 20
				// * 2560 / 1280 gives 40 px.
				float heightToUse = ApplicationSession.screenHeight > ApplicationSession.screenWidth ? ApplicationSession.screenHeight : ApplicationSession.screenWidth;
				float standardHeightToUse = ApplicationSession.standardScreenHeight > ApplicationSession.standardScreenWidth ? ApplicationSession.standardScreenHeight : ApplicationSession.standardScreenWidth;
				// minimum vertex spacing, scaled to the screen size
				float minPolyDistance = 20.0f * heightToUse / standardHeightToUse;
				
 				// The previous point, not the current one, is added, so the stretch after the last
 				// accepted point is not recorded.
 				if (polyDistance > minPolyDistance) {
					polyPrevPoint = new CGPoint(polyPrevX, polyPrevY, 0);
					renderer.cropPolygonVerticesPx.add(polyPrevPoint);
					polyPrevX = x;
					polyPrevY = y;
				}
			}
			
			
			break;
			
		// ACTION_UP falls through to share the ACTION_POINTER_UP handling.
		case MotionEvent.ACTION_UP:

		case MotionEvent.ACTION_POINTER_UP:

			if(ApplicationSession.isLoggingEnable)
				Log.e(TAG, "ACTION_POINTER_UP" + x +" : "+y);

			// Ending a trace marks the polygon drawn and copies the vertex list into the parallel
			// x and y arrays the renderer reads.
			if(actionType ==  _ACTION_DRAW) {
				
				ApplicationSession.isCropPolyDrawn = true;

				float[] arrayX = new float[renderer.cropPolygonVerticesPx.size()];
				float[] arrayY = new float[renderer.cropPolygonVerticesPx.size()];
				
				for(int i=0; i<renderer.cropPolygonVerticesPx.size(); i++) {
					arrayX[i] = renderer.cropPolygonVerticesPx.get(i).x;
					arrayY[i] = renderer.cropPolygonVerticesPx.get(i).y;
				}
				
				renderer.cropPolyVerticesX = arrayX;
				renderer.cropPolyVerticesY = arrayY;

				// The info dialog shows until the user picks the button that stores false under
				// this key.
				if(preferences.getBol(editorContext, "showInfoDialogTextureTool2", true)){
					DialogManager alert = new DialogManager();
					alert.showAlertDialog(editorContext, ApplicationSession.mainContext.getString(R.string.information), ApplicationSession.mainContext.getString(R.string.dialog_msg15), ApplicationSession.mainContext.getString(R.string.dont_show_again), ApplicationSession.mainContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							preferences.setBol(editorContext, "showInfoDialogTextureTool2", false);
						}
					});
				}
			}
			
			// Every up event clears the gesture state, so lifting one finger of a pinch also ends
			// it.
			prevDistance = 0;
			curDistance = 0;
			polyPrevX = 0.0f;
			polyPrevY = 0.0f;
			actionType = _ACTION_NONE;
			// firstClickTime is written before clickCount becomes 1, so the polling thread never
			// pairs a count of 1 with the previous tap's time.
			if(selectableFlag){
				// The time is recorded before the count, so the polling thread never pairs a count of
				// 1 with the previous tap's time.
				if(clickCount == 0){
					firstClickTime = System.currentTimeMillis();
				}
				clickCount++;
				if(clickCount == 2){
					// A second tap within 700 ms selects the layer under it, using the same hit
					// test as ACTION_DOWN; if it comes later or the crop menu is open, the count
					// stays 2 and the next tap resets it.
					if((System.currentTimeMillis() - firstClickTime)<doubleClickMaxDuration){
						if(!ApplicationSession.isCroppingMenuOpen){
							clickCount=0;
							ArrayList<Long> keys = renderer.layerKeysArray;
							for (int i = keys.size()-1; i >=0; i--) {
								int polySides = 4;     
								float[] polyX = {renderer.layersHash.get(keys.get(i)).getBoundingBoxGL().p1.x,renderer.layersHash.get(keys.get(i)).getBoundingBoxGL().p2.x, renderer.layersHash.get(keys.get(i)).getBoundingBoxGL().p4.x, renderer.layersHash.get(keys.get(i)).getBoundingBoxGL().p3.x};
								float[] polyY = {renderer.layersHash.get(keys.get(i)).getBoundingBoxGL().p1.y, renderer.layersHash.get(keys.get(i)).getBoundingBoxGL().p2.y , renderer.layersHash.get(keys.get(i)).getBoundingBoxGL().p4.y, renderer.layersHash.get(keys.get(i)).getBoundingBoxGL().p3.y};
								
								Float polygonXCoords[] = Utils.floatToObject(polyX);
								Float polygonYCoords[] = Utils.floatToObject(polyY);
								float Xmin = Collections.min(Arrays.asList(polygonXCoords));
								float Xmax = Collections.max(Arrays.asList(polygonXCoords));
								float Ymin = Collections.min(Arrays.asList(polygonYCoords));
								float Ymax = Collections.max(Arrays.asList(polygonYCoords));

								if(Utils.pointInPolygon(polySides, x, y, polyX, polyY, Xmin, Xmax, Ymin, Ymax)){
									ApplicationSession.selectedLayer = keys.get(i);
									onSelectLayer();
									break;
								}
							}
						}
					}

				}
				if(clickCount >= 3){
					clickCount = 0;
				}
			}else{
				if(clickCount >= 3){
					clickCount = 0;
				}
			}
			break;
			
		default:
			break;
		}
		

		
		// Updated after every event so the next ACTION_MOVE measures movement from here.
		mPreviousX = x;
		mPreviousY = y;

		
		return true;
	}

	/**
	 * Angle in degrees, in the range -180 to 180, of the vector from pointer 1 to pointer 0; needs
	 * at least two pointers.
	 */
	private float rotation(MotionEvent event) {

		delta_x = (event.getX(0) - event.getX(1));
		delta_y = (event.getY(0) - event.getY(1));
		
		radians = Math.atan2(delta_y, delta_x);

		return ((float)Math.toDegrees(radians) );

	}

	/**
	 * Uses the xx and yy fields as scratch space rather than locals.
	 */
	private float getDistance(MotionEvent event) {
		
		xx = event.getX(0) - event.getX(1);
		yy = event.getY(0) - event.getY(1);
		
		return (float) Math.sqrt(xx * xx + yy * yy);
	}
	
	private float getDistance(float tempX1, float tempY1, float tempX2, float tempY2) {

		xx = tempX1 - tempX2;
		yy = tempY1 - tempY2;

		return (float) Math.sqrt(xx * xx + yy * yy);
	}
	
	/**
	 * Midpoint of the first two pointers, used as the pinch's anchor.
	 */
	private CGPoint getImageCenterPoint(MotionEvent event){
		CGPoint point = new CGPoint(0,0,0);
		point.x += event.getX(0);
		point.x += event.getX(1);
		point.y += event.getY(0);
		point.y += event.getY(1);
		point.x /= 2;
		point.y /= 2;
		return point;
	}
}
