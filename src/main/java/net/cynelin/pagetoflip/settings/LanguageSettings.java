package net.cynelin.pagetoflip.settings;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The languages whose documents the browser shows, as stored after a sync.
 */
public class LanguageSettings {
    /**
     * Returns null, meaning no filter, until the languages were stored. The stored form is
     * "{de,en}".
     */
    public static String[] getEnabledLanguages(Context context) {
        String languages = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("net.cynelin.pagetoflip.enabled_languages", null);
        if (languages == null) {
            return null;
        }
        return languages.replace("{", "").replace("}", "").split(",");
    }
}
