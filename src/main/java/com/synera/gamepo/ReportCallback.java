package com.synera.gamepo;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public final class ReportCallback implements Callback {

    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        // The body is never read, but closing it in finally releases the connection whatever the
        // status.
        try {
            if (!response.isSuccessful()) {
                response.code();
            }
        } finally {
            response.close();
        }
    }

    @Override
    public final void onFailure(Call call, IOException e) {
    }
}
