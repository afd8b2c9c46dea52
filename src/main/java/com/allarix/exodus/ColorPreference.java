/*
 * Edits one colour preference through a dialog of hue, brightness and saturation sliders, a hex
 * text field, a standard-colour list and an enable checkbox. The colour is kept in three forms
 * that must agree: currentColorInt, the hsvFloat array of fractions that the sliders show as
 * 0..255, and currentColorString, which is what gets persisted. Edits arrive through
 * storeColorToHSV, storeColorIntToHSV or onProgressChanged, which update the other forms before
 * the swatch and labels are refreshed. A leading "-" in the stored string marks the colour as
 * turned off; the dialog strips it on open and adds it back on a positive close when the checkbox
 * is clear.
 */
package com.allarix.exodus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

public class ColorPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener
{
	/**
	 * Kept so views can be built and the default shared preferences read after construction.
	 */
	private Context context;
	private SeekBar mHueBar;
	private SeekBar mValueBar;
	private SeekBar mSaturationBar;
	private Button standardButton;
	/**
	 * Filled in onPrepareDialogBuilder; indexes match mLabelText: 0 hue, 1 brightness, 2
	 * saturation, the same order the sliders are stacked in.
	 */
	TextView mLabels[] = new TextView[3];
	String mLabelText[] = { "Color", "Brightness", "Saturation" };
	/**
	 * Persisted form is "#" plus hex digits, with a "-" in front when the user turned the colour
	 * off.
	 */
	String currentColorString = "";
	private LinearLayout mColorPanel = null;
	/**
	 * Index 0 is hue, 1 saturation, 2 brightness, each a fraction that the sliders scale by 255.
	 */
	float hsvFloat[] = new float[3];
	/**
	 * When true the colour cannot be turned off: the checkbox is forced checked and greyed out.
	 */
	boolean bAlwaysOn = true;
	/**
	 * Raised while storeColorIntToHSV moves the sliders, so their callbacks leave the hex field
	 * alone.
	 */
	private boolean mNoUpdate = false;
	private EditText mHTML;
	private CheckBox mEnabledCb;
	public static final String DEFAULT_COLOR_STRING = "#00FFFF";
	
	public ColorPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		
		this.setWidgetLayoutResource(R.layout.color_preference_widget);
		
		// Custom alwaysEnabled attribute from the app namespace; defaults to true when the XML
		// omits it.
		bAlwaysOn = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/com.allarix.exodus", "alwaysEnabled", true);
		
