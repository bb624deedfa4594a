/*
 * Stand-in for the Aria download library's task (not served): downloads a URL on a background thread into the
 * file path, resuming with a Range request (else starting over), and sends each event on the main thread.
 */
package com.arialyy.aria.core.download;

import android.os.Handler;
import android.os.Looper;

import com.arialyy.aria.core.inf.AbsNormalEntity;
import com.arialyy.aria.core.scheduler.AbsSchedulerListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class DownloadTask {

    private static final Map<String, DownloadTask> RUNNING = new ConcurrentHashMap<>();

    private final String key;
    private final AbsSchedulerListener<DownloadTask, AbsNormalEntity> listener;
    private final AbsNormalEntity entity = new AbsNormalEntity();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean stopped;

    public DownloadTask(String key, AbsSchedulerListener<DownloadTask, AbsNormalEntity> listener) {
        this.key = key;
        this.listener = listener;
    }

    public DownloadTask setFilePath(String path, boolean forceDownload) {
        entity.downloadPath = path;
        return this;
    }

    public void start() {
        RUNNING.put(key, this);
        post(listener::onPre);
        new Thread(this::download).start();
    }

    public void stop() {
        DownloadTask running = RUNNING.remove(key);
        if (running != null) {
            running.stopped = true;
        }
    }

    private void download() {
        File file = new File(entity.downloadPath);
        long done = file.length();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(key).openConnection();
            if (done > 0) {
                connection.setRequestProperty("Range", "bytes=" + done + "-");
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code);
            }
            boolean resume = done > 0 && code == HttpURLConnection.HTTP_PARTIAL;
            if (done > 0 && !resume) {
                post(listener::onNoSupportBreakPoint);
                done = 0;
            }
            entity.currentProgress = done;
            entity.fileSize = done + connection.getContentLengthLong();
            post(resume ? listener::onTaskResume : listener::onTaskStart);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file, resume)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (stopped) {
                        post(listener::onTaskStop);
                        return;
                    }
                    out.write(buffer, 0, n);
                    entity.currentProgress += n;
                    post(listener::onTaskRunning);
                }
            }
            post(listener::onTaskComplete);
        } catch (IOException e) {
            post(listener::onTaskFail);
        } finally {
            RUNNING.remove(key, this);
        }
    }

    private void post(Consumer<DownloadTask> event) {
        mainHandler.post(() -> event.accept(this));
    }

    public String getKey() {
        return key;
    }

    public long getFileSize() {
        return entity.fileSize;
    }

    public int getPercent() {
        return entity.fileSize <= 0 ? 0 : (int) (entity.currentProgress * 100 / entity.fileSize);
    }

    public AbsNormalEntity getTaskEntity() {
        return entity;
    }

    public AbsNormalEntity getEntity() {
        return entity;
    }

    public AbsNormalEntity getDownloadEntity() {
        return entity;
    }
}
