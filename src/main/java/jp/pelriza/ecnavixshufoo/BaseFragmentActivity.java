/*
 * Hosts the app's five main pages in a looping ViewPager, with a five-button footer that selects
 * them and shows which one is current. onCreate reads the launch intent's push type and "Activity"
 * and "scheme" extras to pick the first page. It then asks for location permission, builds the
 * pager and footer, and may forward the request to a shop-info overlay or the viewer screen.
 * Footer taps, the public go* methods and onActivityResult all set mPageNumber and then call
 * checkReloadOnCategoryMenu and menuMovementProcessing. Those two stop other pages' loading, pop
 * one back-stack entry, switch the page and redraw the icons. Lifecycle methods manage a
 * reload-guard timer, a stored pause date, the disc cache and view cleanup.
 */
package jp.pelriza.ecnavixshufoo;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.pelriza.ecnavixshufoo.api.APIContents;
import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.interstitial.InterstitialLogic;
import jp.pelriza.ecnavixshufoo.logic.DialogLogic;
import jp.pelriza.ecnavixshufoo.logic.DiscCache;
import jp.pelriza.ecnavixshufoo.util.ActivityResumeChecker;
import jp.pelriza.ecnavixshufoo.util.AndroidUtil;
import jp.pelriza.ecnavixshufoo.util.Common;
import jp.pelriza.ecnavixshufoo.util.PermissionUtil;
import jp.pelriza.ecnavixshufoo.viewer.ViewerActivity;

/**
 * フラグメントをViewPagerにて管理するActivity
 */
public class BaseFragmentActivity extends CallingModalActivity implements AndroidUtil.SoftKeyboardController {

    /** このActivityのContext */
    private final Context context=this;

	/** ページの合計個数 */
	private static final int PAGE_TOTAL_NUMBER = 5;

	/** 現在表示しているページのindex 0 が一番左 */
	private int mPageNumber = 0;

    /** ボトムメニュー*/
    private ImageView mMenuBtn;

    /** ボトムメニューのボタン */
    private ArrayList<ImageView> mMenuBtnList;

	/** ボトムメニュー イベントリスナー */
	private CategoryMenuListener mCategoryMenuListener = new CategoryMenuListener();

	/** ボトムメニューform */
	private LinearLayout mFooter;

	/** ViewPager(キャッシュされるので表示されていないFragmentがある) */
    private ShufooBaseLoopViewPager mViewPager;

	/** ボトムメニューのID */
	private int[] mMenuIds = { R.id.fMenu0, R.id.fMenu1, R.id.fMenu2,R.id.fMenu3, R.id.fMenu4 };

	/** ボトムメニューの画像 */
	private int[][] mMenuBtnIds = { { R.drawable.s01_gbtn01, R.drawable.s01_gbtn01_on },
	                                { R.drawable.s01_gbtn02, R.drawable.s01_gbtn02_on },
	                                { R.drawable.s01_gbtn03, R.drawable.s01_gbtn03_on },
	                                { R.drawable.s01_gbtn04, R.drawable.s01_gbtn04_on },
	                                { R.drawable.s01_gbtn05, R.drawable.s01_gbtn05_on } };

    /** 現在位置*/
    private Location mLocation;

    /** 最初の起動かどうか*/
    private boolean mFirstActivation = false;

    /**
     * Becomes true once checkFirstActivation has consumed the stored first-activation preference
     * on page 0. Later calls then skip the preference read.
     */
    private boolean mFirstActivationDialogShowed = false;

    static boolean firstboot = true;

    /** リロード防止Flagを定期的に戻すタイマー */
    private Timer mTimer;

    /** ページのアダプタ */
    private ChirashiPagerAdapter adapter;

    /** schemeから起動されたかどうか */
    private boolean mScheme = false;

	/**
	 * 通知からのタイプをもつ変数
	 */
    private String mPushType;

    /**
     * schemeから来た場合のDATA部分
     */
    private String mPushSchemeName;

	/**
	 * Request codes for the screens opened by the go* methods. onActivityResult acts only on
	 * REQUEST_CODE_EDITFAV.
	 */
	private static final int REQUEST_CODE_SETMYAREA = 1;
	private static final int REQUEST_CODE_EDITFAV = 2;
	private static final int REQUEST_CODE_SETFAVMAN = 3;
	private static final int REQUEST_CODE_SETTODAY = 4;
	private static final int REQUEST_CODE_SETTOMORROW = 5;
	private static final int REQUEST_CODE_SETMINI = 6;
	private static final int REQUEST_CODE_SETFAVINFO = 7;
	private static final int REQUEST_CODE_SETINFO = 8;
	private static final int REQUEST_CODE_SETDM = 9;
 
    /** キーボードを遅延して閉じる処理が予約されているかのFlag */
    private boolean mDelayedHiddenKeyboardFlag = false;

    /** 次に復帰タスクをスケジュールで実行するまでの間隔*/
    private int TASK_ACTIVATION_INTERVAL = 100;

    /** 復帰タスクの活性化Flag */
    private boolean mReloadFragmentFlag;

    /** 二重タップ再読み込み防止クリックフラグ */
    private boolean mClicking = false;

    /**
     * すでに１度許諾ダイアログを表示した場合に
     * 許諾ダイアログの表示を抑制させるフラグ
     */
    private static boolean isRequestPermissionOnce = true;

