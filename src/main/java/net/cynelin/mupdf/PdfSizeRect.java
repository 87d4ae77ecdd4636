/*
 * Immutable value holding a PDF's full size and the position and size of a rectangle cut from it.
 * Equal rectangles compare and hash alike, so one can serve as a map or set key.
 */
package net.cynelin.mupdf;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class PdfSizeRect {

    /**
     * The fields are final and package-private, and code in this package reads them directly.
     */
    final int pdfWidth;
    final int pdfHeight;

    final int extractPositionX;
    final int extractPositionY;

    final int extractWidth;
    final int extractHeight;

    public PdfSizeRect(int pdfWidth,
                       int pdfHeight,
                       int extractPositionX,
                       int extractPositionY,
                       int extractWidth,
                       int extractHeight) {
        this.pdfWidth = pdfWidth;
        this.pdfHeight = pdfHeight;

        this.extractPositionX = extractPositionX;
        this.extractPositionY = extractPositionY;

        this.extractWidth = extractWidth;
        this.extractHeight = extractHeight;
    }

    @Override
    public boolean equals(Object obj) {
        boolean equals = false;
        if (obj instanceof PdfSizeRect) {
            PdfSizeRect p = (PdfSizeRect) obj;
            // All six values must match, so changing any single one, such as the extract's x
            // position, makes a different rectangle.
            equals = pdfWidth == p.pdfWidth
                    && pdfHeight == p.pdfHeight
                    && extractPositionX == p.extractPositionX
                    && extractPositionY == p.extractPositionY
                    && extractWidth == p.extractWidth
                    && extractHeight == p.extractHeight;
        } else {
            // Any other type falls back to identity comparison, which cannot match here because
            // obj is not a PdfSizeRect.
            equals = super.equals(obj);
        }
        return equals;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(pdfWidth)
                .append(pdfHeight)
                .append(extractPositionX)
                .append(extractPositionY)
                .append(extractWidth)
                .append(extractHeight)
                .toHashCode();
    }

}
