/*
 * Declares the operations the app shell offers to web content: reloading, switching server URLs,
 * back-button handling, URL handling, and adding, showing, hiding or removing document and content
 * viewers. JavaScriptInterface calls each one.
 */
package ch.ergon.easyapp;

public interface AppController {
    void reload();
    void setServerUrl(String url);
    void registerBackHandler(String url);
    void unregisterBackHandler();
    void handleUrl(String url);
    void openUrlInBrowser(String url);
    /**
     * The top and bottom values are ints here, while JavaScriptInterface receives them as strings
     * and parses them before calling.
     */
    void addDocumentViewer(String url, String type, int top, int bottom);
    void removeDocumentViewer();
    void showDocumentViewer();
    void hideDocumentViewer();
    void openDocument(String url, String type);
    void downloadDocument(String url, String fileExtension, String sessionCookie);
    void addContentViewer(String url, int top, int bottom);
    void removeContentViewer(String url);
    void showContentViewer(String url);
    void hideContentViewer(String url);
    void useDemoServerUrl();
    void useStandardServerUrl();
}
