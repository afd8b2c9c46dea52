/*
 * Lets the user tick which randomizable preferences to change, then writes random values for the
 * ticked ones into the default shared preferences. onCreate builds one PrefHolder per randomizable
 * preference, leaving out pro-only ones unless ExodusApp reports pro, and numbers them by list
 * position. onPause saves the ticked rows to activity-private preferences and onResume restores
 * them, so the selection survives between visits. The button calls randomize, which sets the
 * result, finishes, and writes the values between setting the lockdown flag to true and back to
 * false.
 */
package com.allarix.exodus;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Random;

public class RandomizeActivity extends ListActivity implements AdapterView.OnItemClickListener{

	private static final String TAG = "RandomizeActivity";

	/**
	 * Default shared preferences; randomize writes the lockdown flag and the new values here.
	 */
	SharedPreferences mPrefs = null;	

	/**
	 * Activity-private preferences holding the row count under COUNT and each row's checked state
	 * under its position as a string key.
	 */
	SharedPreferences localPrefs;

	private ListView mList;
	
	/**
	 * Rows shown in the list; each item's index equals its id, because ids are handed out in
	 * insertion order.
	 */
	private ArrayList<PrefHolder> mListItems;
	
	boolean isPro = false;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		isPro = ExodusApp.isPro(this);

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		 localPrefs = this.getPreferences(MODE_PRIVATE);  

		
			setContentView(R.layout.randomize_layout);

		 Button randomButton = (Button) findViewById(R.id.randomize_button);
		 randomButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				randomize();				
			}});
		 
			ExodusApp.LGPref[] values = ExodusApp.LGPref.values();
			mListItems = new ArrayList<PrefHolder>();
			
			// id counts only the preferences that are kept, so the first kept one gets 0, the next
			// 1, and so on, matching list positions.
			int id = 0;
			for(ExodusApp.LGPref lgPref : values) {
				if(lgPref.randomizable) {
					if(isPro || !lgPref.pro) {
						mListItems.add(new PrefHolder(lgPref, id++));
					}
				}
			}
			 mList = getListView();
			 
				// One multiple-choice row per randomizable preference.
		        mList.setAdapter(new ArrayAdapter<PrefHolder>(this, android.R.layout.simple_list_item_multiple_choice, mListItems)); 
		        
				mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		
		ListView list = getListView();
		SparseBooleanArray checkedItemPositions = list.getCheckedItemPositions();
		
		SharedPreferences.Editor sped = localPrefs.edit();
		int count = list.getCount();
		// Storing the count lets onResume tell a first visit (COUNT missing, read as -1) from a
		// saved selection.
		sped.putInt("COUNT", count);
		for (int i = 0; i < count; i++) {
			PrefHolder ph = mListItems.get(i);
			// ph.id equals i, so this reads row i's checked state; a position absent from the
			// array reads as false.
			boolean checked = checkedItemPositions.get(ph.id);
			sped.putBoolean(i+"", checked);
		}
		
		sped.commit();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		int count = localPrefs.getInt("COUNT", -1);
		if(count>-1) {
			for (int i = 0; i < count; i++) {
				// A missing key counts as checked.
				boolean checked = localPrefs.getBoolean(i+"", true);
				mList.setItemChecked(i, checked);
			}
		} else {
			// With nothing saved, every row starts checked except the second to fourth colour
			// preferences.
			for (int i = 0; i < mListItems.size(); i++) {
				PrefHolder ph = mListItems.get(i);
				ExodusApp.LGPref pref = ph.pref;
				if(!pref.equals(ExodusApp.LGPref.SHARED_PREFS_COLOR_2) && 
						!pref.equals(ExodusApp.LGPref.SHARED_PREFS_COLOR_3) &&
						!pref.equals(ExodusApp.LGPref.SHARED_PREFS_COLOR_4)) {
					mList.setItemChecked(i, true);
				}
			}
		}
	}
	

	
	private void randomize() {
		// finish only schedules the activity's end; the rest of this method still runs.
		setResult(RESULT_OK);
		finish();
		SparseBooleanArray checkedItemPositions = mList.getCheckedItemPositions();
		SharedPreferences.Editor sped = mPrefs.edit();
		
		// The flag is committed before any random value is written and cleared after all of them,
		// so the writes sit between its true and false states.
		sped.putBoolean("lockdown", true);
		sped.commit();
		
		String dashChar = "-";
		String noDashChar = "";
		
		Random rand = new Random();
		for(PrefHolder  ph : mListItems) {
			ExodusApp.LGPref lgPref = ph.pref;
			boolean checked = checkedItemPositions.get(ph.id);
			if(checked && lgPref.randomizable) {
				// type: 0 = int, 3 = boolean, 2 = color, 1 = list
				if(lgPref.type==ExodusApp.PREF_TYPE_INT) {
					// nextInt(max - min + 1) + min gives min..max, both ends included. For
					// example, min 2 and max 5 yields 2, 3, 4 or 5.
					int randVal = rand.nextInt(lgPref.max - lgPref.min + 1) + lgPref.min;
					sped.putInt(lgPref.name(), randVal);
				} else if(lgPref.type==ExodusApp.PREF_TYPE_BOOL) {
					boolean randVal = rand.nextBoolean();
					sped.putBoolean(lgPref.name(), randVal);
				} else if(lgPref.type==ExodusApp.PREF_TYPE_STRING_COLOR) {
					// nextInt(0xffffff) yields 0 to 0xfffffe; %06x pads to six hex digits, so 255
					// becomes #0000ff.
					int randVal = rand.nextInt(0x00ffffff);
					String dash = noDashChar;
					// Only these three colour preferences can get a leading dash, with even odds,
					// giving values such as -#0a1b2c.
					if(lgPref.equals(ExodusApp.LGPref.SHARED_PREFS_COLOR_2) || 
							lgPref.equals(ExodusApp.LGPref.SHARED_PREFS_COLOR_3) ||
							lgPref.equals(ExodusApp.LGPref.SHARED_PREFS_COLOR_4)) {
						if(rand.nextBoolean()) dash = dashChar;
					}
					String hexString = String.format(dash+"#%06x", randVal);
					sped.putString(lgPref.name(), hexString);
				} else if(lgPref.type==ExodusApp.PREF_TYPE_STRING_LIST) {
					// The list value is stored as the number's text, e.g. min 0 and max 3 give "0"
					// to "3"; nextInt throws when max is below min, and then the trace is printed
					// and this preference is left unchanged.
					try {
						int randVal = rand.nextInt(lgPref.max - lgPref.min + 1) + lgPref.min;
						sped.putString(lgPref.name(), randVal+"");
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
				
			}
		}
		
		// Committed again so the flag's reset is saved along with the values.
		sped.putBoolean("lockdown", false);
		sped.commit();
		
	}
	
	/**
	 * Pairs a preference with its list position; toString supplies the row label from the
	 * preference's name field.
	 */
	private class PrefHolder {
		public PrefHolder(ExodusApp.LGPref pref, int id) {
			this.pref = pref;
			this.id = id;
		}
		ExodusApp.LGPref pref;
		int id;
		
		@Override
		public String toString() {
			return pref.name;
		}
	}



	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		CheckBox cb = (CheckBox) view;
		PrefHolder tag = (PrefHolder) cb.getTag();
									
	}
	
}
