/*
 * Shows the "my page" screen: a header with a notice button above a web view whose top page
 * depends on whether the user is logged in. Creating the view loads that page and starts two
 * requests, one for the number of today's flyers near the user's area and one for the point
 * balance. Each of their callbacks stores its value and reloads the page through showPoint with
 * point, flyer count and stamp flags as query parameters. Once the activity's page number is 0,
 * startMyPageActivity records an access, reads the push arguments and fetches the notice list.
 * That list opens a dialog either on a tap (mAutoInfoFlg false) or automatically, and then only
 * when its newest notice differs from the one saved in preferences.
 */
package jp.pelriza.ecnavixshufoo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import jp.pelriza.ecnavixshufoo.api.APIAccess;
import jp.pelriza.ecnavixshufoo.api.APIChirashiPostJSON;
import jp.pelriza.ecnavixshufoo.api.APIOshiraseList;
import jp.pelriza.ecnavixshufoo.api.APIPointBalance;
import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.dao.PushDeliveryTimeDao;
import jp.pelriza.ecnavixshufoo.entities.MyArea;
import jp.pelriza.ecnavixshufoo.entities.Oshirase;
import jp.pelriza.ecnavixshufoo.interstitial.InterstitialLogic;
import jp.pelriza.ecnavixshufoo.logic.DialogLogic;
import jp.pelriza.ecnavixshufoo.logic.LoginStatus;
import jp.pelriza.ecnavixshufoo.logic.MyAreaLogic;
import jp.pelriza.ecnavixshufoo.util.AndroidUtil;
import jp.pelriza.ecnavixshufoo.util.Common;
import jp.pelriza.ecnavixshufoo.util.LastDateUtil;
import jp.pelriza.ecnavixshufoo.util.Logger;
import jp.pelriza.ecnavixshufoo.util.StringUtils;

