/*
 * Settings screen fragment. It builds the menu rows, shows the delivery-time rows only when a
 * my-area is saved, shows the logout row only when logged in, and opens a sub-activity for each
 * tapped row. A shared mProhibitClick flag blocks repeated taps: any click or onPause sets it, and
 * onResume or a dismissed dialog clears it. If the pager is not on page 4 at creation, a
 * background thread polls until it is, then runs checkFirstActivation on the main thread. The
 * reset dialog runs InitializeTask, which clears server push state, cache, preferences, database
 * and cookies, then restarts at LaunchActivity; logout clears cookies, login status and selected
 * preference keys.
 */
package jp.pelriza.ecnavixshufoo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.net.HttpURLConnection;

import jp.pelriza.ecnavixshufoo.components.ConCurrentTask;
import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.dao.CompatibleDao;
import jp.pelriza.ecnavixshufoo.dao.MyAreaDao;
import jp.pelriza.ecnavixshufoo.dao.ShufooDBAccessor;
import jp.pelriza.ecnavixshufoo.helper.CookieHelper;
import jp.pelriza.ecnavixshufoo.logic.DMListLogic;
import jp.pelriza.ecnavixshufoo.logic.DialogLogic;
import jp.pelriza.ecnavixshufoo.logic.LoginStatus;
import jp.pelriza.ecnavixshufoo.logic.MyAreaLogic;
import jp.pelriza.ecnavixshufoo.util.AndroidUtil;
import jp.pelriza.ecnavixshufoo.util.Common;
import jp.pelriza.ecnavixshufoo.util.RegistrationUtil;

public class SettingFragment extends Fragment
{
	/**
	 * Holds whichever confirmation dialog, reset or logout, was built last; the button listeners
	 * cancel it through this field.
	 */
	private AlertDialog		mAlert					= null;
	private View mView				= null;
	private WebView mWebView					= null;
	/**
	 * Recomputed by settingListView on every call, from whether MyAreaLogic returns a saved area;
	 * it decides whether the two delivery-time rows are shown.
	 */
	private boolean			isSettingMyArea			= true;

	private final MyAreaLogic myAreaLogic = new MyAreaLogic();
	private final Handler mHandler							= new Handler(Looper.getMainLooper());

	/**
	 * Volatile because the polling thread reads it while the main thread sets it to null; null is
	 * the signal that stops the wait.
	 */
	private volatile Thread	mThreadViewPagerCheck	= null;

	/**
	 * Set by the first tap so further taps are ignored until onResume or a dialog's dismiss
	 * listener clears it.
	 */
	private boolean mProhibitClick					= false;
	/**
	 * Becomes true once checkFirstActivation has run; nothing in this class sets it back to false.
	 */
	public boolean mFragmentFirstLoading				= false;


	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mView = inflater.inflate(R.layout.setting_fragment_view, container, false);
        final SettingOnClickListener clickListener = new SettingOnClickListener();

		LinearLayout layout = (LinearLayout) mView.findViewById(R.id.titleBarForSettings);
		layout.setVisibility(View.VISIBLE);

		TextView label = (TextView) layout.findViewById(R.id.titleBarSettings);
		label.setText("設定変更");

		View barCloseButton = layout.findViewById(R.id.titleBarSettingsClose);
		barCloseButton.setVisibility(View.INVISIBLE);

		// The back button appears only when the launching intent asks for it, and the extra is
		// then reset to false so a later rebuild of this view does not show it again.
		if(getActivity().getIntent().getBooleanExtra("key_backbtn_visible_", false))
		{
			View backButton = layout.findViewById(R.id.titleBarBackSettings);
			backButton.setVisibility(View.VISIBLE);
			backButton.setOnClickListener(clickListener);
			getActivity().getIntent().putExtra("key_backbtn_visible_", false);
		}

		// The delivery-time and logout rows get their listeners in settingListView instead,
		// because whether they are shown depends on the current state.
		mView.findViewById(R.id.layoutMyArea).setOnClickListener(clickListener);
		mView.findViewById(R.id.layoutFavorite).setOnClickListener(clickListener);
		mView.findViewById(R.id.layoutFavoriteShop).setOnClickListener(clickListener);
		mView.findViewById(R.id.layoutNews).setOnClickListener(clickListener);
		mView.findViewById(R.id.layoutCacheClear).setOnClickListener(clickListener);

        // Run here and again in onStart, so rows reflect a my-area or login change made in another
        // screen.
        settingListView();

