package com.allarix.exodus;

/**
 * One setting read from a theme link: the setting and its value, in the field its type uses.
 */
public class LGPrefObj {
	public ExodusApp.LGPref source;
	public int valInt;
	public String valString;
	public boolean valBool;

	public LGPrefObj(ExodusApp.LGPref source, int valInt, String valString, boolean valBool) {
		this.source = source;
		this.valInt = valInt;
		this.valString = valString;
		this.valBool = valBool;
	}
}
