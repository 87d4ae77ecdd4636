/*
 * Turns an opened PDF Document into a Data record for the listener. For each page it stores the
 * index and original size, writes a thumbnail PNG, and tries the cover until one is written. A
 * failure on a page goes to onPdfToXmlParseError, but the loop goes on. The listener can therefore
 * get errors and still one onPdfToXmlParseSuccess, which carries every page and no search pages.
 */
package net.cynelin.pagetoflip;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.webkit.URLUtil;

import com.radaee.pdf.Document;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import net.cynelin.pagetoflip.content.xml.Data;
import net.cynelin.pagetoflip.content.xml.Page;
import net.cynelin.pagetoflip.mobi.PdfRequest;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Renders each page to a 120-pixel-high PNG thumbnail in targetFolder/img, renders one
 * 512-pixel-high cover from the first page whose cover is written, and hands the page list to
 * the listener.
 */
public class MobiPdfToXmlParseRequest extends PdfRequest {
	private final String mRelativeTargetPdfUri;
	private final File mTargetFolder;
	private final OnPdfToXmlParseListener mListener;
	private final PdfImportCallback mPdfImportCallback;

	public MobiPdfToXmlParseRequest(String relativeTargetPdfUri, File targetFolder, OnPdfToXmlParseListener listener, PdfImportCallback pdfImportCallback) {
		// The request id is the hash of the full path targetFolder/relativeTargetPdfUri, so two
		// requests for the same file share an id whatever their listeners; equals and hashCode
		// below also weigh the listener and callback.
		super((targetFolder + "/" + relativeTargetPdfUri).hashCode(), targetFolder + "/" + relativeTargetPdfUri, null);
		mRelativeTargetPdfUri = relativeTargetPdfUri;
		mTargetFolder = targetFolder;
		mListener = listener;
		mPdfImportCallback = pdfImportCallback;
	}

	protected void doInBackground(Document pdfDocument) {
		String cover = null;
		Data p = new Data();
		// The stored PDF URI and the thumbnail paths set below are relative to mTargetFolder; only
		// the cover is passed on as a full path.
		p.setFullPdfUri(mRelativeTargetPdfUri);

		ArrayList<Page> pp = new ArrayList<>();
		int pageCount = pdfDocument.GetPageCount();

		File imgFolder = new File(mTargetFolder + "/img");
		// The result of mkdirs is not checked; if the folder is missing, the FileOutputStream
		// below throws inside the try and that page is reported as an error.
		imgFolder.mkdirs();
		for (int i = 0; i < pageCount; i++) {
			Page pi = new Page();
			pi.id = i;
			PointF pointF = new PointF(pdfDocument.GetPageWidth(i), pdfDocument.GetPageHeight(i));
			pi.org_width = pointF.x;
			pi.org_height = pointF.y;

			Bitmap backBufferBitmap = null;
			Bitmap backBufferCoverBitmap = null;
			FileOutputStream fileOutputStream = null;
			FileOutputStream fileOutputStreamCover = null;
			try {
				int height = 120;
				// Width keeps the page's aspect ratio at the fixed height and is truncated: a 595
				// x 842 page gives 595 * 120 / 842 = 84.8, so 84 pixels.
				int width = (int) (pointF.x * height / pointF.y);
				backBufferBitmap = pdfDocument.drawPage(i, width, height, 0, 0, width, height);
				String filename = imgFolder + "/" + i + ".png";
				fileOutputStream = new FileOutputStream(filename);
				backBufferBitmap.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
				// Set only after compress returns, so a page whose render or file open fails is
				// still listed but has no thumbnail.
				pi.thumbnail = "img/" + i + ".png";

				// create cover
				if (cover == null) {
					// The cover is only made while cover is still null. The name is assigned
					// after the 512-pixel render is written, so if that render fails, the next
					// page tries again.
					String coverFilename = imgFolder + "/cover.png";

					height = 512;
					width = (int) (pointF.x * height / pointF.y);
					backBufferCoverBitmap = pdfDocument.drawPage(i, width, height, 0, 0, width, height);
					fileOutputStreamCover = new FileOutputStream(coverFilename);
					backBufferCoverBitmap.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStreamCover);

					if (URLUtil.isValidUrl(coverFilename)) {
						cover = coverFilename;
					} else {
						cover = "file://" + coverFilename;
					}
				}
			} catch (Throwable t) {
				mListener.onPdfToXmlParseError(t, mPdfImportCallback);
			} finally {
				if (backBufferBitmap != null) {
					backBufferBitmap.recycle();
				}

				if (backBufferCoverBitmap != null) {
					backBufferCoverBitmap.recycle();
				}

				if (fileOutputStream != null) {
					try {
						fileOutputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				if (fileOutputStreamCover != null) {
					try {
						fileOutputStreamCover.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			pp.add(pi);
		}
		p.setPages(pp);
		// cover is still null here if no page's cover was written; the search-page argument is
		// always null for this request.
		mListener.onPdfToXmlParseSuccess(cover, null, p, mPdfImportCallback);
	}

	/**
	 * Always true for this type, which works on the opened Document handed to doInBackground.
	 */
	public boolean needsPDFDocument() {
		return true;
	}

	@Override
	public boolean equals(Object obj) {
		boolean res = false;
		// Equal only when both path parts, the listener and the callback all match, compared
		// null-safely; hashCode hashes the same four fields, so the two agree.
		if (obj instanceof MobiPdfToXmlParseRequest) {
			MobiPdfToXmlParseRequest o = (MobiPdfToXmlParseRequest) obj;
			res = ObjectUtils.equals(mRelativeTargetPdfUri, o.mRelativeTargetPdfUri) && ObjectUtils.equals(mTargetFolder, o.mTargetFolder) && ObjectUtils.equals(mListener, o.mListener) && ObjectUtils.equals(mPdfImportCallback, o.mPdfImportCallback);
		}
		return res;
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(mRelativeTargetPdfUri).append(mTargetFolder).append(mListener).append(mPdfImportCallback).build();
	}
}
