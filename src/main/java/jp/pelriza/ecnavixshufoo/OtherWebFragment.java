/*
 * Hosts the "その他" (other) tab as a web page inside a fragment and routes the page's internal links
 * and launch-scheme keys to native screens. onCreateView builds the header and web view, and it
 * does the remaining work only when the hosting activity reports page 4: it handles any pending
 * scheme extra, then loads the default page. shouldOverrideUrl catches link taps from the page,
 * logs analytics events and opens activities or the browser. Most of the base class's page hooks
 * are left empty here.
 */
package jp.pelriza.ecnavixshufoo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;

import java.util.ArrayList;

import jp.pelriza.ecnavixshufoo.helper.CookieHelper;
import jp.pelriza.ecnavixshufoo.util.AndroidUtil;

/**
 * Depends on the host activity being a BaseFragmentActivity, which every cast in this class
 * assumes.
 */
public class OtherWebFragment extends ShufooBaseWebFragment {

    private View mView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // レイアウト設定
        mView = inflater.inflate(R.layout.layout_header_type_d, container, false);

        // 戻るボタン設定
        mView.findViewById(R.id.titleBarBack).setVisibility(View.INVISIBLE);

        // ヘッダセット
        AndroidUtil.setText(mView.findViewById(R.id.titleBarWeb), "その他");
        // Must run after the layout is inflated, because it places the web view inside the frame
        // of that layout.
        setupWebView(mView, R.id.typeDWebViewFrame);

        // failedUrl設定
        failedUrl = "https://www.shufoo.net/t/allianceapp/pelriza/static_files_v2/other/other_android.html";

