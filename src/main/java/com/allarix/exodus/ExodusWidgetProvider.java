package com.allarix.exodus;

/**
 * The Exodus widget: a tap opens WidgetResponseActivity, which opens the chosen screen.
 */
public class ExodusWidgetProvider extends BaseWidgetProvider
{
	@Override
	public Class<?> getIntentClass() {
		return WidgetResponseActivity.class;
	}
}
