package net.cynelin.pagetoflip.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import net.cynelin.pagetoflip.TestServer;
import net.cynelin.pagetoflip.settings.LanguageSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SyncTest {

    @Test
    public void syncStoresCatalogueAndLanguages() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestServer.sync(context);

        Cursor c = context.getContentResolver().query(Uri.parse("content://net.cynelin.pagetoflip.commag.documents/documents"),
                new String[]{"_id", "category_id", "purchase_id_server", "version_server", "web"}, null, null, "_id");
        assertEquals(5, c.getCount());
        c.moveToPosition(3);
        assertEquals(104, c.getLong(0));
        assertEquals(2, c.getInt(1));
        assertEquals("commag_issue_104", c.getString(2));
        c.moveToFirst();
        assertEquals(2, c.getInt(3));
        assertEquals("http://dist.example/issue/101/mobile.html", c.getString(4));
        c.close();
        c = context.getContentResolver().query(Uri.parse("content://net.cynelin.pagetoflip.commag.documents/categories/1/categories"),
                new String[]{"_id", "title"}, null, null, null);
        assertEquals(1, c.getCount());
        c.close();

        TestServer.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(context).contains("net.cynelin.pagetoflip.enabled_languages"));
        assertArrayEquals(new String[]{"en"}, LanguageSettings.getEnabledLanguages(context));
    }
}
