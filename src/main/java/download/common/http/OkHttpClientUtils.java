/*
 * Sends GET requests through one shared OkHttp client and hands each outcome to a
 * TextResponseCallback on the main thread. init must run before get, because get reads both static
 * fields that init sets.
 */
package download.common.http;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpClientUtils {

    private static OkHttpClient client;
    private static Handler mainHandler;

    public static void init(Context context) {
        client = new OkHttpClient();
        mainHandler = new Handler(context.getMainLooper());
    }

    /**
     * GET 请求，结果回到主线程
     */
    public static void get(final String url, final TextResponseCallback callback) {
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure has no HTTP status, so it reports code 0 and null content.
                mainHandler.post(() -> callback.onFailure(url, 0, e, null));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int code = response.code();
                // The body is read here on OkHttp's thread, so the callback gets a finished
                // string.
                String content = response.body().string();
                if (response.isSuccessful()) {
                    mainHandler.post(() -> callback.onSuccess(url, code, content));
                } else {
                    // Non-2xx answers still pass their body, so a 404 gives onFailure(url, 404,
                    // IOException("HTTP 404"), body).
                    mainHandler.post(() -> callback.onFailure(url, code, new IOException("HTTP " + code), content));
                }
            }
        });
    }
}
