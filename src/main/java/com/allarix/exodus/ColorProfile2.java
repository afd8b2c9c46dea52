/*
 * Holds a named colour set of five colour strings and two background flags, converting it to and
 * from a "|"-separated string and copying the colours into shared preferences under fixed keys.
 * setString and getPrefString use the same field order, so a string written by one reads back
 * through the other. Profiles sort by name with a locale-aware collator.
 */
package com.allarix.exodus;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.text.Collator;
import java.util.Comparator;

public class ColorProfile2
{
	public static final String SUFFIX_BACK = "BACK";
	
	public String name;
	public String prefName;
	/**
	 * colors[0] is the background colour; entries 1 to 4 map to the keys PREFIX_COLOR plus 1 to 4.
	 */
	public String[] colors = new String[5];
	
	public static final String PREFIX_COLOR = "SHARED_PREFS_COLOR_";
	
	public boolean mUseBackground = true;
	public boolean mForceBackground = true;
	
	public ColorProfile2(SharedPreferences prefs)
	{
		colors[0] = prefs.getString(PREFIX_COLOR + SUFFIX_BACK, "#ff000000");
		
		for(int i = 1; i <= 4; i++)
		{
			colors[i] = prefs.getString(PREFIX_COLOR + i, "#ff000000");
		}
		
		
		colors[0] = prefs.getString(PREFIX_COLOR + SUFFIX_BACK, "#ff000000");

		for(int i = 0; i < 4; i++)
		{
		}
	}
	
	public ColorProfile2(String inPrefName, String sp)
	{
		setString(inPrefName, sp);
	}
	
	public void setString(String inPrefName, String sp)
	{
		prefName = inPrefName;
		
		// fields are separated by '|'
		TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('|');
		splitter.setString(sp);
		
		// first value is always the name
		int index = 0;
		// Index 1 to 5 fill colors[0] to colors[4], 6 and 7 set the two flags, and later fields
		// are ignored; with fewer fields the rest keep their previous values.
		for (String setting : splitter)
        {
			if(index == 0)
			{
				name = setting;
			}
			else if(index < 6)
			{
				colors[index - 1] = setting;
			}
			else if(index < 7)
			{
				// parseBoolean yields true only for "true" in any case, so any other text turns
				// the flag off.
				mUseBackground = Boolean.parseBoolean(setting);
			}
			else if(index < 8)
			{
				mForceBackground = Boolean.parseBoolean(setting);
			}
			
			index++;
        }
	}
	
	@Override
	public String toString()
	{
		return name;
	}
	
	private void put(SharedPreferences.Editor ed, String key, String value)
	{
		// Null colours are skipped, so the existing preference keeps its value.
		if(value != null)
		{
			ed.putString(key, value);
		}
	}
	
	public void applyToPreferences(SharedPreferences prefs)
	{
		SharedPreferences.Editor ed = prefs.edit();
		
		put(ed, PREFIX_COLOR + SUFFIX_BACK, colors[0]);
		
		for(int i = 1; i <= 4; i++)
		{
			put(ed, PREFIX_COLOR + i, colors[i]);
		}
		
		// commit writes the edits synchronously before returning.
		ed.commit();
	}
	
	public String getPrefString()
	{
		return name + "|" + colors[0] + "|" + colors[1] + "|" + colors[2] + "|" + colors[3] + "|" + colors[4] + "|" + mUseBackground + "|" + mForceBackground;
	}
	
	public static final Comparator <ColorProfile2> sColorProfileComparator = new Comparator<ColorProfile2>()
    {    
        private final Collator   collator = Collator.getInstance();

        public int compare(ColorProfile2 profile1, ColorProfile2 profile2)
        {
        	return collator.compare(profile1.name, profile2.name);
        }
    };
}