		// Read directly so the HSV state starts at the declared default before any saved value is
		// loaded.
		String defColorString = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "defaultValue");
		storeColorToHSV(defColorString);
	}

	@Override
	protected void onBindView(View view)
	{
		super.onBindView(view);
		
		TextView myTextView = (TextView) view.findViewById(R.id.color_preference_widget);
		LinearLayout myLayout = (LinearLayout) view.findViewById(R.id.color_preference_layout);

	    if (myTextView != null)
	    {
	    	String tempString;
	    	int colorIntWidget;
	    	int colorIntBorder;

			// A turned-off colour or a disabled preference shows a black swatch on a black border,
			// so no frame is visible.
			if(currentColorString.substring(0,1).equals("-") || isEnabled() == false)
			{
				colorIntWidget =  Color.BLACK;
				colorIntBorder = Color.BLACK;
				tempString = "";
			}
			else
			{
				colorIntBorder = Color.WHITE;
				colorIntWidget = Color.MAGENTA;
				
				// An unparsable string keeps the magenta placeholder instead of failing the list
				// row.
				try
				{
					colorIntWidget = Color.parseColor(currentColorString);					
				}
				catch(Exception e)
				{
				}
				tempString = "";
			}

			myTextView.setText(tempString);
			myTextView.setBackgroundColor(colorIntWidget);
			myLayout.setBackgroundColor(colorIntBorder);
	    }
	}
	
	private void storeColorToHSV(String colorString)
	{
		// Strips the off marker so "-#00FFFF" parses like "#00FFFF"; the enabled state is tracked
		// elsewhere.
		if(colorString.substring(0,1).equals("-"))
		{
			colorString = colorString.substring(1);
		}
		
		try
		{
			currentColorInt = Color.parseColor(colorString);
		}
		catch(Exception e)
		{
			currentColorInt = Color.MAGENTA;
		}
		ColorUtil.colorToHsb(currentColorInt, hsvFloat);
		
		refreshCurrentColorString();
	}
	
	private void refreshCurrentColorString()
	{
		refreshCurrentColorString(true);
	}
	
	private void refreshCurrentColorString(boolean bUpdate)
	{
		// Integer.toHexString includes alpha and drops leading zeros: 0xFF00FFFF gives "ff00ffff".
		String hexString = Integer.toHexString(currentColorInt);
		
		// bUpdate false is passed while the user types, so the field being edited is not
		// overwritten; mNoUpdate does the same during slider callbacks.
		if(mHTML != null && bUpdate && !mNoUpdate)
		{
			String displayHex = hexString;
			// The field shows only the RGB part: "ff00ffff" is shown as "00ffff", while
			// currentColorString keeps "#ff00ffff".
			if(displayHex.length() == 8)
			{
				displayHex = displayHex.substring(2, 8);
			}			
			
			setHtmlTextNoEffects(displayHex);			
		}

		currentColorString = "#" + hexString;
	}

	private void setHtmlTextNoEffects(String text)
	{
		// Detaching the watcher stops setText from firing afterTextChanged, which would call
		// storeColorIntToHSV and set the text again in a loop.
		mHTML.removeTextChangedListener(mTextWatcher);
		mHTML.setText(text);
		mHTML.addTextChangedListener(mTextWatcher);
	}
	
	private void storeColorIntToHSV(int colorInt)
	{
		storeColorIntToHSV(colorInt, true);
	}
	
	/**
	 * Dereferences the sliders, so it can only run once onPrepareDialogBuilder has built them.
	 */
	private void storeColorIntToHSV(int colorInt, boolean bUpdate)
	{
		currentColorInt = colorInt;
		refreshCurrentColorString(bUpdate);
		ColorUtil.colorToHsb(currentColorInt, hsvFloat);
		
		mNoUpdate = true;
		
		// Each setProgress that changes a value fires onProgressChanged, which rebuilds
		// currentColorInt from the truncated step; a hue of 0.5 becomes progress 127.
		mHueBar.setProgress((int)(hsvFloat[0] * 255.0f));
		mValueBar.setProgress((int)(hsvFloat[2] * 255.0f));
		mSaturationBar.setProgress((int)(hsvFloat[1] * 255.0f));
		
		mNoUpdate = false;
		// The slider callbacks above rebuilt the colour from rounded steps; keep the exact one.
		currentColorInt = colorInt;
		refreshCurrentColorString(false);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		// Reads the saved value on every open rather than the in-memory string, so changes from a
		// cancelled dialog are dropped.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		currentColorString = prefs.getString(getKey(), DEFAULT_COLOR_STRING);
		
		boolean enabled = true;
		// Either marker, "-" or "X", means turned off and is stripped before parsing; bAlwaysOn
		// then overrides the result to on.
		if(currentColorString.substring(0,1).equals("-"))
		{
			enabled = false;
			currentColorString = currentColorString.substring(1);
		}
		if(currentColorString.substring(0,1).equals("X"))
		{
			enabled = false;
			currentColorString = currentColorString.substring(1);
		}
		if(bAlwaysOn)
		{
			enabled = true;			
		}

		storeColorToHSV(currentColorString);
		
		mColorPanel = new LinearLayout(this.context);		
		mColorPanel.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		lp.setMargins(1, 1, 1, 1);
		mColorPanel.setLayoutParams(lp);
		mColorPanel.setMinimumWidth(2000);
		mColorPanel.setMinimumHeight(80);
		
		LinearLayout colorPanelBorder = new LinearLayout(this.context);
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		lp2.setMargins(15, 5, 5, 5);
		colorPanelBorder.setLayoutParams(lp2);
		colorPanelBorder.setBackgroundColor(Color.WHITE);
		colorPanelBorder.addView(mColorPanel);
		colorPanelBorder.setPadding(1, 1, 1, 1);		
		
		mHueBar = new SeekBar(context);
		mHueBar.setMax(255);
		mHueBar.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		mHueBar.setPadding(10, 0, 10, 0);
		// The listener is attached only after the starting position is set, so this setProgress
		// fires no callback.
		mHueBar.setProgress((int)(hsvFloat[0] * 255));
		mHueBar.setKeyProgressIncrement(1);
		mHueBar.setOnSeekBarChangeListener(this);
		
		mSaturationBar = new SeekBar(context);
		mSaturationBar.setMax(255);
		mSaturationBar.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		mSaturationBar.setPadding(10, 0, 10, 0);
		mSaturationBar.setProgress((int)(hsvFloat[1] * 255));
		mSaturationBar.setKeyProgressIncrement(1);
		mSaturationBar.setOnSeekBarChangeListener(this);
		
		mValueBar = new SeekBar(context);
		mValueBar.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		mValueBar.setPadding(10, 0, 10, 0);
		mValueBar.setMax(255);
		mValueBar.setProgress((int)(hsvFloat[2] * 255));
		mValueBar.setKeyProgressIncrement(1);
		mValueBar.setOnSeekBarChangeListener(this);
		
		mEnabledCb = new CheckBox(this.context);
		mEnabledCb.setText("Use This Color");
		mEnabledCb.setChecked(enabled);
		mEnabledCb.setOnCheckedChangeListener(this);
		if(bAlwaysOn)
		{
			// The checkbox stays checked and cannot be cleared, so onDialogClosed never adds the
			// "-" marker.
			mEnabledCb.setEnabled(false);
		}

		TextView hash = new TextView(context);
		hash.setText("#");
		
		mHTML = new EditText(context);
		// The visible-password variation keeps the keyboard from offering word suggestions for the
		// hex text.
		mHTML.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		// Called again now that mHTML exists, so the field starts with the current hex value.
		refreshCurrentColorString();
		
		LinearLayout htmlLayout = new LinearLayout(this.context);		
		htmlLayout.setOrientation(LinearLayout.HORIZONTAL);
		htmlLayout.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		htmlLayout.addView(hash);
		htmlLayout.addView(mHTML);
		
		for(int i = 0; i < mLabels.length; i++)
		{
			TextView tv = new TextView(context);
			tv.setGravity(Gravity.CENTER);
			tv.setPadding(0, 5, 0, 0);
			
			mLabels[i] = tv;
		}
		
		refreshLabels();
		
		LinearLayout sliderView = new LinearLayout(context);
		sliderView.setOrientation(LinearLayout.VERTICAL);
		
		sliderView.addView(mLabels[0]);
		sliderView.addView(mHueBar);
		sliderView.addView(mLabels[1]);
		sliderView.addView(mValueBar);
		sliderView.addView(mLabels[2]);
		sliderView.addView(mSaturationBar);
				
		standardButton = new Button(this.context);
		standardButton.setText("Standard Colors");
		standardButton.setOnClickListener(this);
		
		LinearLayout topControls = new LinearLayout(context);	
		topControls.setOrientation(LinearLayout.VERTICAL);
		topControls.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
		topControls.addView(mEnabledCb);
		topControls.addView(standardButton);
		topControls.addView(htmlLayout);
		
		LinearLayout topView = new LinearLayout(context);
		topView.setOrientation(LinearLayout.HORIZONTAL);
		topView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		topView.addView(topControls);
		topView.addView(colorPanelBorder);
				
		LinearLayout bigLayout = new LinearLayout(this.context);
		bigLayout.setOrientation(LinearLayout.VERTICAL);
		bigLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		bigLayout.setPadding(5,5,5,5);
		bigLayout.addView(topView);
		bigLayout.addView(sliderView);
		
		refresh();
		
		ScrollView sv = new ScrollView(context);
		sv.addView(bigLayout);
		
		builder.setView(sv);
		
		// The controls exist by now, so this enables or disables the sliders, button and field
		// rather than the preference itself.
		setEnabled(enabled);
		
		super.onPrepareDialogBuilder(builder);
	}

	private void refreshLabels()
	{
		if(mLabels[0] != null)
		{
			// "%2.0f" rounds to a whole percent: progress 128 gives 128/255 ≈ 0.502, shown as "50%
			// (128)".
			String huePerc = String.format("%2.0f", hsvFloat[0] * 100.0f);
			String saturationPerc = String.format("%2.0f", hsvFloat[1] * 100.0f);
			String valuePerc = String.format("%2.0f", hsvFloat[2] * 100.0f);
			
			mLabels[0].setText(mLabelText[0] + ": " + huePerc + "% (" + mHueBar.getProgress() + ")");
			mLabels[1].setText(mLabelText[1] + ": " + valuePerc + "% (" + mValueBar.getProgress() + ")");			
			mLabels[2].setText(mLabelText[2] + ": " + saturationPerc + "% (" + mSaturationBar.getProgress() + ")");
		}
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		if(positiveResult)
		{
			// The only place the off marker is added; a positive close with the box clear saves,
			// for example, "-#ff00ffff".
			if(mEnabledCb.isChecked() == false)
			{
				currentColorString = "-" + currentColorString;
			}
						
			persistString(currentColorString);
			
			notifyChanged();
		}
	}
	
	private int currentColorInt = 0;
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		if(seekBar == mHueBar)
		{
			// The moved slider's 0..255 progress becomes a 0..1 fraction, and the whole colour is
			// rebuilt from all three fractions.
			hsvFloat[0] = (float)progress / 255.0f;
		}
		else if(seekBar == mSaturationBar)
		{
			hsvFloat[1] = (float)progress / 255.0f;
		}
		else if(seekBar == mValueBar)
		{
			hsvFloat[2] = (float)progress / 255.0f;
		}
		
		currentColorInt = ColorUtil.HSBtoColor(hsvFloat);

		refreshCurrentColorString();
		refresh();
	}
	
	final int colorOrange = 0xFF8000;
	final int colorPurple = 0x800080;
	final int colorPink   = 0xFFC0CB;
	
	/**
	 * Must stay in the same order as colorStrings, because the picked list index selects from this
	 * array.
	 */
	final int[] colorList =
		{
		Color.BLACK,
		Color.WHITE,
		Color.BLUE,
		Color.CYAN,
		Color.GREEN,
		Color.MAGENTA,
		colorOrange,
		colorPink,
		colorPurple,
		Color.RED,
		Color.YELLOW
		};
	
	final CharSequence[] colorStrings =
		{
		"Black",
		"White",
		"Blue",
		"Cyan",
		"Green",
		"Magenta",
		"Orange",
		"Pink",
		"Purple",
		"Red",
		"Yellow"
		};
	
	private void refresh()
	{
		// Before the dialog is built there is no swatch, so this does nothing.
		if(mColorPanel != null)
		{
			mColorPanel.setBackgroundColor(currentColorInt);
			refreshLabels();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
	}
	
	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue)
	{
		if (restore)
		{
			// Restoring falls back to the in-memory string when nothing is saved; otherwise the
			// declared default is saved at once.
			currentColorString = getPersistedString(currentColorString);
		}
		else
		{
			currentColorString = (String) defaultValue;
			persistString(currentColorString);
		}
		
		notifyChanged();
		refresh();
	}

	@Override
	protected Object onGetDefaultValue(TypedArray ta, int index)
	{
		return ta.getString(index);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// The checkbox only toggles the controls here; its checked state is read when the dialog
		// closes.
		setEnabled(isChecked);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		// Before the dialog is first built there are no controls, so the call is for the preference itself.
		if(mHueBar == null)
		{
			super.setEnabled(enabled);
			return;
		}
		// Once the controls exist, only they are toggled and the preference's own enabled state is
		// left unchanged.
		mHueBar.setEnabled(enabled);
		mSaturationBar.setEnabled(enabled);
		mValueBar.setEnabled(enabled);
		standardButton.setEnabled(enabled);
		mHTML.setEnabled(enabled);
	}
	
	private TextWatcher mTextWatcher = new TextWatcher()
	{
	    public void  onTextChanged (CharSequence s, int start, int before, int count)
	    {
	    	
	    }
	    
	    public void beforeTextChanged (CharSequence s, int start, int count, int after)
	    {
	    	
	    }
	    
	    public void afterTextChanged (Editable s)
	    {
	    	String inputString = s.toString();

	    	// apply only once a full six-digit hex value has been typed
	    	if(inputString.length() == 6)
	    	{
			    try
			    {
			    	// "#" is added back before parsing; bUpdate false leaves the typed text as it
			    	// is, and invalid hex digits fall into the empty catch.
			    	int colorInt = Color.parseColor("#" + inputString);
					storeColorIntToHSV(colorInt, false);
					refresh();
			    }
			    catch(Exception e)
			    {
			    	
			    }
	    	}
	    }
	};

	@Override
	public void onClick(View v)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Standard Colors");
        builder.setItems(colorStrings, new DialogInterface.OnClickListener() {
        	
            @Override
            public void onClick(DialogInterface dialog, int item)
            {
            	// The chosen colour moves the sliders and the hex field to match, and the list
            	// dialog closes on the pick.
            	storeColorIntToHSV(colorList[item]);
            }
        });
			
		builder.setNegativeButton("Back", new DialogInterface.OnClickListener() {
        	
            @Override
            public void onClick(DialogInterface dialog, int id)
            {	
				dialog.cancel();
            }
        });
		
		builder.setCancelable(true);
        
        AlertDialog alert = builder.create();
        
        alert.show();
	}
}
