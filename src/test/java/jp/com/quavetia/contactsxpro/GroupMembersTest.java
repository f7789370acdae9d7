/*
 * Drives the group members screen the way a user reaches it. Each test seeds groups and contacts
 * through GroupsTest's helpers, opens MainActivity's groups tab, taps a group row and builds
 * GroupMemberActivity from the intent that tap starts. openMembers waits until the list holds the
 * expected number of rows, then advances the Robolectric clock before handing the screen over. The
 * tests then check sorting and the section index, the member caches in the app's own databases,
 * switching groups, the member choice screen, removal, mail and SMS, ringtones, pinned shortcuts
 * and the no-group row. Provider-side membership is read back through memberships, independent of
 * what the screen shows.
 */
package jp.com.quavetia.contactsxpro;

import static jp.com.quavetia.contactsxpro.GroupsTest.addContact;
import static jp.com.quavetia.contactsxpro.GroupsTest.addGroup;
import static jp.com.quavetia.contactsxpro.GroupsTest.dialog;
import static jp.com.quavetia.contactsxpro.GroupsTest.groupRow;
import static jp.com.quavetia.contactsxpro.GroupsTest.idle;
import static jp.com.quavetia.contactsxpro.GroupsTest.list;
import static jp.com.quavetia.contactsxpro.GroupsTest.openGroupsTab;
import static jp.com.quavetia.contactsxpro.GroupsTest.press;
import static jp.com.quavetia.contactsxpro.GroupsTest.resolver;
import static jp.com.quavetia.contactsxpro.GroupsTest.rowOf;
import static jp.com.quavetia.contactsxpro.GroupsTest.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.com.quavetia.contactsxpro.db.ContactsGroupDbHelper;
import jp.com.quavetia.contactsxpro.db.GroupIndexDbHelper;
import jp.com.quavetia.contactsxpro.model.Contact;
import jp.com.quavetia.contactsxpro.util.ContactUtils;

