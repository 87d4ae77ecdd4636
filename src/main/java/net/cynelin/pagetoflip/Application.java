/*
 * Sets up process-wide state at start: a forced locale kept in default preferences, crash
 * reporting, a Google Analytics tracker, the decrypt handler, an optional import category and the
 * Dagger object graph. updateLanguage writes the FORCE_LOCALE_LANG and FORCE_LOCALE_COUNTRY keys,
 * and onCreate and onConfigurationChanged read them back, so a chosen language survives restarts
 * and configuration changes. The TRACKING_ENABLED preference is watched by the change listener
 * registered in onCreate. inject only works once onCreate has built the graph.
 */
package net.cynelin.pagetoflip;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import dagger.ObjectGraph;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.cynelin.pagetoflip.content.Category;
import net.cynelin.pagetoflip.crypt.CryptUtils;
import net.cynelin.pagetoflip.crypt.PageToFlipDecryptHandler;
import net.cynelin.pagetoflip.dagger.BrowserComponentProviderModule;
import net.cynelin.pagetoflip.dagger.BrowserComponentProviderModuleInterface;
import net.cynelin.pagetoflip.dagger.ShopHandlerModule;
import net.cynelin.pagetoflip.dagger.ShopHandlerModuleInterface;

public class Application extends android.app.Application implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String FORCE_LOCALE_COUNTRY = "force_locale_country";
    public static final String FORCE_LOCALE_LANG = "force_locale_lang";
    private Tracker mTracker;

    private static final String IMPORT_CATEGORY_COVER_URI = "file:///android_asset/default_category_cover.png";
    public static final int STYLE_IMPORT = -1000;

    private ObjectGraph graph;

    @Override
    public void onCreate() {

        runAsyncTaskOnUiThread();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final String langString = prefs.getString(FORCE_LOCALE_LANG, "");
        final String countryString = prefs.getString(FORCE_LOCALE_COUNTRY, "");
        // With no saved keys both strings are empty, so updateLanguage falls back to the system
        // locale and clears the keys.
        updateLanguage(this, new Locale(langString, countryString));

        super.onCreate();

        Crashlytics.start(this);
        String trackingId = getString(R.string.ga_trackingId);
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        // Tracking is opted out when the user turned it off or no tracking id resource is set; in
        // the second case the tracker below still gets the test id, but the opt-out keeps hits
        // from being sent.
        analytics.setAppOptOut(!prefs.getBoolean("TRACKING_ENABLED", true)
                || TextUtils.isEmpty(trackingId));
        if (TextUtils.isEmpty(trackingId))
            trackingId = getString(R.string.ga_test_trackingId);
        mTracker = analytics.newTracker(trackingId);
        mTracker.setAnonymizeIp(getResources().getBoolean(R.bool.ga_anonymizeIp));
        mTracker.setAppName(getString(R.string.app_name));
        mTracker.setSessionTimeout(getResources().getInteger(R.integer.ga_sessionTimeout));
        // Exposes this instance to PageToFlipTracking through a static field.
        PageToFlipTracking.sApplication = this;

        prefs.registerOnSharedPreferenceChangeListener(this);

        CryptUtils.setDecryptHandler(new PageToFlipDecryptHandler());

        PageToFlip.init(this);

        // When the resource flag is set, an import category with id -1, the asset cover and style
        // STYLE_IMPORT is created on each start.
        if (getResources().getBoolean(R.bool.import_category_enabled))
            Category.create(getApplicationContext(), -1L,
                    getResources().getString(R.string.browser_import_category), "", "",
                    IMPORT_CATEGORY_COVER_URI, -1, 0, STYLE_IMPORT);

        // Create the object graph.
        graph = ObjectGraph.create(getModules().toArray());
    }

    /**
     * Applies the locale to ctx's resources and saves it; a null locale or one with an empty
     * language follows the system locale and removes the saved keys. Example: Locale("de", "")
     * stores "de" and an empty country, while Locale("", "") picks the system locale.
     */
    public static void updateLanguage(Context ctx, Locale locale) {
        final Configuration cfg = new Configuration();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        final SharedPreferences.Editor edit = prefs.edit();

        if (locale != null
                && !TextUtils.isEmpty(locale.getLanguage())
                && !TextUtils.isEmpty(locale.getLanguage())) {
            cfg.locale = locale;
            edit.putString(FORCE_LOCALE_LANG, locale.getLanguage());
            edit.putString(FORCE_LOCALE_COUNTRY, locale.getCountry());
        } else {
            cfg.locale = Resources.getSystem().getConfiguration().locale;
            edit.remove(FORCE_LOCALE_LANG);
            edit.remove(FORCE_LOCALE_COUNTRY);
        }
        // commit writes synchronously, so the keys are stored before the configuration is updated.
        edit.commit();

        ctx.getResources().updateConfiguration(cfg, null);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getBaseContext().getApplicationContext());
        final String langString = prefs.getString(FORCE_LOCALE_LANG, "");
        final String countryString = prefs.getString(FORCE_LOCALE_COUNTRY, "");

        // The saved locale is read first and reapplied after super, so the forced language
        // replaces the locale the new configuration carries.
        super.onConfigurationChanged(newConfig);
        updateLanguage(this, new Locale(langString, countryString));
    }

    // Loads the AsyncTask class on the main thread.
    private void runAsyncTaskOnUiThread() {
        // The lookup is posted to the main looper's handler, so it runs on the main thread after
        // onCreate returns.
        Looper ml = Looper.getMainLooper();
        Handler h = new Handler(ml);
        h.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Class.forName("android.os.AsyncTask");
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public Tracker getTracker() {
        return mTracker;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keeps the opt-out in step with the preference while the app runs; a missing value counts
        // as enabled.
        if ("TRACKING_ENABLED".equals(key))
            GoogleAnalytics.getInstance(this).setAppOptOut(
                    !sharedPreferences.getBoolean(key, true));
    }

    /**
     * Inject dependencies.
     */
    public void inject(Object object) {
        // graph is null until onCreate has finished, so a call before that throws
        // NullPointerException.
        graph.inject(object);
    }

    private List<? extends Object> getModules() {
        // This order is the order passed to ObjectGraph.create; the protected getters let a
        // subclass supply other modules.
        return Arrays.asList(getShopHandlerModule(), getBrowserComponentProviderModule());
    }

    protected ShopHandlerModuleInterface getShopHandlerModule() {
        return new ShopHandlerModule();
    }

    protected BrowserComponentProviderModuleInterface getBrowserComponentProviderModule() {
        return new BrowserComponentProviderModule();
    }
}
