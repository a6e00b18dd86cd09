/*
 * Splash screen that decides which screen to open and then opens it. onCreate reads the launch
 * Intent, using push-type extras and then URL-scheme data to set targetKey, shopId, mContentsId
 * and mSchemeName; an info push carrying a URL is opened 1000 ms later as a separate view intent.
 * It also fetches the Firebase token and sends it to the server unless the same token was already
 * sent successfully. onResume creates an UpdateCheck and a 500 ms timer that clears mDelayFlag;
 * endUpdateCheck clears mUpdateCheck on the main thread and calls doStartActivity, which polls
 * every 100 ms until both gates are open, lets missing my-area or agreement override targetKey,
 * starts the chosen screen and finishes the splash.
 */
package jp.pelriza.ecnavixshufoo;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Window;
import android.widget.ImageView;

import androidx.preference.PreferenceManager;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;

import jp.pelriza.ecnavixshufoo.api.APIAccess;
import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.logic.DiscCache;
import jp.pelriza.ecnavixshufoo.logic.LoginStatus;
import jp.pelriza.ecnavixshufoo.logic.MyAreaLogic;
import jp.pelriza.ecnavixshufoo.logic.UpdateCheck;
import jp.pelriza.ecnavixshufoo.util.ActivityResumeChecker;
import jp.pelriza.ecnavixshufoo.util.AndroidUtil;
import jp.pelriza.ecnavixshufoo.util.Common;
import jp.pelriza.ecnavixshufoo.util.RegistrationUtil;

/**
 * スプラッシュ
 */
public class LaunchActivity extends ShufooBaseActivity implements UpdateCheck.UpdateCheckCallback {
	
	private final static String TAG = LaunchActivity.class.getSimpleName();
	
	private ImageView iv;
	private UpdateCheck mUpdateCheck;
	/**
	 * A Constants.ACTIVITY_* value (or SEARCH_TYPE_NEW_SHOP_INFO) set from extras or a scheme in
	 * onCreate, which doStartActivity may still overwrite before switching on it.
	 */
	private int targetKey;
	/**
	 * Main-looper handler shared by the 100 ms polling and endUpdateCheck, so doStartActivity
	 * always runs on the UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	
	
	private String mPushType;
	private String mSchemeName;
	private String shopId;
	private String mContentsId;
	
	/** 広告ID */
	private final String QUERY_PARAMETER_CID = "cid";
	/** 広告IDなし */
	private final String QUERY_PARAMETER_CID_NONE = "None";

