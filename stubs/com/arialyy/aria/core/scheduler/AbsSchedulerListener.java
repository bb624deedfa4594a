/* Stand-in for the Aria download library's listener type (not served): the task events a generated proxy receives. */
package com.arialyy.aria.core.scheduler;

public abstract class AbsSchedulerListener<TASK, ENTITY> {

    public abstract void onWait(TASK task);

    public abstract void onPre(TASK task);

    public abstract void onTaskStart(TASK task);

    public abstract void onTaskResume(TASK task);

    public abstract void onTaskRunning(TASK task);

    public abstract void onTaskStop(TASK task);

    public abstract void onTaskCancel(TASK task);

    public abstract void onTaskFail(TASK task);

    public abstract void onTaskComplete(TASK task);

    public abstract void onNoSupportBreakPoint(TASK task);

    public abstract void setListener(Object obj);
}
