/*
 * Callable that sends one POST to SERVER_URL plus /api/app/version and yields the answer's body
 * text. The caller supplies the body and the headers and chooses which thread runs call().
 */
package o;

import com.synera.gamepo.BuildConfig;

import java.io.IOException;
import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts the body, with each header pair (name, value), to the server's version/configuration
 * endpoint and returns the answer's body. A failed call or an HTTP error throws.
 */
public class HttpPostTask implements Callable<String> {

    /**
     * Fixed once, when the class loads, from the build-time SERVER_URL.
     */
    private static final String VERSION_URL = BuildConfig.SERVER_URL + "/api/app/version";

    private final RequestBody body;
    private final String[][] headers;

    public HttpPostTask(RequestBody body, String[][] headers, int unused) {
        this.body = body;
        this.headers = headers;
    }

    @Override
    public String call() throws IOException {
        Request.Builder request = new Request.Builder().url(VERSION_URL).post(body);
        // Each inner array is read as [name, value]; addHeader keeps duplicates, so one name can
        // be sent more than once.
        for (String[] header : headers) {
            request.addHeader(header[0], header[1]);
        }
        // A new OkHttpClient is made for each call; try-with-resources closes the response on
        // every path, including the throw for a non-2xx code.
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            return response.body().string();
        }
    }
}
