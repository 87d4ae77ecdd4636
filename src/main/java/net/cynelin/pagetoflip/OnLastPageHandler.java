package net.cynelin.pagetoflip;

import android.app.Activity;

/**
 * Told by the reader when it reaches the last page of a document and when it leaves it again. It
 * travels in the reader's intent.
 */
public interface OnLastPageHandler extends android.os.Parcelable {
    void onLastPage(Activity activity);

    void otherPage(Activity activity);
}
