/*
 * Runs the MuPDF import from an opened MuPDFCore. It writes a 120-pixel-high thumbnail per page
 * into targetFolder/img and collects each page's words into a SearchPage. It renders cover.png at
 * 512 pixels high from the first page where that succeeds. A null core or a password-protected
 * file ends with one error callback and no success. Per-page failures are reported and skipped,
 * and onPdfToXmlParseSuccess then gets the cover, the search pages and the page list together.
 */
package net.cynelin.pagetoflip;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.webkit.URLUtil;

import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdfdemo.TextWord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import net.cynelin.mupdf.AbstractCoreRequest;
import net.cynelin.pagetoflip.content.xml.Data;
import net.cynelin.pagetoflip.content.xml.Page;
import net.cynelin.pagetoflip.content.xml.SearchPage;
import net.cynelin.pagetoflip.content.xml.SearchPages;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class MuPdfToXmlParseCoreRequest extends AbstractCoreRequest {
	private final String mRelativeTargetPdfUri;
	private final File mTargetFolder;
	private final OnPdfToXmlParseListener mListener;
	private final PdfImportCallback mPdfImportCallback;

	public MuPdfToXmlParseCoreRequest(String relativeTargetPdfUri, File targetFolder, OnPdfToXmlParseListener listener, PdfImportCallback pdfImportCallback) {
		mRelativeTargetPdfUri = relativeTargetPdfUri;
		mTargetFolder = targetFolder;
		mListener = listener;
		mPdfImportCallback = pdfImportCallback;
	}

	@Override
	protected void useCore(MuPDFCore core) {
		if (core == null) {
			// no pdf could be opened from the bytes
			mListener.onPdfToXmlParseError(new IOException("cannot open pdf"), mPdfImportCallback);
			return;
		}
		String cover = null;
		SearchPages sp = new SearchPages();
		Data p = new Data();
		p.setFullPdfUri(mRelativeTargetPdfUri);

		ArrayList<Page> pp = new ArrayList<>();
		// The password check comes before any file is written; the Data and SearchPages built
		// above are dropped on this path.
		if (core.needsPassword()) {
			mListener.onPdfToXmlParseError(new PasswordException("needs password"), mPdfImportCallback);
			return;
		}
		int pageCount = core.countPages();

		File imgFolder = new File(mTargetFolder + "/img");
		// The result of mkdirs is not checked; a missing folder makes each page's file open throw,
		// so each page is reported as an error.
		imgFolder.mkdirs();
		for (int i = 0; i < pageCount; i++) {
			Page pi = new Page();
			SearchPage spi = new SearchPage();

			pi.id = i;
			spi.id = i;
			PointF pointF = core.getPageSize(i);
			pi.org_width = pointF.x;
			pi.org_height = pointF.y;

			Bitmap backBufferBitmap = null;
			Bitmap backBufferCoverBitmap = null;
			FileOutputStream fileOutputStream = null;
			FileOutputStream fileOutputStreamCover = null;
			try {
				int height = 120;
				// Keeps the aspect ratio at 120 pixels high: a 612 x 792 page gives 612 * 120 /
				// 792 = 92.7, so 92 pixels wide.
				int width = (int) (pointF.x * height / pointF.y);
				backBufferBitmap = core.drawPage(i, width, height, 0, 0, width, height);
				String filename = imgFolder + "/" + i + ".png";
				fileOutputStream = new FileOutputStream(filename);
				backBufferBitmap.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
				pi.thumbnail = "img/" + i + ".png";

				// Words are appended line by line, each after one space, giving one flat string
				// per page in the order textLines returns them; this runs after the thumbnail, so
				// a failure here keeps the thumbnail but skips this page's cover attempt.
				TextWord[][] lineOfWords = core.textLines(i);
				for (TextWord[] words : lineOfWords) {
					for (TextWord word : words) {
						spi.value = spi.value + " " + word.w;
					}
				}

				// create cover
				if (cover == null) {
					// Tried only while cover is null; a failure below leaves it null, so the next
					// page retries.
					String coverFilename = imgFolder + "/cover.png";

					height = 512;
					width = (int) (pointF.x * height / pointF.y);
					backBufferCoverBitmap = core.drawPage(i, width, height, 0, 0, width, height);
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
				// Bitmaps are recycled and streams closed on every path; a failed close is only
				// printed.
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
			// Both lists get an entry for every page, even a failed one, so pp and sp.mSearchPage
			// stay aligned by page index.
			pp.add(pi);
			sp.mSearchPage.add(spi);
		}
		p.setPages(pp);
		mListener.onPdfToXmlParseSuccess(cover, sp, p, mPdfImportCallback);
	}

	@Override
	protected boolean similar(AbstractCoreRequest another) {
		return false;
	}

	@Override
	protected void merge(AbstractCoreRequest another) {
		// nothing to do
	}

	@Override
	public boolean equals(Object obj) {
		boolean res = false;
		// Equal only when both path parts, the listener and the callback all match, compared
		// null-safely; hashCode hashes the same four fields, so the two agree.
		if (obj instanceof MuPdfToXmlParseCoreRequest) {
			MuPdfToXmlParseCoreRequest o = (MuPdfToXmlParseCoreRequest) obj;
			res = ObjectUtils.equals(mRelativeTargetPdfUri, o.mRelativeTargetPdfUri) && ObjectUtils.equals(mTargetFolder, o.mTargetFolder) && ObjectUtils.equals(mListener, o.mListener) && ObjectUtils.equals(mPdfImportCallback, o.mPdfImportCallback);
		}
		return res;
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(mRelativeTargetPdfUri).append(mTargetFolder).append(mListener).append(mPdfImportCallback).build();
	}
}
