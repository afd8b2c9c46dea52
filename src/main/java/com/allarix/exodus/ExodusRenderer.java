/*
 * Drives a GL live wallpaper by turning user settings in SharedPreferences into a shared Params
 * object and forwarding GL lifecycle calls, wallpaper offsets and touches to a Scene built on that
 * Params. Settings are read in onSharedPreferenceChanged. It returns early until a surface exists,
 * or while the lockdown or ignore flags are set. Otherwise it rescales every value, builds the
 * color list, compares key values with the last read to choose a deep or shallow refresh, and
 * calls refresh. renderTo reuses this same renderer through an offscreen PixelBuffer and can
 * overlay a caption on the result. Queued touch events are drained at the start of each
 * onDrawFrame, on the thread that draws.
 */
package com.allarix.exodus;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The listener role is active only between onSurfaceCreated, which registers it, and release,
 * which unregisters it.
 */
public class ExodusRenderer implements GLWallpaperService.Renderer, SharedPreferences.OnSharedPreferenceChangeListener {

	public static final String TAG = "TAG";

	public static final String RANDOM_COLORS = "RANDOM_COLORS";
	public static final int MAX_COLORS = 3;
	public static final int MOVING_STATE_NONE = 0;
	public static final int MOVING_STATE_IN = 1;
	public static final int MOVING_STATE_WAIT = 2;
	public static final int SHIFT_OFFSET = 200;

	private static final String SHARED_PREFS_COLOR_NONE = "None";

	Shape[] ss;

	GLShapeHolder mBack;

	float mTouchOffsetX;
	float mTouchOffsetY;

	float offsetX;
	float offsetY;

	Path[] mIconPaths = null;
	ArrayList<Integer> mIconList = new ArrayList<Integer>();

	Random rand = new Random();

	int surfaceW = -1;
	int surfaceH = -1;

	int squareWidth = 40;
	int squareSpace = 10; // The space between each square
	/**
	 * Evaluated once at construction as 40 + 10 = 50; later changes to squareWidth or squareSpace
	 * do not update it.
	 */
	int squareTotal = squareWidth + squareSpace; // The width (and height) of the squares containing the shapes, plus the spacing between

	int numX = 10; // The number of spaces horizontally
	int numY = 16; // The number of spaces vertically

	/**
	 * Also fixed at construction: 10 * 16 = 160.
	 */
	int numSquares = numX * numY;

	Paint mBackPaint = new Paint();
	int mBackColorInt = Color.BLACK;

	Paint textPaint = new Paint();

	// The parameter objects
	Params mParams = new Params();

	private float mShiftOffsetX = 0f;

	int mTouchWaveMaxTime = -1;

	int mFps = 60;

	// Time variables
	long lastTime = 0;
	long startTime = 0;

	Path mPath = new Path();
	Path mPath2 = new Path();

	double hdy = 0;
	double distx = 0;
	double disty = 0;

	int mTouchDivisorX = 1;
	int mTouchDivisorY = 1;

	boolean hexGrid = false;

	float[] mTouchScales = null;
	float[] mTouchScalesZero = null;

	float[] mTouchScaleX = null;
	float[] mTouchScaleY = null;

	private boolean mLockdown = false;

	// this is used when making a lot of changes to the shared prefs at once,
	// so that we only have to update the wallpaper once at the end
	private boolean mIgnore = false;

	public boolean mErrorOccured = false;
	public boolean mShowDefaultPic = false;
	public boolean mLoading = false;

	Context ownerContext = null;
	FrameDrawer frameDrawer = null;

	// ---------------------------------------------------------------------
	// Picture variables

	Bitmap picOrig = null;
	PointF picOffset = new PointF();

	Bitmap picShadow = null;

	PointF picShadowOffset = new PointF();

	float mShadowBlurRadius = 3f;
	PointF mShadowOffsetRel = new PointF(0f, 2f);
	RectF mPathBounds = new RectF();

