/*
 * Shows one document in a page-curl fragment, with a tab strip, a menu and a page navigator wired
 * around that fragment. onCreate builds those parts from the launching intent's extras and passes
 * the "DOCUMENT_KEY" document to openDocument, which starts a decrypt task when needed and
 * registers for the document's load-complete callback. onLoadComplete then gives the fragment a
 * page provider on the UI thread. The intent extras act as shared state: one-time page keys are
 * removed after use, and onDocumentChange rewrites the document extra so that later reads of the
 * intent see the new document.
 */
package net.cynelin.pagetoflip;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;

import net.cynelin.pagecurl.CurlFragment;
import net.cynelin.pagecurl.OnLastPageListener;
import net.cynelin.pagecurl.OnProgressFinishedListener;
import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.crypt.CryptUtils;
import net.cynelin.pagetoflip.menu.AbstractMenuItemHandler;
import net.cynelin.pagetoflip.menu.AbstractPageNumberController;
import net.cynelin.pagetoflip.menu.MenuView;
import net.cynelin.pagetoflip.menu.Navigator;
import net.cynelin.pagetoflip.util.DecryptTask;

/**
 * Displays the PageFlip view.
 */
public class CurlActivity extends FragmentActivity implements Document.OnLoadCompleteListener, OnProgressFinishedListener, TabView.OnTabClickListener, DocumentControlReceiver.OnDocumentChangeListener, OnLastPageListener {
    /**
     * Built from the intent extras in onCreate; it stays null if that creation throws, because the
     * exception is only printed.
     */
    protected AbstractMenuItemHandler mMenuItemHandler;
    protected MenuView mMenu;

    /**
     * Registered in onResume and unregistered in onPause, so it is registered only while the
     * activity is resumed.
     */
    private DocumentControlReceiver mDocumentControlReceiver;
    private CurlFragment mFragment;
    private TabView mTabView;
    private View progressView;
    /**
     * The document opened last; openDocument compares against it to skip reopening, and onDestroy
     * detaches the load listener from it.
     */
    private Document mDocument;
    private AbstractPageNumberController mPageNumberController;
    private TrackingListener mTrackingListener;
    private OnLastPageHandler mOnLastPageHandler;

