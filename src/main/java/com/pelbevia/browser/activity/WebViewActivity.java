/*
 * Hosts one web page in a WebView under a QMUI top bar and lets the page's script call native
 * features through a JSON bridge. handleMessage parses each bridge message and parks its callback
 * in cmdCallBack under the message's id. It then posts the work to ProgressHandler, which also
 * animates the page-load progress bar. Every reply is built as JSON and sent through
 * PROGRESS_POST_FINISH, which finishes the parked callback and removes it. Results from the
 * scanner, the image picker and the file picker return through onActivityResult or the GetContent
 * launcher. The WebView is only built after the top bar's first layout pass.
 */
package com.pelbevia.browser.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import butterknife.ButterKnife;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.donkingliang.imageselector.utils.ImageSelector;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.qmuiteam.qmui.arch.QMUIFragmentActivity;
import com.qmuiteam.qmui.skin.QMUISkinManager;
import com.qmuiteam.qmui.util.QMUILangHelper;
import com.qmuiteam.qmui.util.QMUIStatusBarHelper;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.qmuiteam.qmui.widget.webview.QMUIWebViewClient;
import com.qmuiteam.qmui.widget.webview.QMUIWebViewContainer;
import com.pelbevia.browser.BrowserApplication;
import com.pelbevia.browser.R;
import com.pelbevia.browser.manager.BridgeWebViewClient;
import com.pelbevia.browser.manager.DownloadService;
import com.pelbevia.browser.manager.SchemeManager;
import com.pelbevia.browser.manager.WebViewBridgeHandler;
import com.pelbevia.browser.manager.WebViewBridgeHandler.MessageFinishCallback;
import com.pelbevia.browser.utils.DeviceUtil;
import com.pelbevia.browser.view.TongWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses can override returnToPageLogin, isReturnToPageHome and returnToPageHome to change
 * what the login command and the home menu item do.
 */
