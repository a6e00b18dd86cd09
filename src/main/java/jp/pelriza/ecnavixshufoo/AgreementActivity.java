/*
 * Shows the terms of use in a WebView and gates the app's first run on the user's agreement. The
 * WebView client keeps only the terms URL inside the view, sends other links to external apps,
 * swaps a failed main-frame load for a local error page, and enables the OK button when a page
 * finishes unless it is the fallback page or a load has failed. Tapping OK stores the agreement
 * flag in default shared preferences and routes to a tour or the main screen, depending on the
 * saved area and login state. Tapping NG stores false and closes the screen. The mLoadFailed flag
 * is shared between the error and page-finished callbacks.
 */
package jp.pelriza.ecnavixshufoo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.logic.DialogLogic;
import jp.pelriza.ecnavixshufoo.logic.LoginStatus;
import jp.pelriza.ecnavixshufoo.logic.MyAreaLogic;
import jp.pelriza.ecnavixshufoo.util.ActivityResumeChecker;
import jp.pelriza.ecnavixshufoo.util.AndroidUtil;
import jp.pelriza.ecnavixshufoo.util.Logger;
import jp.pelriza.ecnavixshufoo.util.PermissionUtil;

public class AgreementActivity extends ShufooBaseActivity {

    private WebView mWebView;
    private ImageView mBtnOK;

    private AlertDialog mAlertDialog;
    /**
     * Alias for the activity, used as the Context inside anonymous listeners where this would
     * refer to the listener.
     */
    private final AgreementActivity self = this;
    /**
     * Main-looper handler used to defer the error-page load until the WebView error callback has
     * returned.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** The terms page failed to load; a reload starts the screen anew. */
    private boolean mLoadFailed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PermissionUtil.requestTiramisuNotificationPermission(this);

        final String url = "https://app.example/app/chirashi/terms/";
        // Fallback page loaded by onReceivedError when the terms page itself fails.
        final String defaultUrl = Constants.ERROR_HTML;

        setContentView(R.layout.agreement);

        LinearLayout titleBar = (LinearLayout) findViewById(R.id.titleBarForWeb);
        titleBar.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE hides the back button but keeps its space in the title bar.
        titleBar.findViewById(R.id.titleBarBack).setVisibility(View.INVISIBLE);
        TextView titleText = (TextView) titleBar.findViewById(R.id.titleBarWeb);
        titleText.setText(this.getResources().getString(R.string.title_use));
        titleText.setVisibility(View.VISIBLE);
        titleBar.findViewById(R.id.dummyView).setVisibility(View.GONE);

        mWebView = (WebView) findViewById(R.id.agreementWebView);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String urlStr = String.valueOf(request.getUrl());

                // The reload scheme restarts this screen with its own intent and finishes the
                // current instance, which gives a fresh mLoadFailed of false; control then falls
                // through to return true, so the WebView does not load the scheme itself.
                if (urlStr.equals(Constants.SCHEME_RELOAD)) {
                    AgreementActivity.this.startActivity(AgreementActivity.this.getIntent());
                    AgreementActivity.this.finish();
                } else if (urlStr.equals(url)) {
                    return false;
                } else {
                    // Every other link opens in an external app via ACTION_VIEW, and the WebView
                    // stays on the current page.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
                    AgreementActivity.this.startActivity(i);
                    return true;
                }

                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

