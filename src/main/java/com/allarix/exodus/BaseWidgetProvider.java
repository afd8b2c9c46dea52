package com.allarix.exodus;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

/**
 * Subclasses choose which activity a widget tap opens; returning null from getIntentClass leaves
 * every widget unchanged.
 */
abstract public class BaseWidgetProvider extends AppWidgetProvider
{
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{ 
		final Class<?> intentClass = getIntentClass();
		
		if(intentClass != null)
		{
			final int N = appWidgetIds.length;

			Log.i("Widget", "BaseWidgetProvider onCreate");

			// Perform this loop procedure for each App Widget that belongs to this provider
			for (int i=0; i<N; i++)
			{
				int appWidgetId = appWidgetIds[i];

				AppWidgetProviderInfo prov = appWidgetManager.getAppWidgetInfo(appWidgetId);

				int layoutId = R.layout.appwidget;

				if(prov != null)
				{
					// A provider whose label contains "andom" gets the random layout; a missing
					// provider info keeps the default layout.
					if(prov.label.contains("andom"))
					{
						layoutId = R.layout.widget_random;
					}
				}

				Intent intent = new Intent(context, intentClass);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				// Request code 0 and no flags, so every widget of this provider shares one
				// PendingIntent for the same activity class.
				PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

				// Get the layout for the App Widget and attach an on-click listener
				// to the widget image
				RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
				views.setOnClickPendingIntent(R.id.widget_image, pendingIntent);

				// Tell the AppWidgetManager to perform an update on the current app widget
				appWidgetManager.updateAppWidget(appWidgetId, views);
			}
		}
	}
	
	abstract public Class<?> getIntentClass();
}
