/*
 * Reads device, network, screen and location facts from Android system services through static
 * calls that take a Context. A null context makes each method return a fixed fallback: a
 * placeholder string, null, the WiFi network type, portrait orientation, 480 by 800 pixels before
 * the status bar adjustment, density 1.5, or false. The screen size methods call
 * getScreenOrientation to pick which DisplayMetrics side to report. getLocationInfo checks
 * location permissions before it queries any provider.
 */
package com.dalvevan.beluga.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.List;
import java.util.Locale;

/**
 * 用于获取设备相关信息；
 * 
 */
public class DroidHelper {

	public static final String TAG = DroidHelper.class.getSimpleName();

	public static final int DEFAULT_SCREEN_WIDTH = 480;

	public static final int DEFAULT_SCREEN_HEIGHT = 800;

	public static final int DEFAULT_STATUSBAR_HEIGHT = 38;

	public static final float DEFAULT_SCREEN_DENSITY = 1.5f;

	public static final String PHONE_TYPE_NONE = "NONE";

	public static final String PHONE_TYPE_GSM = "GSM";

	public static final String PHONE_TYPE_CDMA = "CDMA";

	public static final String NETWORK_TYPE_UNKNOWN = "UNKNOWN";

	public final static String getAndroidId(Context context) {
		// Falls back to the literal "android_id" for a null context and also when the setting is
		// missing.
		String android_id = "android_id";
		if (context != null) {
			android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (android_id == null) {
				android_id = "android_id";
			}
		}

		return android_id;
	}

	/** 结果可能为null */
	public final static String getDeviceId(Context context) {
		// The literal "device_id" is returned for a null context or without READ_PHONE_STATE; with
		// the permission the telephony value is returned unchanged.
		String device_id = "device_id";
		if (context != null) {
			int permissionStatus = context.getPackageManager().checkPermission(android.Manifest.permission.READ_PHONE_STATE, context.getPackageName());
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
				device_id = tm.getDeviceId();
			}
		}