    /**
     * Initialise the view and the Fragment for this activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.curl_activity);

        mDocumentControlReceiver = new DocumentControlReceiver(this, 1);
        BaseActivityLifeCycleReceiver.notifyChange(this, 0);
        progressView = findViewById(R.id.progress_view);

        FragmentManager fragmentManager = getSupportFragmentManager();
        mFragment = (CurlFragment) fragmentManager.findFragmentById(R.id.curl_fragment);
        // The fragment reports through onProgressFinished, which clears this listener again.
        mFragment.setListener(this);

        mTabView = (TabView) findViewById(R.id.tabView);
        mTabView.setOnTabClickListener(this);

        Bundle extras = getIntent().getExtras();

        try {
            mMenuItemHandler = AbstractMenuItemHandler.createMenuItemHandler(mFragment,extras);

            mMenu = (MenuView) findViewById(R.id.menuView);
            mMenu.setMenuItemHandler(mMenuItemHandler);

            Navigator navigator = (Navigator) findViewById(R.id.navigator);
            navigator.setOnPageChangeClickListener(mFragment);
            mPageNumberController = AbstractPageNumberController.createPageNumberController(this);
            navigator.setPageNumberController(mPageNumberController);

            mFragment.setTouchListener(navigator);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (extras.containsKey("DOCUMENT_PAGE")) {
            mFragment.setPage(extras.getInt("DOCUMENT_PAGE"));
            // Removed after use so that later reads of this intent do not apply the starting page
            // again.
            getIntent().removeExtra("DOCUMENT_PAGE");
        }

        // Either value may be absent, and getParcelable then returns null; onLastPage and
        // otherPage check for that.
        mTrackingListener = extras.getParcelable("TrackingListener");
        mOnLastPageHandler = extras.getParcelable("OnLastPageHandler");
        mFragment.setOnLastPageListener(this);

        Document document = extras.getParcelable("DOCUMENT_KEY");
        openDocument(document);
    }

    /**
     * A null document finishes the activity, and an equal document is ignored; otherwise the load
     * listener moves from the old document to the new one. A decrypt task is created only for a
     * path that is not a network URL and only when pass bytes exist for the document. The listener
     * is added after that task is created.
     */
    private void openDocument(Document document) {
        if (document == null){
            Log.e("openDocument", "document == null");
            finish();
            return;
        }

        // the same document is already open
        if (mDocument != null && mDocument.equals(document)) {
            return;
        }
        // Detaches from the previous document so that its load completion no longer reaches this
        // activity.
        if (mDocument != null) {
            mDocument.removeOnLoadCompleteListener(this);
        }

        mDocument = document;

        // Null when the setup in onCreate threw before the controller was created.
        if (mPageNumberController != null) {
            mPageNumberController.setDocumentId(mDocument.getId());
        }

        String filepath = mDocument.getBaseUri(CurlActivity.this);
        byte[] passBytes = CryptUtils.getDocumentPassBytes(CurlActivity.this, mDocument);
        if (!URLUtil.isNetworkUrl(filepath) && passBytes != null) {
            DecryptTask.createDecryptTask(CurlActivity.this, filepath, passBytes);
        }
        mDocument.addOnLoadCompleteListener(this, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing is false when the activity is destroyed only to be recreated, for example on
        // rotation, so the decrypt cleanup runs only when the activity is really going away.
        if (isFinishing()) {
            DecryptTask.cleanUp();
        }
        if (mDocument != null) {
            mDocument.removeOnLoadCompleteListener(this);
        }
    }

    @Override
    public void onLoadComplete(final Document document) {
        document.addOnLoadCompleteListener(this, null);
        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise, so the views and the fragment are only touched there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTabView.setDocument(document);
                // The provider takes mDocument, the document opened last, while the tab view
                // receives the document that reported completion.
                PageToFlipPageProvider pageProvider = new PageToFlipPageProvider(CurlActivity.this, mDocument, mFragment, mTrackingListener);
                try {
                    mFragment.initWithPageProvider(pageProvider);
                    Intent intent = getIntent();
                    // A page id passed in the intent is opened once, after the provider is set,
                    // and is then removed from the intent.
                    if (intent.hasExtra("DOCUMENT_PAGE_ID")) {
                        mFragment.onPageIdClicked(intent.getLongExtra("DOCUMENT_PAGE_ID",0));
                        intent.removeExtra("DOCUMENT_PAGE_ID");
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    // When the fragment rejects the provider, the provider handles the error
                    // itself.
                    pageProvider.resolveError(CurlActivity.this);
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Back is handled in this order: the menu handler while fragments are on the back stack,
        // then a shown menu is closed, then the curl fragment may consume it, and only after all
        // of these does the activity handle it.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            mMenuItemHandler.onBackPressed();
        } else if (mMenu != null && mMenu.isShowing()) {
            mMenu.hide();
        } else if (!mFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }


    @Override
    public void onProgressFinished() {
        // Clearing the listener first makes this a one-time callback.
        mFragment.setListener(null);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onTabClick(long id) {
        mFragment.onPageIdClicked(id);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mDocumentControlReceiver.register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mDocumentControlReceiver.unRegister(this);
    }

    /**
     * On document change the intent params are adjusted
     *
     * @param document   document to show new content for.
     * @param pageNumber pageNumber to load on start.
     */
    @Override
    public void onDocumentChange(Document document, int pageNumber) {
        // getExtras returns a copy of the intent's bundle, so the changed bundle has to be written
        // back with putExtras.
        Bundle extras = getIntent().getExtras();
        extras.putParcelable("DOCUMENT_KEY",document);
        getIntent().putExtras(extras);
        mMenuItemHandler.changeParams(extras);
        openDocument(document);
        // The page is set after openDocument; for an equal document openDocument returns early, so
        // only the page changes.
        mFragment.setPage(pageNumber);
    }

    @Override
    protected void onStart() {
        super.onStart();
        BaseActivityLifeCycleReceiver.notifyChange(this,1);
    }

    @Override
    protected void onStop() {
        super.onStop();
        BaseActivityLifeCycleReceiver.notifyChange(this,2);
    }

    @Override
    public void onLastPage() {
        // The handler comes from the intent extras and may be absent.
        if (mOnLastPageHandler != null) {
            mOnLastPageHandler.onLastPage(this);
        }
    }

    @Override
    public void otherPage() {
        if (mOnLastPageHandler != null) {
            mOnLastPageHandler.otherPage(this);
        }
    }
}
