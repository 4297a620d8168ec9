/*
 * Launcher rather than a test: it builds WebViewActivity from the url, title, more and screen
 * system properties. It then prints the title, which top-bar parts are visible, the loaded URL and
 * whether the progress bar shows.
 */
package com.pelbevia.browser.activity;

import android.view.View;

import com.pelbevia.browser.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 启动 WebViewActivity 并打印页面上的内容（见 README；不属于测试，mvn test 不运行它） */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    private static String shown(View view) {
        // A view that is absent, as the more button can be, prints as hidden instead of failing.
        return view != null && view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }

    @Test
    public void start() {
        // Any property left unset is passed as a null extra.
        Page page = new Page("url", System.getProperty("url"), "title", System.getProperty("title"),
                "more", System.getProperty("more"), "screen", System.getProperty("screen"));
        WebViewActivity activity = page.activity;
        System.out.println("title: " + activity.mTopBarLayout.getTopBar().getTitle());
        System.out.println("top bar: " + shown(activity.mTopBarLayout)
                + ", back button: " + shown(activity.findViewById(R.drawable.custom_topbar_arrow_back))
                + ", more button: " + shown(activity.findViewById(R.drawable.custom_topbar_arrow_more)));
        System.out.println("url loaded: " + page.web().getLastLoadedUrl());
        System.out.println("progress bar: " + shown(activity.findViewById(R.id.progress_bar)));
    }
}
