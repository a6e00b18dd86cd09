/*
 * Runs a login flow in a WebView provided by the base web activity, then reports the outcome to
 * the caller. callLoginPage loads the login URL with an app-tagged user agent and extra request
 * headers. Each time a page finishes, the cookies for its URL are scanned: the user id, key and
 * session id are stored encrypted. A user id means success: LoginStatus is told, the result is set
 * to RESULT_OK and the screen closes; any other page is reported as a failure. The second page
 * start arms a 30-second timeout that shows a dialog unless a page finishes, with the volatile
 * mTimeout flag shared between the worker thread and the page callbacks. onDestroy tears the
 * WebView down before the base class.
 */
package jp.pelriza.ecnavixshufoo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.logic.DialogLogic;
import jp.pelriza.ecnavixshufoo.logic.LoginStatus;
import jp.pelriza.ecnavixshufoo.util.AndroidUtil;
import jp.pelriza.ecnavixshufoo.util.EncryptionManager;
import jp.pelriza.ecnavixshufoo.util.ViewUtil;

public class PELRIZALoginWebActivity extends ShufooBaseWebActivity {
    /**
     * Used inside anonymous classes, where `this` would refer to the inner listener or runnable,
     * not the activity.
     */
    private final PELRIZALoginWebActivity self                = this;
    /**
     * Stays 0 when the intent has no extras.
     */
    private       int                    mCallActivity;
    private       ImageButton            mBackBtn;
    private       ImageButton            mForwardBtn;
    private       ImageButton            mActionBtn;
    private       ButtonClickListener    mButtonClickListener = new ButtonClickListener();
    /**
     * Volatile because page callbacks write it on the main thread while the timeout thread reads
     * it.
     */
    private volatile boolean             mTimeout;
    private       AlertDialog            mAlertDialog;
    private final Handler                mHandler             = new Handler(Looper.getMainLooper());
    private       String                 mLinkUrl;
    /**
     * Counts page starts over the whole life of the activity and is never reset, so the timeout is
     * armed at most once.
     */
    int                                  counter              = 0;

