/*
 * Wraps one Android bitmap as an OpenGL ES 1.x texture and draws it as a scaled, rotated,
 * optionally mirrored quad. The constructor runs initWithImage, which halves the bitmap until its
 * power-of-two size fits 1024, pads it to that size, and passes it through init to loadTexture for
 * upload on the current GL context. drawAtPoint rebuilds the vertex and texture-coordinate buffers
 * on every call and stores the rotated corners in the bounding box. remove() stops drawAtPoint and
 * queues the texture name in a shared list that deleteRemovedTextures drains on the GL thread.
 */
package com.alleza.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.opengl.GLUtils;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class Image {	
	/** array of texture indices */
	private int[] textures = new int[1];	
	
	
	public long TAG ;

	// default color in float array of length 16: RGBA for each of the four vertices
	private float[] defaultColor = { 1.0f, 1.0f, 1.0f, 1.0f, 
								   	 1.0f, 1.0f, 1.0f, 1.0f, 
								     1.0f, 1.0f, 1.0f, 1.0f, 
								     1.0f, 1.0f, 1.0f, 1.0f, };

	/**
	 * Opaque white for all four vertices, copied into the colors buffer as the starting point
	 * before any setColor call.
	 */
	private float[] color = { 1.0f, 1.0f, 1.0f, 1.0f, 
							   1.0f, 1.0f, 1.0f, 1.0f, 
							   1.0f, 1.0f, 1.0f, 1.0f,
							   1.0f, 1.0f, 1.0f, 1.0f, };
	
	public boolean isLayerLocked = false;

	// texture id
	int _name = 0;

	/**
	 * Start at half of ApplicationSession's GL screen size; drawAtPoint takes its position from
	 * its point argument instead.
	 */
	public float positionX ; 
	public float positionY ;

	/**
	 * drawAtPoint uses its own angle and scale arguments, not these fields; isFliped, though, is
	 * read there to mirror the texture coordinates.
	 */
	public float angle = 0; // rotation . default 0
	public float scaleFactor = 1.0f; // Scale. Default 1
	public boolean isFliped = false; // Horizontal flip status. Default false
	/**
	 * Holds the padded bitmap only between init and loadTexture, which sets it to null after the
	 * upload.
	 */
	public Bitmap imageTexture = null;
	public boolean premultipliedAlpha = false;

	/**
	 * Fraction of the padded texture that holds image content, used as the far texture
	 * coordinates; 750 of 1024 gives about 0.732.
	 */
	private float _maxS, _maxT;
	/**
	 * After initWithImage, the padded size times the downscale factor, so mWidth * _maxS gives
	 * about the original bitmap width.
	 */
	private float mWidth, mHeight;
	/**
	 * Size used by the latest drawAtPoint call, before rotation.
	 */
	private float imageWidth = 0.0f, imageHeight = 0.0f;
	public boolean isCroppedImage = false;

	/**
	 * Corners from the latest drawAtPoint, after rotation; its points are the same objects as p1
	 * to p4, so each draw overwrites them.
	 */
	private BoundingBox boundingBoxGL = new BoundingBox();

	/**
	 * Reused corners, offset from the draw point before rotation: p1 (-w/2, -h/2), p2 (+w/2,
	 * -h/2), p3 (-w/2, +h/2), p4 (+w/2, +h/2).
	 */
	CGPoint p1 = new CGPoint();
	CGPoint p2 = new CGPoint();
	CGPoint p3 = new CGPoint();
	CGPoint p4 = new CGPoint();

	/**
	 * Downscaled image size before padding, the part of the texture with real pixels.
	 */
	private Point mContentSize;

	/**
	 * Both vertex and texture buffers are direct and native-order, sized for four vertices (12 and
	 * 8 floats), and refilled on every draw.
	 */
	public FloatBuffer textureBuffer; // buffer holding the texture coordinates
	private FloatBuffer vertexBuffer; // buffer holding the vertices
	private FloatBuffer defaultColors;
	private FloatBuffer colors;

	/**
	 * initWithImage halves until both power-of-two sides are at most this value.
	 */
	private final int kMaxTextureSize = 1024;

	public String boundTextureImagePath = "";
	/**
	 * Set by remove(); drawAtPoint returns at once while it is true, since the buffers it uses are
	 * nulled.
	 */
	private boolean isRemoving = false;

	/** The textures of removed images, which the next frame deletes: remove() runs off the GL thread. */
	static final ArrayList<Integer> removedTextures = new ArrayList<Integer>();

	/**
	 * Needs a current GL context, because initWithImage uploads the texture right away. When
	 * isCroppedImage is false the passed bitmap is recycled during setup, so the caller must not
	 * use it afterward.
	 */
	public Image(GL10 gl, Bitmap image,String imagePath , boolean isCroppedImage) {
		 
		boundTextureImagePath = imagePath;
		this.isCroppedImage = isCroppedImage;
		positionX = ApplicationSession.glScreenWidth/2;
		positionY = ApplicationSession.glScreenHeight/2;
		initWithImage(gl, image);		
		
		ByteBuffer byteBuf = ByteBuffer.allocateDirect(defaultColor.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		defaultColors = byteBuf.asFloatBuffer();
		defaultColors.put(defaultColor);
		((Buffer) defaultColors).position(0);
		
		// colors is the buffer drawAtPoint hands to glColorPointer and setColor rewrites; 16
		// floats at 4 bytes hold RGBA for four vertices.
		ByteBuffer byteBuffColor= ByteBuffer.allocateDirect(defaultColor.length * 4);
		byteBuffColor.order(ByteOrder.nativeOrder());
		colors= byteBuffColor.asFloatBuffer();
		colors.put(color);
		((Buffer) colors).position(0);
	}	
	
	/**
	 * The texture is left for the GL thread to delete; clear() only resets positions and limits,
	 * and nulling the fields lets the buffers be collected.
	 */
	public void remove(){
		isRemoving = true;
		// Locked because deleteRemovedTextures iterates and clears the same list on the GL thread.
		synchronized (removedTextures) {
			removedTextures.add(_name);
		}
		((Buffer) textureBuffer).clear();
		((Buffer) vertexBuffer).clear();
		((Buffer) defaultColors).clear();
		((Buffer) colors).clear();
		textureBuffer = null;
		vertexBuffer = null;
		defaultColor = null;
		colors = null;
	}
	
	/**
	 * Example: a 3000x2000 bitmap rounds to 4096x2048, is halved twice to 750x500 with scaleFactor
	 * 4, and is padded to 1024x512, so _maxS is about 0.732, _maxT about 0.977, and mWidth and
	 * mHeight end as 4096 and 2048.
	 */
	public void initWithImage(GL10 gl, Bitmap image) {
		Log.e("SmartSoft","After = "+ image.getWidth() + " , " + image.getHeight());	
		Point imageSize = new Point(image.getWidth(), image.getHeight());
		Point realSize = new Point(image.getWidth(), image.getHeight());
		boolean needDownScale = false;		

		int widthPow2 = toPow2(imageSize.x);
		int heightPow2 = toPow2(imageSize.y);
		
		// Local, not the scaleFactor field: it doubles with each halving step to record how much
		// the bitmap shrank.
		float scaleFactor = 1.0f;
		// Both sides halve together, keeping the aspect ratio; the int cast drops a pixel from odd
		// sizes, so 751 becomes 375.
		while(widthPow2 > kMaxTextureSize || heightPow2 > kMaxTextureSize) {
			widthPow2 = widthPow2 / 2;
			heightPow2 = heightPow2 / 2;
			imageSize.x =(int) (imageSize.x * 0.5f);
			imageSize.y =(int) (imageSize.y * 0.5f);
			scaleFactor *= 2.0f;
			needDownScale = true;
		}
		Log.e("SmartSoft","After Scaling = "+ image.getWidth() + " , " + image.getHeight());
		if (needDownScale) {
			// Filtering is off, so the shrink samples nearest pixels. The source is recycled only
			// after the copy exists, and never for a cropped image, whose bitmap the caller may
			// still hold.
			Bitmap scaledImage = Bitmap.createScaledBitmap(image, imageSize.x,
					imageSize.y, false);
			if(!isCroppedImage){
				image.recycle();
			}
			image = scaledImage;
		}
		Log.e("SmartSoft","After Scaling needDownScale = "+ image.getWidth() + " , " + image.getHeight());	
		// Padding is needed whenever a side is not already a power of two; the image is drawn at
		// the top-left and the rest stays blank, which is why _maxS and _maxT can be below 1.
		if (imageSize.x != widthPow2 || imageSize.y != heightPow2) {
			// Opaque images use RGB_565; images with alpha keep their own config so transparency
			// survives the copy.
			Bitmap.Config imageConfig = Bitmap.Config.RGB_565;
			if (image.hasAlpha()) {
				imageConfig = image.getConfig();
			}
			Bitmap imagePow2Bm = Bitmap.createBitmap(widthPow2,
					heightPow2, imageConfig);
			 
			Canvas canvas = new Canvas(imagePow2Bm);
			canvas.drawBitmap(image, 0, 0, null);

			
			if(!isCroppedImage){
				image.recycle();
			}
			image = imagePow2Bm;
		}	
		Log.e("SmartSoft","After Scaling ! = "+ image.getWidth() + " , " + image.getHeight());
		init(gl, image, realSize, imageSize);

		// Overrides the sizes set in init by the downscale factor, so the drawn size matches the
		// original bitmap's scale.
		mWidth = (int) (image.getWidth() * scaleFactor);
		mHeight = (int) (image.getHeight() * scaleFactor);
		Log.e("SmartSoft","After Final = "+ image.getWidth() + " , " + image.getHeight());
	}

	private void init(GL10 gl, Bitmap image, Point imageSize, Point contentSize) {
		imageTexture = image;
		mWidth = image.getWidth();
		mHeight = image.getHeight();
		mContentSize = contentSize;

		// Float division because mWidth is a float; 500 over 512 gives about 0.977.
		_maxS = mContentSize.x / mWidth;
		_maxT = mContentSize.y / mHeight;

		// build our array to hold our 2 triangles making up the square
		// use float buffers
		// Buffers to be passed to gl*Pointer() functions must be direct, i.e.,
		// they must be placed on the native heap where the garbage collector
		// cannot move them.
		// vertices
		ByteBuffer vbb = ByteBuffer.allocateDirect(4 * 3 * 4);
		vbb.order(ByteOrder.nativeOrder());
		vertexBuffer = vbb.asFloatBuffer();
		// texture coordinates
		ByteBuffer tbb = ByteBuffer.allocateDirect(4 * 2 * 4);
		tbb.order(ByteOrder.nativeOrder());
		textureBuffer = tbb.asFloatBuffer();

		// Checks the padded bitmap, so an opaque image padded as RGB_565 leaves the flag false.
		if (imageTexture.getConfig() == Bitmap.Config.ARGB_8888) {
			premultipliedAlpha = true;
		}		
		loadTexture(gl);
	}
	
	/**
	 * Runs once per instance, because _name 0 means no texture exists yet. After the upload the
	 * bitmap is dropped, and recycled unless this is a cropped image, whose bitmap may be the one
	 * its caller keeps. Later calls do nothing. A GL context must be current.
	 */
	public void loadTexture(GL10 gl) {
		if (_name == 0 ) {
			gl.glGenTextures(1, textures, 0);			
			_name = textures[0];
			// This binds _name, which is what makes texImage2D below upload into this texture.
			applyTexParameters(gl);

			if (imageTexture != null) {
			    // Uploads level 0 only; the NEAREST minification filter needs no mipmaps, so that
			    // one level is enough.
			    GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, imageTexture, 0);				
				if(!isCroppedImage){
					imageTexture.recycle();
				}
				imageTexture = null;
			}
		}		
	}

	/** Deletes the textures of removed images. A GL context must be current. */
	public static void deleteRemovedTextures(GL10 gl) {
		// Shares the lock with remove(), so names added from another thread are not lost mid-loop.
		synchronized (removedTextures) {
			for (int name : removedTextures) {
				gl.glDeleteTextures(1, new int[] { name }, 0);
			}
			// Clearing makes each name deleted once; GL may hand a deleted name out again for a
			// later texture.
			removedTextures.clear();
		}
	}

	/**
	 * The wrap mode set here holds only until the first drawAtPoint, which sets GL_REPEAT on every
	 * call.
	 */
	private void applyTexParameters(GL10 gl) {

		
		gl.glBindTexture(GL10.GL_TEXTURE_2D, _name);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_NEAREST);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);

		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);				
	}
	
	/**
	 * Rounds up to the next power of two: 600 gives 1024, 512 stays 512. (w1 - 1) & w1 is zero
	 * exactly for powers of two and for 0, which is returned unchanged.
	 */
	private static int toPow2(int w1) {
		if (w1 == 1 || ((w1 - 1) & w1) == 0) {
			return w1;
		}
		int i = 1;
		while (i < w1) {
			i = i << 1;
		}
		return i;
	}

	public BoundingBox getBoundingBoxGL() {
		return boundingBoxGL;
	}

	/**
	 * Takes 0 to 255 components and writes the same RGBA to all four vertices; (255, 128, 0, 255)
	 * becomes 1, about 0.502, 0, 1.
	 */
	public void setColor(float R , float G , float B , float alpha)
	{
		// Remap 0..255 range to the 0..1 range OpenGL is looking for. 
		float tmpR = R/255.0f;
		float tmpG = G/255.0f;
		float tmpB = B/255.0f;
		float tmpA = alpha/255.0f;
	
		// The 16 puts move the position to the end; resetting it to 0 lets glColorPointer read
		// from the start and lets the next call write without a BufferOverflowException.
		colors.put(tmpR).put(tmpG).put(tmpB).put(tmpA)
        .put(tmpR).put(tmpG).put(tmpB).put(tmpA)
        .put(tmpR).put(tmpG).put(tmpB).put(tmpA)
        .put(tmpR).put(tmpG).put(tmpB).put(tmpA);
		
		((Buffer) colors).position(0);
		
	}
	
	
	/**
	 * Draws the image centered at (point[0], point[1]), sized mWidth * _maxS * scale by mHeight *
	 * _maxT * scale and rotated by angle degrees about that center.
	 */
	public  void drawAtPoint(GL10 gl, float[] point, float scale, float angle, boolean enableBlend, int sFactor , int dFactor) {

		if(isRemoving){
			return;
		}
		
		gl.glEnable(GL10.GL_TEXTURE_2D);

		gl.glFrontFace(GL10.GL_CCW);
		// Counter-clockwise faces are front and front faces are culled, so only triangles that
		// wind clockwise on screen show; the vertex order and the projection together decide
		// whether the quad appears.
		gl.glEnable(GL10.GL_CULL_FACE);
		gl.glCullFace(GL10.GL_FRONT);
		// Example: mWidth 4096, _maxS about 0.732 and scale 0.5 give about 1500.
		imageWidth = mWidth * _maxS * scale;
		imageHeight = mHeight * _maxT * scale;

		
		p1.x = -imageWidth / 2 + point[0];
		p1.y = -imageHeight / 2 + point[1];
		boundingBoxGL.p1 = p1;

		p2.x = imageWidth / 2 + point[0];
		p2.y = -imageHeight / 2 + point[1];
		boundingBoxGL.p2 = p2;

		p3.x = -imageWidth / 2 + point[0];
		p3.y = imageHeight / 2 + point[1];
		boundingBoxGL.p3 = p3;

		p4.x = imageWidth / 2 + point[0];
		p4.y = imageHeight / 2 + point[1];
		boundingBoxGL.p4 = p4;		
		
		
		// Rotates the corners in place about their centroid, which equals the draw point because
		// they are symmetric around it.
		rotatePointsGL(angle);
		
		// Strip order p3, p1, p4, p2 gives triangles p3-p1-p4 and p1-p4-p2, which together cover
		// the rectangle.
		float[] vertices = {  
								boundingBoxGL.p3.x, boundingBoxGL.p3.y, 0.0f, //
								boundingBoxGL.p1.x, boundingBoxGL.p1.y, 0.0f, //
								boundingBoxGL.p4.x, boundingBoxGL.p4.y, 0.0f, //
								boundingBoxGL.p2.x, boundingBoxGL.p2.y, 0.0f 
								};
		

		// Resetting the position after put lets GL read from the first vertex and lets the next
		// call's put start at 0.
		vertexBuffer.put(vertices);
		((Buffer) vertexBuffer).position(0);

		float[] coordinates;

		// Pairs in vertex order: p3 with (0, _maxT), p1 with (0, 0), p4 with (_maxS, _maxT), p2
		// with (_maxS, 0), so only the content part of the padded texture is sampled.
		if (!isFliped) {
			coordinates = new float[] { 
									0, _maxT, // texture 0		3_________4
									0, 0,     // texture 1       |    /|
									_maxS, _maxT, // texture 2    |   / |
									_maxS, 0 // texture 3		1x--2--|
								   }; 

		} else {
			// Mirrors horizontally by swapping s between the left and right corners; the vertices
			// and their winding stay the same.
			coordinates = new float[] { 
									_maxS, _maxT, // texture 0
									_maxS, 0,   // texture 1
									0, _maxT,  // texture 2
									0, 0  // texture 3
								    };					

		}

		textureBuffer.put(coordinates);
		((Buffer) textureBuffer).position(0);

		// Enable vertex and color arrays as they are needed during rendering
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		if(colors !=null){
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
			gl.glColorPointer(4, GL10.GL_FLOAT, 0, colors);
		}
		
	  
		if(enableBlend)
		{
			gl.glEnable(GL10.GL_BLEND);
		    gl.glBlendFunc(GL10.GL_SRC_ALPHA , GL10.GL_ONE_MINUS_SRC_ALPHA);
		}else{
			gl.glDisable(GL10.GL_BLEND);
		}
		
		// -1 keeps the function chosen above; any other pair replaces it, and when blending is
		// disabled it takes effect only once blending is enabled again.
		if(sFactor!=-1){
			gl.glBlendFunc(sFactor , dFactor);
		}

		// Attach buffer containing texture coordinates
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		// set the texture readable
		gl.glBindTexture(GL10.GL_TEXTURE_2D, this._name);
		// Replaces the CLAMP_TO_EDGE set in applyTexParameters, on every draw.
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);

		// Point out where the vertex and texture coordinate buffers are.
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);

		// Draw should take in to consideration the alpha mode defined
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

		// Disable the buffers used.
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);
	}	
		
	/**
	 * Rotates each corner about the centroid: x' = cx + dx cos - dy sin, y' = cy + dx sin + dy
	 * cos, with glAngle in degrees; 90 degrees maps offset (1, 0) to (0, 1). The box is changed in
	 * place, so a second call rotates again.
	 */
	public void rotatePointsGL(float glAngle) {

		// Taken once before any corner moves, because the average of the four points shifts while
		// only some are rotated.
		CGPoint center = getImageCenterPoint(this.getBoundingBoxGL());

		double angle = (glAngle / 180.0f * Math.PI);
		double costheta = Math.cos(angle);
		double sintheta = Math.sin(angle);
		double xshifted = this.getBoundingBoxGL().p1.x - center.x;
		double yshifted = this.getBoundingBoxGL().p1.y - center.y;

		this.getBoundingBoxGL().p1.x = center.x
				+ (float) (xshifted * costheta - yshifted * sintheta);
		this.getBoundingBoxGL().p1.y = center.y
				+ (float) (xshifted * sintheta + yshifted * costheta);

		xshifted = this.getBoundingBoxGL().p2.x - center.x;
		yshifted = this.getBoundingBoxGL().p2.y - center.y;

		this.getBoundingBoxGL().p2.x = center.x
				+ (float) (xshifted * costheta - yshifted * sintheta);
		this.getBoundingBoxGL().p2.y = center.y
				+ (float) (xshifted * sintheta + yshifted * costheta);

		xshifted = this.getBoundingBoxGL().p3.x - center.x;
		yshifted = this.getBoundingBoxGL().p3.y - center.y;

		this.getBoundingBoxGL().p3.x = center.x
				+ (float) (xshifted * costheta - yshifted * sintheta);
		this.getBoundingBoxGL().p3.y = center.y
				+ (float) (xshifted * sintheta + yshifted * costheta);

		xshifted = this.getBoundingBoxGL().p4.x - center.x;
		yshifted = this.getBoundingBoxGL().p4.y - center.y;

		this.getBoundingBoxGL().p4.x = center.x
				+ (float) (xshifted * costheta - yshifted * sintheta);
		this.getBoundingBoxGL().p4.y = center.y
				+ (float) (xshifted * sintheta + yshifted * costheta);
	}
	
	/**
	 * Averages the four corners; for the rectangle built in drawAtPoint this is the draw point.
	 */
	private CGPoint getImageCenterPoint(BoundingBox b) {

		CGPoint point = new CGPoint(0, 0, 0);
		point.x += b.p1.x;
		point.x += b.p2.x;
		point.x += b.p3.x;
		point.x += b.p4.x;

		point.y += b.p1.y;
		point.y += b.p2.y;
		point.y += b.p3.y;
		point.y += b.p4.y;


		point.x /= 4;
		point.y /= 4;
		return point;
	}
}
