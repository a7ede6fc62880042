package com.bramevan.parkrunutilities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * Preference screen that keeps the summaries of four text preferences showing their stored values.
 */
public class Prefs extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	public static final String KEY_ScannerName = "scannerName";
	public static final String KEY_NAME = "name";
	public static final String KEY_DefaultEmail = "defaultEmail";
	
	private String userID;
	
	public static final String KEY_Dropbox = "dbxAccount";
	SharedPreferences getPrefs;
	String accessToken;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);

	}
	
	/**
	 * Each key handled here must exist in the preference layout, or findPreference returns null
	 * and setSummary throws.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		// An empty value gives an empty summary here, unlike onResume, which shows placeholder
		// text.
		if (key.equals(KEY_NAME)) {
			Preference connectionPref = findPreference(key);
			// Set summary to be the user-description for the selected value
			connectionPref.setSummary(sharedPreferences.getString(key, ""));
		}
		if (key.equals(KEY_Dropbox)) {

			Preference connectionPref = findPreference(key);
			// Set summary to be the user-description for the selected value
			connectionPref.setSummary(sharedPreferences.getString(key, ""));
		}
		if (key.equals(KEY_ScannerName)) {

			Preference connectionPref = findPreference(key);
			// Set summary to be the user-description for the selected value
			connectionPref.setSummary(sharedPreferences.getString(key, ""));
		}
		if (key.equals(KEY_DefaultEmail)) {

			Preference connectionPref = findPreference(key);
			// Set summary to be the user-description for the selected value
			connectionPref.setSummary(sharedPreferences.getString(key, ""));
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Set up a listener
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
		
		getPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Check if the name string exists, if it does set the summary
		String strName = getPrefs.getString("name", "");
		Preference nameList = findPreference("name");

		// Check if the scanner name string exists, if it does set the summary
		String strScanner = getPrefs.getString("scannerName", "");
		Preference scannerList = findPreference("scannerName");

		// Check if the user account exists, if it does set the summary
		String strDbxUser = getPrefs.getString("dbxAccount", "");
		Preference dbxUser = findPreference("dbxAccount");

		// Check if the default email string exists, if it does set the summary
		String strDefaultEmail = getPrefs.getString("defaultEmail", "");
		Preference defaultEmail = findPreference("defaultEmail");

		// Placeholder summaries are shown when a value is empty, so these four keys must also
		// exist in the layout.
		if (!strName.equalsIgnoreCase("")) {
			nameList.setSummary(getPrefs.getString("name", ""));
		} else {
			nameList.setSummary("Name of the event");
		}

		if (!strScanner.equalsIgnoreCase("")) {
			scannerList.setSummary(getPrefs.getString("scannerName", ""));
		} else {
			scannerList
					.setSummary("The name of the scanner to appear on output file");
		}

		if (!strDbxUser.equalsIgnoreCase("")) {
			dbxUser.setSummary(getPrefs.getString("dbxAccount", ""));
		} else {
			dbxUser.setSummary("Define Dropbox Account");
		}

		if (!strDefaultEmail.equalsIgnoreCase("")) {
			defaultEmail.setSummary(getPrefs.getString("defaultEmail", ""));
		} else {
			defaultEmail.setSummary("Email to use to send data files");
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Registered again in onResume
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}
}
