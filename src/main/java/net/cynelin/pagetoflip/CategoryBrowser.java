/*
 * Main activity whose browser fragment lives in R.id.overlay. While resumed, it registers a
 * receiver for SYNC_FINISHED broadcasts and a document-change receiver. It reports create, start
 * and stop to BaseActivityLifeCycleReceiver with a different code for each. Activity results go
 * first to IabHelper and then to the overlay fragment. An ACTION_START_PURCHASE intent points the
 * browser at the document's category and starts the purchase flow.
 */
package net.cynelin.pagetoflip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import net.cynelin.billing.utils.IabHelper;
import net.cynelin.pagetoflip.content.Document;

public class CategoryBrowser extends MainMenuFragmentActivity implements DocumentControlReceiver.OnDocumentChangeListener {
    private DocumentControlReceiver mDocumentControlReceiver;

    public static final String ACTION_START_PURCHASE = "ACTION_START_PURCHASE";
    private boolean mDestroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mFilter is a field initializer, so it already exists here. The high priority makes this
        // receiver get the ordered broadcast early, before it aborts the broadcast.
        mFilter.setPriority(999);
        if (PageToFlip.isPushEnabled()) {
            PageToFlip.setPushEnabled(this, CategoryBrowser.class);
        }
        BaseActivityLifeCycleReceiver.notifyChange(this, 0);
        // receiver for document-change requests, registered in onResume
        mDocumentControlReceiver = new DocumentControlReceiver(this, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Billing results are handled before the overlay fragment sees the same result.
        IabHelper.handleActivityResult(this, requestCode, resultCode, data);
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.overlay);
        if (f != null) {
            f.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(mReceiver, mFilter);
        mDocumentControlReceiver.register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mReceiver);
        mDocumentControlReceiver.unRegister(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        BaseActivityLifeCycleReceiver.notifyChange(this, 1);
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.overlay);
        // With an empty overlay, the first fragment is started and then looked up again, so the
        // purchase branch below can reach it.
        if (f == null) {
            menuItemHandler.startFirstFragment();
            f = getSupportFragmentManager().findFragmentById(R.id.overlay);
        }
        Intent i = getIntent();
        if (ACTION_START_PURCHASE.equals(i.getAction())) {
            // The document comes from the DOCUMENT_KEY extra, and its parent id selects the
            // category shown behind the purchase flow.
            Document doc = i.getParcelableExtra("DOCUMENT_KEY");
            if (f instanceof BrowserFragment) {
                ((BrowserFragment) f).setCategoryId(doc.getParentId());
            }
            IabHelper.launchPurchaseFlow(this, doc.getPurchaseIdServer(), (int) doc.getId());
        }
    }
 
    @Override
    protected void onDestroy() {
        // Set before super.onDestroy so isDestroyed already returns true during teardown on older
        // API levels.
        mDestroyed = true;
        super.onDestroy();
        IabHelper.release();
    }

    @Override
    public boolean isDestroyed() {
        // Activity.isDestroyed exists from API 17, one level above JELLY_BEAN, and older devices
        // fall back to the flag.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            return  super.isDestroyed();
        }
        return mDestroyed;
    }

    @Override
    protected void onStop() {
        super.onStop();
        BaseActivityLifeCycleReceiver.notifyChange(this, 2);
    }

    @Override
    public void onDocumentChange(Document document, int pageNumber) {
        // Opens the document in CurlActivity at the requested page.
        Intent i = new Intent(this, CurlActivity.class);
        i.putExtra("DOCUMENT_KEY", document);
        i.putExtra("DOCUMENT_PAGE", pageNumber);
        startActivity(i);
    }

    /**
     * After the default handling, the ordered broadcast is aborted so lower-priority receivers do
     * not get it while this activity is resumed.
     */
    private BroadcastReceiver mReceiver = new GenerateDefaultLanguageReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);
            abortBroadcast();
        };
    };
    private IntentFilter mFilter = new IntentFilter("net.cynelin.pagetoflip.SYNC_FINISHED");
}
