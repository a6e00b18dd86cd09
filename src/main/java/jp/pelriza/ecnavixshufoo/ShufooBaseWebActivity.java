/*
 * Base activity for screens that show one web page under a title bar with a back button and a
 * close button. onCreate builds the view and attaches private WebViewClient and WebChromeClient
 * subclasses. They pass page events to abstract hooks the subclass implements, and show a loading
 * spinner from page start until page finish or a main-frame error. onPause records a pause time
 * through ActivityResumeChecker; onResume then either clears it or, when the checker reports the
 * activity is no longer alive, opens LaunchActivity and finishes. onDestroy detaches and destroys
 * the WebView and sets mWebView to null.
 */
package jp.pelriza.ecnavixshufoo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.logic.DialogLogic;
import jp.pelriza.ecnavixshufoo.util.ActivityResumeChecker;

/**
 * WebViewを利用するActivityの基底
 */
public abstract class ShufooBaseWebActivity extends ShufooBaseActivity implements
        View.OnClickListener {

    /**
     * The page view. It is created in onCreate and is null after onDestroy.
     */
    protected WebView mWebView;
    protected LinearLayout mHeader;
    protected TextView mTitleView;
    protected ImageView mBackButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain baseWebview, titleBarForWeb, titleBarBack and titleBarClose, or
        // the findViewById calls below return null and the next calls on them throw.
        setContentView(R.layout.base_webview);
        mWebView = (WebView)findViewById(R.id.baseWebview);
        //タイトル欄
        mHeader = (LinearLayout) findViewById(R.id.titleBarForWeb);
        mHeader.setVisibility(View.VISIBLE);
        mBackButton = mHeader.findViewById(R.id.titleBarBack);
        mBackButton.setOnClickListener(this);
        // The back button starts hidden. onPageFinished shows it once the WebView has history to
        // go back to.
        mBackButton.setVisibility(View.INVISIBLE);
        ImageView closeButton = findViewById(R.id.titleBarClose);
        closeButton.setVisibility(View.VISIBLE);
        ImageView imageCancel = closeButton.findViewById(R.id.titleBarClose);
        // Both title bar buttons go to onClick, which dispatches on the view id.
        imageCancel.setOnClickListener(this);
        // キャッシュ削除
        mWebView.clearCache(true);

        // These clients send page events to the abstract hooks below and open and close the
        // progress dialog.
        mWebView.setWebViewClient(new CustomWebViewClient());
        mWebView.setWebChromeClient(new CustomWebChromeClient());
        mWebView.setVerticalScrollbarOverlay(true);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Geolocation requests from pages reach webChromeOnGeolocationPermissionsShowPrompt
        // through the chrome client, and they need JavaScript enabled.
        webSettings.setGeolocationEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setLoadWithOverviewMode(true);
        // With a wide viewport and overview mode, a page lays out at the width it declares and
        // starts zoomed out to fit the screen.
        webSettings.setUseWideViewPort(true);
        // Androidのメジャーバージョンが3未満の場合は実行しない
        // The API level is read, as the release string need not start with a number.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            //ハードウェアアクセラレーションを有効化
            getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
    }

    // previous activity の onActivityResult()より後に呼ばれる
    @Override
    protected void onResume() {
        super.onResume();
        //裏部隊の時間が上限を超えた場合は起動画面に遷移させる
        if (!ActivityResumeChecker.isAliveActivity()) {
            Log.d("Shufoo", "activity is resume time limit over.");
            DialogLogic.dismissAll();
            // The heap is collected only when free memory is under an eighth of the current heap.
            // For example, with a 64 MB heap, free memory must be under 8 MB.
            if (Runtime.getRuntime().freeMemory() <
                    Runtime.getRuntime().totalMemory()/8) {
                Log.i("Shufoo", "low memory @ BaseFragmentActivity#onResume ");
                System.gc();
            }
            // Finishing right after the launch screen starts takes this screen off the back stack.
            startActivityForResult(new Intent(this, LaunchActivity.class), 0);
            finish();
        } else {
            //2回目以降は完全に裏部隊にならないようにタイマーをクリア
            ActivityResumeChecker.clearLastPauseDate();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }



    @Override
    protected void onPause() {
        super.onPause();
        //終了直前でなければタイマーを起動
        if (!isFinishing()) {
            // A screen that is finishing starts no timer, so closing it does not later count as
            // time spent in the background.
            ActivityResumeChecker.updateLastPauseDate();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed before the window goes away, so that it does not outlive the
        // activity.
        if(null != progressDialog_ && progressDialog_.isShowing()){
            progressDialog_.dismiss();
        }
        //内包しているwebviewは必ず破棄する
        if(null != mWebView) {
            // The WebView is detached from its parent before destroy(), which the platform expects
            // of a WebView being destroyed.
            final ViewGroup parent = (ViewGroup)mWebView.getParent();
            if(null != parent) {
                parent.removeView(mWebView);
            }
            mWebView.stopLoading();
            // Clearing the clients stops late callbacks from reaching this activity, whose
            // mWebView is null from the next lines on.
            mWebView.setWebViewClient(null);
            mWebView.setWebChromeClient(null);
            unregisterForContextMenu(mWebView);
            mWebView.destroy();
            mWebView = null;
        }
    }
    /**
     * 戻るボタン押下時に呼ばれるメソッド
     *
     * @param view 押されたビュー
     * @return trueなら、既定の戻る処理を行わない
     */
    protected abstract boolean onBackButtonClick(final View view);
    protected abstract boolean onWebForwardButtonClick(final View view);
    protected abstract boolean onWebReloadButtonClick(final View view);
    protected abstract boolean onWebSettingButtonClick(final View view);
    protected abstract boolean onWebBackButtonClick(final View view);
    protected abstract boolean onWebActionButtonClick(final View view);
    protected ProgressDialog progressDialog_;
    /**
     * Any dialog that is already showing is dismissed first, so progressDialog_ refers to at most
     * one live dialog. The back key can cancel it, but a touch outside cannot.
     */
    protected void showProgress(String message) {
        if (progressDialog_ != null && progressDialog_.isShowing()) {
            progressDialog_.dismiss();
        }
        progressDialog_ = new ProgressDialog(this);
        progressDialog_.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog_.setMessage(message);
        progressDialog_.setCancelable(true);
        progressDialog_.setCanceledOnTouchOutside(false);
        try {
            progressDialog_.show();
        } catch (WindowManager.BadTokenException e) {
            //破棄されてしまったActivityに表示させようとする場合に発生
            Log.i("shufoo", "破棄中のプログレス表示");
        }
    }

    protected void dismissProgress() {
        if (progressDialog_ != null && progressDialog_.isShowing()) {
            progressDialog_.dismiss();
        }
    }

    /**
     * Shortens a title to a width budget of 24 units in portrait or 40 in landscape. Each char up
     * to 0x7f counts 1 unit and any other char counts 2. A title that reaches the budget is cut
     * and gets ".." appended. For example, in portrait, 13 two-unit chars reach 24 units at index
     * 11, so the result is 12 chars plus "..".
     */
    protected String getShortTitle(final String title) {
        final int length;
        if(this.isOrientationPortrait()) {
            length = 12 * 2;
        } else {
            length = 20 * 2;
        }
        final char[] str = title.toCharArray();
        int count= 0;
        int stopindex = 0;
        for (int i=0; i<str.length; i++) {
            if ((str[i]) <= 0x7f) {
                count += 1;
            } else {
                count += 2;
            }
            if (stopindex == 0 && count >= length) {
                // This records the cut point the first time the count reaches the budget and backs
                // off by any overshoot. For example, with one ASCII char followed by wide chars,
                // the count first reaches 25 at index 12, and stopindex = 13 - 1 = 12, so 23 units
                // are kept.
                stopindex = i + 1 - (count - length);
            }
        }
        // A title whose total stays under the budget comes back unchanged. Otherwise it is cut at
        // stopindex.
        if(count < length) {
            return title;
        }else {
            return title.subSequence(0, stopindex) + "..";
        }

    }

    /**
     * By default nothing is done with the callback, so a page's location prompt gets no answer
     * unless a subclass overrides this.
     */
    @SuppressWarnings("deprecation")
    protected void webChromeOnGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback){

    }

    /**
     * The page hooks below are called from CustomWebViewClient. onWebViewReceivedError runs only
     * for main-frame requests, and only after the spinner is dismissed.
     */
    protected abstract void onWebViewPageStarted(WebView view, String url, Bitmap favicon);
    protected abstract boolean onWebViewPageFinished(WebView view, String url);
    protected abstract void onWebViewReceivedError(WebView view, WebResourceRequest request,
                                                   WebResourceError error);
    protected abstract boolean shouldWebViewOverrideUrlLoading(WebView view, WebResourceRequest request);
    protected abstract void onWebViewReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm);
    /**
     * Returning false hands the alert to WebChromeClient's default handling. A subclass returns
     * true once it has dealt with result itself.
     */
    protected boolean webChromeOnJsAlert(WebView view, String url, String message, JsResult result){
        return false;
    }
    /**
     * WebViewClientクラス
     *
     */
    private class CustomWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view,final WebResourceRequest request) {
            // When the subclass returns true, the WebView does not load the request.
            if (shouldWebViewOverrideUrlLoading(view, request)) {
                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, request);
            }
        }

        @Override
        public void onLoadResource(final WebView view, final String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            onWebViewPageStarted(view, url, favicon);
            // Each page start, including redirects and link clicks, replaces the spinner with a
            // new one.
            showProgress(Constants.MESSAGE_LOADING);
        }
        @Override
        public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);
            if (progressDialog_ != null && progressDialog_.isShowing()) {
                progressDialog_.dismiss();
            }
            // The back button is shown only while the WebView has history. This matches onClick,
            // which goes back through history before finishing.
            if (mWebView.canGoBack()) {
                mBackButton.setVisibility(View.VISIBLE);
            } else {
                mBackButton.setVisibility(View.INVISIBLE);
            }
            if (! onWebViewPageFinished(view, url)) {
                TextUtils.isEmpty(view.getTitle());
            }
        }
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, final WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Errors for sub-resources such as images are ignored, so one failed resource neither
            // closes the spinner nor reaches the subclass.
            if (request.isForMainFrame()) {
                if (progressDialog_ != null && progressDialog_.isShowing()) {
                    progressDialog_.dismiss();
                }
                onWebViewReceivedError(view, request, error);
            }
        }
        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
                                              String host, String realm) {
            // Super is not called, so answering the handler is left to the subclass.
            onWebViewReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }

    /**
     * WebChromeClientクラス
     *
     */
    private class CustomWebChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                                 JsResult result) {
            if (webChromeOnJsAlert(view, url, message, result)) {
                return true;
            } else {
                return super.onJsAlert(view, url, message, result);
            }
        }
        @SuppressWarnings("deprecation")
        @Override
        public void onGeolocationPermissionsShowPrompt(
                final String origin,
                final GeolocationPermissions.Callback callback) {
            webChromeOnGeolocationPermissionsShowPrompt(origin, callback);
        }
    }
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.titleBarBack:
            // Only the title bar back button that this activity holds is handled.
            if (!v.equals(mBackButton))return;
            // When the subclass returns false, the WebView goes back a page if it can; otherwise
            // the activity finishes.
            if (!onBackButtonClick(v)) {
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                }else {
                    finish();
                }
            }
            break;
        case R.id.titleBarClose:
            // The caller receives RESULT_OK with the pop-to-root and DISPLAY_BACK_FLAG extras both
            // set to true.
            final Intent intent = new Intent();
            intent.putExtra(Constants.KEY_POP_TO_ROOT, true);
            intent.putExtra("DISPLAY_BACK_FLAG", true);
            setResult(Activity.RESULT_OK, intent);
            finish();
            break;
        }
    }
}
