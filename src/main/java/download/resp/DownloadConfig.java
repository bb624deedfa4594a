/*
 * Fields of the config object that the server's /config answer carries under result.
 */
package download.resp;

public class DownloadConfig {

    public String packageName;

    public String downloadUrl;

    public String fileName;

    /** 字节 */
    public long fileSize;

    /** 距离开放下载的秒数 */
    public long timeRemaining;
}
