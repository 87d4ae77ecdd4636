/*
 * Keeps items so that add and addAll merge an item equal to one already present into that element
 * instead of appending it. newData syncs the list to a fresh result: it drops items absent from
 * it, merges or appends the rest, and notifies the listener once if anything was removed or
 * appended.
 */
package net.cynelin.pagetoflip.content;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ItemList extends ArrayList<Item> {
	/**
	 * If an equal Item is already in the list, its data is overwritten instead,
	 * so the element is not duplicated when changed.
	 */
	@Override
	public boolean add(Item item) {
		boolean ret = true;
		if (!super.contains(item))
			super.add(item);
		else {
			ret = false;
			Item existing = get(indexOf(item));
			// Merging returns false, so a changed existing item is reported by its own listener
			// through fromBundle rather than by the list's listener.
			existing.fromBundle(item.toBundle());
		}
		return ret;
	}
	
	public synchronized boolean newData(final ItemList newData){
		boolean ret = false;
		Iterator<Item> it = iterator();
		while (it.hasNext()) {
			Item item = it.next();
			// Presence is decided by the items' equals, the same test add uses when merging.
			if (!newData.contains(item)) {
				it.remove();
				ret = true;
			}
		}
		if (addAll(newData))
			ret = true;
		if (ret && listener != null)
			listener.onDataChange();
		return ret;
	}
	
	@Override
	public boolean addAll(Collection<? extends Item> collection) {
		boolean ret = false;
		Iterator<? extends Item> it = collection.iterator();
		while (it.hasNext()) {
			Item next = it.next();
			if (add(next))
				ret = true;
		}
		return ret;
	}
	
	Item.OnDataChangeListener listener;

	public void setListener(Item.OnDataChangeListener listener) {
		this.listener = listener;
	}
}
