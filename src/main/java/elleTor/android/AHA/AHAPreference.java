package elleTor.android.AHA;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen. Each change reaches AHAState through its shared preference listener.
 */
public class AHAPreference extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
