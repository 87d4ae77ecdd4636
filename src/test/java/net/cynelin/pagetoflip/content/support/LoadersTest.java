/*
 * Syncs the sample catalogue, then runs the category, item and document loaders outside any
 * LoaderManager. Each loader is started by hand, and its deliveries are caught through a
 * registered listener while the main looper runs. The checks compare the delivered ids in order,
 * and how a loader reacts when a row it covers changes.
 */
package net.cynelin.pagetoflip.content.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.support.v4.content.Loader;

import java.util.ArrayList;
import java.util.List;

import net.cynelin.pagetoflip.TestServer;
import net.cynelin.pagetoflip.content.Item;
import net.cynelin.pagetoflip.content.ItemList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// The plain Application: TestServer.sync runs the app's start steps itself, and a second start
// sync from CommagApplication would run beside it.
@Config(application = android.app.Application.class)
public class LoadersTest {

    /**
     * Returns the first delivery; TestServer.waitFor fails the test if none comes within 20
     * seconds.
     */
    private static ItemList load(Loader<ItemList> loader) throws Exception {
        final ItemList[] result = {null};
        loader.registerListener(0, (l, data) -> result[0] = data);
        loader.startLoading();
        TestServer.waitFor(() -> result[0] != null);
        return result[0];
    }

    /**
     * Keeps the list's order, so comparing the id strings also checks the order.
     */
    private static List<Long> ids(ItemList items) {
        List<Long> ids = new ArrayList<Long>();
        for (Item item : items)
            ids.add(item.getId());
        return ids;
    }

    @Test
    public void loadersListCategoriesAndIssues() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestServer.sync(context);
        assertEquals("[1, 2]", ids(load(new CategoryLoader(context, 0, null, null, "sort_key"))).toString());
        assertEquals("[3, 101, 102, 104]", ids(load(new SimpleItemLoader(context, 1))).toString());
        String english = "language IN ( 'en', '' )";
        // Only items whose language is en or empty pass, which drops 102 from the four items in
        // category 1.
        assertEquals("[3, 101, 104]", ids(load(new SimpleItemLoader(context, 1, null, english, english))).toString());
        assertEquals("[102, 104, 105]", ids(load(new DocumentLoader(context, "_id IN (102, 104, 105)", null, "title"))).toString());
    }

    @Test
    public void reloadKeepsListAndComparatorOrder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestServer.sync(context);
        final List<ItemList> results = new ArrayList<ItemList>();
        // The title comparator orders the list in memory, giving 102, 104, 3, 101.
        SimpleItemLoader loader = new SimpleItemLoader(context, 1, (a, b) -> a.getTitle().compareTo(b.getTitle()), null, null);
        loader.registerListener(0, (l, data) -> results.add(data));
        loader.startLoading();
        TestServer.waitFor(() -> results.size() == 1);
        ItemList list = results.get(0);
        assertEquals("[102, 104, 3, 101]", ids(list).toString());

        ContentValues values = new ContentValues();
        values.put("title", "Zeitung");
        // Renaming 102 to Zeitung makes the loader reload, which shows as a second delivery.
        context.getContentResolver().update(Uri.parse("content://net.cynelin.pagetoflip.commag.documents/documents/102"), values, null, null);
        TestServer.waitFor(() -> results.size() == 2);
        // The reload refills and delivers the same list object, sorted again so that 102 moves to
        // the end.
        assertSame(list, results.get(1));
        assertEquals("[104, 3, 101, 102]", ids(list).toString());
        // the reload left the loader's observer registered once
        assertEquals(1, shadowOf(context.getContentResolver()).getContentObservers(Uri.parse("content://net.cynelin.pagetoflip.commag.documents"))
                .stream().filter(o -> o instanceof Loader.ForceLoadContentObserver).count());
    }
}
