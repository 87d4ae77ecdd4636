/*
 * Keeps the enabled-languages preference pointing at a language the server offers. onReceive
 * stores the default preferences and the multi-language flag, then runs a LanguagesRequest on a
 * new thread, which reports back through onLanguages. onLanguages reads the stored list, adds a
 * language if none of the stored ones is offered, and writes the list back.
 */
package net.cynelin.pagetoflip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.cynelin.pagetoflip.settings.LanguagesRequest;

import org.apache.commons.lang3.ArrayUtils;

public class GenerateDefaultLanguageReceiver extends BroadcastReceiver implements LanguagesRequest.OnLanguagesListener {
    private SharedPreferences mPrefs;
    private boolean mMultiLanguageEnabled;

    @Override
    public void onReceive(Context context, Intent intent) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        mMultiLanguageEnabled = context.getResources().getBoolean(R.bool.multi_language_enabled);
        new Thread(new LanguagesRequest(context, this)).start();
    }

    @Override
    public void onLanguages(String[] languages) {
        String enabledLocalesString = mPrefs.getString("net.cynelin.pagetoflip.enabled_languages", "");
        if (enabledLocalesString != null) {
            // The value is written by ArrayUtils.toString, which uses braces, as in {de,en}; the
            // brackets and braces are stripped and the rest is split on commas, giving de and en.
            enabledLocalesString = enabledLocalesString.replace("[","").replace("]","").replace("{","").replace("}","");
        }

        String[] enabledLocales = enabledLocalesString == null ? new String[0]:enabledLocalesString.split(",");

        List<String> enabledLanguageList = new ArrayList<>();
        enabledLanguageList.addAll(Arrays.asList(enabledLocales));
        List<String> languageList = new ArrayList<>();
        languageList.addAll(Arrays.asList(languages));

        // An empty offer leaves the list as it was. Otherwise, if no enabled language is offered,
        // the device language is added when it is offered, or else the first offered one;
        // single-language builds first drop the old entries. Example: with fr enabled, de and en
        // offered, en as device language and single-language mode, the result is en.
        if (languageList.size() > 0) {
            boolean found = false;
            for (String enabled:enabledLanguageList) {
                if (languageList.contains(enabled)) {
                    found = true;
                }
            }
            if (!found) {
                if (!mMultiLanguageEnabled) {
                    enabledLanguageList.clear();
                }
                String userLanguage = Locale.getDefault().getLanguage();
                if (languageList.contains(userLanguage)) {
                    enabledLanguageList.add(userLanguage);
                } else {
                    enabledLanguageList.add(languageList.get(0));
                }
            }
        }

        // The second argument is used only when the array is null.
        String newEnabledLocalesString = ArrayUtils.toString(enabledLanguageList.toArray(),"[]");
        mPrefs.edit().putString("net.cynelin.pagetoflip.enabled_languages",newEnabledLocalesString).apply();
    }
}
