package it.proxima.prowebmobilityteam.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Shared static state and small utilities: which screen and popup are showing, the network check,
 * dates, photo previews and the server's paths.
 */
public class Helper {
	/**
	 * Days from now within which a mandatory ripasso has to be done.
	 */
	private static final int GIORNI_RIPASSO = 7;

	private static boolean activityVisible;
	private static boolean listaPopupVisible;
	private static boolean searchPopupVisible;
	private static boolean presePopupVisible;
	/**
	 * True from the app's start until MainActivity has sent the operator's Google id once.
	 */
	private static boolean needGoogleIdUpdate = true;

	public static boolean isActivityVisible() {
		return activityVisible;
	}

	public static void resumeActivity() {
		activityVisible = true;
	}

	public static void pauseActivity() {
		activityVisible = false;
	}

	public static boolean isListaPopupVisible() {
		return listaPopupVisible;
	}

	public static void setListaPopupVisible(boolean visible) {
		listaPopupVisible = visible;
	}

	public static boolean isSearchPopupVisible() {
		return searchPopupVisible;
	}

	public static void setSearchPopupVisible(boolean visible) {
		searchPopupVisible = visible;
	}

	public static boolean isPresePopupVisible() {
		return presePopupVisible;
	}

	public static void setPresePopupVisible(boolean visible) {
		presePopupVisible = visible;
	}

	public static boolean needGoogleIdUpdate() {
		return needGoogleIdUpdate;
	}

	public static void setNeedGoogleIdUpdate(boolean need) {
		needGoogleIdUpdate = need;
	}

	public static boolean isInternetAvailable(Context con) {
		ConnectivityManager cm = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static String getDate(long millis, String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(millis);
	}

	/**
	 * True for a real day written as dd-MM-yyyy, as DatePickerDialog writes it.
	 */
	public static boolean isValidDate(String date) {
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
		sdf.setLenient(false);
		try {
			sdf.parse(date);
			return date.matches("\\d{2}-\\d{2}-\\d{4}");
		} catch (ParseException e) {
			return false;
		}
	}

	public static String getDateForRipasso(String pattern) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, GIORNI_RIPASSO);
		return getDate(cal.getTimeInMillis(), pattern);
	}

	public static Bitmap getBitmap(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * Dims what lies behind a popup that is already showing.
	 */
	public static void dimBehind(PopupWindow popup) {
		View container = popup.getContentView().getRootView();
		WindowManager wm = (WindowManager) popup.getContentView().getContext().getSystemService(Context.WINDOW_SERVICE);
		WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
		p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		p.dimAmount = 0.5f;
		wm.updateViewLayout(container, p);
	}

	/**
	 * The path on the server before MobilityControl.php.
	 */
	public static String getDbLink() {
		return "mobilityteam/";
	}

	/**
	 * The service that answers with the server's current address, as Connection.goOld reads it.
	 */
	public static String getRedirectLink() {
		return System.getProperty("prowebmobility.server", "http://203.0.113.10:8090/") + getDbLink() + "redirect.php";
	}

	public static int getPrivateVersion() {
		return BuildConfig.VERSION_CODE;
	}
}
