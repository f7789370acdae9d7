/*
 * Checks the call-block list and its detail screen under Robolectric. addNumber stores one number
 * through ContactUtils and returns the entry the list then holds. openDetail starts
 * BlockCallDetailActivity on that entry, and each test drives the screen's switches or dialogs,
 * then rereads index 0 of the list with stored() to see what was written. Every read takes index
 * 0, so each test adds exactly one number before reading. The dialog helpers idle the main looper
 * after a button press so the click's posted work has run before anything is asserted.
 */
package jp.com.quavetia.contactsxpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.com.quavetia.common.activity.BlockCallDetailActivity;
import jp.com.quavetia.contactsxpro.model.Settings;
import jp.com.quavetia.contactsxpro.util.ContactUtils;

@RunWith(RobolectricTestRunner.class)
public class BlockCallTest {

	/** Puts a number on the block list as BlockCallActivity does with the picker's result. */
	private static Settings addNumber(String name, String number) {
		Settings bean = new Settings();
		bean.name = name;
		bean.callNumber = number;
		ContactUtils.registerBlockCallNumber(bean.callNumber);
		// Registering the number and adding the bean are separate steps; the third test shows a
		// registered number can be looked up without loading the list.
		ContactUtils.addBlockCall(RuntimeEnvironment.getApplication(), bean);
		ContactUtils.refreshBlockCallSettings(RuntimeEnvironment.getApplication());
		// Returns the entry read back after refreshBlockCallSettings rather than the local bean,
		// so the caller holds the listed copy; its id is what deleteBlockCall takes in the third
		// test.
		return ContactUtils.getBlockCallList().get(0);
	}

	/** Opens a listed number's detail with the extra BlockCallActivity.onItemClick sends. */
	private static BlockCallDetailActivity openDetail(Settings bean) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BlockCallDetailActivity.class);
		intent.putExtra("KEY_BLOCK_DETAIL_BEAN", bean);
		// setup() runs create, start and resume, so the views already show the bean's values when
		// the activity is returned.
		return Robolectric.buildActivity(BlockCallDetailActivity.class, intent).setup().get();
	}

	private static Settings stored() {
		return ContactUtils.getBlockCallList().get(0);
	}

	private static AlertDialog openBlockMethods(BlockCallDetailActivity detail, int choice) {
		detail.findViewById(R.id.blockMethodLayout).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Picking an item only selects it; the dialog stays open until the caller presses a button
		// with press().
		dialog.getListView().performItemClick(null, choice, choice);
		return dialog;
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Runs the work the button click posted, so the saved value and the shown text have
		// changed before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void switchesAreSavedAndSkippingTheCallLogSkipsTheNotification() {
		BlockCallDetailActivity detail = openDetail(addNumber("Taro", "0312345678"));
		assertEquals("Taro", ((TextView) detail.findViewById(R.id.name)).getText().toString());
		Switch skipCallLog = (Switch) detail.findViewById(R.id.skipCallLog);
		Switch skipNotification = (Switch) detail.findViewById(R.id.skipNotification);
		// The skip-call-log switch stays hidden until disallowing calls is switched on.
		assertEquals(View.INVISIBLE, skipCallLog.getVisibility());

		detail.findViewById(R.id.disallowCall).performClick();
		assertEquals("ON", ((TextView) detail.findViewById(R.id.disallowCallText)).getText().toString());
		assertEquals(View.VISIBLE, skipCallLog.getVisibility());
		detail.findViewById(R.id.rejectCall).performClick();
		skipCallLog.performClick();
		// Turning on skipping the call log also turns on skipping the notification.
		assertTrue(skipNotification.isChecked());
		// No save step is taken: each switch change is already in the stored entry.
		Settings saved = stored();
		assertTrue(saved.disallowCall && saved.rejectCall && saved.skipCallLog && saved.skipNotification);

		skipNotification.performClick();
		// The link works the other way too: turning off skipping the notification turns off
		// skipping the call log, while disallowCall stays on.
		assertFalse(skipCallLog.isChecked());
		saved = stored();
		assertFalse(saved.skipNotification || saved.skipCallLog);
		assertTrue(saved.disallowCall);
	}

	@Test
	public void blockMethodIsSavedOnOkAndCancelKeepsTheSavedOne() {
		BlockCallDetailActivity detail = openDetail(addNumber("Taro", "0312345678"));
		TextView method = (TextView) detail.findViewById(R.id.blockMethodText);
		assertEquals(detail.getString(R.string.blockMethodPF), method.getText().toString());

		press(openBlockMethods(detail, 1), DialogInterface.BUTTON_NEGATIVE);
		detail.findViewById(R.id.blockMethodLayout).performClick();
		// Reopening and pressing OK without picking keeps method 0. This shows Cancel threw away
		// the earlier pick of item 1 rather than leaving it selected.
		press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(detail.getString(R.string.blockMethodPF), method.getText().toString());
		assertEquals(0, stored().blockMethod);

		press(openBlockMethods(detail, 1), DialogInterface.BUTTON_POSITIVE);
		assertEquals(detail.getString(R.string.blockMethodPR), method.getText().toString());
		assertEquals(1, stored().blockMethod);
		// A fresh detail screen on the stored entry shows the new method, so the text comes from
		// the saved blockMethod.
		method = (TextView) openDetail(stored()).findViewById(R.id.blockMethodText);
		assertEquals(detail.getString(R.string.blockMethodPR), method.getText().toString());
	}

	@Test
	public void blockListKeepsANumberOnceAcrossRestartsAndForgetsItWhenDeleted() {
		ContactsApplication app = (ContactsApplication) RuntimeEnvironment.getApplication();
		assertFalse(ContactUtils.isBlockCallNumberRegistered("0312345678"));
		Settings bean = addNumber("Taro", "0312345678");
		// Clearing the application's cached numbers makes the next lookup rebuild them from
		// storage, as after a restart.
		app.blockCallNumbers = null;
		assertTrue(ContactUtils.isBlockCallNumberRegistered("0312345678"));
		assertFalse(ContactUtils.isBlockCallNumberRegistered("0398765432"));

		ContactUtils.deleteBlockCall(bean.id);
		// Deleting alone is followed by a refresh before both the lookup and the list are checked.
		ContactUtils.refreshBlockCallSettings(app);
		assertFalse(ContactUtils.isBlockCallNumberRegistered("0312345678"));
		assertTrue(ContactUtils.getBlockCallList().isEmpty());
	}
}
