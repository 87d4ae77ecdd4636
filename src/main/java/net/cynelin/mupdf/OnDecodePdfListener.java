package net.cynelin.mupdf;

/**
 * Receives the bytes of a pdf; null when they could not be had.
 */
public interface OnDecodePdfListener {
    void onDecodePdf(byte[] pdfBytes);
}
