/*
 * Injects the bridge script from assets into every page once it finishes loading. It also turns
 * navigations to the bridge's signal address into a call that makes WebViewBridgeHandler pull the
 * page's message queue. Both shouldOverrideUrlLoading overloads are final, so subclasses change
 * routing through onShouldOverrideUrlLoading, which only ever sees URLs that are not bridge
 * signals.
 */
package com.pelbevia.browser.manager;

import android.content.Context;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.qmuiteam.qmui.widget.webview.QMUIWebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * 每个页面加载完成后注入 JS 桥脚本；拦截脚本发出的“有消息”地址，交给 WebViewBridgeHandler 取消息。
 */
public class BridgeWebViewClient extends QMUIWebViewClient {
    public static final String BRIDGE_HAS_MESSAGE = "webviewbridge://__QUEUE_MESSAGE__";
    public static final String BRIDGE_JS = "WebViewBridge.js";
    private final WebViewBridgeHandler mWebViewBridgeHandler;

    public BridgeWebViewClient(boolean needDispatchSafeAreaInset, boolean disableVideoFullscreenBtnAlways,
                               WebViewBridgeHandler webViewBridgeHandler) {
        super(needDispatchSafeAreaInset, disableVideoFullscreenBtnAlways);
        mWebViewBridgeHandler = webViewBridgeHandler;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A bridge signal is consumed here and never reaches the subclass hook or the WebView's
        // own loading.
        return hasMessage(url) || onShouldOverrideUrlLoading(view, url);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return hasMessage(request.getUrl().toString()) || onShouldOverrideUrlLoading(view, request);
    }

    private boolean hasMessage(String url) {
        // This is a prefix match, so the signal may carry a suffix; Page sends it with a trailing
        // slash.
        if (!url.startsWith(BRIDGE_HAS_MESSAGE)) {
            return false;
        }
        mWebViewBridgeHandler.fetchAndMessageFromJs();
        return true;
    }

    protected boolean onShouldOverrideUrlLoading(WebView view, String url) {
        return super.shouldOverrideUrlLoading(view, url);
    }

    protected boolean onShouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Runs on every finished load, including reloads, and the asset is reread each time rather
        // than cached.
        view.evaluateJavascript(loadBridgeScript(view.getContext()), null);
    }

    private static String loadBridgeScript(Context context) {
        try (InputStream in = context.getAssets().open(BRIDGE_JS); Scanner scanner = new Scanner(in, "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // file as one token; an empty asset makes next() throw NoSuchElementException, and a
            // missing asset surfaces as IllegalStateException from onPageFinished.
            return scanner.useDelimiter("\\A").next();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
