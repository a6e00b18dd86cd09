/*
 * Fetches flyer records for a list of IDs by GET and turns the JSON into Chirashi objects plus a
 * list of IDs the server marked invalid. start builds the URL and registers this object as the
 * APIBaseHolder, so apiBaseDidLoad parses the body first and onResponse then tells the listener of
 * the error or of success. Both lists are created in the constructor and start does not clear
 * them, so a reused instance adds to what it already holds.
 */
package jp.pelriza.ecnavixshufoo.api;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.net.MalformedURLException;
import java.util.ArrayList;

import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.entities.Chirashi;
import jp.pelriza.ecnavixshufoo.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * チラシ情報を取得するAPI<br/>
 */
public class APIChirashiList extends APIBase implements APIBase.APIBaseHolder {

	public interface APIChirashiListListener {
		public void endAPIChirashiList( Exception e, APIChirashiList apiChirashiList );
	}
	
	/**
	 * API終了時にコールされるリスナー
	 */
	private APIChirashiListListener mListener;

	/**
	 * APIで無効だったチラシID<br/>
	 * APIで無効だったチラシをお気に入りやブックマークから消すためのもの<br/>
	 */
	public  ArrayList<String> invalidChirashiIDs;
	
	/** チラシインスタンス戻し用 */
	private ArrayList<Chirashi> mChirashis;
	/** イベント送信用 */
	private Context mContext;
	/** 解析時の例外(onResponseで通知する) */
	private Exception mParseError;
		
	/**
	 * コンストラクタ
	 */
	public APIChirashiList() {
		invalidChirashiIDs = new ArrayList<>();
		mChirashis = new ArrayList<Chirashi>();
	}
	
	/**
	 * チラシIDを使ってチラシのリストを取得する
	 * @param chirashiIDs
	 */
	public final void start(Context context, ArrayList<String> chirashiIDs, APIChirashiListListener listener ) {
		// The context is kept to reach its main looper when an error has to be reported from
		// apiBaseDidLoad.
		mContext = context;
		mListener = listener;
		// Cleared so a parse error from an earlier run is not reported again.
		mParseError = null;
		try {
			doAPI(this, buildURL(chirashiIDs));
		} catch (MalformedURLException e) {
			if( listener != null ){
				// A malformed URL is reported at once with a null API object, and no request is
				// sent.
				listener.endAPIChirashiList(e, null);
			}
		}
	}
	
	/**
	 * チラシIDを使ってチラシを取得します
	 * 
	 * @return
	 */
	private static final String buildURL(ArrayList<String> chirashiIDs) {

		StringBuilder sb = new StringBuilder(
				"https://www.flyerapp.example/api/smartphone/chirashiListById.php?responseFormat=json&chirashiId=");
		int i = 0;
		for(String id:chirashiIDs){
			// Example: IDs 11 and 22 give chirashiId=11,22; with 150 IDs only the first 100 are
			// sent.
			sb.append(id).append(",");
			// チラシIDが100個以上あったらループを中断する
			if (++i >= 100) {
				break;
			}
		}
		// 末尾のカンマを削除する
		sb.deleteCharAt(sb.length() - 1);

		return sb.toString();
	}
	
	@Override
	public void apiBaseDidLoad(final String str, final Exception e) {
		// エラーの場合はそのまま返す
		if( e != null && mListener != null ){
			// Posts the error to the context's main looper; the return below then skips parsing.
			new Handler( mContext.getMainLooper() ).post( new Runnable() {
				
				@Override
				public void run() {
					handleError(e);
				}
			} );
			return;
		}

		try {
			// Fills mChirashis and invalidChirashiIDs in place; the list returned is mChirashis
			// itself.
			parseJSON(str);
		} catch (JSONException exc) {
			// This runs on the worker thread, so onResponse reports it on the main looper in
			// place of the success.
			mParseError = exc;
		}
	}
	
	/**
	 * エラーが発生したら戻す
	 * @param e
	 */
	private final void handleError(Exception e) {
		if( mListener != null ){
			mListener.endAPIChirashiList(e, null);
		}
	}
	
