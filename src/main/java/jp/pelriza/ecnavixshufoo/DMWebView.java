/*
 * Shows one DM page in a WebView, built from a URL passed in the launching Intent plus the user's
 * coid, suid and the DM id. Link taps are routed: a reload scheme restarts the activity, and a
 * point scheme registers points for this DM through APIDMTPointRegister at most once per activity
 * instance. Pages under the edm path stay in the WebView, and other parsable URLs open in an
 * external app. The registration result comes back through endAPIDMTPointRegister, which may play
 * a point animation. Load errors swap in a bundled default.html page, whose URL
 * onWebViewPageFinished recognises in order to blank the title.
 */
package jp.pelriza.ecnavixshufoo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.URL;
import java.util.HashSet;

import jp.pelriza.ecnavixshufoo.api.APIDMTPointRegister;
import jp.pelriza.ecnavixshufoo.logic.LoginStatus;
import jp.pelriza.ecnavixshufoo.util.Common;
import jp.pelriza.ecnavixshufoo.util.Logger;

// DMお届け.
public class DMWebView extends ShufooBaseWebActivity implements APIDMTPointRegister.APIDMTPointRegiterHolder {
    /**
     * Response status meaning the point was granted; it is compared in endAPIDMTPointRegister.
     */
    private final String SUCCESS = "OK";

    /** dmIdのセット（Tポイント獲得関係） */
    private HashSet<String> mIdSet = new HashSet<String>();

    private String mId;
    private String mDmIds;

    private boolean mTPointTarget = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // DM pages start with these two off; they are switched on only for the local error page in
        // onWebViewReceivedError.
        mWebView.getSettings().setLoadWithOverviewMode(false);
        mWebView.getSettings().setUseWideViewPort(false);

        mHeader.setBackgroundResource(R.drawable.window_title_back_dm);
        LinearLayout header = (LinearLayout)this.findViewById(R.id.titleBarForWeb);
        header.setVisibility(View.VISIBLE);
        header.setBackgroundResource(R.drawable.window_title_back_dm);
        header.findViewById(R.id.titleBarClose).setVisibility(View.INVISIBLE);

        ImageView btnBack = (ImageView) header.findViewById(R.id.titleBarBack);
        btnBack.setImageResource(R.drawable.toolbar_button_dm);
        btnBack.setOnClickListener(this);
        TextView backText = (TextView) header.findViewById(R.id.titleBarBackText);
        backText.setVisibility(View.VISIBLE);

