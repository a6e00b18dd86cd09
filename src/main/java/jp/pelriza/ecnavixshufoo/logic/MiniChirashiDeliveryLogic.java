/*
 * Tracks two mini-flyer push settings, my-area and favorite, as int preferences that both default
 * to ON. This class writes only the my-area value. updateMiniDeliveryStatus sets it directly,
 * while updateServerMiniChirashiDeliveryStatus runs AsyncAPI, which posts the push registration
 * with miniMyAreaFlag set and, if the post succeeds, stores the same value before calling the
 * subclass's endAPI. The favorite key is read but never written here, so it reports ON unless a
 * value is already stored.
 */
package jp.pelriza.ecnavixshufoo.logic;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import jp.pelriza.ecnavixshufoo.components.ConCurrentTask;
import jp.pelriza.ecnavixshufoo.dao.PushParamListForPost;
import jp.pelriza.ecnavixshufoo.entities.MyArea;
import jp.pelriza.ecnavixshufoo.util.Common;

public abstract class MiniChirashiDeliveryLogic {

	public static final int ON = 1;
	public static final int OFF = 0;

	private static class MiniChirashiDeliveryDao {

		private static final String KEY_MINI_MY_AREA = "key_mini_my_area_";
		private static final String KEY_MINI_FAVORITE = "key_mini_favorite_";

		public static void updateMiniDeliveryStatus(Context context, int status) {

			SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context)
					.edit();
			// Writes only the my-area key; the favorite setting is left untouched.
			edit.putInt(MiniChirashiDeliveryDao.KEY_MINI_MY_AREA, status);
			edit.commit();
		}

		public static int getMiniMyAreaDeliveryStatus(Context context) {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(context);
			// Falls back to ON when nothing is stored.
			return pref.getInt(MiniChirashiDeliveryDao.KEY_MINI_MY_AREA, MiniChirashiDeliveryLogic.ON);
		}

		public static int getMiniFavoriteDeliveryStatus(Context context) {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(context);
			return pref.getInt(MiniChirashiDeliveryDao.KEY_MINI_FAVORITE, MiniChirashiDeliveryLogic.ON);
		}
	}

	public static boolean shouldPushMyArea(Context context) {
		return MiniChirashiDeliveryDao.getMiniMyAreaDeliveryStatus(context) == ON;
	}

	public static String getStringPushMyArea(Context context) {
		// Returns the stored int as text, such as "1" for ON or "0" for OFF.
		return "" + MiniChirashiDeliveryDao.getMiniMyAreaDeliveryStatus(context);
	}

	public static boolean shouldPushFavorite(Context context) {
		return MiniChirashiDeliveryDao.getMiniFavoriteDeliveryStatus(context) == ON;
	}

	public static String getStringPushFavorite(Context context) {
		return "" + MiniChirashiDeliveryDao.getMiniFavoriteDeliveryStatus(context);
	}

	/**
	 * Saves locally without contacting the server, unlike the server update, which stores only
	 * after the post succeeds.
	 */
	public static void updateMiniDeliveryStatus(Context context, int status) {
		MiniChirashiDeliveryDao.updateMiniDeliveryStatus(context, status);
	}

	/**
	 * On the request parameters, this changes only miniMyAreaFlag to the given value.
	 */
	public void updateServerMiniChirashiDeliveryStatus(Context context, int myAreaStatus) {
		new AsyncAPI(context, myAreaStatus).execute();
	}

	private class AsyncAPI extends ConCurrentTask<Void, Exception> {

		private Context context_;

		private int myAreaStatus_;

		public AsyncAPI(Context context, int myAreaStatus) {
			super();
			this.context_ = context;
			this.myAreaStatus_ = myAreaStatus;
		}

		@Override
		protected Exception doInBackground(Void... params) {
			Exception e = null;
			try {
				// 登録情報を取得
				MyArea myArea = new MyAreaLogic().getMyArea(context_);

				// API Call
				PushParamListForPost plfp = new PushParamListForPost(context_);
				plfp = plfp.setPushParam(context_, myArea);
				plfp.miniMyAreaFlag = String.valueOf(myAreaStatus_);
				// A non-200 status is raised as an exception, so it follows the same failure path
				// as a network error.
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

		@Override
		protected void onPostExecute(Exception result) {
			// Stores the new value only after a successful post, so a failed request keeps the
			// previous setting; endAPI is called in both cases.
			if (result == null) {
				MiniChirashiDeliveryDao.updateMiniDeliveryStatus(context_, myAreaStatus_);
			}
			endAPI(result);
		}

	}

	protected abstract void endAPI(Exception e);

}
