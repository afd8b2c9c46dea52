/*
 * Shows a colour profile as a row of horizontal gradient bands, with the profile name drawn over
 * it. setColors turns the profile's colour strings into an ordered colour list and requests a
 * redraw. onDraw then blends each adjacent pair of colours across an equal share of the width.
 */
package com.allarix.exodus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import java.util.ArrayList;

public class GradientView extends TextView {

	/**
	 * Ordered band colours: n entries give n-1 bands, and fewer than two give a flat dark grey.
	 */
	ArrayList<Integer> colors = new ArrayList<Integer>();
	
	Paint textPaint = new Paint(); 
	
	String mProfileName = null;
	
	public GradientView(Context context,AttributeSet attrs) {
		super(context,attrs);
	
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(30f);
        textPaint.setAntiAlias(true);
        textPaint.setShadowLayer(3f, 1f, 1f, Color.BLACK);
		
	}
	
	public void setColors(ColorProfile2 p) {
		
		mProfileName = p.name;
		
		int colorIntBack;
		
		colors.clear();
		
		try {
			colorIntBack = Color.parseColor(p.colors[0]);

			// With the background in use, colors[0] comes first and is repeated after every other
			// accepted entry, so {bg, red, green} becomes bg, red, bg, green, bg; without it only
			// red, green remain.
			int start = 0;
			if (!p.mUseBackground) start = 1;
			
			for (int i = start; i<p.colors.length; i ++) {
				// entries starting with "-" are skipped
				if (!p.colors[i].substring(0, 1).equals("-")) {
					colors.add(Color.parseColor(p.colors[i]));
					if (i!=0 && p.mUseBackground) colors.add(colorIntBack);
				}
			}
			
		} catch(Exception e) {
			Log.w("TAG","CRAP *************");
			// Any unparsable entry, or an empty string, leaves no bands at all rather than a
			// partial list.
			colors.clear();
		}
		
		requestLayout();
		invalidate();
		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int w = getWidth();
		int h = getHeight();
		
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		
		p.setColor(0xff800000);
		
		int numGradients = colors.size()-1; 
		
		
		
		if (numGradients>0) {
			
			float gradWidth = ((float)w)/((float)numGradients); 
			
			float right;
			float left;
			for(int i=0;i<numGradients;i++) {
				
				left = gradWidth*i; 
				right = left + gradWidth;
				
				// Each band after the first starts 1 pixel early to overlap its neighbour and hide
				// a seam; with w=400 and 4 bands, band 2 covers 199 to 300.
				if (i!=0) left -= 1f;
				
				int a = colors.get(i);
				int b = colors.get(i+1);
				
				p.setShader(new LinearGradient(left,0,right,0,a,b,Shader.TileMode.CLAMP));
	
				canvas.drawRect(left,0,right, h, p);
				
			}
			
		} else {
			canvas.drawColor(0xff222222);
		}
		
		if (mProfileName != null) {
			// Centred horizontally at 80% of the height.
			canvas.drawText(mProfileName,0.5f*(float)w,0.8f*(float)h,textPaint);
		}
		
	}
	
}
