/*
 * Robolectric tests drive BoxActivity against a loopback BoxServer on the port in
 * R.string.server_url, checking button text, toasts, dialogs, permission requests and logged
 * events. Network and download threads post their replies to the main looper, so the tests wait
 * with waitFor, which polls and idles that looper. The server is stopped after each test so the
 * next test can bind the same port.
 */
package download.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.*;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import download.GCBoxApplication;
import download.core.R;
import server.BoxServer;

import java.io.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class BoxActivityTest {

    private static final String GAME = "com.example.game";
    /**
     * Seeded, so the bytes are the same on every run; 300000 / 1024 = 292.97KB is the size the
     * start test expects.
     */
    private static final byte[] DATA = new byte[300_000];

    static {
        new Random(7).nextBytes(DATA);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final File apk = new File(Environment.getExternalStorageDirectory(), "game.apk");
    /**
     * The partial download beside game.apk; one test fills it in advance, and a finished download
     * must leave none.
     */
    private final File part = new File(apk.getPath() + ".tmp");
    private HttpServer server;

    /** The stand-in server on the app's setting, serving game.apk; download opens in the given seconds. */
    private void serve(long opensIn) throws IOException {
        // opensIn becomes an absolute wall-clock time; until it passes, /config gives an empty
        // download URL and the seconds left.
        File served = new File(app.getCacheDir(), "game.apk");
        Files.write(served.toPath(), DATA);
        int port = Uri.parse(app.getString(R.string.server_url)).getPort();
        server = BoxServer.start(port, served, GAME, System.currentTimeMillis() + opensIn * 1000);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Polls for up to 30 s and idles the main looper after each 5 ms sleep, so callbacks posted
     * from other threads run.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
            shadowOf(getMainLooper()).idle();
        }
    }

    private static BoxActivity launch() {
        return Robolectric.buildActivity(BoxActivity.class).setup().get();
    }

    private static BoxActivity launchShowing(String text) throws InterruptedException {
        BoxActivity activity = launch();
        waitFor(() -> button(activity).equals(text));
        return activity;
    }

    private static void tap(BoxActivity activity) {
        activity.findViewById(R.id.book_enter_game).performClick();
    }

    private static String button(BoxActivity activity) {
        return text(activity, R.id.book_enter_game);
    }

    private static String text(BoxActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * DATracker here logs each event under its own tag, so the tests check events through
     * ShadowLog.
     */
    private static boolean logged(String tag, String msg) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(msg));
    }

    @Test
    public void startShowsTheServersConfig() throws Exception {
        serve(0);
        BoxActivity activity = launchShowing("立即下载");
        assertEquals(app, GCBoxApplication.getInstance());
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(logged("DATracker", "appinit"));
        assertEquals(app.getString(R.string.file_size_warning, "292.97KB"), text(activity, R.id.book_game_tips));
    }

    @Test
    public void beforeDownloadOpensCountsDownAndEnterGameShowsNotice() throws Exception {
        // With three seconds to open, the button reads 进入游戏, the countdown shows 1 to 3 seconds
        // depending on how long the fetch took, and after a tap two dialogs have been shown.
        serve(3);
        BoxActivity activity = launchShowing("进入游戏");
        assertEquals(View.GONE, activity.findViewById(R.id.book_game_tips).getVisibility());
        assertTrue(text(activity, R.id.game_time_cutdown).matches("00:00:0[1-3]"));
        tap(activity);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertTrue(logged("DATracker", "startGame"));
        // The sleep passes the server's wall-clock deadline, and idleFor moves on the looper clock
        // that drives CountDownTimer so it finishes; the button must then offer the download.
        Thread.sleep(3100);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> button(activity).equals("立即下载"));
    }

    @Test
    public void errorAnswersAndAnAbsentServerToast() throws Exception {
        launch();
        waitFor(() -> ShadowToast.showedToast("信息获取失败"));
        serve(0);
        // A 403 answer's msg is toasted as it stands; a 200 answer without result gets the generic
        // failure toast.
        for (String answer : new String[]{"{\"code\":403,\"msg\":\"渠道已关闭\",\"result\":{}}", "{\"code\":200}"}) {
            // HttpServer refuses two contexts on one path, so the old one is removed first.
            server.removeContext("/config");
            server.createContext("/config", exchange -> {
                // Length 0 makes HttpServer send the body chunked.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(answer.getBytes("UTF-8"));
                exchange.close();
            });
            // Clearing the toasts lets the wait below see only this launch's toast.
            ShadowToast.reset();
            launch();
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(answer.contains("403") ? "渠道已关闭" : "信息获取失败", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void noticeShowsOnFirstResumeOnly() {
        // The notice shows even without a server; a second activity adds no dialog, so the
        // shown-once state outlives the first instance.
        launch();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        launch();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void bookingChecksThePhoneNumber() {
        BoxActivity activity = launch();
        TextView mobile = activity.findViewById(R.id.book_edit_mobile);
        mobile.setText("1381234567");
        activity.findViewById(R.id.book_submit_mobile).performClick();
        assertEquals("手机号格式不正确，请重新填写", ShadowToast.getTextOfLatestToast());
        mobile.setText("13812345678");
        activity.findViewById(R.id.book_submit_mobile).performClick();
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadAsksForStorageThenDownloadsAndInstalls() throws Exception {
        serve(0);
        BoxActivity activity = launchShowing("立即下载");
        tap(activity);
        // Without storage permission the tap asks for it. The test answers through request code
        // 12, first denying, which toasts, then granting, which starts the download.
        String[] write = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertArrayEquals(write, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        activity.onRequestPermissionsResult(12, write, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("没有文件读写权限", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(12, write, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> button(activity).equals("安装"));
        assertEquals("下载完成", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.book_enter_progress).getLayoutParams().width > 0);
        assertArrayEquals(DATA, Files.readAllBytes(apk.toPath()));
        assertFalse(part.exists());
        tap(activity);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void partDownloadResumesWithRange() throws Exception {
        // Granting the permission in advance skips the request, and the 1000-byte partial file
        // makes the button offer to continue.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Files.write(part.toPath(), Arrays.copyOf(DATA, 1000));
        serve(0);
        BoxActivity activity = launchShowing("继续下载");
        tap(activity);
        // The task sent Range: bytes=1000-, BoxServer answered 206 with the other 299,000 bytes,
        // and the joined file must equal DATA.
        waitFor(() -> button(activity).equals("安装"));
        assertTrue(logged("BoxActivity", "Resume"));
        assertArrayEquals(DATA, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void pauseThenResumeStartsOverWithoutRangeSupport() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        serve(0);
        CompletableFuture<Void> release = new CompletableFuture<>();
        server.removeContext("/game.apk");
        // Ignores Range and always answers 200 with the full length; it sends 150,000 bytes and
        // then blocks until release completes, stalling the download mid-file.
        server.createContext("/game.apk", exchange -> {
            exchange.sendResponseHeaders(200, DATA.length);
            OutputStream out = exchange.getResponseBody();
            out.write(DATA, 0, DATA.length / 2);
            out.flush();
            release.join();
            out.write(DATA, DATA.length / 2, DATA.length - DATA.length / 2);
            exchange.close();
        });
        BoxActivity activity = launchShowing("立即下载");
        tap(activity);
        waitFor(() -> button(activity).endsWith("%"));
        tap(activity);
        assertEquals("继续下载", button(activity));
        // The download thread notices the stop only after its next read, so the rest must be sent
        // before Stop can arrive.
        release.complete(null);
        waitFor(() -> logged("BoxActivity", "Stop"));
        assertTrue(part.length() < DATA.length);
        // Resuming gets 200 again, which raises the no-breakpoint toast and restarts from byte 0,
        // giving a whole file.
        tap(activity);
        waitFor(() -> button(activity).equals("安装"));
        assertTrue(ShadowToast.showedToast("该下载链接不支持断点"));
        assertArrayEquals(DATA, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void failedDownloadSaysSo() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        serve(0);
        // With the APK path removed the server answers 404, which the task reports as a failure;
        // the button then offers to continue.
        server.removeContext("/game.apk");
        BoxActivity activity = launchShowing("立即下载");
        tap(activity);
        waitFor(() -> ShadowToast.showedToast("下载失败"));
        assertEquals("继续下载", button(activity));
    }

    @Test
    public void installedGameIsAnnouncedAndLaunched() throws Exception {
        // A launcher activity for the game makes it count as installed and gives it a launch
        // intent, so the button reads 启动.
        ComponentName game = new ComponentName(GAME, GAME + ".Main");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(game, launcher);
        serve(0);
        var controller = Robolectric.buildActivity(BoxActivity.class).setup();
        BoxActivity activity = controller.get();
        waitFor(() -> button(activity).equals("启动"));
        // The PACKAGE_ADDED broadcast must bring the success toast and a gameInstalled event.
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + GAME)));
        shadowOf(getMainLooper()).idle();
        assertEquals("安装成功" + GAME, ShadowToast.getTextOfLatestToast());
        assertTrue(logged("DATracker", "gameInstalled"));
        tap(activity);
        assertEquals(game, shadowOf(activity).getNextStartedActivity().getComponent());
        controller.destroy();
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }
}
