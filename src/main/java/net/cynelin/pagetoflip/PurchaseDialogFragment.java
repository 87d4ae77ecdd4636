/*
 * Base dialog for buying a document. It inflates a layout chosen by the subclass, then fills in
 * the price from the billing inventory, the download size and a logo sized to its image view, each
 * arriving through a callback. Subclasses must set mContentViewResourceId before onCreateDialog,
 * fill the view in fillView, attach extra listeners in setListeners and carry out the purchase in
 * onBuyClick. The document is read from the fragment arguments under "DOCUMENT_KEY".
 */
package net.cynelin.pagetoflip;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.squareup.picasso.Pablo;

import net.cynelin.billing.utils.IabHelper;
import net.cynelin.billing.utils.IabResult;
import net.cynelin.billing.utils.Inventory;
import net.cynelin.billing.utils.InventoryListener;
import net.cynelin.billing.utils.SkuDetails;
import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.layout.ResponsableImageView;
import net.cynelin.pagetoflip.network.zip.DocumentFileSizeTask;

public abstract class PurchaseDialogFragment extends DialogFragment implements InventoryListener, ResponsableImageView.OnSizeListener, View.OnClickListener, DocumentFileSizeTask.OnFileSizeListener {
    protected Document mDocument;
    protected Context mContext;
    protected ResponsableImageView mLogoImageView;
    protected View mBuyButton;
    protected View mBuyText;
    protected int mContentViewResourceId;
    protected TextView mPriceTextView;
    protected TextView mSizeTextView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // mContext and mDocument must be set before createContentView, which inflates with
        // mContext and passes the document to fillView.
        mContext = getActivity();
        mDocument = getArguments().getParcelable("DOCUMENT_KEY");
        final Dialog dialog = new Dialog(getActivity());
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
        dialog.setContentView(createContentView(mDocument));

        // Both queries start after the content view exists, because their callbacks write into
        // mPriceTextView, mBuyText, mBuyButton and mSizeTextView.
        IabHelper.queryInventoryAsync(getActivity(), this, mDocument.getPurchaseIdServer());

        mDocument.getFileSize(mContext, null, this);

        return dialog;
    }

    protected View createContentView(Document document) {
        // The layout must contain the buy, buy_text, close, price, size and image ids, because
        // their views are used without null checks.
        View contentView = LayoutInflater.from(mContext).inflate(mContentViewResourceId, null, false);
        mBuyButton = contentView.findViewById(R.id.buy);
        mBuyText = contentView.findViewById(R.id.buy_text);

        contentView.findViewById(R.id.close).setOnClickListener(this);

        mBuyButton.setSelected(true);

        mPriceTextView = (TextView) contentView.findViewById(R.id.price);
        mSizeTextView = (TextView) contentView.findViewById(R.id.size);
        mLogoImageView = (ResponsableImageView) contentView.findViewById(R.id.image);
        // Each new image widens the view to the image's intrinsic width.
        mLogoImageView.setListener(new ResponsableImageView.OnNewImageListener() {

            @Override
            public void onNewImage(int intrinsicWidth, int intrinsicHeight, int sourceWidth, int sourceHeight) {
                ViewGroup.LayoutParams lp = mLogoImageView.getLayoutParams();
                lp.width = intrinsicWidth;
                mLogoImageView.setLayoutParams(lp);
            }
        });
        // The logo is not loaded here: onSizeChanged loads it once the view knows its size.
        mLogoImageView.setOnSizeListener(this);

        fillView(document, contentView);
        setListeners(contentView);

        return contentView;
    }

    abstract protected void fillView(Document document, View contentView);

    abstract protected void setListeners(View contentView);

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
        // A null inventory or a missing SKU falls back to the placeholder price "? €".
        SkuDetails productDetails = inv == null ? null : inv.getSkuDetails(mDocument.getPurchaseIdServer());

        String price = productDetails == null ? "? \u20ac" : productDetails.getPrice();

        mPriceTextView.setText(price);
        // The price is shown either way, but the buy button and text appear only when the query
        // succeeded.
        if (result != null && result.isSuccess()) {
            mBuyText.setVisibility(View.VISIBLE);
            mBuyButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onFileSize(int fileSize) {
        mSizeTextView.setText(Formatter.formatFileSize(mContext, fileSize));
    }

    @Override
    public void onSizeChanged(int targetWidth, int targetHeight) {
        // The target size is appended as path segments: a 300x200 view requests logoUrl +
        // "/300/200".
        String logoUrl = mDocument.getLogoUrl() + "/" + targetWidth + "/" + targetHeight;

        Pablo.with(mContext).load(logoUrl).into(mLogoImageView);
    }

    @Override
    public void onClick(View v) {
        // The dialog is dismissed on every click before dispatch, including clicks on ids the
        // switch does not handle.
        dismissAllowingStateLoss();
        switch (v.getId()) {
            case R.id.buy:
                onBuyClick();
                break;
            case R.id.preview:
            case R.id.image:
                onPreviewClick();
                break;
            case R.id.close:
                onCloseClick();
                break;
        }
    }

    abstract protected void onBuyClick();

    private void onCloseClick() {
        dismissAllowingStateLoss();
    }

    private void onPreviewClick() {
        Intent intent = new Intent(mContext, CurlActivity.class);
        OnPreviewEndHandler listener = new OnPreviewEndHandler(mDocument);
        // The preview opens a copy rebuilt from the bundle, so forcing it online leaves mDocument
        // unchanged, and the end handler gets the original document.
        Document document = new Document(mDocument.toBundle());
        document.setForceOnline(true);
        intent.putExtra("DOCUMENT_KEY", document);
        intent.putExtra("OnLastPageHandler", listener);
        getActivity().startActivity(intent);
    }
}
