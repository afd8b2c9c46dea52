/*
 * Encodes a theme's settings into a compact string and shares it by send intent, QR image,
 * screenshot or clipboard. showShareChoices lists the four options and passes the chosen index to
 * shareTheme, which gets the string from exportThemeFromProfile and a subject from
 * getShareThemeSubject. The encoding writes a version byte, an ordinal/value entry for each
 * setting differing from its default, a marker, the ordinals of enabled icons and an end marker.
 * These bytes are read as a signed BigInteger, printed in base 32 and prefixed with exportPrefix.
 * The hex helpers convert between bytes and hex text.
 */
package com.allarix.exodus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.widget.Toast;

import java.math.BigInteger;

public class ShareManager {
	
	public static final String SHARE_SUBJECT = "Share Light Grid Theme";
	public static final String SHARE_SUBJECT_TITLE_FORMAT = " (%s)";
	public static final String SHARE_THEME_UNNAMED = "Unnamed";

	/**
	 * Uses the profile's name, or the recent theme title when there is no profile or its name is
	 * empty. For example, name Sunset gives "Share Light Grid Theme (Sunset)", while an empty
	 * title leaves the plain subject.
	 */
	public static String getShareThemeSubject(ColorProfile2 prof) {
		String subject = SHARE_SUBJECT;
		String title = (prof == null || prof.name.equals("")) 
				? ExodusApp.getRecentThemeTitle()
				: prof.name;

		if(!title.equals("")) {
			subject += String.format(SHARE_SUBJECT_TITLE_FORMAT, title);
		}
		
		return subject;
	}
	
