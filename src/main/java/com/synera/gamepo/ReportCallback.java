package com.synera.gamepo;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public final class ReportCallback implements Callback {

    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        // The body is never read; closing it releases the connection whatever the status.
        response.close();
    }

    @Override
    public final void onFailure(Call call, IOException e) {
    }
}
