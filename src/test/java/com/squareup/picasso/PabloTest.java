package com.squareup.picasso;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.cynelin.pagetoflip.TestServer;
import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.crypt.CryptUtils;
import net.cynelin.pagetoflip.crypt.DecryptHandler;
import net.cynelin.pagetoflip.network.HeaderProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Images of an encrypted issue, on a server that wants the access code and in the folder;
 * the test cipher puts the pass in front of the image.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PabloTest {
    private static final byte[] PASS = {1, 2, 3};

    private static int width(String url) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ImageView view = new ImageView(context);
        Pablo.with(context, PASS).load(url).into(view);
        // Picasso hands its results over in batches after a delay on the device's clock
        TestServer.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return view.getDrawable() != null;
        });
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void imagesComeWithTheHeadersAndDecryptedWithThePass() throws Exception {
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        encrypted.write(PASS);
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", encrypted);
        CryptUtils.setDecryptHandler(new DecryptHandler() {
            @Override
            public byte[] getDocumentPassBytes(Context context, Document document) {
                return PASS;
            }

            @Override
            public InputStream decrypt(InputStream in, byte[] passBytes) throws IOException {
                in.skip(passBytes.length);
                return in;
            }
        });
        HeaderProvider.addHeaderField("X-AccessCode", "token");
        List<String> codes = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            codes.add(exchange.getRequestHeaders().getFirst("X-AccessCode"));
            exchange.sendResponseHeaders(200, encrypted.size());
            exchange.getResponseBody().write(encrypted.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            assertEquals(30, width("http://127.0.0.1:" + server.getAddress().getPort() + "/img/1.png"));
            assertEquals("[token]", codes.toString());
        } finally {
            server.stop(0);
        }

        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "img/1.png");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        encrypted.writeTo(out);
        out.close();
        assertEquals(30, width("file://" + file.getPath()));
    }
}
