package net.cynelin.pagetoflip.content;

import android.annotation.TargetApi;
import android.content.AsyncTaskLoader;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public abstract class ItemLoader<T extends Item> extends AsyncTaskLoader<ItemList>{

	final Loader<ItemList>.ForceLoadContentObserver mObserver = new Loader.ForceLoadContentObserver();
	
    Uri mUri;
    String[] mProjection;
    String mSelection;
    String[] mSelectionArgs;
    String mSortOrder;
    
    ItemList mList;

    @Override
    public ItemList loadInBackground() {
    	ItemList itemList = null;
    	ContentResolver resolver = getContext().getContentResolver();
		// Query and create
		Cursor cursor = resolver.query(mUri, mProjection, mSelection,
				mSelectionArgs, mSortOrder);
		// Register observer for changes; each load drops the earlier registration first
		Uri baseUri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(getContext().getPackageName() + ".documents")
				.build();
		resolver.unregisterContentObserver(mObserver);
		resolver.registerContentObserver(baseUri, true, mObserver);
		// If the cursor is null (error), no list is created
		if (cursor != null) {
			// Forces the query to run before the cursor is read
			cursor.getCount();
			itemList = createArrayListFromCursor(cursor);
			cursor.close();
		}
    	return itemList;
    }

    protected abstract ItemList createArrayListFromCursor(Cursor cursor);

    @Override 
    public void deliverResult(ItemList list) {
        if (isReset()) {
            // An async query came in while the loader is reset
            return;
        }
        if (mList == null)
        	mList = list;
        else if (list != null)
        	mList.newData(list);
        if (isStarted())
            super.deliverResult(mList);
    }


    public ItemLoader(Context context, Uri uri, String selection, String[] selectionArgs, String sortOrder){
    	super(context);
    	mUri = uri;
    	mProjection = createProjection();
    	mSelection = selection;
    	mSelectionArgs = selectionArgs;
    	mSortOrder = sortOrder;
    }
    
    protected abstract String[] createProjection();

    /**
     * Starts an asynchronous load of the item list data. When the result is ready the callbacks
     * will be called on the UI thread. If a previous load has been completed and is still valid
     * the result may be passed to the callbacks immediately.
     * <p/>
     * Must be called from the UI thread
     */
    @Override 
    protected void onStartLoading() {
        if (mList != null) {
            deliverResult(mList);
        }
        if (takeContentChanged() || mList == null) {
            forceLoad();
        }
    }

    /**
     * Must be called from the UI thread
     */
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.   
    	try{
        cancelLoad();
    	} catch (Throwable e){
    		// ignored
    	}
    }

    @Override 
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        mList = null;

        ContentResolver resolver = getContext().getContentResolver();
        resolver.unregisterContentObserver(mObserver);
    }
}
