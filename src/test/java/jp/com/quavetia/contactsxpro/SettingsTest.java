/*
 * Checks that values changed on the settings screen reach MainActivity, ContactsApplication and
 * the shared preferences. The helpers open SettingsActivity from the intent that MainActivity's
 * menu started, tap a preference by finding its row in the list adapter, and press a dialog's
 * positive button. Each helper idles the main looper so that posted clicks and dialogs take effect
 * before the test reads them.
 */
package jp.com.quavetia.contactsxpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** Opens the settings from MainActivity's options menu, as the user does. */
	private static SettingsActivity openSettings(MainActivity main) {
		shadowOf(main).clickMenuItem(MainActivity.MENU_SETTINGS);
		// Robolectric only records a started activity, so the settings screen is built from the
		// recorded intent.
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
	}

	/** Clicks a preference's row in the settings list, as a tap does, and returns the dialog it opens. */
	private static Dialog click(SettingsActivity settings, String key) {
		// The preference fragment is looked up as the content of the window.
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager()
				.findFragmentById(android.R.id.content);
		Preference preference = fragment.findPreference(key);
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		// Rows are matched by identity with the Preference object. A key with no row clicks
		// nothing, and the method then returns whatever dialog was shown last.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == preference) {
				// The row view is passed as null; the position and id both come from i.
				list.performItemClick(null, i, i);
			}
		}
		// Idling lets the click's dialog be shown before it is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Works only on an AlertDialog, and idles afterwards so the button's handler runs.
	 */
	private static void pressOk(Dialog dialog) {
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void settingsChangedOnTheScreenReachTheirReaders() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		int accelerated = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
		// Masking keeps only the acceleration bit, so other window flags do not affect the check.
		assertEquals(accelerated, main.getWindow().getAttributes().flags & accelerated);
		ContactsApplication app = (ContactsApplication) main.getApplication();
		assertEquals("0", app.themeColor);

		SettingsActivity settings = openSettings(main);
		// This row opens no dialog to use. Its effect shows later as the cleared acceleration flag
		// on the rebuilt activity.
		click(settings, "hardwareAccelerated");
		Dialog themes = click(settings, "theme_color");
		((AlertDialog) themes).getListView().performItemClick(null, 2, 2);
		shadowOf(Looper.getMainLooper()).idle();
		settings.finish();
		// The result is RESULT_CANCELED, yet the activity is still rebuilt, so the rebuild does
		// not hinge on RESULT_OK.
		shadowOf(main).receiveResult(new Intent(main, SettingsActivity.class), Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();

		MainActivity rebuilt = controller.get();
		// Identity inequality proves that the result recreated the activity.
		assertTrue(rebuilt != main);
		assertEquals(0, rebuilt.getWindow().getAttributes().flags & accelerated);
		// Both the getter and the field must show the new theme.
		assertEquals("2", app.getThemeType());
		assertEquals("2", app.themeColor);
	}

	@Test
	public void callTimerTimeIsStoredAsMinuteColonSecondAndUnderTenSecondsIsRefused() {
		SettingsActivity settings = openSettings(Robolectric.buildActivity(MainActivity.class).setup().get());
		Dialog dialog = click(settings, "callTimerTime");
		((EditText) dialog.findViewById(R.id.input_minute)).setText("1");
		((EditText) dialog.findViewById(R.id.input_second)).setText("5");
		pressOk(dialog);
		// Minute 1 and second 5 are stored without padding as "1:5".
		assertEquals("1:5", PreferenceManager.getDefaultSharedPreferences(settings).getString("callTimerTime", null));

		dialog = click(settings, "callTimerTime");
		// Reopening pads the stored minute to two digits.
		assertEquals("01", ((EditText) dialog.findViewById(R.id.input_minute)).getText().toString());
		((EditText) dialog.findViewById(R.id.input_minute)).setText("0");
		((EditText) dialog.findViewById(R.id.input_second)).setText("9");
		// The error label shows while typing, before OK is pressed: 0:9 is 9 seconds, under ten.
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.label_error).getVisibility());
		pressOk(dialog);
		assertEquals(settings.getString(R.string.lessCallTimerMess), ShadowToast.getTextOfLatestToast());
		// The refused value leaves the earlier "1:5" in place.
		assertEquals("1:5", PreferenceManager.getDefaultSharedPreferences(settings).getString("callTimerTime", null));
	}
}
