package com.pelbevia.browser.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.client.android.Intents;
import com.qmuiteam.qmui.util.QMUIStatusBarHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private final Page page = new Page("url", "https://example.com/");

    @Test
    public void answersCommandsOnTheirCallbacks() {
        JSONObject list = page.send(JSONObject.parseObject("{\"__cmd__\":\"getSupportedCmdList\"}"));
        assertEquals("cb", list.getString("callbackId"));
        assertEquals(Arrays.asList("scan", "download", "checkFileExist", "openFile", "login", "gps",
                "getStatusBarHeight", "goBack", "getDeviceId"), list.getJSONArray("data"));
        assertTrue(list.getBooleanValue("removeCallback"));

        assertEquals("未接收到指令", page.send("").getJSONObject("data").getString("message"));
        assertEquals("未接收到指令", page.send(JSONObject.parseObject("{\"id\":\"1\"}")).getJSONObject("data").getString("message"));
        page.send("scan", "2");
        assertEquals("上次调用指令尚未执行完", page.send("scan", "2").getJSONObject("data").getString("message"));
    }

    private JSONObject scan(String id, int resultCode, Intent result) {
        page.send("scan", id);
        Intent intent = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(ScanActivity.class, intent).create();
        shadowOf(page.activity).receiveResult(intent, resultCode, result);
        Page.idle();
        return page.answer().getJSONObject("data");
    }

    @Test
    public void scanAnswersTheCodeRead() {
        JSONObject read = scan("3", Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "hello"));
        assertEquals(JSONObject.parseObject("{\"code\":0,\"data\":\"hello\",\"id\":\"3\"}"), read);
        JSONObject unread = scan("4", Activity.RESULT_CANCELED, new Intent());
        assertEquals(JSONObject.parseObject("{\"code\":2,\"data\":\"无法识别\",\"id\":\"4\"}"), unread);
    }

    @Test
    public void answersDeviceFacts() {
        Settings.Secure.putString(page.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        JSONObject deviceId = page.send("getDeviceId", "5").getJSONObject("data");
        assertEquals(0, deviceId.getIntValue("code"));
        assertEquals("a1b2", deviceId.getString("data"));
        JSONObject statusBar = page.send("getStatusBarHeight", "6").getJSONObject("data");
        assertEquals(0, statusBar.getIntValue("code"));
        assertEquals(QMUIStatusBarHelper.getStatusbarHeight(page.activity), statusBar.getIntValue("data"));
    }

    @Test
    public void loginAndGoBackLeaveThePage() {
        JSONObject login = page.send("login", "7").getJSONObject("data");
        assertEquals(JSONObject.parseObject("{\"code\":0,\"message\":\"跳转成功\",\"id\":\"7\"}"), login);
        assertTrue(page.activity.isFinishing());

        Page other = new Page("url", "https://example.com/");
        other.send("goBack", "8");
        assertTrue(other.activity.isFinishing());
    }
}