                // Errors for sub-resources such as images or scripts are ignored; only a failed
                // main document switches to the error page.
                if (request.isForMainFrame()) {
                    mLoadFailed = true;
                    view.clearHistory();
                    // Loading is posted rather than done inside the callback, and history is
                    // cleared both now and after the load, so Back cannot return to the failed
                    // page.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mWebView.loadUrl(defaultUrl);
                            mWebView.clearHistory();
                        }
                    });
                }
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view,
                                                  final HttpAuthHandler handler, String host, String realm) {
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Any URL containing "default.html" counts as the fallback page, so OK is enabled
                // only after some other page finishes, and never once the terms failed to load.
                if (url.indexOf("default.html") != -1 || mLoadFailed) {
                    setupOkButton(false);
                } else {
                    setupOkButton(true);
                }
            }
        });

        // Cache is cleared including disk files (true), so the terms are fetched anew each time
        // the screen is created.
        mWebView.clearCache(true);
        mWebView.setVerticalScrollbarOverlay(true);
        mWebView.getSettings().setJavaScriptEnabled(true);

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

                // The child WebView is handed back through the WebViewTransport message and is not
                // added to any layout here.
                WebView newView = new WebView(self);

                WebSettings settingsChild = newView.getSettings();
                settingsChild.setJavaScriptCanOpenWindowsAutomatically(true);
                settingsChild.setSupportMultipleWindows(true);

                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newView);
                resultMsg.sendToTarget();
                return true;
            }
        });

        final WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        AndroidUtil.hardwareAccelerationSwitch(this, true);

        // Initial scale is given in percent, so 10 starts the page at one tenth of its size.
        mWebView.setInitialScale(10);
        mWebView.loadUrl(url);

        mBtnOK = (ImageView) findViewById(R.id.agreementOKButton);
        // OK starts disabled and is enabled only by onPageFinished, after a page other than the
        // fallback finishes.
        setupOkButton(false);

        ImageView btnNG = (ImageView) findViewById(R.id.agreementNGButton);
        btnNG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit() writes synchronously, so the false flag is stored before the activity
                // finishes.
                PreferenceManager.getDefaultSharedPreferences(self).edit()
                        .putBoolean(Constants.KEY_AGREEMENT_COMPLETED, false).commit();
                AgreementActivity.this.finish();
            }
        });
    }

    /**
     * Toggles OK between an enabled state, with a selector image and a click listener, and a
     * disabled state that tints the button and removes the listener so taps do nothing.
     * onPageFinished may call this many times, and each call replaces the listener.
     */
    private void setupOkButton(boolean activated) {

        if (activated) {
            mBtnOK.setImageResource(R.drawable.btn_agree_yes_selector);
            mBtnOK.clearColorFilter();

            mBtnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.debug("Agreement completed");
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(self);
                    // Committed synchronously, so the flag is already stored when the next screen
                    // starts.
                    prefs.edit().putBoolean(Constants.KEY_AGREEMENT_COMPLETED, true).commit();

                    Intent i = null;

                    // With no saved area, a user for whom LoginStatus reports done goes to
                    // MyAreaTourActivity and others go to FirstTourActivity; with a saved area,
                    // BaseFragmentActivity starts in first-running mode.
                    if (new MyAreaLogic().getMyArea(self) == null) {
                        boolean hasDone = LoginStatus.getInstance().hasDone(self);

                        if (hasDone) {
                            i = new Intent(self, MyAreaTourActivity.class);
                        } else {
                            i = new Intent(self, FirstTourActivity.class);
                            i.putExtra(Constants.KEY_ACTIVITY, Constants.ACTIVITY_FIRST_TOUR);
                        }

                    } else {
                        i = new Intent(self, BaseFragmentActivity.class);
                        i.putExtra(Constants.KEY_ACTIVITY, Constants.ACTIVITY_FIRST_RUNNING);
                        BaseFragmentActivity.firstboot = true;
                    }

                    // CLEAR_TOP removes activities above an existing instance of the target, and
                    // this screen finishes so Back cannot return to the terms.
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    AgreementActivity.this.startActivity(i);
                    AgreementActivity.this.finish();
                }
            });

        } else {
            mBtnOK.setImageResource(R.drawable.btn_agree_yes);
            mBtnOK.setColorFilter(0x22000000);
            mBtnOK.setOnClickListener(null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {

        // 利用規約に未同意の場合は前回のポーズ日時をクリアする
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isAgreementCompleted = prefs.getBoolean(Constants.KEY_AGREEMENT_COMPLETED, false);
        if (!isAgreementCompleted) {
            ActivityResumeChecker.clearLastPauseDate();
        }

        super.onResume();
        // A screen view is logged on every resume, not only on creation.
        AnalyticsWebInterface.sendScreenView(this, "利用規約");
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history and asks for confirmation only when there is none;
        // returning false without calling super keeps the default Back handling from finishing the
        // activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                showFinishCheckDialog();
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showFinishCheckDialog() {

        // Guard so repeated Back presses do not stack a second dialog while one is showing.
        if (mAlertDialog != null && mAlertDialog.isShowing())
            return;

        mAlertDialog = new AlertDialog.Builder(this).setMessage(R.string.dialog_message_app_finish)
                .setPositiveButton(R.string.dialog_label_finish, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        AgreementActivity.this.finish();
                    }
                }).setNegativeButton(R.string.dialog_label_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                }).create();

        mAlertDialog.setOnDismissListener(null);
        // Not cancelable, so Back or an outside tap cannot dismiss it; only Finish or Cancel
        // closes it, and Cancel does nothing else.
        mAlertDialog.setCancelable(false);
        mAlertDialog.show();
        DialogLogic.addReference(mAlertDialog);
    }
}
