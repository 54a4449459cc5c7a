package de.galdenia.prod.sunbow.core;

import org.eclipse.swt.program.Program;

/**
 * <code>BrowserControl</code> opens URLs in the system's web browser.
 */
public class BrowserControl {

	/**
	 * Displays the URL in the system's web browser
	 * @param url the URL to show, e.g. "file:///tmp/out.html" or "http://localhost/"
	 */
	public static void displayURL(String url) {
		if (!Program.launch(url)) {
			PluginBase.setStatusLineErrorMessage("No web browser to show " + url);
		}
	}
}
