package net.cynelin.pagetoflip;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page at the URL given with setUrl, the imprint from the main menu.
 */
public class ImprintFragment extends BaseFragment {

    private String mUrl;

    public void setUrl(String url) {
        mUrl = url;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.web_view_fragment, container, false);
        WebView webView = (WebView) contentView.findViewById(R.id.web_view);
        // Links open in the same view instead of a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(mUrl);
        return contentView;
    }
}