	Bitmap mShapeBitmap = null;
	
	Bitmap mLoadingBitmap = null;

	Rect centerBounds = null;

	// ---------------------------------------------------------------------
	// preference variables

    private SharedPreferences mPrefs = null;
    
	/**
	 * Gates both onSharedPreferenceChanged and refresh; set true in onSurfaceCreated and false in
	 * release.
	 */
	private boolean mSurfaceCreated = false;
    private boolean mSurfaceChanged = false;
    
    /**
     * Stays false until the first full settings read, and that first read always forces a deep
     * refresh.
     */
    private boolean mPrefsInit = false;

    private boolean mFileNotFound = false;
    private String mImagePath = "";
    private String mLastImagePath = "";
       
    // ---------------------------------------------------------------------
    // shape bitmap prefs changed stuff
    
    private int mLastSquareWidth = -1;
    int mLastSquareSpace = -1;
    int mLastShiftColumns = -1;
    private boolean mLastSlideShapes = false;
    
    private int mLastShapeType = -1;
    private int mLastRoundRectRadius = -1;
    
    private boolean mLastShowShadows = false;
    
    // ---------------------------------------------------------------------
    // color prefs changed stuff

    float mBackColorR = 1f;
    float mBackColorG = 1f;
    float mBackColorB = 1f;
    
    boolean moving = false;

    private boolean mStandardRender = true;
    
    private PixelBuffer mPixelBuffer = null;
    
	// The square objects that get interacted with and move.
    int numSquares2 = 50;
	GLShapeHolder[] squares = null;
	
	Context context = null;
	
	Object ssLock = new Object();
    
	// ---------------------------------------------------------------------
	    
	public ExodusRenderer(Context context, FrameDrawer frameDrawer, boolean standardRenderer)
	{
		Log.w(TAG, "ExodusRenderer");
		this.context = context;
        
		// The scene receives the same mParams reference that onSharedPreferenceChanged later
		// writes into.
		scene = new Scene(this.context, mParams);
		
        ownerContext = context;

        this.frameDrawer = frameDrawer;
    	
        mStandardRender = standardRenderer;
    	
        // A thread-safe queue, so events can be added from another thread and drained by
        // processEvents in onDrawFrame.
        mEventQueue = new ConcurrentLinkedQueue<TouchEvent>();
        
		// textPaint is only used by renderTo to draw the caption over the offscreen bitmap.
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.LEFT);
		
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setTextSize(30);
		
		textPaint.setAntiAlias(true);
				
		textPaint.setShadowLayer(3, 0, 0, Color.BLACK);
        
        // ---------------------------------------------------------------------
		
        if(mStandardRender)
        	mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        else
        	mPrefs = context.getSharedPreferences("NON_STANDARD_PREFS", Context.MODE_PRIVATE); 
                
        // calling this puts the Default values into the Preferences when they haven't been set yet. 
     	PreferenceManager.setDefaultValues(context, R.xml.settings, true);      		     	
     	
		// set ignore to true, reset lockdown, and then set ignore to false
		mPrefs.edit().putBoolean("ignore", true).commit();

		// Lockdown is cleared while ignore is true, so a listener that sees this write also sees
		// ignore set and returns.
		mPrefs.edit().putBoolean("lockdown", false).commit();

		// Writing ignore last leaves both flags false, so the next real change is processed.
		mPrefs.edit().putBoolean("ignore", false).commit();
        
