/*
 * Fetches a file from an HTTP URL or from the app assets and stores it at a given path. loadHTTP
 * opens a connection with timeouts and HeaderProvider headers, checks the response code, and
 * passes the stream to writeStreamToFile, which loadAsset also uses. Both load methods report
 * success as a boolean and tag the current thread's name while they run.
 */
package net.cynelin.pagetoflip.network;

import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import net.cynelin.pagetoflip.util.IOUtils;

import org.apache.http.util.ByteArrayBuffer;

/**
 * For internal purpose only
 */
public class ExternalLoadingTools {
    /**
     * Downloads url to filePathName and returns true when the file was written. Catching Throwable
     * also turns OutOfMemoryError into false.
     */
    public static boolean loadHTTP(String url, String filePathName) {
        Thread thread = Thread.currentThread();
        String name = thread.getName();
        // The suffix marks the thread while the download runs; finally restores the old name even
        // on failure.
        thread.setName(name + "_ExternalLoadingTools.loadHTTP");
        InputStream inputStreamHTTP = null;
        HttpURLConnection ucon = null;
        try {
            // openGetTokenConnection returns null on failure, so the next call then throws and the
            // method returns false.
            ucon = ExternalLoadingTools.openGetTokenConnection(url);
            inputStreamHTTP = ExternalLoadingTools.getHttpUrlConnectionInputStream(ucon);
            return writeStreamToFile(inputStreamHTTP, filePathName);
        } catch (Throwable e) {
            System.gc();
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(inputStreamHTTP);
            IOUtils.closeQuietly(ucon);
            thread.setName(name);
        }
        return false;
    }

    /**
     * Buffers the whole stream in memory, growing from 50 bytes, and writes it in one call after
     * creating parent folders. Errors are printed, not thrown, and return false.
     */
    public static boolean writeStreamToFile(InputStream inputStream, String filePathName) {
        FileOutputStream outputStream = null;
        try {
            InputStream inputStreamBuff = new BufferedInputStream(inputStream);
            ByteArrayBuffer baf = new ByteArrayBuffer(50);
            File file = new File(filePathName);
            file.getParentFile().mkdirs();
            // The target is created or emptied before reading, so a failure while reading leaves
            // an empty file.
            outputStream = new FileOutputStream(file);
            int current = -1;
            while ((current = inputStreamBuff.read()) != -1) {
                try {
                    // An error while growing the buffer, such as running out of memory, stops the
                    // copy and returns false; finally still closes the output.
                    baf.append((byte) current);
                } catch (Throwable e) {
                    System.gc();
                    e.printStackTrace();
                    return false;
                }
            }
            outputStream.write(baf.toByteArray());
            return true;
        } catch (Throwable e) {
            System.gc();
            e.printStackTrace();
            return false;
        } finally {
            IOUtils.closeQuietly(outputStream);
        }
    }

    public static HttpURLConnection openGetTokenConnection(String urlString) {
        HttpURLConnection result = null;
        try {
            result = HttpURLConnectionFactory.createConnection(urlString);
            // Connect and read each time out after 30 seconds.
            result.setConnectTimeout(30000);
            result.setReadTimeout(30000);
            HeaderProvider.addPropertiesToConnection(result);
        } catch (Throwable e) {
            System.gc();
            e.printStackTrace();
            // Any failure yields null instead of an exception.
            result = null;
        }
        return result;
    }

    public static InputStream getHttpUrlConnectionInputStream(HttpURLConnection httpConnection) throws IOException {
        int responseCode = 0;
        String message = "url: " + httpConnection.getURL();
        message += "\n" + HeaderProvider.toText();
        try {
            // If reading the code fails, the exception carries code 0 and the message built so
            // far, with the URL and the header text.
            responseCode = httpConnection.getResponseCode();
            message += "\nresponse message: " + httpConnection.getResponseMessage();
        } catch (Throwable e) {
            throw new HttpResponseException(message, responseCode, e);
        }
        // Codes from 400 up throw with the response message. Anything lower, such as 200 or 302,
        // returns the body stream.
        if (responseCode >= 400) {
            throw new HttpResponseException(message, responseCode);
        }
        return httpConnection.getInputStream();
    }

    public static boolean loadAsset(AssetManager assetManager, String url, String filePathName) {
        Thread thread = Thread.currentThread();
        String name = thread.getName();
        thread.setName(name + "_ExternalLoadingTools.loadAsset");
        InputStream inputStream = null;
        try {
            // The url is an asset path, opened through the AssetManager. Unlike loadHTTP, only
            // Exception is caught, so errors such as OutOfMemoryError pass on.
            inputStream = assetManager.open(url);
            return writeStreamToFile(inputStream, filePathName);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(inputStream);
            thread.setName(name);
        }
        return false;
    }
}
