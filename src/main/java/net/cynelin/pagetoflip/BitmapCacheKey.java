/*
 * Cache key naming a page bitmap by index and pixel width and height; keys are equal only when all
 * three match, so a page cached at one size misses at another. isCloserThan compares distances to
 * a given page index, and getSize reports twelve bytes, four per int field, for cache accounting.
 */
package net.cynelin.pagetoflip;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class BitmapCacheKey {
    final int index;
    final int width;
    final int height;

    public BitmapCacheKey(int index, int width, int height) {
        super();
        this.index = index;
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;
        if (obj != null && obj instanceof BitmapCacheKey) {
            BitmapCacheKey other = (BitmapCacheKey) obj;
            isEqual = new EqualsBuilder().append(this.index, other.index)
                    .append(this.width, other.width).append(this.height, other.height).isEquals();
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(getClass().getSimpleName()).append(this.index)
                .append(this.width).append(this.height).toHashCode();
    }

    public boolean isCloserThan(int elementNumber, BitmapCacheKey other) {
        // The comparison is strict, so a tie returns false.
        return Math.abs(elementNumber - index) < Math.abs(elementNumber - other.index);
    }

    public int getSize() {
        return 4 * 3;
    }
}
