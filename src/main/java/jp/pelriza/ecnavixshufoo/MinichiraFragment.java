/*
 * Shows the timeline web page for one tab in a WebView and handles the links that page triggers.
 * Loading waits until the host activity reports page number 3. It then either loads a URL passed
 * in the intent or POSTs the home-area coordinates, list type and favourite-shop cookies to the
 * home endpoint. Intercepted URLs cover several cases: reloading, resyncing, current-location
 * search, LINE links opened outside the app, shop info screens, and adding favourites through
 * SaveFavoritTask. Coordinates always pass through calcPoint before they are sent. A failed home
 * POST is resent once before the error page is shown.
 */
package jp.pelriza.ecnavixshufoo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;

import jp.pelriza.ecnavixshufoo.api.APIShop;
import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.dao.FavoriteDao;
import jp.pelriza.ecnavixshufoo.dao.PushDeliveryTimeDao;
import jp.pelriza.ecnavixshufoo.dao.ShufooDBAccessor;
import jp.pelriza.ecnavixshufoo.entities.MyArea;
import jp.pelriza.ecnavixshufoo.helper.CookieHelper;
import jp.pelriza.ecnavixshufoo.logic.DialogLogic;
import jp.pelriza.ecnavixshufoo.logic.MyAreaLogic;
import jp.pelriza.ecnavixshufoo.util.ActivityResumeChecker;
import jp.pelriza.ecnavixshufoo.util.AndroidUtil;
import jp.pelriza.ecnavixshufoo.util.Common;
import jp.pelriza.ecnavixshufoo.util.MapUtil;
import jp.pelriza.ecnavixshufoo.util.PermissionUtil;

/**
 * タブ(アクティビティ)内に表示するフラグメント
 */
public class MinichiraFragment extends ShufooBaseFragmentWebActivity {

    /**
     * Any URL starting with either prefix is handed to an external app through ACTION_VIEW in
     * shouldWebViewOverrideUrlLoading.
     */
    private static final String LINE_PROTOCOL_HTTP = "http://line.me/";
    private static final String LINE_PROTOCOL_HTTPS = "https://line.me/";

    private TextView mHeaderText;
    private String mWebViewLoadUrl;

    // ▼▼▼▼▼ 速報 ▼▼▼▼▼
    private volatile Thread mThreadViewPagerCheck;
    // ▲▲▲▲▲ 速報 ▲▲▲▲▲

    /**
     * ネットワークエラー値
     */
    private final static int NETWORK_ERROR = -2;
    /**
     * ウェブビューを開いた時のUIモード(ポスト)
     */
    private final static int MODE_POST = 0;
    /**
     * ウェブビューを開いた時のUIモード(ゲット)
     */
    private final static int MODE_GET = 1;

    /**
     * ウェブビューを開いた時のUIモード(現在地)
     */
    public final static int TYPE_GPS = 1;

    /**
     * ウェブビューを開いた時のUIモード(自宅または登録エリア周辺)
     */
    public final static int TYPE_MYAREA = 2;

    /**
     * ウェブビューを開いた時のUIモード(お気に入り)
     */
    public final static int TYPE_FAVORITE = 3;

    //緯度と経度のキー
    private final static String PARAM_TYPE = "type";
    /**
     * Keys for extras that getPage copies into mLat/mLng; only loadCurrentPoint reads those
     * fields, so the home POST does not use them.
     */
    private final static String PARAM_LAT = "lat";
    private final static String PARAM_LNG = "lng";

    //入力型
    private int mode_ = MODE_POST;

    /**
     * 現在登録されている自宅の緯度
     */
    private String mMyLat;

    /**
     * 現在登録されている自宅の経度
     */
    private String mMyLng;

    /**
     * ウェブビューを開いた時のタイプ
     */
    private int mType;

    /**
     * お気に入りIDの配列
     */
    private ArrayList<String> mFavShops = new ArrayList<String>();

    /**
     * 再読み込みを行う画面を表示させているかの判定
     */
    private boolean mReloading = false;

    /**
     * 実際のHomeInfoの画面が出た後の判定
     */
    private boolean mLoadEndFlag = false;

    /**
     * 読み込みに失敗したURL
     */
    private String failedUrl;

