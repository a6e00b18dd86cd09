/*
 * Shows a shop's detail page in a web view on top of ShufooBaseWebFragment's hooks. onCreateView
 * reads the shop ID, optional APIContents and a category-search flag from the host activity's
 * Intent, loads the shop info URL for that ID, and sends a screen view and a "shop_info" analytics
 * event. Results go back by writing extras into that same Intent: favorite changes (updateFlag,
 * favoriteFlag), a close request (finishFlag) and a next flyer (changeFlag, APIContents), each
 * followed by or paired with a back stack pop. shouldOverrideUrl intercepts "native" links for the
 * mini timeline modal and the map.
 */
package jp.pelriza.ecnavixshufoo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import jp.pelriza.ecnavixshufoo.api.APIContents;
import jp.pelriza.ecnavixshufoo.dao.FavoriteDao;
import jp.pelriza.ecnavixshufoo.helper.CookieHelper;
import jp.pelriza.ecnavixshufoo.util.AndroidUtil;
import jp.pelriza.ecnavixshufoo.viewer.ViewerActivity;

public class ShopInfoWebFragment extends ShufooBaseWebFragment implements OnClickListener {
	/**
	 * Intent extra keys read in onCreateView.
	 */
	public static final String KEY_SHOP_ID = "key_name_shop_id_";
	public static final String KEY_CATEGORY_SEARCH = "key_category_search_";

	private View mView;
	
	private APIContents mContents;
	
	private String mShopId;
	private String mCategoryId;
	private boolean mCategorySearchFlag;

	/**
	 * Set by the favorite add/delete callbacks and mirrored into the Intent by putExtra.
	 */
	private boolean mFavoriteFlag;
	private boolean mUpdateFlag;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mPageName = "店舗詳細";

	    mView = inflater.inflate(R.layout.layout_header_type_c, container, false);
	    mView.setOnClickListener(this);

		setupWebView(mView, R.id.typeCWebViewFrame);
		setupHeader(mView);
		
		mShopId = getActivity().getIntent().getStringExtra(KEY_SHOP_ID);
		
		mContents = (APIContents)getActivity().getIntent().getSerializableExtra("APIContents");
		if(mContents != null) {
			// The category ID comes only from passed contents; otherwise it stays null and is sent
			// as null in the analytics bundle.
			mCategoryId = mContents.chirashi_.categoryId_;
		}
		
		mCategorySearchFlag = getActivity().getIntent().getBooleanExtra(KEY_CATEGORY_SEARCH, false);

		// Cleared in the Intent right after reading, so a later view recreation from the same
		// Intent does not see the category search flag again.
		getActivity().getIntent().putExtra(KEY_CATEGORY_SEARCH, false);
		
		// With a null or empty shop ID no page is loaded, but analytics are still sent.
		if (!TextUtils.isEmpty(mShopId)) {

			String url = String.format("https://www.shufoo.net/t/allianceapp/homeInfo/android/shop_info/?shopId=%s&allianceId=pelriza", mShopId);
			webView.loadUrl(url);
		}

		AnalyticsWebInterface.sendScreenView(getActivity(), mPageName);

		Bundle bundle = new Bundle();
		bundle.putString("shop_id", mShopId);
		bundle.putString("category_id", mCategoryId);
		AnalyticsWebInterface.sendLogEvent(getActivity(),
				"shop_info", bundle);
		
