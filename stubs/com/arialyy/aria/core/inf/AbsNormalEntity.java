/* Stand-in for the Aria download library's task entity (not served): sizes and path of one download. */
package com.arialyy.aria.core.inf;

public class AbsNormalEntity {

    public volatile long fileSize;
    public volatile long currentProgress;
    public volatile String downloadPath;

    public long getFileSize() {
        return fileSize;
    }

    public long getCurrentProgress() {
        return currentProgress;
    }

    public String getDownloadPath() {
        return downloadPath;
    }
}
