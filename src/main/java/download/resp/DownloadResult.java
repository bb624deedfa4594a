/*
 * The whole /config answer: a status code, a message and the config.
 */
package download.resp;

public class DownloadResult {

    public int code;

    public String msg;

    public DownloadConfig result;
}
