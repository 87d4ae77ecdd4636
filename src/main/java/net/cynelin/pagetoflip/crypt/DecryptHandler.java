package net.cynelin.pagetoflip.crypt;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import net.cynelin.pagetoflip.content.Document;

/**
 * Knows which documents are encrypted and how to read them.
 */
public interface DecryptHandler {
    /**
     * Null when the document's files are plain.
     */
    byte[] getDocumentPassBytes(Context context, Document document);

    InputStream decrypt(InputStream in, byte[] passBytes) throws IOException;
}
