/*
 * WebView whose constructor turns on JavaScript and DOM storage before any page loads, so the
 * injected bridge script can run.
 */
package com.pelbevia.browser.view;

import android.content.Context;

import com.qmuiteam.qmui.widget.webview.QMUIWebView;

public class TongWebView extends QMUIWebView {

    public TongWebView(Context context) {
        super(context);
        // 页面和 JS 桥都需要
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
    }
}
