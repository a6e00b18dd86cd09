/*
 * Builds the User-Agent "Shufoo_Android/<versionName> <OS release> <model>" on the first
 * successful call and keeps it in a static field for later calls.
 */
package lib.asp.shufoo.net.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import jp.pelriza.ecnavixshufoo.ShufooApp;

public class HttpUtil
{
	/*-------*
	 * Field *
	 *-------*/
	private static String sUserAgent = null;	// 生成済みのUserAgent


	/*--------*
	 * Method *
	 *--------*/
	/**
	 * <pre>
	 * UserAgentを指定形式にて取得する
	 * 	from ...Shufoo_Android/<アプリバージョン> <OSのバージョン> <機種名>
	 *  e.g. ...Shufoo_Android/1.2.5 4.1.2 Nexus7
	 * </pre>
	 *
	 * @return UserAgent文字列
	 */
	public static String getShufooUserAgent ()
	{
		if( sUserAgent == null )
		{
			StringBuilder userAgent = new StringBuilder();
			userAgent.append("Shufoo_Android/");

			try
			{
				// Any exception here returns "" without storing it, so the next call runs the
				// package lookup again.
				PackageInfo info = ShufooApp.getInstance().getPackageManager().getPackageInfo("shufoo", PackageManager.GET_META_DATA);
				userAgent.append(info.versionName)
						 .append(" ")
						 .append(Build.VERSION.RELEASE)
						 .append(" ")
						 .append(Build.MODEL);
				sUserAgent = userAgent.toString();
			}
			catch( Exception e )
			{
				return "";
			}
		}

		return sUserAgent;
	}

}
