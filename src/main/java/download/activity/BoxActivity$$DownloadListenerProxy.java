/*
 * Forwards Aria download scheduler events for DownloadTask to the matching BoxActivity handler,
 * sometimes under a different name: onTaskRunning calls running, and onTaskStop calls taskStop.
 * Each callback first looks up a key set in keyMapping under the target method's name. If there is
 * no set, every task is passed on; if there is one, only tasks whose key it contains get through.
 * setListener must run before any event arrives, because every callback dereferences obj.
 */
package download.activity;

import com.arialyy.aria.core.download.DownloadTask;
import com.arialyy.aria.core.inf.AbsNormalEntity;
import com.arialyy.aria.core.scheduler.AbsSchedulerListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class BoxActivity$$DownloadListenerProxy extends AbsSchedulerListener<DownloadTask, AbsNormalEntity> {
  /**
   * Maps a handler method name to the task keys it accepts. A missing entry means no filtering,
   * and an empty set blocks every task.
   */
  private Map<String, Set<String>> keyMapping = new HashMap<>();

  /**
   * The activity that receives the events; it stays null until setListener is called.
   */
  private BoxActivity obj;

  @Override public void onTaskCancel(DownloadTask task) {
    Set<String> keys = keyMapping.get("taskCancel");
    if (keys != null) {
      // With a set present, a task whose key is not listed is dropped without any call.
      if (keys.contains(task.getKey())) obj.taskCancel(task);
    } else {
      obj.taskCancel(task);
    }
  }

  @Override public void onTaskComplete(DownloadTask task) {
    Set<String> keys = keyMapping.get("taskComplete");
    if (keys != null) {
      if (keys.contains(task.getKey())) obj.taskComplete(task);
    } else {
      obj.taskComplete(task);
    }
  }

  @Override public void onPre(DownloadTask task) {
    Set<String> keys = keyMapping.get("onPre");
    if (keys != null) {
      if (keys.contains(task.getKey())) obj.onPre(task);
    } else {
      obj.onPre(task);
    }
  }

  @Override public void onTaskFail(DownloadTask task) {
    Set<String> keys = keyMapping.get("taskFail");
    if (keys != null) {
      if (keys.contains(task.getKey())) obj.taskFail(task);
    } else {
      obj.taskFail(task);
    }
  }

  @Override public void onTaskStart(DownloadTask task) {
    Set<String> keys = keyMapping.get("taskStart");
    if (keys != null) {
      if (keys.contains(task.getKey())) obj.taskStart(task);
    } else {
      obj.taskStart(task);
    }
  }

  @Override public void onNoSupportBreakPoint(DownloadTask task) {
    Set<String> keys = keyMapping.get("onNoSupportBreakPoint");
    if (keys != null) {
      if (keys.contains(task.getKey())) obj.onNoSupportBreakPoint(task);
    } else {
      obj.onNoSupportBreakPoint(task);
    }
  }

  @Override public void onTaskResume(DownloadTask task) {
    Set<String> keys = keyMapping.get("taskResume");
    if (keys != null) {
      if (keys.contains(task.getKey())) obj.taskResume(task);
    } else {
      obj.taskResume(task);
    }
  }

  @Override public void onWait(DownloadTask task) {
    Set<String> keys = keyMapping.get("onWait");
    if (keys != null) {
      if (keys.contains(task.getKey())) obj.onWait(task);
    } else {
      obj.onWait(task);
    }
  }

  @Override public void onTaskRunning(DownloadTask task) {
    // Looked up under "running", the BoxActivity method name, not under the callback's own name.
    Set<String> keys = keyMapping.get("running");
    if (keys != null) {
      if (keys.contains(task.getKey())) obj.running(task);
    } else {
      obj.running(task);
    }
  }

  @Override public void onTaskStop(DownloadTask task) {
    Set<String> keys = keyMapping.get("taskStop");
    if (keys != null) {
      if (keys.contains(task.getKey())) obj.taskStop(task);
    } else {
      obj.taskStop(task);
    }
  }

  @Override public void setListener(Object obj) {
    // The cast throws ClassCastException for anything other than a BoxActivity.
    this.obj = (BoxActivity) obj;
  }
}
