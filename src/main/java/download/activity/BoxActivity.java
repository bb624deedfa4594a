/*
 * Drives a one-screen game download page. On creation it asks for phone-state permission and
 * fetches a DownloadConfig using the application's comment. From that config it sets the main
 * button's label and downloadState: the game is installed, its APK exists, a partial .tmp file
 * exists, or only a countdown applies. Clicking the main button then pauses, starts, installs or
 * launches according to downloadState. Aria download callbacks, delivered through the listener
 * proxy, move downloadState and update the label and progress bar. Downloads are written to a .tmp
 * file next to the APK path and renamed when complete. A package-added receiver reports when the
 * configured package gets installed.
 */
package download.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.arialyy.annotations.Download;
import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.download.DownloadTask;
import com.arialyy.frame.permission.PermissionManager;
import com.arialyy.frame.util.show.T;

import download.GCBoxApplication;
import download.common.http.TextResponseCallback;
import download.common.hubble.UserBehavior;
import download.common.log.DebugLog;
import download.common.util.DialogUtil;
import download.common.util.FileUtil;
import download.common.util.HttpClientHelper;
import download.common.util.InstallUtil;
import download.common.util.PhoneNumberUtil;
import download.core.R;
import download.resp.DownloadConfig;
import download.resp.DownloadResult;
import download.view.CutDownTimeView;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

public class BoxActivity extends Activity implements View.OnClickListener, CutDownTimeView.OnCountDownTimerListener, DialogUtil.DialogActionPerform {

    public static final String TAG = "BoxActivity";

    /**
     * Copied from GCBoxApplication in onCreate and sent with every config request, including the
     * retry after the countdown ends.
     */
    private String mComment;

    /**
     * Set only from a response whose code is 200 and whose result is non-null; it stays null
     * before that. getFileName and completeAction read it.
     */
    private DownloadConfig mDownloadConfig;

    private LinearLayout mBookMobilePanel;
    private CutDownTimeView mGameTimeCutdown;
    private TextView mBookGameTitle;
    private TextView mBookGameSubtitle;

    private EditText mBookEditMobile;
    private TextView mBookSubmitMobile;

    private TextView mBookEnterGame;
    private TextView mBookGameTips;

    private TextView mBookActionRule;

    /**
     * Progress bar whose layout width is set in dp from the task percent; 100% gives 125 dp.
     */
    private TextView mProgressView;

    /**
     * Request codes that onRequestPermissionsResult uses to tell the two permission requests
     * apart.
     */
    private static final int PHONE_STATE_REQUEST = 11;
    private static final int WRITE_STATE_REQUEST = 12;

    /**
     * Key of the Aria task this screen follows. Each download callback ignores tasks whose key
     * differs from it.
     */
    private String mDownloadUrl = "";

    /**
     * Values for downloadState. INIT holds until onUpdateUI or an Aria callback changes it.
     */
    public static final int DOWNLOAD_INIT = 0;
    public static final int DOWNLOAD_RUNNING = 1;
    public static final int DOWNLOAD_PAUSE = 2;
    public static final int DOWNLOAD_COMPLETE = 3;

    /**
     * Written by onUpdateUI, onClick and the Aria callbacks. onClick reads it to decide whether to
     * pause, install or launch, or start a download.
     */
    private volatile int downloadState = DOWNLOAD_INIT;

