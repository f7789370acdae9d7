/*
 * Drives MainActivity's call-log tab under Robolectric. Each test first writes calls with call()
 * and contacts with contact() through the resolver, then builds the activity with start(), so the
 * tab loads them when it is shown. The row helpers ask the ListView's adapter for fresh views, and
 * tap, choose, confirm and menu go through the same listeners and dialogs a user reaches, idling
 * the main looper so posted work has run. Results are read from the intents the activity starts,
 * from the rows left in the call provider (counted by calls()), and from toasts and the clipboard.
 * setUp makes this app the default dialer because, as asksToBecomeTheDefaultPhoneApp shows, the
 * list is hidden otherwise.
 */
package jp.com.quavetia.contactsxpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BlockedNumberContract;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telecom.TelecomManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.com.quavetia.contactsxpro.util.ContactUtils;

/**
 * The call-log tab as MainActivity shows it, on calls and contacts held by the stand-in providers.
 */
@RunWith(RobolectricTestRunner.class)
public class CallLogTest {

	/**
	 * Robolectric gives each test a new application, so the resolver and preferences reached
	 * through it start from that test's state.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** The device's blocked-number provider, for a user who may block numbers. */
	public static final class BlockedNumbers extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle result = new Bundle();
			result.putBoolean("can_block", "can_current_user_block_numbers".equals(method));
			return result;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() throws Exception {
		TestProviders.registerFresh();
		// From Android 7 on, the call log is the default phone app's.
		shadowOf(app.getSystemService(TelecomManager.class)).setDefaultDialerPackage(app.getPackageName());
	}

	/**
	 * Inserts one call-log row dated minutesAgo before now, so a smaller minutesAgo sits nearer
	 * the top of the newest-first list. Missed calls get a duration of 0 and all others 65
	 * seconds, which the list shows as 01:05. IS_READ 0 leaves every call unread, which the
	 * read-marking test relies on. Returns the new row's id, parsed from the last path segment of
	 * the inserted URI.
	 */
	private long call(String number, int type, int minutesAgo, int presentation) {
		ContentValues values = new ContentValues();
		values.put(Calls.NUMBER, number);
		values.put(Calls.TYPE, type);
		// The L suffix makes the product a long, so a large minute count cannot overflow int.
		values.put(Calls.DATE, System.currentTimeMillis() - minutesAgo * 60000L);
		values.put(Calls.DURATION, type == Calls.MISSED_TYPE ? 0 : 65);
		values.put(Calls.NUMBER_PRESENTATION, presentation);
		values.put(Calls.IS_READ, 0);
		return Long.parseLong(app.getContentResolver().insert(Calls.CONTENT_URI, values).getLastPathSegment());
	}

	private long call(String number, int type, int minutesAgo) {
		// Leaves the number visible, as an ordinary caller's.
		return call(number, type, minutesAgo, Calls.PRESENTATION_ALLOWED);
	}

