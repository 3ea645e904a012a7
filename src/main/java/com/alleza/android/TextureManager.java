/*
 * Static helpers. Decoding goes straight to BitmapFactory on every call, with no caching, while
 * addTexture and getTexture keep bitmaps in one map under a lock so that different threads can
 * share it.
 */
package com.alleza.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;

/** Decodes image files for layers and keeps the bitmaps of cut-out layers, which have no file. */
public class TextureManager {

	private static final HashMap<String, Bitmap> textures = new HashMap<String, Bitmap>();

	public static Bitmap getTextureForBackGround(String path) {
		return getTextureFromPath(path);
	}

	public static Bitmap getTextureFromPath(String path) {
		// decodeFile returns null when the file is missing or cannot be decoded.
		return BitmapFactory.decodeFile(path);
	}

	public static Bitmap addTexture(String key, Bitmap bitmap) {
		synchronized (textures) {
			textures.put(key, bitmap);
		}
		return bitmap;
	}

	public static Bitmap getTexture(String key) {
		synchronized (textures) {
			return textures.get(key);
		}
	}
}
