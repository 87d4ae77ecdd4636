/*
 * Opens a document from a shared link. It shows a splash, queues a sync and waits for a
 * sync-finished broadcast, then parses the link into a target and loads the matching documents.
 * The first match is opened through the open, purchase and download click handlers, and the
 * activity finishes without a transition animation. A missing intent, an unparsable link or no
 * match only finishes it. The activity acts as DialogFragmentStarter and ActivityProvider so those
 * handlers can show dialogs and reach it.
 */
package net.cynelin.pagetoflip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import net.cynelin.pagecurl.ActivityProvider;
import net.cynelin.pagetoflip.clickhandlers.DialogFragmentStarter;
import net.cynelin.pagetoflip.clickhandlers.OnDocumentDownloadClickHandler;
import net.cynelin.pagetoflip.clickhandlers.OnDocumentOpenClickHandler;
import net.cynelin.pagetoflip.clickhandlers.OnDocumentPurchaseClickHandler;
import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.content.ItemList;
import net.cynelin.pagetoflip.content.support.DocumentLoader;
import net.cynelin.pagetoflip.network.SyncTask;
import net.cynelin.pagetoflip.network.SyncTaskQueue;

public class ShareIntentActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<ItemList>, DialogFragmentStarter, ActivityProvider {

    /**
     * abortBroadcast stops an ordered broadcast from reaching receivers of lower priority, and
     * mSynced makes repeated broadcasts start loading only once.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            abortBroadcast();
            if (!mSynced) {
                startDataLoading();
                mSynced = true;
            }
        }
    };
    private IntentFilter mFilter = new IntentFilter("net.cynelin.pagetoflip.SYNC_FINISHED");
    private boolean mSynced = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.p2f_splash);
        // Priority must be set before registerReceiver.
        mFilter.setPriority(999);
        // Registered until destroy, so a sync that finishes while paused is seen too.
        registerReceiver(mReceiver, mFilter);
        // Loading starts only from the receiver above, once a broadcast with the sync-finished
        // action arrives.
        SyncTaskQueue.getInstance().add(SyncTask.newInstance(), this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    protected void startDataLoading() {
        Resources res = getResources();
        Intent intent = getIntent();
        if (intent != null) {
            String messageUrl = intent.getDataString();
            String target = null;
            try {
                // The parser class is named in a string resource and built through its no-argument
                // constructor; any failure, including a class that is not a BaseShareUrlParser, is
                // only logged and leaves target null.
                Class<?> messageParserClass = Class.forName(res.getString(R.string.share_url_parser));
                BaseShareUrlParser msgParser = (BaseShareUrlParser) messageParserClass.getDeclaredConstructor().newInstance();
                target = msgParser.parse(messageUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(target)) {
                Bundle args = new Bundle();
                args.putString("target", target);
                // Loader 0 receives the target in its arguments, and onCreateLoader reads it back
                // under the same key.
                getSupportLoaderManager().initLoader(0, args, this);
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    public Loader<ItemList> onCreateLoader(int id, Bundle args) {
        String target = args.getString("target");
        int docId;
        try {
            // Example: "42" selects _id = "42", while "intro" selects entity_name = ? with "intro"
            // as the argument; a negative number such as "-3" also falls back to the name match.
            docId = Integer.parseInt(target);
        } catch (NumberFormatException e) {
            docId = -1;
        }
        String select;
        String[] selectArgs = null;
        if (docId > -1) {
            select = String.format("%s = \"%s\"", "_id", docId);
        } else {
            select = "entity_name = ?";
            selectArgs = new String[]{target};
        }
        // Results are ordered by sort_key, which decides which document counts as the first match.
        return new DocumentLoader(this, select, selectArgs, "sort_key");
    }

    @Override
    public void onLoadFinished(Loader<ItemList> loader, ItemList data) {
        // Only the first match is opened, and only by the first load: a later sync's change
        // reloads the list while the activity finishes.
        if (data.size() > 0 && !isFinishing()) {
            Document document = (Document) data.get(0);
            OnDocumentPurchaseClickHandler purchaseHandler = new OnDocumentPurchaseClickHandler(this, this, document);
            OnDocumentDownloadClickHandler downloadHandler = new OnDocumentDownloadClickHandler(this, this, document);
            OnDocumentOpenClickHandler action = new OnDocumentOpenClickHandler(this, document, this, purchaseHandler,
                    downloadHandler, this, 0);
            action.onClick(null);
            overridePendingTransition(0, 0);
        }
        finish();
        // Passing 0 for both animations shows no transition when the activity closes.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onLoaderReset(Loader<ItemList> loader) {

    }

    @Override
    public void showDialogFragment(DialogFragment dialogFragment, String tag) {
        // Lets the click handlers show their dialogs through this activity's fragment manager.
        dialogFragment.show(getSupportFragmentManager(), tag);
    }

    @Override
    public FragmentActivity getActivity() {
        return this;
    }

}
