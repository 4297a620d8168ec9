package com.pelbevia.browser.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.qmuiteam.qmui.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final byte[] BODY = "合同内容".getBytes(StandardCharsets.UTF_8);
    private final Page page = new Page("url", "https://example.com/");
    private final HttpServer server = serve();
    private String token;

    private HttpServer serve() {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                token = exchange.getRequestHeaders().getFirst("token");
                boolean found = exchange.getRequestURI().getPath().equals("/doc.txt");
                exchange.sendResponseHeaders(found ? 200 : 404, found ? BODY.length : -1);
                exchange.getResponseBody().write(found ? BODY : new byte[0]);
                exchange.close();
            });
            server.start();
            return server;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** 经桥下载，等到提示出现，返回提示的文字 */
    private String download(String path, String fileName) throws InterruptedException {
        ShadowDialog.reset();
        page.send("download", "d" + path, "url", "http://127.0.0.1:" + server.getAddress().getPort() + path,
                "fileName", fileName, "tk", "token", "tv", "abc");
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(20);
            Page.idle();
        }
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.qmui_tip_content_id)).getText().toString();
    }

    private File file(String fileName) {
        return new File(page.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
    }

    @Test
    public void downloadsOpensAndAnswers() throws Exception {
        assertEquals("缺少文件名", page.send("download", "1", "url", "http://x/").getJSONObject("data").getString("message"));
        assertEquals("缺少下载路径", page.send("download", "2", "fileName", "a").getJSONObject("data").getString("message"));

        assertEquals("下载失败", download("/missing.txt", "missing.txt"));
        assertFalse(file("missing.txt").exists());

        assertEquals("下载成功", download("/doc.txt", "doc.txt"));
        assertArrayEquals(BODY, Files.readAllBytes(file("doc.txt").toPath()));
        assertEquals("abc", token);
        assertViewerOpened("doc.txt");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(JSONObject.parseObject("{\"code\":0,\"message\":\"下载成功\",\"id\":\"d/doc.txt\"}"), page.answer().getJSONObject("data"));
    }

    private void assertViewerOpened(String fileName) {
        Intent viewer = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("content://com.pelbevia.browser.fileprovider/files/Download/" + fileName, viewer.getDataString());
        assertEquals("text/plain", viewer.getType());
    }

    @Test
    public void checksWhetherTheFileWasDownloaded() throws Exception {
        assertEquals("缺少文件名", page.send("checkFileExist", "1").getJSONObject("data").getString("message"));
        assertEquals("不存在", page.send("checkFileExist", "2", "fileName", "doc.txt").getJSONObject("data").getString("message"));
        download("/doc.txt", "doc.txt");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        JSONObject exists = page.send("checkFileExist", "3", "fileName", "doc.txt").getJSONObject("data");
        assertEquals(JSONObject.parseObject("{\"code\":0,\"message\":\"已经存在\",\"id\":\"3\"}"), exists);
    }

    @Test
    public void opensDownloadedFiles() throws Exception {
        assertEquals("不存在", page.send("openFile", "1", "fileName", "doc.txt").getJSONObject("data").getString("message"));
        download("/doc.txt", "doc.txt");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(page.activity).clearNextStartedActivities();
        page.send("openFile", "2", "fileName", "doc.txt");
        assertViewerOpened("doc.txt");
    }
}
