/*
 * Shows a grid of a category's items, loaded through a LoaderManager loader whose query is limited
 * to the user's enabled languages, and keeps the grid current on download, preference and
 * sync-error events. onCreate injects the component provider and then builds the adapter,
 * onCreateView inflates or reuses the content view and binds the adapter to it, and onResume
 * registers the listeners and restarts the loader. Loader results reach updateView, which swaps
 * the adapter's items and hides the spinner. A dialog asked for in onActivityResult is only kept
 * in three fields and is shown and cleared on the next onResume.
 */
package net.cynelin.pagetoflip;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import javax.inject.Inject;

import net.cynelin.pagecurl.ActivityProvider;
import net.cynelin.pagetoflip.clickhandlers.DialogFragmentStarter;
import net.cynelin.pagetoflip.clickhandlers.FragmentStarter;
import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.content.Item;
import net.cynelin.pagetoflip.content.ItemList;
import net.cynelin.pagetoflip.content.support.SimpleItemLoader;
import net.cynelin.pagetoflip.layout.SimpleAdapterView;
import net.cynelin.pagetoflip.network.SyncTaskQueue;
import net.cynelin.pagetoflip.network.zip.DocumentDownloadManager;
import net.cynelin.pagetoflip.network.zip.DocumentFileSizeTask;
import net.cynelin.pagetoflip.settings.LanguageSettings;

