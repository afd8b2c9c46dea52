package com.allarix.exodus;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import javax.microedition.khronos.opengles.GL10;

public class Shape
{
	PointF center = new PointF();
	boolean alt = false;
	float shrinkScale  = 1.0f;
	int movingState = ExodusRenderer.MOVING_STATE_NONE;                      // 0 = at home position, otherwise offset by moveOffset
	Shape movingPartner = null;  // which shape we're switching places with
	
	int numNeighbors = 4, neighbors[] = new int[6];
	int movingCount = 0;
	PointF  moveOffset = new PointF();    // current delta off of the center point while moving
	int partnerIndex = 0;

	float canvasScale = 1.0f;
	public Paint.Style fillStyle = Paint.Style.FILL;
	Path iconPath = null;
	boolean iconAndShape = false;
	public float iconRotate, iconMirrorScale;
	int touchCount = 0;
	int waveId = -1, waveDist = -1;

	int framesPerCycle = 0;
	int count = 0;
	int colorScaleIndex = 0;
	int colorScaleIndexNext = 0;
	int id;
	Bitmap pic = null;
	
	boolean dir = true;
	
	GLTexture mGlTexture = null;
	float mSizeW = 120.0f;
	float mSizeH = 120.0f;

	private VNI mVni = null;
	
	boolean fadeInDone = false;
	float fadeInDelta = 0.2f;
	float initialAlpha = 0.0f;
	/**
	 * The texture argument is not kept; each shape builds its own GLTexture. Non-standard
	 * rendering skips the fade-in and draws at full alpha from the first frame.
	 */
	public Shape(VNI vni, GLTexture glTexture, boolean standardRender) {
		mVni = vni;
		mGlTexture = new GLTexture();
		
		if (!standardRender) {
			fadeInDone = true;
		}
		
		initialAlpha = 0.0f;
	}
	
	public void draw(GL10 gl, int touchTime, float[] touchScaleX, float[] touchScaleY, 
			float fadeLimit, boolean fadeTiles) {

		// The bitmap is uploaded on the first draw with a GL context and recycled at once; until a
		// bitmap is set the shape is not drawn.
		if (!mGlTexture.mLoaded) {
			if (pic != null) {
				mGlTexture.loadGLTexture(gl, pic);
				
				pic.recycle();
				pic = null;
			} else {
				return;
			}
		}
		
		// Save the current matrix.
	    gl.glPushMatrix();
	    
	    if (movingState == ExodusRenderer.MOVING_STATE_NONE) {
	    	gl.glTranslatef(center.x, center.y, 0.0f);
	    } else {
	    	gl.glTranslatef(center.x + moveOffset.x, center.y + moveOffset.y, 0.0f);
	    }

	    gl.glScalef(mSizeW, mSizeH, 1.0f);
	    
	    // Touch scales index by touchCount, so both arrays must hold at least touchTime entries.
	    if (touchCount < touchTime) {
		    gl.glScalef(touchScaleX[touchCount], touchScaleY[touchCount], 1.0f);
	    }

		float shapeAlpha = 1.0f;
		
		if (fadeTiles) {
			// framesPerCycle must be nonzero here. With fadeLimit 0.4, alpha runs from 0.6 to 1.0
			// over the cycle; dir false reverses it.
			float percent = (float)count / (float)framesPerCycle;
			float diff = 1.0f - fadeLimit;
			if (!dir) {
				percent = 1.0f - percent;
			}
			shapeAlpha = diff + percent * fadeLimit;
		}
		
		// Fade-in steps alpha up by fadeInDelta per frame until the next step would reach the
		// target alpha, e.g. 0.2, 0.4, 0.6, 0.8 toward 1.0, then hands over to the normal value.
		if (!fadeInDone) {
			if (initialAlpha + fadeInDelta < shapeAlpha) {
				initialAlpha += fadeInDelta;
				shapeAlpha = initialAlpha;
			} else {
				fadeInDone = true;
			}
		}
		
		gl.glColor4f(1.0f, 1.0f, 1.0f, shapeAlpha);

	    //Enable the vertex and texture coordinate arrays for rendering.
	    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
	    gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

	    gl.glFrontFace(GL10.GL_CCW);

	    gl.glBindTexture(GL10.GL_TEXTURE_2D, mGlTexture.textures[0]);
	    gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVni.vertexBuffer);
	    gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mVni.textureBuffer);
		gl.glDrawElements(GL10.GL_TRIANGLES, mVni.indices.length, GL10.GL_UNSIGNED_BYTE, mVni.indexBuffer);

	    //Disable the vertex and texture coordinate arrays.
	     gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	     gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	
	    gl.glPopMatrix();
	}
}
