/*
 * Keeps thumbnails as PNG files in tmpDir, one file per URL, and reads them back as Bitmaps. Both
 * methods turn the URL into a file name the same way, so a saved image is found again.
 */
package jp.pelriza.ecnavixshufoo.logic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.pelriza.ecnavixshufoo.util.Logger;

/**
 * 
 * アプリ内ディスクキャッシュ
 */
public class ThumbDiscCache extends DiscCache {
	
	/**
	 * コンストラクタ
	 * 
	 * @param context
	 */
	public ThumbDiscCache(Context context) {
		super(context);
	}
	
	/**
	 * bitmapファイルをtmpDirに保存
	 * @param filepath エンコードしているurl タグ、スラッシュ
	 */
	public void saveCache(String filepath, Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		// Slashes become underscores, so the whole URL is one file name inside tmpDir. For
		// example, "a/b.png" becomes "a_b.png".
		filepath = filepath.replaceAll("/", "_");
		File file = new File(tmpDir.getAbsolutePath() + "/" + filepath);
		if (!tmpDir.exists()) {
			tmpDir.mkdir();
		}
		// A file that already exists is kept as it is, so a newer bitmap for the same URL does not
		// replace it.
		if (!file.exists() ) {
			FileOutputStream fos = null;
			try {
				
				fos = new FileOutputStream(file);
				// PNG is lossless, so Android ignores the quality value 0 here.
				bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 0, fos);
			} catch (IOException e) {
				
			} finally {
				if (fos == null) {
					return;
				}
				try {
					fos.close();
				} catch (IOException e) {
					
				}
			}
		}
	}
	
	
	/**
	 * キャッシュがあれば対応するbitmapを返す
	 * @param filepath タグ、スラッシュ含むもの
	 * @return bitmapもしくは(bitmap=null)
	*/
	public Bitmap getCache(String filepath) {
		Bitmap bitmap = null;
		// Nothing is read unless checkEnabledTime allows it. A missing file or one that cannot be
		// decoded also gives null.
		if (checkEnabledTime()) {
			filepath = filepath.replaceAll("/", "_");
			File file = new File(tmpDir.getAbsolutePath() + "/" + filepath);
			if (file.exists()) {
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(file);
					bitmap = BitmapFactory.decodeStream(fis);
					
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
		Logger.debug("ThumbDiscCache() : getCache() : " + (bitmap != null));
		
		return bitmap;
	}
}