    /**
     * 失敗したホームのPOSTを再送済みか
     */
    private boolean mHomeResent = false;

    /**
     *【位置情報】
     * ロケーションマネージャ
     */
    private LocationManager mLocationManager = null;

    /**
     *【位置情報】
     * 現在位置用リスナー
     */
    private MinichirashiLocationListener
            mMinichirashiLocationListener = null;
    //▲▲▲▲▲ 位置情報 ▲▲▲▲▲

    //▼▼▼▼▼ 位置情報修正版 ▼▼▼▼▼
    private Timer mLocationTimer = null;
    /**
     * This inner-class listener writes the fragment's fields directly; onPause unregisters it
     * whenever a location timer is still pending.
     */
    private CustomLocationListener mLocationListener = new CustomLocationListener();
    //▲▲▲▲▲ 位置情報修正版 ▲▲▲▲▲

    /**
     *【位置情報】
     * 緯度
     */
    private String mLat;

    /**
     *【位置情報】
     * 経度
     */
    private String mLng;

    /**
     * Holds the intent extra "key_mini_get_url_"; when present, checkFirstActivation loads it
     * instead of posting to the home endpoint.
     */
    private String mGetUrl;

    /**
     * 現在のURL
     */
    private String mUrl = "";

    /**
     * Main-looper handler the view-pager polling thread uses to run checkFirstActivation on the UI
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Set to true the first time checkFirstActivation gets past its detached-activity check, and
     * never reset in this class.
     */
    public boolean mFragmentFirstLoading = false;

    /**
     * フラグメントのビューを生成して返す
     */
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        //ウェブビュー画面のレイアウトを読み込む
        mView = inflater.inflate(R.layout.tab_web_view, container, false);

        //▼▼▼▼速報▼▼▼▼
        Intent intent = getActivity().getIntent();
        // Push launches (arguments whose key_push_type_ is "minimy" or "minifav") take the list
        // type saved in preferences; every other launch uses TYPE_MYAREA.
        if (checkMinichiraPush()) {
            // お気に入り店舗またはエリア指定の再設定が必要
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            if (sp != null) {
                // タイプ保存
                mType = sp.getInt("key_mini_type_", TYPE_MYAREA);
                // Removing the key makes the saved type apply to this one push launch only; commit
                // writes it synchronously before the view is built.
                if (sp.contains("key_mini_type_")) {
                    // 削除
                    SharedPreferences.Editor ed = sp.edit();
                    ed.remove("key_mini_type_");
                    ed.commit();
                }
                // The shop ID comes from the activity intent, not from the fragment arguments
                // checked above.
                String shopId = intent.getStringExtra("shopid");
                if (shopId != null) {
                    //モーダルで開く
                    CallingModalActivity activity = (CallingModalActivity)getActivity();
                    // The shop ID is inserted into the path as-is, without URL encoding.
                    String url = String.format("https://www.shufoo.net/t/miniwv/posts/shop/%s/pelriza/alliance", shopId);
                    activity.callModalFragment(url, "タイムライン", true, "minichira");
                }

            }
        } else {
            mType = TYPE_MYAREA;
        }
        //▲▲▲▲速報▲▲▲▲
        mHeaderLayout = (LinearLayout) mView.findViewById(R.id.titleBarForWeb);
        // Shows the web title bar and hides the dummy view that sits in the same layout.
        mHeaderLayout.setVisibility(View.VISIBLE);
        View dummy = mView.findViewById(R.id.dummyView);
        dummy.setVisibility(View.GONE);

        TextView titleTextView =  (TextView) mView.findViewById(R.id.titleBarWeb);
        titleTextView.setVisibility(View.VISIBLE);
        titleTextView.setText("タイムライン");
        mHeaderText = titleTextView;

        //ヘッダーの戻るボタン
        mHBackButton = (ImageView) mView.findViewById(R.id.titleBarBack);
        // Hidden until onWebViewPageFinished finds back history in the WebView.
        mHBackButton.setVisibility(View.INVISIBLE);
        mHBackButton.setOnClickListener(buttonClickListener);

