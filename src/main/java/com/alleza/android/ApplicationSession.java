/*
 * Process-wide static fields that the activities write and the GL renderer reads. A screen asks
 * for work by setting a flag, plus a path where needed, and the renderer acts on it in a later
 * frame. Most fields are plain statics with no locking; only IsDataBaseImageInserted is volatile.
 * MainActivity sets mainContext, which DatabaseHandler.getInstance needs before any database use,
 * and Editor resets the layer count for each new canvas.
 */
package com.alleza.android;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * The static state that the screens, the touch handling and the renderer share.
 */
public class ApplicationSession {

	// screen sizes, set by the renderer when its surface changes
	public static int screenWidth = 0;
	/**
	 * MainActivity.onCreate also fills screenWidth and screenHeight from the default display at
	 * start-up.
	 */
	public static int screenHeight = 0;
	public static int glScreenWidth = 0;
	public static int glScreenHeight = 0;
	public static int standardScreenWidth = 480;
	public static int standardScreenHeight = 800;

	// layers: the first one added (the background) gets tag 0
	public static long selectedLayer = 0;
	public static long topLayer = 0;
	/**
	 * Editor.onCreate sets this back to 0 for every new canvas and clears isLayerSelected at the
	 * same time.
	 */
	public static long imageCount = 0;
	public static boolean isLayerSelected = false;
	/**
	 * Volatile, so a write on one thread is seen by reads on another without locking; the other
	 * flags here have no such guarantee.
	 */
	public static volatile boolean IsDataBaseImageInserted = false;
	public static boolean isImageSaved = false;
	public static boolean isClickedFlag = false;

	// requests that the renderer carries out on its next frame
	public static boolean addImage = false;
	/**
	 * Editor.onActivityResult sets this together with addImage when a database image comes back.
	 */
	public static String addImagePath = "";
	/**
	 * Editor's duplicate button only raises this request; nothing is copied until the flag is
	 * seen.
	 */
	public static boolean duplicateLastLayer = false;
	public static boolean saveImage = false;
	public static boolean saveCurrentGlSurface = false;
	/**
	 * Editor.onPause raises this before it pauses the GL view.
	 */
	public static boolean autoSave = false;
	public static Bitmap currentGlSurface = null;
	/** Save to album writes outside the app. */
	public static boolean saveExternal = true;

	// texture cutting
	public static boolean isCroppingMenuOpen = false;
	/**
	 * The texture button sets isCroppingMenuOpen and isCroppingStarted together; closing the tools
	 * panel clears only isCroppingMenuOpen.
	 */
	public static boolean isCroppingStarted = false;
	/**
	 * Set by both the Crop and the Clear crop tools.
	 */
	public static boolean isCroppingEnable = false;
	public static boolean isCropPolyDrawn = false;
	public static boolean isCropTempImageAdded = false;
	public static boolean isToCropTextureImageAdded = false;
	/**
	 * Set with toCropTexturePath when a texture image comes back to Editor.
	 */
	public static boolean addToCropTexture = false;
	/**
	 * Set by the New layer tool, which also shows Editor's progress dialog.
	 */
	public static boolean addCroppedImageToLayer = false;
	public static String toCropTexturePath = "";

	/**
	 * Set by MainActivity.onCreate; DatabaseHandler.getInstance dereferences it, so it must be set
	 * before any database call.
	 */
	public static Context mainContext = null;
	/**
	 * MainActivity and Editor set this on create, and Editor sets it again on resume.
	 */
	public static Context currentContext = null;

	public static boolean isLoggingEnable = false;

	// in-app products, one a pack
	public static final String SKU_HARDSCAPE_PACH = "hardscape_pack";
	public static final String SKU_TREE_PACK = "tree_pack";
	public static final String SKU_WATER_FEATURE_PACK = "water_feature_pack";
	public static final String SKU_GRASS_OR_GROUNDCOVER_PACK = "grass_groundcover_pack";
	public static final String SKU_PLANTER_PACK = "planter_pack";
	public static final String SKU_SHRUB_PACK = "shrub_pack";
	public static final String SKU_FLOWER_PACK = "flower_pack";
	public static final String SKU_TROPICAL_OR_CACTUS_PACK = "tropical_cactus_pack";
	public static final String SKU_HOLIDAY_IMAGE_PACK = "holiday_image_pack";

	/**
	 * One purchase flag per SKU above; all start false.
	 */
	public static boolean isHardscapePackPurchased = false;
	public static boolean isTreePackPurchased = false;
	public static boolean isWaterFeaturePackPurchased = false;
	public static boolean isGrassGroundcoverPackPurchased = false;
	public static boolean isPlanterPackPurchased = false;
	public static boolean isShrubPackPurchased = false;
	public static boolean isFlowerPackPurchased = false;
	public static boolean isTropicalCactusPackPurchased = false;
	public static boolean isHolidayImagePackPurchased = false;
}
