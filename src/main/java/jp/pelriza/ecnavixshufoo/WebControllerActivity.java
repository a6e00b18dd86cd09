/*
 * Shows a web page in a WebView, with the start URL, header style, title and access key taken from
 * the launching Intent; with the settings display code, the key selects a fixed page and title
 * instead. ChirashiSearchWebClient drives each load: a page start shows a spinner and starts a
 * TimeOutThread, and if a minute passes without onPageFinished, the thread posts to
 * WebViewHandler, which stops loading and shows the error page. Shop or area scheme links become a
 * viewer launch or a latitude/longitude result, and market or Play links open an external
 * activity. A finished page with no recorded main-frame error, outside the menu display code,
 * passes through setupSearchHistory into the SearchHistory table. Close, the back buttons and the
 * hardware back key either step back through the WebView history or finish with a result Intent
 * carrying DISPLAY_BACK_FLAG.
 */
package jp.pelriza.ecnavixshufoo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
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

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.dao.FreeWordSearchHistoryDao;
import jp.pelriza.ecnavixshufoo.dao.SearchHistoryDao;
import jp.pelriza.ecnavixshufoo.dao.ShufooDBAccessor;
import jp.pelriza.ecnavixshufoo.entities.FreeWordSearchHistory;
import jp.pelriza.ecnavixshufoo.util.AndroidUtil;

/**
 * WebView 表示処理.
 * 
 */
public class WebControllerActivity extends ShufooBaseActivity implements View.OnClickListener {

    // 設定画面内 WebView 表示処理.
    public static final int ACCESS_KEY_ABOUT = 1;
    /**
     * These values are compared with mKey; with the settings display code, keys 1 to 4 and 8
     * replace the URL and titles in onCreate, and keys 1 and 2 also turn on zoom.
     */
    public static final int ACCESS_KEY_AGREE = 2;
    public static final int ACCESS_KEY_HOWTO = 3;
    public static final int ACCESS_KEY_CONTACT = 4;

    /**
     * お知らせバナーボタン押下.
     */
    public static final int ACCESS_KEY_OSHIRASE = 5;

    /**
     * バージョンアップ後のお知らせ.
     */
    public static final int ACCESS_KEY_BANNER = 6;

    /**
     * プライバシーポリシー.
     */
    public static final int ACCESS_KEY_PRIVACY = 7;
    /**
     * ライセンス.
     */
    public static final int ACCESS_KEY_LICENSE = 8;

    /** 検索条件用 Intent 引数キー. */
    public static final String INTENT_SEARCH_CONDITION = "SEARCH_CONDITION";

    // WebView URL.
    private String mUrl = null;
    /**
     * Text recorded by setupSearchHistory; when it is null, no history is written.
     */
    private String mSearchCondition = null;
    private String mDispCode = null;
    private String mChannel = null;
    private String mTitleName = null;
    private String mPageName = null;
    /**
     * Defaults to 0 when the Intent has no access key. Besides the constants above, values 4, 6,
     * 11, 25 and 26 steer link matching, the header title and search history.
     */
    private int mKey = 0;

    // このクラス内で使う変数一覧.
    private SQLiteDatabase mSqliteDatabase;

    /** タイトル */
    private LinearLayout mHeaderLayout;

    // 画面処理用.
    private WebView mWebView;
    private ImageView mHBackButton;
    private ImageView mFBackButton;
    /**
     * Stays -1 until onReceivedError sees a main-frame failure. Only that method assigns it, so
     * after one failure no later page finish in this activity records history.
     */
    private int mErrorCode = -1;
    /**
     * Used by onCreateWindow to build the WebView handed to pop-up requests.
     */
    Context mContext = this;

    /** 読み込み中ダイアログ. */
    private ProgressDialog mProgressDialog;

    /**
     * Shared between the UI thread and TimeOutThread. Page start sets it false; page finish,
     * timeout and onDestroy set it true, which ends the thread's loop.
     */
    private Boolean loaded = false;
    /**
     * TimeOutThread takes the difference of these two clocks as the elapsed load time;
     * onPageStarted resets both to now.
     */
    private Time startTime = new Time();
    private Time currentTime = new Time();
    /**
     * Replaced on every page start, so a timeout message goes to the handler current when it is
     * sent.
     */
    private Handler mHandler = null;
    private TimeOutThread timeOutThread = null;

