/*
 * Asks the core for the document's page count and hands it, with the caller's tag, to the
 * listener. A request is never similar to another and merging does nothing, so each one runs on
 * its own; equality by listener and tag lets equal requests be recognised.
 */
package net.cynelin.mupdf;

import com.artifex.mupdfdemo.MuPDFCore;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class PageCountRequest extends AbstractCoreRequest {

    public interface OnPageCountListener {
        void onPageCount(int pageCount, Object tag);
    }

    private final OnPageCountListener mListener;
    private final Object mTag;

    public PageCountRequest(OnPageCountListener listener, Object tag) {
        mListener = listener;
        mTag = tag;
    }

    @Override
    protected void useCore(MuPDFCore core) {
        // With no listener the page count is not even read from the core.
        if (mListener != null)
            mListener.onPageCount(core.countPages(), mTag);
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
        if (obj instanceof PageCountRequest) {
            PageCountRequest pcr = (PageCountRequest) obj;
            // Two requests are equal when their listeners and tags are equal, with two nulls
            // counting as equal.
            equals = ObjectUtils.equals(mListener, pcr.mListener)
                    && ObjectUtils.equals(mTag, pcr.mTag);
        }
        return equals;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(mListener)
                .append(mTag).toHashCode();
    }

}
