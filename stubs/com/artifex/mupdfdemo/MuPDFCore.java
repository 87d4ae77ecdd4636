// Stands in for MuPDF's Android core (com.artifex.mupdfdemo.MuPDFCore), a native library that
// cannot be had here: the members the app calls, handed on to PDFBox.
package com.artifex.mupdfdemo;

import android.graphics.Bitmap;
import android.graphics.PointF;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * An opened pdf. A pdf that needs a password opens, but only tells so.
 */
public class MuPDFCore {
    private final PDDocument mDocument;
    private final PDFRenderer mRenderer;

    public MuPDFCore(byte[] buffer) throws IOException {
        PDDocument document = null;
        try {
            document = Loader.loadPDF(buffer);
        } catch (InvalidPasswordException e) {
            // locked: needsPassword() says so, and nothing else can be read
        }
        mDocument = document;
        mRenderer = document == null ? null : new PDFRenderer(document);
    }

    public boolean needsPassword() {
        return mDocument == null;
    }

    public int countPages() {
        return mDocument.getNumberOfPages();
    }

    /**
     * The page's size in pdf points, as the page is turned.
     */
    public PointF getPageSize(int page) {
        PDPage pdPage = mDocument.getPage(page);
        PDRectangle box = pdPage.getCropBox();
        return pdPage.getRotation() % 180 == 0 ? new PointF(box.getWidth(), box.getHeight())
                : new PointF(box.getHeight(), box.getWidth());
    }

    /**
     * Draws the page scaled to pageW x pageH and returns its patchW x patchH part whose top left
     * corner is at patchX, patchY, on white.
     */
    public Bitmap drawPage(int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH)
            throws IOException {
        PointF size = getPageSize(page);
        BufferedImage image = new BufferedImage(patchW, patchH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        // the renderer clears to the background colour too
        graphics.setBackground(Color.WHITE);
        graphics.clearRect(0, 0, patchW, patchH);
        graphics.translate(-patchX, -patchY);
        mRenderer.renderPageToGraphics(page, graphics, pageW / size.x, pageH / size.y);
        graphics.dispose();
        Bitmap bitmap = Bitmap.createBitmap(patchW, patchH, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(image.getRGB(0, 0, patchW, patchH, null, 0, patchW), 0, patchW, 0, 0, patchW, patchH);
        return bitmap;
    }

    /**
     * The words of the page, line by line in reading order.
     */
    public TextWord[][] textLines(int page) throws IOException {
        PDFTextStripper stripper = new PDFTextStripper();
        stripper.setStartPage(page + 1);
        stripper.setEndPage(page + 1);
        List<TextWord[]> lines = new ArrayList<>();
        for (String line : stripper.getText(mDocument).split("\\R")) {
            List<TextWord> words = new ArrayList<>();
            for (String word : line.split("\\s+")) {
                if (!word.isEmpty())
                    words.add(new TextWord(word));
            }
            if (!words.isEmpty())
                lines.add(words.toArray(new TextWord[0]));
        }
        return lines.toArray(new TextWord[0][]);
    }

    public void onDestroy() {
        try {
            if (mDocument != null)
                mDocument.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
