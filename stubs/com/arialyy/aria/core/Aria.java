/*
 * Stand-in for the Aria download library (not served): register() joins obj to its generated
 * "<class>$$DownloadListenerProxy"; load(url) gives a task for url reporting to that proxy.
 */
package com.arialyy.aria.core;

import com.arialyy.aria.core.download.DownloadTask;
import com.arialyy.aria.core.inf.AbsNormalEntity;
import com.arialyy.aria.core.scheduler.AbsSchedulerListener;

import java.util.Map;
import java.util.WeakHashMap;

public class Aria {

    private static final Map<Object, AbsSchedulerListener<DownloadTask, AbsNormalEntity>> PROXIES = new WeakHashMap<>();

    private final Object obj;

    private Aria(Object obj) {
        this.obj = obj;
    }

    public static Aria download(Object obj) {
        return new Aria(obj);
    }

    @SuppressWarnings("unchecked")
    public void register() {
        try {
            AbsSchedulerListener<DownloadTask, AbsNormalEntity> proxy = (AbsSchedulerListener<DownloadTask, AbsNormalEntity>)
                    Class.forName(obj.getClass().getName() + "$$DownloadListenerProxy").getDeclaredConstructor().newInstance();
            proxy.setListener(obj);
            PROXIES.put(obj, proxy);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no download listener proxy for " + obj.getClass(), e);
        }
    }

    public DownloadTask load(String url) {
        return new DownloadTask(url, PROXIES.get(obj));
    }
}
