/*
 * Default browser menu handler: it shows or hides items, adds a badge counter to the shop item,
 * and sends each clicked id to a screen. Most screens replace the shared overlay tagged with the
 * item id. Shop and share start activities instead, and the tutorial goes into its own container.
 * Several click handlers also set an analytics screen name. The tutorial opens automatically once
 * per install, tracked by the "started" flag in the "tutorial" preferences.
 */
package net.cynelin.pagetoflip.menu;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.google.android.gms.analytics.Tracker;

import net.cynelin.pagetoflip.Application;
import net.cynelin.pagetoflip.ArticlesActivity;
import net.cynelin.pagetoflip.BrowserFragment;
import net.cynelin.pagetoflip.ImprintFragment;
import net.cynelin.pagetoflip.MyDocumentsFragment;
import net.cynelin.pagetoflip.R;
import net.cynelin.pagetoflip.TutorialFragment;
import net.cynelin.pagetoflip.bookmark.BookmarkFragment;
import net.cynelin.pagetoflip.settings.SettingsFragment;

import org.json.JSONArray;
import org.json.JSONException;

public class BaseBrowserMenuItemHandler extends AbstractBrowserMenuItemHandler {


    SharedPreferences prefs;

    public BaseBrowserMenuItemHandler(final FragmentActivity activity) {
        super(activity);
        // prefs must be assigned before startTutorialFragment runs, because that method writes the
        // "started" flag through it.
        prefs = activity.getSharedPreferences("tutorial", Context.MODE_PRIVATE);
        TutorialFragment tutorial = (TutorialFragment) activity.getSupportFragmentManager().findFragmentById(R.id.hideHeaderOverlay);
        boolean wasStarted = prefs.getBoolean("started", false);
        // The tutorial opens only if no TutorialFragment already sits in hideHeaderOverlay and it
        // has never been started, so recreating the activity does not open it twice.
        if (tutorial == null && !wasStarted) {
            startTutorialFragment();
        }
    }

    @Override
    protected boolean shouldShow(int id) {
        boolean result = false;
        Resources resources = getActivity().getResources();
        if (id == resources.getInteger(R.integer.id_shop)) {
            SharedPreferences sharedPreferences = PreferenceManager.
                    getDefaultSharedPreferences(getActivity());
            String jsonArray = sharedPreferences.
                    getString("HOT_SPOT_ARTICLE_SP_KEY", "[]");
            // The raw stored string is compared with the length of "[]", so any stored array
            // longer than two characters, for example "[1]" with three, shows the shop item.
            result = (jsonArray.length() > 2);
        } else if (id == resources.getInteger(R.integer.id_share)) {
            // Share is offered only when the app has sharing text configured.
            result = !TextUtils.isEmpty(resources.getString(R.string.app_sharing_text));
        } else {
            result = true;
        }
        return result;
    }

    @Override
    protected void createItem(CustomMenuItem customMenuItem, int id, int drawableId, String contentDescription) {
        super.createItem(customMenuItem, id, drawableId, contentDescription);
        Resources resources = getActivity().getResources();
        if (id == resources.getInteger(R.integer.id_shop)) {
            JSONArray articles;
            try {
                articles = new JSONArray(PreferenceManager.
                        getDefaultSharedPreferences(getActivity()).
                        getString("HOT_SPOT_ARTICLE_SP_KEY", "[]"));
            } catch (JSONException e) {
                articles = new JSONArray();
            }
            // Malformed JSON falls back to an empty array, so no counter is set in that case or
            // when the array is empty.
            if (articles.length() > 0) {
                customMenuItem.setCounter(articles.length());
            }
        }
    }

    @Override
    public void handleOnClick(int id) {
        Resources resources = getActivity().getResources();
        if (id == resources.getInteger(R.integer.id_home)) {
            onHomeClick(id);
        } else if (id == resources.getInteger(R.integer.id_shop)) {
            onShopClick(id);
        } else if (id == resources.getInteger(R.integer.id_documents)) {
            onDocumentsClick(id);
        } else if (id == resources.getInteger(R.integer.id_tutorial)) {
            onTutorialClick(id);
        } else if (id == resources.getInteger(R.integer.id_imprint)) {
            onImprintClick(id);
        } else if (id == resources.getInteger(R.integer.id_share)) {
            onShareClick(id);
        } else if (id == resources.getInteger(R.integer.id_settings)) {
            onSettingsClick(id);
        }else if(id == resources.getInteger(R.integer.id_bookmark)) {
            onBookmarkClick(id);
        }
    }



    private void onBookmarkClick(int id) {
        BookmarkFragment fragment = new BookmarkFragment();
        startFragment(fragment, true, id+"");
    }

    protected void onShareClick(int id) {
        FragmentActivity activity = getActivity();
        String shareBody = activity.getResources().getString(R.string.app_sharing_text);
        String shareSub = activity.getResources().getString(R.string.app_sharing_subject);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareSub);
        activity.startActivity(sendIntent);
        // Only the screen name is set here, and no hit is sent from this method.
        Tracker t = ((Application) getActivity().getApplication()).getTracker();
        t.setScreenName("App Sharing");
    }

    @Override
    public void startFirstFragment() {
        // The home fragment gets the tag "0", so the home item is marked active only if its id
        // resource is 0.
        onHomeClick(0);
    }

    protected void onSettingsClick(int id) {
        SettingsFragment fragment = new SettingsFragment();
        startFragment(fragment,true,id+"");
        Tracker t = ((Application) getActivity().getApplication()).getTracker();
        t.setScreenName("Settings");
    }

    protected void onImprintClick(int id) {
        ImprintFragment fragment = new ImprintFragment();
        fragment.setUrl(getActivity().getString(R.string.impressum_url));
        startFragment(fragment, true, id+"");
        Tracker t = ((Application) getActivity().getApplication()).getTracker();
        t.setScreenName("Imprint");
    }

    protected void onTutorialClick(int id) {
        startTutorialFragment();

    }

    protected void onDocumentsClick(int id) {
        MyDocumentsFragment fragment = new MyDocumentsFragment();
        startFragment(fragment, true, id+"");
        Tracker t = ((Application) getActivity().getApplication()).getTracker();
        t.setScreenName("My Documents");
    }

    protected void onShopClick(int id) {
        Intent intent = new Intent(getActivity(), ArticlesActivity.class);
        getActivity().startActivity(intent);
    }

    /**
     * Clearing the whole back stack and then replacing without adding a back-stack entry makes
     * Home the root, so Back leaves the activity.
     */
    protected void onHomeClick(int id) {
        getActivity().getSupportFragmentManager().
                popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        // Passing false keeps Home off the back stack.
        startFragment(BrowserFragment.
                instantiate(getActivity(), BrowserFragment.class.getName()), false, id + "");
    }

    public void startTutorialFragment() {
        TutorialFragment browser = new TutorialFragment();
        FragmentTransaction tr = getActivity().getSupportFragmentManager().beginTransaction();
        tr.replace(R.id.hideHeaderOverlay, browser);
        tr.addToBackStack(BACKSTACK);
        tr.commitAllowingStateLoss();
        // commit() writes the flag synchronously, so the constructor's check sees it straight
        // away.
        prefs.edit().putBoolean("started", true).commit();
    }

}
