package ch.ergon.easyapp;

import android.webkit.JavascriptInterface;

public class JavaScriptInterface {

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
    public void registerBackHandler(String backHandler) {
        appController.registerBackHandler(backHandler);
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
    public void addDocumentViewer(String documentViewerId, String filename, String height, String width) {
        int y = Integer.parseInt(height);
        int x = Integer.parseInt(width);
        appController.addDocumentViewer(documentViewerId, filename, y, x);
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
    public void openDocument(String filename, String mimeType) {
        appController.openDocument(filename, mimeType);
    }

    @JavascriptInterface
    public void downloadDocument(String url, String token) {
        appController.downloadDocument(url, token, "");
    }

    @JavascriptInterface
    public void downloadDocument(String url, String token, String authorization) {
        appController.downloadDocument(url, token, authorization);
    }

    @JavascriptInterface
    public void addContentViewer(String contentViewerId, String y, String x) {
        int height = Integer.parseInt(y);
        int width = Integer.parseInt(x);
        appController.addContentViewer(contentViewerId, height, width);
    }

    @JavascriptInterface
    public void removeContentViewer(String contentViewerId) {
        appController.removeContentViewer(contentViewerId);
    }

    @JavascriptInterface
    public void showContentViewer(String contentViewerId) {
        appController.showContentViewer(contentViewerId);
    }

    @JavascriptInterface
    public void hideContentViewer(String contentViewerId) {
        appController.hideContentViewer(contentViewerId);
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
