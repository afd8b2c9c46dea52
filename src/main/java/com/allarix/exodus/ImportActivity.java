/*
 * Shows an imported theme link, lets the user preview it and, once confirmed, writes its settings
 * into the app's preferences. The link comes from the launching intent's data or, failing that,
 * from a dialog that may be pre-filled from the clipboard. process parses the link into an
 * LGImportData, shows its summary and enables the import button only when parsing succeeded. After
 * layout, a preview bitmap is rendered from a separate preferences file, so the live settings stay
 * unchanged until the import button is pressed.
 */
package com.allarix.exodus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class ImportActivity extends Activity implements View.OnClickListener {
	private LGImportData mImportData = null;
	Button importButton = null;
	TextView mImportField = null;
	
	EditText mImportTf = null;
		
	/**
	 * Read once in onCreate and passed to every parse; the first two flags decide which settings
	 * and icons are accepted.
	 */
	boolean iconsInstalled = false;
	boolean isPro = false;
	int currentVersion = -1;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.import_layout);
		
		iconsInstalled = ExodusApp.isIconPackageInstalled(this);
		isPro = ExodusApp.isPro(ImportActivity.this);
		currentVersion = ExodusApp.getVersionCode(this);

		
		mImportField = (TextView)findViewById(R.id.import_edit_text);	
		
		importButton = (Button)findViewById(R.id.import_button_import);
		importButton.setOnClickListener(this);
		
		// Stays disabled until process sees a successful parse.
		importButton.setEnabled(false);
		
		mImportField.setText("No import information.");
		
        String starterString = null;
        
        try {
            Uri importUriRaw = getIntent().getData();
            
            if (importUriRaw != null) {
               starterString = importUriRaw.toString();
                
            	process(starterString);
            }
            // The dialog appears only when the intent carried no link; a link from the intent has
            // already been processed above.
            if (    	
            		   starterString == null
            		|| starterString.equals("")
        		) {
            	
            	mImportTf = new EditText(this);
	
              ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
              CharSequence clip = cm.getText();
              String clipText = clip == null ? null : clip.toString();
              // Only clipboard text containing the theme link prefix is copied into the field, so
              // unrelated clipboard content is not offered.
              if (clipText != null && clipText.indexOf(ShareManager.exportPrefix) != -1) {
            	  mImportTf.setText(clipText);
            	  Toast.makeText(this, "Grabbed Theme Link from clipboard.", Toast.LENGTH_SHORT).show();
              }
	            AlertDialog.Builder builder = new AlertDialog.Builder(this);
	            builder.setTitle("Paste a Theme Link");
				builder.setView(mImportTf);
	            builder.setCancelable(true);
	            builder.setPositiveButton("Import", new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int id) {

	                	process(mImportTf.getText().toString());
	                }
	            });
	            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int id) {
	                	dialog.cancel();
	                }
	            });
	            AlertDialog alert = builder.create();
	            
	            mImportTf.selectAll();
	            
	            alert.show();
            }
            
        } catch(Exception e) {
        	// Any exception while reading the intent or clipboard, or while building the dialog,
        	// ends with the neutral message shown.
        	mImportField.setText("No import information.");
        }
        
         
	}
	

	private void setPreviewImage(int width,int height) {
		try {
			
			// Writes the theme to the private import_preview file, not the default preferences, so
			// previewing never alters the active settings.
			SharedPreferences previewPrefs = applyImportTheme(mImportData,"import_preview");
			
			// A renderer with no FrameDrawer, used here only for off-screen rendering at the
			// view's measured size.
			ExodusRenderer lgr = new ExodusRenderer(
					ImportActivity.this,
					null,
					false
			);
			
			Bitmap bitmap = lgr.renderTo(previewPrefs,width,height,null,true);
			
			ImageView iv = (ImageView)findViewById(R.id.import_preview_image);
			iv.setImageBitmap(bitmap);
			
			// The off-screen buffer is released right after the single frame; on any failure the
			// preview image is left as it was.
			lgr.destroyPixelBuffer();
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public void process(String importUri) {
		
		boolean success = false;
		
		// An empty string skips parsing, so the button is disabled and the previous message stays.
		if (!importUri.equals("")) {
			mImportData = processImportTheme(importUri);

			if (mImportData != null) {
				mImportField.setText(mImportData.getDisplayString());
				success = mImportData.success;
			} else {
				mImportField.setText("Import error!");
			}

		}
		
		importButton.setEnabled(success);
		
		if (success) {

			final ImageView iv = (ImageView)findViewById(R.id.import_preview_image);
			
			// render the preview once the view has been measured
			iv.getViewTreeObserver().addOnGlobalLayoutListener(
					    new ViewTreeObserver.OnGlobalLayoutListener() {
					        @Override
					        public void onGlobalLayout() {
					            // Removing the listener first means the preview renders once per
					            // call to process, not on every later layout.
					            iv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					            
								setPreviewImage(iv.getMeasuredWidth(),iv.getMeasuredHeight());

					        }

					    });
		}
			
	}

	@Override
	public void onClick(View v) {
		if (    v == importButton
				&& mImportData != null
			) {
			
		    // This time the theme goes into the default preferences and replaces the active
		    // settings.
		    applyImportTheme(mImportData,null);
		    
		    setResult(RESULT_OK);
			// Finishes any activity this one started with request code 6, then closes itself.
			finishActivity(SettingsActivity.INTENT_IMPORT_ID_START);
			finish();
			
			ExodusApp.clearRecentThemeTitle();


		}

	}
	
	public LGImportData processImportTheme(String importUri) {
		
	    LGImportData importData = null;

		
	    if (    importUri != null
	    		&&
	    		!importUri.equals("")
	    	) {
			importData = new LGImportData(importUri,isPro,iconsInstalled,currentVersion);
	    }
	    
	    return importData;
	    
	}
	
	public SharedPreferences applyImportTheme(LGImportData importData,String prefName) {
		
		SharedPreferences prefs;
		
		// Without parsed data nothing is written and null is returned.
		if (importData == null) {
			prefs = null;
			
		} else {

			if (
  				prefName != null
  				&&
  				!prefName.equals("")
  			) {
  		    	prefs = getSharedPreferences(prefName, Context.MODE_PRIVATE);		    	
  			} else {
  		        prefs = PreferenceManager.getDefaultSharedPreferences(this);
  			}
  		    
  		    SharedPreferences.Editor medit = prefs.edit();
  		    
  		    // lockdown is committed as true on its own first; the later commit clears every key,
  		    // writes the imported values and sets lockdown back to false in one step.
  		    medit.putBoolean("lockdown",true);
  		    medit.commit();
  		    
  		    // On commit, clear is applied before the puts, so every setting absent from the import
  		    // is removed and reads fall back to their defaults.
  		    medit.clear();
  		    
  		    try {

  		    	ArrayList<LGPrefObj> prefList = importData.prefList;

  		    	ArrayList<ExodusApp.LGIcon> iconList = importData.iconList;
  		    	
  		    	for (LGPrefObj pref : prefList) {
  		    		
	  		    	// The types match the link format: 0 is an integer, 1 a list index stored as
	  		    	// its decimal string, 2 a colour stored as a #RRGGBB string, 3 a boolean.
	  		    	switch(pref.source.type) {
					case ExodusApp.PREF_TYPE_INT:
						
						medit.putInt(pref.source.name(), pref.valInt);
						break;
					case ExodusApp.PREF_TYPE_STRING_LIST:
					case ExodusApp.PREF_TYPE_STRING_COLOR:
						
						medit.putString(pref.source.name(), pref.valString);
						
						break;
					case ExodusApp.PREF_TYPE_BOOL:
						medit.putBoolean(pref.source.name(), pref.valBool);
						
						
						break;
	  		    	}
  		    		
  		    	}
  		    	
  	    		for (ExodusApp.LGIcon icon: iconList) {
  	    			// Each accepted icon is stored as a true flag under its enum name.
  	    			medit.putBoolean(icon.name(), true);
  	    		}
  		    	
  		    	
  		    } catch (Exception e) {
  		    	Toast.makeText(this, "Whoops.", Toast.LENGTH_SHORT).show();
  		    	e.printStackTrace();
  		    } finally {
  		        Toast.makeText(this, "Import successful!", Toast.LENGTH_SHORT).show();
  		    }
  		    
  		    medit.putBoolean("lockdown",false);
  		    medit.commit();
		    
		}
		
	    return prefs;
		
	}
}
