/*
 * Converts packed ARGB ints to and from three floats in the 0–1 range: hue, saturation and a third
 * component computed as lightness in the HSL sense, (max + min) / 2, not as the largest channel.
 * HSBtoColor builds an opaque colour from the floats, and colorToHsb writes them into a
 * caller-supplied array of at least three elements.
 */
package com.allarix.exodus;

public class ColorUtil {
	public static int HSBtoColor(float[] hsb) {
	    return HSBtoColor(hsb[0], hsb[1], hsb[2]);
	}

	public static int HSBtoColor(float hue, float saturation, float brightness) {
		// A hue of exactly 1 is the same angle as 0. Without this wrap, h * 6 gives sextant 6,
		// which no case handles, so the colour would stay grey.
		if (hue == 1) hue = 0;
		float h = hue, sl = saturation, l = brightness;
		float r = l, g = l, b = l;
		float q, p;
		// q becomes the largest channel value and p = 2l - q the smallest. With zero saturation,
		// both equal l, so every channel is l.
		if (l <= 0.5f) q = l * (1 + sl);
		else q = l + sl - (l*sl);
		if (q > 0) {
			p = l + l - q; 
			float max = q;
			float min = p;
			float sv = (max - min) / max;
			h *= 6;
			int sextant = (int)h;
			float fract = h - sextant;
			// vsf equals (max - min) * fract, so mid1 rises from min to max across a sextant and
			// mid2 falls. Example: hue 0.5, saturation 1, lightness 0.5 gives q 1, p 0, sextant 3
			// and fract 0, so r 0, g 1, b 1, packed as 0xff00ffff.
			float vsf = max * sv * fract;
			float mid1 = min + vsf;
			float mid2 = max - vsf;
			switch (sextant)
			{
				case 0: r = max; g = mid1; b = min; break;
				case 1: r = mid2; g = max; b = min; break;
				case 2: r = min; g = max; b = mid1; break;
				case 3: r = min; g = mid2; b = max; break;
				case 4: r = mid1; g = min; b = max; break;
				case 5: r = max; g = min; b = mid2; break;
			}
		}
		// Alpha is always forced to 0xff, and each cast truncates, so 0.5 becomes 127.
		return 0xff000000 | (int)(255 * r) << 16 | (int)(255 * g) << 8 | (int)(255 * b);
	}
	
	public static void colorToHsb(int mainColor, float[] hsb) {		       
		float var_R = ( ((mainColor >> 16) & 0xff) / 255.0f );
	    float var_G = ( ((mainColor >> 8) & 0xff)/ 255.0f );
	    float var_B = ( (mainColor&0xff)/ 255.0f );

		float L, S, H;

		float var_Min;    //Min. value of RGB
		float var_Max;    //Max. value of RGB
		float del_Max;    //Delta RGB value

		var_Min = Math.min(var_R, var_G);
		var_Min = Math.min(var_Min, var_B);    //Min. value of RGB
		var_Max = Math.max(var_R, var_G);
		var_Max = Math.max(var_Max, var_B);    //Max. value of RGB

		L = (var_Max + var_Min )/2.0f;

		// Only pure black reaches this branch, and it reports saturation 1.
		if ( L <= 0.0 )
		{
			H = 0;
			S = 1;
			hsb[0] = H;
			hsb[1] = S;
			hsb[2] = L;
			return;
		}
		else
		{
		   del_Max = var_Max - var_Min;             //Delta RGB value
		   S = del_Max;

		   if ( S > 0.0 )
		   {
			  if ( L <= 0.5 )
			  {
				 S = S / ( var_Max + var_Min );
			  }
			  else
			  {
				 S = (float) (S / ( 2.0 - var_Max - var_Min ));
			  }

			  float del_R = ( var_Max - var_R ) / del_Max;
			  float del_G = ( var_Max - var_G ) / del_Max;
			  float del_B = ( var_Max - var_B ) / del_Max;

			  // Example: pure red (1, 0, 0) gives L 0.5, S 1 and del_B 1, so H = 5 + 1 = 6. That
			  // divides to 1 and is wrapped to 0 below.
			  if ( var_R == var_Max ) {
				  if ( var_G == var_Min ) H = 5.0f + del_B;
				  else H = 1.0f - del_G;
			  }
			  else if ( var_G == var_Max ) {
				  // Example: pure green gives del_R 1, so H = 2, which becomes 1/3 after the
				  // division.
				  if ( var_B == var_Min ) H = 1.0f + del_R;
				  else H = 3.0f - del_B;
			  }
			  else if ( var_R == var_Min ) H = 3.0f + del_G;
			  else H = 5.0f - del_R;

			  H = (float) (H / 6.0);

				if (H == 1)
					H = 0;
				
				hsb[0] = H;
				hsb[1] = S;
				hsb[2] = L;
		   }
		   else
		   {
			   H = 0;
			   hsb[0] = H;
			   hsb[1] = S;
			   hsb[2] = L;
			   return;
		   }
		}
	}
	
}