    // ルートホーム指定
    private boolean mRootFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            mCallActivity = bundle.getInt(Constants.KEY_ACTIVITY, 0);
        }

        // タイトルバーの変更
        mTitleView = (TextView) findViewById(R.id.titleBarWeb);
        findViewById(R.id.dummyView).setVisibility(View.GONE);

        mTitleView.setVisibility(View.VISIBLE);

        findViewById(R.id.backBtnRoot).setVisibility(View.GONE);
        Button backButton = (Button) findViewById(R.id.titleBarBackBtn);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(mButtonClickListener);

        ImageView closeButton = (ImageView) findViewById(R.id.titleBarClose);
        closeButton.setVisibility(View.INVISIBLE);
        findViewById(R.id.dummyView).setVisibility(View.GONE);

        mTitleView.setTextColor(Color.BLACK);

        LinearLayout footer = (LinearLayout) findViewById(R.id.baseWebViewFooter);
        footer.setVisibility(View.VISIBLE);

        //戻るボタン
        mBackBtn = (ImageButton) findViewById(R.id.baseWebBack);
        mBackBtn.setOnTouchListener(new ViewUtil.ButtonFilterListener());
        mBackBtn.setOnClickListener(mButtonClickListener);
        //進むボタン
        mForwardBtn = (ImageButton) findViewById(R.id.baseWebForward);
        mForwardBtn.setOnTouchListener(new ViewUtil.ButtonFilterListener());
        mForwardBtn.setOnClickListener(mButtonClickListener);
        //リロードボタン
        ImageButton reloadButton = (ImageButton) findViewById(R.id.baseWebReload);
        reloadButton.setOnTouchListener(new ViewUtil.ButtonFilterListener());
        reloadButton.setOnClickListener(mButtonClickListener);
        //外部ブラウザで開くボタン
        mActionBtn = (ImageButton) findViewById(R.id.baseWebAction);
        // Starts greyed out and unclickable; the color filter applied in the disabled branch is
        // what shows it as off.
        switchActionButton(false);

        callLoginPage();
    }

    /**
     * 外部ブラウザで開くボタンのON/OFF
     **/
    private void switchActionButton(boolean flg) {

        if (flg) {
            mActionBtn.clearColorFilter();
            mActionBtn.setOnTouchListener(new ViewUtil.ButtonFilterListener());
            mActionBtn.setOnClickListener(mButtonClickListener);
            mActionBtn.setClickable(true);

        } else {
            mActionBtn.setColorFilter(getResources().getColor(R.color.disable_button));
            mActionBtn.setOnTouchListener(null);
            mActionBtn.setOnClickListener(null);
            mActionBtn.setClickable(false);
        }
    }

    /**
     * ログインページ表示
     */
    private void callLoginPage() {
        // Builds the request for the login page and loads it. Also used to restart the login after
        // a reload link, a reload from about:blank, or a closed timeout dialog.
        String userAgent;
        Map    map = new HashMap();

        // ログインページ表示
        userAgent = mWebView.getSettings()
                .getUserAgentString();
        // The WebView settings keep the modified string between calls, so this check stops the app
        // marker from being appended again each time the login page is reloaded.
        if (!userAgent.contains(Constants.HTTP_HEADER_USER_AGENT_VALUE)) {
            userAgent += Constants.HTTP_HEADER_USER_AGENT_VALUE;
        }
        mWebView.getSettings()
                .setUserAgentString(userAgent);
        map.put(Constants.HTTP_HEADER_USER_AGENT,
                userAgent);
        map.put(Constants.HTTP_HEADER_X_ECNSH_APPLICATION,
                Constants.HTTP_HEADER_X_ECNSH_APPLICATION_VALUE);
        // The request time is whole seconds since the epoch. For example, 12345 ms becomes 12
        // because the integer division drops the remainder.
        map.put(Constants.HTTP_HEADER_X_ECNSH_REQUEST_TIME,
                "" + (System.currentTimeMillis() / 1000));
        // The extra headers go only with this request, while the user agent set on the settings
        // applies to every later request as well.
        mWebView.loadUrl(Constants.SERVER_PELRIZA_LOGIN,
                         map);
    }

    /**
     * 戻るボタンON/OFF
     **/
    private void switchWebBackButton(View v, boolean flg) {

        if (flg == true) {
            ((ImageButton) v).setImageResource(R.drawable.back_enable);

        } else {
            ((ImageButton) v).setImageResource(R.drawable.back_disable);
        }
    }

    /**
     * 進むボタンON/OFF
     **/
    private void switchWebForwardButton(View v, boolean flg) {

        if (flg == true) {
            ((ImageButton) v).setImageResource(R.drawable.forward_enable);

        } else {
            ((ImageButton) v).setImageResource(R.drawable.forward_disable);
        }
    }

    /**
     * 外部ブラウザで開くダイアログ
     */
    private void goBrowserDialogListener() {
        // Ignores a second tap while the confirmation dialog is still showing.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            return;
        }

        mAlertDialog = new AlertDialog.Builder(this).setMessage(R.string.go_browser_message)
                .setPositiveButton(R.string.dialog_positive_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Reads the page's URL when the user confirms and hands it to whatever app
                        // handles ACTION_VIEW.
                        Uri      gotoUri = Uri.parse(mWebView.getUrl());
                        Intent   intent  = new Intent();
                        intent.setData(gotoUri);
                        intent.setAction(Intent.ACTION_VIEW);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.dialog_label_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .create();

        mAlertDialog.setOnDismissListener(null);
        mAlertDialog.setCancelable(false);
        mAlertDialog.show();
        DialogLogic.addReference(mAlertDialog);
    }

    @Override
    protected void onWebViewReceivedHttpAuthRequest(WebView view,
                                                    HttpAuthHandler handler,
                                                    String host,
                                                    String realm) {
        // Basic 認証なし
    }

    @Override
    protected boolean shouldWebViewOverrideUrlLoading(WebView view,
                                                      WebResourceRequest request) {
        // Keeps the last URL offered for navigation.
        mLinkUrl = String.valueOf(request.getUrl());

        // The reload link restarts the login with history cleared, unless
        // AndroidUtil.getNoServiceFlag returns true. The method returns false in every case, so
        // the WebView still goes on to handle the URL itself.
        if (mLinkUrl.equals(Constants.SCHEME_RELOAD)) {
            if(!AndroidUtil.getNoServiceFlag(self)) {
                mWebView.clearHistory();
                callLoginPage();
            }
        }
        return false;
    }

    private void loginWebFinish(int requestCode) {
        // The screen is hidden first. The argument becomes the result code the caller receives.
        setVisible(false);
        setResult(requestCode);

        finish();
    }

    @Override
    protected void onWebViewPageStarted(final WebView view,
                                        String url,
                                        Bitmap favicon) {
        // Every page start sets the flag and every page finish clears it, so the timer judges
        // whichever page is loading when it wakes.
        mTimeout = true;

        // TimeOut30秒：2回目の読み込み開始時のみ
        if (2 != ++counter) {
            return;
        }

        // Posting through a main-looper handler lets the timeout dialog be built on the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());

        // 新しくスレッドを作った
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 無処理30秒待機
                try {
                    Thread.sleep(30000);
                } catch (InterruptedException e) {}

                // After 30000 ms, true means the most recent page start has had no matching
                // finish.
                if (mTimeout) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // 画面を閉じた後は何もしない
                            if (mWebView == null || isFinishing()) {
                                return;
                            }
                            mWebView.stopLoading();

                            new AlertDialog.Builder(self).setMessage("タイムアウトしました。")
                                    .setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            // Closing the timeout dialog starts the login page
                                            // again.
                                            callLoginPage();
                                        }
                                    })
                                    .create()
                                    .show();
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    protected boolean onWebViewPageFinished(WebView view,
                                            String url) {
        // A finished page disarms any pending timeout.
        mTimeout = false;

        boolean appLoginOk = false;
        // Entries are split on "; ", and an entry is used only when "=" splits it into exactly
        // two parts. So "a=" or a value containing "=" is skipped.
        String cookieString = CookieManager.getInstance().getCookie(url);
        if (cookieString != null) {
            // One EncryptionManager is fetched per scan and reused for every cookie stored below.
            final EncryptionManager encryptmanager =
                    EncryptionManager.getInstance(ShufooApp.getInstance());
            for(String entryStr : cookieString.split("; ")) {
                final String[] keyAndValue = entryStr.split("=");
                if(keyAndValue != null
                        && keyAndValue.length == 2) {
                    final String attributeName = keyAndValue[0];
                    final String value = keyAndValue[1];
                    // Only the user id cookie marks success; the key and session id are stored
                    // when present but do not change the result.
                    if(attributeName.equals(Constants.CHIRASHI_APP_USER_ID)) {
                        encryptmanager.putEncryptString(Constants.KEY_CHIRASHI_APP_USER_ID, value);
                        appLoginOk = true;
                    } else if(attributeName.equals(Constants.CHIRASHI_APP_KEY)) {
                        encryptmanager.putEncryptString(Constants.KEY_CHIRASHI_APP_KEY, value);
                    } else if(attributeName.equals(Constants.CHIRASHI_APP_SESSION_ID)) {
                        encryptmanager.putEncryptString(Constants.KEY_CHIRASHI_APP_SESSION_ID, value);
                    }
                }
            }
        }
        // Every finished page without the user id cookie is reported as a failure, including
        // intermediate pages.
        if(appLoginOk) {
            LoginStatus.getInstance().succeeded(Constants.DUMMY, self);
            self.setResult(Activity.RESULT_OK);
            // finish() does not end this method, so the button and title updates below still run
            // for this page.
            self.finish();
        } else {
            LoginStatus.getInstance().failed(self, "login err");
        }

        // 戻るボタンActionの解除
        mBackButton.setOnClickListener(null);
        // 戻るボタンの非表示
        mBackButton.setVisibility(View.GONE);

        //====================//
        //========戻る========//
        //====================//

        // ページ遷移できるかチェック
        if (mWebView.canGoBack() == true) {
            switchWebBackButton(mBackBtn,
                                true);

        } else {
            switchWebBackButton(mBackBtn,
                                false);
        }

        //====================//
        //========進む========//
        //====================//

        // ページ遷移できるかチェック
        if (mWebView.canGoForward() == true) {
            switchWebForwardButton(mForwardBtn,
                                   true);

        } else {
            switchWebForwardButton(mForwardBtn,
                                   false);
        }

        // タイトルの変更
        String strTitle = view.getTitle();
        // Here the page title is compared exactly, not the URL; a title of "default.html" is shown
        // as blank.
        if ("default.html".equals(strTitle)) {
            strTitle = ("");
        }
        mTitleView.setText(strTitle);
        return false;
    }

    @Override
    protected void onWebViewReceivedError(WebView view,
                                          WebResourceRequest request,
                                          WebResourceError error) {
        // No main-frame check is made, so every error the base class forwards replaces the page.
        // History is cleared before and after the posted load so Back cannot reach the failed
        // page.
        view.clearHistory();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(Constants.ERROR_HTML);
                mWebView.clearHistory();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The screen is hidden and the WebView torn down before the superclass's onDestroy runs.
        setVisible(false);

        webViewFinish();    //WebViewのメモリ解放

        super.onDestroy();
    }

    /**
     * WebViewメモリ解放
     */
    private void webViewFinish() {
        if (mWebView != null) {
            // The WebView is detached from its parent before destroy(), which the platform
            // requires of a view that is still attached.
            ViewGroup parent = (ViewGroup) mWebView.getParent();
            if (parent != null) {
                parent.removeView(mWebView);
            }

            mWebView.stopLoading();

            mWebView.clearCache(true); //メモリキャッシュをクリア
            mWebView.clearFormData(); //WebViewが保持しているフォームデータをクリア

            mWebView.clearHistory(); //バックフォワードリストをクリア

            // Removing the clients stops late callbacks from reaching this activity once it is
            // being destroyed.
            mWebView.setWebViewClient(null);
            mWebView.setWebChromeClient(null);

            unregisterForContextMenu(mWebView); //割り当てられたコンテキストメニューの解除

            mWebView.destroy();
            // Nulling the field lets the timeout task tell that the screen has been torn down.
            mWebView = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titleBarBack:
                // onBackButtonClick returns false in this class, so the inherited back button
                // always closes the screen.
                if (v.equals(mBackButton)) {
                    if (onBackButtonClick(v) != true) {
                        finish();
                    }
                }

                break;
            case R.id.titleBarClose:
                // 閉じる
                Intent intent = new Intent();
                // Closing returns RESULT_OK with pop-to-root and display-back flags, so the caller
                // can act on them.
                intent.putExtra(Constants.KEY_POP_TO_ROOT,
                                true);
                intent.putExtra("DISPLAY_BACK_FLAG",
                                true);
                setResult(RESULT_OK,
                          intent);
                finish();
                break;
        }
    }

    /**
     * This hook and the ones that follow all return false. In this class, only onClick reads one
     * of them, and it treats false from onBackButtonClick as a cue to finish.
     */
    @Override
    protected boolean onBackButtonClick(View view) {
        return false;
    }

    @Override
    protected boolean onWebSettingButtonClick(View view) {
        return false;
    }

    @Override
    protected boolean onWebActionButtonClick(View view) {
        return false;
    }

    @Override
    protected boolean onWebBackButtonClick(View view) {
        return false;
    }

    @Override
    protected boolean onWebForwardButtonClick(View view) {
        return false;
    }

    @Override
    protected boolean onWebReloadButtonClick(View view) {
        return false;
    }

    /**
     * ボタンイベントリスナー
     */
    private class ButtonClickListener implements View.OnClickListener {

        /**
         * The back and forward buttons are matched by identity; the others are matched by view id.
         */
        public void onClick(View view) {
            if (view.equals(mBackBtn)) {
                if (mWebView.canGoBack() == true) {
                    mWebView.goBack();
                }

            } else if (view.equals(mForwardBtn)) {
                if (mWebView.canGoForward() == true) {
                    mWebView.goForward();
                }

            } else if (view.getId() == R.id.baseWebReload) {
                // When the page is about:blank, the login is restarted from scratch with history
                // cleared. Otherwise the current page is simply reloaded.
                if (mWebView.getUrl()
                        .equals("about:blank")) {
                    mWebView.clearHistory();
                    mRootFlag = false;
                    callLoginPage();
                } else {
                    mWebView.reload();
                }
            } else if (view.getId() == R.id.baseWebAction) {
                // In effect the second test decides: any URL except about:blank opens the
                // confirmation dialog, while about:blank greys the button out.
                if ((mWebView.getUrl()
                        .indexOf(Constants.SERVER_PELRIZA_LOGIN) > -1) || !(mWebView.getUrl()
                        .equals("about:blank"))) {
                    goBrowserDialogListener();
                } else {
                    switchActionButton(false);
                }

            } else if (view.getId() == R.id.titleBarBackBtn) {
                finish();
            }
        }
    }
}
