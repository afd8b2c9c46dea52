/*
 * Lists, applies, saves and deletes visual themes for the settings held in the default shared
 * preferences. A list file maps each theme key beginning with CPX to a pipe-separated string whose
 * first field is the theme name. The same key also names that theme's own preferences file, which
 * holds its settings. Built-in themes are seeded into both whenever the stored theme version is
 * below THEME_VERSION. User themes are saved by copying the default preferences into a new file.
 * Applying a theme clears the default preferences under a lockdown flag, copies back only values
 * that differ from their ExodusApp.LGPref defaults, then finishes the activity.
 */
package com.allarix.exodus;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Map;

/**
 * Serves as the list screen and as the click listener for both the save button and list rows.
 * Context-menu actions record the chosen row in clickPosition before any confirmation dialog calls
 * back into the delete or replace methods.
 */
public class ThemeManager extends ListActivity implements View.OnClickListener, AdapterView.OnItemClickListener
{
	/**
	 * Preferences file that indexes every theme: keys are theme file names, values are each
	 * theme's pipe-separated description string.
	 */
	private static final String THEME_LIST_PREF_NAME = "ProfileActivity3";
	/**
	 * Request code passed to finishActivity once a theme has been applied.
	 */
	public static final int INTENT_PROFILE_MANAGER_2_ID_START = 3;
	/**
	 * Holds the highest built-in theme version already seeded; while it reads lower than
	 * THEME_VERSION, addDefaultProfiles adds any built-in entry newer than it.
	 */
	private static final String KEY_THEME_VERSION = "KEY_THEME_VERSION";
	private static final int THEME_VERSION = 2;
	public final static String SHARED_PREFS_FORCE_BACKGROUND = "SHARED_PREFS_FORCE_BACKGROUND";
	public final static String SHARED_PREFS_USE_BACKGROUND = "SHARED_PREFS_USE_BACKGROUND";
	final static String IMAGE_NAME_NONE = "NONE";
	/**
	 * Built-in themes. Each has a 16-character key, "CPX" plus 13 digits, that is both its list
	 * key and its own preferences file name. Each also has a list value whose text before the
	 * first pipe is the shown name, and the THEME_VERSION at which it was added. applyFromPreset
	 * holds the matching settings.
	 */
	private enum DefaultPref
	{
		BOYS_AND_GIRLS("CPX0000000000002", "Boys and Girls|#ff000d26|#ffffffff|-#00FF00|-#FF0000|-#FFFF00|true|true", 2),
		PURPLE_DAZE("CPX0000000000003", "Purple Daze|#ff000d26|#ffffffff|-#00FF00|-#FF0000|-#FFFF00|true|true", 2),
		PASTURE("CPX0000000000004", "Pasture|#ff000d26|#ffffffff|-#00FF00|-#FF0000|-#FFFF00|true|true", 2),
		DARK_BUBBLES("CPX0000000000005", "Dark Bubbles|#ff000d26|#ffffffff|-#00FF00|-#FF0000|-#FFFF00|true|true", 2),
		INTERNAL("CPX0000000000007", "Internal|#ff000d26|#ffffffff|-#00FF00|-#FF0000|-#FFFF00|true|true", 2),
		INVERTED("CPX0000000000008", "Inverted|#ff000d26|#ffffffff|-#00FF00|-#FF0000|-#FFFF00|true|true", 2),
		SINKING("CPX0000000000010", "Sinking|#ff000d26|#ffffffff|-#00FF00|-#FF0000|-#FFFF00|true|true", 2),
		ROLLING_PRETTY("CPX0000000000011", "Rolling Pretty|#ff000d26|#ffffffff|-#00FF00|-#FF0000|-#FFFF00|true|true", 2),
		TUMBLE_FADE("CPX0000000000012", "Tumble Fade|#ff000d26|#ffffffff|-#00FF00|-#FF0000|-#FFFF00|true|true", 2),
		PARTLY_CLOUDY("CPX0000000000013", "Partly Cloudy|#ff000d26|#ffffffff|-#00FF00|-#FF0000|-#FFFF00|true|true", 2),
		SLOW_DAY("CPX0000000000014", "Slow Day|#ff000d26|#ffffffff|-#00FF00|-#FF0000|-#FFFF00|true|true", 2),
		CHAOS("CPX0000000000015", "Chaos|#ff000d26|#ffffffff|-#00FF00|-#FF0000|-#FFFF00|true|true", 2),
		CYAN_CITY("CPX0000000000016", "Cyan City|#ff000d26|#ffffffff|-#00FF00|-#FF0000|-#FFFF00|true|true", 2),
		SPARSE("CPX0000000000017", "Sparse|#ff000d26|#ffffffff|-#00FF00|-#FF0000|-#FFFF00|true|true", 2),
		BUBBLES("CPX0000000000018", "Bubbles|#ff000d26|#ffffffff|-#00FF00|-#FF0000|-#FFFF00|true|true", 2),
		MEGATRON("CPX0000000000019", "Megatron|#ff000d26|#ffffffff|-#00FF00|-#FF0000|-#FFFF00|true|true", 2),
		CANDY("CPX0000000000020", "Candy|#ff000d26|#ffffffff|-#00FF00|-#FF0000|-#FFFF00|true|true", 2),
		;

		public String mNameDisplay = "";
		public String mNameFile = "";
		public int mVersion = 0;
		DefaultPref(final String file, final String display, final int version)
		{
			mNameDisplay = display;
			mNameFile = file;
			mVersion = version;
		}
	}
	/**
	 * Used by both the static lookup and the activity, so both read the same theme list.
	 */
	public static SharedPreferences getThemeListPrefs(final Context ctx)
	{
		return ctx.getSharedPreferences(THEME_LIST_PREF_NAME, Context.MODE_PRIVATE);
	}
	/**
	 * themeName must be a list key such as CPX0000000000002, not a display name. Returns null when
	 * the key is absent or when reading or parsing throws.
	 */
	public static ColorProfile2 getThemeProfile(final Context ctx, final String themeName)
	{
		ColorProfile2 output = null;
		try {
			final SharedPreferences sp = getThemeListPrefs(ctx);
			if (sp.contains(themeName))
			{
				output = new ColorProfile2(themeName, sp.getString(themeName, ""));
			}
		} catch (Exception e) {
		}
		return output;
	}
	
	/**
	 * mPrefs is the default preferences file holding the live settings that applying a theme
	 * overwrites.
	 */
	private SharedPreferences mPrefs = null;
	/**
	 * The theme list file from getThemeListPrefs.
	 */
	private SharedPreferences mActivityPrefs = null;

