package jp.com.quavetia.contactsxpro.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import java.util.ArrayList;

import jp.com.quavetia.contactsxpro.ContactsApplication;

/**
 * Shared helpers of the screens: contacts, call log, settings and views.
 */
public final class ContactUtils {

	/** The permissions the app's jobs need. */
	private static final String[] REQUIRED_PERMISSIONS = {
			Manifest.permission.READ_CONTACTS,
			Manifest.permission.WRITE_CONTACTS,
			Manifest.permission.READ_CALL_LOG,
			Manifest.permission.WRITE_CALL_LOG,
			Manifest.permission.CALL_PHONE,
	};

	private ContactUtils() {
	}

	/**
	 * True where permissions are granted at run time, so that a missing one can be told.
	 */
	public static boolean isDeviceSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	/**
	 * The required permissions that are not granted.
	 */
	public static ArrayList<String> getMissingPermissions(Context context) {
		final ArrayList<String> missing = new ArrayList<>();
		for (String permission : REQUIRED_PERMISSIONS) {
			if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}
		return missing;
	}

	public static void showAlert(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Copies the settings that the screens read from the application into it.
	 */
	public static void applyPreferences(Activity activity, SharedPreferences prefs) {
		final ContactsApplication app = (ContactsApplication) activity.getApplication();
		app.themeColor = prefs.getString("theme_color", "0");
		app.accentColor = prefs.getInt("key_test_color6", -13388315);
		app.backgroundColor = prefs.getInt("key_test_color3", -16777216);
		app.searchFunction = prefs.getString("searchFunction", "0");
		app.showDivider = prefs.getBoolean("showDivider", false);
	}
}
