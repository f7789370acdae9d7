/*
 * Robolectric tests of the blocked-numbers list, reached from the settings screen as a user would.
 * Each test starts from fresh providers, runs AsyncTasks synchronously and adds one contact, Taro,
 * with 0312345678. openBlockList opens the list, pickNumber adds a number through the contact
 * picker, and rows lays the rows out for reading. Between them the tests cover opening a number's
 * rule, refusing a duplicate, picking from a group's members and deleting after confirming.
 */
package jp.com.quavetia.contactsxpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import jp.com.quavetia.common.activity.BlockCallActivity;
import jp.com.quavetia.common.activity.BlockCallDetailActivity;
import jp.com.quavetia.contactsxpro.model.Settings;
import jp.com.quavetia.contactsxpro.util.ContactUtils;

@RunWith(RobolectricTestRunner.class)
public class BlockCallListTest {

	@Before
	public void setUp() throws Exception {
		TestProviders.registerFresh();
		// Each AsyncTask runs on the calling thread, so its load has finished before the next step
		// reads it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The picker's only contact, so pickNumber can take its first row.
		ContactsTest.addContact(null, "Taro", null, "0312345678", null, false);
	}

	/** Opens the blocked numbers from the settings screen's entry, as the user does. */
	private static ActivityController<BlockCallActivity> openBlockList() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(MainActivity.MENU_SETTINGS);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
				shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		ListView list = (ListView) ((PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content))
				.getView().findViewById(android.R.id.list);
		// Clicks each row whose preference carries an intent; the block list is then read back as
		// the next started activity.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			android.preference.Preference p = (android.preference.Preference) list.getAdapter().getItem(i);
			if (p.getIntent() != null) {
				list.performItemClick(null, i, i);
			}
		}
		return Robolectric.buildActivity(BlockCallActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
	}

	private static ListView rows(Activity activity) {
		ListView list = (ListView) activity.findViewById(R.id.list);
		// Without this the ListView has no children and getChildAt(0) returns null.
		shadowOf(list).populateItems();
		return list;
	}

	/** Adds the contact's number through the picker, as the user does. */
	private static void pickNumber(ActivityController<BlockCallActivity> controller) {
		BlockCallActivity activity = controller.get();
		activity.findViewById(R.id.addButton).performClick();
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The add button starts the picker for a result with this action, so the picker shows the
		// blocking choice.
		assertEquals("pickBlockCallNumber", picker.getAction());
		Activity pickerActivity = Robolectric.buildActivity(ContactPickerActivity.class, picker).setup().get();
		ContactsTest.idle();
		shadowOf((ListView) pickerActivity.findViewById(android.R.id.list)).performItemClick(0);
		assertTrue(pickerActivity.isFinishing());
		// Pause, result, resume is the order in which a real activity gets a result; resuming lets
		// the list show the new number.
		controller.pause();
		shadowOf(activity).receiveResult(picker, shadowOf(pickerActivity).getResultCode(), shadowOf(pickerActivity).getResultIntent());
		controller.resume();
	}

	@Test
	public void listedNumbersShowAndOpenTheirRule() {
		ActivityController<BlockCallActivity> controller = openBlockList();
		pickNumber(controller);
		ListView list = rows(controller.get());
		assertEquals("Taro", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent detail = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(BlockCallDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The extra is a Settings holding Taro's number, with disallowCall set for a fresh entry.
		assertEquals("0312345678", ((Settings) detail.getSerializableExtra("KEY_BLOCK_DETAIL_BEAN")).callNumber);
		assertTrue(((Settings) detail.getSerializableExtra("KEY_BLOCK_DETAIL_BEAN")).disallowCall);
	}

	@Test
	public void aPickedNumberIsAddedOnceAndADuplicateIsRefused() {
		ActivityController<BlockCallActivity> controller = openBlockList();
		pickNumber(controller);
		// The same number a second time must be refused with the haveBlockCallMess toast, leaving
		// one row and one stored entry.
		pickNumber(controller);
		assertEquals(controller.get().getString(R.string.haveBlockCallMess), ShadowToast.getTextOfLatestToast());
		assertEquals(1, rows(controller.get()).getAdapter().getCount());
		assertEquals(1, ContactUtils.getBlockCallList().size());
	}

	@Test
	public void aGroupMembersNumberIsAddedOnThePickersGroupsPage() throws Exception {
		long friends = GroupsTest.addGroup("Friends", null, 1);
		// Two members, one with a number and Jiro without one, to test both outcomes.
		GroupsTest.addContact("Hanako", "0399998888", null, friends);
		GroupsTest.addContact("Jiro", null, null, friends);
		ActivityController<BlockCallActivity> controller = openBlockList();
		controller.get().findViewById(R.id.addButton).performClick();
		Intent picker = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
		Activity pickerActivity = Robolectric.buildActivity(ContactPickerActivity.class, picker).setup().get();
		GroupListFragment groups = (GroupListFragment) pickerActivity.getFragmentManager()
				.findFragmentByTag(TabPagerAdapter.makeFragmentName(R.id.pager, 0));
		// The group list fills in the background, so the test waits for at least one group before
		// clicking Friends.
		GroupsTest.waitUntil(() -> GroupsTest.list(groups).getExpandableListAdapter() != null
				&& GroupsTest.list(groups).getExpandableListAdapter().getGroupCount() > 0);
		GroupsTest.list(groups).performItemClick(GroupsTest.groupRow(groups, "Friends"), GroupsTest.rowOf(groups, "Friends"), 0);
		Intent request = shadowOf(pickerActivity).getNextStartedActivityForResult().intent;
		Activity members = Robolectric.buildActivity(GroupMemberActivity.class, request).setup().get();
		ListView memberRows = (ListView) members.findViewById(android.R.id.list);
		GroupsTest.waitUntil(() -> memberRows.getAdapter() != null && memberRows.getAdapter().getCount() == 2);
		// Row 1 is Jiro here; a member without a number is refused with a toast and the member
		// list stays open.
		memberRows.performItemClick(null, 1, 1);
		assertEquals(members.getString(R.string.noPhoneNumberMess), ShadowToast.getTextOfLatestToast());
		assertFalse(members.isFinishing());
		// Row 0 is Hanako; her number goes back to the picker, which then finishes with it as its
		// own result.
		memberRows.performItemClick(null, 0, 0);
		shadowOf(pickerActivity).receiveResult(request, shadowOf(members).getResultCode(), shadowOf(members).getResultIntent());
		assertTrue(pickerActivity.isFinishing());
		controller.pause();
		shadowOf(controller.get()).receiveResult(picker, shadowOf(pickerActivity).getResultCode(), shadowOf(pickerActivity).getResultIntent());
		controller.resume();
		// The block list's row shows Hanako's number, not Taro's, as only her number was picked.
		assertEquals("0399998888", ((TextView) rows(controller.get()).getChildAt(0).findViewById(R.id.callNumber)).getText().toString());
	}

	@Test
	public void aNumberIsDeletedAfterConfirming() {
		ActivityController<BlockCallActivity> controller = openBlockList();
		pickNumber(controller);
		rows(controller.get()).getChildAt(0).findViewById(R.id.delete).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the positive button posted before the list and the store are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, rows(controller.get()).getAdapter().getCount());
		assertTrue(ContactUtils.getBlockCallList().isEmpty());
		// The number is gone from the store's check as well as from the shown list.
		assertTrue(!ContactUtils.isBlockCallNumberRegistered("0312345678"));
	}
}
