package webapp;

import android.content.Context;
import android.webkit.JavascriptInterface;

import control.AppController;

/**
 * The native side that the page calls as the JavaScript object "bridge". The page's calls arrive on
 * the WebView's JavaBridge thread.
 */
public abstract class NativeCallbacks {
	public NativeCallbacks(Context context) {
	}

	public abstract AppController getController();

	public abstract void onOpenUrl(String url);

	public abstract void onRequestDelegate();

	public abstract void onMessage(String msg);

	/**
	 * Runs on the JavaBridge thread, so subclasses that touch views have to move that work to the
	 * main thread.
	 */
	@JavascriptInterface
	public void openUrl(String url) {
		onOpenUrl(url);
	}

	@JavascriptInterface
	public void requestDelegate() {
		onRequestDelegate();
	}

	@JavascriptInterface
	public void message(String msg) {
		onMessage(msg);
	}
}
