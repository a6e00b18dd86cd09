/*
 * Runs the first-launch tour in a WebView and turns custom scheme links into native screens for
 * login and My area setup. A background watchdog replaces the page with a local error page if no
 * page finishes within two seconds. Main-frame load errors also show that error page. The results
 * of the screens it starts decide whether it moves on to the main activity, shows the My area
 * guide page or reopens My area setup. webUrl records the tour step that was last chosen, and
 * onResume uses it with the login status to pick the analytics screen name. The back key never
 * leaves directly; it asks for confirmation first.
 */
package jp.pelriza.ecnavixshufoo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.logic.DialogLogic;
import jp.pelriza.ecnavixshufoo.logic.LoginStatus;

public class FirstTourActivity extends ShufooBaseActivity implements
        View.OnClickListener {
    private WebView mWebView;
    /**
     * Starts true and is cleared by onPageFinished; the watchdog thread reads it after its sleep.
     */
    private boolean isTimeOut = true;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set when a child screen is started and cleared in onResume, so repeated taps cannot start
     * the same screen twice before it opens.
     */
    private boolean mProhibitclick = false;
    private int mAgreementNum = 0;
    private AlertDialog mAlertDialog;
    /**
     * The last tour step chosen: the tour URL, the login scheme or the My area tour URL. onResume
     * reads it to pick an analytics name.
     */
    private String webUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.first_tour);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mAgreementNum = extras.getInt(Constants.KEY_ACTIVITY, 0);
        }
        mWebView = (WebView) findViewById(R.id.firstTourWebView);
        mWebView.clearCache(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.setInitialScale(10);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                    WebResourceRequest request) {
                String url = String.valueOf(request.getUrl());
                // The reload scheme restarts the tour page itself rather than loading the scheme
                // URL.
                if (url.equals(Constants.SCHEME_RELOAD)) {
                    view.loadUrl(Constants.TOUR);
                    return true;
                } else if (url.startsWith(Constants.SCHEME_URL_LOGIN)) {
                    // While a launch is pending, the URL is dropped and no screen opens.
                    if (mProhibitclick) {
                        return true;
                    }

                    mProhibitclick = true;
                    // The step is recorded before launching, so when the user comes back onResume
                    // reports the tour or the guide.
                    webUrl = Constants.SCHEME_URL_LOGIN;
                    Intent intent = new Intent(FirstTourActivity.this,
                            PELRIZALoginWebActivity.class);
                    intent.putExtra(Constants.KEY_ACTIVITY, Constants.ACTIVITY_FIRST_TOUR);
                    startActivityForResult(intent, Constants.REQUEST_CODE_LOGIN);
                    return true;
                } else if (url
                        .startsWith(Constants.SCHEME_URL_MYAREA)) {
                    if (mProhibitclick) {
                        return true;
                    }

                    mProhibitclick = true;
                    Intent intent = new Intent(FirstTourActivity.this,
                            MyAreaActivity.class);
                    intent.putExtra(Constants.KEY_ACTIVITY, 8);
                    startActivityForResult(intent, 0);
                    return true;
                } else if (url.equals(Constants.MYAREA_TOUR)) {
                    // The WebView loads this URL itself (false is returned); only the step is
                    // recorded.
                    webUrl = Constants.MYAREA_TOUR;
                    return false;
                } else {
                    return false;
                }
            }

            @Override
            public void onReceivedError(WebView view,
                    WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only main-frame failures swap in the error page, and sub-resource errors are
                // ignored. clearHistory is called again after the new load so that back cannot
                // return to the failed page.
                if (request.isForMainFrame()) {
                    view.clearHistory();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mWebView.loadUrl(Constants.ERROR_HTML);
                            mWebView.clearHistory();
                        }
                    });
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Any finished page cancels the watchdog, including a page that failed or the
                // error page.
                isTimeOut = false;
            }
        });

        webUrl = Constants.TOUR;
        mWebView.loadUrl(Constants.TOUR);
        TimeOutThread();

    }

    /**
     * Sleeps 2000 ms on a plain thread and then checks the flag. If no page has finished by then,
     * it stops loading and shows the error page, with WebView calls posted to the main thread. An
     * interrupt only ends the sleep early; the check still runs.
     */
    private void TimeOutThread() {
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                }
                if (!isTimeOut) {
                    return;
                }

                // UIスレッドで実行する
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.stopLoading();
                        mWebView.loadUrl(Constants.ERROR_HTML);
                        mWebView.clearHistory();
                    }
                });
            }
        });
        th.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK from any request other than login moves on to the main activity and closes the
        // tour. A successful login stays on the tour and either shows the status message (status
        // 2) or, once login has been done, loads the My area guide page.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode != Constants.REQUEST_CODE_LOGIN) {
                startActivityForResult(new Intent(this,
                        BaseFragmentActivity.class), 0);
                finish();
            } else if (resultCode != Activity.RESULT_CANCELED) {
                LoginStatus status = LoginStatus.getInstance();
                if (2 == status.getStatus()) {
                    new AlertDialog.Builder(this)
                            .setMessage(status.getMessage())
                            .setNegativeButton(R.string.button_name_close, null)
                            .create().show();
                } else if (status.hasDone(this)) {
                    mWebView.loadUrl(Constants.MYAREA_TOUR);
                }
            }
        } else if (resultCode == 1) {
            Intent intent = new Intent(this, MyAreaActivity.class);
            intent.putExtra(Constants.KEY_ACTIVITY, 8);
            startActivityForResult(intent, 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to this screen means any child screen has closed, so taps are allowed again.
        mProhibitclick = false;
        LoginStatus status = LoginStatus.getInstance();
        // Example: a user who is not logged in and whose last step is the login scheme is reported
        // as "初回ツアー"; after a login the same step is reported as "Myエリア設定ガイド".
        if (status.hasDone(this)) {
            if (Constants.MYAREA_TOUR.equals(webUrl)
                    || Constants.SCHEME_URL_LOGIN.equals(webUrl)) {
                AnalyticsWebInterface.sendScreenView(this,
                        "Myエリア設定ガイド");
            }
        } else {
            if (Constants.TOUR.equals(webUrl)
                    || Constants.SCHEME_URL_LOGIN.equals(webUrl)) {
                AnalyticsWebInterface.sendScreenView(this,
                        "初回ツアー");
            } else if (Constants.MYAREA_TOUR.equals(webUrl)) {
                AnalyticsWebInterface.sendScreenView(this,
                        "Myエリア設定ガイド");
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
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
    public void onClick(View v) {
        // Shares the same lock as the scheme links, so a button tap and a link tap cannot both
        // start My area setup.
        if (mProhibitclick) {
            return;
        }

        mProhibitclick = true;
        Intent intent = new Intent(this, MyAreaActivity.class);
        intent.putExtra(Constants.KEY_ACTIVITY, 8);
        startActivityForResult(intent, 0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key never reaches super.onKeyDown; it only opens the exit confirmation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showFinishCheckDialog();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showFinishCheckDialog() {
        // Repeated back presses reuse the dialog already on screen instead of stacking new ones.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            return;
        }
        mAlertDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.dialog_message_app_finish)
                .setPositiveButton(R.string.dialog_label_finish,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                finish();
                            }
                        })
                .setNegativeButton(R.string.dialog_label_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                            }
                        }).create();
        mAlertDialog.setOnDismissListener(null);
        // Not cancelable, so only the two buttons close it; "cancel" just dismisses and the tour
        // stays open.
        mAlertDialog.setCancelable(false);
        mAlertDialog.show();
        DialogLogic.addReference(mAlertDialog);
    }
}
