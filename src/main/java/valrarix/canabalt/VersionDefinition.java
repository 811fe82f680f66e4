/*
 * Collects compile-time build flags, placeholder service identifiers, and the shared-preference
 * keys with their default values.
 */
package valrarix.canabalt;

import android.content.SharedPreferences;

public class VersionDefinition {
	static final String TAG = "Canabalt";
	static final String FULL_VERSION_PACKAGE = "valrarix.canabalt";
	static final String PACKAGE_NAME = FULL_VERSION_PACKAGE;
	
	public static final String SHARED_PREFS_NAME = "ApplicationPrefs";
	
	public static final boolean IS_FREE_VERSION = false;
	public static final boolean IS_BLACKBERRY_VERSION = false;
	public static final boolean IS_HUMBLEBUNDLE_VERSION = false;
	
	
	public static final boolean ANALYTICS_ENABLED = false;
	public static final String ANALYTICS_ID = "YOUR_ANALYTICS_ID";
	public static final int ANALYTICS_DISPATCH_INTERVAL = 0x3c;
	public static final String ANALYTICS_TAG = "CanabaltHD";
	
	public static final String SCORELOOP_GAME_SECRET = "YOUR_SCORELOOP_GAME_SECRET";

	
	/**
	 * Keys and defaults come in pairs, except smoothing, which has only a default, and screen
	 * size, whose default is computed.
	 */
	static final boolean PREF_HDGRAPHICS_DEFAULT = true;
	static final String PREF_HDGRAPHICS = "pref_hdgraphics";
	static final boolean PREF_VIBRATION_DEFAULT = true;
	static final String PREF_VIBRATION = "vibration";
	static final int PREF_MUSIC_VOLUME_DEFAULT = 100;
	static final String PREF_MUSIC_VOLUME = "music_volume";
	static final boolean PREF_SMOOTHING_DEFAULT = true;
	
	public static final int PREF_SOUND_VOLUME_DEFAULT = 100;
	public static final String PREF_SOUND_VOLUME = "sound_volume";
	public static final String PREF_SCREENSIZE = "screensize";
	/**
	 * The default screen size is 95 when the stored overscan flag is true and 100 otherwise,
	 * including when that flag was never saved.
	 */
	public static final int getPrefScreenSizeDefault(SharedPreferences sharedPrefs) {
		boolean overscan = sharedPrefs.getBoolean("overscan", false);
		return overscan ? 95 : 100;
	}
}