		String versionText;
		try
		{
			// With Constants.environmentFlag set, the label reads "TestServer " followed by the
			// version name; otherwise it is the bare version name.
			versionText = Constants.environmentFlag
							? "TestServer " + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_ACTIVITIES).versionName
							: getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
			TextView textView = (TextView) mView.findViewById(R.id.layoutVersionName);
			textView.setText(versionText);
		}
		catch(PackageManager.NameNotFoundException e1)
		{
			// If package info cannot be found, the version label keeps the text from the layout.
			e1.printStackTrace();
		}

		// Runs after the view is fully set up, because checkFirstActivation may open the favorite
		// editor straight away.
		checkViewPagerAttach();

		return mView;

	}


	private void checkViewPagerAttach()
	{
		final BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
		if(4 != activity.getPageNumber())
		{
			mThreadViewPagerCheck = new Thread(new Runnable()
											{
												@Override public void run()
												{
													// Polls every 100 ms; the loop also ends when
													// onDestroy sets the field to null.
													while (null != mThreadViewPagerCheck && 4 != activity.getPageNumber())
													{
														Common.trySleep(100);
													}

													// A null field here means the fragment was destroyed
													// during the wait, so nothing is posted.
													if(null == mThreadViewPagerCheck) { return; }

													// Posted to the main looper because
													// checkFirstActivation starts activities and sends
													// analytics from UI code; the field is cleared there
													// to mark the wait as finished.
													mHandler.post(new Runnable()
																	{
																		@Override public void run()
																		{
																			mThreadViewPagerCheck = null;
																			checkFirstActivation();
																		}
																	});
												}
											});

			mThreadViewPagerCheck.start();
		}
		else
		{
			checkFirstActivation();
		}

	}

	private void checkFirstActivation()
	{
		final BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
		// The posted runnable can run after the fragment has been detached, in which case
		// getActivity returns null and nothing is done.
		if(null == activity) { return; }

		mFragmentFirstLoading = true;

		if(activity.getIntent().getBooleanExtra("key_go_favorite_edit_", false))
		{
			// The extra is reset before opening the editor so the jump to favorite editing happens
			// only once per intent.
			activity.getIntent().putExtra("key_go_favorite_edit_", false);
			goEditFav();
		}
		else
		{
			if(4 == activity.getPageNumber())
			{
				// The screen view is sent only when page 4 is current, and never on the path that
				// opens the favorite editor.
				AnalyticsWebInterface.sendScreenView(getActivity(), "設定変更");
			}
		}
	}




	@Override
	public void onStart()
	{
		super.onStart();
		// Rebuilding on each start picks up changes made in the sub-activities, for example a
		// newly saved my-area.
		settingListView();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Ends the wait for page 4 when the settings page was never shown.
		mThreadViewPagerCheck = null;
		// Stops, detaches and destroys mWebView if one is held, then requests garbage collection.
		webViewDestroy();
		System.gc();
	}

	// WebViewを破棄する
	private void webViewDestroy()
	{
		if(null != mWebView)
		{
			mWebView.stopLoading();

			// WebViewClient、WebChromeClientを未登録の状態にする
			mWebView.setWebChromeClient(null);
			mWebView.setWebViewClient(null);

			// WebViewのリソースを解放する
			mWebView.destroy();
			mWebView = null;
		}
	}


	/**
	 * Builds a non-cancelable dialog whose only button is close, and registers it with DialogLogic
	 * like the other dialogs here.
	 */
	private void showLogoutFailureDialog(int messageId)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setMessage(messageId)
			.setNegativeButton(R.string.button_name_close, new DialogInterface.OnClickListener()
			{
				@Override public void onClick(DialogInterface dialog, int which)
				{
				}
			});

		AlertDialog alert = builder.create();
		alert.setOnDismissListener(null);
		alert.setCancelable(false);
		alert.show();

		DialogLogic.addReference(alert);
	}


	private void activityFinish()
		{

			// A throwaway WebView is created only to clear history and the cache with disk files,
			// then destroyed at once.
			WebView cache_delete_webView = new WebView(getActivity());
			cache_delete_webView.clearHistory();
			cache_delete_webView.clearCache(true);
			cache_delete_webView.destroy();

			((BaseFragmentActivity) getActivity()).finish();
			System.gc();

			startActivity(new Intent(getActivity(),LaunchActivity.class));
		}

	// リストの設定
	private void settingListView()
	{
		// A null result from getMyArea means no area is saved, which hides the delivery-time rows
		// and their dividers.
		if(null == myAreaLogic.getMyArea(getActivity()))
		{
			isSettingMyArea = false;
		}
		else
		{
			isSettingMyArea = true;
		}

        // A fresh listener per call is fine because it keeps no state of its own and reads only
        // the fragment's fields.
        final SettingOnClickListener clickListener = new SettingOnClickListener();

        if(isSettingMyArea)
        {
        	RelativeLayout layoutItem;
        	layoutItem	= (RelativeLayout) mView.findViewById(R.id.layoutTodayChirashi);
        	layoutItem.setVisibility(View.VISIBLE);
        	layoutItem.setOnClickListener(clickListener);
        	mView.findViewById(R.id.divider1).setVisibility(View.VISIBLE);
        	layoutItem	= (RelativeLayout) mView.findViewById(R.id.layoutTomorrowChirashi);
        	layoutItem.setVisibility(View.VISIBLE);
        	layoutItem.setOnClickListener(clickListener);
        	mView.findViewById(R.id.divider2).setVisibility(View.VISIBLE);
		}
        else
        {
        	RelativeLayout layout = (RelativeLayout) mView.findViewById(R.id.layoutTodayChirashi);
        	layout.setVisibility(View.GONE);
        	mView.findViewById(R.id.divider1).setVisibility(View.GONE);
        	layout = (RelativeLayout) mView.findViewById(R.id.layoutTomorrowChirashi);
        	layout.setVisibility(View.GONE);
        	mView.findViewById(R.id.divider2).setVisibility(View.GONE);
        }

        setupFavoriteMenu();

        setupLoginOrLogout(clickListener);
    }

	private void setupLoginOrLogout(final SettingOnClickListener listener)
	{
		// The logout row is shown only when LoginStatus reports a completed login, and the
		// listener is attached only if one was passed.
		if(LoginStatus.getInstance().hasDone(getActivity()))
		{
			LinearLayout layout = (LinearLayout) mView.findViewById(R.id.layoutLogout);
			layout.setVisibility(View.VISIBLE);
			if(null != listener)
			{
				layout.setOnClickListener(listener);
			}
		}
		else
		{
			mView.findViewById(R.id.layoutLogout).setVisibility(View.GONE);
		}
	}

	/**
	 * Always makes the favorite row and its divider visible; it runs from settingListView,
	 * onResume and onActivityResult.
	 */
	private void setupFavoriteMenu()
	{
		RelativeLayout layoutItem;
		layoutItem	= (RelativeLayout) mView.findViewById(R.id.layoutFavorite);
		layoutItem.setVisibility(View.VISIBLE);

		ImageView divisionLine = (ImageView) mView.findViewById(R.id.divider3);
		divisionLine.setVisibility(View.VISIBLE);
	}

	private final void goEditFav()
	{
		final CallingModalActivity activity = ((CallingModalActivity) getActivity());
		Intent intent = new Intent(getActivity(), FavoriteEditingActivity.class);
		// Every launch in this class uses request code 0, and onActivityResult does not check the
		// code.
		startActivityForResult(intent, 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// A null result intent is ignored; a result whose "FavData" extra is false re-runs the
		// favorite menu setup.
		if( null != intent && !intent.getExtras().getBoolean("FavData"))
		{
			setupFavoriteMenu();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Taps stay blocked while paused; onResume clears the flag.
		mProhibitClick = true;
		// Called directly, onLowMemory here only requests garbage collection.
		onLowMemory();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		setupFavoriteMenu();
		mProhibitClick = false;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		//明示的にViewを解放する
		AndroidUtil.cleanupView(mView);
		mView = null;
	}

	@Override
	public void onLowMemory()
	{
		System.gc();
	}

    //オンクリックリスナ
    private class SettingOnClickListener implements View.OnClickListener
    {
		@Override public void onClick(View v)
		{
			if(mProhibitClick) { return; }
			// Set before the switch, so each row opens at most one screen or dialog until the flag
			// is cleared.
			mProhibitClick = true;

			Intent intent;
			// The bundle is filled and sent to analytics only in the reset and logout cases.
			Bundle bundle = new Bundle();
			switch(v.getId())
			{
				case R.id.layoutTodayChirashi:
					intent	= new Intent(getActivity(), TodayDeliveryTimeActivity.class);
					startActivityForResult(intent, 0);
					break;
				case R.id.layoutTomorrowChirashi:
					intent	= new Intent(getActivity(), TomorrowDeliveryTimeActivity.class);
					startActivityForResult(intent, 0);
					break;
				case R.id.layoutMyArea:
					intent = new Intent(getActivity(), MyAreaActivity.class);
					startActivityForResult(intent, 0);
					break;
				case R.id.layoutFavoriteShop:
					intent = new Intent(getActivity(), FavoriteShopSettingActivity.class);
					startActivityForResult(intent, 0);
					break;
			case R.id.layoutCacheClear:
				// Logs the tap, then asks for confirmation; the dismiss listener clears the click
				// gate, so taps resume only once the dialog closes.
				bundle.putString("item_id", "tap_initialization");
				bundle.putString("item_name", "初期化");
				AnalyticsWebInterface.sendLogEvent(getContext(), "action_click", bundle);
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("すべてのデータを初期化します");
					builder.setMessage("よろしいですか？");
					builder.setNegativeButton("いいえ", new DialogBtnListener());
					builder.setPositiveButton("はい", new DialogBtnListener());
					mAlert = builder.create();
					mAlert.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						@Override public void onDismiss(DialogInterface dialog)
						{
							mProhibitClick = false;
						}
					});
					mAlert.show();
					DialogLogic.addReference(mAlert);

					break;
				case R.id.layoutDm:
					intent	= new Intent(getActivity(), DMSettingActivity.class);
					startActivityForResult(intent, 0);
					break;
				case R.id.layoutNews:
					intent	= new Intent(getActivity(), InfoSettingActivity.class);
					startActivityForResult(intent, 0);
					break;
				case R.id.layoutFavorite:		// お気に入り編集
					goEditFav();
					break;
			case R.id.layoutLogout:
				// Same flow as reset: analytics event, confirmation dialog, and the gate cleared
				// on dismiss.
				bundle.putString("item_id", "tap_logout");
				bundle.putString("item_name", "ログアウト");
				AnalyticsWebInterface.sendLogEvent(getContext(), "action_click", bundle);
					AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
					builder2.setTitle(null);
					builder2.setMessage(getResources().getString(R.string.message_logout_message));
					builder2.setNegativeButton("いいえ", new DialogBtnLogoutListener());
					builder2.setPositiveButton("はい", new DialogBtnLogoutListener());
					mAlert = builder2.create();
					mAlert.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						@Override public void onDismiss(DialogInterface dialog)
						{
							mProhibitClick = false;
						}
					});
					mAlert.show();
					DialogLogic.addReference(mAlert);
					break;

				case R.id.titleBarBackSettings:
					// Goes back by popping the activity's fragment back stack.
					getActivity().getSupportFragmentManager().popBackStack();
					break;
			}
		}
    }

    // ダイアログのボタンリスナ
    private class DialogBtnListener implements DialogInterface.OnClickListener
    {
		@Override public void onClick(DialogInterface dialog, int which)
		{
			switch(which)
	        {
		        case DialogInterface.BUTTON_NEGATIVE:	// いいえ
					// ダイアログを閉める
					mAlert.cancel();
		        	break;
		        case DialogInterface.BUTTON_POSITIVE:	// はい
					// 設定をクリアして起動
					new InitializeTask().execute();
		        	break;
	        }
		}
    }

    // ダイアログのボタンリスナ
    private class DialogBtnLogoutListener implements DialogInterface.OnClickListener
    {
		@Override public void onClick(DialogInterface dialog, int which)
		{
			switch(which)
	        {
		        case DialogInterface.BUTTON_NEGATIVE:	// いいえ
					// ダイアログを閉める
					mAlert.cancel();
		        	break;
		        case DialogInterface.BUTTON_POSITIVE:	// はい

					// Cookies and login status are cleared first; the listed preference keys are
					// then removed with a synchronous commit before the activity switches to the
					// my-page tab.
					CookieHelper.logoutCookie(getActivity());
					LoginStatus.getInstance().logout(getActivity());
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

					pref.edit()
							.remove("key_chirashi_app_user_id_")
							.remove("key_chirashi_app_key_")
							.remove("key_chirashi_app_session_id_")
							.remove("key_lastPointGetDate_")
							.remove("key_stamp_06_")
							.remove("key_stamp_20_")
							.commit();

					final BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
					activity.goMyPageTab();
		        	break;
	        }
		}
    }

    // 初期化処理
  	private class InitializeTask extends ConCurrentTask<Void,Exception>
  	{

		/**
		 * Created in onPreExecute and ended in onPostExecute, whatever the result.
		 */
		private ProgressDialog	progressDialog_	= null;

		@Override protected void onPreExecute()
		{
			// 処理中ダイアログ表示
			progressDialog_ = Common.showProgressDialog(getActivity(), null, "設定中です", null);
		}

		@Override protected Exception doInBackground(Void... params)
		{
			// Steps run in order, and the first exception skips the rest and is handed to
			// onPostExecute; if restrainPush throws, logout has already run but cache, database
			// and preferences are untouched.
			Exception ex = null;
			try
			{
				LoginStatus.getInstance().logout(getActivity());
				restrainPush();
				fileClear(getActivity().getCacheDir());
				// The accessor is reinitialized before the database file is deleted.
				ShufooDBAccessor.reInitialize();
				getActivity().getDatabasePath("Shufoo.db").delete();
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
				// These three flags are written after fileClear has wiped the preferences, so they
				// survive the reset.
				pref.edit().putBoolean("key_initialized_", true).commit();
				pref.edit().putBoolean("key_first_activation_", true).commit();
				pref.edit().putBoolean("key_initialization_execution_", true).commit();

				CookieHelper.initializeCookie();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				ex = e;
			}
			return ex;
		}

		@Override protected void onPostExecute(Exception ex)
		{
			// 処理中ダイアログ消去
			progressDialog_ = Common.endProgressDialog(progressDialog_);

			if(null != ex)
			{
				Common.showRetry(getActivity(), "初期化できませんでした", false,
									new DialogInterface.OnClickListener()
									{

										@Override public void onClick(DialogInterface dialog, int which)
										{
											new InitializeTask().execute();
										}
									}, null);
			}
			else
			{
				activityFinish();
			}
		}

		/**
		 * Fails in three ways: no network service, an empty registration id, or any response other
		 * than HTTP 200. The request carries the version name, the registration id and the SUID.
		 */
		private void restrainPush() throws Exception
		{
			if(AndroidUtil.getNoServiceFlag(getActivity()))
			{
				throw new Exception("ネットワーク接続がありません");
			}

			final String registrationId = RegistrationUtil.getRegistrationId(getActivity());

			if(TextUtils.isEmpty(registrationId))
			{
				Log.e("shufoo", "registrationIDが取得出来ません");
				throw new Exception("NO reg ID!");
			}

			final int statusCode = Common.sendPostRequestForInitPush(getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_ACTIVITIES).versionName, registrationId, Common.getSUID(getActivity())).code();

			if(HttpURLConnection.HTTP_OK != statusCode)
			{
				Log.w("shufoo", "status: " + statusCode);
				throw new Exception("通信に失敗しました");
			}
		}

		/**
		 * Besides deleting files, every call, including each recursive call for a subdirectory,
		 * clears cookies, today's flyer files, the saved my-area, the preferences and the saved
		 * message list and history.
		 */
		private void fileClear(File fileOrDir)
		{
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookies(null);
			cookieManager.flush();

			CompatibleDao.TodayChirashiFileDao.delete(getActivity());
			MyAreaDao.deleteMyArea(getActivity());
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

			// Read before clear() so the version code, the agreement flag and the SUID can be
			// written back.
			int versionCode = pref.getInt("VersionCode", 0);
			boolean accepted = pref.getBoolean("key_agreement_completed_", false);
			String suid = Common.getSUID(getActivity());

			SharedPreferences.Editor editor = pref.edit();
			editor.clear();
			// After the clear, "myareaset" is stored as true together with the preserved values.
			editor.putBoolean("myareaset", true);
			editor.putInt("VersionCode", versionCode);
			editor.putBoolean("key_agreement_completed_", accepted);
			editor.putString("DeviceId_VALUE", suid);

			editor.commit();

			DMListLogic.removeSavedDMList(getActivity());
			DMListLogic.removeHistory(getActivity());

			String[] children = fileOrDir.list();
			// Files are deleted and subdirectories are recursed into, but the directories
			// themselves are not removed.
			for(String child : children)
			{
				File file = new File(fileOrDir.getPath() + "/" + child);
				if(file.isDirectory())
				{
					fileClear(file);
				}
				else
				{
					file.delete();
				}
			}
		}
  	}

}
