package net.cynelin.pagetoflip;

/**
 * The import a pdf parse works for: handed through the parse, untouched, to its listener.
 */
public interface PdfImportCallback {
}
