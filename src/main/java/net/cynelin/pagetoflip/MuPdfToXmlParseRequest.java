/*
 * Chains a byte-loading request for targetFolder/relativeTargetPdfUri with a
 * MuPdfToXmlParseCoreRequest that parses those bytes. Its id is the hash of that full path, the
 * same id the Mobi request computes.
 */
package net.cynelin.pagetoflip;

import android.content.Context;

import java.io.File;

import net.cynelin.mupdf.PdfFileToBytesRequest;
import net.cynelin.mupdf.PdfRequest;

public class MuPdfToXmlParseRequest extends PdfRequest {

	public MuPdfToXmlParseRequest(Context context, File targetFolder, String relativeTargetPdfUri, OnPdfToXmlParseListener listener, PdfImportCallback pdfImportCallback) {
		super((targetFolder + "/" + relativeTargetPdfUri).hashCode(),
				new PdfFileToBytesRequest(context, targetFolder + "/" + relativeTargetPdfUri),
				new MuPdfToXmlParseCoreRequest(relativeTargetPdfUri, targetFolder, listener, pdfImportCallback));
	}

}
