/*
 * Shows a home web page in a WebView and sends native actions from that page to the hosting
 * activity. onCreateView sets up the header and the WebView. If the activity intent carries a shop
 * id from a push message, it opens that shop's timeline modal. It then calls loadWebView, which
 * builds the page URL from the device id, login id, saved area coordinates and favorite shop ids.
 * loadWebView keeps the coordinates and the favorites string it sent, so reloadForChanged can
 * compare them with current values and rebuild the URL only when one differs. shouldOverrideUrl
 * gets each link already split into parts and handles "native" and chirashi-info links itself.
 */
package jp.pelriza.ecnavixshufoo;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;

import jp.pelriza.ecnavixshufoo.api.APIContents;
import jp.pelriza.ecnavixshufoo.api.APIShop;
import jp.pelriza.ecnavixshufoo.dao.FavoriteDao;
import jp.pelriza.ecnavixshufoo.entities.MyArea;
import jp.pelriza.ecnavixshufoo.logic.LoginStatus;
import jp.pelriza.ecnavixshufoo.logic.MyAreaLogic;
import jp.pelriza.ecnavixshufoo.util.AndroidUtil;
import jp.pelriza.ecnavixshufoo.util.Common;
import jp.pelriza.ecnavixshufoo.util.Logger;

public class ShufooHomeFragment extends ShufooBaseWebFragment {

    private APIContents mApiContents_ = null;
    private APIShop apiShop_ = null;
    /**
     * Latitude and longitude as strings, exactly as sent in the last loaded URL, or empty strings
     * when no area was found; isAreaChanged compares against these.
     */
    private String mMyLat;
    private String mMyLng;
    /**
     * Preference key holding the favorites string of the last load, so isFavChanged compares
     * against what the page actually received.
     */
    private static final String CURRENT_LOAD_FAVORITE_PARAM = "CURRENT_LOAD_FAVORITE_PARAM";

