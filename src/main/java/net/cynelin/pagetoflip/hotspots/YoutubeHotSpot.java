package net.cynelin.pagetoflip.hotspots;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.cynelin.pagetoflip.content.xml.Hotspot;
import net.cynelin.pagetoflip.network.HttpResponseException;
import net.cynelin.pagetoflip.network.HttpURLConnectionFactory;
import net.cynelin.pagetoflip.util.IOUtils;

/**
 * Video hotspot whose url is a YouTube page. The page is fetched on a background thread, and the
 * stream with the best quality found there is played.
 */
public class YoutubeHotSpot extends VideoHotSpot {

	
	/**
	 * Quality ranks; a higher value replaces a lower one when choosing the stream.
	 */
	private static final int 		YoutubeVideoQualityUndefined = 0;
	private static final int 		YoutubeVideoQualitySmall = 1;
	private static final int 		YoutubeVideoQualityMedium = 2;
	private static final int 		YoutubeVideoQualityLarge = 3;
	
	
	public YoutubeHotSpot(Context context, Hotspot hotspot) {
		super(context, hotspot);
	}
	
	
	/**
	 * Replaces the file and decrypt path with a network fetch kept off the UI thread. start() is
	 * then called from this worker thread.
	 */
	@Override
	protected void prepareVideo() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Thread.currentThread().setName("YoutubeHotSpot");
				// open a HttpUrlConnection
				HttpURLConnection connection = null;
				InputStream in = null;
				String response;
				// http - get and check for youtube video
				try {
					// open yotube video link
					connection = HttpURLConnectionFactory.createConnection(mHotspot.action.url);
					connection.addRequestProperty("User-Agent",
						"Mozilla/5.0 (iPhone; CPU iPhone OS 5_0 like Mac OS X) AppleWebKit/534.46 (KHTML, like Gecko) Version/5.1 Mobile/9A334 Safari/7534.48.3");
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(10000);
					// response code
					int rc = connection.getResponseCode();
					switch (rc) {
						case HttpURLConnection.HTTP_OK:
							// read the whole content from the stream into a string
							in = connection.getInputStream();
							// The "\\A" delimiter makes Scanner return the whole body as one
							// token. An empty body gives "".
							Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
							response = scanner.hasNext() ? scanner.next() : "";
							onSuccess(response);							
							break;
						default:
							// Any status other than 200 counts as a failure, and nothing is
							// played.
							throw new HttpResponseException(rc);
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// close stream
					IOUtils.closeQuietly(in);
					// disconnect urlconnection to free up resources
					IOUtils.closeQuietly(connection);
				}
			}
		}).start();
			
	}


	/**
	 * Looks for url_encoded_fmt_stream_map in the page. After URL-decoding, its entries are split
	 * on commas, and each entry needs url= and quality=. If the map is not found, the progress ends
	 * and nothing plays.
	 */
	private void onSuccess(String response) throws UnsupportedEncodingException {
		
		// define the regular expressions for find the video url(s)
		String YOUTUBE_STREAM_MAP_REGEX = "url_encoded_fmt_stream_map\\\\\":\\s*\\\\\"(.+?)\\\\\"";
		Pattern standardStreamExpression = Pattern.compile(YOUTUBE_STREAM_MAP_REGEX);
		Matcher standardStreamResult = standardStreamExpression.matcher(response);
		
		if (standardStreamResult.find()) {
			String[] singleStreams = URLDecoder.decode(standardStreamResult.group(1), "UTF-8")
					.replaceAll("codecs=\".+?\"", "")
					.split(",");
			
			String VIDEO_URL_REGEX = "url=(.+?)(\\\\\\\\u0026|$)";
			String VIDEO_QUALITY_REGEX = "quality=(\\w+)";
			Pattern videoURLPattern = Pattern.compile(VIDEO_URL_REGEX);
			Pattern videoQualityPattern = Pattern.compile(VIDEO_QUALITY_REGEX);
			String url = null;
			int vq = YoutubeVideoQualityUndefined;
			
			// find the "best" quality
			for(String stream : singleStreams) {
				
				Matcher matcherStream = videoURLPattern.matcher(stream);
				Matcher matcherQuality = videoQualityPattern.matcher(stream);
				
				if (matcherStream.find() && matcherQuality.find()) {
					String streamUrl = matcherStream.group(1);
					String streamQuality = matcherQuality.group(1);
					if (streamUrl != null) {
						if ("small".equals(streamQuality) && vq < YoutubeVideoQualitySmall) {
							vq = YoutubeVideoQualitySmall;
							url = streamUrl;
						}
						else if ("medium".equals(streamQuality) && vq < YoutubeVideoQualityMedium) {
							vq = YoutubeVideoQualityMedium;
							url = streamUrl;
						}
						else if ("large".equals(streamQuality)) {
							vq = YoutubeVideoQualityLarge;
							url = streamUrl;
						}	
					}
				}
			}
			
			start(url);
		} else {
			// A page without streams ends the progress and plays nothing.
			mStopped = true;
			start(null);
		}
	}
	
	

}
