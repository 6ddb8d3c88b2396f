/*
 * Exposes the AppController operations to page JavaScript. Each method is marked with
 * @JavascriptInterface, and each one forwards to the controller. Only two methods do more than
 * pass arguments through. The viewer methods take top and bottom as strings from JavaScript and
 * parse them to ints. The two-argument downloadDocument fills in an empty session cookie. WebView
 * calls these methods on its own background thread, not on the UI thread, so the controller must
 * handle the thread switch itself.
 */
package ch.ergon.easyapp;

import android.webkit.JavascriptInterface;

public class JavaScriptInterface {

    /**
     * This is the only state, and it is fixed at construction.
     */
    private final AppController appController;

    public JavaScriptInterface(AppController appController) {
        this.appController = appController;
    }

    @JavascriptInterface
    public void reload() {
        appController.reload();
    }

    @JavascriptInterface
    public void setServerUrl(String url) {
        appController.setServerUrl(url);
    }

    @JavascriptInterface
    public void registerBackHandler(String url) {
        appController.registerBackHandler(url);
    }

    @JavascriptInterface
    public void unregisterBackHandler() {
        appController.unregisterBackHandler();
    }

    @JavascriptInterface
    public void openUrlInBrowser(String url) {
        appController.openUrlInBrowser(url);
    }

    @JavascriptInterface
    public void handleUrl(String url) {
        appController.handleUrl(url);
    }

    @JavascriptInterface
    public void addDocumentViewer(String url, String type, String top, String bottom) {
        // Integer.parseInt throws NumberFormatException for text that is not a whole decimal
        // number, such as "12.5" or "", so the controller is not called in that case.
        appController.addDocumentViewer(url, type, Integer.parseInt(top), Integer.parseInt(bottom));
    }

    @JavascriptInterface
    public void removeDocumentViewer() {
        appController.removeDocumentViewer();
    }

    @JavascriptInterface
    public void showDocumentViewer() {
        appController.showDocumentViewer();
    }

    @JavascriptInterface
    public void hideDocumentViewer() {
        appController.hideDocumentViewer();
    }

    @JavascriptInterface
    public void openDocument(String url, String type) {
        appController.openDocument(url, type);
    }

    @JavascriptInterface
    public void downloadDocument(String url, String fileExtension) {
        // This overload lets scripts leave out the cookie. An empty string is passed in its place.
        appController.downloadDocument(url, fileExtension, "");
    }

    @JavascriptInterface
    public void downloadDocument(String url, String fileExtension, String sessionCookie) {
        appController.downloadDocument(url, fileExtension, sessionCookie);
    }

    @JavascriptInterface
    public void addContentViewer(String url, String top, String bottom) {
        // The parsing here works the same way as in addDocumentViewer, so "80" becomes 80 and
        // non-integer text throws before the controller is called.
        appController.addContentViewer(url, Integer.parseInt(top), Integer.parseInt(bottom));
    }

    @JavascriptInterface
    public void removeContentViewer(String url) {
        appController.removeContentViewer(url);
    }

    @JavascriptInterface
    public void showContentViewer(String url) {
        appController.showContentViewer(url);
    }

    @JavascriptInterface
    public void hideContentViewer(String url) {
        appController.hideContentViewer(url);
    }

    @JavascriptInterface
    public void useDemoServerUrl() {
        appController.useDemoServerUrl();
    }

    @JavascriptInterface
    public void useStandardServerUrl() {
        appController.useStandardServerUrl();
    }
}