    public ShufooHomeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View layout = inflater.inflate(R.layout.layout_header_type_a, container, false);
        setLayout(layout);
        // Registered before any URL is loaded, because a WebView exposes a JavaScript interface
        // only to pages loaded after it is added.
        webView.addJavascriptInterface(new AnalyticsWebInterface(getContext()), AnalyticsWebInterface.TAG);
        setupWebView(layout, R.id.typeAWebViewFrame);
        String shopId = getActivity().getIntent().getStringExtra("shopidfrompush");
        Logger.debug("ShufooHomeFragment shopId:" + shopId);
        // Launched from a push notification: open that shop's timeline
        if (shopId != null && !shopId.isEmpty()) {
            String timelineUrl = String.format("https://www.shufoo.net/t/miniwv/posts/shop/%s/pelriza/alliance", shopId);
            ((CallingModalActivity) getActivity()).callModalFragment(timelineUrl, getString(R.string.log_timeline_web), true, "minichira");
        }
        // Besides loading, this fills mMyLat and mMyLng, which isAreaChanged reads later.
        loadWebView();
        AnalyticsWebInterface.sendScreenView(getActivity(), "\u304a\u5e97\u306e\u65b0\u7740\u60c5\u5831");
        if (getActivity() != null) {
            // The favorites notification is cancelled once this screen is shown.
            NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(MyMessagingService.ID_FAV);
        }
        return layout;
    }

    private void setLayout(View layout) {
        setHeaderView(layout);
    }

    private void setHeaderView(View layout) {
        layout.findViewById(R.id.titleBar).setVisibility(View.VISIBLE);
        layout.findViewById(R.id.header_divider).setVisibility(View.VISIBLE);
        final TextView textView = layout.findViewById(R.id.titleBarText);
        textView.setVisibility(View.VISIBLE);
        textView.setText(getString(R.string.new_shop_info));
    }

    /**
     * Left empty because loadWebView builds and loads the URL itself.
     */
    @Override
    protected void loadDefaultURL() {

    }

    private void loadWebView() {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("https://www.shufoo.net/t/allianceapp/homeInfo/home?allianceId=pelriza&device=android");
        urlBuilder.append("&suid=" + Common.getSUID(getContext()));
        String coid = LoginStatus.getInstance().getCoid(getContext());
        // A null login id becomes an empty string, so the URL gets "coid=" with no value instead
        // of the text "null".
        coid = coid != null ? coid : "";
        urlBuilder.append("&coid=" + coid);
        initLocationData();
        urlBuilder.append("&myarea_lat=" + mMyLat);
        urlBuilder.append("&myarea_lng=" + mMyLng);
        // Favorite shop ids are joined with "|".
        String favs = FavoriteDao.getFavoriteShopIdParams("|");
        // The favorites string is stored before the page loads, so a later isFavChanged sees
        // exactly what was sent.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        editor.putString(CURRENT_LOAD_FAVORITE_PARAM, favs);
        editor.apply();
        favs = favs.isEmpty() ? "" : favs;
        urlBuilder.append("&favshops=" + favs);
        String sub = getActivity().getIntent().getStringExtra("key_location_type_");
        // An extra such as "abc" becomes the URL fragment "#abc" after the query; a null or empty
        // extra adds nothing.
        sub = sub != null && !sub.isEmpty() ? "#" + sub : "";
        urlBuilder.append(sub);
        String url = urlBuilder.toString();
        Logger.debug("load home url:" + url);
        webView.loadUrl(url);
    }

    private void initLocationData() {
        MyAreaLogic logic = null;
        if (getActivity() != null) logic = new MyAreaLogic();
        MyArea area = null;
        if (logic != null) area = logic.getMyArea(getActivity());
        // When there is no activity or no saved area, both values become empty strings, so the URL
        // carries empty coordinates.
        if (area != null) {
            mMyLat = "" + area.getLat();
            mMyLng = "" + area.getLng();
        } else {
            mMyLat = "";
            mMyLng = "";
        }
    }

    /**
     * Returns false when no area can be read, so losing the area never triggers a reload;
     * otherwise it compares the string forms of the coordinates.
     */
    public boolean isAreaChanged() {
        MyAreaLogic logic = null;
        if (getActivity() != null) logic = new MyAreaLogic();
        MyArea area = null;
        if (logic != null) area = logic.getMyArea(getActivity());
        if (area == null) return false;
        String myLat = "" + area.getLat();
        String myLng = "" + area.getLng();
        if (!mMyLat.equals(myLat) || !mMyLng.equals(myLng)) {
            return true;
        }
        return false;
    }

    private boolean isFavChanged() {
        String favs = FavoriteDao.getFavoriteShopIdParams("|");
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The default "" means that with no stored value and no favorites, both strings are empty
        // and count as unchanged.
        String currentFavs = defaultSharedPreferences.getString(CURRENT_LOAD_FAVORITE_PARAM, "");
        if (favs == null || currentFavs == null) return false;
        if (!favs.equals(currentFavs)) return true;
        return false;
    }

    @Override
    protected void loadJSTrack() {

    }

    /**
     * A single rebuild through loadWebView also refreshes both stored values, so the next check
     * compares against this load.
     */
    protected void reloadForChanged() {
        if (isAreaChanged() || isFavChanged()) {
            loadWebView();
        }
    }

    @Override
    protected void onShufooBaseProgressChanged(WebView webView, int newProgress) {
        // Any progress report means loading is under way, so the timeout timer is cancelled before
        // the base class handles the progress.
        timeoutTimerCancel();
        super.onShufooBaseProgressChanged(webView, newProgress);
    }

    @Override
    void willReceivedTitle(WebView webView, String title) {

    }

    @Override
    void willPageStarted(WebView webView, String url, Bitmap favicon) {

    }

    @Override
    void willPageFinished(WebView webView, String url) {

    }

    @Override
    boolean willJsAlert(WebView webView, String url, String message, JsResult jsResult) {
        return false;
    }

    @Override
    boolean shouldOverrideUrl(WebView webView, String url, ArrayList<String> paramsArray) {
        // Parts are read by fixed positions 1 to 4 (scheme, host, path, query), so the list needs
        // at least five entries.
        String scheme = paramsArray.get(1);
        String host = paramsArray.get(2);
        String path = paramsArray.get(3);
        String params = paramsArray.get(4);
        Logger.debug("home should url:" + url);
        Logger.debug("home should scheme:" + scheme);
        Logger.debug("home should auth:" + host);
        Logger.debug("home should path:" + path);
        // Any URL containing "native" anywhere is consumed and returns true, even when its host is
        // not "minichiraopen".
        if (url.contains("native")) {
            if (host.equals("minichiraopen")) {
                CallingModalActivity callingModalActivity = (CallingModalActivity) getActivity();
                FragmentManager manager = callingModalActivity.getSupportFragmentManager();
                // If a "minichira" entry is already on the back stack, it is popped instead of
                // stacking a second timeline.
                if (AndroidUtil.checkBackStackEntry(manager, "minichira")) {
                    manager.popBackStack();
                } else {
                    String timelineUrl = String.format("https://www.shufoo.net/t/miniwv/posts/shop/%s/pelriza/alliance", path);
                    // The item id is the text after the first "="; for example, query "item=42"
                    // gives "42".
                    String itemId = params.split("=")[1];
                    callingModalActivity.callModalFragment(timelineUrl, getString(R.string.log_timeline_web), true, "minichira", itemId);
                }
            }
            return true;
        } else if (scheme.equals("ecnavixshufoochirashiinfo")) {
            String shopId = paramsArray.get(2);
            // Slashes are removed from the path; for example, path "/123/" gives content id "123".
            String contentId = paramsArray.get(3).replace("/", "");
            try {
                // The viewer is told whether the link came from the page's new-favorites section,
                // judged by "home_new_fav" in the URL.
                boolean fromHomeNewFav = url.contains("home_new_fav");
                callViewer(contentId, shopId, fromHomeNewFav);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        // Any other link returns false, leaving it to the base class.
        return false;
    }
}