        final BaseFragmentActivity baseActive = (BaseFragmentActivity)getActivity();
        // Page 4 is the tab index checked against the activity, so scheme handling, analytics and
        // loading run only when this tab is the current one.
        if(baseActive.getPageNumber() == 4) {
            AnalyticsWebInterface.sendScreenView(getActivity(), "その他");

            // Schemeを解析
            Bundle bundle = baseActive.getIntent().getExtras();
            if(bundle != null && bundle.getBoolean("scheme", false)) {
                // The extra is reset to false afterwards so that a later recreation of the view
                // does not handle the same scheme a second time.
                parseScheme(bundle);
                // 終了したら、初期化
                baseActive.getIntent().putExtra("scheme", false);
            }
            // Runs after parseScheme, so the default page is loaded even when the scheme key
            // already loaded or opened something.
            loadDefaultURL();
        }
        return mView;
    }

    @Override
    protected void loadDefaultURL() {
        // URL設定
        webView.loadUrl("https://www.shufoo.net/t/allianceapp/pelriza/static_files_v2/other/other_android.html");
    }

    /**
     * Maps the "key_url_" extra to a destination. For example, "setmyarea" opens the My Area
     * setting and then the settings fragment on top. "otherabout" opens the about screen only. Any
     * unknown key is logged and falls back to the default page.
     */
    private final void parseScheme(Bundle bundle) {

        // Each equals call is made on pageKey, so this method needs the extra to be present.
        String pageKey = bundle.getString("key_url_");
        Bundle parameters = new Bundle();
        boolean setBack = false;
        if(pageKey.equals("othertop")) {
            webView.loadUrl("https://www.shufoo.net/t/allianceapp/pelriza/static_files_v2/other/other_android.html");
        } else if(pageKey.equals("othersetting")) {
            ((BaseFragmentActivity)getActivity()).callSettingFragment();
        } else if(pageKey.equals("setmyarea")) {
            ((BaseFragmentActivity)getActivity()).goSetMyArea();
            // setBack means the settings fragment is opened after the specific setting screen,
            // once the if-chain ends.
            setBack = true;
        } else if(pageKey.equals("setfavmanage")) {
            String shopId = bundle.getString("shopid", "");
            ((BaseFragmentActivity)getActivity()).goSetFavManage(shopId);
            setBack = true;
        } else if(pageKey.equals("settoday")) {
            ((BaseFragmentActivity)getActivity()).goSetToday();
            setBack = true;
        } else if(pageKey.equals("settomorrow")) {
            ((BaseFragmentActivity)getActivity()).goSetTomorrow();
            setBack = true;
        } else if(pageKey.equals("setmini")) {
            ((BaseFragmentActivity)getActivity()).goSetMini();
            setBack = true;
        } else if(pageKey.equals("setfavinfo")) {
            ((BaseFragmentActivity)getActivity()).goSetFavInfo();
            setBack = true;
        } else if(pageKey.equals("dm")) {
            ((BaseFragmentActivity)getActivity()).goSetDm();
            setBack = true;
        } else if(pageKey.equals("setallinfo")) {
            ((BaseFragmentActivity)getActivity()).goSetInfo();
            setBack = true;

        } else if(pageKey.equals("otherabout")) {
            callAboutActivity();
        } else if(pageKey.equals("otherusage")) {
            // Only the usage key sends an analytics event on this path. The other keys here open
            // their screens without logging.
            parameters.putString("item_id", "tap_usage");
            parameters.putString("item_name", "その他＞使い方");
            AnalyticsWebInterface.sendLogEvent(getContext(), "action_click", parameters);
            callUsageActivity();
        } else if(pageKey.equals("otheragree")) {
            callAgreeActivity();
        } else if(pageKey.equals("othercontact")) {
            callContactActivity();
        } else if(pageKey.equals("otherprivacy")) {
            callPrivacyActivity();
        } else {
            Log.w("scheme_parser", "parse error:" + pageKey);
            webView.loadUrl("https://www.shufoo.net/t/allianceapp/pelriza/static_files_v2/other/other_android.html");
        }
        if(setBack) {
           ((BaseFragmentActivity)getActivity()).callSettingFragment();
        }
    }

    @Override
    void willPageStarted(WebView view, String url, Bitmap favicon) {

    }

    @Override
    void willPageFinished(WebView view, String url) {

    }

    @Override
    boolean willJsAlert(WebView webView, String url, String message, JsResult result) {
        return false;
    }

    @Override
    void willReceivedTitle(WebView view, String title) {

    }

    /**
     * Returns true when the tap is handled natively, so the web view does not load it. Returns
     * false to let the web view navigate. Reads elements 4 and 3 of urlArray, so it needs at least
     * five elements. For example, a router element of "page=otherlicense" logs "tap_license" and
     * opens the license screen.
     */
    @Override
    boolean shouldOverrideUrl(WebView webView, String url, ArrayList<String> urlArray) {
        // URL判定
        String router = urlArray.get(4);
        Bundle parameters = new Bundle();
        if(router.equals("page=othersetting")) {
            ((BaseFragmentActivity)getActivity()).callSettingFragment();
            return true;
        } else if(router.equals("page=otherabout")) {
            parameters.putString("item_id", "tap_about");
            parameters.putString("item_name", "その他＞ECナビxShufoo!とは");
            AnalyticsWebInterface.sendLogEvent(getContext(), "action_click", parameters);
            callAboutActivity();
            return true;
        } else if(router.equals("page=otheragree")) {
            parameters.putString("item_id", "tap_agree");
            parameters.putString("item_name", "その他＞利用規約");
            AnalyticsWebInterface.sendLogEvent(getContext(), "action_click", parameters);
            callAgreeActivity();
            return true;
        } else if(router.equals("page=othercontact")) {
            parameters.putString("item_id", "tap_contact");
            parameters.putString("item_name", "その他＞お問い合わせ");
            AnalyticsWebInterface.sendLogEvent(getContext(), "action_click", parameters);
            callContactActivity();
            return true;
        } else if(router.equals("page=otherprivacy")) {
            parameters.putString("item_id", "tap_privacy");
            parameters.putString("item_name", "その他＞プライバシーポリシー");
            AnalyticsWebInterface.sendLogEvent(getContext(), "action_click", parameters);
            callPrivacyActivity();
            return true;
        } else if(router.equals("page=otherlicense")) {
            parameters.putString("item_id", "tap_license");
            parameters.putString("item_name", "その他＞ライセンス");
            AnalyticsWebInterface.sendLogEvent(getContext(), "action_click", parameters);
            callLicenseActivity();
            return true;
        } else {
            // When no router matches, element 3 is taken as the file name. A link to the about
            // page is then opened natively instead of inside this tab.
            final String filename = urlArray.get(3);
            // aboutページへの遷移
            if(filename.contains("about_android.html")) {
                callAboutActivity();
                return true;
            }
        }
        return false;
    }

    /**
     * The about, usage and license pages open in the in-app WebControllerActivity. Each passes its
     * own web_key (1, 3 or 8), display code "100" and request code 0.
     */
    private final void callAboutActivity() {
        Intent intent = new Intent(getActivity() , WebControllerActivity.class);
        intent.putExtra("web_url", "https://www.shufoo.net/t/allianceapp/pelriza/static_files_v2/about/about_android.html");
        intent.putExtra("web_key", 1);
        intent.putExtra("web_disp_code", "100");
        startActivityForResult(intent, 0);
    }

    private final void callUsageActivity() {
        Intent intent = new Intent( getActivity(), WebControllerActivity.class);
        intent.putExtra("web_url", "https://www.shufoo.net/t/allianceapp/pelriza/static_files_v2/other/howto_android.html");
        intent.putExtra("web_key", 3);
        intent.putExtra("web_disp_code", "100");
        startActivityForResult(intent, 0);
    }

    /**
     * Terms, contact and privacy open through ACTION_VIEW, which hands the address to whichever
     * app handles it, such as an external browser.
     */
    private final void callAgreeActivity() {
        Uri uri = Uri.parse("https://pelriza.jp/app/chirashi/terms/");
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    private final void callContactActivity() {
        Uri uri = Uri.parse("https://pelriza.jp/support/");
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    private final void callPrivacyActivity() {
        Uri uri = Uri.parse("https://pelriza.jp/app/chirashi/privacy/");
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    private final void callLicenseActivity() {
        Intent intent = new Intent(getActivity(), WebControllerActivity.class);
        intent.putExtra("web_url", "https://www.shufoo.net/t/allianceapp/pelriza/static_files_v2/other/license_android.html");
        intent.putExtra("web_key", 8);
        intent.putExtra("web_disp_code", "100");
        startActivityForResult(intent, 0);
    }

    @Override
    public void onResume() {
        super.onResume();

        //Cookieデータを設定
        CookieHelper.setAppLogin(getActivity());
    }

    @Override
    protected void loadJSTrack() {

    }
}
