/*
 * Base class for page-number controllers, made at runtime from a class name in a string resource.
 * It holds the context, the current document id and the selection-change listener for subclasses
 * to use.
 */
package net.cynelin.pagetoflip.menu;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import net.cynelin.pagetoflip.R;

public abstract class AbstractPageNumberController implements Navigator.PageNumberController {

    protected final Context mContext;
    protected long mDocumentId;
    protected OnPageNumberSelectionChangeListener mOnPageNumberSelectionChangeListener;

    /**
     * Returns null when the class-name resource is empty or when any reflection step fails. The
     * exception is only printed, so callers must check for null. The named class needs a
     * constructor taking a single Context.
     */
    public static AbstractPageNumberController createPageNumberController(Context context) {
        AbstractPageNumberController controller = null;
        Resources res = context.getResources();
        String className = res.getString(R.string.navi_page_number_controller);
        if (!TextUtils.isEmpty(className)) {
            try {
                controller = (AbstractPageNumberController) Class.
                        forName(className).
                        getDeclaredConstructor(Context.class).newInstance(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return controller;
    }

    protected AbstractPageNumberController(Context context) {
        mContext = context;
    }

    public void setDocumentId(long documentId) {
        mDocumentId = documentId;
    }

    @Override
    public void setOnPageNumberSelectionChangeListener(OnPageNumberSelectionChangeListener onPageNumberSelectionChangeListener) {
        mOnPageNumberSelectionChangeListener = onPageNumberSelectionChangeListener;
    }


}
