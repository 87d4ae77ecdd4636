/*
 * Chooses a PDF backend at run time: it tries the Mobi-based implementation first and the MuPDF
 * one second. Each attempt catches any Throwable, including class-loading errors when a backend is
 * absent from the build. findBitmapProvider and importPdf throw IllegalArgumentException when both
 * attempts fail, while initPdfWrapper ignores failure.
 */
package net.cynelin.pagetoflip;

import android.app.Activity;
import android.content.Context;

import java.io.File;

import net.cynelin.mupdf.MuPDFCoreWrapper;
import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.global.BitmapProviderInterface;
import net.cynelin.pagetoflip.mobi.BitmapProvider;
import net.cynelin.pagetoflip.mobi.MobiWrapper;

public class PdfWrapperUtils {
    public static BitmapProviderInterface findBitmapProvider(
            Activity context,
            Document document) {
        // Any failure here, not only a missing class, falls through to the MuPDF provider.
        try {
            return new BitmapProvider(context, document);
        } catch (Throwable t) {
        }

        try {
            return new net.cynelin.pagetoflip.mupdf.BitmapProvider(context, document);
        } catch (Throwable t) {
        }

        throw new IllegalArgumentException("no BitmapProvider found");
    }

    public static void initPdfWrapper(Activity context) {
        try {
            MobiWrapper.init(context);
        } catch (Throwable t) {
        }
    }

    public static void importPdf(Context context, String targetPdfUri, File destinationFile, OnPdfToXmlParseListener pdfToXmlParseListener, PdfImportCallback pdfImportCallback) {
        try {
            // The early return means a request is queued on at most one backend. The two request
            // constructors take their arguments in different orders: uri then file here, and
            // context, file, uri for MuPDF.
            MobiWrapper.addRequest(new MobiPdfToXmlParseRequest(targetPdfUri, destinationFile, pdfToXmlParseListener, pdfImportCallback));
            return;
        } catch (Throwable ignored) {
        }

        try {
            MuPDFCoreWrapper.addRequest(new MuPdfToXmlParseRequest(context, destinationFile, targetPdfUri, pdfToXmlParseListener, pdfImportCallback));
            return;
        } catch (Throwable ignored) {
        }
        throw new IllegalArgumentException("no PdfWrapper found");
    }
}
