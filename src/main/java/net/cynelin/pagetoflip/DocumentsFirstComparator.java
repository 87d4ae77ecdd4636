/*
 * Sorts browser items in two bands, with every Document ahead of every other item, then orders
 * each band by sort key.
 */
package net.cynelin.pagetoflip;

import java.util.Comparator;

import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.content.Item;

/**
 * Orders the browser's items: issues before categories, each by sort key.
 */
public class DocumentsFirstComparator implements Comparator<Item> {

    @Override
    public int compare(Item lhs, Item rhs) {
        boolean lhsDocument = lhs instanceof Document;
        if (lhsDocument != rhs instanceof Document) {
            return lhsDocument ? -1 : 1;
        }
        // For example, keys 2 and 5 give -1, so the first item goes ahead.
        return lhs.getSortKey() < rhs.getSortKey() ? -1 : (lhs.getSortKey() == rhs.getSortKey() ? 0 : 1);
    }
}