    /**
     * Kept so that onDestroy can unregister the receiver registered in bindActionListener.
     */
    private BroadcastReceiver mInstallReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.box_main);

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // Asks without waiting for the answer. A grant only sends the appinit event a second
            // time, from onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, PHONE_STATE_REQUEST);
        }
        UserBehavior.uploadEventTag("appinit");
        mComment = GCBoxApplication.getInstance().getComment();

        // Views must be found before bindActionListener attaches listeners to them and before the
        // request callback writes to them.
        findViews();
        bindActionListener();
        requestDownloadInfo(mComment);

    }

    @Override
    protected void onResume() {
        super.onResume();
        String PREF_KEY = "USERS";
        String PREF_KEY_SHOW_TIPS = "SHOW_TIPS";
        // The notice is shown only once: the flag reads false until it is written here, and true
        // on every later resume.
        boolean showNotice = getSharedPreferences(PREF_KEY, MODE_PRIVATE).getBoolean(PREF_KEY_SHOW_TIPS, false);
        if (!showNotice) {
            // commit writes synchronously, so the flag is stored before the dialog opens.
            getSharedPreferences(PREF_KEY, MODE_PRIVATE).edit().putBoolean(PREF_KEY_SHOW_TIPS, true).commit();
            DialogUtil.createGCNotice(this, new DialogUtil.DialogActionPerform() {
                @Override
                public void doOkAction(Object data) {

                }

                @Override
                public void doCancelAction(Object data) {

                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in bindActionListener, which onCreate reaches.
        unregisterReceiver(mInstallReceiver);
        super.onDestroy();
    }

    /**
     * 请求下载相关的信息
     */
    private void requestDownloadInfo(String comment) {

        // A response counts only if it parses, has a non-null result and has code 200. A non-200
        // code shows the server's msg; every other miss shows the generic failure toast.
        HttpClientHelper.requestDownloadConfig(comment, new TextResponseCallback() {
            @Override
            public void onSuccess(String url, int statusCode, String content) {
                boolean updated = false;
                if (!TextUtils.isEmpty(content)) {
                    DownloadResult result = JSON.parseObject(content, DownloadResult.class);
                    if (result != null && result.result != null) {
                        if (result.code == 200) {
                            updated = true;
                            onUpdateUI(result.result);
                        } else {
                            Toast.makeText(BoxActivity.this, result.msg, Toast.LENGTH_LONG).show();
                            // Returning here skips the generic toast, so only the server message
                            // appears.
                            return;
                        }
                    }
                }
                if (!updated) {
                    Toast.makeText(BoxActivity.this, "信息获取失败", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(String url, int statusCode, Throwable error, String content) {
                Toast.makeText(BoxActivity.this, "信息获取失败", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void requestMobileBook(String mobile, String comment) {
        Toast.makeText(this, "提交成功", Toast.LENGTH_LONG).show();
    }

    private void bindActionListener() {
        // Registers with Aria so the @Download methods below receive task events.
        Aria.download(BoxActivity.this).register();
        mBookEnterGame.setOnClickListener(this);
        mBookSubmitMobile.setOnClickListener(this);
        mBookActionRule.setOnClickListener(this);
        mGameTimeCutdown.setDownTimerListener(this);

        // 监听应用安装的广播
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PACKAGE_ADDED");
        // PACKAGE_ADDED intents carry a package: URI, so the filter needs this scheme to match
        // them.
        filter.addDataScheme("package");
        registerReceiver(mInstallReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
                    // The scheme-specific part of a package: URI is the package name itself.
                    String packageName = intent.getData().getSchemeSpecificPart();
                    // Ignores installs that happen before a config arrives, and installs of any
                    // other package.
                    if (mDownloadConfig != null && packageName.equals(mDownloadConfig.packageName)) {
                        UserBehavior.uploadEventTag("gameInstalled");
                        Toast.makeText(context, "安装成功" + packageName, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }, filter);
    }

    @Override
    public void onClick(View v) {
        if (mBookSubmitMobile.equals(v)) {
            UserBehavior.uploadEventTag("submitPhone");
            String userMobile = mBookEditMobile.getText().toString();

            // Only numbers that pass PhoneNumberUtil.isMobile reach requestMobileBook.
            if (!PhoneNumberUtil.isMobile(userMobile)) {
                Toast.makeText(this, "手机号格式不正确，请重新填写", Toast.LENGTH_SHORT).show();
                return;
            }
            requestMobileBook(userMobile, mComment);

        } else if (mBookEnterGame.equals(v)) {
            // The tips are visible only when the config has a download URL. This branch is
            // therefore the downloadable case, and the else branch is the countdown or launch-only
            // case.
            if (mBookGameTips.getVisibility() == View.VISIBLE) {
                if (downloadState == DOWNLOAD_RUNNING) {
                    //暂停
                    Aria.download(this).load(mDownloadUrl).stop();
                    // Stopping the task also fires taskStop, which sets the same state and label
                    // again.
                    UserBehavior.uploadEventTag("downloadPaused");
                    downloadState = DOWNLOAD_PAUSE;
                    mBookEnterGame.setText("继续下载");

                } else if (downloadState == DOWNLOAD_COMPLETE) {
                    //启动或安装
                    completeAction();

                } else {
                    // 下载
                    UserBehavior.uploadEventTag("downloadGame");
                    // Both INIT and PAUSE go through startDownloadAction.
                    startDownloadAction();
                }
            } else {
                if (downloadState == DOWNLOAD_COMPLETE) {
                    //启动或安装
                    completeAction();
                    return;
                }
                //进入游戏
                UserBehavior.uploadEventTag("startGame");
                // Launch-only case: shows the notice dialog, using this activity's empty ok and
                // cancel handlers.
                DialogUtil.createGCNotice(this, this);

            }
        }
    }


    /**
     * Launches the configured package if it is installed; otherwise installs the APK at
     * getFilePath if that file exists. Nothing happens when neither is true. It reads
     * mDownloadConfig.packageName directly.
     */
    private void completeAction() {
        //判断是否安装
        if (InstallUtil.isAppInstalled(this, mDownloadConfig.packageName)) {
            //启动
            InstallUtil.openApp(this, mDownloadConfig.packageName);
        } else {
            //判断安装包是否存在
            File file = new File(getFilePath());
            if (file != null && file.exists()) {
                InstallUtil.installApk(this, file);
            }
        }
    }

    /**
     * 时间到回调
     */
    @Override
    public void onFinish() {
        //计时完成，再次重新请求信息
        if (mDownloadConfig != null && TextUtils.isEmpty(mDownloadConfig.downloadUrl)) {
            // Refetches only while the config still has no download URL, so a later response can
            // switch the screen into download mode.
            requestDownloadInfo(mComment);
        }
    }

    @Override
    public void doOkAction(Object data) {
    }

    @Override
    public void doCancelAction(Object data) {

    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.N)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A granted phone-state request sends the appinit event again.
        if (requestCode == PHONE_STATE_REQUEST && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            UserBehavior.uploadEventTag("appinit");
        }
        // A storage grant continues the download that startDownloadAction was waiting on; a denial
        // only shows a short message.
        if (requestCode == WRITE_STATE_REQUEST) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startDownloadTask();
            } else {
                T.showShort(this, "没有文件读写权限");
            }
        }
    }

    private void startDownloadTask() {
        // Aria writes to the APK path plus .tmp. taskComplete renames that file to the .apk path,
        // and onUpdateUI treats an existing .tmp file as a download to resume.
        String path = getFilePath() + ".tmp";
        Aria.download(BoxActivity.this).load(mDownloadUrl).setFilePath(path, false).start();
    }

    private String getFileName() {
        // Default base name, used when the config gives no file name or one that resolves outside
        // external storage.
        String fileName = "mrzh";
        if (mDownloadConfig != null && !TextUtils.isEmpty(mDownloadConfig.fileName)
                && isInsideStorage(mDownloadConfig.fileName)) {
            fileName = mDownloadConfig.fileName;
        }
        return fileName;
    }

    /**
     * Resolves base/name.apk to its canonical path and accepts it only if it stays below the
     * external storage root. For example, the name "../x" resolves outside the root and returns
     * false, so getFileName keeps the default. An IOException during resolution also rejects the
     * name.
     */
    private boolean isInsideStorage(String name) {
        try {
            File base = Environment.getExternalStorageDirectory();
            String basePath = base.getCanonicalPath();
            String target = new File(base.getPath() + "/" + name + ".apk").getCanonicalPath();
            return target.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void startDownloadAction() {
        // Does nothing if there is no config or the download URL is empty.
        if (mDownloadConfig != null && !TextUtils.isEmpty(mDownloadConfig.downloadUrl)) {
            // Storage permission is checked at runtime from API 23; older versions start the
            // download directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (PermissionManager.getInstance().checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    startDownloadTask();
                } else {
                    // The answer arrives in onRequestPermissionsResult with WRITE_STATE_REQUEST.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_STATE_REQUEST);
                }
            } else {
                startDownloadTask();
            }
        }
    }

    /**
     * 更新UI
     *
     * @param result 下載信息
     */
    private void onUpdateUI(DownloadConfig result) {

        // The config must be stored before getFilePath runs, because the file name comes from it.
        mDownloadConfig = result;
        File file = new File(getFilePath());
        File tmpFile = new File(getFilePath() + ".tmp");
        mDownloadUrl = result.downloadUrl;
        // Clears the countdown; only the branch with no URL sets it again.
        mGameTimeCutdown.setDownTime(0);
        // Label and state are chosen in this order: an installed package gives launch and
        // COMPLETE; an existing APK gives install and COMPLETE; a .tmp file gives resume and
        // PAUSE; a URL alone gives download and leaves the state unchanged; no URL shows the
        // countdown and enter-game.
        if (InstallUtil.isAppInstalled(this, mDownloadConfig.packageName)) {
            mBookEnterGame.setText("启动");
            downloadState = DOWNLOAD_COMPLETE;
        } else {
            //判断包是否存在
            if (!TextUtils.isEmpty(result.downloadUrl) && file != null && file.exists()) {
                mBookEnterGame.setText("安装");
                downloadState = DOWNLOAD_COMPLETE;

            } else if (!TextUtils.isEmpty(result.downloadUrl) && tmpFile != null && tmpFile.exists()) {
                mBookEnterGame.setText("继续下载");
                downloadState = DOWNLOAD_PAUSE;

            } else if (!TextUtils.isEmpty(result.downloadUrl)) {
                mBookEnterGame.setText("立即下载");
            } else {
                //显示倒计时
                mGameTimeCutdown.setDownTime(result.timeRemaining);
                mBookEnterGame.setText("进入游戏");
            }
        }

        if (!TextUtils.isEmpty(result.downloadUrl)) {
            mBookGameTips.setVisibility(View.VISIBLE);
            // file_size_warning is a format string, filled here with the formatted fileSize.
            mBookGameTips.setText(String.format(getString(R.string.file_size_warning), FileUtil.formatFileSize(result.fileSize)));
        } else {
            mBookGameTips.setVisibility(View.GONE);
        }
        // The timer starts in every case, but its onFinish refetches only when there is no URL.
        mGameTimeCutdown.startDownTimer();
    }

    @Download.onWait
    void onWait(DownloadTask task) {
        if (task.getKey().equals(mDownloadUrl)) ;
    }

    @Download.onPre
    protected void onPre(DownloadTask task) {
        if (task.getKey().equals(mDownloadUrl)) ;
    }

    @Download.onTaskStart
    void taskStart(DownloadTask task) {
        if (task.getKey().equals(mDownloadUrl)) {
            UserBehavior.uploadEventTag("downloadStarting");
            DebugLog.i(TAG, "Start");
        }
    }

    @Download.onTaskRunning
    protected void running(final DownloadTask task) {
        if (task.getKey().equals(mDownloadUrl)) {
            // Marks RUNNING on every progress event, so the next click pauses the download.
            downloadState = DOWNLOAD_RUNNING;
            // When the file size is zero, only the label changes, to 0%, and the bar is left as it
            // is.
            if (task.getFileSize() == 0) {
                mBookEnterGame.setText("0%");
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mProgressView != null) {
                            // Width in dp is percent × 125 / 100 + 0.5. For example, 40% gives
                            // 50.5 dp, which dp2px at density 2 turns into 101 px.
                            mProgressView.getLayoutParams().width = dp2px(task.getPercent() * 125 / 100f + 0.5f);
                            mProgressView.requestLayout();
                            mBookEnterGame.setText(getPercentOwn(task) + "%");
                        }
                    }
                });
            }

        }
    }

    @Download.onTaskResume
    void taskResume(DownloadTask task) {
        if (task.getKey().equals(mDownloadUrl)) {
            DebugLog.i(TAG, "Resume");
        }
    }

    @Download.onTaskStop
    void taskStop(DownloadTask task) {
        if (task.getKey().equals(mDownloadUrl)) {
            // Stop, cancel and fail all fall back to PAUSE with the resume label, so the next
            // click starts the download again.
            downloadState = DOWNLOAD_PAUSE;
            mBookEnterGame.setText("继续下载");
            DebugLog.i(TAG, "Stop");
        }
    }

    @Download.onTaskCancel
    void taskCancel(DownloadTask task) {
        if (task.getKey().equals(mDownloadUrl)) {
            downloadState = DOWNLOAD_PAUSE;
            mBookEnterGame.setText("继续下载");
            DebugLog.i(TAG, "Cancel");
        }
    }

    @Download.onTaskFail
    void taskFail(DownloadTask task) {
        if (task.getKey().equals(mDownloadUrl)) {
            downloadState = DOWNLOAD_PAUSE;
            mBookEnterGame.setText("继续下载");
            Toast.makeText(this, "下载失败", Toast.LENGTH_SHORT).show();
            DebugLog.i(TAG, "Fail");
        }
    }

    @Download.onTaskComplete
    void taskComplete(DownloadTask task) {
        if (task.getKey().equals(mDownloadUrl)) {
            downloadState = DOWNLOAD_COMPLETE;
            UserBehavior.uploadEventTag("downloadCompleted");
            mBookEnterGame.setText("安装");
            File apkFile = new File(getFilePath());
            File tmpFile = new File(task.getDownloadEntity().getDownloadPath());
            // Moves the finished .tmp download onto the .apk path that completeAction and
            // onUpdateUI check.
            tmpFile.renameTo(apkFile);
            Toast.makeText(this, "下载完成", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns progress as a percent with three decimals; for example, 512 of 2048 bytes gives
     * "25.000". It returns "0" for a missing task or a zero file size, which avoids dividing by
     * zero.
     */
    private String getPercentOwn(DownloadTask task) {

        if (task == null || task.getTaskEntity() == null || task.getEntity().getFileSize() == 0) {
            return "0";
        }
        double per = task.getEntity().getCurrentProgress() * 100.0 / task.getEntity().getFileSize();
        DecimalFormat df = new DecimalFormat("0.000");
        return df.format(per);
    }

    @Download.onNoSupportBreakPoint()
    public void onNoSupportBreakPoint(DownloadTask task) {
        if (task.getKey().equals(mDownloadUrl)) {
            T.showShort(this, "该下载链接不支持断点");
        }
    }


    public int dp2px(float dp) {
        float density = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds non-negative values to the nearest pixel; for
        // example, 11 dp at density 1.5 gives 16.5 + 0.5 = 17.
        return (int) (dp * density + 0.5);
    }

    private String getFilePath() {
        // APK path in the external storage root, named by getFileName with .apk added.
        return Environment.getExternalStorageDirectory().getPath() + "/" + getFileName() + ".apk";
    }

    private void findViews() {
        // Must run after setContentView(R.layout.box_main), because these ids come from that
        // layout.
        mProgressView = findViewById(R.id.book_enter_progress);
        mBookGameTitle = findViewById(R.id.book_game_title);
        mGameTimeCutdown = findViewById(R.id.game_time_cutdown);
        mBookGameSubtitle = findViewById(R.id.book_game_subtitle);
        mBookMobilePanel = findViewById(R.id.book_mobile_panel);
        mBookEditMobile = findViewById(R.id.book_edit_mobile);
        mBookSubmitMobile = findViewById(R.id.book_submit_mobile);
        mBookEnterGame = findViewById(R.id.book_enter_game);
        mBookGameTips = findViewById(R.id.book_game_tips);
        mBookActionRule = findViewById(R.id.book_action_rule);
    }

}
