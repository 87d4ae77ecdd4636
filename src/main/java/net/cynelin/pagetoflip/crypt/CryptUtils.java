package net.cynelin.pagetoflip.crypt;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import net.cynelin.pagetoflip.content.Document;

/**
 * Hands a document's files to the decrypt handler the application sets. Without a handler, or
 * without pass bytes, files are read as they are.
 */
public class CryptUtils {
    private static DecryptHandler sDecryptHandler;

    public static void setDecryptHandler(DecryptHandler decryptHandler) {
        sDecryptHandler = decryptHandler;
    }

    public static byte[] getDocumentPassBytes(Context context, Document document) {
        return sDecryptHandler == null ? null : sDecryptHandler.getDocumentPassBytes(context, document);
    }

    public static InputStream decrypt(InputStream in, byte[] passBytes) throws IOException {
        return passBytes == null || sDecryptHandler == null ? in : sDecryptHandler.decrypt(in, passBytes);
    }
}
