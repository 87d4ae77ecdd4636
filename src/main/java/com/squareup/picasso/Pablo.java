package com.squareup.picasso;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.cynelin.pagetoflip.crypt.CryptUtils;
import net.cynelin.pagetoflip.network.ExternalLoadingTools;

/**
 * The app's Picasso. Images from the servers are fetched with the HeaderProvider headers; with pass
 * bytes, the images of an encrypted document (on the server or in its folder) are decrypted. One
 * Picasso serves each pass.
 */
public class Pablo extends RequestHandler {
    private static final Map<String, Picasso> sInstances = new HashMap<String, Picasso>();
    private final byte[] mPassBytes;

    private Pablo(byte[] passBytes) {
        mPassBytes = passBytes;
    }

    public static Picasso with(Context context) {
        return with(context, null);
    }

    public static synchronized Picasso with(Context context, byte[] passBytes) {
        String key = Arrays.toString(passBytes);
        Picasso picasso = sInstances.get(key);
        if (picasso == null) {
            picasso = new Picasso.Builder(context.getApplicationContext())
                    .addRequestHandler(new Pablo(passBytes)).build();
            sInstances.put(key, picasso);
        }
        return picasso;
    }

    /**
     * Local files need this handler only to be decrypted; assets stay with Picasso's own.
     */
    @Override
    public boolean canHandleRequest(Request data) {
        String scheme = data.uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme)
                || (mPassBytes != null && "file".equals(scheme) && !data.uri.getPath().startsWith("/android_asset/"));
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        InputStream in;
        Picasso.LoadedFrom from;
        if ("file".equals(request.uri.getScheme())) {
            in = new FileInputStream(request.uri.getPath());
            from = Picasso.LoadedFrom.DISK;
        } else {
            in = ExternalLoadingTools.getHttpUrlConnectionInputStream(
                    ExternalLoadingTools.openGetTokenConnection(request.uri.toString()));
            from = Picasso.LoadedFrom.NETWORK;
        }
        return new Result(CryptUtils.decrypt(in, mPassBytes), from);
    }
}
