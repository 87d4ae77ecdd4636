package net.cynelin.pagecurl;

import android.graphics.Rect;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * One pending load: a page, and the part of it for a zoomed tile (null for the whole page). Equal
 * ids name the same load, so a new id removes the entry that an equal one added.
 */
public class MultiProgressbarId {
    final int pageNumber;
    final Rect part;

    public MultiProgressbarId(int pageNumber, Rect part) {
        this.pageNumber = pageNumber;
        this.part = part;
    }

    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;
        if (obj instanceof MultiProgressbarId) {
            MultiProgressbarId other = (MultiProgressbarId) obj;
            isEqual = new EqualsBuilder().append(pageNumber, other.pageNumber).append(part, other.part).isEquals();
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(pageNumber).append(part).toHashCode();
    }
}
