package webapp;

import android.annotation.SuppressLint;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Runs the web UI in a WebView: the page gets the native callbacks as "bridge", and the native side
 * reaches the page through script and its modules.
 */
public class WebAppView {
	private final WebView webView;
	private final AppModule app = new AppModule(this);

	@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
	public WebAppView(WebView webView, String startUrl, NativeCallbacks bridge) {
		this.webView = webView;
		webView.getSettings().setJavaScriptEnabled(true);
		// Links open inside this WebView, so the back key can walk its history
		webView.setWebViewClient(new WebViewClient());
		// Every public @JavascriptInterface method of bridge becomes callable by any page loaded
		// in this WebView.
		webView.addJavascriptInterface(bridge, "bridge");
		webView.loadUrl(startUrl);
	}

	public void evaluate(String script) {
		// No result callback: whatever the script returns is dropped.
		webView.evaluateJavascript(script, null);
	}

	public Object getModule(String name) {
		// Only "app" exists; any other name gives null.
		return "app".equals(name) ? app : null;
	}

	public void destroy() {
		webView.destroy();
	}
}
