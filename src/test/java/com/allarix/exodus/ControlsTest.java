/*
 * Robolectric tests for three colour and image helpers: ColorUtil's HSB conversions in both
 * directions, the colour list GradientView derives from a ColorProfile2, and CropView's crop
 * rectangle under layout, drag and zoom. Each test reads the helper's fields (colors, mCropRect)
 * rather than drawn pixels.
 */
package com.allarix.exodus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

	@Test
	public void colorSurvivesHsbRoundTripInEverySextant() {
		float[] hsb = new float[3];
		// one colour per hue sextant, plus grey
		for (int c : new int[] {0xffcc6633, 0xff99cc33, 0xff33cc66, 0xff3399cc, 0xff6633cc, 0xffcc3399, 0xff808080}) {
			ColorUtil.colorToHsb(c, hsb);
			int back = ColorUtil.HSBtoColor(hsb);
			// channels are truncated, so each may come back one lower
			for (int shift = 0; shift <= 24; shift += 8) {
				// Shifts 0, 8, 16 and 24 pick blue, green, red and alpha in turn; d is original
				// minus result, so a channel that comes back higher fails.
				int d = ((c >>> shift) & 0xff) - ((back >>> shift) & 0xff);
				assertTrue(Integer.toHexString(c) + " -> " + Integer.toHexString(back), d == 0 || d == 1);
			}
		}
		// Hue 1 lands on red just as hue 0 does, and 0.5 in the third slot already gives a full
		// 0xff red channel.
		assertEquals(0xffff0000, ColorUtil.HSBtoColor(1f, 1f, 0.5f));
		ColorUtil.colorToHsb(Color.BLACK, hsb);
		assertEquals(0f, hsb[2], 0f);
		assertEquals(Color.BLACK, ColorUtil.HSBtoColor(hsb));
	}

	@Test
	public void gradientBandsFollowTheProfile() {
		GradientView v = new GradientView(RuntimeEnvironment.getApplication(), null);
		ColorProfile2 p = new ColorProfile2("p", "Sea|#000000|#ff0000|-#00ff00|#0000ff|-#ffffff|true|true");
		v.setColors(p);
		// Dash-prefixed entries leave no band, and with the background on, black comes before,
		// between and after the remaining colours.
		assertEquals(Arrays.asList(Color.BLACK, Color.RED, Color.BLACK, Color.BLUE, Color.BLACK), v.colors);
		p.mUseBackground = false;
		v.setColors(p);
		assertEquals(Arrays.asList(Color.RED, Color.BLUE), v.colors);
		// One unparsable colour empties the whole list instead of dropping a single band.
		p.colors[3] = "#nothex";
		v.setColors(p);
		assertTrue(v.colors.isEmpty());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-mdpi")
	public void cropRectFitsScreenAspectAndStaysInsideImage() {
		ActivityController<Activity> ctl = Robolectric.buildActivity(Activity.class).setup();
		CropView v = new CropView(ctl.get());
		v.setActivity(ctl.get(), 40);
		v.setImageBitmap(Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888));
		v.layout(0, 0, 1000, 1000);
		// image shows as 1000x500; a 400x640 screen fits it at 312.5x500
		assertEquals(new RectF(343.75f, 250f, 656.25f, 750f), v.mCropRect);

		v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 600, 500, 0));
		v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2000, 900, 0));
		// The drag asks for a move of +1400, +400; x is clamped so the right edge meets the
		// image's right edge (1000 - 312.5 = 687.5), and y cannot move because the rectangle
		// already spans the full image height.
		assertEquals(new RectF(687.5f, 250f, 1000f, 750f), v.mCropRect);

		assertTrue(v.isZoomInEnabled());
		assertFalse(v.isZoomOutEnabled());
		for (int i = 0; i < 8; i++) v.zoomIn();
		assertFalse(v.isZoomInEnabled());
		v.zoomIn();
		// The ninth zoom-in is ignored at scale 0.2, so the width is 312.5 x 0.2 = 62.5.
		assertEquals(0.2f, v.getCropScale(), 0f);
		assertEquals(62.5f, v.mCropRect.width(), 1e-3f);
		v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2000, 900, 0));
		for (int i = 0; i < 8; i++) v.zoomOut();
		assertFalse(v.isZoomOutEnabled());
		v.zoomOut();
		assertEquals(new RectF(687.5f, 250f, 1000f, 750f), v.mCropRect);
		ctl.pause().stop().destroy();
	}
}
