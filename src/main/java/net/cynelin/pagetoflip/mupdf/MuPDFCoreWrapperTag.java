package net.cynelin.pagetoflip.mupdf;

import net.cynelin.pagetoflip.global.OnBitmapProviderListener;

/**
 * Simple data object to transfer tag and listener together
 *
 */
class MuPDFCoreWrapperTag {
    /**
     * Final fields, so each instance carries exactly one request's listener and tag.
     */
    final OnBitmapProviderListener listener;
    final Object tag;

    MuPDFCoreWrapperTag(OnBitmapProviderListener listener, Object tag) {
        this.listener = listener;
        this.tag = tag;
    }
}
