// Stands in for the licensed Radaee PDF engine's set-up (com.radaee.pdf.Global), which cannot be
// had here: its activation always refuses, as on a device without a licence.
package com.radaee.pdf;

import android.app.Activity;

public class Global {

    /**
     * Activates the engine; true when the licence is accepted.
     */
    public static boolean Init(Activity activity) {
        return false;
    }
}
