/*
 * Process-wide singleton that decides whether a URL stays in the WebView or goes to the system.
 * init must run before handle, and BrowserApplication calls it in onCreate.
 */
package com.pelbevia.browser.manager;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

/**
 * 网页协议交给 WebView 加载，其他协议（tel:、mailto:、sms:、应用自己的协议）交给系统打开。
 */
public class SchemeManager {
    private static final List<String> WEB_SCHEMES = Arrays.asList("http", "https", "file", "about", "data", "javascript");
    private static final SchemeManager INSTANCE = new SchemeManager();
    private Context context;

    public static SchemeManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * @return true 表示已交给系统处理，WebView 不再加载
     */
    public boolean handle(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // A URL with no scheme, such as a relative path, stays in the WebView, and the scheme is
        // compared ignoring case.
        if (scheme == null || WEB_SCHEMES.contains(scheme.toLowerCase())) {
            return false;
        }
        try {
            // NEW_TASK is required because an application context, not an Activity, starts the
            // intent.
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            Log.d("SchemeManager", "没有应用能打开 " + url);
        }
        // Returns true even when no app can open the URL, so the WebView never tries to load it.
        return true;
    }
}