/**
 * A group's members and the choice of them, opened from the groups tab.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupMembersTest {

	@Before
	public void freshData() throws Exception {
		TestProviders.registerFresh();
		// The member caches' helpers are kept for the process: start them empty.
		ContactsGroupDbHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().delete("CONTACTS_GROUP", null, null);
		// INDEX_GROUP_CACHE holds per-group section positions, which the first test reads back by
		// GROUP_ID and INDEX_NAME.
		GroupIndexDbHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().delete("INDEX_GROUP_CACHE", null, null);
	}

	/** Taps the group in the groups tab and opens the members screen it asks for. */
	private static GroupMemberActivity openMembers(String group, int members) throws Exception {
		// Each call starts a fresh MainActivity, and the groups tab is read as its current
		// fragment.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		GroupListFragment tab = openGroupsTab(main);
		// Taps the group's top row; the intent it starts is then fed straight into a new
		// GroupMemberActivity.
		list(tab).performItemClick(groupRow(tab, group), rowOf(tab, group), 0);
		GroupMemberActivity screen = Robolectric.buildActivity(GroupMemberActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// members is the expected row count and doubles as the signal that loading is done: a
		// wrong number makes waitUntil fail after its timeout.
		waitUntil(() -> names(screen).size() == members);
		// The screen reloads on a change only 3 s after the last one; the test clock starts at 0.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
		return screen;
	}

	private static ListView rows(Activity screen) {
		// Both the members screen and the choice screen keep their rows in android.R.id.list, so
		// one helper serves both.
		return (ListView) screen.findViewById(android.R.id.list);
	}

	private static List<String> names(Activity screen) {
		ArrayList<String> names = new ArrayList<>();
		ListAdapter adapter = rows(screen).getAdapter();
		// The adapter is null until the first load completes, so this returns an empty list rather
		// than failing while waitUntil polls.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			names.add(((Contact) adapter.getItem(i)).displayName);
		}
		return names;
	}

	/**
	 * Counts the membership data rows for the group id, so it measures what the provider holds
	 * rather than what the screen shows.
	 */
	private static int memberships(long groupId) {
		try (Cursor cursor = resolver().query(Data.CONTENT_URI, new String[] {Data.CONTACT_ID},
				Data.MIMETYPE + "=? AND " + GroupMembership.GROUP_ROW_ID + "=?",
				new String[] {GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(groupId)}, null)) {
			return cursor.getCount();
		}
	}

	@Test
	public void membersShowSortedWithTheirIndexAndAreCached() throws Exception {
		// Dave is in no group, so the screen lists four rows although five contacts exist.
		long friends = addGroup("Friends", null, 1);
		addContact("Carol", null, null, friends);
		addContact("alice", null, null, friends);
		addContact("123 Pizza", null, null, friends);
		addContact("Bob", null, null, friends);
		addContact("Dave", null, null);

		GroupMemberActivity screen = openMembers("Friends", 4);
		assertEquals("Friends", screen.getSupportActionBar().getTitle().toString());
		// The sort ignores case and puts the digit-led name first: "123 Pizza", then alice before
		// Bob.
		assertEquals(List.of("123 Pizza", "alice", "Bob", "Carol"), names(screen));
		ContactUpdateHelper.KanaData adapter = (ContactUpdateHelper.KanaData) rows(screen).getAdapter();
		// Section positions are filled after the list, hence the wait: '#' maps to 0, 'B' to 2
		// because Bob is third, and 'D' to -1 because Dave is not in the group.
		waitUntil(() -> adapter.getPositionForSection(adapter.sectionLetters.indexOf('B')) == 2);
		assertEquals(0, adapter.getPositionForSection(adapter.sectionLetters.indexOf('#')));
		assertEquals(-1, adapter.getPositionForSection(adapter.sectionLetters.indexOf('D')));

		// The members are also written to the CONTACTS_GROUP cache, one row per member, and read
		// back in NO order.
		waitUntil(() -> ContactUtils.queryGroupContacts(RuntimeEnvironment.getApplication(),
				"SELECT * FROM CONTACTS_GROUP WHERE GROUP_ID=" + friends + " ORDER BY NO").size() == 4);
		// The index cache records 'C' at position 3, Carol's row; the test polls for that row
		// until it is there.
		waitUntil(() -> {
			try (Cursor cursor = GroupIndexDbHelper.getInstance(screen).getReadableDatabase().rawQuery(
					"SELECT INDEX_NO FROM INDEX_GROUP_CACHE WHERE GROUP_ID=? AND INDEX_NAME='C' AND TYPE=0",
					new String[] {String.valueOf(friends)})) {
				return cursor.moveToFirst() && cursor.getInt(0) == 3;
			}
		});
	}

	@Test
	public void aTabSwitchesToAnotherGroup() throws Exception {
		// Turns on the bar of group tabs before the screen opens; commit writes synchronously, so
		// the activity sees the setting.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("showAnotherGroupTab", true).commit();
		long friends = addGroup("Friends", null, 1);
		long work = addGroup("Work", null, 1);
		addContact("Hanako", null, null, friends);
		addContact("Jiro", null, null, work);
		addContact("Saburo", null, null, work);

		GroupMemberActivity screen = openMembers("Friends", 1);
		LinearLayout tabs = (LinearLayout) screen.findViewById(R.id.groupList);
		// The bar holds three views; the one at index 2 leads to the second group, whose two
		// members then replace the list and whose title goes to the action bar.
		assertEquals(3, tabs.getChildCount());
		tabs.getChildAt(2).performClick();
		waitUntil(() -> names(screen).equals(List.of("Jiro", "Saburo")));
		assertEquals("Work", screen.getSupportActionBar().getTitle().toString());
	}

	@Test
	public void theAddButtonOpensTheChoiceWithTheMembers() throws Exception {
		long friends = addGroup("Friends", null, 1);
		long hanako = addContact("Hanako", null, null, friends);

		GroupMemberActivity screen = openMembers("Friends", 1);
		// The add button starts the choice screen with the group id and a map keyed by the current
		// members' ids.
		screen.findViewById(R.id.addButton).performClick();
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(AddGroupMemberActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(friends, intent.getLongExtra("ID", 0));
		// The map's keys are Integer, so the long id is cast to int; a Long key would never equal
		// them and containsKey would be false.
		assertTrue(((HashMap<?, ?>) intent.getSerializableExtra("CONTACT_ID_LIST")).containsKey((int) hanako));
	}

	@Test
	public void theChoiceKeepsTickedMembersAddsNewOnesAndDropsUntickedOnes() throws Exception {
		long friends = addGroup("Friends", null, 1);
		long work = addGroup("Work", null, 1);
		addContact("Hanako", null, null, friends);
		addContact("Ichiro", null, null, friends);
		addContact("Jiro", null, null, work);
		GroupMemberActivity members = openMembers("Friends", 2);
		// The intent the add button started is used next to build the choice screen.
		members.findViewById(R.id.addButton).performClick();

		AddGroupMemberActivity choice = Robolectric.buildActivity(AddGroupMemberActivity.class,
				shadowOf(members).getNextStartedActivity()).setup().get();
		// All three contacts are offered; row 0, a member, starts ticked, and row 2, the
		// non-member, starts unticked.
		waitUntil(() -> names(choice).size() == 3);
		ListView rows = rows(choice);
		assertTrue(((Contact) rows.getAdapter().getItem(0)).checked);
		assertFalse(((Contact) rows.getAdapter().getItem(2)).checked);
		((AutoCompleteTextView) choice.findViewById(R.id.keyword)).setText("jir");
		assertEquals(List.of("Jiro"), names(choice));
		rows.performItemClick(null, 0, 0);
		((AutoCompleteTextView) choice.findViewById(R.id.keyword)).setText("");
		rows.performItemClick(null, 1, 1);
		// OK applies the choice and finishes the choice screen; the wait ends once it is
		// finishing.
		choice.findViewById(R.id.ok).performClick();
		waitUntil(choice::isFinishing);

		// Two memberships remain: the first member is kept, the newly ticked contact is added and
		// the unticked member is dropped, and the open members screen reloads to the same two.
		assertEquals(2, memberships(friends));
		waitUntil(() -> names(members).equals(List.of("Hanako", "Jiro")));
	}

	@Test
	public void tickedMembersAreRemoved() throws Exception {
		long friends = addGroup("Friends", null, 1);
		addContact("Hanako", null, null, friends);
		addContact("Ichiro", null, null, friends);
		GroupMemberActivity screen = openMembers("Friends", 2);

		// Menu item id 11 puts the screen into removal mode, which shows as an action bar title
		// naming the group.
		shadowOf(screen).clickMenuItem(11);
		assertEquals(screen.getString(R.string.removeGroupMemberTitle, "Friends"), screen.getSupportActionBar().getTitle().toString());
		// Ticks row 0; OK removes it from the group, the list reloads to the one member left, and
		// the title returns to the group name.
		rows(screen).performItemClick(null, 0, 0);
		screen.findViewById(R.id.ok).performClick();
		waitUntil(() -> names(screen).equals(List.of("Ichiro")));
		assertEquals(1, memberships(friends));
		assertEquals("Friends", screen.getSupportActionBar().getTitle().toString());
	}

	@Test
	public void groupMailAndSmsGoToTheMembers() throws Exception {
		long friends = addGroup("Friends", null, 1);
		addContact("Hanako", "0311112222", "hanako@example.com", friends);
		addContact("Ichiro", "0333334444", "ichiro@example.com", friends);
		// The third member has neither a phone nor an address, so it is left out of both the mail
		// and the SMS recipients.
		addContact("Jiro", null, null, friends);
		GroupMemberActivity screen = openMembers("Friends", 3);

		// Menu item id 1 starts a mailto intent that carries each member's address.
		shadowOf(screen).clickMenuItem(1);
		Intent mail = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertArrayEquals(new String[] {"hanako@example.com", "ichiro@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		// Menu item id 5 opens a dialog listing only the two members that have numbers.
		shadowOf(screen).clickMenuItem(5);
		ListView recipients = GroupsTest.find(dialog().getWindow().getDecorView(), ListView.class).get(0);
		assertEquals(2, recipients.getAdapter().getCount());
		// Tapping the first row's check box and confirming leaves only the second number in the
		// smsto URI, so the tap takes the first recipient out.
		recipients.getAdapter().getView(0, null, recipients).findViewById(R.id.smsCheckBox).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		Intent sms = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals(Uri.parse("smsto:0333334444"), sms.getData());
	}

	@Test
	public void aRingtoneIsSetForEveryMember() throws Exception {
		long friends = addGroup("Friends", null, 1);
		long hanako = addContact("Hanako", null, null, friends);
		long ichiro = addContact("Ichiro", null, null, friends);
		GroupMemberActivity screen = openMembers("Friends", 2);

		// Menu item id 12 opens a choice dialog; picking its item 2 and confirming starts the
		// ringtone picker for a result, asking for notification tones.
		shadowOf(screen).clickMenuItem(12);
		GroupsTest.choose(2);
		press(DialogInterface.BUTTON_POSITIVE);
		Intent picker = shadowOf(screen).peekNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, picker.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, -1));
		// The URI handed back is compared as text with each member's CUSTOM_RINGTONE.
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		// Polls each member in turn until its contact row holds the picked URI.
		for (long contact : new long[] {hanako, ichiro}) {
			waitUntil(() -> {
				try (Cursor cursor = resolver().query(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact),
						new String[] {ContactsContract.Contacts.CUSTOM_RINGTONE}, null, null, null)) {
					return cursor.moveToFirst() && tone.toString().equals(cursor.getString(0));
				}
			});
		}
	}

	@Test
	public void aShortcutOpensTheGroup() throws Exception {
		long friends = addGroup("Friends", null, 1);
		addContact("Hanako", null, null, friends);
		GroupMemberActivity screen = openMembers("Friends", 1);

		// Menu item id 19 opens a dialog whose text field starts with the group title; the name
		// typed there becomes the pinned shortcut's short label.
		shadowOf(screen).clickMenuItem(19);
		EditText name = (EditText) dialog().findViewById(R.id.customEdittext);
		assertEquals("Friends", name.getText().toString());
		name.setText("My friends");
		press(DialogInterface.BUTTON_POSITIVE);
		List<ShortcutInfo> pinned = screen.getSystemService(ShortcutManager.class).getPinnedShortcuts();
		assertEquals(1, pinned.size());
		assertEquals("My friends", pinned.get(0).getShortLabel().toString());
		// The shortcut's intent reopens the members screen for the same group id and marks itself
		// as a group shortcut.
		Intent intent = pinned.get(0).getIntent();
		assertEquals(GroupMemberActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(friends, intent.getLongExtra("ID", 0));
		assertTrue(intent.getBooleanExtra("IS_GROUP_SHORTCUT", false));
		idle();
	}

	/** A contact in no group, with a reading. */
	private static void addUngrouped(String name, String reading) throws Exception {
		// Made under the same account as GroupsTest's contacts but with no membership row, so the
		// contact belongs to no group.
		ArrayList<ContentProviderOperation> ops = new ArrayList<>();
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_NAME, GroupsTest.ACCOUNT)
				.withValue(RawContacts.ACCOUNT_TYPE, GroupsTest.ACCOUNT_TYPE).build());
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, name)
				.withValue(StructuredName.PHONETIC_FAMILY_NAME, reading).build());
		resolver().applyBatch(ContactsContract.AUTHORITY, ops);
	}

	@Test
	@Config(qualifiers = "ja")
	public void theNoGroupRowListsTheUngroupedByReadingUnderTheKanaIndex() throws Exception {
		// Turns on the no-group row so that the groups tab offers it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("isShowNoGroup", true).commit();
		long friends = addGroup("Friends", null, 1);
		addContact("Hanako", null, null, friends);
		// Four ungrouped contacts: a Latin name, two kanji names with katakana readings and a
		// digit name; the group member is not among them.
		addUngrouped("Smith", null);
		addUngrouped("山田", "ヤマダ");
		addUngrouped("123", null);
		addUngrouped("学校", "ガッコウ");

		GroupMemberActivity screen = openMembers(RuntimeEnvironment.getApplication().getString(R.string.noGroupTitle), 4);
		// Readings decide the order: ガッコウ sorts under か ahead of ヤマダ under や, then comes the digit
		// name, then the Latin one.
		assertEquals(List.of("学校", "山田", "123", "Smith"), names(screen));
		ContactUpdateHelper.KanaData adapter = (ContactUpdateHelper.KanaData) rows(screen).getAdapter();
		// Under the ja qualifier, the index is the kana rows followed by 他 and 英.
		assertEquals("あかさたなはまやらわ他英", adapter.sectionLetters);
		// Traced through the index string: か at 1 maps to row 0, や at 7 to row 1, 他 at 10 to the
		// digit name at row 2 and 英 at 11 to the Latin name at row 3, while あ at 0 has no contact
		// and gives -1.
		waitUntil(() -> adapter.getPositionForSection(1) == 0);
		assertEquals(1, adapter.getPositionForSection(7));
		assertEquals(2, adapter.getPositionForSection(10));
		assertEquals(3, adapter.getPositionForSection(11));
		assertEquals(-1, adapter.getPositionForSection(0));
	}
}
