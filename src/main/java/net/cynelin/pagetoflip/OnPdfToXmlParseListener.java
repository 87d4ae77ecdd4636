package net.cynelin.pagetoflip;

import net.cynelin.pagetoflip.content.xml.Data;
import net.cynelin.pagetoflip.content.xml.SearchPages;

/**
 * Hears how a pdf import's parse went: the cover, the pages and their text, or an error.
 */
public interface OnPdfToXmlParseListener {

    /**
     * searchPages is null when the engine reads no text.
     */
    void onPdfToXmlParseSuccess(String coverUri, SearchPages searchPages, Data data, PdfImportCallback pdfImportCallback);

    void onPdfToXmlParseError(Throwable t, PdfImportCallback pdfImportCallback);
}
