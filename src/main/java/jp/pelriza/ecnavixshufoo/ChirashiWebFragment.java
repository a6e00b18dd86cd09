package jp.pelriza.ecnavixshufoo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.location.LocationManagerCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.dao.FavoriteDao;
import jp.pelriza.ecnavixshufoo.dao.HistoryDao;
import jp.pelriza.ecnavixshufoo.entities.MyArea;
import jp.pelriza.ecnavixshufoo.helper.CookieHelper;
import jp.pelriza.ecnavixshufoo.logic.DialogLogic;
import jp.pelriza.ecnavixshufoo.logic.MyAreaLogic;
import jp.pelriza.ecnavixshufoo.util.Common;
import jp.pelriza.ecnavixshufoo.util.Logger;
import jp.pelriza.ecnavixshufoo.util.PermissionUtil;
import jp.pelriza.ecnavixshufoo.util.WebTransitionUtil;

/**
 * チラシ・モーダル外のFragment
 * 
 */
public class ChirashiWebFragment extends ShufooBaseWebFragment implements BaseFragmentActivity.PageAttachmentInterface {
	/** Log Tag */
	private static final String TAG = "ChirashiWebFragment";

	/**
	 * Root of the inflated type-A header layout, returned from onCreateView.
	 */
	private View mView;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Screen name sent with the analytics screen view below.
		mPageName = "チラシ";

		// 正ヘッダー表示用のViewGroupとWebViewを設定
		mView = inflater.inflate( R.layout.layout_header_type_a, container, false );
		// Runs before the load below, which calls into webView.
		setupWebView( mView, R.id.typeAWebViewFrame );

		// Same my-area post address that doLoadDefaultURL uses when no scheme keyword is pending.
		failedUrl = "https://www.shufoo.net/t/allianceapp/homeInfo/android/post_myarea/?allianceId=pelriza";


