/*
 * Requests app version information from the app-info server and passes the parsed list to a
 * holder. The constructor starts the request at once. onResponse turns the data array into
 * UpdateInfoBean objects in the server's order. The holder receives either a list with a null
 * error or a null list with an error.
 */
package jp.pelriza.ecnavixshufoo.api;

import android.os.Handler;
import android.os.Looper;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.entities.UpdateInfoBean;
import jp.pelriza.ecnavixshufoo.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * アプリのバージョン情報を取得するAPI<br/>
 * レスポンスの形式 (新しいものから順に):
 * <pre>
 * {"data":[{"version":"1.2.0", "updateStartDate":"2024/05/01 00:00:00", "mustUpdate":"false",
 *           "minimumDeviceVersion":26, "storeUrl":"market://details?id=jp.pelriza.ecnavixshufoo"}, ...]}
 * </pre>
 */
public class APIShufooUpdate extends APIBase {

	/**
	 * 通信終了時にAPI先に通知するためのI/F
	 */
	public interface APIShufooUpdateHolder {
		void endShufooUpdate(List<UpdateInfoBean> list, Exception e);
	}

	private APIShufooUpdateHolder mHolder;

	/**
	 * コンストラクタ. 取得を開始し、結果は必ず後でメインスレッドに通知する
	 * @param holder
	 */
	public APIShufooUpdate(APIShufooUpdateHolder holder) {
		mHolder = holder;
		try {
			doAPI(null, Constants.SERVER_APP_INFO);
		} catch (final MalformedURLException e) {
			// Posted instead of called directly, so the holder is never invoked from inside the
			// constructor.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					mHolder.endShufooUpdate(null, e);
				}
			});
		}
	}

	@Override
	protected void onResponse(Exception e, String str) {
		List<UpdateInfoBean> list = null;
		if (e == null) {
			try {
				// A missing data key or an entry that is not an object throws a JSONException,
				// which becomes the reported error.
				list = parseJSON(str);
			} catch (Exception ex) {
				e = ex;
			}
		}
		// Not null-checked: the constructor requires a holder.
		mHolder.endShufooUpdate(list, e);
	}

	/**
	 * JSONをパースする
	 */
	private List<UpdateInfoBean> parseJSON(String json) throws Exception {
		// An empty data array gives an empty list, which is different from the null list sent with
		// an error.
		JSONArray data = new JSONObject(json).getJSONArray("data");
		List<UpdateInfoBean> list = new ArrayList<UpdateInfoBean>();
		for (int i = 0; i < data.length(); i++) {
			JSONObject obj = data.getJSONObject(i);
			UpdateInfoBean bean = new UpdateInfoBean();
			bean.setVersion(JsonUtil.getString(obj, "version"));
			bean.setUpdateStartDate(JsonUtil.getDate(obj, "updateStartDate"));
			bean.setMustUpdate(JsonUtil.getString(obj, "mustUpdate"));
			bean.setMinimumDeviceVersion(JsonUtil.getInteger(obj, "minimumDeviceVersion"));
			bean.setStoreUrl(JsonUtil.getString(obj, "storeUrl"));
			list.add(bean);
		}
		return list;
	}
}