public class BrowserFragment extends BaseFragment implements DocumentDownloadManager.OnDownloadStatusListener,
    DialogInterface.OnClickListener, FragmentStarter, ActivityProvider, DialogFragmentStarter,
    LoaderManager.LoaderCallbacks<ItemList>, DocumentFileSizeTask.OnFileSizeListener,
    SharedPreferences.OnSharedPreferenceChangeListener, SyncTaskQueue.OnErrorSyncListener {

    /**
     * Filled by the inject call in onCreate, which must run before createAdapter and
     * createInnerView read it.
     */
    @Inject
    BrowserComponentProvider mBrowserComponentProvider;

    protected CategoryDocumentAdapter mAdapter;
    protected long mCategoryId;
    protected SimpleAdapterView mGridView;
    protected View spinner;
    protected SharedPreferences prefs;
    protected ImageView mBackground;
    protected ImageView mEmptyPlaceholder;
    protected int mEP_resId;
    protected int mBg_resId;
    /**
     * storedDialogClass, storedArguments and storedTag together describe one pending dialog;
     * onResume shows it only when all three are non-null.
     */
    protected String storedDialogClass;
    protected Bundle storedArguments;
    protected String storedTag;
    protected View mContentView;
    /**
     * Integer.MIN_VALUE means no top margin was set, so onCreateView leaves the placeholder's
     * layout height alone.
     */
    protected int mMarginTop = Integer.MIN_VALUE;
    protected View mPlaceHolder;
    /**
     * When true, onDestroyView drops mContentView and the next onCreateView inflates a fresh view,
     * which resets the grid position.
     */
    protected boolean mRefreshOnRotationChange = true;
    protected Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((Application) getActivity().getApplication()).inject(this);
        createAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = this.getActivity();
        mContext = getActivity().getApplicationContext();

        // The view is kept across onDestroyView when mRefreshOnRotationChange is false. A kept
        // view that is still attached to its old parent is detached before being returned, since
        // Android refuses to add a child that already has a parent.
        if (mContentView == null) {
            mContentView = createInnerView(inflater, container);
        } else if (mContentView.getParent() != null) {
            ((ViewGroup) mContentView.getParent()).removeView(mContentView);
        }

        mGridView = (SimpleAdapterView) mContentView.findViewById(R.id.GridView01);
        mBackground = (ImageView) mContentView.findViewById(R.id.background);
        // Resource ids given before the view existed are applied here; a value of 0 or less means
        // none was set.
        if (mBg_resId > 0) {
            mBackground.setImageResource(mBg_resId);
        }

        mEmptyPlaceholder = (ImageView) mContentView.findViewById(R.id.empty_placeholder);
        if (mEP_resId > 0) {
            mEmptyPlaceholder.setImageResource(mEP_resId);
        }

        mPlaceHolder = mContentView.findViewById(R.id.placeholder);
        if (mMarginTop > Integer.MIN_VALUE) {
            ViewGroup.LayoutParams params = mPlaceHolder.getLayoutParams();
            params.height = mMarginTop;
            mPlaceHolder.setLayoutParams(params);
        }
        spinner = mContentView.findViewById(R.id.progressBar1);
        // Stays visible until updateView hides it after the loader delivers.
        spinner.setVisibility(View.VISIBLE);

        mGridView.setAdapter(mAdapter);

        // onResume and onPause use prefs, so they depend on onCreateView having run first.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return mContentView;
    }

    /**
     * Creates the adapter only once, but hands this fragment to it as starter and provider on
     * every call.
     */
    protected void createAdapter(Context context) {
        if (mAdapter == null) {
            mAdapter = mBrowserComponentProvider.createAdapter(context, mCategoryId, getArguments());
        }
        mAdapter.setFragmentStarter(this);
        mAdapter.setActivityProvider(this);
        mAdapter.setDialogFragmentStarter(this);
    }

    protected View createInnerView(LayoutInflater inflater, ViewGroup container) {
        return mBrowserComponentProvider.createInnerView(inflater, container, mCategoryId);
    }

    /**
     * Before the adapter exists only the id is stored, and onCreateLoader reads it later; once the
     * adapter exists the loader is restarted so the grid shows the new category.
     */
    public void setCategoryId(long categoryId) {
        mCategoryId = categoryId;
        if (mAdapter != null) {
            loadInBackground();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        DocumentDownloadManager.getInstance().setOnDownloadStatusListener(this);
        SyncTaskQueue.getInstance().setOnErrorSyncListener(this);
        prefs.registerOnSharedPreferenceChangeListener(this);
        // Loads only when the enabled-languages key exists; otherwise loading waits for
        // onSharedPreferenceChanged to see that key.
        if (prefs.contains("net.cynelin.pagetoflip.enabled_languages")) {
            loadInBackground();
        }
        // Shows the dialog queued by onActivityResult, then clears the fields so it is shown only
        // once.
        if (storedDialogClass != null && storedArguments != null && storedTag != null) {
            DialogFragment f = (DialogFragment) Fragment
                .instantiate(mContext, storedDialogClass,
                    storedArguments);
            showDialogFragment(f, storedTag);
            storedDialogClass = null;
            storedArguments = null;
            storedTag = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SyncTaskQueue.getInstance().setOnErrorSyncListener(null);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("net.cynelin.pagetoflip.enabled_languages".equals(key)) {
            loadInBackground();
        }
    }

    /**
     * restartLoader with id 0 drops the previous loader and calls onCreateLoader again with the
     * current mCategoryId; nothing happens while the fragment has no activity.
     */
    protected void loadInBackground() {
        if (getActivity() != null) {
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    protected void updateView(ItemList items) {
        mAdapter.changeItems(items);
        spinner.setVisibility(View.GONE);
        if (mEmptyPlaceholder != null) {
            // The placeholder shows only when the loaded list is empty.
            mEmptyPlaceholder.setVisibility(items.size() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onDownloadStarted(long documentId) {
        // Refreshing lets the adapter redraw items whose download state changed.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDownloadFinished(long documentId) {
    }

    @Override
    public void onDownloadCancelled(long documentId) {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Every button of a dialog that uses this listener opens MyDocumentsFragment, because
        // which is not checked.
        startFragment(new MyDocumentsFragment(), true);
    }

    @Override
    public void showDialogFragment(DialogFragment dialogFragment, String tag) {
        dialogFragment.show(getFragmentManager(), tag);
    }

    /**
     * requestCode is used as the item id. A downloaded document has its file size fetched with the
     * stored login, and the spinner stays up until onFileSize. Otherwise the download dialog is
     * queued for onResume, which the framework calls after onActivityResult.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            mAdapter.notifyDataSetChanged();
            Item p = mAdapter.getItemForId(requestCode);
            if (p != null && (p instanceof Document)) {
                if (((Document) p).isDownloaded()) {
                    spinner.setVisibility(View.VISIBLE);
                    String authorisation = PreferenceManager.getDefaultSharedPreferences(mContext)
                        .getString("net.cynelin.pagetoflip.LOGIN", null);
                    ((Document) p).getFileSize(mContext, authorisation, this);
                } else {
                    Bundle arguments = new Bundle();
                    arguments.putParcelable("DOCUMENT_KEY", p);
                    storedDialogClass = DownloadDialogFragment.class.getName();
                    storedArguments = arguments;
                    storedTag = "DIALOG_DOWNLOAD";
                }
            }
        }
    }

    @Override
    public Loader<ItemList> onCreateLoader(int id, Bundle args) {
        return createDefaultLoader(getActivity(), mCategoryId);
    }

    /**
     * Default loader
     */
    public static Loader<ItemList> createDefaultLoader(Context context, long categoryId) {
        String[] enabledLocalesString = LanguageSettings.getEnabledLanguages(context);
        String where = null;
        if (enabledLocalesString != null) {
            where = "language IN ( ";
            for (String locale : enabledLocalesString) {
                if (!TextUtils.isEmpty(locale)) {
                    where += " " + DatabaseUtils.sqlEscapeString(locale) + ", ";
                }
            }
            where += " '' ) ";
        }
        return new SimpleItemLoader(context, categoryId, new DocumentsFirstComparator(), where, where);
    }

    @Override
    public void onLoadFinished(Loader<ItemList> loader, ItemList items) {
        updateView(items);
    }

    @Override
    public void onLoaderReset(Loader<ItemList> loader) {
    }

    /**
     * Set resourceId for the placeholder-drawable that is shown in case
     * the category contains no resources.
     */
    public void setEmptyPlaceholderResourceId(int resId) {
        // Stored so onCreateView can apply it if the view does not exist yet.
        mEP_resId = resId;
        if (mEmptyPlaceholder != null) {
            mEmptyPlaceholder.setImageResource(resId);
        }
    }

    public void setBackground(int resId) {
        // Stored so onCreateView can apply it if the view does not exist yet.
        mBg_resId = resId;
        if (mBackground != null) {
            mBackground.setImageResource(resId);
        }
    }

    /**
     * Set the margin at top
     * @param marginTop in pixels
     */
    public void setMarginTop(int marginTop) {
        // Stored so onCreateView can apply it to the placeholder height if the view does not exist
        // yet.
        mMarginTop = marginTop;
        if (mPlaceHolder != null) {
            ViewGroup.LayoutParams params = mPlaceHolder.getLayoutParams();
            params.height = mMarginTop;
            mPlaceHolder.setLayoutParams(params);
        }
    }

    /**
     * If set to false, the view is not freshly inflated on rotation,
     * which means the GridView position is not reset.
     */
    public void setRefreshOnRotationChange(boolean shouldRefresh) {
        mRefreshOnRotationChange = shouldRefresh;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // When false, mContentView is kept, and onCreateView detaches it from its old parent and
        // reuses it.
        if (mRefreshOnRotationChange) {
            mContentView = null;
        }
    }

    @Override
    public void onFileSize(int fileSize) {
        // The size value is not used; the callback only ends the spinner shown in
        // onActivityResult.
        spinner.setVisibility(View.GONE);
    }

    @Override
    public void onError(final Throwable t) {
        // The error may arrive off the main thread, so the dialog work is posted to the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The sync error dialog appears only when the grid has nothing to show.
                if (mAdapter.getCount() == 0) {
                    SyncErrorDialogFragment d = (SyncErrorDialogFragment) SyncErrorDialogFragment
                        .instantiate(getActivity(), SyncErrorDialogFragment.class.getName());
                    d.show(getFragmentManager(), SyncErrorDialogFragment.class.getName());
                }
            }
        });
    }

}
