/*
 * Builds groups, contacts and folders directly in the contacts provider and in the app's folder
 * database. It then starts MainActivity, or a bare host activity for the pickers, and drives the
 * groups tab through its rows, long-press menus and dialogs. rows flattens the expandable list
 * into text, so tests can wait for a reload by comparing strings. Each dialog step acts on the
 * latest AlertDialog and is followed by idle, so steps chain: a long press opens a menu, choose
 * picks from it and press confirms. GroupMembersTest imports many of these package-visible static
 * helpers, so changing one affects both classes.
 */
package jp.com.quavetia.contactsxpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import jp.com.quavetia.contactsxpro.db.GroupFolderHelper;
import jp.com.quavetia.contactsxpro.model.GroupEntry;
import jp.com.quavetia.contactsxpro.util.ContactUtils;

/**
 * The groups tab, on groups and contacts held by the stand-in provider and folders put in the
 * app's folder store.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

	/**
	 * Every group and contact made here, including those GroupMembersTest makes through these
	 * helpers, belongs to this account, and the groups tab shows it as a row's account.
	 */
	static final String ACCOUNT = "taro@example.com";
	static final String ACCOUNT_TYPE = "com.example";

	@Before
	public void freshProvider() throws Exception {
		TestProviders.registerFresh();
	}

	// ---- data the tests start from ----

	static ContentResolver resolver() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	/**
	 * A non-null systemId marks a system group, which the tests show opening read-only and
	 * offering only renaming; visible 0 keeps a group off the tab.
	 */
	static long addGroup(String title, String systemId, int visible) {
		ContentValues values = new ContentValues();
		values.put(Groups.TITLE, title);
		values.put(Groups.ACCOUNT_NAME, ACCOUNT);
		values.put(Groups.ACCOUNT_TYPE, ACCOUNT_TYPE);
		values.put(Groups.SYSTEM_ID, systemId);
		values.put(Groups.GROUP_VISIBLE, visible);
		// The new group's id is parsed from the URI that the insert returns.
		return ContentUris.parseId(resolver().insert(Groups.CONTENT_URI, values));
	}

	/** A contact of the account with a phone, a mail address and the groups given; returns its id. */
	static long addContact(String name, String phone, String email, long... groupIds) throws Exception {
		// One batch per contact: each data row links to the raw contact at index 0 by back
		// reference.
		ArrayList<ContentProviderOperation> ops = new ArrayList<>();
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_NAME, ACCOUNT)
				.withValue(RawContacts.ACCOUNT_TYPE, ACCOUNT_TYPE).build());
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, name).build());
		if (phone != null) {
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, phone).build());
		}
		if (email != null) {
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE).withValue(Email.ADDRESS, email).build());
		}
		// Adds one membership row per group id; with no ids, the contact joins no group.
		for (long groupId : groupIds) {
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE).withValue(GroupMembership.GROUP_ROW_ID, groupId).build());
		}
		// Returns the id from the first result, which is the raw contact's insert URI.
		return ContentUris.parseId(resolver().applyBatch(ContactsContract.AUTHORITY, ops)[0].uri);
	}

	/** A folder in the app's folder store holding the groups; nothing in the app makes one. */
	static int addFolder(String title, long... groupIds) {
		// Writes the folder store's two tables directly: the folder row first, then one link row
		// per group.
		GroupFolderHelper helper = new GroupFolderHelper(RuntimeEnvironment.getApplication());
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			ContentValues folder = new ContentValues();
			folder.put("TITLE", title);
			folder.put("GROUP_VISIBLE", 1);
			folder.put("ICON_COLOR", 0);
			folder.put("SORT_NO", 999999999);
			// insert returns the new row id as a long; the cast turns it into the int folder id
			// that the tests compare with.
			int folderId = (int) db.insert("GROUP_FOLDER", null, folder);
			for (long groupId : groupIds) {
				ContentValues link = new ContentValues();
				link.put("GROUP_ID", groupId);
				link.put("FOLDER_ID", folderId);
				db.insert("FOLDER_GROUP", null, link);
			}
			return folderId;
		} finally {
			// The helper is closed even when an insert throws.
			helper.close();
		}
	}

	static String groupTitle(long groupId) {
		try (Cursor cursor = resolver().query(Groups.CONTENT_URI, new String[] {Groups.TITLE}, Groups._ID + "=?",
				new String[] {String.valueOf(groupId)}, null)) {
			// Gives null once the group no longer exists, as after a delete.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		}
	}

	// ---- driving the screens ----

	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// Up to 1000 rounds of a main-looper idle and a 10 ms sleep, then one last idle before the
		// assertion.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(condition.getAsBoolean());
	}

	static void idle() throws InterruptedException {
		// A fixed twenty rounds of idle and sleep, about 200 ms, with no condition; it follows
		// each dialog step where there is nothing specific to wait on.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	static AlertDialog dialog() {
		// The most recently created dialog, whether or not it is still showing; each dialog helper
		// below acts on it.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps an item of the latest dialog's list (menu items and ticks alike). */
	static void choose(int index) throws InterruptedException {
		ListView list = dialog().getListView();
		// Passes a null view, so the list's item listener gets only the position and the id.
		list.performItemClick(null, index, index);
		idle();
	}

	static void press(int button) throws InterruptedException {
		dialog().getButton(button).performClick();
		idle();
	}

	/** The groups tab of a started MainActivity, once its groups are loaded. */
	static GroupListFragment openGroupsTab(MainActivity main) throws InterruptedException {
		// Casts the first page MainActivity shows, which throws unless it is the groups tab, then
		// waits until the adapter has at least one top row.
		GroupListFragment tab = (GroupListFragment) main.pagerAdapter.getCurrentFragment();
		waitUntil(() -> list(tab).getExpandableListAdapter() != null && list(tab).getExpandableListAdapter().getGroupCount() > 0);
		return tab;
	}

	static ExpandableListView list(GroupListFragment tab) {
		return (ExpandableListView) tab.getView().findViewById(R.id.list);
	}

	/** The titles of the top rows, and of a folder's groups after a "/". */
	static String rows(GroupListFragment tab) {
		// Joins top rows with ", " and follows a folder with its children after " / ", joined by "
		// + ", for example "Family / Aunts + Uncles, Friends".
		ExpandableListAdapter adapter = list(tab).getExpandableListAdapter();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			// The adapter's rows are maps, and their "title" entry is the shown name.
			text.append(text.length() == 0 ? "" : ", ").append(((HashMap<?, ?>) adapter.getGroup(i)).get("title"));
			for (int j = 0; j < adapter.getChildrenCount(i); j++) {
				text.append(j == 0 ? " / " : " + ").append(((HashMap<?, ?>) adapter.getChild(i, j)).get("title"));
			}
		}
		return text.toString();
	}

	static int rowOf(GroupListFragment tab, String title) {
		ExpandableListAdapter adapter = list(tab).getExpandableListAdapter();
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			if (title.equals(((HashMap<?, ?>) adapter.getGroup(i)).get("title"))) {
				return i;
			}
		}
		// The failure message lists the rows that were there, to show what the tab held.
		throw new AssertionError("no row " + title + " in " + rows(tab));
	}

	static void longPressRow(GroupListFragment tab, String title) throws InterruptedException {
		ExpandableListView list = list(tab);
		// The listener works on flat positions, so the group index is packed and converted first;
		// the view passed is null and the id is 0.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(rowOf(tab, title)));
		list.getOnItemLongClickListener().onItemLongClick(list, null, flat, 0);
		idle();
	}

	static void longPressChild(GroupListFragment tab, String folder, int child) throws InterruptedException {
		ExpandableListView list = list(tab);
		// The folder is expanded first, because a child of a collapsed group has no flat position
		// to long-press.
		list.expandGroup(rowOf(tab, folder));
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(rowOf(tab, folder), child));
		list.getOnItemLongClickListener().onItemLongClick(list, null, flat, 0);
		idle();
	}

	static View groupRow(GroupListFragment tab, String title) {
		ExpandableListView list = list(tab);
		// Builds a fresh row view through the adapter, with no view to reuse, rather than reading
		// one off the screen.
		return list.getExpandableListAdapter().getGroupView(rowOf(tab, title), false, null, list);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static void reloadedTo(GroupListFragment tab, String expected) throws InterruptedException {
		// Polls until the tab's text matches exactly, so it also fails if extra rows remain.
		waitUntil(() -> expected.equals(rows(tab)));
	}

	// ---- the jobs ----

	@Test
	public void groupsAndFoldersAreListedWithAccountCountAndIcon() throws Exception {
		long friends = addGroup("Friends", null, 1);
		long work = addGroup("Work", null, 1);
		// The hidden group must not appear, and Relatives goes into a folder, so it is listed only
		// under that folder.
		addGroup("Hidden", null, 0);
		long relatives = addGroup("Relatives", null, 1);
		addContact("Hanako", null, null, friends);
		addContact("Jiro", null, null, friends, work);
		addFolder("Family", relatives);
		// Gives one group icon 3 and a colour; the other groups keep the default icon.
		ContactUtils.insertGroupSetting(RuntimeEnvironment.getApplication(), work, 3, 0xFFFF0000);

		GroupListFragment tab = openGroupsTab(Robolectric.buildActivity(MainActivity.class).setup().get());

		// The folder comes first, followed here by the top groups in title order.
		assertEquals("Family / Relatives, Friends, Work", rows(tab));
		View row = groupRow(tab, "Friends");
		assertEquals(ACCOUNT, text(row, R.id.belong));
		// The count is of members: two contacts are in the first group, and one of them is also in
		// the second.
		assertEquals("(2)", text(row, R.id.count));
		assertEquals(R.drawable.group_default_icon, shadowOf(((ImageView) row.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
		row = groupRow(tab, "Work");
		assertEquals("(1)", text(row, R.id.count));
		assertEquals(R.drawable.group_icon_03, shadowOf(((ImageView) row.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
		row = groupRow(tab, "Family");
		assertEquals(R.drawable.folder, shadowOf(((ImageView) row.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
		// Folder rows hide the account line.
		assertEquals(View.GONE, row.findViewById(R.id.belong).getVisibility());
	}

	@Test
	public void aGroupOpensItsMembersWithItsExtras() throws Exception {
		long friends = addGroup("Friends", null, 1);
		// A system group, whose row opens its members read-only.
		addGroup("My Contacts", "Contacts", 1);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		GroupListFragment tab = openGroupsTab(main);

		list(tab).performItemClick(groupRow(tab, "Friends"), rowOf(tab, "Friends"), 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(GroupMemberActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(friends, intent.getLongExtra("ID", 0));
		assertEquals("Friends", intent.getStringExtra("TITLE"));
		assertEquals(ACCOUNT, intent.getStringExtra("ACCOUNT_NAME"));
		// The default passed to getBooleanExtra is the opposite of the expected value, so a
		// missing extra fails the check.
		assertFalse(intent.getBooleanExtra("IS_READ_ONLY", true));

		list(tab).performItemClick(groupRow(tab, "My Contacts"), rowOf(tab, "My Contacts"), 0);
		assertTrue(shadowOf(main).getNextStartedActivity().getBooleanExtra("IS_READ_ONLY", false));
	}

	/** The group pickers, as a host adds one (the pick screen offers only the block-call and contact pickers). */
	private static AppCompatActivity hostPicker(GroupListFragment picker) {
		// A plain activity hosts the picker, and commitNow attaches the fragment at once so it can
		// be looked up straight after.
		AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		host.getFragmentManager().beginTransaction().add(android.R.id.content, picker).commitNow();
		return host;
	}

	/** Picks the group's only member in the members screen the picker opens, and hands the result back. */
	static void pickFrom(AppCompatActivity host, GroupListFragment picker, String group) throws Exception {
		waitUntil(() -> list(picker).getExpandableListAdapter() != null && list(picker).getExpandableListAdapter().getGroupCount() > 0);
		// Taps the group, then builds the members screen from the request the picker started for a
		// result; peek leaves that request on the queue.
		list(picker).performItemClick(groupRow(picker, group), rowOf(picker, group), 0);
		Intent request = shadowOf(host).peekNextStartedActivityForResult().intent;
		GroupMemberActivity members = Robolectric.buildActivity(GroupMemberActivity.class, request).setup().get();
		ListView rows = (ListView) members.findViewById(android.R.id.list);
		waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
		rows.performItemClick(null, 0, 0);
		// Picking a row finishes the members screen with a result, which receiveResult then passes
		// back to the host.
		assertTrue(members.isFinishing());
		shadowOf(host).receiveResult(request, shadowOf(members).getResultCode(), shadowOf(members).getResultIntent());
		idle();
	}

	@Test
	public void thePickersAddThePickedNumberAndARepeatShowsItsMessage() throws Exception {
		long friends = addGroup("Friends", null, 1);
		// The phone number is what the block-call and call-timer pickers store.
		addContact("Hanako", "0312345678", null, friends);

		AppCompatActivity host = hostPicker(GroupListFragment.newBlockCallPicker());
		pickFrom(host, (GroupListFragment) host.getFragmentManager().findFragmentById(android.R.id.content), "Friends");
		assertEquals("0312345678", ContactUtils.getBlockCallList().get(0).callNumber);
		assertEquals("Hanako", ContactUtils.getBlockCallList().get(0).name);
		// A first pick stores the number and finishes the host; the repeat pick shows the
		// already-listed message, stays open and adds nothing.
		assertTrue(host.isFinishing());
		host = hostPicker(GroupListFragment.newBlockCallPicker());
		pickFrom(host, (GroupListFragment) host.getFragmentManager().findFragmentById(android.R.id.content), "Friends");
		assertEquals(host.getString(R.string.haveBlockCallMess), ShadowToast.getTextOfLatestToast());
		assertFalse(host.isFinishing());
		assertEquals(1, ContactUtils.getBlockCallList().size());

		host = hostPicker(GroupListFragment.newCallTimerPicker());
		pickFrom(host, (GroupListFragment) host.getFragmentManager().findFragmentById(android.R.id.content), "Friends");
		assertTrue(ContactUtils.hasCallTimerNumber("0312345678"));
		assertTrue(host.isFinishing());
		host = hostPicker(GroupListFragment.newCallTimerPicker());
		pickFrom(host, (GroupListFragment) host.getFragmentManager().findFragmentById(android.R.id.content), "Friends");
		assertEquals(host.getString(R.string.haveCallTimerMess), ShadowToast.getTextOfLatestToast());
		assertFalse(host.isFinishing());

		// The contact picker carries the caller's URI through and returns it along with the picked
		// contact's lookup key.
		host = hostPicker(GroupListFragment.newContactPicker(Uri.parse("content://caller/1")));
		pickFrom(host, (GroupListFragment) host.getFragmentManager().findFragmentById(android.R.id.content), "Friends");
		assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
		Intent picked = shadowOf(host).getResultIntent();
		assertEquals("0r1", picked.getStringExtra("LOOKUP_KEY"));
		assertEquals("content://caller/1", picked.getStringExtra("CONTACT_PICKER_URI"));
		assertTrue(host.isFinishing());
	}

	@Test
	public void aPickedContactWithoutANumberIsRefused() throws Exception {
		long friends = addGroup("Friends", null, 1);
		addContact("Hanako", null, null, friends);
		AppCompatActivity host = hostPicker(GroupListFragment.newBlockCallPicker());
		GroupListFragment picker = (GroupListFragment) host.getFragmentManager().findFragmentById(android.R.id.content);
		waitUntil(() -> list(picker).getExpandableListAdapter() != null && list(picker).getExpandableListAdapter().getGroupCount() > 0);
		list(picker).performItemClick(groupRow(picker, "Friends"), rowOf(picker, "Friends"), 0);
		GroupMemberActivity members = Robolectric.buildActivity(GroupMemberActivity.class,
				shadowOf(host).getNextStartedActivityForResult().intent).setup().get();
		ListView rows = (ListView) members.findViewById(android.R.id.list);
		waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
		rows.performItemClick(null, 0, 0);
		// The members screen refuses a contact without a number, shows a message and stays open.
		assertEquals(members.getString(R.string.noPhoneNumberMess), ShadowToast.getTextOfLatestToast());
		assertFalse(members.isFinishing());
	}

	@Test
	public void aFolderShowsItsContactsAndItsGroupsAreReordered() throws Exception {
		long a = addGroup("Aunts", null, 1);
		long u = addGroup("Uncles", null, 1);
		int folder = addFolder("Family", a, u);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		GroupListFragment tab = openGroupsTab(main);
		assertEquals("Family / Aunts + Uncles", rows(tab));

		longPressRow(tab, "Family");
		// Item 0 of the folder's menu opens the members of all its groups, with FOLDER_ID and a
		// list of the two group ids.
		choose(0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(GroupMemberActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(folder, intent.getLongExtra("FOLDER_ID", 0));
		assertEquals(2, ((ArrayList<?>) intent.getSerializableExtra("GROUP_ID_LIST")).size());

		longPressRow(tab, "Family");
		// Item 3 opens the order screen for the folder's groups.
		choose(3);
		intent = shadowOf(main).getNextStartedActivity();
		FolderGroupOrderActivity order = Robolectric.buildActivity(FolderGroupOrderActivity.class, intent).setup().get();
		ListView orderList = find(order.getWindow().getDecorView(), ListView.class).get(0);
		// Tapping row 1 and then row 0 moves the second group to the top, as the adapter's first
		// item shows.
		orderList.performItemClick(orderList.getAdapter().getView(1, null, orderList), 1, 1);
		orderList.performItemClick(null, 0, 0);
		assertEquals("Uncles", orderList.getAdapter().getItem(0));
		// Pausing and resuming makes the tab load again, and the wait reads the new order.
		controller.pause().resume();
		reloadedTo(tab, "Family / Uncles + Aunts");
	}

	@Test
	public void theTabsGroupsAreRearrangedFromItsMenu() throws Exception {
		addGroup("Friends", null, 1);
		addGroup("Work", null, 1);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		GroupListFragment tab = openGroupsTab(main);
		assertEquals("Friends, Work", rows(tab));

		// Menu item id 7 opens the same order screen for the tab's top groups, and the same two
		// taps swap them.
		shadowOf(main).clickMenuItem(7);
		FolderGroupOrderActivity order = Robolectric.buildActivity(FolderGroupOrderActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		ListView orderList = find(order.getWindow().getDecorView(), ListView.class).get(0);
		orderList.performItemClick(orderList.getAdapter().getView(1, null, orderList), 1, 1);
		orderList.performItemClick(null, 0, 0);
		controller.pause().resume();
		reloadedTo(tab, "Work, Friends");
	}

	@Test
	public void groupsAreAddedToAFolderAndRemovedFromIt() throws Exception {
		addGroup("Aunts", null, 1);
		addGroup("Friends", null, 1);
		addFolder("Family");
		GroupListFragment tab = openGroupsTab(Robolectric.buildActivity(MainActivity.class).setup().get());
		assertEquals("Family, Aunts, Friends", rows(tab));

		longPressRow(tab, "Family");
		// Item 1 of the folder's menu lists groups to add; ticking item 0 and confirming moves the
		// first group into the folder and leaves the other on top.
		choose(1);
		choose(0);
		press(DialogInterface.BUTTON_POSITIVE);
		reloadedTo(tab, "Family / Aunts, Friends");

		longPressRow(tab, "Family");
		// Item 2 lists the folder's groups for removal; unticking the only one and confirming puts
		// it back on top.
		choose(2);
		choose(0);
		press(DialogInterface.BUTTON_POSITIVE);
		reloadedTo(tab, "Family, Aunts, Friends");
	}

	@Test
	public void aFolderIsRenamedAndRecolouredButAnEmptyNameIsRefused() throws Exception {
		addGroup("Aunts", null, 1);
		int folder = addFolder("Family");
		GroupListFragment tab = openGroupsTab(Robolectric.buildActivity(MainActivity.class).setup().get());

		longPressRow(tab, "Family");
		// Item 4 edits the folder: the name field starts with its title, and tapping the icon
		// opens a menu whose item 0 is the colour picker.
		choose(4);
		AlertDialog edit = dialog();
		EditText name = (EditText) edit.findViewById(R.id.edittext);
		assertEquals("Family", name.getText().toString());
		edit.findViewById(R.id.folderIcon).performClick();
		choose(0);
		// Sliders set to 0, 128 and 255 give red 0x00, green 0x80 and blue 0xFF; with full alpha,
		// that is the 0xFF0080FF asserted below.
		pickColour(0, 128, 255);
		name.setText("Relatives");
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		reloadedTo(tab, "Relatives, Aunts");
		assertEquals(0xFF0080FF, ContactUtils.loadGroupFolders(RuntimeEnvironment.getApplication()).get(0).iconColor);
		// Renaming keeps the folder's id.
		assertEquals(folder, ContactUtils.loadGroupFolders(RuntimeEnvironment.getApplication()).get(0).id);

		longPressRow(tab, "Relatives");
		choose(4);
		((EditText) dialog().findViewById(R.id.edittext)).setText("");
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(dialog().isShowing());
		assertEquals("Relatives", ContactUtils.loadGroupFolders(RuntimeEnvironment.getApplication()).get(0).title);
	}

	@Test
	public void deletingAFolderLeavesItsGroupsOnTop() throws Exception {
		long aunts = addGroup("Aunts", null, 1);
		addFolder("Family", aunts);
		GroupListFragment tab = openGroupsTab(Robolectric.buildActivity(MainActivity.class).setup().get());
		assertEquals("Family / Aunts", rows(tab));

		longPressRow(tab, "Family");
		// Item 5 deletes the folder after confirmation; its groups go back to the top and both
		// folder tables end up empty.
		choose(5);
		press(DialogInterface.BUTTON_POSITIVE);
		reloadedTo(tab, "Aunts");
		assertTrue(ContactUtils.loadGroupFolders(RuntimeEnvironment.getApplication()).isEmpty());
		assertTrue(ContactUtils.loadFolderGroups(RuntimeEnvironment.getApplication()).isEmpty());
	}

	@Test
	public void aGroupIsRenamedWithANewIconAndColour() throws Exception {
		long friends = addGroup("Friends", null, 1);
		GroupListFragment tab = openGroupsTab(Robolectric.buildActivity(MainActivity.class).setup().get());

		longPressRow(tab, "Friends");
		// Item 0 edits the group; tapping its icon and choosing item 0 opens the icon grid.
		choose(0);
		AlertDialog edit = dialog();
		ImageView icon = (ImageView) edit.findViewById(R.id.groupIcon);
		icon.performClick();
		choose(0);
		AlertDialog iconDialog = dialog();
		TaggedListView iconList = find(iconDialog.getWindow().getDecorView(), TaggedListView.class).get(0);
		View secondRow = iconList.getAdapter().getView(1, null, iconList);
		// The third icon in the grid's second row is the one asserted as group_icon_08, and
		// picking it closes the grid.
		secondRow.findViewById(R.id.group_icon3).performClick();
		idle();
		assertFalse(iconDialog.isShowing());
		assertEquals(R.drawable.group_icon_08, shadowOf(icon.getDrawable()).getCreatedFromResId());
		icon.performClick();
		// Item 1 of the icon's menu is the colour picker.
		choose(1);
		pickColour(0, 128, 255);
		((EditText) edit.findViewById(R.id.edittext)).setText("Old friends");
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		reloadedTo(tab, "Old friends");

		GroupEntry setting = ContactUtils.getGroupSetting(RuntimeEnvironment.getApplication(), friends);
		// The stored setting holds icon number 8 and the colour built from the slider values.
		assertEquals(8, setting.iconNo);
		assertEquals(0xFF0080FF, setting.iconColor);
		assertEquals(R.drawable.group_icon_08, shadowOf(((ImageView) groupRow(tab, "Old friends").findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
	}

	/** The views of a class under a view. */
	static <T> ArrayList<T> find(View view, Class<T> type) {
		ArrayList<T> found = new ArrayList<>();
		// Searches depth first, the view itself before its children, so results follow child
		// order.
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(find(((ViewGroup) view).getChildAt(i), type));
			}
		}
		return found;
	}

	/** Sets the colour picker's sliders and presses its OK. */
	static void pickColour(int red, int green, int blue) throws InterruptedException {
		AlertDialog picker = dialog();
		// The first three sliders found are taken as red, green and blue, in that order.
		ArrayList<SeekBar> sliders = find(picker.getWindow().getDecorView(), SeekBar.class);
		sliders.get(0).setProgress(red);
		sliders.get(1).setProgress(green);
		sliders.get(2).setProgress(blue);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void deletingAGroupRemovesIt() throws Exception {
		long friends = addGroup("Friends", null, 1);
		addGroup("Work", null, 1);
		GroupListFragment tab = openGroupsTab(Robolectric.buildActivity(MainActivity.class).setup().get());

		longPressRow(tab, "Friends");
		// Item 1 of a group's menu deletes it; after confirming, the provider no longer has the
		// group.
		choose(1);
		press(DialogInterface.BUTTON_POSITIVE);
		reloadedTo(tab, "Work");
		assertNull(groupTitle(friends));
	}

	@Test
	public void aSystemGroupIsRenamedUnlessAGoogleAccountKeepsItsName() throws Exception {
		long mine = addGroup("My Contacts", "Contacts", 1);
		GroupListFragment tab = openGroupsTab(Robolectric.buildActivity(MainActivity.class).setup().get());

		longPressRow(tab, "My Contacts");
		// A system group's menu offers a single item, renaming, and its rename dialog hides the
		// icon.
		assertEquals(1, dialog().getListView().getCount());
		choose(0);
		AlertDialog rename = dialog();
		assertEquals(View.INVISIBLE, rename.findViewById(R.id.groupIcon).getVisibility());
		((EditText) rename.findViewById(R.id.edittext)).setText("Everyone");
		press(DialogInterface.BUTTON_POSITIVE);
		reloadedTo(tab, "Everyone");
		assertEquals("Everyone", groupTitle(mine));

		// Once an account of type com.google is added, the same rename is refused with a message
		// and no dialog is left showing.
		shadowOf(AccountManager.get(tab.getActivity())).addAccount(new Account("taro@gmail.com", "com.google"));
		longPressRow(tab, "Everyone");
		choose(0);
		assertEquals(tab.getString(R.string.systemGroupChangeNameErrorMess), ShadowToast.getTextOfLatestToast());
		assertFalse(dialog().isShowing());
	}

	@Test
	public void theVisibleGroupsAreChosenFromTheMenu() throws Exception {
		long work = addGroup("Work", null, 1);
		addGroup("Friends", null, 1);
		addGroup("Hidden", null, 0);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		GroupListFragment tab = openGroupsTab(main);
		assertEquals("Friends, Work", rows(tab));

		// Menu item id 8 lists all three groups; the assertions bear out the order Friends,
		// Hidden, Work, with Hidden unticked.
		shadowOf(main).clickMenuItem(8);
		ListView choices = dialog().getListView();
		assertEquals(3, choices.getCount());
		assertFalse(choices.isItemChecked(1));
		// Ticks Hidden and unticks Work; after confirming, the tab shows the new set and Work's
		// GROUP_VISIBLE is 0 in the provider.
		choose(1);
		choose(2);
		press(DialogInterface.BUTTON_POSITIVE);
		reloadedTo(tab, "Friends, Hidden");
		try (Cursor cursor = resolver().query(Groups.CONTENT_URI, new String[] {Groups.GROUP_VISIBLE}, Groups._ID + "=?",
				new String[] {String.valueOf(work)}, null)) {
			cursor.moveToFirst();
			assertEquals(0, cursor.getInt(0));
		}
	}
}
