/*
 * Asks a remote merge service to build a PDF of chosen pages, then hands the result to the system
 * DownloadManager; it can also copy a local page file into the public Downloads folder. The
 * AsyncTask path runs onPreExecute, then two POST calls in doInBackground, then onPostExecute,
 * which names the file and queues the download. Any failure in the background ends up in
 * onProgressUpdate as a load error. Queued downloads register a DownloadCompleteReceiver that
 * holds a DownloadHandler, while copy lists the file and calls its handler at once.
 */
package net.cynelin.pagetoflip.network;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import net.cynelin.pagetoflip.R;
import net.cynelin.pagetoflip.util.IOUtils;

/**
 * A simple utility to download selected pdf pages
 */
public class DownloadPDFHelper extends AsyncTask<Void, Void, String> {
    /**
     * The pagetoflip.merge system property can override the service root; otherwise the built-in
     * root is used.
     */
    private static final String ROOT_URL = System.getProperty("pagetoflip.merge", "https://pdf-service.example/rest");
    private Context mContext;
    private String mPages;
    private String mPassword;
    private OnLoadingListener mOnLoadingListener;
    private String mPDFUrl;
    private String mPasswordEncrypted;


    private DownloadPDFHelper(Context context, String pdfUrl, String pages, String password, OnLoadingListener onLoadingListener) {
        mContext = context;
        mPages = pages;
        mPDFUrl = pdfUrl;

        mPassword = password;
        if (mPassword != null) {
            try {
                // The password is URL-encoded so it can go into the form body. If UTF-8 encoding
                // fails, the raw value stays.
                mPassword = URLEncoder.encode(mPassword, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // Sent unchanged as the crypted form field with each merge request.
        mPasswordEncrypted = context.getString(R.string.pdf_password_encrypted);
        mOnLoadingListener = onLoadingListener;
    }

    @Override
    protected void onPreExecute() {
        if (mOnLoadingListener != null) {
            mOnLoadingListener.onLoadStart();
        }
    }

    @Override
    protected String doInBackground(Void... voids) {
        // The first call posts an empty body to /merge. Its reply body is appended as is to
        // ROOT_URL to form the job URLs for the later steps.
        String url = ROOT_URL + "/merge";
        try {
            String postDataParams = "";
            String number = sendPOSTRequest(url, postDataParams);
            url = ROOT_URL + number + "/pdf";
            // mPDFUrl is encoded like the password, as it may hold '&' or '='; mPages goes in as given.
            postDataParams = String.format("url=%s&pages=%s", URLEncoder.encode(mPDFUrl, "UTF-8"), mPages);
            // A missing password is sent as an empty field rather than the text null.
            if (mPassword == null) {
                mPassword = "";
            }
            postDataParams += String.format("&password=%s&crypted=%s", mPassword, mPasswordEncrypted);
            // The second reply is ignored; only a thrown error stops the flow. The DownloadManager
            // fetches the returned download URL later, not this task.
            sendPOSTRequest(url, postDataParams);
            url = ROOT_URL + number + "/download";
        } catch (Exception e) {
            // publishProgress with no values runs onProgressUpdate on the UI thread, the only way
            // this task reports an error from the background. The null result then makes
            // onPostExecute do nothing.
            publishProgress();
            Log.e("DownloadPDFHelper", "Could not call webservice", e);
            url = null;
        }
        return url;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        if (mOnLoadingListener != null) {
            mOnLoadingListener.onLoadError("could not download documents");
        }
    }

    @Override
    protected void onPostExecute(String link) {
        if (link != null) {
            // A pdfUrl ending in report.pdf with pages 1-3 gives report_1-3.pdf. A name without
            // .pdf keeps its full name before the suffix.
            String file = Uri.parse(mPDFUrl).getLastPathSegment();
            if (file.endsWith(".pdf")) {
                file = file.substring(0, file.length() - 4);
            }
            file += "_" + mPages + ".pdf";
            boolean queued = download(mContext, link, file);
            // Signals that the download was queued, not that it finished; one that could not be
            // queued is reported as an error.
            if (mOnLoadingListener != null) {
                if (queued) {
                    mOnLoadingListener.onLoadEnd();
                } else {
                    mOnLoadingListener.onLoadError("could not download documents");
                }
            }
        }
    }

    /**
     * Posts params as UTF-8 and returns the reply body. A 201 reply returns an empty string
     * without reading, and any code above 201 or below 200 throws, so only 200 reads the body,
     * each byte becoming one char. All streams and the connection are closed in every case.
     */
    private String sendPOSTRequest(String url, String params) throws IOException {
        InputStream is = null;
        HttpURLConnection httpConnection = null;
        DataOutputStream ostream = null;
        OutputStreamWriter writer = null;
        try {
            URL object = new URL(url);
            httpConnection = (HttpURLConnection) object.openConnection();
            httpConnection.setRequestMethod("POST");
            httpConnection.setDoInput(true);
            httpConnection.setDoOutput(true);

            ostream = new DataOutputStream(httpConnection.getOutputStream());
            writer = new OutputStreamWriter(ostream, Charset.forName("UTF8"));
            if (writer != null) {
                writer.write(params);
                writer.flush();
            }

            int responseCode = httpConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_CREATED) {
                return "";
            } else if (responseCode > HttpURLConnection.HTTP_CREATED || responseCode < HttpURLConnection.HTTP_OK) {
                throw new RuntimeException("\nResponseCode: " + responseCode + "\nurl: " + url + "\nparameters: " + params);
            }

            is = (InputStream) httpConnection.getContent();
            StringBuffer buff = new StringBuffer();
            int ch;
            while ((ch = is.read()) != -1) {
                buff.append((char) ch);
            }
            return buff.toString();
        } finally {
            IOUtils.closeQuietly(ostream);
            IOUtils.closeQuietly(writer);
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(httpConnection);
        }
    }

    /**
     * Entry point to download file from server
     */
    public static void download(Context context, String pdfUrl, String pages, String password, OnLoadingListener onLoadingListener) {
        new DownloadPDFHelper(context, pdfUrl, pages, password, onLoadingListener).execute();
    }

    /**
     * Entry point to download file from server
     * Download a PDF File
     *
     * @param context  this
     * @param pdfUrl   to download
     * @param fileName name to show in download organizer
     * @return whether the download was queued
     */
    public static boolean download(Context context, String pdfUrl, String fileName) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(pdfUrl);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // The access code header is added only when HeaderProvider holds a non-empty value for it.
        String sessionId = HeaderProvider.getHeaderField("X-AccessCode");
        if (sessionId != null && sessionId.length() > 0) {
            request.addRequestHeader("X-AccessCode", sessionId);
        }
        // Media scanning and a visible notification are set only above API 10.
        if (Build.VERSION.SDK_INT > 10) {
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        }
        request.setMimeType(MIME_TYPE_PDF);
        request.setTitle(context.getString(R.string.app_name) + " " + fileName);
        request.setDescription(context.getString(R.string.downloadmanager_download_progress_message));

        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        try {
            // Any exception from enqueue or from the registration below makes the method return
            // false.
            long downloadId = downloadManager.enqueue(request);

            File downloadsFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!downloadsFolder.exists()) {
                // create folder if necessary
                downloadsFolder.mkdir();
            }
            // The handler gets the file that the download will be written to. The receiver,
            // registered on the application context, calls it once the download with this id
            // completes.
            DownloadHandler downloadHandler = DownloadHandler.getInstance(context, downloadId, new File(downloadsFolder, fileName));
            IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            DownloadCompleteReceiver receiver = new DownloadCompleteReceiver(downloadId, downloadHandler);
            context.getApplicationContext().registerReceiver(receiver, intentFilter);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static final String MIME_TYPE_PDF = "application/pdf";

    /**
     * copy a PDF File to share folder
     *
     * @param context        this
     * @param singlePageFile to copy
     */
    @TargetApi(12)
    public static void copy(Context context, File singlePageFile) {
        File downloadsFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!downloadsFolder.exists()) {
            // create folder if necessary
            downloadsFolder.mkdir();
        }
        File destFile = new File(downloadsFolder, singlePageFile.getName());
        // copyFile returns the number of bytes copied, or -1 on an IOException. An empty source
        // gives 0, which still counts as success.
        long size = copyFile(singlePageFile, destFile);
        // The listing and the handler call happen only on API 12 and later and only for a copy that
        // succeeded; older devices just get the copy.
        if (size >= 0 && Build.VERSION.SDK_INT >= 12) {
            String title = context.getString(R.string.app_name) + " " + singlePageFile.getName();
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // add file to DownloadOrganizer
            downloadManager.addCompletedDownload(title, context.getApplicationInfo().packageName,
                    true, MIME_TYPE_PDF, destFile.getAbsolutePath(), size, true);
            // A copied file has no DownloadManager id, so -1 is passed as the id and the handler
            // is invoked at once rather than from a receiver.
            DownloadHandler downloadHandler = DownloadHandler.getInstance(context, -1L, destFile);
            downloadHandler.onDownloadComplete(-1L);
        }
    }

    private static long copyFile(File src, File dst) {
        FileInputStream inStream = null;
        FileOutputStream outStream = null;
        try {
            inStream = new FileInputStream(src);
            outStream = new FileOutputStream(dst);
            // Copies in 1 KB chunks, adding each read length to the total; a 2500-byte file takes
            // reads of 1024, 1024 and 452.
            byte[] buf = new byte[1024];
            long size = 0;
            int len;
            while ((len = inStream.read(buf)) > 0) {
                size += len;
                outStream.write(buf, 0, len);
            }
            return size;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(inStream);
            IOUtils.closeQuietly(outStream);
        }
        return -1;
    }

    /**
     * Callbacks arrive on the UI thread. Start comes before the background work, end comes once
     * the download is queued, and error comes when the service calls or queuing fail.
     */
    public interface OnLoadingListener {
        void onLoadStart();

        void onLoadEnd();

        void onLoadError(String string);
    }
}
