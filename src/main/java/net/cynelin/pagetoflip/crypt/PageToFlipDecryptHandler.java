package net.cynelin.pagetoflip.crypt;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import net.cynelin.pagetoflip.content.Document;

/**
 * A document is encrypted when its row holds a password; its pass bytes are that password. No
 * cipher for such files is known here, so reading one fails.
 */
public class PageToFlipDecryptHandler implements DecryptHandler {

    @Override
    public byte[] getDocumentPassBytes(Context context, Document document) {
        String password = document.getPassword();
        return TextUtils.isEmpty(password) ? null : password.getBytes(Charset.forName("UTF-8"));
    }

    @Override
    public InputStream decrypt(InputStream in, byte[] passBytes) throws IOException {
        throw new IOException("no cipher for encrypted documents");
    }
}
