/*
 * Checks, as soon as it is built, whether a newer app version is published, and shows an update
 * dialog if so. The constructor saves the installed version code in shared preferences, then asks
 * APIShufooUpdate for the update list. endShufooUpdate keeps that list and requests the server
 * time, and serverTimeDidLoad runs the comparison. The no-service flag, a failed request or a
 * missing server time end the check at once. Every path calls endUpdateCheck except the
 * must-update dialog, whose only button opens the store.
 */
package jp.pelriza.ecnavixshufoo.logic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.pelriza.ecnavixshufoo.R;
import jp.pelriza.ecnavixshufoo.api.APIServerTime;
import jp.pelriza.ecnavixshufoo.api.APIShufooUpdate;
import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.entities.UpdateInfoBean;
import jp.pelriza.ecnavixshufoo.util.AndroidUtil;
import jp.pelriza.ecnavixshufoo.util.Common;
import jp.pelriza.ecnavixshufoo.util.Logger;

/**
 * シュフーの更新チェック仕様です
 */
/**
 * @class UpdateCheck 
 * @category Logic
*/
public class UpdateCheck implements APIShufooUpdate.APIShufooUpdateHolder, APIServerTime.ServerTimeHolder {
	
	/**
	 * アラートダイアログオブジェクト
	 */
	private AlertDialog mAlertDialog;
	/**
	 * コンテキスト
	 */
	private Context mContext;
	
	/**
	 * PackageInfo
	 */
	private PackageInfo mPackageInfo;
	/**
	 * ソフトウェアバージョン
	 */
	private int mVersionCode;
	/**
	 * コールバック　インターフェイス
	 */
	private UpdateCheckCallback mCallback;
	
	/**
	 * UpdateInfoBeanオブジェクト
	 */
	private List<UpdateInfoBean> mUpdateInfoBeanList;
	
	

	
	
	public interface UpdateCheckCallback {
		abstract void endUpdateCheck();
	}

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 */
	public UpdateCheck(Context context,UpdateCheckCallback callback) {
		// The check starts here, so the callback may run before the constructor returns, for
		// example when the no-service flag is set.
		mContext = context;
		mCallback = callback;
		checkApplicationVersion();
		return;
	}
	
	/**
	 * アプリのバージョンチェック
	 */
	private void checkApplicationVersion() {
		// バージョンチェック処理開始
		// 端末内に保存されたバージョン情報を取得する
		appVersionInfoRetention();
		int preVersionCode = 0;
		if(mPackageInfo != null) {
			preVersionCode = mPackageInfo.versionCode;
		}
		// 起動時にサーバーからバージョン情報を取得しそれを参照する。
		getShufooVersionInfo();
	}
	