	Button saveButton;
	Button deleteAllButton;

	ListView list;
	LazyAdapter adapter;
	ArrayList<ColorProfile2> items;
	/**
	 * Largest N seen in names of the form "Theme #N". It is never lowered, and the save dialog
	 * proposes N + 1.
	 */
	int maxProfileIndex = 0;
	/**
	 * Snapshot of the live settings taken in onCreate; createWithName renames it and stores its
	 * string as a new theme's list value.
	 */
	ColorProfile2 mainProfile;
	/**
	 * Separate small file holding only the flag for the one-time notice.
	 */
	private final String PREFS_NAME = "ThemeManager";
	private final String PREFS_HOWTO_DISMISSED = "PREFS_HOWTO_DISMISSED";

	private boolean mIsPro = false;
	/**
	 * Built when the activity is constructed on the UI thread, so the delayed apply also runs on
	 * the UI thread.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Profile that mSetRunnable will apply; each new selection inside the delay replaces it.
	 */
	private ColorProfile2 mCachedProfile;
	private final Runnable mSetRunnable = new Runnable() {
		@Override
		public void run() {
			setProfileAndExitDelayed(mCachedProfile);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read once per creation; the save button, the replace action and their labels all branch
		// on it.
		mIsPro = ExodusApp.isPro(this);
		setContentView(R.layout.theme_manager_layout_pro);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mActivityPrefs = getThemeListPrefs(this);
		saveButton = (Button)findViewById(R.id.profiles_save_button);
		saveButton.setOnClickListener(this);

		items = new ArrayList<ColorProfile2>();

		// Built from the default preferences before any theme is applied here, so it reflects the
		// settings in force when the screen opened.
		mainProfile = new ColorProfile2(mPrefs);
		mainProfile.name = "Current";

		final ImageView iv = (ImageView)findViewById(R.id.manager_image_current);

		final ViewTreeObserver vto = iv.getViewTreeObserver();
		// The ImageView has no measured size until the first layout pass, so the "Current" preview
		// is rendered from this callback rather than in onCreate.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removed first, so the preview renders once even though layouts repeat.
				iv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				try {
					final SharedPreferences previewPrefs = PreferenceManager.getDefaultSharedPreferences(ThemeManager.this);
					final ExodusRenderer lgr = new ExodusRenderer(ThemeManager.this, null, false);
					final int w = iv.getMeasuredWidth();
					final int h = iv.getMeasuredHeight();
					Log.d("PixelBuffer", "ThemeManager->renderTo");
					Log.d("PixelBuffer", "  w " + w);
					Log.d("PixelBuffer", "  h " + h);
					// Renders the live settings at the view's measured size; on any exception the
					// stack trace is printed and the image stays unset.
					final Bitmap bitmap = lgr.renderTo(previewPrefs, w, h, "Current", true);
					// The renderer is built only for this one preview, so its pixel buffer is
					// released straight after use.
					lgr.destroyPixelBuffer();
					iv.setImageBitmap(bitmap);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		ListView list = getListView();
		list.setOnItemClickListener(this);
		adapter = new LazyAdapter(this, items);
		list.setAdapter(adapter);
		// The long-press menu comes from onCreateContextMenu, and its choices are handled in
		// onContextItemSelected.
		registerForContextMenu(list);
		// Must follow setAdapter, because refresh ends by sorting through the adapter.
		refresh();

		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// The flag is committed before the dialog is shown, so the notice appears at most once
		// even if the dialog is never dismissed.
		if (!sp.getBoolean(PREFS_HOWTO_DISMISSED, false)) {
			sp.edit().putBoolean(PREFS_HOWTO_DISMISSED, true).commit();
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Theme Manager Notice");
			builder.setMessage("Try out these themes to get an idea of all the settings.  Feel free to base new themes off of the ones you like here.\n\nWhen you've got one you like, press 'Keep', so you can swap your favorites!");
			builder.setCancelable(true);
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			final AlertDialog alert = builder.create();
			alert.show();
		}
		// Free users still see the button, but onClick sends them to SettingsActivity.showPro
		// instead of saving.
		if (!mIsPro) {
			saveButton.setText("Keep (PRO)");
		}
	}

	/**
	 * Rebuilds items from scratch. It first seeds built-ins if needed, then loads every list entry
	 * whose key contains CPX; the version key is skipped because it lacks CPX.
	 */
	private void refresh() {
		items.clear();
		addDefaultProfiles();
		Map<String,?> prefMap = mActivityPrefs.getAll();

		for (String key : prefMap.keySet()) {
			if (key.indexOf(PREFIX_PROFILE) != -1) {
				Object pref = prefMap.get(key);
				ColorProfile2 newProf = new ColorProfile2(key, pref.toString());
				items.add(newProf);
				// Only names with the "Theme #" prefix feed the counter. "Theme #12" gives
				// substring(7) = "12", so maxProfileIndex rises to 12 if it was lower. A
				// non-numeric tail throws inside the try and is only printed.
				if (newProf.name.indexOf(PREFIX_PROFILE_NAME) != -1) {
					final String nameNum = newProf.name.substring(PREFIX_PROFILE_NAME.length());
					try {
						final int nameNumInt = Integer.parseInt(nameNum);
						if (nameNumInt > maxProfileIndex) {
							maxProfileIndex = nameNumInt;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		// Reorders items through the adapter so the list shows them in ColorProfile2 comparator
		// order.
		adapter.sort(ColorProfile2.sColorProfileComparator);
	}
	/**
	 * Seeds built-in themes once per THEME_VERSION. On a fresh install prevVer is 0, so all 17
	 * entries have version 2 > 0, and each key not yet listed is added with its settings file.
	 */
	private void addDefaultProfiles()
	{
		final int prevVer = mActivityPrefs.getInt(KEY_THEME_VERSION, 0);
		if (prevVer < THEME_VERSION)
		{
			final SharedPreferences.Editor actEd = mActivityPrefs.edit();
			// The new version is committed before seeding, so a failure part-way is printed and
			// not retried on the next refresh.
			actEd.putInt(KEY_THEME_VERSION, THEME_VERSION);
			actEd.commit();
			try {
				for (final DefaultPref dp : DefaultPref.values())
				{
					final String prefFileName = dp.mNameFile;
					final String prefValue = dp.mNameDisplay;
					// An existing key is never overwritten, so a built-in the user replaced or
					// edited keeps its stored value when defaults are restored.
					if (!mActivityPrefs.contains(prefFileName)
							&& dp.mVersion > prevVer)
					{
						actEd.putString(prefFileName, prefValue);
						// Each built-in's settings live in a preferences file named by its key,
						// the same scheme createWithName uses for user themes.
						SharedPreferences sp = getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
						applyFromPreset(sp, dp);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			actEd.commit();
		}
	}

	// Writes the settings of a built-in theme into its own preference file
	private void applyFromPreset(final SharedPreferences sp, final DefaultPref dp)
	{
		// Every write for the chosen theme goes into one editor committed after the switch. Keys a
		// case does not write are left as the file already holds them, which for a new file means
		// absent.
		final SharedPreferences.Editor sped = sp.edit();
		switch (dp)
		{
		case BOYS_AND_GIRLS:
		{
			sped.putString("SHARED_PREFS_DIRECTION", "2");
			sped.putString("SHARED_PREFS_COLOR_2", "#ff4195dc");
			sped.putString("SHARED_PREFS_COLOR_1", "#ffe10c8e");
			sped.putInt("SHARED_PREFS_SHAPE_SIZE", 27);
			sped.putInt("SHARED_PREFS_FADE_FREQ", 25);
		}
		break;
		case PURPLE_DAZE:
		{
			sped.putBoolean("SHARED_PREFS_TILT_SWIPE_VERTICAL", false);
			sped.putInt("SHARED_PREFS_NUM_SHAPES", 90);
			sped.putString("SHARED_PREFS_DIRECTION", "2");
			sped.putInt("SHARED_PREFS_INITIAL_TILT_HORIZONTAL", 54);
			sped.putInt("SHARED_PREFS_SHAPE_SIZE_RAND", 20);
			sped.putString("SHARED_PREFS_COLOR_BACK", "#31a6d4");
			sped.putInt("SHARED_PREFS_FLIP_TIME", 38);
			sped.putString("SHARED_PREFS_COLOR_2", "#c38ff1");
			sped.putInt("SHARED_PREFS_TRANS_SPEED", 78);
			sped.putString("SHARED_PREFS_COLOR_1", "#82008b");
			sped.putInt("SHARED_PREFS_INITIAL_TILT_VERTICAL", 76);
			sped.putInt("SHARED_PREFS_SHAPE_SIZE", 30);
			sped.putBoolean("SHARED_PREFS_INVERT_LIGHTING", true);
			sped.putInt("SHARED_PREFS_WAIT_TIME", 13);
		}
		break;
		case PASTURE:
		{
			sped.putString("SHARED_PREFS_COLOR_BACK", "#5b8b2c");
			sped.putInt("SHARED_PREFS_NUM_SHAPES", 111);
			sped.putString("SHARED_PREFS_COLOR_3", "#ff533914");
			sped.putInt("SHARED_PREFS_FLIP_TIME", 100);
			sped.putString("SHARED_PREFS_COLOR_2", "#ff1a1a1a");
			sped.putString("SHARED_PREFS_COLOR_1", "#fef0e3");
			sped.putInt("SHARED_PREFS_TRANS_SPEED", 12);
			sped.putInt("SHARED_PREFS_SHAPE_SIZE_RAND", 26);
			sped.putInt("SHARED_PREFS_SHAPE_SIZE", 23);
			sped.putInt("SHARED_PREFS_FADE_FREQ", 0);
			sped.putInt("SHARED_PREFS_WAIT_TIME", 100);
		}
		break;
		case DARK_BUBBLES:
		{
			sped.putInt("SHARED_PREFS_NUM_SHAPES", 200);
			sped.putString("SHARED_PREFS_DIRECTION", "1");
			sped.putInt("SHARED_PREFS_SHAPE_SIZE_RAND", 76);
			sped.putString("SHARED_PREFS_COLOR_BACK", "#ff061c2f");
			sped.putString("SHARED_PREFS_COLOR_3", "#ffffffff");
			sped.putInt("SHARED_PREFS_FLIP_TIME", 1);
			sped.putBoolean("SHARED_PREFS_DIRECTION_CHANGE_ON_SWIPE", false);
			sped.putString("SHARED_PREFS_COLOR_2", "#ff2c5b83");
			sped.putString("SHARED_PREFS_COLOR_1", "#ff316693");
			sped.putInt("SHARED_PREFS_TRANS_SPEED", 1);
			sped.putInt("SHARED_PREFS_SHAPE_SIZE", 8);
			sped.putBoolean("SHARED_PREFS_INVERT_LIGHTING", true);
			sped.putInt("SHARED_PREFS_FADE_FREQ", 22);
			sped.putInt("SHARED_PREFS_WAIT_TIME", 33);
		}
		break;
		case INTERNAL:
		{
			sped.putString("SHARED_PREFS_FADE_TYPE", "2");
			sped.putBoolean("SHARED_PREFS_TILT_SWIPE_VERTICAL", false);
			sped.putInt("SHARED_PREFS_NUM_SHAPES", 149);
			sped.putString("SHARED_PREFS_DIRECTION", "3");
			sped.putInt("SHARED_PREFS_INITIAL_TILT_HORIZONTAL", 0);
			sped.putInt("SHARED_PREFS_SHAPE_SIZE_RAND", 66);
			sped.putString("SHARED_PREFS_COLOR_HIGHLIGHT", "#ff244b6f");
			sped.putString("SHARED_PREFS_COLOR_BACK", "#ff000000");
			sped.putBoolean("SHARED_PREFS_TILT_SWIPE_HORIZONTAL", false);
			sped.putInt("SHARED_PREFS_FLIP_TIME", 76);
			sped.putBoolean("SHARED_PREFS_DIRECTION_CHANGE_ON_SWIPE", false);
			sped.putString("SHARED_PREFS_COLOR_1", "#ffec987b");
			sped.putInt("SHARED_PREFS_TRANS_SPEED", 72);
			sped.putInt("SHARED_PREFS_INITIAL_TILT_VERTICAL", 0);
			sped.putInt("SHARED_PREFS_SHAPE_SIZE", 33);
			sped.putBoolean("SHARED_PREFS_INVERT_LIGHTING", true);
			sped.putInt("SHARED_PREFS_FADE_FREQ", 27);
			sped.putInt("SHARED_PREFS_WAIT_TIME", 4);
		}
		break;
		case INVERTED:
		{
			sped.putInt("SHARED_PREFS_NUM_SHAPES", 200);
			sped.putInt("SHARED_PREFS_SHAPE_SIZE_RAND", 0);
			sped.putBoolean("SHARED_PREFS_HIGHLIGHT", true);
			sped.putString("SHARED_PREFS_COLOR_HIGHLIGHT", "#ffffffff");
			sped.putInt("SHARED_PREFS_DIRECTION_SWIPE_THRESH", 50);
			sped.putString("SHARED_PREFS_COLOR_BACK", "#ff14d6ed");
			sped.putInt("SHARED_PREFS_FLIP_TIME", 50);
			sped.putString("SHARED_PREFS_COLOR_1", "#ff15d2ee");
			sped.putInt("SHARED_PREFS_SHAPE_SIZE", 51);
			sped.putBoolean("SHARED_PREFS_INVERT_LIGHTING", true);
			sped.putInt("SHARED_PREFS_FADE_FREQ", 0);
			sped.putInt("SHARED_PREFS_WAIT_TIME", 1);
		}
		break;
		case SINKING:
		{
			sped.putInt("SHARED_PREFS_SHAPE_SIZE_RAND", 53);
			sped.putString("SHARED_PREFS_COLOR_BACK", "#ffffffff");
			sped.putInt("SHARED_PREFS_FLIP_TIME", 1);
			sped.putString("SHARED_PREFS_COLOR_1", "#ffffffff");
			sped.putInt("SHARED_PREFS_SHAPE_SIZE", 30);
			sped.putInt("SHARED_PREFS_WAIT_TIME", 1);
		}
		break;
		case ROLLING_PRETTY:
		{
			sped.putString("SHARED_PREFS_COLOR_BACK", "#f82fac");
			sped.putInt("SHARED_PREFS_NUM_SHAPES", 111);
			sped.putInt("SHARED_PREFS_FLIP_TIME", 10);
			sped.putString("SHARED_PREFS_DIRECTION", "3");
			sped.putString("SHARED_PREFS_COLOR_1", "#ce7de1");
			sped.putInt("SHARED_PREFS_TRANS_SPEED", 70);
			sped.putInt("SHARED_PREFS_SHAPE_SIZE_RAND", 86);
			sped.putInt("SHARED_PREFS_SHAPE_SIZE", 47);
			sped.putInt("SHARED_PREFS_WAIT_TIME", 48);
		}
		break;
		case TUMBLE_FADE:
		{
			sped.putBoolean("SHARED_PREFS_TILT_SWIPE_VERTICAL", false);
			sped.putInt("SHARED_PREFS_NUM_SHAPES", 58);
			sped.putString("SHARED_PREFS_DIRECTION", "2");
			sped.putInt("SHARED_PREFS_INITIAL_TILT_HORIZONTAL", 0);
			sped.putInt("SHARED_PREFS_SHAPE_SIZE_RAND", 0);
			sped.putString("SHARED_PREFS_COLOR_HIGHLIGHT", "#ff244b6f");
			sped.putBoolean("SHARED_PREFS_HIGHLIGHT", true);
			sped.putString("SHARED_PREFS_COLOR_BACK", "#ff234c6e");
			sped.putBoolean("SHARED_PREFS_TILT_SWIPE_HORIZONTAL", false);
			sped.putInt("SHARED_PREFS_FLIP_TIME", 46);
			sped.putString("SHARED_PREFS_COLOR_1", "#ffffffff");
			sped.putInt("SHARED_PREFS_TRANS_SPEED", 47);
			sped.putInt("SHARED_PREFS_INITIAL_TILT_VERTICAL", 100);
			sped.putInt("SHARED_PREFS_SHAPE_SIZE", 37);
			sped.putInt("SHARED_PREFS_WAIT_TIME", 37);
		}
		break;
		case PARTLY_CLOUDY:
		{
			sped.putString("SHARED_PREFS_FADE_TYPE", "2");
			sped.putBoolean("SHARED_PREFS_TILT_SWIPE_VERTICAL", false);
			sped.putInt("SHARED_PREFS_NUM_SHAPES", 21);
			sped.putString("SHARED_PREFS_DIRECTION", "3");
			sped.putInt("SHARED_PREFS_INITIAL_TILT_HORIZONTAL", 50);
			sped.putInt("SHARED_PREFS_SHAPE_SIZE_RAND", 100);
			sped.putString("SHARED_PREFS_COLOR_BACK", "#ff3f8bff");
			sped.putInt("SHARED_PREFS_FLIP_TIME", 1);
			sped.putString("SHARED_PREFS_COLOR_1", "#ffffffff");
			sped.putInt("SHARED_PREFS_TRANS_SPEED", 30);
			sped.putInt("SHARED_PREFS_INITIAL_TILT_VERTICAL", 0);
			sped.putInt("SHARED_PREFS_SHAPE_SIZE", 52);
			sped.putInt("SHARED_PREFS_WAIT_TIME", 56);
		}
		break;
		case SLOW_DAY:
		{
			sped.putInt("SHARED_PREFS_NUM_SHAPES", 41);
			sped.putString("SHARED_PREFS_DIRECTION", "4");
			sped.putInt("SHARED_PREFS_SHAPE_SIZE_RAND", 68);
			sped.putBoolean("SHARED_PREFS_HIGHLIGHT", true);
			sped.putString("SHARED_PREFS_COLOR_BACK", "#ff171717");
			sped.putInt("SHARED_PREFS_FLIP_TIME", 1);
			sped.putString("SHARED_PREFS_COLOR_1", "#ff747474");
			sped.putInt("SHARED_PREFS_SHAPE_SIZE", 29);
			sped.putInt("SHARED_PREFS_WAIT_TIME", 100);
			sped.putInt("SHARED_PREFS_FADE_FREQ", 14);
		}
		break;
		case CHAOS:
		{
			sped.putInt("SHARED_PREFS_NUM_SHAPES", 192);
			sped.putInt("SHARED_PREFS_SHAPE_SIZE_RAND", 0);
			sped.putString("SHARED_PREFS_COLOR_BACK", "#ffc8d7e7");
			sped.putInt("SHARED_PREFS_FLIP_TIME", 45);
			sped.putString("SHARED_PREFS_COLOR_1", "#ffc8d7e7");
			sped.putInt("SHARED_PREFS_SHAPE_SIZE", 42);
			sped.putInt("SHARED_PREFS_FADE_FREQ", 0);
			sped.putInt("SHARED_PREFS_WAIT_TIME", 1);
		}
		break;
		case CYAN_CITY:
		{
			sped.putInt("SHARED_PREFS_NUM_SHAPES", 103);
			sped.putInt("SHARED_PREFS_SHAPE_SIZE_RAND", 72);
			sped.putInt("SHARED_PREFS_DIRECTION_SWIPE_THRESH", 50);
			sped.putString("SHARED_PREFS_COLOR_BACK", "#ff15d2ee");
			sped.putInt("SHARED_PREFS_FLIP_TIME", 50);
			sped.putInt("SHARED_PREFS_TRANS_SPEED", 66);
			sped.putString("SHARED_PREFS_COLOR_1", "#ff15d2ee");
			sped.putBoolean("SHARED_PREFS_USE_TOUCH", false);
			sped.putInt("SHARED_PREFS_SHAPE_SIZE", 51);
			sped.putInt("SHARED_PREFS_FADE_FREQ", 100);
			sped.putInt("SHARED_PREFS_WAIT_TIME", 1);
			sped.putBoolean("SHARED_PREFS_FIRST_COLOR_MATCH", true);
		}
		break;
		case SPARSE:
		{
			sped.putInt("SHARED_PREFS_NUM_SHAPES", 1);
			sped.putInt("SHARED_PREFS_SHAPE_SIZE_RAND", 68);
			sped.putBoolean("SHARED_PREFS_HIGHLIGHT", true);
			sped.putString("SHARED_PREFS_COLOR_BACK", "#ff171717");
			sped.putInt("SHARED_PREFS_FLIP_TIME", 1);
			sped.putString("SHARED_PREFS_COLOR_1", "#ff747474");
			sped.putInt("SHARED_PREFS_SHAPE_SIZE", 19);
			sped.putInt("SHARED_PREFS_WAIT_TIME", 39);
		}
		break;
		case BUBBLES:
		{
			sped.putString("SHARED_PREFS_FADE_TYPE", "2");
			sped.putInt("SHARED_PREFS_NUM_SHAPES", 200);
			sped.putString("SHARED_PREFS_DIRECTION", "1");
			sped.putInt("SHARED_PREFS_SHAPE_SIZE_RAND", 76);
			sped.putString("SHARED_PREFS_COLOR_BACK", "#ff061c2f");
			sped.putString("SHARED_PREFS_COLOR_3", "#ffffffff");
			sped.putInt("SHARED_PREFS_FLIP_TIME", 1);
			sped.putString("SHARED_PREFS_COLOR_2", "#ff2c5b83");
			sped.putString("SHARED_PREFS_COLOR_1", "#ff316693");
			sped.putInt("SHARED_PREFS_TRANS_SPEED", 1);
			sped.putInt("SHARED_PREFS_SHAPE_SIZE", 8);
			sped.putInt("SHARED_PREFS_FADE_FREQ", 22);
			sped.putInt("SHARED_PREFS_WAIT_TIME", 33);
		}
		break;
		case MEGATRON:
		{
			sped.putBoolean("SHARED_PREFS_TILT_SWIPE_VERTICAL", false);
			sped.putInt("SHARED_PREFS_NUM_SHAPES", 146);
			sped.putInt("SHARED_PREFS_INITIAL_TILT_HORIZONTAL", 63);
			sped.putInt("SHARED_PREFS_SHAPE_SIZE_RAND", 30);
			sped.putBoolean("SHARED_PREFS_HIGHLIGHT_REVERSE", false);
			sped.putBoolean("SHARED_PREFS_HIGHLIGHT", true);
			sped.putString("SHARED_PREFS_COLOR_HIGHLIGHT", "#480e6a");
			sped.putString("SHARED_PREFS_COLOR_BACK", "#2ade73");
			sped.putBoolean("SHARED_PREFS_TILT_SWIPE_HORIZONTAL", false);
			sped.putInt("SHARED_PREFS_FLIP_TIME", 43);
			sped.putString("SHARED_PREFS_COLOR_1", "#afc9b7");
			sped.putInt("SHARED_PREFS_TRANS_SPEED", 82);
			sped.putInt("SHARED_PREFS_INITIAL_TILT_VERTICAL", 98);
			sped.putInt("SHARED_PREFS_SHAPE_SIZE", 59);
			sped.putBoolean("SHARED_PREFS_INVERT_LIGHTING", true);
			sped.putInt("SHARED_PREFS_WAIT_TIME", 86);
			sped.putInt("SHARED_PREFS_FADE_FREQ", 22);
		}
		break;
		case CANDY:
		{
			sped.putBoolean("SHARED_PREFS_TILT_SWIPE_VERTICAL", false);
			sped.putInt("SHARED_PREFS_NUM_SHAPES", 77);
			sped.putString("SHARED_PREFS_DIRECTION", "2");
			sped.putInt("SHARED_PREFS_INITIAL_TILT_HORIZONTAL", 44);
			sped.putInt("SHARED_PREFS_SHAPE_SIZE_RAND", 83);
			sped.putBoolean("SHARED_PREFS_TILT_SWIPE_HORIZONTAL", false);
			sped.putString("SHARED_PREFS_COLOR_BACK", "#25c2bc");
			sped.putInt("SHARED_PREFS_FLIP_TIME", 34);
			sped.putString("SHARED_PREFS_COLOR_2", "#fc7640");
			sped.putString("SHARED_PREFS_COLOR_1", "#8ae5da");
			sped.putInt("SHARED_PREFS_TRANS_SPEED", 22);
			sped.putInt("SHARED_PREFS_INITIAL_TILT_VERTICAL", 95);
			sped.putInt("SHARED_PREFS_SHAPE_SIZE", 8);
			sped.putInt("SHARED_PREFS_WAIT_TIME", 97);
		}
		break;
	}
		// A single commit after the switch; an enum constant without a case commits no changes.
		sped.commit();
	}

	/**
	 * Returns the text before the first pipe, so "Pasture|#ff000d26|..." gives "Pasture". A string
	 * with no pipe gives null.
	 */
	private String getProfileName(final String preferenceString)
	{
		String sResult = null;
		final int pipeIndex = preferenceString.indexOf ("|");
		if (pipeIndex != -1)
		{
			sResult = preferenceString.substring(0, pipeIndex);
		}
		return sResult;
	}

	/**
	 * Context and options menu item ids; EXPORT_ID = 7 is declared further down beside its use.
	 */
	private static final int APPLY_ID = 1;  
	private static final int APPLY_COLOR_ID = 2;
	private static final int DELETE_ID = 3;
	private static final int DELETE_ALL_ID = 4;
	private static final int RESTORE_FACTORY_ID = 5;
	private static final int MENU_ID_REFRESH_THUMBNAIL = 6;
	private static final int REPLACE_ID = 8;
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		// order++ keeps the items in the order they are added: apply, replace, delete, refresh
		// thumbnail.
		int order = 0;
		menu.setHeaderTitle("Theme Actions");
		menu.add(0, APPLY_ID, order++, "Use this theme");

		String replaceTitle = "Replace with current";
		// Free users see the item with a prefix, and onContextItemSelected sends them to showPro
		// instead of replacing.
		if (!mIsPro) {
			replaceTitle = "(PRO) " + replaceTitle;
		}
		menu.add(0, REPLACE_ID, order++, replaceTitle);
		menu.add(0, DELETE_ID, order++, "Delete theme");
		menu.add(0, MENU_ID_REFRESH_THUMBNAIL, order++, "Refresh thumbnail");
	}

	/**
	 * Validates the typed name, then saves the live settings under it. Each rejection shows a
	 * toast and saves nothing.
	 */
	private void createCheckName() {
		final String profileName = mNameEdit.getText().toString();
		if (profileName.length() == 0) {
			Toast.makeText(this, "Name must not be blank.", Toast.LENGTH_SHORT).show();
		}
		else if (profileName.indexOf("|") != -1) {
			Toast.makeText(this, "Names may not contain |.", Toast.LENGTH_SHORT).show();
		}
		else {
			// Duplicate check is exact and case-sensitive against every loaded item, built-ins
			// included.
			final int numItems = items.size();
			for (int i = 0; i < numItems; i++) {
				final ColorProfile2 p = items.get(i);
				if (profileName.equals(p.name)) {
					Toast.makeText(this, "That name is already used.", Toast.LENGTH_SHORT).show();
					return;
				}
			}
			createWithName(profileName);
		}
	}

	@Override
	public void onDestroy() {
		// Stops the adapter's image loading thread before releasing the thumbnail pixel buffer.
		adapter.imageLoader.stopThread();
		destroyPixelBuffer();
		super.onDestroy();
	}
	public void destroyPixelBuffer() {
		// Null-checked because the adapter exists only after onCreate has reached setAdapter.
		if (adapter != null) {
			adapter.destroyPixelBuffer();
		}
	}
	
	/**
	 * Saves the live settings as a new theme. Its key is "CPX" followed by the current millisecond
	 * count, so two saves within the same millisecond would share a key.
	 */
	private void createWithName(final String profileName) {
		long currentTime = System.currentTimeMillis();
		String fileName = PREFIX_PROFILE + currentTime;
		// The list value comes from mainProfile, so the name is set on it before its string is
		// taken.
		mainProfile.name = profileName;
		String prefValue = mainProfile.getPrefString();
		ColorProfile2 cp = new ColorProfile2(fileName, prefValue);
		items.add(cp);
		adapter.sort(ColorProfile2.sColorProfileComparator);
		// The list entry is written first, then the settings file it points to.
		SharedPreferences.Editor ed = mActivityPrefs.edit();
		ed.putString(fileName, prefValue);
		ed.commit();
		try {
			SharedPreferences sp = getSharedPreferences(fileName, Context.MODE_PRIVATE);
			SharedPreferences.Editor sped = sp.edit();
			Map<String,?> prefMap = mPrefs.getAll();
			for (String key : prefMap.keySet()) {
				// Keys containing CPX are left out of the copied file.
				if (key.indexOf(PREFIX_PROFILE) == -1) {
					Object pref = prefMap.get(key);
					// Only Integer, String and Boolean values are copied; values of any other type
					// are skipped without notice.
					if (pref instanceof Integer) {
						sped.putInt(key, ((Integer) pref).intValue());
					}
					else if (pref instanceof String) {
						sped.putString(key, ((String) pref));
					}
					else if (pref instanceof Boolean) {
						sped.putBoolean(key, ((Boolean) pref).booleanValue());
					}
				}
			}
			sped.commit();

		} catch (Exception e) {
			Toast.makeText(this, "Whoops. ", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	/**
	 * Marker for theme keys and file names; code throughout matches it anywhere in a key with
	 * indexOf, not just at the start.
	 */
	private static final String PREFIX_PROFILE = "CPX";
	private static final String PREFIX_PROFILE_NAME = "Theme #";
	/**
	 * Name field of the save dialog, held as a field so the dialog's positive button can reach it
	 * through createCheckName.
	 */
	private EditText mNameEdit;

	@Override
	public void onClick(View v) {
		if (v == saveButton) {
			if (mIsPro) {
				// The counter is bumped before the dialog opens, so with maxProfileIndex = 3 the
				// proposal is "Theme #4", and cancelling still leaves the counter at 4.
				String newName = PREFIX_PROFILE_NAME + (++maxProfileIndex);
				mNameEdit = new EditText(this);
				mNameEdit.setText(newName);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Name this theme");
				builder.setView(mNameEdit);
				builder.setCancelable(true);
				builder.setPositiveButton("Keep", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						ThemeManager.this.createCheckName();
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				final AlertDialog alert = builder.create();
				// Selects the suggested name so typing replaces it.
				mNameEdit.selectAll();

				// show the soft keyboard as soon as the name field gets focus
					mNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if (hasFocus) {
								alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
							}
						}
					});
				alert.show();
			} else {
				// Non-pro users get the upgrade screen instead of the save dialog.
				SettingsActivity.showPro(this);
			}
		}
	}

	/**
	 * Row picked for the current context-menu action, read later by dialog callbacks that call
	 * replaceWithCurrent and deleteSingleConfirm.
	 */
	private int clickPosition = -1;
	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		// A plain tap applies the tapped theme at once, with no confirmation.
		ColorProfile2 prof = items.get(position);
		setProfileAndExit(prof);
	}
	
	/**
	 * Shows the toast now and defers the work by 500 ms. A second selection within that time
	 * cancels the pending one, so only the last selection is applied.
	 */
	public void setProfileAndExit(final ColorProfile2 p)
	{
		mCachedProfile = p;
		Toast.makeText(this, "Applying settings...", Toast.LENGTH_SHORT).show();
		mHandler.removeCallbacks(mSetRunnable);
		mHandler.postDelayed(mSetRunnable, 500);
	}
	
	/**
	 * Replaces the live settings with the theme's, sets RESULT_OK and closes the screen; the
	 * result is set even when copying fails and shows the "Whoops." toast.
	 */
	public void setProfileAndExitDelayed(final ColorProfile2 p) {
		Log.i("TAG", "$ " + p.name);
		try {
			SharedPreferences.Editor medit = mPrefs.edit();
			// Wipes every live setting and sets lockdown in the same commit, so the live settings
			// are marked locked while only defaults remain.
			medit.clear();
			medit.putBoolean("lockdown", true);
			medit.commit();

			// Reads the theme's own settings file named by its key.
			SharedPreferences sp = getSharedPreferences(p.prefName, Context.MODE_PRIVATE);
			final Map<String,?> prefMap = sp.getAll();
			for (final String key : prefMap.keySet()) {
				// lockdown and ignore are never copied from a theme file; lockdown is managed only
				// here.
				if (!key.equals("lockdown")) {
					if (!key.equals("ignore")) {
						Object pref = prefMap.get(key);
						ExodusApp.LGPref lgp;
						try {
							// valueOf throws for any key that is not an LGPref constant name, so
							// only known settings are copied.
							lgp = ExodusApp.LGPref.valueOf(key);
						} catch (Exception e) {
							continue; // skip user-defined stuff
						}
						if (pref instanceof Integer) {
							final int val = ((Integer) pref).intValue();
							// Values equal to the LGPref default are not written back; after the
							// clear above those keys stay absent.
							if (val != lgp.defInt) {
								medit.putInt(key, val);
							}
						}
						else if (pref instanceof String) {
							final String val = ((String) pref);
							Log.w("TAG", key + ", " + val + ", " + lgp.defString);
							if (!val.equals(lgp.defString)) {
								medit.putString(key, val);
							}
						}
						else if (pref instanceof Boolean) {
							final boolean val = ((Boolean) pref).booleanValue();
							Log.w("TAG", key + ", " + val + ", " + lgp.defBool);
							if (val != lgp.defBool) {
								medit.putBoolean(key, val);
							}
						}
						else {
							Log.e("TAG", "** couldn't copy " + key + ": " + pref.toString() + " (" + pref.getClass().toString() + ")");
						}
					}
				}
			}
			// The copied values are committed before lockdown is cleared in a second commit, so
			// the flag drops only after the new settings are stored.
			medit.commit();
			medit.putBoolean("lockdown", false);
			medit.commit();
			ExodusApp.setRecentThemeTitle(p.name);
		} catch (Exception e) {
			Toast.makeText(this, "Whoops.", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
		// Closes any activity started with this request code, then this screen.
		setResult(RESULT_OK);
		finishActivity(INTENT_PROFILE_MANAGER_2_ID_START);
		finish();
	}
	
	/**
	 * Logs one DefaultPref line for a theme. With name "Slow Day" and count 14 it logs
	 * SLOW_DAY("CPX0000000000014", "Slow Day|#ff000d26|...", 2), since %013d pads 14 to 13 digits.
	 */
	public void exportTitleToFile(final ColorProfile2 p, final int count)
	{
		final String themeName = p.name;
		final String enumName = themeName.toUpperCase().replace(" ", "_");
		final String themeId = String.format("CPX%013d", count);
		
		// throw themeName and themeId in
		exportLog(enumName + "(\"" + themeId + "\", \"" + themeName + "|#ff000d26|#ffffffff|-#00FF00|-#FF0000|-#FFFF00|true|true\", " + THEME_VERSION + "),");
	}
	
	private final String EXPORT_TAG = "EXPORT";
	/**
	 * Logs a switch case for applyFromPreset that writes each setting in the theme's file that is
	 * a known LGPref and differs from its default.
	 */
	public void exportToFile(final ColorProfile2 p)
	{
		String className;
		String themeName = p.name;
		String enumName = themeName.toUpperCase().replace(" ", "_");
		exportLog(" // " + themeName);
		exportLog(" case " + enumName + ":");
		exportLog(" {");
		try {
			SharedPreferences sp = getSharedPreferences(p.prefName,
					Context.MODE_PRIVATE);
			Map<String, ?> prefMap = sp.getAll();
			for (String key : prefMap.keySet()) {
				if (key.equals("lockdown")) continue;
				if (key.equals("ignore")) continue;
				
				Object pref = prefMap.get(key);
				ExodusApp.LGPref lgp;
				try {
					lgp = ExodusApp.LGPref.valueOf(key);
				} catch (Exception e) {
					continue; // skipping user-defined stuff
				}
				// Reset for each key; putBack stays false unless the value differs from its
				// default and is of a copyable type.
				className = "";
				String strVal;
				boolean putBack = false;
				Log.e(EXPORT_TAG, "copying " + key + ": " + pref.toString() + " (" + pref.getClass().toString() + ")");
				if (pref instanceof Integer) {
					final int val = ((Integer) pref).intValue();
					Log.w(EXPORT_TAG, key + ", " + val + ", " + lgp.defInt);
					if (val != lgp.defInt) {
						putBack = true;
						className = "Int";
					}
				}
				else if (pref instanceof String) {
					final String val = ((String) pref);
					Log.w(EXPORT_TAG, key + ", " + val + ", " + lgp.defString);
					if (val.equals(lgp.defString)) {
						;
					}
					else if (lgp.type == ExodusApp.PREF_TYPE_STRING_COLOR && val.charAt(0) == '-') {
						; // skip color settings like these: SHARED_PREFS_COLOR_1: -5387634
					}
					else {
						putBack = true;
						className = "String";
					}
				}
				else if (pref instanceof Boolean) {
					final boolean val = ((Boolean) pref).booleanValue();
					Log.w(EXPORT_TAG, key + ", " + val + ", " + lgp.defBool);
					if (val != lgp.defBool) {
						putBack = true;
						className = "Boolean";
					}
				}
				else {
					// Unsupported value types are reported in the export log itself instead of
					// being emitted as a put call.
					exportLog("couldn't copy " + key + ": " + pref.toString() + " (" + pref.getClass().toString() + ")");
				}
				
				// Builds the put call from the type name. An Integer 90 under
				// SHARED_PREFS_NUM_SHAPES logs sped.putInt("SHARED_PREFS_NUM_SHAPES", 90); and
				// strings are wrapped in quotes.
				if (putBack) {
					strVal = pref.toString();
					if (pref instanceof String) {
						strVal = "\"" + strVal + "\"";
					}
					exportLog(" sped.put" + className + "(\"" + key + "\", " + strVal + ");");
				}
			}
			// Emitted after the loop to close the generated case.
			exportLog(" break;");
			exportLog(" }");
		} catch (Exception e) {
			Toast.makeText(this, "Whoops.", Toast.LENGTH_SHORT).show();
			Log.e(EXPORT_TAG, "### Whoops", e);
		}
	}
	
	/**
	 * Every export line goes to the log under the EXPORT tag with a "### " prefix, so the output
	 * can be filtered and copied.
	 */
	private void exportLog(final String stuff)
	{
		Log.i(EXPORT_TAG, "### " + stuff);
	}

	/**
	 * The name is read before deleteSingleConfirm removes the item. The theme is then recreated
	 * from the live settings under a new CPX key. createCheckName is bypassed because the old
	 * entry with that name is already gone.
	 */
	public void replaceWithCurrent() {
		ColorProfile2 prof = items.get(clickPosition);
		String profileName = prof.name;
		deleteSingleConfirm();
		createWithName(profileName);
	}
	
	/**
	 * Finds the list entry by name, not by key: the first entry whose stored name before the pipe
	 * equals the item's name. Only that entry is removed and its settings file cleared.
	 */
	public void deleteSingleConfirm() 
	{
		ColorProfile2 prof = items.get(clickPosition);
		SharedPreferences.Editor ed = mActivityPrefs.edit();
		try {
			Map<String,?> prefMap = mActivityPrefs.getAll();
			for (String key : prefMap.keySet()) {
				if (key.indexOf(PREFIX_PROFILE) != -1) {
					Object pref = prefMap.get(key);
					String profileName = getProfileName(pref.toString());
					if (prof.name.equals(profileName)) {
						ed.remove(key);
						SharedPreferences sp = getSharedPreferences(key, Context.MODE_PRIVATE);
						sp.edit().clear().commit();
						break;
					}
				}
			}
		} catch (Exception e) {
			
		}
		// Runs even if lookup threw, which the empty catch swallows; items and the adapter are
		// still updated after it.
		ed.commit();
		items.remove(prof);
		// Called after the item leaves items.
		adapter.refreshThumbnail(prof);
		adapter.sort(ColorProfile2.sColorProfileComparator);
	}

	/**
	 * Removes every list entry whose key contains CPX and clears each settings file, built-ins
	 * included. The version key is kept, so built-ins stay gone until Restore defaults.
	 */
	public void deleteAllConfirm() 
	{
		SharedPreferences.Editor ed = mActivityPrefs.edit();
		Map<String,?> prefMap = mActivityPrefs.getAll();
		for (String profileName : prefMap.keySet()) {
			if (profileName.indexOf(PREFIX_PROFILE) != -1) {
				ed.remove(profileName);
				try {
					SharedPreferences sp = getSharedPreferences(profileName, Context.MODE_PRIVATE);
					sp.edit().clear().commit();
				} catch (Exception e) {
					
				}
			}
		}
		ed.commit();
		items.clear();
		// Clears the adapter's cache, since none of the removed themes can be shown again.
		adapter.clearCache(true);
		adapter.sort(ColorProfile2.sColorProfileComparator);
	}
	/**
	 * Removes each built-in key and the "1" entry and clears their files. The in-memory list is
	 * emptied entirely, though user themes stay stored and reappear on the next refresh.
	 */
	public void deleteDefaults() 
	{
		SharedPreferences.Editor ed = mActivityPrefs.edit();
		ed.remove("1");
		for (final DefaultPref dp : DefaultPref.values())
		{
			final String prefFileName = dp.mNameFile;
			if (prefFileName.indexOf(PREFIX_PROFILE) != -1) {
				ed.remove(prefFileName);
				try {
					SharedPreferences sp = getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
					sp.edit().clear().commit();
				} catch (Exception e) {
					
				}
			}
		}
		ed.commit();
		items.clear();
		adapter.sort(ColorProfile2.sColorProfileComparator);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		boolean result = true;
		// clickPosition comes from the long-pressed row and stays set after this returns, for the
		// confirmation callbacks to read.
		clickPosition = -1;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		clickPosition = info.position;
		final ColorProfile2 prof = items.get(clickPosition);
		switch(item.getItemId()) 
		{
		case APPLY_ID:
		{
			setProfileAndExit(prof);
			break; 
		}
		case APPLY_COLOR_ID: // not in use
		{
			setProfileAndExit(prof);
			break;
		}
		case REPLACE_ID:
		{
			// Replacing overwrites a stored theme, so it is pro-gated and confirmed first; the
			// dialog callback reads clickPosition.
			if (mIsPro) {
				new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("Replace '" + prof.name + "'")
				.setMessage("Are you sure you want to replace this theme with the current settings?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						replaceWithCurrent();
					}
				})
				.setNegativeButton("No", null)
				.show();
			} else {
				SettingsActivity.showPro(this);
				
			}
			break;
		}
		case MENU_ID_REFRESH_THUMBNAIL:
		{
			adapter.refreshThumbnail(prof);
			break;
		}
		case DELETE_ID:
		{
			// Deletion happens only after the user confirms; until then nothing is removed.
			new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle("Delete '" + prof.name + "'")
			.setMessage("Are you sure you want to delete this theme?")
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					deleteSingleConfirm();
				}
			})
			.setNegativeButton("No", null)
			.show();
			break;
		}
		// Hands the theme to ShareManager to offer its sharing choices.
		case EXPORT_ID:
		{
			ShareManager.showShareChoices(this, prof);
			break;
		}
		default:
		{
			result = super.onContextItemSelected(item);
			break;
		}
		}
		return result;
	}
	private static final int EXPORT_ID = 7;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Order values 3 and 4 keep delete-all before restore in the options menu.
		menu.add(0, DELETE_ALL_ID, 3, "Delete all themes").setIcon(android.R.drawable.ic_menu_delete);
		menu.add(0, RESTORE_FACTORY_ID, 4, "Restore defaults").setIcon(android.R.drawable.ic_menu_add);
		return true;
	}

	@Override /* Handles item selections */
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean result = true;
		switch (item.getItemId()) 
		{
		case DELETE_ALL_ID:
		{
			new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle("Delete All Themes")
			.setMessage("Are you sure you want to delete all themes forever?")
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					deleteAllConfirm();
				}
			})
			.setNegativeButton("No", null)
			.show();
			break;
		}
		case RESTORE_FACTORY_ID:
		{
			// Removing the stored version makes addDefaultProfiles treat it as 0 on this refresh.
			// Every built-in whose key is missing is re-added, while existing ones and user themes
			// are left as they are.
			final SharedPreferences.Editor actEd = mActivityPrefs.edit();
			actEd.remove(KEY_THEME_VERSION);
			actEd.commit();
			refresh();
			break;
		}
		default:
		{
			result = false;
			break;
		}
		}
		return result;
	}
	
	
}
