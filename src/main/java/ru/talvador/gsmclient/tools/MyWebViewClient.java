package ru.talvador.gsmclient.tools;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Keeps the pages the user follows (the card payment pages) in the same WebView. */
public class MyWebViewClient extends WebViewClient {

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}
}
