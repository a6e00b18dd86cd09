/*
 * File cache for thumbnail bitmaps in the tmpDir inherited from DiscCache: saveCache writes a
 * bitmap as PNG under a name made from its URL, and getCache reads it back. Reads happen only
 * while checkEnabledTime() returns true; saveCache does not check it.
 */
package lib.asp.shufoo.net.logic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.pelriza.ecnavixshufoo.logic.DiscCache;
import jp.pelriza.ecnavixshufoo.util.Logger;

/**
 * ファイルに画像キャッシュをするクラス（サムネイル用）
 */
public class ThumbDiscCache extends DiscCache {

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public ThumbDiscCache(Context context) {
        super(context);
    }

    public Bitmap getCache(String url) {

        Bitmap cachedBmp = null;

        // When checkEnabledTime() is false the file is not read and null is returned, as for a
        // miss.
        if(checkEnabledTime()) {

            // 保存するファイル名作成（"/"があるとキャッシュできないため変換）
            String fileName = url.replaceAll("/", "_");
            // "/" is replaced by "_", so "a/b.jpg" is stored as "a_b.jpg" directly in tmpDir.
            File cacheFile = new File(tmpDir.getAbsolutePath() + "/" + fileName);
            if(cacheFile.exists()) {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(cacheFile); // キャッシュよみこみ
                    // decodeStream returns null for data it cannot decode, which the caller sees
                    // the same as a missing file.
                    cachedBmp = BitmapFactory.decodeStream(fis);
                } catch (IOException e) {
                    // 読み込めなければキャッシュなしとして扱う
                } finally {
                    try { if(fis != null) { fis.close(); } } catch (IOException e) {}
                }
            }
        }

        Logger.debug("ThumbDiscCache() : getCache() : " + (cachedBmp != null));
        return cachedBmp;

    }

    public void saveCache(String url, Bitmap bmp) {

        if(bmp == null) {
            return;
        }

        // 保存するファイル名作成（"/"があるとキャッシュできないため変換）
        String fileName = url.replaceAll("/", "_");
        File cacheFile = new File(tmpDir.getAbsolutePath() + "/" + fileName);
        if(!tmpDir.exists()) {
            // mkdir() creates only tmpDir itself, not any missing parent directories.
            tmpDir.mkdir();
        }
        // An existing file is never overwritten, so the first bitmap saved for a URL is the one
        // read back later.
        if(cacheFile.exists()) {
            return;
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(cacheFile);
            // PNG is lossless, so the quality argument 0 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 0, fos);
        } catch (IOException e) {
            // 保存できなければキャッシュしない
        } finally {
            try { if(fos != null) { fos.close(); } } catch (IOException e) {}
        }

    }

}
