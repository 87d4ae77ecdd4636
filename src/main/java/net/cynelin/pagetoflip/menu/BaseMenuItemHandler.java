/*
 * Menu handler for the document reader. It takes the Document from the extras under "DOCUMENT_KEY"
 * and uses its TOC index, web path, access level and search file to decide which items show.
 * Clicks open reader overlays, change the page through the inherited ChangeSideListener, or start
 * other activities. The class also listens for thumbnail clicks and searches in the fragments it
 * opens. It keeps the last query and hit count, so reopening search restores the query and the
 * search item can show the count.
 */
package net.cynelin.pagetoflip.menu;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.google.android.gms.analytics.HitBuilders;

import java.io.File;
import java.util.Map;

import net.cynelin.pagecurl.ChangeSideListener;
import net.cynelin.pagetoflip.Application;
import net.cynelin.pagetoflip.ArticlesFragment;
import net.cynelin.pagetoflip.CategoryBrowser;
import net.cynelin.pagetoflip.PageDownloadFragment;
import net.cynelin.pagetoflip.R;
import net.cynelin.pagetoflip.SearchFragment;
import net.cynelin.pagetoflip.ThumbnailsFragment;
import net.cynelin.pagetoflip.TutorialFragment;
import net.cynelin.pagetoflip.bookmark.BookmarkInsertTask;
import net.cynelin.pagetoflip.content.Document;

import org.json.JSONArray;
import org.json.JSONException;

public class BaseMenuItemHandler extends AbstractMenuItemHandler implements ThumbnailsFragment.OnThumbnailClickListener, SearchFragment.OnSearchListener {

    protected Document mDocument;
    private String mSearchText;
    private int mSearchCount;

    public BaseMenuItemHandler(ChangeSideListener listener, Bundle extras) {
        super(listener, extras);
        // The extras must contain the document, because shouldShow and most click handlers
        // dereference mDocument.
        mDocument = extras.getParcelable("DOCUMENT_KEY");
    }

    @Override
    protected void createItem(CustomMenuItem customMenuItem, int id, int drawableId, String contentDescription) {
        super.createItem(customMenuItem, id, drawableId, contentDescription);
        Resources resources = mContext.getResources();
        if (id == resources.getInteger(R.integer.id_shop)) {
            JSONArray articles;
            try {
                articles = new JSONArray(PreferenceManager.
                        getDefaultSharedPreferences(mContext).
                        getString("HOT_SPOT_ARTICLE_SP_KEY", "[]"));
            } catch (JSONException e) {
                articles = new JSONArray();
            }
            if (articles.length() > 0) {
                customMenuItem.setCounter(articles.length());
            }
        }
        if (id == resources.getInteger(R.integer.id_search)) {
            // The counter is 0 until onSearched stores a count.
            customMenuItem.setCounter(mSearchCount);
        }
    }

    @Override
    protected boolean shouldShow(int id) {
        boolean result = true;
        Resources resources = mContext.getResources();
        if (id == resources.getInteger(R.integer.id_shop)) {
            SharedPreferences sharedPreferences = PreferenceManager.
                    getDefaultSharedPreferences(mContext);
            String jsonArray = sharedPreferences.
                    getString("HOT_SPOT_ARTICLE_SP_KEY", "[]");
            result = (jsonArray.length() > 2);
        } else if (id == resources.getInteger(R.integer.id_toc)) {
            // A negative TOC index hides the table-of-contents item.
            result = (mDocument.getTocIndex() > -1);
        } else if (id == resources.getInteger(R.integer.id_download)) {
            String webPath = mDocument.getWebPath();
            result = !(TextUtils.isEmpty(webPath));
        } else if (id == resources.getInteger(R.integer.id_share)) {
            // Share is hidden only when the access level equals "PRIVATE", so a null access level
            // still shows it.
            result = !("PRIVATE".equals(mDocument.getAccessLevel()));
        } else if (id == resources.getInteger(R.integer.id_search)) {
            String url = mDocument.getBaseUri(mContext) + "/search.xml";
            // The search item shows if the index is remote or exists as a local file. For example,
            // a base URI of "/data/doc" checks for the file "/data/doc/search.xml".
            result = URLUtil.isNetworkUrl(url) || new File(url).exists();
        }
        return result;
    }

