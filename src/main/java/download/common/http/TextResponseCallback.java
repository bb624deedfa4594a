/*
 * Receives a text request's outcome: status, body, and on failure the error.
 */
package download.common.http;

/**
 * 文本请求的结果，在主线程回调
 */
public interface TextResponseCallback {

    void onSuccess(String url, int statusCode, String content);

    void onFailure(String url, int statusCode, Throwable error, String content);
}
