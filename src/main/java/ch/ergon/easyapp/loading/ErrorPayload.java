/*
 * Bundles the WebView, numeric error code and description of a failed load so they reach the error
 * page together.
 */
package ch.ergon.easyapp.loading;

import android.webkit.WebView;

public class ErrorPayload {

	private WebView webView;
	private int errorCode;
	private String description;

	public ErrorPayload(WebView webView, int errorCode, String description) {
		this.webView = webView;
		this.errorCode = errorCode;
		this.description = description;
	}

	public WebView getWebView() {
		return webView;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Used when State logs an error, e.g. code 404 with description x gives { errorCode: 404,
	 * description: 'x' }.
	 */
	public String toString() {
		return "{ errorCode: " + errorCode + ", description: '" + description + "' }";
	}

}
