/*
 * Builds the settings screen from the wallpaper_settings XML resource, and PreferenceActivity
 * stores each choice itself, so no code here writes preferences.
 */
package com.ellezo.waterfallf3d;

import android.os.Bundle;
import android.preference.PreferenceActivity;

// The wallpaper's settings screen: the speed, stored under "wondergirlsfps" in the default
// shared preferences that the engine listens to.
public class WallpaperSettingsWonder extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.wallpaper_settings);
	}
}
