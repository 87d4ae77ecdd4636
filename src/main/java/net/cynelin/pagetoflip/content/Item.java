/*
 * Holds the seven columns shared by category and document rows and lets subclasses be built from a
 * cursor, a Bundle or a Parcel. toBundle is the one serialized form: writeToParcel writes it, the
 * Parcel constructor reads it back, and toString prints it. fromBundle compares toString before
 * and after loading new values and calls the change listener only if they differ.
 */
package net.cynelin.pagetoflip.content;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.List;

public abstract class Item implements Parcelable{
	public interface OnDataChangeListener{
		public void onDataChange();
	}

	long mId;
	String mTitle;
	String mDescription;
	String mLogoUrl;
	int mSortKey;
	int mParentId;
	String mLanguage;
	OnDataChangeListener mOnDataChangeListener; 
	
    /**
     * Indices come from the position of each column in getProjection, not from the cursor's own
     * column names, so the cursor must have been queried with that projection first; _id is read
     * from index 0 and language from index 6.
     */
    Item(Cursor cursor){
    	List<String> asList = Arrays.asList(getProjection());
		int index_id = asList.indexOf(DocumentsProvider.KEY_ID);
		int index_title = asList.indexOf(DocumentsProvider.KEY_TITLE);
		int index_description = asList.indexOf(DocumentsProvider.KEY_DESCRIPTION);
		int index_logo_url = asList.indexOf(DocumentsProvider.KEY_LOGO);
		int index_sort_key = asList.indexOf(DocumentsProvider.KEY_SORT_KEY);
		int index_parent_id = asList.indexOf(DocumentsProvider.KEY_CATEGORY_ID);
		int index_language = asList.indexOf(DocumentsProvider.KEY_LANGUAGE);
		
		mId = cursor.getLong(index_id);
		
		mTitle = cursor.getString(index_title);
		mDescription = cursor.getString(index_description);
		
		mLogoUrl = cursor.getString(index_logo_url);
		
		mSortKey = cursor.getInt(index_sort_key);
		
		mParentId = cursor.getInt(index_parent_id);
		mLanguage = cursor.getString(index_language);
    }
    
    /**
     * The parcel carries a single Bundle, as written by writeToParcel.
     */
    Item(Parcel source){
		this(source.readBundle());
	}
    
	
	/**
	 * No listener is set yet at construction, so loading here never notifies.
	 */
	Item(Bundle bundle){
		fromBundle(bundle);
	}
    
	public long getId(){
		return mId;
	}
	
	public String getTitle(){
		return mTitle;
	}

	public String getDescription(){
		return mDescription;
	}
	
	public String getLanguage(){
		return mLanguage;
	}
	
	public String getLogoUrl() {
		return mLogoUrl;
	}
	
	public int getSortKey(){
		return mSortKey;
	}

	public int getParentId(){
		return mParentId;
	}
	
	
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeBundle(toBundle());
	}
	
	public Bundle toBundle(){
		Bundle bundle = new Bundle();
		bundle.putLong(DocumentsProvider.KEY_ID, mId);
		bundle.putString(DocumentsProvider.KEY_TITLE, mTitle);
		bundle.putString(DocumentsProvider.KEY_DESCRIPTION, mDescription);
		bundle.putString(DocumentsProvider.KEY_LOGO, mLogoUrl);
		bundle.putInt(DocumentsProvider.KEY_SORT_KEY, mSortKey);
		bundle.putInt(DocumentsProvider.KEY_CATEGORY_ID, mParentId);
		bundle.putString(DocumentsProvider.KEY_LANGUAGE, mLanguage);
		return bundle;
	}
	
	@Override
	public String toString(){
		return "" + toBundle();
	}
	
	/**
	 * The order of this array fixes the column indices the cursor constructor reads.
	 */
	private static final String[] projection = {DocumentsProvider.KEY_ID,DocumentsProvider.KEY_TITLE, DocumentsProvider.KEY_DESCRIPTION,
			DocumentsProvider.KEY_LOGO, DocumentsProvider.KEY_SORT_KEY,  DocumentsProvider.KEY_CATEGORY_ID, DocumentsProvider.KEY_LANGUAGE};
	public static String[] getProjection() {
		return projection;
	}

	/**
	 * Keys missing from the bundle load as 0 for numbers and null for strings, which counts as a
	 * change if the old values differed.
	 */
	public void fromBundle(Bundle bundle) {
		String current = toString();
		fromBundleWithoutNotify(bundle);
		if (mOnDataChangeListener != null && !current.equals(toString()))
			mOnDataChangeListener.onDataChange();
	}
	
	public void fromBundleWithoutNotify(Bundle bundle){
		mId = bundle.getLong(DocumentsProvider.KEY_ID);
		mTitle = bundle.getString(DocumentsProvider.KEY_TITLE);
		mDescription = bundle.getString(DocumentsProvider.KEY_DESCRIPTION);
		mLogoUrl = bundle.getString(DocumentsProvider.KEY_LOGO);
		mSortKey = bundle.getInt(DocumentsProvider.KEY_SORT_KEY);
		mParentId = bundle.getInt(DocumentsProvider.KEY_CATEGORY_ID);
		mLanguage = bundle.getString(DocumentsProvider.KEY_LANGUAGE);
	}

	public void setOnDataChangeListener(Item.OnDataChangeListener onDataChangeListener){
		mOnDataChangeListener = onDataChangeListener;
	}
}