/** 「マイページ」の Fragment。 */
public class MyPageFragment extends ShufooBaseWebFragment
		implements View.OnClickListener, APIOshiraseList.APIOshiraseListHolder,
		APIPointBalance.APIPointBalanceHolder, APIChirashiPostJSON.APIChirashiPostHolder {

	/** 自動おしらせ表示フラグ */
  private boolean mAutoInfoFlg;

	/** このFragmentのcontext。 */
	private Context mContext;

	/** 表示対象のView */
	private View mView;
	/** Tポイント表示領域 */
	private TextView mTpointUp;
	/** ヘッダバー */
	private LinearLayout mHeader;
	/** 表示モード（Push通知等）　空文字 は通常モード */
	private String mPushType;
	/** iNotification Push スキーム名 */
	private String mPushSchemeName;
	/** Pushメッセージ等経由からのオン・オフ */
	private boolean mIsScheme;
	/** 端末画面サイズ情報 */
	private DisplayMetrics mMetrics;
	/** WebView */
	private WebView mMyWebView;
	/** ScrollView */
	private ScrollView mScrollView;
	/** お知らせを表示するためのダイアログ */
	private FreeWebDialogActivity mDialog;
	/** 各種情報の保持 */
	private SharedPreferences mSp;

	/** スレッド及びハンドラー */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/** ViewをFragmentに出現を待つためのスレッド */
	private Thread mThreadViewPagerCheck;
	
	/**
	 * Starts in automatic mode, so the notice fetch made when the page first opens shows a dialog
	 * only for a notice not yet stored.
	 */
	public MyPageFragment() {
		mAutoInfoFlg = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Only page number 0 builds a view; for any other page nothing is inflated and none of the
		// loading below starts.
		if ( ((BaseFragmentActivity)this.getActivity()).getPageNumber() != 0 ) {
			// 一定条件下で、表示不要。
			return null;
		}
		// attachToRoot is false because the container attaches the returned view itself.
		mView = inflater.inflate(R.layout.tab_mypage_fragment_view, container, false);
		// 各種情報の保持var.
		mSp = PreferenceManager.getDefaultSharedPreferences(this.getActivity());

		// ヘッダーの設定.
		mHeader = (LinearLayout) mView.findViewById(R.id.titleBarForMyPage);

		// The header shows the logo and the notice button and hides the back button and title;
		// taps on the notice button reach onClick.
		mHeader.setVisibility(View.VISIBLE);
		mHeader.findViewById(R.id.titleBarBackButton).setVisibility(View.GONE);
		mHeader.findViewById(R.id.titleBarTitle).setVisibility(View.GONE);
		mHeader.findViewById(R.id.titleBarLogo).setVisibility(View.VISIBLE);
		mHeader.findViewById(R.id.titleBarOshirase).setVisibility(View.VISIBLE);
		mHeader.findViewById(R.id.titleBarOshirase).setOnClickListener(this);

		// webviewの設定.
		this.setupWebView(mView, R.id.MyWebViewFrame);

		// Starts the page load and both API requests; their callbacks later reload the page with
		// the values they bring back.
		this.loadDefaultURL();

		// The page number was 0 a moment ago, so this normally goes straight to
		// startMyPageActivity instead of starting the polling thread.
		this.checkViewPagerAttach();

		// 返却.
		return mView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The URL depends on the login state at call time, and the load is posted through
	 * runOnUiThread because a WebView must be touched on the UI thread.
	 */
	@Override
	protected void loadDefaultURL() {
		// HTMLをロードする.
		this.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// 表示するURLを決める.
				String urlString = LoginStatus.getInstance().hasDone(getActivity())
						? "https://www.flyer-portal.example/t/allianceapp/partner/static_files_v2/top/top_android.html"
						: "https://www.flyer-portal.example/t/allianceapp/partner/static_files_v2/top/topUnlogin_android.html";
				webView.loadUrl(urlString);
			}
		});
        // チラシ取得
        this.startAPIChirashiPostJSON();
        // ポイント残高を取得する.
        this.startAPIPointBalance();
	}

	/**
	 * Viewを入れるFragmentがアタッチされたかをチェックする.<br>
	 * ViewPagerありのViewの作成時に使う。
	 */
	private void checkViewPagerAttach() {

		final BaseFragmentActivity activity = (BaseFragmentActivity)this.getActivity();

		// Viewが入るFragmentが未出現か？の判定をするスレッド.
		if ( activity.getPageNumber() != 0 ) {
			// Fragmentの準備出来たかの確認をするスレッドを作る
			mThreadViewPagerCheck = new Thread(new Runnable() {
				public void run() {
					// 準備出来たか在席様子見.
					while( mThreadViewPagerCheck != null ) {
						if ( activity.getPageNumber() == 0 ) {
							break;
						}
						Common.trySleep(100);
					}
					if ( mThreadViewPagerCheck == null ) {
						return;
					}
					// 準備完了
					mHandler.post(new Runnable() {
						public void run() {
							mThreadViewPagerCheck = null;
							startMyPageActivity();
						}
					});
				}
			});
			mThreadViewPagerCheck.start();
		}
		else {
			this.startMyPageActivity();
		}
	}

	/**
	 * Returns when the fragment is detached, since every later step uses the activity.
	 */
	private void startMyPageActivity() {

		if ( this.getActivity() == null ) {
			return;
		}

        // アクセスAPI呼出し.
        new APIAccess(this.getActivity(), "top");

        // 画面作成.

		mPushType = this.getArguments().getString("key_push_type_", "");
		// The defaults mean a fragment created without these argument keys runs in normal mode:
		// empty push type, empty scheme name and no scheme.
		mPushSchemeName = this.getArguments().getString("key_info_scheme_name_", "");
		mIsScheme = this.getArguments().getBoolean("scheme", false);
		mMetrics = new DisplayMetrics();
		this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
		// The login state is read once here and used only to choose the analytics labels below.
		boolean isLogin = this.checkLoginStatus();
        // 「おしらせ」を表示する.
    	this.startAPIOshirase();

    	// google analytics
		if ( isLogin ) {
			AnalyticsWebInterface.sendScreenView(this.getActivity(), "ログイン済み");
			AnalyticsWebInterface.sendLoginStatus(this.getContext(), "ログイン済み");
		}
		else {
			AnalyticsWebInterface.sendScreenView(this.getActivity(), "未ログイン");
			AnalyticsWebInterface.sendLoginStatus(this.getContext(), "未ログイン");
		}
	}

	/**
	 * Returns exactly what LoginStatus.hasDone reports for the current activity.
	 */
	private boolean checkLoginStatus() {
		LoginStatus loginStatus = LoginStatus.getInstance();
		if ( loginStatus.hasDone(this.getActivity()) ) {
			return true;
		}
		return false;
	}

	/**
	 * ECNAVI残高取得呼出し.
	 */
	private void startAPIPointBalance() {
		// ポイント残高取得.
		new APIPointBalance(this
				, LoginStatus.getInstance().getCoid(this.getActivity())
				, this.getActivity()
				);
	}

	/**
	 * Decides the shown point value. An exception gives "--". An empty point with an empty limit
	 * means the account isn't linked, so the user is logged out, the server delivery time is
	 * updated and "--" is shown. An empty point with a limit is a failed fetch and also gives
	 * "--". Otherwise the point is stored. Every branch ends in showPoint.
	 */
	@Override
	public void endAPIPoint(
			Exception ex
			, String point
			, String pointLimit
			, String status
	) {
		// A callback can arrive after the fragment has detached; the steps below need the
		// activity.
		if ( this.getActivity() == null ) {
			return;
		}

		if ( ex == null ) {
			if (TextUtils.isEmpty(point)) {
				if ( TextUtils.isEmpty(pointLimit)) {
					Logger.debug("PELRIZA-Point未連携");
					// 未登録: ログアウト状態にする.
					LoginStatus.getInstance().logout(getActivity());
					// サーバーの通知時刻を更新する.
					new PushDeliveryTimeDao() {
						@Override
						protected void endRead(Exception ex) {
						}
					}.updateServerDeliveryTime(getActivity());
				}
				else {
					Logger.debug("PELRIZA-Point残高取得失敗");
				}
				LoginStatus.getInstance().setPoint("--");
				this.showPoint();
			}
			else {
				Logger.debug("PELRIZA-Point正常取得");
				LoginStatus.getInstance().setPoint(point);
				this.showPoint();
			}
		}
		else {
			LoginStatus.getInstance().setPoint("--");
			this.showPoint();
		}
	}

	/** ポイント表示 */
	private void showPoint() {

		// ポイント表示
		String point = LoginStatus.getInstance().getPoint();
		// The same login check as in loadDefaultURL, so after a logout in endAPIPoint the reload
		// switches to the logged-out page.
		String urlString = LoginStatus.getInstance().hasDone(getActivity())
				? "https://www.flyer-portal.example/t/allianceapp/partner/static_files_v2/top/top_android.html"
				: "https://www.flyer-portal.example/t/allianceapp/partner/static_files_v2/top/topUnlogin_android.html";

		// スタンプ遍歴.
		final Calendar calendar = LastDateUtil.getAmPmCalendar(Calendar.getInstance());
		
		// 当日分のスタンプ取得済みか
		final int stamp06 = mSp.getString("key_stamp_06_", "2016/01/01").contains(LastDateUtil.toDateString(calendar))?1:0;
		// A stamp counts as collected when the stored string for its key contains the date string
		// of the AM/PM-adjusted calendar. A missing key falls back to a fixed old date, which
		// yields 0.
		final int stamp20 = mSp.getString("key_stamp_20_", "2016/01/01").contains(LastDateUtil.toDateString(calendar))?1:0;
		
		// url変換並びに表示(マイページ).
		this.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// replaceFirst cuts everything from the first "?", so repeated reloads never stack
				// parameters. Example: point "120", 3 flyers, stamp_06 collected and stamp_20 not
				// give "...top_android.html?point=120&chirashi=3&stamp_06=1&stamp_20=0".
				webView.loadUrl(urlString.replaceFirst("\\?.*", "")+"?point="+point
						+ "&chirashi=" + mShowChirashi + "&stamp_06=" + stamp06 + "&stamp_20=" + stamp20
				);
			}
		});
	}

    /** チラシ看板表示 */
    private int mShowChirashi = 0;

    private final int POINT_0 = 0, POINT_9 = 9, POINT_10 = 10, POINT_19 = 19, POINT_20 = 20, POINT_29 = 29,
            POINT_30 = 30, POINT_39 = 39, POINT_40 = 40, POINT_49 = 49, POINT_50 = 50;

    /**
     * チラシポスト・チラシ取得呼出し.
     */
    private void startAPIChirashiPostJSON() {

        // Any exception while reading the area or starting the request is only printed. Then
        // endAPI is never called for this request, and mShowChirashi keeps its current value, 0 at
        // first.
        try {
            // 位置情報を取得する.
            MyArea myArea = new MyAreaLogic().getMyArea(this.getActivity());
            double lat = myArea.getLat();
            double lng = myArea.getLng();
            // チラシポスト処理を呼び出す.
            new APIChirashiPostJSON(null)
                    .searchGpsToday(
                            this
                            , lat
                            , lng
                            , 0
                            , false
                    );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The flyer and point callbacks can arrive in either order. Each stores its own value before
     * calling showPoint, so the later reload carries both.
     */
    @Override
    public void endAPI(APIChirashiPostJSON chirashiPost) {
        if (this.getActivity() == null) {
            return;
        }

        // A null result counts as no flyers.
        if (chirashiPost != null) {
            mShowChirashi = chirashiPost.getChirashiList().size();
        } else {
            mShowChirashi = 0;
        }
        // 表示
        this.showPoint();
    }

	/**
	 * shufoo! api 「おしらせ」を呼出す.
	 */
	private void startAPIOshirase() {
		// Called both on page start (automatic mode) and from onClick (manual mode); the result
		// arrives in endAPIOshiraseList.
		new APIOshiraseList(this).start();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Kept so onResume can request an ad with this context.
		mContext = context;
	}

	@Override
	public void onStart() {
		super.onStart();

	}
	
	/**
	 * 画面表示時の処理.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// AD Request
		InterstitialLogic logic = InterstitialLogic.getInstance();
		// A new interstitial request is made only while no ad is loaded, so repeated resumes don't
		// request again.
		if (! logic.isAdLoaded()) {
			logic.adRequest(mContext);
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The view is cleaned up and the reference dropped so the fragment no longer holds it once
		// the view is destroyed.
		AndroidUtil.cleanupView(mView);
		mView = null;
	}

	@Override
	public void onClick(View v) {
		// Logs the tap event, then clears mAutoInfoFlg before fetching so the callback shows the
		// newest notice even if it matches the stored one.
		if ( v.getId() == R.id.titleBarOshirase ) {
			Bundle bundle = new Bundle();
			bundle.putString("item_id","tap_oshirase");
			bundle.putString("item_name","お知らせ");
			AnalyticsWebInterface.sendLogEvent(getActivity(),"action_click",bundle);
            mAutoInfoFlg = false;
			this.startAPIOshirase();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 要求を分ける
		if ( requestCode == Constants.REQUEST_CODE_LOGIN ) {
			// 戻りが無い時は何もしない			
			if (resultCode == this.getActivity().RESULT_CANCELED ) {
				return;
			}
			// 戻りあり. 
			// ログイン ログアウト.
			LoginStatus instance = LoginStatus.getInstance();
			// An error status shows the LoginStatus message in a dialog with a close button. A
			// successful login sends analytics and refreshes the balance, whose callback reloads
			// the page with the logged-in URL. A finished logout does nothing here.
			if ( LoginStatus.ERROR == instance.getStatus() ) {
				// エラー
				AlertDialog dialog = 
					new AlertDialog.Builder(this.getActivity())
						.setMessage(instance.getMessage())
						.setNegativeButton(R.string.button_name_close, null)
						.create();
				dialog.show();
			} else {
                if ( instance.hasDone(getActivity())) {
                    // google analytics
                    AnalyticsWebInterface.sendScreenView(this.getActivity(), "ログイン済み");
                    AnalyticsWebInterface.sendLoginStatus(this.getContext(), "ログイン済み");

                    // マイページの表示を更新する.
                    this.startAPIPointBalance();
                }
			}
		}
	}

	@Override
	public void endAPIOshiraseList(APIOshiraseList event, ArrayList<Oshirase> oshiraseList, String body, Exception ex) {
		
		// Fragmentが画面から切れている場合の処理　
		if ( this.getActivity() == null || this.getActivity().isFinishing() ) {
			return;
		}
		// すでに表示中の場合は、重複表示しないFragment.
		if ( mDialog == null || mDialog.isShowing() == false ) {
			// 定常処理
			// HTMLが返ってきた場合は開かない.
			if ( oshiraseList != null && oshiraseList.size() != 0 ) {
				// A body containing this doctype means an HTML page came back instead of a notice
				// list, so no dialog opens.
				if (StringUtils.isNotEmpty(body) && body.indexOf("<!doctype html>") != -1) {
					return;
				}

				// Manual branch: the flag goes back to automatic, the first notice is shown and
				// its start time and URL are stored as the last one seen.
				if(!mAutoInfoFlg) {
					mAutoInfoFlg = true;
					// オプションダイアログ独自生成する場合.
					mDialog = new FreeWebDialogActivity(this.getActivity(), oshiraseList.get(0).getContentUrl());
					mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
						}
					});
					Logger.debug("Info_Show");
					mDialog.show();
					DialogLogic.addReference(mDialog);
					// Must stay the same pattern as the parse in the automatic branch, or stored
					// times stop matching.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPANESE);
					String startTime = sdf.format(oshiraseList.get(0).getStartTime());
					mSp.edit().putString("key_startTime_", startTime).commit();
					mSp.edit().putString("key_contentUrl_", oshiraseList.get(0).getContentUrl()).commit();
				}else{
					Logger.debug("Info_Auto");
                    mAutoInfoFlg = true;
					// Automatic branch: a notice counts as already seen only when both stored
					// values exist and equal the first notice's start time and content URL. A
					// change in either, or a missing stored value, opens the dialog.
					String startTime = mSp.getString("key_startTime_", null);
					String contentUrl =  mSp.getString("key_contentUrl_", null);
					boolean isNew = true;
					if(startTime != null && contentUrl != null){
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPANESE);
						try {
							if(sdf.parse(startTime).equals(oshiraseList.get(0).getStartTime())&&
									contentUrl.equals(oshiraseList.get(0).getContentUrl())){
								isNew = false;
							}
						} catch (ParseException e) {
							e.printStackTrace();
							// An unparsable stored time counts as new, so the dialog opens and
							// stores the time again in the form read here.
							isNew = true;
						}
					}
					// When nothing is new, no dialog opens and the stored values stay as they are.
					if(!isNew)
						return;
					// オプションダイアログ独自生成する場合.
					mDialog = new FreeWebDialogActivity(this.getActivity(), oshiraseList.get(0).getContentUrl());
					mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
						}
					});
					Logger.debug("Info_Show");
					mDialog.show();
					DialogLogic.addReference(mDialog);
					// Stores the newly shown notice so the next automatic fetch treats it as seen.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPANESE);
					String startTime_new = sdf.format(oshiraseList.get(0).getStartTime());
					mSp.edit().putString("key_startTime_", startTime_new).commit();
					mSp.edit().putString("key_contentUrl_", oshiraseList.get(0).getContentUrl()).commit();
				}
			}
		}
	}

  /**
   * Page-event hooks of the base web fragment; this screen reacts to none of them.
   */
  @Override
  void willReceivedTitle(WebView view, String title) {

  }

  @Override
  void willPageStarted(WebView view, String url, Bitmap favicon) {

  }

  @Override
  void willPageFinished(WebView view, String url) {

  }

  /**
   * Returns false for every URL, whatever the exception list holds.
   */
  @Override
  boolean shouldOverrideUrl(WebView view, String url, ArrayList<String> exceptionUrls) {
    return false;
  }

  /**
   * Returns false for every JavaScript alert.
   */
  @Override
  boolean willJsAlert(WebView view, String url, String message, JsResult result) {
    return false;
  }

  /**
   * No JavaScript tracking is loaded for this page.
   */
  @Override
  protected void loadJSTrack() {

  }
}