	/**
	 * JSONをパースする
	 * @param json
	 * @throws JSONException 
	 */
	public final ArrayList<Chirashi> parseJSON(final String json) throws JSONException {
		if (Constants.isDebug) {
			Log.d( "JSONParser", json );
		}
		JSONObject jobj = new JSONObject(json);

		JSONObject data = jobj.getJSONObject("data");
		// invalidIds is optional and a missing one is skipped, while a missing data, chirashis or
		// chirashi raises JSONException.
		JSONObject invalids = data.optJSONObject("invalidIds");
		parseInvalids(invalids);
		JSONObject chirashis = data.getJSONObject("chirashis");
		JSONArray chirashiList = chirashis.getJSONArray("chirashi");

		int len = chirashiList.length();
		for(int i=0; i < len; i++){
			JSONObject chirashi = chirashiList.getJSONObject(i);
			// Each flyer's position in the response array becomes its chirashiIndex_.
			parseChirashi(chirashi, i);
		}
		return mChirashis;
	}

	/**
	 * チラシ情報をパースする
	 * 
	 * @param json
	 * @throws JSONException
	 */
	private final void parseChirashi(JSONObject json, int index) throws JSONException {
		Chirashi chirashi = new Chirashi();
		chirashi.chirashiIndex_ = index;
		chirashi.id_ = JsonUtil.getString(json, "chirashiId");
		chirashi.contentId_ = JsonUtil.getString(json, "contentId");
		chirashi.title_ = JsonUtil.getString(json, "title");
		chirashi.publishStartTime_ = JsonUtil.getString(json, "publishStartTime");
		chirashi.publishEndTime_ = JsonUtil.getString(json, "publishEndTime");
		chirashi.publishDisplayTime_ = JsonUtil.getString(json, "publishDisplayTime");
		boolean showPermit = JsonUtil.getBoolean(json, "timeShowPermit");
		// Boolean flags are stored as 1 or 0.
		chirashi.timeShowPermit_ = showPermit ? 1 : 0;
		chirashi.thumb_ = JsonUtil.getString(json, "thumb");
		chirashi.contentURI_ = JsonUtil.getString(json, "contentURI");

		String ticker = JsonUtil.getString(json, "ticker");
		// Any ticker text other than these three, including an empty one, maps to
		// TICKER_TYPE_NONE.
		if( ticker.equals("todayLimit") ){
			chirashi.ticker_ = Constants.TICKER_TYPE_TODAY_LIMIT;
		}else if( ticker.equals("todayEnd") ){
			chirashi.ticker_ = Constants.TICKER_TYPE_TODAY_END;
		}else if( ticker.equals("new") ){
			chirashi.ticker_ = Constants.TICKER_TYPE_NEW;
		}else{
			chirashi.ticker_ = Constants.TICKER_TYPE_NONE;
		}
		chirashi.shopId_ = JsonUtil.getString(json, "shopId");
		chirashi.shopName_ = JsonUtil.getString(json, "shopName");
		chirashi.categoryId_ = JsonUtil.getString(json, "categoryId");

		boolean newShop = JsonUtil.getBoolean(json, "newShop");
		chirashi.newShop_ = newShop ? 1 : 0;
		chirashi.minichira_ = JsonUtil.getInteger(json, "minichira");
		chirashi.groupId_ = "";

		mChirashis.add(chirashi);
	}

	/**
	 * invalidなチラシを解析
	 * @param invalids
	 * @throws JSONException 
	 */
	private final void parseInvalids(JSONObject invalids) throws JSONException {
		if( invalids == null ){ return; }

		// The server may send chirashiId as an array or as a single value; {"chirashiId":"5"} adds
		// "5", while an empty single value adds nothing.
		JSONArray chirashiIdArray = invalids.optJSONArray("chirashiId");
		if( chirashiIdArray == null ){
			String id = JsonUtil.getString(invalids, "chirashiId");
			if( !TextUtils.isEmpty( id ) ){
				invalidChirashiIDs.add(id);
			}
			return;
		}
		int len = chirashiIdArray.length();
		for(int i=0; i < len; i++){
			// Array entries are added as given, without the emptiness check used for a single
			// value.
			String id = chirashiIdArray.getString(i);
			invalidChirashiIDs.add(id);
		}

	}	
	
	/**
	 * 結果をセットする
	 */
	@Override
	protected void onResponse(Exception e, String str) {
		// Called after apiBaseDidLoad has filled the lists, so the listener sees the parsed
		// results on success, or the parse error.
		if( e != null || mParseError != null ) {
			// A request error takes precedence over a parse error when both are present.
			handleError(e != null ? e : mParseError);
		}else{
			if( mListener != null ){
				mListener.endAPIChirashiList(null, this);
			}
		}
	}

	/**
	 * 取得したチラシのリストを返す
	 */
	public ArrayList<Chirashi> getChirashis() {
		// Returns the live list rather than a copy, so changes made by the caller affect this
		// object.
		return mChirashis;
	}
}
