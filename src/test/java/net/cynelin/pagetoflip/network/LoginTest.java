/*
 * Runs the login service twice against the test server. A wrong password must leave neither a
 * stored login nor an access token, and the right one must store a token that HeaderProvider then
 * sends as the X-AccessCode header. Each attempt adds a LoginTask to the shared queue, runs the
 * service, and polls until the queue or the preferences show the outcome.
 */
package net.cynelin.pagetoflip.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.cynelin.pagetoflip.PageToFlip;
import net.cynelin.pagetoflip.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// The plain Application: TestServer.sync runs the app's start steps itself, and a second start
// sync from CommagApplication would run beside it.
@Config(application = android.app.Application.class)
public class LoginTest {

    @Test
    public void loginStoresTokenAndWrongPasswordForgetsLogin() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The server is started before PageToFlip.init, the same order the other network tests
        // use.
        TestServer.start();
        PageToFlip.init(context);

        LoginTaskQueue.getInstance().add(LoginTask.newInstance(context, "reader@example.org", "wrong"), context);
        TestServer.runService(LoginTaskService.class);
        // The service forgets the login, then drops the task.
        TestServer.waitFor(() -> LoginTaskQueue.getInstance().size() == 0);
        // Checking for the key, not only its value, shows the login was removed rather than kept
        // empty.
        assertFalse(prefs.contains(LoginTask.PREF_KEY_LOGIN));
        assertNull(prefs.getString(LoginTask.PREF_KEY_ACCESS_TOKEN, null));

        LoginTaskQueue.getInstance().add(LoginTask.newInstance(context, "reader@example.org", "secret"), context);
        TestServer.runService(LoginTaskService.class);
        // The service stores the token, then sends it.
        TestServer.waitFor(() -> prefs.contains(LoginTask.PREF_KEY_ACCESS_TOKEN)
                && prefs.getString(LoginTask.PREF_KEY_ACCESS_TOKEN, null).equals(HeaderProvider.getHeaderField("X-AccessCode")));
        // The login is kept as a Basic authorization value; DocumentDownloadTest passes this same
        // value to download a paid issue.
        assertEquals("Basic cmVhZGVyQGV4YW1wbGUub3JnOnNlY3JldA==", prefs.getString(LoginTask.PREF_KEY_LOGIN, null));
    }
}
