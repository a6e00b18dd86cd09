/*
 * Shows a URL passed in the launching intent in a WebView, with a title bar and a footer of back,
 * forward, reload and open-in-browser buttons. onCreate configures the WebView and installs a
 * client that does four things: it relaunches the activity on the reload scheme, swaps in the
 * error page when a main-frame load fails, and updates the title and footer after each page. On
 * page finish it also enables or disables the browser button. After the first load starts, a
 * worker thread waits 30 seconds and shows the error page if no page has finished; the isTimeOut
 * flag is the state it shares with the page-finish callback. Footer taps go through
 * ButtonClickListener, and geolocation requests are confirmed per origin in CustomWebChromeClient.
 */
package jp.pelriza.ecnavixshufoo;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.logic.DialogLogic;
import jp.pelriza.ecnavixshufoo.util.AndroidUtil;
import jp.pelriza.ecnavixshufoo.util.ViewUtil;

public class ExternalSiteWebViewActivity extends ShufooBaseActivity implements View.OnClickListener {

    private WebView             mWebView;
    private TextView            mTitle;
    private ImageView           mBackBtn;
    private ImageView           mForwardBtn;
    private ImageView           mReload;
    private ImageView           mAction;
    /**
     * Starts true and is only ever set false, by onPageFinished. The timeout thread reads it once,
     * after 30 seconds, so any finished page, the error page included, cancels the timeout for
     * good.
     */
    private boolean             isTimeOut            = true;
    /**
     * Bound to the main looper so that work posted from the timeout thread or from WebView
     * callbacks touches the WebView on the UI thread.
     */
    private final Handler       mHandler             = new Handler(Looper.getMainLooper());
    /**
     * Set true by onClick and set back to false in onResume.
     */
    private boolean             mProhibitclick       = false;
    private ButtonClickListener mButtonClickListener = new ButtonClickListener();
    private int                 mKey;
    /**
     * Kept so that goBrowserDialogListener can see that a dialog is already showing and not stack
     * a second one.
     */
    private AlertDialog         mAlertDialog;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A window feature must be requested before setContentView installs the layout; the
        // platform throws if this is done later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.t_site_web_view);

        // タイトルバーの変更
        LinearLayout title = (LinearLayout) findViewById(R.id.titleBarForWeb);
        title.setBackground(getResources().getDrawable(R.drawable.window_title_back));
        title.setVisibility(View.VISIBLE);

