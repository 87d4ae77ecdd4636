/*
 * Carries the previewed Document through a parcel and, at the preview's last page, asks in a
 * dialog whether to buy it. Buying relaunches the app's launcher activity with the purchase action
 * and the document, then finishes the reader. Cancel only closes the dialog, and leaving the last
 * page does nothing.
 */
package net.cynelin.pagetoflip;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;

import net.cynelin.pagetoflip.content.Document;

/**
 * Ends a preview: at its last page the reader offers to buy the document. Buying goes back to the
 * browser, which starts the purchase (CategoryBrowser.ACTION_START_PURCHASE).
 */
public class OnPreviewEndHandler implements OnLastPageHandler {
    private final Document mDocument;

    public OnPreviewEndHandler(Document document) {
        mDocument = document;
    }

    public static final Creator<OnPreviewEndHandler> CREATOR = new Creator<OnPreviewEndHandler>() {
        @Override
        public OnPreviewEndHandler createFromParcel(Parcel source) {
            // Reads back just what writeToParcel wrote: the one Document and nothing else.
            return new OnPreviewEndHandler(new Document(source));
        }

        @Override
        public OnPreviewEndHandler[] newArray(int size) {
            return new OnPreviewEndHandler[size];
        }
    };

    @Override
    public void onLastPage(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.purchase_dialog_viewer_title)
                .setMessage(mDocument.getTitle())
                .setPositiveButton(R.string.purchase_dialog_buy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The launcher activity, the browser, starts the purchase on this action.
                        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
                        intent.setAction("ACTION_START_PURCHASE");
                        intent.putExtra("DOCUMENT_KEY", mDocument);
                        // With this flag an instance of the launcher already in the task gets the
                        // intent, and the activities above it close, instead of a new one stacking
                        // over the reader.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                })
                .setNegativeButton(R.string.common_cancel, null)
                .show();
    }

    /**
     * Nothing to undo here, since the dialog is the only effect of reaching the end.
     */
    @Override
    public void otherPage(Activity activity) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this in step with CREATOR, which reads one Document from the parcel.
        mDocument.writeToParcel(dest, flags);
    }
}
