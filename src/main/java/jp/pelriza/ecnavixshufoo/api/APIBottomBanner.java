/*
 * Fetches banner JSON by GET and hands the holder a two-element array of image URL and link URL,
 * plus any error.
 */
package jp.pelriza.ecnavixshufoo.api;

import android.text.TextUtils;

import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bottom Banner API
 */
public class APIBottomBanner extends APIBase {

	/**
	 *  Key String of the root node
	 */
	public static final String DATA = "data";

	/**
	 * Banner Image URL
	 */
	public static final String IMAGE_URL = "imageUrl";

	/**
	 * Banner link URL
	 */
	public static final String LINK_URL = "linkUrl";
	
	/**
	 * 通信終了時にAPI先に通知するためのI/F
	 */
	public interface APIBottomBunnerHolder {
		public void endAPIBottomBunner( APIBottomBanner apiBottomBanner, String[] urls, Exception e );
	}
	
	private APIBottomBunnerHolder mAPIBottomBunnerHolder;
	
	public APIBottomBanner( APIBottomBunnerHolder h) {
		mAPIBottomBunnerHolder = h;
	}
	
	/**
	 * バナー情報の取得を開始する
	 */
	public void start() {
		String url = "https://pointsite.example/r/sp/flyerapp/appli/banner.json";
		try {
			// No APIBaseHolder is given, so the result arrives only through onResponse.
			doAPI(null, url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 結果のJsonより必要な値を取得
	 */
	@Override
	protected void onResponse(Exception e, String str) {
		Exception ex = e;
		// Both entries stay "" on a request error or an empty body.
		String[] urls = new String[]{"", ""};
		
		if( ex == null && !TextUtils.isEmpty( str ) ){
			
			JSONObject json = null;
			try {
				json = new JSONObject(str);
			} catch (JSONException exc) {
				ex = exc;
			}
			
			// Runs even when parsing failed; json is then null and getBannerUrl's catch returns
			// the empty pair.
			urls = getBannerUrl(json);
		}
		mAPIBottomBunnerHolder.endAPIBottomBunner(this, urls, ex);
	}
	
	/**
	 * バナーURLのパース
	 */
	protected String[] getBannerUrl(JSONObject json){
		// Index 0 is data.imageUrl and index 1 is data.linkUrl; if linkUrl is missing, the image
		// URL already read is kept.
		String[] urls = new String[]{"", ""};

		try{
			JSONObject object = json.getJSONObject(DATA);
			urls[0] = object.getString(IMAGE_URL);
			urls[1] = object.getString(LINK_URL);
		}catch(Exception e){
			e.printStackTrace();
		}
		return urls;
	}
}
