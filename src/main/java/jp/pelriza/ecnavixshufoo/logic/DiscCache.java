/*
 * Manages a cache directory under the app's files folder and decides whether its contents are
 * still valid, based on when the server last stored data. saveTime records the server's timestamp
 * and its offset from the device clock in a private preferences file. checkEnabledTime compares
 * the offset-corrected current time with that timestamp and wipes the directory when the two fall
 * outside the same clock hour.
 */
package jp.pelriza.ecnavixshufoo.logic;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DiscCache {

	protected File tmpDir;
	
	protected final String DIR_PASS = "/rcache"; 

	private SharedPreferences apiPostCache;

	public final static String KEY_NAME = "put_time";
	private final static String LAST_PUT_TIME = "last_put_time";
	private final static String TIME_DIFF = "time_diff";

	public DiscCache(final Context context) {

		apiPostCache = context.getSharedPreferences(KEY_NAME,
				Context.MODE_PRIVATE);
		tmpDir = new File(context.getFilesDir().getAbsolutePath() + DIR_PASS);

		if (!tmpDir.exists()) {
			tmpDir.mkdir();
		}
	}
	
	/**
	 * subDir is appended directly to the files path, so it must start with a separator, as
	 * DIR_PASS does.
	 */
	public DiscCache(final Context context, final String subDir) {

		apiPostCache = context.getSharedPreferences(KEY_NAME,
				Context.MODE_PRIVATE);
		tmpDir = new File(context.getFilesDir().getAbsolutePath() + subDir);

		if (!tmpDir.exists()) {
			tmpDir.mkdir();
		}
	}

	public void saveTime(String putTimeStr) {

		Calendar today = Calendar.getInstance();
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",
				Locale.JAPANESE);
		// If the string does not parse, putTime becomes 0 and the offset stays 0; that later fails
		// the same-hour test and clears the cache.
		long putTime = today.getTimeInMillis();
		long timeDiff = 0;
		try {
			Date putTimeDate = format.parse(putTimeStr);
			putTime = putTimeDate.getTime();
			// Positive when the server clock is ahead: for example, a server time 90,000 ms later
			// than the device stores 90000.
			timeDiff = putTime - today.getTimeInMillis();
		} catch (ParseException e) {
			putTime = 0;
		}

		// CatchクロックのタイムラグはDB登録時の差分、つまり現在時刻とサーバー時刻の差
		apiPostCache.edit().putLong(TIME_DIFF, timeDiff).commit();

		apiPostCache.edit().putLong(LAST_PUT_TIME, putTime).commit();

	}

	public boolean checkEnabledTime() {
		Calendar now = Calendar.getInstance();

		// 今のクロックに対し、タイムラグのタイムのぶんずれたのを「現在」にする
		now.setTimeInMillis(now.getTimeInMillis()
				+ apiPostCache.getLong(TIME_DIFF, 0));

		Calendar lastPutTime = Calendar.getInstance();

		// 保存されていたアクセスタイムをその時刻のものにする
		lastPutTime.setTimeInMillis(apiPostCache.getLong(LAST_PUT_TIME, 0));

		// 最終保存と同じ年月日・時で、保存時の分が3以上の場合のみ有効判定を行う
		if (lastPutTime.get(Calendar.MINUTE) >= 3
				&& now.get(Calendar.HOUR_OF_DAY) == lastPutTime
						.get(Calendar.HOUR_OF_DAY)
				&& now.get(Calendar.DAY_OF_MONTH) == lastPutTime
						.get(Calendar.DAY_OF_MONTH)
				&& now.get(Calendar.MONTH) == lastPutTime
						.get(Calendar.MONTH)
				&& now.get(Calendar.YEAR) == lastPutTime.get(Calendar.YEAR)) {

			return now.get(Calendar.MINUTE) >= 3;
		} else {
			// 上記以外の場合はキャッシュを削除する。
			clearCache();

			return false;
		}
	}
	
    
    /**
     * Removes the directory itself along with its contents; only a constructor creates it again.
     */
    public void clearCache(){
    	if (!tmpDir.exists()){
    		return;
    	}
    	deleteFile(tmpDir);
    }
    
    /**
     * Works depth-first, deleting children before the directory so it is empty when its own delete
     * runs. The first failure stops the walk and returns false, leaving later entries in place.
     */
    private synchronized boolean deleteFile(File file){

    	if (!file.exists()) {
    		return false;
    	} 	

    	if(file.isDirectory()){
    		
    		String[] children = file.list();
    		if (children == null){
    			return false;
    		}
    		for (int i = 0; i < children.length; i++){
    			if(deleteFile(new File(file, children[i]))){
    				// Do nothing 
    			}else{
    				return false;
    			}
    		}
    	}
    	
    	return file.delete();
    }
}