     	if( mStandardRender )
     	{
     		Log.i(TAG, " calling onSharedPreferenceChanged from ExodusRenderer");
     		// mSurfaceCreated is still false here, so this call returns at its first check; the
     		// real first read happens in onSurfaceCreated.
     		onSharedPreferenceChanged(mPrefs, null);
     	}
    }
	
	/**
	 * Reads every setting on each call, whatever key changed; key is null for the full reads made
	 * by the constructor, renderTo and onSurfaceCreated.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
	{
		Log.w(TAG, "onSharedPreferenceChanged, key: " + key);
		// Nothing is remembered when returning here; changes made before a surface exists are
		// picked up by the full read in onSurfaceCreated.
		if( mSurfaceCreated == false )
    	{
    		Log.i(TAG, " no surface, returning");
    		return;
    	}
		
		boolean deepRefresh = false;
		if(mPrefsInit == false)
			deepRefresh = true;
		
		// While lockdown is true every change is dropped; when the lockdown key itself flips back
		// to false, the check below forces a deep refresh to catch up.
		mLockdown = prefs.getBoolean("lockdown", false);
    	
    	if(mLockdown)
    	{
    		Log.i(TAG, " mLockdown! ignoring key change: " + key);
    		return;
    	}
    	if(key != null && key.equals("lockdown"))
		{
    		deepRefresh = true;
		}
    	 	
    	mIgnore = prefs.getBoolean("ignore", false);   
    	// A change to the ignore key itself is also dropped, so turning ignore back off does not
    	// trigger a refresh on its own.
    	if(mIgnore == true || (key != null && key.equals("ignore")) )
    	{
    		Log.i(TAG, " ignore! ignoring key change: " + key);
    		return;
    	}
    	
    	// --------------------------------------------
        // scene preferences

    	{
        	int val = getInt(prefs, ExodusApp.LGPref.SHARED_PREFS_NUM_SHAPES);
        	mParams.numShapes = val;
    	}

		{
			// the prefs scale for this is 0 to 100
			// we want 0 to 1
			{
				// Preference 0–100 becomes 0–1; for example 60 becomes 0.6, and after the scaling
				// below it becomes 3.0.
				float val = getInt(prefs, ExodusApp.LGPref.SHARED_PREFS_SHAPE_SIZE) * 0.01f;
				mParams.shapeSize = val;
			}
			{
				float val = getInt(prefs, ExodusApp.LGPref.SHARED_PREFS_SHAPE_SIZE_RAND) * 0.01f;
				mParams.shapeSizeRand = val;
			}
    		
    		// This gives shapeSize 0–5 and shapeSizeRand 0–0.75. For size 60 and rand 40:
    		// shapeSize 3.0, rand 0.3, lower 2.1, upper 3.9, base 2.1, range 1.8. The lower bound
    		// never drops below a quarter of shapeSize.
    		mParams.shapeSize *= 5f;
            mParams.shapeSizeRand *= 0.75f;
    		
    		float sizeLower = mParams.shapeSize * ( 1f - mParams.shapeSizeRand );
    		float sizeUpper = mParams.shapeSize * ( 1f + mParams.shapeSizeRand );
    		
    		mParams.shapeSizeBase = sizeLower;
    		mParams.shapeSizeRange = sizeUpper - sizeLower;
    		
    		{
    			float val = getInt(prefs, ExodusApp.LGPref.SHARED_PREFS_FADE_FREQ);
        		mParams.fadeFreq = val;
    		}
    		
    		// Both flags are decided on the raw 0–100 value: 0 turns fades off, 100 turns flips
    		// off, and any value in between keeps both. Afterwards the value is scaled to 0–1.
    		mParams.doFades = mParams.fadeFreq != 0;
    		mParams.doFlips = mParams.fadeFreq != 100;
    		
    		mParams.fadeFreq *= 0.01f;	
    		
    		// A higher preference gives a shorter flip. Preference 0 gives 0.01 * 101 = 1.01;
    		// preference 100 becomes 90 and gives 0.01 * 11 = 0.11.
    		float rawflipTime = getInt(prefs, ExodusApp.LGPref.SHARED_PREFS_FLIP_TIME);
    		rawflipTime *= 0.9f;
			mParams.rollerFlipTime = 0.01f * ( 101f - rawflipTime );
					
    		{
    			float val = getInt(prefs, ExodusApp.LGPref.SHARED_PREFS_WAIT_TIME);
        		// The wait time is simply the preference divided by 100, for example 50 gives 0.5.
        		mParams.rollerWaitTime = 0.01f * val;
    		}
						
			mParams.rollerTotalTime = mParams.rollerFlipTime + mParams.rollerWaitTime;
			
			// Higher values fade faster. Preference 100 becomes 95, then 0.06, then 0.18 after
			// tripling; preference 0 gives 1.01 * 3 = 3.03.
			float rawFadeSpeed = getInt(prefs, ExodusApp.LGPref.SHARED_PREFS_TRANS_SPEED);
			rawFadeSpeed *= 0.95f;
			mParams.fadeSpeed = 0.01f * (101f - rawFadeSpeed);
			mParams.fadeSpeed *= 3f;
						
			mParams.directionChangeOnSwipe = getBool(prefs, ExodusApp.LGPref.SHARED_PREFS_DIRECTION_CHANGE_ON_SWIPE);
						
			mParams.swipeDirSensitivity = 0.01f * getInt(prefs, ExodusApp.LGPref.SHARED_PREFS_DIRECTION_SWIPE_THRESH);
			mParams.directionRandomLong = getBool(prefs, ExodusApp.LGPref.SHARED_PREFS_DIRECTION_RANDOM_LONG);
			
			// the gui scale for this is 0 to 100
			// and this core code scale for this is -1 to +1
			mParams.initialTiltVertical = ( 0.02f * getInt(prefs, ExodusApp.LGPref.SHARED_PREFS_INITIAL_TILT_VERTICAL) ) - 1f;
			mParams.verticalTiltSwipe = getBool(prefs, ExodusApp.LGPref.SHARED_PREFS_TILT_SWIPE_VERTICAL);
			mParams.initialTiltHorizontal = -1f * ( ( 0.02f * getInt(prefs, ExodusApp.LGPref.SHARED_PREFS_INITIAL_TILT_HORIZONTAL) ) - 1f );
			mParams.horizontalTiltSwipe = getBool(prefs, ExodusApp.LGPref.SHARED_PREFS_TILT_SWIPE_HORIZONTAL);

			Log.i("TEST", "mParams.initialTiltVertical: " + mParams.initialTiltVertical);
			Log.i("TEST", "mParams.initialTiltHorizontal: " + mParams.initialTiltHorizontal);
			
			mParams.invertLighting = getBool(prefs, ExodusApp.LGPref.SHARED_PREFS_INVERT_LIGHTING);
					
			
			// The stored value is a numeric string. Codes 1 to 4 pick a fixed direction, and every
			// other number, including 0, leaves RANDOM.
			int direction = getIntFromString(prefs, ExodusApp.LGPref.SHARED_PREFS_DIRECTION);
			Scene.Dir tempDir = Scene.Dir.RANDOM;
			switch (direction) {
			case 1:
				tempDir = Scene.Dir.UP;
				break;
			case 2:
				tempDir = Scene.Dir.DOWN;
				break;
			case 3:
				tempDir = Scene.Dir.LEFT;
				break;
			case 4:
				tempDir = Scene.Dir.RIGHT;
				break;
			default:
				break;
			}
			mParams.direction = tempDir;

			
			mParams.highlight = getBool(prefs, ExodusApp.LGPref.SHARED_PREFS_HIGHLIGHT);
			mParams.highlightReverse = getBool(prefs, ExodusApp.LGPref.SHARED_PREFS_HIGHLIGHT_REVERSE);
			
			mParams.useTouch = getBool(prefs, ExodusApp.LGPref.SHARED_PREFS_USE_TOUCH);
						       
			// Codes 1 to 3 pick a fade, and anything else leaves RANDOM; invertLighting later
			// overrides this choice with BALLOON.
			int fadeType = getIntFromString(prefs, ExodusApp.LGPref.SHARED_PREFS_FADE_TYPE);
			Scene.Fade tempFade = Scene.Fade.RANDOM;
			switch (fadeType) {
			case 1:
				tempFade = Scene.Fade.RISE;
				break;
			case 2:
				tempFade = Scene.Fade.BALLOON;
				break;
			case 3:
				tempFade = Scene.Fade.TILT;
				break;
			default:
				break;
			}
			mParams.fadeType = tempFade;
			

			String backColorString = ExodusApp.LGPref.SHARED_PREFS_COLOR_BACK.defString;
			try { 
				backColorString = prefs.getString(ExodusApp.LGPref.SHARED_PREFS_COLOR_BACK.name(), ExodusApp.LGPref.SHARED_PREFS_COLOR_BACK.defString);
				// If the string cannot be parsed, mBackColorInt falls back to black, but
				// backColorString keeps the stored text.
				mBackColorInt = Color.parseColor(backColorString); 
			} catch (Exception e) { // Invalid color string
				mBackColorInt = Color.BLACK;
				e.printStackTrace(); 
			}
			
			// Each channel is normalized to 0–1, for example a channel value of 128 gives about
			// 0.502.
			mBackColorR = (float)Color.red(mBackColorInt) / 255.0f;
			mBackColorG = (float)Color.green(mBackColorInt) / 255.0f;
			mBackColorB = (float)Color.blue(mBackColorInt) / 255.0f;
						
			ArrayList<ColorScale> colorList = new ArrayList<ColorScale>();
			
			// The background color is always the first color.
			ColorScale backColorScale = new ColorScale(backColorString);
			// Entry 0 is the background. Entry 1 is either the background again or color 1,
			// followed by up to three more colors, so the array holds at most five entries.
			colorList.add(backColorScale);
			
			mParams.firstColorMatch = getBool(prefs, ExodusApp.LGPref.SHARED_PREFS_FIRST_COLOR_MATCH);
			if (mParams.firstColorMatch) {
				colorList.add(backColorScale);
			} else {
				try {
					String val = prefs.getString(ExodusApp.LGPref.SHARED_PREFS_COLOR_1.name(), ExodusApp.LGPref.SHARED_PREFS_COLOR_1.defString);								
					colorList.add(new ColorScale(val));
				} catch (Exception e) { e.printStackTrace(); }
			}
						
			try {
				String val = prefs.getString(ExodusApp.LGPref.SHARED_PREFS_COLOR_2.name(), ExodusApp.LGPref.SHARED_PREFS_COLOR_2.defString);
				// A slot set to "None", in any letter case, is skipped, as is a disabled
				// ColorScale; an exception is logged and only that slot is skipped.
				if (!val.equalsIgnoreCase(SHARED_PREFS_COLOR_NONE))
				{
					ColorScale c = new ColorScale(val);
					if(c.enabled)
						colorList.add(c);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				String val = prefs.getString(ExodusApp.LGPref.SHARED_PREFS_COLOR_3.name(), ExodusApp.LGPref.SHARED_PREFS_COLOR_3.defString);
				if (!val.equalsIgnoreCase(SHARED_PREFS_COLOR_NONE))
				{
					ColorScale c = new ColorScale(val);
					if(c.enabled)
						colorList.add(c);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				String val = prefs.getString(ExodusApp.LGPref.SHARED_PREFS_COLOR_4.name(), ExodusApp.LGPref.SHARED_PREFS_COLOR_4.defString);
				if (!val.equalsIgnoreCase(SHARED_PREFS_COLOR_NONE))
				{
					ColorScale c = new ColorScale(val);
					if(c.enabled)
						colorList.add(c);					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			mParams.colors = colorList.toArray(new ColorScale[colorList.size()]);
		
			
			// shadow color is just base color, but darker
			int myColor = mParams.colors[0].intColor;
			
			float[] hsv = new float[3];
			Color.colorToHSV(myColor, hsv);
			
			hsv[2] *= 0.5f;
			
			myColor = Color.HSVToColor(hsv);
			
			mParams.mShadowColor = new Integer(myColor);
      		
			// highlight color
			try {
				String val = prefs.getString(ExodusApp.LGPref.SHARED_PREFS_COLOR_HIGHLIGHT.name(), ExodusApp.LGPref.SHARED_PREFS_COLOR_HIGHLIGHT.defString);
				// When the highlight is "None", the highlightColor from earlier reads is left
				// unchanged.
				if (!val.equalsIgnoreCase(SHARED_PREFS_COLOR_NONE))
				{
					mParams.highlightColor = new ColorScale( val );
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if( mParams.invertLighting )
		{
			// Inverted lighting always uses the BALLOON fade, whatever fade type is chosen.
			mParams.fadeType = Scene.Fade.BALLOON;
		}

		// set deep refresh based on certain settings changing
        if( mParams.numShapes != mParams.numShapesPrev
        		|| mParams.shapeSize != mParams.shapeSizePrev
        		|| mParams.shapeSizeRand != mParams.shapeSizeRandPrev
        		|| mParams.highlight != mParams.highlightPrev
        		|| mParams.highlightReverse != mParams.highlightReversePrev
        		|| mParams.firstColorMatch != mParams.firstColorMatchPrev
        		|| mParams.invertLighting != mParams.invertLightingPrev
        		|| ExodusApp.LGPref.SHARED_PREFS_COLOR_BACK.name().equals(key)
        		|| ExodusApp.LGPref.SHARED_PREFS_COLOR_1.name().equals(key)
        		|| ExodusApp.LGPref.SHARED_PREFS_COLOR_2.name().equals(key)
        		|| ExodusApp.LGPref.SHARED_PREFS_COLOR_3.name().equals(key)
        		|| ExodusApp.LGPref.SHARED_PREFS_COLOR_4.name().equals(key)
        		|| ExodusApp.LGPref.SHARED_PREFS_COLOR_HIGHLIGHT.name().equals(key) )
        {
        	// Deep refresh runs when a compared value differs from the last read or the changed
        	// key is a color; timing, direction, tilt and touch changes go through a shallow
        	// refresh. On full reads with a null key, only the value comparisons count.
        	deepRefresh = true;        	
        }

		// These are recorded only after the comparison above, so the next call compares against
		// this read.
		mParams.numShapesPrev = mParams.numShapes;
		mParams.shapeSizePrev = mParams.shapeSize;
		mParams.shapeSizeRandPrev = mParams.shapeSizeRand;
		mParams.highlightPrev = mParams.highlight;
		mParams.highlightReversePrev = mParams.highlightReverse;
		mParams.invertLightingPrev = mParams.invertLighting;
		mParams.firstColorMatchPrev = mParams.firstColorMatch;
    	 
    	mErrorOccured = false;
      	// Must be set before refresh, since refresh returns early while mPrefsInit is false.
      	mPrefsInit = true;
		        
      	refresh(deepRefresh);
	}
	    
	/**
	 * Does nothing until a surface exists and settings have been read once; deepRefresh is passed
	 * straight to the scene.
	 */
	void refresh( boolean deepRefresh )
	{
		if( !mSurfaceCreated || !mPrefsInit )
		{
			return;
		}
		
		scene.refresh(deepRefresh);
	}

	//--------------------------------------------------------------------------------------
	// Input stuff

    protected ConcurrentLinkedQueue<TouchEvent> mEventQueue;
    
    /**
     * Polls in FIFO order until the queue is empty, so events that arrive while draining are also
     * handled in this frame.
     */
    protected void processEvents() {
        // Start any pending events.
        TouchEvent e = null;
        while ((e = mEventQueue.poll()) != null) {
            processTouchEvent(e);
        }
    }
    
    protected void processTouchEvent(TouchEvent e)
    {
    	// The float difference is truncated before the integer division, for example x = 137.6
    	// with zero offsets and divisor 50 gives 137 / 50 = 2.
    	int xspot = (int)(e.x - mTouchOffsetX - mShiftOffsetX) / mTouchDivisorX;

    	if (hexGrid)
    	{
    		// odd columns of a hex grid are shifted down by half a cell
	    	if(xspot % 2 == 1)
	    		{ e.y = (float)(e.y - hdy); }
    	}

    	int yspot = (int)(e.y - mTouchOffsetY) / mTouchDivisorY;

    	int i = xspot + ( numX * yspot );
    }
    
    private void touchShape(int index, boolean primary, int waveId, int waveDist )
    {
    }
    
    // Helpers for reading values from SharedPreferences, falling back to the default on failure.
    private int getInt(SharedPreferences prefs, String key, int defValue) {
    	// SharedPreferences throws ClassCastException when the key holds a different type;
    	// catching it returns the default instead.
    	try {
    		return prefs.getInt(key, defValue);
    	} catch (Exception e) {
    		return defValue;
    	}
    }

    /**
     * Uses the enum constant's name as the key and its defInt as the default.
     */
    private int getInt(SharedPreferences prefs, ExodusApp.LGPref pref) {
    	try {
    		return prefs.getInt(pref.name(), pref.defInt);
    	} catch (Exception e) {
    		return pref.defInt;
    	}
    }

    /**
     * Only the read is guarded. Integer.parseInt runs outside the try, so a non-numeric string
     * throws NumberFormatException to the caller.
     */
    private int getIntFromString(SharedPreferences prefs, ExodusApp.LGPref pref) {
    	String result = null;
    	try {
    		result = prefs.getString(pref.name(), pref.defString);
    	} catch (Exception e) {
    		result = pref.defString;
    	}
    	return Integer.parseInt(result);
    }
    
    private int getIntFromString(SharedPreferences prefs, String key, String defValue) {
    	String value = null;
    	try {
    		value = prefs.getString(key, defValue);
    	} catch (Exception e) {
    		value = defValue;
    	}
    	return Integer.parseInt(value);
    }

    private String getString(SharedPreferences prefs, String key, String defValue) {
    	String value = null;
    	try {
    		value = prefs.getString(key, defValue);
    	} catch (Exception e) {
    		value = defValue;
    	}
    	return value;
    }

    /**
     * Same pattern as getInt, with the enum's defBool used both as default and as fallback on a
     * type mismatch.
     */
    private boolean getBool(SharedPreferences prefs, ExodusApp.LGPref pref) {
    	boolean flag;
    	try {
    		flag = prefs.getBoolean(pref.name(), pref.defBool);
    	} catch (Exception e) { 
    		flag = pref.defBool;
    	}
    	return flag;
    }    
    
    private boolean getBool(SharedPreferences prefs, String key, boolean defValue) {
    	try {
    		return prefs.getBoolean(key, defValue);
    	} catch (Exception e) {
    		return defValue;
    	}
    }

	//------------------------------------------------------------------------------------------------------------------
	
	// The particular scene being rendered.
	Scene scene;
    
    public void onOffsetsChanged(float xOffset, float yOffset,
            float xStep, float yStep,
            int xPixels, int yPixels)
    {
    	// Only the horizontal offset is forwarded; the vertical offset, steps and pixel values are
    	// unused.
    	if( scene != null )
    	{
    		scene.setXOffset(xOffset);
    	}
    }
    	
	public void onTouchEvent( MotionEvent event )
	{
		// Touches are passed straight to the scene on the caller's thread rather than through
		// mEventQueue.
		scene.onTouchEvent( event );
	}
	
	//---------------------------------------------------------------------------
        
    public void destroyPixelBuffer() {
        // After this, the next renderTo call creates a new buffer at the size it is given.
        if (mPixelBuffer != null) {
            mPixelBuffer.close();
            mPixelBuffer = null;
        }
    }
    
    /**
     * The buffer is created only when none exists, so later calls with a different width or height
     * reuse the first size until destroyPixelBuffer runs.
     */
    public Bitmap renderTo(SharedPreferences prefs, int width, int height, String displayName, boolean allowShrink) {
		Log.w(TAG, "renderTo");
          if (mPixelBuffer == null) {
              mPixelBuffer = new PixelBuffer(width, height);

              // use this same renderer for the offscreen buffer
              mPixelBuffer.setRenderer(this);
          }

          Log.i(TAG, " calling onSharedPreferenceChanged from renderTo");
          // A full read with the given prefs, applied before the offscreen frame is taken.
          onSharedPreferenceChanged(prefs, null);
          
          Bitmap result = mPixelBuffer.getBitmap();

  		  // The overlay is drawn only for a non-empty name. For width 480 the gradient covers x
  		  // 0–360, and the text starts at x 24, 80% of the way down.
  		  if (displayName != null && !displayName.equals("")) {
  			  Canvas c = new Canvas(result);
 			  // Draw the gradient
  			  RectF r = new RectF(0, 0, 0.75f * width, height);
  			  // Start and end share the same y, so the gradient runs horizontally from opaque
  			  // black to fully transparent, clamped past 75% of the width.
  			  LinearGradient grad = new LinearGradient(r.left, r.top, r.right, r.top,
  					  Color.BLACK, Color.argb(0, 0, 0, 0), Shader.TileMode.CLAMP);
  			  Paint displayGradientPaint = new Paint();
  			  displayGradientPaint.setShader(grad);
  			  displayGradientPaint.setStyle(Paint.Style.FILL);
  			  displayGradientPaint.setDither(false);
  			  c.drawRect(r, displayGradientPaint);
  		      // Draw the text
  			  float textX = 0.05f * width;
  			  float textY = 0.8f * height;
  			  c.drawText(displayName, textX, textY, textPaint);
  			  c.drawText(displayName, textX, textY, textPaint);
  			  c.drawText(displayName, textX, textY, textPaint);
  		  }
              
          return result;
      }
    
    //---------------------------------------------------------------------------
    
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)	{ 
		Log.w(TAG, "onSurfaceCreated");
		// Set before the full read below, whose first check would otherwise return at once.
		mSurfaceCreated = true; 
		scene.onSurfaceCreated(gl, config);	
        		
		if( mPrefs != null )
		{        	
			// Registered only here, so settings changes reach this renderer only while a surface
			// exists.
			mPrefs.registerOnSharedPreferenceChangeListener(this);
			Log.i(TAG, " calling onSharedPreferenceChanged from onSurfaceCreated");
			onSharedPreferenceChanged(mPrefs, null);
		}
	}
	//--------------------------------------------------------------------------------------------------------------------------------
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		Log.w(TAG, "onSurfaceChanged");
		// Only forwards the new size to the scene; surfaceW is not updated here.
		mSurfaceChanged = true;
		Log.i(TAG, " onSurfaceChanged - surfaceW: " + surfaceW);
		Log.i(TAG, " onSurfaceChanged - width: " + width);
		if(scene != null)
			scene.onSurfaceChanged(gl, width, height);
	}

	//--------------------------------------------------------------------------------------------------------------------------------
	
	@Override
	public void onDrawFrame(GL10 gl) {
    	if(scene != null) {
    		try {
    			// Handle queued touch events.
    			processEvents();
    			// Actually draw a frame.
    			scene.onDrawFrame(gl);
    		} catch (Exception e) {
    			// Any exception from event handling or drawing is logged, so one failed frame does
    			// not leave onDrawFrame.
    			Log.e(TAG, "onDrawFrame failed!", e);
    		}
    		if( !mStandardRender ) Log.i( "backgroundLoad", "drawing all done");
    	}
	}

    public void release() {
        if (mPrefs != null) {
            mPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }
        // Clearing the flag makes later onSharedPreferenceChanged and refresh calls return early
        // until the next onSurfaceCreated.
        mSurfaceCreated = false;
    }
}