public class WebViewActivity extends QMUIFragmentActivity  {
    /**
     * Message codes for the progress bar. ProgressHandler's own codes start at 2, and 100 shows a
     * short tip dialog, so these values must stay distinct.
     */
    private static final int PROGRESS_PROCESS = 0;
    private static final int PROGRESS_GONE = 1;
    /**
     * Request code shared by both image-picker launches in onShowFileChooser and checked in
     * onActivityResult.
     */
    private static final int IMAGE_REQUEST_CODE = 1003;
    /**
     * Created lazily by the first gps command and reused by later ones. It is destroyed by a
     * "stop" gps command or by onDestroy.
     */
    private AMapLocationClient locationClient;
    private ProgressBar mProgressBar;
    private ProgressHandler mProgressHandler;
    /**
     * The pending WebView file-chooser callback. It is set in onShowFileChooser, and whichever
     * picker returns answers it once and then clears it.
     */
    private ValueCallback<Uri[]> valueCallback = null;
    private ActivityResultLauncher<String> activityResultLauncher;
    protected TongWebView mWebView;
    /**
     * Intent extra "screen"; the value "full", in any case, hides the top bar and drops the
     * WebView's top margin.
     */
    private String fullScreen;
    private QMUIWebViewContainer mWebViewContainer;
    protected QMUITopBarLayout mTopBarLayout;
    private String mUrl;
    private String mTitle;
    private String mShowMore;
    /**
     * Bridge callbacks still waiting for a reply, keyed by the id field of the JSON command. An
     * entry blocks another command with the same id until PROGRESS_POST_FINISH removes it.
     */
    private Map<String,MessageFinishCallback> cmdCallBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //选择文件
        activityResultLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), (result) -> {
            // A null result, when the user backs out, is still passed on so the WebView gets an
            // answer and can open a chooser again.
            if (this.valueCallback != null) {
                if (result != null) {
                    this.valueCallback.onReceiveValue(new Uri[]{result});
                } else {
                    this.valueCallback.onReceiveValue(null);
                }
                this.valueCallback = null;
            }
        });
        super.onCreate(savedInstanceState);
        // Inflated without a parent and set as content only after initToolbar, so every view
        // lookup goes through root.
        View root = LayoutInflater.from(this).inflate(R.layout.activity_webview, null, false);
        ButterKnife.bind(this, root);
        cmdCallBack = new HashMap<>();
        mTopBarLayout = root.findViewById(R.id.topbar);
        mWebViewContainer = root.findViewById(R.id.webview_container);
        //进度
        mProgressBar = root.findViewById(R.id.progress_bar);
        // Bound to the looper current in onCreate, so every bridge command and progress update
        // runs there, in posting order.
        mProgressHandler = new ProgressHandler(Looper.myLooper());

        Intent intent = getIntent();
        mUrl = intent.getStringExtra("url");
        mTitle = intent.getStringExtra("title");
        mShowMore = intent.getStringExtra("more");
        fullScreen = intent.getStringExtra("screen");
        // initToolbar reads mTopBarLayout and the intent extras above, so it must follow them.
        initToolbar();
        setContentView(root);
    }

    /**
     * Sets bar visibility from the screen extra, wires the buttons and title, and defers WebView
     * creation until the bar is measured.
     */
    private void initToolbar() {
        // init topbar
        if("full".equalsIgnoreCase(fullScreen)){
            mTopBarLayout.setVisibility(View.GONE);
        }else{
            mTopBarLayout.setVisibility(View.VISIBLE);
        }
        // The WebView is created once, on the first pre-draw after layout, because its top margin
        // needs the measured bar height. Removing the listener first stops a second WebView being
        // built, and returning false skips that first frame.
        mTopBarLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mTopBarLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                int topbarBottom = mTopBarLayout.getHeight();
                initWebView(topbarBottom);
                return false;
            }
        });
        // 左边按钮
        mTopBarLayout.addLeftImageButton(R.drawable.custom_topbar_arrow_back, R.drawable.custom_topbar_arrow_back)
                .setOnClickListener(v -> {
                    // Index 0 in the back-forward list means the page is on its first entry, so
                    // the button leaves through popBackStack instead of navigating the WebView.
                    if (mWebView.copyBackForwardList().getCurrentIndex() == 0) {
                        popBackStack();
                    } else {
                        mWebView.goBack();
                    }
                });
        // 右边按钮
        if(!"1".equalsIgnoreCase(mShowMore)) {
            // The more menu is added unless the "more" extra is "1"; with more=1 the bar has only
            // the back button.
            mTopBarLayout.addRightImageButton(R.drawable.custom_topbar_arrow_more, R.drawable.custom_topbar_arrow_more)
                    .setOnClickListener(v -> showSimpleBottomSheetGrid());
        }
        updateTitle(mTitle);
    }

    private void initWebView(int topBarHeight) {
        mWebView = new TongWebView(this);
        mWebViewContainer.addWebView(mWebView, false);
        //设置webview 位置
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mWebViewContainer.getLayoutParams();
        // With "full" the bar is GONE, and the margin is forced to 0 so the page fills the
        // container.
        if("full".equalsIgnoreCase(fullScreen)){
            layoutParams.topMargin = 0;
        }else{
            layoutParams.topMargin = topBarHeight;
        }
        mWebViewContainer.setLayoutParams(layoutParams);

        mWebView.requestFocus(View.FOCUS_DOWN);
        // The chrome client drives progress, titles, permissions and file choosers, and the
        // WebView client routes bridge calls and scheme URLs. Both are set before loadUrl so the
        // first load already goes through them.
        mWebView.setWebChromeClient(new ExplorerWebViewChromeClient(WebViewActivity.this));
        mWebView.setWebViewClient(getWebViewClient());
        mWebView.loadUrl(mUrl);
    }

    /**
     * Builds the more menu. Each item's integer tag is what the click listener switches on: 0 SMS,
     * 1 copy link, 2 reload, 3 home, 4 close.
     */
    private void showSimpleBottomSheetGrid() {
        QMUIBottomSheet.BottomGridSheetBuilder builder = new QMUIBottomSheet.BottomGridSheetBuilder(this);
        // The home item, tag 3, appears only when a subclass returns true from isReturnToPageHome;
        // the base class never shows it.
        if(isReturnToPageHome()) {
            builder.addItem(R.drawable.icon_more_operation_home, "返回首页", 3, QMUIBottomSheet.BottomGridSheetBuilder.FIRST_LINE);
        }
        builder.addItem(R.drawable.icon_more_operation_share_chat, "分享到短信", 0, QMUIBottomSheet.BottomGridSheetBuilder.FIRST_LINE)
                .addItem(R.drawable.icon_more_operation_link, "复制链接", 1, QMUIBottomSheet.BottomGridSheetBuilder.FIRST_LINE)
                .addItem(R.drawable.icon_more_operation_refrash, "刷新", 2, QMUIBottomSheet.BottomGridSheetBuilder.FIRST_LINE)
                .addItem(R.drawable.icon_more_operation_close, "关闭页面", 4, QMUIBottomSheet.BottomGridSheetBuilder.FIRST_LINE)
                .setAddCancelBtn(true)
                .setSkinManager(QMUISkinManager.defaultInstance(getBaseContext()))
                .setOnSheetItemClickListener((dialog, itemView) -> {
                    dialog.dismiss();
                    // The tag is read back from the clicked view, so the numbers passed to addItem
                    // above and the cases below must match.
                    int tag = (Integer) itemView.getTag();
                    switch (tag) {
                        case 4:
                            finish();
                            break;
                        case 3:
                            returnToPageHome();
                            break;
                        case 2:
                            //刷新
                            mWebView.reload();
                            break;
                        case 1:
                            // Copies mUrl, which onPageFinished updates, so this is the last fully
                            // loaded page rather than the starting URL.
                            ClipboardManager clipboard = (ClipboardManager) getBaseContext().getSystemService(CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("Label", mUrl);
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(this, "复制成功", Toast.LENGTH_SHORT).show();
                            break;
                        case 0:
                            // Opens the messaging app with the current URL as the message body,
                            // using the MMS/SMS directory MIME type.
                            Intent shareIntent = new Intent(Intent.ACTION_VIEW);
                            shareIntent.putExtra("sms_body", mUrl);
                            shareIntent.setType("vnd.android-dir/mms-sms");
                            startActivity(shareIntent);
                            break;
                        default:
                            break;
                    }
                })
                .build().show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //禁用返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the hardware back key, so the page can only be left through
            // the top-bar button, the menu, or the goBack bridge command.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        //页面关闭时结束定位
        if(locationClient!=null){
            // Stops location updates that a gps command may still be running.
            locationClient.onDestroy();
        }
        super.onDestroy();
    }

    private void updateTitle(String title) {
        // Null or empty titles are ignored, so a page without one keeps the previous title. A
        // title shown here is also stored in mTitle.
        if (title == null || title.equals("")) {
            return;
        }
        mTitle = title;
        mTopBarLayout.setTitle(title);
    }

    /**
     * Builds the client in two layers: a bridge handler that parses JSON commands from the page,
     * wrapped in a WebView client. That client first offers URLs to SchemeManager and cancels
     * loads with certificate errors.
     */
    private QMUIWebViewClient getWebViewClient() {
        WebViewBridgeHandler webViewBridgeHandler = new WebViewBridgeHandler(mWebView) {

            @Override
            protected List<String> getSupportedCmdList() {
                List<String> cmdList = new ArrayList<>();
                cmdList.add("scan");
                cmdList.add("download");
                cmdList.add("checkFileExist");
                cmdList.add("openFile");
                cmdList.add("login");
                cmdList.add("gps");
                cmdList.add("getStatusBarHeight");
                cmdList.add("goBack");
                cmdList.add("getDeviceId");
                return cmdList;
            }
            @Override
            protected void handleMessage(String message, MessageFinishCallback callback) {
                JSONObject jsonObject = JSONObject.parseObject(message);
                // A message that does not parse to a JSON object is rejected through
                // PROGRESS_FINISH with "未接收到指令". That path answers the callback directly because
                // nothing is stored yet. The JsCommand carries the literal "1" as its id.
                if(jsonObject == null){
                    mProgressHandler.send(ProgressHandler.PROGRESS_FINISH,new JsCommand(callback, "1","未接收到指令"));
                    return;
                }
                String cmd = jsonObject.getString("cmd");
                if(cmd==null||cmd.length()==0){
                    mProgressHandler.send(ProgressHandler.PROGRESS_FINISH,new JsCommand(callback, "1","未接收到指令"));
                    return;
                }
                String id = jsonObject.getString("id");
                // Only one command per id can be pending. If the id is still in cmdCallBack, the
                // new call is rejected and the earlier callback stays registered.
                if(cmdCallBack.containsKey(id)){
                    mProgressHandler.send(ProgressHandler.PROGRESS_FINISH,new JsCommand(callback, "1","上次调用指令尚未执行完"));
                    return;
                }
                // Stored before dispatch so the handler branches, which run later on the looper,
                // can find the callback by id.
                cmdCallBack.put(id,callback);
                // Every branch only posts a message, so the real work runs after this method
                // returns. The scan branch passes the bare id; the others pass the whole JSON
                // object.
                if("scan".equals(cmd)){
                    mProgressHandler.send(ProgressHandler.PROGRESS_SCAN,id);
                }else if("login".equalsIgnoreCase(cmd)){
                    // returnToPageLogin runs first, and by default it finishes the activity. The
                    // code 0 reply is then posted for the stored id.
                    returnToPageLogin();
                    mProgressHandler.send(ProgressHandler.PROGRESS_POST_FINISH,getJson(id,0,"跳转成功"));
                }else  if("openFile".equalsIgnoreCase(cmd)){
                    mProgressHandler.send(ProgressHandler.PROGRESS_OPEN_FILE,jsonObject);
                }else if("download".equalsIgnoreCase(cmd)){
                    mProgressHandler.send(ProgressHandler.PROGRESS_DOWNLOAD,jsonObject);
                }else if("checkFileExist".equalsIgnoreCase(cmd)){
                    mProgressHandler.send(ProgressHandler.PROGRESS_CHECK_FILE_EXIST,jsonObject);
                }else  if("gps".equalsIgnoreCase(cmd)){
                    mProgressHandler.send(ProgressHandler.PROGRESS_GPS,jsonObject);
                }else  if("getStatusBarHeight".equalsIgnoreCase(cmd)){
                    mProgressHandler.send(ProgressHandler.PROGRESS_STATUS_BAR_HEIGHT,jsonObject);
                }else  if("goBack".equalsIgnoreCase(cmd)){
                    mProgressHandler.send(ProgressHandler.PROGRESS_GO_BACK,jsonObject);
                }else  if("getDeviceId".equalsIgnoreCase(cmd)){
                    mProgressHandler.send(ProgressHandler.PROGRESS_DEVICE_ID,jsonObject);
                }
            }
        };
        // The two false flags go to BridgeWebViewClient's constructor unchanged.
        return new BridgeWebViewClient(false,false,webViewBridgeHandler) {

            @Override
            protected boolean onShouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // When SchemeManager reports it handled the URL, returning true stops the WebView
                // loading it. Both overloads make the same check, so old and new WebView callbacks
                // behave alike.
                if(SchemeManager.getInstance().handle(request.getUrl().toString())){
                    return true;
                }
                return super.onShouldOverrideUrlLoading(view, request);
            }

            @Override
            protected boolean onShouldOverrideUrlLoading(WebView view, String url) {
                if(SchemeManager.getInstance().handle(url)){
                    return true;
                }
                return super.onShouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling aborts the load on any certificate error; no dialog offers to
                // proceed.
                handler.cancel();  //证书校验失败时不加载页面
            }
            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                // mUrl tracks the last finished page, which the copy and share menu items use.
                mUrl = url;
                // Hides the progress bar even if the last animation did not reach 100.
                sendProgressMessage(PROGRESS_GONE, 100, 0);
                // The page title is used only if none came from the intent or from earlier.
                // Because updateTitle stores it, later pages do not change it here, though
                // onReceivedTitle still does.
                if(QMUILangHelper.isNullOrEmpty(mTitle)) {
                    updateTitle(webView.getTitle());
                }
            }
        };
    }

    protected void returnToPageLogin(){
        finish();
    }

    /**
     * Decides whether the menu shows the home item. It is paired with returnToPageHome, which does
     * nothing in this class.
     */
    protected boolean isReturnToPageHome(){
        return false;
    }

    protected void returnToPageHome(){
    }

    /**
     * Packs the target progress into arg1 and the animation length in milliseconds into arg2 for
     * the PROGRESS_PROCESS case.
     */
    private void sendProgressMessage(int what, int newProgress, int duration) {
        Message message = new Message();
        message.what = what;
        message.arg1 = newProgress;
        message.arg2 = duration;
        mProgressHandler.sendMessage(message);
    }


    /**
     * Single queue for both the progress bar animation and all bridge command work. Every branch
     * therefore touches the views, cmdCallBack and locationClient from one thread.
     */
    private class ProgressHandler extends Handler {
        private ObjectAnimator mAnimator;
        /**
         * The progress value last targeted. onProgressChanged only posts values above it, and
         * PROGRESS_GONE resets it to 0 for the next load.
         */
        private int mDstProgressIndex;
        /**
         * Bridge work codes, posted through send with an object payload. Codes 0 and 1 instead
         * come from sendProgressMessage with int arguments.
         */
        private static final int PROGRESS_SCAN = 3;
        private static final int PROGRESS_FINISH = 2;
        private static final int PROGRESS_POST_FINISH = 4;
        private static final int PROGRESS_DOWNLOAD = 5;
        private static final int PROGRESS_CHECK_FILE_EXIST = 6;
        private static final int PROGRESS_OPEN_FILE = 7;
        private static final int PROGRESS_GPS = 8;
        private static final int PROGRESS_STATUS_BAR_HEIGHT = 9;
        private static final int PROGRESS_GO_BACK = 10;
        private static final int PROGRESS_DEVICE_ID = 11;

        public ProgressHandler(@NonNull Looper looper) {
            super(looper);
        }

        /**
         * Posts a code with an object payload, and each branch casts obj itself. The payload type
         * must therefore match the code: JSONObject for most, String for scan and 100, JsCommand
         * for PROGRESS_FINISH.
         */
        public void send(int what,Object obj) {
            Message message = new Message();
            message.what = what;
            message.obj = obj;
            sendMessage(message);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                // Final reply for a stored command. The JSON's id selects the callback, which gets
                // the whole object as a string and true, and is then removed so the id can be used
                // again. A reply with no id, or for an id no longer pending, is dropped.
                case PROGRESS_POST_FINISH:{
                    JSONObject jsonObject = (JSONObject) msg.obj;
                    if(!jsonObject.containsKey("id")){
                        return;
                    }
                    String callBackId = jsonObject.getString("id");
                    if(!cmdCallBack.containsKey(callBackId)){
                        return;
                    }
                    MessageFinishCallback finishCallback =  cmdCallBack.get(callBackId);
                    if(finishCallback!=null) {
                        finishCallback.finish(jsonObject.toJSONString(), true);
                    }
                    cmdCallBack.remove(callBackId);
                    break;
                }
                case PROGRESS_FINISH: {
                    if(msg.obj instanceof JsCommand){
                        JsCommand jsCommand = (JsCommand) msg.obj;
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("id",jsCommand.getId());
                        jsonObject.put("message",jsCommand.getError());
                        // Rejection replies pass the JSONObject itself, not a string, and leave
                        // cmdCallBack untouched.
                        jsCommand.getCallback().finish(jsonObject, true);
                    }
                    break;
                } case PROGRESS_GONE: {
                    // Zeroing mDstProgressIndex lets the first progress report of a new load show
                    // the bar again.
                    mDstProgressIndex = 0;
                    mProgressBar.setProgress(0);
                    mProgressBar.setVisibility(View.GONE);

                    if (mAnimator != null && mAnimator.isRunning()) {
                        mAnimator.cancel();
                    }
                    // A zero-length animator to 0 replaces the old one, so the next
                    // PROGRESS_PROCESS finds nothing stale to cancel; this animator is never
                    // started.
                    mAnimator = ObjectAnimator.ofInt(mProgressBar, "progress", 0);
                    mAnimator.setDuration(0);
                    // 移除所有监听者
                    mAnimator.removeAllListeners();
                    break;
                } case PROGRESS_PROCESS: {
                    // Animates from the current value to the new target over arg2 ms. Any
                    // animation still running is cancelled first, so two never fight over the bar.
                    mDstProgressIndex = msg.arg1;
                    int duration = msg.arg2;

                    mProgressBar.setVisibility(View.VISIBLE);

                    if (mAnimator != null && mAnimator.isRunning()) {
                        mAnimator.cancel();
                    }
                    mAnimator = ObjectAnimator.ofInt(mProgressBar, "progress", mDstProgressIndex);
                    mAnimator.setDuration(duration);
                    mAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Once an animation lands on 100, PROGRESS_GONE hides the bar 500 ms
                            // later. For example, targets 40, 80 and 100 keep it visible until
                            // half a second after the third animation ends.
                            if (mProgressBar.getProgress() == 100) {
                                sendEmptyMessageDelayed(PROGRESS_GONE, 500);
                            }
                        }
                    });
                    mAnimator.start();
                    break;
                }
                // Shows msg.obj as a tip for 1500 ms; the download results use it.
                case 100:
                    QMUITipDialog tipDialog = new QMUITipDialog.Builder(WebViewActivity.this)
                            .setTipWord(msg.obj.toString())
                            .create();
                    tipDialog.show();
                    postDelayed(() -> tipDialog.dismiss(), 1500);
                    break;
                case PROGRESS_SCAN: {
                    // Starts the ZXing flow with ScanActivity as the capture screen and the
                    // command id as an extra. The result returns to onActivityResult under
                    // IntentIntegrator.REQUEST_CODE.
                    IntentIntegrator scanIntegrator = new IntentIntegrator(WebViewActivity.this);
                    scanIntegrator.setCaptureActivity(ScanActivity.class);
                    scanIntegrator.addExtra("id",msg.obj.toString());
                    scanIntegrator.initiateScan();
                    break;
                }
                case PROGRESS_DOWNLOAD:
                    download(msg.obj);
                    break;
                case PROGRESS_CHECK_FILE_EXIST:
                    checkFileExist(msg.obj);
                    break;
                case PROGRESS_OPEN_FILE:
                    openFile(msg.obj);
                    break;
                case PROGRESS_GPS:
                    getLocation(msg.obj);
                    break;
                case PROGRESS_STATUS_BAR_HEIGHT:
                    getStatusBarHeight(msg.obj);
                    break;
                case PROGRESS_GO_BACK:
                    goBack(msg.obj);
                    break;
                case PROGRESS_DEVICE_ID:
                    getDeviceId(msg.obj);
                    break;
            }
        }

        /**
         * Replies at once with code 0 and DeviceUtil's id for this context as data.
         */
        private void getDeviceId(Object obj) {
            JSONObject jsonObject = (JSONObject) obj;
            String id = jsonObject.getString("id");
            JSONObject result = new JSONObject();
            result.put("code", 0);
            result.put("data", DeviceUtil.getDeviceId(getBaseContext()));
            result.put("id", id);
            mProgressHandler.send(PROGRESS_POST_FINISH,result);
        }

        /**
         * Closes the activity; no reply is posted for this command.
         */
        private void goBack(Object obj) {
            finish();
        }

        /**
         * Handles both starting and stopping location updates. A command whose id is no longer
         * pending is ignored.
         */
        private void getLocation(Object obj) {
            JSONObject jsonObject = (JSONObject) obj;
            String id = jsonObject.getString("id");
            String msgType = jsonObject.getString("msgType");
            if(!cmdCallBack.containsKey(id)){
                return;
            }
            // msgType "stop", in any case, tears down the client and replies with code 1 and
            // "关闭定位成功".
            if("stop".equalsIgnoreCase(msgType)){
                if(locationClient!=null){
                    locationClient.onDestroy();
                }
                locationClient = null;
                mProgressHandler.send(PROGRESS_POST_FINISH,getJson(id,1,"关闭定位成功"));
                return;
            }
            // The client is built once and reused. A constructor exception is replied as code 1
            // with its message, and locationClient stays null so the next call tries again.
            if(locationClient==null){
                try {
                    locationClient = new AMapLocationClient(getApplicationContext());
                } catch (Exception e) {
                    Log.d("初始化定位",e.getMessage());
                    mProgressHandler.send(PROGRESS_POST_FINISH,getJson(id,1,e.getMessage()));
                    return;
                }
            }
            // The callback leaves cmdCallBack here and belongs to the listener from now on. Fixes
            // can then be sent repeatedly, and the id is free for another command.
            MessageFinishCallback callback = cmdCallBack.get(id);
            cmdCallBack.remove(id);
            if(callback!=null){
                locationClient.setLocationListener(new LocationListener(callback,id));
            }
            locationClient.startLocation();
        }

        /**
         * Replies with code 0 and the status-bar height that QMUIStatusBarHelper returns for this
         * context.
         */
        private void getStatusBarHeight(Object obj) {
            JSONObject jsonObject = (JSONObject) obj;
            String id = jsonObject.getString("id");
            JSONObject result = new JSONObject();
            result.put("code", 0);
            result.put("data",QMUIStatusBarHelper.getStatusbarHeight(getBaseContext()));
            result.put("id", id);
            mProgressHandler.send(PROGRESS_POST_FINISH,result);
        }

        /**
         * Commas are stripped from fileName before DownloadService resolves it. download and
         * checkFileExist do the same, so all three commands see the same name.
         */
        private void openFile(Object obj) {
            JSONObject jsonObject = (JSONObject) obj;
            String id = jsonObject.getString("id");
            if (!jsonObject.containsKey("fileName")) {
                mProgressHandler.send(PROGRESS_POST_FINISH,getJson(id,1,"缺少文件名"));
                return;
            }
            String fileName = jsonObject.getString("fileName");
            fileName = fileName.replace(",", "");
            Intent intent = DownloadService.openFile(getBaseContext(), fileName);
            // A null intent from DownloadService is replied as code 1 "不存在". Otherwise the
            // returned activity is started and nothing is replied from here.
            if(intent==null){
                mProgressHandler.send(PROGRESS_POST_FINISH,getJson(id,1,"不存在"));
            }else{
                startActivity(intent);
            }
        }

        /**
         * Replies code 0 "已经存在" when DownloadService finds the file and code 1 "不存在" otherwise.
         */
        private void checkFileExist(Object obj) {
            JSONObject jsonObject = (JSONObject) obj;
            String id = jsonObject.getString("id");
            if (!jsonObject.containsKey("fileName")) {
                mProgressHandler.send(PROGRESS_POST_FINISH,getJson(id,1,"缺少文件名"));
                return;
            }
            String fileName = jsonObject.getString("fileName");
            fileName = fileName.replace(",", "");
            if (DownloadService.checkFileExist(getBaseContext(), fileName)) {
                mProgressHandler.send(PROGRESS_POST_FINISH,getJson(id,0,"已经存在"));
            } else {
                mProgressHandler.send(PROGRESS_POST_FINISH,getJson(id,1,"不存在"));
            }
        }

        /**
         * Requires fileName and url. tk and tv are passed to DownloadService as read, and are null
         * if absent.
         */
        private void download(Object obj) {
            JSONObject jsonObject = (JSONObject) obj;
            String id = jsonObject.getString("id");
            if (!jsonObject.containsKey("fileName")) {
                mProgressHandler.send(PROGRESS_POST_FINISH,getJson(id,1,"缺少文件名"));
                return;
            }
            if (!jsonObject.containsKey("url")) {
                mProgressHandler.send(PROGRESS_POST_FINISH,getJson(id,1,"缺少下载路径"));
                return;
            }
            String url = jsonObject.getString("url");
            String fileName = jsonObject.getString("fileName");
            fileName = fileName.replace(",", "");
            String tk = jsonObject.getString("tk");
            String tv = jsonObject.getString("tv");
            // Each listener reaction goes through mProgressHandler, so replies and dialogs are
            // handled on its looper whatever thread calls the listener.
            DownloadService.download(getBaseContext(), url, fileName,tk,tv, new DownloadService.OnDownloadListener() {
                @Override
                public void onDownloadSuccess() {
                    mProgressHandler.send(100, "下载成功");
                    // On success, the same command object is replayed as PROGRESS_OPEN_FILE to
                    // open the file, and the code 0 reply follows 1000 ms later. For example,
                    // downloading a.pdf shows the tip, opens the file, then answers the page a
                    // second later.
                    mProgressHandler.send(PROGRESS_OPEN_FILE,obj);
                    mProgressHandler.postDelayed(() -> {
                        mProgressHandler.send(PROGRESS_POST_FINISH, getJson(id, 0, "下载成功"));
                    }, 1000);
                }

                @Override
                public void onDownloadFailed() {
                    // On failure, the tip and the code 1 reply are posted together, which frees
                    // the id at once.
                    mProgressHandler.send(100, "下载失败");
                    mProgressHandler.send(PROGRESS_POST_FINISH, getJson(id, 1, "下载失败"));
                }
            });
        }
    }
    /**
     * Common reply shape: code (0 for success, 1 or 2 for failures in this file), message, and the
     * id that PROGRESS_POST_FINISH uses to find the callback.
     */
    private JSONObject getJson(String id, Integer code, String msg) {
        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("message", msg);
        result.put("id",id);
        return result;
    }


    /**
     * Feeds load progress and titles back to the activity, and answers the page's permission,
     * full-screen and file-chooser requests.
     */
    private class ExplorerWebViewChromeClient extends WebChromeClient {

        private final WebViewActivity mActivity;

        public ExplorerWebViewChromeClient(WebViewActivity activity) {
            mActivity = activity;
        }

        @Override
        public void onProgressChanged(WebView webView, int newProgress) {
            super.onProgressChanged(webView, newProgress);
            // Only progress above the current target is animated, each step over 100 ms, so the
            // bar never moves backward. For example, reports of 30, 30 and 70 give two animations.
            if (newProgress > mActivity.mProgressHandler.mDstProgressIndex) {
                mActivity.sendProgressMessage(PROGRESS_PROCESS, newProgress, 100);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // Uses the WebView's own title rather than the parameter, and every received title
            // replaces the one in the top bar.
            mActivity.updateTitle(view.getTitle());
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Telling the WebView the custom view is already hidden declines full-screen views
            // without showing anything.
            callback.onCustomViewHidden();
        }

        @Override
        public void onHideCustomView() {}

        //      解决 H5 拉起 相机 权限问题
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Asks the user about the origin's request; allowing grants every requested resource.
            // Either button or cancelling the dialog answers the request, so it never stays
            // pending.
            new AlertDialog.Builder(WebViewActivity.this)
                    .setMessage(request.getOrigin() + " 请求使用相机或麦克风")
                    .setPositiveButton("允许", (dialog, which) -> request.grant(request.getResources()))
                    .setNegativeButton("拒绝", (dialog, which) -> request.deny())
                    .setOnCancelListener(dialog -> request.deny())
                    .show();
        }


        //------------------解决H5打开文件选择器-------------------------
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
            // Stored so the picker result, from onActivityResult or the GetContent launcher, can
            // be delivered later. Returning true tells the WebView this callback will be answered.
            WebViewActivity.this.valueCallback = valueCallback;
            //是否调用相机
            boolean isCameraEnabled = fileChooserParams.isCaptureEnabled();
            // A capture request opens the camera-only selector and skips the accept-type check.
            if (isCameraEnabled) {
                ImageSelector.builder()
                        .onlyTakePhoto(true)
                        .start(WebViewActivity.this, IMAGE_REQUEST_CODE);
                return true;
            }
            String[] acceptTypes = fileChooserParams.getAcceptTypes();
            boolean isImage = false;
            // Any accept type containing "image/" selects the image picker. For example,
            // ["image/png", ".pdf"] opens the image picker, while ["application/pdf"] goes to the
            // generic chooser.
            for (String type : acceptTypes){
                if (type.contains("image/")){
                    isImage = true;
                    break;
                }
            }
            if (isImage){
                ImageSelector.builder()
                        .useCamera(true)
                        .canPreview(true)
                        .start(WebViewActivity.this, IMAGE_REQUEST_CODE);
            }else{
                activityResultLauncher.launch("*/*");
            }
            return true;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both image-picker launches return here. A null intent is answered with null so the
        // WebView is not left waiting.
        if (requestCode == IMAGE_REQUEST_CODE) {
            if (data == null) {
                if (this.valueCallback != null) {
                    this.valueCallback.onReceiveValue(null);
                    this.valueCallback = null;
                }
                return;
            }
            //图片或者文件路径
            ArrayList<String> images = data.getStringArrayListExtra(ImageSelector.SELECT_RESULT);
            // The selected paths become content URIs through the FileProvider whose authority is
            // the package name plus ".fileprovider". getUriForFile throws if that provider does
            // not cover the file's directory.
            Uri[] results = new Uri[images.size()];
            for (int i = 0; i < images.size(); i++) {
                String image = images.get(i);
                File file = new File(image);
                Uri imageUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", file);
                results[i] = imageUri;
            }
            if (this.valueCallback != null) {
                this.valueCallback.onReceiveValue(results);
                this.valueCallback = null;
            }
        } else {
            // Other request codes are scan results. A null intent passes only for the scanner's
            // request code, where parseActivityResult still returns a result with null contents,
            // for example when the scan is cancelled.
            if (data == null && requestCode != IntentIntegrator.REQUEST_CODE) return;
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (result != null) {
                if (result.getContents() != null) {
                    // The pending id comes from BrowserApplication.getId(), not from the result
                    // intent, and the result is dropped if that id is no longer in cmdCallBack.
                    String id = BrowserApplication.getId();
                    if(!cmdCallBack.containsKey(id)){
                        return;
                    }
                    JSONObject json = new JSONObject();
                    json.put("code", 0);
                    json.put("data", result.getContents());
                    json.put("id", id);
                    mProgressHandler.send(ProgressHandler.PROGRESS_POST_FINISH, json);
                } else {
                    String id = BrowserApplication.getId();
                    if(!cmdCallBack.containsKey(id)){
                        return;
                    }
                    JSONObject json = new JSONObject();
                    // A scan with no contents is answered with code 2 and "无法识别".
                    json.put("code", 2);
                    json.put("data", "无法识别");
                    json.put("id", id);
                    mProgressHandler.send(ProgressHandler.PROGRESS_POST_FINISH, json);
                }
            }
        }
    }

    /**
     * Carries a rejection from handleMessage to PROGRESS_FINISH: the callback to answer, the id
     * placed in the reply, and the error text.
     */
    public static class JsCommand{
        private final MessageFinishCallback callback;
        private final String id;
        private final String error;

        public JsCommand(MessageFinishCallback callback, String id, String error) {
            this.callback = callback;
            this.id = id;
            this.error = error;
        }

        public String getError() {
            return error;
        }

        public MessageFinishCallback getCallback() {
            return callback;
        }

        public String getId() {
            return id;
        }
    }

    /**
     * Delivers each location fix to the page's gps callback under the command's id for as long as
     * updates run.
     */
    public class LocationListener implements AMapLocationListener {
        private final MessageFinishCallback callback;
        private final String id;
        public LocationListener(MessageFinishCallback callback, String id) {
            this.callback = callback;
            this.id = id;
        }

        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            // Without a callback there is nowhere to report, so updates are stopped.
            if(callback==null){
                locationClient.stopLocation();
                return;
            }
            if (amapLocation != null) {
                // Error code 0 means a valid fix. Latitude, longitude, time, provider and address
                // are sent as data with code 0, and false is the second argument, unlike the other
                // replies.
                if (amapLocation.getErrorCode() == 0) {
                    JSONObject data = new JSONObject();
                    data.put("latitude", amapLocation.getLatitude());
                    data.put("longitude", amapLocation.getLongitude());
                    data.put("time", amapLocation.getTime());
                    data.put("provider", amapLocation.getProvider());
                    data.put("address", amapLocation.getAddress());
                    JSONObject result = new JSONObject();
                    result.put("code", 0);
                    result.put("data",data);
                    result.put("id", id);
                    callback.finish(result.toJSONString(),false);
                }else {
                    JSONObject json = new JSONObject();
                    json.put("code", 1);
                    json.put("data", amapLocation.getErrorInfo());
                    json.put("id", id);
                    // An error is sent with code 1, the location error text and true, and then
                    // updates stop. A later gps command starts them again on the same client.
                    callback.finish(json.toJSONString(),true);
                    locationClient.stopLocation();
                }
            }
        }

    }
}