        mWebView = (WebView)mView.findViewById(R.id.tabWebView);
        // Clears cached resources, including those on disk, before the first load; the cache mode
        // set below then serves cached copies without revalidating them.
        mWebView.clearCache(true);
        mWebView.setWebViewClient(new CustomWebViewClient());
        mWebView.setWebChromeClient(new CustomWebChromeClient());

        //HTML5に対応したwebViewの設定
        mWebView.setVerticalScrollbarOverlay(true);
        // JavaScript must stay on: SaveFavoritTask calls the page's shufooshopadd function through
        // a javascript: URL.
        mWebView.getSettings().setJavaScriptEnabled(true);

        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        // アプリケーションキャッシュの設定
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        //ウェブのハードウェアアクセラレーションをオンにする
        AndroidUtil.hardwareAccelerationSwitch(getActivity(), true);

        //LINEページをブラウザで開く事を許可するか確認するダイアログ
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("ブラウザを起動します");
        builder.setMessage("よろしいですか？");

        builder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // キャンセルが選択された時の処理
                mAlert.dismiss();
            }
        });

        builder.setPositiveButton("はい", new GoBrowserDialogListener());

        mAlert = builder.create();
        // Must run after mWebView is set up, because activation can load a page into it straight
        // away.
        checkViewPagerAttach();

        //ビューを返す
        return mView;
    }
    /**
     * True only when the argument key_push_type_ equals "minimy" or "minifav"; a missing key reads
     * as "", which gives false.
     */
    private boolean checkMinichiraPush() {
        Bundle extras = getArguments();
        String pushType = extras.getString("key_push_type_", "");
        return !TextUtils.isEmpty(pushType) && ("minimy".equals(pushType) || "minifav".equals(pushType));
    }
    //▲▲▲▲▲ 速報 ▲▲▲▲▲


    @Override
    protected void webChromeOnReceivedTitle(WebView view, String title) {
        super.webChromeOnReceivedTitle(view, title);
    }

    /**
     * Activation waits until activity.getPageNumber() returns 3. If it already does, the page
     * loads at once and a screen view is sent. Otherwise a background thread polls every 100 ms.
     * That path does not send a screen view.
     */
    private void checkViewPagerAttach() {
        final BaseFragmentActivity activity = (BaseFragmentActivity)getActivity();
        if (3 != activity.getPageNumber()) {
            mThreadViewPagerCheck = new Thread(new Runnable() {
                @Override
                public void run() {
                    // このページが表示されるまで待つ
                    while (null != mThreadViewPagerCheck && 3 != activity.getPageNumber()) {
                        Common.trySleep(100);
                    }

                    // Checked again so that a view destroyed during the last sleep does not go on
                    // to activate.
                    if (null != mThreadViewPagerCheck) {
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                // Cleared on the main thread before activating, marking the wait
                                // as finished.
                                mThreadViewPagerCheck = null;
                                checkFirstActivation();
                            }
                        });
                    }
                }

            });
            mThreadViewPagerCheck.start();
        } else {
            checkFirstActivation();
            AnalyticsWebInterface.sendScreenView(getActivity(), "タイムライン");
        }
    }

    private void checkFirstActivation(){
        if (null == getActivity()) {
            return;
        }

        mFragmentFirstLoading = true;

        //リクエストで受け取ったインテントを取得し、バンドルに格納する
        Bundle extras = getActivity().getIntent().getExtras();

         // Assigns mGetUrl inside the condition; after a push launch carrying this extra, every
         // later activation reloads the same URL.
         if(extras != null && (mGetUrl = extras.getString("key_mini_get_url_"))!=null){
             mWebView.loadUrl(mGetUrl);
            mode_ = MODE_GET;
         }else{

             //初期化
             MyArea myArea = null;
             if (getActivity() != null) {
                 MyAreaLogic logic = new MyAreaLogic();
                 myArea = logic.getMyArea(getActivity());
             }
             if (myArea != null) {
                 // Concatenating with "" turns the stored doubles into decimal strings such as
                 // "35.684"; calcPoint parses them back.
                 mMyLat = "" + myArea.getLat();
                 mMyLng = "" + myArea.getLng();
             } else {
                 // With no registered area both values are empty, and the home POST then starts
                 // "mylat=&mylng=".
                 mMyLat = "";
                 mMyLng = "";
             }


             //ミニチラシ画面を開く
             getPage(extras);
         }


    }




    /**
     * メニューのリクエストをサーバに送り、ページを読み込む
     */
    private final void getPage(Bundle extras) {

        // The database accessor is initialised before the static FavoriteDao call reads it.
        ShufooDBAccessor.init(getActivity());
        mFavShops = FavoriteDao.getFavoriteShopIDs();
        // A null result is replaced with an empty list, so the cookie helper and later add() calls
        // always get a list.
        if (mFavShops == null) {
            mFavShops = new ArrayList<String>(0);
        }

        // Extras can overwrite the current-location fields; loadCurrentPoint reads them, and
        // getLocation clears them before each new fix.
        if (null != extras) {
            mLat = extras.getString(PARAM_LAT);
            mLng = extras.getString(PARAM_LNG);
        }
        //リクエストを送信する
        sendRequestToShufooServer();

    }

    private final void trySyncServerFavList() {
        PushDeliveryTimeDao dao = new PushDeliveryTimeDao() {

            @Override
            protected void endRead(Exception e) {
                if (null == e) {
                    checkFirstActivation();
                } else {
                    mWebView.loadUrl("file:///android_asset/resync.html");
                }
            }
        };

        dao.updateServerDeliveryTime(getActivity());
    }

    @Override
    public void onResume() {
        // For push launches the last pause date is cleared before super.onResume runs.
        if (checkMinichiraPush()) {
            ActivityResumeChecker.clearLastPauseDate();
        }
        super.onResume();

        try {
            // WebView.onResume is called by reflection, and any exception it throws is ignored.
            WebView.class.getMethod("onResume").invoke(mWebView);
        } catch( Exception e ) {}

    }

    @Override
    public void onPause() {
        // A non-null timer means a location request is still pending. It is cancelled here so the
        // fallback cannot fire while the fragment is paused.
        if (mLocationTimer != null) {
            mLocationTimer.cancel();
            mLocationTimer = null;
            mLocationManager.removeUpdates(mLocationListener);
        }
        super.onPause();
        try {
            WebView.class.getMethod("onPause").invoke(mWebView);
        } catch( Exception e ) {}

    }

    @Override
    public void onDestroy() {
        // A current-location request still pending is released with the fragment.
        if (mLocationManager != null && mMinichirashiLocationListener != null) {
            mLocationManager.removeUpdates(mMinichirashiLocationListener);
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the field ends the view-pager polling loop, which stops it from activating a
        // fragment whose view is gone.
        mThreadViewPagerCheck = null;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result that carries extras with a non-empty KEY_MINI_GET_URL is loaded, whatever the
        // requestCode or resultCode.
        if (data != null) {
            Bundle extras = data.getExtras();
            String url = extras.getString("KEY_MINI_GET_URL");
            if (!TextUtils.isEmpty(url)) {
                mWebView.loadUrl(url);
                mode_ = MODE_GET;
            }
        }
    }

    //▼▼▼▼▼　【位置情報】　▼▼▼▼▼
    private static class MinichirashiLocationListener implements LocationListener {
        private WeakReference<MinichiraFragment> mFragment;
        private WeakReference<LocationManager> mManager;
        public MinichirashiLocationListener(MinichiraFragment fragment,
                                            LocationManager manager) {
            mFragment = new WeakReference<MinichiraFragment>(fragment);
            mManager = new WeakReference<LocationManager>(manager);
        }
        public void onLocationChanged(Location location) {
            MinichiraFragment fragment = mFragment.get();
            LocationManager manager = mManager.get();

            // If either reference has been collected, the update is ignored.
            if (fragment != null && manager != null) {
                //【位置修正】
                if (fragment.mLocationTimer!=null) {
                    fragment.mLocationTimer.cancel();
                    fragment.mLocationTimer = null;
                }
                // One-shot use: the listener unregisters itself after the first fix.
                manager.removeUpdates(this);
                // Any exception while building or loading the location URL, such as a bad number
                // in calcPoint, shows the error page instead.
                try {
                    //位置情報をセット
                    fragment.mLat = ""+location.getLatitude();
                    fragment.mLng = ""+location.getLongitude();
                    fragment.loadCurrentPoint();
                } catch (final Exception e) {
                    fragment.showErrorMessage();
                }
            }
        }

        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    }

    //▼▼▼▼▼ 位置情報修正版 ▼▼▼▼▼
    private class CustomLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            if (mLocationTimer!=null) {
                mLocationTimer.cancel();
                mLocationTimer = null;
            }
            mLocationManager.removeUpdates(this);
            //位置情報をセット
            mLat = ""+location.getLatitude();
            mLng = ""+location.getLongitude();
            loadCurrentPoint();
        }
        @Override
        public void onProviderDisabled(String s) {
        }
        @Override
        public void onProviderEnabled(String s) {
        }
        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }
    }
    //▲▲▲▲▲ 位置情報修正版 ▲▲▲▲▲

    /**
     *【位置情報】
     * 現在地を取得してミニチラシ画面を読み込む
     */
    protected void getLocation() {
        //位置情報を初期化
        mLat = "";
        mLng = "";
        // When AndroidUtil.getNoServiceFlag returns true, no location is requested and the error
        // page is shown.
        if(!AndroidUtil.getNoServiceFlag(getActivity())) {
            mLocationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
            final Handler handler = new Handler(Looper.getMainLooper());

            // A worker thread creates the listener and schedules the timer. The update request
            // itself is posted to the main looper, so location callbacks arrive on the UI thread.
            new Thread(){
                public void run() {
                    mMinichirashiLocationListener = new MinichirashiLocationListener(MinichiraFragment.this, mLocationManager);

                    //【位置修正】
                    // 一定時間内に取得できなければ最後に取得した位置情報を使う
                    if (mLocationTimer!=null) {
                        mLocationTimer.cancel();
                    }
                    // After Constants.GPS_TIMEOUT milliseconds without a fix, the task runs on the
                    // Timer's own thread and falls back to the last known location.
                    mLocationTimer = new Timer();
                    mLocationTimer.schedule(new TimerTask() {
                                                @Override
                                                public void run() {
                                                    // The live request is dropped first, so a late fix
                                                    // cannot trigger a second load.
                                                    mLocationManager.removeUpdates(mMinichirashiLocationListener);
                                                    try {
                                                        Location gpsLoc =
                                                                mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                                                        Location networkLoc =
                                                                mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                                                        // Thrown on purpose so that having no stored
                                                        // location at all reaches the failure dialog below.
                                                        if (gpsLoc == null && networkLoc == null) {
                                                            throw new NullPointerException();
                                                        }
                                                        // The newer of the two fixes wins. For example, GPS
                                                        // time 1000 and network time 2000 selects the
                                                        // network fix. A null GPS fix also selects the
                                                        // network one.
                                                        Location loc = gpsLoc;
                                                        if (gpsLoc == null ||
                                                                (networkLoc != null && gpsLoc.getTime() < networkLoc.getTime())) {
                                                            loc = networkLoc;
                                                        }
                                                        //位置情報をセット
                                                        mLat = "" + loc.getLatitude();
                                                        mLng = "" + loc.getLongitude();
                                                        // WebViewはメインスレッドで操作する
                                                        handler.post(new Runnable() {
                                                            public void run() {
                                                                loadCurrentPoint();
                                                            }
                                                        });
                                                    } catch (final Exception e) {
                                                        // 取得失敗ダイアログ
                                                        handler.post(new Runnable() {
                                                            public void run() {
                                                                // When the user taps OK, the fragment falls back to
                                                                // the normal home-area request.
                                                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                                builder.setMessage("位置情報が取得できませんでした\n\n"
                                                                        + "・位置情報サービスをオンにしてください\n"
                                                                        + "・電波状況の良い環境でご利用ください");
                                                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int id) {
                                                                        dialog.dismiss();
                                                                        sendRequestToShufooServer();
                                                                    }
                                                                });
                                                                AlertDialog alert = builder.create();
                                                                alert.show();
                                                                DialogLogic.addReference(alert);
                                                                mLocationTimer = null;
                                                            }
                                                        });

                                                    }
                                                }
                                            },
                            Constants.GPS_TIMEOUT);
                    //ネットワーク測位スタート
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Uses only the network provider, with zero minimum time and distance,
                            // so the first update ends the request.
                            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER
                                    , 0
                                    , 0
                                    , mMinichirashiLocationListener
                            );
                        }
                    });
                }
            }.start();
        } else {
            showErrorMessage();
        }
    }


    /**
     * ミニチラシ画面を開くためにシューフー.netサーバにリクエストを送信する。
     */
    protected void sendRequestToShufooServer() {
        // Cookies must be set before postUrl so that this request carries the favourite list and
        // the SUID values.
        CookieHelper.setMiniFavoriteShop(mFavShops);

        CookieHelper.set__Suid(Common.getSUID(getActivity()));
        CookieHelper.set__MiniSuid(Common.getSUID(getActivity()));

        //リクエストを送信しミニチラシ画面を開く
        mWebView.postUrl("https://www.shufoo.net/t/allianceapp/homeInfo/home",getParameters());
        // After the request is sent, the mini and favourite notifications are removed from the
        // status bar.
        if (null != getActivity()) {
            NotificationManager nm = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(MyMessagingService.ID_MINI);
            nm.cancel(MyMessagingService.ID_FAV);
        }
    }

    /**
     * ミニチラシページを読み込む際のポストパラメータを生成し同時に経緯度変換(世界測地系→日本測地系を行う)
     * @return ポストデータ
     */
    private byte[] getParameters() {
        // This yields, for example,
        // "mylat=35.684&mylng=139.75&type=2&un=pelriza&widgetid=alliance". Values are not
        // URL-encoded, which only holds because they are numeric or empty. With no home area it
        // starts "mylat=&mylng=&type=2".
        ArrayList<String> xy = calcPoint(mMyLat, mMyLng);
        StringBuilder sBuilder = new StringBuilder();
        // Parameter order matters only in that the last call passes isLast=true, which avoids a
        // trailing "&".
        setParam(sBuilder, "mylat", xy.get(0), false);
        setParam(sBuilder, "mylng", xy.get(1), false);
        setParam(sBuilder, "type", "" + mType, false);
        setParam(sBuilder, "un", "pelriza", false);
        setParam(sBuilder, "widgetid", "alliance", true);

        // UTF-8 is always supported by Java, so the catch does not run in practice and the method
        // does not return null.
        byte[] postData = null;
        try {
            postData = sBuilder.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {

        }
        return postData;
    }

    /**
     * ポストパラメータの文字列の結合を行う。
     * @param buf ビルダー
     * @param key key
     * @param data 本文
     * @param isLast 最後か否か
     */
    private void setParam(StringBuilder buf, String key, String data, boolean isLast) {
        // Appends key=data as-is, without URL encoding, followed by "&" unless isLast is set.
        buf.append(key);
        buf.append("=");
        buf.append(data);
        if (!isLast) {
            buf.append("&");
        }
    }

    /**
     * 現在地からの位置でミニチラシ画面をロードする。
     * (現在地を選択した場合の動きになる。)
     */
    private void loadCurrentPoint() {
        // The base URL is the same one shouldWebViewOverrideUrlLoading intercepts as the
        // current-location link, with converted coordinates appended. With empty mLat/mLng it
        // becomes "...type=1&lat=&lng=".
        StringBuilder buf = new StringBuilder("https://www.shufoo.net/t/allianceapp/homeInfo/home?type=1");

        try {
            ArrayList<String> xy = calcPoint(mLat, mLng);
            buf.append("&lat=");
            buf.append(URLEncoder.encode(xy.get(0), "UTF-8"));
            buf.append("&lng=");
            buf.append(URLEncoder.encode(xy.get(1), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        mWebView.loadUrl(buf.toString());
    }

    /**
     * 読み込むURLに応じた処理を行う
     * @return URLLoadingをさせるか否か
     */
    @Override
    protected boolean shouldWebViewOverrideUrlLoading(WebView view, final String url) {
        // Custom schemes are consumed here and never reach the WebView.
        if (url.equals("resync://") ) {
            trySyncServerFavList();
            return true;
        } else if (url.equals("reload://") ) {
            if (TextUtils.isEmpty(failedUrl)) {
                // No failed URL (e.g. a location failure): the tab's page is requested again.
                checkFirstActivation();
            } else {
                // Retries by GET, including when the failed URL was the home endpoint that was
                // originally POSTed.
                mWebView.loadUrl(failedUrl);
            }
            return true;
        } else if (url.equals("https://www.shufoo.net/t/allianceapp/homeInfo/home?type=1")) {
            // 現在地
            if (PermissionUtil.getLocationPermission(getActivity()).equals("OK")) {
                getLocation();
            } else {
                Toast.makeText(getActivity(), getString(R.string.permission_request_location_setting), Toast.LENGTH_LONG).show();
            }

            return true;
        } else if(url.startsWith(LINE_PROTOCOL_HTTP) || url.startsWith(LINE_PROTOCOL_HTTPS)) {
            // FLAG_ACTIVITY_NEW_TASK starts the external app in its own task.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            return true;

        } else {
            // Every URL not handled above is recorded in mUrl before the shop patterns are tested.
            mUrl = url;
            // ショップ情報ページに飛ぶ
            Matcher m = Constants.PATTERN_MINI_SHUFOOSHOPINFO.matcher(url);
            // Group 1 of the shop-info pattern is used as the shop ID, and the shop screen opens
            // in place of the link.
            if(m.find()){
                String shopId = m.group(1);

                ((BaseFragmentActivity)getActivity()).callShopInfoFragment(shopId);

                return true;
            }

            // お気に入り追加
            m = Constants.PATTERN_MINI_SHUFOOSHOPADD.matcher(url);
            if(m.find()){
                String shopId = m.group(1);
                // 登録済み判定
                if (!FavoriteDao.canInsert(shopId)) {
                    AlertDialog alert = new AlertDialog.Builder(getActivity())
                            .setTitle("すでに追加されています。")
                            .setPositiveButton("はい", null)
                            .create();
                    alert.show();
                    DialogLogic.addReference(alert);
                } else if (99 < FavoriteDao.count()) {
                    // お気に入り登録が100件以上の場合
                    AlertDialog alert = new AlertDialog.Builder(getActivity())
                            .setMessage("登録上限の100件を超えました。この店舗を登録するためには、[お気に入り店舗の管理]で、他の店舗を解除してください")
                            .setPositiveButton("はい", null)
                            .create();
                    alert.show();
                    DialogLogic.addReference(alert);
                } else if (AndroidUtil.getNoServiceFlag(getActivity())) {
                    // 通信不可
                    Common.showRetry(getActivity(), "設定できませんでした",
                            false,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    shouldWebViewOverrideUrlLoading(null, url);
                                }
                            },
                            null
                    );
                } else {
                    // お気に入り追加
                    new SaveFavoritTask(getActivity(), shopId);
                }
                return true;
            }
        }
        // Returning false lets the WebView load the URL normally.
        return false;
    }

    /**
     * ミニチラシサイトのロードが開始された時点での処理
     */
    @Override
    protected void onWebViewPageStarted(WebView view, String url, Bitmap favicon) {
        // mReloading is set by pictureUpdateDidLoad. The next page start sends a screen view and
        // clears history, so back navigation cannot return to earlier pages.
        if (mReloading == true) {
            AnalyticsWebInterface.sendScreenView(getActivity(), "タイムライン");
            mWebView.clearHistory();
            mReloading = false;
        }
    }

    /**
     * ミニチラシサイトのロードが終了した時点での処理
     */
    @Override
    protected boolean onWebViewPageFinished(WebView view, String url) {
        // The error page is skipped; for other pages the header back button follows
        // view.canGoBack().
        if (null != getActivity() && !"file:///android_asset/default.html".equals(url)) {
            Constants.PATTERN_URL.matcher(url);
            if (view.canGoBack()) {
                mHBackButton.setVisibility(View.VISIBLE);
            } else {
                mHBackButton.setVisibility(View.INVISIBLE);
            }
        }

        //エリア選択状態をタイプとして持っておきたいのでデフォルトタイプに戻す
        mType = TYPE_MYAREA;
        return true;
    }

    @Override
    protected void onWebViewReceivedError(WebView view, WebResourceRequest request, final WebResourceError error) {
        final String url = request.getUrl().toString();

        // A failed home POST is sent once more; when that fails too, the error page is shown.
        if (!mHomeResent && error.getErrorCode() != NETWORK_ERROR && url.equals("https://www.shufoo.net/t/allianceapp/homeInfo/home")) {
            mHomeResent = true;
            sendRequestToShufooServer();
        } else {
            mHomeResent = false;
            failedUrl = url;
            showErrorMessage();
        }
    }

    /**
     * エラーメッセージ用のページを表示する。
     */
    private void showErrorMessage() {
        // Clearing history right after loading leaves the error page with no back target.
        mWebView.loadUrl("file:///android_asset/default.html");
        mWebView.clearHistory();
    }

    // 画像の更新を終えたときにロード中の表示を消さないよう対応
    public void pictureUpdateDidLoad() {
        // Only sets flags. The next onWebViewPageStarted sees mReloading and runs its reload
        // handling.
        mLoadEndFlag = false;
        mReloading = true;
    }

    /**
     * 世界測地系→日本測地系への変換を行う
     * @param lat 変換したい緯度
     * @param lng 変換したい経度
     * @return [0]緯度、[1]経度
     */
    private ArrayList<String> calcPoint(String lat,String lng) {
        // Strings are parsed, scaled by 1E6 and truncated to int, converted by MapUtil.wgsToTky,
        // then divided back. For example, "35.5" becomes 35500000 before conversion. If either
        // input is empty, two empty strings come back. Non-numeric text throws
        // NumberFormatException.
        ArrayList<String> array = new ArrayList<String>();
        if (!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lng)) {
            MapUtil.GeoPoint p = new MapUtil.GeoPoint(
                    (int)(Double.valueOf(lat) * 1E6), (int)(Double.valueOf(lng) * 1E6));
            p = MapUtil.wgsToTky(p);

            array.add("" + Double.valueOf(p.getLatitudeE6() / 1E6));
            array.add("" + Double.valueOf(p.getLongitudeE6() / 1E6));
        } else {
            array.add("");
            array.add("");
        }
        return array;
    }

    /**
     * Each of these header-button hooks returns false.
     */
    @Override
    protected boolean onBackButtonClick(View v) {
        return false;
    }

    @Override
    protected boolean onErrorReAcquisitionButtonClick(View v) {
        return false;
    }

    @Override
    protected boolean onWebBackButtonClick(View v) {
        return false;
    }

    @Override
    protected boolean onWebForwardButtonClick(View v) {
        return false;
    }

    @Override
    protected boolean onWebReloadButtonClick(View v) {
        return false;
    }

    // お気に入り追加
    private class SaveFavoritTask extends APIShop {
        private Exception e_;
        private String shopId_;
        public SaveFavoritTask(Context context, String id) {
            super((BaseFragmentActivity)context, id, Constants.SEARCH_TYPE_SHOPINFO_MINI);

            shopId_ = id;
            try {
                start();
            } catch (MalformedURLException e) {
                e_ = e;
                MinichiraFragment.this.closeProgressLayout();
            }
        }

        @Override
        protected void onResponse(Exception e, String result) {
            // The superclass handles the response first, which fills the inherited shop fields
            // read below.
            super.onResponse(e, result);
            if ((null == e) && (null == e_)) {
                // A missing shop name is treated as a failed lookup, and nothing is saved.
                if (null == shopName_) {
                    Common.showError(MinichiraFragment.this.getActivity(), "情報の取得ができませんでした", false);
                } else {
                    saveFavorite();
                    // Saves the favourite to the database, then tells the page through its
                    // shufooshopadd function with the shop ID unquoted. It then adds the ID to the
                    // in-memory list and the cookie so later requests include it.
                    MinichiraFragment.this.mWebView.loadUrl("javascript:shufooshopadd(" + shopId_ + ")");
                    MinichiraFragment.this.mFavShops.add(shopId_);
                    CookieHelper.addMiniFavoriteShop(shopId_);
                }
            }
        }

        private void saveFavorite() {
            FavoriteDao dao = new FavoriteDao("タイムライン");
            dao.shopId_ = shopId_;
            dao.shopName_ = shopName_;
            dao.categoryId_ = categoryId_;
            // The stored address is "〒" followed by the zip code, a space and the address.
            dao.address_ = "〒" + zipCode_ + " " + address_;
            dao.insert(MinichiraFragment.this.getActivity());
        }
    }

}
