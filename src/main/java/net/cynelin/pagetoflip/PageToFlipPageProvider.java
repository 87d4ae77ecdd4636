package net.cynelin.pagetoflip;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.URLUtil;

import net.cynelin.pagecurl.AbstractBasicPageProvider;
import net.cynelin.pagecurl.AbstractBitmapLoader;
import net.cynelin.pagecurl.AbstractOverlay;
import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.crypt.CryptUtils;

/**
 * The pages of a document whose XML is loaded: its PDF pages through the bitmap loader, its tabs'
 * page ids, and an overlay with its pages' hotspots that reports page views and hotspot taps to
 * the tracking listener when the document allows tracking.
 */
public class PageToFlipPageProvider extends AbstractBasicPageProvider {
    private final Document mDocument;
    private final String mPath;
    private final byte[] mPassBytes;
    private final AbstractPageToFlipBitmapLoader mBitmapLoader;
    private final PageToFlipOverlay mOverlay;
    private boolean mErrorShown;

    public PageToFlipPageProvider(Activity activity, Document document, RequestRendererListener listener,
                                  TrackingListener trackingListener) {
        super(listener);
        mDocument = document;
        mPath = document.getBaseUri(activity);
        mPassBytes = CryptUtils.getDocumentPassBytes(activity, document);
        mBitmapLoader = AbstractPageToFlipBitmapLoader.createBitmapLoader(activity, document, this);
        mOverlay = new PageToFlipOverlay(activity, document, this,
                document.isTrackingEnabled() ? trackingListener : null);
    }

    @Override
    public int getImageCount() {
        return mDocument.getPageCount();
    }

    @Override
    public int getWidth() {
        return mDocument.getWidth();
    }

    @Override
    public int getHeight() {
        return mDocument.getHeight();
    }

    @Override
    public AbstractBitmapLoader getBitmapLoader() {
        return mBitmapLoader;
    }

    @Override
    public AbstractOverlay getOverlay() {
        return mOverlay;
    }

    /**
     * Says once why the document cannot be shown, then closes the reader.
     */
    @Override
    public void resolveError(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mErrorShown) {
                    return;
                }
                mErrorShown = true;
                int message = mPassBytes != null ? R.string.viewer_decryption_error
                        : URLUtil.isNetworkUrl(mPath) ? R.string.viewer_online_error : R.string.viewer_offline_error;
                new AlertDialog.Builder(activity).setMessage(message).setCancelable(false)
                        .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.finish();
                            }
                        }).show();
            }
        });
    }

    /**
     * The document's XML is loaded, so the provider is ready at once.
     */
    @Override
    public void setOnLoadFinishedListener(OnLoadFinishedListener listener) {
        listener.onLoadFinished(this);
    }

    @Override
    public int findPageNumberForId(long id) {
        return mDocument.findPageNumberForId(id);
    }

    /**
     * The document's folder or web address, which its files' paths are relative to.
     */
    public String getPath() {
        return mPath;
    }

    public byte[] getPassBytes() {
        return mPassBytes;
    }
}
