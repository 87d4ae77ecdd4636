/*
 * A tap opens the article dialog only while mActivityProvider still reaches an ActivityProvider
 * with an activity; otherwise nothing opens. The dialog gets the action's article string
 * unchanged, parses it and uses it to find the cart entry it replaces.
 */
package net.cynelin.pagetoflip.hotspots;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import net.cynelin.pagecurl.ActivityProvider;
import net.cynelin.pagetoflip.content.xml.Hotspot;

/**
 * Hotspot of a shop article: a tap opens ArticleDialogFragment with its action's article, whose
 * Buy puts it into the cart.
 */
public class ArticleHotSpot extends BaseHotSpot {
    /**
     * Appended to the issue's path by BaseHotSpot.attach to load the icon.
     */
    private static final String ARTICLE_LAST_PATH_SEGMENT = "/style/images/article.png";

    public ArticleHotSpot(Context context, Hotspot hotspot) {
        super(context, hotspot);
    }

    @Override
    public void onClick(View v) {
        // mActivityProvider stays null until attach, and its referent may be gone since.
        ActivityProvider ap = (mActivityProvider != null) ? mActivityProvider.get() : null;
        FragmentActivity activity = (ap != null) ? ap.getActivity() : null;
        if (activity != null) {
            Bundle bundle = new Bundle();
            bundle.putString("HOT_SPOT_ARTICLE_JSON_KEY", mHotspot.action.article);
            ((DialogFragment) Fragment.instantiate(activity, ArticleDialogFragment.class.getName(), bundle))
                    .show(activity.getSupportFragmentManager(), "HOT_SPOT_ARTICLE_DIALOG_KEY");
        }
    }

    @Override
    protected String getLastPathSegments() {
        return ARTICLE_LAST_PATH_SEGMENT;
    }
}
