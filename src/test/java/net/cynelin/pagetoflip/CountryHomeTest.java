/*
 * Tests that the country picked in the chooser becomes the home of the main screen. start() lays
 * out a small catalogue on disk and starts the test server on it. It then builds the browser with
 * the country chooser handler swapped in before the activity goes past create. choose() taps a
 * country row, and shows() waits for an issue title and reads the country code saved in the
 * default shared preferences. Preferences carry over between two start() calls in one test, so a
 * second start checks what the first one saved.
 */
package net.cynelin.pagetoflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import net.cynelin.pagetoflip.menu.AbstractBrowserMenuItemHandler;
import net.cynelin.pagetoflip.network.SyncTaskQueue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The main screen with the country home, the handler an app chooses by naming it in
 * R.string.browser_menu_item_handler, on a catalogue of countries: "de" with an issue, "at"
 * without, and "common".
 */
@RunWith(RobolectricTestRunner.class)
public class CountryHomeTest {
    /**
     * Kept across start() calls so that a second start can tear down the activity the first one
     * built.
     */
    private ActivityController<CategoryBrowser> mController;
    private MainScreen mScreen;

    /**
     * The sync queue is a shared instance that outlives the test, so a sync this test started must
     * drain before the next test runs.
     */
    @After
    public void settle() throws Exception {
        mScreen.waitFor(() -> SyncTaskQueue.getInstance().size() == 0);
    }

    /**
     * Creates the target's folders first; REPLACE_EXISTING lets start() run twice in one test
     * without failing on files it already wrote.
     */
    private static void copy(String issue, File to) throws IOException {
        to.getParentFile().mkdirs();
        Files.copy(new File("stubs/catalogue", issue).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * The app starts as its launcher does, with the country handler built as
     * AbstractBrowserMenuItemHandler builds the one the string names.
     */
    private MainScreen start() throws Exception {
        // "de" gets one issue, "at" only an empty folder and "common" one issue, which is what the
        // fallback test relies on.
        File catalogue = new File("target/countries");
        copy("1 News/101 Morning Edition.pdf", new File(catalogue, "6 de/101 Morning Edition.pdf"));
        new File(catalogue, "7 at").mkdirs();
        copy("1 News/3 Local/103 City Notes.pdf", new File(catalogue, "8 common/103 City Notes.pdf"));
        Files.write(new File(catalogue, "catalogue.properties").toPath(), "apikey=commag-catalogue\n".getBytes());
        TestServer.start(catalogue);
        // On a second start in the same test, the earlier browser is paused, stopped and destroyed
        // before the next one is built.
        if (mController != null)
            mController.pause().stop().destroy();
        // Only create() runs here, so the handler below is replaced before start, postCreate and
        // resume can use it.
        mController = Robolectric.buildActivity(CategoryBrowser.class).create();
        mScreen = new MainScreen();
        mScreen.activity = mController.get();
        // Built by reflection through the constructor that takes the activity; the cast fails if
        // the named class is not an AbstractBrowserMenuItemHandler.
        mScreen.activity.menuItemHandler = (AbstractBrowserMenuItemHandler) Class.forName("net.cynelin.pagetoflip.menu.CountryChooserBrowserMenuItemHandler")
                .getDeclaredConstructor(FragmentActivity.class).newInstance(mScreen.activity);
        mController.start().postCreate(null).resume().visible();
        return mScreen;
    }

    private static void choose(MainScreen screen, String country) throws Exception {
        screen.waitFor(() -> screen.find(country) != null);
        // "common" must never be offered as a choice, even though it has an issue.
        assertNull(screen.find("common"));
        ListView list = (ListView) screen.activity.findViewById(R.id.country_list);
        TextView row = screen.find(country);
        // Clicks the row at its own position in the list, as a finger tap on it would.
        list.performItemClick(row, list.getPositionForView(row), 0);
    }

    private static void shows(MainScreen screen, String issue, String country) throws Exception {
        screen.waitFor(() -> screen.find(issue) != null);
        // The saved shown country can differ from the chosen one: choosing "at" saves "common"
        // here.
        assertEquals(country, PreferenceManager.getDefaultSharedPreferences(screen.activity)
                .getString(CountryChooserFragment.PREFS_SHOWN_DOCUMENTS_COUNTRY_CODE_KEY, null));
    }

    @Test
    public void chosenCountryIsTheHome() throws Exception {
        MainScreen screen = start();
        choose(screen, "de");
        shows(screen, "Morning Edition", "de");

        // The next start goes to the country's category without the chooser.
        screen = start();
        shows(screen, "Morning Edition", "de");
        // The chooser's rows are absent, so the saved country was used directly.
        assertNull(screen.find("at"));
        // The overlay fragment's tag is the home id rendered as a string.
        assertEquals(String.valueOf(screen.activity.getResources().getInteger(R.integer.id_home)), screen.overlay().getTag());
    }

    @Test
    public void countryWithoutIssuesFallsBackToCommon() throws Exception {
        MainScreen screen = start();
        choose(screen, "at");
        shows(screen, "City Notes", "common");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen.activity);
        // The chosen country stays "at" under its own key, apart from the one shown.
        assertEquals("at", prefs.getString(CountryChooserFragment.PREFS_DOCUMENTS_COUNTRY_CODE_KEY, null));

        // Only the shown code is removed, so the next start has to reach "common" again from the
        // saved choice alone.
        prefs.edit().remove(CountryChooserFragment.PREFS_SHOWN_DOCUMENTS_COUNTRY_CODE_KEY).commit();
        screen = start();
        shows(screen, "City Notes", "common");
    }
}