    /**
     * onCreate:画面初期化.
     *
     * @param savedInstanceState
     *            front param.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tab_web_view);

        // 渡す値を取得.
        mUrl = getIntent().getStringExtra(Constants.INTENT_URL);
        mDispCode = getIntent().getStringExtra(Constants.INTENT_DISP_CODE);
        mKey = getIntent().getIntExtra(Constants.INTENT_ACCESS_KEY, 0);
        mTitleName = getIntent().getStringExtra(Constants.INTENT_WEB_TITLE);
        mSearchCondition = getIntent().getStringExtra(INTENT_SEARCH_CONDITION);

        mWebView = (WebView) findViewById(R.id.tabWebView);
        // Settings pages use the settings header and, for keys 1 to 4 and 8, a fixed URL and
        // titles; keys 5 to 7 and unknown keys keep the Intent's URL and title, which may be null.
        if (Constants.WEB_KEY_SETTING.equals(mDispCode)) {
            createHeaderLayout(mDispCode);

            // 設定画面から渡された場合はヘッダーのタイトルをセット
            switch (mKey) {
                case ACCESS_KEY_ABOUT:
                    mChannel = "ポイント×チラシとは";
                    mPageName = "ポイント×チラシとは";
                    mTitleName = "ポイント×チラシとは";
                    mUrl = "https://www.flyer-portal.example/t/allianceapp/partner/static_files_v2/about/about_android.html";
                    break;
                case ACCESS_KEY_AGREE:
                    mChannel = "利用規約";
                    mPageName = "利用規約";
                    mTitleName = "利用規約";
                    mUrl = "https://www.points-portal.example/app/chirashi/terms/";
                    break;
                case ACCESS_KEY_HOWTO:
                    mChannel = "使い方";
                    mPageName = "使い方";
                    mTitleName = "使い方";
                    mUrl = "https://www.flyer-portal.example/t/allianceapp/partner/static_files_v2/other/howto_android.html";
                    break;
                case ACCESS_KEY_CONTACT:
                    mChannel = "お問い合わせ";
                    mPageName = "お問い合わせ";
                    mTitleName = "お問い合わせ";
                    mUrl = "https://www.points-portal.example/support/";
                    break;
                case ACCESS_KEY_LICENSE:
                    mChannel = "ライセンス";
                    mPageName = "ライセンス";
                    mTitleName = "ライセンス";
                    mUrl = "https://www.flyer-portal.example/t/allianceapp/partner/static_files_v2/other/license_android.html";
                    break;
                case ACCESS_KEY_OSHIRASE:
                case ACCESS_KEY_BANNER:
                case ACCESS_KEY_PRIVACY:
                default:
                    break;
            }
            ((TextView) mHeaderLayout.findViewById(R.id.titleBarSettings)).setText(mTitleName);
        } else {
            // Other display codes get the web header; its title is filled in later by
            // onPageFinished.
            createHeaderLayout(mDispCode);
        }

        // The client is set before loadUrl so that the first onPageStarted already shows the
        // spinner and starts the timeout thread.
        mWebView.setWebViewClient(new ChirashiSearchWebClient());

        // WebViewキャッシュ情報削除.
        mWebView.clearCache(true);

        // スクロールバーの処理を追加.
        mWebView.setVerticalScrollbarOverlay(true);

        mWebView.getSettings().setJavaScriptEnabled(true);
        WebSettings webSettings = mWebView.getSettings();
        // Settings pages may not open windows from script. Other pages may, and those requests
        // reach onCreateWindow below; they also get built-in zoom controls.
        if (Constants.WEB_KEY_SETTING.equals(mDispCode)) {
            webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
            webSettings.setSupportMultipleWindows(false);
        } else {
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setSupportMultipleWindows(true);
            webSettings.setBuiltInZoomControls(true);
        }

        // The about and terms pages allow zooming even under the settings display code, where the
        // branch above turned it on for no page.
        if (mKey == ACCESS_KEY_ABOUT || mKey == ACCESS_KEY_AGREE) {
            webSettings.setBuiltInZoomControls(true);
            webSettings.setSupportZoom(true);
        }

        // Answers a window request by handing a new WebView with no client of its own to the
        // transport and sending the message back; returning true tells the WebView the request was
        // handled.
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(final WebView view, final boolean isDialog,
                    final boolean isUserGesture, final Message resultMsg) {
                // 新たなWebViewを作る
                WebView newView = new WebView(mContext);
                newView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                newView.getSettings().setSupportMultipleWindows(true);
                // WebViewを新たなWebViewと繋ぐ
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newView);
                resultMsg.sendToTarget();
                return true;
            }
        });

        // ビューポートをコンテンツに合わせる
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        AndroidUtil.hardwareAccelerationSwitch(this, true);

        // URL を読み込ませる.
        mWebView.loadUrl(mUrl);
    }

    /**
     * ヘッダー初期化
     * 
     * @param param
     *            front param.
     */
    private void createHeaderLayout(final String param) {
        // Both headers register this activity as the click listener for close and back. The back
        // button starts invisible, and onPageFinished shows it once the WebView has history.
        if (Constants.WEB_KEY_SETTING.equals(param)) {
            // 設定画面または各同意文書画面
            mHeaderLayout = (LinearLayout) findViewById(R.id.titleBarForSettings);
            mHeaderLayout.setVisibility(View.VISIBLE);
            ImageView closeButton = (ImageView) mHeaderLayout
                    .findViewById(R.id.titleBarSettingsClose);
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(this);
            mHBackButton = (ImageView) mHeaderLayout.findViewById(R.id.titleBarBackSettings);
            mHBackButton.setVisibility(View.INVISIBLE);
            mHBackButton.setOnClickListener(this);
        } else {
            // その他のweb
            mHeaderLayout = (LinearLayout) findViewById(R.id.titleBarForWeb);
            mHeaderLayout.setVisibility(View.VISIBLE);
            mHBackButton = (ImageView) mHeaderLayout.findViewById(R.id.titleBarBack);
            mHBackButton.setVisibility(View.INVISIBLE);
            mHBackButton.setOnClickListener(this);
            // 閉じるボタンを表示
            ImageView closeButton = (ImageView) findViewById(R.id.titleBarClose);
            closeButton.setVisibility(View.VISIBLE);
            findViewById(R.id.titleBarClose).setOnClickListener(this);
            // For the contact display code, mFBackButton is never looked up and stays null. No
            // click listener is set on it here.
            if (!Constants.WEB_KEY_SETTING_CONTACT.equals(param)) {
                mFBackButton = (ImageView) findViewById(R.id.tabWebViewBack);
            }
        }
    }

