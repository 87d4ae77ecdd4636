/*
 * Checks that DecryptTask writes plain copies of an issue folder's media files to cache/decrypted
 * and tells each listener registered for a file, using a test cipher installed through CryptUtils.
 * A listener added for a file that is already decrypted is answered at once, cleanUp deletes the
 * copies, and with the app's own handler the listener gets only the call that the folder is done.
 * DecryptTask is used through static methods, so tearDown cleans up after each test.
 */
package net.cynelin.pagetoflip.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.cynelin.pagetoflip.TestServer;
import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.crypt.CryptUtils;
import net.cynelin.pagetoflip.crypt.DecryptHandler;
import net.cynelin.pagetoflip.crypt.PageToFlipDecryptHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * An encrypted issue's media files, decrypted for the players; here with a test cipher that adds
 * the pass byte to every byte.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DecryptTaskTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final List<String> mEvents = new ArrayList<>();
    /**
     * Logs the encrypted file's name with the decrypted copy's content, and "all" when the folder
     * is done.
     */
    private final DecryptTask.OnDecryptListener mListener = new DecryptTask.OnDecryptListener() {
        @Override
        public void onDecrypt(File oldFile, File newFile) {
            try {
                mEvents.add(oldFile.getName() + ":" + new String(IOUtils.toByteArray(new FileInputStream(newFile))));
            } catch (IOException e) {
                mEvents.add(e.toString());
            }
        }

        @Override
        public void onAllDecrypt() {
            mEvents.add("all");
        }
    };

    @After
    public void tearDown() {
        DecryptTask.cleanUp();
    }

    /**
     * Adds 7 to each byte, the reverse of the test cipher with pass byte 7: 'm' (109) is written
     * as 116.
     */
    private File write(File folder, String name, String text) throws IOException {
        File file = new File(folder, name);
        file.getParentFile().mkdirs();
        byte[] bytes = text.getBytes();
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] += 7;
        }
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        return file;
    }

    @Test
    public void mediaFilesAreDecryptedForTheirListenersAndCleanedUp() throws Exception {
        // Only mp4 is given a MIME type; the png file, given none, is expected not to be copied.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        CryptUtils.setDecryptHandler(new DecryptHandler() {
            @Override
            public byte[] getDocumentPassBytes(Context context, Document document) {
                return null;
            }

            @Override
            public InputStream decrypt(InputStream in, final byte[] passBytes) {
                return new FilterInputStream(in) {
                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        int read = super.read(b, off, len);
                        // Only the bulk read is changed; the loop covers just the bytes read, and
                        // at the end of the stream read is -1, so it runs zero times.
                        for (int i = off; i < off + read; i++) {
                            b[i] -= passBytes[0];
                        }
                        return read;
                    }
                };
            }
        });
        File folder = new File(mContext.getFilesDir(), "issue");
        File video = write(folder, "media/clip.mp4", "moving pictures");
        write(folder, "img/1.png", "not media");
        // The listener is registered for the file before the task starts.
        DecryptTask.addListener(mListener, video);
        // Pass byte 7 undoes the +7 of write.
        DecryptTask.createDecryptTask(mContext, folder.getPath(), new byte[]{7});
        TestServer.waitFor(() -> !mEvents.isEmpty());
        assertEquals("[clip.mp4:moving pictures]", mEvents.toString());

        mEvents.clear();
        // The file is already decrypted, so the listener is called during addListener, with no
        // waiting.
        DecryptTask.addListener(mListener, video);
        assertEquals("[clip.mp4:moving pictures]", mEvents.toString());
        File copies = new File(mContext.getCacheDir(), "decrypted");
        // Copies keep their path within the issue folder.
        assertTrue(new File(copies, "media/clip.mp4").exists());
        assertFalse(new File(copies, "img/1.png").exists());
        DecryptTask.cleanUp();
        assertFalse(new File(copies, "media/clip.mp4").exists());

        // without a known cipher the file is never ready; the listener learns the folder is done
        CryptUtils.setDecryptHandler(new PageToFlipDecryptHandler());
        mEvents.clear();
        DecryptTask.addListener(mListener, video);
        DecryptTask.createDecryptTask(mContext, folder.getPath(), new byte[]{7});
        TestServer.waitFor(() -> mEvents.contains("all"));
        assertEquals("[all]", mEvents.toString());
    }
}