	/**
	 * i is the position chosen from shareStrings, 0 to 3 in the same order, and any other value
	 * does nothing. The export string is built before the switch, even for the screenshot case
	 * that does not use it.
	 */
	public static void shareTheme(Context c, ColorProfile2 prof, int i) 
	{
		String exportString = exportThemeFromProfile(c, prof);
		String subject = getShareThemeSubject(prof);
		String chooserTitle = "Share Theme";

		Intent emailIntent = null;
		switch (i) {
		case 0: // email
			emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			emailIntent.putExtra(Intent.EXTRA_TEXT, exportString);
			c.startActivity(Intent.createChooser(emailIntent, chooserTitle));
			break;
		case 1: // QR
			String urlChart = "http://chart.apis.google.com/chart?cht=qr&chs=350x350&chl=";
			// The export string is URL-encoded into the chl query parameter so it travels as one
			// value.
			String urlQR = urlChart + Uri.encode(exportString);
			emailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlQR));
			c.startActivity(emailIntent);
			Toast.makeText(c, "Long press to save or share!", Toast.LENGTH_LONG).show();
			break;
		case 2: // SS
			Intent screenshotIntent = new Intent(c, ScreenShotActivity.class);
			if (prof != null) {
				// With no profile, the screenshot activity gets no theme-name extra.
				screenshotIntent.putExtra(SHARE_SS_THEME_NAME, prof.prefName);
			}
			c.startActivity(screenshotIntent);
			break;
	    case 3: // clipboard
	        ClipboardManager cm = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
	        cm.setText(exportString);
			Toast.makeText(c, "Theme copied to clipboard:\n" + exportString, Toast.LENGTH_LONG).show();
	        break;
		}
	}
	
	/**
	 * The order must match the cases in shareTheme, since the dialog passes the item's position.
	 */
	static final CharSequence[] shareStrings = { 
		"Email, SMS, Twitter, etc...",
		"QR barcode",
		"Share a screenshot",
		"Copy to clipboard",
		};

	public static void showShareChoices(final Context c, final ColorProfile2 prof) {

		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setTitle("Share Theme");
		builder.setItems(shareStrings, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				shareTheme(c, prof, item);
			}
		});
		
		builder.setNegativeButton("Cancel",
	               new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		
		builder.setCancelable(true);

		AlertDialog alert = builder.create();

		alert.show();
	}

	/**
	 * The negative marker bytes -2 and -1 close the settings section and end the data.
	 */
	public static final String DELIM_ICON = "*";
	public static final byte ENCODE_ID_ICONS = -2;
	
	public static final String DELIM_PREF = "_";
	public static final String DELIM_VAL = "~";
	public static final byte ENCODE_ID_FINAL = -1;
	public static final String exportPrefix = "http://com.allarix.lgt/";
    public static final int SHARE_VERSION = 16;
	public static final String SHARE_SS_THEME_NAME = "SHARE_SS_THEME_NAME";

	/**
	 * A null profile exports the default preferences; otherwise the profile's private preferences
	 * file named by prefName is used.
	 */
	public static String exportThemeFromProfile(Context c, ColorProfile2 cp) {
		SharedPreferences prefs = null;
		
		if (cp != null) {
			prefs = c.getSharedPreferences(cp.prefName, Context.MODE_PRIVATE);
		} else {
			prefs = PreferenceManager.getDefaultSharedPreferences(c);
		}
		
		return exportThemeFromPrefs(c, prefs);
	}
	
	public static String exportThemeFromPrefs(Context c, SharedPreferences prefs) {
		// The result stays this message if anything throws, e.g. writing past the 500-byte buffer
		// or a color string shorter than six characters.
		String result = "Failed to export settings.";
		try {
			ExodusApp.LGPref[] vals = ExodusApp.LGPref.values();
			ExodusApp.LGIcon[] icvals = ExodusApp.LGIcon.values();

			byte[] data = new byte[500]; 

			int index = 0;

			int shareVersion = ExodusApp.getVersionCode(c);

			// The version must fit in one unsigned byte.
			if (shareVersion < 0 || shareVersion > 255) {
				result = "Invalid version code!";
			} else {
				// write version code:
				data[index++] = (byte) shareVersion;
				
				// write each non-default pref as its ordinal followed by its value:
				for(ExodusApp.LGPref pref : vals) {
					String key = pref.name();
					// Keys never written are skipped, as are values equal to the default, so only
					// changed settings are encoded.
					if (prefs.contains(key)) {
						switch (pref.type) {
						case ExodusApp.PREF_TYPE_INT: // int
							int intVal = prefs.getInt(key, -1);
							if (pref.defInt == intVal) {
								continue;
							}
							data[index++] = (byte) pref.ordinal();
							// Only the low 8 bits are kept, so 300 is written as 44.
							data[index++] = (byte) intVal;
							break;
						case ExodusApp.PREF_TYPE_STRING_LIST: // list (numeric string)
							// List values are numeric strings and are stored in a single byte,
							// like ints.
							int listVal = Integer.parseInt(prefs.getString(key, ""));
							if (Integer.parseInt(pref.defString) == listVal) {
								continue;
							}
							data[index++] = (byte) pref.ordinal();
							data[index++] = (byte) listVal;
							break;
						case ExodusApp.PREF_TYPE_STRING_COLOR: // hex color string, last 6 digits
							String colorString = prefs.getString(key, "");
							int l = colorString.length();
							// Empty strings and strings starting with '-' are skipped. Only the
							// last six hex digits are kept, so "#ff336699" becomes the ordinal
							// followed by 33 66 99, four bytes per color.
							if (l == 0 || colorString.charAt(0) == '-' || pref.defString.equalsIgnoreCase(colorString)) {
								continue;
							}
							byte[] newBytes = hexStringToByteArray(colorString.substring(l-6, l));
							String tempTest = "";
							// write bytes:
							data[index++] = (byte) pref.ordinal();
							for (int i = 0; i < newBytes.length; i++) {
								tempTest += byteToHex(newBytes[i]) + " ";
								data[index++] = newBytes[i];
							}
							break;
						case ExodusApp.PREF_TYPE_BOOL: // boolean
							boolean boolVal = prefs.getBoolean(key, false);
							if (pref.defBool == boolVal) {
								continue;
							}
							data[index++] = (byte) pref.ordinal();
							data[index++] = (byte) (boolVal ? 1 : 0);
							break;
						}
					}
				}
				
				// write end marker for prefs, begin icons:
				data[index++] = ENCODE_ID_ICONS;

				for(ExodusApp.LGIcon ic : icvals) {
					String key = ic.name();

					// Each enabled icon adds just its ordinal byte.
					if (prefs.getBoolean(key, false)) {
						data[index++] = (byte) ic.ordinal();
					}
				}

				// end marker
				data[index++] = ENCODE_ID_FINAL;

				String tempTest = "";
				for (int i = 0; i < index; i++) {
					tempTest += byteToHex(data[i]);
				}

				byte[] bitArray = new byte[index];
				
				System.arraycopy(data, 0, bitArray, 0, index);

				// BigInteger reads the bytes as big-endian two's complement. A version byte above
				// 127 therefore gives a negative number with a leading '-', and leading zero bytes
				// do not survive into the text.
				BigInteger bi = new BigInteger(bitArray);
				String exportString = bi.toString(32);

				result = exportPrefix + exportString;
			}
		} catch (Exception e) {
			Toast.makeText(c, "Whoops.", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
		
		return result;
	}

	public static String byteToHex(byte b) {
		char hexDigit[] = { '0', '1', '2', '3', '4', '5', '6', '7',
							'8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
	    // Masking after the shift drops sign extension, so byte -1 gives "ff".
	    char[] array = { hexDigit[(b >> 4) & 0x0f], hexDigit[b & 0x0f] };
	    return new String(array);
	}

	public static String charToHex( char chars )
	{
	    // The high byte comes first: 'A' (0x0041) gives "0041".
	    byte x = (byte) (chars >>> 8);
	    byte y = (byte) (chars & 0xFF);
	    return byteToHex(x) + byteToHex(y);
	}

	/**
	 * Two characters make one byte, high nibble first: "336699" gives 0x33, 0x66 and 0x99 (-103 as
	 * a byte). The length is expected to be even.
	 */
	public static byte[] hexStringToByteArray(String s) {
	    int len = s.length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                             + Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
	}
	
}
