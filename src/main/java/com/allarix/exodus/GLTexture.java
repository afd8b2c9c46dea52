/*
 * Owns one GL texture name and uploads a bitmap into it with linear filtering and repeat wrapping.
 * Its methods must run on the thread where the GL context is current.
 */
package com.allarix.exodus;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;

public class GLTexture {
	/**
	 * Slot 0 holds the GL name; it is 0 until the first load, and glDeleteTextures ignores 0, so
	 * the first delete has no effect.
	 */
	int[] textures = new int[1];
	
	float texScaler = 1.0f;
	
	boolean mLoaded = false;
	
	public void unload(GL10 gl) {
		mLoaded = false;
		gl.glDeleteTextures(1, textures, 0);
	}
	

	/**
	 * Deletes any earlier texture before generating a new name, so reloading does not keep the old
	 * one; repeat wrapping lets coordinates outside 0 to 1, like those GLShapeHolder can produce,
	 * tile the image.
	 */
	public void loadGLTexture(GL10 gl, Bitmap bitmap) {
		
		//Delete previous texture
		gl.glDeleteTextures(1, textures, 0);
		
		//Generate texture
		gl.glGenTextures(1, textures, 0);

		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
		
		// Use Bilinear filtering for both minification and magnification
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		
		// Texture wrapping
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
		
		// Uploads the bitmap as mip level 0 in the bitmap's own pixel format.
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        
		mLoaded = true;
	}
	
	

}
