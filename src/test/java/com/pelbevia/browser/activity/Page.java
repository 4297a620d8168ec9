/*
 * The constructor launches WebViewActivity with paired extras, send imitates the signal and the
 * queue reply that a real page would give, and answer decodes the last script native code
 * evaluated. Everything runs on the Robolectric main looper, which the constructor and send drain
 * before returning.
 */
package com.pelbevia.browser.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelbevia.browser.manager.BridgeWebViewClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

/** 测试里扮演页面：按 Android 的方式启动 WebViewActivity，经 JS 桥发消息，读原生回给页面的结果。 */
class Page {
    final ActivityController<WebViewActivity> controller;
    final WebViewActivity activity;

    /** extras: 成对的 key、value，如 "url", "https://..." */
    Page(String... extras) {
        try {
            // FileProvider 把目录缓存在静态变量里，而 Robolectric 每个测试的目录都不同
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
        // Extras are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        activity = controller.get();
        // Dispatches a pre-draw pass on the top bar so its pre-draw listeners have run before
        // tests inspect layout.
        activity.mTopBarLayout.getViewTreeObserver().dispatchOnPreDraw();
        idle();
    }

    ShadowWebView web() {
        return shadowOf(activity.mWebView);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** 页面经桥发出 data（回调 id 为 cb），返回原生最后回给页面的 {callbackId, data, removeCallback} */
    JSONObject send(Object data) {
        // Signalling first makes the client evaluate the fetch script, whose callback is then the
        // last evaluated one used below.
        web().getWebViewClient().shouldOverrideUrlLoading(activity.mWebView, BridgeWebViewClient.BRIDGE_HAS_MESSAGE + "/");
        JSONObject message = new JSONObject();
        message.put("callbackId", "cb");
        message.put("data", data);
        String queue = JSON.toJSONString(Collections.singletonList(message));
        // Encoded twice, as evaluateJavascript delivers a JS string holding JSON: the list becomes
        // JSON text, then that text becomes a quoted string.
        web().getLastEvaluatedJavascriptCallback().onReceiveValue(JSON.toJSONString(queue));
        idle();
        return answer();
    }

    JSONObject answer() {
        String js = web().getLastEvaluatedJavascript();
        // Takes the text between the first ( and the final character, so the last script must be
        // the response call ending in ); any other script fails to parse.
        return JSON.parseObject(js.substring(js.indexOf('(') + 1, js.length() - 1));
    }

    JSONObject send(String cmd, String id, String... fields) {
        JSONObject data = new JSONObject();
        data.put("cmd", cmd);
        data.put("id", id);
        for (int i = 0; i < fields.length; i += 2) {
            data.put(fields[i], fields[i + 1]);
        }
        return send(data);
    }
}
