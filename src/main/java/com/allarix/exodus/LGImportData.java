/*
 * Decodes a theme link into a list of settings to apply and a readable summary. The text after the
 * link prefix is read as a base-32 number and turned into bytes. These bytes hold a version byte,
 * then records of a setting index followed by its value bytes, ended by -1 or by -2 plus a run of
 * icon indices. Settings failing the pro, holiday or range checks still consume their bytes but
 * are left out of prefList and starred in the summary.
 */
package com.allarix.exodus;

import java.math.BigInteger;
import java.util.ArrayList;

public class LGImportData {

    /**
     * Outcome codes for one setting; the non-zero ones choose the reason shown in brackets.
     */
    private static final int PREF_ADD_RESULT_SUCCESS = 0;
    private static final int PREF_ADD_RESULT_RANGE = 1;
    private static final int PREF_ADD_RESULT_PRO = 2;
    private static final int PREF_ADD_RESULT_HOLIDAY = 3;

    
    public int mImportVersion = -1;

    public byte[] data = null;
    public String dataString = null;
    public String dataPrefs = null;
    public String dataIcons = null;
    public String[] dataPrefsParts = null;
    
    public String displayString = null;
    
    /**
     * Becomes true only after the byte stream is fully walked; ImportActivity enables importing
     * from it.
     */
    public boolean success = false;
    
    /**
     * Settings and icons that passed every check, in stream order, for
     * ImportActivity.applyImportTheme.
     */
    ArrayList<LGPrefObj> prefList = new ArrayList<LGPrefObj>();
    ArrayList<ExodusApp.LGIcon> iconList = new ArrayList<ExodusApp.LGIcon>();
    
