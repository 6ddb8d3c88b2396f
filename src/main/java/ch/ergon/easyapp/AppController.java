package ch.ergon.easyapp;

public interface AppController {
    void reload();
    void setServerUrl(String url);
    void registerBackHandler(String handler);
    void unregisterBackHandler();
    void handleUrl(String url);
    void openUrlInBrowser(String url);
    void addDocumentViewer(String id, String filename, int x, int y);
    void removeDocumentViewer();
    void showDocumentViewer();
    void hideDocumentViewer();
    void openDocument(String filename, String mimeType);
    void downloadDocument(String url, String filename, String authorization);
    void addContentViewer(String id, int x, int y);
    void removeContentViewer(String id);
    void showContentViewer(String id);
    void hideContentViewer(String id);
    void useDemoServerUrl();
    void useStandardServerUrl();
}
