package net.cynelin.pagetoflip.network.zip;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;

import net.cynelin.billing.utils.Purchase;
import net.cynelin.pagetoflip.network.ExternalLoadingTools;

/**
 * The zip of one document, with the login and the store purchase that entitle to a paid one, and
 * the document's row that learns about it.
 */
class ZipRequest {
    final long mDocumentId;
    final String mZipUrl;
    private final ContentResolver mContentResolver;
    private final String mAuthority;
    private final String mLogin;
    final Purchase mPurchase;

    ZipRequest(long documentId, String zipUrl, ContentResolver contentResolver, String authority,
               String login, Purchase purchase) {
        mDocumentId = documentId;
        mZipUrl = zipUrl;
        mContentResolver = contentResolver;
        mAuthority = authority;
        mLogin = login;
        mPurchase = purchase;
    }

    /**
     * Carries the access code, and the login and purchase when there are.
     */
    HttpURLConnection open() throws IOException {
        HttpURLConnection connection = ExternalLoadingTools.openGetTokenConnection(mZipUrl);
        if (connection == null)
            throw new IOException("cannot open " + mZipUrl);
        if (mLogin != null)
            connection.addRequestProperty("Authorization", mLogin);
        if (mPurchase != null) {
            connection.addRequestProperty("X-Purchase-Data", mPurchase.getOriginalJson());
            connection.addRequestProperty("X-Purchase-Signature", mPurchase.getSignature());
        }
        return connection;
    }

    void updateDocument(ContentValues values) {
        Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(mAuthority)
                .appendPath("documents").appendPath(String.valueOf(mDocumentId)).build();
        mContentResolver.update(uri, values, null, null);
    }
}
