/*
 * Base for page-curl bitmap loaders that draw a Document's pages, with a factory that picks the
 * concrete loader. Each instance looks up its bitmap provider once in the constructor and releases
 * it in onDestroy, so onDestroy must be the last call.
 */
package net.cynelin.pagetoflip;

import android.app.Activity;
import android.os.Build;

import net.cynelin.pagecurl.AbstractBitmapLoader;
import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.global.BitmapProviderInterface;
import net.cynelin.pagetoflip.global.OnBitmapProviderListener;

public abstract class AbstractPageToFlipBitmapLoader extends AbstractBitmapLoader implements
        OnBitmapProviderListener {

    public static AbstractPageToFlipBitmapLoader createBitmapLoader(Activity activity, Document document, OnLoadBitmapListener onLoadBitmapListener) {

        // API levels below 15 get NoCacheBitmapLoader; 15 and above get CacheBitmapLoader.
        if (Build.VERSION.SDK_INT < 15)
            return new NoCacheBitmapLoader(activity, document, onLoadBitmapListener);
        else
            return new CacheBitmapLoader(activity, document, onLoadBitmapListener);
    }

    protected final Document mDocument;

    protected final BitmapProviderInterface mBitmapProvider;

    protected AbstractPageToFlipBitmapLoader(Activity activity, Document document,
            OnLoadBitmapListener onLoadBitmapListener) {
        // The superclass receives the application context rather than the activity; the activity
        // is used only for the provider lookup below.
        super(activity.getApplicationContext(), onLoadBitmapListener);
        mDocument = document;
        mBitmapProvider = PdfWrapperUtils.findBitmapProvider(activity, document);
    }

    @Override
    public void onDestroy() {
        mBitmapProvider.onDestroy();
    }
}