		//chirashi切り替え時に反応させる
		BaseFragmentActivity activity = (BaseFragmentActivity)getActivity();
		// Only page 2 loads and logs here; on other pages the WebView stays unloaded until a later
		// loadDefaultURL call.
		if(activity.getPageNumber() == 2){
			loadDefaultURL();
			//ログ送信
			AnalyticsWebInterface.sendScreenView(getActivity(), mPageName);
		}
		return mView;
	}
	
	/**
	 * Needs an attached BaseFragmentActivity, since getActivity() is cast without a check.
	 */
	private final void bakeCookies() {
		FragmentActivity activity = getActivity();
		
		CookieHelper.setGpsLatLng(((BaseFragmentActivity)activity).location());
		
		MyAreaLogic logic = new MyAreaLogic();
		MyArea myArea = logic.getMyArea(activity);
		
		//座標もwgsを保存
		CookieHelper.setMyAreaWgsLatLng(myArea.getLat(), myArea.getLng());
		
		CookieHelper.setZipCode( myArea.getZipCode() );
		
		Location loc = MyAreaLogic.getTkyLocation( myArea );
		CookieHelper.setMyAreaTkyLatLng( loc.getLatitude(), loc.getLongitude() );
		
		// Favorite shop IDs are passed in descending index order.
		CookieHelper.setFavoriteShop( FavoriteDao.getFavoriteShopIDsOrderByIndexDesc() );

		CookieHelper.setHistory(activity, HistoryDao.getChirashiIDs());

		CookieHelper.setSearchHistory(activity);

		// ログインCookie
		CookieHelper.setAppLogin( activity );

		CookieHelper.setPntAuth(Common.getSUID(activity));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if( Constants.isDebug )	Log.d( TAG, "onResume ");

		// Re-baking on each resume lets the page read location, area, favorites and history
		// changed while the fragment was hidden.
		bakeCookies();
	}
	
	

	@Override
	public void onPause() {
		super.onPause();
	}


	@Override
	public void onStart() {
		super.onStart();
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// History JavaScript runs only on RESULT_OK, but site_catalyst_track is called for every
		// result code.
		if (resultCode == Activity.RESULT_OK ) {
			// 履歴更新
			loadHistoryJs();
		}
		//JSTrackの読み込み
		webView.loadUrl( "javascript:site_catalyst_track();" );
	}

	/**
	 * Reverses the IDs and joins them with "|"; for IDs A, B, C this loads
	 * javascript:setHistoriesMulti("C|B|A"), and an empty list gives setHistoriesMulti("").
	 */
	private void loadHistoryJs(){
		List<String> chirashiIDs = HistoryDao.getChirashiIDs();
		Collections.reverse(chirashiIDs);
		StringBuilder stringBuilder = new StringBuilder();

		for(int i=0;i<chirashiIDs.size();i++){
			stringBuilder.append(chirashiIDs.get(i));
			// Adds a separator after every ID except the last, so there is no trailing "|".
			if(chirashiIDs.size()-1>i){
				stringBuilder.append("|");
			}
		}
		String javaScriptForm = "javascript:setHistoriesMulti(\"" + stringBuilder + "\")";
		Logger.debug("chirashiId:\n" + javaScriptForm);
		webView.loadUrl( javaScriptForm );
	}

	@Override
	protected void loadDefaultURL() {
        doLoadDefaultURL();
	}

    /**
     * Cookies are baked first so the first request already carries them; the analytics interface
     * is registered under AnalyticsWebInterface.TAG on every call.
     */
    private final void doLoadDefaultURL(){
        // Cookies保存
        bakeCookies();
        // Analytics用 JavascriptInterfaceをセット
        webView.addJavascriptInterface(new AnalyticsWebInterface(getContext()), AnalyticsWebInterface.TAG);

		//POST先を選択
		Intent intent = getActivity().getIntent();

		if(intent.getBooleanExtra("scheme", false)){
			String defURL = parseScheme(intent.getStringExtra("key_url_"));
			webView.loadUrl( defURL);
			//すでに使ったのでoffに
			intent.putExtra("scheme", false);
		}else{
			//デフォルトurl(MyArea)
			webView.loadUrl( "https://www.shufoo.net/t/allianceapp/homeInfo/android/post_myarea/?allianceId=pelriza");
		}

    }

	/**
	 * Maps one of six keywords to a page URL; searchshop and searcharea also open their search
	 * modal at once and leave the search top page underneath.
	 */
	private final String parseScheme(String uri){

		String retStr = "";

		if("postmyarea".equals(uri)){
			retStr = "https://www.shufoo.net/t/allianceapp/homeInfo/android/post_myarea/?allianceId=pelriza";
		}else if("postlocation".equals(uri)){
			retStr = "https://www.shufoo.net/t/allianceapp/homeInfo/android/post_location/?allianceId=pelriza";
		}else if("postrecent".equals(uri)){
			retStr = "https://www.shufoo.net/t/allianceapp/homeInfo/android/post_list/?type=history&allianceId=pelriza";
		}else if("postsearchtop".equals(uri)){
			retStr = "https://www.shufoo.net/t/allianceapp/homeInfo/android/post_search_top/?allianceId=pelriza";
		}else if("searchshop".equals(uri)){
			// Element 3 of WebTransitionUtil.parseScheme on the shop-list template is the slot
			// that shouldOverrideUrl reads as params.
			goPostSearchShop(WebTransitionUtil.parseScheme("https://www.shufoo.net/t/allianceapp/homeInfo/android/shoplist/?cn=%s&allianceId=pelriza").get(3));
			// 検索モーダルの下は検索トップを表示する
			retStr = "https://www.shufoo.net/t/allianceapp/homeInfo/android/post_search_top/?allianceId=pelriza";
		}else if("searcharea".equals(uri)){
			// Same slot as above, taken from the area-list template; goPostSearchArea adds the
			// my-area coordinates itself.
			goPostSearchArea(WebTransitionUtil.parseScheme("https://www.shufoo.net/t/allianceapp/homeInfo/android/addresslist/?mylat=%f&mylng=%f&cn=%s&allianceId=pelriza").get(3));
			// 検索モーダルの下は検索トップを表示する
			retStr = "https://www.shufoo.net/t/allianceapp/homeInfo/android/post_search_top/?allianceId=pelriza";
		}

		// Any keyword not listed returns the initial empty string.
		return retStr;

	}

	@Override
	protected void getServerFavoriteListEnded() {
		// Reloads once the server favorite list arrives, so bakeCookies writes the favorite-shop
		// cookie from the fresh list.
		doLoadDefaultURL();
	}

	@Override
	protected void trySyncServerFavListEnded() {
        loadDefaultURL();
	}

	@Override
	public void pictureUpdateDidLoad() {
		// 画像の周回は行わない
	}

	@Override
	void willReceivedTitle(WebView view, String title) {

	}

	@Override
	void willPageFinished(WebView view, String url) {

	}

	@Override
	void willPageStarted(WebView view, String url, Bitmap favicon) {

	}

	@Override
	boolean willJsAlert(WebView view, String url, String message, JsResult result) {
		return false;
	}

	/**
	 * list holds the split URL: 0 the full string, 1 the prefix, 2 the action, 3 params, 4 the
	 * query; returning true consumes the navigation.
	 */
	@Override
	boolean shouldOverrideUrl(final WebView view, final String url, final ArrayList<String> list) {

		if(url.contains("https://www.shufoo.net/t/allianceapp/homeInfo/android/post_location/?allianceId=pelriza")){
			// A permission result other than "OK" shows a toast and drops the post_location
			// navigation before cookies are baked.
			if(PermissionUtil.getLocationPermission(getActivity()).equals("OK")){
				//ok,なにもしない
			}else{
				//もし許可取れなかったらここで表示する
				Toast.makeText(getActivity(), getString(R.string.permission_request_location_setting), Toast.LENGTH_LONG).show();
				return true;
			}
		}

		boolean gpsEnabled = false;

		bakeCookies();

		//リロードの場合は特殊形式とする
		if(url.equals("resync://")){
			//reload
			loadDefaultURL();
			return true;
		}
		String preStr = list.get(1);
		String action = list.get(2);
		String params = list.get(3);
		String query = list.get(4);

		//位置情報ページは位置情報の有効判定を行う
		if(params.contains("post_location")){
			// With location services off, the dialog's reget button re-runs this method with the
			// same arguments, so it loops until services are on or Close is pressed.
			final LocationManager locationManager = (LocationManager)getContext().getSystemService( Context.LOCATION_SERVICE );
			gpsEnabled = LocationManagerCompat.isLocationEnabled(locationManager);
			if(!gpsEnabled) {
				try {
					final AlertDialog dialog = (new AlertDialog.Builder( getActivity() ))
							.setMessage(R.string.gps_error_message)
							.setPositiveButton( R.string.button_name_close, new DialogInterface.OnClickListener() {
								public void onClick( DialogInterface dialog, int which ) {
									return;
								}
							} )
							.setNegativeButton( R.string.reget_button_label, new DialogInterface.OnClickListener (){
								public void onClick( DialogInterface dialog, int which ) {
									shouldOverrideUrl( view, url, list );
								}
							} )
							.create();

					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							dialog.dismiss();
						}
					});

					// Not cancelable, so only the two buttons close it.
					dialog.setCancelable(false);
					dialog.show();

					DialogLogic.addReference(dialog);
					// Blocks navigation while the dialog is shown; if building or showing it
					// throws, control falls through to the normal dispatch.
					return true;
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}

		// A native action not matched below falls through to return false.
		if (preStr.equals("native")) {
			if (action.equals("searchshop")) {
				goPostSearchShop(params);
				return true;
			} else if (action.equals("searcharea")) {
				goPostSearchArea(params);
				return true;
			} else if (action.equals("searchcategory")) {
				goPostSearchCategory(params, query);
				return true;
			} else if (action.equals("chirashirecd")) {
				String fullStr = list.get(0);
				int index = fullStr.indexOf("chirashirecd/");
				String modalUrl = fullStr.substring(index + "chirashirecd/".length());
				callModalFragment(modalUrl, "", true, "recommended");
				return true;
			} else if(action.equals("searchhistorydelete")){
				// Clears the stored search history, then asks the page to redraw it.
				CookieHelper.clearSearchHistory(getActivity());
				reloadSearchHistory();
				return true;
			}
		} else if (preStr.equals("http") || preStr.equals("https")) {
			// http(s) links load in this same WebView rather than through the default handling.
			view.loadUrl(url);
			return true;
		}
		return false;
	}

	/**
	 * チラシページ表示中なら検索履歴の表示を更新する
	 */
	public final void reloadSearchHistory(){
		// Called by the activity when the modal back stack empties; it only reaches the page when
		// page 2 is showing.
		BaseFragmentActivity activity = (BaseFragmentActivity)getActivity();
		if(activity.getPageNumber() == 2){
			webView.loadUrl("javascript:search_top_rewrite();");
		}
	}

	private void goPostSearchShop(String params) {
		String url = String.format("https://www.shufoo.net/t/allianceapp/homeInfo/android/shoplist/?cn=%s&allianceId=pelriza", params);
		// Shop search hides the modal back button; the area and category modals show it.
		callModalFragment(url, "店舗名から", false, "search");
		
		// アナリティクス送信
		Bundle bundle = new Bundle();
		bundle.putString("item_id", "tap_search_shop");
		bundle.putString("item_name", "店舗名から検索");
		AnalyticsWebInterface.sendLogEvent(getContext(), "action_click", bundle);
		
	}

	private void goPostSearchArea(String params) {
		MyAreaLogic logic = new MyAreaLogic();
		MyArea myArea = logic.getMyArea(getActivity());
	
		// Locale.US keeps '.' as the decimal mark; %f prints six decimals, such as 35.681236 for a
		// latitude of 35.681236.
		String url = String.format(Locale.US, "https://www.shufoo.net/t/allianceapp/homeInfo/android/addresslist/?mylat=%f&mylng=%f&cn=%s&allianceId=pelriza", myArea.getLat(), myArea.getLng(), params);


		
		callModalFragment(url, "エリアから", true, "search");

		// アナリティクス送信
		Bundle bundle = new Bundle();
		bundle.putString("item_id", "tap_search_area");
		bundle.putString("item_name", "エリアから検索");
		AnalyticsWebInterface.sendLogEvent(getContext(), "action_click", bundle);
	}
	
	private void goPostSearchCategory(String params, String query) {
		String url = String.format("https://www.shufoo.net/t/allianceapp/homeInfo/android/categorylist/%s/?allianceId=pelriza", params);
		callModalFragment(url, "カテゴリから", true, "search");

		//Modal遷移時にフラグを立てる
		getActivity().getIntent().putExtra("key_category_search_", true);

		// アナリティクス送信
		Bundle bundle = new Bundle();
		bundle.putString("item_id", "tap_search_category");
		bundle.putString("item_name", "カテゴリから検索");
		AnalyticsWebInterface.sendLogEvent(getContext(), "action_click", bundle);
	}
	
	/**
	 * チラシページ表示中ならJSTrackを呼び出す
	 */
	@Override
	protected void loadJSTrack() {
		// Called by the activity after the modal back stack empties; tracking fires only on page
		// 2.
		BaseFragmentActivity activity = (BaseFragmentActivity)getActivity();
		if(activity.getPageNumber() == 2){
			if( Constants.isDebug )	Log.d( TAG, "will call site_catalyst_track()");
			webView.loadUrl( "javascript:site_catalyst_track();" );
		}
	}

}
