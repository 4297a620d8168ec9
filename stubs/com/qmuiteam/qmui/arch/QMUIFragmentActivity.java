// Stand-in for QMUI's arch library (com.qmuiteam:arch is not served here): only what WebViewActivity calls.
package com.qmuiteam.qmui.arch;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Pops one fragment back-stack entry, or finishes the activity when the back stack is empty.
 */
public class QMUIFragmentActivity extends AppCompatActivity {

    // 有 fragment 回退栈时退一层，没有时关闭页面
    public void popBackStack() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }
}