		return device_id;
	}

	/**
	 * 返回当前活动网络的类型；如果获取不到网络类型，默认返回1（ConnectivityManager.TYPE_WIFI）
	 */
	public final static int getNetworkType(Context context) {
		// Stays TYPE_WIFI unless an active network is connected or connecting; an exception during
		// the lookup also leaves it unchanged.
		int type = ConnectivityManager.TYPE_WIFI;
		try {
			if (context != null) {
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (cm != null) {
					NetworkInfo ni = cm.getActiveNetworkInfo();
					if (ni != null && ni.isConnectedOrConnecting()) {
						type = ni.getType();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return type;
	}

	public final static String getNetworkOperator(Context context) {
		String network = null;
		if (context != null) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// No fallback here: whatever TelephonyManager reports is returned.
			network = tm.getNetworkOperator();
		}

		return network;
	}

	public final static String getCountry(Context context) {
		String country = null;
		if (context != null) {
			// The context only gates the call; the country comes from the default locale, not from
			// the context.
			Locale locale = Locale.getDefault();
			country = locale.getCountry();
		}
		return country;
	}

	/**
	 * @return ORIENTATION_LANDSCAPE = 2, ORIENTATION_PORTRAIT = 1, ORIENTATION_SQUARE = 3
	 */
	public final static int getScreenOrientation(Context context) {
		int screenOrientation = Configuration.ORIENTATION_PORTRAIT;// portrait
		if (context != null) {
			screenOrientation = context.getResources().getConfiguration().orientation;
		}
		return screenOrientation;
	}

	public final static int getScreenWidth(Context context, boolean containsStatuBarHigh) {
		int screenWidth = DEFAULT_SCREEN_WIDTH;
		if (context != null) {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			if (wm != null) {
				DisplayMetrics metrics = new DisplayMetrics();
				wm.getDefaultDisplay().getMetrics(metrics);
				// In landscape the metric sides are swapped, so the width reported is the side
				// that is horizontal in portrait; 1280x720 landscape metrics give 720.
				if (getScreenOrientation(context) == Configuration.ORIENTATION_LANDSCAPE) {
					screenWidth = metrics.heightPixels;
				} else {
					screenWidth = metrics.widthPixels;
				}
			}
		}

		// A false flag subtracts the fixed 38 pixel status bar height, also from the 480 fallback,
		// giving 442.
		if (!containsStatuBarHigh) {
			// 不考虑状态栏的高度
			screenWidth -= DEFAULT_STATUSBAR_HEIGHT;
		}

		return screenWidth;
	}

	public final static int getScreenHeight(Context context, boolean containsStatuBarHigh) {
		int screenHeight = DEFAULT_SCREEN_HEIGHT;
		if (context != null) {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			if (wm != null) {
				DisplayMetrics metrics = new DisplayMetrics();
				wm.getDefaultDisplay().getMetrics(metrics);
				// Mirrors getScreenWidth: a 720x1280 portrait screen reports 1280 in either
				// orientation, or 1242 with the flag false.
				if (getScreenOrientation(context) == Configuration.ORIENTATION_LANDSCAPE) {
					screenHeight = metrics.widthPixels;
				} else {
					screenHeight = metrics.heightPixels;
				}
			}
		}

		if (!containsStatuBarHigh) {
			// 不考虑状态栏的高度
			screenHeight -= DEFAULT_STATUSBAR_HEIGHT;
		}

		return screenHeight;
	}

	public final static float getScreenDensity(Context context) {
		float density = DEFAULT_SCREEN_DENSITY;
		if (context != null) {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			if (wm != null) {
				DisplayMetrics metrics = new DisplayMetrics();
				wm.getDefaultDisplay().getMetrics(metrics);
				// The default 1.5 remains when the window service is unavailable.
				density = metrics.density;
			}
		}

		return density;
	}

	/**
	 * 判断当前是否有网络连接
	 */
	public static boolean isNetworkAvailable(Context context) {
		boolean result = false;
		if (context == null) {
			return result;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return result;
		} else {
			// Only a CONNECTED network counts, unlike getNetworkType where connecting is enough;
			// the loop stops at the first match.
			NetworkInfo[] netinfos = cm.getAllNetworkInfo();
			if (netinfos != null) {
				for (int i = 0; i < netinfos.length; i++) {
					if (netinfos[i].getState() == NetworkInfo.State.CONNECTED) {
						// 找到处于CONNECTED状态的网络
						result = true;
						break;
					}
				}
			} else {
				return result;
			}
		}

		return result;
	}

	/**
	 * 获取地理位置信息；通过ACCESS_COARSE_LOCATION或者ACCESS_FINE_LOCATION方式获取经纬度；
	 * 
	 * ACCESS_COARSE_LOCATION: 使用network定位 ACCESS_FINE_LOCATION: 使用gps定位
	 */
	public static Location getLocationInfo(Context context) {
		Location loc = null;

		if (context == null) {
			return loc;
		}

		PackageManager manager = context.getPackageManager();
		// 检查权限
		int granded_coarse = manager.checkPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION, context.getPackageName());
		int granded_fine = manager.checkPermission(android.Manifest.permission.ACCESS_FINE_LOCATION, context.getPackageName());
		// Null only when both permissions are missing; either one alone lets its matching provider
		// be tried below.
		if (granded_coarse != PackageManager.PERMISSION_GRANTED && granded_fine != PackageManager.PERMISSION_GRANTED) {
			// 必须要有其中一种权限的支持
			LogHelper.w(TAG, "not granded location permission");
			return loc;
		}

		// Get a reference to the LocationManager object.
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null) {
			return loc;
		}

		List<String> providersList = locationManager.getAllProviders();
		if (providersList == null || providersList.isEmpty()) {
			// 没有可用的定位方式
			return loc;
		}

		// GPS is tried first and needs the fine permission; whether the provider is enabled is not
		// checked.
		if (providersList.contains(LocationManager.GPS_PROVIDER) && granded_fine == PackageManager.PERMISSION_GRANTED) {
			loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}

		// The network provider is used only when GPS gave no fix, and it must be enabled and have
		// the coarse permission, so holding only the fine permission never reaches it.
		if (loc == null && providersList.contains(LocationManager.NETWORK_PROVIDER) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && granded_coarse == PackageManager.PERMISSION_GRANTED) {
			loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}

		// Both sources give a last known fix, so the result can be null even when permissions are
		// granted.
		return loc;
	}

}
