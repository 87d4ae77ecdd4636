/*
 * Loads one file's bytes on whatever thread runs it, from http or https URLs through a token
 * connection and from a local path otherwise. The stream is converted with the optional pass bytes
 * and the result goes with the tag to the listener. The listener is held weakly, so a pending
 * request does not keep it alive; if it has been collected, the result is dropped.
 */
package net.cynelin.pagetoflip.content;

import android.webkit.URLUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

import net.cynelin.pagetoflip.network.ExternalLoadingTools;
import net.cynelin.pagetoflip.util.Converter;
import net.cynelin.pagetoflip.util.IOUtils;

public class FileRequest implements Runnable {
	public static interface Listener {
		void onFileLoaded(byte[] fileAsBytes, Object tag);
	}
	
	private final String mUrl;
	private final byte[] mPassBytes;
	private final WeakReference<FileRequest.Listener> mListener;
	private final Object mTag;

	public FileRequest(final String url, final Listener listener) {
		this(url, listener, null);
	}
	
	public FileRequest(final String url, final Listener listener, final Object tag) {
		this(url, listener, null, tag);
	}
	
	public FileRequest(final String url, final Listener listener, final byte[] passBytes) {
		this(url, listener, passBytes, null);
	}
	
	public FileRequest(final String url, final Listener listener, final byte[] passBytes, final Object tag) {
		mUrl = url;
		mPassBytes = passBytes;
		// Only a weak reference is kept, so the listener must be referenced elsewhere until the
		// load finishes.
		mListener = new WeakReference<FileRequest.Listener>(listener);
		mTag = tag;
	}
	
	@Override
	public void run() {
		HttpURLConnection urlConnection = null;
		InputStream in = null;
		byte[] cover = null;
		try {
			if (URLUtil.isNetworkUrl(mUrl)) {
				// Load over the network
				urlConnection = ExternalLoadingTools.openGetTokenConnection(mUrl);
				in = ExternalLoadingTools.getHttpUrlConnectionInputStream(urlConnection);
			} else {
				// Load from a local file
				in = new FileInputStream(mUrl);
			}
			// mPassBytes may be null when the shorter constructors were used.
			cover = Converter.toByteArray(in, mPassBytes);
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(in);
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			// Called from finally so the listener hears back once whether the load succeeded or
			// not, on the thread that ran this request, with null bytes on failure.
			FileRequest.Listener listener = mListener.get();
			if (listener != null) {
				listener.onFileLoaded(cover, mTag);
			}
		}
	}
}
