/*
 * Fetches the DM list for the logged-in user, saves the raw JSON to private storage and parses it
 * into a DMListLogic.DMList. start() issues the request with a BaseHolder. apiBaseDidLoad stores
 * the error or the parsed list in fields. onResponse then hands those fields to the callback and
 * ignores its own arguments.
 */
package jp.pelriza.ecnavixshufoo.api;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.ParseException;

import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.logic.DMListLogic;
import jp.pelriza.ecnavixshufoo.logic.LoginStatus;
import jp.pelriza.ecnavixshufoo.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIDMList extends APIBase {
	
	public interface APIDMListCallback {
	    void endAPIDMList(final APIDMList api, final Exception error, final DMListLogic.DMList list);
	}
	
	private final static String FILE_NAME = "DMIndexList.json";
	
	private APIDMListCallback mCallback;
	
	private Context mContext;
	
	private Exception mException;
	
	public DMListLogic.DMList dmList;

	public APIDMList(APIDMListCallback callback) {
		this.mCallback = callback;
	}

	public void start(Context context){
		this.mContext = context;
		// The user's coid and the fixed values 1 and 25 fill the format placeholders.
		final String url = String.format(Constants.API_DM_LIST, LoginStatus.getInstance().getCoid(context), 1, 25);
		try {
			doAPI(new BaseHolder(), url);
		} catch (MalformedURLException e) {
			//HTTP URL以外が渡っていることはないので問題なし
		}
	}
	
	@Override
	protected void onResponse(Exception e, String responseStr) {
		// Reports what BaseHolder stored, not this method's arguments; if apiBaseDidLoad has not
		// run, both values are null.
		this.mCallback.endAPIDMList(this, this.mException, this.dmList);
	}

	private class BaseHolder implements APIBase.APIBaseHolder {

		@Override
		public void apiBaseDidLoad(String data, Exception e) {
			APIDMList.this.mException = e;
			if (e != null) {
				return;
			}
			try {
				// The raw text is written before parsing, so even data that fails to parse
				// replaces the saved file. A write failure other than FileNotFoundException skips
				// parsing and becomes the reported error.
				saveFile(data);
				final JSONObject json = new JSONObject(data);
				APIDMList.this.dmList = parse(json);
			} catch (Exception ee) {
				// JSON errors and date ParseExceptions from parse end up here as the reported
				// error, and dmList stays unset.
				APIDMList.this.mException = ee;
			}
		}
		
	}
	
	private void saveFile(final String json) throws IOException {
		if(null == json) {
			return;
		}
		// MODE_PRIVATE overwrites the same single file on every call; try-with-resources closes
		// the stream.
		try (FileOutputStream fos = mContext.openFileOutput(FILE_NAME, Context.MODE_PRIVATE)) {
			fos.write(json.getBytes("UTF-8"));
		} catch (FileNotFoundException e) {
		}
	}
	
	private DMListLogic.DMList parse(final JSONObject json) throws JSONException, ParseException {
		final DMListLogic.DMList dmList = new DMListLogic.DMList();

		final JSONObject data = json.getJSONObject("data");
		final JSONObject info = data.getJSONObject("info");
		dmList.available = JsonUtil.getInteger(info, "available");
		dmList.returned = JsonUtil.getInteger(info, "returned");

		// A fresh empty list is returned, so the available count is dropped as well.
		if (dmList.returned == 0) {
			return new DMListLogic.DMList(); // 0件だとdmが空になってエラーが返ってくるのでもう無いって事で返す
		}
		final JSONObject dms = data.getJSONObject("dms");
		parseDMS(dms, dmList);
		return dmList;
	}
	
	private void parseDMS(final JSONObject json, final DMListLogic.DMList dmList) throws JSONException, ParseException {
		final JSONArray dmArray = json.getJSONArray("dm");
		final int dmCount = dmArray.length();
		// Each dm entry becomes one DM, appended in array order.
		for (int i = 0; i < dmCount; i++) {
			final JSONObject dmJson = dmArray.getJSONObject(i);
			final DMListLogic.DM dm = new DMListLogic.DM();
			dm.id = JsonUtil.getString(dmJson, "dmId");
			dm.startDate = JsonUtil.getDate(dmJson, "startDate");
			dm.endDate = JsonUtil.getDate(dmJson, "endDate");
			dm.title = JsonUtil.getString(dmJson, "title");
			dm.advertiserName = JsonUtil.getString(dmJson, "advertiserName");
			dm.contentURI = JsonUtil.getString(dmJson, "contentURI");
			dm.thumb = JsonUtil.getString(dmJson, "thumb");
			dm.pointValue = JsonUtil.getInteger(dmJson, "pointValue");
			dmList.dms.add(dm);
		}
	}

}
