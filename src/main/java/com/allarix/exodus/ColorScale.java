/*
 * Parses a hex colour string that may carry a leading "-" off marker into an enabled flag, an int
 * colour and red, green and blue fractions from 0 to 1, falling back to magenta when parsing
 * fails.
 */
package com.allarix.exodus;

import android.graphics.Color;

public class ColorScale
{
	float r;
	float g;
	float b;
	boolean enabled = true;
	String hexColor;
	int intColor = 0;
	
	public ColorScale()
	{
		
	}
	
	public ColorScale(String pHexColor)
	{
		this.hexColor = pHexColor;
		
		if(hexColor.substring(0, 1).equals("-"))
		{
			enabled = false;
			hexColor = hexColor.substring(1);
		}
		
		try
		{
			intColor = Color.parseColor(hexColor);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			intColor = Color.MAGENTA;
		}
		
		r = (float)Color.red(intColor) / 255.0f;
		g = (float)Color.green(intColor) / 255.0f;
		b = (float)Color.blue(intColor) / 255.0f;	
	}
}
