package jp.com.quavetia.contactsxpro;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;

/**
 * The settings screen: the preferences of res/xml/preferences.xml. MainActivity opens it from its
 * options menu and builds itself again on the way back, so the tabs read the settings anew.
 */
public class SettingsActivity extends AppCompatActivity {

	/**
	 * The list of the preferences; each one stores its own key.
	 */
	public static class SettingsFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
		}
	}
}
