/*
 * Drives every bridge command through Page, which plays the web page, and checks the JSON each
 * command sends back on its callback. A local HttpServer started before each test serves /doc.txt
 * and records the token header, giving the download, checkFileExist and openFile tests a real file
 * to fetch. Location tests feed GPS fixes through ShadowLocationManager and poll until the page
 * gets a new reply, because the location SDK delivers from its own thread.
 */
package com.pelbevia.browser.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.client.android.Intents;
import com.qmuiteam.qmui.R;
import com.qmuiteam.qmui.util.QMUIStatusBarHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/** 页面经 JS 桥发出的各个指令 */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * Multi-byte UTF-8 text, so any mangled or truncated download fails the byte comparison.
     */
    private static final byte[] BODY = "合同内容".getBytes(StandardCharsets.UTF_8);
    private final Page page = new Page("url", "https://example.com/");
    private final ShadowLocationManager locations = shadowOf((LocationManager) page.activity.getSystemService(Context.LOCATION_SERVICE));
    private HttpServer server;
    private String token;

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free port, which the download helper reads back from
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/doc.txt", exchange -> {
            token = exchange.getRequestHeaders().getFirst("token");
            // Only paths under /doc.txt reach this handler; any other path, such as /missing.txt,
            // gets the server's 404, which DownloadService treats as a failure.
            exchange.sendResponseHeaders(200, BODY.length);
            exchange.getResponseBody().write(BODY);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String message(String cmd, String... fields) {
        // Sends cmd with callback id 1 and returns only data.message, the text the command
        // reports.
        return page.send(cmd, "1", fields).getJSONObject("data").getString("message");
    }

    @Test
    public void answersCommandsOnTheirCallbacks() {
        // Sent as a bare object keyed __cmd__, the form WebViewBridgeHandler answers itself before
        // handleMessage.
        JSONObject list = page.send(JSONObject.parseObject("{\"__cmd__\":\"getSupportedCmdList\"}"));
        assertEquals("cb", list.getString("callbackId"));
        assertEquals(Arrays.asList("scan", "download", "checkFileExist", "openFile", "login", "gps",
                "getStatusBarHeight", "goBack", "getDeviceId"), list.getJSONArray("data"));
        assertTrue(list.getBooleanValue("removeCallback"));

        // An empty string as the whole data and a command object with an empty cmd are both
        // rejected with the same message.
        assertEquals("未接收到指令", page.send("").getJSONObject("data").getString("message"));
        assertEquals("未接收到指令", message(""));
        // This scan opens ScanActivity and stays unanswered, so the next scan is refused as still
        // running.
        page.send("scan", "1");
        assertEquals("上次调用指令尚未执行完", message("scan"));
    }

    /**
     * Plays a full scan round trip: the started intent must target ScanActivity, creating that
     * activity records the id, and the result is then delivered to the page's activity.
     */
    private JSONObject scan(String id, int resultCode, Intent result) {
        page.send("scan", id);
        Intent intent = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), intent.getComponent().getClassName());
        // Creating ScanActivity from the same intent runs its onCreate, which stores the id used
        // in the answer.
        Robolectric.buildActivity(ScanActivity.class, intent).create();
        shadowOf(page.activity).receiveResult(intent, resultCode, result);
        Page.idle();
        return page.answer().getJSONObject("data");
    }

    @Test
    public void scanAnswersTheCodeRead() {
        JSONObject read = scan("3", Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "hello"));
        // Worked example: id 3 with RESULT_OK and hello answers code 0 with hello. A cancelled
        // scan with id 4 answers code 2 with the unrecognised message, and each answer echoes its
        // own id.
        assertEquals(JSONObject.parseObject("{\"code\":0,\"data\":\"hello\",\"id\":\"3\"}"), read);
        JSONObject unread = scan("4", Activity.RESULT_CANCELED, null);
        assertEquals(JSONObject.parseObject("{\"code\":2,\"data\":\"无法识别\",\"id\":\"4\"}"), unread);
    }

    /** 经桥下载 path，返回提示的文字 */
    private String download(String path) throws InterruptedException {
        ShadowDialog.reset();
        // The path doubles as the callback id and, without its leading slash, as the file name:
        // /doc.txt saves doc.txt.
        page.send("download", path, "url", "http://127.0.0.1:" + server.getAddress().getPort() + path,
                "fileName", path.substring(1), "tk", "token", "tv", "abc");
        // The transfer runs on a background thread, so this polls up to 200 times at 20 ms, about
        // four seconds, draining the main looper until a tip dialog appears.
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(20);
            Page.idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // If no dialog ever appeared, getLatestDialog is null here and the test fails with a
        // NullPointerException.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.qmui_tip_content_id)).getText().toString();
    }

    private void assertViewerOpened() {
        Intent viewer = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // The viewer must get a content URI under the app's FileProvider authority, not a file
        // path, and the type derived from the txt extension.
        assertEquals("content://com.pelbevia.browser.fileprovider/files/Download/doc.txt", viewer.getDataString());
        assertEquals("text/plain", viewer.getType());
    }

    @Test
    public void downloadsOpensAndAnswers() throws Exception {
        // A request lacking fileName or url is answered at once with an error message.
        assertEquals("缺少文件名", message("download", "url", "http://x/"));
        assertEquals("缺少下载路径", message("download", "fileName", "a"));
        assertEquals("下载失败", download("/missing.txt"));
        File dir = page.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        assertFalse(new File(dir, "missing.txt").exists());

        assertEquals("下载成功", download("/doc.txt"));
        assertArrayEquals(BODY, Files.readAllBytes(new File(dir, "doc.txt").toPath()));
        // tk names the header and tv gives its value, so the server saw token: abc.
        assertEquals("abc", token);
        assertViewerOpened();
        // The answer arrives on the download's callback id, which here is the path itself.
        assertEquals(JSONObject.parseObject("{\"code\":0,\"message\":\"下载成功\",\"id\":\"/doc.txt\"}"), page.answer().getJSONObject("data"));
    }

    @Test
    public void checksWhetherTheFileWasDownloaded() throws Exception {
        assertEquals("缺少文件名", message("checkFileExist"));
        assertEquals("不存在", message("checkFileExist", "fileName", "doc.txt"));
        download("/doc.txt");
        JSONObject exists = page.send("checkFileExist", "2", "fileName", "doc.txt").getJSONObject("data");
        assertEquals(JSONObject.parseObject("{\"code\":0,\"message\":\"已经存在\",\"id\":\"2\"}"), exists);
    }

    @Test
    public void opensDownloadedFiles() throws Exception {
        assertEquals("不存在", message("openFile", "fileName", "doc.txt"));
        download("/doc.txt");
        // Clears the viewer the download itself opened, so the next check sees only the one
        // openFile starts.
        shadowOf(page.activity).clearNextStartedActivities();
        page.send("openFile", "2", "fileName", "doc.txt");
        assertViewerOpened();
    }

    /** 定位 SDK 在自己的线程里注册监听：一直给出这个 GPS 位置（没给时只等），直到页面收到新的回复 */
    private JSONObject fix(Page page, double... latitudeLongitude) throws InterruptedException {
        String before = page.web().getLastEvaluatedJavascript();
        // At most 80 rounds, each giving the SDK thread 100 ms of real sleep and the main looper
        // 250 ms of time.
        for (int i = 0; i < 80 && before.equals(page.web().getLastEvaluatedJavascript()); i++) {
            if (latitudeLongitude.length > 0) {
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(latitudeLongitude[0]);
                location.setLongitude(latitudeLongitude[1]);
                location.setAccuracy(5);
                location.setTime(System.currentTimeMillis());
                location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                locations.simulateLocation(location);
            }
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        // After 80 rounds with no new reply this still returns the last one, which may be the
        // earlier reply, so callers check its contents.
        return page.answer();
    }

    @Test
    public void reportsEachFixUntilStoppedOrClosed() throws Exception {
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // 没有开启定位、也没有网络时 SDK 报错
        Page off = new Page("url", "https://example.com/");
        // off is created while location is still off, so its request must end with code 1 and
        // removeCallback true, dropping the page's callback.
        off.send("gps", "e");
        JSONObject failed = fix(off);
        assertEquals(1, failed.getJSONObject("data").getIntValue("code"));
        assertTrue(failed.getBooleanValue("removeCallback"));
        locations.setLocationEnabled(true);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        page.send("gps", "g");
        JSONObject first = fix(page, 31.23, 121.47);
        // A successful fix keeps the callback, so later fixes reach the page on the same id.
        assertFalse(first.getBooleanValue("removeCallback"));
        assertEquals(0, first.getJSONObject("data").getIntValue("code"));
        JSONObject data = first.getJSONObject("data").getJSONObject("data");
        // SDK 把坐标换成了 GCJ-02
        assertEquals(31.228078, data.getDoubleValue("latitude"), 1e-3);
        assertEquals(121.474538, data.getDoubleValue("longitude"), 1e-3);
        assertEquals("gps", data.getString("provider"));

        JSONObject second = fix(page, 31.24, 121.48);
        assertEquals(31.238, second.getJSONObject("data").getJSONObject("data").getDoubleValue("latitude"), 1e-3);

        JSONObject stop = page.send("gps", "g", "msgType", "stop").getJSONObject("data");
        assertEquals("关闭定位成功", stop.getString("message"));
        // closed starts its own request, receives one fix and is then destroyed through its
        // controller, which must end its updates.
        Page closed = new Page("url", "https://example.com/");
        closed.send("gps", "h");
        fix(closed, 31.24, 121.48);
        closed.controller.pause().stop().destroy();
        // Snapshots each page's last reply; feeding another fix afterwards must change neither,
        // which shows that both the stop command and destruction end updates.
        String stopped = page.web().getLastEvaluatedJavascript();
        String closedLast = closed.web().getLastEvaluatedJavascript();
        fix(page, 31.25, 121.49);
        assertEquals(stopped, page.web().getLastEvaluatedJavascript());
        assertEquals(closedLast, closed.web().getLastEvaluatedJavascript());
    }

    @Test
    public void answersDeviceFacts() {
        Settings.Secure.putString(page.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        JSONObject deviceId = page.send("getDeviceId", "5").getJSONObject("data");
        assertEquals(0, deviceId.getIntValue("code"));
        assertEquals("a1b2", deviceId.getString("data"));
        JSONObject statusBar = page.send("getStatusBarHeight", "6").getJSONObject("data");
        assertEquals(0, statusBar.getIntValue("code"));
        // The expected height comes from the same QMUI helper, so this checks that the value is
        // passed through, not a particular number.
        assertEquals(QMUIStatusBarHelper.getStatusbarHeight(page.activity), statusBar.getIntValue("data"));
    }

    @Test
    public void loginAndGoBackLeaveThePage() {
        JSONObject login = page.send("login", "7").getJSONObject("data");
        assertEquals(JSONObject.parseObject("{\"code\":0,\"message\":\"跳转成功\",\"id\":\"7\"}"), login);
        assertTrue(page.activity.isFinishing());

        Page other = new Page("url", "https://example.com/");
        // A fresh page is used because the first is already finishing; goBack with no WebView
        // history closes it as well.
        other.send("goBack", "8");
        assertTrue(other.activity.isFinishing());
    }
}
