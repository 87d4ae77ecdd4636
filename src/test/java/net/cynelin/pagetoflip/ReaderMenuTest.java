package net.cynelin.pagetoflip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.cynelin.pagetoflip.content.Document;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The reader's menu items, in a reader opened from the browser's click on the sample catalogue
 * (101: three pages, contents on page 2; 104: private).
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderMenuTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final ReaderTest mReader = new ReaderTest();
    private final MainScreen mDevice = new MainScreen();

    @After
    public void tearDown() {
        mReader.tearDown();
    }

    private CurlActivity open(long id, int page) throws Exception {
        TestServer.sync(mContext);
        return mReader.start(mReader.click(Document.get(mContext, id), page));
    }

    /**
     * The menu's item with this caption, the menu shown; null when it has none.
     */
    private static View item(CurlActivity reader, String caption) {
        if (reader.findViewById(R.id.custom_menu_table).getVisibility() != View.VISIBLE)
            reader.findViewById(R.id.menu_button).performClick();
        TextView title = MainScreen.find(reader.findViewById(R.id.menuView), caption);
        return title == null ? null : (View) title.getParent();
    }

    private static void tap(CurlActivity reader, String caption) {
        item(reader, caption).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View overlay(CurlActivity reader) {
        return reader.getSupportFragmentManager().findFragmentById(R.id.overlay) == null ? null
                : reader.getSupportFragmentManager().findFragmentById(R.id.overlay).getView();
    }

    private static int[] pages(CurlActivity reader) {
        return ReaderTest.fragment(reader).getCurrentPages();
    }

    @Test
    public void thumbnailsShowSpreadsAndTurnToTheTappedPage() throws Exception {
        CurlActivity reader = open(101, 0);
        tap(reader, "Pages");
        GridView grid = overlay(reader).findViewById(R.id.grid);
        assertEquals(2, grid.getChildCount());
        assertEquals(View.INVISIBLE, grid.getChildAt(0).findViewById(R.id.left).getVisibility());
        assertEquals("3", ((TextView) grid.getChildAt(1).findViewById(R.id.tSeitenNummerRight)).getText().toString());
        ImageView third = grid.getChildAt(1).findViewById(R.id.ticon_imageRight);
        mDevice.waitFor(() -> third.getDrawable() != null);
        third.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new int[]{2}, pages(reader));
        assertNull(overlay(reader));
    }

    @Test
    public void contentsTurnsToTheContentsPage() throws Exception {
        CurlActivity reader = open(101, 0);
        tap(reader, "Contents");
        assertArrayEquals(new int[]{1}, pages(reader));
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void searchShowsHitsWithSnippetsTurnsToATappedResultAndFindsNoMissingWord() throws Exception {
        CurlActivity reader = open(101, 0);
        tap(reader, "Search");
        ((EditText) overlay(reader).findViewById(R.id.search_text)).setText("MORNING");
        GridView grid = overlay(reader).findViewById(R.id.grid);
        mDevice.waitFor(() -> grid.getChildCount() == 3);
        assertEquals("7", ((TextView) item(reader, "Search").findViewById(R.id.counter)).getText().toString());
        View second = grid.getChildAt(1);
        assertEquals("2", ((TextView) second.findViewById(R.id.tSeitenNummer)).getText().toString());
        Spanned snippet = (Spanned) ((TextView) ((LinearLayout) second.findViewById(R.id.tText)).getChildAt(0)).getText();
        assertEquals("...storm Morning Edition - 2 / 3 The news of the morning", snippet.toString());
        ForegroundColorSpan highlight = snippet.getSpans(0, snippet.length(), ForegroundColorSpan.class)[0];
        assertEquals("Morning", snippet.subSequence(snippet.getSpanStart(highlight), snippet.getSpanEnd(highlight)).toString());
        assertEquals(mContext.getResources().getColor(R.color.default_highlight), highlight.getForegroundColor());
        second.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new int[]{1}, pages(reader));
        assertNull(overlay(reader));

        tap(reader, "Search");
        ((EditText) overlay(reader).findViewById(R.id.search_text)).setText("zebra");
        mDevice.waitFor(() -> item(reader, "Search").findViewById(R.id.counter).getVisibility() == View.GONE);
        assertEquals(0, ((GridView) overlay(reader).findViewById(R.id.grid)).getChildCount());
    }
}
