/*
 * Shows an about box as an alert dialog on an activity that never sets its own content view, so
 * the dialog is all that appears. The message view is inflated, filled with fixed text, styled and
 * linkified before being handed to the dialog; both ways of leaving the dialog, and any exception
 * while building it, finish the activity.
 */
package com.allarix.exodus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class AboutActivity extends Activity
{
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
		
		try
        {
			LayoutInflater inflater  = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			
			View v = inflater.inflate(R.layout.about_content, (ViewGroup)findViewById(R.id.about_content_panel));
			
			TextView tv = (TextView)v.findViewById(R.id.about_message);
			String s = "Thanks for using Exodus!  If you've got any comments, suggestions, or praise, please email us at feedback@wallpaper-app.example.\n\n" +
				"Big thanks to Sam Taylor for a great GL wallpaper base!";
			tv.setText(s);
			
			tv.setTextAppearance(this, android.R.style.TextAppearance_Theme_Dialog);
			// Linkify.ALL makes the email address in the message tappable, along with any web
			// address or phone number it finds.
			Linkify.addLinks(tv, Linkify.ALL);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle("About Exodus");
	        builder.setView(v);
	        builder.setCancelable(true);
	        builder.setPositiveButton("Back", new DialogInterface.OnClickListener() {
	        	
	            @Override
	            public void onClick(DialogInterface dialog, int id)
	            {	
					dialog.cancel();
					finish();
	            }
	        });
	        
	        // The back key or a tap outside cancels without a button press; finishing here keeps
	        // the empty activity from lingering behind the closed dialog.
	        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog)
				{
					AboutActivity.this.finish();
				}
	        	
			});
	        
	        AlertDialog alert = builder.create();
	        
	        alert.show();
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        	this.finish();
        }
		
    }
}
