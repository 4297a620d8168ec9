/*
 * Checks WebViewActivity through Page: layout under the top bar, full-screen mode, back handling,
 * the more sheet, file choosing, permission prompts, SSL errors and scheme routing. It reaches the
 * activity's WebViewClient and WebChromeClient through ShadowWebView and calls their callbacks
 * directly in place of WebView, then drains the main looper before asserting.
 */
package com.pelbevia.browser.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.donkingliang.imageselector.utils.ImageSelector;
import com.pelbevia.browser.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    private static String title(Page page) {
        return page.activity.mTopBarLayout.getTopBar().getTitle().toString();
    }

    private static void finish(Page page) {
        // Ends a load by calling onPageFinished with the last loaded URL, which also injects the
        // bridge script.
        page.web().getWebViewClient().onPageFinished(page.activity.mWebView, page.web().getLastLoadedUrl());
        Page.idle();
    }

    @Test
    public void opensPageUnderTopBar() {
        Page page = new Page("url", "https://example.com/a", "title", "标题");
        View container = (View) page.activity.mWebView.getParent();
        assertEquals(R.id.webview_container, container.getId());
        // The container's top margin must equal the measured, nonzero top bar height, so the page
        // starts below the bar.
        assertTrue(page.activity.mTopBarLayout.getHeight() > 0);
        assertEquals(page.activity.mTopBarLayout.getHeight(), ((FrameLayout.LayoutParams) container.getLayoutParams()).topMargin);
        assertEquals("https://example.com/a", page.web().getLastLoadedUrl());

        View progress = page.activity.findViewById(R.id.progress_bar);
        // Partial progress shows the bar, and finishing the page hides it.
        page.web().getWebChromeClient().onProgressChanged(page.activity.mWebView, 50);
        Page.idle();
        assertEquals(View.VISIBLE, progress.getVisibility());
        finish(page);
        assertEquals(View.GONE, progress.getVisibility());
        // An explicit title extra is kept over the page's own title after loading.
        assertEquals("标题", title(page));
        // Shows that onPageFinished injected the bridge asset.
        assertTrue(page.web().getLastEvaluatedJavascript().contains("window.WebViewBridge ="));
    }

    @Test
    public void fullScreenPageWithoutTitleShowsPageTitle() {
        // screen=full hides the top bar and removes the margin; with no title extra, the WebView's
        // own title shows after load.
        Page page = new Page("url", "https://example.com/b", "screen", "full");
        assertEquals(View.GONE, page.activity.mTopBarLayout.getVisibility());
        assertEquals(0, ((FrameLayout.LayoutParams) ((View) page.activity.mWebView.getParent()).getLayoutParams()).topMargin);
        finish(page);
        assertEquals(page.activity.mWebView.getTitle(), title(page));
    }

    @Test
    public void backGoesBackInHistoryThenClosesAndBackKeyIsSwallowed() {
        Page page = new Page("url", "https://example.com/");
        // A full back-key press on a page without history must not close the activity.
        page.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(page.activity.isFinishing());

        // Two entries let the first back tap call goBack once; after that no earlier entry is
        // left, so the second tap finishes the activity.
        page.web().pushEntryToHistory("https://example.com/");
        page.web().pushEntryToHistory("https://example.com/next");
        View back = page.activity.findViewById(R.drawable.custom_topbar_arrow_back);
        back.performClick();
        assertEquals(1, page.web().getGoBackInvocations());
        assertFalse(page.activity.isFinishing());
        back.performClick();
        assertTrue(page.activity.isFinishing());
    }

    /**
     * Opens the more sheet and taps the item tagged with the given index, draining the looper
     * after each tap.
     */
    private static void clickSheetItem(Page page, int tag) {
        page.activity.findViewById(R.drawable.custom_topbar_arrow_more).performClick();
        Page.idle();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(tag).performClick();
        Page.idle();
    }

    @Test
    public void moreSheetSharesCopiesRefreshesAndCloses() {
        // more=1 removes the more button altogether, so findViewById returns null.
        assertNull(new Page("url", "https://example.com/", "more", "1").activity
                .findViewById(R.drawable.custom_topbar_arrow_more));

        Page page = new Page("url", "https://example.com/");
        // Tag 0 shares by SMS with the page URL as the body, and the sheet has no item tagged 3.
        clickSheetItem(page, 0);
        Intent sms = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("https://example.com/", sms.getStringExtra("sms_body"));
        assertNull(ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(3));

        // Tag 1 copies the URL and shows a toast, tag 2 reloads and tag 4 closes the page.
        clickSheetItem(page, 1);
        ClipboardManager clipboard = (ClipboardManager) page.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://example.com/", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());

        clickSheetItem(page, 2);
        assertEquals(1, page.web().getReloadInvocations());
        clickSheetItem(page, 4);
        assertTrue(page.activity.isFinishing());
    }

    /**
     * The callback stores what the activity returns and starts as Uri.EMPTY, so a null result can
     * be told apart from no result.
     */
    private static Uri[][] chooseFile(Page page, boolean capture, String type) {
        Uri[][] chosen = {{Uri.EMPTY}};
        ValueCallback<Uri[]> callback = value -> chosen[0] = value;
        page.web().getWebChromeClient().onShowFileChooser(page.activity.mWebView, callback, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{type}; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
        return chosen;
    }

    @Test
    public void picksFilesForThePage() {
        Page page = new Page("url", "https://example.com/");
        // With capture enabled and an image type the camera opens, and the returned ImageSelector
        // path becomes a FileProvider content URI.
        Uri[][] photo = chooseFile(page, true, "image/*");
        Intent camera = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        ArrayList<String> paths = new ArrayList<>(Collections.singletonList(page.activity.getExternalFilesDir(null) + "/a.jpg"));
        shadowOf(page.activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putStringArrayListExtra(ImageSelector.SELECT_RESULT, paths));
        assertEquals("content://com.pelbevia.browser.fileprovider/files/a.jpg", photo[0][0].toString());

        // A specific image type without capture opens the picker, and cancelling reports null to
        // the page.
        Uri[][] image = chooseFile(page, false, "image/png");
        Intent picker = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        shadowOf(page.activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertNull(image[0]);

        // Non-image types use GET_CONTENT, and the returned data URI is passed through unchanged.
        Uri[][] other = chooseFile(page, false, ".pdf");
        Intent content = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        shadowOf(page.activity).receiveResult(content, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/1")));
        assertEquals("content://docs/1", other[0][0].toString());
    }

    private static void answerDialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Page.idle();
    }

    @Test
    public void grantsPagePermissionsTheUserAllowsAndCancelsOnSslError() {
        Page page = new Page("url", "https://example.com/");
        // Video and audio capture are requested, and nothing is granted until the user answers the
        // dialog.
        String[] asked = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};
        String[][] granted = {null};
        boolean[] denied = {false};
        PermissionRequest request = new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://example.com/"); }
            public String[] getResources() { return asked; }
            public void grant(String[] resources) { granted[0] = resources; }
            public void deny() { denied[0] = true; }
        };
        page.web().getWebChromeClient().onPermissionRequest(request);
        assertNull(granted[0]);
        // The negative button denies; a second request answered with the positive button grants
        // the requested resources.
        answerDialog(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(denied[0]);
        page.web().getWebChromeClient().onPermissionRequest(request);
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        // assertEquals on arrays compares references, so the very same array must be passed to
        // grant.
        assertEquals(asked, granted[0]);

        boolean[] cancelled = {false};
        // Any SSL error, here with a null error object, must cancel rather than proceed.
        page.web().getWebViewClient().onReceivedSslError(page.activity.mWebView, new SslErrorHandler() {
            public void cancel() { cancelled[0] = true; }
        }, null);
        assertTrue(cancelled[0]);
    }

    @Test
    public void otherSchemesGoToTheSystem() {
        Page page = new Page("url", "https://example.com/");
        WebView view = page.activity.mWebView;
        WebViewClient client = page.web().getWebViewClient();
        // tel: goes to the system and the override returns true, while https stays in the WebView.
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:10086"));
        // SchemeManager starts the intent from the application context, so the application's
        // shadow records it, not the activity's.
        Intent dial = shadowOf(page.activity.getApplication()).getNextStartedActivity();
        assertEquals(Uri.parse("tel:10086"), dial.getData());
        assertFalse(client.shouldOverrideUrlLoading(view, "https://example.com/next"));
    }
}
