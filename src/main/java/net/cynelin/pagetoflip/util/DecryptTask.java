package net.cynelin.pagetoflip.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import net.cynelin.pagetoflip.crypt.CryptUtils;

/**
 * Decrypts the media files (audio and video) of an encrypted document's folder into the cache on
 * a worker thread, since players read files and not streams. A listener is told on the main
 * thread when the copy of the file it waits for is ready (at once if it already is), or that the
 * folder is done without it. cleanUp deletes the copies.
 */
public class DecryptTask implements Runnable {
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static final Map<File, File> sDecrypted = new HashMap<File, File>();
    private static final Map<OnDecryptListener, File> sListeners = new HashMap<OnDecryptListener, File>();

    private final File mFolder;
    private final File mTarget;
    private final byte[] mPassBytes;

    private DecryptTask(File folder, File target, byte[] passBytes) {
        mFolder = folder;
        mTarget = target;
        mPassBytes = passBytes;
    }

    public static void createDecryptTask(Context context, String folder, byte[] passBytes) {
        new Thread(new DecryptTask(new File(folder), new File(context.getCacheDir(), "decrypted"), passBytes),
                "DecryptTask").start();
    }

    /**
     * Call on the main thread.
     */
    public static void addListener(OnDecryptListener listener, File file) {
        File copy = sDecrypted.get(file);
        if (copy != null) {
            listener.onDecrypt(file, copy);
        } else {
            sListeners.put(listener, file);
        }
    }

    public static void cleanUp() {
        for (File copy : sDecrypted.values()) {
            copy.delete();
        }
        sDecrypted.clear();
        sListeners.clear();
    }

    @Override
    public void run() {
        decryptFolder(mFolder);
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnDecryptListener listener : sListeners.keySet().toArray(new OnDecryptListener[0])) {
                    listener.onAllDecrypt();
                }
            }
        });
    }

    private void decryptFolder(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (final File file : files) {
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(file.getName()));
            if (file.isDirectory()) {
                decryptFolder(file);
            } else if (type != null && (type.startsWith("video/") || type.startsWith("audio/"))) {
                final File copy = new File(mTarget, mFolder.toURI().relativize(file.toURI()).getPath());
                try {
                    copy.getParentFile().mkdirs();
                    decrypt(file, copy);
                    sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onDecrypted(file, copy);
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    copy.delete();
                }
            }
        }
    }

    private static void onDecrypted(File file, File copy) {
        sDecrypted.put(file, copy);
        for (Map.Entry<OnDecryptListener, File> entry : new HashMap<OnDecryptListener, File>(sListeners).entrySet()) {
            if (entry.getValue().equals(file)) {
                sListeners.remove(entry.getKey());
                entry.getKey().onDecrypt(file, copy);
            }
        }
    }

    private void decrypt(File file, File copy) throws IOException {
        InputStream in = new FileInputStream(file);
        OutputStream out = null;
        try {
            in = CryptUtils.decrypt(in, mPassBytes);
            out = new FileOutputStream(copy);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }

    public interface OnDecryptListener {
        void onDecrypt(File oldFile, File newFile);

        void onAllDecrypt();
    }
}
