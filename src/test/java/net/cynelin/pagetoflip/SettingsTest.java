/*
 * Drives the settings overlay of the started app through MainScreen, clicking captions as a user
 * would. Each test starts the main screen and checks what a setting changed: stored preferences,
 * the app locale, the analytics opt-out, the push components, the login state or which issues are
 * open to download. Graphics run in native mode, and MainScreen.settle runs after each test.
 */
package net.cynelin.pagetoflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.parse.GcmBroadcastReceiver;
import com.parse.Parse;
import com.parse.PushService;

import net.cynelin.billing.utils.IabHelper;
import net.cynelin.pagetoflip.network.HeaderProvider;
import net.cynelin.pagetoflip.settings.SettingsFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings page, opened from the main menu of the started app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    @After
    public void settle() throws Exception {
        MainScreen.settle();
    }

    /**
     * Starts the main screen, opens Settings from its menu and requires the overlay to be a
     * SettingsFragment.
     */
    private static MainScreen openSettings() throws Exception {
        MainScreen screen = MainScreen.start();
        screen.click("Settings");
        assertTrue(screen.overlay() instanceof SettingsFragment);
        return screen;
    }

    @Test
    public void languagesOfTheIssuesAndOfTheApp() throws Exception {
        MainScreen screen = openSettings();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen.activity);
        // Offered from the stored issues' languages; one language at a time.
        screen.waitFor(() -> screen.find("German") != null);
        screen.click("German");
        // The issue languages are stored as a set string; choosing German gives "{de}".
        assertEquals("{de}", prefs.getString("net.cynelin.pagetoflip.enabled_languages", null));
        screen.click("Home");
        // Back home, the list shows only the German issue and hides the English one.
        screen.waitFor(() -> screen.find("Abendausgabe") != null && screen.find("Morning Edition") == null);

        screen.click("Settings");
        screen.click("Deutsch");
        // Choosing the app language stores a forced locale and applies it to the activity's
        // configuration.
        assertEquals("de", prefs.getString(Application.FORCE_LOCALE_LANG, null));
        assertEquals("de", screen.activity.getResources().getConfiguration().locale.getLanguage());
        // Captions are then reloaded in German.
        screen.waitFor(() -> screen.find("Einstellungen") != null);
    }

    @Test
    public void trackingAndPushSwitch() throws Exception {
        MainScreen screen = openSettings();
        screen.click(screen.activity.getString(R.string.settings_tracking));
        // Switching tracking off sets the analytics opt-out.
        assertTrue(GoogleAnalytics.getInstance(screen.activity).getAppOptOut());

        PackageManager packages = screen.activity.getPackageManager();
        ComponentName push = new ComponentName(screen.activity, PushService.class);
        ComponentName gcm = new ComponentName(screen.activity, GcmBroadcastReceiver.class);
        // On from the start, with the manifest's keys.
        assertTrue(PageToFlip.isPushEnabled());
        // Parse keeps the application id in a private static field, read here by reflection.
        Field appId = Parse.class.getDeclaredField("sApplicationId");
        appId.setAccessible(true);
        assertEquals("commag-push", appId.get(null));
        screen.click(screen.activity.getString(R.string.settings_push));
        assertFalse(PageToFlip.isPushEnabled());
        // Turning push off disables both the push service and the GCM receiver; turning it on
        // again enables both.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packages.getComponentEnabledSetting(push));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packages.getComponentEnabledSetting(gcm));
        screen.click(screen.activity.getString(R.string.settings_push));
        assertTrue(PageToFlip.isPushEnabled());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packages.getComponentEnabledSetting(push));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packages.getComponentEnabledSetting(gcm));
        // The next start reads the switch back from the service.
        ParsePushHelper.synchronizePushState(screen.activity);
        assertTrue(PageToFlip.isPushEnabled());
    }

    /**
     * Fills the account and password fields and presses the positive button of the login form.
     */
    private static void login(MainScreen screen, String account, String password) throws Exception {
        ((EditText) screen.activity.findViewById(android.R.id.text1)).setText(account);
        ((EditText) screen.activity.findViewById(android.R.id.text2)).setText(password);
        screen.activity.findViewById(android.R.id.button1).performClick();
    }

    @Test
    public void loginChecksItsFieldsAndLogoutForgetsIt() throws Exception {
        MainScreen screen = openSettings();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen.activity);
        login(screen, "", "secret");
        // An empty account shows an error on the account field and stores no login.
        assertEquals(screen.activity.getString(R.string.settings_login_empty_account_field),
                ((TextView) screen.activity.findViewById(android.R.id.text1)).getError().toString());
        assertFalse(prefs.contains("net.cynelin.pagetoflip.LOGIN"));

        login(screen, "reader@example.org", "wrong");
        // A wrong password shows a toast after the asynchronous check and still stores no login.
        screen.waitFor(() -> screen.activity.getString(R.string.settings_login_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(prefs.contains("net.cynelin.pagetoflip.LOGIN"));

        login(screen, "reader@example.org", "secret");
        // A successful login stores an access token.
        screen.waitFor(() -> prefs.contains("net.cynelin.pagetoflip.ACCESS_TOKEN"));
        // Tapping the "logged in as" caption asks for confirmation; the positive button logs out.
        screen.click(screen.activity.getString(R.string.settings_loggedin_as_s, "reader@example.org"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        screen.idle();
        // Logout removes both the login and the token, drops the access header and shows the login
        // form again.
        assertFalse(prefs.contains("net.cynelin.pagetoflip.LOGIN") || prefs.contains("net.cynelin.pagetoflip.ACCESS_TOKEN"));
        assertNull(HeaderProvider.getHeaderField("X-AccessCode"));
        screen.waitFor(() -> screen.activity.findViewById(android.R.id.text1).isShown());
    }

    @Test
    public void restorePurchasesOpensTheGatesOfBoughtIssues() throws Exception {
        // Billing is enabled and the store reports issue 104 as owned, so that issue shows a
        // download button.
        TestServer.billing(true);
        TestServer.OWNED.add("commag_issue_104");
        MainScreen screen = MainScreen.start();
        screen.waitFor(() -> screen.shows("Art Quarterly", R.id.download_button));
        // A browser closed since has unbound the store: until it is asked again, nothing is owned.
        IabHelper.release();
        screen.click("Settings");
        screen.click("Home");
        screen.waitFor(() -> screen.shows("Art Quarterly", R.id.buy_button));
        screen.click("Settings");
        screen.click(screen.activity.getString(R.string.settings_restore_purchases));
        String restored = screen.activity.getString(R.string.iap_purchases_restored);
        // Restoring asks the store again and confirms in a dialog; afterwards the owned issue
        // shows its download button again.
        screen.waitFor(() -> restored.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        screen.click("Home");
        screen.waitFor(() -> screen.shows("Art Quarterly", R.id.download_button));
        IabHelper.release();
    }
}
