/*
 * Shows a splash screen while a document is generated from the URI the activity was launched with,
 * then opens the result or reports the failure. onCreate queues a DocumentGenerationTask and
 * registers the activity as a listener; the queue calls onSuccess or onError, and each callback
 * acts only when the reported source URI equals the stored mUri. The URI survives recreation
 * through the saved state, so a recreated activity still matches the task queued before.
 */
package net.cynelin.pagetoflip.generation;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import net.cynelin.pagecurl.ActivityProvider;
import net.cynelin.pagetoflip.R;
import net.cynelin.pagetoflip.clickhandlers.DialogFragmentStarter;
import net.cynelin.pagetoflip.clickhandlers.OnDocumentDownloadClickHandler;
import net.cynelin.pagetoflip.clickhandlers.OnDocumentOpenClickHandler;
import net.cynelin.pagetoflip.clickhandlers.OnDocumentPurchaseClickHandler;
import net.cynelin.pagetoflip.content.Document;

public class DocumentGeneratorActivity extends FragmentActivity implements DocumentGenerationQueue.OnGenerationResultListener, DialogFragmentStarter, ActivityProvider {

    private String mUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.p2f_splash);

        final Intent intent = getIntent();

        // Registering before queueing puts the listener in place before the task can report.
        DocumentGenerationQueue.getInstance().addListener(this);
        // The task is queued only on first creation; after recreation the earlier task's result is
        // still the one awaited.
        if (savedInstanceState == null) {
            if (null != intent) {
                mUri = intent.getDataString();
                DocumentGenerationQueue.getInstance().add(new DocumentGenerationTask(this, mUri), getApplicationContext());
            }
        } else {
            mUri = savedInstanceState.getString("uri");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the listener keeps the queue from calling back into a destroyed activity.
        DocumentGenerationQueue.getInstance().removeListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("uri", mUri);
    }

    @Override
    public boolean onSuccess(String sourceUri, long documentId) {
        // If the launching intent was null, mUri stays null and no result ever matches.
        if (sourceUri.equals(mUri)) {
            final Document document = Document.get(getApplicationContext(), documentId);

            final OnDocumentPurchaseClickHandler onPurchaseClickHandler = new OnDocumentPurchaseClickHandler(this, this, document);

            final OnDocumentDownloadClickHandler onDownloadClickHandler = new OnDocumentDownloadClickHandler(this, this, document);

            final OnDocumentOpenClickHandler openClickHandler = new OnDocumentOpenClickHandler(this, document, this, onPurchaseClickHandler, onDownloadClickHandler, this, 0);
            // Builds the open handler with purchase and download handlers for the new document and
            // fires it directly with a null view.
            openClickHandler.onClick(null);

            final Intent data = new Intent();
            data.putExtra("Source Uri", sourceUri);
            data.putExtra("Document ID", documentId);

            setResult(RESULT_OK, data);

            // Zero transitions on both sides of finish suppress the closing animation.
            overridePendingTransition(0, 0);
            finish();
            overridePendingTransition(0, 0);

            return true;
        }
        return false;
    }

    @Override
    public boolean onError(String sourceUri, Throwable e) {
        if (sourceUri.equals(mUri)) {
            Log.e("onError", "mUri: " + mUri, e);

            final Intent data = new Intent();
            data.putExtra("Source Uri", sourceUri);
            data.putExtra("Throwable", e);

            // The cancel result is set first, then ImportErrorDialogFragment receives the result
            // intent under "data"; the activity stays open behind the dialog.
            setResult(RESULT_CANCELED, data);

            final Bundle args = new Bundle();
            args.putParcelable("data", data);
            final ImportErrorDialogFragment dialog = (ImportErrorDialogFragment) ImportErrorDialogFragment.instantiate(this, ImportErrorDialogFragment.class.getName(), args);
            showDialogFragment(dialog, "ImportErrorDialogFragment");
            return true;
        }
        return false;
    }

    @Override
    public void showDialogFragment(DialogFragment dialog, String tag) {
        dialog.show(getSupportFragmentManager(), tag);
    }

    @Override
    public FragmentActivity getActivity() {
        return this;
    }
}