	/**
	 * バージョン情報保存
	 */
	private void appVersionInfoRetention() {
		// バージョン情報を取得
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor sharedPrefs = sp.edit();
		// Reads the code saved by an earlier run, or 0 if there is none, before it is overwritten
		// with the installed versionCode below.
		mVersionCode = sp.getInt("VersionCode", 0);
		Logger.debug("VersionCode(preference) ="+String.valueOf(mVersionCode));		
		try {
			mPackageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Logger.debug("VersionCode ="+String.valueOf(mPackageInfo.versionCode));
		sharedPrefs.putInt("VersionCode", mPackageInfo.versionCode);
		// commit writes the value synchronously on this thread.
		sharedPrefs.commit();
		return;
	}
	
	/**
	 * サーバーからバージョン情報を取得
	 */
	private void getShufooVersionInfo() {
		if(AndroidUtil.getNoServiceFlag(mContext)) {
			mCallback.endUpdateCheck();
			return;
		}
		new APIShufooUpdate(this);
		
	}

	@Override
	public void endShufooUpdate(List<UpdateInfoBean> updateInfoBeanList, Exception exception) {
		// シュフー更新通信終了
		if (exception != null || updateInfoBeanList == null) {
			mCallback.endUpdateCheck();
			return;
		}
		
		// The list is copied, so later changes to the passed list do not affect the check.
		mUpdateInfoBeanList = new ArrayList<UpdateInfoBean>(updateInfoBeanList);
		APIServerTime.getServerTime(this);
	}

	@Override
	public void serverTimeDidLoad(Exception e, Date serverDate) {
		checkVersionName(e, serverDate);
	}

	private void checkVersionName(Exception e, Date serverDate) {
		if (e != null || serverDate == null) {
			mCallback.endUpdateCheck();
			return;
		}
		
		//時刻ずれを設定
		Common.setTimeGap(mContext, serverDate);

		//　自分のバージョン
		String nowVer = mPackageInfo.versionName;
		// The version name is split on dots, e.g. "3.2.1" gives {"3","2","1"}. Each part must
		// parse as an int; a part the app version lacks counts as 0, so 3.2 against 3.2.1 is older.
		String[] nowVers = nowVer.split("\\.", 0);
		
		UpdateInfoBean effectiveUInfo = null;
		boolean isMUFinal = false;
		
		for(UpdateInfoBean uInfo : mUpdateInfoBeanList) {
			// Entries with no version, or whose start date is after the server time, are skipped;
			// a start equal to the server time counts. Order matters, because the first entry left
			// becomes the effective one.
			if (TextUtils.isEmpty(uInfo.getVersion()) || uInfo.getUpdateStartDate().getTime() > serverDate.getTime()) {
				continue;
			}
			
			// For entries after the effective one, only the must-update flag can change. It is
			// turned on when the entry is newer than the app and marked must-update, and it is
			// never turned off.
			if(effectiveUInfo != null) {
				// 同じバージョンだから更新の必要はありません
				// 新しいバージョンだから更新の必要はありません
				// 古いバージョンだから更新が必要です
				String[] verS = uInfo.getVersion().split("\\.", 0);
				// Worked case: app 3.4 against entry 3.3.9 stops at the second part because 4 > 3,
				// so there is no update. App 3.2.1 against 3.3 finds 2 < 3 and counts as older.
				for(int i = 0; i < verS.length; i++) {
					int nowV = i < nowVers.length ? Integer.parseInt(nowVers[i]) : 0;
					if(!(nowV <= Integer.parseInt(verS[i]))) {
						break;
					}
					// 同じバージョンだから更新の必要はありません
					// 新しいバージョンだから更新の必要はありません
					// 古いバージョンだから更新が必要です
					if((nowV < Integer.parseInt(verS[i]))) {
						boolean mustUpdate = Boolean.valueOf(uInfo.getMustUpdate());
						if(mustUpdate) {
							isMUFinal = mustUpdate;
						}
						break;
					}
				}
				continue;
			}
			
			// The device check applies only to the first eligible entry. If the SDK is below its
			// minimum, the whole check ends with no dialog.
			int minimumDeviceVersion = uInfo.getMinimumDeviceVersion();
			if (Build.VERSION.SDK_INT < minimumDeviceVersion) {
				// アップデートは不要。端末不一致
				mCallback.endUpdateCheck();
				return;
			}
			
			isMUFinal = Boolean.valueOf(uInfo.getMustUpdate());
			effectiveUInfo = uInfo;
		}
		
		if (effectiveUInfo != null) {
			// Only the entry's parts are compared, and equal parts all the way count as the same
			// version. For example, app 3.2.1 against entry 3.2 shows no dialog.
			String[] verS = effectiveUInfo.getVersion().split("\\.", 0);
			for(int i = 0; i < verS.length; i++) {
				int nowV = i < nowVers.length ? Integer.parseInt(nowVers[i]) : 0;
				if(!(nowV <= Integer.parseInt(verS[i]))) {
					break;
				}
				// 同じバージョンだから更新の必要はありません
				// 新しいバージョンだから更新の必要はありません
				// 古いバージョンだから更新が必要です
				if((nowV < Integer.parseInt(verS[i]))) {
					updateDialogShow(isMUFinal, effectiveUInfo);
					return;
				}
			}
		}
		
		mCallback.endUpdateCheck();
	}
	
	// ダイアログを表示。該当のユーザーにだけ表示
	private void updateDialogShow(final boolean isMUFinal, final UpdateInfoBean uInfo) {
		// まだダイアログ表示中だったら多重に表示させない
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			return;
		}
		// The must-update dialog has only the update button and never calls endUpdateCheck, so the
		// flow stops there. The optional dialog ends the check through either button.
		if (isMUFinal) {
			mAlertDialog = new AlertDialog.Builder(mContext)
			.setMessage(R.string.dialog_message_app_update)
			.setNegativeButton(R.string.dialog_label_update, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					startMarket(uInfo);
				}
			})
			.create();
		} else {
			mAlertDialog = new AlertDialog.Builder(mContext)
			.setMessage(R.string.dialog_message_app_update)
			.setPositiveButton(R.string.dialog_label_afterwards, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					mCallback.endUpdateCheck();
				}
			})
			.setNegativeButton(R.string.dialog_label_update, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					startMarket(uInfo);
					mCallback.endUpdateCheck();
				}
			})
			.create();
		}
		mAlertDialog.setOnDismissListener(null);
		// The dialog cannot be cancelled, so the optional path ends only through one of its
		// buttons.
		mAlertDialog.setCancelable(false);
		
		mAlertDialog.show();
		DialogLogic.addReference(mAlertDialog);
	}
	
	private void startMarket(UpdateInfoBean uInfo) {
		// The entry's store URL is used when it is not empty; otherwise the default from Constants
		// is used.
		Uri uri = Uri.parse(Constants.URL_MARKET_URL);
		String url = uInfo.getStoreUrl();
		if (!TextUtils.isEmpty(url)) {
			uri = Uri.parse(url);
		}
		
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// NEW_TASK lets the activity start when mContext is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		mContext.startActivity(intent);
	}
}