        Button backButton = (Button) findViewById(R.id.titleBarBackBtn);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);

        findViewById(R.id.backBtnRoot).setVisibility(View.GONE);

        mTitle = (TextView) findViewById(R.id.titleBarWeb);
        mTitle.setTextColor(Color.BLACK);
        mTitle.setVisibility(View.VISIBLE);
        mTitle.setEllipsize(TextUtils.TruncateAt.END);

        ImageView closeButton = (ImageView) title.findViewById(R.id.titleBarClose);
        closeButton.setVisibility(View.INVISIBLE);
        findViewById(R.id.dummyView).setVisibility(View.GONE);

        // フッター
        mBackBtn = (ImageView) findViewById(R.id.baseWebBack);
        mBackBtn.setOnTouchListener(new ViewUtil.ButtonFilterListener());
        mBackBtn.setOnClickListener(mButtonClickListener);
        mForwardBtn = (ImageView) findViewById(R.id.baseWebForward);
        mForwardBtn.setOnTouchListener(new ViewUtil.ButtonFilterListener());
        mForwardBtn.setOnClickListener(mButtonClickListener);

        mReload = (ImageView) findViewById(R.id.baseWebReload);
        mReload.setOnTouchListener(new ViewUtil.ButtonFilterListener());
        mReload.setOnClickListener(mButtonClickListener);

        mAction = (ImageView) findViewById(R.id.baseWebAction);
        // The open-in-browser button starts without listeners and is not clickable until
        // onPageFinished sees a URL that qualifies.
        switchActionButton(false);

        Intent i = getIntent();

        if (i != null) {
            mKey = getIntent().getIntExtra(Constants.INTENT_ACCESS_KEY,
                                           0);
            String url = i.getStringExtra(Constants.INTENT_URL);

            if (!TextUtils.isEmpty(url)) {
                mWebView = (WebView) findViewById(R.id.tsiteWebView);
                // Passing true also removes disk-cached files, so the page is fetched fresh each
                // time the activity opens.
                mWebView.clearCache(true);
                mWebView.setWebChromeClient(new CustomWebChromeClient());
                WebSettings setting = mWebView.getSettings();
                setting.setJavaScriptEnabled(true);
                setting.setGeolocationEnabled(true);
                setting.setBuiltInZoomControls(true);
                setting.setLoadWithOverviewMode(true);
                setting.setUseWideViewPort(true);
                AndroidUtil.hardwareAccelerationSwitch(this,
                                                       true);
                // The value is a percentage, so the page is first drawn at 10 percent before the
                // overview and wide-viewport settings above take effect.
                mWebView.setInitialScale(10);

                mWebView.setWebViewClient(new WebViewClient() {

                    // The platform calls this request-based overload only on API 21 and later.
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view,
                                                            WebResourceRequest request) {
                        String linkUrl = String.valueOf(request.getUrl());

                        // The reload link restarts the screen by launching the same intent and
                        // finishing this instance. The new instance loads the original URL and
                        // starts its own timeout thread; returning true keeps the WebView from
                        // trying to load the scheme itself.
                        if (linkUrl.equals(Constants.SCHEME_RELOAD)) {
                            // リトライ時に再起動
                            startActivity(getIntent());
                            finish();
                            return true;
                        }
                        // Returning false lets the WebView load every other URL in place.
                        return false;
                    }

                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void onReceivedError(WebView view,
                                                WebResourceRequest request,
                                                WebResourceError error) {
                        super.onReceivedError(view,
                                              request,
                                              error);
                        // Only a failure of the page itself triggers the error page; failed images
                        // or scripts leave the page as it is.
                        if (request.isForMainFrame()) {
                            view.clearHistory();
                            // The load is posted to the main handler, so it runs after this
                            // callback returns, not from inside it. History is cleared both before
                            // and after so that Back cannot return to the failed URL.
                            mHandler.post(new Runnable() {
                                public void run() {
                                    mWebView.loadUrl(Constants.ERROR_HTML);
                                    mWebView.clearHistory();
                                }
                            });
                        }
                    }

                    @Override
                    public void onPageFinished(WebView view,
                                               String url) {
                        isTimeOut = false;
                        mTitle.setText(view.getTitle());

                        // Any URL containing "default.html" gets an empty title, overriding the
                        // title set just above.
                        if (url.indexOf("default.html") != -1) {
                            mTitle.setText("");
                        }

                        // The icons are redrawn from the WebView's history after every page. They
                        // change only the image; ButtonClickListener checks canGoBack and
                        // canGoForward again before it navigates.
                        if (mWebView.canGoBack()) {
                            switchWebBackButton(mBackBtn,
                                                true);

                        } else {
                            switchWebBackButton(mBackBtn,
                                                false);
                        }
                        if (mWebView.canGoForward()) {
                            switchWebForwardButton(mForwardBtn,
                                                   true);
                        } else {
                            switchWebForwardButton(mForwardBtn,
                                                   false);
                        }

                        // エラー画面はアプリ内のファイルなので外部ブラウザに渡さない
                        if (url.indexOf("pelriza.jp") != -1 || url.indexOf("default.html") != -1) {
                            switchActionButton(false);
                        } else {
                            // Any other URL enables the button, so the page that is showing can be
                            // handed to an external browser.
                            switchActionButton(true);
                        }
                    }

                    @Override
                    public void onReceivedHttpAuthRequest(WebView view,
                                                          HttpAuthHandler handler,
                                                          String host,
                                                          String realm) {
                        // Basic 認証なし
                    }
                });

                mWebView.loadUrl(url);
                TimeOutThread();
                return;
            }
        }
        // Reached when there is no intent or the URL extra is null or empty. The activity closes
        // without creating a page or a timeout thread, and mWebView stays null.
        finish();
    }

    /**
     * 外部ブラウザで開くボタンのON/OFF
     **/
    private void switchActionButton(boolean flg) {

        // Enabling clears any color filter on the icon, while disabling only removes the listeners
        // and clickability and leaves the icon's look unchanged.
        if (flg) {
            mAction.clearColorFilter();
            mAction.setOnTouchListener(new ViewUtil.ButtonFilterListener());
            mAction.setOnClickListener(mButtonClickListener);
            mAction.setClickable(true);

        } else {
            mAction.setOnTouchListener(null);
            mAction.setOnClickListener(null);
            mAction.setClickable(false);
        }
    }

    /**
     * 戻るボタンON/OFF
     **/
    private void switchWebBackButton(View v,
                                     boolean flg) {

        if (flg) {
            ((ImageView) v).setImageResource(R.drawable.back_enable);
        } else {
            ((ImageView) v).setImageResource(R.drawable.back_disable);
        }
    }

    /**
     * 進むボタンON/OFF
     **/
    private void switchWebForwardButton(View v,
                                        boolean flg) {

        if (flg) {
            ((ImageView) v).setImageResource(R.drawable.forward_enable);
        } else {
            ((ImageView) v).setImageResource(R.drawable.forward_disable);
        }
    }

    /**
     * Called once, from onCreate. It starts a thread that sleeps 30000 ms (30 s) and then, if no
     * page has finished, posts a main-thread task that stops loading, shows the error page and
     * clears history. Because isTimeOut is never reset, only the first load is timed.
     */
    private void TimeOutThread() {
        new Thread(new Runnable() {
            public void run() {
                // 無処理30秒待機
                try {
                    Thread.sleep(30000);
                } catch (InterruptedException e) {
                }
                if (isTimeOut == true) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            mWebView.stopLoading();
                            mWebView.loadUrl(Constants.ERROR_HTML);
                            mWebView.clearHistory();
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mProhibitclick = false;
        try {
            // onResume is invoked through reflection and every exception is swallowed. This
            // includes the NullPointerException raised when mWebView is null because the URL was
            // empty.
            WebView.class.getMethod("onResume")
                    .invoke(mWebView);

        } catch (Exception e) {
            /* でも、何もしない */
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            WebView.class.getMethod("onPause")
                    .invoke(mWebView);

        } catch (Exception e) {
            /* でも、何もしない */
        }
    }

    /**
     * Only the title-bar back button uses this listener, and it closes the screen. The flag below
     * is set on every click and cleared again in onResume.
     */
    public void onClick(View view) {
        if (view.getId() == R.id.titleBarBackBtn) {
            finish();
        }
        if (mProhibitclick) {
            return;
        }
        mProhibitclick = true;
    }

    @Override
    public boolean onKeyDown(int keyCode,
                             KeyEvent event) {
        // The back key is reported as unhandled without calling the superclass. Keys other than
        // back go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode,
                               event);
    }

    /**
     * 外部ブラウザで開くダイアログ
     */
    private void goBrowserDialogListener() {

        // A second tap while the confirmation is still showing does nothing.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            return;
        }

        mAlertDialog = new AlertDialog.Builder(this).setMessage(R.string.go_browser_message)
                .setPositiveButton(R.string.dialog_positive_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        // The URL is read from the WebView when the user confirms, not when the
                        // dialog opens. ACTION_VIEW lets the system choose which app opens it.
                        Uri    gotoUri = Uri.parse(mWebView.getUrl());
                        Intent intent  = new Intent();
                        intent.setData(gotoUri);
                        intent.setAction(Intent.ACTION_VIEW);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.dialog_label_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int id) {
                    }
                })
                .create();

        mAlertDialog.setOnDismissListener(null);
        // Not cancelable, so only the two buttons can close it; Back and outside taps are ignored.
        mAlertDialog.setCancelable(false);
        mAlertDialog.show();
        DialogLogic.addReference(mAlertDialog);
    }

    private class CustomWebChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view,
                                 String url,
                                 String message,
                                 JsResult result) {
            // Delegates to the default WebChromeClient handling of JavaScript alerts.
            return super.onJsAlert(view,
                                   url,
                                   message,
                                   result);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                                                       final GeolocationPermissions.Callback callback) {
            // 位置情報の利用はサイトごとにユーザーに確認する
            new AlertDialog.Builder(ExternalSiteWebViewActivity.this).setMessage(origin + "\nが位置情報の利用を求めています。許可しますか？")
                    .setPositiveButton(R.string.dialog_positive_label, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int id) {
                            // The third argument, false, means the choice is not retained, so the
                            // site is asked about again on its next request.
                            callback.invoke(origin,
                                            true,
                                            false);
                        }
                    })
                    .setNegativeButton(R.string.dialog_label_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int id) {
                            callback.invoke(origin,
                                            false,
                                            false);
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * ボタンイベントリスナー
     */
    private class ButtonClickListener implements View.OnClickListener {

        /**
         * Views are matched by identity. Back and forward move only when the history allows it,
         * reload reloads the current page, and the browser button opens the confirmation dialog.
         */
        public void onClick(View view) {
            if (view.equals(mBackBtn)) {
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                }

            } else if (view.equals(mForwardBtn)) {
                if (mWebView.canGoForward()) {
                    mWebView.goForward();
                }

            } else if (view.equals(mReload)) {
                mWebView.reload();

            } else if (view.equals(mAction)) {
                // 外部ブラウザで開く
                goBrowserDialogListener();
            }
        }
    }
}
