/* Stand-in for the Aria download library's annotations (not served): they only mark the listener methods, which the generated proxy calls. */
package com.arialyy.annotations;

public @interface Download {

    @interface onWait {}

    @interface onPre {}

    @interface onTaskStart {}

    @interface onTaskRunning {}

    @interface onTaskResume {}

    @interface onTaskStop {}

    @interface onTaskCancel {}

    @interface onTaskFail {}

    @interface onTaskComplete {}

    @interface onNoSupportBreakPoint {}
}