	public LGImportData(String importUri,boolean isPro,boolean iconsInstalled,int currentVersion) {
		try {
			dataString = importUri.substring(ShareManager.exportPrefix.length());
			
			// Radix 32 uses the digits 0-9 and the letters a-v; toByteArray gives big-endian
			// two's-complement bytes, so byte values above 127 read back as negative.
			BigInteger bi = new BigInteger(dataString,32);
			data = bi.toByteArray();
			
			displayString = "";

			String dispStr = "";
			
			for (int i = 0; i<data.length; i++) {
				dispStr += ShareManager.byteToHex(data[i]) + " ";
			}
			
			if (data != null) {
			    
			    ExodusApp.LGPref[] vals = ExodusApp.LGPref.values();
			    ExodusApp.LGIcon[] icvals = ExodusApp.LGIcon.values();
			    
			    ExodusApp.LGPref pref;
			    ExodusApp.LGIcon icon;
			    
			    int numPrefs = vals.length;
			    int numIcons = icvals.length;
			    

			    int index = 0;
			    
			    boolean allAdded = true;
			    
			    mImportVersion = data[index++];

				
			    // Ends exactly at the last byte; a record cut short reads past the array, throws
			    // and is reported as a plain failure.
			    while (index != data.length) {
			        int addResult = PREF_ADD_RESULT_SUCCESS;
			    	
			        int prefIndex = data[index++];
			        
			        // -1 and -2 are markers; any other negative index fails the vals lookup below
			        // and ends in the generic failure message.
			        if (prefIndex == ShareManager.ENCODE_ID_FINAL) break; // check for EOF
			        if (prefIndex >= numPrefs) {
			            displayString = "Failed to load settings (pref# overflow).";
			            // Returning from inside try skips the final check, so this specific
			            // message is kept while success stays false.
			            return;
			        }
			        // check for start-of-icon indicator
			        if (prefIndex == ShareManager.ENCODE_ID_ICONS) {
			            // begin icons, continue
				        
				        while(index != data.length) {
				            
				            int iconIndex = data[index++];
	
							if (iconIndex == ShareManager.ENCODE_ID_FINAL) break;
				            
							if (iconIndex >= numIcons) {
				                displayString = "Failed to load settings (icon# overflow).";
				                return;
				            }
				            
				            icon = icvals[iconIndex];
				            
								// Icons are accepted only when the holiday package is installed;
								// rejected ones are still listed, with an asterisk.
								if (iconsInstalled) {
									iconList.add(icon);

								} else {
									displayString += "* ";
									allAdded = false;
								}
				            
							displayString += icon.name;
							
							if (!iconsInstalled) {
					            displayString += " (Holiday Themes required)" ;
							}
							
				            displayString += "\n";
				            
				            
				        } // done with icons, break out of loop
					
				        // Icons always come last, so the icon run ends parsing.
				        break;
			        }
			        
			        // quickly grab display string
			        pref = vals[prefIndex];
			        
			        dispStr = "";

			        // The holiday check runs second, so a setting that fails both reports the
			        // holiday reason.
			        if (pref.pro && !isPro) {
			        	addResult = PREF_ADD_RESULT_PRO;
			        }
			        
			        if (pref.holiday && !iconsInstalled) {
			        	addResult = PREF_ADD_RESULT_HOLIDAY;
			        }
			        
			        boolean allowAdd = (addResult == PREF_ADD_RESULT_SUCCESS);
			        
			        switch(pref.type) {
			        case ExodusApp.PREF_TYPE_INT:
			            int intVal = data[index++];
			        	// Integers are one unsigned byte: a stored 200 arrives as -56 and becomes
			        	// 200 again before the min/max check.
			        	if (intVal<0) intVal+=256;
				        if (allowAdd) {
				        	
				        	addResult = addIntPref(prefList,pref,intVal);
				            
				        }
				        
			            dispStr = ""+intVal;
			            
			            break;
			        case ExodusApp.PREF_TYPE_STRING_LIST:
			        	
			            // List indices stay signed, so a byte above 127 turns negative and fails
			            // the range check.
			            int listVal = data[index++];
			            
			            dispStr = ""+listVal;
			            
			            if (allowAdd) {
			            	
			            	addResult = addStringListPref(prefList,pref,listVal);
				            
				        }
			            
			            break;
			        case ExodusApp.PREF_TYPE_STRING_COLOR:
			        	
			            // Three consecutive bytes, red then green then blue, are joined after a #
			            // into the stored colour string.
			            String r = ShareManager.byteToHex(data[index++]);
			            String g = ShareManager.byteToHex(data[index++]);
			            String bl = ShareManager.byteToHex(data[index++]);
			            
			            String colorString = "#"+r+g+bl;
			            
			            dispStr = colorString;
			            
			            if (allowAdd) {
			            	addStringColorPref(prefList,pref,colorString);
				            
				        }
			            
			            break;
			        case ExodusApp.PREF_TYPE_BOOL:
			            
			            int boolVal = data[index++];

			            // Only the value 1 means on; every other byte means off.
			            dispStr = boolVal == 1 ? "On" : "Off";

			            if (allowAdd) {
			            	addBoolPref(prefList,pref,boolVal);

				        }

			            break;
			        }
			        
			        // Rejected settings have still consumed their value bytes, so the next record
			        // starts in the right place.
			        if (addResult != PREF_ADD_RESULT_SUCCESS) {
			        	displayString += "* ";
				        allAdded = false;
			        }
			        
			        displayString += pref.name + ": " + dispStr;

			        if (addResult != PREF_ADD_RESULT_SUCCESS) {
			        	displayString += " (";
			        	
			            switch(addResult) {
				        case PREF_ADD_RESULT_PRO:
				            displayString += "Pro version required";
				            break;
				        case PREF_ADD_RESULT_HOLIDAY:
				            displayString += "Holiday Themes required";
				            break;
				        case PREF_ADD_RESULT_RANGE:
				            displayString += "out of range";
				            break;
			            }
			        	
			        	displayString += ")";
			        }
			        
			        displayString += "\n";
			        
			    }
			    
			    displayString += "\nDefault values for unspecified settings.";
			    
			    if (!allAdded) {
				    displayString += "\n* Some settings were ignored.";			    	
			    }
			    
			    success = true;
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		// Any exception leaves success false and replaces whatever partial summary was built.
		if (!success) {
			displayString = "Failed to load settings.";
		}
	}

	private void addBoolPref(ArrayList<LGPrefObj> prefList, ExodusApp.LGPref pref, int boolVal) {
		
		prefList.add(new LGPrefObj(
				pref,
				0,"",
				boolVal == 1 ? true : false
			));

	}

	private void addStringColorPref(ArrayList<LGPrefObj> prefList,ExodusApp.LGPref pref, String colorString) {

		prefList.add(new LGPrefObj(
				pref,
				0,
				colorString,
				false
			));

	}

	private int addStringListPref(ArrayList<LGPrefObj> prefList,ExodusApp.LGPref pref, int listVal) {
		
        int result = PREF_ADD_RESULT_SUCCESS;
        
        // Both bounds are inclusive.
        if (
    		    listVal >= pref.min
    		    && listVal <= pref.max
    	) {

			prefList.add(new LGPrefObj(
					pref,
					0,
					""+listVal,
					false
				));

        } else {
        	result = PREF_ADD_RESULT_RANGE;
        }
		
        return result;
	}

	private int addIntPref(ArrayList<LGPrefObj> prefList,ExodusApp.LGPref pref, int intVal) {
        
        int result = PREF_ADD_RESULT_SUCCESS;
		
        if (
		    	intVal >= pref.min
		    	&& intVal <= pref.max
		    ) {

			prefList.add(new LGPrefObj(
					pref,
					intVal,
					"",
					false
				));

        } else {
        	result = PREF_ADD_RESULT_RANGE;
        }
		
        return result;
	}

	public String getDisplayString() {
		return displayString;
	}
}
