/*
 * Records in the default shared preferences that the app crashed, then hands the exception to the
 * default handler that was installed before. init installs it once, skipping the install when the
 * current default is already this class, and hasCrashed reads the flag back. Nothing shown here
 * clears the flag.
 */
package net.cynelin.pagetoflip;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Page2FlipExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static final String PREFS_CRASH_KEY = "PREFS_CRASH_KEY";
	private final Thread.UncaughtExceptionHandler mOld;
	private final SharedPreferences mPrefs;

	public static void init(Context context) {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current == null || !(current instanceof Page2FlipExceptionHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new Page2FlipExceptionHandler(context, current));
		}
	}

	public static boolean hasCrashed(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREFS_CRASH_KEY, false);
	}

	private Page2FlipExceptionHandler(Context context, Thread.UncaughtExceptionHandler old) {
		mOld = old;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// commit() writes synchronously, so the flag is stored before the earlier handler runs.
		mPrefs.edit().putBoolean(PREFS_CRASH_KEY, true).commit();
		// With no earlier handler, nothing else handles the exception.
		if (mOld != null) {
			mOld.uncaughtException(thread, ex);
		}
	}

}
