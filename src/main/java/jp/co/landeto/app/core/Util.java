/*
 * Static helpers for preferences, package version, display metrics, toasts, tablet detection and
 * strings. They reach the Application through the Core singleton, so they work only after
 * GameApplication.onCreate has created Core.
 */
package jp.co.landeto.app.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

public class Util {
	static public SharedPreferences getSharedPreferences(String prefKey) {
		// MODE_PRIVATE limits the preference file to this app.
		return getApp().getSharedPreferences(prefKey, Activity.MODE_PRIVATE);
	}
	
	static public String getPackageName() {
		return getApp().getPackageName();
	}
	
	static public String getVersionName() {
		String ret = "";
		try {
			// If the package is not found, the trace is printed and the method returns "".
			PackageInfo pi = Core.getInstance().getApplication().getPackageManager().getPackageInfo(Util.getPackageName(), 0);
			ret = pi.versionName;
		} catch ( PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	static public int getVersionCode() {
		int ret = 0;
		try {
			PackageInfo pi = Core.getInstance().getApplication().getPackageManager().getPackageInfo(Util.getPackageName(), 0);
			// If the package is not found, the method returns 0.
			ret = pi.versionCode;
		} catch ( PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	@SuppressWarnings("deprecation")
	static public int[] getDisplaySize() {
		WindowManager wm = (WindowManager)getApp().getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		int ret[] = new int[2];
		// On API 13 and later the size comes from getSize. Older versions use the deprecated
		// getWidth and getHeight. Either way, ret[0] is the width and ret[1] is the height in
		// pixels.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 ) {
			Point size = new Point();
			disp.getSize(size);
			ret[0] = size.x;
			ret[1] = size.y;
		} else {
			ret[0] = disp.getWidth();
			ret[1] = disp.getHeight();
		}
		return ret;
	}
	
	static public float getDensity() {
		WindowManager windowManager = (WindowManager) getApp().getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		// Scale factor relative to 160 dpi; for example, a 320 dpi screen gives 2.0.
		return outMetrics.density;
	}
	
	static public DisplayMetrics getDisplayMetrics() {
		WindowManager windowManager = (WindowManager) getApp().getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		
		return outMetrics;
	}
	
	/**
	 * One toast is shared by all calls, so a new message replaces the previous one instead of
	 * queueing behind it.
	 */
	static private Toast toast = null;
	static public void toast(String str) {
		if ( toast == null ) {
			toast = Toast.makeText(getApp(), str, Toast.LENGTH_LONG);
		} else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
			toast.cancel();
			toast = Toast.makeText(getApp(), str, Toast.LENGTH_LONG);
		} else {
			toast.setText(str);
		}
		toast.show();
	}
	
	public static boolean isTabletDevice() {
		//タブレットかそうか 他端末で要テスト
		
		boolean tablet; 
		// A device counts as a tablet only if its screen layout is xlarge and its density is one
		// of the listed buckets. For example, an xlarge screen at xxhdpi returns false.
		boolean xlarge = ((getApp().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE); 
		if (xlarge) {
			DisplayMetrics metrics = getApp().getResources().getDisplayMetrics();
			if((metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT)  
				|| (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH)
				|| (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM)
				|| (metrics.densityDpi == DisplayMetrics.DENSITY_TV)
				|| (metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH)) {
					tablet = true; 
				} else {
					tablet = false; 
				}
		} else { 
			tablet = false; 
		}
		return tablet;
	}
	
	static public String getString(int resId) {
		return getApp().getString(resId);
	}

	public static Application getApp() {
		// Depends on Core having been constructed. Before that, getCoreInstance returns null.
		return Core.getCoreInstance().getApplication();
	}
	
}
