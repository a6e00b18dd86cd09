/*
 * Shows a guide page in a WebView and catches its special link schemes: one reloads the guide, the
 * other opens MyAreaActivity for a result. A RESULT_OK from that screen starts
 * BaseFragmentActivity and closes this one. A background thread waits 2 seconds and, unless
 * onPageFinished has cleared isTimeOut, swaps in the error page on the main thread. mProhibitclick
 * blocks a second MyAreaActivity launch until onResume clears it. The back key either returns to
 * AgreementActivity or asks the user to confirm closing the app.
 */
package jp.pelriza.ecnavixshufoo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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

import androidx.preference.PreferenceManager;

import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.logic.DialogLogic;

public class MyAreaTourActivity extends ShufooBaseActivity implements View.OnClickListener {

    /**
     * Starts true and only onPageFinished clears it; the timeout thread reads it once, after its
     * 2-second sleep.
     */
    private boolean isTimeOut = true;
    /**
     * Bound to the main looper so the timeout thread and the error callback change the WebView on
     * the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private WebView mWebView;
    /**
     * Set by both launch paths, the link and onClick, so repeated taps start MyAreaActivity once;
     * onResume clears it when the user comes back.
     */
    private boolean mProhibitclick = false;
    /**
     * Kept so showFinishCheckDialog can skip building a second dialog while one is still showing.
     */
    private AlertDialog mAlertDialog;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.first_tour);

        mWebView = findViewById(R.id.firstTourWebView);
        // Passing true also drops the disk cache, so the guide is fetched again on each start.
        mWebView.clearCache(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.setInitialScale(10);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                final String url = String.valueOf(request.getUrl());
                // Exact match on the reload scheme loads the guide again; returning true keeps the
                // WebView from trying to load the scheme URL itself.
                if (url.equals(Constants.SCHEME_RELOAD)) {
                    view.loadUrl(Constants.MYAREA_TOUR);
                    return true;
                }
                // Prefix match, so any URL under this scheme opens the my-area screen.
                if (url.startsWith(Constants.SCHEME_URL_MYAREA)) {
                    if (mProhibitclick) {
                        return true;
                    }
                    mProhibitclick = true;
                    // Sets this activity's own result before the handoff; onClick launches the
                    // same screen without doing this.
                    setResult(RESULT_OK);
                    Intent intent = new Intent(MyAreaTourActivity.this, MyAreaActivity.class);
                    intent.putExtra(Constants.KEY_ACTIVITY, 8);
                    startActivityForResult(intent, 0);
                    return true;
                }
                // Any other URL is left for the WebView to load as usual.
                return false;

            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, final WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Failures of sub-resources such as images are ignored; only a failed main page is
                // replaced.
                if (!request.isForMainFrame()) {
                    return;
                }
                view.clearHistory();
                // Posted so the error page load runs after this callback has returned.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.loadUrl(Constants.ERROR_HTML);
                        // Clearing history after the error page loads keeps the failed page out of
                        // WebView back navigation.
                        mWebView.clearHistory();
                    }
                });
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Any finished page, including the error page, clears the flag, after which the
                // timeout does nothing.
                isTimeOut = false;
            }
        });

        mWebView.loadUrl(Constants.MYAREA_TOUR);
        TimeOutThread();
    }

    /**
     * Example: if the guide finishes at 1.5 s, isTimeOut is false when the thread wakes at 2 s and
     * it returns. If the guide is still loading, the thread stops it and shows the error page.
     */
    private void TimeOutThread() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000L);
                } catch (InterruptedException e) {
                }
                if (!isTimeOut) {
                    return;
                }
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
        thread.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both launches use request code 0, so only resultCode is checked; any result other than
        // OK leaves the guide on screen.
        if (resultCode == RESULT_OK) {
            Intent intent = new Intent(MyAreaTourActivity.this, BaseFragmentActivity.class);
            startActivityForResult(intent, 0);
            // Finishing removes the guide from the back stack once the next screen starts.
            finish();

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables the link and onClick after returning from MyAreaActivity without an OK
        // result.
        mProhibitclick = false;
        // Reports a screen view for this guide each time it comes to the front.
        AnalyticsWebInterface.sendScreenView(this, "My\u30a8\u30ea\u30a2\u8a2d\u5b9a\u30ac\u30a4\u30c9");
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
        // Shares the same guard as the link path, so a tap and a link together still launch only
        // once.
        if (mProhibitclick) {
            return;
        }
        mProhibitclick = true;
        Intent intent = new Intent(MyAreaTourActivity.this, MyAreaActivity.class);
        intent.putExtra(Constants.KEY_ACTIVITY, 8);
        startActivityForResult(intent, 0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is handled here, not by WebView page history.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyAreaTourActivity.this);
            boolean isAgreed = prefs.getBoolean(Constants.KEY_AGREEMENT_COMPLETED, false);
            // A missing agreement flag reads as false, which sends the user to AgreementActivity.
            if (!isAgreed) {
                startActivity(new Intent(this, AgreementActivity.class));
                finish();
            } else {
                showFinishCheckDialog();
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showFinishCheckDialog() {

        // A back press while the dialog is open does nothing more.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            return;
        }

        mAlertDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.dialog_message_app_finish)
                .setPositiveButton(R.string.dialog_label_finish,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Confirming closes with RESULT_OK for whoever started this
                                // activity; cancel just dismisses the dialog.
                                setResult(RESULT_OK);
                                finish();
                            }
                        })
                .setNegativeButton(R.string.dialog_label_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();

        mAlertDialog.setOnDismissListener(null);

        // The dialog cannot be dismissed by back or an outside touch; the user must pick a button.
        mAlertDialog.setCancelable(false);
        mAlertDialog.show();
        DialogLogic.addReference(mAlertDialog);
    }

}
