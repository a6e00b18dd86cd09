/*
 * Fetches the notice list JSON from URL_OSHIRASE_LIST and turns its "data" array into Oshirase
 * objects for an APIOshiraseListHolder. onResponse parses the body and calls getOshirase.
 * getOshirase drops entries whose start time is still in the future or that name another device,
 * then sorts the rest with the newest start first. The holder receives the list, the raw response
 * and any error.
 */
package jp.pelriza.ecnavixshufoo.api;

import android.text.TextUtils;

import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.entities.Oshirase;
import jp.pelriza.ecnavixshufoo.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIOshiraseList extends APIBase {

	private APIOshiraseListHolder mAPIOshiraseListHolder;
	public static final String STARTTIME = "startTime";
	public static final String ENDTIME = "endTime";
	public static final String LINKURL = "linkUrl";
	public static final String CONTENTURL = "contentUrl";
	public static final String NEW = "new";
	public static final String TITLE = "title";
	public static final String DATA = "data";
	public static final String DEVICE = "device";

	public APIOshiraseList(APIOshiraseListHolder apiOshiraseListHolder) {
		mAPIOshiraseListHolder = apiOshiraseListHolder;
	}

	public void start() {
		try {
			doAPI(null, Constants.URL_OSHIRASE_LIST);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResponse(Exception error, String response) {
		// Stays null when there was a transport error or an empty response.
		ArrayList<Oshirase> oshiraseArrays = null;
		if (error == null && !TextUtils.isEmpty(response)) {

			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject(response);
			} catch (JSONException e) {
				// jsonObject then stays null, so getJSONArray in getOshirase throws inside its
				// try, which logs and returns null.
				error = e;
			}

			oshiraseArrays= getOshirase(jsonObject);
		}

		mAPIOshiraseListHolder.endAPIOshiraseList(this, oshiraseArrays, response, error);
	}

	protected ArrayList<Oshirase> getOshirase(JSONObject jsonObject) {
		ArrayList<Oshirase> arrays = null;
		// The date pattern comes from Constants.FMT_DATE; one formatter is made per call.
		SimpleDateFormat df = new SimpleDateFormat(Constants.FMT_DATE, Locale.JAPANESE);
		// now is read once, so every entry is compared with the same instant.
		Date now = new Date();

		try {
			JSONArray dataArray = jsonObject.getJSONArray(DATA);
			int countArray = dataArray.length();
			arrays = new ArrayList<Oshirase>();
			for(int i = 0 ; i < countArray ; i++){
				JSONObject jsonData = dataArray.getJSONObject(i);
				Oshirase oshirase = new Oshirase();

				try {
					if (jsonData.has(STARTTIME)) {
						Date startTime = df.parse(jsonData.getString(STARTTIME));
						// Only a start strictly later than now skips the entry; a start equal to
						// now is kept.
						if (startTime.compareTo(now) > 0) {
							continue;
						}
						oshirase.setStartTime(startTime);
					}

					if (jsonData.has(ENDTIME)) {
						Date endTime = df.parse(jsonData.getString(ENDTIME));
						oshirase.setEndTime(endTime);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}

				if (jsonData.has(LINKURL)) {
					oshirase.setLinkUrl(jsonData.getString(LINKURL));
				}
				
				if (jsonData.has(CONTENTURL)) {
					oshirase.setContentUrl(jsonData.getString(CONTENTURL));
				}
				
				if (jsonData.has(NEW)) {
					oshirase.setnewPeriod(jsonData.getString(NEW));
				}

				if (jsonData.has(TITLE)) {
					oshirase.setTitle(jsonData.getString(TITLE));
				}

				if (jsonData.has(DEVICE)) {
					String device = jsonData.getString(DEVICE);
					// The device value is lowercased before it is compared; an entry with no
					// device key is kept for every device.
					if (!device.toLowerCase().equals(Constants.DEVICE)) {
						continue;
					}
					oshirase.setDevice(device);
				}

				arrays.add(oshirase);
			}

			// 新→古
			Collections.sort(arrays, new Comparator<Oshirase>() {
				@Override
				public int compare(Oshirase left, Oshirase right) {
					// Entries without a start time go last, e.g. starts A (earlier), B (later) and
					// one null sort as B, A, null.
					if (null == left.getStartTime() && null == right.getStartTime()) {
						return 0;
					}

					if (null == left.getStartTime()) {
						return 1;
					}

					if (null == right.getStartTime()) {
						return -1;
					}

					return -left.getStartTime().compareTo(right.getStartTime());
				}
			});
		} catch (Exception e) {
			// A JSONException in the loop lands here after arrays was created, so a partly filled,
			// unsorted list is returned.
			Logger.error(e);
		}

		return arrays;
	}


	public interface APIOshiraseListHolder {
		void endAPIOshiraseList(APIOshiraseList apiAPIOshiraseList, ArrayList<Oshirase> oshiraseList, String result, Exception error);
	}

}
