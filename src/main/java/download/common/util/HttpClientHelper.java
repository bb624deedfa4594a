/*
 * Builds the config request URL from the app's server_url string and sends it as a GET.
 */
package download.common.util;

import download.GCBoxApplication;
import download.common.http.OkHttpClientUtils;
import download.common.http.TextResponseCallback;
import download.core.R;
import okhttp3.HttpUrl;

public class HttpClientHelper {

    /**
     * 请求下载配置，服务器地址见 R.string.server_url
     */
    public static void requestDownloadConfig(String comment, TextResponseCallback callback) {
        String server = GCBoxApplication.getInstance().getString(R.string.server_url);
        // addQueryParameter encodes comment, so spaces or an ampersand stay inside one value;
        // HttpUrl.get throws IllegalArgumentException when server_url is not a valid http or https
        // URL.
        HttpUrl url = HttpUrl.get(server + "/config").newBuilder().addQueryParameter("comment", comment).build();
        OkHttpClientUtils.get(url.toString(), callback);
    }
}
