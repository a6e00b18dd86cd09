/*
 * Caches API responses as text files in tmpDir, one per URL, each named by the MD5 hash of its
 * URL. saveCache writes a response only when no file for that URL exists yet. getCache reads it
 * back only while checkEnabledTime() allows and returns null otherwise.
 */
package jp.pelriza.ecnavixshufoo.api;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.pelriza.ecnavixshufoo.logic.DiscCache;
import jp.pelriza.ecnavixshufoo.util.Logger;
import jp.pelriza.ecnavixshufoo.util.StringUtils;

public class APIDiscCache extends DiscCache {
	
	public APIDiscCache(final Context context) {
		super(context);
	}

	/**
	 * 一時ファイルを作成する
	 */
	public void saveCache(String urlPath, String xmlStr) {
		// Empty responses are never cached.
		if (xmlStr.isEmpty()) return;
		
		final String fileName = StringUtils.getMD5Hash(urlPath) + ".txt";
		File saveFile = new File(tmpDir.getAbsolutePath() + "/" + fileName);
		
		// tmpディレクトリが存在しない場合は作成する
		if (!tmpDir.exists()) {
			tmpDir.mkdir();
		}
				
		// ファイルが存在しない場合のみ保存
		if (!saveFile.exists()) {

			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(saveFile);
				// Uses the default charset, matching new String(buf) in getCache.
				byte[] buf = xmlStr.getBytes();
				fos.write(buf);
			} catch (IOException e) {
				// 書きかけのファイルはキャッシュとして残さない
				saveFile.delete();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	/**
	 * 一時ファイルの有無を調べる
	 * 存在している場合、その結果を返す
	 */
	public String getCache(final String urlPath) {
		FileInputStream fis = null;
		String xmlStr = null;
		if (checkEnabledTime()) {
			final String fileName = StringUtils.getMD5Hash(urlPath) + ".txt";
			File checkFile = new File(tmpDir.getAbsolutePath() + "/" + fileName);
			if (checkFile.exists()) {
				try {
					fis = new FileInputStream(checkFile);
					// Reads in one call sized by available(); an IOException leaves the result
					// null, the same as a miss.
					byte[] buf = new byte[fis.available()];
					fis.read(buf);
					xmlStr = new String(buf);
				} catch (IOException e) {
				} finally {
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}
		Logger.debug("APIDiscCache() : getCache() : " + (xmlStr != null));
		return xmlStr;
	}
}
