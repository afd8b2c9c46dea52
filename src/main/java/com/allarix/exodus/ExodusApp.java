/*
 * Application class holding app-wide static state and lookups. These are descriptors for each
 * tunable preference, package and version queries through PackageManager, and two in-memory
 * values: a coverage anti-aliasing flag and a recent theme title. isPro compares this app's own
 * package name with PACKAGE_EXODUS_PRO. Every helper is static and takes a Context where it needs
 * one.
 */
package com.allarix.exodus;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class ExodusApp extends Application {
	public static final String TAG = "TAG";

	public static String PACKAGE_EXODUS_PRO = "com.allarix.exoduspro";
	private static String RECENT_THEME_TITLE = "";
	public static final String STORAGE_DIR = "ExodusPics";

	/**
	 * Type codes for LGPref.type. In the constants below, int and bool entries carry an empty
	 * defString, while string-list and colour entries carry their default in defString.
	 */
	public static final int PREF_TYPE_INT = 0;
	public static final int PREF_TYPE_STRING_LIST = 1;
	public static final int PREF_TYPE_STRING_COLOR = 2;
	public static final int PREF_TYPE_BOOL = 3;
	public static final int PREF_TYPE_STRING = 4;
		
	public enum LGIcon {
		/**
		 * The leading semicolon closes an empty constant list, so this type declares no values.
		 * Its constructor fixes the shape: a rotate flag, a name and a two-dimensional float
		 * table.
		 */
		;
		public boolean rotate;
		public float[][] data;
		public String name;
		LGIcon(boolean rotate, String name, float[][] data) {
			this.rotate = rotate;
			this.data = data;
			this.name = name;
		}
	}

	public enum LGPref {
		/**
		 * Arguments map in order to name, type, defInt, defString, defBool, min, max, pro, holiday
		 * and randomize. Example: SHARED_PREFS_SHAPE_SIZE_RAND is labelled "Size Randomness", has
		 * type int, default 35, defBool true, range 0–100, pro true and holiday false.
		 */
		SHARED_PREFS_NUM_SHAPES("Block Count", PREF_TYPE_INT, 100, "", false, 1, 200, false, false, true),
		SHARED_PREFS_SHAPE_SIZE("Block Size", PREF_TYPE_INT, 35, "", false, 1, 100, false, false, true),
		SHARED_PREFS_SHAPE_SIZE_RAND("Size Randomness", PREF_TYPE_INT, 35, "", true, 0, 100, true, false, true),
		SHARED_PREFS_FADE_FREQ("Flip/Fade Ratio", PREF_TYPE_INT, 50, "", false, 0, 100, false, false, true),
		SHARED_PREFS_FLIP_TIME("Flip Speed", PREF_TYPE_INT, 60, "", false, 1, 100, false, false, true),
		SHARED_PREFS_WAIT_TIME("Wait Time", PREF_TYPE_INT, 70, "", false, 1, 100, false, false, true),
		SHARED_PREFS_FADE_TYPE("Fade Type", PREF_TYPE_STRING_LIST, 999, "1", false, 0, 3, false, false, true),
		SHARED_PREFS_TRANS_SPEED("Fade Speed", PREF_TYPE_INT, 50, "", false, 1, 100, true, false, true),
		SHARED_PREFS_DIRECTION("Initial Direction", PREF_TYPE_STRING_LIST, 999, "0", false, 0, 4, false, false, true),
		SHARED_PREFS_DIRECTION_CHANGE_ON_SWIPE("Swipes Change Direction", PREF_TYPE_BOOL, 999, "", true, 0, 100, true, false, true),
		SHARED_PREFS_DIRECTION_SWIPE_THRESH("Swipe Sensitivity", PREF_TYPE_INT, 25, "", false, 5, 75, true, false, true),
		SHARED_PREFS_DIRECTION_RANDOM_LONG("Random Direction", PREF_TYPE_BOOL, 999, "", true, 0, 100, true, false, true),
		SHARED_PREFS_USE_TOUCH("Touch to Create", PREF_TYPE_BOOL, 999, "", true, 0, 100, false, false, true),
		SHARED_PREFS_INVERT_LIGHTING("Invert Lighting", PREF_TYPE_BOOL, 999, "", false, 0, 100, false, false, true),
		SHARED_PREFS_TILT_SWIPE_VERTICAL("Vertical View Swipe", PREF_TYPE_BOOL, 999, "", true, 0, 100, true, false, true),
		SHARED_PREFS_INITIAL_TILT_VERTICAL("Vertical Viewpoint", PREF_TYPE_INT, 40, "", false, 0, 100, true, false, true),
		SHARED_PREFS_TILT_SWIPE_HORIZONTAL("Horizontal View Swipe", PREF_TYPE_BOOL, 999, "", true, 0, 100, true, false, true),
		SHARED_PREFS_INITIAL_TILT_HORIZONTAL("Horizontal Viewpoint", PREF_TYPE_INT, 30, "", false, 0, 100, true, false, true),
		SHARED_PREFS_COLOR_BACK("Background Color", PREF_TYPE_STRING_COLOR, 999, "#ffffff", false, 0, 100, false, false, true),
		SHARED_PREFS_FIRST_COLOR_MATCH("First Color Match", PREF_TYPE_BOOL, 999, "", false, 0, 100, false, false, true),
		SHARED_PREFS_COLOR_1("Color 1", PREF_TYPE_STRING_COLOR, 999, "#ffffff", false, 0, 100, false, false, true),
		SHARED_PREFS_COLOR_2("Color 2", PREF_TYPE_STRING_COLOR, 999, "-#0000ff", false, 0, 100, true, false, true),
		SHARED_PREFS_COLOR_3("Color 3", PREF_TYPE_STRING_COLOR, 999, "-#ff0000", false, 0, 100, true, false, true),
		SHARED_PREFS_COLOR_4("Color 4", PREF_TYPE_STRING_COLOR, 999, "-#ffff00", false, 0, 100, true, false, true),
		SHARED_PREFS_HIGHLIGHT("Use Highlight Color", PREF_TYPE_BOOL, 999, "", false, 0, 100, false, false, true),
		SHARED_PREFS_COLOR_HIGHLIGHT("Highlight Color", PREF_TYPE_STRING_COLOR, 999, "#ff0000", false, 0, 100, true, false, true),
		SHARED_PREFS_HIGHLIGHT_REVERSE("Reverse Highlight", PREF_TYPE_BOOL, 999, "", true, 0, 100, true, false, true);

		public String name;
		public int type;
		public int defInt;
		public String defString;
		public boolean defBool;
		public int min;
		public int max;
		public boolean pro;
		public boolean holiday;
		public boolean randomizable;
		/**
		 * The nine-argument form sets randomizable to false. Each constant above uses the
		 * ten-argument form and passes true.
		 */
		LGPref(String name, int type, int defInt, String defString, boolean defBool, int min, int max, boolean pro, boolean holiday) {
			init(name, type, defInt, defString, defBool, min, max, pro, holiday, false);
		}
		LGPref(String name, int type, int defInt, String defString, boolean defBool, int min, int max, boolean pro, boolean holiday, boolean randomize) {
			init(name, type, defInt, defString, defBool, min, max, pro, holiday, randomize);
		}
		/**
		 * Both constructors funnel here, so each field is assigned in one place.
		 */
		private void init(String name, int type, int defInt, String defString, boolean defBool, int min, int max, boolean pro, boolean holiday, boolean randomize) {
			this.name = name;
			this.type = type;
			this.defInt = defInt;
			this.defString = defString;
			this.defBool = defBool;
			this.min = min;
			this.max = max;
			this.pro = pro;
			this.holiday = holiday;
			this.randomizable = randomize;
		}
	}
	
	/**
	 * Static, so the flag is shared by all callers and lasts only as long as the process.
	 */
	private static boolean coverageAA = false;	

	public ExodusApp() {
		super();
	}
		
	public static void setCoverageAA(boolean aa) {
		coverageAA = aa;
	}
	
	public static boolean getCoverageAA() {
		return coverageAA;
	}
	
	public static boolean isIconPackageInstalled(Context context) {
		// Always returns false; the context is not read.
		return false;
	}
	
	public static boolean isPro(Context context) {
		// If the lookup throws, getPackageName returns its empty default, which cannot equal the
		// pro package name, so the result is false.
		String name = getPackageName(context);
		boolean result = name.equals(PACKAGE_EXODUS_PRO); 
		return(result);
	}
	
	/**
	 * Checks whether the given package is installed.
	 * @param c
	 * @param packageName
	 * @return
	 */
	public static boolean isPackageInstalled(Context c, String packageName) {
		PackageManager pm = c.getPackageManager();
		boolean installed = false;
		try {
		    // getPackageInfo throws NameNotFoundException for a package that is not present, and
		    // the catch leaves installed false. Flag 0 asks for no extra detail.
		    PackageInfo info = pm.getPackageInfo(packageName, 0);
		    if (info != null) {
		    	installed = true;
		    }
		} catch(PackageManager.NameNotFoundException e) {}
		return installed;	
	}

	public static int getVersionCode(Context context) {
		int result = -1;
		try {
			String packageName = context.getApplicationInfo().packageName;
			// Any failure is printed and leaves the -1 result. GET_META_DATA is requested,
			// although only versionCode is read.
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
			result = pInfo.versionCode; 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static String getPackageName(Context context) {
		String result = "";
		try {
			// getApplicationInfo describes this app itself, so the result is its own package name.
			// On an exception, the empty default stays.
			result = context.getApplicationInfo().packageName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static String getRecentThemeTitle() {
		// The title is held in a static field for the process only. clearRecentThemeTitle restores
		// the initial empty value, and nothing here stores it elsewhere.
		return(RECENT_THEME_TITLE);
	}
	
	public static void setRecentThemeTitle(String t) {
		RECENT_THEME_TITLE = t;
	}
	
	public static void clearRecentThemeTitle() {
		RECENT_THEME_TITLE = "";
	}
}
