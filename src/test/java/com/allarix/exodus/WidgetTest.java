/*
 * Checks the two home-screen widget providers and the activity that the settings widget opens.
 * Each provider is registered with the shadow widget manager under its manifest label and gets an
 * id bound. onUpdate is then run, and the rendered image's icon and the activity its click starts
 * are checked. The response test stores a target before each launch and checks where the activity
 * sends the user.
 */
package com.allarix.exodus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	@Test
	public void eachWidgetShowsItsIconAndOpensItsScreenWhenTapped() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		PackageManager pm = app.getPackageManager();
		Object[][] cases = {
				{RandomWidgetProvider.class, R.drawable.random_widget_icon, RandomizeActivity.class},
				{ExodusWidgetProvider.class, R.drawable.widget_icon_settings, WidgetResponseActivity.class}};
		// Ids start at 1 and rise, so each provider gets its own widget.
		int id = 0;
		for (Object[] c : cases) {
			// bind a widget to the provider with its manifest label, then update it
			ComponentName cn = new ComponentName(app, (Class<?>) c[0]);
			AppWidgetProviderInfo info = new AppWidgetProviderInfo();
			info.provider = cn;
			info.label = pm.getReceiverInfo(cn, 0).loadLabel(pm).toString();
			widgets.addInstalledProvider(info);
			widgets.bindAppWidgetId(++id, cn);
			((BaseWidgetProvider) ((Class<?>) c[0]).newInstance())
					.onUpdate(app, AppWidgetManager.getInstance(app), new int[] {id});

			ImageView image = widgets.getViewFor(id).findViewById(R.id.widget_image);
			// The icon is checked by the drawable resource the image was created from.
			assertEquals(c[1], shadowOf(image.getDrawable()).getCreatedFromResId());
			image.performClick();
			Intent started = shadowOf(app).getNextStartedActivity();
			assertEquals(((Class<?>) c[2]).getName(), started.getComponent().getClassName());
			// The click starts the activity from outside any activity, which Android allows only
			// with the new-task flag.
			assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		}
	}

	@Test
	public void widgetResponseOpensTheChosenTargetAndFinishes() {
		Application app = RuntimeEnvironment.getApplication();
		// No stored value opens settings, "1" opens the theme manager and an empty string opens
		// nothing; every case finishes the activity.
		Object[][] cases = {{null, SettingsActivity.class}, {"1", ThemeManager.class}, {"", null}};
		for (Object[] c : cases) {
			// The null case runs first, while no target is stored; stored values carry over, so
			// later cases overwrite them.
			if (c[0] != null) PreferenceManager.getDefaultSharedPreferences(app).edit()
					.putString("SHARED_PREFS_WIDGET_TARGET_ACT", (String) c[0]).commit();
			ActivityController<WidgetResponseActivity> ctl =
					Robolectric.buildActivity(WidgetResponseActivity.class).setup();
			Activity a = ctl.get();
			Intent next = shadowOf(a).getNextStartedActivity();
			if (c[1] == null) assertNull(next);
			else assertEquals(((Class<?>) c[1]).getName(), next.getComponent().getClassName());
			assertTrue(a.isFinishing());
			ctl.pause().stop().destroy();
		}
	}
}