    /**
     * 位置情報許可リクエストをスキップするフラグ
     */
    private static boolean isSkipRequestLocationPermission = false;

    /**
     * Request code checked in onRequestPermissionsResult. It has a different value from every
     * REQUEST_CODE_* constant.
     */
    private final static int REQUEST_PERMISSION = 1001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// タイトルなどをつけない
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.base_fragment_view);
		AndroidUtil.hardwareAccelerationSwitch(this, true);

		// Page choice, checked in order: a non-empty push type comes first. After that the
		// "Activity" flag decides. With no extras, page 0 stays selected.
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mPushType = extras.getString("key_push_type_","");
            mPushSchemeName = extras.getString("key_info_scheme_name_","");

            int activityFlag = extras.getInt("Activity", 0);
			// 通知からの場合、通知に従いページを設定
			if (!TextUtils.isEmpty(mPushType)) {

                // For an agreement push, the scheme extras are written back into this activity's
                // intent, so later code reading getIntent() sees an "otheragree" page key for page
                // 4.
                if(Constants.ACTIVITY_OTHER_AGREEMENT == activityFlag){
                    mPageNumber = 4;
                    getIntent().putExtra("scheme", true);
                    getIntent().putExtra("key_url_", "otheragree");
                }else{
                    // Common.getTargetKeyForPush maps the push type to a target. Favorite gives
                    // page 1, chirashi gives 2 and SEARCH_TYPE_NEW_SHOP_INFO gives 3. The my-page
                    // push and anything unknown fall to page 0.
                    switch (Common.getTargetKeyForPush(mPushType, Constants.ACTIVITY_FIRST_RUNNING)) {
                    case Constants.ACTIVITY_FAVORITE:
                        mPageNumber = 1;
                        break;
                    case Constants.ACTIVITY_MYPAGE_PUSH:
                    default:
                        mPageNumber = 0;
                        break;
                    case Constants.ACTIVITY_CHIRASHI:
                        mPageNumber = 2;
                        break;
                    case Constants.SEARCH_TYPE_NEW_SHOP_INFO:
                        mPageNumber = 3;
                        break;
                    }
                }
			} else if (activityFlag == Constants.ACTIVITY_MYPAGE) {
				mPageNumber = 0;

			} else if (activityFlag == Constants.ACTIVITY_FAVORITE) {
				mPageNumber = 1;

			} else if (activityFlag == Constants.ACTIVITY_CHIRASHI) {
				mPageNumber = 2;

			} else if (activityFlag == Constants.ACTIVITY_MINI) {
				mPageNumber = 3;

			} else if (activityFlag == Constants.ACTIVITY_FIRST_RUNNING) {
                // A scheme launch picks the page by key prefix, tested in order. "mini..." gives
                // 3, "fav..." gives 1, and "other...", "set..." or "setfavmanage..." give 4. Any
                // other key leaves page 0.
                mScheme = extras.getBoolean("scheme", false);
				if (mScheme == true) {
					String scheme = extras.getString("key_url_");
					if (scheme.startsWith("mini")) {
						mPageNumber = 3;
					} else if (scheme.startsWith("fav")) {
						mPageNumber = 1;
					} else if (scheme.startsWith("other") || scheme.startsWith("setfavmanage")
 							|| scheme.startsWith("set"))
                    {
						mPageNumber = 4;

					}
				}
			} else if (activityFlag == Constants.ACTIVITY_MYPAGE_PUSH) {
				mPageNumber = 0;

			} else if (activityFlag == Constants.ACTIVITY_SHOP_INFO) {
				// Only mScheme is kept here. decideWhereToGo later reads the shop id from the same
				// intent.
				mScheme = extras.getBoolean("scheme", false);
				mPageNumber = 0;

			}
		}

        // Runs before the pager exists, so a location fix may already be stored when the pages are
        // built.
        initLocationPermission();
		mViewPager = (ShufooBaseLoopViewPager) findViewById(R.id.pager);
		// PAGE_TOTAL_NUMBER fixes getCount at 5. This matches the five footer buttons and the five
		// cases in getItem.
		adapter = new ChirashiPagerAdapter(getSupportFragmentManager(),PAGE_TOTAL_NUMBER);
		mViewPager.setAdapter(adapter);
		mViewPager.setOnPageChangeListener(new ShufooBaseLoopViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {

            }
			//新しいページが選択された時
			@Override
            public void onPageSelected(int position) {
                // Reads the pager's current item instead of the position argument to find the
                // page's fragment. When the new page holds a ShufooHomeFragment, it is told to
                // reload.
                int idx = mViewPager.getCurrentItem();
            	Fragment f = adapter.getFragmentAt(idx);

            	if (f != null && f instanceof PageAttachmentInterface) {
            	}

                if (f != null && f instanceof ShufooHomeFragment) {
                    ShufooHomeFragment o = (ShufooHomeFragment) f;
                    o.reloadForChanged();
                }
            }

   			//状態が変化した時の処理
			@Override
            public void onPageScrollStateChanged(int state) {
            }
        });
		int pageMargin = getResources().getDimensionPixelSize(R.dimen.view_pager_page_margin);
        mViewPager.setPageMargin(pageMargin);
        // The initial page is set before createFooterMenu because setMenuBar takes the selected
        // index from mViewPager.getCurrentItem(). Calling it afterwards would highlight page 0.
        mViewPager.setCurrentItem(mPageNumber, false);

        createFooterMenu();
        mMenuBtn = mMenuBtnList.get(mPageNumber);

        // Called last, after the pager and footer exist, because the shop-info path adds a
        // fragment and the viewer path starts another activity.
        decideWhereToGo();
	}

    /**
     * 位置情報のパーミッションリクエスト処理
     */
    private void initLocationPermission() {
        /**
         * 位置情報の許可状態を取得
         */
        String permissionState = PermissionUtil.getLocationPermission(this);
        // When PermissionUtil reports "OK", the last known location is read at once and the flag
        // is stored. Otherwise the runtime permission request runs, at most once per process.
        if (permissionState.equals("OK")) {
            /**
             * すでに許可済みなので、位置情報を取得
             */
            getLocation();
            PermissionUtil.setLocationPermissionFlag(this, "OK");
        } else {
            /**
             * 許可されていないので、許可ダイアログを表示する
             */
            requestLocationPermission();
        }
    }

    private void requestLocationPermission() {
        if (isRequestPermissionOnce == false) return;

        // Fine and coarse location are requested together. The answer arrives in
        // onRequestPermissionsResult with REQUEST_PERMISSION.
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        }, REQUEST_PERMISSION);

        // Cleared only after the request has been issued. Later activity instances in the same
        // process therefore return early at the check above.
        isRequestPermissionOnce = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array does nothing and leaves the stored flag as it was.
        if (requestCode == REQUEST_PERMISSION && grantResults.length > 0) {
            if (PermissionUtil.isLocationPermissionGranted(grantResults)) {
                /**
                 * 許諾したので、位置情報の取得処理へ移行
                 */
                getLocation();
                PermissionUtil.setLocationPermissionFlag(this, "OK");
            } else {
                // On refusal, the stored flag becomes "MORE_NG" with the settings toast when both
                // PermissionUtil checks return false. Otherwise it becomes "NG" with the info
                // toast.
                boolean accessFineLocation = PermissionUtil.isAccessFineLocationEnabled();
                boolean accessCoarseLocation = PermissionUtil.isAccessCoarseLocationEnabled();

                if (accessFineLocation == false && accessCoarseLocation == false) {
                    Toast.makeText(this, getString(R.string.permission_request_location_setting), Toast.LENGTH_LONG).show();
                    PermissionUtil.setLocationPermissionFlag(this, "MORE_NG");
                } else {
                    Toast.makeText(this, getString(R.string.permission_request_location_info), Toast.LENGTH_LONG).show();
                    PermissionUtil.setLocationPermissionFlag(this, "NG");
                }
            }
        }
    }

    /**
	 * 色々な画面からの通知のたびに
	 *
	 * 1.どこに飛ぶか
	 * 2.どの画面で終るのかの確認
	 *
	 */
	private boolean decideWhereToGo() {

		// The "Activity" extra is reset to 0 before acting. Anything that reads the same intent
		// again later then does not repeat the forward. Both paths and the default return false.
		switch(getIntent().getIntExtra("Activity", 0)) {
		case Constants.ACTIVITY_SHOP_INFO:

            final String shopid = getIntent().getStringExtra("shopid");
            getIntent().putExtra("Activity", 0);
            callShopInfoFragment(shopid);
            return false;

		case Constants.ACTIVITY_VIEWER:

			getIntent().putExtra("Activity", 0);
			final String shopid2 = getIntent().getStringExtra("shopid");
			// Passes the shop id and the serialized APIContents from the launch intent on to
			// ViewerActivity, with the viewer-URI search type.
			final APIContents chirashi = (APIContents) getIntent().getSerializableExtra("APIContents");

			Intent intent = new Intent(this, ViewerActivity.class);
			intent.putExtra("SearchType", Constants.SEARCH_TYPE_VIEWER_URI);
			intent.putExtra("shopid", shopid2);
			intent.putExtra("APIContents", chirashi);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			startActivityForResult(intent, 0);
		}

		return false;
	}

    /**
     * ボトムメニューのアイコン取得
     */
	private Bitmap setResizeBitmapImage(final ImageView view,final int resId) {
        // inJustDecodeBounds is switched back to false before decoding, so a full bitmap is built.
        // Because inDensity is fixed at 200, the resource's own density is ignored and the image
        // is scaled by device dpi / 200; on a 480 dpi screen that is 2.4x. Any exception leaves
        // bitmap null, and the caller then clears the view's image.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // 縮尺、変形種別の設定
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inScaled = true;
        options.inDither = true;
        options.inDensity = 200;
        options.inSampleSize = 1;
        Bitmap bitmap = null;
        try{
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeResource(getResources(), resId, options);
            // Common.cleanupViewWithThumb runs on the target view after decoding and before the
            // caller assigns the new bitmap.
            Common.cleanupViewWithThumb(view);
        }catch(Exception e){
            System.runFinalization();
            System.gc();
        }

        return bitmap;
	}


    /**
     * ボトムメニューを作成する
     */
	private void createFooterMenu() {
	    // On a second or later call, the bitmaps of the previous buttons are detached and recycled
	    // before they are replaced. On the first call from onCreate, the list is still null and
	    // this is skipped.
	    if (mMenuBtnList != null && mMenuBtnList.size() != 0) {
            for (int i = 0; i < mMenuBtnList.size(); i++) {
                ImageView menuBtn = mMenuBtnList.get(i);
                //関連付けられているDrawableの関連付け解除
                menuBtn.unscheduleDrawable(menuBtn.getDrawable());

                if (menuBtn.getDrawable() instanceof BitmapDrawable) {
                    ((BitmapDrawable) menuBtn.getDrawable()).setCallback(null);

                    if (!((BitmapDrawable) menuBtn.getDrawable()).getBitmap()
                            .isRecycled()) {
                        //関連付けられているBitmapのメモリ開放
                        ((BitmapDrawable) menuBtn.getDrawable()).getBitmap()
                                .recycle();
                    }
                }
                //Drawableを解除
                menuBtn.setImageDrawable(null);
            }
        }


		if (mFooter == null) {
			mFooter = (LinearLayout) findViewById(R.id.footerLayout);
		}

		// Builds the button list from mMenuIds, so list index i is the button for page i. Every
		// button shares mCategoryMenuListener.
		mMenuBtnList = new ArrayList<ImageView>(mMenuIds.length);
		for (int i = 0; i < mMenuIds.length; i++) {
			ImageView imageView = (ImageView) mFooter.findViewById(mMenuIds[i]);
			imageView.setOnClickListener(mCategoryMenuListener);
			mMenuBtnList.add(imageView);
		}
		setupMenuBar();
	}


	/**
	 * メニューバーの設定
	 */
	private void setupMenuBar() {
		// Gives every button its normal icon first. setMenuBar then replaces only the current
		// page's icon with the selected one.
		for (int i = 0; i < mMenuBtnList.size(); i++) {
			mMenuBtnList.get(i).setImageBitmap(setResizeBitmapImage(mMenuBtnList.get(i),mMenuBtnIds[i][0]));
			mMenuBtn = mMenuBtnList.get(i);
		}
		setMenuBar();

	}

	/**
	 * 選択アイコンの設定
	 */
	private void setMenuBar() {
		// Resyncs mPageNumber from the pager, so the highlighted icon always follows the page
		// actually shown.
		mPageNumber = mViewPager.getCurrentItem();
		mMenuBtn = mMenuBtnList.get(mPageNumber);

		mMenuBtn.setImageBitmap(setResizeBitmapImage(mMenuBtnList.get(mPageNumber),mMenuBtnIds[mPageNumber][1]));
	}

	private void checkFirstActivation() {
        // Every branch ends with mFirstActivation set to true. The stored "key_first_activation_"
        // preference is read and set to false only on page 0, and only until
        // mFirstActivationDialogShowed becomes true.
        if (mPageNumber == 0 && !mFirstActivationDialogShowed) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            if (pref.getBoolean("key_first_activation_", true)) {
                mFirstActivation = true;
                // commit() writes synchronously, so the preference is already false if the process
                // dies right after.
                pref.edit().putBoolean("key_first_activation_", false).commit();
                mFirstActivationDialogShowed = true;
            } else {
                mFirstActivation = true;
            }
            return;
        }

        mFirstActivation = true;
    }

    /**
     * メニューバーのアイコンをタップした後の動きを決める
     */
	private final void menuMovementProcessing() {
		// Order matters. Loading on the other pages is stopped first, then one back-stack entry is
		// popped to remove an overlay. Only then is the page switched without animation and the
		// icons redrawn for the new current item.
		FragmentManager manager = getSupportFragmentManager();

		cancelLoading(manager);
		if (manager.getBackStackEntryCount() > 0) {
		    manager.popBackStack();
		}


		mViewPager.setCurrentItem(mPageNumber, false);
		setupMenuBar();

		checkFirstActivation();
	}


	private final void cancelLoading (FragmentManager manager) {
		// Each web fragment type is tied to a page index: ChirashiWebFragment to 2,
		// FavoriteWebFragment to 1, OtherWebFragment to 4 and ShufooBaseFragmentWebActivity to 3.
		// Any fragment whose page is not the target has its loading stopped. A
		// NullPointerException during the scan is swallowed, so the tab switch still goes ahead.
		int id = mPageNumber;
		try{
		List<Fragment> fragments = manager.getFragments();
		for (Fragment fragment : fragments) {
		    if ((fragment instanceof ChirashiWebFragment && id != 2)
		            || (fragment instanceof FavoriteWebFragment && id != 1)
                    || (fragment instanceof OtherWebFragment && id != 4)) {
	        	((ShufooBaseWebFragment) fragment).stopLoading();

	        } else if (fragment instanceof ShufooBaseFragmentWebActivity
                    && id != 3) {
                ((ShufooBaseFragmentWebActivity) fragment).stopLoading();
            }
		}
		}catch(NullPointerException npe){

		}
	}
    /**
     * 二重タップでタスクを実行する。
     */
	private void checkReloadOnCategoryMenu(int category) {
        // Acts only when the given category equals mPageNumber. The first call also starts the
        // flag-clearing timer, which keeps running until cancelTimer.
        if (mPageNumber == category) {
            if (mTimer == null) {
                reloadFragmentFlagChangeTask();
            }
            // 二重クリックF5リロード防止
            if (!mReloadFragmentFlag) {
                // The flag is set before reloading, so further calls skip the reload until the
                // timer's next tick clears it.
                mReloadFragmentFlag = true;
                reloadFragment();
            }
        }
	}

	/**
	 *  ページのFragmentを作り直す
	 */
	public void reloadFragment() {
		// Since getItemPosition always returns POSITION_NONE, this asks the pager to drop its
		// pages and build them again through getItem.
		adapter.notifyDataSetChanged();
	}

	/**
	 * ２度のタップ再表示タスクのスケジューラ
	 */
	public void reloadFragmentFlagChangeTask() {
		// A non-daemon Timer whose task runs at once and then every TASK_ACTIVATION_INTERVAL ms,
		// always setting mReloadFragmentFlag to false.
		mTimer = new Timer(false);
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mReloadFragmentFlag = false;
			}
		}, 0L, TASK_ACTIVATION_INTERVAL);
	}

	private void cancelTimer() {
		// Called from onPause and from the destroy cleanup, so the timer thread stops whenever the
		// activity leaves the foreground.
		mReloadFragmentFlag = false;
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * 位置情報取得
	 *
	 */
	private final void getLocation(){
		// Starts from the newer of the two last known fixes. If GPS has time 1000 and network has
		// time 2000, the network fix is kept. If either is null, the other is used, and both null
		// leave mLocation null.
		LocationManager locationManager = ((LocationManager)getSystemService(LOCATION_SERVICE));
	    if (locationManager == null) {
	    	return;
	    }

        Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        // Locks this, the same object as context, so location() and the listener below share one
        // monitor with this write.
        synchronized (this) {
        	if (gpsLocation == null) {
        		mLocation = networkLocation;
        	} else if (networkLocation == null) {
        		mLocation = gpsLocation;
        	} else {
        		mLocation = gpsLocation.getTime() < networkLocation.getTime() ? networkLocation : gpsLocation;
        	}
        }

        // 一度だけ位置を更新したら解除する
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0F, new LocationListener() {
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }
            @Override
            public void onProviderEnabled(String provider) {

            }
            @Override
            public void onProviderDisabled(String provider) {

            }
            @Override
            public void onLocationChanged(Location location) {
            	try {
            		synchronized(context) {
	                	mLocation = location;
	                	locationManager.removeUpdates(this);
            		}
            	} catch(NullPointerException npe) {
            	}
            }});
	}


	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}


    /**
     * onPause()の対比となるメソッド
     * 詳細 : ⇔ onPause()
     */
	@Override
	protected void onResume() {

		// Runs only when ActivityResumeChecker reports the activity as not alive, or when
		// "key_initialized_" is set. In the first case every dialog registered with DialogLogic is
		// dismissed.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		boolean aliveActivity = ActivityResumeChecker.isAliveActivity();
		if (!aliveActivity || pref.getBoolean("key_initialized_", false)) {
			if (!aliveActivity) {
			    DialogLogic.dismissAll();

    			// A collection is requested when free heap is under an eighth of the total. For
    			// example, with a total of 64 MB the threshold is 8 MB.
    			if (Runtime.getRuntime().freeMemory() < (Runtime.getRuntime().totalMemory() / 8)) {
    	            Log.i("ChirashiApp", "low memory @ BaseFragmentActivity#onResume ");
    	            System.gc();
    			}
			}

			// A set "key_initialized_" is consumed and cleared. Otherwise, if mFirstActivation is
			// true, LaunchActivity is started again and this activity finishes.
			if (pref.getBoolean("key_initialized_", false)) {
				pref.edit().putBoolean("key_initialized_", false).commit();
			} else {
				if (mFirstActivation) {
					// 初回アクティベーションを再び行うためにフラグ操作
				    mFirstActivation = false;
					startActivityForResult(new Intent(this,LaunchActivity.class), 0);
					finish();
				}
			}

		}

		// After finish() above, the rest of the resume is skipped, but super.onResume() must still
		// be called on every path.
		if (isFinishing()) {
		    super.onResume();
		    return;
		}

		checkFirstActivation();

		ActivityResumeChecker.clearLastPauseDate();

		super.onResume();

	}

	/**
	 * onResume()の対比となるメソッド
	 * 詳細 : ⇔ onResume()
	 *
	 */
	@Override
	protected void onPause() {

		super.onPause();

        // A normal pause records the pause time that ActivityResumeChecker later checks. Only a
        // finishing activity clears the DiscCache.
        if (!isFinishing()) {
            ActivityResumeChecker.updateLastPauseDate();
        } else {
            DiscCache cache = new DiscCache(context);
            cache.clearCache();
            cache = null;
        }

		cancelTimer();

	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Reuses the low-memory cleanup; afterwards adapter and mCategoryMenuListener are null.
		onLowMemory();
	}

	@Override
	public void onLowMemory() {
		// While the activity is running its pages, adapter and footer buttons stay in use; the
		// cleanup below runs only from onDestroy.
		if (!isDestroyed()) {
			return;
		}

		// 全ページのビューのクリーンアップ
		if (adapter != null) {
			try {
				int endRange = adapter.getCount();
				// Any exception while walking the pages is ignored, so the cleanup of the timer
				// and buttons below still runs.
				for (int i = 0;i < endRange;i++) {
					Fragment fragment = adapter.getFragmentAt(i);
					if (fragment != null) {
						View view = fragment.getView();
						if (view != null) {
							AndroidUtil.cleanupView(view);
						}
					}
				}
			} catch (Exception e) {
			}
		}

		adapter = null;

		// 各種グローバル領域のクリーンアップ
		cancelTimer();

		mCategoryMenuListener = null;

		if (mMenuBtnList != null && mMenuBtnList.size() != 0) {
			for (int i = 0; i < mMenuBtnList.size(); i++) {
				cleanView(mMenuBtnList.get(i));
			}
		}

	}


	/**
	 * Recursive: the image, background, click and key listeners are cleared on the view and every
	 * descendant. A null view is ignored. A GC and finalization run is requested for every view
	 * visited.
	 */
	public void cleanView(View view) {
        if(view == null) {
            return;
        }
        if (view instanceof ImageView){
        	((ImageView) view).setImageDrawable(null);
        }
        view.setBackground(null);

        if (view instanceof ViewGroup) {
            ViewGroup group = ((ViewGroup) view);
            int count = group.getChildCount();
            for (int i = 0; i < count; i++) {
                View v = group.getChildAt(i);
                cleanView(v);
            }
        }
        view.setOnClickListener(null);
        view.setOnKeyListener(null);
        System.gc();
        System.runFinalization();

		return;
	}

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);

		if (adapter != null) {
	    	// Forwards the focus change only to the fragment of the current page, and only if it
	    	// implements OnWindowFocusChangedListener. After destroy cleanup, adapter is null and
	    	// nothing is sent.
	    	Fragment f = adapter.getFragmentAt(mPageNumber);

	    	if (f != null && f instanceof OnWindowFocusChangedListener) {
	            OnWindowFocusChangedListener listener = (OnWindowFocusChangedListener) f;
	            listener.onRecieveWindowFocusChanged(hasFocus);
            }

		}

    	return;
    }

    /**
     * ViewPagerの各ページのFragmentを生成するアダプタ
     */
	private class ChirashiPagerAdapter extends ShufooFragmentStatePagerAdapter {

	    int mPageNum;

		public ChirashiPagerAdapter(final FragmentManager fm, int pageNum) {
			super(fm);

			mPageNum = pageNum;
		}

        @Override
        public Fragment getItem(final int index) {

            // Pending push and scheme values are moved into the new page's bundle and then
            // cleared. Whichever of pages 0, 1 or 3 is built first receives mPushType, and later
            // builds, including rebuilds from reloadFragment, get "". Pages 2 and 4 receive an
            // empty bundle.
            Bundle bundle = new Bundle();
            Fragment f = null;

            switch (index) {
            case 0:
                bundle.putString("key_push_type_", mPushType);
                bundle.putBoolean("scheme", mScheme);
                bundle.putString("key_info_scheme_name_", mPushSchemeName);

                mPushType = "";
                mScheme = false;
                mPushSchemeName = "";
                f = Fragment.instantiate(context, MyPageFragment.class.getName(), bundle);
                break;
            case 1:
                bundle.putString("key_push_type_", mPushType);

                mPushType = "";
                f = Fragment.instantiate(context, FavoriteWebFragment.class.getName(), bundle);
                break;

            case 2:
                f = Fragment.instantiate(context, ChirashiWebFragment.class.getName(), bundle);
                break;

            case 3:
            	bundle.putString("key_push_type_", mPushType);
            	mPushType = "";
                f = Fragment.instantiate(context, ShufooHomeFragment.class.getName(), bundle);
                break;

            case 4:
                f = Fragment.instantiate(context, OtherWebFragment.class.getName(), bundle);
                break;
            }
            return f;
        }

        /**
         * getItem()とセット
         * 常にPOSITION_NONEを返し、ページを作り直させる
         */
    	@Override
    	public int getItemPosition(Object object) {
    	    return POSITION_NONE;
    	}

    	@Override
    	public int getCount() {
    		return mPageNum;
    	}

    }


    /**
     * ボトムメニューのボタンが押された時のイベント
     */
    private class CategoryMenuListener implements View.OnClickListener {
        /**
         * Starts at the listener's creation time, so taps in the first 750 ms after the activity
         * is built are ignored too.
         */
        private long mClickTime = System.currentTimeMillis();

        @Override
        public void onClick(final View v) {
            // 二重クリック防止
            if (mClicking) {
                return;
            }
            // Accepts a tap only 750 ms or more after the last accepted one. If the last was at
            // 10000 ms, a tap at 10500 is dropped and one at 10800 is handled.
            long d = System.currentTimeMillis() - mClickTime;
            if (d < 750) {
                return;
            }

            mClicking = true;
            mClickTime = System.currentTimeMillis();
            Fragment f = null;

            switch (v.getId()) {
            case R.id.fMenu0:
                mPageNumber = 0;

                checkReloadOnCategoryMenu(mPageNumber);
                menuMovementProcessing();
                break;
            case R.id.fMenu1:
                mPageNumber = 1;

                checkReloadOnCategoryMenu(mPageNumber);
                menuMovementProcessing();
                break;
            case R.id.fMenu2:
            	mPageNumber = 2;

                checkReloadOnCategoryMenu(mPageNumber);
                menuMovementProcessing();
                // インタースティシャル広告表示
                showInterstitial();
                break;
            case R.id.fMenu3:
                // Page 3 does not go through checkReloadOnCategoryMenu. Its fragment is told
                // through pictureUpdateDidLoad, if it implements PageAttachmentInterface, before
                // the switch.
                mPageNumber = 3;
                f = adapter.getFragmentAt(mPageNumber);
                if (f != null && f instanceof PageAttachmentInterface) {
                    PageAttachmentInterface o = (PageAttachmentInterface) f;
                    o.pictureUpdateDidLoad();
                	f = null;
                }

                menuMovementProcessing();
                break;
            case R.id.fMenu4:
                mPageNumber = 4;

                checkReloadOnCategoryMenu(mPageNumber);
                menuMovementProcessing();
                break;
            }
            // onClick runs to the end in one call, so mClicking is true only while this handler
            // executes.
            mClicking = false;
        }
    }


	/**
	 * Implemented by page fragments that want the activity's window focus changes.
	 * onWindowFocusChanged calls it for the current page only.
	 */
	public interface OnWindowFocusChangedListener {
	    public void onRecieveWindowFocusChanged(final boolean hasFocus);
	}

	/**
	 * index上の内容にFragmentを貼り付ける
	 */
	public interface PageAttachmentInterface {
	    public void pictureUpdateDidLoad();
	}

	@Override
	public void delayedHideKeyboard() {
		int pageNumber = getPageNumber();
		// Only pages 1 and 2 hide the keyboard. Nothing is scheduled when the focused view is not
		// an EditText or a hide is already pending.
		if (pageNumber != 1 && pageNumber != 2) {	// お気に入り・チラシのページのみ
			return;
		}

	    final View view = getCurrentFocus();

		if (!mDelayedHiddenKeyboardFlag && view != null && view instanceof EditText) {
		    mDelayedHiddenKeyboardFlag = true;

		    // The keyboard is hidden on the main looper 200 ms later, using the token of the view
		    // that had focus when scheduled. It does nothing if cancelDelayedHideKeyboard ran in
		    // between.
		    Handler h = new Handler(Looper.getMainLooper());
		    h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mDelayedHiddenKeyboardFlag) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        mDelayedHiddenKeyboardFlag = false;
                    }
                }
            }, 200);
		}
	}

	@Override
	public void cancelDelayedHideKeyboard() {
		mDelayedHiddenKeyboardFlag = false;
	}

	public int getPageNumber() {
        return mPageNumber;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only a return from favorite editing is handled: it switches to page 1, reloads it and
        // redraws the footer. Every other request code is ignored.
        switch(requestCode){

        case REQUEST_CODE_EDITFAV:
            mPageNumber = 1;
            checkReloadOnCategoryMenu(mPageNumber);
            menuMovementProcessing();
            break;

        default:
        	break;

        }
    }


	public final void goSetMyArea() {
		startActivityForResult(new Intent(this, MyAreaActivity.class),
				REQUEST_CODE_SETMYAREA);
	}

	public final void goEditFav() {
		startActivityForResult(new Intent(this,
				FavoriteEditingActivity.class), REQUEST_CODE_EDITFAV);
	}

    /**
     * The page key is stored as a scheme extra in this activity's intent, where code reading
     * getIntent() can find it. The activity then switches to and reloads page 4.
     */
    public final void goEtc(String pageKey) {
        getIntent().putExtra("scheme", true);
        getIntent().putExtra("key_url_", pageKey);
        mPageNumber = 4;

        checkReloadOnCategoryMenu(mPageNumber);
        menuMovementProcessing();
    }

	public final void goSetFavManage(final String shopId) {
    	Intent intent = new Intent(this, FavoriteEditingActivity.class);
    	intent.putExtra("shopid", shopId);
		startActivityForResult(intent,
				REQUEST_CODE_SETFAVMAN);
	}

	public final void goSetToday() {
		startActivityForResult(new Intent(this,
				TodayDeliveryTimeActivity.class),
				REQUEST_CODE_SETTODAY);
	}

	public final void goSetTomorrow() {
		startActivityForResult(new Intent(this,
				TomorrowDeliveryTimeActivity.class),
				REQUEST_CODE_SETTOMORROW);
	}

	public final void goSetMini() {
		startActivityForResult(new Intent(this,
				MiniChirashiSettingActivity.class), REQUEST_CODE_SETMINI);
	}

	public final void goSetFavInfo() {
		startActivityForResult(new Intent(this,
				FavoriteShopSettingActivity.class),
				REQUEST_CODE_SETFAVINFO);
	}

	public final void goSetDm() {
		startActivityForResult(new Intent(this,
				DMSettingActivity.class), REQUEST_CODE_SETDM);
	}

	public final void goSetInfo() {
		startActivityForResult(
				new Intent(this, InfoSettingActivity.class),
				REQUEST_CODE_SETINFO);
	}

	/**
	 * Each of these four methods opens WebControllerActivity with a fixed page, a distinct web_key
	 * from 1 to 4 and the display code "100".
	 */
	public final void goOtherAbout() {
		Intent intent = new Intent(this, WebControllerActivity.class);

		intent.putExtra("web_url",
				"https://www.flyer-site.example/t/allianceapp/partner/static_files_v2/about/about_android.html");
		intent.putExtra("web_key", 1);
		intent.putExtra("web_disp_code", "100");
		startActivityForResult(intent, 0);
	}

	public final void goOtherUsage() {
		Intent intent = new Intent(this, WebControllerActivity.class);

		intent.putExtra("web_url",
				"https://www.flyer-site.example/t/allianceapp/partner/static_files_v2/other/howto_android.html");
		intent.putExtra("web_key", 3);
		intent.putExtra("web_disp_code", "100");
		startActivityForResult(intent, 0);
	}

	public final void goOtherAgree() {
		Intent intent = new Intent(this, WebControllerActivity.class);

		intent.putExtra("web_url", "https://point-site.example/app/chirashi/terms/");
		intent.putExtra("web_key", 2);
		intent.putExtra("web_disp_code", "100");
		startActivityForResult(intent, 0);
	}

	public final void goOtherContact() {
		Intent intent = new Intent(this, WebControllerActivity.class);

		intent.putExtra("web_url", "https://point-site.example/support/");
		intent.putExtra("web_key", 4);
		intent.putExtra("web_disp_code", "100");
		startActivityForResult(intent, 0);
	}


    /**
     * The URL goes into this activity's intent as a scheme extra before page 2 is reloaded. When
     * requested, the interstitial is shown after the page switch.
     */
    public final void goChirashiTab(final String url, final boolean useInterstitial) {
        Intent i = getIntent();
        i.putExtra("scheme", true);
        i.putExtra("key_url_", url);
        mPageNumber = 2;

        checkReloadOnCategoryMenu(mPageNumber);
        menuMovementProcessing();

        if (useInterstitial) {
            showInterstitial();
        }
    }

    public final void goChirashiTab(final String url) {
        goChirashiTab(url, false);
    }


    /**
     * インタースティシャル広告を表示させる。
     */
    private void showInterstitial() {
        // Uses the shared InterstitialLogic instance, passing this activity and the fixed value 2.
        InterstitialLogic logic = InterstitialLogic.getInstance();
        logic.showInterstitial(this, 2);
    }

	public final void goMyPageTab() {
		mPageNumber = 0;

        checkReloadOnCategoryMenu(mPageNumber);
        menuMovementProcessing();
	}

	public final void goChirashiMypage() {
		mPageNumber = 2;

        checkReloadOnCategoryMenu(mPageNumber);
        menuMovementProcessing();
	}

	public final void goFavoriteTab() {
		mPageNumber = 1;

	    checkReloadOnCategoryMenu(mPageNumber);
        menuMovementProcessing();
	}

	public final void goNewShopTab() {
	    mPageNumber = 3;

        checkReloadOnCategoryMenu(mPageNumber);
        menuMovementProcessing();
	}

    /**
     * Reads under the same monitor that getLocation and its listener use for writes. It can return
     * null if no fix has been found.
     */
    public final Location location() {
    	synchronized(this) {
    		return mLocation;
    	}
    }

    public final void callShopInfoFragment(final String shopId) {
        Intent intent = getIntent();
        // The shop id is handed over through this activity's intent under "key_name_shop_id_". The
        // new ShopInfoWebFragment is added over baseFragmentRoot.
        intent.putExtra("key_name_shop_id_", shopId);
        final Fragment f = new ShopInfoWebFragment();
        addFragmentOn(R.id.baseFragmentRoot, f, ShopInfoWebFragment.class.getName());
    }


    public final void callSettingFragment() {
        // Sets "key_backbtn_visible_" in the intent before adding SettingFragment over pagerCover.
        // The back-stack listener removes itself once the back stack is empty.
        getIntent().putExtra("key_backbtn_visible_", true);
        addFragmentOn(R.id.pagerCover, new SettingFragment(), SettingFragment.class.getName());

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    getSupportFragmentManager().removeOnBackStackChangedListener(this);

                }
            }
        });
    }

    private AlertDialog mAlertDialog;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
        // Back is always sent to showFinishCheckDialog, and super.onKeyDown is not called for it.
        // All other keys go to the default handling.
        case KeyEvent.KEYCODE_BACK:
            showFinishCheckDialog();

            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showFinishCheckDialog() {

        // An open overlay is closed first by popping one back-stack entry. The exit dialog appears
        // only when the back stack is empty.
        if(getSupportFragmentManager().getBackStackEntryCount() > 0){

            getSupportFragmentManager().popBackStack();

            return;
        }


        // Stops a second dialog from stacking on one already showing.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            return;
        }

        mAlertDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.dialog_message_app_finish)
                .setPositiveButton(R.string.dialog_label_finish,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                finish();
                            }
                        })
                .setNegativeButton(R.string.dialog_label_cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                            }
                        }).create();
        mAlertDialog.setOnDismissListener(null);
        // Not cancelable, so only the two buttons close it. Registering it with DialogLogic lets
        // onResume dismiss it through DialogLogic.dismissAll.
        mAlertDialog.setCancelable(false);
        mAlertDialog.show();

        DialogLogic.addReference(mAlertDialog);
    }
}
