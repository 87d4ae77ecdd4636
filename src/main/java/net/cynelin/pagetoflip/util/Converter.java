package net.cynelin.pagetoflip.util;

import java.io.IOException;
import java.io.InputStream;

import net.cynelin.pagetoflip.crypt.CryptUtils;

/**
 * Reads a stream into memory, decrypting it when pass bytes are given.
 */
public class Converter {

    public static byte[] toByteArray(InputStream in, byte[] passBytes) throws IOException {
        return IOUtils.toByteArray(CryptUtils.decrypt(in, passBytes));
    }
}