	/**
	 * Starts true and is cleared by the 500 ms timer set in onResume; doStartActivity sets it back
	 * to true once it passes the gate, so a second call waits until a later timer clears it again.
	 */
	private boolean mDelayFlag = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityResumeChecker.clearLastPauseDate();
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.launch);

		// Uses the application context, so the channel exists before any later notification is
		// posted from this launch; the system keeps an existing channel with the same ID, so
		// repeating this on every launch is harmless.
		createNotificationChannel();

			Intent intent = getIntent();
			
			if(intent != null) {
				// 読み込み先
				targetKey = intent.getIntExtra(Constants.KEY_ACTIVITY, Constants.ACTIVITY_FIRST_RUNNING);

				new APIAccess(this, "splash");

				//Firebase instance IDを取得する.(非同期処理のため分離)
				FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
					@Override
					public void onSuccess(String regId) {

						Context context = ShufooApp.getInstance();
						final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

						String prefRegId = sp.getString(Constants.KEY_REGISTRATION_ID, "");
						boolean isSentId = sp.getBoolean("SEND_REGISTRATION_ID", false);

						// Sending is skipped only when the token is unchanged and the sent flag is
						// set; a new token, or a previous failure, leads to another send.
						if (regId.equals(prefRegId) && isSentId) {
							//Firebase instance IDが既にサーバーに送信済なので再送信しない
							return;
						}

						MyMessagingService.regId_ = regId;

						//サーバーにFirebase instance IDを送信
						RegistrationUtil.setupRegistrationId(LaunchActivity.this, getApplicationContext(), new RegistrationUtil.OnDatabaseUpdateCallback() {
							@Override
							public void done(boolean success) {
								// The flag is written only on success, so a failed registration is
								// tried again on the next launch.
								if (success) {
									//サーバーにFirebase instance IDが登録できたら、送信成功フラグを立てる
									sp.edit().putBoolean("SEND_REGISTRATION_ID", true).apply();
								}
							}
						});
					}
				});

				// Check 第1段階
				checkPreferenceState();
				// The result is discarded here; doStartActivity calls getMyArea again to decide on
				// the tours.
				new MyAreaLogic().getMyArea(this);

				mPushType = intent.getStringExtra(Constants.KEY_PUSH_TYPE);

				// A missing or empty push type falls through to ACTIVITY_FIRST_RUNNING below.
				if (!TextUtils.isEmpty(mPushType)) {
					if (Constants.PUSH_TYPE_INFO.equals(mPushType)) {
						// URL指定の有無
						final String url = intent.getStringExtra(Constants.KEY_INFO_URI);
						// Without a URL the page-number extra picks the target; with a URL the
						// target stays as read from KEY_ACTIVITY, and the URL is opened 1000 ms
						// later on top of whatever screen is launched.
						if (TextUtils.isEmpty(url)) {
							targetKey = intent.getIntExtra(Constants.KEY_PAGE_NUM, Constants.ACTIVITY_FIRST_RUNNING);
						} else {
							// 少し遅らせてURLを開く
							Handler handler = new Handler(Looper.getMainLooper());
							handler.postDelayed(new Runnable() {

								@Override
								public void run() {
									final Uri uri = Uri.parse(url);
									Intent intent = new Intent(Intent.ACTION_VIEW, uri);
									// NEW_TASK is set on the view intent before startActivity.
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(intent);
								}
							}, 1000);
						}

						// 詳細情報を抽出
						if (Constants.ACTIVITY_SHOP_INFO == targetKey) {
							// For info pushes the shop id is only taken when the target is shop
							// info or the viewer, which also takes the contents id.
							shopId = intent.getStringExtra(Constants.KEY_SHOP_ID);
						}
						// チラ見え配信
						else if (Constants.ACTIVITY_VIEWER == targetKey) {
							shopId = intent.getStringExtra(Constants.KEY_SHOP_ID);
							mContentsId = intent.getStringExtra(Constants.KEY_CONTENTS_ID);
						}

						// スキーム時の処理
						mSchemeName = intent.getStringExtra(Constants.KEY_INFO_SCHEME_NAME);

					} else {
						// Other push types are mapped by Common.getTargetKeyForPush, with
						// ACTIVITY_FIRST_RUNNING as the fallback.
						targetKey = Common.getTargetKeyForPush(mPushType, Constants.ACTIVITY_FIRST_RUNNING);
					}
				} else {
					targetKey = Constants.ACTIVITY_FIRST_RUNNING;
				}

				// Scheme data is handled after the push extras, so a matching scheme overrides
				// targetKey and shopId chosen above.
				String dataString = intent.getDataString();
				if (dataString != null) {
					// parseScheme writes its flags into the launch Intent itself, and
					// doStartActivity later reads them back through getIntent().
					parseScheme(dataString, intent);
				}

				//スマートフォンユーザー識別ログ
				AnalyticsWebInterface.sendSUID(this);
			}
	}


	public static void createNotificationChannel() {
		int importance = NotificationManager.IMPORTANCE_DEFAULT;
		NotificationChannel channel = new NotificationChannel(Constants.CHANNEL_ID, Constants.CHANNEL_NAME, importance);
		// Register the channel with the system
		NotificationManager notificationManager = ShufooApp.getInstance().getApplicationContext().getSystemService(NotificationManager.class);
		notificationManager.createNotificationChannel(channel);
	}


	/**
	 * Patterns are tried in the order shop info, chirashi, favourite, and only the first match is
	 * used; shop info and favourite take the shop id from group 1, chirashi takes shop and
	 * contents ids from groups 2 and 3. With no match the fields are left as they were. Returns
	 * the cid query parameter, or null if it is absent.
	 */
	private final String parseScheme(String dataString, Intent newIntent) {
		final Matcher shopInfoScheme = Constants.PATTERN_SHUFOOSHOPINFO.matcher(dataString);
		final Matcher chirashiScheme = Constants.PATTERN_SHUFOOCHIRASHIINFO.matcher(dataString);
		final Matcher setFavScheme = Constants.PATTERN_SHUFOOSHOPFAV.matcher(dataString);

		if (shopInfoScheme.find()) {
			// 親店舗画面のみURLスキーム
			shopId = shopInfoScheme.group(1);
			targetKey = Constants.ACTIVITY_SHOP_INFO;
			newIntent.putExtra(Constants.KEY_URL, Constants.SCHEME_SHUFOOSHOPINFO);
			newIntent.putExtra(Constants.KEY_SCHEME, true);

		} else if (chirashiScheme.find()) {
			// チラ
			shopId = chirashiScheme.group(2);
			mContentsId = chirashiScheme.group(3);
			targetKey = Constants.ACTIVITY_VIEWER;
			newIntent.putExtra(Constants.KEY_SCHEME, true);
		} else if (setFavScheme.find()) {
			// お気に入り登録or解除
			shopId = setFavScheme.group(1);
			// The favourite scheme opens the top screen, which the FIRST_RUNNING case forwards the
			// SCHEME_SETFAVMANAGE URL and shop id to.
			targetKey = Constants.ACTIVITY_FIRST_RUNNING;
			newIntent.putExtra(Constants.KEY_URL, Constants.SCHEME_SETFAVMANAGE);
			newIntent.putExtra(Constants.KEY_SCHEME, true);
			newIntent.putExtra(Constants.KEY_SHOP_ID, shopId);
		}
		return getQueryParameter(dataString, QUERY_PARAMETER_CID);
	}

	
	/**
	 * Marks the app as installed, removes an obsolete key and clears the disk cache; commit writes
	 * synchronously on the UI thread.
	 */
	private void checkPreferenceState() {
		SharedPreferences preference = PreferenceManager
				.getDefaultSharedPreferences(this);

		if (!preference.getBoolean(Constants.KEY_INSTALLED, false)) {
			// インストール時の処理
			preference.edit().putBoolean(Constants.KEY_INSTALLED, true)
					.commit();
		}

		// 'ScreenOrientation_Orientation' preference key is no longer used. Remove it if it exists.
		if (preference.contains("ScreenOrientation_Orientation")) {
			preference.edit().remove("ScreenOrientation_Orientation").commit();
		}
		// Runs on every onCreate, so the disk cache starts empty on each launch of the splash.
		DiscCache disCache = new DiscCache(getBaseContext());
		disCache.clearCache();
	}	
	


	/**
	 * Uri.getQueryParameter returns the decoded value of the first occurrence, or null when
	 * absent, and throws UnsupportedOperationException for an opaque URI such as a mailto: string.
	 */
	private String getQueryParameter(String dataString, String value) {
		Uri uri = Uri.parse(dataString);
		return uri.getQueryParameter(value);
	}

	
	@Override
	protected void onStart() {
		super.onStart();
	}

	
	@Override
	protected void onResume() {
		super.onResume();

		// An existing check is reused; once endUpdateCheck has cleared the field, a later onResume
		// starts a new check.
		if (mUpdateCheck == null) {
			mUpdateCheck = new UpdateCheck(this, this); 
		}
		
		AnalyticsWebInterface.sendScreenView(this, "スプラッシュ");
		iv = (ImageView) findViewById(R.id.launch_bg);
		
		// Each onResume starts a fresh Timer that cancels itself after its single run.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				mDelayFlag = false;
				timer.cancel();
			}
		}, 500);
	}
	
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

	}

	
	/**
	 * Example: if the update check ends 200 ms after onResume, this call finds mDelayFlag still
	 * true and re-posts at 300, 400 and 500 ms, passing on the first run after the 500 ms timer
	 * has cleared the flag.
	 */
	private void doStartActivity() {
        if (mDelayFlag || mUpdateCheck != null) {
			// 構築時間を確保
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					doStartActivity();
				}
			}, 100);
			return;
		}
		mDelayFlag = true;

		// 読み込み準備
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);

		// 設定情報の有無
		if (new MyAreaLogic().getMyArea(this) == null) {
			// With no my-area set, the target is replaced whatever the push or scheme asked for:
			// users with a completed login get the my-area tour, others the first tour.
			if (LoginStatus.getInstance().hasDone(this)) {
				// マイエリア設定ツアーへ
				targetKey = Constants.ACTIVITY_MY_AREA_TOUR;
			} else {
				// 初回ツアーへ
				targetKey = Constants.ACTIVITY_FIRST_TOUR;
			}
		}

		// 同意済みのチェック
		if (!preference.getBoolean(Constants.KEY_AGREEMENT_COMPLETED, false)) {
			// Checked last, so a missing agreement wins over every other target, including the
			// tours.
			targetKey = Constants.ACTIVITY_AGREEMENT;
		}

		final Intent intent = getIntent();
		Intent newIntent = null;
		switch (targetKey) {
		case Constants.ACTIVITY_FIRST_TOUR:
			// 初回使用時
			newIntent = new Intent(this, FirstTourActivity.class);
			newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			break;

		case Constants.ACTIVITY_MY_AREA_TOUR:
			newIntent = new Intent(this, MyAreaTourActivity.class);
			newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			break;
		// Returns before the shared startActivity and finish below, so leaving the splash depends
		// on ShopInfoOrViewer.callViewer; an exception from it also ends the method here.
		case Constants.ACTIVITY_VIEWER:
			try {
				boolean isScheme = intent.getBooleanExtra(Constants.KEY_SCHEME, false);
				final ShopInfoOrViewer sov = new ShopInfoOrViewer();
				sov.callViewer(this, shopId, mContentsId, true, isScheme);
			} catch (Exception e) {
			}
			return;
		case Constants.ACTIVITY_MYPAGE_PUSH:
			// チラ画面へ遷移
			newIntent = new Intent(this, BaseFragmentActivity.class);
			newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			newIntent.putExtra(Constants.KEY_ACTIVITY, Constants.ACTIVITY_MYPAGE_PUSH);
			newIntent.putExtra(Constants.KEY_SCHEME, false);
			newIntent.putExtra(Constants.KEY_PUSH_TYPE, mPushType);
			newIntent.putExtra(Constants.KEY_INFO_SCHEME_NAME, mSchemeName);
			BaseFragmentActivity.firstboot = true;
			break;

		case Constants.ACTIVITY_CHIRASHI:
			// 近くのチラシ画面へ遷移
			newIntent = new Intent(this, BaseFragmentActivity.class);
			newIntent.putExtra(Constants.KEY_ACTIVITY, Constants.ACTIVITY_CHIRASHI);
			newIntent.putExtra(Constants.KEY_PUSH_TYPE, mPushType);
			break;
		case Constants.ACTIVITY_SHOP_INFO:
			// 協賛店情報
			newIntent = new Intent(this, BaseFragmentActivity.class);
			newIntent.putExtra(Constants.KEY_ACTIVITY, Constants.ACTIVITY_SHOP_INFO);
			newIntent.putExtra(Constants.KEY_SHOP_ID, shopId);
			newIntent.putExtra(Constants.KEY_SCHEME, intent.getBooleanExtra(Constants.KEY_SCHEME, false));
			newIntent.putExtra(Constants.KEY_PUSH_TYPE, mPushType);
			newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			break;
		case Constants.ACTIVITY_FIRST_RUNNING:
			// トップへ遷移
			newIntent = new Intent(this, BaseFragmentActivity.class);
			newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			newIntent.putExtra(Constants.KEY_ACTIVITY, Constants.ACTIVITY_FIRST_RUNNING);
			newIntent.putExtra(Constants.KEY_SCHEME, intent.getBooleanExtra(Constants.KEY_SCHEME, false));
			newIntent.putExtra(Constants.KEY_URL, intent.getStringExtra(Constants.KEY_URL));
			newIntent.putExtra(Constants.KEY_SHOP_ID, shopId);
			BaseFragmentActivity.firstboot = true;
			break;
		case Constants.ACTIVITY_AGREEMENT:
			// 規約同意画面へ遷移
			newIntent = new Intent(this, AgreementActivity.class);
			// While agreement is pending, a shop id from a push or scheme is passed on to
			// AgreementActivity together with the shop-info target.
			if (!TextUtils.isEmpty(shopId)) {
				newIntent.putExtra(Constants.KEY_ACTIVITY, Constants.ACTIVITY_SHOP_INFO);
				newIntent.putExtra(Constants.KEY_SHOP_ID, shopId);
				newIntent.putExtra(Constants.KEY_SCHEME, intent.getBooleanExtra(Constants.KEY_SCHEME, false));
			}
			break;

		case Constants.ACTIVITY_FAVORITE:
			// お気に入り設定画面へ遷移
			newIntent = new Intent(this, BaseFragmentActivity.class);
			newIntent.putExtra(Constants.KEY_ACTIVITY, Constants.ACTIVITY_FAVORITE);
			newIntent.putExtra(Constants.KEY_PUSH_TYPE,mPushType);
			newIntent.putExtra(Constants.KEY_SHOP_ID, shopId);
			break;

		case Constants.SEARCH_TYPE_NEW_SHOP_INFO:
			// 全国ミニ画面(都道府県版）へ遷移
			newIntent = new Intent(this, BaseFragmentActivity.class);
			newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Uses 2 when the extra is missing and saves the value with commit before the launch.
			int typeNum = getIntent().getIntExtra(Constants.KEY_MINI_TYPE, 2);
			preference.edit().putInt(Constants.KEY_MINI_TYPE, typeNum).commit();
			newIntent.putExtra(Constants.KEY_PUSH_TYPE,mPushType);
			newIntent.putExtra(Constants.KEY_SHOP_ID_FROM_PUSH, getIntent().getStringExtra(Constants.KEY_SHOP_ID));

			newIntent.putExtra(Constants.KEY_LOCATION_TYPE, getIntent().getStringExtra(Constants.KEY_LOCATION_TYPE));
			break;
		case Constants.ACTIVITY_OTHER_AGREEMENT:
			newIntent = new Intent(this, BaseFragmentActivity.class);
			newIntent.putExtra(Constants.KEY_ACTIVITY, Constants.ACTIVITY_OTHER_AGREEMENT);
			newIntent.putExtra(Constants.KEY_PUSH_TYPE, mPushType);
			break;
		// Any unmatched targetKey opens BaseFragmentActivity with no KEY_ACTIVITY extra.
		default:
			// 補足処理: 対応のない遷移先はトップへ
			newIntent = new Intent(this, BaseFragmentActivity.class);
			newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			break;
		}
		startActivity(newIntent);
		// Cleared after the launch so the push type is not forwarded again if this instance runs
		// doStartActivity a second time.
		mPushType = "";
		finish();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		AndroidUtil.cleanupView(iv);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void endUpdateCheck() {
		// Clearing the field is what releases the wait in doStartActivity. Posted, so that a check
		// that ends inside its constructor (offline) is cleared after onResume has stored it.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mUpdateCheck = null;
				doStartActivity();
			}
		});
	}

}
