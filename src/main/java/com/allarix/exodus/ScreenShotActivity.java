/*
 * Renders one still frame of the wallpaper off-screen at portrait size, previews it, and lets the
 * user save it to external storage or share it. onCreate picks the preference set named in the
 * intent extra, or the default preferences, renders through ExodusRenderer, and only then enables
 * the buttons. onClick writes the bitmap into an ExodusPics folder, then either shows a result
 * dialog with an optional gallery link or opens a share chooser. onActivityResult closes the
 * activity once the shared file exists. mPrefName carries the chosen theme name from onCreate to
 * the share subject.
 */
package com.allarix.exodus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ScreenShotActivity extends Activity implements View.OnClickListener {
    Button saveButton = null;
    Button shareButton = null;
    Bitmap mSSBitmap = null;
    /**
     * When present and mShowQR is set, it is drawn into the bottom-right corner of the screenshot
     * before writing.
     */
    Bitmap mQRBitmap = null;
    CheckBox qrCB = null;
    ImageView ivqr = null;
    
    /**
     * Persisted in this activity's private preferences under "showQR", so the choice survives
     * restarts.
     */
    boolean mShowQR = false;
    
	private File mSharedFile = null;
	String mPrefName = "";
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screenshot_layout); //load the screenshot layout
        
        saveButton = (Button)findViewById(R.id.screenshot_button_save); //get the save button
        saveButton.setOnClickListener(this); //register click listener
        saveButton.setEnabled(false); //only enable after rendering finishes!
        
        shareButton = (Button)findViewById(R.id.screenshot_button_share); //get the share button
        shareButton.setOnClickListener(this); //register click listener
        shareButton.setEnabled(false); //only enable after rendering finishes!
        

        qrCB = (CheckBox)findViewById(R.id.screenshot_checkbox_qr);
        qrCB.setOnClickListener(this);
        // The checkbox is hidden and disabled, yet its saved state is still loaded into mShowQR.
        qrCB.setEnabled(false);
        qrCB.setVisibility(View.GONE);
        mShowQR = getPreferences(MODE_PRIVATE).getBoolean("showQR", false);
        qrCB.setChecked(mShowQR);
        
        // An empty name means the default preferences were used.
        mPrefName = "";
        try
        {
        	Display display = getWindowManager().getDefaultDisplay();
            int screenWidth = display.getWidth();
            int screenHeight = display.getHeight();
        	
            // Swapped so the width is always the shorter side, so the render is portrait;
            // 1920x1080 becomes 1080x1920.
            if(screenWidth > screenHeight)
            {
            	int temp = screenWidth;
            	screenWidth = screenHeight;
            	screenHeight = temp;
            }
            
            SharedPreferences prefs = null;
            // A failure while reading the extra only falls back to the default preferences and
            // does not stop the render.
            try
            {
            	Bundle extras = getIntent().getExtras();            	
            	if(extras != null)
            	{
            		String prefName = extras.getString(ShareManager.SHARE_SS_THEME_NAME);
            		if (prefName != null && !prefName.equals("")) {
            			prefs = getSharedPreferences(prefName, MODE_PRIVATE);
            			mPrefName = prefName;
            		}
            	}
            }catch(Exception e){
            	e.printStackTrace();
            }
            
            if(prefs == null)
            	prefs = PreferenceManager.getDefaultSharedPreferences(ScreenShotActivity.this);
            		
            ExodusRenderer lgr = new ExodusRenderer(ScreenShotActivity.this, null, false);
            
            // Renders the theme from the chosen preferences into a bitmap the size of the screen.
            mSSBitmap = lgr.renderTo(prefs, screenWidth, screenHeight, null, false);
            
            ImageView iv = (ImageView) findViewById(R.id.screenshot_preview_image);
            
            iv.setAdjustViewBounds(true);
            iv.setImageBitmap(mSSBitmap);

            // The off-screen buffer is released once the bitmap is shown; mSSBitmap keeps the
            // pixels for saving.
            lgr.destroyPixelBuffer();
            
            // Reached only if every step above succeeded; any exception leaves both buttons
            // disabled and the preview empty.
            saveButton.setEnabled(true);
            shareButton.setEnabled(true);
        }
        catch(Exception e){
        	e.printStackTrace();
        }
    }
    
    @Override
	public void onClick( View v )
    {
        boolean result = false;
        if(v == qrCB)
        {
        	mShowQR = qrCB.isChecked();
        	
        	ivqr.setVisibility(mShowQR?View.VISIBLE:View.GONE);
        	getPreferences(MODE_PRIVATE).edit().putBoolean("showQR", mShowQR).commit();
        }
        
        
        if (mSSBitmap != null && (v == saveButton || v == shareButton)) //if the button is pressed and the bitmap is valid
        {
        	// Disabled before writing so a second tap cannot start another write of the same
        	// bitmap.
        	saveButton.setEnabled(false); //disable while writing the file
            shareButton.setEnabled(false); //disable while writing the file
            
            if(mQRBitmap != null && mShowQR)
            {
            	// The Canvas draws straight into mSSBitmap, so the overlay becomes part of every
            	// later save or share.
            	Canvas c = new Canvas(mSSBitmap);
            	c.drawBitmap(mQRBitmap, mSSBitmap.getWidth() - mQRBitmap.getWidth(), mSSBitmap.getHeight() - mQRBitmap.getHeight(), null);
            }
            
            long currentTime = System.currentTimeMillis(); //store current time
            // The millisecond timestamp keeps file names distinct between taps.
            String fileName = "LG_" + currentTime + ".jpg"; //create the file name
            Uri fileUri = null;
            
            
            
            if(v == saveButton)
            {
            
	            try //try, in case we can't access the filesystem or something
	            {
	            	File path = Environment.getExternalStorageDirectory(); //get the absolute path to the SD card
	                File dir = new File(path, ExodusApp.STORAGE_DIR); //create a path with the extra folder we need
	                dir.mkdirs(); //create the dir and it's parents if they don't already exist
	    
	                File file = new File(dir, fileName); //create file object with the full path
	                fileUri = Uri.fromFile(file);
	                
	                FileOutputStream out = new FileOutputStream(file); //open a new output stream to the opened file
	                mSSBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out); //compress the bitmap and write it to the output stream
	                out.close(); //close the open stream
	                result = true; //file save was successful, indicate so
	                
	                // Indexing the new file lets gallery apps list it; the callback only logs.
	                MediaScannerConnection.scanFile(this, //tell the media scanner to scan our new file, so it will be indexed properly
	        	        new String[] { file.toString() }, null,
	        	        new MediaScannerConnection.OnScanCompletedListener() {
	        	        	@Override
	        	        	public void onScanCompleted(String path, Uri uri) {
	        	        	    Log.i("TAG", "Scanned " + path + ":");
	        	        	    Log.i("TAG", "-> uri=" + uri);
	        	        	}
	        	        });
	            }
	            catch (IOException e) //handle exception, in case we couldn't write to the filesystem for example
	            {
	                // result stays false, so the dialog below reports the failure and no gallery
	                // button is offered.
	                Log.w("TAG", "Error writing " + fileName, e); //log a warning
	            }
	            
	            String title = "Screenshot Saved";
	            String message = "Saved screenshot to the 'ExodusPics' directory on your storage.  You can Share it from your picture Gallery.";
	            String buttonText = "OK";
	            if(!result) //saving file failed
	            {
	            	title = "Save failed";
	            	message = "There was an error writing to your storage.";
	            	buttonText = "Nevermind!";
	            }
	        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        	builder.setTitle(title);
	        	builder.setMessage(message);
	    		builder.setCancelable(true);
	    		// Dismissing with the positive button, back or an outside tap closes the activity.
	    		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    			@Override
	    			public void onCancel(DialogInterface dialog) {
	    				ScreenShotActivity.this.finish();
	    			}
	    		});
	    		builder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
	    			@Override
	                public void onClick(DialogInterface dialog, int id) {
	                    ScreenShotActivity.this.finish();

	    			}
	    		});
	    		// Copied into a final local so the anonymous listener below can capture it.
	    		final Uri u = fileUri;
	    		
	    		if(result)
	    			builder.setNeutralButton("Show in Gallery", new DialogInterface.OnClickListener(){
	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    					showInGallery(u);
	    				}
	    			});
	    		
	    		AlertDialog alert = builder.create();
	    		
	    		alert.show();
            } else if(v == shareButton){
            	// Cleared first so onActivityResult cannot finish because of a file from an
            	// earlier share.
            	mSharedFile = null;
            	
            	try //try, in case we can't access the filesystem or something
	            {
	            	File path = Environment.getExternalStorageDirectory(); //get the absolute path to the SD card
	                File dir = new File(path, ExodusApp.STORAGE_DIR); //create a path with the extra folder we need
	                dir.mkdirs(); //create the dir and it's parents if they don't already exist
	    
	                File file = new File(dir, fileName); //create file object with the full path
	                fileUri = Uri.fromFile(file);
	                
	                FileOutputStream out = new FileOutputStream(file); //open a new output stream to the opened file
	                mSSBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out); //compress the bitmap and write it to the output stream
	                out.close(); //close the open stream
	                result = true; //file save was successful, indicate so
	                // Recorded only after the write completed.
	                mSharedFile = file;
	                
	                MediaScannerConnection.scanFile(this, //tell the media scanner to scan our new file, so it will be indexed properly
	        	        new String[] { file.toString() }, null,
	        	        new MediaScannerConnection.OnScanCompletedListener() {
	        	        	@Override
	        	        	public void onScanCompleted(String path, Uri uri) {
	        	        	    Log.i("TAG", "Scanned " + path + ":");
	        	        	    Log.i("TAG", "-> uri=" + uri);
	        	        	}
	        	        });
	            }
	            catch (IOException e) //handle exception, in case we couldn't write to the filesystem for example
	            {
	                Log.w("TAG", "Error writing " + fileName, e); //log a warning
	            }     
	            
	            // The chooser opens only after a successful write; a failed one is reported and can be retried.
	            if(result)
	            	startShareMediaActivity(fileUri);
	            else {
	            	Toast.makeText(this, "Failed to share screenshot", Toast.LENGTH_SHORT).show();
	            	saveButton.setEnabled(true);
	            	shareButton.setEnabled(true);
	            }

            	
            }
            
            
        }
    }
    
    
    /*
     * Shares the image, using the subject of the theme profile stored in the
     * selected shared preferences.
     * */
    private void startShareMediaActivity(Uri image)
    {
    	// Builds a send intent for the image with a subject taken from the theme profile named by
    	// mPrefName. Request code 0 is what onActivityResult checks. If no activity can take the
    	// chooser, a toast is shown and the activity stays open.
    	String subject = ShareManager.getShareThemeSubject(ThemeManager.getThemeProfile(this, mPrefName));
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("image/jpg");
		intent.putExtra(Intent.EXTRA_STREAM, image);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);

		try {
			startActivityForResult(Intent.createChooser(intent, "Share Screenshot"), 0);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "Failed to share screenshot", Toast.LENGTH_SHORT).show();
		}
    	
    }
    
    @Override
    public void onActivityResult(int req, int result, Intent data) {
    	if(req == 0) // from share
    	{
    		if(mSharedFile != null && mSharedFile.exists() ){
    			finish();
    		}
    	}
    }
    
    private void showInGallery(Uri fileUri)
    {
    	try
    	{
    		Intent i = new Intent();
    		i.setAction(Intent.ACTION_VIEW);
    		i.setDataAndType(fileUri, "image/*");
    		startActivity(i);
    		
    		Toast.makeText(this, "Press 'Menu' to Share.", Toast.LENGTH_LONG).show();
    		
    	} catch(Exception e){
    		e.printStackTrace();
    		Toast.makeText(this, "Failed to open gallery.", Toast.LENGTH_SHORT).show();
    	}
    	
    	finish();
    }
}
