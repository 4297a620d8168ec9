/*
 * Keeps the id of the scan command in progress as static state shared by ScanActivity and the
 * bridge. At startup it points SchemeManager at the application context and records AMap location
 * privacy consent.
 */
package com.pelbevia.browser;

import android.app.Application;

import com.amap.api.location.AMapLocationClient;
import com.pelbevia.browser.manager.SchemeManager;

public class BrowserApplication extends Application {
    // 正在执行的扫码指令 id，由 ScanActivity 记下
    private static String id;

    public static String getId() {
        return id;
    }

    public static void setId(String id) {
        BrowserApplication.id = id;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SchemeManager.getInstance().init(this);
        // 高德定位 SDK 要求在创建 AMapLocationClient 之前完成隐私合规确认
        AMapLocationClient.updatePrivacyShow(this, true, true);
        AMapLocationClient.updatePrivacyAgree(this, true);
    }
}
