/*
 * Turns on hardware acceleration for the activity's window unless the default preferences hold
 * false under "hardwareAccelerated" (a missing key counts as true). It then passes the same
 * preferences to ContactUtils.applyPreferences.
 */
package jp.com.quavetia.contactsxpro.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.WindowManager;

public final class HardwareAccelerationHelper {
	public static void applyHardwareAcceleration(Activity activity){
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		if(prefs.getBoolean("hardwareAccelerated", true)){
			activity.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
            );
		}
		ContactUtils.applyPreferences(activity, prefs);
	}
}
