/*
 * Provides an integer preference that the user edits in a dialog holding a SeekBar, with bounds,
 * unit suffix, default and up to five text labels read from XML attributes in the constructor. The
 * value lives in currentValue. Opening the dialog reloads it from shared preferences, each seek
 * bar move updates it and the dialog's middle text, and closing either persists it or reloads the
 * stored value. onBindView then shows the value, or the label for it, in the preference row.
 */
package com.allarix.exodus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

public class SliderPreference extends DialogPreference implements
		SeekBar.OnSeekBarChangeListener {

	TextView tvCur = null;
	/**
	 * currentValue is the single shared state: it starts at the XML default, is reloaded on dialog
	 * open, tracks the seek bar, and is persisted or reverted on close.
	 */
	int min, max, currentValue = -1;
	int defVal;
	private String labelSuffix = "";
	private Context context;
	private SeekBar mSeekBar;
	public String originalTitle = "";
	/**
	 * Set once any label attribute is non-empty, and from then on every display shows labels
	 * instead of plain numbers.
	 */
	boolean mUseLabels = false;
	public ArrayList<String> labels = new ArrayList<String>();

	public SliderPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		// get label suffix
		String suffix = attrs.getAttributeValue(
				"http://schemas.android.com/apk/res/com.allarix.exodus",
				"labelSuffix");
		if (suffix != null)
			labelSuffix = suffix;

		// set widget
		setWidgetLayoutResource(R.layout.slider_preference_widget);

		// get min, max values
		min = attrs.getAttributeIntValue(
				"http://schemas.android.com/apk/res/com.allarix.exodus",
				"minimum", 1);
		max = attrs.getAttributeIntValue(
				"http://schemas.android.com/apk/res/com.allarix.exodus",
				"maximum", 100);
		defVal = attrs.getAttributeIntValue(
				"http://schemas.android.com/apk/res/android", "defaultValue",
				50);
		currentValue = defVal;

		// Reads label0 to label4, skipping missing or empty ones, so the list stays packed with at
		// most five entries.
		for (int i = 0; i < 5; i++) {
			String label = attrs.getAttributeValue(
					"http://schemas.android.com/apk/res/com.allarix.exodus",
					"label" + i);
			if (label != null && !label.equals("")) {
				labels.add(label);
				mUseLabels = true;
			}
		}
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		TextView myTextView = (TextView) view
				.findViewById(R.id.slider_preference_widget);
		if (myTextView != null) {
			if (mUseLabels) {
				myTextView.setText(getCurrentLabel());
			} else
				myTextView.setText(currentValue + labelSuffix);
		}
	}

	protected String getCurrentLabel() {
		// Maps the value to a fraction of the range, e.g. min 1, max 100, value 50 gives 49/99,
		// about 0.495, and with three labels the index is (int)1.485 = 1.
		double perc = (double) (currentValue - min) / (max - min);
		int labelIndex = (int) (labels.size() * perc);
		// The value at max gives a fraction of 1.0 and an index equal to the label count, so it is
		// pulled back to the last label.
		if (labelIndex >= labels.size())
			labelIndex = labels.size() - 1;
		return labels.get(labelIndex);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// inflate and set layout
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.slider_preference, null);

		// set seek bar
		mSeekBar = (SeekBar) layout.findViewById(R.id.slider_bar);
		// SeekBar progress starts at zero, so the range is shifted by min: with 1..100 the bar
		// runs 0..99 and a value of 50 sits at progress 49.
		mSeekBar.setMax(max - min);
		SharedPreferences shared = PreferenceManager
				.getDefaultSharedPreferences(context);
		// The stored int is re-read on every open, so the dialog reflects the persisted value
		// rather than an unsaved one.
		currentValue = shared.getInt(getKey(), defVal);
		mSeekBar.setProgress(currentValue - min);
		mSeekBar.setKeyProgressIncrement(1);
		mSeekBar.setOnSeekBarChangeListener(this);

		// set min label
		TextView tvMin = (TextView) layout.findViewById(R.id.slider_min);
		if (mUseLabels) {
			tvMin.setText(labels.get(0));
		} else
			tvMin.setText(min + "");

		// set cur label
		tvCur = (TextView) layout.findViewById(R.id.slider_cur);
		// tvCur must be assigned first, because showCurrentValue does nothing while it is null.
		showCurrentValue();

		// set max label
		TextView tvMax = (TextView) layout.findViewById(R.id.slider_max);
		if (mUseLabels) {
			tvMax.setText(labels.get(labels.size() - 1));
		} else
			tvMax.setText(max + "");

		builder.setView(layout);

		super.onPrepareDialogBuilder(builder);
	}

	/**
	 * shows the current slider value in the dialog preference
	 */
	private void showCurrentValue() {
		if (tvCur != null) {
			if (mUseLabels) {
				tvCur.setText(getCurrentLabel() + " (" + currentValue + labelSuffix + ")");
			} else
				tvCur.setText(currentValue + labelSuffix);
		}
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Only a positive close stores the value. Cancelling leaves the stored int unchanged and
		// takes it back.
		if (positiveResult) {
			// positive action...persist current slider value
			persistInt(currentValue);
			notifyChanged();
		} else
			currentValue = PreferenceManager.getDefaultSharedPreferences(context).getInt(getKey(), defVal);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Reverses the min offset applied when the progress was set.
		currentValue = min + progress;
		showCurrentValue();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * Initialize our preference's current value
	 */
	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		if (restore) {
			// restore the persisted value
			currentValue = this.getPersistedInt(currentValue);
		} else {
			// On this path defaultValue comes from onGetDefaultValue and is written straight to
			// storage.
			currentValue = (Integer) defaultValue;
			persistInt(currentValue);
			notifyChanged();
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 13);
	}

	public int getIntValue() {
		return currentValue;
	}
}
