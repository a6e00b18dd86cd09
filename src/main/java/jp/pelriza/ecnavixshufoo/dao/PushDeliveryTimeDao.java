/*
 * Reads the delivery hours sent with push registration and sends that registration to the server
 * again. The static getters read the default preferences under keys shared with the today and
 * tomorrow delivery settings. updateServerDeliveryTime starts a task that loads the my-area data,
 * builds the push parameters and posts them to Constants.SERVER_PUSH. The task then passes the
 * outcome to the subclass's endRead.
 */
package jp.pelriza.ecnavixshufoo.dao;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import jp.pelriza.ecnavixshufoo.components.ConCurrentTask;
import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.entities.MyArea;
import jp.pelriza.ecnavixshufoo.logic.MyAreaLogic;
import jp.pelriza.ecnavixshufoo.util.Common;

/**
 * プッシュ登録で送る配信時間の取得と、サーバーへの再送信.
 * 本日/明日の配信時間はTodayDeliveryTimeDao/TomorrowDeliveryTimeDaoが保存した値を読む.
 */
public abstract class PushDeliveryTimeDao {

	/** 本日の配信時間 (TodayDeliveryTimeDaoと同じキー) */
	private static final String KEY_TD_DELIVERY_TIME = "DeliveryTime";
	/** 本日の配信しない指定 (TodayDeliveryTimeDaoと同じキー) */
	private static final String KEY_TD_NOT_NOTICE_FLAG = "DeliveryTimeNotNoticeFlag";
	/** 明日の配信時間 (TomorrowDeliveryTimeDaoと同じキー) */
	private static final String KEY_TM_DELIVERY_TIME = "DeliveryTimeTm";
	/** 明日の配信しない指定 (TomorrowDeliveryTimeDaoと同じキー) */
	private static final String KEY_TM_NOT_NOTICE_FLAG = "DeliveryTimeNotNoticeFlagTm";

	/**
	 * 公開時間イベントの配信時間.
	 * 設定する画面がなく保存されないので、常に既定値.
	 * @param context コンテキスト
	 * @param def 既定値
	 * @return 配信時間
	 */
	public static int getHourTypeFresh(final Context context, final int def) {
		// The context is not read; the caller's default passes straight through.
		return def;
	}

	/**
	 * 本日の配信時間.
	 * @param context コンテキスト
	 * @param def 未保存時の値
	 * @return 配信時間 (配信しないなら-1)
	 */
	public static int getHourTypeToday(final Context context, final int def) {
		return getHourType(context, KEY_TD_DELIVERY_TIME, KEY_TD_NOT_NOTICE_FLAG, def);
	}

	/**
	 * 明日の配信時間.
	 * @param context コンテキスト
	 * @param def 未保存時の値
	 * @return 配信時間 (配信しないなら-1)
	 */
	public static int getHourTypeTomorrow(final Context context, final int def) {
		return getHourType(context, KEY_TM_DELIVERY_TIME, KEY_TM_NOT_NOTICE_FLAG, def);
	}

	/**
	 * The time key is checked first, so if it is absent def is returned even when the not-notice
	 * flag is set. Otherwise a true flag gives -1, and a missing flag falls back to
	 * Constants.DEFAULT_NOT_NOTICE_FLAG. Example: a stored hour of 7 with the flag false gives 7,
	 * and the same hour with the flag true gives -1.
	 */
	private static int getHourType(final Context context, final String keyTime,
			final String keyNotNotice, final int def) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		if (!pref.contains(keyTime)) {
			return def;
		}
		if (pref.getBoolean(keyNotNotice, Constants.DEFAULT_NOT_NOTICE_FLAG)) {
			return -1;
		}
		return pref.getInt(keyTime, def);
	}

	/**
	 * 現在の設定でプッシュ登録を送り直す. 結果はendReadに通知する.
	 * @param context コンテキスト
	 */
	public void updateServerDeliveryTime(final Context context) {
		new AsyncAPI(context).execute();
	}

	/**
	 * 送信終了 (UIスレッド).
	 * @param e エラー(成功時はnull)
	 */
	protected abstract void endRead(Exception e);

	private class AsyncAPI extends ConCurrentTask<Void, Exception> {

		private Context mContext;

		public AsyncAPI(Context context) {
			super();
			mContext = context;
		}

		@Override
		protected Exception doInBackground(Void... params) {
			Exception e = null;
			try {
				// 登録情報を取得
				MyArea myArea = new MyAreaLogic().getMyArea(mContext);

				// API Call
				PushParamListForPost plfp = new PushParamListForPost(mContext);
				plfp = plfp.setPushParam(mContext, myArea);
				// Any response code other than 200 becomes an exception, so it reaches endRead
				// through the same catch as any other failure.
				if (200 != Common.sendPostRequest(Constants.SERVER_PUSH, plfp.getList()).code()) {
					throw new Exception("通信に失敗しました");
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				e = e1;
			}
			// null here means the post returned 200.
			return e;
		}

		@Override
		protected void onPostExecute(Exception result) {
			endRead(result);
		}
	}
}
