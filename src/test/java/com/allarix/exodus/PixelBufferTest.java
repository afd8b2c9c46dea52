/*
 * Checks that ExodusRenderer.renderTo draws a given preferences file off screen into a bitmap,
 * builds its scene from that file and writes the given name onto the image; the TextCanvas shadow
 * records every drawText call.
 */
package com.allarix.exodus;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PixelBufferTest.TextCanvas.class)
public class PixelBufferTest {

	/** Lists drawn text, which the legacy canvas keeps to itself. */
	@Implements(Canvas.class)
	public static class TextCanvas extends ShadowLegacyCanvas {
		/**
		 * Static and never cleared, so it collects text across all renders in the test.
		 */
		static final List<String> texts = new ArrayList<>();

		@Implementation
		protected void drawText(String text, float x, float y, Paint paint) {
			texts.add(text);
		}
	}

	@Test
	public void renderToDrawsTheGivenSettingsOffScreenUnderTheirName() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		SharedPreferences theme = context.getSharedPreferences("theme", Context.MODE_PRIVATE);
		theme.edit().putInt(ExodusApp.LGPref.SHARED_PREFS_NUM_SHAPES.name(), 12).commit();
		ExodusRenderer renderer = new ExodusRenderer(context, null, false);

		Bitmap bitmap = renderer.renderTo(theme, 48, 80, "Dusk", true);
		assertEquals(48, bitmap.getWidth());
		assertEquals(80, bitmap.getHeight());
		// Twelve rollers come from the theme file, not from the default preferences.
		assertEquals(12, SceneTest.rollers(renderer.scene).size());
		// Each named render draws the name three times.
		assertEquals(List.of("Dusk", "Dusk", "Dusk"), TextCanvas.texts);

		// the buffer keeps its first size until destroyed; no name, no text
		assertEquals(48, renderer.renderTo(theme, 60, 60, null, true).getWidth());
		renderer.destroyPixelBuffer();
		// After destroyPixelBuffer the next render takes the new width; neither a null nor an
		// empty name adds text.
		assertEquals(60, renderer.renderTo(theme, 60, 60, "", true).getWidth());
		assertEquals(3, TextCanvas.texts.size());
		renderer.destroyPixelBuffer();
	}
}
