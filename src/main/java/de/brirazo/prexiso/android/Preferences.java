/*
 * Shows the app's settings screen, which PreferenceActivity builds from the preferences XML
 * resource.
 */
package de.brirazo.prexiso.android;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class Preferences extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