	private void contact(String name, String number) throws Exception {
		ArrayList<ContentProviderOperation> ops = new ArrayList<>();
		// The raw contact is operation 0 and carries a null account name.
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_NAME, null).build());
		// The back reference to result 0 gives each data row the id of the raw contact inserted
		// just before, in the same batch.
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, name).build());
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, number)
				.withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
		app.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
	}

	private int calls(String selection, String... args) {
		// A null selection counts every call; a selection with ? takes its values from args in
		// order.
		Cursor cursor = app.getContentResolver().query(Calls.CONTENT_URI, null, selection, args, null);
		try {
			return cursor.getCount();
		} finally {
			// Closing in finally releases the cursor even when getCount throws.
			cursor.close();
		}
	}

	private MainActivity start() {
		// setup() runs the activity through create, start and resume; the call-log tab is then
		// found by findTabIndex in the activity's tabOrder.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Passing false selects the page without a scroll animation.
		activity.viewPager.setCurrentItem(ContactUtils.findTabIndex(activity.tabOrder, 3), false);
		// Lets the page's load and list fill finish before any row is read.
		ShadowLooper.idleMainLooper();
		return activity;
	}

	private static ListView list(MainActivity activity) {
		return (ListView) activity.findViewById(R.id.listView1);
	}

	private static View row(MainActivity activity, int position) {
		ListView list = list(activity);
		// A null convertView makes the adapter build a new row, so its text reflects the adapter's
		// current data even when the list has not been laid out.
		return list.getAdapter().getView(position, null, list);
	}

	private static String rowText(MainActivity activity, int position, int id) {
		return ((TextView) row(activity, position).findViewById(id)).getText().toString();
	}

	/** The names the list shows, top down. */
	private static List<String> names(MainActivity activity) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list(activity).getAdapter().getCount(); i++) {
			names.add(rowText(activity, i, R.id.name));
		}
		return names;
	}

	private static void tap(MainActivity activity, int position) {
		// No row view is passed; the position alone selects the call.
		list(activity).performItemClick(null, position, 0);
	}

	/** Long-presses the row and picks the menu entry. */
	private static void choose(MainActivity activity, int position, int entry) {
		ListView list = list(activity);
		// Calls the long-click listener directly. The menu it opens is a list AlertDialog, and
		// clickOnItem picks the entry by its index.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
		ShadowLooper.idleMainLooper();
	}

	private static void confirm() {
		// The latest dialog is the confirmation the previous step opened.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static void menu(MainActivity activity, int id) {
		// The id goes straight to onOptionsItemSelected, so the same ids the activity's menu
		// handles are used here.
		activity.onOptionsItemSelected(new RoboMenuItem(id));
		ShadowLooper.idleMainLooper();
	}

	/** The number of the call the activity started. */
	private static String dialled(MainActivity activity) {
		// getNextStartedActivity removes the intent it returns, so each dialled() call reads the
		// next call started.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, intent.getAction());
		// For a tel: URI the scheme-specific part is the number that was dialled.
		return intent.getData().getSchemeSpecificPart();
	}

	@Test
	public void listsTheLogNewestFirstWithContactNames() throws Exception {
		contact("Hanako", "090-1111-2222");
		// The contact's number is stored with hyphens and the call's without; the row still shows
		// the contact's name, so the two are matched as the same number.
		call("09011112222", Calls.INCOMING_TYPE, 30);
		call("0312345678", Calls.OUTGOING_TYPE, 10);
		call("0355556666", Calls.MISSED_TYPE, 20);
		MainActivity activity = start();

				// Rows follow the dates: 10, 20 and then 30 minutes ago. Calls with no contact
				// show their number in the name field.
				assertEquals(List.of("0312345678", "0355556666", "Hanako"), names(activity));
		assertEquals(app.getString(R.string.missed), rowText(activity, 1, R.id.typeName));
		assertEquals("Mobile", rowText(activity, 2, R.id.phoneNumberTypeName));
		// Row 0 is the outgoing call, so its 65 seconds show as 01:05.
		assertEquals("01:05", rowText(activity, 0, R.id.duration));
		assertEquals(View.GONE, activity.findViewById(R.id.noCallLogText).getVisibility());
	}

	@Test
	public void groupsTheCallsOfANumberWhenExpanded() {
		// commit() writes the preference at once, before the activity reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("expandCallLogs", true).commit();
		call("0311112222", Calls.INCOMING_TYPE, 5);
		call("0399998888", Calls.OUTGOING_TYPE, 10);
		// Written with hyphens, this call is grouped under the 0311112222 row, so the collapsed
		// list has two rows.
		call("03-1111-2222", Calls.MISSED_TYPE, 15);
		MainActivity activity = start();

		assertEquals(List.of("0311112222", "0399998888"), names(activity));
		ImageView expander = (ImageView) row(activity, 0).findViewById(R.id.expand);
		assertEquals(View.VISIBLE, expander.getVisibility());
		expander.performClick();
		// Expanding puts the grouped call just below its head row; a second click collapses back
		// to two rows.
		assertEquals(List.of("0311112222", "03-1111-2222", "0399998888"), names(activity));
		expander.performClick();
		assertEquals(2, list(activity).getAdapter().getCount());
	}

	@Test
	public void filtersByTypeAndShowsAllAgain() {
		call("0311112222", Calls.INCOMING_TYPE, 5);
		call("0322223333", Calls.OUTGOING_TYPE, 10);
		call("0333334444", Calls.MISSED_TYPE, 15);
		call("0344445555", Calls.REJECTED_TYPE, 20);
		MainActivity activity = start();
		View filterBar = activity.findViewById(R.id.filterLayout);
		// The filter bar is hidden until the filter menu item is chosen.
		assertEquals(View.INVISIBLE, filterBar.getVisibility());

		// Menu item 10 shows the filter bar.
		menu(activity, 10);
		assertEquals(View.VISIBLE, filterBar.getVisibility());
		// Each button shows or hides its type; missed also covers rejected calls.
		activity.findViewById(R.id.incoming).performClick();
		activity.findViewById(R.id.outgoing).performClick();
		// With incoming and outgoing turned off, the missed and rejected calls are left.
		assertEquals(List.of("0333334444", "0344445555"), names(activity));
		activity.findViewById(R.id.missed).performClick();
		activity.findViewById(R.id.outgoing).performClick();
		// Missed is turned off, which hides the rejected call too, and outgoing is turned back on,
		// leaving only the outgoing call.
		assertEquals(List.of("0322223333"), names(activity));

		// Menu item 15 hides the bar and lists all four calls again.
		menu(activity, 15);
		assertEquals(View.INVISIBLE, filterBar.getVisibility());
		assertEquals(4, list(activity).getAdapter().getCount());
	}

	@Test
	public void callsBackWithAndWithoutTheStoredPrefix() {
		call("+819012345678", Calls.INCOMING_TYPE, 5);
		call("09012345678", Calls.OUTGOING_TYPE, 10);
		MainActivity activity = start();
		// Row 0 is the newest call, dialled just as stored while no prefix setting is on.
		tap(activity, 0);
		assertEquals("+819012345678", dialled(activity));

		// The stored default prefix is taken off, and the national "0" put back.
		app.getSharedPreferences("DEFAULT_PREFIX", 0).edit().putString("outsidePrefix", "+81").putInt("nationalZero", 1).commit();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("defaultPrefixSetting", true).commit();
		// Worked example: +819012345678 loses the stored +81 to give 9012345678, and nationalZero
		// 1 puts 0 in front, giving 09012345678.
		tap(activity, 0);
		assertEquals("09012345678", dialled(activity));

		// A prefix of the list, for calls from abroad, goes in front in place of the number's "0".
		app.getSharedPreferences("PREFIX_LIST", 0).edit().putInt("size", 1).commit();
		app.getSharedPreferences("PREFIX_LIST0", 0).edit().putInt("outsideEnabled", 1).putString("outsidePrefix", "+81")
				.putInt("outsideZero", 1).commit();
		// Entry 7 of row 1 (09012345678) is the list's one prefix. outsideZero 1 drops the leading
		// 0 and +81 goes in front, giving +819012345678.
		choose(activity, 1, 7);
		assertEquals("+819012345678", dialled(activity));

		// A prefix of the list for calls at home goes in front as it is.
		app.getSharedPreferences("PREFIX_LIST0", 0).edit().clear().putString("otherPrefix", "184").commit();
		choose(activity, 1, 7);
		assertEquals("18409012345678", dialled(activity));
	}

	@Test
	public void hiddenAndPayphoneCallsCannotBeCalledBack() {
		// The restricted call is listed under the private-number label, the number string -3 under
		// the unknown-number label, and the payphone call under the payphone label.
		call("", Calls.MISSED_TYPE, 5, Calls.PRESENTATION_RESTRICTED);
		call("-3", Calls.INCOMING_TYPE, 10);
		call("", Calls.INCOMING_TYPE, 15, Calls.PRESENTATION_PAYPHONE);
		MainActivity activity = start();

		assertEquals(List.of(app.getString(R.string.private_num), app.getString(R.string.unknownNumber),
				app.getString(R.string.payphone)), names(activity));
		// No row shows a number. After tapping and long-pressing every row, no activity has been
		// started and no menu dialog opened.
		for (int i = 0; i < 3; i++) {
			assertEquals("", rowText(activity, i, R.id.phoneNumber));
			tap(activity, i);
			ListView list = list(activity);
			list.getOnItemLongClickListener().onItemLongClick(list, null, i, 0);
		}
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void editsBeforeCallingSendsSmsAndCopies() {
		call("0312345678", Calls.INCOMING_TYPE, 5);
		// A call with no number lets the menu be opened, but entry 1 starts nothing and shows
		// noPhoneNumberMess.
		call(null, Calls.INCOMING_TYPE, 10);
		MainActivity activity = start();

		// Entries 1, 2 and 6 dial for editing, write an SMS, and copy the number. A copy also
		// shows the copied number as a toast.
		choose(activity, 0, 1);
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0312345678", dial.getData().toString());
		choose(activity, 0, 2);
		Intent sms = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:0312345678", sms.getData().toString());
		choose(activity, 0, 6);
		assertEquals("0312345678", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
		assertEquals("0312345678", ShadowToast.getTextOfLatestToast());

		choose(activity, 1, 1);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(app.getString(R.string.noPhoneNumberMess), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deletesOneCall() {
		call("0311112222", Calls.INCOMING_TYPE, 5);
		long older = call("0311112222", Calls.MISSED_TYPE, 10);
		MainActivity activity = start();

		// Entry 3, once confirmed, deletes only the tapped call: the older call of the same number
		// keeps its id and stays in the provider.
		choose(activity, 0, 3);
		confirm();
		assertEquals(1, calls(null));
		assertEquals(1, calls(Calls._ID + " = ?", String.valueOf(older)));
		assertEquals(1, list(activity).getAdapter().getCount());
	}

	@Test
	public void deletesAllCallsOfTheNumber() {
		call("0311112222", Calls.INCOMING_TYPE, 5);
		call("0399998888", Calls.OUTGOING_TYPE, 10);
		call("0311112222", Calls.MISSED_TYPE, 15);
		MainActivity activity = start();

		// Entry 4 deletes every call of the row's number, including the one 15 minutes ago, and
		// leaves other numbers' calls.
		choose(activity, 0, 4);
		confirm();
		assertEquals(1, calls(null));
		assertEquals(List.of("0399998888"), names(activity));
	}

	@Test
	public void opensTheContactOrAddsANewOne() throws Exception {
		contact("Hanako", "0311112222");
		call("0311112222", Calls.INCOMING_TYPE, 5);
		call("0399998888", Calls.INCOMING_TYPE, 10);
		MainActivity activity = start();

		// Entry 5 on a contact's row opens this app's contact detail, passing the contact's lookup
		// URI in the URI extra.
		choose(activity, 0, 5);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(ContactDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, "0r1").toString(),
				open.getStringExtra("URI"));

		// The same entry on a row with no contact asks to insert or edit a contact, aimed at this
		// app's own package, with the number in the phone extra.
		choose(activity, 1, 5);
		Intent add = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT_OR_EDIT, add.getAction());
		assertEquals(app.getPackageName(), add.getPackage());
		assertEquals("0399998888", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
	}

	@Test
	public void pinsShortcutsOfTheContact() throws Exception {
		contact("Hanako", "0311112222");
		call("0311112222", Calls.INCOMING_TYPE, 5);
		ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
		// Pinning is reported as supported; otherwise no shortcut would be pinned.
		shadowOf(shortcuts).setIsRequestPinShortcutSupported(true);
		MainActivity activity = start();

		choose(activity, 0, 7);
		choose(activity, 0, 8);
		choose(activity, 0, 9);
		Map<String, ShortcutInfo> pinned = new HashMap<>();
		for (ShortcutInfo shortcut : shortcuts.getPinnedShortcuts()) {
			// Shortcut ids begin with their kind and a colon, so the map is keyed by contact, call
			// and sms. Three keys mean each entry pinned a different kind.
			pinned.put(shortcut.getId().substring(0, shortcut.getId().indexOf(':')), shortcut);
		}
		assertEquals(3, pinned.size());
		assertEquals("Hanako", pinned.get("contact").getShortLabel().toString());
		assertEquals(ContactDetailActivity.class.getName(), pinned.get("contact").getIntent().getComponent().getClassName());
		assertEquals(Intent.ACTION_CALL, pinned.get("call").getIntent().getAction());
		assertEquals("tel:0311112222", pinned.get("call").getIntent().getData().toString());
		assertEquals("smsto:0311112222", pinned.get("sms").getIntent().getData().toString());
	}

	@Test
	public void blocksTheNumberOnce() {
		// With this provider, the current user is reported as allowed to block numbers.
		Robolectric.setupContentProvider(BlockedNumbers.class, BlockedNumberContract.AUTHORITY);
		call("0399998888", Calls.INCOMING_TYPE, 5);
		MainActivity activity = start();

		// Unnamed, the block entry follows the seven fixed entries.
		choose(activity, 0, 7);
		assertTrue(ContactUtils.isBlockCallNumberRegistered("0399998888"));
		assertEquals("0399998888", ContactUtils.getBlockCallList().get(0).callNumber);
		// Blocking the same number again adds no second entry and shows haveBlockCallMess instead.
		choose(activity, 0, 7);
		assertEquals(1, ContactUtils.getBlockCallList().size());
		assertEquals(app.getString(R.string.haveBlockCallMess), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deletesTheSelectedCalls() {
		call("0311112222", Calls.INCOMING_TYPE, 5);
		call("0322223333", Calls.OUTGOING_TYPE, 10);
		long kept = call("0333334444", Calls.MISSED_TYPE, 15);
		// AsyncTasks run on the calling thread, so the deletion has finished when confirm()
		// returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		MainActivity activity = start();

		// Menu item 20 starts selection mode, where taps select rows instead of calling.
		menu(activity, 20);
		tap(activity, 0);
		tap(activity, 1);
		assertTrue(shadowOf(activity).getNextStartedActivity() == null);
		// The action mode's title is the number of selected rows.
		assertEquals("2", activity.selectActionMode.getTitle().toString());
		// Action item 20 of the selection mode asks to delete the selected rows; confirm()
		// accepts.
		activity.selectActionMode.getMenu().performIdentifierAction(20, 0);
		confirm();
		assertEquals(1, calls(null));
		assertEquals(1, calls(Calls._ID + " = ?", String.valueOf(kept)));
		assertEquals(List.of("0333334444"), names(activity));
	}

	@Test
	public void deletesTheWholeLog() {
		call("0311112222", Calls.INCOMING_TYPE, 5);
		call("0322223333", Calls.OUTGOING_TYPE, 10);
		MainActivity activity = start();

		// Menu item 9, once confirmed, empties the whole call log and shows the empty-log text.
		menu(activity, 9);
		confirm();
		assertEquals(0, calls(null));
		assertEquals(0, list(activity).getAdapter().getCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.noCallLogText).getVisibility());
	}

	@Test
	public void asksToBecomeTheDefaultPhoneApp() {
		// Another package is made the default dialer, so the tab shows its request instead of the
		// list.
		shadowOf(app.getSystemService(TelecomManager.class)).setDefaultDialerPackage("com.android.dialer");
		call("0311112222", Calls.INCOMING_TYPE, 5);
		MainActivity activity = start();

		assertEquals(View.INVISIBLE, list(activity).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.notDefaultText).getVisibility());
		activity.findViewById(R.id.setDefaultButton).performClick();
		Intent request = shadowOf(activity).getNextStartedActivity();
		assertEquals(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER, request.getAction());
		// The request names this app's package as the one to become the default dialer.
		assertEquals(app.getPackageName(), request.getStringExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME));

		// With no app to ask, the user is told so.
		shadowOf(app).checkActivities(true);
		activity.findViewById(R.id.setDefaultButton).performClick();
		assertEquals(app.getString(R.string.noCallAppMess), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void marksTheMissedCallsReadOnLeaving() throws Exception {
		Robolectric.setupContentProvider(BlockedNumbers.class, BlockedNumberContract.AUTHORITY);
		call("0311112222", Calls.MISSED_TYPE, 5);
		call("0322223333", Calls.INCOMING_TYPE, 10);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.get().viewPager.setCurrentItem(ContactUtils.findTabIndex(controller.get().tabOrder, 3), false);
		// Pausing the activity is what leaves the screen and starts the marking.
		MainActivity activity = controller.pause().get();

		// The worker thread of AsyncResolverHandler writes it.
		for (int i = 0; i < 100 && calls(Calls.IS_READ + " = 1") == 0; i++) {
			Thread.sleep(50);
		}
		// Runs whatever the worker posted back to the main thread before the counts are checked.
		ShadowLooper.idleMainLooper();
		assertEquals(1, calls(Calls.IS_READ + " = 1 AND " + Calls.TYPE + " = ?", String.valueOf(Calls.MISSED_TYPE)));
		// Only missed calls are marked read; the incoming call stays unread, and the activity
		// keeps running.
		assertEquals(1, calls(Calls.IS_READ + " = 0 AND " + Calls.TYPE + " = ?", String.valueOf(Calls.INCOMING_TYPE)));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void handsOffToTheStockCallLog() {
		// The hand-off needs both this preference and an installed dialer package.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("openDefaultCallLogApp", true).commit();
		PackageInfo dialer = new PackageInfo();
		dialer.packageName = "com.android.dialer";
		shadowOf(app.getPackageManager()).installPackage(dialer);
		MainActivity activity = start();

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Calls.CONTENT_TYPE, intent.getType());
		assertEquals("com.android.dialer", intent.getPackage());
		// On showing the tab, the activity starts the dialer's call log, finishes itself and sets
		// the application's launchingCallLogApp flag.
		assertTrue(activity.isFinishing());
		assertTrue(((ContactsApplication) app).launchingCallLogApp);
	}
}