		return mView;
	}

	private final void setupHeader(View view) {
		final TextView titleView = (TextView)view.findViewById(R.id.titleBarWeb);
		AndroidUtil.setText(titleView, mPageName);
		
		View closeView = view.findViewById(R.id.titleBarClose);
		closeView.setVisibility(View.VISIBLE);
		closeView.setOnClickListener(this);

		View backView = view.findViewById(R.id.titleBarBack);
		// Back is shown when hosted in ViewerActivity or when there is an entry to pop; INVISIBLE
		// keeps its layout space.
		if(getActivity() instanceof ViewerActivity ||
				getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
			backView.setVisibility(View.VISIBLE);
			backView.setOnClickListener(this);
		} else {
			backView.setVisibility(View.INVISIBLE);
		}
	}

	public void onClick(View v) {
		final FragmentManager manager = getActivity().getSupportFragmentManager();
		
		switch(v.getId()) {
		case R.id.titleBarBack:
			manager.popBackStack();
			break;
		case R.id.titleBarClose:
			// With the back stack already empty (this page is on its way out) there is nothing to
			// pop, and getBackStackEntryAt(0) would throw.
			if (manager.getBackStackEntryCount() == 0) {
				break;
			}
			// finishFlag is written before popping everything down to and including the first back
			// stack entry, which removes every fragment on the stack.
			getActivity().getIntent().putExtra("finishFlag", true);
			
			// バックスタックを最初のエントリまで全て戻す
			manager.popBackStack(manager
					.getBackStackEntryAt(0).getId(),
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
			break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Cookies are rebuilt on every resume from the current favorite shop IDs and login state.
		bakeCookie();
	}
	private final void bakeCookie() {
		CookieHelper.setFavoriteShop(FavoriteDao.getFavoriteShopIDs());
		CookieHelper.setAppLogin(getActivity());
	}
	
	@Override
	protected final void addFavoriteEnded() {
		// Both favorite callbacks mark updateFlag true; only favoriteFlag differs.
		mFavoriteFlag = true;
		mUpdateFlag = true;
		
		putExtra();
	}

	@Override
	protected final void deleteFavoriteEnded() {
		mFavoriteFlag = false;
		mUpdateFlag = true;
		
		putExtra();
	}
	
	/**
	 * When the fragment is detached getActivity() returns null; the NullPointerException is caught
	 * and the flags stay only in the fields.
	 */
	private final void putExtra() {
		try {
			final Intent intent = getActivity().getIntent();
			intent.putExtra("updateFlag", mUpdateFlag);
			intent.putExtra("favoriteFlag", mFavoriteFlag);
		} catch (NullPointerException e) {
			return;
		}
	}
	
	@Override
	protected boolean callViewerOnViewer(APIContents nextContents) {

		// Stores the next contents with changeFlag in the Intent and pops this fragment; returns
		// false if there is no activity.
		try {
			FragmentActivity activity = getActivity();

			Intent i = activity.getIntent();
	        i.putExtra("changeFlag", true);
			i.putExtra("APIContents", nextContents);
			
			activity.getSupportFragmentManager().popBackStack();
			
			return true;
		} catch (NullPointerException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	boolean shouldOverrideUrl(WebView view, String url,
			ArrayList<String> urlSplit) {

		// Expects at least four parts, read as scheme, event and action by index 1 to 3.
		String scheme = urlSplit.get(1);
		String event = urlSplit.get(2);
		String action = urlSplit.get(3);
		
		if(scheme.equals("native")) {	
			
			if(event.equals("minichiraopen")) {					
				
				final CallingModalActivity activity = ((CallingModalActivity)getActivity());
				final FragmentManager fragmentManager = activity.getSupportFragmentManager();
				
				// Acts as a toggle: when AndroidUtil.checkBackStackEntry reports a "minichira"
				// entry it is popped, otherwise the timeline modal for the shop ID in action is
				// opened.
				if(AndroidUtil.checkBackStackEntry(fragmentManager, "minichira")) {
					fragmentManager.popBackStack();
				} else {
					String urlMiniChira = String.format(
						"https://www.shufoo.net/t/miniwv/posts/shop/%s/pelriza/alliance", action);
					
					activity
						.callModalFragment(urlMiniChira, "タイムライン", true, "minichira");					
				}
				return true;
				
			} else if(event.equals("addressopen")) {
				//地図　地図アプリを起動
				String latLng[] = action.split(",");// 緯度,経度
				// Action "35.0,139.0" becomes "geo:35.0,139.0?q=35.0,139.0&z=17"; fewer than two
				// parts returns false, leaving the link unhandled here.
				if ( latLng.length < 2 ) {
					return false;
				}
				url = "geo:%s,%s?q=%s,%s&z=17";
				url = String.format(url,latLng[0],latLng[1],latLng[0],latLng[1]);
				openBrowser(url);
				return true;
			}
		}
		// Any other scheme or event is left to the caller.
		return false;
	}
	
	@Override
	boolean willJsAlert(WebView view, String url, String message,
			JsResult result) {
		return false;
	}

	@Override
	void willPageFinished(WebView view, String url) {
		
	}

	@Override
	void willPageStarted(WebView view, String url, Bitmap favicon) {
		
	}

	@Override
	void willReceivedTitle(WebView view, String title) {
		
	}

	@Override
	protected void loadDefaultURL() {
		
	}

	@Override
	protected void loadJSTrack() {
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
}
