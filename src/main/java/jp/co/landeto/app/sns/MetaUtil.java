/*
 * Reads typed values from the meta-data entries of this app's manifest. Each getter fetches the
 * app's ApplicationInfo with GET_META_DATA and reads the key from its metaData bundle; any
 * exception, including the NullPointerException when no meta-data is declared at all, is logged
 * and the default is returned.
 */
package jp.co.landeto.app.sns;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class MetaUtil {

	/**
	 * ApplicationInfoのメタ情報からboolean型の情報を読み取る.
	 * @param ctx : Context
	 * @param key : メタ情報のキー
	 * @return : 読み取ったデータ
	 */
	public static boolean getBooleanFromApplicationMeta(Context ctx, String key) {
		// A missing key also gives false through the bundle's own default, so failure and absence
		// look the same.
		boolean ret = false;
		try {
			ApplicationInfo info = ctx.getPackageManager().getApplicationInfo(
					ctx.getPackageName(), PackageManager.GET_META_DATA);
			ret = info.metaData.getBoolean(key);
		} catch ( Exception e ) {
			Log.d("Read in from meta.", "meta " + key + " is not found");
		}
		return ret;
	}

	/**
	 * ApplicationInfoのメタ情報からint型の情報を読み取る.
	 * @param ctx : Context
	 * @param key : メタ情報のキー
	 * @return : 読み取ったデータ
	 */
	public static int getIntFromApplicationMeta(Context ctx, String key) {
		// -1 comes back only on an exception; a key absent from an existing bundle gives the
		// bundle default 0 instead.
		int ret = -1;
		try {
			ApplicationInfo info = ctx.getPackageManager().getApplicationInfo(
					ctx.getPackageName(), PackageManager.GET_META_DATA);
			ret = info.metaData.getInt(key);
		} catch ( Exception e ) {
			Log.d("Read in from meta.", "meta " + key + " is not found");
		}
		return ret;
	}

	/**
	 * ApplicationInfoのメタ情報からString型の情報を読み取る.
	 * @param ctx : Context
	 * @param key : メタ情報のキー
	 * @return : 読み取ったデータ
	 */
	public static String getStringFromApplicationMeta(Context ctx, String key) {
		// Null means either an exception or an absent key.
		String ret = null;
		try {
			ApplicationInfo info = ctx.getPackageManager().getApplicationInfo(
					ctx.getPackageName(), PackageManager.GET_META_DATA);
			ret = info.metaData.getString(key);
		} catch ( Exception e ) {
			Log.d("Read in from meta.", "meta " + key + " is not found");
		}
		return ret;
	}
}
