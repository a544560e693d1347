package lib;

/** The page's callback into the app (the WebToken bridge). */
public interface JsBridge {

    /** A blob the page read as a data URL, with its blob URL and MIME type. */
    void onBlobData(String dataUrl, String url, String mimeType);
}
