/*
 * Shows a posted ad in a full-screen dialog built around a WebView. If no ad is available, it
 * shows a message instead. show() builds the content each time it is called and installs a link
 * handler. Links on the matching domain open in the owner activity's modal fragment, and other
 * links are offered to external apps. The back key first walks back through the WebView's history.
 */
package jp.pelriza.ecnavixshufoo;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.net.URL;
import java.util.regex.Pattern;

import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.entities.PostAd;
import jp.pelriza.ecnavixshufoo.logic.PostAdLogic;
import jp.pelriza.ecnavixshufoo.util.AndroidUtil;

/**
 * Its owner activity must be a CallingModalActivity, because show() casts it to that type to open
 * matching links.
 */
public class PostAdDialogActivity extends Dialog {
    public static boolean SHOWING_FLAG = false;

    private PostAdLogic postAdLogic = new PostAdLogic();
    Context context;

    @Override
    public void show() {
        super.show();
        // The content view is set after super.show(), so the views looked up below exist only once
        // the dialog is showing.
        this.setContentView(R.layout.notice_dialog);
        // MATCH_PARENT in both directions, so the window fills the screen.
        this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        ImageView closeButton = findViewById(R.id.noticeCloseButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PostAdDialogActivity.this.dismiss();
            }
        });

        WebView webView = findViewById(R.id.noticeView);
        webView.clearCache(true);
        final CallingModalActivity modalActivity = (CallingModalActivity)PostAdDialogActivity.this.getOwnerActivity();
        webView.setWebViewClient(new WebViewClient() {
            // 正規表現パターン
            private final Pattern pattern = Pattern.compile(Constants.SHUFOO_DOMAIN);

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                URL urlObj = AndroidUtil.getURL(url);
                if(urlObj == null) {
                    // If the URL or its host cannot be parsed, returning false lets the WebView
                    // load the link itself.
                    return false;
                }
                String host = urlObj.getHost();
                if(host == null) {
                    return false;
                }
                // URLがshufoo.netの場合は、モーダル表示する
                // ドメイン判定
                if(pattern.matcher(host).matches()) {
                    modalActivity.callModalFragment(url, "", true, "innerweb");
                    return true;
                } else {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent();
                    intent.setData(uri);
                    intent.setAction(Intent.ACTION_VIEW);
                    // アプリ起動できる状態か確認
                    try {
                        // Uses the context given to the constructor, not the dialog's own, to
                        // start the external app.
                        PostAdDialogActivity.this.context.startActivity(intent);
                        return true;
                    } catch (ActivityNotFoundException e) {
                    }
                }
                // Reached only when no app can handle the link, so the WebView loads it inline.
                return false;
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        // The web view is shown only when an ad exists, and it loads that ad's URL. A null ad
        // leaves the message visible instead.
        PostAd ad = postAdLogic.getAd(context);
        if (ad == null) {
            findViewById(R.id.noticeMessage).setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
        } else {
            findViewById(R.id.noticeMessage).setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl(ad.getUrl());
        }

    }

    public PostAdDialogActivity(Context context) {
        super(context, R.style.NoticeDialogTheme);
        this.context = context;

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(isShowing()) {
            WebView webView = findViewById(R.id.noticeView);
            boolean isGoBack = event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK;
            // Only a back-key press with history left is consumed. Otherwise the default handling
            // applies, which can close the dialog.
            if (isGoBack && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
