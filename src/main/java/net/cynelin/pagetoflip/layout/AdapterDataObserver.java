package net.cynelin.pagetoflip.layout;

import android.database.DataSetObserver;

/**
 * Forwards DataSetObserver callbacks to a listener, so classes with another superclass can observe
 * an adapter. The listener must not be null.
 */
public class AdapterDataObserver extends DataSetObserver {

	final AdapterListener listener;
	
	/**
	 * Informed whenever the data of the observed adapter changes or gets invalidated.
	 */
	public static interface AdapterListener {
		public void onChanged();
		public void onInvalidated();
	}
	
	public AdapterDataObserver(AdapterListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onChanged() {
		super.onChanged();
		listener.onChanged();
	}

	@Override
	public void onInvalidated() {
		super.onInvalidated();
		listener.onInvalidated();
	}
}
