/*
 * Renders a field of Roller shapes above a Plane with OpenGL ES 2.0, and lets touch input add
 * shapes, change their travel direction and tilt the camera. refresh fills the shared cubes list
 * and flags the shader program for rebuilding. onSurfaceChanged sets the viewport and projection.
 * Each onDrawFrame then rebuilds shaders if flagged, advances the physics, rebuilds the view and
 * light, and draws the rollers, the plane and the shadows in that order. The cubes list is the
 * lock shared by onDrawFrame, refresh and onTouchEvent, and nothing is drawn until refresh has set
 * initialized.
 */
package com.allarix.exodus;

import android.content.Context;
import android.graphics.Point;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Scene implements GLWallpaperService.Renderer {

	private static final String TAG = "Scene";

	/**
	 * Tilts are fractions kept near -1..1; onDrawFrame multiplies them by these maxima to get
	 * degrees of rotation, so -0.25 * 12 gives -3 degrees about the x axis.
	 */
	float MAX_VERTICAL_TILT = 12;
	float verticalTilt = -0.25f;
	float MAX_HORIZONTAL_TILT = 12;
	float horizontalTilt = 0.5f;
	Point dim = new Point(100,100);
	int numShapes = 100;
	Plane plane;
	float mSwipeThreshold = 100;
	/**
	 * Set in onSurfaceChanged to 90% of the shorter side; when directionRandomLong is on, a swipe
	 * longer than this selects Dir.RANDOM.
	 */
	float mScreenSwipeThreshold;
	int mWidth, mHeight;
	/**
	 * Shorter side of the surface in pixels; it holds 400 until onSurfaceChanged first runs.
	 */
	int mMinDimen = 400;
	float mWidthScale, mHeightScale; //will be .5 or .75, depending on which orientation view is in
	/**
	 * Live shapes, and also the monitor that keeps touch spawning, refresh and drawing from
	 * touching the list at the same time.
	 */
	private ArrayList<Roller> cubes = new ArrayList<Roller>();
	boolean mScreenshotMode = false;
	Context context = null;


	/**
	 * Travel directions as unit steps in x and y; RANDOM carries (1,1) and is its own opposite,
	 * and getRandom only ever returns one of the four real directions.
	 */
	public static enum Dir
	{ UP(0,1), DOWN(0,-1), LEFT(-1,0), RIGHT(1,0), RANDOM(1,1);

		Dir opposite;
		int x;
		int y;

		Dir(int x, int y)
		{
			this.x = x;
			this.y = y;
		}
		/**
		 * Opposites are linked in a static block because, while UP is being constructed, DOWN does
		 * not exist yet and would read as null.
		 */
		static
		{
			Dir.UP.opposite = DOWN;
			Dir.DOWN.opposite = UP;
			Dir.LEFT.opposite = RIGHT;
			Dir.RIGHT.opposite = LEFT;
			Dir.RANDOM.opposite = RANDOM;
		}
		static final Dir[] randomList = {Dir.UP, Dir.DOWN, Dir.LEFT, Dir.RIGHT};
		public static Dir getRandom(Random rand) {
	        return randomList[rand.nextInt(randomList.length)];
	    }
	}

	public static enum Fade
	{ RISE, BALLOON, TILT, RANDOM;

		/**
		 * Random picks come only from the three concrete fades, never RANDOM itself.
		 */
		static final Fade[] randomList = {Fade.RISE, Fade.BALLOON, Fade.TILT};
		public static Fade getRandom(Random rand) {
	        return randomList[rand.nextInt(randomList.length)];
	    }
	}

	Params mParams = null;

	public Scene(Context c, Params params)
	{
		this.context = c;
		this.mParams = params;
		// The Params object is shared, so defaulting a missing direction to RANDOM here changes it
		// for every other holder as well.
		if(mParams.direction == null)
			mParams.direction = Dir.RANDOM;
	}
	/**
	 * Copies settings from mParams under the cubes lock. With deepRefresh the list is rebuilt with
	 * numShapes new Rollers, a new Plane is made and the shaders are flagged for the next frame;
	 * without it only the count and the tilts are reset. In both cases it sets initialized, which
	 * lets onDrawFrame start drawing.
	 */
	void refresh(boolean deepRefresh)
	{

		mScreenshotMode = false;
		synchronized(cubes)
		{
			numShapes = mParams.numShapes;
			if(deepRefresh)
			{
				cubes.clear();
				for(int i = 0; i < numShapes; i++)
				{
					Roller r = new Roller(this);
					cubes.add(r);
				}
				plane = new Plane(this,20,false);
				shadersNeedRefresh = true;
			}
			initialized = true;
			verticalTilt = mParams.initialTiltVertical;
			horizontalTilt = mParams.initialTiltHorizontal;
		}
	}

	private boolean shadersNeedRefresh = false;
    /**
     * GL calls need the current context, so the actual rebuild happens here, inside onDrawFrame;
     * refresh and onSurfaceCreated only raise the flag.
     */
    void refreshShaders()
    {
    	if(shadersNeedRefresh == true)
    	{
    		shadersNeedRefresh = false;

    		String vertexShader = Util.readTextFileFromRawResource(context, R.raw.vertex_shader); 
    		int fragShaderResId = R.raw.fragment_shader;
    		// Inverted lighting swaps the fragment shader; onDrawFrame also moves the light and
    		// skips the plane in the same mode.
    		if(mParams.invertLighting)
    			fragShaderResId = R.raw.fragment_shader_inverted;
    		String fragmentShader = Util.readTextFileFromRawResource(context, fragShaderResId);

    		int vertexShaderHandle = ShaderHelper.compileShader(GLES20.GL_VERTEX_SHADER, vertexShader);
    		int fragmentShaderHandle = ShaderHelper.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);

    		mProgramHandle = ShaderHelper.createAndLinkProgram(vertexShaderHandle, fragmentShaderHandle, 
    				new String[] {"a_Position",  "a_Color", "a_Normal"}, mProgramHandle);

    	}
    }

 // Where the eye is.
 	final float eyeX = 0.0f;
 	final float eyeY = 0.0f;
 	final float eyeZ = 15f;

 	// We are looking toward the distance
 	final float lookX = 0.0f;
 	final float lookY = 0.0f;
 	final float lookZ = -5f;

 	// Set our up vector. This is where our head would be pointing were we holding the camera.
 	final float upX = 0.0f;
 	final float upY = 1.0f;
 	final float upZ = 0.0f;	
 	/**
 	 * Applied to touch positions so a tap maps into scene units: the shorter screen side spans
 	 * ±0.5 and the longer side ±0.75.
 	 */
 	final float SCREEN_SCALE_SMALL = 0.5f;
 	final float SCREEN_SCALE_LARGE = 0.75f;
 	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		// Set the background clear color to black.
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);	

		// Use culling to remove back faces.
		GLES20.glEnable(GLES20.GL_CULL_FACE);
								
		// Enable depth testing
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);

		// Set the view matrix. This matrix can be said to represent the camera position.
		// NOTE: In OpenGL 1, a ModelView matrix is used, which is a combination of a model and
		// view matrix. In OpenGL 2, we can keep track of these matrices separately if we choose.
		Matrix.setLookAtM(mViewMatrix, 0, eyeX, eyeY, eyeZ, lookX, lookY, lookZ, upX, upY, upZ);
		
		// A new surface can mean a new GL context, which invalidates any earlier program, so the
		// shaders are rebuilt before the next draw.
		shadersNeedRefresh = true;
	}

	@Override
	public void onSurfaceChanged(GL10 glUnused, int width, int height)
	{
		mWidth = width;
		mHeight = height;
		
		if(mWidth < mHeight)
		{
			mWidthScale = SCREEN_SCALE_SMALL;
			mHeightScale = SCREEN_SCALE_LARGE;
		}
		else
		{
			mWidthScale = SCREEN_SCALE_LARGE;
			mHeightScale = SCREEN_SCALE_SMALL;
		}
		
		mMinDimen = Math.min(mWidth, mHeight);
		// For example, a 1080x1920 surface gives mMinDimen 1080 and a long-swipe threshold of 972
		// pixels.
		mScreenSwipeThreshold = 0.9f * (float)mMinDimen;
		
		// Set the OpenGL viewport to the same size as the surface.
        GLES20.glViewport(0, 0, width, height);

        // Create a new perspective projection matrix. The shorter side spans -1 to 1,
        // the longer side varies as per aspect ratio.
        final float ratio = (float) width / height;
        final float NEAR = 1; 
        final float FAR = 100f;
        float left = 0;
        float right = 0;
        float bottom = 0;
        float top = 0;
        
        if(ratio < 1) //width < height
        {
        	left = -ratio;
            right = ratio;
            bottom = -1.0f;
            top = 1.0f;
        }
        else
        {
            left = -1.0f;
            right = 1.0f;
            bottom = -1.0f / ratio;
            top = 1.0f / ratio;
        }

        // The window on the near plane is halved, which narrows the field of view. For a 1080x1920
        // surface the ratio is 0.5625, so left/right start at ±0.5625 and bottom/top at ±1, and
        // end at ±0.28125 and ±0.5.
        float gscale = 0.5f;
        if(gscale != 1.0f)
        {
        	left *= gscale;
        	right *= gscale;
        	bottom *= gscale;
        	top *= gscale;
        }
        
        Matrix.frustumM(mProjectionMatrix, 0, left, right, bottom, top, NEAR, FAR);
	}

	/**
	 * Turns elapsed wall time into a step for each Roller: milliseconds since the last call,
	 * capped at 100, divided by 440. A 16 ms frame gives about 0.036. The first call, or a long
	 * pause, is capped at 100/440 ≈ 0.227 so shapes do not jump.
	 */
	public void updatePhysics()
	{
		
		long time = SystemClock.uptimeMillis();
		long diff = time - lastTime;
		lastTime = time;
		if(diff > 100)
			diff = 100;
		
		float delta = (float)diff / 440f;
		
		int cubesSize = cubes.size();
		Roller roller;
		// Walking backwards lets remove(i) shift only elements that have already been visited, so
		// none is skipped; numShapes drops with each removal.
		for(int i = cubesSize -1 ; i >= 0; i--)
		{
			roller = cubes.get(i);
			roller.update(delta);
			if(roller.dead)
			{
				cubes.remove(i);
				numShapes--;
			}
		}		
	}
	
	@Override
	public void onDrawFrame(GL10 glUnused)
	{
		// Until refresh has run, cubes and plane may be empty or null.
		if(!initialized) return;
		
		synchronized (cubes)
		{				
			refreshShaders();
			
			// While mScreenshotMode is set, shapes are drawn in place without moving.
			if(!mScreenshotMode)
				updatePhysics();
			
			int clearMask = GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT;
			boolean coverageAA = ExodusApp.getCoverageAA();
			if(coverageAA)
			{
				// coverage buffer bit (GL_COVERAGE_BUFFER_BIT_NV)
				clearMask |= 0x8000;
			}
						
			GLES20.glClear(clearMask);
			
			GLES20.glUseProgram(mProgramHandle);
			
			
			// Set program handles for cube drawing.
			mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_MVPMatrix");
			mMVMatrixHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_MVMatrix");
			mLightPosHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_LightPos");
			mPositionHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_Position");
			mColorHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_Color");
			mNormalHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_Normal");			
			Matrix.setLookAtM(mViewMatrix, 0, eyeX, eyeY, eyeZ, lookX, lookY, lookZ, upX, upY, upZ);

			// The camera is rotated about the y axis for the horizontal tilt first, then about the
			// x axis for the vertical tilt.
			Util.rotateM(mViewMatrix, 0, MAX_HORIZONTAL_TILT*horizontalTilt, 0f, 1f, 0f);
			Util.rotateM(mViewMatrix, 0, MAX_VERTICAL_TILT*verticalTilt, 1f, 0f, 0f);
			
			// The light sits at (0,0,5) in model space; with inverted lighting it is moved 6 units
			// back to (0,0,-1), and it is then carried through the view matrix into eye space.
			Matrix.setIdentityM(mLightModelMatrix, 0);
	        
	        if(mParams.invertLighting){
	        	Matrix.translateM(mLightModelMatrix, 0, 0, 0, -6f);
	        }
			
			Matrix.multiplyMV(mLightPosInWorldSpace, 0, mLightModelMatrix, 0, mLightPosInModelSpace, 0);
			Matrix.multiplyMV(mLightPosInEyeSpace, 0, mViewMatrix, 0, mLightPosInWorldSpace, 0);
			
			for(Roller r : cubes)
			{
				r.draw(this);
			}
			
			if(mParams.invertLighting == false)
				plane.draw(this);
			
			//draw shadows last
			for(Roller r : cubes)
			{
				r.drawShadow(this);
			}
		}
	}

	long lastTime = 0;
	/**
	 * The -1000 values only mark that no event has been seen yet.
	 */
	float lastX = -1000;
	float lastY = -1000;
	float startX = -1000;
	float startY = -1000;
	int touchCount = 0;
	/**
	 * Handles three independent features on each event: spawning shapes, swipe direction and
	 * vertical tilt. It always reports the event as consumed.
	 */
	public boolean onTouchEvent(MotionEvent e)
	{
		float curX = e.getX();
		float curY = e.getY();

		// Measured from the previous event, which for a new press is the last point of the earlier
		// gesture.
		float diffY = curY - lastY;
		
		int action = e.getAction(); 
		
		if(mParams.useTouch)
		{
			if( action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE )
			{
				// spawn a shape on every fifth touch event
				if(touchCount == 5)
					touchCount = 0;
				// touchCount cycles 0..4, so the 1st, 6th, 11th… down or move events each add one
				// Roller at the finger and mark one random shape to die, keeping the count roughly
				// steady.
				if(touchCount == 0)
				{
					synchronized (cubes)
					{
						// The pixel is mapped to -1..1, scaled by the orientation factor, and y is
						// negated because screen y grows downward. In portrait 1080x1920, a touch
						// at (810, 0) gives x = 0.5 * 0.5 = 0.25 and y = -0.75 * -1 = 0.75.
						Roller r = new Roller(this, mWidthScale * ((curX/(float)mWidth)*2 - 1) , -mHeightScale* (((curY/(float)mHeight)*2) - 1));	
						cubes.add(r);
						numShapes++;
						killRandom();
					}
					
				}
				touchCount++;
			}
			else 
			{
				// Any other action, such as a lift, resets the counter so the next press spawns at
				// once.
				touchCount = 0;
			}
		}
		if(mParams.directionChangeOnSwipe)
		{
			if(action == MotionEvent.ACTION_DOWN)
			{
				startX = curX;
				startY = curY;
			}
			else if(action == MotionEvent.ACTION_MOVE)
			{
				
				float totalX = curX - startX;
				float totalY = curY - startY;
				// Recomputed on each move from the sensitivity, so 1080 * 0.1 would need a 108
				// pixel drag from the press point.
				mSwipeThreshold = (float)mMinDimen * mParams.swipeDirSensitivity;
				// The long-swipe check comes first, then x before y, so a diagonal past both
				// thresholds picks a horizontal direction. The chosen direction stays after the
				// finger lifts.
				if(mParams.directionRandomLong && (Math.abs(totalX) > mScreenSwipeThreshold || Math.abs(totalY) > mScreenSwipeThreshold))
					mParams.direction = Dir.RANDOM;
				else if(totalX < -mSwipeThreshold){
					mParams.direction = Dir.LEFT;
				}
				else if(totalX > mSwipeThreshold){
					mParams.direction = Dir.RIGHT;
				}
				else if(totalY < -mSwipeThreshold){
					mParams.direction = Dir.UP;
				}				
				else if(totalY > mSwipeThreshold){
					mParams.direction = Dir.DOWN;
				}
			}
		}

		if(action == MotionEvent.ACTION_MOVE)
		{
			if(mParams.verticalTiltSwipe)
			{
				// 0.001 per pixel: a 500 pixel drag changes the tilt by 0.5, or 6 degrees, and the
				// result is clamped to ±1.
				verticalTilt += (0.001f * diffY);
				if(verticalTilt > 1)
					verticalTilt = 1;
				else if(verticalTilt < -1)
					verticalTilt = -1;
			}
			
		}
		
		lastX = curX;
		lastY = curY;

		return true;
	}

	public void release() {
		
	}
	
	/**
	 * Makes up to 20 random probes for a shape not already killed or dead and sets its kill flag;
	 * updatePhysics removes it once its dead flag is set. Any exception, for example nextInt on an
	 * empty list, ends the search.
	 */
	private void killRandom()
	{
		if(numShapes == 0)
			return;
		
		for(int i = 0; i < 20; i++)
		{
			try
			{
				int killIndex = mParams.rand.nextInt(cubes.size());
				Roller shape = cubes.get(killIndex);
				if(shape != null && !shape.kill && !shape.dead)
				{
					shape.kill = true;
					break;
				}
			}
			catch(Exception ex)
			{
				break;
			}
			
		}
	}
	
	/**
	 * Maps an offset of 0..1 to a tilt of 1..-1, so 0.5 centres the view; when swipe tilting is
	 * off, the initial tilt is restored.
	 */
	public void setXOffset(float xOffset)
	{
		if(mParams.horizontalTiltSwipe)
			horizontalTilt = -(xOffset * 2f - 1f);
		else
			horizontalTilt = mParams.initialTiltHorizontal;
	}



	boolean initialized = false;
	
	float[] mModelMatrix = new float[16];
	
    /**
     * Store the view matrix. This can be thought of as our camera. This matrix transforms world space to eye space;
     * it positions things relative to our eye.
     */
    float[] mViewMatrix = new float[16];
    
    /** Store the projection matrix. This is used to project the scene onto a 2D viewport. */
    float[] mProjectionMatrix = new float[16];
    
    /** Allocate storage for the final combined matrix. This will be passed into the shader program. */
    public float[] mMVPMatrix = new float[16];
    
    /** This is a handle to our cube shading program. */
    private int mProgramHandle;
 
    /** These are handles to our cube shader program variables. */
    public int mMVMatrixHandle;
    public int mMVPMatrixHandle;
    public int mLightPosHandle;
    public int mPositionHandle;
    public int mColorHandle;
    public int mNormalHandle;

    /** How many bytes per float. */
    public final int mBytesPerFloat = 4;   
    
    /** Size of the position data in elements. */
    public final int mPositionDataSize = 3;
    
    /** Size of the color data in elements. */
    public final int mColorDataSize = 4;

    /** Size of the normal data in elements. */
    public final int mNormalDataSize = 3;    
    
    /**
     * Stores a copy of the model matrix specifically for the light position.
     */
     public float[] mLightModelMatrix = new float[16];        
    
    /** Used to hold a light centered on the origin in model space. We need a 4th coordinate so we can get translations to work when
     *  we multiply this by our transformation matrices. */
    public final float[] mLightPosInModelSpace = new float[] {0.0f, 0.0f, 5f, 1.0f};
    
    /** Used to hold the current position of the light in world space (after transformation via model matrix). */
    public final float[] mLightPosInWorldSpace = new float[4];
    
    /** Used to hold the transformed position of the light in eye space (after transformation via modelview matrix) */
    public final float[] mLightPosInEyeSpace = new float[4];
}
