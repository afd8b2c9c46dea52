/*
 * Supplies RandomizeActivity as the activity class this widget provider's intent targets.
 */
package com.allarix.exodus;

public class RandomWidgetProvider extends BaseWidgetProvider
{
	@Override
	public Class<?> getIntentClass() {
		return RandomizeActivity.class;
	}
}
