package jp.pelriza.ecnavixshufoo.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import jp.pelriza.ecnavixshufoo.AnalyticsWebInterface;
import jp.pelriza.ecnavixshufoo.ChirashiViewHolder;
import jp.pelriza.ecnavixshufoo.R;
import jp.pelriza.ecnavixshufoo.ShopInfoWebFragment;
import jp.pelriza.ecnavixshufoo.ShufooBaseActivity;
import jp.pelriza.ecnavixshufoo.api.APIContents;
import jp.pelriza.ecnavixshufoo.api.APILog;
import jp.pelriza.ecnavixshufoo.api.APIPointRegister;
import jp.pelriza.ecnavixshufoo.api.APIShop;
import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.dao.FavoriteDao;
import jp.pelriza.ecnavixshufoo.dao.HistoryDao;
import jp.pelriza.ecnavixshufoo.dao.ShufooDBAccessor;
import jp.pelriza.ecnavixshufoo.entities.Chirashi;
import jp.pelriza.ecnavixshufoo.entities.MyArea;
import jp.pelriza.ecnavixshufoo.logic.LoginStatus;
import jp.pelriza.ecnavixshufoo.logic.MyAreaLogic;
import jp.pelriza.ecnavixshufoo.util.ActivityResumeChecker;
import jp.pelriza.ecnavixshufoo.util.AndroidUtil;
import jp.pelriza.ecnavixshufoo.util.Common;
import jp.pelriza.ecnavixshufoo.util.LastDateUtil;
import jp.pelriza.ecnavixshufoo.util.Logger;

import jp.pelriza.ecnavixshufoo.logic.ThumbLoader;
import lib.asp.shufoo.net.viewer.ChirashiContainerView;
import lib.asp.shufoo.net.viewer.OnSelectedListener;
import lib.asp.shufoo.net.viewer.SameShopBaseView;
import lib.asp.shufoo.net.viewer.SameShopOthersVerticalView;
import lib.asp.shufoo.net.viewer.SameShopOthersView;
import lib.asp.shufoo.net.viewer.iviewer.IChirashiOfViewer;

/**
 * Implements the listener interfaces of the container view, the same-shop strips, the thumbnail
 * loader, the favourite DAO and the point API, so all of their callbacks arrive on this activity.
 */