    @Override
    public void handleOnClick(int id) {
        Resources resources = mContext.getResources();
        if (id == resources.getInteger(R.integer.id_home)) {
            onHomeClick();
        } else if (id == resources.getInteger(R.integer.id_thumbs)) {
            onThumbsClicked();
        } else if (id == resources.getInteger(R.integer.id_shop)) {
            onShopClicked();
        } else if (id == resources.getInteger(R.integer.id_toc)) {
            onTocClicked();
        } else if (id == resources.getInteger(R.integer.id_download)) {
            onDownloadClicked();
        } else if (id == resources.getInteger(R.integer.id_tutorial)) {
            onTutorialClicked();
        } else if (id == resources.getInteger(R.integer.id_search)) {
            onSearchClicked();
        } else if (id == resources.getInteger(R.integer.id_share)) {
            onShareClicked();
        }else if(id == resources.getInteger(R.integer.id_bookmark)) {
            onBookmarkClicked();
        }
    }

    private void onBookmarkClicked() {
        ChangeSideListener listener = getListener();
        // One insert thread runs per page currently shown, so a two-page spread stores two
        // bookmarks. A null listener stores none.
        int[] pages = listener!=null?listener.getCurrentPages():new int[0];
        for(int page:pages){
            new Thread(new BookmarkInsertTask(getContext(), page, mDocument.getId(),"BlaBla")).start();
        }
    }

    private void onSearchClicked() {
        SearchFragment fragment = new SearchFragment();
        fragment.setOnThumbnailClickListener(this);
        fragment.setDocument(mDocument);
        // A previous query is passed on so reopening the search shows it again.
        if (!TextUtils.isEmpty(mSearchText))
            fragment.setSearchText(mSearchText);
        fragment.setOnSearchListener(this);
        startFragment(fragment, true, null);
    }

    private void onTutorialClicked() {
        startFragment(new TutorialFragment(), true, null);

    }

    private void onDownloadClicked() {
        PageDownloadFragment fragment = new PageDownloadFragment();
        fragment.setDocument(mDocument);
        startFragment(fragment, true, null);
    }

    private void onTocClicked() {
        ChangeSideListener listener = getListener();
        // Jumps straight to the TOC page, and shouldShow only offers this item when the index is
        // not negative.
        listener.setPage(mDocument.getTocIndex());

    }

    private void onShopClicked() {
        ArticlesFragment fragment = new ArticlesFragment();
        startFragment(fragment, true, null);
    }

    protected void onThumbsClicked() {
        ThumbnailsFragment fragment = new ThumbnailsFragment();
        fragment.setDocument(mDocument);
        fragment.setOnThumbnailClickListener(this);
        startFragment(fragment, true, null);
    }

    protected void onHomeClick() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, CategoryBrowser.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            // The category browser is started with CLEAR_TOP and this activity is finished.
            // Nothing happens when no activity is attached.
            activity.finish();
        }
    }

    protected void onShareClicked() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            Resources res = activity.getResources();
            // The sharing_url format string is filled with the document's entity name, and an
            // event with the document title as its action is sent to the tracker.
            String shareBody = res.getString(R.string.sharing_url, mDocument.getEntityName());
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            sendIntent.setType("text/plain");
            activity.startActivity(sendIntent);
            Map<String, String> build = new HitBuilders.EventBuilder().
                    setCategory("Share Document").setAction(mDocument.getTitle()).build();
            ((Application) getActivity().getApplication()).getTracker().send(build);
        }
    }

    @Override
    public void onThumbnailClick(int page) {
        getListener().setPage(page);
    }

    @Override
    public void onSearched(String query, int count) {
        mSearchText = query;
        mSearchCount = count;
        // The menu is refreshed so the search item can pick up the new count.
        mMenuAnimator.refresh();
    }
}
