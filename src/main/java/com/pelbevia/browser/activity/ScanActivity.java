/*
 * Scanner screen that copies the intent's id extra into BrowserApplication before the capture UI
 * is built, so the scan result can be routed back to its command.
 */
package com.pelbevia.browser.activity;

import android.os.Bundle;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.pelbevia.browser.BrowserApplication;

public class ScanActivity extends CaptureActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 记下扫码指令的 id，扫码结果返回时按它回调页面
        BrowserApplication.setId(getIntent().getStringExtra("id"));
        super.onCreate(savedInstanceState);
    }
}
