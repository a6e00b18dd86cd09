/*
 * Keeps the user's DM push setting as an int preference that defaults to ON and changes it only
 * after the server accepts the new value. updateServerDMDeliveryStatus runs AsyncAPI, which posts
 * the push registration with edmFlag set to the requested status. On success onPostExecute stores
 * that status locally, and on every outcome it hands the result to the subclass's endAPI.
 */
package jp.pelriza.ecnavixshufoo.logic;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import jp.pelriza.ecnavixshufoo.components.ConCurrentTask;
import jp.pelriza.ecnavixshufoo.dao.PushParamListForPost;
import jp.pelriza.ecnavixshufoo.entities.MyArea;
import jp.pelriza.ecnavixshufoo.util.Common;

public abstract class DMDeliveryLogic {

	public static final int ON = 1;
	public static final int OFF = 0;

	private static class DMDeliveryDao {

		private static final String KEY_DM_DELIVERY = "key_dm_delivery_";

		public static int getDMDeliveryStatus(Context context) {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(context);
			// A missing key yields ON, so shouldPushDM stays true until an update to OFF succeeds.
			return pref.getInt(KEY_DM_DELIVERY, ON);
		}

		public static void updateDMDeliveryStatus(Context context,
												  int status) {

			SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context)
					.edit();
			edit.putInt(KEY_DM_DELIVERY, status);
			edit.commit();
		}

	}

	public static boolean shouldPushDM(Context context) {
		return DMDeliveryDao.getDMDeliveryStatus(context) == ON;
	}

	public void updateServerDMDeliveryStatus(Context context, int status) {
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
			// The stored setting changes only after a successful post, so a failed call leaves the
			// old value in place; endAPI receives null or the caught exception.
			if (result == null) {
				DMDeliveryDao.updateDMDeliveryStatus(context_, status_);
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
				plfp.edmFlag = String.valueOf(status_);
				// A non-200 response, such as 500, becomes an exception, so it takes the same
				// failure path as a network error.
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

	public static String getStringEDM(Context context) {
		// Returns the stored int as text, or "1" when nothing has been stored yet.
		return String.valueOf(DMDeliveryDao.getDMDeliveryStatus(context));
	}

}
