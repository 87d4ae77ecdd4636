/*
 * Purchase dialog for one document: the constructor selects the layout, fillView puts the
 * document's title, description and preview controls into it, and setListeners makes this fragment
 * the click listener for the preview, buy and image views. onBuyClick starts the in-app billing
 * flow with the document's server purchase id and its id narrowed to int.
 */
package net.cynelin.pagetoflip;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import net.cynelin.billing.utils.IabHelper;
import net.cynelin.pagetoflip.content.Document;

public class BrowserPurchaseDialogFragment extends PurchaseDialogFragment {

    public BrowserPurchaseDialogFragment() {
        mContentViewResourceId = R.layout.purchase_dialog;
    }

    @Override
    protected void fillView(Document document, View contentView) {
        ((TextView) contentView.findViewById(R.id.title)).setText(document.getTitle());
        ((TextView) contentView.findViewById(R.id.description)).setText(document.getDescription());
        View previewButton = contentView.findViewById(R.id.preview);
        View previewText = contentView.findViewById(R.id.preview_text);
        // The preview button and text become visible only when the document has a non-empty
        // preview URL; otherwise they keep the visibility set in the layout.
        if (!TextUtils.isEmpty(document.getPreviewUrl())) {
            previewButton.setVisibility(View.VISIBLE);
            previewText.setVisibility(View.VISIBLE);
        }
        previewButton.setSelected(true);
    }

    @Override
    protected void setListeners(View contentView) {
        contentView.findViewById(R.id.preview).setOnClickListener(this);
        contentView.findViewById(R.id.buy).setOnClickListener(this);
        contentView.findViewById(R.id.image).setOnClickListener(this);
    }

    @Override
    protected void onBuyClick() {
        // Any Throwable from starting the flow is printed and not rethrown.
        try {
            IabHelper.launchPurchaseFlow(getActivity(), mDocument.getPurchaseIdServer(), (int) mDocument.getId());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
