package webapp;

import org.json.JSONObject;

/**
 * The page's "app" module: commands and their data go to the page's $app.receive.
 */
public class AppModule {
	private final WebAppView view;

	AppModule(WebAppView view) {
		this.view = view;
	}

	public void send(String command, String data) {
		// Both arguments are JSON-quoted, so quotes or backslashes in them stay inside the
		// script's string literals.
		view.evaluate("$app.receive(" + JSONObject.quote(command) + ", " + JSONObject.quote(data) + ")");
	}
}