@SuppressWarnings("deprecation")
public class ViewerActivity extends ShufooBaseActivity implements View.OnClickListener, OnSelectedListener,
		ChirashiViewHolder, DialogInterface.OnDismissListener, FavoriteDao.FavoriteHolder,
		ThumbLoader.ThumbLoaderInterface, SameShopOthersVerticalView.VirticalViewHolder,
		APIPointRegister.APIPointRegisterHolder, ChirashiContainerView.OnChirashiOperationListener,
		ChirashiContainerView.OnDidEndDownloadListener, ChirashiContainerView.OnChirashiBoundaryListener {
	private static final String TAG = "ViewerActivity";
	private final ViewerActivity self = this;

	/** キー（移動時） */
	public static final String KEY_POINT_CHANCE_TARGET = "key_t_chance_target_";

	public static final String API_CONTENTS_KEY = "APIContents";

	/** キー（shopinfoから来た時） **/
	public static final String KEY_FROM_SHOPINFO = "key_from_shopinfo_";

	/**
	 * Matches a host that equals the domain in the pattern or ends with "." followed by it;
	 * addMyareaParameter checks link hosts against it before adding location.
	 */
	private static final String LINK_XML_DOMAIN_PATTERN = "^(.+\\.)?shufoo\\.net$";
	/**
	 * A link's query must contain this text, in addition to the host match, for coordinates to be
	 * appended.
	 */
	private static final String LINK_XML_QUERY_PATTERN = "shf_myarea=on";


	/** リムを自動で非表示にするまでの時間(ms) */
	private static final int DISMISS_TIME = 4000;
	/** チラシ切り替え禁止時間 */
	private static final int CHANGE_WAIT = 500;
	// チラシ切り替えに必要な縦方向の最小移動量(dp)
	private static final float DISPLACEMENT_MIN_NUM = 52f;

	/** チラシのページ数を表す値 */
	private int TOTAL_PAGE_NUMBER_ONE = 1;
	private int TOTAL_PAGE_NUMBER_TWO = 2;

	/**
	 * Filled in onCreate and again on configuration change; its pixel width and height size every
	 * ChirashiContainerView.
	 */
	private DisplayMetrics mDisplayMetrics = new DisplayMetrics();

	/** 画面初期化済みか */
	private boolean mInit = false;

	/** 最初のページの読み込みが終わっているか */
	private boolean mFirstPageLoaded;

	/** 2番目の指をタッチしたか */
	private boolean mPointer2Down;

	/** ページ・チラシ切り替え中か */
	private boolean mChanging;

	/** 閲覧ログ送信済みか */
	private boolean mLogSent;

	/** 切り替え可能なチラシがあるかを判定するフラグ */
	private boolean mTransitionableChirashiFlag = false;

	/** チラシ切り替え時アニメーション中か(true->アニメーション実行中,false->実行中でない) */
	private boolean mAnimatingFlag = false;

	/**
	 * A new Timer and task are created on each setFadeoutTimer call, because a cancelled
	 * java.util.Timer cannot schedule again.
	 */
	private TimerTask mDismissTask;
	private Timer mDismissTimer;

	/**
	 * Result sent to the caller; finish builds the default back result only when this is still
	 * null.
	 */
	private Intent mResultIntent;
	private AlertDialog mAlert;

	/**
	 * Whether the header, footer and same-shop strip are visible; single taps toggle it and most
	 * actions show the rim before proceeding.
	 */
	private boolean mRimShowing = false;

	private RelativeLayout mView;

	private LinearLayout mHeaderLayout;
	private LinearLayout mChirashiFooter;
	private ImageView mHShopInfo;
	private ImageView mFFavButton;
	private ImageView mHCloseButton;
	private ImageView mFBackButton;
	private ImageView mFOmoteUraButton;// one or two page omote or ura
	private ImageView mFPrevButton;// goto leftPage
	private TextView mFTextView;// pagenumbers
	private ImageView mFNextButton;// goto rightPage
	// layout
	private LinearLayout mFLayoutType1;// omote or ura
	private RelativeLayout mFLayoutType2;// prev next pagenumbers
	private int mSearchType;

	private RelativeLayout mPreparationLayout;
	private TextView mPreparationChirashiTitle;
	private ImageView mPreparationChirashiThumb;

	private TextView mTvChirashiTitle;
	private String mChirashiShopName;
	private String mChirashiTitle;
	private Calendar mNowCal;
	/**
	 * Set before fetching a neighbour chosen by vertical swipe; contentsDidLoad then takes
	 * mCurrentPos from the loaded content, and the retry dialog's close button uses it to restore
	 * the container.
	 */
	private boolean mVerticalMove;
	private RelativeLayout mProgressLayout;
	private APIContents mContents;
	private ChirashiContainerView mChirashiContainerView;
	/**
	 * May be null when the caller passed no list; then mChirashiListSize stays 0 and both
	 * neighbour lookups return -1, so the list is never read.
	 */
	private ArrayList<Chirashi> mChirashiListFromChirashi;

	/**
	 * List index of the chirashi being switched to, captured when the closing animation starts and
	 * read when it ends.
	 */
	private int mDestinationPos;

	private StringBuilder mPrevTitleText;
	private StringBuilder mNextTitleText;
	private String mPreviousChirashiTitle;
	private String mPreviousChirashiShopName;
	private String mNextChirashiTitle;
	private String mNextChirashiShopName;
	private Bitmap mPrevThumbBitmap;
	private Bitmap mNextThumbBitmap;
	private int mChirashiListSize = 0;
	/**
	 * Index of the shown chirashi within mChirashiListFromChirashi, returned to the caller under
	 * KEY_CURRENT_POSITION; stays -1 without a list.
	 */
	private int mCurrentPos = -1;// listView内の表示チラシ用

	private SameShopOthersVerticalView mSameShopOthersVerticalView;

	// 表示中のページ
	private int mCurrentPage;
	/**
	 * Main-thread handler: timer callbacks and worker-thread results are posted here because views
	 * may only be changed on the main thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	// finishの二重実行防止
	private boolean mIsFinishing = false;
	/**
	 * Favourite state of the current shop and whether it changed, both returned in every result
	 * intent.
	 */
	private boolean mFavoriteFlag;

	private boolean mUpdateFlag;

	// shopOthersView初期化済みか
	private boolean mInitH;
	private boolean mInitV;
	/**
	 * Whether the chirashi opens to the right; it reverses the meaning of the left and right
	 * controls in moveLeft, moveRight and the front/back toggle.
	 */
	private boolean mSpreadRight;
	private SharedPreferences mSp;
	/**
	 * Largest width reported by the vertical strip; it only grows and is reserved as the footer's
	 * right margin in landscape.
	 */
	private int mShopOthersWidth = 0;

	/**
	 * Posted CHANGE_WAIT ms after a page or content change to allow the next change.
	 */
	private Runnable mRefreshRunnable = new Runnable() {
		@Override
		public void run() {
			mChanging = false;
		}
	};
	// チラシタイトルを表示を切り詰める為の変数
	private int mHeaderWidthSize = -1;
	private boolean mFavShop;
	
	/**
	 * A shop id is kept in at most one of the two sets, since every update removes it from the
	 * other; insertion order is preserved and both sets go back to the caller.
	 */
	private LinkedHashSet<String> mAddFavs = new LinkedHashSet<String>();
	private LinkedHashSet<String> mDelFavs = new LinkedHashSet<String>();
	
	private boolean mFavSent = false;
	
	private int mPointChanceCd = 0;



	/**
	 * Reads the intent, builds page 0 and records the history entry; rim views are looked up later
	 * in displayInit, which also needs mSameShopOthersVerticalView assigned at the end here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mCurrentPage = 0;

		APIContents contents = init();

		if (mChirashiListFromChirashi != null) {
			mChirashiListSize = mChirashiListFromChirashi.size();
			// The chirashi's own index from the loaded content positions it within the passed
			// list.
			mCurrentPos = mContents.chirashi_.chirashiIndex_;
		}
		// Window features must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.viewer);
		checkNoService();

		System.gc();

		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		// Hardware acceleration is requested only on API 11 and above, where the flag exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		// Builds the container for page 0 with the metrics just read, before any rim view is set
		// up.
		setChirashiLayoutView(0);
		mView = (RelativeLayout)findViewById(R.id.viewerRoot);
		
		// アクセス履歴
		if (contents != null) {
			saveHistory(contents);
		}

		mProgressLayout = (RelativeLayout) findViewById(R.id.progressLayout);

		// An empty listener consumes taps so that views underneath the progress overlay receive no
		// input while content loads.
		mProgressLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 画面タッチ禁止にする。
			}
		});
		mSameShopOthersVerticalView = (SameShopOthersVerticalView)this.findViewById(R.id.sameshopOthersVerticalView);
		mSp = PreferenceManager.getDefaultSharedPreferences(self);
	}
	 
	/**
	 * Stores the search type, contents and list from the intent and returns the contents so
	 * onCreate can save history for them.
	 */
	@SuppressWarnings("unchecked")
	private APIContents init() {
		final Intent intent = getIntent();
		mSearchType = intent.getIntExtra(Constants.KEY_SEARCH_TYPE, 0);
		mContents = (APIContents) intent.getSerializableExtra(ViewerActivity.API_CONTENTS_KEY);
		mChirashiListFromChirashi = (ArrayList<Chirashi>) intent.getSerializableExtra(Constants.KEY_CHIRASHI_LIST);
		
		mPointChanceCd = intent.getIntExtra(KEY_POINT_CHANCE_TARGET, 0);
		// 移動時のキーを「消去」
		intent.putExtra(KEY_POINT_CHANCE_TARGET, 0);

		return mContents;
	}

	/**
	 * When the no-service flag is set, shows an error dialog whose only button finishes the
	 * viewer.
	 */
	private void checkNoService() {
		if (AndroidUtil.getNoServiceFlag(this)) {
			mAlert = new AlertDialog.Builder(self).setTitle(getString(R.string.error_data)).setPositiveButton(
					getString(R.string.dialog_positive_label), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					}).create();
			mAlert.show();
			return;
		}
	}

	/**
	 * Configures the footer for the container count and page, reserves room for the landscape
	 * strip, restarts the auto-hide timer and records the page. The header, footer and strip are
	 * brought to front in that order, so the strip ends up on top.
	 */
	private void setControlStates(APIContents contents, Activity activity, int page) {

		mSameShopOthersVerticalView.setOnLayoutCallback(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
		        LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		LinearLayout footerLayout = (LinearLayout) findViewById(R.id.viewerFooter);

		// 横向きで同じ店舗の他チラシを表示する場合はその幅だけ空ける
		if (isOrientationLandscape() && mSameShopOthersVerticalView.shouldShow()) {
			// In landscape the footer stops short of the vertical strip by the widest strip width
			// seen, so the two do not overlap.
			lp.setMargins(0, 0, mShopOthersWidth, 0);
		} else {
			lp.setMargins(0, 0, 0, 0);
		}
		footerLayout.setLayoutParams(lp);
		
		footerLayout.bringToFront();
		
		int cons = contents.containers();
		// 1ページのチラシの場合
		if (TOTAL_PAGE_NUMBER_ONE == cons) {
			mFLayoutType1 = (LinearLayout) findViewById(R.id.viewerFooterLayoutType1);
			mFLayoutType1.setVisibility(View.INVISIBLE);
			mFLayoutType2 = (RelativeLayout) findViewById(R.id.viewerFooterLayoutType2);
			mFLayoutType2.setVisibility(View.GONE);
			// 2ページの場合
		} else if (TOTAL_PAGE_NUMBER_TWO == cons) {
			mFLayoutType1 = (LinearLayout) findViewById(R.id.viewerFooterLayoutType1);
			mFLayoutType1.setVisibility(View.VISIBLE);
			mFLayoutType2 = (RelativeLayout) findViewById(R.id.viewerFooterLayoutType2);
			mFLayoutType2.setVisibility(View.GONE);
			// 表面裏面ページ
			mFOmoteUraButton = (ImageView) findViewById(R.id.footerOmoteUraButton);
			// Page 0 shows the front-side image and any other page the back-side image.
			if (page == 0) {
				mFOmoteUraButton.setImageResource(R.drawable.chirashi_book_mekuri_omote_selector);
			} else {
				mFOmoteUraButton.setImageResource(R.drawable.chirashi_book_mekuri_ura_selector);
			}
			// 広がり方(右開き・左開き)を反映
			mSpreadRight = contents.getOpSpreadIsRight();
			// 2ページチラシのnextPrev
			mFOmoteUraButton.setOnClickListener(this);
		} else {
			mFLayoutType1 = (LinearLayout) findViewById(R.id.viewerFooterLayoutType1);
			mFLayoutType1.setVisibility(View.GONE);
			mFLayoutType2 = (RelativeLayout) findViewById(R.id.viewerFooterLayoutType2);
			mFLayoutType2.setVisibility(View.VISIBLE);
			mFPrevButton = (ImageView) findViewById(R.id.footerPrevButton);
			mFTextView = (TextView) findViewById(R.id.footerTextView);
			// The counter is one-based; for five containers on page index 2 it reads "3 / 5".
			mFTextView.setText(String.format("%d / %d", page + 1, cons));
			mFNextButton = (ImageView) findViewById(R.id.footerNextButton);
			// The assignment inside the condition stores the spread direction and branches on it;
			// for right-opening chirashi the arrow images are swapped so the left button advances.
			if (mSpreadRight = contents.getOpSpreadIsRight()) {
				// 広がり方(右開き・左開き)を反映
				mFPrevButton.setImageResource(R.drawable.chirashi_book_next_left_selector);
				mFNextButton.setImageResource(R.drawable.chirashi_book_prev_right_selector);
			} else {
				mFNextButton.setImageResource(R.drawable.chirashi_book_next_selector);
				mFPrevButton.setImageResource(R.drawable.chirashi_book_prev_selector);
			}
			// 広がり方(右開き・左開き)を反映
			if (contents.canChangeContainerLeft(page)) {
				if (mSpreadRight) {
					mFPrevButton.setImageResource(R.drawable.chirashi_book_next_left_on_selector);
				} else {
					mFPrevButton.setImageResource(R.drawable.chirashi_book_prev_on_selector);
				}
				mFPrevButton.setOnClickListener(this);
				mFPrevButton.setClickable(true);
			} else {
				if (mSpreadRight) {
					mFPrevButton.setImageResource(R.drawable.chirashi_book_next_left_selector);
				} else {
					mFPrevButton.setImageResource(R.drawable.chirashi_book_prev_selector);
				}
				mFPrevButton.setOnClickListener(null);
				mFPrevButton.setClickable(false);
			}
			if (contents.canChangeContainerRight(page)) {
				if (mSpreadRight) {
					// 広がり方(右開き・左開き)を反映
					mFNextButton.setImageResource(R.drawable.chirashi_book_prev_right_on_selector);
				} else {
					mFNextButton.setImageResource(R.drawable.chirashi_book_next_on_selector);
				}
				mFNextButton.setOnClickListener(this);
				mFNextButton.setClickable(true);
			} else {
				if (mSpreadRight) {
					// 広がり方(右開き・左開き)を反映
					mFNextButton.setImageResource(R.drawable.chirashi_book_prev_right_selector);
				} else {
					mFNextButton.setImageResource(R.drawable.chirashi_book_next_selector);
				}
				mFNextButton.setOnClickListener(null);
				mFNextButton.setClickable(false);
			}
		}

		// Kept in sync here as well as in setChirashiLayoutView, because the footer buttons and
		// boundary callbacks read mCurrentPage.
		this.mCurrentPage = page;
		
		setFadeoutTimer();
		
		mHeaderLayout.bringToFront();
		// fotter表示
		mChirashiFooter.bringToFront();
		LinearLayout othersViewLayout = (LinearLayout) findViewById(R.id.chirashiOthersViewLayout);
		othersViewLayout.bringToFront();
	}

	/**
	 * チラシタイトル設定
	 */
	private void chirashiTitleConstruction() {
		mChirashiShopName = this.mContents.chirashi_.shopName_;
		mChirashiTitle = this.mContents.chirashi_.title_;
		int titleSize = 18;
		// 縦向きでタイトルが表示幅を超える場合は短くする
		if (!isOrientationLandscape()) {
			String titleStr = Common.getShortText(mChirashiTitle, 18);
			if (chirashiTitleLengthAdjustment(titleStr)) {
				titleSize = 16;
			}
		}
		// 表示する文字列(店舗名 + 改行 + タイトル)
		StringBuilder buff = new StringBuilder();
		buff.append(Common.getShortText(mChirashiShopName, 18, 7)).append(System.getProperty("line.separator"))
				.append(Common.getShortText(mChirashiTitle, titleSize));
		TextView title = (TextView) findViewById(R.id.titleBarTextView);
		title.setText(buff);
	}

	/**
	 * The title is rebuilt on every focus change, not only the first, so it is redone once the
	 * header width is available.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && mInit == false) {
			displayInit();
			mInit = true;
		}
		// titile名設定
		chirashiTitleConstruction();
	}

	/**
	 * Initialises the rim here only when no shop-info fragment is on the back stack and
	 * displayInit has not yet run from focus. Then it sends a screen view and a view event with
	 * the category, shop and content ids of mContents.
	 */
	@Override
	protected void onResume() {
		// Viewerが既に初期化されているか
		if (getSupportFragmentManager().getBackStackEntryCount() == 0 && mInit == false) {
			displayInit();
		}
		super.onResume();
		ActivityResumeChecker.isAliveActivity();
		AnalyticsWebInterface.sendScreenView(self, Constants.PAGE_CHIRASHI);
		Bundle params = new Bundle();
		params.putString(Constants.PARAM_CATECORY_ID, mContents.chirashi_.categoryId_);
		params.putString(Constants.PARAM_SHOP_ID, mContents.chirashi_.shopId_);
		params.putString(Constants.PARAM_CONTENTS_ID, mContents.chirashi_.contentId_);
		AnalyticsWebInterface.sendLogEvent(self, Constants.EVENT_NAME_CHIRASHI_VIEW, params);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Requests garbage collection after teardown; the VM may ignore it.
		System.gc();
	}


	/** 遷移先から戻ってきた時の処理
	@param requestCode リクエストコード
	@param resultCode 結果コード */	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
		super.onActivityResult(requestCode, resultCode, dataIntent);
		
		if(!mRimShowing){
			showRim();
		}
		
		// nullチェック
		if (dataIntent == null) {
			if (this.mContents != null) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						changeContent(mContents);
					}
				}, CHANGE_WAIT);
			}
			return;
		}

		if (dataIntent.getBooleanExtra("DISPLAY_BACK_FLAG", false)) {
			// チラシのお気に入り判定
			Bundle bundle = dataIntent.getExtras();
			mFavoriteFlag = bundle.getBoolean("favoriteFlag");
			mUpdateFlag = bundle.getBoolean("updateFlag");
			// 処理実行
			if (mUpdateFlag) {
				int favBtnDrawableSource;
				String shopId = mContents.chirashi_.shopId_;
				if (mFavoriteFlag) {
					mDelFavs.remove(shopId);
					mAddFavs.add(shopId);					
					mFavShop = true;
					favBtnDrawableSource = R.drawable.s03_chirashi_star_on;
				} else {
					mDelFavs.add(shopId);
					mAddFavs.remove(shopId);					
					mFavShop = false;
					favBtnDrawableSource = R.drawable.s03_chirashi_star;
				}
				mFFavButton.setImageResource(favBtnDrawableSource);
			}

			if (mContents != null) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						changeContent(mContents);
					}
				}, CHANGE_WAIT);
			}
			sendLog();
		} else {
			// 閉じる
			if (dataIntent.getBooleanExtra(Constants.KEY_POP_TO_ROOT, false)) {
				mResultIntent = new Intent();

				if (dataIntent != null) {
					Bundle bundle = dataIntent.getExtras();
					mResultIntent.putExtra(Constants.KEY_SHOP_ID, bundle.getString("shopId"));
					mResultIntent.putExtra("favoriteFlag", bundle.getBoolean("favoriteFlag"));
					mResultIntent.putExtra("updateFlag", bundle.getBoolean("updateFlag"));
				}

				mResultIntent.putExtra(Constants.KEY_POP_TO_ROOT, true);
				
				mResultIntent.putExtra(Constants.KEY_CURRENT_POSITION, mCurrentPos);
				mResultIntent.putExtra("deleted_favs_", mDelFavs);
				mResultIntent.putExtra("added_favs_", mAddFavs);
				mResultIntent.putExtra("showed_id_", mContents.chirashi_.id_);
				setResult(Activity.RESULT_OK, mResultIntent);
				finish();
			} else {

				// If the returned data carries no contents, mContents is unchanged and the same
				// content is reloaded.
				APIContents contents = (APIContents) dataIntent.getSerializableExtra(API_CONTENTS_KEY);
				if (contents != null) {
					this.mContents = contents;
					this.mSearchType = dataIntent.getIntExtra(Constants.KEY_SEARCH_TYPE, this.mSearchType);
				}

				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						changeContent(mContents);
					}
				}, CHANGE_WAIT);
			}
		}
	}

	/**
	 * Looks up the rim views and wires their listeners, reflects the favourite state and shows the
	 * same-shop strip that matches the orientation. It runs again on every configuration change.
	 * It returns before setting the footer and title when mContents is null.
	 */
	private void displayInit() {
		mHeaderLayout = (LinearLayout)findViewById(R.id.viewerHeader);
		mHeaderLayout.bringToFront();
		
		mHShopInfo = (ImageView) findViewById(R.id.titleBarToShopInfo);
	
		mHCloseButton = (ImageView) findViewById(R.id.titleBarCloseButton);
		
		mHCloseButton.setOnClickListener(this);
		
		// フッター２(戻るボタンのバーの土台)
		mChirashiFooter = (LinearLayout) findViewById(R.id.chirashiFooter);
		mChirashiFooter.bringToFront();
		
		// 戻るボタンに対して設定
		mFBackButton = (ImageView) mChirashiFooter.findViewById(R.id.footerBackButton);
		mFBackButton.setOnClickListener(this);
		
		mFBackButton.bringToFront();
		
		// フッター３
		mFFavButton = (ImageView) findViewById(R.id.footerFavButton);
		mFFavButton.bringToFront();
		mFFavButton.setOnClickListener(this);
		
		// お気に入り登録状況
		if (!FavoriteDao.canInsert(mContents.chirashi_.shopId_)) {
			mFFavButton.setImageResource(R.drawable.s03_chirashi_star_on);
		}
		
		// 同じ店舗の他チラシ表示(縦横)
		LinearLayout othersViewLayout = (LinearLayout) findViewById(R.id.chirashiOthersViewLayout);
		othersViewLayout.bringToFront();
		// Both strips are hidden first; in landscape the variable is switched to the vertical
		// strip, so only the strip for the current orientation is refreshed and shown.
		SameShopBaseView view = (SameShopOthersView) findViewById(R.id.sameshopOthersView);
		view.setVisibility(View.GONE);
		
		mSameShopOthersVerticalView.setVisibility(View.GONE);
		boolean init;
		if (isOrientationLandscape()) {
			view = this.mSameShopOthersVerticalView;
			init = this.mInitV;
			// 横向きでは店舗情報ボタンを無効化
			mHShopInfo.setEnabled(false);
			mHShopInfo.setAlpha(0.5f);
			mHShopInfo.setOnClickListener(null);
		} else {
			init = this.mInitH;
			mHShopInfo.setEnabled(true);
			mHShopInfo.setAlpha(1.0f);
			mHShopInfo.setOnClickListener(this);
		}

		refreshSameShopOthersView(view, init, isOrientationLandscape());
		mPreparationLayout = (RelativeLayout) findViewById(R.id.preparationLayout);

		// 下のビューへタッチを通さないためのダミー
		mPreparationLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 画面タッチ禁止にする。
			}
		});

		mPreparationLayout.bringToFront();
		mPreparationChirashiTitle = (TextView) findViewById(R.id.preparationChirashiTitle);
		mPreparationChirashiThumb = (ImageView) findViewById(R.id.preparationImageViewThumb);

		if (this.mContents == null) {
			return;
		}
		setControlStates(mContents, self, mCurrentPage);
		setTitle();
	}

	/**
	 * 同じ店舗の他チラシ表示の更新
	 * 
	 * @param view
	 *            同じ店舗のチラシ
	 * @param init
	 *            初期化済みかの判定
	 * @param landscape
	 *            横向きか
	 */
	private void refreshSameShopOthersView(SameShopBaseView view, boolean init, boolean landscape) {
			if (this.mHeaderLayout.getVisibility() == View.VISIBLE) {
				view.setVisibility(View.VISIBLE);
			} else {
				view.setVisibility(View.GONE);
			}
			view.setOnSelectedListener(this);
			if (!view.shouldAddChirashi(mContents.chirashi_) || init) {
				view.changeChirashi(mContents.chirashi_);
			} else {
				// チラシの設定をすべき
				try {
					view.setChirashiId(mContents.chirashi_);
					getApiShopData(view, mContents.chirashi_);
					if (landscape) {
						mInitV = true;
					} else {
						mInitH = true;
					}
					if (!mRimShowing) {
						showRim();
					}
				} catch (Exception e) {
				}
			}
			view.bringToFront();
	}

	// 画面の横向き・縦向きが切り替わったときに呼び出される。
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		cancelDismiss();
		super.onConfigurationChanged(newConfig);
		displayInit();
		// Viewerへ横向き縦向き切替時の対応
		if (mChirashiContainerView != null) {
			getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
			mChirashiContainerView.changePadding(mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels);
		}
	}


	 
	/**
	 * True when the scroll moves against the open preview panel: positive distanceY with the panel
	 * anchored to the top, or negative distanceY with it anchored to the bottom. Anchoring to both
	 * or neither gives false.
	 */
	private boolean isSwipeReverse(float distanceY) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mPreparationLayout.getLayoutParams();
		return (0f < distanceY && RelativeLayout.TRUE == lp.getRules()[RelativeLayout.ALIGN_PARENT_TOP]
				&& RelativeLayout.TRUE != lp.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM])
				|| (distanceY < 0f && RelativeLayout.TRUE == lp.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]
						&& RelativeLayout.TRUE != lp.getRules()[RelativeLayout.ALIGN_PARENT_TOP]);
	}

	/**
	 * A swipe past the top previews the previous chirashi anchored at the top, and a swipe past
	 * the bottom previews the next one anchored at the bottom. The matching shadow, text and line
	 * views are shown and the others hidden. It returns null when there is no neighbour in that
	 * direction, and changeChirashi then does nothing. The thumbnail bitmap is still null if its
	 * download has not finished.
	 */
	private RelativeLayout.LayoutParams createPreparationDialogLp(boolean isSwipeUp) {
		RelativeLayout.LayoutParams ret = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		if (isSwipeUp && getPreviousPos() != -1) {
			ret.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			mPreparationChirashiTitle.setText(mPrevTitleText);

			mPreparationChirashiThumb.setImageBitmap(mPrevThumbBitmap);

			findViewById(R.id.previousPreparationShadow).setVisibility(View.VISIBLE);
			findViewById(R.id.previousPreparationText).setVisibility(View.VISIBLE);
			findViewById(R.id.previousPreparationLine).setVisibility(View.VISIBLE);

			findViewById(R.id.nextPreparationLine).setVisibility(View.GONE);
			findViewById(R.id.nextPreparationText).setVisibility(View.GONE);
			findViewById(R.id.nextPreparationShadow).setVisibility(View.GONE);
		} else if (!isSwipeUp && getNextPos() != -1) {
			ret.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			mPreparationChirashiTitle.setText(mNextTitleText);
			mPreparationChirashiThumb.setImageBitmap(mNextThumbBitmap);

			findViewById(R.id.previousPreparationShadow).setVisibility(View.GONE);
			findViewById(R.id.previousPreparationText).setVisibility(View.GONE);
			findViewById(R.id.previousPreparationLine).setVisibility(View.GONE);

			findViewById(R.id.nextPreparationLine).setVisibility(View.VISIBLE);
			findViewById(R.id.nextPreparationText).setVisibility(View.VISIBLE);
			findViewById(R.id.nextPreparationShadow).setVisibility(View.VISIBLE);
		} else {
			return null;
		}
		return ret;
	}

	/**
	 * Slides the preview panel in or out by one panel height from the edge it is anchored to. For
	 * a top panel, opening animates from -1 to 0 and closing from 0 to -1, and the panel becomes
	 * GONE only when the closing animation ends. Anchoring that is neither purely top nor purely
	 * bottom throws IllegalStateException.
	 */
	private void transAnimation(final RelativeLayout preparationLayout) {
		if (mAnimatingFlag)
			return;
		// ダイアログを出す・しまうアニメーション用
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) preparationLayout.getLayoutParams();
		int[] rules = lp.getRules();
		int fromYDelta;
		int toYDelta;
		if (RelativeLayout.TRUE == rules[RelativeLayout.ALIGN_PARENT_TOP] && RelativeLayout.TRUE != rules[RelativeLayout.ALIGN_PARENT_BOTTOM]) {
			if (View.GONE != mPreparationLayout.getVisibility()) {
				fromYDelta = 0;
				toYDelta = -1;
			} else {
				fromYDelta = -1;
				toYDelta = 0;
				mPreparationLayout.setVisibility(View.VISIBLE);
			}
		} else if (RelativeLayout.TRUE == rules[RelativeLayout.ALIGN_PARENT_BOTTOM] && RelativeLayout.TRUE != rules[RelativeLayout.ALIGN_PARENT_TOP]) {
			if (View.GONE != mPreparationLayout.getVisibility()) {
				fromYDelta = 0;
				toYDelta = 1;
			} else {
				fromYDelta = 1;
				toYDelta = 0;
				mPreparationLayout.setVisibility(View.VISIBLE);
			}
		} else {
			throw new IllegalStateException();
		}

		// A closing slide ends with the panel off screen (non-zero target); closing clears the
		// transitionable flag so the current touch can no longer commit a switch.
		final int isClosing = 0 == toYDelta ? 0 : 1;
		if (1 == isClosing) {
			mTransitionableChirashiFlag = false;
		}
		preparationLayout.startAnimation(createTranceAnimation(fromYDelta, toYDelta, new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				mPreparationLayout.bringToFront();
				mAnimatingFlag = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (1 == isClosing) {
					mPreparationLayout.setVisibility(View.GONE);
				}
				mAnimatingFlag = false;
			}
		}));
	}

	 
	/**
	 * Slides the panel away toward the screen centre while fading it, then loads the neighbour it
	 * showed: a top panel moves down and loads the previous chirashi, and a bottom panel moves up
	 * and loads the next one. The fetch runs with mVerticalMove set, so contentsDidLoad updates
	 * mCurrentPos.
	 */
	private void transAnimAndChangeChirashi(RelativeLayout preparationLayout) {
		int fromYDelta;
		int toYDelta;
		// ダイアログを消すアニメーション用
		mDestinationPos = -1;
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) preparationLayout.getLayoutParams();
		int[] rules = lp.getRules();
		if (RelativeLayout.TRUE == rules[RelativeLayout.ALIGN_PARENT_TOP] && RelativeLayout.TRUE != rules[RelativeLayout.ALIGN_PARENT_BOTTOM]) {
			fromYDelta = 0;
			toYDelta = 1;
			mDestinationPos = getPreviousPos();
		} else if (RelativeLayout.TRUE == rules[RelativeLayout.ALIGN_PARENT_BOTTOM] && RelativeLayout.TRUE != rules[RelativeLayout.ALIGN_PARENT_TOP]) {
			fromYDelta = 0;
			toYDelta = -1;
			mDestinationPos = getNextPos();
		} else {
			throw new IllegalStateException();
		}
		TranslateAnimation transAnim = createTranceAnimation(fromYDelta, toYDelta,
				new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						mAnimatingFlag = true;
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						final Chirashi c = mChirashiListFromChirashi.get(mDestinationPos);
						mVerticalMove = true;
						callAPIContentsByChirashi(c);
						mPreparationLayout.setVisibility(View.GONE);
					}
				});

		// The 100 ms linear fade and the 300 ms slide run together in a non-shared-interpolator
		// set, both delayed by the 200 ms start offset, so the panel is invisible well before it
		// stops moving.
		AlphaAnimation aa = new AlphaAnimation(1.0f, 0f);
		aa.setDuration(100L);
		aa.setInterpolator(new LinearInterpolator());

		AnimationSet set = new AnimationSet(false);
		set.addAnimation(transAnim);
		set.addAnimation(aa);
		set.setStartOffset(200L);

		preparationLayout.startAnimation(set);
	}

	/**
	 * Deltas are fractions of the view's own height (RELATIVE_TO_SELF), so 1 means one full height
	 * downward and -1 one height upward; every slide lasts 300 ms and decelerates.
	 */
	private TranslateAnimation createTranceAnimation(int fromYDelta, int toYDelta,
			Animation.AnimationListener animationListener) {
		TranslateAnimation ret = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, fromYDelta, Animation.RELATIVE_TO_SELF, toYDelta);
		ret.setDuration(300L);
		ret.setInterpolator(new DecelerateInterpolator());
		ret.setAnimationListener(animationListener);
		return ret;
	}

	/**
	 * Returns the link unchanged unless its host matches the domain pattern and its query contains
	 * the marker. In that case "&lat=" and "&lng=" with the saved area's coordinates are appended
	 * to the end, for example "...&lat=1.5&lng=2.5". An unparsable URL is logged and returned as
	 * is. A null host or query is treated as an empty string.
	 */
	private String addMyareaParameter(String linkUrl) {

		URL url;
		try {
			url = new URL(linkUrl);
		} catch (MalformedURLException e) {
			Log.i(TAG, linkUrl);
			return linkUrl;
		}

		final String host = (null == url.getHost()) ? "" : url.getHost();
		final String query = (null == url.getQuery()) ? "" : url.getQuery();
		if (Pattern.compile(LINK_XML_DOMAIN_PATTERN).matcher(host).matches()
				&& query.contains(LINK_XML_QUERY_PATTERN)) {
			// 位置情報
			MyAreaLogic logic = new MyAreaLogic();

			MyArea myArea = logic.getMyArea(this);

			double lat = myArea.getLat();
			double lon = myArea.getLng();

			linkUrl = new StringBuilder(linkUrl).append("&lat=").append(lat).append("&lng=").append(lon).toString();
		}

		return linkUrl;
	}

	/** urlがtelの場合動きがかわるダイアログ表示 
	 @param url 表示のurl(uri). */
	private void showLinkDialog(final String url) {
		String cancelString;
		String sendString;
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		if (url.startsWith("tel")) {
			cancelString = this.getString(R.string.dialog_negative_label);
			dialog.setMessage(url.replace("tel:", "")).setTitle("こちらの番号に発信しますか？");
			sendString = "発信";
		} else {
			cancelString = this.getString(R.string.dialog_negative_label);
			sendString = this.getString(R.string.dialog_positive_label);
			dialog.setTitle("ブラウザを起動します");
			dialog.setMessage("ページを表示しますか？");
		}
		dialog.setPositiveButton(sendString, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				runLinkIntent(url);

			}
		});
		dialog.setNegativeButton(cancelString, null);
		dialog.create().show();
		cancelDismiss();
	}

	/** 指定したURIの画面を表示（ImplicitIntent）
	@param linkAddress URI. */
	private void runLinkIntent(String linkAddress) {
		// Opens the URI with ACTION_VIEW and clears mLogSent, so the next touch or page change
		// after returning logs the view again.
		Uri uri = Uri.parse(linkAddress);
		startActivity(new Intent(Intent.ACTION_VIEW, uri));
		mLogSent = false;
	}

	/** rim表示時の自動非表示用timer. */
	private void setFadeoutTimer() {
		cancelDismiss();

		// ビューアのリム部分がしばらくすると消える
		mDismissTimer = new Timer();
		mDismissTask = new TimerTask() {
			public void run() {
				mHandler.post(new Runnable() {
					public void run() {
						hideRim();
					}
				});
			}
		};
		mDismissTimer.schedule(mDismissTask, DISMISS_TIME);
	}
	/** クリックイベント. */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.footerFavButton: {
			tryAddFavorite();
			break;
		}
		case R.id.footerBackButton: {
			procWhichReturns();
			break;
		}
		case R.id.footerPrevButton: {
			moveLeft();
			break;
		}
		case R.id.footerNextButton: {
			moveRight();
			break;
		}
		case R.id.footerOmoteUraButton: {
			// For two-container chirashi the toggle always flips between page 0 and 1: with right
			// spread, moveLeft from page 0 goes to 1 and moveRight from page 1 goes to 0, and the
			// non-right branch mirrors this.
			if (mSpreadRight) {
				if (mCurrentPage == 0) {
					moveLeft();
				} else {
					moveRight();
				}
			} else {
				if (mCurrentPage == 0) {
					moveRight();
				} else {
					moveLeft();
				}
			}
			break;
		}
		case R.id.titleBarCloseButton: {
			// Closing adds KEY_POP_TO_ROOT to the back result, so the caller can unwind further
			// instead of just returning to its list.
			mResultIntent = new Intent();
			mResultIntent.putExtra("shopId", mContents.chirashi_.shopId_);
			mResultIntent.putExtra("favoriteFlag", mFavoriteFlag);
			mResultIntent.putExtra("updateFlag", mUpdateFlag);
			mResultIntent.putExtra(Constants.KEY_POP_TO_ROOT, true);
			mResultIntent.putExtra("DISPLAY_BACK_FLAG", true);
			mResultIntent.putExtra(Constants.KEY_CURRENT_POSITION, mCurrentPos);
			mResultIntent.putExtra("deleted_favs_", mDelFavs);
			mResultIntent.putExtra("added_favs_", mAddFavs);
			mResultIntent.putExtra("showed_id_", mContents.chirashi_.id_);
			setResult(Activity.RESULT_OK, mResultIntent);
			finish();
			break;
		}
		case R.id.titleBarToShopInfo: {
			// 連打できないようにボタンのタッチを無効化
			mHShopInfo.setOnClickListener(null);
			mHShopInfo.setEnabled(false);

			// 1000ms後に下記のコードを実行させる
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// ボタンのタッチを有効化
					mHShopInfo.setEnabled(true);
				}
			}, 1000);

			gotoShopInfo();
			break;
		}
		}
	}

	/** 結果をセットしてビューアを閉じる. */
	private void procWhichReturns() {
		// 閉じる
		setResultIntentForBack();
		setResult(Activity.RESULT_OK, mResultIntent);
		finish();
	}
	/** setResult用のintentのセット. */
	private void setResultIntentForBack() {
		mResultIntent = new Intent();
		mResultIntent.putExtra("shopId", mContents.chirashi_.shopId_);
		mResultIntent.putExtra("favoriteFlag", mFavoriteFlag);
		mResultIntent.putExtra("updateFlag", mUpdateFlag);
		mResultIntent.putExtra("DISPLAY_BACK_FLAG", true);
		mResultIntent.putExtra(Constants.KEY_CURRENT_POSITION, mCurrentPos);
		mResultIntent.putExtra("deleted_favs_", mDelFavs);
		mResultIntent.putExtra("added_favs_", mAddFavs);
		mResultIntent.putExtra("showed_id_", mContents.chirashi_.id_);		
	}
	/** shopinfoへのボタン処理.
	 * 店舗情報から開かれている場合はビューアを閉じて戻る */
	private void gotoShopInfo() {
		if (getIntent().getBooleanExtra(KEY_FROM_SHOPINFO, false)) {
			finish();
			return;
		}
		// 現在の向きを保存
		final int orientation = getRequestedOrientation();

		// 縦向きに強制する。
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// ①FragmentManagerを取得する
		FragmentManager fm = getSupportFragmentManager();

		getIntent().putExtra(ShopInfoWebFragment.KEY_SHOP_ID, mContents.chirashi_.shopId_);
		// ②FragmentTransactionを取得する
		String tag = ShopInfoWebFragment.class.getName();
		fm.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(tag)
				.add(R.id.viewerRoot, new ShopInfoWebFragment(), tag).commit();

		// Cleared so sendLog, called when the fragment closes, logs the view again.
		mLogSent = false;
		fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				// 初期画面に戻ったイベントを受けとる事ができる。
				FragmentManager parentFm = getSupportFragmentManager();
				// Only the return to the bare viewer (back stack empty) is handled; intermediate
				// back-stack changes are ignored.
				if (parentFm.getBackStackEntryCount() == 0) {
					// 向きを戻す
					self.setRequestedOrientation(orientation);
					mHShopInfo.setOnClickListener(ViewerActivity.this);

					if (!mRimShowing) {
						showRim();
					}

					Intent intent = getIntent();
					// The fragment reports through extras written into this activity's intent:
					// updateFlag with favoriteFlag for a favourite change, finishFlag to close the
					// viewer and changeFlag with new contents to switch chirashi.
					if (intent.getBooleanExtra("updateFlag", false)) {
						mFavoriteFlag = intent.getBooleanExtra("favoriteFlag", false);
						
						int store_favbutton;
						String shopId = mContents.chirashi_.shopId_;
						if (mFavoriteFlag) {
							mDelFavs.remove(shopId);
							mAddFavs.add(shopId);
							mFavShop = true;
							store_favbutton = R.drawable.s03_chirashi_star_on;
						} else {
							mDelFavs.add(shopId);
							mAddFavs.remove(shopId);
							mFavShop = false;
							store_favbutton = R.drawable.s03_chirashi_star;
						}						
						mFFavButton.setImageResource(store_favbutton);
						
						// Reset after use so a later return from shop info does not apply the same
						// change again.
						intent.putExtra("updateFlag", false);
					}

					if (intent.getBooleanExtra("finishFlag", false)) {
						mResultIntent = new Intent();

						Bundle bundle = intent.getExtras();
						mResultIntent.putExtra(Constants.KEY_SHOP_ID, bundle.getString(Constants.KEY_SHOP_ID));
						mResultIntent.putExtra("favoriteFlag", bundle.getBoolean("favoriteFlag"));
						mResultIntent.putExtra("updateFlag", bundle.getBoolean("updateFlag"));
						mResultIntent.putExtra(Constants.KEY_POP_TO_ROOT, true);
						mResultIntent.putExtra(Constants.KEY_CURRENT_POSITION, mCurrentPos);
						mResultIntent.putExtra("deleted_favs_", mDelFavs);
						mResultIntent.putExtra("added_favs_", mAddFavs);
						mResultIntent.putExtra("showed_id_", mContents.chirashi_.id_);
						setResult(Activity.RESULT_OK, mResultIntent);// finishFlag:true
						finish();
						return;
					}

					if (intent.getBooleanExtra("changeFlag", false)) {
						APIContents contents = (APIContents) intent.getSerializableExtra(API_CONTENTS_KEY);
						if (contents != null) {
							mContents = contents;
							// Posted rather than run inline, so the content change happens after
							// this back-stack callback has returned.
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									changeContent(contents);
								}
							}, 0);
						}
						intent.putExtra("changeFlag", false);
					}
					sendLog();
					// The listener removes itself, so each visit to shop info has exactly one
					// active listener.
					parentFm.removeOnBackStackChangedListener(this);
				}
			}
		});
	}
	/** お気に入り処理. */
	private void tryAddFavorite() {
		// リム表示
		if (!mRimShowing) {
			showRim();
		}
		// 非表示タイマー解除
		cancelDismiss();

		if (this.mAlert != null && this.mAlert.isShowing())
			return;

		// 登録済みなら削除
		if (!FavoriteDao.canInsert(mContents.chirashi_.shopId_)) {
			deleteFavorite(mContents.chirashi_.shopId_);
			return;
		}

		// 登録件数チェック
		if (99 < FavoriteDao.count()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(self).setMessage(
					"登録上限の100件を超えました。この店舗を登録するためには、[お気に入り店舗の管理]で、他の店舗を解除してください")
					.setPositiveButton(getString(R.string.dialog_positive_label), null);
			AlertDialog dialog = builder.create();
			// Dismissing the limit dialog goes through onDismiss, which restores the rim and its
			// timer.
			dialog.setOnDismissListener(this);
			dialog.show();
			return;
		}

		saveFavorite();
	}
	/** お気に入り保存. */
	private void saveFavorite() {
		FavoriteDao dao = new FavoriteDao(this, Constants.PAGE_CHIRASHI);
		dao.shopId_ = mContents.chirashi_.shopId_;
		dao.shopName_ = mContents.chirashi_.shopName_;
		dao.categoryId_ = mContents.chirashi_.categoryId_;
		dao.address_ = "";
		dao.insert(self);
	}

	/** お気に入り削除.
	@param shopId お気に入りに登録されている店舗のid. */
	private void deleteFavorite(final String shopId) {
		try {
			new FavoriteDao(new FavoriteDao.FavoriteHolder() {
				@Override
				public void endFavorite(Exception error, boolean add) {

					showRim();
					// リムタイマー設定
					setFadeoutTimer();
					if (error == null) {
						mFFavButton.setImageResource(R.drawable.s03_chirashi_star);
						mFavoriteFlag = false;
						mUpdateFlag = true;

						mAddFavs.remove(shopId);
						mDelFavs.add(shopId);						
						mFavShop = false;
					}
				}
			}, Constants.PAGE_CHIRASHI).delete(this, shopId);
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	/** お気に入り登録完了時の処理.
	@param error エラー(nullなら成功)
	@param add 登録か */
	@Override
	public void endFavorite(Exception error, boolean add) {
		showRim();
		// リムタイマー設定
		setFadeoutTimer();
		if (error == null) {
			mFFavButton.setImageResource(R.drawable.s03_chirashi_star_on);
			mFavoriteFlag = true;
			mUpdateFlag = true;

			String shopId = mContents.chirashi_.shopId_;
			mDelFavs.remove(shopId);
			mAddFavs.add(shopId);
			mFavShop = true;
		}
	}

	/**
	 * For left-opening chirashi left means the previous page; for right-opening ones it means the
	 * next, so from page 2 a right-spread moveLeft goes to page 3.
	 */
	private void moveLeft() {
		if (!mContents.getOpSpreadIsRight()) {
			changePage(mCurrentPage - 1);
		} else {
			changePage(mCurrentPage + 1);
		}
	}

	private void moveRight() {
		if (!mContents.getOpSpreadIsRight()) {
			changePage(mCurrentPage + 1);
		} else {
			changePage(mCurrentPage - 1);
		}
	}

	/**
	 * Shows a retry dialog that repeats the same page change when there is no service. Otherwise
	 * it rebuilds the container for the page, then the footer, and locks further changes for
	 * CHANGE_WAIT ms. The auto-hide timer is restarted only while the rim is visible. The page is
	 * not range-checked here; callers check canChangeContainerLeft/Right first, except the
	 * front/back toggle, which only alternates between 0 and 1.
	 */
	private void changePage(final int page) {
		if (AndroidUtil.getNoServiceFlag(self)) {
			showRetryDialog(new Runnable() {
				@Override
				public void run() {
					changePage(page);
				}
			});
			return;
		}
		if (mChanging)
			return;
		mChanging = true;
		// リムタイマー解除
		cancelDismiss();
		setChirashiLayoutView(page);
		setControlStates(mContents, this, page);
		mHandler.postDelayed(mRefreshRunnable, CHANGE_WAIT);
		if (mRimShowing) {
			setFadeoutTimer();
		}
	}

	/**
	 * Makes the given contents current and rebuilds everything from them: the orientation's
	 * same-shop strip, the favourite star, the page-0 container, the footer, the title and the
	 * neighbour previews. mFirstPageLoaded is reset so the new content's first download does not
	 * trigger the log, and a view event is sent for the new ids.
	 */
	private void changeContent(APIContents contents) {
		// リムタイマー解除
		cancelDismiss();
		// コンテンツ取得
		mContents = contents;
		// sameshop画面リフレッシュ
		if (isOrientationLandscape()) {
			SameShopOthersView sameshopOthersView = (SameShopOthersView) this.findViewById(R.id.sameshopOthersView);
			sameshopOthersView.setVisibility(View.GONE);
			SameShopOthersVerticalView sameshopOthersVerticalView = (SameShopOthersVerticalView) this.findViewById(R.id.sameshopOthersVerticalView);
			changeSameShopOthersView(sameshopOthersVerticalView, contents);
		} else {
			SameShopOthersVerticalView sameshopOthersVerticalView = (SameShopOthersVerticalView) this.findViewById(R.id.sameshopOthersVerticalView);
			sameshopOthersVerticalView.setVisibility(View.GONE);
			SameShopOthersView sameshopOthersView = (SameShopOthersView) this.findViewById(R.id.sameshopOthersView);
			changeSameShopOthersView(sameshopOthersView, contents);
		}
		// お気に入り画面リフレッシュ
		if (!FavoriteDao.canInsert(this.mContents.chirashi_.shopId_)) {
			mFFavButton.setImageResource(R.drawable.s03_chirashi_star_on);
		} else {
			mFFavButton.setImageResource(R.drawable.s03_chirashi_star);
		}

		// The container reads mContents, so it must be rebuilt after mContents is assigned above.
		setChirashiLayoutView(0);

		setControlStates(this.mContents, this, 0);
		// コンテンツ閲覧開始ログ
		this.mFirstPageLoaded = false;
		// 指切り連打対応
		mHandler.postDelayed(mRefreshRunnable, CHANGE_WAIT);
		if (!mRimShowing) {
			showRim();
		} else {
			// リムタイマー設定
			setFadeoutTimer();
		}
		setTitle();
		// 閲覧イベント送信
		Bundle params = new Bundle();
		params.putString(Constants.PARAM_CATECORY_ID, this.mContents.chirashi_.categoryId_);
		params.putString(Constants.PARAM_SHOP_ID, this.mContents.chirashi_.shopId_);
		params.putString(Constants.PARAM_CONTENTS_ID, this.mContents.chirashi_.contentId_);
		AnalyticsWebInterface.sendLogEvent(self, Constants.EVENT_NAME_CHIRASHI_VIEW, params);
	}


	 
	/**
	 * Fetches the shop's chirashi when the strip says the new chirashi must be added, otherwise
	 * just switches the strip's highlighted chirashi.
	 */
	private void changeSameShopOthersView(SameShopBaseView sameShopBaseView, APIContents contents) {
		if (sameShopBaseView.shouldAddChirashi(contents.chirashi_)) {
			sameShopBaseView.setChirashiId(contents.chirashi_);
			getApiShopData(sameShopBaseView, contents.chirashi_);
		} else {
			sameShopBaseView.changeChirashi(contents.chirashi_);
		}
	}
	/**
	 * Clears and re-initialises the strip, then requests the shop's data with the other-chirashi
	 * search type. On success a worker thread reads the rows stored under that search type ordered
	 * by _id and builds one thumbnail per row. A request error shows a message, and a response
	 * without a shop name hides the strip.
	 */
	private void getApiShopData(final SameShopBaseView view, final Chirashi chirashi) {

		view.removeAllImageView();

		view.initView(self);

		final int kind = Constants.SEARCH_TYPE_SHOPINFO_OTHER;
		final String shopId = chirashi.shopId_;

		APIShop api = new APIShop(self, new APIShop.APIShopHolder() {

			@Override
			public void endAPIShop(APIShop shop, Exception error) {

				if (error != null) {
					Common.showError(self, self.getString(R.string.error_data), false);
					return;
				}

				if (shop.shopName_ == null) {
					view.setShouldShow(false);
					return;
				}

				new Thread(new Runnable() {

					@Override
					public void run() {
						final LinearLayout scrollBody = view.getScrollBody();
						final float density = view.getDensity();

						SQLiteDatabase db = ShufooDBAccessor.getReadableDatabase();

						Cursor cursor = null;
						int cnt = 0;
						try {
							cursor = db.query("ChirashiTable", Chirashi.ALL, "searchType_ = " + Constants.SEARCH_TYPE_SHOPINFO_OTHER,
									null, null, null, "_id");
							ThumbLoader thumbLoader = ThumbLoader.getInstance(self);
							// Thumbnail side is 60% of 100 dp: at density 3.0 it is 100 × 3.0 × 3
							// / 5 = 180 px.
							final int SIZE = (int) (100.0f * density * 3.0f / 5.0f);
							for (boolean next = cursor.moveToFirst(); next; next = cursor.moveToNext(), cnt++) {
								// Positions start at 1000, and the same value, as a string, is the
								// thumbnail loader key for that image view.
								final int position = cnt + 1000;

								final Chirashi currentChirashi = Chirashi.createChirashi(cursor);
								Logger.debug("title:" + currentChirashi.title_ + " position:" + position);
								final ImageView iv = view.setImageView(self, position, currentChirashi, SIZE, density,
										R.drawable.today_chirashi_list_off, R.drawable.today_chirashi_list_frame);

								// The chirashi already on screen keeps its slot in the strip but
								// is hidden.
								if (view.getShowingChirashiId().equals(currentChirashi.id_)) {
									iv.setVisibility(View.GONE);
								}
								final int index = cnt;
								mHandler.post(new Runnable() {

									@Override
									public void run() {
										// Inserts at the cursor index, so the strip keeps the
										// query order whatever order the posted runnables run in.
										// A strip built anew meanwhile has emptied this body and
										// replaced it, so its thumbnails are no longer added.
										if (scrollBody == view.getScrollBody()) {
											scrollBody.addView(iv, index);
										}
									}
								});
								final String url = new StringBuilder(currentChirashi.contentURI_).append(
										Constants.PATH_THUMB_FOR_VIEWER).toString();
								thumbLoader.doDownloadBitmap(url, view, String.valueOf(position), null, 1);
							}
						} finally {
							if (cursor != null) {
								cursor.close();
							}
							// Releases the database obtained above even when the query or a row
							// fails.
							ShufooDBAccessor.release();
						}

						// 表示中のチラシしかない場合
						if (1 == cnt) {
							mHandler.post(new Runnable() {

								@Override
								public void run() {
									view.noOtherChirashi();
								}
							});

							view.setShouldShow(false);
						} else {
							view.setShouldShow(true);
						}
					}
				}).start();
			}

		}, shopId, kind);
		try {
			// An invalid request URL shows the error message instead of loading the strip.
			api.start();
		} catch (MalformedURLException e) {
			Common.showError(self, getString(R.string.error_data), true);
		}

	}
	/** ダイアログが閉じられた時の処理. */
	@Override
	public void onDismiss(DialogInterface dialog) {
		mChanging = false;
		if (mRimShowing) {
			setFadeoutTimer();
		} else {
			showRim();
		}
	}

	/** リム表示. */
	private void showRim() {
		// リムタイマーセット
		setFadeoutTimer();

		findViewById(R.id.viewerHeader).setVisibility(View.VISIBLE);
		findViewById(R.id.viewerFooter).setVisibility(View.VISIBLE);

		if (isOrientationLandscape()) {
			SameShopOthersView sameshopOthersView = (SameShopOthersView) this.findViewById(R.id.sameshopOthersView);
			sameshopOthersView.setVisibility(View.GONE);

			SameShopOthersVerticalView sameshopOthersVerticalView = (SameShopOthersVerticalView) this.findViewById(R.id.sameshopOthersVerticalView);
			if (sameshopOthersVerticalView.shouldShow()) {
				sameshopOthersVerticalView.setVisibility(View.VISIBLE);
			}
		} else {
			SameShopOthersVerticalView sameshopOthersVerticalView = (SameShopOthersVerticalView) this.findViewById(R.id.sameshopOthersVerticalView);
			sameshopOthersVerticalView.setVisibility(View.GONE);

			SameShopOthersView sameshopOthersView = (SameShopOthersView) this.findViewById(R.id.sameshopOthersView);
			if (sameshopOthersView.isShouldShow()) {
				sameshopOthersView.setVisibility(View.VISIBLE);
			}
		}
		mFBackButton.setImageResource(R.drawable.webview_f_back_button_selector);
		mRimShowing = true;
	}
	/** UI非表示. */
	private void hideRim() {
		try {
			// リムタイマー解除
			cancelDismiss();

			findViewById(R.id.viewerHeader).setVisibility(View.GONE);
			findViewById(R.id.viewerFooter).setVisibility(View.GONE);

			SameShopOthersView sameshopOthersView = (SameShopOthersView) this.findViewById(R.id.sameshopOthersView);
			if (sameshopOthersView.isShouldShow()) {
				sameshopOthersView.setVisibility(View.GONE);
			}

			SameShopOthersVerticalView sameshopOthersVerticalView = (SameShopOthersVerticalView) this.findViewById(R.id.sameshopOthersVerticalView);
			if (sameshopOthersVerticalView.shouldShow()) {
				sameshopOthersVerticalView.setVisibility(View.GONE);
			}

			mRimShowing = false;

			mFBackButton.setImageResource(R.drawable.webview_w_back_button_selector);
		} catch (NullPointerException e) {
		}
	}

	/** 同じ店舗の他チラシ選択時の動作
	@param view 選択されたview
	@param selectedChirashi 選択したチラシ */
	@Override
	public void onSelected(View view, IChirashiOfViewer selectedChirashi) {
		if (mRimShowing) {
			if (!selectedChirashi.getId().equals(mContents.chirashi_.id_)) {
				callAPIContentsByChirashi((Chirashi) selectedChirashi);
			}
		}
	}
	/** 同じ店舗の他チラシ表示がタッチされた時の動作.
	@param view タッチされたview
	@param event タッチイベント. */
	@Override
	public void onTouched(View view, MotionEvent event) {
		// A touch on the strip keeps the rim visible for another full DISMISS_TIME, or brings it
		// back if hidden.
		if (mRimShowing) {
			cancelDismiss();
			setFadeoutTimer();
		} else {
			showRim();
		}
	}
	/** リムタイマー解除. */
	private void cancelDismiss() {
		if (mDismissTask != null) {
			mDismissTask.cancel();
		}
		if (mDismissTimer != null) {
			mDismissTimer.purge();
			mDismissTimer.cancel();
		}
	}
	/** リムが表示されているか. */
	@Override
	public boolean shouldExec() {
		return mRimShowing;
	}
	/** 指定したチラシのコンテンツを取得する.
	@param c 表示するチラシ. */
	public void callAPIContentsByChirashi(final Chirashi c) {
		if (AndroidUtil.getNoServiceFlag(self)) {
			showRetryDialog(new Runnable() {
				@Override
				public void run() {
					callAPIContentsByChirashi(c);
				}
			});
			return;
		}
		APIContents api = new APIContents(self, c);
		try {
			api.start();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			mChanging = false;
		}
	}
	/** コンテンツ取得終了時の処理.
	@param response apiContents
	@param e 例外(nullなら成功)
	@param value 取得対象のチラシ */
	@Override
	public void contentsDidLoad(Object response, Exception e, final Object value) {

		mAnimatingFlag = false;

		if (e == null) {

			APIContents contents = (APIContents) response;
			this.mContents = contents;
			this.mCurrentPage = 0;

			if (mVerticalMove) {
				this.mCurrentPos = contents.chirashi_.chirashiIndex_;
				// Clearing both init flags makes the next displayInit refetch the same-shop strip
				// for the new shop.
				this.mInitH = false;
				this.mInitV = false;
				mVerticalMove = false;
			}
			
			changeContent(contents);
			
			// アクセス履歴
			saveHistory(contents);
			
			this.mLogSent = false;
		} else {
			showRetryDialog(new Runnable() {

				@Override
				public void run() {
					callAPIContentsByChirashi((Chirashi) value);
				}
			});
		}
		mProgressLayout.setVisibility(View.GONE);

	}
	/** 取得失敗時のリトライダイアログ表示.
	@param runnable 再取得ボタン押下時に実行する処理. */
	private void showRetryDialog(final Runnable runnable) {
		if (mAlert != null && mAlert.isShowing()) {
			mAlert.dismiss();
		}
		mAlert = new AlertDialog.Builder(self).setMessage(getString(R.string.error_data)).setPositiveButton(
				getString(R.string.button_name_close), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						mChanging = false;
						mAnimatingFlag = false;
						if (mVerticalMove) {
							mChirashiContainerView.returnShowChirashi();
							mVerticalMove = false;
						}
						mProgressLayout.setVisibility(View.GONE);
					}
				}).setNegativeButton(getString(R.string.reget_button_label), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				runnable.run();
			}
		}).create();
		mAlert.setCancelable(false);
		mAlert.setCanceledOnTouchOutside(false);
		mAlert.setOnDismissListener(self);

		if (!self.isFinishing()) {
			mAlert.show();
		}
	}
	/** 前チラシ・次チラシの情報(サムネイル・タイトル)の準備. */
	private void prepareChirashi() {
		final ArrayList<Chirashi> chirashiListFromChirashi = mChirashiListFromChirashi;

		if (getPreviousPos() != -1) {
			final Chirashi prevChirashi = chirashiListFromChirashi.get(getPreviousPos());
			ThumbLoader thumbLoader = ThumbLoader.getInstance(getBaseContext());
			String thumbUrl = prevChirashi.contentURI_ + Constants.PATH_THUMB_FOR_VIEWER;
			thumbLoader.doDownloadBitmap(thumbUrl, this, prevChirashi.id_, null, 1);
			mPrevTitleText = new StringBuilder();
			this.mPreviousChirashiShopName = prevChirashi.shopName_;
			this.mPreviousChirashiTitle = prevChirashi.title_;
			int titleLength = 18;// タイトルの長さ
			// 縦向きでタイトルが表示幅を超える場合は短くする
			if (!isOrientationLandscape()) {
				String titleStr = Common.getShortText(mPreviousChirashiTitle, 18);
				if (chirashiTitleLengthAdjustment(titleStr))
					titleLength = 16;
			}
			mPrevTitleText.append(Common.getShortText(mPreviousChirashiShopName, 18, 7)).append(
					System.getProperty("line.separator")).append(Common.getShortText(mPreviousChirashiTitle, titleLength));
		}

		if (getNextPos() != -1) {
			final Chirashi nextChirashi = chirashiListFromChirashi.get(getNextPos());
			ThumbLoader thumbLoader = ThumbLoader.getInstance(getBaseContext());
			String thumbUrl = nextChirashi.contentURI_ + Constants.PATH_THUMB_FOR_VIEWER;
			thumbLoader.doDownloadBitmap(thumbUrl, this, nextChirashi.id_, null, 1);

			mNextTitleText = new StringBuilder();
			this.mNextChirashiShopName = nextChirashi.shopName_;
			this.mNextChirashiTitle = nextChirashi.title_;
			int titleLength = 18; // タイトルの長さ
			// 縦向きでタイトルが表示幅を超える場合は短くする
			if (!isOrientationLandscape()) {
				String titleStr = Common.getShortText(mNextChirashiTitle, 18);
				if (chirashiTitleLengthAdjustment(titleStr))
					titleLength = 16;
			}
			mNextTitleText.append(Common.getShortText(mNextChirashiShopName, 18, 7)).append(
					System.getProperty("line.separator")).append(Common.getShortText(mNextChirashiTitle, titleLength));
		}
	}
	/** 前チラシのチラシリスト内の位置を返す.
	@return 位置(無い場合は-1) */
	private int getPreviousPos() {
		if (this.mChirashiListSize <= 1)
			return -1;
		if (this.mCurrentPos > 0 && this.mCurrentPos < this.mChirashiListSize)
			return this.mCurrentPos - 1;
		return -1;
	}
	/** 次チラシのチラシリスト内の位置を返す.
	@return 位置(無い場合は-1)
	 */
	private int getNextPos() {
		if (this.mChirashiListSize <= 1)
			return -1;
		if (this.mCurrentPos >= 0 && this.mCurrentPos < this.mChirashiListSize - 1)
			return this.mCurrentPos + 1;
		return -1;
	}
	/** タイトル設定と前後チラシの準備. */
	private void setTitle() {
		mTvChirashiTitle = (TextView) findViewById(R.id.titleBarTextView);
		chirashiTitleConstruction();
		prepareChirashi();
	}

	/**
	 * チラシタイトルが表示幅を超えるか
	 */
	public boolean chirashiTitleLengthAdjustment(String str) {
		boolean tooWide = false;
		TextPaint textPaint = mTvChirashiTitle.getPaint();
		// タイトルの幅を求める
		if (-1 == mHeaderWidthSize || mHeaderWidthSize == 0)
			mHeaderWidthSize = mTvChirashiTitle.getWidth() - mTvChirashiTitle.getCompoundPaddingLeft()
					- mTvChirashiTitle.getCompoundPaddingRight();
		int len = 0;
		while (true) {
			if (str.length() < len) {
				break;
			}
			if (Layout.getDesiredWidth(str, 0, len, textPaint) > mHeaderWidthSize) {
				tooWide = true;
				break;
			}
			len++;
		}
		return tooWide;
	}

	/**
	 * 閲覧履歴の保存.
	@param contents 表示したチラシのコンテンツ.
	 */
	private static void saveHistory(APIContents contents) {
		HistoryDao dao = new HistoryDao();
		dao.androidId_ = contents.chirashi_.androidId_;
		dao.searchType_ = contents.chirashi_.searchType_;
		dao.shopId_ = contents.chirashi_.shopId_;
		dao.shopName_ = contents.chirashi_.shopName_;
		dao.shopIndex_ = contents.chirashi_.shopIndex_;
		dao.groupId_ = contents.chirashi_.groupId_;
		dao.groupIdFirstShop_ = contents.chirashi_.groupIdFirstShop_;
		dao.date_ = Calendar.getInstance().getTime().getTime();
		dao.dateString_ = new SimpleDateFormat("yyyy/MM/dd", Locale.JAPANESE).format(dao.date_);
		dao.dateTimeString_ = new SimpleDateFormat(Constants.FMT_DATE, Locale.JAPANESE).format(dao.date_);
		dao.categoryId_ = contents.chirashi_.categoryId_;
		dao.newShop_ = contents.chirashi_.newShop_;
		dao.coupon_ = contents.chirashi_.coupon_;
		dao.id_ = contents.chirashi_.id_;
		dao.title_ = contents.chirashi_.title_;
		dao.thumb_ = contents.chirashi_.thumb_;
		dao.contentURI_ = contents.chirashi_.contentURI_;
		dao.chirashiIndex_ = contents.chirashi_.chirashiIndex_;
		dao.contentId_ = contents.chirashi_.contentId_;
		dao.timeShowPermit_ = contents.chirashi_.timeShowPermit_;
		dao.publishStartTime_ = contents.chirashi_.publishStartTime_;
		dao.publishEndTime_ = contents.chirashi_.publishEndTime_;
		dao.publishDisplayTime_ = contents.chirashi_.publishDisplayTime_;
		dao.ticker_ = contents.chirashi_.ticker_;
		dao.insert();
	}

	/**
	 * 閲覧ログ送信とポイント登録(表示中のチラシにつき一度だけ).
	 */
	private synchronized void sendLog() {
		// ログ送信済みか
		if (mLogSent)
			return;

		// コンテンツが取得できていたか
		APIContents contents = this.mContents;

		if (contents == null)
			return;

		// お気に入り登録状況
		boolean add;
		if (FavoriteDao.canInsert(contents.chirashi_.shopId_)) {
			// 未登録
			add = false;
		} else {
			add = true;
		}
		new APILog(this, contents.chirashi_, add ? 1 : 0);
		callAPIPointRegister();

		mLogSent = true;
		return;
	}

	/**
	 * 前回のポイント取得日時から日付が変わっていればポイント登録を行う.
	 */
	private void callAPIPointRegister() {
		String dateString = mSp.getString(Constants.KEY_LAST_POINT_GET_DATE, "2016/01/01 00:00:00");
		// 日付文字列を変換
		Calendar lastPointGetDate = Calendar.getInstance();
		lastPointGetDate.setTime(LastDateUtil.parseDate(dateString));
		this.mNowCal = Calendar.getInstance();
		if (LastDateUtil.isAgoDate(lastPointGetDate, this.mNowCal)) {
			new APIPointRegister(this).start(this);
		}
	}
	/** スタンプ日時の保存.
	 *  キー(06時と20時) */
	private void callStampAmPm() {
		Calendar date = LastDateUtil.getAmPmCalendar(mNowCal);
		if (date.get(Calendar.HOUR_OF_DAY) == 6) {
			mSp.edit().putString(Constants.KEY_STAMP_06, LastDateUtil.toDateString(date)).commit();
		} else {
			mSp.edit().putString(Constants.KEY_STAMP_20, LastDateUtil.toDateString(date)).commit();
		}
	}

	/** ポイント登録完了時の表示. */
	@Override
	public void endAPIPointRegister(Exception error, APIPointRegister api) {
		if (error == null) {
			if (LoginStatus.getInstance().hasDone(this)) {
				if (mNowCal != null) {
					mSp.edit().putString(Constants.KEY_LAST_POINT_GET_DATE, LastDateUtil.toString(mNowCal)).commit();
				}
				Common.startPointGetAnimation(this, mView, R.drawable.pelriza_point_get, R.anim.scale);
				callStampAmPm();
			} else {
				Common.startPointGetAnimation(this, mView, R.drawable.pelriza_point_notlogin, R.anim.show);
			}
		} else {
			String errMsg = error.getMessage();
			// A three-character message is treated as a status code: 409 shows nothing and any
			// other code, or no message, shows the generic error toast; longer messages are shown
			// as they are.
			if (errMsg == null || errMsg.length() == 3) {
				if (Constants.STATUS_CODE_ALREADY_ADDED_POINT.equals(errMsg)) {
				} else {
					Toast.makeText(this, getString(R.string.point_get_error_msg), Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
			}

		}
	}

	/**
	 * Shown when an expired chirashi is opened: its close button unlocks changes and returns the
	 * container to the chirashi that was showing. mChanging is also cleared right away, before the
	 * dialog appears.
	 */
	@Override
	public void onChirashiTimeOver() {
		// 掲載期間を過ぎたチラシを表示しようとした時のダイアログ
		AlertDialog alert = new AlertDialog.Builder(this).setMessage(getString(R.string.message_invalid))
				.setPositiveButton(getString(R.string.button_name_close), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						mChanging = false;
						mAnimatingFlag = false;
						mChirashiContainerView.returnShowChirashi();
						mProgressLayout.setVisibility(View.GONE);
					}
				}).create();
		alert.setCancelable(false);
		alert.setCanceledOnTouchOutside(false);
		alert.setOnDismissListener(this);

		mChanging = false;
		alert.show();
	}
	/** 終了処理. */
	@Override
	public void finish() {
		if (mIsFinishing)
			return;
		mIsFinishing = true;
		
		Common.cleanupViewWithThumb(findViewById(R.id.sameshopOthersVerticalView));
		mSameShopOthersVerticalView.setOnLayoutCallback(null);
		System.gc();
		Common.trySleep(200);

		if (mResultIntent == null) {
			setResultIntentForBack();
			setResult(Activity.RESULT_OK, mResultIntent);
		}
		super.finish();
	}
	// 前後チラシのサムネイル取得完了
	@Override
	public void thumbLoadDidEnd(ThumbLoader loader, OutOfMemoryError error, String id, String url, Bitmap bitmap,
			View view) {
		// prepareChirashi passes the chirashi id as the loader key, so id tells which neighbour's
		// thumbnail arrived.
		if (getPreviousPos() != -1 && id == mChirashiListFromChirashi.get(getPreviousPos()).id_) {
			this.mPrevThumbBitmap = bitmap;
		}
		if (getNextPos() != -1 && id == mChirashiListFromChirashi.get(getNextPos()).id_) {
			this.mNextThumbBitmap = bitmap;
		}
	}
	// 縦型の同じ店舗の他チラシ表示の幅に合わせてフッターの余白を変更
	@Override
	public void onLayoutVirticalView(SameShopOthersVerticalView view) {
		if (mShopOthersWidth < view.getWidth()) {
			mShopOthersWidth = view.getWidth();
		}
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		LinearLayout footerLayout = (LinearLayout) findViewById(R.id.viewerFooter);
		if (isOrientationLandscape() && mSameShopOthersVerticalView.shouldShow()) {
			lp.setMargins(0, 0, mShopOthersWidth, 0);
		} else {
			lp.setMargins(0, 0, 0, 0);
		}
		footerLayout.setLayoutParams(lp);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		FragmentManager parentFm = getSupportFragmentManager();
		if (parentFm.getBackStackEntryCount() == 0) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				procWhichReturns();
				return false;
			default:
				break;
			}
			return super.onKeyDown(keyCode, event);
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	/** チラシ表示ビューを作り直して配置する.
	@param page 表示するページ */
	private void setChirashiLayoutView(final int page) {
		// The container view is rebuilt for every page; the old one has its timer cancelled, is
		// cleaned up and removed before the new one is added.
		this.mCurrentPage = page;
		
		if (mChirashiContainerView != null) {
			mChirashiContainerView.cancelTimer();
			AndroidUtil.cleanupView(mChirashiContainerView);
			((RelativeLayout) findViewById(R.id.viewerRoot)).removeView(mChirashiContainerView);
			mChirashiContainerView = null;
		}

		// Built from mContents, so callers must have stored the desired contents before calling
		// this.
		mChirashiContainerView = new ChirashiContainerView(this, mContents, page, mDisplayMetrics.widthPixels,
				mDisplayMetrics.heightPixels);
		mChirashiContainerView.setOnChirashiOperationListener(ViewerActivity.this);
		mChirashiContainerView.setOnDidEndDownloadListener(this);
		mChirashiContainerView.setOnChirashiBoundaryListener(this);
		((RelativeLayout) findViewById(R.id.viewerRoot)).addView(mChirashiContainerView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}
	/** ページ表示完了時の処理(最初のページ読み込み以降はログを送信) */
	public synchronized void onPageChanged() {
				
		if (mFirstPageLoaded) {
			sendLog();
		} else {
			mFirstPageLoaded = true;
		}
	}

	@Override
	public void onChirashiTouch(MotionEvent event) {
		// Any touch on the chirashi also triggers the one-time view log.
		sendLog();
	}
	
	@Override
	public void onChirashiActionUp(MotionEvent event) {
		mPointer2Down = false;
		mTransitionableChirashiFlag = false;
	}
	@Override
	public void onChirashiActionMove(MotionEvent event) {
	}
	@Override
	public void onChirashiActionPointerDown(MotionEvent event) {
		// Extracts the pointer index from the action with the index mask and shift; index 1 is the
		// second finger to go down.
		if (1 == (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT) {
			mPointer2Down = true;
		}
	}
	@Override
	public void onChirashiActionDown(MotionEvent event) {
		// 前後チラシ表示中にタッチを開始した場合のみ切り替え可能
		mTransitionableChirashiFlag = View.VISIBLE == mPreparationLayout.getVisibility();
	}
	@Override
	public void onChirashiActionDefault(MotionEvent event) {
		// Any other touch action unlocks changes and cancels a pending switch.
		mChanging = false;
		mTransitionableChirashiFlag = false;
	}
	/** 前後チラシ表示中に逆方向へスクロールした場合は表示をしまう. */
	@Override
	public void onChirashiScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (View.VISIBLE == mPreparationLayout.getVisibility()) {
			if (isSwipeReverse(distanceY)) {
				transAnimation(mPreparationLayout);
			}
		}
	}
	/** シングルタップ時の処理.
	リンク上ならリンクダイアログを表示し、それ以外はリムの表示を切り替える. */
	@Override
	public boolean onChirashiSingleTapConfirmed(MotionEvent e) {
		// Returns true only when the tap hit a link and the dialog was shown.
		String address = mChirashiContainerView.getLinkAddress(e.getX(), e.getY());
		if (address == null) {
			// リンクでなかった場合
			if (mRimShowing) {
				hideRim();
			} else {
				showRim();
			}
			return false;
		}

		// Location is added before the dialog, so the user is shown the final URL.
		address = addMyareaParameter(address);
		showLinkDialog(address);
		return true;
	}

	@Override
	public void onDidEndDownload(boolean result) {
		// Counts as a page change whether or not the download succeeded.
		onPageChanged();
	}

	@Override
	public void onLeftBoundary() {
		// Moves only when the contents allow leaving the current container on that side; moveLeft
		// then picks the page according to the spread direction.
		if (mContents.canChangeContainerLeft(mCurrentPage)) {
			moveLeft();
		}
	}
	@Override
	public void onRightBoundary() {
		if (mContents.canChangeContainerRight(mCurrentPage)) {
			moveRight();
		}
		
	}
	@Override
	public void onTopBoundary(MotionEvent descendEvent, MotionEvent moveEvent) {
		// Hitting the top boundary works toward the previous chirashi; hitting the bottom boundary
		// works toward the next one.
		changeChirashi(descendEvent, moveEvent, true);
		
	}
	@Override
	public void onBottomBoundary(MotionEvent descendEvent, MotionEvent moveEvent) {
		changeChirashi(descendEvent, moveEvent, false);
		
	}

	 
	/**
	 * Works in two stages. The first boundary event with the panel hidden anchors and slides in
	 * the preview of the neighbour, or returns false when there is none. A later event while the
	 * panel shows commits the switch. Commit requires movement that is mostly vertical, longer
	 * than 52 dp and part of a touch that began with the panel already visible. Callers ignore the
	 * return value.
	 */
	private boolean changeChirashi(MotionEvent descendEvent, 
			MotionEvent moveEvent, boolean isTop) {
		if (mChanging) {
			return false;
		}
		
		float fistX = descendEvent.getX();
		float lastX = moveEvent.getX();
		float fistY = descendEvent.getY();
		float lastY = moveEvent.getY();
		final float xDelta = Math.abs(fistX - lastX);
		final float yDelta = Math.abs(fistY - lastY);
		
		// チラシ切替用DialogViewスペースのレイアウト(前のチラシ 次のチラシ)の表示
		final float displayDen = getResources().getDisplayMetrics().density;
		if (View.GONE == mPreparationLayout.getVisibility()) {
			RelativeLayout.LayoutParams lp = createPreparationDialogLp(isTop);
			if (lp != null) {
				mPreparationLayout.setLayoutParams(lp);
			} else {
				return false;
			}
			transAnimation(mPreparationLayout);
		} else {
			// For example at density 2.0, a drag from (100, 400) to (110, 300) gives yDelta 100,
			// below the 104 px minimum, so nothing happens; ending at (110, 290) gives 110 and
			// commits.
			if (xDelta < yDelta && yDelta > DISPLACEMENT_MIN_NUM * displayDen && mTransitionableChirashiFlag) {
				mTransitionableChirashiFlag = false;
				mChanging = true;
				final RelativeLayout preparationLayout = mPreparationLayout;
				// The progress overlay swallows taps while the container fades out in the swipe
				// direction and the new content loads.
				mProgressLayout.setVisibility(View.VISIBLE);
				mProgressLayout.bringToFront();
				mChirashiContainerView.startFadeout(!isTop, new ChirashiContainerView.FadeoutAnimationListener() {
					@Override
					public void animationDidEnd() {
						// Posted so the panel's slide-away and fetch run on the main thread as a
						// separate message after the fade callback returns.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								transAnimAndChangeChirashi(preparationLayout);
							}
						});
					}
				});
				return true;
			}
		}
		
		return false;
	}

	@Override
	public void onChirashiLongPress(MotionEvent event) {
	}
}
