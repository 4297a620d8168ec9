/*
 * Subclasses supply the command list and message handling. This base pulls the page's queue when
 * BridgeWebViewClient reports a waiting message, and binds each message to a MessageFinishCallback
 * that carries its callbackId and answers by calling the page's response function. The
 * getSupportedCmdList request is answered here with removeCallback true and never reaches
 * handleMessage.
 */
package com.pelbevia.browser.manager;

import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

/**
 * 原生一侧的 JS 桥：页面有消息时取回页面的消息队列，逐条交给 handleMessage，
 * 回调时把结果送回页面，并告诉页面是否保留这个回调（如 gps 会多次回调）。
 */
public abstract class WebViewBridgeHandler {
    private static final String MESSAGE_JS_FETCH_SCRIPT = "WebViewBridge._fetchQueueFromNative()";
    private static final String MESSAGE_JS_RESPONSE_SCRIPT = "WebViewBridge._handleResponseFromNative(%s)";
    private static final String MESSAGE_CMD_GET_SUPPORTED_CMD_LIST = "getSupportedCmdList";
    private final WebView mWebView;

    public WebViewBridgeHandler(WebView webView) {
        mWebView = webView;
    }

    void fetchAndMessageFromJs() {
        mWebView.evaluateJavascript(MESSAGE_JS_FETCH_SCRIPT, value -> {
            // 页面返回的是 JSON 字符串，evaluateJavascript 又把它编码成了 JS 字符串
            Object queue = JSON.parse(value);
            // For example, an empty queue arrives as the JS string "[]" with its quotes: the first
            // parse yields the text [], and the second parse gives an empty array. Anything else,
            // such as null when the page has no bridge, is ignored.
            if (!(queue instanceof String)) {
                return;
            }
            for (Object item : JSON.parseArray((String) queue)) {
                JSONObject message = (JSONObject) item;
                String callbackId = message.getString("callbackId");
                MessageFinishCallback callback = (data, removeCallback) -> {
                    JSONObject response = new JSONObject();
                    response.put("callbackId", callbackId);
                    response.put("data", data);
                    response.put("removeCallback", removeCallback);
                    mWebView.evaluateJavascript(String.format(MESSAGE_JS_RESPONSE_SCRIPT, response.toJSONString()), null);
                };
                Object data = message.get("data");
                if (data instanceof JSONObject && MESSAGE_CMD_GET_SUPPORTED_CMD_LIST.equals(((JSONObject) data).getString("__cmd__"))) {
                    callback.finish(getSupportedCmdList(), true);
                } else {
                    // data is handed on as a JSON string for the subclass to parse, and a missing
                    // data field arrives as null.
                    handleMessage(message.getString("data"), callback);
                }
            }
        });
    }

    protected abstract List<String> getSupportedCmdList();

    protected abstract void handleMessage(String message, MessageFinishCallback callback);

    public interface MessageFinishCallback {
        /**
         * @param message        回给页面的数据，JSON 字符串或 JSONObject
         * @param removeCallback 回调后页面是否移除这个回调
         */
        void finish(Object message, boolean removeCallback);
    }
}
