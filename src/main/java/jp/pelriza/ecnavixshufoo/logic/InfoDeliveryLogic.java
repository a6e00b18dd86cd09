/*
 * Keeps the info push setting as an int preference that defaults to ON and changes it only after
 * the server accepts the new value. updateServerInfoDeliveryStatus runs AsyncAPI, whose sendPush
 * posts the push registration built from the user's area with infoFlag set to the requested
 * status. onPostExecute saves that status when no exception came back, then calls the subclass's
 * endAPI with the outcome.
 */
package jp.pelriza.ecnavixshufoo.logic;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import jp.pelriza.ecnavixshufoo.components.ConCurrentTask;
import jp.pelriza.ecnavixshufoo.dao.PushParamListForPost;
import jp.pelriza.ecnavixshufoo.entities.MyArea;
import jp.pelriza.ecnavixshufoo.util.Common;

public abstract class InfoDeliveryLogic {

	public static final int ON = 1;
	public static final int OFF = 0;

	private static class InfoDeliveryDao {

		private static final String KEY_INFO_DELIVERY = "key_info_delivery_";

		public static int getInfoDeliveryStatus(Context context) {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(context);
			// With no stored value this returns ON, so shouldPushInfo stays true until an update
			// to OFF succeeds.
			return pref.getInt(KEY_INFO_DELIVERY, ON);
		}

		public static void updateInfoDeliveryStatus(Context context,
				int status) {

			SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context)
					.edit();
			edit.putInt(KEY_INFO_DELIVERY, status);
			edit.commit();
		}

	}

	public static boolean shouldPushInfo(Context context) {
		return InfoDeliveryDao.getInfoDeliveryStatus(context) == ON;
	}

	public void updateServerInfoDeliveryStatus(Context context, int status) {
		new AsyncAPI(context, status).execute();
	}

	private class AsyncAPI extends ConCurrentTask<Void, Exception> {

		private Context context_;

		private int status_;

		public AsyncAPI(Context context, int status) {
			super();
			this.context_ = context;
			this.status_ = status;
		}

		@Override
		protected Exception doInBackground(Void... params) {
			return sendPush(this.context_);
		}

		@Override
		protected void onPostExecute(Exception result) {
			// A failed post leaves the stored setting unchanged; endAPI gets null on success or
			// the caught exception.
			if (result == null) {
				InfoDeliveryDao.updateInfoDeliveryStatus(context_, status_);
			}
			endAPI(result);
		}

		private Exception sendPush(Context context) {
			Exception e = null;

			try {
				// 登録情報を取得
				MyArea myArea = new MyAreaLogic().getMyArea(context);

				// API Call
				PushParamListForPost plfp = new PushParamListForPost(context);
				plfp = plfp.setPushParam(context, myArea);
				plfp.infoFlag = String.valueOf(status_);
				// A response other than 200 is converted into an exception, so every failure,
				// including a bad status, reaches the caller the same way.
				if (200 != Common.sendPostRequest("https://api.flyerapp.example/t/allianceapp/push/regist_push_user_android.php",
						plfp.getList()).code()) {
					throw new Exception("通信に失敗しました");
				}

			} catch (Exception e1) {
				e1.printStackTrace();
				e = e1;
			}

			return e;
		}

	}

	protected abstract void endAPI(Exception e);

	public static String getStringInfo(Context context) {
		// Returns the stored int as text, or "1" when nothing has been stored yet.
		return String.valueOf(InfoDeliveryDao.getInfoDeliveryStatus(context));
	}

}
