package prefs;

import android.content.SharedPreferences;

/** Answers the preference writes of the Dart side. */
public final class PrefsWriter {
    public final SharedPreferences preferences;

    public PrefsWriter(SharedPreferences preferences) {
        this.preferences = preferences;
    }
}