        // 起動Intentを取得
        Intent intent = getIntent();
        // Without an Intent, or with an empty URL extra, there is nothing to show, so the activity
        // closes.
        if (intent != null) {
            mId = intent.getStringExtra("key_dmid_");
            mDmIds = intent.getStringExtra("key_dmid_array_");
            mTPointTarget = intent.getBooleanExtra("key_dm_point_object_", false);

            String url = intent.getStringExtra("key_simple_web_url_");
            if (TextUtils.isEmpty(url)) {
                finish();
                return;
            }

            // The query string is appended to the extra URL here; a missing dmid extra is appended
            // as the text null.
            StringBuilder sbUrl = new StringBuilder(url);
            sbUrl.append("?coid=").append(LoginStatus.getInstance().getCoid(this));
            sbUrl.append("&suid=").append(Common.getSUID(this));
            sbUrl.append("&dmid=").append(mId);

            // WebView表示
            mWebView.loadUrl(sbUrl.toString());
            Logger.debug(sbUrl.toString());
        } else {
            finish();
        }
    }

    @Override
    protected boolean shouldWebViewOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = String.valueOf(request.getUrl());

        // Restarts this screen with the same Intent, which rebuilds and reloads the URL, then
        // closes the current instance.
        if (url.equals("reload://")) {
            startActivity(getIntent());
            finish();
            return true;
        } else if(url.startsWith("ecnavixshufoodmpoint://")) {
            // dmidを取り出して送信
            String dmid = mId;

            // 送信判定
            if (!mIdSet.contains(dmid)) {
                // mIdSet lives only as long as this activity, so repeated point links for the same
                // DM call the API once per instance; the id comes from the Intent, not from the
                // link.
                mIdSet.add(dmid);
                APIDMTPointRegister api = new APIDMTPointRegister(this);
                api.start(dmid, this);
            }

            // Returning true keeps the WebView from trying to load the custom scheme.
            return true;
        }
        try {
            // このパスはWebView内で表示する
            String edmPath = "/allianceapp/edm/";
            // edm pages load inside this WebView rather than being handed off.
            if (url.contains(edmPath)) {
                return false;
            }
            // URLとして解釈できれば外部で開く
            new URL(url);
            // new URL above throws for schemes java.net.URL has no handler for, and startActivity
            // throws when no app accepts the link; both cases land in the catch, and the WebView
            // then loads the URL itself.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent( Intent.ACTION_VIEW , uri);
            startActivity(intent);
        } catch (Exception e) {
            // 失敗したらそのまま通す
            return false;
        }

        // true tells the caller the URL was handled outside the WebView.
        return true;
    }

    @Override
    protected void onWebViewReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {

    }

    @Override
    public void endAPIDMTPointRegister(APIDMTPointRegister api, Exception e) {
        // A failed request, where e is non-null, shows nothing.
        if (e == null) {
            // レスポンスが正常の場合
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.baseWebRoot);
            int resPointGetImg = R.drawable.pelriza_point_get;

            // Grant succeeded, so the point image plays with the scale animation.
            if (api.mResponseStatus.equals(SUCCESS)) {
                resPointGetImg = R.drawable.pelriza_point_get;
                Common.startPointGetAnimation(this, layout, resPointGetImg, R.anim.scale);
            } else {
                // 獲得失敗の場合のエラーコードによる処理の振り分け
                try {
                    // Code 1 shows nothing and 3 shows the not-logged-in image; any other number
                    // keeps the default point image, and a non-numeric or null code shows nothing.
                    // Images shown here use the show animation.
                    int errCode = Integer.valueOf(api.mErrorCode);
                    switch (errCode) {
                        case 1:
                            resPointGetImg = -1;
                            break;
                        //アプリ未ログインエラー
                        case 3:
                            resPointGetImg = R.drawable.pelriza_point_notlogin;
                            break;
                    }
                } catch (NumberFormatException eNum) {
                    resPointGetImg = -1;
                }

                // -1 marks the cases that play no animation.
                if (-1 != resPointGetImg) {
                    Common.startPointGetAnimation(this, layout, resPointGetImg, R.anim.show);
                }
            }
        }

    }

    @Override
    protected void onWebViewPageStarted(WebView view, String url, Bitmap favicon) {

    }

    @Override
    protected boolean onWebSettingButtonClick(View v) {
        // 何もしない
        return false;
    }

    @Override
    protected boolean onWebReloadButtonClick(View v) {
        // 何もしない
        return false;
    }

    @Override
    protected boolean onWebForwardButtonClick(View v) {
        // 何もしない
        return false;
    }

    @Override
    protected boolean onWebBackButtonClick(View v) {
        // 何もしない
        return false;
    }

    @Override
    protected boolean onWebActionButtonClick(View v) {
        // 何もしない
        return false;
    }

    @Override
    protected boolean onWebViewPageFinished(WebView view, String url) {
        // The header back button closes the activity rather than stepping back through WebView
        // history.
        mBackButton.setVisibility(View.VISIBLE);
        mBackButton.setImageResource(R.drawable.toolbar_button_dm);
        mBackButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
        TextView backText = (TextView) mHeader.findViewById(R.id.titleBarBackText);
        backText.setVisibility(View.VISIBLE);

        // WebViewのタイトルを取得
        TextView titleView = (TextView) findViewById(R.id.titleBarWeb);
        titleView.setTextColor(Color.WHITE);
        titleView.setVisibility(View.VISIBLE);
        // エラー時のURL判定
        if (url.indexOf("default.html") != -1) {
            titleView.setText("");
        } else {
            // Page title is passed through Common.getShortText with a limit of 18.
            titleView.setText(Common.getShortText(view.getTitle(), 18));
        }

        View dummy = findViewById(R.id.dummyView);
        dummy.setVisibility(View.GONE);

        //false...OS標準処理、true...このメソッドで処理
        return false;
    }

    @Override
    protected void onWebViewReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
        // Drops the failed page from the WebView history.
        view.clearHistory();

        // The error page load is posted to the main thread's queue rather than run inside the
        // error callback.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Unlike the settings from onCreate, the error page is shown with JavaScript,
                // overview mode and wide viewport on, and an initial scale of 10 percent.
                mWebView.getSettings().setJavaScriptEnabled(true);
                mWebView.getSettings().setLoadWithOverviewMode(true);
                mWebView.getSettings().setUseWideViewPort(true);
                mWebView.setInitialScale(10);
                mWebView.loadUrl("file:///android_asset/default.html");
                view.clearHistory();
                mWebView.clearHistory();
            }
        });
    }

    @Override
    protected boolean onBackButtonClick(View v) {
        // 何もしない
        return false;
    }
}
