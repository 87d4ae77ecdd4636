// Stands in for the licensed Radaee PDF engine's document (com.radaee.pdf.Document), which cannot
// be had here: with the engine never activated (see Global) no pdf opens, so nothing can be read.
package com.radaee.pdf;

import android.graphics.Bitmap;

public class Document {

    /**
     * Opens the pdf file; 0 on success. Refused while the engine is not activated.
     */
    public int Open(String path, String password) {
        return -1;
    }

    public void Close() {
    }

    public int GetPageCount() {
        return 0;
    }

    public float GetPageWidth(int page) {
        return 0;
    }

    public float GetPageHeight(int page) {
        return 0;
    }

    public Bitmap drawPage(int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH) {
        return null;
    }
}
