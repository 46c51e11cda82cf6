package com.renvetro.ao2.preference;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.renvetro.ao2.core.Utils;
import com.renvetro.ao2.jvc.musicplay.R;

/**
 * Settings screen. Each preference is stored under the key the code reads.
 */
public class SettingActivity extends PreferenceActivity {
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setting_preference);
		findPreference(getString(R.string.pref_Version_key)).setSummary(Utils.getAppVer(this));
	}
}
