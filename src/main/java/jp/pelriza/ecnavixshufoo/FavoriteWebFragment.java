/*
 * Shows the favorite-shops tab as a web page in a WebView under a header whose right button opens
 * favorite management. Each load first writes the favorite shop IDs and the login state into
 * cookies, then picks the page URL from the fragment's push-type argument. The fragment loads
 * right away only when the host activity reports page 1. The sync callbacks, the resync URL and
 * loadJSTrack all reload through the same cookie-then-URL path. shouldOverrideUrl turns two custom
 * schemes into native screens: a modal for a shop post, or a switch to the flyer tab's post
 * search.
 */
package jp.pelriza.ecnavixshufoo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;

import java.util.ArrayList;

import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.dao.FavoriteDao;
import jp.pelriza.ecnavixshufoo.helper.CookieHelper;
import jp.pelriza.ecnavixshufoo.util.AndroidUtil;

/**
 * お気に入り店舗タブ
 */
public class FavoriteWebFragment extends ShufooBaseWebFragment implements
        BaseFragmentActivity.PageAttachmentInterface, View.OnClickListener {
    private View mView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater
                .inflate(R.layout.layout_header_type_fav, container, false);
        // 戻るボタンは隠す
        mView.findViewById(R.id.titleBarBack).setVisibility(View.INVISIBLE);
        AndroidUtil.setText(mView.findViewById(R.id.titleBarWeb),
                "お気に入り店舗");
        mView.findViewById(R.id.titleBarRightBtn).setOnClickListener(this);
        setupWebView(mView, R.id.typeDWebViewFrame);
        // Kept for the base class to use when a load fails; it is the same address as the default
        // page without a sort.
        failedUrl = "https://www.shufoo.net/t/allianceapp/homeInfo/android/favorite/?allianceId=pelriza";
        // Other pages skip the load here and load later through loadDefaultURL, for example from
        // loadJSTrack once page 1 is reached.
        if (((BaseFragmentActivity) getActivity()).getPageNumber() == 1) {
            loadDefaultURL();
            AnalyticsWebInterface.sendScreenView(getActivity(),
                    "お気に入り");
        }

        return mView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.titleBarRightBtn:
            // 管理ボタン
            goSetFavManage();
            break;
        }
    }

    private final void goSetFavManage() {
        // お気に入り店舗管理
        ((BaseFragmentActivity) getActivity()).goEditFav();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void loadDefaultURL() {
        doLoadDefaultURL();
    }

    private final void doLoadDefaultURL() {
        // Cookies are written before any loadUrl call so that the page request already carries the
        // favorites and the login flag.
        bakeCookie();
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            String type = getArguments().getString("key_push_type_",
                    "");
            // A non-empty type other than "chirashi" loads nothing, so the WebView keeps whatever
            // it showed before.
            if (!TextUtils.isEmpty(type)) {
                if ("chirashi".equals(type)) {
                    // The push type is copied onto the activity's intent, so it outlives this
                    // fragment's arguments.
                    intent.putExtra("key_push_type_", type);
                    // 通知で開く　新着順にする
                    webView.loadUrl("https://www.shufoo.net/t/allianceapp/homeInfo/android/favorite/?allianceId=pelriza&sort=new");
                }
            } else {
                webView.loadUrl("https://www.shufoo.net/t/allianceapp/homeInfo/android/favorite/?allianceId=pelriza");
                // Only the plain load marks the activity intent with "scheme" set to false; the
                // push-type load leaves that extra unchanged.
                intent.putExtra("scheme", false);
            }
        }
    }

    @Override
    protected void getServerFavoriteListEnded() {
        doLoadDefaultURL();
    }

    @Override
    protected void trySyncServerFavListEnded() {
        loadDefaultURL();
    }

    /**
     * お気に入り店舗とログイン状態をCookieに設定する.
     */
    private final void bakeCookie() {
        // IDs are passed in descending index order, so the most recently indexed favorite comes
        // first in the cookie.
        CookieHelper.setFavoriteShop(FavoriteDao
                .getFavoriteShopIDsOrderByIndexDesc());
        CookieHelper.setAppLogin(getActivity());
    }

    @Override
    void willReceivedTitle(WebView view, String title) {
    }

    @Override
    void willPageStarted(WebView view, String url, Bitmap favicon) {
    }

    @Override
    void willPageFinished(WebView view, String url) {
    }

    @Override
    boolean shouldOverrideUrl(WebView view, String url, ArrayList<String> scheme) {
        if (url.equals("resync://")) {
            loadDefaultURL();
            return true;
        }

        // The parsed list is read by position: 1 is the scheme name, 2 the method and 3 the id, so
        // it must hold at least four entries. Index 4 is read only for the launch scheme.
        String schem = scheme.get(1);
        String metod = scheme.get(2);
        String id = scheme.get(3);
        // 投稿詳細
        if (schem.equals("native") && metod.equals("minichiraopen")) {
            // Example: id "123" gives .../posts/shop/123/pelriza/alliance.
            String tUrl = String.format(
                    "https://www.shufoo.net/t/miniwv/posts/shop/%s/pelriza/alliance",
                    id);
            // The host activity must also be a CallingModalActivity; the modal opens with the
            // title "タイムライン" and the tag "minichira".
            CallingModalActivity act = (CallingModalActivity) getActivity();
            act.callModalFragment(tUrl, "タイムライン", false,
                    "minichira");
            return true;
        }
        // 投稿検索開く
        if (schem.equals("ecnavixshufoo") && metod.equals("launch")
                && scheme.get(4).equals("page=postsearchtop")) {
            ((BaseFragmentActivity) getActivity()).goChirashiTab("postsearchtop");
            return true;
        }

        // All other URLs go back to the caller as not handled here.
        return false;
    }

    @Override
    boolean willJsAlert(WebView view, String url, String message,
            JsResult result) {
        return false;
    }

    @Override
    public void pictureUpdateDidLoad() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void loadJSTrack() {
        if (((BaseFragmentActivity) getActivity()).getPageNumber() == 1) {
            // site_catalyst_track(); call
            if (Constants.isDebug)
                Log.d("FavoriteWebFragment", "will call site_catalyst_track()");
            // Runs the page's tracking function, then reloads the default page, which bakes the
            // cookies again; both steps happen only on page 1.
            webView.loadUrl("javascript:site_catalyst_track();");
            loadDefaultURL();
        }
    }
}