    /**
     * onResume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // WebView.onResume is reached through reflection; any exception, such as a missing method,
        // is swallowed so the activity still resumes.
        try {
            final java.lang.reflect.Method method = WebView.class.getMethod("onResume");
            method.invoke(mWebView);
        } catch (Exception e) {
        }
    }

    /**
     * onPause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors onResume: WebView.onPause is invoked reflectively and every exception is
        // ignored.
        try {
            final java.lang.reflect.Method method = WebView.class.getMethod("onPause");
            method.invoke(mWebView);
        } catch (Exception e) {
        }
    }

    /**
     * onActivityResult.
     * 
     * @param requestCode
     *            front param.
     * @param resultCode
     *            front param.
     * @param data
     *            front param.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When a child screen asks to pop to root, this screen also finishes with
        // DISPLAY_BACK_FLAG. The forwarded Intent does not repeat KEY_POP_TO_ROOT.
        if (data != null && data.getBooleanExtra(Constants.KEY_POP_TO_ROOT, false)) {
            Intent intent = new Intent();
            intent.putExtra("DISPLAY_BACK_FLAG", true);
            this.setResult(RESULT_OK, intent);
            this.finish();
        }
    }

    /**
     * onClick.
     * 
     * @param v
     *            front param.
     */
    @Override
    public void onClick(final View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            // 閉じるボタン
            case R.id.titleBarSettingsClose:
            // Close sets both KEY_POP_TO_ROOT and DISPLAY_BACK_FLAG; onActivityResult shows how a
            // screen of this kind reacts to the first.
            case R.id.titleBarClose:
                intent.putExtra(Constants.KEY_POP_TO_ROOT, true);
                intent.putExtra("DISPLAY_BACK_FLAG", true);
                this.setResult(RESULT_OK, intent);
                this.finish();
                break;
            // 戻る
            case R.id.titleBarBack:
            // Header back steps through the WebView history. Only when none is left does it
            // finish, without setting a result.
            case R.id.titleBarBackSettings:
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                    return;
                }
                finish();
                break;
            // こちらは下部フレームに乗っている戻るボタン(該当ボタンはVisibleにしていない)
            case R.id.tabWebViewBack:
                // The bottom-frame back button uses the same path as the hardware back key.
                procWhichReturns();
                break;
            default:
                break;
        }
    }

    /**
     * procWhichReturns:ページを戻れなければ画面を閉じる.
     */
    private void procWhichReturns() {
        // Unlike header back, running out of history here finishes with a RESULT_OK Intent
        // carrying DISPLAY_BACK_FLAG.
        if (mWebView.canGoBack()) {
            this.mWebView.goBack();// ページを戻る
        } else {
            Intent intent = new Intent();
            intent.putExtra("DISPLAY_BACK_FLAG", true);
            this.setResult(RESULT_OK, intent);
            this.finish();
        }
    }

    /**
     * 入力文字列(encodedUrl)をURLエンコードした上で指定のフォーマット(requestParam)内に挿入して返却する.
     * 
     * @param requestParam
     *            URL のフォーマット（エンコードされない値）
     * @param encodedUrl
     *            挿入する文字列（エンコードされる値）
     * @return エンコードされた値を含む URL 文字列。
     * @throws UnsupportedEncodingException
     *             (may).
     */
    private static String createUrl(final String requestParam, final String encodedUrl)
            throws UnsupportedEncodingException {
        // REQUEST 引数.
        final Object[] requestArgs = new Object[] {
            URLEncoder.encode(encodedUrl, "UTF-8")
        };

        // The value is form-encoded in UTF-8 and is the single format argument, so requestParam
        // needs one %s. For example, format "q=%s" with "a b&c" gives "q=a+b%26c".
        return String.format(requestParam, requestArgs);
    }

    /** エラー画面を表示する */
    private void showErrorMessage(final String url) {
        // Replaces the failed page with the bundled error page and clears the back list, so the
        // back buttons finish the screen instead of returning to the failure.
        mWebView.loadUrl(Constants.ERROR_HTML);
        mWebView.clearHistory();
    }

    /** 接続タイムアウト表示する */
    private void showTimeOut() {
        // Runs on the main thread through WebViewHandler after a timeout, with the same error page
        // and history clearing as a load error.
        mWebView.loadUrl(Constants.ERROR_HTML);
        mWebView.clearHistory();
    }

    /**
     * 検索履歴を残す処理.
     */
    private void setupSearchHistory() {
        final SearchHistoryDao searchHistoryDao = new SearchHistoryDao();
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // History is kept only for keys 6, 11, 25 and 26, and only with a search condition. Every
        // other case returns before the database is opened.
        if (mKey != 6
                && mKey != 11
                && mKey != 25
                && mKey != 26
                || mSearchCondition == null) {
            return;
        }
        // Duplicate detection compares this exact text; for example, the condition "abc" becomes
        // "\"abc\"で検索" and is matched against text_ for the current key.
        final String keyword = String.format("\"%s\"で検索", mSearchCondition);
        // データ保存先.
        final SQLiteDatabase database = ShufooDBAccessor.getReadableDatabase();
        // The same database object is used below for direct updates and deletes before
        // ShufooDBAccessor.release at the end.
        mSqliteDatabase = database;
        // 重複チェック.
        final Cursor cursor = selectHistoryData(keyword);
        // No matching row means a new entry is inserted. Otherwise the first matching row is
        // refreshed and every further match is deleted, leaving one row per key and text.
        if (cursor.getCount() == 0) {
            // 履歴に追加.
            searchHistoryDao.type_ = mKey;
            // New entries are written with category "000" and the current time formatted as
            // yyyy-MM-dd HH:mm:ss.
            searchHistoryDao.category_ = "000";
            searchHistoryDao.date_ = dateFormat
                    .format(Calendar.getInstance().getTime());
            if (mKey == 4) {
                searchHistoryDao.zipcode_ = mSearchCondition;
                searchHistoryDao.text_ = String.format("\"%s\"で検索", mSearchCondition);
            } else if (mKey == 6) {
                searchHistoryDao.shopName_ = mSearchCondition;
                searchHistoryDao.text_ = String.format("\"%s\"で検索", mSearchCondition);
            } else {
                searchHistoryDao.text_ = String.format("\"%s\"で検索", mSearchCondition);
            }
            ShufooDBAccessor.clearChirashis(mKey);
            // The value that insert returns is passed through selectAndroidId; key 25 below uses
            // the result to tie the address record to this history row.
            String androidId = String.valueOf(searchHistoryDao.selectAndroidId(searchHistoryDao.insert()));
            // 住所でのフリーワード検索の場合はAndroidIdを使用し住所を履歴に残す
            if (mKey == 25) {
                // 検索キーワードの変換
                String searchKeyWord = ConditionSubstitution(mSearchCondition);
                // For key 25 the raw condition is quoted by ConditionSubstitution before it is
                // stored as the address.
                FreeWordSearchHistory freeWordSearch = new FreeWordSearchHistory();
                freeWordSearch.setAndroidId(androidId);
                freeWordSearch.setAddress(searchKeyWord);
                FreeWordSearchHistoryDao freeWordHistoryDao = new FreeWordSearchHistoryDao();
                freeWordHistoryDao.updateAddressHistory(this, freeWordSearch);
            }
        } else {
            // 履歴を更新し、一番上に持ってくる.
            if (cursor.moveToFirst()) {
                // 最初のレコードを更新対象とする.
                final String[] updateArgs = new String[] {
                    cursor.getString(0)
                };
                // 更新後の設定.
                final ContentValues contentValues = new ContentValues();
                // Rewrites text_ with the same keyword and moves date_ to now for the kept row.
                contentValues.put("text_", keyword);
                contentValues.put("date_",
                        dateFormat.format(Calendar.getInstance().getTime()));
                // Column 0 of the cursor is used as the _id value in the where clause, both here
                // and for the deletions that follow.
                database.update("SearchHistory", contentValues,
                        "_id = ?", updateArgs);

                // 重複分を削除.
                while (cursor.moveToNext()) {
                    // 削除対象を取得.
                    final String[] deleteArgs = new String[] {
                        cursor.getString(0)
                    };
                    // 削除します.
                    database.delete("SearchHistory",
                            "_id = ?", deleteArgs);
                }
            }
        }
        // Both calls run only after the early return has been passed, so a skipped history write
        // never opens the database.
        cursor.close();
        ShufooDBAccessor.release();
    }

    // 検索キーワードの変換処理
    public String ConditionSubstitution(String key) {
        // Wraps the key in double quotes and doubles any double quote inside it; for example, a"b
        // becomes "a""b".
        StringBuilder sb = new StringBuilder();
        sb.append("\"");
        sb.append(key.replaceAll("\"", "\"\""));
        sb.append("\"");

        return sb.toString();
    }

    /**
     * 履歴データを取得する.
     * 
     * @param param
     *            検索キーワード
     * @return Cursor.
     */
    private Cursor selectHistoryData(final String param) {
        // Builds a where clause with single quotes doubled; for example, with key 6 and the
        // condition it's: type_ = 6 AND text_ = '"it''s"で検索'. setupSearchHistory always passes a
        // non-null keyword.
        String strParam = null;

        if (param != null) {
            if (-1 != param.indexOf("'")) {
                strParam = param.replaceAll("'", "''");
            } else {
                strParam = param;
            }
            StringBuilder sbFind = new StringBuilder(200);
            sbFind
                    .append("type_")
                    .append(" = ")
                    .append(mKey)
                    .append(" AND ")
                    .append("text_")
                    .append(" = '")
                    .append(strParam).append("'");
            strParam = sbFind.toString();
        }

        return SearchHistoryDao.select(strParam);
    }

    /** ChirashiSearchWebClient */
    private class ChirashiSearchWebClient extends WebViewClient {
        /**
         * Last main-frame URL that failed to load; the reload scheme loads it again, or falls back
         * to mUrl if no load has failed.
         */
        private String failedUrl;

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {

            // 進捗ウインドウの表示
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(WebControllerActivity.this);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(Constants.MESSAGE_LOADING);
                mProgressDialog.setCancelable(true);
                mProgressDialog.show();
            }

            // Every page start resets both clocks and loaded, and starts another timeout thread. A
            // thread from an earlier start keeps looping until loaded is set.
            startTime.setToNow();
            currentTime.setToNow();
            loaded = false;
            // A new main-looper handler is made for each load, so the timeout message always runs
            // on the UI thread.
            mHandler = new WebViewHandler(WebControllerActivity.this, mWebView);
            timeOutThread = new TimeOutThread();
            timeOutThread.start();
        }

        @Override
        public void onLoadResource(final WebView view, final String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            final String url = String.valueOf(request.getUrl());
            // The error page's reload link is caught here and answered with the failed URL, or
            // mUrl if none failed; returning true keeps the scheme out of the WebView.
            if (url.equals(Constants.SCHEME_RELOAD)) {
                if (TextUtils.isEmpty(this.failedUrl)) {
                    mWebView.loadUrl(mUrl);
                } else {
                    mWebView.loadUrl(this.failedUrl);
                }
                return true;
            }
            super.shouldOverrideUrlLoading(view, request);

            Matcher matcher;
            // 万が一、現在受け付けているカスタムスキーマの他にURLが飛んできた場合に備えて、先にmatchesメソッドをかけておく
            if (6 == mKey
                    || 11 == mKey) {
                matcher = Pattern.compile("shufooshopsearch://([0-9]+)",
                        Pattern.CASE_INSENSITIVE).matcher(url);
            } else {
                matcher = Pattern.compile("shufooareasearch://([0-9.]+[0-9]+[_]+[0-9.]+[0-9]+)",
                        Pattern.CASE_INSENSITIVE).matcher(url);
            }

            // matches() needs the whole URL to fit the pattern, so a scheme followed by anything
            // extra falls through to the market check.
            if (matcher.matches()) {
                // NG情報があれば通知するのみして遷移をさせない
                if (AndroidUtil.getNoServiceFlag(WebControllerActivity.this)) {
                    // With the no-service flag set, only a dialog is shown. Close does nothing,
                    // and 再取得 runs this method again, which checks the flag afresh.
                    final AlertDialog retryDialog = new AlertDialog.Builder(
                            WebControllerActivity.this)
                            .setMessage(
                                    getString(R.string.error_data))
                            .setPositiveButton(
                                    getString(R.string.button_name_close),
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(final DialogInterface dialog,
                                                final int which) {
                                        }
                                    }).setNegativeButton("再取得",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog,
                                                final int which) {
                                            // 再取得を行う
                                            shouldOverrideUrlLoading(view, request);
                                        }
                                    }).create();
                    retryDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(final DialogInterface dialog) {
                        }
                    });
                    retryDialog.show();
                    // True stops the WebView from trying to load the custom scheme itself.
                    return true;
                }

                // 店舗検索の場合はビューアを開く
                if (6 == mKey
                        || 11 == mKey) {
                    // マッチした場合
                    final String shopCode = matcher.group(1);
                    // The digit group is the shop code handed to the viewer. A
                    // NullPointerException is dropped silently; other exceptions are only printed.
                    final ShopInfoOrViewer shopInfoOrViewer = new ShopInfoOrViewer();
                    try {
                        shopInfoOrViewer.callViewer(WebControllerActivity.this, shopCode, null, false, false);
                    } catch (NullPointerException e) {
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // マッチした場合
                    final String latLngText = matcher.group(1);
                    // Splits the group on "_"; for example, "35.68_139.76" yields latitude 35.68
                    // and longitude 139.76, returned with KEY_DIFF before the screen finishes.
                    final String[] latLng = latLngText.split("_");
                    Intent data = new Intent();
                    data.putExtra(Constants.KEY_LAT, Double.valueOf(latLng[0]));
                    data.putExtra(Constants.KEY_LNG, Double.valueOf(latLng[1]));
                    data.putExtra(Constants.KEY_DIFF, Constants.DIFF);
                    WebControllerActivity.this.setResult(RESULT_OK, data);
                    WebControllerActivity.this.finish();
                }
                return true;
            }
            // マッチしない場合の処理.
            // マーケットアプリケーション用
            matcher = Pattern.compile("^market://", Pattern.CASE_INSENSITIVE).matcher(url);
            // google play用
            Matcher playStoreMatcher = Pattern.compile("^https://play.google.com/", Pattern.CASE_INSENSITIVE)
                    .matcher(url);
            // Both patterns are anchored at the start, so only market: URLs or Play https URLs are
            // sent to an external ACTION_VIEW activity.
            if (matcher.find() || playStoreMatcher.find()) {
                // Google Play起動
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                WebControllerActivity.this.startActivity(intent);
                return true;
            }

            // False lets the WebView load every other URL itself.
            return false;
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            // Setting loaded ends the running timeout thread's loop before the one-minute limit is
            // reached.
            loaded = true;
            timeOutThread = null;
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            // The header back button is shown only when the WebView has history to go back to; its
            // image swaps between on and off states.
            if (mWebView.canGoBack()) {
                mHBackButton.setVisibility(View.VISIBLE);
                mHBackButton.setImageResource(R.drawable.s03_browser_back_on);
            } else {
                mHBackButton.setVisibility(View.INVISIBLE);
                mHBackButton.setImageResource(R.drawable.s03_browser_back_off);
            }
            // Settings pages keep the title set in onCreate and never record search history.
            if (Constants.WEB_KEY_SETTING.equals(mDispCode)) {
                return;
            }
            // タイトル表示.
            if (mKey != 4) {
                // Key 4 leaves the header title alone. Keys 5 and 6 show the page's own title,
                // ellipsized at the end; other keys prefer the Intent title and fall back to the
                // page title.
                TextView titleTextView = (TextView) mHeaderLayout.findViewById(R.id.titleBarWeb);
                View dummyView = mHeaderLayout.findViewById(R.id.dummyView);
                dummyView.setVisibility(View.GONE);
                titleTextView.setVisibility(View.VISIBLE);
                if (mKey == ACCESS_KEY_OSHIRASE
                        || mKey == ACCESS_KEY_BANNER) {
                    titleTextView.setEllipsize(TextUtils.TruncateAt.END);
                    titleTextView.setText(view.getTitle());
                } else if (!TextUtils.isEmpty(mTitleName)) {
                    titleTextView.setText(mTitleName);
                } else {
                    titleTextView.setText(mWebView.getTitle());
                }
            }
            // For the notice key, the page name becomes the page title, a comma and mUrl; an empty
            // title leaves just the comma and the URL.
            if (mKey == ACCESS_KEY_OSHIRASE) {
                final String separator = ",";
                final String pageTitle = mWebView.getTitle();
                if (TextUtils.isEmpty(mWebView.getTitle())) {
                    mPageName = "".concat(separator + mUrl);
                } else {
                    mPageName = pageTitle.concat(separator + mUrl);
                }
                mChannel = "お知らせ";
            }
            // The menu display code never records history; other codes do so only while no
            // main-frame error has been seen.
            if (mDispCode != null && Constants.WEB_KEY_MENU.equals(mDispCode)) {
                // このときは検索履歴を残さない.

            } else {
                if (-1 == mErrorCode) {
                    setupSearchHistory();
                }
            }
        }

        @Override
        public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Errors from subresources are ignored; only a main-frame failure records the code,
            // shows the error page and closes the spinner.
            if (request.isForMainFrame()) {
                mErrorCode = error.getErrorCode();
                final String url = request.getUrl().toString();
                showErrorMessage(url);
                // Remembered so the reload link on the error page retries this URL rather than the
                // start URL.
                this.failedUrl = url;
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
        }

        @Override
        public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler,
                final String host, final String realm) {
            // HTTPのベーシック認証には何もしない
        }
    }

    /**
     * WebViewHandler.
     * 
     */
    private static class WebViewHandler extends Handler {
        /** mActivity. */
        private final WeakReference<WebControllerActivity> mActivity;

        /** mWebView. */
        private final WeakReference<WebView> mWebView;

        /**
         * Bound to the main looper so that a message sent from TimeOutThread runs on the UI
         * thread. The weak references let a destroyed activity and WebView be collected.
         */
        public WebViewHandler(WebControllerActivity activity, WebView webView) {
            super(Looper.getMainLooper());
            mActivity = new WeakReference<WebControllerActivity>(activity);
            mWebView = new WeakReference<WebView>(webView);
        }

        /**
         * handleMessage(Message msg).
         * 
         * @param msg
         *            front param.
         */
        @Override
        public void handleMessage(Message msg) {
            final WebControllerActivity activity = mActivity.get();
            final WebView webView = mWebView.get();
            // If either referent has been collected, the timeout message is dropped.
            if (activity != null && webView != null) {
                // Loading stops before the error page is shown, so the slow page cannot replace
                // the error page afterward.
                webView.stopLoading();
                activity.showTimeOut();
            }
        }
    };

    /**
     * WebViewを破棄する.
     */
    @Override
    public void onDestroy() {
        // The WebView is taken out of its parent before it is torn down and destroyed; clients are
        // cleared so that no callback reaches this activity afterward.
        setVisible(false);
        super.onDestroy();
        if (this.mWebView != null) {
            ViewGroup parent = (ViewGroup) mWebView.getParent();
            if (parent != null) {
                parent.removeView(mWebView);
            }
            this.mWebView.stopLoading();
            this.mWebView.clearCache(true);
            this.mWebView.clearFormData();
            this.mWebView.clearHistory();
            this.mWebView.setWebViewClient(null);
            this.mWebView.setWebChromeClient(null);
            this.unregisterForContextMenu(this.mWebView);
            this.mWebView.destroy();
            mWebView = null;
            // Marking loaded ends any timeout thread still looping after the WebView is gone.
            loaded = true;
            timeOutThread = null;
        }
        // Reuses onLowMemory to release the header and bottom back button views during
        // destruction.
        onLowMemory();
    }

    /**
     * View解放.
     */
    @Override
    public void onLowMemory() {
        AndroidUtil.cleanupView(this.mHBackButton);
        AndroidUtil.cleanupView(this.mHBackButton);
        AndroidUtil.cleanupView(this.mFBackButton);
        // Only asks the runtime for a collection after the views are cleaned up.
        System.gc();
    }

    /**
     * ハードキーの設定.
     * 
     * @param keyCode
     *            front param.
     * @param event
     *            front param.
     * @return 処理の状態.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean res = false;
        switch (keyCode) {
            // The back key never reaches super; it goes through procWhichReturns, and the method
            // returns false for it.
            case KeyEvent.KEYCODE_BACK:
                procWhichReturns();
                break;
            default:
                res = super.onKeyDown(keyCode, event);
                break;
        }
        return res;
    }

    /** タイムアウト待ち受けスレッド */
    public class TimeOutThread extends Thread {
        @Override
        public void run() {
            // Spins without sleeping until loaded is true, re-reading currentTime each pass;
            // toMillis(true) ignores daylight saving when both times are compared.
            while (!loaded) {
                // 1分で接続タイムアウトとする
                if (currentTime.toMillis(true) - startTime.toMillis(true) > 60 * 1000) {
                    mHandler.sendMessage(Message.obtain(mHandler, 1));
                    loaded = true;
                }
                if (loaded) {
                    // Clears the field once this loop is about to end, whether a timeout or a page
                    // finish ended it.
                    timeOutThread = null;
                }
                currentTime.setToNow();
            }
        }
    };

    /**
     * Adds nothing beyond the base class start step.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }
}
