/*
 * Reads one page's width and height from the core and passes them, with the tag, to the listener.
 * It is never similar to another request, so merge is never needed, and equality and hash cover
 * the page number, listener and tag.
 */
package net.cynelin.mupdf;

import android.graphics.PointF;

import com.artifex.mupdfdemo.MuPDFCore;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class PageSizeRequest extends AbstractCoreRequest {

    public interface OnPageSizeListener {
        void onPageSize(float width, float height, Object tag);
    }

    private final int mPageNumber;
    private final OnPageSizeListener mListener;
    private final Object mTag;

    public PageSizeRequest(int pageNumber, OnPageSizeListener listener, Object tag) {
        mPageNumber = pageNumber;
        mListener = listener;
        mTag = tag;
    }

    @Override
    protected void useCore(MuPDFCore core) {
        // The core returns the size as a point, with x as width and y as height, which are split
        // into the callback's two floats.
        PointF size = core.getPageSize(mPageNumber);
        mListener.onPageSize(size.x, size.y, mTag);
    }

    @Override
    protected void merge(AbstractCoreRequest similarRequest) {
    }

    @Override
    protected boolean similar(AbstractCoreRequest similarRequest) {
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        boolean equals = false;
        if (obj instanceof PageSizeRequest) {
            PageSizeRequest psr = (PageSizeRequest) obj;
            // The same listener and tag for a different page give a different request.
            equals = mPageNumber == psr.mPageNumber
                    && ObjectUtils.equals(mListener, psr.mListener)
                    && ObjectUtils.equals(mTag, psr.mTag);
        }
        return equals;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(mPageNumber)
                .append(mListener)
                .append(mTag).toHashCode();
    }

}
